package net.bravovan.launcher.ui.glass;

import java.util.Locale;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * A glass card whose tab content swells downward out of the card's bottom, so
 * the panel reads as one object instead of a panel over a strip.
 *
 * <p>
 * The glass is the {@link Backdrop}'s frosted image, clipped to the flow
 * outline and offset so it lines up with the backdrop behind the card — a
 * frosted pane cut into the background, not a translucent blob floating over
 * it.
 *
 * <p>
 * The flow corners are computed from the main card's real height, so the
 * geometry tracks whatever the content asks for; the shoulders only appear
 * when there is tab content to swell out to.
 */
public final class FlowCard extends Pane {

    private static final double R_BOTTOM = 18;
    private static final double R_FLOW = 18;     // the swell's shoulders
    /**
     * The tab's 44 px side padding keeps its content inside swell sides placed at this inset.
     */
    private static final double INSET = 36;      // where the swell meets the card's sides
    private static final double R_TAB = 22;      // the strip's bottom corners
    private static final double R_BODY = 30;     // the main card's corners

    private final VBox body = new VBox(10);
    private final VBox tab = new VBox();

    private final VBox column = new VBox(0, body, tab);
    private final ImageView frost = new ImageView();   // behind the column
    private final SVGPath clip = new SVGPath();
    private final SVGPath edge = new SVGPath();

    public FlowCard(Node tabContent, Node... mainContent) {
        getStyleClass().add("flow-card");
        body.getChildren().addAll(mainContent);
        body.setPadding(new Insets(14, 14, 8, 14));
        if (tabContent != null) tab.getChildren().add(tabContent);
        // 44 = INSET + 8, so tab content clears the swell's sides.
        tab.setPadding(new Insets(6, 44, 12, 44));

        // Unmanaged, so the frost never affects the card's size; layoutChildren sizes it by hand.
        frost.setManaged(false);
        frost.setMouseTransparent(true);
        frost.setSmooth(true);
        frost.setClip(clip);

        // A crisp, non-blurred highlight hugging the flow outline — it reads as
        // light catching the frosted edge.
        edge.setManaged(false);
        edge.setMouseTransparent(true);
        edge.setFill(Color.TRANSPARENT);
        edge.setStroke(Color.rgb(255, 255, 255, 0.14));
        edge.setStrokeWidth(1);
        edge.getStyleClass().add("flow-card-edge");

        // Paint order: frost behind the content, edge highlight on top.
        getChildren().addAll(frost, column, edge);

        Backdrop bd = Backdrop.current();
        InvalidationListener geo = o -> placeFrost();
        // Any move of the card, or a change of scene, re-aligns the frost with the backdrop.
        localToSceneTransformProperty().addListener(geo);
        sceneProperty().addListener(geo);
        if (bd != null) {
            // Weak: the backdrop outlives the card, and a strong listener would
            // pin every dead card on it forever. The strong ref below keeps the
            // listener alive at least as long as we are.
            bd.geometryProperty().addListener(new javafx.beans.WeakInvalidationListener(geo));
            // Holds the listener strongly so the weak wrapper isn't collected while the card
            // lives.
            getProperties().put("velo.flow.listener", geo);
        }
    }

    /**
     * Sizing follows the column alone; the frost and edge are unmanaged.
     */
    @Override protected double computePrefWidth(double h) { return column.prefWidth(h); }

    @Override protected double computePrefHeight(double w) { return column.prefHeight(w); }

    @Override protected double computeMinWidth(double h) { return column.minWidth(h); }

    @Override protected double computeMinHeight(double w) { return column.minHeight(w); }

    @Override protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        column.resizeRelocate(0, 0, w, h);
        // Lay the column out now so body's height is current before it is read.
        column.layout();

        double mainH = body.getHeight();
        // With no tab content there is nothing to swell out to — render the
        // plain rounded card instead.
        String d = tab.getChildren().isEmpty() ? outline(w, h, h) : outline(w, h, mainH);
        clip.setContent(d);
        edge.setContent(d);

