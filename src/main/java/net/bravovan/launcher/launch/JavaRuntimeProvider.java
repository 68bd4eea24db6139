package net.bravovan.launcher.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;

/**
 * Provides the Java runtime the game runs on:
 *
 * <ol>
 *   <li>The launcher's own JVM is used whenever it already satisfies the
 *       version's required major, so no download is needed;</li>
 *   <li>Otherwise Mojang's runtime for the version's component is downloaded,
 *       every file SHA1-verified.</li>
 * </ol>
 */
public final class JavaRuntimeProvider {

    private static final String RUNTIME_INDEX = System.getProperty("velo.javaRuntimeIndex",
            "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json");
    private static final String COMPLETE_MARKER = ".velo-complete";

    /**
     * A JVM able to start a version, and whether it is the launcher's own
     * ({@code bundled=true}) or a Mojang-provisioned runtime ({@code bundled=false}).
     */
    public record JavaRuntime(Path binary, int feature, boolean bundled) {}

    private JavaRuntimeProvider() {
    }

    /** The Java feature release the version requires (version.json javaVersion). */
    public static int requiredFeature(JsonObject versionJson) {
        try {
            return versionJson.getAsJsonObject("javaVersion").get("majorVersion").getAsInt();
        } catch (Exception e) {
            // Version JSONs without javaVersion are treated as needing 17.
            return 17; // fallback when the version JSON has no javaVersion
        }
    }

    /**
     * Returns a JVM able to run Minecraft of {@code versionJson}:
     * the launcher's own JVM when its major matches the version's
     * {@code javaVersion} or is newer, otherwise Mojang's per-component
     * runtime, downloaded SHA-verified on first use.
     */
    public static synchronized JavaRuntime forVersion(JsonObject versionJson, LaunchProgressListener listener) throws IOException {
        // Both overloads lock the class, so two launches never install the same runtime at once.
        return forVersion(versionJson, listener, false);
    }

    /**
     * {@code exactFeature=true} forces the needed runtime even when the
     * launcher's own JVM is newer.
     */
    public static synchronized JavaRuntime forVersion(JsonObject versionJson,
                                                      LaunchProgressListener listener,
                                                      boolean exactFeature) throws IOException {
        int required = requiredFeature(versionJson);
        int own = Runtime.version().feature();
        // The launcher's own JVM is used when its major equals the required one, or is newer and
        // exactFeature is off. With 17 required and the launcher on 21, it is used unless
        // exactFeature is set. With 21 required and the launcher on 17, a runtime is always
        // provisioned.
        if (own == required || (own > required && !exactFeature)) {
            return new JavaRuntime(ownBinary(), own, true);
        }
        if (exactFeature && own > required) {
            LauncherLog.info("A mod needs exactly Java " + required
                    + " - using Mojang's runtime instead of the launcher's Java " + own);
        }
        String component = "java-runtime-delta";
        // Without a component in the version JSON, "java-runtime-delta" is used.
        try { component = versionJson.getAsJsonObject("javaVersion").get("component").getAsString(); } catch (Exception ignored) {}
        LauncherLog.info("Launcher runs on Java " + own + " but this version needs Java " + required + " - using Mojang's " + component);
        Path dir = VeloPaths.sharedRoot().resolve("runtimes").resolve(component);
        Path binary = runtimeBinary(dir);
        // The marker and the binary must both exist. A marker without a java binary leads to a
        // reinstall.
        if (Files.exists(dir.resolve(COMPLETE_MARKER)) && Files.exists(binary)) {
            return new JavaRuntime(binary, required, false);
        }
        listener.onPhase("Downloading Java " + required + "...");
        install(component, dir, listener);
        binary = runtimeBinary(dir);
        if (!Files.exists(binary)) {
            throw new IOException("Downloaded Java " + required + " but no java binary was found in " + dir);
        }
        return new JavaRuntime(binary, required, false);
    }

