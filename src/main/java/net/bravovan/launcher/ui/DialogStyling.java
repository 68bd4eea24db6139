/*
 * Restyles a JavaFX dialog in place. It adds the launcher stylesheet and class, and gives alerts a
 * tinted icon badge chosen by alert type. It also makes the stage transparent, copies the owner's
 * inline theme variables and lets the pane drag the window. It wraps any existing showing and
 * hidden handlers. On showing, it relabels the standard buttons, centres the dialog over its
 * owner, fades in a scrim on the owner's StackPane root and animates the pane in. On hidden, it
 * removes that scrim.
 */
package net.bravovan.launcher.ui;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

public final class DialogStyling {
    private DialogStyling() {
    }

    /**
     * Call this before the dialog is shown. Once the dialog is showing, initStyle throws
     * IllegalStateException, which is swallowed so the rest of the styling still applies.
     */
    public static void apply(Dialog<?> dialog) {
        DialogPane pane = dialog.getDialogPane();
        pane.getStylesheets().add(DialogStyling.class.getResource("/net/bravovan/launcher/launcher.css").toExternalForm());
        pane.getStyleClass().add("velo-dialog");

        if (dialog instanceof Alert alert) {
            StackPane badge = new StackPane();
            String icon;
            String colorHex;
            switch (alert.getAlertType()) {
                case ERROR -> { icon = "warning"; colorHex = "#FF7A7E"; }
                case WARNING -> { icon = "warning"; colorHex = "#F7C04A"; }
                case CONFIRMATION -> { icon = "info"; colorHex = "#A9A9B3"; }
                default -> { icon = "info"; colorHex = "#5AA9FF"; }
            }
            badge.getChildren().add(Icons.icon(icon, 20, Color.web(colorHex), 2.2));
            badge.setMinSize(40, 40);
            badge.setMaxSize(40, 40);
            // Appending 22 to the six-digit colour makes an eight-digit hex value: the same hue at
            // low alpha, so the badge gets a faint tint of its icon colour.
            badge.setStyle("-fx-background-color: " + colorHex + "22; -fx-background-radius: 12;");
            alert.setGraphic(badge);
        }

        try { dialog.initStyle(StageStyle.TRANSPARENT); } catch (IllegalStateException ignored) {}

        // Copy the owner's root style (theme variables) onto the dialog pane, without its background.
        Window owner = dialog.getOwner();
        if (owner != null && owner.getScene() != null) {
            // Only the owner's background declaration is stripped, so the dialog keeps its own
            // background while inheriting the other inline variables. These are placed before the
            // pane's existing inline style.
            String rootTokens = owner.getScene().getRoot().getStyle()
                    .replace("-fx-background-color: -velo-background;", "");
            pane.setStyle(rootTokens + pane.getStyle());
        }
        Scene paneScene = pane.getScene();
        // A transparent scene fill lets the transparent stage show only the styled pane.
        if (paneScene != null) paneScene.setFill(Color.TRANSPARENT);

        // Drag the dialog window by its pane.
        final double[] drag = new double[2];
        pane.setOnMousePressed(event -> {
            drag[0] = event.getScreenX() - dialog.getX();
            drag[1] = event.getScreenY() - dialog.getY();
        });
        pane.setOnMouseDragged(event -> {
            dialog.setX(event.getScreenX() - drag[0]);
            dialog.setY(event.getScreenY() - drag[1]);
        });

        final Region[] scrim = new Region[1];
        // Handlers set before apply are captured and called first, so they keep working; handlers
        // set after apply replace this wrapping.
        EventHandler<DialogEvent> previousShowing = dialog.getOnShowing();
        EventHandler<DialogEvent> previousHidden = dialog.getOnHidden();
        dialog.setOnShowing(event -> {
            if (previousShowing != null) previousShowing.handle(event);
            // Standard button types get fixed English labels; any other type keeps its own text.
            // The lookup runs at showing time, once the pane has created its buttons.
            pane.getButtonTypes().forEach(type -> {
                Node node = pane.lookupButton(type);
                if (node instanceof Button button) {
                    String label = null;
                    if (type == ButtonType.CANCEL) label = "Cancel";
                    else if (type == ButtonType.OK) label = "OK";
                    else if (type == ButtonType.YES) label = "Yes";
                    else if (type == ButtonType.NO) label = "No";
                    else if (type == ButtonType.CLOSE) label = "Close";
                    else if (type == ButtonType.APPLY) label = "Apply";
                    if (label != null) button.setText(label);
                }
            });
            // Forcing CSS and layout before measuring makes the preferred size reflect the styled
            // content. For an owner at x 100 and width 800 with a 400-wide pane, x becomes 100 +
            // 200 = 300.
            pane.applyCss();
            pane.layout();
            if (owner != null) {
                double width = pane.prefWidth(-1);
                double height = pane.prefHeight(width);
                dialog.setX(owner.getX() + (owner.getWidth() - width) / 2);
                dialog.setY(owner.getY() + (owner.getHeight() - height) / 2);
                // The scrim is added only when the owner's root is a StackPane. It is kept in
                // scrim[0] so the hidden handler can remove it.
                if (owner.getScene() != null && owner.getScene().getRoot() instanceof StackPane host) {
                    Region dim = new Region();
                    dim.getStyleClass().add("modal-scrim");
                    dim.setOpacity(0);
                    host.getChildren().add(dim);
                    FadeTransition ft = new FadeTransition(Duration.millis(180), dim);
                    ft.setToValue(1);
                    ft.play();
                    scrim[0] = dim;
                }
            }
            // The pane starts invisible at 96% scale. A 180 ms fade and a 220 ms ease-out scale
            // then run together to bring it to full size.
            pane.setOpacity(0);
            pane.setScaleX(0.96);
            pane.setScaleY(0.96);
            FadeTransition fade = new FadeTransition(Duration.millis(180), pane);
            fade.setToValue(1);
            ScaleTransition scale = new ScaleTransition(Duration.millis(220), pane);
            scale.setToX(1);
            scale.setToY(1);
            scale.setInterpolator(UiMotion.EASE_OUT);
            new ParallelTransition(fade, scale).play();
        });
        dialog.setOnHidden(event -> {
            if (previousHidden != null) previousHidden.handle(event);
            // Removes the scrim added at showing time, provided it still sits in a StackPane.
            if (scrim[0] != null && scrim[0].getParent() instanceof StackPane host) {
                host.getChildren().remove(scrim[0]);
            }
        });
    }
}
