/*
 * Stand-in for the ColdFusion engine's query column, which QueryVectorWrapper restores:
 * keeps the wrapper it is created from.
 */
package coldfusion.runtime;

public class QueryVector {
	public final QueryVectorWrapper wrapper;

	public QueryVector(QueryVectorWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
