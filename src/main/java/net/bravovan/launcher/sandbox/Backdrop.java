package net.bravovan.launcher.sandbox;

import java.util.SplittableRandom;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;

/**
 * Backdrop layers: sky gradient, stars, a moon, drifting cloud puffs, three
 * parallax ridges with deterministic tree silhouettes, and a mist band — all
 * tinted by the accent. The sky is cached per height and the stars per width.
 */
final class Backdrop {
    private Color accent;
    private final Color baseAccent; // creation-time tint
    private final Color background;
    private final Color[] ridge = new Color[3];
    private Color mist;
    private LinearGradient sky;
    private double skyH;
    private double[][] stars;
    private double starsW;

    /** Parallax tree density; at or below 0.05 no trees are drawn. */
    double trees = 1.0;

    Backdrop(Color accent, Color background) {
        this.accent = accent;
        this.baseAccent = accent;
        this.background = background;
        ridge[0] = mix(background, accent, 0.36); // far
        ridge[1] = mix(background, accent, 0.21);
        ridge[2] = mix(background, accent, 0.11); // near
        mist = mix(background, accent, 0.4).deriveColor(0, 1, 1, 0.22);
    }

    /** The accent the backdrop was created with. */
    Color accent() {
        return baseAccent;
    }

    /** Retint the whole backdrop.
     *  Blends are recomputed only on a meaningful color change; the sky re-renders lazily. */
    void tint(Color c) {
        // Changes whose summed channel difference is under 0.012 are ignored, so tiny shifts don't
        // rebuild the blends and the sky.
        if (Math.abs(c.getRed() - accent.getRed()) + Math.abs(c.getGreen() - accent.getGreen())
                + Math.abs(c.getBlue() - accent.getBlue()) < 0.012) return;
        accent = c;
        ridge[0] = mix(background, accent, 0.36);
        ridge[1] = mix(background, accent, 0.21);
        ridge[2] = mix(background, accent, 0.11);
        mist = mix(background, accent, 0.4).deriveColor(0, 1, 1, 0.22);
        sky = null; // re-render the sky gradient in the new tone
    }

    Color background() {
        return background;
    }

    void draw(GraphicsContext g, double w, double h, double scrollX, double scrollY, double t) {
        // Rebuilt when the height changes or after tint() clears the cached gradient.
        if (sky == null || skyH != h) {
            skyH = h;
            sky = new LinearGradient(0, 0, 0, h, false, CycleMethod.NO_CYCLE,
                    new Stop(0.0, mix(background, Color.BLACK, 0.15)),
                    new Stop(0.36, mix(background, accent, 0.03)),
                    new Stop(0.58, mix(background, accent, 0.26)),
                    new Stop(0.76, mix(background, accent, 0.07)),
                    new Stop(1.0, mix(background, Color.BLACK, 0.1)));
        }
        // Vertical parallax: the camera's rise shifts every far layer.
        double py = Math.max(-h * 0.3, Math.min(h * 0.5, -scrollY * 0.04));
        g.setFill(sky);
        g.fillRect(0, 0, w, h);

        // Stars — a dusting in the upper sky, each twinkling on its own phase
        if (stars == null || starsW != w) {
            starsW = w;
            // A fixed seed gives the same star layout every time they are rebuilt, which happens
            // only on a width change.
            var rng = new SplittableRandom(3);
            stars = new double[60][4];
            for (var s : stars) {
                s[0] = rng.nextDouble() * w;
                s[1] = rng.nextDouble() * h * 0.5;
                s[2] = rng.nextDouble() < 0.25 ? 2 : 1; // px dot size
                s[3] = rng.nextDouble() * 10;            // twinkle phase
            }
        }
        for (var s : stars) {
            // floorMod wraps scrolled positions back into 0..w even for negative values, and the
            // max(1, w) keeps the divisor non-zero.
            double sx = Math.floorMod((long) (s[0] - scrollX * 0.01), (long) Math.max(1, w));
            // Alpha swings between 0.25 and 0.6.
            double a = 0.25 + 0.35 * (0.5 + 0.5 * Math.sin(t * (0.6 + s[3] * 0.07) + s[3]));
            g.setFill(Color.web("#F4E6E2", a));
            g.fillRect(sx, s[1] + py * 0.2, s[2], s[2]);
        }

        // Moon: a restrained pixel disc with a soft halo
        double mx = Math.round(w * 0.78 - scrollX * 0.015);
        double my = Math.round(h * 0.17 + py * 0.3);
        // At least 14 px across; at h = 600 it is 33.
        double mr = Math.max(14, Math.round(h * 0.055));
        g.setFill(new RadialGradient(0, 0, mx + mr / 2, my + mr / 2, mr * 2.6, false,
                CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.rgb(255, 225, 215, 0.22)),
                new Stop(1.0, Color.TRANSPARENT)));
        g.fillRect(mx - mr * 2.2, my - mr * 2.2, mr * 5.4, mr * 5.4);
        g.setFill(Color.web("#EFE2DC"));
        g.fillRect(mx, my, mr, mr);
        g.setFill(Color.web("#D8C8C2"));
        g.fillRect(mx + mr * 0.25, my + mr * 0.3, mr * 0.2, mr * 0.2);
        g.fillRect(mx + mr * 0.6, my + mr * 0.6, mr * 0.15, mr * 0.15);

