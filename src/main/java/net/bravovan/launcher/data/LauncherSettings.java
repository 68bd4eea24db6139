/*
 * Reads and writes the launcher's settings as one pretty-printed JSON object. get always reads the
 * file again and hands back a new Data, so callers change their copy and pass it to save; nothing
 * is cached between calls. Both read and write failures are swallowed, leaving the defaults in
 * place.
 */
package net.bravovan.launcher.data;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The launcher's settings, persisted to {@code settings.json}; missing fields keep their defaults. */
public final class LauncherSettings {
	public enum GcMode { G1, ZGC }

	public static final class Data {
		public boolean instantPlay = true;
		public boolean aiAccess;
		public boolean partyFollowLaunches = true;
		public boolean partyLaunchTogether = true;
		public boolean driverShaderCache = true;
		public boolean performanceMode;
		/** Titles of SystemHealth warnings the player chose not to see again. */
		public List<String> silencedChecks = new ArrayList<>();
		/** "auto" plans memory per profile; "fixed" uses fixedMemoryMb. */
		public String memoryMode = "auto";
		public int fixedMemoryMb = 4096;
		/**
		 * Stored by constant name, G1 or ZGC.
		 */
		public GcMode gc = GcMode.G1;
		public long firstStartedAt;
		/** The theme's accent colour (ARGB); 0 keeps the default theme. */
		public int accent;
		/** The window's backdrop: a scene id, or "custom" for the picture in backdropFile. */
		public String backdrop = "space";
		public String backdropFile;
		/** 0 clear ... 1 dark glass over the backdrop. */
		public double glassDarkness = 0.43;
		public double customBlur = 0.3;
		public double customDim = 0.35;
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private LauncherSettings() {}

	private static Path file() {
		return VeloPaths.config().resolve("settings.json");
	}

	/** A fresh copy read from disk; changes need save(). */
	public static Data get() {
		try {
			if (Files.exists(file())) {
				// Gson builds Data through its no-argument constructor, so the field initialisers
				// run first and only keys present in the file overwrite them. A file holding JSON
				// null gives null here.
				Data data = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), Data.class);
				if (data != null) return data;
			}
		} catch (Exception ignored) {
			// an unreadable file falls back to the defaults
		}
		return new Data();
	}

	public static void save(Data data) {
		try {
			Files.createDirectories(file().getParent());
			Files.writeString(file(), GSON.toJson(data), StandardCharsets.UTF_8);
		} catch (Exception ignored) {
			// a setting that can't be saved reverts to its default next time
		}
	}

	public static Data copy(Data data) {
		// The JSON round trip gives a deep copy, so the silencedChecks list is not shared with the
		// original.
		return GSON.fromJson(GSON.toJson(data), Data.class);
	}
}
