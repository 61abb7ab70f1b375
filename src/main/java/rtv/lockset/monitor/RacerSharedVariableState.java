package rtv.lockset.monitor;

import rtv.lockset.monitor.sharedstate.IdentityLocksetSharedVariableState;

/**
 * Class implementing the Racer state machine state
 * for a shared variable
 *
 */
public class RacerSharedVariableState extends IdentityLocksetSharedVariableState {
	/*
	 * The possible states a shared variable can be in according to
	 * the Racer algorithm
	 */
	public static final int INITIALIZING = 0;
	/**
	 * The monitors switch on these values and dumpLog tests SHARED_MODIFIED. The values must stay
	 * distinct.
	 */
	public static final int THREAD_LOCAL_READ_ONLY = 1;
	public static final int THREAD_LOCAL_MODIFIED = 2;
	public static final int SHARED_READ_ONLY = 3;
	public static final int SHARED_MODIFIED = 4;

	public RacerSharedVariableState() {
		state = INITIALIZING;
	}

	public String toString() { 
		String stateString;
		switch (state) {
		case INITIALIZING:
			stateString = "initializing.";
			break;
		case THREAD_LOCAL_READ_ONLY:
			stateString = "thread-local, read-only.";
			break;
		case THREAD_LOCAL_MODIFIED:
			stateString = "thread-local, modified.";
			break;
		case SHARED_READ_ONLY:
			stateString = "shared, read-only.";
			break;
		case SHARED_MODIFIED:
			stateString = "shared, modified.";
			break;
		default:
			stateString = "unknown";
		}
		// The superclass description is added with no separating space, unlike the Eraser state.
		return stateString + super.toString();
	}
}
