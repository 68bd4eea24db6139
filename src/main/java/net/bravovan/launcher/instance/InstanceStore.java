/*
 * Reads, writes and deletes profile records, each stored as JSON in the profile's folder, plus an
 * empty marker file that skips the first-open guide. loadAll(), save() and delete() lock the
 * class, so a save can't interleave with a load or with the deletion of a profile folder.
 */
package net.bravovan.launcher.instance;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.bravovan.launcher.LauncherLog;

/**
 * The profiles on disk: one {@code instance.json} per profile folder. Nothing here throws a
 * checked exception; a profile that can't be written throws {@link UncheckedIOException}.
 */
public final class InstanceStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "instance.json";
    /** Marks a profile whose first-open guide is not shown. */
    private static final String GUIDE_SKIPPED = "guide-skipped";

    private InstanceStore() {}

    /** Every readable profile, oldest first; unreadable ones are skipped. */
    public static synchronized List<Instance> loadAll() {
        List<Instance> out = new ArrayList<>();
        // Lists only the direct children of the profiles folder, and passes over folders without
        // instance.json.
        try (Stream<Path> dirs = Files.list(InstancePaths.root())) {
            for (Path dir : dirs.toList()) {
                Path file = dir.resolve(FILE);
                if (!Files.isRegularFile(file)) continue;
                try {
                    Instance i = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Instance.class);
                    // A file that parses to null, or to a record without an id, is left out.
                    if (i != null && i.id() != null) out.add(i);
                } catch (Exception e) {
                    LauncherLog.warn("Skipping the unreadable profile " + file, e);
                }
            }
        } catch (IOException e) {
            // no profiles folder yet
        }
        // Sorted by creation time; because the sort is stable, profiles created in the same
        // millisecond keep their listing order.
        out.sort(Comparator.comparingLong(Instance::createdAtEpochMillis));
        return out;
    }

    /** Writes the profile, replacing the stored one with the same id. */
    public static synchronized void save(Instance instance) {
        try {
            Path dir = InstancePaths.dir(instance.id());
            // Creating the game directory also creates the profile folder above it.
            Files.createDirectories(InstancePaths.gameDir(instance.id()));
            Path tmp = dir.resolve(FILE + ".tmp");
            // Writes a temporary file and then moves it over the record in one step, so a crash
            // leaves either the old or the new JSON, never a half-written one. A file system that
            // can't move atomically throws, and the save fails.
            Files.writeString(tmp, GSON.toJson(instance), StandardCharsets.UTF_8);
            Files.move(tmp, dir.resolve(FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't save the profile " + instance.name(), e);
        }
    }

    /**
     * Removes the profile and its folder. The record goes first, so the profile is gone even
     * when a file in its folder can't be deleted (that file is logged and left).
     */
    public static synchronized void delete(Instance instance) {
        Path dir = InstancePaths.dir(instance.id());
        try {
            // If the record can't be removed, nothing else is touched and the profile stays whole.
            Files.deleteIfExists(dir.resolve(FILE));
        } catch (IOException e) {
            LauncherLog.warn("Couldn't delete the profile " + instance.name(), e);
            return;
        }
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Deepest paths first, so every folder is empty when its turn comes.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    // A file that can't be removed also keeps its parent folders from being
                    // removed. Each failure is logged and the walk goes on.
                    LauncherLog.warn("Couldn't delete " + p, e);
                }
            }
        } catch (IOException e) {
            LauncherLog.warn("Couldn't clear the folder of " + instance.name(), e);
        }
    }

    /** Creates and saves a new profile with a fresh id and default settings. */
    public static Instance createNew(String name, String mcVersion, InstanceIcon icon) {
        // Null memory settings and JVM arguments leave those choices to the defaults. save() may
        // throw UncheckedIOException, in which case nothing is returned.
        Instance created = new Instance(UUID.randomUUID().toString(), name, mcVersion, icon,
                System.currentTimeMillis(), null, null, null);
        save(created);
        return created;
    }

    /** The profile opens without the first-open guide. */
    public static void skipGuide(String id) {
        try {
            Files.createDirectories(InstancePaths.dir(id));
            // The marker's presence is the whole flag; its content is empty.
            Files.writeString(InstancePaths.dir(id).resolve(GUIDE_SKIPPED), "");
        } catch (IOException e) {
            LauncherLog.warn("Couldn't mark the guide as skipped for " + id, e);
        }
    }
}
