/*
 * Turns a Snapshot of one profile into a list of Diagnosis.Issue records, each with a stable id, a
 * severity, a title, a detail text and one-click fixes built from Diagnosis.Action values. check
 * runs fixed passes in order: file problems, duplicate ids, per-mod dependency, breaks, conflicts
 * and bundled-feature rules, the two id tables at the bottom, graphics backend and shaders,
 * resource packs, and memory. Every pass appends to one output list, so issues come out in pass
 * order and are not sorted here. The provided-version map and a count of dependents are shared
 * with clash. Version constraints from mod metadata are read through requirementText, describe,
 * newerThan and VersionPredicate.
 */
package net.bravovan.launcher.doctor;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.sun.management.OperatingSystemMXBean;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.bravovan.launcher.data.VeloBuiltins;
import net.bravovan.launcher.doctor.Diagnosis.Action;
import net.bravovan.launcher.doctor.Diagnosis.Severity;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.launch.GraphicsApi;

/**
 * Holds only static rule logic; the private constructor keeps it from being instantiated.
 */
final class Rules {
    private Rules() {}

    /**
     * Builds the issue list in one call with no state kept between calls. provided maps every id
     * the profile offers to its version and is what decides whether a dependency is present at
     * all. enabled is the subset of mods used by most passes.
     */
    static List<Diagnosis.Issue> check(Snapshot s) {
        List<Diagnosis.Issue> out = new ArrayList<>();
        Map<String, String> provided = s.provided();
        List<ModScanner.ModInfo> enabled = s.enabledMods();

        // --- unreadable / foreign-loader files ----------------------------
        for (ModScanner.ModInfo mod : s.mods()) {
            // Turned-off files are skipped, so a damaged or wrong-loader jar that is already
            // disabled raises nothing.
            if (!mod.enabled()) continue;
            String name = mod.file().getFileName().toString();
            // Issue ids here use the file name, not the mod id, because these files may have no
            // readable id; two differently named files give two separate issues.
            switch (mod.problem()) {
                case NOT_A_JAR -> out.add(issue("broken:" + name, Severity.CRASH,
                        name + " is damaged",
                        "It isn't a readable mod file (a download that broke off, most likely). The game can't start with it.",
                        fix("Remove it", "Moved to the profile's backups",
                                new Action.Remove(mod.file(), name))));
                // Forge and NeoForge share one case and one id prefix with the Quilt case; the
                // title picks the loader name by comparing the problem value again.
                case FORGE, NEOFORGE -> out.add(issue("wrong-loader:" + name, Severity.CRASH,
                        name + " is a " + (mod.problem() == ModScanner.Problem.FORGE ? "Forge" : "NeoForge") + " mod",
                        "Velo profiles run Fabric - this mod needs a different loader and stops the game from starting. "
                                + "Look for its Fabric version on Modrinth.",
                        fix("Turn it off", null, new Action.Disable(mod.file(), name)),
                        fix("Remove it", null, new Action.Remove(mod.file(), name))));
                case QUILT_ONLY -> out.add(issue("wrong-loader:" + name, Severity.CRASH,
                        name + " only works on Quilt",
                        "Velo profiles run Fabric. This mod needs Quilt and stops the game from starting.",
                        fix("Turn it off", null, new Action.Disable(mod.file(), name))));
                // Plain jars with no metadata are only a TIP, since the loader ignores them, and
                // get no remove option.
                case NO_METADATA -> out.add(issue("not-a-mod:" + name, Severity.TIP,
                        name + " isn't a Fabric mod",
                        "Fabric ignores it, so it does nothing here.",
                        fix("Turn it off", null, new Action.Disable(mod.file(), name))));
                // Every other problem value, including no problem at all, adds nothing in this
                // pass.
                default -> { /* fine */ }
            }
        }

        // --- duplicates ----------------------------------------------------
        Map<String, List<ModScanner.ModInfo>> byId = new LinkedHashMap<>();
        for (ModScanner.ModInfo mod : enabled) {
            // Mods with no id and platform-managed ids never count as duplicates. The
            // LinkedHashMap keeps first-seen order, so duplicate issues follow scan order.
            if (mod.id() == null || managed(mod.id())) continue;
            byId.computeIfAbsent(mod.id(), k -> new ArrayList<>()).add(mod);
        }
        byId.forEach((id, copies) -> {
            // A single copy of an id is the normal case and is skipped.
            if (copies.size() < 2) return;
            // Keep the newest by version by default; the fix lets the user choose.
            List<ModScanner.ModInfo> byNewest = new ArrayList<>(copies);
            // Sorts copies newest first using VersionPredicate.compare on the version strings; a
            // copy with no version is compared as "0".
            byNewest.sort(Comparator.comparing(
                    (ModScanner.ModInfo m) -> m.version() == null ? "0" : m.version(),
                    VersionPredicate::compare).reversed());
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            // Offers one fix per copy: keep that copy and disable all the others, matched by
            // identity. With copies v1.2 and v1.0 this yields "Keep the newest (v1.2)", which
            // disables v1.0, then "Keep v1.0", which disables v1.2.
            for (ModScanner.ModInfo keep : byNewest) {
                List<Action> off = new ArrayList<>();
                for (ModScanner.ModInfo other : byNewest) {
                    if (other == keep) continue;
                    off.add(new Action.Disable(other.file(), other.file().getFileName().toString()));
                }
                fixes.add(new Diagnosis.Fix(
                        (keep == byNewest.get(0) ? "Keep the newest (" : "Keep ")
                                + "v" + keep.version() + (keep == byNewest.get(0) ? ")" : ""),
                        "The other copies are turned off", off));
            }
            // Built directly rather than through issue() because the fixes are already a list; the
            // title uses the newest copy's display name and the total copy count.
            out.add(new Diagnosis.Issue("duplicate:" + id, Severity.CRASH,
                    byNewest.get(0).displayName() + " is installed " + copies.size() + " times",
                    "Two copies of one mod stop the game from starting. Keep one.",
                    fixes, List.of()));
        });

        // --- per-mod dependency and clash rules --------------------------
        // How many enabled mods require each id: the side fewer mods depend on
        // is the safer one to turn off when two mods clash.
        Map<String, Integer> dependentCount = new LinkedHashMap<>();
        // Counts, for every dependency id, how many enabled mods declare it, including mods that
        // are skipped in the next loop. If two mods depend on "cloth-config" its count is 2; clash
        // reads this to choose which side to offer disabling first.
        for (ModScanner.ModInfo mod : enabled)
            for (String depId : mod.depends().keySet())
                dependentCount.merge(depId, 1, Integer::sum);
        // Per-mod pass; as with duplicates, mods without an id or with a managed id are ignored.
        for (ModScanner.ModInfo mod : enabled) {
            if (mod.id() == null || managed(mod.id())) continue;
            String name = mod.displayName();

            // A declared environment of exactly "server" is reported as a PROBLEM, not a CRASH.
            if ("server".equals(mod.environment())) {
                out.add(issue("server-only:" + mod.id(), Severity.PROBLEM,
                        name + " only works on servers",
                        "It's made for a server, not for playing - it can stop the game from starting.",
                        off(mod)));
            }

            // Each declared dependency goes through three cases in order: present but wrong
            // version, present only in turned-off mods, or not present at all. Each case ends the
            // iteration once it has reported.
            for (Map.Entry<String, JsonElement> dep : mod.depends().entrySet()) {
                String id = dep.getKey();
                if (managed(id)) continue;
                // A non-null version means something enabled provides the id; a matching version
                // needs no issue.
                String have = provided.get(id);
                if (have != null) {
                    if (VersionPredicate.matches(dep.getValue(), have)) continue;
                    String want = describe(dep.getValue());
                    // The game, the Java runtime and the loader get their own wording, and each is
                    // fixed by updating the dependent mod, because those three cannot be swapped
                    // from here.
                    switch (id) {
                        case "minecraft" -> out.add(issue("wrong-mc:" + mod.id(), Severity.CRASH,
                                name + " is made for Minecraft " + want,
                                "This profile is Minecraft " + s.instance().mcVersion()
                                        + " - this version of " + name + " won't start on it.",
                                fix("Update " + name,
                                        "Switches to its version for " + s.instance().mcVersion()
                                                + " (or turns it off if there's none yet)",
                                        new Action.Update(mod.file(), name, mod.id(), true)),
                                off(mod)));
                        case "java" -> out.add(issue("wrong-java:" + mod.id(), Severity.CRASH,
                                name + " needs Java " + want,
                                "Minecraft " + s.instance().mcVersion() + " runs on Java " + s.javaMajor() + ".",
                                fix("Update " + name, null,
                                        new Action.Update(mod.file(), name, mod.id(), true)),
                                off(mod)));
                        case "fabricloader", "fabric-loader" -> out.add(issue(
                                "wrong-loader-version:" + mod.id(), Severity.CRASH,
                                name + " needs Fabric Loader " + want,
                                "Velo uses Fabric Loader " + s.loaderVersion()
                                        + " - this version of the mod expects another one.",
                                fix("Update " + name, null,
                                        new Action.Update(mod.file(), name, mod.id(), true)),
                                off(mod)));
                        // Any other id is a mod-to-mod version mismatch. If the id is provided but
                        // no enabled mod carries it by that id, depName falls back to the raw id
                        // and the fix to update the dependency is left out, which leaves two fixes
                        // instead of three.
                        default -> {
                            ModScanner.ModInfo depMod = s.enabledById(id);
                            String depName = depMod != null ? depMod.displayName() : id;
                            List<Diagnosis.Fix> fixes = new ArrayList<>();
                            if (depMod != null)
                                fixes.add(fix("Update " + depName,
                                        "Gets the newest " + depName + " for " + s.instance().mcVersion(),
                                        new Action.Update(depMod.file(), depName, id, false)));
                            fixes.add(fix("Update " + name, null,
                                    new Action.Update(mod.file(), name, mod.id(), false)));
                            fixes.add(off(mod));
                            out.add(new Diagnosis.Issue("dep-version:" + mod.id() + ":" + id, Severity.CRASH,
                                    name + " needs " + depName + " " + want,
                                    "You have " + depName + " " + have
                                            + ". The game won't start until they fit together.",
                                    fixes, List.of()));
                        }
                    }
                    // Skips the disabled-provider and missing checks, because the id was found and
                    // already handled above.
                    continue;
                }
                // Before calling a dependency missing, looks for disabled mods that would provide
                // it; only the first one found is offered to turn back on.
                List<ModScanner.ModInfo> disabledProviders = s.disabledProviders(id);
                if (!disabledProviders.isEmpty()) {
                    ModScanner.ModInfo dm = disabledProviders.get(0);
                    out.add(issue("dep-disabled:" + mod.id() + ":" + id, Severity.CRASH,
                            name + " needs " + dm.displayName() + ", which is turned off",
                            "Without it the game can't start.",
                            fix("Turn " + dm.displayName() + " on", null,
                                    new Action.Enable(dm.file(), dm.displayName())),
                            off(mod)));
                    continue;
                }
                // Truly missing dependencies have no display name, so prettyId builds one from the
                // id, for example "cloth-config" becomes "Cloth Config". The install action
                // carries the constraint from requirementText, which may be null for "*".
                String depName = prettyId(id);
                out.add(issue("dep-missing:" + mod.id() + ":" + id, Severity.CRASH,
                        name + " needs " + depName + ", which isn't installed",
                        "Without it the game can't start.",
                        fix("Install " + depName, "From Modrinth, the version for " + s.instance().mcVersion(),
                                new Action.Install(id, depName, id, requirementText(dep.getValue()))),
                        off(mod)));
            }

            // A breaks entry is reported as CRASH and a conflicts entry as PROBLEM; clash itself
            // checks whether the other side is really present and in range.
            for (Map.Entry<String, JsonElement> b : mod.breaks().entrySet())
                clash(out, s, provided, dependentCount, mod, b.getKey(), b.getValue(), Severity.CRASH);
            for (Map.Entry<String, JsonElement> c : mod.conflicts().entrySet())
                clash(out, s, provided, dependentCount, mod, c.getKey(), c.getValue(), Severity.PROBLEM);

            // Mods copied in from another launcher carry that launcher's own
            // runtime requirements and stop the game from starting here.
            String foreign = foreignClient(mod);
            // A foreign-client mod ends this mod's checks, so it never also gets the
            // bundled-feature TIP; its breaks and conflicts were already reported above.
            if (foreign != null) {
                out.add(issue("foreign-client:" + mod.id(), Severity.CRASH,
                        name + " only works in the " + foreign + " launcher",
                        "It was copied over from " + foreign + " and needs that launcher's own files - "
                                + "here it stops the game from starting.",
                        off(mod)));
                continue;
            }

            // Velo already bundles this - explain instead of double-loading.
            String builtin = VeloBuiltins.featureFor(mod.id(), mod.name());
            // featureFor is given both the id and the name; a non-null feature name turns into a
            // TIP with only the turn-off fix.
            if (builtin != null)
                out.add(issue("velo-has:" + mod.id(), Severity.TIP,
                        "Velo already has " + builtin,
                        name + " does what Velo's " + builtin + " already does - running both can double up or clash.",
                        off(mod)));
        }

        // --- cape overrides (Cosmetica and friends own the cloak slot) ---
        for (String[] o : CAPE_OVERRIDERS) {
            // Each CAPE_OVERRIDERS row is an id and a phrase, and the phrase is placed straight
            // into the detail text after the mod's display name.
            ModScanner.ModInfo mod = s.enabledById(o[0]);
            if (mod != null)
                out.add(issue("cape-override:" + o[0], Severity.PROBLEM,
                        mod.displayName() + " hides your Velo cloak",
                        mod.displayName() + " " + o[1]
                                + " - your Velo cloak (and everyone else's) doesn't show while it's on.",
                        off(mod)));
        }

        // --- known clashes (id pairs declared in no metadata) --------------
        for (String[] c : KNOWN_CLASHES) {
            // Each KNOWN_CLASHES row is two ids and a ready detail text; an issue is raised only
            // when both are enabled, with a turn-off fix for each side.
            ModScanner.ModInfo a = s.enabledById(c[0]);
            ModScanner.ModInfo b = s.enabledById(c[1]);
            if (a != null && b != null)
                out.add(issue("clash:" + c[0] + ":" + c[1], Severity.CRASH,
                        a.displayName() + " and " + b.displayName() + " don't work together",
                        c[2], off(a), off(b)));
        }

        // --- iris / backend -------------------------------------------------
        ModScanner.ModInfo iris = s.enabledById("iris");
        // Applies only when the version supports choosing a graphics API and the choice is
        // anything but "opengl", including an unset value.
        if (iris != null && GraphicsApi.supported(s.instance().mcVersion()) && !"opengl".equals(s.graphicsApi())) {
            // The severity rises from TIP to PROBLEM only when the shader config shows shaders
            // actually switched on.
            boolean live = irisShadersOn(s);
            out.add(issue("iris-vulkan", live ? Severity.PROBLEM : Severity.TIP,
                    "Iris needs OpenGL",
                    live ? "This profile runs on Vulkan, where your shaders can't work."
                            : "This profile runs on Vulkan - Iris does nothing there.",
                    fix("Switch to OpenGL", "Applies on the next start",
                            new Action.SetGraphicsApi("opengl")),
                    off(iris)));
        }
        // Shader packs with neither the "iris" nor the "oculus" id enabled get a single fix. It
        // installs "iris" and, where the graphics API can be chosen, also switches to OpenGL in
        // the same step.
        if (!s.shaders().isEmpty() && iris == null && s.enabledById("oculus") == null) {
            List<Action> acts = new ArrayList<>(List.of(
                    new Action.Install("iris", "Iris", "iris")));
            if (GraphicsApi.supported(s.instance().mcVersion()))
                acts.add(new Action.SetGraphicsApi("opengl"));
            out.add(issue("shaders-no-iris", Severity.TIP,
                    "Shader packs need Iris",
                    "You have shader packs installed, but nothing that can run them.",
                    new Diagnosis.Fix("Install Iris", null, acts)));
        }

        // --- broken resource packs ------------------------------------------
        for (Snapshot.Pack p : s.packs()) {
            // The id keeps the raw pack name; only the title strips each section-sign formatting
            // code and the character after it.
            if (p.broken())
                out.add(issue("pack-broken:" + p.name(), Severity.PROBLEM,
                        "The resource pack " + p.name().replaceAll("§.", "") + " is broken",
                        "It's empty or has no readable pack.mcmeta, so the game skips it or fails while loading.",
                        fix("Turn it off", null,
                                new Action.Disable(p.file(), p.name()))));
        }

        // --- memory ------------------------------------------------------------
        long mods = enabled.size();
        // With no maximum set, both memory checks are skipped. The else-if means at most one
        // memory issue appears, and the low check wins.
        if (s.ramMaxMb() != null) {
            // This returns 0 when the size cannot be read, which turns off the too-high check. For
            // example, 14000 MB on a 16384 MB machine exceeds 0.8 × 16384 = 13107.2 and is
            // flagged.
            long physMb = physicalMemoryMb();
            // A limit below 2048 MB is only flagged with more than 30 enabled mods; 1536 MB with
            // 40 mods triggers it, 1536 MB with 20 does not.
            if (s.ramMaxMb() < 2048 && mods > 30) {
                out.add(issue("memory-low", Severity.PROBLEM,
                        "Not enough memory for " + mods + " mods",
                        "Only " + s.ramMaxMb() + " MB is set - big mod lists run out and crash.",
                        fix("Use automatic memory", "Velo picks the right amount for your PC and mods",
                                new Action.SetMemory(0))));
            } else if (physMb > 0 && s.ramMaxMb() > physMb * 0.8) {
                out.add(issue("memory-high", Severity.PROBLEM,
                        "Memory is set higher than your PC can give",
                        s.ramMaxMb() + " MB of " + physMb + " MB - the system starts swapping and the game stutters or crashes.",
                        fix("Use automatic memory", null,
                                new Action.SetMemory(0))));
            }
        }

        return out;
    }

