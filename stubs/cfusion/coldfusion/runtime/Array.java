/*
 * Stand-in for the ColdFusion engine's array, which ArrayWrapper restores: a
 * list of the wrapper's values with its dimension and, when typed, its type.
 */
package coldfusion.runtime;

import java.util.ArrayList;

public class Array extends ArrayList {
	public final int dimension;
	public final String typeName;

	public Array(int dimension) {
		this(dimension, null);
	}

	public Array(int dimension, String typeName) {
		this.dimension = dimension;
		this.typeName = typeName;
	}
}
