/*
 * Stand-in for the ColdFusion engine's memory tracker of a scope: counts how
 * often it is reloaded.
 */
package coldfusion.monitor.memory;

public class MemoryTrackerProxy {
	public int reloads;

	public void reload() {
		reloads++;
	}
}
