/*
 * Reads a crash report or game log and turns it into a fingerprint, a short summary and an ordered
 * list of issues with suggested fixes. analyze prefers the crash report over the log and hashes a
 * signature from the root exception and the top frames. It then runs the helper checks for loader
 * resolution, native crashes, game files, loose libraries and system options, followed by its own
 * checks for memory, graphics, missing classes and the mod to blame. Issues keep the order in
 * which they are added, so earlier checks are listed first. Most checks read errorsOnly's filtered
 * text, so warnings and the traces they carry do not count.
 */
package net.bravovan.launcher.doctor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Normalises a log into a signature and maps it to ordered issues. */
final class CrashAnalyzer {

    /**
     * What analyze returns: the hashed fingerprint, the summary from CrashReportDialog (null when
     * that throws), and the issues. When there is no text to read, signature and summary are both
     * null and the list is empty.
     */
    record Result(String signature, String summary, List<Diagnosis.Issue> issues) {}

    /**
     * Matches an exception line, with or without a leading "Caused by: ", whose class name ends in
     * Exception, Error or Throwable. Group 1 is the class and group 2 the message after the colon.
     * In multiline mode every line is tried, so signature's last match is the deepest cause.
     */
    private static final Pattern EXCEPTION = Pattern.compile("(?m)^(?:Caused by: )?([\\w.$]+(?:Exception|Error|Throwable))(?::\\s?(.*))?$");
    /**
     * Matches a stack frame line "at pkg.Cls.method(" and skips an optional module prefix ending
     * in a slash, such as java.base/. Group 1 is the class and group 2 the method, which may
     * contain $, <, > or dashes, as in <init> or lambda names.
     */
    private static final Pattern FRAME = Pattern.compile("(?m)^\\s+at (?:[\\w.\\-]*/+)?([\\w.$]+)\\.([\\w$<>\\-]+)\\(");
    /**
     * Matches the method names generated for mixin injectors, where the third $-separated part is
     * the id of the mod that injected them. For example, handler$abc123$mymod$onTick yields mymod.
     * Only lowercase id characters are accepted.
     */
    private static final Pattern MIXIN_HANDLER = Pattern.compile("^(?:handler|modify|redirect|localvar|wrapOperation|wrapWithCondition|modifyExpressionValue|modifyReturnValue|modifyArg|modifyArgs|modifyVariable|modifyConstant)\\$[a-z0-9]+\\$([a-z0-9_\\-]+)\\$");
    /**
     * Case-insensitive; takes the word after "mod", "from mod" or "Mixin apply for mod" as a mod
     * id. analyze only accepts that id if an enabled mod carries it, so stray words that follow
     * "mod" resolve to nothing.
     */
    private static final Pattern MIXIN_MOD = Pattern.compile("(?i)(?:Mixin apply for mod|from mod|mod) ([a-z0-9_\\-]+)(?: failed|\\b)");
    /**
     * Finds mixin config file names ending in .mixin.json or .mixins.json; mixinOwner maps each
     * one to the enabled mod that declares it.
     */
    private static final Pattern MIXIN_CONFIG = Pattern.compile("([\\w\\-.]+\\.mixins?\\.json)");
    /**
     * A mixin that failed during APPLY names the mod that owns it. Anchoring on "FAILED during APPLY"
     * skips mods that are merely mentioned near the failure.
     */
    private static final Pattern MIXIN_APPLY_FAILED = Pattern.compile(
            "Mixin \\[[\\w\\-.]+:[\\w.$]+ from mod ([a-z0-9_\\-]+)\\][^\\n]*FAILED during APPLY");
    /**
     * Group 1 is the missing class in either slash or dot form; callers swap slashes for dots
     * before matching package prefixes.
     */
    private static final Pattern MISSING_CLASS = Pattern.compile("(?:NoClassDefFoundError|ClassNotFoundException): ([\\w/$.]+)");
    /**
     * Group 1 is the class that could not load and group 2 its class file major version, as
     * printed in the JVM's message.
     */
    private static final Pattern CLASS_VERSION = Pattern.compile("([\\w/$.]+) has been compiled by a more recent version of the Java Runtime \\(class file version (\\d+)");
    /** A Vulkan failure that killed the game. */
    private static final Pattern VULKAN = Pattern.compile("(?i)(VK_ERROR_\\w+|vkCreate\\w+ failed|Vulkan (?:device|instance|initiali[sz]ation) (?:lost|failed)|VulkanException)");

    // OpenGL failures where the graphics driver cannot give Minecraft an OpenGL context.
    private static final Pattern OPENGL_DRIVER = Pattern.compile("(?i)(GLFW error 6554[23]|WGL: The driver does not appear to support OpenGL|OpenGL 3\\.\\d+ (?:is )?not supported|Couldn't set pixel format)");
    /**
     * Group 1 is the id of the mod whose entrypoint failed, as the loader names it.
     */
    private static final Pattern ENTRYPOINT = Pattern.compile("entrypoint stage '\\w+' due to errors, provided by '([a-z0-9_\\-]+)'");
    /**
     * Fabric Loader's own dependency messages - the accurate wording, with display names and wanted
     * ranges.
     */
    private static final Pattern FABRIC_MISSING =
            Pattern.compile("- Mod '(.+?)' \\(([a-z0-9_\\-]+)\\) \\S+ requires (.+?) of (?:mod )?(?:'(.+?)' \\()?([a-z0-9_\\-]+)\\)?, which is missing!");
    /**
     * Groups: 1 and 2 are the depending mod's name and id, 3 the wanted range in words, 4 and 5
     * the dependency's name and id, and 6 the version actually present, without the trailing '!'.
     */
    private static final Pattern FABRIC_WRONG =
            Pattern.compile("- Mod '(.+?)' \\(([a-z0-9_\\-]+)\\) \\S+ requires (.+?) of (?:mod )?'(.+?)' \\(([a-z0-9_\\-]+)\\), but only the wrong version is present: (\\S+?)!");
    /**
     * A mod whose classTweaker file uses a different mapping namespace than the running game -
     * the message names the mod and the namespace it was built for.
     */
    private static final Pattern CLASS_TWEAKER_NAMESPACE =
            Pattern.compile("(?s)Failed to read classTweaker file from mod ([a-z0-9_\\-]+)"
                    + ".{0,600}?Namespace \\((\\w+)\\) does not match current runtime namespace");
    /** Two mods that cannot run together. */
    private static final Pattern FABRIC_CLASH =
            Pattern.compile("- Mod '(.+?)' \\(([a-z0-9_\\-]+)\\) \\S+ is incompatible with (.+?) of mod '(.+?)' \\(([a-z0-9_\\-]+)\\), yet a conflicting version is present");

    /**
     * Package prefixes of library mods -> {project, display name, mod id}, used to ask for the
     * library when one of its classes is missing.
     */
    private static final Map<String, String[]> LIBRARIES = new LinkedHashMap<>();
    static {
        // Order matters: library() walks these entries in insertion order and returns the first
        // prefix the class starts with. Each value is {project, display name, mod id}. The mod id
        // is checked against the enabled mods before an install is offered, and all three go into
        // the Install action.
        LIBRARIES.put("me.shedaniel.clothconfig", new String[]{"cloth-config", "Cloth Config", "cloth-config"});
        LIBRARIES.put("me.shedaniel.autoconfig", new String[]{"cloth-config", "Cloth Config", "cloth-config"});
        LIBRARIES.put("dev.isxander.yacl", new String[]{"yacl", "YetAnotherConfigLib", "yet_another_config_lib_v3"});
        LIBRARIES.put("com.terraformersmc.modmenu", new String[]{"modmenu", "Mod Menu", "modmenu"});
        LIBRARIES.put("dev.architectury", new String[]{"architectury-api", "Architectury API", "architectury"});
        LIBRARIES.put("software.bernie.geckolib", new String[]{"geckolib", "GeckoLib", "geckolib"});
        LIBRARIES.put("eu.midnightdust.lib", new String[]{"midnightlib", "MidnightLib", "midnightlib"});
        LIBRARIES.put("fuzs.forgeconfigapiport", new String[]{"forge-config-api-port", "Forge Config API Port", "forgeconfigapiport"});
        LIBRARIES.put("net.fabricmc.language.kotlin", new String[]{"fabric-language-kotlin", "Fabric Language Kotlin", "fabric-language-kotlin"});
        // The bare kotlin prefix catches any class under the kotlin package, so missing Kotlin
        // standard classes ask for the Kotlin language mod.
        LIBRARIES.put("kotlin", new String[]{"fabric-language-kotlin", "Fabric Language Kotlin", "fabric-language-kotlin"});
        LIBRARIES.put("com.llamalad7.mixinextras", new String[]{"mixinextras", "MixinExtras", "mixinextras"});
        // Two prefixes map to the same Sodium entry, so classes from either package layout are
        // recognised.
        LIBRARIES.put("net.caffeinemc.mods.sodium", new String[]{"sodium", "Sodium", "sodium"});
        LIBRARIES.put("me.jellysquid.mods.sodium", new String[]{"sodium", "Sodium", "sodium"});
        LIBRARIES.put("net.irisshaders.iris", new String[]{"iris", "Iris", "iris"});
        LIBRARIES.put("dev.emi.emi", new String[]{"emi", "EMI", "emi"});
        LIBRARIES.put("mezz.jei", new String[]{"jei", "JEI", "jei"});
        LIBRARIES.put("com.mrcrayfish.framework", new String[]{"framework", "Framework", "framework"});
        LIBRARIES.put("team.reborn.energy", new String[]{"tech-reborn-energy", "Energy", "team_reborn_energy"});
    }

