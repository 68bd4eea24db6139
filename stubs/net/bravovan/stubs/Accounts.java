package net.bravovan.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the sign-in service (device code, tokens, refresh), its Xbox Live and XSTS steps,
 * and the game's services: login, name lookup, profile, skin upload, the session server's profile with its
 * textures, and the skin files. Three seed players, the third the store's owner. The verification
 * address serves a page where a device code is approved for a player by name (a new name makes a
 * new player); while
 * {@link #approveOnPoll} is on (tests) a code is approved for {@link #PLAYER} at its first poll.
 * Every token it hands out maps to its player in memory; {@link #who} knows a game token until its
 * {@code expires_in} has passed.
 */
public final class Accounts {
	/** The seed player who signs in, and another player (slim skin). */
	public static final String PLAYER = "4f3a9c1e2b7d4e8f9a0b1c2d3e4f5a6b", FRIEND = "8e7d6c5b4a3948f7a6b5c4d3e2f1a0b9";

	private static final class Player {
		final String uuid, name;
		volatile String skinHash;
		volatile boolean slim;

		Player(String uuid, String name) {
			this.uuid = uuid;
			this.name = name;
		}
	}

	private static final Map<String, Player> PLAYERS = new ConcurrentHashMap<>();
	/** Every access token (sign-in, Xbox, XSTS, game) to its player. */
	private static final Map<String, Player> TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, Player> REFRESH = new ConcurrentHashMap<>();
	/** A game token to when it runs out. */
	private static final Map<String, Long> GAME_EXPIRES = new ConcurrentHashMap<>();
	/** A device code's user code, when it expires and whom it was approved for (null: not yet). */
	private static final class Code {
		final String user;
		final long expiresAt = System.currentTimeMillis() + 900_000;
		volatile Player approved;

		Code(String user) {
			this.user = user;
		}
	}

	/** Device code to its state. */
	private static final Map<String, Code> CODES = new ConcurrentHashMap<>();
	private static volatile boolean approveOnPoll;
	private static final Map<String, byte[]> TEXTURES = new ConcurrentHashMap<>();
	private static volatile int down;
	private static volatile int tokenSeconds = 86_400;
	private static String base;

	private Accounts() {}

	/** The player's refresh tokens stop working (as if they revoked the launcher's access). */
	public static void revoke(String uuid) {
		REFRESH.values().removeIf(p -> p.uuid.equals(uuid));
	}

	/** Every call answers this status until {@code down(0)}. */
	public static void down(int status) {
		down = status;
	}

	/** Every device code is approved for {@link #PLAYER} at its first poll, without the page. */
	public static void approveOnPoll(boolean on) {
		approveOnPoll = on;
	}

	/** How long the game's tokens handed out from now on last. */
	public static void tokenSeconds(int seconds) {
		tokenSeconds = seconds;
	}

	static void install(StubServer s) {
		base = s.base;
		for (Player p : List.of(new Player(PLAYER, "Builder"), new Player(FRIEND, "Friend"), new Player(Store.OWNER, "Owner"))) {
			PLAYERS.put(p.uuid, p);
			wear(p, generated(p.name.hashCode()), p.uuid.equals(FRIEND));
		}
		s.route("/account-auth/link", ex -> guarded(ex, Accounts::link));
		s.route("/account-auth/", ex -> guarded(ex, Accounts::auth));
		s.route("/account-xbl/", ex -> guarded(ex, x -> xbox(x, token(json(x).getAsJsonObject("Properties").get("RpsTicket").getAsString().substring(2)))));
		s.route("/account-xsts/", ex -> guarded(ex, x -> xbox(x, token(json(x).getAsJsonObject("Properties").getAsJsonArray("UserTokens").get(0).getAsString()))));
		s.route("/game-services/", ex -> guarded(ex, Accounts::services));
		s.route("/game-session/", ex -> guarded(ex, Accounts::sessionProfile));
		s.route("/game-textures/", ex -> {
			byte[] png = TEXTURES.get(ex.getRequestURI().getPath().substring("/game-textures/".length()));
			if (png == null) StubServer.send(ex, 404, new byte[0]);
			else StubServer.send(ex, 200, png);
		});
		s.prop("velo.authUrl", base + "/account-auth");
		s.prop("velo.xboxUrl", base + "/account-xbl");
		s.prop("velo.xstsUrl", base + "/account-xsts");
		s.prop("velo.profileUrl", base + "/game-services");
		s.prop("velo.sessionServer", base + "/game-session");
	}

	private interface Handler {
		void handle(HttpExchange ex) throws IOException;
	}

	private static void guarded(HttpExchange ex, Handler handler) throws IOException {
		if (down != 0) StubServer.send(ex, down, Map.of("error", "unavailable"));
		else handler.handle(ex);
	}

	private static JsonObject json(HttpExchange ex) throws IOException {
		return StubServer.json(ex).getAsJsonObject();
	}

	/** {uuid, name} of the player a game access token belongs to, or null (also once it has run out). */
	public static String[] who(String token) {
		Player p = token(token);
		return p == null || GAME_EXPIRES.getOrDefault(token, Long.MAX_VALUE) < System.currentTimeMillis() ? null
			: new String[] {p.uuid, p.name};
	}

	private static Player token(String token) {
		return token == null ? null : TOKENS.get(token);
	}

	private static String issue(Player p) {
		String token = UUID.randomUUID().toString().replace("-", "");
		TOKENS.put(token, p);
		return token;
	}

	/** /devicecode and /token of the sign-in service. */
	private static void auth(HttpExchange ex) throws IOException {
		Map<String, String> form = form(StubServer.body(ex));
		if (ex.getRequestURI().getPath().endsWith("/devicecode")) {
			String code = UUID.randomUUID().toString();
			String user = code.substring(0, 8).toUpperCase();
			CODES.put(code, new Code(user));
			String link = base + "/account-auth/link";
			StubServer.send(ex, 200, Map.of("device_code", code, "user_code", user, "verification_uri", link,
				"expires_in", 900, "interval", 1, "message", "To sign in, open " + link + " and enter the code " + user + "."));
			return;
		}
		Player p;
		switch (form.getOrDefault("grant_type", "")) {
			case "urn:ietf:params:oauth:grant-type:device_code" -> {
				Code code = CODES.get(form.getOrDefault("device_code", ""));
				if (code == null || code.expiresAt < System.currentTimeMillis()) {
					StubServer.send(ex, 400, Map.of("error", "expired_token"));
					return;
				}
				if (code.approved == null) {
					if (approveOnPoll) code.approved = PLAYERS.get(PLAYER);
					StubServer.send(ex, 400, Map.of("error", "authorization_pending"));
					return;
				}
				CODES.remove(form.get("device_code"));
				p = code.approved;
			}
			case "refresh_token" -> {
				p = REFRESH.remove(form.getOrDefault("refresh_token", ""));
				if (p == null) {
					StubServer.send(ex, 400, Map.of("error", "invalid_grant", "error_description", "The refresh token was revoked."));
					return;
				}
			}
			default -> {
				StubServer.send(ex, 400, Map.of("error", "unsupported_grant_type"));
				return;
			}
		}
		String refresh = UUID.randomUUID().toString();
		REFRESH.put(refresh, p);
		StubServer.send(ex, 200, Map.of("access_token", issue(p), "refresh_token", refresh, "expires_in", 3600, "token_type", "Bearer"));
	}

	/**
	 * The verification address: GET shows the form for the code and a player name, POST approves
	 * the code for the player of that name (a new name makes a new player).
	 */
	private static void link(HttpExchange ex) throws IOException {
		String form = "<form method=\"post\"><p>Code <input name=\"code\"></p><p>Player name <input name=\"name\"></p>"
			+ "<p><button>Sign in</button></p></form>";
		if (!ex.getRequestMethod().equals("POST")) {
			page(ex, 200, "Enter the code your launcher shows, and who you are.", form);
			return;
		}
		Map<String, String> in = form(StubServer.body(ex));
		String user = in.getOrDefault("code", "").strip(), name = in.getOrDefault("name", "").strip();
		Code code = CODES.values().stream().filter(c -> c.user.equalsIgnoreCase(user)).findFirst().orElse(null);
		if (code == null || code.expiresAt < System.currentTimeMillis()) {
			page(ex, 404, code == null ? "There is no sign-in code " + user.replaceAll("\\W", "") + "."
				: "That code expired: ask the launcher for a new one.", form);
			return;
		}
		if (!name.matches("\\w{3,16}")) {
			page(ex, 400, "A player name is 3 to 16 letters, digits or _.", form);
			return;
		}
		Player p = byName(name);
		if (p == null) {
			p = new Player(UUID.randomUUID().toString().replace("-", ""), name);
			wear(p, generated(name.hashCode()), false);
			PLAYERS.put(p.uuid, p);
		}
		code.approved = p;
		page(ex, 200, "Done: the launcher signs in as " + p.name + ".", "");
	}

	private static void page(HttpExchange ex, int status, String message, String form) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		StubServer.send(ex, status, ("<!doctype html><title>Sign in</title><h1>Sign in</h1><p>" + message + "</p>" + form)
			.getBytes(StandardCharsets.UTF_8));
	}

	/** {uuid, name} of the player with this name (any case), or null. */
	static String[] named(String name) {
		Player p = byName(name);
		return p == null ? null : new String[] {p.uuid, p.name};
	}

	private static Player byName(String name) {
		return PLAYERS.values().stream().filter(q -> q.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/** Xbox Live and XSTS both answer a new token for the player of the token they were given. */
	private static void xbox(HttpExchange ex, Player p) throws IOException {
		if (p == null) StubServer.send(ex, 401, new byte[0]);
		else StubServer.send(ex, 200, Map.of("Token", issue(p), "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", uhs(p))))));
	}

	private static String uhs(Player p) {
		return "uhs" + p.uuid.substring(0, 8);
	}

	/** The game's login (XSTS token to game token), name lookup, profile and skin upload. */
	private static void services(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/authentication/login_with_xbox")) {
			String identity = json(ex).get("identityToken").getAsString();
			int semi = identity.indexOf(';');
			Player p = semi < 0 ? null : token(identity.substring(semi + 1));
			if (p == null || !identity.substring(0, semi).equals("XBL3.0 x=" + uhs(p))) {
				StubServer.send(ex, 401, Map.of("error", "UnauthorizedOperationException"));
				return;
			}
			int seconds = tokenSeconds;
			String token = issue(p);
			GAME_EXPIRES.put(token, System.currentTimeMillis() + seconds * 1000L);
			StubServer.send(ex, 200, Map.of("username", p.uuid, "access_token", token, "expires_in", seconds, "token_type", "Bearer"));
			return;
		}
		if (path.contains("/minecraft/profile/lookup/name/")) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			Player found = byName(name);
			if (found == null) StubServer.send(ex, 404, Map.of("errorMessage", "Couldn't find any profile with name " + name));
			else StubServer.send(ex, 200, Map.of("id", found.uuid, "name", found.name));
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Player p = auth == null || !auth.startsWith("Bearer ") ? null : token(auth.substring(7));
		if (p == null) {
			StubServer.send(ex, 401, Map.of("error", "UnauthorizedOperationException"));
			return;
		}
		if (path.endsWith("/minecraft/profile/skins") && ex.getRequestMethod().equals("POST")) {
			Map<String, byte[]> parts = multipart(ex);
			if (!parts.containsKey("file")) {
				StubServer.send(ex, 400, Map.of("error", "no file"));
				return;
			}
			wear(p, parts.get("file"), "slim".equalsIgnoreCase(new String(parts.getOrDefault("variant", new byte[0]), StandardCharsets.UTF_8)));
		} else if (!path.endsWith("/minecraft/profile")) {
			StubServer.send(ex, 404, Map.of("error", "NOT_FOUND"));
			return;
		}
		StubServer.send(ex, 200, Map.of("id", p.uuid, "name", p.name, "capes", List.of(), "skins", List.of(Map.of("id", p.skinHash,
			"state", "ACTIVE", "url", base + "/game-textures/" + p.skinHash, "variant", p.slim ? "SLIM" : "CLASSIC"))));
	}

	/** The session server's profile by uuid, with the base64 textures property. */
	private static void sessionProfile(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Player p = PLAYERS.get(path.substring(path.lastIndexOf('/') + 1).replace("-", ""));
		if (p == null) {
			StubServer.send(ex, 204, new byte[0]);
			return;
		}
		Map<String, Object> skin = new LinkedHashMap<>();
		skin.put("url", base + "/game-textures/" + p.skinHash);
		if (p.slim) skin.put("metadata", Map.of("model", "slim"));
		String textures = StubServer.GSON.toJson(Map.of("timestamp", System.currentTimeMillis(), "profileId", p.uuid,
			"profileName", p.name, "textures", Map.of("SKIN", skin)));
		StubServer.send(ex, 200, Map.of("id", p.uuid, "name", p.name, "properties", List.of(Map.of("name", "textures",
			"value", Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8))))));
	}

	private static void wear(Player p, byte[] png, boolean slim) {
		try {
			String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
			TEXTURES.put(hash, png);
			p.skinHash = hash;
			p.slim = slim;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A plain 64x64 skin in one colour. */
	private static byte[] generated(int seed) {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		int rgb = new Color(seed & 0xFFFFFF).getRGB();
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> out = new LinkedHashMap<>();
		for (String part : body.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return out;
	}

	/** The parts of a multipart/form-data body by field name. */
	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		Map<String, byte[]> out = new LinkedHashMap<>();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (at < 0) return out;
		String boundary = "--" + type.substring(at + 9).replace("\"", "");
		// ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (split < 0 || name < 0 || name > split) continue;
			String field = part.substring(name + 6, part.indexOf('"', name + 6));
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			out.put(field, value.getBytes(StandardCharsets.ISO_8859_1));
		}
		return out;
	}
}
