/*
 * Builds the invite-friends page. The data comes from one background call to StoreApi.referral(),
 * and the page is filled in on the JavaFX thread. build() returns a scrolling page that shows a
 * skeleton first. load() fetches the referral JSON and swaps the skeleton for the nodes made by
 * page(), or for an error label. page() builds a hero card, a stat strip, the reward ladder, an
 * inviter or redeem card, the invite list and the rules, using the small helpers below. A
 * successful redeem calls load() again on the same body, so the whole page is rebuilt from fresh
 * data.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.bravovan.launcher.social.StoreApi;

/** Invite friends and coins: your code, the ladder, and your invites. */
public final class ReferralView {

    /**
     * Base address appended to the copied invite message.
     */
    public static final String SITE = "https://client-launcher.example";

    private ReferralView() {}

    /**
     * Returns at once with a skeleton in the body. load() replaces the skeleton's children later,
     * so callers can insert the node before any data arrives. openCoins is only passed through to
     * load() and redeemCard().
     */
    public static Node build(Runnable openCoins) {
        VBox body = new VBox(22);
        body.setPadding(new Insets(4, 24, 28, 4));
        body.setMaxWidth(1040);
        body.getChildren().add(Skeleton.detail());
        load(body, openCoins);

        // Fit-to-width and no horizontal bar make the body reflow to the viewport width. Vertical
        // growth is then given to the scroll pane inside page.
        ScrollPane scroll = new ScrollPane(body);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox page = new VBox(scroll);
        page.getStyleClass().add("page");
        VBox.setVgrow(scroll, Priority.ALWAYS);
        return page;
    }

    /**
     * The future yields either the referral JsonObject or the StoreError message as a String. The
     * UI callback tells the two apart with instanceof. It also re-runs on a successful redeem, and
     * then setAll replaces the whole old page.
     */
    private static void load(VBox body, Runnable openCoins) {
        CompletableFuture<Object> fetch = CompletableFuture.supplyAsync(() -> {
            try {
                return StoreApi.referral();
            } catch (StoreApi.StoreError e) {
                return e.getMessage();
            }
        }, Executors.newVirtualThreadPerTaskExecutor());
        // Scene-graph changes must happen on the FX thread, so the result is handed over with
        // Platform.runLater instead of being applied on the virtual thread.
        fetch.thenAccept(result -> Platform.runLater(() -> {
            if (result instanceof JsonObject data) {
                body.getChildren().setAll(page(data, body, openCoins));
            } else {
                Label error = new Label(String.valueOf(result));
                error.getStyleClass().add("t-muted");
                body.getChildren().setAll(error);
            }
        }));
    }

