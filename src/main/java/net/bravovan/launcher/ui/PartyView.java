/*
 * Builds a JavaFX party screen whose whole content is regenerated by rebuild() from the current
 * LauncherSocial party snapshot, both when a party event arrives and after each user action
 * completes. Every action is a future that yields null on success or an error string, and act()
 * shows that result in one shared feedback label before rebuilding. Sharing and restoring mods run
 * off the FX thread through PartyModSync and post their progress back with Platform.runLater. The
 * Host supplies the currently selected profile, and the two launch options are saved straight into
 * LauncherSettings.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.party.PartyModSync;
import net.bravovan.launcher.social.LauncherSocial;

/**
 * The party screen: create/leave a party, invite friends, chat, see who's
 * where (with faces), and - for the leader - share their mods with everyone.
 * Members can accept a sync: their launcher swaps to the leader's mod list.
 */
public final class PartyView {

    private final Host host;
    /**
     * Outer container that stays for the life of the view; rebuild() swaps its children rather
     * than replacing it, so the node returned by build() remains valid.
     */
    private final VBox root = new VBox(14);
    /**
     * Reused across rebuilds: rebuild() re-adds this same label to each new content box, so a
     * message set just before a rebuild stays visible afterwards.
     */
    private final Label feedback = new Label();
    /**
     * Both chat fields are reassigned by chatColumn() on every rebuild and are only meaningful
     * while a party is shown.
     */
    private VBox chatList;
    private ScrollPane chatScroll;
    /**
     * Kept in a field so the same instance can be passed to removePartyListener; a fresh lambda
     * would not match the registered one.
     */
    private final java.util.function.Consumer<LauncherSocial.PartyEvent> listener = e -> rebuild();

    private PartyView(Host host) {
        this.host = host;
        feedback.getStyleClass().add("settings-row-hint");
        feedback.setWrapText(true);
    }

    /**
     * Registers for party events and unregisters once the root's scene property becomes null, i.e.
     * when the view is detached, so a discarded screen stops rebuilding itself.
     */
    public static javafx.scene.Node build(Host host) {
        PartyView v = new PartyView(host);
        LauncherSocial.addPartyListener(v.listener);
        v.root.sceneProperty().addListener((obs, old, s) -> {
            if (s == null) LauncherSocial.removePartyListener(v.listener);
        });
        v.rebuild();
        return v.root;
    }

