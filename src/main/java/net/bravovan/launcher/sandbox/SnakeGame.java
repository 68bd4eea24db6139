/*
 * Runs a grid snake minigame whose speed rises with length. update accumulates frame time and runs
 * whole ticks; each tick applies at most one queued turn, moves the head, checks walls and body,
 * and handles eating. render first calls layout, which fixes the grid size and calls reset on the
 * first frame, then draws each segment interpolated between its previous and current cell. Until
 * that first render cols is zero and update does nothing. key starts, steers and restarts runs,
 * and save and load carry the best score.
 */
package net.bravovan.launcher.sandbox;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;

/**
 * A grid snake minigame skinned from the player: speed ramps with length, eating a ruby grows and scores,
 * and hitting a wall or yourself ends the run.
 */
final class SnakeGame implements MiniGame {
    private final Arcade arcade;
    private final SplittableRandom random = new SplittableRandom();
    private int cols, rows;
    /**
     * Grid cells as {x, y}, head at index 0 and tail last.
     */
    private List<int[]> body = new ArrayList<>();
    /** The body one step back, for sub-step segment interpolation. */
    private List<int[]> previous = new ArrayList<>();
    private int dx = 1, dy = 0;
    /** Queued turns, applied in order, one per tick. */
    private final ArrayDeque<int[]> turns = new ArrayDeque<>();
    /**
     * Seconds since the last tick; render also divides it by step() to get the interpolation
     * fraction.
     */
    private double timer;
    /**
     * Segments still owed; while positive, a tick keeps the tail instead of removing it.
     */
    private int grow;
    /**
     * Null until placeFood first succeeds; a failed placement leaves the old value in place.
     */
    private int[] food;
    private boolean started, alive = true;
    private double deadFor;
    private int score, best;
    private double t;
    private Image shirtDark;
    /**
     * Cell size in pixels and field origin, recomputed on every render; cellCenter uses the values
     * from the latest frame, including for bursts fired from tick.
     */
    private double cell, ox, oy;

    SnakeGame(Arcade arcade) {
        this.arcade = arcade;
    }

    @Override public String id() { return "snake"; }
    @Override public String music() { return "snake"; }

    /**
     * Seconds per tick. A 4-segment snake gives 0.135 - 0.0072 = 0.1278; the 0.065 floor takes
     * over from 39 segments.
     */
    private double step() {
        return Math.max(0.065, 0.135 - body.size() * 0.0018);
    }

    private void reset() {
        body = new ArrayList<>();
        int cy = rows / 2;
        // Four cells on the middle row running left from cols / 3, so with cols = 20 they are x =
        // 6, 5, 4, 3 and the head is rightmost, matching dx = 1.
        for (int i = 0; i < 4; i++) body.add(new int[]{cols / 3 - i, cy});
        // previous matches body so the first frame draws no movement.
        previous = copy(body);
        dx = 1;
        dy = 0;
        turns.clear();
        grow = 0;
        score = 0;
        alive = true;
        deadFor = 0;
        started = false;
        placeFood();
    }

    private static List<int[]> copy(List<int[]> list) {
        List<int[]> out = new ArrayList<>();
        for (int[] p : list) out.add(p.clone());
        return out;
    }

    private void placeFood() {
        // Random sampling capped at 500 tries rather than scanning for free cells, so on a nearly
        // full board food can stay where it was.
        for (int tries = 0; tries < 500; tries++) {
            int x = random.nextInt(cols), y = random.nextInt(rows);
            boolean free = true;
            for (int[] p : body) {
                if (p[0] == x && p[1] == y) {
                    free = false;
                    break;
                }
            }
            if (free) {
                food = new int[]{x, y};
                return;
            }
        }
    }

    @Override
    public void update(double dt) {
        t += dt;
        // The grid has no size until the first render has run layout.
        if (cols == 0) return;
        if (!alive) {
            deadFor += dt;
            return;
        }
        if (!started) return;
        timer += dt;
        // Several ticks can run in one long frame. step() is recomputed on each pass because
        // growth changes it, and the loop stops at death so the body freezes where it crashed.
        while (timer >= step()) {
            timer -= step();
            tick();
            if (!alive) break;
        }
    }

