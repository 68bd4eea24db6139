package net.bravovan.launcher.sandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Overworld: a procedurally generated persistent strip. Layered value noise gives gentle
 * rolling hills; three biomes (forest, ashlands, frost) cross-fade via a slow noise field;
 * and three dungeon gates sit near fixed places. Chunks are generated lazily
 * into 16-column {@code byte[width*HEIGHT]} arrays in x-major order, then overlaid with the
 * player's block edits. Generation is pure and deterministic from {@code seed}.
 */
final class World extends Level {
    static final int HEIGHT = 128;
    static final int CHUNK = 16;
    static final int FOREST = 0, ASHLANDS = 1, FROST = 2;

    final long seed;
    /** Dungeon cleared flags by gate index; clearing a gate unlocks its deep ore. */
    final boolean[] cleared = new boolean[3];

    /** Cleared-flag flips bake into chunk data; generated chunks are dropped and rebuilt. */
    void setCleared(int dungeon, boolean value) {
        // Only a real change drops the cache, so repeated calls with the same value cost nothing.
        if (cleared[dungeon] != value) {
            cleared[dungeon] = value;
            // Ore below depth 42 reads the cleared flags during generation, so cached chunks would
            // keep the old ore. Edits are kept apart and are replayed on regeneration.
            chunks.clear();
        }
    }

    private final Map<Integer, byte[]> chunks = new HashMap<>();

    World(long seed) {
        this.seed = seed;
    }

    @Override String id() { return "world"; }
    @Override int height() { return HEIGHT; }
    @Override boolean outdoors() { return true; }

    @Override
    int get(int x, int y) {
        if (y < 0) return 0;
        // y grows downward: above the array reads as air, below it as block 12, the id the bottom
        // row is filled with.
        if (y >= HEIGHT) return 12;
        byte[] chunk = chunk(Math.floorDiv(x, CHUNK));
        // Columns are stored x-major: x = -1 gives chunk -1, column 15, index 15*128+y. Ids are
        // stored as signed bytes, so only ids 0..127 read back unchanged.
        return chunk[Math.floorMod(x, CHUNK) * HEIGHT + y];
    }

    @Override
    void set(int x, int y, int id) {
        if (y < 0 || y >= HEIGHT) return;
        // Writes the cached chunk for immediate effect and records the edit, so a chunk rebuilt
        // after trim() or a cleared-flag change gets it back.
        chunk(Math.floorDiv(x, CHUNK))[Math.floorMod(x, CHUNK) * HEIGHT + y] = (byte) id;
        edits.put(key(x, y), id);
    }

    /** Drop chunk caches far from where the player is, so an infinite walk stays in bounds. */
    void trim(double centerX) {
        // Nothing is dropped until 40 chunks are cached. Then only chunks within 8 of the centre
        // survive, 17 at most, so the cache falls well below the trigger.
        if (chunks.size() < 40) return;
        // Floor before the cast so negative positions round down: -0.5 lands in chunk -1, not 0.
        int center = Math.floorDiv((int) Math.floor(centerX), CHUNK);
        var it = chunks.keySet().iterator();
        while (it.hasNext()) {
            // Removing through the iterator avoids ConcurrentModificationException.
            if (Math.abs(it.next() - center) > 8) it.remove();
        }
    }

    /** Forget all generated chunks; they are regenerated on demand. */
    void clearCache() {
        chunks.clear();
    }

    private byte[] chunk(int cx) {
        byte[] chunk = chunks.get(cx);
        if (chunk == null) {
            chunk = generate(cx);
            chunks.put(cx, chunk);
        }
        return chunk;
    }

    // ---- Biomes ------------------------------------------------------------------------

