/*
 * Stand-in for the ColdFusion engine's proxy of a Java object, which JavaProxyWrapper restores:
 * keeps the wrapper it is created from.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.JavaProxyWrapper;

public class JavaProxy {
	public final JavaProxyWrapper wrapper;

	public JavaProxy(JavaProxyWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
