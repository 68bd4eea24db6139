/*
 * Builds the glass cards for the home screen's side column: a titled base card, a live Running
 * card and a Friends card. card() gives the shared header and styling that running() and friends()
 * build on. The Running card rebuilds its rows whenever the running-instance list or the preparing
 * flag changes. One per-card timeline refreshes each row's elapsed time through a Runnable stored
 * as that row's user data. The Friends card is filled once from a social snapshot and registers no
 * listeners, while invites are sent asynchronously and their results are applied on the FX thread.
 */
package net.bravovan.launcher.ui.glass;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.ui.RenderGate;

/** Home side panels as glass cards. This file only maps state to UI. */
public final class HomePanels {

    private HomePanels() {}

    /** Card block: small-caps title left, optional note right. */
    public static VBox card(String title, Label noteRef) {
        Label head = new Label(title);
        head.getStyleClass().add("home-card-title");
        // The growing spacer takes all free width, which pushes the optional note to the header's
        // right edge.
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox header = new HBox(head, grow);
        header.setAlignment(Pos.CENTER_LEFT);
        // The note label stays owned by the caller, who can change its text later, as running()
        // and friends() do with their count labels.
        if (noteRef != null) {
            noteRef.getStyleClass().add("home-card-note");
            header.getChildren().add(noteRef);
        }
        header.setPadding(new Insets(0, 2, 0, 2));
        VBox card = new VBox(10, header);
        card.getStyleClass().add("home-card");
        card.setPadding(new Insets(14));
        Glass.install(card, 22);
        return card;
    }

    /** Running card from the live RunningInstanceManager list. Rows tick every
     *  second (the list itself only changes on start/stop); the first click on
     *  stop asks the game to stop, a second one kills it. */
    /** Callbacks for the show/logs/relaunch actions of a running row. */
    public interface RunningHost {
        void show(RunningInstanceManager.RunningInstance ri);
        void logs(RunningInstanceManager.RunningInstance ri);
        void relaunch(RunningInstanceManager.RunningInstance ri);
    }

