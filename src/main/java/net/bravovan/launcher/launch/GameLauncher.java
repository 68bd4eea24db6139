/*
 * Turns a profile into a running game process. launch first lets InstantPlay adopt a waiting game,
 * else calls start, then tracks the process and runs exited when it ends. start prepares the
 * profile's folders and client mod and resolves the Fabric loader. It merges the loader's version
 * JSON over the game's and gathers libraries, the client jar and asset objects into Jobs that
 * download fetches in parallel. It then builds the java command from the JSON's argument lists,
 * filling ${...} variables, and starts it with output in logs/console.log.
 */
package net.bravovan.launcher.launch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.QuickLaunchStore;
import net.bravovan.launcher.doctor.Doctor;
import net.bravovan.launcher.doctor.ModRequirements;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.ui.CrashReportDialog;

/**
 * Starts a profile's game: the version files (the loader's profile on top of the game's version,
 * its libraries, client jar and assets, each checked), the Java runtime, the profile's memory and
 * JVM arguments, and the session. The game writes {@code logs/latest.log} in its game dir.
 */
public final class GameLauncher {

    /** A started game, its log and the id of this run. */
    public record LaunchResult(Process process, Path logFile, String runId) {}

    /**
     * Matches ${name} placeholders made of letters and underscores, capturing the name.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([a-zA-Z_]+)}");
    /**
     * Drops every phase and progress update; used for parked starts nobody watches.
     */
    private static final LaunchProgressListener QUIET = new LaunchProgressListener() {
        @Override public void onPhase(String phase) {}
        @Override public void onProgress(double fraction) {}
    };

    private GameLauncher() {}

