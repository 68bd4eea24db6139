/*
 * Builds the launcher's Store page as a JavaFX node tree: a header with a horizontally scrollable
 * tab strip and owner, wishlist and locker buttons, above a scrollable body whose content is
 * chosen from two static fields, the current Page and the open bundle id. Page navigation works by
 * changing those fields and asking the Host to rebuild, which calls build again and reads them
 * afresh. Item data comes from the client catalogs and StoreApi's cached catalog JSON. Network
 * calls run on virtual threads and hand their results back through Platform.runLater, and the
 * repeating timelines play only while their node sits in a scene.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.AuraCatalog;
import net.bravovan.launcher.data.EmoteCatalog;
import net.bravovan.launcher.data.KillFxCatalog;
import net.bravovan.launcher.data.PetsSetting;
import net.bravovan.launcher.data.PlusBadgeSetting;
import net.bravovan.launcher.data.StoreCatalog;
import net.bravovan.launcher.data.StoreItem;
import net.bravovan.launcher.data.StorePurchase;
import net.bravovan.launcher.data.WearCatalog;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.launcher.theme.LauncherTheme;

/** Store page: featured rails, a tab per cosmetic category, bundles, the wishlist and Velo+. */
public final class StoreView {

    /**
     * Callbacks the Store needs from whatever shows it. Every open* default does nothing, so a
     * host overrides only the destinations it supports; rebuild() is the one callback that all
     * navigation inside the Store depends on.
     */
    public interface Host {
        Stage owner();

        LauncherTheme theme();

        /**
         * Supplies the skin for the hero's 3D wings showcase.
         */
        MinecraftSession session();

        /**
         * Receives cloak items: from cloak tiles, from tileFor when an id resolves to a cloak, and
         * from the wishlist's cloak group.
         */
        void openItem(StoreItem item);

        /**
         * Reached from the rewards strip, the Free coins link and every coin pack card.
         */
        default void openCoins() {
        }

        default void openWings(WingsCatalog.WingType wing) {
        }

        default void openPet(PetsSetting.StorePet pet) {
        }

        default void openAura(AuraCatalog.AuraType aura) {
        }

        default void openEmote(EmoteCatalog.EmoteType emote) {
        }

        default void openKillFx(KillFxCatalog.KillFxType type) {
        }

        default void openWear(WearCatalog.WearType wear) {
        }

        default void openCosmetics() {
        }

        /**
         * Only reachable when StoreApi.isOwner() was true during build, because the crown button
         * is added only in that case.
         */
        default void openOwner() {
        }

        /**
         * Expected to call build again and swap in the returned node; a tree that build has
         * already returned is never updated for a page change, so without this call a tab click
         * would change nothing on screen.
         */
        void rebuild();
    }

    /**
     * Current tab. It is static, so it survives every rebuild and is shared by every call to
     * build; the first open lands on Featured.
     */
    private static Page page = Page.FEATURED;
    /** Sub-page within Bundles: the bundle id, or null for the grid. */
    private static String openBundle;
    /** Velo+ perk cards: icon name, title, description. */
    private static final String[][] PLUS_FEATURES = {
            {"globe", "World Hosting",
                    "Play your singleplayer world with friends from anywhere - no port forwarding. Invite friends, share a code or go public in Discover. Friends join free."},
            {"download", "Cloud Sync & restore points",
                    "Settings, HUD layouts, profiles, waypoints and keybinds on every PC. Roll back to any of 30 restore points."},
            {"clips", "Clips Pro",
                    "A 2-5 minute replay buffer at 1080p60 with sound, automatic clips on kills and wins, share links (kept 60 days) and sending clips to friends."},
            {"sparkles", "Name Styles",
                    "21 animated effects, your colours, 9 fonts and icons - on your name in chat, the tab list and above your head."},
            {"cape", "Animated custom cloaks", "Import your own GIF cloak and every Velo player sees it move."},
            {"image", "Your Home background",
                    "Put your own picture or animated GIF on the launcher's Home screen instead of the island - always scaled to fill the card."},
            {"gift", "Velo Coins every month", "Spend them on wings, cloaks and auras in the Store."},
            {"crown", "The + badge & VIP role",
                    "A red plus next to your name for every Velo player, and the VIP role on Discord."}};
    private static final String PUBLIC_DISCORD = "https://community.example/invite";
    /** Last known Discord link state; null until the first status call answers. */
    private static Boolean discordLinked;

    /**
     * Holds static members only and is never instantiated.
     */
    private StoreView() {
    }

    /**
     * Opens the Store on the Emotes tab; the caller rebuilds the Store view.
     */
    public static void showEmotesTab() {
        // Cleared first because build shows an open bundle in place of any tab, so a leftover
        // bundle id would hide the Emotes tab.
        openBundle = null;
        page = Page.EMOTES;
    }

    /**
     * Opens the Store on the Auras tab; the caller rebuilds the Store view.
     */
    public static void showAurasTab() {
        openBundle = null;
        page = Page.AURAS;
    }

    /**
     * Opens the Store on the Velo+ page; the caller rebuilds the Store view.
     */
    public static void showPlusTab() {
        openBundle = null;
        page = Page.PLUS;
    }

    /**
     * Opens the Store on the Bundles tab (optionally inside the first bundle)
     * for the tour; the caller rebuilds.
     */
    public static void showBundlesForTour(boolean openFirst) {
        page = Page.BUNDLES;
        // Reads bundles() from the cached catalog at call time; with no bundles openBundle stays
        // null and the tour lands on the Bundles grid, which then shows its empty message.
        openBundle = openFirst && !bundles().isEmpty() ? bundles().get(0).id() : null;
    }

    /**
     * Leaves any open sub-page (bundle) — from another view, so the Store never
     * opens on a bundle: the caller rebuilds.
     */
    public static void closeSubpage() {
        // Only the bundle is cleared and page keeps its value, so a Store left on a bundle reopens
        // on the Bundles grid.
        openBundle = null;
    }

    /**
     * Opens the Store on Featured (clears any open bundle) — the caller rebuilds.
     */
    public static void showFeaturedTab() {
        openBundle = null;
        page = Page.FEATURED;
    }

    /**
     * Preview panel accent per wing id.
     */
    static String accent(String wingId) {
        // Unknown ids fall back to a fixed red. Callers append two hex alpha digits to the result,
        // so every accent has to stay a six-digit hex colour.
        return WingsCatalog.byId(wingId).map(WingsCatalog.WingType::accent).orElse("#ff4d4d");
    }

    /**
     * Builds a fresh tree on every call from the static page and openBundle fields; nothing from
     * an earlier call is reused, so any state that must survive a rebuild lives in those fields or
     * in StoreApi's caches.
     */
    public static Node build(Host host) {
        Label heading = new Label("Store");
        heading.getStyleClass().add("page-title");
        heading.setPadding(new Insets(0, 14, 0, 0));

        HBox tabs = new HBox(0);
        tabs.setAlignment(Pos.CENTER_LEFT);
        tabs.getStyleClass().add("store-tabs");
        tabs.setPadding(new Insets(4));
        // Indexed by Page ordinal, so the order must match the enum's first ten constants;
        // WISHLIST, the last constant, has no label and is skipped before the array is read.
        String[] labels = {"Featured", "Wings", "Cloaks", "Auras", "Emotes", "Kill FX", "Bodywear", "Pets",
                "Bundles", "Velo+"};
        for (Page p : Page.values()) {
            if (p == Page.WISHLIST) {
                continue; // reached through the heart button, not a tab
            }
            Button tab = new Button(labels[p.ordinal()]);
            tab.getStyleClass().setAll("button", "store-tab", "no-motion");
            tab.setMinWidth(Region.USE_PREF_SIZE);
            if (p == page) {
                tab.getStyleClass().add("store-tab-active");
            }
            // An inactive Velo+ tab gets the accent text colour so it stands out from the other
            // tabs; once active it relies on store-tab-active like the rest.
            if (p == Page.PLUS && p != page) tab.setStyle("-fx-text-fill: -velo-accent-text;");
            // A tab click sets the page, drops any open bundle and rebuilds; the new build then
            // marks the clicked tab active through the check above.
            tab.setOnAction(e -> {
                page = p;
                openBundle = null;
                host.rebuild();
            });
            tabs.getChildren().add(tab);
        }
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button locker = new Button("My Locker");
        // This text-and-icon setup is replaced further down, where the locker is restyled as an
        // icon-only glass button.
        locker.setGraphic(Icons.icon("locker", 15, Color.web("#C9C9D1")));
        locker.getStyleClass().addAll("ghost-button", "button-sm");
        locker.setOnAction(e -> host.openCosmetics());
        heading.setMinWidth(Region.USE_PREF_SIZE);
        wishlistAndLockerMin(locker);
        ScrollPane tabStrip = new ScrollPane(tabs);
        tabStrip.setFitToHeight(false);
        // The viewport's min and preferred heights track the tab row's height plus 2 px, so the
        // strip is exactly as tall as its row whatever the tab styling.
        tabStrip.minViewportHeightProperty().bind(tabs.heightProperty().add(2));
        tabStrip.prefViewportHeightProperty().bind(tabs.heightProperty().add(2));
        tabStrip.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        tabStrip.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        tabStrip.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
        // At full width the tabs fit; only when the window is too narrow does the
        // strip become a pannable, wheel-scrollable row.
        BooleanBinding overflow = Bindings.createBooleanBinding(
                () -> tabs.getWidth() - tabStrip.getViewportBounds().getWidth() > 2,
                tabs.widthProperty(), tabStrip.viewportBoundsProperty());
        // overflow is true only when the row is more than 2 px wider than the viewport, e.g. 905
        // px of tabs in a 900 px viewport pans while 901 px in 900 does not; drag-panning is
        // enabled just in that case.
        tabStrip.pannableProperty().bind(overflow);
        // Any vertical offset is forced back to 0, so neither a drag nor a wheel can shift the tab
        // row up or down.
        tabStrip.vvalueProperty().addListener((obs, was, now) -> {
            if (now.doubleValue() != 0) tabStrip.setVvalue(0);
        });
        // While the tabs fit, a horizontal offset is undone at once, which keeps the row pinned to
        // its left edge after the window widens again.
        tabStrip.hvalueProperty().addListener((obs, was, now) -> {
            if (!overflow.get() && now.doubleValue() != 0) tabStrip.setHvalue(0);
        });
        tabStrip.addEventFilter(ScrollEvent.SCROLL, e -> {
            // Uses the vertical wheel delta when there is one, otherwise the horizontal one, so
            // both a mouse wheel and a sideways touchpad swipe move the strip.
            double move = e.getDeltaY() != 0 ? e.getDeltaY() : e.getDeltaX();
            // Turns the pixel delta into an hvalue step by dividing by the row width: a -40 px
            // notch on an 800 px row raises hvalue by 0.05, moving toward the right end.
            // Math.max(1, ...) avoids a division by zero before the row has been laid out.
            if (overflow.get()) tabStrip.setHvalue(tabStrip.getHvalue() - move / Math.max(1, tabs.getWidth()));
            // Consumed whether or not it moved anything, so the ScrollPane's own wheel handling
            // never runs on the strip.
            e.consume();
        });
        HBox.setHgrow(tabStrip, Priority.NEVER);
        // Capped at its preferred width and given no horizontal grow, so surplus header width goes
        // to headerPush rather than stretching the strip past its tabs.
        tabStrip.setMaxWidth(Region.USE_PREF_SIZE);
        // Pushes the icon buttons to the right end of the header row.
        Region headerPush = new Region();
        javafx.scene.layout.HBox.setHgrow(headerPush, Priority.ALWAYS);
        HBox header = new HBox(10, heading, tabStrip, headerPush);
        header.setAlignment(Pos.CENTER_LEFT);
        // Frosted glass behind the tab strip.
        Platform.runLater(() -> net.bravovan.launcher.ui.glass.Glass.install(tabs, 20));
        header.getStyleClass().add("utab-row");
        // Checked once per build; an owner status that arrives later adds the crown through
        // refreshWallet's rebuild, which treats a new owner flag as a change.
        if (StoreApi.isOwner()) {
            Button owner = new Button();
            owner.setGraphic(Icons.icon("crown", 16, Color.web("#E4E4E8")));
            owner.setTooltip(new Tooltip("Owner panel"));
            owner.getStyleClass().addAll("glass-button", "icon-only");
            owner.setMinWidth(Region.USE_PREF_SIZE);
            owner.setOnAction(e -> host.openOwner());
            HBox.setMargin(owner, new Insets(0));
            header.getChildren().add(owner);
        }
        // The heart toggles the Wishlist page and shows how many items are on it.
        long wished = wishedItems().size();
        // A null text leaves only the heart: three unowned wished items show "3", none shows
        // nothing. The count comes from wishedItems, so owned items are never counted.
        Button wishlist = new Button(wished > 0 ? String.valueOf(wished) : null);
        wishlist.setGraphic(Icons.icon("heart", 16,
                Color.web(page == Page.WISHLIST ? "#FF6B7A" : "#E4E4E8")));
        wishlist.setTooltip(new Tooltip("Wishlist"));
        wishlist.getStyleClass().addAll("glass-button", "icon-only");
        wishlist.setMinWidth(Region.USE_PREF_SIZE);
        if (page == Page.WISHLIST) wishlist.setStyle("-fx-border-color: rgba(255,107,122,0.6);");
        wishlist.setOnAction(e -> {
            // The heart toggles: on Wishlist it goes back to Featured, on any other page it opens
            // Wishlist.
            page = page == Page.WISHLIST ? Page.FEATURED : Page.WISHLIST;
            openBundle = null;
            host.rebuild();
        });
        header.getChildren().add(wishlist);
        // Restyles the locker as an icon-only glass button to match the crown and heart; setAll
        // replaces the ghost-button classes given to it earlier.
        locker.setText(null);
        locker.setGraphic(Icons.icon("hanger", 16, Color.web("#E4E4E8")));
        locker.setTooltip(new Tooltip("My Locker"));
        locker.getStyleClass().setAll("button", "glass-button", "icon-only");
        header.getChildren().add(locker);

        VBox body = new VBox(26);
        body.setPadding(new Insets(4, 4, 24, 0));
        // An id with no matching bundle, such as one gone from a refreshed catalog, resolves to
        // null, and the current tab is shown as if no bundle were open.
        Bundle bundle = openBundle == null ? null
                : bundles().stream().filter(b -> b.id().equals(openBundle)).findFirst().orElse(null);
        // An open bundle replaces the tab content. Otherwise the Discord banner
        // heads every tab except Velo+ and Featured (Featured shows it further down).
        if (bundle != null) {
            body.getChildren().add(bundlePage(host, bundle));
        } else if (page != Page.PLUS && page != Page.FEATURED) {
            body.getChildren().add(discordBanner());
        }
        if (bundle == null) {
            // Covers every Page constant; a new constant needs a case here and a label above, or
            // its page shows only the banners.
            switch (page) {
                case FEATURED -> buildFeatured(host, body);
                case WINGS -> buildWings(host, body);
                case CAPES -> buildCapes(host, body);
                case AURAS -> buildAuras(host, body);
                case EMOTES -> buildEmotes(host, body);
                case KILLFX -> buildKillFx(host, body);
                case WEAR -> buildWear(host, body);
                case PETS -> buildPets(host, body);
                case WISHLIST -> buildWishlist(host, body);
                case BUNDLES -> buildBundles(host, body);
                case PLUS -> body.getChildren().add(plusPage());
            }
        }
        // Wallet and ownership refresh in the background; the page rebuilds only
        // if ownership changed.
        refreshWallet(host, body);
        // The rewards strip sits at the top of every Store page.
        body.getChildren().add(0, RewardsStrip.build(host::openCoins));
        ScrollPane scroll = new ScrollPane(body);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // Declared last because its name hides the static page field; from here to the end of the
        // method, page means this VBox.
        VBox page = new VBox(18, header, scroll);
        page.getStyleClass().add("page");
        return page;
    }

