package net.bravovan.stubs;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the backend's server rules: the mod rules collected per server address.
 * {@code GET /backend/v1/servers/rules?address=host[:port]} answers {profile} (null when that
 * server sets none). Seed: the partner server ({@code velo.partnerServer}) forbids freecams and
 * recommends Sodium.
 */
final class ServerRules {
	/** A server's rules by its address. */
	private static final Map<String, JsonObject> RULES = new ConcurrentHashMap<>();

	private ServerRules() {}

	static void install(StubServer s) {
		JsonObject isles = new JsonObject();
		isles.addProperty("id", "isles");
		isles.addProperty("name", "Sky Isles");
		isles.addProperty("note", "Minimaps are fine.");
		JsonArray forbidden = new JsonArray();
		forbidden.add(rule("Freecam", "freecam", "freecam-fabric"));
		isles.add("forbidden", forbidden);
		JsonArray recommended = new JsonArray();
		recommended.add(rule("Sodium", "sodium"));
		isles.add("recommended", recommended);
		RULES.put(normal(s.props().get("velo.partnerServer")), isles);
		s.route("/backend/v1/servers/rules", ServerRules::handle);
	}

	private static JsonObject rule(String label, String... mods) {
		JsonObject r = new JsonObject();
		r.addProperty("label", label);
		JsonArray ids = new JsonArray();
		for (String id : mods) ids.add(id);
		r.add("mods", ids);
		return r;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String address = normal(StubServer.query(ex).getOrDefault("address", ""));
		JsonObject out = new JsonObject();
		JsonObject profile = RULES.get(address);
		out.add("profile", profile == null ? null : profile.deepCopy());
		StubServer.send(ex, 200, out);
	}

	/** "Host:port" in lower case; the game's default port when none is given. */
	private static String normal(String address) {
		String a = address.strip().toLowerCase(Locale.ROOT);
		return a.indexOf(':') < 0 ? a + ":25565" : a;
	}
}
