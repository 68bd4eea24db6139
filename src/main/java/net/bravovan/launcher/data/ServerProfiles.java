/*
 * Asks the backend for the mod rules of a server address, reads the installed mods' ids from the
 * jars in a profile's mods folder, and compares the two. check() runs fetch() and then mods().
 * Rules are matched on lower-cased ids, so case never matters. The profile ids of servers the
 * player chose to hide are kept as a JSON array in the config folder; hidden() reads that array on
 * every check and hide() appends to it.
 */
package net.bravovan.launcher.data;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.social.LauncherSocial;

/**
 * The mod rules servers set, as the backend collects them: per server the mods it forbids and
 * the mods it recommends. Before a connect the launcher checks a profile's mods against them.
 */
public final class ServerProfiles {
	/**
	 * Five seconds to connect; each request also sets its own overall timeout on top of this.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	/** A server's rules and a note from its team. */
	public record Profile(String id, String name, String note, List<Rule> forbidden, List<Rule> recommended) {}

	/** One rule: what the player reads, and the mod ids it covers. */
	public record Rule(String label, List<String> mods) {}

	/** An installed mod a rule forbids: the mod's name, the rule's label and the mod's file. */
	public record Hit(String modName, String rule, Path file) {}

	/** What a check found: forbidden mods that are on, recommended ones that are missing. */
	public record Check(Profile profile, List<Hit> forbidden, List<Rule> missing) {}

	private ServerProfiles() {}

	/**
	 * Checks the mods that are on in {@code modsDir} against the rules of {@code server}
	 * ("host[:port]"). Null when there is nothing to warn about: the server sets no rules, its
	 * warnings are hidden, the mods keep to them, or the backend can't be reached. Blocks on the net.
	 */
	public static Check check(String server, Path modsDir) {
		Profile profile = fetch(server);
		if (profile == null || hidden().contains(profile.id())) return null;
		Map<String, Mod> mods = mods(modsDir);
		List<Hit> forbidden = new ArrayList<>();
		for (Rule rule : profile.forbidden()) {
			for (String id : rule.mods()) {
				// Every installed mod a rule lists gives its own Hit, so a rule that names two
				// installed mods yields two hits.
				Mod mod = mods.get(id.toLowerCase(Locale.ROOT));
				if (mod != null) forbidden.add(new Hit(mod.name(), rule.label(), mod.file()));
			}
		}
		// A recommended rule counts as missing only when none of its mods is installed: a rule
		// listing mods a and b is met by either one.
		List<Rule> missing = profile.recommended().stream()
				.filter(rule -> rule.mods().stream().noneMatch(id -> mods.containsKey(id.toLowerCase(Locale.ROOT))))
				.toList();
		return forbidden.isEmpty() && missing.isEmpty() ? null : new Check(profile, forbidden, missing);
	}

	/** No more warnings about this server's rules. */
	public static synchronized void hide(String profileId) {
		// Reads the current list and rewrites the whole file with the id appended. An unreadable
		// file reads as empty, so it gets rewritten holding only this id.
		List<String> ids = new ArrayList<>(hidden());
		if (ids.contains(profileId)) return;
		ids.add(profileId);
		JsonArray out = new JsonArray();
		ids.forEach(out::add);
		try {
			Files.createDirectories(hiddenFile().getParent());
			Files.writeString(hiddenFile(), out.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LauncherLog.warn("Couldn't save the hidden server rules", e);
		}
	}

	private static Path hiddenFile() {
		return VeloPaths.config().resolve("server-rules-hidden.json");
	}

	private static synchronized List<String> hidden() {
		try {
			// A file that is missing, unreadable, not an array or holds non-strings reads as no
			// hidden servers.
			if (!Files.exists(hiddenFile())) return List.of();
			List<String> ids = new ArrayList<>();
			JsonParser.parseString(Files.readString(hiddenFile(), StandardCharsets.UTF_8)).getAsJsonArray()
					.forEach(e -> ids.add(e.getAsString()));
			return ids;
		} catch (IOException | RuntimeException e) {
			return List.of();
		}
	}

	/** The server's rules from the backend; null when it has none or can't be reached. */
	private static Profile fetch(String server) {
		try {
			// The address is form-encoded into the query, so host:25565 travels as host%3A25565.
			// The whole request may take eight seconds.
			HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(LauncherSocial.baseUrl()
					+ "/v1/servers/rules?address=" + URLEncoder.encode(server, StandardCharsets.UTF_8)))
					.timeout(Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofString());
			// Any status other than 200 gives null without reading the body.
			if (r.statusCode() != 200) return null;
			JsonElement p = JsonParser.parseString(r.body()).getAsJsonObject().get("profile");
			// A body without a "profile" object, such as one with "profile": null, means the
			// server sets no rules.
			if (p == null || !p.isJsonObject()) return null;
			JsonObject o = p.getAsJsonObject();
			// The id and name are required: a missing one throws, and the catch below turns that
			// into null. The note may be absent or JSON null.
			return new Profile(o.get("id").getAsString(), o.get("name").getAsString(),
					o.has("note") && !o.get("note").isJsonNull() ? o.get("note").getAsString() : null,
					rules(o, "forbidden"), rules(o, "recommended"));
		} catch (IOException | RuntimeException e) {
			// Malformed JSON and any missing field in a rule also land here, so one bad rule drops
			// the whole profile and nothing is warned about.
			LauncherLog.info("No server rules for " + server + ": " + e);
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller's thread still sees it.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private static List<Rule> rules(JsonObject profile, String key) {
		List<Rule> out = new ArrayList<>();
		// An absent list means no rules of that kind. Each rule needs a "label" and a "mods" array
		// of strings.
		if (!profile.has(key)) return out;
		for (JsonElement e : profile.getAsJsonArray(key)) {
			JsonObject rule = e.getAsJsonObject();
			List<String> mods = new ArrayList<>();
			rule.getAsJsonArray("mods").forEach(m -> mods.add(m.getAsString()));
			out.add(new Rule(rule.get("label").getAsString(), List.copyOf(mods)));
		}
		return out;
	}

	private record Mod(String name, Path file) {}

	/** The mods that are on (".jar"), by their lower-case mod id from fabric.mod.json. */
	private static Map<String, Mod> mods(Path modsDir) {
		Map<String, Mod> out = new HashMap<>();
		if (!Files.isDirectory(modsDir)) return out;
		try (Stream<Path> files = Files.list(modsDir)) {
			// Only files ending in ".jar" count, case-sensitively, so a jar renamed with another
			// suffix is treated as switched off.
			for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".jar")).toList()) {
				try (ZipFile zip = new ZipFile(file.toFile())) {
					var entry = zip.getEntry("fabric.mod.json");
					// A jar without fabric.mod.json at its root is not counted as a mod.
					if (entry == null) continue;
					JsonObject meta = JsonParser.parseString(new String(zip.getInputStream(entry).readAllBytes(),
							StandardCharsets.UTF_8)).getAsJsonObject();
					String id = meta.get("id").getAsString();
					String name = meta.has("name") ? meta.get("name").getAsString() : id;
					// Mods are keyed by lower-cased id; when two jars declare the same id, the
					// later one in listing order replaces the earlier.
					out.put(id.toLowerCase(Locale.ROOT), new Mod(name, file));
				} catch (IOException | RuntimeException unreadable) {
					// Not a mod that can be told apart; no rule covers it.
				}
			}
		} catch (IOException e) {
			LauncherLog.info("Couldn't list " + modsDir + ": " + e);
		}
		return out;
	}
}
