/*
 * Runs a modal guided tour on top of a StackPane: a full-size Pane holds a dim scrim with a
 * rounded hole cut around each step's target node, a ring and a looping pulse traced around that
 * hole, and a card with a counter, title, text and Skip/Back/Next buttons. Four properties hold
 * the hole rectangle, and any change to them or to the root's size redraws the scrim, ring and
 * pulse, so a single Timeline on those properties moves all three together. A shared index drives
 * the show routine, which runs the step's hook, measures the target two pulses later, glides the
 * hole and moves the card. Ending writes a marker file under the config directory, fades the
 * overlay out and clears the static handle so another tour can start; done() reports whether that
 * marker exists.
 */
package net.bravovan.launcher.ui.glass;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

import net.bravovan.launcher.data.VeloPaths;

/**
 * The first-launch tour: a coach-mark carousel that dims the screen behind a
 * rounded spotlight over each feature, threads a glow pulse around the ring,
 * and glides the card between stops. Driven entirely by {@link Step}s.
 */
public final class LauncherTour {

    /** One stop: a target lookup (null = centered, no ring), copy, and an
     *  optional hook run before the layout is measured (e.g. switch tabs). */
    public record Step(String title, String text, Supplier<Node> target, Runnable before) {}

    /**
     * Holds the overlay root while a tour is on screen; start refuses a second tour while it is
     * non-null, and it is cleared only when the closing fade finishes, so running() stays true
     * during that fade.
     */
    private static Pane open;
    private LauncherTour() {}

    private static Path marker() {
        return VeloPaths.config().resolve("launcher-tour-done");
    }

    /**
     * Only the marker's existence matters here; the millisecond timestamp written into it is never
     * read in this class.
     */
    public static boolean done() { return Files.exists(marker()); }
    private static void markDone() {
        try {
            // The config directory is created first so the write can succeed on a fresh setup; any
            // I/O error is swallowed, leaving done() returning false.
            Files.createDirectories(marker().getParent());
            Files.writeString(marker(), String.valueOf(System.currentTimeMillis()));
        } catch (Exception ignored) {}
    }

    public static boolean running() { return open != null; }

