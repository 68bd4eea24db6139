/*
 * Draws an animated blocky six-part figure onto a JavaFX Canvas, posing it from an emote animation
 * and spawning drifting glyph particles at the animation's timed events. create builds the canvas
 * and an AnimationTimer that calls draw at most about every 33 ms, and only while the canvas sits
 * in a scene. draw poses the figure, lets fire spawn sprites for events passed since the previous
 * frame, renders the mesh through drawPose, then paints the sprites on top. drawPose gets
 * root-frame corners from corners and transform, turns them about the vertical axis, culls and
 * shades faces and paints them far to near. The sprite list and the one-element fired array are
 * per-canvas state carried between frames.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import net.bravovan.launcher.data.EmoteCatalog;

/**
 * Pure-JavaFX 3D emote figure, drawn on a {@link Canvas} with no OpenGL, Swing
 * or native dependencies.
 *
 * <p>Faces are painted with a painter's-algorithm sort on flat-shaded,
 * back-face-culled quads. Per-canvas redraw is skipped while the global
 * scrolling flag is set or the canvas is not visible.
 */
public final class EmoteFigureFx {

    private EmoteFigureFx() {
    }

    /**
     * Pause added after a non-looping animation before it replays; the figure holds the REST pose
     * during it.
     */
    private static final double REST_SECONDS = 0.9;
    private static final Random RANDOM = new Random();

    /** Box origin and size in px. Index: HEAD, BODY, RARM, LARM, RLEG, LLEG. */
    private static final float[][] BOXES = {
        {-4, -8, -4, 8, 8, 8},
        {-4, 0, -2, 8, 12, 4},
        {-3, -2, -2, 4, 12, 4},
        {-1, -2, -2, 4, 12, 4},
        {-2, 0, -2, 4, 12, 4},
        {-2, 0, -2, 4, 12, 4},
    };

    /**
     * Corner indices per face: bit 2 = +x, bit 1 = +y (down), bit 0 = +z.
     */
    private static final int[][] FACES = {
        {0, 1, 3, 2}, {4, 5, 7, 6}, // west, east
        {0, 1, 5, 4}, {2, 3, 7, 6}, // top, bottom
        {0, 2, 6, 4}, {1, 3, 7, 5}, // north, south
    };

    /** Idle pose: 6 parts x (pivot xyz, rot xyz). */
    static final float[] REST = {
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        -5, 2, 0, 0, 0, 0,
        5, 2, 0, 0, 0, 0,
        -1.9f, 12, 0, 0, 0, 0,
        1.9f, 12, 0, 0, 0, 0,
    };

    /**
     * Build one emote avatar canvas. Animation runs on an {@link AnimationTimer}
     * for as long as the node is in a scene.
     */
    public static Canvas create(EmoteCatalog.EmoteType type, double width, double height) {
        Canvas canvas = new Canvas(width, height);
        Color accent = Color.web(type.accent());
        // One-element array so the load callback can store the animation that later frames read;
        // until then draw receives null and shows the loading arc.
        EmoteCatalog.Animation[] animation = {EmoteCatalog.ready(type)};
        if (animation[0] == null) {
            EmoteCatalog.load(type, a -> animation[0] = a);
        }
        List<Sprite> sprites = new ArrayList<>();
        long start = System.nanoTime();
        // Time of the last event scan; -1 means none yet, so an event at time 0 still passes the
        // strict at > from test on the first frame.
        double[] fired = {-1};
        AnimationTimer timer =
            new AnimationTimer() {
                private long last;

                @Override
                public void handle(long now) {
                    // 33,000,000 ns caps drawing near 30 fps; skipped frames leave last unchanged,
                    // and last starts at 0 so the first call draws.
                    if (now - last < 33_000_000L || RenderGate.scrolling()
                        || !RenderGate.visible(canvas)) {
                        return;
                    }
                    last = now;
                    draw(canvas, animation[0], accent, (now - start) / 1e9, sprites, fired);
                }
            };
        // Timer runs only while the canvas is attached to a scene and stops when it is removed.
        canvas.sceneProperty()
            .addListener(
                (obs, oldScene, newScene) -> {
                    if (newScene == null) {
                        timer.stop();
                    } else {
                        timer.start();
                    }
                });
        // First frame immediately
        draw(canvas, animation[0], accent, 0, sprites, fired);
        return canvas;
    }

