/*
 * Runs a falling-block game on a 10×20 board, driven by the arcade's update, render and key
 * callbacks. Gravity in update() and the player's moves in key() both test each step with fits().
 * A piece that can go no lower goes to lock(), which writes it into the board, clears full rows,
 * adds score and spawns the next piece. The run ends when a spawn has no room or a lock reaches
 * above the top. render() redoes the layout each frame, and bursts fired during play use the cell
 * size and origin from the last render.
 */
package net.bravovan.launcher.sandbox;

import com.google.gson.JsonObject;

import java.util.SplittableRandom;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;

/**
 * A falling-block minigame in the world's block textures: pieces of four blocks fall into a
 * well, full rows clear and score, and the run ends when a piece has no room at the top.
 */
final class BlockfallGame implements MiniGame {
    static final int COLS = 10, ROWS = 20;
    /** The seven pieces as {x, y} cells in their box, in spawn orientation: I, O, T, S, Z, J, L. */
    private static final int[][][] SHAPES = {
        {{0, 1}, {1, 1}, {2, 1}, {3, 1}},
        {{0, 0}, {1, 0}, {0, 1}, {1, 1}},
        {{1, 0}, {0, 1}, {1, 1}, {2, 1}},
        {{1, 0}, {2, 0}, {0, 1}, {1, 1}},
        {{0, 0}, {1, 0}, {1, 1}, {2, 1}},
        {{0, 0}, {0, 1}, {1, 1}, {2, 1}},
        {{2, 0}, {0, 1}, {1, 1}, {2, 1}}};
    /** Side of each piece's box; rotation turns the cells inside it. */
    private static final int[] BOX = {4, 2, 3, 3, 3, 3, 3};
    /** The block texture each piece wears. */
    private static final int[] BLOCKS = {Items.RUBY_ORE, Items.SANDSTONE, Items.PLANKS, Items.GRASS,
        Items.BRICK, Items.STONE, Items.IRON_ORE};
    /** Points for clearing 1, 2, 3 or 4 rows at once, times the level. */
    private static final int[] CLEAR_POINTS = {0, 100, 300, 500, 800};

    /**
     * Shared host that supplies audio, particle bursts, screen shake, labels and the backdrop.
     */
    private final Arcade arcade;
    private final SplittableRandom random = new SplittableRandom();
    /** Settled blocks by row and column; 0 is empty, otherwise a block id. */
    int[][] board = new int[ROWS][COLS];
    /** The falling piece's kind and the one after it. */
    private int kind, next;
    /** The falling piece's quarter turns and the top left of its box. */
    int rot, px, py;
    /**
     * Seconds gathered toward the next gravity step; reset after each lock and each soft drop.
     */
    private double timer;
    /**
     * Gravity waits until a start key arrives.
     */
    private boolean started;
    boolean alive = true;
    /**
     * Seconds since the run ended; the game-over banner waits for 0.6 s and a restart for 0.5 s.
     */
    private double deadFor;
    int score, lines;
    /**
     * Loaded from the save, and raised only at death.
     */
    private int best;
    /**
     * Cell size in pixels and the well's top-left corner, set by layout() during render.
     */
    private double cell, ox, oy;

    BlockfallGame(Arcade arcade) {
        this.arcade = arcade;
        reset();
    }

    @Override public String id() { return "blocks"; }
    @Override public String music() { return "blocks"; }

    private int level() {
        // Example: 0 to 9 lines is level 1, and 14 lines is level 2.
        return 1 + lines / 10;
    }

    private double step() {
        // Seconds per row: 0.8 at level 1, 15% faster each level, never below 0.06.
        return Math.max(0.06, 0.8 * Math.pow(0.85, level() - 1));
    }

    private void reset() {
        board = new int[ROWS][COLS];
        score = 0;
        lines = 0;
        alive = true;
        deadFor = 0;
        started = false;
        timer = 0;
        // Picks next first, because spawn() moves next into kind and then draws a new next.
        next = random.nextInt(SHAPES.length);
        spawn();
    }

