package net.bravovan.launcher.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RunningInstanceManagerTest {

    private static final Instance PROFILE = new Instance("run-test", "Run test", "1.21.11",
            InstanceIcon.builtin("grass"), 0, null, null, null);

    private static void awaitGone(RunningInstanceManager.RunningInstance r) throws InterruptedException {
        for (int i = 0; i < 100 && RunningInstanceManager.running().contains(r); i++) Thread.sleep(50);
    }

    @Test
    void stoppedGameLeavesTheList() throws Exception {
        Process p = new ProcessBuilder("sleep", "30").start();
        var r = RunningInstanceManager.track(PROFILE, p, null, "play.example:25565");
        assertTrue(RunningInstanceManager.running().contains(r));
        assertEquals(1, RunningInstanceManager.countRunning("run-test"));
        assertFalse(r.wasStopped());

        r.stop();
        assertTrue(r.wasStopped());
        assertTrue(p.waitFor(5, TimeUnit.SECONDS));
        awaitGone(r);
        assertFalse(RunningInstanceManager.running().contains(r));
        assertEquals(0, RunningInstanceManager.countRunning("run-test"));
    }

    @Test
    void gameIgnoringStopIsKilled() throws Exception {
        // The game ignores the polite request, as a hung game would.
        Process p = new ProcessBuilder("sh", "-c", "trap '' TERM; exec sleep 30").start();
        var r = RunningInstanceManager.track(PROFILE, p, null, null);
        Thread.sleep(200);
        r.stop();
        assertFalse(p.waitFor(500, TimeUnit.MILLISECONDS));
        assertTrue(r.isAlive());

        r.kill();
        assertTrue(p.waitFor(5, TimeUnit.SECONDS));
        awaitGone(r);
        assertFalse(RunningInstanceManager.running().contains(r));
    }
}
