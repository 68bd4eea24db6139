/*
 * Supplies the 16:9 artwork for version tiles and builds the tile cards that show it. tile() asks
 * load() for an image; load() answers from the in-memory CACHE or queues picture() on the single
 * RENDER thread and hands the result to the FX thread. picture() tries a bundled JPG, then the PNG
 * disk cache, then renders a fixed voxel scene chosen by version, textured from the version's
 * client jar when it exists. prewarm() also runs on RENDER but pushes each render through QUIET
 * and waits for it, so it only fills the disk cache, never CACHE. The system property
 * velo.versionArtNoCache skips both the bundled pictures and the disk cache.
 */
package net.bravovan.launcher.ui;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.launch.GameDataPaths;

/**
 * Artwork for the version tiles: a bundled picture when there is one, otherwise a voxel
 * scene rendered from the version's client jar and kept in a disk cache.
 */
public final class VersionArt {

    /**
     * Size of every rendered picture; 704 by 396 is exactly 16:9 (704 * 9 / 16 = 396), matching
     * the aspect the tiles use.
     */
    public static final int W = 704;
    public static final int H = 396;
    public static final int TILE_W = 200;

    /** Part of the cache file name; bumping it invalidates older on-disk renders. */
    private static final int REVISION = 2;
    /**
     * In-memory images by version string. Only load() writes it, on the RENDER thread, while
     * callers read it on their own thread, hence the concurrent map.
     */
    private static final Map<String, Image> CACHE = new ConcurrentHashMap<>();

