/*
 * Drives the profile library page through its own controls and checks what InstanceStore and
 * LibraryView.find hold afterwards. Each test builds the page with Screen.show, reaches a
 * profile's card by its "profile-" plus id node id, unfolds that card's settings with openSettings
 * and picks its fields with in. Every read or change of a node goes through Stand.fx. The first
 * test closes the page and builds it again, so the saved settings must come back from storage
 * rather than from the old controls.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstanceStore;

class LibraryViewTest {
    /**
     * Kept in a field so that close can shut the page even when an assertion fails halfway through
     * a test.
     */
    private Screen screen;

    @AfterEach
    void close() throws Exception {
        if (screen != null) screen.close();
    }

    /** The field, button... with this id inside the profile's card. */
    @SuppressWarnings("unchecked")
    private static <T extends Node> T in(Instance profile, String id) throws Exception {
        // The card is looked up again on each call, and lookup only searches inside that card, so
        // ids need to be unique within one card but may repeat across cards; a missing id gives
        // null, and a wrong type only fails where the caller assigns it.
        VBox card = Screen.find(VBox.class, n -> ("profile-" + profile.id()).equals(n.getId()));
        return Stand.fx(() -> (T) card.lookup("#" + id));
    }

    /** Unfolds the settings under the profile's row. */
    private static void openSettings(Instance profile) throws Exception {
        VBox card = Screen.find(VBox.class, n -> ("profile-" + profile.id()).equals(n.getId()));
        Stand.fx(() -> {
            // Takes the first button whose text is Settings; orElseThrow makes a card without one
            // fail the test instead of going on with folded settings.
            card.lookupAll(".button").stream().filter(n -> n instanceof Button b && "Settings".equals(b.getText()))
                    .map(Button.class::cast).findFirst().orElseThrow().fire();
            return null;
        });
    }

    private static Instance stored(String id) {
        return LibraryView.find(id);
    }

    @Test
    void profileIsCreatedRenamedTunedAndDeletedAndSurvivesARestart() throws Exception {
        String name = "Skyblock " + UUID.randomUUID();
        screen = Screen.show(host -> LibraryView.build(host, null));
        TextField field = Screen.find(TextField.class, n -> "new-profile-name".equals(n.getId()));
        ComboBox<?> version = Screen.find(ComboBox.class, n -> "new-profile-version".equals(n.getId()));
        Button create = Screen.find(Button.class, n -> "new-profile-create".equals(n.getId()));
        // A name of spaces only must leave the create button disabled; the flag is read on the FX
        // thread and handed back as the result.
        assertTrue(Stand.fx(() -> { field.setText("   "); return create.isDisabled(); }), "Create with a blank name");
        Stand.fx(() -> {
            field.setText(name);
            ((ComboBox<String>) version).setValue("1.21.1");
            create.fire();
            return null;
        });
        // Waiting for a label with the new name makes sure the page has finished creating the
        // profile before the store is read below.
        Screen.text(Label.class, name);
        Instance created = InstanceStore.loadAll().stream().filter(i -> i.name().equals(name)).findFirst().orElseThrow();
        assertEquals("1.21.1", created.mcVersion());
        // Creating one profile is expected to count exactly one change on the screen.
        assertEquals(1, screen.changes);

        openSettings(created);
        TextField rename = in(created, "profile-name");
        TextField min = in(created, "profile-ram-min");
        TextField max = in(created, "profile-ram-max");
        TextField args = in(created, "profile-jvm-args");
        Button save = in(created, "profile-save");
        Stand.fx(() -> {
            rename.setText(name + " Two");
            min.setText("1024");
            max.setText("4096");
            args.setText("-XX:+UseZGC");
            save.fire();
            return null;
        });
        Screen.text(Label.class, name + " Two");
        // Closing here means the checks below see a fresh page, so they can only pass if the
        // rename, memory and arguments reached storage.
        screen.close();

        // A new page reads what was saved.
        screen = Screen.show(host -> LibraryView.build(host, null));
        Screen.text(Label.class, name + " Two");
        openSettings(created);
        TextField shownMax = in(created, "profile-ram-max");
        TextField shownArgs = in(created, "profile-jvm-args");
        assertEquals("4096", Stand.fx(shownMax::getText));
        assertEquals("-XX:+UseZGC", Stand.fx(shownArgs::getText));
        // The whole stored record is compared, so id, icon and creation time must be unchanged
        // while name, memory 1024 to 4096 MB and the JVM arguments are new.
        assertEquals(new Instance(created.id(), name + " Two", "1.21.1", created.icon(), created.createdAtEpochMillis(),
                1024, 4096, "-XX:+UseZGC"), stored(created.id()));

        Button delete = in(created, "profile-delete");
        // Set before the button fires, so the confirmation that delete asks for is accepted.
        Screen.confirmNext();
        Stand.fx(() -> {
            delete.fire();
            return null;
        });
        assertNull(stored(created.id()));
        // Besides the store, the card with this profile's id must be gone from the page.
        assertNull(Stand.fx(() -> screen.root.lookup("#profile-" + created.id())));
    }

    @Test
    void memoryThatCantWorkIsRefused() throws Exception {
        Instance profile = InstanceStore.createNew("Memory", "26.1", InstanceIcon.builtin("grass"));
        screen = Screen.show(host -> LibraryView.build(host, null));
        openSettings(profile);
        TextField min = in(profile, "profile-ram-min");
        TextField max = in(profile, "profile-ram-max");
        Button save = in(profile, "profile-save");
        Label error = in(profile, "profile-error");

        // A least memory of 4096 above a most of 2048 must be refused with the ordering message.
        Stand.fx(() -> {
            min.setText("4096");
            max.setText("2048");
            save.fire();
            return null;
        });
        assertEquals("The least memory can't be more than the most.", Stand.fx(error::getText));
        // A blank least value with a most of 256 must be refused with the message that memory is a
        // whole number of at least 512 MB.
        Stand.fx(() -> {
            min.setText("");
            max.setText("256");
            save.fire();
            return null;
        });
        assertEquals("Memory is a whole number of MB, at least 512.", Stand.fx(error::getText));
        // Neither refused save may touch the stored record, and no change may be counted.
        assertEquals(profile, stored(profile.id()));
        assertEquals(0, screen.changes);
    }
}
