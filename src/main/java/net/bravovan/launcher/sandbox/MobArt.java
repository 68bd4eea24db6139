/*
 * Builds the mob sprites as JavaFX images and keeps them in a static cache. A call to frame with a
 * kind and frame index either returns a stored image or asks paint for a fresh Painter. paint
 * chooses a sprite routine by kind, and that routine layers ellipses, limbs, rectangles, lines and
 * single pixels onto a small ARGB canvas. Later draws overwrite earlier ones, and outline always
 * runs last. The finished canvas becomes either a coloured image or a white silhouette. frames
 * tells callers how many frame indices each kind animates, and clear empties the shared cache so
 * that later calls repaint.
 */
package net.bravovan.launcher.sandbox;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * Procedurally painted pixel-art sprites for the sandbox mobs. Each sprite is painted with a
 * {@link Painter} from four-step palette ramps, shaded by a top-left light and dithered with a
 * Bayer matrix, then outlined around its silhouette. Frames are cached per kind, frame and
 * flash state.
 */
final class MobArt {

    /**
     * Keyed by the string built in frame; entries are only removed by clear.
     */
    private static final Map<String, Image> CACHE = new HashMap<>();
    /** 4x4 ordered-dither thresholds for the flat-shading to palette-ramp band walk. */
    private static final int[][] BAYER = {
        {0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

    private MobArt() {}

    /**
     * Images already handed out stay valid; only later lookups repaint.
     */
    static void clear() {
        CACHE.clear();
    }

    /** A cached frame for a kind; {@code white} gives the silhouette as a white mask. Images are shared. */
    static Image frame(int kind, int frame, boolean white) {
        // The white flag is part of the key, so the coloured frame and its mask are stored
        // separately, and each miss repaints the whole sprite from scratch.
        String key = kind + ":" + frame + ":" + white;
        Image cached = CACHE.get(key);
        if (cached != null) return cached;
        Painter p = paint(kind, frame);
        Image image = white ? p.white() : p.image();
        CACHE.put(key, image);
        return image;
    }

    /**
     * Kinds 0, 9, 10, 4, 5, 7, 12, 13 and 14 animate over three frames; every other kind uses two.
     */
    static int frames(int kind) {
        switch (kind) {
            case 0:
            case 9:
            case 10:
                return 3;
            case 4:
            case 5:
            case 7:
            case 12:
            case 13:
            case 14:
                return 3;
            default:
                return 2;
        }
    }

    // ================= palette ramps (darkest -> lightest) =================

    private static final int[] SLIME = {-11923948, -7726558, -3921357, -38032};
    private static final int[] BONE_SLIME = {-10857914, -6648200, -2569036, -726054};
    private static final int[] MAGMA = {-10872310, -5754354, -38358, -15750};
    private static final int[] FUR = {-15462888, -14016976, -12702136, -10598288};
    private static final int[] MEMBRANE = {-14805980, -12965820, -11124642, -9152386};
    private static final int[] FROST = {-13741466, -11634030, -7950396, -1773322};
    private static final int[] VOID = {-14806986, -12968342, -9551920, -4944641};
    private static final int[] IMP = {-12972538, -8772592, -3653606, -34240};
    private static final int[] SAND = {-11912670, -8494536, -5205926, -1916790};
    private static final int[] ROT = {-13747674, -11641286, -9532838, -6639490};
    private static final int[] RAGS = {-15330790, -14278100, -12962496, -11384486};
    private static final int[] BONE = {-9542058, -6648200, -3160914, -726054};
    private static final int[] SHADE = {-16120300, -14806986, -13755822, -11915648};
    private static final int[] CLOAK = {-14806002, -12965344, -10863062, -8758722};

    /**
     * Any kind not listed here, including 11 and negative values, falls through to the trader
     * sprite.
     */
    private static Painter paint(int kind, int f) {
        switch (kind) {
            case 0:
            case 9:
            case 10:
                return slime(kind, f);
            case 1:
                return bat(f);
            case 2:
                return scuttler(f);
            case 3:
            case 8:
                return wisp(kind == 8, f);
            case 4:
            case 5:
            case 7:
                return humanoid(kind, f);
            case 6:
                return imp(f);
            case 12:
                // the frame index carries the variant in its tens
                return villager(f % 10, f / 10);
            case 13:
            case 14:
                return bandit(kind == 14, f);
            default:
                return trader(f);
        }
    }

    // ================= hostiles =================

    private static Painter slime(int kind, int f) {
        // Kind 9 uses the magma ramp, kind 10 the bone ramp, and every other kind routed here uses
        // the plain slime ramp.
        int[] ramp = kind == 9 ? MAGMA
                : kind == 10 ? BONE_SLIME : SLIME;
        Painter p = new Painter(22, 18);
        double rx = f == 0 ? 10 : f == 1 ? 8.5 : 7; // squash-stretch hop
        double ry = f == 0 ? 5.5 : f == 1 ? 7 : 8.5;
        // The centre is placed so the bottom edge always sits at 17.5: f=0 gives cy 12 with ry
        // 5.5, f=1 gives 10.5 with 7, and f=2 or higher gives 9 with 8.5.
        double cy = 17.5 - ry;
        p.blob(11, cy, rx, ry, ramp, 0.75);
        // Row 17 is the last row of the 18-pixel canvas, so the dithered underside is flattened to
        // the darkest shade where it meets the ground.
        p.flatBottom(17, ramp[0]);
        // The ramp repeats the two darkest shades, so this inner blob reads as a shadowed interior
        // rather than a second lit shape.
        p.blob(11.5, cy + ry * 0.25, rx * 0.45, ry * 0.4,
                new int[] {ramp[0], ramp[0], ramp[1], ramp[1]}, 1.0);
        if (kind == 10) {
            // embedded skull
            p.rect(9, (int) (cy + 1), 5, 4, -9542058);
            p.px(10, (int) (cy + 2), -14015456); // sockets
            p.px(12, (int) (cy + 2), -14015456);
            p.rect(10, (int) (cy + 5), 3, 1, -9542058); // jaw
        }
        if (kind == 9) { // glowing cracks
            p.line(6, (int) cy + 2, 9, (int) cy + 4, -8054);
            p.line(13, (int) cy + 1, 15, (int) cy + 4, -8054);
        }
        // Example for f=0: 12 - 5.5*0.15 = 11.175 rounds to eye row 11.
        int ey = (int) Math.round(cy - ry * 0.15);
        eye(p, 8, ey, -15071736);
        eye(p, 13, ey, -15071736);
        p.px(7, (int) (cy - ry * 0.55), -1); // wet glint
        p.px(8, (int) (cy - ry * 0.6), ramp[3]);
        // The outline runs last so it wraps every part painted above.
        p.outline(-15595768);
        return p;
    }

    /**
     * Fills a 2x2 white block, then darkens its bottom row, leaving only the top-left pixel light.
     */
    private static void eye(Painter p, int x, int y, int pupil) {
        p.rect(x, y, 2, 2, -725010);
        p.px(x + 1, y + 1, pupil);
        p.px(x, y + 1, pupil);
    }

    private static Painter bat(int f) {
        Painter p = new Painter(26, 14);
        boolean up = f == 0; // wings flap between up and down
        // side takes -1 and then 1, which mirrors each wing about column 13.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 10; i++) {
                // membrane columns from the shoulder outward, with a bone every third column
                int x = 13 + side * (3 + i);
                // Example for the raised frame with i=0: top 1 and bottom 8 (bone columns get 2
                // extra rows); the lowered frame starts at row 6 and ends at 10 or 11.
                int top = up ? 1 + i / 3 : 6 + i / 4;
                int bottom = up ? 6 + (i % 3 == 0 ? 2 : 0) : 10 + (i % 3 == 0 ? 1 : 0);
                for (int y = top; y <= bottom; y++) {
                    // Shading starts at MEMBRANE[1] on the top row and reaches the lightest shade
                    // at the bottom. For top 1 and bottom 8, the last row gives 1+7*3/7=4, which
                    // is capped to 3.
                    p.px(x, y, MEMBRANE[Math.min(3, 1 + (y - top) * 3 / Math.max(1, bottom - top))]);
                }
                // Each bone runs from a fixed shoulder point to the top of every third column.
                if (i % 3 == 0) p.line(13 + side * 3, up ? 3 : 7, x, top, FUR[0]); // bone
            }
        }
        // The body is painted after the wings so it covers their roots.
        p.blob(13, 7, 4, 4.2, FUR, 1.0); // body
        p.px(10, 2, FUR[2]); // ears
        p.px(11, 3, FUR[2]);
        p.px(16, 2, FUR[2]);
        p.px(15, 3, FUR[2]);
        p.px(11, 6, -46510); // eyes
        p.px(15, 6, -46510);
        p.px(12, 9, -725010);
        p.px(14, 9, -725010);
        p.outline(-16251638);
        return p;
    }

