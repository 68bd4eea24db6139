package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import net.bravovan.launcher.theme.LauncherTheme;

/**
 * The launch animation: a themed overlay with the logo inside spinning rings and a glow, and a wordmark
 * that assembles letter by letter. On reveal the mark zooms out and the overlay fades away while the
 * content underneath slides into place.
 *
 * <p>Built for the theme it opens over: the accent ring rides the theme's gradient and the backdrop is
 * {@link LauncherTheme#background}, so a theme swap looks native instead of pasted in.
 */
public final class LauncherSplash extends StackPane {
    /** Accelerating out, the way something gets launched - not eased softly away. */
    private static final Interpolator EASE_IN = Interpolator.SPLINE(0.55, 0, 0.75, 0.2);
    /** Springs past 1 and settles. */
    private static final Interpolator BACK_OUT = new Interpolator() {
        // With u = t - 1 the curve gives 0 at t=0 and 1 at t=1, but passes 1 on the way: at t=0.8
        // it is about 1.046. That produces the overshoot-and-settle.
        @Override protected double curve(double t) {
            double c = 1.7, u = t - 1;
            return 1 + (c + 1) * u * u * u + c * u * u;
        }
    };

    private static final int LOGO = 120;

    private final Circle glow = new Circle(150);
    private final ImageView logo;
    private final Group rings = new Group();
    private final HBox word = new HBox(5);
    private final Text version;
    private final List<Animation> idle = new ArrayList<>();

    public LauncherSplash(LauncherTheme theme, Image logoImage, String versionText) {
        getStyleClass().add("no-motion");
        Color accent = color(theme.accentStart());
        Color accentEnd = color(theme.accentEnd());
        // Forcing the alpha byte to FF makes the overlay opaque even when the theme background is
        // translucent, e.g. 0x00121216 becomes 0xFF121216. This hides the content underneath until
        // the reveal.
        setStyle("-fx-background-color: " + LauncherTheme.toCssRgba(theme.background() | 0xFF000000) + ";");

        // --- The glow the mark sits in --------------------------------------------------------
        glow.setFill(new RadialGradient(0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
                new Stop(0, accent.deriveColor(0, 1, 1, 0.42)),
                new Stop(0.45, accent.deriveColor(0, 1, 1, 0.12)),
                new Stop(1, Color.TRANSPARENT)));
        glow.setMouseTransparent(true);

        // --- The rings ------------------------------------------------------------------------
        // A transparent circle fixes the group's bounds so the arcs turn around a stable centre.
        Circle bounds = new Circle(0, 0, 110, Color.TRANSPARENT);
        rings.getChildren().add(bounds);
        // Two arcs on the inner radius 92 and two on the outer radius 108, with angles in degrees.
        // All of them stay inside the 110 bounds circle.
        rings.getChildren().addAll(
                ring(92, 0, 250, accent, 2.4),
                ring(92, 200, 70, accentEnd.deriveColor(0, 1, 1, 0.55), 2.4),
                ring(108, 40, 110, accent.deriveColor(0, 1, 1, 0.35), 1.2),
                ring(108, 220, 60, accent.deriveColor(0, 1, 1, 0.22), 1.2));

        // --- The mark --------------------------------------------------------------------------
        logo = new ImageView(logoImage);
        logo.setFitWidth(LOGO);
        logo.setFitHeight(LOGO);
        logo.setSmooth(true);
        DropShadow shine = new DropShadow(28, accent.deriveColor(0, 1, 1, 0.65));
        shine.setSpread(0.12);
        logo.setEffect(shine);

        StackPane mark = new StackPane(glow, rings, logo);
        // The size is pinned to 240x240 although the glow is 300 across, so the glow does not push
        // the wordmark down.
        mark.setMinSize(240, 240);
        mark.setMaxSize(240, 240);

        // --- The wordmark, set per-letter so it can assemble -----------------------------------
        for (char c : "VELO".toCharArray()) {
            Text letter = new Text(String.valueOf(c));
            letter.setFont(Font.font("Audiowide", 34));
            letter.setFill(Color.WHITE);
            word.getChildren().add(letter);
        }
        Text client = new Text("CLIENT");
        client.setFont(Font.font("Archivo SemiExpanded", FontWeight.BOLD, 13));
        client.setFill(accent.deriveColor(0, 1, 1.15, 1));
        HBox.setMargin(client, new Insets(17, 0, 0, 8));
        word.getChildren().add(client);
        word.setAlignment(Pos.CENTER);

        version = new Text(versionText);
        version.setFont(Font.font("Geist Mono", 11));
        version.setFill(Color.rgb(255, 255, 255, 0.38));

        VBox column = new VBox(10, mark, word, version);
        column.setAlignment(Pos.CENTER);
        column.setMouseTransparent(true);
        getChildren().add(column);
    }

