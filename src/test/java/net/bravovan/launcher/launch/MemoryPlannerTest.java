/*
 * Checks how MemoryPlanner picks the game's maximum memory from the launcher settings, the
 * profile's own values and, in auto mode, the render distance in options.txt, and when it adds a
 * warning. Tests save changed settings, so the settings read when the test object was built are
 * saved back after every test.
 */
package net.bravovan.launcher.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;

class MemoryPlannerTest {
    private final LauncherSettings.Data before = LauncherSettings.get();

    @AfterEach
    void restore() {
        LauncherSettings.save(before);
    }

    /**
     * Builds a profile with the given minimum and maximum; null leaves that value unset.
     */
    private static Instance profile(Integer min, Integer max) {
        return InstanceStore.createNew("Memory", "1.21.11", InstanceIcon.builtin("grass")).withSettings(min, max, null);
    }

    @Test
    void profileMaximumWinsOverFixedSettingExceptTheLegacyDefault() {
        LauncherSettings.Data settings = LauncherSettings.copy(before);
        settings.memoryMode = "fixed";
        settings.fixedMemoryMb = 3000;
        LauncherSettings.save(settings);

        // With fixed mode at 3000, a profile maximum of 2560 is used as it is, and a profile
        // without a maximum gets 3000.
        assertEquals(2560, MemoryPlanner.plan(profile(null, 2560)).maxMb());
        assertEquals(3000, MemoryPlanner.plan(profile(null, null)).maxMb());
        // The pair older versions stored on every profile counts as "not chosen".
        assertEquals(3000, MemoryPlanner.plan(profile(512, 2048)).maxMb());
        // Only the exact 512/2048 pair is ignored: a minimum of 1024 with the same maximum keeps
        // 2048.
        assertEquals(2048, MemoryPlanner.plan(profile(1024, 2048)).maxMb());
    }

    @Test
    void moreThanThePcHasIsWarned() {
        long total = MemoryPlanner.totalSystemMb();
        // Skipped unless the machine has more than 4096 MB, so that 1024 MB stays well under its
        // total.
        Assumptions.assumeTrue(total > 4096);
        assertNull(MemoryPlanner.plan(profile(null, 1024)).warning());
        assertNotNull(MemoryPlanner.plan(profile(null, (int) total)).warning());
    }

    @Test
    void automaticMemoryGrowsWithRenderDistance() throws Exception {
        Assumptions.assumeTrue(MemoryPlanner.totalSystemMb() >= 8192);
        LauncherSettings.Data settings = LauncherSettings.copy(before);
        settings.memoryMode = "auto";
        LauncherSettings.save(settings);
        Instance profile = profile(null, null);
        // At the default render distance auto mode plans 2048 MB; a render distance of 24 in
        // options.txt raises that to 3072.
        assertEquals(2048, MemoryPlanner.plan(profile).maxMb());

        Files.writeString(InstancePaths.gameDir(profile.id()).resolve("options.txt"), "renderDistance:24\n");
        assertEquals(24, MemoryPlanner.readRenderDistance(InstancePaths.gameDir(profile.id())));
        assertEquals(3072, MemoryPlanner.plan(profile).maxMb());
    }
}
