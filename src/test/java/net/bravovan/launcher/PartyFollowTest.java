/*
 * Runs one whole party-follow session against the Friends stub. The player joins a friend's party,
 * accepts the leader's mod list so the profile's own jar is swapped for the shared one, follows
 * the leader's launch into a running game, and gets its own mods back after leaving. Each party
 * event is sent through Friends.call and answered by pressing a button in the dialog it opens,
 * which is found by title and by the launcher stage as owner. The finally block leaves the party,
 * closes the party dialogs and stops any game of this profile.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.instance.RunningInstanceManager.RunningInstance;
import net.bravovan.launcher.modrinth.ModrinthClient;
import net.bravovan.launcher.social.Friends;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.stubs.Accounts;

/** The launcher's player follows the friend's party: the friend's mods, then the friend's launch. */
class PartyFollowTest {
	/**
	 * Titles of every dialog the party flow opens; they are closed both before the run and after
	 * it.
	 */
	private static final String[] DIALOGS = {"Party invite", "Use the leader's mods?", "Launch together"};

	@Test
	void aMemberTakesTheLeadersModsAndFollowsTheLaunch() throws Exception {
		LauncherApp app = Stand.app();
		Stage stage = (Stage) app.window();
		Stand.signIn();
		Friends.signIn();
		Stand.quietChecks();
		LauncherSettings.Data settings = LauncherSettings.get();
		// Following launches is switched on and saved before any party event arrives.
		settings.partyFollowLaunches = true;
		LauncherSettings.save(settings);
		// Dialogs left by other tests are closed, so answer presses a button in a dialog from this
		// run.
		for (String title : DIALOGS) dismiss(title);
		// A random suffix keeps repeated runs from clashing over the profile name.
		Instance profile = InstanceStore.createNew("Follower " + UUID.randomUUID(), "1.21.1", InstanceIcon.builtin("grass"));
		Path mods = InstancePaths.modsDir(profile.id());
		Files.createDirectories(mods);
		// mine.jar marks the player's own mod: it must be gone while the leader's mods are in use
		// and back after leaving.
		Files.writeString(mods.resolve("mine.jar"), "mine");
		// The profile is picked before the launch event, so the followed launch runs this profile.
		pick(stage, app, profile);
		try {
			JsonObject invite = new JsonObject();
			// The invite targets the signed-in player; the party is created from the friend's side
			// first.
			invite.addProperty("uuid", Accounts.PLAYER);
			Friends.call("/v1/party/create", new JsonObject());
			Friends.call("/v1/party/invite", invite);
			answer(stage, "Party invite", "Join party");
			// Two members means the leader and the player.
			Friends.await(() -> LauncherSocial.party() != null && LauncherSocial.party().getAsJsonArray("members").size() == 2);

			// The real sha1 and url of the first version's primary file are shared, so the
			// launcher can fetch and check lantern.jar.
			ModrinthClient.VersionFile lantern = ModrinthClient.versions("lantern", "1.21.1", "mod", "fabric")
					.getFirst().primaryFile().orElseThrow();
			JsonObject mod = new JsonObject();
			mod.addProperty("file", "lantern.jar");
			mod.addProperty("sha1", lantern.sha1());
			mod.addProperty("url", lantern.url());
			JsonObject sync = new JsonObject();
			sync.addProperty("profile", "Friend's pack");
			sync.addProperty("mcVersion", "1.21.1");
			sync.add("mods", new JsonArray());
			sync.getAsJsonArray("mods").add(mod);
			JsonObject share = new JsonObject();
			share.add("sync", sync);
			// The shared body is {sync: {profile, mcVersion, mods: [{file, sha1, url}]}}.
			Friends.call("/v1/party/sync", share);
			answer(stage, "Use the leader's mods?", "Switch my mods");
			// Both must hold: the leader's jar arrived and the player's own jar was moved out.
			Stand.until(60, () -> Files.exists(mods.resolve("lantern.jar")) && !Files.exists(mods.resolve("mine.jar")));
			// Closes the dialog in case it stays open after the switch.
			dismiss("Use the leader's mods?");

			Friends.call("/v1/party/launch", new JsonObject());
			answer(stage, "Launch together", "Launch now");
			// Exactly one running game of this profile shows the launch was followed.
			Stand.until(60, () -> RunningInstanceManager.countRunning(profile.id()) == 1);

			// partyLeave gives a future whose result must be null.
			assertNull(LauncherSocial.partyLeave().get());
			// After leaving, mine.jar is restored and lantern.jar removed.
			Stand.until(60, () -> Files.exists(mods.resolve("mine.jar")));
			assertFalse(Files.exists(mods.resolve("lantern.jar")));
		} finally {
			Friends.call("/v1/party/leave", new JsonObject());
			for (String title : DIALOGS) dismiss(title);
			// Iterates over a copy, since stopping a game may change the running list.
			for (RunningInstance run : List.copyOf(RunningInstanceManager.running())) {
				if (!run.instance().id().equals(profile.id())) continue;
				run.stop();
				// Each stopped game must exit within 20 s.
				assertTrue(run.process().waitFor(20, TimeUnit.SECONDS));
			}
		}
	}

	/** Makes the profile the one Play launches, through the home page's switcher. */
	private static void pick(Stage stage, LauncherApp app, Instance profile) throws Exception {
		Stand.fx(() -> {
			// The home page's switcher button opens the list of profiles to pick from.
			app.navigate("home");
			((Button) stage.getScene().lookup(".home-switcher")).fire();
			return null;
		});
		// An entry's text is the name, two spaces, a middle dot, two spaces, then the version,
		// e.g. "Follower <uuid>  ·  1.21.1".
		String text = profile.name() + "  \u00b7  " + profile.mcVersion();
		// The entries can be in any showing window, so the wait looks over all of them.
		Stand.until(60, () -> buttons().stream().anyMatch(b -> text.equals(b.getText())));
		Stand.fx(() -> {
			buttons().stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire();
			return null;
		});
	}

	private static List<Button> buttons() {
		// Collects every Button under the roots of all showing windows.
		return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null)
				.flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
				.filter(n -> n instanceof Button).map(Button.class::cast).toList();
	}

	/** Presses the button of the launcher's dialog with the title, once it shows. */
	private static void answer(Stage stage, String title, String button) throws Exception {
		// Waits for the dialog first; the press then throws if no button has that text.
		Stand.until(60, () -> dialog(stage, title) != null);
		Stand.fx(() -> {
			dialog(stage, title).getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
					.filter(b -> button.equals(b.getText())).findFirst().orElseThrow().fire();
			return null;
		});
	}

	private static Stage dialog(Stage owner, String title) {
		// The owner check keeps this to dialogs opened on the launcher's stage.
		return Window.getWindows().stream().filter(w -> w instanceof Stage s && w.isShowing()
				&& title.equals(s.getTitle()) && s.getOwner() == owner).map(Stage.class::cast).findFirst().orElse(null);
	}

	/** Closes every open dialog with the title without an answer (left open by other tests). */
	private static void dismiss(String title) throws Exception {
		Stand.fx(() -> {
			for (Window w : List.copyOf(Window.getWindows())) {
				// Hides from a copied list, since hiding changes Window.getWindows; owner is not
				// checked, so dialogs owned by any window are closed.
				if (w instanceof Stage s && w.isShowing() && title.equals(s.getTitle())) s.hide();
			}
			return null;
		});
	}
}
