/*
 * Builds the launcher's Discover section: a heading, then a wrapping grid or a sideways-scrolling
 * row of cards filled from three store calls made on a virtual thread. build shows skeleton
 * placeholders at once, then on the FX thread swaps them for partner cards, friend-world cards and
 * public-world cards. Public worlds already listed as friend worlds are dropped. Partner cards the
 * backend reports offline ping the server directly through pingLocally, and may switch to the live
 * player count and favicon. Each card's button hands its target to the launcher's Joiner, and any
 * failed store call just adds no cards.
 */
package net.bravovan.launcher.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.concurrent.Executors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import net.bravovan.launcher.social.StoreApi;

/**
 * Velo Discover: partner servers, friends' Velo-hosted worlds and
 * public worlds the player can join with one click, loaded in the
 * background:
 *
 *   - partners  -> join the server address.
 *   - worlds    -> join by world id and version.
 *   - public    -> the same world id; "ask to join" worlds ask the
 *                  host first, and full worlds grey out.
 */
public final class DiscoverView {

    /**
     * Only static factories are offered, so the constructor is private.
     */
    private DiscoverView() {}

    /** Join actions supplied by the launcher. */
    public interface Joiner {
        /**
         * The pressed button is passed along with the address so the launcher can act on the same
         * control the player clicked.
         */
        void server(String address, Button buttonToSpin);
        /**
         * Worlds are joined by id plus version string, both read from the world's JSON when the
         * button is pressed.
         */
        void world(String id, String version, Button buttonToSpin);
        /** Open the wardrobe focused on a store item (card rewards). */
        default void preview(String itemId) {}
    }

    /**
     * The Discover section plus the network fetches it fires.
     * Skeletons show immediately, so it never blocks navigation.
     * The row variant scrolls horizontally.
     */
    public static Node build(Joiner joiner) {
        return build(joiner, false);
    }

