package net.bravovan.launcher.ui;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

/**
 * The shared "back" control: a leftward arrow with no background. The
 * tooltip names the destination.
 */
public final class BackButton {

    private BackButton() {}

    /**
     * @param where what this page returns to; blank shows a plain "Back".
     * @param onBack run on click, or {@code null} to install the button
     *               without wiring it
     */
    public static Button create(String where, Runnable onBack) {
        // The arrow is drawn as an SVG path rather than a font glyph.
        SVGPath arrow = new SVGPath();
        // An arrow about 16 by 14 units with its tip at the left edge.
        arrow.setContent("M7.4 0.6 L8.8 2 L4.8 6 H16 V8 H4.8 L8.8 12 L7.4 13.4 L0.8 7 Z");
        arrow.getStyleClass().add("back-arrow");

        Button button = new Button();
        button.setGraphic(arrow);
        button.getStyleClass().add("back-icon-button");
        // Null or blank gives a plain "Back".
        Tooltip tip = new Tooltip(where == null || where.isBlank() ? "Back" : "Back to " + where);
        tip.setShowDelay(Duration.millis(300));
        button.setTooltip(tip);
        // Screen readers get the same text as the tooltip.
        button.setAccessibleText(tip.getText());
        // With a null callback, no click handler is installed.
        if (onBack != null) button.setOnAction(e -> onBack.run());
        return button;
    }
}
