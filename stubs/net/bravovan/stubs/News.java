package net.bravovan.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the backend's news and bug reports ({@code /backend/v1/news},
 * {@code /backend/v1/reports}): a few seed posts whose read state is kept per account, and
 * the reports players send, kept whole with what they attach, with the team's questions
 * ({@link #ask}) and the players' answers.
 */
public final class News {
	private static final List<JsonObject> POSTS = List.of(
			post("welcome", "news", "Welcome to the launcher", "Profiles, friends and clips in one place.",
					"#E5484D", 1_767_225_600_000L, null,
					"heading", "Your profiles", "text", "Every profile keeps its own mods and worlds."),
			post("update-1-0-0", "updates", "Version 1.0.0", "Faster starts and a new top bar.",
					"#3E8EF7", 1_767_830_400_000L, "1.0.0",
					"heading", "Search everything", "heading", "Report a bug from anywhere",
					"text", "Press Ctrl K to search, Ctrl+Shift+B to report a bug."),
			post("event-build", "event", "Build week", "Show us what you build this week.",
					"#5BD68A", 1_768_435_200_000L, null,
					"text", "Share a clip of your build with your friends."));

	/** Account uuid to the ids of the posts it has opened. */
	private static final Map<String, Set<String>> READ = new ConcurrentHashMap<>();
	/** Report id to the report: {id, account, name, createdAt, status, unread, report, thread}. */
	private static final Map<String, JsonObject> REPORTS = new ConcurrentHashMap<>();
	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private News() {}

	static void install(StubServer s) {
		s.route("/backend/v1/news", ex -> {
			Backend.Account me = Backend.who(ex);
			String[] path = parts(ex, "/backend/v1/news");
			if (path.length == 0 && "GET".equals(ex.getRequestMethod())) {
				StubServer.send(ex, 200, feed(me));
			} else if (path.length == 2 && path[1].equals("read") && "POST".equals(ex.getRequestMethod())) {
				if (Backend.require(ex) == null) return;
				if (POSTS.stream().noneMatch(p -> p.get("id").getAsString().equals(path[0]))) {
					StubServer.send(ex, 404, Map.of("error", "no such post"));
					return;
				}
				READ.computeIfAbsent(me.uuid(), k -> ConcurrentHashMap.newKeySet()).add(path[0]);
				StubServer.send(ex, 200, Map.of("unread", feed(me).get("unread").getAsInt()));
			} else {
				StubServer.send(ex, 404, Map.of("error", "not found"));
			}
		});
		s.route("/backend/v1/reports", ex -> {
			Backend.Account me = Backend.require(ex);
			if (me == null) return;
			String[] path = parts(ex, "/backend/v1/reports");
			boolean post = "POST".equals(ex.getRequestMethod());
			if (path.length == 0 && post) {
				JsonObject body = StubServer.json(ex).getAsJsonObject();
				if (text(body, "title").isBlank() && text(body, "message").isBlank()) {
					StubServer.send(ex, 400, Map.of("error", "a report needs a title or a message"));
					return;
				}
				String id = String.valueOf(NEXT.incrementAndGet());
				JsonObject report = new JsonObject();
				report.addProperty("id", id);
				report.addProperty("account", me.uuid());
				report.addProperty("name", me.name());
				report.addProperty("title", text(body, "title").isBlank() ? "Report" : text(body, "title"));
				report.addProperty("createdAt", System.currentTimeMillis());
				report.addProperty("status", "new");
				report.addProperty("unread", false);
				report.add("report", body);
				report.add("thread", new JsonArray());
				REPORTS.put(id, report);
				StubServer.send(ex, 200, Map.of("id", id));
			} else if (path.length == 1 && path[0].equals("mine") && !post) {
				JsonArray mine = new JsonArray();
				for (JsonObject r : of(me)) {
					JsonObject row = new JsonObject();
					for (String key : new String[]{"id", "title", "status", "createdAt"}) row.add(key, r.get(key));
					mine.add(row);
				}
				JsonObject out = new JsonObject();
				out.add("reports", mine);
				StubServer.send(ex, 200, out);
			} else if (path.length == 1 && path[0].equals("questions") && !post) {
				StubServer.send(ex, 200, questions(me));
			} else if (path.length == 2 && post) {
				JsonObject report = REPORTS.get(path[0]);
				if (report == null || !report.get("account").getAsString().equals(me.uuid())) {
					StubServer.send(ex, 404, Map.of("error", "no such report"));
					return;
				}
				if (path[1].equals("read")) {
					report.addProperty("unread", false);
					StubServer.send(ex, 200, Map.of());
				} else if (path[1].equals("reply")) {
					String text = text(StubServer.json(ex).getAsJsonObject(), "text").strip();
					if (text.isEmpty()) {
						StubServer.send(ex, 400, Map.of("error", "the answer is empty"));
						return;
					}
					JsonObject message = new JsonObject();
					message.addProperty("from", "player");
					message.addProperty("text", text);
					report.getAsJsonArray("thread").add(message);
					StubServer.send(ex, 200, questions(me));
				} else {
					StubServer.send(ex, 404, Map.of("error", "not found"));
				}
			} else {
				StubServer.send(ex, 404, Map.of("error", "not found"));
			}
		});
	}

	/** Test hook: the team asks a question on a report, which makes it unread for its sender. */
	public static void ask(String reportId, String text) {
		JsonObject report = REPORTS.get(reportId);
		JsonObject message = new JsonObject();
		message.addProperty("from", "team");
		message.addProperty("name", "Sam");
		message.addProperty("text", text);
		report.getAsJsonArray("thread").add(message);
		report.addProperty("status", "seen");
		report.addProperty("unread", true);
	}

	/** The reports received so far, oldest first, as stored: the sent report is under "report". */
	public static List<JsonObject> reports() {
		List<JsonObject> all = new ArrayList<>(REPORTS.values());
		all.sort((a, b) -> Integer.compare(a.get("id").getAsInt(), b.get("id").getAsInt()));
		return all;
	}

	private static JsonObject feed(Backend.Account me) {
		Set<String> read = me == null ? Set.of() : READ.getOrDefault(me.uuid(), Set.of());
		JsonArray posts = new JsonArray();
		int unread = 0;
		for (int i = POSTS.size() - 1; i >= 0; i--) {
			JsonObject p = POSTS.get(i).deepCopy();
			boolean seen = me == null || read.contains(p.get("id").getAsString());
			p.addProperty("read", seen);
			if (!seen) unread++;
			posts.add(p);
		}
		JsonObject out = new JsonObject();
		out.add("posts", posts);
		out.addProperty("unread", unread);
		return out;
	}

	/** The account's reports the team has written on, newest first. */
	private static JsonObject questions(Backend.Account me) {
		JsonArray list = new JsonArray();
		for (JsonObject r : of(me)) {
			JsonArray thread = r.getAsJsonArray("thread");
			boolean asked = false;
			for (var m : thread) asked |= "team".equals(m.getAsJsonObject().get("from").getAsString());
			if (!asked) continue;
			JsonObject q = new JsonObject();
			for (String key : new String[]{"id", "title", "unread", "thread"}) q.add(key, r.get(key));
			list.add(q);
		}
		JsonObject out = new JsonObject();
		out.add("questions", list);
		return out;
	}

	private static List<JsonObject> of(Backend.Account me) {
		List<JsonObject> mine = new ArrayList<>();
		for (JsonObject r : reports()) {
			if (r.get("account").getAsString().equals(me.uuid())) mine.add(0, r);
		}
		return mine;
	}

	private static String[] parts(HttpExchange ex, String prefix) {
		String rest = ex.getRequestURI().getPath().substring(prefix.length());
		return rest.isEmpty() || rest.equals("/") ? new String[0] : rest.substring(1).split("/");
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** A seed post; {@code blocks} pairs a block type with its text. */
	private static JsonObject post(String id, String category, String title, String summary, String accent,
			long date, String version, String... blocks) {
		JsonObject p = new JsonObject();
		p.addProperty("id", id);
		p.addProperty("category", category);
		p.addProperty("title", title);
		p.addProperty("summary", summary);
		p.addProperty("cover", "");
		p.addProperty("accent", accent);
		p.addProperty("date", date);
		if (version != null) p.addProperty("version", version);
		JsonArray list = new JsonArray();
		for (int i = 0; i + 1 < blocks.length; i += 2) {
			JsonObject b = new JsonObject();
			b.addProperty("type", blocks[i]);
			b.addProperty("text", blocks[i + 1]);
			list.add(b);
		}
		p.add("blocks", list);
		return p;
	}
}
