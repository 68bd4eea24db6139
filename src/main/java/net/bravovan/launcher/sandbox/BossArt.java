/*
 * Paints boss sprites procedurally and caches each finished Image. get builds a key from the part
 * name, frame number and white flag. On a miss it dispatches to one drawing method that returns a
 * MobArt.Painter, then takes either its normal image or its white version. For the three bodies
 * the frame packs two values: the pose in its last decimal digit and the rage flag as frame >= 10.
 * Each drawing method creates a painter of fixed size, paints back to front with the shared
 * four-shade palettes, and ends with an outline.
 */
package net.bravovan.launcher.sandbox;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * Procedural sprites for the bosses and their separate parts, drawn with the
 * {@link MobArt} painter and cached. Rage variants add lava accents; the white variant
 * goes through the painter's own white mask.
 */
final class BossArt {

    private BossArt() {
    }

    /**
     * Keyed by concatenating part, frame and white, so "golem" + 12 + false gives "golem12false".
     * Entries stay until clear is called.
     */
    private static final Map<String, Image> CACHE = new HashMap<>();

    /**
     * Empties the cache, so every later get draws its sprite again from scratch.
     */
    static void clear() {
        CACHE.clear();
    }

    static Image get(String part, int frame, boolean white) {
        final String key = part + frame + white;
        final Image hit = CACHE.get(key);
        if (hit != null) {
            return hit;
        }
        // For the warden, frame 13 means pose 3 (the wind-up crouch) with rage on. The sword, arm
        // and hand parts ignore frame entirely, and any part name not matched here draws the
        // herald hand.
        MobArt.Painter p = switch (part) {
            case "warden"       -> warden(frame % 10, frame >= 10);
            case "warden_sword" -> wardenSword();
            case "golem"        -> golem(frame % 10, frame >= 10);
            case "golem_arm"    -> golemArm();
            case "herald"       -> herald(frame % 10, frame >= 10);
            default             -> heraldHand();
        };
        // The white and normal renderings of the same pose are cached under separate keys, because
        // the flag is part of the key.
        final Image img = white ? p.white() : p.image();
        CACHE.put(key, img);
        return img;
    }

    // ── palettes (dark → light) ───────────────────────────────────────────────────
    private static final int[] STEEL = {0xFF221E28, 0xFF423C4A, 0xFF6E6678, 0xFFB0A8BA};
    private static final int[] DARK_STEEL = {0xFF141218, 0xFF26222C, 0xFF3A3542, 0xFF5A5466};
    private static final int[] CRIMSON = {0xFF2E080C, 0xFF5A0E18, 0xFF8E1A26, 0xFFC42E3A};
    private static final int[] BONE = {0xFF6E6656, 0xFF9A8E78, 0xFFCFC4AE, 0xFFF4EBDA};
    private static final int[] ROCK = {0xFF221A1C, 0xFF3E302E, 0xFF5E4A42, 0xFF8A725E};
    private static final int[] LAVA = {0xFF8A2A0A, 0xFFE0501E, 0xFFFFA040, 0xFFFFE6A0};
    private static final int[] ROBE = {0xFF0C0618, 0xFF1C1034, 0xFF2E1A54, 0xFF4A2E80};
    private static final int[] TRIM = {0xFF5B3BA8, 0xFF8A5AE0, 0xFFC9A8FF, 0xFFF0E6FF};
    private static final int[] GOLD = {0xFF6A4A10, 0xFFA87A20, 0xFFE0B040, 0xFFFFE8A0};

