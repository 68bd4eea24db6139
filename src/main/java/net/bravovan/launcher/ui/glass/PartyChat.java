/*
 * Builds a glass card with the current party's chat transcript, a Leave button and a one-line
 * composer. build wires the controls and subscribes to party events only while the card is in a
 * scene. Each event calls refresh, which reads messages(), decides whether to rebuild or append,
 * and animates only the appended lines. The fields shownParty, shownCount and shownLast persist
 * between refreshes so refresh can tell new messages from ones already on screen. A system
 * property switches the card to fixed sample messages for the party tour.
 */
package net.bravovan.launcher.ui.glass;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.ui.Icons;

/**
 * Live party chat card. New messages animate in and you can send; only
 * visible while you're in a party (or during the party tour).
 */
public final class PartyChat {

    /** How many of the latest messages are shown. */
    private static final int KEEP = 40;

    private final VBox card = new VBox(8);
    private final VBox lines = new VBox(6);
    private final ScrollPane scroll = new ScrollPane(lines);
    private final javafx.scene.control.Label title = new javafx.scene.control.Label("Party chat");
    /**
     * Count of messages already rendered; -1 means nothing is shown, which forces a rebuild.
     */
    private int shownCount = -1;
    /**
     * Party id the rendered lines belong to; a different id forces a rebuild.
     */
    private String shownParty = "";
    /** The newest message rendered, used to find where new ones start once the list is capped. */
    private JsonObject shownLast;

    private PartyChat() {}

    /**
     * Each call builds an independent card with its own state and listener.
     */
    public static Node create() {
        return new PartyChat().build();
    }

    private Node build() {
        title.getStyleClass().add("panel-title");
        javafx.scene.control.Button leave = new javafx.scene.control.Button("Leave");
        leave.setGraphic(Icons.icon("logout", 12, Color.web("#FF8A8F"), 2.2));
        leave.getStyleClass().addAll("danger-ghost-button", "party-chat-leave");
        leave.setMinWidth(Region.USE_PREF_SIZE);
        // The button is disabled while the request runs. It is re-enabled on the FX thread, and
        // any error string is shown as a toast.
        leave.setOnAction(e -> {
            leave.setDisable(true);
            LauncherSocial.partyLeave().thenAccept(err -> Platform.runLater(() -> {
                leave.setDisable(false);
                if (err != null) {
                    net.bravovan.launcher.ui.Toasts.show(leave, "warning", "#FF6B6F", err);
                }
            }));
        });
        Region sp = new Region();
        javafx.scene.layout.HBox.setHgrow(sp, Priority.ALWAYS);
        javafx.scene.layout.HBox top = new javafx.scene.layout.HBox(8, title, sp, leave);
        top.setAlignment(Pos.CENTER_LEFT);

        lines.setPadding(new Insets(2));
        lines.setFillWidth(true);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("edge-to-edge");
        scroll.setPrefHeight(150);
        // Small floor, but the card can fill a taller row and the
        // transcript grows with it.
        scroll.setMinHeight(54);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        // Any growth of the transcript scrolls to the bottom, so the newest line stays in view.
        lines.heightProperty().addListener((o, a, b) -> scroll.setVvalue(1.0));

        javafx.scene.control.TextField input = new javafx.scene.control.TextField();
        input.setPromptText("Message your party...");
        input.getStyleClass().add("party-chat-input");
        javafx.scene.layout.HBox.setHgrow(input, Priority.ALWAYS);
        javafx.scene.control.Button send = new javafx.scene.control.Button();
        send.setGraphic(Icons.icon("send", 14, Color.WHITE, 2.2));
        send.getStyleClass().setAll("button", "party-chat-send");
        // Blank input is ignored. The field clears before the send completes, and a returned error
        // replaces the prompt text instead of showing a toast.
        Runnable go = () -> {
            String text = input.getText().strip();
            if (text.isEmpty()) return;
            input.clear();
            LauncherSocial.partyChat(text).thenAccept(err -> {
                if (err != null) Platform.runLater(() -> input.setPromptText(err));
            });
        };
        send.setOnAction(e -> go.run());
        input.setOnAction(e -> go.run());
        // Keep the send row a fixed one-line strip.
        input.setMinHeight(34);
        input.setPrefHeight(34);
        input.setMaxHeight(34);
        javafx.scene.layout.HBox rowBox = new javafx.scene.layout.HBox(6, input, send);
        rowBox.setAlignment(Pos.CENTER);
        rowBox.setMinHeight(34);
        rowBox.setFillHeight(false);
        card.getChildren().addAll(top, scroll, rowBox);
        card.setPadding(new Insets(16));
        card.getStyleClass().addAll("glass-panel", "party-chat");
        // The transcript grows (scrolls) with the card, the composer stays
        // one line.
        card.setMinHeight(150);
        card.setMaxHeight(270);
        VBox.setVgrow(card, Priority.ALWAYS);
        Glass.install(card, 24);

        Consumer<LauncherSocial.PartyEvent> onEvent = ev -> refresh();
        // The listener is added when the card enters a scene and removed when it leaves, so a
        // detached card stops refreshing. Both calls use the same Consumer instance, so removal
        // matches.
        card.sceneProperty().addListener((o, a, sc) -> {
            if (sc == null) LauncherSocial.removePartyListener(onEvent);
            else LauncherSocial.addPartyListener(onEvent);
        });

        // Fills the card once before any event arrives.
        refresh();
        return card;
    }

    private static boolean tour() {
        return System.getProperty("velo.tourParty") != null;
    }

