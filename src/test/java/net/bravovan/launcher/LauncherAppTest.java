/*
 * Drives the shared launcher window end to end: the navigation rail, the window buttons, the
 * smallest window size, the offline strip, signing in and out, the website sign-in code, and the
 * Customize page. Two tests start a second launcher process against this JVM's single-instance
 * lock. Tests get the stage through stage(), change it inside Stand.fx and wait for effects with
 * Stand.until. They put back what they change (size, visibility, sign-in, screen settings) so
 * later tests still have a usable window. Nodes are found by CSS selector, or by text through
 * button() and labels().
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.instance.RunningInstanceManager.RunningInstance;
import net.bravovan.launcher.ui.glass.NavRail;
import net.bravovan.stubs.Accounts;

class LauncherAppTest {
	/**
	 * Every test starts here; the cast holds because the launcher's window is a Stage.
	 */
	private static Stage stage() throws Exception {
		return (Stage) Stand.app().window();
	}

	/** Whether this test JVM holds the launcher's lock: each take opens a channel it never closes, and one collected drops the lock. */
	private static boolean locked;

	/** Takes the launcher's lock once for this test JVM, so a second start finds this one. */
	private static synchronized void lock() throws InterruptedException {
		// A launcher another test started may still be closing.
		for (int i = 0; i < 60 && !locked; i++) if (!(locked = SingleInstance.acquire())) Thread.sleep(500);
	}

	@Test
	void showsTheRailAndTheChosenPage() throws Exception {
		Stage stage = stage();
		// The rail is found by its style class, and each item is fired as the Button its itemNode
		// returns.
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
		// Home is recognised by the #home-player node on its page.
		assertNotNull(Stand.fx(() -> stage.getScene().lookup("#page-home").lookup("#home-player")));
	}

	@Test
	void aSecondStartBringsTheFirstToFrontAndExits() throws Exception {
		// Takes the lock first so the second process finds a launcher running; the window is
		// hidden so that coming to front shows up as it showing again.
		lock();
		Stage stage = stage();
		Stand.fx(() -> {
			stage.hide();
			return null;
		});
		// Runs the same java command with the same classpath and user.home, so both processes
		// share one home directory; the output goes to target/second-start.log.
		Process second = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
				LauncherApp.class.getName()).redirectErrorStream(true).redirectOutput(new File("target/second-start.log")).start();
		try {
			// The second start must exit by itself within 60 seconds with code 0; destroyForcibly
			// in finally ends it only if it is still running.
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, second.exitValue());
		} finally {
			second.destroyForcibly();
		}
		// The window showing again proves that the first launcher was brought to front.
		Stand.until(15, stage::isShowing);
	}

	@Test
	void aSecondStartWithLaunchPlaysThatProfile() throws Exception {
		lock();
		Stand.signIn();
		Stand.quietChecks();
		Instance profile = InstanceStore.createNew("Second start", "1.21.11", InstanceIcon.builtin("grass"));
		// The launch argument and profile id ask the running launcher to play that profile; here
		// the second process only has to exit, whatever its code.
		Process second = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
				LauncherApp.class.getName(), "launch", profile.id()).redirectErrorStream(true)
				.redirectOutput(new File("target/second-start.log")).start();
		try {
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		} finally {
			second.destroyForcibly();
		}
		// The run appears in this JVM's RunningInstanceManager, so this launcher is the one that
		// played it.
		RunningInstance run = Stand.until(60, () -> List.copyOf(RunningInstanceManager.running()).stream()
				.filter(r -> r.instance().id().equals(profile.id())).findFirst().orElse(null));
		run.kill();
		// Waits up to ten seconds for the killed game's process to end.
		assertTrue(run.process().waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void theChromeMaximizesRestoresAndCloses() throws Exception {
		Stage stage = stage();
		// Expects exactly three window buttons; index 1 toggles maximize and index 2 closes the
		// window.
		List<Button> buttons = Stand.fx(() -> stage.getScene().getRoot().lookupAll(".window-button").stream()
				.map(Button.class::cast).toList());
		assertEquals(3, buttons.size());
		// The original width and the screen's width are read before any press so that both changes
		// can be compared.
		double width = Stand.fx(stage::getWidth);
		double screen = Stand.fx(() -> Screen.getPrimary().getVisualBounds().getWidth());
		Stand.fx(() -> {
			buttons.get(1).fire();
			return null;
		});
		// Maximized means as wide as the primary screen's visual bounds; a second press must
		// restore the width recorded earlier.
		Stand.until(15, () -> stage.getWidth() == screen);
		Stand.fx(() -> {
			buttons.get(1).fire();
			return null;
		});
		Stand.until(15, () -> stage.getWidth() == width);


		Stand.fx(() -> {
			buttons.get(2).fire();
			return null;
		});
		Stand.until(15, () -> !stage.isShowing());
		Stand.fx(() -> {
			// The closed stage is shown again so later tests still have a window.
			stage.show();
			return null;
		});
	}

	@Test
	void homeFitsTheSmallestWindow() throws Exception {
		Stage stage = stage();
		Stand.signIn();
		// The current size is recorded so that finally can restore it.
		double width = Stand.fx(stage::getWidth), height = Stand.fx(stage::getHeight);
		Stand.fx(() -> {
			// Shrinks the window to the stage's minimum size before navigating, so home is laid
			// out at that size.
			stage.setWidth(stage.getMinWidth());
			stage.setHeight(stage.getMinHeight());
			Stand.app().navigate("home");
			return null;
		});
		try {
			// The scene's size is checked, not the stage's, because the nodes must fit inside the
			// scene.
			Stand.until(15, () -> stage.getScene().getWidth() == stage.getMinWidth() && stage.getScene().getHeight() == stage.getMinHeight());
			// With the sale's banner on top, the play card, the top bar and the rail's account button stay in the window.
			Stand.until(15, () -> stage.getScene().lookup("#page-home .sale-strip") != null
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
		// With probes(false) the connectivity check must fail and the strip must grow past 30
		// pixels; finally turns the probes back on whatever happens.
		Stand.stub().probes(false);
		try {
			assertFalse(Connectivity.checkNow());
			Node strip = Stand.fx(() -> stage.getScene().lookup(".offline-banner").getParent());
			Stand.until(15, () -> ((javafx.scene.layout.Region) strip).getHeight() > 30);
		} finally {
			Stand.stub().probes(true);
		}
		// The strip is the banner's parent, and its height must drop to 0 once Retry runs with the
		// probes on.
		Node strip = Stand.fx(() -> stage.getScene().lookup(".offline-banner").getParent());
		Stand.fx(() -> {
			((Button) stage.getScene().lookup(".offline-retry")).fire();
			return null;
		});
		Stand.until(15, () -> ((javafx.scene.layout.Region) strip).getHeight() == 0);
	}

	@Test
	void signsInFromTheAccountMenuAndOut() throws Exception {
		Stage stage = stage();
		// Starts signed out so that the account menu offers Sign in.
		net.bravovan.launcher.auth.AccountAuth.get().signOut();
		Button account = Stand.fx(() -> (Button) stage.getScene().lookup(".nav-account"));
		Stand.fx(() -> {
			account.fire();
			return null;
		});
		Button signIn = Stand.find(Button.class, b -> "Sign in".equals(b.getText()));
		Stand.fx(() -> {
			signIn.fire();
			return null;
		});
		Stand.until(15, () -> net.bravovan.launcher.auth.AccountAuth.get().session() != null);
		// A player head on the account button marks the signed-in state, and its absence after
		// Sign out marks the signed-out one.
		Stand.until(15, () -> account.lookup(".player-head") != null);
		assertEquals("Builder", net.bravovan.launcher.auth.AccountAuth.get().session().username());

		Stand.fx(() -> {
			account.fire();
			return null;
		});
		Button signOut = Stand.find(Button.class, b -> "Sign out".equals(b.getText()));
		Stand.fx(() -> {
			signOut.fire();
			return null;
		});
		Stand.until(15, () -> account.lookup(".player-head") == null);
		// Later tests expect the seed player signed in.
		Stand.signIn();
	}

	@Test
	void theWebsitesSignInCodeOpensCopied() throws Exception {
		stage();
		Stand.signIn();
		// The website asks the backend for a code; it reaches this launcher.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty("velo.backend") + "/v1/web/code"))
				.POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + Accounts.PLAYER + "\"}")).build(),
				HttpResponse.BodyHandlers.discarding());
		// Waits for a showing window whose root is a DialogPane carrying the code's title label.
		DialogPane dialog = Stand.until(20, () -> Window.getWindows().stream().filter(Window::isShowing)
				.map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane d && labels(d).contains("Your website sign-in code"))
				.map(DialogPane.class::cast).findFirst().orElse(null));
		// The code shows as two groups of three word characters, e.g. "AB1 2CD", and the clipboard
		// must hold it without the space.
		String code = Stand.fx(() -> labels(dialog).stream().filter(t -> t.matches("\\w{3} \\w{3}")).findFirst().orElseThrow());
		assertEquals(code.replace(" ", ""), Stand.fx(() -> Clipboard.getSystemClipboard().getString()));
		Stand.fx(() -> {
			((Button) dialog.lookupButton(ButtonType.CLOSE)).fire();
			return null;
		});
	}

	@Test
	void theCustomizePagesAccentAndPictureShowInThePreviewAndAreKept() throws Exception {
		Stage stage = stage();
		// Where choosing a picture copies it (the system's file dialog can't be driven here).
		Path picture = VeloPaths.root().resolve("backgrounds/title.png");
		// A small 16 by 9 PNG written there lets "Your picture" use it without a file dialog.
		Files.createDirectories(picture.getParent());
		ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
		Color orange = Color.web("#FF8A3D");
		Parent page = Stand.fx(() -> {
			Stand.app().navigate("customize");
			return (Parent) stage.getScene().lookup("#page-customize");
		});
		try {
			Stand.until(15, () -> {
				button(page, "Title screen").fire();
				Node accent = page.lookupAll(".settings-row").stream().filter(r -> labels(r).contains("Accent")).findFirst().orElseThrow();
				// The orange swatch is a Circle in the Accent row, and its parent's click handler
				// is called directly with a null event.
				accent.lookupAll("Circle").stream().filter(c -> orange.equals(((Circle) c).getFill())).findFirst().orElseThrow()
						.getParent().getOnMouseClicked().handle(null);
				return true;
			});
			Stand.until(15, () -> {
				button(page, "Your picture").fire();
				return true;
			});
			// The preview must show both changes: an ImageView loaded from backgrounds/title.png
			// and a Rectangle filled orange, with a Change button once a picture is set.
			Stand.until(15, () -> button(page, "Change") != null
					&& page.lookupAll("ImageView").stream().anyMatch(v -> ((ImageView) v).getImage() != null
							&& String.valueOf(((ImageView) v).getImage().getUrl()).endsWith("backgrounds/title.png"))
					&& page.lookupAll("Rectangle").stream().anyMatch(r -> orange.equals(((Rectangle) r).getFill())));
			Path saved = VeloPaths.config().resolve("screens.json");
			Stand.until(15, () -> {
				// A missing screens.json reads as an empty object; the title entry's accent must
				// be the hex string and its background must be "image".
				JsonObject title = JsonParser.parseString(Files.exists(saved) ? Files.readString(saved) : "{}").getAsJsonObject().getAsJsonObject("title");
				return "#FF8A3D".equals(title.get("accent").getAsString()) && "image".equals(title.get("background").getAsString());
			});
		} finally {
			Stand.fx(() -> {
				// Resetting the title screen restores it for later tests, and the copied picture
				// is deleted afterwards.
				button(page, "Reset this screen").fire();
				return null;
			});
			Files.delete(picture);
		}
	}

	/** The button with this text on the page. */
	private static Button button(Parent page, String text) {
		// Matches Buttons among the .button nodes by exact text, and throws NoSuchElementException
		// when none matches.
		return (Button) page.lookupAll(".button").stream().filter(b -> b instanceof Button n && text.equals(n.getText()))
				.findFirst().orElseThrow();
	}

	private static List<String> labels(Node root) {
		return root.lookupAll(".label").stream().map(l -> ((Label) l).getText()).toList();
	}

	/** Whether the node is drawn, laid out as it is now, wholly inside the window. */
	private static boolean inside(Stage stage, String selector) {
		// Lays the root out first so the bounds reflect the current window size.
		stage.getScene().getRoot().layout();
		Node n = stage.getScene().lookup(selector);
		Bounds b = n.localToScene(n.getLayoutBounds());
		// Zero width counts as not drawn; otherwise the node's bounds in scene coordinates must
		// lie between 0 and the scene's width and height.
		return b.getWidth() > 0 && b.getMinX() >= 0 && b.getMinY() >= 0 && b.getMaxX() <= stage.getScene().getWidth()
				&& b.getMaxY() <= stage.getScene().getHeight();
	}
}