    private static Painter wisp(boolean dark, int f) {
        int[] ramp = dark ? VOID : FROST;
        Painter p = new Painter(16, 20);
        p.blob(8, 7, 5.5, 5.5, ramp, 0.9); // dome
        for (int i = 0; i < 8; i++) { // wispy tail below the dome
            // The tail narrows from 9 pixels wide at i=0 and 1 down to 3 pixels at i=6 and 7.
            int w = Math.max(0, 4 - i / 2);
            // Frame 0 nudges rows with i%3==1 to the right, and other frames nudge rows with
            // i%3==2 to the left, which makes the tail sway.
            int x = 8 + (f == 0 ? (i % 3 == 1 ? 1 : 0) : (i % 3 == 2 ? -1 : 0));
            // Rows 0-2 use ramp[2], rows 3-5 ramp[1] and rows 6-7 ramp[0], so the tail darkens
            // downward.
            for (int dx = -w; dx <= w; dx++) p.px(x + dx, 12 + i, ramp[Math.max(0, 2 - i / 3)]);
        }
        p.blob(8, 7, 2.5, 2.5, new int[] {ramp[2], ramp[3], ramp[3], -1}, 1.0); // bright core
        if (dark) { // pale eye slit
            p.rect(6, 6, 4, 2, -1385217);
            p.px(8, 6, -15070672);
            p.px(8, 7, -15070672);
        } else { // eyes
            p.px(6, 6, -14797758);
            p.px(10, 6, -14797758);
        }
        p.outline(dark ? -16120808 : -15457748);
        return p;
    }

