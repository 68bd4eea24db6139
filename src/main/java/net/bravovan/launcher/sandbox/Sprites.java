package net.bravovan.launcher.sandbox;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.ArcType;

/**
 * Mob, boss and projectile sprites, drawn onto the shared Canvas from pre-rendered frames
 * ({@link MobArt}, {@link BossArt}) plus procedural glows, flames and details.
 */
final class Sprites {
    private Sprites() {}

    /** Draws a logical pixel rectangle, scaled by the sprite size unit. */
    private static void px(GraphicsContext g, double x, double y, double w, double h, double s) {
        // The origin is rounded but the size is rounded up, so neighbouring logical pixels overlap
        // instead of leaving hairline gaps. With s = 2.5, x = 1 covers canvas 3..6 and x = 2
        // covers 5..8.
        g.fillRect(Math.round(x * s), Math.round(y * s), Math.ceil(w * s), Math.ceil(h * s));
    }

    /** A soft radial light that fades from the given color to transparent. */
    static void glow(GraphicsContext g, double cx, double cy, double r, Color color) {
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
        // Proportional is false, so the centre and radius are in canvas units. NO_CYCLE pads with
        // the last stop, so the square's corners outside the radius stay transparent.
        g.setFill(new RadialGradient(0, 0, cx, cy, r, false, CycleMethod.NO_CYCLE,
                new Stop(0, color), new Stop(1, Color.TRANSPARENT)));
        g.fillRect(cx - r, cy - r, r * 2, r * 2);
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
    }

    /** Draws one mob centered at (cx, cy) where cy is the feet position. */
    static void mob(GraphicsContext g, Actors.Mob m, double cx, double cy, double s, double t) {
        boolean hurtFlash = m.hurt > 0.0;

        // This save is matched by exactly one restore in every switch branch below, so a new case
        // must restore before returning.
        g.save();
        // Translating to rounded feet coordinates keeps the sprite on the pixel grid. Every body
        // routine then draws with the feet at y = 0, and the mirror below flips all of them for
        // facing < 0.
        g.translate(Math.round(cx), Math.round(cy));
        if (m.facing < 0) g.scale(-1, 1);

        g.setFill(Color.rgb(0, 0, 0, 0.25));
        // The shadow is drawn before any body so the body covers it. It is halfW * 16 logical
        // pixels to each side of the feet and 3 pixels tall.
        g.fillOval(-m.halfW() * 16 * s, -1.5 * s, m.halfW() * 32 * s, 3 * s);

        switch (m.kind) {
            case 22 -> { herald(g, m, s, hurtFlash, t); g.restore(); return; }
            case 21 -> { golem(g, m, s, hurtFlash, t); g.restore(); return; }
            case 20 -> { warden(g, m, s, hurtFlash, t); g.restore(); return; }
            case 15 -> { crystal(g, m, s, hurtFlash, t); g.restore(); return; }
            // Everything else uses the pre-rendered art.
            default -> { art(g, m, s, hurtFlash, t); g.restore(); return; }
        }
    }

    /** Draws a mob from its pre-rendered {@link MobArt} frames, with an emissive glow for some kinds,
     *  a small bob for others and a cached white copy for the hurt flash. */
    private static void art(GraphicsContext g, Actors.Mob m, double s, boolean hurtFlash, double t) {
        // Simple frame picks from counters the sim already keeps.
        int frame;
        switch (m.kind) {
            // Airborne uses frame 2. On the ground, frame 0 is used while timer < 0.3 and frame 1
            // after that.
            case 0, 9, 10 -> frame = !m.onGround ? 2 : (m.timer < 0.3 ? 0 : 1);
            case 2 -> frame = Math.abs(m.vx) > 0.3 ? (int) (m.anim * 12) % 2 : 0;
            case 4, 5, 7, 13, 14 ->
                    frame = Math.abs(m.vx) > 0.3 ? 1 + (int) (m.anim * 7) % 2 : 0;
            case 11 -> frame = (int) (m.anim * 2.5) % 2;
            case 12 -> frame = (Math.abs(m.vx) > 0.2 ? 1 + (int) (m.anim * 6) % 2 : 0)
                    + Math.floorMod(m.id, 3) * 10; // per-instance variant
            default -> frame = (int) (m.anim * 9) % 2;
        }
        // Emissive halos drawn behind the sprite.
        switch (m.kind) {
            case 3 -> glow(g, 0, -12 * s, 16 * s, Color.rgb(160, 220, 255, 0.35));
            case 6, 9 -> glow(g, 0, -10 * s, 18 * s, Color.rgb(255, 120, 40, 0.28));
            case 7, 8 -> glow(g, 0, -14 * s, 20 * s, Color.rgb(150, 90, 255, 0.32));
            // The alpha flickers between 0.30 and 0.40.
            case 11 -> glow(g, 7 * s, -14 * s, 26 * s, Color.rgb(255, 190, 110, 0.35 + 0.05 * Math.sin(t * 6)));
            default -> {}
        }
        Image img = MobArt.frame(m.kind, frame, false);
        double dw = img.getWidth() * s, dh = img.getHeight() * s;
        // Hovering kinds bob around their altitude instead of sitting rigid in the air.
        double bob = (m.kind == 1 || m.kind == 3 || m.kind == 6 || m.kind == 8)
                ? -Math.round(Math.sin(m.anim * 4) * 1.5) * s : 0;
        // This is reset at the end of the method whether or not the flash is drawn.
        if (m.kind == 7 && m.tele > 0) g.setGlobalAlpha(0.4);
        // Horizontally centred, with the image's bottom edge on the feet line.
        g.drawImage(img, Math.round(-dw / 2), Math.round(-dh + bob), dw, dh);
        if (hurtFlash) {
            // White flash: the cached white copy of the same frame drawn over it.
            g.setGlobalAlpha(0.85);
            g.drawImage(MobArt.frame(m.kind, frame, true), Math.round(-dw / 2), Math.round(-dh + bob), dw, dh);
        }
        g.setGlobalAlpha(1);
    }

