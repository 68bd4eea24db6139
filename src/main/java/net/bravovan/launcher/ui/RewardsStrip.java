/*
 * Builds a JavaFX daily-rewards panel from a store response. build returns an empty holder, and
 * load fetches the rewards on a background thread, then swaps in a freshly built strip on the FX
 * thread only when the fetch succeeded. strip reads the login and quest fields from the JSON and
 * counts the claimable entries to pick the headline text and border colour; tile lays out each
 * cell with a progress bar bound to the bar's width. claim disables the pressed button and runs
 * the store call in the background. On success it reloads the whole holder; on failure it shows
 * the error text on the button.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.bravovan.launcher.social.StoreApi;
import net.bravovan.launcher.ui.glass.Glass;

/** The daily-rewards block: the day's login reward plus the quests, each with a
 *  progress bar and a claim button.
 *  {@link #build(Runnable)} returns a node that loads itself from the store and
 *  stays hidden when signed out; every claim triggers a reload, so the `claimed` and
 *  `claimable` flags the backend returns drive the button states. */
public final class RewardsStrip {

    private RewardsStrip() {}

    /** @param openCoins opens the coin surface for the "all free coins" link. */
    public static Node build(Runnable openCoins) {
        VBox holder = new VBox();
        // The holder is unmanaged and invisible, so it takes no layout space until a load
        // succeeds; while signed out it stays this way.
        holder.setManaged(false);
        holder.setVisible(false);
        load(holder, openCoins);
        return holder;
    }

    private static void load(VBox holder, Runnable openCoins) {
        // Returning before any request keeps the holder hidden; a reload after a claim also stops
        // here if the connection is gone, leaving the previous strip on screen.
        if (!StoreApi.connected()) return;
        // The blocking store call runs on the common pool, and a StoreError becomes null so the
        // chain still reaches thenAccept.
        CompletableFuture.supplyAsync(() -> {
            try {
                return StoreApi.rewards();
            } catch (StoreApi.StoreError e) {
                return null;
            }
        }).thenAccept(r -> Platform.runLater(() -> {
            if (r == null) return;   // request failed: the strip stays as it was
            // setAll replaces the previous strip, so each reload rebuilds every tile from the
            // returned flags instead of patching buttons.
            holder.getChildren().setAll(strip(r, holder, openCoins));
            holder.setManaged(true);
            holder.setVisible(true);
        }));
    }

    private static Node strip(JsonObject r, VBox holder, Runnable openCoins) {
        // Counts the login reward plus every quest flagged claimable; for example, a claimable
        // login and one claimable quest give 2, which sets the headline count and the gold border.
        var claimable = 0;
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);

        // The response must carry each of these keys, since they are read without presence checks.
        boolean loginClaimed = r.get("loginClaimed").getAsBoolean();
        boolean loginClaimable = r.get("loginClaimable").getAsBoolean();
        int loginCoins = r.get("loginCoins").getAsInt();
        if (loginClaimable) claimable++;
        // Claimed takes precedence over claimable, which shows the coin amount; anything else
        // reads "Play 5 min" and, being non-primary, is disabled.
        Button login = button(loginClaimed ? "Claimed" : loginClaimable ? "Claim +" + loginCoins : "Play 5 min",
                loginClaimable);
        login.setOnAction(e -> claim(login, StoreApi::claimLogin, holder, openCoins));
        // The streak counts today once claimed, so streak 4 shows "Day 4" before the claim and
        // "Day 5" after; this bar is always full.
        row.getChildren().add(tile("Daily reward",
                "Day " + (r.get("streak").getAsInt() + (loginClaimed ? 1 : 0)) + " in a row", 1.0, login));

        for (JsonElement qe : r.getAsJsonArray("quests")) {
            JsonObject q = qe.getAsJsonObject();
            long progress = q.get("progress").getAsLong();
            // Clamping the target to at least 1 keeps the ratio below from dividing by zero; a
            // target of 0 with progress 0 gives an empty bar.
            long target = Math.max(1, q.get("target").getAsLong());
            boolean done = q.get("claimed").getAsBoolean();
            boolean canClaim = q.get("claimable").getAsBoolean();
            if (canClaim) claimable++;
            String id = q.get("id").getAsString();
            Button b = button(done ? "Done" : canClaim ? "Claim +" + q.get("coins").getAsInt()
                    : "+" + q.get("coins").getAsInt(), canClaim);
            b.setOnAction(e -> claim(b, () -> StoreApi.claimQuest(id), holder, openCoins));
            // Quests with a hint carry their own phrasing; numeric
            // targets read as progress / target.
            String sub = q.has("hint") && !q.get("hint").isJsonNull()
                    ? q.get("hint").getAsString()
                    : compact(progress) + " / " + compact(target);
            // For example, progress 12500 of target 20000 reads "12.5k / 20.0k" with a bar at
            // 0.625; progress beyond the target is capped at a full bar.
            row.getChildren().add(tile(
                    q.get("title").getAsString(), sub, Math.min(1.0, (double) progress / target), b));
        }