    // ── Warden (44×74) ────────────────────────────────────────────────────────────
    private static MobArt.Painter warden(int frame, boolean rage) {
        final MobArt.Painter p = new MobArt.Painter(44, 74);
        // Only frame 3 crouches: everything from the cape up shifts down 3 px, while the legs and
        // boots stay where they are.
        final int crouch = frame == 3 ? 3 : 0; // the wind-up bends the knees
        // Walk frames 1 and 2 shift the left leg by +2 and -2 px and the right leg the opposite
        // way; all other frames stand still.
        final int step = frame == 1 ? 2 : frame == 2 ? -2 : 0;
        // Cape: widens toward the hem, tattered at the bottom.
        for (int y = 18 + crouch; y < 66; y++) {
            // The half-width grows one pixel every six rows from 9 at y 18, so row 18 spans x
            // 13..31 and row 65 spans 6..38. In the crouch the cape starts at y 21, but its width
            // is still measured from 18.
            final int w = 9 + (y - 18) / 6;
            for (int x = 22 - w; x <= 22 + w; x++) {
                // Only rows 61..65 are tattered, skipping pixels where (7x + 3y) mod 5 is 0, which
                // gives a fixed scatter of holes.
                if (y > 60 && (x * 7 + y * 3) % 5 == 0) {
                    continue; // tatters
                }
                // t runs from 0 at the left edge to 1 at the right, so the left quarter gets the
                // lighter crimson and the right 30% the darkest.
                final double t = (x - (22 - w)) / (double) (2 * w);
                p.px(x, y, CRIMSON[t < .25 ? 2 : t < .7 ? 1 : 0]);
            }
        }
        // Legs, knees and boots.
        p.limb(14 + step, 50, 6, 20, STEEL);
        p.limb(24 - step, 50, 6, 20, STEEL);
        p.blob(17 + step, 56, 3.4, 2.6, STEEL, 1);
        p.blob(27 - step, 56, 3.4, 2.6, STEEL, 1);
        p.rect(12 + step, 69, 9, 4, DARK_STEEL[2]);
        p.rect(12 + step, 69, 9, 1, DARK_STEEL[3]);
        p.rect(23 - step, 69, 9, 4, DARK_STEEL[2]);
        p.rect(23 - step, 69, 9, 1, DARK_STEEL[3]);
        // Tabard.
        for (int y = 46 + crouch; y < 62; y++) {
            for (int x = 18; x < 27; x++) {
                // Three vertical bands: lightest at x 18..19, then 20..23, then darkest at 24..26.
                p.px(x, y, CRIMSON[x < 20 ? 3 : x < 24 ? 2 : 1]);
            }
        }
        p.rect(21, 48 + crouch, 3, 10, GOLD[2]); // the sash
        // Breastplate and belt.
        p.blob(22, 36 + crouch, 11, 12, STEEL, 1);
        // Dark centre ridge down the breastplate.
        p.line(22, 27 + crouch, 22, 46 + crouch, STEEL[0]);
        p.rect(13, 45 + crouch, 19, 3, DARK_STEEL[1]);
        // Bone buckle.
        p.rect(19, 44 + crouch, 7, 5, BONE[2]);
        p.px(20, 45 + crouch, BONE[0]);
        p.px(23, 45 + crouch, BONE[0]);
        p.rect(21, 47 + crouch, 3, 1, BONE[0]);
        // Pauldrons with bone spikes.
        p.blob(10, 28 + crouch, 7, 5.5, STEEL, 1);
        p.blob(34, 28 + crouch, 7, 5.5, STEEL, 1);
        for (int i = 0; i < 3; i++) {
            // Three spikes per shoulder, each a 5-px stroke leaning one pixel outward, alternating
            // between two bone shades.
            p.line(6 + i * 3, 24 + crouch, 5 + i * 3, 19 + crouch, BONE[2 + (i % 2)]);
            p.line(32 + i * 3, 24 + crouch, 33 + i * 3, 19 + crouch, BONE[2 + (i % 2)]);
        }
        // Helmet with a dark visor slit and horns.
        p.blob(22, 17 + crouch, 8, 9, STEEL, 1);
        p.rect(15, 18 + crouch, 15, 8, STEEL[2]);
        p.rect(15, 18 + crouch, 1, 8, STEEL[3]);
        p.rect(29, 18 + crouch, 1, 8, STEEL[1]);
        // The visor is a 13-px dark bar over three rows plus a 3-px slit below it, giving a T
        // shape.
        p.rect(16, 18 + crouch, 13, 3, 0xFF0A0608);
        p.rect(21, 21 + crouch, 3, 5, 0xFF0A0608);
        for (int i = 0; i < 9; i++) {
            // Each horn rises nine rows from y 12 and leans one pixel outward every two rows. The
            // top four rows take the lightest bone.
            p.px(13 - i / 2, 12 + crouch - i, BONE[i < 5 ? 2 : 3]);
            // A companion pixel one step inward, in a darker bone, shades the horn's inner edge.
            p.px(14 - i / 2, 12 + crouch - i, BONE[1]);
            p.px(31 + i / 2, 12 + crouch - i, BONE[i < 5 ? 2 : 3]);
            p.px(30 + i / 2, 12 + crouch - i, BONE[1]);
        }
        if (rage) {
            for (int x = 6; x < 39; x++) {
                for (int y = 58; y < 66; y++) {
                    // Tests p.p at index y * p.w + x, so lava flecks only replace nonzero entries
                    // in the lower cape and leg band. They land only where (13x + 7y) mod 6 is 0,
                    // with the shade chosen by (x + y) mod 3.
                    if (p.p[y * p.w + x] != 0 && (x * 13 + y * 7) % 6 == 0) {
                        p.px(x, y, LAVA[1 + ((x + y) % 3)]);
                    }
                }
            }
            for (int i = 5; i < 9; i++) {
                // Recolours the same horn pixels drawn above for i 5..8, so the upper horn glows.
                p.px(13 - i / 2, 12 + crouch - i, LAVA[2]);
                p.px(31 + i / 2, 12 + crouch - i, LAVA[2]);
            }
            for (int i = 0; i < 3; i++) {
                // These points are the top endpoints of the shoulder spike strokes, so each spike
                // tip glows.
                p.px(5 + i * 3, 19 + crouch, LAVA[3]);
                p.px(33 + i * 3, 19 + crouch, LAVA[3]);
            }
        }
        // Comes last so the outline follows the final silhouette, rage accents included.
        p.outline(0xFF060406);
        return p;
    }

