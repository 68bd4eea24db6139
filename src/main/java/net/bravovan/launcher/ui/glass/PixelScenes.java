/*
 * Renders eight fixed pixel-art wallpapers into 1280x800 ARGB arrays from constant seeds, so the
 * same id always yields the same pixels. render picks one of three composers (space, nether,
 * ridge), each driven by a palette record. A composer records rectangles under string keys on a
 * Canvas, then declares each key's colour, alpha and animation kind in stacking order.
 * Canvas.finish paints static layers onto an opaque gradient base and animated kinds into separate
 * transparent arrays. A composer's Noise is seeded from the same Rng as its later random
 * placements, so the order in which random values are drawn fixes the picture.
 */
package net.bravovan.launcher.ui.glass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

/**
 * Pixel-art wallpaper engine: every scene is rendered procedurally from fixed
 * seeds and parameters into chunky 8x8 pixels on a 1280x800 canvas. Each scene
 * yields a base raster plus optional animation mask layers: TWINKLE_A/B,
 * DRIFT (drifting particles) and SHOOTING (meteors).
 */
public final class PixelScenes {

    /**
     * Every raster is indexed y * W + x, and the composers hard-code coordinates for this size.
     */
    public static final int W = 1280, H = 800;

    private PixelScenes() {}

    /** Base raster (opaque) and the optional ARGB animation layers; layers without content are null. */
    public record Scene(int[] base, int[] twinkleA, int[] twinkleB, int[] shooting, int[] drift) {}

    /** Scene id, English gallery name, and its dominant swatch color. */
    public record Info(String id, String name, int swatch) {}

    /** The eight selectable scenes. */
    public static final List<Info> ALL = List.of(
            new Info("space", "Red space", -2078916),
            new Info("nether", "Crimson Nether", -5235668),
            new Info("sunset", "Pixel sunset", -2532812),
            new Info("ocean", "Blue nebula", -12808992),
            new Info("aurora", "Aurora pines", -12787572),
            new Info("sakura", "Sakura dusk", -33098),
            new Info("amethyst", "Amethyst depths", -6660865),
            new Info("snow", "Moonlit snow", -1513232));

    /** Scene used when no id is given. */
    public static final String DEFAULT = "sunset";

    /** Looks up a scene's info; unknown ids fall back to the first scene. */
    public static Info info(String id) {
        // The match uses equals on the stored id, so a null id matches nothing and also returns
        // the first entry.
        for (var i : ALL) if (i.id().equals(id)) return i;
        return ALL.get(0);
    }

    /**
     * Each call builds a new Canvas and reruns the whole composition, so it costs a full render. A
     * null id means DEFAULT, and any unrecognised id gets the red space scene.
     */
    public static Scene render(String id) {
        return switch (id == null ? DEFAULT : id) {
            case "space" -> space(Space.RED);
            case "ocean" -> space(Space.OCEAN);
            case "nether" -> nether(Nether.CRIMSON);
            case "amethyst" -> nether(Nether.AMETHYST);
            case "sunset" -> ridge(Ridge.SUNSET);
            case "sakura" -> ridge(Ridge.SAKURA);
            case "aurora" -> ridge(Ridge.AURORA);
            case "snow" -> ridge(Ridge.SNOW);
            default -> space(Space.RED);
        };
    }

    // ── primitives ──

    /** 4x4 Bayer ordered-dither matrix. */
    private static final int[][] BAYER = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

    /**
     * Returns a dither offset of about -0.47 to 0.47; one matrix entry covers a p-by-p cell, and
     * the pattern repeats every 4p pixels. For x=16, y=8, p=8 it reads BAYER[1][2]=14, giving
     * 14/16 - 0.47 = 0.405.
     */
    private static double bayer(int x, int y, int p) {
        return BAYER[(y / p) & 3][(x / p) & 3] / 16.0 - 0.47;
    }

    /** Seeded LCG. */
    private static final class Rng {
        /**
         * Holds only 31 bits, because next() masks it after every step.
         */
        private long s;

        Rng(long seed) { s = seed; }

        double next() {
            // The mask keeps s within 0..2^31-1, so the result lies in 0..1 inclusive. A result of
            // exactly 1 lets placements like (int)(next()*320)*4 reach x=1280, which fill then
            // clips.
            s = (s * 1103515245L + 12345L) & 0x7fffffffL;
            return s / 2147483647.0;
        }
    }

    /** Seeded value noise on a wrapping 64x64 lattice, with 3- and 4-octave sums. */
    private static final class Noise {
        private static final int SIZE = 64;

        /**
         * The constructor draws 4096 values from the Rng it is given, so later draws from that Rng
         * come after these; moving the Noise construction shifts every later random placement.
         */
        private final double[] t = new double[SIZE * SIZE];

        Noise(Rng r) {
            for (int i = 0; i < t.length; i++) t[i] = r.next();
        }

        private double at(int i, int j) {
            // Masking with SIZE - 1 (subtraction binds first) wraps both indices, negative ones
            // included, so the lattice tiles every 64 units.
            return t[(j & SIZE - 1) * SIZE + (i & SIZE - 1)];
        }

        double noise(double x, double y) {
            int i = (int) Math.floor(x), j = (int) Math.floor(y);
            double fx = x - i, fy = y - j;
            // Smoothstep 3f²-2f³ gives zero slope at lattice points, so cells join without visible
            // creases; f=0.25 becomes 0.15625.
            fx = fx * fx * (3 - 2 * fx);
            fy = fy * fy * (3 - 2 * fy);
            // Bilinear blend: a runs along the upper lattice row, b along the lower, then fy mixes
            // them, so the result stays within the table's 0..1 range.
            double a = at(i, j) + (at(i + 1, j) - at(i, j)) * fx;
            double b = at(i, j + 1) + (at(i + 1, j + 1) - at(i, j + 1)) * fx;
            return a + (b - a) * fy;
        }

        double fbm4(double x, double y) {
            // Each octave roughly doubles the frequency and adds a fixed offset so lattice points
            // don't line up. Dividing by the weight sum 1 + 0.5 + 0.25 + 0.125 = 1.875 keeps the
            // result in 0..1.
            return (noise(x, y) + 0.5 * noise(x * 2.1 + 17, y * 2.1 + 9)
                    + 0.25 * noise(x * 4.3 + 5, y * 4.3 + 31)
                    + 0.125 * noise(x * 8.7, y * 8.7)) / 1.875;
        }

        double fbm3(double x, double y) {
            // Uses the same first three octaves as fbm4, normalised by their weight sum 1.75.
            return (noise(x, y) + 0.5 * noise(x * 2.1 + 17, y * 2.1 + 9)
                    + 0.25 * noise(x * 4.3 + 5, y * 4.3 + 31)) / 1.75;
        }
    }

    /**
     * STATIC layers paint the base; each other kind gets its own transparent array in the Scene.
     */
    private enum Kind { STATIC, TWINKLE_A, TWINKLE_B, SHOOTING, DRIFT }

    /** Collects rectangles per named layer and composites them in layer order. */
    private static final class Canvas {
        static final int PX = W * H;
        /**
         * Starts as all zeros, which is transparent black. A composer must fill it with radial or
         * vertical first, because static fills blend over what is there and set alpha to 255.
         */
        final int[] base = new int[PX];
        /** Each entry stores x, y, width and height. */
        final Map<String, List<int[]>> cells = new HashMap<>();
        /**
         * Insertion order is stacking order, so the first declared layer is painted first and
         * later ones cover it. Declaring a key again keeps its original position but replaces its
         * values.
         */
        final LinkedHashMap<String, Object[]> order = new LinkedHashMap<>(); // rgb, alpha, kind

        void put(String key, int gx, int gy, int p) {
            // Cells build up per key in call order. The same cell can be added twice, and at alpha
            // below 1 overlapping rectangles blend twice.
            cells.computeIfAbsent(key, k -> new ArrayList<>()).add(new int[]{gx, gy, p, p});
        }

