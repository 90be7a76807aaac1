/*
 * Stand-in for the ColdFusion engine's session scope, which J2eeSessionScopeStub
 * holds: a map whose memory tracking is set up again after it is read.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.util.HashMap;

public class Scope extends HashMap {
	private transient MemoryTrackerProxy memoryTrackerProxy;

	public void setupMemoryTracking() {
		memoryTrackerProxy = new MemoryTrackerProxy();
	}

	public MemoryTrackerProxy getMemoryTrackerProxy() {
		return memoryTrackerProxy;
	}
}
