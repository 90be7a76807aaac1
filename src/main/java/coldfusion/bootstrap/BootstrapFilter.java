/*
 * Wraps a delegate filter that ClassloaderHelper creates from the "filter.class" init parameter.
 * Each doFilter and destroy call runs with the helper's class loader as the thread context loader.
 * The caller's loader is put back afterward, even when the delegate throws. init must run first,
 * because it sets both the delegate and the loader.
 */
package coldfusion.bootstrap;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class BootstrapFilter implements Filter {
  private Filter filter;

  ClassLoader bscl;

  public void init(FilterConfig filterConfig) throws ServletException {
    String filterClass = filterConfig.getInitParameter("filter.class");

    ClassloaderHelper cHelper = ClassloaderHelper.getInstance();
    cHelper.init(filterConfig.getServletContext());
    bscl = cHelper.getClassLoader();

    // The delegate is built and initialised through the helper, so it is loaded by that helper's
    // class loader.
    filter = cHelper.initFilterClass(filterClass, filterConfig);
  }

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();

    try {
      // The loader is swapped only when it differs, and the matching check in finally restores
      // only what was changed.
      if (cl != bscl) {
        Thread.currentThread().setContextClassLoader(bscl);
      }
      filter.doFilter(servletRequest, servletResponse, filterChain);
    } finally {
      if (cl != bscl) {
        Thread.currentThread().setContextClassLoader(cl);
      }
    }
  }

  public void destroy() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();

    try {
      // Unlike doFilter, this swaps the loader without checking and always restores it in finally.
      Thread.currentThread().setContextClassLoader(bscl);
      filter.destroy();
    } finally {
      Thread.currentThread().setContextClassLoader(cl);
    }
  }
}
