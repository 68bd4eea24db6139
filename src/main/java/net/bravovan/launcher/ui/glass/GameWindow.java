package net.bravovan.launcher.ui.glass;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.bravovan.launcher.LauncherLog;

/**
 * Brings a launched game's window to the front.
 *
 * <p>
 * Best-effort and per-platform: try the platform's tool against the PID's
 * windows. It can fail (a game with no window yet, a missing tool) and that's
 * acceptable — a failed focus must never be able to affect the game, so
 * everything here swallows its own exceptions.
 */
public final class GameWindow {

    private GameWindow() {}

    /** True when a window was brought forward (best effort, for a toast). */
    public static CompletableFuture<Boolean> focus(Process process) {
        // A missing or dead process returns false at once, without starting any work.
        if (process == null || !process.isAlive()) return CompletableFuture.completedFuture(false);
        long pid = process.pid();
        // Runs off the caller's thread, since each command can block for up to 5 s.
        return CompletableFuture.supplyAsync(() -> {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            try {
                if (os.contains("win")) {
                    // AppActivate returns true when it found the window; the script prints "ok"
                    // only then.
                    return run("powershell", "-NoProfile", "-NonInteractive", "-Command",
                            "$s = New-Object -ComObject WScript.Shell; if ($s.AppActivate(" + pid + ")) { 'ok' }")
                            .contains("ok");
                }
                if (os.contains("mac")) {
                    run("osascript", "-e", "tell application \"System Events\" to set "
                            + "frontmost of (first process whose unix id is " + pid + ") to true");
                    return true;
                }
                // Linux: xdotool can activate by PID directly; wmctrl is the
                // fallback for window managers that have it instead.
                String byPid = run("xdotool", "search", "--pid", String.valueOf(pid));
                // Blank output means no windows. With several, the last id listed is activated.
                String[] wins = byPid.isBlank() ? new String[0] : byPid.strip().split("\\s+");
                if (wins.length > 0) {
                    run("xdotool", "windowactivate", wins[wins.length - 1]);
                    return true;
                }
                for (String line : run("wmctrl", "-lp").split("\n")) {
                    String[] f = line.trim().split("\\s+");
                    // In wmctrl -lp output the columns are window id, desktop, then PID.
                    if (f.length > 2 && f[2].equals(String.valueOf(pid))) {
                        run("wmctrl", "-ia", f[0]);
                        return true;
                    }
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                LauncherLog.info("Couldn't bring the game window to the front: "
                        + e.getMessage());
            }
            return false;
        });
    }

    private static String run(String... command) throws IOException, InterruptedException {
        // stderr is merged in, so draining one stream keeps both from blocking the child.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Read fully BEFORE the timed wait. A child blocked writing its output
        // to the pipe can't exit, so waiting-then-reading deadlocks whenever
        // the output exceeds the pipe buffer.
        byte[] out = p.getInputStream().readAllBytes();
        // The 5 s limit only starts once output has reached EOF; a child still running then is
        // killed.
        if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly();
        return new String(out, StandardCharsets.UTF_8);
    }
}