    private static Painter imp(int f) {
        Painter p = new Painter(26, 24);
        boolean up = f == 0;
        for (int side = -1; side <= 1; side += 2) { // stubby wings
            for (int i = 0; i < 8; i++) {
                int x = 13 + side * (4 + i);
                int top = up ? 3 + i / 2 : 9 + i / 3;
                // Each wing column has 5 - i/3 rows, lit only on its top row; the raised frame
                // starts higher than the lowered one.
                for (int y = top; y < top + 5 - i / 3; y++) p.px(x, y, IMP[y == top ? 1 : 0]);
            }
        }
        p.blob(13, 13, 4.5, 6, IMP, 1.0); // body
        p.blob(13, 6, 4, 3.6, IMP, 1.0); // head
        p.px(10, 2, -14022140); // horns
        p.px(10, 3, -12970998);
        p.px(16, 2, -14022140);
        p.px(16, 3, -12970998);
        p.px(11, 6, -8054); // eyes
        p.px(15, 6, -8054);
        p.rect(12, 8, 3, 1, -14022140); // grin
        p.line(13, 19, 15, 23, IMP[1]); // tail
        p.px(16, 23, -15750); // tail tip
        p.outline(-15072254);
        return p;
    }

    private static Painter scuttler(int f) {
        Painter p = new Painter(30, 16);
        for (int i = 0; i < 3; i++) { // three-leg side profile, alternating gait
            int x = 9 + i * 5;
            // Adjacent legs get opposite lift, and the pattern swaps between frames, which gives
            // an alternating gait.
            int lift = (i + f) % 2 == 0 ? 0 : 1;
            p.line(x, 11, x - 2, 15 - lift, SAND[0]);
            p.line(x + 1, 11, x + 3, 15 - (1 - lift), SAND[0]);
        }
        p.blob(15, 10, 8, 3.2, SAND, 1.0); // carapace
        // segmented tail arcing up and over the back
        int[][] tail = {{7, 9}, {5, 7}, {4, 5}, {5, 3}, {7, 2}, {9, 2}};
        for (int[] t : tail) p.blob(t[0], t[1], 1.6, 1.4, SAND, 1.0);
        p.px(10, 3, -726054); // stinger
        p.px(11, 3, -14018032);
        p.blob(25, 8, 2.4, 1.8, SAND, 1.0); // claw
        p.px(27, 7, SAND[3]);
        p.px(27, 9, SAND[0]);
        p.px(22, 9, -15069168); // eye
        p.px(22, 8, -725010);
        p.outline(-15068662);
        return p;
    }

