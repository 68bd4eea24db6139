/*
 * Turns a profile into a share code and back through the backend's /v1/profiles endpoint, using
 * the mod site to identify files and later download them. share hashes the files in each kind's
 * folder, keeps those the mod site knows by SHA-1, and posts them with the game version and an
 * optional options.txt. fetch reads a share by its code. install creates a profile, downloads and
 * records each listed file, and deletes the profile if anything fails. All three block on the
 * network and report backend refusals through call.
 */
package net.bravovan.launcher.data;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.Downloader;
import net.bravovan.launcher.modrinth.ModrinthClient;
import net.bravovan.launcher.social.LauncherSocial;

/**
 * A profile shared as a code through the backend: its game version, the mod site's versions of
 * its mods, resource packs and shaders, and optionally its options.txt. Installing a code makes a
 * new profile and downloads those files from the mod site.
 */
public final class ProfileShare {
	/** A made code, and how many files weren't on the mod site and so aren't in it. */
	public record Shared(String code, int skipped) {}

	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
		.followRedirects(HttpClient.Redirect.NORMAL).build();
	/** The share's list key, the profile folder and file ending of each kind. */
	private static final Map<InstalledAssetStore.Kind, String[]> KINDS = Map.of(
		InstalledAssetStore.Kind.MOD, new String[]{"mods", "mods", ".jar"},
		InstalledAssetStore.Kind.RESOURCE_PACK, new String[]{"resourcepacks", "resourcepacks", ".zip"},
		InstalledAssetStore.Kind.SHADER_PACK, new String[]{"shaders", "shaderpacks", ".zip"});

	private ProfileShare() {}

