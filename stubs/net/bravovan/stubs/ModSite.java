package net.bravovan.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the public mod site: its v2 JSON API (search, projects, versions, lookups by file
 * hash) under /modsite/v2 and its file CDN under /modsite/cdn/. The mod files are tiny jars with a
 * fabric.mod.json, built at start; hashes and filters are computed for real.
 */
final class ModSite {
	private final List<JsonObject> projects = new ArrayList<>();
	private final List<JsonObject> versions = new ArrayList<>();
	private final Map<String, byte[]> cdn = new HashMap<>();
	private final String cdnBase;

	private ModSite(String cdnBase) {
		this.cdnBase = cdnBase;
	}

	static void install(StubServer s) {
		ModSite site = new ModSite(s.base + "/modsite/cdn/");
		site.project("P7dR8mSH", "fabric-api", "Fabric API", "Core hooks for Fabric mods.", 900);
		site.version("P7dR8mSH", "FaPi0101", "0.100.0+1.21.1", "release", "2024-08-01T10:00:00Z", "1.21.1", "fabric", null);
		site.version("P7dR8mSH", "FaPi0104", "0.110.0+1.21.4", "release", "2024-12-05T10:00:00Z", "1.21.4", "fabric", null);
		site.project("LaNt3rn1", "lantern", "Lantern Light", "Dynamic light from held torches.", 300);
		site.version("LaNt3rn1", "LaNt1000", "1.0.0", "release", "2024-08-10T10:00:00Z", "1.21.1", "fabric", "P7dR8mSH");
		site.version("LaNt3rn1", "LaNt1100", "1.1.0-beta", "beta", "2024-09-01T10:00:00Z", "1.21.1", "fabric", "P7dR8mSH");
		site.version("LaNt3rn1", "LaNt110F", "1.1.0+forge", "release", "2024-09-02T10:00:00Z", "1.21.1", "forge", null);
		site.version("LaNt3rn1", "LaNt2000", "2.0.0", "release", "2024-12-20T10:00:00Z", "1.21.4", "fabric", "P7dR8mSH");
		site.project("QuIcKmP2", "quick-map", "Quick Map", "A small minimap with lantern markers.", 500);
		site.version("QuIcKmP2", "QuIcK300", "3.0.0", "release", "2024-12-01T10:00:00Z", "1.21.4", "fabric", null);
		s.route("/modsite/v2", site::api);
		s.route("/modsite/cdn", ex -> {
			byte[] file = site.cdn.get(s.base + ex.getRequestURI().getPath());
			if (file == null) StubServer.send(ex, 404, new byte[0]);
			else StubServer.send(ex, 200, file);
		});
		s.prop("velo.modrinthApi", s.base + "/modsite/v2");
		s.prop("velo.modrinthCdn", site.cdnBase);
	}

	private void project(String id, String slug, String title, String description, int downloads) {
		// Project objects hold only these six fields. The public API's project objects also carry
		// fields such as the project's loaders, game versions, icon and dates, so clients here
		// never see them.
		JsonObject p = new JsonObject();
		p.addProperty("id", id);
		p.addProperty("slug", slug);
		p.addProperty("title", title);
		p.addProperty("description", description);
		p.addProperty("project_type", "mod");
		p.addProperty("downloads", downloads);
		projects.add(p);
	}

