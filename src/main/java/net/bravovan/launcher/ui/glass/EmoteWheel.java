package net.bravovan.launcher.ui.glass;

import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.Circle;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.util.Duration;

import net.bravovan.launcher.data.EmoteCatalog;
import net.bravovan.launcher.ui.EmoteFigureFx;

/**
 * The emote wheel — a hold-and-release picker.
 * Open the wheel; point at a slice; let go to play it.  Each segment shows a
 * figure for its emote, or a "+" for an empty slot.
 *
 * Parented to the given layer stack; Esc closes it and is consumed there.
 */
public final class EmoteWheel {

    private EmoteWheel() {}

    /**
     * Root of the wheel currently shown, or null when closed; at most one wheel exists at a time.
     */
    private static StackPane open;
    /** The slice the cursor is currently over — released to play. Null = nothing. */
    private static String hovered;
    /** The player passed to the last open — kept so a release can play the hovered slice. */
    private static Consumer<String> player;

    public static boolean isOpen() { return open != null; }

    /** B was released — play whichever emote the cursor is over and close. If the
     *  cursor never entered a slice, it simply closes. */
    public static void release(StackPane layers) {
        if (open == null) return;
        // close() resets hovered to null, so the pick and the player are read before it runs.
        String pick = hovered;
        Consumer<String> play = player;
        close(layers);
        if (pick != null && play != null) play.accept(pick);
    }

    /**
     * Geometry in px. OUTER = 206 and INNER = 86, so the ring is 120 wide. GAP takes 0.9° off each
     * side of a slice, leaving 1.8° between neighbours. FIG is the 72×72 box each figure sits in.
     */
    private static final double SIZE = 420;
    private static final double OUTER = SIZE / 2 - 4;
    private static final double INNER = SIZE / 2 - 124;
    private static final double GAP = 0.9;       // degrees trimmed from each side of a slice
    private static final int FIG = 72;

