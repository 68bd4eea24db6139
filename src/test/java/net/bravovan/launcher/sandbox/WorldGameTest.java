/*
 * Drives a WorldGame through synthetic JavaFX mouse events to test mining, placing, crafting at a
 * bench, trading, saving, and a crypt run ending in the boss. The static helpers are shared with
 * WorldCoopTest. mouse turns tile coordinates into screen pixels by the camera rule, and click
 * presses, runs one frame, then releases. resume reloads a game from its own save at a new level
 * and position. Game work runs inside Stand.fx, and the wait for a level change polls from the
 * test thread.
 */
package net.bravovan.launcher.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import net.bravovan.launcher.Stand;
import org.junit.jupiter.api.Test;

class WorldGameTest {

    /**
     * Each call builds a fresh Arcade with two colours and a Host that ignores play, fullscreen
     * and settings changes.
     */
    static Arcade arcade() {
        return new Arcade(Color.web("#D7262D"), Color.web("#141012"), new Arcade.Host() {
            @Override public void playingChanged(boolean open) {}
            @Override public void fullscreenChanged(boolean fullscreen) {}
            @Override public void openSettings() {}
        });
    }

    /** Frames of play at 60 a second. */
    static void play(WorldGame g, double seconds) {
        // Runs frames while i < seconds * 60. For example, 0.5 s gives 30 updates, and 0.51 s
        // gives 31 because 30.6 rounds up.
        for (int i = 0; i < seconds * 60; i++) g.update(1 / 60.0);
    }

    /**
     * Presses ({@code down}) or releases a mouse button over the middle of tile (x, y). The arcade
     * is at rest, so its camera keeps a standing player 0.235 of the 800 px view left of centre
     * and 1.6 tiles below it, 32 px a tile, inside a dungeon's walls.
     */
    static void mouse(WorldGame g, MouseButton button, boolean down, double x, double y) {
        // Camera origin in tiles: 800 * 0.235 / 32 = 5.875 tiles left of the player, and 1.6 tiles
        // off py.
        double camX = g.px - 800 * 0.235 / 32, camY = g.py - 1.6;
        if (g.level instanceof Dungeon d) {
            // In a dungeon the camera is clamped to the walls. 12.5 tiles is half of the 800 px
            // view at 32 px a tile, and 6.25 tiles is half of 400 px.
            camX = Math.max(12.5, Math.min(d.width - 12.5, camX));
            camY = Math.max(6.25, Math.min(d.heightTiles - 6.25, camY));
        }
        // The view is centred at (400, 200). For example, with px 10.5 (camX 4.625), tile point
        // 11.5 lands at sx = 400 + 6.875 * 32 = 620.
        double sx = 400 + (x - camX) * 32, sy = 200 + (y - camY) * 32;
        // The button-held flags are set only on a press of that button, so a release reports no
        // buttons held.
        g.mouse(new MouseEvent(down ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED, sx, sy, sx, sy,
                button, 1, false, false, false, false, down && button == MouseButton.PRIMARY, false,
                down && button == MouseButton.SECONDARY, false, false, false, null));
    }

    static void click(WorldGame g, MouseButton button, int x, int y) {
        // The + 0.5 aims at the tile's middle. The frame between press and release is when the
        // game acts on the held button.
        mouse(g, button, true, x + 0.5, y + 0.5);
        g.update(1 / 60.0);
        mouse(g, button, false, x + 0.5, y + 0.5);
    }

    static int slotOf(WorldGame g, int id) {
        // Answers the first hotbar slot holding id, or -1 when no slot holds it.
        for (int i = 0; i < WorldGame.SLOTS; i++) if (g.ids[i] == id) return i;
        return -1;
    }

    static WorldGame.Trade trade(java.util.List<WorldGame.Trade> trades, int result) {
        // orElseThrow fails the test when no offered trade yields the result.
        return trades.stream().filter(t -> t.result() == result).findFirst().orElseThrow();
    }