    /**
     * Recomputes the whole screen from the current party state. The order is: top bar, pending
     * invites, then exactly one of a sign-in hint, the empty state or the members/chat split, and
     * finally the feedback label.
     */
    private void rebuild() {
        JsonObject party = LauncherSocial.party();
        // The growing spacer pushes the Leave button to the right edge; without a party the bar
        // holds only the spacer.
        Region top = new Region();
        HBox.setHgrow(top, Priority.ALWAYS);
        HBox topBar = new HBox(10, top);
        topBar.setAlignment(Pos.CENTER_LEFT);
        if (party != null) {
            Button leave = new Button("Leave party");
            leave.getStyleClass().add("danger-ghost-button");
            leave.setOnAction(e -> act(LauncherSocial.partyLeave(), "You left the party"));
            topBar.getChildren().add(leave);
        }

        VBox content = new VBox(14);
        // Invites first - always visible so there's no way to miss a party.
        for (JsonObject invite : LauncherSocial.partyInvites()) {
            content.getChildren().add(inviteCard(invite));
        }

        // The sign-in hint wins even when a party object exists: with no session token and outside
        // demo mode, nothing else but invites is shown.
        if (LauncherSocial.sessionToken() == null && !LauncherSocial.isDemo()) {
            content.getChildren().add(hint("Sign in and connect to the Velo server to use parties. " + LauncherSocial.status()));
        } else if (party == null) {
            content.getChildren().add(emptyState());
        } else {
            // Members on the left, party chat on the right (stacked when narrow).
            javafx.scene.control.ScrollPane memberScroll =
                    (javafx.scene.control.ScrollPane) membersColumn(party);
            javafx.scene.Node chatNode = chatColumn(party);
            StackPane split = new StackPane();
            // One-element array so the lambda below can remember the last mode across calls.
            boolean[] narrow = {false};
            Runnable layout = () -> {
                double w = root.getWidth();
                // Narrow means width above 0 and below 760. A width of 0, before the first layout
                // pass, counts as wide: for example, 700 gives the stacked layout, while 0 or 900
                // give side by side.
                boolean nowNarrow = w > 0 && w < 760;
                // Skips rebuilding the layout when the mode is unchanged, but only once split has
                // content, so the first run always fills it.
                if (nowNarrow == narrow[0] && !split.getChildren().isEmpty()) return;
                narrow[0] = nowNarrow;
                if (nowNarrow) {
                    // Stacked mode drops the member column's width floor and caps its height at
                    // 300 so the chat below keeps most of the space.
                    memberScroll.setMinWidth(0);
                    memberScroll.setPrefWidth(-1);
                    memberScroll.setMaxHeight(300);
                    VBox stacked = new VBox(12, memberScroll, chatNode);
                    VBox.setVgrow(chatNode, Priority.ALWAYS);
                    split.getChildren().setAll(stacked);
                } else {
                    memberScroll.setMinWidth(320);
                    memberScroll.setPrefWidth(360);
                    memberScroll.setMaxHeight(Double.MAX_VALUE);
                    HBox row = new HBox(16, memberScroll, chatNode);
                    HBox.setHgrow(chatNode, Priority.ALWAYS);
                    split.getChildren().setAll(row);
                }
            };
            // Runs once immediately so the split has content even if the width never changes.
            layout.run();
            // A weak wrapper keeps root's width property from holding old splits alive across
            // rebuilds; the strong reference is stored in split's properties so the listener lives
            // exactly as long as this split does.
            javafx.beans.value.ChangeListener<Number> onWidth = (o, a, b) -> layout.run();
            root.widthProperty().addListener(
                    new javafx.beans.value.WeakChangeListener<>(onWidth));
            split.getProperties().put("velo-width-listener", onWidth);
            VBox.setVgrow(split, Priority.ALWAYS);
            content.getChildren().add(split);
            VBox.setVgrow(content, Priority.ALWAYS);
        }
        content.getChildren().add(feedback);
        VBox.setVgrow(content, Priority.ALWAYS);
        root.getChildren().setAll(topBar, content);
    }

    // ==================================================================== empty

    private Node emptyState() {
        VBox card = new VBox(10);
        card.getStyleClass().add("settings-card");
        Label title = new Label("Play together");
        title.getStyleClass().add("settings-card-title");
        Label text = new Label("Start a party and invite friends: chat from the launcher, "
                + "play with the leader's mods and launch together. In game, ping spots "
                + "for your party (Party Ping module) and share waypoints from the world map.");
        text.setWrapText(true);
        text.getStyleClass().add("settings-row-hint");
        Button create = new Button("Start a party");
        create.getStyleClass().add("primary-button");
        create.setOnAction(e -> act(LauncherSocial.partyCreate(), "Party started - invite your friends"));
        card.getChildren().addAll(title, text, inviteRow(), create);
        return card;
    }

