/*
 * Finds a java executable to start the game with by checking JAVA_HOME's bin folder first and then
 * each PATH entry in order, looking for java.exe on Windows.
 */
package net.bravovan.launcher.launch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Finds a java binary when the launcher's own runtime has none (a trimmed runtime image). */
public final class JavaRuntimeFallback {

    private JavaRuntimeFallback() {}

    /** A java from JAVA_HOME, else the first one on the PATH. */
    public static Path ensureAvailable() throws IOException {
        String exe = OsRules.currentOsName().equals("windows") ? "java.exe" : "java";
        String home = System.getenv("JAVA_HOME");
        if (home != null && !home.isBlank()) {
            Path java = Path.of(home, "bin", exe);
            // A JAVA_HOME without an executable java is skipped rather than failing, so the PATH
            // search still runs.
            if (Files.isExecutable(java)) return java;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                // Empty entries, as from a doubled separator, are skipped so they don't resolve
                // against the working directory.
                if (dir.isBlank()) continue;
                Path java = Path.of(dir, exe);
                if (Files.isExecutable(java)) return java;
            }
        }
        throw new IOException("No Java found to start the game: the launcher's own Java has no java binary, "
                + "and there is none in JAVA_HOME or on the PATH");
    }
}
