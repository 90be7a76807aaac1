/*
 * Stand-in for the ColdFusion engine's servlet, to which BootstrapServlet hands
 * every request: answers with the request path, the name of the thread that
 * serves it and the class of the context class loader.
 */
package coldfusion.engine;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class EngineServlet extends GenericServlet {
	public void service(ServletRequest request, ServletResponse response) throws IOException {
		Thread thread = Thread.currentThread();
		response.setContentType("text/plain");
		response.getWriter().println(((HttpServletRequest) request).getRequestURI() + " served on " + thread.getName()
				+ " with " + thread.getContextClassLoader().getClass().getName());
	}
}
