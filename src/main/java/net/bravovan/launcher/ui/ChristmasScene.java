/*
 * Builds and animates a pixel-art winter night as a JavaFX Region. The constructor paints two
 * static low-resolution buffers: a sky with a gradient and a moon, and a foreground of terrain,
 * buildings and trees. It also records the positions that need per-frame effects: windows, tree
 * lights, garland bulbs, chimneys, the lamp and the star. Each Timeline tick advances time,
 * snowflakes and smoke, then draw() rebuilds the frame buffer back to front and pushes it into a
 * WritableImage, which an ImageView shows S times larger without smoothing. All layout randomness
 * comes from one seeded generator, so the scene is the same on every run apart from smoke drift.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Christmas Eve, rendered procedurally on a small low-resolution pixel grid
 * with ordered (Bayer) dithering and a quantized palette.
 *
 * Everything runs in low-res coordinates that are scaled up 3x for display:
 * mountains with a parallax (rolling) scroll, snowflakes on three depth
 * layers, aurora curtains, star/moon light scattering and an easter-egg
 * sleigh that occasionally flies across the sky.
 */
final class ChristmasScene extends Region {

    /**
     * Each low-res pixel covers S by S display pixels; the constructor divides the view size by it
     * and playerGroundY multiplies back.
     */
    static final int S = 3;                       // display scale
    /**
     * Sets the timeline interval and the nominal step for the first tick; motion itself uses
     * measured elapsed time.
     */
    private static final double FPS = 30.0;
    /**
     * Column fraction where frontGround flattens into a clearing and where playerGroundY samples
     * the ground, e.g. column 220 when w is 300.
     */
    static final double PLAYER_X = 0.735;         // relative screen x of the avatar's spot

    private final int w, h;                       // low-res buffer size
    /**
     * Filled once by buildSky and copied into frame at the start of every draw.
     */
    private final int[] sky;                      // static gradient + moon
    /**
     * Only nonzero pixels are copied over the frame; every colour drawn here has full alpha, so no
     * drawn pixel equals the transparent 0.
     */
    private final int[] front;                    // static terrain, houses and trees (0 = transparent)
    /**
     * Rebuilt completely on each draw; row-major with index y * w + x, like the other buffers.
     */
    private final int[] frame;                    // composed frame (reused)
    private final WritableImage image;
    private final Timeline timeline;

    /**
     * Top row per column. mountains() samples it with wraparound, which has no seam because
     * buildMountains uses whole-number sine frequencies over the width.
     */
    private final int[] farMountain;              // skyline in low-res px, len == w
    private final int[] nearMountain;

    /**
     * The layer picks speed, wind, sway and how the flake is drawn; the phase offsets its sideways
     * sway.
     */
    private final double[][] flakes;              // x, y, speed, layer, phase
    /**
     * The phase is 0..627, read as hundredths of a radian, and modulo 7 it picks a twinkle speed.
     */
    private final int[][] stars;                  // x, y, brightness, phase, big?
    /**
     * Filled by house(); read by buildFront's light spill and on every frame by lights().
     */
    private final List<int[]> windows = new ArrayList<>();   // x, y, w, h
    /**
     * The phase is 0..6282, read as thousandths of a radian.
     */
    private final List<int[]> treeLights = new ArrayList<>();  // x, y, colorIdx, phase
    private final List<int[]> garland = new ArrayList<>();     // x, y, colorIdx
    /**
     * Each anchor sits one row above a chimney's snow lip; tick emits one puff per entry.
     */
    private final List<int[]> chimneys = new ArrayList<>();    // x, y (smoke anchors)
    private final List<double[]> smoke = new ArrayList<>();    // x, y, age, drift
    /**
     * Recorded by lamp() and christmasTree() during construction, for the halos drawn each frame.
     */
    private int lampX, lampY, starX, starY;

    /**
     * Seconds of animation; drives every time-based effect in draw.
     */
    private double t;
    /**
     * Zero until the first tick, meaning there is no previous timestamp yet.
     */
    private long lastNanos;
    /**
     * Seconds until the next smoke emission; starting at 0 makes the first tick emit.
     */
    private double nextSmoke;
    /**
     * Animation time of the first sleigh pass; see sleigh().
     */
    private double sleighAt = 9.0;

    /**
     * Sizes every buffer from the view, with at least 40x40 low-res pixels; a 900x540 view gives
     * w=300 and h=180.
     */
    ChristmasScene(double viewW, double viewH) {
        w = Math.max(40, (int) Math.ceil(viewW / S));
        h = Math.max(40, (int) Math.ceil(viewH / S));
        sky = new int[w * h];
        front = new int[w * h];
        frame = new int[w * h];
        farMountain = new int[w];
        nearMountain = new int[w];
        // One fixed seed feeds every layout draw. The call order of buildSky, buildMountains,
        // buildFront and the star and flake loops decides which numbers each part gets, so
        // reordering them or adding a draw changes the whole scene.
        SplittableRandom rnd = new SplittableRandom(1224L);

        buildSky(rnd);
        buildMountains();
        buildFront(rnd);

        // About one star per 260 pixels, at least 30, placed in the upper 55% of the sky; 300x180
        // gives 207. Brightness is 25..84 percent, and 12% are big stars that can glare.
        stars = new int[Math.max(30, (w * h) / 260)][];
        for (int i = 0; i < stars.length; i++) {
            int x = rnd.nextInt(w);
            int y = rnd.nextInt(Math.max(1, (int) (h * 0.55)));
            stars[i] = new int[]{x, y, 25 + rnd.nextInt(60), rnd.nextInt(628), rnd.nextDouble() < 0.12 ? 1 : 0};
        }
        // About one flake per 110 pixels, at least 60 (490 at 300x180). Half are layer 0, 35%
        // layer 1 and 15% layer 2. Speed is (4 + 5*layer) px/s times 0.75..1.25, so layer 2 falls
        // at 10.5..17.5 px/s.
        flakes = new double[Math.max(60, (w * h) / 110)][];
        for (int i = 0; i < flakes.length; i++) {
            int layer = rnd.nextDouble() < 0.5 ? 0 : (rnd.nextDouble() < 0.7 ? 1 : 2);
            flakes[i] = new double[]{rnd.nextDouble() * w, rnd.nextDouble() * h,
                    (4 + layer * 5) * (0.75 + rnd.nextDouble() * 0.5), layer, rnd.nextDouble() * Math.PI * 2};
        }

        // Must exist before the draw() call at the end of the constructor.
        image = new WritableImage(w, h);
        ImageView iv = new ImageView(image);
        iv.setSmooth(false);                      // chunky nearest-neighbour pixels
        iv.setFitWidth(w * S);
        iv.setFitHeight(h * S);
        getChildren().add(iv);
        // Lets mouse events pass through to nodes beneath the scene.
        setMouseTransparent(true);

        // Key frame handlers run on the JavaFX application thread, so tick and draw use the
        // buffers from one thread.
        timeline = new Timeline(new KeyFrame(Duration.millis(1000.0 / FPS), e -> tick()));
        timeline.setCycleCount(Timeline.INDEFINITE);
        draw();                                   // first frame before the timer kicks in
    }

