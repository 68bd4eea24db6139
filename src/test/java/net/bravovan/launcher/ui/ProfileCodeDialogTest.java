/*
 * Runs a shared profile end to end: one account makes a share code for a profile, and another
 * looks the code up and installs a copy. The sharer's profile holds a mod downloaded from
 * Modrinth, a homemade jar and an options file. The test expects a VELO- code, a note counting one
 * unmatched file, and a copy that has the Modrinth mod and its project record and the options
 * text, but not the homemade jar. The dialogs are driven by finding their buttons, fields and
 * labels among windows whose root is a DialogPane.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.data.InstalledAssetStore;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.modrinth.ModrinthClient;
import net.bravovan.launcher.social.Friends;
import net.bravovan.launcher.social.LauncherSocial;

class ProfileCodeDialogTest {

    @Test
    void sharedProfileInstallsFromItsCodeOnAnotherAccount() throws Exception {
        Friends.signIn();
        Instance shared = InstanceStore.createNew("Lantern world", "1.21.4", InstanceIcon.builtin("grass"));
        Path mods = Files.createDirectories(InstancePaths.modsDir(shared.id()));
        // The version's primary file is downloaded over HTTP, so the profile holds that file's
        // real bytes under its real filename.
        ModrinthClient.VersionFile lantern = ModrinthClient.getVersion("LaNt2000").orElseThrow().primaryFile().orElseThrow();
        Files.write(mods.resolve(lantern.filename()), HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(lantern.url())).build(), HttpResponse.BodyHandlers.ofByteArray()).body());
        // These three bytes can't be any published file, so this jar is the one counted as not on
        // Modrinth.
        Files.write(mods.resolve("homemade.jar"), new byte[]{1, 2, 3});
        Files.writeString(InstancePaths.gameDir(shared.id()).resolve("options.txt"), "fov:0.5\n");

        Stage owner = Stand.fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 300, 200));
            stage.show();
            ProfileCodeDialog.showShare(stage, shared);
            // The button is fired in the same FX call that opens the dialog, so the dialog's nodes
            // have to be found at once.
            button("Make code").fire();
            return stage;
        });
        // The code is produced asynchronously, so the test polls until the share-code label has
        // text.
        Friends.await(() -> fx(() -> !text("share-code").isEmpty()));
        String code = Stand.fx(() -> text("share-code"));
        // The code is expected to be VELO- followed by six digits or capital letters.
        assertTrue(code.matches("VELO-[0-9A-Z]{6}"), code);
        assertTrue(Stand.fx(() -> labels().anyMatch(t -> t.startsWith("1 file isn't on Modrinth"))));

        // Another account: the sharer's session is gone; the code is typed without its prefix.
        LauncherSocial.connect(null);
        List<Instance> created = new CopyOnWriteArrayList<>();
        Stand.fx(() -> {
            // The share dialog is closed first, because button and field take the first match
            // across all dialog windows.
            closeDialogs();
            ProfileCodeDialog.showJoin(owner, created::add);
            // The field is found by its prompt text. A code such as VELO-AB12CD is entered as
            // ab12cd, to show that the prefix may be left out and that letter case does not
            // matter.
            field("VELO-7XK2Q9").setText(code.substring(5).toLowerCase(Locale.ROOT));
            button("Look up").fire();
            return null;
        });
        // button returns null until Add profile appears, so this waits for the lookup to finish.
        Friends.await(() -> fx(() -> button("Add profile") != null));
        Stand.fx(() -> {
            button("Add profile").fire();
            return null;
        });
        // The copy reaches the test only through the callback passed to showJoin, and
        // CopyOnWriteArrayList lets this thread read what the FX thread added.
        Friends.await(() -> !created.isEmpty());

        Instance copy = created.getFirst();
        assertEquals("Lantern world", copy.name());
        assertEquals("1.21.4", copy.mcVersion());
        assertTrue(Files.exists(InstancePaths.modsDir(copy.id()).resolve(lantern.filename())));
        assertFalse(Files.exists(InstancePaths.modsDir(copy.id()).resolve("homemade.jar")));
        // The mod in the copy is recorded as an installed asset, together with its project id.
        assertEquals("LaNt3rn1", InstalledAssetStore.loadAll(copy.id(), InstalledAssetStore.Kind.MOD).getFirst().projectId());
        assertEquals("fov:0.5\n", Files.readString(InstancePaths.gameDir(copy.id()).resolve("options.txt")));
        Stand.fx(() -> {
            owner.close();
            return null;
        });
    }

    /**
     * Stand.fx can throw checked exceptions, so they are wrapped as IllegalStateException to fit
     * the await conditions.
     */
    private static boolean fx(java.util.concurrent.Callable<Boolean> check) {
        try {
            return Stand.fx(check);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Node> dialogNodes() {
        // Nodes are gathered from every window whose root is a DialogPane, across all such
        // dialogs.
        return Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .flatMap(w -> Stand.all(w.getScene().getRoot()).stream()).toList();
    }

    private static void closeDialogs() {
        Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .toList().forEach(Window::hide);
    }

    private static Button button(String text) {
        // This gives null when no button matches, so it can be polled. field throws instead.
        return (Button) dialogNodes().stream().filter(n -> n instanceof Button b && text.equals(b.getText()))
                .findFirst().orElse(null);
    }

    private static TextField field(String prompt) {
        return (TextField) dialogNodes().stream().filter(n -> n instanceof TextField f && prompt.equals(f.getPromptText()))
                .findFirst().orElseThrow();
    }

    private static String text(String styleClass) {
        // This gives an empty string when no label has the class, which is how the share code
        // reads while it is still missing.
        return dialogNodes().stream().filter(n -> n instanceof Label && n.getStyleClass().contains(styleClass))
                .map(n -> ((Label) n).getText()).findFirst().orElse("");
    }

    private static java.util.stream.Stream<String> labels() {
        return dialogNodes().stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText());
    }
}