    /** The next piece enters at the top; with no room for it the run ends. */
    private void spawn() {
        kind = next;
        next = random.nextInt(SHAPES.length);
        rot = 0;
        // Centers the box in the well: 3 for the four-wide I, 4 for the two-wide O, and 3 for the
        // three-wide pieces.
        px = (COLS - BOX[kind]) / 2;
        // The I piece's cells sit on the second row of its box, so its box starts one row higher.
        py = kind == 0 ? -1 : 0;
        if (!fits(kind, rot, px, py)) die();
    }

    /** The cells of a piece turned {@code rot} quarter turns clockwise inside its box. */
    private static int[][] cells(int kind, int rot) {
        int[][] out = new int[4][];
        int n = BOX[kind];
        for (int i = 0; i < 4; i++) {
            int x = SHAPES[kind][i][0], y = SHAPES[kind][i][1];
            for (int r = 0; r < rot; r++) {
                int turned = n - 1 - y;
                y = x;
                x = turned;
            }
            out[i] = new int[]{x, y};
        }
        return out;
    }

    /** Whether a piece fits at a place: inside the walls and floor, over no settled block. Above the top is open. */
    private boolean fits(int kind, int rot, int x, int y) {
        for (int[] c : cells(kind, rot)) {
            int cx = x + c[0], cy = y + c[1];
            if (cx < 0 || cx >= COLS || cy >= ROWS) return false;
            // Rows above the top check only the side walls; the cy >= 0 guard keeps the board
            // index in range.
            if (cy >= 0 && board[cy][cx] != 0) return false;
        }
        return true;
    }

    @Override
    public void update(double dt) {
        if (!alive) {
            // Time since death still counts, for the banner and the restart delay.
            deadFor += dt;
            return;
        }
        if (!started) return;
        timer += dt;
        // Catch-up loop for long frames. step() is re-read each pass because a clear can raise the
        // level.
        while (timer >= step()) {
            timer -= step();
            fall();
            // Stops at death so no more falls run on the ended game.
            if (!alive) break;
        }
    }

    /** One row down, or the piece settles where it is. */
    private void fall() {
        if (fits(kind, rot, px, py + 1)) py++;
        else lock();
    }

    private void lock() {
        for (int[] c : cells(kind, rot)) {
            int cx = px + c[0], cy = py + c[1];
            // A block settling above the well means the stack reached the top.
            if (cy < 0) {
                die();
                return;
            }
            // The stored block id both marks the cell filled and picks its texture when drawn.
            board[cy][cx] = BLOCKS[kind];
        }
        arcade.audio.play("drop");
        clearRows();
        // A fresh piece gets a full step before its first fall.
        timer = 0;
        spawn();
    }

    private void clearRows() {
        int cleared = 0;
        for (int y = ROWS - 1; y >= 0; y--) {
            boolean full = true;
            for (int x = 0; x < COLS && full; x++) full = board[y][x] != 0;
            if (!full) continue;
            for (int x = 0; x < COLS; x++) {
                double[] c = cellCenter(x, y + cleared);
                arcade.burst(c[0], c[1], Color.web("#F4EFEE"), 2, 300.0);
            }
            // Everything above drops one row; the same y is checked again.
            System.arraycopy(board, 0, board, 1, y);
            board[0] = new int[COLS];
            cleared++;
            // Cancels the loop's y-- so the row that just dropped into y is tested. Example: full
            // rows at 18 and 19 are both cleared while y stays at 19.
            y++;
        }
        if (cleared == 0) return;
        int before = level();
        // Uses the level from before the clear. Example: at 9 lines, clearing 4 rows scores 800 ×
        // 1; lines become 13, the level becomes 2, and the "level" sound plays.
        score += CLEAR_POINTS[cleared] * before;
        lines += cleared;
        arcade.audio.play("clear");
        arcade.shake(cleared * 2.5);
        if (level() > before) arcade.audio.play("level");
    }