    /** Platform and bundled-library ids Velo manages itself. */
    private static boolean managed(String id) {
        // Because && binds tighter than ||, the exception covers only "fabric-language-kotlin".
        // Every other "fabric-" id counts as managed, as do "fabric", "fabric-api", "velo-client"
        // and "velo-addons".
        return id.equals("fabric")
                || id.equals("fabric-api")
                || id.startsWith("fabric-") && !id.equals("fabric-language-kotlin")
                || id.equals("velo-client")
                || id.equals("velo-addons");
    }

    /** Reports a declared breaks/conflicts entry that matches another enabled mod. */
    private static void clash(List<Diagnosis.Issue> out, Snapshot s, Map<String, String> provided,
                              Map<String, Integer> dependentCount, ModScanner.ModInfo mod,
                              String otherId, JsonElement requirement, Severity severity) {
        // A clash needs the other id to be provided with a concrete version; a "*" version is
        // never matched.
        String have = provided.get(otherId);
        if (have == null || "*".equals(have)) return;
        // The other side must also be an enabled mod with that id and not this mod itself.
        ModScanner.ModInfo other = s.enabledById(otherId);
        if (other == null || other == mod) return;
        // The declared range must match the installed version: "<2.0" against 1.5 reports, against
        // 2.1 it does not.
        if (!VersionPredicate.matches(requirement, have)) return;
        // The mod fewer others depend on is the safer one to take off.
        boolean disableOther = dependentCount.getOrDefault(otherId, 0) < dependentCount.getOrDefault(mod.id(), 0);
        List<Diagnosis.Fix> fixes = new ArrayList<>();
        Diagnosis.Fix disableThis = off(mod);
        Diagnosis.Fix disableThat = off(other);
        Diagnosis.Fix first = disableOther ? disableThat : disableThis;
        Diagnosis.Fix second = disableOther ? disableThis : disableThat;
        // Non-null only for a plain "<x" or "<=x" range, for example "<2.0" becomes ">=2.0",
        // meaning an update of the other mod ends the clash.
        String range = newerThan(requirementText(requirement));
        String id = (severity == Severity.CRASH ? "breaks:" : "conflicts:") + mod.id() + ":" + otherId;
        String title = mod.displayName() + " doesn't work with " + other.displayName()
                + (severity == Severity.CRASH ? "" : " " + have);
        String detail = severity == Severity.CRASH
                ? "Its author says the game breaks with both installed. Keep one."
                : "Its author says they clash - expect bugs with both.";
        // If the clash only covers older versions, an update resolves it.
        if (range != null) {
            // The update fix is placed ahead of both disable fixes, and the detail text names the
            // target, for example "2.0 or newer".
            fixes.add(fix("Update " + other.displayName(),
                    "To " + describe(new JsonPrimitive(range)) + " - then both work",
                    new Action.Update(other.file(), other.displayName(), otherId, false, range)));
            out.add(issue(id, severity, title,
                    mod.displayName() + " needs " + other.displayName() + " " + describe(new JsonPrimitive(range))
                            + " - you have " + have + ".",
                    fixes.get(0), first, second));
        } else {
            out.add(issue(id, severity, title, detail, first, second));
        }
    }

