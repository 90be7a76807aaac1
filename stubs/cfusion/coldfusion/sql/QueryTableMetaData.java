/*
 * Stand-in for the ColdFusion engine's query metadata, which QueryTableMetaDataWrapper restores:
 * keeps the wrapper it is created from.
 */
package coldfusion.sql;

import coldfusion.runtime.QueryTableMetaDataWrapper;

public class QueryTableMetaData {
	public final QueryTableMetaDataWrapper wrapper;

	public QueryTableMetaData(QueryTableMetaDataWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