        // Header: headline + countdown on the left, the "all free coins" link right.
        Label title = new Label(claimable > 0 ? "Free coins waiting: " + claimable : "Free coins every day");
        title.setStyle("-fx-text-fill: -velo-text; -fx-font-size: 14px; -fx-font-weight: bold;");
        long resets = r.get("resetsInSeconds").getAsLong();
        // Converts seconds to whole hours and minutes and drops the remaining seconds: 5430 s
        // gives 5430/3600 = 1 h and (5430%3600)/60 = 30 m.
        Label sub = new Label("Daily reward + 3 quests, new ones in "
                + (resets / 3600) + "h " + ((resets % 3600) / 60) + "m");
        sub.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 11px;");
        Button more = new Button("All free coins  ›");
        more.getStyleClass().add("ghost-button");
        more.setOnAction(e -> openCoins.run());
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox head = new HBox(10, new VBox(2, title, sub), grow, more);
        head.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(10, head, row);
        box.setPadding(new Insets(14, 16, 14, 16));
        box.getStyleClass().add("rewards-strip");
        box.setStyle("-fx-border-color: "
                + (claimable > 0 ? "rgba(247,192,74,0.5)" : "rgba(255,255,255,0.12)") + ";");
        // Deferred to a later FX pulse, so it runs after this box has been returned and placed in
        // the holder.
        Platform.runLater(() -> Glass.install(box, 22));
        return box;
    }

    /** One quest/reward cell: name, a 4px progress bar, and its claim button. */
    private static Node tile(String name, String sub, double progress, Button action) {
        Label n = new Label(name);
        n.setStyle("-fx-text-fill: -velo-text; -fx-font-size: 12px; -fx-font-weight: bold;");
        n.setMaxWidth(150);
        Label s = new Label(sub);
        s.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 11px;");

        Region track = new Region();
        track.setPrefHeight(4);
        track.setMaxHeight(4);
        track.setStyle("-fx-background-color: rgba(255,255,255,0.08); -fx-background-radius: 2;");
        Region fill = new Region();
        fill.setPrefHeight(4);
        fill.setMaxHeight(4);
        fill.setStyle("-fx-background-color: -velo-gold; -fx-background-radius: 2;");
        StackPane bar = new StackPane(track, fill);
        bar.setAlignment(Pos.CENTER_LEFT);
        // The fill's maximum width is the bar width times the clamped progress, so a 200px bar at
        // 0.25 shows 50px of gold.
        fill.maxWidthProperty().bind(bar.widthProperty()
                .multiply(Math.max(0, Math.min(1, progress))));

        VBox text = new VBox(4, n, s, bar);
        HBox.setHgrow(text, Priority.ALWAYS);
        // Keeps the button at its preferred width so its label is not truncated when the row is
        // narrow, while setMinWidth(0) below lets the tile itself shrink.
        action.setMinWidth(Region.USE_PREF_SIZE);
        HBox t = new HBox(10, text, action);
        t.setAlignment(Pos.CENTER_LEFT);
        t.setPadding(new Insets(10, 12, 10, 12));
        t.setStyle("-fx-background-color: rgba(0,0,0,0.25); -fx-background-radius: 10;");
        HBox.setHgrow(t, Priority.ALWAYS);
        t.setMinWidth(0);
        return t;
    }

    private static Button button(String text, boolean primary) {
        Button b = new Button(text);
        b.getStyleClass().add(primary ? "buy-button" : "ghost-button");
        // Only primary (claimable) buttons are clickable; "Claimed", "Done" and reward-preview
        // labels are shown disabled.
        b.setDisable(!primary);
        return b;
    }

    private static void claim(Button b, Call call, VBox holder, Runnable openCoins) {
        // Disabling first stops a second click from sending another claim while this one is in
        // flight.
        b.setDisable(true);
        CompletableFuture.runAsync(() -> {
            try {
                call.run();
                // The claim's return value is ignored; the reload fetches the fresh flags and
                // rebuilds the strip.
                Platform.runLater(() -> load(holder, openCoins));  // reload = authoritative state
            } catch (StoreApi.StoreError e) {
                Platform.runLater(() -> {
                    // Messages longer than 24 characters become "Try later" to fit the button, and
                    // re-enabling it allows a retry.
                    b.setText(e.getMessage().length() > 24 ? "Try later" : e.getMessage());
                    b.setDisable(false);
                });
            }
        });
    }

    private static String compact(long n) {
        // Values of 10000 and up are shown in thousands with one decimal and a dot under
        // Locale.ROOT: 9999 stays "9999" and 15300 becomes "15.3k".
        return n >= 10000 ? String.format(Locale.ROOT, "%.1fk", n / 1000.0) : String.valueOf(n);
    }

    /**
     * Unlike Runnable, this can throw the checked StoreError, which lets claim handle login and
     * quest claims alike.
     */
    private interface Call { JsonObject run() throws StoreApi.StoreError; }
}
