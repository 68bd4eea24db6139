/*
 * Shared test harness that starts the StubServer once per JVM and copies its properties into
 * system properties. It prepares the launcher's config so the launcher opens straight on home, and
 * starts JavaFX and a single LauncherApp lazily. fx is the bridge every test uses to run code on
 * the FX thread and get its result back, and until polls a check through fx. One find searches
 * under a given root at once; the other waits across every showing window owned by the launcher's
 * window. app() calls stub() first, so the launcher sees the velo.* properties, and find(Class,
 * Predicate) needs app() to have run.
 */
package net.bravovan.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.stubs.StubServer;

/** Test support: the stand-in servers (once per test run), calls on the FX thread, finding nodes. */
public final class Stand {
	/**
	 * The stub, the fx flag and the app are each set once and guarded by the Stand.class lock,
	 * which the synchronized statics and fx share.
	 */
	private static StubServer stub;
	/**
	 * Platform.startup may run only once per JVM, so this flag makes later fx calls skip it.
	 */
	private static boolean fx;
	private static LauncherApp app;

	private Stand() {}

	/** Starts the stand-ins on free ports and points the launcher's velo.* settings at them. */
	public static synchronized StubServer stub() throws Exception {
		if (stub == null) {
			stub = StubServer.start(0);
			stub.props().forEach(System::setProperty);
			// Sign-ins in tests are approved for the seed player without the verification page.
			net.bravovan.stubs.Accounts.approveOnPoll(true);
			// Tests take the seed player for a new one, no OG; the OG test says when he was first seen.
			net.bravovan.stubs.Store.firstSeen(net.bravovan.stubs.Accounts.PLAYER, System.currentTimeMillis());
			// The test home stands for a launcher set up before: no tour, no question about the menus.
			java.nio.file.Files.createDirectories(net.bravovan.launcher.data.VeloPaths.config());
			java.nio.file.Files.writeString(net.bravovan.launcher.data.VeloPaths.config().resolve("launcher-tour-done"), "0");
			net.bravovan.launcher.ui.ScreenStyleChoice.save(true);
			// No mod jar fetched yet, on a second run as on the first: the release's jars are new to the launcher.
			delete(net.bravovan.launcher.launch.UpdateService.updatesDir().resolve("gamejars"));
		}
		return stub;
	}

	/** Deletes the folder and all in it, if it is there. */
	public static void delete(Path dir) throws Exception {
		// A missing folder is left alone rather than treated as an error.
		if (!Files.exists(dir)) return;
		try (var walk = Files.walk(dir)) {
			// Reverse path order puts every file and subfolder before its parent, e.g. dir/a/b
			// before dir/a before dir, so each folder is empty when Files.delete reaches it.
			for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
		}
	}

	/** True once the launcher's window runs in this test JVM. */
	static synchronized boolean started() {
		return app != null;
	}

	/** The launcher's main window, started once per test run (after the stand-ins). */
	public static synchronized LauncherApp app() throws Exception {
		stub();
		if (app == null) {
			// The Stage is created and started inside fx because JavaFX stages must be built on
			// the FX thread.
			app = fx(() -> {
				LauncherApp a = new LauncherApp();
				a.start(new javafx.stage.Stage());
				return a;
			});
			// The splash plays first and opens the home page when it's done.
			long end = System.currentTimeMillis() + 20_000;
			// Keeps waiting while #page-home is missing or the root still has more than one child
			// over it; after 20 seconds it throws IllegalStateException.
			while (fx(() -> ((javafx.stage.Stage) app.window()).getScene().lookup("#page-home") == null
					|| ((javafx.stage.Stage) app.window()).getScene().getRoot().getChildrenUnmodifiable().size() > 1)) {
				if (System.currentTimeMillis() > end) throw new IllegalStateException("the launcher didn't open");
				Thread.sleep(100);
			}
		}
		// Tests that close every window hide it too.
		fx(() -> {
			((javafx.stage.Stage) app.window()).show();
			return null;
		});
		return app;
	}

	/** Signs the seed player in through the sign-in stand-in and opens the backend session. */
	public static void signIn() throws Exception {
		stub();
		var auth = net.bravovan.launcher.auth.AccountAuth.get();
		try {
			net.bravovan.launcher.social.LauncherSocial.connect(auth.session());
		} catch (java.io.IOException staleAccount) {
			// kept from an earlier run's stand-in, which is gone
			auth.signOut();
		}
		// A session is missing on a first run or after the signOut above; the sign-in waits at
		// most 20 seconds, and get throws TimeoutException past that.
		if (auth.session() == null) {
			auth.startSignIn().result().get(20, TimeUnit.SECONDS);
			net.bravovan.launcher.social.LauncherSocial.connect(auth.session());
		}
	}

