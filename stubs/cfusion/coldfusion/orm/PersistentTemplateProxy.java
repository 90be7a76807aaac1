/*
 * Stand-in for the ColdFusion engine's persistent (ORM) CFC instance, which
 * TemplateProxyWrapper restores when the CFC is persistent.
 */
package coldfusion.orm;

import coldfusion.runtime.TemplateProxy;

import java.util.HashMap;

public class PersistentTemplateProxy extends TemplateProxy {
	public PersistentTemplateProxy(HashMap thisScope, HashMap varScope, String name) {
		super(thisScope, varScope, name);
	}
}
