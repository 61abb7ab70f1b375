/*
 * Detects unsynchronized field accesses while the program runs, following the Eraser state
 * machine. Instrumented code calls lock and unlock around held locks and logFieldRead or
 * logFieldWrite on each field access. Each field gets a state object in a shared map, keyed per
 * owner instance or, for statics, per class. Each access moves that object from initializing
 * through thread-local and shared states toward conflicting, and updates its lock set from the
 * locks the current thread holds. Every entry point and dumpLog synchronize on the class, so the
 * map and state objects are touched under that one lock. A daemon thread and a shutdown hook write
 * the results to analysis-results.txt.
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

public class ConservativeMonitor
{
	/**
	 * Set by startLogDumpThread and cleared by stopLogging, so a second stopLogging finds null and
	 * skips the interrupt.
	 */
	private static Thread	                                                 logDumpThread		   = null;
	/**
	 * Checked by the dump thread before each sleep; once true, the loop ends after its current
	 * pass.
	 */
	private static boolean	                                                 stopLogdumpThread	 = false;
	
	/**
	 * One entry per owner instance and field, or per class and field for statics; read and written
	 * only inside methods synchronized on ConservativeMonitor.class.
	 */
	private static final HashMap<SharedFieldKey, ConservativeSharedVariableState>	fieldStateMachineMap	= new HashMap<SharedFieldKey, ConservativeSharedVariableState>();
	/**
	 * Holds the locks recorded by lock and dropped by unlock; the logging methods read it as the
	 * lock holding at the time of the access.
	 */
	private static final ThreadLocalLockSet										                    lockSet				        = new ThreadLocalLockSet();
	
	/**
	 * Runs on the first use of the class, such as the first lock or log call, so periodic dumping
	 * starts then; the daemon thread cannot keep the JVM alive, so the hook supplies the final
	 * dump.
	 */
	static
	{
		startLogDumpThread();
		
		Runtime.getRuntime().addShutdownHook(new ConservativeMonitorShutdownHook());
	}
	
	private static class LogDumpThread implements Runnable
	{
		public void run()
		{
			while (!stopLogdumpThread)
			{
				try
				{
					// An interrupt during this 4096 ms sleep ends the thread without dumping,
					// leaving the last dump to stopLogging.
					Thread.sleep(4096);
				}
				catch (InterruptedException ie)
				{
					return;
				}
				
				dumpLog();
			}
		}
	}
	
	/**
	 * Can run more than once, and each call dumps again; holding the class lock, it waits for any
	 * dump or logging call already in progress.
	 */
	public synchronized static void stopLogging()
	{
		stopLogdumpThread = true;
		// null after an earlier call, such as the program's own before the shutdown hook's
		if (logDumpThread != null)
		{
			logDumpThread.interrupt();
		}
		logDumpThread = null;
		
		// The final dump picks up accesses logged since the last periodic one.
		dumpLog();
	}
	
	private static synchronized void startLogDumpThread()
	{
		logDumpThread = new Thread(new LogDumpThread());
		logDumpThread.setDaemon(true);
		logDumpThread.start();
	}
	
	
	/**
	 * Each call rewrites the file from scratch, since FileOutputStream without append truncates
	 * it; the relative path resolves against the working directory. Holding the class lock blocks
	 * all logging while it runs, so the snapshot does not change mid-dump.
	 */
	private synchronized static void dumpLog()
	{
		try
		{
			// open stream
			FileOutputStream fos = new FileOutputStream(new File("analysis-results.txt"));
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);
			
			// The header line names the monitor class, so the file shows which monitor wrote it.
			dos.writeBytes(ConservativeMonitor.class.getCanonicalName() + "\n");
			try
			{
				Map<String, ConservativeSharedVariableState> fields = new HashMap<String, ConservativeSharedVariableState>();
				
				// Collect all fields from the map
				for (Map.Entry<SharedFieldKey, ConservativeSharedVariableState> mapEntry : fieldStateMachineMap.entrySet())
				{
					// Owner "a.B" and field "x" give "a.B.x". All instances of a.B collapse onto
					// this key; a reported state is kept over one that is not.
					String fieldKey = mapEntry.getKey().fieldOwnerSignature + "." + mapEntry.getKey().fieldName;
					// Two a.B objects, one SHARED_CONFLICTING and one THREAD_LOCAL_MODIFIED: the
					// conflicting one stays whatever the order. Between two unreported states, the
					// one iterated last wins, and HashMap order is unspecified.
					if (!fields.containsKey(fieldKey) || !isReported(fields.get(fieldKey)))
					{
						fields.put(fieldKey, mapEntry.getValue());
					}
				}
				
				int reports = 0;
				// dump every single field!
				for (String fieldSignature : fields.keySet())
				{
					ConservativeSharedVariableState state = fields.get(fieldSignature);
					String stateString = state.toString();
					
					// Every merged field goes to standard output with its state, while only
					// reported ones reach the file.
					System.out.println("Field: " + fieldSignature + " state: " + stateString);
					
					if (isReported(state))
					{
						StringBuffer sb = new StringBuffer();
						sb.append('\n').append("Conflicting access without synchronization through locks").append("\n of Field: ").append(fieldSignature).append('\n');
						// Thread and method come from the most recent logged access to the kept
						// state, set at the end of logFieldRead or logFieldWrite, not necessarily
						// the access that emptied the lock set.
						sb.append("Access occured in method: ").append(state.previousAccess).append("\n by Thread: ").append(state.previousThread.getName()).append('\n');
						
						dos.writeBytes(sb.toString());
						reports++;
					}
				}
				
				// With nothing reported, the file holds the header plus this line.
				if (reports == 0)
				{
					dos.writeBytes("Found no unsynchronized shared field accesses!");
				}
			}
			finally
			{
				// close stream
				dos.close();
				bos.close();
				fos.close();
			}
			
		}
		catch (IOException ioe)
		{
			System.err.println("Can't output analysis-results!");
			ioe.printStackTrace();
			// exit would wait for the shutdown hook, which waits for the lock held here
			Runtime.getRuntime().halt(1);
		}
	}
	
	/**
	 * SHARED_MODIFIED with an empty lock set counts too, because entering SHARED_MODIFIED from a
	 * thread-local or read-only state does not test emptiness; only the next access in
	 * SHARED_MODIFIED would move such a field to SHARED_CONFLICTING.
	 */
	private static boolean isReported(ConservativeSharedVariableState state)
	{
		return (state.state == ConservativeSharedVariableState.SHARED_CONFLICTING) ||
		    ((state.state == ConservativeSharedVariableState.SHARED_MODIFIED) && (state.locksetIsEmpty()));
	}
	
	/**
	 * Appends, so the list keeps acquisition order; the same object locked twice appears twice.
	 */
	public synchronized static void lock(Object lockInstance)
	{
		List<Object> list = lockSet.get();
		list.add(lockInstance);
	}
	
	/**
	 * Takes no argument and drops the most recently recorded lock, so lock and unlock calls must
	 * nest in LIFO order; with no recorded lock, remove(-1) throws IndexOutOfBoundsException.
	 */
	public synchronized static void unlock()
	{
		List<Object> list = lockSet.get();
		list.remove(list.size() - 1);
	}
	
	/**
	 * Example: T1 writes x, moving INITIALIZING to THREAD_LOCAL_MODIFIED; T1 writes again and it
	 * stays; T2 writes and it becomes SHARED_MODIFIED; a later write, if the lock set ends empty,
	 * makes it SHARED_CONFLICTING.
	 */
	public synchronized static void logFieldWrite(Object fieldOwnerInstance, String fieldOwnerClass, String aFieldName, String methodSignature)
	{
		ConservativeSharedVariableState sharedVariableState = getSharedVariableState(fieldOwnerInstance, fieldOwnerClass, aFieldName);
		
		// apply the Eraser state machine
		Thread currentThread = Thread.currentThread();
		List<Object> currentLockSet = lockSet.get();
		
		switch (sharedVariableState.state)
		{
			case ConservativeSharedVariableState.INITIALIZING:
				currentLockSet = initializingWrite(sharedVariableState, currentThread, currentLockSet);
				break;
			case ConservativeSharedVariableState.THREAD_LOCAL_READ_ONLY:
				currentLockSet = threadLocalReadOnlyWrite(sharedVariableState, currentThread, currentLockSet);
				break;
			case ConservativeSharedVariableState.THREAD_LOCAL_MODIFIED:
				currentLockSet = threadLocalModifiedWrite(sharedVariableState, currentThread, currentLockSet);
				break;
			case ConservativeSharedVariableState.SHARED_READ_ONLY:
				currentLockSet = sharedReadOnlyWrite(sharedVariableState, currentThread, currentLockSet);
				break;
			case ConservativeSharedVariableState.SHARED_MODIFIED:
				currentLockSet = sharedModifiedWrite(sharedVariableState, currentThread, currentLockSet);
				break;
			// SHARED_CONFLICTING and any code outside 0 to 4 land here, and either way the state
			// ends as SHARED_CONFLICTING.
			default: // conflicting !
				sharedConflictingWrite(sharedVariableState);
				break;
		}
		
		// Must follow the switch, since the handlers compare the current thread with the thread of
		// the earlier access; setting it first would make every access look like the same thread.
		sharedVariableState.previousThread = currentThread;
		sharedVariableState.previousAccess = methodSignature;
	}
	
	/**
	 * Unlike writes, reads from THREAD_LOCAL_READ_ONLY lead to SHARED_READ_ONLY, and reads there
	 * never test the lock set for emptiness.
	 */
	public synchronized static void logFieldRead(Object fieldOwnerInstance, String fieldOwnerClass, String aFieldName, String methodSignature)
	{
		ConservativeSharedVariableState sharedVariableState = getSharedVariableState(fieldOwnerInstance, fieldOwnerClass, aFieldName);
		
		// apply the Eraser state machine
		Thread currentThread = Thread.currentThread();
		List<Object> currentLockSet = lockSet.get();
		
		switch (sharedVariableState.state)
		{
			case ConservativeSharedVariableState.INITIALIZING:
				currentLockSet = initializingRead(sharedVariableState, currentThread, currentLockSet);
				break;
			case ConservativeSharedVariableState.THREAD_LOCAL_READ_ONLY:
				currentLockSet = threadLocalReadOnlyRead(sharedVariableState, currentThread, currentLockSet);
				break;
			case ConservativeSharedVariableState.THREAD_LOCAL_MODIFIED:
				currentLockSet = threadLocalModifiedRead(sharedVariableState, currentThread, currentLockSet);
				break;
			case ConservativeSharedVariableState.SHARED_READ_ONLY:
				currentLockSet = sharedReadOnlyRead(sharedVariableState, currentThread, currentLockSet);
				break;
			case ConservativeSharedVariableState.SHARED_MODIFIED:
				currentLockSet = sharedModifiedRead(sharedVariableState, currentThread, currentLockSet);
				break;
			default: // conflicting !
				sharedConflictingRead(sharedVariableState);
				break;
		}
		
		// Reads also record the thread, so a later write by another thread sees this reader as the
		// previous thread.
		sharedVariableState.previousThread = currentThread;
		sharedVariableState.previousAccess = methodSignature;
	}
	
	
	/**
	 * Creates the state on a field's first access, so each logged field has an entry from then on;
	 * HashMap finds an earlier entry through the key's equals and hashCode. A null instance picks
	 * the class key, so a static field has one state for all callers.
	 */
	private static ConservativeSharedVariableState getSharedVariableState(Object fieldOwnerInstance, String fieldOwnerClass, String aFieldName)
	{
		// retrieve the shared variable state of the field
		SharedFieldKey sharedVariableKey;
		if (fieldOwnerInstance == null)
		{
			// this must be a field associated to a class, since the instance is null (static modifier)
			sharedVariableKey = new SharedClassVariableKey(fieldOwnerClass, aFieldName);
		}
		else
		{
			sharedVariableKey = new SharedInstanceVariableKey(fieldOwnerInstance, fieldOwnerClass, aFieldName);
		}
		
		ConservativeSharedVariableState sharedVariableState = fieldStateMachineMap.get(sharedVariableKey);
		
		if (sharedVariableState == null)
		{
			// the field is accessed the first time
			sharedVariableState = new ConservativeSharedVariableState();
			fieldStateMachineMap.put(sharedVariableKey, sharedVariableState);
		}
		return sharedVariableState;
	}
	
	
	/**
	 * A first access that is a read starts the field as THREAD_LOCAL_READ_ONLY, with its lock set
	 * built from the locks held now.
	 */
	private static List<Object> initializingRead(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		// use the following lines for Eraser optimization (Initializing read only allowed without further checks!)
		sharedVariableState.state = ConservativeSharedVariableState.THREAD_LOCAL_READ_ONLY;
		sharedVariableState.initializeLockSetRead(currentThread, aLockSet);
		
		return aLockSet;
	}
	
	private static List<Object> initializingWrite(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		sharedVariableState.state = ConservativeSharedVariableState.THREAD_LOCAL_MODIFIED;
		sharedVariableState.initializeLockSetWrite(currentThread, aLockSet);
		
		return aLockSet;
	}
	
	/**
	 * Both branches update the lock set the same way; only a different thread changes the state,
	 * to SHARED_READ_ONLY.
	 */
	private static List<Object> threadLocalReadOnlyRead(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		if (currentThread.equals(sharedVariableState.previousThread))
		{
			sharedVariableState.intersectLockSetRead(currentThread, aLockSet);
			//keep the TLROnly state
		}
		else
		{
			// transition to shared read access
			sharedVariableState.state = ConservativeSharedVariableState.SHARED_READ_ONLY;
			sharedVariableState.intersectLockSetRead(currentThread, aLockSet);
		}
		
		return aLockSet;
	}
	
	/**
	 * A write by the same thread gives THREAD_LOCAL_MODIFIED and by another gives SHARED_MODIFIED;
	 * emptiness is not tested here.
	 */
	private static List<Object> threadLocalReadOnlyWrite(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		if (currentThread.equals(sharedVariableState.previousThread))
		{
			sharedVariableState.state = ConservativeSharedVariableState.THREAD_LOCAL_MODIFIED;
			sharedVariableState.intersectLockSetWrite(currentThread, aLockSet);
		}
		else
		{
			sharedVariableState.state = ConservativeSharedVariableState.SHARED_MODIFIED;
			sharedVariableState.intersectLockSetWrite(currentThread, aLockSet);
		}
		
		return aLockSet;
	}
	
	/**
	 * A read by another thread after a write makes the field SHARED_MODIFIED.
	 */
	private static List<Object> threadLocalModifiedRead(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		if (currentThread.equals(sharedVariableState.previousThread))
		{
			sharedVariableState.intersectLockSetRead(currentThread, aLockSet);
			// keep TLMod state
		}
		else
		{
			// transition to shared modified access
			sharedVariableState.state = ConservativeSharedVariableState.SHARED_MODIFIED;
			sharedVariableState.intersectLockSetRead(currentThread, aLockSet);
		}
		
		return aLockSet;
	}
	
	private static List<Object> threadLocalModifiedWrite(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		if (currentThread.equals(sharedVariableState.previousThread))
		{
			// keep TLMod state
			sharedVariableState.intersectLockSetWrite(currentThread, aLockSet);
		}
		else
		{
			// transition to shared modified access
			sharedVariableState.state = ConservativeSharedVariableState.SHARED_MODIFIED;
			sharedVariableState.intersectLockSetWrite(currentThread, aLockSet);
		}
		
		return aLockSet;
	}
	
	/**
	 * The lock set keeps narrowing while the field is read-only, so it is already reduced when a
	 * write arrives.
	 */
	private static List<Object> sharedReadOnlyRead(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		// don't transition to shared modified, since this is a read access
		// don't perform the check for an empty lock set (no updates!)
		sharedVariableState.intersectLockSetRead(currentThread, aLockSet);
		
		return aLockSet;
	}
	
	private static List<Object> sharedReadOnlyWrite(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		// transition to shared modified access
		sharedVariableState.state = ConservativeSharedVariableState.SHARED_MODIFIED;
		sharedVariableState.intersectLockSetWrite(currentThread, aLockSet);
		
		return aLockSet;
	}
	
	/**
	 * Once the lock set is empty the state becomes SHARED_CONFLICTING, and the default case keeps
	 * it there for all later accesses.
	 */
	private static List<Object> sharedModifiedRead(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		// check for empty lock set (updated!)
		sharedVariableState.intersectLockSetRead(currentThread, aLockSet);
		if (sharedVariableState.locksetIsEmpty())
		{
			sharedVariableState.state = ConservativeSharedVariableState.SHARED_CONFLICTING;
		}
		else
		{
			// keep SharedModified state
		}
		
		return aLockSet;
	}
	
	private static List<Object> sharedModifiedWrite(ConservativeSharedVariableState sharedVariableState, Thread currentThread, List<Object> aLockSet)
	{
		// check for empty lock set
		sharedVariableState.intersectLockSetWrite(currentThread, aLockSet);
		if (sharedVariableState.locksetIsEmpty())
		{
			sharedVariableState.state = ConservativeSharedVariableState.SHARED_CONFLICTING;
		}
		else
		{
			// keep SharedModified state
		}
		
		return aLockSet;
	}
	
	private static void sharedConflictingRead(ConservativeSharedVariableState sharedVariableState)
	{
		// stay in the conflicting state!
		if (sharedVariableState.state != ConservativeSharedVariableState.SHARED_CONFLICTING)
		{
			sharedVariableState.state = ConservativeSharedVariableState.SHARED_CONFLICTING;
		}
	}
	
	private static void sharedConflictingWrite(ConservativeSharedVariableState sharedVariableState)
	{
		// stay in the conflicting state!
		if (sharedVariableState.state != ConservativeSharedVariableState.SHARED_CONFLICTING)
		{
			sharedVariableState.state = ConservativeSharedVariableState.SHARED_CONFLICTING;
		}
	}
	
}