	/** One version with one primary jar, served from the CDN. */
	private void version(String projectId, String id, String number, String type, String date, String mc,
			String loader, String requires) {
		String slug = find(projectId).get("slug").getAsString();
		String filename = slug + "-" + number + ".jar";
		byte[] jar = jar(slug.replace('-', '_'), number, mc);
		String url = cdnBase + "data/" + projectId + "/versions/" + id + "/" + filename;
		cdn.put(url, jar);

		JsonObject hashes = new JsonObject();
		hashes.addProperty("sha1", hash("SHA-1", jar));
		hashes.addProperty("sha512", hash("SHA-512", jar));
		JsonObject file = new JsonObject();
		file.add("hashes", hashes);
		file.addProperty("url", url);
		file.addProperty("filename", filename);
		file.addProperty("primary", true);
		file.addProperty("size", jar.length);
		JsonArray files = new JsonArray();
		files.add(file);

		JsonArray deps = new JsonArray();
		if (requires != null) {
			JsonObject dep = new JsonObject();
			dep.addProperty("project_id", requires);
			dep.addProperty("dependency_type", "required");
			deps.add(dep);
		}
		// Version objects lack public fields such as the author, download count and featured flag.
		// Each dependency names only a project, with no version id or file name.
		JsonObject v = new JsonObject();
		v.addProperty("id", id);
		v.addProperty("project_id", projectId);
		v.addProperty("name", number);
		v.addProperty("version_number", number);
		v.addProperty("version_type", type);
		v.addProperty("date_published", date);
		v.addProperty("changelog", "Changes in " + number + ".");
		v.add("game_versions", array(mc));
		v.add("loaders", array(loader));
		v.add("files", files);
		v.add("dependencies", deps);
		versions.add(v);
	}

	private void api(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/modsite/v2".length());
		Map<String, String> q = StubServer.query(ex);
		String[] part = path.split("/");
		if (path.equals("/search")) {
			StubServer.send(ex, 200, search(q));
		} else if (path.equals("/projects")) {
			JsonArray out = new JsonArray();
			for (JsonElement key : JsonParser.parseString(q.get("ids")).getAsJsonArray()) {
				JsonObject p = find(key.getAsString());
				if (p != null) out.add(p);
			}
			StubServer.send(ex, 200, out);
		} else if (part.length == 3 && part[1].equals("project")) {
			answer(ex, find(part[2]));
		} else if (part.length == 4 && part[1].equals("project") && part[3].equals("version")) {
			JsonObject p = find(part[2]);
			if (p == null) {
				answer(ex, null);
				return;
			}
			JsonArray out = new JsonArray();
			for (JsonObject v : newestFirst(p.get("id").getAsString(), list(q.get("game_versions")), list(q.get("loaders")))) out.add(v);
			StubServer.send(ex, 200, out);
		} else if (part.length == 3 && part[1].equals("version")) {
			answer(ex, versions.stream().filter(v -> v.get("id").getAsString().equals(part[2])).findFirst().orElse(null));
		} else if (part.length == 3 && part[1].equals("version_file")) {
			answer(ex, owner(part[2], q.getOrDefault("algorithm", "sha1")));
		} else if (path.equals("/version_files") || path.equals("/version_files/update")) {
			JsonObject body = StubServer.json(ex).getAsJsonObject();
			String algorithm = body.has("algorithm") ? body.get("algorithm").getAsString() : "sha1";
			JsonObject out = new JsonObject();
			for (JsonElement h : body.getAsJsonArray("hashes")) {
				JsonObject v = owner(h.getAsString(), algorithm);
				if (v != null && path.endsWith("/update")) {
					List<JsonObject> fit = newestFirst(v.get("project_id").getAsString(),
							strings(body.getAsJsonArray("game_versions")), strings(body.getAsJsonArray("loaders")));
					v = fit.isEmpty() ? null : fit.get(0);
				}
				if (v != null) out.add(h.getAsString(), v);
			}
			StubServer.send(ex, 200, out);
		} else {
			answer(ex, null);
		}
	}