    /**
     * Static helpers only; never instantiated.
     */
    private CrashAnalyzer() {}

    /**
     * Runs every check in a fixed order and collects the issues. Some checks read the whole text,
     * some only the errorsOnly trace, and a few read the crash report and the log separately. No
     * check stops the others, so one crash can raise several issues.
     */
    static Result analyze(Snapshot s, String crash, String log) {
        String text = crash != null ? crash : log;
        // A null or blank text gives up before any pattern runs.
        if (text == null || text.isBlank()) return new Result(null, null, List.of());
        String signature = signature(text);
        // The summary is built from both texts, not only the one chosen above.
        String summary = summary(crash, log);
        List<Diagnosis.Issue> issues = new ArrayList<>();
        // Maps each package of every enabled mod to the first mod that lists it; owner() uses this
        // map to turn class names from frames into mods.
        Map<String, ModScanner.ModInfo> byPackage = packageIndex(s);
        // Classify against the errors only, not the log's warnings and the traces they carry.
        String trace = errorsOnly(text);

        // The helpers add their issues first. Loader resolution problems therefore lead the list,
        // followed by native crashes, broken game files, loose libraries and system or option
        // failures.
        fabricResolution(s, text, issues);
        nativeCrash(s, text, log, issues);
        gameFiles(s, text, issues);
        looseLibraries(s, text, issues);
        windowsAndOptions(s, text, issues);

        // Java could not reserve the requested heap - nothing of the game ever ran, so the fix is
        // a smaller amount of memory.
        if (text.contains("Could not reserve enough space for") || text.contains("Invalid maximum heap size")
                || text.contains("Invalid initial heap size")
                || text.contains("The specified size exceeds the maximum representable size")) {
            // Free memory as the planner sees it; a value of zero or below is treated as unknown
            // in both the amount and the message.
            long free = net.bravovan.launcher.launch.MemoryPlanner.availableSystemMb();
            // The amount offered is half the physical memory, or 80% of the free memory when that
            // is known and smaller, and never below 1024 MB. Example: with 16384 MB installed and
            // 6000 MB free, min(8192, 4800) gives 4800.
            int fits = (int) Math.max(1024, Math.min(physicalMb() * 0.5, free > 0 ? free * 0.8 : physicalMb() * 0.5));
            // Rounds down to a multiple of 256 MB: 4800 / 256 is 18 in integer division, and 18 ×
            // 256 is 4608 MB.
            fits = fits / 256 * 256;
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            fixes.add(new Diagnosis.Fix("Use automatic memory", "Velo picks an amount that fits your PC and learns what it needs", List.of(new Diagnosis.Action.SetMemory(0))));
            // Automatic memory is always offered first. The lower figure is added only when a
            // fixed maximum is set and fits is below it.
            if (s.ramMaxMb() != null && fits < s.ramMaxMb())
                fixes.add(new Diagnosis.Fix("Use " + fits + " MB", "Down from " + s.ramMaxMb() + " MB", List.of(new Diagnosis.Action.SetMemory(fits))));
            issues.add(new Diagnosis.Issue("heap-reserve", Diagnosis.Severity.CRASH,
                    "Too much memory set for this PC",
                    "Java couldn't reserve " + (s.ramMaxMb() != null ? s.ramMaxMb() + " MB" : "the memory") + " for Minecraft"
                            + (free > 0 ? " - only about " + free + " MB are free right now" : "") + ", so the game couldn't start.",
                    fixes, List.of()));
        }

        // Named by the loader itself; checked ahead of every mod-blaming heuristic.
        Matcher tweaker = CLASS_TWEAKER_NAMESPACE.matcher(text);
        if (tweaker.find()) {
            // Looks up the mod by the id in group 1. Without an enabled match, the issue still
            // names the raw id but offers no fixes.
            ModScanner.ModInfo mod = s.enabledById(tweaker.group(1));
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            if (mod != null) { fixes.add(update(mod, true)); fixes.add(off(mod)); }
            // Group 2 is the namespace the mod's file declares. "named" picks the newer-version
            // wording, and any other value picks the older one.
            issues.add(new Diagnosis.Issue("tweaker-namespace:" + tweaker.group(1), Diagnosis.Severity.CRASH,
                    (mod != null ? mod.displayName() : tweaker.group(1)) + " is built for another Minecraft version",
                    "Its files use the names of " + (tweaker.group(2).equals("named") ? "Minecraft 26.x" : "Minecraft 1.21 and older")
                            + ", this profile is " + s.instance().mcVersion() + ". Get the build for " + s.instance().mcVersion()
                            + " or turn it off.", fixes, List.of()));
        }

        // An invalid pipeline with RRLS in the report: RRLS reloads at a moment Vulkan isn't ready for.
        if (text.contains("Pipeline is not valid") && text.contains("rrls")) {
            // Raised only when RRLS is enabled. Turning it off is always offered; OpenGL is added
            // only when this Minecraft version lets the API be chosen and OpenGL isn't already in
            // use.
            ModScanner.ModInfo rrls = s.enabledById("rrls");
            if (rrls != null) {
                List<Diagnosis.Fix> fixes = new ArrayList<>(List.of(off(rrls)));
                if (net.bravovan.launcher.launch.GraphicsApi.supported(s.instance().mcVersion())
                        && !"opengl".equals(s.graphicsApi()))
                    fixes.add(new Diagnosis.Fix("Switch to OpenGL", "RRLS works there",
                            List.of(new Diagnosis.Action.SetGraphicsApi("opengl"))));
                issues.add(new Diagnosis.Issue("rrls-vulkan", Diagnosis.Severity.CRASH,
                        "Remove Reloading Screen doesn't work with Vulkan",
                        "RRLS reloads textures at a moment Vulkan isn't ready for and the game crashes.", fixes, List.of()));
            }
        }

        // ZGC ran out of memory: the fix offered is the collector rather than more memory.
        boolean ranZgc = text.contains("-XX:+UseZGC") || text.contains("Z Garbage Collector");
        // Native allocation failures count as running out of memory for the ZGC check, while the
        // plain check below looks only for OutOfMemoryError.
        boolean nativeOom = text.contains("There is insufficient memory for the Java Runtime Environment")
                || text.contains("Native memory allocation (mmap) failed")
                || text.contains("Native memory allocation (malloc) failed");
        // Under ZGC, a Java OutOfMemoryError raises both this issue and the plain out-of-memory
        // issue below, with the collector fix listed first.
        if (ranZgc && (text.contains("java.lang.OutOfMemoryError") || nativeOom)) {
            issues.add(new Diagnosis.Issue("oom-zgc", Diagnosis.Severity.CRASH, "Minecraft ran out of memory with ZGC",
                    "Velo used the ZGC garbage collector for smoother frames, but it needs more memory than this PC had free. "
                            + "G1 uses noticeably less - frames stay smooth enough and the game fits.",
                    List.of(new Diagnosis.Fix("Use the G1 garbage collector", "Less memory, all profiles (Settings > Memory)", List.of(new Diagnosis.Action.UseG1()))),
                    List.of()));
        }

        // Out of memory - offer more, capped at 70% of the PC's memory.
        if (text.contains("java.lang.OutOfMemoryError")) {
            // Uses the configured maximum, or the planner's maximum when memory is automatic.
            int now = s.ramMaxMb() != null ? s.ramMaxMb() : net.bravovan.launcher.launch.MemoryPlanner.plan(s.instance()).maxMb();
            // Adds 2048 MB, capped at 70% of physical memory. Example: 4096 MB now on 16384 MB
            // installed gives min(6144, 11468) = 6144. At 12000 MB now, the cap of 11468 is lower,
            // so no increase is offered and only automatic memory remains.
            int more = Math.min(now + 2048, (int) (physicalMb() * 0.7));
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            if (more > now) fixes.add(new Diagnosis.Fix("Give it " + more + " MB", "Up from " + now + " MB", List.of(new Diagnosis.Action.SetMemory(more))));
            fixes.add(new Diagnosis.Fix("Use automatic memory", null, List.of(new Diagnosis.Action.SetMemory(0))));
            issues.add(new Diagnosis.Issue("oom", Diagnosis.Severity.CRASH, "Minecraft ran out of memory",
                    "It had " + now + " MB and needed more - big mod lists, high render distance and shaders all add up.", fixes, List.of()));
        }

        // A MixinExtras ClassCastException under a Fabric Loader older than 0.19.5.
        Matcher ranLoader = RAN_LOADER.matcher(text);
        // Prefers the loader version the log says actually ran and falls back to the profile's
        // loader version when the log states none; with neither, the check is skipped.
        String loaderRan = ranLoader.find() ? ranLoader.group(1) : s.loaderVersion();
        // Uses the filtered trace, so a MixinExtras cast failure that appears only under a warning
        // does not count.
        if (trace.contains("com.llamalad7.mixinextras") && trace.contains("ClassCastException")
                && loaderRan != null && net.bravovan.launcher.launch.LoaderVersions
                .compare(loaderRan, "0.19.5") < 0) {
            issues.add(new Diagnosis.Issue("mixinextras-loader", Diagnosis.Severity.CRASH,
                    "This Fabric Loader is too old for your mods",
                    "Fabric Loader " + loaderRan + " ships a MixinExtras that breaks on some mods' code. 0.19.5 fixes it.",
                    List.of(new Diagnosis.Fix("Use Fabric Loader 0.19.5", "Velo's tested version",
                            List.of(new Diagnosis.Action.SetLoader("0.19.5")))), List.of()));
        }

        // Mod built for a newer Java — the mod itself is the fix.
        Matcher version = CLASS_VERSION.matcher(trace);
        if (version.find()) {
            // The class file major version minus 44 is the Java release, e.g. 65 - 44 = 21 and 61
            // - 44 = 17.
            int needs = Integer.parseInt(version.group(2)) - 44;
            // Maps the class to an enabled mod by package; without an owner, no issue is raised
            // even though the version is known.
            ModScanner.ModInfo mod = owner(byPackage, version.group(1).replace('/', '.'));
            if (mod != null) issues.add(new Diagnosis.Issue("culprit-java:" + mod.id(), Diagnosis.Severity.CRASH,
                    mod.displayName() + " needs Java " + needs,
                    "Minecraft " + s.instance().mcVersion() + " runs on Java " + s.javaMajor() + " - this version of the mod was built for a newer one.",
                    List.of(update(mod, true), off(mod)), List.of()));
        }

        // Vulkan failed — OpenGL is the way out.
        if (VULKAN.matcher(text).find()
                && net.bravovan.launcher.launch.GraphicsApi.supported(s.instance().mcVersion())
                && !"opengl".equals(s.graphicsApi())) {
            // Raised only when the API can be chosen for this version and OpenGL isn't already in
            // use. Otherwise the OpenGL driver failure is tested instead, so this block adds at
            // most one of the two graphics issues.
            issues.add(new Diagnosis.Issue("vulkan-crash", Diagnosis.Severity.CRASH,
                    "Vulkan failed on your graphics card",
                    "The graphics driver stopped working with Vulkan. OpenGL usually runs fine on the same PC.",
                    List.of(new Diagnosis.Fix("Switch to OpenGL", "Applies on the next start",
                            List.of(new Diagnosis.Action.SetGraphicsApi("opengl")))), List.of()));
        } else if (OPENGL_DRIVER.matcher(text).find()) {
            // The driver cannot give Minecraft OpenGL; the real fix is the driver.
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            // On a version that supports both APIs, a profile already on OpenGL is offered Vulkan;
            // otherwise the issue only points to the driver.
            if (net.bravovan.launcher.launch.GraphicsApi.supported(s.instance().mcVersion())
                    && "opengl".equals(s.graphicsApi()))
                fixes.add(new Diagnosis.Fix("Switch to Vulkan", null, List.of(new Diagnosis.Action.SetGraphicsApi("vulkan"))));
            issues.add(new Diagnosis.Issue("opengl-driver", Diagnosis.Severity.CRASH,
                    "Your graphics driver can't run Minecraft",
                    "Minecraft couldn't get OpenGL from the graphics driver. Updating the driver (NVIDIA / AMD / Intel website) almost always fixes this.",
                    fixes, List.of()));
        }

        // A missing class — a disabled provider, or a library mod that was never installed.
        Matcher missing = MISSING_CLASS.matcher(trace);
        // Stays null when the trace has no missing-class error, which skips the whole block.
        String missingClass = null;
        // The last missing class is the one closest to the root cause.
        while (missing.find()) missingClass = missing.group(1);
        if (missingClass != null) {
            String cls = missingClass.replace('/', '.');
            // A disabled mod that owns the class's package wins over the library table. The
            // install is offered only when no enabled mod has the library's id. When neither
            // applies, no issue is raised.
            ModScanner.ModInfo off = disabledOwner(s, cls);
            String[] lib = library(cls);
            if (off != null) {
                issues.add(new Diagnosis.Issue("missing-class-off:" + off.id(), Diagnosis.Severity.CRASH,
                        off.displayName() + " is turned off, but another mod needs it",
                        "A mod tried to use " + off.displayName() + " and the game crashed.",
                        List.of(new Diagnosis.Fix("Turn " + off.displayName() + " on", null,
                                List.of(new Diagnosis.Action.Enable(off.file(), off.displayName())))), List.of()));
            } else if (lib != null && s.enabledById(lib[2]) == null) {
                issues.add(new Diagnosis.Issue("missing-lib:" + lib[2], Diagnosis.Severity.CRASH,
                        "A mod needs " + lib[1] + ", which isn't installed",
                        "The game crashed looking for it.",
                        List.of(new Diagnosis.Fix("Install " + lib[1], null,
                                List.of(new Diagnosis.Action.Install(lib[0], lib[1], lib[2])))), List.of()));
            }
        }

        // Which mod failed: a named mixin config, entrypoint or mixin mod first; the stack only as
        // a fallback.
        ModScanner.ModInfo culprit = null;
        // Each source is tried in turn, and each loop stops at the first match that resolves to an
        // enabled mod. A config or id that maps to no mod is passed over, and the next match is
        // tried.
        Matcher config = MIXIN_CONFIG.matcher(trace);
        while (culprit == null && config.find()) culprit = mixinOwner(s, config.group(1));
        Matcher entrypoint = ENTRYPOINT.matcher(trace);
        while (culprit == null && entrypoint.find()) culprit = s.enabledById(entrypoint.group(1));
        Matcher mixinMod = MIXIN_MOD.matcher(trace);
        while (culprit == null && mixinMod.find()) culprit = s.enabledById(mixinMod.group(1));
        // The FAILED during APPLY search runs when nothing was found yet. It also runs when the
        // earlier search blamed a Velo mod and both texts are available to look past it. Velo mods
        // are skipped in that search.
        if (culprit == null || (isVelo(culprit) && crash != null && log != null)) {
            // With both a crash report and a log, search both; otherwise only the text at hand.
            Matcher failed = MIXIN_APPLY_FAILED.matcher(crash != null && log != null ? crash + "\n" + log : text);
            // Takes the first FAILED during APPLY line whose mod is enabled and not Velo's; later
            // lines are ignored once one is found.
            while (failed.find()) {
                ModScanner.ModInfo mod = s.enabledById(failed.group(1));
                if (mod != null && !isVelo(mod)) { culprit = mod; break; }
            }
        }
        // Falls back to the stack: mixin handler names first, then the package owner of the first
        // non-platform frame.
        if (culprit == null) culprit = stackCulprit(trace, byPackage, s::enabledById);

        // Running out of memory or inotify instances is no single mod's fault.
        if (text.contains("java.lang.OutOfMemoryError") || text.contains("inotify instances")) culprit = null;

        // Iris shader crash: either Iris is named together with "shader" in the crash's own trace,
        // or shaders are on and the render-pass messages appear.
        String primary = primaryTrace(crash, trace);
        // Java's && binds tighter than ||. Either Iris is the culprit or its package appears in
        // the primary trace, and in both cases the word shader must also appear,
        // case-insensitively.
        boolean shaderCrash = (culprit != null && "iris".equals(culprit.id()) || primary.contains("net.irisshaders"))
                && primary.toLowerCase(Locale.ROOT).contains("shader");
        // Rules.irisShadersOn decides from the snapshot whether a shader pack is active. The
        // render-pass messages count only with Iris enabled and shaders on, and they then make
        // Iris the culprit.
        boolean irisShadersOn = s.enabledById("iris") != null && Rules.irisShadersOn(s);
        if (!shaderCrash && irisShadersOn && (primary.contains("Render pass had debug groups left open") || primary.contains("Close the existing render pass before creating a new one"))) {
            shaderCrash = true;
            culprit = s.enabledById("iris");
        }
        // A shader crash on the non-OpenGL API adds the OpenGL issue before the shader issue, so
        // both can appear.
        if (shaderCrash && net.bravovan.launcher.launch.GraphicsApi.supported(s.instance().mcVersion())
                && !"opengl".equals(s.graphicsApi()))
            issues.add(new Diagnosis.Issue("iris-vulkan", Diagnosis.Severity.CRASH,
                    "Shaders need OpenGL",
                    "Iris shader packs run on OpenGL. With Vulkan its passes clash with the game's and it crashes.",
                    List.of(new Diagnosis.Fix("Switch to OpenGL", "Shaders keep working - applies on the next start",
                            List.of(new Diagnosis.Action.SetGraphicsApi("opengl")))), List.of()));
        // The shader issue replaces any culprit issue. Turning shaders off comes first, and
        // turning Iris off second when Iris is enabled.
        if (shaderCrash) {
            List<Diagnosis.Fix> fixes = new ArrayList<>(List.of(
                    new Diagnosis.Fix("Turn shaders off", "The shader pack stays installed",
                            List.of(new Diagnosis.Action.DisableShaders()))));
            ModScanner.ModInfo iris = s.enabledById("iris");
            if (iris != null) fixes.add(off(iris));
            issues.add(new Diagnosis.Issue("shader-crash", Diagnosis.Severity.CRASH,
                    "The shader pack crashed the game",
                    "Iris couldn't run the selected shader pack - it may not support this Minecraft version or your graphics card.",
                    fixes, List.of()));
        } else if (culprit != null) {
            // Velo's own mods are reported as Velo's bug, never turned off.
            if (isVelo(culprit))
                issues.add(new Diagnosis.Issue("culprit-velo", Diagnosis.Severity.CRASH,
                        "Velo Client crashed",
                        "This one is on us. Send the report below so we can fix it - it includes everything we need.",
                        List.of(), List.of()));
            else if (madeForObfuscatedMinecraft(s, trace))
                issues.add(new Diagnosis.Issue("culprit-oldmc:" + culprit.id(), Diagnosis.Severity.CRASH,
                        culprit.displayName() + " is made for an older Minecraft",
                        culprit.displayName() + " was built for Minecraft 1.21 or older and can't run on "
                                + s.instance().mcVersion() + ". Turn it off, or look for a version made for "
                                + s.instance().mcVersion() + ".",
                        List.of(off(culprit)), List.of()));
            else
                issues.add(new Diagnosis.Issue("culprit:" + culprit.id(), Diagnosis.Severity.CRASH,
                        culprit.displayName() + " crashed the game",
                        "The crash happened inside " + culprit.displayName()
                                + ". A newer version usually fixes it; otherwise turn it off.",
                        List.of(update(culprit, true), off(culprit)), List.of()));
        }

        // A resource reload that kills the client with nothing else found: every enabled pack is a
        // suspect.
        if (issues.isEmpty() && resourceReload(text)) {
            // Reached only when no earlier check raised anything. Every enabled pack becomes one
            // Disable action inside a single fix; with no enabled packs, nothing is added.
            List<Diagnosis.Action> packsOff = new ArrayList<>();
            for (Snapshot.Pack pack : s.packs())
                if (pack.enabled()) packsOff.add(new Diagnosis.Action.Disable(pack.file(), pack.name()));
            if (!packsOff.isEmpty())
                issues.add(new Diagnosis.Issue("packs-crash", Diagnosis.Severity.CRASH,
                        "A resource pack broke the game while loading",
                        "Minecraft crashed while loading resource packs.",
                        List.of(new Diagnosis.Fix("Turn resource packs off",
                                packsOff.size() + " packs - turn them back on one by one to find the bad one",
                                packsOff)), List.of()));
        }
        return new Result(signature, summary, issues);
    }

