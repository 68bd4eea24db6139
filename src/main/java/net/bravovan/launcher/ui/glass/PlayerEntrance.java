package net.bravovan.launcher.ui.glass;

import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * A player arriving on the lobby stage: a spawn light that blooms and
 * fades, the player rising out of the floor, a ring expanding from the
 * base and sparks rising around it.
 */
public final class PlayerEntrance {

    private PlayerEntrance() {}

    /**
     * @param stage   the lobby stage to add ring + light onto
     * @param player  the built 3-D viewer to animate in
     * @param tag     the name tag (fades in last), or null
     */
    public static void play(StackPane stage, Node player, Node tag) {
        // Start the player folded into the floor.
        player.setOpacity(0);
        player.setScaleX(0.82);
        player.setScaleY(0.82);
        player.setTranslateY(46);

        // Translucent spawn light that blooms then dies.
        Region glow = new Region();
        glow.getStyleClass().add("spawn-glow");
        glow.setMouseTransparent(true);
        glow.setMaxSize(320, 120);
        StackPane.setAlignment(glow, Pos.BOTTOM_CENTER);
        glow.setOpacity(0);

        // Ring that expands from the base.
        Region ring = new Region();
        ring.getStyleClass().add("spawn-ring");
        ring.setMouseTransparent(true);
        ring.setMaxSize(260, 52);
        StackPane.setAlignment(ring, Pos.BOTTOM_CENTER);
        ring.setScaleX(0.15);
        ring.setScaleY(0.15);

        Pane sparks = new Pane();
        sparks.setMouseTransparent(true);
        sparks.setPickOnBounds(false);

        // Glow + ring go beneath the stage's other children; the sparks
        // ride the top layer.
        stage.getChildren().add(0, glow);
        stage.getChildren().add(1, ring);
        stage.getChildren().add(sparks);

        // Ring expands from the base and dies.
        var ringOpen = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(ring.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(900),
                        new KeyValue(ring.scaleXProperty(), 1.7,
                                Interpolator.SPLINE(0.2, 0.8, 0.3, 1.0)),
                        new KeyValue(ring.scaleYProperty(), 1.7,
                                Interpolator.SPLINE(0.2, 0.8, 0.3, 1.0)),
                        new KeyValue(ring.opacityProperty(), 0,
                                Interpolator.EASE_IN)));
        var glowPulse = new Timeline(
                new KeyFrame(Duration.millis(150),
                        new KeyValue(glow.opacityProperty(), 1,
                                Interpolator.EASE_OUT)),
                new KeyFrame(Duration.millis(1300),
                        new KeyValue(glow.opacityProperty(), 0,
                                Interpolator.EASE_IN)));

        // The player rises out of the floor as the ring passes.
        var fade = new FadeTransition(Duration.millis(420), player);
        fade.setToValue(1);
        var grow = new ScaleTransition(Duration.millis(760), player);
        grow.setToX(1);
        grow.setToY(1);
        grow.setInterpolator(Interpolator.SPLINE(0.2, 0.9, 0.25, 1.0));
        var rise = new TranslateTransition(Duration.millis(760), player);
        rise.setToY(0);
        rise.setInterpolator(Interpolator.SPLINE(0.2, 0.9, 0.25, 1.0));
        // Its 950 ms pause is started here, before the arrival's 160 ms delay plus 760 ms run. The
        // wave therefore fires about 30 ms after the figure lands.
        arriveWave(player);
        var arrive = new ParallelTransition(fade, grow, rise);
        arrive.setDelay(Duration.millis(160));

        // Sparks: rise from the base, drift sideways, fade out.
        Random rnd = new Random();
        // Forces a layout pass so width and height are current for placing sparks. Before that
        // they may still be 0.
        stage.layout();
        double w = stage.getWidth();
        double h = stage.getHeight();
        for (int i = 0; i < 22; i++) {
            Region spark = new Region();
            // Every third spark, 8 of 22, uses the white style.
            spark.getStyleClass().add(i % 3 == 0
                    ? "spawn-spark-white" : "spawn-spark");
            // Sizes are 3, 5 or 7 px.
            double size = 3 + rnd.nextInt(3) * 2;
            spark.resize(size, size);
            // Unmanaged so the Pane's layout keeps this size and position.
            spark.setManaged(false);
            // Sparks start within 85 px either side of centre and 26-44 px above the bottom.
            double startX = w / 2 + (rnd.nextDouble() - 0.5) * 170;
            spark.relocate(startX, h - 26 - rnd.nextDouble() * 18);
            spark.setOpacity(0);
            sparks.getChildren().add(spark);
            // Example: height 400 gives a rise of 120 to 340 px. The 60 px floor keeps short
            // stages from getting tiny rises.
            double rise2 = 120 + rnd.nextDouble() * Math.max(60, h * 0.55);
            var fly = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(spark.opacityProperty(), 0)),
                    new KeyFrame(Duration.millis(120),
                            new KeyValue(spark.opacityProperty(), 1)),
                    new KeyFrame(Duration.millis(900 + rnd.nextInt(600)),
                            new KeyValue(spark.translateYProperty(),
                                    -rise2, Interpolator.EASE_OUT),
                            new KeyValue(spark.translateXProperty(),
                                    (rnd.nextDouble() - 0.5) * 40),
                            new KeyValue(spark.opacityProperty(), 0,
                                    Interpolator.EASE_IN)));
            // The latest spark ends at 459 + 1499 = 1958 ms, inside the 2400 ms cleanup.
            fly.setDelay(Duration.millis(80 + rnd.nextInt(380)));
            fly.play();
        }

        ringOpen.play();
        glowPulse.play();
        arrive.play();
        if (tag != null) {
            // Name tag drops in as the figure lands.
            tag.setOpacity(0);
            tag.setTranslateY(-10);
            var tagFade = new FadeTransition(
                    Duration.millis(320), tag);
            tagFade.setToValue(1);
            var tagDrop = new TranslateTransition(
                    Duration.millis(420), tag);
            tagDrop.setToY(0);
            tagDrop.setInterpolator(
                    net.bravovan.launcher.ui.UiMotion.BACK_OUT_SOFT);
            var tagIn = new ParallelTransition(tagFade, tagDrop);
            tagIn.setDelay(Duration.millis(620));
            tagIn.play();
        }

        // Clean the stage once everything has spent itself.
        var cleanup = new Timeline(new KeyFrame(Duration.millis(2400),
                e -> stage.getChildren().removeAll(glow, ring,
                        sparks)));
        cleanup.play();
    }

    /** Fire the wave gesture after a beat, once the player has landed. */
    private static void arriveWave(Node player) {
        var pause = new javafx.animation.PauseTransition(
                javafx.util.Duration.millis(950));
        pause.setOnFinished(e -> wave(player));
        pause.play();
    }

    /**
     * Fire the player's wave gesture, if the model registered one under
     * the "velo.wave" property. Does nothing for a null player.
     */
    public static void wave(Node player) {
        if (player == null) return;
        var hook = player.getProperties().get("velo.wave");
        // A missing hook or a value that is not a Runnable is ignored.
        if (hook instanceof Runnable waveNow) waveNow.run();
    }
}
