/*
 * Detects and logs stalls of the JavaFX application thread. start records the FX thread through
 * runLater and launches a daemon watcher that every 40 ms queues a task stamping answered, sleeps,
 * then measures how long since the last stamp ran. At 100 ms or more it logs one line with up to
 * six launcher frames and the top four frames of the FX stack, at most once per 90 ms. The two
 * volatile fields are the only state shared between the threads.
 */
package net.bravovan.launcher.ui;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.application.Platform;

import net.bravovan.launcher.LauncherLog;

/**
 * A daemon thread pings the FX thread every 40ms and, whenever a ping has gone
 * unanswered for 100ms or more, logs the FX thread's stack.
 */
public final class FxStallWatchdog {
    /**
     * Set at class load so the first check doesn't see a huge gap.
     */
    private static volatile long answered = System.nanoTime();
    private static volatile Thread fxThread;

    private FxStallWatchdog() {
    }

    public static void start() {
        // Runs on the FX thread; until it does, fxThread stays null and nothing is reported.
        Platform.runLater(() -> fxThread = Thread.currentThread());
        Thread watcher = new Thread(() -> {
            long reportedAt = 0;
            for (;;) {
                Platform.runLater(() -> answered = System.nanoTime());
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                long waited = (now - answered) / 1_000_000;
                // The 90 ms gap throttles reports during one long stall.
                if (waited < 100 || fxThread == null || now - reportedAt <= 90_000_000L) {
                    continue;
                }
                reportedAt = now;
                StackTraceElement[] stack = fxThread.getStackTrace();
                // One line per stall: only our frames plus the top of the stack.
                String ours = Arrays.stream(stack)
                    .filter(f -> f.getClassName().startsWith("net.bravovan"))
                    .limit(6)
                    .map(f -> f.getClassName().replace("net.bravovan.launcher.", "") + "." + f.getMethodName() + ":" + f.getLineNumber())
                    .collect(Collectors.joining(" <- "));
                String top = Arrays.stream(stack)
                    .limit(4)
                    .map(f -> f.getClassName() + "." + f.getMethodName())
                    .collect(Collectors.joining(" <- "));
                LauncherLog.info(
                    "FX STALL " + waited + "ms" + "  ours: " + ours + "  | top: " + top);
            }
        }, "velo-fx-watchdog");
        watcher.setDaemon(true);
        watcher.start();
    }
}
