package rtv.lockset.monitor;

import rtv.lockset.monitor.sharedstate.IdentityLocksetSharedVariableState;

/**
 * Class implementing the original Eraser state machine state
 * for a shared variable
 *
 */
public class OriginalEraserSharedVariableState extends IdentityLocksetSharedVariableState {
	/*
	 * The possible states a shared variable can be in according to
	 * the original Eraser algorithm
	 */
	public static final int INITIALIZING = 0;
	/**
	 * The monitors switch on these values and dumpLog compares against SHARED_MODIFIED, so the
	 * values must stay distinct.
	 */
	public static final int THREAD_LOCAL = 1;
	public static final int SHARED_READ_ONLY = 2;
	public static final int SHARED_MODIFIED = 3;

	public OriginalEraserSharedVariableState() {
		state = INITIALIZING;
	}

	public String toString() { 
		String stateString;
		switch (state) {
		case INITIALIZING:
			stateString = "initializing.";
			break;
		case THREAD_LOCAL:
			stateString = "thread-local.";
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
		// Adds the superclass description after a space.
		return stateString + " " + super.toString();
	}
}
