package net.bravovan.launcher.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bravovan.velo.client.cosmetics.wear.WearTint;

/**
 * Bodywear catalog read from the server's wear items, plus the locally saved
 * per-slot equips and per-item tint, offset and depth.
 */
public final class WearCatalog {

	/**
	 * Prepended to a catalog id to get the store item id. WearType ids are stored without it.
	 */
	public static final String ITEM_PREFIX = "wear_";

	/** Slot order as worn, identifiers the wire uses. */
	public static final List<String> SLOTS =
			List.of("head", "ears", "face", "mask", "neck", "wrist", "feet", "back");

	/** Readable names, index-matched to {@link #SLOTS}. */
	public static final List<String> SLOT_NAMES =
			List.of("Hats", "Ears", "Glasses", "Masks", "Neck", "Watches", "Shoes", "Back");

	/** Icon names, index-matched to {@link #SLOTS}. */
	public static final List<String> SLOT_ICONS =
			List.of("hat", "ears", "glasses", "mask", "necklace", "watch", "shoe", "backpack");

	/** Slots whose items can also be moved forward/back. */
	public static boolean depthAdjustable(String slot) {
		return "face".equals(slot) || "mask".equals(slot);
	}

	/** Slots whose items can be moved at all. */
	public static boolean adjustable(String slot) {
		return "face".equals(slot) || "mask".equals(slot) || "back".equals(slot);
	}

	/**
	 * Bound for both offset and depth in each direction, in pixels.
	 */
	public static final int MAX_OFFSET = 8;

	/** One wearable from the catalog: identity plus the model declaration. */
	public record WearType(String id, String name, String description, String slot,
			String bone, String mirrorBone, int price, boolean inStore, String accent,
			Map<String, String> files) {

		/** Store ownership id. */
		public String itemId() {
			return ITEM_PREFIX + id;
		}

		/** Only items with a mask file take a tint. */
		public boolean tintable() {
			return files.containsKey("mask");
		}
	}

	/** One worn wearable as the preview draws it — id plus the tint code (0 = none). */
	public record Worn(String id, int color, int offset, int depth) {}

	/** Saved equips per slot and per-item tint and placement. */
	private record State(Map<String, String> slots, Map<String, Integer> colors,
			/** Per-item vertical offset (0 = none). */
			Map<String, Integer> offsets,
			/** Per-item depth (0 = none). */
			Map<String, Integer> depths) {}
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private WearCatalog() {
	}

	/**
	 * The wearable catalog, read from the server's wear items; entries without a
	 * {@code wear_} id or a slot are skipped.
	 */
	public static List<WearType> all() {
		List<WearType> out = new ArrayList<>();
		for (JsonObject o : WingsCatalog.serverItems("wear")) {
			String full = o.get("id").getAsString();
			if (!full.startsWith(ITEM_PREFIX) || !o.has("slot") || o.get("slot").isJsonNull()) continue;
			Map<String, String> files = new LinkedHashMap<>();
			if (o.has("files") && o.get("files").isJsonObject()) {
				o.getAsJsonObject("files").entrySet().forEach(e -> files.put(e.getKey(), e.getValue().getAsString()));
			}
			// Without a model object the bone defaults to "head" and there is no mirror bone.
			JsonObject model = o.has("model") && o.get("model").isJsonObject() ? o.getAsJsonObject("model") : new JsonObject();
			// The id is stored without the prefix. A missing name falls back to the full id, a
			// missing price to 0 and a missing inStore to false.
			out.add(new WearType(full.substring(ITEM_PREFIX.length()),
					str(o, "name", full), str(o, "description", ""),
					o.get("slot").getAsString(),
					str(model, "bone", "head"), str(model, "mirror", null),
					o.has("price") ? o.get("price").getAsInt() : 0,
					o.has("inStore") && o.get("inStore").getAsBoolean(),
					str(o, "accent", "#ff4d4d"), files));
		}
		return out;
	}

	/** One wearable by id, or empty. */
	public static Optional<WearType> byId(String id) {
		// Re-reads the whole catalog on every call. The id is expected without the prefix.
		return all().stream().filter(t -> t.id().equals(id)).findFirst();
	}

	public static boolean owns(String id) {
		// A null id counts as not owned.
		return id != null && StoreOwnership.owns(ITEM_PREFIX + id);
	}

	private static Path path() {
		return VeloPaths.accountConfig("cosmetics-wear.json");
	}