    /** Smooth biome noise field, 0..1: low values forest, middle ashlands, high frost.
     *  Blended back to neutral near spawn so the very first screens are always forest. */
    private double biomeValue(double x) {
        double b = fractal(seed + 77, x / 300.0, 2);
        // near is 1 at spawn and 0 from |x| = 60 on. At x = 30 the field is half noise, half 0.2,
        // and 0.2 sits below the 0.39 ash ramp.
        double near = Math.max(0, 1 - Math.abs(x) / 60.0);
        return b * (1 - near) + 0.2 * near;
    }

    int biome(int x) {
        // The ±0.0175 jitter dithers tile biomes near the thresholds. biomeWeights uses the
        // unjittered field, so amplitude fades stay smooth while surface blocks interleave at
        // borders.
        double b = biomeValue(x) + (hash(seed + 79, x) - 0.5) * 0.035;
        return b < 0.42 ? FOREST : b < 0.60 ? ASHLANDS : FROST;
    }

    /** Biome blend weights {forest, ashlands, frost} at {@code x} — a three-way partition of
     *  unity over the same field as the biome thresholds. */
    double[] biomeWeights(double x) {
        double b = biomeValue(x);
        // Ash ramps in over 0.39..0.45 and out over 0.57..0.63, exactly as frost ramps in, so the
        // three weights sum to 1. At b = 0.6, ash and frost are 0.5 each and forest is 0.
        double ash = smooth(0.39, 0.45, b) * (1 - smooth(0.57, 0.63, b));
        double frost = smooth(0.57, 0.63, b);
        return new double[] {Math.max(0, 1 - ash - frost), ash, frost};
    }

