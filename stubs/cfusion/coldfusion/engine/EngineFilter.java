/*
 * Stand-in for the ColdFusion engine's filter, through which BootstrapFilter
 * passes every request: adds a response header naming itself and passes the
 * request on down the chain.
 */
package coldfusion.engine;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class EngineFilter implements Filter {
	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		((HttpServletResponse) response).setHeader("X-Engine-Filter", getClass().getName());
		chain.doFilter(request, response);
	}

	public void destroy() {
	}
}
