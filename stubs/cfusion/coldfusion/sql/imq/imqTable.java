/*
 * Stand-in for the ColdFusion engine's query-of-queries result, which ImqTableWrapper restores:
 * keeps the wrapper it is created from.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.ImqTableWrapper;

public class imqTable {
	public final ImqTableWrapper wrapper;

	public imqTable(ImqTableWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
