/*
 * Describes a fixed catalogue of kill effects and plays them back without storing any per-particle
 * state. Each Kind holds timing, framing and a list of Layers, and a caller resolves one through
 * kind(id). A Burst advances its own clock in update, scaled by the settings' speed. Each draw
 * then rebuilds every particle from the burst time, its layer and index, and the seed: draw picks
 * the live particles, fades them and colours them through colour; place computes a position into
 * the shared at array; slash and bolt draw the line looks. Call facing before drawing so that
 * slashes, rows and flights line up with the view.
 */
package net.bravovan.velo.client.cosmetics.killfx;

import java.util.Locale;

import net.bravovan.velo.client.cosmetics.aura.AuraEffects;

/**
 * Kill effects: short scripted bursts played where a player fell, drawn through the same
 * {@link AuraEffects.Out} as the auras. A burst has no particle state; every particle is a
 * function of the burst time, its index and the seed.
 */
public final class KillFxEffects {
    /**
     * Only static members and nested types are used, so no instance is ever made.
     */
    private KillFxEffects() {}

    /** Plain sprite shapes. */
    private static final int GLOW = 0, SPARK = 1, DISC = 2, PETAL = 4;
    /** Atlas shapes (cell = shape - 5), the aura atlas's cells 1, 3, 8, 21 and the kill cells from 22. */
    private static final int SNOWFLAKE = 6, FLOWER = 8, GEM = 13, COIN = 26, ROCK = 27,
            SHARD = 28, FIREBIRD = 29, CHAIN = 30, SOUL = 31, SPIKE = 32, GRAVESTONE = 33,
            CANDLE = 34;
    /** Looks that aren't sprites: a beam behind the particle, a bolt or a straight beam down to
     *  the ground, a flickering 0/1 glyph, a 7. */
    private static final int TRAIL = -1, BOLT = -2, BEAM = -3, BINARY = -4, SEVEN = -5;

    /** How a layer's particles move. Radius / height / speed mean, per motion: */
    private enum Motion {
        /** Thrown out and falling back: -, start height, throw speed. */
        BURST,
        /** Flying straight out in all directions, slowing: -, centre height, speed. */
        BLAST,
        /** Sucked in from a sphere to the centre: radius, centre height, swirl. */
        IMPLODE,
        /** Evenly spaced on a turning ring: radius, height, turn speed. */
        RING,
        /** Evenly spaced on a ring growing to its radius: radius, height, -. */
        EXPAND,
        /** A spinning column that widens upwards: radius, top height, spin. */
        COLUMN,
        /** Rising (falling when speed < 0) from a disc: radius, start height, speed. */
        RISE,
        /** Points in the sky, for beams and bolts down to the ground: spread, height, -. */
        SKY,
        /** Slashes across the body, one every 0.2 s: half length, height, -. */
        SLASH,
        /** Points of the body flying apart (sinking when speed < 0): -, -, speed. */
        BODY,
        /** Flying in from (speed < 0) or off to far behind the body: distance, height, -. */
        FLY,
        /** Rising out of the ground into place on a ring: radius, height, -. */
        SPROUT,
        /** Popping up in a row across the view: spacing, height, -. */
        ROW
    }

    /** One group of {@code count} particles alive from {@code start} to {@code end} s. */
    private record Layer(Motion motion, int shape, int count, float start, float end, float size,
                         float radius, float height, float speed, int rgb) {}

    /**
     * Shorthand that keeps the Kind table compact; the arguments go in record order.
     */
    private static Layer l(Motion motion, int shape, int count, float start, float end, float size,
                           float radius, float height, float speed, int rgb) {
        return new Layer(motion, shape, count, start, end, size, radius, height, speed, rgb);
    }

