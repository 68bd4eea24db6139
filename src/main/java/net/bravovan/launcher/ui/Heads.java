package net.bravovan.launcher.ui;

import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/** A player's head for lists and cards: the first letter of the name on a colour of its own. */
public final class Heads {
    private Heads() {}

    public static Node head(String uuid, String name, double size) {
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
        return head;
    }
}
