/*
 * Plays every KillFxEffects.Kind as a Burst at 30 updates a second with colour code 6. At its
 * highlight a burst must draw only in PALETTE[5]; it must end within one step of its duration and
 * draw nothing afterwards. accent must follow both the palette and custom colour codes. Count
 * keeps only each call's colour.
 */
package net.bravovan.velo.client.cosmetics.killfx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.bravovan.velo.client.cosmetics.aura.AuraEffects;

class KillFxEffectsTest {

    /** Counts draw calls and keeps their colours. */
    static final class Count implements AuraEffects.Out {
        final List<Integer> colours = new ArrayList<>();

        @Override public void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape) { colours.add(rgb); }
        @Override public void sprite(float x, float y, float z, float size, int rgb, float alpha, int shape, float rot) { colours.add(rgb); }
        @Override public void quad(float[] q, int cell, int rgb, float alpha) { colours.add(rgb); }
        @Override public void panel(float x, float y, float z, float w, float h, float nx, float nz, int cell, int rgb, float alpha) { colours.add(rgb); }
        @Override public void beam(float x1, float y1, float z1, float x2, float y2, float z2, float width, int rgb, float alpha) { colours.add(rgb); }
    }

    @Test
    void aBurstPlaysOutAndEndsAfterItsDuration() {
        // The asserts expect colour code 6 to give PALETTE[5].
        AuraEffects.Settings cyan = new AuraEffects.Settings(1, 1, 1, 6);
        for (KillFxEffects.Kind kind : KillFxEffects.Kind.values()) {
            var burst = new KillFxEffects.Burst(kind, 7).facing(0.4, -0.9);
            float duration = KillFxEffects.duration(kind);
            // A highlight after the end could never be reached inside the loop, so this is checked
            // first.
            assertTrue(KillFxEffects.highlight(kind) < duration, kind + " highlight after its end");
            int frames = 0;
            while (!burst.done()) {
                burst.update(1f / 30, cyan);
                // The highlight update is the highlight time times 30, rounded; for example, 0.5 s
                // gives update 15.
                if (++frames == Math.round(KillFxEffects.highlight(kind) * 30)) {
                    Count at = new Count();
                    burst.draw(cyan, at);
                    assertFalse(at.colours.isEmpty(), kind + " shows nothing at its highlight");
                    assertTrue(at.colours.stream().allMatch(c -> c == AuraEffects.PALETTE[5]), kind + " ignores the colour");
                }
                // Caps the loop at 1000 updates, about 33 s, so a burst that never finishes fails
                // instead of hanging.
                assertTrue(frames < 1000, kind + " never ends");
            }
            // The last step may run past the end, so the time may be off by up to one 1/30 s step
            // plus a small float margin.
            assertEquals(duration, burst.time(), 1f / 30 + 1e-4f, kind + " ends off its duration");
            Count after = new Count();
            burst.draw(cyan, after);
            // A finished burst must make no draw calls.
            assertTrue(after.colours.isEmpty(), kind + " still draws when done");

            assertEquals(AuraEffects.PALETTE[5], KillFxEffects.accent(kind, cyan));
            // A custom colour comes back as its plain RGB.
            assertEquals(0x102030, KillFxEffects.accent(kind,
                    new AuraEffects.Settings(1, 1, 1, AuraEffects.custom(0x102030))));
        }
        // SHATTER's default accent must differ from its cyan accent, so the default is not cyan.
        assertNotEquals(KillFxEffects.accent(KillFxEffects.Kind.SHATTER, AuraEffects.Settings.DEFAULT),
                KillFxEffects.accent(KillFxEffects.Kind.SHATTER, cyan));
    }

    @Test
    void unknownIdsHaveNoKind() {
        assertEquals(KillFxEffects.Kind.JACKPOT, KillFxEffects.kind("jackpot"));
        // An unknown id, like null, has no kind.
        assertNull(KillFxEffects.kind("free_lightning"));
        assertNull(KillFxEffects.kind(null));
    }
}