    /** A mod built against obfuscated (1.21-era) Minecraft names cannot run on a newer, non-1.x version. */
    private static boolean madeForObfuscatedMinecraft(Snapshot s, String trace) {
        // True only for a Minecraft version string that does not start with "1." (null counts as
        // false) and whose trace names class_N game classes in a missing-class or missing-method
        // error.
        String mc = s.instance().mcVersion();
        return mc != null && !mc.startsWith("1.")
                && OBFUSCATED_MC.matcher(trace).find();
    }

    // Obfuscated Minecraft class names of a 1.21-era build.
    private static final Pattern OBFUSCATED_MC = Pattern.compile(
            "NoClassDefFoundError: net[/.]minecraft[/.]class_\\d+|NoSuchMethodError: .*net[/.]minecraft[/.]class_\\d+");
    // The Fabric Loader version the game actually ran with.
    private static final Pattern RAN_LOADER = Pattern.compile("with Fabric Loader (\\d[\\w.+\\-]*)");

    /** Turns Fabric Loader's dependency-resolution messages into issues. */
    private static void fabricResolution(Snapshot s, String text, List<Diagnosis.Issue> issues) {
        // Returns at once unless one of the loader's incompatibility headers is present. Three
        // message kinds are then read in turn: missing dependencies, wrong versions and clashes.
        if (!text.contains("Incompatible mods found")
                && !text.contains("Some of your mods are incompatible")) return;
        // Keys are built per kind and per mod pair, so the same loader line repeated in the text
        // yields one issue.
        Set<String> seen = new HashSet<>();
        Matcher missing = FABRIC_MISSING.matcher(text);
        while (missing.find()) {
            String modName = missing.group(1), modId = missing.group(2);
            String depId = missing.group(5);
            // The loader names the dependency only sometimes; otherwise the id is prettified.
            String depName = missing.group(4) != null ? missing.group(4) : Rules.prettyId(depId);
            if (!seen.add("missing:" + modId + ":" + depId)) continue;
            ModScanner.ModInfo mod = s.enabledById(modId);
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            // A disabled mod that provides the dependency is turned back on in preference to
            // installing. Minecraft and Java themselves are never offered as installs. The install
            // asks for the range fabricRange derives from group 3.
            List<ModScanner.ModInfo> off = s.disabledProviders(depId);
            if (!off.isEmpty())
                fixes.add(new Diagnosis.Fix("Turn " + off.get(0).displayName() + " on", null,
                        List.of(new Diagnosis.Action.Enable(off.get(0).file(), off.get(0).displayName()))));
            else if (!depId.equals("minecraft") && !depId.equals("java"))
                fixes.add(new Diagnosis.Fix("Install " + depName, "From Modrinth, a version that fits",
                        List.of(new Diagnosis.Action.Install(depId, depName, depId, fabricRange(missing.group(3))))));
            // Turning the depending mod off comes last and needs it to be enabled; a dependency
            // with neither provider nor install can leave only this fix, or none.
            if (mod != null) fixes.add(off(mod));
            issues.add(new Diagnosis.Issue("dep-missing:" + modId + ":" + depId, Diagnosis.Severity.CRASH,
                    modName + " needs " + depName + ", which isn't installed",
                    "Without it the game can't start.", fixes, List.of()));
        }
        Matcher wrong = FABRIC_WRONG.matcher(text);
        while (wrong.find()) {
            String modName = wrong.group(1), modId = wrong.group(2);
            String depName = wrong.group(4), depId = wrong.group(5);
            if (!seen.add("wrong:" + modId + ":" + depId)) continue;
            ModScanner.ModInfo mod = s.enabledById(modId);
            // Looked up here but used only in the last branch, where an enabled dependency can be
            // switched to a fitting version.
            ModScanner.ModInfo dep = s.enabledById(depId);
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            // Four cases by dependency id: Minecraft, Fabric Loader, Java, and any other mod. The
            // first three offer updating the mod with a fallback to turning it off; only the Java
            // and Minecraft cases pass true for that fallback.
            if (depId.equals("minecraft")) {
                if (mod != null) { fixes.add(update(mod, true)); fixes.add(off(mod)); }
                issues.add(new Diagnosis.Issue("wrong-mc:" + modId, Diagnosis.Severity.CRASH,
                        modName + " is made for another Minecraft version",
                        "It needs " + wrong.group(3).replace("any version ", "") + ", this profile is "
                                + s.instance().mcVersion() + ".", fixes, List.of()));
            } else if (depId.equals("fabricloader")) {
                // VERSION_NUMBER takes the first version in the words, so "version 0.16.0 or
                // later" offers Loader 0.16.0. When no number is found, only the mod's own fixes
                // remain.
                Matcher at = VERSION_NUMBER.matcher(wrong.group(3));
                if (at.find()) fixes.add(new Diagnosis.Fix("Use Fabric Loader " + at.group(),
                        "Instead of " + wrong.group(6) + " - only for this profile",
                        List.of(new Diagnosis.Action.SetLoader(at.group()))));
                if (mod != null) { fixes.add(update(mod, false)); fixes.add(off(mod)); }
                issues.add(new Diagnosis.Issue("dep-version:" + modId + ":fabricloader", Diagnosis.Severity.CRASH,
                        modName + " needs a newer Fabric Loader",
                        "It wants " + wrong.group(3).replace("any version ", "") + ", this profile runs "
                                + wrong.group(6) + ".", fixes, List.of()));
            } else if (depId.equals("java")) {
                // The mod needs another Java; the first version number in the range is named.
                Matcher at = VERSION_NUMBER.matcher(wrong.group(3));
                // With no number in the range, the raw words are shown instead.
                String wanted = at.find() ? at.group() : wrong.group(3);
                if (mod != null) { fixes.add(update(mod, true)); fixes.add(off(mod)); }
                issues.add(new Diagnosis.Issue("dep-version:" + modId + ":java", Diagnosis.Severity.CRASH,
                        modName + " needs Java " + wanted,
                        "It only runs on " + wrong.group(3).replace("any version ", "")
                                + " of Java, the game had Java " + wrong.group(6)
                                + ". Velo starts the next launch with the Java the mod accepts when it can; a newer version of the mod fixes it for good.",
                        fixes, List.of()));
            } else {
                // An enabled dependency is switched to a version inside the wanted range.
                // fabricRange returns null for wording it does not recognise, and that null goes
                // into the Update action as it is.
                if (dep != null) {
                    String wantedRange = fabricRange(wrong.group(3));
                    fixes.add(new Diagnosis.Fix("Get a fitting " + depName,
                            "Switches " + depName + " to a version " + modName + " accepts",
                            List.of(new Diagnosis.Action.Update(dep.file(), dep.displayName(), depId, false,
                                    wantedRange))));
                }
                if (mod != null) { fixes.add(update(mod, false)); fixes.add(off(mod)); }
                issues.add(new Diagnosis.Issue("dep-version:" + modId + ":" + depId, Diagnosis.Severity.CRASH,
                        modName + " needs a different " + depName,
                        "It wants " + wrong.group(3).replace("any version ", "")
                                + ", you have " + wrong.group(6) + ".", fixes, List.of()));
            }
        }
        Matcher clash = FABRIC_CLASH.matcher(text);
        while (clash.find()) {
            String aId = clash.group(2), bId = clash.group(5);
            // a and b keep the loader's order, so the same pair named the other way round counts
            // as a separate clash.
            if (!seen.add("clash:" + aId + ":" + bId)) continue;
            ModScanner.ModInfo a = s.enabledById(aId), b = s.enabledById(bId);
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            // Going back to the previous version is offered when the loader suggests replacing the mod.
            if (a != null && a.version() != null && !isVelo(a)
                    && text.contains("Replace mod '" + clash.group(1) + "' (" + aId + ")"))
                fixes.add(new Diagnosis.Fix("Use the previous " + a.displayName(),
                        "Goes back from " + a.version() + " to the version before it, which works with "
                                + clash.group(4),
                        List.of(new Diagnosis.Action.Update(a.file(), a.displayName(), aId, false, "<" + a.version()))));
            // Updating b is offered without the fallback to turning it off, and never for Velo's
            // mods.
            if (b != null && !isVelo(b))
                fixes.add(update(b, false));
            // The mod that fewer enabled mods depend on is offered for turning off first. Example:
            // a with 0 dependents and b with 3 puts a first; a tie, or either mod not being
            // enabled, puts b first.
            boolean aFirst = a != null && b != null && dependents(s, aId) < dependents(s, bId);
            if (aFirst) { fixes.add(off(a)); fixes.add(off(b)); }
            else { if (b != null) fixes.add(off(b)); if (a != null) fixes.add(off(a)); }
            issues.add(new Diagnosis.Issue("breaks:" + aId + ":" + bId, Diagnosis.Severity.CRASH,
                    clash.group(1) + " doesn't work with " + clash.group(4),
                    "Fabric won't start with both installed. Keep one.", fixes, List.of()));
        }
    }