	/** Uploads the profile and answers its code. Blocks. */
	public static Shared share(Instance instance, boolean withSettings) throws IOException {
		String token = LauncherSocial.sessionToken();
		// Sharing needs the backend session token, while fetching a code sends none.
		if (token == null) throw new IOException("Sign in to share profiles");
		JsonObject profile = new JsonObject();
		profile.addProperty("name", instance.name());
		profile.addProperty("minecraft", instance.mcVersion());
		int skipped = 0;
		for (var kind : KINDS.entrySet()) {
			// Keyed by SHA-1, so two identical files in one folder are sent only once.
			Map<String, String> files = new HashMap<>(); // sha1 -> file name
			Path dir = InstancePaths.gameDir(instance.id()).resolve(kind.getValue()[1]);
			if (Files.isDirectory(dir)) {
				try (Stream<Path> list = Files.list(dir)) {
					// The ending is compared in lower case, so "A.JAR" counts, while a
					// switched-off "a.jar.disabled" does not.
					for (Path p : list.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)
						.endsWith(kind.getValue()[2])).toList()) {
						files.put(Downloader.sha1Of(p), p.getFileName().toString());
					}
				}
			}
			Map<String, ModrinthClient.ProjectVersion> known = files.isEmpty() ? Map.of()
				: ModrinthClient.versionsByFileSha1(files.keySet());
			JsonArray entries = new JsonArray();
			for (var file : files.entrySet()) {
				ModrinthClient.ProjectVersion version = known.get(file.getKey());
				if (version == null) {
					skipped++;
					continue;
				}
				JsonObject entry = new JsonObject();
				entry.addProperty("projectId", version.projectId());
				entry.addProperty("versionId", version.id());
				entry.addProperty("file", file.getValue());
				entry.addProperty("sha1", file.getKey());
				entries.add(entry);
			}
			profile.add(kind.getValue()[0], entries);
		}
		Path options = InstancePaths.gameDir(instance.id()).resolve("options.txt");
		if (withSettings && Files.isRegularFile(options)) {
			profile.addProperty("options", Files.readString(options, StandardCharsets.UTF_8));
		}
		JsonObject answer = call(HttpRequest.newBuilder(URI.create(LauncherSocial.baseUrl() + "/v1/profiles"))
			.header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(profile.toString())));
		// The answer must hold a "code", and the skipped count covers all kinds together.
		return new Shared(answer.get("code").getAsString(), skipped);
	}

	/** The profile behind a code ("VELO-" may be left out). Blocks. */
	public static JsonObject fetch(String code) throws IOException {
		// All whitespace is removed and letters are upper-cased, so " velo-ab 12 " and "ab12" both
		// become "VELO-AB12".
		String c = code == null ? "" : code.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
		if (c.isEmpty()) throw new IOException("Type a code first");
		if (!c.startsWith("VELO-")) c = "VELO-" + c;
		return call(HttpRequest.newBuilder(URI.create(LauncherSocial.baseUrl() + "/v1/profiles/"
			+ URLEncoder.encode(c, StandardCharsets.UTF_8))).GET());
	}

	/**
	 * Makes a new profile from a fetched share and downloads its files; progress gets a message
	 * and a fraction. A failed download removes the half-made profile again. Blocks.
	 */
	public static Instance install(JsonObject shared, String name, BiConsumer<String, Double> progress)
		throws IOException {
		// The profile exists on disk from here on, so every failure below must reach the catch
		// that deletes it.
		Instance instance = InstanceStore.createNew(name, shared.get("minecraft").getAsString(),
			InstanceIcon.builtin("grass"));
		try {
			int total = 0, done = 0;
			// total counts the entries of every kind up front, so progress runs from 0 to 1 across
			// all kinds. Progress is reported only inside the entry loop, which runs only when
			// total is at least 1, so it never divides by zero.
			for (String[] k : KINDS.values()) total += shared.has(k[0]) ? shared.getAsJsonArray(k[0]).size() : 0;
			for (var kind : KINDS.entrySet()) {
				if (!shared.has(kind.getValue()[0])) continue;
				Path dir = InstancePaths.gameDir(instance.id()).resolve(kind.getValue()[1]);
				Files.createDirectories(dir);
				List<JsonObject> entries = new ArrayList<>();
				for (JsonElement e : shared.getAsJsonArray(kind.getValue()[0])) entries.add(e.getAsJsonObject());
				Map<String, ModrinthClient.Project> projects = new HashMap<>();
				// Titles, descriptions and icons for one kind come from a single batch call. A
				// project missing from that answer falls back to the file name as its title.
				for (ModrinthClient.Project p : ModrinthClient.projects(entries.stream()
					.map(e -> e.get("projectId").getAsString()).toList())) projects.put(p.id(), p);
				for (JsonObject entry : entries) {
					String sha1 = entry.get("sha1").getAsString();
					// Reported before each download: with 10 files and 3 done, the message ends
					// "(4/10)" and the fraction is 0.3.
					progress.accept("Downloading " + entry.get("file").getAsString() + " (" + (done + 1) + "/" + total + ")",
						(double) done / total);
					done++;
					ModrinthClient.ProjectVersion version = ModrinthClient.getVersion(entry.get("versionId").getAsString())
						.orElse(null);
					ModrinthClient.VersionFile file = version == null ? null : version.files().stream()
						.filter(f -> sha1.equalsIgnoreCase(f.sha1())).findFirst().orElse(null);
					// An entry whose version or file is gone, or whose name holds a slash or
					// backslash, is logged and skipped without failing the install, so every file
					// lands directly in the kind's folder.
					if (file == null || file.filename().contains("/") || file.filename().contains("\\")) {
						LauncherLog.info("Shared profile: the mod site no longer has " + entry.get("file").getAsString());
						continue;
					}
					// The expected SHA-1 and size go with the download, and the asset is recorded
					// only after the download returns.
					Downloader.ensure(URI.create(file.url()), dir.resolve(file.filename()), sha1, file.size(), n -> {});
					ModrinthClient.Project project = projects.get(version.projectId());
					InstalledAssetStore.record(instance.id(), kind.getKey(), new InstalledAsset(version.projectId(),
						version.id(), file.filename(), project == null ? file.filename() : project.title(),
						project == null ? null : project.description(), project == null ? null : project.iconUrl(),
						version.versionNumber(), kind.getKey().modrinthProjectType()));
				}
			}
			if (shared.has("options")) {
				// options.txt is written last, after all downloads.
				Files.writeString(InstancePaths.gameDir(instance.id()).resolve("options.txt"),
					shared.get("options").getAsString(), StandardCharsets.UTF_8);
			}
			progress.accept("Done", 1.0);
			return instance;
		} catch (IOException | RuntimeException e) {
			// Removes the half-made profile before passing the same exception on.
			InstanceStore.delete(instance);
			throw e;
		}
	}

	/** Sends a backend call; a refusal throws with the backend's message. */
	private static JsonObject call(HttpRequest.Builder request) throws IOException {
		try {
			HttpResponse<String> response = HTTP.send(request.timeout(Duration.ofSeconds(20)).build(),
				HttpResponse.BodyHandlers.ofString());
			// The body is parsed before the status is checked, so a non-JSON error page becomes
			// the "unreadable" IOException instead of "HTTP <status>".
			JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
			if (response.statusCode() / 100 != 2) {
				throw new IOException(body.has("error") ? body.get("error").getAsString() : "HTTP " + response.statusCode());
			}
			return body;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// The interrupt flag is restored before the interruption is turned into an
			// IOException.
			throw new IOException("Interrupted", e);
		} catch (RuntimeException e) {
			throw new IOException("The server sent something unreadable", e);
		}
	}
}