    private java.util.List<JsonObject> messages() {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        // Tour mode returns four fixed chat entries 9 s apart. The first is stamped 51 s ago,
        // because now starts 60 s back and is incremented before each use.
        if (tour()) {
            String[][] t = {
                    {"Notch", "069a79f444e94726a5befca90e38aaf5", "ready when you are"},
                    {"jeb_", "853c80ef3c3749fdaa49938b674adae6", "bring the sheep"},
                    {"", "me", "launching LuckySMP in 10s"},
                    {"Notch", "069a79f444e94726a5befca90e38aaf5", "gg let's go"},
            };
            long now = System.currentTimeMillis() - 60000;
            for (String[] m : t) {
                JsonObject o = new JsonObject();
                o.addProperty("kind", "chat");
                o.addProperty("name", m[0]);
                o.addProperty("from", m[1]);
                o.addProperty("text", m[2]);
                o.addProperty("time", now += 9000);
                out.add(o);
            }
            return out;
        }
        JsonObject p = LauncherSocial.party();
        if (p != null && p.has("chat")) {
            for (var e : p.getAsJsonArray("chat")) out.add(e.getAsJsonObject());
        }
        // Keeps only the last KEEP entries; for example, 55 messages yields the entries at indices
        // 15 to 54.
        return out.size() > KEEP ? out.subList(out.size() - KEEP, out.size()) : out;
    }

    private void refresh() {
        JsonObject p = LauncherSocial.party();
        // Outside a party the card is hidden and unmanaged, so it takes no layout space; its lines
        // are cleared and shownCount is reset.
        boolean inParty = tour() || p != null;
        card.setVisible(inParty);
        card.setManaged(inParty);
        if (!inParty) {
            lines.getChildren().clear();
            shownCount = -1;
            return;
        }
        // A party without an id uses an empty id.
        String id = tour() ? "tour" : (p.has("id") ? p.get("id").getAsString() : "");
        java.util.List<JsonObject> msgs = messages();
        // Rebuilds when the party changed, nothing was shown, or the list shrank. Otherwise the
        // cap may have dropped old entries, so the last shown message is located again by JSON
        // value equality. For example, with 40 shown and two new arrivals, it now sits at index
        // 37, so rendering starts at 38.
        boolean fresh = !id.equals(shownParty) || shownCount < 0 || msgs.size() < shownCount;
        if (fresh) {
            lines.getChildren().clear();
            shownParty = id;
            shownCount = 0;
        } else if (shownLast != null) {
            int at = msgs.lastIndexOf(shownLast);
            if (at >= 0) shownCount = at + 1;
        }
        for (int i = shownCount; i < msgs.size(); i++) {
            Node bubble = line(msgs.get(i));
            lines.getChildren().add(bubble);
            // Lines from a rebuild appear at once; only appended lines fade in and rise 10 px.
            if (!fresh) {
                bubble.setOpacity(0);
                bubble.setTranslateY(10);
                FadeTransition f = new FadeTransition(Duration.millis(220), bubble);
                f.setToValue(1);
                TranslateTransition t = new TranslateTransition(Duration.millis(260), bubble);
                t.setToY(0);
                f.play();
                t.play();
            }
        }
        shownCount = msgs.size();
        shownLast = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
        // Shows a placeholder when nothing is rendered, with shownCount 0. Once real lines follow
        // it, the second branch removes the placeholder.
        if (lines.getChildren().isEmpty()) {
            javafx.scene.control.Label empty = new javafx.scene.control.Label("Say hi to your party.");
            empty.getStyleClass().add("home-card-empty");
            lines.getChildren().add(empty);
            shownCount = 0;
        } else if (lines.getChildren().getFirst() instanceof javafx.scene.control.Label l
                && l.getStyleClass().contains("home-card-empty") && lines.getChildren().size() > 1) {
            lines.getChildren().removeFirst();
        }
        // Without a party object, as in tour mode, the member count defaults to 4.
        long members = (p != null && p.has("members")) ? p.getAsJsonArray("members").size() : 4L;
        title.setText("Party chat \u00b7 " + members);
    }

    /** Chat lines get a head + name column (your own sit on the right);
     *  system lines are plain wrapped text. */
    private Node line(JsonObject m) {
        // A line counts as mine when from is the literal "me" or the signed-in uuid; it gets a
        // right-aligned bubble with no head or name. Other chat lines get a 22 px head beside a
        // name stacked above the bubble.
        String kind = str(m, "kind");
        String text = str(m, "text");
        if ("system".equals(kind)) {
            javafx.scene.control.Label sys = new javafx.scene.control.Label(text);
            sys.getStyleClass().add("party-chat-system");
            sys.setWrapText(true);
            return sys;
        }
        String from = str(m, "from");
        boolean mine = "me".equals(from) || from.equals(LauncherSocial.myUuid());
        // Fit-to-content, not full-width: a rect fill only spans the bubble
        // when maxWidth gives it a reason to.
        javafx.scene.control.Label bubble = new javafx.scene.control.Label(text);
        bubble.setWrapText(true);
        bubble.getStyleClass().add(mine ? "party-bubble-mine" : "party-bubble");
        bubble.setMaxWidth(200);
        if (mine) {
            javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(bubble);
            row.setAlignment(Pos.CENTER_RIGHT);
            return row;
        }
        javafx.scene.control.Label name = new javafx.scene.control.Label(str(m, "name"));
        name.getStyleClass().add("party-chat-name");
        VBox col = new VBox(2, name, bubble);
        // A minimum width of 0 lets the column shrink, so the bubble wraps instead of overflowing
        // the row.
        col.setMinWidth(0);
        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(8,
                net.bravovan.launcher.ui.Heads.head(from, str(m, "name"), 22), col);
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    private static String str(JsonObject o, String k) {
        // A missing key, a JSON null or a null object all yield an empty string, so callers never
        // handle null.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
}
