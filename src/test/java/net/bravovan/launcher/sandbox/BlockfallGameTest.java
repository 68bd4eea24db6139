/*
 * Drives BlockfallGame inside Stand.fx, mostly through its MiniGame interface: moving, turning and
 * dropping pieces, clearing rows and scoring, ending a run, and keeping the best score across a
 * new game and the saved arcade.json. The tests read the game's fields directly (px, py, rot,
 * board, lines, score, alive) to check each step.
 */
package net.bravovan.launcher.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.Arrays;

import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import net.bravovan.launcher.Stand;
import net.bravovan.launcher.data.VeloPaths;
import org.junit.jupiter.api.Test;

class BlockfallGameTest {

    /**
     * An Arcade with two colours and a host whose callbacks do nothing, which is enough for a game
     * that needs an owner.
     */
    private static Arcade arcade() {
        return new Arcade(Color.web("#D7262D"), Color.web("#141012"), new Arcade.Host() {
            @Override public void playingChanged(boolean open) {}
            @Override public void fullscreenChanged(boolean fullscreen) {}
            @Override public void openSettings() {}
        });
    }

    @Test
    void piecesFallMoveTurnAndDrop() throws Exception {
        Stand.fx(() -> {
            BlockfallGame b = new BlockfallGame(arcade());
            MiniGame game = b;
            int x = b.px, y = b.py;
            game.key(KeyCode.A, true); // a movement key starts the run and moves
            assertEquals(x - 1, b.px);
            // 0.81 seconds of game time moves the piece down by exactly one row at the starting
            // speed.
            game.update(0.81);
            assertEquals(y + 1, b.py);
            game.key(KeyCode.W, true);
            assertEquals(1, b.rot);
            // A hard drop lands the piece on the bottom row, so that row holds non-zero ids, and
            // the next piece then appears.
            game.key(KeyCode.SPACE, true);
            assertTrue(Arrays.stream(b.board[BlockfallGame.ROWS - 1]).anyMatch(id -> id != 0));
            assertTrue(b.py <= 0, "the next piece enters at the top");
            // Drawing once at 800x620 checks only that render runs without throwing while a piece
            // is on the board.
            game.render(new Canvas(800, 620).getGraphicsContext2D(), 800, 620, 1);
            return null;
        });
    }

    @Test
    void fullRowsClearAndScoreByLevel() throws Exception {
        Stand.fx(() -> {
            BlockfallGame b = new BlockfallGame(arcade());
            // An upright long piece over a two-row gap, 14 lines in (level 2).
            b.tourSetup();
            b.key(KeyCode.SPACE, true);
            // The dropped piece fills the two-row gap, so 14 lines become 16.
            assertEquals(16, b.lines);
            // Nine rows of hard drop at 2 each, then two rows at 300 times level 2.
            assertEquals(2400 + 18 + 600, b.score);
            // After clearing, the bottom row is no longer full.
            assertFalse(Arrays.stream(b.board[BlockfallGame.ROWS - 1]).allMatch(id -> id != 0));
            return null;
        });
    }

    @Test
    void theRunEndsAtTheTopAndTheBestCarriesOver() throws Exception {
        Stand.fx(() -> {
            Arcade arcade = arcade();
            BlockfallGame b = new BlockfallGame(arcade);
            MiniGame game = b;
            game.key(KeyCode.S, true);
            // Dropped straight down, the pieces pile up in the middle until one has no room.
            for (int i = 0; i < 40 && b.alive; i++) game.key(KeyCode.SPACE, true);
            assertFalse(b.alive);
            int scored = b.score;
            assertTrue(scored > 0);
            // Once the run has ended, an update with a long step leaves the game restful.
            game.update(5);
            assertTrue(game.restful());
            // A new round, as the arcade's menu makes one: the old game's state goes to a fresh one.
            JsonObject keep = new JsonObject();
            game.save(keep);
            MiniGame next = new BlockfallGame(arcade);
            next.load(keep);
            JsonObject out = new JsonObject();
            next.save(out);
            // The best score travels from the ended game to the new one only through save and
            // load, under blocksBest.
            assertEquals(scored, out.get("blocksBest").getAsInt());
            return null;
        });
    }

    @Test
    void theBestSurvivesANewRoundFromTheMenuAndARestart() throws Exception {
        var file = VeloPaths.root().resolve("arcade.json");
        Files.createDirectories(file.getParent());
        // A saved best of 4321 is written before the arcade starts, so the arcade has to load it
        // and keep it.
        Files.writeString(file, "{\"game\":\"blocks\",\"blocksBest\":4321}");
        Stand.fx(() -> {
            Arcade arcade = arcade();
            arcade.start();
            // A new round from the menu starts over and keeps the best.
            arcade.handleKey(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            arcade.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.getText().equals("New round")).findFirst().orElseThrow().fire();
            arcade.save();
            arcade.dispose();
            return null;
        });
        // The file is read after dispose; it must still name the blocks game and keep the best it
        // started with.
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("blocks", saved.get("game").getAsString());
        assertEquals(4321, saved.get("blocksBest").getAsInt());
    }
}
