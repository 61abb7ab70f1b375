/*
 * Shutdown hook that ends NaiveLockSetMonitor logging with a final dump.
 */
package rtv.lockset.monitor;

public class NaiveLockSetMonitorShutdownHook extends MonitorShutdownHook {

	@Override
	protected void shutDownMethod() {
		// stop the NaiveLockSet monitor
		NaiveLockSetMonitor.stopLogging();
	}

}
