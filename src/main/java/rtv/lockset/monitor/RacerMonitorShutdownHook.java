package rtv.lockset.monitor;

/**
 * Shutdown hook that stops logging of the {@link RacerMonitor}
 * and writes its final analysis results.
 */
public class RacerMonitorShutdownHook extends MonitorShutdownHook {
	/**
	 * The hook method that is run when the monitored program terminates.
	 */
	protected void shutDownMethod() {
		// Runs when the JVM exits and writes the final results. RacerMonitorEscapeAnalysis shares
		// RacerMonitor's hook and registers none of its own.
		RacerMonitor.stopLogging();
	}
}
