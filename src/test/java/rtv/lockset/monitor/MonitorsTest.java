/*
 * Runs MonitoredProgram in a child JVM once per monitor and checks the report file it leaves
 * behind. assertReported holds each case field against an expected list, so a field that is left
 * out of the list must be absent from the report. The last two tests start all four self-reporting
 * monitors side by side: one checks that a report path that cannot be written ends the program
 * with status 1, and the other checks that a report appears while the program still runs.
 */
package rtv.lockset.monitor;

import java.io.File;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

import rtv.lockset.ChildJvm;

/**
 * Runs MonitoredProgram with each monitor and checks which of its fields the report names.
 */
public class MonitorsTest {
	/**
	 * Every case that MonitoredProgram writes, named as the report writes it after "Shared.".
	 */
	private static final String[] FIELDS = { "racy", "guarded", "guardedRead", "own", "static", "confined", "registered",
			"escaped" };
	/** The four monitors that write their own report. */
	private static final String[] MONITORS = { "OriginalEraserMonitor", "RacerMonitor", "ConservativeMonitor",
			"NaiveLockSetMonitor" };

	@Test
	public void originalEraserMonitorReportsSharedUnlockedWritesOnly() throws Exception {
		assertReported("OriginalEraserMonitor", "racy", "static");
	}

	@Test
	public void racerMonitorReportsSharedUnlockedWritesOnly() throws Exception {
		assertReported("RacerMonitor", "racy", "static");
	}

	@Test
	public void conservativeMonitorReportsSharedUnlockedWritesOnly() throws Exception {
		assertReported("ConservativeMonitor", "racy", "static");
	}

	@Test
	public void naiveLockSetMonitorReportsEveryUnlockedAccess() throws Exception {
		// own, confined, registered and escaped each have one writer per object or time, yet with
		// no lock held they are still expected here; only guarded and guardedRead, accessed under
		// a lock, stay out.
		assertReported("NaiveLockSetMonitor", "racy", "own", "static", "confined", "registered", "escaped");
	}

	@Test
	public void eraserMonitorEscapeAnalysisReportsRegisteredFieldOnceItEscapes() throws Exception {
		// registered is written only by the thread that registered it, so it stays out; escaped is
		// later written by a second thread, so it is reported.
		assertReported("EraserMonitorEscapeAnalysis", "racy", "static", "escaped");
	}

	@Test
	public void racerMonitorEscapeAnalysisReportsRegisteredFieldOnceItEscapes() throws Exception {
		assertReported("RacerMonitorEscapeAnalysis", "racy", "static", "escaped");
	}

	/** The report at exit names exactly the given fields, and the program ends cleanly. */
	private static void assertReported(String monitor, String... reported) throws Exception {
		// With a sleep of 0 ms the program ends right after its accesses, so the report read here
		// is the one written as the JVM exits.
		ChildJvm child = new ChildJvm(MonitoredProgram.class.getName(), monitor, "0");
		Assert.assertTrue(child.ended(60));
		Assert.assertEquals(0, child.process.exitValue());
		// read also returns "" when the file was never made, so this passes whether stderr is
		// empty or absent.
		Assert.assertEquals("", child.read("stderr.txt"));
		String report = child.read("analysis-results.txt");
		for (String field : FIELDS) {
			// The trailing newline makes the match exact: "Shared.guarded" alone would also match
			// the line "Shared.guardedRead".
			Assert.assertEquals(monitor + " on " + field, Arrays.asList(reported).contains(field),
					report.contains(" of Field: Shared." + field + "\n"));
		}
	}

	@Test
	public void unwritableReportEndsTheProgramWithStatusOne() throws Exception {
		ChildJvm[] children = new ChildJvm[MONITORS.length];
		// All children are started before any is awaited, so their sleeps overlap and the test
		// takes about one timeout, not four.
		for (int i = 0; i < MONITORS.length; i++) {
			// the program sleeps 2 s before its first report, which a directory of that name blocks
			children[i] = new ChildJvm(MonitoredProgram.class.getName(), MONITORS[i], "2000");
			Assert.assertTrue(new File(children[i].dir, "analysis-results.txt").mkdir());
		}
		for (int i = 0; i < MONITORS.length; i++) {
			Assert.assertTrue(MONITORS[i], children[i].ended(30));
			// Exit status 1, not 0, shows the monitor ends the program itself when it cannot write
			// the report.
			Assert.assertEquals(MONITORS[i], 1, children[i].process.exitValue());
			Assert.assertTrue(MONITORS[i], children[i].read("stderr.txt").startsWith("Can't output analysis-results!"));
		}
	}

	@Test
	public void reportIsWrittenWhileTheProgramRuns() throws Exception {
		ChildJvm[] children = new ChildJvm[MONITORS.length];
		for (int i = 0; i < MONITORS.length; i++) {
			children[i] = new ChildJvm(MonitoredProgram.class.getName(), MONITORS[i], "8000");
		}
		for (int i = 0; i < MONITORS.length; i++) {
			// the dump thread writes about every 4096 ms; the program sleeps 8 s before it ends
			while (!children[i].read("analysis-results.txt").contains(" of Field: Shared.racy\n")) {
				// A child that has exited before the racy line appears fails here instead of
				// leaving the loop spinning.
				Assert.assertTrue(MONITORS[i] + " ended before its report", children[i].process.isAlive());
				Thread.sleep(100);
			}
			// The child is still alive after its report was seen, so the report came from the
			// running program and not from the exit path.
			Assert.assertTrue(MONITORS[i], children[i].process.isAlive());
		}
		// Each child must still go on to end on its own with status 0.
		for (int i = 0; i < MONITORS.length; i++) {
			Assert.assertTrue(MONITORS[i], children[i].ended(60));
			Assert.assertEquals(MONITORS[i], 0, children[i].process.exitValue());
		}
	}
}
