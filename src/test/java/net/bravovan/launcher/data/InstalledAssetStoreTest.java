/*
 * Checks InstalledAssetStore's records of installed assets, kept per profile and separately for
 * each Kind. A file name with a .disabled suffix and its plain name point to the same record. Each
 * test uses a random UUID as the profile id, so records left by other runs never mix in.
 */
package net.bravovan.launcher.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.data.InstalledAssetStore.Kind;

class InstalledAssetStoreTest {

    private static InstalledAsset asset(String project, String version, String file) {
        // Only the project, version and file name vary; title, description, loader version and
        // type are fixed.
        return new InstalledAsset(project, version, file, "Title " + project, "desc", null, "1.0", "mod");
    }

    @Test
    void recordsForgetsAndMapsPerKind() {
        String id = UUID.randomUUID().toString();
        InstalledAssetStore.record(id, Kind.MOD, asset("sodium", "v1", "sodium.jar"));
        InstalledAssetStore.record(id, Kind.MOD, asset("iris", "v2", "iris.jar.disabled"));
        InstalledAssetStore.record(id, Kind.SHADER_PACK, asset("bsl", "v3", "bsl.zip"));

        Map<String, InstalledAsset> mods = InstalledAssetStore.asMap(InstalledAssetStore.loadAll(id, Kind.MOD));
        // The map is keyed by the enabled file name, so "iris.jar.disabled" appears as "iris.jar".
        // The keys come out in the order the records were made.
        assertEquals(List.of("sodium.jar", "iris.jar"), List.copyOf(mods.keySet()));
        assertEquals("v2", mods.get("iris.jar").versionId());
        assertEquals(1, InstalledAssetStore.loadAll(id, Kind.SHADER_PACK).size());
        assertTrue(InstalledAssetStore.loadAll(id, Kind.RESOURCE_PACK).isEmpty());

        // A disabled file and its enabled name are the same record.
        InstalledAssetStore.forget(id, Kind.MOD, "sodium.jar.disabled");
        InstalledAssetStore.forget(id, Kind.MOD, "iris.jar");
        assertTrue(InstalledAssetStore.loadAll(id, Kind.MOD).isEmpty());
        assertEquals(1, InstalledAssetStore.loadAll(id, Kind.SHADER_PACK).size());
    }

    @Test
    void newVersionOfTheSameFileReplacesItsRecord() {
        String id = UUID.randomUUID().toString();
        InstalledAssetStore.record(id, Kind.MOD, asset("lithium", "old", "lithium.jar"));
        // The same file under its disabled name replaces the earlier record, leaving one record
        // whose versionId is "new".
        InstalledAssetStore.record(id, Kind.MOD, asset("lithium", "new", "lithium.jar.disabled"));

        List<InstalledAsset> all = InstalledAssetStore.loadAll(id, Kind.MOD);
        assertEquals(1, all.size());
        assertEquals("new", all.get(0).versionId());
    }
}