    /**
     * Invite card; expects "fromName", "leaderName", "members", "party" and "from". A missing
     * count reads as 0 and becomes "0 players", and only a count of exactly 1 uses the singular.
     */
    private Node inviteCard(JsonObject invite) {
        String from = str(invite, "fromName");
        Label title = new Label(from + " invited you to a party");
        title.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        Label sub = new Label(str(invite, "leaderName") + "'s party · " + num(invite, "members")
                + (num(invite, "members") == 1 ? " player" : " players"));
        sub.getStyleClass().add("settings-row-hint");
        VBox text = new VBox(3, title, sub);
        Button accept = new Button("Join party");
        accept.getStyleClass().add("primary-button");
        // Both buttons answer the same invite id from the "party" key, differing only in the
        // accept flag.
        accept.setOnAction(e -> act(LauncherSocial.partyRespond(str(invite, "party"), true), "You joined the party"));
        Button decline = new Button("Decline");
        decline.getStyleClass().add("glass-button");
        decline.setOnAction(e -> act(LauncherSocial.partyRespond(str(invite, "party"), false), "Invite declined"));
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox card = new HBox(14, Heads.head(str(invite, "from"), from, 44), text, grow, decline, accept);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(14));
        card.setStyle("-fx-background-color: linear-gradient(to right, rgba(120,140,255,0.22), rgba(120,140,255,0.06));"
                + " -fx-background-radius: 14; -fx-border-color: rgba(140,160,255,0.45); -fx-border-radius: 14;");
        return card;
    }

    /** Friends not already members or invited (online first), each with a face you can click to invite. */
    private Node inviteRow() {
        VBox wrap = new VBox(6);
        Label title = new Label("Invite friends");
        title.getStyleClass().add("settings-row-hint");
        javafx.scene.layout.FlowPane faces = new javafx.scene.layout.FlowPane(8, 8);

        // Uuids in the party's members and invited arrays are collected first so those people are
        // not offered again.
        LauncherSocial.State social = LauncherSocial.snapshot();
        JsonObject party = LauncherSocial.party();
        java.util.Set<String> taken = new java.util.HashSet<>();
        if (party != null) {
            for (String k : new String[]{"members", "invited"}) {
                if (party.has(k)) for (JsonElement e : party.getAsJsonArray(k))
                    taken.add(e.getAsJsonObject().get("uuid").getAsString());
            }
        }
        if (social != null && social.friends != null) {
            // Sorting by !online puts online friends first, since false orders before true, then
            // sorts by lowercase username; at most 24 chips are shown.
            social.friends.stream()
                    .filter(f -> !taken.contains(f.uuid))
                    .sorted(Comparator.comparing((LauncherSocial.Friend f) -> !f.online)
                            .thenComparing(f -> f.username.toLowerCase(Locale.ROOT)))
                    .limit(24)
                    .forEach(f -> faces.getChildren().add(inviteChip(f)));
        }
        // The title doubles as the empty message: with no friends at all it points to the Friends
        // tab, otherwise everyone left is already in or invited.
        if (faces.getChildren().isEmpty()) {
            title.setText(social == null || social.friends == null || social.friends.isEmpty()
                    ? "Add friends on the Friends tab to invite them"
                    : "Everyone's already invited");
        }
        wrap.getChildren().addAll(title, faces);
        return wrap;
    }

    /**
     * Clickable face for one friend; a click sends the invite straight away through act(), with no
     * confirmation.
     */
    private Node inviteChip(LauncherSocial.Friend friend) {
        StackPane head = new StackPane(Heads.head(friend.uuid, friend.username, 34));
        // Green dot for online, grey for offline, outlined so it stands out against the head.
        Circle dot = new Circle(5, friend.online ? Color.web("#3ecf6e") : Color.web("#7a7a80"));
        dot.setStroke(Color.web("#14141a"));
        dot.setStrokeWidth(2);
        StackPane.setAlignment(dot, Pos.BOTTOM_RIGHT);
        head.getChildren().add(dot);

        Label name = new Label(friend.username);
        name.setStyle("-fx-font-size: 11px; -fx-text-fill: " + (friend.online ? "#f2eeee" : "#a7a2a6") + ";");
        name.setMaxWidth(64);
        VBox chip = new VBox(3, head, name);
        chip.setAlignment(Pos.CENTER);
        chip.setPadding(new Insets(6));
        chip.setStyle("-fx-background-radius: 10; -fx-cursor: hand;");
        // Hover handlers swap the whole inline style, so both styles must keep the radius and hand
        // cursor.
        chip.setOnMouseEntered(e ->
                chip.setStyle("-fx-background-color: rgba(255,255,255,0.08); -fx-background-radius: 10; -fx-cursor: hand;"));
        chip.setOnMouseExited(e ->
                chip.setStyle("-fx-background-radius: 10; -fx-cursor: hand;"));
        javafx.scene.control.Tooltip.install(chip, new javafx.scene.control.Tooltip("Invite " + friend.username));
        chip.setOnMouseClicked(e ->
                act(LauncherSocial.partyInvite(friend.uuid), "Invited " + friend.username));
        head.setOpacity(friend.online ? 1 : 0.7);
        return chip;
    }

    // ================================================================ members

    private Node membersColumn(JsonObject party) {
        boolean leader = LauncherSocial.isPartyLeader();
        String myUuid = LauncherSocial.myUuid();

        VBox list = new VBox(8);
        list.setPrefWidth(340);
        list.setMinWidth(300);
        Label title = new Label("Members");
        title.getStyleClass().add("settings-card-title");
        list.getChildren().add(title);
        // Assumes the party always carries a "members" array; "invited" is optional.
        for (JsonElement el : party.getAsJsonArray("members")) {
            JsonObject m = el.getAsJsonObject();
            list.getChildren().add(memberRow(m, leader, myUuid, false));
        }
        if (party.has("invited")) {
            for (JsonElement el : party.getAsJsonArray("invited")) {
                list.getChildren().add(memberRow(el.getAsJsonObject(), leader, myUuid, true));
            }
        }
        list.getChildren().add(inviteRow());
        list.getChildren().add(leaderTools(party, leader));
        javafx.scene.control.ScrollPane sp = new javafx.scene.control.ScrollPane(list);
        sp.setFitToWidth(true);
        sp.getStyleClass().add("scroll-pane");
        sp.setPrefWidth(360);
        sp.setMinWidth(320);
        return sp;
    }

    /** A member row with live presence: online dot and what they're doing. */
    private Node memberRow(JsonObject m, boolean iAmLeader, String myUuid, boolean invited) {
        String uuid = str(m, "uuid");
        String name = str(m, "name");
        // Missing "online" or "leader" flags count as false.
        boolean online = m.has("online") && m.get("online").getAsBoolean();
        boolean leaderRow = m.has("leader") && m.get("leader").getAsBoolean();

        Label n = new Label(name + (uuid.equals(myUuid) ? " (you)" : ""));
        n.getStyleClass().add("settings-row-label");
        String activity = invited ? "Invited"
                : !online ? "Offline"
                : activityText(str(m, "activity"), str(m, "detail"));
        Label s = new Label(activity);
        s.getStyleClass().add("settings-row-hint");
        VBox labels = new VBox(2, n, s);

        // Head with an online dot in the corner.
        Node head = Heads.head(uuid, name, 34);
        StackPane headStack = new StackPane(head);
        if (!invited) {
            Circle dot = new javafx.scene.shape.Circle(5,
                    online ? javafx.scene.paint.Color.web("#3ecf6e") : javafx.scene.paint.Color.web("#7a7a80"));
            dot.setStroke(javafx.scene.paint.Color.web("#14141a"));
            dot.setStrokeWidth(2);
            StackPane.setAlignment(dot, Pos.BOTTOM_RIGHT);
            headStack.getChildren().add(dot);
        }
        HBox row = new HBox(10, headStack, labels);
        row.setAlignment(Pos.CENTER_LEFT);
        if (leaderRow) {
            Label crown = new Label("♛ Leader");
            crown.setStyle("-fx-text-fill: #ffc53d; -fx-font-weight: bold;");
            row.getChildren().add(crown);
        }
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        row.getChildren().add(grow);

        // Management buttons appear only for the leader and never on the leader's own row.
        // Invitees get just "Cancel", which uses the same kick call as removing a member.
        if (iAmLeader && !uuid.equals(myUuid)) {
            if (!invited) {
                Button transfer = new Button("Make leader");
                transfer.getStyleClass().add("glass-button");
                transfer.setOnAction(e -> act(LauncherSocial.partyTransfer(uuid), name + " leads the party now"));
                row.getChildren().add(transfer);
            }
            Button remove = new Button(invited ? "Cancel" : "Remove");
            remove.getStyleClass().add("danger-ghost-button");
            remove.setOnAction(e -> act(LauncherSocial.partyKick(uuid),
                    invited ? "Invite cancelled" : name + " was removed"));
            row.getChildren().add(remove);
        }
        row.getStyleClass().add("settings-row");
        row.setOpacity(invited ? 0.65 : 1);
        return row;
    }

    /** Human sentence for what a member is doing right now. */
    private static String activityText(String activity, String detail) {
        if (activity == null) return "Online";
        return switch (activity) {
            case "server" -> detail != null ? "Playing on " + detail : "Playing online";
            case "singleplayer" -> "In singleplayer";
            case "menu" -> "In the menus";
            case "launcher" -> "In the launcher";
            default -> detail != null ? detail : "Online";
        };
    }

    // ====================================================== leader tools + sync

    private Node leaderTools(JsonObject party, boolean iAmLeader) {
        VBox card = new VBox(8);
        card.getStyleClass().add("settings-card");
        Label title = new Label(iAmLeader ? "Leader tools" : "Party settings");
        title.getStyleClass().add("settings-card-title");
        card.getChildren().add(title);

        // A "sync" entry that is absent or not an object means the leader is not sharing mods.
        JsonObject sync = party.has("sync") && party.get("sync").isJsonObject()
                ? party.getAsJsonObject("sync") : null;
        LauncherSettings.Data settings = LauncherSettings.get();

        if (iAmLeader) {
            CheckBox shareMods = new CheckBox("Everyone uses my mods");
            // The checkbox reflects server state, not a local setting, so each rebuild resets it
            // to whatever the party currently reports.
            shareMods.setSelected(sync != null);
            Label syncInfo = new Label(sync != null
                    ? "Sharing \"" + str(sync, "profile") + "\" (" + sync.getAsJsonArray("mods").size()
                    + " mods, " + str(sync, "mcVersion") + ")"
                    : "Members get asked to switch their profile to your mods until the party ends.");
            syncInfo.getStyleClass().add("settings-row-hint");
            syncInfo.setWrapText(true);
            shareMods.setOnAction(e -> {
                // Unticking clears sharing by sending a null payload.
                if (!shareMods.isSelected()) {
                    act(LauncherSocial.partySync(null), "Stopped sharing your mods");
                    return;
                }
                Instance profile = host.currentProfile();
                // Sharing needs a selected profile; the tick is undone so the box does not claim a
                // share that never happened.
                if (profile == null) {
                    shareMods.setSelected(false);
                    feedback.setText("Pick a profile on Home first");
                    return;
                }
                // Disabled while the mod list is prepared so a second click cannot start a
                // parallel build.
                shareMods.setDisable(true);
                feedback.setText("Preparing your mod list...");
                java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                    try {
                        return PartyModSync.buildSync(profile, msg -> javafx.application.Platform.runLater(() -> feedback.setText(msg)));
                    } catch (Exception ex) {
                        // Checked exceptions are wrapped so the supplier can throw them and
                        // whenComplete receives the failure in ex.
                        throw new RuntimeException(ex);
                    }
                }).whenComplete((payload, ex) -> javafx.application.Platform.runLater(() -> {
                    shareMods.setDisable(false);
                    if (ex != null) {
                        shareMods.setSelected(false);
                        feedback.setText("Couldn't read your mods: " + ex.getMessage());
                    } else {
                        act(LauncherSocial.partySync(payload), "Shared \"" + profile.name() + "\" with the party");
                    }
                }));
            });
            CheckBox launchTogether = new CheckBox("Launch together - when I press Play, everyone launches");
            // The launch toggles are local preferences, saved as soon as they change, and not sent
            // to the party.
            launchTogether.setSelected(settings.partyLaunchTogether);
            launchTogether.setOnAction(e -> {
                settings.partyLaunchTogether = launchTogether.isSelected();
                LauncherSettings.save(settings);
            });
            card.getChildren().addAll(shareMods, syncInfo, launchTogether);
        } else {
            Label syncInfo = new Label(sync != null
                    ? "The leader shares \"" + str(sync, "profile") + "\" - your launcher asks before switching your mods."
                    : "The leader isn't sharing their mods.");
            syncInfo.getStyleClass().add("settings-row-hint");
            syncInfo.setWrapText(true);
            card.getChildren().add(syncInfo);
            Instance profile = host.currentProfile();
            // The restore button appears only when the current profile is marked as synced to the
            // leader's mods.
            if (profile != null && PartyModSync.isSynced(profile)) {
                Button restore = new Button("Restore my own mods");
                restore.getStyleClass().add("glass-button");
                restore.setOnAction(e -> {
                    restore.setDisable(true);
                    // Restoring runs off the FX thread; progress, success and failure messages are
                    // all posted back with runLater, and success also rebuilds the screen.
                    java.util.concurrent.CompletableFuture.runAsync(() -> {
                        try {
                            PartyModSync.restore(profile, msg -> javafx.application.Platform.runLater(() -> feedback.setText(msg)));
                            javafx.application.Platform.runLater(() -> {
                                feedback.setText("Your mods are back");
                                rebuild();
                            });
                        } catch (Exception ex) {
                            javafx.application.Platform.runLater(() -> feedback.setText("Restore failed: " + ex.getMessage()));
                        }
                    });
                });
                card.getChildren().add(restore);
            }
            CheckBox follow = new CheckBox("Launch when the leader launches");
            follow.setSelected(settings.partyFollowLaunches);
            follow.setOnAction(e -> {
                settings.partyFollowLaunches = follow.isSelected();
                LauncherSettings.save(settings);
            });
            card.getChildren().add(follow);
        }
        return card;
    }

    // ===================================================================== chat

    private javafx.scene.Node chatColumn(JsonObject party) {
        VBox col = new VBox(8);
        Label title = new Label("Party chat");
        title.getStyleClass().add("settings-card-title");
        chatList = new VBox(6);
        chatList.setPadding(new Insets(6));
        if (party.has("chat")) {
            for (JsonElement el : party.getAsJsonArray("chat")) chatList.getChildren().add(chatLine(el.getAsJsonObject()));
        }
        chatScroll = new ScrollPane(chatList);
        chatScroll.setFitToWidth(true);
        chatScroll.getStyleClass().add("scroll-pane");
        VBox.setVgrow(chatScroll, Priority.ALWAYS);
        // Scrolls to the newest message now, and again after the next pulse because the content
        // height is only known once layout has run.
        chatScroll.vvalueProperty().set(1);
        Platform.runLater(() -> chatScroll.setVvalue(1));

        javafx.scene.control.TextField input = new javafx.scene.control.TextField();
        input.setPromptText("Message your party...");
        HBox.setHgrow(input, Priority.ALWAYS);
        Button send = new Button("Send");
        send.getStyleClass().add("primary-button");
        // Shared by the Send button and Enter. Blank or whitespace-only text is ignored, and the
        // field is cleared before the server answers; only an error string is shown.
        Runnable sendNow = () -> {
            String text = input.getText().strip();
            if (text.isEmpty()) return;
            input.clear();
            LauncherSocial.partyChat(text).thenAccept(err -> {
                if (err != null) Platform.runLater(() -> feedback.setText(err));
            });
        };
        send.setOnAction(e -> sendNow.run());
        input.setOnAction(e -> sendNow.run());
        HBox inputRow = new HBox(8, input, send);
        col.getChildren().addAll(title, chatScroll, inputRow);
        col.getStyleClass().add("settings-card");
        return col;
    }

    /**
     * Each chat entry must carry a numeric epoch-millisecond "time". "system" entries become one
     * italic line without a head, and "waypoint" entries tint the body blue.
     */
    private javafx.scene.Node chatLine(JsonObject m) {
        String kind = str(m, "kind");
        String text = str(m, "text");
        String time = TIME.format(java.time.Instant.ofEpochMilli(m.get("time").getAsLong()));
        if ("system".equals(kind)) {
            Label sys = new Label(time + "  " + text);
            sys.setStyle("-fx-text-fill: #9aa0b0; -fx-font-style: italic;");
            sys.setWrapText(true);
            return sys;
        }
        String name = str(m, "name");
        Label who = new Label(name);
        who.setStyle("-fx-font-weight: bold;");
        Label body = new Label(text);
        body.setWrapText(true);
        if ("waypoint".equals(kind)) body.setStyle("-fx-text-fill: #8fb8ff;");
        Label stamp = new Label(time);
        stamp.getStyleClass().add("settings-row-hint");
        VBox textCol = new VBox(1, new HBox(6, who, stamp), body);
        textCol.setMinWidth(0);
        HBox.setHgrow(textCol, Priority.ALWAYS);
        HBox line = new HBox(8, Heads.head(str(m, "from"), name, 22), textCol);
        line.setAlignment(Pos.TOP_LEFT);
        return line;
    }

    // =============================================================== plumbing

    private void act(CompletableFuture<String> action, String ok) {
        feedback.setText("...");
        action.thenAccept(err -> Platform.runLater(() -> {
            feedback.setText(err == null ? ok : err);
            rebuild();
        }));
    }

    private static Label hint(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("settings-row-hint");
        l.setWrapText(true);
        return l;
    }

    /**
     * Missing keys and JSON nulls both read as an empty string, so callers never receive null from
     * here.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * A missing key reads as 0.
     */
    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /**
     * 24-hour hours:minutes in the machine's default time zone.
     */
    private static final java.time.format.DateTimeFormatter TIME =
            java.time.format.DateTimeFormatter.ofPattern("HH:mm", java.util.Locale.ENGLISH)
                    .withZone(java.time.ZoneId.systemDefault());

    /**
     * Lets the view ask the embedding screen for the currently selected profile, which may be null
     * when none is picked.
     */
    public interface Host {
        Instance currentProfile();
    }
}
