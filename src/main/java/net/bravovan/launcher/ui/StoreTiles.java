/*
 * Builds the clickable store tiles for each cosmetic kind and a grid that lays them out. Each
 * per-kind method resolves the live price, the full price, ownership and equipped state, and its
 * preview art, then hands them all to tile(). tile() stacks the art, a rarity rule, an optional
 * deal badge and a lazily created hover hint on a clipped stage, and puts a rarity/kind eyebrow,
 * the name and a footer below it. The footer shows the price for items on sale and a status pill
 * otherwise. grid() keeps every child Region at one shared width that is recomputed from the
 * pane's width.
 */
package net.bravovan.launcher.ui;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import net.bravovan.launcher.data.AuraCatalog;
import net.bravovan.launcher.data.StoreCatalog;
import net.bravovan.launcher.data.StoreItem;
import net.bravovan.launcher.data.StoreOwnership;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.launcher.social.StoreApi;

/** Store tiles for every purchasable kind (pets, wings, capes, auras, kill effects,
 *  wear, emotes). Each tile has a preview stage with an accent radial gradient,
 *  a 3px rarity line, an optional deal badge, a "Try on" hint shown on hover,
 *  and a body with a rarity/type eyebrow, the name and a price or state footer. */
public final class StoreTiles {

    private StoreTiles() {}

    /** Rarity scale. A server-provided rarity ({@code StoreApi.rarity})
     *  takes precedence; otherwise the scale is derived from price. */
    public enum Rarity {
        COMMON("COMMON", "#C9CDD4"), RARE("RARE", "#7DBBFF"), EPIC("EPIC", "#BCA6FF"),
        LEGENDARY("LEGENDARY", "#F7C04A"), MYTHIC("MYTHIC", "#FF7A7E");
        /**
         * label is the text shown in the tile eyebrow. color is a CSS color string used for the
         * rarity rule and for the eyebrow text.
         */
        public final String label, color;

        Rarity(String label, String color) {
            this.label = label;
            this.color = color;
        }

        /** Server rarity wins when present; else derive from price. */
        public static Rarity of(String itemId, int price) {
            // The server string is matched case-insensitively against the constant names. An
            // unknown string falls through to the price scale, just as null does.
            String fromServer = StoreApi.rarity(itemId);
            if (fromServer != null) {
                for (Rarity r : values()) if (r.name().equalsIgnoreCase(fromServer)) return r;
            }
            // The bounds are inclusive: 600 gives COMMON, 601 and 1500 give RARE, 3000 gives
            // LEGENDARY and 3001 gives MYTHIC.
            if (price <= 600) return COMMON;
            if (price <= 1500) return RARE;
            if (price <= 2500) return EPIC;
            if (price <= 3000) return LEGENDARY;
            return MYTHIC;
        }
    }

    public static String format(int coins) {
        // The US locale fixes the grouping whatever the system locale is, so 12500 always prints
        // as "12,500".
        return NumberFormat.getIntegerInstance(Locale.US).format(coins);
    }

    public static Label coin(double size) {
        Label coin = new Label();
        coin.setGraphic(CosmeticUi.coinImage(size));
        // Pinning both the min and max size keeps the coin at exactly size × size even inside a
        // stretching parent.
        coin.setMinSize(size, size);
        coin.setMaxSize(size, size);
        return coin;
    }

    /** Gold price with coin + optional struck-through full price. */
    public static HBox price(int coins, Integer fullPrice, double size) {
        Label amount = new Label(format(coins));
        amount.setStyle("-fx-text-fill: -velo-gold; -fx-font-family: 'Geist'; -fx-font-weight: bold; -fx-font-size: " + size + "px;");
        // The coin is drawn 3px larger than the amount's font size and sits 6px to its left.
        HBox box = new HBox(6, coin(size + 3), amount);
        box.setAlignment(Pos.CENTER_LEFT);
        // The struck-through price appears only when the full price is strictly higher. A null or
        // equal full price leaves just the coin and the amount.
        if (fullPrice != null && fullPrice > coins) {
            Label was = new Label(format(fullPrice));
            was.setStyle("-fx-text-fill: -velo-text-3; -fx-strikethrough: true; -fx-font-size: " + (size - 2) + "px;");
            box.getChildren().add(was);
        }
        return box;
    }

