package net.bravovan.launcher.theme;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * Scales the launcher's corner radii through the stylesheet cascade.
 *
 * <p>Every radius declaration in launcher.css is scaled by {@code corners/10},
 * written to an override sheet in the temp dir, and appended to every launcher
 * scene's sheet list so its rules win. Zero radii and pills (≥50px) are left
 * as they are.
 *
 * <p>At stock (10px) or below 1 the override is dropped entirely and the stock
 * sheet alone renders. Windows opened later pick up the override via a
 * listener on the window list.
 */
public final class ThemeRadii {

    /**
     * Corner value that means the stock sheet. The scale factor is corners/10, so 10 gives 1.0 and
     * 14 gives 1.4.
     */
    public static final int STOCK = 10;

    private static final String BASE = "/net/bravovan/launcher/launcher.css";
    /**
     * Matches one block without nested braces. Inside an at-rule with a body, the inner rules
     * still match on their own.
     */
    private static final Pattern BLOCK = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");
    private static final Pattern DECL = Pattern.compile(
            "(-fx-(?:background|border)-radius)\\s*:\\s*([^;]+);");
    private static final Pattern NUMBER = Pattern.compile("(\\d+(?:\\.\\d+)?)(px)?");

    /** Base sheet text with comments stripped, loaded once. */
    private static String rules;
    /** URI of the active override sheet, or null for stock. */
    private static String sheet;
    /**
     * Guards the window-list listener so it is added only once across apply calls.
     */
    private static boolean watching;

    private ThemeRadii() {}

    /** Applies {@code corners} to every launcher scene, live. */
    public static void apply(int corners) {
        // Zero or less, or exactly STOCK, means no override. sheetFor also returns null on
        // failure, which likewise keeps the stock sheet.
        String next = corners == STOCK || corners <= 0 ? null : sheetFor(corners);
        // Each corner value maps to its own file URI, so equal URIs mean nothing changes.
        if (Objects.equals(next, sheet)) return;
        String previous = sheet;
        sheet = next;
        for (Window window : Window.getWindows()) {
            // The old URI must be removed before the new one is added, or both overrides would
            // stay in the cascade.
            update(window.getScene(), previous);
        }
        if (!watching) {
            watching = true;
            // Windows opened later pick up the active override.
            Window.getWindows().addListener((ListChangeListener<Window>) change -> {
                while (change.next()) {
                    // New windows have nothing to remove, hence null for previous. A window
                    // without a scene yet is skipped.
                    for (Window w : change.getAddedSubList()) update(w.getScene(), null);
                }
            });
        }
    }

    private static void update(Scene scene, String previous) {
        if (scene == null) return;
        ObservableList<String> sheets = scene.getStylesheets();
        if (previous != null) sheets.remove(previous);
        // Only launcher scenes carry the base sheet; leave others untouched.
        boolean launcherScene = sheets.stream()
                .anyMatch(s -> s.endsWith("launcher.css"));
        // The contains check keeps a scene from getting the same sheet twice.
        if (sheet != null && launcherScene && !sheets.contains(sheet)) {
            sheets.add(sheet);
        }
    }

    /** Writes (or reuses) the scaled override sheet for {@code corners}. */
    private static String sheetFor(int corners) {
        try {
            // One file per corner value, reused across runs. It is rewritten only when its text
            // differs from what the base sheet now gives.
            Path file = Path.of(System.getProperty("java.io.tmpdir"),
                    "velo-launcher-corners-" + corners + ".css");
            String css = scaled(corners / 10.0);
            if (!Files.exists(file)
                    || !Files.readString(file, StandardCharsets.UTF_8).equals(css)) {
                Files.writeString(file, css, StandardCharsets.UTF_8);
            }
            return file.toUri().toString();
        } catch (Exception e) {
            return null; // Falls back to the stock sheet.
        }
    }

    /** The base sheet's radius declarations scaled by {@code factor}. */
    static String scaled(double factor) throws IOException {
        if (rules == null) {
            try (InputStream in = ThemeRadii.class.getResourceAsStream(BASE)) {
                // Comments are stripped first so commented-out radius declarations are never
                // scaled. A missing resource gives empty rules and an empty override.
                rules = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replaceAll("(?s)/\\*.*?\\*/", "");
            }
        }
        StringBuilder out = new StringBuilder();
        Matcher block = BLOCK.matcher(rules);
        while (block.find()) {
            String selector = block.group(1).trim();
            if (selector.startsWith("@")) continue; // at-rules stay stock
            StringBuilder decls = new StringBuilder();
            Matcher decl = DECL.matcher(block.group(2));
            while (decl.find()) {
                decls.append("\t").append(decl.group(1)).append(": ")
                        .append(scale(decl.group(2).trim(), factor)).append(";\n");
            }
            // Blocks without a radius declaration are dropped, so the override only restates
            // radii.
            if (!decls.isEmpty()) {
                out.append(selector).append(" {\n").append(decls).append("}\n");
            }
        }
        return out.toString();
    }

    private static String scale(String value, double factor) {
        // Each number in a multi-value radius scales on its own. For example, "6px 6px 0 0" at
        // factor 1.4 becomes "8px 8px 0 0" (6 × 1.4 = 8.4, rounded).
        Matcher m = NUMBER.matcher(value);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            double n = Double.parseDouble(m.group(1));
            // Zero and pills (>= 50) stay as they are; others scale to at least 1.
            double scaled = n == 0 || n >= 50 ? n : Math.max(1, Math.round(n * factor));
            // Math.round makes every scaled value whole, so only a kept value such as 50.5 is
            // written with a decimal point. px is kept only where the source had it.
            m.appendReplacement(out, String.format(Locale.ROOT, "%s%s",
                    (long) scaled == scaled ? String.valueOf((long) scaled)
                            : String.valueOf(scaled),
                    m.group(2) == null ? "" : m.group(2)));
        }
        m.appendTail(out);
        return out.toString();
    }
}
