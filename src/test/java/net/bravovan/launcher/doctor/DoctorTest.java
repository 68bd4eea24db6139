/*
 * Checks the doctor's crash handling from start to finish: afterCrash diagnoses a crash log,
 * planAll and apply carry out every planned fix, and onGameExit later settles each recorded
 * attempt as helped or failed. Profiles are saved through InstanceStore and given a mods folder of
 * small hand-made jars. DoctorMemory is read back to see the attempts' outcomes in order.
 */
package net.bravovan.launcher.doctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;

/** The doctor's fixes after a crash and when it judges them. */
class DoctorTest {

    @BeforeAll
    static void stub() throws Exception {
        Stand.stub();
    }

    @Test
    void appliedFixesAreRecordedAsHelpedOnTheNextCleanExit() throws Exception {
        Instance profile = profile("Fixes", 1024);
        Path mods = InstancePaths.modsDir(profile.id());
        // needy depends on lantern at any version, and no jar in the folder provides it;
        // optifabric and sodium are both present.
        mod(mods, "needy", "\"lantern\": \"*\"");
        mod(mods, "optifabric", "");
        mod(mods, "sodium", "");
        Diagnosis crashed = Doctor.afterCrash(profile, "java.lang.OutOfMemoryError: Java heap space\n", null, 1);
        Doctor.Outcome outcome = Doctor.apply(profile, crashed, Doctor.planAll(profile, crashed), (step, done) -> {});
        assertEquals(List.of(), outcome.failures());
        // apply's changes are checked on the copy loaded back from the store, whose maximum must
        // now be above the 1024 it was created with.
        Instance now = InstanceStore.loadAll().stream().filter(i -> i.id().equals(profile.id())).findFirst().orElseThrow();
        assertTrue(now.ramMaxMb() > 1024);
        // The missing dependency was fetched as a jar, and the optifabric jar was switched off by
        // renaming it with a .disabled suffix.
        assertTrue(Files.exists(mods.resolve("lantern-1.1.0-beta.jar")));
        assertTrue(Files.exists(mods.resolve("optifabric.jar.disabled")));

        // An exit with code 0 after 60_000 and no crash text settles all three fixes recorded
        // above as helped.
        Doctor.onGameExit(now, 0, 60_000, false, null, null);
        assertEquals(List.of("helped", "helped", "helped"), outcomes(profile));
    }

    @Test
    void crashOnlyFixIsSettledByTheNextExitNotRightAway() throws Exception {
        Instance profile = profile("Heap", 4096);
        String crash = "Error occurred during initialization of VM\nCould not reserve enough space for 4194304KB object heap\n";
        Diagnosis crashed = Doctor.afterCrash(profile, crash, null, 1);
        assertEquals("heap-reserve", crashed.issues().getFirst().id());
        Doctor.apply(profile, crashed, Doctor.planAll(profile, crashed), (step, done) -> {});
        assertEquals(List.of("pending"), outcomes(profile));
        // Exiting with code 1 and the same crash text marks the pending attempt as failed.
        Doctor.onGameExit(profile, 1, 5_000, false, crash, null);
        assertEquals(List.of("failed"), outcomes(profile));
    }

    /**
     * Creates and saves a profile with the given maximum memory, and makes its mods folder so that
     * mod() can write into it.
     */
    private static Instance profile(String name, Integer maxMb) throws Exception {
        Instance i = InstanceStore.createNew(name, "1.21.1", InstanceIcon.builtin("grass")).withSettings(null, maxMb, null);
        InstanceStore.save(i);
        Files.createDirectories(InstancePaths.modsDir(i.id()));
        return i;
    }

    /** A mod jar with just its fabric.mod.json. */
    private static void mod(Path mods, String id, String depends) throws Exception {
        // The jar is built in memory and written in one go; depends is pasted inside the depends
        // object, so an empty string gives a mod with no dependencies.
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jar)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"version\":\"1.0.0\",\"depends\":{" + depends + "}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Files.write(mods.resolve(id + ".jar"), jar.toByteArray());
    }

    private static List<String> outcomes(Instance profile) {
        // Gives each recorded attempt's outcome in the order DoctorMemory holds them.
        return DoctorMemory.load(profile.id()).attempts.stream().map(a -> a.outcome).toList();
    }
}