    /** Turn a "<x" / "<=x" range into the range of versions above it, for one-click updates. */
    static String newerThan(String range) {
        // Only a single "<" or "<=" bound is inverted: "<=1.4" gives ">1.4", "<1.4" gives ">=1.4".
        // Anything with a space or "||", and any other operator, returns null.
        if (range == null) return null;
        String r = range.trim();
        if (r.contains(" ") || r.contains("||")) return null;   // compound ranges: too ambiguous
        if (r.startsWith("<=")) return ">" + r.substring(2).trim();
        if (r.startsWith("<")) return ">=" + r.substring(1).trim();
        return null;
    }

    /**
     * Shared turn-off fix used by most rules; it disables the file by the mod's display name.
     */
    private static Diagnosis.Fix off(ModScanner.ModInfo mod) {
        return fix("Turn " + mod.displayName() + " off", "It stays installed - turn it back on any time",
                new Action.Disable(mod.file(), mod.displayName()));
    }

    /**
     * Wraps the actions with List.of, which throws on a null action.
     */
    private static Diagnosis.Fix fix(String label, String detail, Action... actions) {
        return new Diagnosis.Fix(label, detail, List.of(actions));
    }

    /**
     * Builds an Issue from varargs fixes and always passes an empty list as the last component.
     */
    private static Diagnosis.Issue issue(String id, Severity sev, String title, String detail,
                                         Diagnosis.Fix... fixes) {
        return new Diagnosis.Issue(id, sev, title, detail, List.of(fixes), List.of());
    }

