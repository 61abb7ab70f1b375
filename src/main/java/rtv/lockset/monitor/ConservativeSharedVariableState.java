/*
 * Per-field state for the conservative monitor: an integer code from the six constants, starting
 * at INITIALIZING, on top of the lock-set data inherited from
 * IdentityLockVectorSharedVariableState. toString puts a readable state name before the parent's
 * text.
 */
package rtv.lockset.monitor;

import rtv.lockset.monitor.sharedstate.IdentityLockVectorSharedVariableState;

public class ConservativeSharedVariableState extends IdentityLockVectorSharedVariableState
{
	// for conservative Eraser
	public static final int INITIALIZING = 0;
	public static final int THREAD_LOCAL_READ_ONLY = 1;
	public static final int THREAD_LOCAL_MODIFIED = 2;
	public static final int SHARED_READ_ONLY = 3;
	public static final int SHARED_MODIFIED = 4;
	public static final int SHARED_CONFLICTING = 5;
	
	public ConservativeSharedVariableState()
	{
		super();
		state = INITIALIZING;
	}
	
	public String toString()
	{
		String stateString;
		
		switch (state)
		{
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
			case SHARED_CONFLICTING:
				stateString = "shared, conflicting.";
				break;
			// INITIALIZING has no case of its own, so it prints as unknown, like any code outside
			// 0 to 5.
			default:
				stateString = "unknown";
				break;
		}
		
		return stateString + " " + super.toString();
	}
}
