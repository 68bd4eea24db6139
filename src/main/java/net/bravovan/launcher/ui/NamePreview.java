package net.bravovan.launcher.ui;

import javafx.animation.AnimationTimer;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import net.bravovan.velo.client.namestyle.NameStyle;
import net.bravovan.velo.client.namestyle.NameStyleEffects;

/** Draws a name with its name style - per-glyph color, scrambling, glow, bold/italic/underline. */
final class NamePreview extends Canvas {

    /* one animation loop drives every preview that is in a scene. It iterates a snapshot of LIVE,
       so previews can join or leave a scene while the loop runs. */
    private static final java.util.Set<NamePreview> LIVE =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    private static final long START = System.nanoTime();
    private static final String GLITCH_CHARS = "#$%&@!?*+=<>/\\|~";
    private static final AnimationTimer TIMER = new AnimationTimer() {
        @Override
        public void handle(long now) {
            if (!RenderGate.active()) return; /* nothing is drawn while RenderGate is inactive */
            // This iterates a copy of LIVE because scene listeners add and remove previews during
            // the loop.
            for (NamePreview preview : java.util.List.copyOf(LIVE)) {
                if (preview.hoverOnly && !preview.hovered()) continue; /* inert until pointed at */
                preview.draw();
            }
        }
    };

    private static boolean fontsLoaded;
    private static final String[] FAMILIES = new String[net.bravovan.velo.client.namestyle.NameStyle.FONTS.length];
    private final java.util.function.Supplier<NameStyle> style;
    private boolean hoverOnly;
    private final String name;
    private final double size;

    NamePreview(String name, java.util.function.Supplier<NameStyle> style, double size, double width) {
        // The height leaves room for descenders and the underline. At size 19 it is ceil(30.4) =
        // 31.
        super(width, Math.ceil(size * 1.6));
        this.name = name;
        this.style = style;
        this.size = size;
        loadFonts();
        sceneProperty().addListener((obs, was, scene) -> {
            if (scene != null) {
                LIVE.add(this);
                TIMER.start();
            } else {
                LIVE.remove(this);
            }
        });
        draw();
    }

    /** Registers the bundled name-style typefaces once; indexes without a bundled file fall back to Geist Mono. */
    private static synchronized void loadFonts() {
        if (fontsLoaded) return;
        // The flag is set before loading, so a font that fails is not retried. Each index then
        // keeps the default family.
        fontsLoaded = true;
        String[] files = {null, "Sora-Bold", "SpaceGrotesk-Bold", "Poppins-Regular", "IBMPlexSans-SemiBold",
                "JetBrainsMono-Bold", "Audiowide-Regular", "Inter-SemiBold", null};
        for (int i = 0; i < FAMILIES.length; i++) {
            String family = "Geist Mono";
            if (i < files.length && files[i] != null) {
                Font loaded = Font.loadFont(NamePreview.class
                        .getResourceAsStream("/net/bravovan/launcher/fonts/" + files[i] + ".ttf"), 12);
                if (loaded != null) family = loaded.getFamily();
            }
            FAMILIES[i] = family;
        }
    }

    /** The family for a font index, clamped to the known range. */
    static String family(int font) {
        loadFonts();
        return FAMILIES[Math.max(0, Math.min(FAMILIES.length - 1, font))];
    }

    /** Only animate while this preview or its parent is hovered. */
    NamePreview hoverOnly() { hoverOnly = true; return this; }

    private boolean hovered() {
        javafx.scene.Node n = this;
        // Checks this node and its direct parent only.
        for (int i = 0; i < 2 && n != null; i++, n = n.getParent()) {
            if (n.isHover()) return true;
        }
        return false;
    }

    private void draw() {
        NameStyle s = style.get();
        GraphicsContext g = getGraphicsContext2D();
        g.clearRect(0, 0, getWidth(), getHeight());
        if (s == null) return;
        /* the icon, if any, followed by the name */
        String str = (s.iconText().isEmpty() ? "" : s.iconText() + " ") + name;
        Font base = Font.font(family(s.font()),
                s.bold() ? FontWeight.BOLD : FontWeight.NORMAL,
                s.italic() ? FontPosture.ITALIC : FontPosture.REGULAR, size);
        g.setFont(base);
        String fontStyle = base.getStyle().toLowerCase(java.util.Locale.ROOT);
        boolean needsSyntheticItalic = s.italic() && !fontStyle.contains("italic") && !fontStyle.contains("oblique");
        boolean needsSyntheticBold = s.bold() && !fontStyle.contains("bold") && !fontStyle.contains("black") && !fontStyle.contains("heavy");
        double t = (System.nanoTime() - START) / 1e9;
        double w = width(str, base);
        /* scale the name down to fit the canvas */
        double scale = w > getWidth() - 4 ? (getWidth() - 4) / w : 1;
        g.save();
        g.scale(scale, scale);
        double x = 2, baseline = size * 1.15;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            int argb = NameStyleEffects.color(s, i, str.length(), t);
            // The alpha byte is ignored, so every glyph is drawn fully opaque.
            Color color = Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
            /* "scrambled" letters flicker through noise glyphs - re-rolled ~40 times a second so they read as garbage. */
            String draw = NameStyleEffects.scrambled(s, i, t)
                    ? String.valueOf(GLITCH_CHARS.charAt((int) (t * 40 + i * 7) % GLITCH_CHARS.length())) : String.valueOf(c);
            if (s.glow()) {
                int gl = NameStyleEffects.glow(argb);
                g.setEffect(new DropShadow(size * 0.45, Color.rgb((gl >> 16) & 0xFF, (gl >> 8) & 0xFF, gl & 0xFF, 0.9)));
            } else {
                /* without glow, names get a soft drop shadow */
                g.setEffect(new DropShadow(0, size * 0.08, size * 0.08, Color.rgb(0, 0, 0, 0.55)));
            }
            g.setFill(color);
            /* fonts without an italic face are sheared so italic selections are still visible */
            if (needsSyntheticItalic) {
                g.save();
                // The shear is anchored at the baseline: x' = x - 0.21y + 0.21·baseline, which
                // equals x when y = baseline, so glyphs lean without drifting sideways.
                g.transform(1, 0, -0.21, 1, baseline * 0.21, 0);
            }
            g.fillText(draw, x, baseline);
            if (needsSyntheticBold) {
                // The second, offset pass is drawn without the effect, so the shadow or glow is
                // not doubled. At size 19 the offset is 1.14 px.
                g.setEffect(null);
                g.fillText(draw, x + Math.max(0.8, size * 0.06), baseline);
            }
            if (needsSyntheticItalic) g.restore();
            // The advance uses the real character, not the scrambled glyph, so letters do not
            // jitter while scrambling.
            double advance = width(String.valueOf(c), base) + (needsSyntheticBold ? Math.max(0.8, size * 0.06) : 0);
            if (s.underline()) {
                g.setEffect(null);
                g.fillRect(x, baseline + size * 0.12, advance, Math.max(1, size * 0.08));
            }
            x += advance;
        }
        g.restore();
        g.setEffect(null);
    }

    private static final javafx.scene.text.Text MEASURE = new javafx.scene.text.Text();

    /** Width of a string in a font, measured with a shared Text node. */
    static double width(String text, javafx.scene.text.Font font) {
        MEASURE.setFont(font);
        MEASURE.setText(text);
        MEASURE.setBoundsType(javafx.scene.text.TextBoundsType.LOGICAL);
        return MEASURE.getLayoutBounds().getWidth();
    }
}