    /**
     * Matches a dotted number with an optional pre-release or build suffix after - or +. It pulls
     * the first version out of the loader's range words.
     */
    private static final Pattern VERSION_NUMBER = Pattern.compile("\\d+(?:\\.\\d+)*(?:[-+][\\w.]+)?");

    /** System and option failures that kill the client and look like generic crashes. */
    private static void windowsAndOptions(Snapshot s, String text, List<Diagnosis.Issue> issues) {
        // The Windows speech voice crashed while the narrator was reading.
        if (text.contains("NarratorWindows") && text.contains("Invalid memory access"))
            issues.add(new Diagnosis.Issue("narrator-crash", Diagnosis.Severity.CRASH,
                    "The Windows narrator crashed the game",
                    "Minecraft's narrator was reading something aloud and the Windows speech voice crashed. Turning the narrator off stops it (Ctrl+B turns it back on in game).",
                    List.of(new Diagnosis.Fix("Turn the narrator off", "Sets Narrator to Off in this profile's options",
                            List.of(new Diagnosis.Action.SetOption("narrator", "0")))), List.of()));

        // Linux's per-user inotify instance quota is used up by everything on the machine; it
        // cannot be raised from here, so the issue only explains it.
        if (text.contains("User limit of inotify instances reached") || text.contains("inotify instances reached"))
            issues.add(new Diagnosis.Issue("inotify-limit", Diagnosis.Severity.CRASH,
                    "Linux ran out of file-watch slots",
                    "Programs on your PC use up the 128 file-watch slots Linux gives each user, so a mod that watches its config file couldn't start. It is not a bug in that mod - updating it won't help. Close programs you don't need (browsers, editors, other game launchers) and start again, or raise the limit once: run \"sudo sysctl fs.inotify.max_user_instances=512\" (and put fs.inotify.max_user_instances=512 into /etc/sysctl.d/99-inotify.conf to keep it after a restart).",
                    List.of(), List.of()));

        // Windows Smart App Control / App Control refused to load a native library (error 4551).
        if (text.contains("error code = 4551") || text.contains("error code 4551")) {
            // The first .dll named after "Failed to load library:" is used in the issue title;
            // otherwise a generic wording is used.
            Matcher dll = Pattern.compile("Failed to load library: .*?([\\w\\-.]+\\.dll)").matcher(text);
            String name = dll.find() ? dll.group(1) : "a game library";
            issues.add(new Diagnosis.Issue("app-control-blocked", Diagnosis.Severity.CRASH,
                    "Windows blocked " + name,
                    "Windows Smart App Control (or your organisation's App Control policy) stopped Minecraft from loading " + name
                            + ". Open Windows Security > App & browser control > Smart App Control and turn it off, "
                            + "or ask your admin to allow the BravoVan folder. Then start again.",
                    List.of(), List.of()));
        }

        // A shader that did not build on Vulkan - usually a resource pack's core shaders made for
        // an older Minecraft.
        if (text.contains("Pipeline is not valid (may contain invalid shaders?)")
                || text.contains("Couldn't compile pipeline")) {
            // Switching to OpenGL is the only automatic fix here; the pack hunt is left to the
            // player.
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            fixes.add(new Diagnosis.Fix("Use OpenGL", "Older packs' shaders still build on OpenGL",
                    List.of(new Diagnosis.Action.SetGraphicsApi("opengl"))));
            issues.add(new Diagnosis.Issue("invalid-pipeline", Diagnosis.Severity.CRASH,
                    "A shader didn't build on Vulkan",
                    "Usually a resource pack that brings its own core shaders made for an older Minecraft. "
                            + "Turn packs off one by one (start with ones that change the look of the world, "
                            + "glass or the sky), or switch to OpenGL.",
                    fixes, List.of()));
        }
    }