    /**
     * startAt is clamped into range, e.g. 9 with four steps starts at index 3 and a negative value
     * starts at 0; an empty list or an already open tour makes the call do nothing.
     */
    public static void start(StackPane layers, List<Step> steps, int startAt) {
        if (open != null || steps.isEmpty()) return;
        Pane root = new Pane();
        root.getStyleClass().add("tour-root");
        root.setPickOnBounds(true); // clicks outside the card are swallowed
        open = root;

        // The hole rect — animated by timelines; the scrim is redrawn from it.
        javafx.beans.property.DoubleProperty hx = new javafx.beans.property.SimpleDoubleProperty(0);
        // All four start at 0, so until the first glide the scrim has no hole and the ring and
        // pulse are hidden.
        javafx.beans.property.DoubleProperty hy = new javafx.beans.property.SimpleDoubleProperty(0);
        javafx.beans.property.DoubleProperty hw = new javafx.beans.property.SimpleDoubleProperty(0);
        javafx.beans.property.DoubleProperty hh = new javafx.beans.property.SimpleDoubleProperty(0);

        Rectangle ring = new Rectangle(); // the ring traced around the hole
        ring.getStyleClass().add("tour-ring");
        ring.setArcWidth(28);
        ring.setArcHeight(28);
        ring.setManaged(false);
        ring.setMouseTransparent(true);
        Rectangle pulse = new Rectangle(); // the radar pulse that loops around it
        pulse.getStyleClass().add("tour-pulse");
        pulse.setManaged(false);
        pulse.setMouseTransparent(true);
        javafx.beans.property.DoubleProperty pulseT = new javafx.beans.property.SimpleDoubleProperty(0);
        // pulseT sweeps from 0 to 1 every 1.5 s and restarts forever; placePulse turns it into up
        // to 12 px of growth and a fading opacity.
        Timeline pulsing = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(pulseT, 0)),
                new KeyFrame(Duration.millis(1500),
                        new KeyValue(pulseT, 1, Interpolator.SPLINE(0.25, 0.6, 0.35, 1))));
        pulsing.setCycleCount(javafx.animation.Animation.INDEFINITE);
        Pane scrimHolder = new Pane(); // owns the (recreated) scrim shape
        scrimHolder.setManaged(false);
        // The arguments are ignored and null is returned; a new scrim shape is built each call
        // because Shape.subtract produces a fresh Shape, and the size is clamped to at least 1 so
        // a root that is not laid out yet still yields a valid rectangle.
        javafx.util.Callback<Object[], Void> redrawScrim = a -> {
            double w = Math.max(1, root.getWidth());
            double h = Math.max(1, root.getHeight());
            Rectangle all = new Rectangle(w, h);
            Shape scrim;
            // The centered case sets width and height to 0, which lands here and gives a flat dim
            // with no hole.
            if (hw.get() > 1 && hh.get() > 1) {
                Rectangle hole = new Rectangle(hx.get(), hy.get(), hw.get(), hh.get());
                hole.setArcWidth(28);
                hole.setArcHeight(28);
                scrim = Shape.subtract(all, hole);
            } else {
                scrim = all; // centered (no target) — a flat dim, no hole
            }
            scrim.setFill(Color.rgb(6, 4, 8, 0.66));
            scrimHolder.getChildren().setAll(scrim);
            ring.setX(hx.get());
            ring.setY(hy.get());
            ring.setWidth(hw.get());
            ring.setHeight(hh.get());
            // Same threshold as placePulse uses, so the ring and pulse show and hide together.
            ring.setVisible(hw.get() > 1);
            placePulse(pulse, hx.get(), hy.get(), hw.get(), hh.get(), pulseT.get());
            return null;
        };
        // Each pulse frame only moves the pulse rectangle, without rebuilding the scrim shape.
        pulseT.addListener((o, a, b) ->
                placePulse(pulse, hx.get(), hy.get(), hw.get(), hh.get(), b.doubleValue()));
        pulsing.play();
        // Every one of the four hole properties triggers a full redraw, so a glide frame that
        // updates all four redraws four times.
        for (javafx.beans.property.DoubleProperty p : List.of(hx, hy, hw, hh))
            p.addListener((o, a, b) -> redrawScrim.call(null));
        root.widthProperty().addListener((o, a, b) -> redrawScrim.call(null));
        root.heightProperty().addListener((o, a, b) -> redrawScrim.call(null));

        // ---- The card ----
        Label counter = new Label();
        counter.getStyleClass().add("tour-counter");
        Label title = new Label();
        title.getStyleClass().add("tour-title");
        title.setWrapText(true);
        Label text = new Label();
        text.getStyleClass().add("tour-text");
        text.setWrapText(true);
        Button skip = new Button("Skip tour");
        // setAll keeps the standard button class and adds one tour-specific class.
        skip.getStyleClass().setAll("button", "tour-skip");
        Button back = new Button("Back");
        back.getStyleClass().setAll("button", "tour-back");
        Button next = new Button("Next");
        next.getStyleClass().setAll("button", "tour-next");
        Region grow = new Region();
        // The growing spacer keeps Skip on the left and pushes Back and Next to the right edge.
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox buttons = new HBox(8, skip, grow, back, next);
        buttons.setAlignment(Pos.CENTER_LEFT);
        VBox words = new VBox(8, counter, title, text);
        VBox card = new VBox(8, words, buttons);
        card.getStyleClass().addAll("glass", "tour-card");
        card.setPadding(new Insets(18, 20, 16, 20));
        card.setPrefWidth(330);
        card.setMaxWidth(330);
        card.setManaged(false); // positioned manually
        root.getChildren().addAll(scrimHolder, pulse, ring, card);
        layers.getChildren().add(root);
        // The root is sized to the layers pane now and on every later resize; its own width and
        // height listeners then redraw the scrim to match.
        root.resizeRelocate(0, 0, layers.getWidth(), layers.getHeight());
        layers.widthProperty().addListener((o, a, b) -> root.resize(layers.getWidth(), layers.getHeight()));
        layers.heightProperty().addListener((o, a, b) -> root.resize(layers.getWidth(), layers.getHeight()));

        // Both are one-element arrays so the lambdas below can change them.
        int[] index = {Math.max(0, Math.min(steps.size() - 1, startAt))};
        boolean[] shownOnce = {false};

        Runnable end = () -> {
            markDone(); // Skip, finish, Esc — all mark the tour as done
            FadeTransition out = new FadeTransition(Duration.millis(220), root);
            out.setToValue(0);
            out.setOnFinished(e -> {
                pulsing.stop();
                layers.getChildren().remove(root);
                open = null;
            });
            out.play();
        };

        final Runnable[] show = new Runnable[1];
        // Called for the first step and after every Back or Next; each call reads the current
        // index.
        show[0] = () -> {
            Step step = steps.get(index[0]);
            if (step.before() != null) step.before().run();
            // Two deferred passes so the layout after the "before" hook
            // has settled before the target is measured.
            Platform.runLater(() -> Platform.runLater(() -> {
                Node target = step.target() == null ? null : step.target().get();
                double w = root.getWidth(), h = root.getHeight();
                // Where the hole should be (scene space → root-local).
                double tx, ty, tw, th;
                // A target counts only when it is attached to a scene and visible; the hole is
                // padded by 8 px per side, e.g. a 100×40 node at root-local (50, 60) gives a hole
                // at (42, 52) sized 116×56.
                if (target != null && target.getScene() != null && target.isVisible()) {
                    Bounds b = root.sceneToLocal(target.localToScene(target.getLayoutBounds()));
                    tx = b.getMinX() - 8;
                    ty = b.getMinY() - 8;
                    tw = b.getWidth() + 16;
                    th = b.getHeight() + 16;
                } else {
                    tx = w / 2;
                    ty = h / 2;
                    tw = 0;
                    th = 0;
                }
                // Glide the hole.
                Interpolator glide = Interpolator.SPLINE(0.2, 0.8, 0.25, 1);
                new Timeline(new KeyFrame(Duration.millis(320),
                        new KeyValue(hx, tx, glide),
                        new KeyValue(hy, ty, glide),
                        new KeyValue(hw, tw, glide),
                        new KeyValue(hh, th, glide))).play();

                // Decides between the first-time fade-in and the crossfade used by every later
                // step.
                boolean first = !shownOnce[0];
                shownOnce[0] = true;

                Runnable fill = () -> {
                    counter.setText((index[0] + 1) + " / " + steps.size());
                    title.setText(step.title());
                    text.setText(step.text());
                    back.setVisible(index[0] > 0);
                    next.setText(index[0] == steps.size() - 1 ? "Let's go" : "Next");
                };
                // Place the card beside the hole, clamped on-screen — measured
                // only AFTER the fill (text + visibility) so the size — and so
                // the target side, and so "next to it" — is the real one.
                double ftx = tx, fty = ty, ftw = tw, fth = th, fw = w, fh = h;
                java.util.function.Supplier<double[]> where = () -> {
                    card.applyCss(); // now it knows ITS text — real wrap width
                    // Width is fixed at 330 to match the card's preferred width; the height comes
                    // from prefHeight at that width so wrapped text is counted.
                    double cw = 330, ch = card.prefHeight(cw);
                    double cx, cy;
                    if (ftw <= 0) { // no target → dead center
                        cx = (fw - cw) / 2;
                        cy = (fh - ch) / 2;
                    } else if (ftx + ftw + 16 + cw < fw - 12) { // room right
                        cx = ftx + ftw + 16;
                        cy = fty + fth / 2 - ch / 2;
                    } else if (ftx - 16 - cw > 12) { // room left
                        cx = ftx - 16 - cw;
                        cy = fty + fth / 2 - ch / 2;
                    } else if (fty - 16 - ch > 12) { // room above
                        cx = ftx + ftw / 2 - cw / 2;
                        cy = fty - 16 - ch;
                    } else { // below (or crowded — best effort)
                        cx = ftx + ftw / 2 - cw / 2;
                        cy = fty + fth + 16;
                    }
                    // The final clamp keeps a 12 px margin, e.g. a computed y of -30 becomes 12;
                    // if the card is larger than the root, max wins and it pins to the top-left
                    // margin.
                    return new double[] {
                            Math.max(12, Math.min(fw - cw - 12, cx)),
                            Math.max(12, Math.min(fh - ch - 12, cy)), cw, ch };
                };
                if (first) { // first show — fade the card in where it sits
                    fill.run();
                    double[] r = where.get();
                    card.resizeRelocate(r[0], r[1], r[2], r[3]);
                    // The card is placed at its final spot, then starts transparent and 8 px low,
                    // and both the fade and the rise wait 120 ms before running.
                    card.setOpacity(0);
                    card.setTranslateY(8);
                    FadeTransition in = new FadeTransition(Duration.millis(220), card);
                    in.setToValue(1);
                    in.setDelay(Duration.millis(120));
                    in.play();
                    TranslateTransition rise = new TranslateTransition(Duration.millis(320), card);
                    rise.setToY(0);
                    rise.setDelay(Duration.millis(120));
                    rise.setInterpolator(glide);
                    rise.play();
                } else {
                    // Crossfade the texts and glide the card FROM where it is.
                    FadeTransition out = new FadeTransition(Duration.millis(110), words);
                    out.setToValue(0);
                    out.setOnFinished(ev -> {
                        fill.run(); // new step's texts
                        double[] r = where.get(); // …and their real measured size
                        // A Region's height property is read-only and cannot be a KeyValue target,
                        // so this helper animates from the current height and each change resizes
                        // the card at the measured width.
                        javafx.beans.property.DoubleProperty fromH =
                                new javafx.beans.property.SimpleDoubleProperty(card.getHeight());
                        fromH.addListener((o, a, b) -> card.resize(r[2], b.doubleValue()));
                        new Timeline(new KeyFrame(Duration.millis(340),
                                new KeyValue(card.layoutXProperty(), r[0], glide),
                                new KeyValue(card.layoutYProperty(), r[1], glide),
                                new KeyValue(fromH, r[3], glide))).play();
                        FadeTransition in = new FadeTransition(Duration.millis(200), words);
                        in.setToValue(1);
                        in.setDelay(Duration.millis(140));
                        in.play();
                    });
                    out.play();
                }
                Glass.applyNow(card); // apply the glass look to the card now
                // Focus inside the root is what lets the root's key filter receive the arrow,
                // Enter and Escape keys.
                next.requestFocus();
            }));
        };

        next.setOnAction(e -> {
            // On the last step Next ends the tour instead of advancing.
            if (index[0] >= steps.size() - 1) end.run();
            else { index[0]++; show[0].run(); }
        });
        // The guard matters because the Left key fires Back on the first step too, where fill has
        // only hidden it.
        back.setOnAction(e -> { if (index[0] > 0) { index[0]--; show[0].run(); } });
        skip.setOnAction(e -> end.run());
        root.setFocusTraversable(true);
        // As a filter it runs before the focused button sees the key, so Enter acts as Next even
        // while Skip or Back has focus.
        root.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) { end.run(); e.consume(); }
            else if (e.getCode() == javafx.scene.input.KeyCode.RIGHT
                    || e.getCode() == javafx.scene.input.KeyCode.ENTER) { next.fire(); e.consume(); }
            else if (e.getCode() == javafx.scene.input.KeyCode.LEFT) { back.fire(); e.consume(); }
        });
        root.setOnMouseClicked(e -> e.consume()); // dim backdrop swallows clicks

        // The root fades in from transparent; the direct redraw below is needed because the
        // property listeners only fire on later changes.
        root.setOpacity(0);
        FadeTransition in = new FadeTransition(Duration.millis(260), root);
        in.setToValue(1);
        in.play();
        redrawScrim.call(null);
        show[0].run();
    }

    /** Places the radar pulse around the hole, grown and faded by the
     *  pulse progress {@code t}. */
    private static void placePulse(Rectangle p, double x, double y,
                                   double w, double h, double t) {
        // Example: t = 0.5 grows the rectangle 6 px on every side, makes the arcs 40 and sets
        // opacity 0.35; at t = 1 it is 12 px out and fully transparent.
        double grow = 12 * t;
        // Hidden for hole widths of 1 px or less, the no-target case.
        p.setVisible(w > 1);
        p.setX(x - grow);
        p.setY(y - grow);
        p.setWidth(w + grow * 2);
        p.setHeight(h + grow * 2);
        p.setArcWidth(28 + grow * 2);
        p.setArcHeight(28 + grow * 2);
        p.setOpacity(0.7 * (1 - t));
    }
}