    // ================= humanoids =================

    private static Painter humanoid(int kind, int f) {
        Painter p = new Painter(18, 34);
        int[] skin = kind == 4 ? ROT : kind == 5 ? BONE : SHADE;
        int[] cloth = kind == 4 ? RAGS : kind == 5 ? BONE : SHADE;
        // Frame 0 keeps the legs together, frame 1 spreads them by 2 pixels one way and frame 2 by
        // 2 pixels the other way.
        int step = f == 0 ? 0 : f == 1 ? 2 : -2; // 3-frame walk
        p.limb(6 + step, 22, 3, 12, cloth); // legs
        p.limb(9 - step, 22, 3, 12, cloth);
        if (kind == 5) { // spine, ribs and pelvis
            p.limb(8, 12, 2, 11, BONE); // spine
            // The top rib uses BONE[3] and the other three use BONE[2].
            for (int r = 0; r < 4; r++) p.rect(5, 13 + r * 2, 8, 1, BONE[2 + (r == 0 ? 1 : 0)]);
            p.rect(5, 21, 8, 2, BONE[1]); // pelvis
        } else {
            p.limb(5, 12, 8, 11, cloth); // torso
            if (kind == 4) {
                p.px(7, 15, ROT[2]); // torn patches
                p.px(10, 18, ROT[2]);
                p.rect(5, 21, 8, 1, -12965344); // belt
            }
        }
        if (kind == 4) { // arm stretched forward
            p.rect(11, 13, 7, 2, ROT[2]);
            p.rect(11, 15, 7, 1, ROT[0]);
        } else {
            // Each arm drops one pixel on a different frame, alternating the swing.
            p.limb(3, 12 + (f == 1 ? 1 : 0), 2, 10, skin); // arms hang
            p.limb(13, 12 + (f == 2 ? 1 : 0), 2, 10, skin);
        }
        p.blob(9, 6.5, 4.2, 4.6, skin, 1.0); // head
        if (kind == 5) { // hollow sockets, toothed grin
            p.rect(7, 6, 2, 2, -15068144);
            p.rect(10, 6, 2, 2, -15068144);
            p.rect(7, 9, 5, 1, -9542058);
            p.px(8, 9, -15068144);
            p.px(10, 9, -15068144);
        } else if (kind == 7) { // hooded shadow with glowing eyes
            // The hood blob covers the head entirely, so the eyes that follow sit on the hood.
            p.blob(9, 6, 5.2, 5.6, SHADE, 0.9);
            p.px(7, 7, -3561217);
            p.px(11, 7, -3561217);
            p.px(15, 13, SHADE[2]);
            p.px(16, 11, SHADE[1]);
            p.px(2, 12, SHADE[2]);
        } else { // eyes
            p.px(7, 6, -2084038);
            p.px(11, 6, -2084038);
            p.rect(7, 9, 4, 1, ROT[0]); // mouth
        }
        p.outline(-16119796);
        return p;
    }

