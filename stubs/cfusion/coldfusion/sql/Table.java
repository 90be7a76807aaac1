/*
 * Stand-in for the ColdFusion engine's query-of-queries table, which TableWrapper restores:
 * keeps the wrapper it is created from.
 */
package coldfusion.sql;

import coldfusion.runtime.TableWrapper;

public class Table {
	public final TableWrapper wrapper;

	public Table(TableWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