    /** The constraint a metadata value expresses. */
    static String requirementText(JsonElement requirement) {
        // Null and JSON null mean no constraint. A primitive is read as its string, and a
        // one-element array is read as its element. Larger arrays and objects give null, and so do
        // blank text and "*".
        if (requirement == null || requirement.isJsonNull()) return null;
        String r = requirement.isJsonPrimitive() ? requirement.getAsString()
                : (requirement.isJsonArray() && requirement.getAsJsonArray().size() == 1)
                ? requirement.getAsJsonArray().get(0).getAsString() : null;
        return (r == null || r.isBlank() || r.equals("*")) ? null : r;
    }

    /** Readable form of a constraint: ">=0.5.8" matches any newer version too. */
    static String describe(JsonElement requirement) {
        // Non-primitives are rendered as JSON text and then stripped of quotes and brackets, so
        // [">=0.5.8"] reads as "0.5.8 or newer". A leading "~" or "^" is dropped, and other
        // operators such as "<3" are left as they are.
        String r = requirement != null && requirement.isJsonPrimitive()
                ? requirement.getAsString() : String.valueOf(requirement);
        r = r.replace("\"", "").replace("[", "").replace("]", "").strip();
        if (r.startsWith(">=")) return r.substring(2) + " or newer";
        if (r.startsWith("~") || r.startsWith("^")) return r.substring(1);
        return r;
    }

