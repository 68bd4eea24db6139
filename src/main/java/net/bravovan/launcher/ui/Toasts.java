package net.bravovan.launcher.ui;

import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Public static entry point:
 * {@code Toasts.show(node, "Saved your profile")}.
 *
 * <p>Mounts a small bottom-center notification into the scene's root
 * StackPane, fades in + slides up, lingers 2.6s, then fades out and is
 * removed. Does nothing visible when the scene root is not a StackPane.
 */
public final class Toasts {

    private Toasts() {}

    /** Show with default check icon, green tint. */
    public static void show(Node anyNode, String message) {
        show(anyNode, "check", "#3DDC97", message);
    }

    /** Show with custom icon, accent color, message. */
    public static void show(Node anyNode, String icon, String color, String message) {
        // Drives the toast's audio signature: an error icon plays the error
        // tone, a check/done icon the confirm tone, anything else the soft notify.
        String ic = icon == null ? "" : icon.toLowerCase(Locale.ROOT);
        // The sound plays before the scene checks, so it is heard even when no toast can be shown.
        // A null icon gets the soft notify. "close" and "x" must match exactly; the other words
        // match by substring.
        if (ic.contains("warn") || ic.contains("alert") || ic.contains("error")
                || ic.equals("close") || ic.equals("x")) {
            UiSounds.error();
        } else if (ic.contains("check") || ic.contains("done")) {
            UiSounds.confirm();
        } else {
            UiSounds.notifySoft();
        }
        if (anyNode == null || anyNode.getScene() == null) return;
        Scene sc = anyNode.getScene();
        // Only a StackPane root can layer the toast over the existing content.
        if (!(sc.getRoot() instanceof StackPane layers)) return;

        StackPane badge = new StackPane(Icons.icon(icon, 15, Color.web(color), 2.4));
        badge.setMinSize(28, 28);
        badge.setMaxSize(28, 28);
        // Appends a two-digit alpha, so color must be six-digit #RRGGBB. For example, "#3DDC97"
        // becomes "#3DDC9724", about 14% opacity.
        badge.setStyle("-fx-background-color: " + color + "24; -fx-background-radius: 8;");

        Label text = new Label(message);
        text.getStyleClass().add("t-strong");

        HBox toast = new HBox(10, badge, text);
        toast.getStyleClass().add("toast");
        toast.setAlignment(Pos.CENTER_LEFT);
        // Without the pref-size cap the StackPane would stretch the toast across the whole window.
        toast.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Clicks pass through to the content underneath.
        toast.setMouseTransparent(true);
        StackPane.setAlignment(toast, Pos.BOTTOM_CENTER);
        StackPane.setMargin(toast, new Insets(0, 0, 100, 0));
        layers.getChildren().add(toast);

        // Initial state: invisible, 16px below resting position.
        toast.setOpacity(0d);
        toast.setTranslateY(16d);

        FadeTransition in = new FadeTransition(Duration.millis(220), toast);
        in.setToValue(1d);
        TranslateTransition up = new TranslateTransition(Duration.millis(260), toast);
        up.setToY(0d);
        up.setInterpolator(UiMotion.EASE_OUT);

        FadeTransition out = new FadeTransition(Duration.millis(260), toast);
        out.setToValue(0d);

        // The total run is 260 ms in (the longer of 220 and 260), plus a 2600 ms pause, plus 260
        // ms out, for 3120 ms.
        SequentialTransition all = new SequentialTransition(
                new ParallelTransition(in, up),
                new PauseTransition(Duration.seconds(2.6)),
                out);
        all.setOnFinished(e -> {
            // Removes the toast only from its current parent. A toast that is already detached is
            // left alone.
            Parent parent = toast.getParent();
            if (parent instanceof StackPane sp) sp.getChildren().remove(toast);
        });
        all.play();
    }
}
