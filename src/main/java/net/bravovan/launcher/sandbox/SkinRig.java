package net.bravovan.launcher.sandbox;

import java.io.ByteArrayInputStream;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

/**
 * A paper-doll built from the player's skin PNG: every limb, the torso and the head are pre-cropped
 * JavaFX {@link Image}s with their overlay layer composited in, drawn at runtime with
 * {@link GraphicsContext#drawImage} on rotated, scaled transforms.
 */
final class SkinRig {
    /** Side-view parts, indexed {@code [0] facing +x, [1] facing -x}. */
    final Image[] head = new Image[2], body = new Image[2], arm = new Image[2], leg = new Image[2];
    /** The arm/leg on the <em>far</em> side of the body, darkened and drawn behind the torso. */
    final Image[] armFar = new Image[2], legFar = new Image[2];
    /** Flat 16x32 forward-facing portrait. */
    final Image front;
    /** The head-only portrait (hat layer included). */
    final Image face;
    /** The torso alone (8x8). */
    final Image shirt;
    /** The legs alone (8x8 footprint: left leg beside right leg, overlay layer baked in). */
    final Image pants;

    /**
     * Pixel readers below address a 64-wide skin. Legacy means a 64x32 skin with no overlays or
     * left-limb regions. Slim only narrows the arms from 4 to 3 px.
     */
    private SkinRig(PixelReader r, boolean legacy, boolean slim) {
        int aw = slim ? 3 : 4; // slim arms are 3px wide
        // Each side-view piece is a cel with its overlay (jacket/sleeve/pant-leg/hat) composited on top.
        // Legacy 64x32 skins have no overlay, so those arguments are -1 for parts/regions absent there.
        head[0] = part(r, 0, 8, 8, 8, 32, 8, false);
        head[1] = part(r, 16, 8, 8, 8, 48, 8, false);
        body[0] = part(r, 16, 20, 4, 12, legacy ? -1 : 16, 36, false);
        body[1] = part(r, 28, 20, 4, 12, legacy ? -1 : 28, 36, false);
        arm[0] = part(r, 40, 20, 4, 12, legacy ? -1 : 40, 36, false);
        leg[0] = part(r, 0, 20, 4, 12, legacy ? -1 : 0, 36, false);
        // The -x arm/leg come from the separate left-limb regions; 64x32 skins have none, so reuse the
        // right side mirrored.
        if (legacy) {
            arm[1] = part(r, 40, 20, 4, 12, -1, 0, true);
            leg[1] = part(r, 0, 20, 4, 12, -1, 0, true);
        } else {
            // The left-limb regions shift with arm width: the -x face starts at 36 + aw (40
            // classic, 39 slim) and its sleeve at 52 + aw.
            arm[1] = part(r, 36 + aw, 52, 4, 12, 52 + aw, 52, false);
            leg[1] = part(r, 24, 52, 4, 12, 8, 52, false);
        }
        for (int f = 0; f < 2; f++) {
            // The far limb for one facing reuses the opposite facing's texture, shaded by 0.62 so
            // it reads as behind the torso.
            armFar[f] = darker(arm[1 - f]);
            legFar[f] = darker(leg[1 - f]);
        }
        // Forward portrait, 16 wide x 32 tall: head over torso and arms over [right leg | left leg].
        WritableImage composed = new WritableImage(16, 32);
        blit(composed, part(r, 8, 8, 8, 8, 40, 8, false), 4, 0);
        blit(composed, part(r, 20, 20, 8, 12, legacy ? -1 : 20, 36, false), 4, 8);
        // The right arm sits flush against the torso at x = 4: a 4px arm fills columns 0-3, a slim
        // one 1-3, leaving column 0 transparent.
        blit(composed, part(r, 44, 20, aw, 12, legacy ? -1 : 44, 36, false), 4 - aw, 8);
        // The left arm starts at column 12, so a slim arm leaves column 15 transparent.
        blit(composed, legacy ? part(r, 44, 20, aw, 12, -1, 0, true) : part(r, 36, 52, aw, 12, 52, 52, false), 12, 8);
        blit(composed, part(r, 4, 20, 4, 12, legacy ? -1 : 4, 36, false), 4, 20);
        blit(composed, legacy ? part(r, 4, 20, 4, 12, -1, 0, true) : part(r, 20, 52, 4, 12, 4, 52, false), 8, 20);
        front = composed;
        // Portrait crops: the face with the hat composited on top...
        face = part(r, 8, 8, 8, 8, 40, 8, false);
        // ...the upper torso...
        shirt = part(r, 20, 20, 8, 8, legacy ? -1 : 20, 36, false);
        // ...and the legs (left leg beside right leg) with their pant overlays composited on top.
        WritableImage legs = new WritableImage(8, 8);
        blit(legs, part(r, 4, 24, 4, 8, legacy ? -1 : 4, 40, false), 0, 0);
        blit(legs, legacy ? part(r, 4, 24, 4, 8, -1, 0, true) : part(r, 20, 56, 4, 8, 4, 56, false), 4, 0);
        pants = legs;
    }