    /** Downloads Mojang's runtime for {@code component} — every file SHA1-verified. */
    private static void install(String component, Path dir, LaunchProgressListener listener) throws IOException {
        JsonObject index = MojangVersionService.getJson(RUNTIME_INDEX);
        String platform = platformKey();
        if (!index.has(platform) || !index.getAsJsonObject(platform).has(component)
                || index.getAsJsonObject(platform).getAsJsonArray(component).isEmpty()) {
            throw new IOException("Mojang has no " + component + " Java runtime for " + platform + ". "
                    + "Install Java " + component + " yourself and start the launcher with it.");
        }
        // Only the first build listed for the component is installed.
        JsonObject entry = index.getAsJsonObject(platform).getAsJsonArray(component).get(0).getAsJsonObject();
        JsonObject manifest = MojangVersionService.getJson(entry.getAsJsonObject("manifest").get("url").getAsString());

        // The marker is removed before any file is touched and written again only at the very end.
        // An interrupted install therefore never passes the check at line 90 and is repaired on
        // the next launch.
        Files.deleteIfExists(dir.resolve(COMPLETE_MARKER)); // mid-repair: not complete until it ends
        Files.createDirectories(dir);
        record FileJob(Path path, String url, String sha1, long size, boolean executable) {}
        List<FileJob> jobs = new ArrayList<>();
        List<Map.Entry<Path, String>> links = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : manifest.getAsJsonObject("files").entrySet()) {
            Path path = dir.resolve(e.getKey()).normalize();
            // normalize() followed by startsWith() drops manifest keys such as "../x" that would
            // resolve outside dir. Those entries are skipped without an error.
            if (!path.startsWith(dir)) continue; // never write outside the runtime dir
            JsonObject file = e.getValue().getAsJsonObject();
            switch (file.get("type").getAsString()) {
                case "directory" -> Files.createDirectories(path);
                case "link" -> links.add(Map.entry(path, file.get("target").getAsString()));
                case "file" -> {
                    JsonObject raw = file.getAsJsonObject("downloads").getAsJsonObject("raw");
                    jobs.add(new FileJob(path, raw.get("url").getAsString(), raw.get("sha1").getAsString(),
                            raw.get("size").getAsLong(),
                            file.has("executable") && file.get("executable").getAsBoolean()));
                }
                // Entry types other than directory, link and file are ignored.
                default -> {}
            }
        }

        // Verify/download in parallel on virtual threads;
        // the sum of the file sizes drives the byte-level UI.
        long total = jobs.stream().mapToLong(FileJob::size).sum();
        AtomicLong done = new AtomicLong();
        ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (FileJob job : jobs) {
                futures.add(executor.submit(() -> {
                    Downloader.ensure(URI.create(job.url()), job.path(), job.sha1(), job.size(), n -> {
                        long now = done.addAndGet(n);
                        // The counter and the listener are shared by all download threads, so the
                        // listener is called concurrently. Math.max(1, total) avoids dividing by
                        // zero when the manifest lists no files. Example: 50 MB done of 200 MB
                        // gives 0.25.
                        listener.onProgress(Math.min(1.0, now / (double) Math.max(1, total)));
                        listener.onBytes(now, total);
                    });
                    if (job.executable()) //noinspection ResultOfMethodCallIgnored
                        job.path().toFile().setExecutable(true);
                    return null;
                }));
            }
            // Waits in submission order, and the first failing job ends the wait. shutdown() at
            // line 162 only stops new submissions, so downloads already running keep going.
            for (Future<?> future : futures) future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Java download interrupted", e);
        } catch (ExecutionException e) {
            // The download's own IOException is rethrown unwrapped, so its message, not a generic
            // wrapper, reaches the caller.
            throw e.getCause() instanceof IOException io ? io : new IOException("Java download failed", e.getCause());
        } finally {
            executor.shutdown();
        }

        // Links are created only after every file has downloaded. A failing link is swallowed, so
        // the runtime can still be marked complete without it.
        for (Map.Entry<Path, String> link : links) {
            try {
                // Deleting first lets a repair run replace an existing link instead of failing on
                // it.
                Files.deleteIfExists(link.getKey());
                Files.createDirectories(link.getKey().getParent());
                Files.createSymbolicLink(link.getKey(), Path.of(link.getValue()));
            } catch (Exception e) {
                // link failures are ignored
            }
        }
        // Only the marker's existence is checked. Its content, the runtime version name, is
        // informational.
        Files.writeString(dir.resolve(COMPLETE_MARKER), entry.getAsJsonObject("version").get("name").getAsString(),
                StandardCharsets.UTF_8);
    }

    private static Path runtimeBinary(Path dir) {
        // macOS runtimes keep java inside jre.bundle rather than under bin.
        return OsRules.currentOsName().equals("osx")
                ? dir.resolve("jre.bundle/Contents/Home/bin/java")
                : dir.resolve("bin").resolve(isWindows() ? "java.exe" : "java");
    }

    /** The JVM the launcher itself runs on — the fallback when it satisfies the requirement. */
    private static Path ownBinary() throws IOException {
        Path path = Path.of(System.getProperty("java.home"), "bin", isWindows() ? "java.exe" : "java");
        if (!Files.exists(path)) { // no java binary under java.home
            return JavaRuntimeFallback.ensureAvailable();
        }
        return path;
    }

    /** Mojang runtime platform key of this JVM (index keys). */
    private static String platformKey() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm");
        // On Windows, "arm" is tested before bitness. "aarch64" gives windows-arm64 and "amd64"
        // gives windows-x64. On Linux only "64" counts, so both "amd64" and "aarch64" give
        // "linux".
        if (isWindows()) return arm ? "windows-arm64" : arch.contains("64") ? "windows-x64" : "windows-x86";
        if (isMac())     return arm ? "mac-os-arm64" : "mac-os";
        return arch.contains("64") ? "linux" : "linux-i386";
    }

    private static boolean isWindows() {
        return OsRules.currentOsName().equals("windows");
    }

    private static boolean isMac() {
        return OsRules.currentOsName().equals("osx");
    }
}
