/*
 * Looks up fixed per-wing definitions by id and computes what draws them each frame: tint RGB,
 * gear meshes, writhing arm bones, glow colour, particle state and a sweeping highlight. Every
 * lookup goes through def(), so an unknown or null id yields null, -1 or false instead of failing.
 * arms() runs once per mesh to split its vertices into arms of 8 bones; bones() then poses those
 * bones for a clock, and bone() tells which pose each vertex follows. Time-based results depend
 * only on seconds and fixed hashes, so no state is kept between frames beyond an optional reused
 * pose array.
 */
package net.bravovan.velo.client.cosmetics.wings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-wing extras keyed by wing id: effects (bone motion, glow, particles), colour tint, moving
 * highlight and gears, plus the maths that drives them. Ids without an entry get none of these.
 */
public final class WingRigs {

    private WingRigs() {}

    /** How rigged arms move. */
    public enum Motion { WRITHE }

    /** Where an effect's particles start: the outer tips, the glowing parts, or anywhere. */
    public enum Source { TIPS, GLOW, ANY }

    /** How the glow key runs over a half: outward from the hinge, or across it like the highlight. */
    public enum Pattern { RADIAL, BAND }

    /** Particle sprites; the ordinal is the cell in the particle atlas. */
    public enum Kind { MOTE, SPARK, EMBER }

    /**
     * Any component may be null, as the entries in DEFS show; particles lists each particle set
     * the wing emits from the given source.
     */
    public record Effect(Motion motion, Glow glow, Particles[] particles, Source source) {}

    /** A glow of one colour whose pulse runs along the pattern key at {@code speed} waves a second. */
    public record Glow(Pattern pattern, int color, float speed) {}

    public record Particles(Kind kind, int color, int count) {}

    public record Shine(int color) {}

    /** Gears take one colour from the wing texture at (u, v). */
    public record Rig(Gear[] gears, float thickness, float u, float v) {}

    /** A gear at (x, y, z) in model units; ratio scales its turning speed (negative turns back). */
    public record Gear(float x, float y, float z, float radius, int teeth, float ratio) {}

    /** Gear geometry: 6 floats a vertex (position, normal), 2 uv floats a vertex, 3 indices a triangle. */
    public record GearMesh(float[] geometry, float[] uv, int[] triangles) {}

    /** Wing extras: ownTint is the RGB the pair is drawn in by default, or -1. */
    private record Def(boolean recolorable, int ownTint, Effect effect, Shine shine, Rig rig) {}

    /**
     * Map.of gives a fixed map; an id that is missing here is treated as a plain wing by every
     * accessor below.
     */
    private static final Map<String, Def> DEFS = Map.of(
        "ember", new Def(true, 0xFF8A3C,
            new Effect(null, new Glow(Pattern.BAND, 0xFF7A1A, 0.6f),
                new Particles[] { new Particles(Kind.EMBER, 0xFFA040, 12) }, Source.GLOW), null, null),
        "void", new Def(true, -1,
            new Effect(Motion.WRITHE, new Glow(Pattern.RADIAL, 0x9B4DFF, 0.4f),
                new Particles[] { new Particles(Kind.MOTE, 0xC9A0FF, 8) }, Source.TIPS), null, null),
        "seraph", new Def(true, -1,
            new Effect(null, null, new Particles[] { new Particles(Kind.SPARK, 0xFFFFFF, 6) }, Source.ANY),
            new Shine(0xFFF2C0), null),
        "clockwork", new Def(false, -1, null, new Shine(0xFFC850), new Rig(new Gear[] {
            new Gear(0.25f, 0.10f, 0.02f, 0.10f, 10, 1f),
            new Gear(0.42f, 0.02f, 0.02f, 0.07f, 7, -1.43f),
            new Gear(0.58f, 0.16f, 0.02f, 0.05f, 6, 2f)
        }, 0.02f, 0.5f, 0.5f)));

    /**
     * The null check is needed because maps from Map.of throw NullPointerException on get(null).
     */
    private static Def def(String id) {
        return id == null ? null : DEFS.get(id);
    }

    public static Effect effect(String id) {
        final Def d = def(id);
        return d == null ? null : d.effect();
    }

    public static boolean recolorable(String id) {
        final Def d = def(id);
        return d != null && d.recolorable();
    }

    /** The RGB a pair is drawn in when its colour is "Own", or -1 when it has none. */
    public static int ownTint(String id) {
        final Def d = def(id);
        return d == null ? -1 : d.ownTint();
    }

