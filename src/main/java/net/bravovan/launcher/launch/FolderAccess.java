package net.bravovan.launcher.launch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.bravovan.launcher.LauncherLog;

/**
 * Recognizes permission problems on the launcher's folders and asks
 * the operating system to hand a folder over to the current user.
 */
public final class FolderAccess {

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private FolderAccess() {}

    /**
     * True when the throwable, anywhere in its cause chain, says
     * permission/ownership rather than something else going wrong.
     */
    public static boolean isPermissionProblem(Throwable th) {
        // The loop follows getCause() until it returns null. The first match anywhere in the chain
        // decides.
        for (Throwable t = th; t != null; t = t.getCause()) {
            if (t instanceof AccessDeniedException) {
                return true;
            }
            if (t instanceof FileSystemException fse) {
                // String.valueOf turns a null reason into "null", which matches none of the
                // phrases below.
                String reason = String.valueOf(fse.getReason()).toLowerCase(Locale.ROOT);
                if (reason.contains("denied")
                        || reason.contains("not permitted")
                        || reason.contains("being used by another process")
                        || reason.contains("in use")
                        || reason.contains("read-only")) {
                    return true;
                }
            }
            String msg = String.valueOf(t.getMessage()).toLowerCase(Locale.ROOT);
            if (msg.contains("access is denied")
                    || msg.contains("permission denied")
                    || msg.contains("operation not permitted")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks to take the folder over for the current user and every
     * file below it; the yes-prompt belongs to the operating
     * system. Returns whether access was granted, and logs the
     * outcome.
     */
    public static boolean grant(Path folder) {
        String dir = folder.toAbsolutePath().toString();
        try {
            Process process;
            if (OS.contains("win")) {
                // PowerShell starts icacls elevated (RunAs) with a hidden window and
                // exits with its exit code; 1223 when the elevation is refused.
                String acct = System.getenv().getOrDefault("USERDOMAIN", "")
                        + "\\" + System.getenv().getOrDefault("USERNAME", "");
                // With no USERDOMAIN the account would start with a lone backslash. It becomes the
                // bare user name.
                if (acct.startsWith("\\")) {
                    acct = acct.substring(1);
                }
                // The folder and account sit inside a PowerShell single-quoted string, so their
                // quotes are doubled. The icacls flags (OI)(CI)F give full control inherited by
                // files and subfolders. /T recurses, /C continues past errors, /Q stays quiet.
                String script = "try { $p = Start-Process -FilePath 'icacls.exe' "
                        + "-ArgumentList '\"" + dir.replace("'", "''")
                        + "\" /grant \"" + acct.replace("'", "''")
                        + ":(OI)(CI)F\" /T /C /Q' "
                        + "-Verb RunAs -WindowStyle Hidden -Wait -PassThru; exit $p.ExitCode } "
                        + "catch { exit 1223 }";
                // -EncodedCommand takes Base64 of UTF-16LE text, so the script reaches PowerShell
                // without command-line quoting.
                String encoded = java.util.Base64.getEncoder()
                        .encodeToString(script.getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
                process = new ProcessBuilder(
                        "powershell.exe", "-NoProfile", "-NonInteractive",
                        "-WindowStyle", "Hidden", "-EncodedCommand", encoded)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
            } else if (OS.contains("mac")) {
                String user = System.getProperty("user.name");
                // Shell-quoted first, then escaped for the AppleScript string literal.
                String quotedDir = "'" + dir.replace("'", "'\\''") + "'";
                // A null user name becomes the literal user "null" rather than failing here.
                String quotedUser = "'" + String.valueOf(user).replace("'", "'\\''") + "'";
                String shell = "chown -R " + quotedUser + " " + quotedDir
                        + " && chmod -R u+rwX " + quotedDir;
                // Backslashes are escaped before double quotes. Escaping them after would double
                // the backslashes just added for the quotes.
                String script = "do shell script \""
                        + shell.replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\" with administrator privileges";
                process = new ProcessBuilder("osascript", "-e", script).redirectErrorStream(true).start();
            } else {
                String user = System.getProperty("user.name");
                // User and folder are passed as the shell's positional
                // parameters $1 and $2, never parsed as script text.
                process = new ProcessBuilder("pkexec", "sh", "-c",
                        "chown -R \"$1\" \"$2\" && chmod -R u+rwX \"$2\"",
                        "sh", user, dir).redirectErrorStream(true).start();
            }
            // Gives the user up to two minutes to answer the prompt. On timeout the tool is
            // stopped and access counts as not granted.
            if (!process.waitFor(2, TimeUnit.MINUTES)) {
                process.destroy();
                return false;
            }
            // Only exit code 0 counts as granted. On Windows a refused prompt gives 1223.
            boolean granted = process.exitValue() == 0;
            LauncherLog.info("Folder access for " + dir + ": "
                    + (granted ? "granted" : ("not granted (exit " + process.exitValue() + ")")));
            return granted;
        } catch (IOException e) {
            // The tool to ask with couldn't be started.
            LauncherLog.info("Folder access for " + dir + " couldn't be asked for: " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
