package net.bravovan.launcher.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.AnimationTimer;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SubScene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Rotate;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;

/**
 * Renders aura emitters and kill bursts as a 2D overlay projected through a
 * pinhole camera, so they line up with the avatar. Provides an attachable
 * overlay for the 3D viewer, animated cards and cached stills.
 *
 * Sprites carry a signed depth and are split into two passes around the avatar:
 * a particle behind the body draws in the back pass, one in front of it draws
 * in the front pass.
 */
public final class AuraFx {
    /**
     * UNIT is render units per model unit. FEET_Y puts model y = 0 ten units below the projection
     * centre in still rigs.
     */
    private static final double UNIT = 16, FEET_Y = 10;
    /** Feet offset used when attached to the 3D viewer. */
    private static final double VIEWER_FEET_Y = 16;

    private AuraFx() {}

    public record Shown(String id, AuraEffects.Settings settings) {}

    public static void attach(Node viewer, Supplier<Shown> shown) {
        // Returns before any canvas is added, so performance mode leaves the viewer untouched.
        if (LauncherSettings.get().performanceMode) return; // skip the frame loop
        // Without all three properties on a StackPane wrapper, nothing is added and no timer runs.
        if (!(viewer instanceof StackPane wrapper)
                || !(wrapper.getProperties().get("velo.yaw") instanceof Rotate yaw)
                || !(wrapper.getProperties().get("velo.camera") instanceof PerspectiveCamera camera)
                || !(wrapper.getProperties().get("velo.subScene") instanceof SubScene)) return;

        Canvas back = new Canvas(), front = new Canvas();
        for (Canvas c : new Canvas[] {back, front}) {
            c.setMouseTransparent(true);
            c.widthProperty().bind(wrapper.widthProperty());
            c.heightProperty().bind(wrapper.heightProperty());
            // Kept out of layout; sized by the bindings above.
            c.setManaged(false);
        }
        // Index 0 puts the back canvas beneath the viewer's existing children. The appended front
        // canvas lands above them.
        wrapper.getChildren().add(0, back);
        wrapper.getChildren().add(front);

        // A one-slot array lets the timer replace the emitter from inside the anonymous class.
        AuraEffects.Emitter[] emitter = {null};
        AnimationTimer timer = new AnimationTimer() {
            private long lastDraw;
            @Override public void handle(long now) {
                // lastDraw starts at 0, so the first visible frame always draws. After that frames
                // are at least 25 ms apart.
                if (now - lastDraw < FRAME_NANOS || !RenderGate.visible(wrapper)) return;
                lastDraw = now;
                Shown s = shown.get();
                // A null Shown or null id yields no kind: both canvases are cleared and the
                // emitter is dropped.
                AuraEffects.Kind kind = s == null || s.id() == null ? null : AuraEffects.kind(s.id());
                clear(back); clear(front);
                if (kind == null) { emitter[0] = null; return; }
                // The emitter is rebuilt only when the kind changes. Settings changes keep the
                // live particles.
                if (emitter[0] == null || emitter[0].kind() != kind) emitter[0] = new AuraEffects.Emitter(kind);
                AuraEffects.Emitter e = emitter[0];
                e.update(e.tick(now), s.settings(), 0, 0, 0);

                double widthF = wrapper.getWidth(), heightF = wrapper.getHeight();
                // Pinhole focal in pixels from the vertical field of view. Example: height 300 at
                // 30 degrees gives 150 / tan 15° ≈ 559.8.
                double focal = heightF / 2 / Math.tan(Math.toRadians(camera.getFieldOfView() / 2));
                // Assumes the camera sits at negative Z. At z >= 0 the distance is <= 0 and every
                // point fails the d < 5 cull.
                double distance = -camera.getTranslateZ();
                double angle = Math.toRadians(yaw.getAngle());
                AuraEffects.Settings settings = s.settings();

                List<Sprite> sprites = project(out -> e.draw(settings, 0, 0, 0, out),
                        widthF / 2, heightF / 2, focal, distance, angle,
                        VIEWER_FEET_Y - camera.getTranslateY());
                // Split around the avatar: back pass under the body, front
                // pass over it.
                draw(back.getGraphicsContext2D(), sprites, distance, false, false);
                draw(front.getGraphicsContext2D(), sprites, distance, true, false);
            }
        };
        wrapper.sceneProperty().addListener((obs, o, n) -> { if (n == null) timer.stop(); else timer.start(); });
        // The listener only sees later scene changes, so a wrapper already in a scene starts here.
        if (wrapper.getScene() != null) timer.start();
    }

    // ----------------------------------------------------------------- stills

    /** Still with the default settings. */
    public static Image snapshot(AuraEffects.Kind kind, double width, double height) {
        return snapshot(kind, AuraEffects.Settings.DEFAULT, width, height);
    }

    /** Stills rendered around a silhouette standing in for the avatar.
     *  Keyed by effect + settings + size, so each combination renders once. */
    private static final Map<String, Image> SNAPSHOTS = new HashMap<>();

    public static Image snapshot(AuraEffects.Kind kind, AuraEffects.Settings settings,
                                 double width, double height) {
        // Width and height are truncated in the key, so 100.2 and 100.7 share one still. Entries
        // are never evicted. Canvas.snapshot needs the FX application thread, so callers must be
        // on it.
        return SNAPSHOTS.computeIfAbsent(
                kind + "@" + settings.encode() + "@" + (int) width + "x" + (int) height,
                k -> onDisk(k, () -> {
                    AuraEffects.Emitter emitter = new AuraEffects.Emitter(kind);
                    // 90 steps of 1/30 s, three seconds of warm-up, so the still shows a populated
                    // effect.
                    for (int i = 0; i < 90; i++) emitter.update(1f / 30, settings, 0, 0, 0);
                    // A fixed 30° field of view. Example: height 200 gives focal ≈ 373.2, and
                    // focal / 95 ≈ 3.93 px per unit at the body plane.
                    double focal = height / 2 / Math.tan(Math.toRadians(15));
                    double distance = 95;
                    Canvas canvas = new Canvas(width, height);
                    // Dock the halo's feet by the kind's preview drop.
                    List<Sprite> sprites = project(emitter, settings, width / 2,
                            height / 2 - 6 + drop(kind, height), focal, distance, 0.5);
                    GraphicsContext g = canvas.getGraphicsContext2D();
                    // Back pass, then silhouette, then front pass, so particles behind the body
                    // are hidden by it.
                    draw(g, sprites, distance, false, true);
                    silhouette(g, width / 2, height / 2 - 6 + drop(kind, height), focal / distance);
                    draw(g, sprites, distance, true, true);
                    var params = new javafx.scene.SnapshotParameters();
                    params.setFill(Color.TRANSPARENT);
                    return canvas.snapshot(params, null);
                }));
    }

