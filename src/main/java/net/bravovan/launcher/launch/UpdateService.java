package net.bravovan.launcher.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.stream.Stream;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.social.LauncherSocial;

/**
 * The launcher-side updater. When Velo Client ships a release it attaches one asset per
 * Minecraft version (velo-client-X.Y.Z+1.21.10.jar) next to the installers, so the launcher can
 * fetch the fitting mod build for every profile itself. Installer assets also drive launcher
 * self-updates, which only happen in the packaged build.
 */
public final class UpdateService {
    private static final String GITHUB_RELEASES = System.getProperty("velo.githubApi", "https://api.github.com")
            + "/repos/example-org/example-app/releases";
    private static final String RELEASES = GITHUB_RELEASES + "?per_page=15";
    // Velo's own mirror of the releases: the fallback when GitHub is unreachable. Same release
    // json shape, downloads under the same file names.
    static final String MIRROR = System.getProperty("velo.releaseMirror", "https://downloads.example/dl/");
    private static final String MIRROR_RELEASES = MIRROR + "releases.json";
    private static final String GITHUB_DOWNLOADS = System.getProperty("velo.github", "https://github.com")
            + "/example-org/example-app/releases/download/";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Prefix of the separate "test" channel: tag updatetest-vX.Y.Z. A client on the stable
     * channel ignores these tags, one on the test channel follows them and ignores stable releases.
     */
    private static final String TEST_TAG = "updatetest-";
    /** Whether this client follows the test channel instead of stable releases. */
    public static volatile boolean testChannel;
    private static final int ATTEMPTS = 5;
    private static final long STALL_MS = 30000L;

    public record Asset(String name, String url, long size, String sha256, long updatedAt, long id) {}

    /**
     * @param installer the OS installer (null when not packaged or none fits this system)
     * @param appZip the installer-free update: just the launcher's own app folder
     */
    public record Release(String version, String notes, String pageUrl, boolean launcherNewer,
                          Asset installer, Map<String, Asset> modAssets, Asset appZip) {
        /**
         * This form leaves appZip null, meaning no installer-free update.
         */
        public Release(String version, String notes, String pageUrl, boolean launcherNewer,
                       Asset installer, Map<String, Asset> modAssets) {
            this(version, notes, pageUrl, launcherNewer, installer, modAssets, null);
        }

        public boolean anything() {
            // The launcher counts only when it is newer and there is something to install it with.
            // Mod jars count whenever any are listed.
            return (launcherNewer && (installer != null || appZip != null)) || !modAssets.isEmpty();
        }
    }

    private UpdateService() {}

    /** Installers only make sense in the packaged build (the jpackage launcher property is set). */
    public static boolean packaged() {
        return System.getProperty("jpackage.app-path") != null;
    }

    public static Path updatesDir() {
        return VeloPaths.root().resolve("updates");
    }

    static Path gameJarsDir() {
        return updatesDir().resolve("gamejars");
    }

