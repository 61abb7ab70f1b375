/*
 * Keeps the locks common to every access of one shared variable as a bit vector over an integer
 * domain. The first intersection seeds the vector and later ones narrow it. Until that first
 * intersection, the count of common locks is Integer.MAX_VALUE.
 */
package rtv.lockset.monitor.sharedstate;

import java.util.List;

import rtv.lockset.vector.BitVectorLockset;
import rtv.lockset.vector.IntegerDomain;

/**
 * Concrete class used to model the lockset state held by a shared
 * variable contained in a referent object.
 */
public class BitVectorLocksetSharedVariableState
        extends LocksetSharedVariableState {

  private BitVectorLockset commonLockset;
  private IntegerDomain integerDomain;

  public BitVectorLocksetSharedVariableState() {
    integerDomain = BitVectorLockset.INT_DOMAIN;
  }

  public BitVectorLocksetSharedVariableState(IntegerDomain aDomain) {
    this.commonLockset = null;  //uninitialized flag
    this.integerDomain = aDomain;
  }

  public void initializeLockset(List<Object> aLockSet) {
    commonLockset = new BitVectorLockset(aLockSet, integerDomain);
  }

  @Override
  public void intersectLockSet(List<Object> aLockSet) {
    // A null vector means no access has been recorded yet.
    if (commonLockset == null) {
      initializeLockset(aLockSet);
    } else {
      commonLockset.intersect(aLockSet);
    }

  }

  @Override
  public int commonLocksHeld() {
    if (commonLockset != null) {
      return commonLockset.locksInVector();
    }
    // Because the superclass tests for exactly 0, returning MAX_VALUE keeps locksetIsEmpty() false
    // before the first access.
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
