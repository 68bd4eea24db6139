package net.bravovan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the release host (its API's release list and single releases, and the release
 * downloads), the download mirror (the same list as releases.json, the same files), and the
 * backend's update policy. Seed releases: v1.0.0 and v1.1.0 with a mod jar per game version and
 * an app zip per platform, and the test-channel tag updatetest-v1.2.0 with app zips only. Files
 * are made once, served with their real SHA-256s, and resumed with Range requests.
 */
public final class Releases {
	private static final List<String> GAMES = List.of("1.8.9", "1.9.4", "1.21.1", "1.21.10", "1.21.11", "26.1", "26.2", "26.3");
	private static final List<String> PLATFORMS = List.of("windows-x64", "windows-arm64", "linux-x64", "linux-arm64",
			"macos-x64", "macos-arm64");
	private static final String DOWNLOADS = "/releases/github/example-org/example-app/releases/download/";

	private record Release(String tag, String body, String updatedAt, Map<String, byte[]> files) {}

	private static final List<Release> RELEASES = List.of(
			release("v1.0.0", "First release.", "2026-01-05T10:00:00Z", true),
			release("v1.1.0", "Faster downloads and a new settings page.", "2026-02-10T10:00:00Z", true),
			release("updatetest-v1.2.0", "Test build.", "2026-02-20T10:00:00Z", false));
	private static final AtomicInteger DAMAGED = new AtomicInteger();
	private static String base;

	private Releases() {}

	/** The next {@code downloads} file downloads arrive damaged (one byte changed). */
	public static void damageNext(int downloads) {
		DAMAGED.set(downloads);
	}

	/** A seed file's bytes, as a test compares them with what arrived. */
	public static byte[] file(String tag, String name) {
		return RELEASES.stream().filter(r -> r.tag.equals(tag)).findFirst().orElseThrow().files.get(name);
	}

	/** The client's start: when its first release came out. */
	static long started() {
		return Instant.parse(RELEASES.getFirst().updatedAt).toEpochMilli();
	}

	static void install(StubServer s) {
		base = s.base;
		s.route("/releases/", ex -> {
			String path = ex.getRequestURI().getPath();
			String api = "/releases/api/repos/example-org/example-app/releases";
			if (path.equals(api) || path.equals("/releases/mirror/releases.json")) {
				// The list comes whole and oldest first, with no paging. The public API pages its
				// release list and puts the newest first.
				JsonArray list = new JsonArray();
				RELEASES.forEach(r -> list.add(json(r)));
				StubServer.send(ex, 200, list);
			} else if (path.startsWith(api + "/tags/")) {
				String tag = path.substring((api + "/tags/").length());
				Release r = RELEASES.stream().filter(x -> x.tag.equals(tag)).findFirst().orElse(null);
				if (r == null) StubServer.send(ex, 404, Map.of("message", "Not Found"));
				else StubServer.send(ex, 200, json(r));
			} else if (path.startsWith(DOWNLOADS)) {
				download(ex, path.substring(DOWNLOADS.length()));
			} else if (path.startsWith("/releases/mirror/")) {
				download(ex, path.substring("/releases/mirror/".length()));
			} else {
				StubServer.send(ex, 404, Map.of("message", "Not Found"));
			}
		});
		s.route("/backend/v1/update-policy", ex -> StubServer.send(ex, 200,
				Map.of("minimum", "1.0.0", "message", "Versions before 1.0.0 can't sign in any more.")));
		s.prop("velo.githubApi", s.base + "/releases/api");
		s.prop("velo.releaseMirror", s.base + "/releases/mirror/");
		s.prop("velo.github", s.base + "/releases/github");
	}

	/** "tag/file", whole or from the byte a Range header asks for. */
	private static void download(HttpExchange ex, String tagAndFile) throws IOException {
		int slash = tagAndFile.indexOf('/');
		Release r = slash < 0 ? null : RELEASES.stream().filter(x -> x.tag.equals(tagAndFile.substring(0, slash))).findFirst().orElse(null);
		byte[] bytes = r == null ? null : r.files.get(tagAndFile.substring(slash + 1));
		if (bytes == null) {
			StubServer.send(ex, 404, new byte[0]);
			return;
		}
		if (DAMAGED.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
			bytes = bytes.clone();
			bytes[bytes.length / 2] ^= 0x55;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only an open-ended bytes=N- range is honoured. A closed range, or a start at or past the
		// end, gets the whole file with 200, where a real host would answer 206 or 416. Files are
		// also served directly here, not through the redirect the public download links give.
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from < bytes.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
				StubServer.send(ex, 206, java.util.Arrays.copyOfRange(bytes, from, bytes.length));
				return;
			}
		}
		StubServer.send(ex, 200, bytes);
	}

	private static JsonObject json(Release r) {
		// A release carries only these fields. The public one also has fields such as its numeric
		// id, name, prerelease flag and publish date.
		JsonObject json = new JsonObject();
		json.addProperty("draft", false);
		json.addProperty("tag_name", r.tag);
		json.addProperty("html_url", base + "/releases/page/" + r.tag);
		json.addProperty("body", r.body);
		JsonArray assets = new JsonArray();
		long id = Math.abs((long) r.tag.hashCode()) * 100;
		for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
			JsonObject a = new JsonObject();
			a.addProperty("id", ++id);
			a.addProperty("name", file.getKey());
			a.addProperty("size", file.getValue().length);
			a.addProperty("browser_download_url", base + DOWNLOADS + r.tag + "/" + file.getKey());
			a.addProperty("digest", "sha256:" + sha256(file.getValue()));
			a.addProperty("updated_at", r.updatedAt);
			assets.add(a);
		}
		json.add("assets", assets);
		return json;
	}

	private static Release release(String tag, String body, String updatedAt, boolean modJars) {
		String version = tag.replaceFirst("^updatetest-", "").replaceFirst("^v", "");
		Map<String, byte[]> files = new LinkedHashMap<>();
		if (modJars) {
			for (String game : GAMES) {
				files.put("velo-client-" + version + "+" + game + ".jar", zip(Map.of("fabric.mod.json",
						("{\"schemaVersion\":1,\"id\":\"velo-client\",\"version\":\"" + version + "+" + game + "\"}")
								.getBytes(StandardCharsets.UTF_8))));
			}
		}
		// The app zip holds the launcher's jar for one platform; here a tiny jar that names its version.
		byte[] launcher = zip(Map.of("META-INF/MANIFEST.MF",
				("Manifest-Version: 1.0\nImplementation-Version: " + version + "\n").getBytes(StandardCharsets.UTF_8)));
		for (String platform : PLATFORMS) {
			files.put("launcher-" + version + "-app-" + platform + ".zip", zip(Map.of("launcher.jar", launcher)));
		}
		return new Release(tag, body, updatedAt, files);
	}

	private static byte[] zip(Map<String, byte[]> entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
