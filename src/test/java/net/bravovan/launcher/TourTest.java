/*
 * Drives the launcher's first start from end to end. With the tour marker file deleted and every
 * profile removed, it calls welcome and presses the five wizard buttons in order. It then checks
 * the profile that setup created and steps through the tour by its counter, recording which page
 * each step shows. Finally it calls welcome again to confirm that neither the wizard nor the tour
 * comes back. The launcher-tour-done file in the config directory is shared with later tests, so
 * the finally block writes it back and returns to home whatever the outcome.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.GameVersion;
import net.bravovan.launcher.ui.glass.LauncherTour;

class TourTest {
	/** The first start: the setup wizard, then the tour of the pages; the next start shows neither. */
	@Test
	void theFirstStartWalksTheWizardThenTheTourAndNeitherShowsAgain() throws Exception {
		Stand.signIn();
		LauncherApp app = Stand.app();
		Stage stage = (Stage) app.window();
		// Without the marker, LauncherTour treats this run as a first start.
		Files.deleteIfExists(VeloPaths.config().resolve("launcher-tour-done"));
		// A new player has no profile yet.
		InstanceStore.loadAll().forEach(InstanceStore::delete);
		Parent root = Stand.fx(() -> stage.getScene().getRoot());
		// Counts the modal-scrim overlays directly under the root. The count taken now is compared
		// at the end, so a second welcome must leave no extra overlay behind.
		java.util.concurrent.Callable<Long> scrims = () -> root.getChildrenUnmodifiable().stream()
				.filter(n -> n.getStyleClass().contains("modal-scrim")).count();
		long before = Stand.fx(scrims);
		try {
			Stand.fx(() -> {
				app.welcome();
				return null;
			});
			// The wizard: welcome, the account (signed in), the menus, a friend's code, done.
			List<String> walked = new ArrayList<>();
			for (String next : List.of("Get started", "Continue", "Continue", "I don't have one", "Start playing")) {
				// Each button is looked up only once it exists and is enabled, because the wizard
				// moves between steps on its own timing. The 400 ms pause after firing gives the
				// next step time to appear.
				Button button = Stand.until(15, () -> root.lookupAll(".button").stream()
						.filter(n -> n instanceof Button b && next.equals(b.getText()) && !b.isDisabled())
						.map(Button.class::cast).findFirst().orElse(null));
				Stand.fx(() -> {
					button.fire();
					return null;
				});
				walked.add(next);
				Thread.sleep(400);
			}
			assertEquals(5, walked.size());
			// Setup leaves a profile on the newest game version, which Play launches.
			List<Instance> profiles = InstanceStore.loadAll();
			GameVersion[] versions = GameVersion.values();
			// Setup must leave exactly one profile, on the last entry of GameVersion.values(), so
			// this relies on that array running from oldest to newest.
			assertEquals(List.of(versions[versions.length - 1].id()), profiles.stream().map(Instance::mcVersion).toList());
			Stand.until(15, () -> ((Label) root.lookup(".profile-switcher-name")).getText().equals(profiles.getFirst().name()));

			Label counter = Stand.until(15, () -> (Label) root.lookup(".tour-counter"));
			List<String> pages = new ArrayList<>();
			// The loop has no bound of its own. It stops when the counter reads "n / n": at step 8
			// the text "8 / 8" equals at + step. Each pass first waits for the counter to reach
			// "step / ", so a page from the previous step is never recorded.
			for (int step = 1; ; step++) {
				String at = step + " / ";
				String text = Stand.until(15, () -> counter.getText().startsWith(at) ? counter.getText() : null);
				pages.add(Stand.fx(() -> ((Parent) root.lookup(".page-holder")).getChildrenUnmodifiable().getFirst().getId()));
				Stand.fx(() -> {
					((Button) root.lookup(".tour-next")).fire();
					return null;
				});
				if (text.equals(at + step)) break;
			}
			// page-home appears twice because the first two tour steps both show the home page.
			assertEquals(List.of("page-home", "page-home", "page-library", "page-locker", "page-store", "page-friends",
					"page-clips", "page-customize"), pages);
			Stand.until(15, () -> root.lookup(".tour-root") == null);
			assertTrue(LauncherTour.done());

			// What the next start runs after its splash shows nothing.
			Stand.fx(() -> {
				app.welcome();
				return null;
			});
			// When nothing is meant to appear there is no event to wait for, so a fixed pause
			// gives any wizard or tour time to show before their absence is asserted.
			Thread.sleep(500);
			assertNull(Stand.fx(() -> root.lookup(".tour-root")));
			assertEquals(before, Stand.fx(scrims));
		} finally {
			// Later tests stand for a launcher set up before.
			Files.writeString(VeloPaths.config().resolve("launcher-tour-done"), "0");
			Stand.fx(() -> {
				app.navigate("home");
				return null;
			});
		}
	}
}
