/*
 * Exercises the locker page of the running launcher: wearing and removing skins, cloaks, wings,
 * auras, kill effects, bodywear, emotes, pets, badges, name styles and saved loadouts, and
 * checking that unowned items can't be worn. Before each test the player is signed in, given a
 * fresh store account with owner rights, and the wallet is read so the page sees what is owned;
 * after each test the app goes back home. The tests open a tab with tab, find catalog cells with
 * tile, badge and chip, and act through Screen, menu, drag and save, then wait on the data
 * classes. Every node access runs on the FX thread through Stand.fx.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import net.bravovan.launcher.CloseDialogs;
import net.bravovan.launcher.LauncherApp;
import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.SkinFetcher;
import net.bravovan.launcher.data.AuraCatalog;
import net.bravovan.launcher.data.CapeLibrary;
import net.bravovan.launcher.data.CapePhysicsPresetData;
import net.bravovan.launcher.data.EmoteCatalog;
import net.bravovan.launcher.data.KillFxCatalog;
import net.bravovan.launcher.data.NameStyleSetting;
import net.bravovan.launcher.data.OgBadgeSetting;
import net.bravovan.launcher.data.PlusBadgeSetting;
import net.bravovan.launcher.data.PetsSetting;
import net.bravovan.launcher.data.SkinLibrary;
import net.bravovan.launcher.data.WearCatalog;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.stubs.Accounts;
import net.bravovan.velo.client.cosmetics.wear.WearTint;
import net.bravovan.velo.client.cosmetics.wings.WingRigs;
import net.bravovan.stubs.Store;

/** The locker page on the running launcher. */
@ExtendWith(CloseDialogs.class)
class LockerTest {
    /**
     * Shared by the helpers; set again before each test from Stand.app.
     */
    private LauncherApp app;

    @BeforeEach
    void open() throws Exception {
        app = Stand.app();
        Stand.signIn();
        Store.fresh(Accounts.PLAYER);
        Store.markOwner(Accounts.PLAYER);
        // Read after the store changes so the page works from the new account state; own and the
        // badge tests repeat this after each grant.
        StoreApi.wallet();
    }

    @AfterEach
    void home() throws Exception {
        Stand.fx(() -> { app.navigate("home"); return null; });
    }

    @Test
    void aPlayersSkinIsCopiedWornAndDeleted() throws Exception {
        // Skins named Friend from earlier runs are removed first, so the wait below can only be
        // met by the copy made in this test.
        for (SkinLibrary.Skin s : SkinLibrary.all()) if (s.name().equals("Friend")) SkinLibrary.delete(s);
        tab("Skin");
        TextField user = Screen.find(TextField.class, f -> "Copy a player's skin: username".equals(f.getPromptText()));
        // Firing an ActionEvent acts as pressing Enter in the field, which asks for the player's
        // skin.
        Stand.fx(() -> { user.setText("friend"); user.fireEvent(new ActionEvent()); return null; });
        Screen.click(tile("Friend"));
        // Waits until a skin named Friend exists and is also the equipped one, which shows that
        // clicking the tile both saved the copy and wore it.
        SkinLibrary.Skin copied = Screen.waitFor(() -> SkinLibrary.all().stream()
                .filter(s -> s.name().equals("Friend") && s.id().equals(SkinLibrary.equippedId())).findFirst().orElse(null));
        // Wearing it must upload it: the skin fetched for the signed-in session has the same PNG
        // bytes as the friend's own skin.
        assertArrayEquals(SkinFetcher.ofPlayer(Accounts.FRIEND).pngBytes(),
                SkinFetcher.fetch(AccountAuth.get().session()).pngBytes());
        menu(tile("Friend"), "Delete");
        Screen.waitFor(() -> !SkinLibrary.all().contains(copied));
    }

    @Test
    void aCloakIsWornTakenOffAndDeleted() throws Exception {
        // A blank 64 by 32 image is enough to import a cloak that can be listed and worn.
        BufferedImage art = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        var cape = CapeLibrary.importTexture("Plain", art, CapePhysicsPresetData.defaults());
        tab("Cloaks");
        Screen.click(tile("Plain"));
        Screen.waitFor(() -> CapeLibrary.equippedCapeId().filter(cape.id()::equals).isPresent());
        // The No cloak tile takes the cloak off, leaving no cloak id equipped.
        Screen.click(tile("No cloak"));
        Screen.waitFor(() -> CapeLibrary.equippedCapeId().isEmpty());
        menu(tile("Plain"), "Delete");
        Screen.waitFor(() -> CapeLibrary.listAll().stream().noneMatch(c -> c.id().equals(cape.id())));
    }

