package net.bravovan.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the backend's store part: the cosmetics catalog and its files, wallets (with the OG
 * flag of players first seen in the two weeks from the first release, {@link Releases}), purchases
 * and gifts, the wishlist, daily rewards and quests, the advent calendar, referral codes, the
 * community link code, Velo+ (billing answers unpaid), Discover's partners (one of them down) and
 * worlds with their joins, player and world reports, and the staff and owner tools. A fresh
 * account has 0 coins and owns nothing; coins come only from the rewards here (or an owner's
 * grant). Owner and staff calls answer only for {@link #OWNER} and accounts a test marks with
 * {@link #markOwner}.
 */
public final class Store {
	/** The seed owner (staff too). */
	public static final String OWNER = "0b1c2d3e4f5a46b7c8d9e0f1a2b3c4d5";
	static final int LOGIN_COINS = 250;
	private static final long DAY = 86_400_000L;
	private static final long FOREVER = 9_000_000_000_000L;
	private static final byte[] SECRET = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

	private static final class Player {
		final String uuid;
		String name;
		/** When this stand-in first saw the player. */
		long joined = System.currentTimeMillis();
		int balance;
		final Set<String> owned = new LinkedHashSet<>();
		final Set<String> wishlist = new LinkedHashSet<>();
		/** Newest first. */
		final List<JsonObject> ledger = new ArrayList<>();
		long plusUntil;
		boolean addons;
		LocalDate lastLogin;
		int streak;
		/** Today's quest counters and claims; cleared when the day changes. */
		LocalDate questDay;
		final Map<String, Integer> done = new HashMap<>();
		final Set<String> claimed = new HashSet<>();
		final Set<Integer> doors = new HashSet<>();
		final Set<Integer> previewDoors = new HashSet<>();
		String referredBy;
		long referredAt;

		Player(String uuid, String name) {
			this.uuid = uuid;
			this.name = name;
		}

		String code() {
			return name.toUpperCase(Locale.ROOT) + "-" + uuid.substring(0, 4).toUpperCase(Locale.ROOT);
		}

		void coins(int delta, String reason, String ref) {
			balance += delta;
			JsonObject entry = new JsonObject();
			entry.addProperty("delta", delta);
			entry.addProperty("reason", reason);
			if (ref != null) entry.addProperty("ref", ref);
			entry.addProperty("at", System.currentTimeMillis());
			ledger.addFirst(entry);
		}

		Map<String, Integer> today() {
			LocalDate now = today_();
			if (!now.equals(questDay)) {
				questDay = now;
				done.clear();
				claimed.clear();
			}
			return done;
		}
	}

	private static final Map<String, Player> PLAYERS = new LinkedHashMap<>();
	private static final Set<String> OWNERS = new HashSet<>(Set.of(OWNER));
	private static final Map<String, JsonObject> ITEMS = new LinkedHashMap<>();
	private static final List<JsonObject> BUNDLES = new ArrayList<>();
	private static final List<JsonObject> COLLECTIONS = new ArrayList<>();
	private static String featured = "dusk";
	private static final Map<String, byte[]> FILES = new HashMap<>();
	private static final List<JsonObject> PARTNERS = new ArrayList<>();
	private static final List<JsonObject> WORLDS = new ArrayList<>();
	/** Where a joined world is played: the host's tunnel. */
	private static String tunnel;
	private static final List<JsonObject> REPORTS = new ArrayList<>();
	private static final List<JsonObject> WORLD_REPORTS = new ArrayList<>();
	private static final Map<String, byte[]> ADDONS = new LinkedHashMap<>();

	private Store() {}

	static void install(StubServer s) {
		synchronized (Store.class) {
			seed(s.props().get("velo.partnerServer"));
		}
		for (String area : List.of("store", "plus", "worlds", "staff", "admin", "cosmetics"))
			s.route("/backend/v1/" + area + "/", Store::handle);
		// Bug reports live under /reports (News); player reports are this part's.
		s.route("/backend/v1/reports/player", Store::handle);
	}

	/** The account is paid for Velo+ (a month from now). Only tests call this. */
	public static synchronized void setPaid(String uuid) {
		player(uuid, null).plusUntil = System.currentTimeMillis() + 30 * DAY;
	}

	/** The stand-in first saw the account then. Only tests call this. */
	public static synchronized void firstSeen(String uuid, long at) {
		player(uuid, null).joined = at;
	}

	/** The account may use the owner and staff calls. */
	public static synchronized void markOwner(String uuid) {
		OWNERS.add(uuid);
	}

	/** The account is as new again: no coins, nothing owned, no marks. */
	public static synchronized void fresh(String uuid) {
		Player old = PLAYERS.remove(uuid);
		if (old != null) player(uuid, old.name);
		if (!OWNER.equals(uuid)) OWNERS.remove(uuid);
		for (Player p : PLAYERS.values()) if (uuid.equals(p.referredBy)) p.referredBy = null;
	}

	/** Every player report received so far. */
	public static synchronized List<JsonObject> reports() {
		return List.copyOf(REPORTS);
	}

	private static Player player(String uuid, String name) {
		Player p = PLAYERS.computeIfAbsent(uuid, u -> new Player(u, name == null ? u.substring(0, 8) : name));
		if (name != null) p.name = name;
		return p;
	}

	private static LocalDate today_() {
		return LocalDate.now(ZoneOffset.UTC);
	}

	// ---- seed data --------------------------------------------------------------------------

	private static void seed(String partnerServer) {
		// Builder is the seed's OG: first seen early in January 2026, in the first two weeks.
		player(Accounts.PLAYER, "Builder").joined = LocalDate.of(2026, 1, 7).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		player(Accounts.FRIEND, "Friend");
		player(OWNER, "Owner");
		String png = file(png(1, 1)), gif = file(gif()), anim = file(anim());
		COLLECTIONS.add(collection("dusk", "Dusk", "COLLECTION", "Wings for the last light of the day."));
		item("cape_ember", "cape", "Ember Cloak", 200, "released", "#ff6a2a").add("files", files("gif", gif, "card", png));
		item("cape_tide", "cape", "Tidal Cloak", 1200, "released", "#2ab0ff").add("files", files("gif", gif, "card", png));
		item("cape_nova", "cape", "Nova Cloak", 1800, "testing", "#b05aff").add("files", files("gif", gif, "card", png));
		for (String[] w : new String[][] {{"wings_dusk", "Dusk Wings", "feathered"}, {"wings_void", "Void Wings", "tentacle"}}) {
			JsonObject o = item(w[0], "wings", w[1], 2500, "released", "#ff4d4d");
			o.addProperty("collection", "dusk");
			o.addProperty("style", w[2]);
			o.addProperty("scale", 0.9);
			o.add("files", w[2].equals("tentacle") ? files("preview", png, "mesh", file(wingMesh()), "texture", file(png(4, 4)))
				: files("preview", png));
		}
		item("aura_orbit", "aura", "Celestial Orbit", 2000, "released", "#8ab4ff").addProperty("rarity", "EPIC");
		item("aura_ember", "aura", "Ember Spiral", 1600, "released", "#ff8800").addProperty("fullPrice", 2000);
		item("aura_frost", "aura", "Frost Halo", 2000, "released", "#9ee7ff");
		item("killfx_shatter", "killfx", "Shatter", 1800, "released", "#7ad7ff");
		item("killfx_phoenix", "killfx", "Phoenix", 2200, "released", "#ff7a2a").addProperty("rarity", "LEGENDARY");
		item("emote_wave", "emote", "Wave", 600, "released", "#8b7cf6").add("files", files("anim", anim));
		item("emote_dance", "emote", "Dance", 900, "released", "#8b7cf6").add("files", files("anim", anim));
		item("pet_ghost", "pet", "Boo the Ghost", 2400, "released", "#78d8ff").add("files", files("sheet", png, "preview", png));
		item("pet_owl", "pet", "Aurora Owl", 2400, "released", "#3ff0c8").add("files", files("sheet", png, "preview", png));
		wear("wear_crown", "Crown", "head", 1200, png);
		wear("wear_shades", "Shades", "face", 800, png);
		// Shades take a tint: grey glass where the mask is white, a frame the mask leaves alone.
		ITEMS.get("wear_shades").add("files", files("texture", file(row(0xFF808080, 0xFF808080)), "mask", file(row(0xFFFFFFFF, 0xFF000000))));
		JsonObject bundle = new JsonObject();
		bundle.addProperty("id", "starter");
		bundle.addProperty("name", "Starter Pack");
		bundle.addProperty("description", "A cloak, an emote and shades.");
		bundle.add("items", array(List.of("cape_tide", "emote_wave", "wear_shades")));
		bundle.addProperty("price", 2000);
		bundle.addProperty("active", true);
		BUNDLES.add(bundle);
		JsonObject partner = new JsonObject();
		partner.addProperty("id", "isles");
		partner.addProperty("name", "Sky Isles");
		partner.addProperty("address", partnerServer);
		partner.addProperty("description", "Islands in the sky.");
		partner.addProperty("versions", "1.21.1");
		partner.addProperty("accent", "#3ddc97");
		PARTNERS.add(partner);
		JsonObject down = new JsonObject();
		down.addProperty("id", "keep");
		down.addProperty("name", "Old Keep");
		down.addProperty("address", closedAddress());
		down.addProperty("description", "Down for a rebuild.");
		PARTNERS.add(down);
		tunnel = closedAddress();
		WORLDS.add(world("w-island", "Friend's Island", Accounts.FRIEND, "public", true, 2, 8));
		WORLDS.add(world("w-farm", "Friend's Farm", Accounts.FRIEND, "friends", false, 1, 4));
		ADDONS.put("1.21.1", jar());
	}

	private static JsonObject item(String id, String type, String name, int price, String status, String accent) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("type", type);
		o.addProperty("name", name);
		o.addProperty("description", name + ".");
		o.addProperty("price", price);
		o.addProperty("status", status);
		o.addProperty("accent", accent);
		o.addProperty("collection", "");
		ITEMS.put(id, o);
		return o;
	}

	private static void wear(String id, String name, String slot, int price, String png) {
		JsonObject o = item(id, "wear", name, price, "released", "#ffc23a");
		o.addProperty("slot", slot);
		JsonObject model = new JsonObject();
		model.addProperty("bone", "head");
		o.add("model", model);
		o.add("files", files("texture", png));
	}

	private static JsonObject collection(String id, String name, String tag, String description) {
		JsonObject c = new JsonObject();
		c.addProperty("id", id);
		c.addProperty("name", name);
		c.addProperty("tag", tag);
		c.addProperty("description", description);
		return c;
	}

	/** A loopback address nothing listens on: a server that is down, or the worlds' tunnel the stand-in game only names. */
	private static String closedAddress() {
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "127.0.0.1:" + free.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static JsonObject world(String id, String name, String host, String visibility, boolean ask, int guests, int max) {
		JsonObject w = new JsonObject();
		w.addProperty("id", id);
		w.addProperty("name", name);
		w.addProperty("host", host);
		w.addProperty("visibility", visibility);
		w.addProperty("ask", ask);
		w.addProperty("version", "1.21.1");
		w.addProperty("guests", guests);
		w.addProperty("maxPlayers", max);
		w.addProperty("description", "Come and build.");
		return w;
	}

	private static JsonObject files(String... roleAndSha) {
		JsonObject f = new JsonObject();
		for (int i = 0; i < roleAndSha.length; i += 2) f.addProperty(roleAndSha[i], roleAndSha[i + 1]);
		return f;
	}

	private static JsonArray array(Iterable<String> values) {
		JsonArray a = new JsonArray();
		values.forEach(a::add);
		return a;
	}

	/** Keeps the bytes under their SHA-256 and returns it. */
	private static String file(byte[] bytes) {
		String sha = sha256(bytes);
		FILES.put(sha, bytes);
		return sha;
	}

	private static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] png(int w, int h) {
		return image(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png");
	}

	/** A blank cloak picture. */
	/** A wing model as the launcher reads it: two halves, each a strip of four quads out from its hinge. */
	private static byte[] wingMesh() {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4096);
		b.put("VMSH".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(2);
		for (int side : new int[] {-1, 1}) {
			b.putFloat(0).putFloat(0).putFloat(0).putFloat(1).putInt(10);
			for (int i = 0; i < 10; i++) {
				float x = side * (i / 2) / 4f;
				b.putFloat(x).putFloat(i % 2 * 0.5f).putFloat(0).putFloat(0).putFloat(0).putFloat(1)
					.putFloat(i / 2 / 4f).putFloat(i % 2);
			}
			b.putInt(24);
			for (int q = 0; q < 4; q++) {
				int v = q * 2;
				b.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 1).putInt(v + 3).putInt(v + 2);
			}
		}
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	/** A one-row picture of these pixels. */
	private static byte[] row(int... argb) {
		BufferedImage image = new BufferedImage(argb.length, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, argb.length, 1, argb, 0, argb.length);
		return image(image, "png");
	}

	private static byte[] gif() {
		return image(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "gif");
	}

	private static byte[] image(BufferedImage image, String format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** A still pose: two frames of six parts with six values each. */
	private static byte[] anim() {
		JsonArray frames = new JsonArray();
		for (int f = 0; f < 2; f++) {
			JsonArray frame = new JsonArray();
			for (int part = 0; part < 6; part++) {
				JsonArray values = new JsonArray();
				for (int v = 0; v < 6; v++) values.add(0);
				frame.add(values);
			}
			frames.add(frame);
		}
		JsonObject o = new JsonObject();
		o.addProperty("fps", 20);
		o.addProperty("loop", true);
		o.add("frames", frames);
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A mod jar holding only its description. */
	private static byte[] jar() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("fabric.mod.json"));
			zip.write("{\"schemaVersion\":1,\"id\":\"velo-addons\",\"version\":\"1.0.0\"}".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// ---- requests ---------------------------------------------------------------------------

	private static final class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/backend/v1/".length());
		if (path.startsWith("cosmetics/")) {
			cosmetics(ex, path);
			return;
		}
		Backend.Account account = Backend.require(ex);
		if (account == null) return;
		JsonObject body = "POST".equals(ex.getRequestMethod()) ? StubServer.json(ex).getAsJsonObject() : new JsonObject();
		Object answer;
		try {
			synchronized (Store.class) {
				answer = answer(player(account.uuid(), account.name()), path, body, StubServer.query(ex));
			}
		} catch (Refused r) {
			StubServer.send(ex, r.status, Map.of("error", r.getMessage()));
			return;
		}
		if (answer instanceof byte[] bytes) StubServer.send(ex, 200, bytes);
		else StubServer.send(ex, 200, answer);
	}

	private static void cosmetics(HttpExchange ex, String path) throws IOException {
		if (path.equals("cosmetics/catalog")) {
			synchronized (Store.class) {
				JsonArray items = new JsonArray();
				for (JsonObject o : ITEMS.values()) {
					if ("hidden".equals(str(o, "status"))) continue;
					JsonObject item = o.deepCopy();
					item.addProperty("inStore", "released".equals(str(o, "status")));
					item.remove("fullPrice");
					item.remove("rarity");
					items.add(item);
				}
				JsonObject catalog = new JsonObject();
				catalog.add("items", items);
				catalog.add("collections", list(COLLECTIONS));
				catalog.addProperty("featured", featured);
				StubServer.send(ex, 200, catalog);
			}
			return;
		}
		byte[] bytes = path.startsWith("cosmetics/file/") ? FILES.get(path.substring("cosmetics/file/".length())) : null;
		if (bytes == null) StubServer.send(ex, 404, new byte[0]);
		else StubServer.send(ex, 200, bytes);
	}

	private static Object answer(Player me, String path, JsonObject body, Map<String, String> query) throws Refused {
		return switch (path) {
			case "store/wallet" -> wallet(me);
			case "store/catalog" -> catalog();
			case "store/buy" -> buy(me, str(body, "itemId"));
			case "store/gift" -> gift(me, str(body, "itemId"), str(body, "to"));
			case "store/wishlist" -> {
				if (body.get("on").getAsBoolean()) me.wishlist.add(str(body, "itemId"));
				else me.wishlist.remove(str(body, "itemId"));
				yield withWallet(new JsonObject(), me);
			}
			case "store/rewards" -> rewards(me);
			case "store/rewards/login" -> claimLogin(me);
			case "store/rewards/quest" -> claimQuest(me, str(body, "id"));
			case "store/advent" -> calendar(me);
			case "store/advent/open" -> openDoor(me);
			case "store/advent/reset" -> {
				owner(me);
				me.previewDoors.clear();
				yield calendar(me);
			}
			case "store/referral" -> referral(me);
			case "store/referral/redeem" -> redeem(me, str(body, "code"));
			case "store/discord" -> {
				JsonObject o = new JsonObject();
				o.addProperty("linked", false);
				yield o;
			}
			case "store/discord/code" -> {
				JsonObject o = new JsonObject();
				o.addProperty("code", String.format("%06d", new Random().nextInt(1_000_000)));
				o.addProperty("expiresInSeconds", 600);
				yield o;
			}
			case "plus/status" -> plusStatus(me);
			case "plus/checkout", "store/coins/checkout" -> throw new Refused(503, "Payments aren't available on this server");
			case "plus/trial" -> throw new Refused(403, "No free trial on this server");
			case "plus/token" -> {
				if (!plus(me)) throw new Refused(403, "Velo+ only");
				String claim = me.uuid + "." + me.plusUntil;
				JsonObject o = new JsonObject();
				o.addProperty("token", claim + "." + sign(claim));
				yield o;
			}
			case "plus/addons" -> {
				addonsAccess(me);
				JsonArray list = new JsonArray();
				ADDONS.forEach((mc, jar) -> {
					JsonObject a = new JsonObject();
					a.addProperty("mc", mc);
					a.addProperty("sha256", sha256(jar));
					a.addProperty("size", jar.length);
					list.add(a);
				});
				JsonObject o = new JsonObject();
				o.add("addons", list);
				yield o;
			}
			case "plus/addons/jar" -> {
				addonsAccess(me);
				byte[] jar = ADDONS.get(query.get("mc"));
				if (jar == null) throw new Refused(404, "No Addons for this version");
				yield jar;
			}
			case "worlds/partners", "admin/partners" -> {
				if (path.startsWith("admin")) {
					owner(me);
					if (body.has("partners")) {
						PARTNERS.clear();
						for (JsonElement e : body.getAsJsonArray("partners")) {
							JsonObject p = e.getAsJsonObject();
							if (!p.has("id")) p.addProperty("id", UUID.randomUUID().toString().substring(0, 8));
							PARTNERS.add(p);
						}
					}
				}
				JsonObject o = new JsonObject();
				o.add("partners", list(PARTNERS));
				yield o;
			}
			case "worlds/joinable", "worlds/public" -> worlds(me, path.endsWith("public") ? "public" : "friends");
			case "worlds/ask" -> {
				JsonObject w = WORLDS.stream().filter(x -> str(x, "id").equals(str(body, "worldId"))).findFirst()
					.orElseThrow(() -> new Refused(404, "That world is closed"));
				JsonObject o = new JsonObject();
				o.addProperty("allowed", !w.get("ask").getAsBoolean());
				yield o;
			}
			case "worlds/join" -> {
				JsonObject w = WORLDS.stream().filter(x -> str(x, "id").equals(str(body, "worldId"))).findFirst()
					.orElseThrow(() -> new Refused(404, "That world is closed"));
				if (w.get("ask").getAsBoolean()) throw new Refused(403, "Ask the host first");
				if (w.get("guests").getAsInt() >= w.get("maxPlayers").getAsInt()) throw new Refused(409, "That world is full");
				JsonObject o = new JsonObject();
				o.addProperty("address", tunnel);
				yield o;
			}
			case "worlds/report" -> {
				JsonObject r = body.deepCopy();
				r.addProperty("reporter", me.uuid);
				r.addProperty("at", System.currentTimeMillis());
				WORLD_REPORTS.add(r);
				yield new JsonObject();
			}
			case "reports/player" -> reportPlayer(me, body);
			case "staff/reports" -> {
				owner(me);
				String state = query.getOrDefault("state", "open");
				JsonObject o = new JsonObject();
				o.add("reports", list(REPORTS.stream().filter(r -> state.equals(str(r, "state"))).toList()));
				yield o;
			}
			case "staff/resolve" -> {
				owner(me);
				JsonObject r = REPORTS.stream().filter(x -> str(x, "id").equals(str(body, "id"))).findFirst()
					.orElseThrow(() -> new Refused(404, "No such report"));
				r.addProperty("state", "resolved");
				r.addProperty("banned", body.get("banned").getAsBoolean());
				r.addProperty("banDays", body.get("days").getAsInt());
				yield new JsonObject();
			}
			default -> {
				if (!path.startsWith("admin/")) throw new Refused(404, "Unknown call");
				owner(me);
				yield admin(path.substring("admin/".length()), body, query);
			}
		};
	}

	private static void owner(Player me) throws Refused {
		if (!OWNERS.contains(me.uuid)) throw new Refused(403, "Owner only");
	}

	private static boolean plus(Player p) {
		return p.plusUntil > System.currentTimeMillis();
	}

	private static void addonsAccess(Player me) throws Refused {
		if (!plus(me) && !me.addons) throw new Refused(403, "Not available for this account");
	}

	private static String sign(String claim) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(claim.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- wallet, catalog, purchases ---------------------------------------------------------

	private static JsonObject wallet(Player p) {
		JsonObject w = new JsonObject();
		w.addProperty("balance", p.balance);
		w.add("owned", array(p.owned));
		w.add("wishlist", array(p.wishlist));
		w.addProperty("owner", OWNERS.contains(p.uuid));
		w.addProperty("plus", plus(p));
		// OG: first seen in the client's first two weeks.
		w.addProperty("og", p.joined < Releases.started() + 14 * DAY);
		return w;
	}

	private static JsonObject withWallet(JsonObject o, Player p) {
		o.add("wallet", wallet(p));
		return o;
	}

	private static JsonObject catalog() {
		long now = System.currentTimeMillis();
		JsonObject c = new JsonObject();
		c.addProperty("currency", "EUR");
		JsonObject sale = new JsonObject();
		sale.addProperty("id", "spring");
		sale.addProperty("name", "Spring Sale");
		sale.addProperty("percent", 20);
		sale.addProperty("from", now - DAY);
		sale.addProperty("until", now + 7 * DAY);
		sale.addProperty("active", true);
		sale.addProperty("coins", true);
		sale.addProperty("plus", false);
		c.add("sale", sale);
		JsonArray packs = new JsonArray();
		for (double[] pack : new double[][] {{500, 0, 4.99}, {1200, 100, 9.99}, {2600, 400, 19.99}}) {
			JsonObject o = new JsonObject();
			o.addProperty("coins", (int) pack[0]);
			o.addProperty("bonus", (int) pack[1]);
			o.addProperty("price", Math.round(pack[2] * 80) / 100.0);
			o.addProperty("fullPrice", pack[2]);
			packs.add(o);
		}
		c.add("coinPacks", packs);
		c.add("bundles", list(BUNDLES.stream().filter(b -> b.get("active").getAsBoolean()).toList()));
		List<String> pool = new ArrayList<>(ITEMS.values().stream()
			.filter(o -> "released".equals(str(o, "status"))).map(o -> str(o, "id")).sorted().toList());
		Collections.shuffle(pool, new Random(today_().toEpochDay()));
		JsonObject daily = new JsonObject();
		daily.add("items", array(pool.subList(0, Math.min(4, pool.size()))));
		daily.addProperty("endsAt", today_().plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
		c.add("daily", daily);
		JsonObject plus = new JsonObject();
		plus.addProperty("price", 4.99);
		c.add("plus", plus);
		JsonObject prices = new JsonObject();
		for (JsonObject o : ITEMS.values()) {
			JsonObject p = new JsonObject();
			p.add("price", o.get("price"));
			if (o.has("fullPrice")) p.add("fullPrice", o.get("fullPrice"));
			if (o.has("rarity")) p.add("rarity", o.get("rarity"));
			prices.add(str(o, "id"), p);
		}
		c.add("prices", prices);
		return c;
	}

	private static JsonObject buy(Player me, String itemId) throws Refused {
		List<String> items;
		int price;
		if (itemId.startsWith("bundle:")) {
			JsonObject b = BUNDLES.stream().filter(x -> ("bundle:" + str(x, "id")).equals(itemId)
				&& x.get("active").getAsBoolean()).findFirst().orElseThrow(() -> new Refused(404, "That bundle isn't on sale"));
			items = new ArrayList<>();
			b.getAsJsonArray("items").forEach(e -> items.add(e.getAsString()));
			if (me.owned.containsAll(items)) throw new Refused(409, "You already own everything in this bundle");
			price = b.get("price").getAsInt();
		} else {
			JsonObject item = onSale(itemId);
			if (me.owned.contains(itemId)) throw new Refused(409, "You already own this");
			items = List.of(itemId);
			price = item.get("price").getAsInt();
		}
		pay(me, price, "purchase", itemId);
		me.owned.addAll(items);
		me.today().merge("buy", 1, Integer::sum);
		return withWallet(new JsonObject(), me);
	}

	private static JsonObject gift(Player me, String itemId, String to) throws Refused {
		JsonObject item = onSale(itemId);
		Player friend = PLAYERS.values().stream().filter(p -> p.name.equalsIgnoreCase(to)).findFirst()
			.orElseThrow(() -> new Refused(404, "No player called " + to));
		if (friend == me) throw new Refused(400, "That's you - buy it instead");
		if (friend.owned.contains(itemId)) throw new Refused(409, friend.name + " already owns this");
		pay(me, item.get("price").getAsInt(), "gift to " + friend.name, itemId);
		friend.owned.add(itemId);
		me.today().merge("gift", 1, Integer::sum);
		return withWallet(new JsonObject(), me);
	}

	private static JsonObject onSale(String itemId) throws Refused {
		JsonObject item = ITEMS.get(itemId);
		if (item == null || !"released".equals(str(item, "status"))) throw new Refused(404, "That item isn't in the store");
		return item;
	}

	private static void pay(Player me, int price, String reason, String ref) throws Refused {
		if (me.balance < price)
			throw new Refused(402, "Not enough coins - it costs " + price + ", you have " + me.balance);
		me.coins(-price, reason, ref);
	}

	// ---- rewards ----------------------------------------------------------------------------

	private static final String[][] QUESTS = {
		{"wishlist", "Wish for 3 items", "3", "50"},
		{"buy", "Buy a cosmetic", "1", "75"},
		{"gift", "Send a gift", "1", "150"},
	};

	private static JsonObject rewards(Player me) {
		LocalDate today = today_();
		Map<String, Integer> done = me.today();
		done.put("wishlist", me.wishlist.size());
		JsonObject r = new JsonObject();
		boolean claimed = today.equals(me.lastLogin);
		r.addProperty("loginClaimed", claimed);
		r.addProperty("loginClaimable", !claimed);
		r.addProperty("loginCoins", LOGIN_COINS);
		r.addProperty("streak", claimed ? me.streak - 1 : today.minusDays(1).equals(me.lastLogin) ? me.streak : 0);
		r.addProperty("resetsInSeconds", (today.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
			- System.currentTimeMillis()) / 1000);
		JsonArray quests = new JsonArray();
		for (String[] q : QUESTS) {
			int target = Integer.parseInt(q[2]);
			int progress = Math.min(target, done.getOrDefault(q[0], 0));
			JsonObject o = new JsonObject();
			o.addProperty("id", q[0]);
			o.addProperty("title", q[1]);
			o.addProperty("progress", progress);
			o.addProperty("target", target);
			o.addProperty("claimed", me.claimed.contains(q[0]));
			o.addProperty("claimable", progress >= target && !me.claimed.contains(q[0]));
			o.addProperty("coins", Integer.parseInt(q[3]));
			quests.add(o);
		}
		r.add("quests", quests);
		return r;
	}

	private static JsonObject claimLogin(Player me) throws Refused {
		LocalDate today = today_();
		if (today.equals(me.lastLogin)) throw new Refused(409, "Already claimed today");
		me.streak = today.minusDays(1).equals(me.lastLogin) ? me.streak + 1 : 1;
		me.lastLogin = today;
		me.coins(LOGIN_COINS, "daily reward", null);
		JsonObject o = new JsonObject();
		o.addProperty("coins", LOGIN_COINS);
		return withWallet(o, me);
	}

	private static JsonObject claimQuest(Player me, String id) throws Refused {
		for (JsonElement e : rewards(me).getAsJsonArray("quests")) {
			JsonObject q = e.getAsJsonObject();
			if (!str(q, "id").equals(id)) continue;
			if (!q.get("claimable").getAsBoolean()) throw new Refused(409, q.get("claimed").getAsBoolean() ? "Claimed" : "Not done yet");
			me.claimed.add(id);
			me.coins(q.get("coins").getAsInt(), "quest", id);
			JsonObject o = new JsonObject();
			o.add("coins", q.get("coins"));
			return withWallet(o, me);
		}
		throw new Refused(404, "No such quest");
	}

	// ---- advent calendar --------------------------------------------------------------------

	private static boolean running() {
		LocalDate d = today_();
		return d.getMonthValue() == 12 && d.getDayOfMonth() <= 24;
	}

	private static JsonObject calendar(Player me) {
		boolean running = running(), preview = !running && OWNERS.contains(me.uuid);
		Set<Integer> opened = preview ? me.previewDoors : me.doors;
		int today = running || preview ? Math.min(24, today_().getDayOfMonth()) : 0;
		JsonObject c = new JsonObject();
		c.addProperty("year", today_().getYear());
		c.addProperty("preview", preview);
		c.addProperty("running", running);
		c.addProperty("today", today);
		c.addProperty("openedToday", opened.contains(today));
		JsonArray days = new JsonArray();
		for (int d = 1; d <= 24; d++) {
			JsonObject day = new JsonObject();
			day.addProperty("day", d);
			day.addProperty("state", opened.contains(d) ? "opened" : d < today ? "missed" : d == today ? "today" : "locked");
			if (opened.contains(d)) day.add("reward", door(d));
			days.add(day);
		}
		c.add("days", days);
		return c;
	}

	/** Every sixth door holds a cosmetic, the others coins. */
	private static JsonObject door(int day) {
		JsonObject r = new JsonObject();
		r.addProperty("day", day);
		if (day % 6 == 0) {
			JsonObject item = List.of(ITEMS.get("cape_tide"), ITEMS.get("emote_dance"), ITEMS.get("wear_crown"),
					ITEMS.get("aura_frost")).get(day / 6 - 1);
			r.addProperty("type", "item");
			r.addProperty("itemType", str(item, "type"));
			r.addProperty("id", str(item, "id"));
			r.addProperty("name", str(item, "name"));
			r.addProperty("accent", str(item, "accent"));
		} else {
			r.addProperty("type", "coins");
			r.addProperty("name", "Coins");
			r.addProperty("amount", 50 + 10 * day);
		}
		return r;
	}

	private static JsonObject openDoor(Player me) throws Refused {
		JsonObject c = calendar(me);
		boolean preview = c.get("preview").getAsBoolean();
		if (!c.get("running").getAsBoolean() && !preview) throw new Refused(409, "The calendar opens on December 1");
		if (c.get("openedToday").getAsBoolean()) throw new Refused(409, "Today's door is already open");
		int today = c.get("today").getAsInt();
		JsonObject reward = door(today);
		if (!preview) {
			switch (str(reward, "type")) {
				case "coins" -> me.coins(reward.get("amount").getAsInt(), "advent", "door " + today);
				default -> {
					if (me.owned.add(str(reward, "id"))) break;
					reward.addProperty("instead", str(reward, "name"));
					reward.addProperty("type", "coins");
					reward.addProperty("name", "Coins");
					reward.addProperty("amount", 300);
					me.coins(300, "advent", "door " + today);
				}
			}
			me.doors.add(today);
		} else {
			me.previewDoors.add(today);
		}
		JsonObject out = calendar(me);
		out.add("reward", reward);
		return withWallet(out, me);
	}

	// ---- referral ---------------------------------------------------------------------------

	private static final int[][] LADDER = {{1, 3, 300}, {4, 10, 500}};

	private static JsonObject referral(Player me) {
		JsonObject r = new JsonObject();
		r.addProperty("code", me.code());
		r.addProperty("friendCoins", 300);
		r.addProperty("targetSeconds", 7200);
		r.addProperty("maxInvites", 10);
		r.addProperty("paidInvites", 0);
		r.addProperty("earned", 0);
		r.addProperty("nextReward", LADDER[0][2]);
		r.addProperty("canRedeem", me.referredBy == null && System.currentTimeMillis() < me.joined + 7 * DAY);
		r.addProperty("redeemUntil", me.joined + 7 * DAY);
		JsonArray ladder = new JsonArray();
		for (int[] tier : LADDER) {
			JsonObject t = new JsonObject();
			t.addProperty("from", tier[0]);
			t.addProperty("to", tier[1]);
			t.addProperty("coins", tier[2]);
			ladder.add(t);
		}
		r.add("ladder", ladder);
		if (me.referredBy != null) r.add("invitedBy", invite(PLAYERS.get(me.referredBy).name, me.referredAt));
		JsonArray invites = new JsonArray();
		for (Player p : PLAYERS.values()) if (me.uuid.equals(p.referredBy)) invites.add(invite(p.name, p.referredAt));
		r.add("invites", invites);
		return r;
	}

	/** Nobody has played the two hours yet here, so no invite is rewarded. */
	private static JsonObject invite(String name, long at) {
		JsonObject i = new JsonObject();
		i.addProperty("username", name);
		i.addProperty("rewarded", false);
		i.addProperty("playedSeconds", 0);
		i.addProperty("joinedAt", at);
		i.addProperty("coins", 0);
		return i;
	}

	private static JsonObject redeem(Player me, String code) throws Refused {
		Player from = PLAYERS.values().stream().filter(p -> p.code().equalsIgnoreCase(code.strip())).findFirst()
			.orElseThrow(() -> new Refused(404, "Unknown code"));
		if (from == me) throw new Refused(400, "That's your own code");
		if (!referral(me).get("canRedeem").getAsBoolean()) throw new Refused(409, "You can't use a code any more");
		me.referredBy = from.uuid;
		me.referredAt = System.currentTimeMillis();
		return new JsonObject();
	}

	// ---- Velo+ ------------------------------------------------------------------------------

	private static JsonObject plusStatus(Player me) {
		JsonObject o = new JsonObject();
		o.addProperty("plus", plus(me));
		if (plus(me)) o.addProperty("until", me.plusUntil);
		o.addProperty("price", 4.99);
		o.addProperty("currency", "EUR");
		o.addProperty("monthlyCoins", 500);
		o.addProperty("checkoutEnabled", false);
		o.addProperty("yearlyPrice", 49.99);
		o.addProperty("trialAvailable", false);
		// The same access the Addons calls check: Velo+, or a grant of the Addons alone.
		o.addProperty("addons", plus(me) || me.addons);
		return o;
	}

	// ---- Discover and reports ---------------------------------------------------------------

	private static JsonObject worlds(Player me, String visibility) {
		JsonArray list = new JsonArray();
		for (JsonObject w : WORLDS) {
			if (!visibility.equals(str(w, "visibility")) || me.uuid.equals(str(w, "host"))) continue;
			JsonObject o = w.deepCopy();
			o.addProperty("hostName", PLAYERS.get(str(w, "host")).name);
			list.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("worlds", list);
		return o;
	}

	private static JsonObject reportPlayer(Player me, JsonObject body) throws Refused {
		Player target = PLAYERS.get(str(body, "uuid"));
		if (target == null) throw new Refused(404, "Unknown player");
		if (target == me) throw new Refused(400, "You can't report yourself");
		JsonObject r = new JsonObject();
		r.addProperty("id", UUID.randomUUID().toString());
		r.addProperty("state", "open");
		r.addProperty("category", str(body, "category"));
		if (body.has("note") && !str(body, "note").isBlank()) r.addProperty("reason", str(body, "note"));
		r.addProperty("reporter", me.uuid);
		r.addProperty("reporterName", me.name);
		r.addProperty("target", target.uuid);
		r.addProperty("targetName", target.name);
		r.addProperty("context", str(body, "context"));
		r.addProperty("attachLog", body.get("attachLog").getAsBoolean());
		r.addProperty("at", System.currentTimeMillis());
		// This stand-in carries no chats, so there are no messages to attach.
		r.add("messages", new JsonArray());
		REPORTS.add(r);
		return new JsonObject();
	}

	// ---- owner ------------------------------------------------------------------------------

	private static Object admin(String action, JsonObject body, Map<String, String> query) throws Refused {
		switch (action) {
			case "cosmetics" -> {
				JsonObject o = new JsonObject();
				o.add("items", list(ITEMS.values()));
				o.add("bundles", list(BUNDLES));
				o.add("collections", list(COLLECTIONS));
				o.addProperty("featured", featured);
				return o;
			}
			case "featured" -> {
				featured = str(body, "collection");
				return new JsonObject();
			}
			case "cosmetic" -> {
				JsonObject item = ITEMS.get(str(body, "id"));
				if (item == null) throw new Refused(404, "No such item");
				for (String key : List.of("status", "price", "collection", "availableUntil"))
					if (body.has(key)) item.add(key, body.get(key));
				if (body.get("clearUntil").getAsBoolean()) item.remove("availableUntil");
				return item;
			}
			case "bundle", "collection" -> {
				List<JsonObject> list = action.equals("bundle") ? BUNDLES : COLLECTIONS;
				if (str(body, "id").isBlank()) throw new Refused(400, "An id is needed");
				list.removeIf(x -> str(x, "id").equals(str(body, "id")));
				list.add(body);
				return admin("cosmetics", body, query);
			}
			case "bundle/delete" -> {
				BUNDLES.removeIf(x -> str(x, "id").equals(str(body, "id")));
				return admin("cosmetics", body, query);
			}
			default -> {}
		}
		Player target = target(action.equals("player") ? query.getOrDefault("q", "") : str(body, "target"));
		switch (action) {
			case "player" -> {}
			case "coins" -> target.coins(body.get("amount").getAsInt(), str(body, "note"), "owner");
			case "plus" -> {
				int days = body.get("days").getAsInt();
				target.plusUntil = days <= 0 ? 0 : System.currentTimeMillis() + days * DAY;
			}
			case "plus-forever" -> target.plusUntil = FOREVER;
			case "addons" -> target.addons = body.get("access").getAsBoolean();
			case "item" -> {
				if (!ITEMS.containsKey(str(body, "itemId"))) throw new Refused(404, "No such item");
				if (body.get("give").getAsBoolean()) target.owned.add(str(body, "itemId"));
				else target.owned.remove(str(body, "itemId"));
			}
			case "grant-all" -> ITEMS.values().stream().filter(o -> !"hidden".equals(str(o, "status")))
				.forEach(o -> target.owned.add(str(o, "id")));
			default -> throw new Refused(404, "Unknown call");
		}
		JsonObject view = wallet(target);
		view.addProperty("uuid", target.uuid);
		view.addProperty("username", target.name);
		if (target.plusUntil > 0) view.addProperty("plusUntil", target.plusUntil);
		view.addProperty("addons", target.addons);
		view.add("ledger", list(target.ledger));
		return view;
	}

	private static Player target(String nameOrUuid) throws Refused {
		String key = nameOrUuid.strip().replace("-", "");
		Player p = PLAYERS.get(key);
		if (p != null) return p;
		return PLAYERS.values().stream().filter(x -> x.name.equalsIgnoreCase(nameOrUuid.strip())).findFirst()
			.orElseThrow(() -> new Refused(404, "No player " + nameOrUuid));
	}

	private static JsonArray list(Iterable<JsonObject> objects) {
		JsonArray a = new JsonArray();
		objects.forEach(o -> a.add(o.deepCopy()));
		return a;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}
}
