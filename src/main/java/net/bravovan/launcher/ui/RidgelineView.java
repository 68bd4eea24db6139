package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Animated launcher backdrop: a pixel-art mountain ridge under a gradient
 * sky, drifting ghost ranges, faint cloud banks, a moon, a shooting star
 * and the player figure standing on a ledge of the front ridge.
 *
 * <p>All animations loop forever and are paused unless the view should run:
 * not suspended, animation setting on, {@link RenderGate} active, and the
 * window showing and not iconified.</p>
 */
public final class RidgelineView extends Region {

    private final Pane stage = new Pane();
    private final List<Animation> animations = new ArrayList<>();
    private final PauseTransition rebuildLater = new PauseTransition(Duration.millis(120));
    private boolean running;
    private boolean suspended;
    private boolean winter;
    private Node player;

    private Color accent = Color.web("#D7262D");
    private Color background = Color.web("#0C0A0A");
    private double builtW;
    private double builtH;

    // Strong reference for the weak listener registered on the global gate.
    private final ChangeListener<Boolean> gateListener = (obs, was, now) -> syncRunning();

    // Window currently followed, and the listeners registered on it and on the scene.
    private Window watchedWindow;
    private final ChangeListener<Boolean> windowStateListener = (obs, was, now) -> syncRunning();
    private final ChangeListener<Window> windowListener = (o, old, now) -> {
        if (now != null) {
            watchWindow(now);
        }
    };

    /**
     * Re-evaluated on any state change (visibility / iconification /
     * setting / gate / suspension) via {@link #syncRunning}.
     */
    private boolean shouldRun() {
        return !suspended
                && animatedSetting
                && RenderGate.active()
                && getScene() != null
                && getScene().getWindow() != null
                && getScene().getWindow().isShowing()
                && !(getScene().getWindow() instanceof Stage stage && stage.isIconified());
    }

    private void syncRunning() {
        boolean wanted = shouldRun();
        // Only a change of the wanted state touches the animations. Callers that replace the
        // animation list must set running to false first, or the new animations are never played.
        if (wanted == running) {
            return;
        }
        running = wanted;
        for (Animation animation : animations) {
            if (wanted) {
                animation.play();
            } else {
                animation.pause();
            }
        }
    }

    /**
     * stop() rewinds each animation. Clearing running lets the next syncRunning play them again.
     */
    private void stopAll() {
        for (Animation animation : animations) {
            animation.stop();
        }
        running = false;
    }

    // The user's motion preference, shared by all instances.
    private static boolean animatedSetting = true;

    /** Sets the shared animation setting without re-evaluating any view. */
    public static void setAnimatedDefault(boolean value) {
        // Other views keep their current play state until something else makes them call
        // syncRunning.
        animatedSetting = value;
    }

    /** Sets the shared animation setting and re-evaluates this view. */
    public void setAnimated(boolean value) {
        animatedSetting = value;
        syncRunning();
    }

