/*
 * Exercises three flows against one launcher window opened once in start. The first is the
 * notification bell offering release 1.1.0. The second is the repair dialog fetching the game jar
 * again and clearing old mod files. The third is the settings page writing each control to
 * LauncherSettings, and those values reaching a launched game's command line and environment.
 * Settings are saved before sign-in so the app starts with instant play off and the
 * machine-dependent PC check warnings silenced. Dialogs and popups are separate windows, which is
 * why the helpers scan Window.getWindows to find them.
 */
package net.bravovan.launcher;

import static net.bravovan.launcher.Stand.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.instance.RunningInstanceManager.RunningInstance;
import net.bravovan.launcher.launch.UpdateService;
import net.bravovan.launcher.ui.glass.Backdrop;
import net.bravovan.stubs.Releases;

/** The bell's update, repair, and the settings page from save to launch. */
class UpdatesAndSettingsTest {
	/**
	 * Shared by every test and set once in start; each test navigates back to home when it is
	 * done.
	 */
	private static LauncherApp app;
	private static Stage stage;

	@BeforeAll
	static void start() throws Exception {
		Stand.stub();
		LauncherSettings.Data settings = new LauncherSettings.Data();
		settings.instantPlay = false;
		// The PC check's warnings depend on the machine running the tests.
		settings.silencedChecks = new ArrayList<>(List.of("Memory", "Swap", "Page file", "Disk space", "Already running"));
		LauncherSettings.save(settings);
		Stand.signIn();
		app = Stand.app();
		stage = (Stage) app.window();
		// Waits for both the home page and a visible bell dot, so the bell test can assert the dot
		// at once. The 30 seconds give the update check time to finish.
		Stand.until(30, () -> stage.getScene().lookup("#page-home") != null && stage.getScene().getRoot().lookup(".bell-dot").isVisible());
	}

	@Test
	void aNewerReleaseLightsTheBellAndOpensTheUpdate() throws Exception {
		assertTrue(Stand.fx(() -> stage.getScene().getRoot().lookup(".bell-dot").isVisible()));
		Stand.fx(() -> {
			// The bell has no text to match, so it is found by its Notifications tooltip.
			find(stage.getScene().getRoot(), Button.class, b -> b.getTooltip() != null
					&& b.getTooltip().getText().equals("Notifications")).fire();
			return null;
		});
		Button entry = Stand.until(30, () -> popupNode("#update-entry"));
		assertTrue(Stand.fx(entry::getText).contains("1.1.0"));
		// Fired through Platform.runLater without waiting for it to return. The dialog it opens is
		// then found by polling the windows for its header text.
		Platform.runLater(entry::fire);
		DialogPane dialog = Stand.until(30, () -> dialog("1.1.0"));
		assertEquals("Velo Client 1.1.0 is out", Stand.fx(dialog::getHeaderText));
		Stand.fx(() -> {
			find(dialog, Button.class, b -> b.getText().equals("Later")).fire();
			return null;
		});
	}

	@Test
	void repairFetchesADamagedModJarAgain() throws Exception {
		// A cached game jar with the wrong content; after repair its bytes must equal the 1.1.0
		// release jar built for 1.21.11.
		Path damaged = UpdateService.updatesDir().resolve("gamejars").resolve("1.21.11.jar");
		Files.createDirectories(damaged.getParent());
		Files.writeString(damaged, "damaged");
		Instance profile = InstanceStore.createNew("Repair me", "1.21.11", InstanceIcon.builtin("grass"));
		InstanceStore.save(profile);
		// An older velo-client jar in the profile's mods directory and a .fabric/remappedJars
		// directory in its game directory must both be gone after repair.
		Path oldJar = Files.createDirectories(InstancePaths.modsDir(profile.id())).resolve("velo-client-1.0.0+1.21.11.jar");
		Files.writeString(oldJar, "old");
		Path fabric = Files.createDirectories(InstancePaths.gameDir(profile.id()).resolve(".fabric/remappedJars"));

		Button open = Stand.fx(() -> {
			app.navigate("settings");
			return byId(stage.getScene().getRoot(), "setting-repair", Button.class);
		});
		Platform.runLater(open::fire);
		DialogPane dialog = Stand.until(30, () -> dialog("Repair Velo Client"));
		Stand.fx(() -> {
			find(dialog, Button.class, b -> b.getText().equals("Repair mods")).fire();
			return null;
		});
		// A label starting with "Repaired " is the sign that repair has finished, so the files are
		// checked only after it appears.
		Stand.until(30, () -> find(dialog, Label.class, l -> l.getText() != null && l.getText().startsWith("Repaired ")));
		assertArrayEquals(Releases.file("v1.1.0", "velo-client-1.1.0+1.21.11.jar"), Files.readAllBytes(damaged));
		assertFalse(Files.exists(oldJar));
		assertFalse(Files.exists(fabric));
		Stand.fx(() -> {
			find(dialog, Button.class, b -> b.getText().equals("Close")).fire();
			app.navigate("home");
			return null;
		});
	}

