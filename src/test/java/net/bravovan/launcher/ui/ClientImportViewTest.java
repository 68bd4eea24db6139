/*
 * Drives the import view end to end against another launcher's profile written into the user's
 * home folder. The jar helper writes mod jars holding only their mod metadata. The test picks the
 * profile by name, starts the import, checks the new instance's game version and mods, then closes
 * the view with Done. The finally block hides the window and deletes both the created instance and
 * the written profile, so reruns start clean.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;

class ClientImportViewTest {
    /** A mod jar with just its fabric.mod.json, made for the given game version. */
    private static void jar(Path file, String id, String mc) throws IOException {
        Files.createDirectories(file.getParent());
        // Closing the zip stream writes the archive's central directory; without that close the
        // jar could not be read as an archive.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            // The JSON is built by plain concatenation, so id and mc must not contain quotes or
            // backslashes.
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"version\":\"1.0\",\"depends\":{\"minecraft\":\""
                    + mc + "\"}}").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void anotherLaunchersProfileIsImportedWithItsMods() throws Exception {
        Stand.stub();
        // A random UUID keeps the name unique, so the filters below cannot match a profile left
        // over from an earlier run.
        String name = "Skyblock " + UUID.randomUUID();
        // Spaces become hyphens only in the folder name. The name written into instance.cfg keeps
        // its spaces, and that is the text the check box is matched on.
        Path instance = Path.of(System.getProperty("user.home"), "PrismLauncher", "instances", name.replace(' ', '-'));
        Files.createDirectories(instance);
        Files.writeString(instance.resolve("instance.cfg"), "InstanceType=OneSix\nname=" + name + "\n");
        Files.writeString(instance.resolve("mmc-pack.json"), "{\"components\":[{\"uid\":\"net.minecraft\",\"version\":\"1.21.1\"},"
                + "{\"uid\":\"net.fabricmc.fabric-loader\",\"version\":\"0.16.0\"}]}");
        Path mods = instance.resolve(".minecraft/mods");
        jar(mods.resolve("my-tweaks-1.0.jar"), "my_tweaks", "1.21.1");
        // Made for an older game: the mod site's build for 1.21.1 comes instead.
        jar(mods.resolve("lantern-0.9.jar"), "lantern", "1.20.1");
        Instance created = null;
        // The counter is held in an array because a lambda can only capture an effectively final
        // variable. It counts calls of the close callback.
        int[] closed = {0};
        Screen screen = Screen.show(host -> new StackPane());
        try {
            Stand.fx(() -> {
                ClientImportView.show(screen.root, () -> closed[0]++);
                return null;
            });
            CheckBox pick = Screen.find(CheckBox.class, c -> name.equals(c.getText()));
            Button start = Screen.text(Button.class, "Import");
            Stand.fx(() -> {
                pick.setSelected(true);
                start.fire();
                return null;
            });
            // The Done button is looked up before the store is read, so the import has reached its
            // end screen before the instance is checked.
            Button done = Screen.text(Button.class, "Done");
            created = InstanceStore.loadAll().stream().filter(i -> i.name().equals(name)).findFirst().orElseThrow();
            assertEquals("1.21.1", created.mcVersion());
            try (Stream<Path> files = Files.list(InstancePaths.modsDir(created.id()))) {
                // The names are sorted for a stable order. The compatible jar is copied as it is,
                // while lantern, made for 1.20.1, is replaced by the mod site's 1.1.0-beta build.
                assertEquals(List.of("lantern-1.1.0-beta.jar", "my-tweaks-1.0.jar"),
                        files.map(p -> p.getFileName().toString()).sorted().toList());
            }
            Stand.fx(() -> {
                done.fire();
                return null;
            });
            assertEquals(1, closed[0]);
            // After Done, the callback has run exactly once and the root holds a single child
            // again, so the import view has taken itself off the screen.
            assertEquals(1, (int) Stand.fx(() -> screen.root.getChildren().size()));
        } finally {
            Stand.fx(() -> {
                screen.stage.hide();
                return null;
            });
            if (created != null) InstanceStore.delete(created);
            Stand.delete(instance);
        }
    }
}
