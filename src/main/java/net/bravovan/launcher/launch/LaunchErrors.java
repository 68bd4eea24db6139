package net.bravovan.launcher.launch;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Translates raw launch failures into plain-English guidance: say what
 * happened and how to fix it, not a Java stack trace.
 */
public final class LaunchErrors {

    /**
     * @param title the human-readable name of the problem
     * @param message what to do about it, in plain language
     * @param ours true when the failure isn't one of the known user-side problems
     */
    public record Explained(String title, String message, boolean ours) {}

    private LaunchErrors() {}

    public static Explained explain(Throwable error) {
        // Walks the cause chain from the outermost error inwards, and the first match at any level
        // wins. A cause equal to itself ends the walk, so it cannot loop forever.
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // String.valueOf turns a null message into "null", so the contains() checks never see
            // null.
            String msg = String.valueOf(t.getMessage()).toLowerCase(Locale.ROOT);

            if (t instanceof OutOfMemoryError) {
                return new Explained("Your PC ran out of memory",
                        "Windows / Linux couldn't give the launcher more memory. Close the browser and other programs, then press Play again.", false);
            }
            // Disk space is checked before network and locking at each level, so a
            // FileSystemException mentioning space is reported as a full disk.
            if (diskFull(t, msg)) {
                return new Explained("Your disk is full",
                        "There's no space left to install Minecraft. Free up a few GB (empty the recycle bin, delete old downloads) and press Play again.", false);
            }
            if (t instanceof UnknownHostException || t instanceof HttpConnectTimeoutException
                    || t instanceof ConnectException || t instanceof NoRouteToHostException
                    || t instanceof SocketTimeoutException || t instanceof HttpTimeoutException
                    || t instanceof SSLException
                    // socket and I/O errors whose message says the connection
                    // was reset, closed, aborted or timed out
                    || t instanceof SocketException && (msg.contains("reset") || msg.contains("closed") || msg.contains("abort") || msg.contains("unreachable"))
                    || (t instanceof IOException && (msg.contains("connection reset")
                            || msg.contains("timed out") || msg.contains("premature eof")
                            || msg.contains("received no bytes") || msg.contains("goaway")
                            || msg.contains("connection closed")))) {
                return new Explained("Your internet connection dropped",
                        "The download stopped because the connection to " + host(t) + " was lost or too slow. "
                                + "Check your internet (Wi-Fi, VPN, firewall) and press Play again - "
                                + "finished files are kept, it continues where it stopped.", false);
            }
            if (t instanceof AccessDeniedException
                    || msg.contains("being used by another process") || msg.contains("access is denied")
                    || msg.contains("zugriff verweigert")) {
                return new Explained("A file is locked",
                        "Windows or an antivirus is blocking " + fileOf(t) + ". Close other Minecraft windows, add the BravoVan folder to your antivirus exceptions, and press Play again.", false);
            }
        }
        // No known cause matched, so the outermost error's message is shown, not a cause's.
        String detail = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        return new Explained("Couldn't start the game", detail, true);
    }

    private static boolean diskFull(Throwable t, String msg) {
        return msg.contains("no space left") || msg.contains("not enough space")
                || msg.contains("disk full")
                || msg.contains("there is not enough space on the disk") // Windows
                || msg.contains("nicht gen\u00fcgend speicherplatz")
                || (t instanceof FileSystemException && msg.contains("space"));
    }

    /** Best-effort host from a URI-ish message, else a generic name. */
    private static String host(Throwable t) {
        String m = t.getMessage();
        if (m != null) {
            Matcher url = Pattern
                    .compile("([a-z0-9-]+\\.)+(com|net|org|io|gg)").matcher(m.toLowerCase(Locale.ROOT));
            if (url.find()) return url.group();
        }
        return "the download server";
    }

    private static String fileOf(Throwable t) {
        // Only the file name is shown, never the full path.
        return t instanceof FileSystemException f && f.getFile() != null
                ? Path.of(f.getFile()).getFileName().toString() : "a game file";
    }

    /**
     * Fail fast, before downloading gigabytes, when the volume clearly cannot
     * hold the instance. Conservative: only throws when free space is KNOWN to
     * be below the need — unknown store sizes let the install proceed.
     */
    public static void requireFreeSpace(Path dir, long neededBytes) throws IOException {
        try {
            Path existing = dir;
            // The target directory may not exist yet, so the nearest existing ancestor's store is
            // asked instead.
            while (existing != null && !Files.exists(existing)) {
                existing = existing.getParent();
            }
            if (existing == null) return;
            long free = Files.getFileStore(existing).getUsableSpace();
            // free >= 0 skips the check when the store reports no usable size.
            if (free >= 0 && free < neededBytes) {
                throw new IOException("Not enough space left on the disk: "
                        + (free / (1024 * 1024)) + " MB free, about "
                        + (neededBytes / (1024 * 1024)) + " MB needed");
            }
        } catch (IOException e) {
            // Only the exception thrown above is rethrown, recognized by its message prefix. This
            // prefix must stay identical to the text at line 323.
            if (String.valueOf(e.getMessage()).startsWith("Not enough space")) throw e;
            // unknown FileStore: let it proceed
        }
    }
}
