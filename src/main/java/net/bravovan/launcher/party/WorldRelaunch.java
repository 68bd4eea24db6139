/*
 * Polls every three seconds for a pending world-join note written by a game. When the note asks
 * for a relaunch, is under ten minutes old and its game process has exited, the poller builds a
 * sync offer from the note's mods and applies it through PartyModSync.apply to a per-host profile.
 * It then rewrites the note and hands the profile to the launch callback on the JavaFX thread.
 * TEMPORARY and a marker file track these profiles, and each poll first deletes those whose game
 * is no longer running.
 */
package net.bravovan.launcher.party;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * Watches for a pending world join note. Once the game that wrote it has exited, this
 * sets up a temporary profile per host carrying that world's mods and launches it.
 */
public final class WorldRelaunch {

    /**
     * Set once by start under its lock, so repeated calls never schedule a second poller.
     */
    private static boolean started;

    private WorldRelaunch() {}

    public static synchronized void start(Consumer<Instance> launch,
                                          BiConsumer<String, String> message) {
        if (started) return;
        started = true;
        // The daemon thread lets the JVM exit without stopping the poller, and the fixed delay
        // starts each check three seconds after the previous one ends, so slow downloads never
        // overlap checks.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "velo-world-relaunch");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(() -> check(launch, message), 3, 3, TimeUnit.SECONDS);
    }

    private static Path note() {
        return VeloPaths.config().resolve("pending-world-join.json");
    }

