package net.bravovan.velo.client.namestyle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NameStyleEffectsTest {

    @Test
    void lettersTakeTheStyleColoursAndEffectOverTime() {
        NameStyle wave = NameStyle.defaults().withEffect(NameStyle.Effect.WAVE).withColors(new int[] {0xFF0000, 0x0000FF});
        // At speed 1.0x the wave moves half a loop a second: red, then blue.
        assertEquals(0xFFFF0000, NameStyleEffects.color(wave, 0, 5, 0));
        assertEquals(0xFF0000FF, NameStyleEffects.color(wave, 0, 5, 1));

        NameStyle glitch = wave.withEffect(NameStyle.Effect.GLITCH);
        boolean some = false, all = true;
        for (int slot = 0; slot < 40; slot++)
            for (int i = 0; i < 20; i++) {
                boolean s = NameStyleEffects.scrambled(glitch, i, slot / 8.0);
                some |= s;
                all &= s;
                assertFalse(NameStyleEffects.scrambled(wave, i, slot / 8.0));
            }
        assertTrue(some && !all);
    }
}