    /** Generic store tile around any preview art (incl. the eye "Try on" hint). */
    public static VBox tile(Node art, String accent, Rarity rarity, String kind, String name,
                            State state, int price, Integer fullPrice, String dealLabel, Runnable onClick) {
        // Children are added in draw order, so the art sits underneath and the rarity line, badge
        // and hint are drawn over it. accent must be a six-digit hex color, because the gradient
        // below appends two hex alpha digits to it.
        StackPane stage = new StackPane();
        stage.getStyleClass().add("tile-stage");
        stage.setMinHeight(170);
        stage.setPrefHeight(190);
        // accent radial gradient behind the art
        stage.setStyle("-fx-background-color: radial-gradient(center 50% 72%, radius 70%, "
                + accent + "55 0%, transparent 100%), -velo-surface-2; -fx-background-radius: 14 14 0 0;");
        stage.getChildren().add(art);
        // The clip is bound to the stage's size, so art larger than the stage is cut off at its
        // edges instead of overlapping the body.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(stage.widthProperty());
        clip.heightProperty().bind(stage.heightProperty());
        stage.setClip(clip);

        // 3px rarity rule along the bottom of the stage
        Region line = new Region();
        // Setting min and max height to 3 stops the StackPane from stretching the line vertically,
        // while it still spans the stage's full width.
        line.setMinHeight(3);
        line.setMaxHeight(3);
        line.setStyle("-fx-background-color: " + rarity.color + ";");
        StackPane.setAlignment(line, Pos.BOTTOM_CENTER);
        stage.getChildren().add(line);

        // A null dealLabel means no discount, and no badge is added.
        if (dealLabel != null) {
            Label deal = new Label(dealLabel);
            deal.getStyleClass().addAll("badge", "badge-new");
            deal.setStyle("-fx-font-size: 11px;");
            StackPane.setAlignment(deal, Pos.TOP_LEFT);
            StackPane.setMargin(deal, new Insets(10));
            stage.getChildren().add(deal);
        }

        // eye "Try on" hint — fades in on hover (created lazily, once per tile)
        Label[] hintHolder = new Label[1];
        // The hint is built and added to the stage on the first hover only, so a tile that is
        // never hovered never creates it. The one-slot array lets both mouse handlers share that
        // label from inside lambdas.
        java.util.function.Supplier<Label> hint = () -> {
            if (hintHolder[0] == null) {
                Label h = new Label("Try on");
                h.setStyle("-fx-background-color: rgba(11,11,14,0.82); -fx-background-radius: 8;"
                        + " -fx-border-color: rgba(255,255,255,0.14); -fx-border-radius: 8;"
                        + " -fx-padding: 6 11 6 11; -fx-text-fill: white;"
                        + " -fx-font-family: 'Geist SemiBold'; -fx-font-size: 12px;");
                h.setGraphic(Icons.icon("eye", 13, Color.WHITE));
                // The hint starts invisible and mouse-transparent, so it never takes the hover or
                // the click from the tile under it.
                h.setOpacity(0);
                h.setMouseTransparent(true);
                StackPane.setAlignment(h, Pos.TOP_RIGHT);
                StackPane.setMargin(h, new Insets(10));
                stage.getChildren().add(h);
                hintHolder[0] = h;
            }
            return hintHolder[0];
        };

        // body — type eyebrow · name · footer (price or state)
        Label over = new Label(rarity.label + "  ·  " + kind.toUpperCase(Locale.ROOT));
        over.setStyle("-fx-text-fill: " + rarity.color + "; -fx-font-family: 'Geist';"
                + " -fx-font-weight: bold; -fx-font-size: 10px;");
        Label title = new Label(name);
        title.getStyleClass().add("t-strong");
        title.setStyle("-fx-font-size: 15px;");
        // The switch covers every State. Only FOR_SALE shows a price, and OWNED and EQUIPPED
        // differ only in their text.
        Node footer = switch (state) {
            case FOR_SALE -> price(price, fullPrice, 14);
            case OWNED -> pill("check", "Owned", "pill-green");
            case EQUIPPED -> pill("check", "Equipped", "pill-green");
            case LOCKED -> pill("lock", "Not for sale", "pill-grey");
        };
        VBox text = new VBox(5, over, title, footer);
        text.setPadding(new Insets(12, 14, 14, 14));

        VBox tile = new VBox(stage, text);
        tile.getStyleClass().addAll("tile", "motion-card");
        // The arc is the corner's full diameter, so 28 rounds the tile's corners with the same
        // 14px radius as the stage's top corners.
        Rectangle tileClip = new Rectangle();
        tileClip.setArcWidth(28);
        tileClip.setArcHeight(28);
        tileClip.widthProperty().bind(tile.widthProperty());
        tileClip.heightProperty().bind(tile.heightProperty());
        tile.setClip(tileClip);
        // Entering the tile creates the hint if needed and fades it in. Leaving fades it out only
        // if it already exists, so it is never built just to be hidden.
        tile.setOnMouseEntered(e -> fade(hint.get(), 1));
        tile.setOnMouseExited(e -> { if (hintHolder[0] != null) fade(hintHolder[0], 0); });
        // A click anywhere on the tile, art included, runs onClick, so onClick must not be null.
        tile.setOnMouseClicked(e -> onClick.run());
        return tile;
    }

