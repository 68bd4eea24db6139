package net.bravovan.launcher.launch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.instance.InstancePaths;

/**
 * Sets BravoVan's own starting video preferences on an instance's
 * first run: unlimited FPS and VSync off.
 *
 * <p>The values are written once, at the very first launch, and then
 * belong to the user -- anything they later change in the game is
 * never touched again.
 */
public final class FirstRunOptions {

    private static final String MARKER = "velo-first-run-options.done";

    private FirstRunOptions() {}

    /** Applies the starting preferences once per instance; later launches never touch the file again. */
    public static void apply(String instanceId) {
        // The marker lives in the instance directory, not the game directory, so the one-time
        // check survives the game folder being emptied.
        Path marker = InstancePaths.dir(instanceId).resolve(MARKER);
        if (java.nio.file.Files.exists(marker)) {
            return;
        }
        try {
            Path options = InstancePaths.gameDir(instanceId).resolve("options.txt");
            List<String> lines = java.nio.file.Files.exists(options)
                    ? new ArrayList<>(java.nio.file.Files.readAllLines(options, StandardCharsets.UTF_8))
                    : new ArrayList<>();
            // An existing maxFps line means the file already holds settings, so nothing is added;
            // the marker is still written below.
            boolean alreadyCustomized = lines.stream().anyMatch(l -> l.startsWith("maxFps:"));
            if (!alreadyCustomized) {
                lines.add("maxFps:260");
                // An existing enableVsync value is kept as it is; only a missing one is added.
                if (lines.stream().noneMatch(l -> l.startsWith("enableVsync:"))) {
                    lines.add("enableVsync:false");
                }
                java.nio.file.Files.createDirectories(options.getParent());
                // Written to a temporary file first, then moved over the original.
                Path tmp = options.resolveSibling("options.txt.velo-tmp");
                java.nio.file.Files.write(tmp, lines, StandardCharsets.UTF_8);
                // If the file system can't move atomically, this throws. The marker is then not
                // written and the next launch tries again.
                java.nio.file.Files.move(tmp, options,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                LauncherLog.info("New profile: unlimited FPS and VSync off as starting video settings");
            }
            // Marked after the write, so the file is never touched on later launches.
            java.nio.file.Files.createDirectories(marker.getParent());
            // Reached even when nothing was added, so a file that was already customized is not
            // checked again.
            java.nio.file.Files.writeString(marker, "1", StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Failure only warns; the launch goes on.
            LauncherLog.warn("Couldn't write the starting video settings", e);
        }
    }
}
