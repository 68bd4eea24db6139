package net.bravovan.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the Fabric Loader meta servers (Fabric's, and Ornithe's for the oldest game
 * versions): the list of loader builds for a game version, newest first, with their stable flag.
 * An unknown game version gets an empty list, as on the real servers.
 */
final class FabricMeta {
	private static final Set<String> GAMES = Set.of("1.8.9", "1.9.4", "1.21.1", "1.21.10", "1.21.11", "26.1", "26.2", "26.3");
	/** Loader builds, newest first: version to stable. */
	private static final Map<String, Boolean> LOADERS = new LinkedHashMap<>();

	static {
		LOADERS.put("0.20.0-beta.1", false);
		LOADERS.put("0.19.6", true);
		LOADERS.put("0.19.5", true);
		LOADERS.put("0.19.3", true);
		LOADERS.put("0.18.4", true);
	}

	private FabricMeta() {}

	static void install(StubServer s) {
		s.route("/fabric-meta/v2/versions/loader/", ex -> list(ex, "/fabric-meta/v2/versions/loader/"));
		s.route("/ornithe-meta/v3/versions/fabric-loader/", ex -> list(ex, "/ornithe-meta/v3/versions/fabric-loader/"));
		s.prop("velo.fabricMeta", s.base + "/fabric-meta");
		s.prop("velo.ornitheMeta", s.base + "/ornithe-meta");
	}

	private static void list(HttpExchange ex, String prefix) throws java.io.IOException {
		String game = ex.getRequestURI().getPath().substring(prefix.length());
		List<Map<String, Object>> out = new ArrayList<>();
		if (GAMES.contains(game)) {
			// Each entry here carries only the loader's version and stable flag, unlike Fabric's
			// meta, whose entries also hold intermediary and launcherMeta objects and the loader's
			// build, maven and separator fields.
			LOADERS.forEach((version, stable) -> out.add(Map.of("loader", Map.of("version", version, "stable", stable))));
		}
		StubServer.send(ex, 200, out);
	}
}