    // ---------------------------------------------------------------- disk

    /** The build's code fingerprint folds into every still's key, so a new
     *  jar renders fresh and an identical one reuses the cached files. */
    private static String diskStamp;

    private static String diskStamp() {
        if (diskStamp == null) {
            long stamp = 0;
            for (Class<?> c : new Class<?>[] {AuraFx.class, AuraEffects.class, KillFxEffects.class})
                try {
                    var url = c.getResource(c.getSimpleName() + ".class");
                    var conn = url == null ? null : url.openConnection();
                    if (conn != null) {
                        // Folds in the last-modified time of each class file. A class whose lookup
                        // fails adds nothing, and all failing leaves a stamp of 0.
                        stamp = stamp * 31 + conn.getLastModified();
                        conn.getInputStream().close();
                    }
                } catch (Exception ignored) {}
            diskStamp = AppVersion.VERSION + "-" + Long.toHexString(stamp);
        }
        return diskStamp;
    }

    private static Path diskFile(String key) {
        String full = key + "#" + diskStamp();
        // Two 32-bit hashes, of the string and of its reverse, are unpadded hex. A file name is
        // shared only when both hashes collide.
        String name = Integer.toHexString(full.hashCode())
                + Integer.toHexString(new StringBuilder(full).reverse().toString().hashCode());
        return VeloPaths.root().resolve("cache").resolve("fx-stills").resolve(name + ".png");
    }

    /** The {@link #SNAPSHOTS} values persist to disk, so a later launch loads
     *  them instead of rendering them again. */
    private static Image onDisk(String key, Supplier<Image> render) {
        Path file = diskFile(key);
        // A file that fails to decode or has zero width falls through to a fresh render, which
        // then overwrites it.
        if (Files.isRegularFile(file)) {
            Image image = new Image(file.toUri().toString());
            if (!image.isError() && image.getWidth() > 0) return image;
        }
        Image image = render.get();
        // A null render, such as a missing atlas resource, is returned as null and not written.
        if (image != null) {
            // The PNG is written off the FX thread; the returned image
            // displays immediately.
            var copy = SwingFXUtils.fromFXImage(image, null);
            Thread.ofVirtual().start(() -> {
                try {
                    Files.createDirectories(file.getParent());
                    // Write-then-move: a crash mid-write must not strand a
                    // truncated PNG that every later launch would decode.
                    Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                    javax.imageio.ImageIO.write(copy, "png", tmp.toFile());
                    // A failed write or move is ignored. The rendered image is still returned, and
                    // only the next launch renders again.
                    Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ignored) {}
            });
        }
        return image;
    }

    /** Animation frames with all layers, swaying around the front view. */
    public static List<WritableImage> previewFrames(AuraEffects.Kind kind, int width, int height,
                                                    int frames, int fps) {
        return previewFrames(kind, width, height, frames, fps, 0);
    }

