package net.bravovan.launcher.ui;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.data.WingsCatalog;

/**
 * Decodes UI images at explicit target sizes and keeps the results in a
 * small LRU cache so re-renders and navigation don't decode the same image
 * twice. Failed loads are not cached.
 */
public final class UiImages {
    private static final int MAX = 160;
    /**
     * With access order on, get() reorders entries, so even reads take the lock. Past 160 entries
     * the least recently used image is dropped.
     */
    private static final Map<String, Image> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            return size() > MAX;
        }
    };

    private UiImages() {}

    /** Bundled classpath resource, decoded at the requested size. */
    public static Image resource(String path, double width, double height) {
        return cached("res:" + path + "@" + width + "x" + height, () -> {
            InputStream in = UiImages.class.getResourceAsStream(path);
            return in == null ? null : new Image(in, width, height, true, true);
        });
    }

    /**
     * A file on disk (a cover). Files of 48 KiB or more are re-encoded once
     * (in the background) to a small PNG in {@code cache/scaled/} and
     * displayed from there on later calls.
     */
    public static Image file(Path file, double width, double height) {
        long modified;
        try {
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (Exception e) {
            modified = 0;
        }
        String key = "file:" + file + "#" + modified + "@" + width + "x" + height;
        long bytes;
        try {
            bytes = Files.size(file);
        } catch (Exception e) {
            bytes = 0;
        }
        // 48 * 1024 = 49152 bytes. A file whose size can't be read counts as 0 and takes this
        // path.
        if (bytes < 48 * 1024) {
            return cached(key, () -> new Image(file.toUri().toString(), width, height, true, true));
        }
        // Large cover: serve from the scaled cache when it exists.
        Path small = VeloPaths.root()
                .resolve("cache").resolve("scaled")
                .resolve(Integer.toHexString(key.hashCode()) + "-" + (int) width + ".png");
        // The name comes from the key's hash, so an edited cover gets a new scaled file. A width
        // of 200.0 gives "<hex>-200.png".
        if (Files.isRegularFile(small)) {
            // Loaded at its stored size, because the PNG was written from the image already
            // decoded at width x height.
            Image fromCache = cached(key, () -> new Image(small.toUri().toString()));
            if (fromCache != null && !fromCache.isError()) {
                return fromCache;
            }
        }
        // Decode the full image; on the FX thread, write a scaled copy in a
        // background pass and keep the small file for every later view.
        Image image = cached(key, () -> new Image(file.toUri().toString(), width, height, true, true));
        // The scaled copy is written only when called on the FX application thread. Elsewhere,
        // every cache miss decodes the full file again.
        if (image != null && !image.isError() && Platform.isFxApplicationThread()) {
            BufferedImage copy =
                    SwingFXUtils.fromFXImage(image, null);
            Thread.ofVirtual().start(() -> {
                try {
                    Files.createDirectories(small.getParent());
                    // Writing to a .tmp sibling and then moving it means isRegularFile never sees
                    // a half-written PNG.
                    Path tmp = small.resolveSibling(small.getFileName() + ".tmp");
                    ImageIO.write(copy, "png", tmp.toFile());
                    Files.move(tmp, small, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ignored) {}
            });
        }
        return image;
    }

    /** Wing preview image opened from the wings catalog. */
    public static Image wingPreview(String wingsId) {
        return cached("wings:" + wingsId, () -> {
            InputStream in = WingsCatalog.openPreview(wingsId);
            return in == null ? null : new Image(in);
        });
    }

    /** Drops every cached wing preview. */
    public static synchronized void forgetWings() {
        CACHE.keySet().removeIf(k -> k.startsWith("wings:"));
    }

    /**
     * Loading runs outside the lock so a slow decode doesn't block other lookups. Two callers may
     * decode the same key, and the later put wins. Null or errored images are returned but not
     * cached.
     */
    private static Image cached(String key, Supplier<Image> load) {
        synchronized (UiImages.class) {
            Image hit = CACHE.get(key);
            if (hit != null) {
                return hit;
            }
        }
        Image image = load.get();
        if (image != null && !image.isError()) {
            synchronized (UiImages.class) {
                CACHE.put(key, image);
            }
        }
        return image;
    }
}