        void rect(String key, int x, int y, int w, int h) {
            cells.computeIfAbsent(key, k -> new ArrayList<>()).add(new int[]{x, y, w, h});
        }

        void layer(String key, int rgb, double alpha) { layer(key, rgb, alpha, Kind.STATIC); }

        void layer(String key, int rgb, double alpha, Kind kind) {
            order.put(key, new Object[]{rgb, alpha, kind});
        }

        Scene finish() {
            int[] twA = null, twB = null, shoot = null, drift = null;
            // Walks the declarations, not the cells, so a key with cells but no layer call is
            // never drawn, and a declared layer without cells is skipped.
            for (var e : order.entrySet()) {
                var list = cells.get(e.getKey());
                if (list == null) continue;
                int rgb = (int) e.getValue()[0];
                double alpha = (double) e.getValue()[1];
                Kind kind = (Kind) e.getValue()[2];
                int[] target;
                switch (kind) {
                    // Animation arrays are allocated only when a layer of that kind has cells, so
                    // an unused kind stays null in the Scene.
                    case TWINKLE_A -> target = twA != null ? twA : (twA = new int[PX]);
                    case TWINKLE_B -> target = twB != null ? twB : (twB = new int[PX]);
                    case SHOOTING -> target = shoot != null ? shoot : (shoot = new int[PX]);
                    case DRIFT -> target = drift != null ? drift : (drift = new int[PX]);
                    default -> target = base;
                }
                for (int[] r : list)
                    fill(target, r[0], r[1], r[2], r[3], rgb, alpha, kind != Kind.STATIC);
            }
            return new Scene(base, twA, twB, shoot, drift);
        }

        /** Source-over fill of a rectangle; animation layers start transparent, so they composite with alpha. */
        private static void fill(int[] dst, int gx, int gy, int w, int h, int rgb, double alpha, boolean overTransparent) {
            // Clips to the canvas. A rectangle partly outside is trimmed, and one wholly outside
            // draws nothing because the loop bounds cross.
            int x1 = Math.min(W, gx + w), y1 = Math.min(H, gy + h);
            int sr = (rgb >> 16) & 0xFF, sg = (rgb >> 8) & 0xFF, sb = rgb & 0xFF;
            // Alpha becomes 0..255; for example 0.35 rounds 89.25 to 89.
            int a8 = (int) Math.round(alpha * 255);
            for (int y = Math.max(0, gy); y < y1; y++) {
                int row = y * W;
                for (int x = Math.max(0, gx); x < x1; x++) {
                    int d = dst[row + x];
                    if (overTransparent) {
                        int da = (d >>> 24) & 0xFF;
                        // Non-premultiplied source-over. On an empty pixel da=0, so oa=a8 and the
                        // colour equals the source exactly. A second 0.85 write (a8=217) over
                        // alpha 217 gives oa = 217 + 217*38/255 = 249.
                        int oa = a8 + da * (255 - a8) / 255;
                        // Happens only when both alphas are zero; skipping avoids dividing by zero
                        // and leaves the pixel transparent.
                        if (oa == 0) continue;
                        int r = (sr * a8 + ((d >> 16) & 0xFF) * da * (255 - a8) / 255) / oa;
                        int g = (sg * a8 + ((d >> 8) & 0xFF) * da * (255 - a8) / 255) / oa;
                        int b = (sb * a8 + (d & 0xFF) * da * (255 - a8) / 255) / oa;
                        dst[row + x] = (oa << 24) | (r << 16) | (g << 8) | b;
                    } else {
                        // Plain weighted blend: destination alpha is ignored and the result is
                        // forced opaque.
                        int r = (sr * a8 + ((d >> 16) & 0xFF) * (255 - a8)) / 255;
                        int g = (sg * a8 + ((d >> 8) & 0xFF) * (255 - a8)) / 255;
                        int b = (sb * a8 + (d & 0xFF) * (255 - a8)) / 255;
                        dst[row + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    }
                }
            }
        }

        /** Radial gradient base; center and radius in fractions of the canvas. */
        void radial(double cxF, double cyF, double rF, double[][] stops) {
            // hypot(W,H)/sqrt(2) is about 1067.3 px, so rF=0.85 gives a radius near 907 px. Pixels
            // beyond the radius clamp t to 1 and take the last stop.
            double rPx = rF * Math.hypot(W, H) / Math.sqrt(2);
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                double t = Math.min(1, Math.hypot(x - cxF * W, y - cyF * H) / rPx);
                base[y * W + x] = gradient(stops, t);
            }
        }

        void vertical(double[][] stops) {
            for (int y = 0; y < H; y++) {
                // t runs from 0 on the top row to exactly 1 on the bottom row, and each row gets a
                // single colour.
                int c = gradient(stops, y / (double) (H - 1));
                for (int x = 0; x < W; x++) base[y * W + x] = c;
            }
        }

        private static int gradient(double[][] s, double t) {
            // Stops are {position, rgb as double} in ascending position; the first stop at or
            // beyond t ends the segment. Two stops at the same position give span 0, so f=1 and
            // the edge is hard.
            for (int i = 1; i < s.length; i++) {
                if (t <= s[i][0]) {
                    double span = s[i][0] - s[i - 1][0];
                    double f = span <= 0 ? 1 : (t - s[i - 1][0]) / span;
                    return mix((int) s[i - 1][1], (int) s[i][1], f);
                }
            }
            // Reached only when t lies beyond every stop, which yields the last colour, opaque.
            return 0xFF000000 | (int) s[s.length - 1][1];
        }
    }

