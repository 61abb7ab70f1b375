/*
 * Runs the classic example in fresh child JVMs until one ends within 10 s, then checks that its
 * report names Event's count field. The second test checks that an interrupted wait_for_event
 * returns with the thread's interrupt flag set.
 */
package rtv.lockset.monitor.example.classic;

import org.junit.Assert;
import org.junit.Test;

import rtv.lockset.ChildJvm;

public class StartTest {

  @Test
  public void exampleReportsTheUnsynchronizedEventCount() throws Exception {
    // The example can deadlock by design (a signal sent before the wait is missed); such a run is
    // killed and the example is run again.
    for (int run = 0; run < 8; run++) {
      ChildJvm child = new ChildJvm(Start.class.getName());
      if (child.ended(10)) {
        Assert.assertEquals(0, child.process.exitValue());
        Assert.assertTrue(child.read("analysis-results.txt").contains(
            "Conflicting access without synchronization through locks\n of Field: "
            + "rtv.lockset.monitor.example.classic.Event.int count\n"));
        // One clean run is enough; the later runs are only retries after a deadlock.
        return;
      }
    }
    Assert.fail("the example deadlocked in every run");
  }

  @Test
  public void interruptedWaitReturnsAndKeepsTheInterrupt() throws Exception {
    final Event event = new Event();
    final boolean[] interrupted = new boolean[1];
    Thread waiter = new Thread() {
      public void run() {
        event.wait_for_event();
        interrupted[0] = isInterrupted();
      }
    };
    waiter.start();
    // Polling until WAITING makes the interrupt hit the thread inside the wait, not before it
    // begins.
    while (waiter.getState() != Thread.State.WAITING) {
      Thread.sleep(10);
    }
    waiter.interrupt();
    // If the wait ignores the interrupt, the join times out and interrupted[0] stays false, so the
    // test fails instead of hanging.
    waiter.join(10000);
    Assert.assertTrue(interrupted[0]);
  }
}
