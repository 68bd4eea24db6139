/*
 * Runs every AuraEffects.Kind through an emitter and records each frame's draw calls as text,
 * keeping their colours beside them. A frame must draw something, must change over time and with a
 * larger size, and must use the chosen palette colour for every call. A second test checks the id
 * lookup and the custom colour codes.
 */
package net.bravovan.velo.client.cosmetics.aura;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuraEffectsTest {

    /** Records every draw call as one line; a frame is the list of lines. */
    static final class Frame implements AuraEffects.Out {
        /**
         * calls and colours are parallel lists: index i of each belongs to the same draw call.
         */
        final List<String> calls = new ArrayList<>();
        final List<Integer> colours = new ArrayList<>();

        private void add(String call, int rgb) {
            calls.add(call);
            colours.add(rgb);
        }

        /**
         * Each kind of draw call gets its own one-letter prefix. Two frames' calls are equal only
         * with the same calls, in the same order, with the same arguments; colour is kept apart.
         */
        @Override public void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape) {
            add("s " + x + " " + y + " " + z + " " + size + " " + alpha + " " + shape, rgb);
        }
        @Override public void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape, float rot) {
            add("a " + x + " " + y + " " + z + " " + size + " " + alpha + " " + shape + " " + rot, rgb);
        }
        @Override public void quad(float[] q, int cell, int rgb, float alpha) {
            add("q " + java.util.Arrays.toString(q) + " " + cell + " " + alpha, rgb);
        }
        @Override public void panel(float x, float y, float z, float w, float h, float nx, float nz, int cell, int rgb, float alpha) {
            add("p " + x + " " + y + " " + z + " " + w + " " + h + " " + cell + " " + alpha, rgb);
        }
        @Override public void beam(float x1, float y1, float z1, float x2, float y2, float z2, float width, int rgb, float alpha) {
            add("b " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2 + " " + width + " " + alpha, rgb);
        }
    }

    /** Warms an emitter up for two seconds, then draws a frame every 1/24 s. */
    static List<Frame> frames(AuraEffects.Kind kind, AuraEffects.Settings s, int count) {
        AuraEffects.Emitter emitter = new AuraEffects.Emitter(kind);
        // 60 updates of 1/30 s make the 2 s warm-up at the origin.
        for (int i = 0; i < 60; i++) emitter.update(1f / 30, s, 0, 0, 0);
        List<Frame> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            emitter.update(1f / 24, s, 0, 0, 0);
            Frame f = new Frame();
            // Each frame is drawn after its own update, so frame i shows the state i + 1 steps of
            // 1/24 s past the warm-up.
            emitter.draw(s, 0, 0, 0, f);
            out.add(f);
        }
        return out;
    }

    @Test
    void everyAuraAnimatesAndFollowsItsSettings() {
        AuraEffects.Settings big = new AuraEffects.Settings(1.5f, 1, 1, 0);
        // The test expects colour code 3 to give PALETTE[2], one index lower than the code.
        AuraEffects.Settings gold = new AuraEffects.Settings(1, 1, 1, 3);
        for (AuraEffects.Kind kind : AuraEffects.Kind.values()) {
            List<Frame> plain = frames(kind, AuraEffects.Settings.DEFAULT, 3);
            assertFalse(plain.get(0).calls.isEmpty(), kind + " draws nothing");
            // Frames 0 and 2 are 2/24 s apart. Identical calls would mean the aura is not moving.
            assertNotEquals(plain.get(0).calls, plain.get(2).calls, kind + " stands still");
            // Compares frame 2 under the default and the big settings, both taken at the same
            // times.
            assertNotEquals(plain.get(2).calls, frames(kind, big, 3).get(2).calls, kind + " ignores size");
            // Every call must take the chosen colour, not just some of them.
            assertTrue(frames(kind, gold, 1).get(0).colours.stream().allMatch(c -> c == AuraEffects.PALETTE[2]),
                    kind + " ignores the colour");
        }
    }

    @Test
    void idsAndColourCodes() {
        assertEquals(AuraEffects.Kind.ORBIT, AuraEffects.kind("orbit"));
        // An unknown id, like null below, gives null instead of failing.
        assertNull(AuraEffects.kind("nope"));
        assertNull(AuraEffects.kind(null));
        int black = AuraEffects.custom(0);
        assertTrue(AuraEffects.isCustom(black));
        // Even black must not encode as 0 or land between 0 and RAINBOW, so a custom code cannot
        // be mistaken for one of those codes.
        assertTrue(black != 0 && (black < 0 || black > AuraEffects.RAINBOW));
        // RAINBOW itself does not count as a custom colour.
        assertFalse(AuraEffects.isCustom(AuraEffects.RAINBOW));
        // accent unwraps a custom code back to its plain RGB, here 0x123456.
        assertEquals(0x123456, AuraEffects.accent(AuraEffects.Kind.VOID,
                new AuraEffects.Settings(1, 1, 1, AuraEffects.custom(0x123456))));
    }
}