    /**
     * The crystal: a cluster of stacked diamond shards under a pulsing violet glow.
     */
    private static void crystal(GraphicsContext g, Actors.Mob m, double s, boolean hurtFlash, double t) {
        // Adding m.id offsets the phase so crystals do not pulse in unison.
        glow(g, 0, -10 * s, 22 * s, Color.rgb(160, 110, 255, 0.4 + 0.15 * Math.sin(t * 5 + m.id)));
        // Tall central shard flanked by two shorter ones: a crude but readable cluster.
        double[][] shards = { {0, 22, 4}, {-4, 14, 3}, {4, 16, 3} };
        for (double[] sh : shards) {
            double h = sh[1], w = sh[2];
            for (int y = 0; y < h; y++) {
                // The half-width is 0 at the base and equals w at 55% of the height. For h = 22,
                // row 0 is a single column, and the top row has half ≈ 1.06, which rounds up to
                // span x = -2..2.
                double half = w * (1 - Math.abs(y - h * 0.55) / (h * 0.55)); // widest near the middle
                for (int x = (int) -Math.ceil(half); x <= (int) Math.ceil(half); x++) {
                    // The left side is lightest and the right darkest. The mirror for facing flips
                    // this along with the shape.
                    Color c = hurtFlash ? Color.WHITE
                            : (x < 0 ? Color.web("#EADCFF") : (x == 0 ? Color.web("#B48CFF") : Color.web("#6E3FD0")));
                    g.setFill(c);
                    // y is negated so shards grow upward, and they start 2 pixels above the feet
                    // line.
                    g.fillRect(Math.round((sh[0] + x) * s), Math.round((-y - 2) * s), Math.ceil(s), Math.ceil(s));
                }
            }
        }
        // The seam ignores hurtFlash, so it stays visible during the flash.
        g.setFill(Color.web("#FFFFFF"));
        g.fillRect(Math.round(-1 * s), Math.round(-16 * s), 1 * s, 2 * s); // inner light seam
    }

    /** A pixel rectangle with a dark outline, a top/left highlight, a bottom/right shade and a dotted texture. */
    private static void box(GraphicsContext g, double x, double y, double w, double h, double s) {
        // The current fill is the base colour. A non-Color fill, such as a gradient left by glow,
        // falls back to gray.
        Color c = g.getFill() instanceof Color col ? col : Color.GRAY;
        g.setFill(c.deriveColor(0, 1, 0.35, 1));
        // The outline is one pixel larger on every side, drawn first at 35% brightness so the body
        // covers all but its rim.
        g.fillRect(Math.round((x - 1) * s), Math.round((y - 1) * s), Math.ceil((w + 2) * s), Math.ceil((h + 2) * s));
        g.setFill(c);
        g.fillRect(Math.round(x * s), Math.round(y * s), Math.ceil(w * s), Math.ceil(h * s));
        g.setFill(c.deriveColor(0, 0.9, 1.3, 1));
        g.fillRect(Math.round(x * s), Math.round(y * s), Math.ceil(w * s), Math.ceil(s));
        g.fillRect(Math.round(x * s), Math.round(y * s), Math.ceil(s), Math.ceil(h * s));
        g.setFill(c.deriveColor(0, 1, 0.7, 1));
        g.fillRect(Math.round(x * s), Math.round((y + h - 1) * s), Math.ceil(w * s), Math.ceil(s));
        g.fillRect(Math.round((x + w - 1) * s), Math.round(y * s), Math.ceil(s), Math.ceil(h * s));
        g.setFill(c.deriveColor(0, 1, 0.85, 1));
        // Texture dots fall every 3 rows and every 4 columns, shifted one column on odd rows, and
        // stay off the border pixels.
        for (int j = 2; j < h - 1; j += 3)
            for (int i = 2 + (j % 2); i < w - 1; i += 4) g.fillRect(Math.round((x + i) * s), Math.round((y + j) * s), Math.ceil(s), Math.ceil(s));
        // Leaves the base colour as the fill, as the caller set it.
        g.setFill(c);
    }

