/*
 * Builds an avatar node at once, with a hash-tinted rounded square and the name's initial, and
 * swaps in the face cut from the player's skin when it loads. Skin fronts are cached per uuid as
 * futures in FRONTS, so repeat calls share one fetch and every head for that player waits on the
 * same result. With no uuid, nothing is fetched.
 */
package net.bravovan.launcher.ui;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;

import net.bravovan.launcher.sandbox.RemoteSkins;

/**
 * A player's head for lists and cards: the first letter of the name on a colour of its own until
 * the player's skin arrives, then the face from the skin. Each player's skin is fetched once.
 */
public final class Heads {
    /** Player uuid to the front of their skin ({@link FlatSkin}), null when they have none. */
    private static final Map<String, CompletableFuture<Image>> FRONTS = new ConcurrentHashMap<>();

    private Heads() {}

    public static Node head(String uuid, String name, double size) {
        // A null or blank name shows "?".
        String who = name == null || name.isBlank() ? "?" : name;
        Rectangle face = new Rectangle(size, size);
        face.setArcWidth(size * 0.3);
        face.setArcHeight(size * 0.3);
        // The same player always gets the same hue.
        face.setFill(Color.hsb(Math.floorMod((uuid == null ? who : uuid).hashCode(), 360), 0.45, 0.55));
        Label letter = new Label(who.substring(0, 1).toUpperCase(Locale.ROOT));
        letter.setStyle("-fx-font-size: " + Math.max(9, size * 0.5) + "px; -fx-font-weight: bold; -fx-text-fill: white;");
        StackPane head = new StackPane(face, letter);
        head.setAlignment(Pos.CENTER);
        head.setMinSize(size, size);
        head.setMaxSize(size, size);
        head.getStyleClass().add("player-head");
        if (uuid != null) {
            // computeIfAbsent stores the future before it finishes, so heads for the same uuid
            // start only one fetch on a new virtual thread. A null result is cached as well and is
            // not fetched again.
            FRONTS.computeIfAbsent(uuid, u -> CompletableFuture.supplyAsync(() -> {
                byte[][] skin = RemoteSkins.fetch(u);
                // 12 px a skin pixel: the 8-pixel face stays sharp up to the 96 px heads.
                return skin == null ? null : FlatSkin.render(skin[0], skin[1][0] == 1, false, 12);
            }, Thread::startVirtualThread)).thenAccept(front -> {
                if (front != null) Platform.runLater(() -> {
                    // The front is 16x32 skin pixels with the face at (4, 0)-(12, 8).
                    face.setFill(new ImagePattern(front, -0.5, 0, 2, 4, true));
                    letter.setVisible(false);
                });
            });
        }
        return head;
    }
}
