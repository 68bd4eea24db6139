/*
 * Decides the game's maximum heap in MB and warns when it may not fit the machine. plan picks the
 * heap in priority order: the profile's own maximum unless it is the old 512/2048 default pair,
 * then the fixed amount when the settings' memory mode is "fixed", then automatic, which grows
 * with the jar count in the mods folder and the render distance in options.txt. The warning
 * compares heap plus nativeOverheadMb with totalSystemMb; when the total is unknown (0), no
 * warning is made.
 */
package net.bravovan.launcher.launch;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import com.sun.management.OperatingSystemMXBean;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;

/**
 * How much heap the game gets: the profile's own maximum, else the fixed amount from the
 * settings, else an automatic amount from the mod count and render distance that fits the PC.
 */
public final class MemoryPlanner {

    /** The heap to start with, and a warning when it may not fit this PC (null when it does). */
    public record Plan(int maxMb, String warning) {}

    /** The memory pair older launcher versions stored on every new profile. */
    private static final int LEGACY_MIN_MB = 512;
    private static final int LEGACY_MAX_MB = 2048;

    private MemoryPlanner() {}

    public static Plan plan(Instance instance) {
        LauncherSettings.Data settings = LauncherSettings.get();
        long total = totalSystemMb();
        int max;
        if (instance != null && instance.ramMaxMb() != null && !isLegacyDefault(instance)) {
            max = instance.ramMaxMb();
        } else if ("fixed".equals(String.valueOf(settings.memoryMode))) {
            max = settings.fixedMemoryMb;
        } else {
            max = automatic(instance, total);
        }
        String warning = null;
        // Heap plus overhead above the total is the stronger case and is checked first; for
        // example, an 8192 MB heap with 40 mods needs 8192 + 1024 + 320 = 9536 MB, more than an
        // 8192 MB PC has.
        if (total > 0 && max + nativeOverheadMb(instance) > total) {
            warning = max + " MB is set for the game, but this PC has only " + total
                    + " MB in all. The game can't get that much - use automatic memory.";
        } else if (total > 0 && max > total * 3 / 4) {
            warning = max + " MB is most of this PC's " + total
                    + " MB - the system and other programs may run short and freeze.";
        }
        return new Plan(max, warning);
    }

    /**
     * 2 GB, plus 1 GB for a large mod list and 1 GB for a far render distance; never more than
     * half the PC's memory, never under 1 GB.
     */
    private static int automatic(Instance instance, long total) {
        int mb = 2048;
        if (instance != null) {
            if (modCount(instance) > 40) mb += 1024;
            if (readRenderDistance(InstancePaths.gameDir(instance.id())) > 16) mb += 1024;
        }
        // Worked through: 50 mods and render distance 20 give 4096; on a 6000 MB PC half is 3000,
        // which rounds down to a multiple of 256 as 2816. On a 1500 MB PC, 750 rounds to 512 and
        // the 1024 floor applies.
        if (total > 0) mb = (int) Math.min(mb, total / 2);
        return Math.max(1024, mb / 256 * 256);
    }

    /** Installed memory in MB; 0 when unknown. */
    public static long totalSystemMb() {
        try {
            // The byte count is shifted right by 20 to give MB; any RuntimeException, such as a
            // failed cast of the MXBean, gives 0.
            return ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() >> 20;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Memory free for a new program in MB (on Linux MemAvailable); 0 or less when unknown. */
    public static long availableSystemMb() {
        if (isLinux()) {
            try {
                for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
                    // MemAvailable is in kB: stripping all non-digits from "MemAvailable: 8192000
                    // kB" leaves 8192000, and shifting right by 10 gives 8000 MB.
                    if (line.startsWith("MemAvailable:")) return Long.parseLong(line.replaceAll("[^0-9]", "")) >> 10;
                }
            } catch (IOException | RuntimeException ignored) {
                // falls back to the OS figure
            }
        }
        try {
            return ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getFreeMemorySize() >> 20;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Memory the game takes beyond its heap: about 1 GB, plus 8 MB per mod. */
    public static long nativeOverheadMb(Instance instance) {
        return 1024 + (instance == null ? 0 : 8L * modCount(instance));
    }

    public static boolean isLinux() {
        return OsRules.currentOsName().equals("linux");
    }

    /** True when the profile still holds the memory pair older versions stored by default. */
    public static boolean isLegacyDefault(Instance instance) {
        return instance.ramMaxMb() != null && instance.ramMaxMb() == LEGACY_MAX_MB
                && instance.ramMinMb() != null && instance.ramMinMb() == LEGACY_MIN_MB;
    }

    /** The render distance in the game dir's options.txt; 12 (the game's default) when unset. */
    public static int readRenderDistance(Path gameDir) {
        try {
            for (String line : Files.readAllLines(gameDir.resolve("options.txt"), StandardCharsets.UTF_8)) {
                // The value starts after the 15-character "renderDistance:" prefix; a value that
                // isn't a number throws and falls back to 12.
                if (line.startsWith("renderDistance:")) return Integer.parseInt(line.substring(15).strip());
            }
        } catch (IOException | RuntimeException ignored) {
            // no options yet
        }
        return 12;
    }

    private static int modCount(Instance instance) {
        try (Stream<Path> mods = Files.list(InstancePaths.modsDir(instance.id()))) {
            // Only .jar files count, matched case-insensitively; a missing mods folder makes
            // Files.list throw, which gives 0.
            return (int) mods.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).count();
        } catch (IOException e) {
            return 0;
        }
    }
}