    private static String manifestUrl() {
        return System.getProperty("velo.versionManifest", "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
    }

    private static String assetsUrl() {
        return System.getProperty("velo.assetObjects", "https://resources.download.minecraft.net");
    }

    /**
     * Plays the profile, straight into {@code server} ("host[:port]") when not null: shows the
     * waiting Instant Play game when it fits, else starts the game. The game is tracked as running.
     */
    public static RunningInstanceManager.RunningInstance launch(Instance instance, MinecraftSession session,
                                                               String server, LaunchProgressListener listener) throws IOException {
        // playStarting and playStarted always come in pairs. The second sits in the finally, so it
        // runs even when adopting or starting throws.
        InstantPlay.playStarting();
        try {
            // adopt returns null when no waiting game can be used; only then is a fresh game
            // started.
            LaunchResult result = InstantPlay.adopt(instance, session, server);
            if (result == null) result = start(instance, session, server, false, listener);
            QuickLaunchStore.launched(instance.id());
            RunningInstanceManager.RunningInstance run =
                    RunningInstanceManager.track(instance, result.process(), result.logFile(), server);
            // exited runs asynchronously once the process ends, after the run is already tracked.
            run.process().onExit().thenRun(() -> exited(run));
            return run;
        } finally {
            InstantPlay.playStarted();
        }
    }

    /**
     * Tells the doctor how the game ended, which settles the fixes tried; a crash (an exit code
     * other than 0 without Stop) opens the crash dialog with the doctor's diagnosis.
     */
    private static void exited(RunningInstanceManager.RunningInstance run) {
        try {
            Instance instance = run.instance();
            int code = run.process().exitValue();
            // Only crash reports modified since this run started count, so reports from earlier
            // runs are never used.
            String crash = crashReport(InstancePaths.gameDir(instance.id()).resolve("crash-reports"), run.startedAtEpochMillis());
            String log = Files.exists(run.logFile()) ? new String(Files.readAllBytes(run.logFile()), StandardCharsets.UTF_8) : null;
            Doctor.onGameExit(instance, code, System.currentTimeMillis() - run.startedAtEpochMillis(), run.wasStopped(), crash, log);
            // Exit code 0, or a stop the user asked for, is not a crash; both cases still reach
            // Doctor.onGameExit above.
            if (code != 0 && !run.wasStopped()) {
                CrashReportDialog.show(instance, crash, log, code, Doctor.afterCrash(instance, crash, log, code));
            }
        } catch (IOException | RuntimeException e) {
            LauncherLog.warn("Couldn't look at how " + run.instance().name() + " ended", e);
        }
    }

    /** The newest crash report written since {@code since}, or null. */
    private static String crashReport(Path folder, long since) throws IOException {
        if (!Files.isDirectory(folder)) return null;
        Path newest = null;
        try (var files = Files.list(folder)) {
            for (Path p : files.toList()) {
                long at = Files.getLastModifiedTime(p).toMillis();
                // Older files are skipped and the latest modification wins: reports at since-5,
                // since+10 and since+40 ms give the last one.
                if (at >= since && (newest == null || at > Files.getLastModifiedTime(newest).toMillis())) newest = p;
            }
        }
        return newest == null ? null : new String(Files.readAllBytes(newest), StandardCharsets.UTF_8);
    }

    /** Starts the game hidden: it waits until {@link #parkSignal} holds "show". */
    public static LaunchResult launchParked(Instance instance, MinecraftSession session) throws IOException {
        // A parked game gets no server and no progress listener; start adds the park signal
        // property for it.
        return start(instance, session, null, true, QUIET);
    }

    /** The file a waiting game watches; writing "show" into it reveals the game. */
    public static Path parkSignal(String instId, String runId) {
        return InstancePaths.dir(instId).resolve("park-" + runId + ".signal");
    }

    /** Whether the next launch must start with AI Access, which a waiting game was started without. */
    public static boolean aiPending(String instId) {
        // Reads only the global AI Access setting; the profile id plays no part.
        return LauncherSettings.get().aiAccess;
    }

    private static LaunchResult start(Instance instance, MinecraftSession session, String server, boolean parked,
                                      LaunchProgressListener listener) throws IOException {
        // A missing session, or a game version without a GameVersion entry, stops the launch
        // before any folder is created.
        if (session == null) throw new IOException("Sign in to play");
        GameVersion version = GameVersion.byId(instance.mcVersion());
        if (version == null) throw new IOException("Minecraft " + instance.mcVersion() + " isn't supported");
        String id = instance.id();
        // A fresh run id per start names this run's park signal file.
        String runId = UUID.randomUUID().toString();
        Path gameDir = InstancePaths.gameDir(id);
        Path modsDir = InstancePaths.modsDir(id);
        Files.createDirectories(modsDir);

        listener.onPhase("Preparing");
        // 256L << 20 is 256 MiB, required when the client jar is already there; otherwise 1L <<
        // 30, 1 GiB, must be free.
        LaunchErrors.requireFreeSpace(GameDataPaths.root(),
                Files.exists(GameDataPaths.clientJar(version.id())) ? 256L << 20 : 1L << 30);
        FirstRunOptions.apply(id);
        GraphicsApi.applyPending(id);
        ImmediatelyFastConfig.fixIn(gameDir);
        ForeignClientJars.disableIn(modsDir);
        placeClientMod(modsDir, version);
        // The steps above change the game and mods folders before resolveFor reads modsDir, so it
        // sees the client mod just placed.
        String loader = LoaderVersions.resolveFor(id, version, modsDir);

        listener.onPhase("Reading Minecraft " + version.id());
        // The loader's profile names the game's version it builds on.
        JsonObject json = MojangVersionService.getJson(version.loaderListUrl() + "/" + loader + "/profile/json");
        // After merging, the JSON holds the game version's libraries, client download, asset index
        // and main class, with the loader's additions on top.
        if (json.has("inheritsFrom")) json = inherit(json, versionJson(json.get("inheritsFrom").getAsString()));

        Path libraries = GameDataPaths.libraries();
        Path assets = GameDataPaths.root().resolve("assets");
        Map<Path, Job> jobs = new LinkedHashMap<>();
        List<Path> classpath = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("libraries")) {
            JsonObject lib = e.getAsJsonObject();
            // Libraries whose OS rules reject this system are left out of both downloads and
            // classpath.
            if (!OsRules.allows(lib.getAsJsonArray("rules"), Set.of())) continue;
            Job job = libraryJob(lib, libraries);
            if (job == null) continue;
            // The first listing of a path sets both its download and its classpath position.
            // inherit puts the loader's libraries first, so a loader library shadows a parent one
            // at the same path.
            jobs.putIfAbsent(job.path(), job);
            if (!classpath.contains(job.path())) classpath.add(job.path());
        }
        JsonObject client = json.getAsJsonObject("downloads").getAsJsonObject("client");
        Path clientJar = GameDataPaths.clientJar(version.id());
        // put rather than putIfAbsent: the client jar's own URL and hash win over any library at
        // that path. The jar goes last on the classpath.
        jobs.put(clientJar, new Job(clientJar, str(client, "url"), str(client, "sha1"), size(client)));
        classpath.add(clientJar);

        JsonObject assetIndex = json.getAsJsonObject("assetIndex");
        String indexId = str(assetIndex, "id");
        Path indexFile = assets.resolve("indexes").resolve(indexId + ".json");
        // The index must be read before its objects are known, so it is fetched right away; its
        // bytes don't count toward progress.
        Downloader.ensure(URI.create(str(assetIndex, "url")), indexFile, str(assetIndex, "sha1"), size(assetIndex), n -> {});
        JsonObject objects = JsonParser.parseString(Files.readString(indexFile, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("objects");
        for (Map.Entry<String, JsonElement> o : objects.entrySet()) {
            JsonObject object = o.getValue().getAsJsonObject();
            String hash = str(object, "hash");
            // Objects are stored by hash under a folder named by its first two characters: hash
            // ab12... goes to objects/ab/ab12..., fetched from the same path on the assets server.
            String sub = hash.substring(0, 2) + "/" + hash;
            Path path = assets.resolve("objects").resolve(sub);
            // Several asset names can share a hash; putIfAbsent keeps one job per file.
            jobs.putIfAbsent(path, new Job(path, assetsUrl() + "/" + sub, hash, size(object)));
        }

        listener.onPhase("Downloading game files");
        download(jobs.values(), listener);

        // The third argument is true when the mods folder doesn't accept the Java feature version
        // this launcher itself runs on.
        JavaRuntimeProvider.JavaRuntime java = JavaRuntimeProvider.forVersion(json, listener,
                !ModRequirements.acceptsJava(modsDir, Runtime.version().feature()));

        listener.onPhase("Starting the game");
        Path natives = InstancePaths.dir(id).resolve("natives");
        Files.createDirectories(natives);
        Map<String, String> vars = new HashMap<>();
        vars.put("auth_player_name", session.username());
        vars.put("auth_uuid", session.uuid());
        vars.put("auth_access_token", session.minecraftAccessToken());
        // Older versions take the session as one token:<access token>:<uuid> string.
        vars.put("auth_session", "token:" + session.minecraftAccessToken() + ":" + session.uuid());
        vars.put("auth_xuid", "0");
        vars.put("clientid", "");
        vars.put("user_type", "msa");
        vars.put("user_properties", "{}");
        vars.put("version_name", str(json, "id"));
        vars.put("version_type", json.has("type") ? str(json, "type") : "release");
        vars.put("game_directory", gameDir.toAbsolutePath().toString());
        vars.put("assets_root", assets.toAbsolutePath().toString());
        vars.put("game_assets", assets.toAbsolutePath().toString());
        vars.put("assets_index_name", indexId);
        vars.put("natives_directory", natives.toAbsolutePath().toString());
        vars.put("library_directory", libraries.toAbsolutePath().toString());
        vars.put("classpath_separator", File.pathSeparator);
        vars.put("launcher_name", "velo-launcher");
        vars.put("launcher_version", AppVersion.VERSION);
        vars.put("classpath", String.join(File.pathSeparator,
                classpath.stream().map(p -> p.toAbsolutePath().toString()).toList()));
        // With a server, the quick play feature is switched on, so argument entries guarded by
        // is_quick_play_multiplayer are included.
        if (server != null) vars.put("quickPlayMultiplayer", server);
        Set<String> features = server != null ? Set.of("is_quick_play_multiplayer") : Set.of();

        LauncherSettings.Data settings = LauncherSettings.get();
        MemoryPlanner.Plan plan = MemoryPlanner.plan(instance);
        List<String> command = new ArrayList<>();
        command.add(java.binary().toString());
        // An explicit minimum heap is passed unless it is the legacy default. It is clamped to the
        // planned maximum: an 8192 MB minimum with a 4096 MB plan gives -Xms4096m, never above
        // -Xmx.
        if (instance.ramMinMb() != null && !MemoryPlanner.isLegacyDefault(instance)) {
            command.add("-Xms" + Math.min(instance.ramMinMb(), plan.maxMb()) + "m");
        }
        command.add("-Xmx" + plan.maxMb() + "m");
        command.add(settings.gc == LauncherSettings.GcMode.ZGC ? "-XX:+UseZGC" : "-XX:+UseG1GC");
        // Only a parked game is told where its signal file is.
        if (parked) command.add("-Dvelo.parkSignal=" + parkSignal(id, runId).toAbsolutePath());
        if (settings.aiAccess) command.add("-Dvelo.aiAccess=true");
        // Versions from before the arguments lists name only the game's arguments.
        boolean legacy = json.has("minecraftArguments");
        JsonObject arguments = json.has("arguments") ? json.getAsJsonObject("arguments") : new JsonObject();
        // Legacy JSON has no jvm list, so the natives path and classpath are added here instead.
        if (legacy) command.addAll(List.of("-Djava.library.path=" + vars.get("natives_directory"), "-cp", vars.get("classpath")));
        if (arguments.has("jvm")) command.addAll(arguments(arguments.getAsJsonArray("jvm"), features, vars));
        if (instance.extraJvmArgs() != null && !instance.extraJvmArgs().isBlank()) {
            // Extra JVM arguments are split on runs of whitespace and go after the JSON's JVM
            // arguments, before the main class.
            command.addAll(List.of(instance.extraJvmArgs().strip().split("\\s+")));
        }
        command.add(str(json, "mainClass"));
        if (legacy) {
            // The legacy string is split on single spaces, and each piece is filled separately.
            for (String arg : str(json, "minecraftArguments").split(" ")) command.add(fill(arg, vars));
            if (server != null) {
                // These versions join a server through --server and --port rather than quick play.
                int colon = server.lastIndexOf(':');
                command.addAll(List.of("--server", colon < 0 ? server : server.substring(0, colon),
                        "--port", colon < 0 ? "25565" : server.substring(colon + 1)));
            }
        }
        if (arguments.has("game")) command.addAll(arguments(arguments.getAsJsonArray("game"), features, vars));

        Path logs = gameDir.resolve("logs");
        Files.createDirectories(logs);
        // The previous latest.log is archived before the new process can start a fresh one.
        rollLog(logs);
        // Standard output and error both go to console.log; latest.log is written by the game
        // itself.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(gameDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(logs.resolve("console.log").toFile());
        if (!settings.driverShaderCache) {
            // The graphics drivers' own shader disk caches: Mesa's and NVIDIA's.
            builder.environment().put("MESA_SHADER_CACHE_DISABLE", "true");
            builder.environment().put("__GL_SHADER_DISK_CACHE", "0");
        }
        Process process = builder.start();
        // Only a game shown right away gets the Windows priority boost; an empty result adds
        // nothing to the log line.
        String boosted = parked ? "" : WindowsProcessBoost.forPlaying(process.pid(), true);
        LauncherLog.info("Started " + instance.name() + " (Minecraft " + version.id() + ", Fabric Loader " + loader
                + ", Java " + java.feature() + ", " + plan.maxMb() + " MB, pid " + process.pid()
                + (server != null ? ", into " + server : "") + (boosted.isEmpty() ? "" : ", " + boosted) + ")");
        // The returned log is latest.log, which may not exist until the game writes it.
        return new LaunchResult(process, logs.resolve("latest.log"), runId);
    }

    /**
     * Puts the current client mod for the game version (updates/gamejars, else the bundled one)
     * into the mods folder under the updater's name, {@code velo-client-X.Y.Z+<mc>.jar}, in place
     * of an older one; then the Addons follow it. Without a jar for the version nothing changes.
     */
    private static void placeClientMod(Path modsDir, GameVersion version) throws IOException {
        byte[] jar = GameJars.currentBytes(version.id());
        if (jar == null) return;
        Path part = modsDir.resolve("velo-client.jar.part");
        // The jar goes to a .part file first so its own version can be read before the final name
        // is known.
        Files.write(part, jar);
        String own = PlusAddons.modVersion(part);
        // A mod version of 1.4.2+1.21.1 on game 1.21.1 gives velo-client-1.4.2+1.21.1.jar; without
        // a readable version, the launcher's own version is used.
        String name = "velo-client-" + (own == null ? AppVersion.VERSION : own.replaceFirst("\\+.*", ""))
                + "+" + version.id() + ".jar";
        try (Stream<Path> files = Files.list(modsDir)) {
            for (Path f : files.toList()) {
                String n = f.getFileName().toString();
                // Every other velo-client jar, whether older or for another game version, is
                // removed so only one stays.
                if (n.startsWith("velo-client-") && n.endsWith(".jar") && !n.equals(name)) Files.delete(f);
            }
        }
        // An unchanged jar keeps its file, so a waiting game's mods still read as the same.
        Path dest = modsDir.resolve(name);
        // Files.mismatch returns -1 for identical contents; the .part is then dropped and the
        // existing file stays untouched.
        if (Files.exists(dest) && Files.mismatch(part, dest) == -1) Files.delete(part);
        else Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
        // Addons are synced only once the client mod is in place, and the mismatched ones are then
        // disabled.
        PlusAddons.sync(modsDir, version);
        PlusAddons.disableMismatched(modsDir);
    }

    /** Moves the last run's log aside the way the game rolls it ({@code logs/<day>-<n>.log.gz}). */
    private static void rollLog(Path logs) throws IOException {
        Path latest = logs.resolve("latest.log");
        if (!Files.exists(latest)) return;
        // The archive's day comes from latest.log's last modification in the local zone, not from
        // today.
        String day = LocalDate.ofInstant(Files.getLastModifiedTime(latest).toInstant(), ZoneId.systemDefault()).toString();
        // The first free number is taken: with <day>-1.log.gz and <day>-2.log.gz present, the old
        // log becomes <day>-3.log.gz.
        int n = 1;
        while (Files.exists(logs.resolve(day + "-" + n + ".log.gz"))) n++;
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(logs.resolve(day + "-" + n + ".log.gz")))) {
            Files.copy(latest, out);
        }
        // The original is deleted only after the compressed copy is written and closed.
        Files.delete(latest);
    }

