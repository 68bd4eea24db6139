/*
 * Checks UpdateService against the releases served in tests: mod jars for every game version, a
 * launcher update that is downloaded, staged and restarted into, and the test channel. packaged()
 * makes the process look like an installed app by pointing jpackage.app-path at a shell script.
 * The cleanup after each test clears that property, turns the test channel off and stops Releases
 * from damaging downloads, so no test leaks into the next.
 */
package net.bravovan.launcher.launch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.Stand;
import net.bravovan.stubs.Releases;

/** Launcher and mod-jar updates from the stand-in's releases. */
class UpdateServiceTest {

    @BeforeAll
    static void stub() throws Exception {
        Stand.stub();
    }

    @AfterEach
    void unpackaged() {
        System.clearProperty("jpackage.app-path");
        UpdateService.testChannel = false;
        Releases.damageNext(0);
    }

    /** Pretends to be the installed launcher: the "app" is a script that writes down how it was started. */
    private static Path packaged() throws Exception {
        Path dir = Files.createDirectories(Path.of(System.getProperty("user.home"), "installed"));
        Path started = dir.resolve("started.txt");
        // Any old started.txt is removed first, because the launcher test waits for this file to
        // appear.
        Files.deleteIfExists(started);
        Path app = dir.resolve("launcher");
        // The script writes its arguments into started.txt, which shows how the launcher was
        // restarted.
        Files.writeString(app, "#!/bin/sh\necho \"$@\" > '" + started + "'\n");
        app.toFile().setExecutable(true);
        System.setProperty("jpackage.app-path", app.toString());
        return started;
    }

    @Test
    void modJarsUpdateForEveryGameVersionOnce() throws Exception {
        // With no game jars on disk, every game version needs one.
        Stand.delete(UpdateService.gameJarsDir());
        UpdateService.Release release = UpdateService.check();
        assertEquals("1.1.0", release.version());
        // Comparing with List.copyOf also checks that the assets come in the same order as
        // GameVersion.values().
        assertEquals(Arrays.stream(GameVersion.values()).map(GameVersion::id).toList(), List.copyOf(release.modAssets().keySet()));

        UpdateService.installModUpdates(release, status -> {});
        for (GameVersion game : GameVersion.values()) {
            assertArrayEquals(Releases.file("v1.1.0", "velo-client-1.1.0+" + game.id() + ".jar"), GameJars.currentBytes(game.id()));
        }
        // What was fetched isn't offered again.
        assertTrue(UpdateService.check().modAssets().isEmpty());
    }

    @Test
    void launcherUpdateIsCheckedStagedAndRelaunchedInto() throws Exception {
        Path started = packaged();
        Stand.delete(AppUpdate.root());
        Files.createDirectories(UpdateService.updatesDir());
        // The log is read now so that only lines written during this install are searched later.
        String logBefore = Files.exists(UpdateService.logFile()) ? Files.readString(UpdateService.logFile()) : "";
        UpdateService.Release release = UpdateService.check();
        assertTrue(release.launcherNewer());
        assertEquals("launcher-1.1.0-app-" + AppUpdate.platform() + ".zip", release.appZip().name());

        // The first copy arrives damaged: the hash check throws it away and fetches it again.
        Releases.damageNext(1);
        // The install still succeeds after the retried download, and the log keeps the checksum
        // mismatch from the first copy.
        assertTrue(UpdateService.runInstallerTracked(release, status -> {}, t -> {}));
        assertTrue(Files.readString(UpdateService.logFile()).substring(logBefore.length())
                .contains("Checksum mismatch for " + release.appZip().name()));
        assertTrue(AppUpdate.isStaged("1.1.0"));
        try (JarInputStream jar = new JarInputStream(Files.newInputStream(AppUpdate.root().resolve("1.1.0/launcher.jar")))) {
            assertEquals("1.1.0", jar.getManifest().getMainAttributes().getValue("Implementation-Version"));
        }

        // The installed launcher starts again, told to wait for this one to end.
        for (int i = 0; i < 100 && !Files.exists(started); i++) Thread.sleep(100);
        // The restart runs in another process, so the file is polled for up to 100 times 100 ms
        // before its contents are compared.
        assertEquals("--after-update " + ProcessHandle.current().pid(), Files.readString(started).strip());
        // ...and hops into the unpacked version, which doesn't hop again.
        List<String> hop = AppUpdate.hopCommand(new String[] {"--after-update", "42"});
        assertTrue(hop.contains("-Dvelo.appHop=1.1.0"));
        assertTrue(hop.contains(AppUpdate.root().resolve("1.1.0").toAbsolutePath() + "/*"));
        // The hop command ends with the main class followed by the arguments it was given,
        // unchanged.
        assertEquals(List.of("net.bravovan.launcher.LauncherApp", "--after-update", "42"), hop.subList(hop.size() - 3, hop.size()));
        System.setProperty("velo.appHop", "1.1.0");
        try {
            // The property is cleared in finally, so later tests see no hop even if this check
            // fails.
            assertNull(AppUpdate.hopCommand(new String[0]));
        } finally {
            System.clearProperty("velo.appHop");
        }

        // This process is still the old version: the next start of it would say so.
        assertTrue(UpdateService.afterRestart().startsWith("The update to 1.1.0 didn't install"));
        // The staged version is deleted so other tests don't find it.
        Stand.delete(AppUpdate.root());
    }

    @Test
    void testChannelBuildsCountAsNewer() throws Exception {
        packaged();
        UpdateService.testChannel = true;
        UpdateService.Release release = UpdateService.check();
        assertEquals("1.2.0", release.version());
        assertTrue(release.launcherNewer());
        // compare gives a positive number when the first version is newer than the running
        // AppVersion.VERSION.
        assertTrue(UpdateService.compare(release.version(), AppVersion.VERSION) > 0);
    }
}