	/** Projects whose title, slug or description holds the query and that pass every facet group. */
	private JsonObject search(Map<String, String> q) {
		// The query matches only as a plain case-insensitive substring of title, slug and
		// description. Only the downloads index changes the order. The public API's other indexes,
		// such as newest, updated and follows, fall back here to ranking title matches first.
		String query = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
		JsonArray facets = JsonParser.parseString(q.getOrDefault("facets", "[]")).getAsJsonArray();
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject p : projects) {
			String text = (p.get("title") + " " + p.get("slug") + " " + p.get("description")).toLowerCase(Locale.ROOT);
			if (!text.contains(query)) continue;
			List<String> values = new ArrayList<>(List.of("project_type:" + p.get("project_type").getAsString(),
					"project_id:" + p.get("id").getAsString()));
			for (JsonObject v : newestFirst(p.get("id").getAsString(), null, null)) {
				for (String mc : strings(v.getAsJsonArray("game_versions"))) values.add("versions:" + mc);
				for (String loader : strings(v.getAsJsonArray("loaders"))) values.add("categories:" + loader);
			}
			boolean pass = true;
			for (JsonElement group : facets) pass &= strings(group.getAsJsonArray()).stream().anyMatch(values::contains);
			if (pass) found.add(p);
		}
		// "downloads" sorts by downloads; otherwise a title match ranks above the rest
		found.sort("downloads".equals(q.get("index"))
				? Comparator.comparing((JsonObject p) -> p.get("downloads").getAsInt()).reversed()
				: Comparator.comparing((JsonObject p) -> !p.get("title").getAsString().toLowerCase(Locale.ROOT).contains(query)));
		int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
		JsonArray hits = new JsonArray();
		for (JsonObject p : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
			// A hit is the stored project with id renamed to project_id. Public hits also carry
			// fields such as author, versions and icon_url, which are absent here.
			JsonObject hit = p.deepCopy();
			hit.add("project_id", hit.remove("id"));
			hits.add(hit);
		}
		JsonObject out = new JsonObject();
		out.add("hits", hits);
		out.addProperty("offset", offset);
		out.addProperty("limit", limit);
		out.addProperty("total_hits", found.size());
		return out;
	}

	private JsonObject find(String idOrSlug) {
		return projects.stream().filter(p -> p.get("id").getAsString().equals(idOrSlug)
				|| p.get("slug").getAsString().equals(idOrSlug)).findFirst().orElse(null);
	}

	/** A project's versions made for one of the game versions and one of the loaders (null: any). */
	private List<JsonObject> newestFirst(String projectId, List<String> mc, List<String> loaders) {
		return versions.stream()
				.filter(v -> v.get("project_id").getAsString().equals(projectId))
				.filter(v -> mc == null || strings(v.getAsJsonArray("game_versions")).stream().anyMatch(mc::contains))
				.filter(v -> loaders == null || strings(v.getAsJsonArray("loaders")).stream().anyMatch(loaders::contains))
				.sorted(Comparator.comparing((JsonObject v) -> v.get("date_published").getAsString()).reversed())
				.toList();
	}

	/** The version one of whose files has this hash. */
	private JsonObject owner(String hash, String algorithm) {
		for (JsonObject v : versions) {
			for (JsonElement f : v.getAsJsonArray("files")) {
				JsonElement h = f.getAsJsonObject().getAsJsonObject("hashes").get(algorithm);
				if (h != null && h.getAsString().equalsIgnoreCase(hash)) return v;
			}
		}
		return null;
	}

	private static void answer(HttpExchange ex, JsonObject found) throws IOException {
		if (found == null) StubServer.send(ex, 404, "{\"error\":\"not_found\"}");
		else StubServer.send(ex, 200, found);
	}

	private static List<String> list(String json) {
		return json == null ? null : strings(JsonParser.parseString(json).getAsJsonArray());
	}

	private static List<String> strings(JsonArray a) {
		List<String> out = new ArrayList<>();
		for (JsonElement e : a) out.add(e.getAsString());
		return out;
	}

	private static JsonArray array(String value) {
		JsonArray a = new JsonArray();
		a.add(value);
		return a;
	}

	/** A tiny mod jar: just a fabric.mod.json. */
	private static byte[] jar(String modId, String version, String mc) {
		JsonObject meta = new JsonObject();
		meta.addProperty("schemaVersion", 1);
		meta.addProperty("id", modId);
		meta.addProperty("version", version);
		JsonObject depends = new JsonObject();
		depends.addProperty("minecraft", "~" + mc);
		meta.add("depends", depends);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("fabric.mod.json"));
			zip.write(meta.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static String hash(String algorithm, byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
