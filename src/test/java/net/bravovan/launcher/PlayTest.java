/*
 * Plays games from the launcher window and checks what reaches the game. This covers the session
 * and memory flags in its log, libraries and natives on disk, the client mod update, log rolling,
 * stopping and killing, joining a server, refusing a damaged download, and the relaunches set off
 * by the pending mod-fix and world-join notes in the config folder. Each test makes its own
 * profile and starts it through app.launch or a note. runningOf then waits for exactly one running
 * game of it, and the test reads that game's log file. endGames kills every game after each test
 * and waits for the running list to empty, so each test's counts start at zero.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.instance.RunningInstanceManager.RunningInstance;
import net.bravovan.launcher.launch.GameDataPaths;
import net.bravovan.launcher.launch.UpdateService;
import net.bravovan.launcher.modrinth.ModrinthClient;
import net.bravovan.stubs.GameMeta;
import net.bravovan.stubs.Releases;

/** Play through the launcher's window: the stand-in game starts, runs, stops and relaunches. */
class PlayTest {
	private static LauncherApp app;
	private static Stage stage;
	/**
	 * Kept so the uuid and access token in the game's log can be compared with the session.
	 */
	private static MinecraftSession session;

	@BeforeAll
	static void open() throws Exception {
		// The stubs are set up before sign-in and before the app is opened.
		Stand.stub();
		Stand.quietChecks();
		Stand.signIn();
		session = AccountAuth.get().session();
		app = Stand.app();
		stage = (Stage) app.window();
	}

	@AfterEach
	void endGames() throws Exception {
		// Kills from a copy of the list, then waits until no game is left running.
		for (RunningInstance r : List.copyOf(RunningInstanceManager.running())) r.kill();
		Stand.until(60, () -> RunningInstanceManager.running().isEmpty());
	}

	private static Instance profile(String name, String mc, Integer min, Integer max, String jvmArgs) {
		// The copy that carries the memory and JVM settings is the one saved and returned.
		Instance i = InstanceStore.createNew(name, mc, InstanceIcon.builtin("grass")).withSettings(min, max, jvmArgs);
		InstanceStore.save(i);
		return i;
	}

	private static RunningInstance runningOf(String instanceId) throws Exception {
		// Waits for exactly one game of this profile, then returns that game.
		Stand.until(60, () -> RunningInstanceManager.countRunning(instanceId) == 1);
		return List.copyOf(RunningInstanceManager.running()).stream()
				.filter(r -> r.instance().id().equals(instanceId)).findFirst().orElseThrow();
	}

	/** The game's log once it has reached {@code line}. */
	private static String log(RunningInstance run, String line) throws Exception {
		// The log may not exist yet; read gives "" until it does, so the poll keeps waiting.
		Stand.until(60, () -> read(run.logFile()).contains(line));
		return read(run.logFile());
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}

	private static Node find(String selector, String text) throws Exception {
		// Only visible nodes match. A null text matches any node; otherwise a Label must contain
		// the text and a Button's text must equal it.
		return Stand.fx(() -> stage.getScene().getRoot().lookupAll(selector).stream()
				.filter(n -> n.isVisible() && (text == null || n instanceof Label l && l.getText().contains(text)
						|| n instanceof Button b && text.equals(b.getText())))
				.findFirst().orElse(null));
	}

	private static void launch(Instance profile, String server) throws Exception {
		Stand.fx(() -> {
			app.launch(profile, server);
			return null;
		});
	}

	private static long deadPid() throws Exception {
		// Runs "true" and waits for it, so the returned pid belongs to a process that has already
		// exited.
		Process p = new ProcessBuilder("true").start();
		p.waitFor();
		return p.pid();
	}