    static Items.Recipe recipe(int result) {
        return Items.RECIPES.stream().filter(r -> r.result().id() == result).findFirst().orElseThrow();
    }

    @Test
    void minesPlacesCraftsAtABenchTradesAndKeepsItAll() throws Exception {
        Stand.fx(() -> {
            Arcade arcade = arcade();
            WorldGame g = new WorldGame(arcade);
            g.newWorld(42);
            play(g, 0.5);
            // x is the column right of the player's, and y is its surface row, the ground tile
            // itself.
            int x = (int) Math.floor(g.px) + 1, y = g.world.surface(x);
            int ground = g.level.get(x, y);

            // Holding the button on the ground beside the player digs it out.
            mouse(g, MouseButton.PRIMARY, true, x + 0.5, y + 0.5);
            // Holds the button for up to 180 frames (three seconds), stopping as soon as the tile
            // reads 0.
            for (int i = 0; i < 180 && g.level.get(x, y) != 0; i++) g.update(1 / 60.0);
            mouse(g, MouseButton.PRIMARY, false, x + 0.5, y + 0.5);
            assertEquals(0, g.level.get(x, y));
            // Items.drop gives the id the ground yields when dug, and the inventory must hold
            // exactly one of it.
            int dug = Items.drop(ground, new java.util.SplittableRandom());
            assertEquals(1, g.count(dug));
            // Held and right clicked, it goes back in.
            g.select(slotOf(g, dug));
            // Right clicking with the drop selected refills the dug tile and uses up the single
            // item.
            click(g, MouseButton.SECONDARY, x, y);
            assertEquals(dug, g.level.get(x, y));
            assertEquals(0, g.count(dug));

            // Logs make planks by hand, planks a workbench; a pickaxe needs the bench nearby.
            g.give(Items.LOG, 3);
            for (int i = 0; i < 3; i++) assertTrue(g.craft(recipe(Items.PLANKS)));
            assertTrue(g.craft(recipe(Items.BENCH)));
            assertTrue(g.craft(recipe(Items.STICK)));
            assertFalse(g.craft(recipe(Items.WOOD_PICK)));
            g.select(slotOf(g, Items.BENCH));
            // The bench goes on the tile above the refilled ground (y - 1).
            click(g, MouseButton.SECONDARY, x, y - 1);
            assertEquals(Items.BENCH, g.level.get(x, y - 1));
            assertTrue(g.craft(recipe(Items.WOOD_PICK)));
            assertEquals(1, g.count(Items.WOOD_PICK));

            // A villager trades iron for logs; the map trader keeps one map back until the crypt is beaten.
            WorldGame.Trade iron = trade(g.villageTrades(), Items.IRON);
            // The iron trade fails with no logs. With 12 logs it yields 3 iron and uses every log.
            assertFalse(g.buy(iron));
            g.give(Items.LOG, 12);
            assertTrue(g.buy(iron));
            assertEquals(3, g.count(Items.IRON));
            assertEquals(0, g.count(Items.LOG));
            g.give(Items.RUBY, 6);
            // Six rubies are refused here only because the map is held back. The crypt test later
            // buys the same map with the same six rubies after the warden falls.
            assertFalse(g.buy(trade(g.trades(), Items.MAP_FOUNDRY)));

            // Saved and loaded, the world keeps its edits and the player their things.
            JsonObject saved = new JsonObject();
            g.save(saved);
            WorldGame back = new WorldGame(arcade);
            // The round trip through a string means load sees only what JSON text keeps.
            back.load(JsonParser.parseString(saved.toString()).getAsJsonObject());
            assertEquals(dug, back.level.get(x, y));
            assertEquals(Items.BENCH, back.level.get(x, y - 1));
            assertEquals(1, back.count(Items.WOOD_PICK));
            assertEquals(3, back.count(Items.IRON));
            // Position must come back exactly, not just roughly.
            assertEquals(g.px, back.px);
            return null;
        });
    }

