package net.bravovan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the game's metadata and download hosts: the version manifest, a version file for
 * each game version the launcher offers (with a few libraries, natives for each OS), the client
 * jar, an asset index with two assets, the Java runtime index, and the loader profiles Fabric's
 * and Ornithe's meta give on top of a version. The client jar runs {@link StandInGame}, built
 * here from its compiled class; each listed runtime is a script that runs this machine's java.
 * Files are made once and served from memory with their real SHA-1s.
 */
public final class GameMeta {
	private static final List<String> GAMES = List.of("1.8.9", "1.9.4", "1.21.1", "1.21.10", "1.21.11", "26.1", "26.2", "26.3");
	private static final Set<String> ORNITHE = Set.of("1.8.9", "1.9.4");
	/** Java runtime components, and the Java feature release each stands for. */
	private static final Map<String, Integer> RUNTIMES = Map.of("jre-legacy", 8, "java-runtime-delta", 21, "java-runtime-epsilon", 25);
	private static final String MAIN = StandInGame.class.getName();

	/** Served files by path below the host. */
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	private static volatile boolean tamper;
	private static String base;

	private GameMeta() {}

	/** While on, client jars arrive with a damaged byte (their listed SHA-1 stays right). */
	public static void tamper(boolean on) {
		tamper = on;
	}

	static void install(StubServer s) throws IOException {
		base = s.base;
		String meta = base + "/game-meta";
		Map<String, Object> asset1 = file("/game-assets/", "icon".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> asset2 = file("/game-assets/", "{\"menu.singleplayer\":\"Singleplayer\"}".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> objects = new LinkedHashMap<>();
		objects.put("icons/icon_16x16.png", Map.of("hash", asset1.get("sha1"), "size", asset1.get("size")));
		objects.put("minecraft/lang/en_us.json", Map.of("hash", asset2.get("sha1"), "size", asset2.get("size")));
		Map<String, Object> index = put("/game-meta/indexes/26.json", json(Map.of("objects", objects)));
		index.put("id", "26");

		List<Map<String, Object>> versions = new ArrayList<>();
		for (String id : GAMES) {
			Map<String, Object> version = put("/game-meta/v1/packages/" + id + ".json", json(versionJson(id, index)));
			versions.add(Map.of("id", id, "type", "release", "url", version.get("url"), "sha1", version.get("sha1"),
					"time", "2026-01-01T00:00:00+00:00", "releaseTime", "2026-01-01T00:00:00+00:00"));
		}
		// This manifest lists only these releases, all with one fixed time, unlike the official
		// manifest, which also lists snapshots and older release types, each with its own times.
		put("/game-meta/mc/game/version_manifest_v2.json",
				json(Map.of("latest", Map.of("release", GAMES.getLast()), "versions", versions)));

		// Each runtime is one script that runs the java this stand-in runs on.
		Path java = Path.of(System.getProperty("java.home"), "bin", "java");
		byte[] script = ("#!/bin/sh\nexec '" + java + "' \"$@\"\n").getBytes(StandardCharsets.UTF_8);
		Map<String, Object> linux = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> r : RUNTIMES.entrySet()) {
			Map<String, Object> raw = put("/game-meta/runtime/" + r.getKey() + "/bin/java", script);
			// Each runtime file here offers only a raw download, unlike the official runtime
			// manifests, which list the runtime's whole file tree and often give an lzma download
			// beside the raw one.
			Map<String, Object> files = Map.of("bin", Map.of("type", "directory"),
					"bin/java", Map.of("type", "file", "executable", true, "downloads", Map.of("raw", raw)));
			Map<String, Object> manifest = put("/game-meta/runtime/" + r.getKey() + "/manifest.json", json(Map.of("files", files)));
			linux.put(r.getKey(), List.of(Map.of("manifest", manifest, "version", Map.of("name", r.getValue() + ".0.0-stand-in"))));
		}
		// Only a linux key is given here, unlike the official runtime index, which also has keys
		// for Windows, macOS and other platforms.
		put("/game-meta/v1/products/java-runtime/all.json", json(Map.of("linux", linux)));

		s.route("/game-meta/", GameMeta::serve);
		s.route("/game-assets/", GameMeta::serve);
		for (String id : GAMES) {
			s.route(ORNITHE.contains(id) ? "/ornithe-meta/v3/versions/fabric-loader/" + id + "/"
					: "/fabric-meta/v2/versions/loader/" + id + "/", GameMeta::loaderProfile);
		}
		s.prop("velo.versionManifest", meta + "/mc/game/version_manifest_v2.json");
		s.prop("velo.javaRuntimeIndex", meta + "/v1/products/java-runtime/all.json");
		s.prop("velo.assetObjects", base + "/game-assets");
	}

	private static Map<String, Object> versionJson(String id, Map<String, Object> index) throws IOException {
		boolean legacy = ORNITHE.contains(id);
		int javaFeature = legacy ? 8 : id.startsWith("1.") ? 21 : 25;
		String component = RUNTIMES.entrySet().stream().filter(e -> e.getValue() == javaFeature).findFirst().orElseThrow().getKey();
		List<Object> libraries = new ArrayList<>();
		libraries.add(library("org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3.jar", null));
		for (String os : List.of("linux", "windows", "osx")) {
			libraries.add(library("org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-natives-" + os + ".jar", os));
		}
		Map<String, Object> client = put("/game-meta/v1/objects/" + id + "/client.jar", clientJar(id));

		Map<String, Object> v = new LinkedHashMap<>();
		v.put("id", id);
		v.put("type", "release");
		v.put("mainClass", MAIN);
		v.put("assets", index.get("id"));
		v.put("assetIndex", index);
		v.put("downloads", Map.of("client", client));
		v.put("javaVersion", Map.of("component", component, "majorVersion", javaFeature));
		v.put("libraries", libraries);
		if (legacy) {
			v.put("minecraftArguments", "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory}"
					+ " --assetsDir ${assets_root} --assetIndex ${assets_index_name} --uuid ${auth_uuid}"
					+ " --accessToken ${auth_access_token} --userProperties ${user_properties} --userType ${user_type}");
		} else {
			List<Object> game = new ArrayList<>(List.of("--username", "${auth_player_name}", "--version", "${version_name}",
					"--gameDir", "${game_directory}", "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}",
					"--uuid", "${auth_uuid}", "--accessToken", "${auth_access_token}", "--userType", "${user_type}",
					"--versionType", "${version_type}"));
			game.add(Map.of("rules", List.of(Map.of("action", "allow", "features", Map.of("is_quick_play_multiplayer", true))),
					"value", List.of("--quickPlayMultiplayer", "${quickPlayMultiplayer}")));
			List<Object> jvm = List.of(
					Map.of("rules", List.of(Map.of("action", "allow", "os", Map.of("name", "osx"))), "value", List.of("-XstartOnFirstThread")),
					"-Djava.library.path=${natives_directory}", "-Dminecraft.launcher.brand=${launcher_name}",
					"-cp", "${classpath}");
			v.put("arguments", Map.of("game", game, "jvm", jvm));
		}
		return v;
	}

	/** A library jar; with {@code os}, only for that system. */
	private static Map<String, Object> library(String path, String os) throws IOException {
		Map<String, Object> artifact = put("/game-meta/libraries/" + path, jar(path, null));
		artifact.put("path", path);
		Map<String, Object> lib = new LinkedHashMap<>();
		lib.put("name", "org.lwjgl:lwjgl:3.3.3" + (os == null ? "" : ":natives-" + os));
		lib.put("downloads", Map.of("artifact", artifact));
		if (os != null) lib.put("rules", List.of(Map.of("action", "allow", "os", Map.of("name", os))));
		return lib;
	}

	/** The client jar: StandInGame's class and a manifest naming it. */
	private static byte[] clientJar(String id) throws IOException {
		String entry = MAIN.replace('.', '/') + ".class";
		try (InputStream in = StandInGame.class.getResourceAsStream("/" + entry)) {
			return jar("version-" + id, Map.of(entry, in.readAllBytes()));
		}
	}

	/** GET …/<loader>/profile/json: the loader's profile, building on the game's version. */
	private static void loaderProfile(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] parts = path.split("/");
		if (!path.endsWith("/profile/json") || parts.length < 4) {
			StubServer.send(ex, 404, "{}");
			return;
		}
		String loader = parts[parts.length - 3];
		String game = parts[parts.length - 4];
		String jarPath = "net/fabricmc/fabric-loader/" + loader + "/fabric-loader-" + loader + ".jar";
		Map<String, Object> jar = FILES.containsKey("/game-meta/maven/" + jarPath)
				? describe("/game-meta/maven/" + jarPath) : put("/game-meta/maven/" + jarPath, jar(jarPath, null));
		// This profile gives the same main class as the version file and lists only the loader
		// jar, unlike Fabric's meta, whose profile names the loader's own launch class and also
		// lists the intermediary mappings and the loader's dependencies.
		StubServer.send(ex, 200, Map.of("id", "fabric-loader-" + loader + "-" + game, "inheritsFrom", game,
				"type", "release", "mainClass", MAIN,
				"libraries", List.of(Map.of("name", "net.fabricmc:fabric-loader:" + loader, "url", base + "/game-meta/maven/",
						"sha1", jar.get("sha1"), "size", jar.get("size")))));
	}

