package rtv.lockset.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to hold the lockset held by a given thread at a
 * code access location.
 */
public class ThreadLocalLockSet extends ThreadLocal<List<Object>> {

  /**
   * Default constructor.
   */
  public ThreadLocalLockSet() {
    //Empty constructor
  }

  /**
   * Sets the initial value of the lockset.
   */
  @Override
  protected List<Object> initialValue() {
    // Each thread gets its own new, empty list on first get(), so initial locksets are never
    // shared between threads.
    return new ArrayList<Object>();
  }
}
