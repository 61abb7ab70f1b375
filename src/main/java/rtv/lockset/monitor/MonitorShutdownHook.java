/*
 * Shutdown-hook thread whose run delegates to a subclass's shutDownMethod.
 */
package rtv.lockset.monitor;

public abstract class MonitorShutdownHook	extends Thread  {

	public void run() 
	{
		this.shutDownMethod();
	}
	
	protected abstract void shutDownMethod();

}
