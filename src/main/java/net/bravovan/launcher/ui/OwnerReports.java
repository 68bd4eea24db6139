/*
 * Builds the staff list of open chat reports and lets staff act on each one. build() returns a
 * VBox holding a loading skeleton, and load() fetches the reports off the FX thread and then
 * refills that same VBox on the FX thread. Each report becomes a card with its category, people,
 * time, optional reason, attached messages and three action buttons. The VBox is passed down to
 * every card so that resolve() can rerun load() after a successful action, which rebuilds all the
 * cards.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import net.bravovan.launcher.social.StoreApi;

/** Staff view of open chat reports, with the attached messages and dismiss/ban actions. */
final class OwnerReports {

    private OwnerReports() {}

    /**
     * The node is returned at once. The skeleton stays in it until the fetch finishes and load()
     * replaces it.
     */
    static Node build() {
        VBox list = new VBox(10);
        list.getChildren().add(Skeleton.list(5));
        load(list);
        return list;
    }

    private static void load(VBox list) {
        // The task returns either the JSON object or the error text, so the callback tells the two
        // apart by type. Each call creates a new virtual-thread executor.
        CompletableFuture.supplyAsync(() -> {
            try { return StoreApi.staffReports("open"); } catch (StoreApi.StoreError e) { return e.getMessage(); }
        }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(data -> Platform.runLater(() -> {
            // Clearing here removes the skeleton on the first load, and all old cards when the
            // list is reloaded after a resolve.
            list.getChildren().clear();
            if (data instanceof String msg) { list.getChildren().add(hint(msg)); return; }
            JsonArray reports = ((JsonObject) data).getAsJsonArray("reports");
            if (reports.isEmpty()) {
                list.getChildren().add(hint("No open reports. Chat reports from players land here (and in Discord, if the reports webhook is set)."));
                return;
            }
            for (JsonElement e : reports) list.getChildren().add(card(e.getAsJsonObject(), list));
            // The staggered animation starts only after every card has been added.
            UiMotion.stagger(list, 12);
        }));
    }

    private static Node card(JsonObject report, VBox list) {
        // The id is captured by the three button handlers below, so each button acts on this
        // report only.
        String id = report.get("id").getAsString();
        Label category = new Label(report.get("category").getAsString().toUpperCase(Locale.ROOT));
        category.setStyle("-fx-background-color: #d93a3a; -fx-background-radius: 8; -fx-padding: 2 8 2 8; -fx-text-fill: white; -fx-font-size: 10px; -fx-font-weight: 800;");
        Label title = new Label(report.get("reporterName").getAsString() + "  reported  " + report.get("targetName").getAsString());
        title.setStyle("-fx-font-weight: 700; -fx-text-fill: white;");
        // The "at" field is read as epoch milliseconds and shown in the machine's local time zone.
        String when = DateTimeFormatter.ofPattern("MMM d, HH:mm")
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(report.get("at").getAsLong()));
        // Any context other than "party" is shown as direct messages.
        Label meta = hint(("party".equals(report.get("context").getAsString()) ? "Party chat" : "Direct messages") + "  ·  " + when);
        HBox head = new HBox(10, category, title); head.setAlignment(Pos.CENTER_LEFT);
        VBox box = new VBox(6, head, meta);

        // A reason that is missing, null or blank adds no line to the card.
        String note = report.has("reason") && !report.get("reason").isJsonNull() ? report.get("reason").getAsString() : "";
        if (!note.isBlank()) {
            Label reason = new Label("“" + note + "”");
            reason.setWrapText(true); reason.setStyle("-fx-text-fill: white;");
            box.getChildren().add(reason);
        }
        JsonArray messages = report.getAsJsonArray("messages");
        if (messages.isEmpty()) {
            box.getChildren().add(hint("No messages attached."));
        } else {
            VBox thread = new VBox(2); thread.setPadding(new Insets(8));
            thread.setStyle("-fx-background-color: rgba(0,0,0,0.25); -fx-background-radius: 8;");
            for (JsonElement m : messages) {
                JsonObject msg = m.getAsJsonObject();
                Label row = new Label(msg.get("fromName").getAsString() + ": " + msg.get("text").getAsString());
                row.setWrapText(true);
                // Lines whose sender name exactly matches the reported player's name are tinted
                // red, so that player's own words stand out.
                row.setStyle("-fx-text-fill: " + (msg.get("fromName").getAsString().equals(report.get("targetName").getAsString())
                        ? "#ffb4b4" : "#c8c8d0") + "; -fx-font-size: 12px;");
                thread.getChildren().add(row);
            }
            box.getChildren().add(thread);
        }

        Label status = hint("");
        Button dismiss = new Button("Dismiss"); dismiss.getStyleClass().add("ghost-button");
        Button day = new Button("Ban 7 days"); day.getStyleClass().add("danger-ghost-button");
        Button forever = new Button("Ban for good"); forever.getStyleClass().add("danger-ghost-button");
        // Dismiss sends banned=false. The "Ban for good" button sends banned=true with 0 days,
        // while the 7-day ban sends 7.
        dismiss.setOnAction(e -> resolve(id, false, 0, list, status));
        day.setOnAction(e -> resolve(id, true, 7, list, status));
        forever.setOnAction(e -> resolve(id, true, 0, list, status));
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(8, status, spacer, dismiss, day, forever);
        actions.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().add(actions);
        box.getChildren().add(hint("A ban stops their friends system and parties (in game: /velostaff "
                + report.get("targetName").getAsString() + " for more)."));
        box.getStyleClass().add("settings-card");
        return box;
    }

    /**
     * The status label shows progress right away. If the call succeeds, the list is fetched again,
     * so the resolved report no longer appears among the open ones. If it fails, only this card's
     * status label shows the error and the card stays.
     */
    private static void resolve(String id, boolean banned, int days, VBox list, Label status) {
        status.setText("Working...");
        CompletableFuture.supplyAsync(() -> {
            try { StoreApi.staffResolve(id, banned, days); return null; } catch (StoreApi.StoreError e) { return e.getMessage(); }
        }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(error -> Platform.runLater(() -> {
            if (error != null) status.setText(error); else load(list);
        }));
    }

    /**
     * Used for all secondary text, including the empty and error messages and the status label.
     */
    private static Label hint(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("settings-row-hint");
        l.setWrapText(true);
        return l;
    }
}