    /**
     * Counts enabled mods whose declared dependencies include the id; a mod with no dependency map
     * counts as zero.
     */
    private static int dependents(Snapshot s, String id) {
        int count = 0;
        for (ModScanner.ModInfo mod : s.enabledMods())
            if (mod.depends() != null && mod.depends().containsKey(id)) count++;
        return count;
    }

    /** What caused it - the crash report up to Minecraft's detailed walkthrough, or the trace when
     *  there is no report. */
    static String primaryTrace(String crash, String trace) {
        // Cuts the report at Minecraft's walkthrough heading, so only the part above it is
        // searched. When the heading is absent, or sits at index 0, the whole report is used.
        if (crash != null) {
            int end = crash.indexOf("A detailed walkthrough of the error");
            return end > 0 ? crash.substring(0, end) : crash;
        }
        return trace;
    }

    /**
     * Matches the start of a timestamped log line at WARN, INFO, DEBUG or TRACE level, such as
     * "[12:00:01] [main/WARN]". ERROR lines do not match and are kept.
     */
    private static final Pattern LOG_NOISE = Pattern.compile("^\\[[\\d:.]+\\] \\[[^\\]]*/(?:WARN|INFO|DEBUG|TRACE)\\]");
    // "... N more" frames and "\tat ..." continuations follow noise; a real error line resets.
    private static final Pattern TRACE_LINE = Pattern.compile("^(?:\\s+at |\\s*\\.\\.\\. \\d+ more|Caused by: |Suppressed: |\\s+Suppressed: |[\\w.$]+(?:Exception|Error|Throwable)(?::|$))");