	@Test
	void eachSettingIsKeptAndTheLaunchUsesIt() throws Exception {
		LauncherSettings.Data seed = LauncherSettings.get();
		// A silenced check named "Example warning" gives the page a row with a Show again button
		// to press further down.
		seed.silencedChecks.add("Example warning");
		LauncherSettings.save(seed);
		Parent page = Stand.fx(() -> {
			app.navigate("settings");
			return (Parent) stage.getScene().lookup("#page-settings");
		});
		// The checkbox is written to LauncherSettings as soon as it changes: the true value is
		// read back before the box is turned off again.
		boolean instantPlaySaved = Stand.fx(() -> {
			CheckBox instant = byId(page, "setting-instant-play", CheckBox.class);
			// On and off again at once: a parked game isn't wanted here.
			instant.setSelected(true);
			boolean saved = LauncherSettings.get().instantPlay;
			instant.setSelected(false);
			return saved;
		});
		assertTrue(instantPlaySaved);
		Stand.fx(() -> {
			choice(page, "setting-memory").setValue("Fixed");
			// Steps the spinner down twice; the result is asserted below as 3072.
			byId(page, "setting-memory-mb", Spinner.class).getValueFactory().increment(-2);
			choice(page, "setting-gc").setValue(LauncherSettings.GcMode.ZGC);
			// Each of these five boxes is flipped from whatever it showed. The assertions below
			// expect the shader cache and both party options to end false, and AI access and
			// performance to end true.
			for (String id : List.of("shader-cache", "ai-access", "party-follow", "party-together", "performance")) {
				CheckBox box = byId(page, "setting-" + id, CheckBox.class);
				box.setSelected(!box.isSelected());
			}
			// The backdrop tile has no id, so it is found as the bg-tile holding the label Crimson
			// Nether and clicked. The backdrop id saved from it is "nether".
			click(find(page, Node.class, n -> n.getStyleClass().contains("bg-tile")
					&& find(n, Label.class, l -> l.getText().equals("Crimson Nether")) != null));
			// The silenced check's row is found by its label. Its Show again button must drop the
			// entry from silencedChecks.
			Node row = find(page, Node.class, n -> n.getStyleClass().contains("settings-row")
					&& find(n, Label.class, l -> l.getText().equals("Example warning")) != null);
			find(row, Button.class, b -> b.getText().equals("Show again")).fire();
			return null;
		});

		// Read back from disk, and on the page built again.
		LauncherSettings.Data saved = LauncherSettings.get();
		assertEquals("fixed", saved.memoryMode);
		assertEquals(3072, saved.fixedMemoryMb);
		assertEquals(LauncherSettings.GcMode.ZGC, saved.gc);
		assertFalse(saved.driverShaderCache || saved.partyFollowLaunches || saved.partyLaunchTogether || saved.instantPlay);
		assertTrue(saved.aiAccess && saved.performanceMode);
		assertEquals("nether", saved.backdrop);
		assertEquals("nether", Stand.fx(() -> Backdrop.current().sceneId()));
		assertFalse(saved.silencedChecks.contains("Example warning"));
		// Leaving the page and coming back builds it again, so the values read below come from
		// what was saved rather than from the controls just set.
		Parent again = Stand.fx(() -> {
			app.navigate("home");
			app.navigate("settings");
			return (Parent) stage.getScene().lookup("#page-settings");
		});
		assertEquals(List.of("Fixed", 3072, LauncherSettings.GcMode.ZGC, false, true, true), Stand.fx(() -> List.of(
				choice(again, "setting-memory").getValue(), byId(again, "setting-memory-mb", Spinner.class).getValue(),
				choice(again, "setting-gc").getValue(), byId(again, "setting-party-follow", CheckBox.class).isSelected(),
				byId(again, "setting-ai-access", CheckBox.class).isSelected(),
				byId(again, "setting-performance", CheckBox.class).isSelected())));
		// After the rebuild, the chosen tile must carry bg-tile-on.
		assertTrue(Stand.fx(() -> find(again, Node.class, n -> n.getStyleClass().contains("bg-tile-on")
				&& find(n, Label.class, l -> l.getText().equals("Crimson Nether")) != null) != null));

		// A new profile is launched through the app, so its game process is started with the saved
		// settings.
		Instance profile = InstanceStore.createNew("Settings", "1.21.11", InstanceIcon.builtin("grass"));
		InstanceStore.save(profile);
		Stand.fx(() -> {
			app.launch(profile, null);
			return null;
		});
		RunningInstance run = Stand.until(30, () -> List.copyOf(RunningInstanceManager.running()).stream()
				.filter(r -> r.instance().id().equals(profile.id())).findFirst().orElse(null));
		try {
			// The log is read again until it contains Ready. The flags -Xmx3072m, -XX:+UseZGC and
			// -Dvelo.aiAccess=true come from the fixed memory, the ZGC choice and AI access.
			String log = Stand.until(30, () -> {
				String text = Files.exists(run.logFile()) ? Files.readString(run.logFile()) : "";
				return text.contains("Ready") ? text : null;
			});
			assertTrue(log.contains("-Xmx3072m") && log.contains("-XX:+UseZGC") && log.contains("-Dvelo.aiAccess=true"), log);
			// The driver shader cache is off: the game starts with the drivers' disk cache off.
			assertTrue(Files.readString(Path.of("/proc", String.valueOf(run.process().pid()), "environ"))
					.contains("MESA_SHADER_CACHE_DISABLE=true"));
		} finally {
			// The game is killed and awaited before the settings are reset. The new Data keeps
			// instant play off and keeps the saved silenced checks, so later tests still skip the
			// machine-dependent warnings.
			run.kill();
			run.process().waitFor(10, TimeUnit.SECONDS);
			LauncherSettings.Data back = new LauncherSettings.Data();
			back.instantPlay = false;
			back.silencedChecks = saved.silencedChecks;
			LauncherSettings.save(back);
			Stand.fx(() -> {
				app.navigate("home");
				return null;
			});
		}
	}

