/*
 * Shows the other party members as up to three 3-D figures standing behind the local player's
 * pane, and animates their joins, leaves and moves. wrap layers a member stack under the given
 * pane and listens for party events while the lobby is on a scene. Each party change goes through
 * refresh, which compares a key built from each member's uuid, online and leader flags, and calls
 * layoutMembers only when that key differs. layoutMembers keeps one holder per shown member: kept
 * members glide, changed ones get a new slot, and dropped ones go through leave. A new slot
 * fetches the skin and cosmetics in parallel off the FX thread, then builds a dressed viewer on
 * it; the viewer is cached in the static BUILT map, where later rebuilds reuse it and emote events
 * find it.
 */
package net.bravovan.launcher.ui.glass;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.ui.DressedPlayer;
import net.bravovan.launcher.ui.Heads;
import net.bravovan.launcher.ui.NameTag;

public final class PartyLobby {

    /**
     * Only the first three members in party order get a holder; STEPS has one offset for each of
     * these positions.
     */
    private static final int SHOWN_3D = 3;
    // Horizontal offsets of the shown members, in multiples of step().
    private static final double[] STEPS = {1.0, -1.0, 1.75};
    private static final int MAX_MEMBERS = 8;
    /** 3-D viewers are expensive, so they're built once and looked up on rebuild. */
    private static final Map<String, Node> BUILT = new HashMap<>();
    /**
     * Uuids whose viewer has already waved; static, so it is shared by every lobby instance, and a
     * uuid is removed when its member leaves so that rejoining waves again.
     */
    private static final Set<String> GREETED = new HashSet<>();

    private final StackPane me;
    private final StackPane behind = new StackPane();
    private final StackPane root = new StackPane();
    /**
     * Key of the last laid-out member list. It starts empty, which equals the key of an empty
     * list, so a first refresh with no other members skips layout.
     */
    private String lastKey = "";

    // Persistent member holders so moves (joins/leaves shift sides) GLIDE
    // instead of being rebuilt and popping.
    private final Map<String, StackPane> holders = new LinkedHashMap<>();
    /**
     * The "online:leader" state each holder's slot was built for; a mismatch forces the slot to be
     * rebuilt.
     */
    private final Map<String, String> holderState = new HashMap<>();

