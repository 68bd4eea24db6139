/*
 * Polls every three seconds, on one daemon thread, for a note file in the launcher config folder
 * and carries out the mod fix it describes once the game process it names has exited. The note's
 * game folder is matched to a stored instance. Listed jars are moved into a folder beside its mods
 * folder, and listed Modrinth projects are downloaded into it with SHA-1 checks. The message and
 * launch callbacks then run on the JavaFX thread. The note is deleted as soon as it is picked up,
 * when it is stale, or when the fix fails, so each note is acted on at most once.
 */
package net.bravovan.launcher.party;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javafx.application.Platform;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.InstantPlay;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * Completes a pending mod fix after the game has exited: moves the listed jars out of the
 * instance, downloads the listed mods from Modrinth, and launches again, optionally onto the
 * server named in the note.
 */
public final class ModFixRelaunch {

    /**
     * Guards start so the watcher is scheduled once per process; it is only read and written
     * inside the synchronized start.
     */
    private static boolean started;
    /**
     * Shared by every download; it follows normal redirects, so a download URL that answers with a
     * redirect still reaches the file.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private ModFixRelaunch() {
    }

    /** Starts watching (idempotent). The callbacks are invoked on the JavaFX thread. */
    public static synchronized void start(BiConsumer<Instance, String> launch,
                                          BiConsumer<String, String> message) {
        if (started) return;
        started = true;
        // A daemon thread never keeps the JVM alive. The first check runs after 3 s, and each
        // later one runs 3 s after the previous check ends, so checks never overlap.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "velo-mod-fix");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(() -> check(launch, message), 3, 3, TimeUnit.SECONDS);
    }

    private static Path note() {
        return VeloPaths.config().resolve("pending-mod-fix.json");
    }

    private static void check(BiConsumer<Instance, String> launch, BiConsumer<String, String> message) {
        try {
            if (!Files.exists(note())) return;
            JsonObject n = JsonParser.parseString(Files.readString(note(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Notes older than ten minutes (600,000 ms) are dropped unread: one written at t and
            // seen at t+601,000 ms is deleted without acting.
            if (System.currentTimeMillis() - n.get("at").getAsLong() > 10 * 60_000L) {
                Files.deleteIfExists(note());
                return; // the note is stale
            }
            long pid = n.get("pid").getAsLong();
            // While the recorded process is still running, the note stays for a later poll; a pid
            // with no process gives empty and counts as exited.
            if (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) return;
            // Deleting before any work means a failure later on can't make the next poll repeat
            // the fix.
            Files.deleteIfExists(note()); // taken — one pickup only

            Path gameDir = Path.of(n.get("gameDir").getAsString()).toAbsolutePath().normalize();
            Instance inst = null;
            // Both sides are made absolute and normalized so different spellings of one folder
            // match; if several instances match, the last one wins.
            for (Instance i : InstanceStore.loadAll()) {
                if (InstancePaths.gameDir(i.id()).toAbsolutePath().normalize().equals(gameDir)) inst = i;
            }
            if (inst == null) {
                Platform.runLater(() -> message.accept("Couldn't fix the mods",
                        "That game didn't run from a Velo profile."));
                return;
            }
            Instance instance = inst;
            InstantPlay.release(instance.id());

            Path mods = InstancePaths.modsDir(instance.id()).toAbsolutePath().normalize();
            // Removed jars are kept in velo-disabled-mods beside the mods folder rather than
            // deleted, and each replaces any earlier file of the same name there.
            Path graveyard = mods.resolveSibling("velo-disabled-mods");
            List<String> moved = new ArrayList<>();
            for (var el : n.getAsJsonArray("remove")) {
                Path jar = mods.resolve(el.getAsString()).normalize();
                // Entries that normalize outside the mods folder, such as ../x.jar, or that aren't
                // existing regular files are skipped silently.
                if (!jar.startsWith(mods) || !Files.isRegularFile(jar)) continue;
                Files.createDirectories(graveyard);
                Files.move(jar, graveyard.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                moved.add(jar.getFileName().toString());
            }

            String mc = n.has("mc") ? n.get("mc").getAsString() : instance.mcVersion();
            List<String> added = new ArrayList<>();
            List<String> failed = new ArrayList<>();
            for (var el : n.getAsJsonArray("add")) {
                JsonObject m = el.getAsJsonObject();
                String slug = m.get("modrinth").getAsString();
                String label = m.has("label") ? m.get("label").getAsString() : slug;
                // Each mod is tried on its own, so a failure only adds its label to failed and the
                // remaining mods still install.
                try {
                    var versions = ModrinthClient.versions(slug, mc, "mod", "fabric");
                    // Prefers the first version typed release, falls back to the first listed, and
                    // gives null when the list is empty.
                    var best = versions.stream().filter(p -> "release".equals(p.versionType()))
                            .findFirst().orElse(versions.isEmpty() ? null : versions.get(0));
                    if (best == null || best.primaryFile().isEmpty()) {
                        failed.add(label);
                        continue;
                    }
                    download(best.primaryFile().get(), mods);
                    added.add(label);
                } catch (Exception ex) {
                    LauncherLog.warn("Mod fix: couldn't install " + slug, ex);
                    failed.add(label);
                }
            }
            LauncherLog.info("Mod fix for " + instance.name() + ": moved " + moved
                    + ", added " + added + (failed.isEmpty() ? "" : ", failed " + failed));

            String server = n.has("server") ? n.get("server").getAsString() : null;
            // The failure message is shown before the launch starts; a null server launches
            // without joining one.
            Platform.runLater(() -> {
                if (!failed.isEmpty()) {
                    message.accept("Some mods couldn't be added",
                            String.join(", ", failed)
                                    + " - not on Modrinth for Minecraft " + mc + ".");
                }
                launch.accept(instance, server);
            });
        } catch (Exception e) {
            LauncherLog.warn("Mod fix relaunch failed", e);
            try { Files.deleteIfExists(note()); } catch (Exception ignored) {}
            Platform.runLater(() -> message.accept("Couldn't fix the mods", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Streams into a .part file beside the target and hashes while writing. The file is moved over
     * the target only when its SHA-1 matches or none was given, so a bad download never replaces
     * an existing jar.
     */
    private static void download(ModrinthClient.VersionFile file, Path mods) throws Exception {
        Path target = mods.resolve(file.filename()).normalize();
        // Rejects file names that would resolve outside the mods folder.
        if (!target.startsWith(mods)) throw new IllegalArgumentException("bad file name");
        Path tmp = target.resolveSibling(file.filename() + ".part");
        HttpResponse<InputStream> r = HTTP.send(HttpRequest.newBuilder(URI.create(file.url()))
                .timeout(Duration.ofMinutes(2)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        if (r.statusCode() != 200) throw new IllegalStateException("HTTP " + r.statusCode());
        var sha = MessageDigest.getInstance("SHA-1");
        try (var in = r.body(); OutputStream out = Files.newOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                sha.update(buf, 0, n);
                out.write(buf, 0, n);
            }
        }
        String got = HexFormat.of().formatHex(sha.digest());
        // The hex digests are compared ignoring case.
        if (file.sha1() != null && !file.sha1().equalsIgnoreCase(got)) {
            Files.deleteIfExists(tmp);
            throw new IllegalStateException("download didn't match its SHA-1");
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