    /**
     * The timeline is returned unstarted; the caller decides when to play or stop it.
     */
    Animation animation() {
        return timeline;
    }

    /** Screen y (display pixels) of the terrain at the avatar's x position. */
    double playerGroundY() {
        // The ground row is about 0.865*h plus a few rows of rolling, multiplied by S to give
        // display pixels.
        return frontGround((int) (w * PLAYER_X)) * S;
    }

    // ---- static layers ----

    private void buildSky(SplittableRandom rnd) {
        // Four-tone gradient; light dithering softens the band edges.
        final int top = 0xFF060A1C, mid = 0xFF111A42, low = 0xFF2A2F66, horizon = 0xFF4A3F78;
        // Band position runs from 0 at the top to just under 1; the Bayer term shifts it by about
        // ±0.033 so band edges break into a pattern.
        for (int y = 0; y < h; y++) {
            double ty = (double) y / h;
            for (int x = 0; x < w; x++) {
                // This local t shadows the animation time field.
                double t = ty + (bayer(x, y) + 0.5) / 16.0 * 0.07 - 0.035;
                // Top to mid over 0..0.35, mid to low over 0.35..0.62, then low to horizon, which
                // is reached at 0.82 and held below that.
                int c = t < 0.35 ? mix(top, mid, t / 0.35)
                        : t < 0.62 ? mix(mid, low, (t - 0.35) / 0.27)
                        : mix(low, horizon, Math.min(1, (t - 0.62) / 0.20));
                // For example, a channel value of 66 becomes 60. The moon and halo are drawn onto
                // these already banded values.
                sky[y * w + x] = quantize(c, 10);    // 26 steps per channel -> retro banding
            }
        }
        // moon (upper right) with a couple of craters and a soft halo
        int mx = (int) (w * 0.83), my = (int) (h * 0.20), r = Math.max(6, h / 13);
        // Scans a square of radius 4r around the moon centre, clipped to the buffer; with h=180, r
        // is 13.
        for (int y = my - r * 4; y <= my + r * 4; y++) {
            for (int x = mx - r * 4; x <= mx + r * 4; x++) {
                if (x < 0 || y < 0 || x >= w || y >= h) continue;
                double d = Math.hypot(x - mx, y - my);
                if (d <= r) {
                    double shade = ((x - mx) + (y - my) * 0.4) / r;    // light from top-left
                    sky[y * w + x] = shade > 0.55 ? 0xFFD8D3B8 : 0xFFF5F1DC;
                } else if (d < r * 4) {
                    // Strength falls from 0.38 at the rim to 0 at 4r along a 2.2 power curve, then
                    // is floored to eighths, so near the rim it is 3/8.
                    double halo = Math.pow(1 - (d - r) / (r * 3.0), 2.2) * 0.38;
                    double dith = (bayer(x, y) + 0.5) / 16.0;
                    halo = Math.floor((halo + dith * 0.08) * 8) / 8.0;      // banded, not smooth
                    sky[y * w + x] = mix(sky[y * w + x], 0xFFBFC8FF, halo);
                }
            }
        }
        // Each crater is {dx, dy, radius} in sixths of the moon radius. With r=13 the first sits 4
        // px left and 2 px up with radius 4, since integer division truncates toward zero.
        int[][] craters = {{-2, -1, 2}, {2, 2, 1}, {1, -3, 1}, {-3, 3, 1}};
        for (int[] c : craters) {
            int cx = mx + c[0] * r / 6, cy = my + c[1] * r / 6, cr = Math.max(1, c[2] * r / 6);
            for (int y = -cr; y <= cr; y++)
                for (int x = -cr; x <= cr; x++)
                    if (x * x + y * y <= cr * cr) set(sky, cx + x, cy + y, 0xFFCFC9AC);
        }
    }

    private void buildMountains() {
        for (int x = 0; x < w; x++) {
            // u covers one full turn across the width, and every sine has a whole-number
            // frequency, so the ridge tiles with period w.
            double u = (double) x / w * Math.PI * 2;
            double far = Math.sin(u * 2 + 0.4) * 0.5 + Math.sin(u * 5 + 1.3) * 0.28 + Math.sin(u * 11) * 0.12;
            double near = Math.sin(u * 3 + 2.1) * 0.5 + Math.sin(u * 7 + 0.2) * 0.25 + Math.sin(u * 13 + 4.0) * 0.10;
            // The far ridge sits near 0.56h with up to ±0.09h of relief. Halving, rounding and
            // doubling keeps rows even: with h=180 and no relief, 100.8 becomes 100.
            farMountain[x] = (int) (Math.round((h * 0.56 - far * h * 0.10) / 2) * 2); // coarse 2px steps
            // The near ridge sits near 0.64h with up to about ±0.064h of relief, in the same 2-row
            // steps.
            nearMountain[x] = (int) (Math.round((h * 0.64 - near * h * 0.075) / 2) * 2);
        }
    }

    /**
     * Ridge of the back slope, about 0.755h give or take 5 rows; the pines, houses and window
     * spills stand on it.
     */
    private int midGround(int x) {
        return (int) (h * 0.755 + Math.sin(x * 0.045) * 2 + Math.sin(x * 0.013 + 1) * 3);
    }

    private int frontGround(int x) {
        // Gently rolling ground that flattens into a clearing right where the player stands,
        // so the avatar neither floats above nor clips into slopes.
        double rolling = h * 0.865 + Math.sin(x * 0.030 + 0.5) * 2.2 + Math.sin(x * 0.011) * 2.0;
        int px = (int) (w * PLAYER_X);
        double flat = h * 0.865 + Math.sin(px * 0.030 + 0.5) * 2.2 + Math.sin(px * 0.011) * 2.0;
        // The weight is 1 at the player column and falls to 0 at 6% of the width away. After the
        // ×1.6 and clamp, the ground is fully flat within 2.25% of the width: with w=300 that is
        // ±6.75 columns, blending back to rolling by ±18.
        double near = Math.max(0, 1 - Math.abs(x - px) / (w * 0.06));
        return (int) Math.round(rolling + (flat - rolling) * Math.min(1, near * 1.6));
    }

