package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.ui.glass.LauncherTour;

class TourTest {
	private static <T> T until(java.util.concurrent.Callable<T> value) throws Exception {
		long end = System.currentTimeMillis() + 15_000;
		while (true) {
			T v = Stand.fx(value);
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	@Test
	void theFirstStartsTourVisitsItsPagesAndIsNotShownAgain() throws Exception {
		Stand.stub();
		Files.deleteIfExists(VeloPaths.config().resolve("launcher-tour-done"));
		LauncherApp app = new LauncherApp();
		Stage stage = Stand.fx(() -> {
			Stage s = new Stage();
			app.start(s);
			return s;
		});
		Parent root = Stand.fx(() -> stage.getScene().getRoot());
		try {
			Label counter = until(() -> (Label) root.lookup(".tour-counter"));
			List<String> pages = new ArrayList<>();
			for (int step = 1; ; step++) {
				String at = step + " / ";
				String text = until(() -> counter.getText().startsWith(at) ? counter.getText() : null);
				pages.add(Stand.fx(() -> ((Parent) root.lookup(".page-holder")).getChildrenUnmodifiable().getFirst().getId()));
				Stand.fx(() -> {
					((Button) root.lookup(".tour-next")).fire();
					return null;
				});
				if (text.equals(at + step)) break;
			}
			assertEquals(List.of("page-home", "page-home", "page-library", "page-locker", "page-store", "page-friends",
					"page-clips", "page-customize"), pages);
			until(() -> root.lookup(".tour-root") == null);
			assertTrue(LauncherTour.done());

			// What the next start runs after its splash shows nothing.
			Node tour = Stand.fx(() -> {
				app.welcome();
				return root.lookup(".tour-root");
			});
			assertNull(tour);
		} finally {
			// Later starts in this run stand for a launcher set up before.
			Files.writeString(VeloPaths.config().resolve("launcher-tour-done"), "0");
			Stand.fx(() -> {
				stage.hide();
				return null;
			});
		}
	}
}
