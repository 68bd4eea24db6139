package net.bravovan.launcher.doctor;

import com.google.gson.JsonElement;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Static verification of the {@code depends} ranges declared by the mods in a
 * mods folder.
 */
public final class ModRequirements {

    private ModRequirements() {}

    /** Gather every constraint on {@code key} declared by enabled mods (flat
     *  and nested — jar-in-jar children declare requirements on behalf of the
     *  parent and must not be ignored). */
    private static List<JsonElement> requirements(Path modsDir, String key) {
        List<JsonElement> out = new ArrayList<>();
        for (ModScanner.ModInfo mod : ModScanner.scan(modsDir)) {
            if (!mod.enabled()) continue;
            collect(mod, key, out);
        }
        return out;
    }

    private static void collect(ModScanner.ModInfo mod, String key, List<JsonElement> out) {
        // Each mod adds at most one raw range for the key, left unparsed for VersionPredicate.
        if (mod.depends() != null && mod.depends().containsKey(key)) out.add(mod.depends().get(key));
        // Recurses through Jar-in-Jar children. The scanner caps how deep they go.
        if (mod.nested() != null) for (ModScanner.ModInfo inner : mod.nested()) collect(inner, key, out);
    }

    /** True when EVERY requirement known to the folder accepts {@code version}. */
    public static boolean acceptsMod(Path modsDir, String modId, String version) {
        // With no requirement on the mod, every version is accepted.
        for (JsonElement requirement : requirements(modsDir, modId)) {
            if (!VersionPredicate.matches(requirement, version)) return false;
        }
        return true;
    }

    /** Does any enabled mod, other than the file named {@code except}, declare
     *  a dependency on {@code modId}? */
    public static boolean someoneDepends(Path modsDir, String modId, String except) {
        for (ModScanner.ModInfo mod : ModScanner.scan(modsDir)) {
            if (!mod.enabled()) continue;
            // except is compared with the bare file name, not the full path.
            if (mod.file() != null && mod.file().getFileName().toString().equals(except)) continue;
            List<JsonElement> found = new ArrayList<>();
            // A requirement declared by a nested child counts as the carrier jar's own.
            collect(mod, modId, found);
            if (!found.isEmpty()) return true;
        }
        return false;
    }

    /** True when any enabled mod declares a requirement on {@code modId}. */
    public static boolean constrains(Path modsDir, String modId) {
        return !requirements(modsDir, modId).isEmpty();
    }

    /**
     * The version a jar on disk declares, whether or not it is enabled, read
     * with the scanner's own parser. Null when the jar declares none.
     */
    public static String versionOf(Path jar) {
        ModScanner.ModInfo info = ModScanner.readJar(jar);
        return info == null ? null : info.version();
    }

    /**
     * Whether the dependencies {@code jar} itself declares are met by the
     * enabled mods already in {@code modsDir}. A jar without readable Fabric
     * metadata declares nothing and is admitted.
     */
    public static boolean requirementsMet(Path jar, Path modsDir) {
        ModScanner.ModInfo candidate = ModScanner.readJar(jar);
        // An unreadable jar comes back with empty depends, so it also passes the loop below.
        if (candidate == null) return true;
        for (ModScanner.ModInfo other : ModScanner.scan(modsDir)) {
            // Mods without an id are skipped, as are other copies of the candidate's own id.
            if (!other.enabled() || other.id() == null || other.id().equals(candidate.id())) continue;
            // Only the other mod's top-level id is looked up, not its provides aliases or nested
            // ids.
            JsonElement range = candidate.depends().get(other.id());
            // A mod that declares no version cannot be checked and does not block the jar.
            if (range == null || other.version() == null) continue;
            if (!VersionPredicate.matches(range, other.version())) return false;
        }
        return true;
    }

    /** True when every enabled mod's {@code java} requirement accepts the Java
     *  feature version {@code feature}. */
    public static boolean acceptsJava(Path modsDir, int feature) {
        for (JsonElement requirement : requirements(modsDir, "java")) {
            // The feature version is matched as text, so 21 is checked as "21".
            if (!VersionPredicate.matches(requirement, String.valueOf(feature))) return false;
        }
        return true;
    }

    /** The same for the Fabric loader's own version. */
    public static boolean acceptsLoader(Path modsDir, String version) {
        for (JsonElement requirement : requirements(modsDir, "fabricloader")) {
            if (!VersionPredicate.matches(requirement, version)) return false;
        }
        return true;
    }
}
