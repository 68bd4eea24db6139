/*
 * Shows a one-time sign-in code in a non-blocking dialog, copies it to the clipboard as it opens,
 * and counts down five minutes to expiry. The two public entry points differ only in wording and
 * both go through the private show. That method keeps one static reference so that a new dialog
 * closes the previous one. When a dialog is hidden, its handler stops the countdown and clears the
 * reference only if it still points at that dialog.
 */
package net.bravovan.launcher.ui;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Shows a one-time website sign-in code in large type, with a button to copy it and a
 * countdown to when the code stops working.
 */
public final class WebCodeDialog {

    private WebCodeDialog() {}

    /**
     * One dialog at a time. Opening another closes the one already showing.
     */
    private static Dialog<Void> open;

    public static void show(Stage owner, String code) {
        show(owner, code, "Sign in on launcher-site.example", "Your website sign-in code",
                "Type it on launcher-site.example to sign in to the Store. It works once, for 5 minutes.\n" +
                "Didn't ask for it? Just close this - nobody can use it without seeing it here.",
                "Expired - ask for a new code on the website");
    }

    /** The same sign-in, worded for the staff panel. */
    public static void showStaff(Stage owner, String code) {
        show(owner, code, "Velo Staff panel", "Staff panel sign-in code",
                "Type it on staff.launcher-site.example, then choose a passkey, or a password or pattern with an " +
                "authenticator app. It works once, for 5 minutes.\nDidn't ask for it? Close this and tell a " +
                "manager - nobody can use it without seeing it here.",
                "Expired - ask for a new code on staff.launcher-site.example");
    }

    private static void show(Stage owner, String code, String windowTitle, String heading, String text,
                             String expired) {
        // The identity check in the hidden handler means a late hide of this old dialog cannot
        // clear the reference to the new one.
        if (open != null) { open.close(); }
        // Bring the launcher forward so the dialog opens over it.
        if (owner != null) {
            if (!owner.isShowing()) { owner.show(); }
            owner.setIconified(false);
            owner.toFront();
            owner.requestFocus();
        }

        Dialog<Void> dialog = new Dialog<>();
        open = dialog;
        dialog.initOwner(owner);
        dialog.setTitle(windowTitle);
        DialogStyling.apply(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Label title = new Label(heading);
        title.getStyleClass().add("error-dialog-title");

        // Shown as two groups, split after the third character.
        Label pretty = new Label(code.substring(0, 3) + " " + code.substring(3));
        pretty.setStyle("-fx-font-family: 'Geist Mono'; -fx-font-size: 44px; -fx-font-weight: bold; "
                + "-fx-text-fill: -velo-text; -fx-letter-spacing: 6px;");

        Label hint = new Label(text);
        hint.getStyleClass().add("error-dialog-message");
        hint.setWrapText(true);

        Label left = new Label();
        left.getStyleClass().add("error-dialog-message");

        Button copy = new Button("Copy code");
        copy.getStyleClass().add("primary-button");
        // Each click copies again and the button text reports whether it worked.
        copy.setOnAction(e -> copy.setText(Clipboards.copy(code) ? "Copied" : "Copy failed - type it by hand"));
        // Copied as soon as the dialog opens, so pasting works without pressing the button.
        boolean copied = Clipboards.copy(code);
        if (!copied) { copy.setText("Copy again"); }

        // The five minutes are counted from when this dialog opens.
        long until = System.currentTimeMillis() + 5L * 60_000;
        Timeline countdown = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            // E.g. 125000 ms left shows "2:05"; the first tick comes after one second, so the
            // label starts empty.
            long ms = until - System.currentTimeMillis();
            left.setText(ms <= 0 ? expired
                    : String.format((copied ? "Copied to your clipboard \u00b7 " : "")
                    + "expires in %d:%02d", ms / 60_000, (ms / 1000) % 60));
        }));
        countdown.setCycleCount(Timeline.INDEFINITE);
        countdown.play();
        // The endless timeline is stopped here so it does not keep running after the dialog
        // closes.
        dialog.addEventHandler(DialogEvent.DIALOG_HIDDEN, e -> {
            countdown.stop();
            if (open == dialog) { open = null; }
        });

        VBox root = new VBox(12, title, pretty, left, copy, hint);
        root.setAlignment(Pos.CENTER_LEFT);
        root.setPadding(new Insets(6));
        root.setPrefWidth(460);
        dialog.getDialogPane().setContent(root);
        dialog.show();
    }
}