    private static double smooth(double a, double b, double v) {
        // Clamped to 0..1 and eased; callers must pass a < b.
        double t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    // ---- Structures (villages and ruins) -----------------------------------------------

    static final int VILLAGE = 1, OUTPOST = 2;
    private static final int REGION = 320;

    /**
     * One structure, all pure functions of the world seed — no generated content is stored:
     * chunk generation rebuilds it and dig/build edits persist via the edit overlay.
     *
     * @param houses {x0, width} pairs for villages, side by side
     * @param smithy index into {@code houses} of the smithy, or -1
     */
    record Structure(int type, int x0, int width, int ground, long seed,
                     List<int[]> houses, int smithy) {
        int x1() { return x0 + width - 1; }
        double centre() { return x0 + width / 2.0; }
    }

    private final Map<Integer, Structure> structures = new HashMap<>();
    private static final Structure NONE = new Structure(0, 0, 0, 0, 0, List.of(), -1);

    Structure structureFor(int region) {
        // The mapping function must not reach structureFor again, whether directly or through
        // surface() or structureAt(). HashMap.computeIfAbsent throws
        // ConcurrentModificationException if the map changes during the call. This is why ground
        // comes from rawSurface and gate spacing from gateX, which only hash.
        return structures.computeIfAbsent(region, r -> {
            // Regions 0 and -1 cover x = -320..319.
            if (r == 0 || r == -1) return NONE;         // never over spawn
            double h = hash(seed + 211, r);
            // x0 lies in r*320+40 .. r*320+239. Even the widest village ends by r*320+301, plus
            // its 4-column margin, so every structure stays inside its own region.
            int x0 = r * REGION + 40 + (int) (hash(seed + 213, r) * 200);
            int biome = biome(x0 + 20);
            int type = biome == ASHLANDS
                    ? (h < 0.7 ? OUTPOST : 0)           // ruins found mostly in the ash
                    : (h < 0.42 ? VILLAGE : h < 0.62 ? OUTPOST : 0);
            if (type == 0) return NONE;                 // empty slot
            for (int i = 0; i < 3; i++) {               // keep clear of dungeon gates
                if (Math.abs(gateX(i) - x0) < 70) return NONE;
            }
            // hash is in [0, 1), so the structure seed is a non-negative long.
            long sseed = (long) (hash(seed + 217, r) * Long.MAX_VALUE);
            Random rnd = new Random(sseed);
            // Draw order is part of the layout: width first, then house widths and gaps, then the
            // smithy pick. Villages are 46..63 wide, outposts 28..35.
            int width = type == VILLAGE ? 46 + rnd.nextInt(18) : 28 + rnd.nextInt(8);
            int ground = rawSurface(x0 + width / 2);
            List<int[]> houses = new ArrayList<>();
            int smithy = -1;
            if (type == VILLAGE) {
                int x = x0 + 3;
                while (true) {
                    int hw = 7 + rnd.nextInt(3);
                    // Stops before a house would reach the last three columns. Gaps of 4..7
                    // columns leave room for the fence one column past each right wall.
                    if (x + hw > x0 + width - 3) break;
                    houses.add(new int[] {x, hw});
                    x += hw + 4 + rnd.nextInt(4);
                }
                smithy = houses.isEmpty() ? -1 : rnd.nextInt(houses.size());
            }
            return new Structure(type, x0, width, ground, sseed, List.copyOf(houses), smithy);
        });
    }

    /** The structure whose footprint (plus a 4-column margin) touches {@code x}, or null. */
    Structure structureAt(int x) {
        int r = Math.floorDiv(x, REGION);
        for (int k = r - 1; k <= r; k++) {
            Structure s = structureFor(k);
            // The 4-column margin matches the blend in surface(): at distance 4 the mix is 80% raw
            // terrain.
            if (s.type != 0 && x >= s.x0 - 4 && x <= s.x1() + 4) return s;
        }
        return null;
    }

    /** All structures within {@code range} of {@code x}. */
    List<Structure> structuresNear(double x, double range) {
        List<Structure> out = new ArrayList<>();
        int r = (int) Math.floor(x / REGION);
        for (int k = r - 1; k <= r + 1; k++) {
            Structure s = structureFor(k);
            // Adding half the width counts any structure whose footprint overlaps the range, not
            // only its centre.
            if (s.type != 0 && Math.abs(s.centre() - x) < range + s.width / 2.0) out.add(s);
        }
        return out;
    }

    /** Surface height accounting for structure footprints: flat inside, blended out over a few
     *  columns so the terrain meets the structure ground without a wall. */
    int surface(int x) {
        Structure st = structureAt(x);
        if (st == null) return rawSurface(x);
        if (x >= st.x0 && x <= st.x1()) return st.ground;
        int edge = x < st.x0 ? st.x0 : st.x1();
        double t = Math.abs(x - edge) / 5.0;
        // Example: with ground 40 and raw surface 50, two columns outside gives 40*0.6 + 50*0.4 =
        // 44.
        return (int) Math.round(st.ground * (1 - t) + rawSurface(x) * t);
    }

    /** Rolling hills: three octaves of noise plus fine detail, amplitude set by the local
     *  biome blend, with the slope damped near spawn. */
    private int rawSurface(int x) {
        double[] wgt = biomeWeights(x);
        double amp = wgt[0] * 13 + wgt[1] * 7 + wgt[2] * 19;
        // Baseline 44, with a swing of ±amp (13 forest, 7 ash, 19 frost) plus ±2 of detail. A
        // larger value is lower ground.
        double h = 44 + (fractal(seed, x / 52.0, 3) - 0.5) * 2 * amp
                + (noise1(seed + 3, x / 13.0) - 0.5) * 4;
        // Flat at 44 at spawn, with full relief from |x| = 12. At x = 6, half the deviation
        // remains.
        double calm = Math.min(1, Math.abs(x) / 12.0);
        return (int) Math.round(44 + (h - 44) * calm);
    }

    /** Depth of the dirt band under the surface at column x (3..5). */
    int dirtDepth(int x) {
        // noise1 stays below 1, so the added term is 0..2.
        return 3 + (int) (noise1(seed + 5, x / 9.0) * 3);
    }

    private int topBlock(int biome) {
        return biome == ASHLANDS ? 32
                : biome == FROST ? 34 : 1;
    }

    private int subBlock(int biome) {
        return biome == ASHLANDS ? 33 : 2;
    }

    /** Natural background wall at a tile. */
    @Override
    int wallAt(int x, int y) {
        int s = surface(x);
        if (y <= s) {
            // Village house interiors get a background wall.
            Structure st = structureAt(x);
            // Interior rows s-6..s-1, strictly between a house's walls, matching the rooms build()
            // carves.
            if (st != null && st.type == VILLAGE && y < s && y >= s - 6) {
                for (int[] h : st.houses) {
                    if (x > h[0] && x < h[0] + h[1] - 1) return 6;
                }
            }
            return 0;                                   // open sky
        }
        int depth = y - s;
        // Same depth cutoff as generate(), so the backdrop matches the solid fill.
        if (depth > 38) return 40;                      // deepest backdrop
        if (depth > dirtDepth(x)) return 3;
        return subBlock(biome(x));
    }

    // ---- Dungeon gates -----------------------------------------------------------------

    /** Gate centre x for index 0..2 — left, right, deep left. */
    int gateX(int i) {
        int base = i == 0 ? -360 : i == 1 ? 560 : -980;
        // Jitter is ±60: gate 0 lies in -420..-300, gate 1 in 500..620, gate 2 in -1040..-920.
        return base + (int) ((hash(seed + 91, i) - 0.5) * 120);
    }

    int gateY(int i) {
        int x = gateX(i);
        // 30, 42 or 54 rows below the surface, clamped to row 114 so the bottom frame at gy+1
        // stays above the filled bottom rows.
        return Math.min(HEIGHT - 14, surface(x) + 30 + i * 12);
    }

    /**
     * Carve each gate's room: a brick frame with the gate block at the centre tile, two
     * torches, and doorways in both side walls.
     */
    private void carveGates(byte[] out, int x0) {
        for (int i = 0; i < 3; i++) {
            int gx = gateX(i);
            // The room spans gx-8..gx+8; put() clips whatever falls outside this chunk.
            if (gx + 9 < x0 || gx - 9 >= x0 + CHUNK) continue;
            int gy = gateY(i);
            int brick = 16 + i;
            for (int x = gx - 8; x <= gx + 8; x++) {
                for (int y = gy - 6; y <= gy + 1; y++) {
                    boolean frame = x == gx - 8 || x == gx + 8 || y == gy - 6 || y == gy + 1;
                    // Forced writes replace terrain and caves. The doorways are written after the
                    // frame so they win.
                    put(out, x0, x, y, frame ? brick : 0, true);
                }
            }
            put(out, x0, gx, gy, 30, true);
            put(out, x0, gx - 6, gy - 3, 11, true);
            put(out, x0, gx + 6, gy - 3, 11, true);
            // Open a doorway into the room so the frame isn't walled shut.
            for (int y = gy - 2; y <= gy; y++) {
                put(out, x0, gx - 8, y, 0, true);
                put(out, x0, gx + 8, y, 0, true);
            }
        }
    }

    // ---- Chunk generation --------------------------------------------------------------

    private byte[] generate(int cx) {
        byte[] out = new byte[CHUNK * HEIGHT];
        int x0 = cx * CHUNK;
        for (int lx = 0; lx < CHUNK; lx++) {
            int x = x0 + lx;
            int s = surface(x);
            int biome = biome(x);
            int dirt = dirtDepth(x);
            for (int y = 0; y < HEIGHT; y++) {
                int depth = y - s;
                int id;
                // The bottom row is always block 12, and the row above it is on about half the
                // columns. Caves skip id 12, so nothing opens through it.
                if (y >= HEIGHT - 1 || (y == HEIGHT - 2 && hash(seed + 21, x * 31L + y) < 0.5)) {
                    id = 12;
                } else if (y < s) {
                    id = 0;
                } else if (y == s) {
                    id = topBlock(biome);
                } else if (depth <= dirt) {
                    id = subBlock(biome);
                    if (biome == FROST && depth <= 2 && noise2(seed + 31, x / 5.0, y / 3.0) > 0.7) {
                        id = 35;    // occasional patches just below the frost surface
                    }
                } else {
                    id = depth > 38 ? 40 : 3;
                    id = ore(x, y, depth, id);
                }
                // Caves: two layers of 2D noise; near the surface the threshold is higher
                // so openings there stay rare.
                if (id != 12 && y > s + 1 && y < HEIGHT - 3) {
                    // The threshold falls from 0.64 at the surface to 0.54 from depth 30 on; at
                    // depth 15 it is 0.59. Up to depth 5 the fixed 0.74 applies instead.
                    double threshold = 0.64 - Math.min(0.10, depth / 300.0);
                    // The weights sum to 1, so cave stays in 0..1.
                    double cave = noise2(seed + 9, x / 15.0, y / 9.0) * 0.7
                            + noise2(seed + 13, x / 6.0, y / 6.0) * 0.3;
                    if ((depth > 5 && cave > threshold) || (depth <= 5 && cave > 0.74)) {
                        id = 0;
                        // Rare fills in the deepest cave pockets.
                        if (depth > 58 && cave > threshold + 0.07
                                && noise2(seed + 57, x / 7.0, y / 3.0) > 0.62) {
                            id = 21;
                        }
                        // Mid-depth cave pockets hold another fill.
                        else if (depth > 12 && depth < 50 && cave > threshold + 0.05
                                && noise2(seed + 71, x / 9.0, y / 4.0) > 0.66) {
                            id = 52;
                        }
                    }
                }
                out[lx * HEIGHT + y] = (byte) id;
            }
            // Short columns stacked on the ashland surface.
            if (biome == ASHLANDS && hash(seed + 61, x) < 0.06 && Math.abs(x) > 6) {
                int h = 2 + (int) (hash(seed + 63, x) * 2);
                // Columns stand on the surface tile, 2 or 3 tall. The pass below removes any left
                // unsupported.
                for (int i = 1; i <= h; i++) out[lx * HEIGHT + s - i] = 41;
            }
        }
        // Trees: trunks are stamped for trees a few columns past each edge as well.
        for (int tx = x0 - 3; tx < x0 + CHUNK + 3; tx++) {
            if (isTree(tx)) {
                int s = surface(tx);
                // treeTop lies 4..6 rows above the surface. Unforced writes fill only air.
                int trunk = s - treeTop(tx);
                for (int i = 1; i <= trunk; i++) put(out, x0, tx, s - i, 14, false);
            }
        }
        // Order matters: gates over trees, structures over gates, support pruning after
        // structures, edits last.
        carveGates(out, x0);
        // Structures touching this chunk (with a margin for the levelled pad).
        for (int r = Math.floorDiv(x0, REGION) - 1; r <= Math.floorDiv(x0 + CHUNK, REGION); r++) {
            Structure st = structureFor(r);
            if (st.type != 0 && st.x1() + 6 >= x0 && st.x0 - 6 < x0 + CHUNK) {
                build(out, x0, st);
            }
        }
        // Columns of block 41 that no longer rest on something solid are removed.
        for (int lx = 0; lx < CHUNK; lx++) {
            // Scans from the second-to-last row up. An unsupported 41 clears itself and the run of
            // 41 above it. This runs before the edit overlay, so placed blocks are kept.
            for (int y = HEIGHT - 2; y >= 1; y--) {
                if (out[lx * HEIGHT + y] == 41) {
                    int below = out[lx * HEIGHT + y + 1];
                    if (below != 41 && !Items.solid(below)) {
                        for (int up = y; up >= 0 && out[lx * HEIGHT + up] == 41; up--) {
                            out[lx * HEIGHT + up] = 0;
                        }
                    }
                }
            }
        }
        // Overlay the player's block edits last so they always win.
        for (var e : edits.entrySet()) {
            int x = keyX(e.getKey()), y = keyY(e.getKey());
            if (x >= x0 && x < x0 + CHUNK && y >= 0 && y < HEIGHT) {
                out[(x - x0) * HEIGHT + y] = e.getValue().byteValue();
            }
        }
        return out;
    }

    /** Paint one structure into the chunk's slice, clipped to the chunk bounds. */
    private void build(byte[] out, int x0, Structure st) {
        int g = st.ground;
        // Every chunk a structure touches rebuilds the whole structure from a fresh Random on the
        // same seed, and put() clips it, so door sides and props agree across chunk borders. The
        // draw order fixes the layout: one boolean per house, then one double for each non-smithy
        // house. Changing it moves doors and props under existing edits.
        Random rnd = new Random(st.seed);
        // Pad: clear headroom above the ground across the whole footprint.
        for (int x = st.x0 - 4; x <= st.x1() + 4; x++) {
            for (int y = Math.max(0, g - 16); y < surface(x); y++) {
                put(out, x0, x, y, 0, true);
            }
        }
        if (st.type == VILLAGE) {
            for (int i = 0; i < st.houses.size(); i++) {
                int[] h = st.houses.get(i);
                int hx = h[0], hw = h[1];
                boolean doorLeft = rnd.nextBoolean();
                for (int x = hx; x < hx + hw; x++) {
                    put(out, x0, x, g, 6, true);                            // foundation
                    boolean wall = x == hx || x == hx + hw - 1;
                    for (int y = g - 5; y < g; y++) {
                        // The door is the bottom two rows of the door-side wall; the window is row
                        // g-3 of the other wall.
                        boolean door = wall && ((doorLeft ? x == hx : x == hx + hw - 1)
                                && y >= g - 2);
                        boolean window = wall && ((doorLeft ? x != hx : x != hx + hw - 1)
                                && y == g - 3);
                        put(out, x0, x, y, wall && !door && !window ? 4 : 0, true);
                    }
                    put(out, x0, x, g - 6, 6, true);                        // ceiling
                }
                // Peaked roof: each course one up, one in.
                for (int row = 0; row < (hw + 2) / 2 + 1; row++) {
                    for (int x = hx - 1 + row; x <= hx + hw - row; x++) {
                        put(out, x0, x, g - 7 - row, 42, true);
                    }
                }
                put(out, x0, hx + hw / 2, g - 4, 11, true);                 // light inside
                if (i == st.smithy) {
                    put(out, x0, hx + 1 + (doorLeft ? 1 : 0), g - 1, 39, true);
                    put(out, x0, hx + hw - 3 + (doorLeft ? 0 : -1), g - 1, 10, true);
                } else if (rnd.nextDouble() < 0.5) {
                    put(out, x0, doorLeft ? hx + hw - 2 : hx + 1, g - 1, 27, true);
                }
            }
            // Fences between neighbours, each with a light on top.
            for (int i = 0; i + 1 < st.houses.size(); i++) {
                int[] a = st.houses.get(i);
                // One column past the house's right wall, inside the gap before the next house.
                int lx = a[0] + a[1] + 1;
                for (int y = g - 3; y < g; y++) put(out, x0, lx, y, 4, true);
                put(out, x0, lx, g - 4, 11, true);
            }
        } else {
            // Ruin: a gapped yard wall, a shrine of pillars and beams, and two rubble piles.
            int cx = st.x0 + st.width / 2;
            for (int x : new int[] {st.x0, st.x0 + 1, st.x1() - 1, st.x1()}) {
                for (int y = g - 4; y < g; y++) put(out, x0, x, y, 4, true);
                put(out, x0, x, g - 5, 20, true);
            }
            for (int y = g - 2; y < g; y++) {           // left wall gaped open
                put(out, x0, st.x0, y, 0, true);
                put(out, x0, st.x0 + 1, y, 0, true);
            }
            for (int y = g - 2; y < g; y++) {           // right wall gaped open too
                put(out, x0, st.x1() - 1, y, 0, true);
                put(out, x0, st.x1(), y, 0, true);
            }
            // Shrine: two brick pillars and beams.
            for (int y = g - 8; y < g; y++) {
                put(out, x0, cx - 2, y, 4, true);
                put(out, x0, cx + 2, y, 4, true);
            }
            for (int x = cx - 3; x <= cx + 3; x++) {
                put(out, x0, x, g - 8, 19, true);
                put(out, x0, x, g - 4, 19, true);
                put(out, x0, x, g - 12, 42, true);
            }
            for (int x = cx - 2; x <= cx + 2; x++) put(out, x0, x, g - 13, 42, true);
            // Pillars continue up to the roof.
            put(out, x0, cx - 2, g - 11, 4, true);
            put(out, x0, cx + 2, g - 11, 4, true);
            put(out, x0, cx - 2, g - 10, 4, true);
            put(out, x0, cx + 2, g - 10, 4, true);
            put(out, x0, cx - 2, g - 9, 4, true);
            put(out, x0, cx + 2, g - 9, 4, true);
            // Rubble piles.
            for (int t : new int[] {st.x0 + 5, st.x1() - 9}) {
                for (int row = 0; row < 4; row++) {
                    // Stepped piles, rows 7, 5, 3 and 1 wide.
                    for (int x = t + row; x < t + 7 - row; x++) put(out, x0, x, g - 1 - row, 43, true);
                }
            }
            // A light and a crate on either side of the shrine.
            put(out, x0, cx - 6, g - 1, 11, true);
            put(out, x0, cx + 5, g - 1, 27, true);
        }
    }

    /** Ore pockets: small blobs, gated by depth and, for the deepest ores, by clearing a gate. */
    private int ore(int x, int y, int depth, int stone) {
        // The three deepest ores appear only once the matching gate's dungeon is cleared.
        if (depth > 66 && cleared[2]
                && noise2(seed + 53, x / 3.0, y / 3.0) > 0.86) return 38;
        if (depth > 54 && cleared[1]
                && noise2(seed + 51, x / 3.2, y / 3.2) > 0.855) return 37;
        if (depth > 42 && cleared[0]
                && noise2(seed + 49, x / 3.4, y / 3.4) > 0.85) return 36;
        if (depth > 30 && noise2(seed + 47, x / 3.0, y / 3.0) > 0.87) return 9;
        if (depth > 14 && noise2(seed + 43, x / 3.5, y / 3.5) > 0.83) return 8;
        if (depth > 4 && noise2(seed + 41, x / 4.0, y / 4.0) > 0.80) return 7;
        return stone;
    }

    private static void put(byte[] out, int x0, int x, int y, int id, boolean force) {
        // Writes outside this chunk are dropped; without force, only air tiles change.
        if (x < x0 || x >= x0 + CHUNK || y < 0 || y >= HEIGHT) return;
        int i = (x - x0) * HEIGHT + y;
        if (force || out[i] == 0) out[i] = (byte) id;
    }

    // ---- Trees and props (all queries derived from x) -----------------------------------

    private boolean rawTree(int x) {
        int biome = biome(x);
        double chance = biome == ASHLANDS ? 0.035 : biome == FROST ? 0.12 : 0.17;
        return hash(seed + 15, x) < chance;
    }

    /**
     * A column is a trunk base only if no raw tree sits within the previous two columns,
     * no structure is there, and both immediate neighbours are within one block of its
     * surface height.
     */
    boolean isTree(int x) {
        if (Math.abs(x) < 3) return false;
        // Rejects x if x-1 or x-2 is a raw tree, even one rejected itself, so trunk bases are at
        // least three columns apart.
        if (!rawTree(x) || rawTree(x - 1) || rawTree(x - 2)) return false;
        if (structureAt(x) != null) return false;   // none on structures
        int s = surface(x);
        return Math.abs(surface(x - 1) - s) <= 1 && Math.abs(surface(x + 1) - s) <= 1;
    }

    int treeTop(int x) {
        return surface(x) - (4 + (int) (hash(seed + 17, x) * 3));
    }

    /** Decor index resting on a tile, or -1. Pure function of position — never stored. */
    @Override
    int decorAt(int x, int y) {
        if (get(x, y) != 0) return -1;
        int s = surface(x);
        double h = hash(seed + 101, x * 7919L + y * 31L);
        int below = get(x, y + 1), above = get(x, y - 1);
        // Surface decor sits only on the biome's top block and never on a trunk base.
        if (y == s - 1 && below == topBlock(biome(x)) && !isTree(x)) {
            return switch (biome(x)) {
                case ASHLANDS -> h < 0.10 ? 2 : h < 0.13 ? 3 : -1;
                case FROST -> h < 0.15 ? 4 : h < 0.19 ? 5 : -1;
                default -> h < 0.30 ? 0 : h < 0.38 ? 1 : -1;
            };
        }
        int depth = y - s;
        if (depth < 3) return -1;                       // nothing just below the surface
        // Deeper, rarer kinds are tried first.
        if (Items.solid(below)) {                       // floor
            if (depth > 55 && h < 0.040) return 12;
            if (depth > 40 && h < 0.035) return 8;
            if (depth > 30 && h < 0.012) return 11;
            if (depth > 22 && h < 0.030) return 7;
            if (h < 0.045) return 6;
        }
        if (Items.solid(above)) {                       // ceiling
            if (depth < 14 && h < 0.10) return 10;
            if (h < 0.060) return 9;
            if (Items.solid(get(x - 1, y)) && h < 0.075) return 13;  // against a wall
        }
        return -1;
    }

    // ---- Noise helpers -----------------------------------------------------------------

    /** Stateless 1D hash to 0..1 from an integer lattice point. */
    static double hash(long seed, long x) {
        // The top 53 bits give a uniform double in [0, 1), never 1.
        long z = seed * 0x9E3779B97F4A7C15L + x * 0xB5026F5AA96619E9L;
        z = (z ^ (z >>> 30)) * 0xB5026F5AA96619E9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        return (z >>> 11) * 0x1.0p-53;
    }

    /** Smoothed 1D value noise, 0..1. */
    static double noise1(long seed, double x) {
        long i = (long) Math.floor(x);
        double f = x - i;
        // Smoothstep fade so the curve is flat at lattice points.
        f = f * f * (3 - 2 * f);
        return hash(seed, i) * (1 - f) + hash(seed, i + 1) * f;
    }

    static double fractal(long seed, double x, int octaves) {
        double sum = 0, amp = 1, total = 0;
        for (int o = 0; o < octaves; o++) {
            sum += noise1(seed + o * 101L, x) * amp;
            total += amp;
            amp *= 0.5;
            x *= 2;
        }
        // Dividing by the total amplitude keeps the result in 0..1; three octaves weigh 1, 0.5 and
        // 0.25.
        return sum / total;
    }

    /** Smoothed 2D value noise, 0..1 — cheap cave system. */
    static double noise2(long seed, double x, double y) {
        long ix = (long) Math.floor(x), iy = (long) Math.floor(y);
        double fx = x - ix, fy = y - iy;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        // Both lattice coordinates fold into one key by XOR of scaled values.
        double a = hash(seed, ix * 73856093L ^ iy * 19349663L);
        double b = hash(seed, (ix + 1) * 73856093L ^ iy * 19349663L);
        double c = hash(seed, ix * 73856093L ^ (iy + 1) * 19349663L);
        double d = hash(seed, (ix + 1) * 73856093L ^ (iy + 1) * 19349663L);
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }
}