    // ================= villagers, bandits and the trader =================

    private static final int[] SKIN = {-9813968, -6659000, -3568022, -1525610};
    private static final int[] PANTS = {-14805488, -13425124, -11913176, -10334150};
    private static final int[][] TUNICS = {
        {-14797800, -13741530, -12158406, -9527206},
        {-15457222, -14532502, -12950378, -9792832},
        {-12966896, -9813480, -6657496, -3564982},
    };
    private static final int[] LEATHER = {-15593972, -14542314, -13227486, -11649486};

    private static Painter villager(int f, int variant) {
        Painter p = new Painter(18, 34);
        // variant%3 picks both the tunic and the headwear below, so variants 3, 6 and so on repeat
        // variant 0.
        int[] tunic = TUNICS[variant % 3];
        int step = f == 0 ? 0 : f == 1 ? 2 : -2;
        p.limb(6 + step, 23, 3, 11, PANTS);
        p.limb(9 - step, 23, 3, 11, PANTS);
        p.rect(5 + step, 33, 4, 1, -15595002); // feet
        p.rect(9 - step, 33, 4, 1, -15595002);
        p.limb(5, 12, 8, 12, tunic);
        p.rect(5, 21, 8, 1, -12966896); // belt
        p.px(9, 21, -2052032); // buckle
        p.limb(3, 13 + (f == 1 ? 1 : 0), 2, 9, tunic); // sleeves
        p.limb(13, 13 + (f == 2 ? 1 : 0), 2, 9, tunic);
        p.px(3, 22, SKIN[2]); // hands poking out
        p.px(14, 22, SKIN[2]);
        p.blob(9, 7, 4, 4.4, SKIN, 1.0); // head
        p.px(7, 7, -15069168); // eyes
        p.px(11, 7, -15069168);
        p.px(9, 9, SKIN[0]);
        // Each case paints over the head drawn above, so this switch must stay after the head and
        // eyes.
        switch (variant % 3) {
            case 0: // brimmed hat
                p.rect(3, 3, 13, 1, -3563446);
                p.rect(5, 1, 9, 2, -2049952);
                p.rect(5, 2, 9, 1, -7443926);
                break;
            case 1: // hood
                // The hood hides the face; a smaller skin blob and new eye pixels restore it
                // inside the opening.
                p.blob(9, 6, 5, 5, tunic, 0.9);
                p.blob(9, 7.5, 3.2, 3.2, SKIN, 1.0);
                p.px(8, 7, -15069168);
                p.px(10, 7, -15069168);
                break;
            default: // bald head and beard
                p.rect(6, 2, 7, 1, SKIN[1]);
                p.rect(6, 9, 7, 4, -2567992);
                p.rect(7, 13, 5, 1, -4673368);
                p.px(8, 9, SKIN[0]);
                break;
        }
        p.outline(-16119802);
        return p;
    }

