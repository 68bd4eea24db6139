package net.bravovan.stubs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stands in for the backend's doctor rules ({@code /backend/v1/doctor}): the crash rules the team
 * approved (one seed rule), and the fixes players found on their own, kept for the team's review.
 */
public final class DoctorRules {
	/** Candidate fixes sent in, newest last, each with the sender's uuid. */
	static final List<JsonObject> LEARNED = new CopyOnWriteArrayList<>();

	private DoctorRules() {}

	static void install(StubServer s) {
		s.route("/backend/v1/doctor/rules", ex -> {
			JsonObject out = new JsonObject();
			out.add("rules", rules());
			StubServer.send(ex, 200, out);
		});
		s.route("/backend/v1/doctor/learned", ex -> {
			if (!"POST".equals(ex.getRequestMethod())) {
				StubServer.send(ex, 405, Map.of("error", "POST only"));
				return;
			}
			Backend.Account me = Backend.require(ex);
			if (me == null) return;
			JsonObject body = StubServer.json(ex).getAsJsonObject();
			if (!body.has("signature") || !body.has("diff")) {
				StubServer.send(ex, 400, Map.of("error", "a learned fix needs a signature and a diff"));
				return;
			}
			body.addProperty("from", me.uuid());
			LEARNED.add(body);
			StubServer.send(ex, 200, Map.of("queued", LEARNED.size()));
		});
	}

	/** The approved rules: a lantern renderer crash, fixed by updating the mod. */
	private static JsonArray rules() {
		JsonObject action = new JsonObject();
		action.addProperty("op", "update");
		action.addProperty("mod", "lantern");
		action.addProperty("name", "Lantern Light");
		JsonArray actions = new JsonArray();
		actions.add(action);
		JsonObject rule = new JsonObject();
		rule.addProperty("id", "lantern-renderer");
		rule.addProperty("pattern", "LanternLightRenderer");
		rule.addProperty("title", "Lantern Light crashed the renderer");
		rule.addProperty("detail", "Older Lantern Light builds crash while drawing held light. Its update fixes it.");
		rule.addProperty("fixLabel", "Update Lantern Light");
		rule.add("actions", actions);
		JsonArray rules = new JsonArray();
		rules.add(rule);
		return rules;
	}
}
