package net.bravovan.launcher.ui;

import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Scheletri di caricamento: riquadri grigi con la forma dei veri contenuti
 * (testate, blocchi di testo, pillole per i pulsanti). Una pulsazione
 * continua e un velo di luce che scorre danno la sensazione di movimento.
 */
public final class Skeleton {

    private Skeleton() {}

    /** Lista a righe: testata, riquadri di testo, pillola. */
    public static Node list(int rows) {
        VBox list = new VBox(10);
        list.setPadding(new Insets(6, 2, 6, 2));
        for (int i = 0; i < rows; i++) {
            HBox row = new HBox(12, block(40, 40, 10), lines(i), grow(), block(78, 28, 8));
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(10, 12, 10, 12));
            row.getStyleClass().add("skeleton-card");
            list.getChildren().add(row);
        }
        return pulse(list);
    }

    /** Griglia di riquadri: testata, titolo, riga breve. */
    public static Node grid(int count, double width, double height) {
        FlowPane grid = new FlowPane(14, 14);
        grid.setPadding(new Insets(6, 2, 6, 2));
        for (int i = 0; i < count; i++) {
            // The inner width is the card width minus 12 of padding on each side. For example,
            // 200x180 gives a 176x114 image, a 123.2 or 88 title and a 61.6 caption. A width of 24
            // or less goes negative, which block treats as fill-the-row.
            VBox card = new VBox(8, block(width - 24, height - 66, 8),
                    block((width - 24) * (i % 2 == 0 ? 0.7 : 0.5), 12, 6),
                    block((width - 24) * 0.35, 10, 5));
            card.setPadding(new Insets(12));
            // Min, pref and max are all set to the same size, so every card in the FlowPane is
            // exactly width x height.
            card.setPrefSize(width, height);
            card.setMinSize(width, height);
            card.setMaxSize(width, height);
            card.getStyleClass().add("skeleton-card");
            grid.getChildren().add(card);
        }
        return pulse(grid);
    }

    /** Scheda di dettaglio: corpo illustrato, titolo, righe di testo, pulsante. */
    public static Node detail() {
        VBox card = new VBox(12, block(-1, 160, 12), block(260, 22, 8),
                block(-1, 12, 6), block(-1, 12, 6), block(420, 12, 6), block(140, 34, 10));
        card.setPadding(new Insets(6, 2, 6, 2));
        return pulse(card);
    }

    /**
     * Blocco che respira finché l'immagine dell'{@link ImageView} indicata non
     * è caricata (o non fallisce), poi sfuma via e si nasconde. Lascia passare
     * i clic; le animazioni passano da {@link RenderGate}.
     */
    public static Region under(ImageView mirrored, double width, double height, double radius) {
        Region block = block(width, height, radius);
        block.getStyleClass().add("skeleton-under");
        block.setMouseTransparent(true);

        FadeTransition breathe = RenderGate.gate(new FadeTransition(Duration.millis(900), block));
        breathe.setFromValue(1.0);
        breathe.setToValue(0.55);
        breathe.setAutoReverse(true);
        breathe.setCycleCount(FadeTransition.INDEFINITE);

        // Appena la figura compare (o fallisce), lo scheletro sfuma via.
        Runnable dismiss = () -> {
            breathe.stop();
            FadeTransition fade = new FadeTransition(Duration.millis(220), block);
            fade.setToValue(0.0);
            fade.setOnFinished(e -> block.setVisible(false));
            fade.play();
        };
        Consumer<Image> watch = image -> {
            if (image == null) return;
            // If the image has already finished or failed, no later change will fire the listeners
            // below, so the skeleton is dismissed at once.
            if (image.getProgress() >= 1.0 || image.isError()) {
                dismiss.run();
                return;
            }
            image.progressProperty().addListener((o, was, p) -> {
                // runLater runs dismiss on the JavaFX application thread, whatever thread reports
                // the change.
                if (p.doubleValue() >= 1.0) Platform.runLater(dismiss);
            });
            image.errorProperty().addListener((o, was, err) -> {
                if (Boolean.TRUE.equals(err)) Platform.runLater(dismiss);
            });
        };
        watch.accept(mirrored.getImage());
        // Each new image is watched as well. A null image is ignored, so the block keeps
        // breathing.
        mirrored.imageProperty().addListener((o, old, now) -> watch.accept(now));

        // Fuori scena la pulsazione si ferma; riparte solo se il blocco è ancora visibile.
        block.sceneProperty().addListener((obs, was, scene) -> {
            if (scene == null) breathe.stop();
            else if (block.isVisible() && block.getOpacity() > 0) breathe.play();
        });
        return block;
    }

    /**
     * Sagoma di una persona: una testa e un corpo arrotondati che respirano.
     * Lascia passare i clic.
     */
    public static Node player() {
        VBox figure = new VBox(8, shimmer(64, 64, 14), shimmer(96, 150, 18));
        figure.setAlignment(Pos.CENTER);
        figure.setMouseTransparent(true);
        return figure;
    }

    /**
     * Blocco che respira piano finché è in scena e si ferma quando ne esce.
     * Lascia passare i clic.
     */
    public static Region shimmer(double width, double height, double radius) {
        Region block = block(width, height, radius);
        block.getStyleClass().add("skeleton-under");
        block.setMouseTransparent(true);

        FadeTransition breathe = RenderGate.gate(new FadeTransition(Duration.millis(900), block));
        breathe.setFromValue(1.0);
        breathe.setToValue(0.55);
        breathe.setAutoReverse(true);
        breathe.setCycleCount(FadeTransition.INDEFINITE);

        // Unlike under, this block restarts every time it joins a scene, because nothing here ever
        // dismisses it.
        block.sceneProperty().addListener((obs, was, scene) -> {
            if (scene == null) breathe.stop();
            else breathe.play();
        });
        return block;
    }

    /**
     * The seed picks a width from the table, and the second line is offset by 3 so the two lines
     * differ. Seed 0 gives 176 and 201.6.
     */
    private static Node lines(int seed) {
        double[] widths = {0.55, 0.42, 0.63, 0.48, 0.38, 0.58};
        VBox lines = new VBox(7,
                block(320 * widths[seed % widths.length], 13, 6),
                block(420 * widths[(seed + 3) % widths.length], 10, 5));
        lines.setAlignment(Pos.CENTER_LEFT);
        return lines;
    }

    private static Region grow() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
        return spacer;
    }

    /** Un blocco: larghezza fissa (oppure negativa per riempire la riga), altezza e raggio. */
    private static Region block(double width, double height, double radius) {
        Region r = new Region();
        r.getStyleClass().add("skeleton-block");
        // The inline style gives each block its own corner radius on top of the style class.
        r.setStyle("-fx-background-radius: " + radius + ";");
        r.setMinHeight(height);
        r.setPrefHeight(height);
        r.setMaxHeight(height);
        // A negative width leaves min and pref unset and the max unbounded, so the parent may
        // stretch the block across the row.
        if (width >= 0) {
            r.setMinWidth(width);
            r.setPrefWidth(width);
            r.setMaxWidth(width);
        } else {
            r.setMaxWidth(Double.MAX_VALUE);
        }
        return r;
    }

    /** Pulsazione a cicli infiniti + velo di luce in scorrimento, con freno fuori schermo. */
    private static Node pulse(Region root) {
        root.setMouseTransparent(true);
        FadeTransition breathe = RenderGate.gate(new FadeTransition(Duration.millis(1100), root));
        breathe.setFromValue(1.0);
        breathe.setToValue(0.7);
        breathe.setAutoReverse(true);
        breathe.setCycleCount(FadeTransition.INDEFINITE);

        Region sheen = new Region();
        sheen.getStyleClass().add("skeleton-sheen");
        // The sheen is unmanaged, so the StackPane neither lays it out nor sizes itself from it.
        // sizeSheen sizes it by hand.
        sheen.setManaged(false);
        sheen.setMouseTransparent(true);
        StackPane wrap = new StackPane(root, sheen);
        wrap.setMouseTransparent(true);
        wrap.setAlignment(Pos.TOP_LEFT);
        // The clip follows the wrapper's size, so the sheen is only drawn inside it.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(wrap.widthProperty());
        clip.heightProperty().bind(wrap.heightProperty());
        wrap.setClip(clip);

        TranslateTransition sweep = RenderGate.gate(new TranslateTransition(Duration.millis(1500), sheen));
        sweep.setInterpolator(Interpolator.EASE_BOTH);
        sweep.setCycleCount(FadeTransition.INDEFINITE);
        Runnable sizeSheen = () -> {
            // The sheen is 35% of the width, but never less than 160. At width 600 it is 210 wide
            // and travels from -210 to 810, entering and leaving fully.
            double w = Math.max(160, wrap.getWidth() * 0.35);
            sheen.resize(w, wrap.getHeight());
            sweep.setFromX(-w);
            sweep.setToX(wrap.getWidth() + w);
        };
        // A width change moves the sweep's endpoints, so the sweep restarts from its new start. A
        // height change only resizes the sheen.
        wrap.widthProperty().addListener((obs, o, n) -> { sizeSheen.run(); sweep.playFromStart(); });
        wrap.heightProperty().addListener((obs, o, n) -> sizeSheen.run());

        // Both animations run only while the wrapper is in a scene.
        wrap.sceneProperty().addListener((obs, was, scene) -> {
            if (scene != null) {
                breathe.play();
                sweep.play();
            } else {
                breathe.stop();
                sweep.stop();
            }
        });
        return wrap;
    }
}
