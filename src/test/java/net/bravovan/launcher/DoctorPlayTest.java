/*
 * Exercises the launcher's doctor around a real launch. One test makes the launched game crash
 * with an out-of-memory line, then follows the crash dialog's memory offer through to a relaunch.
 * The other installs a mod jar with an unmet dependency and plays past the warning shown before
 * play. Both tests build a fresh profile with profile(), start it through LauncherApp.launch, and
 * poll every open window with find() for the dialog's nodes. open() runs once for the class, and
 * each test kills the runs it started.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.doctor.Doctor;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;

/** The doctor around play: the crash dialog after the stand-in game crashed, and the check before play. */
class DoctorPlayTest {
	private static LauncherApp app;
	private static Stage stage;

	@BeforeAll
	static void open() throws Exception {
		Stand.stub();
		Stand.quietChecks();
		Stand.signIn();
		app = Stand.app();
		stage = (Stage) app.window();
	}

	@Test
	void crashedGameOpensTheDialogWithItsCauseAndAFix() throws Exception {
		Instance profile = profile("Crashing");
		// The test expects a game directory holding this crash file to crash with this text, which
		// the dialog must report as running out of memory.
		Files.writeString(InstancePaths.gameDir(profile.id()).resolve("stand-in-crash.txt"), "java.lang.OutOfMemoryError: Java heap space");
		Stand.fx(() -> {
			app.launch(profile, null);
			return null;
		});
		Label cause = Stand.until(60, () -> find(Label.class, l -> "crash-cause".equals(l.getId())));
		assertEquals("Minecraft ran out of memory", Stand.fx(cause::getText));
		ToggleButton more = Stand.until(60, () -> find(ToggleButton.class, b -> b.getText().startsWith("Give it ")));
		// Keeps only the digits of the offer, so "Give it 2048 MB" becomes "2048", the megabytes
		// the relaunch should pass as -Xmx.
		String mb = Stand.fx(more::getText).replaceAll("\\D", "");

		// Fix & play gives it the memory and plays again.
		Files.delete(InstancePaths.gameDir(profile.id()).resolve("stand-in-crash.txt"));
		// The crash file is already deleted, so the relaunch can keep running; the button is found
		// by its exact text.
		Button fix = Stand.until(60, () -> find(Button.class, b -> b.getText().equals("Fix & play")));
		Stand.fx(() -> {
			fix.fire();
			return null;
		});
		Stand.until(60, () -> RunningInstanceManager.countRunning(profile.id()) == 1);
		// Copies the running list before streaming it, then keeps only this profile's run.
		RunningInstanceManager.RunningInstance run = List.copyOf(RunningInstanceManager.running()).stream()
				.filter(r -> r.instance().id().equals(profile.id())).findFirst().orElseThrow();
		// The fix is proven when the relaunch's log holds -Xmx with the offered megabytes; the
		// existence check covers a log not yet written.
		Stand.until(60, () -> Files.exists(run.logFile()) && Files.readString(run.logFile()).contains("-Xmx" + mb + "m"));
		run.kill();
	}

	@Test
	void checkBeforePlayWarnsAndPlayingAnywayIsRemembered() throws Exception {
		Instance profile = profile("Needs a mod");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Builds a one-entry mod jar in memory whose fabric.mod.json depends on lantern, which
		// nothing else in the fresh mods folder provides.
		try (ZipOutputStream zip = new ZipOutputStream(jar)) {
			zip.putNextEntry(new ZipEntry("fabric.mod.json"));
			zip.write("{\"schemaVersion\":1,\"id\":\"needy\",\"version\":\"1.0.0\",\"depends\":{\"lantern\":\"*\"}}"
					.getBytes(StandardCharsets.UTF_8));
		}
		Files.write(InstancePaths.modsDir(profile.id()).resolve("needy.jar"), jar.toByteArray());
		Stand.fx(() -> {
			app.launch(profile, null);
			return null;
		});
		// The warning names the mod by its id and the missing dependency by a display name.
		Stand.until(60, () -> find(Label.class, l -> l.getText().equals("needy needs Lantern, which isn't installed")));
		Button play = Stand.until(60, () -> find(Button.class, b -> b.getText().equals("Play anyway")));
		Stand.fx(() -> {
			play.fire();
			return null;
		});
		Stand.until(60, () -> RunningInstanceManager.countRunning(profile.id()) == 1);
		List.copyOf(RunningInstanceManager.running()).stream()
				.filter(r -> r.instance().id().equals(profile.id())).forEach(RunningInstanceManager.RunningInstance::kill);

		// Remembered: after a clean run the warning counts as a false alarm.
		Doctor.onGameExit(profile, 0, 60_000, false, null, null);
		// After the exit recorded above for a run that played past the warning, check() must
		// report no issues at all.
		assertEquals(List.of(), Doctor.check(profile).issues());
	}

	private static Instance profile(String name) throws Exception {
		// Each profile is saved with 1024 passed to withSettings and gets an existing mods folder,
		// so a test can drop jars in at once.
		Instance i = InstanceStore.createNew(name, "1.21.1", InstanceIcon.builtin("grass")).withSettings(null, 1024, null);
		InstanceStore.save(i);
		Files.createDirectories(InstancePaths.modsDir(i.id()));
		return i;
	}

	/** The first visible node of this type that passes, in any open window. */
	private static <T extends Node> T find(Class<T> type, Predicate<T> test) {
		// Walks each showing window's scene graph breadth first; the window list is copied because
		// dialogs can open during the walk.
		for (Window w : List.copyOf(Window.getWindows())) {
			if (!w.isShowing() || w.getScene() == null) continue;
			Deque<Node> todo = new ArrayDeque<>(List.of(w.getScene().getRoot()));
			while (!todo.isEmpty()) {
				Node n = todo.poll();
				// Invisible nodes never match, and Labeled nodes with null text are skipped, so
				// predicates can call getText() without a null check.
				if (type.isInstance(n) && n.isVisible() && (!(n instanceof Labeled l) || l.getText() != null)
						&& test.test(type.cast(n))) return type.cast(n);
				// A ScrollPane's content is not among its children, so it is queued separately.
				if (n instanceof ScrollPane s && s.getContent() != null) todo.add(s.getContent());
				if (n instanceof Parent p) todo.addAll(p.getChildrenUnmodifiable());
			}
		}
		// Returning null when nothing matches lets callers keep polling until the node appears.
		return null;
	}
}
