/*
 * Builds the aura catalog by merging a fixed list of aura ids with the backend's "aura" items, and
 * keeps the equipped aura and each aura's tuned settings in one account JSON file. Every catalog
 * lookup rebuilds the full list from the backend items, so results follow the latest backend data.
 * The equipped id and the per-aura settings share that file: each save reads the whole object,
 * changes one key and writes it back, then runs the registered listeners.
 */
package net.bravovan.launcher.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.bravovan.velo.client.cosmetics.aura.AuraEffects;

/** Auras - the particle rigs with their store names and prices, overridable by the backend. */
public final class AuraCatalog {
	private AuraCatalog() {}

	/**
	 * The id is the bare aura id; the store item id and the effect kind are both derived from it.
	 */
	public record AuraType(String id, String name, String description, int price, boolean inStore, String accent) {
		public String itemId() { return ITEM_PREFIX + id; }
		public AuraEffects.Kind kind() { return AuraEffects.kind(id); }
	}

	/**
	 * Prefixed onto an aura id to form its store item id, e.g. "ember" becomes "aura_ember";
	 * backend matching and ownership checks both use the prefixed form.
	 */
	public static final String ITEM_PREFIX = "aura_";

	/** The aura ids, in catalog order. */
	public static final List<String> IDS = List.of(
		"orbit", "ember", "frost", "void", "storm", "matrix", "inferno", "bloom",
		"heartbeat", "aurora", "hologram", "festive", "seraph", "sakura",
		"galaxy", "crystal", "soul", "butterfly", "bass", "firework", "dragon", "ribbon", "raincloud", "koi", "blades", "lantern", "chrono", "pyjama", "lucky");

	/** Fallback {name, description} per aura, used when the backend doesn't list it. */
	private static final Map<String, String[]> FALLBACK = Map.ofEntries(
		Map.entry("orbit", new String[]{"Celestial Orbit", "Three tilted rings of stars circle you, each trailing a comet tail."}),
		Map.entry("ember", new String[]{"Ember Spiral", "Embers spiral up from your feet in a double helix and drift away as you move."}),
		Map.entry("frost", new String[]{"Frost Halo", "A crown of glittering ice above your head and soft snow falling all around you."}),
		Map.entry("void", new String[]{"Void Rift", "A pulsing rune circle at your feet pulls dark wisps in from all around."}),
		Map.entry("storm", new String[]{"Storm Sparks", "Lightning arcs crackle around your body and throw off bright sparks."}),
		Map.entry("matrix", new String[]{"Code Rain", "Glowing green code rains down a cylinder of light around you - digits and glyphs flicker as they fall."}),
		Map.entry("inferno", new String[]{"Inferno", "A roaring column of fire licks up around you, white-hot at your feet, throwing sparks into the air."}),
		Map.entry("bloom", new String[]{"Bloom", "Vines spiral up around you, leaf out and burst into glowing flowers while fireflies blink and petals drift down."}),
		Map.entry("heartbeat", new String[]{"Heartbeat", "A ring of hearts pulses to a heartbeat around you as more hearts float up and fade."}),
		Map.entry("aurora", new String[]{"Aurora", "Northern-lights curtains wave around you in green, cyan and violet, with stars rising through them."}),
		Map.entry("hologram", new String[]{"Hologram", "A hexagon plate glows under you while scan rings sweep up your body, data glyphs orbit and bits of light rise."}),
		Map.entry("festive", new String[]{"Festive", "A garland of Christmas lights spirals up around you, baubles circle, a star shines above and snow drifts down."}),
		Map.entry("seraph", new String[]{"Seraph", "A golden halo floats above your head, soft light falls around you and glowing feathers drift down, rocking as they fall."}),
		Map.entry("sakura", new String[]{"Sakura Storm", "Cherry-blossom petals whirl up around you in a spiral of wind while blossoms circle your feet."}),
		Map.entry("galaxy", new String[]{"Galaxy", "A spiral galaxy turns at your feet - star arms, glowing nebula clouds, rising star dust and shooting stars overhead."}),
		Map.entry("crystal", new String[]{"Amethyst", "Crystals float around you, slowly turning and flashing in the light, shedding sparkles over a ring of small crystals."}),
		Map.entry("soul", new String[]{"Soulfire", "Soul flames circle you like will-o'-wisps, trailing ghostly smoke above a ring of flickering blue flames."}),
		Map.entry("butterfly", new String[]{"Butterflies", "Glowing butterflies flutter around you on looping paths, wings beating, dropping glitter as they fly."}),
		Map.entry("bass", new String[]{"Bass Drop", "An equalizer ring bounces around your feet to a beat - every kick sends a shockwave across the ground."}),
		Map.entry("firework", new String[]{"Fireworks", "Rockets launch around you and burst overhead into peonies, rings and golden willows that crackle as they fall."}),
		Map.entry("dragon", new String[]{"Yin & Yang", "Two spirit dragons, one of light and one of shadow, chase each other around you above a turning yin-yang, breathing sparks."}),
		Map.entry("ribbon", new String[]{"Silk Ribbons", "Ribbons of light twist and ripple around you like a dancer's silk, shedding shimmering dust."}),
		Map.entry("raincloud", new String[]{"Rain Cloud", "A little rain cloud follows you around - rain splashes at your feet and now and then a lightning bolt strikes beside you."}),
		Map.entry("koi", new String[]{"Koi Pond", "A glowing pond spreads at your feet - koi circle through it, lily pads drift and ripples spread across the water."}),
		Map.entry("blades", new String[]{"Spirit Blades", "Spectral swords hover tip-down in a ring around you, and one by one dive into the ground in a burst of sparks."}),
		Map.entry("lantern", new String[]{"Sky Lanterns", "Paper sky lanterns rise glowing around you from a ring of flickering tea lights."}),
		Map.entry("chrono", new String[]{"Timekeeper", "A clock dial turns at your feet with its hands sweeping round, gyroscope rings spin around you and gears turn above your shoulders."}),
		Map.entry("pyjama", new String[]{"Pyjama", "Bedtime: a crescent moon rocks over your head, a ring of stars twinkles round it, sleepy Zzz float up and little clouds drift at your feet - in any colour you like."}),
		Map.entry("lucky", new String[]{"Lucky", "Clover Isle's lucky blocks circle you and pop in showers of spinning gold coins, gold dust rising over a golden glow."}));

