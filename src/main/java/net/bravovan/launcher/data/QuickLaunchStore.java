/*
 * Keeps a JSON array of profile ids, each with the time it was last launched, in the shared config
 * folder. launched() reads the whole list through loadAll(), drops the profile's old entry,
 * appends a fresh one and rewrites the file. Both methods lock the class, so two launches can't
 * interleave their read and write.
 */
package net.bravovan.launcher.data;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import net.bravovan.launcher.LauncherLog;

/** When each profile was last launched ({@code quick-launch.json}), for "play the last one". */
public final class QuickLaunchStore {
	public record Entry(String instanceId, long lastLaunchedEpochMillis) {}

	private static final Gson GSON = new Gson();

	private QuickLaunchStore() {}

	private static Path file() {
		return VeloPaths.config().resolve("quick-launch.json");
	}

	/** One entry per launched profile; none when the file is missing or unreadable. */
	public static synchronized List<Entry> loadAll() {
		try {
			if (Files.isRegularFile(file())) {
				// A file that holds JSON null parses to null here and falls through to an empty
				// list.
				Entry[] all = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), Entry[].class);
				if (all != null) return new ArrayList<>(Arrays.asList(all));
			}
		} catch (Exception e) {
			LauncherLog.warn("Couldn't read " + file(), e);
		}
		return new ArrayList<>();
	}

	/** Notes that the profile was launched just now. */
	public static synchronized void launched(String instanceId) {
		List<Entry> all = loadAll();
		// Removing first keeps one entry per profile, and the new entry is appended, so the list
		// always ends with the latest launch.
		all.removeIf(e -> e.instanceId().equals(instanceId));
		all.add(new Entry(instanceId, System.currentTimeMillis()));
		try {
			Files.createDirectories(file().getParent());
			Files.writeString(file(), GSON.toJson(all), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LauncherLog.warn("Couldn't write " + file(), e);
		}
	}
}