    private void tick() {
        if (!turns.isEmpty()) {
            int[] turn = turns.poll();
            dx = turn[0];
            dy = turn[1];
            arcade.audio.play("turn");
        }
        // Snapshot taken before moving so render can slide each segment from its old cell to its
        // new one.
        previous = copy(body);
        int[] head = body.get(0);
        int nx = head[0] + dx, ny = head[1] + dy;
        // Walls and the body end the run; the tail is skipped unless growing, since it moves away this tick.
        boolean hit = nx < 0 || ny < 0 || nx >= cols || ny >= rows;
        // Example: a length-4 snake with grow = 0 checks indices 0 to 2, so the head may enter the
        // cell the tail is leaving this same tick.
        for (int i = 0; i < body.size() - (grow > 0 ? 0 : 1) && !hit; i++) {
            if (body.get(i)[0] == nx && body.get(i)[1] == ny) hit = true;
        }
        if (hit) {
            die();
            return;
        }
        // The new head is pushed first; the tail is dropped only when no growth is owed.
        body.add(0, new int[]{nx, ny});
        if (grow > 0) grow--;
        else body.remove(body.size() - 1);
        // Keep the interpolation arrays the same shape.
        if (previous.size() > body.size()) previous.remove(previous.size() - 1);
        while (previous.size() < body.size()) previous.add(body.get(previous.size()).clone());
        // Food is checked after the move. grow += 2 means the next two ticks keep the tail, so
        // each ruby adds two segments.
        if (food != null && nx == food[0] && ny == food[1]) {
            grow += 2;
            score++;
            arcade.audio.play("eat");
            double[] c = cellCenter(nx, ny);
            arcade.burst(c[0], c[1], Color.web("#FF4A52"), 14, 0.0);
            placeFood();
        }
    }

    private void die() {
        alive = false;
        best = Math.max(best, score);
        arcade.audio.play("gameover");
        arcade.shake(10.0);
        // One burst per segment, white for the head and red for the body, standing in for the
        // snake, which render stops drawing once dead.
        for (int i = 0; i < body.size(); i++) {
            double[] c = cellCenter(body.get(i)[0], body.get(i)[1]);
            arcade.burst(c[0], c[1], i == 0 ? Color.web("#F4EFEE") : Color.web("#D7262D"), 4, 300.0);
        }
    }

    private double[] cellCenter(int x, int y) {
        return new double[]{ox + (x + 0.5) * cell, oy + (y + 0.5) * cell};
    }

    private void layout(double w, double h) {
        // Preferred cell size: 30 px on tall windows, 24 otherwise.
        double target = h >= 620 ? 30 : 24;
        if (cols == 0) {
            // The 56 and 110 px margins leave room for the title row and the frame. For 800x600:
            // cols = 744 / 24 = 31 and rows = 490 / 24 = 20.
            cols = Math.max(10, (int) ((w - 56) / target));
            rows = Math.max(8, (int) ((h - 110) / target));
            reset();
        }
        // cols and rows stay fixed after the first frame; only the cell size follows the window.
        // For 800x600: floor(min(24, 24.5)) = 24.
        cell = Math.floor(Math.min((w - 56) / cols, (h - 110) / rows));
        ox = Math.round((w - cols * cell) / 2);
        // Centres the field vertically between a 56 px top band and a 30 px bottom margin.
        oy = Math.round(56 + (h - 56 - 30 - rows * cell) / 2);
    }