    private static Painter bandit(boolean archer, int f) {
        Painter p = new Painter(20, 34);
        int step = f == 0 ? 0 : f == 1 ? 2 : -2;
        // The quiver is drawn before the body so the torso overlaps it.
        if (archer) { // quiver on the back
            p.rect(2, 12, 3, 9, -10864088);
            p.px(2, 11, -1515312);
            p.px(4, 10, -1515312);
        }
        p.limb(7 + step, 23, 3, 11, LEATHER);
        p.limb(10 - step, 23, 3, 11, LEATHER);
        p.limb(6, 12, 8, 12, LEATHER);
        p.line(6, 13, 13, 21, -7464410); // bandolier
        p.limb(4, 13 + (f == 1 ? 1 : 0), 2, 9, LEATHER);
        p.limb(14, 13 + (f == 2 ? 1 : 0), 2, 9, LEATHER);
        p.blob(10, 7, 4.2, 4.5, SKIN, 1.0); // head
        // hood and cloth mask, eyes left above it
        p.blob(10, 5.5, 4.8, 4, LEATHER, 0.9);
        p.rect(6, 8, 9, 3, -7464410); // mask band
        p.rect(6, 8, 9, 1, -3920326);
        p.px(8, 6, -8054);
        p.px(12, 6, -8054);
        if (archer) { // curved bow stave with its string
            for (int y = 10; y < 26; y++) {
                // Over y 10..25 the angle runs from 0 to π, giving an offset of 0 to 2. At y=17,
                // sin(7/15·π) is about 0.995, so x = 17 + 2 = 19. The string stays straight at
                // x=16.
                int x = 17 + (int) Math.round(Math.sin((y - 10) / 15.0 * Math.PI) * 2);
                p.px(x, y, -7710150);
            }
            p.line(16, 10, 16, 25, -1515312);
        } else { // sword held low by the side
            p.line(16, 20, 19, 10, -3555144);
            p.px(16, 21, -10864088);
        }
        p.outline(-16382972);
        return p;
    }

    private static Painter trader(int f) {
        Painter p = new Painter(20, 36);
        // long cloak with a ragged hem
        p.limb(4, 12, 12, 23, CLOAK);
        for (int y = 26; y < 35; y++) {
            p.px(3, y, CLOAK[1]);
            p.px(16, y, CLOAK[0]);
        }
        p.blob(10, 7, 5.5, 6, CLOAK, 0.9); // hooded head
        p.rect(7, 7, 6, 4, -15595000); // shadowed face
        p.px(9, 8, -11654); // glinting eyes
        p.px(11, 8, -11654);
        // satchel with papers sticking out
        p.rect(2, 18, 6, 7, -5207467);
        p.rect(2, 18, 6, 1, -3562390);
        p.rect(3, 16, 2, 2, -1648972);
        p.rect(5, 15, 2, 3, -1648972);
        // lantern on a short pole, flickering between frames
        p.line(15, 14, 17, 17, -7699056);
        // Frame 0 uses one lantern colour and every other frame the other, which makes the lantern
        // flicker.
        p.rect(16, 18, 3, 4, f == 0 ? -16310 : -11654);
        p.px(17, 19, -2864);
        p.rect(16, 17, 3, 1, -10726048);
        p.outline(-15857658);
        return p;
    }

    // ================= the painter: ramps, flat shading, dither, outline =================

    /** Small ARGB canvas the sprites are painted on. */
    static final class Painter {
        final int w, h;
        /**
         * Pixels are stored row-major at y*w+x. flatBottom, outline and white treat only the value
         * 0 as empty.
         */
        final int[] p; // ARGB, 0 = transparent

        Painter(int w, int h) {
            this.w = w;
            this.h = h;
            this.p = new int[w * h];
        }

        void px(int x, int y, int c) {
            // Coordinates off the canvas are ignored, so shapes may extend past its edges.
            if (x >= 0 && x < w && y >= 0 && y < h) p[y * w + x] = c;
        }

        /**
         * A width or height of zero or less draws nothing.
         */
        void rect(int x, int y, int rw, int rh, int c) {
            for (int j = y; j < y + rh; j++) {
                for (int i = x; i < x + rw; i++) px(i, j, c);
            }
        }

        void line(int x0, int y0, int x1, int y1, int c) {
            // This steps n = max(|dx|,|dy|) times with truncating division. For (13,19) to
            // (15,23), n=4 and step 1 lands on (13,20). A zero-length line draws one pixel.
            int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            for (int i = 0; i <= n; i++) px(x0 + (x1 - x0) * i / Math.max(1, n), y0 + (y1 - y0) * i / Math.max(1, n), c);
        }

