/*
 * Keeps, for each profile and kind of file, a JSON array of InstalledAsset records in the
 * profile's folder. Every change loads the whole list, edits it in memory and writes it back.
 * These methods are synchronized on the class, so two changes within one process don't overwrite
 * each other. Records are matched by a key that strips a trailing ".disabled", so one record
 * follows a file as it is switched off and on.
 */
package net.bravovan.launcher.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.instance.InstancePaths;

/**
 * Which file of a profile came from which project version, one list per profile and kind
 * ({@code installed-<kind>.json} in the profile folder). Files are matched by their name
 * without ".disabled", so switching a file off keeps its record.
 */
public final class InstalledAssetStore {
	public enum Kind {
		MOD("mod"), RESOURCE_PACK("resourcepack"), SHADER_PACK("shader");

		private final String modrinthProjectType;

		Kind(String modrinthProjectType) {
			this.modrinthProjectType = modrinthProjectType;
		}

		/** The mod site's project type for this kind. */
		public String modrinthProjectType() {
			return modrinthProjectType;
		}
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String DISABLED = ".disabled";

	private InstalledAssetStore() {}

	private static Path file(String instanceId, Kind kind) {
		// The file name uses the enum constant's name, not the mod site's type, so RESOURCE_PACK
		// gives installed-resource_pack.json.
		return InstancePaths.dir(instanceId).resolve("installed-" + kind.name().toLowerCase(Locale.ROOT) + ".json");
	}

	private static String key(String filename) {
		// For example, "a.jar.disabled" gives "a.jar", and a name without that ending is returned
		// as is.
		return filename.endsWith(DISABLED) ? filename.substring(0, filename.length() - DISABLED.length()) : filename;
	}

	/** The records of a profile's files of one kind; none when the list is missing or unreadable. */
	public static synchronized List<InstalledAsset> loadAll(String instanceId, Kind kind) {
		Path f = file(instanceId, kind);
		if (!Files.isRegularFile(f)) return new ArrayList<>();
		try {
			InstalledAsset[] all = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), InstalledAsset[].class);
			// The list is a new mutable ArrayList because record and forget remove from it and add
			// to it. A file holding JSON null gives an empty list.
			return all == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(all));
		} catch (Exception e) {
			LauncherLog.warn("Couldn't read " + f, e);
			return new ArrayList<>();
		}
	}

	/** The records by file name without ".disabled". */
	public static Map<String, InstalledAsset> asMap(List<InstalledAsset> assets) {
		Map<String, InstalledAsset> out = new LinkedHashMap<>();
		// When two records share a key, the later one's value wins at the position of the first.
		for (InstalledAsset a : assets) out.put(key(a.filename()), a);
		return out;
	}

	/** Records a file, replacing any record of the same file. */
	public static synchronized void record(String instanceId, Kind kind, InstalledAsset asset) {
		List<InstalledAsset> all = loadAll(instanceId, kind);
		all.removeIf(a -> key(a.filename()).equals(key(asset.filename())));
		// The new record goes to the end, so replacing a file's record moves it last.
		all.add(asset);
		write(instanceId, kind, all);
	}

	/** Drops the record of a file, given with or without ".disabled". */
	public static synchronized void forget(String instanceId, Kind kind, String filename) {
		List<InstalledAsset> all = loadAll(instanceId, kind);
		// The file is rewritten only when a record was actually removed.
		if (all.removeIf(a -> key(a.filename()).equals(key(filename)))) write(instanceId, kind, all);
	}

	private static void write(String instanceId, Kind kind, List<InstalledAsset> all) {
		Path f = file(instanceId, kind);
		try {
			Files.createDirectories(f.getParent());
			Files.writeString(f, GSON.toJson(all), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("Couldn't write " + f, e);
		}
	}
}
