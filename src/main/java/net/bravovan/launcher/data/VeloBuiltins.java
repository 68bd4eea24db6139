/*
 * Tells whether an installed mod does what one of the client's own features already does, using a
 * fixed table matched against the lower-cased id and name.
 */
package net.bravovan.launcher.data;

import java.util.Locale;

/**
 * The client's own features that some mods duplicate: emotes, world hosting and party pings.
 */
public final class VeloBuiltins {

    /** Mod id, a word its name carries, and the feature it duplicates. */
    private static final String[][] FEATURES = {
            {"emotecraft", "emotecraft", "emotes"},
            {"e4mc", "e4mc", "World Hosting"},
            {"pingwheel", "ping wheel", "Party Ping"},
    };

    private VeloBuiltins() {}

    /** The built-in feature this mod duplicates, matched by id first and then by name; null for none. */
    public static String featureFor(String modId, String modName) {
        String id = modId == null ? "" : modId.toLowerCase(Locale.ROOT);
        String name = modName == null ? "" : modName.toLowerCase(Locale.ROOT);
        for (String[] f : FEATURES) {
            // Each row matches on an exact id or on a name containing its word, and the first
            // matching row wins. A mod named Ping Wheel Plus gives "Party Ping" whatever its id.
            if (id.equals(f[0]) || name.contains(f[1])) return f[2];
        }
        return null;
    }
}
