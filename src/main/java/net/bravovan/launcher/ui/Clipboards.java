/*
 * Copies text to the system clipboard through up to three routes in a fixed order: JavaFX, then
 * AWT, then piping it to clip.exe on Windows. It stops at the first route that succeeds. The
 * JavaFX and AWT routes succeed only if reading the clipboard back returns the same string, while
 * the clip.exe route relies on the exit status. Each route logs and swallows its own failure, so
 * callers only see a boolean.
 */
package net.bravovan.launcher.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import net.bravovan.launcher.LauncherLog;

/** Multi-route text-to-clipboard copy. */
public final class Clipboards {
    /**
     * Evaluated once at class load; a missing os.name property counts as not Windows.
     */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    private Clipboards() {}

    /** Tries routes in order until one verifiably holds {@code text}. */
    public static boolean copy(String text) {
        if (text == null) return false;
        // Off the FX thread each attempt returns false at once, so the three attempts only matter
        // on the FX thread.
        for (int i = 0; i < 3; i++) {
            if (tryJavaFx(text)) return true;
        }
        if (tryAwt(text)) return true;
        if (WINDOWS && tryClipExe(text)) return true;
        LauncherLog.info("Clipboard: copy failed on every route");
        return false;
    }

    private static boolean tryJavaFx(String text) {
        // Returning false here lets copy fall through to AWT instead of touching the JavaFX
        // clipboard from another thread.
        if (!Platform.isFxApplicationThread()) return false;
        try {
            var content = new ClipboardContent();
            content.putString(text);
            var clipboard = Clipboard.getSystemClipboard();
            return clipboard.setContent(content) && text.equals(clipboard.getString());
        } catch (Exception e) {
            LauncherLog.info("Clipboard (JavaFX): " + e);
            return false;
        }
    }

    private static boolean tryAwt(String text) {
        try {
            java.awt.datatransfer.Clipboard clipboard =
                    Toolkit.getDefaultToolkit().getSystemClipboard();
            // A null owner means no notification when another program later replaces the contents.
            clipboard.setContents(new StringSelection(text), null);
            Object back = clipboard.getData(DataFlavor.stringFlavor);
            return text.equals(back);
        } catch (Throwable e) {
            LauncherLog.info("Clipboard (AWT): " + e);
            return false;
        }
    }

    /** UTF-16LE with a BOM so the target reads it back unchanged. */
    private static boolean tryClipExe(String text) {
        try {
            Process process = new ProcessBuilder("clip.exe").redirectErrorStream(true).start();
            try (OutputStream out = process.getOutputStream()) {
                // Bytes FF FE are the little-endian UTF-16 byte order mark that matches the
                // encoding written next.
                out.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
                out.write(text.getBytes(StandardCharsets.UTF_16LE));
            }
            // Short-circuiting calls exitValue only after the process has finished; a timeout
            // yields false.
            return process.waitFor(3L, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception e) {
            LauncherLog.info("Clipboard (clip.exe): " + e);
            return false;
        }
    }
}
