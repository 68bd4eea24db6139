package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.ui.glass.NavRail;

class LauncherAppTest {
	private static Stage stage() throws Exception {
		return (Stage) Stand.app().window();
	}

	private static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15_000;
		while (!Stand.fx(done)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	@Test
	void showsTheRailAndTheChosenPage() throws Exception {
		Stage stage = stage();
		NavRail rail = Stand.fx(() -> (NavRail) stage.getScene().lookup(".nav-rail"));
		assertNotNull(rail);
		Stand.fx(() -> {
			((Button) rail.itemNode("customize")).fire();
			return null;
		});
		assertNotNull(Stand.fx(() -> stage.getScene().lookup("#page-customize")));
		Stand.fx(() -> {
			((Button) rail.itemNode("home")).fire();
			return null;
		});
		assertNotNull(Stand.fx(() -> stage.getScene().lookup("#page-home")));
	}

	@Test
	void aSecondStartBringsTheFirstToFrontAndExits() throws Exception {
		// A launcher another test started may still be closing.
		for (int i = 0; i < 60 && !SingleInstance.acquire(); i++) Thread.sleep(500);
		Stage stage = stage();
		Stand.fx(() -> {
			stage.hide();
			return null;
		});
		Process second = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
				LauncherApp.class.getName()).redirectErrorStream(true).redirectOutput(new File("target/second-start.log")).start();
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		until(stage::isShowing);
	}

	@Test
	void theChromeMaximizesRestoresAndCloses() throws Exception {
		Stage stage = stage();
		List<Button> buttons = Stand.fx(() -> stage.getScene().getRoot().lookupAll(".window-button").stream()
				.map(Button.class::cast).toList());
		assertEquals(3, buttons.size());
		double width = Stand.fx(stage::getWidth);
		double screen = Stand.fx(() -> Screen.getPrimary().getVisualBounds().getWidth());
		Stand.fx(() -> {
			buttons.get(1).fire();
			return null;
		});
		until(() -> stage.getWidth() == screen);
		Stand.fx(() -> {
			buttons.get(1).fire();
			return null;
		});
		until(() -> stage.getWidth() == width);


		Stand.fx(() -> {
			buttons.get(2).fire();
			return null;
		});
		until(() -> !stage.isShowing());
		Stand.fx(() -> {
			stage.show();
			return null;
		});
	}

	@Test
	void homeFitsTheSmallestWindow() throws Exception {
		Stage stage = stage();
		Stand.signIn();
		double width = Stand.fx(stage::getWidth), height = Stand.fx(stage::getHeight);
		Stand.fx(() -> {
			stage.setWidth(960);
			stage.setHeight(600);
			Stand.app().navigate("home");
			return null;
		});
		try {
			// With the sale's banner on top, the play card, the top bar and the rail's account button stay in the window.
			until(() -> stage.getScene().lookup("#page-home .sale-strip") != null
					&& List.of(".home-mods", ".home-play", ".topbar", ".nav-account").stream().allMatch(c -> inside(stage, c)));
		} finally {
			Stand.fx(() -> {
				stage.setWidth(width);
				stage.setHeight(height);
				return null;
			});
		}
	}

	@Test
	void theOfflineStripShowsAndHidesAfterARetry() throws Exception {
		Stage stage = stage();
		Stand.stub().probes(false);
		try {
			assertFalse(Connectivity.checkNow());
			Node strip = Stand.fx(() -> stage.getScene().lookup(".offline-banner").getParent());
			until(() -> ((javafx.scene.layout.Region) strip).getHeight() > 30);
		} finally {
			Stand.stub().probes(true);
		}
		Node strip = Stand.fx(() -> stage.getScene().lookup(".offline-banner").getParent());
		Stand.fx(() -> {
			((Button) stage.getScene().lookup(".offline-retry")).fire();
			return null;
		});
		until(() -> ((javafx.scene.layout.Region) strip).getHeight() == 0);
	}

	@Test
	void signsInFromTheAccountMenuAndOut() throws Exception {
		Stage stage = stage();
		net.bravovan.launcher.auth.AccountAuth.get().signOut();
		Button account = Stand.fx(() -> (Button) stage.getScene().lookup(".nav-account"));
		Stand.fx(() -> {
			account.fire();
			return null;
		});
		Button signIn = lookupInPopups("Sign in");
		Stand.fx(() -> {
			signIn.fire();
			return null;
		});
		until(() -> net.bravovan.launcher.auth.AccountAuth.get().session() != null);
		until(() -> account.lookup(".player-head") != null);
		assertEquals("Builder", net.bravovan.launcher.auth.AccountAuth.get().session().username());

		Stand.fx(() -> {
			account.fire();
			return null;
		});
		Button signOut = lookupInPopups("Sign out");
		Stand.fx(() -> {
			signOut.fire();
			return null;
		});
		until(() -> account.lookup(".player-head") == null);
		// Later tests expect the seed player signed in.
		Stand.signIn();
	}

	/** Whether the node is drawn, laid out as it is now, wholly inside the window. */
	private static boolean inside(Stage stage, String selector) {
		stage.getScene().getRoot().layout();
		Node n = stage.getScene().lookup(selector);
		Bounds b = n.localToScene(n.getLayoutBounds());
		return b.getWidth() > 0 && b.getMinX() >= 0 && b.getMinY() >= 0 && b.getMaxX() <= stage.getScene().getWidth()
				&& b.getMaxY() <= stage.getScene().getHeight();
	}

	private static Button lookupInPopups(String text) throws Exception {
		long end = System.currentTimeMillis() + 15_000;
		while (System.currentTimeMillis() < end) {
			Button b = Stand.fx(() -> javafx.stage.Window.getWindows().stream().filter(javafx.stage.Window::isShowing)
					.flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
					.filter(n -> n instanceof Button btn && text.equals(btn.getText())).map(Button.class::cast)
					.findFirst().orElse(null));
			if (b != null) return b;
			Thread.sleep(100);
		}
		throw new AssertionError("no button " + text);
	}
}
