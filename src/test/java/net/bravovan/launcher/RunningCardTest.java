/*
 * Drives one game launch through the home page's run card. It creates a uniquely named profile,
 * launches it, and checks that the card first shows it as starting and then as running. It then
 * uses the row's Logs and Stop icon buttons and checks that the stopped game's row disappears.
 * Every scene read and action goes through Stand.fx so it runs on the FX thread, and every wait
 * polls through Stand.until.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.instance.RunningInstanceManager.RunningInstance;

/** The home page's running card: the starting game, then the running one with its logs and Stop. */
class RunningCardTest {

	@Test
	void showsTheStartedGameWithItsLogsAndStop() throws Exception {
		LauncherApp app = Stand.app();
		Stage stage = (Stage) app.window();
		Stand.signIn();
		Stand.quietChecks();
		Stand.fx(() -> {
			app.navigate("home");
			return null;
		});
		// The random UUID in the name keeps this profile apart from profiles left by earlier runs,
		// so the name matches below find only this one.
		Instance profile = InstanceStore.createNew("Card " + UUID.randomUUID(), "1.21.11", InstanceIcon.builtin("grass"));

		// The card shows the launch while it prepares, by the name of the profile starting.
		assertTrue(Stand.fx(() -> {
			// The launch and the read of the starting row share one FX task, so the row is read
			// before any later FX task can change the page.
			app.launch(profile, null);
			return labels(stage.getScene().lookup("#page-home .run-row-starting")).contains(profile.name());
		}));
		Stand.until(60, () -> stage.getScene().lookup("#page-running") != null);
		// List.copyOf takes a fixed snapshot before streaming; orElseThrow fails the test if no
		// running entry has this profile's id.
		RunningInstance run = List.copyOf(RunningInstanceManager.running()).stream()
				.filter(r -> r.instance().id().equals(profile.id())).findFirst().orElseThrow();

		Stand.fx(() -> {
			app.navigate("home");
			return null;
		});
		Node row = Stand.fx(() -> stage.getScene().lookup("#page-home").lookupAll(".run-row").stream()
				.filter(r -> labels(r).contains(profile.name())).findFirst().orElse(null));
		assertNotNull(row);
		// endsWith accepts any label whose text finishes with RUNNING, whatever comes before the
		// word.
		assertTrue(Stand.fx(() -> labels(stage.getScene().lookup("#page-home")).stream().anyMatch(t -> t.endsWith("RUNNING"))));

		press(row, "Logs");
		Stand.until(60, () -> stage.getScene().lookup("#page-running") != null
				&& labels(stage.getScene().lookup("#page-running")).contains(profile.name()));

		Stand.fx(() -> {
			app.navigate("home");
			return null;
		});
		// The row is looked up again after navigating home instead of reusing row from before the
		// Logs visit.
		Node again = Stand.fx(() -> stage.getScene().lookup("#page-home").lookupAll(".run-row").stream()
				.filter(r -> labels(r).contains(profile.name())).findFirst().orElseThrow());
		press(again, "Stop");
		// waitFor returns false if the process is still alive after 20 seconds, which fails the
		// assertion.
		assertTrue(run.process().waitFor(20, TimeUnit.SECONDS));
		assertTrue(run.wasStopped());
		Stand.until(60, () -> stage.getScene().lookup("#page-home").lookupAll(".run-row").stream()
				.noneMatch(r -> labels(r).contains(profile.name())));
	}

	/**
	 * Every .run-icon under the row must be a Button with a tooltip, or the cast or getText
	 * throws; orElseThrow fails when no tooltip text matches exactly.
	 */
	private static void press(Node row, String tooltip) throws Exception {
		Stand.fx(() -> {
			row.lookupAll(".run-icon").stream().map(Button.class::cast)
					.filter(b -> b.getTooltip().getText().equals(tooltip)).findFirst().orElseThrow().fire();
			return null;
		});
	}

	/**
	 * Collects Label texts depth first through Parent children only, with no separate step into
	 * ScrollPane content as Stand.all has; a null node gives an empty list.
	 */
	static List<String> labels(Node node) {
		List<String> out = new ArrayList<>();
		if (node instanceof Label l) out.add(l.getText());
		if (node instanceof Parent p) for (Node child : p.getChildrenUnmodifiable()) out.addAll(labels(child));
		return out;
	}
}
