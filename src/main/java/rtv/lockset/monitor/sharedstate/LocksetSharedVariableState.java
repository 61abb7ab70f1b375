package rtv.lockset.monitor.sharedstate;

import java.util.List;

import rtv.lockset.monitor.SharedVariableState;

/**
 * Abstract class used to encapsulate lockset state of a given shared
 * variable. This class is meant to model lockset algorithms like Eraser,
 * which attempt to find a common lock in the execution path, and thus do
 * not care about what other locks the system might contain. In this
 * setting, the semantics of the lockset is that of a set, NOT of a vector!
 */
public abstract class LocksetSharedVariableState
        extends SharedVariableState {

  /**
   * Intersect the lock-set held by the shared variable with the argument
   */
  public abstract void intersectLockSet(List<Object> aLockSet);

  /**
   * Return the cardinality of the set of intersected locks
   */
  public abstract int commonLocksHeld();

  /**
   * Checks locksets data structures to see if some intersection(s) have
   * left the relevant lockset-ish structures devoid of objects
   */
  public boolean locksetIsEmpty() {
    // Empty means the intersection has reached zero locks. The subclasses here return
    // Integer.MAX_VALUE before the first access, so this stays false until then.
    if (commonLocksHeld() == 0) {
      return true;
    }
    return false;
  }
}
