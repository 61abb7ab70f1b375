package rtv.lockset.monitor.example.classic;

/**
 * The class that synchronizes.
 * The two threads are synchronized by two Event objects.
 */

class Event {

  int count = 0;

  /**
   * Waits until the event is signalled, reporting the lock on this
   * event to the monitor.
   */
  public synchronized void wait_for_event() {
    // Reports this event to the monitor as held, matching the lock taken by the synchronized
    // method.
    Global.MONITOR_CLASS.lock(this);
    try {
      this.wait();
    } catch (InterruptedException e) {
      // the unlock below reports the release; keep the interrupt for the caller
      Thread.currentThread().interrupt();
    }
    Global.MONITOR_CLASS.unlock();
  }

  /**
   * Alert thread that the event has happened.
   */
  public synchronized void signal_event() {
    Global.MONITOR_CLASS.lock(this);
    Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "int count", "");
    Global.MONITOR_CLASS.logFieldWrite(this, this.getClass().getName(), "int count", "");
    // count cycles 0, 1, 2, 0; waiters compare it with their saved copy to see whether a signal
    // has arrived.
    count = (count + 1) % 3;
    this.notifyAll();
    Global.MONITOR_CLASS.unlock();
  }
}
