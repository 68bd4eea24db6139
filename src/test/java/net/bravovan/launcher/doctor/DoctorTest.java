package net.bravovan.launcher.doctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.LauncherApp;
import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;

/** The doctor after a crash, its fixes and what it remembers of them, and its check before play. */
class DoctorTest {
    private static final String OUT_OF_MEMORY = "java.lang.OutOfMemoryError: Java heap space";
    private static LauncherApp app;

    @BeforeAll
    static void open() throws Exception {
        app = Stand.app();
        LauncherSettings.Data settings = LauncherSettings.get();
        settings.instantPlay = false;
        // The PC check's warnings depend on the machine running the tests.
        settings.silencedChecks = new ArrayList<>(List.of("Memory", "Swap", "Page file", "Disk space", "Already running"));
        LauncherSettings.save(settings);
        AccountAuth.get().signOut();
        AccountAuth.get().startSignIn().result().get(30, TimeUnit.SECONDS);
    }

    @Test
    void crashedGameOpensTheDialogWithItsCauseAndAFix() throws Exception {
        Instance profile = profile("Crashing", 1024);
        Files.writeString(InstancePaths.gameDir(profile.id()).resolve("stand-in-crash.txt"), OUT_OF_MEMORY);
        Stand.fx(() -> {
            app.launch(profile, null);
            return null;
        });
        Label cause = until(() -> find(Label.class, l -> "crash-cause".equals(l.getId())));
        assertEquals("Minecraft ran out of memory", Stand.fx(cause::getText));
        until(() -> find(ToggleButton.class, b -> b.getText().startsWith("Give it ")));
        Stand.fx(() -> {
            cause.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    void appliedFixesAreRecordedAsHelpedOnTheNextCleanExit() throws Exception {
        Instance profile = profile("Fixes", 1024);
        Path mods = InstancePaths.modsDir(profile.id());
        mod(mods, "needy", "\"lantern\": \"*\"");
        mod(mods, "optifabric", "");
        mod(mods, "sodium", "");
        Diagnosis crashed = Doctor.afterCrash(profile, OUT_OF_MEMORY + "\n", null, 1);
        Doctor.Outcome outcome = Doctor.apply(profile, crashed, Doctor.planAll(profile, crashed), (step, done) -> {});
        assertEquals(List.of(), outcome.failures());
        Instance now = InstanceStore.loadAll().stream().filter(i -> i.id().equals(profile.id())).findFirst().orElseThrow();
        assertTrue(now.ramMaxMb() > 1024);
        assertTrue(Files.exists(mods.resolve("lantern-1.1.0-beta.jar")));
        assertTrue(Files.exists(mods.resolve("optifabric.jar.disabled")));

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
        Doctor.onGameExit(profile, 1, 5_000, false, crash, null);
        assertEquals(List.of("failed"), outcomes(profile));
    }

    @Test
    void checkBeforePlayWarnsAndPlayingAnywayIsRemembered() throws Exception {
        Instance profile = profile("Needs a mod", null);
        mod(InstancePaths.modsDir(profile.id()), "needy", "\"lantern\": \"*\"");
        Stand.fx(() -> {
            app.launch(profile, null);
            return null;
        });
        until(() -> find(Label.class, l -> l.getText().equals("needy needs Lantern, which isn't installed")));
        Button play = until(() -> find(Button.class, b -> b.getText().equals("Play anyway")));
        Stand.fx(() -> {
            play.fire();
            return null;
        });
        until(() -> RunningInstanceManager.countRunning(profile.id()) == 1);
        assertEquals(List.of("dep-missing:needy:lantern"), DoctorMemory.load(profile.id()).playedAnyway);
        List.copyOf(RunningInstanceManager.running()).stream()
                .filter(r -> r.instance().id().equals(profile.id())).forEach(RunningInstanceManager.RunningInstance::kill);

        // A clean run with it makes the warning a false alarm.
        Doctor.onGameExit(profile, 0, 60_000, false, null, null);
        assertEquals(List.of(), Doctor.check(profile).issues());
    }

    private static Instance profile(String name, Integer maxMb) throws Exception {
        Instance i = InstanceStore.createNew(name, "1.21.1", InstanceIcon.builtin("grass")).withSettings(null, maxMb, null);
        InstanceStore.save(i);
        Files.createDirectories(InstancePaths.modsDir(i.id()));
        return i;
    }

    /** A mod jar with just its fabric.mod.json. */
    private static void mod(Path mods, String id, String depends) throws Exception {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jar)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"version\":\"1.0.0\",\"depends\":{" + depends + "}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Files.write(mods.resolve(id + ".jar"), jar.toByteArray());
    }

    private static List<String> outcomes(Instance profile) {
        return DoctorMemory.load(profile.id()).attempts.stream().map(a -> a.outcome).toList();
    }

    /** Waits up to 60 s for the call to give something other than null or false, on the FX thread. */
    private static <T> T until(Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            T value = Stand.fx(call);
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(100);
        }
    }

    /** The first visible node of this type that passes, in any open window. */
    private static <T extends Node> T find(Class<T> type, Predicate<T> test) {
        for (Window w : List.copyOf(Window.getWindows())) {
            if (!w.isShowing() || w.getScene() == null) continue;
            Deque<Node> todo = new ArrayDeque<>(List.of(w.getScene().getRoot()));
            while (!todo.isEmpty()) {
                Node n = todo.poll();
                if (type.isInstance(n) && n.isVisible() && (!(n instanceof Labeled l) || l.getText() != null)
                        && test.test(type.cast(n))) return type.cast(n);
                if (n instanceof ScrollPane s && s.getContent() != null) todo.add(s.getContent());
                if (n instanceof Parent p) todo.addAll(p.getChildrenUnmodifiable());
            }
        }
        return null;
    }
}