    private void buildFront(SplittableRandom rnd) {
        // dark pine treeline along the ridge behind the village
        for (int x = -4; x < w + 4; x += 3 + rnd.nextInt(4)) {
            // The back pines end above the ridge, so the slope painted next, which starts at the
            // ridge, does not cover their trunks.
            int baseY = midGround(x) - 2;
            pine(x, baseY, (int) (h * (0.07 + rnd.nextDouble() * 0.06)), 0xFF16284A, 0xFF1E3660, 0xFFAFC0E8);
        }
        // snow-covered slope behind the houses
        for (int x = 0; x < w; x++) {
            // The slope fills from the ridge downward. Its top row is a bright rim; lower rows
            // step in dithered bands, each adding 0.15 of the darker blue until mix clamps.
            for (int y = midGround(x); y < h; y++) {
                double s = (bayer(x, y) + 0.5) / 16.0;
                double t = (y - midGround(x)) / (h * 0.15);
                set(front, x, y, y == midGround(x) ? 0xFFE6EEFF
                        : mix(0xFFC4D2F2, 0xFF8E9ED0, Math.floor((t + s * 0.25) * 4) / 4.0 * 0.6));
            }
        }
        // Front pines only on the left 46% of the width, 5 to 10 columns apart.
        for (int x = -2; x < w * 0.46; x += 5 + rnd.nextInt(6)) {
            pine(x, midGround(x) + 1, (int) (h * (0.10 + rnd.nextDouble() * 0.09)), 0xFF0F2A24, 0xFF1B4536, 0xFFE3ECFF);
        }
        // The village is laid out at fixed width fractions; later calls overwrite earlier pixels
        // where shapes overlap.
        int d0 = (int) (w * 0.50);
        house(d0, midGround(d0) + 1, 26, 12, 0xFF5A3A2C, 0xFF7A2429, rnd);
        pine((int) (w * 0.555), midGround((int) (w * 0.555)) + 1, (int) (h * 0.15), 0xFF0F2A24, 0xFF1B4536, 0xFFE3ECFF);
        int d1 = (int) (w * 0.615);
        house(d1, midGround(d1) + 1, 34, 15, 0xFF4A3528, 0xFF2E4A3E, rnd);
        int d2 = (int) (w * 0.690);
        house(d2, midGround(d2) + 1, 22, 11, 0xFF6A4632, 0xFF7A2429, rnd);
        pine((int) (w * 0.79), midGround((int) (w * 0.79)) + 1, (int) (h * 0.13), 0xFF0F2A24, 0xFF1B4536, 0xFFE3ECFF);
        pine((int) (w * 0.97), midGround((int) (w * 0.97)) + 1, (int) (h * 0.17), 0xFF0F2A24, 0xFF1B4536, 0xFFE3ECFF);

        // foreground snow sheet + drifts
        for (int x = 0; x < w; x++) {
            // The foreground sheet overwrites everything from frontGround down: a white top row, a
            // pale second row, then four dithered bands.
            int g = frontGround(x);
            for (int y = g; y < h; y++) {
                double s = (bayer(x, y) + 0.5) / 16.0;
                // Depth runs from 0 at the surface toward 1 at the bottom edge; Math.max keeps the
                // divisor at least 1.
                double t = (double) (y - g) / Math.max(1, h - g);
                int c = y == g ? 0xFFFFFFFF
                        : y == g + 1 ? 0xFFEAF1FF
                        : mix(0xFFDCE6FF, 0xFFA9B8E2, Math.floor((t + s * 0.3) * 4) / 4.0);
                set(front, x, y, c);
            }
        }
        // Must follow the house calls that fill windows. A half ellipse 15 wide and 7 rows deep,
        // centred one row under the ridge, gets a 32% warm tint, but only on pixels already drawn
        // and where the falloff beats the dither threshold.
        for (int[] win : windows) {                      // warm window light spilling onto the snow
            int cx = win[0] + win[2] / 2, gy = midGround(cx);
            for (int y = gy; y < gy + 7; y++)
                for (int x = cx - 7; x <= cx + 7; x++) {
                    double ex = (x - cx) / 7.0, ey = (y - gy - 1) / 4.5;
                    double amt = 1 - Math.hypot(ex, ey);
                    double drift = (bayer(x, y) + 0.5) / 16.0;   // dithered, not a clean oval
                    if (amt > 0 && get(front, x, y) != 0 && amt * 0.9 > drift)
                        set(front, x, y, mix(get(front, x, y), 0xFFFFC77A, 0.32));
                }
        }

        // Drawn after the sheet so the snowman and lamp stand on top of it at the foreground
        // ground line.
        snowman((int) (w * 0.64), frontGround((int) (w * 0.64)));
        lamp((int) (w * 0.815), frontGround((int) (w * 0.815)));

        // giant Christmas tree in the right foreground
        int tx = (int) (w * 0.905);
        // Half the scene height, based one row into the ground; this call also sets starX/starY
        // and fills treeLights.
        christmasTree(tx, frontGround(tx) + 1, (int) (h * 0.50), rnd);

        // The wires run along the top rows of front, so in every frame they cover the sky, moon
        // and aurora.
        stringLights();
    }

    private void pine(int cx, int baseY, int hh, int dark, int light, int snow) {
        // Heights under 6 are raised to 6 so the crown has rows to draw.
        hh = Math.max(6, hh);
        // The trunk takes about a ninth of the height, at least one row, and the crown fills the
        // rest from topY down.
        int trunkH = Math.max(1, hh / 9), topY = baseY - hh;
        // 26 rows and up give four tiers, 14..25 give three, shorter trees two.
        int tiers = hh >= 26 ? 4 : hh >= 14 ? 3 : 2;
        double wMax = hh * 0.36;
        // precompute the outline so we can tell edge rows from silhouette corners
        int crownH = hh - trunkH;
        int[] half = new int[crownH];
        for (int i = 0; i < crownH; i++) {
            double rel = i / (double) crownH;                 // 0 top .. 1 bottom
            double tier = rel * tiers, t = tier - (int) tier;
            // Within a tier the half-width grows from 40% to 100% of that tier's cap, and the caps
            // rise in equal steps to wMax. With hh=27 (crownH 24, wMax 9.72), row 11 is 4 wide and
            // row 12 starts the next tier at 3, which makes the stepped edge.
            half[i] = (int) Math.round(wMax * ((int) tier + 1) / tiers * (0.4 + 0.6 * t));
        }
        for (int y = baseY - trunkH; y < baseY; y++) {
            set(front, cx, y, 0xFF3A2A22);
            // Trees taller than 22 get a two-pixel trunk.
            if (hh > 22) set(front, cx + 1, y, 0xFF2A1E18);
        }
        for (int i = 0; i < crownH; i++) {
            int y = topY + i;
            for (int x = -half[i]; x <= half[i]; x++) {
                // Row 0 is all snow, and any pixel wider than the row above is a ledge that takes
                // snow; half[i - 1] is only read when i > 0, because of the short-circuit.
                boolean snowEdge = i == 0 || Math.abs(x) > half[i - 1];
                // The right half takes the light colour; the centre and left take the dark one.
                int c = snowEdge ? snow : (x > 0 ? light : dark);
                // From row 2 down, the outermost pixels take snow in a checkerboard, so the
                // silhouette looks flecked.
                if (!snowEdge && i > 1 && Math.abs(x) == half[i] && (x + y & 1) == 0) c = snow;
                set(front, cx + x, y, c);
            }
        }
    }