    /**
     * During the hurt flash every part drawn through this helper becomes pure white.
     */
    private static Color c(String hex, boolean hurt) { return hurt ? Color.WHITE : Color.web(hex); }

    private static void slime(GraphicsContext g, Actors.Mob m, double s, boolean hurt, double t) {
        // Squash on landing, stretch while airborne.
        double squash = m.onGround ? 1.0 - Math.max(0, 0.3 - m.timer) * 0.6 : 1.12;
        String base = m.kind == 9 ? "#E0501E" : m.kind == 10 ? "#CFC6B2" : "#B3232B";
        String light = m.kind == 9 ? "#FFC27A" : m.kind == 10 ? "#F4EBDA" : "#FF787D";
        double wMul = m.kind == 9 ? 1.15 : 1.0;
        double hMul = m.kind == 9 ? 1.10 : 1.0;
        // With squash 0.82, w ≈ 15.5 and h ≈ 9.0. With squash 1.12, w ≈ 13.2 and h ≈ 12.3.
        double w = (14.0 / Math.sqrt(squash)) * wMul, h = (11.0 * squash) * hMul;
        g.setFill(c(base, hurt));
        px(g, -w / 2 + 2, -h, w - 4, h, s);
        // Two overlapping rectangles cut the corners off, giving a rounded blob.
        px(g, -w / 2, -h + 2, w, h - 2, s);
        g.setFill(c(light, hurt));
        px(g, -w / 2 + 2, -h + 2, 3, 2, s); // shine
        g.setFill(Color.web("#2A0A0D"));
        px(g, -2, -h * 0.55, 2, 2, s);
        px(g, 2, -h * 0.55, 2, 2, s);
        if (m.kind == 9 && !hurt) {
            g.setFill(Color.web("#FFE08A"));
            px(g, -3, -h * 0.25, 1, 1, s); px(g, 3, -h * 0.35, 1, 1, s); // embers
            glow(g, 0, -h * s / 2, 14 * s, Color.rgb(255, 120, 40, 0.25)); // soft ember light
        }
        if (m.kind == 10 && !hurt) {
            // An embedded bone.
            g.setFill(Color.web("#8A7E68"));
            px(g, -2, -h * 0.4, 4, 3, s);
        }
    }

    private static void flyer(GraphicsContext g, Actors.Mob m, double s, boolean hurt, double t) {
        // The wings flip every 0.1 units of anim.
        boolean wingsUp = (int) (m.anim * 10) % 2 == 0;
        String body = m.kind == 1 ? "#2E2233" : m.kind == 3 ? "#9CD4F0" : "#3A1E6A";
        String wing = m.kind == 1 ? "#4A3550" : m.kind == 3 ? "#E4F4FF" : "#8A5AE0";
        if (m.kind != 1 && !hurt) { // faint self-light for every kind but the first
            glow(g, 0, -9 * s, 12 * s,
                    m.kind == 3 ? Color.rgb(160, 220, 255, 0.35) : Color.rgb(150, 90, 255, 0.4));
        }
        // Wings.
        g.setFill(c(wing, hurt));
        double wy = wingsUp ? -12 : -7;
        px(g, -8, wy, 5, 2, s);
        px(g, -6, wingsUp ? -10 : -9, 3, 2, s);
        px(g, 3, wy, 5, 2, s);
        px(g, 3, wingsUp ? -10 : -9, 3, 2, s);
        // Body + eyes.
        g.setFill(c(body, hurt));
        px(g, -3, -11, 6, 6, s);
        if (m.kind == 1) {
            px(g, -3, -12, 1, 1, s); px(g, 2, -12, 1, 1, s); // ears
        } else {
            px(g, -2, -5, 4, 2, s); // tail
            px(g, -1, -3 + Math.sin(t * 8), 2, 2, s);
        }
        g.setFill(Color.web(m.kind == 3 ? "#1E3442" : "#FF4A52"));
        px(g, -2, -9, 1, 1, s); px(g, 1, -9, 1, 1, s);
    }

