package rtv.lockset.monitor;

/**
 * Eraser monitor that lets fields be registered before their first logged access.
 */
public class EraserMonitorEscapeAnalysis extends OriginalEraserMonitor
{

	/**
	 * Assigns THREAD_LOCAL only if the field has no state yet. Calling this after the first logged
	 * access has no effect.
	 */
	public static void startInThreadLocalState(Object fieldOwnerInstance, String fieldOwnerClass, String aFieldName)
	{
		// retrieve the shared variable state of the field
		SharedFieldKey sharedVariableKey;
		if(fieldOwnerInstance == null)
		{
			// this must be a field associated to a class, since the instance is null (static modifier)
			sharedVariableKey = new SharedClassVariableKey(fieldOwnerClass, aFieldName);
		}
		else
		{
			sharedVariableKey = new SharedInstanceVariableKey(fieldOwnerInstance, fieldOwnerClass, aFieldName);
		}
		
		// the map is guarded by the lock of OriginalEraserMonitor, which the logging methods hold
		synchronized (OriginalEraserMonitor.class)
		{
			OriginalEraserSharedVariableState sharedVariableState = fieldStateMachineStateMap.get(sharedVariableKey);
			
			if (sharedVariableState == null)
			{
				// the field is accessed the first time
				sharedVariableState = new OriginalEraserSharedVariableState();
				sharedVariableState.state = OriginalEraserSharedVariableState.THREAD_LOCAL;
				// the registering thread owns the field, so its own next access keeps it thread-local
				sharedVariableState.previousThread = Thread.currentThread();
				fieldStateMachineStateMap.put(sharedVariableKey, sharedVariableState);
			}
		}
	}
	
}
