/*
 * Simulates aura particle effects and describes them for drawing. Each Kind is a fixed list of
 * Layers. An Emitter built for one kind holds the live particles, and a caller drives it each
 * frame in order: tick gives a clamped time step, update ages, expires and spawns particles at the
 * wearer's feet, then draw places every particle by its layer's Motion and sends sprites, quads,
 * panels and beams to an Out. Settings scale size, speed and density, and carry a colour code that
 * colour resolves. A particle keeps only its age and the random values drawn at spawn, and place
 * recomputes its position from them on every draw.
 */
package net.bravovan.velo.client.cosmetics.aura;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The aura particle effects, shared by the game client and the launcher. Each kind is a few
 * particle streams (layers); an {@link Emitter} spawns and ages their particles and hands them to
 * an {@link Out} as sprites, quads, panels and beams. Positions are in blocks with the feet at
 * the emitter's origin.
 */
public final class AuraEffects {
    private AuraEffects() {}

    // ------------------------------------------------------------------ shapes

    /** Plain sprite shapes (Out.sprite without rotation). */
    private static final int GLOW = 0, SPARK = 1, DISC = 2, HEART = 3, PETAL = 4;

    /**
     * Atlas shapes, 5 and up: cell = shape - 5 in the 8x8 atlas. Kill effects use the cells from
     * 22 on (shapes 27..), see KillFxEffects.
     */
    private static final int STAR = 5, SNOWFLAKE = 6, RUNE = 7, FLOWER = 8, LEAF = 10,
            FEATHER = 11, WINGED = 12, GEM = 13, FLAME = 14, HEX = 15, CLOUD = 16, FISH = 17,
            LILY = 18, SWORD = 19, LAMP = 20, DIAL = 21, GEAR = 22, MOON = 23, YINYANG = 24,
            BLOCK = 25, COIN = 26;

    /** Atlas cells that lie flat on the ground instead of standing up. */
    private static final long FLAT = 1L << RUNE - 5 | 1L << HEX - 5 | 1L << FISH - 5
            | 1L << LILY - 5 | 1L << DIAL - 5 | 1L << YINYANG - 5;

    /** Looks that aren't sprites: a beam behind the particle, a lightning bolt to the ground,
     *  a flickering code glyph, the letter Z, a light curtain, an equalizer bar. */
    private static final int TRAIL = -1, BOLT = -2, GLYPH = -3, LETTER_Z = -4, CURTAIN = -5,
            BAR = -6;
    /** Flag on an atlas shape: drawn as a flat quad on the ground. */
    private static final int PLATE = 1 << 12;

    /** Whether an atlas shape stands up (false: it lies flat on the ground). */
    public static boolean upright(int shape) {
        // Shifts the FLAT mask right by the shape's cell and tests bit 0. cell masks off the PLATE
        // flag first, so RUNE | PLATE (7 + 4096) gives cell 2, whose bit is set, and the shape
        // lies flat. Negative looks also map to some cell through floorMod, so the answer only
        // means something for shapes 5 and up.
        return (FLAT >> cell(shape) & 1) == 0;
    }

    /** The atlas cell (0..63) of an atlas shape. */
    public static int cell(int shape) {
        // Keeping the low 8 bits drops the PLATE flag (bit 12), and floorMod wraps the result into
        // 0..63: HEX | PLATE is 15 + 4096, which gives 15 - 5 = 10.
        return Math.floorMod((shape & 255) - 5, 64);
    }

    // ------------------------------------------------------------------ colours

    /** Colour code of the rainbow; 0 is the effect's own colours, 1..RAINBOW-1 the palette. */
    public static final int RAINBOW = 11;
    /**
     * Palette codes 1..10 index this array at code - 1, so RAINBOW (11) is the first code past its
     * end; PALETTE_NAMES holds one name per entry in the same order.
     */
    public static final int[] PALETTE = {
            0xFF3030, 0xFF8A1E, 0xFFD23A, 0x9BFF3A, 0x2EE66B, 0x3FF0FF,
            0x3A7BFF, 0x9A5CFF, 0xFF5CC8, 0xFFFFFF };
    public static final String[] PALETTE_NAMES = {
            "Red", "Orange", "Gold", "Lime", "Green", "Cyan", "Blue", "Purple", "Pink", "White" };
    /**
     * Marker in the top byte of a colour code; palette and rainbow codes are at most 11, so they
     * never carry it.
     */
    private static final int CUSTOM = 1 << 24;

    /** Whether a colour code is a custom RGB colour (see {@link #custom}). */
    public static boolean isCustom(int color) {
        // The unsigned shift leaves only the top byte, so a code counts as custom exactly when
        // that byte is 1, whatever the low 24 bits hold.
        return color >>> 24 == 1;
    }

    /** The colour code of any RGB colour; the low 24 bits keep the RGB. */
    public static int custom(int rgb) {
        // Masking first discards any alpha byte of the input, so custom(0xFF123456) and
        // custom(0x123456) give the same code.
        return CUSTOM | rgb & 0xFFFFFF;
    }

    /** The colour a code gives a particle whose own colour is {@code own}; rainbow runs with the
     *  clock and the particle's seed. */
    private static int colour(int code, int own, float seed, float clock) {
        // Checked first because every custom code is far above RAINBOW; any other value outside
        // 1..RAINBOW, including 0 and negatives, falls through to the layer's own colour.
        if (isCustom(code)) return code & 0xFFFFFF;
        // The seed moves each particle to its own place on the hue wheel, and the clock turns the
        // wheel at 0.15 turns per second of effect time, so a full cycle takes about 6.7 s at
        // speed 1.
        if (code == RAINBOW) return hue(seed * 0.3f + clock * 0.15f);
        if (code > 0 && code < RAINBOW) return PALETTE[code - 1];
        return own;
    }

