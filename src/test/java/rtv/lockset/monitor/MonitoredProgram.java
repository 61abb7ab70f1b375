package rtv.lockset.monitor;

import java.lang.reflect.Method;

/**
 * Test helper run in a child JVM: a small program that calls the monitor of this package named by
 * args[0], then sleeps args[1] ms. Each field of owner class "Shared" stands for one case.
 */
public class MonitoredProgram {
	private static Class<?> monitor;

	public static void main(String[] args) throws Exception {
		monitor = Class.forName("rtv.lockset.monitor." + args[0]);
		final Object shared = new Object();
		final Object lock = new Object();
		final Object[] own = { new Object(), new Object() };

		// racy: two threads write one object's field with no lock held
		inTwoThreads(new Access() { public void run(int thread) { write(shared, "racy"); } });
		// ... while more objects' racy fields are written by one thread only
		for (int i = 0; i < 1000; i++) {
			write(new Object(), "racy");
		}
		// guarded: the same under a common lock
		inTwoThreads(new Access() { public void run(int thread) {
			call("lock", lock);
			write(shared, "guarded");
			call("unlock");
		} });
		// guardedRead: one thread writes and the other reads, both under a common lock
		inTwoThreads(new Access() { public void run(int thread) {
			call("lock", lock);
			call(thread == 0 ? "logFieldWrite" : "logFieldRead", shared, "Shared", "guardedRead", "run()");
			call("unlock");
		} });
		// own: each thread writes the field of its own object
		inTwoThreads(new Access() { public void run(int thread) { write(own[thread], "own"); } });
		// static: two threads write a static field, which has a null owner
		inTwoThreads(new Access() { public void run(int thread) { write(null, "static"); } });
		// confined and registered: one thread writes twice; registered and escaped are registered
		// first where the monitor offers startInThreadLocalState, and escaped is then written by
		// another thread once
		write(shared, "confined");
		write(shared, "confined");
		if (find("startInThreadLocalState") != null) {
			call("startInThreadLocalState", shared, "Shared", "registered");
			call("startInThreadLocalState", shared, "Shared", "escaped");
		}
		write(shared, "registered");
		write(shared, "registered");
		inTwoThreads(new Access() { public void run(int thread) {
			if (thread == 1) {
				write(shared, "escaped");
			}
		} });

		Thread.sleep(Long.parseLong(args[1]));
		// the shutdown hook stops the monitor once more
		call("stopLogging");
	}

	private interface Access {
		void run(int thread);
	}

	private static void inTwoThreads(final Access access) throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			final int thread = i;
			Thread t = new Thread() {
				public void run() {
					access.run(thread);
				}
			};
			t.start();
			t.join();
		}
	}

	private static void write(Object owner, String field) {
		call("logFieldWrite", owner, "Shared", field, "run()");
	}

	private static Method find(String name) {
		for (Method method : monitor.getMethods()) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}

	private static void call(String name, Object... args) {
		try {
			find(name).invoke(null, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
