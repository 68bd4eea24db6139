package net.bravovan.launcher.launch;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.RunningInstanceManager;

/**
 * System doctor: memory/swap/disk/process/CPU checks with human, actionable
 * wording.
 */
public final class SystemHealth {
    private SystemHealth() {}

    public enum Level { OK, INFO, WARN }
    public record Finding(Level level, String title, String detail) {}

    public static List<Finding> check(Instance instance) {
        List<Finding> out = new ArrayList<>();
        long total = MemoryPlanner.totalSystemMb();
        // A value of zero or less is treated as unknown: it shows "?" and never sets the risky
        // flags below.
        long free = MemoryPlanner.availableSystemMb();
        MemoryPlanner.Plan plan = MemoryPlanner.plan(instance);

        // RAM
        if (plan.warning() != null)
            out.add(new Finding(Level.WARN, "Memory", plan.warning()));
        else
            out.add(new Finding(Level.OK, "Memory", String.format(Locale.ROOT,
                    "%.1f GB for the game, %s GB free of %.0f GB.",
                    plan.maxMb() / 1024.0, free > 0 ? String.format(Locale.ROOT, "%.1f", free / 1024.0) : "?",
                    total / 1024.0)));

        // Swap / page file - the safety net against hard freezes
        long swap = totalSwapMb();
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // -1 means the size is unknown, and then no swap finding is added at all.
        if (swap >= 0) {
            // Machines with 24 GB or more get the OK finding even with no swap. For example, with
            // a 4096 MB heap and 1024 MB native overhead, less than 7168 MB free raises this to
            // WARN.
            if (swap < 512 && total < 24 * 1024L) {
                // Warn only when free RAM is short of the game's heap plus the
                // planner's native overhead plus 2 GB.
                boolean risky = free > 0 && free < plan.maxMb()
                        + MemoryPlanner.nativeOverheadMb(instance) + 2048;
                out.add(new Finding(risky ? Level.WARN : Level.INFO,
                        windows ? "Page file" : "Swap",
                        (windows ? "The Windows page file is off or tiny" : "This system has no swap") +
                        " - when RAM runs out the PC freezes instead of slowing down. " +
                        (windows ? "Set the page file to \"System managed\" (System > Advanced > Performance)." :
                                "Adding a 4-8 GB swap file prevents hard freezes.")));
            } else {
                out.add(new Finding(Level.OK, windows ? "Page file" : "Swap",
                        String.format(Locale.ROOT, "%.1f GB available as a safety net.", swap / 1024.0)));
            }
        }

        // Disk - full disk corrupts worlds when the game tries to save
        long diskFree = freeDiskMb(instance != null
                ? InstancePaths.dir(instance.id())
                : VeloPaths.root());
        // Below 1024 MB free warns, below 4096 MB is INFO, and unknown (-1) adds nothing.
        if (diskFree >= 0) {
            if (diskFree < 1024)
                out.add(new Finding(Level.WARN, "Disk space",
                        String.format(Locale.ROOT, "Only %.1f GB free - worlds can get corrupted when the disk fills up while saving. Free some space first.", diskFree / 1024.0)));
            else if (diskFree < 4096)
                out.add(new Finding(Level.INFO, "Disk space",
                        String.format(Locale.ROOT, "%.1f GB free - getting low.", diskFree / 1024.0)));
            else
                out.add(new Finding(Level.OK, "Disk space", String.format(Locale.ROOT, "%.0f GB free.", diskFree / 1024.0)));
        }

        // Already running - counts our own instances and Minecraft processes
        // started by other launchers.
        int ours = RunningInstanceManager.running().size();
        int others = otherMinecraftProcesses();
        if (ours + others > 0) {
            String who = (ours > 0 && others > 0)
                ? ours + " from Velo and " + others + " from other launchers"
                : ours > 0 ? ours + " from Velo" : others + " from another launcher";
            // Running instances keep holding their RAM - a second one needs the
            // free headroom for its own slice.
            boolean risky = free > 0 && free < plan.maxMb()
                    + MemoryPlanner.nativeOverheadMb(instance) + 1024;
            // The margin here is 1024 MB rather than 2048, on top of the heap and overhead.
            out.add(new Finding(risky ? Level.WARN : Level.INFO,
                    "Already running",
                    "Minecraft is already running (" + who + ")."
                    + (risky ? " There isn't enough free memory for another one - close it first." : "")));
        }

        // CPU cores - on a 2-thread machine, Performance mode matters
        int cores = Runtime.getRuntime().availableProcessors();
        // availableProcessors counts hardware threads visible to the JVM, not physical cores.
        if (cores <= 2)
            out.add(new Finding(Level.INFO, "CPU",
                    cores + " CPU threads - pick the Performance mode in-game for steadier FPS."));
        return out;
    }

