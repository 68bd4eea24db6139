/*
 * Runs the preview exporter as a separate Java process with this test's classpath, then checks the
 * PNG folders it leaves on disk. Each chosen effect gets a folder whose frames must not all be
 * identical, and the output folder must hold exactly four entries.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuraPreviewExportTest {
	@TempDir
	Path out;

	/** The command line renders the chosen aura and kill effect as PNG frames that change over time. */
	@Test
	void rendersFramesOfTheChosenEffects() throws Exception {
		// The current JVM's launcher command is reused, falling back to "java" on the path. Output
		// and errors go to one log file so a failing run leaves its messages behind.
		Process export = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"-cp", System.getProperty("java.class.path"), AuraPreviewExport.class.getName(),
				out.toString(), "64", "4", "ember,thunder").redirectErrorStream(true)
				.redirectOutput(new File("target/aura-export.log")).start();
		// waitFor returns false on timeout, so a hung export fails here before exitValue is read.
		assertTrue(export.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, export.exitValue());
		// The thunder kill effect is written to a folder prefixed "killfx-", while the aura uses
		// its bare name.
		for (String dir : new String[] {"ember", "killfx-thunder"}) {
			try (var frames = Files.list(out.resolve(dir))) {
				// Frames are compared by a hash of their bytes. More than one distinct hash means
				// the animation really changes over time.
				assertTrue(frames.map(f -> {
					try {
						return java.util.Arrays.hashCode(Files.readAllBytes(f));
					} catch (java.io.IOException e) {
						throw new java.io.UncheckedIOException(e);
					}
				}).distinct().count() > 1, dir);
			}
		}
		try (var dirs = Files.list(out)) {
			assertEquals(4, dirs.count());
		}
	}
}
