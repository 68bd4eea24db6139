package net.bravovan.launcher.ui.glass;

import java.util.Locale;

import javafx.scene.SnapshotParameters;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Animated pixel-art backdrop. The scene is drawn as one ARGB image so every
 * pixel stays crisp at any resolution; on top of that a few small layers add
 * star twinkle, a meteor pass and a slow drift.
 *
 * <p>The backdrop also blurs its own artwork (or the user's picture) into a
 * "frosted" copy and publishes it, together with a tint taken from the
 * artwork's average colour.
 */
public final class Backdrop extends Pane {
    /** The most recently created backdrop. */
    private static Backdrop current;

    /**
     * Null until the first backdrop is built; each new backdrop replaces the previous one here.
     */
    public static Backdrop current() {
        return current;
    }

    /**
     * These six layers are unsmoothed and unmanaged; relayout() sizes and places them.
     */
    private final ImageView base = pixelView();
    private final ImageView twinkleA = pixelView();
    private final ImageView twinkleB = pixelView();
    private final ImageView shooting = pixelView();
    private final ImageView driftA = pixelView();
    private final ImageView driftB = pixelView();
    /**
     * The picture is stretched without keeping its ratio because relayout() already computes a
     * cover fit for it.
     */
    private final ImageView custom = new ImageView();
    /** Darkens the custom picture. */
    private final Region dim = new Region();
    /** The outgoing backdrop, frozen for an instant so theme switches cross-fade. */
    private final ImageView fadeOut = pixelView();
    /**
     * The plain window: one translucent shape that fills everything the top bar
     * leaves exposed, so it reads as a single sheet of frosted glass.
     */
    private final Region plain = new Region();
    private boolean plainMode;
    /**
     * The top bar's bottom edge, in window pixels, so the plain sheet drops
     * below it. Zero while the top bar has not been laid out yet — then the
     * whole window is covered.
     */
    private double plainTop;
    /**
     * A single highlight line tracing the cut-out for the bar and its rounded
     * bottom corners. Drawn as a separate path so it can follow that outline,
     * which a rectangle stroke cannot do.
     */
    private final javafx.scene.shape.SVGPath plainEdge = new javafx.scene.shape.SVGPath();
    /**
     * Kept so leaving plain mode can republish it without blurring again.
     */
    private Image sceneFrost;
    private javafx.scene.image.WritableImage plainFrost = plainFrostImage(0.45);

    /** The tint derived from the current backdrop's average colour. */
    public javafx.beans.property.ObjectProperty<javafx.scene.paint.Color> tintProperty() {
        return tint;
    }

    /** Blurred backdrop for the window: scene artwork or the user's picture. */
    public javafx.beans.property.ObjectProperty<javafx.scene.image.Image> frostedProperty() {
        return frosted;
    }
    private final javafx.beans.property.LongProperty geometry =
            new javafx.beans.property.SimpleLongProperty();

    /**
     * Bumped whenever the frosted image or the artwork's placement changes, so
     * listeners can tell that an image they already hold no longer lines up.
     */
    public javafx.beans.property.LongProperty geometryProperty() {
        return geometry;
    }

    private final javafx.beans.property.ObjectProperty<Image> frosted =
            new javafx.beans.property.SimpleObjectProperty<>();
    /**
     * The scene's average colour, kept in hue but darkened so it stays ambient.
     */
    private final javafx.beans.property.ObjectProperty<javafx.scene.paint.Color> tint =
            new javafx.beans.property.SimpleObjectProperty<>(
                    javafx.scene.paint.Color.rgb(24, 10, 16));
    private final javafx.beans.property.DoubleProperty shootT = new javafx.beans.property.SimpleDoubleProperty();
    private final javafx.beans.property.DoubleProperty driftT = new javafx.beans.property.SimpleDoubleProperty();

    private final javafx.animation.Timeline twinkleATimeline;
    private final javafx.animation.Timeline twinkleBTimeline;
    private final javafx.animation.Timeline shootingTimeline;
    private final javafx.animation.Timeline driftTimeline;

    private String sceneId = "";
    private java.nio.file.Path customFile;
    private double glassAlpha = 0.45;
    private double customBlur = 0.3;
    private double customDim = 0.35;
    /** The artwork at frost resolution, kept so glass opacity can change instantly. */
    private int[] frostSource;
    private int frostW;
    private int frostH;

    private double scale = 1.0;
    private double offsetX;
    private double offsetY;
    private double sourceW = 1280;
    private double sourceH = 800;

    /**
     * Shared by every backdrop and concurrent, because the render thread clears it while the FX
     * thread reads it.
     */
    private static final java.util.Map<String, PixelScenes.Scene> SCENES =
            new java.util.concurrent.ConcurrentHashMap<>();

    public Backdrop() {
        current = this;
        getStyleClass().add("backdrop");
        setMouseTransparent(true);
        setMinSize(0, 0);
        custom.setPreserveRatio(false);
        custom.setSmooth(true);
        custom.setVisible(false);
        dim.setMouseTransparent(true);
        dim.setVisible(false);
        plain.getStyleClass().add("backdrop-plain");
        plain.setOpacity(0);
        plain.setMouseTransparent(true);
        plainEdge.setFill(javafx.scene.paint.Color.TRANSPARENT);
        plainEdge.setStroke(javafx.scene.paint.Color.rgb(255, 255, 255, 0.13));
        plainEdge.setStrokeWidth(1);
        plainEdge.setManaged(false);
        plainEdge.setMouseTransparent(true);
        plainEdge.setVisible(false);
        plainEdge.opacityProperty().bind(plain.opacityProperty());
        // Child order is paint order: fadeOut comes last so the frozen frame covers everything
        // during a switch.
        getChildren().addAll(base, twinkleA, twinkleB, shooting, driftA, driftB, custom,
                dim, plain, plainEdge, fadeOut);

        // The clip stops the cover-scaled image and the drifting copies from painting outside the
        // pane.
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);

        // Stepped opacity, not a linear fade: the designs are pixel art and a smooth
        // fade would spoil the point.
        twinkleATimeline = blink(twinkleA, 3.4, 0);
        // Different periods and start offsets keep the two star layers from blinking in step.
        twinkleBTimeline = blink(twinkleB, 4.6, 1.7);

        // One meteor every 9 seconds: it appears, then slides and fades out.
        shootingTimeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                        new javafx.animation.KeyValue(shooting.opacityProperty(), 0),
                        new javafx.animation.KeyValue(shootT, 0)),
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(7.0),
                        new javafx.animation.KeyValue(shooting.opacityProperty(), 0),
                        new javafx.animation.KeyValue(shootT, 0)),
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(7.2),
                        new javafx.animation.KeyValue(shooting.opacityProperty(), 1)),
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(8.3),
                        new javafx.animation.KeyValue(shooting.opacityProperty(), 0, javafx.animation.Interpolator.EASE_IN),
                        new javafx.animation.KeyValue(shootT, 1, javafx.animation.Interpolator.LINEAR)),
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(9.0)));
        // The empty key frame at 9.0 s only sets the cycle length. shootT runs from 0 at 7.0 s to
        // 1 at 8.3 s, and the meteor is visible from 7.2 s.
        shootingTimeline.setCycleCount(javafx.animation.Animation.INDEFINITE);
        shootT.addListener((o, a, b) -> placeShooting());

        // The drift layer scrolls one full image height every 48 seconds.
        driftTimeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                        new javafx.animation.KeyValue(driftT, 0)),
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(48),
                        new javafx.animation.KeyValue(driftT, 1, javafx.animation.Interpolator.LINEAR)));
        driftTimeline.setCycleCount(javafx.animation.Animation.INDEFINITE);
        driftT.addListener((o, a, b) -> placeDrift());

        for (javafx.animation.Timeline t : new javafx.animation.Timeline[] {
                twinkleATimeline, twinkleBTimeline, shootingTimeline, driftTimeline}) {
            net.bravovan.launcher.ui.RenderGate.gate(t);
        }

        widthProperty().addListener((o, a, b) -> relayout());
        heightProperty().addListener((o, a, b) -> relayout());
    }

    private static ImageView pixelView() {
        ImageView view = new ImageView();
        view.setSmooth(false);
        view.setManaged(false);
        return view;
    }

    /**
     * DISCRETE makes the opacity jump instead of fade: full for the first half of the period and
     * 0.2 for the second. A 3.4 s period gives 1.7 s lit and 1.7 s dim. The delay applies once,
     * before the first cycle.
     */
    private static javafx.animation.Timeline blink(ImageView view, double seconds, double delayS) {
        javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                        new javafx.animation.KeyValue(view.opacityProperty(), 1, javafx.animation.Interpolator.DISCRETE)),
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(seconds / 2),
                        new javafx.animation.KeyValue(view.opacityProperty(), 0.2, javafx.animation.Interpolator.DISCRETE)),
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(seconds),
                        new javafx.animation.KeyValue(view.opacityProperty(), 1, javafx.animation.Interpolator.DISCRETE)));
        timeline.setCycleCount(javafx.animation.Animation.INDEFINITE);
        timeline.setDelay(javafx.util.Duration.seconds(delayS));
        return timeline;
    }

    public String sceneId() {
        return sceneId;
    }

    /**
     * How the frosted image is stretched over the window, in window pixels:
     * scale, x offset, y offset and the frost-to-source ratio.
     */
    double[] mapping() {
        // The frost strip is stretched so its PH rows fill the window height, and the offset
        // pushes the top padding out of view. For an 800-pixel window, s = 20 and the y offset is
        // -4000, so strip rows 200 to 239 cover the window. Math.max keeps the scale positive
        // before layout.
        if (plainMode) {
            double s = Math.max(1, getHeight()) / PH;
            return new double[] {s, 0, -PPAD * s, 1};
        }
        // The last value converts source pixels to frost pixels, e.g. 640 / 1280 = 0.5 for a pixel
        // scene. Plain mode uses 1 because its strip has no source image.
        return new double[] {scale, offsetX, offsetY, sourceW == 0 ? 1 : frostW / sourceW};
    }

    /** Changes the frost strength in place, without loading another scene. */
    public void setGlassAlpha(double alpha) {
        // Kept within 0.15 to 0.85.
        glassAlpha = Math.max(0.15, Math.min(0.85, alpha));
        plainFrost = plainFrostImage(glassAlpha);
        if (plainMode) {
            frosted.set(plainFrost);
            geometry.set(geometry.get() + 1);
        }
        // Rebuilt even in plain mode so sceneFrost is current when plain mode is left;
        // rebuildFrost() keeps publishing plainFrost while plain mode is on.
        rebuildFrost();
    }

    public void show(String id, java.nio.file.Path customFile, double customBlur,
                     double customDim, boolean animated) {
        this.customBlur = customBlur;
        this.customDim = customDim;
        // The same scene without a custom picture is already showing: nothing to reload.
        boolean unchanged = customFile == null && this.customFile == null
                && id.equals(sceneId);
        this.customFile = customFile;
        setAnimated(animated);
        if (unchanged && base.getImage() != null) {
            return;
        }
        sceneId = id;
        if (customFile != null) {
            showCustom(customFile);
            return;
        }
        PixelScenes.Scene cached = SCENES.get(id);
        if (cached != null) {
            apply(cached);
            return;
        }
        // Scenes render on demand, off the FX thread.
        Thread.ofVirtual().start(() -> {
            PixelScenes.Scene rendered;
            try {
                rendered = PixelScenes.render(id);
            } catch (RuntimeException failure) {
                // A bad artwork must never empty the window.
                net.bravovan.launcher.LauncherLog.warn(
                        "Backdrop " + id + " failed to render", failure);
                rendered = PixelScenes.render("sunset");
            }
            SCENES.clear();
            PixelScenes.Scene ready = rendered;
            javafx.application.Platform.runLater(() -> {
                // Drops a late result when another scene or a custom picture was chosen while this
                // one rendered.
                if (id.equals(sceneId) && this.customFile == null) {
                    apply(ready);
                }
            });
        });
    }

    /** Starts or stops the four animation timelines. */
    public void setAnimated(boolean animated) {
        for (javafx.animation.Timeline t : new javafx.animation.Timeline[] {
                twinkleATimeline, twinkleBTimeline, shootingTimeline, driftTimeline}) {
            if (animated) {
                t.play();
            } else {
                t.stop();
            }
        }
        // A stopped backdrop shows both star layers fully lit and hides the meteor, instead of
        // freezing mid-blink.
        if (!animated) {
            twinkleA.setOpacity(1);
            twinkleB.setOpacity(1);
            shooting.setOpacity(0);
        }
    }

    /** Freezes the outgoing frame so it can fade out over the new one. */
    private void crossFadeFromCurrent() {
        // Nothing to fade from before layout or before the first image.
        if (getWidth() <= 0 || (base.getImage() == null && !custom.isVisible())) {
            return;
        }
        SnapshotParameters params = new SnapshotParameters();
        // Hidden before the snapshot so a frame still fading from an earlier switch is not baked
        // into the new one.
        fadeOut.setVisible(false);
        WritableImage shot = snapshot(params, null);
        fadeOut.setImage(shot);
        fadeOut.setFitWidth(getWidth());
        fadeOut.setFitHeight(getHeight());
        fadeOut.relocate(0, 0);
        fadeOut.setOpacity(1);
        fadeOut.setVisible(true);
        javafx.animation.Timeline out = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(520),
                        new javafx.animation.KeyValue(fadeOut.opacityProperty(), 0,
                                javafx.animation.Interpolator.EASE_BOTH)));
        out.setOnFinished(e -> {
            // Releases the snapshot once it is invisible.
            fadeOut.setImage(null);
            fadeOut.setVisible(false);
        });
        out.play();
    }

    private void apply(PixelScenes.Scene scene) {
        // The snapshot must be taken before any image is swapped, because it freezes whatever is
        // showing right now.
        crossFadeFromCurrent();
        custom.setVisible(false);
        custom.setImage(null);
        custom.setEffect(null);
        dim.setVisible(false);
        // Pixel scenes are always 1280x800; layer(), image() and halve() index arrays of exactly
        // that size.
        sourceW = 1280;
        sourceH = 800;
        base.setImage(image(scene.base()));
        layer(twinkleA, scene.twinkleA());
        layer(twinkleB, scene.twinkleB());
        layer(shooting, scene.shooting());
        layer(driftA, scene.drift());
        // The two drift copies share one image.
        driftB.setImage(driftA.getImage());
        // Both drift copies share one offsets array, so they are placed identically.
        layerOffsets.put(driftB, layerOffsets.get(driftA));

        // Frost is computed at half resolution.
        frostW = 640;
        frostH = 400;
        // Each frost pixel is the mean of a 2x2 block, so 1280x800 becomes 640x400. An odd last
        // row or column would be dropped by the integer halving.
        frostSource = halve(scene.base(), 1280, 800);
        // The tint must be set before rebuildFrost(), which mixes the blurred pixels toward
        // tint.get(); swapping these two lines would mix toward the previous scene's tint.
        tint.set(averageTint(frostSource));
        rebuildFrost();
        relayout();
    }

    private void showCustom(java.nio.file.Path file) {
        crossFadeFromCurrent();
        // The file may no longer be readable; an unreadable picture falls back
        // to the default scene instead of leaving the window blank.
        javafx.scene.image.Image picture = new javafx.scene.image.Image(
                file.toUri().toString(), true);
        // A background image decodes asynchronously, so width is 0 and isError()
        // stays false while it loads. Wait for the decode to finish.
        Runnable ready = () -> {
            if (picture.isError() || picture.getWidth() <= 0) {
                // Cleared before show() so its unchanged check sees that no picture is active.
                this.customFile = null;
                show("sunset", null, customBlur, customDim, true);
                return;
            }
            SCENES.clear();
            base.setImage(null);
            twinkleA.setImage(null);
            twinkleB.setImage(null);
            shooting.setImage(null);
            driftA.setImage(null);
            driftB.setImage(null);
            custom.setImage(picture);
            custom.setVisible(true);
            // The blur radius is customBlur * 40, e.g. 0.3 gives 12. Values at or below 0.01 get
            // no effect at all.
            custom.setEffect(customBlur > 0.01 ? new GaussianBlur(customBlur * 40) : null);
            // The dim alpha is customDim * 0.8, e.g. 0.35 gives 0.280. Locale.ROOT keeps a dot as
            // the decimal separator that CSS expects.
            dim.setStyle("-fx-background-color: rgba(0,0,0," + String.format(Locale.ROOT, "%.3f", customDim * 0.8) + ");");
            dim.setVisible(customDim > 0.01);
            sourceW = picture.getWidth();
            sourceH = picture.getHeight();

            // The frost is built from a small copy, 640 pixels wide, not from
            // the full-size picture.
            javafx.scene.image.Image small = new javafx.scene.image.Image(
                    file.toUri().toString(), 640, 640 * sourceH / sourceW, false, true);
            frostW = (int) small.getWidth();
            frostH = (int) small.getHeight();
            frostSource = new int[frostW * frostH];
            javafx.scene.image.PixelReader reader = small.getPixelReader();
            // Without a reader, frostSource stays all zero; the loop below turns it into opaque
            // black.
            if (reader != null) {
                reader.getPixels(0, 0, frostW, frostH,
                        javafx.scene.image.PixelFormat.getIntArgbInstance(), frostSource, 0, frostW);
            }
            // Darken the frost source as much as the dim overlay darkens the
            // picture. Multiplying the pixels scales all channels together, so
            // it never invents colour where the picture has none.
            int k = (int) Math.round((1 - customDim * 0.8) * 255);
            for (int i = 0; i < frostSource.length; i++) {
                int c = frostSource[i];
                frostSource[i] = 0xFF000000 | ((c >> 16 & 0xFF) * k / 255) << 16
                        | ((c >> 8 & 0xFF) * k / 255) << 8
                        | (c & 0xFF) * k / 255;
            }
            tint.set(averageTint(frostSource));
            rebuildFrost();
            relayout();
        };
        // A picture that has already finished loading runs at once; otherwise this waits for the
        // progress to reach 1.
        if (picture.getProgress() >= 1) {
            ready.run();
        } else {
            picture.progressProperty().addListener((obs, was, now) -> {
                if (now.doubleValue() >= 1) {
                    ready.run();
                }
            });
        }
    }

    /**
     * Per overlay: {x, y, width, height} of its lit box, in 1280x800 source pixels.
     */
    private final java.util.Map<ImageView, int[]> layerOffsets = new java.util.HashMap<>();

    /**
     * Shrinks a twinkle/shooting overlay to the bounding box of its opaque
     * pixels. A star layer is transparent almost everywhere, so only the lit
     * area is kept as an image.
     */
    private void layer(ImageView view, int[] argb) {
        // A missing layer gets no image but full-frame offsets.
        if (argb == null) {
            view.setImage(null);
            layerOffsets.put(view, new int[] {0, 0, 1280, 800});
            return;
        }
        int minX = 1280, minY = 800, maxX = -1, maxY = -1;
        for (int y = 0; y < 800; y++) {
            int row = y * 1280;
            for (int x = 0; x < 1280; x++) {
                // The unsigned shift reads alpha as 0 to 255; any non-zero alpha counts as lit.
                if (argb[row + x] >>> 24 != 0) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }
        // A fully transparent layer gets no image and a 1x1 placeholder box.
        if (maxX < 0) {
            view.setImage(null);
            layerOffsets.put(view, new int[] {0, 0, 1, 1});
            return;
        }
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        WritableImage image = new WritableImage(w, h);
        image.getPixelWriter().setPixels(0, 0, w, h,
                javafx.scene.image.PixelFormat.getIntArgbInstance(), argb, minY * 1280 + minX, 1280);
        view.setImage(image);
        layerOffsets.put(view, new int[] {minX, minY, w, h});
    }

    private static WritableImage image(int[] argb) {
        WritableImage image = new WritableImage(1280, 800);
        image.getPixelWriter().setPixels(0, 0, 1280, 800,
                javafx.scene.image.PixelFormat.getIntArgbInstance(), argb, 0, 1280);
        return image;
    }

    private static int[] halve(int[] src, int w, int h) {
        int hw = w / 2;
        int hh = h / 2;
        int[] out = new int[hw * hh];
        for (int y = 0; y < hh; y++) {
            for (int x = 0; x < hw; x++) {
                int a = src[(y * 2) * w + x * 2];
                int b = src[(y * 2) * w + x * 2 + 1];
                int c = src[(y * 2 + 1) * w + x * 2];
                int d = src[(y * 2 + 1) * w + x * 2 + 1];
                int r = ((a >> 16 & 0xFF) + (b >> 16 & 0xFF) + (c >> 16 & 0xFF) + (d >> 16 & 0xFF)) / 4;
                int g = ((a >> 8 & 0xFF) + (b >> 8 & 0xFF) + (c >> 8 & 0xFF) + (d >> 8 & 0xFF)) / 4;
                int bl = ((a & 0xFF) + (b & 0xFF) + (c & 0xFF) + (d & 0xFF)) / 4;
                out[y * hw + x] = 0xFF000000 | r << 16 | g << 8 | bl;
            }
        }
        return out;
    }

    private static javafx.scene.paint.Color averageTint(int[] pixels) {
        long r = 0;
        long g = 0;
        long b = 0;
        for (int c : pixels) {
            r += c >> 16 & 0xFF;
            g += c >> 8 & 0xFF;
            b += c & 0xFF;
        }
        // An empty array averages to black instead of dividing by zero.
        int n = Math.max(1, pixels.length);
        javafx.scene.paint.Color avg = javafx.scene.paint.Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
        // Keep the average hue, cap the saturation and fix the brightness low.
        return javafx.scene.paint.Color.hsb(avg.getHue(), Math.min(0.75, avg.getSaturation() * 1.1), 0.10);
    }

    /** Blurs the artwork with three box passes of radius 9 (≈ gaussian). */
    private void rebuildFrost() {
        int[] src = frostSource;
        if (src == null) {
            return;
        }
        int w = frostW;
        int h = frostH;
        // Cloned so frostSource stays unblurred for the next rebuild, e.g. after a glass-opacity
        // change.
        int[] blurred = src.clone();
        int[] tmp = new int[blurred.length];
        int radius = 9;
        // Each pass blurs rows into tmp, then columns back into blurred, so the result always ends
        // in blurred.
        for (int pass = 0; pass < 3; pass++) {
            boxH(blurred, tmp, w, h, radius);
            boxV(tmp, blurred, w, h, radius);
        }
        // Boost saturation by half, then mix toward the scene's own tint by the
        // glass alpha.
        javafx.scene.paint.Color t = tint.get();
        int tr = (int) Math.round(t.getRed() * 255);
        int tg = (int) Math.round(t.getGreen() * 255);
        int tb = (int) Math.round(t.getBlue() * 255);
        double a = glassAlpha;
        for (int i = 0; i < blurred.length; i++) {
            int c = blurred[i];
            int r = c >> 16 & 0xFF;
            int g = c >> 8 & 0xFF;
            int b = c & 0xFF;
            int lum = (r * 3 + g * 6 + b) / 10;
            // Saturation is raised by half around an integer luma of 0.3R + 0.6G + 0.1B. For (200,
            // 100, 50): lum = 125, giving (237, 88, 13); Java division truncates toward zero.
            r = clamp(lum + (r - lum) * 3 / 2);
            g = clamp(lum + (g - lum) * 3 / 2);
            b = clamp(lum + (b - lum) * 3 / 2);
            // With a = 0.45, each channel keeps 55% of the blurred colour and takes 45% of the
            // tint.
            r = (int) (r * (1 - a) + tr * a);
            g = (int) (g * (1 - a) + tg * a);
            b = (int) (b * (1 - a) + tb * a);
            blurred[i] = 0xFF000000 | r << 16 | g << 8 | b;
        }
        WritableImage image = new WritableImage(w, h);
        image.getPixelWriter().setPixels(0, 0, w, h,
                javafx.scene.image.PixelFormat.getIntArgbInstance(), blurred, 0, w);
        sceneFrost = image;
        frosted.set(plainMode ? plainFrost : image);
        geometry.set(geometry.get() + 1);
    }

    /** Width and height of the plain window's frost strip. */
    private static final int PW = 400;
    private static final int PH = 40;
    /**
     * Vertical padding around the frost strip. The window binds its blurred
     * background with a fixed inset, which cannot be negative, so the image is
     * padded and the inset crops padding that nobody can see.
     */
    private static final int PPAD = 200;
    private static WritableImage plainFrostImage(double alpha) {
        // PW wide and padded tall. The gradient runs from the top colour at
        // y=PPAD to the bottom colour at y=PPAD+PH-1 and is flat outside.
        int w = PW;
        int h = PH + 2 * PPAD;
        WritableImage image = new WritableImage(w, h);
        int[] px = new int[w * h];
        // Each end colour of the gradient depends on the glass alpha, so the strip is rebuilt
        // whenever the alpha changes.
        int top = PixelScenes.mix(0xFF35313A, 0xFF1A181D, alpha);
        int bot = PixelScenes.mix(0xFF2A272E, 0xFF151418, alpha);
        for (int y = 0; y < h; y++) {
            // t is clamped, so the padding rows repeat the end colours. For example, y = 220 gives
            // t = 20 / 39 ≈ 0.51.
            double t = Math.max(0, Math.min(1, (y - PPAD) / (PH - 1.0)));
            int c = PixelScenes.mix(top, bot, t);
            for (int x = 0; x < w; x++) {
                px[y * w + x] = c;
            }
        }
        image.getPixelWriter().setPixels(0, 0, w, h,
                javafx.scene.image.PixelFormat.getIntArgbInstance(), px, 0, w);
        return image;
    }

    /**
     * Where the plain sheet starts, in window pixels, so the sheet begins
     * where the top bar ends.
     */
    public void setPlainTop(double px) {
        double target = Math.max(0, px);
        // A running change is stopped first so it cannot overwrite the new target; plainTop stays
        // wherever that change stopped.
        if (plainTopAnim != null) {
            plainTopAnim.stop();
            plainTopAnim = null;
        }
        if (target == plainTop) {
            return;
        }
        // Only a change made while the sheet is already standing is
        // interpolated; everything else is applied at once.
        if (!plainMode || plain.getOpacity() < 0.05 || getScene() == null) {
            plainTop = target;
            stylePlain();
            return;
        }
        javafx.beans.property.DoubleProperty depth =
                new javafx.beans.property.SimpleDoubleProperty(plainTop);
        depth.addListener((o, a, b) -> {
            plainTop = b.doubleValue();
            stylePlain();
        });
        plainTopAnim = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(340),
                        new javafx.animation.KeyValue(depth, target,
                                javafx.animation.Interpolator.SPLINE(0.2, 0.8, 0.25, 1))));
        javafx.animation.Timeline anim = plainTopAnim;
        anim.setOnFinished(e -> {
            // Cleared only if no later call has replaced this animation.
            if (plainTopAnim == anim) {
                plainTopAnim = null;
            }
        });
        net.bravovan.launcher.ui.UiMotion.afterFirstFrame(() -> {
            // Skipped if a later call superseded this animation before the first frame.
            if (plainTopAnim == anim) {
                anim.play();
            }
        });
    }

    /** An in-flight change of the sheet's top, tracked so it can be cancelled. */
    private javafx.animation.Timeline plainTopAnim;

    /**
     * Shapes the plain sheet: the whole window minus a cut-out for the top bar
     * with rounded bottom corners. Nothing outside the outline is painted.
     */
    private void stylePlain() {
        double w = getWidth();
        double h = getHeight();
        // With no top-bar edge yet, the sheet has no shape and fills the window as a plain
        // rectangle.
        if (plainTop <= 0 || w <= 0 || h <= 0) {
            plain.setShape(null);
            plainEdge.setVisible(false);
            return;
        }
        if (plainTop < 1) {
            plain.setShape(null);
            plainEdge.setVisible(false);
            return;
        }
        // The cut-out spans from x=104 to 16 pixels short of the right edge.
        double left = 104, right = w - 16;
        double depth = plainTop;
        // The corner radius is capped at 34 and at the depth so the arcs fit. A depth of 20 gives
        // r = 20, with the arcs starting at y = 0.
        double r = Math.min(34, depth);
        // The single outline runs along the top to the cut-out, down and round it, back up, then
        // out to the right edge and around the window. The cut-out therefore lies outside the
        // filled shape.
        String sheet = String.format(Locale.ROOT,
                "M 0 0 H %1$.1f V %3$.1f A %4$.1f %4$.1f 0 0 0 %5$.1f %6$.1f H %7$.1f A %4$.1f %4$.1f 0 0 0 %2$.1f %3$.1f V 0 H %8$.1f V %9$.1f H 0 Z",
                left, right, depth - r, r, left + r, depth, right - r, w, h);
        javafx.scene.shape.SVGPath shape = new javafx.scene.shape.SVGPath();
        shape.setContent(sheet);
        // With scaling and centring off, the path coordinates are window pixels.
        plain.setScaleShape(false);
        plain.setCenterShape(false);
        plain.setShape(shape);

        // The highlight follows the cut-out: two sides and the rounded bottom
        // corners, no edge along the top of the window.
        plainEdge.setContent(String.format(Locale.ROOT,
                "M %1$.1f 0 V %3$.1f A %4$.1f %4$.1f 0 0 0 %5$.1f %6$.1f H %7$.1f A %4$.1f %4$.1f 0 0 0 %2$.1f %3$.1f V 0",
                left, right, depth - r, r, left + r, depth, right - r));
        plainEdge.setVisible(true);
    }

    public boolean isPlain() {
        return plainMode;
    }

    private long modeSwitchedAt;
    private javafx.animation.Timeline plainFade;

    /** True for 150 ms after the plain mode was switched. */
    public boolean switchingMode() {
        // 150 ms in nanoseconds.
        return System.nanoTime() - modeSwitchedAt < 150_000_000L;
    }

    /** Switches the plain sheet on or off, fading it over 380 ms. */
    public void setPlain(boolean value) {
        if (plainMode == value) {
            return;
        }
        plainMode = value;
        modeSwitchedAt = System.nanoTime();
        javafx.animation.Timeline fade = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(380),
                        new javafx.animation.KeyValue(plain.opacityProperty(), value ? 1 : 0,
                                javafx.animation.Interpolator.EASE_BOTH)));
        // The new fade has only an end frame, so it starts from the current opacity; reversing
        // mid-fade does not jump.
        if (plainFade != null) {
            plainFade.stop();
        }
        plainFade = fade;
        net.bravovan.launcher.ui.UiMotion.afterFirstFrame(() -> {
            if (plainFade == fade) {
                fade.play();
            }
        });
        // Leaving plain mode before any scene frost exists leaves frosted unchanged instead of
        // publishing null.
        if (sceneFrost != null || value) {
            frosted.set(value ? plainFrost : sceneFrost);
            geometry.set(geometry.get() + 1);
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /** Sliding-window box mean along each row; edges clamp. */
    private static void boxH(int[] src, int[] dst, int w, int h, int r) {
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sr = 0;
            int sg = 0;
            int sb = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[row + Math.max(0, Math.min(w - 1, i))];
                sr += c >> 16 & 0xFF;
                sg += c >> 8 & 0xFF;
                sb += c & 0xFF;
            }
            int div = 2 * r + 1;
            for (int x = 0; x < w; x++) {
                dst[row + x] = 0xFF000000 | (sr / div) << 16 | (sg / div) << 8 | sb / div;
                int out = src[row + Math.max(0, x - r)];
                int in = src[row + Math.min(w - 1, x + r + 1)];
                sr += (in >> 16 & 0xFF) - (out >> 16 & 0xFF);
                sg += (in >> 8 & 0xFF) - (out >> 8 & 0xFF);
                sb += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    /**
     * Same sliding mean as boxH(), but down each column.
     */
    private static void boxV(int[] src, int[] dst, int w, int h, int r) {
        for (int x = 0; x < w; x++) {
            int sr = 0;
            int sg = 0;
            int sb = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[Math.max(0, Math.min(h - 1, i)) * w + x];
                sr += c >> 16 & 0xFF;
                sg += c >> 8 & 0xFF;
                sb += c & 0xFF;
            }
            int div = 2 * r + 1;
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = 0xFF000000 | (sr / div) << 16 | (sg / div) << 8 | sb / div;
                int out = src[Math.max(0, y - r) * w + x];
                int in = src[Math.min(h - 1, y + r + 1) * w + x];
                sr += (in >> 16 & 0xFF) - (out >> 16 & 0xFF);
                sg += (in >> 8 & 0xFF) - (out >> 8 & 0xFF);
                sb += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private void relayout() {
        double w = getWidth();
        double h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // background-size: cover
        scale = Math.max(w / sourceW, h / sourceH);
        double dw = sourceW * scale;
        double dh = sourceH * scale;
        offsetX = (w - dw) / 2;
        offsetY = (h - dh) / 2;

        base.setFitWidth(dw);
        base.setFitHeight(dh);
        base.relocate(offsetX, offsetY);

        // Overlays share the base's placement so they stay pixel-aligned.
        for (ImageView view : new ImageView[] {twinkleA, twinkleB, shooting, driftA, driftB}) {
            // Before the first scene, an overlay defaults to the full 1280x800 frame.
            int[] o = layerOffsets.getOrDefault(view, new int[] {0, 0, 1280, 800});
            view.setFitWidth(o[2] * scale);
            view.setFitHeight(o[3] * scale);
            view.relocate(offsetX + o[0] * scale, offsetY + o[1] * scale);
        }
        custom.setFitWidth(dw);
        custom.setFitHeight(dh);
        custom.relocate(offsetX, offsetY);
        dim.resizeRelocate(0, 0, w, h);
        plain.resizeRelocate(0, 0, w, h);
        stylePlain();

        placeShooting();
        placeDrift();
        geometry.set(geometry.get() + 1);
    }

    private void placeShooting() {
        // Travels 220x110 image pixels over one pass.
        double t = shootT.get();
        int[] o = layerOffsets.getOrDefault(shooting, new int[] {0, 0, 0, 0});
        // The meteor travels 220x110 source pixels per pass, scaled with the artwork.
        shooting.relocate(offsetX + (o[0] + 220 * t) * scale, offsetY + (o[1] + 110 * t) * scale);
    }

    private void placeDrift() {
        // One full image height downward over 48 s; the two copies wrap like a
        // vertically repeating layer.
        double t = driftT.get();
        double dh = sourceH * scale;
        int[] o = layerOffsets.getOrDefault(driftA, new int[] {0, 0, 0, 0});
        driftA.relocate(offsetX + o[0] * scale, offsetY + o[1] * scale + dh * t);
        // Copy B sits exactly one image height above copy A. When t wraps from 1 back to 0, B's
        // old spot becomes A's, so the loop has no visible jump.
        driftB.relocate(offsetX + o[0] * scale, offsetY + o[1] * scale + dh * t - dh);
    }

    @Override
    protected void layoutChildren() {
        // Children are sized and placed explicitly in relayout().
    }
}
