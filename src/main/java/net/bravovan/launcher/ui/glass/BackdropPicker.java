package net.bravovan.launcher.ui.glass;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import net.bravovan.launcher.ui.Icons;
import net.bravovan.launcher.ui.UiImages;

/** The pixel-scene backdrop picker: a grid of scene thumbnails plus a
 *  Custom tile, a Glass slider (Clear → Dark), and — for Custom with
 *  Velo Client+ — Blur and Dim sliders.
 *
 *  Builds itself; the host owns persistence. Slider values are committed
 *  when a drag ends or the mouse is released. */
public final class BackdropPicker {
    /** Tile thumbnails, cached by scene id. */
    private static final Map<String, Image> THUMBS =
            new ConcurrentHashMap<>();
    /**
     * Thumbnails are rendered and clipped at exactly this size.
     */
    private static final int TW = 160, TH = 100; // 16:10 tile

    private BackdropPicker() {}

    public static Node build(Host host) {
        FlowPane tiles = new FlowPane(10, 10);
        for (PixelScenes.Info info : PixelScenes.ALL)
            tiles.getChildren().add(tile(info.id(), info.name(),
                    host.current().equals(info.id()), host, sceneThumb(info.id())));
        StackPane art = new StackPane(Icons.icon("image", 20, Color.web("#E4E4E8")));
        art.getStyleClass().add("bg-tile-custom");
        ImageView badge = new ImageView(
                UiImages.resource("/net/bravovan/launcher/images/badges/plus.png", 42, 28));
        badge.setFitWidth(21);
        badge.setFitHeight(14);
        StackPane.setAlignment(badge, Pos.TOP_RIGHT);
        StackPane.setMargin(badge, new Insets(6));
        art.getChildren().add(badge);
        tiles.getChildren().add(tile("custom", "Custom", "custom".equals(host.current()),
                host, art));

        VBox box = new VBox(12, tiles);
        box.getChildren().add(sliderRow("Glass", "Clear", "Dark",
                host.glassDarkness(), host::setGlassDarkness));
        // The Blur/Dim rows show only while Custom is selected with Velo Client+.
        if ("custom".equals(host.current()) && host.plus()) {
            // Both sliders share this array, so setCustom always gets the latest blur and dim
            // together.
            double[] bd = {host.customBlur(), host.customDim()};
            box.getChildren().add(sliderRow("Blur", "Sharp", "Soft", bd[0], v -> {
                bd[0] = v;
                host.setCustom(bd[0], bd[1]);
            }));
            box.getChildren().add(sliderRow("Dim", "Bright", "Dark", bd[1], v -> {
                bd[1] = v;
                host.setCustom(bd[0], bd[1]);
            }));
        }
        return box;
    }

    private static Node tile(String id, String name, boolean on, Host host, Node art) {
        // 160x100 art frame with a rounded-corner clip.
        StackPane frame = new StackPane(art);
        frame.setMinSize(TW, TH);
        frame.setMaxSize(TW, TH);
        Rectangle clip = new Rectangle(TW, TH);
        clip.setArcWidth(18);
        clip.setArcHeight(18);
        frame.setClip(clip);

        Label label = new Label(name);
        label.getStyleClass().add("bg-tile-name");
        VBox tile = new VBox(6, frame, label);
        tile.getStyleClass().addAll("bg-tile", on ? "bg-tile-on" : "bg-tile-off");
        tile.setPadding(new Insets(5));
        tile.setOnMouseClicked(e -> {
            // The Custom tile goes to host.custom(), never pick(). "custom" is not a scene id
            // here.
            if (id.equals("custom")) host.custom();
            else host.pick(id);
        });
        return tile;
    }

    /** The scene's base frame, nearest-sampled down to tile size on a
     *  virtual thread and cached. */
    private static Node sceneThumb(String id) {
        ImageView view = new ImageView();
        view.setFitWidth(TW);
        view.setFitHeight(TH);
        view.setSmooth(true);
        // On a miss, the view is returned empty and gets its image once the render finishes.
        Image cached = THUMBS.get(id);
        if (cached != null) {
            view.setImage(cached);
            return view;
        }
        // Rendering and downsampling run off the FX thread. Two builds that miss the same id both
        // render, and the later put wins.
        Thread.ofVirtual().start(() -> {
            PixelScenes.Scene scene = PixelScenes.render(id);
            int[] src = scene.base();
            int[] out = new int[TW * TH];
            // The base frame is 1280x800.
            for (int y = 0; y < TH; y++)
                for (int x = 0; x < TW; x++)
                    out[y * TW + x] = src[(y * 800 / TH)
                            * 1280 + (x * 1280 / TW)];
            // The image, cache entry and view are set on the FX thread.
            Platform.runLater(() -> {
                WritableImage image = new WritableImage(TW, TH);
                image.getPixelWriter().setPixels(0, 0, TW, TH,
                        PixelFormat.getIntArgbInstance(), out, 0, TW);
                THUMBS.put(id, image);
                view.setImage(image);
            });
        });
        return view;
    }

    private static Node sliderRow(String title, String lo, String hi, double value,
                                  Consumer<Double> onChange) {
        Label name = new Label(title);
        name.getStyleClass().add("t-strong");
        name.setMinWidth(54);
        // The range is 0 to 1, matching the host's glass, blur and dim values.
        Slider slider = new Slider(0, 1, value);
        HBox.setHgrow(slider, Priority.ALWAYS);
        slider.valueChangingProperty().addListener((obs, was, changing) -> {
            // This commits only when a drag ends, not for every intermediate value.
            if (!changing) onChange.accept(slider.getValue());
        });
        // A track click doesn't toggle valueChanging, so commit on mouse release too.
        slider.setOnMouseReleased(e -> onChange.accept(slider.getValue()));
        Label left = new Label(lo);
        left.getStyleClass().add("t-muted");
        Label right = new Label(hi);
        right.getStyleClass().add("t-muted");
        HBox row = new HBox(10, name, left, slider, right);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(560);
        return row;
    }

    public interface Host {
        /** Id of the current backdrop, or "custom". */
        String current();
        /** Velo Client+ — shows the custom Blur/Dim rows. */
        boolean plus();
        /** Select a scene. */
        void pick(String sceneId);
        /** Select the Custom tile. */
        void custom();
        double glassDarkness();                  // 0 clear … 1 dark
        void setGlassDarkness(double v);
        double customBlur();
        double customDim();
        void setCustom(double blur, double dim);
    }
}
