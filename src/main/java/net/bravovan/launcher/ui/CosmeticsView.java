package net.bravovan.launcher.ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.AuraCatalog;
import net.bravovan.launcher.data.CapeEntry;
import net.bravovan.launcher.data.CapeLibrary;
import net.bravovan.launcher.data.EmoteCatalog;
import net.bravovan.launcher.data.KillFxCatalog;
import net.bravovan.launcher.data.NameStyleSetting;
import net.bravovan.launcher.data.OgBadgeSetting;
import net.bravovan.launcher.data.PetsSetting;
import net.bravovan.launcher.data.PlusBadgeSetting;
import net.bravovan.launcher.data.SkinLibrary;
import net.bravovan.launcher.data.StoreOwnership;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.data.WearCatalog;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.launcher.theme.LauncherTheme;
import net.bravovan.launcher.ui.glass.Glass;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.wings.WingRigs;
import net.bravovan.velo.client.namestyle.NameStyle;

/**
 * The Locker page: the player stage and loadouts on the left, the slot list
 * and the open slot's catalog on the right.
 */
public final class CosmeticsView {

    /** Which slot the locker shows right now; static so it survives rebuilds. */
    public enum Slot { SKIN, CAPE, WINGS, AURA, NAME, EMOTES, KILLFX, WEAR, PETS, BADGE }
    /**
     * The locker opens on Cloaks until another tab is picked.
     */
    private static Slot slot = Slot.CAPE;
    /** Direction the next panel slides in from (+1 below, -1 above, 0 none). */
    private static int pendingSlide;
    /** The cloak picked in the Cloaks tab; static so it survives rebuilds. */
    private static String selectedCape;
    /** A left click just asked to equip: honored once the action bar is built. */
    private static boolean equipRequested;
    /** A right click just asked for the floating menu: honored once the action bar is built. */
    private static double[] menuRequested;
    private static boolean equipNow;
    private static double[] menuNow;
    private static StackPane liveViewerBox;
    private static HBox liveBottom;
    private static Host liveHost;
    /** Grid hover preview (null = what is worn). "" previews nothing: the ⊘ tile. */
    private static String previewCape, previewWings, previewAura;
    /** Brief enough that a drag across the grid never rebuilds the viewer. */
    private static final javafx.animation.PauseTransition HOVER_DEBOUNCE =
            new javafx.animation.PauseTransition(javafx.util.Duration.millis(170));
    private static String selectedWings, selectedAura, selectedKillFx;
    /** The bodywear slot picked in the Wear tab; static so it survives rebuilds. */
    private static String wearSlot = "head", selectedWear;
    /** The emote picked in the Emotes tab, and the wheel slot it goes to. */
    private static String selectedEmote;
    /**
     * A wheel slot index from 0 to 7.
     */
    private static int selectedWheelSlot;
    /** The skin picked in the Skins tab; static so it survives rebuilds. */
    private static String selectedSkin;
    /** 0 all · 1 animated · 2 static, in the Cloaks tab; static so it survives rebuilds. */
    private static int capeFilter;
    /** The motion the wings viewers play: one shared choice. */
    private static final java.util.List<Wings3D.Motion> MOTION =
            new java.util.ArrayList<>(java.util.List.of(Wings3D.Motion.IDLE));
    /** The skin a loadout applied away from the library's equipped one; {@code currentSkin()} reports it. */
    private static String wantedSkin;
    /** Pretty-printing JSON for the loadouts file. */
    private static final com.google.gson.Gson GSON =
            new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    /** The loadout name last equipped this account, "" for none. */
    private static String activeLoadout;
    /**
     * The account the cached active loadout was read for.
     */
    private static String activeLoadoutAccount;
    /** Installed once: keep the active loadout in sync with wardrobe edits. */
    private static boolean syncInstalled;
    /** The viewer shows the whole outfit, or only what the open tab edits. */
    private static boolean fullLook = true;
    /** One viewer per outfit, most used first: a switch away and back opens where it left off. */
    private static final java.util.LinkedHashMap<String, CachedViewer> VIEWERS =
            new java.util.LinkedHashMap<>(8, 0.75f, true) {
                // The LinkedHashMap is in access order (third argument true), and the eldest entry
                // is dropped past four. The map keeps the four most recently used outfits, and a
                // get in reuseViewer counts as use.
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<String, CachedViewer> e) { return size() > 4; }
            };
    /** The live aura settings feed: the live viewer reads the box this swaps. */
    private static final java.util.function.Consumer<AuraEffects.Settings>[] auraLive = new java.util.function.Consumer[] {s -> {}};
    /** The wings model the current viewer shows, updated live by the wings settings. */
    private static final Wings3D[] wingsModel = new Wings3D[1];
    /** Set when the next hit should play the kill effect's sound; spent by that hit. */
    private static final boolean[] killFxSound = new boolean[] {false};
    /**
     * The kill-effect card now in the stage, or null when no card is shown. Play restarts this
     * one.
     */
    private static Node killFxCard;
    /** The pet picked in the Pets tab; static so it survives rebuilds. */
    private static String selectedPet;
    /** Account UUIDs already checked this run, so the account skin copy runs once per account. */
    private static final java.util.Set<String> SKIN_COPY_CHECKED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private CosmeticsView() {}

    /** Open the locker on the wings tab. */
    public static void showWingsTab() { slot = Slot.WINGS; }

    /** Open the locker on the auras tab. */
    public static void showAurasTab() { slot = Slot.AURA; }

    /** Open the locker on the skins tab. */
    public static void showSkinsTab() { slot = Slot.SKIN; }

    /** Open the locker on the name-style tab. */
    public static void showNameStyleTab() { slot = Slot.NAME; }

    public static void showEmotesTab() { slot = Slot.EMOTES; }

    /** Open the locker on the bodywear tab. */
    public static void showWearTab() { slot = Slot.WEAR; }

    /** Open the locker on the kill effects tab. */
    public static void showKillFxTab() { slot = Slot.KILLFX; }

    /** Builds the locker page. */
    public static Node build(Stage parent, Host host) {
        installLoadoutSync();
        StackPane page = new StackPane();
        // The array lets the rebuild lambda pass itself on as the refresh for the page it builds.
        Runnable[] r = new Runnable[1];
        r[0] = () -> ScrollKeeper.setAll(page, content(parent, host, r[0]));
        page.getChildren().setAll(content(parent, host, r[0]));
        // Runs after the first content so the page shows at once. A loaded wallet triggers one
        // rebuild.
        ensureWallet(r[0]);
        return page;
    }

    /**
     * Fetches the wallet once, off the JavaFX thread; when it succeeds the
     * locker rebuilds, when it fails nothing is shown.
     */
    private static void ensureWallet(Runnable refresh) {
        // Until the wallet is loaded, each page build starts its own fetch.
        if (StoreApi.walletLoaded()) return;
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                StoreApi.wallet();
                // The rebuild touches the scene graph, so it goes back to the JavaFX thread.
                Platform.runLater(refresh);
            } catch (StoreApi.StoreError ignored) {
                // No wallet: the locker stays as it is.
            }
        }, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor());
    }

    private static Node content(Stage parent, Host host, Runnable r) {
        // Copy the click requests into the Now fields and clear the requested ones before any
        // panel is built. actionBar reads only the Now pair, so each left click equips once and
        // each right click opens one menu, even when a wallet load or a hover rebuilds the page
        // again.
        equipNow = equipRequested;
        menuNow = menuRequested;
        equipRequested = false;
        menuRequested = null;
        // Every rebuild starts from the worn look; hover previews begin empty.
        previewCape = previewWings = previewAura = null;
        // Leaving the bodywear tab drops its try-on preview so the model shows what is worn.
        if (slot != Slot.WEAR) WearCatalog.clearPreview();
        Node list = slotsGrid(host, r);

        String me = host.session() == null ? null : host.session().username();
        StackPane stage = slot == Slot.NAME ? NameStyleEditor.stage(me) : stage(host, r);
        HBox.setHgrow(stage, Priority.ALWAYS);

        // The switch must cover every Slot, so a new constant fails to compile until it has a
        // panel.
        Node panel = switch (slot) {
            case SKIN -> skinsPanel(parent, host, r);
            case CAPE -> capesPanel(parent, host, r);
            case WINGS -> wingsPanel(host, r);
            case AURA -> aurasPanel(host, r);
            case NAME -> NameStyleEditor.panel(me, r);
            case EMOTES -> emotesPanel(host, r);
            case KILLFX -> killFxPanel(host, r);
            case WEAR -> wearPanel(host, r);
            case PETS -> petsPanel(r);
            case BADGE -> badgePanel(host, r);
        };

        // When the slot changes, the new panel slides in from the direction the
        // selection moved (from below toward a later slot, from above toward an
        // earlier one). The old panel is simply replaced, the enter is what reads as a move.
        if (pendingSlide != 0) {
            slideIn(panel, pendingSlide);
            pendingSlide = 0;
        }

        Label title = new Label("Locker");
        title.getStyleClass().add("page-title");

        // The player stage on top, the loadouts card below; the column width
        // is capped so the catalog keeps the rest of the window.
        VBox.setVgrow(stage, Priority.ALWAYS);
        // The stage sits in the left column, so its width comes from that column's 320 to 420 px,
        // not from the earlier grow setting.
        HBox.setHgrow(stage, Priority.NEVER);
        stage.setMinHeight(220);
        Node loadouts = loadoutsCard(host, r);
        // Keeps the loadouts card from shrinking below its content when the window is short.
        if (loadouts instanceof Region reg) reg.setMinHeight(Region.USE_PREF_SIZE);
        VBox left = new VBox(14, title, stage, loadouts);
        left.setMinWidth(320);
        left.setPrefWidth(380);
        left.setMaxWidth(420);

        // The panel fills the catalog's height and width.
        VBox.setVgrow(panel, Priority.ALWAYS);
        // Replaces panelShell's 560 px cap so the panel fills the catalog.
        if (panel instanceof Region reg) reg.setMaxWidth(Double.MAX_VALUE);
        // The catalog sits in its own glass panel.
        VBox catalog = new VBox(panel);
        catalog.getStyleClass().add("locker-catalog");
        catalog.setPadding(new Insets(20, 20, 20, 0));
        VBox.setVgrow(panel, Priority.ALWAYS);
        Glass.install(catalog, 24);
        HBox.setHgrow(catalog, Priority.ALWAYS);

        // The slot list and catalog start 50px lower than the stage.
        HBox right = new HBox(14, list, catalog);
        right.setPadding(new Insets(50, 0, 0, 0));
        HBox.setHgrow(right, Priority.ALWAYS);

        HBox body = new HBox(22, left, right);
        body.getStyleClass().add("page");
        VBox.setVgrow(body, Priority.ALWAYS);
        return body;
    }

    /** The slot column: one button per slot, showing what is on it. */
    private static Node slotsGrid(Host host, Runnable r) {
        // Every slot button in slot order; the name style row is moved last below.
        java.util.List<Node> cells = new java.util.ArrayList<>();
        // A cloak id that is no longer in the library shows as None.
        CapeEntry cape = CapeLibrary.equippedCapeId()
                .flatMap(id -> CapeLibrary.listAll().stream().filter(e -> e.id().equals(id)).findFirst()).orElse(null);
        // With nothing equipped the lookup gets an empty id instead of null.
        WingsCatalog.WingType wings = WingsCatalog.byId(WingsCatalog.equipped() == null ? "" : WingsCatalog.equipped()).orElse(null);
        AuraCatalog.AuraType aura = AuraCatalog.byId(AuraCatalog.equipped() == null ? "" : AuraCatalog.equipped()).orElse(null);

        MinecraftSession me = host.session();
        cells.add(slotButton(Slot.SKIN, "SKIN", me == null ? "Sign in" : me.username(),
                me == null ? Icons.icon("skin", 22, Color.web("#8A8A95"))
                        : Heads.head(me.uuid(), me.username(), 38), r));
        cells.add(slotButton(Slot.CAPE, "CLOAKS", cape == null ? "None" : cape.name(), capeThumb(cape, 38), r));
        cells.add(slotButton(Slot.WINGS, "WINGS", wings == null ? "None" : wings.name(), wingsThumb(wings, 38), r));
        cells.add(slotButton(Slot.AURA, "AURAS", aura == null ? "None" : aura.name(), auraThumb(aura, 38), r));
        NameStyle nameStyle = NameStyleSetting.style();
        cells.add(slotButton(Slot.NAME, "NAME STYLE",
                NameStyleSetting.enabled() ? nameStyle.effect().label : "None",
                new NamePreview("Aa", () -> nameStyle, 13, 26), r));
        // Counts the filled wheel slots 0 to 7. The first filled slot with a known emote supplies
        // the thumbnail.
        int onWheel = 0; EmoteCatalog.EmoteType first = null;
        for (int s = 0; s < 8; s++) {
            String id = EmoteCatalog.slot(s);
            if (id != null) { onWheel++; if (first == null) first = EmoteCatalog.byId(id).orElse(null); }
        }
        Node emotesThumb = first == null ? Icons.icon("sparkles", 22, Color.web("#5A5A63"))
                : EmoteFigureFx.create(first, 38, 38);
        cells.add(slotButton(Slot.EMOTES, "EMOTES",
                onWheel == 0 ? "None" : onWheel + " on your wheel", emotesThumb, r));
        String kf = KillFxCatalog.equipped();
        // Only catalog effects in IDS get a rendered thumbnail. A free effect gets the lighter
        // skull, and no effect the darker one.
        Node kfThumb = kf != null && KillFxCatalog.IDS.contains(kf)
                ? new ImageView(AuraFx.killFxSnapshot(KillFxCatalog.byId(kf).orElseThrow().kind(),
                        KillFxCatalog.settings(kf), 38, 38))
                : Icons.icon("skull", 22, Color.web(kf == null ? "#5A5A63" : "#8A8A95"));
        cells.add(slotButton(Slot.KILLFX, "KILL EFFECT", KillFxCatalog.name(kf), kfThumb, r));
        int wornCount = 0;
        for (String s : WearCatalog.SLOTS) if (WearCatalog.equipped(s) != null) wornCount++;
        cells.add(slotButton(Slot.WEAR, "BODYWEAR",
                wornCount == 0 ? "None" : wornCount + (wornCount == 1 ? " item" : " items"),
                Icons.icon("hat", 22, Color.web(wornCount == 0 ? "#5A5A63" : "#8A8A95")), r));
        String pet = PetsSetting.equipped();
        cells.add(slotButton(Slot.PETS, "PETS", PetsSetting.name(pet),
                pet == null ? Icons.icon("sparkles", 22, Color.web("#5A5A63")) : petImage(pet, 38), r));
        String badge = NameTag.badge(StoreApi.isPlusCached());
        cells.add(slotButton(Slot.BADGE, "BADGES",
                switch (badge) { case "plus" -> "Velo+"; case "og" -> "OG"; default -> "Velo"; },
                NameTag.badgeImage(badge, 18), r));

        // Name style moves to the bottom of the column.
        Node nameStyleRow = cells.remove(4);
        cells.add(nameStyleRow);

        VBox slots = new VBox(2);
        for (Node cell : cells) {
            // Each row fills the fixed 186 px rail.
            if (cell instanceof Region region) region.setMaxWidth(Double.MAX_VALUE);
            slots.getChildren().add(cell);
        }
        // A vertical tab rail, not stacked cards.
        slots.getStyleClass().add("locker-kinds");
        slots.setPadding(new Insets(10, 8, 10, 8));
        slots.setMinWidth(186);
        slots.setPrefWidth(186);
        slots.setMaxWidth(186);
        Glass.install(slots, 24);
        return slots;
    }

    /** A slot button; its tooltip shows the cosmetic currently on that slot. */
    private static Node slotButton(Slot target, String kind, String value, Node thumb, Runnable r) {
        StackPane thumbBox = new StackPane(thumb);
        thumbBox.setMinSize(26, 26);
        thumbBox.setMaxSize(26, 26);
        thumbBox.setStyle("-fx-background-color: #0f0c0c; -fx-background-radius: 6;");
        if (thumb instanceof ImageView iv) { iv.setFitWidth(26); iv.setFitHeight(26); iv.setPreserveRatio(true); }
        else if (thumb instanceof Region reg) { reg.setMaxSize(26, 26); reg.setScaleX(Math.min(1, 26 / Math.max(26, reg.prefWidth(-1)))); reg.setScaleY(reg.getScaleX()); }
        // Thumbnails may render larger than the box; clip them to it.
        Rectangle clip = new Rectangle(26, 26);
        clip.setArcWidth(12);
        clip.setArcHeight(12);
        thumbBox.setClip(clip);

        // "CLOAKS" becomes "Cloaks" and "KILL EFFECT" becomes "Kill effect". The kind must not be
        // empty.
        String pretty = kind.charAt(0) + kind.substring(1).toLowerCase(Locale.ROOT);
        Label kindLabel = new Label(pretty);
        kindLabel.getStyleClass().add("locker-tab-name");
        kindLabel.setMinWidth(0);
        // Kind + value as one native tooltip.
        HBox row = new HBox(9, thumbBox, kindLabel);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(0, 10, 0, 7));
        // Every tab the same height, whatever the thumbnail decides to measure.
        row.setMinHeight(42);
        row.setPrefHeight(42);
        row.setMaxHeight(42);
        javafx.scene.control.Tooltip.install(row, new javafx.scene.control.Tooltip(pretty + ": " + value));
        boolean active = slot == target;
        row.getStyleClass().add(active ? "locker-kind-active" : "locker-kind");
        row.getStyleClass().add("motion-card");
        row.setOnMouseClicked(e -> {
            // Clicking the open slot does not rebuild.
            if (slot == target) return;
            // The direction comes from enum order, not from the rail's display order. NAME has
            // ordinal 4 but is shown last, so going from Name style to Emotes (ordinal 5) still
            // slides in from below. CAPE (1) to AURA (3) gives +1.
            pendingSlide = Integer.signum(target.ordinal() - slot.ordinal());
            slot = target;
            UiSounds.tab();
            r.run();
        });
        return row;
    }

    /** Slides the freshly built panel in from below (direction +1) or above, and fades it up. */
    private static void slideIn(Node panel, int direction) {
        panel.setOpacity(0);
        // Starts 28 px below for +1, 28 px above for -1.
        panel.setTranslateY(28 * direction);
        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(Duration.millis(200), panel);
        fade.setToValue(1);
        javafx.animation.TranslateTransition move = new javafx.animation.TranslateTransition(Duration.millis(300), panel);
        move.setToY(0);
        // A fast-start, slow-finish ease.
        move.setInterpolator(javafx.animation.Interpolator.SPLINE(0.16, 1, 0.3, 1));
        new javafx.animation.ParallelTransition(fade, move).play();
    }

    private static Node capeThumb(CapeEntry cape, double size) {
        if (cape == null) return Icons.icon("cape", 22, Color.web("#5A5A63"));
        // The cloak's card picture, loaded asynchronously.
        StackPane holder = new StackPane();
        CosmeticUi.cardPicture(holder, holder, "lib:" + cape.id(), CosmeticUi.version(cape),
                120, 120, size, done -> CosmeticUi.framesAsync(cape, done), false);
        return holder;
    }

    private static Node wingsThumb(WingsCatalog.WingType wings, double size) {
        if (wings == null) return Icons.icon("wings", 22, Color.web("#5A5A63"));
        ImageView view = new ImageView(UiImages.wingPreview(wings.id()));
        // A 38 px size gives a 32 px tall picture.
        view.setFitHeight(size - 6);
        view.setPreserveRatio(true);
        return view;
    }

    private static Node auraThumb(AuraCatalog.AuraType aura, double size) {
        if (aura == null) return Icons.icon("aura", 22, Color.web("#5A5A63"));
        // Rendered 1.3 times as wide as tall: 38 px gives 49.4 by 38.
        ImageView view = new ImageView(AuraFx.snapshot(aura.kind(),
                AuraCatalog.settings(aura.id()), size * 1.3, size));
        view.setFitWidth(size * 1.3);
        view.setFitHeight(size);
        return view;
    }

    // ── loadouts ───────────────────────────────────────────────────

    /** Every wear slot's current item id, for saving and viewing a loadout. */
    private static Map<String, String> equippedWear() {
        // Sorted by slot so the saved JSON lists slots in a stable order.
        Map<String, String> out = new TreeMap<>();
        for (String s : WearCatalog.SLOTS) {
            String id = WearCatalog.equipped(s);
            if (id != null) out.put(s, id);
        }
        return out;
    }

    /**
     * The skin in effect: the one a loadout asked for, until the library
     * reports a new equipped skin; otherwise the library's equipped skin.
     */
    private static String currentSkin() {
        // wantedSkin is set by a loadout wear and cleared by any SkinLibrary change.
        return wantedSkin != null ? wantedSkin : SkinLibrary.equippedId();
    }

    /** The active loadout's name, stored per account. */
    private static java.nio.file.Path activeLoadoutFile() {
        return VeloPaths.accountConfig("loadout-active.txt");
    }

    private static String activeLoadout() {
        // The active name is cached per account. A null cache or a switched account reads the file
        // again.
        if (activeLoadout == null || !java.util.Objects.equals(activeLoadoutAccount, VeloPaths.account())) {
            activeLoadoutAccount = VeloPaths.account();
            try {
                // A missing file or a read error both mean none. strip drops a trailing newline
                // left by hand edits.
                activeLoadout = Files.exists(activeLoadoutFile())
                        ? Files.readString(activeLoadoutFile(), StandardCharsets.UTF_8).strip()
                        : "";
            } catch (IOException e) { activeLoadout = ""; }
        }
        return activeLoadout;
    }

    private static void setActiveLoadout(String name) {
        // Null is stored as "". A failed write still leaves the in-memory value changed.
        activeLoadout = name == null ? "" : name;
        try { VeloPaths.ensureDirectories(); Files.writeString(activeLoadoutFile(), activeLoadout, StandardCharsets.UTF_8); }
        catch (IOException ignored) {}
    }

    /**
     * After any wardrobe change: if a loadout is active, write the current
     * look through to it, so the next "Wear" reproduces exactly what you see.
     */
    static void syncActiveLoadout() {
        String name = activeLoadout();
        // An empty name means no loadout is active.
        if (name.isEmpty()) return;
        var list = loadouts();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).name().equals(name)) continue;
            Loadout now = Loadout.current(name);
            // The file is written only when the look actually differs, so a listener burst with no
            // change writes nothing. Only the first loadout with the name is checked.
            if (!now.equals(list.get(i))) { list.set(i, now); saveLoadouts(list); }
            return;
        }
    }

    /** The whole wardrobe funnels through these catalogs; one hook catches it all. */
    public static void installLoadoutSync() {
        // Listeners are added once per launcher run. Without the flag every page build would add
        // another set, and each wardrobe change would sync that many times.
        if (syncInstalled) return;
        syncInstalled = true;
        WingsCatalog.SETTINGS_LISTENERS.add(CosmeticsView::syncActiveLoadout);
        AuraCatalog.SETTINGS_LISTENERS.add(CosmeticsView::syncActiveLoadout);
        CapeLibrary.EQUIP_LISTENERS.add(CosmeticsView::syncActiveLoadout);
        WearCatalog.LISTENERS.add(CosmeticsView::syncActiveLoadout);
        KillFxCatalog.LISTENERS.add(CosmeticsView::syncActiveLoadout);
        PetsSetting.LISTENERS.add(CosmeticsView::syncActiveLoadout);
        // A library skin change drops the pending loadout skin.
        SkinLibrary.LISTENERS.add(() -> { wantedSkin = null; syncActiveLoadout(); });
    }

    /**
     * Loadouts live in the shared config folder, while the active loadout name is stored per
     * account.
     */
    private static java.nio.file.Path loadoutsFile() { return VeloPaths.config().resolve("loadouts.json"); }

    private static java.util.List<Loadout> loadouts() {
        try {
            if (Files.exists(loadoutsFile())) {
                // Parsing into a fresh ArrayList gives callers a list they can edit. An empty or
                // "null" JSON body and any read or parse error all yield an empty list.
                java.util.List<Loadout> list = GSON.fromJson(Files.readString(loadoutsFile(), StandardCharsets.UTF_8),
                        new com.google.gson.reflect.TypeToken<java.util.List<Loadout>>() {}.getType());
                return list == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(list);
            }
        } catch (Exception ignored) {}
        return new java.util.ArrayList<>();
    }

    private static void saveLoadouts(java.util.List<Loadout> list) {
        try {
            // Rewrites the whole file. A failed write is dropped without notice.
            VeloPaths.ensureDirectories();
            Files.writeString(loadoutsFile(), GSON.toJson(list), StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    /** The loadouts card: saved looks to wear with one click, or save what you have. */
    private static Node loadoutsCard(Host host, Runnable r) {
        Label title = new Label("Loadouts");
        title.getStyleClass().add("t-strong");

        FlowPane row = new FlowPane(6, 6);
        java.util.List<Loadout> list = loadouts();
        for (Loadout loadout : list) {
            boolean worn = loadout.isWorn();
            Button chip = new Button(loadout.name());
            chip.getStyleClass().setAll("button", "fchip");
            if (worn) chip.getStyleClass().add("fchip-active");
            chip.setTooltip(new Tooltip("Wear this look \u00b7 right-click to update or delete"));
            chip.setOnAction(e -> {
                // Set before the wear so the sync listeners that fire during it find no active
                // loadout.
                setActiveLoadout("");   // the wear below must not write itself away
                loadout.wear(host);
                // From here on, wardrobe edits write through to this loadout.
                setActiveLoadout(loadout.name());
                // Cleared selections fall back to the freshly equipped items when the tabs
                // rebuild.
                selectedCape = selectedWings = selectedAura = null;
                Toasts.show(chip, "\"" + loadout.name() + "\" equipped");
                r.run();
            });
            ContextMenu menu = new ContextMenu();
            MenuItem delete = new MenuItem("Delete \"" + loadout.name() + "\"");
            delete.setOnAction(e -> {
                var next = loadouts();
                // The file is read again before removing so the list saved is the latest on disk.
                // If this was the active loadout, its name stays active, and sync then finds no
                // match and writes nothing.
                next.removeIf(l -> l.name().equals(loadout.name()));
                saveLoadouts(next);
                r.run();
            });
            // Overwrites this loadout with the current look.
            MenuItem edit = new MenuItem("Update with what I'm wearing now");
            edit.setOnAction(e -> {
                var next = loadouts();
                // Replaces by exact name, with the look worn at the time of the click.
                next.replaceAll(l -> l.name().equals(loadout.name()) ? Loadout.current(loadout.name()) : l);
                saveLoadouts(next);
                Toasts.show(chip, "\"" + loadout.name() + "\" updated");
                r.run();
            });
            menu.getItems().addAll(edit, delete);
            chip.setContextMenu(menu);
            row.getChildren().add(chip);
        }
        Button save = new Button("Save current");
        save.getStyleClass().setAll("button", "fchip");
        save.setGraphic(Icons.icon("plus", 12, Color.web("#A9A9B3"), 2.4));
        save.setOnAction(e -> {
            // Suggested name is "Look N" with N one past the current count. With 2 saved the
            // default is "Look 3", which may already exist and would then be replaced.
            TextInputDialog td = new TextInputDialog("Look " + (list.size() + 1));
            td.setTitle("Save loadout");
            td.setHeaderText("Name this look - cloak, wings, aura, bodywear, kill effect, skin and name style, with their colours and settings");
            DialogStyling.apply(td);
            // Blank or cancelled input saves nothing.
            td.showAndWait().map(String::strip).filter(s -> !s.isEmpty()).ifPresent(name -> {
                var next = loadouts();
                // Same name replaces the old preset instead of stacking duplicates.
                next.removeIf(l -> l.name().equalsIgnoreCase(name));
                next.add(Loadout.current(name));
                // Saving names exactly what is worn, so it is now the worn loadout.
                setActiveLoadout(name);
                saveLoadouts(next);
                r.run();
            });
        });
        row.getChildren().add(save);

        VBox card = new VBox(10, title, row);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(14));
        return card;
    }

    /** The spotlight stage: category-tinted backdrop with the 3D player inside. */
    private static StackPane stage(Host host, Runnable r) {
        // The stage tint follows the open slot.
        String accent = switch (slot) {
            case SKIN, NAME, BADGE -> "#bca6ff";
            case CAPE -> "#5ac8ff";
            // With no wings owned the id is "", the lookup is empty, and the fallback tint
            // applies.
            case WINGS -> WingsCatalog.byId(selectedWingsId()).map(WingsCatalog.WingType::accent).orElse("#5aa9ff");
            case AURA -> AuraCatalog.byId(selectedAuraId()).map(AuraCatalog.AuraType::accent).orElse("#bca6ff");
            case EMOTES -> EmoteCatalog.byId(selectedEmoteId()).map(EmoteCatalog.EmoteType::accent).orElse("#8b7cf6");
            case KILLFX -> KillFxCatalog.byId(selectedKillFxId()).map(KillFxCatalog.KillFxType::accent).orElse("#ff5c5c");
            case WEAR -> "#ffb13b";
            case PETS -> PetsSetting.byId(selectedPetId()).map(PetsSetting.Pet::accent).orElse("#ff3a2a");
        };

        StackPane stage = new StackPane();
        stage.setMinWidth(300);
        // The 8-digit hex adds alpha 0x30 to the accent, about 19% (48 of 255). Accents must be
        // 6-digit #rrggbb for this to parse.
        stage.setStyle("-fx-background-color: radial-gradient(center 50% 58%, radius 50%, "
                + accent + "30 0%, transparent 100%); -fx-background-radius: 24;");
        Glass.install(stage, 24);

        // The viewer sits inside the stage with 40px above and 70px below.
        StackPane viewerBox = new StackPane();
        viewerBox.setMinSize(260, 360);
        StackPane.setMargin(viewerBox, new Insets(40, 0, 70, 0));
        stage.getChildren().add(viewerBox);

        javafx.scene.shape.Ellipse floor = new javafx.scene.shape.Ellipse(140, 22);
        floor.setFill(new javafx.scene.paint.RadialGradient(0, 0, 0.5, 0.5, 0.5, true,
                javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, Color.web(accent, 0.3)),
                new javafx.scene.paint.Stop(1, Color.web(accent, 0)))
        );
        floor.setMouseTransparent(true);
        StackPane.setAlignment(floor, Pos.BOTTOM_CENTER);
        // 76 px up puts the glow just above the viewer's 70 px bottom margin, under the model's
        // feet.
        StackPane.setMargin(floor, new Insets(0, 0, 76, 0));
        // Inserted at index 0 so the floor glow draws behind the viewer.
        stage.getChildren().add(0, floor);

        if (host.session() != null) {
            // The name tag, above the model.
            Node nameTag = NameTag.create(host.session().username(), StoreApi.isPlusCached());
            StackPane.setAlignment(nameTag, Pos.TOP_CENTER);
            StackPane.setMargin(nameTag, new Insets(62, 0, 0, 0));
            stage.getChildren().add(nameTag);
        }
        if (host.session() == null) {
            Label hint = new Label("Sign in to see everything on your own skin");
            hint.getStyleClass().add("t-muted");
            viewerBox.getChildren().add(hint);
        } else {
            Label note = new Label("Synced \u00b7 other Velo players see this");
            note.getStyleClass().addAll("pill", "pill-green");
            note.setMinWidth(Region.USE_PREF_SIZE);
            // The synced pill only shows when the stage is wider than 560 px.
            note.visibleProperty().bind(stage.widthProperty().greaterThan(560));
            StackPane.setAlignment(note, Pos.TOP_CENTER);
            StackPane.setMargin(note, new Insets(18, 0, 0, 0));
            stage.getChildren().add(note);
        }

        // One bottom row for the current tab: the motion picker for wings,
        // a dim hint otherwise.
        HBox bottom = new HBox(10);
        bottom.setAlignment(Pos.CENTER);
        // Clicks on the empty parts of the row pass through to the viewer below, so dragging there
        // still rotates the model.
        bottom.setPickOnBounds(false);
        // Keeps the row at its preferred height.
        bottom.setMaxHeight(Region.USE_PREF_SIZE);
        StackPane.setAlignment(bottom, Pos.BOTTOM_CENTER);
        StackPane.setMargin(bottom, new Insets(0, 0, 20, 0));
        stage.getChildren().add(bottom);

        // Whole outfit or just this tab, the second button named after the
        // open tab ("Cloak only" / "Wings only" / ...).
        HBox lookToggle = new HBox(2);
        lookToggle.getStyleClass().add("segment-bar");
        String only = switch (slot) {
            case SKIN, NAME, BADGE -> "Skin only";
            case CAPE -> "Cloak only";
            case WINGS -> "Wings only";
            case AURA -> "Aura only";
            case EMOTES -> "Emote";
            case KILLFX -> "Kill effect";
            case WEAR -> "Bodywear";
            case PETS -> "Pet";
        };
        for (boolean full : new boolean[]{true, false}) {
            Button b = new Button(full ? "Full look" : only);
            b.getStyleClass().setAll("button", "segmented-button", "no-motion");
            b.setMinWidth(Region.USE_PREF_SIZE);
            b.setStyle("-fx-padding: 6 12 6 12;");
            if (full == fullLook) b.getStyleClass().add("segmented-button-active");
            b.setOnAction(e -> { if (fullLook != full) { fullLook = full; r.run(); } });
            lookToggle.getChildren().add(b);
        }
        lookToggle.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        StackPane.setAlignment(lookToggle, Pos.TOP_LEFT);
        StackPane.setMargin(lookToggle, new Insets(14, 0, 0, 14));
        // Emotes, kill effects and pets draw their own stage and get no toggle. fullLook keeps its
        // last value across these tabs.
        if (host.session() != null && slot != Slot.EMOTES && slot != Slot.KILLFX && slot != Slot.PETS) stage.getChildren().add(lookToggle);

        // Keep hold of the viewer slot + hint row so HOVERING an item can preview
        // it on the model (mouse-enter swaps in a temporary choice, mouse-leave
        // restores what is worn) without selecting anything.
        liveViewerBox = viewerBox;
        liveBottom = bottom;
        liveHost = host;

        // These three are checked before fullLook, so they ignore the outfit toggle.
        if (slot == Slot.PETS) {
            // A pet is shown as big artwork plus its name, nothing to rotate.
            viewerBox.getChildren().setAll(petStage());
        } else if (slot == Slot.KILLFX) {
            // No model behind an effect, the effect card is the viewer.
            viewerBox.getChildren().setAll(killFxStage());
        } else if (slot == Slot.EMOTES) {
            // An emote, like an effect, is its own viewer.
            EmoteCatalog.EmoteType emote = EmoteCatalog.byId(selectedEmoteId()).orElse(null);
            if (emote != null) {
                Node emoteStage = EmoteDetailView.stage(host.session(), emote, 340, 420);
                if (emoteStage instanceof Region reg) reg.getStyleClass().removeAll("cape-stage", "showcase-stage");
                // Drop the stock stage's own box: this stage already draws the
                // tinted, glassed backdrop.
                if (emoteStage instanceof Region reg) reg.setStyle("-fx-background-color: transparent;");
                viewerBox.getChildren().setAll(emoteStage);
            }
        } else if (fullLook && host.session() != null) {
            outfitViewer(host, viewerBox, bottom);
        } else {
        switch (slot) {
            case SKIN -> {
                SkinLibrary.Skin skin = SkinLibrary.all().stream()
                        .filter(s -> s.id().equals(selectedSkin)).findFirst().orElse(null);
                if (skin != null) {
                    Node view = SkinsSection.viewer(skin);
                    if (view != null) viewerBox.getChildren().setAll(view);
                } else if (host.session() != null) {
                    // No skin picked: show the skin on the account, the one
                    // other players see.
                    viewerBox.getChildren().setAll(Skeleton.player());
                    // The skeleton shows until the skin arrives. A null result leaves it in place.
                    CosmeticUi.skin(host.session(), data -> {
                        Node view = data == null ? null
                                : PlayerSkin3DView.createViewer(data.pngBytes(), data.slim(), null, true, 25, false);
                        if (view != null) viewerBox.getChildren().setAll(view);
                    });
                }
                Label hint = new Label(selectedSkin == null
                        ? "The skin on your account now"
                        : "Preview - Equip uploads it to your account");
                hint.getStyleClass().add("t-muted");
                bottom.getChildren().add(hint);
            }
            case CAPE -> capeViewer(host, viewerBox);
            case WINGS -> wingsViewer(host, viewerBox, bottom);
            case AURA -> {
                AuraCatalog.AuraType aura = AuraCatalog.byId(selectedAuraId()).orElse(null);
                if (aura != null) {
                    // The live aura box: the viewer reads whatever it currently
                    // holds, so the panel's sliders only swap what it reads,
                    // no viewer rebuild per slider tick.
                    AuraEffects.Settings[] live = {AuraCatalog.settings(aura.id())};
                    // Repoints the shared feed at this viewer's box. Later slider changes only
                    // swap what it reads.
                    auraLive[0] = s -> live[0] = s;
                    Node auraStage = AuraDetailView.stage(host.session(), aura.kind(),
                            () -> new AuraFx.Shown(aura.id(), live[0]), 340, 420);
                    if (auraStage instanceof Region reg) reg.getStyleClass().removeAll("cape-stage", "showcase-stage");
                    // Drop the stock stage's own box: this stage already draws
                    // the tinted, glassed backdrop.
                    if (auraStage instanceof Region reg) reg.setStyle("-fx-background-color: transparent;");
                    viewerBox.getChildren().setAll(auraStage);
                }
            }
            case WEAR -> {
                if (host.session() != null) {
                    // The back slot turns the model around so a backpack shows.
                    viewerBox.getChildren().setAll(Skeleton.player());
                    CosmeticUi.skin(host.session(), data -> {
                        // The back slot turns the model to 160 so a backpack faces the camera.
                        double yaw = "back".equals(wearSlot) ? 160 : 25;
                        Node view = data == null ? null
                                : PlayerSkin3DView.createViewer(data.pngBytes(), data.slim(), null, true, yaw, false);
                        if (view != null) viewerBox.getChildren().setAll(view);
                    });
                }
            }
            // NAME STYLE renders its own live preview inside NameStyleEditor.stage.
            case NAME -> {}
            // EMOTES / KILLFX / PETS build their stage above.
            case EMOTES -> {}
            case KILLFX -> {}
            case PETS -> {}
            case BADGE -> {}
        }
        }

        // Only a row left empty gets the rotate hint. Wings chips and skin hints keep their own
        // text, and pets have nothing to rotate.
        if (bottom.getChildren().isEmpty() && slot != Slot.PETS) {
            Label hint = new Label("Drag to rotate");
            hint.getStyleClass().add("t-muted");
            bottom.getChildren().add(hint);
        }
        return stage;
    }

    /** Puts a remembered viewer back and rewires its model handles. */
    private static boolean reuseViewer(StackPane box, String key) {
        CachedViewer c = VIEWERS.get(key);
        if (c == null) return false;
        // A cached viewer may still be parented where it was last shown, and
        // JavaFX forbids showing one node in two places at once. Pull it out first.
        if (c.node().getParent() instanceof javafx.scene.layout.Pane old) {
            old.getChildren().remove(c.node());
        }
        // A viewer cached partway through its fade-in would otherwise come back partly
        // transparent.
        c.node().setOpacity(1);
        box.getChildren().setAll(c.node());
        // Points the live wings and aura handles at this model, so sliders and motion chips drive
        // the viewer actually on screen.
        restoreHandles(c);
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void restoreHandles(CachedViewer c) {
        if (c.wings() != null) wingsModel[0] = (Wings3D) c.wings();
        if (c.aura() != null) auraLive[0] = (java.util.function.Consumer<AuraEffects.Settings>) c.aura();
    }

    private static void rememberViewer(String key, Node node) {
        // Stores whichever handles are current when called. Each builder installs its own aura box
        // before calling this.
        VIEWERS.put(key, new CachedViewer(key, node, wingsModel[0], auraLive[0]));
    }

    /**
     * The full-look viewer: the player with the worn (or hovered) cloak,
     * wings and aura, cached per outfit.
     */
    private static void outfitViewer(Host host, StackPane box, HBox bottom) {
        // Hover preview first, then what is worn: "" previews the EMPTY
        // slot (the ⊘ tile shows the look without the garment).
        String capeId = slot == Slot.CAPE
                ? (previewCape != null ? (previewCape.isEmpty() ? null : previewCape)
                        : CapeLibrary.equippedCapeId().orElse(null))
                : CapeLibrary.equippedCapeId().orElse(null);
        String wingsId = slot == Slot.WINGS
                ? (previewWings != null ? (previewWings.isEmpty() ? null : previewWings) : WingsCatalog.equipped())
                : WingsCatalog.equipped();
        // An empty or unknown wings id counts as none, so the cache key and the built viewer
        // agree.
        if (wingsId != null && (wingsId.isEmpty() || WingsCatalog.byId(wingsId).isEmpty())) wingsId = null;
        String auraId = slot == Slot.AURA
                ? (previewAura != null ? (previewAura.isEmpty() ? null : previewAura) : AuraCatalog.equipped())
                : AuraCatalog.equipped();
        if (auraId != null && (auraId.isEmpty() || AuraCatalog.byId(auraId).isEmpty())) auraId = null;
        CapeEntry cape = capeId == null ? null
                : CapeLibrary.listAll().stream().filter(e -> e.id().equals(capeId)).findFirst().orElse(null);
        SkinLibrary.Skin librarySkin = slot == Slot.SKIN && selectedSkin != null
                ? SkinLibrary.all().stream().filter(s -> s.id().equals(selectedSkin)).findFirst().orElse(null) : null;
        // Example key: "outfit:c1:null:null::<uuid>" for cloak c1, no wings, no aura and no
        // library skin. The uuid keeps two accounts from sharing a viewer.
        String cacheKey = "outfit:" + capeId + ":" + wingsId + ":" + auraId
                + ":" + (librarySkin == null ? "" : librarySkin.id())
                + ":" + (host.session() == null ? "" : host.session().uuid());
        // The key holds only ids and the account, not tuning. A reused viewer gets its current
        // wings and aura handles back, and the sliders reach the model through those.
        if (reuseViewer(box, cacheKey)) return;
        // Cleared so the motion chips and wings sliders cannot drive the previous model while this
        // one loads.
        wingsModel[0] = null;
        box.getChildren().setAll(Skeleton.player());

        // Pieces arrive async (cloak pixels, skin); the viewer builds once
        // all of them are in, so it never flashes through empty states.
        final java.util.List<net.bravovan.launcher.data.GifFrames.Frame>[] cloak = new java.util.List[1];
        byte[][] skinPng = new byte[1][];
        boolean[] slim = new boolean[1];
        // Slot 0 waits for cloak frames and starts ready when there is no cloak. Slot 1 waits for
        // the skin.
        boolean[] ready = {cape == null, false};

        final String wingsIdFinal = wingsId, auraIdFinal = auraId;
        Runnable build = () -> {
            // Each async piece calls build; only the last to arrive gets past this check.
            if (!(ready[0] && ready[1])) return;
            // Without skin bytes there is nothing to dress, so the placeholder is removed rather
            // than left on screen.
            if (skinPng[0] == null) { box.getChildren().clear(); return; }
            java.util.List<net.bravovan.launcher.data.GifFrames.Frame> capeFrames =
                    cloak[0] == null || cloak[0].isEmpty() ? null : cloak[0];
            // Face the camera when nothing is on the back; turn to show wings or a cloak.
            double previewYaw = wingsIdFinal == null && capeFrames == null ? 25 : 155;
            Node view = PlayerSkin3DView.createViewer(
                    skinPng[0], slim[0], capeFrames, true, previewYaw, true,
                    wingsIdFinal == null ? null : w -> {
                        Wings3D model = new Wings3D(w);
                        wingsModel[0] = model.settings(WingsCatalog.settings(wingsIdFinal)).motion(MOTION.get(0));
                        model.show(wingsIdFinal);
                    });
            if (view == null) { box.getChildren().clear(); return; }
            if (auraIdFinal != null) {
                AuraEffects.Settings[] live = {AuraCatalog.settings(auraIdFinal)};
                auraLive[0] = s -> live[0] = s;
                AuraFx.attach(view, () -> new AuraFx.Shown(auraIdFinal, live[0]));
            }
            // Cached before the fade starts. reuseViewer resets opacity for a viewer that was
            // taken away mid fade.
            rememberViewer(cacheKey, view);
            view.setOpacity(0);
            box.getChildren().setAll(view);
            javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(Duration.millis(200), view);
            fade.setToValue(1);
            fade.play();
        };

        if (cape != null) CosmeticUi.viewerFramesAsync(cape, frames -> {
            cloak[0] = frames;
            ready[0] = true;
            build.run();
        });
        if (librarySkin != null) {
            java.util.concurrent.CompletableFuture.supplyAsync(() -> SkinsSection.pngBytes(librarySkin),
                    java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor())
                    .thenAccept(png -> Platform.runLater(() -> {
                        skinPng[0] = png; slim[0] = librarySkin.slim(); ready[1] = true; build.run();
                    }));
        } else CosmeticUi.skin(host.session(), data -> {
            skinPng[0] = data == null ? null : data.pngBytes();
            slim[0] = data != null && data.slim();
            ready[1] = true;
            build.run();
        });

        // Motion chips only mean something against wings.
        bottom.getChildren().removeIf(n -> n.getStyleClass().contains("segment-bar"));
        if (wingsId != null) bottom.getChildren().add(motionChips());
    }

    /** Wings motion selector driving the wings viewer, as chips. */
    private static Node motionChips() {
        HBox motions = new HBox(2);
        motions.getStyleClass().add("segment-bar");
        java.util.List<Button> chips = new java.util.ArrayList<>();
        for (Wings3D.Motion m : Wings3D.Motion.values()) {
            // "IDLE" becomes "Idle".
            Button chip = new Button(m.name().charAt(0) + m.name().substring(1).toLowerCase(Locale.ROOT));
            chip.getStyleClass().setAll("button", "segmented-button");
            chip.setMinWidth(Region.USE_PREF_SIZE);
            chip.setStyle("-fx-padding: 6 10 6 10;");
            if (m == MOTION.get(0)) chip.getStyleClass().add("segmented-button-active");
            chip.setOnAction(e -> {
                // MOTION is one shared choice, so the next wings model built starts in it too.
                MOTION.set(0, m);
                chips.forEach(c -> c.getStyleClass().remove("segmented-button-active"));
                chip.getStyleClass().add("segmented-button-active");
                // Applies at once to the model on screen, if one is built yet.
                if (wingsModel[0] != null) wingsModel[0].motion(m);
            });
            chips.add(chip);
            motions.getChildren().add(chip);
        }
        return motions;
    }

    /** Capes tab: animated player model holding the selected cape. */
    private static void capeViewer(Host host, StackPane box) {
        CapeEntry selected = CapeLibrary.listAll().stream()
                .filter(e -> e.id().equals(selectedCapeId())).findFirst().orElse(null);
        if (host.session() == null) return;
        // With no cloak selected the key is "cape:null:<uuid>".
        String cacheKey = "cape:" + selectedCapeId() + ":" + host.session().uuid();
        if (reuseViewer(box, cacheKey)) return;
        box.getChildren().setAll(Skeleton.player());

        java.util.List<net.bravovan.launcher.data.GifFrames.Frame>[] frames = new java.util.List[1];
        net.bravovan.launcher.auth.SkinFetcher.SkinData[] skin = new net.bravovan.launcher.auth.SkinFetcher.SkinData[1];
        // Index 0 waits for the skin, index 1 for the cloak frames.
        boolean[] sceneReady = new boolean[2];
        Runnable build = () -> {
            if (!(sceneReady[0] && sceneReady[1])) return;
            java.util.List<net.bravovan.launcher.data.GifFrames.Frame> capeFrames =
                    frames[0] == null || frames[0].isEmpty() ? null : frames[0];
            Node showcase = skin[0] == null ? null
                    : PlayerSkin3DView.createShowcase(
                            skin[0].pngBytes(), skin[0].slim(), capeFrames);
            if (showcase != null) {
                rememberViewer(cacheKey, showcase);
                showcase.setOpacity(0);
                box.getChildren().setAll(showcase);
                javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(Duration.millis(200), showcase);
                fade.setToValue(1);
                fade.play();
            } else box.getChildren().clear();
        };

        // With no cloak there are no frames to wait for.
        if (selected == null) sceneReady[1] = true;
        else CosmeticUi.viewerFramesAsync(selected, f -> {
            frames[0] = f;
            sceneReady[1] = true;
            build.run();
        });

        CosmeticUi.skin(host.session(), data -> {
            skin[0] = data;
            sceneReady[0] = true;
            build.run();
        });
    }

    /** Wings tab: the player model wearing the selected wing pair, live. */
    private static void wingsViewer(Host host, StackPane box, HBox bottom) {
        WingsCatalog.WingType selected = WingsCatalog.byId(selectedWingsId()).orElse(null);
        // Cleared before the early return so a leftover model stops taking settings.
        wingsModel[0] = null;
        if (selected == null) return;
        // A still render shows at once; the 3D viewer replaces it once the skin arrives.
        javafx.scene.image.ImageView still = new javafx.scene.image.ImageView(UiImages.wingPreview(selected.id()));
        still.setFitHeight(300);
        still.setPreserveRatio(true);
        box.getChildren().setAll(still);
        // The still render stays up if no skin arrives.
        CosmeticUi.skin(host.session(), skin -> {
            Node view = skin == null ? null : PlayerSkin3DView.createWingsShowcase(skin.pngBytes(), skin.slim(), model -> {
                wingsModel[0] = model.settings(WingsCatalog.settings(selected.id())).motion(MOTION.get(0));
                model.show(selected.id());
            });
            if (view != null) box.getChildren().setAll(view);
        });
        bottom.getChildren().add(motionChips());
    }

    /** Open the locker on the badges tab. */
    public static void showBadgeTab() { slot = Slot.BADGE; }

    /** The Badges panel: pick which badge shows in tab list, chat and above your head. */
    private static Node badgePanel(Host host, Runnable r) {
        boolean plus = StoreApi.isPlusCached();
        boolean og = OgBadgeSetting.eligible();
        String use = NameTag.badge(plus);
        // The count is 1 plus one each for Velo+ and OG: a member without OG sees 2.
        VBox panel = panelShell("Badges", 1 + (plus ? 1 : 0) + (og ? 1 : 0));

        Label hint = new Label(
                "Shown next to your name for other players: in the tab list, in chat and above your head.");
        hint.getStyleClass().add("t-muted");
        hint.setWrapText(true);
        panel.getChildren().add(hint);

        // Two even columns keep all three badges the same bin size, and each
        // card previews its own artwork on a tinted bin, so the tile reads as
        // the badge it selects.
        javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
        grid.setHgap(12); grid.setVgap(12);
        for (int c = 0; c < 2; c++) {
            javafx.scene.layout.ColumnConstraints cc = new javafx.scene.layout.ColumnConstraints();
            cc.setPercentWidth(50);
            grid.getColumnConstraints().add(cc);
        }
        String[][] badges = {
                {"velo", "Velo", "Everyone on Velo"},
                {"plus", "Velo+", plus ? "From your Velo+ membership" : "With Velo+"},
                {"og", "OG", og ? "Played in the first two weeks" : "Only for the first players"}};
        // Two columns: the three badges land at (0,0), (1,0) and (0,1).
        int idx = 0;
        for (String[] b : badges) {
            boolean locked = (b[0].equals("plus") && !plus) || (b[0].equals("og") && !og);
            boolean on = b[0].equals(use);
            javafx.scene.image.ImageView art = NameTag.badgeImage(
                    b[0], b[0].equals("og") ? 46 : 54);
            StackPane bin = new StackPane(art);
            bin.getStyleClass().addAll("badge-art", "badge-art-" + b[0]);
            bin.setMinHeight(104);
            if (locked) {
                art.setOpacity(0.35);
                StackPane veil = new StackPane(Icons.icon("lock", 13, Color.WHITE, 2.2));
                veil.getStyleClass().add("badge-lock");
                veil.setMaxSize(26, 26);
                StackPane.setAlignment(veil, Pos.TOP_RIGHT);
                StackPane.setMargin(veil, new Insets(10));
                bin.getChildren().add(veil);
            }
            Label name = new Label(b[1]);
            name.getStyleClass().add("t-strong");
            Label desc = new Label(b[2]);
            desc.getStyleClass().add("t-muted");
            VBox text = new VBox(2, name, desc);
            HBox.setHgrow(text, Priority.ALWAYS);
            HBox foot = new HBox(8, text);
            foot.setAlignment(Pos.CENTER_LEFT);
            if (on) {
                Label onChip = new Label("ON");
                onChip.getStyleClass().add("badge-on");
                foot.getChildren().add(onChip);
            }
            VBox tile = new VBox(10, bin, foot);
            tile.getStyleClass().addAll("badge-card", on ? "badge-card-on" : "badge-card-off");
            tile.setPadding(new Insets(10));
            // Only unlocked tiles pick. A locked Velo+ tile opens the store, and a locked OG tile
            // does nothing.
            if (!locked) tile.setOnMouseClicked(e -> {
                // Picking a badge switches the settings so it is the one shown.
                switch (b[0]) {
                    // Choosing OG leaves the Velo+ setting as it is. Only Plus and plain Velo
                    // change both.
                    case "plus" -> { OgBadgeSetting.setUse(false); PlusBadgeSetting.set(true); }
                    case "og" -> { OgBadgeSetting.setUse(true); }
                    default -> { OgBadgeSetting.setUse(false); PlusBadgeSetting.set(false); }
                }
                r.run();
            });
            else if (b[0].equals("plus")) tile.setOnMouseClicked(e -> host.openStore());
            grid.add(tile, idx % 2, idx / 2);
            idx++;
        }
        panel.getChildren().add(grid);

        // How the pick reads where others see it: a tiny live preview on two
        // real surfaces, so what you select is never a guess.
        String me = host.session() == null ? "Player" : host.session().username();
        Label previewTitle = new Label("HOW OTHERS SEE IT");
        previewTitle.getStyleClass().add("home-chips-label");
        HBox tabRow = new HBox(8, monoTag("TAB"), NameTag.badgeImage(use, 14), monoName(me));
        HBox chatRow = new HBox(8, monoTag("CHAT"), NameTag.badgeImage(use, 14), monoName("<" + me + "> gg"));
        for (HBox row : new HBox[]{tabRow, chatRow}) {
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("badge-preview-line");
            HBox.setHgrow(row, Priority.ALWAYS);
        }
        VBox preview = new VBox(10, previewTitle, new HBox(10, tabRow, chatRow));
        preview.getStyleClass().add("badge-preview");
        preview.setPadding(new Insets(14, 16, 14, 16));
        panel.getChildren().add(preview);
        return panel;
    }

    private static Label monoTag(String s) {
        Label l = new Label(s);
        l.getStyleClass().add("badge-preview-tag");
        return l;
    }

    private static Label monoName(String s) {
        Label l = new Label(s);
        l.getStyleClass().add("badge-preview-name");
        return l;
    }

    /** A panel's header: title + count, right-aligned actions, then the body. */
    private static VBox panelShell(String title, int count, Node... actions) {
        Label t = new Label(title);
        t.getStyleClass().add("t-title-sm");
        Label c = new Label(String.valueOf(count));
        c.getStyleClass().add("t-muted");
        c.setStyle("-fx-font-size: 14px;");
        HBox head = new HBox(8, t, c);
        head.setAlignment(Pos.BASELINE_LEFT);
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        head.getChildren().add(gap);
        head.getChildren().addAll(actions);
        VBox panel = new VBox(14, head);
        // Width bounds for the catalog panel.
        panel.setMinWidth(380);
        panel.setPrefWidth(520);
        panel.setMaxWidth(560);
        panel.setPadding(new Insets(0, 0, 0, 24));
        return panel;
    }

    /** A catalog's body scrolls; the header above it stays put. */
    private static javafx.scene.control.ScrollPane scroll(Node content) {
        javafx.scene.control.ScrollPane sp = new javafx.scene.control.ScrollPane(content);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(sp, Priority.ALWAYS);
        return sp;
    }

    /** One grid cell: a tinted art box over the name, and a WORN tag when worn. */
    private static VBox cell(Node art, String accent, String name, boolean worn, boolean on, Runnable click) {
        // Tiles built this way have no hover preview.
        return cell(art, accent, name, worn, on, click, null);
    }

    /**
     * A tile that previews WHILE HOVERING: {@code hover} fires on enter, the
     * selection on click. Leaving the grid drops the preview again
     * ({@link #installHoverReset}), so scrubbing a grid never dresses the
     * player in something you didn't equip.
     */
    private static VBox cell(Node art, String accent, String name, boolean worn, boolean on, Runnable click, Runnable hover) {
        StackPane artBox = new StackPane(art);
        // The tile's own width is zeroed so wide art can never push the tile
        // wider than its grid share.
        artBox.setMinHeight(104);
        artBox.setPrefHeight(104);
        artBox.setMinWidth(0);
        // A zero preferred width lets the FlowPane share decide the tile width.
        artBox.setPrefWidth(0);
        artBox.setMaxWidth(Double.MAX_VALUE);
        if (art instanceof ImageView iv && iv.getFitWidth() > 0) {
            // Image art fits the tile, never above its own fit width.
            double fitW = iv.getFitWidth();
            iv.setPreserveRatio(true);
            // Keep the picture 5px off each edge of the art area.
            iv.fitWidthProperty().bind(javafx.beans.binding.Bindings.min(fitW, artBox.widthProperty().subtract(10)));
        } else if (art instanceof Region reg) reg.setMinWidth(0);
        // The radial accent off the art's lower centre grades out before the
        // tile's edges, so the art never meets a border.
        artBox.setStyle("-fx-background-color: radial-gradient(center 50% 65%, radius 70%, "
                + accent + "40 0%, transparent 100%), #171213; -fx-background-radius: 10 10 0 0;");
        // Clip the art to its box, tracking the tile's responsive size.
        Rectangle artClip = new Rectangle();
        artClip.widthProperty().bind(artBox.widthProperty());
        artClip.heightProperty().bind(artBox.heightProperty());
        artBox.setClip(artClip);

        Label nm = new Label(name);
        nm.getStyleClass().add("t-strong");
        nm.setStyle("-fx-font-size: 12px;");
        nm.setMinWidth(0);
        HBox.setHgrow(nm, Priority.ALWAYS);
        // If the name still can't fit, ellipsize instead of growing the tile.
        nm.setMaxWidth(Double.MAX_VALUE);
        HBox bar = new HBox(6, nm);
        bar.setAlignment(Pos.CENTER_LEFT);
        if (worn) {
            Label own = new Label("WORN");
            own.getStyleClass().add("locker-worn");
            bar.getChildren().add(own);
        }
        bar.setPadding(new Insets(8, 10, 10, 10));

        VBox tile = new VBox(artBox, bar);
        tile.getStyleClass().addAll(worn ? "locker-cell-worn" : "locker-cell", "motion-card");
        tile.setOnMouseClicked(e -> {
            // Left click equips, right click asks for the floating menu;
            // nothing else (middle) selects.
            if (e.getButton() == javafx.scene.input.MouseButton.SECONDARY) menuRequested = new double[]{e.getScreenX(), e.getScreenY()};
            else if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY) equipRequested = true;
            else return;
            // The request flag is set before click runs, so the rebuild click triggers sees it.
            click.run();
        });
        if (hover != null) tile.setOnMouseEntered(e -> {
            // Debounced: a drag across the grid only previews where it
            // stops, not on every tile it brushes.
            HOVER_DEBOUNCE.setOnFinished(x -> { hover.run(); refreshViewer(); });
            HOVER_DEBOUNCE.playFromStart();
        });
        return tile;
    }

    /** Moving off the grid drops the preview back to what is worn. */
    private static void installHoverReset(javafx.scene.Node grid) {
        grid.setOnMouseExited(e -> {
            // This reuses the same timer as the tile hover. Leaving the grid cancels a pending
            // tile preview, and after 170 ms the viewer returns to what is worn.
            HOVER_DEBOUNCE.setOnFinished(x -> { previewCape = previewWings = previewAura = null; refreshViewer(); });
            HOVER_DEBOUNCE.playFromStart();
        });
    }

    /** Rebuild the live viewer with whatever the preview variables now say. */
    private static void refreshViewer() {
        // Skips when the page has left the scene, which also stops stale hover timers from
        // rebuilding a detached box.
        if (liveViewerBox == null || liveViewerBox.getScene() == null
                || liveHost == null || liveHost.session() == null) return;
        // Only the full-look viewer follows the hover preview.
        if (!fullLook) return;
        outfitViewer(liveHost, liveViewerBox, liveBottom);
    }

    // ── shared panel pieces ───────────────────────────────────────

    /**
     * Wear/Take off and Delete live in a floating right-click menu at the
     * pointer. This runs a pending left-click wear, shows a pending menu, and
     * returns an invisible, unmanaged stand-in.
     */
    private static javafx.scene.Node actionBar(String name, boolean worn, Runnable toggle, Runnable delete) {
        if (equipNow) {
            equipNow = false;
            // A left click wears the item; a worn item stays on.
            if (!worn) Platform.runLater(toggle);
        }
        if (menuNow != null) {
            // Taken once: the same right click never reopens the menu on a later rebuild.
            double[] at = menuNow; menuNow = null;
            Platform.runLater(() -> {
                ContextMenu menu = new ContextMenu();
                MenuItem equip = new MenuItem(worn ? "Take off" : "Wear " + name);
                equip.setOnAction(e -> toggle.run());
                menu.getItems().add(equip);
                // Edit properties has no action yet.
                if (slot == Slot.WINGS || slot == Slot.AURA || slot == Slot.KILLFX || slot == Slot.WEAR) {
                    MenuItem edit = new MenuItem("Edit properties");
                    edit.setOnAction(e -> {});
                    menu.getItems().add(edit);
                }
                if (delete != null) {
                    menu.getItems().add(new SeparatorMenuItem());
                    MenuItem del = new MenuItem("Delete");
                    del.setStyle("-fx-text-fill: #ff7a7e;");
                    del.setOnAction(e -> delete.run());
                    menu.getItems().add(del);
                }
                // A menu requested while the viewer box has no window is dropped.
                if (liveViewerBox != null && liveViewerBox.getScene() != null)
                    menu.show(liveViewerBox.getScene().getWindow(), at[0], at[1]);
            });
        }
        // Panels add this to their children. It takes no space and is never seen.
        javafx.scene.layout.Region stand = new javafx.scene.layout.Region();
        stand.setManaged(false); stand.setVisible(false);
        return stand;
    }

    /** "Get more" link into the store. */
    private static Button storeLink(Host host, String text) {
        Button get = new Button(text);
        get.getStyleClass().addAll("ghost-button", "button-sm");
        get.setGraphic(Icons.icon("store", 14, Color.web("#A9A9B3")));
        get.setOnAction(e -> host.openStore());
        return get;
    }

    // ── cloaks ─────────────────────────────────────────────────────

    private static String selectedCapeId() {
        java.util.List<CapeEntry> capes = CapeLibrary.listAll();
        String equipped = CapeLibrary.equippedCapeId().orElse(null);
        // A selection that was deleted or never set falls back to the equipped cloak, then to the
        // first in the library.
        if (selectedCape == null || capes.stream().noneMatch(c -> c.id().equals(selectedCape))) {
            selectedCape = equipped != null ? equipped
                    : capes.isEmpty() ? null : capes.get(0).id();
        }
        return selectedCape;
    }

    private static Node capesPanel(Stage parent, Host host, Runnable r) {
        java.util.List<CapeEntry> capes = CapeLibrary.listAll();
        String equipped = CapeLibrary.equippedCapeId().orElse(null);
        String selected = selectedCapeId();

        Runnable newCape = () -> CapeImportDialog.show(parent).ifPresent(choice -> {
            // Prepared off the JavaFX thread, then added to the library.
            Toasts.show(parent.getScene().getRoot(), "Making your cloak...");
            Thread.ofVirtual().start(() -> {
                try {
                    // Import runs on a virtual thread. Any failure, from preparing or importing,
                    // is shown in a dialog back on the JavaFX thread.
                    CapeImportDialog.Prepared result = choice.prepare().call();
                    // A prepared GIF imports as animated; otherwise the still texture is imported.
                    if (result.gif() != null) CapeLibrary.importAnimatedGif(choice.name(),
                            new java.io.ByteArrayInputStream(result.gif()), choice.preset(), null);
                    else CapeLibrary.importTexture(choice.name(), result.texture(), choice.preset());
                    Platform.runLater(() -> {
                        Toasts.show(parent.getScene().getRoot(), "\"" + choice.name() + "\" added to your cloaks");
                        r.run();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> error(parent, "Upload failed", ex.getMessage()));
                }
            });
        });
        Button importBtn = new Button("Upload");
        importBtn.setGraphic(Icons.icon("upload", 14, Color.web("#E4E4E8")));
        importBtn.getStyleClass().add("button-sm");
        importBtn.setTooltip(new Tooltip("Upload your own cloak: a cloak texture, or any picture or GIF"));
        importBtn.setOnAction(e -> newCape.run());

        VBox panel = panelShell("Cloaks", capes.size(), importBtn, storeLink(host, "Get more"));

        // All · Animated · Static filter chips.
        javafx.scene.layout.HBox filter = new javafx.scene.layout.HBox(6);
        String[] filterNames = {"All", "Animated", "Static"};
        for (int fi = 0; fi < filterNames.length; fi++) {
            final int value = fi;
            Button chip = new Button(filterNames[fi]);
            chip.getStyleClass().setAll("button", "fchip");
            if (capeFilter == value) chip.getStyleClass().add("fchip-active");
            chip.setOnAction(e -> { capeFilter = value; r.run(); });
            filter.getChildren().add(chip);
        }

        FlowPane grid = StoreTiles.grid(118, 10);

        // The upload tile.
        Label editHint = new Label("Any picture or GIF");
        editHint.setStyle("-fx-font-size: 10px; -fx-text-fill: #8A8A96;");
        VBox newCell = new VBox(6, Icons.icon("upload", 26, Color.web("#5ac8ff")), editHint);
        newCell.setAlignment(Pos.CENTER);
        grid.getChildren().add(cell(newCell, "#5ac8ff",
                "Your own cloak", false, false, newCape));

        grid.getChildren().add(cell(Icons.icon("close", 26, Color.web("#5A5A63")),
                "#000000", "No cloak", equipped == null, selected == null,
                () -> { equipRequested = false; menuRequested = null; CapeLibrary.unequip(); selectedCape = null; r.run(); },
                () -> previewCape = ""));
        installHoverReset(grid);
        for (CapeEntry cape : capes) {
            // Filter 1 keeps only animated cloaks, filter 2 only static ones.
            if ((capeFilter == 1 && !cape.animated()) || (capeFilter == 2 && cape.animated())) continue;
            // One node serves as both the spinner and the final thumbnail:
            // the picture swaps in place once it has loaded.
            StackPane capeArt = new StackPane(CosmeticUi.spinner(20));
            final CapeEntry thisCape = cape;
            VBox cellNode = cell(capeArt, "#5ac8ff", cape.name(),
                    cape.id().equals(equipped), cape.id().equals(selected),
                    () -> { selectedCape = thisCape.id(); r.run(); },
                    () -> previewCape = thisCape.id());
            // Loads the cloak's picture into the tile.
            CosmeticUi.cardPicture(capeArt, cellNode, "lib:" + cape.id(),
                    CosmeticUi.version(cape), 120, 120, 96, d -> CosmeticUi.framesAsync(thisCape, d), cape.animated());
            grid.getChildren().add(cellNode);
        }
        panel.getChildren().addAll(filter, scroll(grid));

        CapeEntry chosen = capes.stream().filter(e -> e.id().equals(selected)).findFirst().orElse(null);
        if (chosen != null) {
            boolean on = chosen.id().equals(equipped);
            panel.getChildren().add(actionBar(chosen.name(), on, () -> {
                if (on) CapeLibrary.unequip();
                else { CapeLibrary.equip(chosen.id()); Toasts.show(panel, "Cloak equipped"); }
                r.run();
            }, () -> {
                // Clearing the selection lets selectedCapeId fall back after the delete.
                try { CapeLibrary.delete(chosen); selectedCape = null; r.run(); }
                catch (Exception ex) { error(parent, "Delete failed", ex.getMessage()); }
            }));
        }
        return panel;
    }

    // ── wings ──────────────────────────────────────────────────────

    private static String selectedWingsId() {
        java.util.List<WingsCatalog.WingType> owned =
                WingsCatalog.all().stream().filter(w -> StoreOwnership.owns(w.itemId())).toList();
        String equipped = WingsCatalog.equipped();
        if (selectedWings == null || owned.stream().noneMatch(w -> w.id().equals(selectedWings))) {
            // The selection prefers the equipped pair if it is owned, then the first owned one.
            selectedWings = (equipped != null && owned.stream().anyMatch(w -> w.id().equals(equipped)))
                    ? equipped : owned.isEmpty() ? null : owned.get(0).id();
        }
        // "" stands for nothing owned. Callers compare it without a null check.
        return selectedWings == null ? "" : selectedWings;
    }

    private static Node wingsPanel(Host host, Runnable r) {
        java.util.List<WingsCatalog.WingType> owned =
                WingsCatalog.all().stream().filter(w -> StoreOwnership.owns(w.itemId())).toList();
        String equipped = WingsCatalog.equipped();
        String selected = selectedWingsId();

        VBox panel = panelShell("Wings", owned.size(), storeLink(host, "Get more"));
        FlowPane grid = StoreTiles.grid(118, 10);
        installHoverReset(grid);
        for (WingsCatalog.WingType w : owned) {
            javafx.scene.image.ImageView art = new javafx.scene.image.ImageView(UiImages.wingPreview(w.id()));
            art.setFitHeight(92);
            art.setPreserveRatio(true);
            grid.getChildren().add(cell(art, w.accent(), w.name(),
                    w.id().equals(equipped), w.id().equals(selected),
                    () -> { selectedWings = w.id(); r.run(); },
                    () -> previewWings = w.id()));
        }
        VBox body = new VBox(16, grid);
        if (owned.isEmpty()) body.getChildren().setAll(emptyState(
                "No wings yet",
                "Every pair is animated and everyone with Velo sees them.",
                host, "Browse wings"));

        WingsCatalog.WingType chosen = owned.stream()
                .filter(w -> w.id().equals(selected)).findFirst().orElse(null);
        if (chosen != null) body.getChildren().add(wingsSettings(chosen, r));
        panel.getChildren().add(scroll(body));
        if (chosen != null) {
            boolean on = chosen.id().equals(equipped);
            panel.getChildren().add(actionBar(chosen.name(), on, () -> {
                // When worn, the toggle takes the pair off.
                WingsCatalog.equip(on ? null : chosen.id());
                if (!on) Toasts.show(panel, "Wings equipped - they show in your next game");
                r.run();
            }, null));
        }
        return panel;
    }

    /**
     * Settings for the selected pair: the six transform sliders and, for
     * recolourable pairs, a colour slider, all applied live to the viewer.
     */
    private static Node wingsSettings(WingsCatalog.WingType w, Runnable r) {
        WingsCatalog.Settings[] current = {WingsCatalog.settings(w.id())};
        VBox panel = new VBox(10);

        Label head = new Label("How you wear them");
        head.getStyleClass().add("t-strong");
        Button reset = new Button("Reset");
        reset.getStyleClass().addAll("ghost-button", "button-sm");
        reset.setOnAction(e -> { WingsCatalog.setSettings(w.id(), null); r.run(); });
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox head2 = new HBox(head, gap, reset);
        head2.setAlignment(Pos.CENTER_LEFT);
        panel.getChildren().add(head2);

        // Each row holds label, min, max, start value, format and display multiplier. Height is
        // shown negated: a slider at 0.20 stores offsetY -0.20. A Size of 1.25 reads "125%".
        Object[][] rows = {
                {"Size", 0.4, 2.0, (double) current[0].scale(), "%.0f%%", 100.0},
                {"Height", -0.5, 0.5, (double) -current[0].offsetY(), "%+.2f", 1.0},
                {"Distance", -0.2, 0.5, (double) current[0].offsetZ(), "%+.2f", 1.0},
                {"Spread", -30.0, 60.0, (double) current[0].spread(), "%.0f\u00b0", 1.0},
                {"Flap speed", 0.25, 3.0, (double) current[0].flapSpeed(), "%.0f%%", 100.0},
                {"Flap strength", 0.0, 2.0, (double) current[0].flapStrength(), "%.0f%%", 100.0}};
        for (int i = 0; i < rows.length; i++) {
            final int field = i;
            Object[] spec = rows[i];
            Slider slider = new Slider((double) spec[1], (double) spec[2], (double) spec[3]);
            panel.getChildren().add(sliderRow((String) spec[0], slider,
                    () -> String.format(Locale.ROOT, (String) spec[4],
                            slider.getValue() * (double) spec[5])));
            // Sliding only updates the live model; the settings are saved when
            // the drag ends or the mouse is released.
            slider.valueProperty().addListener((x, a, b) -> {
                WingsCatalog.Settings s = current[0];
                float v = b.floatValue();
                // The field index follows the row order above. Reordering rows without changing
                // these checks writes a slider into the wrong setting.
                current[0] = new WingsCatalog.Settings(
                        field == 0 ? v : s.scale(),
                        field == 1 ? -v : s.offsetY(),
                        field == 2 ? v : s.offsetZ(),
                        field == 3 ? v : s.spread(),
                        field == 4 ? v : s.flapSpeed(),
                        field == 5 ? v : s.flapStrength(),
                        s.color());
                if (wingsModel[0] != null) wingsModel[0].settings(current[0]);
            });
            slider.valueChangingProperty().addListener((o, was, now) -> {
                // The settings file is written when a drag ends, not per tick. The release handler
                // below also covers a click on the track, which moves the value without a drag.
                if (!now) WingsCatalog.setSettings(w.id(), current[0]);
            });
            slider.setOnMouseReleased(e -> WingsCatalog.setSettings(w.id(), current[0]));
        }

        // One colour slider for every recolourable pair: "Own" (at 0) keeps
        // the pair's drawn colours, then hues in degrees, White, and Rainbow
        // at the end.
        if (WingRigs.recolorable(w.id())) {
            // Colour codes: 0 is Own, 1 to 360 are hues shown as value minus one degrees, 361 is
            // White and 362 is Rainbow. A value of 121 reads "120°".
            int white = 361, rainbow = 361 + 1;
            // Pairs tintable on top of their own colours start at Own;
            // the rest default to White.
            boolean natural = WingRigs.ownTint(w.id()) >= 0;
            // Pairs without their own tint start the slider at 1, so Own cannot be picked for
            // them.
            Slider hue = new Slider(natural ? 0 : 1, rainbow,
                    current[0].color() <= 0 ? (natural ? 0 : white) : current[0].color());
            hue.setBlockIncrement(1);
            java.util.function.Function<Double, String> label = v -> {
                // Labels use half-step thresholds because a dragged slider lands between integers.
                // 361.6 reads Rainbow and 0.4 reads Own.
                if (v >= rainbow - 0.5) return "Rainbow";
                if (v >= white - 0.5) return "White";
                if (v < 0.5) return "Own";
                return Math.round(v - 1) + "°";
            };
            panel.getChildren().add(sliderRow("Colour", hue, () -> label.apply(hue.getValue())));
            hue.valueProperty().addListener((x, a, b) -> {
                current[0] = current[0].withColor((int) Math.round(b.doubleValue()));
                if (wingsModel[0] != null) wingsModel[0].settings(current[0]);
            });
            // Persist when the drag ends, not per tick.
            hue.valueChangingProperty().addListener((o, was, now) -> {
                if (!now) WingsCatalog.setSettings(w.id(), current[0]);
            });
            hue.setOnMouseReleased(e -> WingsCatalog.setSettings(w.id(), current[0]));
        }

        Label note = new Label("Saved for the game - it picks them up the next time it starts.");
        note.getStyleClass().add("t-muted");
        note.setWrapText(true);
        panel.getChildren().add(note);
        panel.getStyleClass().add("card");
        panel.setPadding(new Insets(16));
        return panel;
    }

    private static Node sliderRow(String label, Slider slider, java.util.function.Supplier<String> value) {
        Label name = new Label(label);
        name.getStyleClass().add("t-body");
        name.setMinWidth(100);
        Label readout = new Label(value.get());
        readout.getStyleClass().add("t-mono");
        readout.setMinWidth(56);
        readout.setAlignment(Pos.CENTER_RIGHT);
        slider.valueProperty().addListener((x, a, b) -> readout.setText(value.get()));
        HBox.setHgrow(slider, Priority.ALWAYS);
        HBox row = new HBox(12, name, slider, readout);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    // ── auras ──────────────────────────────────────────────────────

    private static String selectedAuraId() {
        java.util.List<AuraCatalog.AuraType> owned =
                AuraCatalog.all().stream().filter(a -> AuraCatalog.owns(a.id())).toList();
        String equipped = AuraCatalog.equipped();
        if (selectedAura == null || owned.stream().noneMatch(a -> a.id().equals(selectedAura))) {
            selectedAura = (equipped != null && owned.stream().anyMatch(a -> a.id().equals(equipped)))
                    ? equipped : owned.isEmpty() ? null : owned.get(0).id();
        }
        return selectedAura == null ? "" : selectedAura;
    }

    private static Node aurasPanel(Host host, Runnable r) {
        java.util.List<AuraCatalog.AuraType> owned =
                AuraCatalog.all().stream().filter(a -> AuraCatalog.owns(a.id())).toList();
        String equipped = AuraCatalog.equipped();
        String selected = selectedAuraId();

        VBox panel = panelShell("Auras", owned.size(), storeLink(host, "Get more"));
        FlowPane grid = StoreTiles.grid(118, 10);
        installHoverReset(grid);
        for (AuraCatalog.AuraType a : owned) {
            javafx.scene.image.ImageView art = new javafx.scene.image.ImageView(
                    AuraFx.snapshot(a.kind(), AuraCatalog.settings(a.id()), 150, 104));
            art.setFitWidth(150); art.setFitHeight(104);
            grid.getChildren().add(cell(art, a.accent(), a.name(),
                    a.id().equals(equipped), a.id().equals(selected),
                    () -> { selectedAura = a.id(); r.run(); },
                    () -> previewAura = a.id()));
        }
        VBox body = new VBox(16, grid);
        if (owned.isEmpty()) body.getChildren().setAll(emptyState(
                "No auras yet",
                "Animated effects around you - your colour, size and speed.",
                host, "Browse auras"));

        AuraCatalog.AuraType chosen = owned.stream()
                .filter(a -> a.id().equals(selected)).findFirst().orElse(null);
        if (chosen != null) {
            // Settings changes feed the live aura preview.
            Node detailPanel = AuraDetailView.settingsPanel(chosen.id(), chosen.kind(),
                    s -> auraLive[0].accept(s));
            VBox card = new VBox(detailPanel);
            card.getStyleClass().add("card");
            card.setPadding(new Insets(16));
            body.getChildren().add(card);
        }
        panel.getChildren().add(scroll(body));
        if (chosen != null) {
            boolean on = chosen.id().equals(equipped);
            panel.getChildren().add(actionBar(chosen.name(), on, () -> {
                AuraCatalog.equip(on ? null : chosen.id());
                if (!on) Toasts.show(panel, "Aura equipped - it shows in your next game");
                r.run();
            }, null));
        }
        return panel;
    }

    // ── kill effects ───────────────────────────────────────────────

    private static String selectedKillFxId() {
        // Without a pick this follows the equipped effect and is not stored, so an equip elsewhere
        // shows here.
        if (selectedKillFx == null) {
            String equipped = KillFxCatalog.equipped();
            return equipped == null ? "" : equipped;
        }
        return selectedKillFx;
    }

    private static String selectedPetId() {
        // Unlike kill effects, the first read is stored, so later equips elsewhere do not move the
        // selection.
        if (selectedPet == null) selectedPet = PetsSetting.equipped() == null ? "" : PetsSetting.equipped();
        return selectedPet;
    }

    /** Pet art ships with the launcher as resources; read it as an image. */
    private static ImageView petImage(String id, double size) {
        InputStream in = CosmeticsView.class.getResourceAsStream("/net/bravovan/launcher/pets/" + id + ".jpg");
        // A missing resource gives an empty view. The image is decoded at twice the display size,
        // so 38 px loads at 76, then scaled down smoothly.
        ImageView view = new ImageView(in == null ? null : new javafx.scene.image.Image(
                in, size * 2, size * 2, true, true));
        view.setFitWidth(size); view.setFitHeight(size);
        Rectangle clip = new Rectangle(size, size);
        // Corners are rounded at 35% of the size: 13.3 px for 38.
        clip.setArcWidth(size * 0.35); clip.setArcHeight(size * 0.35);
        view.setClip(clip);
        return view;
    }

    /** The Pets viewer: the picked companion's artwork, big and alone in the stage. */
    private static Node petStage() {
        String id = selectedPetId();
        if (id.isEmpty()) {
            Label hint = new Label("No pet - pick one on the right");
            hint.getStyleClass().add("t-muted");
            return hint;
        }
        VBox stage = new VBox(14, petImage(id, 340));
        Label name = new Label(PetsSetting.name(id));
        name.getStyleClass().add("t-heading");
        stage.getChildren().add(name);
        stage.setAlignment(Pos.CENTER);
        return stage;
    }

    /** The pets catalog: each companion's own art, store pets dimmed until bought. */
    private static Node petsPanel(Runnable r) {
        String equipped = PetsSetting.equipped();
        String selected = selectedPetId();
        VBox panel = panelShell("Pets", PetsSetting.ALL.size());
        FlowPane grid = StoreTiles.grid(118, 10);
        grid.getChildren().add(cell(Icons.icon("close", 26, Color.web("#5A5A63")), "#8a8a95",
                "None", equipped == null, selected.isEmpty(),
                () -> { selectedPet = ""; r.run(); }));
        for (PetsSetting.Pet pet : PetsSetting.ALL) {
            Node petCell = cell(petImage(pet.id(), 104), pet.accent(), pet.name(),
                    pet.id().equals(equipped), pet.id().equals(selected),
                    () -> { selectedPet = pet.id(); r.run(); });
            if (!PetsSetting.owns(pet.id())) petCell.setOpacity(0.45);
            grid.getChildren().add(petCell);
        }
        VBox body = new VBox(16, grid);
        // "None" counts as owned, so putting a pet away is always offered.
        boolean ownedPick = selected.isEmpty() || PetsSetting.owns(selected);
        Label hint = new Label(ownedPick
                ? "Your pet follows you in game. Tricks, size and when it reacts to hits are the Pets module's settings in game."
                : PetsSetting.name(selected) + " is in the Store - "
                        + PetsSetting.storePet(selected).map(pet -> String.format(Locale.ROOT, "%,d Velo Coins",
                        StoreApi.price(pet.itemId(), pet.price()))).orElse("open the Store")
                        + ". Buy it there and it's yours to take out here.");
        hint.getStyleClass().add("stage-hint");
        hint.setWrapText(true);
        body.getChildren().add(hint);
        panel.getChildren().add(scroll(body));
        boolean on = selected.isEmpty() ? equipped == null : selected.equals(equipped);
        // No action bar when the pick is already worn or is not owned yet.
        if (!on && ownedPick) {
            panel.getChildren().add(actionBar(PetsSetting.name(selected.isEmpty() ? null : selected), false, () -> {
                PetsSetting.equip(selected.isEmpty() ? null : selected);
                Toasts.show(panel, selected.isEmpty() ? "Pet put away"
                        : "Pet picked - it joins you in your next game");
                r.run();
            }, null));
        }
        return panel;
    }

    /** The Kill effects stage: a card playing the selected effect. */
    private static Node killFxStage() {
        String id = selectedKillFxId();
        // Free effects and none are not in IDS and get a plain card. killFxCard is cleared so Play
        // has nothing stale to restart.
        if (!KillFxCatalog.IDS.contains(id)) {
            Label hint = new Label(id.isEmpty() ? "No kill effect" : KillFxCatalog.name(id));
            hint.getStyleClass().add("t-strong");
            Label sub = new Label(id.isEmpty() ? "Pick one on the right"
                    : "Free · vanilla particles and sounds - see it in game");
            sub.getStyleClass().add("t-muted");
            VBox box = new VBox(8, Icons.icon("skull", 34, Color.web("#5A5A63")), hint, sub);
            box.setAlignment(Pos.CENTER);
            killFxCard = null;
            return box;
        }
        KillFxCatalog.KillFxType type = KillFxCatalog.byId(id).orElseThrow();
        killFxCard = AuraFx.killFxCard(type.kind(), () -> KillFxCatalog.settings(id), 340, 420,
                () -> { if (killFxSound[0]) { killFxSound[0] = false; KillFxSound.play(id); } });
        return killFxCard;
    }

    private static Node killFxPanel(Host host, Runnable r) {
        String equipped = KillFxCatalog.equipped();
        String selected = selectedKillFxId();
        java.util.List<KillFxCatalog.KillFxType> owned =
                KillFxCatalog.all().stream().filter(k -> KillFxCatalog.owns(k.id())).toList();
        // Free effects are counted on top of the owned catalog ones.
        int count = owned.size() + KillFxCatalog.FREE.size();

        VBox panel = panelShell("Kill effects", count, storeLink(host, "Get more"));
        FlowPane grid = StoreTiles.grid(118, 10);
        java.util.function.BiConsumer<String, Node> addCell = (id, art) -> grid.getChildren().add(
                cell(art, KillFxCatalog.byId(id).map(KillFxCatalog.KillFxType::accent).orElse("#8a8a95"),
                        KillFxCatalog.name(id.isEmpty() ? null : id),
                        id.isEmpty() ? equipped == null : id.equals(equipped),
                        id.equals(selected), () -> {
                            // Picking a catalog effect arms its sound for the card's first hit.
                            // Any playing sound stops first.
                            selectedKillFx = id; killFxSound[0] = KillFxCatalog.IDS.contains(id);
                            KillFxSound.stop(); r.run();
                        }));

        addCell.accept("", Icons.icon("close", 26, Color.web("#5A5A63")));
        for (String id : KillFxCatalog.FREE.keySet()) {
            Label free = new Label("FREE");
            free.setStyle("-fx-text-fill: #7be07b; -fx-font-weight: bold; -fx-font-size: 11px;");
            VBox art = new VBox(6, Icons.icon("skull", 26, Color.web("#C9C9D1")), free);
            art.setAlignment(Pos.CENTER); art.setMinSize(150, 104);
            addCell.accept(id, art);
        }
        for (KillFxCatalog.KillFxType k : owned) {
            javafx.scene.image.ImageView art = new javafx.scene.image.ImageView(
                    AuraFx.killFxSnapshot(k.kind(), KillFxCatalog.settings(k.id()), 150, 104));
            art.setFitWidth(150); art.setFitHeight(104);
            addCell.accept(k.id(), art);
        }

        VBox body = new VBox(16, grid);
        VBox colours = new VBox(10); Label head = new Label("Settings");
        head.getStyleClass().add("t-heading"); colours.getChildren().addAll(head, KillFxDetailView.volume());
        if (!KillFxCatalog.IDS.contains(selected)) {
            // Only these two free effects take the shared colour.
            if ("free_burst".equals(selected) || "free_confetti".equals(selected))
                colours.getChildren().add(freeColours());
        } else {
            KillFxCatalog.KillFxType type = KillFxCatalog.byId(selected).orElseThrow();
            Button play = new Button("Play with sound");
            play.getStyleClass().add("secondary-button");
            play.setOnAction(e -> {
                // Stop, arm, then restart, so the restarted card's first hit plays the sound.
                KillFxSound.stop(); killFxSound[0] = true;
                AuraFx.restartKillFx(killFxCard);
            });
            colours.getChildren().addAll(play, KillFxDetailView.colours(type, s -> {}));
        }
        Label note = new Label("When it plays (only your kills, any player...) is the Kill Effects module's setting in game.");
        note.getStyleClass().add("stage-hint"); note.setWrapText(true);
        colours.getChildren().add(note);
        colours.getStyleClass().add("card"); colours.setPadding(new Insets(16));
        body.getChildren().add(colours);
        panel.getChildren().add(scroll(body));

        boolean on = selected.isEmpty() ? equipped == null : selected.equals(equipped);
        // No bar when "None" is picked and nothing is worn. With "None" picked, the toggle
        // unequips.
        if (!on || !selected.isEmpty()) panel.getChildren().add(
                actionBar(KillFxCatalog.name(selected.isEmpty() ? null : selected), on, () -> {
                    KillFxCatalog.equip(on || selected.isEmpty() ? null : selected);
                    if (!on && !selected.isEmpty()) Toasts.show(panel, "Kill effect equipped - it plays in your next game");
                    r.run();
                }, null));
        return panel;
    }

    // ── bodywear ──────────────────────────────────────────────────

    private static Node wearPanel(Host host, Runnable refresh) {
        String equipped = WearCatalog.equipped(wearSlot);
        // Without a pick this slot shows its equipped item, or "" for none.
        String selected = selectedWear == null ? (equipped == null ? "" : equipped) : selectedWear;
        WearCatalog.setPreview(wearSlot, selected.isEmpty() ? null : selected);
        java.util.List<WearCatalog.WearType> all = WearCatalog.all();
        java.util.List<WearCatalog.WearType> owned = all.stream().filter(w -> WearCatalog.owns(w.id())).toList();

        VBox panel = panelShell("Bodywear", owned.size(), storeLink(host, "Get more"));

        // Slot picker: a wrapping segmented bar.
        FlowPane slots = new FlowPane(4, 4);
        slots.getStyleClass().add("wear-slot-bar");
        for (int i = 0; i < WearCatalog.SLOTS.size(); i++) {
            String s = WearCatalog.SLOTS.get(i);
            boolean on = s.equals(wearSlot);
            Button chip = new Button(WearCatalog.SLOT_NAMES.get(i),
                    Icons.icon(WearCatalog.SLOT_ICONS.get(i), 14, on ? javafx.scene.paint.Color.WHITE : Color.web("#A6A6B0"), 1.8));
            chip.getStyleClass().setAll("button", "wear-slot-chip", "no-motion");
            chip.setGraphicTextGap(5);
            chip.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
            if (on) chip.getStyleClass().add("wear-slot-chip-active");
            // Switching body slots drops the old slot's preview and selection.
            chip.setOnAction(e -> { WearCatalog.clearPreview(); wearSlot = s; selectedWear = null; refresh.run(); });
            slots.getChildren().add(chip);
        }

        FlowPane grid = StoreTiles.grid(118, 10);
        // Left click wears, right click opens the menu; these tiles have no hover preview.
        java.util.function.BiConsumer<String, Node> addCell =
                (id, art) -> grid.getChildren().add(cell(art,
                        id.isEmpty() ? "#8a8a95"
                                : all.stream().filter(w -> w.id().equals(id)).findFirst()
                                        .map(WearCatalog.WearType::accent).orElse("#8a8a95"),
                        id.isEmpty() ? "None"
                                : all.stream().filter(w -> w.id().equals(id)).findFirst()
                                        .map(WearCatalog.WearType::name).orElse(id),
                        id.isEmpty() ? equipped == null : id.equals(equipped),
                        id.equals(selected), () -> {
                            selectedWear = id;
                            refresh.run();
                        }));
        addCell.accept("", Icons.icon("close", 26, Color.web("#5A5A63")));
        for (WearCatalog.WearType w : owned) {
            if (w.slot().equals(wearSlot)) addCell.accept(w.id(), StoreTiles.wearArt(w, 150));
        }

        VBox body = new VBox(16, slots, grid);
        WearCatalog.WearType picked = all.stream().filter(w -> w.id().equals(selected)).findFirst().orElse(null);
        // Tint and placement share one card.
        boolean moveable = picked != null && WearCatalog.owns(picked.id()) && WearCatalog.adjustable(picked.slot());
        if (picked != null && (picked.tintable() || moveable)) {
            VBox fine = new VBox(14);
            if (picked.tintable()) fine.getChildren().add(WearDetailView.colour(picked));
            if (moveable) fine.getChildren().add(WearDetailView.placement(picked));
            fine.getStyleClass().add("card"); fine.setPadding(new Insets(16));
            body.getChildren().add(fine);
        }
        if (owned.stream().noneMatch(w -> w.slot().equals(wearSlot))) {
            Label none = new Label("Nothing for this slot yet - the Store's Bodywear tab has hats, ears, glasses, masks, chains, watches, shoes and backpacks.");
            none.getStyleClass().add("t-muted"); none.setWrapText(true);
            body.getChildren().add(none);
        }
        panel.getChildren().add(scroll(body));

        boolean on = selected.isEmpty() ? equipped == null : selected.equals(equipped);
        if (!selected.isEmpty()) panel.getChildren().add(actionBar(
                picked == null ? selected : picked.name(), on, () -> {
                    // After the equip, the preview and selection are dropped so the tab shows what
                    // is now worn.
                    WearCatalog.equip(wearSlot, on ? null : selected);
                    WearCatalog.clearPreview();
                    selectedWear = null;
                    refresh.run();
                }, null));
        return panel;
    }

    /** The free particles' shared colour (Color Burst, Confetti Rain), one swatch row. */
    private static Node freeColours() {
        Label head = new Label("Colour (Color Burst, Confetti Rain)");
        head.getStyleClass().add("page-subtitle");
        HBox row = new HBox(6);
        // The alpha byte is masked off to compare with the palette's plain RGB. The click stores
        // it back as fully opaque.
        int current = KillFxCatalog.freeColor() & 0xffffff;
        for (int i = 0; i < AuraEffects.PALETTE.length; i++) {
            int rgb = AuraEffects.PALETTE[i];
            Region swatch = new Region();
            swatch.setMinSize(22, 22); swatch.setMaxSize(22, 22);
            // %06x pads to six digits: 0x00ff00 becomes "#00ff00".
            swatch.setStyle(String.format("-fx-background-color: #%06x; -fx-background-radius: 6;"
                    + " -fx-border-radius: 6; -fx-border-width: 2; -fx-cursor: hand;"
                    + " -fx-border-color: %s;", rgb, rgb == current ? "white" : "transparent"));
            javafx.scene.control.Tooltip.install(swatch, new javafx.scene.control.Tooltip(
                    AuraEffects.PALETTE_NAMES[i]));
            swatch.setOnMouseClicked(e -> {
                KillFxCatalog.setFreeColor(0xff000000 | rgb);
                for (Node n : row.getChildren())
                    n.setStyle(n.getStyle().replaceAll("-fx-border-color: [^;]*;", "-fx-border-color: transparent;"));
                swatch.setStyle(swatch.getStyle().replaceAll("-fx-border-color: [^;]*;", "-fx-border-color: white;"));
            });
            row.getChildren().add(swatch);
        }
        return new VBox(6, head, row);
    }

    // ── emotes ──────────────────────────────────────────────────────

    private static String selectedEmoteId() {
        // An unset or no longer owned pick falls back to the selected wheel slot's emote, then the
        // first owned one.
        if (selectedEmote == null || !EmoteCatalog.owns(selectedEmote)) {
            String onWheel = EmoteCatalog.slot(selectedWheelSlot);
            selectedEmote = onWheel != null ? onWheel
                    : EmoteCatalog.owned().stream().findFirst()
                    .map(EmoteCatalog.EmoteType::id).orElse(null);
        }
        return selectedEmote == null ? "" : selectedEmote;
    }

    private static Node emotesPanel(Host host, Runnable r) {
        java.util.List<EmoteCatalog.EmoteType> owned = EmoteCatalog.owned();
        String selected = selectedEmoteId();
        VBox panel = panelShell("Emotes", owned.size(), storeLink(host, "Get more"));

        Label hint = new Label("Your emote wheel (hold B in game) - pick a slot, then an emote.");
        hint.getStyleClass().add("t-muted"); hint.setWrapText(true);
        FlowPane wheel = new FlowPane(8, 8);
        for (int s = 0; s < 8; s++) {
            // Inside this loop the local slot hides the static slot field.
            final int slot = s;
            String id = EmoteCatalog.slot(s);
            String name = id == null ? "Empty"
                    : EmoteCatalog.byId(id).map(EmoteCatalog.EmoteType::name).orElse(id);
            // Slots are shown 1-based: slot 0 reads "1".
            Button chip = new Button((s + 1) + "  " + name);
            chip.getStyleClass().addAll("button-sm", s == selectedWheelSlot ? "primary-button" : "ghost-button");
            chip.setMinWidth(112);
            // An empty wheel slot keeps the previous emote selected.
            chip.setOnAction(e -> { selectedWheelSlot = slot; if (id != null) selectedEmote = id; r.run(); });
            wheel.getChildren().add(chip);
        }

        FlowPane grid = StoreTiles.grid(118, 10);
        for (EmoteCatalog.EmoteType emote : owned) {
            int onSlot = EmoteCatalog.slotOf(emote.id());
            grid.getChildren().add(cell(EmoteFigureFx.create(emote, 150, 104), emote.accent(),
                    onSlot >= 0 ? (onSlot + 1) + " · " + emote.name() : emote.name(),
                    onSlot >= 0, emote.id().equals(selected),
                    () -> {
                        selectedEmote = emote.id();
                        // A click equips at once onto the selected wheel slot; no action bar is
                        // needed for that.
                        EmoteCatalog.setSlot(selectedWheelSlot, emote.id()); // click = equip
                        Toasts.show(grid, emote.name() + " is on slot " + (selectedWheelSlot + 1)
                                + " - in your next game");
                        r.run();
                    }));
        }
        VBox body = new VBox(16, hint, wheel, grid);
        if (owned.isEmpty()) body.getChildren().setAll(emptyState("No emotes yet",
                "Wave, dance, flex and celebrate - each emote with its own particles and sounds.",
                host, "Browse emotes"));
        panel.getChildren().add(scroll(body));

        // The menu for a filled wheel slot offers taking its emote off.
        if (EmoteCatalog.slot(selectedWheelSlot) != null) {
            String name = EmoteCatalog.byId(EmoteCatalog.slot(selectedWheelSlot))
                    .map(EmoteCatalog.EmoteType::name).orElse("");
            // Passed as worn, so a left click does nothing and the menu offers Take off.
            panel.getChildren().add(actionBar("Slot " + (selectedWheelSlot + 1) + ": " + name, true, () -> {
                EmoteCatalog.setSlot(selectedWheelSlot, null); r.run();
            }, null));
        }
        return panel;
    }

    // ── skins ──────────────────────────────────────────────────────

    private static Node skinsPanel(Stage parent, Host host, Runnable r) {
        java.util.List<SkinLibrary.Skin> skins = SkinLibrary.all();
        String equipped = SkinLibrary.equippedId();

        VBox panel = panelShell("Skins", skins.size() + 1);
        Label msg = new Label("Skins change on your Minecraft account. Rejoin a server to see the new one.");
        msg.getStyleClass().add("t-muted");
        msg.setWrapText(true);

        // Copy a player's skin by username.
        TextField userField = new TextField();
        userField.setPromptText("Copy a player's skin: username");
        HBox.setHgrow(userField, Priority.ALWAYS);
        Button addBtn = new Button("Add");
        addBtn.getStyleClass().add("button-sm");
        Runnable doAdd = () -> {
            String name = userField.getText().strip();
            if (name.isEmpty()) return;
            msg.setText("Looking up " + name + "...");
            SkinsSection.run(() -> SkinLibrary.addFromPlayer(name), skin -> {
                userField.clear();
                selectedSkin = skin.id();
                r.run();
            }, msg::setText);
        };
        addBtn.setOnAction(e -> doAdd.run());
        userField.setOnAction(e -> doAdd.run());

        // PNG imports: choose classic or slim at import.
        javafx.scene.control.CheckBox slim = new javafx.scene.control.CheckBox("Slim");
        Button upload = new Button("Upload PNG");
        upload.setGraphic(Icons.icon("upload", 14, Color.web("#E4E4E8")));
        upload.getStyleClass().add("button-sm");
        upload.setOnAction(e -> {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("Choose a skin PNG (64x64)");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("Skin PNG", "*.png"));
            java.io.File file = chooser.showOpenDialog(parent);
            if (file == null) return;
            // Only a lowercase ".png" ending is stripped.
            String fileName = file.getName().replaceFirst("\\.png$", "");
            boolean isSlim = slim.isSelected();
            // The file is read inside the task, not on the JavaFX thread.
            SkinsSection.run(() -> SkinLibrary.addPng(fileName, Files.readAllBytes(file.toPath()), isSlim),
                    skin -> {
                        selectedSkin = skin.id();
                        r.run();
                    }, msg::setText);
        });
        HBox addRow = new HBox(8, userField, addBtn, upload, slim);
        addRow.setAlignment(Pos.CENTER_LEFT);

        FlowPane grid = StoreTiles.grid(118, 10);
        MinecraftSession me = host.session();
        for (SkinLibrary.Skin skin : skins) {
            Image front = SkinsSection.front(skin);
            Node art = front == null ? Icons.icon("skin", 26, Color.web("#5A5A63"))
                    : new ImageView(front);
            if (art instanceof ImageView iv) {
                iv.setFitHeight(96);
                iv.setPreserveRatio(true);
            }
            grid.getChildren().add(cell(art, "#bca6ff", skin.name(),
                    skin.id().equals(equipped), skin.id().equals(selectedSkin),
                    () -> { selectedSkin = skin.id(); r.run(); }));
        }
        panel.getChildren().addAll(addRow, scroll(grid), msg);

        SkinLibrary.Skin chosen = skins.stream()
                .filter(s -> s.id().equals(selectedSkin)).findFirst().orElse(null);
        if (chosen != null) {
            boolean on = chosen.id().equals(equipped);
            Node bar = actionBar(chosen.name()
                    + (chosen.slim() ? "  ·  slim" : "  ·  classic"), on, () -> {
                        // Equipping the skin already worn does nothing.
                        if (on) return;
                        if (host.session() == null) { msg.setText("Sign in first."); return; }
                        msg.setText("Uploading " + chosen.name() + " to your Minecraft account...");
                        // The upload runs with the host's fresh session token.
                        host.withFreshSession(fresh -> SkinsSection.run(() -> {
                            SkinLibrary.equip(chosen, fresh.minecraftAccessToken(), fresh.uuid());
                            return chosen;
                        }, done -> {
                            // The viewer's cache must not serve the skin we just replaced.
                            CosmeticUi.forgetSkin();
                            Toasts.show(panel, "Skin changed to " + chosen.name());
                            r.run();
                        }, msg::setText));
                    }, () -> {
                        try { SkinLibrary.delete(chosen); selectedSkin = null; r.run(); }
                        catch (Exception x) { msg.setText("Couldn't delete: " + x.getMessage()); }
                    });
            panel.getChildren().add(bar);
        }
        // If the account's own skin isn't in the library yet, copy it in
        // (marked equipped). Background, once per account, so it never blocks
        // the panel.
        autoCopyAccountSkin(me, r);
        return panel;
    }

    /**
     * Adopts the skin currently on the account into the library and marks it
     * equipped. If the same skin is already in the library, that one is marked
     * instead of adding a duplicate. Per-UUID so it runs once per account per
     * launcher run.
     */
    private static void autoCopyAccountSkin(MinecraftSession me, Runnable r) {
        // Set.add is false for a uuid already checked, so this runs once per account per launcher
        // run. Signed out, it does nothing.
        if (me == null || !SKIN_COPY_CHECKED.add(me.uuid())) return;
        Thread.ofVirtual().name("velo-skin-autocopy").start(() -> {
            try {
                var data = net.bravovan.launcher.auth.SkinFetcher.fetch(me);
                if (data == null) return;
                SkinLibrary.Skin existing = SkinLibrary.findSame(data.pngBytes());
                SkinLibrary.Skin skin;
                if (existing == null) {
                    skin = SkinLibrary.addPng(me.username(), data.pngBytes(), data.slim());
                } else {
                    skin = existing;
                    // The same skin already equipped needs no mark and no rebuild.
                    if (existing.id().equals(SkinLibrary.equippedId())) return;  // already equipped
                }
                SkinLibrary.markEquipped(skin);
                Platform.runLater(r);
            } catch (Exception ignored) {
                SKIN_COPY_CHECKED.remove(me.uuid());  // failed: retry next visit
            }
        });
    }

    private static Node emptyState(String title, String body, Host host, String cta) {
        Label t = new Label(title);
        t.getStyleClass().add("t-heading");
        Label b = new Label(body);
        b.getStyleClass().add("t-muted");
        b.setWrapText(true);
        Button go = new Button(cta);
        go.getStyleClass().add("primary-button");
        go.setOnAction(e -> host.openStore());
        VBox box = new VBox(10, t, b, go);
        box.setPadding(new Insets(28, 20, 28, 20));
        box.getStyleClass().add("dashed-tile");
        box.setAlignment(Pos.CENTER);
        return box;
    }

    private static void error(Stage parent, String header, String body) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(parent);
        alert.setTitle(header);
        alert.setHeaderText(header);
        alert.setContentText(body);
        DialogStyling.apply(alert);
        alert.showAndWait();
    }

    public interface Host {
        LauncherTheme activeTheme();
        /** Rebuilds the page. */
        void rebuild();
        /**
         * Null means signed out; the page checks for it throughout.
         */
        default MinecraftSession session() { return null; }
        default void openStore() {}

        /** Runs {@code action} with a valid Minecraft session; the default passes the current one. */
        default void withFreshSession(java.util.function.Consumer<MinecraftSession> action) {
            // The default passes the current session, which may be null.
            action.accept(session());
        }
    }

    /**
     * A saved wardrobe. The fields after the name style are nullable: a
     * loadout saved without a category leaves it null, and a null category is
     * left exactly as found while wearing. The name style is stored in its
     * own encoded form.
     */
    private record Loadout(String name,
                           String cape, String wings, String aura,
                           WingsCatalog.Settings wingsSettings,
                           AuraEffects.Settings auraSettings,
                           String nameStyle, Boolean nameStyleOn,
                           Map<String, String> wear,
                           Map<String, Integer> wearColors,
                           Map<String, Integer> wearOffsets,
                           Map<String, Integer> wearDepths,
                           String killFx, String skin,
                           Map<String, String> extras) {

        /** What is worn right now, under {@code name}. */
        static Loadout current(String name) {
            String wings = WingsCatalog.equipped();
            String aura = AuraCatalog.equipped();
            Map<String, String> wear = equippedWear();
            Map<String, Integer> colors = new TreeMap<>();
            Map<String, Integer> offsets = new TreeMap<>();
            Map<String, Integer> depths = new TreeMap<>();
            for (String id : wear.values()) {
                putNonZero(colors, id, WearCatalog.color(id));
                putNonZero(offsets, id, WearCatalog.offset(id));
                putNonZero(depths, id, WearCatalog.depth(id));
            }
            // An EMPTY kill-fx string is "no effect", and that is a wear to be
            // saved, not a category to skip.
            String killFx = KillFxCatalog.equipped();
            // An empty kill-fx string records "none worn" and is distinct from null, which skips
            // the category.
            return new Loadout(name,
                    CapeLibrary.equippedCapeId().orElse(null), wings, aura,
                    wings == null ? null : WingsCatalog.settings(wings),
                    aura == null ? null : AuraCatalog.settings(aura),
                    NameStyleSetting.style().encode(), NameStyleSetting.enabled(),
                    wear, colors, offsets, depths,
                    killFx == null ? "" : killFx, currentSkin(),
                    currentExtras());
        }

        /** Categories that are plain <em>active selections</em> rather than catalogs. */
        private static Map<String, String> currentExtras() {
            // "" records no pet so a wear can take the current one off. Null would skip pets.
            return new TreeMap<>(java.util.Map.of(
                    "pet", java.util.Objects.requireNonNullElse(PetsSetting.equipped(), "")));
        }

        private static void putNonZero(Map<String, Integer> map, String id, int value) {
            // Zero values are left out. wear() reads a missing entry as 0, so a save and a wear
            // round-trip to the same values.
            if (value != 0) map.put(id, value);
        }

        /**
         * Whether this preset is what's worn <em>right now</em>, so its chip
         * can be highlighted. Tracks every dimension the preset overwrites
         * (cloak/wings/aura identity, the wings + aura tuning, name style, the
         * wear map, the kill effect, skin and pet), so a single tweak clears it
         * until the look matches again.
         */
        boolean isWorn() {
            String wornWings = WingsCatalog.equipped();
            String wornAura = AuraCatalog.equipped();
            // Tuning is compared only when both the pick and its saved settings are present.
            return java.util.Objects.equals(cape, CapeLibrary.equippedCapeId().orElse(null))
                    && java.util.Objects.equals(wings, wornWings)
                    && java.util.Objects.equals(aura, wornAura)
                    && (wingsSettings == null || wings == null || wingsSettings.equals(WingsCatalog.settings(wings)))
                    && (auraSettings == null || aura == null || auraSettings.equals(AuraCatalog.settings(aura)))
                    // A preset without a name style constrains nothing here.
                    && (nameStyleOn == null || nameStyleOn == NameStyleSetting.enabled()
                        && (!nameStyleOn || java.util.Objects.equals(nameStyle, NameStyleSetting.style().encode())))
                    // A save without a wear map leaves wear out of this equality.
                    && (wear == null || wear.equals(CosmeticsView.equippedWear()))
                    // Null = the category was not saved: constrain nothing.
                    && (killFx == null || killFx.equals(java.util.Objects.requireNonNullElse(KillFxCatalog.equipped(), "")))
                    && (skin == null || skin.equals(CosmeticsView.currentSkin()))
                    && (extras == null || extras.get("pet") == null || extras.get("pet").equals(java.util.Objects.requireNonNullElse(PetsSetting.equipped(), "")));
        }

        void wear(Host host) {
            // No cloak in the loadout takes the worn one off.
            if (cape == null) CapeLibrary.unequip();
            else CapeLibrary.equip(cape);
            // A null id unequips, so a loadout without wings or aura removes the current ones.
            WingsCatalog.equip(wings);
            AuraCatalog.equip(aura);
            // Tuning only exists for a pick that has it: a save without
            // settings writes nothing.
            if (wings != null && wingsSettings != null) WingsCatalog.setSettings(wings, wingsSettings);
            if (aura != null && auraSettings != null) AuraCatalog.setSettings(aura, auraSettings);
            // The name style is only switched on with Velo+.
            if (nameStyleOn != null) {
                NameStyle restored = NameStyle.decode(nameStyle);
                // If the saved style fails to decode, the current style is kept and only the on
                // flag is applied.
                NameStyleSetting.save(restored == null ? NameStyleSetting.style() : restored,
                        nameStyleOn && StoreApi.isPlusCached());
                NameStyleEditor.forget();
            }
            // The loadout is the whole outfit: slots it does not mention are taken off.
            if (wear != null) {
                WearCatalog.clearPreview();
                for (String s : WearCatalog.SLOTS) {
                    // A slot missing from the map gives a null id, and equipping null takes that
                    // slot off.
                    String id = wear.get(s);
                    // A missing map entry means base tuning.
                    if (id != null) {
                        // Colour and placement are set before equipping, so the item goes on
                        // already tuned.
                        WearCatalog.setColor(id, wearColors == null ? 0 : wearColors.getOrDefault(id, 0));
                        WearCatalog.setPlacement(id,
                                wearOffsets == null ? 0 : wearOffsets.getOrDefault(id, 0),
                                wearDepths == null ? 0 : wearDepths.getOrDefault(id, 0));
                    }
                    WearCatalog.equip(s, id);
                }
            }
            // A null kill-fx means the category was not saved: leave the worn
            // effect alone. A saved empty string means none.
            if (killFx != null) KillFxCatalog.equip(killFx.isEmpty() ? null : killFx);
            if (extras != null && extras.get("pet") != null)
                PetsSetting.equip(extras.get("pet").isEmpty() ? null : extras.get("pet"));
            // The skin upload needs a live token, so it goes through the host's fresh session.
            if (skin != null && !skin.equals(SkinLibrary.equippedId()) && host.session() != null) {
                net.bravovan.launcher.data.SkinLibrary.Skin chosen = SkinLibrary.all().stream()
                        .filter(candidate -> candidate.id().equals(skin)).findFirst().orElse(null);
                if (chosen != null) {
                    // Preview the skin at once, before the upload lands.
                    CosmeticsView.wantedSkin = chosen.id();
                    host.withFreshSession(fresh -> SkinsSection.run(() -> {
                        SkinLibrary.equip(chosen, fresh.minecraftAccessToken(), fresh.uuid());
                        return chosen;
                    }, done -> CosmeticUi.forgetSkin(), error -> {}));
                }
            }
        }
    }

    /** One cached outfit viewer and the model handles it was built with. */
    private record CachedViewer(String key, Node node, Object wings, Object aura) {}
}