    /**
     * The RGB to multiply a recolourable wing by, or -1 for the texture as drawn. Codes: 0 own
     * tint, 1..360 hue (code - 1) degrees, 361 white, 362 rainbow (hue turns with the seconds).
     * Any other code counts as 0.
     */
    public static int tint(String id, int code, float seconds) {
        // Non-recolourable ids ignore the code. Example: code 121 gives hue(120/360), which hue()
        // turns into 0x00FF00; code 362 completes one full hue cycle every 10 seconds.
        if (!recolorable(id)) return -1;
        if (code >= 1 && code <= 360) return hue((code - 1) / 360f);
        if (code == 361) return 0xFFFFFF;
        if (code == 362) return hue(seconds * 0.1f % 1f);
        return ownTint(id);
    }

    public static Shine shine(String id) {
        final Def d = def(id);
        return d == null ? null : d.shine();
    }

    public static Rig rig(String id) {
        final Def d = def(id);
        return d == null ? null : d.rig();
    }

    /** A toothed disc in the XY plane around the origin, mirrored in x for side -1. */
    public static GearMesh gearMesh(Gear gear, Rig rig, int side, float scale) {
        // Four outline points per tooth, at least 3 teeth. Example: 10 teeth give an outline of
        // 40, 82 vertices (centre plus 40 outline points on each face) and 80 triangles, all fans
        // from the face centres.
        final int outline = Math.max(3, gear.teeth()) * 4;
        final int n = (outline + 1) * 2;
        final float[] geometry = new float[n * 6];
        final float[] uv = new float[n * 2];
        final int[] triangles = new int[outline * 3 * 2];
        final float r = gear.radius() * scale;
        for (int face = 0; face < 2; face++) {
            // The two faces sit half the rig thickness in front of and behind z 0, both scaled
            // with the radius.
            final float z = (face == 0 ? 0.5f : -0.5f) * rig.thickness() * scale;
            final int base = face * (outline + 1);
            // Vertex base is the centre, then the outline: root, tip, tip, root for each tooth.
            for (int i = 0; i <= outline; i++) {
                final int v = base + i;
                float x = 0, y = 0;
                if (i > 0) {
                    final int k = i - 1;
                    final double a = 2 * Math.PI * k / outline;
                    // Points 1 and 2 of each group of four are tips at the full radius, points 0
                    // and 3 are roots at 0.78 of it.
                    final float rr = k % 4 == 1 || k % 4 == 2 ? r : r * 0.78f;
                    x = side * (float) Math.cos(a) * rr;
                    y = (float) Math.sin(a) * rr;
                }
                geometry[v * 6] = x;
                geometry[v * 6 + 1] = y;
                geometry[v * 6 + 2] = z;
                // The normal is only ±z per face; its x and y entries stay 0 from the new array,
                // and every vertex shares the rig's single uv.
                geometry[v * 6 + 5] = face == 0 ? 1 : -1;
                uv[v * 2] = rig.u();
                uv[v * 2 + 1] = rig.v();
            }
            for (int k = 0; k < outline; k++) {
                // Front-face triangles fill slots 0..outline-1 and back-face triangles the next
                // outline slots.
                final int t = (face * outline + k) * 3;
                triangles[t] = base;
                // The back face swaps the two outline vertices so it winds the other way from the
                // front; (k + 1) % outline closes the last wedge onto the first outline point.
                triangles[t + 1] = base + 1 + (face == 0 ? k : (k + 1) % outline);
                triangles[t + 2] = base + 1 + (face == 0 ? (k + 1) % outline : k);
            }
        }
        return new GearMesh(geometry, uv, triangles);
    }

    /**
     * Bones of a half: each connected piece of the mesh is an arm running from its vertex
     * nearest the hinge (the origin) to its farthest vertex, cut into 8 bones along that line.
     * Every motion writhes, so the motion does not change the bones.
     */
    public static final class Arms {
        /**
         * bone has one entry per vertex; roots and axes hold three floats per arm, the axis a unit
         * vector from root to tip, and lengths one float per arm.
         */
        private final int[] bone;
        private final float[] roots;
        private final float[] axes;
        private final float[] lengths;

        private Arms(int[] bone, float[] roots, float[] axes, float[] lengths) {
            this.bone = bone;
            this.roots = roots;
            this.axes = axes;
            this.lengths = lengths;
        }

        public int arms() { return lengths.length; }
    }

