/*
 * Stages and starts self-updates of the installed launcher. install downloads a platform app zip
 * through UpdateService and passes it to installZip. installZip unpacks into a sibling .part
 * directory and renames it to the version's name only once launcher.jar is present, so isStaged
 * sees only whole unpacks. At the next start, hop asks hopCommand for the newest staged version
 * above AppVersion.VERSION and starts it with the binary from java(). That process carries
 * -Dvelo.appHop, so its own hopCommand returns null.
 */
package net.bravovan.launcher.launch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;

/**
 * The installer-free self-update: a release's app zip (the launcher's own jars for one platform)
 * is unpacked into {@code root()/<version>/}, and the next start of the installed launcher hops
 * into the newest unpacked version with the same Java runtime.
 */
public final class AppUpdate {

    private AppUpdate() {}

    /** Where unpacked versions live: {@code root()/<version>/launcher.jar}. */
    public static Path root() {
        return VeloPaths.root().resolve("app");
    }

    /** The platform part of an app zip's name: "windows-x64", "linux-arm64", "macos-x64"... */
    public static String platform() {
        // Only "windows" and "osx" are mapped; every other OS name, including unknown ones, counts
        // as linux.
        String os = switch (OsRules.currentOsName()) {
            case "windows" -> "windows";
            case "osx" -> "macos";
            default -> "linux";
        };
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Any architecture containing "aarch64" or "arm" maps to arm64 and everything else to x64,
        // so "amd64" on Windows gives "windows-x64".
        return os + "-" + (arch.contains("aarch64") || arch.contains("arm") ? "arm64" : "x64");
    }

    /** Only the installed launcher can hop, and only with a java binary to start the new version with. */
    public static boolean supported() {
        return UpdateService.packaged() && java() != null;
    }

    public static boolean usable(UpdateService.Release release) {
        return release.appZip() != null && supported();
    }

    /** The release's app zip for this platform, or null. */
    public static UpdateService.Asset pick(List<UpdateService.Asset> assets, String version) {
        // For a Linux x64 launcher the suffix is "-app-linux-x64.zip"; the first asset whose name
        // ends with it and contains the version string wins.
        String suffix = "-app-" + platform() + ".zip";
        for (UpdateService.Asset asset : assets) {
            if (asset.name().endsWith(suffix) && asset.name().contains(version)) return asset;
        }
        return null;
    }

    public static boolean isStaged(String version) {
        // Only the final directory name is checked, so a version still sitting under its .part
        // name never counts as staged.
        return Files.isRegularFile(root().resolve(version).resolve("launcher.jar"));
    }

    /** Downloads the app zip (resumable, hash-checked) and unpacks it. */
    public static void install(UpdateService.Asset zip, String version, Consumer<String> status,
                               Consumer<UpdateService.Transfer> progress) throws IOException, InterruptedException {
        status.accept("Downloading the new launcher");
        // The zip is saved under its asset name in the updates directory; it is deleted only after
        // a successful unpack, since a thrown error skips the delete.
        Path file = UpdateService.updatesDir().resolve(zip.name());
        Files.createDirectories(file.getParent());
        UpdateService.downloadAsset(zip, file, progress);
        installZip(file, version, status);
        Files.deleteIfExists(file);
    }

