/*
 * Changes a process's priority class on Windows by running a one-line PowerShell command, and
 * returns a short description for the log when that worked.
 */
package net.bravovan.launcher.launch;

import java.util.concurrent.TimeUnit;

import net.bravovan.launcher.LauncherLog;

/** Raises a game's process priority on Windows while it is played. */
public final class WindowsProcessBoost {

    private WindowsProcessBoost() {}

    /**
     * Sets the process to "above normal" priority ({@code playing}) or back to normal. Returns what
     * was done, for the log; "" when nothing was (any system but Windows, or a failure).
     */
    public static String forPlaying(long pid, boolean playing) {
        if (!OsRules.currentOsName().equals("windows")) return "";
        String priority = playing ? "AboveNormal" : "Normal";
        try {
            // The pid is a long, so the command only ever holds a number there; output and errors
            // are merged and discarded, so nothing has to read them.
            Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                    "(Get-Process -Id " + pid + ").PriorityClass = '" + priority + "'")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0) return "priority " + priority;
            // Reached after a 5-second timeout or a non-zero exit; the forced kill ends a
            // PowerShell that is still running.
            p.destroyForcibly();
        } catch (Exception e) {
            LauncherLog.warn("Couldn't change the game's priority", e);
        }
        return "";
    }
}
