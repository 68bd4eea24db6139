/*
 * Drives the launcher through a fixed run of pages and records each one as numbered JPEG frames of
 * the window, plus a one-off set of transparent PNG cut-outs of the home page with a JSON index.
 * start queues steps into a list, and each step is a PauseTransition whose handler does its work
 * and then calls next, so steps run one after another on the FX thread. save reads pixels on the
 * calling thread and hands the encoding to a shared five-thread pool, throttled by a 28-permit
 * semaphore. The last step shuts the pool down, waits for pending writes, and exits the platform.
 */
package net.bravovan.launcher.ui;

import javafx.scene.Node;

import net.bravovan.launcher.LauncherLog;

/** Promo capture: walks the app pages and dumps JPEG frames of the window. */
public final class PromoCapture {
    /**
     * Multiplier for frame size, so a scene 1000 units wide yields a frame 1500 pixels wide.
     */
    private static final double SCALE = 1.5;
    /**
     * Shared by every instance; the final step queued by start shuts it down.
     */
    private static final java.util.concurrent.ExecutorService WRITERS =
            java.util.concurrent.Executors.newFixedThreadPool(5);
    /**
     * Caps writes that have been submitted but not finished at 28, so save blocks the FX thread
     * when encoders fall behind, bounding how many pixel arrays are held at once.
     */
    private static final java.util.concurrent.Semaphore QUEUE = new java.util.concurrent.Semaphore(28);

    private final javafx.stage.Stage stage;
    private final java.nio.file.Path out;
    private final App app;
    /**
     * Pending steps in run order; each step must end by calling next, or the sequence stops.
     */
    private final java.util.List<Runnable> steps = new java.util.ArrayList<>();

    private PromoCapture(javafx.stage.Stage stage, java.nio.file.Path out, App app) {
        this.stage = stage;
        this.out = out;
        this.app = app;
    }

    /** The launcher surface the capture drives and composites. */
    public interface App {
        void home();
        void locker();
        void store();
        void customize();
        void library();
        void profile();

        Node[] homeLayers();
    }

    public static void run(javafx.stage.Stage stage, java.nio.file.Path out, App app) {
        new PromoCapture(stage, out, app).start();
    }