    private static Label pill(String icon, String text, String style) {
        Label pill = new Label(text);
        pill.getStyleClass().addAll("pill", style);
        // Only the "pill-green" style gets the green icon. Every other style gets the grey one.
        pill.setGraphic(Icons.icon(icon, 12, Color.web(style.equals("pill-green") ? "#3DDC97" : "#A9A9B3"), 2.6));
        return pill;
    }

    private static void fade(Node node, double to) {
        // Each call starts a new 160ms transition from the node's current opacity, so a fade that
        // begins mid-way continues from where the last one left off.
        FadeTransition fade = new FadeTransition(Duration.millis(160), node);
        fade.setToValue(to);
        fade.play();
    }

    // ---- wings: preview image with a gentle bob while in a scene --------------

    public static Node wingsArt(WingsCatalog.WingType type, double height) {
        // The image is fitted to the requested height, and its width follows the image's aspect
        // ratio.
        ImageView picture = new ImageView(UiImages.wingPreview(type.id()));
        picture.setFitHeight(height);
        picture.setPreserveRatio(true);
        // The animation moves the picture between 3px below and 4px above its place, over 2.6s
        // each way, and repeats forever.
        TranslateTransition bob = RenderGate.gate(new TranslateTransition(Duration.seconds(2.6), picture));
        bob.setFromY(3);
        bob.setToY(-4);
        bob.setAutoReverse(true);
        bob.setCycleCount(TranslateTransition.INDEFINITE);
        // Masking the id's hash to 10 bits gives a start delay of 0 to 1023 ms. Tiles therefore
        // bob out of step, while any given wing always gets the same delay.
        bob.setDelay(Duration.millis(type.id().hashCode() & 0x3FF));
        // The bob runs only while the picture is in a scene. It stops when the picture is detached
        // and restarts when it is attached again.
        picture.sceneProperty().addListener((p, old, scene) -> {
            if (scene == null) bob.stop();
            else bob.play();
        });
        return picture;
    }

    // ---- capes: card picture via CosmeticUi ----------------------------------

    /** Cape card picture with a spinner until the frames are loaded. */
    public static Node capeArt(StoreItem item, javafx.scene.Node[] hoverTargetHolder, double size) {
        // The spinner is the holder's initial content. The minimum size keeps the square size ×
        // size even before any frames arrive.
        StackPane holder = new StackPane(CosmeticUi.spinner(24));
        holder.setMinSize(size, size);
        // The hover target is read once, here. If the array is null or its slot is still empty at
        // this call, the holder itself is used.
        javafx.scene.Node hover = (hoverTargetHolder != null && hoverTargetHolder[0] != null)
                ? hoverTargetHolder[0] : holder;
        // The card is keyed by the "store:" prefix plus the item id, along with the card hash from
        // StoreCatalog. Its frames are requested through CosmeticUi.framesAsync.
        CosmeticUi.cardPicture(holder, hover, "store:" + item.id(), String.valueOf(StoreCatalog.cardSha(item.id())),
                size, size, size - 8, done -> CosmeticUi.framesAsync(item, done), true);
        return holder;
    }