    private static MobArt.Painter wardenSword() {
        final MobArt.Painter p = new MobArt.Painter(12, 46);
        // Grip, pommel and crossguard.
        p.limb(5, 0, 3, 9, DARK_STEEL);
        p.rect(4, 0, 5, 2, GOLD[2]);
        p.rect(0, 9, 13, 3, GOLD[1]);
        p.rect(0, 9, 13, 1, GOLD[3]);
        // Blade tapering to the point.
        for (int y = 12; y < 44; y++) {
            // Full width 5 down to y 38, then narrowing one pixel per row (y 40 is 4 wide, y 43 is
            // 1) to the point.
            final int w = y > 38 ? 44 - y : 5;
            // Centres each row near x 6: width 5 covers 4..8, width 1 covers only 6.
            for (int x = 6 - w / 2; x < 6 - w / 2 + w; x++) {
                // A dark centre ridge with a light left face and a mid-tone right face.
                p.px(x, y, x == 6 ? BONE[1] : x < 6 ? BONE[3] : BONE[2]);
            }
        }
        // Six dots at y 14, 18, ..., 34 along the ridge.
        for (int y = 14; y < 36; y += 4) {
            p.px(6, y, CRIMSON[3]); // dried blood
        }
        p.outline(0xFF060406);
        return p;
    }

    // ── Golem (56×84) ─────────────────────────────────────────────────────────────
    private static MobArt.Painter golem(int frame, boolean rage) {
        final MobArt.Painter p = new MobArt.Painter(56, 84);
        final int step = frame == 1 ? 2 : frame == 2 ? -2 : 0;
        // Legs: two broad pillars.
        p.blob(18 + step, 72, 8, 10, ROCK, 1);
        p.blob(38 - step, 72, 8, 10, ROCK, 1);
        // Body: a monolithic torso.
        p.blob(28, 46, 22, 24, ROCK, 1);
        // Cracks molten in the idle glow, brighter in the rage.
        final int lv = rage ? 2 : 1;
        final int[][] veins = {{12, 38, 18, 48}, {18, 48, 16, 60}, {40, 34, 44, 44}, {44, 44, 38, 58}, {24, 62, 30, 68}, {34, 26, 30, 32}};
        for (final int[] v : veins) {
            p.line(v[0], v[1], v[2], v[3], LAVA[lv]);
            // A second stroke one pixel to the right gives each vein a brighter edge.
            p.line(v[0] + 1, v[1], v[2] + 1, v[3], LAVA[rage ? 3 : 2]);
        }
        if (rage) {
            // Rage adds six more cracks, each doubled one pixel lower instead of to the right.
            for (final int[] v : new int[][] {{8, 52, 14, 64}, {46, 50, 42, 66}, {20, 30, 26, 36}, {36, 60, 40, 70}, {10, 44, 6, 50}, {48, 40, 52, 46}}) {
                p.line(v[0], v[1], v[2], v[3], LAVA[2]);
                p.line(v[0], v[1] + 1, v[2], v[3] + 1, LAVA[3]);
            }
        }
        // The dark core.
        p.blob(28, 44, 8, 7, new int[] {0xFF1A0A06, 0xFF2A1208, 0xFF3A1A0A, 0xFF4A220E}, 1);
        p.rect(21, 37, 15, 2, DARK_STEEL[2]); // banding
        p.rect(21, 51, 15, 2, DARK_STEEL[2]);
        // Five bars at x 22, 25, 28, 31 and 34 between the two bands form a grille over the core.
        for (int x = 22; x < 36; x += 3) {
            p.rect(x, 39, 1, 12, DARK_STEEL[1]);
        }
        // Low, heavy head with glowing eyes.
        p.blob(28, 18, 9, 8, ROCK, 1);
        p.rect(20, 14, 17, 3, ROCK[0]);
        p.rect(22, 18, 4, 2, LAVA[3]); // eyes
        p.rect(31, 18, 4, 2, LAVA[3]);
        // The mouth seam is dim while idle and brightest in rage.
        p.rect(24, 23, 9, 1, LAVA[rage ? 3 : 1]); // the mouth seam
        if (rage) {
            p.line(22, 10, 26, 16, LAVA[2]);
            p.line(34, 10, 31, 15, LAVA[2]);
        }
        // Shoulders; the arms are a separate part.
        p.blob(8, 30, 8, 7, ROCK, 1);
        p.blob(48, 30, 8, 7, ROCK, 1);
        p.outline(0xFF0A0606);
        return p;
    }