    /**
     * Returns the finished layout at once with skeleton cards in it. The three fetches complete
     * later and rebuild the card list in place, so the caller never waits on the network.
     */
    public static Node build(Joiner joiner, boolean horizontalRow) {
        VBox out = new VBox(12);
        Label heading = new Label("Discover");
        heading.getStyleClass().add("t-title-sm");
        Label subtitle = new Label("Partner servers and worlds hosted with Velo - no IPs, no port forwarding");
        subtitle.getStyleClass().add("t-muted");
        out.getChildren().add(new VBox(2, heading, subtitle));

        // HBox for the single-row variant, FlowPane for the wrapping grid; both use 12px gaps
        // between cards.
        Pane grid = horizontalRow ? new HBox(12) : new FlowPane(12, 12);
        if (horizontalRow) {
            // One row that scrolls sideways; the viewport height
            // follows the row's height.
            ScrollPane strip = new ScrollPane(grid);
            // Fit-to-height stays off and both viewport heights are bound to the row's height, so
            // the strip is exactly as tall as the cards and can never clip them; the vertical bar
            // is never needed.
            strip.setFitToHeight(false);
            strip.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            strip.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            strip.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
            strip.prefViewportHeightProperty().bind(grid.heightProperty());
            strip.minViewportHeightProperty().bind(grid.heightProperty());
            out.getChildren().add(strip);
        } else {
            out.getChildren().add(grid);
        }
        // Placeholders sized 340x132, three for the row and two for the grid; the clear() in the
        // callback removes them once the fetches are done.
        grid.getChildren().add(Skeleton.grid(horizontalRow ? 3 : 2, 340, 132));

        // The three calls run one after another on a single virtual thread. Each goes through
        // quietly, so a failing endpoint leaves null in its slot instead of failing the whole
        // future; the callback reads the array by index as partners, friends, public.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            com.google.gson.JsonObject partners = quietly(StoreApi::partners);
            com.google.gson.JsonObject friends = quietly(net.bravovan.launcher.social.StoreApi::joinableWorlds);
            com.google.gson.JsonObject open = quietly(net.bravovan.launcher.social.StoreApi::publicWorlds);
            return new com.google.gson.JsonObject[]{partners, friends, open};
        }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(r -> javafx.application.Platform.runLater(() -> {
            grid.getChildren().clear();
            // A null slot (failed call) or a response without the expected key skips that section
            // entirely.
            if (r[0] != null && r[0].has("partners")) {
                for (var el : r[0].getAsJsonArray("partners")) {
                    var p = el.getAsJsonObject();
                    var join = new Button("Join");
                    join.getStyleClass().add("primary-button");
                    // The handler reads the address from the partner JSON at click time and passes
                    // this card's own button to the Joiner.
                    join.setOnAction(e -> joiner.server(p.get("address").getAsString(), join));
                    grid.getChildren().add(partnerCard(p, join, joiner));
                }
            }
            // Friend-world ids are remembered so the public pass below skips them: a world in both
            // lists appears once, as a FRIEND card.
            Set<String> shownWorlds = new java.util.HashSet<>();
            if (r[1] != null && r[1].has("worlds")) {
                for (var el : r[1].getAsJsonArray("worlds")) {
                    var w = el.getAsJsonObject();
                    shownWorlds.add(w.get("id").getAsString());
                    var join = new Button("Join");
                    join.getStyleClass().add("primary-button");
                    join.setOnAction(e -> joiner.world(
                            w.get("id").getAsString(),
                            w.get("version").getAsString(), join));
                    // Meta line example: version "V" with 3 guests gives "V  ·  3 playing".
                    grid.getChildren().add(card("FRIEND", "#3ddc97",
                            w.get("name").getAsString(),
                            "Hosted by " + w.get("hostName").getAsString(),
                            w.get("version").getAsString() + "  ·  " + w.get("guests").getAsInt() + " playing",
                            join));
                }
            }
            if (r[2] != null && r[2].has("worlds")) {
                for (var el : r[2].getAsJsonArray("worlds")) {
                    var w = el.getAsJsonObject();
                    if (shownWorlds.contains(w.get("id").getAsString())) {
                        continue;
                    }
                    // full is true when guests reach maxPlayers, e.g. 8 of 8. Full wins the label
                    // ("Full", disabled), but an ask world still gets the ghost style.
                    boolean ask = w.get("ask").getAsBoolean();
                    boolean full = w.get("guests").getAsInt() >= w.get("maxPlayers").getAsInt();
                    var join = new Button(full ? "Full" : ask ? "Ask to join" : "Join");
                    join.getStyleClass().add(ask ? "ghost-button" : "primary-button");
                    join.setDisable(full);
                    // An ask world first disables the button, shows "Asking..." and calls askWorld
                    // on a virtual thread. If the host allows it, the button is re-enabled with a
                    // direct join handler; otherwise it stays disabled and shows "Asked the host"
                    // or the StoreError message.
                    join.setOnAction(e -> {
                        if (ask) {
                            join.setDisable(true);
                            join.setText("Asking...");
                            java.util.concurrent.CompletableFuture.runAsync(() -> {
                                String result;
                                boolean allowed = false;
                                try {
                                    var res = net.bravovan.launcher.social.StoreApi.askWorld(
                                            w.get("id").getAsString());
                                    allowed = res.get("allowed").getAsBoolean();
                                    result = allowed
                                            ? "Let in - press Join" : "Asked the host";
                                } catch (net.bravovan.launcher.social.StoreApi.StoreError err) {
                                    result = err.getMessage();
                                }
                                // Effectively-final copies so the runLater lambda can capture the
                                // outcome.
                                String shown = result;
                                boolean letIn = allowed;
                                javafx.application.Platform.runLater(() -> {
                                    join.setText(shown);
                                    if (letIn) {
                                        // Replacing the handler means the next press joins instead
                                        // of asking again.
                                        join.setOnAction(ev -> joiner.world(w.get("id").getAsString(),
                                                w.get("version").getAsString(), join));
                                        join.setDisable(false);
                                    }
                                });
                            }, Executors.newVirtualThreadPerTaskExecutor());
                        } else {
                            joiner.world(w.get("id").getAsString(),
                                    w.get("version").getAsString(), join);
                        }
                    });
                    // The cast relies on card returning a VBox whose last child is the bottom
                    // HBox; the flag insertion below depends on that shape.
                    var publicCard = (VBox) card("PUBLIC", "#5aa9ff",
                            w.get("name").getAsString(),
                            text(w, "description", "Hosted by " + w.get("hostName").getAsString()),
                            w.get("version").getAsString() + "  ·  " + w.get("guests").getAsInt() + "/"
                                    + w.get("maxPlayers").getAsInt() + " playing", join);
                    // A flag drops into the meta row for reporting.
                    var report = new javafx.scene.control.MenuButton();
                    report.setGraphic(Icons.icon("flag", 14, Color.web("#A9A9B3")));
                    report.getStyleClass().add("ghost-button");
                    report.setTooltip(new Tooltip("Report this world"));
                    // Each pair is the reason code sent to the store and the label shown in the
                    // menu.
                    for (String[] reason : new String[][]{
                            {"inappropriate", "Inappropriate"}, {"harassment", "Harassment or hate"},
                            {"cheating", "Cheating"}, {"scam", "Scam"}, {"spam", "Spam"},
                            {"other", "Something else"}}) {
                        var item = new javafx.scene.control.MenuItem(reason[1]);
                        // The report is sent on a virtual thread. Afterwards a toast shows the
                        // result and the whole menu is disabled, on success or error alike, so a
                        // card takes one report per build.
                        item.setOnAction(e -> java.util.concurrent.CompletableFuture.runAsync(() -> {
                            String result;
                            try {
                                net.bravovan.launcher.social.StoreApi.reportWorld(
                                        w.get("id").getAsString(), reason[0]);
                                result = "Reported - staff will take a look";
                            } catch (net.bravovan.launcher.social.StoreApi.StoreError err) {
                                result = err.getMessage();
                            }
                            String text = result;
                            javafx.application.Platform.runLater(() -> {
                                Toasts.show(report, text);
                                report.setDisable(true);
                            });
                        }, Executors.newVirtualThreadPerTaskExecutor()));
                        report.getItems().add(item);
                    }
                    // Slot the flag in just before the action button.
                    var bottom = (HBox) publicCard.getChildren().getLast();
                    bottom.getChildren().add(bottom.getChildren().size() - 1, report);
                    grid.getChildren().add(publicCard);
                }
            }
            // Emptiness is checked only after all three passes. The row variant is made invisible
            // and unmanaged so it takes no layout space at all.
            if (grid.getChildren().isEmpty() && horizontalRow) {
                // The row variant hides itself when there's nothing
                // to show.
                out.setVisible(false);
                out.setManaged(false);
                return;
            }
            // The grid variant instead shows a wrapped message in place of cards.
            if (grid.getChildren().isEmpty()) {
                var empty = new Label("Nothing to discover right now. With Velo+ you can host your own world for friends - or for everyone.");
                empty.getStyleClass().add("t-muted");
                empty.setWrapText(true);
                grid.getChildren().add(empty);
            }
        }));
        return out;
    }

    /**
     * Lets StoreApi method references that throw StoreError be passed to quietly.
     */
    private interface Call { com.google.gson.JsonObject run() throws net.bravovan.launcher.social.StoreApi.StoreError; }
    private static com.google.gson.JsonObject quietly(Call c) {
        // Any Exception is swallowed, not only StoreError, so a malformed response also yields
        // null and that section simply shows nothing.
        try { return c.run(); } catch (Exception ignored) { return null; }
    }
    /**
     * Uses the value only when the key exists, isn't JSON null and isn't blank; e.g. a description
     * of "  " falls back to the default.
     */
    private static String text(com.google.gson.JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() && !o.get(key).getAsString().isBlank()
                ? o.get(key).getAsString() : fallback;
    }

    /**
     * Local ping for a partner address. Invokes {@code done} on the
     * FX thread with the result, or null when the ping failed -
     * callers keep their server-side fallback.
     */
    public static void pingLocally(String address,
                                   java.util.function.Consumer<net.bravovan.launcher.net.ServerPinger.PingResult> done) {
        // Splits host and port only when the address has exactly one colon and it isn't first.
        // "host:25566" gives port 25566; "host:abc" keeps port 25565; an address with several
        // colons or a leading colon is used whole as the host with port 25565.
        String host = address;
        int port = 25565;
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            host = address.substring(0, colon);
            try { port = Integer.parseInt(address.substring(colon + 1)); } catch (NumberFormatException ignored) {}
        }
        // Effectively-final copies for the virtual-thread lambda.
        String h = host;
        int pt = port;
        // Any exception from the ping becomes a null result, and done always runs on the FX
        // thread.
        Thread.ofVirtual().start(() -> {
            net.bravovan.launcher.net.ServerPinger.PingResult result;
            try {
                result = net.bravovan.launcher.net.ServerPinger.ping(h, pt);
            } catch (Exception e) {
                result = null;
            }
            var r = result;
            javafx.application.Platform.runLater(() -> done.accept(r));
        });
    }

    /**
     * A partner as a card - logo, name, live player count,
     * description, perks and the address to copy.
     */
    private static Node partnerCard(com.google.gson.JsonObject p, Button join, Joiner joiner) {
        // The accent defaults to #ff2d3c and is used here only to colour the letter fallback.
        String accent = p.has("accent") && !p.get("accent").isJsonNull()
                ? p.get("accent").getAsString() : "#ff2d3c";
        String address = p.get("address").getAsString();
        // A missing "online" field counts as offline, which triggers the local ping below.
        boolean alive = p.has("online") && p.get("online").getAsBoolean();
        var logo = new javafx.scene.layout.StackPane();
        logo.setMinSize(48, 48);
        logo.setMaxSize(48, 48);
        logo.setStyle("-fx-background-color: #0f0c0c; -fx-background-radius: 10;");
        String base = net.bravovan.launcher.social.LauncherSocial.baseUrl();
        // A remote logo is used only when a base URL is known and the partner has an icon value.
        // That value goes into the v= query, so a new icon gives a new URL. It loads in the
        // background at up to 112x112 with ratio kept, then shows at 48x48.
        if (base != null && p.has("icon") && !p.get("icon").isJsonNull()) {
            var img = new javafx.scene.image.ImageView(new javafx.scene.image.Image(
                    base + "/v1/partners/icon/" + p.get("id").getAsString()
                            + "?s=128&v=" + p.get("icon").getAsString(),
                    112, 112, true, true, true));
            img.setFitWidth(48);
            img.setFitHeight(48);
            img.setSmooth(true);
            // Slightly rounded corners.
            var clip = new javafx.scene.shape.Rectangle(48, 48);
            clip.setArcWidth(20);
            clip.setArcHeight(20);
            img.setClip(clip);
            logo.getChildren().add(img);
        } else {
            // Fallback: a letter, no circle.
            var fallback = new Label(p.get("name").getAsString().substring(0, 1).toUpperCase(java.util.Locale.ROOT));
            fallback.setStyle("-fx-text-fill: " + accent + "; -fx-font-size: 24px; -fx-font-weight: 900;");
            logo.getChildren().add(fallback);
        }
        Label badge = new Label("PARTNER");
        badge.getStyleClass().add("partner-tag");
        Label name = new Label(p.get("name").getAsString());
        name.getStyleClass().add("t-strong");
        name.setStyle("-fx-font-size: 15px;");
        // The status square shows whether the server is up.
        var square = new Region();
        square.getStyleClass().add("status-square");
        if (!alive) {
            square.getStyleClass().add("status-square-off");
        }
        // With grouping and the root locale, 1234 players shows as "1,234 playing".
        var status = new Label(alive
                ? String.format(java.util.Locale.ROOT, "%,d playing", p.get("players").getAsInt())
                : "Offline");
        status.setStyle("-fx-text-fill: " + (alive ? "-velo-text" : "-velo-text-3") + "; -fx-font-size: 12px;");
        var live = new HBox(7, square, status);
        live.setAlignment(Pos.CENTER_LEFT);
        if (!alive) {
            // The backend says offline; a live ping settles it, and
            // if it finds the server we flip to the real count.
            status.setText("Checking…");
            // Computed before the ping: true only when the logo holds the letter, so a favicon can
            // replace the letter but never a backend image.
            boolean emptyLogo = logo.getChildren().isEmpty() || !(logo.getChildren().get(0) instanceof javafx.scene.image.ImageView);
            // The callback runs on the FX thread, so it edits the labels directly; a null result
            // restores "Offline" and leaves the square in its off style.
            pingLocally(address, result -> {
                if (result == null) {
                    status.setText("Offline");
                    return;
                }
                square.getStyleClass().remove("status-square-off");
                status.setText(String.format(java.util.Locale.ROOT,
                        "%,d playing", result.onlinePlayers()));
                status.setStyle("-fx-text-fill: -velo-text; -fx-font-size: 12px;");
                if (emptyLogo && result.faviconPngBase64() != null) {
                    // The ping also brings the server's favicon when
                    // the backend had no logo - nearest-neighbour
                    // keeps it crisp.
                    try {
                        // The MIME decoder tolerates line breaks in the base64 text; a decoding
                        // exception is caught and the letter stays.
                        var decoded = new javafx.scene.image.Image(new java.io.ByteArrayInputStream(
                                java.util.Base64.getMimeDecoder().decode(result.faviconPngBase64())));
                        var icon = new javafx.scene.image.ImageView(decoded);
                        icon.setFitWidth(48);
                        icon.setFitHeight(48);
                        icon.setSmooth(false);
                        var pixelClip = new javafx.scene.shape.Rectangle(48, 48);
                        pixelClip.setArcWidth(20);
                        pixelClip.setArcHeight(20);
                        icon.setClip(pixelClip);
                        logo.getChildren().setAll(icon);
                    } catch (RuntimeException ignored) { /* leave the letter */ }
                }
            });
        }
        // The versions note is appended to the status row only when the partner has a non-blank
        // value.
        String versions = text(p, "versions", "");
        if (!versions.isEmpty()) {
            var ver = new Label("·  " + versions);
            ver.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 11.5px;");
            live.getChildren().add(ver);
        }
        var top = new HBox(12, logo, new VBox(4, new HBox(8, name, badge), live));
        ((HBox) ((VBox) top.getChildren().get(1)).getChildren().get(0)).setAlignment(Pos.CENTER_LEFT);
        top.setAlignment(Pos.CENTER_LEFT);

        var desc = new Label(text(p, "description", ""));
        desc.getStyleClass().add("t-muted");
        // Strict single line with an ellipsis, so the card height
        // stays the same whatever the description says.
        desc.setWrapText(false);
        desc.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        // An unbounded max width lets the label take the card's width, so the ellipsis falls at
        // the card's edge.
        desc.setMaxWidth(Double.MAX_VALUE);

        // Copies the address to the clipboard.
        var copy = new Button(address);
        copy.setGraphic(Icons.icon("copy", 12, Color.web("#A9A9B3")));
        copy.getStyleClass().add("ghost-button");
        copy.setStyle("-fx-font-size: 11.5px; -fx-padding: 4 9 4 9;");
        copy.setTooltip(new Tooltip("Copy the address"));
        copy.setOnAction(e -> {
            var content = new ClipboardContent();
            content.putString(address);
            Clipboard.getSystemClipboard().setContent(content);
            Toasts.show(copy, "Address copied");
        });

        var grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        // The growing region pushes the Join button to the right edge, with the copy button on the
        // left.
        var actions = new HBox(8, copy, grow, join);
        actions.setAlignment(Pos.CENTER_LEFT);

        var box = new VBox(9, top, desc);
        // Codes and cosmetic rewards are shown on the card itself.
        java.util.List<String> perks = new java.util.ArrayList<>();
        // Only the first code is shown. A missing percent counts as 0 and drops the discount text:
        // code "X" with 10 gives "Code X · 10% off coins".
        if (p.has("codes") && p.get("codes").isJsonArray() && p.getAsJsonArray("codes").size() > 0) {
            var code = p.getAsJsonArray("codes").get(0).getAsJsonObject();
            int off = code.has("percent") ? code.get("percent").getAsInt() : 0;
            perks.add("Code " + code.get("code").getAsString()
                    + (off > 0 ? " · " + off + "% off coins" : ""));
        }
        // A reward with minutes 30 reads "Free cosmetic after 30 min"; with no minutes, just "Free
        // cosmetic".
        if (p.has("reward") && p.get("reward").isJsonObject()) {
            var reward = p.getAsJsonObject("reward");
            int minutes = reward.has("minutes") ? reward.get("minutes").getAsInt() : 0;
            perks.add(minutes > 0 ? "Free cosmetic after " + minutes + " min" : "Free cosmetic");
        }
        if (!perks.isEmpty()) {
            var perk = new Label(String.join("   ·   ", perks));
            perk.getStyleClass().add("partner-perks");
            box.getChildren().add(perk);
        }
        box.getChildren().add(actions);
        // Keep the card at its preferred height.
        box.setMaxHeight(Double.NEGATIVE_INFINITY);
        box.getStyleClass().add("partner-card");
        box.setPadding(new Insets(14));
        // The width may range from 300 to 420, preferring 360.
        box.setPrefWidth(360);
        box.setMinWidth(300);
        box.setMaxWidth(420);
        // Hovering lifts the card by 2px and leaving puts it back.
        box.setOnMouseEntered(e -> box.setTranslateY(-2));
        box.setOnMouseExited(e -> box.setTranslateY(0));
        return box;
    }

    /**
     * A partner's reward row: headline, item names and a preview
     * button per item. Item names, and for capes a thumbnail from the
     * first frame, load in the background so the row shows instantly.
     */
    private static Node rewardRow(com.google.gson.JsonObject reward, String accent, Joiner joiner) {
        // Thumbnail for a cape's front, kept at its 5:8 ratio.
        var thumb = new javafx.scene.image.ImageView();
        // The thumbnail fits within 22x35 with its ratio kept; a 10x16 front crop scales to about
        // 21.9x35.
        thumb.setFitWidth(22);
        thumb.setFitHeight(35);
        thumb.setPreserveRatio(true);
        thumb.setSmooth(true);
        var thumbBox = new javafx.scene.layout.StackPane(thumb);
        thumbBox.setMinSize(30, 40);
        thumbBox.setMaxSize(30, 40);
        thumbBox.setStyle("-fx-background-color: rgba(0,0,0,0.25); -fx-background-radius: 7;");
        // A reward with minutes 15 reads "Play 15 min here  ·  free"; without minutes, "Free
        // reward".
        int minutes = reward.has("minutes") ? reward.get("minutes").getAsInt() : 0;
        var line = new Label(minutes > 0
                ? "Play " + minutes + " min here  ·  free" : "Free reward");
        line.setStyle("-fx-text-fill: " + accent + "; -fx-font-size: 11.5px; -fx-font-weight: 800;");
        var what = new Label("");
        what.setStyle("-fx-text-fill: -velo-text-2; -fx-font-size: 11px;");
        what.setWrapText(true);
        // Free items preview right in the card: one eye button each.
        var previews = new javafx.scene.layout.HBox(6);
        previews.setAlignment(Pos.CENTER_LEFT);
        var text = new VBox(3, line, what, previews);
        text.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(text, Priority.ALWAYS);
        var row = new HBox(10, thumbBox, text);
        row.setAlignment(Pos.CENTER_LEFT);
        // Appending "12" to a six-digit hex accent adds an alpha byte, giving a faint tint of the
        // accent as the row background.
        row.setStyle("-fx-background-color: " + accent + "12; -fx-background-radius: 10; -fx-padding: 6 8 6 6;");
        String note = text(reward, "text", "");
        if (!note.isEmpty()) {
            Tooltip.install(row, new Tooltip(note));
        }
        // Ids are collected in array order so the names sentence keeps the reward's order.
        java.util.List<String> itemIds = new java.util.ArrayList<>();
        if (reward.has("items") && reward.get("items").isJsonArray()) {
            for (var el : reward.getAsJsonArray("items")) {
                itemIds.add(el.getAsString());
                // The button label comes from the id prefix: cape_ is "Cloak", aura_ is "Aura",
                // anything else "Item".
                var btn = new Button(el.getAsString().startsWith("cape_") ? "Cloak"
                        : el.getAsString().startsWith("aura_") ? "Aura" : "Item");
                btn.setGraphic(Icons.icon("eye", 11, Color.web("#C9CBD3")));
                btn.getStyleClass().add("ghost-button");
                btn.setStyle("-fx-font-size: 11px; -fx-padding: 2 8 2 7;");
                btn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
                btn.setTooltip(new Tooltip("Preview it"));
                // The preview is opened with the raw item id from the reward array.
                btn.setOnAction(e -> joiner.preview(el.getAsString()));
                previews.getChildren().add(btn);
            }
        }

        String base = net.bravovan.launcher.social.LauncherSocial.baseUrl();
        if (base != null && !itemIds.isEmpty()) {
            // Items are fetched one by one on a single virtual thread. A failure before the name
            // is added drops that item from the sentence; a failure while fetching a cape's image
            // keeps its name and the empty thumbnail.
            Thread.ofVirtual().name("velo-partner-reward").start(() -> {
                var http = java.net.http.HttpClient.newHttpClient();
                java.util.List<String> names = new java.util.ArrayList<>();
                for (String id : itemIds) {
                    try {
                        var resp = http.send(java.net.http.HttpRequest.newBuilder(
                                java.net.URI.create(base + "/v1/cosmetics/item?id=" + id)).build(),
                                java.net.http.HttpResponse.BodyHandlers.ofString());
                        var item = com.google.gson.JsonParser.parseString(resp.body()).getAsJsonObject();
                        // The store name falls back to the id and gets a kind suffix; a name
                        // "Ember Cloak" for a cape_ id first becomes "Ember Cloak Cloak".
                        names.add(text(item, "name", id)
                                + (id.startsWith("cape_") ? " Cloak" : id.startsWith("aura_") ? " Aura" : ""));
                        if (id.startsWith("cape_") && item.has("files")) {
                            var files = item.getAsJsonObject("files");
                            // The "card" file is preferred over "gif"; if neither exists the
                            // lookup throws and is caught below.
                            String sha = files.has("card") ? files.get("card").getAsString() : files.get("gif").getAsString();
                            byte[] gif = http.send(java.net.http.HttpRequest.newBuilder(
                                    java.net.URI.create(base + "/v1/cosmetics/file/" + sha)).build(),
                                    java.net.http.HttpResponse.BodyHandlers.ofByteArray()).body();
                            // ImageIO decodes the first image of a GIF and returns null when no
                            // reader understands the bytes, in which case the thumbnail stays
                            // empty.
                            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(gif));
                            if (frame != null) {
                                // Crop the cape's front face out of the first frame.
                                int px = frame.getWidth() / 64;
                                var img = javafx.embed.swing.SwingFXUtils.toFXImage(
                                        frame.getSubimage(px, px, 10 * px, 16 * px), null);
                                // Each cape sets the same thumbnail, so with several capes the
                                // last one decoded is the one shown.
                                javafx.application.Platform.runLater(() -> thumb.setImage(img));
                            }
                        }
                    } catch (Exception ignored) {
                        // keep the placeholder
                    }
                }
                // Item names joined with " + ", doubled suffixes collapsed.
                String sentence = String.join(" + ", names.stream()
                        .map(n -> n.replace(" Cloak Cloak", " Cloak").replace(" Aura Aura", " Aura")).toList());
                // The item line is filled once, after every item has been tried.
                javafx.application.Platform.runLater(() -> what.setText(sentence));
            });
        }
        return row;
    }

    /**
     * Builds a card as tag, heading, subtitle, a vertical grower and a bottom row of [meta,
     * spacer, action]; build relies on the bottom row being the last child.
     */
    private static Node card(String kind, String tint, String title, String subtitle, String meta, Button action) {
        Label tag = new Label(kind);
        // The tint plus "33" gives a translucent badge background in the same hue as its text.
        tag.setStyle("-fx-background-color: " + tint + "33; -fx-text-fill: " + tint
                + "; -fx-background-radius: 6; -fx-padding: 2 7 2 7; -fx-font-size: 10px; -fx-font-weight: 900;");

        Label heading = new Label(title);
        heading.getStyleClass().add("t-strong");
        heading.setStyle("-fx-font-size: 15px;");
        Label sub = new Label(subtitle);
        sub.getStyleClass().add("t-muted");
        sub.setWrapText(true);
        // Caps the wrapped subtitle at 36px, roughly two lines, so long descriptions don't stretch
        // the card.
        sub.setMaxHeight(36);
        Label info = new Label(meta);
        info.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 11px;");

        Region grow = new Region();
        // The grower takes any extra height, so the bottom row stays anchored to the card's bottom
        // edge.
        VBox.setVgrow(grow, Priority.ALWAYS);
        HBox bottom = new HBox(info);
        bottom.setAlignment(Pos.CENTER_LEFT);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        bottom.getChildren().addAll(spacer, action);

        // Heading, body, and the action anchored at the bottom.
        VBox box = new VBox(8, tag, heading, sub, grow, bottom);
        box.getStyleClass().add("partner-card");
        box.setPadding(new Insets(14));
        // Cards prefer 300x150 and won't shrink below 280 wide in the flow layout.
        box.setPrefSize(300, 150);
        box.setMinWidth(280);
        return box;
    }

}
