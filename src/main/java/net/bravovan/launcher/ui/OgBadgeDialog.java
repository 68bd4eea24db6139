package net.bravovan.launcher.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.bravovan.launcher.data.OgBadgeSetting;

/**
 * The OG badge thank-you dialog. Shown once (guarded by {@link
 * net.bravovan.launcher.data.OgBadgeSetting#thanked()}); explains what the badge is and lets the player pick it.
 */
public final class OgBadgeDialog
{
    /**
     * Cleared only by the DIALOG_HIDDEN handler, so it stays true for as long as the dialog is up.
     */
    private static boolean open; // guard against re-opening while one is showing

    private OgBadgeDialog() {}

    /** the gold OG badge image at the requested width (aspect kept). */
    public static Image badgeImage(double width)
    {
        // The box is width by width/2. preserveRatio fits the image inside that box, and the last
        // flag turns on smooth scaling.
        return new Image(
            OgBadgeDialog.class.getResourceAsStream("/net/bravovan/launcher/images/badge_og.png"), width, width / 2,
            true, true);
    }

    /** Shows the thank-you dialog (no-op if already thanked or one is open). Marks the setting as thanked so it never shows again. */
    public static void show(Stage owner)
    {
        if (open || OgBadgeSetting.thanked()) {
            return;
        }
        open = true;
        // Marked before showing, so dismissing with Esc or X still counts as thanked. In that case
        // setUse is never called and the current choice stays as it was.
        OgBadgeSetting.setThanked();

        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("You're OG");
        DialogStyling.apply(dialog);

        ImageView badge = new ImageView(badgeImage(176));
        StackPane art = new StackPane(badge);
        art.setPadding(new Insets(26, 0, 22, 0));
        art.setStyle("-fx-background-color: radial-gradient(center 50% 50%, radius 70%, rgba(247,192,74,0.22), "
            + "rgba(247,192,74,0.0));-fx-background-radius: 14;");

        Label title = new Label("Thank you for being here from the start");
        title.getStyleClass().add("error-dialog-title");
        title.setWrapText(true);

        Label text = new Label(
            "You got Velo in its first two weeks - that makes you OG. As a thank-you, your account can show the gold "
                + "OG badge next to your name instead of the normal one: in chat, the tab list and above your head, "
                + "for every Velo player.");
        text.getStyleClass().add("error-dialog-message");
        text.setWrapText(true);

        Label hint = new Label("It's your choice - switch any time on the Account page or in the game (Velo Network settings).");
        hint.getStyleClass().add("t-muted");
        hint.setWrapText(true);

        Button use = new Button("Use the OG badge");
        use.getStyleClass().add("buy-button");
        use.setOnAction(e -> {
            OgBadgeSetting.setUse(true);
            // close() works without a result only because a CLOSE button type is present on the
            // pane.
            dialog.setResult(null);
            dialog.close();
        });
        Button keep = new Button("Keep the normal badge");
        keep.getStyleClass().add("ghost-button");
        keep.setOnAction(e -> {
            OgBadgeSetting.setUse(false);
            dialog.setResult(null);
            dialog.close();
        });
        HBox buttons = new HBox(10, use, keep);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox root = new VBox(14, art, title, text, buttons, hint);
        root.setPadding(new Insets(6));
        root.setPrefWidth(480);
        dialog.getDialogPane().setContent(root);

        // hidden close button so the dialog can still be dismissed with Esc or the window's X
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Node close = dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // Made invisible and unmanaged so it takes no layout space but still lets Esc and the
        // window's X cancel.
        close.setVisible(false);
        close.setManaged(false);
        // Fires for every way the dialog ends: either button, Esc or X.
        dialog.addEventHandler(DialogEvent.DIALOG_HIDDEN, e -> open = false);
        // show() does not block, so the open flag is what stops a second dialog while this one is
        // up.
        dialog.show();
    }
}
