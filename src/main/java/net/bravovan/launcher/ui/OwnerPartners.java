/*
 * Builds an owner settings card for editing an ordered list of partner servers that StoreApi loads
 * and saves. build() keeps a List of Row models holding live text fields, and a redraw Runnable
 * rebuilds every row node from that list after each add, move or remove. The first load runs on a
 * virtual thread, fills the list on the FX thread through Platform.runLater, and only then enables
 * Save. Save turns the rows into a JsonArray in list order, sends it off the FX thread, and shows
 * the outcome in the status label.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.bravovan.launcher.social.StoreApi;

/** Owner-only partner-server directory: featured community servers shown first in Discover. */
final class OwnerPartners {
    private OwnerPartners() {}

    /**
     * The row keeps the TextFields themselves, so edits are read only when Save runs. A null id
     * marks a row the server has not stored yet.
     */
    private record Row(TextField name, TextField address, TextField description,
                       TextField versions, TextField accent, String id) {}

    static Node build() {
        VBox rows = new VBox(10);
        List<Row> list = new ArrayList<>();
        Label status = new Label("Loading...");
        status.getStyleClass().add("settings-row-hint");

        // Rebuilds every row node from the model list.
        Runnable[] redraw = new Runnable[1];
        // The lambda is stored in a one-element array so it can pass itself to rowNode. A local
        // variable cannot refer to itself in its own initializer.
        redraw[0] = () -> {
            rows.getChildren().clear();
            for (int i = 0; i < list.size(); i++) rows.getChildren().add(rowNode(list, i, redraw[0]));
        };

        Button add = new Button("Add partner server");
        add.getStyleClass().add("ghost-button");
        // A new row has a null id, so Save sends it without an id property.
        add.setOnAction(e -> { list.add(newRow(null, "", "", "", "", "")); redraw[0].run(); });

        Button save = new Button("Save");
        save.getStyleClass().add("primary-button");
        // Enabled only once the existing partner list has loaded.
        save.setDisable(true);
        // Rows are written in list order, which is the order the up and down buttons set. Every
        // value is trimmed, so "  Foo " is sent as "Foo". The accent is left out entirely when it
        // is blank.
        save.setOnAction(e -> {
            JsonArray out = new JsonArray();
            for (Row r : list) {
                JsonObject p = new JsonObject();
                if (r.id() != null) p.addProperty("id", r.id());
                p.addProperty("name", r.name().getText().trim());
                p.addProperty("address", r.address().getText().trim());
                p.addProperty("description", r.description().getText().trim());
                p.addProperty("versions", r.versions().getText().trim());
                if (!r.accent().getText().isBlank()) p.addProperty("accent", r.accent().getText().trim());
                out.add(p);
            }
            status.setText("Saving...");
            // A successful save shows a count with a plural: one row gives "Saved - 1 partner
            // server in Discover", and three give "servers". On a StoreError the status shows the
            // error's message instead.
            CompletableFuture.supplyAsync(() -> {
                        try { StoreApi.saveAdminPartners(out);
                            return "Saved - " + out.size() + " partner server" + (out.size() == 1 ? "" : "s") + " in Discover";
                        } catch (StoreApi.StoreError ex) { return ex.getMessage(); }
                    }, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor())
                    .thenAccept(txt -> Platform.runLater(() -> status.setText(txt)));
        });

        CompletableFuture.supplyAsync(() -> {
                    // A failed load becomes null, which shows the failure text and leaves Save
                    // disabled.
                    try { return StoreApi.adminPartners(); } catch (StoreApi.StoreError ex) { return null; }
                }, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor())
                .thenAccept(json -> Platform.runLater(() -> {
                    if (json == null) { status.setText("Couldn't load the partner list"); return; }
                    // Each element of the "partners" array becomes a row, in the order the server
                    // returns them.
                    for (JsonElement el : json.getAsJsonArray("partners")) {
                        JsonObject p = el.getAsJsonObject();
                        list.add(newRow(text(p, "id"), text(p, "name"), text(p, "address"),
                                text(p, "description"), text(p, "versions"), text(p, "accent")));
                    }
                    save.setDisable(false);
                    // On success the status is cleared, unless the list is empty, in which case it
                    // prompts the owner to add a first entry.
                    status.setText(list.isEmpty() ? "No partner servers yet - add your first one." : "");
                    redraw[0].run();
                }));

        Label title = new Label("Partner servers");
        title.getStyleClass().add("settings-card-title");
        Label hint = new Label("Shown first in Discover, in the launcher (Servers page) and in game (title screen > Discover). Players join them directly.");
        hint.getStyleClass().add("settings-row-hint");
        hint.setWrapText(true);
        HBox actions = new HBox(8, add, save);
        VBox card = new VBox(12, title, hint, rows, actions, status);
        card.getStyleClass().add("settings-card");
        return card;
    }

    private static String text(JsonObject o, String key) {
        // A missing key or a JSON null both give "", so every field always starts with a string.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static Row newRow(String id, String name, String address, String desc,
                              String versions, String accent) {
        TextField n = field(name, "Name", 160);
        TextField a = field(address, "play.example.net", 180);
        TextField d = field(desc, "One line about it", 260);
        TextField v = field(versions, "1.21.11 - 26.3", 110);
        TextField c = field(accent, "#ff2d3c", 80);
        // An empty id is turned into null, so a blank id from the server is treated like a new
        // row.
        return new Row(n, a, d, v, c, id == null || id.isEmpty() ? null : id);
    }

    private static TextField field(String value, String prompt, double width) {
        TextField f = new TextField(value);
        f.setPromptText(prompt);
        f.setPrefWidth(width);
        return f;
    }

    /**
     * Each button captures the row's index when the node is built. This stays correct because
     * every change calls redraw, which rebuilds all rows with fresh indexes.
     */
    private static Node rowNode(List<Row> list, int index, Runnable redraw) {
        Row r = list.get(index);
        Button up = new Button("\u2191");
        up.getStyleClass().add("ghost-button");
        up.setDisable(index == 0);
        // Moving index 2 up removes row 2 and inserts it at 1, which swaps rows 1 and 2. The
        // button is disabled at index 0, so the move stays in range.
        up.setOnAction(e -> { list.add(index - 1, list.remove(index)); redraw.run(); });
        Button down = new Button("\u2193");
        down.getStyleClass().add("ghost-button");
        down.setDisable(index == list.size() - 1);
        down.setOnAction(e -> { list.add(index + 1, list.remove(index)); redraw.run(); });
        Button remove = new Button("Remove");
        remove.getStyleClass().add("danger-ghost-button");
        remove.setOnAction(e -> { list.remove(index); redraw.run(); });
        // The description field takes any spare width in the row.
        HBox.setHgrow(r.description(), Priority.ALWAYS);
        HBox row = new HBox(8, r.name(), r.address(), r.description(), r.versions(), r.accent(), up, down, remove);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(4, 0, 4, 0));
        return row;
    }
}