    @Test
    void ownedWingsAreWornAndSetOnThePlayer() throws Exception {
        own("wings_void");
        String wings = WingsCatalog.all().stream().filter(w -> w.name().equals("Void Wings")).findFirst().orElseThrow().id();
        // Wings and their settings for this pair are reset, so the slider values checked below can
        // only come from the drags.
        WingsCatalog.equip(null);
        WingsCatalog.setSettings(wings, null);
        tab("Wings");
        Screen.click(tile("Void Wings"));
        Screen.waitFor(() -> wings.equals(WingsCatalog.equipped()));
        List<Slider> sliders = Stand.fx(() -> all(page(), Slider.class));
        // Values for the first six sliders on the page, in their order: scale 1.5, then 0.2, which
        // is stored as an offset of -0.2, then 0.1, spread 30, flap speed 2, and 1.5.
        double[] to = {1.5, 0.2, 0.1, 30, 2, 1.5};
        for (int i = 0; i < to.length; i++) drag(sliders.get(i), to[i]);
        // The seventh slider picks the colour; 121 must be stored as it is.
        drag(sliders.get(6), 121);
        WingsCatalog.Settings s = WingsCatalog.settings(wings);
        assertEquals(1.5f, s.scale(), 1e-4);
        assertEquals(-0.2f, s.offsetY(), 1e-4);
        assertEquals(30f, s.spread(), 1e-4);
        assertEquals(2f, s.flapSpeed(), 1e-4);
        assertEquals(121, s.color());
        // the pair is on the player in the stage
        int rgb = WingRigs.tint(wings, 121, 0);
        // The packed RGB is split into bytes: bits 16 to 23 red, 8 to 15 green, 0 to 7 blue.
        javafx.scene.paint.Color tint = javafx.scene.paint.Color.rgb(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
        Screen.waitFor(() -> find(page(), javafx.scene.shape.MeshView.class,
                v -> v.getMaterial() instanceof javafx.scene.paint.PhongMaterial m && tint.equals(m.getDiffuseColor())));
    }

    @Test
    void ownedItemsAreWornAndOthersCantBe() throws Exception {
        // Only these items are granted, so Frost Halo, Dance and the owl stay unowned for the
        // checks that they can't be worn.
        for (String item : List.of("aura_orbit", "killfx_shatter", "wear_crown", "wear_shades", "emote_wave", "pet_ghost")) own(item);
        AuraCatalog.equip(null);
        KillFxCatalog.equip(null);
        WearCatalog.equip("head", null);
        WearCatalog.equip("face", null);
        WearCatalog.setColor("shades", 0);
        WearCatalog.setPlacement("shades", 0, 0);
        PetsSetting.equip(null);
        // Eight emote slots are cleared, so the wait below only passes if clicking Wave put it
        // into a slot.
        for (int i = 0; i < 8; i++) EmoteCatalog.setSlot(i, null);

        tab("Auras");
        Screen.click(tile("Celestial Orbit"));
        Screen.waitFor(() -> aura("Celestial Orbit").equals(AuraCatalog.equipped()));

        tab("Kill effect");
        Screen.click(tile("Shatter"));
        String shatter = KillFxCatalog.all().stream().filter(k -> k.name().equals("Shatter")).findFirst().orElseThrow().id();
        Screen.waitFor(() -> shatter.equals(KillFxCatalog.equipped()));
        // The only slider with a maximum of 1.5 is taken as the volume one; setting 0.5 must store
        // a volume of 0.5.
        drag(Screen.find(Slider.class, sl -> sl.getMax() == 1.5), 0.5);
        assertEquals(0.5f, KillFxCatalog.volume(), 1e-4);
        // Colour swatches are told apart by their fixed 22 pixel width; clicking the third one,
        // index 2, must store colour 2 for Shatter.
        List<javafx.scene.layout.Region> swatches = Stand.fx(() -> all(page(), javafx.scene.layout.Region.class)
                .stream().filter(r -> r.getMinWidth() == 22 && r.getMaxWidth() == 22).toList());
        Screen.click(swatches.get(2));
        assertEquals(2, KillFxCatalog.color(shatter));

        tab("Bodywear");
        // Slot chips are matched by the display name at the same index as the head slot in SLOTS,
        // so the chip text follows the catalog.
        Button headChip = Screen.find(Button.class, b -> b.getStyleClass().contains("wear-slot-chip")
                && WearCatalog.SLOT_NAMES.get(WearCatalog.SLOTS.indexOf("head")).equals(b.getText()));
        Stand.fx(() -> { headChip.fire(); return null; });
        Screen.click(tile("Crown"));
        Screen.waitFor(() -> WearCatalog.all().stream().filter(w -> w.name().equals("Crown")).findFirst().orElseThrow().id().equals(WearCatalog.equipped("head")));
        Button faceChip = Screen.find(Button.class, b -> b.getStyleClass().contains("wear-slot-chip")
                && WearCatalog.SLOT_NAMES.get(WearCatalog.SLOTS.indexOf("face")).equals(b.getText()));
        Stand.fx(() -> { faceChip.fire(); return null; });
        Screen.click(tile("Shades"));
        String shades = WearCatalog.all().stream().filter(w -> w.name().equals("Shades")).findFirst().orElseThrow().id();
        Screen.waitFor(() -> shades.equals(WearCatalog.equipped("face")));
        // the tint and placement of the picked pair
        Screen.click(tile("Shades"));
        // The swatch is found by its user data being the first preset colour, and the stored
        // colour must be that preset turned into a tint.
        Screen.click(Screen.find(javafx.scene.layout.Region.class, r -> Integer.valueOf(WearTint.PRESETS[0]).equals(r.getUserData())));
        assertEquals(WearTint.ofRgb(WearTint.PRESETS[0]), WearCatalog.color(shades));
        // The placement slider runs from -8 to 8; moving it to 4 must store an offset of -4, the
        // opposite sign.
        drag(Screen.find(Slider.class, sl -> sl.getMin() == -8 && sl.getMax() == 8), 4);
        assertEquals(-4, WearCatalog.offset(shades));

        tab("Emotes");
        Screen.click(tile("Wave"));
        Screen.waitFor(() -> EmoteCatalog.all().stream().anyMatch(e -> e.name().equals("Wave") && EmoteCatalog.slotOf(e.id()) >= 0));
        // Dance isn't owned, so it must have no tile on the emotes tab.
        assertTrue(Stand.fx(() -> find(page(), Label.class, l -> "Dance".equals(l.getText())) == null));

        tab("Pets");
        Screen.click(tile("Aurora Owl"));
        // Clicking an unowned pet must not equip it; the pause gives a wrong equip time to appear
        // before the check.
        Thread.sleep(300);
        assertNull(PetsSetting.equipped());
        Screen.click(tile("Boo the Ghost"));
        Screen.waitFor(() -> "ghost".equals(PetsSetting.equipped()));

        tab("Auras");
        assertTrue(Stand.fx(() -> find(page(), Label.class, l -> "Frost Halo".equals(l.getText())) == null));

        // Making the account paid and reading the wallet opens the plus badge; the OG badge must
        // still refuse, as this account was just made fresh.
        Store.setPaid(Accounts.PLAYER);
        StoreApi.wallet();
        PlusBadgeSetting.set(false);
        tab("Badges");
        Screen.click(badge("Velo+"));
        Screen.waitFor(PlusBadgeSetting::show);
        Screen.click(badge("OG"));
        assertFalse(OgBadgeSetting.use());
    }

    @Test
    void anAccountFirstSeenInTheFirstTwoWeeksMayUseTheOgBadge() throws Exception {
        // Marks the account as first seen early enough for the OG badge; the finally block puts
        // back a fresh account so later tests don't keep the badge.
        Store.firstSeen(Accounts.PLAYER, java.time.Instant.parse("2026-01-10T00:00:00Z").toEpochMilli());
        try {
            StoreApi.wallet();
            OgBadgeSetting.setUse(false);
            tab("Badges");
            Screen.click(badge("OG"));
            assertTrue(OgBadgeSetting.use());
            // With OG in use, the name tag's badge is og.
            assertEquals("og", NameTag.badge(false));
        } finally {
            Store.fresh(Accounts.PLAYER);
            StoreApi.wallet();
            OgBadgeSetting.setUse(false);
        }
    }

    @Test
    void theLockerFitsTheSmallestWindow() throws Exception {
        // The size is kept so the finally block can give it back and later tests aren't run in the
        // smallest window.
        javafx.stage.Stage stage = (javafx.stage.Stage) app.window();
        double width = Stand.fx(stage::getWidth), height = Stand.fx(stage::getHeight);
        Stand.fx(() -> { stage.setWidth(stage.getMinWidth()); stage.setHeight(stage.getMinHeight()); return null; });
        try {
            tab("Badges");
            // On the tallest tab the rail stays at the window's left edge, the top strip at its top one,
            // and the catalog ends inside its right one.
            Screen.waitFor(() -> {
                Node rail = stage.getScene().lookup(".nav-rail"), strip = stage.getScene().lookup(".top-strip"),
                        catalog = page().lookup(".locker-catalog");
                return stage.getWidth() == stage.getMinWidth() && stage.getHeight() == stage.getMinHeight()
                        && rail.localToScene(rail.getLayoutBounds()).getMinX() >= 0 && strip.localToScene(strip.getLayoutBounds()).getMinY() >= 0
                        && catalog.localToScene(catalog.getLayoutBounds()).getMaxX() <= stage.getScene().getWidth();
            });
        } finally {
            Stand.fx(() -> { stage.setWidth(width); stage.setHeight(height); return null; });
        }
    }

    @Test
    void aNameStyleIsSavedAndShownOnTheNameTag() throws Exception {
        Store.setPaid(Accounts.PLAYER);
        StoreApi.wallet();
        tab("Name style");
        // The hex field is the one whose text is a # followed by six uppercase hex digits.
        TextField hex = Screen.find(TextField.class, f -> f.getText() != null && f.getText().matches("#[0-9A-F]{6}"));
        Stand.fx(() -> { hex.setText("#33CC66"); hex.fireEvent(new ActionEvent()); return null; });
        // Only the low 24 bits of the first colour are compared, so the alpha byte doesn't matter.
        Screen.waitFor(() -> (NameStyleSetting.style().colors()[0] & 0xFFFFFF) == 0x33CC66);
        Button toggle = Screen.find(Button.class, b -> "Off".equals(b.getText()) || "On".equals(b.getText()));
        // The toggle shows On or Off; it is fired only when Off, so the style ends enabled
        // whatever state earlier runs left.
        if ("Off".equals(Stand.fx(toggle::getText))) Stand.fx(() -> { toggle.fire(); return null; });
        assertTrue(NameStyleSetting.enabled());
        tab("Cloaks");
        // On another tab the name preview must sit inside a name-tag node, showing the style on
        // the tag.
        Screen.find(NamePreview.class, n -> n.getParent().getStyleClass().contains("name-tag"));
    }

    @Test
    void loadoutsAreSavedWornUpdatedAndDeleted() throws Exception {
        own("aura_orbit");
        own("aura_ember");
        String orbit = aura("Celestial Orbit"), ember = aura("Ember Spiral");
        // Both loadouts are saved while Celestial Orbit is worn.
        AuraCatalog.equip(orbit);
        tab("Cloaks");
        save("Look A");
        save("Look B");
        // the worn loadout follows what is put on
        AuraCatalog.equip(ember);
        wear("Look A");
        assertEquals(orbit, AuraCatalog.equipped());
        wear("Look B");
        assertEquals(ember, AuraCatalog.equipped());

        // Look A now takes ember; putting orbit on after that changes only the worn loadout, so
        // wearing Look A again must give ember.
        menu(chip("Look A"), "Update with what I'm wearing now");
        AuraCatalog.equip(orbit);
        wear("Look A");
        assertEquals(ember, AuraCatalog.equipped());

        menu(chip("Look A"), "Delete \"Look A\"");
        // chip is read on the FX thread and gives null once the chip is gone.
        Screen.waitFor(() -> Stand.fx(() -> chip("Look A")) == null);
        menu(chip("Look B"), "Delete \"Look B\"");
        Screen.waitFor(() -> Stand.fx(() -> chip("Look B")) == null);
    }

    private void wear(String loadout) throws Exception {
        // Navigating first matters because chip only searches the locker page; without it chip
        // could be null.
        Stand.fx(() -> { app.navigate("locker"); chip(loadout).fire(); return null; });
    }

    // ---- helpers ----

    private static String aura(String name) {
        return AuraCatalog.all().stream().filter(a -> a.name().equals(name)).findFirst().orElseThrow().id();
    }

    private void own(String item) throws Exception {
        // Grants the item to the account as Builder, then reads the wallet so the locker sees it
        // as owned.
        StoreApi.adminItem("Builder", item, true);
        StoreApi.wallet();
    }

    /** Opens the locker on the tab with this name. */
    private void tab(String name) throws Exception {
        Stand.fx(() -> { app.navigate("locker"); return null; });
        // A kind row has either the plain or the active class, so the tab that is already open can
        // be picked too.
        HBox row = Screen.find(HBox.class, h -> (h.getStyleClass().contains("locker-kind")
                || h.getStyleClass().contains("locker-kind-active"))
                && find(h, Label.class, l -> name.equals(l.getText())) != null);
        Screen.click(row);
    }

    private Parent page() {
        // Null when the locker isn't the shown page; all then gives an empty list and find gives
        // null.
        return (Parent) ((javafx.stage.Stage) app.window()).getScene().lookup("#page-locker");
    }

    /** The catalog tile showing this name. */
    private VBox tile(String name) throws Exception {
        // Cells have one class when not worn and another when worn; a label may also end in " · "
        // plus the name, so a cell with a prefix before the name still matches.
        return Screen.waitFor(() -> find(page(), VBox.class, v -> (v.getStyleClass().contains("locker-cell")
                || v.getStyleClass().contains("locker-cell-worn"))
                && find(v, Label.class, l -> name.equals(l.getText()) || l.getText().endsWith(" · " + name)) != null));
    }

    private VBox badge(String name) throws Exception {
        return Screen.waitFor(() -> find(page(), VBox.class, v -> v.getStyleClass().contains("badge-card")
                && find(v, Label.class, l -> name.equals(l.getText())) != null));
    }

    private Button chip(String name) {
        // Loadout and Save current buttons carry the fchip class; gives null when none has the
        // text.
        return find(page(), Button.class, b -> b.getStyleClass().contains("fchip") && name.equals(b.getText()));
    }

    /** Right-clicks the node and picks the item from the menu it opens. */
    private void menu(Node node, String item) throws Exception {
        Stand.fx(() -> {
            // A button shows its own context menu directly; any other node gets a synthetic click
            // with the secondary button held, which opens its menu through its handlers.
            if (node instanceof Button b) b.getContextMenu().show(b, 0, 0);
            else Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, true, null));
            return null;
        });
        // Looks through every window for a showing context menu with an item of this text, waiting
        // until one appears.
        MenuItem pick = Screen.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof ContextMenu m && m.isShowing())
                    for (MenuItem i : m.getItems()) if (item.equals(i.getText())) return i;
            return null;
        });
        // The menu is hidden after firing, so it doesn't stay open over the next step.
        Stand.fx(() -> { pick.fire(); pick.getParentPopup().hide(); return null; });
    }

    /** Saves the worn set under this name through the Save current dialog. */
    private void save(String name) throws Exception {
        Button save = Screen.waitFor(() -> chip("Save current"));
        // Queued on the FX thread without waiting for it, so this thread is free to find the
        // dialog the button opens and fill it in.
        Platform.runLater(save::fire);
        // The dialog is found as any showing window whose scene root is a DialogPane.
        DialogPane pane = Screen.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p) return p;
            return null;
        });
        Stand.fx(() -> {
            // The first text field in the dialog takes the name before OK is pressed.
            find(pane, TextField.class, f -> true).setText(name);
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // The new chip shows the save was done before the next step runs.
        Screen.waitFor(() -> chip(name));
    }

    private static void drag(Slider slider, double value) throws Exception {
        Stand.fx(() -> {
            // Marking the value as changing around the set acts like a drag, so listeners that
            // only store on release see a finished drag.
            slider.setValueChanging(true);
            slider.setValue(value);
            slider.setValueChanging(false);
            return null;
        });
    }

    private static <T extends Node> T find(Parent root, Class<T> type, java.util.function.Predicate<T> test) {
        // Gives the first match in the order all finds them, or null.
        for (T n : all(root, type)) if (test.test(n)) return n;
        return null;
    }

    private static <T extends Node> List<T> all(Parent root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A null root gives an empty list; page can be null when the locker isn't shown.
        if (root == null) return found;
        // A depth-first walk in child order: children go to the front of the list, so find returns
        // the first match in on-screen tree order.
        List<Node> todo = new ArrayList<>(List.of(root));
        while (!todo.isEmpty()) {
            Node n = todo.removeFirst();
            // Only nodes whose own visible flag is set are collected, but the walk still goes into
            // every parent.
            if (type.isInstance(n) && n.isVisible()) found.add(type.cast(n));
            // Scroll pane content and a sub-scene root aren't among the children lists, so they
            // are pushed separately, letting the walk reach cells inside scroll panes and the 3D
            // stage.
            if (n instanceof javafx.scene.control.ScrollPane s && s.getContent() != null) todo.addFirst(s.getContent());
            else if (n instanceof javafx.scene.SubScene sub) todo.addFirst(sub.getRoot());
            else if (n instanceof Parent p) todo.addAll(0, p.getChildrenUnmodifiable());
        }
        return found;
    }
}