    /** "architectury" → "Architectury". Only ever the fallback name. */
    static String prettyId(String id) {
        // Splits on "-" and "_", skips empty pieces, and uppercases the listed short words. For
        // example, "cloth_config-api" becomes "Cloth Config API", and an empty id gives an empty
        // string.
        Set<String> acronyms = Set.of("api", "lib", "ui", "hud", "gui", "jei", "emi", "rei", "yacl");
        StringBuilder sb = new StringBuilder();
        for (String part : id.split("[-_]")) {
            if (part.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(acronyms.contains(part) ? part.toUpperCase()
                    : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return sb.toString();
    }

    /** Launcher name if this mod was copied in from another client, else null. */
    private static String foreignClient(ModScanner.ModInfo mod) {
        // The launcher name comes first from the mod's package prefixes, checked package by
        // package, and only then from an id rule matched case-insensitively; otherwise the result
        // is null.
        String id = mod.id() == null ? "" : mod.id().toLowerCase(Locale.ROOT);
        for (String pkg : mod.packages()) {
            if (pkg.startsWith("net.digitalingot")) return "Feather";
            if (pkg.startsWith("com.moonsworth") || pkg.startsWith("gg.lunarclient")) return "Lunar";
            if (pkg.startsWith("net.badlion")) return "Badlion";
        }
        return (id.equals("feather") || id.startsWith("feather-")) ? "Feather" : null;
    }

    /** Whether Iris currently has shaders switched on in its own config. */
    static boolean irisShadersOn(Snapshot s) {
        try {
            // Reads config/iris.properties under the profile's game directory. A missing file, or
            // any read error, counts as shaders being off.
            Path p = InstancePaths.gameDir(s.instance().id()).resolve("config").resolve("iris.properties");
            if (!Files.exists(p)) return false;
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(p)) {
                props.load(in);
            }
            // True only when enableShaders is exactly "true" and a non-blank shaderPack is set.
            return "true".equals(props.getProperty("enableShaders"))
                    && !props.getProperty("shaderPack", "").isBlank();
        } catch (Exception e) {
            return false;
        }
    }

    private static long physicalMemoryMb() {
        try {
            // The cast needs the com.sun.management bean; any failure, including a failed cast, is
            // caught and reported as 0.
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // Total physical memory in bytes divided by 1 MiB, so 17179869184 bytes gives 16384.
            return os.getTotalMemorySize() / (1024 * 1024);
        } catch (Throwable e) {
            return 0;
        }
    }

    // Pairs that are known to clash although neither metadata declares it.
    private static final String[][] KNOWN_CLASHES = {
            {"optifabric", "sodium",
                    "OptiFine (OptiFabric) and Sodium both replace the renderer - they can't run together."},
            {"optifabric", "iris",
                    "OptiFine (OptiFabric) and Iris both handle shaders - they can't run together."},
            {"canvas", "sodium",
                    "Canvas and Sodium both replace the renderer - they can't run together."},
    };
    /**
     * Each row holds a mod id and a phrase that completes "<display name> …" in the cape-override
     * detail text.
     */
    private static final String[][] CAPE_OVERRIDERS = {
            {"cosmetica", "puts its own cloaks on every player"},
            {"capes", "replaces cloaks with ones from other cloak services"},
            {"minecraftcapes", "replaces cloaks with MinecraftCapes ones"},
            {"cloaksplus", "replaces cloaks with Cloaks+ ones"},
    };
}
