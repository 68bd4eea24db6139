/*
 * Serves one path prefix. Backend.require must yield an account first, and that account's name is
 * recorded for the owner's overview. The path "me" answers anyone, while every other path needs a
 * tester or the owner and runs under the class lock, dispatched on method plus path, with
 * owner-only paths passed on to ownerAnswer. All state sits in static collections seeded by the
 * static initializer and shared by every request. stat creates a version's counters on first use,
 * and report ids count up from R-101.
 */
package net.bravovan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the backend's tester area ({@code /backend/v1/tester/}): the tester builds with
 * their notes and app zips, each tester's answers and downloads, their reports with attachments
 * and replies, and the known issues. {@link Accounts#PLAYER} is a tester and
 * {@link Accounts#FRIEND} the owner; anyone else gets 404 ("not a tester").
 */
public final class Tester {
	private static final Set<String> TESTERS = Set.of(Accounts.PLAYER);
	private static final Set<String> OWNERS = Set.of(Accounts.FRIEND);
	private static final List<String> PLATFORMS = List.of("windows-x64", "windows-arm64", "linux-x64", "linux-arm64",
			"macos-x64", "macos-arm64");

	/** Newest first. */
	private static final JsonArray BUILDS = new JsonArray();
	/** "version/name" to the file. */
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	/** Tester uuid to {version: {feedback, downloadedAt, launches, minutes, lastSeen}}. */
	private static final Map<String, JsonObject> MINE = new ConcurrentHashMap<>();
	private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
	/** Oldest first; each {id, account, name, at, version, type, title, text, state, status, unread, comments, files}. */
	private static final List<JsonObject> REPORTS = new ArrayList<>();
	private static final Map<String, byte[]> ATTACHMENTS = new ConcurrentHashMap<>();
	private static final JsonArray ISSUES = new JsonArray();
	private static final AtomicInteger NEXT = new AtomicInteger(100);

	static {
		build("1.0.1", "Settings in one place", "search", "Search finds the settings page",
				"Press Ctrl K and type \"settings\".");
		build("1.0.0", "The first tester build", "play", "Play starts the game", "Press Play on the home page.");
		JsonObject issue = new JsonObject();
		issue.addProperty("id", "T-7");
		issue.addProperty("summary", "The backdrop flickers when the window is resized");
		issue.addProperty("type", "Bug");
		issue.addProperty("state", "Confirmed");
		issue.addProperty("area", "Launcher");
		issue.addProperty("occurrences", 2);
		ISSUES.add(issue);
	}

	private Tester() {}

	/** The reports received so far, oldest first. */
	public static synchronized List<JsonObject> reports() {
		return List.copyOf(REPORTS);
	}

	static void install(StubServer s) {
		s.route("/backend/v1/tester/", ex -> {
			Backend.Account me = Backend.require(ex);
			if (me == null) return;
			NAMES.put(me.uuid(), me.name());
			String path = ex.getRequestURI().getPath().substring("/backend/v1/tester/".length());
			boolean tester = TESTERS.contains(me.uuid()), owner = OWNERS.contains(me.uuid());
			if (path.equals("me")) {
				JsonObject out = new JsonObject();
				out.addProperty("tester", tester);
				out.addProperty("owner", owner);
				out.add("mine", mine(me.uuid()));
				StubServer.send(ex, 200, out);
			} else if (!tester && !owner) {
				StubServer.send(ex, 404, Map.of("error", "not a tester"));
			} else {
				synchronized (Tester.class) {
					answer(ex, path, me, owner);
				}
			}
		});
	}

	private static void answer(HttpExchange ex, String path, Backend.Account me, boolean owner) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		boolean post = "POST".equals(ex.getRequestMethod());
		switch ((post ? "POST " : "GET ") + path) {
			case "GET builds" -> StubServer.send(ex, 200, Map.of("builds", BUILDS));
			case "GET file" -> {
				byte[] file = FILES.get(q.get("version") + "/" + q.get("name"));
				if (file == null) {
					StubServer.send(ex, 404, Map.of("error", "no such file"));
					return;
				}
				stat(me.uuid(), q.get("version")).addProperty("downloadedAt", System.currentTimeMillis());
				StubServer.send(ex, 200, file);
			}
			case "GET my-reports" -> {
				JsonArray list = new JsonArray();
				for (JsonObject r : REPORTS.reversed()) {
					if (!r.get("account").getAsString().equals(me.uuid())) continue;
					list.add(r.deepCopy());
					if ("1".equals(q.get("read"))) r.addProperty("unread", false);
				}
				StubServer.send(ex, 200, Map.of("reports", list));
			}
			case "GET issues" -> StubServer.send(ex, 200, Map.of("issues", ISSUES));
			case "POST event" -> {
				JsonObject e = StubServer.json(ex).getAsJsonObject();
				JsonObject stat = stat(me.uuid(), e.get("version").getAsString());
				stat.addProperty("lastSeen", System.currentTimeMillis());
				if ("feedback".equals(e.get("kind").getAsString())) {
					JsonObject answer = new JsonObject();
					answer.add("state", e.get("state"));
					if (e.has("comment")) answer.add("comment", e.get("comment"));
					stat.getAsJsonObject("feedback").add(e.get("item").getAsString(), answer);
				}
				StubServer.send(ex, 200, Map.of());
			}
			case "POST report" -> {
				JsonObject body = StubServer.json(ex).getAsJsonObject();
				if (text(body, "text").isBlank() && text(body, "title").isBlank()) {
					StubServer.send(ex, 400, Map.of("error", "a report needs a title or a text"));
					return;
				}
				JsonObject r = new JsonObject();
				r.addProperty("id", "R-" + NEXT.incrementAndGet());
				r.addProperty("account", me.uuid());
				r.addProperty("name", me.name());
				r.addProperty("at", System.currentTimeMillis());
				for (String key : new String[]{"version", "type", "item", "title", "text", "area", "minecraft", "os", "launcherLog"}) {
					if (body.has(key)) r.add(key, body.get(key));
				}
				r.addProperty("state", "New");
				r.addProperty("status", "open");
				r.addProperty("unread", false);
				r.add("comments", new JsonArray());
				r.add("files", new JsonArray());
				REPORTS.add(r);
				StubServer.send(ex, 200, Map.of("id", r.get("id").getAsString()));
			}
			case "POST attachment" -> {
				JsonObject r = report(q.get("report"));
				if (r == null || !r.get("account").getAsString().equals(me.uuid())) {
					StubServer.send(ex, 404, Map.of("error", "no such report"));
					return;
				}
				ATTACHMENTS.put(r.get("id").getAsString() + "/" + q.get("name"), ex.getRequestBody().readAllBytes());
				r.getAsJsonArray("files").add(q.get("name"));
				StubServer.send(ex, 200, Map.of());
			}
			case "POST issue/metoo" -> {
				for (var i : ISSUES) {
					JsonObject issue = i.getAsJsonObject();
					if (issue.get("id").getAsString().equals(q.get("id"))) {
						issue.addProperty("occurrences", issue.get("occurrences").getAsInt() + 1);
					}
				}
				StubServer.send(ex, 200, Map.of());
			}
			case "POST report/reply" -> {
				JsonObject body = StubServer.json(ex).getAsJsonObject();
				JsonObject r = report(text(body, "id"));
				if (r == null || !r.get("account").getAsString().equals(me.uuid()) && !owner) {
					StubServer.send(ex, 404, Map.of("error", "no such report"));
					return;
				}
				JsonObject comment = new JsonObject();
				comment.addProperty("tester", !owner);
				comment.addProperty("author", me.name());
				comment.addProperty("at", System.currentTimeMillis());
				comment.addProperty("text", text(body, "text"));
				r.getAsJsonArray("comments").add(comment);
				if (owner) r.addProperty("unread", true);
				StubServer.send(ex, 200, Map.of());
			}
			case "GET overview", "GET reports", "GET report/file", "POST report/status" -> {
				if (!owner) {
					StubServer.send(ex, 403, Map.of("error", "only the owner sees this"));
					return;
				}
				ownerAnswer(ex, path, q);
			}
			default -> StubServer.send(ex, 404, Map.of("error", "not found"));
		}
	}

	private static void ownerAnswer(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		switch (path) {
			case "overview" -> {
				JsonArray testers = new JsonArray();
				for (String uuid : TESTERS) {
					JsonObject t = new JsonObject();
					t.addProperty("uuid", uuid);
					t.addProperty("name", NAMES.getOrDefault(uuid, uuid));
					t.add("builds", mine(uuid));
					testers.add(t);
				}
				JsonObject out = new JsonObject();
				out.add("builds", BUILDS);
				out.add("testers", testers);
				StubServer.send(ex, 200, out);
			}
			case "reports" -> {
				JsonArray list = new JsonArray();
				REPORTS.reversed().forEach(list::add);
				StubServer.send(ex, 200, Map.of("reports", list));
			}
			case "report/file" -> {
				byte[] file = ATTACHMENTS.get(q.get("id") + "/" + q.get("name"));
				if (file == null) StubServer.send(ex, 404, Map.of("error", "no such file"));
				else StubServer.send(ex, 200, file);
			}
			default -> {
				JsonObject r = report(q.get("id"));
				if (r == null) {
					StubServer.send(ex, 404, Map.of("error", "no such report"));
					return;
				}
				r.addProperty("status", q.get("status"));
				StubServer.send(ex, 200, Map.of());
			}
		}
	}

	private static JsonObject mine(String uuid) {
		return MINE.computeIfAbsent(uuid, k -> new JsonObject());
	}

	private static JsonObject stat(String uuid, String version) {
		JsonObject mine = mine(uuid);
		if (!mine.has(version)) {
			JsonObject stat = new JsonObject();
			stat.add("feedback", new JsonObject());
			stat.addProperty("downloadedAt", 0);
			stat.addProperty("launches", 0);
			stat.addProperty("minutes", 0);
			mine.add(version, stat);
		}
		return mine.getAsJsonObject(version);
	}

	private static JsonObject report(String id) {
		return REPORTS.stream().filter(r -> r.get("id").getAsString().equals(id)).findFirst().orElse(null);
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** A seed build with one test item and an app zip per platform. */
	private static void build(String version, String title, String itemId, String itemTitle, String how) {
		JsonObject notes = new JsonObject();
		notes.addProperty("title", title);
		notes.addProperty("summary", "What changed in " + version + " and what to try.");
		notes.addProperty("createdAt", System.currentTimeMillis() - (BUILDS.isEmpty() ? 3_600_000L : 86_400_000L * 3));
		JsonObject item = new JsonObject();
		item.addProperty("id", itemId);
		item.addProperty("title", itemTitle);
		item.addProperty("how", how);
		JsonArray changes = new JsonArray(), test = new JsonArray();
		changes.add(title);
		test.add(item);
		notes.add("changes", changes);
		notes.add("test", test);
		JsonArray files = new JsonArray();
		for (String platform : PLATFORMS) {
			String name = "launcher-" + version + "-app-" + platform + ".zip";
			byte[] zip = appZip(version);
			FILES.put(version + "/" + name, zip);
			JsonObject file = new JsonObject();
			file.addProperty("name", name);
			file.addProperty("size", zip.length);
			files.add(file);
		}
		JsonObject build = new JsonObject();
		build.addProperty("version", version);
		build.add("files", files);
		build.add("notes", notes);
		BUILDS.add(build);
	}

	/** An app zip: the launcher's jar, here a tiny one that names its version. */
	private static byte[] appZip(String version) {
		try {
			ByteArrayOutputStream jar = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(jar)) {
				zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
				zip.write(("Manifest-Version: 1.0\nImplementation-Version: " + version + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("launcher.jar"));
				zip.write(jar.toByteArray());
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
