/*
 * Builds an owner-only JavaFX panel that looks up one player through StoreApi admin calls and
 * shows their coins, membership, addon access, owned cosmetics and recent ledger, with controls
 * that change each of them. Every single-player change goes through perform. It runs the server
 * call on a virtual thread, optionally refreshes this machine's wallet, purchases and wings
 * catalog, then on the FX thread swaps in a card rebuilt from the player JSON that comes back. The
 * bulk section splits a typed list of targets and runs one call per target in turn, writing one
 * line per outcome into a text area. The catalog given to build is indexed by item id once, and
 * that index feeds the cosmetic pickers and the owned tiles.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.bravovan.launcher.data.StorePurchase;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.launcher.social.StoreApi;

/**
 * Owner-only player manager. Look up any player, hand them coins, the addons, Velo+ time or
 * single cosmetics, browse what they own, watch their coin history - or run the same grants
 * for a whole list of players at once. Everything here uses the admin endpoints.
 */
final class OwnerPlayers {

    private final JsonObject catalog;
    /**
     * Maps each catalog item id to its JSON object; a later duplicate id overwrites the earlier
     * one. Its sorted keys fill both cosmetic pickers, and ownedTile reads names and previews from
     * it.
     */
    private final Map<String, JsonObject> itemsById = new HashMap<>();
    /**
     * Holds at most one player card, because perform replaces its children with setAll instead of
     * appending. confirm also reads this node's scene to find the owner window.
     */
    private final VBox result = new VBox(14);
    private final TextField nameField = new TextField();
    /**
     * Shared message line for the lookup, perform's progress and errors, and the input errors of
     * the coins and membership controls.
     */
    private final Label status = new Label();
    private String shownTarget;