    private static void imp(GraphicsContext g, Actors.Mob m, double s, boolean hurt, double t) {
        boolean flap = (int) (m.anim * 8) % 2 == 0;
        // A faint self-glow.
        if (!hurt) glow(g, 0, -12 * s, 14 * s, Color.rgb(255, 120, 40, 0.30));
        // Wings.
        g.setFill(c("#5A1E10", hurt));
        px(g, -9, flap ? -16 : -12, 5, 3, s); px(g, 4, flap ? -16 : -12, 5, 3, s);
        // Body + head.
        g.setFill(c("#C8401A", hurt));
        px(g, -3, -17, 6, 6, s); px(g, -2, -11, 4, 6, s);
        g.setFill(c("#3A140A", hurt));
        px(g, -3, -19, 1, 2, s); px(g, 2, -19, 1, 2, s); // horns
        px(g, 0, -5, 1, 3 + Math.sin(t * 6), s);         // tail
        g.setFill(Color.web("#FFE08A"));
        px(g, -2, -15, 1, 1, s); px(g, 1, -15, 1, 1, s); // eyes
    }

    private static void scuttler(GraphicsContext g, Actors.Mob m, double s, boolean hurt, double t) {
        // A flat, low scuttle: body close to the ground, legs animating, antennae twitching.
        double leg = Math.sin(m.anim * 18) * (Math.abs(m.vx) > 0.5 ? 1 : 0);
        g.setFill(c("#6E5630", hurt));
        for (int i = 0; i < 3; i++) {
            px(g, -7 + i * 4, -3 + (i % 2 == 0 ? leg : -leg), 1, 3, s);       // left legs
            px(g, -6 + i * 4, -3 + (i % 2 == 0 ? -leg : leg), 1, 3, s);       // right legs
        }
        g.setFill(c("#C9A46A", hurt));
        px(g, -8, -7, 14, 4, s); px(g, -6, -8, 10, 1, s);                      // carapace
        g.setFill(c("#8E6A3E", hurt));
        px(g, -10, -11, 3, 2, s);
        px(g, -11, -13, 2, 2, s);                                              // antennae tips
        px(g, -9, -13 - Math.abs(leg), 2, 2, s);
        g.setFill(c("#E8C88A", hurt));
        px(g, 6, -9, 3, 3, s); px(g, 8, -8, 2, 2, s);                          // pincers
        g.setFill(Color.web("#1A1010"));
        px(g, 4, -7, 1, 1, s);
    }

    private static void humanoid(GraphicsContext g, Actors.Mob m, double s, boolean hurt, double t) {
        // Swing phase from horizontal speed.
        double swing = Math.sin(m.anim * 9) * 25 * Math.min(1.0, Math.abs(m.vx) / 2.0);
        String skin, cloth;
        if (m.kind == 4) {
            skin = "#6E8A5A"; cloth = "#3A3540";
        } else if (m.kind == 5) {
            skin = "#E8DEC8"; cloth = "#8A7E68";
        } else {
            skin = "#2A1450"; cloth = "#120A20";
        }
        if (m.kind == 7) { // fades in and out
            // This alpha persists through all limbs and is reset to 1 at the end of the method.
            g.setGlobalAlpha(m.tele > 0 ? 0.4 : 0.92);
            if (!hurt) glow(g, 0, -20 * s, 22 * s, Color.rgb(120, 70, 255, 0.30));
        }
        // Far leg and arm.
        limb(g, -1, -12, 3, 12, -swing, cloth, hurt, s);
        limb(g, -1, -22, 3, 11, swing * 0.8, skin, hurt, s);
        // Torso.
        g.setFill(c(cloth, hurt));
        px(g, -2, -24, 5, 12, s);
        // Head.
        g.setFill(c(skin, hurt));
        px(g, -3, -31, 7, 7, s);
        // Near leg (drawn over the torso).
        limb(g, -1, -12, 3, 12, swing, cloth, hurt, s);
        if (m.kind == 5) { // wrap lines + arc
            g.setFill(c("#8A7E68", hurt));
            px(g, -1, -20, 4, 1, s);
            px(g, -1, -18, 4, 1, s);
            g.setStroke(Color.web("#8A5A3A"));
            g.setLineWidth(s);
            g.strokeArc(1 * s, -26 * s, 7 * s, 12 * s, -80, 160, ArcType.OPEN);
        }
        // Kind 4 holds its near arm raised an extra 70 degrees.
        limb(g, -1, -22, 3, 11, -swing * 0.8 - (m.kind == 4 ? 70 : 0), skin, hurt, s);
        // Eyes — one slightly lit accent color.
        g.setFill(Color.web(m.kind == 7 ? "#C9A8FF" : (m.kind == 5 ? "#1A1010" : "#E0333A")));
        px(g, 1, -29, 2, 1, s);
        if (m.kind != 5) px(g, -2, -29, 1, 1, s);
        g.setGlobalAlpha(1);
    }

