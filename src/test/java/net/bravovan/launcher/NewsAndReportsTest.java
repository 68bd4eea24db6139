/*
 * End-to-end checks of the launcher's news page, bug reports, team questions, top-bar search and
 * crash reporting, all run against one signed-in app window shared by every test. Scene changes go
 * through Stand.fx, and results that show up later are polled with Stand.until rather than
 * asserted at once. The reports the launcher sends are read back from the News stub as JSON.
 * Private helpers walk the node tree, the showing windows and their popups to find controls by
 * type, text or tooltip.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.social.NewsApi;
import net.bravovan.launcher.ui.NewsUi;
import net.bravovan.launcher.ui.TopBar;
import net.bravovan.stubs.News;

/** The news page, bug reports and the team's questions, the top bar, and the crash checks at start. */
class NewsAndReportsTest {
	/**
	 * Set once before all tests and shared by them, so a test that changes global state, such as
	 * the signed-in session, has to put it back.
	 */
	private static LauncherApp app;
	private static Stage stage;

	@BeforeAll
	static void start() throws Exception {
		Stand.signIn();
		app = Stand.app();
		stage = (Stage) app.window();
	}

	@Test
	void readingAPostDropsTheUnreadCount() throws Exception {
		// The count label is found once and polled again below, so the test needs the same Label
		// to be updated in place rather than replaced; the empty-text filter skips counts that are
		// hidden.
		Label count = Stand.until(20, () -> find(topBar().sidebar(), Label.class,
				l -> l.getStyleClass().contains("sidebar-count") && !l.getText().isEmpty()));
		int before = Integer.parseInt(count.getText());
		assertTrue(before > 0);
		Stand.fx(() -> { app.navigate("news"); return null; });
		// Matches a card only if one of its own descendants reads exactly NEW, so posts already
		// read are passed over.
		Node unread = Stand.until(20, () -> find(stage.getScene().getRoot(), Node.class,
				n -> n.getStyleClass().contains("news-card") && find(n, Label.class, l -> l.getText().equals("NEW")) != null));
		Stand.fx(() -> click(unread));
		Stand.until(20, () -> stage.getScene().lookup("#news-post") != null);
		// With, for example, 3 unread before, the label must come to read exactly "2": opening one
		// post lowers the count by one, not to zero.
		Stand.until(20, () -> count.getText().equals(String.valueOf(before - 1)));
	}

	@Test
	void aCoverImageIsCroppedToItsBand() throws Exception {
		Path png = Files.createTempFile("cover", ".png");
		ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
		StackPane band = Stand.fx(() -> NewsUi.cover(png.toUri().toString(), null, null, 50));
		Parent cover = (Parent) band.getChildren().getFirst();
		ImageView view = (ImageView) cover.getChildrenUnmodifiable().getFirst();
		// The band is measured only once the image has fully loaded (progress 1); before that the
		// cover has no size to crop.
		Stand.until(20, () -> view.getImage().getProgress() == 1);
		// The square image covers a 200×50 band at 200×200; only the band's 50 rows may draw.
		double drawn = Stand.fx(() -> {
			band.resize(200, 50);
			band.layout();
			return cover.getBoundsInParent().getHeight();
		});
		assertEquals(50, drawn);
		Files.delete(png);
	}

	@Test
	void bugButtonSendsTheReportWithItsLogs() throws Exception {
		// Writes a real-looking token into the launcher log, so the report's log can be checked
		// for redaction below.
		LauncherLog.info("Starting the game with --accessToken secret-token-123");
		// The size is taken before sending, so the wait below sees this report rather than one
		// left over from an earlier test.
		int sent = News.reports().size();
		fire(() -> button(topBar(), "Report a problem (Ctrl+Shift+B)"));
		Stage dialog = Stand.until(20, () -> window("Report a bug"));
		Stand.fx(() -> {
			find(dialog.getScene().getRoot(), TextField.class, f -> true).setText("The store page stays blank");
			button(dialog.getScene().getRoot(), "Send report").fire();
			return null;
		});
		Stand.until(20, () -> News.reports().size() > sent);
		JsonObject report = News.reports().getLast().getAsJsonObject("report");
		assertEquals("The store page stays blank", report.get("title").getAsString());
		String log = report.get("log").getAsString();
		// The flag must stay but its value must be replaced, which proves the log is filtered
		// rather than dropped.
		assertTrue(log.contains("--accessToken <redacted>"), log);
		assertFalse(log.contains("secret-token-123"));
		assertTrue(report.getAsJsonObject("system").has("Java (launcher)"));
		Stand.fx(() -> { dialog.close(); return null; });
	}