    /** One render at a time, on a low-priority daemon thread. */
    private static final ExecutorService RENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "version-art");
        // A daemon thread does not keep the JVM alive at exit, so a queued render never delays
        // shutdown.
        t.setDaemon(true);
        // Priority 2 is below Thread.NORM_PRIORITY (5), so renders give way to UI work.
        t.setPriority(2);
        return t;
    });

    /** Work-stealing pool of quiet workers, only used when nothing is playing. */
    private static final ForkJoinPool QUIET =
            new ForkJoinPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));

    /**
     * Tint colours multiplied into the greyscale grass and leaf textures. WATER also serves as the
     * water texture's flat fallback.
     */
    private static final int GRASS = 0x79C05A;
    private static final int FOLIAGE = 0x59AE30;
    private static final int WATER = 0x3F76E4;

    private VersionArt() {}

    /** Renders missing versions into the disk cache in the background while no game is running. */
    public static void prewarm(List<String> versions, BooleanSupplier gameRunning) {
        // The whole loop is one RENDER task. While it waits on a QUIET render, any load() queued
        // behind it waits too, until the current version finishes.
        RENDER.submit(() -> {
            for (String v : versions) {
                // The check runs once per version, so starting a game stops further renders at the
                // next version. Versions skipped this way are not retried by this call.
                if (gameRunning.getAsBoolean()) continue;
                if (CACHE.containsKey(v)) continue;
                if (java.nio.file.Files.isRegularFile(cacheFile(v))) continue;
                // Without a client jar, picture() would only produce an untextured render that it
                // never writes to disk. Such versions are skipped because the render would do
                // nothing.
                if (!java.nio.file.Files.isRegularFile(GameDataPaths.clientJar(v))) continue;
                try {
                    QUIET.submit(() -> {
                        try {
                            // The returned image is dropped. The disk cache file written inside
                            // picture() is the only lasting effect, and each version's failure is
                            // swallowed so the loop moves on.
                            picture(v);
                        } catch (Exception ignored) {
                        }
                    }).get();
                } catch (Exception stop) {
                    // An interrupted or failed wait on the QUIET task ends the remaining loop
                    // instead of moving to the next version.
                    return;
                }
            }
        });
    }

    /** Builds the shot off the FX thread and hands it over on it; cached shots are handed back at once. */
    public static void load(String version, Consumer<Image> ready) {
        // On a hit the callback runs at once on the caller's thread, before load returns. In
        // tile() this is the FX thread that is still building the card.
        Image hit = CACHE.get(version);
        if (hit != null) {
            ready.accept(hit);
            return;
        }
        // Two misses for the same version queue two renders; the later one replaces the first in
        // CACHE.
        RENDER.submit(() -> {
            Image image;
            try {
                // SwingFXUtils turns the AWT image into a JavaFX image while still on the RENDER
                // thread.
                image = SwingFXUtils.toFXImage(picture(version), null);
            } catch (Throwable failure) {
                // On failure the callback is never called, so a tile keeps showing its
                // placeholder.
                LauncherLog.warn("Version picture for " + version + " failed", failure);
                return;
            }
            // Stored before the hand-off, so a load for this version that arrives meanwhile is
            // answered from memory.
            CACHE.put(version, image);
            // Platform.runLater delivers the image on the FX thread, where the callback may touch
            // scene-graph nodes.
            Platform.runLater(() -> ready.accept(image));
        });
    }

    private static Path cacheFile(String version) {
        // Gives a path such as <root>/cache/version-art/1.21.11-r2.png, where the version string
        // goes into the file name unchanged.
        return net.bravovan.launcher.data.VeloPaths.root()
                .resolve("cache").resolve("version-art").resolve(version + "-r" + REVISION + ".png");
    }

    /**
     * Bundled JPG first, then the disk cache, then a render textured from the client jar
     * (written to the cache), and finally an untextured render.
     */
    static BufferedImage picture(String version) throws Exception {
        // Boolean.getBoolean is true only when the system property is set to "true" (case
        // ignored). In that mode bundled pictures are bypassed and a fresh render is always made.
        if (!Boolean.getBoolean("velo.versionArtNoCache")) {
            try (var in = VersionArt.class.getResourceAsStream(
                    "/net/bravovan/launcher/images/versions/" + version + ".jpg")) {
                if (in != null) {
                    BufferedImage art = javax.imageio.ImageIO.read(in);
                    // ImageIO.read returns null when no reader accepts the data; the lookup then
                    // falls through to the next source.
                    if (art != null) return art;
                }
            }
        }
        Path file = cacheFile(version);
        boolean live = Boolean.getBoolean("velo.versionArtNoCache");
        // In live mode the disk cache is neither read here nor written below.
        if (!live && Files.isRegularFile(file)) {
            BufferedImage cached = javax.imageio.ImageIO.read(file.toFile());
            if (cached != null) return cached;
        }
        Path jar = GameDataPaths.clientJar(version);
        BufferedImage image;
        boolean textured = Files.isRegularFile(jar);
        if (textured) {
            // The zip stays open until render returns, and Textures reads its entries through it
            // while scene() is built.
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                // The last render argument is 4 here and 2 for the untextured render below.
                image = VoxelArt.render(
                        scene(version, new Textures(zip)), W, H, 4);
            }
            if (!live) {
                try {
                    Files.createDirectories(file.getParent());
                    // A failed directory creation or write is ignored; the caller still gets the
                    // rendered image.
                    javax.imageio.ImageIO.write(image, "png", file.toFile());
                } catch (Exception ignored) {
                }
            }
            return image;
        }
        // The untextured render is never written to disk, so without a jar it is rebuilt on every
        // call that misses CACHE.
        image = VoxelArt.render(
                scene(version, new Textures(null)), W, H, 2);
        return image;
    }

    /** Rounded picture card with the version name laid over a darkened bottom edge. */
    public static StackPane tile(String version, boolean newest, double width) {
        // Height keeps 16:9. A width of 200 gives 112.5, which Math.round turns into 113.
        double height = Math.round(width * 9.0 / 16.0);
        javafx.scene.image.ImageView art = new javafx.scene.image.ImageView();
        art.setFitWidth(width);
        art.setFitHeight(height);
        art.setSmooth(true);
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle(width, height);
        // Arc 20 matches the 10 px background radius of the placeholder and veil, so all layers
        // share the same rounded corners.
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        art.setClip(clip);

        javafx.scene.layout.Region placeholder = new javafx.scene.layout.Region();
        placeholder.setPrefSize(width, height);
        placeholder.setStyle("-fx-background-color: rgba(255,255,255,0.05); -fx-background-radius: 10;");

        javafx.scene.layout.Region veil = new javafx.scene.layout.Region();
        veil.setPrefSize(width, height);
        veil.setMaxSize(width, height);
        veil.setStyle(
                "-fx-background-radius: 10; "
                        + "-fx-background-color: linear-gradient(to bottom, transparent 45%, rgba(0,0,0,0.62) 100%);");
        veil.setMouseTransparent(true);

        // The art stays invisible until an image arrives, then fades in over 260 ms while the
        // placeholder is hidden.
        art.setOpacity(0);
        // Never block the UI while the voxel art is built.
        load(version, image -> {
            art.setImage(image);
            placeholder.setVisible(false);
            javafx.animation.FadeTransition in = new javafx.animation.FadeTransition(
                    javafx.util.Duration.millis(260), art);
            in.setToValue(1);
            in.play();
        });

        javafx.scene.control.Label name = new javafx.scene.control.Label(version);
        name.setStyle("-fx-text-fill: white; -fx-font-size: 17px; -fx-font-weight: bold; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.75), 8, 0.3, 0, 1);");
        // The version name and an optional Newest pill share a row pinned to the bottom-left, 12
        // px from the left edge and 9 px from the bottom.
        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(7, name);
        row.setAlignment(javafx.geometry.Pos.BOTTOM_LEFT);
        row.setPadding(new javafx.geometry.Insets(0, 0, 9, 12));
        if (newest) {
            javafx.scene.control.Label newestTag = new javafx.scene.control.Label("Newest");
            newestTag.getStyleClass().addAll("version-tag-pill", "version-tag-newest");
            row.getChildren().add(newestTag);
        }
        // The veil and label row ignore the mouse, so clicks and hovers reach the frame below
        // them.
        row.setMouseTransparent(true);

        // Stacking order from bottom to top: placeholder, picture, darkening gradient, then the
        // label row.
        StackPane frame = new StackPane(placeholder, art, veil, row);
        frame.setPrefSize(width, height);
        frame.setMaxSize(width, height);
        return frame;
    }

    /** Resolved textures with a flat fallback, so no render depends on an asset existing. */
    private static final class Textures {
        /**
         * A null zip makes every read return null, so every texture falls back to its flat colour.
         */
        private final ZipFile zip;
        /**
         * Keyed by texture name plus tint, e.g. "block/dirt#0". The fallback colour is not part of
         * the key, so the first call's fallback wins for later calls with the same name and tint.
         */
        private final Map<String, VoxelArt.Tex> cache = new java.util.HashMap<>();

        Textures(ZipFile zip) {
            this.zip = zip;
        }

        VoxelArt.Tex get(String tex, int fallbackRgb) {
            // Tint 0 is passed for textures that are used as drawn.
            return get(tex, 0, fallbackRgb);
        }

        VoxelArt.Tex get(String tex, int tintRgb, int fallbackRgb) {
            return cache.computeIfAbsent(tex + "#" + tintRgb,
                    path -> {
                        int[] px = read(tex);
                        return px == null
                                ? VoxelArt.Tex.flat(fallbackRgb)
                                : VoxelArt.Tex.of(px, tintRgb);
                    });
        }

        /** Grass block side with the tinted overlay painted over it. */
        VoxelArt.Tex grassSide(int tint, int fallbackRgb) {
            // Read fresh on each call and not cached, because the side pixels are overwritten in
            // place below.
            int[] side = read("block/grass_block_side");
            int[] overlay = read("block/grass_block_side_overlay");
            if (side == null) return VoxelArt.Tex.flat(fallbackRgb);
            if (overlay != null) {
                // 256 pixels is the 16x16 frame that read() returns.
                for (int i = 0; i < 256; i++) {
                    int a = overlay[i];
                    // Only overlay pixels above alpha 128 replace the side pixel, with the tinted
                    // overlay colour made opaque. Fainter overlay pixels leave the dirt-side pixel
                    // untouched.
                    if ((a >>> 24) > 128) {
                        side[i] = 0xff000000 | mul(a, tint);
                    }
                }
            }
            // Tint 0 because the tint is already baked into the pixels.
            return VoxelArt.Tex.of(side, 0);
        }

        private int[] read(String name) {
            if (zip == null) return null;
            try {
                // A missing entry simply means the jar has no such texture, e.g. one that a given
                // version does not include.
                ZipEntry entry = zip.getEntry("assets/minecraft/textures/" + name + ".png");
                if (entry == null) {
                    return null;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    BufferedImage raw = javax.imageio.ImageIO.read(in);
                    if (raw == null) return null;
                    // Sample the top square frame down to 16x16, not the whole strip.
                    int[] out = new int[256];
                    // Using the shorter side means a 16x512 animation strip yields its first 16x16
                    // frame. A 32x32 texture is sampled at every second pixel, since x * 32 / 16 =
                    // 2x.
                    int tile = Math.min(raw.getWidth(), raw.getHeight());
                    for (int y = 0; y < 16; y++) {
                        for (int x = 0; x < 16; x++) {
                            // getRGB returns packed ARGB in the default sRGB space, alpha
                            // included.
                            out[y * 16 + x] = raw.getRGB(x * tile / 16, y * tile / 16);
                        }
                    }
                    return out;
                }
            } catch (Exception missing) {
                return null;
            }
        }

        private static int mul(int argb, int rgb) {
            // Each channel is multiplied and scaled back into 0..255. For example, red 200 tinted
            // with 0x79 (121) gives 200 * 121 / 255 = 94. Alpha is dropped, so callers must add it
            // back.
            int r = ((argb >> 16) & 0xff) * ((rgb >> 16) & 0xff) / 255;
            int g = ((argb >> 8) & 0xff) * ((rgb >> 8) & 0xff) / 255;
            int b = (argb & 0xff) * (rgb & 0xff) / 255;
            return (r << 16) | (g << 8) | b;
        }
    }

    private static VoxelArt.Scene scene(String version, Textures textures) {
        // Matches exact version strings only; every other version, including unknown future ones,
        // gets the meadow.
        return switch (version) {
            case "1.21.11" -> beach(textures);
            case "26.2"    -> sulfurCave(textures);
            case "26.3"    -> poplarForest(textures);
            default        -> meadow(textures);
        };
    }

    /** Value noise in tile units, so terrain has a few clean hills instead of static. */
    private static float[][] heights(int nx, int nz, long seed, float amplitude) {
        // A fixed seed makes each scene's terrain the same on every render, so cached and fresh
        // renders agree.
        java.util.SplittableRandom rnd = new java.util.SplittableRandom(seed);
        int cell = 4;
        // The lattice has one point per 4 tiles plus 3 spare rows, so x0 + 1 stays in range.
        int gx = nx / cell + 3, gz = nz / cell + 3;
        float[][] grid = new float[gx][gz];
        for (int x = 0; x < gx; x++) {
            for (int z = 0; z < gz; z++) {
                grid[x][z] = (float) rnd.nextDouble();
            }
        }
        float[][] out = new float[nx][nz];
        for (int x = 0; x < nx; x++) {
            for (int z = 0; z < nz; z++) {
                // Amplitude stretches the hills sideways rather than raising them. With 1.6, one
                // lattice step spans 4 * 1.6 = 6.4 tiles, and results stay in [0, 1) because they
                // blend nextDouble values.
                float fx = x / (cell * amplitude);
                float fz = z / (cell * amplitude);
                int x0 = (int) fx, z0 = (int) fz;
                float tx = smooth(fx - x0);
                float tz = smooth(fz - z0);
                // The clamp keeps x0 + 1 and z0 + 1 inside the grid even when amplitude is below
                // 1.
                x0 = Math.min(gx - 2, x0);
                z0 = Math.min(gz - 2, z0);
                float a = grid[x0][z0] * (1 - tx) + grid[x0 + 1][z0] * tx;
                float b = grid[x0][z0 + 1] * (1 - tx) + grid[x0 + 1][z0 + 1] * tx;
                out[x][z] = a * (1 - tz) + b * tz;
            }
        }
        return out;
    }

    private static float smooth(float t) {
        // Smoothstep 3t^2 - 2t^3 maps 0, 0.5 and 1 to themselves and is flat at both ends, so
        // blended hills show no creases along lattice lines.
        return t * t * (3 - 2 * t);
    }

    private static VoxelArt.Block block(
            VoxelArt.Tex tex) {
        // The same texture goes into all three face slots of the block.
        return new VoxelArt.Block(tex, tex, tex);
    }

    private static void tree(VoxelArt.Scene s, int x, int base, int z,
                             int trunk, VoxelArt.Block wood,
                             VoxelArt.Block leaf, int crown) {
        // The trunk fills base through base + trunk - 1, and the crown is built around top = base
        // + trunk.
        for (int i = 0; i < trunk; i++) {
            s.set(x, base + i, z, wood);
        }
        int top = base + trunk;
        for (int dy = -2; dy <= 1; dy++) {
            // Layers two and one below top use the full crown radius, and the two layers from top
            // upward use crown - 1. With crown 2 that gives 5x5, 5x5, 3x3 and 3x3.
            int r = dy >= 0 ? crown - 1 : crown;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    boolean corner = Math.abs(dx) == r && Math.abs(dz) == r;
                    // Corners are always cut on the highest layer. On other layers they are cut
                    // when (x * 31 + dz * 7 + dy) is even, a fixed pattern that varies by tree and
                    // layer.
                    if (corner && (dy == 1 || ((x * 31 + dz * 7 + dy) & 1) == 0)) continue;
                    // Only empty cells get leaves, so the trunk and anything placed earlier are
                    // kept.
                    if (s.get(x + dx, top + dy, z + dz) == null) {
                        s.set(x + dx, top + dy, z + dz, leaf);
                    }
                }
            }
        }
    }

    // Bright daylight meadow.
    private static VoxelArt.Scene meadow(Textures t) {
        int nx = 30, ny = 12, nz = 26;
        VoxelArt.Scene s =
                new VoxelArt.Scene(nx, ny, nz);
        final int grassRgb = GRASS, leafRgb = FOLIAGE;
        VoxelArt.Block grass = new VoxelArt.Block(
                t.get("block/grass_block_top", grassRgb, 0x5FA040), t.grassSide(grassRgb, 0x6E8B3D),
                t.get("block/dirt", 0x7A5534));
        VoxelArt.Block dirt = block(t.get("block/dirt", 0x7A5534));
        VoxelArt.Block log = new VoxelArt.Block(
                t.get("block/oak_log_top", 0x9C7A4A), t.get("block/oak_log", 0x6B5032), t.get("block/oak_log_top", 0x9C7A4A));
        VoxelArt.Block leaves = block(t.get("block/oak_leaves", leafRgb, 0x3F8A2A));
        leaves.cutout = true;

        float[][] h = heights(nx, nz, 0x105, 1.6f);
        int[][] top = new int[nx][nz];
        for (int x = 0; x < nx; x++) {
            for (int z = 0; z < nz; z++) {
                // The z * 0.08 term tilts the ground up toward the back. With h = 0.5 at z = 25, 2
                // + round(1.5 + 2) = 6, so grass sits at layer 5 and top holds the first free
                // layer, 6.
                int y = 2 + Math.round(h[x][z] * 3f + z * 0.08f);
                top[x][z] = y;
                for (int i = 0; i < y; i++) s.set(x, i, z, i == y - 1 ? grass : dirt);
            }
        }

        // Trees and flowers stand at top[x][z], the first empty layer above the grass.
        tree(s, 6, top[6][15], 15, 4, log, leaves, 2);
        tree(s, 23, top[23][19], 19, 5, log, leaves, 2);
        tree(s, 15, top[15][24], 24, 4, log, leaves, 2);

        // Flowers and short grass scattered over free ground, plus one large dandelion up front.
        java.util.SplittableRandom rnd = new java.util.SplittableRandom(0x105);
        // Golden dandelion fills three of six slots, so it is drawn half of the time.
        String[] blooms = {"block/golden_dandelion", "block/golden_dandelion", "block/golden_dandelion",
                "block/dandelion", "block/poppy", "block/cornflower"};
        for (int i = 0; i < 170; i++) {
            // z stays below nz - 2, keeping the back two rows bare.
            int x = rnd.nextInt(nx), z = rnd.nextInt(nz - 2);
            // A cell already taken at ground level, such as a trunk, gets nothing.
            if (s.get(x, top[x][z], z) != null) continue;
            // Jitter keeps each sprite between 0.2 and 0.8 inside its cell.
            float fx = x + 0.2f + (float) rnd.nextDouble() * 0.6f, fz = z + 0.2f + (float) rnd.nextDouble() * 0.6f;
            // One draw in three places short grass and the rest place a bloom. Each branch uses
            // different draws, so changing one shifts every later sprite.
            if (rnd.nextInt(3) == 0) {
                s.sprites.add(new VoxelArt.Sprite(fx, top[x][z], fz, 1f, 1f,
                        rnd.nextInt(90), 0, t.get("block/short_grass", grassRgb, 0x5FA040), true, 0));
            } else {
                String bloom = blooms[rnd.nextInt(blooms.length)];
                s.sprites.add(new VoxelArt.Sprite(fx, top[x][z], fz, 1f, 1f,
                        rnd.nextInt(90), 0, t.get(bloom, 0xF2C230), true, 0));
            }
        }
        s.sprites.add(new VoxelArt.Sprite(15.5f, top[15][5], 5.4f, 1.3f, 1.3f,
                10, 0, t.get("block/golden_dandelion", 0xF2C230), true, 0.15f));

        // The camera sits before the grid at z -2.5. Its height and target are read from the
        // terrain so it follows the generated ground.
        s.camera = new float[]{15f, top[15][1] + 2.6f, -2.5f};
        s.target = new float[]{15f, top[15][12] + 0.5f, 13f};
        s.fov = 50;
        s.sun = new float[]{-0.55f, 0.62f, -0.35f};
        s.sunColor = new float[]{3.0f, 2.8f, 2.35f};
        s.skyZenith = new float[]{0.09f, 0.26f, 0.72f};
        s.skyHorizon = new float[]{0.62f, 0.78f, 0.95f};
        s.ambient = new float[]{0.36f, 0.45f, 0.62f};
        s.fog = 0.008f;
        s.exposure = 0.92f;
        s.bloom = 0.22f;
        return s;
    }

    // Sunset sand island in water, with lanterns on the sand.
    private static VoxelArt.Scene beach(Textures t) {
        int nx = 32, ny = 9, nz = 30;
        VoxelArt.Scene s =
                new VoxelArt.Scene(nx, ny, nz);
        VoxelArt.Block sand = block(t.get("block/sand", 0xDBCF9C));
        VoxelArt.Block water = block(t.get("block/water_still", WATER, WATER));
        water.water = true;

        float[][] h = heights(nx, nz, 0x2F4F, 1.8f);
        int[][] top = new int[nx][nz];
        for (int x = 0; x < nx; x++) {
            for (int z = 0; z < nz; z++) {
                // Ellipse centred at (15.5, 11) with radii 12 along x and 8 along z. At the centre
                // domed is about 1, so h = 0.5 gives 2 + round(2.5 + 0.4) = 5. Outside the ellipse
                // only layer 0 is sand.
                float edge = (x - 15.5f) / 12f, shore = (z - 11f) / 8f;
                float domed = 1f - (edge * edge + shore * shore);
                int y = domed > 0 ? 2 + Math.round(domed * 2.5f + h[x][z] * 0.8f) : 1;
                top[x][z] = y;
                for (int i = 0; i < y; i++) s.set(x, i, z, sand);
                // Low columns with a height of at most 2 get a water block at layer 2, forming a
                // flat sea around the dome.
                if (y <= 2) s.set(x, 2, z, water);
            }
        }

        // Each lantern stands on the sand and carries its own light.
        int[][] stands = {{9, 9}, {22, 10}, {15, 15}};
        for (int[] p : stands) {
            int y = top[p[0]][p[1]];
            s.sprites.add(new VoxelArt.Sprite(p[0] + 0.5f, y, p[1] + 0.5f,
                    1.25f, 1.25f, 0, 0, t.get("item/copper_lantern", 0xD8803C), false, 2.2f));
            s.lights.add(new VoxelArt.Light(
                    p[0] + 0.5f, y + 0.7f, p[1] - 0.2f, 4.0f, 2.3f, 0.9f, 7f));
        }

        // Four spears sunk slightly into the sand.
        String[] spears = {"item/diamond_spear", "item/golden_spear", "item/netherite_spear", "item/copper_spear"};
        float[][] at = {{12.2f, 7.6f}, {18.6f, 7.2f}, {14.8f, 5.5f}, {20.8f, 12.6f}};
        for (int i = 0; i < spears.length; i++) {
            int x = (int) at[i][0], z = (int) at[i][1];
            // top - 0.25 sets each spear a quarter block into the sand. The seventh argument steps
            // by -11, giving 8, -3, -14 and -25.
            s.sprites.add(new VoxelArt.Sprite(at[i][0], top[x][z] - 0.25f,
                    at[i][1], 2.1f, 2.1f, 8 - i * 11, 0, t.get(spears[i], 0x9AD8E0), false, 0));
        }
        s.sprites.add(new VoxelArt.Sprite(16.6f, top[16][7], 6.4f, 1.6f, 1.6f,
                -14, 0, t.get("item/golden_nautilus_armor", 0xE8B33A), false, 0));
        s.sprites.add(new VoxelArt.Sprite(10.6f, top[10][6], 5.6f, 1.1f, 1.1f,
                20, 0, t.get("item/nautilus_shell", 0xD9C3A0), false, 0));

        s.camera = new float[]{15.8f, 6.0f, -3.2f};
        s.target = new float[]{15.8f, 2.7f, 9f};
        s.fov = 50;
        s.sun = new float[]{0.42f, 0.10f, 0.90f}; // almost level: sunset skims the water
        s.sunColor = new float[]{2.8f, 1.45f, 0.7f};
        s.skyZenith = new float[]{0.10f, 0.12f, 0.32f};
        s.skyHorizon = new float[]{0.95f, 0.42f, 0.20f};
        s.ambient = new float[]{0.36f, 0.30f, 0.38f};
        s.fog = 0.010f;
        s.exposure = 0.90f;
        s.bloom = 0.50f;
        return s;
    }

    // Enclosed sulfur cave around a lava pool.
    private static VoxelArt.Scene sulfurCave(Textures t) {
        int nx = 30, ny = 13, nz = 22;
        VoxelArt.Scene s =
                new VoxelArt.Scene(nx, ny, nz);
        VoxelArt.Block sulfur = block(t.get("block/sulfur", 0xC9B65A));
        VoxelArt.Block potent = block(t.get("block/potent_sulfur", 0xD7C060));
        VoxelArt.Block cinnabar = block(t.get("block/cinnabar", 0xA4382F));
        VoxelArt.Block bricks = block(t.get("block/cinnabar_bricks", 0x8E3028));
        VoxelArt.Block lava = block(t.get("block/lava_still", 0xE8701E));
        lava.emit = 2.6f;

        float[][] up = heights(nx, nz, 0x106, 1.4f);
        float[][] dn = heights(nx, nz, 0x63, 1.2f);
        int[][] floor = new int[nx][nz];
        for (int x = 0; x < nx; x++) {
            for (int z = 0; z < nz; z++) {
                // A lava pool in the foreground, then raised banks leading back up the cave.
                float ex = (x - 15f) / 7.5f, ez = (z - 9f) / 4.6f;
                boolean pool = ex * ex + ez * ez < 1f;
                // Pool cells keep only layer 0 solid. The four front rows stay at 1 or 2, and the
                // rest rise with noise and a slope of 0.08 per row.
                int y = pool ? 1 : (z < 4 ? 1 + Math.round(up[x][z]) : 2 + Math.round(up[x][z] * 2f + z * 0.08f));
                floor[x][z] = y;
                for (int i = 0; i < y; i++) {
                    // The choice depends only on x and z, so every layer of a column uses the same
                    // block. Columns with noise above 0.62 are potent sulfur.
                    VoxelArt.Block b = up[x][z] > 0.62f ? potent
                            : (x + z) % 7 == 0 ? bricks : (x * 3 + z) % 5 < 2 ? cinnabar : sulfur;
                    s.set(x, i, z, b);
                }
                // Lava fills layer 1 of pool cells, just above their single solid layer.
                if (pool) s.set(x, 1, z, lava);

                // The ceiling starts 1 to 4 layers below the top: layer 11 minus round(dn * 3), so
                // between 8 and 11, and fills up to ny - 1.
                int c = ny - 2 - Math.round(dn[x][z] * 3f);
                for (int i = c; i < ny; i++) s.set(x, i, z, (x + i) % 6 == 0 ? cinnabar : sulfur);
                // Back and side walls fill the space between floor and ceiling.
                if (z > nz - 4 || x < 2 || x > nx - 3) {
                    for (int i = y; i < c; i++) s.set(x, i, z, (i + z) % 5 == 0 ? cinnabar : sulfur);
                }
            }
        }

        java.util.SplittableRandom rnd = new java.util.SplittableRandom(0x106);
        for (int i = 0; i < 46; i++) {
            // Spikes are drawn only from x 2..27 and z 2..17, away from the walls.
            int x = 2 + rnd.nextInt(nx - 4), z = 2 + rnd.nextInt(nz - 6);
            float fx = x + 0.5f, fz = z + 0.5f;
            // nextBoolean is drawn only when the first two tests pass, so changing the terrain
            // also shifts the random draws for every later spike.
            if (s.get(x, floor[x][z], z) == null && floor[x][z] > 1 && rnd.nextBoolean()) {
                s.sprites.add(new VoxelArt.Sprite(fx, floor[x][z], fz,
                        1f, 1f, rnd.nextInt(90), 0, t.get("block/sulfur_spike_up_tip", 0xD7C060), true, 0));
            }
            // Recomputes the same ceiling height used above; the down spike hangs in the first
            // free cell under it.
            int c = ny - 2 - Math.round(dn[x][z] * 3f);
            if (s.get(x, c - 1, z) == null) {
                s.sprites.add(new VoxelArt.Sprite(fx, c - 1, fz,
                        1f, 1f, rnd.nextInt(90), 0, t.get("block/sulfur_spike_down_tip", 0xD7C060), true, 0));
            }
        }
        // The strongest light sits over the pool centre (15, 9), and two weaker ones sit to either
        // side.
        s.lights.add(new VoxelArt.Light(15f, 2.6f, 9f, 7.5f, 2.8f, 0.8f, 16f));
        s.lights.add(new VoxelArt.Light(9f, 2.6f, 8f, 4.0f, 1.5f, 0.4f, 11f));
        s.lights.add(new VoxelArt.Light(21f, 2.6f, 10f, 4.0f, 1.5f, 0.4f, 11f));

        s.camera = new float[]{15f, 7.2f, -1.5f}; // looking down into the pool
        s.target = new float[]{15f, 1.6f, 10f};
        s.fov = 58;
        s.openSky = false;
        s.sun = new float[]{0.2f, -1f, 0.3f};
        // With the sun colour zeroed and the sky closed, the light comes from the three lights and
        // the lava block's emit value.
        s.sunColor = new float[]{0f, 0f, 0f};
        s.skyZenith = new float[]{0.05f, 0.015f, 0.02f};
        s.skyHorizon = new float[]{0.16f, 0.05f, 0.04f};
        s.ambient = new float[]{0.16f, 0.10f, 0.09f};
        s.fog = 0.015f;
        s.exposure = 1.35f;
        s.bloom = 0.55f;
        return s;
    }

    // Autumn poplars over a grassy slope.
    private static VoxelArt.Scene poplarForest(Textures t) {
        int nx = 32, ny = 16, nz = 28;
        VoxelArt.Scene s =
                new VoxelArt.Scene(nx, ny, nz);
        final int grassRgb = 0xB4A84E;
        VoxelArt.Block grass = new VoxelArt.Block(
                t.get("block/grass_block_top", grassRgb, 0x9C9A48), t.grassSide(grassRgb, 0x8A7A3D),
                t.get("block/dirt", 0x7A5534));
        VoxelArt.Block dirt = block(t.get("block/dirt", 0x7A5534));
        VoxelArt.Block log = new VoxelArt.Block(
                t.get("block/poplar_log_top", 0xC9B892), t.get("block/poplar_log", 0xD8D0BC), t.get("block/poplar_log_top", 0xC9B892));
        String[] leafKinds = {"block/orange_poplar_leaves", "block/red_poplar_leaves", "block/yellow_poplar_leaves"};
        int[] leafFlat = {0xD0681A, 0xB8301E, 0xE0B530};
        VoxelArt.Block[] foliage = new VoxelArt.Block[3];
        for (int i = 0; i < 3; i++) {
            foliage[i] = block(t.get(leafKinds[i], leafFlat[i]));
            foliage[i].cutout = true;
        }

        float[][] h = heights(nx, nz, 0x107, 1.7f);
        int[][] top = new int[nx][nz];
        for (int x = 0; x < nx; x++) {
            for (int z = 0; z < nz; z++) {
                // A gentler slope than the meadow: 0.05 per row and noise scaled by 2.
                int y = 2 + Math.round(h[x][z] * 2f + z * 0.05f);
                top[x][z] = y;
                for (int i = 0; i < y; i++) s.set(x, i, z, i == y - 1 ? grass : dirt);
            }
        }

        // Tall poplars with narrow crowns, cycling through the three leaf colours.
        int[][] spots = {{5, 9}, {11, 16}, {19, 11}, {25, 17}, {8, 22}, {15, 24}, {22, 25}, {28, 10}, {2, 16}};
        java.util.SplittableRandom rnd = new java.util.SplittableRandom(0x107);
        for (int i = 0; i < spots.length; i++) {
            int x = spots[i][0], z = spots[i][1], base = top[x][z];
            // Trunks are 7 to 9 tall. This generator also drives the grass scatter below, so
            // adding a spot changes where the grass falls.
            int trunk = 7 + rnd.nextInt(3);
            for (int k = 0; k < trunk; k++) s.set(x, base + k, z, log);
            VoxelArt.Block c = foliage[i % 3];
            for (int dy = 3; dy <= trunk + 1; dy++) {
                // Single cells at dy 3 and dy trunk + 1, with 3x3 rings in between. Occupied cells
                // are skipped, so for trunk 8 the dy 3 cell stays trunk, rings wrap dy 4..7, dy 8
                // is a full 3x3 above the trunk, and dy 9 is one cap leaf.
                int r = dy == trunk + 1 || dy == 3 ? 0 : 1;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (s.get(x + dx, base + dy, z + dz) == null) s.set(x + dx, base + dy, z + dz, c);
                    }
                }
            }
        }

        // Short grass on free ground.
        for (int i = 0; i < 120; i++) {
            int x = rnd.nextInt(nx), z = rnd.nextInt(nz - 2);
            if (s.get(x, top[x][z], z) == null) {
                s.sprites.add(new VoxelArt.Sprite(x + 0.5f, top[x][z], z + 0.5f,
                        1f, 1f, rnd.nextInt(90), 0, t.get("block/short_grass", grassRgb, 0x9C9A48), true, 0));
            }
        }

        // Camera and target share the same 3.2 lift above the ground they sit over, so the view
        // follows the slope.
        s.camera = new float[]{16f, top[16][2] + 3.2f, -3f};
        s.target = new float[]{16f, top[16][14] + 3.2f, 14f};
        s.fov = 52;
        s.sun = new float[]{-0.75f, 0.22f, 0.60f}; // low autumn sun
        s.sunColor = new float[]{3.6f, 2.3f, 1.15f};
        s.skyZenith = new float[]{0.14f, 0.20f, 0.45f};
        s.skyHorizon = new float[]{0.95f, 0.60f, 0.34f};
        s.ambient = new float[]{0.30f, 0.27f, 0.30f};
        s.fog = 0.011f;
        s.exposure = 0.95f;
        s.bloom = 0.35f;
        return s;
    }
}
