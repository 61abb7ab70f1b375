package rtv.lockset.monitor.sharedstate;

import java.util.List;

import rtv.lockset.monitor.SharedVariableState;

/**
 * Abstract class used to encapsulate lockset state of a given shared
 * variable. This class is meant to be used where separate read and write
 * locksets are kept for each thread accessing the variable, as in
 * atomicity checking. In this setting, the semantics of the lockset is
 * that of a vector.
 */
public abstract class LockVectorSharedVariableState
        extends SharedVariableState {

  /** 
   * Intersect the lock-set held by the shared variable with 
   * the argument, for read-set
   */
  public abstract void intersectLockSetRead(Thread aThread, List<Object> aLockSet);

  /* 
   * Intersect the lock-set held by the shared variable with 
   * the argument, for write-set
   */
  public abstract void intersectLockSetWrite(Thread aThread, List<Object> aLockSet);

  /* 
   * If lock-set is not initialized yet, then initialize it with the given
   * lock-set, for read-set.
   */
  public abstract void initializeLockSetRead(Thread aThread, List<Object> aLockSet);

  /* 
   * If lock-set is not initialized yet, then initialize it with the given
   * lock-set, for write-set.
   */
  public abstract void initializeLockSetWrite(Thread aThread, List<Object> aLockSet);

  /**
   * Checks locksets data structures to see if some intersection(s) have
   * left the relevant lockset-ish structures devoid of objects
   *
   */
  public abstract boolean locksetIsEmpty();
}