	private static State read() {
		try {
			State s = GSON.fromJson(Files.readString(path(), StandardCharsets.UTF_8), State.class);
			// Copies into mutable maps so callers can edit and write them back. Absent or null
			// maps become empty.
			return new State(
					s != null && s.slots() != null ? new LinkedHashMap<>(s.slots()) : new LinkedHashMap<>(),
					s != null && s.colors() != null ? new HashMap<>(s.colors()) : new HashMap<>(),
					s != null && s.offsets() != null ? new HashMap<>(s.offsets()) : new HashMap<>(),
					s != null && s.depths() != null ? new HashMap<>(s.depths()) : new HashMap<>());
		} catch (Exception e) {
			// A missing or unreadable file yields empty state, and the next write creates the
			// file.
			return new State(new LinkedHashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>());
		}
	}

	private static void write(State state) {
		try {
			Files.createDirectories(path().getParent());
			// Writing to a sibling temp file first means a failed write leaves the previous
			// settings file untouched.
			Path tmp = path().resolveSibling("cosmetics-wear.json.tmp");
			Files.writeString(tmp, GSON.toJson(state), StandardCharsets.UTF_8);
			Files.move(tmp, path(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new RuntimeException("Couldn't save your bodywear", e);
		}
		// Listeners run only after a successful save, on the calling thread.
		LISTENERS.forEach(Runnable::run);
	}

	/** What this slot displays: the catalog id, or null for none. */
	public static String equipped(String slot) {
		return read().slots().get(slot);
	}

	/** {@code null} id un-slots it (that's not gated: un-equipping is always allowed). */
	public static void equip(String slot, String id) {
		State s = read();
		// An unowned id leaves the slot unchanged but still writes and notifies.
		if (id == null) s.slots().remove(slot);
		else if (owns(id)) s.slots().put(slot, id);
		write(s);
	}

	/** The wearable's tint code, or 0 for the art as drawn. */
	public static int color(String id) {
		return read().colors().getOrDefault(id, 0);
	}

	/** A zero or invalid code clears the tint instead of storing it. */
	public static void setColor(String id, int argb) {
		State s = read();
		// Only positive codes are stored, so codes with the top bit set are cleared like zero.
		if (argb > 0 && WearTint.valid(argb))
			s.colors().put(id, argb);
		else s.colors().remove(id);
		write(s);
	}

	/** Vertical offset for {@code id}, 0 if unset. */
	public static int offset(String id) {
		return read().offsets().getOrDefault(id, 0);
	}

	public static void setOffset(String id, int px) {
		State s = read();
		// Clamped to ±8, e.g. 12 becomes 8. Zero removes the entry so the file holds only
		// non-default offsets.
		int vOff = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, px));
		if (vOff == 0) s.offsets().remove(id); else s.offsets().put(id, vOff);
		write(s);
	}

	/** Depth (front(+)/back(-), within ±MAX_OFFSET) for {@code id}, 0 if unset. */
	public static int depth(String id) {
		return read().depths().getOrDefault(id, 0);
	}

	/**
	 * Sets vertical offset AND depth in ONE write, so {@link #LISTENERS} fire once.
	 */
	public static void setPlacement(String id, int offsetPx, int depthPx) {
		State s = read();
		int vOff = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, offsetPx));
		int depth = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, depthPx));
		if (vOff == 0) s.offsets().remove(id); else s.offsets().put(id, vOff);
		if (depth == 0) s.depths().remove(id); else s.depths().put(id, depth);
		write(s);
	}

	/** Subscribers notified on any bodywear or preview change. */
	public static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

	// Transient slot previews: shown on the doll without touching what's equipped.
	private static final Map<String, String> PREVIEW = new HashMap<>();

	/**
	 * A null itemId still counts as a preview and blanks that slot, hiding the saved item.
	 */
	public static synchronized void setPreview(String slot, String itemId) {
		PREVIEW.put(slot, itemId);
		LISTENERS.forEach(Runnable::run);
	}

	public static synchronized void clearPreview() {
		// Does not notify when nothing was previewed.
		if (PREVIEW.isEmpty()) return;
		PREVIEW.clear();
		LISTENERS.forEach(Runnable::run);
	}

	/**
	 * What the preview draws: at most one item per slot, in slot order. A preview
	 * overrides the saved item in its slot; saved items show only while owned.
	 */
	public static synchronized List<Worn> shown() {
		State s = read();
		List<Worn> out = new ArrayList<>();
		for (String slot : SLOTS) {
			String id;
			if (PREVIEW.containsKey(slot)) {
				// Previewed ids bypass the ownership check.
				id = PREVIEW.get(slot);
			} else {
				id = s.slots().get(slot);
				// Ownership is checked at draw time, so an unowned equipped item stops showing
				// without the file changing.
				if (id != null && !owns(id)) id = null;
			}
			if (id != null) {
				out.add(new Worn(id, s.colors().getOrDefault(id, 0), s.offsets().getOrDefault(id, 0), s.depths().getOrDefault(id, 0)));
			}
		}
		return out;
	}

	private static String str(JsonObject o, String key, String fallback) {
		// An explicit JSON null is treated like an absent key.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
	}

}