    private void start() {
        try {
            java.nio.file.Files.createDirectories(out);
        } catch (Exception ex) {
            LauncherLog.warn("promo folder", ex);
            javafx.application.Platform.exit();
            return;
        }
        // Queued with runLater, and the first step waits its settle time before capturing, which
        // gives the resize time to apply.
        javafx.application.Platform.runLater(() -> {
            stage.setWidth(1500);
            stage.setHeight(940);
        });
        // Empty runs both groups; otherwise a value containing "home" or "pages" picks that group,
        // so "home,pages" also runs both.
        String only = System.getProperty("velo.promoOnly", "");
        if (only.isEmpty() || only.contains("home")) {
            scene("home", 9000, 200, () -> app.home(), null);
            // Cut-out layers are taken 300 ms after the home scene finishes its frames.
            after(300, this::layers);
        }

        if (only.isEmpty() || only.contains("pages")) {
            scene("to-locker", 900, 110, app::locker, null);
            // A null trigger records the current page sitting idle after the previous transition.
            scene("locker-idle", 3000, 60, null, null);
            scene("to-store", 900, 110, app::store, null);
            scene("store-idle", 3000, 40, null, null);
            scene("to-customize", 900, 80, app::customize, null);
            scene("to-library", 900, 70, app::library, null);
            scene("to-profile", 900, 100, app::profile, null);
            scene("to-home", 900, 90, app::home, null);
        }
        // awaitTermination runs on the FX thread and can block it for up to 120 s while writes
        // drain; an interrupt is swallowed so the exit still happens.
        after(600, () -> {
            WRITERS.shutdown();
            try {
                WRITERS.awaitTermination(120, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            LauncherLog.info("[promo] done");
            javafx.application.Platform.exit();
        });
        next();
    }

    private void next() {
        // With nothing left the chain simply ends; the final exit step is the last entry whenever
        // start reaches its end.
        if (!steps.isEmpty()) steps.removeFirst().run();
    }

    /**
     * Waits, runs the action, logs any exception, and always moves on to the next step.
     */
    private void after(int millis, Runnable action) {
        steps.add(() -> {
            javafx.animation.PauseTransition wait =
                    new javafx.animation.PauseTransition(javafx.util.Duration.millis(millis));
            wait.setOnFinished(e -> {
                try {
                    action.run();
                } catch (Exception ex) {
                    LauncherLog.warn("[promo] step failed", ex);
                }
                next();
            });
            wait.play();
        });
    }

    /**
     * Waits settle ms, creates the scene folder, hides coins and fires the trigger, then captures
     * frames images with a 1 ms pause between them, writes times.txt, runs end, and continues the
     * chain.
     */
    private void scene(String name, int settle, int frames, Runnable trigger, Runnable end) {
        steps.add(() -> {
            javafx.animation.PauseTransition wait =
                    new javafx.animation.PauseTransition(javafx.util.Duration.millis(settle));
            wait.setOnFinished(e -> {
                java.nio.file.Path dir = out.resolve(name);
                try {
                    java.nio.file.Files.createDirectories(dir);
                    hideCoins();
                    // A failed trigger is logged, and capture still goes ahead on whatever page is
                    // showing.
                    if (trigger != null) trigger.run();
                } catch (Exception ex) {
                    LauncherLog.warn("[promo] " + name, ex);
                }
                StringBuilder times = new StringBuilder();
                long t0 = System.nanoTime();
                // One-element arrays let the lambda call itself and keep a mutable counter.
                Runnable[] grab = new Runnable[1];
                int[] count = {0};
                grab[0] = () -> {
                    int i = count[0]++;
                    // The call after the last capture finishes the scene; with frames = 60, f0000
                    // to f0059 are saved and the 61st call writes the timings.
                    if (i >= frames) {
                        try {
                            java.nio.file.Files.writeString(dir.resolve("times.txt"), times);
                        } catch (Exception ex) {
                            LauncherLog.warn("[promo] times", ex);
                        }
                        LauncherLog.info("[promo] " + name + " " + frames + " frames in "
                                + (System.nanoTime() - t0) / 1_000_000 + " ms");
                        if (end != null) end.run();
                        next();
                        return;
                    }
                    // One line per frame: milliseconds from just after the trigger to that
                    // capture.
                    times.append((System.nanoTime() - t0) / 1_000_000).append('\n');
                    // Repeated before every frame so pills that show up after the trigger are
                    // hidden as well.
                    hideCoins();
                    javafx.scene.image.WritableImage image = window(SCALE);
                    save(image, dir.resolve(String.format("f%04d.jpg", i)), false);
                    // A 1 ms pause returns control to the FX loop so the scene can render before
                    // the next grab.
                    javafx.animation.PauseTransition pulse = new javafx.animation.PauseTransition(javafx.util.Duration.millis(1));
                    pulse.setOnFinished(p -> grab[0].run());
                    pulse.play();
                };
                grab[0].run();
            });
            wait.play();
        });
    }

    private javafx.scene.image.WritableImage window(double scale) {
        javafx.scene.Scene scene = stage.getScene();
        javafx.scene.SnapshotParameters params = new javafx.scene.SnapshotParameters();
        params.setTransform(javafx.scene.transform.Transform.scale(scale, scale));
        // The viewport is in scaled coordinates, hence width and height multiplied by scale and
        // rounded.
        params.setViewport(new javafx.geometry.Rectangle2D(0, 0,
                Math.round(scene.getWidth() * scale), Math.round(scene.getHeight() * scale)));
        // Background colour for any area the root leaves unpainted.
        params.setFill(javafx.scene.paint.Color.web("#120d10"));
        return scene.getRoot().snapshot(params, null);
    }

    private void hideCoins() {
        // Looks up every node with the coins-pill style class; nothing in this class makes them
        // visible again.
        for (Node node : stage.getScene().getRoot().lookupAll(".coins-pill")) {
            node.setVisible(false);
        }
    }

    /** Snapshots the live home stage into cut-out art, one transparent PNG per visible layer. */
    private void layers() {
        try {
            java.nio.file.Path dir = out.resolve("layers");
            java.nio.file.Files.createDirectories(dir);
            hideCoins();
            // The JSON is assembled by hand; "scale" matches the 2x transform used below, and
            // "window" is the scene size truncated to whole units.
            StringBuilder json = new StringBuilder("{\"scale\":2,\"window\":["
                    + (int) stage.getScene().getWidth() + "," + (int) stage.getScene().getHeight()
                    + "],\"layers\":[");
            int n = 0;
            for (Node node : app.homeLayers()) {
                // Skipped nodes don't use up an index, so the numbering of l0.png, l1.png and so
                // on has no gaps.
                if (node == null || node.getScene() == null || !node.isVisible()) {
                    continue;
                }
                javafx.scene.SnapshotParameters params = new javafx.scene.SnapshotParameters();
                params.setFill(javafx.scene.paint.Color.TRANSPARENT);
                params.setTransform(javafx.scene.transform.Transform.scale(2, 2));
                javafx.scene.image.WritableImage image = node.snapshot(params, null);
                // Bounds are in unscaled scene units, so a consumer multiplies them by scale to
                // line them up with whole.png.
                javafx.geometry.Bounds b = node.localToScene(node.getBoundsInLocal());
                save(image, dir.resolve("l" + n + ".png"), true);
                json.append(n == 0 ? "" : ",").append(String.format(java.util.Locale.ROOT,
                        "{\"file\":\"l%d.png\",\"cls\":\"%s\",\"x\":%.1f,\"y\":%.1f,\"w\":%.1f,\"h\":%.1f}",
                        n, (node.getClass().getSimpleName() + " " + String.join(" ", node.getStyleClass()))
                                .replace("\"", ""), b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight()));
                n++;
            }
            save(window(2), dir.resolve("whole.png"), true);
            java.nio.file.Files.writeString(dir.resolve("layers.json"), json.append("]}").toString());
            LauncherLog.info("[promo] " + n + " layers");
        } catch (Exception ex) {
            LauncherLog.warn("[promo] layers", ex);
        }
    }

    /**
     * Pixels are copied into an ARGB int array on the caller's thread, so the worker only touches
     * that array, never the FX image.
     */
    private void save(javafx.scene.image.WritableImage image, java.nio.file.Path file, boolean alpha) {
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixelReader().getPixels(0, 0, w, h,
                javafx.scene.image.PixelFormat.getIntArgbInstance(), pixels, 0, w);
        // The permit is released in the worker's finally block, whether the write succeeds or
        // fails.
        QUEUE.acquireUninterruptibly();
        WRITERS.submit(() -> {
            try {
                java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h,
                        alpha ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
                out.setRGB(0, 0, w, h, pixels, 0, w);
                if (alpha) {
                    javax.imageio.ImageIO.write(out, "png", file.toFile());
                } else {
                    // If no JPEG writer is available, next() throws, and the catch below logs it.
                    javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("jpg").next();
                    javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
                    param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality(0.93f);
                    try (javax.imageio.stream.ImageOutputStream stream = javax.imageio.ImageIO.createImageOutputStream(file.toFile())) {
                        writer.setOutput(stream);
                        writer.write(null, new javax.imageio.IIOImage(out, null, null), param);
                    }
                    writer.dispose();
                }
            } catch (Exception ex) {
                LauncherLog.warn("[promo] write " + file, ex);
            } finally {
                QUEUE.release();
            }
        });
    }
}
