/*
 * Wraps the content in a fixed-width card that takes the anchor scene's stylesheets and root
 * style, shows it in a Popup that hides on an outside click and is shifted back on screen, and
 * places it by the anchor's screen bounds, six pixels below or above it.
 */
package net.bravovan.launcher.ui;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;

/** A card that opens beside an anchor and closes when the player clicks elsewhere. */
public final class Popover {
    public enum Side { BELOW_LEFT, BELOW_RIGHT, ABOVE_LEFT, ABOVE_RIGHT }

    private Popover() {}

    public static Popup show(Node anchor, Node content, Side side, double width) {
        StackPane card = new StackPane(content);
        card.getStyleClass().add("popover-card");
        card.setPrefWidth(width);
        card.setMaxWidth(width);
        if (anchor.getScene() != null) {
            card.getStylesheets().setAll(anchor.getScene().getStylesheets());
            card.setStyle(anchor.getScene().getRoot().getStyle());
        }
        Popup popup = new Popup();
        popup.setAutoHide(true);
        popup.setAutoFix(true);
        popup.getContent().add(card);
        Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
        card.applyCss();
        // CSS is applied before measuring so the height includes the stylesheets; above placements
        // need it. For example, an anchor top of 300 and a height of 80 give y = 300 - 6 - 80 =
        // 214.
        double height = card.prefHeight(width);
        boolean left = side == Side.BELOW_LEFT || side == Side.ABOVE_LEFT;
        boolean below = side == Side.BELOW_LEFT || side == Side.BELOW_RIGHT;
        // Left sides line up the card's left edge with the anchor's left edge. Right sides line up
        // the card's right edge with the anchor's right edge.
        double x = left ? b.getMinX() : b.getMaxX() - width;
        double y = below ? b.getMaxY() + 6 : b.getMinY() - 6 - height;
        popup.show(anchor, x, y);
        return popup;
    }
}
