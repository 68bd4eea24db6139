/*
 * Packs bodywear tints into marked int codes, checks and unpacks them, and recolours ARGB pixels
 * with an overlay blend weighted by a per-pixel mask. A stored code goes through rgb(), and the
 * result, a tint or -1, goes to colorize().
 */
package net.bravovan.velo.client.cosmetics.wear;

/**
 * Bodywear tint codes and recolouring. A code is 0x01RRGGBB: the marker byte keeps it positive
 * and non-zero even for black, so 0 can mean "the art as drawn".
 */
public final class WearTint {

    private WearTint() {}

    /**
     * valid() needs the whole top byte to equal this, so 0 and codes with any other high bits set
     * are never tints.
     */
    private static final int MARK = 0x01000000;

    public static final int[] PRESETS = {
        0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x00ACC1, 0x1E88E5,
        0x5E35B1, 0xD81B60, 0x6D4C41, 0xFFFFFF, 0x9E9E9E, 0x212121
    };

    public static final String[] PRESET_NAMES = {
        "Red", "Orange", "Yellow", "Green", "Cyan", "Blue",
        "Purple", "Pink", "Brown", "White", "Grey", "Black"
    };

    public static boolean valid(int code) {
        return (code & 0xFF000000) == MARK;
    }

    /** The code's 0xRRGGBB, or -1 when the code is no tint. */
    public static int rgb(int code) {
        return valid(code) ? code & 0xFFFFFF : -1;
    }

    public static int ofRgb(int rgb) {
        // & binds before |, so only rgb's low 24 bits are kept; black gives 0x01000000, which
        // still passes valid().
        return MARK | rgb & 0xFFFFFF;
    }

    /**
     * Recolours ARGB pixels in place where the mask (0..255 a pixel) allows. The tint is laid
     * over each pixel's brightness, so mid grey becomes the tint and shading stays. A negative
     * rgb leaves the pixels alone; alpha is always kept.
     */
    public static void colorize(int[] argb, int[] mask, int rgb) {
        if (rgb < 0) return;
        for (int i = 0; i < argb.length; i++) {
            final int m = mask[i];
            if (m <= 0) continue;
            final int p = argb[i];
            final float light = ((p >> 16 & 0xFF) * 0.299f + (p >> 8 & 0xFF) * 0.587f + (p & 0xFF) * 0.114f) / 255f;
            int out = p & 0xFF000000;
            for (int shift = 16; shift >= 0; shift -= 8) {
                final float t = (rgb >> shift & 0xFF) / 255f;
                // Overlay blend: at light 0.5 both branches give t, so mid grey takes the tint
                // exactly, while light 0 stays 0 and light 1 stays 255.
                final float over = light < 0.5f ? 2 * light * t : 1 - 2 * (1 - light) * (1 - t);
                final int was = p >> shift & 0xFF;
                // Moves the channel from its old value toward the overlay by m/255, with masks
                // above 255 counting as full; m 128 goes about halfway.
                final int c = Math.round(was + (over * 255 - was) * Math.min(255, m) / 255f);
                out |= Math.max(0, Math.min(255, c)) << shift;
            }
            argb[i] = out;
        }
    }
}