    private static void check(Consumer<Instance> launch, BiConsumer<String, String> message) {
        cleanUp();
        try {
            if (!Files.exists(note())) return;
            JsonObject json = JsonParser.parseString(
                    Files.readString(note(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A note without relaunch set to true stays on disk and is ignored on every poll,
            // including the rewritten note from below.
            if (!json.has("relaunch") || !json.get("relaunch").getAsBoolean()) return;
            // Notes older than 600000 ms are dropped; a note written 11 minutes ago gives 660000,
            // so it is deleted.
            if (System.currentTimeMillis() - json.get("at").getAsLong() > 10 * 60_000L) {
                Files.deleteIfExists(note());
                return;
            }
            long pid = json.get("pid").getAsLong();
            // An unknown pid yields an empty handle, which counts as exited.
            if (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) return; // not closed yet

            String version = json.get("version").getAsString();
            String host = json.get("hostName").getAsString();
            Instance instance = profileFor(host, version);

            // Each mod is matched on Modrinth by its hash; the ones without a download
            // there are collected to tell the user.
            JsonArray mods = new JsonArray();
            List<String> notFound = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("mods")) {
                JsonObject mod = e.getAsJsonObject();
                String sha1 = mod.has("sha1") ? mod.get("sha1").getAsString() : null;
                // With no name the mod's id is shown, and with no file the id plus ".jar" is used,
                // so such entries need an id.
                String name = mod.has("name") ? mod.get("name").getAsString() : mod.get("id").getAsString();
                JsonObject entry = new JsonObject();
                entry.addProperty("name", name);
                entry.addProperty("file", mod.has("file") ? mod.get("file").getAsString()
                        : mod.get("id").getAsString() + ".jar");
                if (sha1 != null) {
                    entry.addProperty("sha1", sha1);
                    // Modrinth's download for that exact file, if it has one.
                    ModrinthClient.versionByFileSha1(sha1).ifPresent(v -> {
                        for (ModrinthClient.VersionFile file : v.files()) {
                            if (sha1.equalsIgnoreCase(file.sha1())) entry.addProperty("url", file.url());
                        }
                    });
                }
                // Only entries with a Modrinth URL reach the offer; the rest are reported to the
                // user rather than left to apply's missing list.
                if (!entry.has("url")) {
                    notFound.add(name);
                    continue;
                }
                mods.add(entry);
            }
            JsonObject sync = new JsonObject();
            sync.addProperty("profile", host + "'s world");
            sync.addProperty("mcVersion", version);
            sync.add("mods", mods);

            // apply undoes any earlier sync on this profile, backs up its mods and may switch its
            // version; its progress lines only go to the log.
            PartyModSync.apply(instance, sync, host,
                    status -> LauncherLog.info("World relaunch: " + status));

            JsonObject join = new JsonObject();
            join.addProperty("world", json.get("world").getAsString());
            join.addProperty("at", System.currentTimeMillis());
            // Overwriting the note drops the relaunch flag, so later polls stop at the relaunch
            // check instead of launching again.
            Files.writeString(note(), join.toString(), StandardCharsets.UTF_8);

            // Read the instance back from the store - the sync may have changed it.
            Instance ready = InstanceStore.loadAll().stream()
                    .filter(i -> i.id().equals(instance.id())).findFirst().orElse(instance);
            // The launch time makes cleanUp wait at least a minute, giving the game time to appear
            // in the process list.
            TEMPORARY.put(ready.id(), System.currentTimeMillis());
            // The message and launch callbacks run on the JavaFX thread because this code runs on
            // the poller thread.
            Platform.runLater(() -> {
                if (!notFound.isEmpty()) {
                    message.accept("Some mods aren't on Modrinth",
                            String.join(", ", notFound) + " - ask " + host + " for them.");
                }
                launch.accept(ready);
            });
        } catch (Exception e) {
            LauncherLog.warn("World relaunch failed", e);
            try {
                // Removing the note keeps a failing note from being retried every three seconds.
                Files.deleteIfExists(note());
            } catch (Exception ignored) {
            }
            Platform.runLater(() -> message.accept("Couldn't relaunch", e.getMessage()));
        }
    }

    /** Temporary world profiles by id, with their launch time (0 when found by the marker file). */
    private static final Map<String, Long> TEMPORARY = new ConcurrentHashMap<>();
    /**
     * The marker file lives in the profile folder, so temporary profiles are still recognised
     * after the launcher restarts.
     */
    private static final String MARKER = "velo-world-temporary";

    /** A temporary world profile: its mods are the host's, not a party sync to undo. */
    public static boolean isTemporary(Instance instance) {
        return Files.exists(InstancePaths.dir(instance.id()).resolve(MARKER));
    }

    /**
     * Deletes temporary profiles whose Minecraft isn't running, no sooner than a minute
     * after launch. Marker files pick up profiles left over from earlier runs too.
     */
    private static void cleanUp() {
        for (Instance instance : InstanceStore.loadAll()) {
            if (Files.exists(InstancePaths.dir(instance.id()).resolve(MARKER))) {
                // Storing 0 makes the one-minute wait already over, and putIfAbsent keeps a fresh
                // launch time recorded this run.
                TEMPORARY.putIfAbsent(instance.id(), 0L);
            }
        }
        // Iterating over a copy allows entries to be removed from the live map inside the loop.
        for (Map.Entry<String, Long> entry : List.copyOf(TEMPORARY.entrySet())) {
            if (System.currentTimeMillis() - entry.getValue() < 60_000L) continue; // just launched
            String dir = InstancePaths.gameDir(entry.getKey()).toAbsolutePath().toString();
            // A profile counts as running when any process's command line contains its absolute
            // game folder; a process whose command line is unavailable does not count.
            boolean running = ProcessHandle.allProcesses().anyMatch(p ->
                    p.info().commandLine().map(c -> c.contains(dir)).orElse(false));
            if (running) continue;
            TEMPORARY.remove(entry.getKey());
            // The profile is deleted from the store only if it still exists, and it is untracked
            // either way.
            InstanceStore.loadAll().stream().filter(i -> i.id().equals(entry.getKey())).findFirst()
                    .ifPresent(i -> {
                        InstanceStore.delete(i);
                        LauncherLog.info("Removed the temporary world profile " + i.name());
                    });
        }
    }

    /** One profile per host, updated to the world's Minecraft version if it changed. */
    private static Instance profileFor(String host, String version) {
        String name = "World: " + host;
        for (Instance instance : InstanceStore.loadAll()) {
            // Profiles are matched by the name "World: host"; on a version change a copy keeping
            // every other field is saved with the new version.
            if (instance.name().equals(name)) {
                if (instance.mcVersion().equals(version)) return instance;
                Instance changed = new Instance(instance.id(), instance.name(), version, instance.icon(),
                        instance.createdAtEpochMillis(), instance.ramMinMb(), instance.ramMaxMb(),
                        instance.extraJvmArgs());
                InstanceStore.save(changed);
                return changed;
            }
        }
        Instance created = InstanceStore.createNew(name, version,
                InstanceIcon.builtin("diamond"));
        InstanceStore.skipGuide(created.id()); // temporary profile - no guide for it
        try {
            // A failed marker write is ignored, and the profile then depends only on its TEMPORARY
            // entry to be cleaned up.
            Files.writeString(InstancePaths.dir(created.id()).resolve(MARKER),
                    "Temporary profile for a hosted world");
        } catch (IOException ignored) {
        }
        return created;
    }
}