    /**
     * The kill effects, one per catalog id. Args: accent, duration, highlight (the moment stills
     * show), feet offset and distance scale of the preview framing, layers.
     */
    public enum Kind {
        /**
         * Reading a row: accent, duration 1.6 s, still at 0.25 s, feet offset 1.0, distance scale
         * 0.6. Then, for example, 40 shards thrown from height 1.0 at speed 3, alive from 0 to 1.6
         * s.
         */
        SHATTER(0x8FE8FF, 1.6f, 0.25f, 1.0f, 0.6f,
                l(Motion.BURST, SHARD, 40, 0, 1.6f, 0.08f, 0, 1.0f, 3.0f, 0x8FE8FF),
                l(Motion.BLAST, GLOW, 20, 0, 0.5f, 0.2f, 0, 1.0f, 1.5f, 0xE0FAFF),
                l(Motion.EXPAND, SPARK, 24, 0, 0.6f, 0.05f, 1.5f, 0.05f, 0, 0xB0F0FF)),
        /**
         * The two SKY beams have one particle each, so the 0.2 s stagger draw gives SKY layers
         * never applies. Both drop from height 6 to the ground between 0.9 and 1.5 s.
         */
        ORBITAL(0xFF5A3A, 2.0f, 1.0f, 1.6f, 0.8f,
                l(Motion.RING, SPARK, 24, 0, 1.0f, 0.05f, 0.9f, 0.03f, 1.5f, 0xFF5A3A),
                l(Motion.SKY, BEAM, 1, 0.9f, 1.5f, 0.5f, 0, 6.0f, 0, 0xFFD0A0),
                l(Motion.SKY, BEAM, 1, 0.9f, 1.4f, 0.2f, 0, 6.0f, 0, 0xFFFFFF),
                l(Motion.EXPAND, GLOW, 30, 1.0f, 1.8f, 0.1f, 1.6f, 0.05f, 0, 0xFF8A3A),
                l(Motion.RISE, GLOW, 12, 1.1f, 2.0f, 0.15f, 0.5f, 0.1f, 0.6f, 0x6A4A30)),
        /**
         * The implosion layers end at 1.8 s, exactly when the blast and expanding ring start, so
         * the pull-in hands over to the outburst.
         */
        BLACKHOLE(0x7A3CFF, 2.2f, 1.2f, 1.0f, 0.6f,
                l(Motion.RING, GLOW, 30, 0.1f, 1.8f, 0.06f, 0.6f, 1.0f, 4.0f, 0x9A5CFF),
                l(Motion.IMPLODE, GLOW, 60, 0, 1.8f, 0.07f, 2.0f, 1.0f, 3.0f, 0x7A3CFF),
                l(Motion.IMPLODE, SPARK, 20, 0.3f, 1.8f, 0.04f, 2.0f, 1.0f, 3.0f, 0xD0B0FF),
                l(Motion.BLAST, SPARK, 40, 1.8f, 2.2f, 0.05f, 0, 1.0f, 5.0f, 0xE8D8FF),
                l(Motion.EXPAND, GLOW, 30, 1.8f, 2.2f, 0.1f, 2.0f, 1.0f, 0, 0xB080FF)),
        /**
         * FLY with positive speed leaves the body. The TRAIL layer shares the bird's distance and
         * height, so its beams follow the bird's path.
         */
        PHOENIX(0xFF8A1A, 2.4f, 1.0f, 1.6f, 0.8f,
                l(Motion.COLUMN, GLOW, 40, 0, 1.2f, 0.14f, 0.5f, 2.5f, 3.0f, 0xFF6A1A),
                l(Motion.COLUMN, SPARK, 30, 0, 1.2f, 0.05f, 0.4f, 2.5f, 3.0f, 0xFFC040),
                l(Motion.FLY, FIREBIRD, 1, 0.8f, 2.4f, 0.5f, 2.0f, 3.2f, 1, 0xFFB040),
                l(Motion.FLY, TRAIL, 30, 0.8f, 2.4f, 0.04f, 2.0f, 3.2f, 1, 0xFFD060)),
        /**
         * The two SLASH particles start 0.1 s and 0.3 s in; the SOUL's radius 0 makes it rise from
         * the centre.
         */
        REAPER(0x7AFFD0, 2.2f, 0.7f, 1.2f, 0.6f,
                l(Motion.SLASH, TRAIL, 2, 0.1f, 0.7f, 0.04f, 1.1f, 1.1f, 0, 0xD0FFF0),
                l(Motion.RING, CHAIN, 12, 0.2f, 1.2f, 0.06f, 0.5f, 1.0f, 1.5f, 0x8A9AA0),
                l(Motion.RISE, GLOW, 16, 0.8f, 2.2f, 0.12f, 0.25f, 1.0f, 0.9f, 0x7AFFD0),
                l(Motion.RISE, SOUL, 1, 0.8f, 2.2f, 0.2f, 0, 1.2f, 0.9f, 0xB0FFE0)),
        /**
         * The binary glyphs use a negative speed, so they fall from 2.6 and stop at the ground
         * clamp in RISE.
         */
        GLITCH(0xFF3DF0, 2.0f, 0.5f, 1.2f, 0.6f,
                l(Motion.BODY, GLOW, 80, 0, 2.0f, 0.05f, 0, 0, 0.6f, 0xFF3DF0),
                l(Motion.BODY, GLOW, 60, 0, 2.0f, 0.05f, 0, 0, 0.6f, 0x3DF0FF),
                l(Motion.RISE, BINARY, 30, 0.2f, 2.0f, 0.1f, 1.0f, 2.6f, -1.2f, 0x40FF80)),
        SUPERNOVA(0xFFE08A, 2.2f, 0.9f, 1.0f, 0.6f,
                l(Motion.IMPLODE, GLOW, 40, 0, 0.8f, 0.08f, 1.5f, 1.0f, 2.0f, 0xFFE08A),
                l(Motion.BLAST, TRAIL, 30, 0.8f, 1.6f, 0.06f, 0, 1.0f, 4.0f, 0xFFF4D0),
                l(Motion.EXPAND, GLOW, 40, 0.8f, 1.8f, 0.1f, 2.5f, 1.0f, 0, 0xFF9A4A),
                l(Motion.BLAST, GLOW, 20, 0.9f, 2.2f, 0.4f, 0, 1.0f, 0.6f, 0xC060FF)),
        /**
         * RING with speed 0 holds the spikes still; the single GEM with radius 0 sits at the
         * centre at height 0.9.
         */
        FROSTBITE(0x9EE9FF, 2.2f, 1.2f, 1.0f, 0.6f,
                l(Motion.RING, SPIKE, 10, 0, 1.4f, 0.25f, 0.6f, 0.2f, 0, 0xBFF2FF),
                l(Motion.BODY, SNOWFLAKE, 30, 0.2f, 1.3f, 0.05f, 0, 0, 0.05f, 0xE0FAFF),
                l(Motion.RING, GEM, 1, 0.4f, 1.3f, 0.7f, 0, 0.9f, 0, 0xD8F8FF),
                l(Motion.BURST, SHARD, 40, 1.3f, 2.2f, 0.08f, 0, 0.9f, 2.5f, 0xBFF2FF)),
        /**
         * FLY with speed -1 brings the rock in from 4 blocks behind at height 3. It lands at 0.8
         * s, when the impact layers begin.
         */
        METEOR(0xFF6A2A, 2.0f, 0.8f, 1.6f, 0.8f,
                l(Motion.FLY, ROCK, 1, 0, 0.8f, 0.3f, 4.0f, 3.0f, -1, 0xFF8A3A),
                l(Motion.FLY, GLOW, 6, 0, 0.8f, 0.25f, 4.0f, 3.0f, -1, 0xFFB060),
                l(Motion.FLY, TRAIL, 12, 0, 0.8f, 0.12f, 4.0f, 3.0f, -1, 0xFFC060),
                l(Motion.BURST, ROCK, 20, 0.8f, 2.0f, 0.08f, 0, 0.2f, 2.5f, 0x8A5A3A),
                l(Motion.RISE, GLOW, 20, 0.8f, 2.0f, 0.25f, 0.6f, 0.1f, 0.5f, 0x6A5A50),
                l(Motion.EXPAND, GLOW, 30, 0.8f, 1.3f, 0.1f, 1.5f, 0.05f, 0, 0xFF8A3A)),
        TORNADO(0xB0C8D8, 2.4f, 1.2f, 1.4f, 0.8f,
                l(Motion.COLUMN, GLOW, 80, 0, 2.0f, 0.1f, 0.7f, 2.8f, 6.0f, 0xC8D8E0),
                l(Motion.COLUMN, ROCK, 12, 0.3f, 2.0f, 0.07f, 0.8f, 2.8f, 6.0f, 0x8A7A6A),
                l(Motion.BLAST, GLOW, 30, 2.0f, 2.4f, 0.12f, 0, 1.4f, 3.0f, 0xE0ECF0)),
        GRAVE(0x9AA0B0, 2.5f, 1.5f, 1.2f, 0.6f,
                l(Motion.SPROUT, GRAVESTONE, 1, 0.2f, 2.5f, 0.45f, 0, 0.5f, 0, 0xB0B4C0),
                l(Motion.SPROUT, CANDLE, 5, 0.5f, 2.5f, 0.1f, 0.8f, 0.1f, 0, 0xFFF0C0),
                l(Motion.SPROUT, GLOW, 5, 0.5f, 2.5f, 0.08f, 0.8f, 0.25f, 0, 0xFFB040),
                l(Motion.SPROUT, FLOWER, 6, 0.7f, 2.5f, 0.08f, 0.55f, 0.05f, 0, 0xFF8AD0),
                l(Motion.EXPAND, GLOW, 20, 1.4f, 2.2f, 0.06f, 1.6f, 1.2f, 0, 0xD0D8FF)),
        THUNDER(0x7FB8FF, 1.8f, 0.6f, 1.6f, 0.8f,
                l(Motion.SKY, BOLT, 3, 0.2f, 1.0f, 0.05f, 0.7f, 5.0f, 0, 0xE0ECFF),
                l(Motion.EXPAND, SPARK, 30, 0.4f, 1.4f, 0.04f, 1.5f, 0.03f, 0, 0xA0D0FF),
                l(Motion.BLAST, GLOW, 10, 0.2f, 0.6f, 0.3f, 0, 0.3f, 0.5f, 0xFFFFFF)),
        SHADOW(0xFF2A3A, 2.4f, 1.0f, 1.0f, 0.6f,
                l(Motion.COLUMN, TRAIL, 16, 0, 1.6f, 0.06f, 0.6f, 2.0f, 2.0f, 0x6A2A8A),
                l(Motion.BODY, GLOW, 60, 0.6f, 2.2f, 0.14f, 0, 0, -0.8f, 0x4A2A5A),
                l(Motion.RING, GLOW, 6, 0.8f, 2.4f, 0.05f, 1.2f, 1.2f, 0.3f, 0xFF2A3A)),
        KATANA(0xFF6A9A, 2.0f, 0.4f, 1.2f, 0.6f,
                l(Motion.SLASH, TRAIL, 3, 0, 0.6f, 0.05f, 1.2f, 1.0f, 0, 0xFFFFFF),
                l(Motion.BODY, PETAL, 60, 0.6f, 2.0f, 0.06f, 0, 0, 1.2f, 0xFFA8C8),
                l(Motion.BODY, FLOWER, 10, 0.6f, 2.0f, 0.1f, 0, 0, 1.0f, 0xFF6A9A)),
        JACKPOT(0xFFD23A, 2.4f, 0.8f, 1.4f, 0.8f,
                l(Motion.ROW, SEVEN, 3, 0.1f, 2.2f, 0.25f, 0.35f, 2.2f, 0, 0xFFD23A),
                l(Motion.BURST, COIN, 40, 0.4f, 2.4f, 0.07f, 0, 1.0f, 3.0f, 0xFFC020),
                l(Motion.BURST, SPARK, 30, 0.4f, 1.6f, 0.03f, 0, 1.0f, 2.5f, 0xFFF0A0));

