/*
 * Builds the friends page on top of LauncherSocial. The add field sends a friend request, and the
 * fill routine redraws pending requests and then friends from the latest snapshot, online friends
 * first and then by name. fill runs once at build time and again on every "state" party event, but
 * that listener is only registered while the friends column is in a scene. Row buttons call
 * LauncherSocial asynchronously, disable themselves while waiting, and return to the FX thread to
 * show the outcome, with refusals going to a toast. describe turns a friend's activity into the
 * short status line.
 */
package net.bravovan.launcher.ui;

import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import net.bravovan.launcher.social.LauncherSocial;

/**
 * The friends page: a name field to add a friend, the friend requests to accept or decline, every
 * friend with whether they are online and what they are playing, an invite to the party and a
 * remove for each, and the party screen beside them.
 */
public final class FriendsView {

    private FriendsView() {}

    /** The page; {@code party} is the party screen shown beside the friends (may be null). */
    public static Node build(Node party) {
        Label title = new Label("Friends");
        title.getStyleClass().add("page-title");
        Label online = new Label();
        online.getStyleClass().add("t-muted");
        VBox list = new VBox(8);
        list.setId("friends-list");
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("scroll-pane");
        VBox.setVgrow(scroll, Priority.ALWAYS);
        HBox header = new HBox(12, title, online);
        header.setAlignment(Pos.BASELINE_LEFT);
        TextField name = new TextField();
        name.setPromptText("Add a friend: username");
        HBox.setHgrow(name, Priority.ALWAYS);
        Button add = new Button("Add");
        add.getStyleClass().add("glass-button");
        Label sent = new Label();
        sent.getStyleClass().add("settings-row-hint");
        sent.setWrapText(true);
        // Shared by Enter in the field and by the Add button; blank input does nothing. Add stays
        // disabled until the reply arrives. A null error means success, and any other string is
        // shown as is under the field.
        Runnable ask = () -> {
            String who = name.getText().strip();
            if (who.isEmpty()) return;
            add.setDisable(true);
            // The reply is handled through runLater because the future may complete on another
            // thread.
            LauncherSocial.addFriend(who).thenAccept(err -> Platform.runLater(() -> {
                add.setDisable(false);
                sent.setText(err == null ? "Friend request sent to " + who : err);
                // The field is cleared only on success, so a refused name stays there to correct.
                if (err == null) name.clear();
            }));
        };
        name.setOnAction(e -> ask.run());
        add.setOnAction(e -> ask.run());
        VBox friends = new VBox(12, header, new HBox(8, name, add), sent, scroll);
        friends.setMinWidth(420);
        friends.setPrefWidth(440);

        // Rebuilds the whole list each time rather than patching rows.
        Runnable fill = () -> {
            // With no answer from the server, the last list is stale: the page says why instead.
            String down = LauncherSocial.status();
            LauncherSocial.State state = down.isEmpty() ? LauncherSocial.snapshot() : null;
            list.getChildren().clear();
            // Requests are added before the empty check, so pending requests still show when there
            // are no friends.
            if (state != null && state.requests != null) state.requests.forEach(r -> list.getChildren().add(request(r)));
            if (state == null || state.friends == null || state.friends.isEmpty()) {
                online.setText("");
                // The message is picked in order: the server status first, then "Sign in" when
                // there is no snapshot, else "No friends yet."; an empty status with an empty
                // friends list gives "No friends yet."
                Label empty = new Label(!down.isEmpty() ? down : state == null ? "Sign in to see your friends." : "No friends yet.");
                empty.getStyleClass().add("settings-row-hint");
                list.getChildren().add(empty);
                return;
            }
            // Counts only friends flagged online, e.g. 3 of 5 gives "3 online"; the empty case
            // above blanks this label.
            online.setText(state.friends.stream().filter(f -> f.online).count() + " online");
            // Sorting on !online puts online friends first, because false orders before true. Ties
            // sort by username lower-cased with the root locale, so letter case never changes the
            // order.
            state.friends.stream()
                    .sorted(Comparator.comparing((LauncherSocial.Friend f) -> !f.online)
                            .thenComparing(f -> f.username.toLowerCase(Locale.ROOT)))
                    .forEach(f -> list.getChildren().add(row(f)));
        };
        fill.run();
        // Listens only while the page is shown.
        Consumer<LauncherSocial.PartyEvent> onState = e -> {
            // Other event types are ignored; only a state change redraws.
            if (e.type().equals("state")) fill.run();
        };
        // Adding the listener when the column enters a scene and removing it when it leaves ties
        // redraws to the page being displayed. The first fill above covers the time before
        // attachment.
        friends.sceneProperty().addListener((o, old, scene) -> {
            if (scene == null) LauncherSocial.removeListener(onState);
            else LauncherSocial.addListener(onState);
        });

        HBox page = new HBox(20, friends);
        // Without a party screen, the page is just the friends column.
        if (party != null) {
            HBox.setHgrow(party, Priority.ALWAYS);
            page.getChildren().add(party);
        }
        page.setPadding(new Insets(24));
        return page;
    }

