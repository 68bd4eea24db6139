/*
 * Holds an observable list of launched games and a set of processes that were asked to end.
 * track() adds a game and starts a virtual thread that removes it once the process exits. stop()
 * and kill() record the process before ending it, so wasStopped() can tell an end asked for
 * through them from any other exit.
 */
package net.bravovan.launcher.instance;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The games this launcher started and that still run. A game leaves the list when its process
 * ends. The list may change on any thread; listeners that touch the UI hop to the FX thread.
 */
public final class RunningInstanceManager {

    /**
     * A synchronized list: single calls lock on it, but walking it requires synchronizing on the
     * list, as countRunning() does.
     */
    private static final ObservableList<RunningInstance> RUNNING =
            FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    /** Processes that were asked to stop. */
    private static final Set<Process> STOPPED = ConcurrentHashMap.newKeySet();

    private RunningInstanceManager() {}

    /** A started game; serverAddress is null for singleplayer. */
    public record RunningInstance(Instance instance, Process process, long startedAtEpochMillis,
                                  Path logFile, String serverAddress) {

        public boolean isAlive() {
            return process.isAlive();
        }

        /** Asks the game to close, as closing its window would. */
        public void stop() {
            STOPPED.add(process);
            process.destroy();
        }

        /** Ends the game at once; that counts as stopped too. */
        public void kill() {
            STOPPED.add(process);
            process.destroyForcibly();
        }

        /** Whether {@link #stop()} was called. */
        public boolean wasStopped() {
            return STOPPED.contains(process);
        }
    }

    public static ObservableList<RunningInstance> running() {
        return RUNNING;
    }

    /** How many running games belong to the profile. */
    public static int countRunning(String instanceId) {
        synchronized (RUNNING) {
            // Counts by profile id, so each of several running games of one profile counts.
            return (int) RUNNING.stream().filter(r -> r.instance().id().equals(instanceId)).count();
        }
    }

    /** Lists a started game until its process ends. */
    public static RunningInstance track(Instance instance, Process process, Path logFile, String serverAddress) {
        RunningInstance running = new RunningInstance(instance, process, System.currentTimeMillis(), logFile, serverAddress);
        // The game is added before the waiting thread starts, so the remove below always finds it.
        RUNNING.add(running);
        // A stopped game stays marked as stopped after it exits, so wasStopped() doesn't race the exit.
        // A thread of its own waits for the exit: onExit() completes on the shared pool, which long
        // renders can keep busy.
        Thread.ofVirtual().start(() -> {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                return;
            }
            // Removal runs on the waiting thread, so list listeners are called on that thread, not
            // on the FX thread.
            RUNNING.remove(running);
        });
        return running;
    }
}