    static SkinRig from(byte[] png, boolean slim) {
        try {
            if (png != null) {
                Image src = new Image(new ByteArrayInputStream(png));
                // Only 64x64 and 64x32 images are accepted. Anything else, a decode error or a
                // thrown exception falls through to the placeholder.
                if (!src.isError() && src.getWidth() == 64 && (src.getHeight() == 64 || src.getHeight() == 32))
                    return new SkinRig(src.getPixelReader(), src.getHeight() == 32, slim);
            }
        } catch (Exception ignored) {
        }
        // Last resort: build from a generated placeholder skin.
        return new SkinRig(fallback().getPixelReader(), false, false);
    }

    private static WritableImage fallback() {
        WritableImage img = new WritableImage(64, 64);
        PixelWriter w = img.getPixelWriter();
        // Clearing everything to 0 leaves every overlay region fully transparent, so part()
        // composites nothing over the base.
        fill(w, 0, 0, 64, 64, 0);
        fill(w, 0, 0, 32, 16, 0xFF2A2224); // head
        fill(w, 8, 8, 8, 8, 0xFFC99A7C);   // face
        fill(w, 9, 11, 2, 1, 0xFF201818);
        fill(w, 13, 11, 2, 1, 0xFF201818);
        fill(w, 10, 14, 4, 1, 0xFF8A5A4A);
        fill(w, 16, 16, 24, 16, 0xFF2A2224); // body
        fill(w, 23, 20, 2, 12, 0xFFD7262D);  // stripe
        fill(w, 40, 16, 16, 16, 0xFF2A2224);
        fill(w, 40, 30, 16, 2, 0xFFC99A7C);  // hands
        fill(w, 32, 48, 16, 16, 0xFF2A2224);
        fill(w, 32, 62, 16, 2, 0xFFC99A7C);
        fill(w, 0, 16, 16, 16, 0xFF3A3540);   // legs
        fill(w, 0, 30, 16, 2, 0xFF17131A);    // shoes
        fill(w, 16, 48, 16, 16, 0xFF3A3540);
        fill(w, 16, 62, 16, 2, 0xFF17131A);
        return img;
    }

