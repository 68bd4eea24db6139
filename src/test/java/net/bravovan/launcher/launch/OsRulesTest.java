/*
 * Checks OsRules.allows, which reads Minecraft-style rule arrays and decides whether a library or
 * argument applies on this system with the given set of enabled features.
 */
package net.bravovan.launcher.launch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

class OsRulesTest {
    private static final String HERE = OsRules.currentOsName();
    /**
     * A name that always differs from this system's, so rules that name it never match here.
     */
    private static final String OTHER = HERE.equals("windows") ? "osx" : "windows";

    private static JsonArray rules(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    @Test
    void librariesForThisSystemOnly() {
        // No rule array at all means allowed.
        assertTrue(OsRules.allows(null, Set.of()));
        assertTrue(OsRules.allows(rules("[{\"action\":\"allow\",\"os\":{\"name\":\"" + HERE + "\"}}]"), Set.of()));
        assertFalse(OsRules.allows(rules("[{\"action\":\"allow\",\"os\":{\"name\":\"" + OTHER + "\"}}]"), Set.of()));
        // The last matching rule decides.
        assertFalse(OsRules.allows(rules("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + HERE + "\"}}]"), Set.of()));
        // A disallow for another system doesn't match, so the earlier allow stands.
        assertTrue(OsRules.allows(rules("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + OTHER + "\"}}]"), Set.of()));
    }

    @Test
    void argumentsFollowFeatures() {
        JsonArray quickPlay = rules("[{\"action\":\"allow\",\"features\":{\"is_quick_play_multiplayer\":true}}]");
        // A rule with features matches only when its feature is in the given set, so with an empty
        // set nothing is allowed.
        assertFalse(OsRules.allows(quickPlay, Set.of()));
        assertTrue(OsRules.allows(quickPlay, Set.of("is_quick_play_multiplayer")));
    }
}