	@Test
	void teamQuestionOpensTheDialogAndTheAnswerArrives() throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("title", "Cape doesn't show");
		// The report is sent straight through the API so the stub can attach a question to its id
		// without going through the dialog.
		String id = NewsApi.sendReport(body);
		News.ask(id, "Which profile were you playing?");
		fire(() -> button(topBar(), "Notifications"));
		// The notification row may sit in a popup or another window, so every showing window with
		// a scene is searched for the button.
		Button question = Stand.until(20, () -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null)
				.map(w -> button(w.getScene().getRoot(), "The team asked about \"Cape doesn't show\""))
				.filter(b -> b != null).findFirst().orElse(null));
		fire(() -> question);
		Stage dialog = Stand.until(20, () -> window("A question about your report"));
		assertNotNull(Stand.fx(() -> find(dialog.getScene().getRoot(), Label.class,
				l -> l.getText().equals("Which profile were you playing?"))));
		// Just opening the question dialog must clear the report's unread flag on the stub's side.
		Stand.until(20, () -> !report(id).get("unread").getAsBoolean());

		Stand.fx(() -> {
			find(dialog.getScene().getRoot(), TextArea.class, a -> true).setText("The survival one");
			button(dialog.getScene().getRoot(), "Send answer").fire();
			return null;
		});
		// The thread holds one earlier entry, so the answer is expected at index 1.
		Stand.until(20, () -> report(id).getAsJsonArray("thread").size() == 2);
		assertEquals("The survival one", report(id).getAsJsonArray("thread").get(1).getAsJsonObject().get("text").getAsString());
		Stand.fx(() -> { dialog.close(); return null; });
	}

	@Test
	void nativeCrashOfThePreviousRunIsOfferedAsAReport() throws Exception {
		// A file name of its own each run: an offered crash file is never offered again.
		long pid = System.currentTimeMillis() % 1_000_000_000;
		Path crash = VeloPaths.logs().resolve("hs_err_pid" + pid + ".log");
		Files.createDirectories(crash.getParent());
		Files.writeString(crash, "# A fatal error has been detected\nj  net.bravovan.launcher.ui.Wear3D.render()V\n");
		// A second crash file whose only frame is native library code, with no launcher class in
		// it.
		Path system = VeloPaths.logs().resolve("hs_err_pid" + (pid + 1) + ".log");
		Files.writeString(system, "# A fatal error has been detected\nC  [libc.so.6+0x1234]\n");
		// Dated 5 seconds ahead, this file is the newest, yet the offer must still pick the file
		// with the launcher frame.
		Files.setLastModifiedTime(system, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
		NativeCrashCheck.scan();
		Stand.fx(() -> { NativeCrashCheck.offer(stage); return null; });
		Stage dialog = Stand.until(20, () -> window("Report a bug"));
		int sent = News.reports().size();
		fire(() -> button(dialog.getScene().getRoot(), "Send report"));
		Stand.until(20, () -> News.reports().size() > sent);
		JsonObject report = News.reports().getLast().getAsJsonObject("report");
		assertEquals("The launcher crashed last time", report.get("title").getAsString());
		// The context carries the crash file's text, so the launcher frame written above must
		// appear in it.
		assertTrue(report.getAsJsonObject("context").get("hs_err").getAsString().contains("Wear3D.render"));
		Stand.fx(() -> { dialog.close(); return null; });

		// One report per crash file, ever; the crash outside the launcher is never offered.
		NativeCrashCheck.scan();
		Stand.fx(() -> { NativeCrashCheck.offer(stage); return null; });
		// Gives a wrongly offered dialog time to open before the check that none is showing.
		Thread.sleep(300);
		assertEquals(null, Stand.fx(() -> window("Report a bug")));
		Files.delete(crash);
		Files.delete(system);
	}

	@Test
	void uncaughtErrorShowsTheCard() throws Exception {
		// The exception escapes a plain thread, not the FX thread, and must still bring up the
		// error card in the main window.
		Thread broken = new Thread(() -> { throw new IllegalStateException("the page lost its data"); });
		broken.start();
		broken.join();
		Stand.until(20, () -> find(stage.getScene().getRoot(), Label.class, l -> l.getText().equals("Something went wrong")));
	}

	@Test
	void ctrlKSearchesProfilesAndPages() throws Exception {
		var profile = InstanceStore.createNew("Skyblock Weekend", "1.21.1", InstanceIcon.builtin("grass"));
		TextField search = Stand.fx(() -> {
			Scene scene = stage.getScene();
			// The four booleans are shift, control, alt and meta, so this is Ctrl+K fired at the
			// scene root.
			Event.fireEvent(scene.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.K,
					false, true, false, false));
			return topBar().searchField();
		});
		assertTrue(Stand.fx(() -> search.getParent().isVisible()));
		Stand.fx(() -> { search.setText("skyblock"); return null; });
		Label skyblock = Stand.until(20, () -> popupLabel("Skyblock Weekend"));
		// A clicked row, like Enter below, leaves the popup closed: clearing the field mustn't reopen it.
		Stand.fx(() -> click(skyblock.getParent().getParent()));
		// Only a label in a showing popup counts, so null here means the click closed the popup.
		assertNull(Stand.fx(() -> popupLabel("Clips")));
		Stand.fx(() -> { search.setText("clips"); return null; });
		Stand.until(20, () -> popupLabel("Clips"));
		// A plain Enter with no modifiers picks the first match and navigates to that page.
		Stand.fx(() -> { Event.fireEvent(search, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER,
				false, false, false, false)); return null; });
		Stand.until(20, () -> stage.getScene().lookup("#page-clips") != null);
		assertNull(Stand.fx(() -> popupLabel("Clips")));
		// The profile is written to the shared instance store, so it is removed to keep later
		// tests' lists unchanged.
		InstanceStore.delete(profile);
	}

	@Test
	void signedOutTheFeedCountsNothingAndReportsAskToSignIn() throws Exception {
		// A null session signs the social client out for this test only.
		LauncherSocial.connect(null);
		try {
			JsonObject feed = NewsApi.feed();
			assertTrue(feed.getAsJsonArray("posts").size() > 0);
			assertEquals(0, feed.get("unread").getAsInt());
			NewsApi.NewsError error = assertThrows(NewsApi.NewsError.class, NewsApi::myReports);
			assertTrue(error.getMessage().contains("Sign in"));
		} finally {
			// Runs even when an assertion fails, so later tests still find the account signed in.
			LauncherSocial.connect(AccountAuth.get().session());
		}
	}

	// --- helpers -----------------------------------------------------------

	private static TopBar topBar() {
		return (TopBar) stage.getScene().lookup(".topbar");
	}

	private static JsonObject report(String id) {
		// Throws NoSuchElementException when the stub holds no report with that id.
		return News.reports().stream().filter(r -> r.get("id").getAsString().equals(id)).findFirst().orElseThrow();
	}

	/** The label with this text in a showing popup, or null. */
	private static Label popupLabel(String text) {
		return Window.getWindows().stream().filter(w -> w instanceof javafx.stage.Popup && w.isShowing())
				.map(w -> find(w.getScene().getRoot(), Label.class, l -> l.getText().equals(text)))
				.filter(l -> l != null).findFirst().orElse(null);
	}

	/**
	 * Only a showing Stage whose title matches exactly is returned; null means no such window is
	 * open yet.
	 */
	private static Stage window(String title) {
		return Window.getWindows().stream()
				.filter(w -> w instanceof Stage s && w.isShowing() && title.equals(s.getTitle()))
				.map(w -> (Stage) w).findFirst().orElse(null);
	}

	private static Button button(Node root, String textOrTip) {
		// Icon-only buttons have no text, so a tooltip's text is accepted as well.
		return find(root, Button.class, b -> textOrTip.equals(b.getText())
				|| b.getTooltip() != null && textOrTip.equals(b.getTooltip().getText()));
	}

	/**
	 * The button is looked up and fired within one Stand.fx call; if no button matches, the lookup
	 * gives null and firing it throws.
	 */
	private static void fire(Callable<Button> button) throws Exception {
		Stand.fx(() -> {
			button.call().fire();
			return null;
		});
	}

	/**
	 * A single primary-button click at 0,0 with no modifiers keys; it returns null so it fits a
	 * Stand.fx call.
	 */
	private static Object click(Node node) {
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null));
		return null;
	}

	/** The first node of the type under root that passes the test, breadth first. */
	private static <T> T find(Node root, Class<T> type, Predicate<T> test) {
		// A list used as a queue from the front gives breadth-first order, so the match closest to
		// the root wins.
		List<Node> todo = new ArrayList<>(List.of(root));
		while (!todo.isEmpty()) {
			Node n = todo.removeFirst();
			if (type.isInstance(n) && test.test(type.cast(n))) return type.cast(n);
			if (n instanceof Parent p) todo.addAll(p.getChildrenUnmodifiable());
			// The top bar's own sidebar isn't in a scene, so its rows have no skin: look at their graphics.
			if (n instanceof javafx.scene.control.Labeled l && l.getGraphic() != null && l.getSkin() == null) todo.add(l.getGraphic());
		}
		// The whole tree was searched with no match.
		return null;
	}
}
