/*
 * Tests the servers page against the StubServer: live partner pings, joining a partner whose mod
 * rules force a dialog, and joining or asking to join friends' worlds. One launcher window is
 * opened for the whole class. Each test picks a fresh profile where it launches, navigates with
 * show, and finds and fires buttons on the FX thread. After each test every running game is killed
 * and the home page is shown, so the next test's runningOf starts from no running games.
 */
package net.bravovan.launcher;

import static net.bravovan.launcher.Stand.all;
import static net.bravovan.launcher.Stand.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.instance.RunningInstanceManager.RunningInstance;
import net.bravovan.launcher.social.Friends;
import net.bravovan.launcher.social.StoreApi;

/** The servers page: partner servers pinged live, a partner joined past its mod rules, hosted worlds. */
class ServersTest {
	private static LauncherApp app;
	private static Window stage;

	@BeforeAll
	static void open() throws Exception {
		Friends.signIn();
		Stand.quietChecks();
		app = Stand.app();
		stage = app.window();
	}

	@AfterEach
	void back() throws Exception {
		// Kills from a copy, so the loop never walks the live collection while entries leave it.
		for (RunningInstance r : List.copyOf(RunningInstanceManager.running())) r.kill();
		// Waits for the kills to take effect, up to 30 seconds, before the next test starts.
		Stand.until(30, () -> RunningInstanceManager.running().isEmpty());
		show("home");
	}

	@Test
	void listsPartnerServersLiveAndAnUnreachableOneAsOffline() throws Exception {
		show("servers");
		// card waits up to 30 seconds for the card itself; the ping result can arrive later, so
		// the label and icon checks poll separately.
		Node isles = card("Sky Isles");
		// The stand-in game server answers the ping with 7 players and its icon.
		Stand.until(30, () -> labels(isles).contains("7 playing") && all(isles).stream().anyMatch(n -> n instanceof ImageView));
		Node keep = card("Old Keep");
		// A card that never gets a ping answer must reach Offline rather than stay without a
		// status.
		Stand.until(30, () -> labels(keep).contains("Offline"));
	}

	@Test
	void joiningAPartnerChecksItsRulesThenPlaysIntoIt() throws Exception {
		// pick makes this profile the switcher's choice, so the Join below launches it.
		Instance profile = pick("Rules");
		Path mods = InstancePaths.modsDir(profile.id());
		Files.createDirectories(mods);
		// The jar holds only a fabric.mod.json with id freecam and name Freecam, which is enough
		// for the rules dialog to list it as "•  Freecam".
		Files.write(mods.resolve("freecam.jar"), modJar("freecam", "Freecam"));
		show("servers");
		// Several cards have a Join button, so cardOf climbs to the button's partner-card and only
		// the Sky Isles one passes.
		Button join = find(Button.class, b -> "Join".equals(b.getText()) && labels(cardOf(b)).contains("Sky Isles"));
		fire(join);

		DialogPane rules = find(DialogPane.class, d -> labels(d).contains("Sky Isles doesn't allow some of your mods"));
		List<String> listed = Stand.fx(() -> labels(rules));
		// The listed texts are passed as the failure message, so a failed run shows what the
		// dialog actually listed.
		assertTrue(listed.contains("•  Freecam") && listed.contains("•  Sodium"), listed.toString());
		// The dialog's button is found through its ButtonType's text, since lookupButton needs the
		// type, not the label.
		fire(Stand.fx(() -> (Button) rules.lookupButton(rules.getButtonTypes().stream()
				.filter(t -> t.getText().equals("Turn them off & play")).findFirst().orElseThrow())));

		RunningInstance run = runningOf(profile.id());
		String address = System.getProperty("velo.partnerServer");
		assertEquals(address, run.serverAddress());
		// read gives an empty string until the log exists, so the wait keeps polling instead of
		// throwing.
		Stand.until(30, () -> read(run.logFile()).contains("--quickPlayMultiplayer " + address));
		// The rules step keeps the mod, renamed with a .disabled suffix rather than deleted.
		assertTrue(Files.exists(mods.resolve("freecam.jar.disabled")));
	}