    private static void draw(
        Canvas canvas,
        EmoteCatalog.Animation animation,
        Color accent,
        double t,
        List<Sprite> sprites,
        double[] fired) {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        g.clearRect(0, 0, w, h);

        // Units-to-pixels factor fitted to both dimensions; e.g. a 120x160 canvas gives
        // min(148/40, 120/30) = 3.7.
        double scale = Math.min((h - 12) / 40.0, w / 30.0);
        double cx = w / 2;
        double footY = h - 6;
        // Cloned so animation.pose writes into a copy and REST stays unchanged for later frames.
        float[] pose = REST.clone();
        if (animation != null) {
            // E.g. a non-looping 2 s animation gives a 2.9 s cycle; at t = 2.5 local exceeds the
            // duration, so the REST pose is kept.
            double cycle = animation.duration() + (animation.loop() ? 0 : REST_SECONDS);
            double local = t % cycle;
            if (local <= animation.duration()) {
                // pose takes a frame position, so local seconds are multiplied by fps.
                animation.pose(local * animation.fps(), pose);
            }
            // Runs during the rest pause too, so event times are counted against the same cycle
            // length.
            fire(animation, t, cycle, pose, cx, footY, scale, sprites, fired);
        }

        // Idle yaw turns the figure toward the camera (~28 deg)
        drawPose(g, pose, cx, footY, scale, Math.toRadians(28 + Math.sin(t * 0.6) * 12), accent);

        // Sprites: drift + fade, drawn over the figure
        long now = System.nanoTime();
        // Sprite ages use nanoTime rather than t; expired ones are dropped before drawing.
        sprites.removeIf(s -> (now - s.born) / 1e9 > s.life);
        g.setTextAlign(TextAlignment.CENTER);
        g.setFont(Font.font("System", FontWeight.BOLD, Math.max(9, scale * 3.2)));
        for (Sprite s : sprites) {
            double age = (now - s.born) / 1e9;
            // Opacity falls linearly from 1 to 0 over the sprite's life.
            g.setGlobalAlpha(Math.max(0, 1 - age / s.life));
            g.setFill(s.color);
            g.fillText(s.glyph, s.x + s.vx * age, s.y + s.vy * age);
        }
        // GraphicsContext state persists across frames, so alpha is reset for the next clear and
        // mesh.
        g.setGlobalAlpha(1);

        // While no animation is loaded, a 260-degree arc above the figure turns once per second as
        // a spinner.
        if (animation == null) {
            g.setStroke(Color.rgb(255, 255, 255, 0.7));
            g.setLineWidth(1.5);
            g.strokeArc(
                cx - 5,
                footY - 38 * scale,
                10,
                10,
                -(t * 360) % 360,
                260,
                ArcType.OPEN);
        }
    }

    /**
     * Render the six-part mesh with a painter's sort, flat-shaded by one
     * directional light.
     */
    static void drawPose(GraphicsContext g, float[] pose, double cx, double footY, double scale,
        double yaw, Color accent) {
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        Color skin = Color.web("#e3b08e");
        Color pants = Color.web("#3d3f86");
        // Ordered like BOXES: head, body (accent), right arm, left arm, right leg, left leg.
        Color[] colors = {skin, accent, skin, skin, pants, pants};
        record Face(double depth, double[] xs, double[] ys, Color color) {
        }
        List<Face> faces = new ArrayList<>();
        for (int part = 0; part < 6; part++) {
            double[][] c = corners(pose, part);
            // Yaw about vertical
            for (double[] p : c) {
                // Rotation about the y axis by yaw, applied to every corner of the part.
                double x = p[0];
                double z = p[2];
                p[0] = x * cos + z * sin;
                p[2] = -x * sin + z * cos;
            }
            // Box center to give every face a consistent outward reference
            double mx = 0, my = 0, mz = 0;
            for (double[] p : c) {
                // Average of the eight corners, the box center.
                mx += p[0] / 8;
                my += p[1] / 8;
                mz += p[2] / 8;
            }
            for (int[] f : FACES) {
                double[] a = c[f[0]];
                double[] b = c[f[1]];
                double[] d = c[f[3]];
                // FACES lists each face as a cycle, so f[1] and f[3] are neighbours of f[0] and
                // f[2] is opposite it.
                double[] e = c[f[2]]; // diagonal vertex
                double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
                double vx = d[0] - a[0], vy = d[1] - a[1], vz = d[2] - a[2];
                // Cross product of the two edges from a gives the face normal.
                double nx = uy * vz - uz * vy;
                double ny = uz * vx - ux * vz;
                double nz = ux * vy - uy * vx;
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Zero-length normal means a collapsed face; skipping it avoids dividing by zero
                // below.
                if (len < 1e-6) {
                    continue;
                }
                nx /= len;
                ny /= len;
                nz /= len;
                // Vector from box center to face center; flipping the normal when it points inward
                // makes orientation independent of corner winding.
                double fx = (a[0] + e[0]) / 2 - mx;
                double fy = (a[1] + e[1]) / 2 - my;
                double fz = (a[2] + e[2]) / 2 - mz;
                if (nx * fx + ny * fy + nz * fz < 0) {
                    nx = -nx;
                    ny = -ny;
                    nz = -nz;
                }
                // Faces whose normal points toward +z face away from the viewer and are culled;
                // the small margin keeps faces that are nearly edge-on.
                if (nz > 0.02) {
                    continue;
                }
                // Brightness runs from 0.55 to 1.0 by the normal's dot with a fixed light
                // direction; e.g. a face with nz = -1 gets 0.55 + 0.45 * 0.65 ≈ 0.84.
                double light = 0.55 + 0.45 * Math.max(0, -0.45 * nx - 0.6 * ny - 0.65 * nz);
                double[] xs = new double[4];
                double[] ys = new double[4];
                double depth = 0;
                for (int k = 0; k < 4; k++) {
                    double[] p = c[f[k]];
                    xs[k] = cx + p[0] * scale;
                    // Orthographic projection that drops z; root y = 24, the sole of the legs
                    // (pivot 12 plus length 12), lands on footY.
                    ys[k] = footY + (p[1] - 24) * scale;
                    depth += p[2];
                }
                Color base = colors[part];
                faces.add(
                    new Face(depth / 4, xs, ys, base.deriveColor(0, 1, light, 1)));
            }
        }
        // Descending mean z paints the farthest faces first so nearer ones cover them.
        faces.sort(Comparator.comparingDouble(f -> -f.depth));
        for (Face f : faces) {
            g.setFill(f.color);
            g.fillPolygon(f.xs, f.ys, 4);
            g.setStroke(f.color);
            // Each face is outlined in its own color so anti-aliased edges of neighbouring quads
            // leave no visible seams.
            g.setLineWidth(0.6);
            g.strokePolygon(f.xs, f.ys, 4);
        }
    }

