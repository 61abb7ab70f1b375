/*
 * Runs the Racer lockset state machine. Unlike Eraser, it splits thread-local use into read-only
 * and modified states and narrows a field's lockset on every access, including the first.
 * Instrumented code calls lock and unlock around lock use, and calls logFieldRead or logFieldWrite
 * for each access; these look up or create the field's state, advance it and record the accessor.
 * Each public entry point is static synchronized on the class, and that lock also guards the map
 * that RacerMonitorEscapeAnalysis seeds. A daemon thread rewrites the results file periodically,
 * and a shutdown hook calls stopLogging for the final dump.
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

import rtv.lockset.monitor.sharedstate.LocksetSharedVariableState;

/**
 * Implements the Racer lockset state machine, which distinguishes
 * thread-local read-only and thread-local modified states.
 */
public class RacerMonitor {
	private static Thread logDumpThread = null;

	private static boolean stopLogdumpThread = false;

	static {
		startLogDumpThread();
		Runtime.getRuntime().addShutdownHook(new RacerMonitorShutdownHook());
	}

	/**
	 * Protected so the escape-analysis subclass can pre-register states. Every access must hold
	 * the RacerMonitor class lock, as the synchronized methods do.
	 */
	protected static final HashMap<SharedFieldKey, RacerSharedVariableState> fieldStateMachineStateMap = new HashMap<SharedFieldKey, RacerSharedVariableState>();

	/**
	 * Held-lock list in acquisition order; lock appends to it and unlock pops from it.
	 */
	private static final ThreadLocalLockSet lockSet = new ThreadLocalLockSet();

	private static class LogDumpThread implements Runnable {
		public void run() {
			while (!stopLogdumpThread) {
				try {
					// Sleeps 4096 ms between dumps. An interrupt ends the thread at once and
					// leaves the final dump to stopLogging.
					Thread.sleep(4096L);
				} catch (InterruptedException ie) {
					return;
				}

				dumpLog();
			}
		}
	}

