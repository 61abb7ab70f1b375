/*
 * Thread that loops five times. In each pass it waits on event1 if its cached count still matches
 * event1's count, then caches that count again and signals event2. Before each field read or write
 * it reports that access to the shared monitor, so the lockset checker sees the access pattern.
 */
package rtv.lockset.monitor.example.classic;

/**
 * The threads involved in the deadlock are given by the classes
 * <code>FirstTask</code> and <code>SecondTask</code>
 */

class FirstTask extends Thread {

  Event event1;
  Event event2;
  int count = 0;

  public FirstTask(Event e1, Event e2) {
    Global.MONITOR_CLASS.logFieldWrite(this, this.getClass().getName(), "Event event1", "");
    event1 = e1;
    Global.MONITOR_CLASS.logFieldWrite(this, this.getClass().getName(), "Event event2", "");
    event2 = e2;
  }

  @Override
  public void run() {
    int i = 0;
    Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event1", "");
    Global.MONITOR_CLASS.logFieldRead(event1, event1.getClass().getName(), "int count", "");
    // The first copy of event1.count is taken with no lock held, so it is reported with whatever
    // lockset the thread holds at this point.
    Global.MONITOR_CLASS.logFieldWrite(this, this.getClass().getName(), "int count", "");
    count = event1.count;
    // With i starting at 0 and post-increment, the test passes for i = 0 to 4, so the body runs
    // exactly five times.
    while (i++ < 5) {
      // These reports are made on every pass, just before the condition below reads this.count,
      // this.event1 and event1.count.
      Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "int count", "");
      Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event1", "");
      Global.MONITOR_CLASS.logFieldRead(event1, event1.getClass().getName(), "int count", "");
      if (count == event1.count) {
        Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event1", "");
        event1.wait_for_event();
      }
      Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event1", "");
      Global.MONITOR_CLASS.logFieldRead(event1, event1.getClass().getName(), "int count", "");
      Global.MONITOR_CLASS.logFieldWrite(this, this.getClass().getName(), "int count", "");
      count = event1.count;
      // Unlike the other reports, this one passes "run()" as the access label.
      Global.MONITOR_CLASS.logFieldRead(this, this.getClass().getName(), "Event event2", "run()");
      event2.signal_event();
    }
  }

  static {
    // Runs once at class initialization with a null owner, before any instance exists, so this
    // write is reported against the class itself.
    Global.MONITOR_CLASS.logFieldWrite(null, FirstTask.class.getName(), "int count", "");
  }
}
