package net.bravovan.launcher.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class InstanceStoreTest {

    private static Instance find(String id) {
        return InstanceStore.loadAll().stream().filter(i -> i.id().equals(id)).findFirst().orElse(null);
    }

    @Test
    void profileIsCreatedListedChangedAndDeleted() {
        Instance created = InstanceStore.createNew("Survival", "1.21.11", InstanceIcon.builtin("grass"));
        assertEquals(created, find(created.id()));
        assertTrue(Files.isDirectory(InstancePaths.gameDir(created.id())));

        Instance renamed = new Instance(created.id(), "Hardcore", created.mcVersion(), created.icon(),
                created.createdAtEpochMillis(), created.ramMinMb(), created.ramMaxMb(), created.extraJvmArgs());
        InstanceStore.save(renamed.withSettings(1024, 6144, "-XX:+UseZGC"));

        // Read back from the profile's file on disk.
        Instance stored = find(created.id());
        assertEquals("Hardcore", stored.name());
        assertEquals(6144, stored.ramMaxMb());
        assertEquals(1024, stored.ramMinMb());
        assertEquals("-XX:+UseZGC", stored.extraJvmArgs());
        assertEquals(InstanceIcon.builtin("grass"), stored.icon());

        InstanceStore.delete(stored);
        assertEquals(null, find(created.id()));
        assertFalse(Files.exists(InstancePaths.dir(created.id())));
    }

    @Test
    void unreadableProfileIsSkipped() throws Exception {
        Instance good = InstanceStore.createNew("Good", "26.1", InstanceIcon.builtin("diamond"));
        Instance broken = InstanceStore.createNew("Broken", "26.1", InstanceIcon.builtin("diamond"));
        Files.writeString(InstancePaths.dir(broken.id()).resolve("instance.json"), "{not json");

        List<String> ids = InstanceStore.loadAll().stream().map(Instance::id).toList();
        assertTrue(ids.contains(good.id()));
        assertFalse(ids.contains(broken.id()));
    }
}