	/**
	 * A repeated call skips the interrupt, since the reference is already null, and simply dumps
	 * again.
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
			// Opens without append, so each dump replaces earlier results, including results
			// another monitor wrote to this file name.
			FileOutputStream fos = new FileOutputStream(new File("analysis-results.txt"));
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeBytes(RacerMonitor.class.getCanonicalName() + "\n");

			try {
				// keep one state per field signature; a reported state wins over one that is not
				Map<String, RacerSharedVariableState> fields = new HashMap<String, RacerSharedVariableState>();
				// Instance and static keys that share owner and name fold into one signature.
				for (Map.Entry<SharedFieldKey, RacerSharedVariableState> mapEntry : fieldStateMachineStateMap.entrySet()) {
					String fieldKey = mapEntry.getKey().fieldOwnerSignature + "." + mapEntry.getKey().fieldName;
					RacerSharedVariableState kept = fields.get(fieldKey);
					// A reported state is never displaced. Among unreported states, the last one
					// in HashMap iteration order wins, so which of them is printed is not fixed.
					if (kept == null || !isReported(kept)) {
						fields.put(fieldKey, mapEntry.getValue());
					}
				}

				int reports = 0;
				for (String fieldSignature : fields.keySet()) {
					// Typed as the base class, since isReported and the report use only fields
					// declared there.
					LocksetSharedVariableState state = fields.get(fieldSignature);

					String stateString = state.toString();
					System.out.println("Field: " + fieldSignature + " state: " + stateString);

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
						// Names only the latest access, which may be a read by a thread other than
						// the one that caused the transition.
						sb.append(state.previousThread.getName());
						sb.append('\n');
						dos.writeBytes(sb.toString());
						reports++;
					}
				}
				// Marks a dump that found nothing to report.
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

	private static boolean isReported(LocksetSharedVariableState state) {
		// Compares against Racer's own SHARED_MODIFIED value. Shared read-only fields are never
		// reported, even with an empty lockset.
		return state.state == RacerSharedVariableState.SHARED_MODIFIED && state.locksetIsEmpty();
	}

	public static synchronized void lock(Object lockInstance) {
		// Calls must pair with unlock in reverse order.
		lockSet.get().add(lockInstance);
	}

	public static synchronized void unlock() {
		List<Object> list = lockSet.get();
		// Removes the most recently added lock. An empty list makes index -1 throw
		// IndexOutOfBoundsException.
		list.remove(list.size() - 1);
	}

	public static synchronized void logFieldWrite(Object fieldOwnerInstance, String fieldOwnerClass, 
			String aFieldName, String methodSignature) {
		LocksetSharedVariableState sharedVariableState = getSharedVariableState(fieldOwnerInstance, 
				fieldOwnerClass, aFieldName);

		Thread currentThread = Thread.currentThread();

		List<Object> currentLockSet = lockSet.get();
		// The default branch handles SHARED_MODIFIED and any other value.
		switch (sharedVariableState.state) {
		case RacerSharedVariableState.INITIALIZING:
			currentLockSet = initializingWrite(sharedVariableState, currentThread, currentLockSet);
			break;
		case RacerSharedVariableState.THREAD_LOCAL_READ_ONLY:
			currentLockSet = threadLocalReadOnlyWrite(sharedVariableState, currentThread, currentLockSet);
			break;
		case RacerSharedVariableState.THREAD_LOCAL_MODIFIED:
			currentLockSet = threadLocalModifiedWrite(sharedVariableState, currentThread, currentLockSet);
			break;
		case RacerSharedVariableState.SHARED_READ_ONLY:
			currentLockSet = sharedReadOnlyWrite(sharedVariableState, currentThread, currentLockSet);
			break;
		default:
			currentLockSet = sharedModifiedWrite(sharedVariableState, currentThread, currentLockSet);
			break;
		}

		// Updated only after the transition, which needs the previous accessor to tell same-thread
		// access from cross-thread access.
		sharedVariableState.previousThread = currentThread;
		sharedVariableState.previousAccess = methodSignature;
	}

	public static synchronized void logFieldRead(Object fieldOwnerInstance, String fieldOwnerClass, 
			String aFieldName, String methodSignature) {
		LocksetSharedVariableState sharedVariableState = getSharedVariableState(fieldOwnerInstance, 
				fieldOwnerClass, aFieldName);

		Thread currentThread = Thread.currentThread();

		List<Object> currentLockSet = lockSet.get();
		switch (sharedVariableState.state) {
		case RacerSharedVariableState.INITIALIZING:
			currentLockSet = initializingRead(sharedVariableState, currentThread, currentLockSet);
			break;
		case RacerSharedVariableState.THREAD_LOCAL_READ_ONLY:
			currentLockSet = threadLocalReadOnlyRead(sharedVariableState, currentThread, currentLockSet);
			break;
		case RacerSharedVariableState.THREAD_LOCAL_MODIFIED:
			currentLockSet = threadLocalModifiedRead(sharedVariableState, currentThread, currentLockSet);
			break;
		case RacerSharedVariableState.SHARED_READ_ONLY:
			currentLockSet = sharedReadOnlyRead(sharedVariableState, currentThread, currentLockSet);
			break;
		default:
			currentLockSet = sharedModifiedRead(sharedVariableState, currentThread, currentLockSet);
			break;
		}

		sharedVariableState.previousThread = currentThread;
		sharedVariableState.previousAccess = methodSignature;
	}
	
	private static LocksetSharedVariableState getSharedVariableState(Object fieldOwnerInstance, 
			String fieldOwnerClass, String aFieldName) {

		SharedFieldKey sharedVariableKey;
		// A null owner means a static field, keyed by class signature and name.
		if (fieldOwnerInstance == null) {
			sharedVariableKey = new SharedClassVariableKey(fieldOwnerClass, aFieldName);
		} else {
			sharedVariableKey = new SharedInstanceVariableKey(fieldOwnerInstance, fieldOwnerClass, aFieldName);
		}

		RacerSharedVariableState sharedVariableState = fieldStateMachineStateMap.get(sharedVariableKey);

		// Created lazily in INITIALIZING, unless startInThreadLocalState already registered the
		// field in THREAD_LOCAL_READ_ONLY.
		if (sharedVariableState == null) {
			sharedVariableState = new RacerSharedVariableState();
			fieldStateMachineStateMap.put(sharedVariableKey, sharedVariableState);
		}

		return sharedVariableState;
	}

	private static List<Object> initializingRead(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		// Unlike Eraser, the first access already narrows the lockset, so locks held during
		// initialization count.
		sharedVariableState.intersectLockSet(aLockSet);
		sharedVariableState.state = RacerSharedVariableState.THREAD_LOCAL_READ_ONLY;
		return aLockSet;
	}

	private static List<Object> initializingWrite(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		sharedVariableState.intersectLockSet(aLockSet);
		sharedVariableState.state = RacerSharedVariableState.THREAD_LOCAL_MODIFIED;
		return aLockSet;
	}

	private static List<Object> threadLocalReadOnlyRead(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		// The lockset is narrowed before the thread check, so same-thread reads count as well.
		sharedVariableState.intersectLockSet(aLockSet);
		if (currentThread.equals(sharedVariableState.previousThread)) {
			return aLockSet;
		}
		sharedVariableState.state = RacerSharedVariableState.SHARED_READ_ONLY;
		return aLockSet;
	}

	private static List<Object> threadLocalReadOnlyWrite(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		// Example: thread A reads, giving THREAD_LOCAL_READ_ONLY with previous A. If A writes, the
		// state becomes THREAD_LOCAL_MODIFIED; if thread B writes instead, it goes straight to
		// SHARED_MODIFIED.
		sharedVariableState.intersectLockSet(aLockSet);
		if (currentThread.equals(sharedVariableState.previousThread)) {
			sharedVariableState.state = RacerSharedVariableState.THREAD_LOCAL_MODIFIED;
			return aLockSet;
		}
		sharedVariableState.state = RacerSharedVariableState.SHARED_MODIFIED;
		return aLockSet;
	}

	private static List<Object> threadLocalModifiedRead(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		sharedVariableState.intersectLockSet(aLockSet);
		// Any access by another thread to a thread-locally modified field, even a read, skips
		// SHARED_READ_ONLY. Example: A writes, then B reads holding no lock, giving
		// SHARED_MODIFIED; if the lockset is then empty, the field is reported.
		if (currentThread.equals(sharedVariableState.previousThread)) {
			return aLockSet;
		}
		sharedVariableState.state = RacerSharedVariableState.SHARED_MODIFIED;
		return aLockSet;
	}

	private static List<Object> threadLocalModifiedWrite(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		sharedVariableState.intersectLockSet(aLockSet);
		if (currentThread.equals(sharedVariableState.previousThread)) {
			return aLockSet;
		}
		sharedVariableState.state = RacerSharedVariableState.SHARED_MODIFIED;
		return aLockSet;
	}

	private static List<Object> sharedReadOnlyRead(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		// In both shared states, accesses only narrow the lockset.
		sharedVariableState.intersectLockSet(aLockSet);
		return aLockSet;
	}

	private static List<Object> sharedReadOnlyWrite(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		// A write to a shared read-only field moves it to SHARED_MODIFIED.
		sharedVariableState.intersectLockSet(aLockSet);
		sharedVariableState.state = RacerSharedVariableState.SHARED_MODIFIED;
		return aLockSet;
	}

	private static List<Object> sharedModifiedRead(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		sharedVariableState.intersectLockSet(aLockSet);
		return aLockSet;
	}

	private static List<Object> sharedModifiedWrite(LocksetSharedVariableState sharedVariableState, 
			Thread currentThread, List<Object> aLockSet) {
		sharedVariableState.intersectLockSet(aLockSet);
		return aLockSet;
	}
}