        frost.relocate(0, 0);
        frost.setFitWidth(w);
        frost.setFitHeight(h);
        placeFrost();
    }

    /** The clip outline in local coordinates (y-down). {@code mainH} is where the
     *  main card ends and the tab content begins. */
    private static String outline(double w, double h, double mainH) {
        double inset = INSET;
        // A 1 px tolerance treats a main card filling the height as having no swell.
        if (mainH >= h - 1) {
            // No swell — just the rounded card.
            return String.format(Locale.ROOT,
                    "M %1$.1f 0 H %2$.1f A %1$.1f %1$.1f 0 0 1 %3$.1f %1$.1f V %4$.1f"
                    + " A %1$.1f %1$.1f 0 0 1 %2$.1f %5$.1f H %1$.1f"
                    + " A %1$.1f %1$.1f 0 0 1 0 %4$.1f V %1$.1f"
                    + " A %1$.1f %1$.1f 0 0 1 %1$.1f 0 Z",
                    R_BODY, w - R_BODY, w, h - R_BODY, h);
        }
        // Worked example for w=400, h=300, mainH=220. Right side to y=202, shoulder to (382,220),
        // swell to (364,238), tab side to 278, bottom from x=342 to 58, then mirrored. Arcs stay
        // clean only while mainH ≥ 48 and h - mainH ≥ 40. Locale.ROOT keeps '.' as the decimal
        // point in the path data.
        StringBuilder d = new StringBuilder();
        // Top edge and top-right corner.
        d.append(String.format(Locale.ROOT, "M %.1f 0 H %.1f ", R_BODY, w - R_BODY));
        d.append(String.format(Locale.ROOT, "A %.1f %.1f 0 0 1 %.1f %.1f ", R_BODY, R_BODY, w, R_BODY));
        // Right side down to where the swell peels off.
        d.append(String.format(Locale.ROOT, "V %.1f ", mainH - R_FLOW));
        d.append(String.format(Locale.ROOT, "A %.1f %.1f 0 0 1 %.1f %.1f ", R_FLOW, R_FLOW, w - R_FLOW, mainH));
        // Swell: out over the tab's shoulder…
        d.append(String.format(Locale.ROOT, "A %.1f %.1f 0 0 0 %.1f %.1f ", R_FLOW, R_FLOW, w - inset, mainH + R_FLOW));
        // …down the tab's right side…
        d.append(String.format(Locale.ROOT, "V %.1f ", h - R_TAB));
        d.append(String.format(Locale.ROOT, "A %.1f %.1f 0 0 1 %.1f %.1f ", R_TAB, R_TAB, w - inset - R_TAB, h));
        // …across the tab's bottom…
        d.append(String.format(Locale.ROOT, "H %.1f ", inset + R_TAB));
        d.append(String.format(Locale.ROOT, "A %.1f %.1f 0 0 1 %.1f %.1f ", R_TAB, R_TAB, inset, h - R_TAB));
        // …and back up the tab's left shoulder to the card's edge.
        d.append(String.format(Locale.ROOT, "V %.1f ", mainH + R_FLOW));
        d.append(String.format(Locale.ROOT, "A %.1f %.1f 0 0 0 %.1f %.1f ", R_FLOW, R_FLOW, inset - R_FLOW, mainH));
        // Main card's bottom-left around to its top-left.
        d.append(String.format(Locale.ROOT, "A %.1f %.1f 0 0 1 0 %.1f ", R_FLOW, R_FLOW, mainH - R_FLOW));
        d.append(String.format(Locale.ROOT, "V %.1f ", R_BODY));
        d.append(String.format(Locale.ROOT, "A %.1f %.1f 0 0 1 %.1f 0 Z", R_BODY, R_BODY, R_BODY));
        return d.toString();
    }

    private void placeFrost() {
        Backdrop bd = Backdrop.current();
        // No frost to align means no frosted pane at all — especially during
        // scene-graph teardown, when bounds can momentarily read zero.
        if (bd == null || bd.frostedProperty().get() == null || getScene() == null
                || getWidth() <= 0) {
            frost.setVisible(false);
            return;
        }
        // Swap the image only when the backdrop produced a new one.
        if (frost.getImage() != bd.frostedProperty().get()) {
            frost.setImage(bd.frostedProperty().get());
        }
        // Map our scene position into the backdrop's image space, so the frost
        // we show is exactly the image under us — the card reveals, not repaints.
        Bounds local = localToScene(getLayoutBounds());
        Bounds bdScene = bd.localToScene(bd.getLayoutBounds());
        double[] map = bd.mapping();
        // The card's scene offset from the backdrop, after subtracting map[1] and map[2], is
        // scaled by map[3] / map[0]. The size below is scaled the same way.
        double sx = (local.getMinX() - bdScene.getMinX() - map[1]) / map[0] * map[3];
        double sy = (local.getMinY() - bdScene.getMinY() - map[2]) / map[0] * map[3];
        // Width and height are clamped to at least 1, so a collapsed card still yields a non-empty
        // viewport.
        frost.setViewport(new Rectangle2D(sx, sy,
                Math.max(1, local.getWidth() / map[0] * map[3]),
                Math.max(1, local.getHeight() / map[0] * map[3])));
        frost.setVisible(true);
    }

    /** For callers that place the card as a plain region. */
    public Region asRegion() { return this; }
}