    /**
     * Groups vertices with a union-find over the triangles, so vertices sharing any triangle chain
     * end up in the same arm; vertices no triangle uses get no arm.
     */
    public static Arms arms(float[] geometry, int stride, int[] triangles, Motion motion) {
        final int n = geometry.length / stride;
        final int[] parent = new int[n];
        for (int v = 0; v < n; v++) parent[v] = v;
        final boolean[] used = new boolean[n];
        // A trailing partial triangle, when the index count is not a multiple of 3, is skipped.
        for (int t = 0; t + 2 < triangles.length; t += 3) {
            for (int c = 0; c < 3; c++) used[triangles[t + c]] = true;
            union(parent, triangles[t], triangles[t + 1]);
            union(parent, triangles[t], triangles[t + 2]);
        }
        // Vertices split at texture seams share a position; joining them keeps one piece whole.
        final Map<List<Float>, Integer> at = new HashMap<>();
        for (int v = 0; v < n; v++) {
            if (!used[v]) continue;
            // List<Float> keys compare positions exactly, so only bit-equal coordinates are
            // joined; putIfAbsent returns the first vertex seen at that spot.
            final Integer same = at.putIfAbsent(List.of(geometry[v * stride], geometry[v * stride + 1],
                geometry[v * stride + 2]), v);
            if (same != null) union(parent, v, same);
        }
        final Map<Integer, Integer> armOf = new HashMap<>();
        final int[] root = new int[n];
        for (int v = 0; v < n; v++) {
            if (!used[v]) continue;
            final int r = find(parent, v);
            final Integer arm = armOf.get(r);
            // Arms are numbered in the order their first used vertex appears, and root keeps the
            // used vertex nearest the origin, an earlier vertex winning a tie because the
            // comparison is strict.
            if (arm == null) { armOf.put(r, armOf.size()); root[r] = v; }
            else if (length(geometry, stride, v) < length(geometry, stride, root[r])) root[r] = v;
        }
        final int count = armOf.size();
        final float[] roots = new float[count * 3], axes = new float[count * 3], lengths = new float[count];
        // The tip of each arm is its vertex farthest from the root.
        final int[] tip = new int[count];
        for (final var e : armOf.entrySet()) {
            final int a = e.getValue();
            final int r = root[e.getKey()];
            // The tip starts at the root, so an arm whose vertices all coincide keeps its root as
            // tip.
            tip[a] = r;
            for (int k = 0; k < 3; k++) roots[a * 3 + k] = geometry[r * stride + k];
        }
        final int[] armOfVertex = new int[n];
        for (int v = 0; v < n; v++) {
            if (!used[v]) { armOfVertex[v] = -1; continue; }
            final int a = armOf.get(find(parent, v));
            armOfVertex[v] = a;
            final float d = distance(geometry, stride, v, roots, a);
            // lengths starts at 0 from the new array and ends as the largest distance from the
            // root, with tip at that vertex.
            if (d > lengths[a]) { lengths[a] = d; tip[a] = v; }
        }
        for (int a = 0; a < count; a++) {
            // The floor keeps the division finite for a single-point arm; its axis then comes out
            // as zero and all its vertices fall on its first bone.
            lengths[a] = Math.max(1e-4f, lengths[a]);
            for (int k = 0; k < 3; k++)
                axes[a * 3 + k] = (geometry[tip[a] * stride + k] - roots[a * 3 + k]) / lengths[a];
        }
        final int[] bone = new int[n];
        for (int v = 0; v < n; v++) {
            final int a = armOfVertex[v];
            if (a < 0) { bone[v] = -1; continue; }
            float along = 0;
            for (int k = 0; k < 3; k++) along += (geometry[v * stride + k] - roots[a * 3 + k]) * axes[a * 3 + k];
            // Projects the vertex onto the arm axis and splits the length into 8 bones. Example:
            // along at 0.6 of the length gives 4.8, so bone a * 8 + 4; the tip itself gives 8,
            // clamped to 7.
            bone[v] = a * 8 + Math.max(0, Math.min(7, (int) (along / lengths[a] * 8)));
        }
        return new Arms(bone, roots, axes, lengths);
    }

    /** The bone a vertex follows, or -1 when it lies outside every arm. */
    public static int bone(Arms arms, int vertex) {
        // Out-of-range vertex indices give -1 rather than throwing.
        return vertex < 0 || vertex >= arms.bone.length ? -1 : arms.bone[vertex];
    }

