package net.bravovan.launcher.ui;

import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.VeloPaths;

/**
 * The launcher's easter eggs: a hidden key code, a confetti burst, a late-night check and the
 * launcher's birthday.
 */
public final class EasterEggs {

    // The Konami code.
    private static final KeyCode[] KONAMI = {
            KeyCode.UP, KeyCode.UP, KeyCode.DOWN, KeyCode.DOWN,
            KeyCode.LEFT, KeyCode.RIGHT, KeyCode.LEFT, KeyCode.RIGHT,
            KeyCode.B, KeyCode.A,
    };
    /**
     * Keys of the code matched so far, from 0 to KONAMI.length - 1. It is static, so every watched
     * scene shares one run.
     */
    private static int progress;

    private EasterEggs() {
    }

    /**
     * Listens for the code on {@code scene}, however deep focus happens to sit. A wrong key
     * resets the progress; on a completed code it calls {@code onCode} and starts over.
     */
    public static void watchKonami(Scene scene, Runnable onCode) {
        // A filter runs in the capture phase, so it sees keys even when the focused control
        // consumes them.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            KeyCode key = e.getCode();
            if (key == KONAMI[progress]) {
                progress++;
                // Reset on completion keeps progress a valid index into KONAMI.
                if (progress == KONAMI.length) {
                    progress = 0;
                    onCode.run();
                }
            } else {
                // A wrong key breaks the run, but not at zero: if it happens to be the code's
                // first key, it starts a fresh one.
                progress = key == KONAMI[0] ? 1 : 0;
            }
        });
    }

    // ================================================================ CONFETTI

    /**
     * A burst of confetti over {@code layer}. One canvas on a pane the caller hands in, removed
     * once the burst has fallen.
     */
    public static void confetti(Pane layer) {
        // At least 1 px, so a layer not laid out yet still gets a usable canvas.
        final double w = Math.max(1, layer.getWidth());
        final double h = Math.max(1, layer.getHeight());
        final Canvas canvas = new Canvas(w, h);
        canvas.setMouseTransparent(true);
        // Unmanaged, so the canvas never changes the layer's layout.
        canvas.setManaged(false);
        layer.getChildren().add(canvas);

        final int N = 160;
        final Random rng = new Random();
        final double[] px = new double[N], py = new double[N], vx = new double[N], vy = new double[N];
        final double[] spin = new double[N], angle = new double[N];
        final Color[] color = new Color[N];
        final Color[] palette = {
                Color.web("#ff4d5e"), Color.web("#ffd34d"), Color.web("#4dd2ff"),
                Color.web("#7dff8f"), Color.web("#c47dff"), Color.WHITE,
        };
        for (int i = 0; i < N; i++) {
            px[i] = rng.nextDouble() * w;
            // Pieces start above the top edge, up to 60% of the height above it, and fall into
            // view.
            py[i] = -rng.nextDouble() * h * 0.6;
            // Sideways speed is -60 to 60 px/s; fall speed below is 140 to 300 px/s.
            vx[i] = (rng.nextDouble() - 0.5) * 120;
            vy[i] = 140 + rng.nextDouble() * 160;
            spin[i] = (rng.nextDouble() - 0.5) * 12;
            angle[i] = rng.nextDouble() * Math.PI;
            color[i] = palette[rng.nextInt(palette.length)];
        }

        // One-element arrays let the anonymous timer update these values. A start of 0 means no
        // frame has been seen yet.
        final long[] start = {0};
        final long[] last = {0};
        new AnimationTimer() {
            @Override
            public void handle(long now) {
                if (start[0] == 0) {
                    start[0] = now;
                    last[0] = now;
                }
                // dt is capped at 0.05 s, so a stalled frame does not make pieces jump.
                double dt = Math.min(0.05, (now - last[0]) / 1e9);
                last[0] = now;
                double t = (now - start[0]) / 1e9;

                GraphicsContext g = canvas.getGraphicsContext2D();
                g.clearRect(0, 0, w, h);
                // The whole burst fades over its last moments rather than vanishing.
                double fade = t < 3.2 ? 1.0 : Math.max(0, 1.0 - (t - 3.2) / 0.8);

                for (int i = 0; i < N; i++) {
                    vx[i] += Math.sin(t * 3 + i) * 20 * dt;   // a drift, so it tumbles nicer
                    px[i] += vx[i] * dt;
                    py[i] += vy[i] * dt;
                    angle[i] += spin[i] * dt;
                    g.save();
                    g.translate(px[i], py[i]);
                    g.rotate(Math.toDegrees(angle[i]));
                    g.setGlobalAlpha(fade);
                    // Piece height is 5·|cos| + 0.6, between 0.6 and 5.6 px, so it is never zero.
                    g.setFill(color[i]);
                    // Squash one axis with the spin — flat paper turning in the air.
                    g.fillRect(-4, -2.5 * Math.abs(Math.cos(angle[i] * 1.7)), 8,
                            5 * Math.abs(Math.cos(angle[i] * 1.7)) + 0.6);
                    g.restore();
                }

                // Fade reaches 0 at t = 4.0 s (it is 0.5 at 3.6 s). Just after that the timer
                // stops and the canvas is removed.
                if (t > 4.0) {
                    stop();
                    layer.getChildren().remove(canvas);
                }
            }
        }.start();
    }

    // ================================================================ PREDICATES

    /** True during the 3 a.m. hour. Read per call, not cached. */
    public static boolean lateNight() {
        // True from 03:00 to 03:59 in local time.
        return LocalTime.now().getHour() == 3;
    }

    /**
     * True on any anniversary of the day the launcher was first opened. The date is stored on
     * first use; a missing value skips the check.
     */
    public static boolean birthday() {
        long first = firstStartedAt();
        // Zero or negative means no stored date.
        if (first <= 0) return false;
        LocalDate start = Instant.ofEpochMilli(first).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        // The year must be later, so the first-opened day itself is not a birthday. A 29 February
        // start matches only in leap years.
        return today.getYear() > start.getYear()
                && today.getMonthValue() == start.getMonthValue()
                && today.getDayOfMonth() == start.getDayOfMonth();
    }

    /**
     * The day the launcher was first opened. Seeded once from the config directory's creation
     * time when that can be read, and from now when it cannot.
     */
    private static long firstStartedAt() {
        LauncherSettings.Data data = LauncherSettings.get();
        if (data.firstStartedAt > 0) return data.firstStartedAt;

        long seed = System.currentTimeMillis();
        try {
            BasicFileAttributes attrs =
                    Files.readAttributes(VeloPaths.config(), BasicFileAttributes.class);
            long created = attrs.creationTime().toMillis();
            // The creation time is used only when it is positive and earlier than now.
            if (created > 0 && created < seed) seed = created;
        } catch (Exception ignored) {
            // No creation time available — fall back to now.
        }
        // Saving makes later calls return the stored value instead of seeding again.
        LauncherSettings.Data updated = LauncherSettings.copy(data);
        updated.firstStartedAt = seed;
        LauncherSettings.save(updated);
        return seed;
    }
}