    /** The log without [WARN]/[INFO]/[DEBUG]/[TRACE] lines and their continuations - including the
     * exception traces they carry. */
    static String errorsOnly(String text) {
        StringBuilder out = new StringBuilder(text.length());
        boolean inNoise = false;
        // A noise line sets inNoise and is dropped. The "at" frames, "... N more", "Caused by:"
        // and bare exception lines after it are dropped too. The first line that is neither noise
        // nor trace is kept and clears the flag. An ERROR line's own trace is kept, because
        // inNoise is false then.
        for (String line : text.split("\\R")) {
            if (LOG_NOISE.matcher(line).find()) inNoise = true;
            else if (inNoise && TRACE_LINE.matcher(line).find()) continue;
            else { inNoise = false; out.append(line).append('\n'); }
        }
        // Lines are split on any line break and rejoined with \n, so every kept line ends with a
        // newline.
        return out.toString();
    }

    /** A fatal JVM error: native out-of-memory, or a crash inside a graphics driver library. */
    private static void nativeCrash(Snapshot s, String text, String log, List<Diagnosis.Issue> issues) {
        // Returns unless the JVM's fatal-error header or its native out-of-memory line is present.
        if (!text.contains("A fatal error has been detected by the Java Runtime Environment")
                && !text.contains("There is insufficient memory for the Java Runtime")) return;
        // A native memory failure adds its own issue and returns, so no driver issue is added for
        // the same crash.
        if (text.contains("There is insufficient memory") || text.contains("Native memory allocation (malloc) failed") || text.contains("Out of Memory Error")) {
            issues.add(new Diagnosis.Issue("native-oom", Diagnosis.Severity.CRASH,
                    "Your PC ran out of memory",
                    "Windows / Linux couldn't give Minecraft more memory - close other programs, or let Velo pick a smaller amount.",
                    List.of(new Diagnosis.Fix("Use automatic memory", "Velo picks an amount that fits your free memory",
                            List.of(new Diagnosis.Action.SetMemory(0)))), List.of()));
            return;
        }
        // "Problematic frame:\n# C  [module.dll+0x...]" - classify by the faulting module.
        Matcher frame = Pattern.compile("Problematic frame:\\s*\\R#\\s*\\S+\\s+\\[([^+\\]]+)").matcher(text);
        // Takes the module in the "Problematic frame:" block up to the first + or ], lowercased;
        // for "# C  [libfoo.so+0x1a2b]" it is libfoo.so. Without a frame, the empty name matches
        // no driver pattern and nothing is added.
        String lib = frame.find() ? frame.group(1).toLowerCase(Locale.ROOT) : "";
        // The module name is tested against known graphics driver and API library names; any other
        // faulting module raises no issue here.
        boolean gpu = lib.matches(".*(nvoglv|nvwgf|nvd3d|atio6|atig6|amdvlk|amdxx|ig\\d+icd|igvk|vulkan-1|libvulkan|libnvidia|radeonsi|iris_dri|opengl32|libgl|mesa).*");
        if (gpu) {
            List<Diagnosis.Fix> fixes = new ArrayList<>();
            // Switch to whichever graphics API isn't in use - but never to Vulkan when the log shows
            // the Vulkan library couldn't be loaded.
            boolean noVulkan = log != null && (log.contains("Failed to locate library: vulkan-1.dll") || log.contains("libvulkan.so.1: cannot open"));
            // Anything but an explicit opengl setting, including none, counts as Vulkan, so the
            // other API is then OpenGL.
            String cur = "opengl".equals(s.graphicsApi()) ? "opengl" : "vulkan";
            String other = "opengl".equals(cur) ? "vulkan" : "opengl";
            // Vulkan is left out when the log shows its library could not be loaded; then the
            // issue only points to the driver.
            if (net.bravovan.launcher.launch.GraphicsApi.supported(s.instance().mcVersion())
                    && !(noVulkan && "vulkan".equals(other)))
                fixes.add(new Diagnosis.Fix("Switch to " + (other.equals("opengl") ? "OpenGL" : "Vulkan"),
                        "The other graphics API often avoids the driver bug", List.of(new Diagnosis.Action.SetGraphicsApi(other))));
            issues.add(new Diagnosis.Issue("gpu-driver-crash", Diagnosis.Severity.CRASH,
                    "Your graphics driver crashed",
                    "The crash happened inside " + lib + " - updating the graphics driver (NVIDIA / AMD / Intel website) fixes this almost always.",
                    fixes, List.of()));
        }
    }

    /** Library jars in the mods folder - loose Fabric API modules or MixinExtras next to Fabric API,
     *  and libraries copied over from another client. They are turned off, not deleted. */
    private static void looseLibraries(Snapshot s, String text, List<Diagnosis.Issue> issues) {
        // Runs only when the text mentions mixin, or the filtered trace has a class-linkage error.
        boolean mixin = text.contains("Mixin") || text.contains("mixin");
        boolean classLoading = CLASS_LOADING.matcher(errorsOnly(text)).find();
        if (!mixin && !classLoading) return;
        boolean fabricApi = false;
        List<ModScanner.ModInfo> loose = new ArrayList<>();
        List<ModScanner.ModInfo> copiedLibraries = new ArrayList<>();
        for (ModScanner.ModInfo mod : s.enabledMods()) {
            String id = mod.id() == null ? "" : mod.id();
            // Fabric API is noted and is never reported itself.
            if (id.equals("fabric-api") || id.equals("fabric")) { fabricApi = true; continue; }
            // Files whose lowercased name fits the copied-library pattern are caught whatever
            // their id.
            if (LUNAR_LIBRARY.matcher(mod.file().getFileName().toString().toLowerCase(Locale.ROOT)).matches()) {
                copiedLibraries.add(mod);
                continue;
            }
            // Ids like fabric-rendering-v1 or fabric-api-base count as loose Fabric API modules,
            // as does a separate MixinExtras.
            if (id.equals("mixinextras") || id.matches("fabric-[a-z0-9-]+-(v\\d+|base)")) loose.add(mod);
        }
        // Loose Fabric modules only matter in a mixin crash, and only next to Fabric API or MixinExtras.
        if (!mixin || !fabricApi && loose.stream().noneMatch(m -> "mixinextras".equals(m.id()))) loose.clear();
        // Copied libraries are kept whatever the crash kind. The loose modules survive the
        // clearing above only when the text mentions mixin and Fabric API or a loose MixinExtras
        // is present.
        loose.addAll(copiedLibraries);
        if (loose.isEmpty()) return;
        List<Diagnosis.Action> off = new ArrayList<>();
        for (ModScanner.ModInfo mod : loose) off.add(new Diagnosis.Action.Disable(mod.file(), mod.displayName()));
        // Raises one issue with one fix that holds a Disable action for each file; the message
        // names the first file as its example.
        issues.add(new Diagnosis.Issue("loose-libraries", Diagnosis.Severity.CRASH,
                "Old library files in your mods folder",
                loose.size() + " file" + (loose.size() == 1 ? " is" : "s are") + " a library, not a mod (like "
                        + loose.get(0).displayName()
                        + ") - usually copied over from another client. Fabric already brings newer copies, and these old ones break other mods.",
                List.of(new Diagnosis.Fix("Turn the old libraries off", "They stay in the folder, turned off", off)),
                List.of()));
    }