    /** Loads the game back from its own save with the player moved: how a save resumes elsewhere. */
    static void resume(WorldGame g, String level, double x, double y) {
        JsonObject saved = new JsonObject();
        g.save(saved);
        // Overrides only the level name and the position in the save, then loads it into the same
        // game.
        saved.addProperty("level", level);
        saved.addProperty("px", x);
        saved.addProperty("py", y);
        g.load(saved);
    }

    @Test
    void entersTheCryptThroughItsGateAndBeatsTheWarden() throws Exception {
        WorldGame g = Stand.fx(() -> {
            WorldGame game = new WorldGame(arcade());
            game.newWorld(42);
            // The gate of crypt 0 in the overworld.
            int gx = game.world.gateX(0), gy = game.world.gateY(0);
            // Stands 2.5 tiles right of the gate's column with its feet a thousandth above row gy
            // + 1.
            resume(game, "world", gx + 2.5, gy + 1 - 1e-3);
            play(game, 0.5);
            // A right click on the gate tile starts the trip into the crypt.
            click(game, MouseButton.SECONDARY, gx, gy);
            return game;
        });
        // The arcade travels behind its transition and swaps the level under full cover.
        for (int i = 0; i < 400 && !Stand.fx(() -> g.level instanceof Dungeon); i++) Thread.sleep(50);
        Stand.fx(() -> {
            Dungeon crypt = (Dungeon) g.level;
            assertEquals(0, crypt.index);
            // The player arrives at the middle of the crypt's start column.
            assertEquals(crypt.startX + 0.5, g.px);

            // Well armed, resumed at the arena past the riddle rooms: the warden rises and falls.
            g.give(Items.VOID_EDGE, 1);
            g.give(Items.STRENGTH_TONIC, 1);
            g.give(Items.HEAL_POTION, 9);
            g.armor = Items.AETHER_ARMOR;
            // Health and its maximum both set to 30 so the long fight can be survived.
            g.maxHealth = g.health = 30;
            // crypt.id() names the level, and the player starts seven tiles left of the boss.
            resume(g, crypt.id(), crypt.bossX - 7, crypt.bossY);
            use(g, Items.STRENGTH_TONIC);
            // Swing to either side; heal when low.
            for (int i = 0; i < 60 * 90 && !g.dungeon(0).bossDefeated; i++) {
                // Below 14 health with potions left, the swing is released first so the
                // right-click use is not mixed with the held attack.
                if (g.health < 14 && g.count(Items.HEAL_POTION) > 0) {
                    mouse(g, MouseButton.PRIMARY, false, g.px, g.py);
                    use(g, Items.HEAL_POTION);
                }
                // Reselected every frame because use switches the held slot to the potion.
                g.select(slotOf(g, Items.VOID_EDGE));
                // Presses every 10 frames, 1.8 tiles to one side and one row up. The side flips
                // every 20 frames: i % 40 below 20 aims right, otherwise left.
                if (i % 10 == 0) mouse(g, MouseButton.PRIMARY, true, g.px + (i % 40 < 20 ? 1.8 : -1.8), g.py - 1);
                g.update(1 / 60.0);
            }
            assertTrue(g.dungeon(0).bossDefeated);
            assertTrue(g.world.cleared[0]);
            // Beating the warden leaves two sigils in the inventory.
            assertEquals(2, g.count(Items.WARDEN_SIGIL));
            g.give(Items.RUBY, 6);
            // The same six rubies that were refused before now buy the map.
            assertTrue(g.buy(trade(g.trades(), Items.MAP_FOUNDRY)));
            return null;
        });
    }

    /** Drinks or uses the item: held and right clicked over the air beside the player. */
    static void use(WorldGame g, int id) {
        // Aims one column right of the player and two rows above the floor row, where the air is
        // open, so the right click uses the item instead of placing it.
        g.select(slotOf(g, id));
        click(g, MouseButton.SECONDARY, (int) Math.floor(g.px) + 1, (int) Math.floor(g.py) - 2);
    }
}