        /**
         * Fallback colour when the settings' colour code selects no other colour; see colour.
         */
        final int accent;
        final float duration, highlight, feet, distance;
        /**
         * The varargs array is stored as given and read in order by draw; the layer index also
         * keys the noise.
         */
        final Layer[] layers;

        Kind(int accent, float duration, float highlight, float feet, float distance, Layer... layers) {
            this.accent = accent;
            this.duration = duration;
            this.highlight = highlight;
            this.feet = feet;
            this.distance = distance;
            this.layers = layers;
        }
    }

    /** The kind of a kill effect id ("shatter", ...), null when unknown. */
    public static Kind kind(String id) {
        // Null and unknown ids return null instead of throwing, so callers must check the result.
        if (id == null) return null;
        try {
            // Locale.ROOT keeps the upper-casing the same under every default locale, so "shatter"
            // always maps to SHATTER.
            return Kind.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The accent colour (0xRRGGBB) under the settings' colour code. */
    public static int accent(Kind kind, AuraEffects.Settings settings) {
        // Seed and time are 0, so under the rainbow code the accent is fixed: h = 0, i = 0, f = 0
        // gives 0xFF0000.
        return colour(settings.color(), kind.accent, 0, 0);
    }

    /** Preview framing: {feet offset in blocks, camera distance scale}. */
    public static float[] previewFraming(Kind kind) {
        // A new array is returned on each call, so callers may keep or change it.
        return new float[] {kind.feet, kind.distance};
    }

    /** Seconds into the burst where a still shows it best. */
    public static float highlight(Kind kind) {
        return kind.highlight;
    }

    /** Seconds the burst lasts. */
    public static float duration(Kind kind) {
        return kind.duration;
    }

    /** Colour code as in {@link AuraEffects.Settings#color()}: own, palette, rainbow or custom. */
    private static int colour(int code, int own, float seed, float time) {
        // Checks run in order: a custom code yields its low 24 bits, codes 1 to RAINBOW - 1 index
        // PALETTE from 0, and any other code except RAINBOW, 0 included, keeps own.
        if (AuraEffects.isCustom(code)) return code & 0xFFFFFF;
        if (code > 0 && code < AuraEffects.RAINBOW) return AuraEffects.PALETTE[code - 1];
        if (code != AuraEffects.RAINBOW) return own;
        // The hue turns once every 2 s, offset by seed. For example, seed 0.25 and time 0.5 give h
        // = 0.5, then 3.0, so i = 3, f = 0 and q = 255, which yields 0x00FFFF.
        float h = seed + time * 0.5f;
        h = (h - (float) Math.floor(h)) * 6;
        int i = (int) h, f = Math.round((h - i) * 255), q = 255 - f;
        int[] rgb = switch (i) {
            case 0 -> new int[] {255, f, 0};
            case 1 -> new int[] {q, 255, 0};
            case 2 -> new int[] {0, 255, f};
            case 3 -> new int[] {0, q, 255};
            case 4 -> new int[] {f, 0, 255};
            default -> new int[] {255, 0, q};
        };
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    /** One kill effect playing at the feet of the fallen player. */
    public static final class Burst {
        private final Kind kind;
        private final int seed;
        /**
         * fx and fz form the unit facing, (0, 1) until facing changes it.
         */
        private float time, fx, fz = 1;
        /**
         * Scratch output of place. Each place call overwrites it, so draw copies it out before the
         * TRAIL case calls place a second time.
         */
        private final float[] at = new float[3];

        public Burst(Kind kind, int seed) {
            this.kind = kind;
            this.seed = seed;
        }

        /** Faces the burst along (dx, dz): slashes cross that view, flights go away from it. */
        public Burst facing(double dx, double dz) {
            // A near-zero vector leaves the previous facing in place; returning this allows
            // chaining after construction.
            double len = Math.hypot(dx, dz);
            if (len > 1e-6) {
                fx = (float) (dx / len);
                fz = (float) (dz / len);
            }
            return this;
        }

        public Kind kind() {
            return kind;
        }

        /** Seconds played so far. */
        public float time() {
            return time;
        }

        public boolean done() {
            return time >= kind.duration;
        }

        public void update(float dt, AuraEffects.Settings s) {
            // Playback speed scales the clock: at speed 2, a 1.6 s burst is done after 0.8 s of
            // real time.
            time += dt * s.speed();
        }

        public void draw(AuraEffects.Settings s, AuraEffects.Out out) {
            float sz = s.size();
            for (int li = 0; li < kind.layers.length; li++) {
                Layer l = kind.layers[li];
                // Density scales the count, with at least one particle: 40 at density 0.3 gives
                // 12, and density 0 still gives 1.
                int n = Math.max(1, Math.round(l.count() * s.density()));
                float span = l.end() - l.start();
                for (int i = 0; i < n; i++) {
                    // SLASH and SKY particles start 0.2 s apart and each keeps the full span.
                    // THUNDER's three bolts therefore start at 0.2, 0.4 and 0.6 s and each lasts
                    // 0.8 s.
                    float begin = l.start() + (l.motion() == Motion.SLASH || l.motion() == Motion.SKY ? i * 0.2f : 0);
                    float t = time - begin;
                    // Outside its own window a particle is skipped; the end is exclusive.
                    if (t < 0 || t >= span) continue;
                    float u = t / span;
                    // Fades in over the first 10% of life and out over the last 35%: u = 0.05
                    // gives 0.5, and u = 0.8 gives about 0.57.
                    float alpha = Math.min(1, u / 0.1f) * Math.min(1, (1 - u) / 0.35f);
                    // Fixed keys per particle return the same values every frame. place uses keys
                    // i*4 to i*4+3, so its r1 equals this one and hue and angle stay tied
                    // together.
                    float r1 = noise(seed, li, i * 4), r2 = noise(seed, li, i * 4 + 1);
                    int rgb = colour(s.color(), l.rgb(), r1, time);
                    float size = l.size() * sz;
                    if (l.motion() == Motion.SLASH) {
                        slash(l, i, n, u, r1, sz, size, rgb, alpha, out);
                        continue;
                    }
                    // The x, y and z copies must be taken before any second place call.
                    place(l, li, i, n, t, span, sz);
                    float x = at[0], y = at[1], z = at[2];
                    if (l.motion() == Motion.SPROUT || l.motion() == Motion.ROW) {
                        // Sprouts and row glyphs grow in 0.3 s with a slight overshoot: pop 0.5
                        // gives a factor of 0.65, and pop 1 gives about 1.
                        float pop = Math.min(1, t / 0.3f);
                        size *= pop * (1 + 0.3f * (float) Math.sin(pop * Math.PI));
                    }
                    switch (l.shape()) {
                        case TRAIL -> {
                            // The beam joins the particle to where it was 0.1 s earlier, clamped
                            // to local time 0 at the start.
                            place(l, li, i, n, Math.max(0, t - 0.1f), span, sz);
                            out.beam(x, y, z, at[0], at[1], at[2], size, rgb, alpha);
                        }
                        case BEAM -> out.beam(x, y, z, x, 0, z, size, rgb, alpha);
                        case BOLT -> bolt(i, t, x, y, z, size, rgb, alpha, out);
                        // Binding order makes this (i + ticks) & 1, so the cell alternates between
                        // 8 and 9 eight times a second, with neighbouring particles in opposite
                        // phase.
                        case BINARY -> out.panel(x, y, z, size, size * 1.3f, fx, fz,
                                8 + (i + (int) (t * 8) & 1), rgb, alpha);
                        case SEVEN -> out.panel(x, y, z, size, size * 1.3f, fx, fz, 8 + 6, rgb, alpha);
                        default -> {
                            // Atlas shapes get a half-alpha GLOW halo 1.3 times larger. Their
                            // rotation starts at a random angle and spins at (r1 - 0.5) * 4,
                            // between -2 and 2 rad/s.
                            if (l.shape() >= 5) {
                                out.sprite(x, y, z, size * 1.3f, rgb, alpha * 0.5f, GLOW);
                                out.sprite(x, y, z, size, rgb, alpha, l.shape(), r2 * 6.2832f + t * (r1 - 0.5f) * 4);
                            } else {
                                out.sprite(x, y, z, size, rgb, alpha, l.shape());
                            }
                        }
                    }
                }
            }
        }

        /** Puts particle i's position at local time t into {@link #at}. */
        private void place(Layer l, int li, int i, int n, float t, float span, float sz) {
            float r1 = noise(seed, li, i * 4), r2 = noise(seed, li, i * 4 + 1), r3 = noise(seed, li, i * 4 + 2);
            // a is a random azimuth from r1, radius and height scale with the size setting, and u
            // is the fraction of the layer's life.
            float u = t / span, r = l.radius() * sz, h = l.height() * sz, a = r1 * 6.2832f;
            float x, y, z;
            switch (l.motion()) {
                case BURST, BLAST -> {
                    boolean blast = l.motion() == Motion.BLAST;
                    // BLAST elevations cover -90 to 90 degrees, a full sphere of directions. BURST
                    // elevations run from 0.2 to 1.4 rad, so bursts always go upward.
                    float el = blast ? (r2 - 0.5f) * 3.1416f : 0.2f + r2 * 1.2f;
                    // Distance grows linearly with t at 50 to 100% of the speed, depending on r3.
                    // A blast slows to 70% by its end; with speed 3 and r3 = 1, a burst has gone
                    // 1.5 at t = 0.5.
                    float d = l.speed() * sz * (0.5f + 0.5f * r3) * t * (blast ? 1 - 0.3f * u : 1);
                    x = cos(el) * cos(a) * d;
                    z = cos(el) * sin(a) * d;
                    // Bursts fall by 3*sz*t²; the clamp then holds every particle just above the
                    // ground.
                    y = h + sin(el) * d - (blast ? 0 : 3 * sz * t * t);
                    y = Math.max(0.02f, y);
                }
                case IMPLODE -> {
                    // The radius shrinks quadratically, to a quarter at u = 0.5. The angle swirls
                    // by u*speed rad, and the height spread of ±h narrows to h.
                    float rr = r * (1 - u) * (1 - u);
                    a += u * l.speed();
                    x = rr * cos(a);
                    z = rr * sin(a);
                    y = h + (r2 - 0.5f) * 2 * h * (1 - u);
                }
                case RING, EXPAND -> {
                    // RING keeps a fixed radius and turns at speed rad/s. EXPAND's radius follows
                    // √u, so it is half grown at u = 0.25. Angles are spaced evenly, with no
                    // noise.
                    float rr = l.motion() == Motion.RING ? r : r * (float) Math.sqrt(u);
                    a = i * 6.2832f / n + t * l.speed();
                    x = rr * cos(a);
                    z = rr * sin(a);
                    y = h;
                }
                case COLUMN -> {
                    // Height starts at r2*h, climbs 1.5 column heights over the span and wraps to
                    // the ground through % 1. The layer needs a nonzero height, because the next
                    // line divides by h.
                    y = h * ((r2 + u * 1.5f) % 1);
                    // The radius widens from 30% at the ground to 100% at the top, jittered by 0.8
                    // to 1.2.
                    float rr = r * (0.3f + 0.7f * y / h) * (0.8f + 0.4f * r3);
                    a += t * l.speed();
                    x = rr * cos(a);
                    z = rr * sin(a);
                }
                case RISE -> {
                    // √r3 spreads the start points evenly over the disc's area rather than
                    // crowding the centre. The x term adds a small sway.
                    float rr = r * (float) Math.sqrt(r3);
                    x = rr * cos(a) + 0.05f * sz * sin(t * 3 + r2 * 9);
                    z = rr * sin(a);
                    // Negative speeds sink, and the clamp stops them on the ground.
                    y = Math.max(0, h + t * l.speed() * sz + 0.2f * r2 * sz);
                }
                case SKY -> {
                    x = r * r2 * cos(a);
                    z = r * r2 * sin(a);
                    y = h;
                }
                case FLY -> {
                    // Progress runs from 0 to 1 over the span, each particle delayed by up to 0.25
                    // s. Negative speed reverses it, so at t = 0 the particle starts at the far
                    // point.
                    float v = Math.clamp((t - r2 * 0.25f) / span, 0, 1);
                    if (l.speed() < 0) v = 1 - v;
                    // Outgoing flights leave from one block up; incoming ones end on the ground.
                    float base = l.speed() < 0 ? 0 : sz;
                    // Flights move along -facing, away from the view, with ±0.1 sideways jitter.
                    x = -fx * r * v + (r1 - 0.5f) * 0.2f * sz;
                    z = -fz * r * v + (r3 - 0.5f) * 0.2f * sz;
                    y = base + (h - base) * v;
                }
                case SPROUT -> {
                    // Rises to place in 0.4 s, easing out: e = 0.5 already gives 0.75h. Ring
                    // positions start at the facing direction, and radius 0 keeps a lone
                    // gravestone at the centre.
                    float e = Math.min(1, t / 0.4f);
                    a = (float) Math.atan2(fz, fx) + i * 6.2832f / n;
                    x = r * cos(a);
                    z = r * sin(a);
                    y = h * (1 - (1 - e) * (1 - e));
                }
                case ROW -> {
                    // Offsets are centred on the row: n = 3 with spacing 0.35 gives -0.35, 0 and
                    // 0.35. The row runs along (-fz, fx), across the view, 0.4 forward and
                    // bobbing.
                    float k = (i - (n - 1) / 2f) * r;
                    x = -fz * k + fx * 0.4f * sz;
                    z = fx * k + fz * 0.4f * sz;
                    y = h + 0.05f * sz * sin(t * 6 + i);
                }
                default -> { // BODY: from a point of the standing body, drifting out
                    // Each particle starts in a 0.5 by 0.3 footprint, at up to 1.8 high from a
                    // fourth noise value. It drifts out at |speed|, and its height changes by half
                    // the signed speed.
                    float d = Math.abs(l.speed()) * sz * t;
                    x = (r2 - 0.5f) * 0.5f * sz + cos(a) * d;
                    z = (r3 - 0.5f) * 0.3f * sz + sin(a) * d;
                    y = Math.max(0, noise(seed, li, i * 4 + 3) * 1.8f * sz + l.speed() * 0.5f * sz * t);
                }
            }
            at[0] = x;
            at[1] = y;
            at[2] = z;
        }

        /** Slash i: a diagonal line across the body, drawn out fast, then fading. */
        private void slash(Layer l, int i, int n, float u, float r1, float sz, float width, int rgb,
                           float alpha, AuraEffects.Out out) {
            // Tilt is random within ±1.1 rad, with ±0.5 more alternating by index so that
            // consecutive slashes lean opposite ways.
            float tilt = (r1 - 0.5f) * 2.2f + (i % 2 == 0 ? 0.5f : -0.5f);
            // The slash direction is horizontal across the view (perpendicular to facing), raised
            // by the tilt. Its centre sits 0.3 in front at the layer's height.
            float dx = -fz * cos(tilt), dy = sin(tilt), dz = fx * cos(tilt);
            float r = l.radius() * sz, cx = fx * 0.3f * sz, cy = l.height() * sz, cz = fz * 0.3f * sz;
            // Reach goes from -1 to 1 over the first quarter of life and then holds while alpha
            // fades. At u = 0.125 the head is at the centre.
            float reach = 2 * Math.min(1, u * 4) - 1;
            float hx = cx + dx * r * reach, hy = cy + dy * r * reach, hz = cz + dz * r * reach;
            out.beam(cx - dx * r, cy - dy * r, cz - dz * r, hx, hy, hz, width, rgb, alpha);
            // A spark three times the line's width marks the moving head.
            out.sprite(hx, hy, hz, width * 3, rgb, alpha, SPARK);
        }

        /** A jagged bolt from (x, y, z) down to the ground, flickering. */
        private void bolt(int i, float t, float x, float y, float z, float width, int rgb, float alpha,
                          AuraEffects.Out out) {
            float px = x, py = y, pz = z;
            // The jitter is re-drawn 15 times a second, which makes the bolt flicker.
            int flick = (int) (t * 15);
            for (int k = 1; k <= 6; k++) {
                // Five points jitter by up to ±0.175. The sixth sits exactly at (x, 0, z), so the
                // bolt meets the ground disc.
                float j = k == 6 ? 0 : 0.35f;
                // Keying by seed + i gives each bolt its own shape; the +8 keeps the z jitter
                // apart from x.
                float nx = x + j * (noise(seed + i, flick, k) - 0.5f);
                float ny = y * (1 - k / 6f);
                float nz = z + j * (noise(seed + i, flick, k + 8) - 0.5f);
                out.beam(px, py, pz, nx, ny, nz, width, rgb, alpha);
                px = nx;
                py = ny;
                pz = nz;
            }
            // A disc eight times the bolt's width marks where it strikes the ground.
            out.sprite(x, 0.02f, z, width * 8, rgb, alpha, DISC);
        }
    }

    /** A hash of three ints as a float in [0, 1). */
    private static float noise(int a, int b, int c) {
        // int multiplications wrap, and that wrapping is part of the mixing; the shifts and
        // multiplies then spread every input bit.
        int h = a * 0x9E3779B1 + b * 0x85EBCA77 + c * 0xC2B2AE3D;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // The top 24 bits over 2^24 give a float in [0, 1) with no rounding up to 1.
        return (h >>> 8) / (float) (1 << 24);
    }

    /**
     * Float wrappers keep the position formulas free of casts.
     */
    private static float sin(float a) { return (float) Math.sin(a); }

    private static float cos(float a) { return (float) Math.cos(a); }
}
