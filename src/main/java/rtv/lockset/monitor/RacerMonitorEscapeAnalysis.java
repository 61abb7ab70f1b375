package rtv.lockset.monitor;

/**
 * Variant of the Racer algorithm implemented by {@link RacerMonitor}
 * that allows fields to be registered up front via
 * {@link #startInThreadLocalState(Object, String, String)}, so that their
 * state machine starts in a thread-local state instead of
 * <code>INITIALIZING</code>.
 *
 */
public class RacerMonitorEscapeAnalysis extends RacerMonitor {
	/**
	 * Puts the class/field pair passed as argument into the
	 * {@link RacerSharedVariableState#THREAD_LOCAL_READ_ONLY}
	 * state of the Racer monitor state machine, unless a state
	 * is already recorded for it.
	 *
	 * @param fieldOwnerInstance The instance owning the field, or <code>null</code>.
	 * @param fieldOwnerClass The field's owning class.
	 * @param aFieldName The field's name.
	 */
	public static void startInThreadLocalState(
			Object fieldOwnerInstance, String fieldOwnerClass,
			String aFieldName) {
		SharedFieldKey sharedVariableKey;
		if (fieldOwnerInstance == null) {
			sharedVariableKey = new SharedClassVariableKey(fieldOwnerClass, aFieldName);
		} else {
			sharedVariableKey = new SharedInstanceVariableKey(fieldOwnerInstance, fieldOwnerClass, aFieldName);
		}

		// the map is guarded by the lock of RacerMonitor, which the logging methods hold
		synchronized (RacerMonitor.class) {
			RacerSharedVariableState sharedVariableState = fieldStateMachineStateMap.get(sharedVariableKey);

			// A state that is already recorded is left as it is, so a field that was already accessed
			// keeps its progress.
			if (sharedVariableState == null) {
				sharedVariableState = new RacerSharedVariableState(); 
				// Skips INITIALIZING, so the first read does not narrow the lockset through
				// initializingRead.
				sharedVariableState.state = RacerSharedVariableState.THREAD_LOCAL_READ_ONLY;
				// the registering thread owns the field, so its own next access keeps it thread-local
				sharedVariableState.previousThread = Thread.currentThread();
				fieldStateMachineStateMap.put(sharedVariableKey, sharedVariableState);
			}
		}
	}
}
