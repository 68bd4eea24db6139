/*
 * Manages a folder of skin PNGs, each with a JSON side file holding its name, arm model and time
 * added, and records per account which skin is worn. addPng() and addFromPlayer() fill the folder,
 * and all() and findSame() read it. equip() uploads a skin to the skin service and then calls
 * markEquipped(). Every change of the worn skin goes through writeEquipped(), which runs
 * LISTENERS. all(), addPng() and delete() lock the class; equip() doesn't, so its network wait
 * holds no lock.
 */
package net.bravovan.launcher.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bravovan.launcher.auth.SkinFetcher;

/**
 * The skins the player keeps, on disk: {@code skins/<id>.png} with {@code <id>.json} (name, arm
 * model) beside it. Equipping one uploads it to the game's skin service ({@code velo.profileUrl});
 * which one is worn is kept per account.
 */
public final class SkinLibrary {
	/** Run after the worn skin changes (on the thread that changed it). */
	public static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public record Skin(String id, String name, boolean slim, Path file, long added) {}

	private record Meta(String name, boolean slim, long added) {}

	private SkinLibrary() {}

	private static Path dir() {
		return VeloPaths.config().resolve("skins");
	}

	private static Path equipFile() {
		// Resolved anew on each call, so the path follows VeloPaths.useAccount(); while signed
		// out, the shared file is used.
		return VeloPaths.accountConfig("cosmetics-skin.json");
	}

	private static String profileUrl() {
		return System.getProperty("velo.profileUrl", "https://api.minecraftservices.com");
	}

	/** Every kept skin, oldest first. */
	public static synchronized List<Skin> all() {
		List<Skin> out = new ArrayList<>();
		try (Stream<Path> s = Files.isDirectory(dir()) ? Files.list(dir()) : Stream.empty()) {
			// The .json side file drives the listing. A skin counts only when its side file parses
			// and its .png exists, so a lone PNG or a lone side file is ignored.
			for (Path json : s.filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
				String id = json.getFileName().toString().replaceFirst("\\.json$", "");
				Path png = dir().resolve(id + ".png");
				Meta m = meta(json);
				if (m != null && Files.isRegularFile(png)) out.add(new Skin(id, m.name(), m.slim(), png, m.added()));
			}
		} catch (IOException e) {
			// A folder that can't be listed reads as no skins.
			return List.of();
		}
		// Ties on the added time are broken by id, so the order is the same between calls.
		out.sort(Comparator.comparingLong(Skin::added).thenComparing(Skin::id));
		return out;
	}