    private static void limb(GraphicsContext g, double px0, double py0, double w, double h, double angleDeg,
                             String color, boolean hurt, double s) {
        g.save();
        // The pivot is the top centre of the limb. The rect starts one pixel above it so the joint
        // overlaps the torso.
        g.translate((px0 + w / 2) * s, (py0 + 1) * s);
        g.rotate(angleDeg);
        g.setFill(c(color, hurt));
        g.fillRect(-w / 2 * s, -1 * s, w * s, h * s);
        g.restore();
    }

    /**
     * No hurt parameter, so the trader never flashes white.
     */
    private static void trader(GraphicsContext g, Actors.Mob m, double s, double t) {
        glow(g, 7 * s, -14 * s, 26 * s, Color.rgb(255, 190, 110, 0.35 + 0.05 * Math.sin(t * 6)));
        // A cloaked wanderer with a lantern.
        g.setFill(Color.web("#3A2A20"));
        px(g, -5, -26, 10, 26, s);                 // cloak
        px(g, -6, -10, 12, 10, s);
        g.setFill(Color.web("#5A3E2A"));
        px(g, -4, -32, 8, 7, s);                   // hood
        px(g, -5, -30, 10, 4, s);
        g.setFill(Color.web("#1A1010"));
        px(g, -3, -28, 6, 3, s);                   // shadowed face
        g.setFill(Color.web("#FFD27A"));
        px(g, 1, -27, 1, 1, s);
        g.setFill(Color.web("#C9A46A"));
        px(g, -7, -18, 5, 7, s);
        g.setFill(Color.web("#E6D6B4"));
        px(g, -7, -20, 4, 2, s);
        g.setFill(Color.web("#8A8590"));
        px(g, 6, -21, 1, 6, s);
        g.setFill(Color.web("#FFC04A"));           // lantern
        px(g, 5, -15, 3, 4, s);
        g.setFill(Color.web("#FFE9B0"));
        px(g, 6, -14, 1, 2, s);
    }

    /**
     * Draws a pre-rendered sprite. The white copy is the same frame drawn over it at 0.8 alpha for the
     * hurt flash.
     */
    private static void image(GraphicsContext g, Image img, Image whiteImg, double x, double y, double s,
                              boolean hurt) {
        // x and y are already canvas units (callers multiply by s). Only the size is scaled here.
        double dw = img.getWidth() * s, dh = img.getHeight() * s;
        g.drawImage(img, Math.round(x), Math.round(y), dw, dh);
        if (hurt) {
            g.setGlobalAlpha(0.8);
            g.drawImage(whiteImg, Math.round(x), Math.round(y), dw, dh);
            g.setGlobalAlpha(1);
        }
    }

    // ---- the three boss sprites (art from BossArt, motion procedural) -------------------