	@Test
	void playsAProfile() throws Exception {
		Instance profile = profile("Play", "1.21.11", 512, 1536, "-Dplay.test=yes");
		// Deleting the client jar makes this launch fetch it again.
		Files.deleteIfExists(GameDataPaths.clientJar("1.21.11"));
		// Play swaps the progress card in from the first launch on.
		assertTrue(Stand.fx(() -> {
			app.navigate("home");
			app.launch(profile, null);
			// Read in the same call as the launch, so visibility right after launch is what gets
			// checked.
			return stage.getScene().getRoot().lookup(".play-progress-track").getParent().isVisible();
		}));

		RunningInstance run = runningOf(profile.id());
		String log = log(run, "Ready");
		assertTrue(log.contains("Setting user: Builder"));
		// The uuid and token must appear side by side as "--uuid <uuid> --accessToken <token>".
		assertTrue(log.contains("--uuid " + session.uuid() + " --accessToken " + session.minecraftAccessToken()));
		// A minimum of 512 and a maximum of 1536 show up as -Xms512m and -Xmx1536m.
		assertTrue(log.contains("-Xms512m") && log.contains("-Xmx1536m") && log.contains("-Dplay.test=yes"));
		// The loader's profile builds on the game's version: both sets of libraries are there.
		assertTrue(log.contains("fabric-loader-0.19.5.jar") && log.contains("1.21.11.jar"));
		Path lwjgl = GameDataPaths.libraries().resolve("org/lwjgl/lwjgl/3.3.3");
		// Only the Linux natives of LWJGL are expected on disk; the Windows ones must be absent.
		assertTrue(Files.exists(lwjgl.resolve("lwjgl-3.3.3-natives-linux.jar")));
		assertFalse(Files.exists(lwjgl.resolve("lwjgl-3.3.3-natives-windows.jar")));
		assertTrue(Files.exists(GameDataPaths.root().resolve("assets/indexes/26.json")));
		// The running box lists a run titled after the profile.
		Stand.until(60, () -> find(".running-box", null) != null && find(".run-title", "Play") != null);
	}

	@Test
	void playPutsTheCurrentClientModIntoTheProfile() throws Exception {
		Instance profile = profile("Client mod", "1.21.10", null, null, null);
		Path mods = Files.createDirectories(InstancePaths.modsDir(profile.id()));
		// Puts the older client mod jar into the profile first.
		Files.write(mods.resolve("velo-client-1.0.0+1.21.10.jar"), Releases.file("v1.0.0", "velo-client-1.0.0+1.21.10.jar"));
		// The jar the updater fetched for the game version.
		byte[] jar = Releases.file("v1.1.0", "velo-client-1.1.0+1.21.10.jar");
		// The updater keeps its jar for a game version at gamejars/<version>.jar under updatesDir.
		Files.write(Files.createDirectories(UpdateService.updatesDir().resolve("gamejars")).resolve("1.21.10.jar"), jar);
		launch(profile, null);
		// The Mods line ends right after the new jar's name, so the old jar isn't listed with it.
		assertTrue(log(runningOf(profile.id()), "Ready").contains("Mods: velo-client-1.1.0+1.21.10.jar\n"));
		// The copy in the profile is byte for byte the updater's jar.
		assertArrayEquals(jar, Files.readAllBytes(mods.resolve("velo-client-1.1.0+1.21.10.jar")));
	}

