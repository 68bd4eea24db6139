package net.bravovan.launcher.sandbox;

import com.google.gson.JsonObject;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/// A small game the sandbox hosts.
interface MiniGame {
    /// Short stable id of the game.
    String id();

    /// The music track for this game.
    String music();

    /// Advance the game by {@code dt} seconds.
    void update(double dt);

    /// Draw into the canvas.
    void render(GraphicsContext g, double w, double h, double t);

    /// A key press or release.
    void key(KeyCode code, boolean down);

    /// A mouse event over the game canvas. Optional.
    default void mouse(MouseEvent e) {
    }

    /// Scroll wheel over the game canvas. Optional.
    default void scroll(ScrollEvent e) {
    }

    /// Whether the game is currently restful.
    boolean restful();

    /// Per-game rest behaviour. Does nothing by default.
    default void rest() {
    }

    /// Write game-private state for the save file.
    default void save(JsonObject out) {
    }

    /// Restore game-private state on load.
    default void load(JsonObject in) {
    }

    /// Whether the game keeps running; false by default.
    default boolean keepsRunning() {
        return false;
    }

    /// Final cleanup. Optional.
    default void dispose() {
    }
}