    // ---- auras: still snapshot from AuraFx -----------------------------------

    /** Owners see the aura with their own settings, everyone else with the defaults. */
    public static Node auraArt(AuraCatalog.AuraType type, double width, double height) {
        // Owners see their saved aura settings. Everyone else sees the defaults, so the same aura
        // can preview differently for different users.
        boolean owned = AuraCatalog.owns(type.id());
        net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings settings = owned ? AuraCatalog.settings(type.id()) : net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings.DEFAULT;
        // The snapshot is rendered at the truncated integer size, and the view is then fitted back
        // to the exact width and height.
        javafx.scene.image.ImageView canvas = new javafx.scene.image.ImageView(AuraFx.snapshot(type.kind(), settings, (int) width, (int) height));
        canvas.setFitWidth(width);
        canvas.setFitHeight(height);
        return canvas;
    }

    // ---- wings / capes -------------------------------------------------------

    public static VBox wingsTile(WingsCatalog.WingType type, Runnable onClick) {
        // The live price comes from StoreApi.price, which is given the catalog price. Rarity and
        // the deal label below both use this resolved price.
        int price = StoreApi.price(type.itemId(), type.price());
        boolean owned = StoreOwnership.owns(type.itemId());
        boolean equipped = type.id().equals(WingsCatalog.equipped());
        // The checks run in order of precedence: equipped, then owned, then in store, otherwise
        // locked. For example, equipped wings that are no longer sold still show "Equipped".
        State state = equipped ? State.EQUIPPED : owned ? State.OWNED
                : type.inStore() ? State.FOR_SALE : State.LOCKED;
        Integer full = StoreApi.fullPrice(type.itemId());
        // When the server gives no rarity, it is derived from the discounted price. A 1800 item on
        // sale for 1400 therefore shows RARE, not EPIC.
        return tile(wingsArt(type, 170), type.accent(), Rarity.of(type.itemId(), price), "Wings", type.name(), state, price, full, dealLabel(price, full), onClick);
    }

    public static VBox capeTile(StoreItem item, Runnable onClick) {
        int price = StoreApi.price(item.id(), item.priceCoins());
        boolean owned = StoreOwnership.owns(item.id());
        // hover holder is filled with the tile once it is built
        javafx.scene.Node[] hover = new javafx.scene.Node[1];
        Node art = capeArt(item, hover, 170);
        Integer full = StoreApi.fullPrice(item.id());
        // Capes have no equipped check here, so an owned cape shows "Owned" and never "Equipped".
        VBox tile = tile(art, "#5aa9ff", Rarity.of(item.id(), price), "Animated cloak", item.name(),
                owned ? State.OWNED : item.inStore() ? State.FOR_SALE : State.LOCKED, price, full, dealLabel(price, full), onClick);
        // The slot is filled only after tile() returns, because the tile does not exist any
        // earlier.
        hover[0] = tile;
        return tile;
    }

    public static VBox auraTile(AuraCatalog.AuraType type, Runnable onClick) {
        int price = StoreApi.price(type.itemId(), type.price());
        boolean owned = AuraCatalog.owns(type.id());
        boolean equipped = type.id().equals(AuraCatalog.equipped());
        Integer full = StoreApi.fullPrice(type.itemId());
        return tile(auraArt(type, 220, 170), type.accent(), Rarity.of(type.itemId(), price), "Aura", type.name(),
                equipped ? State.EQUIPPED : owned ? State.OWNED : type.inStore() ? State.FOR_SALE : State.LOCKED,
                price, full, dealLabel(price, full), onClick);
    }