    private void die() {
        alive = false;
        best = Math.max(best, score);
        arcade.audio.play("gameover");
        arcade.shake(10.0);
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                // (x + y) % 3 limits the bursts to every third diagonal of filled cells.
                if (board[y][x] == 0 || (x + y) % 3 != 0) continue;
                double[] c = cellCenter(x, y);
                arcade.burst(c[0], c[1], Color.web("#D7262D"), 3, 300.0);
            }
        }
    }

    private double[] cellCenter(int x, int y) {
        // Uses the layout from the last render.
        return new double[]{ox + (x + 0.5) * cell, oy + (y + 0.5) * cell};
    }

    private void layout(double w, double h) {
        // The well and a five-cell side panel share the width. Cells are whole pixels.
        cell = Math.max(8, Math.floor(Math.min((w - 56) / (COLS + 6), (h - 110) / ROWS)));
        // Continuing the example: round((800 − 384) / 2) = 208.
        ox = Math.round((w - (COLS + 6) * cell) / 2);
        // Leaves 56 px above the well for the title and score and 30 px below.
        oy = Math.round(56 + (h - 56 - 30 - ROWS * cell) / 2);
    }

    @Override
    public void render(GraphicsContext g, double w, double h, double time) {
        arcade.backdrop.draw(g, w, h, time * 14, 0, time);
        // Done every frame, so a resize takes effect at once.
        layout(w, h);
        // Field.
        g.setFill(Color.rgb(20, 14, 15, 0.82));
        g.fillRoundRect(ox - 8, oy - 8, COLS * cell + 16, ROWS * cell + 16, 14, 14);
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                if ((x + y) % 2 == 0) {
                    g.setFill(Color.rgb(255, 240, 240, 0.025));
                    g.fillRect(ox + x * cell, oy + y * cell, cell, cell);
                }
                if (board[y][x] != 0) block(g, board[y][x], ox + x * cell, oy + y * cell, cell);
            }
        }
        g.setStroke(Backdrop.mix(arcade.backdrop.background(), arcade.backdrop.accent(), 0.45));
        g.setLineWidth(2);
        g.strokeRoundRect(ox - 8, oy - 8, COLS * cell + 16, ROWS * cell + 16, 14, 14);

        // The falling piece; nothing is drawn for it after death.
        if (alive) {
            for (int[] c : cells(kind, rot)) {
                // Cells above the well stay hidden, as when a piece is still entering from above
                // the top.
                if (py + c[1] < 0) continue;
                block(g, BLOCKS[kind], ox + (px + c[0]) * cell, oy + (py + c[1]) * cell, cell);
            }
        }

        // Side panel: the next piece, lines and level.
        double sx = ox + (COLS + 1) * cell;
        arcade.label(g, "NEXT", sx, oy + 12, 13, Color.web("#C9B9B6"), false);
        g.setFill(Color.rgb(20, 14, 15, 0.82));
        g.fillRoundRect(sx - 6, oy + 22, 5 * cell + 12, 3.4 * cell + 12, 12, 12);
        double small = cell * 0.8;
        // Centers the piece's box in the five-cell panel, drawn at 0.8 cell size.
        double nx = sx + (5 * cell - BOX[next] * small) / 2;
        for (int[] c : cells(next, 0)) {
            block(g, BLOCKS[next], nx + c[0] * small, oy + 28 + (c[1] + (next == 0 ? -0.5 : 0.5)) * small, small);
        }
        arcade.label(g, "LINES " + lines, sx, oy + 5 * cell + 24, 13, Color.web("#C9B9B6"), false);
        arcade.label(g, "LEVEL " + level(), sx, oy + 5 * cell + 44, 13, Color.web("#C9B9B6"), false);

        arcade.label(g, "BLOCKFALL", ox, oy - 22, 18, Color.web("#F4EFEE"), false);
        // Shows the larger of best and score, so BEST rises live during a record run.
        arcade.label(g, "SCORE " + score + "    BEST " + Math.max(best, score), ox + (COLS + 6) * cell, oy - 22, 13, Color.web("#C9B9B6"), true);

        if (!started && alive)
            arcade.banner(g, w, h, "BLOCKFALL", "Arrow keys or WASD to start", "Up turns, Space drops, clear the rows");
        else if (!alive && deadFor > 0.6)
            arcade.banner(g, w, h, "GAME OVER", "Score " + score + "  ·  Best " + best, "Space to play again");
    }

    /** One block: a small shadow, then its texture. */
    private static void block(GraphicsContext g, int id, double x, double y, double size) {
        g.setFill(Color.rgb(0, 0, 0, 0.35));
        // The shadow sits one pixel right and two pixels down from the texture.
        g.fillRect(x + 1, y + 2, size - 1, size - 1);
        g.drawImage(Items.icon(id), x, y, size - 1, size - 1);
    }

    @Override
    public void key(KeyCode code, boolean down) {
        // Key releases are ignored.
        if (!down) return;
        if (!alive) {
            if (code == KeyCode.SPACE || code == KeyCode.ENTER) {
                // Restart is accepted only after 0.5 s of death, so a drop key still held from
                // the last piece does not start a new run.
                if (deadFor > 0.5) {
                    reset();
                    arcade.audio.play("level");
                }
            }
            return;
        }
        if (!started) {
            // A movement key starts the run and also makes its move.
            if (!Arcade.isStartKey(code)) return;
            // started is set before the switch, so the same key also makes its move below.
            started = true;
            timer = 0;
        }
        switch (code) {
            case LEFT, A -> shift(-1);
            case RIGHT, D -> shift(1);
            case UP, W -> turn();
            case DOWN, S -> {
                // A soft drop scores a point a row.
                if (fits(kind, rot, px, py + 1)) {
                    py++;
                    score++;
                    // Resetting the timer keeps gravity from adding a second row right after this
                    // one.
                    timer = 0;
                    arcade.audio.play("move");
                } else {
                    // A soft drop on a piece that can go no lower settles it at once.
                    lock();
                }
            }
            case SPACE, ENTER -> {
                // A hard drop scores two points a row and settles at once.
                while (fits(kind, rot, px, py + 1)) {
                    py++;
                    score += 2;
                }
                arcade.shake(3.0);
                lock();
            }
            default -> { }
        }
    }

    private void shift(int d) {
        // A blocked move does nothing and plays no sound.
        if (!fits(kind, rot, px + d, py)) return;
        px += d;
        arcade.audio.play("move");
    }

    /** A clockwise turn, nudged up to two cells sideways when a wall or block is in the way. */
    private void turn() {
        int r = (rot + 1) % 4;
        for (int kick : new int[]{0, -1, 1, -2, 2}) {
            if (fits(kind, r, px + kick, py)) {
                rot = r;
                px += kick;
                arcade.audio.play("rotate");
                return;
            }
        }
    }

    /** Poses a half-built stack with an upright long piece over its gap, for the tour. */
    void tourSetup() {
        // Digits are piece kinds plus one; a dot is empty. Column 5 is the gap.
        String[] stack = {
            "1.........",
            "11.33.66..",
            "12443.5666",
            "22447.5567"};
        board = new int[ROWS][COLS];
        for (int i = 0; i < stack.length; i++) {
            for (int x = 0; x < COLS; x++) {
                char c = stack[i].charAt(x);
                // Characters '1' to '7' map to kinds 0 to 6 through c − '1', and the four strings
                // fill board rows 16 to 19.
                if (c != '.') board[ROWS - stack.length + i][x] = BLOCKS[c - '1'];
            }
        }
        kind = 0;
        // One turn stands the long piece upright in box column 2, so px = 3 puts it in column 5,
        // rows 7 to 10, over the gap.
        rot = 1;
        px = 3;
        py = 7;
        next = 2;
        started = true;
        alive = true;
        // 14 lines sets level 2.
        lines = 14;
        score = 2400;
        best = 5100;
    }

    @Override public boolean restful() {
        // True before a run starts, or once the game has been over for more than four seconds.
        return !started || (!alive && deadFor > 4);
    }

    @Override
    public void save(JsonObject out) {
        // Stores the larger of best and the current score, so a run still in progress counts.
        out.addProperty("blocksBest", Math.max(best, score));
    }

    @Override
    public void load(JsonObject in) {
        // Without the key the current best is kept.
        if (in.has("blocksBest")) best = in.get("blocksBest").getAsInt();
    }
}