	/** The id of the skin worn on this account, or null when none of the kept ones is. */
	public static String equippedId() {
		try {
			if (!Files.exists(equipFile())) return null;
			JsonObject o = JsonParser.parseString(Files.readString(equipFile(), StandardCharsets.UTF_8)).getAsJsonObject();
			if (!o.has("skinId") || o.get("skinId").isJsonNull()) return null;
			String id = o.get("skinId").getAsString();
			// A recorded id whose PNG is gone reads as nothing worn, and so does any read or parse
			// error.
			return Files.isRegularFile(dir().resolve(id + ".png")) ? id : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Copies a player's current skin, looked up by name. */
	public static Skin addFromPlayer(String username) throws IOException {
		HttpResponse<String> found;
		try {
			// URLEncoder writes a space as "+", which in a URL path is a literal plus, so it is
			// turned into %20.
			found = HTTP.send(HttpRequest.newBuilder(URI.create(profileUrl() + "/minecraft/profile/lookup/name/"
					+ URLEncoder.encode(username, StandardCharsets.UTF_8).replace("+", "%20")))
					.timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		}
		// Both 404 and 204 are taken as no such player; any other status except 200 is reported
		// with its code.
		if (found.statusCode() == 404 || found.statusCode() == 204) throw new IOException("There's no player called " + username);
		if (found.statusCode() != 200) throw new IOException("The skin service answered " + found.statusCode());
		JsonObject profile = JsonParser.parseString(found.body()).getAsJsonObject();
		// The name lookup gives the player's uuid. The skin itself comes from SkinFetcher, and
		// null there means the player has no skin.
		SkinFetcher.SkinData skin = SkinFetcher.ofPlayer(profile.get("id").getAsString());
		if (skin == null) throw new IOException(username + " wears no skin");
		return addPng(profile.has("name") ? profile.get("name").getAsString() : username, skin.pngBytes(), skin.slim());
	}

	/** Keeps a skin PNG (64x64 or the old 64x32 layout, or a whole multiple of them). */
	public static synchronized Skin addPng(String name, byte[] png, boolean slim) throws IOException {
		BufferedImage image = decode(png);
		// The width must be a multiple of 64 and the height equal to it or half of it. 64x64,
		// 64x32 and 128x128 pass; 96x96 fails because 96 % 64 = 32, and 64x48 fails the height
		// test.
		if (image == null || image.getWidth() % 64 != 0
				|| (image.getHeight() != image.getWidth() && image.getHeight() * 2 != image.getWidth())) {
			throw new IOException("That isn't a skin: it must be a 64x64 or 64x32 PNG");
		}
		String id = UUID.randomUUID().toString();
		Files.createDirectories(dir());
		// The PNG is written before its side file. Because all() lists by side file, a failure
		// between the two writes leaves a PNG that is never listed.
		Files.write(dir().resolve(id + ".png"), png);
		long added = System.currentTimeMillis();
		Files.writeString(dir().resolve(id + ".json"), GSON.toJson(new Meta(name, slim, added)), StandardCharsets.UTF_8);
		return new Skin(id, name, slim, dir().resolve(id + ".png"), added);
	}

	/**
	 * Uploads the skin to the account {@code uuid} with its game access token, then marks it
	 * worn.
	 */
	public static void equip(Skin skin, String minecraftAccessToken, String uuid) throws IOException {
		// A random boundary makes it unlikely that the boundary also appears inside the PNG bytes,
		// which would cut the body short.
		String boundary = "skin" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Builds a multipart/form-data body by hand: a "variant" part holding slim or classic,
		// then the PNG as the "file" part, then the closing boundary with its trailing dashes.
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
				+ (skin.slim() ? "slim" : "classic") + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\nContent-Type: image/png\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.writeBytes(Files.readAllBytes(skin.file()));
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> answer;
		try {
			answer = HTTP.send(HttpRequest.newBuilder(URI.create(profileUrl() + "/minecraft/profile/skins"))
					.timeout(Duration.ofSeconds(30))
					.header("Authorization", "Bearer " + minecraftAccessToken)
					.header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		}
		if (answer.statusCode() == 401) throw new IOException("Your sign-in has expired - sign in again");
		// A 401 gets its own sign-in message; every other status outside 200–299 counts as a
		// refusal.
		if (answer.statusCode() / 100 != 2) throw new IOException("The skin service refused the skin (" + answer.statusCode() + ")");
		JsonObject profile = JsonParser.parseString(answer.body()).getAsJsonObject();
		// When the answer names an account, its id must match uuid once dashes are removed and
		// case is ignored. An answer without an id is accepted.
		if (profile.has("id") && !profile.get("id").getAsString().replace("-", "").equalsIgnoreCase(uuid.replace("-", ""))) {
			throw new IOException("The skin went to another account");
		}
		// The skin is recorded as worn only after the upload succeeded and the account matched.
		markEquipped(skin);
	}

	/** Notes the skin as the one worn on this account, without uploading it. */
	public static void markEquipped(Skin skin) {
		writeEquipped(skin.id());
	}

	public static synchronized void delete(Skin skin) throws IOException {
		// This is checked before deleting, because equippedId() returns null once the PNG is gone;
		// asked afterwards, it would never find the skin worn.
		boolean worn = skin.id().equals(equippedId());
		Files.deleteIfExists(dir().resolve(skin.id() + ".json"));
		Files.deleteIfExists(dir().resolve(skin.id() + ".png"));
		// Writes JSON null as the worn id and runs the listeners, still inside the class lock.
		if (worn) writeEquipped(null);
	}

	/** The kept skin with the same pixels, or null. */
	public static Skin findSame(byte[] png) {
		// Compares decoded pixels, so the same skin saved by another encoder still matches. The
		// first match in oldest-first order wins.
		BufferedImage wanted = decode(png);
		if (wanted == null) return null;
		for (Skin skin : all()) {
			try {
				if (samePixels(wanted, decode(Files.readAllBytes(skin.file())))) return skin;
			} catch (IOException ignored) {
				// an unreadable skin is no match
			}
		}
		return null;
	}

	private static boolean samePixels(BufferedImage a, BufferedImage b) {
		// Different sizes never match, and neither does a stored skin that can't be decoded
		// (null).
		if (b == null || a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				// Alpha is the top byte of each ARGB value. 0x00FF0000 and 0x0000FF00 both have
				// alpha 0 and count as equal, while two different pixels with nonzero alpha don't.
				int p = a.getRGB(x, y), q = b.getRGB(x, y);
				// see-through pixels match whatever colour they carry
				if (p != q && ((p >>> 24) != 0 || (q >>> 24) != 0)) return false;
			}
		}
		return true;
	}

	private static BufferedImage decode(byte[] png) {
		try {
			// ImageIO.read returns null for bytes that no installed reader recognises, so callers
			// get null for that case as well as for a read error.
			return ImageIO.read(new ByteArrayInputStream(png));
		} catch (IOException e) {
			return null;
		}
	}

	private static Meta meta(Path json) {
		try {
			return GSON.fromJson(Files.readString(json, StandardCharsets.UTF_8), Meta.class);
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeEquipped(String id) {
		JsonObject o = new JsonObject();
		// Stores JSON null rather than dropping the key, so equippedId() reads it as nothing worn.
		if (id == null) o.add("skinId", JsonNull.INSTANCE); else o.addProperty("skinId", id);
		try {
			Files.createDirectories(equipFile().getParent());
			Files.writeString(equipFile(), GSON.toJson(o), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A failed write throws unchecked, so callers of equip() and markEquipped() see the
			// failure, and the listeners don't run.
			throw new RuntimeException("Couldn't save the worn skin", e);
		}
		LISTENERS.forEach(Runnable::run);
	}
}