    /** Caches, files and particle mods that a crash proves broken. */
    private static void gameFiles(Snapshot s, String text, List<Diagnosis.Issue> issues) {
        // Most checks here use the filtered trace, and a few use the whole text.
        String trace = errorsOnly(text);
        // Fabric's remapped game jars are broken or couldn't be written.
        boolean brokenRemap = text.contains("remappedJars") && (trace.contains("ZipException")
                || trace.contains("zip END header") || trace.contains("error remapping game jars")
                || trace.contains("NoSuchFileException") || trace.contains("AccessDeniedException"))
                || trace.contains("error remapping game jars")
                || text.contains("error remapping game jars") && text.contains("remappedJars");
        // Raised when the remapped-jars folder appears with a zip, missing-file or access error,
        // or whenever the remapping failure itself is logged.
        if (brokenRemap)
            issues.add(new Diagnosis.Issue("fabric-cache", Diagnosis.Severity.CRASH,
                    "Fabric's game files are broken",
                    "Fabric couldn't finish preparing Minecraft (low memory or disk space, or an antivirus took its temporary file). "
                            + "Velo clears them and Fabric builds them again on the next start - add the BravoVan folder to your antivirus exceptions if this keeps happening.",
                    List.of(new Diagnosis.Fix("Rebuild Fabric's game files", "Takes a minute on the next start",
                            List.of(new Diagnosis.Action.ClearFabricCache()))), List.of()));
        // Essential's loader failed reading its own files - not a mod conflict.
        if (text.contains("EssentialLoaderBase") && (text.contains("NoSuchFileException") || text.contains("ZipException") || text.contains("zip END header"))
                && text.contains("essential"))
            issues.add(new Diagnosis.Issue("essential-files", Diagnosis.Severity.CRASH,
                    "Essential's files are incomplete",
                    "Essential couldn't find its own files (a download that broke off, or an antivirus removed one). "
                            + "Velo empties Essential's folder and Essential downloads them again on the next start.",
                    List.of(new Diagnosis.Fix("Download Essential's files again", "Takes a moment on the next start",
                            List.of(new Diagnosis.Action.ClearEssentialCache()))), List.of()));
        // A mod jar vanished during Fabric's mod resolution - something removed or locked the file,
        // so no mod is blamed.
        java.util.regex.Matcher gone = MOD_FILE_GONE.matcher(trace);
        if (gone.find() && trace.contains("ModResolutionException"))
            issues.add(new Diagnosis.Issue("mod-file-gone", Diagnosis.Severity.CRASH,
                    gone.group(2) + " disappeared while the game started",
                    "Something removed or locked that mod file right after Fabric found it - usually an antivirus, or the mods folder changed while Minecraft was starting. "
                            + "Start again; add the BravoVan folder to your antivirus exceptions if it happens again.",
                    List.of(), List.of()));
        // A crash while ticking a particle: every enabled mod with "particle" in its id or name is
        // a suspect.
        if (trace.contains("Ticking Particle") || text.contains("Description: Ticking Particle")) {
            List<Diagnosis.Action> off = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (ModScanner.ModInfo mod : s.enabledMods()) {
                // A mod matches when its lowercased id or display name contains "particle", with
                // null treated as empty. Velo's mods are never suspects.
                String id = mod.id() == null ? "" : mod.id().toLowerCase(Locale.ROOT);
                String name = mod.displayName() == null ? "" : mod.displayName().toLowerCase(Locale.ROOT);
                if ((id.contains("particle") || name.contains("particle")) && !isVelo(mod)) {
                    off.add(new Diagnosis.Action.Disable(mod.file(), mod.displayName()));
                    names.add(mod.displayName());
                }
            }
            // Without a matching mod, no issue is raised. With exactly one, the fix names it;
            // otherwise the fix says particle mods.
            if (!off.isEmpty())
                issues.add(new Diagnosis.Issue("particle-mod", Diagnosis.Severity.CRASH,
                        "A particle mod broke a particle",
                        "Minecraft crashed updating a particle another mod changed or removed - "
                                + String.join(", ", names) + ".",
                        List.of(new Diagnosis.Fix("Turn " + (names.size() == 1 ? names.get(0) : "particle mods") + " off", null, off)),
                        List.of()));
        }
    }

    /** "between 0.43.6 (inclusive) and 0.44.0 (exclusive)" / "version 1.0.4 or later" -> a range Modrinth reads. */
    static String fabricRange(String words) {
        // Tries three wordings in order. Example: "between 2.1 (inclusive) and 3.0 (exclusive)"
        // gives ">=2.1 <3.0", and "version 5.2 or later" gives ">=5.2".
        Matcher between = Pattern.compile("between (\\S+) \\(inclusive\\) and (\\S+) \\(exclusive\\)").matcher(words);
        if (between.find()) return ">=" + between.group(1) + " <" + between.group(2);
        Matcher later = Pattern.compile("version (\\S+) or later").matcher(words);
        if (later.find()) return ">=" + later.group(1);
        // Only a bare "version X" as the whole stripped string yields X; other wording, such as
        // "any version", gives null.
        Matcher exact = Pattern.compile("^version (\\S+)$").matcher(words.strip());
        return exact.find() ? exact.group(1) : null;
    }

    /** Stable fingerprint: root exception plus the top frames past the JVM internals. */
    static String signature(String text) {
        StringBuilder key = new StringBuilder();
        Matcher exception = EXCEPTION.matcher(text);
        String root = null;
        while (exception.find()) root = exception.group(1); // the last "Caused by:" is the root
        // The key starts with the root class name, or "none" when no exception line matched.
        key.append(root == null ? "none" : root);
        Matcher frame = FRAME.matcher(text);
        int frames = 0;
        // Takes at most four frames, skipping JDK frames without counting them. $N numbers in
        // class names collapse to $, and a trailing $N on a method is cut, so differing anonymous
        // class and lambda numbers share a key. Example: a frame in Foo$2.lambda$tick$0 adds
        // |Foo$.lambda$tick.
        while (frame.find() && frames < 4) {
            String cls = frame.group(1);
            if (cls.startsWith("java.") || cls.startsWith("jdk.") || cls.startsWith("sun.")) continue;
            key.append('|').append(cls.replaceAll("\\$\\d+", "\\$")).append('.').append(frame.group(2).replaceAll("\\$\\d+$", ""));
            frames++;
        }
        // With no exception and no frame, the first line mentioning requires, incompatible or
        // Error is used, with digits replaced by #, so version numbers do not split the key;
        // "unknown" is used when no line matches.
        if (root == null && frames == 0) {
            // mod-resolution style crashes carry no stack - fingerprint the opening complaint
            String first = text.lines().filter(l -> l.contains("requires") || l.contains("incompatible") || l.contains("Error")).findFirst().orElse("unknown");
            key.append('|').append(first.replaceAll("\\d+", "#").strip());
        }
        // The readable key is hashed through Snapshot.hash, so equal keys give equal signatures.
        return Snapshot.hash(key.toString());
    }