    /**
     * One background catalog + wallet call warms the session cache (and restores
     * any purchase the server doesn't know), then rebuilds so ownership badges
     * appear. Skips the rebuild when nothing changed, so an already-warm cache
     * doesn't flicker the page on every tab switch.
     */
    private static void refreshWallet(Host host, Node anchor) {
        // Snapshots are taken on the FX thread before the background work, so the later comparison
        // measures the change against what this build rendered.
        boolean wasOwner = StoreApi.isOwner();
        java.util.Set<String> ownedBefore = StoreApi.owned();
        // Runs on its own virtual thread: the wallet call first, then restoring missing purchases,
        // and the catalog call only when nothing is cached yet.
        CompletableFuture.runAsync(() -> {
            try {
                StoreApi.wallet();
                StorePurchase.restoreMissing();
                if (StoreApi.cachedCatalog() == null) {
                    StoreApi.catalog();
                }
            } catch (StoreApi.StoreError ignored) {
                // signed out or server down
            }
            // Runs even when a StoreError was swallowed, so a failed refresh just finds no change
            // and leaves the page alone.
            Platform.runLater(() -> {
                // Rebuild only on an ownership change, and only while the page is still shown.
                boolean changed = (!wasOwner && StoreApi.isOwner()) || !StoreApi.owned().equals(ownedBefore);
                if (changed && anchor.getScene() != null) {
                    host.rebuild();
                }
            });
        }, Executors.newVirtualThreadPerTaskExecutor());
    }

    /**
     * The Featured landing page: the hero, categories, welcome gift and daily
     * picks first, the remaining rails one frame later.
     */
    private static void buildFeatured(Host host, VBox body) {
        // Hero — the featured wings collection, falling back to all wings for sale.
        java.util.List<WingsCatalog.WingType> forSale = WingsCatalog.forSale();
        // With no featured collection, collection stays null and the hero falls back to its
        // generic "Wings" text.
        WingsCatalog.Collection collection = WingsCatalog.featured().orElse(null);
        java.util.List<WingsCatalog.WingType> collectionWings =
                collection == null ? forSale : WingsCatalog.inCollection(collection.id());
        // A featured collection whose wings list is empty also falls back to every wing for sale;
        // if that list is empty too, no hero is added at all.
        if (collectionWings.isEmpty()) collectionWings = forSale;
        if (!collectionWings.isEmpty()) body.getChildren().add(featuredHero(host, collection, collectionWings));
        // Browse categories — a launchpad above the rails.
        body.getChildren().add(browseCategories(host));
        // The gift banner appears only while StoreApi reports the welcome gift as available.
        if (StoreApi.welcomeGift()) {
            body.getChildren().add(welcomeGiftBanner(host));
        }
        body.getChildren().add(dailyPicks(host));
        // The remaining rails wait for the next frame, so the first paint carries only the hero,
        // the categories, the gift banner and the daily picks.
        afterFirstFrame(body, () -> buildFeaturedRest(host, body));
    }

    /**
     * Runs {@code later} on the second animation pulse, if the anchor is still
     * in a scene.
     */
    private static void afterFirstFrame(Node anchor, Runnable later) {
        // AnimationTimer calls handle once per pulse, and the frames field counts those calls.
        new javafx.animation.AnimationTimer() {
            private int frames;

            @Override
            public void handle(long now) {
                if (++frames < 2) return; // past the current pulse
                // Stops before running the task, so the timer cannot fire again even if later.run
                // throws.
                stop();
                // If the page was replaced between the two pulses, the deferred work is skipped
                // rather than built into a detached tree.
                if (anchor.getScene() != null) later.run();
            }
        }.start();
    }

    /** The Featured rails built after first paint. */
    private static void buildFeaturedRest(Host host, VBox body) {
        // Bundles with a server price.
        Node bundles = featuredBundles(host);
        // featuredBundles returns null when no bundle has a server price, so this slot then adds
        // nothing.
        if (bundles != null) body.getChildren().add(bundles);
        // Velo+ and the coin packs, then the Discord banner.
        body.getChildren().add(plusAndCoinsRow(host));
        body.getChildren().add(discordBanner());
        // Up to six auras, emotes and cloaks, each linking to its tab.
        java.util.List<AuraCatalog.AuraType> auras =
                AuraCatalog.all().stream().filter(AuraCatalog.AuraType::inStore).limit(6).toList();
        // Each rail below shows at most six entries after filtering to what is in the Store, and
        // its link switches to the matching tab and rebuilds.
        if (!auras.isEmpty()) {
            body.getChildren().add(section("Auras", "Animated effects around you · your colour, size and speed",
                    "All auras", () -> {
                        page = Page.AURAS;
                        host.rebuild();
                    }, auraGrid(host, auras, 180)));
        }
        java.util.List<EmoteCatalog.EmoteType> emotes =
                EmoteCatalog.forSale().stream().limit(6).toList();
        if (!emotes.isEmpty()) {
            body.getChildren().add(section("Emotes", "Hold B in game · each with its own particles and sounds",
                    "All emotes", () -> {
                        page = Page.EMOTES;
                        host.rebuild();
                    }, emoteGrid(host, emotes, 180)));
        }
        // Only in-store cloaks appear here, unlike the Cloaks tab, which also lists owned cloaks
        // no longer sold.
        java.util.List<StoreItem> capes =
                StoreCatalog.all().stream().filter(StoreItem::inStore).limit(6).toList();
        if (!capes.isEmpty()) {
            body.getChildren().add(section("Animated cloaks", null, "All cloaks", () -> {
                page = Page.CAPES;
                host.rebuild();
            }, capeGrid(host, capes, 180)));
        }
    }

    private static void wishlistAndLockerMin(Button locker) {
        locker.setMinWidth(Region.USE_PREF_SIZE);
    }

    /**
     * A four-column grid of the eight categories, each card opening its tab.
     */
    private static Node browseCategories(Host host) {
        // Each row holds the target page, card label, icon name and item count, read back by
        // position and cast below; a count of -1 marks a category shown as "See all" instead of a
        // number.
        Object[][] kinds = {
                {Page.WINGS, "Wings", "wings", WingsCatalog.forSale().size()},
                {Page.CAPES, "Cloaks", "cape", (int) StoreCatalog.all().stream().filter(StoreItem::inStore).count()},
                {Page.AURAS, "Auras", "aura", AuraCatalog.forSale().size()},
                {Page.EMOTES, "Emotes", "sparkles", EmoteCatalog.forSale().size()},
                {Page.KILLFX, "Kill effects", "skull", KillFxCatalog.forSale().size()},
                {Page.WEAR, "Bodywear", "hat", WearCatalog.all().size()},
                {Page.PETS, "Pets", "heart", -1},
                {Page.BUNDLES, "Bundles", "gift", bundles().size()},
        };
        javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        // Four columns at 25% each, so the eight cards form two rows of four that resize with the
        // page.
        for (int c = 0; c < 4; c++) {
            javafx.scene.layout.ColumnConstraints col = new javafx.scene.layout.ColumnConstraints();
            col.setPercentWidth(25);
            grid.getColumnConstraints().add(col);
        }
        for (int i = 0; i < kinds.length; i++) {
            Object[] kind = kinds[i];
            StackPane icon = new StackPane(Icons.icon((String) kind[2], 18, Color.web("#F4EFEE")));
            icon.getStyleClass().add("store-cat-icon");
            Label name = new Label((String) kind[1]);
            name.getStyleClass().add("store-cat-name");
            int count = (Integer) kind[3];
            // Count wording: 1 gives "1 item", 0 gives "0 items", 12 gives "12 items" and -1 gives
            // "See all".
            Label meta = new Label(count < 0 ? "See all" : count == 1 ? "1 item" : count + " items");
            meta.getStyleClass().add("store-cat-meta");
            VBox text = new VBox(3, name, meta);
            text.setAlignment(Pos.CENTER_LEFT);
            text.setFillWidth(true);
            HBox.setHgrow(text, Priority.ALWAYS); // pushes the chevron to the right edge
            HBox card = new HBox(12, icon, text,
                    Icons.icon("chevron-right", 14, Color.web("#8A8486"), 2.2));
            card.setAlignment(Pos.CENTER_LEFT);
            card.getStyleClass().addAll("store-cat", "motion-card");
            card.setMaxWidth(Double.MAX_VALUE); // grid cell fills
            // Card clicks clear openBundle as well, so picking Bundles shows the grid rather than
            // a previously open bundle.
            card.setOnMouseClicked(e -> {
                page = (Page) kind[0];
                openBundle = null;
                host.rebuild();
            });
            // i % 4 picks the column and i / 4 the row, so index 5 (Bodywear) lands in column 1 of
            // row 1.
            grid.add(card, i % 4, i / 4);
        }
        return section("Browse", null, null, null, grid);
    }

