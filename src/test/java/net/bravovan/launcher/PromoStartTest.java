package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PromoStartTest {
	@Test
	void aStartWithAPromoFolderCapturesAndEnds() throws Exception {
		File out = new File("target/promo-frames");
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"-Duser.home=" + new File("target/promo-home").getAbsolutePath(),
				"-Dvelo.promo=" + out.getAbsolutePath(),
				// No scene groups: only the capture's closing step runs, so the start ends quickly.
				"-Dvelo.promoOnly=none"));
		Stand.stub().props().forEach((key, value) -> command.add("-D" + key + "=" + value));
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), LauncherApp.class.getName()));
		Process launcher = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/promo-start.log")).start();
		try {
			assertTrue(launcher.waitFor(90, TimeUnit.SECONDS));
			assertEquals(0, launcher.exitValue());
			assertTrue(out.isDirectory());
		} finally {
			launcher.destroyForcibly();
		}
	}
}
