/*
 * Adds no members; used as NaiveLockSetMonitor's per-field state type.
 */
package rtv.lockset.monitor;

import rtv.lockset.monitor.sharedstate.IdentityLocksetSharedVariableState;

public class NaiveLockSetSharedVariableState extends IdentityLocksetSharedVariableState
{
}
