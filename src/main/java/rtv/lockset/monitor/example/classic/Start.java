package rtv.lockset.monitor.example.classic;

/**
 * Starts the example: FirstTask runs five rounds, SecondTask loops for ever
 * and is a daemon, so the JVM ends after FirstTask and the monitor's
 * shutdown hook writes analysis-results.txt.
 */
public class Start {

  public static void main(String[] args) {
    Event e1 = new Event();
    Event e2 = new Event();
    FirstTask first = new FirstTask(e1, e2);
    SecondTask second = new SecondTask(e1, e2);
    second.setDaemon(true);
    first.start();
    second.start();
  }
}