    private static void greet(String uuid, Node viewer) {
        // Set.add returns false for a uuid already present, so each member waves at most once
        // until layoutMembers forgets it.
        if (viewer == null || !GREETED.add(uuid)) return;
        PlayerEntrance.wave(viewer);
    }
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6)).build();

    private PartyLobby(StackPane me) { this.me = me; }

    public static Node wrap(StackPane me) { return new PartyLobby(me).build(); }

    private Node build() {
        behind.setMinSize(0, 0);
        // Only the member figures themselves take mouse events, not the empty area of the stack.
        behind.setPickOnBounds(false);
        // Later children paint on top, so the local player's pane stays in front of the members.
        root.getChildren().addAll(behind, me);
        // Members sit on a width-dependent STEP, so re-place them whenever
        // the width changes.
        root.widthProperty().addListener((o, oldW, newW) -> placeMembers());
        root.setMinHeight(0);
        VBox.setVgrow(root, Priority.ALWAYS);

        // "party" and "party_refresh" re-read the member list; "party_emote" plays the named emote
        // on every cached viewer whose uuid matches "from".
        Consumer<LauncherSocial.PartyEvent> listener = evt -> {
            if (evt.type().equals("party") || evt.type().equals("party_refresh"))
                refresh();
            else if (evt.type().equals("party_emote") && evt.data() != null
                    && evt.data().has("from") && evt.data().has("name")) {
                // Dashes are stripped on both sides and case is ignored, so dashed and undashed
                // forms of the same uuid match.
                String from = evt.data().get("from").getAsString().replace("-", "");
                for (var entry : BUILT.entrySet())
                    if (entry.getKey().replace("-", "").equalsIgnoreCase(from))
                        EmoteWheel.play(entry.getValue(),
                                evt.data().get("name").getAsString());
            }
        };
        // The listener is registered only while root sits in a scene, so a lobby taken out of the
        // window stops reacting, and one put back subscribes again.
        root.sceneProperty().addListener((obs, old, scene) -> {
            if (scene == null) LauncherSocial.removePartyListener(listener);
            else LauncherSocial.addPartyListener(listener);
        });
        // Lays out the current party right away instead of waiting for the first event.
        refresh();
        return root;
    }

    private record Member(String uuid, String name, boolean online, boolean leader) {}

    /**
     * Returns every member except the local player, in party order; that order decides who gets a
     * slot and where.
     */
    private List<Member> others() {
        List<Member> out = new ArrayList<>();
        // Test hook: renders synthetic members from a system property
        // instead of the real party. Format: name:uuid,...
        String tour = System.getProperty("velo.tourParty");
        // Each token must split into exactly two parts or it is skipped; the first valid token is
        // the leader and all are online, e.g. "a:1,bad,b:2" gives leader a and member b.
        if (tour != null) {
            int i = 0;
            for (String token : tour.split(",")) {
                String[] parts = token.split(":");
                if (parts.length == 2)
                    out.add(new Member(parts[1], parts[0], true, i++ == 0));
            }
            return out;
        }
        JsonObject party = LauncherSocial.party();
        String mine = LauncherSocial.myUuid();
        // No party or no member list yields an empty list, which makes layoutMembers send every
        // holder off stage.
        if (party == null || !party.has("members")) return out;
        String leader = party.has("leader") ? party.get("leader").getAsString() : "";
        for (JsonElement e : party.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            String uuid = str(m, "uuid");
            // Entries without a uuid and the local player's own entry (exact string match) are
            // skipped.
            if (uuid.isEmpty() || uuid.equals(mine)) continue;
            out.add(new Member(uuid, str(m, "name"),
                    m.has("online") && m.get("online").getAsBoolean(),
                    uuid.equals(leader)));
        }
        return out;
    }

    private List<JsonObject> invited() {
        List<JsonObject> out = new ArrayList<>();
        JsonObject party = LauncherSocial.party();
        if (party == null || !party.has("invited")) return out;
        for (JsonElement e : party.getAsJsonArray("invited"))
            out.add(e.getAsJsonObject());
        return out;
    }

    private void refresh() {
        List<Member> others = others();
        StringBuilder key = new StringBuilder();
        for (Member m : others)
            key.append(m.uuid()).append(m.online()).append(m.leader()).append(';');
        if (key.toString().equals(lastKey)) return;   // no change -> keep the current layout
        lastKey = key.toString();
        layoutMembers(others);
    }

    /** Horizontal step between member positions, derived from the lobby width. */
    private double step() {
        double w = root.getWidth();
        double half = w / 2;
        // Before the first layout pass the width is 0, so a default step of 180 is used.
        if (half <= 0) return 180;
        // Clamped so members stay spread out on narrow launcher widths
        // without drifting too far on wide ones.
        return Math.max(120, Math.min(200, (half - 100) / 1.75));
    }

    private void placeMembers() {
        double step = step();
        // Offsets follow child order in behind, e.g. a step of 171.4 puts children at 171.4,
        // -171.4 and 300; children past the third are left where they are.
        int count = Math.min(behind.getChildren().size(), STEPS.length);
        for (int i = 0; i < count; i++)
            behind.getChildren().get(i).setTranslateX(STEPS[i] * step);
    }

    private void layoutMembers(List<Member> others) {
        int shown = Math.min(SHOWN_3D, others.size());
        var keep = new java.util.HashSet<String>();
        for (int i = 0; i < shown; i++) keep.add(others.get(i).uuid());
        // Members no longer shown leave the stage.
        for (var e : new ArrayList<>(holders.entrySet()))
            if (!keep.contains(e.getKey())) {
                holders.remove(e.getKey());
                holderState.remove(e.getKey());
                GREETED.remove(e.getKey());
                // The holder stays in behind until its exit animation has finished.
                leave(e.getKey(), e.getValue());
            }

        double step = step();
        for (int i = 0; i < shown; i++) {
            Member m = others.get(i);
            // e.g. "true:false" for an online member who is not the leader.
            String state = m.online() + ":" + m.leader();
            StackPane holder = holders.get(m.uuid());
            if (holder != null && state.equals(holderState.get(m.uuid()))) {
                // Kept member, same look -> just glide to the new position.
                var move = new javafx.animation.TranslateTransition(
                        javafx.util.Duration.millis(420), holder);
                move.setToX(STEPS[i] * step);
                move.setInterpolator(javafx.animation.Interpolator
                        .SPLINE(0.2, 0.9, 0.25, 1.0));
                move.play();
            } else {
                // Only a newly created holder counts as arriving; a status change rebuilds the
                // slot without the entrance animation.
                boolean arriving = holder == null;
                if (holder == null) {
                    holder = new StackPane();
                    holder.setMaxWidth(220);
                    holder.setMinSize(0, 0);
                    holder.setPickOnBounds(false);
                    StackPane.setAlignment(holder, Pos.BOTTOM_CENTER);
                    holders.put(m.uuid(), holder);
                    behind.getChildren().add(holder);
                }
                holder.setTranslateX(STEPS[i] * step);
                holder.getChildren().setAll(memberSlot(m, i, arriving));
                holderState.put(m.uuid(), state);
            }
        }
        // Position is managed by the holder's translate; the slot itself just
        // fills its holder.
    }

    /**
     * The member waves, then 1.5 s later fades and slides 60 px outward, and finally the holder is
     * removed from behind.
     */
    private void leave(String uuid, StackPane holder) {
        var viewer = BUILT.get(uuid);
        // Leavers wave goodbye before they go.
        PlayerEntrance.wave(viewer);
        // Drift off toward the side the member stands on.
        double dir = holder.getTranslateX() >= 0 ? 1 : -1;
        var fade = new javafx.animation.FadeTransition(
                javafx.util.Duration.millis(420), holder);
        fade.setToValue(0);
        var slide = new javafx.animation.TranslateTransition(
                javafx.util.Duration.millis(520), holder);
        slide.setByX(60 * dir);
        slide.setInterpolator(javafx.animation.Interpolator.EASE_IN);
        // Let the wave land before the exit so both read as one gesture.
        javafx.animation.ParallelTransition out =
                new javafx.animation.ParallelTransition(fade, slide);
        out.setDelay(javafx.util.Duration.millis(1500));
        out.setOnFinished(e -> behind.getChildren().remove(holder));
        out.play();
    }

    /**
     * One party member: name tag and status above the 3-D figure; the 2-D
     * head is only a fallback when no skin could be fetched.
     */
    private Node memberSlot(Member m, int index, boolean arriving) {
        StackPane model = new StackPane();
        model.setMinSize(0, 0);
        VBox.setVgrow(model, Priority.ALWAYS);
        // Name tag and status above the model.
        Node tag = NameTag.other(m.name());
        // Leader takes priority over online state, so an offline leader still shows LEADER.
        Label role = new Label(m.leader() ? "LEADER" : (m.online() ? "READY" : "OFFLINE"));
        role.getStyleClass().add("lobby-status");
        if (m.leader()) role.getStyleClass().add("lobby-status-leader");
        VBox slot = new VBox(4, tag, role, model);
        slot.setAlignment(Pos.BOTTOM_CENTER);
        slot.setMinWidth(0);
        slot.setPrefWidth(220);
        slot.setMaxWidth(240);
        slot.setMinHeight(0);
        // Later indexes are smaller and lower, e.g. index 2 gets scale 0.76 and a 30 px drop.
        double scale = index == 0 ? 0.84 : 0.76;
        slot.setScaleX(scale);
        slot.setScaleY(scale);
        slot.setTranslateY(18 + index * 6);
        slot.setOpacity(m.online() ? 1.0 : 0.55);
        // A higher view order renders further back, so index 0 is in front of 1 and 2.
        slot.setViewOrder(1 + index);
        var cached = BUILT.get(m.uuid());
        if (cached != null) {
            // A cached viewer may still sit in an older slot's model pane; a node can have only
            // one parent, so it is detached first.
            if (cached.getParent() instanceof Pane old) old.getChildren().remove(cached);
            model.getChildren().setAll(cached);
        } else {
            // A skeleton placeholder shows until the skin and cosmetics arrive.
            model.getChildren().setAll(net.bravovan.launcher.ui.Skeleton.player());
        CompletableFuture<byte[][]> face = CompletableFuture
                    .supplyAsync(() -> {
                        // A null result is retried once after 2 s; an interrupt during that wait
                        // gives null.
                        byte[][] f = net.bravovan.launcher.sandbox.RemoteSkins.fetch(m.uuid());
                        if (f == null) {
                            try { Thread.sleep(2000); } catch (InterruptedException ex) {
                                return null; }
                            f = net.bravovan.launcher.sandbox.RemoteSkins.fetch(m.uuid());
                        }
                        return f;
                    }, Executors.newVirtualThreadPerTaskExecutor())
                    .exceptionally(e -> null);
        CompletableFuture<JsonObject> cos = CompletableFuture.supplyAsync(
                    () -> look(m.uuid()), Executors.newVirtualThreadPerTaskExecutor())
                    .exceptionally(e -> null);
        // thenCombine waits for both fetches; the viewer is built on the FX thread through
        // runLater.
        face.thenCombine(cos, (f, c) -> new Object[]{f, c}).thenAccept(pair ->
                    Platform.runLater(() -> {
                        byte[][] f = (byte[][]) pair[0];
                        JsonObject c = (JsonObject) pair[1];
                        if (f == null) { showViewer(model, m, null); return; }
                        DressedPlayer.buildOther(
                                new net.bravovan.launcher.auth.SkinFetcher.SkinData(f[0], f[1][0] == 1),
                                str(c, "capeId").isEmpty() ? null : str(c, "capeId"),
                                str(c, "wingsId").isEmpty() ? null : str(c, "wingsId"),
                                str(c, "auraId").isEmpty() ? null : str(c, "auraId"),
                                v -> showViewer(model, m, v));
                    }));
        }
        return finishSlot(slot, m, index, arriving);
    }

    private void showViewer(StackPane model, Member m, Node viewer) {
        if (viewer == null) {
            // With no viewer, a 96 px head is shown, padded 60 px up from the bottom.
            var head = Heads.head(m.uuid(), m.name(), 96);
            var face = new StackPane(head);
            face.setAlignment(Pos.BOTTOM_CENTER);
            face.setPadding(new javafx.geometry.Insets(0, 0, 60, 0));
            model.getChildren().setAll(face);
            return;
        }
        // A zero minimum size lets the viewer shrink with the slot.
        if (viewer instanceof javafx.scene.layout.Region r) r.setMinSize(0, 0);
        // Pull the viewer's camera back 20% so the figure fits the party
        // card. Viewers are cached per member, so this frames once.
        if (viewer.getProperties().get("velo.camera")
                instanceof javafx.scene.PerspectiveCamera cam)
            cam.setTranslateZ(cam.getTranslateZ() * 1.2);
        // Cached before being shown, so later rebuilds reuse it and emote events can find it.
        BUILT.put(m.uuid(), viewer);
        model.getChildren().setAll(viewer);
        // Behind members ARRIVE rather than appear: the 3-D build finishes
        // after the slot animation, so without this they just pop into place.
        viewer.setOpacity(0);
        viewer.setTranslateY(24);
        var fade = new javafx.animation.FadeTransition(
                javafx.util.Duration.millis(360), viewer);
        fade.setToValue(1);
        var rise = new javafx.animation.TranslateTransition(
                javafx.util.Duration.millis(520), viewer);
        rise.setToY(0);
        rise.setInterpolator(javafx.animation.Interpolator.SPLINE(0.2, 0.9, 0.2, 1.0));
        javafx.animation.ParallelTransition in =
                new javafx.animation.ParallelTransition(fade, rise);
        // The greeting runs after the rise; GREETED makes repeated calls for the same uuid do
        // nothing.
        in.setOnFinished(e -> greet(m.uuid(), viewer));
        in.play();
    }

    /**
     * POSTs {"uuids":[uuid],"includeOnline":true} and returns the first entry of "users". A
     * non-200 status, a missing or empty "users" array, or any exception gives null.
     */
    private static JsonObject look(String uuid) {
        try {
            JsonObject body = new JsonObject();
            JsonArray ids = new JsonArray();
            ids.add(uuid);
            body.add("uuids", ids);
            body.addProperty("includeOnline", true);
            HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(
                            URI.create(LauncherSocial.baseUrl() + "/v1/cosmetics/of"))
                            .timeout(Duration.ofSeconds(8))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) return null;
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (!json.has("users")) return null;
            for (JsonElement user : json.getAsJsonArray("users")) return user.getAsJsonObject();
            return null;
        } catch (Exception failed) {
            return null;
        }
    }

    private Node finishSlot(VBox slot, Member m, int index, boolean arriving) {
        // A slot that is not arriving keeps the opacity memberSlot gave it, and gets no entrance
        // animation and no tooltip.
        if (!arriving) { slot.setTranslateX(0); return slot; }
        // The wave starts only after the slot has arrived and the 3-D viewer
        // exists -> the gesture reads as the member's entrance.
        var built = BUILT.get(m.uuid());
        // A viewer cached from an earlier appearance waves after 500 ms. Otherwise showViewer
        // greets once the new viewer has risen.
        if (built != null) {
            var later = new javafx.animation.PauseTransition(
                    javafx.util.Duration.millis(500));
            later.setOnFinished(e -> greet(m.uuid(), built));
            later.play();
        }
        slot.setOpacity(0);
        // Stagger entrances so several arrivals at once read as a wave
        // instead of one blend.
        double from = index % 2 == 0 ? 40 : -40;
        slot.setTranslateX(from);
        // Fades back to the same opacity memberSlot set for online or offline members.
        double target = m.online() ? 1.0 : 0.55;
        var fade = new javafx.animation.FadeTransition(
                javafx.util.Duration.millis(320), slot);
        fade.setToValue(target);
        var slide = new javafx.animation.TranslateTransition(
                javafx.util.Duration.millis(480), slot);
        slide.setToX(0);
        slide.setInterpolator(javafx.animation.Interpolator.SPLINE(0.2, 0.9, 0.2, 1.0));
        var in = new javafx.animation.ParallelTransition(fade, slide);
        in.setDelay(javafx.util.Duration.millis(80 * index));
        in.play();
        Tooltip.install(slot, new Tooltip(m.name()
                + (m.online() ? "" : " (offline)")));
        return slot;
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null, so callers can test with
     * isEmpty.
     */
    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull()
                ? o.get(k).getAsString() : "";
    }
}
