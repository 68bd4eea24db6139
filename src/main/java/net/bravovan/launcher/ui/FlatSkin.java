package net.bravovan.launcher.ui;

import java.io.ByteArrayInputStream;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;

/**
 * Minecraft skin to a flat 16x32 front or back render, as an FX
 * {@link Image}. Handles the 64x64 layout and the legacy 64x32 layout, where
 * the left arm and leg are mirrored from the right ones.
 */
public final class FlatSkin {
    private FlatSkin() {
    }

    /**
     * Render the front (or the back when {@code back}) of a skin PNG as a
     * {@code 16*scale x 32*scale} image, or null if the image fails to decode
     * or is smaller than 64x32.
     */
    public static Image render(byte[] png, boolean slim, boolean back, int scale) {
        Image skin = new Image(new ByteArrayInputStream(png));
        if (skin.isError() || skin.getWidth() < 64 || skin.getHeight() < 32) {
            return null;
        }
        int sw = (int) skin.getWidth();
        int sh = (int) skin.getHeight();
        // HD skins scale whole layouts; for example, 128 px wide gives 2 source pixels per skin
        // pixel.
        int unit = sw / 64; // source pixels per skin pixel
        // Layouts with height half the width (64x32, 128x64) have no second-layer limbs and no
        // left arm or leg.
        boolean legacy = sh * 2 == sw;
        PixelReader r = skin.getPixelReader();
        int[] src = new int[sw * sh];
        r.getPixels(0, 0, sw, sh, PixelFormat.getIntArgbInstance(), src, 0, sw);

        int[] out = new int[16 * 32];
        int arm = slim ? 3 : 4; // arm width
        if (!back) {
            part(src, sw, unit, 8, 8, 40, 8, 8, 8, out, 4, 0, false);     // head + hat
            part(src, sw, unit, 20, 20, 20, 36, 8, 12, out, 4, 8, false); // body + jacket
            // Placed at 4 - arm so the arm touches the body at column 4; a slim arm leaves column
            // 0 empty.
            part(src, sw, unit, 44, 20, 44, 36, arm, 12, out, 4 - arm, 8, false); // right arm + sleeve
            if (legacy) {
                part(src, sw, unit, 44, 20, -1, -1, arm, 12, out, 12, 8, true); // left arm mirrored from the right
                part(src, sw, unit, 4, 20, -1, -1, 4, 12, out, 8, 20, true);    // left leg mirrored from the right
            } else {
                part(src, sw, unit, 36, 52, 52, 52, arm, 12, out, 12, 8, false); // left arm + sleeve
                part(src, sw, unit, 20, 52, 4, 52, 4, 12, out, 8, 20, false);    // left leg + pants
            }
            part(src, sw, unit, 4, 20, 4, 36, 4, 12, out, 4, 20, false); // right leg + pants
        } else {
            part(src, sw, unit, 24, 8, 56, 8, 8, 8, out, 4, 0, false);     // head back + hat back
            part(src, sw, unit, 32, 20, 32, 36, 8, 12, out, 4, 8, false); // body back
            // The back face follows the 4-wide side face: 44 + arm + 4 gives 52 for classic arms
            // and 51 for slim ones.
            int armBack = slim ? 51 : 52;
            part(src, sw, unit, armBack, 20, armBack, 36, arm, 12, out, 12, 8, false); // right arm back
            if (legacy) {
                part(src, sw, unit, armBack, 20, -1, -1, arm, 12, out, 4 - arm, 8, true); // mirrored left
                part(src, sw, unit, 12, 20, -1, -1, 4, 12, out, 4, 20, true);
            } else {
                // Same rule for the left arm at 36: 36 + arm + 4. Its sleeve sits 16 columns to
                // the right.
                int leftArmBack = slim ? 43 : 44;
                part(src, sw, unit, leftArmBack, 52, leftArmBack + 16, 52, arm, 12, out, 4 - arm, 8, false);
                part(src, sw, unit, 28, 52, 12, 52, 4, 12, out, 4, 20, false);
            }
            part(src, sw, unit, 12, 20, 12, 36, 4, 12, out, 8, 20, false); // right leg back
        }

        // Nearest-neighbour scale: flat pixel art stays crisp at any zoom
        int[] scaled = new int[16 * scale * 32 * scale];
        int width = 16 * scale;
        for (int y = 0; y < 32 * scale; y++) {
            int row = (y / scale) * 16;
            for (int x = 0; x < width; x++) {
                scaled[y * width + x] = out[row + x / scale];
            }
        }
        WritableImage image = new WritableImage(width, 32 * scale);
        image.getPixelWriter().setPixels(0, 0, width, 32 * scale,
            PixelFormat.getIntArgbPreInstance(), premultiply(scaled), 0, width);
        return image;
    }

    /**
     * Copy one skin rect into the 16-pixel-wide output at (dx, dy). Pass 0
     * copies the base rect at (bx, by) as opaque, pass 1 alpha-blends the
     * overlay rect at (ox, oy) on top; a negative ox skips the overlay.
     * {@code scale} is source pixels per skin pixel, {@code mirror} flips the
     * rect horizontally.
     */
    private static void part(int[] src, int sw, int scale, int bx, int by, int ox, int oy,
                             int w, int h, int[] out, int dx, int dy, boolean mirror) {
        for (int pass = 0; pass < 2; pass++) {
            int sx0 = pass == 0 ? bx : ox;
            int sy0 = pass == 0 ? by : oy;
            if (sx0 < 0) {
                continue; // no overlay: legacy layout
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Mirroring reads source columns right to left. Here scale means source pixels
                    // per skin pixel.
                    int sx = (sx0 + (mirror ? (w - 1 - x) : x)) * scale;
                    int sy = (sy0 + y) * scale;
                    int index = sy * sw + sx;
                    // Reads outside the source leave the output pixel unchanged (transparent if
                    // nothing drew there).
                    if (index < 0 || index >= src.length) {
                        continue;
                    }
                    int argb = src[index];
                    int alpha = argb >>> 24;
                    if (pass == 0) {
                        // Base layers are drawn fully opaque whatever alpha the file stores.
                        out[(dy + y) * 16 + dx + x] = argb | 0xff000000; // base is opaque
                    } else if (alpha > 0) {
                        out[(dy + y) * 16 + dx + x] = blend(out[(dy + y) * 16 + dx + x], argb);
                    }
                }
            }
        }
    }

    private static int blend(int under, int over) {
        int a = over >>> 24;
        if (a >= 255) {
            return over;
        }
        // Straight alpha blend over an opaque base. For example, a=128 gives (over*128 +
        // under*127) / 255, and the result is opaque.
        int r = (((over >> 16) & 0xff) * a + ((under >> 16) & 0xff) * (255 - a)) / 255;
        int g = (((over >> 8) & 0xff) * a + ((under >> 8) & 0xff) * (255 - a)) / 255;
        int b = ((over & 0xff) * a + (under & 0xff) * (255 - a)) / 255;
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** Convert ARGB pixels to premultiplied ARGB for the ARGB-pre pixel writer. */
    private static int[] premultiply(int[] argb) {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int a = argb[i] >>> 24;
            if (a == 255) {
                out[i] = argb[i];
            } else if (a == 0) {
                out[i] = 0;
            } else {
                // For example, a=128 and r=200 give 200*128/255 = 100.
                int r = ((argb[i] >> 16) & 0xff) * a / 255;
                int g = ((argb[i] >> 8) & 0xff) * a / 255;
                int b = (argb[i] & 0xff) * a / 255;
                out[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }
}