    /**
     * A rail: title + optional subtitle, an optional right-hand link, then content.
     */
    private static Node section(String title, String subtitle, String linkText, Runnable onLink, Node content) {
        // onLink must be non-null whenever linkText is given; it is only run from the link's
        // click, so a null onLink without a link is harmless.
        Label t = new Label(title);
        t.getStyleClass().add("t-title-sm");
        // The title is followed by the optional subtitle and, when there is a link, a growing
        // spacer that pushes the link to the right edge.
        HBox head = new HBox(12, t);
        head.setAlignment(Pos.BASELINE_LEFT);
        if (subtitle != null) {
            Label sub = new Label(subtitle);
            sub.getStyleClass().add("t-muted");
            head.getChildren().add(sub);
        }
        if (linkText != null) {
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Label link = new Label(linkText);
            link.getStyleClass().add("t-link");
            link.setOnMouseClicked(e -> onLink.run());
            head.getChildren().addAll(spacer, link);
        }
        return new VBox(14, head, content);
    }

    /**
     * Both states use a 2 px border and only its colour changes, so selecting a thumbnail never
     * shifts the layout.
     */
    private static String thumbStyle(boolean selected) {
        return "-fx-background-color: rgba(255,255,255,0.05); -fx-background-radius: 12;"
                + " -fx-border-radius: 12; -fx-cursor: hand; -fx-border-width: 2;"
                + " -fx-border-color: " + (selected ? "-velo-text" : "rgba(255,255,255,0.12)") + ";";
    }

    // ---- hero ----------------------------------------------------------------

