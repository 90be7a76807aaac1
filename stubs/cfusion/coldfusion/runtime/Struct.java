/*
 * Stand-in for the ColdFusion engine's struct, which StructWrapper restores: a
 * map of the wrapper's map, with the engine's map of restored wrappers.
 */
package coldfusion.runtime;

import java.util.HashMap;
import java.util.WeakHashMap;

public class Struct extends HashMap {
	private static final WeakHashMap structWrapperMap = new WeakHashMap();

	public Struct(StructWrapper wrapper) {
		super(wrapper.getMap());
	}

	public WeakHashMap getStructWrapperMap() {
		return structWrapperMap;
	}
}