    /** The Warden: body frames 0-2 walk/idle, 3 for the raised strike (+10 when raged), with the
     *  sword drawn as a separate rotated piece. */
    private static void warden(GraphicsContext g, Actors.Mob m, double s, boolean hurt, double t) {
        // Raising covers the telegraph and the first 0.7 of move 1.
        boolean raising = m.tele > 0 || (m.move == 1 && m.moveT < 0.7);
        boolean rage = m.phase > 1;
        boolean walking = Math.abs(m.vx) > 0.4;
        int frame = (raising || (m.move == 2 && m.moveT < 0.5)) ? 3
                : (walking ? 1 + (int) (m.anim * 6) % 2 : 0);
        // After 0.7 into move 1, the whole body tilts 8 degrees about the feet.
        double lean = (m.move == 1 && m.moveT >= 0.7) ? 8 : 0; // the swing's follow-through
        if (rage) glow(g, 0, -40 * s, 56 * s, Color.rgb(255, 40, 50, 0.22 + 0.1 * Math.sin(t * 8)));
        g.save();
        g.rotate(lean);
        // The sword is a separate piece, not baked into any body frame, so it moves as one piece.
        // Drawn behind the body.
        double aim = (m.move == 3) ? 200 - Math.min(1.0, m.moveT / 0.5) * 60
                : (m.move == 1) ? -80 : 160 + Math.sin(t * 2) * 6;
        g.save();
        // The sword pivots at a hand socket 14 pixels right and 44 up, and is drawn before the
        // body so it sits behind it.
        g.translate(14 * s, -44 * s);
        g.rotate(aim);
        image(g, BossArt.get("warden_sword", 0, false), BossArt.get("warden_sword", 0, true),
                -6 * s, -4 * s, s, hurt);
        g.restore();
        // Raged frames are the same poses offset by 10.
        int f = frame + (rage ? 10 : 0);
        image(g, BossArt.get("warden", f, false), BossArt.get("warden", f, true), -22 * s, -74 * s, s, hurt);
        // The eyes brighten on the telegraphs and when raged. Drawn live because they pulse.
        double crouch = frame == 3 ? 3 : 0;
        Color eye = (raising || rage) ? Color.web("#FF3B44") : Color.web("#B3232B");
        g.setFill(eye);
        g.fillRect(Math.round(-5 * s), Math.round((-55 + crouch) * s), 3 * s, 1 * s);
        g.fillRect(Math.round(1 * s), Math.round((-55 + crouch) * s), 3 * s, 1 * s);
        // The fourth deriveColor argument multiplies opacity, giving 0.7 or 0.45 of the eye
        // colour.
        glow(g, 0, (-55 + crouch) * s, (raising ? 26 : 16) * s, eye.deriveColor(0, 1, 1, raising ? 0.7 : 0.45));
        if (rage) { // flames and glowing cracks in the body
            flames(g, s, t, 40, 70, Color.web("#D7262D"), Color.web("#FFB060"));
            g.setFill(Color.web("#FF5A3A"));
            int[][] cracks = { {-6, -44}, {-5, -43}, {-4, -41}, {3, -38}, {4, -37}, {5, -35}, {-2, -32}, {-1, -31} };
            for (int[] k : cracks) g.fillRect(Math.round(k[0] * s), Math.round((k[1] + crouch) * s), 1 * s, 1 * s);
        }
        // Pairs with the save before the lean rotation.
        g.restore();
    }

    /** Rising ember particles over a torso area (driven by time so they never freeze). */
    private static void flames(GraphicsContext g, double s, double t, double w, double h, Color hot, Color core) {
        for (int i = 0; i < 18; i++) {
            double seed = i * 1.7;
            // Each particle has a fixed phase from its seed, so they are staggered. One cycle
            // lasts 1 / 1.6 = 0.625 units of t.
            double rise = (t * 1.6 + seed) % 1.0;           // 0 when spawned, 1 when faded out
            double px = Math.sin(seed * 3.1) * w / 2;
            // The start height is fixed per particle, between 15% and 100% of h. It then rises up
            // to 18 pixels.
            double py = -h * (0.15 + 0.85 * ((seed * 0.37) % 1.0)) - rise * 18;
            // Shrinks from 3 pixels to 1, never below 1.
            double size = Math.max(1, Math.round((1 - rise) * 3));
            // The core colour is used for the first 40% of the rise. Opacity falls linearly to 0.
            g.setFill((rise < 0.4 ? core : hot).deriveColor(0, 1, 1, 1 - rise));
            g.fillRect(Math.round(px * s), Math.round(py * s), size * s, size * s);
        }
    }

    /** The Golem: body frames 0-2 (+10 when raged), a pulsing core, and two arms drawn as separate
     *  pieces — the left one behind the body, the right one over it — raised during moves 5 and 6. */
    private static void golem(GraphicsContext g, Actors.Mob m, double s, boolean hurt, double t) {
        boolean tele = m.tele > 0;
        boolean rage = m.phase > 1;
        // Pulse stays in 0..1 and runs faster when raged.
        double pulse = 0.5 + 0.5 * Math.sin(t * (rage ? 10 : 4));
        // The arm raises over the first 0.6 of move 5 and is held half-raised through move 6.
        double arm = m.move == 5 ? Math.min(1.0, m.moveT / 0.6) : (m.move == 6 ? 0.5 : 0.0);
        boolean walking = Math.abs(m.vx) > 0.3;
        int frame = walking ? 1 + (int) (m.anim * 4) % 2 : 0;
        glow(g, 0, -44 * s, (rage ? 70 : 52) * s, Color.rgb(255, 110, 40, 0.16 + 0.12 * pulse));
        // The far arm is drawn first so the body covers it.
        for (int side : new int[] { -1, 1 }) if (side != 1) arm(g, side, arm, s, hurt);
        int f = frame + (rage ? 10 : 0);
        image(g, BossArt.get("golem", f, false), BossArt.get("golem", f, true), -28 * s, -84 * s, s, hurt);
        // Fissures pulsing through the body — they flare white while venting.
        Color hot = (m.vent > 0 ? Color.web("#FFFFFF") : (rage ? Color.web("#FFE6A0") : Color.web("#FF8A2E")));
        glow(g, 0, -40 * s, (16 + pulse * 8) * s, hot.deriveColor(0, 1, 1, 0.55 + 0.25 * pulse));
        g.setFill(hot.deriveColor(0, 1, 1, 0.65 + 0.3 * pulse));
        // Five fissures, at x = -6, -3, 0, 3 and 6.
        for (int x = -6; x < 7; x += 3)
            g.fillRect(Math.round((x + 0.5) * s), Math.round(-44 * s), 2 * s, 10 * s);
        // The eyes.
        g.setFill(Color.web(tele ? "#FFFFFF" : "#FFE6A0"));
        g.fillRect(Math.round(-6 * s), Math.round(-66 * s), 4 * s, 2 * s);
        g.fillRect(Math.round(3 * s), Math.round(-66 * s), 4 * s, 2 * s);
        if (tele) glow(g, 0, -65 * s, 20 * s, Color.rgb(255, 230, 160, 0.6));
        // The near arm swings in its socket (pivot 56px above the ground line) over the body.
        arm(g, 1, arm, s, hurt);
        if (rage) flames(g, s, t, 54, 84, Color.web("#FF6A2A"), Color.web("#FFE6A0"));
    }