    /** Unpacks the zip next to the other versions; a half-done unpack never carries the version's name. */
    public static void installZip(Path zip, String version, Consumer<String> status) throws IOException {
        status.accept("Unpacking " + version);
        Path target = root().resolve(version);
        Path part = root().resolve(version + ".part");
        // A .part left by an earlier unpack that stopped partway is cleared first, so its files
        // can't mix with this zip's.
        delete(part);
        Files.createDirectories(part);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // An entry whose normalized path leaves the .part directory, such as one named
                // ../x, aborts the whole unpack.
                Path out = part.resolve(entry.getName()).normalize();
                if (!out.startsWith(part)) throw new IOException("Unexpected path in the update: " + entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // A zip without a top-level launcher.jar would give a version that hopCommand could never
        // start, so it is removed and rejected.
        if (!Files.isRegularFile(part.resolve("launcher.jar"))) {
            delete(part);
            throw new IOException("The update " + zip.getFileName() + " has no launcher.jar");
        }
        // Any earlier copy of the same version is deleted first, so the atomic rename moves into a
        // free name.
        delete(target);
        Files.move(part, target, StandardCopyOption.ATOMIC_MOVE);
        status.accept("Version " + version + " is ready");
    }

    /** "IOException: message (cause: ...)" - short enough for one log line. */
    public static String describe(Throwable error) {
        StringBuilder text = new StringBuilder(error.getClass().getSimpleName() + ": " + error.getMessage());
        // Causes are appended in turn, e.g. "IOException: read failed (cause: EOFException:
        // null)". The walk ends at the chain's end or at a cause that is the top error itself.
        for (Throwable cause = error.getCause(); cause != null && cause != error; cause = cause.getCause()) {
            text.append(" (cause: ").append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage()).append(')');
        }
        return text.toString();
    }

    /**
     * Starts the newest unpacked version newer than this one instead of this launcher; true when
     * it was started (the caller then ends). A hopped launcher doesn't hop again.
     */
    public static boolean hop(String[] args) {
        List<String> command = hopCommand(args);
        if (command == null) return false;
        try {
            // Nothing is logged here: the first log line would move the last run's log aside.
            new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // The new process is not waited on and its output is discarded; true tells the caller
            // to end.
            return true;
        } catch (IOException e) {
            LauncherLog.warn("Couldn't start the updated launcher - this version starts instead", e);
            return false;
        }
    }

    /** The command that starts the newest unpacked newer version, or null when there is none to start. */
    static List<String> hopCommand(String[] args) {
        // velo.appHop is set only on launchers started by a hop, which keeps them from hopping
        // again. A missing root means nothing was ever staged.
        if (System.getProperty("velo.appHop") != null || !supported() || !Files.isDirectory(root())) return null;
        String newest = null;
        try (Stream<Path> dirs = Files.list(root())) {
            // Running 1.4.0 with staged 1.3.9 and 1.5.0, plus a 1.6.0 directory lacking
            // launcher.jar, picks 1.5.0. A listing failure is logged and treated as no update.
            newest = dirs.map(d -> d.getFileName().toString())
                    .filter(v -> isStaged(v) && UpdateService.compare(v, AppVersion.VERSION) > 0)
                    .max(UpdateService::compare).orElse(null);
        } catch (IOException e) {
            LauncherLog.warn("Couldn't look for unpacked updates", e);
        }
        if (newest == null) return null;
        // The classpath is the version directory with a * wildcard, which the java launcher
        // expands to every jar in it. This launcher's arguments follow the main class unchanged.
        List<String> command = new ArrayList<>(List.of(java().toString(), "--enable-native-access=ALL-UNNAMED",
                "-Dvelo.appHop=" + newest, "-Djpackage.app-path=" + System.getProperty("jpackage.app-path"),
                "-cp", root().resolve(newest).toAbsolutePath() + java.io.File.separator + "*",
                "net.bravovan.launcher.LauncherApp"));
        command.addAll(List.of(args));
        return command;
    }

    /** The launcher's own java binary, else one from JAVA_HOME or the PATH; null when there is none. */
    private static Path java() {
        // The runtime this launcher runs on comes first; only when its binary isn't executable is
        // JavaRuntimeFallback asked, and an IOException from it makes hopping unsupported.
        Path own = Path.of(System.getProperty("java.home"), "bin",
                OsRules.currentOsName().equals("windows") ? "java.exe" : "java");
        if (Files.isExecutable(own)) return own;
        try {
            return JavaRuntimeFallback.ensureAvailable();
        } catch (IOException e) {
            return null;
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts every path before its parent, so contents are deleted before the
            // directories holding them.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
