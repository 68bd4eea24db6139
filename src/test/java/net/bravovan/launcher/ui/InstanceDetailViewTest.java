/*
 * Drives the library view of a freshly created profile in each test, against the mod site and
 * version lists prepared once for the class. Each test creates a uniquely named profile and opens
 * it in a Screen held in a field, so AfterEach can close it. It then clicks through tabs, menus
 * and buttons and checks the profile's files and install records. The last two tests call
 * InstanceDetailView.downloadAndRecord directly, to set up or check installs without the UI.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.data.InstalledAsset;
import net.bravovan.launcher.data.InstalledAssetStore;
import net.bravovan.launcher.data.InstalledAssetStore.Kind;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.GameVersion;
import net.bravovan.launcher.launch.GraphicsApi;
import net.bravovan.launcher.launch.LoaderVersions;
import net.bravovan.launcher.modrinth.ModrinthClient;

class InstanceDetailViewTest {
    /**
     * The screen is kept in a field so close() can shut the window even when an assertion fails
     * midway. It is null when a test never opened one.
     */
    private Screen screen;

    @BeforeAll
    static void stub() throws Exception {
        Stand.stub();
    }

    @AfterEach
    void close() throws Exception {
        if (screen != null) screen.close();
    }

    private static Instance profile(String version) {
        // A random UUID in the name keeps profiles from different tests and runs apart.
        return InstanceStore.createNew("Profile " + UUID.randomUUID(), version, InstanceIcon.builtin("grass"));
    }

    private Screen open(Instance profile) throws Exception {
        return screen = Screen.show(host -> LibraryView.build(host, profile.id()));
    }

    private void tab(String kind) throws Exception {
        Stand.fx(() -> {
            ((Button) screen.root.lookup("#tab-" + kind)).fire();
            return null;
        });
    }

    private static void fire(Button button) throws Exception {
        Stand.fx(() -> {
            button.fire();
            return null;
        });
    }

    private static List<InstalledAsset> records(Instance profile) {
        return InstalledAssetStore.loadAll(profile.id(), Kind.MOD);
    }

    private static ModrinthClient.ProjectVersion version(String id) {
        // Looks up a version on the mod site by its id and fails the test if the site does not
        // know it.
        return ModrinthClient.getVersion(id).orElseThrow();
    }

    @Test
    void packsAreListedPerKindAndSwitchedOffAndOn() throws Exception {
        Instance profile = profile("1.21.1");
        // The folders are created before the files are written, since a new profile may lack them.
        // Each file must then appear only on its own kind's tab.
        Files.createDirectories(InstancePaths.modsDir(profile.id()));
        Files.createDirectories(InstancePaths.resourcePacksDir(profile.id()));
        Files.createDirectories(InstancePaths.shaderPacksDir(profile.id()));
        Files.writeString(InstancePaths.modsDir(profile.id()).resolve("a.jar"), "a");
        Files.writeString(InstancePaths.resourcePacksDir(profile.id()).resolve("pack.zip"), "p");
        Path shader = InstancePaths.shaderPacksDir(profile.id()).resolve("shade.zip");
        Files.writeString(shader, "s");
        open(profile);

        Screen.text(Label.class, "a.jar");
        tab("RESOURCE_PACK");
        Screen.text(Label.class, "pack.zip");
        tab("SHADER_PACK");
        Label name = Screen.text(Label.class, "shade.zip");

        // The check box is the first child of the row two levels above the file-name label.
        // Ticking it selects the row for the Disable button.
        CheckBox check = Stand.fx(() -> (CheckBox) name.getParent().getParent().getChildrenUnmodifiable().get(0));
        Button disable = Screen.text(Button.class, "Disable");
        Stand.fx(() -> {
            check.fire();
            disable.fire();
            return null;
        });
        // Disabling renames the file by appending .disabled, and the row's label gains an "Off"
        // prefix. Enabling renames the file back.
        Screen.waitFor(() -> Files.exists(shader.resolveSibling("shade.zip.disabled")) && !Files.exists(shader));
        Screen.text(Label.class, "Off  ·  shade.zip");

        fire(Screen.text(Button.class, "Enable"));
        Screen.waitFor(() -> Files.exists(shader) && !Files.exists(shader.resolveSibling("shade.zip.disabled")));
    }

    @Test
    void loaderIsPickedFromTheStandInsList() throws Exception {
        Instance profile = profile("1.21.11");
        open(profile);
        // The header chip opens the loader version menu, and a build is chosen by clicking the
        // parent of its number label.
        Screen.click(Screen.find(Label.class, n -> n.getStyleClass().contains("header-chip")));
        Label build = Screen.find(Label.class, n -> "0.19.6".equals(n.getText())
                && n.getStyleClass().contains("version-menu-number"));
        Screen.click(build.getParent());

        // The choice is stored per profile and is then shown in the chip.
        assertEquals("0.19.6", LoaderVersions.forInstance(profile.id(), GameVersion.byId("1.21.11")));
        Screen.find(Label.class, n -> "0.19.6".equals(n.getText()) && n.getStyleClass().contains("chip-value"));
    }

    @Test
    void graphicsApiIsSwitched() throws Exception {
        Instance profile = profile("26.2");
        open(profile);
        // Each segment click stores the choice. The last one also reaches the game's options.txt
        // as preferredGraphicsBackend.
        Screen.click(Screen.find(Label.class, n -> "Vulkan".equals(n.getText()) && n.getStyleClass().contains("gapi-segment")));
        assertEquals("vulkan", GraphicsApi.effective(profile.id(), profile.mcVersion()));
        Screen.click(Screen.find(Label.class, n -> "OpenGL".equals(n.getText()) && n.getStyleClass().contains("gapi-segment")));
        assertEquals("opengl", GraphicsApi.effective(profile.id(), profile.mcVersion()));
        assertTrue(Files.readAllLines(InstancePaths.gameDir(profile.id()).resolve("options.txt"))
                .contains("preferredGraphicsBackend:\"opengl\""));
    }

    @Test
    void modIsInstalledFromTheSiteThenPutOnAnotherVersionWithItsNotes() throws Exception {
        Instance profile = profile("1.21.1");
        Path mods = InstancePaths.modsDir(profile.id());
        open(profile);
        TextField search = Screen.find(TextField.class, n -> "mod-search".equals(n.getId()));
        Stand.fx(() -> {
            search.setText("lantern");
            return null;
        });
        fire(Screen.text(Button.class, "Search"));
        Screen.text(Label.class, "Lantern Light");
        // Install picks the site's newest build matching the profile's version and loader.
        fire(Screen.text(Button.class, "Install"));
        // The newest build for the profile's version and loader.
        Screen.text(Label.class, "lantern-1.1.0-beta.jar");
        assertTrue(Files.exists(mods.resolve("lantern-1.1.0-beta.jar")));
        // One install leaves exactly one record, holding the site's version id.
        assertEquals(List.of("LaNt1100"), records(profile).stream().map(InstalledAsset::versionId).toList());

        // The button labelled with the installed version opens the version menu. Picking 1.0.0
        // replaces the jar, shows that version's notes and rewrites the single record.
        fire(Screen.text(Button.class, "v1.1.0-beta"));
        Label older = Screen.find(Label.class, n -> "1.0.0".equals(n.getText())
                && n.getStyleClass().contains("version-menu-number"));
        Screen.click(older.getParent().getParent());

        Screen.text(Label.class, "Changes in 1.0.0.");
        assertTrue(Files.exists(mods.resolve("lantern-1.0.0.jar")));
        assertFalse(Files.exists(mods.resolve("lantern-1.1.0-beta.jar")));
        assertEquals(List.of("LaNt1000"), records(profile).stream().map(InstalledAsset::versionId).toList());
    }

    @Test
    void profileMovesToAnotherVersionWithItsMods() throws Exception {
        // The mod site knows 1.21.4, which the launcher doesn't list; its mods have 1.21.1 builds.
        Instance profile = profile("1.21.4");
        Path mods = InstancePaths.modsDir(profile.id());
        // The LaNt2000 build is installed directly, with no screen open, so the profile starts
        // with one recorded site mod. homemade.jar has no record.
        InstanceDetailView.downloadAndRecord(profile, Kind.MOD, mods, version("LaNt2000"), null, p -> {});
        Files.writeString(mods.resolve("homemade.jar"), "not from the site");
        open(profile);

        // The move goes: the version button, the 1.21.1 tile, the switch, the move confirmation,
        // then Done.
        fire(Screen.find(Button.class, n -> "profile-version".equals(n.getId())));
        Label tile = Screen.find(Label.class, n -> "1.21.1".equals(n.getText())
                && n.getStyleClass().contains("version-tile-name"));
        Screen.click(tile.getParent().getParent());
        fire(Screen.text(Button.class, "Switch to 1.21.1"));
        fire(Screen.text(Button.class, "Move to 1.21.1"));
        fire(Screen.text(Button.class, "Done"));

        // Moving creates a copy named after the profile with the new version in brackets; the
        // source profile keeps its 2.0.0 jar.
        Instance copy = InstanceStore.loadAll().stream()
                .filter(i -> i.name().equals(profile.name() + " (1.21.1)")).findFirst().orElseThrow();
        assertEquals("1.21.1", copy.mcVersion());
        Path moved = InstancePaths.modsDir(copy.id());
        // The site mod gets its 1.21.1 build and a fresh record. The homemade jar, unknown to the
        // site, is carried over switched off.
        assertTrue(Files.exists(moved.resolve("lantern-1.1.0-beta.jar")));
        assertTrue(Files.exists(moved.resolve("homemade.jar.disabled")));
        assertEquals(List.of("LaNt1100"), records(copy).stream().map(InstalledAsset::versionId).toList());
        assertTrue(Files.exists(mods.resolve("lantern-2.0.0.jar")));
        // The view must also have reported at least one change to the screen.
        assertTrue(screen.changes > 0);
    }

    @Test
    void replacingASwitchedOffFileLeavesTheNewOneOff() throws Exception {
        Instance profile = profile("1.21.1");
        Path mods = InstancePaths.modsDir(profile.id());
        InstanceDetailView.downloadAndRecord(profile, Kind.MOD, mods, version("LaNt1000"), null, p -> {});
        // Renaming to .disabled switches the installed jar off before the replacement.
        Files.move(mods.resolve("lantern-1.0.0.jar"), mods.resolve("lantern-1.0.0.jar.disabled"));

        // The old file name is passed without its suffix, yet the replacement finds the disabled
        // file. The new jar keeps the .disabled suffix, and its record replaces the old one,
        // leaving exactly one.
        InstanceDetailView.downloadAndRecord(profile, Kind.MOD, mods, version("LaNt1100"), "lantern-1.0.0.jar", p -> {});
        try (var files = Files.list(mods)) {
            assertEquals(List.of("lantern-1.1.0-beta.jar.disabled"), files.map(f -> f.getFileName().toString()).toList());
        }
        List<InstalledAsset> recorded = records(profile);
        assertEquals(1, recorded.size());
        assertEquals("LaNt1100", recorded.get(0).versionId());
        assertEquals("Lantern Light", recorded.get(0).title());
    }
}