    /** The releases listing from GitHub, tried twice. */
    private static String githubReleases() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(RELEASES))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "BravoVanLauncher/" + AppVersion.VERSION)
                .GET().build();
        HttpResponse<String> response = null;
        IOException failure = null;
        // There are at most two tries with a 2 s pause between them. A non-200 answer is logged
        // and retried like an I/O failure.
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (response.statusCode() == 200) return response.body();
                log("Update check: GitHub answered " + response.statusCode()
                        + " (rate limit left " + response.headers().firstValue("x-ratelimit-remaining")
                        .orElse("?") + ")");
            } catch (IOException e) {
                failure = e;
                log("Update check attempt " + attempt + " failed: " + e);
            }
            if (attempt == 1) Thread.sleep(2000);
        }
        // An I/O exception wins over the last status code, so the caller sees the network cause.
        throw failure != null ? failure
                : new IOException("GitHub answered " + (response == null ? "nothing" : response.statusCode()));
    }

    private static String mirrorReleases() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(MIRROR_RELEASES))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "BravoVanLauncher/" + AppVersion.VERSION)
                .GET().build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("Neither GitHub nor the Velo server answered (Velo server: "
                    + response.statusCode() + ")");
        }
        return response.body();
    }

    /** The same asset via the mirror (null for anything that isn't a GitHub release asset). */
    static String mirrorUrl(String url) {
        if (url == null || !url.startsWith(GITHUB_DOWNLOADS)) return null;
        // The tag and file name after the GitHub download prefix are appended to the mirror base
        // unchanged.
        return MIRROR + url.substring(GITHUB_DOWNLOADS.length());
    }

    /** Fetches the newest release and classifies its assets; throws on network/parse failure. */
    public static Release check() throws IOException, InterruptedException {
        String body;
        try {
            body = githubReleases();
        } catch (IOException e) {
            log("GitHub unreachable for the update check (" + e.getMessage() + ") - asking the Velo server");
            // The mirror is asked only when GitHub threw. A failing mirror ends the check with its
            // own IOException.
            body = mirrorReleases();
        }
        // newest non-draft release on this client's channel
        JsonObject json = null;
        for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject candidate = element.getAsJsonObject();
            // "draft" is read without a has() check, so every listed release must carry it.
            if (candidate.get("draft").getAsBoolean()) continue;
            boolean testRelease = candidate.get("tag_name").getAsString().startsWith(TEST_TAG);
            if (testRelease != testChannel) continue; // stable clients skip test tags and vice versa
            // The newest release is chosen by version comparison of the tags, not by list order.
            if (json == null || compare(tag(candidate), tag(json)) > 0) json = candidate;
        }
        if (json == null) throw new IOException("No releases published yet");
        String version = tag(json);
        String notes = json.has("body") && !json.get("body").isJsonNull() ? json.get("body").getAsString() : "";
        String page = json.get("html_url").getAsString();

        List<Asset> assets = new ArrayList<>();
        JsonArray array = json.getAsJsonArray("assets");
        for (JsonElement element : array) {
            JsonObject a = element.getAsJsonObject();
            String digest = a.has("digest") && !a.get("digest").isJsonNull() ? a.get("digest").getAsString() : null;
            // Only "sha256:" digests are used, with the 7-character prefix cut off. Anything else
            // means no hash check.
            String sha = digest != null && digest.startsWith("sha256:") ? digest.substring(7) : null;
            long updated = 0;
            try {
                // the upload time tells a re-uploaded asset of the same name apart from the one a client already has
                updated = Instant.parse(a.get("updated_at").getAsString()).toEpochMilli();
            } catch (RuntimeException ignored) {}
            // A missing "id" becomes 0. The fields name, browser_download_url and size are
            // required.
            assets.add(new Asset(a.get("name").getAsString(), a.get("browser_download_url").getAsString(),
                    a.get("size").getAsLong(), sha, updated, a.has("id") ? a.get("id").getAsLong() : 0));
        }

        // launcherNewer is true only for a strictly higher version, so a re-published equal
        // version doesn't offer a launcher update.
        boolean launcherNewer = compare(version, AppVersion.VERSION) > 0;
        Asset installer = null;
        if (packaged()) {
            String os = System.getProperty("os.name", "").toLowerCase();
            // On Linux, a .deb installer is considered only where dpkg or apt is on the PATH.
            boolean debian = !os.contains("win") && !os.contains("mac") && (onPath("dpkg") || onPath("apt"));
            String macDmg = os.contains("mac") ? "-macos-" + macArch() + ".dmg" : null;
            for (Asset asset : assets) {
                if ((os.contains("win") && windowsInstallerFits(asset.name()))
                        || (debian && asset.name().endsWith(".deb"))
                        || (macDmg != null && asset.name().endsWith(macDmg))) {
                    // Without a break, the last matching asset in the release wins.
                    installer = asset;
                }
            }
        } else {
            // The unpackaged build never offers a launcher update, only mod jars.
            return new Release(version, notes, page, false, null, modJars(assets, version));
        }
        // the test channel only moves the launcher, never the mod jars
        Map<String, Asset> mods = testChannel ? Map.of() : modJars(assets, version);
        if (testChannel) log("Test channel: " + version
                + " (" + (installer == null ? "no installer for this OS" : installer.name()) + ")");
        // the installer-free update, when this launcher supports it
        Asset appZip = AppUpdate.supported() ? AppUpdate.pick(assets, version) : null;
        // launcherNewer can be true with neither installer nor appZip set; Release.anything then
        // ignores the launcher part.
        return new Release(version, notes, page, launcherNewer, installer, mods, appZip);
    }

    /**
     * The per-Minecraft-version mod jars of the release that this client should download: all of
     * a newer release, and of the current release only re-uploaded (hotfix) ones. Jars the updater
     * already fetched or that match the current build are skipped.
     */
    private static Map<String, Asset> modJars(List<Asset> assets, String version) {
        Map<String, Asset> mods = new LinkedHashMap<>();
        // When the release is older than this launcher (negative order) the result stays empty.
        // Equal means only hotfix uploads, and newer means every matching jar.
        int versionOrder = compare(version, AppVersion.VERSION);
        if (versionOrder >= 0) {
            // jars uploaded within 15 minutes of the build baked into this launcher are that build
            long bundledAt = GameJars.bundledAt();
            Set<String> downloaded = downloadedAssetIds();
            for (GameVersion game : GameVersion.values()) {
                for (boolean addons : new boolean[]{false}) {
                    // The name is built as the class comment describes. For example, release 2.3.0
                    // for game id 1.21.10 gives "velo-client-2.3.0+1.21.10.jar".
                    String name = (addons ? "velo-addons-" : "velo-client-") + version + "+" + game.id() + ".jar";
                    String key = game.id() + (addons ? "-addons" : "");
                    for (Asset asset : assets) {
                        if (!asset.name().equals(name)) continue;
                        // this exact upload was fetched before: nothing to do
                        if (downloaded.contains(asset.id() + ":" + asset.updatedAt())) continue;
                        // a re-uploaded asset carries a hotfix of the current version
                        boolean hotfix = asset.updatedAt() > bundledAt + 900_000L;
                        // With 900_000 ms being 15 minutes, an equal-version jar uploaded 10
                        // minutes after bundledAt is the bundled build, and one uploaded 20
                        // minutes after is a hotfix.
                        if (versionOrder > 0 || hotfix) {
                            // A jar whose bytes already match what GameJars holds for this key is
                            // skipped, even when its upload is new.
                            if (!alreadyHave(key, asset)) mods.put(key, asset);
                        }
                    }
                }
            }
        }
        return mods;
    }

    /** What the updater already fetched itself (cache.properties: ids and updated_at stamps). */
    private static Set<String> downloadedAssetIds() {
        Set<String> ids = new LinkedHashSet<>();
        Path file = gameJarsDir().resolve("cache.properties");
        if (Files.exists(file)) try (BufferedReader reader = Files.newBufferedReader(file)) {
            Properties props = new Properties();
            props.load(reader);
            // The entries are "id:updatedAt" pairs. A missing property or blank entries give an
            // empty set.
            for (String id : props.getProperty("assets", "").split(",")) {
                if (!id.isBlank()) ids.add(id.strip());
            }
        } catch (IOException ignored) {}
        return ids;
    }

    private static String tag(JsonObject release) {
        // The test-channel prefix goes first, then the "v": "updatetest-v1.4.0" and "v1.4.0" both give "1.4.0".
        return release.get("tag_name").getAsString().replaceFirst("^" + TEST_TAG, "").replaceFirst("^v", "");
    }

    /** updates/test-channel.txt in the Velo root switches this client to the test channel. */
    public static boolean testChannelFile() {
        return Files.exists(updatesDir().resolve("test-channel.txt"));
    }

    private static boolean alreadyHave(String key, Asset asset) {
        try {
            byte[] current = GameJars.currentBytes(key);
            if (current == null) return false;
            // The digest comparison ignores case because GitHub digests and HexFormat output may
            // differ in case. Any failure, such as reading the current jar, counts as not having
            // it.
            if (asset.sha256() != null) return asset.sha256().equalsIgnoreCase(sha256(current));
            // without a digest, the size is all there is to compare
            return current.length == asset.size();
        } catch (Exception e) {
            return false;
        }
    }

    /** Downloads per-version mod jars into updates/gamejars and records what they are. */
    public static void installModUpdates(Release release, Consumer<String> status)
            throws IOException, InterruptedException {
        installModUpdates(release, status, f -> {});
    }

    public static void installModUpdates(Release release, Consumer<String> status, DoubleConsumer progress)
            throws IOException, InterruptedException {
        installModUpdatesTracked(release, status, t -> progress.accept(t.fraction()));
    }

    /** Same, reporting per-file transfer details. */
    public static void installModUpdatesTracked(Release release, Consumer<String> status,
                                                Consumer<Transfer> progress)
            throws IOException, InterruptedException {
        log("Mod update to " + release.version() + ": " + release.modAssets().keySet());
        Path dir = gameJarsDir();
        Files.createDirectories(dir);
        int done = 0;
        for (Map.Entry<String, Asset> entry : release.modAssets().entrySet()) {
            String s = entry.getValue().name();
            status.accept("Downloading " + s + " (" + (++done) + "/" + release.modAssets().size() + ")");
            // Jars are written to .part first and then moved atomically into place, so a reader
            // never sees a half-written jar under the final name.
            Path tmp = dir.resolve(entry.getKey() + ".jar.part");
            download(entry.getValue(), tmp, progress);
            Files.move(tmp, dir.resolve(entry.getKey() + ".jar"),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        Properties props = new Properties();
        props.setProperty("version", release.version());
        // The previously recorded ids are kept and this run's ids are appended. cache.properties
        // is written only after every jar arrived; a failure above throws before this point.
        StringBuilder ids = new StringBuilder(String.join(",", downloadedAssetIds()));
        for (Asset asset : release.modAssets().values()) {
            ids.append(ids.isEmpty() ? "" : ",").append(asset.id()).append(':').append(asset.updatedAt());
        }
        props.setProperty("assets", ids.toString());
        try (BufferedWriter out = Files.newBufferedWriter(dir.resolve("cache.properties"))) {
            props.store(out, "Velo Client mod jars downloaded by the launcher updater");
        }
    }

    // ===== launcher update =====

    /**
     * Moves a launcher update onto the disk WITHOUT closing the running launcher: an
     * installer-free update unpacks the new app folder (it takes effect when the user restarts),
     * otherwise the installer is downloaded. Returns true when everything is ready for the restart.
     */
    public static boolean prepareLauncher(Release release, Consumer<Transfer> progress)
            throws IOException, InterruptedException {
        log("==== background launcher update " + AppVersion.VERSION + " -> " + release.version()
                + " (" + osLine() + ")");
        if (AppUpdate.isStaged(release.version())) {
            log("[prepare] " + release.version() + " is already unpacked and next in line");
            return true;
        }
        if (AppUpdate.usable(release)) {
            try {
                AppUpdate.install(release.appZip(), release.version(), s -> log("[prepare] " + s), progress);
                log("[prepare] ready - a restart starts " + release.version());
                return true;
            } catch (IOException e) {
                log("[prepare] installer-free update failed: " + AppUpdate.describe(e));
                UpdateReports.send("Installer-free update failed (background)", release.version(), e);
            }
        } else {
            log("[prepare] installer-free update not usable here (packaged " + packaged()
                    + ", app zip " + (release.appZip() == null ? "missing" : release.appZip().name()) + ")");
        }
        log("[prepare] falling back to the installer");
        return prepareInstaller(release, progress);
    }

    /** System details for the update log. */
    private static String osLine() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch") + ", Java " + Runtime.version()
                + ", app " + System.getProperty("jpackage.app-path")
                + ", hop " + System.getProperty("velo.appHop");
    }

    /** Downloads the installer in the background; false when there is none for this system. */
    public static boolean prepareInstaller(Release release, Consumer<Transfer> progress)
            throws IOException, InterruptedException {
        Asset installer = release.installer();
        if (installer == null) return false;
        Files.createDirectories(updatesDir());
        Path file = updateFile(installer.name());
        boolean complete = Files.exists(file) && Files.size(file) == installer.size()
                && (installer.sha256() == null || installer.sha256().equalsIgnoreCase(sha256Of(file)));
        if (!complete) {
            log("Background download of launcher " + release.version() + " (" + installer.name() + ")");
            Path tmp = updateFile(installer.name() + ".part");
            download(installer, tmp, progress);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /** The arch suffix of the macOS installer that fits the running JVM. */
    static String macArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Any ARM architecture maps to arm64; everything else is treated as x64.
        return (arch.contains("aarch64") || arch.contains("arm")) ? "arm64" : "x64";
    }

    /**
     * Downloads the installer (skipping what is already on disk) and hands it to the OS.
     * Returns true when the launcher is about to restart into the new version.
     */
    public static boolean runInstaller(Release release, Consumer<String> status) throws IOException, InterruptedException {
        return runInstallerTracked(release, status, t -> {});
    }

    public static boolean runInstaller(Release release, Consumer<String> status, DoubleConsumer progress)
            throws IOException, InterruptedException {
        return runInstallerTracked(release, status, t -> progress.accept(t.fraction()));
    }

    public static boolean runInstallerTracked(Release release, Consumer<String> status,
                                              Consumer<Transfer> progress)
            throws IOException, InterruptedException {
        log("==== update requested " + AppVersion.VERSION + " -> " + release.version()
                + " (" + osLine() + ")");
        // A staged folder is used only when this release is newer. An equal-version staging is
        // ignored here.
        if (release.launcherNewer() && AppUpdate.isStaged(release.version())) {
            // already unpacked in the background: no installer needed
            log("[restart] " + release.version() + " was prepared in the background - restarting into it");
            status.accept("Updated - Velo Client starts again");
            markPending(release.version());
            relaunch();
            return true;
        }
        // Any IOException on this path falls through to the installer below.
        if (release.launcherNewer() && AppUpdate.usable(release)) {
            // installer-free path: download just the launcher's own folder and swap it in place;
            // any failure falls back to the installer
            try {
                log("Launcher update " + AppVersion.VERSION + " -> " + release.version()
                        + " without installer (" + release.appZip().name() + ")");
                AppUpdate.install(release.appZip(), release.version(), status, progress);
                status.accept("Updated - Velo Client starts again");
                markPending(release.version());
                relaunch();
                return true;
            } catch (IOException e) {
                log("Installer-free update didn't work - using the installer: " + AppUpdate.describe(e));
                UpdateReports.send("Installer-free update failed", release.version(), e);
            }
        } else if (release.launcherNewer()) {
            log("Installer-free update not usable (packaged " + packaged()
                    + ", app zip " + (release.appZip() == null ? "missing" : "present") + ")");
        }
        Asset installer = release.installer();
        if (installer == null) return false;
        log("Launcher update " + AppVersion.VERSION + " -> " + release.version()
                + " (" + installer.name() + ", " + installer.size() + " bytes)");
        Files.createDirectories(updatesDir());
        Path file = updateFile(installer.name());
        // A file of the right size is reused without downloading again. A hash mismatch, when a
        // digest is known, forces a fresh download.
        boolean complete = Files.exists(file) && Files.size(file) == installer.size()
                && (installer.sha256() == null || installer.sha256().equalsIgnoreCase(sha256Of(file)));
        if (!complete) {
            status.accept("Downloading the new launcher");
            Path tmp = updateFile(installer.name() + ".part");
            download(installer, tmp, progress);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } else {
            log("Installer already downloaded and verified");
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        // The marker is written before the installer runs, because the process may exit before any
        // later code. Every Linux failure path below clears it again.
        markPending(release.version()); // survives the exit, so the restart can explain "it didn't work"
        if (os.contains("win")) {
            // After a quiet install failed once, the next attempt opens the wizard directly
            // without the script, and the flag is consumed.
            if (Files.exists(passiveFailedFile())) {
                // the quiet install already failed once: this time the installer's wizard
                log("Last quiet install failed - starting the installer's wizard instead");
                Files.deleteIfExists(passiveFailedFile());
                status.accept("Opening the installer - follow its steps");
                new ProcessBuilder(file.toString()).start();
                return true;
            }
            status.accept("Updating in the background - Velo restarts by itself");
            startWindowsInstall(file);
            return true;
        }
        status.accept(os.contains("mac") ? "Opening the update..." : "Installing - confirm the password prompt");
        if (os.contains("mac")) {
            new ProcessBuilder("open", file.toString()).start();
            return true;
        }
        // apt is preferred over dpkg because apt installs a local .deb together with its
        // dependencies.
        if (onPath("pkexec") && (onPath("apt") || onPath("dpkg"))) {
            List<String> command = onPath("apt")
                    ? List.of("pkexec", "apt", "install", "-y", "--reinstall", file.toString())
                    : List.of("pkexec", "dpkg", "-i", file.toString());
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The merged output is read to its end before waitFor, so a full pipe can't block the
            // child process.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int code = process.waitFor();
            log("Package install exited with " + code + ": "
                    + output.strip().lines().reduce((a, b) -> b).orElse(""));
            if (code == 0) return true;
            // 126: the password prompt was closed
            if (code == 126) {
                clearPending();
                throw new IOException("The password prompt was closed - click Restart to update to try again");
            }
            // When pkexec fails for another reason, the marker is cleared because the user
            // finishes in a package app and no restart follows.
            if (openWithPackageApp(file)) {
                clearPending();
                status.accept("Opened the update in your package installer - install it there, then start Velo again");
                return false;
            }
            clearPending();
            throw new IOException("The update couldn't be installed. Install it by hand: " + file);
        }
        if (openWithPackageApp(file)) {
            status.accept("Opened the update in your package installer - install it there, then start Velo again");
            return false;
        }
        throw new IOException("No package installer found. Install the update by hand: " + file);
    }

    /** Hands a .deb to a desktop package app; true when one took it. */
    private static boolean openWithPackageApp(Path file) {
        for (List<String> command : List.of(
                List.of("gdebi-gtk", file.toString()),
                List.of("mintinstall", file.toString()),
                List.of("xdg-open", file.toString()))) {
            if (!onPath(command.get(0))) continue;
            try {
                new ProcessBuilder(command).start();
                log("Opened the update with " + command.get(0));
                handedToPackageApp = true;
                return true;
            } catch (IOException e) {
                log("Couldn't open the update with " + command.get(0) + ": " + e.getMessage());
            }
        }
        return false;
    }

    /** Set when an update was handed to a visible package app: the caller stops instead of exiting. */
    public static volatile boolean handedToPackageApp;

    private static volatile boolean relaunched;

    /**
     * Writes a small cmd script that waits for this launcher to exit, runs the installer quietly
     * (falling back to its visible mode), records the installer's exit code and starts the app
     * again. Admin rights are only asked for when the install directory isn't writable. When the
     * script can't be started, the installer is opened directly.
     */
    private static void startWindowsInstall(Path installer) throws IOException {
        String app = System.getProperty("jpackage.app-path");
        Path appExe = app == null ? null : Path.of(app);
        Path installDir = appExe == null ? null : appExe.getParent();
        boolean elevate = installDir != null && !writable(installDir);
        Path msiLog = updatesDir().resolve("installer.log");
        Path script = updatesDir().resolve("run-update.cmd");
        Path started = updatesDir().resolve("update-started.txt");
        Path log = logFile();
        long pid = ProcessHandle.current().pid();
        // texts[0] is the cmd script written below, and texts[1] is the PowerShell line that
        // starts it elevated. repairMode is read here, so repair sets it just before calling.
        String[] texts = windowsUpdateScripts(installer, installDir, appExe, elevate, pid,
                script, started, log, msiLog, updatesDir().resolve("installer-exit.txt"), repairMode);
        Files.writeString(script, texts[0], StandardCharsets.UTF_8);
        // afterRestart reads installer-exit.txt to explain a failed update. A code left by an
        // earlier install would be mistaken for this one.
        Files.deleteIfExists(updatesDir().resolve("installer-exit.txt")); // the old exit must not confuse the next start
        // The started marker is deleted first because its appearance is the only sign that this
        // script, not an earlier one, is running.
        Files.deleteIfExists(started);
        log("Starting " + script + " (install dir " + installDir
                + ", admin rights " + (elevate ? "asked" : "not needed") + ")");
        Process starter;
        try {
            if (elevate) {
                // the install dir needs admin rights: PowerShell starts the script elevated
                String encoded = Base64.getEncoder().encodeToString(texts[1].getBytes(StandardCharsets.UTF_16LE));
                starter = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                        "-WindowStyle", "Hidden", "-EncodedCommand", encoded)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
            } else {
                starter = new ProcessBuilder("cmd.exe", "/d", "/c", script.toString())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
            }
            // The starter's stdin is closed so neither shell waits for input.
            starter.getOutputStream().close();
        } catch (IOException e) {
            log("Couldn't start the update script (" + e.getMessage() + ") - opening the installer");
            new ProcessBuilder(installer.toString()).start();
            return;
        }
        // wait for the script's marker; the permission prompt gets more time
        long until = System.currentTimeMillis() + (elevate ? 120_000 : 20_000);
        // For elevated starts the wait ends early once PowerShell exits with a nonzero code. The
        // PowerShell line exits with 1223 when Start-Process throws, for example when the
        // permission prompt is declined. A plain cmd start is judged only by the marker.
        while (System.currentTimeMillis() < until && !Files.exists(started)
                && (!elevate || starter.isAlive() || starter.exitValue() == 0)) {
            // On interrupt the flag is restored and the wait stops; the marker check below then
            // decides.
            try { Thread.sleep(250); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        // Without the marker the installer is opened directly, so the user still gets an update
        // path.
        if (!Files.exists(started)) {
            log("The update script didn't start (permission prompt declined?) - opening the installer");
            new ProcessBuilder(installer.toString()).start();
            return;
        }
        log("Update script is running");
    }

    /** True when the install has an Inno Setup uninstaller next to the app. */
    static boolean innoInstall() {
        String app = System.getProperty("jpackage.app-path");
        return app != null && Files.exists(Path.of(app).resolveSibling("unins000.exe"));
    }

    /** Whether a Windows installer asset fits the running install (Inno setup for Inno installs, else the other one). */
    static boolean windowsInstallerFits(String assetName) {
        if (!assetName.endsWith(".exe")) return false;
        // Inno installs take only assets named Velo-Client-Setup*.exe; other installs take every
        // other .exe.
        return assetName.startsWith("Velo-Client-Setup") == innoInstall();
    }

    /** Builds the update cmd script and the PowerShell line that starts it with admin rights. */
    static String[] windowsUpdateScripts(Path installer, Path installDir, Path appExe, boolean elevate,
                                                  long pid, Path script, Path started, Path log, Path msiLog, Path exitFile,
                                                  boolean repair) {
        // Inno Setup and MSI installers take different switches. The installer's file name decides
        // which set is used, matching windowsInstallerFits.
        boolean inno = installer.getFileName().toString().startsWith("Velo-Client-Setup");
        // These are the MSI switches: no automatic reboot and a verbose log in installer.log.
        StringBuilder props = new StringBuilder(" /norestart /l*v \"").append(msiLog).append("\"");
        if (inno) {
            // The Inno switches replace the MSI ones entirely. /DIR keeps the install in its
            // current folder.
            props = new StringBuilder(" /SUPPRESSMSGBOXES /NORESTART /CLOSEAPPLICATIONS /LOG=\"")
                    .append(msiLog).append("\"");
            if (installDir != null) props.append(" /DIR=\"").append(installDir).append("\"");
        } else if (repair) {
            // The repair flags apply to MSI only. They force a reinstall even though the version
            // number is unchanged.
            props.append(" REINSTALL=ALL REINSTALLMODE=amus");
        }
        if (installDir != null && !inno) props.append(" INSTALLDIR=\"").append(installDir).append("\"");
        StringBuilder cmd = new StringBuilder();
        cmd.append("@echo off\r\n");
        // Switching the code page to UTF-8 matches the UTF-8 encoding the script is written in, so
        // paths with non-ASCII characters survive.
        cmd.append("chcp 65001 >nul\r\n");
        // This is the first thing the script does: startWindowsInstall waits for this marker to
        // know the script really started.
        cmd.append("echo running>\"").append(started).append("\"\r\n");
        cmd.append("echo [%date% %time%] script: started")
                .append(elevate ? " with admin rights" : "")
                .append(", waiting for the launcher (pid ").append(pid).append(") to close>>\"")
                .append(log).append("\"\r\n");
        // wait for the launcher to exit, at most about a minute
        cmd.append("set n=0\r\n");
        cmd.append(":wait\r\n");
        // If tasklist no longer lists the pid, the launcher has exited and installation can begin.
        cmd.append("tasklist /FI \"PID eq ").append(pid).append("\" 2>nul | find \"")
                .append(pid).append("\" >nul || goto closed\r\n");
        cmd.append("set /a n+=1\r\n");
        // After 60 rounds of about 1 s each, the script installs anyway.
        cmd.append("if %n% GEQ 60 goto closed\r\n");
        // Two pings to the loopback address take about one second; this is the script's sleep.
        cmd.append("ping -n 2 127.0.0.1 >nul\r\n");
        cmd.append("goto wait\r\n");
        cmd.append(":closed\r\n");
        // One more second passes after the launcher exits before the installer runs.
        cmd.append("ping -n 2 127.0.0.1 >nul\r\n");
        cmd.append("echo [%date% %time%] script: installing quietly>>\"").append(log).append("\"\r\n");
        // The first try is fully quiet, /quiet for MSI and /VERYSILENT for Inno, with the same
        // switches as the retry.
        cmd.append("\"").append(installer).append(inno ? "\" /VERYSILENT" : "\" /quiet").append(props).append("\r\n");
        cmd.append("set code=%errorlevel%\r\n");
        // 0 is success, 3010 success with a restart requested; anything else retries with the visible installer
        cmd.append("if \"%code%\"==\"0\" goto done\r\n");
        cmd.append("if \"%code%\"==\"3010\" goto done\r\n");
        cmd.append("echo [%date% %time%] script: quiet install exit %code% - showing the installer>>\"")
                .append(log).append("\"\r\n");
        // The retry uses the installer's visible but unattended mode, /passive or /SILENT, with
        // the same switches.
        cmd.append("\"").append(installer).append(inno ? "\" /SILENT" : "\" /passive").append(props).append("\r\n");
        cmd.append("set code=%errorlevel%\r\n");
        cmd.append(":done\r\n");
        cmd.append(">>\"").append(log).append("\" echo [%date% %time%] script: installer exit code %code%\r\n");
        // The exit code lands in the exit file, which afterRestart reads on the next start.
        cmd.append(">\"").append(exitFile).append("\" echo %code%\r\n");
        // The app starts again only when its path is known.
        if (appExe != null) cmd.append("start \"\" explorer.exe \"").append(appExe).append("\"\r\n");
        // 1223 is Windows' "cancelled by the user" code
        String ps = "try { Start-Process -FilePath 'cmd.exe' -ArgumentList '/d /c \"\""
                + script.toString().replace("'", "''") + "\"\"' -Verb RunAs -WindowStyle Hidden; exit 0 }"
                + " catch { exit 1223 }";
        // Single quotes in the script path are doubled so they stay literal inside the PowerShell
        // single-quoted string.
        return new String[] {cmd.toString(), ps};
    }

    /** Probes with a temp file whether dir is writable. */
    private static boolean writable(Path dir) {
        try {
            // The probe file is created and deleted right away. Any I/O or security error counts
            // as not writable, which leads to an elevated start.
            Path probe = Files.createTempFile(dir, ".velo-write-test", ".tmp");
            Files.deleteIfExists(probe);
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    // ===== repair (wipe downloaded mod builds + reset Fabric, then re-fetch) =====

    private static boolean repairMode;
    /**
     * Resets everything the launcher may have mucked up: every downloaded mod jar and the Fabric
     * setup behind each profile (so plain <em>Play</em> installs Velo fresh), optionally plus a
     * full reinstall of the launcher under the current version number. Returns true when a
     * launcher reinstall restarted Velo (the caller exits).
     */
    public static boolean repair(boolean launcherToo, Consumer<String> status,
                                 Consumer<Transfer> progress) throws IOException, InterruptedException {
        log("Repair started (launcher too: " + launcherToo + ", version " + AppVersion.VERSION + ")");
        status.accept("Clearing downloaded mod builds...");
        Path jars = gameJarsDir();
        // Everything in gamejars goes, including cache.properties, so the record of what the
        // updater fetched is reset as well.
        if (Files.isDirectory(jars)) try (Stream<Path> files = Files.list(jars)) {
            for (Path f : files.toList()) Files.deleteIfExists(f);
        }
        int profiles = 0;
        int skipped = 0;
        for (Instance instance : InstanceStore.loadAll()) {
            // Running profiles are skipped so their files stay untouched while a game uses them;
            // they are counted so the summary can say so.
            if (RunningInstanceManager.countRunning(instance.id()) > 0) {
                skipped++;
                log("Repair: " + instance.name() + " is running - left alone");
                continue;
            }
            InstantPlay.release(instance.id());
            status.accept("Repairing " + instance.name() + "...");
            Path mods = InstancePaths.modsDir(instance.id());
            if (Files.isDirectory(mods)) try (Stream<Path> files = Files.list(mods)) {
                for (Path f : files.toList()) {
                    String n = f.getFileName().toString();
                    // In the mods folder, only files named velo-client-*.jar are deleted; other
                    // mods stay.
                    if (n.startsWith("velo-client-") && n.endsWith(".jar")) {
                        try { Files.deleteIfExists(f); } catch (IOException e) {
                            log("Repair: couldn't remove " + f + ": " + e);
                        }
                    }
                }
            }
            Path fabric = InstancePaths.gameDir(instance.id()).resolve(".fabric");
            if (Files.isDirectory(fabric)) try (Stream<Path> walk = Files.walk(fabric)) {
                // Deepest paths come first in reverse order, so files are deleted before the
                // folders that hold them.
                for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) {
                    try { Files.deleteIfExists(f); } catch (IOException e) { log("Repair: couldn't clear " + f + ": " + e); }
                }
            }
            profiles++;
        }
        log("Repair: " + profiles + " profiles reset, " + skipped + " running ones skipped");
        status.accept("Fetching the current mod builds...");
        Release release = null;
        try {
            // A failed check is not fatal here, since the built-in mod serves as the fallback.
            // release stays null in that case.
            release = check();
            if (!release.modAssets().isEmpty()) installModUpdatesTracked(release, status, progress);
        } catch (IOException e) { // the mod built into the launcher is the fallback
            log("Repair: release check failed (the mod built into this launcher is used): " + e);
        }
        if (launcherToo && packaged()) {
            // When a newer launcher exists, repair installs it instead of reinstalling the current
            // version.
            if (release != null && release.launcherNewer() && release.installer() != null) {
                return runInstallerTracked(release, status, progress);
            }
            // reinstall the same version
            Asset installer = installerForVersion(AppVersion.VERSION);
            if (installer == null) {
                status.accept("Mods repaired. No launcher installer for this system in release "
                        + AppVersion.VERSION + " - get it from downloads.example.");
                return false;
            }
            // updateFile rejects odd asset names before anything is downloaded.
            Path file = updateFile(installer.name());
            status.accept("Downloading the launcher again");
            Path tmp = updateFile(installer.name() + ".part");
            Files.createDirectories(updatesDir());
            download(installer, tmp, progress);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                status.accept("Reinstalling - Windows may ask once for permission");
                // The flag only affects the script built inside startWindowsInstall. The finally
                // block resets it even when the start throws.
                repairMode = true;
                try {
                    startWindowsInstall(file);
                } finally {
                    repairMode = false;
                }
                return true;
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", file.toString()).start();
                return true;
            } else if (onPath("pkexec") && onPath("apt")) {
                // Unlike runInstallerTracked, this path uses apt only; with only dpkg present it
                // falls through to xdg-open.
                Process process = new ProcessBuilder("pkexec", "apt", "install", "-y", "--reinstall",
                        file.toString()).redirectErrorStream(true).start();
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                log("Repair reinstall exited with " + process.waitFor() + ": "
                        + output.strip().lines().reduce((a, b) -> b).orElse(""));
                // waitFor above has already completed, so exitValue can't throw here.
                if (process.exitValue() != 0) {
                    throw new IOException("The launcher couldn't be reinstalled (was the password prompt cancelled?)");
                }
                relaunch();
                return true;
            }
            new ProcessBuilder("xdg-open", file.toString()).start();
            return true;
        }
        status.accept("Repaired " + profiles + " profile" + (profiles == 1 ? "" : "s")
                + (skipped > 0 ? " (" + skipped + " running - close them and repair again)" : "")
                + ". The next game launch installs Velo fresh.");
        return false;
    }

    /** The matching installer asset of one SPECIFIC release (a same-version reinstall in repair). */
    private static Asset installerForVersion(String version) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(GITHUB_RELEASES + "/tags/v" + version))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "BravoVanLauncher/" + AppVersion.VERSION)
                .GET().build();
        JsonObject release = null;
        try {
            HttpResponse<String> response = HTTP.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() == 200) {
                release = JsonParser.parseString(response.body()).getAsJsonObject();
            } else {
                log("Repair: GitHub answered " + response.statusCode() + " for v" + version);
            }
        } catch (IOException e) {
            log("Repair: GitHub unreachable (" + e.getMessage() + ")");
        }
        if (release == null) {
            // look the tag up in the mirror's release listing
            for (JsonElement element : JsonParser.parseString(mirrorReleases()).getAsJsonArray()) {
                // The tag is matched exactly with its "v" prefix. When a tag appears more than
                // once, the last one in the listing wins.
                if (element.getAsJsonObject().get("tag_name").getAsString().equals("v" + version)) {
                    release = element.getAsJsonObject();
                }
            }
            if (release == null) {
                log("Repair: release v" + version + " not found");
                return null;
            }
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        boolean debian = !os.contains("win") && !os.contains("mac") && (onPath("dpkg") || onPath("apt"));
        String macDmg = os.contains("mac") ? "-macos-" + macArch() + ".dmg" : null;
        for (JsonElement element : release.getAsJsonArray("assets")) {
            JsonObject a = element.getAsJsonObject();
            String name = a.get("name").getAsString();
            if ((os.contains("win") && windowsInstallerFits(name))
                    || (debian && name.endsWith(".deb"))
                    || (macDmg != null && name.endsWith(macDmg))) {
                String digest = a.has("digest") && !a.get("digest").isJsonNull()
                        ? a.get("digest").getAsString() : null;
                // The upload time is 0 here, and "id" is required, unlike in check().
                return new Asset(name, a.get("browser_download_url").getAsString(), a.get("size").getAsLong(),
                        digest != null && digest.startsWith("sha256:") ? digest.substring(7) : null, 0, a.get("id").getAsLong());
            }
        }
        return null;
    }

    private static Path passiveFailedFile() {
        return updatesDir().resolve("quiet-install-failed.txt");
    }

    /** A file directly inside the updates folder, named after a release asset. */
    private static Path updateFile(String name) throws IOException {
        Path dir = updatesDir().toAbsolutePath().normalize();
        Path file = dir.resolve(name).normalize();
        // The name must resolve to a file directly inside updates. For example, "a.exe" passes,
        // while "../a.exe" or "sub/a.exe" throw.
        if (!dir.equals(file.getParent())) {
            throw new IOException("Unexpected asset file name: " + name);
        }
        return updatesDir().resolve(name);
    }

    // ===== did the update actually arrive? =====

    private static Path pendingFile() {
        return updatesDir().resolve("pending-update.properties");
    }

    private static void markPending(String version) {
        Properties props = new Properties();
        props.setProperty("from", AppVersion.VERSION);
        props.setProperty("to", version);
        props.setProperty("startedAt", String.valueOf(System.currentTimeMillis()));
        try (BufferedWriter out = Files.newBufferedWriter(pendingFile())) {
            props.store(out, "Launcher update in progress");
        } catch (IOException e) {
            log("Couldn't write the pending marker: " + e);
        }
    }

    private static void clearPending() {
        try { Files.deleteIfExists(pendingFile()); } catch (IOException ignored) {}
    }

    /**
     * Runs at every launcher start: when the previous run laid down an update, this run is the
     * restart - and it either IS the new version (arrived, installers cleaned up) or it isn't.
     * Returns the message that the startup warning shows, or null.
     */
    public static String afterRestart() {
        Path pending = pendingFile();
        // No marker means no update was in flight, so there is nothing to report.
        if (!Files.exists(pending)) return null;
        Properties props = new Properties();
        try (BufferedReader in = Files.newBufferedReader(pending)) {
            props.load(in);
        } catch (IOException e) {
            // An unreadable marker is dropped silently rather than producing a wrong warning.
            clearPending();
            return null;
        }
        String to = props.getProperty("to", "");
        String exit = null;
        try {
            Path exitFile = updatesDir().resolve("installer-exit.txt");
            if (Files.exists(exitFile)) exit = Files.readString(exitFile).strip();
        } catch (IOException ignored) {}
        // The marker is removed before the outcome is decided, so each failed update is reported
        // at only one start.
        clearPending();
        // Arriving at the target or anything newer counts as success.
        if (compare(AppVersion.VERSION, to) >= 0) {
            log("Update to " + to + " arrived (installer exit " + exit + ")");
            // the update worked: the downloaded installers are no longer needed
            try (Stream<Path> files = Files.list(updatesDir())) {
                // Only installer downloads and leftover .part files are removed. The logs, markers
                // and gamejars stay.
                files.filter(f -> {
                    String n = f.getFileName().toString();
                    return n.endsWith(".exe") || n.endsWith(".deb") || n.endsWith(".dmg") || n.endsWith(".part");
                }).forEach(f -> { try { Files.deleteIfExists(f); } catch (IOException ignored) {} });
            } catch (IOException ignored) {}
            return null;
        }
        // This file makes runInstallerTracked open the wizard instead of the quiet install next
        // time; it is consumed there once.
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            // the next Windows update opens the installer's wizard instead of the quiet install
            try { Files.writeString(passiveFailedFile(), to); } catch (IOException ignored) {}
        }
        // A missing startedAt counts as 0, so the age becomes the full time since the epoch.
        long age = System.currentTimeMillis() - Long.parseLong(props.getProperty("startedAt", "0"));
        log("Still on " + AppVersion.VERSION + " after trying to update to " + to
                + " (installer exit " + exit + ", " + age / 1000 + " s ago)");
        UpdateReports.send("Update didn't arrive (still " + AppVersion.VERSION
                        + ", installer exit " + exit + ")", to, null);
        // The installer codes map to the reasons given in these messages. A null exit means
        // installer-exit.txt was never written.
        String why = exit == null ? "the installer didn't finish"
                : exit.equals("1602") ? "the installation was cancelled (or Windows' permission prompt was declined)"
                : exit.equals("1618") ? "another installation was running at the same time"
                : exit.equals("0") ? "the installer finished but the old version is still here"
                : "the installer stopped with code " + exit;
        return "The update to " + to + " didn't install - " + why
                + ". Try again from the bell (this time with the normal installer); the details are in "
                + logFile() + ".";
    }

    /**
     * Starts the installed launcher again after a short delay, passing --after-update and this
     * process's pid; the caller then exits. Runs at most once per process.
     */
    public static void relaunch() {
        // The relaunched flag is set only once the app path exists. A failed lookup can therefore
        // try again, but a start that threw cannot.
        if (relaunched) return;
        try {
            String app = System.getProperty("jpackage.app-path");
            if (app == null || !Files.exists(Path.of(app))) {
                log("[restart] no installed launcher to restart (jpackage.app-path " + app + ")");
                LauncherLog.warn("No installed launcher to restart (jpackage.app-path " + app + ")", null);
                return;
            }
            relaunched = true;
            long pid = ProcessHandle.current().pid();
            List<String> command = new ArrayList<>();
            if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
                // The ping gives about one second of delay before start, so this process can exit
                // first.
                command.addAll(List.of("cmd.exe", "/d", "/c",
                        "ping -n 2 127.0.0.1 >nul & start \"\" \"" + app + "\" --after-update " + pid));
            } else {
                // detach the new process with setsid when present
                if (onPath("setsid")) command.add("setsid");
                // The app path and pid are passed as $0 and $1, so they never have to be quoted
                // inside the shell string. exec replaces the shell with the launcher.
                command.addAll(List.of("sh", "-c",
                        "sleep 1; exec \"$0\" --after-update \"$1\" >/dev/null 2>&1", app, String.valueOf(pid)));
            }
            log("[restart] " + String.join(" ", command));
            new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            log("[restart] started the new launcher process - this one (pid " + pid + ") closes now");
        } catch (Exception e) {
            log("[restart] couldn't start the launcher again: " + AppUpdate.describe(e));
            LauncherLog.warn("Couldn't restart the launcher after updating", e);
        }
    }

    // ===== download =====

    /** Download progress: current file, bytes so far, total, speed, and which attempt. */
    public record Transfer(String file, long done, long total, double bytesPerSecond, int attempt) {
        public double fraction() {
            // For example, 3 of 4 MiB gives 0.75. The min guards against done exceeding a stale
            // total.
            return total > 0 ? Math.min(1.0, done / (double) total) : -1; // -1 when the total is unknown
        }
    }

    /**
     * Downloads one asset to target (skipping it when a verified copy is already there), with the
     * same resumable, watched download and mirror fallback as the launcher's own updates.
     */
    static void downloadAsset(Asset asset, Path target, Consumer<Transfer> progress)
            throws IOException, InterruptedException {
        // A target of the right size whose hash matches, or that has no digest to check, is kept
        // without a download.
        if (Files.exists(target) && Files.size(target) == asset.size()
                && (asset.sha256() == null || asset.sha256().equalsIgnoreCase(sha256Of(target)))) return;
        Path part = target.resolveSibling(target.getFileName() + ".part");
        download(asset, part, progress);
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void download(Asset asset, Path target, Consumer<Transfer> progress)
            throws IOException, InterruptedException {
        // the first two attempts go to the Velo server mirror (when it has the file), the rest to GitHub
        IOException last = null;
        boolean restartedAfterBadHash = false;
        // If the asset URL already points at the mirror, it is used as is; otherwise mirrorUrl
        // maps a GitHub download to its mirror copy, or gives null for any other URL, which
        // disables the mirror.
        String ours = asset.url() != null && asset.url().startsWith(MIRROR) ? asset.url() : mirrorUrl(asset.url());
        // This is the reverse mapping: a mirror URL is turned back into its GitHub download, so
        // the later attempts always have a GitHub source.
        String github = asset.url() != null && asset.url().startsWith(MIRROR)
                ? GITHUB_DOWNLOADS + asset.url().substring(MIRROR.length()) : asset.url();
        boolean oursDown = ours == null;
        // A partial file left by a failed attempt stays at target and the next attempt resumes it,
        // even when that attempt switches from the mirror to GitHub. This relies on both sources
        // serving the same bytes under the same name.
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            try {
                // Attempts 1 and 2 use the mirror and attempts 3 to 5 use GitHub. Once the mirror
                // answers busy, every later attempt uses GitHub.
                boolean useOurs = !oursDown && attempt <= 2;
                Asset from = new Asset(asset.name(), useOurs ? ours : github, asset.size(), asset.sha256(), asset.updatedAt(), asset.id());
                // The switch is logged once: on attempt 3, or on any GitHub attempt after the
                // mirror answered busy.
                if (!useOurs && ours != null && (attempt == 3 || oursDown)) {
                    log("Velo server download of " + asset.name() + " didn't work - switching to GitHub");
                }
                try {
                    downloadOnce(from, target, progress, attempt);
                } catch (BusyException busy) {
                    // the mirror refused: retry on GitHub without counting the attempt
                    oursDown = true;
                    log("Velo server answered " + busy.code + " for " + asset.name() + " - GitHub instead");
                    // Undoes the loop's increment, so a busy mirror doesn't use up one of the five
                    // attempts. oursDown is now true, so this branch can't repeat for the same
                    // download.
                    attempt--;
                    continue;
                }
                if (asset.sha256() != null) {
                    String actual = sha256Of(target);
                    if (!asset.sha256().equalsIgnoreCase(actual)) {
                        // a corrupted download is deleted and fetched again, once
                        log("Checksum mismatch for " + asset.name() + " (expected " + asset.sha256()
                                + ", got " + actual + ")");
                        // The corrupt file is deleted, so the next attempt starts from byte 0
                        // instead of resuming bad data. That retry counts as an attempt but
                        // doesn't sleep.
                        Files.deleteIfExists(target);
                        if (restartedAfterBadHash) {
                            throw new IOException("Download of " + asset.name()
                                    + " was corrupted twice - check your connection or antivirus");
                        }
                        // Only one restart after a bad hash is allowed per download call. A second
                        // mismatch ends the whole download.
                        restartedAfterBadHash = true;
                        continue;
                    }
                }
                log("Downloaded " + asset.name() + " (" + Files.size(target) + " bytes, attempt " + attempt + ")");
                return;
            } catch (IOException e) {
                // The backoff waits 1, 2, 4 and 8 s after attempts 1 to 4 and doesn't sleep after
                // the last one. With ATTEMPTS at 5 the 15 s cap is never reached.
                last = e;
                log("Attempt " + attempt + "/5 for " + asset.name() + " failed: " + e);
                // exponential backoff, capped at 15 s
                if (attempt < ATTEMPTS) Thread.sleep(Math.min(15_000, 1000L << (attempt - 1)));
            }
        }
        throw new IOException("Download of " + asset.name() + " failed after 5 attempts: "
                + (last == null ? "unknown error" : last.getMessage()), last);
    }

    /**
     * One download attempt, continuing a partial file with a Range request. Gives up when no data
     * arrives for 30 s.
     */
    private static void downloadOnce(Asset asset, Path target, Consumer<Transfer> progress, int attempt)
            throws IOException, InterruptedException {
        long have = Files.exists(target) ? Files.size(target) : 0;
        // A file longer than the expected size can't be a prefix of the asset, so it is dropped
        // and fetched from scratch. With an unknown size (0), the file is always resumed.
        if (asset.size() > 0 && have > asset.size()) { Files.delete(target); have = 0; }
        // Already complete: no request is sent, and the caller's hash check decides whether it is
        // good.
        if (asset.size() > 0 && have == asset.size()) return;

        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(asset.url()))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "BravoVanLauncher/" + AppVersion.VERSION)
                .GET();
        // The request resumes from the first missing byte. For example, with 1000 bytes on disk it
        // asks for "bytes=1000-".
        if (have > 0) builder.header("Range", "bytes=" + have + "-");
        HttpResponse<InputStream> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
        int code = response.statusCode();
        // The download appends only when the server honoured the range with 206. A 200 means the
        // full body, so the file is rewritten from the start.
        boolean append = code == 206 && have > 0;
        if (code != 200 && code != 206) {
            response.body().close();
            // Only the mirror's 404, 429 and 503 become BusyException, which makes the caller move
            // to GitHub without spending an attempt. Every other status is an ordinary failed
            // attempt.
            if (asset.url().startsWith(MIRROR) && (code == 404 || code == 429 || code == 503)) {
                throw new BusyException(code);
            }
            throw new IOException("server answered " + code);
        }
        if (!append) have = 0; // the server sent the whole file
        // When the asset size is unknown, Content-Length covers only the bytes sent now, so the
        // bytes already on disk are added. For example, 4000 remaining plus 1000 on disk gives
        // 5000. A missing header leaves the total negative, and Transfer then reports -1.
        long total = asset.size() > 0 ? asset.size()
                : response.headers().firstValueAsLong("Content-Length").orElse(-1) + (append ? have : 0);
        log("Attempt " + attempt + ": " + asset.name() + " HTTP " + code
                + (append ? ", resuming at " + have : "") + ", total " + total);

        InputStream in = response.body();
        // These are one-element arrays so the watchdog lambda can share the mutable state with
        // this thread.
        long[] lastByte = {System.currentTimeMillis()};
        ScheduledExecutorService watchdog =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "velo-update-watchdog");
                    t.setDaemon(true);
                    return t;
                });
        boolean[] stalled = {false};
        // The watchdog checks every 5 s, so a stall is noticed between 30 and 35 s after the last
        // byte. Closing the stream makes the blocked read throw, and the stalled flag turns that
        // exception into the timeout message below.
        watchdog.scheduleAtFixedRate(() -> {
            if (System.currentTimeMillis() - lastByte[0] > STALL_MS) {
                stalled[0] = true;
                try { in.close(); } catch (IOException ignored) {} // closing unblocks read()
            }
        }, 5, 5, TimeUnit.SECONDS);
        long started = System.nanoTime();
        // Speed is measured from this attempt's own start and bytes, so a resumed download doesn't
        // count the bytes it already had.
        long startBytes = have;
        long done = have;
        try (InputStream stream = in;
             OutputStream out = append
                     ? Files.newOutputStream(target, StandardOpenOption.APPEND)
                     : Files.newOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long lastReport = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                done += read;
                lastByte[0] = System.currentTimeMillis();
                // Progress is reported roughly every 256 KiB and once more when done reaches a
                // known total. The speed stays 0 for the first 0.2 s to avoid wild early values.
                if (done - lastReport > 256 * 1024 || done == total) {
                    lastReport = done;
                    double seconds = (System.nanoTime() - started) / 1e9;
                    progress.accept(new Transfer(asset.name(), done, total,
                            seconds > 0.2 ? (done - startBytes) / seconds : 0, attempt));
                }
            }
        } catch (IOException e) {
            throw stalled[0] ? new IOException("no data for 30 s (at " + done + " bytes)", e) : e;
        } finally {
            // The watchdog stops on every exit path; its daemon thread also can't keep the JVM
            // alive.
            watchdog.shutdownNow();
        }
        // A stream that ends early without an error still fails the attempt. For an unknown total
        // this check is skipped.
        if (total > 0 && done < total) {
            throw new IOException("connection ended at " + done + " of " + total + " bytes");
        }
    }

    /** The mirror refused the download (missing, rate limited or unavailable): GitHub instead. */
    private static final class BusyException extends IOException {
        final int code;
        BusyException(int code) { super("Velo server answered " + code); this.code = code; }
    }

    private static String sha256Of(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path logFile() {
        return updatesDir().resolve("update.log");
    }

    /**
     * Writes to the updater's own update.log (rotated to update.log.1 past 512 KiB) and to the
     * central launcher log via LauncherLog.
     */
    public static synchronized void log(String message) {
        LauncherLog.info("Updater: " + message);
        try {
            Files.createDirectories(updatesDir());
            Path file = logFile();
            // The log rotates past 512 KiB. The old file replaces any previous update.log.1, so at
            // most two logs exist.
            if (Files.exists(file) && Files.size(file) > 512 * 1024) {
                Files.move(file, updatesDir().resolve("update.log.1"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(file, "[" + LocalDateTime.now().withNano(0) + "] " + message
                    + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean onPath(String binary) {
        String path = System.getenv("PATH");
        if (path == null) return false;
        // Only exact file names are checked, with no Windows .exe suffix. The callers use this
        // only for Unix tools.
        for (String dir : path.split(File.pathSeparator)) {
            if (Files.isExecutable(Path.of(dir, binary))) return true;
        }
        return false;
    }

    /** What the live update policy tells an outdated launcher. */
    public record Policy(String minimum, String message) {
        /**
         * A null minimum never requires an update.
         */
        public boolean required() { return minimum != null && compare(AppVersion.VERSION, minimum) < 0; }
    }

    /** The Velo server's update policy; an empty policy when the server can't be reached. */
    public static Policy policy() {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(LauncherSocial.baseUrl() + "/v1/update-policy"))
                    .timeout(Duration.ofSeconds(8))
                    .header("User-Agent", "BravoVanLauncher/" + AppVersion.VERSION)
                    .GET().build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() == 200) {
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                String min = json.has("minimum") && !json.get("minimum").isJsonNull() ? json.get("minimum").getAsString() : null;
                String message = json.has("message") && !json.get("message").isJsonNull() ? json.get("message").getAsString() : null;
                return new Policy(min, message);
            }
        } catch (Exception e) {
            LauncherLog.info("Update policy check failed: " + e);
        }
        // Any failure, including a non-200 answer or bad JSON, gives the empty policy, which is
        // never required.
        return new Policy(null, null);
    }

    /** Numeric comparison of versions split at '.', '+' and '-'; non-numeric parts count as 0. */
    public static int compare(String a, String b) {
        // For example, "1.21.10" against "1.21.9" compares 10 with 9 and is greater. "1.2" equals
        // "1.2.0", because missing parts count as 0.
        String[] pa = a.split("[.+-]");
        String[] pb = b.split("[.+-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parse(pa[i]) : 0;
            int y = i < pb.length ? parse(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int parse(String part) {
        // Text parts and numbers too large for an int both count as 0, so "1.2.0-beta" compares
        // equal to "1.2.0".
        try { return Integer.parseInt(part); } catch (NumberFormatException e) { return 0; }
    }
}