    /** A golem arm as a separate piece: shoulder pivot at (side * 21px, -56px), rotated from
     *  hanging (8deg outward) to fully up (163deg). */
    private static void arm(GraphicsContext g, int side, double raise, double s, boolean hurt) {
        g.save();
        g.translate(side * 21 * s, -56 * s);
        // side mirrors the rotation. raise 0 gives 8 degrees and raise 1 gives 163.
        g.rotate(side * (8 + raise * 155));
        image(g, BossArt.get("golem_arm", 0, false), BossArt.get("golem_arm", 0, true),
                -9 * s, -2 * s, s, hurt);
        g.restore();
    }

    /** The Herald: a floating body with a glowing eye slit, two hovering hands and orbiting shards.
     *  Move 7 flickers her out and back. */
    private static void herald(GraphicsContext g, Actors.Mob m, double s, boolean hurt, double t) {
        // |cos(πp)| over 0.9 of moveT goes 1 → 0 (at 0.45) → 1.
        double flicker = m.move == 7 ? Math.abs(Math.cos(Math.min(1.0, m.moveT / 0.9) * Math.PI)) : 1.0;
        // The 0.15 floor keeps her faintly visible at the low point of the flicker.
        g.setGlobalAlpha(Math.max(0.15, flicker));
        boolean rage = m.phase > 1;
        // Whole logical pixels, from -2 to 2.
        double bob = Math.round(Math.sin(t * 2.4) * 2); // floating
        glow(g, 0, (-32 + bob) * s, (rage ? 70 : 54) * s, Color.rgb(140, 80, 255, 0.28));
        // Two body frames alternate every 0.25 units of t.
        int f = (int) (t * 4) % 2 + (rage ? 10 : 0);
        image(g, BossArt.get("herald", f, false), BossArt.get("herald", f, true), -25 * s, (-68 + bob) * s, s, hurt);
        // Her face: a pale slit with a violet eye that turns red on the telegraphs.
        boolean tele = m.tele > 0;
        double by = (-68 + bob + 12) * s;
        g.setFill(Color.web("#EADCFF"));
        g.fillRect(Math.round(-4 * s), Math.round(by), 8 * s, 4 * s);
        g.setFill(Color.web(tele ? "#FF3B44" : "#6E3FD0"));
        g.fillRect(Math.round((-1 + m.facing) * s), Math.round(by + 1 * s), 3 * s, 2 * s);
        glow(g, 0, by + 2 * s, (tele ? 24 : 14) * s, tele ? Color.rgb(255, 60, 70, 0.6) : Color.rgb(200, 160, 255, 0.45));
        // Her hands hover at her sides and reach out and up during moves 8 and 9, with a spark in
        // each palm.
        double hx = (m.move == 8 || m.move == 9) ? Math.min(1.0, m.moveT / 0.4) : 0.0;
        for (int side : new int[] { -1, 1 }) {
            // side also offsets the phase, so the two hands drift out of sync.
            double xs = side * (22 + hx * 6) + Math.sin(t * 2 + side) * 2;
            double ys = -36 + bob + Math.cos(t * 2.2 + side) * 2 - hx * 6;
            image(g, BossArt.get("herald_hand", 0, false), BossArt.get("herald_hand", 0, true),
                    (xs - 7) * s, ys * s, s, hurt);
            if (hx > 0) glow(g, xs * s, (ys + 7) * s, 12 * s, Color.rgb(180, 130, 255, 0.5 * hx));
        }
        if (rage) flames(g, s, t, 46, 66, Color.web("#8A5AE0"), Color.web("#FF6B70"));
        // Shards orbiting at chest level; more and faster when raged.
        int shards = rage ? 7 : 5;
        for (int i = 0; i < shards; i++) {
            // Shards are evenly spaced 2π / n apart. The 18 × 5 radii flatten the orbit into an
            // ellipse.
            double a = t * (rage ? 2.6 : 1.6) + i * Math.PI * 2 / shards;
            double ox = Math.cos(a) * 18, oy = -60 + bob + Math.sin(a) * 5;
            g.setFill(Color.web(i % 2 == 0 ? "#B48CFF" : "#EADCFF"));
            g.fillRect(Math.round((ox - 1) * s), Math.round((oy - 3) * s), 2 * s, 5 * s);
            g.setFill(Color.web("#5B3BA8"));
            g.fillRect(Math.round(ox * s), Math.round((oy - 3) * s), 1 * s, 5 * s);
        }
        g.setGlobalAlpha(1);
    }

