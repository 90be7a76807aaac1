/*
 * Stand-in for the CoyoteAdapter of the modified Tomcat that ships with the
 * ColdFusion engine: only the thread-local that holds the request's AJP
 * processor, which BootstrapServlet hands on to its async request threads.
 * Compiled with the main sources, left out of the jar.
 */
package org.apache.catalina.connector;

public class CoyoteAdapter {
	public static final ThreadLocal<Object> local = new ThreadLocal<>();
}
