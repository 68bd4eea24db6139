package net.bravovan.stubs;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the launcher's backend, the game's own server: a plain replacement that lets the
 * launcher run. This part opens backend sessions for signed-in players (their game access token
 * is checked against {@link Accounts}); the other backend parts add their routes under
 * {@code /backend/v1/} and find the caller with {@link #who}.
 */
public final class Backend {
	public record Account(String uuid, String name) {}

	/** Backend session token to its account. */
	static final Map<String, Account> SESSIONS = new ConcurrentHashMap<>();

	private Backend() {}

	static void install(StubServer s) {
		s.route("/backend/v1/session", ex -> {
			JsonObject body = StubServer.json(ex).getAsJsonObject();
			String[] who = body.has("accessToken") ? Accounts.who(body.get("accessToken").getAsString()) : null;
			if (who == null) {
				StubServer.send(ex, 401, Map.of("error", "not signed in"));
				return;
			}
			StubServer.send(ex, 200, Map.of("token", open(new Account(who[0], who[1])), "uuid", who[0], "name", who[1]));
		});
		s.prop("velo.backend", s.base + "/backend");
	}

	/** Opens a session for the account and returns its token. */
	public static String open(Account account) {
		String token = UUID.randomUUID().toString();
		SESSIONS.put(token, account);
		return token;
	}

	/** The account whose bearer token came with the request, or null. */
	public static Account who(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth == null || !auth.startsWith("Bearer ") ? null : SESSIONS.get(auth.substring(7));
	}

	/** Answers 401 and returns null when the caller isn't signed in. */
	static Account require(HttpExchange ex) throws IOException {
		Account a = who(ex);
		if (a == null) StubServer.send(ex, 401, Map.of("error", "not signed in"));
		return a;
	}
}