    private void house(int cx, int baseY, int ww, int wh, int wall, int roof, SplittableRandom rnd) {
        // cx is the centre and baseY the row below the wall, so the wall spans rows topY..baseY-1.
        int x0 = cx - ww / 2, topY = baseY - wh;
        // wall planks with dark seams
        for (int y = topY; y < baseY; y++)
            for (int x = x0; x < x0 + ww; x++) {
                // Every third row is a darker seam, and both end columns are darker.
                int c = ((y - topY) % 3 == 2) ? shade(wall, 0.78)
                        : (x == x0 || x == x0 + ww - 1 ? shade(wall, 0.7) : wall);
                set(front, x, y, c);
            }
        // gabled roof with overhang + ridge highlight
        for (int k = 0; ; k++) {
            // Roof row k reaches 3 columns past the wall on each side at the eave and narrows by
            // one per row up, stopping before the half-width drops below 1.
            int halfW = ww / 2 + 3 - k;
            if (halfW < 1) break;
            // Each row's ridge-cap pixel is overwritten by the next row up, so only the cap above
            // the top row remains.
            int y = topY - 1 - k;
            for (int x = -halfW; x <= halfW; x++) {
                // The outermost pixel is bright snow and the next one paler snow; inner rows
                // alternate between the roof colour and a darker shade.
                boolean eaveEdge = Math.abs(x) >= halfW - 1;
                int c = eaveEdge ? (Math.abs(x) == halfW ? 0xFFF2F6FF : 0xFFD6E0FA)
                        : (k % 2 == 0 ? roof : shade(roof, 0.82));
                set(front, cx + x, y, c);
            }
            set(front, cx, y - 1, 0xFFF2F6FF);           // ridge cap
        }
        // snow load along the roof
        for (int x = x0 - 3; x < x0 + ww + 3; x++) {
            // Each column has a 40% chance of an icicle 1..3 rows long, hanging from the top wall
            // row with a bluer tip. These draws use the shared generator, so changing them shifts
            // every later layout draw.
            if (rnd.nextDouble() < 0.4) {
                int len = 1 + rnd.nextInt(3);
                for (int i = 0; i < len; i++) set(front, x, topY + i, i == len - 1 ? 0xFFBFE6FF : 0xFFE6F6FF);
            }
        }
        // chimney with a smoke anchor
        int ck = cx + ww / 4, roofY = topY - 1 - (ww / 2 + 3 - Math.abs(ck - cx));
        // roofY is the roof row whose half-width equals the chimney's offset. With ww=26 the
        // chimney is 6 right of centre, k is 10 and roofY is topY-11; the brick block spans
        // roofY-5..roofY+1.
        for (int y = roofY - 5; y <= roofY + 1; y++)
            for (int x = ck; x < ck + 4; x++) set(front, x, y, (x + y & 3) == 0 ? 0xFF5E2A24 : 0xFF7E3A30);
        for (int x = ck - 1; x < ck + 5; x++) set(front, x, roofY - 6, 0xFFF2F6FF);   // chimney lip snow
        // Smoke starts at the chimney's centre column, one row above the snow lip.
        chimneys.add(new int[]{ck + 2, roofY - 7});
        // door with wreath
        int dx = cx - 2;
        // The door is 5 wide and 7 tall starting at cx-2, with a one-pixel knob.
        for (int y = baseY - 7; y < baseY; y++)
            for (int x = dx; x < dx + 5; x++)
                set(front, x, y, x == dx + 3 && y == baseY - 4 ? 0xFFE0B050 : 0xFF2A1A14);
        // Ring offsets from the door's left edge, starting 11 rows above the base; the red pixel
        // set next fills the gap in its bottom row.
        int[][] wreath = {{1, 0}, {2, 0}, {3, 0}, {0, 1}, {4, 1}, {0, 2}, {4, 2}, {1, 3}, {3, 3}};
        for (int[] p : wreath) set(front, dx + p[0], baseY - 11 + p[1], 0xFF2F8A4A);
        set(front, dx + 2, baseY - 8, 0xFFE03A3A);
        // warm windows, lit per frame in lights()
        int wy = topY + Math.max(2, wh / 4), winW = 6, winH = Math.max(4, wh / 3);
        // Wide houses try four window spots. The second falls back to x0+3 when there is no room
        // left of the door, and distinct() then drops the duplicate while keeping order. Narrower
        // houses get one window near each end.
        int[] xs = ww >= 30 ? new int[]{x0 + 3, dx - winW - 3 > x0 + 3 + winW ? dx - winW - 3 : x0 + 3, dx + 8, x0 + ww - winW - 3}
                : new int[]{x0 + 3, x0 + ww - winW - 3};
        for (int wxp : Arrays.stream(xs).distinct().toArray()) {
            // Window rectangles are only recorded here; lights() paints their glow each frame over
            // whatever front holds there.
            windows.add(new int[]{wxp, wy, winW, winH});
            // window sill
            for (int x = wxp - 1; x <= wxp + winW; x++) set(front, x, wy + winH, 0xFFF2F6FF);
        }
    }

    private void snowman(int cx, int baseY) {
        // Radii scale with height and have minimums; with h=180 they are 7, 5 and 4.
        int r1 = Math.max(5, h / 24), r2 = Math.max(4, r1 * 3 / 4), r3 = Math.max(3, r1 / 2 + 1);
        // Each ball overlaps the one below by two rows, and the bottom ball's lowest row lands on
        // baseY.
        int y1 = baseY - r1, y2 = y1 - r1 - r2 + 2, y3 = y2 - r2 - r3 + 2;
        ball(cx, y1, r1);
        ball(cx, y2, r2);
        ball(cx, y3, r3);
        set(front, cx - 1, y3 - 1, 0xFF15151C);
        set(front, cx + 1, y3 - 1, 0xFF15151C);           // eyes
        set(front, cx + 1, y3 + 1, 0xFFFF8A2A);
        set(front, cx + 2, y3 + 1, 0xFFFF8A2A);
        set(front, cx + 3, y3 + 1, 0xFFE0661E);           // carrot nose
        for (int x = cx - r3; x <= cx + r3; x++) set(front, x, y3 + r3 - 1, 0xFFC8283A);   // scarf
        set(front, cx + r3 - 1, y3 + r3, 0xFFC8283A);
        set(front, cx + r3 - 1, y3 + r3 + 1, 0xFFA01E2E);
        for (int y = y2 - 2; y <= y2 + 2; y += 2) set(front, cx, y, 0xFF15151C);          // buttons
        // The arms grow outward from both sides of the middle ball for r2+3 pixels, rising one row
        // every two steps.
        for (int i = 1; i <= r2 + 3; i++) {
            set(front, cx - r2 - i + 1, y2 - i / 2, 0xFF5A3A26);
            set(front, cx + r2 + i - 1, y2 - i / 2, 0xFF5A3A26);         // stick arms
        }
        for (int x = cx - r3; x <= cx + r3; x++) set(front, x, y3 - r3, 0xFF15151C);     // hat
        for (int y = y3 - r3 - 4; y < y3 - r3; y++)
            for (int x = cx - r3 + 1; x <= cx + r3 - 1; x++)
                set(front, x, y, y == y3 - r3 - 2 ? 0xFFC8283A : 0xFF1C1C26);            // hatband
    }

