/*
 * Runs the original Eraser lockset state machine over field accesses that instrumented code
 * reports, and periodically writes the fields flagged as races to a results file. lock and unlock
 * keep a list of held locks, while logFieldRead and logFieldWrite look up or create a state for
 * each field key and advance it. dumpLog reads every state. Each public entry point and dumpLog is
 * static synchronized, so one class-wide lock serializes map updates and dumps. Loading the class
 * starts a daemon dump thread and registers a shutdown hook that calls stopLogging for the final
 * dump.
 */
package rtv.lockset.monitor;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements the original Eraser monitoring state machine. Fields
 * that end up in the shared modified state with an empty lockset are reported
 * when the log is dumped.
 */
public class OriginalEraserMonitor {
	/**
	 * Set by startLogDumpThread and cleared by stopLogging, both under the class lock.
	 */
	private static Thread logDumpThread = null;

	/**
	 * Once true, the dump thread stops at its next loop check; stopLogging also interrupts it out
	 * of a sleep.
	 */
	private static boolean stopLogdumpThread = false;

	static {
		// Runs when the class is first used. The dump thread is a daemon and does not keep the JVM
		// alive, so the final dump comes from the shutdown hook.
		startLogDumpThread();
		Runtime.getRuntime().addShutdownHook(new OriginalEraserMonitorShutdownHook());
	}

	/**
	 * Holds one state per field key. Each state is created on first access, this class never
	 * removes one, and the map is only touched under the class lock.
	 */
	protected static final HashMap<SharedFieldKey, OriginalEraserSharedVariableState> fieldStateMachineStateMap = new HashMap<SharedFieldKey, OriginalEraserSharedVariableState>();

	/**
	 * Supplies the list of held locks in acquisition order; lock appends to it and unlock pops
	 * from it.
	 */
	private static final ThreadLocalLockSet lockSet = new ThreadLocalLockSet();

	private static class LogDumpThread implements Runnable {
		public void run() {
			while (!stopLogdumpThread) {
				try {
					// Dumps every 4096 ms. An interrupt during the sleep ends the thread without a
					// dump, because stopLogging writes one itself.
					Thread.sleep(4096L);
				} catch (InterruptedException ie) {
					return;
				}

				dumpLog();
			}
		}
	}

	/**
	 * A repeated call finds the flag set and the reference null, so it only writes the dump again.
	 */
	public static synchronized void stopLogging() {
		stopLogdumpThread = true;
		// null after an earlier call, such as the program's own before the shutdown hook's
		if (logDumpThread != null) {
			logDumpThread.interrupt();
		}
		logDumpThread = null;

		dumpLog();
	}

	protected static synchronized void startLogDumpThread() {
		logDumpThread = new Thread(new LogDumpThread());
		logDumpThread.setDaemon(true);
		logDumpThread.start();
	}