    /**
     * Poses every bone: 12 floats a bone, a row-major 3x3 then the translation. Each bone bends
     * about z at its start, on top of the bones before it, so a wave runs down the arm. The pose
     * repeats every 2 clock units, so a clock wrapping at 4 does not jump.
     */
    public static float[] bones(Arms arms, float amount, float clock, int side, float[] reuse) {
        final int count = arms.arms() * 8;
        // The array passed in is used only when it has exactly the right size, so callers must
        // keep the returned array, not their own.
        final float[] out = reuse != null && reuse.length == count * 12 ? reuse : new float[count * 12];
        for (int a = 0; a < arms.arms(); a++) {
            // The chain restarts at identity for each arm, so arms bend independently.
            float m00 = 1, m01 = 0, m10 = 0, m11 = 1;
            float tx = 0, ty = 0;
            for (int k = 0; k < 8; k++) {
                // Start of bone k along the arm; only x and y are needed because every bend is
                // about z.
                final float step = arms.lengths[a] * k / 8;
                final float px = arms.roots[a * 3] + arms.axes[a * 3] * step;
                final float py = arms.roots[a * 3 + 1] + arms.axes[a * 3 + 1] * step;
                // Bend of at most amount * 0.4 radians; the -0.8 per bone delays each bone so the
                // bend travels down the arm, 1.7 per arm puts arms out of step, and side mirrors
                // the two halves.
                final double angle = side * amount * 0.4 * Math.sin(Math.PI * clock - k * 0.8 + a * 1.7);
                final float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
                // The chain so far maps x to M x + t; this bone adds a turn R about (px, py):
                // M' = M R and t' = M (p - R p) + t.
                final float qx = px - (c * px - s * py), qy = py - (s * px + c * py);
                tx += m00 * qx + m01 * qy;
                ty += m10 * qx + m11 * qy;
                final float n00 = m00 * c + m01 * s, n01 = -m00 * s + m01 * c;
                final float n10 = m10 * c + m11 * s, n11 = -m10 * s + m11 * c;
                m00 = n00; m01 = n01; m10 = n10; m11 = n11;
                final int o = (a * 8 + k) * 12;
                // Only rotations about z are applied, so the z row and column stay identity and
                // the z translation stays 0.
                out[o] = m00; out[o + 1] = m01; out[o + 2] = 0;
                out[o + 3] = m10; out[o + 4] = m11; out[o + 5] = 0;
                out[o + 6] = 0; out[o + 7] = 0; out[o + 8] = 1;
                out[o + 9] = tx; out[o + 10] = ty; out[o + 11] = 0;
            }
        }
        return out;
    }

    /** Where a point of a half lies across the highlight's path: 0 near the hinge's lower edge, 1 at the upper tip. */
    public static float band(float x, float y, int side) {
        // side mirrors x so both halves share one path. Example: at the hinge (0, 0) the value is
        // 0.5; with side 1 and x - y at 1 it is 0.85.
        return clamp01(0.5f + 0.35f * (side * x - y));
    }

    /** How much a texel glows: bright, opaque texels glow, dark ones don't. */
    public static float mask(Glow glow, int argb) {
        // Brightness is the largest channel; texels at or below 0.4 of full brightness get 0, full
        // white gets 1, and both are scaled by the texel's alpha. Example: an opaque texel with
        // brightest channel 204 gives 0.8, so (0.8 - 0.4) / 0.6, about 0.67.
        final int bright = Math.max(argb >> 16 & 0xFF, Math.max(argb >> 8 & 0xFF, argb & 0xFF));
        return (argb >>> 24) / 255f * clamp01((bright / 255f - 0.4f) / 0.6f);
    }

    /** The glow key of a point, 0..1: its radial distance, or its band() position. */
    public static float glowKey(Pattern pattern, float x, float y, float z, int side, float radial) {
        return switch (pattern) {
            // radial comes from the caller and is only clamped here.
            case RADIAL -> clamp01(radial);
            case BAND -> band(x, y, side);
        };
    }

    public static Glow tinted(Glow glow, int rgb) {
        // Pattern and speed are kept; any alpha bits in rgb are dropped.
        return new Glow(glow.pattern(), rgb & 0xFFFFFF, glow.speed());
    }

    /** ARGB of the glow at a key and mask: waves of light run outward along the key. */
    public static int glowColor(Glow glow, float key, float mask, float seconds) {
        // wave runs from 0.1 to 1.0; key * 2 puts two crests across the key range, and subtracting
        // seconds * speed moves them toward larger keys. Example: speed 0.6 makes a crest pass a
        // given point 0.6 times a second.
        final double wave = 0.55 + 0.45 * Math.sin(2 * Math.PI * (key * 2 - seconds * glow.speed()));
        // Alpha is the mask times the wave, so texels with mask 0 never show glow.
        final int alpha = Math.round(255 * clamp01(mask * (float) wave));
        return alpha << 24 | glow.color() & 0xFFFFFF;
    }

