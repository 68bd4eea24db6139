/*
 * Checks that InstanceStore.loadAll skips a profile whose instance.json isn't valid JSON and still
 * returns the other profiles.
 */
package net.bravovan.launcher.instance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class InstanceStoreTest {

    @Test
    void unreadableProfileIsSkipped() throws Exception {
        Instance good = InstanceStore.createNew("Good", "26.1", InstanceIcon.builtin("diamond"));
        Instance broken = InstanceStore.createNew("Broken", "26.1", InstanceIcon.builtin("diamond"));
        // createNew has already made the profile's folder, so the file can be overwritten here
        // without creating directories.
        Files.writeString(InstancePaths.dir(broken.id()).resolve("instance.json"), "{not json");

        List<String> ids = InstanceStore.loadAll().stream().map(Instance::id).toList();
        assertTrue(ids.contains(good.id()));
        assertFalse(ids.contains(broken.id()));
    }
}