	/**
	 * Pretty printing keeps the saved settings file readable by hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Every aura in {@link #IDS}. A backend entry overrides name, description, price, store
	 * visibility and accent; an aura the backend doesn't list keeps its built-in text, costs
	 * 2000 and stays out of the store.
	 */
	public static List<AuraType> all() {
		// Fetched once per call and then scanned once per aura id below.
		List<JsonObject> server = WingsCatalog.serverItems("aura");
		List<AuraType> out = new ArrayList<>();
		for (String id : IDS) {
			// Takes the first backend item whose id equals the prefixed aura id; backend items
			// with other ids are never added to the list.
			JsonObject o = server.stream()
				.filter(i -> (ITEM_PREFIX + id).equals(i.get("id").getAsString()))
				.findFirst().orElse(null);
			// The default accent is always computed, even when the backend supplies one, because
			// it is also the fallback passed to str below; an accent value such as 0x3fa9f5
			// formats as "#3fa9f5".
			String accent = String.format("#%06x",
				net.bravovan.velo.client.cosmetics.aura.AuraEffects.accent(
					net.bravovan.velo.client.cosmetics.aura.AuraEffects.kind(id),
					net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings.DEFAULT));
			// FALLBACK holds an entry for each of the 29 ids in IDS, so this lookup is never null
			// for them.
			String[] fallback = FALLBACK.get(id);
			if (o == null) {
				out.add(new AuraType(id, fallback[0], fallback[1], 2_000, false, accent));
				continue;
			}
			// Each backend field is optional: a missing or null name or description keeps the
			// built-in text, a missing price means 2000, and the aura is in the store only when
			// inStore is present and true.
			out.add(new AuraType(id,
				str(o, "name", fallback[0]), str(o, "description", fallback[1]),
				o.has("price") ? o.get("price").getAsInt() : 2_000,
				o.has("inStore") && o.get("inStore").getAsBoolean(),
				str(o, "accent", accent)));
		}
		return out;
	}

	/** The auras marked as in the store. */
	public static List<AuraType> forSale() {
		// Filters a freshly built catalog, so a backend change is reflected on the next call.
		return all().stream().filter(AuraType::inStore).toList();
	}