    private void ball(int cx, int cy, int r) {
        for (int y = -r; y <= r; y++)
            for (int x = -r; x <= r; x++) {
                // The threshold r*r + r/2 rounds the disc slightly outward; for r=5 it is 27, so
                // the point (5,1) at 26 is kept.
                if (x * x + y * y > r * r + r / 2) continue;
                double shade = (-x - y * 0.6) / r;        // shaded toward the top-left
                set(front, cx + x, cy + y, shade > 0.45 ? 0xFFB8C6EA : shade > 0.1 ? 0xFFE2EAFF : 0xFFFFFFFF);
            }
    }

    private void lamp(int x, int baseY) {
        // The pole is 26% of the scene height, at least 18 rows.
        int hh = Math.max(18, (int) (h * 0.26));
        for (int y = baseY - hh; y < baseY; y++) set(front, x, y, 0xFF1B1D2A);       // pole
        set(front, x - 1, baseY - 1, 0xFF1B1D2A);
        set(front, x + 1, baseY - 1, 0xFF1B1D2A);
        lampX = x;
        // The lantern centre is three rows above the pole top, so the 5x5 lantern's bottom row
        // sits just above the pole.
        lampY = baseY - hh - 3;
        for (int y = lampY - 2; y <= lampY + 2; y++)                                  // lantern
            for (int lx = -2; lx <= 2; lx++) {
                boolean rim = Math.abs(lx) == 2 || y == lampY - 2 || y == lampY + 2;
                set(front, x + lx, y, rim ? 0xFF1B1D2A : 0xFFFFDE8A);
            }
        set(front, x, lampY - 3, 0xFF1B1D2A);
        // The middle three lid pixels sit one row above the outer ones.
        for (int lx = -3; lx <= 3; lx++) set(front, x + lx, lampY - 3 - (Math.abs(lx) < 2 ? 1 : 0), 0xFFF2F6FF); // lid+snow
        // ground light pool (drawn as a faint warm tint on the snow)
        for (int y = baseY; y < baseY + 6; y++)
            for (int lx = -12; lx <= 12; lx++) {
                // The pool is an ellipse reaching 12 columns each side and 5 rows down. Pixels
                // take a 35% warm tint only where the falloff beats 0.9 times the dither
                // threshold, so the edge is patterned.
                double e = 1 - Math.hypot(lx / 12.0, (y - baseY) / 5.0);
                double dith = (bayer(x + lx, y) + 0.5) / 16.0;
                if (e > 0 && e > dith * 0.9) set(front, x + lx, y, mix(get(front, x + lx, y), 0xFFFFD58A, 0.35));
            }
    }

    private void christmasTree(int cx, int baseY, int hh, SplittableRandom rnd) {
        int topY = baseY - hh;
        // dark-green body reusing the pine shape
        pine(cx, baseY, hh, 0xFF13402E, 0xFF22603F, 0xFFF2F6FF);
        // strands of lights across the crown
        int crownH = hh - Math.max(1, hh / 9), tiers = 4;
        // The crown outline is recomputed here to place the lights. It uses the 4 tiers that pine
        // picks when hh is 26 or more.
        double wMax = hh * 0.36;
        for (int strand = 0; strand < 5; strand++) {
            // The five strands start at crown depths 0.12, 0.29, 0.46, 0.63 and 0.80.
            double start = 0.12 + strand * 0.17;
            for (int index = 0; index < 9; index++) {
                double rel = start + index * 0.018;
                if (rel >= 0.97) break;
                int row = (int) (rel * crownH);
                double tier = rel * tiers, t = tier - (int) tier;
                int halfWidth = (int) Math.round(wMax * ((int) tier + 1) / tiers * (0.4 + 0.6 * t));
                // The 9 bulbs of a strand step 0.018 deeper per bulb while sweeping from
                // cx-halfWidth+1 to cx+halfWidth-1, so each strand runs diagonally.
                int x = cx - halfWidth + 1 + (int) Math.round((index / 8.0) * (halfWidth * 2 - 2));
                // Colour index is (strand+index) modulo the palette size, plus a random phase; 45
                // bulbs in total.
                treeLights.add(new int[]{x, topY + row, (strand + index) % LIGHTS.length, rnd.nextInt(6283)});
            }
        }
        // ornaments
        for (int i = 0; i < 9; i++) {
            // Nine ornaments at random depths 0.25..0.95 of the crown, kept inside the outline;
            // colours cycle through the four entries.
            double rel = 0.25 + rnd.nextDouble() * 0.70;
            int row = (int) (rel * crownH);
            double tier = rel * tiers, t = tier - (int) tier;
            int halfWidth = (int) Math.round(wMax * ((int) tier + 1) / tiers * (0.4 + 0.6 * t)) - 1;
            int x = cx + (int) Math.round((rnd.nextDouble() * 2 - 1) * Math.max(1, halfWidth - 1));
            int[] balls = {0xFFD8283A, 0xFFE8B83A, 0xFF3A7AE0, 0xFFC0C8D8};
            int c = balls[i % balls.length];
            set(front, x, topY + row, c);
            set(front, x + 1, topY + row, c);
            set(front, x, topY + row + 1, shade(c, 0.7));
            set(front, x + 1, topY + row + 1, shade(c, 0.8));
            set(front, x + 1, topY + row, mix(c, 0xFFFFFFFF, 0.5));               // cap
        }
        // The star centre is two rows above the tip; lights() draws it on each frame.
        starX = cx;
        starY = topY - 2;
        // presents under the tree
        int[][] gifts = {{-10, 6, 5, 0xFFC8283A, 0xFFF0D060}, {-4, 5, 4, 0xFF2F7ADF, 0xFFF2F6FF},
                {5, 7, 6, 0xFF2F9A5A, 0xFFE8283A}, {12, 5, 4, 0xFFE8B83A, 0xFFC8283A}};
        // Each gift is {x offset, width, height, box colour, ribbon colour}. It gets a ribbon
        // cross through its middle column and row, a darker right edge, and two bow pixels above
        // the top beside the ribbon.
        for (int[] g : gifts) {
            int gx = cx + g[0];
            for (int y = baseY - g[2]; y < baseY; y++)
                for (int x = gx; x < gx + g[1]; x++) {
                    boolean ribbon = x == gx + g[1] / 2 || y == baseY - g[2] / 2 - 1;
                    set(front, x, y, ribbon ? g[4] : (x == gx + g[1] - 1 ? shade(g[3], 0.75) : g[3]));
                }
            set(front, gx + g[1] / 2 - 1, baseY - g[2] - 1, g[4]);
            set(front, gx + g[1] / 2 + 1, baseY - g[2] - 1, g[4]);
        }
    }