    /** Fully saturated colour of a hue in turns. */
    private static int hue(float turns) {
        // h is the fractional turn spread over six sectors: i picks the sector, f ramps 0..255
        // across it and q ramps back down. Example: turns 0.25 gives h 1.5, i 1, f 128 and q 127,
        // so the colour is (127, 255, 0).
        float h = (turns - (float) Math.floor(turns)) * 6;
        int i = (int) h;
        int f = Math.round((h - i) * 255), q = 255 - f;
        int[] rgb = switch (i) {
            case 0 -> new int[] {255, f, 0};
            case 1 -> new int[] {q, 255, 0};
            case 2 -> new int[] {0, 255, f};
            case 3 -> new int[] {0, q, 255};
            case 4 -> new int[] {f, 0, 255};
            // The default branch covers sector 5, magenta back to red.
            default -> new int[] {255, 0, q};
        };
        // Packs the three channels as 0xRRGGBB, with no alpha byte.
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    /** The accent colour (0xRRGGBB) of a kind under these settings. */
    public static int accent(Kind kind, Settings settings) {
        // Seed and clock are both 0, so a rainbow code gives the hue at turn 0, pure red 0xFF0000,
        // not a cycling colour.
        return colour(settings.color(), kind.accent, 0, 0);
    }

    /** How far (in blocks) still previews lower the figure, so effects above the head fit. */
    public static float previewDrop(Kind kind) {
        return kind.drop;
    }

    // ---------------------------------------------------------------- settings

    /** How an aura is worn: size, speed and density factors (1 = normal) and a colour code. */
    public record Settings(float size, float speed, float density, int color) {
        public static final Settings DEFAULT = new Settings(1, 1, 1, 0);

        /**
         * Joins the four fields with commas in declaration order. Floats print through
         * Float.toString, so DEFAULT encodes as "1.0,1.0,1.0,0".
         */
        public String encode() {
            return size + "," + speed + "," + density + "," + color;
        }
    }

    // ------------------------------------------------------------------- kinds

    /** How a layer's particles move. Layer radius / height / speed mean, per motion: */
    private enum Motion {
        /** Three tilted rings: ring radius, centre height, turn speed (rad/s). */
        ORBIT(true),
        /** A flat ring: radius, height, turn speed; HALO bobs, GROUND stays on the ground. */
        HALO(true), GROUND(true),
        /** Points hovering in a cylinder: radius, top height, bob speed. */
        SCATTER(true),
        /** A double helix rising from the feet: radius, top height, turn speed. */
        HELIX(false),
        /** Rising from a disc: radius, start height, rise speed (blocks/s). */
        RISE(false),
        /** Falling from a disc: radius, start height, fall speed. */
        FALL(false),
        /** Pulled in from a ring to the centre: radius, height, swirl. */
        INWARD(true),
        /** A ground disc growing out from the feet: -, height, -. */
        WAVE(true),
        /** Two spiral arms on the ground: radius, height, turn speed. */
        ARMS(true),
        /** Two heads chasing round a ring, their trail left where they passed: radius, height, speed. */
        CHASE(true),
        /** Clusters of 12 thrown out from points in a disc: radius, height, throw speed. */
        BURST(false);

        /** Follows the wearer; otherwise particles stay where they were spawned. */
        final boolean follows;

        /**
         * Following motions are drawn around the wearer's current feet on every frame. The others
         * use the feet position stored in the particle at spawn, so they stay behind when the
         * wearer moves.
         */
        Motion(boolean follows) { this.follows = follows; }
    }

    /** One particle stream: spawned {@code rate} times per second, each living {@code life} s. */
    private record Layer(Motion motion, int shape, float rate, float life, float size,
                         float radius, float height, float speed, int rgb) {}

    /**
     * Short factory so the Kind table reads as rows; its arguments go into Layer in the same
     * order.
     */
    private static Layer l(Motion motion, int shape, float rate, float life, float size,
                           float radius, float height, float speed, int rgb) {
        return new Layer(motion, shape, rate, life, size, radius, height, speed, rgb);
    }

    /** The auras, one per catalog id. Args: accent, preview drop, beat (kicks/s, 0 none), layers. */
    public enum Kind {
        /**
         * Each row gives the accent colour, the preview drop in blocks, the beat rate and then the
         * layers, which draw in this order. A layer's shape is a plain sprite, an atlas shape, an
         * atlas shape ORed with PLATE, or one of the negative looks. The motion decides what
         * radius, height and speed mean. A negative speed turns the angle the other way, because
         * place adds age * speed.
         */
        ORBIT(0x9FD8FF, 0.2f, 0,
                l(Motion.ORBIT, STAR, 30, 2.5f, 0.07f, 0.9f, 1.0f, 1.6f, 0xDFF4FF),
                l(Motion.ORBIT, TRAIL, 24, 1.2f, 0.03f, 0.9f, 1.0f, 1.6f, 0x9FD8FF),
                l(Motion.ORBIT, GLOW, 20, 2.5f, 0.1f, 0.9f, 1.0f, 1.6f, 0x6AA8FF)),
        EMBER(0xFF7A2A, 0, 0,
                l(Motion.HELIX, SPARK, 40, 2.2f, 0.05f, 0.55f, 2.2f, 2.4f, 0xFFB040),
                l(Motion.HELIX, GLOW, 30, 2.2f, 0.1f, 0.55f, 2.2f, 2.4f, 0xFF5A1A),
                l(Motion.RISE, GLOW, 8, 2.5f, 0.06f, 0.8f, 0.6f, 0.5f, 0xFF3A10)),
        FROST(0x9EE9FF, 0.8f, 0,
                l(Motion.HALO, GEM, 14, 3, 0.08f, 0.3f, 2.15f, 0.8f, 0xD8F6FF),
                l(Motion.HALO, SPARK, 16, 1.2f, 0.04f, 0.32f, 2.2f, 0.8f, 0xFFFFFF),
                l(Motion.FALL, SNOWFLAKE, 8, 4, 0.07f, 1.1f, 2.6f, 0.6f, 0xEAF8FF),
                l(Motion.FALL, GLOW, 20, 4, 0.05f, 1.1f, 2.6f, 0.6f, 0xBFEAFF)),
        VOID(0x8A3CFF, 0, 0,
                l(Motion.GROUND, RUNE | PLATE, 1.2f, 2.5f, 0.9f, 0, 0.02f, 0.4f, 0x8A3CFF),
                l(Motion.INWARD, GLOW, 40, 1.5f, 0.1f, 1.4f, 1.6f, 2, 0x5A1A9A),
                l(Motion.GROUND, SPARK, 20, 1, 0.04f, 0.9f, 0.05f, -0.8f, 0xC080FF)),
        STORM(0x7FB8FF, 0.1f, 0,
                l(Motion.SCATTER, BOLT, 10, 0.25f, 0.03f, 0.45f, 1.8f, 8, 0xCFE4FF),
                l(Motion.BURST, SPARK, 1, 0.6f, 0.035f, 0.5f, 1.0f, 1.8f, 0xFFFFFF),
                l(Motion.SCATTER, GLOW, 20, 0.4f, 0.08f, 0.45f, 1.8f, 8, 0x5A8CFF)),
        MATRIX(0x3DFF6A, 0.1f, 0,
                l(Motion.FALL, GLYPH, 50, 1.8f, 0.1f, 0.8f, 2.4f, 1.4f, 0x3DFF6A),
                l(Motion.FALL, GLOW, 20, 1.8f, 0.06f, 0.8f, 2.4f, 1.4f, 0x1AA83A),
                l(Motion.GROUND, DISC, 1, 2, 0.9f, 0, 0.02f, 0, 0x0F6A25)),
        INFERNO(0xFF5A14, 0, 0,
                l(Motion.RISE, FLAME, 40, 1, 0.16f, 0.45f, 0, 1.8f, 0xFF6A1A),
                l(Motion.RISE, GLOW, 40, 0.8f, 0.14f, 0.35f, 0, 1.6f, 0xFFC040),
                l(Motion.GROUND, GLOW, 10, 0.6f, 0.25f, 0.2f, 0.05f, 0, 0xFFF2C0),
                l(Motion.BURST, SPARK, 0.7f, 1.2f, 0.03f, 0.4f, 1.2f, 1.5f, 0xFFD060)),
        BLOOM(0x7DFF8A, 0.1f, 0,
                l(Motion.HELIX, LEAF, 16, 3, 0.08f, 0.6f, 2.0f, 1.2f, 0x4FD860),
                l(Motion.SCATTER, FLOWER, 5, 3, 0.1f, 0.65f, 1.9f, 1.5f, 0xFF8AD0),
                l(Motion.SCATTER, GLOW, 10, 1.2f, 0.05f, 1.0f, 2.0f, 3, 0xE8FF7A),
                l(Motion.FALL, PETAL, 6, 3.5f, 0.06f, 0.9f, 2.2f, 0.5f, 0xFFB8E0)),
        /**
         * A beat of 1.2 makes draw swell this kind's sizes 1.2 times a second; kinds with beat 0
         * keep a constant pulse of 1.
         */
        HEARTBEAT(0xFF4D7A, 0.1f, 1.2f,
                l(Motion.HALO, HEART, 12, 2.5f, 0.1f, 0.75f, 1.0f, 0.7f, 0xFF4D7A),
                l(Motion.RISE, HEART, 4, 2.5f, 0.07f, 0.6f, 0.8f, 0.5f, 0xFF9AB4),
                l(Motion.WAVE, DISC, 1.2f, 0.8f, 1.2f, 0, 0.02f, 0, 0xFF2050)),
        AURORA(0x3DFFB0, 0.2f, 0,
                l(Motion.HALO, CURTAIN, 10, 3, 0.2f, 1.0f, 1.2f, 0.3f, 0x3DFFB0),
                l(Motion.HALO, CURTAIN, 6, 3, 0.2f, 1.15f, 1.3f, -0.25f, 0x8A5CFF),
                l(Motion.RISE, SPARK, 8, 3, 0.04f, 1.0f, 0.2f, 0.6f, 0xD8FFF0)),
        HOLOGRAM(0x40E0FF, 0, 0,
                l(Motion.GROUND, HEX | PLATE, 0.8f, 2.5f, 0.75f, 0, 0.02f, 0.3f, 0x40E0FF),
                l(Motion.HELIX, GLOW, 40, 1.5f, 0.05f, 0.55f, 2.0f, 0.3f, 0x80F0FF),
                l(Motion.ORBIT, GLYPH, 8, 3, 0.08f, 0.8f, 1.2f, 1.0f, 0x40E0FF),
                l(Motion.RISE, SPARK, 10, 1.5f, 0.03f, 0.5f, 0.1f, 0.9f, 0xC0F8FF)),
        FESTIVE(0xFF3B3B, 0.7f, 0,
                l(Motion.HELIX, GLOW, 18, 3, 0.07f, 0.65f, 2.1f, 1.2f, 0xFF3B3B),
                l(Motion.HELIX, GLOW, 18, 3, 0.07f, 0.65f, 2.1f, 1.2f, 0x3BFF6A),
                l(Motion.ORBIT, GLOW, 6, 3, 0.13f, 0.95f, 1.0f, 0.8f, 0xFFD24A),
                l(Motion.HALO, STAR, 1, 2, 0.18f, 0, 2.35f, 0.5f, 0xFFE27A),
                l(Motion.FALL, GLOW, 14, 4, 0.04f, 1.1f, 2.6f, 0.55f, 0xFFFFFF)),
        SERAPH(0xFFD86A, 0.7f, 0,
                l(Motion.HALO, GLOW, 40, 1.2f, 0.06f, 0.3f, 2.2f, 1.0f, 0xFFE9A0),
                l(Motion.FALL, FEATHER, 3, 4, 0.1f, 0.9f, 2.5f, 0.45f, 0xFFF6E0),
                l(Motion.FALL, GLOW, 12, 2.5f, 0.08f, 0.7f, 2.4f, 0.9f, 0xFFD86A)),
        SAKURA(0xFF9CCF, 0.1f, 0,
                l(Motion.HELIX, PETAL, 40, 2.2f, 0.06f, 0.9f, 2.4f, 3.0f, 0xFFB8DC),
                l(Motion.GROUND, FLOWER, 6, 3, 0.1f, 0.8f, 0.05f, 0.6f, 0xFF8AC4),
                l(Motion.HELIX, GLOW, 10, 2.2f, 0.05f, 0.9f, 2.4f, 3.0f, 0xFFE0F0)),
        GALAXY(0xA070FF, 0, 0,
                l(Motion.ARMS, GLOW, 60, 3, 0.06f, 1.2f, 0.03f, 0.5f, 0xB890FF),
                l(Motion.ARMS, SPARK, 20, 3, 0.035f, 1.2f, 0.03f, 0.5f, 0xFFFFFF),
                l(Motion.GROUND, GLOW, 3, 3, 0.35f, 0.5f, 0.05f, 0.3f, 0xFF6AC8),
                l(Motion.RISE, SPARK, 8, 2.5f, 0.025f, 0.9f, 0.1f, 0.5f, 0xE0D8FF),
                l(Motion.BURST, TRAIL, 0.15f, 0.6f, 0.02f, 1.0f, 2.8f, 2.0f, 0xFFFFFF)),
        CRYSTAL(0xB36BFF, 0.1f, 0,
                l(Motion.SCATTER, GEM, 3, 4, 0.14f, 0.8f, 1.8f, 1.2f, 0xC78CFF),
                l(Motion.SCATTER, SPARK, 16, 0.6f, 0.04f, 0.85f, 1.9f, 6, 0xF2E0FF),
                l(Motion.GROUND, GEM, 8, 3, 0.07f, 0.7f, 0.05f, 0.3f, 0x9A55FF)),
        SOUL(0x3FE6FF, 0.1f, 0,
                l(Motion.ORBIT, FLAME, 10, 2.5f, 0.12f, 0.8f, 1.3f, 1.4f, 0x5FF0FF),
                l(Motion.ORBIT, GLOW, 14, 2.5f, 0.1f, 0.8f, 1.3f, 1.4f, 0x2AB8E0),
                l(Motion.RISE, GLOW, 12, 2.2f, 0.12f, 0.8f, 1.2f, 0.5f, 0x5A7A8A),
                l(Motion.GROUND, FLAME, 16, 1.5f, 0.08f, 0.75f, 0.05f, 0.4f, 0x3FA0FF)),
        BUTTERFLY(0xFFA8F0, 0.1f, 0,
                l(Motion.ORBIT, WINGED, 5, 4, 0.12f, 0.9f, 1.2f, 1.1f, 0xFFA8F0),
                l(Motion.ORBIT, GLOW, 8, 4, 0.09f, 0.9f, 1.2f, 1.1f, 0xC890FF),
                l(Motion.FALL, SPARK, 14, 1.5f, 0.03f, 0.9f, 1.6f, 0.4f, 0xFFF0FF)),
        /**
         * A beat of 2 pulses twice a second, and both the BAR heights and every sprite size of
         * this kind swell with it.
         */
        BASS(0x20D0FF, 0, 2,
                l(Motion.GROUND, BAR, 24, 2, 0.04f, 0.85f, 0.02f, 0.2f, 0x20D0FF),
                l(Motion.WAVE, DISC, 2, 0.5f, 1.6f, 0, 0.02f, 0, 0x20A0FF),
                l(Motion.GROUND, GLOW, 10, 1, 0.08f, 0.85f, 0.03f, 0.2f, 0x9AF0FF)),
        FIREWORK(0xFFC23A, 1.0f, 0,
                l(Motion.RISE, TRAIL, 2, 0.8f, 0.03f, 1.0f, 0.2f, 3.0f, 0xFFE0A0),
                l(Motion.BURST, SPARK, 1.2f, 1.2f, 0.04f, 1.1f, 2.6f, 1.2f, 0xFF4D6A),
                l(Motion.BURST, GLOW, 1, 1.4f, 0.05f, 1.1f, 2.4f, 0.9f, 0xFFC23A)),
        /**
         * The two CHASE layers sit at layer indices 0 and 1, so spawn starts their heads half a
         * turn apart; reordering these rows moves the heads.
         */
        DRAGON(0xF4F0E0, 0.2f, 0,
                l(Motion.CHASE, GLOW, 40, 0.8f, 0.1f, 0.9f, 1.3f, 2.0f, 0xFFF4D0),
                l(Motion.CHASE, GLOW, 40, 0.8f, 0.1f, 0.9f, 1.3f, 2.0f, 0x6A4AA0),
                l(Motion.GROUND, YINYANG | PLATE, 0.8f, 2.5f, 0.6f, 0, 0.02f, 0.8f, 0xFFFFFF),
                l(Motion.BURST, SPARK, 0.5f, 0.8f, 0.03f, 0.9f, 1.3f, 1.0f, 0xFFD080)),
        RIBBON(0xFF7AD8, 0.1f, 0,
                l(Motion.HELIX, TRAIL, 50, 2, 0.05f, 0.7f, 2.0f, 2.2f, 0xFF7AD8),
                l(Motion.HELIX, TRAIL, 50, 2, 0.05f, 0.8f, 1.8f, -1.8f, 0x7AD8FF),
                l(Motion.FALL, SPARK, 12, 1.5f, 0.025f, 0.9f, 1.8f, 0.4f, 0xFFF0FA)),
        RAINCLOUD(0x7F9CC0, 1.0f, 0,
                l(Motion.HALO, CLOUD, 4, 3, 0.3f, 0.25f, 2.55f, 0.3f, 0xB8C8DC),
                l(Motion.HALO, GLOW, 10, 2, 0.28f, 0.3f, 2.55f, 0.3f, 0x6A7A90),
                l(Motion.FALL, TRAIL, 40, 0.55f, 0.015f, 0.45f, 2.4f, 4.5f, 0x8AB8FF),
                l(Motion.GROUND, GLOW, 14, 0.3f, 0.05f, 0.45f, 0.03f, 0, 0xA0C8FF),
                l(Motion.HALO, BOLT, 0.4f, 0.2f, 0.03f, 0.4f, 2.4f, 0, 0xE8F0FF)),
        KOI(0xFF8A3A, 0, 0,
                l(Motion.GROUND, DISC, 0.8f, 3, 1.3f, 0, 0.01f, 0, 0x2A8AD0),
                l(Motion.GROUND, FISH, 4, 4, 0.12f, 0.75f, 0.03f, 0.9f, 0xFF8A3A),
                l(Motion.GROUND, LILY, 3, 5, 0.1f, 0.95f, 0.02f, 0.15f, 0x5AD06A),
                l(Motion.WAVE, DISC, 1, 1.5f, 1.0f, 0, 0.02f, 0, 0x8AD8FF)),
        BLADES(0xA0C4FF, 0.1f, 0,
                l(Motion.HALO, SWORD, 3, 3, 0.25f, 0.9f, 1.2f, 0.5f, 0xC8DCFF),
                l(Motion.BURST, SPARK, 0.5f, 0.8f, 0.035f, 0.9f, 0.05f, 1.4f, 0xE0ECFF)),
        LANTERN(0xFFB347, 0.2f, 0,
                l(Motion.RISE, LAMP, 3, 5, 0.14f, 1.0f, 0.1f, 0.5f, 0xFFB347),
                l(Motion.GROUND, GLOW, 16, 0.8f, 0.05f, 0.8f, 0.04f, 0, 0xFFD080)),
        CHRONO(0xE0C070, 0, 0,
                l(Motion.GROUND, DIAL | PLATE, 0.5f, 4, 0.9f, 0, 0.02f, 0.25f, 0xE0C070),
                l(Motion.ORBIT, GLOW, 40, 2, 0.04f, 0.75f, 1.0f, 2.5f, 0xFFE6A0),
                l(Motion.SCATTER, GEAR, 2, 4, 0.14f, 0.55f, 2.0f, 1.0f, 0xD0A850)),
        PYJAMA(0xA0A8FF, 0.6f, 0,
                l(Motion.HALO, MOON, 0.5f, 4, 0.22f, 0, 2.25f, 0, 0xFFF0B0),
                l(Motion.HALO, STAR, 6, 3, 0.06f, 0.4f, 2.25f, 0.6f, 0xFFF8D0),
                l(Motion.RISE, LETTER_Z, 1.5f, 3, 0.1f, 0.3f, 1.9f, 0.3f, 0xD0D8FF),
                l(Motion.GROUND, CLOUD, 3, 4, 0.16f, 0.7f, 0.1f, 0.2f, 0xD8DCFF)),
        LUCKY(0xFFD23A, 0.2f, 0,
                l(Motion.ORBIT, BLOCK, 3, 4, 0.14f, 0.9f, 1.1f, 0.9f, 0xFFD23A),
                l(Motion.BURST, COIN, 0.4f, 1.2f, 0.06f, 0.9f, 1.1f, 1.2f, 0xFFC020),
                l(Motion.RISE, SPARK, 12, 2, 0.03f, 0.7f, 0.1f, 0.6f, 0xFFE680),
                l(Motion.GROUND, DISC, 0.6f, 3, 1.1f, 0, 0.02f, 0, 0xB08010));

        /**
         * accent is the colour that accent() resolves, drop is what previewDrop returns, and beat
         * is the kick rate draw uses for the size pulse. An Emitter sizes its owed array from
         * layers.length when it is built.
         */
        final int accent;
        final float drop, beat;
        final Layer[] layers;

        Kind(int accent, float drop, float beat, Layer... layers) {
            this.accent = accent;
            this.drop = drop;
            this.beat = beat;
            this.layers = layers;
        }
    }

    /** The kind of an aura id ("orbit", ...), null when unknown. */
    public static Kind kind(String id) {
        // Ids are upper-cased with Locale.ROOT, so matching ignores case and doesn't depend on the
        // default locale. An unknown or empty id makes valueOf throw, and that becomes null.
        if (id == null) return null;
        try {
            return Kind.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ----------------------------------------------------------------- drawing

    /** Where an emitter draws to. Sizes are radii in blocks; alpha is 0..1. */
    public interface Out {
        /** A round sprite: shape 0 glow, 1 spark, 2 ground disc, 3 heart, 4 petal. */
        void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape);

        /** An atlas sprite (shape 5 and up, see {@link #cell}) turned by {@code rot} radians. */
        void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape, float rot);

        /** A textured quad: four corners (x, y, z each) showing one atlas cell. */
        void quad(float[] q, int cell, int rgb, float alpha);

        /** An upright panel facing (nx, nz): a light curtain (cell < 8) or glyph cell - 8. */
        void panel(float x, float y, float z, float w, float h, float nx, float nz, int cell,
                   int rgb, float alpha);

        /** A glowing line. */
        void beam(float x1, float y1, float z1, float x2, float y2, float z2, float width,
                  int rgb, float alpha);
    }

    /**
     * One spawned particle. ax, ay and az hold the feet position at spawn and serve as the base
     * only for motions that don't follow. The other fields are random values drawn once in spawn,
     * from which place rebuilds the position at any age.
     */
    private static final class Particle {
        final Layer layer;
        final float ax, ay, az;
        float age, angle, seed, seed2, ox, oz;
        int strand, id;

        Particle(Layer layer, float ax, float ay, float az) {
            this.layer = layer;
            this.ax = ax;
            this.ay = ay;
            this.az = az;
        }
    }

    /** The live particles of one aura. Not thread-safe; one per view. */
    public static final class Emitter {
        private final Kind kind;
        private final List<Particle> live = new ArrayList<>();
        /**
         * Fractional spawns carried from one update to the next, one per layer and indexed like
         * kind.layers.
         */
        private final float[] owed;
        private final Random random;
        /**
         * Scratch output of place. draw reads it right after each call, so a second place call
         * overwrites the first result.
         */
        private final float[] at = new float[3];
        /**
         * Effect time, the sum of dt times speed. It drives the rainbow hue, the beat pulse, bar
         * heights and CHASE start angles.
         */
        private float clock;
        /**
         * Nanosecond time of the previous tick; 0 before the first tick.
         */
        private long last;

        public Emitter(Kind kind) {
            this.kind = kind;
            this.owed = new float[kind.layers.length];
            // Seeded from the kind's ordinal, so two emitters of the same kind given the same
            // calls produce the same particles.
            this.random = new Random(kind.ordinal() * 7919L + 1);
        }

        public Kind kind() {
            return kind;
        }

        /** Seconds since the previous tick (0 on the first, at most 0.1). */
        public float tick(long nowNanos) {
            // Negative gaps count as 0 and long ones are capped, so a 250 ms stall advances the
            // effect by only 0.1 s.
            float dt = last == 0 ? 0 : Math.min(0.1f, Math.max(0, (nowNanos - last) / 1e9f));
            last = nowNanos;
            return dt;
        }

        /** Ages the particles by {@code dt} seconds (times the speed) and spawns new ones at
         *  the wearer's feet (x, y, z). */
        public void update(float dt, Settings s, float x, float y, float z) {
            // Speed scales effect time. At speed 2 particles age, move and spawn twice as fast,
            // and they expire sooner in real time.
            float step = dt * s.speed();
            clock += step;
            // Walks backwards so removing index i doesn't shift the particles not yet visited.
            // Ageing comes before spawning, so new particles start at age 0.
            for (int i = live.size() - 1; i >= 0; i--) {
                Particle p = live.get(i);
                p.age += step;
                if (p.age >= p.layer.life()) live.remove(i);
            }
            for (int i = 0; i < kind.layers.length; i++) {
                Layer l = kind.layers[i];
                // owed keeps the fraction between frames. At rate 1.2, density 1 and step 0.05 it
                // gains 0.06 per update, so one spawn happens about every 17 updates and nothing
                // is lost to rounding. A BURST spawn counts once, though it adds 12 particles.
                owed[i] += l.rate() * s.density() * step;
                for (; owed[i] >= 1; owed[i]--) spawn(i, l, x, y, z);
            }
        }

        private void spawn(int index, Layer l, float x, float y, float z) {
            // One angle and one distance per spawn call, shared by every particle it adds. The
            // square root of a uniform value spreads the points evenly over the unit disc's area.
            // Only BURST reads ox and oz, so the 12 particles of a burst share one launch point.
            float a = random.nextFloat() * 6.2832f, d = (float) Math.sqrt(random.nextFloat());
            for (int k = l.motion() == Motion.BURST ? 12 : 1; k > 0; k--) {
                Particle p = new Particle(l, x, y, z);
                p.seed = random.nextFloat();
                p.seed2 = random.nextFloat();
                p.strand = random.nextInt(3);
                p.id = random.nextInt(1 << 20);
                // HELIX: the strand's parity picks one of two strands half a turn apart, with up
                // to 0.2 rad of jitter. CHASE: the head's current angle, clock times speed, plus
                // half a turn per layer index. Other motions start at a random angle.
                p.angle = switch (l.motion()) {
                    case HELIX -> (p.strand & 1) * 3.1416f + (p.seed - 0.5f) * 0.4f;
                    case CHASE -> clock * l.speed() + index * 3.1416f;
                    default -> random.nextFloat() * 6.2832f;
                };
                p.ox = d * (float) Math.cos(a);
                p.oz = d * (float) Math.sin(a);
                live.add(p);
            }
        }

        /** Draws the particles around the wearer's feet (x, y, z). */
        public void draw(Settings s, float x, float y, float z, Out out) {
            float sz = s.size();
            // With a beat, the sine is clamped at 0 and raised to the 8th power. This gives a
            // short peak once per beat and a flat 1 in between: at beat 1.2 sizes reach 1.35 when
            // the clock is about 0.208 and are back to 1 a quarter beat either side.
            float pulse = kind.beat == 0 ? 1
                    : 1 + 0.35f * (float) Math.pow(Math.max(0, Math.sin(clock * kind.beat * 6.2832f)), 8);
            for (Particle p : live) {
                Layer l = p.layer;
                float bx = l.motion().follows ? x : p.ax, by = l.motion().follows ? y : p.ay,
                        bz = l.motion().follows ? z : p.az;
                // place fills at with this particle's offset. px, py and pz must be read before
                // TRAIL's second place call overwrites at, and nx and nz come from this first
                // placement.
                place(p, p.age, sz);
                float px = bx + at[0], py = by + at[1], pz = bz + at[2];
                float u = p.age / l.life();
                // Fades in over the first 15% of life and out over the last 30%: u 0.05 gives
                // 0.33, u 0.5 gives 1 and u 0.85 gives 0.5.
                float alpha = Math.min(1, u / 0.15f) * Math.min(1, (1 - u) / 0.3f);
                float size = l.size() * sz * pulse;
                int rgb = colour(s.color(), l.rgb(), p.seed, clock);
                float len = (float) Math.hypot(at[0], at[2]);
                // The horizontal direction outward from the base, used to face panels. A particle
                // on the axis, where len is near 0, faces +z, so nothing is divided by zero.
                float nx = len < 1e-4f ? 0 : at[0] / len, nz = len < 1e-4f ? 1 : at[2] / len;
                switch (l.shape()) {
                    case TRAIL -> {
                        // Places the particle as it was 0.15 s earlier, but not before age 0, and
                        // draws the beam from there to now, so a fresh particle has a zero-length
                        // beam.
                        place(p, Math.max(0, p.age - 0.15f), sz);
                        out.beam(px, py, pz, bx + at[0], by + at[1], bz + at[2], size, rgb, alpha);
                    }
                    // The bolt ends at the base height, 1.4 times as far out horizontally as the
                    // particle.
                    case BOLT -> bolt(p, px, py, pz, bx + (px - bx) * 1.4f, by, bz + (pz - bz) * 1.4f,
                            size, rgb, alpha, out);
                    // Glyph cells run 8..23. Addition binds before &, so (id + age * 6) & 15 steps
                    // six times a second, starting from a different cell for each particle.
                    case GLYPH -> out.panel(px, py, pz, size, size * 1.3f, nx, nz,
                            8 + (p.id + (int) (p.age * 6) & 15), rgb, alpha);
                    // The Z uses the last glyph cell, 8 + 15.
                    case LETTER_Z -> out.panel(px, py, pz, size, size * 1.3f, nx, nz, 8 + 15, rgb, alpha);
                    // A curtain panel is four times as tall as it is wide, drawn on cell 0 at 40%
                    // alpha.
                    case CURTAIN -> out.panel(px, py, pz, size, size * 4, nx, nz, 0, rgb, alpha * 0.4f);
                    // A vertical beam whose height swings between 20% and 100% of 0.6 blocks,
                    // times size and pulse; the seed puts each bar out of phase with the others.
                    case BAR -> out.beam(px, py, pz, px,
                            py + sz * 0.6f * (0.2f + 0.8f * Math.abs((float) Math.sin(clock * 3 + p.seed * 12))) * pulse,
                            pz, size, rgb, alpha);
                    default -> {
                        // The PLATE test must come before the atlas test, because plate shapes are
                        // also 5 or more. The plate turns at the layer's speed, with a faint disc
                        // under it.
                        if ((l.shape() & PLATE) != 0) {
                            plate(px, py, pz, size, p.angle + p.age * l.speed(), cell(l.shape()), rgb, alpha, out);
                            out.sprite(px, py, pz, size, rgb, alpha * 0.35f, DISC);
                        } else if (l.shape() >= 5) {
                            out.sprite(px, py, pz, size * 1.3f, rgb, alpha * 0.5f, GLOW);
                            // The atlas sprite draws over a larger glow at half alpha. Its
                            // rotation drifts at (seed - 0.5) * 2 rad/s, somewhere between -1 and
                            // 1.
                            out.sprite(px, py, pz, size, rgb, alpha, l.shape(),
                                    p.angle + p.age * (p.seed - 0.5f) * 2);
                        } else if (l.motion() == Motion.WAVE) {
                            // A WAVE disc grows from 0.15 to 1.15 times its size as u goes from 0
                            // to 1, and it fades linearly on top of the usual alpha.
                            out.sprite(px, py, pz, size * (0.15f + u), rgb, alpha * (1 - u), l.shape());
                        } else {
                            // Other plain sprites vary in size from 0.7 to 1.3 by seed2.
                            out.sprite(px, py, pz, size * (0.7f + 0.6f * p.seed2), rgb, alpha, l.shape());
                        }
                    }
                }
            }
        }

        /** Puts a particle's offset from its base at {@code age} into {@link #at}. */
        private void place(Particle p, float age, float sz) {
            Layer l = p.layer;
            // u is the fraction of life used up, and r and h are scaled by the size setting. a is
            // the angle at this age for motions that don't replace it.
            float u = age / l.life(), r = l.radius() * sz, h = l.height() * sz;
            float a = p.angle + age * l.speed(), rr, y;
            switch (l.motion()) {
                // strand shifts the vertical phase by 2.1 rad, so the three strands form three
                // tilted rings that bob by 0.4 r.
                case ORBIT -> { rr = r; y = h + 0.4f * r * sin(a - p.strand * 2.1f); }
                // The radius varies from 0.9 to 1.1 r by seed, and the height bobs 0.06 blocks,
                // times size, at 2 rad/s.
                case HALO -> { rr = r * (0.9f + 0.2f * p.seed); y = h + 0.06f * sz * sin(age * 2 + p.seed * 6); }
                case GROUND -> { rr = r * (0.9f + 0.2f * p.seed); y = h; }
                case SCATTER -> {
                    // The angle stays at its spawn value, and speed only sets the bob rate. The
                    // radius runs 0.5..1 r and the height 30%..100% of h.
                    a = p.angle;
                    rr = r * (0.5f + 0.5f * p.seed);
                    y = h * (0.3f + 0.7f * p.seed2) + 0.05f * sz * sin(age * l.speed() + p.seed * 6);
                }
                // Climbs linearly from the feet to h over the particle's life while the radius
                // narrows to 60%: at u 0.5 it is at half height and 0.8 r.
                case HELIX -> { rr = r * (1 - 0.4f * u); y = h * u; }
                case RISE, FALL -> {
                    a = p.angle;
                    // r times sqrt(seed) spreads the columns evenly over the disc. FALL stops at
                    // the ground: FROST's snowflake starts at 2.6 with speed 0.6 and is at 0.2
                    // after 4 s.
                    rr = r * (float) Math.sqrt(p.seed);
                    float dy = age * l.speed() * sz;
                    y = l.motion() == Motion.RISE ? h + dy : Math.max(0, h - dy);
                }
                // The radius shrinks to 0, and the angle gains speed radians over the whole life
                // rather than per second. The height sinks from h * seed2 towards 0.05 blocks,
                // times size.
                case INWARD -> { rr = r * (1 - u); a = p.angle + u * l.speed(); y = (h * p.seed2 * (1 - u)) + 0.05f * sz; }
                case WAVE -> { rr = 0; y = h; }
                case ARMS -> {
                    rr = r * (0.15f + 0.85f * p.seed);
                    // The angle grows by 2.5 rad per unscaled block of radius, which winds each
                    // arm into a spiral. Strand parity picks one of the two arms, and the whole
                    // pattern turns at speed.
                    a = (p.strand & 1) * 3.1416f + rr / sz * 2.5f + (p.seed2 - 0.5f) * 0.5f + age * l.speed();
                    y = h;
                }
                // a stays at the head's angle at spawn, so each particle stays where the head
                // passed. Its height rises and falls twice per turn.
                case CHASE -> { a = p.angle; rr = r; y = h + 0.25f * sz * sin(p.angle * 2); }
                default -> { // BURST: from a point in the disc, thrown out and falling
                    // Launched from the shared disc point at speed times size, along an elevation
                    // of 0.3..1.4 rad and the particle's own heading, then pulled down by 1.2 *
                    // size * age². Returning here skips the wobble.
                    float v = l.speed() * sz * age, el = 0.3f + p.seed2 * 1.1f;
                    at[0] = p.ox * r + cos(el) * cos(p.angle) * v;
                    at[1] = h + sin(el) * v - 1.2f * sz * age * age;
                    at[2] = p.oz * r + cos(el) * sin(p.angle) * v;
                    return;
                }
            }
            // Only RISE and FALL sway, and only along x.
            float wobble = l.motion() == Motion.RISE || l.motion() == Motion.FALL
                    ? 0.06f * sz * sin(age * 2 + p.seed * 9) : 0;
            at[0] = rr * cos(a) + wobble;
            at[1] = y;
            at[2] = rr * sin(a);
        }
    }

    /** A flat square on the ground, turned by {@code turn}. */
    private static void plate(float x, float y, float z, float half, float turn, int cell, int rgb,
                              float alpha, Out out) {
        float[] q = new float[12];
        for (int k = 0; k < 4; k++) {
            // The corners sit 45°, 135°, 225° and 315° past turn, at half * √2 from the centre,
            // which gives a square with side 2 * half. With turn 0 they are at (±half, ±half).
            float a = turn + 0.7854f + k * 1.5708f, r = half * 1.4142f;
            q[k * 3] = x + r * cos(a);
            q[k * 3 + 1] = y;
            q[k * 3 + 2] = z + r * sin(a);
        }
        out.quad(q, cell, rgb, alpha);
    }

    /** A jagged bolt in four segments; the zigzag changes twenty times a second. */
    private static void bolt(Particle p, float x1, float y1, float z1, float x2, float y2, float z2,
                             float width, int rgb, float alpha, Out out) {
        float px = x1, py = y1, pz = z1;
        // flick steps twenty times a second and keys the noise, so the zigzag holds still between
        // steps.
        int flick = (int) (p.age * 20);
        for (int k = 1; k <= 4; k++) {
            // The three inner joints are pushed up to 0.09 blocks either way in x and z. The last
            // joint has j = 0, so the bolt ends exactly on its target.
            float t = k / 4f, j = k == 4 ? 0 : 0.18f;
            float nx = x1 + (x2 - x1) * t + j * (noise(p.id, flick, k) - 0.5f);
            float ny = y1 + (y2 - y1) * t;
            // k + 8 keys z apart from x, so the two offsets differ.
            float nz = z1 + (z2 - z1) * t + j * (noise(p.id, flick, k + 8) - 0.5f);
            out.beam(px, py, pz, nx, ny, nz, width, rgb, alpha);
            // Each segment starts where the previous one ended.
            px = nx;
            py = ny;
            pz = nz;
        }
    }

    /** A hash of three ints as a float in [0, 1). */
    private static float noise(int a, int b, int c) {
        // The multiplications wrap around in int arithmetic, and the xor-shifts fold high bits
        // into low ones. The top 24 bits divided by 2^24 lie in [0, 1), and the same three ints
        // always give the same value.
        int h = a * 0x9E3779B1 + b * 0x85EBCA77 + c * 0xC2B2AE3D;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        return (h >>> 8) / (float) (1 << 24);
    }

    private static float sin(float a) { return (float) Math.sin(a); }

    private static float cos(float a) { return (float) Math.cos(a); }
}