    /** Pauses or resumes the ambient motion. */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        syncRunning();
    }

    public void setTheme(Color accent, Color background) {
        this.accent = accent;
        this.background = background;
        // A zero builtW makes layoutChildren rebuild at once instead of waiting for the debounce.
        builtW = 0; // force rebuild on next layout
        requestLayout();
    }

    /** Toggles the Christmas scene. */
    public void setWinter(boolean winter) {
        if (this.winter == winter) {
            return;
        }
        this.winter = winter;
        builtW = 0;
        requestLayout();
    }

    public boolean winter() {
        return winter;
    }

    public void setPlayer(Node player) {
        this.player = player;
        builtW = 0; // the player sits on the ridge, rebuild
        requestLayout();
    }

    public RidgelineView() {
        // Weak, so the global gate does not keep the view alive.
        RenderGate.activeProperty().addListener(
                new WeakChangeListener<Boolean>(gateListener));
        getStyleClass().add("ridgeline");
        setMinSize(0, 0); // never forces the window bigger
        // Clip to the view bounds.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
        getChildren().add(stage);
        // Pure scenery, never a mouse target.
        setMouseTransparent(true);
        // Debounces rebuilds while the size keeps changing.
        rebuildLater.setOnFinished(e -> rebuild());
        // Follow the window the view lands in, so its showing and
        // iconified state drive the animations.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.windowProperty().removeListener(windowListener);
            }
            unwatchWindow();
            if (newScene == null) {
                stopAll();
                return;
            }
            if (newScene.getWindow() != null) {
                watchWindow(newScene.getWindow());
            } else {
                newScene.windowProperty().addListener(windowListener);
            }
        });
    }

    private void watchWindow(Window window) {
        unwatchWindow();
        watchedWindow = window;
        window.showingProperty().addListener(windowStateListener);
        if (window instanceof Stage stage) {
            stage.iconifiedProperty().addListener(windowStateListener);
        }
        syncRunning();
    }

    private void unwatchWindow() {
        if (watchedWindow != null) {
            watchedWindow.showingProperty().removeListener(windowStateListener);
            if (watchedWindow instanceof Stage stage) {
                stage.iconifiedProperty().removeListener(windowStateListener);
            }
            watchedWindow = null;
        }
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // Below 10 px in either direction nothing is built, and the last scene stays in place.
        if (w < 10 || h < 10) {
            return;
        }
        if (builtW == 0) {
            rebuild();
        } else if (Math.abs(w - builtW) > 1 || Math.abs(h - builtH) > 1) {
            // Full rebuild on size changes, but debounced so a running
            // resize does not rebuild every node and animation each pass.
            rebuildLater.playFromStart();
        }
    }

    private void rebuild() {
        double w = getWidth();
        double h = getHeight();
        if (w < 10 || h < 10) {
            return;
        }
        builtW = w;
        builtH = h;
        // Full teardown, scene graph AND animations.
        stopAll();
        animations.clear();
        stage.getChildren().clear();
        stage.resize(w, h);

        if (winter) {
            buildWinter(w, h);
            return;
        }

        // Sky: a fixed vertical gradient relative to the view height.
        Rectangle sky = new Rectangle(w, h);
        sky.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0.0, mix(background, Color.BLACK, 0.15)),
                new Stop(0.36, mix(background, accent, 0.03)),
                new Stop(0.58, mix(background, accent, 0.26)),
                new Stop(0.76, mix(background, accent, 0.07)),
                new Stop(1.0, mix(background, Color.BLACK, 0.10))));
        stage.getChildren().add(sky);

        // Stars in the upper sky; some twinkle forever.
        SplittableRandom rng = new SplittableRandom(3);
        for (int i = 0; i < 40; i++) {
            double s = rng.nextDouble() < 0.25 ? 2 : 1;
            Rectangle star = new Rectangle(Math.round(rng.nextDouble() * w),
                    Math.round(rng.nextDouble() * h * 0.46), s, s);
            star.setFill(Color.web("#F4E6E2"));
            double base = 0.20 + rng.nextDouble() * 0.45;
            star.setOpacity(base);
            stage.getChildren().add(star);
            if (rng.nextDouble() < 0.45) {
                FadeTransition twinkle = new FadeTransition(
                        Duration.seconds(2.5 + rng.nextDouble() * 4.0), star);
                twinkle.setFromValue(0.12);
                twinkle.setToValue(0.80);
                twinkle.setAutoReverse(true);
                twinkle.setCycleCount(Animation.INDEFINITE);
                twinkle.setDelay(Duration.seconds(rng.nextDouble() * 6.0));
                animations.add(twinkle);
            }
        }

        // Moon (accent-tinted glow), wandering back and forth in a slow arc.
        stage.getChildren().add(moon(w, h));
        // Shooting star.
        stage.getChildren().add(meteor(w, h));

        // Faint cloud banks drifting in the upper sky.
        stage.getChildren().add(clouds(w, h));

        // Ghost ranges: each profile is drawn twice side by side and drifts
        // by one full width, so the loop is seamless.
        double[][] ghosts = {
                {h * 0.527, h * 0.114, 4, 7, 0.36, 260},
                {h * 0.618, h * 0.100, 6, 19, 0.21, 180},
                {h * 0.723, h * 0.077, 9, 31, 0.11, 120},
        };
        for (double[] ghost : ghosts) {
            Group range = new Group(ridge(w, h, ghost[0], ghost[1],
                    ghost[2], (long) ghost[3], 2, null,
                    mix(background, accent, ghost[4])));
            // Baked to a bitmap so the drift is a cheap blit.
            range.setCache(true);
            range.setCacheHint(CacheHint.SPEED);
            stage.getChildren().add(range);
            animations.add(drift(range, w, ghost[5]));
        }

        // Mist: a faint pulsing band across the ranges.
        Region sea = new Region();
        sea.setManaged(false);
        sea.resizeRelocate(0, h * 0.57, w, h * 0.25);
        sea.setBackground(new Background(new BackgroundFill(
                new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                        new Stop(0.0, Color.TRANSPARENT),
                        new Stop(0.5, mix(background, accent, 0.4)
                                .deriveColor(0, 1, 1, 0.28)),
                        new Stop(1.0, Color.TRANSPARENT)),
                null, null)));
        stage.getChildren().add(sea);
        FadeTransition seaPulse = new FadeTransition(Duration.seconds(16), sea);
        seaPulse.setFromValue(0.45);
        seaPulse.setToValue(0.90);
        seaPulse.setAutoReverse(true);
        seaPulse.setCycleCount(Animation.INDEFINITE);
        animations.add(seaPulse);

        // Main silhouette, foreground black, crimson rim, flat ledge.
        double mainBase = h * 0.864;
        double peakRise = h * 0.055;
        double plateauNdc = 0.66;            // [0,1] fraction of the width
        double plateauWnd = 0.80;
        double block = 12;
        // Snapped to the block grid so the ledge lines up with the ridge blocks.
        double plateauRoofY = Math.round(h * 0.79 / block) * block;
        Polygon main = ridge(w, h, mainBase, peakRise, block, 44, 1,
                new double[]{plateauNdc, plateauWnd, plateauRoofY},
                mix(background, Color.BLACK, 0.12));
        main.setStroke(mix(background, accent, 0.42).deriveColor(0, 1, 1, 0.75));
        main.setStrokeWidth(1);
        // INSIDE keeps the rim within the polygon's own bounds.
        main.setStrokeType(StrokeType.INSIDE);
        stage.getChildren().add(main);

        // Pixel human standing on the ledge, 1.7s hover.
        if (player != null) {
            double pw = player.prefWidth(-1);
            double ph = player.prefHeight(-1);
            // 0.735 of the width lies inside the 0.66–0.80 ledge, and y = roof − height puts the
            // feet on the roof.
            player.relocate(Math.round(w * 0.735 - pw / 2), plateauRoofY - ph);
            stage.getChildren().add(player);
            TranslateTransition hover = new TranslateTransition(Duration.seconds(1.7), player);
            hover.setFromY(0);
            // The figure bobs 1.5 px upward and back.
            hover.setToY(-1.5);
            hover.setAutoReverse(true);
            hover.setCycleCount(Animation.INDEFINITE);
            hover.setInterpolator(Interpolator.EASE_BOTH);
            animations.add(hover);
        }

        // Static film grain over the whole stage.
        Rectangle grain = new Rectangle(w, h);
        grain.setFill(new ImagePattern(grainTile(), 0, 0, 128, 128, false));
        grain.setOpacity(0.05);
        stage.getChildren().add(grain);

        // Start from stopped so syncRunning plays the fresh animations
        // if the view should run.
        running = false;
        syncRunning();
    }

    /**
     * Builds the Christmas scene with the player wearing a Santa hat, and
     * plays its animations right away if the view should run.
     */
    private void buildWinter(double w, double h) {
        ChristmasScene scene = new ChristmasScene(w, h);
        stage.getChildren().add(scene);
        animations.add(scene.animation());

        if (player != null) {
            // Santa hat on the hero's head.
            double pw = player.prefWidth(-1);
            double ph = player.prefHeight(-1);
            ImageView hat = santaHat(pw);
            Group figure = new Group(player, hat);
            // The player sits at the group origin, so the group position alone places the figure
            // and the hat is placed relative to it.
            player.relocate(0, 0);
            player.setLayoutX(0);
            player.setLayoutY(0);
            figure.relocate(Math.round(w * 0.735 - pw / 2), scene.playerGroundY() - ph);
            figure.setLayoutX(Math.round(w * 0.735 - pw / 2));
            figure.setLayoutY(Math.round(scene.playerGroundY() - ph));
            stage.getChildren().add(figure);
            // Same 1.7s hover as in the regular scene.
            TranslateTransition hover = new TranslateTransition(Duration.seconds(1.7), figure);
            hover.setFromY(0);
            hover.setToY(-1.5);
            hover.setAutoReverse(true);
            hover.setCycleCount(Animation.INDEFINITE);
            hover.setInterpolator(Interpolator.EASE_BOTH);
            animations.add(hover);
        }

        // Initial play state: the scene holds still when it should not run.
        if (shouldRun()) {
            running = true;
            for (Animation anim : animations) {
                anim.play();
            }
        } else {
            running = false;
        }
    }

    /** The classic red/white bobble hat as tiny pixel art. */
    private static ImageView santaHat(double heroWidth) {
        String[] rows = {
                "..........WW",
                "........RRWW",
                "......RRRR..",
                ".....RRRRr..",
                "....RRRRRr..",
                "...RRRRRRRr.",
                "..RRRRRRRRr.",
                ".WWWWWWWWWW.",
                ".wWWWwWWWwW.",
        };
        // One hat pixel is a sixteenth of the hero width, never below 1. Example: a 48 px hero
        // gives unit 3 and a 36 × 27 sprite.
        int unit = (int) Math.max(1, Math.round(heroWidth / 16));
        int cols = rows[0].length();
        WritableImage sprite = new WritableImage(cols * unit, rows.length * unit);
        PixelWriter writer = sprite.getPixelWriter();
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < cols; x++) {
                char key = rows[y].charAt(x);
                int argb = switch (key) {
                    case 'R' -> 0xFFC8202E;
                    case 'r' -> 0xFF8E1622;
                    case 'W' -> 0xFFF4F6FF;
                    case 'w' -> 0xFFC9D2EA;
                    // Any other character, such as '.', becomes fully transparent.
                    default -> 0;
                };
                for (int dy = 0; dy < unit; dy++) {
                    for (int dx = 0; dx < unit; dx++) {
                        writer.setArgb(x * unit + dx, y * unit + dy, argb);
                    }
                }
            }
        }
        ImageView view = new ImageView(sprite);
        view.setSmooth(false);
        view.setLayoutX(2 * unit);  // sits on top of the pixel head
        // The sprite is lifted by all but two rows, so its bottom two rows overlap the top of the
        // figure.
        view.setLayoutY(-(rows.length - 2) * unit);
        return view;
    }

    /**
     * Jagged pixel-art ridge: a sum of sines sampled in random-width steps
     * of whole blocks, heights snapped to the block grid. The profile is
     * repeated {@code periods} times side by side so horizontal drift wraps
     * cleanly.
     */
    private static Polygon ridge(double w, double h, double base, double peakRise,
                                 double block, long seed, int periods,
                                 double[] plateau, Color fill) {
        SplittableRandom rng = new SplittableRandom(seed);
        double p1 = rng.nextDouble() * 6.28;
        double p2 = rng.nextDouble() * 6.28;
        double p3 = rng.nextDouble() * 6.28;
        double twoPi = Math.PI * 2;
        List<double[]> steps = new ArrayList<>();
        // Steps are 1 to 3 blocks wide. The last step is cut to end exactly at w.
        for (double x = 0; x < w; ) {
            double width = Math.min(block * (1 + rng.nextInt(3)), w - x);
            double t = x / w;
            // The weights add up to 1, so before snapping, y stays within base ± peakRise.
            double y = base - peakRise * (
                    0.55 * Math.sin(twoPi * t + p1)
                            + 0.30 * Math.sin(twoPi * 3 * t + p2)
                            + 0.15 * Math.sin(twoPi * 8 * t + p3));
            // The test uses the start of the step, so a step starting inside the range stays flat
            // even where it extends past it.
            if (plateau != null && t >= plateau[0] && t <= plateau[1]) {
                // Flat ledge between the two width fractions.
                y = plateau[2];
            }
            y = Math.round(y / block) * block;
            steps.add(new double[]{x, width, y});
            x += width;
        }
        Polygon polygon = new Polygon();
        List<Double> points = polygon.getPoints();
        // Both ends are anchored 2 px beyond the left, right and bottom edges, so the closing
        // edges of the polygon are never visible.
        double drop = h + 2;
        points.addAll(List.of(-2.0, drop));
        for (int period = 0; period < periods; period++) {
            for (double[] step : steps) {
                double sx = step[0] + period * w;
                // Two points per step give flat tops joined by vertical jumps, which is the stair
                // look.
                points.addAll(List.of(sx, step[2], sx + step[1], step[2]));
            }
        }
        points.addAll(List.of(w * periods + 2.0, drop));
        polygon.setFill(fill);
        return polygon;
    }

    private static Animation drift(Node node, double w, double seconds) {
        // The period scales with the canvas width, so wide windows scroll
        // at a similar pixel rate.
        double period = seconds * Math.max(0.6, w / 792.0);
        TranslateTransition drift = new TranslateTransition(Duration.seconds(period), node);
        drift.setFromX(0);
        // Moving by exactly one width brings the second copy to where the first began, so the jump
        // back at each cycle is invisible.
        drift.setToX(-w);
        drift.setInterpolator(Interpolator.LINEAR);
        drift.setCycleCount(Animation.INDEFINITE);
        return drift;
    }

    /** Accent-tinted glow moon that wanders back and forth in a slow arc. */
    private Node moon(double w, double h) {
        double size = 24;
        double x0 = Math.round(w * 0.81);
        double y0 = Math.round(h * 0.12);

        // Glow stays centered on the disc through the parent translation.
        Circle glow = new Circle(12, 12, 72);
        glow.setFill(new RadialGradient(0, 0, 0.5, 0.5, 0.5, true,
                CycleMethod.NO_CYCLE,
                new Stop(0, mix(accent, Color.WHITE, 0.30)
                        .deriveColor(0, 1, 1, 0.16)),
                new Stop(1, Color.TRANSPARENT)));
        Rectangle disc = new Rectangle(size, size, Color.web("#E8D9D2"));
        disc.setOpacity(0.88);
        Rectangle crater1 = new Rectangle(5, 6, 5, 5);
        crater1.setFill(Color.web("#CDB8AF"));
        Rectangle crater2 = new Rectangle(14, 13, 4, 4);
        crater2.setFill(Color.web("#CDB8AF"));

        Group moon = new Group(glow, disc, crater1, crater2);
        moon.setLayoutX(x0);
        moon.setLayoutY(y0);

        FadeTransition pulse = new FadeTransition(Duration.seconds(9), glow);
        pulse.setFromValue(0.55);
        pulse.setToValue(1.0);
        pulse.setAutoReverse(true);
        pulse.setCycleCount(Animation.INDEFINITE);
        animations.add(pulse);

        TranslateTransition arc = new TranslateTransition(Duration.seconds(120), moon);
        // No start value is given, so the arc runs from the current translation, which is 0 on a
        // fresh moon.
        arc.setToX(-140);
        arc.setToY(22);
        arc.setAutoReverse(true);
        arc.setCycleCount(Animation.INDEFINITE);
        arc.setInterpolator(Interpolator.EASE_BOTH);
        animations.add(arc);
        return moon;
    }

    /** Shooting star: one streak gliding down-left every 23 seconds. */
    private Node meteor(double w, double h) {
        Line streak = new Line(0, 0, 70, 0);
        streak.setStroke(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.TRANSPARENT),
                new Stop(1, Color.web("#FFECE6", 0.85))));
        streak.setRotate(-24);
        streak.setLayoutX(w * 0.66);
        streak.setLayoutY(h * 0.09);
        streak.setOpacity(0);

        // The frame at 21.6 s pins the translation to 0, so the streak stays hidden and still for
        // 21.6 s. It then fades in over 0.3 s and glides (-180, +80) over the last 1.1 s. Without
        // that frame the move would spread across all 23 s.
        Timeline fly = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(streak.opacityProperty(), 0),
                        new KeyValue(streak.translateXProperty(), 0),
                        new KeyValue(streak.translateYProperty(), 0)),
                new KeyFrame(Duration.seconds(21.6),
                        new KeyValue(streak.opacityProperty(), 0),
                        new KeyValue(streak.translateXProperty(), 0),
                        new KeyValue(streak.translateYProperty(), 0)),
                new KeyFrame(Duration.seconds(21.9),
                        new KeyValue(streak.opacityProperty(), 1)),
                new KeyFrame(Duration.seconds(23.0),
                        new KeyValue(streak.opacityProperty(), 0),
                        new KeyValue(streak.translateXProperty(), -180,
                                Interpolator.EASE_OUT),
                        new KeyValue(streak.translateYProperty(), 80,
                                Interpolator.EASE_OUT)));
        fly.setCycleCount(Animation.INDEFINITE);
        animations.add(fly);
        return streak;
    }

    /** Faint blocky cloud banks, drifting slowly across the upper sky. */
    private Node clouds(double w, double h) {
        Group field = new Group();
        SplittableRandom rng = new SplittableRandom(11);
        // At least 5 clouds. Example: w = 1150 gives 10.
        int count = Math.max(5, (int) (w / 115));
        for (int i = 0; i < count; i++) {
            // x is kept below w − 80 and snapped to an 8 px grid.
            double cloudX = Math.round((rng.nextDouble() * (w - 80)) / 8) * 8;
            double cloudY = Math.round((h * 0.18 + rng.nextDouble() * h * 0.16) / 8) * 8;
            int lobes = 2 + rng.nextInt(3);
            Color fill = Color.web("#FFD6CE", 0.035 + rng.nextDouble() * 0.03);
            // Each cloud is drawn again one width to the right, for the same seamless drift as the
            // ghost ranges.
            for (int period = 0; period < 2; period++) {
                // Blocky pixel-art cloud: stacked rows, drift period is w.
                Rectangle flat = new Rectangle(cloudX + period * w, cloudY,
                        48 + lobes * 16, 8);
                flat.setFill(fill);
                Rectangle top = new Rectangle(cloudX + period * w + 16, cloudY - 8,
                        16 + lobes * 8, 8);
                top.setFill(fill);
                field.getChildren().addAll(flat, top);
            }
        }
        // Baked to a bitmap like the ghost ranges.
        field.setCache(true);
        field.setCacheHint(CacheHint.SPEED);
        animations.add(drift(field, w, 420));
        return field;
    }

    /**
     * Built once and shared by every view. The fixed seed makes the grain identical each time.
     */
    private static WritableImage grainTile;

    private static WritableImage grainTile() {
        if (grainTile == null) {
            int tile = 128;
            int[] pixels = new int[tile * tile];
            SplittableRandom rng = new SplittableRandom(5);
            for (int i = 0; i < pixels.length; i++) {
                int v = rng.nextInt(256);
                // Grey noise: the same random value goes into red, green and blue, with full
                // alpha.
                pixels[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
            }
            grainTile = new WritableImage(tile, tile);
            grainTile.getPixelWriter().setPixels(0, 0, tile, tile,
                    PixelFormat.getIntArgbInstance(), pixels, 0, tile);
        }
        return grainTile;
    }

    private static Color mix(Color a, Color b, double t) {
        // Linear blend where t = 0 gives a and t = 1 gives b. The alpha of both inputs is dropped
        // and the result is always opaque. A t outside [0, 1] can push a channel out of range,
        // which the Color constructor rejects.
        return new Color(
                a.getRed() + (b.getRed() - a.getRed()) * t,
                a.getGreen() + (b.getGreen() - a.getGreen()) * t,
                a.getBlue() + (b.getBlue() - a.getBlue()) * t, 1);
    }
}
