package net.bravovan.launcher;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.stage.Window;

import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.ui.BugReportDialog;

/**
 * JVM-native crashes (hs_err_pid*.log) carry no Java stacktrace, so the crash screen can't catch
 * them -- this picks them up on the NEXT launch. It only escalates when the dump mentions OUR
 * launcher: system and driver crashes must not be turned into a launcher bug report.
 * One report per log file, ever.
 */
final class NativeCrashCheck {
	/**
	 * 14 days = 1,209,600,000 ms; older dumps are ignored.
	 */
	private static final long MAX_AGE_MILLIS = 14L * 24 * 60 * 60 * 1000;
	private static final int MAX_CHARS = 60_000;
	private static Path pending;

	private NativeCrashCheck() {}

	private static Path seenFile() {
		return VeloPaths.logs().resolve("reported-native-crashes.txt");
	}

	/** Pure file IO, no JavaFX -- safe to run before the window shows. */
	static void scan() {
		try {
			List<String> seen = Files.exists(seenFile()) ? Files.readAllLines(seenFile()) : List.of();
			List<Path> folders = new ArrayList<>(List.of(
				Path.of(System.getProperty("user.home")), Path.of("").toAbsolutePath(),
				Path.of(System.getProperty("java.io.tmpdir")), VeloPaths.logs()));
			long now = System.currentTimeMillis();
			Path newest = null;
			long newestTime = 0;
			for (Path folder : folders) {
				if (!Files.isDirectory(folder)) continue;
				try (Stream<Path> files = Files.list(folder)) {
					for (Path file : (Iterable<Path>) files
						.filter(f -> f.getFileName().toString().matches("hs_err_pid\\d+\\.log"))::iterator) {
						long time = Files.getLastModifiedTime(file).toMillis();
						// Only a strictly newer matching log replaces the pick, so across all
						// folders at most one crash, the newest, is offered per launch.
						if (now - time > MAX_AGE_MILLIS || seen.contains(file.toAbsolutePath().toString())
							|| time <= newestTime) continue;
						// the native stack is near the top; one read can tell ours from the system's
						String content = Files.readString(file);
						// Only the first 200,000 characters are searched for the launcher markers.
						String head = content.substring(0, Math.min(content.length(), 200_000));
						if (head.contains("net.bravovan.launcher") || head.contains("Velo Client Launcher")
							|| head.contains("velo-client-launcher")) {
							newest = file;
							newestTime = time;
						}
					}
				} catch (Exception listError) {
					// unreadable folder -> nothing to report from it
				}
			}
			pending = newest;
			if (newest != null) {
				LauncherLog.info("Found a native crash log from a previous run: " + newest);
				// A crash inside a graphics library may keep the UI from painting at all,
				// so switch to safe rendering before any UI starts.
				String text = Files.readString(newest);
				for (String lib : GRAPHICS_LIBS) {
					if (text.contains(lib)) {
						Files.createDirectories(safeFlag().getParent());
						// The flag starts with this build's version, so applySafeGraphics() drops
						// it once a different build runs.
						Files.writeString(safeFlag(), AppVersion.VERSION + " " + lib);
						LauncherLog.info("The crash was in " + lib + " - starting in safe graphics mode (software rendering, no 3D)");
						break;
					}
				}
			}
			// Runs even when no new crash was found, so a flag left by an earlier launch of this
			// build keeps applying.
			applySafeGraphics();
		} catch (Throwable oops) {
			// turning a crash hint into a launch crash would be very meta
		}
	}

	private static final String[] GRAPHICS_LIBS = {"libprism_es2", "libprism_sw", "libglass", "libGL",
		"libEGL", "libGLX", "libnvidia", "nvidia_dri", "iris_dri", "radeonsi_dri", "swrast_dri",
		"libgallium", "libvulkan", "libgdk-3", "libgtk-3"};
	private static Path safeFlag() {
		return VeloPaths.logs().resolve("safe-graphics.txt");
	}

	private static void applySafeGraphics() {
		try {
			if (!Files.exists(safeFlag())) return;
			String flag = Files.readString(safeFlag());
			// The flag reads "<version> <lib>"; the trailing space keeps one version from matching
			// a longer one that starts with it.
			if (!flag.startsWith(AppVersion.VERSION + " ")) {
				Files.deleteIfExists(safeFlag()); // set by a DIFFERENT build -> not this one's business
				return;
			}
			// must land before any JavaFX class is touched
			if (System.getProperty("prism.order") == null) System.setProperty("prism.order", "sw");
			System.setProperty("velo.no3d", "true");
			LauncherLog.info("Safe graphics mode is on (" + flag.strip() + ")");
		} catch (Throwable ignored) {
		}
	}

	/** On the JavaFX thread, after the window shows: the popup with the pre-filled bug report. */
	static void offer(Window owner) {
		Path file = pending;
		// Cleared first so a second call cannot show the same crash again.
		pending = null;
		if (file == null) return; // scan() saw nothing this launch
		try {
			// Recorded as seen before the dialog opens, so even a failing dialog never offers this
			// log again.
			Files.createDirectories(seenFile().getParent());
			Files.writeString(seenFile(), file.toAbsolutePath() + System.lineSeparator(),
				StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			String text = Files.readString(file);
			JsonObject context = new JsonObject();
			context.addProperty("area", "launcher-native-crash");
			// At most 60,000 characters of the dump go into the report.
			context.addProperty("hs_err", text.length() > MAX_CHARS ? text.substring(0, MAX_CHARS) : text);
			context.addProperty("file", file.getFileName().toString());
			Path previous = VeloPaths.logs().resolve("launcher.log.1");
			if (Files.exists(previous)) {
				List<String> lines = Files.readAllLines(previous);
				// The last 300 lines, or all of them when the log is shorter.
				context.addProperty("previousLog", String.join("\n", lines.subList(Math.max(0, lines.size() - 300), lines.size())));
			}
			BugReportDialog.show(owner, "The launcher crashed last time", context);
		} catch (Throwable error) {
			LauncherLog.warn("Couldn't offer the native crash report", error);
		}
	}
}
