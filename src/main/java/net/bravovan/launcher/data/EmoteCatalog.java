/*
 * Lists the backend's emote items, downloads and caches each emote's baked pose animation, and
 * keeps an eight-slot emote wheel in an account JSON file. The catalog is rebuilt from backend
 * items on every call; animations are fetched once per file sha on a single background thread,
 * with callers waiting on that sha queued until the parse finishes. Interpolation in
 * Animation.pose works on the flat frame array produced by parse, FLOATS_PER_FRAME values per
 * frame. Wheel reads filter out emotes the account no longer owns, while writes keep each emote in
 * at most one slot.
 */
package net.bravovan.launcher.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

/** Emotes - baked pose animations played on the player, served by the backend. */
public final class EmoteCatalog {
	private EmoteCatalog() {}

	/**
	 * animSha names the backend file holding the baked animation; it is null when the item has no
	 * such file, and then the emote can never load.
	 */
	public record EmoteType(
		String id,
		String name,
		String description,
		int price,
		boolean inStore,
		String accent,
		String animSha) {
		public String itemId() { return ITEM_PREFIX + id; }
	}

	/** A baked pose track: fps, the per-frame pose values and the timed effects. */
	public record Animation(
		String id, double fps, boolean loop, int frameCount,
		// FLOATS_PER_FRAME values per frame, all frames packed into one array
		float[] frames,
		java.util.List<Event> events) {
		/**
		 * Counts the gaps between frames, at least one: 31 frames at 30 fps last 1.0 s, and a
		 * single frame lasts 1/fps.
		 */
		public double duration() { return Math.max(1, frameCount - 1) / fps; }

		/** The pose at a fractional frame, written into {@code out}: each value is blended
		 * linearly, the last three of every group of six the short way round. */
		public void pose(double frame, float[] out) {
			// a is clamped into the frame range and b is the next frame, held at the last one;
			// past the end both are the last frame, so d is zero and the pose stays still.
			int a = Math.max(0, Math.min(frameCount - 1, (int) frame));
			int b = Math.min(frameCount - 1, a + 1);
			float f = (float) (frame - a);
			// out must hold at least FLOATS_PER_FRAME values.
			for (int i = 0; i < FLOATS_PER_FRAME; i++) {
				float va = frames[a * FLOATS_PER_FRAME + i], vb = frames[b * FLOATS_PER_FRAME + i];
				float d = vb - va;
				// angle values: wrap to the short way round
				if (i % 6 >= 3) d = (float) Math.IEEEremainder(d, Math.PI * 2);
				out[i] = va + d * f;
			}
		}
	}

	/** A timed particle effect of an animation. */
	public record Event(
		double t, String sound, String particle, String at, int count, double spread,
		double up, String color, String text) {}