    /**
     * Mixes each channel linearly with rounding: f=0 returns a and f=1 returns b. Input alpha is
     * ignored and the result is opaque, so callers mask with 0xFFFFFF to get plain RGB for
     * layer(). A red channel of 200 to 100 at f=0.18 gives round(164 + 18) = 182.
     */
    public static int mix(int a, int b, double f) {
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bl = (int) Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    // ── scene compositions ──

    private record Space(long seed, double[][] sky, int mag1, int mag2, int[] neb, int dust, int star,
                         int tw1, int tw2, int shoot, int halo, int[] ringB, int[] planet, int[] ringF,
                         int[] moon, int glow1, int glow2, int[] ground, int cr0, int cr1,
                         int planetX, int planetY) {
        /**
         * Colours are packed 0xRRGGBB values written in decimal. A planetX above 640 selects the
         * mirrored layout: gradient centre, nebula diagonal, light direction, ring tilt and moon
         * side all flip.
         */
        static final Space RED = new Space(
                1337, new double[][]{{0, 2754322.0}, {0.45, 1180426.0}, {1, 327939.0}},
                3934766, 6952006,
                new int[]{2754578, 4853532, 7608870, 11020590, 14698300},
                16763576, 16769750, 16777215, 16765632, 16758944, 16738890,
                new int[]{5903392, 9184816, 13125692},
                new int[]{1180426, 2886166, 5641252, 9315632, 13387064, 16748124},
                new int[]{7215654, 11022906, 15230538},
                new int[]{1705998, 3938336, 6959156, 10507856, 14194826},
                13120046, 16734788, new int[]{1311754, 1967888, 3804184, 16738890},
                524805, 5903906, 936, 280);
        /**
         * planetX 330 is below 640, so this palette uses the left-hand layout.
         */
        static final Space OCEAN = new Space(
                2027, new double[][]{{0, 662067.0}, {0.45, 330522.0}, {1, 132106.0}},
                932426, 1337962,
                new int[]{529450, 993866, 1723002, 2782392, 5026032},
                12115199, 14085375, 16777215, 12641535, 10539263, 4892927,
                new int[]{1323610, 2510988, 3964616},
                new int[]{199188, 662064, 1324122, 2448014, 3968204, 9360639},
                new int[]{1718894, 3303080, 5941480},
                new int[]{659480, 1582130, 3031638, 5665934, 10139856},
                3040456, 4502783, new int[]{264724, 462878, 794168, 5945599},
                132104, 1455706, 330, 260);
    }

    private static Scene space(Space s) {
        Canvas c = new Canvas();
        Rng r = new Rng(s.seed());
        Noise n = new Noise(r);
        // Centres the sky glow on the planet's side of the canvas at about 36% of the height.
        c.radial(s.planetX() > 640 ? 0.68 : 0.3, 0.36, 0.85, s.sky());
        int P = 8;

        // nebula and magenta wash, strongest along a diagonal band
        for (int y = 0; y < H; y += P) for (int x = 0; x < W; x += P) {
            // diag is the y of the band's centre line at this x; for the right-hand layout, x=1000
            // gives 480. off measures the distance in 230-px units, and band falls from 1 on the
            // line to about 0.37 at 230 px away.
            double diag = s.planetX() > 640 ? 60 + x * 0.42 : 520 - x * 0.36;
            double off = (y - diag) / 230.0;
            double band = Math.exp(-off * off);
            double v = n.fbm4(x / 230.0, y / 230.0) * (0.35 + band * 0.95) + bayer(x, y, P) * 0.07;
            double m = n.fbm4(x / 170.0 + 40, y / 170.0 + 12) * (0.3 + band * 0.9) + bayer(x, y, P) * 0.07;
            // A cell may be recorded in both a mag and a nebula layer; the mag layers are declared
            // first, so the nebula colour covers them.
            if (m > 0.66) c.put(m > 0.76 ? "mag2" : "mag1", x, y, P);
            // Thresholds are tested from the top down, so v=0.7 fails 0.83 and 0.75 but passes
            // 0.67 and lands in n3.
            if (v > 0.5) c.put(v > 0.83 ? "n5" : v > 0.75 ? "n4" : v > 0.67 ? "n3" : v > 0.59 ? "n2" : "n1", x, y, P);
        }

        // dust, stars and twinkling crosses
        for (int i = 0; i < 240; i++) c.put("dust", (int) (r.next() * 320) * 4, (int) (r.next() * 170) * 4, 4);
        // Stars come after the 480 dust draws, on a 4-px grid with y in 0..640.
        for (int i = 0; i < 60; i++) c.put("star", (int) (r.next() * 320) * 4, (int) (r.next() * 160) * 4, 4);
        // Builds fourteen plus-shaped crosses: odd i goes to tw1 (TWINKLE_A) and even i to tw2
        // (TWINKLE_B), seven each. The +4 keeps each centre one cell in from the top and left
        // edges.
        for (int i = 0; i < 14; i++) {
            int x = (int) (r.next() * 316) * 4 + 4, y = (int) (r.next() * 150) * 4 + 4;
            String k = i % 2 == 1 ? "tw1" : "tw2";
            c.put(k, x, y, 4);
            c.put(k, x - 4, y, 4);
            c.put(k, x + 4, y, 4);
            c.put(k, x, y - 4, 4);
            c.put(k, x, y + 4, 4);
            // i = 0, 3, 6, 9 and 12 extend the arms to two cells, so five crosses are larger.
            if (i % 3 == 0) {
                c.put(k, x - 8, y, 4);
                c.put(k, x + 8, y, 4);
                c.put(k, x, y - 8, 4);
                c.put(k, x, y + 8, 4);
            }
        }

        // shooting star
        for (int i = 0; i < 16; i++) c.put(i < 3 ? "shootHead" : "shoot", 300 - i * 8, 70 - i * 4, 4);

        // ringed planet: lit sphere with bands, ring shadow and a tilted ring split into back and front
        int cx = s.planetX(), cy = s.planetY();
        // R is the sphere radius in pixels; the planet uses 4-px cells, finer than the 8-px nebula
        // grid.
        int R = 148, p = 4;
        // The light vector points up and toward the viewer, and its x sign flips with the layout.
        double lx = s.planetX() > 640 ? -0.58 : 0.58, ly = -0.42, lz = 0.7;
        double ang = s.planetX() > 640 ? -0.34 : 0.3;
        double ca = Math.cos(ang), sa = Math.sin(ang);
        double K = 0.27; // ring ellipse flattening
        // Scans a 680-px square around the centre, wide enough for the outer ring edge along u
        // (2.15 * 148 = 318 px).
        for (int y = cy - 340; y < cy + 340; y += p) for (int x = cx - 340; x < cx + 340; x += p) {
            double ccx = x + p / 2.0, ccy = y + p / 2.0;
            double dx = (ccx - cx) / R, dy = (ccy - cy) / R;
            double d2 = dx * dx + dy * dy;
            // u and vv rotate the offset by ang into the ring's frame; dividing vv by K stretches
            // the flattened ellipse back to a circle, measured in R units.
            double u = (ccx - cx) * ca + (ccy - cy) * sa;
            double vv = -(ccx - cx) * sa + (ccy - cy) * ca;
            double rr = Math.sqrt(u * u + vv / K * (vv / K)) / R;
            // The ring spans 1.32R to 2.15R, with an empty gap between 1.66R and 1.73R.
            boolean inRing = rr >= 1.32 && rr <= 2.15 && (rr <= 1.66 || rr >= 1.73);
            // vv > 0 is the near half. ringB is declared before the planet tones and ringF after,
            // and inside the disc front cells replace planet cells outright.
            boolean front = vv > 0;
            // Picks the ring tone: below 1.48R gives 2, from 1.48R to 1.95R gives 1, and beyond
            // that 0. For example, rr=1.8 gives tone 1.
            int tone = rr < 1.66 ? (rr < 1.48 ? 2 : 1) : (rr < 1.95 ? 1 : 0);
            if (d2 <= 1) {
                if (inRing && front) {
                    c.put("ringF" + tone, x, y, p);
                } else {
                    // nz is the sphere normal's depth component, and lam is Lambert shading
                    // clamped at zero.
                    double nz = Math.sqrt(1 - d2);
                    double lam = Math.max(0, dx * lx + dy * ly + nz * lz);
                    // lat is a tilted coordinate wobbled by noise, and the sine turns it into
                    // cloud bands.
                    double lat = dy * 0.94 + dx * 0.34 + 0.09 * n.fbm4(ccx / 40.0, ccy / 18.0);
                    double stripe = Math.sin(lat * 19) * 0.5 + 0.5;
                    // The shadow reuses the ring ellipse, centred 26 px left and 18 px below the
                    // planet. It darkens the inner ring band only on its near half, and not near
                    // the top of the sphere (dy > -0.2).
                    double su = (ccx - cx + 26) * ca + (ccy - cy - 18) * sa;
                    double sv = -(ccx - cx + 26) * sa + (ccy - cy - 18) * ca;
                    double sr = Math.sqrt(su * su + sv / K * (sv / K)) / R;
                    double shadow = sv > 0 && sr > 1.32 && sr < 1.66 && dy > -0.2 ? 0.22 : 0;
                    double t = lam * 0.92 + stripe * 0.16 - shadow + bayer(x, y, p) * 0.12;
                    // Brightens a thin lit rim near the edge of the disc.
                    if (d2 > 0.86 && lam > 0.25) t += 0.12;
                    // Quantises t into six tones. t=0.55 gives floor(3.3) = 3, so pl3; negative t
                    // clamps to pl0 and large t to pl5.
                    c.put("pl" + Math.max(0, Math.min(5, (int) Math.floor(t * 6))), x, y, p);
                }
            } else if (inRing) {
                c.put((front ? "ringF" : "ringB") + tone, x, y, p);
            } else if (d2 < 1.12 && dx * lx + dy * ly > 0.1) {
                c.put("halo", x, y, p);
            }
        }

        // small moon opposite the planet
        int mx = s.planetX() > 640 ? 238 : 1060, my = 196, MR = 42;
        // Scans the moon's 84-px box in 4-px cells; the moon sits on the side opposite the planet.
        for (int y = my - MR; y < my + MR; y += p) for (int x = mx - MR; x < mx + MR; x += p) {
            // The +2 samples each 4-px cell at its centre.
            double dx = (double) (x + 2 - mx) / MR, dy = (double) (y + 2 - my) / MR;
            double d2 = dx * dx + dy * dy;
            if (d2 > 1) continue;
            double nz = Math.sqrt(1 - d2);
            // The moon's light direction is fixed and does not flip with the layout, and dither
            // breaks up the tone steps.
            double t = Math.max(0, dx * 0.62 + dy * -0.38 + nz * 0.68) + bayer(x, y, p) * 0.14;
            // Noise patches lower the tone to make dark maria.
            if (n.fbm4(x / 14.0 + 90, y / 14.0) > 0.6) t -= 0.18;
            c.put("mo" + Math.max(0, Math.min(4, (int) Math.floor(t * 5))), x, y, p);
        }

        // curved horizon of a huge body with craters and an atmospheric glow
        int hx = 560, hy = 3020, HR = 2380;
        // Each crater is {centre x, centre y, half width, half height}: a flat ellipse on the
        // ground.
        int[][] craters = {{180, 742, 70, 16}, {470, 700, 46, 10}, {820, 760, 96, 20}, {1110, 716, 54, 12},
                {1240, 780, 70, 16}, {330, 790, 40, 9}};
        // The circle's top lies at y = 3020 - 2380 = 640, so starting at 560 leaves 80 px above it
        // for the glow.
        for (int y = 560; y < H; y += P) for (int x = 0; x < W; x += P) {
            double dist = Math.hypot(x + 4 - hx, y + 4 - hy);
            // Cells within 18 px of the circle (plus dither) get glow2, cells up to about 54 px
            // get glow1, and farther cells stay empty.
            if (dist > HR) {
                double g = dist - HR;
                if (g < 18 + bayer(x, y, P) * 10) c.put("glow2", x, y, P);
                else if (g < 54 + bayer(x, y, P) * 24) c.put("glow1", x, y, P);
            } else {
                double depth = HR - dist;
                // A 9-px rim, then a dithered band to about 30 px, then noise mottling between two
                // ground tones.
                String key = depth < 9 ? "gr3"
                        : depth < 30 + bayer(x, y, P) * 16 ? "gr2"
                        : n.fbm4(x / 60.0, y / 20.0) + bayer(x, y, P) * 0.1 > 0.58 ? "gr1" : "gr0";
                // Later craters override earlier ones: inside an ellipse the upper half is cr0 and
                // the lower half cr1, and a lip band above the centre reverts to gr2. Cell
                // (180,736) against the first crater gives q = 0 + (-6/16)² = 0.14, above its
                // centre, so cr0.
                for (int[] cr : craters) {
                    double q = Math.pow((double) (x - cr[0]) / cr[2], 2) + Math.pow((double) (y - cr[1]) / cr[3], 2);
                    if (q < 1) key = y < cr[1] ? "cr0" : "cr1";
                    else if (q < 1.6 && y < cr[1]) key = "gr2";
                }
                c.put(key, x, y, P);
            }
        }

        // Layers are declared back to front: sky washes, stars, animated effects, then the planet
        // stack, and the ground last so the horizon covers anything drawn behind it.
        c.layer("mag1", s.mag1(), 0.75);
        c.layer("mag2", s.mag2(), 0.7);
        for (int i = 0; i < 5; i++) c.layer("n" + (i + 1), s.neb()[i], i == 0 ? 0.9 : 1.0);
        c.layer("dust", s.dust(), 0.35);
        c.layer("star", s.star(), 0.9);
        c.layer("tw1", s.tw1(), 1.0, Kind.TWINKLE_A);
        c.layer("tw2", s.tw2(), 1.0, Kind.TWINKLE_B);
        c.layer("shoot", s.shoot(), 0.55, Kind.SHOOTING);
        // The head is opaque white and shares the SHOOTING array with the half-transparent tail.
        c.layer("shootHead", 0xFFFFFF, 1.0, Kind.SHOOTING);
        c.layer("halo", s.halo(), 0.32);
        for (int i = 0; i < 3; i++) c.layer("ringB" + i, s.ringB()[i], 0.85);
        for (int i = 0; i < 6; i++) c.layer("pl" + i, s.planet()[i], 1.0);
        for (int i = 0; i < 3; i++) c.layer("ringF" + i, s.ringF()[i], 1.0);
        for (int i = 0; i < 5; i++) c.layer("mo" + i, s.moon()[i], 1.0);
        c.layer("glow1", s.glow1(), 0.22);
        c.layer("glow2", s.glow2(), 0.45);
        for (int i = 0; i < 4; i++) c.layer("gr" + i, s.ground()[i], 1.0);
        c.layer("cr0", s.cr0(), 1.0);
        c.layer("cr1", s.cr1(), 1.0);
        return c.finish();
    }

    /**
     * Same packed-RGB convention as Space; the highlight and glow fields pair with the base tones
     * used by nether's layers.
     */
    private record Nether(long seed, double[][] sky,
                          int far1, int far2, int far2hi, int haze1, int haze2,
                          int fort, int fortLit, int win,
                          int rack1, int rack2, int nyl1, int nyl2,
                          int stem, int stemHi, int cap, int capHi, int shroom, int vine,
                          int ceil, int ceilHi,
                          int gsHalo, int gsHalo2, int gs0, int gs1, int gs2,
                          int edge, int crust, int lava1, int lava2, int lava3, int spark,
                          int ember, int ember2, int ash) {
        static final Nether CRIMSON = new Nether(
                4242, new double[][]{{0, 8003086.0}, {0.4, 3803660.0}, {1, 1114885.0}},
                2755088, 4001300, 6954008, 16734756, 16738858,
                1705223, 5904912, 16757575,
                3803920, 5115924, 7999520, 11541548,
                4854310, 8004672, 10097700, 13117498, 16757575, 13117498,
                1967368, 5115924,
                16751164, 16757575, 12088362, 15246140, 16769162,
                16765803, 10103318, 15225882, 16742948, 16756800, 16773824,
                16757575, 16738858, 12098202);
        static final Nether AMETHYST = new Nether(
                7777, new double[][]{{0, 4070010.0}, {0.4, 1837626.0}, {1, 590612.0}},
                1707060, 2626640, 5911712, 10511615, 11828479,
                787736, 3941488, 15127295,
                2232382, 3151954, 6041242, 10116351,
                3809384, 6964400, 8010968, 11566335, 15786239, 13147391,
                1050398, 3151954,
                13148415, 14731519, 8017088, 12096767, 16051455,
                15259903, 3807856, 6960328, 9065708, 12094719, 16777215,
                14203135, 10120447, 10128056);
    }

    /** Samples a height function once per 8-px column, snapped to the 8-px grid. */
    private static int[] cols(IntUnaryOperator h) {
        // 160 columns of 8 px cover the full 1280 width, and h receives each column's left x.
        // Snapping rounds to the nearest multiple of 8: 403 becomes 400 and 404 becomes 408.
        int[] out = new int[160];
        for (int i = 0; i < out.length; i++) {
            int v = h.applyAsInt(i * 8);
            out[i] = (int) Math.round(v / 8.0) * 8;
        }
        return out;
    }

    /**
     * The scene is built in numbered back-to-front passes, and the layer declarations at the end
     * repeat that order.
     */
    private static Scene nether(Nether s) {
        Canvas c = new Canvas();
        Rng r = new Rng(s.seed());
        Noise n = new Noise(r);
        int P = 8;

        // 1) sky gradient
        c.radial(0.55, 1.05, 1.05, s.sky());

        // 2) far terrain: two parallax skyline rows and haze
        int[] far1 = cols(x -> (int) (400 - n.fbm3(x / 160.0, 3) * 210 - n.noise(x / 26.0, 7) * 40));
        // far2 is lower and is declared after far1, so it covers far1 wherever both have cells.
        int[] far2 = cols(x -> (int) (500 - n.fbm3(x / 120.0 + 9, 5) * 170 - n.noise(x / 20.0, 2) * 30));
        for (int i = 0; i < far1.length; i++) {
            int x = i * P;
            // Columns run down to 664; lava starts at 656 and is declared later, so it covers the
            // overlap.
            for (int y = far1[i]; y < 664; y += P) c.put("far1", x, y, P);
            for (int y = far2[i]; y < 664; y += P)
                c.put(y < far2[i] + P ? "far2hi" : "far2", x, y, P);
        }
        for (int y = 480; y < 664; y += P) {
            for (int x = 0; x < W; x += P) {
                // t ramps from 0 at y=480 to 1 at 664. At y=600 it is 0.652 ± 0.056, so mostly
                // haze1, and haze2 where the dither pushes it past 0.68.
                double t = (y - 480) / 184.0 + bayer(x, y, P) * 0.12;
                if (t > 0.3) c.put(t > 0.68 ? "haze2" : "haze1", x, y, P);
            }
        }

        // 3) fortress deck on pillars
        int fTop = 448, fL = 560;
        // The deck runs from x=560 to the right edge and is 32 px tall.
        box(c, "fort", fL, fTop, W - fL, P * 4);              // hall deck
        // Crenellations sit on every third cell above the deck.
        for (int x = fL; x < W; x += P * 3) c.put("fort", x, fTop - P, P);
        // A lit strip runs along the deck's bottom row at y=472.
        for (int x = fL; x < W; x += P) c.put("fortLit", x, fTop + P * 3, P);
        // Pillars stand at x = 616, 752, 888, 1024 and 1160, each 40 px wide, reaching down to
        // 664.
        for (int px = fL + 56; px < W; px += 136) {
            box(c, "fort", px, fTop + P * 4, P * 5, 664 - fTop - P * 4);
            // Each pillar's left column is drawn in the lit tone.
            for (int y = fTop + P * 4; y < 664; y += P) c.put("fortLit", px, y, P);
            box(c, "fort", px - P * 2, fTop + P * 4, P * 2, P); // lips
            box(c, "fort", px + P * 5, fTop + P * 4, P * 2, P);
        }
        // tall tower with window slits
        box(c, "fort", 1040, 296, 96, fTop - 296);
        // Four 16x16 merlons (2x2 cells each) every 24 px along the tower top.
        for (int x = 1040; x < 1136; x += 24) box(c, "fort", x, 280, 16, 16);
        // Windows are written into the TWINKLE_B array, not the base.
        box(c, "win", 1064, 336, 8, 16);
        box(c, "win", 1104, 336, 8, 16);
        box(c, "win", 1084, 392, 8, 16);
        // The tower's left edge is lit like the pillars.
        for (int y = 296; y < fTop; y += P) c.put("fortLit", 1040, y, P);

        // 4) netherrack cliff on the left that the fungi grow on
        int[] hill = cols(x -> x < 420
                ? (int) (360 + Math.pow(x / 420.0, 2.4) * 280 + n.noise(x / 18.0, 11) * 24) : 900);
        // Past x=420 the height is 900, below the canvas, so the continue skips those columns and
        // only columns 0 to 52 get cliff.
        for (int i = 0; i < hill.length; i++) {
            int x = i * P;
            if (hill[i] >= 664) continue;
            // Columns run down to 680, below the lava top; the lava layers are declared later and
            // cover the overlap.
            for (int y = hill[i]; y < 680; y += P) {
                int d = (y - hill[i]) / P;
                // The first cell is nyl2, the second nyl1, and below that noise chooses between
                // two rack tones.
                c.put(d < 1 ? "nyl2" : d < 2 ? "nyl1"
                        : n.fbm3(x / 28.0, y / 28.0) + bayer(x, y, P) * 0.15 > 0.56 ? "rack2" : "rack1", x, y, P);
            }
        }

        // 5) giant fungi: three sizes
        int[][] fungi = {{P * 12, P * 12, 56}, {P * 30, P * 8, 40}, {P * 2, P * 6, 32}};
        // Each fungus is {stem x, stem height, cap half width}.
        for (int[] f : fungi) {
            int fx = f[0], fh = f[1], rx = f[2];
            // The stem stands on the cliff column under it, so fx must fall where hill is on
            // canvas (x below 420).
            int base = hill[fx / P];
            box(c, "stem", fx, base - fh, P * 2, fh);
            for (int y = base - fh; y < base; y += P) c.put("stemHi", fx, y, P);
            // The cap centre sits one cell above the stem top.
            int cy = base - fh - P;
            for (int y = -48; y <= 8; y += P) for (int x = -rx; x <= rx + 8; x += P) {
                // The cap is an ellipse rx wide and 40 px tall, centred 16 px above cy; noise
                // loosens the boundary by up to 35%.
                double q = Math.pow(x / (double) rx, 2) + Math.pow((y + 16) / 40.0, 2);
                if (q > 1 + n.noise((fx + x) / 12.0, (cy + y) / 12.0) * 0.35) continue;
                // Spot cells are tested first, then the upper part (y < -24) gets the highlight
                // tone.
                String k = n.noise((fx + x) / 9.0 + 3, (cy + y) / 9.0) > 0.78 ? "shroom"
                        : y < -24 ? "capHi" : "cap";
                c.put(k, fx + x, cy + y, P);
            }
            // vines from cap rim
            for (int v = 0; v < 4; v++) {
                // Vine x starts one cell inside the cap's left edge and steps whole cells across
                // about 2rx; for rx=56 there are 14 choices. Length is 3 to 8 cells, and both
                // values come from the shared Rng.
                int vx = fx - rx + P + (int) (r.next() * (rx * 2 / P)) * P, len = 3 + (int) (r.next() * 6);
                for (int k = 0; k < len; k++) c.put("vine", vx, cy + P * 2 + k * P, P);
            }
        }

        // 6) ceiling stalactites
        int[] ceil = cols(x -> (int) (36 + n.fbm3(x / 140.0, 1) * 110 + n.noise(x / 14.0, 4) * 26));
        for (int i = 0; i < ceil.length; i++) {
            int x = i * P;
            // The bottom two cells of each ceiling column (y > ceil - 16) get the highlight.
            for (int y = 0; y < ceil[i]; y += P) c.put(y > ceil[i] - P * 2 ? "ceilHi" : "ceil", x, y, P);
            // Every column draws one value, plus two more when a stalactite hangs (about 12%), so
            // the later ember and ash positions depend on this pass.
            if (r.next() < 0.12) {
                int len = 2 + (int) (r.next() * 7);
                // Only the last cell (k = len - 1) of a stalactite is highlighted.
                for (int k = 0; k < len; k++) c.put(k > len - 2 ? "ceilHi" : "ceil", x, ceil[i] + k * P, P);
            }
        }

        // 7) glowstone clusters
        int[][] glows = {{520, ceil[65] - 4, 34}, {880, ceil[110] - 6, 26},
                {1180, ceil[147] - 6, 20}, {700, ceil[87] - 6, 14}};
        // Each cluster is {x, y, radius}, with y taken from ceiling columns 65, 110, 147 and 87 so
        // it hangs just below the ceiling there.
        for (int[] g : glows) {
            int gx = g[0], gy = g[1], rr = g[2];
            for (int y = -rr * 2; y <= rr * 2; y += P) for (int x = -rr * 2; x <= rr * 2; x += P) {
                // q is the distance in radii, and q2 scales x by 1.3, so the cluster body is about
                // 77% as wide as it is tall.
                double q = Math.hypot(x, y) / rr, q2 = Math.hypot(x * 1.3, y) / rr;
                // Below the anchor, noise shrinks the boundary by up to half, making a ragged
                // underside; the upper half keeps the full ellipse.
                if (q2 < 1 - (y < 0 ? 0 : n.noise((gx + x) / 6.0, (gy + y) / 6.0) * 0.5))
                    c.put(n.noise((gx + x) / 5.0 + 4, (gy + y) / 5.0) > 0.55 ? "gs2" : q2 > 0.7 ? "gs0" : "gs1",
                            gx + x, gy + y, P);
                else if (q < 2.2 + bayer(gx + x, gy + y, P) * 0.6)
                    c.put(q < 1.6 ? "gsHalo2" : "gsHalo", gx + x, gy + y, P);
            }
        }

        // 8) lava sea along the bottom
        for (int y = 656; y < H; y += P) for (int x = 0; x < W; x += P) {
            // The wave is a diagonal sine, adding streaks to the noise.
            double wave = Math.sin(x / 46.0 + y / 9.0) * 0.5 + 0.5;
            double v = n.fbm3(x / 70.0, y / 24.0) * 0.75 + wave * 0.25 + bayer(x, y, P) * 0.12;
            // The 656–663 row is the shore edge; below it v picks a tone, with crust for v below
            // 0.36.
            c.put(y < 664 ? "lavaEdge" : v > 0.74 ? "lava3" : v > 0.58 ? "lava2" : v < 0.36 ? "crust" : "lava1",
                    x, y, P);
            // The && only draws a random value for hot cells, so later ember and ash positions
            // depend on how many cells were hot.
            if (v > 0.8 && r.next() < 0.25) c.put("spark", x + 2, y + 2, 4);
        }

        // 9) twinkle: embers & ash
        for (int i = 0; i < 70; i++) c.put(i % 3 != 0 ? "ember" : "ember2",
                (int) (r.next() * 320) * 4, 200 + (int) (r.next() * 105) * 4, 4);
        // Ash is static, at 0.35 alpha, with y in 60..656.
        for (int i = 0; i < 50; i++) c.put("ash",
                (int) (r.next() * 320) * 4, (int) (r.next() * 150) * 4 + 60, 4);

        // The declaration order below sets the paint order and mirrors the passes above, from far
        // terrain to lava.
        c.layer("far1", s.far1(), 1.0);
        c.layer("far2", s.far2(), 1.0);
        c.layer("far2hi", s.far2hi(), 1.0);
        c.layer("haze1", s.haze1(), 0.12);
        c.layer("haze2", s.haze2(), 0.22);
        c.layer("fort", s.fort(), 1.0);
        c.layer("fortLit", s.fortLit(), 1.0);
        // Windows go in the TWINKLE_B array; sparks and embers use TWINKLE_A, and ember2 uses B.
        c.layer("win", s.win(), 1.0, Kind.TWINKLE_B);
        c.layer("rack1", s.rack1(), 1.0);
        c.layer("rack2", s.rack2(), 1.0);
        c.layer("nyl1", s.nyl1(), 1.0);
        c.layer("nyl2", s.nyl2(), 1.0);
        c.layer("stem", s.stem(), 1.0);
        c.layer("stemHi", s.stemHi(), 1.0);
        c.layer("cap", s.cap(), 1.0);
        c.layer("capHi", s.capHi(), 1.0);
        c.layer("shroom", s.shroom(), 1.0);
        c.layer("vine", s.vine(), 0.9);
        c.layer("ceil", s.ceil(), 1.0);
        c.layer("ceilHi", s.ceilHi(), 1.0);
        c.layer("gsHalo", s.gsHalo(), 0.10);
        c.layer("gsHalo2", s.gsHalo2(), 0.18);
        c.layer("gs0", s.gs0(), 1.0);
        c.layer("gs1", s.gs1(), 1.0);
        c.layer("gs2", s.gs2(), 1.0);
        c.layer("lavaEdge", s.edge(), 1.0);
        c.layer("crust", s.crust(), 1.0);
        c.layer("lava1", s.lava1(), 1.0);
        c.layer("lava2", s.lava2(), 1.0);
        c.layer("lava3", s.lava3(), 1.0);
        c.layer("spark", s.spark(), 1.0, Kind.TWINKLE_A);
        c.layer("ember", s.ember(), 0.9, Kind.TWINKLE_A);
        c.layer("ember2", s.ember2(), 0.9, Kind.TWINKLE_B);
        c.layer("ash", s.ash(), 0.35);
        return c.finish();
    }

    /**
     * Tiles 8-px cells from (x,y) while below x+w and y+h, so a size that is not a multiple of 8
     * rounds up to a whole cell.
     */
    private static void box(Canvas c, String k, int x, int y, int w, int h) {
        for (int yy = y; yy < y + h; yy += 8) for (int xx = x; xx < x + w; xx += 8)
            c.put(k, xx, yy, 8);
    }

    // ridge scenes share one layout: banded sky, stars, a sun or moon, clouds,
    // four ridge layers with trees, plus a per-scene extra.
    private enum Extra { NONE, BLOSSOM, AURORA, SNOW }

    /**
     * sunX and sunY place the disc. moon chooses smaller discs, more stars, craters and no band
     * dither. extraA, extraB and extraC colour whatever the extra draws.
     */
    private record Ridge(double[][] bands, int dither, int star,
                         int sunGlow, int sun, int sunCore, int cloud, int cloudLight,
                         int r1, int r1hi, int r2, int r2hi, int mist, int r3, int r4,
                         int sunX, int sunY, boolean moon, Extra extra,
                         int extraA, int extraB, int extraC) {
        static final Ridge SUNSET = new Ridge(
                bandStops(1049354, 1574159, 2230035, 3017240, 4001309, 5378848, 7019043, 8922150, 10826282,
                        12731438, 14244404),
                14244404, 16767433, 16751196, 16757611, 16769187, 16748395, 16761756,
                7216940, 9054771, 4854820, 6232875, 14711386, 2886425, 1508624, 640, 420,
                false, Extra.NONE, 0, 0, 0);
        static final Ridge SAKURA = new Ridge(
                bandStops(1705750, 2492703, 3410986, 4592182, 6036036, 7808082, 9646174, 11550826, 13260406,
                        14708874, 15764640),
                15764640, 16769262, 16756936, 16763096, 16773364, 16751288, 16765152,
                8006226, 10107494, 5380156, 6956112, 15769792, 3279910, 1836566, 720, 430,
                false, Extra.BLOSSOM, 16747192, 16762076, 4855858);
        static final Ridge AURORA = new Ridge(
                bandStops(133644, 200722, 267802, 400930, 534570, 668208, 801332, 934456, 1002044, 1069630,
                        1137216),
                1137216, 14221296, 7012288, 13172712, 16056314, 2787946, 5951648,
                801328, 1464394, 535076, 933428, 4903072, 334360, 134156, 1100, 96,
                true, Extra.AURORA, 3997600, 9109460, 10513663);
        static final Ridge SNOW = new Ridge(
                bandStops(329224, 526604, 724241, 987414, 1250844, 1579810, 1909033, 2303793, 2764345, 3225153,
                        3685705),
                3685705, 16777215, 14212328, 15659254, 16777215, 5922928, 9080992,
                4870238, 15265012, 3027774, 13686498, 13159640, 1711654, 790034, 300, 190,
                true, Extra.SNOW, 16777215, 14673134, 0);
    }

    /** Turns colors into hard-edged gradient bands at fixed offsets, two stops per color. */
    private static double[][] bandStops(int... hex) {
        // Twelve offsets, so up to twelve colours fit. Colour i is flat from at[i] to the next
        // offset, and the last colour runs to 1. With eleven colours, colour 0 covers t ≤ 0.08,
        // the rows 0–63 (0.08 * 799 = 63.9).
        double[] at = {0, 0.08, 0.16, 0.23, 0.30, 0.36, 0.41, 0.46, 0.50, 0.54, 0.58, 1};
        List<double[]> s = new ArrayList<>();
        for (int i = 0; i < hex.length; i++) {
            double end = i + 1 < hex.length ? at[i + 1] : 1;
            s.add(new double[]{at[i], hex[i]});
            // The end stop of one band shares its position with the start stop of the next, so
            // gradient meets a zero span and switches colour without blending.
            s.add(new double[]{end, hex[i]});
        }
        return s.toArray(new double[0][]);
    }

    private static int snap(double y) {
        // 403 → round(50.375) * 8 = 400, and 404 → round(50.5) * 8 = 408.
        return (int) Math.round(y / 8.0) * 8;
    }

    /** Ridge line heights per 8-px column from coarse and fine smoothed noise, snapped to the grid. */
    private static int[] heights(double base, double amp, double sc, long seed) {
        // Each ridge has its own fixed seed, so ridge shapes come out the same in every ridge
        // scene.
        Rng rg = new Rng(seed);
        double[] c = new double[80], f = new double[260];
        for (int i = 0; i < c.length; i++) c[i] = rg.next();
        for (int i = 0; i < f.length; i++) f[i] = rg.next();
        // 161 columns cover x = 0..1280; the last column is off canvas and is clipped.
        int[] out = new int[161];
        for (int i = 0; i < out.length; i++) {
            // The coarse curve places one random value every sc columns, with smoothstep between
            // them.
            double t = i / sc;
            int i0 = (int) Math.floor(t);
            double ff = t - i0, s = ff * ff * (3 - 2 * ff);
            double coarse = c[i0] + (c[i0 + 1] - c[i0]) * s;
            // The fine curve uses a step of sc/3.2, adding detail. For h4 (sc=4) t2 reaches 128,
            // so it reads f[129], well within 260.
            double t2 = i / (sc / 3.2);
            int j0 = (int) Math.floor(t2);
            double g = t2 - j0, s2 = g * g * (3 - 2 * g);
            double fine = f[j0] + (f[j0 + 1] - f[j0]) * s2;
            // Higher noise raises the ridge. Heights span about base - 1.28amp to base; for h1
            // that is 470 - 150 - 42 = 278 up to 470.
            out[i] = snap(base - coarse * amp - fine * amp * 0.28);
        }
        return out;
    }

    /**
     * Seeds here are constants, so star, ridge and tree layouts repeat across the four ridge
     * palettes; moon, extra and sun position change what is added.
     */
    private static Scene ridge(Ridge s) {
        Canvas c = new Canvas();
        int P = 8;
        c.vertical(s.bands());

        // stars
        Rng r = new Rng(7);
        // Stars come from fixed seed 7, so scenes sharing the moon flag get the same stars.
        for (int i = 0; i < (s.moon() ? 150 : 70); i++) {
            int gx = snap(r.next() * W), gy = snap(r.next() * (s.moon() ? 380 : 300));
            // About 35% of stars twinkle, split evenly between A and B; the rest are dim and
            // static.
            c.put(r.next() < 0.35 ? (r.next() < 0.5 ? "starA" : "starB") : "starDim", gx, gy, 4);
        }
        if (!s.moon()) // sunset band dither
            for (int y = 456; y < 470; y += 4) {
                for (int x = y / 4 % 2 * 4; x < W; x += 8)
                    c.put("dither", x, y, 4);
            }

        // sun / moon + glow
        int sunX = s.sunX(), sunY = s.sunY();
        // Three nested discs: glow, body and core.
        disc(c, "sunGlow", sunX, sunY, s.moon() ? 84 : 136);
        disc(c, "sun", sunX, sunY, s.moon() ? 56 : 96);
        disc(c, "sunCore", sunX, sunY, s.moon() ? 40 : 64);
        if (s.moon()) { // crater pits and a shaded lower-right rim
            // The moon's pits use a separate noise seed, so they do not move the star draws.
            Noise mn = new Noise(new Rng(99));
            for (int y = sunY - 40; y < sunY + 40; y += 4) {
                for (int x = sunX - 40; x < sunX + 40; x += 4) {
                    double dd = Math.hypot(x + 2 - sunX, y + 2 - sunY);
                    // Pits fall inside radius 30 where noise exceeds 0.8. A 34–40 px ring on the
                    // lower right, where x + y offset exceeds 10, shades the rim.
                    if (dd < 30 && mn.noise(x / 7.0, y / 7.0) > 0.8) c.put("crater", x, y, 4);
                    else if (dd < 40 && dd >= 34 && (x - sunX) + (y - sunY) > 10) c.put("crater", x, y, 4);
                }
            }
        }

        // clouds
        cloud(c, 120, 250, 240);
        cloud(c, 820, 200, 300);
        cloud(c, 1040, 300, 200);
        cloud(c, 360, 330, 180);
        // These light strips lie on the second row of three of the clouds.
        c.rect("cloudLight", 140, 242, 120, P);
        c.rect("cloudLight", 840, 192, 160, P);
        c.rect("cloudLight", 380, 322, 90, P);

        // aurora curtains (brightest branch tested first)
        if (s.extra() == Extra.AURORA) {
            // The aurora has its own seed, so it leaves the other placements unchanged.
            Noise an = new Noise(new Rng(31));
            for (int x = 0; x < W; x += P) {
                // Each column has its own curtain centre and height, 70 to 210 px tall.
                double cy = 150 + an.fbm3(x / 260.0, 2) * 120 + Math.sin(x / 140.0) * 40;
                double hh = 70 + an.noise(x / 90.0, 6) * 140;
                // The curtain extends 40 px below cy, and t runs from 0 at its top to 1 at its
                // foot.
                for (int y = (int) (cy - hh); y < cy + 40; y += P) {
                    double t = (y - (cy - hh)) / (hh + 40);
                    // sin(t*π) peaks mid-curtain: t=0.5 with noise 0.5 gives 0.9 plus dither, so
                    // auroraB, or auroraC if the dither adds over 0.05.
                    double v = Math.sin(t * Math.PI) * (0.4 + an.noise(x / 40.0, y / 60.0)) + bayer(x, y, P) * 0.3;
                    // Thresholds are tested from the brightest down, so each cell joins exactly
                    // one layer.
                    if (v > 0.95) c.put("auroraC", x, y, P);
                    else if (v > 0.70) c.put("auroraB", x, y, P);
                    else if (v > 0.45) c.put("auroraA", x, y, P);
                    else if (v > 0.30 && t < 0.40) c.put("auroraTop", x, y, P);
                }
            }
        }

        // ridges: back→front
        int[] h1 = heights(470, 150, 9, 11), h2 = heights(545, 120, 7, 23),
                h3 = heights(625, 90, 6, 37), h4 = heights(708, 56, 4, 51);
        // Each ridge is filled and then rimmed, back to front; the layer declarations follow the
        // same order, so nearer ridges cover farther ones.
        ridgeFill(c, "r1", h1);
        // A rim cell is drawn in the ridge's highlight tone.
        rim(c, "r1hi", h1, sunX, s.extra() == Extra.SNOW);
        ridgeFill(c, "r2", h2);
        rim(c, "r2hi", h2, sunX, s.extra() == Extra.SNOW);
        // Five 8-px mist strips at y = 520..584, every 16 px, between the second and third ridges.
        for (int y = 520; y < 600; y += P * 2) c.rect("mist", 0, y, W, P);

        ridgeFill(c, "r3", h3);
        // Trees use the ridge's own key, so trunks and conifers match the silhouette; blossom
        // crowns and snow tops go to their own layers.
        trees(c, "r3", h3, 61, s.extra() == Extra.BLOSSOM ? 16 : 26, 24, 56,
                s.extra() == Extra.BLOSSOM ? "bloomA" : null, s.extra() == Extra.SNOW ? "snowTree" : null);
        ridgeFill(c, "r4", h4);
        trees(c, "r4", h4, 83, s.extra() == Extra.BLOSSOM ? 9 : 18, 40, 88,
                s.extra() == Extra.BLOSSOM ? "bloomB" : null, s.extra() == Extra.SNOW ? "snowTree" : null);

        // sakura drift / snow
        if (s.extra() == Extra.BLOSSOM || s.extra() == Extra.SNOW) {
            // Drift has its own seed per extra, so snow and petals fall in different places.
            Rng d = new Rng(s.extra() == Extra.BLOSSOM ? 515 : 616);
            for (int i = 0; i < 140; i++) {
                int gx = (int) (d.next() * 320) * 4, gy = (int) (d.next() * 200) * 4;
                // Every fourth particle is driftB, and the rest driftA; both go to the DRIFT
                // array.
                c.put(i % 4 == 0 ? "driftB" : "driftA", gx, gy, 4);
                // In the blossom scene every third petal gets a second cell to its right.
                if (s.extra() == Extra.BLOSSOM && i % 3 == 0) c.put("driftA", gx + 4, gy, 4);
            }
        }

        c.layer("dither", s.dither(), 0.5);
        c.layer("starDim", s.star(), 0.45);
        c.layer("starA", s.star(), 1.0, Kind.TWINKLE_A);
        c.layer("starB", s.star(), 1.0, Kind.TWINKLE_B);
        c.layer("auroraTop", s.extraC(), 0.18);
        c.layer("auroraA", s.extraA(), 0.16);
        c.layer("auroraB", s.extraA(), 0.32);
        c.layer("auroraC", s.extraB(), 0.5);
        c.layer("sunGlow", s.sunGlow(), 0.28);
        c.layer("sun", s.sun(), 1.0);
        c.layer("sunCore", s.sunCore(), 1.0);
        // The crater colour is the sun colour darkened 18% toward black; without a moon this layer
        // has no cells.
        c.layer("crater", mix(0xFF000000 | s.sun(), 0xFF000000, 0.18) & 0xFFFFFF, 1.0);
        c.layer("cloud", s.cloud(), 0.32);
        c.layer("cloudLight", s.cloudLight(), 0.28);
        c.layer("r1", s.r1(), 1.0);
        c.layer("r1hi", s.r1hi(), 1.0);
        c.layer("r2", s.r2(), 1.0);
        c.layer("r2hi", s.r2hi(), 1.0);
        c.layer("mist", s.mist(), 0.16);
        c.layer("r3", s.r3(), 1.0);
        // With extraC zero the low crown tone is plain extraA; otherwise it is extraA mixed 45%
        // toward extraC.
        int dimA = s.extraC() == 0 ? s.extraA() : mix(0xFF000000 | s.extraA(), 0xFF000000 | s.extraC(), 0.45) & 0xFFFFFF;
        c.layer("bloomALow", dimA, 1.0);
        c.layer("bloomA", s.extraA(), 1.0);
        c.layer("r4", s.r4(), 1.0);
        c.layer("bloomBLow", mix(0xFF000000 | s.extraA(), 0xFF000000 | s.extraC(), 0.25) & 0xFFFFFF, 1.0);
        c.layer("bloomB", s.extraB(), 1.0);
        c.layer("snowTree", s.extraA(), 0.9);
        // Both drift layers are animated, so the base never contains particles.
        c.layer("driftA", s.extraA(), 0.85, Kind.DRIFT);
        c.layer("driftB", s.extraB(), 0.6, Kind.DRIFT);
        return c.finish();
    }

    private static void disc(Canvas c, String key, int cx, int cy, int rad) {
        // Builds the disc from 8-px rows, each half width snapped from the circle at the row
        // centre. For rad=40 and y=-40, sqrt(1600 - 1296) = 17.4 snaps to 16, a 32-px row; rows
        // that snap to 0 are skipped.
        for (int y = -rad; y < rad; y += 8) {
            int dx = snap(Math.sqrt(Math.max(0, rad * rad - (y + 4) * (y + 4))));
            if (dx > 0) c.rect(key, cx - dx, cy + y, dx * 2, 8);
        }
    }

    private static void cloud(Canvas c, int x, int y, int w) {
        // Three stacked rows, each higher one inset 16 px more on the left and shorter, give a
        // stepped cloud.
        c.rect("cloud", x, y, w, 8);
        c.rect("cloud", x + 16, y - 8, w - 40, 8);
        c.rect("cloud", x + 32, y - 16, w - 80, 8);
    }

    private static void ridgeFill(Canvas c, String k, int[] h) {
        // Fills each column from its ridge height to the bottom, so height 400 gives a 400-px
        // rectangle.
        for (int i = 0; i < h.length; i++) c.rect(k, i * 8, h[i], 8, H - h[i]);
    }

    private static void rim(Canvas c, String k, int[] h, int sunX, boolean snowcap) {
        for (int i = 0; i < h.length; i++) {
            // Neighbour heights clamp at both ends, so the end columns compare with themselves.
            int x = i * 8, y = h[i], l = h[Math.max(0, i - 1)], nx = h[Math.min(h.length - 1, i + 1)];
            // Snow caps only peaks above a fixed line. Otherwise, left of sunX a column gets a rim
            // cell when its right neighbour's top is at or above its own; from sunX on, the left
            // neighbour is compared.
            if (snowcap) {
                int lineBlock = k.startsWith("r1") ? 420 : 468;
                // Cap depth is 24, 32 or 40 px, cut at the line: i=5 and y=400 give (35 + 50) % 3
                // = 1, so 32 px, trimmed to 20 for r1.
                if (y < lineBlock) c.rect(k, x, y, 8, Math.min(lineBlock - y, 24 + ((i * 7 + y / 8) % 3) * 8));
            } else if ((x < sunX && nx <= y) || (x >= sunX && l <= y)) c.rect(k, x, y, 8, 8);
        }
    }

    private static void trees(Canvas c, String k, int[] h, long seed,
                              int n, int minH, int maxH, String crown, String snowTop) {
        Rng r = new Rng(seed);
        for (int j = 0; j < n; j++) {
            // Picks a column from 0 to h.length-3 in most cases, so trees stay off the last two
            // columns.
            int col = (int) (r.next() * (h.length - 2));
            int ty = h[col], th = snap(minH + r.next() * (maxH - minH)), tx = col * 8;
            if (crown != null) {
                // The trunk is 45% of the height, at least 16 px; th=40 gives snap(18) = 16.
                int trunk = snap(Math.max(16, th * 0.45));
                c.rect(k, tx, ty - trunk, 8, trunk);
                // The crown radius for th=40 is snap(26) = 24, and its centre sits 12 px above the
                // trunk top.
                int rr = snap(th * 0.4 + 10);
                int cy = ty - trunk - rr / 2;
                // Each puff is {x offset, y offset, radius} in units of rr.
                double[][] puffs = {{.0, .0, 1}, {-.7, .25, .68}, {.7, .25, .68}, {.15, -.65, .62}, {-.35, -.45, .5}};
                for (int y = -2 * rr; y <= rr; y += 8) for (int x = -2 * rr; x <= 2 * rr; x += 8) {
                    String col2 = null;
                    for (double[] p : puffs) {
                        double pr = rr * p[2], dx = x - p[0] * rr, dy = y - p[1] * rr;
                        if (dx * dx + dy * dy < pr * pr) {
                            boolean light = dy < -pr * .15 && dx < pr * .5;
                            // A cell in a puff's upper-left part gets the crown tone. Once any
                            // puff marks it light, later puffs keep it light; otherwise it gets
                            // the darker crown + "Low" key.
                            col2 = light ? crown : col2 != null && col2.equals(crown) ? col2 : crown + "Low";
                        }
                    }
                    if (col2 != null) c.rect(col2, tx + x, cy + y, 8, 8);
                }
            } else {
                for (int s = 0; s < th / 8; s++) {
                    // Tiers are stacked upward from the ridge top, narrowing. For th=40 the half
                    // widths are 2, 2, 1, 1 and 0 cells, so the tiers are 5, 5, 3, 3 and 1 cells
                    // wide.
                    int half = Math.max(0, (int) Math.floor((th / 8.0 - s) * 0.55)), ty2 = ty - (s + 1) * 8;
                    c.rect(k, tx - half * 8, ty2, (half * 2 + 1) * 8, 8);
                    // Snow covers only the top two tiers.
                    if (snowTop != null && s >= th / 8 - 2) c.rect(snowTop, tx - half * 8, ty2, (half * 2 + 1) * 8, 8);
                }
            }
        }
    }
}