	/**
	 * Waits up to {@code seconds}, checking on the FX thread, until the check gives something other
	 * than null or false (a check that throws counts as not yet).
	 */
	public static <T> T until(int seconds, Callable<T> check) throws Exception {
		// The 1000L makes the product a long before it is added to the clock.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Only RuntimeException counts as not yet; a checked exception or an AssertionError
			// from the check passes through fx and ends the wait.
			T value = fx(() -> {
				try {
					return check.call();
				} catch (RuntimeException e) {
					return null;
				}
			});
			// Boolean.FALSE.equals lets a Boolean check finish only on true, while any other
			// non-null value is returned as the result, e.g. the node find looks for.
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			// The check runs before the deadline is tested, so even a zero-second wait tries it
			// once.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/** Play without Instant Play and without the PC check's warnings, which depend on the machine running the tests. */
	public static void quietChecks() {
		LauncherSettings.Data settings = LauncherSettings.get();
		settings.instantPlay = false;
		// Replaces any earlier list with these exact check names rather than adding to it.
		settings.silencedChecks = new ArrayList<>(List.of("Memory", "Swap", "Page file", "Disk space", "Already running"));
		LauncherSettings.save(settings);
	}

	/** The node and everything under it, into scroll panes' content too, depth first. */
	public static List<Node> all(Node node) {
		// The node itself comes first, and a ScrollPane's content is listed before the pane's own
		// children.
		List<Node> out = new ArrayList<>(List.of(node));
		if (node instanceof ScrollPane s && s.getContent() != null) out.addAll(all(s.getContent()));
		if (node instanceof Parent p) for (Node child : p.getChildrenUnmodifiable()) out.addAll(all(child));
		return out;
	}

	/** The first node of the type under root that passes the test, breadth first, into scroll panes too. */
	public static <T> T find(Node root, Class<T> type, Predicate<T> test) {
		// Breadth first through a list used as a queue; unlike the window-wide find it doesn't
		// wait or check visibility, and returns null when nothing matches.
		List<Node> todo = new ArrayList<>(List.of(root));
		while (!todo.isEmpty()) {
			Node n = todo.removeFirst();
			if (type.isInstance(n) && test.test(type.cast(n))) return type.cast(n);
			if (n instanceof Parent p) todo.addAll(p.getChildrenUnmodifiable());
			if (n instanceof ScrollPane s && s.getContent() != null) todo.add(s.getContent());
		}
		return null;
	}

	/** The first visible node of this type that passes, in the launcher's window and what it opened, waiting up to 30 s. */
	public static <T extends Node> T find(Class<T> type, Predicate<T> test) throws Exception {
		// Needs app() to have run, since app is read directly here.
		Window main = app.window();
		return until(30, () -> {
			for (Window w : Window.getWindows()) {
				Window owner = w;
				// Climbs owners, through getOwnerWindow for popups and getOwner for stages, until
				// it reaches the main window or null; any other window kind stops at null and is
				// skipped, while the main window itself passes at once.
				while (owner != null && owner != main)
					owner = owner instanceof PopupWindow p ? p.getOwnerWindow() : owner instanceof Stage s ? s.getOwner() : null;
				if (!w.isShowing() || w.getScene() == null || owner != main) continue;
				for (Node n : all(w.getScene().getRoot()))
					if (type.isInstance(n) && n.isVisible() && test.test(type.cast(n))) return type.cast(n);
			}
			return null;
		});
	}

	/** Runs the call on the FX thread and waits for its result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		synchronized (Stand.class) {
			if (!fx) {
				// setImplicitExit(false) keeps the FX thread alive after the last window closes,
				// so later tests can still use fx.
				Platform.startup(() -> {});
				Platform.setImplicitExit(false);
				fx = true;
			}
		}
		// A call already on the FX thread runs directly, because queuing it and then waiting on it
		// would deadlock.
		if (Platform.isFxApplicationThread()) return call.call();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// Fails with TimeoutException after 30 seconds; an exception from the call comes back
		// wrapped in ExecutionException.
		return result.get(30, TimeUnit.SECONDS);
	}
}
