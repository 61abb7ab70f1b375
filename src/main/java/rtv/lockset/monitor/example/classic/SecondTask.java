/*
 * Counterpart thread that never stops looping. It signals event1, waits on event2 if its cached
 * count still equals event2's count, and then caches event2's count again. Each field access is
 * reported to the shared monitor before it happens.
 */
package rtv.lockset.monitor.example.classic;

/**
 * The threads involved in the deadlock are given by the classes
 * <code>FirstTask</code> and <code>SecondTask</code>
 */
class SecondTask extends Thread {

  Event event1;
  Event event2;
  int count = 0;

  public SecondTask(Event e1, Event e2) {
    Global.MONITOR_CLASS.logFieldWrite(this, this.getClass().getName(), "Event event1", "");
    event1 = e1;
    Global.MONITOR_CLASS.logFieldWrite(this, this.getClass().getName(), "Event event2", "");
    event2 = e2;
  }

  @Override
  public void run() {
    Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event2", "");
    Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "int count", "");
    Global.MONITOR_CLASS.logFieldWrite(this, this.getClass().getName(), "int count", "");
    count = event2.count;
    // There is no break, so run() never returns normally.
    while (true) {
      Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event1", "");
      event1.signal_event();
      Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "int count", "");
      Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event2", "");
      Global.MONITOR_CLASS.logFieldRead(event2, event2.getClass().getName(), "int count", "");
      // The cached count and event2.count are compared outside event2's lock, so both reads are
      // reported with the thread's current lockset.
      if (count == event2.count) {
        Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event2", "");
        event2.wait_for_event();
      }
      Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event2", "");
      Global.MONITOR_CLASS.logFieldRead(event2, event2.getClass().getName(), "int count", "");
      Global.MONITOR_CLASS.logFieldWrite(this, this.getClass().getName(), "int count", "");
      count = event2.count;
    }
  }

  static {
    // Runs once at class initialization with a null owner and the access label "<init>()".
    Global.MONITOR_CLASS.logFieldWrite(null, SecondTask.class.getName(), "int count", "<init>()");
  }
}