        // Drifting cloud puffs — a few wisps crossing the sky at different speeds
        g.setFill(mix(background, accent, 0.18).deriveColor(0, 1, 1, 0.5));
        for (int c = 0; c < 4; c++) {
            double cw = 10, span = w + 300;
            // Each puff wraps over a span of w + 300 shifted by -150, so it enters and leaves
            // fully off-screen.
            double cx = Math.floorMod((long) (c * 337 + t * (6 + c * 2) - scrollX * 0.04),
                    (long) span) - 150;
            double cy = h * (0.12 + c * 0.07) + py * 0.35;
            // Box-blob cloud: three overlapping bars give a broken, puffy silhouette
            g.fillRect(cx, cy, cw * 8, cw);
            g.fillRect(cx + cw * 2, cy - cw, cw * 4, cw);
            g.fillRect(cx + cw * 5, cy + cw, cw * 5, cw);
        }

        // Parallax ridges: far → near, each scrolling at its own rate.
        double[][] layers = {{0.527, 0.114, 4, 0.1}, {0.618, 0.1, 6, 0.22}, {0.723, 0.077, 9, 0.38}};
        for (int l = 0; l < 3; l++) {
            var def = layers[l];
            double step = 12;
            // Columns snap to a 12 px grid that slides with this offset, while worldX uses the
            // same scroll so the noise stays fixed to world position.
            double offset = (scrollX * def[3] + t * (2 + l)) % step;
            g.setFill(ridge[l]);
            double base = def[0] * h + py * (0.5 + l * 0.3);
            for (double bx = -offset - step; bx < w + step; bx += step) {
                double worldX = (bx + scrollX * def[3] + t * (2 + l)) / (h * 0.32);
                double n = World.fractal(17 + l * 13, worldX, 3);
                double top = base - (n - 0.5) * 2 * def[1] * h;
                top = Math.round(top / 12) * 12; // keep the silhouette stepped
                g.fillRect(Math.floor(bx), top, step + 1, h - top);
                // Tree silhouettes on the mid/near ridges
                if (l >= 1 && trees > 0.05) {
                    // Derived from the same scroll term as worldX, so a tree stays on its column
                    // as the ridge scrolls.
                    long cell = (long) Math.floor((bx + scrollX * def[3] + t * (2 + l)) / step);
                    // Density scales with the tree strength
                    double th0 = World.hash(31 + l, cell);
                    // Raising trees lets more columns pass this test.
                    if (th0 < 0.22 * trees) {
                        // Because th0 < 0.22 here, near trees are about 21 to 34 px tall and mid
                        // trees about 13 to 20 px.
                        double th = (l == 2 ? 30 : 18) * (0.7 + th0 * 2);
                        double cx = bx + step / 2, tw = step * (l == 2 ? 1.6 : 1.1);
                        for (int k = 0; k < 4; k++) { // 4 stepped tiers, wider low down
                            double ww = tw * (1 - k * 0.22);
                            g.fillRect(Math.floor(cx - ww / 2), top - th * (k + 1) / 4,
                                    Math.ceil(ww), Math.ceil(th / 4 + 1));
                        }
                    }
                }
            }
            // Drawn after the mid ridge and before the near one, so the near ridge covers the
            // mist.
            if (l == 1) {
                // Mist band over the second ridge line
                g.setFill(new LinearGradient(0, h * 0.57 + py, 0, h * 0.82 + py, false, CycleMethod.NO_CYCLE,
                        new Stop(0.0, Color.TRANSPARENT), new Stop(0.5, mist), new Stop(1.0, Color.TRANSPARENT)));
                g.fillRect(0, h * 0.57 + py, w, h * 0.25);
            }
        }

    }

    /** Linear blend of a→b scaled by t (alpha forced opaque). */
    static Color mix(Color a, Color b, double t) {
        // t must stay within 0..1, since Color rejects channel values outside that range.
        return new Color(a.getRed() + (b.getRed() - a.getRed()) * t,
                a.getGreen() + (b.getGreen() - a.getGreen()) * t,
                a.getBlue() + (b.getBlue() - a.getBlue()) * t, 1);
    }
}
