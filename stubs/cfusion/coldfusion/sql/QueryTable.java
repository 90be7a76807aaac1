/*
 * Stand-in for the ColdFusion engine's query, which QueryTableWrapper restores:
 * keeps the wrapper it is created from.
 */
package coldfusion.sql;

import coldfusion.runtime.QueryTableWrapper;

public class QueryTable {
	public final QueryTableWrapper wrapper;

	public QueryTable(QueryTableWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