	@Test
	void showsTheLogStopsAndKills() throws Exception {
		Instance profile = profile("Stubborn", "1.21.11", null, null, null);
		Files.createDirectories(InstancePaths.gameDir(profile.id()).resolve("logs"));
		// This marker file keeps the game running after Stop, which the one-second waitFor below
		// confirms.
		Files.writeString(InstancePaths.gameDir(profile.id()).resolve("stand-in-hang.txt"), "hang");
		Path last = Files.writeString(InstancePaths.gameDir(profile.id()).resolve("logs/latest.log"), "[10:00:00] [main/INFO]: Last run\n");
		// The rolled file is named after the old log's modified day in the local zone, as
		// <day>-1.log.gz.
		String day = LocalDate.ofInstant(Files.getLastModifiedTime(last).toInstant(), ZoneId.systemDefault()).toString();
		launch(profile, null);
		RunningInstance run = runningOf(profile.id());
		log(run, "Ready");
		// The last run's log is rolled aside the way the game rolls it.
		try (InputStream rolled = new GZIPInputStream(Files.newInputStream(last.resolveSibling(day + "-1.log.gz")))) {
			// The rolled file holds the old log's text, gzip-compressed.
			assertEquals("[10:00:00] [main/INFO]: Last run\n", new String(rolled.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The log view shows this run's Ready line.
		Stand.until(60, () -> find(".log-msg", "Ready") != null);
		// The view reads this run's log only.
		assertNull(find(".log-msg", "Last run"));

		Button stop = (Button) find(".run-stop", null);
		Stand.fx(() -> {
			stop.fire();
			return null;
		});
		log(run, "Stopping!");
		// The game is still alive one second after Stop.
		assertFalse(run.process().waitFor(1, TimeUnit.SECONDS));
		// The Kill button carries the danger-button class and the text Kill.
		Button kill = (Button) find(".danger-button", "Kill");
		assertNotNull(kill);
		Stand.fx(() -> {
			kill.fire();
			return null;
		});
		// Kill must end the process within 10 s.
		assertTrue(run.process().waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void playsIntoAServer() throws Exception {
		Instance profile = profile("Server", "1.21.11", null, null, null);
		launch(profile, "127.0.0.1:25565");
		RunningInstance run = runningOf(profile.id());
		// The running game keeps the address it was launched with.
		assertEquals("127.0.0.1:25565", run.serverAddress());
		assertTrue(log(run, "Connecting to").contains("Connecting to 127.0.0.1:25565"));
	}

	@Test
	void damagedDownloadFailsTheLaunch() throws Exception {
		Instance profile = profile("Damaged", "1.21.10", null, null, null);
		Files.deleteIfExists(GameDataPaths.clientJar("1.21.10"));
		// Makes GameMeta serve a damaged download until the finally block switches it back.
		GameMeta.tamper(true);
		try {
			launch(profile, null);
			DialogPane[] dialog = new DialogPane[1];
			// Any window may hold the dialog pane, so all are searched; the one-slot array lets
			// the lambda hand the pane out.
			Stand.until(60, () -> {
				for (Window w : List.copyOf(Window.getWindows())) {
					if (w.getScene() != null && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane d) dialog[0] = d;
				}
				return dialog[0] != null;
			});
			// Both texts are read in one fx call.
			String[] text = Stand.fx(() -> new String[] {dialog[0].getHeaderText(), dialog[0].getContentText()});
			assertEquals("Couldn't start the game", text[0]);
			assertTrue(text[1].contains("is damaged: its SHA-1 is"), text[1]);
			Stand.fx(() -> {
				((Button) dialog[0].lookupButton(ButtonType.OK)).fire();
				return null;
			});
			assertEquals(0, RunningInstanceManager.countRunning(profile.id()));
			// The damaged client jar is not kept.
			assertFalse(Files.exists(GameDataPaths.clientJar("1.21.10")));
		} finally {
			GameMeta.tamper(false);
		}
	}

	@Test
	void modFixChosenInGameRelaunchesOntoTheServer() throws Exception {
		Instance profile = profile("Fix", "1.21.1", null, null, null);
		Path mods = InstancePaths.modsDir(profile.id());
		Files.createDirectories(mods);
		Files.writeString(mods.resolve("broken.jar"), "broken");
		JsonObject note = new JsonObject();
		note.addProperty("at", System.currentTimeMillis());
		// The note carries the pid of a process that has already exited.
		note.addProperty("pid", deadPid());
		note.addProperty("gameDir", InstancePaths.gameDir(profile.id()).toString());
		JsonArray remove = new JsonArray();
		remove.add("broken.jar");
		note.add("remove", remove);
		JsonArray add = new JsonArray();
		JsonObject lantern = new JsonObject();
		lantern.addProperty("modrinth", "lantern");
		add.add(lantern);
		note.add("add", add);
		note.addProperty("server", "127.0.0.1:25565");
		Files.createDirectories(VeloPaths.config());
		// No launch call follows: writing this note is what starts the game, which runningOf then
		// waits for.
		Files.writeString(VeloPaths.config().resolve("pending-mod-fix.json"), note.toString());

		RunningInstance run = runningOf(profile.id());
		assertEquals("127.0.0.1:25565", run.serverAddress());
		assertFalse(Files.exists(mods.resolve("broken.jar")));
		try (var files = Files.list(mods)) {
			// Exactly one jar besides the client mod remains: the one added for lantern.
			assertEquals(1, files.map(p -> p.getFileName().toString())
					.filter(n -> n.endsWith(".jar") && !n.startsWith("velo-client-")).count());
		}
	}

	@Test
	void worldJoinRelaunchesWithTheHostsMods() throws Exception {
		// Older "World: Friend" profiles are deleted, so findFirst below finds the one this note
		// creates.
		InstanceStore.loadAll().stream().filter(i -> i.name().equals("World: Friend")).forEach(InstanceStore::delete);
		ModrinthClient.VersionFile lantern = ModrinthClient.versions("lantern", "1.21.1", "mod", "fabric")
				.getFirst().primaryFile().orElseThrow();
		JsonObject note = new JsonObject();
		note.addProperty("relaunch", true);
		note.addProperty("at", System.currentTimeMillis());
		note.addProperty("pid", deadPid());
		note.addProperty("version", "1.21.1");
		note.addProperty("hostName", "Friend");
		note.addProperty("world", "Castle");
		JsonArray mods = new JsonArray();
		JsonObject mod = new JsonObject();
		mod.addProperty("id", "lantern");
		mod.addProperty("file", "lantern.jar");
		mod.addProperty("sha1", lantern.sha1());
		mods.add(mod);
		note.add("mods", mods);
		Files.createDirectories(VeloPaths.config());
		// As above, the note alone starts the game; its profile is named "World: " plus hostName.
		Files.writeString(VeloPaths.config().resolve("pending-world-join.json"), note.toString());

		Stand.until(60, () -> List.copyOf(RunningInstanceManager.running()).stream()
				.anyMatch(r -> r.instance().name().equals("World: Friend")));
		Instance world = InstanceStore.loadAll().stream().filter(i -> i.name().equals("World: Friend")).findFirst().orElseThrow();
		assertTrue(Files.exists(InstancePaths.modsDir(world.id()).resolve("lantern.jar")));
	}

	@Test
	void modNeedingExactlyJava21GetsTheDownloadedRuntime() throws Exception {
		Instance profile = profile("Old Java", "1.21.1", null, null, null);
		Path mods = InstancePaths.modsDir(profile.id());
		Files.createDirectories(mods);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(jar)) {
			zip.putNextEntry(new ZipEntry("fabric.mod.json"));
			// The mod's fabric.mod.json depends on java "21" exactly.
			zip.write("{\"schemaVersion\":1,\"id\":\"oldjava\",\"version\":\"1.0.0\",\"depends\":{\"java\":\"21\"}}"
					.getBytes(StandardCharsets.UTF_8));
		}
		Files.write(mods.resolve("oldjava.jar"), jar.toByteArray());
		Path runtime = VeloPaths.sharedRoot().resolve("runtimes/java-runtime-delta");
		// Removing the completion marker means the runtime must be fetched again, and the marker's
		// return is then checked.
		Files.deleteIfExists(runtime.resolve(".velo-complete"));

		launch(profile, null);
		log(runningOf(profile.id()), "Ready");
		assertTrue(Files.exists(runtime.resolve(".velo-complete")));
		// The launcher log records that Java 21 was chosen.
		assertTrue(read(VeloPaths.logs().resolve("launcher.log")).contains("Java 21, "));
	}
}
