package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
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
		// navigate() names any page, even one it can't build: each page shows its own content.
		assertTrue(Stand.fx(() -> stage.getScene().lookup("#page-customize").lookupAll(".page-title").stream()
				.anyMatch(n -> "Customize".equals(((Label) n).getText()))));
		Stand.fx(() -> {
			((Button) rail.itemNode("home")).fire();
			return null;
		});
		assertNotNull(Stand.fx(() -> stage.getScene().lookup("#page-home").lookup("#home-player")));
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
