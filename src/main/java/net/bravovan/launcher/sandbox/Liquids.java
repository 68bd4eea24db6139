/*
 * Simulates water and lava on a level's block grid, keeping fill amounts for partly filled cells
 * in a sparse map where a liquid cell with no entry counts as full. Cells to process are packed
 * into long keys and queued per liquid, with a shared set so no cell is queued twice. Callers run
 * update with the elapsed time and visible bounds. It periodically rescans for liquid that can
 * still move, then runs fixed-rate steps that let each queued cell fall, spread sideways or react.
 * Every block change goes through the caller's Setter, and put wakes the changed cell again.
 */
package net.bravovan.launcher.sandbox;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/// Cellular liquid simulation. Water and lava flow based on the material grid
/// itself: liquids fall into empty space, spread sideways, react when they meet,
/// and show partial heights instead of only being full blocks. A separate sparse
/// map stores the amount for partially filled liquid cells; update queues only
/// the changed cells plus their neighbours for throttled, time-scaled ticks.
final class Liquids {
    /**
     * Amounts below this count as empty, and sideways flow needs more than twice this.
     */
    private static final float EMPTY = 0.02f;
    private final Map<Long, Float> amounts = new HashMap<>();
    private final ArrayDeque<Long> water = new ArrayDeque<>();
    private final ArrayDeque<Long> lava = new ArrayDeque<>();
    /**
     * Holds every key currently in either queue, so wake adds a cell only once until step polls
     * it.
     */
    private final Set<Long> queued = new HashSet<>();
    private final Random random = new Random();
    private double waterClock;
    private double lavaClock;
    private double scanClock;

    /// Water is 52, lava is 21.
    static boolean liquid(int id) {
        return id == 52 || id == 21;
    }

    private static long key(int x, int y) {
        // Keeps x in the high 32 bits and masks y into the low 32, so a negative y cannot
        // overwrite x. For example, x = -1 and y = 5 give 0xFFFFFFFF00000005.
        return ((long) x << 32) | ((long) y & 0xffffffffL);
    }

    private static int kx(long key) {
        // The arithmetic shift restores the sign of a negative x.
        return (int) (key >> 32);
    }

    private static int ky(long key) {
        return (int) key;
    }

    float amount(Level level, int x, int y) {
        if (!liquid(level.get(x, y))) {
            return 0f;
        }
        Float value = amounts.get(key(x, y));
        return value == null ? 1f : value;
    }