    private static MobArt.Painter golemArm() {
        final MobArt.Painter p = new MobArt.Painter(18, 34);
        // The upper arm hangs from the top row and ends in a fist blob centred at y 26.
        p.limb(5, 0, 8, 20, ROCK);
        p.line(8, 4, 9, 16, LAVA[1]); // the seam glow
        p.blob(9, 26, 8.5, 7.5, ROCK, 1);
        p.line(4, 25, 13, 25, ROCK[0]); // knuckle grooves
        p.line(4, 28, 13, 28, ROCK[0]);
        p.px(6, 22, LAVA[2]);
        p.outline(0xFF0A0606);
        return p;
    }

    // ── Herald (50×68) ────────────────────────────────────────────────────────────
    private static MobArt.Painter herald(int frame, boolean rage) {
        final MobArt.Painter p = new MobArt.Painter(50, 68);
        // In rage the whole trim set switches to a red palette, while the robe colours stay the
        // same.
        final int[] trim = rage ? new int[] {0xFF8A1218, 0xFFD7262D, 0xFFFF6B70, 0xFFFFD0D4} : TRIM;
        // Tattered robe with depth shading and a slow wind sway along the hem.
        for (int y = 18; y < 64; y++) {
            // The half-width grows from 6 at y 18 to 16 at y 63 in integer steps of 11/46 per row.
            final int half = 6 + (y - 18) * 11 / 46;
            // Adding frame times pi flips the sine's sign between even and odd frames, so the robe
            // sways one way and then mirrored, up to 1.5 px.
            final double wave = Math.sin(y * .4 + frame * Math.PI) * 1.5;
            for (int x = (int) (25 - half + wave); x <= (int) (25 + half + wave); x++) {
                // Tatter holes below y 56 shift two columns per frame, so the ragged hem moves
                // with the animation.
                if (y > 56 && (x + frame * 2 + y) % 4 == 0) {
                    continue;
                }
                // t is measured from the swayed left edge, so the shading moves with the sway. The
                // left fifth is lightest and anything beyond 85% is darkest.
                final double t = (x - (25 - half + wave)) / (2 * half);
                p.px(x, y, ROBE[t < .2 ? 3 : t < .5 ? 2 : t < .85 ? 1 : 0]);
            }
        }
        // The seamed front panel and a marching lining.
        for (int y = 22; y < 60; y++) {
            p.px(24, y, trim[1]);
            p.px(26, y, trim[2]);
        }
        for (int x = 12; x < 39; x += 2) {
            // Dots every second pixel at y 55: frame 0 uses even columns and every other frame odd
            // ones, so the lining appears to march.
            p.px(x + (frame == 0 ? 0 : 1), 55, trim[2]);
        }
        for (final int[] rune : new int[][] {{18, 32}, {32, 36}, {20, 44}, {30, 48}}) {
            // Each sigil is a bright dot with two dimmer pixels diagonally below it.
            p.px(rune[0], rune[1], trim[3]); // the rune sigils
            p.px(rune[0] + 1, rune[1] + 1, trim[1]);
            p.px(rune[0] - 1, rune[1] + 1, trim[1]);
        }
        // The floating hands are a separate part; a simple collar fringe:
        for (int i = 0; i < 7; i++) {
            final int x = 15 + i * 3;
            // Seven strands at x 15, 18, ..., 33. Each ends one pixel left or right by parity, and
            // its top sits 0 to 2 px lower depending on i mod 3.
            p.line(x, 20, x - 1 + (i % 2) * 2, 15 - (i % 3), trim[i % 2 == 0 ? 2 : 1]);
        }
        // Hood with a dark void inside and a pointed peak.
        p.blob(25, 12, 9, 10, ROBE, 1);
        // A smaller near-black blob inside the hood forms the dark void.
        p.blob(25, 13, 6, 7, new int[] {0xFF020104, 0xFF06040C, 0xFF0A0614, 0xFF0E0A1C}, 1);
        // Together with the next stroke this meets at (25, 1) to make the hood's peak.
        p.line(16, 6, 25, 1, trim[2]);
        p.line(34, 6, 25, 1, trim[1]);
        p.outline(0xFF04020A);
        return p;
    }

    private static MobArt.Painter heraldHand() {
        final MobArt.Painter p = new MobArt.Painter(14, 14);
        p.blob(7, 7, 4.5, 4, ROBE, 1);
        for (int i = 0; i < 4; i++) {
            // Four fingers at x 4, 6, 8 and 10, each leaning one pixel left as it runs from y 10
            // to 13.
            p.line(4 + i * 2, 10, 3 + i * 2, 13, TRIM[2]); // reaching fingers
        }
        p.px(6, 5, TRIM[3]);
        p.outline(0xFF04020A);
        return p;
    }
}