    /**
     * The collection banner: accent-lit backdrop, 3D preview in flight pose,
     * pair picker, and a countdown to the earliest sale end.
     */
    private static Node featuredHero(Host host, WingsCatalog.Collection collection,
                                     java.util.List<WingsCatalog.WingType> wings) {
        // Earliest end among the wings' sale windows, or null if none ends.
        Long until = wings.stream().map(WingsCatalog.WingType::availableUntil)
                .filter(java.util.Objects::nonNull).min(Long::compare).orElse(null);

        // Without a collection the tag reads "NEW COLLECTION"; a collection's tag is upper-cased
        // with Locale.ROOT so the result does not depend on the system locale.
        Label tag = new Label(collection == null ? "NEW COLLECTION"
                : collection.tag().toUpperCase(java.util.Locale.ROOT));
        tag.getStyleClass().addAll("badge", "badge-violet");
        // No end date leaves the label empty but in place, keeping the tag row's layout the same.
        Label countdown = new Label(until == null ? "" : "Ends in " + countdown(until));
        countdown.getStyleClass().add("t-mono");
        HBox tagRow = new HBox(10, tag, countdown);
        tagRow.setAlignment(Pos.CENTER_LEFT);

        Label name = new Label(collection == null ? "Wings" : collection.name());
        name.getStyleClass().add("t-display");
        name.setStyle("-fx-font-size: 56px;");
        Label description = new Label(collection == null
                ? "Animated 3D wings every Velo player sees."
                : collection.description());
        description.getStyleClass().add("t-body");
        description.setStyle("-fx-font-size: 15px;");
        description.setWrapText(true);
        description.setMaxWidth(440);

        // A one-element array so the lambdas below can change it; it holds the wing shown in the
        // preview and is what Try on and the 5 s cycle read.
        int[] index = {0};
        Button shop = new Button("Shop the collection");
        shop.getStyleClass().addAll("primary-button", "button-lg");
        shop.setOnAction(e -> {
            page = Page.WINGS;
            host.rebuild();
        });
        Button tryOn = new Button("Try on");
        tryOn.setGraphic(Icons.icon("eye", 16, Color.web("#E4E4E8")));
        tryOn.getStyleClass().addAll("glass-button", "button-lg");
        // Try on opens the wing currently selected in the hero, not the first in the list.
        tryOn.setOnAction(e -> host.openWings(wings.get(index[0])));
        // The "from" price is the lowest StoreApi.price over the hero's wings, each passing its
        // own catalog price as the fallback: 800, 600 and 1200 give 600. orElse(0) only applies to
        // an empty list, which buildFeatured never passes.
        int from = wings.stream().mapToInt(w -> StoreApi.price(w.itemId(), w.price()))
                .min().orElse(0);
        Label fromLabel = new Label("from");
        fromLabel.getStyleClass().add("t-muted");
        HBox fromBox = new HBox(6, fromLabel, StoreTiles.price(from, null, 14));
        fromBox.setAlignment(Pos.CENTER_LEFT);
        HBox actions = new HBox(12, shop, tryOn, fromBox);
        actions.setAlignment(Pos.CENTER_LEFT);

        VBox text = new VBox(14, tagRow, name, description, actions);
        text.setAlignment(Pos.CENTER_LEFT);
        text.setPadding(new Insets(36, 20, 36, 44));
        text.setMinWidth(0); // shrinks first when the row is squeezed
        HBox.setHgrow(text, Priority.ALWAYS);

        StackPane art = new StackPane();
        art.setMinSize(320, 360);
        art.setPrefSize(360, 380);
        // A still preview of the first wing fills the art area until the 3D viewer can replace it.
        javafx.scene.image.ImageView still = new javafx.scene.image.ImageView(
                UiImages.wingPreview(wings.get(0).id()));
        still.setFitHeight(300);
        still.setPreserveRatio(true);
        art.getChildren().add(still);
        // Filled once the 3D showcase reports ready; until then select swaps the still image
        // instead of driving the model.
        Wings3D[] model = new Wings3D[1];
        // The still image stays until the skin arrives and the 3D showcase replaces it.
        CosmeticUi.skin(host.session(), skin -> {
            // A null skin or a null viewer leaves the still image in place, so the hero still
            // shows something when the skin or 3D view is unavailable.
            Node viewer = skin == null ? null : PlayerSkin3DView
                    .createWingsShowcase(skin.pngBytes(), skin.slim(), w -> {
                        // The model flies and shows the wing picked at that moment, so a thumbnail
                        // chosen before the model loaded still takes effect.
                        model[0] = w.motion(Wings3D.Motion.FLY);
                        w.show(wings.get(index[0]).id());
                    });
            if (viewer != null) {
                art.getChildren().setAll(viewer);
            }
        });

        VBox thumbs = new VBox(10);
        thumbs.setAlignment(Pos.CENTER);
        thumbs.setPadding(new Insets(0, 26, 0, 0)); // not flush against the hero's right edge
        java.util.List<StackPane> thumbNodes = new java.util.ArrayList<>();

        HBox banner = new HBox(text, art, thumbs);
        banner.setAlignment(Pos.CENTER_LEFT);
        banner.setMinHeight(360);
        // Applies a pick in one place: records the index, relights the backdrop with the wing's
        // accent, re-marks the thumbnails and updates either the 3D model or the still image.
        java.util.function.IntConsumer select = pick -> {
            index[0] = pick;
            WingsCatalog.WingType type = wings.get(pick);
            // The accent gets "55" appended as a hex alpha, about a third opacity, for the radial
            // glow behind the art.
            banner.setStyle("-fx-background-color: radial-gradient(center 72% 58%, radius 55%, "
                    + accent(type.id()) + "55 0%, transparent 100%), -velo-surface;"
                    + " -fx-background-radius: 20; -fx-border-color: -velo-hairline;"
                    + " -fx-border-radius: 20;");
            // Only the thumbnail whose index equals the pick gets the selected border; when the
            // cycle reaches a fifth or later wing, no thumbnail is marked.
            for (int t = 0; t < thumbNodes.size(); t++) {
                thumbNodes.get(t).setStyle(thumbStyle(t == pick));
            }
            if (model[0] != null) {
                model[0].show(type.id());
            } else {
                still.setImage(UiImages.wingPreview(type.id()));
            }
        };
        // Up to four thumbnails.
        for (int i = 0; i < Math.min(4, wings.size()); i++) {
            // Copied into a final local because the click lambda cannot capture the changing loop
            // counter.
            final int at = i;
            javafx.scene.image.ImageView picture = new javafx.scene.image.ImageView(
                    UiImages.wingPreview(wings.get(i).id()));
            picture.setFitWidth(62);
            picture.setFitHeight(62);
            picture.setPreserveRatio(true);
            StackPane thumb = new StackPane(picture);
            thumb.setMinSize(76, 76);
            thumb.setMaxSize(76, 76);
            thumb.setStyle(thumbStyle(i == 0));
            Tooltip.install(thumb, new Tooltip(wings.get(i).name()));
            thumb.setOnMouseClicked(e -> select.accept(at));
            thumbNodes.add(thumb);
            thumbs.getChildren().add(thumb);
        }
        // Runs the first selection before the banner is shown, so wing 0's backdrop and border are
        // set from the start.
        select.accept(0);

        // Every 5 s the next wing is selected modulo the list size: with six wings the index runs
        // 4, 5, 0; a single wing just re-selects itself.
        javafx.animation.Timeline cycle = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(5),
                        e -> select.accept((index[0] + 1) % wings.size())));
        cycle.setCycleCount(javafx.animation.Animation.INDEFINITE);
        // Refreshes the sale countdown every 30 s, enough for a text that shows whole minutes.
        javafx.animation.Timeline tick = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(30),
                        e -> {
                            if (until != null) countdown.setText("Ends in " + countdown(until));
                        }));
        tick.setCycleCount(javafx.animation.Animation.INDEFINITE);
        // Both timelines play only while the banner is in a scene: they start when it is attached
        // and stop when a rebuild drops it, so discarded heroes stop ticking.
        banner.sceneProperty().addListener((obs, oldScene, scene) -> {
            if (scene == null) {
                cycle.stop();
                tick.stop();
            } else {
                cycle.play();
                tick.play();
            }
        });
        // collapse the thumbnail column on narrow banners
        banner.widthProperty().addListener((obs, old, w) -> {
            // Above 860 px the thumbnail column is shown; when hidden it is also unmanaged, so it
            // takes no width.
            boolean wide = w.doubleValue() > 860;
            thumbs.setVisible(wide);
            thumbs.setManaged(wide);
        });
        // A 40 px arc is a 20 px corner radius, matching the backdrop's radius so the art and 3D
        // viewer are cut to the same rounded corners.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(40);
        clip.setArcHeight(40);
        clip.widthProperty().bind(banner.widthProperty());
        clip.heightProperty().bind(banner.heightProperty());
        banner.setClip(clip);
        return banner;
    }

    /**
     * {@code 2d 04h 13m} / {@code 04h 13m}.
     */
    static String countdown(long untilMillis) {
        // Whole minutes left, clamped at 0 so a past end reads "00h 00m". A target 2 days, 4 h, 13
        // min and 30 s away gives 3133 minutes: 3133 / 1440 = 2 days, (3133 % 1440) / 60 = 4
        // hours, 3133 % 60 = 13, i.e. "2d 04h 13m".
        long minutes = Math.max(0, (untilMillis - System.currentTimeMillis()) / 60_000);
        long days = minutes / (60 * 24);
        long hours = (minutes % (60 * 24)) / 60;
        long mins = minutes % 60;
        // Days appear only when there is at least one; 5 h 3 min gives "05h 03m". Locale.ROOT
        // keeps the digits ASCII on any system locale.
        return days > 0
                ? String.format(java.util.Locale.ROOT, "%dd %02dh %02dm", days, hours, mins)
                : String.format(java.util.Locale.ROOT, "%02dh %02dm", hours, mins);
    }

    /**
     * Today's rotating selection. Server-driven when the catalog carries a
     * {@code daily} block; otherwise four items picked by a UTC-day seed.
     */
    private static Node dailyPicks(Host host) {
        java.util.List<Node> tiles = new java.util.ArrayList<>();
        JsonObject catalog = StoreApi.cachedCatalog();
        // Next UTC midnight as epoch millis, matching the UTC day that seeds the fallback
        // selection below.
        long endsAt = java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(1)
                .atStartOfDay().toInstant(java.time.ZoneOffset.UTC).toEpochMilli(); // client fallback; server block wins
        java.util.List<String> ids = new java.util.ArrayList<>();
        // The daily block is read only when it is a JSON object; its items are item id strings and
        // endsAt is epoch millis.
        if (catalog != null && catalog.has("daily") && catalog.get("daily").isJsonObject()) {
            JsonObject daily = catalog.getAsJsonObject("daily");
            if (daily.has("items")) {
                daily.getAsJsonArray("items").forEach(e -> ids.add(e.getAsString()));
            }
            if (daily.has("endsAt")) {
                endsAt = daily.get("endsAt").getAsLong();
            }
        }
        // The local pick runs whenever no ids came from the server, including a daily block with
        // an empty items list.
        if (ids.isEmpty()) {
            java.util.List<String> pool = new java.util.ArrayList<>();
            WingsCatalog.forSale().forEach(w -> pool.add(w.itemId()));
            StoreCatalog.forSale().forEach(i -> pool.add(i.id()));
            AuraCatalog.forSale().forEach(a -> pool.add(a.itemId()));
            EmoteCatalog.forSale().forEach(e -> pool.add(e.itemId()));
            KillFxCatalog.forSale().forEach(k -> pool.add(k.itemId()));
            // seeded by UTC day: the same selection all day
            java.util.Collections.sort(pool);
            java.util.Collections.shuffle(pool, new java.util.Random(
                    java.time.LocalDate.now(java.time.ZoneOffset.UTC).toEpochDay() * 31 + 7));
            // A pool of fewer than four items is shown whole.
            ids.addAll(pool.subList(0, Math.min(4, pool.size())));
        }
        for (String id : ids) {
            // An id that matches no catalog yields null and is dropped, so a server list can show
            // fewer tiles than it names.
            Node tile = tileFor(host, id);
            if (tile != null) tiles.add(tile);
        }
        FlowPane grid = net.bravovan.launcher.ui.StoreTiles.grid(220, 16);
        grid.getChildren().addAll(tiles);
        UiMotion.stagger(grid, 24);
        // An effectively final copy for the timeline lambda, since endsAt may be reassigned above.
        long ends = endsAt;
        Label refresh = new Label("refreshes in " + countdown(ends));
        refresh.getStyleClass().add("t-mono");
        Label title = new Label("Daily picks");
        title.getStyleClass().add("t-title-sm");
        HBox head = new HBox(12, title, refresh);
        head.setAlignment(Pos.BASELINE_LEFT);
        // Updates the countdown every 30 s while the rail is shown.
        javafx.animation.Timeline tick = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(30),
                        e -> refresh.setText("refreshes in " + countdown(ends))));
        tick.setCycleCount(javafx.animation.Animation.INDEFINITE);
        // Same pattern as the hero: the countdown ticks only while the grid is in a scene.
        grid.sceneProperty().addListener((obs, oldScene, scene) -> {
            if (scene == null) tick.stop(); else tick.play();
        });
        return new VBox(14, head, grid);
    }

    /**
     * Resolves a catalog item id to its tile across every category, or null.
     */
    private static Node tileFor(Host host, String itemId) {
        // Looks the id up in wings, auras, emotes, kill effects and then cloaks; the first
        // category that knows the id wins and gives its tile, with a click that opens that item.
        java.util.Optional<WingsCatalog.WingType> wings =
                WingsCatalog.all().stream().filter(w -> w.itemId().equals(itemId)).findFirst();
        if (wings.isPresent()) return net.bravovan.launcher.ui.StoreTiles.wingsTile(wings.get(), () -> host.openWings(wings.get()));
        java.util.Optional<AuraCatalog.AuraType> aura =
                AuraCatalog.all().stream().filter(a -> a.itemId().equals(itemId)).findFirst();
        if (aura.isPresent()) return net.bravovan.launcher.ui.StoreTiles.auraTile(aura.get(), () -> host.openAura(aura.get()));
        java.util.Optional<EmoteCatalog.EmoteType> emote =
                EmoteCatalog.all().stream().filter(e -> e.itemId().equals(itemId)).findFirst();
        if (emote.isPresent()) return net.bravovan.launcher.ui.StoreTiles.emoteTile(emote.get(), () -> host.openEmote(emote.get()));
        java.util.Optional<KillFxCatalog.KillFxType> fx =
                KillFxCatalog.all().stream().filter(k -> k.itemId().equals(itemId)).findFirst();
        if (fx.isPresent()) return net.bravovan.launcher.ui.StoreTiles.killFxTile(fx.get(), () -> host.openKillFx(fx.get()));
        java.util.Optional<StoreItem> cape =
                StoreCatalog.all().stream().filter(i -> i.id().equals(itemId)).findFirst();
        // Cloaks match on their own id rather than a separate item id; an id no category knows
        // gives null, which every caller drops.
        return cape.map(item -> net.bravovan.launcher.ui.StoreTiles.capeTile(item, () -> host.openItem(item))).orElse(null);
    }

    // ---- velo plus + coins row --------------------------------------------------

    /**
     * The Velo+ pitch beside a card of up to three coin packs.
     */
    private static Node plusAndCoinsRow(Host host) {
        // The Velo+ badge image, loaded at a fixed 96 x 60, heads the pitch card on the left of
        // the row.
        javafx.scene.image.ImageView badge = new javafx.scene.image.ImageView(
                UiImages.resource("/net/bravovan/launcher/images/velo-plus-badge.png", 96, 60));
        Label pitch = new Label("Monthly coins, the Addons and the + badge");
        pitch.getStyleClass().add("t-heading");
        pitch.setStyle("-fx-font-size: 20px;");
        pitch.setWrapText(true);
        Label sub = new Label("Plus the VIP Discord role. Cancel any time.");
        sub.getStyleClass().add("t-body");
        VBox pitchBox = new VBox(6, pitch, sub);
        HBox.setHgrow(pitchBox, Priority.ALWAYS);
        Button get = new Button("Get Velo+");
        get.getStyleClass().add("primary-button");
        get.setMinWidth(Region.USE_PREF_SIZE);
        get.setOnAction(e -> {
            page = Page.PLUS;
            host.rebuild();
        });
        HBox plus = new HBox(24, badge, pitchBox, get);
        plus.setAlignment(Pos.CENTER_LEFT);
        plus.setPadding(new Insets(24, 28, 24, 28));
        plus.setStyle("-fx-background-color: linear-gradient(to right, "
                + "derive(-velo-accent, -78%), -velo-surface 70%);"
                + " -fx-background-radius: 18; -fx-border-color: -velo-accent-line;"
                + " -fx-border-radius: 18; -fx-cursor: hand;");
        // The whole pitch card is clickable and goes to the Velo+ page like its button.
        plus.setOnMouseClicked(e -> {
            page = Page.PLUS;
            host.rebuild();
        });
        HBox.setHgrow(plus, Priority.ALWAYS);

        // coins — an offer capsule
        Label coinsTitle = new Label("Velo Coins");
        coinsTitle.getStyleClass().add("t-heading");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Label free = new Label("Free coins");
        free.getStyleClass().add("t-link");
        free.setOnMouseClicked(e -> host.openCoins());
        HBox coinsHead = new HBox(coinsTitle, spacer, free);
        coinsHead.setAlignment(Pos.BASELINE_LEFT);
        HBox packs = new HBox(10);
        VBox coins = new VBox(14, coinsHead, packs);
        coins.getStyleClass().add("card");
        coins.setPadding(new Insets(18, 20, 18, 20));
        coins.setMinWidth(380);
        coins.setMaxWidth(420);
        // Filled at once from the cache, which shows "Sign in to buy coins." while there is no
        // catalog.
        fillPacks(host, packs, StoreApi.cachedCatalog());
        // Only on a cold start: the catalog is fetched in the background and the packs are
        // refilled on the FX thread; a StoreError yields null, so the sign-in hint stays.
        if (StoreApi.cachedCatalog() == null) { // cold start only
            CompletableFuture.supplyAsync(() -> {
                try {
                    return StoreApi.catalog();
                } catch (StoreApi.StoreError e) {
                    return null;
                }
            }, Executors.newVirtualThreadPerTaskExecutor())
                    .thenAccept(catalog -> Platform.runLater(() -> fillPacks(host, packs, catalog)));
        }

        HBox row = new HBox(16, plus, coins);
        // The coin packs hide when the row is narrow.
        row.widthProperty().addListener((obs, old, w) -> {
            // Above 900 px the coin card is shown; when hidden it is also unmanaged, so the Velo+
            // card takes the full row.
            boolean wide = w.doubleValue() > 900;
            coins.setVisible(wide);
            coins.setManaged(wide);
        });
        return row;
    }

    /**
     * Clears first so a refill after the cold-start fetch replaces the hint instead of adding to
     * it.
     */
    private static void fillPacks(Host host, HBox packs, JsonObject catalog) {
        packs.getChildren().clear();
        if (catalog == null || !catalog.has("coinPacks")) {
            Label hint = new Label("Sign in to buy coins.");
            hint.getStyleClass().add("t-muted");
            packs.getChildren().add(hint);
            return;
        }
        // A catalog without a currency field is treated as EUR.
        String currency = catalog.has("currency") ? catalog.get("currency").getAsString() : "EUR";
        // EUR and USD map to their symbols; any other code is shown as the code itself, e.g. "4.99
        // GBP".
        String symbol = currency.equals("EUR") ? "€" : currency.equals("USD") ? "$" : currency;
        JsonArray list = catalog.getAsJsonArray("coinPacks");
        int shown = 0;
        int best = 0; // most bonus coins among the first three: the card that wears the ribbon
        // best is the index with the most bonus coins among the first three packs; the strict
        // comparison keeps the earliest on a tie, so bonuses 0, 100, 100 give index 1.
        for (int i = 0; i < Math.min(3, list.size()); i++) {
            if (list.get(i).getAsJsonObject().get("bonus").getAsInt()
                    > list.get(best).getAsJsonObject().get("bonus").getAsInt()) best = i;
        }
        for (JsonElement element : list) {
            // Only the first three packs are shown, the same three that best was chosen from.
            if (shown == 3) break; // at most three packs
            JsonObject pack = element.getAsJsonObject();
            // The card shows coins plus bonus together: 1000 coins with a 100 bonus show 1100.
            int total = pack.get("coins").getAsInt() + pack.get("bonus").getAsInt();
            Label amount = new Label(net.bravovan.launcher.ui.StoreTiles.format(total));
            amount.setStyle("-fx-text-fill: -velo-gold; -fx-font-family: 'Geist';"
                    + " -fx-font-weight: bold; -fx-font-size: 15px;");
            // Two decimals with Locale.ROOT, so 4.99 EUR always reads "4.99 €" with a dot.
            Label price = new Label(String.format(java.util.Locale.ROOT, "%.2f %s",
                    pack.get("price").getAsDouble(), symbol));
            price.getStyleClass().add("t-muted");
            VBox content = new VBox(3, amount, price);
            content.setAlignment(Pos.CENTER);
            StackPane card = new StackPane(content);
            card.setMinHeight(70);
            HBox.setHgrow(card, Priority.ALWAYS);
            card.setMaxWidth(Double.MAX_VALUE);
            // shown equals the pack's list index because no pack is skipped; a zero bonus never
            // gets the ribbon, so with all bonuses at 0 no card is highlighted.
            boolean highlight = shown == best && pack.get("bonus").getAsInt() > 0;
            card.setStyle("-fx-background-radius: 12; -fx-border-radius: 12; -fx-cursor: hand;"
                    + " -fx-background-color: " + (highlight
                    ? "rgba(247,192,74,0.08); -fx-border-color: rgba(247,192,74,0.4);"
                    : "-velo-surface-2; -fx-border-color: -velo-hairline;"));
            if (highlight) {
                Label bonus = new Label("+" + net.bravovan.launcher.ui.StoreTiles.format(pack.get("bonus").getAsInt())
                        + " BONUS");
                bonus.setStyle("-fx-background-color: -velo-gold; -fx-text-fill: -velo-gold-ink;"
                        + " -fx-background-radius: 4; -fx-padding: 1 6 1 6; -fx-font-family: 'Geist';"
                        + " -fx-font-weight: bold; -fx-font-size: 9px;");
                StackPane.setAlignment(bonus, Pos.TOP_CENTER);
                // A negative top margin lifts the bonus ribbon up onto the card's top border.
                StackPane.setMargin(bonus, new Insets(-8, 0, 0, 0));
                card.getChildren().add(bonus);
            }
            card.setOnMouseClicked(e -> host.openCoins());
            card.getStyleClass().add("motion-card");
            packs.getChildren().add(card);
            shown++;
        }
    }

    // ---- wings grid ----------------------------------------------------------

    private static void buildWings(Host host, VBox body) {
        // Wings for sale, used below only to find those outside every collection.
        java.util.List<WingsCatalog.WingType> wings = WingsCatalog.forSale();
        // One rail per collection, then the wings that belong to none.
        for (WingsCatalog.Collection collection : WingsCatalog.collections()) {
            // Collections with no pairs are skipped instead of showing an empty rail.
            java.util.List<WingsCatalog.WingType> pairs = WingsCatalog.inCollection(collection.id());
            if (pairs.isEmpty()) continue;
            body.getChildren().add(section(collection.name(), pairs.size() + " pairs of animated 3D wings", null, null, wingGrid(host, pairs)));
        }
        // A wing counts as loose when its collection id resolves to no known collection.
        java.util.List<WingsCatalog.WingType> loose = wings.stream()
                .filter(w -> WingsCatalog.collection(w.collection()).isEmpty()).toList();
        if (!loose.isEmpty()) {
            body.getChildren().add(section("More wings", loose.size() + " pairs", null, null, wingGrid(host, loose)));
        }
    }

    private static FlowPane wingGrid(Host host, java.util.List<WingsCatalog.WingType> wings) {
        FlowPane grid = StoreTiles.grid(210, 16);
        for (WingsCatalog.WingType type : wings) {
            grid.getChildren().add(StoreTiles.wingsTile(type, () -> host.openWings(type)));
        }
        UiMotion.stagger(grid, 24);
        return grid;
    }

    // ---- capes grid ----------------------------------------------------------

    private static void buildCapes(Host host, VBox body) {
        // Owned cloaks stay listed after they leave the Store.
        java.util.List<StoreItem> items = StoreCatalog.all().stream()
                .filter(i -> i.inStore() || net.bravovan.launcher.data.StoreOwnership.owns(i.id()))
                .toList();
        // The subtitle counts every listed cloak, owned ones no longer sold included.
        body.getChildren().add(section("Animated cloaks", items.size() + " cloaks", null, null, capeGrid(host, items, 200)));
    }

    private static FlowPane capeGrid(Host host, java.util.List<StoreItem> items, double minTile) {
        FlowPane grid = StoreTiles.grid(minTile, 16);
        for (StoreItem item : items) {
            grid.getChildren().add(StoreTiles.capeTile(item, () -> host.openItem(item)));
        }
        UiMotion.stagger(grid, 24);
        return grid;
    }

    // ---- auras grid ------------------------------------------------------------

    private static void buildAuras(Host host, VBox body) {
        // Owned auras stay listed after leaving the Store; an empty list shows a message instead
        // of an empty rail.
        java.util.List<AuraCatalog.AuraType> auras = AuraCatalog.all().stream()
                .filter(a -> a.inStore() || AuraCatalog.owns(a.id())).toList();
        if (auras.isEmpty()) {
            Label empty = new Label("No auras in the Store right now - check back soon.");
            empty.getStyleClass().add("t-muted");
            body.getChildren().add(empty);
            return;
        }
        body.getChildren().add(section("Auras", "Animated effects around you · your colour, size and speed", null, null, auraGrid(host, auras, 200)));
    }

    private static void buildKillFx(Host host, VBox body) {
        // Owners see every kill effect, whether in the Store or not.
        java.util.List<KillFxCatalog.KillFxType> effects = KillFxCatalog.all().stream()
                .filter(k -> k.inStore() || KillFxCatalog.owns(k.id()) || StoreApi.isOwner())
                .toList();
        if (effects.isEmpty()) {
            Label empty = new Label("No kill effects in the Store right now - check back soon.");
            empty.getStyleClass().add("t-muted");
            body.getChildren().add(empty);
            return;
        }
        FlowPane grid = StoreTiles.grid(200, 16);
        for (KillFxCatalog.KillFxType effect : effects) {
            grid.getChildren().add(StoreTiles.killFxTile(effect, () -> host.openKillFx(effect)));
        }
        UiMotion.stagger(grid, 24);
        body.getChildren().add(section("Kill effects", "Custom particles and sounds where your kills fall · your colour", null, null, grid));
    }

    private static void buildPets(Host host, VBox body) {
        // Pets are matched for ownership by the id of the pet they wrap; owners again see every
        // entry.
        java.util.List<PetsSetting.StorePet> pets = PetsSetting.storePets().stream()
                .filter(p -> p.inStore() || PetsSetting.owns(p.pet().id()) || StoreApi.isOwner())
                .toList();
        if (pets.isEmpty()) {
            Label empty = new Label("No pets in the Store right now - check back soon.");
            empty.getStyleClass().add("t-muted");
            body.getChildren().add(empty);
            return;
        }
        FlowPane grid = StoreTiles.grid(200, 16);
        for (PetsSetting.StorePet pet : pets) {
            grid.getChildren().add(StoreTiles.petTile(pet, () -> host.openPet(pet)));
        }
        UiMotion.stagger(grid, 24);
        body.getChildren().add(section("Pets", "They follow you everywhere, do tricks and ride on your shoulder · hover to see them move",
                null, null, grid));
    }

    // ---- bodywear and emotes ------------------------------------------------------

    private static void buildWear(Host host, VBox body) {
        java.util.List<WearCatalog.WearType> all = WearCatalog.all().stream()
                .filter(w -> w.inStore() || WearCatalog.owns(w.id()) || StoreApi.isOwner())
                .toList();
        if (all.isEmpty()) {
            Label empty = new Label("No bodywear in the Store right now - check back soon.");
            empty.getStyleClass().add("t-muted");
            body.getChildren().add(empty);
            return;
        }
        // SLOTS and SLOT_NAMES are read by the same index, one rail per slot with items; slots
        // without any matching items are skipped.
        for (int s = 0; s < WearCatalog.SLOTS.size(); s++) {
            String slot = WearCatalog.SLOTS.get(s);
            java.util.List<WearCatalog.WearType> items = all.stream().filter(w -> w.slot().equals(slot)).toList();
            if (items.isEmpty()) continue;
            FlowPane grid = StoreTiles.grid(200, 16);
            for (WearCatalog.WearType item : items) {
                grid.getChildren().add(StoreTiles.wearTile(item, () -> host.openWear(item)));
            }
            UiMotion.stagger(grid, 24);
            // Only slot index 0 carries the subtitle, so when that slot has no items no rail shows
            // it.
            body.getChildren().add(section(WearCatalog.SLOT_NAMES.get(s),
                    s == 0 ? "One per slot, all worn at once · recolour most of them" : null,
                    null, null, grid));
        }
    }

    private static void buildEmotes(Host host, VBox body) {
        java.util.List<EmoteCatalog.EmoteType> emotes = EmoteCatalog.all().stream()
                .filter(e -> e.inStore() || EmoteCatalog.owns(e.id())).toList();
        if (emotes.isEmpty()) {
            Label empty = new Label("No emotes in the Store right now - check back soon.");
            empty.getStyleClass().add("t-muted");
            body.getChildren().add(empty);
            return;
        }
        body.getChildren().add(section("Emotes", "Hold B in game for your emote wheel · particles and sounds included",
                null, null, emoteGrid(host, emotes, 200)));
    }

    private static FlowPane emoteGrid(Host host, java.util.List<EmoteCatalog.EmoteType> emotes, double minTile) {
        FlowPane grid = StoreTiles.grid(minTile, 16);
        for (EmoteCatalog.EmoteType emote : emotes) {
            grid.getChildren().add(StoreTiles.emoteTile(emote, () -> host.openEmote(emote)));
        }
        UiMotion.stagger(grid, 24);
        return grid;
    }

    /**
     * Unowned wishlisted ids, sorted for a stable grid.
     */
    private static java.util.List<String> wishedItems() {
        // Drops owned ids and sorts the rest, so the grid order and the header count are the same
        // on every rebuild.
        return StoreApi.wishlist().stream()
                .filter(id -> !StoreApi.owned().contains(id))
                .sorted()
                .toList();
    }

    private static FlowPane auraGrid(Host host, java.util.List<AuraCatalog.AuraType> auras, double minTile) {
        FlowPane grid = StoreTiles.grid(minTile, 16);
        for (AuraCatalog.AuraType aura : auras) {
            grid.getChildren().add(StoreTiles.auraTile(aura, () -> host.openAura(aura)));
        }
        UiMotion.stagger(grid, 24);
        return grid;
    }

    /**
     * The wishlist page: the unowned wished items grouped by category, the first
     * group headed with the item count and combined price.
     */
    private static void buildWishlist(Host host, VBox body) {
        java.util.List<String> ids = wishedItems();
        if (ids.isEmpty()) {
            VBox empty = new VBox(8);
            empty.setAlignment(Pos.CENTER);
            empty.setPadding(new Insets(80, 0, 0, 0));
            StackPane chip = new StackPane(
                    Icons.icon("heart", 22, Color.web("#C9C9D1")));
            chip.setStyle("-fx-background-color: -velo-surface-2; -fx-background-radius: 14;");
            chip.setMinSize(52, 52);
            chip.setMaxSize(52, 52);
            Label title = new Label("Your wishlist is empty");
            title.getStyleClass().add("section-title");
            Label hint = new Label("Press Wishlist on any wings, cloak, aura or emote "
                    + "to keep it here - and to show friends what to gift you.");
            hint.getStyleClass().add("t-muted");
            empty.getChildren().addAll(chip, title, hint);
            body.getChildren().add(empty);
            return;
        }
        // Sums each item's current price; ids no category prices add 0.
        int total = ids.stream().mapToInt(StoreView::itemPrice).sum();
        // The groups are built in a fixed order (wings, cloaks, auras, emotes), and each keeps its
        // catalog order rather than the sorted id order.
        java.util.List<WingsCatalog.WingType> wings = WingsCatalog.all().stream()
                .filter(w -> ids.contains(w.itemId())).toList();
        java.util.List<StoreItem> capes = StoreCatalog.all().stream()
                .filter(i -> ids.contains(i.id())).toList();
        java.util.List<AuraCatalog.AuraType> auras = AuraCatalog.all().stream()
                .filter(a -> ids.contains(a.itemId())).toList();
        java.util.List<EmoteCatalog.EmoteType> emotes = EmoteCatalog.all().stream()
                .filter(e -> ids.contains(e.itemId())).toList();
        // Three items worth 2500 coins give "3 items · 2,500 coins together"; %,d with Locale.ROOT
        // groups digits with commas.
        String subtitle = ids.size() + (ids.size() == 1 ? " item" : " items")
                + " · " + java.lang.String.format(java.util.Locale.ROOT, "%,d", total)
                + " coins together";
        // The first non-empty group is titled "Wishlist" with the total subtitle; each later group
        // gets its category name and own count.
        boolean first = true;
        if (!wings.isEmpty()) {
            body.getChildren().add(section("Wishlist", subtitle, null, null, wingGrid(host, wings)));
            first = false;
        }
        if (!capes.isEmpty()) {
            body.getChildren().add(section(first ? "Wishlist" : "Cloaks",
                    first ? subtitle : capes.size() + " cloaks", null, null, capeGrid(host, capes, 200)));
            first = false;
        }
        if (!auras.isEmpty()) {
            body.getChildren().add(section(first ? "Wishlist" : "Auras",
                    first ? subtitle : auras.size() + " auras", null, null, auraGrid(host, auras, 200)));
            first = false;
        }
        if (!emotes.isEmpty()) {
            body.getChildren().add(section(first ? "Wishlist" : "Emotes",
                    first ? subtitle : emotes.size() + " emotes", null, null, emoteGrid(host, emotes, 200)));
        }
    }

    // ---- bundles ------------------------------------------------------------------

    /**
     * A priced set from the server catalog. A negative {@code price} is the
     * client-synthesised form (wing collections) that has no server price.
     */
    record Bundle(String id, String name, String description,
                  java.util.List<String> items, int price) {
    }

    /**
     * The catalog's bundles, or — when the catalog has none — one unpriced
     * bundle per wing collection with more than one pair in the Store.
     */
    static java.util.List<Bundle> bundles() {
        // A catalog "bundles" array wins outright; otherwise bundles are built from the wing
        // collections.
        java.util.List<Bundle> out = new java.util.ArrayList<>();
        JsonObject catalog = StoreApi.cachedCatalog();
        if (catalog != null && catalog.has("bundles") && catalog.get("bundles").isJsonArray()) {
            for (JsonElement element : catalog.getAsJsonArray("bundles")) {
                JsonObject b = element.getAsJsonObject();
                java.util.List<String> ids = new java.util.ArrayList<>();
                // Each server bundle must carry id, name, items and price; a missing or null
                // description becomes an empty string, which the cards then hide.
                b.getAsJsonArray("items").forEach(e -> ids.add(e.getAsString()));
                out.add(new Bundle(b.get("id").getAsString(), b.get("name").getAsString(),
                        b.has("description") && !b.get("description").isJsonNull()
                                ? b.get("description").getAsString() : "",
                        ids, b.get("price").getAsInt()));
            }
            // Returns even when the server array is empty, so an empty server list suppresses the
            // client-made wing bundles.
            return out;
        }
        // No catalog bundles: synthesise from what the client knows.
        for (WingsCatalog.Collection collection : WingsCatalog.collections()) {
            java.util.List<WingsCatalog.WingType> pairs = WingsCatalog.inCollection(collection.id())
                    .stream().filter(WingsCatalog.WingType::inStore).toList();
            // Only collections with at least two pairs in the Store become a bundle; a single pair
            // is not a set.
            if (pairs.size() > 1) {
                // The collection id doubles as the bundle id, and -1 marks it unpriced, which
                // keeps it off Featured and out of buying.
                out.add(new Bundle(collection.id(), collection.name(), collection.description(),
                        pairs.stream().map(WingsCatalog.WingType::itemId).toList(), -1));
            }
        }
        return out;
    }

    /**
     * Price of one catalog item, whichever category sells it.
     */
    private static int itemPrice(String itemId) {
        // Looks up wings, auras and emotes in turn, then cloaks by id; each passes its catalog
        // price to StoreApi.price as the fallback, and an id found nowhere is priced 0.
        java.util.Optional<WingsCatalog.WingType> wings =
                WingsCatalog.all().stream().filter(w -> w.itemId().equals(itemId)).findFirst();
        if (wings.isPresent()) return StoreApi.price(itemId, wings.get().price());
        java.util.Optional<AuraCatalog.AuraType> aura =
                AuraCatalog.all().stream().filter(a -> a.itemId().equals(itemId)).findFirst();
        if (aura.isPresent()) return StoreApi.price(itemId, aura.get().price());
        java.util.Optional<EmoteCatalog.EmoteType> emote =
                EmoteCatalog.all().stream().filter(e -> e.itemId().equals(itemId)).findFirst();
        if (emote.isPresent()) return StoreApi.price(itemId, emote.get().price());
        return StoreCatalog.byId(itemId)
                .map(i -> StoreApi.price(itemId, i.priceCoins())).orElse(0);
    }

    /**
     * Framed preview tile for any catalog item id, wherever it sells.
     */
    private static Node itemArt(String itemId, double size) {
        // Wings art is scaled to 78% of the frame and cloak art to 80%; aura and emote art fill
        // it.
        java.util.Optional<WingsCatalog.WingType> wings =
                WingsCatalog.all().stream().filter(w -> w.itemId().equals(itemId)).findFirst();
        if (wings.isPresent()) return frame(
                net.bravovan.launcher.ui.StoreTiles.wingsArt(wings.get(), size * 0.78),
                wings.get().accent(), size);
        java.util.Optional<AuraCatalog.AuraType> aura =
                AuraCatalog.all().stream().filter(a -> a.itemId().equals(itemId)).findFirst();
        if (aura.isPresent()) return frame(
                net.bravovan.launcher.ui.StoreTiles.auraArt(aura.get(), size, size),
                aura.get().accent(), size);
        java.util.Optional<EmoteCatalog.EmoteType> emote =
                EmoteCatalog.all().stream().filter(e -> e.itemId().equals(itemId)).findFirst();
        if (emote.isPresent()) return frame(
                net.bravovan.launcher.ui.StoreTiles.emoteArt(emote.get(), size, size),
                emote.get().accent(), size);
        java.util.Optional<StoreItem> cape = StoreCatalog.byId(itemId);
        // Cloaks have no accent of their own and share one fixed violet; an unknown id returns
        // null.
        return cape.map(item -> frame(
                net.bravovan.launcher.ui.StoreTiles.capeArt(item, null, size * 0.8), "#8a7dff", size)).orElse(null);
    }

    /**
     * Adds "44" as a hex alpha to the accent for a faint glow, and clips with a 24 px arc (a 12 px
     * radius) to match the background corners.
     */
    private static Node frame(Node art, String accent, double size) {
        StackPane box = new StackPane(art);
        box.setStyle("-fx-background-color: radial-gradient(center 50% 60%, radius 70%, "
                + accent + "44 0%, transparent 100%), -velo-surface-2;"
                + " -fx-background-radius: 12;");
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        Rectangle clip = new Rectangle(size, size);
        clip.setArcWidth(24);
        clip.setArcHeight(24);
        box.setClip(clip);
        return box;
    }

    /**
     * Every bundle as its own card.
     */
    private static void buildBundles(Host host, VBox body) {
        // Cards are at least 340 px wide; an empty bundle list shows a one-line message instead of
        // an empty rail.
        FlowPane grid = StoreTiles.grid(340, 16);
        for (Bundle bundle : bundles()) {
            grid.getChildren().add(bundleCard(host, bundle));
        }
        if (grid.getChildren().isEmpty()) {
            Label empty = new Label("No bundles right now.");
            empty.getStyleClass().add("t-muted");
            body.getChildren().add(empty);
            return;
        }
        body.getChildren().add(section("Bundles", "Whole sets for less", null, null, grid));
    }

    /**
     * Featured's slot: the first three priced bundles, linking to the full
     * Bundles tab when there are more.
     */
    private static Node featuredBundles(Host host) {
        // Only bundles with a server price (zero or more) reach Featured, so client-made wing
        // bundles never appear here.
        java.util.List<Bundle> all = bundles().stream().filter(b -> b.price() >= 0).toList();
        if (all.isEmpty()) return null;
        FlowPane grid = StoreTiles.grid(340, 16);
        all.stream().limit(3).forEach(b -> grid.getChildren().add(bundleCard(host, b)));
        // The "All bundles" link appears only when there are more than three, though the handler
        // is passed either way; section ignores it without link text.
        return section("Bundles", "Whole sets for less",
                all.size() > 3 ? "All bundles" : null,
                () -> {
                    page = Page.BUNDLES;
                    host.rebuild();
                }, grid);
    }

    /**
     * Separate-price sum, for the saving math.
     */
    private static int separatePrice(Bundle bundle) {
        // Sums every item at its current price, owned ones included, so the saving compares the
        // bundle with buying each piece on its own.
        return bundle.items().stream().mapToInt(StoreView::itemPrice).sum();
    }

    /**
     * A bundle tile: previews, the saving (or the sum for unpriced bundles),
     * the owned count — opening the detail.
     */
    private static Node bundleCard(Host host, Bundle bundle) {
        // Up to three previews; ids without art are skipped and do not use up a preview slot.
        HBox pictures = new HBox(8);
        int shown = 0;
        for (String id : bundle.items()) {
            if (shown == 3) break;
            Node art = itemArt(id, 70);
            if (art != null) {
                pictures.getChildren().add(art);
                shown++;
            }
        }
        // more counts every item not previewed, unresolvable ids included: five items with three
        // previews give "+2".
        int more = bundle.items().size() - shown;
        if (more > 0) {
            Label plus = new Label("+" + more);
            plus.getStyleClass().add("t-title-sm");
            StackPane box = new StackPane(plus);
            box.setMinSize(70, 70);
            box.setMaxSize(70, 70);
            box.setStyle("-fx-background-color: -velo-surface-2; -fx-background-radius: 12;");
            pictures.getChildren().add(box);
        }
        Label title = new Label(bundle.name());
        title.getStyleClass().add("t-heading");
        title.setWrapText(true);
        Label desc = new Label(bundle.description());
        desc.getStyleClass().add("t-muted");
        desc.setWrapText(true);
        // a blank description takes no room
        desc.setManaged(!bundle.description().isBlank());
        // Counts owned items through StoreOwnership for the "you own N" note.
        long owned = bundle.items().stream().filter(net.bravovan.launcher.data.StoreOwnership::owns).count();
        Label count = new Label(bundle.items().size() + " items"
                + (owned > 0 ? "  ·  you own " + owned : ""));
        count.getStyleClass().add("t-muted");
        int separate = separatePrice(bundle);
        HBox priceRow = new HBox(10);
        priceRow.setAlignment(Pos.CENTER_LEFT);
        // A priced bundle shows its price, with the separate sum struck beside it only when that
        // sum is higher.
        if (bundle.price() >= 0) {
            priceRow.getChildren().add(StoreTiles.price(bundle.price(),
                    separate > bundle.price() ? separate : null, 16));
            if (separate > bundle.price()) {
                // Saving as a rounded percentage of the separate sum: 1000 separate against a 750
                // price gives "save 25%".
                Label save = new Label("save " + Math.round(100.0 * (separate - bundle.price()) / separate) + "%");
                save.getStyleClass().addAll("badge", "badge-green");
                priceRow.getChildren().add(save);
            }
        } else {
            // Unpriced bundles show just the separate sum as what the set costs together.
            Label together = new Label("Together");
            together.getStyleClass().add("t-muted");
            priceRow.getChildren().addAll(together, StoreTiles.price(separate, null, 15));
        }
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button view = new Button("View bundle");
        view.getStyleClass().add("ghost-button");
        // the button never gets squeezed below its label
        view.setMinWidth(Region.USE_PREF_SIZE);
        // The button and the whole card open the same detail page.
        view.setOnAction(e -> openBundlePage(host, bundle));
        priceRow.getChildren().addAll(spacer, view);

        // Zero minimum widths let the card shrink with the grid instead of forcing it wide.
        pictures.setMinWidth(0);
        VBox card = new VBox(12, pictures, title, desc, count, priceRow);
        card.getStyleClass().addAll("card", "card-hover");
        card.setPadding(new Insets(18));
        card.setMinWidth(0);
        card.setOnMouseClicked(e -> openBundlePage(host, bundle));
        return card;
    }

    /**
     * Only the id is stored; the rebuild resolves it against bundles() again, so a bundle that has
     * since vanished falls back to the tab.
     */
    private static void openBundlePage(Host host, Bundle bundle) {
        openBundle = bundle.id();
        host.rebuild();
    }

    /**
     * Bundle detail: every piece with a real preview, a
     * Buy button that buys only what is missing (or the whole bundle), and a clear path back.
     */
    private static Node bundlePage(Host host, Bundle bundle) {
        // Back clears only openBundle, so the page returns to whichever tab was active, normally
        // Bundles.
        Button back = new Button("Bundles", Icons.icon("chevron-left", 14, Color.web("#C9C9D1")));
        back.getStyleClass().addAll("ghost-button", "button-sm");
        back.setOnAction(e -> {
            openBundle = null;
            host.rebuild();
        });

        Label overline = new Label("BUNDLE  ·  " + bundle.items().size() + " ITEMS");
        overline.getStyleClass().add("t-overline");
        Label title = new Label(bundle.name());
        title.getStyleClass().add("t-title");
        title.setWrapText(true);
        Label desc = new Label(bundle.description());
        desc.getStyleClass().add("t-body");
        desc.setWrapText(true);
        desc.setManaged(!bundle.description().isBlank());

        int separate = separatePrice(bundle);
        // Counted again here rather than passed from the card, so the detail reflects ownership as
        // of this build.
        long owned = bundle.items().stream().filter(net.bravovan.launcher.data.StoreOwnership::owns).count();
        HBox priceRow = new HBox(12);
        priceRow.setAlignment(Pos.CENTER_LEFT);
        Label status = new Label();
        status.getStyleClass().add("t-muted");
        status.setWrapText(true);
        if (bundle.price() >= 0) {
            priceRow.getChildren().add(StoreTiles.price(bundle.price(),
                    separate > bundle.price() ? separate : null, 22));
            if (separate > bundle.price()) {
                Label save = new Label("save " + Math.round(100.0 * (separate - bundle.price()) / separate) + "%");
                save.getStyleClass().addAll("badge", "badge-green");
                priceRow.getChildren().add(save);
            }
            // All owned gives a disabled "Owned", some owned gives "Buy the rest", none gives "Buy
            // bundle". A bundle with no items counts as fully owned.
            Button buy = new Button(owned == bundle.items().size() ? "Owned"
                    : owned > 0 ? "Buy the rest" : "Buy bundle");
            buy.getStyleClass().addAll("buy-button", "button-lg");
            buy.setMinWidth(Region.USE_PREF_SIZE);
            buy.setDisable(owned == bundle.items().size()); // everything already owned
            // Only priced bundles get a Buy button; unpriced wing sets are shown without one.
            buy.setOnAction(e -> buyBundle(host, bundle, buy, status));
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            priceRow.getChildren().addAll(spacer, buy);
        } else {
            Label together = new Label("Together");
            together.getStyleClass().add("t-muted");
            priceRow.getChildren().addAll(together, StoreTiles.price(separate, null, 20));
        }
        // The note appears only when the bundle is partly owned, not when none or all of it is.
        if (owned > 0 && owned < bundle.items().size()) {
            status.setText("You own " + owned + " of these already - you only pay for the rest.");
        }
        VBox head = new VBox(8, back, overline, title, desc, priceRow, status);
        VBox.setMargin(priceRow, new Insets(8, 0, 0, 0));
        head.getStyleClass().add("card");
        head.setPadding(new Insets(22, 26, 22, 26));

        FlowPane grid = StoreTiles.grid(210, 16);
        // Each item gets its full tile, opening its own detail; ids no category knows are left
        // out.
        for (String id : bundle.items()) {
            Node tile = tileFor(host, id);
            if (tile != null) grid.getChildren().add(tile);
        }
        UiMotion.stagger(grid, 24);
        return new VBox(24, head, section("In this bundle", "Click one to see it up close", null, null, grid));
    }

    private static void buyBundle(Host host, Bundle bundle, Button buy, Label status) {
        // Disabled before the request so a second click cannot start another purchase while it
        // runs.
        buy.setDisable(true);
        status.setText("Buying...");
        CompletableFuture.supplyAsync(() -> {
            try {
                // Buys the whole bundle by its id with a "bundle:" prefix; a null result means
                // success and a String carries the error message.
                StoreApi.buy("bundle:" + bundle.id());
                return (String) null;
            } catch (StoreApi.StoreError error) {
                return error.getMessage();
            }
        }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(error ->
                Platform.runLater(() -> {
                    if (error == null) {
                        // The toast is anchored to the Buy button, shown before the rebuild
                        // replaces the page.
                        Toasts.show(buy, bundle.name() + " added to your Locker");
                        host.rebuild(); // re-render with the now-owned state
                    } else {
                        // On failure the button is re-enabled and the server's message shown, so
                        // the user can retry.
                        buy.setDisable(false);
                        status.setText(error);
                    }
                }));
    }

    // ---- velo plus page -------------------------------------------------------------

    /**
     * The Velo+ page: pitch, price and subscribe buttons beside a free-vs-Velo+
     * table, then the perk cards. Price, trial and subscription state load in
     * the background.
     */
    private static Node plusPage() {
        // Takes no Host: the Velo+ page never navigates, it only updates its own nodes from
        // background results.
        ImageView badge = new ImageView(
                UiImages.resource("/net/bravovan/launcher/images/velo-plus-badge.png", 120, 72));
        Label headline = new Label("Play more.\nUnlock everything.");
        headline.getStyleClass().add("t-display");
        headline.setStyle("-fx-font-size: 40px;");
        headline.setWrapText(true);
        // The headline keeps its full wrapped height and may shrink in width; clipping instead of
        // an ellipsis avoids "..." in the large text.
        headline.setMinHeight(Region.USE_PREF_SIZE);
        headline.setMinWidth(0);
        headline.setTextOverrun(OverrunStyle.CLIP);
        Label pitch = new Label("Host your world for friends, your setup in the cloud, pro clips, "
                + "a name that moves and a monthly coin drop.");
        pitch.getStyleClass().add("t-body");
        pitch.setStyle("-fx-font-size: 15px;");
        pitch.setWrapText(true);
        // A placeholder until plusStatus answers.
        Label price = new Label("...");
        price.getStyleClass().add("t-display");
        price.setStyle("-fx-font-size: 36px;");
        Label per = new Label("per month · cancel any time");
        per.getStyleClass().add("t-body");
        HBox priceRow = new HBox(10, price, per);
        priceRow.setAlignment(Pos.BASELINE_LEFT);
        Label status = new Label();
        status.setStyle("-fx-text-fill: -velo-green; -fx-font-family: 'Geist SemiBold';");
        Button subscribe = new Button("Subscribe to Velo+");
        subscribe.getStyleClass().addAll("primary-button", "button-lg");
        // Disabled until the status says checkout is open or a trial is available.
        subscribe.setDisable(true);
        Button yearly = new Button("Yearly");
        yearly.getStyleClass().addAll("button-lg");
        // Hidden and unmanaged until the status carries a positive yearly price with checkout
        // open.
        yearly.setVisible(false);
        yearly.setManaged(false);
        HBox buttons = new HBox(10, subscribe, yearly);
        buttons.setAlignment(Pos.CENTER_LEFT);
        Label message = new Label("Secure checkout in your browser");
        message.getStyleClass().add("t-muted");
        message.setWrapText(true);
        VBox left = new VBox(18, badge, headline, pitch, priceRow, status, buttons, message);
        left.setMinWidth(380);
        left.setPrefWidth(480);
        left.setMaxWidth(500);

        GridPane table = new GridPane();
        table.getStyleClass().add("card");
        table.setPadding(new Insets(8, 22, 8, 22));
        table.setVgap(0);
        table.setHgap(10);
        ColumnConstraints c0 = new ColumnConstraints();
        c0.setHgrow(Priority.ALWAYS);
        // Fixed 90 px check columns; the first column takes all remaining width.
        ColumnConstraints c1 = new ColumnConstraints(90);
        c1.setHalignment(HPos.CENTER);
        ColumnConstraints c2 = new ColumnConstraints(90);
        c2.setHalignment(HPos.CENTER);
        table.getColumnConstraints().addAll(c0, c1, c2);
        Label whatHead = new Label("What you get");
        whatHead.getStyleClass().add("t-strong");
        Label freeHead = new Label("Free");
        freeHead.getStyleClass().add("t-muted");
        Label plusHead = new Label("Velo+");
        plusHead.getStyleClass().addAll("badge", "badge-new");
        plusHead.setStyle("-fx-font-size: 11px; -fx-padding: 3 10 3 10;");
        // Only the text column is wrapped in padded, which gives each row its height and the
        // hairline under it.
        table.addRow(0, padded(whatHead), freeHead, plusHead);
        // title, description, "y" when free players get it too
        String[][] rows = {
                {"Velo Client, launcher, free cosmetics", "Everything you have today", "y"},
                {"Velo Coins every month", "Spend on wings, cloaks and auras", "n"},
                {"World Hosting", "Your world for friends from anywhere, no port forwarding", "n"},
                {"Cloud Sync & Clips Pro", "Backups on every PC, 1080p60 clips with share links", "n"},
                {"Name Styles & animated cloaks", "Animated names, your own GIF cloak", "n"},
                {"Your Home background", "Your own picture or GIF in the launcher", "n"},
                {"The Velo+ badge", "In chat, tab list and above your head", "n"},
                {"VIP role in the Discord", "Given automatically once linked", "n"},
                {"Keeps Velo independent", "Built by a small team", "n"}};
        // Row index 1 must stay the coins row, since that label is the one retitled with the
        // monthly amount.
        Label coinsRow = null; // retitled with the monthly amount once the status arrives
        for (int i = 0; i < rows.length; i++) {
            Label t = new Label(rows[i][0]);
            t.getStyleClass().add("t-strong");
            Label d = new Label(rows[i][1]);
            d.getStyleClass().add("t-muted");
            if (i == 1) {
                coinsRow = t;
            }
            VBox cell = new VBox(2, t, d);
            Node free = rows[i][2].equals("y") ? Icons.icon("check", 17, Color.web("#A9A9B3"), 2.4) : dash();
            // Rows start at 1 because the header occupies row 0; the Velo+ column shows a red
            // check in every row.
            table.addRow(i + 1, padded(cell), free, Icons.icon("check", 17, Color.web("#FF5A5F"), 2.6));
        }
        HBox.setHgrow(table, Priority.ALWAYS);
        HBox top = new HBox(48, left, table);
        top.setAlignment(Pos.TOP_LEFT);

        FlowPane perks = new FlowPane(14, 14);
        // One card per PLUS_FEATURES row, in its order, flowing into as many columns as fit.
        for (String[] feature : PLUS_FEATURES) {
            StackPane icon = new StackPane(Icons.icon(feature[0], 18, Color.web("#FF7A7E")));
            icon.setMinSize(38, 38);
            icon.setMaxSize(38, 38);
            icon.setStyle("-fx-background-color: -velo-accent-soft; -fx-background-radius: 10;");
            Label title = new Label(feature[1]);
            title.getStyleClass().add("t-strong");
            Label text = new Label(feature[2]);
            text.getStyleClass().add("t-muted");
            text.setWrapText(true);
            VBox card = new VBox(10, icon, title, text);
            card.getStyleClass().add("card");
            card.setPadding(new Insets(16));
            card.setPrefWidth(300);
            card.setMinHeight(150);
            perks.getChildren().add(card);
        }
        // Shown only to Velo+ members.
        CheckBox showPlus = new CheckBox("Show the + of Velo+ on my badge");
        showPlus.setSelected(PlusBadgeSetting.show());
        showPlus.setOnAction(e -> PlusBadgeSetting.set(showPlus.isSelected()));
        // Hidden until the status shows a member or a trial starts.
        showPlus.setVisible(false);
        showPlus.setManaged(false);
        Node addonSection = section("What's in Velo+", "Everything below switches on the moment you subscribe",
                null, null, new VBox(14, perks, showPlus));

        // An effectively final copy: coinsRow is assigned in the loop, so the lambda below cannot
        // capture it directly.
        Label coinsLabel = coinsRow;
        // One-element arrays hold state shared by the status callback and the subscribe handler;
        // trial days default to 7.
        boolean[] trialMode = {false};
        int[] trialDays = {7};
        CompletableFuture.supplyAsync(() -> {
            try {
                return StoreApi.plusStatus();
            } catch (StoreApi.StoreError e) {
                return null;
            }
        }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(result -> Platform.runLater(() -> {
            // No status (signed out or a StoreError) leaves the subscribe button disabled and asks
            // the user to sign in.
            if (result == null) {
                price.setText("Velo+");
                per.setText("Sign in to see the price");
                return;
            }
            // price, currency, monthlyCoins, plus, until (for members) and checkoutEnabled are
            // read without checks; fullPrice, yearlyPrice, trialAvailable and trialDays are
            // optional.
            double amount = result.get("price").getAsDouble();
            String currency = result.get("currency").getAsString();
            String symbol = currency.equals("EUR") ? "€" : currency.equals("USD") ? "$" : currency;
            int coins = result.get("monthlyCoins").getAsInt();
            price.setText(String.format(Locale.ROOT, "%.2f %s", amount, symbol));
            // A discounted first month: strike the full price and name it
            if (result.has("fullPrice") && !result.get("fullPrice").isJsonNull()) {
                // The full price is struck and inserted before the discounted price in the same
                // row.
                double full = result.get("fullPrice").getAsDouble();
                Node was = SaleUi.struck(String.format(Locale.ROOT, "%.2f %s", full, symbol), 20);
                priceRow.getChildren().add(0, was);
                per.setText("first month · then " + String.format(Locale.ROOT, "%.2f %s", full, symbol)
                        + " · cancel any time");
                // Appends to the existing inline style, which ends in a semicolon, so the red fill
                // joins the 36 px size.
                price.setStyle(price.getStyle() + "-fx-text-fill: #FF6B6F;");
            }
            if (coinsLabel != null) {
                coinsLabel.setText(StoreTiles.format(coins) + " Velo Coins every month");
            }
            // Members see their status line, a manage label on the button and the badge toggle.
            if (result.get("plus").getAsBoolean()) {
                long until = result.get("until").getAsLong();
                // an end date past 2200 means no end
                status.setText(until > 7258118400000L ? "You're Velo+  ·  forever"
                        : "You're Velo+  ·  active until "
                        + LocalDate.ofInstant(Instant.ofEpochMilli(until), ZoneId.systemDefault()));
                subscribe.setText("Extend / manage");
                showPlus.setVisible(true);
                showPlus.setManaged(true);
            }
            // Checkout availability decides the button here; the trial block below may enable it
            // again, so it must stay after this line.
            subscribe.setDisable(!result.get("checkoutEnabled").getAsBoolean());
            if (!result.get("checkoutEnabled").getAsBoolean()) {
                message.setText("Subscriptions aren't open on this server yet.");
            }
            double yearlyPrice = result.has("yearlyPrice") ? result.get("yearlyPrice").getAsDouble() : 0;
            if (yearlyPrice > 0 && result.get("checkoutEnabled").getAsBoolean()) {
                // Saving against twelve monthly payments: 4.99 monthly and 49.99 yearly give 49.99
                // / 59.88 ≈ 0.835, so 100 - 83.5 rounds to 17, shown as "(-17%)"; no suffix when
                // the saving is 0 or less.
                int saved = (int) Math.round(100 - yearlyPrice / (amount * 12) * 100);
                yearly.setText(String.format(Locale.ROOT, "Yearly  ·  %.2f %s", yearlyPrice, symbol)
                        + (saved > 0 ? "  (-" + saved + "%)" : ""));
                yearly.setVisible(true);
                yearly.setManaged(true);
            }
            // A trial is offered only to non-members when the status allows it; it sets trial
            // mode, which changes what the next subscribe click does.
            if (!result.get("plus").getAsBoolean() && result.has("trialAvailable")
                    && result.get("trialAvailable").getAsBoolean()) {
                trialMode[0] = true;
                trialDays[0] = result.has("trialDays") ? result.get("trialDays").getAsInt() : 7;
                subscribe.setText("Start " + trialDays[0] + "-day free trial");
                subscribe.setDisable(false);
                message.setText("Free for " + trialDays[0]
                        + " days, once per account - no payment, nothing renews by itself.");
            }
        }));
        // The yearly button calls plusCheckout(true); the result is either a JSON object with a
        // checkoutUrl or an error message String.
        yearly.setOnAction(e -> {
            yearly.setDisable(true);
            message.setText("Opening the payment page...");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return StoreApi.plusCheckout(true);
                } catch (StoreApi.StoreError error) {
                    return error.getMessage();
                }
            }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(result -> Platform.runLater(() -> {
                yearly.setDisable(false);
                // instanceof tells success from failure; on success the checkout page opens in the
                // browser.
                if (result instanceof JsonObject json) {
                    CoinsView.openUrl(json.get("checkoutUrl").getAsString());
                    message.setText("Finish the payment in your browser - a year of Velo+ switches on within a minute.");
                } else {
                    message.setText(String.valueOf(result));
                }
            }));
        });
        subscribe.setOnAction(e -> {
            // In trial mode the click starts the trial and returns before any checkout is opened.
            if (trialMode[0]) {
                subscribe.setDisable(true);
                message.setText("Starting your trial...");
                CompletableFuture.supplyAsync(() -> {
                    try {
                        return StoreApi.plusTrial();
                    } catch (StoreApi.StoreError error) {
                        return error.getMessage();
                    }
                }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(result -> Platform.runLater(() -> {
                    if (result instanceof JsonObject json) {
                        // A started trial updates this page in place without a rebuild and leaves
                        // trial mode, so the next click opens the monthly checkout.
                        trialMode[0] = false;
                        status.setText("Velo+ trial  ·  active until "
                                + LocalDate.ofInstant(Instant.ofEpochMilli(json.get("until").getAsLong()),
                                ZoneId.systemDefault()));
                        subscribe.setText("Subscribe");
                        subscribe.setDisable(false);
                        showPlus.setVisible(true);
                        showPlus.setManaged(true);
                        message.setText("Velo+ is on for " + trialDays[0]
                                + " days - restart the game to use it everywhere.");
                    } else {
                        subscribe.setDisable(false);
                        message.setText(String.valueOf(result));
                    }
                }));
                return;
            }
            // Monthly checkout: the button is disabled during the request and re-enabled whatever
            // the outcome.
            subscribe.setDisable(true);
            message.setText("Opening the payment page...");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return StoreApi.plusCheckout();
                } catch (StoreApi.StoreError error) {
                    return error.getMessage();
                }
            }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(result -> Platform.runLater(() -> {
                subscribe.setDisable(false);
                if (result instanceof JsonObject json) {
                    CoinsView.openUrl(json.get("checkoutUrl").getAsString());
                    message.setText("Finish the payment in your browser - Velo+ switches on within a minute.");
                } else {
                    message.setText(String.valueOf(result));
                }
            }));
        });
        VBox plusBody = new VBox(36, top, addonSection);
        plusBody.setPadding(new Insets(8, 0, 0, 0));
        return plusBody;
    }

    /** A table cell with row padding and a hairline underneath. */
    private static Node padded(Node node) {
        // Pads a table cell 13 px above and below and draws only its bottom border as the
        // hairline.
        VBox box = new VBox(node);
        box.setPadding(new Insets(13, 0, 13, 0));
        box.setStyle("-fx-border-color: transparent transparent -velo-hairline transparent;");
        return box;
    }

    /** The "not included" mark in the comparison table. */
    private static Node dash() {
        // A fixed 12 x 2 px bar, used where free players do not get a row's feature.
        Region dash = new Region();
        dash.setMinSize(12, 2);
        dash.setMaxSize(12, 2);
        dash.setStyle("-fx-background-color: rgba(255,255,255,0.18);");
        return dash;
    }

    // ---- banners ------------------------------------------------------------------

    private static Node welcomeGiftBanner(Host host) {
        StackPane icon = new StackPane(Icons.icon("gift", 22, Color.web("#F7C04A")));
        icon.setMinSize(48, 48);
        icon.setMaxSize(48, 48);
        icon.setStyle("-fx-background-color: rgba(247,192,74,0.18); -fx-background-radius: 12;");
        Label title = new Label("Welcome to Velo 1.0 - pick one cosmetic, free");
        title.getStyleClass().add("t-strong");
        title.setStyle("-fx-font-size: 16px;");
        // The gift's end date in the system zone, printed as the day number and the full English
        // month name.
        String until = LocalDate.ofInstant(Instant.ofEpochMilli(StoreApi.welcomeGiftUntil()), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH));
        Label text = new Label("Any cloak, wings, aura or kill effect in the Store - open it and press Claim free. "
                + "One per account, until " + until + ".");
        text.getStyleClass().add("t-muted");
        text.setWrapText(true);
        VBox words = new VBox(3, title, text);
        HBox.setHgrow(words, Priority.ALWAYS);
        Button browse = new Button("Browse cloaks");
        browse.getStyleClass().add("buy-button");
        // The banner's button goes straight to the Cloaks tab.
        browse.setOnAction(e -> {
            page = Page.CAPES;
            host.rebuild();
        });
        HBox box = new HBox(16, icon, words, browse);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("card");
        box.setStyle("-fx-border-color: rgba(247,192,74,0.5); -fx-background-color: -velo-glass-tint;");
        box.setPadding(new Insets(16, 18, 16, 16));
        return box;
    }

    /**
     * The Discord invite with a link-code button; hidden once the account is linked.
     */
    private static Node discordBanner() {
        // Built anew on every rebuild, and each build asks the server for the link status again.
        StackPane icon = new StackPane(Icons.icon("link", 20, Color.web("#8EA1FF")));
        icon.setMinSize(46, 46);
        icon.setMaxSize(46, 46);
        icon.setStyle("-fx-background-color: rgba(88,101,242,0.18); -fx-background-radius: 12;");
        Label title = new Label("Join the Velo Discord · free Velo Neon cloak");
        title.getStyleClass().add("t-strong");
        title.setStyle("-fx-font-size: 17px;");
        Label status = new Label("Giveaways, sales first, the VIP role and help - link your Minecraft account "
                + "there and the cloak is yours. It isn't sold in the Store.");
        status.getStyleClass().add("t-muted");
        status.setWrapText(true);
        VBox text = new VBox(3, title, status);
        HBox.setHgrow(text, Priority.ALWAYS);
        Button getCode = new Button("Copy link code");
        getCode.getStyleClass().add("glass-button");
        // Disabled until the status call confirms an unlinked account.
        getCode.setDisable(true);
        Button join = new Button("Join the Discord");
        join.setStyle("-fx-background-color: #5865F2; -fx-border-color: transparent; -fx-text-fill: white;");
        // replaced by the server's invite when it sends one
        String[] invite = {"https://community.example/invite"};
        HBox box = new HBox(16, icon, text, getCode, join);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("card");
        box.setPadding(new Insets(18, 20, 18, 18));
        box.setStyle("-fx-border-color: rgba(88,101,242,0.55); -fx-border-width: 1.5; -fx-border-radius: 14;"
                + " -fx-background-color: linear-gradient(to right, rgba(88,101,242,0.20), rgba(88,101,242,0.04));");
        // Reads invite[0] at click time, so an invite sent by the server later is the one opened.
        join.setOnAction(e -> CoinsView.openUrl(invite[0]));
        // The cached static state hides the banner at once on rebuilds after a linked answer,
        // before the new status call returns.
        if (Boolean.TRUE.equals(discordLinked)) {
            box.setVisible(false);
            box.setManaged(false);
        }
        CompletableFuture.supplyAsync(() -> {
            try {
                return StoreApi.discordStatus();
            } catch (StoreApi.StoreError e) {
                return null;
            }
        }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(result -> Platform.runLater(() -> {
            // Signed out or a StoreError: the copy button stays disabled and the text asks the
            // user to sign in.
            if (result == null) {
                status.setText("Sign in to link your Discord.");
                return;
            }
            // The server's invite replaces the built-in one only when it is present, non-null and
            // not blank.
            if (result.has("inviteUrl") && !result.get("inviteUrl").isJsonNull()
                    && !result.get("inviteUrl").getAsString().isBlank()) {
                invite[0] = result.get("inviteUrl").getAsString();
            }
            // A missing linked field counts as not linked; the result is kept in the static cache
            // for the next rebuild.
            discordLinked = result.has("linked") && result.get("linked").getAsBoolean();
            if (discordLinked) {
                box.setVisible(false);
                box.setManaged(false);
                status.setText("Linked as " + result.get("discordName").getAsString()
                        + " - the cloak is in your Locker.");
                status.setStyle("-fx-text-fill: -velo-green;");
                getCode.setDisable(true);
                getCode.setText("Linked");
            } else {
                getCode.setDisable(false);
            }
        }));
        // Fetches a link code; the result is either a JSON object with code and expiry or an error
        // message String.
        getCode.setOnAction(e -> {
            getCode.setDisable(true);
            status.setText("Getting a code...");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return StoreApi.discordCode();
                } catch (StoreApi.StoreError error) {
                    return error.getMessage();
                }
            }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(result -> Platform.runLater(() -> {
                getCode.setDisable(false);
                if (result instanceof JsonObject json) {
                    String code = json.get("code").getAsString();
                    // Whole minutes by integer division: 600 seconds give 10 and 90 seconds give
                    // 1.
                    long minutes = json.get("expiresInSeconds").getAsLong() / 60;
                    // Clipboards.copy reports whether the copy worked; when it did not, the code
                    // itself is shown so it can be typed.
                    status.setText(Clipboards.copy(code)
                            ? "Copied! Paste it in the Discord link channel (valid " + minutes + " min)."
                            : "Your code: " + code + " - type it in the Discord link channel (valid " + minutes + " min).");
                    if (invite[0].isBlank() && json.has("inviteUrl")) {
                        invite[0] = json.get("inviteUrl").getAsString();
                        join.setDisable(invite[0].isBlank());
                    }
                } else {
                    status.setText(String.valueOf(result));
                }
            }));
        });
        return box;
    }

    /**
     * The first ten constants line up with the labels array in build, so a new tab goes in the
     * same position in both; WISHLIST stays last and has no tab.
     */
    private enum Page {
        FEATURED,
        WINGS,
        CAPES,
        AURAS,
        EMOTES,
        KILLFX,
        WEAR,
        PETS,
        BUNDLES,
        PLUS,
        WISHLIST
    }

}
