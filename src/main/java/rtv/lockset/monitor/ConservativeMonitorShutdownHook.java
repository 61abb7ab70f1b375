package rtv.lockset.monitor;

/**
 * Runs at JVM exit and writes the final results.
 */
public class ConservativeMonitorShutdownHook extends MonitorShutdownHook
{

	protected void shutDownMethod()
	{
		// stop the conservative monitor
		ConservativeMonitor.stopLogging();
	}

}
