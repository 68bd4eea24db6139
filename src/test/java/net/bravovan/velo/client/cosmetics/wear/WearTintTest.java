package net.bravovan.velo.client.cosmetics.wear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WearTintTest {

    @Test
    void presetRecoloursOnlyTheMaskedPixels() {
        int code = WearTint.ofRgb(WearTint.PRESETS[0]);
        int[] pixels = {0xFF808080, 0x80808080};
        WearTint.colorize(pixels, new int[] {255, 0}, WearTint.rgb(code));
        int preset = WearTint.PRESETS[0];
        for (int shift = 16; shift >= 0; shift -= 8)
            assertEquals(preset >> shift & 0xFF, pixels[0] >> shift & 0xFF, 2);
        assertEquals(0xFF, pixels[0] >>> 24);
        assertEquals(0x80808080, pixels[1]);
    }

    @Test
    void blackIsATintButZeroAndBareRgbAreNot() {
        assertTrue(WearTint.valid(WearTint.ofRgb(0)));
        assertEquals(0, WearTint.rgb(WearTint.ofRgb(0)));
        assertFalse(WearTint.valid(0));
        assertEquals(-1, WearTint.rgb(0x123456));
    }
}