    /** Eight corners of one part in the root frame. */
    static double[][] corners(float[] pose, int part) {
        float[] b = BOXES[part];
        double[][] out = new double[8][];
        int k = 0;
        // Corner index k = i*4 + j*2 + l matches the bit layout FACES relies on.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int l = 0; l < 2; l++) {
                    // Each corner is the box origin plus size times 0 or 1 per axis, then taken
                    // into the root frame.
                    out[k++] = transform(pose, part, b[0] + b[3] * i, b[1] + b[4] * j, b[2] + b[5] * l);
                }
            }
        }
        return out;
    }

    /** Part-local point to root frame: Rx, then Ry, then Rz + pivot. */
    static double[] transform(float[] pose, int part, double lx, double ly, double lz) {
        // Six floats per part: pivot xyz, then rotations about x, y and z in radians.
        int o = part * 6;
        double cx = Math.cos(pose[o + 3]);
        double sx = Math.sin(pose[o + 3]);
        // Rotation about x.
        double y1 = ly * cx - lz * sx;
        double z1 = ly * sx + lz * cx;
        double x1 = lx;
        double cy = Math.cos(pose[o + 4]);
        double sy = Math.sin(pose[o + 4]);
        // Rotation about y.
        double x2 = x1 * cy + z1 * sy;
        double z2 = -x1 * sy + z1 * cy;
        double cz = Math.cos(pose[o + 5]);
        double sz = Math.sin(pose[o + 5]);
        // Rotation about z, then translation by the pivot.
        return new double[] {
            x2 * cz - y1 * sz + pose[o],
            x2 * sz + y1 * cz + pose[o + 1],
            z2 + pose[o + 2]
        };
    }

    /**
     * World anchor of an attach point; {@code chest} and unknown names map to
     * the body's chest point.
     */
    static double[] anchor(float[] pose, String at) {
        // Null is treated as chest.
        return switch (at == null ? "chest" : at) {
            case "chest" -> transform(pose, 1, 0, 4, 0);
            case "head" -> transform(pose, 0, 0, -10, 0);
            case "ring" -> transform(pose, 1, 0, 10, 0);
            case "rhand" -> transform(pose, 2, -1, 10, 0);
            case "lhand" -> transform(pose, 3, 1, 10, 0);
            // Feet: midpoint of the two leg pivots (offsets 24 and 30 are the right and left leg
            // pivot x) at y = 23, ignoring leg rotation.
            case "feet" -> new double[] {(pose[24] + pose[30]) / 2, 23, (pose[26] + pose[32]) / 2};
            default -> transform(pose, 1, 0, 4, 0); // unknown names: chest
        };
    }

    // Single-codepoint glyphs only; color comes from the event.
    static Object[] glyph(EmoteCatalog.Event e) {
        // Null particle is drawn as a glow dot.
        String shape = e.particle() == null ? "glow" : e.particle();
        String g = switch (shape) {
            case "heart" -> "\u2764";
            case "sparkle" -> "\u2726";
            case "star" -> "\u2727";
            case "candy" -> "\u271A";
            case "snowflake" -> "\u2744";
            case "bat" -> "\u1D25";
            case "ghost" -> "\u2601";
            case "z" -> "Z";
            case "smoke", "glow" -> "\u25CF";
            case "bubble", "ring" -> "\u25CB";
            case "drop" -> "\u2022";
            case "anger" -> "\u2716";
            case "flame" -> "\u25B2";
            case "square" -> "\u25A0";
            case "note" -> "\u266A";
            case "notes" -> "\u266B";
            case "skull" -> "\u2620";
            case "bolt" -> "\u26A1";
            // Fallback: a one-character shape is drawn as is, otherwise the first char of the
            // event text, otherwise a star.
            default -> shape.length() == 1
                ? shape // a literal single-character glyph
                : (e.text() != null && !e.text().isBlank() ? e.text().substring(0, 1) : "\u2727");
        };
        Color c;
        // Null or "rainbow" picks a random hue on each call, so sprites from one burst get
        // different colors.
        if (e.color() == null || "rainbow".equals(e.color())) {
            c = Color.hsb(RANDOM.nextDouble() * 360, 0.6, 1.0);
        } else {
            try {
                c = Color.web(e.color());
            } catch (IllegalArgumentException ex) {
                c = Color.WHITE;
            }
        }
        // Pair of glyph String and Color, unpacked by cast in fire.
        return new Object[] {g, c};
    }

    /**
     * Normalize an event's attach name to the concrete anchor the rig
     * understands; {@code @}-symbolic and null names fall back to the chest.
     */
    static String anchorOf(String at) {
        // E.g. "ground" becomes "feet", "above" becomes "head", "rhand" passes through, while null
        // and "@x" fall to "chest".
        if (at != null && !at.startsWith("@")) {
            return switch (at) {
                case "ground", "front" -> "feet";
                case "above" -> "head";
                default -> at; // a concrete anchor
            };
        }
        return "chest";
    }

    private static void fire(
        EmoteCatalog.Animation animation,
        double t,
        double cycle,
        float[] pose,
        double cx,
        double footY,
        double scale,
        List<Sprite> sprites,
        double[] fired) {
        double from = fired[0];
        fired[0] = t;
        // Scans the window (from, t] across cycle boundaries; e.g. cycle 2.9, from 2.8, t 2.93
        // gives k = 0..1, and an event at 0.01 fires via k = 1 at 2.91.
        int first = (int) Math.floor(Math.max(0, from) / cycle);
        int last = (int) Math.floor(t / cycle);
        for (int k = first; k <= last; k++) {
            for (EmoteCatalog.Event e : animation.events()) {
                double at = k * cycle + e.t();
                // Strict lower bound keeps an event on the window edge from firing in two frames;
                // events without a particle spawn nothing.
                if (e.particle() == null || at <= from || at > t) {
                    continue;
                }
                double[] p = anchor(pose, anchorOf(e.at()));
                double ax = cx + p[0] * scale;
                double ay = footY + (p[1] - 24) * scale;
                // Sprites per event are count/3 clamped to 1..6; e.g. count 10 gives 3, count 0
                // gives 1.
                int n = Math.min(6, Math.max(1, e.count() / 3));
                for (int i = 0; i < n; i++) {
                    Object[] look = glyph(e);
                    // Scatter width in pixels grows with the event's spread and scale, with a
                    // floor of 2.
                    double spread = Math.max(2, e.spread() * 16 * scale);
                    sprites.add(
                        new Sprite(
                            (String) look[0],
                            (Color) look[1],
                            ax + (RANDOM.nextDouble() - 0.5) * spread,
                            ay + (RANDOM.nextDouble() - 0.5) * spread,
                            (RANDOM.nextDouble() - 0.5) * 10,
                            -12 - e.up() * 60 - RANDOM.nextDouble() * 8,
                            System.nanoTime(),
                            0.9 + RANDOM.nextDouble() * 0.5));
                }
            }
        }
        // Sprites are appended at the end, so trimming the front keeps the newest 40.
        if (sprites.size() > 40) {
            sprites.subList(0, sprites.size() - 40).clear();
        }
    }

    /**
     * x and y are spawn pixels, vx and vy drift in pixels per second (negative vy rises), born is
     * nanoTime and life is 0.9 to 1.4 seconds.
     */
    private record Sprite(String glyph, Color color, double x, double y, double vx, double vy,
        long born, double life) {
    }
}
