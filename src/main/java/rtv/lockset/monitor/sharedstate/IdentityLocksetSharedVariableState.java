package rtv.lockset.monitor.sharedstate;

import java.util.List;

import rtv.lockset.util.IdentityHashSet;

/**
 * Concrete class used to model the lockset state held by a shared
 * variable contained in a referent object.
 */
public class IdentityLocksetSharedVariableState extends LocksetSharedVariableState {

  /**
   * Null means no access has been recorded yet. Locks are compared by reference, not by equals().
   */
  private IdentityHashSet<Object> commonLockset = null;

  public IdentityLocksetSharedVariableState() {
    super();
  }

  public void initializeLockset(List<Object> aLockSet) {
    commonLockset = new IdentityHashSet<Object>(aLockSet);
  }

  @Override
  public void intersectLockSet(List<Object> aLockSet) {
    if (commonLockset == null) {
      initializeLockset(aLockSet);
    } else {
      commonLockset.intersect(aLockSet);
    }
  }

  @Override
  public int commonLocksHeld() {
    if (commonLockset != null) {
      return commonLockset.size();
    }
    // MAX_VALUE instead of 0, so locksetIsEmpty stays false before the first access.
    return Integer.MAX_VALUE; //field uninitialized
  }

  @Override
  public String toString() {
    if (commonLockset == null) {
      return "<uninitialized>";
    } else {
      return commonLockset.toString();
    }
  }
}