        /**
         * A lit ellipse: shaded by a top-left light direction, banded through {@code ramp}
         * with a Bayer dither.
         */
        void blob(double cx, double cy, double rx, double ry, int[] ramp, double gain) {
            // Every canvas pixel is tested against the ellipse, and each pixel inside is
            // overwritten regardless of what was there before.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double nx = (x + 0.5 - cx) / rx;
                    double ny = (y + 0.5 - cy) / ry;
                    double d = nx * nx + ny * ny;
                    if (d > 1.0) continue;
                    // nz is the height of a unit hemisphere at that point, used as the surface
                    // normal's depth.
                    double nz = Math.sqrt(1.0 - d);
                    // This is a dot product of the normal with a light from the upper left and the
                    // front. The centre of a blob with gain 1 gets 0.55.
                    double light = (-0.55 * nx - 0.65 * ny + 0.55 * nz) * gain;
                    // The value is shifted and scaled into 0..3.999. The centre with gain 1 gives
                    // (0.55+0.35)*3.2 = 2.88, and with gain 0.75 it gives 2.44.
                    double level = Math.max(0, Math.min(3.999, (light + 0.35) * 3.2));
                    int base = (int) level;
                    double frac = (level - base) * 16;
                    // The fractional part is scaled to 0..16 and compared with the Bayer
                    // threshold. For 2.88, the fraction 14.08 beats 15 of the 16 thresholds, so
                    // most pixels take ramp[3]. For 2.44, the fraction 7.04 lifts 8 of 16 pixels.
                    int idx = frac > BAYER[y & 3][x & 3] ? base + 1 : base;
                    // base can reach 3 with a fraction above the threshold, so the index is capped
                    // at 3.
                    p[y * w + x] = ramp[Math.min(3, idx)];
                }
            }
        }

        /** A plain banded limb: lit left edge, shadowed right edge, dark foot. */
        void limb(int x, int y, int lw, int lh, int[] ramp) {
            // A width of 1 uses the second-lightest shade. With a width of 3, the columns get
            // shades 3, 2 and 0; with a width of 2, they get 3 and 0.
            for (int i = 0; i < lw; i++) {
                double t = lw == 1 ? 0.5 : i / (double) (lw - 1);
                int c = ramp[t < 0.25 ? 3 : t < 0.6 ? 2 : t < 0.85 ? 1 : 0];
                for (int j = 0; j < lh; j++) px(x + i, y + j, j == lh - 1 ? ramp[0] : c);
            }
        }

        /** Every painted pixel on the given row becomes {@code c}. */
        void flatBottom(int row, int c) {
            // row must lie inside the canvas; unlike px, this indexes the array directly and does
            // not clip.
            for (int x = 0; x < w; x++) if (p[row * w + x] != 0) p[row * w + x] = c;
        }

        /** Paints {@code c} on every transparent pixel that touches the painted silhouette. */
        void outline(int c) {
            // Tests read the copy, so outline pixels written in this pass do not count as
            // silhouette and the border stays one pixel thick.
            int[] copy = p.clone();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (copy[y * w + x] != 0) continue;
                    // Only the four direct neighbours count, so a pixel touching the shape only
                    // diagonally stays transparent.
                    boolean edge = (x > 0 && copy[y * w + x - 1] != 0)
                            || (x < w - 1 && copy[y * w + x + 1] != 0)
                            || (y > 0 && copy[(y - 1) * w + x] != 0)
                            || (y < h - 1 && copy[(y + 1) * w + x] != 0);
                    if (edge) p[y * w + x] = c;
                }
            }
        }

        Image image() {
            WritableImage image = new WritableImage(w, h);
            // The int array is written in ARGB form, with the canvas width as the stride between
            // rows.
            image.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), p, 0, w);
            return image;
        }

        /** Flash mask: the frame's silhouette as white. */
        Image white() {
            int[] q = new int[p.length];
            // Every painted pixel, including the outline, becomes opaque white, so the mask
            // matches the full drawn silhouette.
            for (int i = 0; i < p.length; i++) q[i] = p[i] == 0 ? 0 : 0xFFFFFFFF;
            WritableImage image = new WritableImage(w, h);
            image.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), q, 0, w);
            return image;
        }
    }
}
