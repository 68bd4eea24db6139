/*
 * Holds one player's name styling as a validated value and turns it to and from a single
 * pipe-separated line. Every instance goes through the compact constructor, which fills in or
 * clamps every field, so styles made with the with-methods, defaults() or the presets are always
 * in range. decode() is stricter and rejects any out-of-range text instead of clamping it.
 * equals() and hashCode() compare the colour array by contents and agree because encode() covers
 * every field.
 */
package net.bravovan.velo.client.namestyle;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * How a player's name is drawn: effect, 1..6 colours (RGB), font, icon, speed (1..40 = 0.1x..4.0x),
 * spread (1..9, 5 normal), letter flags and where it shows. Immutable; equal styles have equal
 * values. Out-of-range values are clamped.
 */
public record NameStyle(Effect effect, int font, int icon, int[] colors, int speed, int spread,
                        boolean bold, boolean italic, boolean underline, boolean glow, boolean reverse,
                        boolean chat, boolean tab, boolean nameTag) {

    /**
     * The three flags tell the editor what applies: RAINBOW ignores the colour list, only WAVE and
     * RAINBOW use spread, and SOLID and GRADIENT do not animate.
     */
    public enum Effect {
        SOLID("Solid", "One colour, the first of your list.", true, false, false),
        GRADIENT("Gradient", "Your colours blend from the first letter to the last.", true, false, false),
        WAVE("Wave", "Your colours flow along the name.", true, true, true),
        PULSE("Pulse", "The whole name breathes through your colours.", true, true, false),
        RAINBOW("Rainbow", "Every hue rolls along the name.", false, true, true),
        SPARKLE("Sparkle", "Letters flash white now and then.", true, true, false),
        GLITCH("Glitch", "Letters scramble into noise now and then.", true, true, false);

        public final String label;
        public final String blurb;
        private final boolean colors;
        private final boolean animated;
        private final boolean spread;

        Effect(String label, String blurb, boolean colors, boolean animated, boolean spread) {
            this.label = label;
            this.blurb = blurb;
            this.colors = colors;
            this.animated = animated;
            this.spread = spread;
        }

        public boolean usesColors() { return colors; }

        public boolean animated() { return animated; }

        public boolean usesSpread() { return spread; }
    }

    /** {display name, font key}; the key names the font in the game. */
    public static final String[][] FONTS = {
        {"Default", "default"}, {"Sora", "sora"}, {"Grotesk", "space_grotesk"}, {"Poppins", "poppins"},
        {"Plex", "plex_sans"}, {"Mono", "jetbrains_mono"}, {"Audiowide", "audiowide"}, {"Inter", "inter"},
        {"Pixel", "pixel"}
    };

    /** Icons shown before the name; index 0 is none. */
    public static final String[] ICONS = {"", "★", "♥", "⚡", "♛", "☠", "✦", "♪", "❄", "⚔"};

    public record Preset(String name, NameStyle style) {}

    /**
     * Static fields initialise in textual order; these presets run the constructor, which reads
     * FONTS and ICONS, so this list has to stay below them.
     */
    public static final List<Preset> PRESETS = List.of(
        new Preset("Ember", defaults().withEffect(Effect.WAVE).withColors(new int[] {0xFF2D3C, 0xFF7A00, 0xFFC93C})),
        new Preset("Ocean", defaults().withEffect(Effect.WAVE).withColors(new int[] {0x00E5FF, 0x3B4CFF})),
        new Preset("Rainbow", defaults().withEffect(Effect.RAINBOW)),
        new Preset("Neon", defaults().withEffect(Effect.PULSE).withColors(new int[] {0xFF4FD8, 0x00E5FF})
            .withFlags(true, false, false, true, false)),
        new Preset("Royal", defaults().withColors(new int[] {0xFFC93C, 0x7B2FF7}).withIcon(4)),
        new Preset("Glitch", defaults().withEffect(Effect.GLITCH).withColors(new int[] {0x7CFF00}).withFont(5)));

    /**
     * Compact constructor: a null effect becomes SOLID, font and icon are clamped to their tables,
     * speed to 1..40 (10 is 1.0x) and spread to 1..9.
     */
    public NameStyle {
        if (effect == null) effect = Effect.SOLID;
        font = clamp(font, 0, FONTS.length - 1);
        icon = clamp(icon, 0, ICONS.length - 1);
        // A null or empty list becomes white; otherwise the first six colours are copied into a
        // new array with the top byte masked off, so the record never keeps the caller's array.
        colors = colors == null || colors.length == 0 ? new int[] {0xFFFFFF}
            : Arrays.stream(colors, 0, Math.min(6, colors.length)).map(c -> c & 0xFFFFFF).toArray();
        speed = clamp(speed, 1, 40);
        spread = clamp(spread, 1, 9);
    }

    public static NameStyle defaults() {
        return new NameStyle(Effect.GRADIENT, 0, 0, new int[] {0xFF2D3C, 0xFF7A00}, 10, 5,
            true, false, false, false, false, true, true, true);
    }

    /**
     * Hands out a copy so callers cannot change a style's colours from outside.
     */
    @Override
    public int[] colors() { return colors.clone(); }

    /** The icon's text, or "" for none. */
    public String iconText() { return ICONS[icon]; }

    public NameStyle withFlags(boolean bold, boolean italic, boolean underline, boolean glow, boolean reverse) {
        return new NameStyle(effect, font, icon, colors, speed, spread, bold, italic, underline, glow, reverse, chat, tab, nameTag);
    }

    public NameStyle withPlaces(boolean chat, boolean tab, boolean nameTag) {
        return new NameStyle(effect, font, icon, colors, speed, spread, bold, italic, underline, glow, reverse, chat, tab, nameTag);
    }

    public NameStyle withEffect(Effect effect) {
        return new NameStyle(effect, font, icon, colors, speed, spread, bold, italic, underline, glow, reverse, chat, tab, nameTag);
    }

    public NameStyle withIcon(int icon) {
        return new NameStyle(effect, font, icon, colors, speed, spread, bold, italic, underline, glow, reverse, chat, tab, nameTag);
    }

    public NameStyle withFont(int font) {
        return new NameStyle(effect, font, icon, colors, speed, spread, bold, italic, underline, glow, reverse, chat, tab, nameTag);
    }

    public NameStyle withColors(int[] colors) {
        return new NameStyle(effect, font, icon, colors, speed, spread, bold, italic, underline, glow, reverse, chat, tab, nameTag);
    }

    public NameStyle withSpeed(int speed) {
        return new NameStyle(effect, font, icon, colors, speed, spread, bold, italic, underline, glow, reverse, chat, tab, nameTag);
    }

    public NameStyle withSpread(int spread) {
        return new NameStyle(effect, font, icon, colors, speed, spread, bold, italic, underline, glow, reverse, chat, tab, nameTag);
    }

    /** "1|EFFECT|font|icon|speed|spread|flags|rrggbb,rrggbb,..."; flags bit 0 bold .. bit 7 name tag. */
    public String encode() {
        // The bit order matches decode(). Example: defaults() sets bold, chat, tab and nameTag, so
        // flags is 1 + 32 + 64 + 128 = 225, and the line is 1|GRADIENT|0|0|10|5|225|ff2d3c,ff7a00.
        final boolean[] f = {bold, italic, underline, glow, reverse, chat, tab, nameTag};
        int flags = 0;
        for (int i = 0; i < f.length; i++) if (f[i]) flags |= 1 << i;
        final StringBuilder hex = new StringBuilder();
        // Lower-case, six hex digits each, comma-separated; the constructor guarantees at least
        // one colour.
        for (final int c : colors) hex.append(hex.isEmpty() ? "" : ",").append(String.format(Locale.ROOT, "%06x", c));
        return "1|" + effect.name() + "|" + font + "|" + icon + "|" + speed + "|" + spread + "|" + flags + "|" + hex;
    }

    /** The style an {@link #encode()} string holds, or null when it is not one. */
    public static NameStyle decode(String text) {
        if (text == null) return null;
        // The -1 limit keeps empty trailing fields, so a line ending in an empty colour part still
        // has 8 parts and is then rejected by the hex check.
        final String[] p = text.split("\\|", -1);
        if (p.length != 8 || !p[0].equals("1")) return null;
        try {
            final Effect effect = Effect.valueOf(p[1]);
            final int font = Integer.parseInt(p[2]), icon = Integer.parseInt(p[3]);
            final int speed = Integer.parseInt(p[4]), spread = Integer.parseInt(p[5]), flags = Integer.parseInt(p[6]);
            final String[] hex = p[7].split(",", -1);
            // Unlike the constructor, any value outside its range makes the whole line invalid.
            if (font < 0 || font >= FONTS.length || icon < 0 || icon >= ICONS.length || speed < 1 || speed > 40
                || spread < 1 || spread > 9 || flags < 0 || flags > 255 || hex.length > 6) return null;
            final int[] colors = new int[hex.length];
            for (int i = 0; i < hex.length; i++) {
                // Exactly six hex digits, so parseInt cannot overflow, and an empty colour list
                // (one empty part) fails here.
                if (!hex[i].matches("[0-9a-fA-F]{6}")) return null;
                colors[i] = Integer.parseInt(hex[i], 16);
            }
            return new NameStyle(effect, font, icon, colors, speed, spread, (flags & 1) != 0, (flags & 2) != 0,
                (flags & 4) != 0, (flags & 8) != 0, (flags & 16) != 0, (flags & 32) != 0, (flags & 64) != 0,
                (flags & 128) != 0);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // The record's own equals would compare the colour arrays by reference, so Arrays.equals
        // is used for contents.
        return o instanceof NameStyle s && effect == s.effect && font == s.font && icon == s.icon
            && Arrays.equals(colors, s.colors) && speed == s.speed && spread == s.spread && bold == s.bold
            && italic == s.italic && underline == s.underline && glow == s.glow && reverse == s.reverse
            && chat == s.chat && tab == s.tab && nameTag == s.nameTag;
    }

    @Override
    public int hashCode() {
        // Equal styles encode to the same line, because encode() writes every field, so this
        // agrees with equals().
        return encode().hashCode();
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
