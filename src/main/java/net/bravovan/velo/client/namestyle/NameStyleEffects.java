/*
 * Computes how each letter of a styled name looks at a given time: colour from the effect, whether
 * the glitch effect hides it, and its glow. Effects share one time value scaled by speed and
 * flipped by reverse, and pick colours through gradient(), loop() or hue(); a stable hash gives
 * the sparkle and glitch timing.
 */
package net.bravovan.velo.client.namestyle;

/** Per-letter colour and scrambling of a {@link NameStyle} at a moment in time. */
public final class NameStyleEffects {

    private NameStyleEffects() {}

    /** ARGB (opaque) of letter {@code index} of a {@code length}-letter name, {@code seconds} into the animation. */
    public static int color(NameStyle style, int index, int length, double seconds) {
        final int[] colors = style.colors();
        // Speed 10 leaves time unchanged, 20 doubles it; reverse runs the animation backwards.
        final double t = seconds * style.speed() / 10.0 * (style.reverse() ? -1 : 1);
        // Spread is the wave length in letters: 2 per step, so the normal 5 gives 10 letters.
        final double wave = index / (style.spread() * 2.0);
        // A one-letter name sits at 0, which also avoids dividing by zero.
        final double along = length <= 1 ? 0 : index / (double) (length - 1);
        final int rgb = switch (style.effect()) {
            case SOLID -> colors[0];
            case GRADIENT, GLITCH -> gradient(colors, along);
            case WAVE -> loop(colors, wave - t * 0.5);
            case PULSE -> loop(colors, t * 0.25);
            case RAINBOW -> hue(frac(wave * 0.7 - t * 0.3));
            // Time is cut into slots of a sixth of a scaled second; in each slot about 12% of
            // letters flash 70% toward white.
            case SPARKLE -> hash(index, (int) Math.floor(t * 6)) < 0.12
                ? mix(gradient(colors, along), 0xFFFFFF, 0.7) : gradient(colors, along);
        };
        return 0xFF000000 | rgb;
    }

    /** Whether a letter shows as noise right now: only the glitch effect scrambles, about one letter in ten. */
    public static boolean scrambled(NameStyle style, int index, double seconds) {
        return style.effect() == NameStyle.Effect.GLITCH
            && hash(index, (int) Math.floor(seconds * style.speed() / 10.0 * 8)) < 0.1;
    }

    /** The halo colour (RGB) for a letter colour: the colour lifted toward white. */
    public static int glow(int argb) {
        return mix(argb & 0xFFFFFF, 0xFFFFFF, 0.3);
    }

    /** RGB blend of two colours; t 0 gives a, 1 gives b. */
    public static int mix(int a, int b, double t) {
        final double k = Math.max(0, Math.min(1, t));
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            final int ca = a >> shift & 0xFF, cb = b >> shift & 0xFF;
            out |= (int) Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }

    /** The colours spread from 0 (first) to 1 (last). */
    private static int gradient(int[] colors, double p) {
        if (colors.length == 1) return colors[0];
        final double x = Math.max(0, Math.min(1, p)) * (colors.length - 1);
        // Example: three colours at p 0.75 give x 1.5, so i 1 and a half-way mix of the second and
        // third; p 1 gives x 2, clamped to i 1 with weight 1, the last colour.
        final int i = Math.min(colors.length - 2, (int) x);
        return mix(colors[i], colors[i + 1], x - i);
    }

    /** The colours as a loop, the last blending back into the first; repeats every 1. */
    private static int loop(int[] colors, double p) {
        final double x = frac(p) * colors.length;
        // The min guards against x reaching the colour count through rounding; the modulo wraps
        // the last colour into the first.
        final int i = Math.min(colors.length - 1, (int) x);
        return mix(colors[i], colors[(i + 1) % colors.length], x - i);
    }

    private static int hue(double h) {
        final double x = h * 6;
        final double r = clamp01(Math.abs(x - 3) - 1), g = clamp01(2 - Math.abs(x - 2)), b = clamp01(2 - Math.abs(x - 4));
        return (int) Math.round(r * 255) << 16 | (int) Math.round(g * 255) << 8 | (int) Math.round(b * 255);
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    private static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** A steady pseudo-random value in [0, 1) for a letter and a time slot. */
    private static double hash(int a, int b) {
        int h = a * 0x9E3779B1 ^ b * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // The top 24 bits divided by 2^24 give a value in [0, 1).
        return (h >>> 8) / (double) (1 << 24);
    }
}