    /** Open the wheel over the given layer stack, or close it if it is already open. */
    public static void toggle(StackPane layers, Consumer<String> play) {
        // A second toggle while open closes the wheel instead of stacking another.
        if (open != null) { close(layers); return; }
        // Start with no pick, so a pick left from an earlier opening can't be played.
        hovered = null;
        player = play;

        StackPane root = new StackPane();
        root.getStyleClass().add("emote-wheel-scrim");
        // Click off the wheel to dismiss.
        root.setOnMouseClicked(e -> { if (e.getTarget() == root) close(layers); });

        StackPane wheel = new StackPane();
        wheel.setMinSize(SIZE, SIZE);
        wheel.setMaxSize(SIZE, SIZE);
        // Only painted shapes catch the mouse, not the square bounds, so clicks beside the disc
        // reach the scrim and dismiss.
        wheel.setPickOnBounds(false);
        wheel.getStyleClass().add("emote-wheel-disc");

        Pane layer = new Pane();
        layer.setMinSize(SIZE, SIZE);
        layer.setMaxSize(SIZE, SIZE);
        layer.setPickOnBounds(false);

        // The hub is a solid disc so the centre labels sit on a calm surface.
        Circle hub = new Circle(SIZE / 2, SIZE / 2, INNER - 6);
        hub.getStyleClass().add("emote-wheel-hub");
        hub.setMouseTransparent(true);
        layer.getChildren().add(hub);

        // No preview in the hub. Just the state, named once — the animation itself
        // is what each slice wears, magnified in place.
        Label center = new Label("Emotes");
        center.getStyleClass().add("emote-wheel-center");
        // Long names and prompts must truncate rather than spill past the hub.
        center.setMaxWidth(INNER * 2 - 30);
        center.setTextOverrun(OverrunStyle.ELLIPSIS);
        Label sub = new Label("Point at one");
        sub.getStyleClass().add("emote-wheel-sub");
        center.setAlignment(Pos.CENTER);
        sub.setAlignment(Pos.CENTER);
        sub.setMaxWidth(INNER * 2 - 30);
        sub.setTextOverrun(OverrunStyle.ELLIPSIS);
        VBox centerGroup = new VBox(2, center, sub);
        // Labels keep their own width, up to the max, and stay centred instead of stretching.
        centerGroup.setFillWidth(false);
        centerGroup.setAlignment(Pos.CENTER);
        centerGroup.setMouseTransparent(true);

        // Eight slices of 45° each.
        int n = 8;
        boolean anyFilled = false;
        Runnable[] hover = new Runnable[n];
        Runnable[] unhover = new Runnable[n];
        // This shadows the static field, which is why the lambdas name that field in full. It is a
        // one-element array so lambdas can change it; -1 means no slice is lit.
        int[] hovered = {-1};
        for (int i = 0; i < n; i++) {
            // Each slice follows what is equipped for that position in EmoteCatalog.
            String id = EmoteCatalog.slot(i);
            // No id, or an id the catalog doesn't know, both show as an empty slot.
            EmoteCatalog.EmoteType type = id == null ? null : EmoteCatalog.byId(id).orElse(null);
            anyFilled |= (type != null);
            // Angles are in y-down screen space, so -90° is straight up. Slice 0 spans -111.6° to
            // -68.4° after the gap is trimmed.
            double mid = -90 + 360.0 * i / n;          // slice 0 straight up
            double a0 = mid - 180.0 / n + GAP;
            double a1 = mid + 180.0 / n - GAP;

            Path seg = segment(a0, a1);
            seg.getStyleClass().add("emote-wheel-seg");
            layer.getChildren().add(seg);

            double rad = Math.toRadians(mid);
            // The figure centre sits on radius (86 + 206) / 2 = 146, midway across the ring.
            double figureCx = SIZE / 2 + Math.cos(rad) * (INNER + OUTER) / 2;
            double figureCy = SIZE / 2 + Math.sin(rad) * (INNER + OUTER) / 2;

            Node figure;
            if (type == null) {
                // An empty slot shows there's something to equip here.
                Label plus = new Label("+");
                plus.getStyleClass().add("emote-wheel-empty");
                figure = plus;
            } else {
                figure = EmoteFigureFx.create(type, FIG, FIG);
            }
            // Sits midway across the ring, centred on the slice.
            StackPane fig = new StackPane(figure);
            fig.setMouseTransparent(true);
            fig.setPrefSize(FIG, FIG);
            // Unmanaged, so the Pane keeps this manual size and position.
            fig.resizeRelocate(figureCx - FIG / 2.0, figureCy - FIG / 2.0, FIG, FIG);
            fig.setManaged(false);
            layer.getChildren().add(fig);

            final String label = type == null ? "Empty slot" : type.name();
            final String pitch = type == null ? "Equip emotes in Locker" : "Let go of B to play";
            final int slot = i;
            final String emoteId = id;
            hover[i] = () -> {
                seg.getStyleClass().add("emote-wheel-seg-hover");
                center.setText(label);
                sub.setText(pitch);
                // The cursor is over a definite slice — this is what a held B
                // release will play.
                net.bravovan.launcher.ui.glass.EmoteWheel.hovered =
                        type == null ? null : emoteId;
                // Grow the figure in place.
                fig.setScaleX(1.12);
                fig.setScaleY(1.12);
            };
            unhover[i] = () -> {
                seg.getStyleClass().remove("emote-wheel-seg-hover");
                center.setText("Emotes");
                sub.setText("Point at one");
                // Leaving the last definite slice must clear the pick, or later
                // dead-zone releases would still play the stranded emote.
                if (emoteId != null && emoteId.equals(net.bravovan.launcher.ui.glass.EmoteWheel.hovered)) {
                    net.bravovan.launcher.ui.glass.EmoteWheel.hovered = null;
                }
                fig.setScaleX(1);
                fig.setScaleY(1);
            };
            seg.setOnMouseEntered(e -> {
                // Re-entering the lit slice changes nothing.
                if (hovered[0] == slot) return;
                // Leaving one slice without the exit reaching us (fast sweep past
                // the wheel) still has to un-light it.
                if (hovered[0] >= 0) unhover[hovered[0]].run();
                hovered[0] = slot;
                hover[slot].run();
            });
            // Empty slots still teach on hover; only filled ones play on click
            // (B-release already plays them — this is the mouse path).
            if (type != null) {
                // Close first, then play, so the emote starts with the wheel already dismissed.
                seg.setOnMouseClicked(e -> {
                    close(layers);
                    play.accept(emoteId);
                });
            }
        }
        // With nothing equipped at all, the prompt points to the Store. Any hover or unhover later
        // resets it to "Point at one".
        if (!anyFilled) sub.setText("Get some in the Store");

        // Track the pointer by angle as well, so the slice it points at lights up
        // anywhere on the scrim; only a small dead zone around the centre lights nothing.
        root.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            // The centre is recomputed in scene space on each move, so it follows wherever the
            // wheel is laid out.
            Point2D c = wheel.localToScene(SIZE / 2, SIZE / 2);
            double dx = e.getSceneX() - c.getX();
            double dy = e.getSceneY() - c.getY();
            int pick = -1;
            // Dead zone radius is 24 px.
            if (dx * dx + dy * dy > 24 * 24) {
                // atan2 is 0° pointing right; adding 90 makes straight up 0°. Rounding by 45° then
                // picks the nearest slice centre. Right: 90 → slice 2. Up-left: -45 → -1 →
                // floorMod gives 7.
                double deg = Math.toDegrees(Math.atan2(dy, dx)) + 90;
                pick = Math.floorMod((int) Math.round(deg / (360.0 / n)), n);
            }
            if (pick != hovered[0]) {
                // Unhover runs before hover, so the new slice's pick is not cleared afterwards.
                if (hovered[0] >= 0) unhover[hovered[0]].run();
                hovered[0] = pick;
                if (pick >= 0) hover[pick].run();
            }
        });

        wheel.getChildren().addAll(layer, centerGroup);
        Glass.install(wheel, SIZE / 2);
        root.getChildren().add(wheel);

        // Without focus traversal the root can't take focus, and Esc would never reach it.
        root.setFocusTraversable(true);
        root.setOnKeyPressed(e -> { if (e.getCode() == KeyCode.ESCAPE) { close(layers); e.consume(); } });
        layers.getChildren().add(root);
        open = root;
        // Focus is requested on a later pulse, once the freshly added root is in place.
        javafx.application.Platform.runLater(root::requestFocus);

        // Playful open: the scrim eases in while the disc scales up.
        root.setOpacity(0);
        wheel.setScaleX(0.86);
        wheel.setScaleY(0.86);
        FadeTransition fade = new FadeTransition(Duration.millis(180), root);
        fade.setToValue(1);
        ScaleTransition pop = new ScaleTransition(Duration.millis(260), wheel);
        pop.setToX(1);
        pop.setToY(1);
        pop.setInterpolator(Interpolator.SPLINE(0.2, 0.9, 0.25, 1));
        new ParallelTransition(fade, pop).play();
    }

    /** One pie slice as a ring sector. */
    private static Path segment(double a0, double a1) {
        double cx = SIZE / 2, cy = SIZE / 2;
        double r0 = Math.toRadians(a0), r1 = Math.toRadians(a1);
        Path p = new Path(
                new MoveTo(cx + Math.cos(r0) * INNER, cy + Math.sin(r0) * INNER),
                new LineTo(cx + Math.cos(r0) * OUTER, cy + Math.sin(r0) * OUTER),
                new ArcTo(OUTER, OUTER, 0, cx + Math.cos(r1) * OUTER, cy + Math.sin(r1) * OUTER, false, true),
                new LineTo(cx + Math.cos(r1) * INNER, cy + Math.sin(r1) * INNER),
                new ArcTo(INNER, INNER, 0, cx + Math.cos(r0) * INNER, cy + Math.sin(r0) * INNER, false, false),
                new ClosePath());
        p.setPickOnBounds(false);
        return p;
    }

    public static void close(StackPane layers) {
        // State is cleared before the null check, so closing an already closed wheel is harmless.
        // A toggle during the fade opens a fresh wheel.
        StackPane wheel = open;
        open = null;
        hovered = null;
        if (wheel == null) return;
        // Mouse-transparent immediately — no input lands on a wheel mid-fade.
        wheel.setMouseTransparent(true);
        FadeTransition fade = new FadeTransition(Duration.millis(160), wheel);
        fade.setToValue(0);
        // The root leaves the layer stack only once the fade has finished.
        fade.setOnFinished(e -> layers.getChildren().remove(wheel));
        fade.play();
    }

    /** Play an emote on the given player node by id. No-op when there's no
     *  player or id, or when the node has no consumer registered under
     *  "velo.emote". The animation is loaded through EmoteCatalog and handed
     *  to that consumer on the FX thread. */
    public static void play(Node player, String id) {
        if (player == null || id == null) return;
        Object v = player.getProperties().get("velo.emote");
        if (!(v instanceof Consumer<?>)) return;
        @SuppressWarnings("unchecked")
        Consumer<Object> play = (Consumer<Object>) v;
        EmoteCatalog.EmoteType type = EmoteCatalog.byId(id).orElse(null);
        // Whatever thread load calls back on, the consumer runs on the FX thread.
        EmoteCatalog.load(type, animation ->
                Platform.runLater(() -> play.accept(animation)));
    }
}