    /** The particle atlas cell of a kind. */
    public static int cell(Kind kind) {
        // Reordering Kind moves every kind to another atlas cell.
        return kind.ordinal();
    }

    /**
     * One particle's state: {source index, dx, dy, dz, size, remaining life 0..1, roll}. Each
     * particle lives 1.6 s from a source vertex picked anew every life, then starts over.
     */
    public static void particle(Particles particles, int index, int half, float seconds, int sourceCount, float[] out) {
        final float life = 1.6f;
        // A hashed offset per particle and half keeps particles out of step; round counts finished
        // lives and f runs from 0 to 1 within the current one.
        final float age = seconds / life + hash(index, half, -1);
        final int round = (int) Math.floor(age);
        final float f = age - round;
        // A new source is picked each round. Example: with 10 sources and a hash of 0.37 the
        // particle starts at source 3; the min keeps the index below the count. With no sources,
        // both the index and the remaining life are 0.
        out[0] = sourceCount <= 0 ? 0 : Math.min(sourceCount - 1, (int) (hash(index, half, round) * sourceCount));
        // The offsets 7919 and 31 give drift and roll their own hashes within the same round;
        // drift lies in [-0.06, 0.06).
        final float drift = (hash(index, half, round + 7919) - 0.5f) * 0.12f;
        // Y points down in the view, so rising embers move to negative y; sparks fall.
        final float rise = switch (particles.kind()) {
            case EMBER -> -0.18f;
            case SPARK -> 0.10f;
            case MOTE -> -0.05f;
        };
        out[1] = drift * f;
        out[2] = rise * f;
        out[3] = drift * 0.5f * f;
        out[4] = particles.kind() == Kind.SPARK ? 0.025f : 0.04f;
        out[5] = sourceCount <= 0 ? 0 : 1 - f;
        // Random start angle for each life, plus 2 radians of spin over the life.
        out[6] = (float) (hash(index, half, round + 31) * Math.PI * 2 + f * 2);
    }

    /** The bright core of the highlight at t along the band; the highlight crosses once every 3.2 s. */
    public static float glintCore(float t, float seconds) {
        // Same Gaussian as glint() but with width 0.035 instead of 0.12, so the core is much
        // narrower than its halo.
        final float d = (t - sweep(seconds)) / 0.035f;
        return (float) Math.exp(-d * d);
    }

    /** The soft halo around the highlight's core. */
    public static float glint(float t, float seconds) {
        final float d = (t - sweep(seconds)) / 0.12f;
        return (float) Math.exp(-d * d);
    }

    private static float sweep(float seconds) {
        // From -0.3 to 1.3, so the highlight enters and leaves off the wing.
        return (seconds % 3.2f) / 3.2f * 1.6f - 0.3f;
    }

    private static int hue(float h) {
        final float x = h * 6;
        // Piecewise-linear hue wheel, h in 0..1. Example: h 1/3 gives x 2, so r 0, g 1, b 0, which
        // is 0x00FF00.
        final float r = clamp01(Math.abs(x - 3) - 1), g = clamp01(2 - Math.abs(x - 2)), b = clamp01(2 - Math.abs(x - 4));
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    /** A steady pseudo-random value in [0, 1) for the three numbers. */
    private static float hash(int a, int b, int c) {
        // Mixes the three inputs into one int; the same inputs always give the same result.
        int h = a * 0x9E3779B1 ^ b * 0x85EBCA77 ^ c * 0xC2B2AE3D;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // The top 24 bits divided by 2^24 give a value in [0, 1).
        return (h >>> 8) / (float) (1 << 24);
    }

    private static float clamp01(float v) {
        return Math.max(0, Math.min(1, v));
    }

    private static int find(int[] parent, int v) {
        while (parent[v] != v) v = parent[v] = parent[parent[v]];
        return v;
    }

    private static void union(int[] parent, int a, int b) {
        // Links the root of a under the root of b; no rank is kept.
        parent[find(parent, a)] = find(parent, b);
    }

    /**
     * Distance from the origin, which is taken to be the hinge when roots are chosen.
     */
    private static float length(float[] g, int stride, int v) {
        final float x = g[v * stride], y = g[v * stride + 1], z = g[v * stride + 2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static float distance(float[] g, int stride, int v, float[] points, int p) {
        final float x = g[v * stride] - points[p * 3], y = g[v * stride + 1] - points[p * 3 + 1],
            z = g[v * stride + 2] - points[p * 3 + 2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