    /** Kill effect still snapshot; owners see their own settings. */
    public static javafx.scene.Node killFxArt(net.bravovan.launcher.data.KillFxCatalog.KillFxType type, double width, double height) {
        boolean owned = net.bravovan.launcher.data.KillFxCatalog.owns(type.id());
        net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings settings = owned ? net.bravovan.launcher.data.KillFxCatalog.settings(type.id()) : net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings.DEFAULT;
        javafx.scene.image.ImageView image = new javafx.scene.image.ImageView(AuraFx.killFxSnapshot(type.kind(), settings, (int) width, (int) height));
        // Making the image mouse-transparent lets hover and clicks pass through to the tile.
        image.setMouseTransparent(true);
        return image;
    }

    public static javafx.scene.layout.VBox killFxTile(net.bravovan.launcher.data.KillFxCatalog.KillFxType type, Runnable onClick) {
        int price = net.bravovan.launcher.social.StoreApi.price(type.itemId(), type.price());
        boolean owned = net.bravovan.launcher.data.KillFxCatalog.owns(type.id());
        boolean equipped = type.id().equals(net.bravovan.launcher.data.KillFxCatalog.equipped());
        Integer full = net.bravovan.launcher.social.StoreApi.fullPrice(type.itemId());
        return tile(killFxArt(type, 220, 170), type.accent(), Rarity.of(type.itemId(), price),
                "Kill effect", type.name(),
                equipped ? State.EQUIPPED : owned ? State.OWNED : type.inStore() ? State.FOR_SALE : State.LOCKED,
                price, full, dealLabel(price, full), onClick);
    }

