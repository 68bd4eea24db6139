/*
 * Keeps the player's cloaks as folders under the account's capes directory, and the worn cloak's
 * id in a separate JSON file. The import methods create a randomly named folder, write the picture
 * and then cape.json, and read the new cloak back through listAllBundles. A folder counts as a
 * cloak only once its cape.json parses. Methods that touch folders are synchronized on the class,
 * while the worn-cloak file is read and written without that lock, and EQUIP_LISTENERS run after
 * it is saved.
 */
package net.bravovan.launcher.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The account's cloaks on disk, one folder each: {@code cape.json} (name, cloth physics, store
 * item) beside the picture, {@code texture.png} for a still cloak or {@code cape.gif} for an
 * animated one. A cloak's {@link CapeEntry#bundleFile()} is that picture.
 */
public final class CapeLibrary {
	/** Run after a cloak is equipped or taken off. */
	public static final List<Runnable> EQUIP_LISTENERS = new CopyOnWriteArrayList<>();

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String META = "cape.json", PNG = "texture.png", GIF = "cape.gif";

	/**
	 * Stored as cape.json. added is the import time in epoch milliseconds and orders the list, and
	 * a null preset is read as the defaults.
	 */
	private record Meta(String name, CapePhysicsPresetData preset, String sourceItemId, boolean animated, long added) {}

	private CapeLibrary() {}

	private static Path dir() {
		return VeloPaths.accountConfig("capes");
	}

	private static Path equipFile() {
		return VeloPaths.accountConfig("cosmetics-cape.json");
	}

	/** Every cloak folder, oldest first, also those whose picture has gone missing. */
	public static synchronized List<CapeEntry> listAllBundles() {
		List<Path> folders;
		// A missing capes directory gives an empty list rather than an error, and one that can't
		// be listed also answers empty.
		try (Stream<Path> s = Files.isDirectory(dir()) ? Files.list(dir()) : Stream.empty()) {
			folders = s.filter(Files::isDirectory).toList();
		} catch (IOException e) {
			return List.of();
		}
		record Found(CapeEntry entry, long added) {}
		List<Found> found = new ArrayList<>();
		for (Path folder : folders) {
			Meta m = meta(folder);
			// A folder without a readable cape.json is no cloak.
			if (m == null) continue;
			// When both pictures exist the GIF is used. When neither does, the PNG path is still
			// returned, so listAll can leave the cloak out.
			Path picture = Files.exists(folder.resolve(GIF)) ? folder.resolve(GIF) : folder.resolve(PNG);
			found.add(new Found(new CapeEntry(folder.getFileName().toString(), m.name(), picture,
					m.preset() == null ? CapePhysicsPresetData.defaults() : m.preset(), m.animated()), m.added()));
		}
		// Ties on the import time are broken by folder id, so the order is the same on every call.
		found.sort(Comparator.comparingLong(Found::added).thenComparing(f -> f.entry().id()));
		return found.stream().map(Found::entry).toList();
	}

	/** The cloaks the player can wear: those whose picture is on disk. */
	public static List<CapeEntry> listAll() {
		return listAllBundles().stream().filter(c -> Files.isRegularFile(c.bundleFile())).toList();
	}

