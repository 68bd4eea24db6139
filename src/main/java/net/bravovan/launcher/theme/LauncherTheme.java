/*
 * Holds a launcher colour theme as six ARGB ints, derives a copy around a new accent colour, and
 * turns colours into a luminance value or a CSS rgba() string.
 */
package net.bravovan.launcher.theme;

import java.util.Locale;

/** A launcher colour theme; every colour is ARGB. */
public record LauncherTheme(int background, int surface, int accentStart, int accentEnd, int text, int onAccent) {
    public static final LauncherTheme DEFAULT =
            new LauncherTheme(0xFF120C10, 0xFF1E161B, 0xFFE2445C, 0xFFF08A4B, 0xFFF4EFEE, 0xFFFFFFFF);

    /** The same theme with another accent, its end a little lighter. */
    public LauncherTheme withAccent(int argb) {
        // Each channel is raised by 30 and capped at 255, so 0xFF2060A0 gives an end of
        // 0xFF3E7EBE; the input's alpha is ignored here.
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 30);
        int g = Math.min(255, ((argb >> 8) & 0xFF) + 30);
        int b = Math.min(255, (argb & 0xFF) + 30);
        int end = 0xFF000000 | (r << 16) | (g << 8) | b;
        // The accent is forced opaque, and onAccent becomes black only when the accent's luminance
        // is above 0.6; otherwise it is white.
        return new LauncherTheme(background, surface, argb | 0xFF000000, end, text,
                luminance(argb) > 0.6 ? 0xFF000000 : 0xFFFFFFFF);
    }

    /** Relative luminance 0..1 of the RGB part (sRGB weights). */
    public static double luminance(int rgb) {
        double r = ((rgb >> 16) & 0xFF) / 255.0;
        double g = ((rgb >> 8) & 0xFF) / 255.0;
        double b = (rgb & 0xFF) / 255.0;
        // The weights add up to 1, so white gives 1.0 and black gives 0.0.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    public static String toCssRgba(int argb) {
        // Locale.ROOT keeps a dot as the decimal mark, and the alpha byte is divided by 255, so
        // 0x80 prints as 0.502.
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)",
                (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, ((argb >>> 24) & 0xFF) / 255.0);
    }
}