    /**
     * Builds every section in display order from one referral payload. Keys such as code,
     * friendCoins, targetSeconds, paidInvites, ladder, earned and invites are read without has()
     * checks, so the payload must carry them. Only maxInvites falls back to a default (10), and
     * invitedBy and redeemUntil are checked.
     */
    private static List<Node> page(JsonObject data, VBox body, Runnable openCoins) {
        List<Node> nodes = new ArrayList<>();
        String code = data.get("code").getAsString();
        int reward = data.get("friendCoins").getAsInt();
        long target = data.get("targetSeconds").getAsLong();
        int cap = data.has("maxInvites") ? data.get("maxInvites").getAsInt() : 10;
        int paid = data.get("paidInvites").getAsInt();
        // best single reward, to headline the card
        int top = 0;
        for (JsonElement step : data.getAsJsonArray("ladder")) {
            top = Math.max(top, step.getAsJsonObject().get("coins").getAsInt());
        }

        // Hero card
        Label overline = new Label("INVITE FRIENDS");
        overline.getStyleClass().add("t-overline");
        Label heading = new Label("Up to " + top + " coins for every friend");
        heading.getStyleClass().add("t-title");
        Label lede = new Label("Your friend gets " + reward + " coins too, once they've played "
                + hours(target) + ".");
        lede.getStyleClass().add("t-body");
        lede.setWrapText(true);

        Label codeText = new Label(code);
        codeText.setStyle("-fx-font-family: 'Geist Mono SemiBold'; -fx-font-size: 30px; -fx-text-fill: -velo-text;");
        StackPane codeBox = new StackPane(codeText);
        codeBox.setPadding(new Insets(10, 22, 10, 22));
        codeBox.setStyle("-fx-background-color: rgba(255,255,255,0.04); -fx-background-radius: 12;"
                + " -fx-border-color: -velo-hairline-2; -fx-border-radius: 12; -fx-border-style: segments(6, 5);");

        Button copyCode = new Button("Copy code", Icons.icon("copy", 14, Color.WHITE));
        copyCode.getStyleClass().add("primary-button");
        copyCode.setOnAction(e -> {
            copyText(code);
            Toasts.show(copyCode, "Code copied");
        });
        Button copyInvite = new Button("Copy invite message", Icons.icon("share", 14, Color.WHITE));
        copyInvite.getStyleClass().add("ghost-button");
        copyInvite.setOnAction(e -> {
            copyText("Play with me on Velo Client! Enter my code " + code
                    + " in the launcher and you get " + reward + " Velo Coins: " + SITE);
            Toasts.show(copyInvite, "Invite message copied - paste it anywhere");
        });

        HBox actions = new HBox(12, codeBox, copyCode, copyInvite);
        actions.setAlignment(Pos.CENTER_LEFT);
        // The empty Region is a spacer child that adds one extra 10px gap before the actions row,
        // on top of its own top margin.
        VBox hero = new VBox(10, overline, heading, lede, new Region(), actions);
        VBox.setMargin(actions, new Insets(8, 0, 0, 0));
        hero.getStyleClass().add("card");
        hero.setPadding(new Insets(28, 30, 28, 30));
        hero.setStyle("-fx-background-color: radial-gradient(center 90% 0%, radius 70%,"
                + " -velo-accent-soft 0%, transparent 100%), -velo-surface;");
        nodes.add(hero);

        // Stat strip
        HBox strip = new HBox(12,
                stat("Earned", StoreTiles.format(data.get("earned").getAsInt()), true),
                stat("Friends paid out", paid + " / " + cap, false),
                stat("Next friend pays",
                        paid >= cap ? "Limit reached" : StoreTiles.format(data.get("nextReward").getAsInt()),
                        paid < cap));
        nodes.add(strip);

        // Reward ladder
        HBox ladder = new HBox(10);
        for (JsonElement element : data.getAsJsonArray("ladder")) {
            JsonObject tier = element.getAsJsonObject();
            int from = tier.get("from").getAsInt();
            int to = tier.get("to").getAsInt();
            // A tier is current when the next friend (paid + 1) falls in [from, to], with to == 0
            // meaning no upper bound, and the cap isn't reached. Example: paid = 3, cap = 10, tier
            // 4–6 gives 4 >= 4 and 4 <= 6, so it is current. Tier 1–3 is done because 3 >= 3.
            boolean current = paid + 1 >= from && (to == 0 || paid + 1 <= to) && paid < cap;
            // Open-ended tiers (to == 0) are never marked done. Done takes precedence over current
            // in the badge below.
            boolean done = to != 0 && paid >= to;
            // Labels read "Friend 7+" for open-ended tiers, "Friend 4" for one-slot tiers and
            // "Friends 4-6" for ranges.
            Label range = new Label(to == 0 ? "Friend " + from + "+"
                    : (from == to ? "Friend " + from : "Friends " + from + "-" + to));
            range.getStyleClass().add(current ? "t-strong" : "t-muted");
            HBox coins = StoreTiles.price(tier.get("coins").getAsInt(), null, 18);
            Label each = new Label("each");
            each.getStyleClass().add("t-muted");
            HBox line = new HBox(6, coins, each);
            line.setAlignment(Pos.CENTER_LEFT);
            VBox cell = new VBox(8, range, line);
            if (done) {
                Label tick = new Label("Done");
                tick.getStyleClass().addAll("badge", "badge-green");
                cell.getChildren().add(tick);
            } else if (current) {
                Label here = new Label("You're here");
                here.getStyleClass().addAll("badge", "badge-blue");
                cell.getChildren().add(here);
            }
            cell.getStyleClass().addAll("card-2");
            if (current) cell.getStyleClass().add("card-selected");
            cell.setPadding(new Insets(14, 16, 14, 16));
            HBox.setHgrow(cell, Priority.ALWAYS);
            cell.setMaxWidth(Double.MAX_VALUE);
            ladder.getChildren().add(cell);
        }
        nodes.add(section("The more friends, the more each pays",
                "Up to " + cap + " friends count. Each one pays out once they've played "
                        + hours(target) + ".", ladder));

        // Who invited me / redeem
        JsonObject inviter = data.has("invitedBy") && data.get("invitedBy").isJsonObject()
                ? data.getAsJsonObject("invitedBy") : null;
        if (inviter != null) {
            boolean rewarded = inviter.get("rewarded").getAsBoolean();
            long played = inviter.get("playedSeconds").getAsLong();
            Label who = new Label("Invited by " + inviter.get("username").getAsString());
            who.getStyleClass().add("t-strong");
            // played is shown through minutes(). For example, 4500 seconds gives "1 h 15 min so
            // far".
            Label progress = new Label(rewarded
                    ? "You both got your coins."
                    : "You get " + reward + " coins after " + hours(target) + " in game - "
                            + minutes(played) + " so far.");
            progress.getStyleClass().add("t-muted");
            HBox card = new HBox(14, avatar(inviter.get("username").getAsString()),
                    new VBox(3, who, progress));
            card.setAlignment(Pos.CENTER_LEFT);
            card.getStyleClass().add("card");
            card.setPadding(new Insets(16, 18, 16, 18));
            nodes.add(card);
        } else if (data.get("canRedeem").getAsBoolean()) {
            nodes.add(redeemCard(reward, target, data, body, openCoins));
        }

        // Your invites
        VBox listCard = new VBox(0);
        listCard.getStyleClass().add("card");
        // With no invites the message is added and the loop below runs zero times.
        if (data.getAsJsonArray("invites").isEmpty()) {
            Label none = new Label("Nobody yet. Send your code to a friend who plays Minecraft.");
            none.getStyleClass().add("t-muted");
            none.setPadding(new Insets(18));
            listCard.getChildren().add(none);
        }
        // first makes the hairline go between rows only, never above the first row.
        boolean first = true;
        for (JsonElement element : data.getAsJsonArray("invites")) {
            if (!first) {
                Region line = new Region();
                line.getStyleClass().add("hairline-h");
                listCard.getChildren().add(line);
            }
            first = false;
            listCard.getChildren().add(inviteRow(element.getAsJsonObject(), target));
        }
        nodes.add(section("Your invites", null, listCard));

        // Rules
        VBox rules = new VBox(8);
        for (String rule : new String[] {
                "Your friend enters your code in the launcher within their first 7 days.",
                "Play time counts in game only, the same time daily quests use.",
                "Every account can have one inviter. Codes can't be swapped back and forth.",
                "Invites past " + cap + " don't pay out, and coins farmed with alt accounts can be taken back."
        }) {
            // Top alignment keeps the check icon level with the first line when a rule wraps.
            HBox line = new HBox(10, Icons.icon("check", 14, Color.web("#3DDC97"), 2.2), wrap(rule));
            line.setAlignment(Pos.TOP_LEFT);
            rules.getChildren().add(line);
        }
        nodes.add(section("Fair play", null, rules));
        return nodes;
    }