    private void stringLights() {
        // Five equal spans across the width; neighbouring spans share their end column.
        int spans = 5;
        for (int s = 0; s < spans; s++) {
            int x0 = s * w / spans, x1 = (s + 1) * w / spans;
            // With h=180, sag is 8, so each span's middle hangs down to row 10.
            int sag = Math.max(4, h / 22);
            int colorIndex = 0;
            for (int x = x0; x <= x1; x++) {
                double u = (x - x0) / (double) Math.max(1, x1 - x0);
                // 4u(1-u) is 0 at both ends and 1 at the centre.
                int y = 2 + (int) Math.round(sag * 4 * u * (1 - u));
                set(front, x, y, 0xFF1A1C26);                 // wire
                // A bulb hangs one row under the wire every 6 columns, starting from the third;
                // colours restart at index 0 in each span.
                if ((x - x0) % 6 == 3) garland.add(new int[]{x, y + 1, colorIndex++ % LIGHTS.length});
            }
        }
    }

    // ---- animation ----

    private void tick() {
        long now = System.nanoTime();
        // The first tick assumes one nominal frame. Later ticks use measured time capped at 0.1 s,
        // so a stall moves things at most a tenth of a second.
        double dt = lastNanos == 0 ? 1.0 / FPS : Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;
        t += dt;

        for (double[] f : flakes) {
            f[1] += f[2] * dt;
            // Drift is base wind 1.1 + 0.5*layer plus a sway of amplitude 0.6 + 0.5*layer. For
            // every layer the minimum is 0.5 px/s, so flakes only move right and only the right
            // edge wraps.
            f[0] += (1.1 + f[3] * 0.5 + Math.sin(t * (0.6 + f[3] * 0.2) + f[4]) * (0.6 + f[3] * 0.5)) * dt;
            // Wrapping by h + 2 puts the flake about two rows above the top, where blend skips it.
            if (f[1] >= h) f[1] -= (h + 2);
            if (f[0] >= w) f[0] -= w;
        }
        nextSmoke -= dt;
        if (nextSmoke <= 0) {
            // Every 0.45 s each chimney gets a puff with a random drift phase. Math.random is not
            // the seeded generator, so smoke motion differs between runs.
            nextSmoke = 0.45;                                  // one puff per chimney
            for (int[] c : chimneys) smoke.add(new double[]{c[0], c[1], 0, Math.random() * 10});
        }
        // The loop runs backward so remove(i) does not shift entries not yet visited.
        for (int i = smoke.size() - 1; i >= 0; i--) {
            double[] p = smoke.get(i);
            p[2] += dt;
            p[1] -= (3.2) * dt;                                // rise
            // Drift is 0.6..2.2 px/s to the right.
            p[0] += (1.4 + Math.sin(p[2] * 1.3 + p[3]) * 0.8) * dt;
            // Puffs live 6 s, so about 13 to 14 per chimney exist at once.
            if (p[2] > 6.0) smoke.remove(i);
        }
        draw();
    }

