/*
 * Shows a modal warning before connecting to a server whose profile has rules about mods, and
 * returns whether the connect should go on. The Check gives the profile, the installed mods that
 * break its rules (each with its file) and the recommended mods that are missing; both lists
 * become bullet labels. Cancel gives false and Play anyway gives true. Turn them off renames each
 * forbidden mod file and then gives true, or false if any rename fails. The hide checkbox is saved
 * through ServerProfiles whatever button is pressed.
 */
package net.bravovan.launcher.ui;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.bravovan.launcher.data.ServerProfiles;

/**
 * The mod-rules warning before connecting. The launcher shows what it finds: bad hits with
 * the file in hand, missing recommendations, both as text.
 */
public final class ServerRulesDialog {

    private ServerRulesDialog() {}

    /** Modal check-list before a connect. @return true if the player goes on to connect. */
    public static boolean confirm(Stage owner, ServerProfiles.Check check) {
        ServerProfiles.Profile p = check.profile();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(p.name() + " - mod rules");
        DialogStyling.apply(dialog);
        ButtonType turnOff = new ButtonType("Turn them off & play", ButtonBar.ButtonData.OK_DONE);
        ButtonType anyway = new ButtonType("Play anyway", ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, anyway);
        // Turning mods off only makes sense with forbidden hits, so the button appears only then,
        // and the answer can equal turnOff only in that case.
        if (!check.forbidden().isEmpty()) dialog.getDialogPane().getButtonTypes().add(turnOff);

        Label title = new Label(check.forbidden().isEmpty()
                ? p.name() + " recommends some mods"
                : p.name() + " doesn't allow some of your mods");
        title.getStyleClass().add("error-dialog-title");

        VBox body = new VBox(8, title);
        if (!check.forbidden().isEmpty()) {
            Label head = new Label("Not allowed there - you could get banned:");
            head.getStyleClass().add("rules-head");
            body.getChildren().add(head);
            for (ServerProfiles.Hit hit : check.forbidden()) {
                // The rule is added in parentheses only when it differs from the mod name ignoring
                // case: mod "Sodium" with rule "sodium" shows as "•  Sodium", with rule "renderer"
                // as "•  Sodium  (renderer)".
                Label l = new Label("•  " + hit.modName()
                        + (hit.rule().equalsIgnoreCase(hit.modName()) ? "" : "  (" + hit.rule() + ")"));
                l.getStyleClass().add("rules-bad");
                body.getChildren().add(l);
            }
        }
        if (!check.missing().isEmpty()) {
            Label head = new Label("Recommended there:");
            head.getStyleClass().add("rules-head");
            body.getChildren().add(head);
            for (ServerProfiles.Rule rule : check.missing()) {
                Label l = new Label("•  " + rule.label());
                l.getStyleClass().add("rules-good");
                body.getChildren().add(l);
            }
        }
        // A null or blank profile note adds nothing.
        if (p.note() != null && !p.note().isBlank()) {
            Label note = new Label(p.note());
            note.getStyleClass().add("t-muted");
            note.setWrapText(true);
            body.getChildren().add(note);
        }
        Label disclaimer = new Label(
                "These rules are collected by Velo and can be wrong - you can always play anyway.");
        disclaimer.getStyleClass().add("t-muted");
        disclaimer.setWrapText(true);
        CheckBox hide = new CheckBox("Don't warn me for " + p.name() + " again");
        body.getChildren().addAll(disclaimer, hide);
        body.setPadding(new Insets(6));
        body.setPrefWidth(460);
        dialog.getDialogPane().setContent(body);

        // An empty result, as when the dialog is closed without a button, is treated as Cancel.
        ButtonType answer = dialog.showAndWait().orElse(ButtonType.CANCEL);
        // Applied before the answer is looked at, so the warning is hidden even when the player
        // cancels.
        if (hide.isSelected()) ServerProfiles.hide(p.id());
        if (answer == turnOff) {
            boolean failed = false;
            for (ServerProfiles.Hit hit : check.forbidden()) {
                try {
                    // Each file is renamed with a ".disabled" suffix, replacing an earlier copy of
                    // that name. A failed rename is reported and the connect does not go ahead.
                    Files.move(hit.file(), hit.file().resolveSibling(hit.file().getFileName() + ".disabled"),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    // The loop goes on after a failure, so the other files are still renamed and
                    // stay disabled even though the connect is stopped.
                    failed = true;
                }
            }
            if (failed) {
                ErrorDialog.show(owner, "Couldn't turn the mods off",
                        "Some mods could not be turned off, so the connect was stopped.", null, null);
                return false;
            }
            return true;
        }
        return answer == anyway;
    }
}