    private OwnerPlayers(JsonObject catalog) {
        this.catalog = catalog;
        // Expects an "items" array whose entries are objects with a string "id"; a missing array
        // or id throws here, before any UI is built.
        catalog.getAsJsonArray("items").forEach(e ->
                itemsById.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject()));
    }

    /**
     * Creates a new instance on every call, so two panels never share the result box, status or
     * item index.
     */
    static Node build(JsonObject catalog) {
        return new OwnerPlayers(catalog).root();
    }

    private Node root() {
        nameField.setPromptText("Player name or UUID");
        nameField.setPrefWidth(320);
        HBox.setHgrow(nameField, Priority.ALWAYS);
        Button lookup = new Button("Look up");
        lookup.getStyleClass().add("primary-button");
        lookup.setOnAction(e -> lookup(nameField.getText().trim()));
        // Enter in the field fires the button, so both paths reach the same trimmed lookup.
        nameField.setOnAction(e -> lookup.fire());

        status.getStyleClass().add("settings-row-hint");
        status.setWrapText(true);

        HBox search = new HBox(8, nameField, lookup);
        search.setAlignment(Pos.CENTER_LEFT);
        VBox searchCard = new VBox(8, title("Find a player"), search, status);
        searchCard.getStyleClass().add("settings-card");

        // Built once and collapsed by default; it does not depend on which player is shown above.
        TitledPane bulk = new TitledPane("Bulk giveaway (several players at once)", bulkCard());
        bulk.setExpanded(false);
        return new VBox(14, searchCard, result, bulk);
    }

    /* --- single player ------------------------------------------------------------------- */

    private void lookup(String target) {
        // Blank input stops here with a hint and never reaches the server.
        if (target.isBlank()) {
            status.setText("Enter a player name or UUID");
            return;
        }
        // A plain lookup passes false, since reading a player changes nothing that this launcher
        // needs to reload.
        perform(() -> StoreApi.adminLookup(target), target, false);
    }

    /** Runs a server action, then (if asked) re-reconciles this machine so changes land live. */
    private void perform(Action action, String target, boolean affectsLauncher) {
        status.setText("Working...");
        // The supplier catches StoreError and returns it as an ordinary value, so the future
        // completes with either the player JsonObject or the error, and the FX callback tells them
        // apart with instanceof.
        CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject view = action.run();
                // The refresh steps run in order: wallet, restoreMissing, then
                // WingsCatalog.refresh. A StoreError in an earlier step skips the later ones, but
                // the view from the action is still returned and shown.
                if (affectsLauncher) {
                    try {
                        StoreApi.wallet();
                        StorePurchase.restoreMissing();
                        WingsCatalog.refresh();
                    } catch (StoreApi.StoreError ignored) {
                        // best-effort - the server already changed either way
                    }
                }
                return view;
            } catch (StoreApi.StoreError e) {
                return e;
            }
        }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(out -> Platform.runLater(() -> {
            if (out instanceof StoreApi.StoreError e) {
                status.setText(e.getMessage());
                return;
            }
            status.setText("");
            JsonObject view = (JsonObject) out;
            // The uuid comes from the server's answer, not from the typed text, so a lookup by
            // name still leaves every button on the new card aimed at the resolved uuid.
            shownTarget = view.get("uuid").getAsString();
            result.getChildren().setAll(playerCard(view));
        }));
    }

    private Node playerCard(JsonObject view) {
        String uuid = view.get("uuid").getAsString();
        String name = view.get("username").getAsString();
        int balance = view.get("balance").getAsInt();
        // An epoch-millisecond expiry. When it is absent, 0 is used, which is always in the past,
        // so the membership counts as inactive.
        long plusUntil = view.has("plusUntil") ? view.get("plusUntil").getAsLong() : 0L;
        boolean plus = plusUntil > System.currentTimeMillis();
        JsonArray owned = view.getAsJsonArray("owned");
        boolean addons = view.has("addons") && view.get("addons").getAsBoolean();

        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().add("profile-name");
        Label uuidLabel = new Label(uuid);
        uuidLabel.getStyleClass().add("profile-uuid");
        VBox who = new VBox(3, nameLabel, uuidLabel);
        who.setAlignment(Pos.CENTER_LEFT);
        HBox header = new HBox(14, Heads.head(uuid, name, 64), who);
        header.setAlignment(Pos.CENTER_LEFT);

        // The membership tile has three cases. An expiry above the fixed threshold shows
        // "Forever". Otherwise an active membership shows the time left and the end date, and an
        // inactive one shows "Not subscribed" with "no membership".
        FlowPane tiles = new FlowPane(12, 12,
                stat("Coins", String.format(Locale.ROOT, "%,d", balance), "balance"),
                plusUntil > 7_258_118_400_000L
                        ? stat("Velo+", "Forever", "never runs out")
                        : stat("Velo+", plus ? remaining(plusUntil) : "Not subscribed",
                                plus ? "until " + date(plusUntil) : "no membership"),
                stat("Cosmetics", String.valueOf(owned.size()), owned.isEmpty() ? "owns nothing" : "owned"),
                stat("Addons", addons ? "Access" : "No access", addons ? "given by the owner" : "invite only"));

        // The order of sections is the order shown. The view must carry a "ledger" array, because
        // activityCard reads it without a presence check.
        VBox card = new VBox(14, header, tiles,
                coinsCard(uuid),
                plusCard(uuid, plus),
                addonsCard(uuid, addons),
                cosmeticsCard(uuid, owned),
                activityCard(view.getAsJsonArray("ledger")));
        card.getStyleClass().add("settings-card");
        return card;
    }

    /**
     * One summary tile: a small caption, a large value and a small subline, with a minimum width
     * of 190 so the FlowPane wraps whole tiles.
     */
    private Node stat(String label, String value, String sub) {
        Label v = new Label(value);
        v.getStyleClass().add("settings-card-title");
        v.setStyle("-fx-font-size: 20px;");
        VBox box = new VBox(2, hint(label), v, hint(sub));
        box.setMinWidth(190);
        box.setPadding(new Insets(10, 14, 10, 14));
        box.setStyle("-fx-background-color: rgba(255,255,255,0.05); -fx-background-radius: 10;");
        return box;
    }

    private Node coinsCard(String uuid) {
        FlowPane quick = new FlowPane(6, 6);
        // Each button's lambda captures its own amount, and negative amounts get the danger style.
        // The format already writes the minus sign, so only positives get a "+" added: -1000
        // becomes "-1,000" and 5000 becomes "+5,000".
        for (int amount : new int[]{-1000, -500, -100, 100, 500, 1000, 5000}) {
            Button b = new Button((amount > 0 ? "+" : "") + String.format(Locale.ROOT, "%,d", amount));
            b.getStyleClass().add(amount > 0 ? "ghost-button" : "danger-ghost-button");
            b.setOnAction(e -> perform(() -> StoreApi.adminCoins(uuid, amount, "owner panel"), uuid, true));
            quick.getChildren().add(b);
        }
        TextField custom = new TextField();
        custom.setPromptText("Custom, e.g. 750 or -200");
        custom.setPrefWidth(180);
        TextField note = new TextField();
        note.setPromptText("Note (shown in their history)");
        HBox.setHgrow(note, Priority.ALWAYS);
        Button apply = new Button("Apply");
        apply.getStyleClass().add("primary-button");
        apply.setOnAction(e -> {
            int value;
            try {
                // Removes every "+" so "+750" parses as 750, while "-200" stays negative. Text
                // with commas or decimals throws, shows the status hint and makes no server call.
                value = Integer.parseInt(custom.getText().trim().replace("+", ""));
            } catch (NumberFormatException ex) {
                status.setText("Coins: a whole number, e.g. 500 or -200");
                return;
            }
            // The note is sent trimmed and may be empty; quick buttons always send "owner panel"
            // instead.
            perform(() -> StoreApi.adminCoins(uuid, value, note.getText().trim()), uuid, true);
        });
        HBox row = new HBox(8, custom, note, apply);
        row.setAlignment(Pos.CENTER_LEFT);
        return section("Coins", new VBox(8, quick, row));
    }

    private Node plusCard(String uuid, boolean plus) {
        FlowPane quick = new FlowPane(6, 6);
        for (int days : new int[]{1, 7, 14, 30, 90, 365}) {
            Button b = new Button("+" + days + (days == 1 ? " day" : " days"));
            b.getStyleClass().add("ghost-button");
            b.setOnAction(e -> perform(() -> StoreApi.adminPlus(uuid, days), uuid, true));
            quick.getChildren().add(b);
        }
        TextField custom = new TextField();
        custom.setPromptText("Days");
        custom.setPrefWidth(90);
        Button give = new Button("Add days");
        give.getStyleClass().add("primary-button");
        give.setOnAction(e -> {
            int days;
            try {
                // Strips every non-digit before parsing, so "30 days" gives 30. Input with no
                // digits leaves an empty string, which throws and shows the hint.
                days = Integer.parseInt(custom.getText().replaceAll("[^0-9]", ""));
            } catch (NumberFormatException ex) {
                status.setText("Velo+: enter the number of days");
                return;
            }
            // Zero is refused here because adminPlus with 0 days is the call that the End button
            // uses to stop the membership.
            if (days <= 0) {
                status.setText("Days must be more than 0 (use End Velo+ to remove it)");
                return;
            }
            perform(() -> StoreApi.adminPlus(uuid, days), uuid, true);
        });
        Button end = new Button("End Velo+");
        end.getStyleClass().add("danger-ghost-button");
        // Enabled only when the card saw an active membership at the time it was built.
        end.setDisable(!plus);
        end.setOnAction(e -> {
            if (confirm("End Velo+?", "Their Velo+ membership ends right away.")) perform(() -> StoreApi.adminPlus(uuid, 0), uuid, true);
        });
        Button forever = new Button("Forever");
        forever.getStyleClass().add("ghost-button");
        forever.setOnAction(e -> {
            if (confirm("Velo+ forever?", "Their membership never runs out (monthly coins included) until you end it.")) {
                perform(() -> StoreApi.adminPlusForever(uuid), uuid, true);
            }
        });
        HBox row = new HBox(8, custom, give, forever, end);
        row.setAlignment(Pos.CENTER_LEFT);
        return section("Velo+", new VBox(8, quick, row,
                hint("Days add to what they have. Coins, badge and the Velo+ features switch on within a minute; the Discord role follows once linked.")));
    }

    private Node addonsCard(String uuid, boolean addons) {
        // The label, the style and the value sent all come from the addons flag at build time.
        // Since perform rebuilds the card from the server's answer, the next click sends the
        // opposite value.
        Button grant = new Button(addons ? "Take away access" : "Give access");
        grant.getStyleClass().add(addons ? "danger-ghost-button" : "primary-button");
        grant.setOnAction(e -> {
            // Only taking access away asks for confirmation; granting goes straight to the server.
            if (addons && !confirm("Take away the Addons?",
                    "They're switched off in this player's profiles at their next launch.")) return;
            perform(() -> StoreApi.adminAddons(uuid, !addons), uuid, true);
        });
        return section("Addons", new VBox(8, grant, hint(
                "Only players you give access see the Addons anywhere (launcher, game, website). "
                        + "Access ends here at once; their proof runs out within a week even offline.")));
    }

    private Node cosmeticsCard(String uuid, JsonArray owned) {
        // Copies the owned ids into strings so they can be checked with contains and laid out as
        // tiles.
        List<String> ownedIds = new ArrayList<>();
        owned.forEach(e -> ownedIds.add(e.getAsString()));

        // Give by item id: a combo of everything in the catalog the player doesn't have.
        ComboBox<String> add = new ComboBox<>();
        // Sorted ids keep the picker order stable; ids the player already owns are left out. The
        // picker shows raw ids, not item names.
        for (String id : itemsById.keySet().stream().sorted().toList()) {
            if (!ownedIds.contains(id)) add.getItems().add(id);
        }
        add.setPromptText("Give a cosmetic...");
        add.setPrefWidth(260);
        Button give = new Button("Give");
        give.getStyleClass().add("primary-button");
        give.setOnAction(e -> {
            // With nothing selected the click does nothing and shows no message.
            if (add.getValue() != null) {
                perform(() -> StoreApi.adminItem(uuid, add.getValue(), true), uuid, true);
            }
        });
        Button all = new Button("Give everything");
        all.getStyleClass().add("ghost-button");
        all.setOnAction(e -> {
            if (confirm("Give every cosmetic?",
                    "This player gets every cosmetic that isn't hidden - testing ones too. "
                            + "Ones they own stay as they are.")) {
                perform(() -> StoreApi.adminGrantAll(uuid), uuid, true);
            }
        });
        HBox addRow = new HBox(8, add, give, all);
        addRow.setAlignment(Pos.CENTER_LEFT);

        FlowPane grid = new FlowPane(10, 10);
        for (String id : ownedIds) grid.getChildren().add(ownedTile(uuid, id));
        // The grid is built in every case but shown only when the player owns at least one item.
        Node body = ownedIds.isEmpty() ? hint("This player doesn't own any cosmetics.") : grid;
        return section("Cosmetics (" + ownedIds.size() + ")", new VBox(10, addRow, body));
    }

    private Node ownedTile(String uuid, String id) {
        JsonObject item = itemsById.get(id);
        // An owned id that is missing from the catalog still gets a tile, with a placeholder
        // preview and the raw id as its name.
        Node thumb = item != null ? OwnerPreviews.thumb(item, 132, 100) : OwnerPreviews.placeholder(id, 132, 100);
        String shown = item != null && item.has("name") ? item.get("name").getAsString() : id;
        Label name = new Label(shown);
        name.getStyleClass().add("settings-card-title");
        name.setMaxWidth(132);
        Label meta = hint(id);
        meta.setMaxWidth(132);
        Button remove = new Button("Remove");
        remove.getStyleClass().add("danger-ghost-button");
        remove.setMaxWidth(Double.MAX_VALUE);
        remove.setOnAction(e -> {
            if (confirm("Remove " + shown + "?",
                    "It is taken away from this player (they can buy or be given it again).")) {
                perform(() -> StoreApi.adminItem(uuid, id, false), uuid, true);
            }
        });
        VBox tile = new VBox(6, thumb, name, meta, remove);
        tile.setPrefWidth(150);
        tile.setPadding(new Insets(9));
        tile.setStyle("-fx-background-color: rgba(255,255,255,0.04); -fx-background-radius: 12;");
        return tile;
    }

    private Node activityCard(JsonArray ledger) {
        // An empty ledger shows a placeholder; otherwise at most the first eight entries are
        // shown, in the order the array gives.
        if (ledger.isEmpty()) return section("Recent activity", hint("Nothing yet."));
        VBox lines = new VBox(3);
        for (int i = 0; i < Math.min(8, ledger.size()); i++) {
            JsonObject entry = ledger.get(i).getAsJsonObject();
            int delta = entry.get("delta").getAsInt();
            // For example, delta -100 with reason "purchase" and a JSON-null ref gives "-100
            // purchase". A delta of 0 is shown as "+0".
            String text = (delta >= 0 ? "+" : "") + delta + "   " + entry.get("reason").getAsString()
                    + (entry.has("ref") && !entry.get("ref").isJsonNull()
                            ? "   (" + entry.get("ref").getAsString() + ")" : "");
            lines.getChildren().add(hint(text));
        }
        return section("Recent activity", lines);
    }

    /* --- bulk ---------------------------------------------------------------------------- */

    private Node bulkCard() {
        TextField targets = new TextField();
        targets.setPromptText("Names or UUIDs, comma separated");
        TextArea output = new TextArea();
        output.setEditable(false);
        output.setWrapText(true);
        output.setPrefRowCount(6);

        TextField amount = new TextField();
        amount.setPromptText("Coins");
        amount.setPrefWidth(120);
        Button coins = new Button("Give coins");
        coins.getStyleClass().add("primary-button");
        coins.setOnAction(e -> {
            try {
                int value = Integer.parseInt(amount.getText().trim().replace("+", ""));
                // Every bulk coin grant uses the fixed note "giveaway". A bad amount shows the
                // error in the output box and sends no requests.
                each(targets, t -> StoreApi.adminCoins(t, value, "giveaway"), output);
            } catch (NumberFormatException ex) {
                output.setText("Coins: a whole number");
            }
        });

        ComboBox<String> item = new ComboBox<>();
        // Lists every catalog id without filtering, since several targets can each own different
        // items.
        item.getItems().addAll(itemsById.keySet().stream().sorted().toList());
        item.setPromptText("Cosmetic");
        Button give = new Button("Give cosmetic");
        give.getStyleClass().add("primary-button");
        give.setOnAction(e -> {
            if (item.getValue() != null) {
                each(targets, t -> StoreApi.adminItem(t, item.getValue(), true), output);
            }
        });
        Button giveAll = new Button("Give every cosmetic");
        giveAll.getStyleClass().add("ghost-button");
        giveAll.setOnAction(e -> {
            if (confirm("Give every cosmetic?",
                    "Each of these players gets every cosmetic that isn't hidden - testing ones too.")) {
                // adminGrantAll matches PerTarget directly, because it takes one target and
                // returns the player view.
                each(targets, StoreApi::adminGrantAll, output);
            }
        });

        TextField days = new TextField();
        days.setPromptText("Velo+ days");
        days.setPrefWidth(110);
        Button plus = new Button("Give Velo+");
        plus.getStyleClass().add("primary-button");
        plus.setOnAction(e -> {
            try {
                // Parses days the same way as the single-player field, stripping every non-digit
                // first.
                int value = Integer.parseInt(days.getText().replaceAll("[^0-9]", ""));
                each(targets, t -> StoreApi.adminPlus(t, value), output);
            } catch (NumberFormatException ex) {
                output.setText("Velo+: number of days");
            }
        });

        FlowPane actions = new FlowPane(8, 8, amount, coins, item, give, giveAll, days, plus);
        actions.setAlignment(Pos.CENTER_LEFT);
        return new VBox(8, targets, actions, output);
    }

    /** Runs one server action per target, reporting each outcome into the output box. */
    private void each(TextField field, PerTarget action, TextArea output) {
        List<String> targets = new ArrayList<>();
        // Splits on runs of commas and whitespace, so "a, b  c" gives three targets. A leading
        // separator yields an empty first piece, which the isBlank check drops.
        for (String raw : field.getText().split("[,\\s]+")) {
            if (!raw.isBlank()) targets.add(raw.trim());
        }
        if (targets.isEmpty()) {
            output.setText("Enter at least one player");
            return;
        }
        output.setText("Working...");
        // All targets run one after another on a single virtual thread. A StoreError for one
        // target is written into its line and the loop moves on to the next.
        CompletableFuture.runAsync(() -> {
            StringBuilder text = new StringBuilder();
            for (String target : targets) {
                try {
                    JsonObject v = action.run(target);
                    // A success expects the response to carry "username" and "balance"; the line
                    // reports the balance after the change.
                    text.append(v.get("username").getAsString())
                            .append(": ok, ")
                            .append(String.format(Locale.ROOT, "%,d", v.get("balance").getAsInt()))
                            .append(" coins\n");
                } catch (StoreApi.StoreError e) {
                    text.append(target).append(": ").append(e.getMessage()).append("\n");
                }
            }
            // The output box is updated once, after every target is done, and the trailing newline
            // is stripped.
            Platform.runLater(() -> output.setText(text.toString().strip()));
        }, Executors.newVirtualThreadPerTaskExecutor());
    }

    private boolean confirm(String title, String message) {
        // Before the panel is placed in a scene there is no window, and null is passed to
        // Confirm.ask as the owner.
        Window window = result.getScene() == null ? null : result.getScene().getWindow();
        return Confirm.ask(window instanceof Stage s ? s : null, title, message);
    }

    /* --- formatting ---------------------------------------------------------------------- */

    private static String remaining(long until) {
        // Whole days are counted by truncation, and under one day it switches to hours, floored at
        // 1. For example, 36 hours left gives "1 day left", and 20 minutes left gives toHours 0,
        // which is raised to "1 hour left".
        Duration left = Duration.between(Instant.now(), Instant.ofEpochMilli(until));
        long days = left.toDays();
        if (days >= 1) return days + (days == 1 ? " day left" : " days left");
        long hours = Math.max(1, left.toHours());
        return hours + (hours == 1 ? " hour left" : " hours left");
    }

    private static String date(long epochMillis) {
        // Renders the calendar date in this machine's default time zone, in ISO form such as
        // 2000-01-31.
        return LocalDate.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()).toString();
    }

    /**
     * Inner section box with a heading; the coins, membership, addons, cosmetics and activity
     * cards all use it.
     */
    private static Node section(String heading, Node body) {
        VBox box = new VBox(8, title(heading), body);
        box.setPadding(new Insets(12, 14, 12, 14));
        box.setStyle("-fx-background-color: rgba(255,255,255,0.03); -fx-background-radius: 12;");
        return box;
    }

    private static Label title(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("settings-card-title");
        return label;
    }

    private static Label hint(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("settings-row-hint");
        label.setWrapText(true);
        return label;
    }

    /**
     * Lets perform's supplier call StoreApi methods that throw the checked StoreError, which a
     * plain Supplier could not declare.
     */
    @FunctionalInterface
    private interface Action {
        JsonObject run() throws StoreApi.StoreError;
    }

    /**
     * The bulk counterpart of Action: the same checked error, but it takes each target name or
     * uuid as an argument.
     */
    private interface PerTarget {
        JsonObject run(String target) throws StoreApi.StoreError;
    }
}
