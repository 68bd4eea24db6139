package net.bravovan.launcher.ui;

import javafx.scene.Node;

/**
 * The one pacing mechanism for the whole launcher - everything that animates
 * or repaints every frame goes through here, so there is exactly one rule:
 * does anyone see it right now?
 *
 * <p>Rendering stops when the launcher
 * <ul>
 * <li>is minimised,</li>
 * <li>does not have the focus,</li>
 * <li>or sat without any input at all for {@value #IDLE_MILLIS} ms.</li>
 * </ul>
 * The first input after an idle period wakes everything up again.
 */
public final class RenderGate {

    /**
     * Thirty seconds without input. The idle check runs once a second, so the gate closes 30 to 31
     * s after the last mouse, key or scroll event.
     */
    private static final long IDLE_MILLIS = 30_000;

    /**
     * Starts true, so everything renders before install() runs. It stays true for good when
     * install() returns early for the tour.
     */
    private static final javafx.beans.property.ReadOnlyBooleanWrapper ACTIVE =
            new javafx.beans.property.ReadOnlyBooleanWrapper(true);

    /** Whether there was any input recently - false means nap until the next input. */
    private static final javafx.beans.property.BooleanProperty RECENT_INPUT =
            new javafx.beans.property.SimpleBooleanProperty(true);
    // Written by the input filter, read by the idle check - volatile, not a lock.
    private static volatile long lastInput = System.currentTimeMillis();

    /** Animations that pause while no one looks at them. Weak - hand them over
     *  and forget them. */
    private static final java.util.Map<javafx.animation.Animation, Boolean> GATED =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    /** The ones we paused ourselves, so only those are resumed again (one paused
     *  by someone else is left alone). */
    private static final java.util.Map<javafx.animation.Animation, Boolean> PAUSED_BY_GATE =
            new java.util.WeakHashMap<>();

    private RenderGate() {}