    /** Wear preview, loaded from the cached file off the FX thread. */
    public static javafx.scene.Node wearArt(net.bravovan.launcher.data.WearCatalog.WearType type, double width) {
        javafx.scene.image.ImageView image = new javafx.scene.image.ImageView();
        image.setFitWidth(width);
        image.setPreserveRatio(true);
        image.setSmooth(true);
        image.setMouseTransparent(true);
        // The preview is looked up by its "preview" key in the item's file map.
        String sha = type.files().get("preview");
        // The file is read on a virtual thread, so the empty view is returned at once. The
        // finished image is applied with Platform.runLater, because scene-graph changes must
        // happen on the FX thread.
        Thread.ofVirtual().start(() -> {
            java.nio.file.Path file = net.bravovan.launcher.data.WingsCatalog.file(sha);
            // If no cached file is found, or the read throws, the view simply stays empty.
            if (file == null) return;
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(file)) {
                javafx.scene.image.Image picture = new javafx.scene.image.Image(in);
                javafx.application.Platform.runLater(() -> image.setImage(picture));
            } catch (Exception ignored) {
            }
        });
        return image;
    }

    public static javafx.scene.layout.VBox wearTile(net.bravovan.launcher.data.WearCatalog.WearType type, Runnable onClick) {
        int price = net.bravovan.launcher.social.StoreApi.price(type.itemId(), type.price());
        boolean owned = net.bravovan.launcher.data.WearCatalog.owns(type.id());
        // Equipped state is checked against the item's own slot, so each slot has its own worn
        // item.
        boolean wearing = type.id().equals(net.bravovan.launcher.data.WearCatalog.equipped(type.slot()));
        Integer full = net.bravovan.launcher.social.StoreApi.fullPrice(type.itemId());
        // indexOf returns -1 for a slot that is not listed, and the clamp turns that into 0, which
        // selects the first slot name.
        int slotIndex = Math.max(0, net.bravovan.launcher.data.WearCatalog.SLOTS.indexOf(type.slot()));
        return tile(wearArt(type, 210), type.accent(), Rarity.of(type.itemId(), price),
                net.bravovan.launcher.data.WearCatalog.SLOT_NAMES.get(slotIndex), type.name(),
                wearing ? State.EQUIPPED : owned ? State.OWNED : type.inStore() ? State.FOR_SALE : State.LOCKED,
                price, full, dealLabel(price, full), onClick);
    }

    public static VBox petTile(net.bravovan.launcher.data.PetsSetting.StorePet pet, Runnable onClick) {
        int price = StoreApi.price(pet.itemId(), pet.price());
        boolean owned = net.bravovan.launcher.data.PetsSetting.owns(pet.pet().id());
        boolean out = pet.pet().id().equals(net.bravovan.launcher.data.PetsSetting.equipped());
        Integer full = StoreApi.fullPrice(pet.itemId());
        PetSheetView art = new PetSheetView(pet, 170, false); // plays while the tile is hovered
        VBox tile = tile(art, pet.pet().accent(), Rarity.of(pet.itemId(), price), "Pet", pet.pet().name(),
                out ? State.EQUIPPED : owned ? State.OWNED : pet.inStore() ? State.FOR_SALE : State.LOCKED,
                price, full, dealLabel(price, full), onClick);
        // The pet animation plays while the tile is hovered and stops when the pointer leaves.
        tile.hoverProperty().addListener((p, was, hot) -> art.play(hot));
        return tile;
    }

    /** Emote preview figure from {@link EmoteFigureFx}. */
    public static javafx.scene.Node emoteArt(net.bravovan.launcher.data.EmoteCatalog.EmoteType type, double width, double height) {
        return net.bravovan.launcher.ui.EmoteFigureFx.create(type, width, height);
    }

    public static VBox emoteTile(net.bravovan.launcher.data.EmoteCatalog.EmoteType type, Runnable onClick) {
        int price = net.bravovan.launcher.social.StoreApi.price(type.itemId(), type.price());
        boolean owned = net.bravovan.launcher.data.EmoteCatalog.owns(type.id());
        // An emote counts as equipped only if it is owned and has a slot of 0 or more on the
        // wheel.
        boolean onWheel = owned && net.bravovan.launcher.data.EmoteCatalog.slotOf(type.id()) >= 0;
        Integer full = net.bravovan.launcher.social.StoreApi.fullPrice(type.itemId());
        return tile(emoteArt(type, 200, 170), type.accent(), Rarity.of(type.itemId(), price), "Emote", type.name(),
                onWheel ? State.EQUIPPED : owned ? State.OWNED : type.inStore() ? State.FOR_SALE : State.LOCKED,
                price, full, dealLabel(price, full), onClick);
    }

    private static String dealLabel(int price, Integer full) {
        // Without a full price strictly above the price there is no badge. The zero check also
        // keeps the division below from dividing by zero.
        if (full == null || full <= price || full == 0) return null;
        // For a price of 1500 and a full price of 2000, 100 × 500 / 2000 = 25, which gives "−25%".
        // The percentage is rounded to the nearest whole number.
        return "−" + Math.round(100.0 * (full - price) / full) + "%";
    }

    /**
     * Responsive grid: the column count follows the available width and every
     * tile gets the same width.
     */
    public static javafx.scene.layout.FlowPane grid(double minTile, double gap) {
        javafx.scene.layout.FlowPane grid = new javafx.scene.layout.FlowPane(gap, gap);
        // Sizes are recomputed whenever the width changes and whenever children are added or
        // removed, so new tiles take the current width immediately.
        grid.widthProperty().addListener((obs, old, width) -> fit(grid, width.doubleValue(), minTile, gap));
        grid.getChildren().addListener((javafx.collections.ListChangeListener<javafx.scene.Node>) change ->
                fit(grid, grid.getWidth(), minTile, gap));
        return grid;
    }

    private static void fit(javafx.scene.layout.FlowPane grid, double width, double minTile, double gap) {
        // Before the first layout the width can be 0, and sizing is skipped until a real width
        // arrives.
        if (width <= 0) return;
        // With width 1000, minTile 220 and gap 16, 1016 / 236 gives 4 columns. Each tile is then
        // floor(952 / 4) - 0.5 = 237.5 wide, so the row totals 998, just under the width. At least
        // one column is always used.
        int columns = Math.max(1, (int) ((width + gap) / (minTile + gap)));
        double tileWidth = Math.floor((width - gap * (columns - 1)) / columns) - 0.5;
        for (javafx.scene.Node tile : grid.getChildren()) {
            // Only Region children can be sized, so any other node keeps its own size.
            if (tile instanceof javafx.scene.layout.Region region) {
                region.setPrefWidth(tileWidth);
                region.setMinWidth(tileWidth);
                region.setMaxWidth(tileWidth);
            }
        }
    }

    /** Tile lifecycle: purchasable, owned, equipped, locked. */
    public enum State { FOR_SALE, OWNED, EQUIPPED, LOCKED }
}