	private static synchronized void dumpLog() {
		try {
			// Opens without append, so each call replaces the whole file with a snapshot of the
			// current states.
			FileOutputStream fos = new FileOutputStream(new File("analysis-results.txt"));
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);

			// The first line names the monitor class, because other monitors write to the same
			// file name.
			dos.writeBytes(OriginalEraserMonitor.class.getCanonicalName() + "\n");

			try {
				// keep one state per field signature; a reported state wins over one that is not
				Map<String, OriginalEraserSharedVariableState> fields = new HashMap<String, OriginalEraserSharedVariableState>();
				// Instance and static keys with the same owner and name fold into one signature.
				for (Map.Entry<SharedFieldKey, OriginalEraserSharedVariableState> mapEntry : fieldStateMachineStateMap.entrySet()) {
					String fieldKey = mapEntry.getKey().fieldOwnerSignature + "." + mapEntry.getKey().fieldName;
					OriginalEraserSharedVariableState kept = fields.get(fieldKey);
					// Example: unreported A, then reported B for one signature, keeps B; B
					// followed by C still keeps B, since a reported state is never replaced.
					// Between two unreported states, the later one in HashMap iteration order is
					// kept, and that order is unspecified.
					if (kept == null || !isReported(kept)) {
						fields.put(fieldKey, mapEntry.getValue());
					}
				}

				int reports = 0;
				for (String fieldSignature : fields.keySet()) {
					OriginalEraserSharedVariableState state = fields.get(fieldSignature);

					String stateString = state.toString();
					// Every folded field, reported or not, goes to standard output on each dump.
					System.out.println("Field: " + fieldSignature + " state: " + stateString);

					// Names only the latest access, taken from previousThread and previousAccess,
					// which every logged access overwrites.
					if (isReported(state)) {
						StringBuffer sb = new StringBuffer();
						sb.append('\n');
						sb.append("Conflicting access without synchronization through locks");
						sb.append("\n of Field: ");
						sb.append(fieldSignature);
						sb.append('\n');
						sb.append("Access occured in method: ");
						sb.append(state.previousAccess);
						sb.append("\n by Thread: ");
						sb.append(state.previousThread.getName());
						sb.append('\n');
						dos.writeBytes(sb.toString());
						reports++;
					}
				}
				// Marks a dump that found nothing, as opposed to an empty file.
				if (reports == 0) {
					dos.writeBytes("Found no unsynchronized shared field accesses!");
				}
			} finally {
				dos.close();
				bos.close();

				fos.close();
			}
		} catch (IOException ioe) {
			System.err.println("Can't output analysis-results!");
			ioe.printStackTrace();
			// exit would wait for the shutdown hook, which waits for the lock held here
			Runtime.getRuntime().halt(1);
		}
	}

	/**
	 * A field is reported only if it is in SHARED_MODIFIED and intersectLockSet has left no common
	 * lock. SHARED_READ_ONLY fields are never reported.
	 */
	private static boolean isReported(OriginalEraserSharedVariableState state) {
		return state.state == OriginalEraserSharedVariableState.SHARED_MODIFIED && state.locksetIsEmpty();
	}

	/**
	 * Calls must pair with unlock in last-in-first-out order.
	 */
	public static synchronized void lock(Object lockInstance) {
		lockSet.get().add(lockInstance);
	}

	public static synchronized void unlock() {
		List<Object> list = lockSet.get();
		// Removes the most recent lock, not a named one. With no earlier lock call the list is
		// empty, and index -1 throws IndexOutOfBoundsException.
		list.remove(list.size() - 1);
	}

	public static synchronized void logFieldWrite(Object fieldOwnerInstance, String fieldOwnerClass, 
			String aFieldName, String methodSignature) {
		OriginalEraserSharedVariableState sharedVariableState = getSharedVariableState(fieldOwnerInstance, 
				fieldOwnerClass, aFieldName);

		Thread currentThread = Thread.currentThread();

		List<Object> currentLockSet = lockSet.get();
		// The default branch covers SHARED_MODIFIED and any unexpected value.
		switch (sharedVariableState.state) {
		case OriginalEraserSharedVariableState.INITIALIZING:
			currentLockSet = initializingWrite(sharedVariableState, currentThread, currentLockSet);
			break;
		case OriginalEraserSharedVariableState.THREAD_LOCAL:
			currentLockSet = threadLocalWrite(sharedVariableState, currentThread, currentLockSet);
			break;
		case OriginalEraserSharedVariableState.SHARED_READ_ONLY:
			currentLockSet = sharedReadOnlyWrite(sharedVariableState, currentThread, currentLockSet);
			break;
		default:
			currentLockSet = sharedModifiedWrite(sharedVariableState, currentThread, currentLockSet);
			break;
		}

		// Recorded after the transition, because the thread-local handlers compare the caller with
		// the previous accessor; recording first would make every access look same-thread.
		sharedVariableState.previousThread = currentThread;
		sharedVariableState.previousAccess = methodSignature;
	}

	public static synchronized void logFieldRead(Object fieldOwnerInstance, String fieldOwnerClass, 
			String aFieldName, String methodSignature) {
		OriginalEraserSharedVariableState sharedVariableState = getSharedVariableState(fieldOwnerInstance, 
				fieldOwnerClass, aFieldName);

		Thread currentThread = Thread.currentThread();

		List<Object> currentLockSet = lockSet.get();
		switch (sharedVariableState.state) {
		case OriginalEraserSharedVariableState.INITIALIZING:
			currentLockSet = initializingRead(sharedVariableState, currentThread, currentLockSet);
			break;
		case OriginalEraserSharedVariableState.THREAD_LOCAL:
			currentLockSet = threadLocalRead(sharedVariableState, currentThread, currentLockSet);
			break;
		case OriginalEraserSharedVariableState.SHARED_READ_ONLY:
			currentLockSet = sharedReadOnlyRead(sharedVariableState, currentThread, currentLockSet);
			break;
		default:
			currentLockSet = sharedModifiedRead(sharedVariableState, currentThread, currentLockSet);
			break;
		}

		sharedVariableState.previousThread = currentThread;
		sharedVariableState.previousAccess = methodSignature;
	}
	
	private static OriginalEraserSharedVariableState getSharedVariableState(Object fieldOwnerInstance, 
			String fieldOwnerClass, String aFieldName) {

		SharedFieldKey sharedVariableKey;
		// A null owner marks a static field, keyed by class signature and name only.
		if (fieldOwnerInstance == null) {
			sharedVariableKey = new SharedClassVariableKey(fieldOwnerClass, aFieldName);
		} else {
			sharedVariableKey = new SharedInstanceVariableKey(fieldOwnerInstance, fieldOwnerClass, aFieldName);
		}

		OriginalEraserSharedVariableState sharedVariableState = fieldStateMachineStateMap.get(sharedVariableKey);

		// The first access creates the state in INITIALIZING and stores it, so callers never get
		// null.
		if (sharedVariableState == null) {
			sharedVariableState = new OriginalEraserSharedVariableState();
			fieldStateMachineStateMap.put(sharedVariableKey, sharedVariableState);
		}

		return sharedVariableState;
	}

	/**
	 * Reads before any write leave the state and its lockset unchanged.
	 */
	private static List<Object> initializingRead(OriginalEraserSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		return aLockSet;
	}

	/**
	 * The first write makes the field thread-local without calling intersectLockSet, so the locks
	 * held here play no part in the later check.
	 */
	private static List<Object> initializingWrite(OriginalEraserSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		sharedVariableState.state = OriginalEraserSharedVariableState.THREAD_LOCAL;
		return aLockSet;
	}

	private static List<Object> threadLocalRead(OriginalEraserSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		// Example: thread A writes, giving THREAD_LOCAL with previous A, and A's own reads change
		// nothing. When thread B then reads, the field becomes SHARED_READ_ONLY and its lockset is
		// narrowed by B's held locks.
		if (currentThread.equals(sharedVariableState.previousThread)) {
			return aLockSet;
		}
		sharedVariableState.state = OriginalEraserSharedVariableState.SHARED_READ_ONLY;
		sharedVariableState.intersectLockSet(aLockSet);
		return aLockSet;
	}

	private static List<Object> threadLocalWrite(OriginalEraserSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		if (currentThread.equals(sharedVariableState.previousThread)) {
			return aLockSet;
		}
		sharedVariableState.state = OriginalEraserSharedVariableState.SHARED_MODIFIED;
		sharedVariableState.intersectLockSet(aLockSet);
		return aLockSet;
	}

	/**
	 * Once a field is shared, reads only narrow its lockset; the state stays as it is.
	 */
	private static List<Object> sharedReadOnlyRead(OriginalEraserSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		sharedVariableState.intersectLockSet(aLockSet);
		return aLockSet;
	}

	private static List<Object> sharedReadOnlyWrite(OriginalEraserSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		// A write after shared reads moves the field to SHARED_MODIFIED. If the intersection then
		// holds no lock, the next dump reports it.
		sharedVariableState.state = OriginalEraserSharedVariableState.SHARED_MODIFIED;
		sharedVariableState.intersectLockSet(aLockSet);
		return aLockSet;
	}

	private static List<Object> sharedModifiedRead(OriginalEraserSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		sharedVariableState.intersectLockSet(aLockSet);
		return aLockSet;
	}

	private static List<Object> sharedModifiedWrite(OriginalEraserSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		sharedVariableState.intersectLockSet(aLockSet);
		return aLockSet;
	}
}