    void touch(Level level, int x, int y) {
        // Wakes the 3x3 block centred on the cell, including the cell itself.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                wake(level, x + dx, y + dy);
            }
        }
    }

    private void wake(Level level, int x, int y) {
        if (y < 0 || y >= level.height()) {
            return;
        }
        int id = level.get(x, y);
        if (!liquid(id)) {
            return;
        }
        long key = key(x, y);
        if (queued.add(key)) {
            (id == 52 ? water : lava).add(key);
        }
    }

    /**
     * Clocks accumulate dt, so one long frame runs several catch-up steps. Water steps 30 times a
     * second and lava 7 times.
     */
    void update(Level level, double dt, int x0, int x1, int y0, int y1, Setter setter) {
        scanClock -= dt;
        if (scanClock <= 0) {
            scanClock = 0.5;
            for (int x = x0; x <= x1; x++) {
                // Stops at height - 2 because the scan also looks at the cell below.
                for (int y = Math.max(0, y0); y <= Math.min(level.height() - 2, y1); y++) {
                    int id = level.get(x, y);
                    if (liquid(id) && (open(level, x, y + 1, id) || open(level, x - 1, y, id)
                            || open(level, x + 1, y, id))) {
                        wake(level, x, y);
                    }
                }
            }
        }
        waterClock += dt;
        while (waterClock >= 1.0 / 30.0) {
            waterClock -= 1.0 / 30.0;
            step(level, water, 52, setter);
        }
        lavaClock += dt;
        while (lavaClock >= 1.0 / 7.0) {
            lavaClock -= 1.0 / 7.0;
            step(level, lava, 21, setter);
        }
    }

    private boolean open(Level level, int x, int y, int id) {
        if (y < 0 || y >= level.height()) {
            return false;
        }
        int at = level.get(x, y);
        // Counts the cell as open if it is empty or holds the same liquid below 0.99 full.
        return at == 0 || (at == id && amount(level, x, y) < 0.99f);
    }

    private void step(Level level, ArrayDeque<Long> queue, int id, Setter setter) {
        // The count is fixed before polling, so cells woken during this step wait for the next
        // one. There are at most 600 per step.
        int n = Math.min(queue.size(), 600);
        for (int i = 0; i < n; i++) {
            long key = queue.poll();
            queued.remove(key);
            flow(level, kx(key), ky(key), id, setter);
        }
    }

    private void flow(Level level, int x, int y, int id, Setter setter) {
        if (level.get(x, y) != id) {
            amounts.remove(key(x, y));
            return;
        }
        int other = id == 52 ? 21 : 52;
        float a = amount(level, x, y);
        float start = a;
        boolean moved = false;
        if (y + 1 < level.height()) {
            int below = level.get(x, y + 1);
            if (below == 0 || below == id) {
                float ba = below == 0 ? 0f : amount(level, x, y + 1);
                // Moves as much as the cell below can hold. For example, a = 0.6 over 0.7 moves
                // 0.3, leaving 0.3 here and filling the cell below to 1.0.
                float move = Math.min(a, 1f - ba);
                if (move > 0.001f) {
                    a -= move;
                    put(level, x, y + 1, id, ba + move, setter);
                    moved = true;
                }
            } else if (below == other) {
                // Water and lava meeting turn into block 3.
                put(level, x, y + (id == 52 ? 1 : 0), 3, 0f, setter);
                if (id == 21) {
                    return;
                }
                a = Math.max(0f, a - 0.3f);
                moved = true;
            }
        }
        if (a > EMPTY * 2f && (y + 1 >= level.height() || !open(level, x, y + 1, id)
                || level.get(x, y + 1) != 0)) {
            // Picking the first side at random keeps the flow from favouring one direction.
            int first = random.nextBoolean() ? 1 : -1;
            for (int s = 0; s < 2; s++) {
                int dx = s == 0 ? first : -first;
                int side = level.get(x + dx, y);
                if (side == other) {
                    put(level, id == 52 ? x + dx : x, y, 3, 0f, setter);
                    if (id == 21) {
                        return;
                    }
                    a = Math.max(0f, a - 0.3f);
                    moved = true;
                    continue;
                }
                if (side != 0 && side != id) {
                    continue;
                }
                float na = side == 0 ? 0f : amount(level, x + dx, y);
                if (a > na + EMPTY) {
                    // Gives a third of the difference. For example, 0.9 next to an empty cell
                    // gives 0.3, but nothing is given into an empty cell if the share is below
                    // EMPTY.
                    float give = (a - na) / 3f;
                    if (side == 0 && give < EMPTY) {
                        continue;
                    }
                    a -= give;
                    put(level, x + dx, y, id, na + give, setter);
                    moved = true;
                }
            }
        }
        if (a != start || moved) {
            // Removes the cell once it falls below EMPTY, and wakes the neighbours so they can
            // refill it.
            put(level, x, y, a < EMPTY ? 0 : id, a, setter);
            touch(level, x, y);
        }
    }

    private void put(Level level, int x, int y, int id, float amount, Setter setter) {
        long key = key(x, y);
        if (!liquid(id)) {
            amounts.remove(key);
            if (level.get(x, y) != id) {
                setter.set(level, x, y, id);
            }
            return;
        }
        float clamped = Math.min(1f, Math.max(0f, amount));
        // Values this close to full drop their map entry, so amount reads them as 1.
        if (clamped >= 0.995f) {
            amounts.remove(key);
        } else {
            amounts.put(key, clamped);
        }
        if (level.get(x, y) != id) {
            setter.set(level, x, y, id);
        }
        wake(level, x, y);
    }

    void clear() {
        amounts.clear();
        water.clear();
        lava.clear();
        queued.clear();
    }

    interface Setter {
        void set(Level level, int x, int y, int id);
    }
}
