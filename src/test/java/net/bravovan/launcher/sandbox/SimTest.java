/*
 * Tests dungeon generation and the boss fight in Sim with no screen attached: QUIET answers every
 * Sim.Host callback by doing nothing, so sounds, effects, tile changes and kills go nowhere. One
 * test scans generated dungeons for pressure plate riddles. The other drives a crypt's boss into
 * its second phase and counts what the mobs list gains.
 */
package net.bravovan.launcher.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class SimTest {

    /** A host that ignores the sim's noise. */
    private static final Sim.Host QUIET = new Sim.Host() {
        @Override public void sound(String name, double x, double y) {}
        @Override public void burst(double x, double y, int color, int count) {}
        @Override public void shake(double amount, double x, double y) {}
        @Override public void tile(Level level, int x, int y, int id) {}
        @Override public void fired(Sim sim, Actors.Proj proj) {}
        @Override public void killed(Sim sim, Actors.Mob mob, String killer) {}
        @Override public void bossDown(Sim sim, Actors.Mob mob, String killer) {}
        @Override public void announce(String message) {}
        @Override public void text(double x, double y, String message) {}
    };

    @Test
    void everyPressurePlateLeavesRoomForItsBlock() {
        int checked = 0;
        // Only some seeds roll the plates riddle. checked counts the matching dungeons, so the
        // test fails if none of the 300 seeds ever produced one.
        for (int seed = 0; seed < 300; seed++) {
            Dungeon d = new Dungeon(seed, 0);
            if (d.riddle != Dungeon.Riddle.PLATES) continue;
            // Each plate is {x, y}. The tile one row up (y - 1) must be empty (0) so that a block
            // fits on the plate.
            for (int[] plate : d.puzzle) assertEquals(0, d.get(plate[0], plate[1] - 1), "seed " + seed);
            // Only dungeons with exactly three plates add to checked.
            checked += d.puzzle.size() == 3 ? 1 : 0;
        }
        assertNotEquals(0, checked);
    }

    @Test
    void wardenCallsSkeletonsInPhaseTwo() {
        Dungeon crypt = new Dungeon(7, 0);
        Sim sim = new Sim(crypt, new World(7), QUIET);
        List<Sim.Target> player = List.of(new Sim.Target("local", crypt.bossX, crypt.bossY));
        // One frame with the target standing at the boss's spot lets the sim create its boss
        // before the test reaches into it.
        sim.update(1 / 60.0, player, true);
        assertNotNull(sim.boss);
        // Under half health the warden roars, then calls two skeletons while the mobs update.
        sim.boss.hp = sim.boss.maxHp / 2;
        sim.hit(sim.boss, 1, 0, "local");
        // 180 frames at 1/60 s give the sim three seconds for the roar and the summons.
        for (int i = 0; i < 180; i++) sim.update(1 / 60.0, player, true);
        assertEquals(2, sim.mobs.stream().filter(m -> m.kind == 5).count());
    }
}
