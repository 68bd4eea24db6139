package net.bravovan.launcher.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Preferences for how the launcher itself presents (sounds, music, guides), persisted to
 * {@code interface.json}.
 */
public final class InterfacePrefs {
	/** All display-related toggles. Gson fills in any missing field on an older file via the
	 *  defaults below, so adding a new toggle here never breaks saved prefs. */
	public static final class Data {
		public boolean sounds = true;
		public boolean titleMusic = true;
		public boolean guides = true;
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private InterfacePrefs() {}

	private static java.nio.file.Path file() {
		return VeloPaths.config().resolve("interface.json");
	}

	/**
	 * Re-reads the file on every call and returns a fresh object, so changes need save().
	 */
	public static Data get() {
		try {
			if (java.nio.file.Files.exists(file())) {
				Data data = GSON.fromJson(
					java.nio.file.Files.readString(file(), java.nio.charset.StandardCharsets.UTF_8), Data.class);
				// Gson returns null for an empty file, which also falls back to the defaults.
				if (data != null) return data;
			}
		} catch (Exception ignored) {
			// fall through to defaults on an unreadable/corrupt file
		}
		return new Data();
	}

	public static void save(Data data) {
		try {
			// The config directory may not exist yet on the first save.
			java.nio.file.Files.createDirectories(file().getParent());
			java.nio.file.Files.writeString(file(), GSON.toJson(data), java.nio.charset.StandardCharsets.UTF_8);
		} catch (Exception ignored) {
			// best-effort save of a toggle - losing it just reverts to the default
		}
	}
}