	/**
	 * Backend emote item ids carry this prefix; all() strips it to get the bare emote id.
	 */
	public static final String ITEM_PREFIX = "emote_";
	/**
	 * The wheel always has exactly this many slots, indexed 0 to 7.
	 */
	public static final int SLOTS = 8;
	/** Floats stored per animation frame. */
	public static final int FLOATS_PER_FRAME = 36;
	private static final com.google.gson.Gson GSON =
		new com.google.gson.GsonBuilder().setPrettyPrinting().create();
	/**
	 * Parsed animations keyed by file sha, so emotes sharing a file share one parse; entries are
	 * only added here.
	 */
	private static final java.util.Map<String, Animation> ANIMATIONS =
		new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Callbacks waiting per sha while its download runs; the entry exists only until that download
	 * finishes.
	 */
	private static final java.util.Map<String, java.util.List<java.util.function.Consumer<Animation>>> WAITING =
		new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * One daemon thread runs every download in order and does not keep the process alive on exit.
	 */
	private static final java.util.concurrent.ExecutorService IO =
		java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "velo-emotes");
			t.setDaemon(true);
			return t;
		});

	/** Every emote the backend lists. */
	public static List<EmoteType> all() {
		List<EmoteType> out = new java.util.ArrayList<>();
		for (JsonObject o : WingsCatalog.serverItems("emote")) {
			String itemId = o.get("id").getAsString();
			// Backend items without the emote prefix are skipped.
			if (!itemId.startsWith(ITEM_PREFIX)) continue;
			String sha = o.has("files") && o.getAsJsonObject("files").has("anim")
				? o.getAsJsonObject("files").get("anim").getAsString() : null;
			// Defaults for missing fields: the name falls back to the full item id, the
			// description to empty, the price to 0 and the accent to a fixed purple.
			out.add(new EmoteType(itemId.substring(ITEM_PREFIX.length()),
				str(o, "name", itemId), str(o, "description", ""),
				o.has("price") ? o.get("price").getAsInt() : 0,
				o.has("inStore") && o.get("inStore").getAsBoolean(),
				str(o, "accent", "#8b7cf6"), sha));
		}
		return out;
	}

	public static List<EmoteType> forSale() {
		return all().stream().filter(EmoteType::inStore).toList();
	}

	public static Optional<EmoteType> byId(String id) {
		return all().stream().filter(e -> e.id().equals(id)).findFirst();
	}

	public static boolean owns(String id) {
		return id != null && StoreOwnership.owns(ITEM_PREFIX + id);
	}

	public static List<EmoteType> owned() {
		return all().stream().filter(e -> owns(e.id())).toList();
	}

	/** The downloaded animation when ready, null until then. */
	public static Animation ready(EmoteType type) {
		// Never starts a download; returns null both for an emote without a file and for one not
		// yet loaded.
		return type == null || type.animSha() == null ? null : ANIMATIONS.get(type.animSha());
	}

	/** Fetch and parse an emote's baked animation (one download per sha); callbacks run at once
	 * when it's already loaded, otherwise on the loader thread. */
	public static void load(EmoteType type, java.util.function.Consumer<Animation> done) {
		if (type == null || type.animSha() == null) return;
		Animation ready = ANIMATIONS.get(type.animSha());
		if (ready != null) {
			done.accept(ready);
			return;
		}
		// The caller that finds an empty queue for this sha starts the download; later callers
		// only queue their callback.
		boolean first = WAITING.computeIfAbsent(type.animSha(),
			k -> new java.util.concurrent.CopyOnWriteArrayList<>()).isEmpty();
		WAITING.get(type.animSha()).add(done);
		if (!first) return;
		IO.execute(() -> {
			Animation animation = null;
			try (java.io.InputStream in = WingsCatalog.openFile(type.animSha())) {
				byte[] bytes = in.readAllBytes();
				// Only a body starting with '{' is parsed; any other body, or an exception while
				// reading or parsing, leaves the animation null.
				if (bytes.length > 0 && bytes[0] == '{') {
					animation = parse(type.id(), JsonParser.parseString(
						new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
					ANIMATIONS.put(type.animSha(), animation);
				}
			} catch (Exception ignored) {}
			// The queue is removed whether or not loading worked; on failure the queued callbacks
			// are dropped without being called, and a later load starts a fresh download.
			java.util.List<java.util.function.Consumer<Animation>> waiting =
				WAITING.remove(type.animSha());
			if (animation != null && waiting != null)
				for (java.util.function.Consumer<Animation> c : waiting) c.accept(animation);
		});
	}

	private static Animation parse(String id, JsonObject json) {
		// Frames are arrays of parts, each part an array of numbers, packed in order into one flat
		// array.
		JsonArray frames = json.getAsJsonArray("frames");
		float[] data = new float[frames.size() * FLOATS_PER_FRAME];
		int at = 0;
		for (var frame : frames)
			for (var part : frame.getAsJsonArray())
				for (var v : part.getAsJsonArray())
					if (at < data.length) data[at++] = v.getAsFloat();
		java.util.List<Event> events = new java.util.ArrayList<>();
		if (json.has("events"))
			for (var e : json.getAsJsonArray("events")) {
				JsonObject o = e.getAsJsonObject();
				if (!o.has("fx")) continue; // events without fx are skipped
				// A shape or color given as an array uses its first element; a missing shape
				// becomes "glow".
				var shape = o.get("shape");
				String particle = shape == null ? "glow"
					: shape.isJsonArray() ? shape.getAsJsonArray().get(0).getAsString()
						: shape.getAsString();
				var color = o.get("color");
				String first = color == null ? null
					: color.isJsonArray() ? color.getAsJsonArray().get(0).getAsString()
						: color.getAsString();
				double speed = o.has("speed") ? o.get("speed").getAsDouble() : 1.0;
				double radius = o.has("radius") ? o.get("radius").getAsDouble() : 0;
				// Spread and lift come from the speed and radius: speed 1 with radius 0 gives
				// spread 0.12 and lift 0.04, and spread never exceeds 1.2; sound is always null
				// and count defaults to 4.
				events.add(new Event(o.get("t").getAsDouble(), null, particle,
					str(o, "at", "chest"), o.has("count") ? o.get("count").getAsInt() : 4,
					Math.min(1.2, radius + speed * 0.12), speed * 0.04, first, str(o, "text", null)));
			}
		return new Animation(id, json.get("fps").getAsDouble(),
			json.has("loop") && json.get("loop").getAsBoolean(),
			frames.size(), data, java.util.List.copyOf(events));
	}

	private static java.nio.file.Path file() {
		return VeloPaths.accountConfig("cosmetics-emotes.json");
	}

	/**
	 * A missing or unreadable file reads as an empty object, which gives an empty wheel.
	 */
	private static JsonObject read() {
		try {
			if (Files.exists(file()))
				return JsonParser.parseString(
					Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception ignored) {}
		return new JsonObject();
	}

	/**
	 * Always returns SLOTS entries: a missing or short array is padded with nulls and extra
	 * entries are ignored.
	 */
	private static String[] slots(JsonObject o) {
		String[] out = new String[SLOTS];
		if (o.has("slots") && o.get("slots").isJsonArray()) {
			JsonArray a = o.getAsJsonArray("slots");
			for (int i = 0; i < SLOTS && i < a.size(); i++)
				out[i] = a.get(i).isJsonNull() ? null : a.get(i).getAsString();
		}
		return out;
	}

	/**
	 * The index must be 0 to 7; a stored emote that is no longer owned reads as an empty slot.
	 */
	public static String slot(int index) {
		String id = slots(read())[index];
		return owns(id) ? id : null;
	}

	/**
	 * Looks at raw stored ids, owned or not; -1 when absent or when id is null.
	 */
	public static int slotOf(String id) {
		String[] s = slots(read());
		for (int i = 0; i < s.length; i++) if (id != null && id.equals(s[i])) return i;
		return -1;
	}

	/**
	 * Placing an emote that sits elsewhere swaps the two slots: with [a, b] and setSlot(0, "b"),
	 * slot 1 takes a and slot 0 takes b. A null id empties the slot.
	 */
	public static void setSlot(int index, String id) {
		JsonObject o = read();
		String[] s = slots(o);
		// one spot per emote: place it by swapping with wherever it was
		if (id != null)
			for (int i = 0; i < s.length; i++) if (id.equals(s[i])) s[i] = s[index];
		s[index] = id;
		JsonArray array = new JsonArray();
		for (String v : s) if (v == null) array.add(com.google.gson.JsonNull.INSTANCE); else array.add(v);
		o.add("slots", array);
		// remember every emote ever placed
		JsonArray known = o.has("known") && o.get("known").isJsonArray()
			? o.getAsJsonArray("known") : new JsonArray();
		// The known list only grows; clearing a slot never removes an id from it.
		if (id != null && !known.contains(new com.google.gson.JsonPrimitive(id))) known.add(id);
		o.add("known", known);
		try {
			VeloPaths.ensureDirectories();
			Files.writeString(file(), GSON.toJson(o), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Save failures are rethrown unchecked with a message for the caller.
			throw new RuntimeException("Couldn't save the emote wheel", e);
		}
	}

	/** Puts an emote into the first free wheel slot unless it's already on the wheel. */
	public static void placeOnWheel(String id) {
		// An emote already stored in a slot, even one no longer owned, is not placed again.
		if (slotOf(id) >= 0) return;
		// A slot holding an unowned emote counts as free, so it may be overwritten here; if all
		// eight are taken, nothing changes.
		for (int i = 0; i < SLOTS; i++) if (slot(i) == null) { setSlot(i, id); return; }
	}

	private static String str(JsonObject o, String key, String fallback) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
	}
}
