package net.bravovan.launcher.theme;

import java.util.Locale;

/**
 * Builds the {@code -velo-*} inline-style token blocks that make a theme live.
 *
 * <p>Setting one of these strings as a node's style declares the tokens for
 * that node's subtree, so a whole palette changes with one {@code setStyle}.
 */
public final class ThemeTokens {

    private ThemeTokens() {}

    /**
     * Inline style for the whole shell: one token set covering the room. All
     * theme colours are made opaque here; {@link #glass} gives the translucent
     * variant.
     */
    public static String style(LauncherTheme theme) {
        // Theme colours may carry alpha. It is stripped so every token below states its own alpha.
        int bg = opaque(theme.background());
        int surface = opaque(theme.surface());
        int accentStart = opaque(theme.accentStart());
        int accentEnd = opaque(theme.accentEnd());
        int text = opaque(theme.text());
        return String.join(" ",
                token("-velo-background", rgba(bg, 1)),
                token("-velo-surface", rgba(surface, 1)),
                token("-velo-surface-2", rgba(lift(surface, 8), 1)),
                token("-velo-surface-3", rgba(lift(surface, 16), 1)),
                token("-velo-glass", rgba(bg, 0.86)),
                token("-velo-accent-start", rgba(accentStart, 1)),
                token("-velo-accent-end", rgba(accentEnd, 1)),
                token("-velo-accent", rgba(accentStart, 1)),
                token("-velo-accent-hover", rgba(mix(accentStart, 0xffffff, 0.12), 1)),
                token("-velo-accent-pressed", rgba(mix(accentStart, 0x000000, 0.14), 1)),
                token("-velo-accent-soft", rgba(accentStart, 0.12)),
                token("-velo-accent-line", rgba(accentStart, 0.38)),
                token("-velo-accent-glow", rgba(accentStart, 0.35)),
                // Dark accents are lightened toward white for readable text.
                token("-velo-accent-text",
                        rgba(mix(accentStart, 0xffffff,
                                LauncherTheme.luminance(accentStart) > 0.45 ? 0 : 0.25), 1)),
                token("-velo-on-accent", rgba(opaque(theme.onAccent()), 1)),
                token("-velo-text", rgba(text, 1)),
                token("-velo-text-2", rgba(text, 0.68)),
                token("-velo-text-3", rgba(text, 0.50)),
                token("-velo-hover", rgba(lift(surface, 12), 1)),
                token("-velo-hairline", "rgba(255,255,255,0.07)"),
                token("-velo-hairline-2", "rgba(255,255,255,0.12)"),
                // The root paints the theme background.
                "-fx-background-color: -velo-background;");
    }

    /**
     * Inline style for a translucent box tinted by {@code r,g,b}; the surface
     * alpha follows {@code darkness} + 0.12, clamped to 0.30..0.90.
     */
    public static String glass(int r, int g, int b, double darkness) {
        // Each of r, g and b must be 0..255, or it spills into the neighbouring channel. Alpha
        // example: darkness 0.5 gives 0.62, 0 rises to 0.30, and 1 is held at 0.90.
        int tint = (r << 16) | (g << 8) | b;
        double a = Math.max(0.30, Math.min(0.90, darkness + 0.12));
        return String.join(" ",
                token("-velo-surface", rgba(tint, a)),
                token("-velo-surface-2", "rgba(255,255,255,0.07)"),
                token("-velo-surface-3", "rgba(255,255,255,0.11)"),
                token("-velo-hover", "rgba(255,255,255,0.12)"),
                token("-velo-glass", rgba(lift(tint, 6), 0.92)),
                token("-velo-glass-tint", rgba(tint, a)),
                token("-velo-hairline", "rgba(255,255,255,0.10)"),
                token("-velo-hairline-2", "rgba(255,255,255,0.16)"));
    }

    private static String token(String name, String value) {
        return name + ": " + value + ";";
    }

    private static int opaque(int argb) {
        // Keeps only the RGB bits, e.g. 0x80FF0000 becomes 0xFF0000.
        return argb & 0xFFFFFF;
    }

    /** Brightens each channel by {@code amount} (blue by two more), capped at 255. */
    private static int lift(int rgb, int amount) {
        int r = Math.min(255, ((rgb >> 16) & 0xFF) + amount);
        int g = Math.min(255, ((rgb >> 8) & 0xFF) + amount);
        // Example: 0x1A1A1F lifted by 8 gives 0x222229, with blue getting 8 + 2.
        int b = Math.min(255, (rgb & 0xFF) + amount + 2);
        return (r << 16) | (g << 8) | b;
    }

    /** Linear mix toward {@code other}; {@code t} 0..1. */
    private static int mix(int rgb, int other, double t) {
        // Each channel blends and rounds on its own. For example, 100 mixed 25% toward 255 gives
        // 100×0.75 + 255×0.25 = 138.75, which rounds to 139. t = 0 returns the colour unchanged.
        int r = (int) Math.round(((rgb >> 16) & 0xFF) * (1 - t) + ((other >> 16) & 0xFF) * t);
        int g = (int) Math.round(((rgb >> 8) & 0xFF) * (1 - t) + ((other >> 8) & 0xFF) * t);
        int b = (int) Math.round((rgb & 0xFF) * (1 - t) + (other & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    private static String rgba(int rgb, double alpha) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale, as CSS needs.
        // Alpha gets three decimals, e.g. 0.86 becomes 0.860.
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)",
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
    }
}
