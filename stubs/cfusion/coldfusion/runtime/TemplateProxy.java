/*
 * Stand-in for the ColdFusion engine's CFC instance, which TemplateProxyWrapper
 * restores: keeps the CFC's this and variables scopes and its name, with the
 * engine's map of restored wrappers.
 */
package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class TemplateProxy {
	private static final Map cfcWrapperMap = new WeakHashMap();

	public final HashMap thisScope;
	public final HashMap varScope;
	public final String name;

	public TemplateProxy(HashMap thisScope, HashMap varScope, String name) {
		this.thisScope = thisScope;
		this.varScope = varScope;
		this.name = name;
	}

	public Map getCfcWrapperMap() {
		return cfcWrapperMap;
	}
}
