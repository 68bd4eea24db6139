/*
 * Lets the user pick a PNG, GIF or JPG, decodes it into frames (GIF frames with their delays, or
 * one still image), asks CapeArt whether the first frame already looks like a cloak texture, and
 * opens a dialog to turn it into a cloak. show reads the file and hands everything to a Flow,
 * whose run builds the window. refresh and renderPreview keep the labels and both previews in step
 * with the current mode. Each converter control swaps the immutable Options through update, which
 * debounces the preview. A confirmed dialog returns a Result whose prepare callable renders the
 * final texture or GIF later, from the mode and options captured at confirmation.
 */
package net.bravovan.launcher.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import net.bravovan.launcher.data.CapePhysicsPresetData;
import net.bravovan.launcher.data.GifFrames;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.velo.client.cosmetics.capeart.CapeArt;

/**
 * Turns a picture the user picked into a cloak.
 *
 * <p>The window shows how the cloak will look: on the player, and the
 * outside flat below it. A picture detected as a cloak texture is used as
 * it is by default, anything else goes through the converter; the user can
 * switch between the two either way.
 *
 * <p>Animated GIFs stay animated with Velo+; without it only the first
 * frame is used.
 */
public final class CapeImportDialog {

    /** The outcome of the confirmed dialog. */
    public record Result(String name, CapePhysicsPresetData preset, Callable<Prepared> prepare) {}

    /** The finished cloak: a still texture, or the bytes of an animated GIF. */
    public record Prepared(BufferedImage texture, byte[] gif) {}

    /**
     * Parallel to QUALITY_SCALES by index: scale s gives a 64*s by 32*s texture, so index 3 (scale
     * 8) is 512 x 256.
     */
    private static final String[] QUALITY_NAMES = {
            "Classic 64 x 32", "HD 128 x 64", "HD 256 x 128", "HD 512 x 256",
            "Ultra 1024 x 512", "2K 2048 x 1024",
    };
    /**
     * Indexes must stay aligned with QUALITY_NAMES; the quality combo box maps its selected index
     * straight into this array.
     */
    private static final int[] QUALITY_SCALES = {1, 2, 4, 8, 16, 32};

    /**
     * Size of the 3D preview pane, used both as its min/pref size and as the thumbnail size passed
     * to capeThumbnail.
     */
    private static final double PREVIEW_W = 230;
    private static final double PREVIEW_H = 250;

    /**
     * Not instantiable; all work goes through the static show.
     */
    private CapeImportDialog() {}

