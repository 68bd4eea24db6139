package net.bravovan.launcher.party;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.GameVersion;
import net.bravovan.launcher.launch.InstantPlay;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * The host offers one of their profiles to a party member: the member's launcher
 * downloads each offered mod from Modrinth by file hash and swaps the member's mods
 * folder for the host's.
 *
 * <p>The member's own mods are backed up while a sync is applied and come back on
 * {@link #restore}.</p>
 */
public final class PartyModSync {

    /**
     * Pretty printing keeps the party-sync.json state file readable when opened by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Redirects are followed, so a download URL that answers with a redirect still reaches the
     * file; the connect timeout stops a stalled connection from holding up a sync.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Launcher-managed files - never part of a sync. */
    private static boolean managedByLauncher(String name) {
        // Locale.ROOT keeps the prefix test case-insensitive whatever the system locale is.
        String n = name.toLowerCase(Locale.ROOT);
        // Files with these prefixes are never offered, backed up or deleted, so they stay in the
        // mods folder through apply and restore.
        return n.startsWith("velo-client-") || n.startsWith("velo-addons-") || n.startsWith("fabric-api-");
    }

    private static boolean isModFile(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        // ".jar.disabled" counts too, so a member's disabled mods are also backed up and brought
        // back.
        return n.endsWith(".jar") || n.endsWith(".jar.disabled");
    }

    // --- building the offer on the host's side ---

    /** What a synced member received: how many mods swapped in, and which ones couldn't be downloaded. */
    public record Applied(int installed, List<String> missing) {}

    /**
     * The mod list the host offers: every jar in their profile's mods folder, with a
     * Modrinth download URL for those Modrinth knows by hash.
     */
    public static JsonObject buildSync(Instance instance, Consumer<String> status) throws IOException {
        Path mods = InstancePaths.modsDir(instance.id());
        JsonArray list = new JsonArray();
        if (Files.isDirectory(mods)) {
            List<Path> jars;
            try (Stream<Path> files = Files.list(mods)) {
                // Only plain ".jar" files are offered; a host's disabled mods are left out of the
                // offer.
                jars = files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                        .filter(p -> !managedByLauncher(p.getFileName().toString()))
                        .sorted().toList();
            }
            int i = 0;
            for (Path jar : jars) {
                String s = String.valueOf(jar.getFileName());
                i++;
                status.accept("Looking up " + s + " (" + i + "/" + jars.size() + ")");
                String sha1 = sha1(Files.readAllBytes(jar));
                JsonObject mod = new JsonObject();
                mod.addProperty("name", jar.getFileName().toString());
                mod.addProperty("file", jar.getFileName().toString());
                mod.addProperty("sha1", sha1);
                mod.addProperty("size", Files.size(jar));
                // A jar Modrinth doesn't know by hash is still listed, but with no "url", so the
                // member can only get it from their own cache.
                ModrinthClient.versionByFileSha1(sha1).ifPresent(version -> {
                    mod.addProperty("projectId", version.projectId());
                    mod.addProperty("versionId", version.id());
                    for (ModrinthClient.VersionFile file : version.files()) {
                        // A version can hold several files; only the one whose hash matches this
                        // jar gives the url.
                        if (sha1.equalsIgnoreCase(file.sha1())) mod.addProperty("url", file.url());
                    }
                });
                list.add(mod);
            }
        }
        JsonObject sync = new JsonObject();
        sync.addProperty("profile", instance.name());
        sync.addProperty("mcVersion", instance.mcVersion());
        sync.add("mods", list);
        return sync;
    }

    // --- applying the offer on the member's side ---

    private static Path stateFile(Instance instance) {
        return InstancePaths.dir(instance.id()).resolve("party-sync.json");
    }

    private static Path backupDir(Instance instance) {
        return InstancePaths.dir(instance.id()).resolve("party-backup");
    }

    /**
     * The state file is the only sync flag: it is written last by apply and deleted last by
     * restore.
     */
    public static boolean isSynced(Instance instance) {
        return Files.exists(stateFile(instance));
    }

    /** When the host set the applied sync (ms) - 0 when not synced or unknown. */
    public static long appliedSyncTime(Instance instance) {
        try {
            JsonObject state = GSON.fromJson(Files.readString(stateFile(instance), StandardCharsets.UTF_8),
                    JsonObject.class);
            // A missing file, unreadable JSON or an absent "setAt" all give 0.
            return state.has("setAt") ? state.get("setAt").getAsLong() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Profiles currently temporarily replaced by a party sync. */
    public static List<Instance> syncedInstances() {
        List<Instance> list = new ArrayList<>();
        for (Instance i : InstanceStore.loadAll()) {
            if (isSynced(i)) list.add(i);
        }
        return list;
    }

    /**
     * Swap the profile's mods for the host's offer, downloading whatever is missing.
     * The profile's own mods are backed up into the backup folder; an earlier sync is
     * restored first so the backup always holds the member's own mods.
     *
     * @return what was installed, plus the mods that couldn't be downloaded
     */
    public static synchronized Applied apply(Instance instance, JsonObject sync, String leaderName,
                                             Consumer<String> status) throws IOException {
        if (isSynced(instance)) {
            // A different sync before this one is undone first: the backup must always be
            // the member's own mods, never another host's.
            restore(instance, status);
            // Re-read the instance by id so the version snapshot below is the member's own
            // version, not the previous sync's.
            String id = instance.id();
            instance = InstanceStore.loadAll().stream().filter(i -> i.id().equals(id)).findFirst()
                    .orElse(instance);
        }
        // Called before any file in the profile is moved.
        InstantPlay.release(instance.id());
        Path mods = InstancePaths.modsDir(instance.id());
        Path backup = backupDir(instance).resolve("mods");
        Files.createDirectories(mods);
        Files.createDirectories(backup);
        // One cache for all profiles, keyed by hash, so a mod downloaded once is reused by any
        // later sync.
        Path cache = VeloPaths.root().resolve("cache").resolve("party-mods");
        Files.createDirectories(cache);

        // Work out what to download BEFORE touching the member's mods - a failed download
        // must never leave the member half-swapped.
        List<String> missing = new ArrayList<>();
        List<Path[]> toInstall = new ArrayList<>(); // {source, destination}
        // An offer without "mods" installs nothing but still backs up the member's mods.
        JsonArray list = sync.has("mods") ? sync.getAsJsonArray("mods") : new JsonArray();
        int i = 0;
        for (JsonElement e : list) {
            JsonObject mod = e.getAsJsonObject();
            String file = str(mod, "file");
            String sha1 = str(mod, "sha1");
            String url = str(mod, "url");
            // An entry without file or sha1, whose name could leave the mods folder, or whose sha1
            // is not 40 hex digits, is skipped silently and is not reported as missing.
            if (file == null || sha1 == null || file.contains("/") || file.contains("\\") || file.contains("..")
                    || !sha1.matches("[0-9a-fA-F]{40}")) continue;
            // The hash is lowercased so "ABC…" and "abc…" hit the same cache file.
            Path cached = cache.resolve(sha1.toLowerCase(Locale.ROOT) + ".jar");
            if (!Files.exists(cached)) {
                // Only URLs under the CDN prefix (velo.modrinthCdn) are fetched. A cached hit never reaches this
                // check, so a mod already in the cache installs even without a url.
                if (url == null || !url.startsWith(System.getProperty("velo.modrinthCdn", "https://cdn.modrinth.com/"))) {
                    missing.add(file);
                    continue;
                }
                // Counts downloads only, against the full list: with 2 of 5 mods to fetch, the
                // status reads "(1/5)" then "(2/5)".
                i++;
                status.accept("Downloading " + file + " (" + i + "/" + list.size() + ")");
                try {
                    download(url, cached, sha1);
                } catch (IOException ex) {
                    LauncherLog.warn("Party sync: couldn't download " + file, ex);
                    missing.add(file);
                    continue;
                }
            }
            // The file goes in under the host's file name, not under the cache's hash name.
            toInstall.add(new Path[]{cached, mods.resolve(file)});
        }

        status.accept("Backing up your mods");
        // Runs only after every download has been tried, so a failed download leaves the member's
        // mods untouched.
        try (Stream<Path> files = Files.list(mods)) {
            for (Path own : files.filter(PartyModSync::isModFile)
                    .filter(p -> !managedByLauncher(p.getFileName().toString())).toList()) {
                Files.move(own, backup.resolve(own.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (Path[] pair : toInstall) {
            // Copied rather than moved, so the cache keeps its copy for later syncs.
            Files.copy(pair[0], pair[1], StandardCopyOption.REPLACE_EXISTING);
        }

        // The host's Minecraft version follows the profile (keeping the original if the
        // host plays a version this launcher doesn't support).
        String originalVersion = instance.mcVersion();
        String leaderVersion = str(sync, "mcVersion");
        if (leaderVersion != null && !leaderVersion.equals(originalVersion)) {
            try {
                // byId gives null for an unsupported version; the IllegalArgumentException thrown
                // for it is handled by the catch below.
                if (GameVersion.byId(leaderVersion) == null) throw new IllegalArgumentException(leaderVersion);
                InstanceStore.save(new Instance(instance.id(), instance.name(), leaderVersion, instance.icon(),
                        instance.createdAtEpochMillis(), instance.ramMinMb(), instance.ramMaxMb(),
                        instance.extraJvmArgs()));
            } catch (IllegalArgumentException e) {
                status.accept("The leader plays Minecraft " + leaderVersion
                        + ", which this launcher doesn't support - keeping " + originalVersion);
            }
        }

        JsonObject state = new JsonObject();
        // Captured before any save, so restore can put back the member's own version.
        state.addProperty("originalMcVersion", originalVersion);
        state.addProperty("leader", leaderName);
        state.addProperty("profile", str(sync, "profile"));
        // The host's "setAt" is kept when sent; otherwise the apply time stands in.
        state.addProperty("setAt", sync.has("setAt") ? sync.get("setAt").getAsLong()
                : System.currentTimeMillis());
        state.addProperty("appliedAt", System.currentTimeMillis());
        Files.writeString(stateFile(instance), GSON.toJson(state), StandardCharsets.UTF_8);
        // "installed" includes mods taken from the cache, not just fresh downloads.
        return new Applied(toInstall.size(), missing);
    }

    /**
     * Undo the sync: the member's own mods return (the synced ones are discarded, the
     * cache keeps them in case the same mod comes around again).
     */
    public static synchronized void restore(Instance instance, Consumer<String> status) throws IOException {
        Path stateFile = stateFile(instance);
        // With no state file this does nothing, so apply can call it on any profile.
        if (!Files.exists(stateFile)) return;
        status.accept("Restoring your mods");
        InstantPlay.release(instance.id());

        Path mods = InstancePaths.modsDir(instance.id());
        Path backup = backupDir(instance).resolve("mods");
        Files.createDirectories(mods);
        // Only synced mod files are deleted; launcher-managed jars and non-mod files stay.
        try (Stream<Path> files = Files.list(mods)) {
            for (Path jar : files.filter(PartyModSync::isModFile)
                    .filter(p -> !managedByLauncher(p.getFileName().toString())).toList()) {
                Files.deleteIfExists(jar);
            }
        }
        if (Files.isDirectory(backup)) {
            try (Stream<Path> files = Files.list(backup)) {
                // Everything in the backup comes back, whatever its extension.
                for (Path own : files.toList()) {
                    Files.move(own, mods.resolve(own.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Both folders are empty once their contents are moved, so these deletes remove them.
            Files.deleteIfExists(backup);
            Files.deleteIfExists(backupDir(instance));
        }
        JsonObject state = GSON.fromJson(Files.readString(stateFile, StandardCharsets.UTF_8), JsonObject.class);
        String original = str(state, "originalMcVersion");
        // Compared with the passed instance's version; the profile is saved only when the two
        // differ.
        if (original != null && !original.equals(instance.mcVersion())) {
            InstanceStore.save(new Instance(instance.id(), instance.name(), original, instance.icon(),
                    instance.createdAtEpochMillis(), instance.ramMinMb(), instance.ramMaxMb(),
                    instance.extraJvmArgs()));
        }
        Files.deleteIfExists(stateFile);
    }

    // --- helpers ---

    private static void download(String url, Path target, String sha1) throws IOException {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(3)).header("User-Agent", "BravoVanLauncher").GET().build();
            HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            // Written to a ".part" sibling first, so a cache file exists only after its hash has
            // checked out.
            Path part = target.resolveSibling(target.getFileName() + ".part");
            try (InputStream in = response.body()) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            }
            if (!sha1.equalsIgnoreCase(sha1(Files.readAllBytes(part)))) {
                Files.deleteIfExists(part);
                throw new IOException("Checksum mismatch");
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared before reporting the failure as an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    private static String sha1(byte[] bytes) {
        try {
            // HexFormat gives lowercase hex, 40 characters for SHA-1.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e); // SHA-1 always exists
        }
    }

    private static String str(JsonObject o, String key) {
        // A JSON null counts as absent, so a key set to null returns null instead of throwing.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private PartyModSync() {}
}
