package rtv.lockset;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rtv.lockset.monitor.OriginalEraserMonitor;

/**
 * Test helper: runs a main class on the project's classes in a child JVM, in a new temporary
 * working directory, where its stdout and stderr go to stdout.txt and stderr.txt.
 */
public class ChildJvm {
	public final File dir;
	public final Process process;

	public ChildJvm(String mainClass, String... args) throws Exception {
		dir = Files.createTempDirectory("child").toFile();
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				location(OriginalEraserMonitor.class) + File.pathSeparator + location(ChildJvm.class), mainClass));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).directory(dir).redirectOutput(new File(dir, "stdout.txt"))
				.redirectError(new File(dir, "stderr.txt")).start();
	}

	private static String location(Class<?> aClass) throws Exception {
		return new File(aClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** Waits up to the given seconds for the child to end; kills it and returns false if it has not. */
	public boolean ended(int seconds) throws InterruptedException {
		if (process.waitFor(seconds, TimeUnit.SECONDS)) {
			return true;
		}
		process.destroyForcibly().waitFor();
		return false;
	}

	/** The file's text, or "" while it does not exist. */
	public String read(String name) throws IOException {
		File file = new File(dir, name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}
}