    /** Runs the picker; empty when the player backs out. */
    public static Optional<Result> show(Stage owner) {
        // Velo+ status is read once, from the cached value, and decides whether a multi-frame GIF
        // stays animated for the whole run.
        boolean plus = StoreApi.isPlusCached();
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Upload your own cloak - a cloak texture or any picture");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Pictures (PNG, GIF, JPG)", "*.png", "*.gif", "*.jpg", "*.jpeg"));
        // Blocks until the chooser closes; null means the user cancelled, which ends the flow with
        // an empty result.
        File file = chooser.showOpenDialog(owner);
        if (file == null) return Optional.empty();

        List<CapeArt.Picture> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        // A GIF is recognised only by its extension, compared case-insensitively under
        // Locale.ROOT, so "CAPE.GIF" also counts.
        boolean gifFile = file.getName().toLowerCase(Locale.ROOT).endsWith(".gif");
        try {
            if (gifFile) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    // Each decoded frame becomes a Picture and its delay is added at the same
                    // index, keeping frames and delays parallel lists.
                    for (GifFrames.Frame frame : GifFrames.decode(in, 1024).frames()) {
                        frames.add(CapeArt.Picture.of(frame.image()));
                        delays.add(frame.delayMillis());
                    }
                }
            } else {
                // ImageIO.read returns null when no installed reader recognises the file; frames
                // then stays empty and the error dialog below is shown.
                BufferedImage image = ImageIO.read(file);
                if (image != null) {
                    frames.add(CapeArt.Picture.of(image));
                    // A still picture gets a nominal 100 ms delay so delays keeps the same length
                    // as frames.
                    delays.add(100);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read or decode failure, runtime exceptions included, drops frames already
            // decoded, so a half-read GIF is handled exactly like an unreadable file.
            frames.clear();
        }
        if (frames.isEmpty()) {
            ErrorDialog.show(owner, "Can't read that picture",
                    "\"" + file.getName() + "\" isn't a PNG, GIF or JPG we can open.", null, null);
            return Optional.empty();
        }
        // Animation needs both more than one frame and Velo+; a single-frame GIF is treated as a
        // still picture.
        boolean animated = frames.size() > 1 && plus;
        CapeArt.Picture first = frames.get(0);
        CapeArt.Detection detection = CapeArt.detect(first);
        // The firstFrameOnly argument is true only for a multi-frame GIF without Velo+; note()
        // uses it to explain why the animation was dropped.
        return new Flow(owner, file, frames, delays, animated, gifFile && frames.size() > 1 && !plus,
                first, detection).run();
    }

    /** State of one dialog run. */
    private static final class Flow {
        /**
         * Picked file and decoded content, fixed for the run; frames and delays are parallel lists
         * and first is frames.get(0).
         */
        final Stage owner;
        final File file;
        final List<CapeArt.Picture> frames;
        final List<Integer> delays;
        final boolean animated;
        final CapeArt.Picture first;
        final CapeArt.Detection detection;

        /** True while the window treats the picture as an image to paint onto the cape. */
        boolean convert;
        /**
         * Replaced wholesale by update on every converter change; renderPreview and the result
         * converter read whatever value it holds at that moment.
         */
        CapeArt.Options options;

        /**
         * Header controls created once and rewritten by refresh whenever the mode flips.
         */
        final Label badge = new Label();
        final Label title = new Label();
        final Label detail = new Label();
        final Hyperlink switchMode = new Hyperlink();
        final StackPane preview3d = new StackPane();
        final ImageView flat = new ImageView();
        final VBox converter = new VBox(10);
        /**
         * Each converter change restarts this 120 ms pause, so dragging a slider fires many
         * updates but renderPreview runs only once the changes stop for 120 ms.
         */
        final PauseTransition debounce = new PauseTransition(Duration.millis(120));

        Flow(Stage owner, File file, List<CapeArt.Picture> frames, List<Integer> delays,
             boolean animated, boolean firstFrameOnly, CapeArt.Picture first,
             CapeArt.Detection detection) {
            this.owner = owner;
            this.file = file;
            this.frames = frames;
            this.delays = delays;
            this.animated = animated;
            // Assigned here although the field is declared further down; a final field can be set
            // anywhere in the constructor.
            this.firstFrameOnly = firstFrameOnly;
            this.first = first;
            this.detection = detection;
            // A detected cloak texture is kept as it is by default; anything
            // else is converted.
            this.convert = !detection.isCape();
            // Options must exist before run, because buildConverter seeds its controls (fit, zoom,
            // quality, pixel art) from them.
            this.options = CapeArt.Options.defaults(detection, first);
        }

        /** Set when an animated GIF is cut to its first frame because Velo+ is missing. */
        final boolean firstFrameOnly;

        Optional<Result> run() {
            Dialog<Result> dialog = new Dialog<>();
            dialog.initOwner(owner);
            dialog.setTitle("Upload your own cloak");
            dialog.setHeaderText(null);
            DialogStyling.apply(dialog);

            // The name field starts as the file name without its extension.
            TextField name = new TextField(stripExtension(file.getName()));
            name.setPromptText("Cloak name");

            badge.getStyleClass().add("button-sm");
            title.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
            detail.setWrapText(true);
            detail.setMaxWidth(560);
            detail.setStyle("-fx-text-fill: -velo-text-2, #A9A9B3;");
            // Flipping the mode goes through refresh, which updates the texts, shows or hides the
            // converter and re-renders the previews.
            switchMode.setOnAction(e -> { convert = !convert; refresh(); });

            // left side - how it ends up
            preview3d.setMinSize(PREVIEW_W, PREVIEW_H);
            preview3d.setPrefSize(PREVIEW_W, PREVIEW_H);
            preview3d.setStyle("-fx-background-color: radial-gradient(center 50% 60%, radius 70%,"
                    + " #5ac8ff30 0%, transparent 100%), -velo-surface-2; -fx-background-radius: 12;");
            // Smoothing is off so the small outside cut (10 x 16 texels on a classic texture)
            // stays blocky when scaled up to 96 px high.
            flat.setSmooth(false);
            flat.setPreserveRatio(true);
            flat.setFitHeight(96);
            Label flatCaption = new Label("Your cloak's outside");
            flatCaption.setStyle("-fx-font-size: 11px; -fx-text-fill: #8A8A96;");
            VBox left = new VBox(10, preview3d, new HBox(10, flat, flatCaption));
            ((HBox) left.getChildren().get(1)).setAlignment(Pos.CENTER_LEFT);

            // right side - name, cloth physics and the converter when needed
            buildConverter();
            // Cloth physics defaults; these sliders are read only when the dialog is confirmed, so
            // moving them does not re-render the preview.
            Slider stiff = slider(0, 1, 0.6), grav = slider(0, 3, 1.0),
                    damp = slider(0, 1, 0.9), wind = slider(0, 2, 0.5),
                    segments = slider(2, 16, 6);
            // Snapping to whole ticks keeps the segment count an integer while dragging; the
            // result converter still rounds it.
            segments.setSnapToTicks(true);
            segments.setMajorTickUnit(1);
            segments.setBlockIncrement(1);
            GridPane physicsGrid = grid();
            int row = 0;
            physicsGrid.addRow(row++, new Label("Stiffness"), stiff);
            physicsGrid.addRow(row++, new Label("Gravity"), grav);
            physicsGrid.addRow(row++, new Label("Damping"), damp);
            physicsGrid.addRow(row++, new Label("Wind"), wind);
            physicsGrid.addRow(row, new Label("Segments"), segments);
            TitledPane physics = new TitledPane("Cloth physics", physicsGrid);
            physics.setExpanded(false);
            VBox right = new VBox(12, labelled("Name", name), converter, physics);
            right.setPrefWidth(330);

            HBox body = new HBox(18, left, right);
            VBox content = new VBox(12, new HBox(10, badge, title), detail, switchMode, body);
            content.setPadding(new Insets(18));
            content.setPrefWidth(620);

            ScrollPane scroll = new ScrollPane(content);
            scroll.setFitToWidth(true);
            scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
            // The viewport follows the content height but is capped at the visible screen height
            // minus 220, e.g. 680 px on a 900 px screen, leaving room for the header and buttons.
            double screenH = Screen.getPrimary().getVisualBounds().getHeight();
            scroll.prefViewportHeightProperty().bind(
                    Bindings.min(content.heightProperty(), screenH - 220));
            scroll.setMaxHeight(screenH - 200);
            dialog.getDialogPane().setContent(scroll);
            dialog.setResizable(true);

            ButtonType confirm = new ButtonType("Add to my cloaks", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, confirm);
            // The handler is set before the first refresh; that refresh calls renderPreview
            // directly, so the first preview is not delayed.
            debounce.setOnFinished(e -> renderPreview());
            refresh();

            // Cancel or closing the window yields null, which showAndWait turns into an empty
            // Optional.
            dialog.setResultConverter(button -> {
                if (button != confirm) return null;
                CapePhysicsPresetData preset = new CapePhysicsPresetData(
                        (float) stiff.getValue(), (float) grav.getValue(),
                        (float) damp.getValue(), (float) wind.getValue(),
                        (int) Math.round(segments.getValue()));
                // Mode and options are copied into locals so the callable renders what was shown
                // when the user confirmed, not whatever the fields hold when it runs.
                boolean asIs = !convert;
                CapeArt.Options chosen = options;
                // A blank name falls back to "Cloak"; otherwise surrounding spaces are trimmed.
                return new Result(name.getText().isBlank() ? "Cloak" : name.getText().trim(),
                        preset, () -> prepare(asIs, chosen));
            });
            return dialog.showAndWait();
        }

        /** Renders the chosen version of the picture. */
        Prepared prepare(boolean asIs, CapeArt.Options chosen) throws IOException {
            // A still result decodes the PNG bytes from stillPng back into an image and leaves gif
            // null; the animated branch rereads the original file and leaves texture null.
            if (!animated) {
                byte[] png = CapeArt.stillPng(first, detection, chosen, asIs);
                return new Prepared(ImageIO.read(new ByteArrayInputStream(png)), null);
            }
            return new Prepared(null, CapeArt.animatedGif(Files.readAllBytes(file.toPath()),
                    frames, delays, detection, chosen, asIs));
        }
        /** The texture of a picture for the given mode. */
        CapeArt.Picture texture(CapeArt.Picture picture, boolean asIs, CapeArt.Options o) {
            return asIs ? CapeArt.normalize(picture, detection) : CapeArt.convert(picture, o);
        }

        // --- the window reacts to what was picked -----------------------------

        void refresh() {
            // The texts depend on two things: the current mode and whether detection thought the
            // picture was a cloak, which gives four combinations of title, detail and link text.
            boolean cape = !convert;
            if (cape) {
                badge.setText("\u2713 Cloak texture");
                badge.setStyle("-fx-background-color: #3DDC9733; -fx-text-fill: #3DDC97;"
                        + " -fx-background-radius: 8; -fx-padding: 2 8;");
                title.setText(detection.isCape() ? detection.title() : "Used as a cloak texture");
                detail.setText((detection.isCape() ? detection.detail()
                        : "Used exactly as it is, as a cloak texture.") + note());
                switchMode.setText(detection.isCape()
                        ? "Not right? Treat it as a picture and convert it instead"
                        : "Back to converting it");
            } else {
                badge.setText("Picture");
                badge.setStyle("-fx-background-color: #5ac8ff33; -fx-text-fill: #5ac8ff;"
                        + " -fx-background-radius: 8; -fx-padding: 2 8;");
                title.setText("We'll turn it into a cloak");
                detail.setText((detection.isCape() ? "Converting it like an ordinary picture."
                        : detection.detail()) + " The elytra gets your art too." + note());
                switchMode.setText(detection.isCape()
                        ? "Use it as a cloak texture after all" : "It already is a cloak texture? Use it as it is");
            }
            // Managed follows visible so a hidden converter also gives up its layout space instead
            // of leaving a gap.
            converter.setVisible(convert);
            converter.setManaged(convert);
            // Mode changes render at once rather than through the debounce.
            renderPreview();
        }

        String note() {
            // Suffix appended to the detail text: the frame count when animated, the Velo+
            // explanation when the GIF was cut to one frame, otherwise nothing.
            if (animated) {
                return " Animated: " + frames.size() + " frames - every Velo player sees it move."
                        + " Animated cloaks go up to 1024 x 512 (still ones up to 2K).";
            }
            return firstFrameOnly
                    ? " Animated cloaks are part of Velo+, so the first frame is used." : "";
        }

        void schedulePreview() { debounce.playFromStart(); }

        /** Refreshes both previews. */
        void renderPreview() {
            // Only the first frame is previewed, even for animations. The converted preview caps
            // the scale at 8, so choosing 2K (scale 32) previews at 512 x 256, while prepare
            // renders the chosen scale.
            CapeArt.Picture texture = convert
                    ? CapeArt.convert(first, options.withScale(Math.min(options.scale(), 8)))
                    : CapeArt.normalize(first, detection, 1024);
            BufferedImage image = texture.toImage();
            preview3d.getChildren().setAll(new ImageView(
                    PlayerSkin3DView.capeThumbnail(image, PREVIEW_W, PREVIEW_H)));
            // the cloak's outside, cut from the texture
            int unit = Math.max(1, texture.width() / 64);
            // The outside is a 10 x 16 unit block starting one unit in from the top-left corner;
            // at unit 8 that is an 80 x 128 cut at (8, 8).
            BufferedImage outside = image.getSubimage(unit, unit, 10 * unit, 16 * unit);
            flat.setImage(SwingFXUtils.toFXImage(outside, null));
        }

        void buildConverter() {
            ToggleGroup fitGroup = new ToggleGroup();
            HBox fits = new HBox(6);
            String[][] fitNames = {{"Fill", "Crop to fill the cloak"},
                    {"Fit", "Whole picture, background around it"}, {"Stretch", "Squeeze it in"}};
            // Buttons map by index onto the first three Fit constants, so fitNames must list them
            // in the same order as the enum.
            for (int i = 0; i < 3; i++) {
                CapeArt.Fit fit = CapeArt.Fit.values()[i];
                ToggleButton b = new ToggleButton(fitNames[i][0]);
                b.setTooltip(new Tooltip(fitNames[i][1]));
                b.getStyleClass().add("button-sm");
                b.setToggleGroup(fitGroup);
                b.setSelected(options.fit() == fit);
                // Reselecting keeps one placement always chosen, since clicking the selected
                // button of a ToggleGroup would otherwise clear it.
                b.setOnAction(e -> { b.setSelected(true);
                    // Options is immutable: each control builds a copy of every component and
                    // replaces just its own, so a new component means changing each of these
                    // constructor calls.
                    update(o -> new CapeArt.Options(fit, o.zoom(), o.panX(), o.panY(),
                            o.background(), o.scale(), o.pixelArt(), o.elytra(), o.artInside())); });
                fits.getChildren().add(b);
            }

            Slider zoom = slider(1, 4, options.zoom());
            zoom.valueProperty().addListener((obs, o, v) -> update(p -> new CapeArt.Options(
                    p.fit(), v.doubleValue(), p.panX(), p.panY(), p.background(), p.scale(),
                    p.pixelArt(), p.elytra(), p.artInside())));
            // Both pan sliders run from -1 to 1 and start centred at 0.
            Slider panX = slider(-1, 1, 0);
            panX.valueProperty().addListener((obs, o, v) -> update(p -> new CapeArt.Options(
                    p.fit(), p.zoom(), v.doubleValue(), p.panY(), p.background(), p.scale(),
                    p.pixelArt(), p.elytra(), p.artInside())));
            Slider panY = slider(-1, 1, 0);
            panY.valueProperty().addListener((obs, o, v) -> update(p -> new CapeArt.Options(
                    p.fit(), p.zoom(), p.panX(), v.doubleValue(), p.background(), p.scale(),
                    p.pixelArt(), p.elytra(), p.artInside())));

            // The automatic background comes back as packed RGB; the picker is seeded by unpacking
            // it, e.g. 0x336699 gives red 0x33, green 0x66, blue 0x99.
            int auto = CapeArt.autoBackground(first);
            CheckBox autoBg = new CheckBox("Auto");
            autoBg.setSelected(true);
            ColorPicker color = new VeloColorPicker(Color.rgb(
                    auto >> 16 & 0xFF, auto >> 8 & 0xFF, auto & 0xFF));
            color.getStyleClass().add("button-sm");
            // The picker stays disabled while Auto is ticked; the Auto checkbox toggles this.
            color.setDisable(true);
            Runnable applyBg = () -> {
                Color c = color.getValue();
                // With Auto ticked the background is 0; otherwise each 0..1 channel is scaled to
                // 0..255 and packed with full alpha, so pure red becomes 0xFFFF0000 and a picked
                // colour never packs to 0.
                int argb = autoBg.isSelected() ? 0
                        : 0xFF000000 | (int) Math.round(c.getRed() * 255) << 16
                        | (int) Math.round(c.getGreen() * 255) << 8 | (int) Math.round(c.getBlue() * 255);
                update(p -> new CapeArt.Options(p.fit(), p.zoom(), p.panX(), p.panY(),
                        argb, p.scale(), p.pixelArt(), p.elytra(), p.artInside()));
            };
            autoBg.setOnAction(e -> { color.setDisable(autoBg.isSelected()); applyBg.run(); });
            color.setOnAction(e -> applyBg.run());
            HBox bgRow = new HBox(8, autoBg, color);
            bgRow.setAlignment(Pos.CENTER_LEFT);

            ComboBox<String> quality = new ComboBox<>();
            quality.getItems().addAll(QUALITY_NAMES);
            // Selects the entry whose scale matches the default options; if none matches, index 0
            // (Classic) stays selected.
            int q = 0;
            for (int i = 0; i < QUALITY_SCALES.length; i++) {
                if (QUALITY_SCALES[i] == options.scale()) q = i;
            }
            quality.getSelectionModel().select(q);
            quality.setOnAction(e -> {
                // Math.max guards against index -1 when nothing is selected, falling back to scale
                // 1.
                int s = QUALITY_SCALES[Math.max(0, quality.getSelectionModel().getSelectedIndex())];
                update(p -> p.withScale(s)); });

            CheckBox pixel = new CheckBox("Pixel art (sharp, blocky edges)");
            pixel.setSelected(options.pixelArt());
            pixel.setOnAction(e -> update(p -> new CapeArt.Options(p.fit(), p.zoom(), p.panX(),
                    p.panY(), p.background(), p.scale(), pixel.isSelected(), p.elytra(), p.artInside())));
            CheckBox elytra = new CheckBox("Paint my elytra too");
            elytra.setSelected(true);
            elytra.setOnAction(e -> update(p -> new CapeArt.Options(p.fit(), p.zoom(), p.panX(),
                    p.panY(), p.background(), p.scale(), p.pixelArt(), elytra.isSelected(), p.artInside())));
            CheckBox inside = new CheckBox("Art on the inside as well");
            inside.setOnAction(e -> update(p -> new CapeArt.Options(p.fit(), p.zoom(), p.panX(),
                    p.panY(), p.background(), p.scale(), p.pixelArt(), p.elytra(), inside.isSelected())));

            GridPane g = grid();
            int row = 0;
            g.addRow(row++, new Label("Placement"), fits);
            g.addRow(row++, new Label("Zoom"), zoom);
            g.addRow(row++, new Label("Left / right"), panX);
            g.addRow(row++, new Label("Up / down"), panY);
            g.addRow(row++, new Label("Background"), bgRow);
            g.addRow(row, new Label("Quality"), quality);
            converter.getChildren().setAll(g, pixel, elytra, inside);
        }

        /**
         * Every converter control funnels through here: the transform gets the current options,
         * its result replaces them, and the preview is rescheduled.
         */
        void update(UnaryOperator<CapeArt.Options> change) {
            options = change.apply(options);
            schedulePreview();
        }
    }

    /**
     * Puts a small grey caption above the given control.
     */
    private static VBox labelled(String text, Node node) {
        Label label = new Label(text);
        label.setStyle("-fx-font-size: 11px; -fx-text-fill: #8A8A96;");
        return new VBox(4, label, node);
    }

    /**
     * Shared spacing for the physics and converter grids.
     */
    private static GridPane grid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        return grid;
    }

    /**
     * Tick labels hidden and a fixed preferred width so sliders line up in both grids.
     */
    private static Slider slider(double min, double max, double value) {
        Slider slider = new Slider(min, max, value);
        slider.setShowTickLabels(false);
        slider.setPrefWidth(200);
        return slider;
    }

    /**
     * dot > 0 leaves names starting with a dot unchanged and removes only the last extension, so
     * "my.cape.png" becomes "my.cape".
     */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