    /** While {@code preparing} is true, a starting row titled by {@code preparingTitle}
     *  and the given progress bar is shown in addition to the running instances. */
    public static VBox running(RunningHost host,
            java.util.function.Supplier<String> preparingTitle, ProgressBar preparingProgress, javafx.beans.property.BooleanProperty preparing) {
        Label count = new Label();
        VBox card = card("Running", count);
        VBox rows = new VBox(8);
        card.getChildren().add(rows);

        // Rebuilds every row from scratch. It works on an immutable copy of the manager's list, so
        // the loop iterates a fixed snapshot.
        Runnable rebuild = () -> {
            java.util.List<RunningInstanceManager.RunningInstance> list =
                    java.util.List.copyOf(RunningInstanceManager.running());
            rows.getChildren().clear();
            // A starting row needs all three preparing arguments non-null and the flag true. For
            // example, two running instances plus preparing give total 3, so the note reads "3
            // RUNNING".
            boolean pending = preparingTitle != null && preparingProgress != null
                    && preparing != null && preparing.get();
            int total = list.size() + (pending ? 1 : 0);
            // Total 0 clears both the text and the green style, so the header shows no note; total
            // 1 reads "1 RUNNING".
            count.setText(total == 0 ? "" : total == 1 ? "1 RUNNING" : total + " RUNNING");
            count.setStyle(total == 0 ? "" : "-fx-text-fill: #4cd07d;");
            for (RunningInstanceManager.RunningInstance ri : list) rows.getChildren().add(runningRow(ri, host));
            if (pending) rows.getChildren().add(startingRow(preparingTitle.get(), preparingProgress));
            if (total == 0) {
                Label empty = new Label("Nothing running. Press Play and your games show up here.");
                empty.getStyleClass().add("home-card-empty");
                empty.setWrapText(true);
                rows.getChildren().add(empty);
            }
        };
        rebuild.run();
        // List changes are posted to the FX thread with runLater, so a change fired on any thread
        // still rebuilds on the UI thread.
        ListChangeListener<RunningInstanceManager.RunningInstance> watch = c -> Platform.runLater(rebuild);
        // The manager holds the listener only weakly, and the card's properties hold the strong
        // lambda. This keeps the listener alive exactly as long as the card, and a discarded card
        // does not stay reachable through the manager.
        RunningInstanceManager.running().addListener(new WeakListChangeListener<>(watch));
        card.getProperties().put("velo.watch", watch);
        if (preparing != null) {
            // Unlike the list watch, this listener rebuilds directly on the thread that changes
            // the flag, so preparing should only be set on the FX thread.
            ChangeListener<Boolean> progressWatch = (_o, _old, _next) -> rebuild.run();
            preparing.addListener(new WeakChangeListener<>(progressWatch));
            card.getProperties().put("velo.progressWatch", progressWatch);
        }

        // Single 1s ticker refreshes the playtime of every row.
        Timeline tick = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            // Only running rows carry a Runnable as user data. The starting row and the empty
            // label are skipped.
            for (javafx.scene.Node n : rows.getChildren())
                if (n.getUserData() instanceof Runnable r) r.run();
        }));
        tick.setCycleCount(Timeline.INDEFINITE);
        RenderGate.gate(tick);
        // The timeline starts only once the card gets a scene, and it stops when the card is
        // removed, so detached cards do not keep ticking.
        card.sceneProperty().addListener((_o, old, now) -> {
            if (now == null) tick.stop(); else tick.play();
        });
        return card;
    }

    private static Node startingRow(String title, ProgressBar progress) {
        Region dot = new Region();
        dot.getStyleClass().addAll("run-dot", "run-dot-starting");
        Label name = new Label(title);
        name.getStyleClass().add("run-name");
        Label sub = new Label("Starting");
        sub.getStyleClass().add("run-sub");
        VBox copy = new VBox(1, name, sub);
        HBox top = new HBox(9, dot, copy);
        top.setAlignment(Pos.CENTER_LEFT);
        Region track = new Region(); track.getStyleClass().add("run-track");
        Region fill = new Region(); fill.getStyleClass().add("run-fill");
        StackPane bar = new StackPane(track, fill);
        StackPane.setAlignment(fill, Pos.CENTER_LEFT);
        bar.setMinHeight(4); bar.setMaxHeight(4);
        // The fill width is the bar width times the progress value. For example, a 200 px bar at
        // progress 0.35 gives a 70 px fill.
        fill.maxWidthProperty().bind(bar.widthProperty().multiply(progress.progressProperty()));
        // Binding the pref width to the max width makes the StackPane lay the fill out at exactly
        // that computed width.
        fill.prefWidthProperty().bind(fill.maxWidthProperty());
        VBox row = new VBox(8, top, bar);
        row.getStyleClass().addAll("run-row", "run-row-starting");
        return row;
    }

    private static Node runningRow(RunningInstanceManager.RunningInstance ri, RunningHost host) {
        Region dot = new Region();
        dot.getStyleClass().add("run-dot");

        Label name = new Label(ri.instance().name());
        name.getStyleClass().add("run-name");
        Label sub = new Label();
        sub.getStyleClass().add("run-sub");
        VBox copy = new VBox(1, name, sub);
        // A zero minimum lets the text column shrink below its labels' width, so long names get
        // cut short instead of pushing the buttons off the row.
        copy.setMinWidth(0);
        HBox.setHgrow(copy, Priority.ALWAYS);

        Button logs = iconButton("terminal", "Logs", false, () -> host.logs(ri));
        Button relaunch = iconButton("refresh", "Relaunch", false, () -> host.relaunch(ri));
        // No action is passed here, so iconButton installs none, and the two-stage handler below
        // is the only one.
        Button stop = iconButton("stop", "Stop", true, null);
        // First click asks the game to stop; once it was stopped, a further click kills it.
        stop.setOnAction(event -> {
            // Consuming the event keeps the stop click from also acting as a click on the row.
            event.consume();
            // wasStopped() picks the stage. After the first click, the tooltip changes to announce
            // that the next click ends the game right away.
            if (ri.wasStopped()) { ri.kill(); }
            else { ri.stop(); stop.setTooltip(new Tooltip("Still running? Click again to end it right away")); }
        });

        HBox buttons = new HBox(4, logs, relaunch, stop);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        HBox row = new HBox(9, dot, copy, buttons);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("run-row");
        // Button clicks never trigger this, because iconButton consumes its own MOUSE_CLICKED
        // events.
        row.setOnMouseClicked(event -> host.show(ri));
        Tooltip.install(row, new Tooltip("Show the game"));

        // The location is fixed when the row is built: the server address if there is one,
        // otherwise the instance's game version.
        String where = ri.serverAddress() != null ? ri.serverAddress() : ri.instance().mcVersion();
        Runnable update = () -> {
            // The value is clamped at zero, so a start time ahead of the clock shows "0 s". For
            // example, 3725 s shows "1 h 2 min", 125 s shows "2 min" and 45 s shows "45 s".
            long sec = Math.max(0, (System.currentTimeMillis() - ri.startedAtEpochMillis()) / 1000);
            String elapsed = sec >= 3600 ? (sec / 3600) + " h " + ((sec % 3600) / 60) + " min"
                    : sec >= 60 ? (sec / 60) + " min" : sec + " s";
            sub.setText(where + " \u00b7 " + elapsed);
        };
        update.run();
        // The card's one-second ticker finds this Runnable through the user data and runs it each
        // tick.
        row.setUserData(update);
        return row;
    }

    /** True if the user is already a member of, or invited to, the current party. */
    private static boolean inParty(String uuid) {
        com.google.gson.JsonObject party = net.bravovan.launcher.social.LauncherSocial.party();
        // With no party, nobody counts as in it. Otherwise both the members and invited arrays are
        // searched, and a missing array is skipped.
        if (party == null) return false;
        for (String key : new String[]{"members", "invited"}) {
            if (!party.has(key)) continue;
            for (com.google.gson.JsonElement e : party.getAsJsonArray(key))
                if (uuid.equals(e.getAsJsonObject().get("uuid").getAsString())) return true;
        }
        return false;
    }

    public static VBox friends(java.util.function.Consumer<String> join, Runnable openFriends) {
        Label count = new Label();
        VBox card = card("Friends", count);
        net.bravovan.launcher.social.LauncherSocial.State state =
                net.bravovan.launcher.social.LauncherSocial.snapshot();
        // At most four online friends get rows, but the count covers all of them. For example, six
        // online friends give four rows and the note "6 ONLINE".
        java.util.List<net.bravovan.launcher.social.LauncherSocial.Friend> shown =
                state == null || state.friends == null ? java.util.List.of()
                : state.friends.stream().filter(f -> f.online).limit(4).toList();
        long online = state == null || state.friends == null ? 0
                : state.friends.stream().filter(f -> f.online).count();
        count.setText(online == 0 ? "" : online + " ONLINE");
        for (net.bravovan.launcher.social.LauncherSocial.Friend f : shown) {
            javafx.scene.Node head = net.bravovan.launcher.ui.Heads.head(f.uuid, f.username, 28);
            Label name = new Label(f.username); name.getStyleClass().add("run-name");
            Label desc = new Label(net.bravovan.launcher.ui.FriendsView.describe(f));
            desc.getStyleClass().add("run-sub");
            VBox copy = new VBox(1, name, desc); copy.setMinWidth(0);
            HBox.setHgrow(copy, Priority.ALWAYS);
            HBox row = new HBox(10, head, copy);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("friend-mini");
            // Join appears only when the friend's activity kind is "server" with a non-blank
            // detail, and that detail is passed to join as the address.
            String address = f.activity != null && "server".equals(f.activity.kind)
                    && f.activity.detail != null && !f.activity.detail.isBlank()
                    ? f.activity.detail : null;
            if (address != null) {
                Button joinButton = new Button("Join");
                joinButton.getStyleClass().setAll("button", "mini-join");
                joinButton.setMinWidth(Region.USE_PREF_SIZE);
                joinButton.setOnAction(e -> join.accept(address));
                row.getChildren().add(joinButton);
            }
            // Invite is only offered to friends not already in or invited to the party.
            boolean alreadyIn = inParty(f.uuid);
            if (!alreadyIn) {
                Button invite = new Button();
                invite.setGraphic(net.bravovan.launcher.ui.Icons.icon("user-plus", 14, javafx.scene.paint.Color.WHITE, 2.2));
                invite.getStyleClass().setAll("button", "mini-invite");
                invite.setMinWidth(Region.USE_PREF_SIZE);
                invite.setTooltip(new Tooltip("Invite " + f.username + " to your party"));
                invite.setOnAction(e -> {
                    // The button switches to the disabled check state before the result arrives.
                    // The future yields an error string, or null on success.
                    invite.setDisable(true);
                    invite.setGraphic(net.bravovan.launcher.ui.Icons.icon("check", 14,
                            javafx.scene.paint.Color.web("#8de8ac"), 2.4));
                    net.bravovan.launcher.social.LauncherSocial.partyInvite(f.uuid)
                            .thenAccept(error -> Platform.runLater(() -> {
                                // On error the button is enabled again with its original icon, and
                                // the error becomes its tooltip. On success it stays disabled with
                                // the check.
                                if (error != null) {
                                    invite.setDisable(false);
                                    invite.setGraphic(net.bravovan.launcher.ui.Icons.icon("user-plus", 14,
                                            javafx.scene.paint.Color.WHITE, 2.2));
                                    invite.setTooltip(new Tooltip(error));
                                }
                            }));
                });
                row.getChildren().add(invite);
            }
            card.getChildren().add(row);
        }
        if (shown.isEmpty()) {
            // Signed out: sign in. No answer from the server: why. Else nobody is online.
            String down = net.bravovan.launcher.social.LauncherSocial.status();
            // A missing own uuid wins over everything else. Next comes a non-empty social status,
            // and only then the nobody-online message.
            Label empty = new Label(net.bravovan.launcher.social.LauncherSocial.myUuid() == null
                    ? "Sign in to see your friends." : !down.isEmpty() ? down : "No friends online right now.");
            empty.getStyleClass().add("home-card-empty");
            card.getChildren().add(empty);
        }
        card.setOnMouseClicked(e -> {
            var target = e.getTarget();
            // Clicks on a button, or on a node whose direct parent is a button such as its
            // graphic, do not open the friends view. Any other click in the card does.
            if (target instanceof Node n && !(n instanceof Button)
                    && !(n.getParent() instanceof Button)) openFriends.run();
        });
        card.setStyle("-fx-cursor: hand;");
        return card;
    }

    /** Run-row icon button, plain or danger-tinted; its clicks don't reach the row. */
    private static Button iconButton(String icon, String tooltip, boolean danger, Runnable action) {
        Button button = new Button();
        // The stop icon is drawn at 11 px and every other icon at 15 px; danger buttons get a
        // light red tint instead of white.
        button.setGraphic(net.bravovan.launcher.ui.Icons.icon(icon, icon.equals("stop") ? 11 : 15,
                danger ? javafx.scene.paint.Color.web("#ffb3b6") : javafx.scene.paint.Color.WHITE, 2.1));
        button.getStyleClass().setAll("button", "run-icon", danger ? "run-icon-danger" : "run-icon-plain");
        button.setTooltip(new Tooltip(tooltip));
        // The action event is consumed before the action runs, so it does not bubble up to the
        // row.
        if (action != null) button.setOnAction(e -> { e.consume(); action.run(); });
        // Consuming the mouse click as well keeps the row's own click handler, which shows the
        // game, from firing on button clicks.
        button.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> e.consume());
        return button;
    }
}
