/*
 * Builds an icon node as a Group wrapping one stroked, unfilled SVG path scaled from the 24-unit
 * grid. The name is kept only in the node id, as "icon-" plus the name. pathOf undoes that
 * wrapping so callers can restyle the stroke later.
 */
package net.bravovan.launcher.ui;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Line icons by name, drawn on a 24-unit grid and scaled to the size asked. The shapes are art
 * the launcher doesn't ship: every name draws the same placeholder ring for now.
 */
public final class Icons {
    private static final String PLACEHOLDER = "M12 5a7 7 0 1 0 0.01 0";

    private Icons() {}

    public static Node icon(String name, double size, Color color) {
        // The default stroke width is 2 grid units, before scaling.
        return icon(name, size, color, 2);
    }

    public static Node icon(String name, double size, Color color, double stroke) {
        SVGPath path = new SVGPath();
        path.setContent(PLACEHOLDER);
        path.setFill(Color.TRANSPARENT);
        path.setStroke(color);
        path.setStrokeWidth(stroke);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // Scaling the path node scales its stroke too: size 12 gives 0.5, so a 2.4 stroke draws
        // 1.2 pixels wide.
        double scale = size / 24.0;
        path.setScaleX(scale);
        path.setScaleY(scale);
        Group icon = new Group(path);
        icon.setId("icon-" + name);
        // Mouse-transparent so clicks reach the control that holds the icon.
        icon.setMouseTransparent(true);
        return icon;
    }

    /** The stroked path inside an icon node made here, or null for any other node. */
    public static SVGPath pathOf(Node icon) {
        // Relies on the shape built above: a Group whose first child is the SVGPath.
        return icon instanceof Group g && !g.getChildren().isEmpty() && g.getChildren().get(0) instanceof SVGPath p
                ? p : null;
    }
}
