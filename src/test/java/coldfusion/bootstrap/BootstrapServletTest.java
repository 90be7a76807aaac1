/*
 * Runs one embedded server for the whole class, with EngineServlet behind BootstrapServlet and
 * EngineFilter behind BootstrapFilter. It checks that a request reaches the servlet on a container
 * thread with the bootstrap loader as context loader, and that the filter adds its header on the
 * way. It also checks that startup fails when no resource base is set.
 */
package coldfusion.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;

import javax.servlet.ServletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BootstrapServletTest {
  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new TestServer(TestServer.WEBAPP, "coldfusion.engine.EngineServlet");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.server.stop();
  }

  @Test
  public void servletHandsRequestToEngineServletWithBootstrapLoader() throws Exception {
    String body = TestServer.body(server.request("/index.cfm"));
    // qtp is the name prefix of Jetty's pooled request threads, so the request is expected to run
    // on a container thread.
    assertTrue(body, body.matches("/index\\.cfm served on qtp.* with coldfusion\\.bootstrap\\.BootstrapClassLoader"));
  }

  @Test
  public void filterPassesRequestThroughEngineFilterDownTheChain() throws Exception {
    HttpURLConnection connection = server.request("/index.cfm");
    assertEquals("coldfusion.engine.EngineFilter", connection.getHeaderField("X-Engine-Filter"));
    assertTrue(TestServer.body(connection).startsWith("/index.cfm served on"));
  }

  @Test
  public void startupFailsWithoutRealPath() throws Exception {
    try {
      // Without a resource base, startup is expected to throw; stop is reached only if start
      // unexpectedly succeeds.
      new TestServer(null, "coldfusion.engine.EngineServlet").server.stop();
      fail("started without a real path");
    } catch (ServletException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("STARTUP ERROR: Unable to call ServletContext.getRealPath"));
    }
  }
}
