package net.bravovan.stubs;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the backend's social part: friends with their presence, friend requests by name,
 * parties (invites, chat, lead, shared mods, launching together), messages between friends,
 * profiles shared as codes and the website's sign-in codes. A launcher polls
 * {@code GET /backend/v1/social/events} for its friends, friend requests, party and invites plus
 * the events queued for its session. Seed: {@link Accounts#PLAYER} and {@link Accounts#FRIEND}
 * are friends. It also tells the arcade relay who holds a session.
 */
final class Social {
	/** A player counts as online this long after their launcher last polled or reported. */
	private static final long ONLINE_MILLIS = 10_000;
	private static final long SHARE_MILLIS = 180L * 24 * 3600 * 1000;
	private static final String CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final class Party {
		final String id = UUID.randomUUID().toString().substring(0, 8);
		String leader;
		final List<String> members = new ArrayList<>();
		/** Invited player to who invited them. */
		final Map<String, String> invited = new LinkedHashMap<>();
		final JsonArray chat = new JsonArray();
		JsonObject sync;
	}

	private record Share(JsonObject profile, long expiresAt) {}

	private static final Object LOCK = new Object();
	private static final Map<String, Set<String>> FRIENDS = new ConcurrentHashMap<>();
	/** Player to the players who asked to be their friend. */
	private static final Map<String, Set<String>> REQUESTS = new ConcurrentHashMap<>();
	private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
	private static final Map<String, Long> SEEN = new ConcurrentHashMap<>();
	private static final Map<String, JsonObject> ACTIVITY = new ConcurrentHashMap<>();
	private static final Map<String, Party> PARTIES = new ConcurrentHashMap<>();
	/** Session token to the events waiting for its next poll. */
	private static final Map<String, JsonArray> QUEUES = new ConcurrentHashMap<>();
	private static final Map<String, Share> SHARES = new ConcurrentHashMap<>();

	private Social() {}

	static void install(StubServer s) {
		NAMES.put(Accounts.PLAYER, "Builder");
		NAMES.put(Accounts.FRIEND, "Friend");
		FRIENDS.put(Accounts.PLAYER, ConcurrentHashMap.newKeySet());
		FRIENDS.put(Accounts.FRIEND, ConcurrentHashMap.newKeySet());
		FRIENDS.get(Accounts.PLAYER).add(Accounts.FRIEND);
		FRIENDS.get(Accounts.FRIEND).add(Accounts.PLAYER);
		s.route("/backend/v1/social/", ex -> signedIn(ex, Social::social));
		s.route("/backend/v1/party/", ex -> signedIn(ex, Social::party));
		s.route("/backend/v1/profiles", Social::profiles);
		s.route("/backend/v1/web/code", ex -> {
			// The website asks for a sign-in code: it only reaches the player's launcher.
			JsonObject body = StubServer.json(ex).getAsJsonObject();
			String uuid = str(body, "uuid");
			if (uuid == null || !NAMES.containsKey(uuid)) {
				StubServer.send(ex, 404, Map.of("error", "no such player"));
				return;
			}
			JsonObject data = new JsonObject();
			data.addProperty("code", code(6));
			data.addProperty("staff", body.has("staff") && body.get("staff").getAsBoolean());
			synchronized (LOCK) {
				push(uuid, "web_code", data);
			}
			StubServer.send(ex, 200, Map.of());
		});
		ArcadeRelay.sessions = token -> {
			Backend.Account a = Backend.SESSIONS.get(token);
			Party p = a == null ? null : partyOf(a.uuid());
			return p == null ? null : new String[]{a.uuid(), a.name(), p.id};
		};
	}

	private interface Handler {
		void handle(HttpExchange ex, Backend.Account me, String action, JsonObject body) throws IOException;
	}

	private static void signedIn(HttpExchange ex, Handler handler) throws IOException {
		Backend.Account me = Backend.require(ex);
		if (me == null) return;
		NAMES.put(me.uuid(), me.name());
		String path = ex.getRequestURI().getPath();
		JsonObject body = "POST".equals(ex.getRequestMethod()) ? StubServer.json(ex).getAsJsonObject() : new JsonObject();
		synchronized (LOCK) {
			handler.handle(ex, me, path.substring(path.lastIndexOf('/') + 1), body);
		}
	}

	private static void social(HttpExchange ex, Backend.Account me, String action, JsonObject body) throws IOException {
		SEEN.put(me.uuid(), System.currentTimeMillis());
		switch (action) {
			case "events" -> {
				String token = ex.getRequestHeaders().getFirst("Authorization").substring(7);
				JsonObject out = new JsonObject();
				JsonArray friends = new JsonArray();
				for (String uuid : FRIENDS.getOrDefault(me.uuid(), Set.of())) {
					JsonObject f = new JsonObject();
					f.addProperty("uuid", uuid);
					f.addProperty("username", NAMES.get(uuid));
					f.addProperty("online", online(uuid));
					if (online(uuid)) f.add("activity", activity(uuid));
					friends.add(f);
				}
				out.add("friends", friends);
				JsonArray requests = new JsonArray();
				for (String uuid : REQUESTS.getOrDefault(me.uuid(), Set.of())) {
					JsonObject r = new JsonObject();
					r.addProperty("uuid", uuid);
					r.addProperty("username", NAMES.get(uuid));
					requests.add(r);
				}
				out.add("requests", requests);
				Party p = partyOf(me.uuid());
				out.add("party", p == null ? null : json(p));
				JsonArray invites = new JsonArray();
				for (Party q : PARTIES.values()) if (q.invited.containsKey(me.uuid())) invites.add(invite(q, me.uuid()));
				out.add("invites", invites);
				JsonArray events = QUEUES.remove(token);
				out.add("events", events == null ? new JsonArray() : events);
				StubServer.send(ex, 200, out);
			}
			case "presence" -> {
				JsonObject activity = new JsonObject();
				activity.addProperty("kind", str(body, "kind") == null ? "launcher" : str(body, "kind"));
				activity.addProperty("detail", str(body, "detail"));
				ACTIVITY.put(me.uuid(), activity);
				ok(ex);
			}
			case "message" -> {
				String to = str(body, "to"), text = str(body, "text");
				if (to == null || !FRIENDS.getOrDefault(me.uuid(), Set.of()).contains(to)) {
					fail(ex, 403, "You can only message friends");
					return;
				}
				if (text == null || text.isBlank()) {
					fail(ex, 400, "The message is empty");
					return;
				}
				JsonObject data = new JsonObject();
				data.addProperty("from", me.uuid());
				data.addProperty("fromName", me.name());
				data.addProperty("text", text.strip());
				data.addProperty("time", System.currentTimeMillis());
				push(to, "message", data);
				ok(ex);
			}
			case "request" -> {
				String name = String.valueOf(str(body, "name"));
				String[] to = Accounts.named(name);
				if (to == null || to[0].equals(me.uuid())) {
					fail(ex, to == null ? 404 : 400, to == null ? "No player is called " + name : "That's you");
					return;
				}
				if (set(FRIENDS, me.uuid()).contains(to[0])) {
					fail(ex, 409, to[1] + " is already your friend");
					return;
				}
				NAMES.put(to[0], to[1]);
				set(REQUESTS, to[0]).add(me.uuid());
				ok(ex);
			}
			case "respond" -> {
				String from = str(body, "uuid");
				if (from == null || !set(REQUESTS, me.uuid()).remove(from)) {
					fail(ex, 404, "That request is gone");
					return;
				}
				if (body.has("accept") && body.get("accept").getAsBoolean()) {
					set(FRIENDS, me.uuid()).add(from);
					set(FRIENDS, from).add(me.uuid());
				}
				ok(ex);
			}
			case "remove" -> {
				String friend = str(body, "uuid");
				if (friend == null || !set(FRIENDS, me.uuid()).remove(friend)) {
					fail(ex, 404, "They're not your friend");
					return;
				}
				set(FRIENDS, friend).remove(me.uuid());
				ok(ex);
			}
			default -> fail(ex, 404, "unknown call");
		}
	}

	/** The player's set in the map, made when missing. */
	private static Set<String> set(Map<String, Set<String>> map, String uuid) {
		return map.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet());
	}

	private static void party(HttpExchange ex, Backend.Account me, String action, JsonObject body) throws IOException {
		Party p = partyOf(me.uuid());
		String uuid = str(body, "uuid");
		switch (action) {
			case "create" -> {
				if (p != null) {
					fail(ex, 409, "You're already in a party - leave it first");
					return;
				}
				start(me);
			}
			case "invite" -> {
				if (uuid == null || !FRIENDS.getOrDefault(me.uuid(), Set.of()).contains(uuid)) {
					fail(ex, 403, "You can only invite friends");
					return;
				}
				if (p == null) p = start(me);
				if (p.members.contains(uuid)) {
					fail(ex, 409, NAMES.get(uuid) + " is already in the party");
					return;
				}
				p.invited.put(uuid, me.uuid());
				push(uuid, "party_invite", invite(p, uuid));
			}
			case "respond" -> {
				Party q = PARTIES.get(String.valueOf(str(body, "party")));
				if (q == null || q.invited.remove(me.uuid()) == null) {
					fail(ex, 404, "That invite is gone");
					return;
				}
				if (body.has("accept") && body.get("accept").getAsBoolean()) {
					if (p != null) leave(p, me.uuid());
					q.members.add(me.uuid());
					system(q, me.name() + " joined the party");
				}
			}
			case "leave" -> {
				if (p == null) {
					fail(ex, 409, "You're not in a party");
					return;
				}
				leave(p, me.uuid());
			}
			case "chat" -> {
				String text = str(body, "text");
				if (p == null || text == null || text.isBlank()) {
					fail(ex, p == null ? 409 : 400, p == null ? "You're not in a party" : "The message is empty");
					return;
				}
				JsonObject line = line("chat", text.strip());
				line.addProperty("from", me.uuid());
				line.addProperty("name", me.name());
				add(p, line);
			}
			case "kick", "transfer", "sync", "launch" -> {
				if (p == null || !p.leader.equals(me.uuid())) {
					fail(ex, 403, "Only the party leader can do that");
					return;
				}
				if (action.equals("kick") && p.invited.remove(uuid) == null) {
					if (uuid == null || uuid.equals(me.uuid()) || !p.members.remove(uuid)) {
						fail(ex, 404, "They're not in the party");
						return;
					}
					system(p, NAMES.get(uuid) + " was removed from the party");
				} else if (action.equals("transfer")) {
					if (!p.members.contains(uuid)) {
						fail(ex, 404, "They're not in the party");
						return;
					}
					p.leader = uuid;
					// The shared mods are the old leader's: the handover ends the sync.
					p.sync = null;
					system(p, NAMES.get(uuid) + " leads the party now");
				} else if (action.equals("sync")) {
					p.sync = body.has("sync") && body.get("sync").isJsonObject() ? body.getAsJsonObject("sync").deepCopy() : null;
					if (p.sync != null) p.sync.addProperty("setAt", System.currentTimeMillis());
				} else if (action.equals("launch")) {
					JsonObject data = new JsonObject();
					data.addProperty("party", p.id);
					data.addProperty("leaderName", me.name());
					if (str(body, "server") != null) data.addProperty("server", str(body, "server"));
					for (String m : p.members) if (!m.equals(me.uuid())) push(m, "party_launch", data);
				}
			}
			default -> {
				fail(ex, 404, "unknown call");
				return;
			}
		}
		ok(ex);
	}

	/** POST a profile: answers its code. GET /profiles/{code}: the profile. */
	private static void profiles(HttpExchange ex) throws IOException {
		if ("POST".equals(ex.getRequestMethod())) {
			Backend.Account me = Backend.require(ex);
			if (me == null) return;
			JsonObject profile = StubServer.json(ex).getAsJsonObject();
			if (str(profile, "name") == null || str(profile, "minecraft") == null) {
				fail(ex, 400, "A profile needs a name and a game version");
				return;
			}
			profile.addProperty("by", me.name());
			String code;
			do {
				code = "VELO-" + code(6);
			} while (SHARES.containsKey(code));
			SHARES.put(code, new Share(profile, System.currentTimeMillis() + SHARE_MILLIS));
			StubServer.send(ex, 200, Map.of("code", code));
			return;
		}
		String path = ex.getRequestURI().getPath();
		Share share = SHARES.get(path.substring(path.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT));
		if (share == null || share.expiresAt() < System.currentTimeMillis()) {
			fail(ex, 404, "No profile has that code");
			return;
		}
		StubServer.send(ex, 200, share.profile());
	}

	private static Party start(Backend.Account me) {
		Party p = new Party();
		p.leader = me.uuid();
		p.members.add(me.uuid());
		PARTIES.put(p.id, p);
		system(p, me.name() + " started the party");
		return p;
	}

	/** The lead passes to the next member; the last one out ends the party. */
	private static void leave(Party p, String uuid) {
		p.members.remove(uuid);
		if (p.members.isEmpty()) {
			PARTIES.remove(p.id);
			return;
		}
		if (p.leader.equals(uuid)) p.leader = p.members.getFirst();
		system(p, NAMES.get(uuid) + " left the party");
	}

	private static Party partyOf(String uuid) {
		for (Party p : PARTIES.values()) if (p.members.contains(uuid)) return p;
		return null;
	}

	private static boolean online(String uuid) {
		return System.currentTimeMillis() - SEEN.getOrDefault(uuid, 0L) < ONLINE_MILLIS;
	}

	private static JsonObject activity(String uuid) {
		JsonObject a = ACTIVITY.get(uuid);
		if (a != null) return a;
		a = new JsonObject();
		a.addProperty("kind", "launcher");
		return a;
	}

	private static JsonObject json(Party p) {
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		o.addProperty("leader", p.leader);
		JsonArray members = new JsonArray();
		for (String uuid : p.members) {
			JsonObject m = new JsonObject();
			m.addProperty("uuid", uuid);
			m.addProperty("name", NAMES.get(uuid));
			m.addProperty("leader", uuid.equals(p.leader));
			m.addProperty("online", online(uuid));
			m.addProperty("activity", str(activity(uuid), "kind"));
			m.addProperty("detail", str(activity(uuid), "detail"));
			members.add(m);
		}
		o.add("members", members);
		JsonArray invited = new JsonArray();
		for (String uuid : p.invited.keySet()) {
			JsonObject m = new JsonObject();
			m.addProperty("uuid", uuid);
			m.addProperty("name", NAMES.get(uuid));
			invited.add(m);
		}
		o.add("invited", invited);
		o.add("chat", p.chat.deepCopy());
		o.add("sync", p.sync);
		return o;
	}

	private static JsonObject invite(Party p, String to) {
		JsonObject o = new JsonObject();
		o.addProperty("party", p.id);
		o.addProperty("from", p.invited.get(to));
		o.addProperty("fromName", NAMES.get(p.invited.get(to)));
		o.addProperty("leaderName", NAMES.get(p.leader));
		o.addProperty("members", p.members.size());
		return o;
	}

	private static JsonObject line(String kind, String text) {
		JsonObject line = new JsonObject();
		line.addProperty("kind", kind);
		line.addProperty("text", text);
		line.addProperty("time", System.currentTimeMillis());
		return line;
	}

	private static void system(Party p, String text) {
		add(p, line("system", text));
	}

	/** Keeps the newest 100 lines. */
	private static void add(Party p, JsonObject line) {
		p.chat.add(line);
		if (p.chat.size() > 100) p.chat.remove(0);
	}

	/** Queues an event for every open session of the player. */
	private static void push(String uuid, String type, JsonObject data) {
		JsonObject event = new JsonObject();
		event.addProperty("type", type);
		event.add("data", data);
		Backend.SESSIONS.forEach((token, account) -> {
			if (account.uuid().equals(uuid)) QUEUES.computeIfAbsent(token, t -> new JsonArray()).add(event);
		});
	}

	private static String code(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
		return sb.toString();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static void ok(HttpExchange ex) throws IOException {
		StubServer.send(ex, 200, Map.of());
	}

	private static void fail(HttpExchange ex, int status, String error) throws IOException {
		StubServer.send(ex, status, Map.of("error", error));
	}
}