    /** Warnings that should grab attention. Findings the user silenced are
     * filtered out by title - the check itself still runs, so a fixed problem
     * disappears by itself. */
    public static List<Finding> warnings(List<Finding> all) {
        // Silencing works per title, so one silenced "Memory" warning hides every later Memory
        // warning.
        List<String> silenced = LauncherSettings.get().silencedChecks;
        return all.stream().filter(f -> f.level() == Level.WARN
                && (silenced == null || !silenced.contains(f.title()))).toList();
    }

    /** Remembers that the user knows about these findings, so warnings() skips them. */
    public static void silence(List<Finding> findings) {
        LauncherSettings.Data settings = LauncherSettings.get();
        if (settings.silencedChecks == null) settings.silencedChecks = new ArrayList<>();
        // Titles already present are skipped, so repeated silencing doesn't grow the list.
        for (Finding finding : findings) {
            if (!settings.silencedChecks.contains(finding.title()))
                settings.silencedChecks.add(finding.title());
        }
        LauncherSettings.save(settings);
    }

    /** -1 when the swap size can't be determined. */
    private static long totalSwapMb() {
        try {
            if (MemoryPlanner.isLinux()) {
                // SwapTotal is given in kB, e.g. "SwapTotal: 2097148 kB" gives 2047 MB.
                for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
                    if (line.startsWith("SwapTotal:"))
                        return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024;
                }
                // On Linux, a meminfo without a SwapTotal line counts as unknown.
                return -1;
            }
            if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                var os = ManagementFactory.getOperatingSystemMXBean();
                if (os instanceof OperatingSystemMXBean sun) {
                    // On Windows the reported swap total includes physical memory.
                    long swapTotal = sun.getTotalSwapSpaceSize();
                    long physical = sun.getTotalMemorySize();
                    // For example, a 24 GB swap total on a 16 GB machine gives an 8192 MB page
                    // file. Systems other than Linux and Windows get -1.
                    return Math.max(0, (swapTotal - physical) / (1024 * 1024));
                }
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /** Free space on whatever partition backs the path, -1 when unknown. */
    private static long freeDiskMb(Path path) {
        try {
            Path p = path;
            while (p != null && !Files.exists(p)) p = p.getParent();
            return p == null ? -1 : Files.getFileStore(p).getUsableSpace() / (1024 * 1024);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Java processes that are not OUR running instances but look like Minecraft
     * (best effort - command line scan). */
    private static int otherMinecraftProcesses() {
        Set<Long> ours = new HashSet<>();
        for (RunningInstanceManager.RunningInstance r : RunningInstanceManager.running()) {
            // An instance whose pid can't be read is skipped and could then count as another
            // launcher's.
            try { ours.add(r.process().pid()); } catch (Exception ignored) {}
        }
        long self = ProcessHandle.current().pid();
        return (int) ProcessHandle.allProcesses()
                .filter(p -> p.pid() != self && !ours.contains(p.pid()))
                .filter(p -> {
                    ProcessHandle.Info info = p.info();
                    String cmd = info.command().orElse("").toLowerCase(Locale.ROOT);
                    // The executable path must contain "java". Processes whose info is hidden give
                    // "" and never count.
                    if (!cmd.contains("java")) return false;
                    // The argument list is preferred; the full command line is the fallback.
                    String args = info.arguments().map(a -> String.join(" ", a))
                            .orElse(info.commandLine().orElse(""));
                    // The markers are the vanilla client main class, Fabric's Knot client and the
                    // bootstraplauncher module.
                    return args.contains("net.minecraft.client.main.Main")
                        || args.contains("net.fabricmc.loader.impl.launch.knot.KnotClient")
                        || args.contains("cpw.mods.bootstraplauncher");
                }).count();
    }
}