    @Override
    public void render(GraphicsContext g, double w, double h, double time) {
        arcade.backdrop.draw(g, w, h, time * 14, 0, time);
        layout(w, h);
        // Field.
        g.setFill(Color.rgb(20, 14, 15, 0.82));
        g.fillRoundRect(ox - 8, oy - 8, cols * cell + 16, rows * cell + 16, 14, 14);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if ((x + y) % 2 == 0) {
                    g.setFill(Color.rgb(255, 240, 240, 0.025));
                    g.fillRect(ox + x * cell, oy + y * cell, cell, cell);
                }
            }
        }
        g.setStroke(Backdrop.mix(arcade.backdrop.background(), arcade.backdrop.accent(), 0.45));
        g.setLineWidth(2);
        g.strokeRoundRect(ox - 8, oy - 8, cols * cell + 16, rows * cell + 16, 14, 14);

        // Food — a bobbing, glowing ruby.
        if (food != null) {
            double[] c = cellCenter(food[0], food[1]);
            double bob = Math.sin(t * 4) * cell * 0.06;
            g.setFill(new RadialGradient(0, 0, c[0], c[1], cell * 1.4, false, CycleMethod.NO_CYCLE,
                new Stop(0, Color.rgb(255, 60, 70, 0.35 + 0.1 * Math.sin(t * 5))),
                new Stop(1, Color.TRANSPARENT)));
            g.fillRect(c[0] - cell * 1.5, c[1] - cell * 1.5, cell * 3, cell * 3);
            g.drawImage(Items.icon(67), c[0] - cell * 0.5, c[1] - cell * 0.5 + bob, cell, cell);
        }

        // The whole snake skinned from the player: the head wears the face (turned to movement), the body
        // alternates the shirt and a darkened copy of it, and the tail wears the pants.
        SkinRig rig = arcade.rig;
        // The darkened shirt is built once, on the first frame where a rig exists.
        if (shirtDark == null && rig != null) shirtDark = shade(rig.shirt);
        // Fraction of the current step that has elapsed, clamped to 1. It stays at 1 before the
        // start so the snake sits still.
        double a = alive && started ? Math.min(1, timer / step()) : 1;
        // Drawn from tail to head so the head ends up on top of the segment behind it.
        if (alive) for (int i = body.size() - 1; i >= 0; i--) {
            int[] now = body.get(i), before = i < previous.size() ? previous.get(i) : now;
            double x = ox + (before[0] + (now[0] - before[0]) * a) * cell;
            double y = oy + (before[1] + (now[1] - before[1]) * a) * cell;
            if (rig == null) {
                g.setFill(Color.web("#D7262D"));
                g.fillRect(x + 1, y + 1, cell - 2, cell - 2);
                continue;
            }
            if (i == 0) {
                // The face is drawn upright when moving up (dy = -1) and rotated 90 degrees
                // clockwise per quarter turn from there.
                double angle = dx == 1 ? 90 : dx == -1 ? -90 : dy == 1 ? 180 : 0;
                g.save();
                g.translate(x + cell / 2, y + cell / 2);
                g.rotate(angle);
                // Head: a small cast shadow, a light square outline, then the face rotated to the heading.
                double s = cell * 1.12;
                g.setFill(Color.rgb(0, 0, 0, 0.4));
                g.fillRect(-s / 2 + 2, -s / 2 + 3, s, s);
                g.setFill(Color.web("#F4EFEE"));
                g.fillRect(-s / 2 - 2, -s / 2 - 2, s + 4, s + 4);
                g.drawImage(rig.face, -s / 2, -s / 2, s, s);
                g.restore();
            } else {
                // The tail wears the pants; other segments alternate the shirt at even indices and
                // its darker copy at odd ones.
                Image image = i == body.size() - 1 ? rig.pants : (i % 2 == 0 ? rig.shirt : shirtDark);
                double inset = i == body.size() - 1 ? cell * 0.16 : cell * 0.08;
                // Flat segment: a shadow, a square outline in the tinted accent colour, then the skin piece.
                g.setFill(Color.rgb(0, 0, 0, 0.35));
                g.fillRect(x + inset + 2, y + inset + 3, cell - inset * 2, cell - inset * 2);
                g.setFill(Backdrop.mix(arcade.backdrop.accent(), Color.WHITE, 0.15).deriveColor(0, 1, 1, 0.9));
                g.fillRect(x + inset - 1.5, y + inset - 1.5, cell - inset * 2 + 3, cell - inset * 2 + 3);
                g.drawImage(image, x + inset, y + inset, cell - inset * 2, cell - inset * 2);
            }
        }

        arcade.label(g, "SNAKE", ox, oy - 22, 18, Color.web("#F4EFEE"), false);
        arcade.label(g, "SCORE " + score + "    BEST " + Math.max(best, score), ox + cols * cell, oy - 22, 13, Color.web("#C9B9B6"), true);

        if (!started && alive)
            arcade.banner(g, w, h, "SNAKE", "Arrow keys or WASD to start", "Eat rubies, don't bite yourself");
        else if (!alive && deadFor > 0.6)
            arcade.banner(g, w, h, "GAME OVER", "Score " + score + "  ·  Best " + best, "Space to play again");
    }

    /** A darkened copy of a skin piece, pixel by pixel. */
    private static Image shade(Image image) {
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        WritableImage out = new WritableImage(w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out.getPixelWriter().setArgb(x, y, Items.shade(image.getPixelReader().getArgb(x, y), 0.82));
        return out;
    }

    @Override
    public void key(KeyCode code, boolean down) {
        // Only presses act; releases are ignored.
        if (!down) return;
        if (!alive) {
            if (code == KeyCode.SPACE || code == KeyCode.ENTER) {
                // A short delay before restart, so a key already held at the moment of death does
                // not skip the game-over screen.
                if (deadFor > 0.5) {
                    reset();
                    arcade.audio.play("level");
                }
            }
            return;
        }
        int[] d = switch (code) {
            case LEFT, A -> new int[]{-1, 0};
            case RIGHT, D -> new int[]{1, 0};
            case UP, W -> new int[]{0, -1};
            case DOWN, S -> new int[]{0, 1};
            default -> null;
        };
        if (d == null) return;
        if (!started) {
            started = true;
            timer = 0;
            // Starting with left would drive the head into its own body. That press is turned into
            // right, which the repeat check below then drops, so the snake simply sets off
            // rightward.
            if (d[0] == -1) d = new int[]{1, 0};
        }
        // Each new turn is compared with the last queued one, not the current heading, so quick
        // double presses like up then left both count.
        int[] last = turns.isEmpty() ? new int[]{dx, dy} : turns.peekLast();
        // Ignore reversals and repeats, and buffer at most two turns.
        if ((d[0] == -last[0] && d[1] == -last[1]) || (d[0] == last[0] && d[1] == last[1]) || turns.size() >= 2) return;
        turns.add(d);
    }

    /** Poses a coiled mid-run snake with a ruby ahead of it, for the tour. */
    void tourSetup() {
        // Default grid for the tour when no render has sized it yet.
        if (cols == 0) {
            cols = 26;
            rows = 12;
        }
        body = new ArrayList<>();
        // Head first at (14, 5), heading right toward the ruby at (17, 5), with the body coiling
        // back and down.
        int[][] path = {{14, 5},
            {13, 5}, {12, 5}, {11, 5}, {10, 5},
            {10, 6}, {10, 7},
            {11, 7}, {12, 7}, {13, 7}, {14, 7}, {15, 7}, {16, 7},
            {16, 8}, {16, 9},
            {15, 9}, {14, 9}, {13, 9}};
        for (int[] p : path) body.add(p.clone());
        previous = copy(body);
        dx = 1;
        dy = 0;
        food = new int[]{17, 5};
        started = true;
        alive = true;
        score = 14;
        best = 31;
    }

    /**
     * True before a run starts, or once a death has lasted more than 4 seconds.
     */
    @Override public boolean restful() {
        return !started || (!alive && deadFor > 4);
    }

    @Override
    public void save(JsonObject out) {
        // Folds the current score in, so an unfinished run that beats the record is still saved.
        out.addProperty("snakeBest", Math.max(best, score));
    }

    @Override
    public void load(JsonObject in) {
        // Only best is restored; the score and board always start fresh.
        if (in.has("snakeBest")) best = in.get("snakeBest").getAsInt();
    }
}