    private static Arc ring(double radius, double start, double length, Color color, double width) {
        Arc arc = new Arc(0, 0, radius, radius, start, length);
        arc.setType(ArcType.OPEN);
        arc.setFill(null);
        arc.setStroke(color);
        arc.setStrokeWidth(width);
        arc.setStrokeLineCap(StrokeLineCap.ROUND);
        return arc;
    }

    /**
     * The alpha byte is dropped, so every theme colour comes out opaque. For example, 0x80FF7A00
     * becomes rgb(255,122,0).
     */
    private static Color color(int argb) {
        return Color.rgb((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff);
    }

    /**
     * Plays the entrance: the logo lands with a small spring, the rings scale up, the wordmark assembles
     * letter by letter. {@code build} runs once the entrance has settled, while the rings keep spinning.
     */
    public void intro(Runnable build) {
        // --- Initial state: the mark is small, the ring wound in, the copy hidden ---------------
        logo.setScaleX(0.78);
        logo.setScaleY(0.78);
        logo.setOpacity(0);
        rings.setScaleX(0.6);
        rings.setScaleY(0.6);
        rings.setOpacity(0);
        glow.setOpacity(0);
        version.setOpacity(0);

        // --- The settle: a springy pop for the mark, an ease-out for the ring -------------------
        ScaleTransition pop = new ScaleTransition(Duration.millis(280), logo);
        pop.setToX(1);
        pop.setToY(1);
        pop.setInterpolator(BACK_OUT);
        FadeTransition logoIn = fade(logo, 1, 180, 0);
        ScaleTransition ringsOut = new ScaleTransition(Duration.millis(320), rings);
        ringsOut.setToX(1);
        ringsOut.setToY(1);
        ringsOut.setInterpolator(UiMotion.EASE_OUT);
        ParallelTransition all = new ParallelTransition(
                pop, logoIn, ringsOut, fade(rings, 1, 260, 0),
                fade(glow, 1, 300, 0), fade(version, 1, 220, 120));

        // --- The assembly: letters rise into place, left to right -------------------------------
        for (int i = 0; i < word.getChildren().size(); i++) {
            Node letter = word.getChildren().get(i);
            letter.setOpacity(0);
            letter.setTranslateY(10);
            TranslateTransition rise = new TranslateTransition(Duration.millis(200), letter);
            rise.setToY(0);
            // Letters start 28 ms apart: V,E,L,O at 30, 58, 86 and 114 ms, and CLIENT, the fifth
            // child, at 142 ms. The last rise ends near 342 ms, so build runs about 376 ms in.
            rise.setDelay(Duration.millis(30 + i * 28));
            rise.setInterpolator(UiMotion.EASE_OUT);
            all.getChildren().addAll(rise, fade(letter, 1, 180, 30 + i * 28));
        }

        // --- Idle motion: the ring turns and the glow breathes until the reveal ----------------
        startIdle();

        // A short pause after the entrance before handing over to the build.
        PauseTransition settle = new PauseTransition(Duration.millis(34));
        SequentialTransition sequence = new SequentialTransition(all, settle);
        sequence.setOnFinished(event -> build.run());
        sequence.play();
    }

    private void startIdle() {
        // One turn every 2.6 s, repeated without end until reveal stops it.
        RotateTransition spin = new RotateTransition(Duration.seconds(2.6), rings);
        spin.setByAngle(360);
        spin.setCycleCount(Animation.INDEFINITE);
        spin.setInterpolator(Interpolator.LINEAR);
        ScaleTransition breathe = new ScaleTransition(Duration.millis(1400), glow);
        breathe.setFromX(0.92);
        breathe.setFromY(0.92);
        breathe.setToX(1.08);
        breathe.setToY(1.08);
        breathe.setAutoReverse(true);
        breathe.setCycleCount(Animation.INDEFINITE);
        breathe.setInterpolator(Interpolator.EASE_BOTH);
        idle.add(spin);
        idle.add(breathe);
        idle.forEach(Animation::play);
    }

    /**
     * The payoff: the mark zooms out, the rings and glow burst and fade, and this overlay fades away.
     * Meanwhile {@code content} is unveiled piece by piece: for a {@link BorderPane}, the top drops in,
     * the bottom rises and the center's blocks rise one after another; anything else scales and fades in
     * as a whole. {@code done} runs when the sequence ends.
     */
    public void reveal(Node content, Runnable done) {
        // The overlay stops catching clicks right away, so the content below is usable while the
        // overlay fades.
        setMouseTransparent(true);

        // --- The launch -------------------------------------------------------------------------
        ScaleTransition logoZoom = scale(logo, 1.5, 380, EASE_IN);
        ScaleTransition ringsBurst = scale(rings, 2.6, 460, UiMotion.EASE_OUT);
        ScaleTransition glowFlash = scale(glow, 3.2, 460, UiMotion.EASE_OUT);
        TranslateTransition wordDrop = new TranslateTransition(Duration.millis(260), word);
        wordDrop.setToY(14);
        wordDrop.setInterpolator(EASE_IN);

        ParallelTransition all = new ParallelTransition(
                logoZoom, fade(logo, 0, 300, 80), ringsBurst, fade(rings, 0, 380, 0),
                glowFlash, fade(glow, 0, 460, 0), wordDrop, fade(word, 0, 200, 0),
                fade(version, 0, 160, 0), fade(this, 0, 300, 200));

        // --- The content slides in from offsets -------------------------------------------------
        List<Node> moved = new ArrayList<>();
        // In the BorderPane case each piece fades on its own, so the frame itself must be fully
        // visible. The else branch sets it back to 0.
        content.setOpacity(1);
        if (content instanceof BorderPane frame) {
            slideIn(all, moved, frame.getTop(), 0, -22, 140);
            slideIn(all, moved, frame.getBottom(), 0, 34, 220);
            int delay = 180;
            for (Node block : blocks(frame.getCenter())) {
                slideIn(all, moved, block, 0, 30, delay);
                delay += 70;
            }
        } else {
            // Any other content scales and fades in as a whole.
            content.setOpacity(0);
            content.setScaleX(0.965);
            content.setScaleY(0.965);
            ScaleTransition contentIn = scale(content, 1, 480, UiMotion.EASE_OUT);
            contentIn.setDelay(Duration.millis(120));
            all.getChildren().addAll(contentIn, fade(content, 1, 360, 120));
        }

        // The idle animations are indefinite and would keep running on the faded overlay without
        // this stop. The moved nodes and the content are also put back at exact rest values.
        all.setOnFinished(event -> {
            idle.forEach(Animation::stop);
            // Leave every moved node and the content at rest.
            for (Node node : moved) {
                node.setTranslateX(0);
                node.setTranslateY(0);
                node.setOpacity(1);
            }
            content.setScaleX(1);
            content.setScaleY(1);
            content.setOpacity(1);
            done.run();
        });
        all.play();
    }

    /** Slides a node into place from ({@code dx}, {@code dy}) and registers it to be settled. */
    private static void slideIn(ParallelTransition all, List<Node> moved, Node node, double dx, double dy, int delay) {
        // An empty BorderPane slot is skipped and is not registered for settling.
        if (node == null) return;
        moved.add(node);
        node.setOpacity(0);
        node.setTranslateX(dx);
        node.setTranslateY(dy);
        TranslateTransition glide = new TranslateTransition(Duration.millis(560), node);
        glide.setToX(0);
        glide.setToY(0);
        // The overshoot carries a node past its place: a 30 px rise goes to about -1.4 px before
        // it settles at 0.
        glide.setInterpolator(BACK_OUT);
        glide.setDelay(Duration.millis(delay));
        all.getChildren().addAll(glide, fade(node, 1, 380, delay));
    }

    /**
     * The blocks of the center to animate one by one. Looks through a single-child StackPane and a
     * ScrollPane; if that leaves a VBox, its children are the blocks (VBox children with two or more
     * children are split into those), at most six. Otherwise the center itself is the only block.
     */
    private static List<Node> blocks(Node center) {
        List<Node> out = new ArrayList<>();
        Node page = center;
        if (page instanceof StackPane s && s.getChildren().size() == 1) {
            page = s.getChildren().get(0);
        }
        if (page instanceof ScrollPane s) page = s.getContent();
        // An empty VBox falls through, and the center is animated as one block.
        if (page instanceof VBox column && !column.getChildren().isEmpty()) {
            for (Node child : column.getChildren()) {
                if (child instanceof VBox group && group.getChildren().size() >= 2) {
                    out.addAll(group.getChildren());
                } else {
                    out.add(child);
                }
            }
            // The cut is copied out of the list view. Blocks past the sixth are not hidden or
            // moved, so they are visible from the start.
            return out.size() > 6 ? new ArrayList<>(out.subList(0, 6)) : out;
        }
        // A null center yields an empty list, so nothing in the center is animated.
        if (center != null) out.add(center);
        return out;
    }

    /**
     * Only the end value is set, so the fade starts from whatever opacity the node has when it
     * plays.
     */
    private static FadeTransition fade(Node node, double to, int millis, int delay) {
        FadeTransition fade = new FadeTransition(Duration.millis(millis), node);
        fade.setToValue(to);
        fade.setDelay(Duration.millis(delay));
        return fade;
    }

    private static ScaleTransition scale(Node node, double to, int millis, Interpolator interpolator) {
        ScaleTransition scale = new ScaleTransition(Duration.millis(millis), node);
        scale.setToX(to);
        scale.setToY(to);
        scale.setInterpolator(interpolator);
        return scale;
    }
}
