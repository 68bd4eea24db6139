package net.bravovan.launcher.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.application.Platform;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.social.TesterApi;

/**
 * Tester channel (developer builds only - gated by {@link AppVersion#DEV}):
 * checks for a newer tester build and unpacks its app ZIP so it starts with
 * the next launch. There is no user prompt.
 */
public final class TesterUpdate {
    private TesterUpdate() {}

    public record Result(JsonObject newest, boolean newer, boolean ready, String problem) {}

    /**
     * Written by check() and read by readyVersion(), possibly on different threads.
     */
    private static volatile String installed;

    /** Already-downloaded target version, or null. */
    public static String readyVersion() { return installed; }

    /**
     * Full flow: builds() fetch -> if newer than the running version,
     * download the app ZIP for this platform -> unpack.
     * Calls back via {@code status} (step text) and {@code progress} (download).
     * {@code ready=true} means the new version is unpacked and starts with the
     * next launch. {@code problem} is "not-tester" (dev build but no tester
     * account), another message describing the trouble, or null.
     */
    public static Result check(Consumer<String> status, Consumer<Double> progress) {
        if (!AppVersion.DEV) return new Result(null, false, false, "Not a tester build");
        JsonArray builds;
        try {
            builds = TesterApi.builds();
        } catch (TesterApi.TesterError e) {
            // Only HTTP 404 means no tester account; any other status passes its message on.
            return new Result(null, false, false, e.status == 404 ? "not-tester" : e.getMessage());
        }
        if (builds.isEmpty()) return new Result(null, false, false, null);
        // The first entry is taken as the newest, which depends on the server's order.
        JsonObject newest = builds.get(0).getAsJsonObject();
        String target = newest.get("version").getAsString();
        // An equal or older build means there is nothing to install.
        if (UpdateService.compare(target, AppVersion.VERSION) <= 0)
            return new Result(newest, false, false, null); // this tester launcher is current
        // Already out? Only full unpacks count - a half-extracted
        // tree misses launcher.jar and must be redone.
        if (target.equals(installed) || Files.isRegularFile(
                AppUpdate.root().resolve(target).resolve("launcher.jar")))
            { installed = target; return new Result(newest, true, true, null); }

        // Find the app ZIP for this platform inside the build.
        String suffix = "-app-" + AppUpdate.platform() + ".zip";
        String zip = null; long zipSize = 0;
        for (JsonElement f : newest.getAsJsonArray("files")) {
            String name = f.getAsJsonObject().get("name").getAsString();
            // If several files match the suffix, the last one wins, together with its size.
            if (name.endsWith(suffix)) { zip = name; zipSize = f.getAsJsonObject().get("size").getAsLong(); }
        }
        if (zip == null)
            return new Result(newest, true, false, "This build isn't out for "
                    + AppUpdate.platform() + " yet");
        try {
            Path zipPath = UpdateService.updatesDir().resolve(zip);
            status.accept("Downloading tester build " + target + "...");
            TesterApi.download(target, zip, zipSize, zipPath, progress);
            AppUpdate.installZip(zipPath, target, status);
            // Set only after unpacking returns, so a failed unpack leaves readyVersion()
            // unchanged.
            installed = target;
            LauncherLog.info(
                    "Tester build " + target + " unpacked - starts with the next launch");
            return new Result(newest, true, true, null);
        } catch (Exception e) {
            LauncherLog.warn("Tester update failed", e);
            return new Result(newest, true, false, e.getMessage());
        }
    }

    /**
     * Relaunch and quit: spawn the new launcher, wait 600 ms, then exit.
     */
    public static void restartNow() {
        // The new launcher is spawned first, and this process exits 600 ms later on the FX thread.
        UpdateService.relaunch();
        Thread t = new Thread(() -> {
            // An interrupt only shortens the wait; the exit still happens.
            try { Thread.sleep(600); } catch (InterruptedException ignored) {}
            Platform.runLater(() -> { Platform.exit(); System.exit(0); });
        }, "velo-tester-restart");
        // Daemon, so this thread alone never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}
