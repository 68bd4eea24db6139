package net.bravovan.launcher.ui;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import net.bravovan.launcher.Connectivity;

/**
 * Slim "you're offline" strip that height-animates in/out as {@link net.bravovan.launcher.Connectivity} flips.
 * The local bits still work (singleplayer/LAN with the saved account), so this isn't a modal, just a quiet heads-up.
 */
public final class OfflineBanner
{
    private OfflineBanner() {}

    public static Node build(Runnable retry)
    {
        Node icon = Icons.icon("globe", 15, Color.web("#f7c04a"), 2.2);
        Label title = new Label("You're offline");
        title.getStyleClass().add("offline-title");
        Label text = new Label(
            "Singleplayer and LAN still work with your saved account. Servers, Store, friends and mod downloads "
                + "come back when you're online.");
        text.getStyleClass().add("offline-text");
        // let the message shrink instead of pushing the button out of the window
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);
        Button again = new Button("Try again");
        again.getStyleClass().add("offline-retry");
        // This runs on the FX thread, so retry.run() blocks the UI for as long as it takes.
        again.setOnAction(e -> {
            again.setDisable(true);
            again.setText("Checking...");
            retry.run();
            // The button re-enables after 4 s whether or not the retry succeeded; the banner
            // itself only follows Connectivity.
            Timeline reset = new Timeline(new KeyFrame(Duration.seconds(4), done -> {
                again.setDisable(false);
                again.setText("Try again");
            }));
            reset.play();
        });
        HBox row = new HBox(10, icon, title, text, again);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("offline-banner");
        StackPane holder = new StackPane(row);
        // clip to the live bounds so the slide doesn't draw outside the animated height
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(holder.widthProperty());
        clip.heightProperty().bind(holder.heightProperty());
        holder.setClip(clip);
        // The banner starts collapsed. NEGATIVE_INFINITY is USE_PREF_SIZE, so the height always
        // follows the animated prefHeight.
        holder.setMinHeight(0);
        holder.setPrefHeight(0);
        holder.setMaxHeight(Double.NEGATIVE_INFINITY);

        Timeline[] slide = {new Timeline()};
        Runnable sync = () -> {
            boolean show = Connectivity.offline();
            // The open height is at least 40 px; a row preferring 34 px still opens to 40.
            double target = show ? Math.max(40, row.prefHeight(-1)) : 0;
            // A slide still running stops, so the last change decides where the banner ends.
            slide[0].stop();
            slide[0] = new Timeline(new KeyFrame(Duration.millis(show ? 340 : 240),
                new KeyValue(holder.prefHeightProperty(), target,
                    show ? UiMotion.EASE_OUT : Interpolator.EASE_IN)));
            slide[0].play();
        };
        // Hops onto the FX thread before reading state or starting the animation.
        Connectivity.onChange(() -> Platform.runLater(sync));
        Platform.runLater(sync); // animate in right away if we launch already offline
        return holder;
    }
}
