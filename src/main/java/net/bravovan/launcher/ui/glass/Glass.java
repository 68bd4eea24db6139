package net.bravovan.launcher.ui.glass;

import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * Frosted glass. {@link #install(Pane, double)} dresses a pane: a
 * {@link javafx.scene.image.ImageView} showing the shared {@link Backdrop}'s
 * blurred image is inserted as the BOTTOM child, stretched to cover the pane,
 * clipped to rounded corners, and re-cropped live to the pane's exact on-screen
 * footprint so it always lines up with whatever sits behind it.
 *
 * <p>No node in the scene is blurred at render time: a glass pane only paints a
 * crop of the backdrop's already blurred image.
 */
public final class Glass {

    private static final String KEY = "velo.glass";

    private Glass() {
    }

    /**
     * Paints {@code pane} as frosted glass and keeps that as the pane's styling.
     * Idempotent: a second call on the same pane does nothing.
     */
    public static void install(Pane pane, double radius) {
        if (pane.getProperties().containsKey(KEY)) return;

        ImageView frost = new ImageView();
        // Unmanaged, so the pane's layout neither sizes nor moves it; place() alone positions it.
        frost.setManaged(false);
        frost.setMouseTransparent(true);
        frost.setSmooth(true);
        // A higher view order paints first, so the frost stays behind every sibling whatever its
        // index in the child list.
        frost.setViewOrder(1000);
        frost.getStyleClass().add("glass-frost");

        Rectangle clip = new Rectangle();
        clip.setArcWidth(radius * 2);
        clip.setArcHeight(radius * 2);
        frost.setClip(clip);

        Region edge = new Region();
        edge.setManaged(false);
        edge.setMouseTransparent(true);
        // The lowest view order paints last, so the border ring sits above all content.
        edge.setViewOrder(-1000);
        edge.getStyleClass().add("glass-edge");
        edge.setStyle("-fx-border-radius: " + radius + "; -fx-background-radius: " + radius + ";");

        // This entry is also the installed marker that install() and walk() check.
        pane.getProperties().put(KEY, new javafx.scene.Node[]{frost, edge});
        pane.getProperties().put("velo.glass.radius", radius);
        if (!pane.getStyleClass().contains("glass-on")) pane.getStyleClass().add("glass-on");

        Runnable update = () -> place(pane, frost, edge, clip);
        // Kept so refresh() can re-run the update for this pane.
        pane.getProperties().put("velo.glass.update", update);

        // Re-crops on a size change, a move or transform in the scene, and attachment to a scene.
        InvalidationListener relayout = observable -> update.run();
        pane.layoutBoundsProperty().addListener(relayout);
        pane.localToSceneTransformProperty().addListener(relayout);
        pane.sceneProperty().addListener(relayout);
        // Kept so follow() can hook this listener onto the backdrop's geometry
        // whenever the current backdrop changes.
        pane.getProperties().put("velo.glass.listener", relayout);

        // Must follow the listener being stored, since follow() reads it from the properties.
        follow(pane, Backdrop.current());

        // Frost at the bottom of the child list, the edge on top of everything.
        pane.getChildren().add(0, frost);
        pane.getChildren().add(edge);

        // A pane that rebuilds its children would drop the glass layers.
        // Put them back on the next pulse.
        pane.getChildren().addListener((javafx.collections.ListChangeListener<javafx.scene.Node>) c -> {
            // Any change fires this. After both layers are back, the re-adds pass the check, so
            // there is no loop.
            if (!pane.getChildren().contains(frost) || !pane.getChildren().contains(edge)) {
                // Deferred so the list is not modified while it is still notifying listeners.
                Platform.runLater(() -> {
                    if (!pane.getChildren().contains(frost)) pane.getChildren().add(0, frost);
                    if (!pane.getChildren().contains(edge)) pane.getChildren().add(edge);
                });
            }
        });

        // Listeners fire only on later changes, so the first placement is run by hand.
        update.run();
    }

    /** Hooks the pane's relayout listener onto {@code backdrop}, once per backdrop. */
    private static void follow(Pane pane, Backdrop backdrop) {
        // Compared by identity, so a backdrop gets at most one listener per pane. A listener left
        // on an earlier backdrop is not removed.
        if (backdrop == null || pane.getProperties().get("velo.glass.backdrop") == backdrop) return;
        pane.getProperties().put("velo.glass.backdrop", backdrop);
        InvalidationListener relayout = (InvalidationListener)
                pane.getProperties().get("velo.glass.listener");
        // Weak, so the backdrop does not keep the pane alive. The listener itself stays reachable
        // through the pane's properties for as long as the pane lives.
        backdrop.geometryProperty().addListener(new javafx.beans.WeakInvalidationListener(relayout));
    }

    private static void place(Pane pane, ImageView frost, Region edge, Rectangle clip) {
        Bounds local = pane.getLayoutBounds();
        double w = local.getWidth();
        double h = local.getHeight();

        // The border is positioned in the pane's own space, so it tracks any
        // transform for free.
        edge.resizeRelocate(local.getMinX(), local.getMinY(), w, h);

        double radius = radiusOf(pane,
                (Double) pane.getProperties().getOrDefault("velo.glass.radius", 14.0));
        // The style is rewritten only when the radius changes, not on every re-crop.
        if (clip.getArcWidth() != radius * 2) {
            clip.setArcWidth(radius * 2);
            clip.setArcHeight(radius * 2);
            edge.setStyle("-fx-border-radius: " + radius + "; -fx-background-radius: " + radius + ";");
        }

        Backdrop backdrop = Backdrop.current();
        follow(pane, backdrop);
        if (backdrop == null || backdrop.frostedProperty().get() == null
                || pane.getScene() == null || w <= 0 || h <= 0) {
            // Hidden rather than left showing a crop that no longer lines up.
            frost.setVisible(false);
            return;
        }
        if (frost.getImage() != backdrop.frostedProperty().get()) {
            // While the backdrop switches modes, the old image dissolves over
            // the new one instead of being cut away.
            if (frost.getImage() != null && frost.isVisible() && backdrop.switchingMode()) {
                // A ghost is made only when an image was actually on screen.
                ghost(pane, frost);
            }
            frost.setImage(backdrop.frostedProperty().get());
        }

        // Map this pane's rect into the backdrop's image coordinates.
        javafx.geometry.Bounds sceneBounds;
        javafx.geometry.Bounds backdropScene;
        // Inside a popup window the pane and the backdrop live in different
        // scenes, so their scene coordinates do not line up. Screen coordinates
        // are the only shared frame there.
        if (pane.getScene().getWindow() instanceof javafx.stage.PopupWindow) {
            sceneBounds = pane.localToScreen(local);
            backdropScene = backdrop.localToScreen(backdrop.getLayoutBounds());
            // Screen bounds are null while a node is not showing in a window.
            if (sceneBounds == null || backdropScene == null) {
                frost.setVisible(false);
                return;
            }
        } else {
            sceneBounds = pane.localToScene(local);
            backdropScene = backdrop.localToScene(backdrop.getLayoutBounds());
        }
        // One mapping shared with the backdrop itself, so a glass pane is cropped
        // out of the image from the SAME alignment the image was drawn at:
        // scale, x offset, y offset, frost pixels per source pixel.
        double[] mapping = backdrop.mapping();
        double s = mapping[0];
        double ox = mapping[1];
        double oy = mapping[2];
        double k = mapping[3];

        // Example: pane at scene x 300, backdrop at x 0, ox -40, s 1.25, k 0.5 gives sx = (300 - 0
        // + 40) / 1.25 * 0.5 = 136, and a 400 wide pane gives sw = 400 / 1.25 * 0.5 = 160.
        double sx = ((sceneBounds.getMinX() - backdropScene.getMinX() - ox) / s) * k;
        double sy = ((sceneBounds.getMinY() - backdropScene.getMinY() - oy) / s) * k;
        double sw = (sceneBounds.getWidth() / s) * k;
        double sh = (sceneBounds.getHeight() / s) * k;

        // Keeps the viewport at least one image pixel wide and tall, so a very small pane still
        // gets a crop.
        frost.setViewport(new Rectangle2D(sx, sy, Math.max(1, sw), Math.max(1, sh)));
        frost.setFitWidth(w);
        frost.setFitHeight(h);
        frost.relocate(local.getMinX(), local.getMinY());
        clip.setWidth(w);
        clip.setHeight(h);
        frost.setVisible(true);
    }

    /**
     * Re-crops the glass layer of {@code pane} right now, outside a layout
     * pulse. Does nothing for a pane without glass.
     */
    public static void refresh(Pane pane) {
        if (pane.getProperties().get("velo.glass.update") instanceof Runnable update) update.run();
    }

    /**
     * Lays a copy of the current frosted image over the frost layer and fades it
     * out, so the switch to the new image dissolves instead of snapping. A ghost
     * still running on the pane is stopped and removed first.
     */
    private static void ghost(Pane pane, ImageView frost) {
        Object running = pane.getProperties().get("velo.glass.ghost");
        // stop() does not fire onFinished, so the old ghost node is removed by hand below.
        if (running instanceof javafx.animation.Animation anim) anim.stop();
        if (pane.getProperties().remove("velo.glass.ghostNode") instanceof javafx.scene.Node old) {
            pane.getChildren().remove(old);
        }

        javafx.scene.image.ImageView old = new javafx.scene.image.ImageView(frost.getImage());
        old.setManaged(false);
        old.setMouseTransparent(true);
        old.setSmooth(true);
        // Just above the frost's 1000, so the ghost covers the new image but stays behind normal
        // children.
        old.setViewOrder(999);
        old.setViewport(frost.getViewport());
        old.setFitWidth(frost.getFitWidth());
        old.setFitHeight(frost.getFitHeight());
        old.relocate(frost.getLayoutX(), frost.getLayoutY());
        if (frost.getClip() instanceof javafx.scene.shape.Rectangle c) {
            javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle(c.getWidth(), c.getHeight());
            clip.setArcWidth(c.getArcWidth());
            clip.setArcHeight(c.getArcHeight());
            old.setClip(clip);
        }

        // Above the new bitmap, below the border ring, which the pane keeps last.
        int at = pane.getChildren().indexOf(frost);
        // If the frost is missing, indexOf gives -1 and the ghost goes in at index 0.
        pane.getChildren().add(Math.max(0, at + 1), old);

        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(
                javafx.util.Duration.millis(380), old);
        fade.setToValue(0);
        fade.setInterpolator(javafx.animation.Interpolator.EASE_BOTH);
        fade.setOnFinished(e -> {
            pane.getChildren().remove(old);
            pane.getProperties().remove("velo.glass.ghost");
            pane.getProperties().remove("velo.glass.ghostNode");
        });
        // Stored so a later mode switch can stop this fade before starting its own.
        pane.getProperties().put("velo.glass.ghost", fade);
        pane.getProperties().put("velo.glass.ghostNode", old);
        // Played only once the next frame is out.
        net.bravovan.launcher.ui.UiMotion.afterFirstFrame(fade::play);
    }

    /** Minimum gap between two subtree walks, see {@link #watch}. */
    private static final long WATCH_INTERVAL_MS = 120;
    /**
     * One timestamp shared by every watched scene, so walks in all scenes count against the same
     * interval.
     */
    private static long lastWatchWalk;

    /**
     * Walks the node supplied by {@code page} after layout pulses of {@code scene} and
     * installs glass on every matching pane, so panes of every page shown get their glass,
     * not only those present when the scene was built.
     *
     * <p>The walk rebuilds nothing. {@link #install} is idempotent and leaves a marker behind,
     * so the steady-state cost is dominated by one style class comparison per pane. Walks are
     * throttled to one every {@link #WATCH_INTERVAL_MS} milliseconds.
     */
    public static void watch(javafx.scene.Scene scene, java.util.function.Supplier<javafx.scene.Node> page) {
        scene.addPostLayoutPulseListener(() -> {
            long now = System.currentTimeMillis();
            // Starts at 0, so the first pulse always walks.
            if (now - lastWatchWalk < WATCH_INTERVAL_MS) return;
            lastWatchWalk = now;
            javafx.scene.Node root = page.get();
            if (root != null) walk(root, 0);
        });
    }

    private static boolean popupsWatched;

    /**
     * Makes every popup window's scene transparent, so the glass surface becomes
     * the window's only painted layer.
     *
     * Registered once for the life of the JVM; the window list picks up each
     * popup as it appears.
     */
    public static void clearPopupBackdrops() {
        // Guards against stacking a second window-list listener.
        if (popupsWatched) return;
        popupsWatched = true;
        javafx.stage.Window.getWindows().addListener(
                (javafx.collections.ListChangeListener<javafx.stage.Window>) change -> {
                    while (change.next()) {
                        for (javafx.stage.Window window : change.getAddedSubList()) {
                            if (window instanceof javafx.stage.PopupWindow
                                    && window.getScene() != null) {
                                window.getScene().setFill(javafx.scene.paint.Color.TRANSPARENT);
                                // The scene fill alone is not enough when the root paints
                                // its own background, so clear that too unless the root's
                                // style is bound.
                                javafx.scene.Parent root = window.getScene().getRoot();
                                // A bound style cannot be set, so such a root keeps its
                                // background.
                                if (!root.styleProperty().isBound()) {
                                    // The leading semicolon separates this from an existing style
                                    // that lacks a trailing one.
                                    root.setStyle((root.getStyle() == null ? "" : root.getStyle())
                                            + ";-fx-background-color: transparent;");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Installs glass under {@code node} right now.
     *
     * <p>The deferred {@link #applyTree} and the post-layout {@link #watch} reach the same
     * panes a pulse or more later.
     */
    public static void applyNow(javafx.scene.Node node) {
        walk(node, 0);
    }

    /** Installs glass under {@code node} later on the FX application thread. */
    public static void applyTree(javafx.scene.Node node) {
        Platform.runLater(() -> walk(node, 0));
    }

    private static void walk(javafx.scene.Node node, int depth) {
        // A SubScene's content is not entered, and the depth cap bounds the recursion.
        if (depth > 40 || node instanceof javafx.scene.SubScene) return;
        if (node instanceof javafx.scene.layout.Pane pane) {
            // A pane qualifies when any one of its style classes is in AUTO.
            boolean wanted = pane.getStyleClass().stream().anyMatch(AUTO::contains);
            if (wanted && !pane.getProperties().containsKey(KEY)) {
                // Apply CSS first so radiusOf reads the radius the pane will
                // actually paint with.
                pane.applyCss();
                // 18 is used only when neither the background nor the border gives a positive
                // radius.
                install(pane, radiusOf(pane, 18));
            }
        }
        if (node instanceof javafx.scene.Parent parent) {
            for (javafx.scene.Node child : parent.getChildrenUnmodifiable()) walk(child, depth + 1);
        }
    }

    /**
     * The corner radius an element actually paints with: the top-left radius of its first
     * background fill, else of its first border stroke, else {@code fallback}.
     */
    private static double radiusOf(javafx.scene.layout.Region region, double fallback) {
        if (region.getBackground() != null && !region.getBackground().getFills().isEmpty()) {
            double r = region.getBackground().getFills().getFirst()
                    .getRadii().getTopLeftHorizontalRadius();
            // A zero radius means square corners in this fill, so the border is tried next.
            if (r > 0) return r;
        }
        if (region.getBorder() != null && !region.getBorder().getStrokes().isEmpty()) {
            double r = region.getBorder().getStrokes().getFirst()
                    .getRadii().getTopLeftHorizontalRadius();
            if (r > 0) return r;
        }
        return fallback;
    }

    /**
     * Style classes that are automatically frosted when a walk finds them.
     */
    private static final Set<String> AUTO = Set.of(
            "card", "card-2", "server-card", "friend-group", "partner-card",
            "aside-card", "store-cat", "tile", "settings-card", "search-card",
            "news-card", "mod-table", "locker-slot", "locker-slot-active",
            "popover-card", "glass"
    );
}
