/*
 * Checks that the home page's profile switcher and a launch agree on the current profile. Two
 * profiles with random suffixes are picked in turn from the switcher's list, and each must appear
 * in its name label. Launching the first profile directly must then make it the shown profile
 * again. The test ends by killing that run and waiting up to ten seconds for its process.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.instance.RunningInstanceManager.RunningInstance;

class LauncherAppProfilesTest {

    @Test
    void switcherPicksTheProfilePlayLaunches() throws Exception {
        Stand.stub();
        // Random suffixes keep the names unique, so each pick button matches exactly one entry.
        Instance one = InstanceStore.createNew("One " + UUID.randomUUID(), "1.21.1", InstanceIcon.builtin("grass"));
        Instance two = InstanceStore.createNew("Two " + UUID.randomUUID(), "26.1", InstanceIcon.builtin("grass"));
        LauncherApp app = Stand.app();
        Stand.fx(() -> {
            app.navigate("home");
            return null;
        });
        Button switcher = Stand.find(Button.class, n -> n.getStyleClass().contains("home-switcher"));
        Label name = Stand.find(Label.class, n -> n.getStyleClass().contains("profile-switcher-name"));
        for (Instance profile : new Instance[] {one, two}) {
            Stand.fx(() -> {
                switcher.fire();
                return null;
            });
            // An entry reads name, two spaces, a middle dot, two spaces and then the version, e.g.
            // "One … · 1.21.1".
            Button pick = Stand.find(Button.class, n -> (profile.name() + "  ·  " + profile.mcVersion()).equals(n.getText()));
            Stand.fx(() -> {
                pick.fire();
                return null;
            });
            assertEquals(profile.name(), Stand.fx(name::getText));
        }

        // Played from its page, the other profile becomes the one Play launches.
        Stand.signIn();
        Stand.quietChecks();
        Stand.fx(() -> {
            app.launch(one, null);
            return null;
        });
        RunningInstance run = Stand.until(60, () -> List.copyOf(RunningInstanceManager.running()).stream()
                .filter(r -> r.instance().id().equals(one.id())).findFirst().orElse(null));
        // The label holds two's name before the launch, so its turning back to one's name shows
        // that the launch moved the selection.
        Stand.until(30, () -> one.name().equals(name.getText()));
        run.kill();
        run.process().waitFor(10, TimeUnit.SECONDS);
    }
}