	/**
	 * Only ids in IDS can match; a backend item with an unknown id is not found here.
	 */
	public static Optional<AuraType> byId(String id) {
		return all().stream().filter(a -> a.id().equals(id)).findFirst();
	}

	/**
	 * Ownership is checked under the prefixed store item id.
	 */
	public static boolean owns(String id) {
		return StoreOwnership.owns(ITEM_PREFIX + id);
	}

	private static java.nio.file.Path file() {
		return VeloPaths.accountConfig("cosmetics-aura.json");
	}

	/**
	 * A missing file, or one that can't be read or parsed, yields an empty object; a save that
	 * follows then writes from that empty object, so any other keys in an unparseable file are
	 * replaced.
	 */
	private static JsonObject read() {
		try {
			if (Files.exists(file())) {
				return JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (Exception ignored) {}
		return new JsonObject();
	}

	/**
	 * Directories are created before writing; a failure is rethrown unchecked, so the caller sees
	 * it and the listeners after the write are not run.
	 */
	private static void write(JsonObject o) {
		try {
			VeloPaths.ensureDirectories();
			Files.writeString(file(), GSON.toJson(o), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException("Couldn't save the aura settings", e);
		}
	}

	/** The equipped aura id, or null when none is worn. */
	public static String equipped() {
		// The tour aura overrides the saved choice only when both system properties are set.
		if (System.getProperty("velo.tourAura") != null && System.getProperty("velo.launcherTour") != null) return System.getProperty("velo.tourAura");
		JsonObject o = read();
		// An absent key and an explicit JSON null both mean no aura is worn.
		return o.has("auraId") && !o.get("auraId").isJsonNull() ? o.get("auraId").getAsString() : null;
	}

	public static void equip(String id) {
		JsonObject o = read();
		// Unequipping stores an explicit JSON null rather than removing the key; equipped() treats
		// both the same way.
		if (id == null) o.add("auraId", com.google.gson.JsonNull.INSTANCE); else o.addProperty("auraId", id);
		write(o);
		// Listeners run only after the write succeeded, on the caller's thread.
		SETTINGS_LISTENERS.forEach(Runnable::run);
	}

	/** This aura's own tuned settings, defaults when it was never touched. */
	public static net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings settings(String id) {
		JsonObject o = read();
		// A perAura value that isn't an object, or that lacks this id, falls through to the
		// defaults.
		if (o.has("perAura") && o.get("perAura").isJsonObject()
			&& o.getAsJsonObject("perAura").has(id)) {
			JsonObject s = o.getAsJsonObject("perAura").getAsJsonObject(id);
			// Each missing field defaults on its own: size, speed and density to 1, color to 0.
			return new net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings(
				f(s, "size", 1f), f(s, "speed", 1f), f(s, "density", 1f),
				s.has("color") ? s.get("color").getAsInt() : 0);
		}
		return net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings.DEFAULT;
	}

	/** Run after the equipped aura or an aura's settings are saved. */
	public static final java.util.List<Runnable> SETTINGS_LISTENERS =
		new java.util.concurrent.CopyOnWriteArrayList<>();

	public static void setSettings(String id,
		net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings settings) {
		// Reads the whole file so that the equipped id and the other auras' entries survive the
		// rewrite.
		JsonObject o = read();
		// A perAura value that isn't an object is replaced by a new one.
		JsonObject per = o.has("perAura") && o.get("perAura").isJsonObject()
			? o.getAsJsonObject("perAura") : new JsonObject();
		// Null or default settings remove the entry instead of storing it, so the file only holds
		// tuned auras and settings() then returns DEFAULT for this id.
		if (settings != null && !settings.equals(net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings.DEFAULT)) {
			JsonObject s = new JsonObject();
			s.addProperty("size", settings.size());
			s.addProperty("speed", settings.speed());
			s.addProperty("density", settings.density());
			s.addProperty("color", settings.color());
			per.add(id, s);
		} else per.remove(id);
		o.add("perAura", per);
		write(o);
		SETTINGS_LISTENERS.forEach(Runnable::run);
	}

	/**
	 * Absent or null keys use the fallback; a value that isn't a number fails in getAsFloat.
	 */
	private static float f(JsonObject o, String key, float fallback) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsFloat() : fallback;
	}

	/**
	 * Absent or null keys use the fallback, so a backend sending null for a field keeps the
	 * built-in value.
	 */
	private static String str(JsonObject o, String key, String fallback) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
	}
}