	/** The equipped cloak's id; empty when none is worn or it was deleted. */
	public static Optional<String> equippedCapeId() {
		try {
			if (!Files.exists(equipFile())) return Optional.empty();
			JsonObject o = JsonParser.parseString(Files.readString(equipFile(), StandardCharsets.UTF_8)).getAsJsonObject();
			if (!o.has("capeId") || o.get("capeId").isJsonNull()) return Optional.empty();
			String id = o.get("capeId").getAsString();
			// An id whose folder lost its cape.json answers empty, so a deleted cloak reads as not
			// worn without the file being rewritten.
			return Files.isRegularFile(dir().resolve(id).resolve(META)) ? Optional.of(id) : Optional.empty();
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	public static void equip(String id) {
		writeEquipped(id);
	}

	public static void unequip() {
		writeEquipped(null);
	}

	private static void writeEquipped(String id) {
		JsonObject o = new JsonObject();
		// Taking a cloak off writes {"capeId": null}, which equippedCapeId reads as none.
		if (id == null) o.add("capeId", JsonNull.INSTANCE); else o.addProperty("capeId", id);
		try {
			Files.createDirectories(equipFile().getParent());
			Files.writeString(equipFile(), GSON.toJson(o), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't save the equipped cloak", e);
		}
		// Listeners run on the caller's thread and only after the file is written; a failed write
		// throws before any of them runs.
		EQUIP_LISTENERS.forEach(Runnable::run);
	}

	/** Adds a still cloak from its texture. */
	public static synchronized CapeEntry importTexture(String name, BufferedImage texture,
			CapePhysicsPresetData preset) throws IOException {
		Path folder = newFolder();
		try {
			// ImageIO.write answers false when it has no PNG writer for this image, and that is
			// turned into a failure.
			if (!ImageIO.write(texture, "png", folder.resolve(PNG).toFile())) throw new IOException("Couldn't write the PNG");
			writeMeta(folder, new Meta(name, preset, null, false, System.currentTimeMillis()));
		} catch (IOException | RuntimeException e) {
			// Removes the half-made folder, so no picture without a cape.json is left behind.
			deleteFolder(folder);
			throw e;
		}
		return find(folder);
	}

	/** Adds a cloak from a GIF; {@code sourceItemId} is the store item it came from, or null. */
	public static synchronized CapeEntry importAnimatedGif(String name, InputStream gif,
			CapePhysicsPresetData preset, String sourceItemId) throws IOException {
		// The bytes are read and checked as a GIF before any folder exists, so data that is no GIF
		// throws and leaves nothing on disk.
		byte[] bytes = gif.readAllBytes();
		boolean animated = frameCount(bytes) > 1;
		Path folder = newFolder();
		try {
			Files.write(folder.resolve(GIF), bytes);
			writeMeta(folder, new Meta(name, preset, sourceItemId, animated, System.currentTimeMillis()));
		} catch (IOException | RuntimeException e) {
			deleteFolder(folder);
			throw e;
		}
		return find(folder);
	}

	/** Puts new GIF art into a cloak, keeping its name, physics and id. */
	public static synchronized void replaceGif(CapeEntry cape, InputStream gif) throws IOException {
		byte[] bytes = gif.readAllBytes();
		boolean animated = frameCount(bytes) > 1;
		Path folder = cape.bundleFile().getParent();
		Meta m = meta(folder);
		if (m == null) throw new IOException("The cloak \"" + cape.name() + "\" is gone");
		// The temporary file sits in the cloak's own folder, so the atomic move stays on one file
		// system and readers never see a half-written GIF.
		Path tmp = Files.createTempFile(folder, "gif", ".tmp");
		Files.write(tmp, bytes);
		Files.move(tmp, folder.resolve(GIF), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		// With the PNG gone, the cloak is shown from the new GIF even if it was a still cloak
		// before.
		Files.deleteIfExists(folder.resolve(PNG));
		writeMeta(folder, new Meta(m.name(), m.preset(), m.sourceItemId(), animated, m.added()));
	}

	/** Removes a cloak from disk, and takes it off when it was worn. */
	public static synchronized void delete(CapeEntry cape) throws IOException {
		// Whether the cloak was worn is asked before deleting, because once cape.json is gone
		// equippedCapeId answers empty.
		boolean worn = equippedCapeId().filter(cape.id()::equals).isPresent();
		deleteFolder(dir().resolve(cape.id()));
		if (worn) unequip();
	}

	/** The store item a cloak was bought as, or null for an uploaded one. */
	public static String sourceItemId(CapeEntry cape) {
		Meta m = meta(cape.bundleFile().getParent());
		return m == null ? null : m.sourceItemId();
	}

	/** The SHA-256 (lowercase hex) of a cloak's GIF, or null when it has none. */
	public static String gifSha(CapeEntry cape) throws IOException {
		Path gif = cape.bundleFile().getParent().resolve(GIF);
		if (!Files.isRegularFile(gif)) return null;
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(gif)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	/** Checks the bytes are a GIF; 1 or 2 (2 meaning more than one frame). */
	private static int frameCount(byte[] gif) throws IOException {
		// Decoding stops after two frames, so checking a long GIF does not compose all of it.
		return GifFrames.decode(new ByteArrayInputStream(gif), 2).frames().size();
	}

	private static Path newFolder() throws IOException {
		Path folder = dir().resolve(UUID.randomUUID().toString());
		Files.createDirectories(folder);
		return folder;
	}

	private static CapeEntry find(Path folder) throws IOException {
		String id = folder.getFileName().toString();
		return listAllBundles().stream().filter(c -> c.id().equals(id)).findFirst()
				.orElseThrow(() -> new IOException("The new cloak can't be read back"));
	}

	private static Meta meta(Path folder) {
		try {
			return GSON.fromJson(Files.readString(folder.resolve(META), StandardCharsets.UTF_8), Meta.class);
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeMeta(Path folder, Meta m) throws IOException {
		Files.writeString(folder.resolve(META), GSON.toJson(m), StandardCharsets.UTF_8);
	}

	private static void deleteFolder(Path folder) throws IOException {
		if (!Files.exists(folder)) return;
		try (Stream<Path> s = Files.walk(folder)) {
			// Walking in reverse order deletes each file before the folder that holds it, because
			// a folder must be empty for Files.delete.
			for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
		}
	}
}
