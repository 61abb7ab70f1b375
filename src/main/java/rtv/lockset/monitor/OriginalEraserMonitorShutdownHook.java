package rtv.lockset.monitor;

/**
 * Shutdown hook that stops logging of the {@link OriginalEraserMonitor}
 * and writes its final analysis results.
 */
public class OriginalEraserMonitorShutdownHook extends MonitorShutdownHook {
	/**
	 * The hook method that is run when the monitored program terminates.
	 */
	protected void shutDownMethod() {
		// Runs when the JVM exits, so the last results are written even between dump cycles.
		OriginalEraserMonitor.stopLogging();
	}
}