    /** A file to have in place, checked against its SHA-1. */
    private record Job(Path path, String url, String sha1, long size) {}

    /** The game's version file, through the version manifest; kept under versions/. */
    private static JsonObject versionJson(String mcId) throws IOException {
        // The manifest is searched by id. A listed sha1 is checked; without one, any existing file
        // is kept, because size 0 skips the size check.
        for (JsonElement e : MojangVersionService.getJson(manifestUrl()).getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            if (!str(v, "id").equals(mcId)) continue;
            Path file = GameDataPaths.root().resolve("versions").resolve(mcId).resolve(mcId + ".json");
            Downloader.ensure(URI.create(str(v, "url")), file, v.has("sha1") ? str(v, "sha1") : null, 0, n -> {});
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        throw new IOException("Minecraft " + mcId + " isn't in the version manifest");
    }

    /** The child's fields over the parent's; libraries and arguments of both, the child's first. */
    private static JsonObject inherit(JsonObject child, JsonObject parent) {
        // Starting from a copy of the parent lets plain child keys such as id or mainClass replace
        // the parent's. Child libraries [L1] over parent [P1, P2] give [L1, P1, P2].
        JsonObject out = parent.deepCopy();
        for (Map.Entry<String, JsonElement> e : child.entrySet()) {
            switch (e.getKey()) {
                // inheritsFrom is dropped, so the merged JSON isn't inherited again.
                case "inheritsFrom" -> {}
                case "libraries" -> {
                    JsonArray libs = e.getValue().getAsJsonArray().deepCopy();
                    if (parent.has("libraries")) libs.addAll(parent.getAsJsonArray("libraries"));
                    out.add("libraries", libs);
                }
                case "arguments" -> {
                    // Each argument list, jvm or game, is merged the same way, child entries
                    // first; a list only the parent has stays as it is.
                    JsonObject args = out.has("arguments") ? out.getAsJsonObject("arguments") : new JsonObject();
                    for (Map.Entry<String, JsonElement> a : e.getValue().getAsJsonObject().entrySet()) {
                        JsonArray merged = a.getValue().getAsJsonArray().deepCopy();
                        if (args.has(a.getKey())) merged.addAll(args.getAsJsonArray(a.getKey()));
                        args.add(a.getKey(), merged);
                    }
                    out.add("arguments", args);
                }
                default -> out.add(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** A library's jar: its listed artifact, or its maven name under the repository it names. */
    private static Job libraryJob(JsonObject lib, Path libraries) {
        JsonObject downloads = lib.getAsJsonObject("downloads");
        if (downloads != null && downloads.has("artifact")) {
            JsonObject artifact = downloads.getAsJsonObject("artifact");
            return new Job(libraries.resolve(str(artifact, "path")), str(artifact, "url"),
                    artifact.has("sha1") ? str(artifact, "sha1") : null, size(artifact));
        }
        // A library with neither an artifact nor both a name and a repository URL gets no job, and
        // the caller skips it.
        if (!lib.has("name") || !lib.has("url")) return null;
        // Maven coordinates map to a repository path: org.ex:lib:1.0:natives gives
        // org/ex/lib/1.0/lib-1.0-natives.jar. With only three parts, the classifier is left off.
        String[] parts = str(lib, "name").split(":");
        String path = parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/" + parts[1] + "-" + parts[2]
                + (parts.length > 3 ? "-" + parts[3] : "") + ".jar";
        String repo = str(lib, "url");
        return new Job(libraries.resolve(path), (repo.endsWith("/") ? repo : repo + "/") + path,
                lib.has("sha1") ? str(lib, "sha1") : null, size(lib));
    }

    /** Downloads and checks every file, a few at a time; progress follows the bytes. */
    private static void download(Iterable<Job> jobs, LaunchProgressListener listener) throws IOException {
        long total = 0;
        // Unknown sizes count as 0. The total is at least 1, so the fraction never divides by
        // zero, and it is capped at 1.0 when downloads exceed their listed sizes.
        for (Job job : jobs) total += Math.max(0, job.size());
        long all = Math.max(1, total);
        AtomicLong done = new AtomicLong();
        // Every job gets its own virtual thread, but the semaphore lets at most 16 run ensure at
        // once.
        Semaphore slots = new Semaphore(16);
        List<Future<?>> futures = new ArrayList<>();
        ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        try {
            for (Job job : jobs) {
                futures.add(executor.submit(() -> {
                    slots.acquire();
                    try {
                        Downloader.ensure(URI.create(job.url()), job.path(), job.sha1(), job.size(), n -> {
                            long now = done.addAndGet(n);
                            listener.onProgress(Math.min(1.0, now / (double) all));
                            listener.onBytes(now, all);
                        });
                    } finally {
                        slots.release();
                    }
                    return null;
                }));
            }
            // Results are awaited in submission order, so the first failing job in that order is
            // the one reported.
            for (Future<?> future : futures) future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Download interrupted", e);
        } catch (ExecutionException e) {
            // An IOException from a job is rethrown as it was; any other failure is wrapped in
            // one.
            throw e.getCause() instanceof IOException io ? io : new IOException("Download failed", e.getCause());
        } finally {
            // The first failure ends the launch; downloads still running are stopped.
            executor.shutdownNow();
        }
    }

    /** The arguments whose rules apply, with their variables filled in. */
    private static List<String> arguments(JsonArray list, Set<String> features, Map<String, String> vars) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : list) {
            if (e.isJsonPrimitive()) {
                // A bare string is an argument that always applies.
                out.add(fill(e.getAsString(), vars));
                continue;
            }
            JsonObject arg = e.getAsJsonObject();
            // Object entries apply only when their rules allow this OS and feature set; their
            // value is one string or a list of them.
            if (!OsRules.allows(arg.getAsJsonArray("rules"), features)) continue;
            JsonElement value = arg.get("value");
            if (value.isJsonArray()) {
                for (JsonElement v : value.getAsJsonArray()) out.add(fill(v.getAsString(), vars));
            } else {
                out.add(fill(value.getAsString(), vars));
            }
        }
        return out;
    }

    private static String fill(String arg, Map<String, String> vars) {
        // Unknown variables stay as written, so ${foo} remains ${foo}. quoteReplacement keeps $
        // and backslashes in values, such as Windows paths, from being read as group references.
        Matcher m = VARIABLE.matcher(arg);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(vars.getOrDefault(m.group(1), m.group())));
        m.appendTail(out);
        return out.toString();
    }

    private static String str(JsonObject o, String key) {
        // A missing key makes o.get return null and this throw, so an absent required field fails
        // the launch.
        return o.get(key).getAsString();
    }

    private static long size(JsonObject o) {
        // A missing size reads as 0, which Downloader and download treat as unknown.
        return o.has("size") ? o.get("size").getAsLong() : 0;
    }
}
