/*
 * A daemon thread polls NewsApi.reportQuestions every three minutes while a session token exists.
 * It hands the first unread question that has not yet been shown to the FX thread. The question
 * opens only if no dialog is already open and the stage is showing, not iconified and focused. Its
 * key goes into SHOWN only at that moment, so a skipped question is tried again on a later poll.
 * The dialog marks the thread read in the background, draws its messages with fill, and after an
 * answer is sent, redraws from the list the server returns.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.bravovan.launcher.social.NewsApi;

/**
 * The answer thread on a report - a question from the team about one of the
 * user's reports, answered right here.
 *
 * <p>{@link #watch(javafx.stage.Stage)} quietly polls while signed in and
 * only interrupts once a team reply is new AND the launcher window is
 * showing and focused. Opening the dialog marks the thread as read.
 */
public final class ReportQuestionsDialog {

    /** Threads already put in front of someone – keyed by id AND length, so a
     *  follow-up reply shows again. */
    private static final Set<String> SHOWN = new HashSet<>();
    /**
     * Set in show and cleared when the dialog is hidden. The watcher checks it so it never opens a
     * second question dialog on top of an open one.
     */
    private static boolean open;

    private ReportQuestionsDialog() {}

    /**
     * Each call starts its own polling thread and returns immediately.
     */
    public static void watch(javafx.stage.Stage stage) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(12_000);
                while (true) {
                    String token = net.bravovan.launcher.social.LauncherSocial.sessionToken();
                    // While signed out, the loop waits a full interval and checks again without
                    // calling the API.
                    if (token == null) { Thread.sleep(180_000); continue; }
                    try {
                        JsonArray list = NewsApi.reportQuestions();
                        JsonObject unread = null;
                        for (var el : list) {
                            JsonObject q = el.getAsJsonObject();
                            // Only the first match is taken, so each poll opens at most one
                            // dialog. For example, id "a1" with 3 messages gives key "a1:3". A new
                            // team reply makes it "a1:4", which is not in SHOWN, so the question
                            // shows again.
                            if (q.get("unread").getAsBoolean() && !SHOWN.contains(key(q))) { unread = q; break; }
                        }
                        if (unread != null) {
                            JsonObject question = unread;
                            Platform.runLater(() -> {
                                // These checks run on the FX thread right before showing. If any
                                // fails, nothing is recorded, and the next poll can offer the same
                                // question again.
                                if (open || !stage.isShowing() || stage.isIconified() || !stage.isFocused()) return;
                                SHOWN.add(key(question));
                                show(stage, question);
                            });
                        }
                    } catch (NewsApi.NewsError | RuntimeException e) {
                        net.bravovan.launcher.LauncherLog.info("Report questions: " + e.getMessage());
                    }
                    Thread.sleep(180_000);
                }
            } catch (InterruptedException e) {
                return;
            }
        }, "velo-report-questions");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Uses the message count as well as the id, so a thread that grows counts as new.
     */
    private static String key(JsonObject q) {
        return q.get("id").getAsString() + ":" + q.getAsJsonArray("thread").size();
    }

    public static void show(javafx.stage.Stage owner, JsonObject question) {
        // Set first, so a watcher callback queued behind this call sees a dialog as open.
        open = true;
        String id = question.get("id").getAsString();
        // Opening it counts as read.
        Thread.ofVirtual().start(() -> { try { NewsApi.markReportRead(id); } catch (NewsApi.NewsError ignored) {} });

        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("A question about your report");
        net.bravovan.launcher.ui.DialogStyling.apply(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Runs however the dialog is dismissed, which lets the watcher show the next question.
        dialog.addEventHandler(javafx.scene.control.DialogEvent.DIALOG_HIDDEN, e -> open = false);

        Label heading = new Label("The Velo team has a question");
        heading.getStyleClass().add("error-dialog-title");
        Label sub = new Label("About your report \"" + question.get("title").getAsString() + "\"");
        sub.getStyleClass().add("t-muted");
        sub.setWrapText(true);

        var thread = new javafx.scene.layout.VBox(8);
        var scroll = new javafx.scene.control.ScrollPane(thread);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(220);
        scroll.getStyleClass().add("edge-to-edge");
        fill(thread, question.getAsJsonArray("thread"));
        // Deferred with runLater so the scroll to the bottom happens after layout, letting 1.0
        // land on the newest message.
        Platform.runLater(() -> scroll.setVvalue(1.0));

        var answer = new TextArea();
        answer.setPromptText("Your answer - every detail helps us fix it");
        answer.setWrapText(true);
        answer.setPrefRowCount(4);
        Label status = new Label("Your answer goes straight to the team working on it.");
        status.getStyleClass().add("settings-row-hint");
        status.setWrapText(true);
        var send = new Button("Send answer");
        send.getStyleClass().add("primary-button");
        // Whitespace-only text counts as not empty here, so the strip check in the handler is what
        // rejects it.
        send.disableProperty().bind(answer.textProperty().isEmpty());
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox.setHgrow(status, Priority.ALWAYS);
        HBox actions = new HBox(8, status, spacer, send);
        actions.setAlignment(Pos.CENTER_LEFT);

        send.setOnAction(e -> {
            String text = answer.getText().strip();
            if (text.isEmpty()) return;
            // The disable state is bound to the text - release it while sending.
            send.disableProperty().unbind();
            send.setDisable(true);
            status.setText("Sending...");
            Thread.ofVirtual().start(() -> {
                try {
                    // The reply returns the whole question list, and the loop picks out the thread
                    // with this id. If that id is missing, thr stays null and the displayed
                    // messages are left as they were.
                    JsonArray list = NewsApi.replyToReport(id, text);
                    JsonArray updated = null;
                    for (var el : list) {
                        if (el.getAsJsonObject().get("id").getAsString().equals(id)) {
                            updated = el.getAsJsonObject().getAsJsonArray("thread");
                        }
                    }
                    JsonArray thr = updated;
                    Platform.runLater(() -> {
                        answer.clear();
                        status.setText("Sent - thanks! The team sees it right away.");
                        if (thr != null) { fill(thread, thr); Platform.runLater(() -> scroll.setVvalue(1.0)); }
                        // The answer was just cleared, so the rebound button stays disabled until
                        // something new is typed.
                        send.disableProperty().bind(answer.textProperty().isEmpty());
                    });
                } catch (NewsApi.NewsError ex) {
                    Platform.runLater(() -> {
                        status.setText("Couldn't send it: " + ex.getMessage());
                        // On failure the typed answer is kept, so rebinding leaves Send enabled
                        // for another try.
                        send.disableProperty().bind(answer.textProperty().isEmpty());
                    });
                }
            });
        });

        var root = new javafx.scene.layout.VBox(12, heading, sub, scroll, answer, actions);
        root.setPrefWidth(500);
        dialog.getDialogPane().setContent(root);
        dialog.show();
    }

    /**
     * Clears the box and rebuilds it from the given messages, in order. Team messages sit on the
     * left, and everything else sits on the right and is labelled "You".
     */
    private static void fill(javafx.scene.layout.VBox thread, JsonArray messages) {
        thread.getChildren().clear();
        for (var el : messages) {
            JsonObject m = el.getAsJsonObject();
            boolean team = "team".equals(m.get("from").getAsString());
            // A missing name is treated as blank, which gives the plain team label.
            String name = m.has("name") ? m.get("name").getAsString() : "";
            Label who = new Label(team ? (name.isBlank() ? "Velo team" : name + " · Velo team") : "You");
            who.getStyleClass().add("t-muted");
            who.setStyle("-fx-font-size: 11px;");
            Label text = new Label(m.get("text").getAsString());
            text.setWrapText(true);
            var bubble = new javafx.scene.layout.VBox(3, who, text);
            bubble.setMaxWidth(380);
            bubble.setStyle("-fx-padding: 8 11; -fx-background-radius: 10; -fx-background-color: "
                    + (team ? "rgba(255,255,255,0.07)" : "rgba(229,72,77,0.28)") + ";");
            HBox row = new HBox(bubble);
            row.setAlignment(team ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
            thread.getChildren().add(row);
        }
    }
}