    /** Registers the gate on the main window. */
    public static void install(javafx.stage.Stage stage) {
        // Frame recorders (the tour test) have to produce a frame exactly when
        // asked - the gate stays out of their way.
        if (Boolean.getBoolean("velo.launcherTour")) return;

        // Any input counts as "awake".
        stage.addEventFilter(javafx.event.Event.ANY, e -> {
            if (e instanceof javafx.scene.input.MouseEvent
                    || e instanceof javafx.scene.input.KeyEvent
                    || e instanceof javafx.scene.input.ScrollEvent) {
                // This is written before RECENT_INPUT, so the next one-second check already sees
                // the fresh time.
                lastInput = System.currentTimeMillis();
                // Remembered for scrolling().
                if (e instanceof javafx.scene.input.ScrollEvent) lastScrollNanos = System.nanoTime();
                // Waking only needs the false-to-true change. On every other event this is just a
                // read.
                if (!RECENT_INPUT.get()) RECENT_INPUT.set(true);
            }
        });
        // Idle detection is a single lightweight check a second instead of a
        // timer per event.
        javafx.animation.Timeline idleCheck = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1),
                        e -> RECENT_INPUT.set(System.currentTimeMillis() - lastInput < IDLE_MILLIS)));
        // Never stopped and never gated. It keeps ticking at 1 Hz while the gate is closed.
        idleCheck.setCycleCount(javafx.animation.Animation.INDEFINITE);
        idleCheck.play();

        // Once bound, ACTIVE cannot be set directly. Every change comes from focus, iconified
        // state or RECENT_INPUT.
        ACTIVE.bind(stage.focusedProperty()
                .and(stage.iconifiedProperty().not())
                .and(RECENT_INPUT));

        // Regaining the focus counts as input - coming back generally means
        // interacting.
        stage.focusedProperty().addListener((obs, was, now) -> {
            // lastInput is refreshed before RECENT_INPUT is set. Otherwise the next idle check
            // would compare against the old time and close the gate again at once.
            if (now) {
                lastInput = System.currentTimeMillis();
                RECENT_INPUT.set(true);
            }
        });

        ACTIVE.addListener((obs, was, now) -> {
            if (now) {
                // Awake again: resume everything that WE put to sleep and nothing
                // else.
                for (var a : PAUSED_BY_GATE.keySet().toArray(javafx.animation.Animation[]::new)) {
                    // Only animations still PAUSED are resumed. One that was stopped or restarted
                    // in the meantime is left as it is.
                    if (a.getStatus() == javafx.animation.Animation.Status.PAUSED) a.play();
                }
                PAUSED_BY_GATE.clear();
            } else {
                // Going to sleep: running gated animations freeze wherever they
                // happen to be.
                for (var a : GATED.keySet().toArray(javafx.animation.Animation[]::new)) {
                    // Pausing puts each animation into PAUSED_BY_GATE. GATED itself is only read
                    // here.
                    pauseIfRunning(a);
                }
            }
        });
    }

    public static boolean active() { return ACTIVE.get(); }

    /** Whether a wheel spin is still running (less than 150 ms since the last
     *  notch). */
    public static boolean scrolling() {
        // A 150 ms window after the last wheel event, measured on the monotonic nanosecond clock.
        return System.nanoTime() - lastScrollNanos < 150_000_000L;
    }

    /** Timestamp of the last wheel notch, 0 = never - volatile like the rest of
     *  the input clocks. */
    private static volatile long lastScrollNanos = 0L;

    /**
     * Whether the node can currently be seen - only then is there something
     * worth rendering for it.
     *
     * <p>A node whose top node is not the scene's root is judged by the node
     * stored under {@code VIEWER} on that top node, or counts as visible when
     * there is none. Other nodes must lie inside their scene, inside the
     * viewport of every enclosing scroll pane, and have no invisible or fully
     * transparent ancestor.
     *
     * <p>The answer is stored on the node and reused for
     * {@value #SEEN_CACHE_NANOS} ns.
     */
    private static final long SEEN_CACHE_NANOS = 200_000_000L;
    private static final String SEEN_AT = "velo.renderGate.seenAt";
    private static final String SEEN = "velo.renderGate.seen";

    public static boolean visible(Node n) {
        // Not cached, so a closed gate reports invisible at once, even with a fresh cached answer.
        if (!ACTIVE.get()) return false;
        long now = System.nanoTime();
        var props = n.getProperties();
        // The cache holds for 200 ms. Called on every frame at 60 fps, computeVisible runs about 5
        // times a second per node.
        if (props.get(SEEN_AT) instanceof Long at && now - at < SEEN_CACHE_NANOS
                && props.get(SEEN) instanceof Boolean v) {
            return v;
        }
        boolean v = computeVisible(n);
        props.put(SEEN_AT, now);
        props.put(SEEN, v);
        return v;
    }

    private static boolean computeVisible(Node n) {
        Node top = n;
        while (top.getParent() != null) top = top.getParent();
        // A node without a scene goes on to the check below and is reported invisible.
        if (n.getScene() != null && top != n.getScene().getRoot()) {
            // Detached from the scene's root: the node named as viewer decides.
            if (top.getProperties().get(VIEWER) instanceof Node viewer) {
                // The viewer is checked directly, without its own cached answer.
                return computeVisible(viewer);
            }
            return true; // no marker (yet) - err on the generous side
        }
        var scene = n.getScene();
        if (scene == null || scene.getWindow() == null || !scene.getWindow().isShowing()) return false;
        // Cheap first rejections without touching the ancestor chain.
        javafx.geometry.Bounds b = n.localToScene(n.getBoundsInLocal());
        // Scene coordinates are compared against the scene size. A node entirely left of, above,
        // right of or below the scene is rejected.
        if (b == null || b.getMaxX() < 0 || b.getMaxY() < 0
                || b.getMinX() > scene.getWidth() || b.getMinY() > scene.getHeight()) return false;
        // Up the chain: anyone invisible OR with opacity ~0 hides the node too
        // (a fading-out node is still isVisible() until the end of the fade).
        for (Node p = n; p != null; p = p.getParent()) {
            // Opacity at or below 0.01 counts as fully transparent.
            if (!p.isVisible() || p.getOpacity() <= 0.01) return false;
            // enclosing scroll panes clip to their viewport
            if (p instanceof javafx.scene.control.ScrollPane sp && p != n) {
                // ".viewport" is looked up in the scroll pane's skin. Until a skin exists, the
                // pane's own bounds are used instead.
                Node vw = sp.lookup(".viewport");
                javafx.geometry.Bounds vb = (vw != null ? vw : sp).localToScene((vw != null ? vw : sp).getBoundsInLocal());
                if (vb != null && !vb.intersects(b)) return false;
            }
        }
        return true;
    }

    public static javafx.beans.property.ReadOnlyBooleanProperty activeProperty() { return ACTIVE.getReadOnlyProperty(); }

    /**
     * Hands an animation over to the gate: while the gate is inactive, the
     * animation is paused, and resumed once it is active again.
     */
    public static <A extends javafx.animation.Animation> A gate(A animation) {
        GATED.put(animation, Boolean.TRUE);
        // Catches play() calls made while the gate is closed. Such an animation is paused straight
        // away and resumed with the others.
        animation.statusProperty().addListener((obs, old, now) -> {
            if (now == javafx.animation.Animation.Status.RUNNING && !ACTIVE.get()) {
                pauseIfRunning(animation);
            }
        });
        return animation;
    }

    /** Pauses only a running animation and remembers it for resuming. */
    private static void pauseIfRunning(javafx.animation.Animation animation) {
        if (animation.getStatus() == javafx.animation.Animation.Status.RUNNING) {
            animation.pause();
            // Recorded only when this method did the pausing, so resuming never touches animations
            // paused elsewhere.
            PAUSED_BY_GATE.put(animation, Boolean.TRUE);
        }
    }

    /**
     * Property key on a top node that is not the scene's root: the node whose
     * visibility it shares.
     */
    public static final String VIEWER = "velo.renderGate.viewer";
}