    /**
     * Builds the code-entry card. data is read only for the optional redeemUntil. body and
     * openCoins are kept so that a successful redeem can reload the page through load().
     */
    private static Node redeemCard(int reward, long target, JsonObject data,
                                   VBox body, Runnable openCoins) {
        Label title = new Label("Got a friend's code?");
        title.getStyleClass().add("t-heading");
        // redeemUntil is epoch milliseconds, shown as a local-zone date such as " until Mar 4".
        // When it is absent or JSON null the sentence has no deadline part.
        String deadline = data.has("redeemUntil") && !data.get("redeemUntil").isJsonNull()
                ? " until " + Instant.ofEpochMilli(data.get("redeemUntil").getAsLong())
                        .atZone(ZoneId.systemDefault()).toLocalDate()
                        .format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH))
                : "";
        Label text = new Label("Enter it" + deadline + " and get " + reward + " coins after "
                + hours(target) + " of play.");
        text.getStyleClass().add("t-muted");

        TextField input = new TextField();
        input.setPromptText("Code or friend's name");
        input.setPrefWidth(220);
        Button redeem = new Button("Redeem");
        redeem.getStyleClass().add("primary-button");
        Label error = new Label();
        error.getStyleClass().add("t-muted");

        // The disable property is bound to empty input, and a bound property can't be set
        // directly, so it is unbound before being forced to disabled while the request runs. The
        // typed text is trimmed before sending.
        Runnable doRedeem = () -> {
            redeem.disableProperty().unbind();
            redeem.setDisable(true);
            String value = input.getText().trim();
            CompletableFuture.supplyAsync(() -> {
                try {
                    StoreApi.redeemReferral(value);
                    // The typed null marks success, and any non-null String is the server's error
                    // message.
                    return (String) null;
                } catch (StoreApi.StoreError e) {
                    return e.getMessage();
                }
            }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(message -> Platform.runLater(() -> {
                if (message == null) {
                    Toasts.show(redeem, "Code saved - play " + hours(target) + " to get your coins");
                    // On success the button stays disabled because load() rebuilds the page and
                    // discards this card.
                    load(body, openCoins);
                } else {
                    // On failure the empty-text binding is restored, so the button re-enables as
                    // soon as the field has text, and the message is shown below.
                    redeem.disableProperty().bind(input.textProperty().isEmpty());
                    error.setText(message);
                }
            }));
        };
        redeem.disableProperty().bind(input.textProperty().isEmpty());
        redeem.setOnAction(e -> doRedeem.run());
        // Enter in the field submits too, but skips blank text, since the button's empty-text
        // binding doesn't cover that path.
        input.setOnAction(e -> { if (!input.getText().isBlank()) doRedeem.run(); });

        HBox row = new HBox(16, Icons.icon("gift", 22, Color.web("#F7C04A")),
                new VBox(3, title, text), new HBox(8, input, redeem));
        ((HBox) row.getChildren().get(2)).setAlignment(Pos.CENTER_RIGHT);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(row.getChildren().get(1), Priority.ALWAYS);
        // Binding managed to non-empty text means the error label takes no layout space until a
        // message is set. Visibility follows managed.
        error.managedProperty().bind(error.textProperty().isNotEmpty());
        error.visibleProperty().bind(error.managedProperty());
        VBox card = new VBox(6, row, error);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(18, 20, 18, 20));
        return card;
    }

    /** One invited friend: paid coins, or progress toward the play-time threshold. */
    private static Node inviteRow(JsonObject invite, long target) {
        String name = invite.get("username").getAsString();
        boolean rewarded = invite.get("rewarded").getAsBoolean();
        long played = invite.get("playedSeconds").getAsLong();
        Label username = new Label(name);
        username.getStyleClass().add("t-strong");
        Label meta = new Label("Joined " + Instant.ofEpochMilli(invite.get("joinedAt").getAsLong())
                .atZone(ZoneId.systemDefault()).toLocalDate()
                .format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)));
        meta.getStyleClass().add("t-muted");
        VBox info = new VBox(2, username, meta);
        HBox.setHgrow(info, Priority.ALWAYS);

        Node trailing;
        if (rewarded) {
            int coins = invite.get("coins").getAsInt();
            // A rewarded invite with 0 coins is one past the cap and shows "Over the limit" in
            // muted style instead of a gold amount.
            Label paid = new Label(coins > 0 ? "+" + StoreTiles.format(coins) : "Over the limit");
            paid.getStyleClass().add(coins > 0 ? "t-gold" : "t-muted");
            paid.setStyle("-fx-font-family: 'Geist Mono SemiBold'; -fx-font-size: 14px;");
            trailing = paid;
        } else {
            // Progress bar toward the play-time threshold
            Region fill = new Region();
            fill.setStyle("-fx-background-color: -velo-accent; -fx-background-radius: 3;");
            // The fill is 120px times the played fraction, clamped at full. Example: 1800 of 7200
            // seconds is 0.25, which gives a 30px fill. Play time beyond the target stays at 120.
            fill.setPrefWidth(120 * Math.min(1.0, played / (double) target));
            fill.setMinHeight(6);
            StackPane bar = new StackPane(fill);
            StackPane.setAlignment(fill, Pos.CENTER_LEFT);
            bar.setPrefSize(120, 6);
            // The max size pins the track at 120x6 so the StackPane doesn't stretch. The fill is
            // left-aligned inside it.
            bar.setMaxSize(120, 6);
            bar.setStyle("-fx-background-color: rgba(255,255,255,0.08); -fx-background-radius: 3;");
            Label progress = new Label(minutes(played) + " / " + hours(target));
            progress.getStyleClass().add("t-mono");
            HBox right = new HBox(10, bar, progress);
            right.setAlignment(Pos.CENTER_RIGHT);
            trailing = right;
        }
        Label status = new Label(rewarded ? "Paid" : "Playing");
        status.getStyleClass().addAll("badge", rewarded ? "badge-green" : "badge-grey");

        HBox row = new HBox(14, avatar(name), info, trailing, status);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(12, 16, 12, 16));
        return row;
    }

    /**
     * Shows the first character of the name in upper case, or "?" for an empty name, on a fixed
     * 36px rounded tile.
     */
    private static Node avatar(String name) {
        Label initial = new Label(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT));
        initial.setStyle("-fx-font-family: 'Archivo SemiExpanded'; -fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: -velo-text;");
        StackPane avatar = new StackPane(initial);
        avatar.setMinSize(36, 36);
        avatar.setMaxSize(36, 36);
        avatar.setStyle("-fx-background-color: -velo-accent-soft; -fx-background-radius: 10;");
        return avatar;
    }

    /**
     * The gold flag puts a coin icon before the value at index 0. The cell grows to share the
     * strip's width evenly with its siblings.
     */
    private static Node stat(String label, String value, boolean gold) {
        Label name = new Label(label);
        name.getStyleClass().add("t-muted");
        Label number = new Label(value);
        number.getStyleClass().add("t-title-sm");
        HBox line = new HBox(8, number);
        line.setAlignment(Pos.CENTER_LEFT);
        if (gold) line.getChildren().add(0, StoreTiles.coin(18));
        VBox cell = new VBox(6, name, line);
        cell.getStyleClass().add("card");
        cell.setPadding(new Insets(14, 18, 14, 18));
        HBox.setHgrow(cell, Priority.ALWAYS);
        cell.setMaxWidth(Double.MAX_VALUE);
        return cell;
    }

    /**
     * A null sub leaves out the subtitle label. The 10px top margin is set on the given body node
     * itself, before it is added.
     */
    private static Node section(String heading, String sub, Node body) {
        Label title = new Label(heading);
        title.getStyleClass().add("t-heading");
        VBox box = new VBox(4, title);
        if (sub != null) {
            Label s = new Label(sub);
            s.getStyleClass().add("t-muted");
            s.setWrapText(true);
            box.getChildren().add(s);
        }
        VBox.setMargin(body, new Insets(10, 0, 0, 0));
        box.getChildren().add(body);
        return box;
    }

    private static Label wrap(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("t-body");
        label.setWrapText(true);
        return label;
    }

    /**
     * Replaces the whole system clipboard content with this plain string.
     */
    private static void copyText(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /** "3 hours", "1 hour". */
    static String hours(long seconds) {
        long h = seconds / 3600;
        return h + (h == 1 ? " hour" : " hours");
    }

    /** "42 min", or "2 h 5 min" once it's an hour or more. */
    static String minutes(long seconds) {
        // Truncates to whole minutes. 7500 seconds is 125 min, which gives "2 h 5 min", while 2520
        // seconds gives "42 min".
        long m = seconds / 60;
        return m >= 60 ? (m / 60) + " h " + (m % 60) + " min" : m + " min";
    }
}
