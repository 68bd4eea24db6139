/*
 * Starts the launcher as a separate JVM in promo mode, limited to the home group. It checks that
 * the run exits on its own with status 0 after writing 200 JPEG frames and a layer image.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PromoStartTest {
	@Test
	void aStartWithAPromoFolderCapturesAndEnds(@TempDir Path dir) throws Exception {
		// A folder of this run's own, so only frames this start wrote are counted.
		Path out = dir.resolve("promo-frames");
		// The child runs the same java binary as this test, with its home redirected to a folder
		// under target.
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"-Duser.home=" + new File("target/promo-home").getAbsolutePath(),
				"-Dvelo.promo=" + out,
				// Only the home group: its frames and layers, then the capture's closing step.
				"-Dvelo.promoOnly=home"));
		// Passes the stubs' properties as -D flags so the child JVM talks to the same stubs.
		Stand.stub().props().forEach((key, value) -> command.add("-D" + key + "=" + value));
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), LauncherApp.class.getName()));
		// The child's output and errors go to one log file under target.
		Process launcher = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/promo-start.log")).start();
		try {
			assertTrue(launcher.waitFor(180, TimeUnit.SECONDS));
			assertEquals(0, launcher.exitValue());
			try (var frames = Files.list(out.resolve("home"))) {
				// Frames are numbered from f0000, so 200 frames end at f0199.
				assertEquals(200, frames.filter(f -> f.getFileName().toString().endsWith(".jpg")).count());
			}
			assertTrue(Files.size(out.resolve("home/f0199.jpg")) > 0);
			assertTrue(Files.size(out.resolve("layers/whole.png")) > 0);
		} finally {
			// Forced stop in case the child is still running when an assertion fails.
			launcher.destroyForcibly();
		}
	}
}
