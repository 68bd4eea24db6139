/*
 * Checks LoaderVersions: listing loader builds for a game version, storing a profile's chosen
 * build, and handling versions that take their list from Ornithe or that GameVersion doesn't know.
 * For an unknown id GameVersion.byId gives null, and available then answers an empty list.
 */
package net.bravovan.launcher.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstanceStore;

class LoaderVersionsTest {

    @BeforeAll
    static void stub() throws Exception {
        Stand.stub();
    }

    @Test
    void profilePicksALoaderFromTheList() throws Exception {
        Instance profile = InstanceStore.createNew("Loader", "1.21.11", InstanceIcon.builtin("grass"));
        GameVersion version = GameVersion.byId(profile.mcVersion());

        // The builds come newest first.
        List<LoaderVersions.Build> builds = LoaderVersions.available(version.id());
        // Builds older than the minimum are left out.
        assertEquals(List.of(new LoaderVersions.Build("0.20.0-beta.1", false), new LoaderVersions.Build("0.19.6", true),
                new LoaderVersions.Build("0.19.5", true), new LoaderVersions.Build("0.19.3", true)), builds);

        // A build other than the default is stored for this profile, and forInstance returns it.
        LoaderVersions.set(profile.id(), version, "0.19.6");
        assertEquals("0.19.6", LoaderVersions.forInstance(profile.id(), version));
        // Picking the default again follows the version's default.
        LoaderVersions.set(profile.id(), version, version.fabricLoaderVersion());
        assertEquals(version.fabricLoaderVersion(), LoaderVersions.forInstance(profile.id(), version));
    }

    @Test
    void oldVersionsListFromOrnithe() throws Exception {
        GameVersion old = GameVersion.byId("1.8.9");
        assertTrue(old.ornithe());
        // Ornithe versions take their loader list from under the base held in the velo.ornitheMeta
        // property.
        assertTrue(old.loaderListUrl().startsWith(System.getProperty("velo.ornitheMeta")));
        assertEquals(4, LoaderVersions.available(old.id()).size());
    }

    @Test
    void unknownVersionHasNoBuilds() throws Exception {
        assertEquals(null, GameVersion.byId("1.2.5"));
        assertTrue(LoaderVersions.available("1.2.5").isEmpty());
    }
}