    private static void fill(PixelWriter w, int x, int y, int width, int height, int argb) {
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                w.setArgb(i, j, argb);
            }
        }
    }

    /**
     * A {@code sw x sh} cutout at cel {@code (sx,sy)}, with the overlay {@code (ox,oy)} composited on top
     * when {@code ox >= 0}, mirrored horizontally if {@code mirror}. Base and overlay are mirrored per
     * texel before compositing, so both stay aligned.
     */
    private static Image part(PixelReader r, int sx, int sy, int sw, int sh, int ox, int oy, boolean mirror) {
        WritableImage out = new WritableImage(sw, sh);
        PixelWriter w = out.getPixelWriter();
        for (int j = 0; j < sh; j++) {
            for (int i = 0; i < sw; i++) {
                int px = mirror ? sx + sw - 1 - i : sx + i;
                // The base is forced opaque, so a transparent base texel keeps its RGB and shows
                // as a solid colour.
                int c = r.getArgb(px, sy + j) | 0xFF000000;
                if (ox >= 0) {
                    // The overlay index is mirrored the same way as the base, so each overlay
                    // texel stays over its base texel.
                    int over = r.getArgb(mirror ? ox + sw - 1 - i : ox + i, oy + j);
                    int oa = over >>> 24;
                    // Texels with alpha 0 are skipped. Alpha 128 blends at about 0.502.
                    if (oa > 0) c = blend(c, over, oa / 255.0);
                }
                w.setArgb(i, j, c);
            }
        }
        return out;
    }

    /** Source-over blend of an overlay texel over an opaque base texel. */
    private static int blend(int base, int over, double a) {
        // Channels are truncated, not rounded. Base 200 under overlay 100 at a = 0.5 gives 150. At
        // a = 0.3 it gives 170.
        int r = (int) ((base >> 16 & 0xFF) * (1 - a) + (over >> 16 & 0xFF) * a);
        int g = (int) ((base >> 8 & 0xFF) * (1 - a) + (over >> 8 & 0xFF) * a);
        int b = (int) ((base & 0xFF) * (1 - a) + (over & 0xFF) * a);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static Image darker(Image src) {
        int w = (int) src.getWidth(), h = (int) src.getHeight();
        WritableImage out = new WritableImage(w, h);
        PixelReader r = src.getPixelReader();
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                out.getPixelWriter().setArgb(i, j, Items.shade(r.getArgb(i, j), 0.62));
            }
        }
        return out;
    }

    /**
     * There is no bounds check: each piece must fit inside dst at (x, y).
     */
    private static void blit(WritableImage dst, Image piece, int x, int y) {
        PixelReader r = piece.getPixelReader();
        for (int j = 0; j < piece.getHeight(); j++) {
            for (int i = 0; i < piece.getWidth(); i++) {
                dst.getPixelWriter().setArgb(x + i, y + j, r.getArgb(i, j));
            }
        }
    }

    /**
     * Draws the side-view character anchored at {@code (x, y)}, facing by the sign of {@code facing} and
     * squashed horizontally by {@code turn}; limbs swing by the given angles and {@code held}, if any,
     * hangs from the front hand.
     */
    void drawSide(GraphicsContext g, double x, double y, double s, int facing, double legSwing, double armSwing,
                  double frontArm, double headTilt, double turn, Image held, double heldAngle) {
        // Any facing that is not positive selects the -x textures.
        int f = facing > 0 ? 0 : 1;
        g.save();
        g.translate(x, y);
        // Flip by facing and narrow by the turn amount.
        g.scale(facing * Math.max(0.05, turn), 1);
        // On a flipped canvas, drawPart flips each texture back. The figure is mirrored in place
        // but its textures read as drawn.
        double mirror = facing > 0 ? 1 : -1;
        // Far limbs first, then the near leg, torso, head and near arm on top.
        limb(g, armFar[f], 0, -22 * s, s, -armSwing, mirror);
        limb(g, legFar[f], 0, -12 * s, s, -legSwing, mirror);
        limb(g, leg[f], 0, -12 * s, s, legSwing, mirror);
        drawPart(g, body[f], -2 * s, -24 * s, 4 * s, 12 * s, mirror);
        g.save();
        // The head pivots at the neck (24 texels up) and the near arm at the shoulder (22 up).
        // Offsets are in texels times s.
        g.translate(0, -24 * s);
        g.rotate(headTilt);
        drawPart(g, head[f], -4 * s, -8 * s, 8 * s, 8 * s, mirror);
        g.restore();
        g.save();
        g.translate(0, -22 * s);
        // A non-zero frontArm replaces the walking swing, for poses such as holding something out.
        g.rotate(frontArm != 0 ? frontArm : armSwing);
        // The held item hangs from the hand, drawn beneath the near arm.
        if (held != null) {
            g.save();
            g.translate(1 * s, 9 * s);
            g.rotate(heldAngle);
            // The item is drawn before the near arm so the hand covers its grip.
            g.drawImage(held, -2 * s, -13 * s, 14 * s, 14 * s);
            g.restore();
        }
        drawPart(g, arm[f], -2 * s, -2 * s, 4 * s, 12 * s, mirror);
        g.restore();
        g.restore();
    }

    private static void limb(GraphicsContext g, Image texture, double ax, double ay, double s, double angle, double mirror) {
        g.save();
        g.translate(ax, ay);
        g.rotate(angle);
        drawPart(g, texture, -2 * s, -2 * s, 4 * s, 12 * s, mirror);
        g.restore();
    }

    /** Draws a part, mirrored through a negative destination width when {@code mirror} is not positive. */
    private static void drawPart(GraphicsContext g, Image t, double x, double y, double w, double h, double mirror) {
        if (mirror > 0) {
            g.drawImage(t, x, y, w, h);
        } else {
            // A negative destination width flips the whole source image inside the box x .. x + w.
            g.drawImage(t, 0, 0, t.getWidth(), t.getHeight(), x + w, y, -w, h);
        }
    }

    /** The full body facing the camera, centered on {@code x} with feet at {@code y}. */
    void drawFront(GraphicsContext g, double x, double y, double s, double turn) {
        // Same 0.05 floor as drawSide, so the portrait never collapses to zero width.
        double w = 16 * s * Math.max(0.05, turn);
        g.drawImage(front, x - w / 2, y - 32 * s, w, 32 * s);
    }
}