	// --- helpers -----------------------------------------------------------

	@SuppressWarnings("unchecked")
	private static <T> ChoiceBox<T> choice(Parent page, String id) {
		// The cast is unchecked because ChoiceBox.class cannot carry a type argument.
		return byId(page, id, ChoiceBox.class);
	}

	/** The node with the id under root, looking into scroll panes too. */
	private static <T> T byId(Node root, String id, Class<T> type) {
		return find(root, type, n -> id.equals(((Node) n).getId()));
	}

	private static DialogPane dialog(String headerPart) {
		// Returns null until a showing window's root is a DialogPane whose header contains
		// headerPart, so it can be polled with Stand.until.
		for (Window w : List.copyOf(Window.getWindows())) {
			if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane d
					&& d.getHeaderText() != null && d.getHeaderText().contains(headerPart)) return d;
		}
		return null;
	}

	private static Button popupNode(String selector) {
		// Only showing Popup windows are searched. It returns null until one holds a Button that
		// matches the selector.
		for (Window w : List.copyOf(Window.getWindows())) {
			if (w instanceof javafx.stage.Popup && w.isShowing() && w.getScene().getRoot().lookup(selector) instanceof Button b) return b;
		}
		return null;
	}

	private static void click(Node node) {
		// Builds a MOUSE_CLICKED event with the primary button down, a single click, no modifier
		// keys and no pick result, marked as synthesized. It suits nodes such as the backdrop
		// tiles, which react to clicks and have no action to fire.
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null));
	}
}
