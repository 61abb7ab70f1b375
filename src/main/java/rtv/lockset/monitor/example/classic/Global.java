package rtv.lockset.monitor.example.classic;

import rtv.lockset.monitor.OriginalEraserMonitor;

/**
 * This class is used to share the global state monitor
 */
class Global {

  /**
   * One monitor shared by every class in this example, so all their accesses are checked against
   * the same state.
   */
  final static OriginalEraserMonitor MONITOR_CLASS = new OriginalEraserMonitor();

}
