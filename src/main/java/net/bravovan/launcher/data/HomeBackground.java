package net.bravovan.launcher.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The launcher's home background: one image stored as {@code backgrounds/home.<ext>};
 * setting a new one removes any previous file of any type.
 */
public final class HomeBackground {
	/** 40 MiB. */
	public static final long MAX_BYTES = 40L << 20;

	/**
	 * Checked in this order, so if several files exist, the first type listed wins.
	 */
	private static final String[] TYPES = {"png", "jpg", "jpeg", "gif", "webp", "bmp"};

	private HomeBackground() {}

	private static Path dir() {
		return VeloPaths.root().resolve("backgrounds");
	}

	/** The home background's file, or null when none is set. */
	public static Path file() {
		for (String type : TYPES) {
			Path p = dir().resolve("home." + type);
			if (Files.isRegularFile(p)) return p;
		}
		return null;
	}

	/** Copies {@code source} in as the one home background, replacing any prior file. */
	public static Path set(Path source) throws IOException {
		String name = source.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
		// The extension is lowercased. A name without a dot gives "", which is rejected.
		String type = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
		if (!java.util.Arrays.asList(TYPES).contains(type))
			throw new IOException("Pick a PNG, JPG or GIF");
		// Both checks run before the existing background is touched.
		if (Files.size(source) > MAX_BYTES)
			throw new IOException("That file is over 40 MB");
		Files.createDirectories(dir());
		// Clearing first leaves only one home.* file. If the copy then fails, no background
		// remains.
		clear();
		// A "jpeg" file is stored as "jpg".
		Path target = dir().resolve("home." + (type.equals("jpeg") ? "jpg" : type));
		Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	/** Removes the home background. */
	public static void clear() throws IOException {
		for (String type : TYPES)
			Files.deleteIfExists(dir().resolve("home." + type));
	}
}