	private static void serve(HttpExchange ex) throws IOException {
		byte[] bytes = FILES.get(ex.getRequestURI().getPath());
		if (bytes == null) {
			StubServer.send(ex, 404, "{}");
			return;
		}
		if (tamper && ex.getRequestURI().getPath().endsWith("/client.jar")) {
			bytes = bytes.clone();
			bytes[bytes.length - 1] ^= 1;
		}
		StubServer.send(ex, 200, bytes);
	}

	/** Keeps the bytes at {@code path}; gives {url, sha1, size} as the version files list them. */
	private static Map<String, Object> put(String path, byte[] bytes) {
		FILES.put(path, bytes);
		return describe(path);
	}

	private static Map<String, Object> describe(String path) {
		byte[] bytes = FILES.get(path);
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("url", base + path);
		out.put("sha1", sha1(bytes));
		out.put("size", bytes.length);
		return out;
	}

	/** An asset object, kept under its hash. */
	private static Map<String, Object> file(String prefix, byte[] bytes) {
		String hash = sha1(bytes);
		return put(prefix + hash.substring(0, 2) + "/" + hash, bytes);
	}

	private static byte[] json(Object o) {
		return StubServer.GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	/** A small jar; fixed entry times keep its SHA-1 the same from run to run. */
	private static byte[] jar(String name, Map<String, byte[]> classes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String manifest = "Manifest-Version: 1.0\r\n" + (classes != null ? "Main-Class: " + MAIN + "\r\n" : "") + "\r\n";
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			add(zip, "META-INF/MANIFEST.MF", manifest.getBytes(StandardCharsets.UTF_8));
			add(zip, "stand-in.txt", name.getBytes(StandardCharsets.UTF_8));
			if (classes != null) for (Map.Entry<String, byte[]> c : classes.entrySet()) add(zip, c.getKey(), c.getValue());
		}
		return out.toByteArray();
	}

	private static void add(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(0);
		zip.putNextEntry(entry);
		zip.write(bytes);
		zip.closeEntry();
	}

	private static String sha1(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
