/*
 * Shows a non-modal dialog for reporting a player, with one selectable category chip, an optional
 * note and a checkbox for attaching recent chat. The chosen category lives in a one-element array
 * that the chip handlers write and the send handler reads. Send keeps the dialog open and calls
 * StoreApi.reportPlayer off the FX thread, then reports either a thank-you or the StoreError's
 * message.
 */
package net.bravovan.launcher.ui;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * Reports a player to the Velo Client team.
 */
public final class ReportDialog {

    /** The report categories offered - id and label. */
    private static final String[][] CATEGORIES = {
        { "spam",          "Spam" },
        { "scam",          "Scam" },
        { "insult",        "Insulting" },
        { "harassment",    "Harassment" },
        { "inappropriate", "Inappropriate" },
        { "other",         "Other" },
    };

    private ReportDialog() {}

    /**
     * uuid and context go to reportPlayer, while name is only used in the title, header and
     * disclaimer text.
     */
    public static void show(javafx.stage.Window owner, String uuid, String name, String context) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Report " + name);
        dialog.setHeaderText("Report " + name);
        net.bravovan.launcher.ui.DialogStyling.apply(dialog);

        // A one-element array lets the chip lambdas change the selection, since lambdas can only
        // capture effectively final locals. The default "spam" matches the first chip.
        String[] category = { "spam" };
        FlowPane chips = new FlowPane(6, 6);
        // Declared before the loop but filled in after it. The chip handlers only run on a click,
        // by which time paint[0] is set.
        Runnable[] paint = new Runnable[1];
        for (String[] c : CATEGORIES) {
            Button chip = new Button(c[1]);
            // The category id is stored on each chip so paint can compare every chip against
            // category[0].
            chip.setUserData(c[0]);
            chip.setOnAction(e -> { category[0] = c[0]; paint[0].run(); });
            chips.getChildren().add(chip);
        }
        // Every call restyles all chips. For example, clicking "Scam" sets category[0] to "scam",
        // turns that chip red and makes the rest translucent.
        paint[0] = () -> chips.getChildren().forEach(n -> n.setStyle(
                "-fx-background-radius: 14; -fx-padding: 5 12 5 12; -fx-cursor: hand; -fx-text-fill: white; "
                + "-fx-background-color: " + (category[0].equals(n.getUserData()) ? "#d93a3a" : "rgba(255,255,255,0.08)") + ";"));
        // The first run highlights the default category before the dialog appears.
        paint[0].run();

        TextArea note = new TextArea();
        note.setPromptText("What happened? (optional)");
        note.setPrefRowCount(3);
        note.setWrapText(true);
        CheckBox attach = new CheckBox("Attach the recent messages of this chat for staff to read");
        attach.setSelected(true);

        // A clear statement: chats are not watched, reports are read by people.
        Label disclaimer = new Label("Chats aren't watched by anyone - chat at your own risk. "
                + "Reports are read by people, so not every message can be checked or acted on. "
                + "You can also block " + name + ".");
        disclaimer.getStyleClass().add("settings-row-hint");
        disclaimer.setWrapText(true);
        disclaimer.setMaxWidth(420);

        Label status = new Label();
        status.setWrapText(true);

        VBox content = new VBox(10, new Label("What is it?"), chips, note, attach, disclaimer, status);
        content.setPadding(new javafx.geometry.Insets(4, 0, 0, 0));
        content.setPrefWidth(440);
        dialog.getDialogPane().setContent(content);

        ButtonType sendType = new ButtonType("Send report", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(sendType, ButtonType.CANCEL);
        Button send = (Button) dialog.getDialogPane().lookupButton(sendType);

        // Consuming the event stops the OK_DONE button from closing the dialog.
        send.addEventFilter(ActionEvent.ACTION, ev -> {
            // The dialog must not close by itself - it stays open while sending
            // and shows the result or the error.
            ev.consume();
            send.setDisable(true);
            status.setText("Sending...");
            // The result is null on success or the StoreError message on failure. thenAccept turns
            // that into one of two UI outcomes.
            CompletableFuture.supplyAsync(() -> {
                try {
                    net.bravovan.launcher.social.StoreApi.reportPlayer(uuid, category[0], note.getText(), context, attach.isSelected());
                    return null;
                } catch (net.bravovan.launcher.social.StoreApi.StoreError e) {
                    return e.getMessage();
                }
            }, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor()).thenAccept(error -> {
                // thenAccept runs on the executor's thread, so the label and button changes are
                // sent back to the FX thread.
                Platform.runLater(() -> {
                    if (error == null) {
                        status.setText("Thanks - the Velo Client team will look at it.");
                        // Send stays disabled after a success, so the same report can't be sent
                        // twice from this dialog.
                        send.setText("Sent");
                    } else {
                        status.setText(error);
                        // After an error, Send is enabled again with the category, note and
                        // checkbox unchanged, ready for a retry.
                        send.setDisable(false);
                    }
                });
            });
        });

        // show() returns at once, and the send callbacks keep working after this method has ended.
        dialog.show();
    }
}
