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
 * Lockset monitor without a state machine. Every access intersects the field's lockset with the
 * locks held, so even single-thread unlocked access is reported.
 */
public class NaiveLockSetMonitor
{
	private static Thread	                                              logDumpThread		      = null;
	private static boolean	                                              stopLogdumpThread	    = false;
	
	/**
	 * Guarded by the class lock, like every method that touches it.
	 */
	protected static final HashMap<SharedFieldKey, NaiveLockSetSharedVariableState>	fieldStateMap	        = new HashMap<SharedFieldKey, NaiveLockSetSharedVariableState>();
	private static final ThreadLocalLockSet										                        lockSet				        = new ThreadLocalLockSet();
	
	
	static
	{
		startLogDumpThread();
		
		Runtime.getRuntime().addShutdownHook(new NaiveLockSetMonitorShutdownHook());
	}
	
	private static class LogDumpThread implements Runnable
	{
		public void run()
		{
			while (!stopLogdumpThread)
			{
				try
				{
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
	
	public synchronized static void stopLogging()
	{
		stopLogdumpThread = true;
		// null after an earlier call, such as the program's own before the shutdown hook's
		if (logDumpThread != null)
		{
			logDumpThread.interrupt();
		}
		logDumpThread = null;
		
		dumpLog();
	}
	
	/**
	 * Protected so that subclass initializers can create the dump thread.
	 */
	protected static synchronized void startLogDumpThread()
	{
		logDumpThread = new Thread(new LogDumpThread());
		logDumpThread.setDaemon(true);
		logDumpThread.start();
	}
	
	/**
	 * Writes the same file as ConservativeMonitor, so whichever monitor dumps last wins.
	 */
	private synchronized static void dumpLog()
	{
		try
		{
			// open stream
			FileOutputStream fos = new FileOutputStream(new File("analysis-results.txt"));
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);
			
			dos.writeBytes(NaiveLockSetMonitor.class.getCanonicalName() + "\n");
			try
			{
				Map<String, NaiveLockSetSharedVariableState> fields = new HashMap<String, NaiveLockSetSharedVariableState>();
				
				// Collect all fields from the map
				for (Map.Entry<SharedFieldKey, NaiveLockSetSharedVariableState> mapEntry : fieldStateMap.entrySet())
				{
					String fieldKey = mapEntry.getKey().fieldOwnerSignature + "." + mapEntry.getKey().fieldName;
					// a reported state is kept over one that is not
					if (!fields.containsKey(fieldKey) || !fields.get(fieldKey).locksetIsEmpty())
					{
						fields.put(fieldKey, mapEntry.getValue());
					}
				}
				
				int reports = 0;
				// dump every single field!
				for (String fieldSignature : fields.keySet())
				{
					NaiveLockSetSharedVariableState state = fields.get(fieldSignature);
					String stateString = state.toString();
					
					System.out.println("Field: " + fieldSignature + " state: " + stateString);
					
					// Any field whose lockset became empty is reported, however many threads
					// touched it.
					if (state.locksetIsEmpty())
					{
						StringBuffer sb = new StringBuffer();
						sb.append('\n').append("Conflicting access without synchronization through locks").append("\n of Field: ").append(fieldSignature).append('\n');
						sb.append("Access occured in method: ").append(state.previousAccess).append("\n by Thread: ").append(state.previousThread.getName()).append('\n');
						
						dos.writeBytes(sb.toString());
						reports++;
					}
					
				}
				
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
	
	public synchronized static void lock(Object lockInstance)
	{
		List<Object> list = lockSet.get();
		list.add(lockInstance);
	}
	
	/**
	 * Pops the latest push, so calls must nest in LIFO order. An empty stack throws
	 * IndexOutOfBoundsException.
	 */
	public synchronized static void unlock()
	{
		List<Object> list = lockSet.get();
		list.remove(list.size() - 1);
	}
	
	/**
	 * Reads and writes take identical steps here.
	 */
	public synchronized static void logFieldWrite(Object fieldOwnerInstance, String fieldOwnerClass, String aFieldName, String methodSignature)
	{
		// retrieve the shared variable state of the field
		NaiveLockSetSharedVariableState sharedVariableState = getSharedVariableState(fieldOwnerInstance, fieldOwnerClass, aFieldName);
		
		// apply the naive lock set algorithm
		Thread currentThread = Thread.currentThread();
		List<Object> currentLockSet = lockSet.get();
		
		// apply the naive state machine (just one state transition)
		sharedVariableState.intersectLockSet(currentLockSet);
		
		sharedVariableState.previousThread = currentThread;
		sharedVariableState.previousAccess = methodSignature;
		
	}
	
	public synchronized static void logFieldRead(Object fieldOwnerInstance, String fieldOwnerClass, String aFieldName, String methodSignature)
	{
		// retrieve the shared variable state of the field
		NaiveLockSetSharedVariableState sharedVariableState = getSharedVariableState(fieldOwnerInstance, fieldOwnerClass, aFieldName);
		
		// apply the naive lock set algorithm
		Thread currentThread = Thread.currentThread();
		List<Object> currentLockSet = lockSet.get();
		
		// apply the naive state machine (just one state transition)
		sharedVariableState.intersectLockSet(currentLockSet);
	
		sharedVariableState.previousThread = currentThread;
		sharedVariableState.previousAccess = methodSignature;
		
	}
	
	/**
	 * Called only from synchronized methods. A null owner selects the static-field key.
	 */
	private static NaiveLockSetSharedVariableState getSharedVariableState(Object fieldOwnerInstance, String fieldOwnerClass, String aFieldName)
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
		
		NaiveLockSetSharedVariableState sharedVariableState = fieldStateMap.get(sharedVariableKey);
		
		if (sharedVariableState == null)
		{
			// the field is accessed the first time
			sharedVariableState = new NaiveLockSetSharedVariableState();
			fieldStateMap.put(sharedVariableKey, sharedVariableState);
		}
		return sharedVariableState;
	}
	
}
