/*
 * Maps the running system to the names the game's version files use and evaluates their rule
 * lists. allows checks each rule with matches, which compares the rule's os block with
 * currentOsName and arch, and its features with the caller's set of enabled features.
 */
package net.bravovan.launcher.launch;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The operating system as the game's version files name it, and their allow/disallow rules. */
public final class OsRules {

    private OsRules() {}

    /** "windows", "osx" or "linux". */
    public static String currentOsName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "windows";
        // Any name not recognised as Windows or macOS, for example FreeBSD, is reported as linux.
        if (os.contains("mac") || os.contains("darwin")) return "osx";
        return "linux";
    }

    /**
     * Whether a library or argument with these rules applies here. No rules: it does. Otherwise
     * the last matching rule decides, and nothing matching means it doesn't. A rule matches when
     * its os (name, arch) is this one and each feature it names has that value in {@code features}.
     */
    public static boolean allows(JsonArray rules, Set<String> features) {
        if (rules == null || rules.isEmpty()) return true;
        boolean allowed = false;
        for (JsonElement e : rules) {
            JsonObject rule = e.getAsJsonObject();
            // Each matching rule overwrites the verdict, so for [allow, disallow with os name osx]
            // the result is false on macOS and true elsewhere.
            if (matches(rule, features)) allowed = "allow".equals(rule.get("action").getAsString());
        }
        return allowed;
    }

    private static boolean matches(JsonObject rule, Set<String> features) {
        if (rule.has("os")) {
            JsonObject os = rule.getAsJsonObject("os");
            if (os.has("name") && !os.get("name").getAsString().equals(currentOsName())) return false;
            if (os.has("arch") && !os.get("arch").getAsString().equals(arch())) return false;
        }
        if (rule.has("features")) {
            for (Map.Entry<String, JsonElement> f : rule.getAsJsonObject("features").entrySet()) {
                // A feature set to true needs its name in features, and one set to false needs it
                // absent.
                if (f.getValue().getAsBoolean() != features.contains(f.getKey())) return false;
            }
        }
        return true;
    }

    private static String arch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // For example, amd64 gives x64, aarch64 gives arm64, and any name without 64 gives x86.
        return arch.contains("64") ? (arch.contains("aarch") || arch.contains("arm") ? "arm64" : "x64") : "x86";
    }
}
