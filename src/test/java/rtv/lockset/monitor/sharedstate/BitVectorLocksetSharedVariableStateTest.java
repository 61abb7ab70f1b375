/*
 * Checks that the bit-vector state narrows its lockset by intersection and counts the locks held
 * at every access.
 */
package rtv.lockset.monitor.sharedstate;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class BitVectorLocksetSharedVariableStateTest {

  @Test
  public void intersectionKeepsOnlyTheLocksHeldAtEveryAccess() {
    Object l1 = new Object();
    Object l2 = new Object();
    Object l3 = new Object();
    BitVectorLocksetSharedVariableState state = new BitVectorLocksetSharedVariableState();
    // A fresh state does not report an empty lockset.
    Assert.assertFalse(state.locksetIsEmpty());

    state.intersectLockSet(Arrays.asList(l1, l2));
    state.intersectLockSet(Arrays.asList(l2, l3));
    // {l1, l2} then {l2, l3} leaves only l2, so one common lock.
    Assert.assertEquals(1, state.commonLocksHeld());

    state.intersectLockSet(Arrays.<Object>asList(l3));
    // Intersecting with {l3} removes l2, leaving no lock.
    Assert.assertTrue(state.locksetIsEmpty());
  }
}
