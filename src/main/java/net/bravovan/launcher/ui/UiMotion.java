/*
 * Holds the launcher's shared easing curves and its entrance animation. stagger and enter both go
 * through rise, which hides a node and then plays a fade and a short upward slide together;
 * afterFirstFrame lets a caller hold an animation until a frame has been drawn.
 */
package net.bravovan.launcher.ui;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/** The launcher's shared easing curves and entrance animations. */
public final class UiMotion {
    public static final Interpolator EASE_OUT = Interpolator.SPLINE(0.22, 1, 0.36, 1);
    /** Overshoots a little before settling. */
    public static final Interpolator BACK_OUT = backOut(1.70158);
    public static final Interpolator BACK_OUT_SOFT = backOut(0.9);

    private UiMotion() {}

    /** Ease-out with an overshoot of strength {@code c}: 1 + (c + 1)(t - 1)^3 + c(t - 1)^2. */
    private static Interpolator backOut(double c) {
        return new Interpolator() {
            @Override
            protected double curve(double t) {
                // At t = 0 this gives 0 and at t = 1 it gives 1; for c = 0.9, t = 0.5 gives 0.9875
                // and t = 0.8 gives 1.0208, above 1 before settling.
                double u = t - 1;
                return 1 + (c + 1) * u * u * u + c * u * u;
            }
        };
    }

    /** Runs the action once the next frame has been drawn, so an animation starts on a laid-out scene. */
    public static void afterFirstFrame(Runnable action) {
        new AnimationTimer() {
            private int frames;

            @Override
            public void handle(long now) {
                // The first pulse is skipped and the action runs on the second, after which the
                // timer stops, so the action runs only once.
                if (++frames < 2) return;
                stop();
                action.run();
            }
        }.start();
    }

    /** Fades and lifts the pane's children in, one after another, {@code ms} apart. */
    public static void stagger(Pane pane, int ms) {
        int i = 0;
        for (Node child : pane.getChildren()) {
            // The delay is capped at 24 steps: with ms = 40, the 30th child starts after 960 ms,
            // the same as the 25th, instead of after 1160 ms.
            rise(child, Duration.millis(Math.min(i++, 24) * ms));
        }
    }

    public static void enter(Node node) {
        rise(node, Duration.ZERO);
    }

    private static void rise(Node node, Duration delay) {
        // Opacity is set to 0 at once, so a delayed node stays hidden while it waits; the fade has
        // no from value and rises from this.
        node.setOpacity(0);
        FadeTransition fade = new FadeTransition(Duration.millis(260), node);
        fade.setToValue(1);
        TranslateTransition lift = new TranslateTransition(Duration.millis(320), node);
        lift.setFromY(10);
        lift.setToY(0);
        lift.setInterpolator(EASE_OUT);
        ParallelTransition both = new ParallelTransition(fade, lift);
        both.setDelay(delay);
        both.play();
    }
}