	@Test
	void joinsAFriendsWorldAndAsksToJoinOneThatAsksFirst() throws Exception {
		Instance profile = pick("World");
		show("servers");
		fire(find(Button.class, b -> "Join".equals(b.getText()) && labels(cardOf(b)).contains("Friend's Farm")));
		RunningInstance run = runningOf(profile.id());
		// The expected address comes from asking StoreApi for the same world id, so no StubServer
		// port is written into the test.
		assertEquals(StoreApi.joinWorld("w-farm").get("address").getAsString(), run.serverAddress());
		Stand.until(30, () -> read(run.logFile()).contains("Connecting to " + run.serverAddress()));

		// The launch opened the running game's page.
		show("servers");
		Button ask = find(Button.class, b -> "Ask to join".equals(b.getText()) && labels(cardOf(b)).contains("Friend's Island"));
		fire(ask);
		// Polls the same Button instance found above, so its own text has to change to "Asked the
		// host".
		Stand.until(30, () -> ask.getText().equals("Asked the host"));
	}

	/** A new profile on 1.21.1, picked in the home page's switcher as the one to play. */
	private static Instance pick(String name) throws Exception {
		// The switcher entry's text is the name, two spaces, a middle dot, two spaces, then the
		// version, e.g. "World x  ·  1.21.1" for a profile named "World x".
		Instance profile = InstanceStore.createNew(name + " " + UUID.randomUUID(), "1.21.1", InstanceIcon.builtin("grass"));
		show("home");
		// The switcher has to be opened first so its profile entries exist for the next find.
		fire(find(Button.class, b -> b.getStyleClass().contains("home-switcher")));
		fire(find(Button.class, b -> (profile.name() + "  ·  " + profile.mcVersion()).equals(b.getText())));
		return profile;
	}

	private static void show(String page) throws Exception {
		Stand.fx(() -> {
			app.navigate(page);
			return null;
		});
	}

	private static void fire(Button button) throws Exception {
		Stand.fx(() -> {
			button.fire();
			return null;
		});
	}

	/** The partner or world card the button is on. */
	private static Node cardOf(Node n) {
		while (n != null && !n.getStyleClass().contains("partner-card")) n = n.getParent();
		// Returns null when no ancestor has the partner-card class, which labels turns into an
		// empty list.
		return n;
	}

	private static Node card(String name) throws Exception {
		return find(Node.class, n -> n.getStyleClass().contains("partner-card") && labels(n).contains(name));
	}

	private static List<String> labels(Node node) {
		// Without this guard a Join button outside every card would throw inside find's predicate,
		// ending that whole scan, and every poll would fail until the timeout.
		if (node == null) return List.of();
		return all(node).stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).toList();
	}

	private static RunningInstance runningOf(String id) throws Exception {
		// Waits for exactly one run of the profile; none, or a second launch, keeps it waiting.
		Stand.until(30, () -> RunningInstanceManager.countRunning(id) == 1);
		return List.copyOf(RunningInstanceManager.running()).stream().filter(r -> r.instance().id().equals(id)).findFirst().orElseThrow();
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			// Any read failure, such as a log not yet created, counts as no text.
			return "";
		}
	}

	/** A mod jar with just its fabric.mod.json. */
	static byte[] modJar(String id, String name) throws Exception {
		// Builds the jar in memory; closing the ZipOutputStream at the end of the try finishes the
		// archive before toByteArray reads it.
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(jar)) {
			zip.putNextEntry(new ZipEntry("fabric.mod.json"));
			// The id and name are spliced into the JSON unescaped, so they must contain no quotes
			// or backslashes.
			zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"version\":\"1.0.0\"}")
					.getBytes(StandardCharsets.UTF_8));
		}
		return jar.toByteArray();
	}
}
