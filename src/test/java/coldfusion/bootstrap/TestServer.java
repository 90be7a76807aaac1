/*
 * Starts an embedded Jetty server with BootstrapFilter on every path for REQUEST dispatch and
 * BootstrapServlet on *.cfm. Their init parameters name EngineFilter and the servlet class each
 * test chooses. The constructor starts the server, and callers stop it through the server field.
 * request builds a connection to the port the server actually bound, and body reads the answer
 * text.
 */
package coldfusion.bootstrap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/* An embedded Jetty that joins BootstrapFilter and BootstrapServlet as web.xml does */
class TestServer {
  static final String WEBAPP = "src/main/webapp";

  /**
   * Port 0 lets the operating system pick a free port; request reads the port that was actually
   * bound.
   */
  final Server server = new Server(0);
  final ServletHolder servlet = new ServletHolder("CfmServlet", BootstrapServlet.class);

  TestServer(String resourceBase, String servletClass) throws Exception {
    ServletContextHandler context = new ServletContextHandler();
    // A null resource base leaves none set, which BootstrapServletTest uses to make startup fail.
    if (resourceBase != null) {
      context.setResourceBase(resourceBase);
    }
    FilterHolder filter = new FilterHolder(BootstrapFilter.class);
    filter.setInitParameter("filter.class", "coldfusion.engine.EngineFilter");
    // Asynchronous support must be enabled on the filter and the servlet for a request to go
    // asynchronous through both.
    filter.setAsyncSupported(true);
    context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
    servlet.setInitParameter("servlet.class", servletClass);
    servlet.setAsyncSupported(true);
    // Loading at startup makes servlet init errors surface from server.start in the constructor.
    servlet.setInitOrder(1);
    context.addServlet(servlet, "*.cfm");
    server.setHandler(context);
    server.start();
  }

  HttpURLConnection request(String path) throws IOException {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
  }

  static String body(HttpURLConnection connection) throws IOException {
    // getInputStream throws on error statuses, so callers that expect 503 or 508 read
    // getResponseCode instead; trim drops the line end that println adds.
    return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
  }
}
