/*
 * Drives the arcade on the launcher's home page with real key, mouse and button events, and checks
 * Arcade.playing and the arcade.json file under VeloPaths.root(). Every test goes through
 * homeWhileAGameStarts, which navigates home and sets the launch bar's progress visibility to show
 * or hide a launch in progress. The test then presses keys and picks menu entries through press()
 * and choose(), and reads the saved state back with saved(). The @AfterEach reset calls the same
 * helper with false, so each test starts with no launch showing. The first test seeds the file
 * before opening the arcade.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.sandbox.Arcade;
import net.bravovan.launcher.ui.LaunchBar;

/** The arcade over the home page while a game starts. */
class ArcadeJoinTest {
	/**
	 * Where the arcade keeps its chosen game and Snake's best score; saved() parses it and the
	 * first test seeds it.
	 */
	private static final Path FILE = VeloPaths.root().resolve("arcade.json");

	private static Stage stage() throws Exception {
		return (Stage) Stand.app().window();
	}

	/** A fresh home page; a launch in progress shows on the bar, as {@link LauncherApp#launch} does. */
	private static Arcade homeWhileAGameStarts(boolean starting) throws Exception {
		// The stage is fetched before Stand.fx so the lambda captures it; these tests use only the
		// progress indicator's visibility to mark a launch as starting.
		Stage stage = stage();
		return Stand.fx(() -> {
			Stand.app().navigate("home");
			launchBar(stage).progress().setVisible(starting);
			// The arcade is looked up after navigating, so each call returns the node on the home
			// page just shown rather than one from an earlier call.
			return (Arcade) stage.getScene().lookup(".arcade");
		});
	}

	private static LaunchBar launchBar(Stage stage) {
		// Scans every node under the root for the first LaunchBar, and throws
		// NoSuchElementException if the page has none.
		return (LaunchBar) stage.getScene().getRoot().lookupAll("*").stream()
				.filter(n -> n instanceof LaunchBar).findFirst().orElseThrow();
	}

	private static void press(KeyCode code) throws Exception {
		Stage stage = stage();
		Stand.fx(() -> {
			// Fires a press and then a release at the scene root, in that order, so handlers on
			// either event see a whole keystroke with no modifier held.
			for (var type : new javafx.event.EventType[]{KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
				@SuppressWarnings("unchecked")
				KeyEvent e = new KeyEvent((javafx.event.EventType<KeyEvent>) type, "", "", code, false, false, false, false);
				Event.fireEvent(stage.getScene().getRoot(), e);
			}
			return null;
		});
	}

	/** The arcade's menu entry with this text: a game tile or a button. */
	private static void choose(Arcade arcade, String text) throws Exception {
		Stand.fx(() -> {
			// Game tiles are tried first and matched by any label inside them; a tile gets a
			// synthetic primary single click because it is not a button.
			for (Node n : arcade.lookupAll(".arcade-game-tile")) {
				if (n.lookupAll(".label").stream().anyMatch(l -> text.equals(((Labeled) l).getText()))) {
					n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
							false, false, false, false, true, false, false, false, false, true, null));
					return null;
				}
			}
			// Plain buttons are tried only after the tiles and matched on their own text; an entry
			// found in neither fails the test with an AssertionError.
			for (Node n : arcade.lookupAll(".button")) {
				if (text.equals(((Button) n).getText())) {
					((Button) n).fire();
					return null;
				}
			}
			throw new AssertionError("no " + text + " in the arcade's menu");
		});
	}

	private static JsonObject saved() throws Exception {
		return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
	}

	@AfterEach
	void backHome() throws Exception {
		// Hides the progress again so the next test's home page starts with no launch showing.
		homeWhileAGameStarts(false);
	}

	@Test
	void aMovementKeyOpensItWhileAGameStartsAndSnakeKeepsItsBest() throws Exception {
		// Seeds another chosen game and a best of 7, so the test can see the choice change to
		// snake while the best survives.
		Files.createDirectories(FILE.getParent());
		Files.writeString(FILE, "{\"game\":\"world\",\"snakeBest\":7}");
		Arcade arcade = homeWhileAGameStarts(true);
		press(KeyCode.D);
		assertTrue(Stand.fx(arcade::playing));

		// Its menu switches to Snake behind a transition, once the arcade has opened (a choice made
		// while a transition runs only closes the menu); the choice is saved soon after.
		for (int i = 0; i < 300 && !saved().get("game").getAsString().equals("snake"); i++) {
			// Every 40 rounds (about 4 seconds at 100 ms a round), Escape reopens the menu and
			// Snake is picked again, in case the last pick landed during a transition; up to 300
			// rounds, about 30 seconds, are allowed.
			if (i % 40 == 0) {
				press(KeyCode.ESCAPE);
				choose(arcade, "Snake");
			}
			Thread.sleep(100);
		}
		// A run, steered once the transition has opened onto the field.
		for (KeyCode turn : new KeyCode[]{KeyCode.UP, KeyCode.RIGHT, KeyCode.DOWN, KeyCode.LEFT}) {
			// Four turns half a second apart steer one run; the test needs a run to happen, not a
			// particular score.
			press(turn);
			Thread.sleep(500);
		}

		// The game has started: the arcade rests and keeps the best run.
		Stand.fx(() -> {
			// Hiding the progress marks the game as started, and the arcade must then stop
			// playing.
			launchBar(stage()).progress().setVisible(false);
			return null;
		});
		assertFalse(Stand.fx(arcade::playing));
		JsonObject saved = saved();
		assertEquals("snake", saved.get("game").getAsString());
		// At least 7, because a short run may not beat the seeded best but must not erase it.
		assertTrue(saved.get("snakeBest").getAsInt() >= 7);
	}

	@Test
	void itOpensOnlyWhileAGameStartsAndItsMenuLeadsToTheSettings() throws Exception {
		Arcade idle = homeWhileAGameStarts(false);
		press(KeyCode.D);
		assertFalse(Stand.fx(idle::playing));

		Arcade arcade = homeWhileAGameStarts(true);
		press(KeyCode.RIGHT);
		assertTrue(Stand.fx(arcade::playing));
		press(KeyCode.ESCAPE);
		choose(arcade, "Launcher settings");
		assertNotNull(Stand.fx(() -> stage().getScene().lookup("#page-settings")));
		assertFalse(Stand.fx(arcade::playing));
	}
}
