package rtv.lockset.monitor.sharedstate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import rtv.lockset.util.BottomElement;
import rtv.lockset.util.MarkerIdentityHashSet;

/**
 * Concrete class used to model the lockset state held by a shared
 * variable contained in a referent object.
 * <p/>
 * Two lock sets are kept for each shared variable: one for read accesses,
 * and one for write accesses. This distinction is made through the use of
 * an auxiliary inner class called Pair.
 * <p/>
 * Additionally, a lockset is maintained for each thread which has accessed
 * the given shared variable.
 */
public class IdentityLockVectorSharedVariableState
        extends LockVectorSharedVariableState {

  /**
   * Read and write locksets of one thread. The flags keep "not yet set" apart from "set but
   * empty"; toString prints an unset side as "*".
   */
  private class Pair {
    private MarkerIdentityHashSet readSet;
    private MarkerIdentityHashSet writeSet;

    private boolean readSetInitialized = false;
    private boolean writeSetInitialized = false;

    Pair(List<Object> readLocks, List<Object> writeLocks) {
      readSet = new MarkerIdentityHashSet();

      writeSet = new MarkerIdentityHashSet();

      if (readLocks != null) {
        initializeReadSet(readLocks);
      }
      if (writeLocks != null) {
        initializeWriteSet(writeLocks);
      }
    }

    void initializeReadSet(List<Object> readLocks) {
      // A set may be initialized only while empty; initializing a non-empty set throws.
      if (!readSet.isEmpty()) {
        throw new RuntimeException("You tried to initialize a non-empty read lock-set!");
      }
      readSet.addAll(readLocks);
      readSetInitialized = true;
    }

    void initializeWriteSet(List<Object> writeLocks) {
      if (!writeSet.isEmpty()) {
        throw new RuntimeException("You tried to initialize a non-empty write lock-set!");
      }
      writeSet.addAll(writeLocks);
      writeSetInitialized = true;
    }

    void intersectOtherReadSet(List<Object> readLocks) {
      if (readSetInitialized) {
        readSet.intersect(readLocks);
      } else {
        initializeReadSet(readLocks);
      }
    }

    void intersectOtherWriteSet(List<Object> writeLocks) {
      if (writeSetInitialized) {
        writeSet.intersect(writeLocks);
      } else {
        initializeWriteSet(writeLocks);
      }
    }

    /**
     * Intersect lock-sets but preserve the singularity of marker elements
     */
    void intersectOwnReadSet(List<Object> readLocks) {
      // This thread's own sets keep the bottom marker through intersection; other threads' sets
      // use plain intersect.
      if (readSetInitialized) {
        readSet.intersectPreservingBottom(readLocks);
      } else {
        initializeReadSet(readLocks);
      }
    }

    void intersectOwnWriteSet(List<Object> writeLocks) {
      if (writeSetInitialized) {
        writeSet.intersectPreservingBottom(writeLocks);
      } else {
        initializeWriteSet(writeLocks);
      }
    }

    boolean isReadSetInitialized() {
      return this.readSetInitialized;
    }

    boolean isWriteSetInitialized() {
      return this.writeSetInitialized;
    }

    boolean isLockSetEmpty() {
      boolean empty = false;
      if (readSetInitialized) {
        empty = empty || readSet.isEmpty();
      }
      if ((!empty) && writeSetInitialized) {
        empty = empty || writeSet.isEmpty();
      }
      return empty;
    }

    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("( ");
      if (readSetInitialized) {
        sb.append(readSet);
      } else {
        sb.append("*");
      }
      sb.append(" . ");
      if (writeSetInitialized) {
        sb.append(writeSet);
      } else {
        sb.append("*");
      }
      sb.append(" )");
      return sb.toString();
    }

  }

  /**
   * Holds only BottomElement.INSTANCE. It replaces an empty lockset, so an access made holding no
   * locks still leaves a marked, non-empty set.
   */
  final List<Object> emptyLockSet;
  /**
   * WeakHashMap: a thread that is no longer strongly referenced elsewhere can have its entry
   * dropped by the garbage collector.
   */
  Map<Thread, Pair> lockSetVector = new WeakHashMap<Thread, Pair>();

  public IdentityLockVectorSharedVariableState() {
    super();
    this.emptyLockSet = new ArrayList<Object>(1);
    emptyLockSet.add(BottomElement.INSTANCE);
  }

  private Pair privateInitializeLockSetRead(Thread aThread, List<Object> aLockSet) {
    Pair pair = lockSetVector.get(aThread);
    List<Object> lockSet;
    if (aLockSet.isEmpty()) {
      lockSet = emptyLockSet;
    } else {
      lockSet = aLockSet;
    }
    // First access by this thread: the write side stays uninitialized.
    if (pair == null) { //uninitialized flag
      pair = new Pair(lockSet, null);
      lockSetVector.put(aThread, pair);
    } else {
      // Throws if this thread's read set is already non-empty.
      pair.initializeReadSet(lockSet);
    }
    return pair;
  }

  private Pair privateInitializeLockSetWrite(Thread aThread, List<Object> aLockSet) {
    Pair pair = lockSetVector.get(aThread);
    List<Object> lockSet;
    if (aLockSet.isEmpty()) {
      lockSet = emptyLockSet;
    } else {
      lockSet = aLockSet;
    }
    // First access by this thread: the read side stays uninitialized.
    if (pair == null) { //uninitialized flag
      pair = new Pair(null, lockSet);
      lockSetVector.put(aThread, pair);
    } else {
      pair.initializeWriteSet(lockSet);
    }
    return pair;
  }

  @Override
  public void initializeLockSetRead(Thread aThread, List<Object> aLockSet) {
    privateInitializeLockSetRead(aThread, aLockSet);
  }

  @Override
  public void initializeLockSetWrite(Thread aThread, List<Object> aLockSet) {
    privateInitializeLockSetWrite(aThread, aLockSet);
  }

  @Override
  public void intersectLockSetRead(Thread aThread, List<Object> aLockSet) {
    Pair pair = lockSetVector.get(aThread);
    List<Object> lockSet;
    if (aLockSet.isEmpty()) {
      lockSet = emptyLockSet;
    } else {
      lockSet = aLockSet;
    }
    // With no pair yet, the set is initialized from this lockset and then intersected with the
    // same list. An existing pair whose read side is unset is initialized by intersectOwnReadSet
    // instead.
    if (pair == null) {
      pair = privateInitializeLockSetRead(aThread, lockSet);
    }
    pair.intersectOwnReadSet(lockSet);
    //per the "eraser" algorithms procedure, intersect every
    //other-threads'-but-this-thread's write-sets with lockset
    for (Thread key : lockSetVector.keySet()) {
      if (key != aThread) { //We're using brute force; reference comparison
                  //is enough, and using equals() may be messy because
                  //we may be using weak references as entries in the
                  //lockset vector.
        pair = lockSetVector.get(key);
        pair.intersectOtherWriteSet(lockSet);
      }
    }
  }

  @Override
  public void intersectLockSetWrite(Thread aThread, List<Object> aLockSet) {
    Pair pair = lockSetVector.get(aThread);
    List<Object> lockSet;
    if (aLockSet.isEmpty()) {
      lockSet = emptyLockSet;
    } else {
      lockSet = aLockSet;
    }
    if (pair == null) {
      pair = privateInitializeLockSetWrite(aThread, lockSet);
    }
    pair.intersectOwnWriteSet(lockSet);
    //per the "eraser" algorithms procedure, intersect every
    //other-threads'-but-this-thread's read- and write-sets with lockset
    for (Thread key : lockSetVector.keySet()) {
      if (key != aThread) { //We're using brute force; reference comparison
                  //is enough, and using equals() may be messy because
                  //we may be using weak references as entries in the
                  //lockset vector.
        pair = lockSetVector.get(key);
        pair.intersectOtherReadSet(lockSet);
        pair.intersectOtherWriteSet(lockSet);
      }
    }

  }

  @Override
  public boolean locksetIsEmpty() {
    // True as soon as any thread's pair reports empty; false for a state with no accesses.
    for (Thread key : lockSetVector.keySet()) {
      Pair pair = lockSetVector.get(key);
      if (pair.isLockSetEmpty()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return locksetVectorToString();
  }

  private String locksetVectorToString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    for (Thread key : lockSetVector.keySet()) {
      sb.append(lockSetVector.get(key).toString());
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Runs small two-thread scenarios, each on a fresh state. Nothing is printed, so results have to
   * be inspected in a debugger.
   */
  public static void main(String[] args) {
    Thread t1 = new Thread("t1");
    Thread t2 = new Thread("t2");
    Object L1 = "L1";
    Object L2 = "L2";

    List<Object> e = new ArrayList<Object>();
    List<Object> ls1 = new ArrayList<Object>();
    ls1.add(L1);
    List<Object> ls2 = new ArrayList<Object>();
    ls2.add(L2);
    List<Object> ls3 = new ArrayList<Object>();
    ls3.add(L1);
    ls3.add(L2);

    IdentityLockVectorSharedVariableState ilvsvs = new IdentityLockVectorSharedVariableState();

    ilvsvs.initializeLockSetRead(t1, e);
    ilvsvs.intersectLockSetWrite(t1, ls1);
    ilvsvs.initializeLockSetRead(t2, ls1);

    ilvsvs = new IdentityLockVectorSharedVariableState();
    ilvsvs.initializeLockSetRead(t1, e);
    // t2 writes with no locks, so t1's read set and t2's write set are each intersected with the
    // bottom-only set.
    ilvsvs.intersectLockSetWrite(t2, e);

    ilvsvs = new IdentityLockVectorSharedVariableState();
    ilvsvs.initializeLockSetRead(t1, e);
    ilvsvs.intersectLockSetRead(t2, e);

    ilvsvs = new IdentityLockVectorSharedVariableState();
    ilvsvs.initializeLockSetWrite(t1, e);
    ilvsvs.intersectLockSetRead(t2, e);

    ilvsvs = new IdentityLockVectorSharedVariableState();
    ilvsvs.initializeLockSetWrite(t1, e);
    ilvsvs.intersectLockSetWrite(t2, e);

  }
}