    /** layer: 0 = all, with the silhouette, 1 = behind-only, 2 = front-only;
     *  layers 1 and 2 draw no silhouette. */
    public static List<WritableImage> previewFrames(AuraEffects.Kind kind, int width, int height,
                                                    int frames, int fps, int layer) {
        var settings = AuraEffects.Settings.DEFAULT;
        AuraEffects.Emitter emitter = new AuraEffects.Emitter(kind);
        // 120 steps of 1/30 s, four seconds of warm-up, before the first frame.
        for (int i = 0; i < 120; i++) emitter.update(1f / 30, settings, 0, 0, 0);
        double focal = height / 2 / Math.tan(Math.toRadians(15));
        double distance = 95;
        Canvas canvas = new Canvas(width, height);
        GraphicsContext g = canvas.getGraphicsContext2D();
        var params = new javafx.scene.SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        List<WritableImage> out = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            // fps must be positive for a finite step.
            emitter.update(1f / fps, settings, 0, 0, 0);
            // Sways 0.5 ± 0.35 rad over one cycle. i / frames never reaches 1, so the last frame
            // leads back into the first. With frames = 0 the list is empty.
            double angle = 0.5 + 0.35 * Math.sin(2 * Math.PI * i / frames);
            // The feet drop scales previewDrop by UNIT and focal / 95. Example: drop 0.5 at height
            // 200 is ≈ 31.4 px.
            List<Sprite> sprites = project(emitter, settings, width / 2,
                    height / 2 - 6 + drop(kind, height), focal, distance, angle);
            clear(canvas);
            if (layer != 2) draw(g, sprites, distance, false, true);
            if (layer == 0) silhouette(g, width / 2, height / 2 - 6 + drop(kind, height), focal / distance);
            if (layer != 1) draw(g, sprites, distance, true, true);
            out.add(canvas.snapshot(params, null));
        }
        return out;
    }

    /** Vertical feet offset in pixels for a still rig, from the kind's
     *  preview drop. Attached viewers use VIEWER_FEET_Y instead. */
    private static double drop(AuraEffects.Kind kind, double height)
            { return AuraEffects.previewDrop(kind) * UNIT * (height / 2 / Math.tan(Math.toRadians(15))) / 95; }

    /** Live preview card: an orbiting effect drawn behind and in front of a
     *  static silhouette. Returns a node that must be added to layout. */
    public static Node card(AuraEffects.Kind kind,
                            Supplier<AuraEffects.Settings> settings, double width, double height) {
        Canvas back = new Canvas(width, height), shape = new Canvas(width, height), front =
                new Canvas(width, height);
        // The silhouette is drawn once; only the particle layers redraw.
        double focal0 = height / 2 / Math.tan(Math.toRadians(15));
        silhouette(shape.getGraphicsContext2D(), width / 2,
                height / 2 - 6 + drop(kind, height), focal0 / 95);
        // Stack order back, silhouette, front matches the two particle passes.
        StackPane canvas = new StackPane(back, shape, front);
        canvas.setMouseTransparent(true);
        // Not warmed up: the card starts from an empty effect.
        AuraEffects.Emitter emitter = new AuraEffects.Emitter(kind);
        AnimationTimer timer = new AnimationTimer() {
            private long lastDraw;

            @Override
            public void handle(long now) {
                // ~30 fps for a small thumbnail.
                if (now - lastDraw < 33_000_000) return;
                // Paused while the list scrolls or while the card is hidden.
                if (RenderGate.scrolling() || !RenderGate.visible(canvas)) return;
                lastDraw = now;
                var s = settings.get();
                emitter.update(emitter.tick(now), s, 0, 0, 0);
                double focal = height / 2 / Math.tan(Math.toRadians(15));
                double distance = 95;
                // Slow continuous orbit.
                double angle = now / 4_000_000_000.0;
                List<Sprite> sprites = project(emitter, s, width / 2,
                        height / 2 - 6 + drop(kind, height), focal, distance, angle);
                // Clear ONLY the particle passes (the silhouette is reused as-is).
                clear(back);
                clear(front);
                draw(back.getGraphicsContext2D(), sprites, distance, false, false);
                draw(front.getGraphicsContext2D(), sprites, distance, true, false);
            }
        };
        // Never started here. The timer first runs when the card enters a scene.
        canvas.sceneProperty().addListener((obs, o, n) -> { if (n == null) timer.stop(); else timer.start(); });
        return canvas;
    }

    // -------------------------------------------------------------- kill FX

    /** Projects a kill burst with the kind's preview framing (feet offset and
     *  distance scale from {@link KillFxEffects}). */
    private static List<Sprite> projectKill(KillFxEffects.Burst burst, AuraEffects.Settings settings,
                                            double width, double height, double angle) {
        float[] framing = KillFxEffects.previewFraming(burst.kind());
        // framing[1] scales the camera distance and framing[0] is the feet offset in model units.
        // Example: height 200 with framing {0, 1} gives k ≈ 1.964 and cy ≈ 100 - 10 * 1.964 ≈
        // 80.4.
        double distance = KILL_DISTANCE * framing[1];
        double focal = height / 2 / Math.tan(Math.toRadians(15));
        // Pixels per render unit at the body plane, which is also the silhouette's scale.
        double k = focal / distance;
        return project(out -> burst.draw(settings, out),
                width / 2, height / 2 + (framing[0] * UNIT - FEET_Y) * k,
                focal, distance, angle);
    }

    private static KillFxEffects.Burst killBurst(KillFxEffects.Kind kind, double angle) {
        return new KillFxEffects.Burst(kind, 7).facing(Math.sin(angle), -Math.cos(angle));
    }

    /** Base camera distance for kill effect previews. */
    private static final double KILL_DISTANCE = 190.0;

    /** Property key of a kill FX card's restart action. */
    public static final String KILL_RESTART = "velo.killfx.restart";

    public static Node killFxCard(KillFxEffects.Kind kind,
                                  Supplier<AuraEffects.Settings> settings,
                                  double width, double height, Runnable onStart) {
        Canvas back = new Canvas(width, height), shape = new Canvas(width, height),
                front = new Canvas(width, height);
        StackPane canvas = new StackPane(back, shape, front);
        canvas.setMouseTransparent(true);
        // The same yaw of 0.45 rad as the kill still and frames, so all three match.
        double angle = 0.45;
        float[] framing = KillFxEffects.previewFraming(kind);
        double focal = height / 2 / Math.tan(Math.toRadians(15));
        double k = focal / (KILL_DISTANCE * framing[1]);
        double cy = height / 2 + (framing[0] * UNIT - FEET_Y) * k;
        // A mutable holder the timer and the restart action both write. idle starts at the 0.4 s
        // threshold and the first dt is 0, so the first drawn frame starts a burst at once.
        var burst = new Object() {
            KillFxEffects.Burst value;
            double idle = 0.4;
        };
        AnimationTimer timer = new AnimationTimer() {
            private long last;

            @Override
            public void handle(long now) {
                if (now - last < 33_000_000 || !RenderGate.visible(canvas)) return;
                // The step is capped at 0.1 s, so resuming after being hidden does not jump the
                // burst forward.
                float dt = last == 0 ? 0f : (float) Math.min(0.1, (now - last) / 1e9);
                last = now;
                if (burst.value == null || burst.value.done()) {
                    burst.idle += dt;
                    // Waits 0.4 s before the first burst and 0.8 s between bursts. The shape
                    // canvas is not cleared here and keeps its last contents.
                    if (burst.idle < (burst.value == null ? 0.4 : 0.8)) {
                        clear(back);
                        clear(front);
                        return;
                    }
                    burst.value = killBurst(kind, angle);
                    burst.idle = 0;
                    // Runs on every burst start, including restarts.
                    if (onStart != null) onStart.run();
                }
                burst.value.update(dt, settings.get());
                var sprites = projectKill(burst.value, settings.get(), width, height, angle);
                clear(back);
                clear(front);
                clear(shape);
                // The silhouette fades out over the burst's first 200 ms.
                double fade = Math.max(0, 1 - burst.value.time() * 5);
                if (fade > 0) {
                    GraphicsContext g = shape.getGraphicsContext2D();
                    g.setGlobalAlpha(fade);
                    silhouette(g, width / 2, cy, k);
                    g.setGlobalAlpha(1);
                }
                draw(back.getGraphicsContext2D(), sprites, KILL_DISTANCE, false, false);
                draw(front.getGraphicsContext2D(), sprites, KILL_DISTANCE, true, false);
            }
        };
        canvas.sceneProperty().addListener((obs, o, n) -> {
            if (n == null) {
                timer.stop();
                KillFxSound.stop(); // stop the sound when the card leaves the screen
            } else timer.start();
        });
        // Restart action: the next frame starts a fresh burst.
        canvas.getProperties().put(KILL_RESTART, (Runnable) () -> {
            burst.value = null;
            // 10 s exceeds both the 0.4 s and 0.8 s waits.
            burst.idle = 10; // restart immediately on the next frame
        });
        return canvas;
    }

    /** Restarts a kill FX card's burst on its next frame. */
    public static void restartKillFx(Node card) {
        // A no-op for a null node or one without the restart property.
        if (card != null && card.getProperties().get(KILL_RESTART) instanceof Runnable restart)
            restart.run();
    }

    /** A still of the kill burst at its highlight moment, cached like
     *  {@link #snapshot}. */
    public static Image killFxSnapshot(KillFxEffects.Kind kind,
                                       AuraEffects.Settings settings, double width, double height) {
        return SNAPSHOTS.computeIfAbsent(
                "killfx:" + kind + "@" + settings.encode() + "@" + (int) width + "x" + (int) height,
                key -> onDisk(key, () -> {
                    var burst = killBurst(kind, 0.45);
                    // Steps 1/30 s up to the highlight time. Example: a 0.5 s highlight is 15
                    // steps.
                    for (int i = 0; i < Math.round(KillFxEffects.highlight(kind) * 30); i++)
                        burst.update(1f / 30, settings);
                    Canvas canvas = new Canvas(width, height);
                    GraphicsContext g = canvas.getGraphicsContext2D();
                    var sprites = projectKill(burst, settings, width, height, 0.45);
                    // Unlike the aura stills, the kill still draws no silhouette.
                    draw(g, sprites, KILL_DISTANCE, false, true);
                    draw(g, sprites, KILL_DISTANCE, true, true);
                    var params = new javafx.scene.SnapshotParameters();
                    params.setFill(Color.TRANSPARENT);
                    return canvas.snapshot(params, null);
                }));
    }

    /** The full burst as frames, after a third of a second of the standing
     *  figure; all frames are held in memory. */
    public static List<WritableImage> killFxFrames(KillFxEffects.Kind kind,
                                                   int width, int height, int fps) {
        var settings = AuraEffects.Settings.DEFAULT;
        var burst = killBurst(kind, 0.45);
        float[] framing = KillFxEffects.previewFraming(kind);
        double focal = height / 2 / Math.tan(Math.toRadians(15));
        double k = focal / (KILL_DISTANCE * framing[1]);
        double cy = height / 2 + (framing[0] * UNIT - FEET_Y) * k;
        Canvas canvas = new Canvas(width, height);
        GraphicsContext g = canvas.getGraphicsContext2D();
        var params = new javafx.scene.SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        List<WritableImage> out = new ArrayList<>();
        // The extra 0.9 s covers the standing lead-in plus a tail. Example: duration 1.2 at 30 fps
        // gives 63 frames.
        int frames = (int) Math.ceil((KillFxEffects.duration(kind) + 0.9) * fps);
        for (int i = 0; i < frames; i++) {
            // Through the first fps / 3 frames (10 at 30 fps) the burst stays at time 0.
            if (i >= fps / 3) burst.update(1f / fps, settings);
            clear(canvas);
            // The figure stays fully opaque during the lead-in, then fades over 0.2 s of burst
            // time.
            double fade = i < fps / 3 ? 1 : Math.max(0, 1 - burst.time() * 5);
            var sprites = projectKill(burst, settings, width, height, 0.45);
            draw(g, sprites, KILL_DISTANCE, false, true);
            if (fade > 0) {
                g.setGlobalAlpha(fade);
                silhouette(g, width / 2, cy, k);
                g.setGlobalAlpha(1);
            }
            draw(g, sprites, KILL_DISTANCE, true, true);
            out.add(canvas.snapshot(params, null));
        }
        return out;
    }

    private static void clear(Canvas canvas) {
        GraphicsContext g = canvas.getGraphicsContext2D();
        // The blend mode is reset first, so the clear and later draws start from SRC_OVER.
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
        g.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    // ------------------------------------------------------------ projection

    private record Sprite(double x, double y, double depth, double radius,
                          int rgb, double alpha, int shape, double x2, double y2,
                          /** Quad (shape 97) corner screen coords; null
                           *  otherwise. */
                          double[] corners, double[][] halves) {
        /**
         * x2 and y2 depend on the shape. For LINE they are the end point. For PANEL, x2 is height
         * and y2 the cell. For QUAD, y2 is the cell. For atlas sprites, x2 is the rotation in
         * radians.
         */
        Sprite(double x, double y, double depth, double radius, int rgb, double alpha,
               int shape, double x2, double y2) {
            this(x, y, depth, radius, rgb, alpha, shape, x2, y2, null, null);
        }
        Sprite(double x, double y, double depth, double radius, int rgb, double alpha,
               int shape, double x2, double y2, double[] corners) {
            this(x, y, depth, radius, rgb, alpha, shape, x2, y2, corners, null);
        }
    }

    /** Empty marker for flat atlas sprites near the body: the front pass draws
     *  the part below the projected centre, the back pass the part above. */
    private static final double[][] FLAT = new double[0][];

    /** Sprite shape codes for beams, panels and quads; atlas sprites store
     *  ATLAS_SHAPE plus their shape. */
    private static final int LINE = 99, PANEL = 98, QUAD = 97;
    /**
     * Above every 8-bit shape code and the 97–99 codes, so shape >= 4096 marks an atlas sprite.
     */
    private static final int ATLAS_SHAPE = 4096;

    /** Cap on sprites per frame; those with the lowest alpha * radius are
     *  dropped first. */
    private static final int MAX_SPRITES = 700;

    /** Frame interval of the attached overlay (~40 fps). */
    private static final long FRAME_NANOS = 1_000_000_000L / 40;

    /** Projects the emitter's particles into one sprite list sorted back to
     *  front. {@code focal} is the pinhole focal in pixels, {@code distance}
     *  the camera depth in render units, {@code angle} the yaw in radians. */
    private static List<Sprite> project(AuraEffects.Emitter emitter, AuraEffects.Settings settings,
                                        double cx, double cy, double focal, double distance, double angle) {
        return project(out -> emitter.draw(settings, 0, 0, 0, out),
                cx, cy, focal, distance, angle, FEET_Y);
    }

    /** Source-agnostic projector: any producer that speaks the Out
     *  vocabulary (effect emitters, kill bursts) renders through here. */
    private static List<Sprite> project(Consumer<AuraEffects.Out> drawer, double cx, double cy,
                                        double focal, double distance, double angle) {
        return project(drawer, cx, cy, focal, distance, angle, FEET_Y);
    }

    private static List<Sprite> project(Consumer<AuraEffects.Out> drawer, double cx, double cy,
                                        double focal, double distance, double angle, double feetY) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        List<Sprite> out = new ArrayList<>();
        drawer.accept(new AuraEffects.Out() {
            @Override public void sprite(float x, float y, float z, float size, int rgb, float alpha,
                                         int shape) {
                // Low-byte codes 5 and up belong to the rotating overload, which sends codes below
                // 5 back here. The split uses the same threshold both ways, so the two overloads
                // never bounce.
                if ((shape & 255) >= 5) { sprite(x, y, z, size, rgb, alpha, shape, 0); return; }
                if (alpha <= 0.02f) return;
                // Screen y grows downward, so model y is subtracted. feetY places model y = 0 that
                // many units below cy.
                double mx = x * UNIT, my = feetY - y * UNIT, mz = z * UNIT;
                // Yaw about the vertical axis. A negative rz means nearer the camera, so a
                // negative sprite depth draws in the front pass. Example: angle 0, z = -1 gives rz
                // = -16, so d = 79 when distance is 95.
                double rx = mx * cos + mz * sin, rz = -mx * sin + mz * cos;
                double d = rz + distance;
                // Points closer than 5 units, or behind the camera, are culled. This keeps focal /
                // d finite and small.
                if (d < 5) return;
                double k = focal / d;
                // A ground disc overlapping the body plane gets a positive
                // depth, so it always draws in the back pass.
                boolean ground = shape == 2 && Math.abs(rz) < size * UNIT * 0.9;
                out.add(new Sprite(cx + rx * k, cy + my * k, ground ? Math.max(Math.abs(rz), 0.001) : rz,
                        size * UNIT * k, rgb, alpha, shape, 0, 0));
            }
            @Override public void sprite(float x, float y, float z, float size, int rgb, float alpha,
                                         int shape, float rot) {
                if ((shape & 255) < 5) { sprite(x, y, z, size, rgb, alpha, shape); return; }
                double[] c = alpha <= 0.02f ? null : point(x, y, z);
                if (c != null) {
                    boolean ground = !AuraEffects.upright(shape & 255)
                            && Math.abs(c[2]) < size * UNIT * 0.9;
                    out.add(new Sprite(c[0], c[1], c[2], size * UNIT * focal / c[3], rgb, alpha,
                            ATLAS_SHAPE + shape, rot, 0, null, ground ? FLAT : null));
                }
            }
            @Override public void quad(float[] q, int cell, int rgb, float alpha) {
                if (alpha <= 0.02f) return;
                double[] screen = new double[8], rz = new double[4];
                double depth = 0;
                for (int i = 0; i < 4; i++) {
                    double[] c = point(q[i * 3], q[i * 3 + 1], q[i * 3 + 2]);
                    // A single culled corner drops the whole quad.
                    if (c == null) return; // a corner behind the camera: skip the quad
                    screen[i * 2] = c[0];
                    screen[i * 2 + 1] = c[1];
                    rz[i] = c[2];
                    // Quad depth is the mean rz of its four corners.
                    depth += c[2] / 4;
                }
                // Sorted by average depth; a quad straddling the body is
                // clipped into front and back halves.
                out.add(new Sprite(screen[0], screen[1], depth, 0, rgb, alpha, QUAD, 0, cell,
                        screen, halves(screen, rz)));
            }
            @Override public void panel(float x, float y, float z, float w, float h,
                                        float nx, float nz, int cell, int rgb, float alpha) {
                if (alpha <= 0.02f) return;
                double[] c = point(x, y, z);
                if (c == null) return;
                double k = focal / c[3];
                // Width foreshortens with facing (0.15 floor: edge-on text stays
                // a readable sliver); height shrinks with distance via k.
                double facing = facingFor(nx, nz, cos, sin);
                // The width floor is 0.15 of full. Example: facing 0.05 still draws at 0.15.
                out.add(new Sprite(c[0], c[1], c[2], w * UNIT * k * Math.max(0.15, facing),
                        rgb, alpha, PANEL, h * UNIT * k, cell));
            }
            @Override public void beam(float x1, float y1, float z1, float x2, float y2, float z2,
                                       float width, int rgb, float alpha) {
                if (alpha <= 0.02f) return;
                double[] a = point(x1, y1, z1), b = point(x2, y2, z2);
                if (a == null || b == null) return;
                // Stroke straight in screen space - a perspective-projected line
                // IS this segment on screen. Depth and width use the midpoint.
                double k = focal / ((a[3] + b[3]) / 2);
                out.add(new Sprite(a[0], a[1], (a[2] + b[2]) / 2, width * UNIT * k, rgb, alpha,
                        LINE, b[0], b[1]));
            }
            /** Model space -> screen: yaw rotation, then pinhole projection.
             *  Returns {screenX, screenY, rz, cameraDepth}, or null when too
             *  close to or behind the camera. */
            private double[] point(float x, float y, float z) {
                double mx = x * UNIT, my = feetY - y * UNIT, mz = z * UNIT;
                double rx = mx * cos + mz * sin, rz = -mx * sin + mz * cos;
                double d = rz + distance;
                if (d < 5) return null;
                return new double[] {cx + rx * focal / d, cy + my * focal / d, rz, d};
            }
        });
        // Over the cap, the 700 sprites with the largest alpha * radius are kept. Quads carry
        // radius 0, so they rank last.
        if (out.size() > MAX_SPRITES) {
            out.sort((a, b) -> Double.compare(b.alpha * b.radius, a.alpha * a.radius));
            List<Sprite> kept = new ArrayList<>(out.subList(0, MAX_SPRITES));
            // Descending depth puts the farthest sprites (largest rz) first, so nearer ones paint
            // over them.
            kept.sort((a, b) -> Double.compare(b.depth, a.depth)); // back to front again
            return kept;
        }
        out.sort((a, b) -> Double.compare(b.depth, a.depth));
        return out;
    }

    /** Facing weight in [0,1]: the absolute z of the rotated panel normal, so
     *  an edge-on panel draws with width near zero. */
    private static double facingFor(float nx, float nz, double cos, double sin) {
        // The normal gets the same yaw as the points, so facing uses the rotated z.
        double rz = -nx * sin + nz * cos;
        return Math.abs(rz);
    }

    // --------------------------------------------------------------- drawing

    private static final Map<Integer, Image> GLOWS = new HashMap<>();

    /** A soft radial falloff (bright core + wide haze), cached per colour
     *  quantized to 16 levels per channel, so particles fade to nothing
     *  instead of showing rectangle edges. */
    private static Image glowImage(int rgb) {
        // Keeps the top nibble of each channel. Example: 0xFF8040 gives key 0xF84.
        int key = (rgb >> 20 & 0xF) << 8 | (rgb >> 12 & 0xF) << 4 | rgb >> 4 & 0xF;
        Image cached = GLOWS.get(key);
        if (cached != null) return cached;
        // Bounded: the cache is dropped once it grows past 600 entries.
        if (GLOWS.size() > 600) GLOWS.clear();
        int size = 48;
        WritableImage image = new WritableImage(size, size);
        int[] px = new int[size * size];
        // Expands each nibble by 17. Example: F, 8 and 4 become 255, 136 and 68.
        int r = (key >> 8 & 15) * 17, gr = (key >> 4 & 15) * 17, b = (key & 15) * 17;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            // Maps pixel centres onto [-1, 1].
            double dx = (x + 0.5) / size * 2 - 1, dy = (y + 0.5) / size * 2 - 1;
            double d = Math.hypot(dx, dy);
            // The sqrt term fades the falloff to zero at the rim, so no edge
            // ring shows.
            double a = d >= 1 ? 0 : (Math.exp(-d * d * 9) * 0.85 + Math.exp(-d * d * 2.5) * 0.35) * Math.sqrt(1 - d);
            // At d = 0 the sum is 1.2, clamped to full alpha.
            px[y * size + x] = (int) Math.round(Math.min(1, a) * 255) << 24
                    | r << 16 | gr << 8 | b;
        }
        // Bulk setPixels rather than per-pixel writes.
        image.getPixelWriter().setPixels(0, 0, size, size, PixelFormat.getIntArgbInstance(), px, 0, size);
        GLOWS.put(key, image);
        return image;
    }

    private static final Map<Integer, Image> CELLS = new HashMap<>();
    private static Image atlas;
    private static final int CELL_PX = 64;

    /** One atlas cell re-tinted to the particle colour, keeping the cell's
     *  alpha; cached per cell and quantized colour like glowImage. */
    private static Image cellImage(int cell, int rgb) {
        // The cell sits in the top byte and the colour keeps only the top nibble per channel, so
        // keys never overlap.
        int key = cell << 24 | (rgb & 0xF0F0F0);
        Image cached = CELLS.get(key);
        if (cached != null) return cached;
        if (CELLS.size() > 800) CELLS.clear();
        if (atlas == null) {
            // The decoded atlas is cached on disk like the stills.
            atlas = onDisk("atlas@64", () -> {
                try (var in = AuraFx.class.getResourceAsStream(
                        "/net/bravovan/launcher/aura/atlas.png")) {
                    if (in != null) return new Image(in, 512, 512, false, true);
                } catch (java.io.IOException ignored) {}
                return null;
            });
            if (atlas == null) atlas = new WritableImage(512, 512);
        }
        WritableImage image = new WritableImage(CELL_PX, CELL_PX);
        // An 8x8 grid of 64-px cells. Example: cell 10 starts at (128, 64). OR-ing in 0x08 moves
        // each quantized channel to the middle of its band, so 0xF0 becomes 0xF8.
        int ox = cell % 8 * CELL_PX, oy = cell / 8 * CELL_PX, tint = (rgb & 0xF0F0F0) | 0x080808;
        int[] px = new int[CELL_PX * CELL_PX];
        atlas.getPixelReader().getPixels(ox, oy, CELL_PX, CELL_PX,
                PixelFormat.getIntArgbInstance(), px, 0, CELL_PX);
        // Keeps only the cell's alpha; its colour is replaced by the tint.
        for (int i = 0; i < px.length; i++) px[i] = px[i] & 0xFF000000 | tint;
        image.getPixelWriter().setPixels(0, 0, CELL_PX, CELL_PX,
                PixelFormat.getIntArgbInstance(), px, 0, CELL_PX);
        CELLS.put(key, image);
        return image;
    }

    private static final Map<Integer, Image> CURTAINS = new HashMap<>();

    /** The rain curtain's fade as an image (opaque at the top, clear at the
     *  bottom), cached per quantized colour. */
    private static Image curtainImage(int rgb) {
        int key = rgb & 0xF0F0F0;
        return CURTAINS.computeIfAbsent(key, k -> {
            int w = 4, h = 64;
            WritableImage image = new WritableImage(w, h);
            var writer = image.getPixelWriter();
            for (int y = 0; y < h; y++) {
                double t = 1 - (y + 0.5) / h;
                // The top 12% is opaque, then alpha drops linearly from ≈ 0.55 to 0.
                double a = t > 0.88 ? 1 : t * 0.62;
                for (int x = 0; x < w; x++)
                    writer.setArgb(x, y, (int) Math.round(a * 255) << 24 | (k & 0xFFFFFF));
            }
            return image;
        });
    }

    private static final String GLYPHS = "0123457ABCDEFHXZ";
    /** Rasterized glyphs, keyed by glyph index and quantized colour. */
    private static final Map<Integer, Image> GLYPH_IMAGES = new HashMap<>();
    private static final javafx.scene.text.Font GLYPH_FONT =
            Font.font("Monospaced", FontWeight.BOLD, 12);

    /** A panel glyph, pre-rasterized so text layout doesn't run per draw. */
    private static Image glyphImage(int index, int rgb) {
        int key = index << 24 | (rgb & 0xF0F0F0);
        return GLYPH_IMAGES.computeIfAbsent(key, k -> {
            int w = 10, h = 14;
            Canvas canvas = new Canvas(w, h);
            GraphicsContext g = canvas.getGraphicsContext2D();
            // Glyphs are drawn mirrored.
            g.translate(w / 2.0, h / 2.0);
            g.scale(-1, 1);
            g.setFill(Color.rgb(rgb >> 16 & 0xF0, rgb >> 8 & 0xF0, rgb & 0xF0));
            g.setFont(GLYPH_FONT);
            g.setTextAlign(javafx.scene.text.TextAlignment.CENTER);
            g.setTextBaseline(javafx.geometry.VPos.CENTER);
            // The index wraps modulo the 16 glyphs.
            g.fillText(String.valueOf(GLYPHS.charAt(index % GLYPHS.length())), 0, 0);
            var params = new javafx.scene.SnapshotParameters();
            params.setFill(Color.TRANSPARENT); // additive blend needs real alpha
            return canvas.snapshot(params, null);
        });
    }

    private static void draw(GraphicsContext g, List<Sprite> sprites,
                              double distance, boolean front, boolean additive) {
        // Stills blend additively; live overlays draw over.
        g.setGlobalBlendMode(additive ? BlendMode.ADD : BlendMode.SRC_OVER);
        // Live overlays draw 30% brighter.
        double boost = additive ? 1 : 1.3;
        for (var s : sprites) {
            // An unsplit sprite goes to the front pass only when depth < 0. Depth exactly 0 goes
            // to the back pass.
            if (s.halves() != null) {
                // A split sprite: draw only this pass's half.
                g.save();
                clipHalf(g, s, front);
                drawOne(g, s, boost);
                g.restore();
            } else if (s.depth < 0 == front) drawOne(g, s, boost);
        }
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
    }

    /** Clip to the front (rz < 0) or back (rz >= 0) half of a split sprite;
     *  FLAT sprites split at their projected centre instead. */
    private static void clipHalf(GraphicsContext g, Sprite s, boolean front) {
        g.beginPath();
        if (s.halves() == FLAT) {
            // Front: the band below the projected centre. Back: the band
            // above it.
            double r = Math.max(1, s.radius) * 2;
            // The rect is 4 radii wide and 2 radii tall. The front half runs down from the centre,
            // the back half up to it.
            g.rect(s.x - r, front ? s.y : s.y - r, r * 2, r);
        } else {
            double[] poly = s.halves()[front ? 0 : 1];
            g.moveTo(poly[0], poly[1]);
            for (int k = 2; k + 1 < poly.length; k += 2) g.lineTo(poly[k], poly[k + 1]);
            g.closePath();
        }
        g.clip();
    }

    /** Clip polygons for a straddling quad: corners classify by the sign of rz
     *  (< 0 nearer the camera — drawn over the body), and crossing edges add
     *  interpolated points on the plane rz = 0, so the two pieces share an
     *  edge exactly. Null when the quad does not straddle that plane. */
    private static double[][] halves(double[] screen, double[] rz) {
        boolean anyFront = false, anyBack = false;
        for (double z : rz) {
            anyFront |= z < 0;
            anyBack |= z >= 0;
        }
        // If every corner is on one side, the quad is not split, and its average depth alone picks
        // the pass.
        if (!anyFront || !anyBack) return null;
        // There are 12 slots, enough for 6 points. One side holds at most 3 corners plus 2
        // crossings.
        double[] near = new double[12], far = new double[12];
        int n = 0, f = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            double xi = screen[i * 2], yi = screen[i * 2 + 1];
            if (rz[i] < 0) { near[n++] = xi; near[n++] = yi; } else { far[f++] = xi; far[f++] = yi; }
            if ((rz[i] < 0) != (rz[j] < 0)) {
                // Fraction of the edge where rz crosses 0. Example: rz -2 and 6 give t = 0.25.
                double t = rz[i] / (rz[i] - rz[j]);
                double x = xi + (screen[j * 2] - xi) * t;
                double y = yi + (screen[j * 2 + 1] - yi) * t;
                near[n++] = x; near[n++] = y;
                far[f++] = x; far[f++] = y;
            }
        }
        return new double[][] {Arrays.copyOf(near, n), Arrays.copyOf(far, f)};
    }

    private static void drawOne(GraphicsContext g, Sprite s, double boost) {
        Color c = Color.rgb(s.rgb >> 16 & 0xFF, s.rgb >> 8 & 0xFF, s.rgb & 0xFF,
                Math.min(1, s.alpha * boost));
        if (s.shape == PANEL) {
            int cell = (int) s.y2;
            double w = Math.max(1, s.radius), h = Math.max(1, s.x2);
            g.setGlobalAlpha(Math.min(1, s.alpha * boost));
            // Cells from 8 up are glyph indices offset by 8. Lower cells draw the curtain.
            if (cell >= 8) {
                // Scales to the glyph bitmap's 10:14 shape. Example: w 9 and h 12 give 10 x 14.
                double gw = w / 9 * 10, gh = h / 12 * 14;
                g.drawImage(glyphImage(cell - 8, s.rgb), s.x - gw / 2, s.y - gh / 2, gw, gh);
            } else {
                g.drawImage(curtainImage(s.rgb), s.x - w / 2, s.y - h / 2, w, h);
            }
            g.setGlobalAlpha(1);
            return;
        }
        if (s.shape == QUAD) {
            double[] q = s.corners; // unit square (0..1) -> on-screen quad, affinely
            g.save();
            g.setGlobalAlpha(Math.min(1, s.alpha * boost));
            // Maps the unit square with corner 0 as origin, x along 0 to 3, and y along 0 to 1.
            // Corner 2 is not used, so the cell fills the parallelogram spanned by 0, 1 and 3.
            g.transform(q[6] - q[0], q[7] - q[1], q[2] - q[0], q[3] - q[1], q[0], q[1]);
            g.drawImage(cellImage((int) s.y2, s.rgb), 0, 0, 1, 1);
            g.restore();
            return;
        }
        if (s.shape >= ATLAS_SHAPE) {
            // Atlas sprite: one tinted cell, rotated by x2.
            int shape = s.shape - ATLAS_SHAPE;
            double r = Math.max(1, s.radius);
            g.save();
            g.setGlobalAlpha(Math.min(1, s.alpha * boost));
            g.translate(s.x, s.y);
            if (!AuraEffects.upright(shape)) g.scale(1, 0.28); // lying flat: foreshortened
            g.rotate(Math.toDegrees(-s.x2));
            g.drawImage(cellImage(AuraEffects.cell(shape), s.rgb), -r, -r, r * 2, r * 2);
            g.restore();
            return;
        }
        if (s.shape == 3) {
            double r = Math.max(1.5, s.radius);
            g.setFill(c);
            g.beginPath();
            g.moveTo(s.x, s.y + r * 0.9);
            g.bezierCurveTo(s.x - r * 1.4, s.y - r * 0.1, s.x - r * 0.6, s.y - r * 1.1, s.x, s.y - r * 0.35);
            g.bezierCurveTo(s.x + r * 0.6, s.y - r * 1.1, s.x + r * 1.4, s.y - r * 0.1, s.x, s.y + r * 0.9);
            g.closePath();
            g.fill();
            return;
        }
        if (s.shape == 4) {
            double r = Math.max(1.5, s.radius);
            g.save();
            g.translate(s.x, s.y);
            // Deterministic tilt from colour and depth, without storing extra
            // particle state.
            g.rotate((s.rgb * 37 + s.depth * 40d) % 360d);
            g.setFill(c);
            g.fillOval(-r * 0.4, -r, r * 0.8, r * 2);
            g.restore();
            return;
        }
        if (s.shape == LINE) {
            // A soft wide halo plus a sharp thin core.
            g.setLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
            g.setStroke(c.deriveColor(0, 1, 1, 0.35));
            g.setLineWidth(Math.max(1.2, s.radius * 1.1));
            g.strokeLine(s.x, s.y, s.x2, s.y2);
            g.setStroke(c);
            g.setLineWidth(Math.max(0.6, s.radius * 0.4));
            g.strokeLine(s.x, s.y, s.x2, s.y2);
            return;
        }
        double r = Math.max(1, s.radius);
        Image glow = glowImage(s.rgb);
        g.setGlobalAlpha(Math.min(1, s.alpha * boost));
        if (s.shape == 2) { // ground disc, squashed vertically
            // The ground disc is 22% as tall as it is wide.
            g.drawImage(glow, s.x - r, s.y - r * 0.22, r * 2, r * 0.44);
            g.setGlobalAlpha(1);
            return;
        }
        g.drawImage(glow, s.x - r, s.y - r, r * 2, r * 2);
        g.setGlobalAlpha(1);
        if (s.shape == 1) { // spark/star: soft crossed fibres
            g.setStroke(c);
            g.setLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
            g.setLineWidth(Math.max(0.6, r * 0.12));
            g.strokeLine(s.x - r * 1.1, s.y, s.x + r * 1.1, s.y);
            g.strokeLine(s.x, s.y - r * 1.1, s.x, s.y + r * 1.1);
        }
    }

    /** Dark figure boxes standing in for the avatar: head, torso, arms and
     *  legs, scaled by {@code k} pixels per model unit. */
    private static void silhouette(GraphicsContext g, double cx, double cy, double k) {
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
        g.setFill(Color.rgb(42, 42, 52));
        g.fillRoundRect(cx - 4 * k, cy - 20 * k, 8 * k, 8 * k, k, k); // head
        g.fillRoundRect(cx - 4 * k, cy - 12 * k, 8 * k, 12 * k, k, k); // torso
        g.setFill(Color.rgb(36, 36, 45));
        g.fillRoundRect(cx - 8 * k, cy - 12 * k, 4 * k, 12 * k, k, k); // arms
        g.fillRoundRect(cx + 4 * k, cy - 12 * k, 4 * k, 12 * k, k, k);
        g.setFill(Color.rgb(38, 38, 47));
        // Legs end 10 units below cy, the same FEET_Y offset that project() gives model y = 0, so
        // particles at y = 0 sit at the figure's feet.
        g.fillRoundRect(cx - 4 * k, cy, 8 * k, 10 * k, k, k); // legs to the feet
    }
}
