package net.bravovan.launcher.sandbox;

import java.util.HashMap;
import java.util.Map;

/**
 * One explorable level: a tile grid with its own lighting and decoration.
 */
abstract class Level {
    /** Tile changes made after generation: packed (x,y) key -> new tile id. */
    final Map<Long, Integer> edits = new HashMap<>();

    abstract String id();

    abstract int get(int x, int y);

    /** Replace a tile if (x,y) is inside the level; out-of-range writes are no-ops */
    abstract void set(int x, int y, int id);

    abstract int height();

    abstract boolean outdoors();

    /** Background wall tile at (x,y). */
    abstract int wallAt(int x, int y);

    /** A decoration sitting on an empty tile, or -1. */
    int decorAt(int x, int y) {
        return -1;
    }

    /** Base brightness for this level. */
    double ambient() {
        return 0.07;
    }

    static long key(int x, int y) {
        // x goes in the high 32 bits and y in the low 32. The mask stops a negative y
        // sign-extending over x, e.g. key(3, -1) = 0x00000003FFFFFFFF.
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    static int keyX(long k) {
        // The arithmetic shift brings back negative x values, and keyY's cast keeps just the low
        // 32 bits.
        return (int) (k >> 32);
    }

    static int keyY(long k) {
        return (int) k;
    }
}