    private void draw() {
        // Starts from the static sky; each later step overwrites or mixes into this copy, so the
        // step order below is the layer order.
        System.arraycopy(sky, 0, frame, 0, frame.length);

        aurora();

        for (int[] s : stars) {                               // star twinkle + light scatter
            // Twinkle swings between 0.1 and 1.0 of brightness, at one of seven speeds. With
            // brightness 80, amt peaks at 0.8, which floors to a 0.75 mix.
            double amt = s[2] / 100.0 * (0.55 + 0.45 * Math.sin(t * (0.8 + (s[3] % 7) * 0.25) + s[3] / 100.0));
            int c = mix(frame[s[1] * w + s[0]], 0xFFF4F0FF, Math.floor(amt * 4) / 4.0);
            frame[s[1] * w + s[0]] = c;
            // Only big stars with brightness above 50 can exceed 0.5.
            if (s[4] == 1 && amt > 0.5) {                     // a few points glare with soft rays
                // The ray colour comes from the already brightened centre and replaces the four
                // neighbours rather than mixing into them.
                int ray = mix(frame[s[1] * w + s[0]], 0xFFF4F0FF, amt * 0.45);
                put(s[0] - 1, s[1], ray);
                put(s[0] + 1, s[1], ray);
                put(s[0], s[1] - 1, ray);
                put(s[0], s[1] + 1, ray);
            }
        }

        sleigh();                                             // easter egg, drawn behind mountains

        // parallax mountain layers (far slow, near faster)
        mountains(farMountain, t * 0.5, 0xFF2B3470, 0xFF38438A, 0xFFB6C2EC);
        // Far scrolls 0.5 px/s and near 1.1, in whole pixels; at t=10 the offsets are 5 and 11.
        // The near layer paints over the far one.
        mountains(nearMountain, t * 1.1, 0xFF1E2655, 0xFF27326A, 0xFFD2DCF6);

        // static foreground terrain, houses, trees
        for (int i = 0; i < frame.length; i++) if (front[i] != 0) frame[i] = front[i];
        // Drawn after front because the windows and bulbs sit on pixels that front covers.
        lights();

        for (double[] p : smoke) {                            // chimney smoke, drawn over the terrain
            // Opacity fades from 0.42 to 0 over the 6 s life; after 2.5 s the puff grows to a 2x2
            // block.
            double a = (1 - p[2] / 6.0) * 0.42;
            int sz = p[2] > 2.5 ? 2 : 1;
            for (int y = 0; y < sz; y++)
                for (int x = 0; x < sz; x++) blend((int) p[0] + x, (int) p[1] + y, 0xFFB8C0D8, a);
        }

        for (double[] f : flakes) {                           // snow on top
            // Positions truncate to pixels; blend skips anything outside the frame.
            int x = (int) f[0], y = (int) f[1], layer = (int) f[3];
            // Far flakes are faint single pixels, middle flakes brighter, near flakes 2x2 with
            // softer right and lower pixels.
            if (layer == 0) blend(x, y, 0xFFDDE6FF, 0.45);
            else if (layer == 1) blend(x, y, 0xFFFFFFFF, 0.85);
            else {
                blend(x, y, 0xFFFFFFFF, 0.95);
                blend(x + 1, y, 0xFFFFFFFF, 0.6);
                blend(x, y + 1, 0xFFFFFFFF, 0.6);
                blend(x + 1, y + 1, 0xFFE6EEFF, 0.4);
            }
        }
        // Copies the whole frame into the image in one call, with a scanline stride of w.
        image.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), frame, 0, w);
    }

    private void aurora() {
        double mid = h * 0.20;
        for (int x = 0; x < w; x++) {
            // The centre line wavers by up to 0.085h from two travelling sines.
            double yc = mid + Math.sin(x * 0.021 + t * 0.23) * h * 0.06 + Math.sin(x * 0.053 - t * 0.15) * h * 0.025;
            // Base strength runs 0..1 and is clipped to 0 where the slow sine is below -2/3, which
            // opens gaps between curtains.
            double amp = Math.max(0, Math.sin(x * 0.012 + t * 0.11) * 0.6 + 0.4);
            // Shimmer scales the strength by 0.6..1.0.
            amp *= 0.6 + 0.4 * (0.5 + 0.5 * Math.sin(x * 0.17 + t * 0.5)) * (0.6 + 0.4 * Math.sin(x * 0.043 - t * 0.31)); // shimmer
            if (amp <= 0.02) continue;
            // The curtain reaches 0.08h..0.18h above its centre and ends 0.02h below it.
            double thick = h * (0.13 + 0.05 * Math.sin(x * 0.031 + t * 0.2));
            int y0 = (int) (yc - thick), y1 = (int) (yc + h * 0.02);
            for (int y = Math.max(0, y0); y < Math.min(h, y1); y++) {
                double e = (double) (y - y0) / (y1 - y0);     // 0 at the top: violet, then teal, then green
                // Alpha rises as (e/0.85)^2.2 to full at e=0.85, then falls linearly to 0.3 at the
                // bottom, all scaled by 0.30.
                double a = amp * (e < 0.85 ? Math.pow(e / 0.85, 2.2) : 1 - (e - 0.85) / 0.15 * 0.7) * 0.30;
                // Floored to twelfths after a small dither: with amp 1 at e=0.85, the raw 0.30
                // becomes 0.25, or 0.333 for the highest thresholds.
                a = Math.floor((a + ((bayer(x, y) + 0.5) / 16.0) * 0.04) * 12) / 12.0;   // banded alpha
                if (a <= 0) continue;
                int c = e < 0.5 ? mix(0xFF6A5CFF, 0xFF3FE0C8, e / 0.5) : mix(0xFF3FE0C8, 0xFF5CFFA0, (e - 0.5) / 0.5);
                frame[y * w + x] = mix(frame[y * w + x], c, a);
            }
        }
    }

    private void mountains(int[] ridge, double scroll, int body, int body2, int snow) {
        // Truncation moves the ridge in whole-pixel steps.
        int offset = (int) scroll;
        for (int x = 0; x < w; x++) {
            // floorMod keeps the index in 0..w-1 for any offset.
            int sx = Math.floorMod(x + offset, w);
            int top = ridge[sx];
            int prev = ridge[Math.floorMod(sx - 1, w)];
            // Mountains fill down to 0.8h; the village slope painted later covers the lower part.
            int bottom = (int) (h * 0.80);
            for (int y = Math.max(0, top); y < Math.min(h, bottom); y++) {
                int depth = y - top;
                // Two solid snow rows on the ridge and a checkerboard for the next two. Below
                // that, body2 where the ridge is higher than its left neighbour, body elsewhere.
                int c = depth < 2 ? snow
                        : (depth < 4 && ((x + y & 1) == 0) ? snow : (top < prev ? body2 : body));
                frame[y * w + x] = c;
            }
        }
    }

    private void lights() {
        for (int[] win : windows) {                           // flickering warm windows
            // The product of two sines keeps flick in 0.70..1.0.
            double flick = 0.85 + 0.15 * Math.sin(t * 7.3 + win[0] * 0.7) * Math.sin(t * 3.1 + win[1]);
            int glow = mix(0xFFB86A2A, 0xFFFFD98A, flick);
            for (int y = win[1]; y < win[1] + win[3]; y++)
                for (int x = win[0]; x < win[0] + win[2]; x++) {
                    // The centre column and row form the dark window cross; the top row is
                    // brighter.
                    boolean muntin = x == win[0] + win[2] / 2 || y == win[1] + win[3] / 2;
                    put(x, y, muntin ? 0xFF3A2418 : (y == win[1] ? mix(glow, 0xFFFFF2C8, 0.4) : glow));
                }
        }
        for (int[] l : treeLights) {                          // blinking tree lights
            double phase = l[3] / 1000.0;
            // A bulb is on while the sine is above -0.35, about 61% of each 2.86 s cycle.
            boolean on = Math.sin(t * 2.2 + phase) > -0.35;
            // The colour index advances one step every 2.5 s, so every bulb cycles the palette
            // while keeping its offset.
            int c = LIGHTS[(l[2] + (int) (t / 2.5)) % LIGHTS.length];
            if (on) {
                put(l[0], l[1], c);
                blend(l[0] - 1, l[1], c, 0.35);
                blend(l[0] + 1, l[1], c, 0.35);
                blend(l[0], l[1] - 1, c, 0.3);
                blend(l[0], l[1] + 1, c, 0.3);
            } else put(l[0], l[1], shade(c, 0.35));
        }
        // The chase advances 3 steps per second; every fourth bulb, counted across all spans, is
        // dim, and the gap moves along.
        int chase = (int) (t * 3.0);
        for (int i = 0; i < garland.size(); i++) {
            int[] g = garland.get(i);
            boolean on = (i + chase) % 4 != 0;
            int c = LIGHTS[g[2]];
            put(g[0], g[1], on ? c : shade(c, 0.40));
            // The row under each bulb is a paler tail when on and darker when off.
            put(g[0], g[1] + 1, on ? mix(c, 0xFFFFFFFF, 0.25) : shade(c, 0.30));
            if (on) {
                blend(g[0] - 1, g[1], c, 0.3);
                blend(g[0] + 1, g[1], c, 0.3);
                blend(g[0], g[1] + 2, c, 0.35);
            }
        }
        // street lamp: soft breathing halo
        double lampGlow = 0.30 + 0.04 * Math.sin(t * 5.0);
        // The lamp halo strength breathes between 0.26 and 0.34.
        halo(lampX, lampY, 7, 0xFFFFD58A, lampGlow);
        // tree star: warm glow + gentle pulse + a cross of light
        double starPulse = 0.55 + 0.45 * Math.sin(t * 2.6);
        // starPulse runs 0.1..1.0 about every 2.4 s, so halo strength runs 0.275..0.5.
        halo(starX, starY, 6, 0xFFFFE27A, 0.25 + starPulse * 0.25);
        int starColor = mix(0xFFFFD84A, 0xFFFFFFFF, starPulse * 0.6);
        put(starX, starY, starColor);
        // Two-pixel arms in four directions, followed by dimmer diagonals.
        for (int i = 1; i <= 2; i++) {
            put(starX - i, starY, 0xFFFFD84A);
            put(starX + i, starY, 0xFFFFD84A);
            put(starX, starY - i, 0xFFFFD84A);
            put(starX, starY + i, 0xFFFFD84A);
        }
        put(starX - 1, starY - 1, shade(0xFFFFD84A, 0.8));
        put(starX + 1, starY - 1, shade(0xFFFFD84A, 0.8));
        put(starX - 1, starY + 1, shade(0xFFFFD84A, 0.8));
        put(starX + 1, starY + 1, shade(0xFFFFD84A, 0.8));
        // Above 0.8 pulse, white is mixed into the pixel three away in three directions; the index
        // math is clamped at the edges.
        if (starPulse > 0.8) {                                 // long sparkle rays at full pulse
            put(starX, starY - 3, mix(frame[Math.max(0, starY - 3) * w + starX], 0xFFFFFFFF, 0.7));
            put(starX - 3, starY, mix(frame[starY * w + Math.max(0, starX - 3)], 0xFFFFFFFF, 0.5));
            put(starX + 3, starY, mix(frame[starY * w + Math.min(w - 1, starX + 3)], 0xFFFFFFFF, 0.5));
        }
    }

    private void halo(int cx, int cy, int r, int color, double strength) {
        for (int y = cy - r; y <= cy + r; y++)
            for (int x = cx - r; x <= cx + r; x++) {
                // Normalized distance; pixels at or beyond r, or off the buffer, are skipped.
                double d = Math.hypot(x - cx, y - cy) / r;
                if (d >= 1 || x < 0 || y < 0 || x >= w || y >= h) continue;
                double e = (1 - d) * (1 - d);
                double dith = (bayer(x, y) + 0.5) / 16.0;
                // At the centre with strength 0.3, the raw value is 0.3 plus up to 0.06, which
                // floors to 1/6 or 2/6.
                double a = Math.floor((e * strength + dith * 0.06) * 6) / 6.0;        // 6 dither bands
                if (a > 0) frame[y * w + x] = mix(frame[y * w + x], color, a);
            }
    }

    /** A sleigh crosses the sky once every 42 seconds. */
    private void sleigh() {
        double period = 42.0, flight = 16.0;
        // Position within the 42 s period, shifted so a flight starts when t reaches sleighAt.
        // Before t=9, local is t+33, which is past the 16 s flight, so nothing shows.
        double local = (t + period - sleighAt) % period;
        if (local > flight) return;
        double p = local / flight;
        // The sleigh moves right to left, from 30 px past the right edge to x=-40, so the 38-px
        // sprite enters and leaves fully off screen; with w=300 it is at x=145 halfway.
        int x = (int) Math.round(w + 30 - p * (w + 70));
        // Starts at 0.12h, bobs ±3 rows once per flight and sinks 0.05h by the end.
        int y = (int) Math.round(h * 0.12 + Math.sin(p * Math.PI * 2) * 3 + p * h * 0.05);
        // 38x7 pixel-art sleigh; row data is one string per scanline
        int reindeer = 0xFF0A0D20;
        String[] sl = {
                "..........#.#.......#.#.......#.#.....",
                "r#.......##.##.....##.##.....##.##....",
                "####....######....######....######....",
                ".#.#....#....#....#....#....#....#.#..",
                "................................#####.",
                "................................######",
                "................................#..#.."};
        // '#' pixels take the dark colour and 'r' the red; any other character leaves the pixel
        // untouched.
        for (int sy = 0; sy < sl.length; sy++)
            for (int sx = 0; sx < sl[sy].length(); sx++) {
                char ch = sl[sy].charAt(sx);
                if (ch == '#') put(x + sx, y + sy, reindeer);
                else if (ch == 'r') put(x + sx, y + sy, 0xFFFF3A3A);               // red nose
            }
        for (int sx = 4; sx < 33; sx++) if (sx % 2 == 0) put(x + sx, y + 3, reindeer);   // dotted line joining the team
    }

    // ---- low-level pixel helpers ----

    private void set(int[] buf, int x, int y, int c) {
        // Writes outside the buffer are dropped, so shapes can hang off the edges.
        if (x >= 0 && y >= 0 && x < w && y < h) buf[y * w + x] = c;
    }

    private int get(int[] buf, int x, int y) {
        // Returns 0, the transparent value, for positions outside the buffer.
        return x >= 0 && y >= 0 && x < w && y < h ? buf[y * w + x] : 0;
    }

    private void put(int x, int y, int c) {
        if (x >= 0 && y >= 0 && x < w && y < h) frame[y * w + x] = c;
    }

    private void blend(int x, int y, int c, double a) {
        if (x >= 0 && y >= 0 && x < w && y < h) frame[y * w + x] = mix(frame[y * w + x], c, a);
    }

    /** Ordered-dither threshold 0..15 from the 4x4 Bayer matrix. */
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    /**
     * The matrix tiles every 4 pixels; callers turn it into a threshold between 1/32 and 31/32
     * with (value + 0.5) / 16.
     */
    private static int bayer(int x, int y) {
        return BAYER[(y & 3) * 4 + (x & 3)];
    }

    static int mix(int a, int b, double t) {
        // t is clamped to 0..1, so callers may pass values outside that range.
        t = Math.max(0, Math.min(1, t));
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int b2 = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        // The result is always opaque and input alpha is ignored; mix(0xFF000000, 0xFFFF0000, 0.5)
        // gives red 128, since 127.5 rounds up.
        return 0xFF000000 | r << 16 | g << 8 | b2;
    }

    private static int shade(int c, double f) {
        // Scales every channel toward black; shade(c, 0.7) keeps 70% of each.
        return mix(0xFF000000, c, f);
    }

    /** Rounds each channel down to a multiple of {@code step}. */
    private static int quantize(int c, int step) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Integer division floors, e.g. 66 with step 10 becomes 60; alpha is reset to opaque.
        r = r / step * step;
        g = g / step * step;
        b = b / step * step;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Shared by the tree lights and the garland; indices into it are taken modulo its length.
     */
    private static final int[] LIGHTS = {0xFFFF4A4A, 0xFF46F08A, 0xFFFFD24A, 0xFF55B8FF, 0xFFFF7AD9};
}
