package rtv.lockset.monitor;

/**
 * Class used to encapsulate lockset state of a given shared
 * variable. It is no more than a data holder.
 */
public class SharedVariableState {

  /**
   * Plain public fields with no accessors and no synchronization here; callers update them
   * directly.
   */
  public int state;

  public Thread previousThread;

  public String previousAccess;

}