    private static Node row(LauncherSocial.Friend f) {
        StackPane head = new StackPane(Heads.head(f.uuid, f.username, 34));
        // The status dot sits on the head's bottom-right corner, and offline heads are dimmed to
        // 70%.
        Circle dot = new Circle(5, f.online ? Color.web("#3ecf6e") : Color.web("#7a7a80"));
        dot.setStroke(Color.web("#14141a"));
        dot.setStrokeWidth(2);
        StackPane.setAlignment(dot, Pos.BOTTOM_RIGHT);
        head.getChildren().add(dot);
        head.setOpacity(f.online ? 1 : 0.7);

        Label name = new Label(f.username);
        name.getStyleClass().add("settings-row-label");
        Label what = new Label(describe(f));
        what.getStyleClass().add("settings-row-hint");
        VBox copy = new VBox(2, name, what);
        copy.setMinWidth(0);
        HBox.setHgrow(copy, Priority.ALWAYS);

        Button invite = new Button("Invite");
        invite.getStyleClass().add("glass-button");
        invite.setMinWidth(Region.USE_PREF_SIZE);
        // On success the button stays disabled and reads "Invited", so each row build allows one
        // invite. On failure it re-enables and a toast shows the error.
        invite.setOnAction(e -> {
            invite.setDisable(true);
            LauncherSocial.partyInvite(f.uuid).thenAccept(err -> Platform.runLater(() -> {
                invite.setText(err == null ? "Invited" : "Invite");
                invite.setDisable(err == null);
                if (err != null) Toasts.show(invite, "warning", "#FF6B6F", err);
            }));
        });
        Button report = new Button("Report");
        report.getStyleClass().add("glass-button");
        report.setMinWidth(Region.USE_PREF_SIZE);
        // The owning window is looked up at click time, when the row is already in a scene.
        report.setOnAction(e -> ReportDialog.show(report.getScene().getWindow(), f.uuid, f.username, "direct"));
        // Remove reuses answer with the friend's uuid, so it re-enables after the reply instead of
        // staying disabled like Invite.
        Button remove = answer("Remove", "danger-ghost-button", LauncherSocial::removeFriend, f.uuid);
        HBox row = new HBox(10, head, copy, invite, report, remove);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("settings-row");
        return row;
    }

    /** A player asking to be friends, with Accept and Decline. */
    private static Node request(LauncherSocial.Friend r) {
        Label name = new Label(r.username);
        name.getStyleClass().add("settings-row-label");
        Label what = new Label("Wants to be your friend");
        what.getStyleClass().add("settings-row-hint");
        VBox copy = new VBox(2, name, what);
        copy.setMinWidth(0);
        HBox.setHgrow(copy, Priority.ALWAYS);
        // Accept and Decline share one call that differs only by the boolean; neither removes the
        // row itself.
        HBox row = new HBox(10, Heads.head(r.uuid, r.username, 34), copy,
                answer("Accept", "glass-button", u -> LauncherSocial.respondFriend(u, true), r.uuid),
                answer("Decline", "danger-ghost-button", u -> LauncherSocial.respondFriend(u, false), r.uuid));
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("settings-row");
        return row;
    }

    /** A button that sends the call for the player; the next poll redraws the list, a refusal shows. */
    private static Button answer(String text, String style, Function<String, CompletableFuture<String>> call, String uuid) {
        Button button = new Button(text);
        button.getStyleClass().add(style);
        button.setMinWidth(Region.USE_PREF_SIZE);
        button.setOnAction(e -> {
            button.setDisable(true);
            // Re-enabled on either outcome so the player can try again; only a non-null error
            // string is shown.
            call.apply(uuid).thenAccept(err -> Platform.runLater(() -> {
                button.setDisable(false);
                if (err != null) Toasts.show(button, "warning", "#FF6B6F", err);
            }));
        });
        return button;
    }

    /** What a friend is doing, in a few words: "Playing on <address>", "In the menus", "Offline"... */
    public static String describe(LauncherSocial.Friend f) {
        // Offline wins over any leftover activity, and an online friend with no activity or no
        // kind shows just "Online".
        if (!f.online) return "Offline";
        LauncherSocial.Activity a = f.activity;
        if (a == null || a.kind == null) return "Online";
        return switch (a.kind) {
            // A blank or missing detail falls back. A "server" activity with detail "Survival
            // World" gives "Playing on Survival World", and with no detail "Playing online".
            // Unknown kinds show their detail as is, else "Online".
            case "server" -> a.detail != null && !a.detail.isBlank() ? "Playing on " + a.detail : "Playing online";
            case "singleplayer" -> "In singleplayer";
            case "menu" -> "In the menus";
            case "launcher" -> "In the launcher";
            default -> a.detail != null && !a.detail.isBlank() ? a.detail : "Online";
        };
    }
}