    /** Projectiles, most with their own glow. */
    static void projectile(GraphicsContext g, Actors.Proj p, double cx, double cy, double block, double t) {
        // 16 logical pixels per block. Projectiles are drawn in absolute canvas coordinates, not
        // in a mob's local frame.
        double s = block / 16.0;
        switch (p.kind) {
            case 0, 5 -> {
                // Rotates the shaft to the direction of travel. atan2(0, 0) is 0, so a still
                // projectile points right.
                double a = Math.atan2(p.vy, p.vx);
                g.save();
                g.translate(cx, cy);
                g.rotate(Math.toDegrees(a));
                g.setFill(Color.web("#8A5A3A"));
                g.fillRect(-6 * s, -0.5 * s, 10 * s, 1.5 * s);
                g.setFill(Color.web(p.kind == 5 ? "#F4EFEE" : "#C9C0B8"));
                g.fillRect(4 * s, -1.5 * s, 3 * s, 3 * s);
                g.setFill(Color.web("#E8E0D0"));
                g.fillRect(-7 * s, -1.5 * s, 2 * s, 3 * s);
                g.restore();
            }
            case 1 -> {
                glow(g, cx, cy, 16 * s, Color.rgb(255, 130, 50, 0.55));
                g.setFill(Color.web("#FF6A2A"));
                g.fillRect(cx - 3 * s, cy - 3 * s, 6 * s, 6 * s);
                g.setFill(Color.web("#FFE08A"));
                g.fillRect(cx - 1.5 * s, cy - 1.5 * s, 3 * s, 3 * s);
            }
            case 2 -> {
                glow(g, cx, cy, 14 * s, Color.rgb(160, 100, 255, 0.6));
                g.setFill(Color.web("#8A5AE0"));
                g.fillRect(cx - 3 * s, cy - 3 * s, 6 * s, 6 * s);
                g.setFill(Color.web("#EADCFF"));
                g.fillRect(cx - 1 * s, cy - 1 * s, 2 * s, 2 * s);
            }
            case 3 -> {
                g.save();
                g.translate(cx, cy);
                // Two full turns per unit of t.
                g.rotate(t * 720);
                g.setFill(Color.web("#E8DEC8"));
                g.fillRect(-1 * s, -3 * s, 2 * s, 6 * s);
                g.restore();
            }
            case 4 -> {
                // A faint flickering column of four bars.
                double h = 14 * s;
                glow(g, cx, cy - h / 2, 16 * s, Color.rgb(255, 230, 210, 0.35));
                g.setFill(Color.rgb(232, 222, 200, 0.85));
                for (int i = 0; i < 4; i++) {
                    // Each bar's height varies between 40% and 100% of h, out of phase with the
                    // others.
                    double hh = h * (0.4 + 0.6 * Math.abs(Math.sin(t * 20 + i)));
                    g.fillRect(cx - 6 * s + i * 3 * s, cy - hh, 2 * s, hh);
                }
            }
            case 6 -> {
                // A rising column of fire.
                double grow = Math.min(1.0, p.age / 0.15);
                double h = 3.2 * block * grow; // rising out of the floor
                glow(g, cx, cy - h / 2, block * 1.4, Color.rgb(255, 120, 40, 0.5));
                g.setFill(Color.web("#FF6A2A"));
                g.fillRect(cx - block * 0.45, cy - h, block * 0.9, h);
                g.setFill(Color.web("#FFE08A"));
                g.fillRect(cx - block * 0.20, cy - h, block * 0.4, h); // the bright core
            }
            default -> {
            }
        }
    }
}
