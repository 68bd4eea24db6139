package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the UI layer's in-memory caches, clearable in one call via
 * {@link #trimAll}.
 */
public final class LauncherCaches {

    /**
     * Every cache created by lru() stays registered here for the life of the class.
     */
    private static final List<Map<?, ?>> ALL = Collections.synchronizedList(new ArrayList<>());

    private LauncherCaches() {}

    /** A synchronized, size-capped least-recently-used cache registered for
     *  clearing by {@link #trimAll}. */
    public static <K, V> Map<K, V> lru(final int max) {
        // Access order (true) makes get() count as use, which is why the map must be wrapped in a
        // synchronized map. Initial capacity is capped at 64 so a large max does not preallocate.
        Map<K, V> cache = Collections.synchronizedMap(new LinkedHashMap<K, V>(
                Math.min(max, 64), 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insert. With max 2, a third key evicts the least recently
                // used entry. With max 0, every entry is dropped as soon as it is added.
                return size() > max;
            }
        });
        ALL.add(cache);
        return cache;
    }

    /** Clears every registered cache. */
    public static void trimAll() {
        // Iterating over a synchronized list requires holding its lock, otherwise a concurrent
        // lru() call could break the loop.
        synchronized (ALL) {
            for (Map<?, ?> cache : ALL) cache.clear();
        }
    }
}