    /** CrashReportDialog owns the friendly-summary rules; reuse them rather than drift a copy. */
    private static String summary(String crash, String log) {
        // Any RuntimeException from the dialog's rules leaves the summary null rather than failing
        // the analysis.
        try { return net.bravovan.launcher.ui.CrashReportDialog.causeOf(crash, log); }
        catch (RuntimeException e) { return null; }
    }

    private static Map<String, ModScanner.ModInfo> packageIndex(Snapshot s) {
        // putIfAbsent keeps the first enabled mod that lists a package, in enabledMods order.
        Map<String, ModScanner.ModInfo> index = new LinkedHashMap<>();
        for (ModScanner.ModInfo mod : s.enabledMods())
            for (String pkg : mod.packages()) index.putIfAbsent(pkg, mod);
        return index;
    }

    private static ModScanner.ModInfo owner(Map<String, ModScanner.ModInfo> byPackage, String className) {
        // For com.example.mymod.client.Screen, the lookups are com.example.mymod, then
        // com.example. A class with fewer than three parts never matches.
        String[] parts = className.split("\\.");
        // Most specific package first, at most three segments deep, at least two.
        for (int depth = Math.min(3, parts.length - 1); depth >= 2; depth--) {
            ModScanner.ModInfo mod = byPackage.get(String.join(".", Arrays.copyOf(parts, depth)));
            if (mod != null) return mod;
        }
        return null;
    }

    private static ModScanner.ModInfo disabledOwner(Snapshot s, String className) {
        for (ModScanner.ModInfo mod : s.mods()) {
            // Only disabled mods without a scan problem are considered. A package matches when the
            // class name starts with it plus a dot, so com.example does not claim com.examplemod.
            if (mod.enabled() || mod.problem() != ModScanner.Problem.NONE) continue;
            for (String pkg : mod.packages())
                if (className.startsWith(pkg + ".")) return mod;
        }
        return null;
    }

    /**
     * Uses the same prefix-plus-dot rule; the first LIBRARIES entry that matches wins.
     */
    private static String[] library(String className) {
        for (Map.Entry<String, String[]> e : LIBRARIES.entrySet())
            if (className.startsWith(e.getKey() + ".")) return e.getValue();
        return null;
    }

    /**
     * A config declared by a nested mod is charged to the outer enabled mod that carries it.
     */
    private static ModScanner.ModInfo mixinOwner(Snapshot s, String config) {
        for (ModScanner.ModInfo mod : s.enabledMods()) {
            if (mod.mixinConfigs().contains(config)) return mod;
            for (ModScanner.ModInfo nested : mod.nested())
                if (nested.mixinConfigs().contains(config)) return mod;
        }
        return null;
    }

    /** The mod a stack trace points at: a mixin handler's owner, or the first non-platform frame's mod. */
    private static ModScanner.ModInfo stackCulprit(String text, Map<String, ModScanner.ModInfo> byPackage,
            java.util.function.Function<String, ModScanner.ModInfo> byId) {
        // The last "Caused by:" block is searched first, then the whole trace.
        List<String> blocks = new ArrayList<>();
        // The last Caused by block comes first, then the whole text; without any Caused by, only
        // the whole text is searched.
        int causedBy = text.lastIndexOf("Caused by:");
        if (causedBy >= 0) blocks.add(text.substring(causedBy));
        blocks.add(text);
        for (String block : blocks) {
            Matcher frame = FRAME.matcher(block);
            int seen = 0;
            // At most 40 frames per block are examined, platform frames included in the count.
            while (frame.find() && seen++ < 40) {
                String cls = frame.group(1);
                Matcher handler = MIXIN_HANDLER.matcher(frame.group(2));
                if (handler.find()) {
                    // A generated mixin handler carries the id of the mod that injected it.
                    ModScanner.ModInfo injected = byId.apply(handler.group(1));
                    // A handler from Fabric's own modules, the loader or MixinExtras is passed
                    // over, and the frame is then judged by its class like any other.
                    if (injected != null && !managedId(injected.id())) return injected;
                }
                // Platform classes are skipped, so the first frame left belongs to a mod package
                // or to nothing known.
                if (platform(cls)) continue;
                ModScanner.ModInfo mod = owner(byPackage, cls);
                if (mod != null) return mod;
            }
        }
        return null;
    }

    /** Fabric's own machinery is never the culprit - naming it sends the player after nothing. */
    private static boolean managedId(String id) {
        // A null id is treated as managed, so a handler with no resolvable owner id is never
        // blamed.
        return id == null || id.equals("fabric-api") || id.startsWith("fabric-")
                || id.equals("fabricloader") || id.equals("mixinextras");
    }

    /**
     * True when a resource reload is logged and the filtered text still has an exception, or on
     * any of the three pack-loading messages.
     */
    private static boolean resourceReload(String text) {
        return text.contains("Reloading ResourceManager") && errorsOnly(text).contains("Exception")
                || text.contains("Caught error loading resourcepacks")
                || text.contains("Error loading resource pack") || text.contains("Pack declares support for version newer than");
    }
    /** Library files copied from another client, named like: extlib_nightvision-1.21.6-1.4-6e2937adff954b57.jar */
    private static final Pattern LUNAR_LIBRARY = Pattern.compile(
            "[a-z0-9]+(_[a-z0-9.\\-]+)+-.+-[0-9a-f]{15,16}\\.jar");
    /**
     * Class-linkage errors that let looseLibraries run when no mixin wording is present.
     */
    private static final Pattern CLASS_LOADING = Pattern.compile(
            "NoClassDefFoundError|ClassNotFoundException|NoSuchMethodError|"
          + "NoSuchFieldError|IncompatibleClassChangeError|AbstractMethodError");
    // NoSuchFileException path pointing at a mods/*.jar.
    private static final Pattern MOD_FILE_GONE = Pattern.compile(
            "NoSuchFileException: (\\S*[\\\\/]mods[\\\\/]([^\\\\/\\r\\n]+\\.jar))");

    /** The class belongs to the platform - the JVM, Minecraft, the loader or common libraries -
     *  so no mod is blamed for it. */
    private static boolean platform(String className) {
        // Packages of the JVM, the game, the loader and common libraries that stackCulprit steps
        // over when looking for a mod frame.
        return className.startsWith("java.") || className.startsWith("jdk.")
                || className.startsWith("sun.") || className.startsWith("com.sun.")
                || className.startsWith("net.minecraft.") || className.startsWith("com.mojang.")
                || className.startsWith("net.fabricmc.loader.")  // Fabric itself
                || className.startsWith("org.spongepowered.")   // Mixin
                || className.startsWith("org.lwjgl.")
                || className.startsWith("io.netty.") || className.startsWith("com.google.")
                || className.startsWith("org.apache.") || className.startsWith("it.unimi.")
                || className.startsWith("com.llamalad7.mixinextras.") // MixinExtras, loader-provided
                || className.startsWith("org.objectweb.")   // ObjectWeb ASM
                || className.startsWith("cpw.");            // ModLauncher
    }
    private static boolean isVelo(ModScanner.ModInfo mod) {
        // Both Velo mod ids are matched exactly. Such mods are kept out of the particle, clash and
        // mixin-apply suspects and get their own culprit issue.
        return mod.id() != null && (mod.id().equals("velo-client") || mod.id().equals("velo-addons"));
    }
    /**
     * orElseDisable is passed into the Update action; the label and detail text are the same
     * either way.
     */
    private static Diagnosis.Fix update(ModScanner.ModInfo mod, boolean orElseDisable) {
        return new Diagnosis.Fix("Update " + mod.displayName(),
                "Gets the newest version (turns it off if there's none for this Minecraft version)",
                List.of(new Diagnosis.Action.Update(mod.file(), mod.displayName(), mod.id(), orElseDisable)));
    }
    /**
     * Disables the mod's file through a Disable action, labelled with its display name.
     */
    private static Diagnosis.Fix off(ModScanner.ModInfo mod) {
        return new Diagnosis.Fix("Turn " + mod.displayName() + " off", "It stays installed - turn it back on any time",
                List.of(new Diagnosis.Action.Disable(mod.file(), mod.displayName())));
    }

    private static long physicalMb() {
        try {
            // Reads total physical memory through the JDK's extended operating-system bean; if the
            // cast or the call throws, 8192 MB is assumed.
            var os = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            return os.getTotalMemorySize() / (1024 * 1024);
        } catch (Throwable e) { return 8192; }
    }
}
