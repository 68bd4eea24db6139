/*
 * Builds the name-style editor panel and a live preview pane that share one cached NameStyle in
 * static fields. Every control calls commit, which replaces the cached style, saves it together
 * with the on/off switch and runs an optional refresh. The panel rebuilds all of its sections
 * through a self-referencing redraw runnable, while the preview pane's name previews read the
 * cached style through suppliers. The plus subscription status is fetched once in the background,
 * and the panel redraws on the JavaFX thread when it arrives. Either view calls load first, so the
 * cache is filled before any section reads it.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.bravovan.launcher.data.NameStyleSetting;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.velo.client.namestyle.NameStyle;
import net.bravovan.velo.client.namestyle.NameStyleEffects;

/**
 * Editor and live preview stage for the Velo+ name style. Every change is saved right away.
 */
final class NameStyleEditor {
    /**
     * Static-only holder; the private constructor keeps it from being created.
     */
    private NameStyleEditor() {
    }

    /**
     * Cached style shared by every preview and control; null until load runs, and again after
     * forget.
     */
    private static NameStyle style;
    /**
     * On/off switch, read together with style in load. It is saved as enabled only while plus()
     * also holds.
     */
    private static boolean enabled;
    /** Velo+ status as fetched from the store; null until the check has finished. */
    private static Boolean plus;
    /** Refreshes the note on the preview stage. */
    private static Runnable noteUpdater = () -> {};

    /**
     * Fixed colours offered as one-click picks under the colour picker, each packed as 0xRRGGBB.
     */
    private static final int[] PALETTE = {
            0xFF2D3C, 0xFF7A00, 0xFFC93C, 0xFFF06B, 0x7CFF00, 0x3DDC97,
            0x00E5FF, 0x2DD4BF, 0x5AA9FF, 0x3B4CFF, 0x7B2FF7, 0xB46CFF,
            0xFF4FD8, 0xFFB7C5, 0xFFFFFF, 0xA9A9B3, 0x55555F, 0x111111
    };

    /** Drops the cached style so the next view re-reads the saved one. */
    static void forget() {
        // Only style is cleared, but load tests style alone, so the next load also re-reads
        // enabled.
        style = null;
    }

    private static void load() {
        // The null check lets stage and panel both call load without overwriting unsaved in-memory
        // state that the other view is already showing.
        if (style == null) {
            style = NameStyleSetting.style();
            enabled = NameStyleSetting.enabled();
        }
    }

    /**
     * True when the user has Velo+, going by the fetched status or the store's cache.
     */
    private static boolean plus() {
        // Either source is enough: a cached store flag counts even while the background check is
        // still pending or after it returned false.
        return Boolean.TRUE.equals(plus) || StoreApi.isPlusCached();
    }

    private static void commit(NameStyle changed, Runnable refresh) {
        // The field is replaced before saving, so the save, the loadout sync and the refresh all
        // see the new style.
        style = changed;
        // The stored switch is the logical AND of enabled and plus(). Without plus the style is
        // still saved but marked off, while enabled in memory keeps the user's choice.
        NameStyleSetting.save(style, enabled && plus());
        CosmeticsView.syncActiveLoadout();
        // Continuous controls such as sliders and the colour square pass null here, so the panel
        // is not rebuilt mid-drag and the dragged control stays in place.
        if (refresh != null) {
            refresh.run();
        }
    }

    // ---- live preview stage --------------------------------------------------

    static StackPane stage(String playerName) {
        // Fills the cache first, because the previews built below read style through suppliers.
        load();
        // A null or blank player name falls back to a fixed sample name.
        String name = playerName == null || playerName.isBlank() ? "Steve" : playerName;

        // Name tag above the head.
        Label tagLabel = small("LIVE PREVIEW");
        // Each preview gets a supplier of the shared field rather than the style value itself, so
        // it reads whatever style holds when it asks.
        NamePreview tag = new NamePreview(name, () -> style, 34, 300);
        StackPane tagBox = new StackPane(tag);
        tagBox.setPadding(new Insets(6, 14, 6, 14));
        tagBox.setMaxWidth(Region.USE_PREF_SIZE);
        tagBox.setStyle("-fx-background-color: rgba(0,0,0,0.42); -fx-background-radius: 8;");
        VBox tagBlock = new VBox(8, tagBox, small("ABOVE YOUR HEAD"));
        tagBlock.setAlignment(Pos.CENTER);

        // Chat - name inline between plain text segments.
        VBox chat = new VBox(4,
                chatLine("<", name, "> gg, that was close"),
                chatLine("<Steve> clean", null, null),
                chatLine("<Alex> nice name, ", name, ""),
                chatLine("", name, " joined the game"));
        chat.setPadding(new Insets(10, 12, 10, 12));
        chat.setStyle("-fx-background-color: rgba(0,0,0,0.45); -fx-background-radius: 8;");
        VBox chatBlock = new VBox(8, chat, small("CHAT"));

        // Tab list row.
        HBox tab = new HBox(8);
        Region head = new Region();
        head.setMinSize(16, 16);
        head.setMaxSize(16, 16);
        head.setStyle("-fx-background-color: #6B4A35; -fx-background-radius: 2;");
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        Label ping = new Label("▂▄▆█");
        ping.setStyle("-fx-text-fill: #3DDC97; -fx-font-size: 11px;");
        tab.getChildren().addAll(head, new NamePreview(name, () -> style, 15, 200), grow, ping);
        tab.setAlignment(Pos.CENTER_LEFT);
        tab.setPadding(new Insets(5, 10, 5, 8));
        tab.setStyle("-fx-background-color: rgba(0,0,0,0.38); -fx-background-radius: 6;");
        VBox tabBlock = new VBox(8, tab, small("TAB LIST"));

        Label note = new Label();
        note.getStyleClass().add("t-muted");
        note.setWrapText(true);
        // Chooses among three notes. Without plus it shows the membership text; with plus it shows
        // the on or off text according to enabled.
        Runnable updateNote = () -> note.setText(!plus()
                ? "Name Styles are part of Velo+. Try anything here - it switches "
                        + "on once you're a member."
                : enabled
                        ? "On. Every Velo player sees your name like this - changes "
                                + "reach your running game right away."
                        : "Off. Switch it on at the top of the editor.");
        updateNote.run();
        // Publishes this note's updater so the panel's redraw can refresh it. If the pane was
        // never built, the default no-op runs instead.
        noteUpdater = updateNote;

        VBox column = new VBox(26, tagLabel, tagBlock, chatBlock, tabBlock, note);
        column.setPadding(new Insets(28, 26, 28, 26));
        column.setMaxWidth(380);

        StackPane stage = new StackPane(column);
        StackPane.setAlignment(column, Pos.TOP_CENTER);
        stage.setMinWidth(320);
        stage.setStyle("-fx-background-color: radial-gradient(center 50% 30%, radius 60%, "
                + "#ff2d3c22 0%, transparent 100%), derive(-velo-background, 3%); "
                + "-fx-border-color: transparent -velo-hairline transparent -velo-hairline; "
                + "-fx-border-width: 0 1 0 1;");
        return stage;
    }

    /**
     * Lays out one chat line as optional plain text, the styled name, then optional trailing text.
     * A null name gives a plain line; before must not be null because isEmpty is called on it.
     */
    private static Node chatLine(String before, String name, String after) {
        HBox line = new HBox(0);
        line.setAlignment(Pos.CENTER_LEFT);
        if (!before.isEmpty()) {
            line.getChildren().add(mcLabel(before, "#FFFFFF"));
        }
        if (name != null) {
            // The preview width is the bold text width times 1.5 plus 30. For example, a measured
            // width of 40 gives 90, which leaves room for wider fonts and icons.
            line.getChildren().add(new NamePreview(name, () -> style, 15,
                    NamePreview.width(name, Font.font("Geist Mono", FontWeight.BOLD, 15)) * 1.5 + 30));
        }
        if (after != null && !after.isEmpty()) {
            // A line with no leading text, such as the join message, gets the second colour for
            // its trailing text; any other line keeps white.
            line.getChildren().add(mcLabel(after, before.isEmpty() ? "#FFFF55" : "#FFFFFF"));
        }
        return line;
    }

    /**
     * Label in the monospaced chat font at 13px, with the text colour written straight into its
     * inline CSS.
     */
    private static Label mcLabel(String text, String color) {
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: " + color + "; -fx-font-family: 'Geist Mono'; -fx-font-size: 13px;");
        return label;
    }

    // ---- editor panel --------------------------------------------------------

    static VBox panel(String playerName, Runnable refreshPage) {
        // Loads the cache before sections reads style.
        load();
        String name = playerName == null || playerName.isBlank() ? "Steve" : playerName;
        VBox body = new VBox(18);
        // One-element array so the lambda can refer to itself: each section receives redraw[0] and
        // calls it to rebuild the whole body after a change.
        Runnable[] redraw = new Runnable[1];
        redraw[0] = () -> {
            // Replaces every child, so each rebuild reads style, selectedColor and plus afresh. It
            // also refreshes the preview note so both views stay in step.
            body.getChildren().setAll(sections(name, redraw[0]));
            noteUpdater.run();
        };
        redraw[0].run();
        // The static plus field makes the status check run only until one result is stored. Later
        // panels reuse it, and a failed check stores false.
        if (plus == null) {
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Reads the plus member of the status object. Any exception, including a
                    // missing member, falls into the catch and counts as no plus.
                    return StoreApi.plusStatus().get("plus").getAsBoolean();
                } catch (Exception e) {
                    // Status unknown - treat it as no Velo+.
                    return false;
                }
            }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(result -> Platform.runLater(() -> {
                // This runs through Platform.runLater, so the static fields and the UI are touched
                // only on the JavaFX thread.
                plus = result;
                // Only the stored copy is turned off. Enabled stays true in memory, so a later
                // commit with plus() true would save it as on again.
                if (!result && enabled) {
                    // Without Velo+ the saved style is switched off.
                    NameStyleSetting.save(style, false);
                }
                redraw[0].run();
            }));
        }
        // The body scrolls vertically only; fit-to-width makes the sections wrap to the panel
        // width instead of showing a horizontal bar.
        ScrollPane scroll = new ScrollPane(body);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Label heading = new Label("Name Style");
        heading.getStyleClass().add("t-title-sm");
        Label plusTag = new Label("VELO+");
        plusTag.setStyle("-fx-background-color: #ff2d3c; -fx-background-radius: 6; -fx-padding: 1 6 1 6; "
                + "-fx-font-size: 10px; -fx-font-weight: 900; -fx-text-fill: white;");
        HBox head = new HBox(8, heading, plusTag);
        head.setAlignment(Pos.CENTER_LEFT);

        VBox panel = new VBox(14, head, scroll);
        panel.setMinWidth(380);
        panel.setPrefWidth(540);
        panel.setMaxWidth(580);
        panel.setPadding(new Insets(0, 0, 0, 24));
        return panel;
    }

    /** Builds the editor controls; rebuilt after every change. */
    private static List<Node> sections(String name, Runnable redraw) {
        // Builds the sections in the order they appear on screen; style must already be non-null
        // here.
        List<Node> out = new ArrayList<>();

        // Velo+ gate.
        out.add(headerCard(redraw));

        // Each section gets the redraw runnable, so a click there rebuilds the body and the
        // selection marks follow the new style.
        out.add(section("Presets", presets(name, redraw)));
        Label blurb = new Label(style.effect().blurb);
        blurb.getStyleClass().add("t-muted");
        out.add(section("Effect", new VBox(10, effects(redraw), blurb)));
        out.add(section("Colours", colors(redraw)));
        out.add(section("Motion", motion(redraw)));
        out.add(section("Font", fonts(name, redraw)));
        out.add(section("Icon", icons(redraw)));
        // Each chip computes (index == n) != flag for every flag. That flips only the clicked one:
        // with index 2 and bold true, bold gives false != true, which is true and kept, while
        // underline false gives true != false, which switches it on.
        out.add(section("Letters", chips(new String[]{"Bold", "Italic", "Underline", "Glow"},
                new boolean[]{style.bold(), style.italic(), style.underline(), style.glow()},
                index -> commit(style.withFlags(
                        index == 0 != style.bold(), index == 1 != style.italic(),
                        index == 2 != style.underline(), index == 3 != style.glow(),
                        style.reverse()), redraw))));
        // Same XOR pattern as the letter chips, applied to the three places where the name is
        // shown.
        out.add(section("Show it in", chips(new String[]{"Chat", "Tab list", "Above your head"},
                new boolean[]{style.chat(), style.tab(), style.nameTag()},
                index -> commit(style.withPlaces(
                        index == 0 != style.chat(), index == 1 != style.tab(), index == 2 != style.nameTag()), redraw))));

        Button reset = new Button("Reset to default");
        reset.getStyleClass().add("ghost-button");
        // Reset replaces the whole style, places and colours included, but leaves the on/off
        // switch as it is.
        reset.setOnAction(event -> commit(NameStyle.defaults(), redraw));
        out.add(reset);

        Label hint = new Label("What you see of other players' name styles is set in "
                + "game: Velo Network settings.");
        hint.getStyleClass().add("t-muted");
        hint.setWrapText(true);
        out.add(hint);
        return out;
    }

    private static Node headerCard(Runnable redraw) {
        Label title = new Label("Show my name style");
        title.getStyleClass().add("t-strong");
        // With plus, the subtitle joins the effect label and the first entry of the chosen font's
        // row in FONTS.
        Label sub = new Label(plus()
                ? style.effect().label + " · " + NameStyle.FONTS[style.font()][0]
                : "Part of Velo+ - subscribe in the Store");
        sub.getStyleClass().add("t-muted");
        VBox text = new VBox(2, title, sub);
        HBox.setHgrow(text, Priority.ALWAYS);

        Node action;
        // Only plus members get the toggle; others see a static locked label, so enabled cannot be
        // changed from here without plus.
        if (plus()) {
            Button toggle = new Button(enabled ? "On" : "Off");
            toggle.getStyleClass().add(enabled ? "primary-button" : "ghost-button");
            toggle.setMinWidth(70);
            // Flips the switch and commits the unchanged style, because saving is how the new
            // on/off state is stored.
            toggle.setOnAction(event -> {
                enabled = !enabled;
                commit(style, redraw);
            });
            action = toggle;
        } else {
            Label locked = new Label("Velo+ only");
            locked.setStyle("-fx-text-fill: #ff7a7e; -fx-font-weight: bold;");
            action = locked;
        }
        HBox card = new HBox(12, text, action);
        card.setAlignment(Pos.CENTER_LEFT);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(14));
        return card;
    }

    private static Node presets(String name, Runnable redraw) {
        FlowPane grid = new FlowPane(8, 8);
        for (NameStyle.Preset preset : NameStyle.PRESETS) {
            // Keep the chosen places when applying a preset.
            NameStyle look = preset.style().withPlaces(style.chat(), style.tab(), style.nameTag());
            // A preset counts as selected only when it equals the current style once the current
            // places are copied into it. The tile preview shows the preset's own style and is
            // shown on hover only.
            grid.getChildren().add(tile(new NamePreview(name, preset::style, 15, 140).hoverOnly(),
                    preset.name(), look.equals(style), () -> commit(look, redraw)));
        }
        return grid;
    }

    private static Node effects(Runnable redraw) {
        FlowPane grid = new FlowPane(8, 8);
        for (NameStyle.Effect effect : NameStyle.Effect.values()) {
            // Tiles preview each effect in bold and without an icon.
            NameStyle look = style.withEffect(effect).withIcon(0).withFlags(true, false, false, style.glow(), style.reverse());
            // The tile preview uses a fixed look per effect, but clicking commits only the effect
            // change, so colours, font, icon and flags stay as the user set them.
            grid.getChildren().add(tile(new NamePreview(effect.label, () -> look, 14, 140),
                    null, style.effect() == effect,
                    () -> commit(style.withEffect(effect), redraw)));
        }
        return grid;
    }

    /**
     * Unpacks 0xRRGGBB into an opaque Color. For example, 0x102030 gives red 16, green 32 and blue
     * 48.
     */
    private static Color fx(int rgb) {
        return Color.rgb((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    /**
     * Packs a Color back into 0xRRGGBB, rounding each 0..1 channel to 0..255 and dropping alpha,
     * so it reverses fx up to rounding.
     */
    private static int rgb(Color c) {
        return (int) Math.round(c.getRed() * 255) << 16 | (int) Math.round(c.getGreen() * 255) << 8
                | (int) Math.round(c.getBlue() * 255);
    }

    /**
     * Index of the colour being edited. It lives outside the style, is shared across rebuilds, and
     * is clamped whenever the colour list changes length.
     */
    private static int selectedColor;

    private static Node colors(Runnable redraw) {
        int[] colors = style.colors();
        // Clamps the index into the current list, for example after a preset or reset brings fewer
        // colours than before.
        selectedColor = Math.max(0, Math.min(colors.length - 1, selectedColor));

        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        Circle[] swatches = new Circle[colors.length];
        for (int i = 0; i < colors.length; i++) {
            final int index = i;
            Circle swatch = new Circle(15, fx(colors[i]));
            swatch.setStroke(i == selectedColor ? Color.WHITE : Color.rgb(255, 255, 255, 0.15));
            swatch.setStrokeWidth(i == selectedColor ? 3 : 1);
            swatch.setStyle("-fx-cursor: hand;");
            swatch.setOnMouseClicked(event -> {
                // A right click removes this colour only while more than one is left, so the
                // gradient never loses its last colour. Any other click selects it and redraws
                // without saving.
                if (event.getButton() == MouseButton.SECONDARY && colors.length > 1) {
                    // Drop this colour from the gradient.
                    int[] live = style.colors();
                    // Copies every entry except the clicked index, reading the live style because
                    // the captured array may be stale.
                    int[] next = new int[live.length - 1];
                    for (int k = 0, j = 0; k < live.length; k++) {
                        if (k != index) {
                            next[j++] = live[k];
                        }
                    }
                    // Pulls the selection back inside the shorter list. With three colours and the
                    // third selected, removing any colour leaves the selection at index 1.
                    selectedColor = Math.min(selectedColor, next.length - 1);
                    commit(style.withColors(next), redraw);
                } else {
                    selectedColor = index;
                    redraw.run();
                }
            });
            swatches[i] = swatch;
            row.getChildren().add(swatch);
        }
        // The add button is shown only while there are fewer than six colours, which caps the
        // gradient at six.
        if (colors.length < 6) {
            Button add = new Button("+");
            add.getStyleClass().add("ghost-button");
            add.setStyle("-fx-background-radius: 16; -fx-border-radius: 16; -fx-min-width: 32px; "
                    + "-fx-min-height: 32px; -fx-padding: 0;");
            add.setOnAction(event -> {
                int[] live = style.colors();
                int[] next = Arrays.copyOf(live, live.length + 1);
                // The new last entry comes from NameStyleEffects.mix applied to the current last
                // colour, white and 0.5.
                next[live.length] = NameStyleEffects.mix(
                        live[live.length - 1], 0xFFFFFF, 0.5);
                // Selects the new entry, whose index equals the old length.
                selectedColor = colors.length;
                commit(style.withColors(next), redraw);
            });
            row.getChildren().add(add);
        }
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        // The hex field shows the selected colour as six upper-case hex digits with a leading
        // hash, for example #102030.
        TextField hex = new TextField(String.format(Locale.ROOT, "#%06X", colors[selectedColor]));
        hex.setPrefColumnCount(7);
        hex.setStyle("-fx-font-family: 'Geist Mono';");
        row.getChildren().addAll(grow, hex);

        // Saturation/brightness square + hue strip (HSB), then the palette.
        Color current = fx(colors[selectedColor]);
        // Picker state as hue in 0..1, then saturation and brightness, each 0..1. All handlers
        // below share this array.
        double[] hsv = {current.getHue() / 360.0, current.getSaturation(), current.getBrightness()};
        Region square = new Region();
        square.setPrefHeight(120);
        square.setMinHeight(120);
        Region shade = new Region();
        shade.setStyle("-fx-background-color: linear-gradient(to bottom, transparent, black); "
                + "-fx-background-radius: 8;");
        shade.setMouseTransparent(true);
        Circle knob = new Circle(7, current);
        knob.setStroke(Color.WHITE);
        knob.setStrokeWidth(2.5);
        knob.setMouseTransparent(true);
        knob.setManaged(false);
        // The knob is unmanaged and mouse-transparent, so it is placed by hand and clicks reach
        // the square under it.
        Pane squareBox = new Pane(square, shade, knob);
        // The square and its dark overlay follow the box width, which place reads to position the
        // knob.
        square.prefWidthProperty().bind(squareBox.widthProperty());
        shade.prefWidthProperty().bind(squareBox.widthProperty());
        shade.prefHeightProperty().bind(square.heightProperty());

        Region hue = new Region();
        hue.setPrefHeight(12);
        hue.setMinHeight(12);
        hue.setStyle("-fx-background-radius: 6; -fx-cursor: hand; "
                + "-fx-background-color: linear-gradient(to right, #ff0000, #ffff00, #00ff00, #00ffff, "
                + "#0000ff, #ff00ff, #ff0000);");
        Region hueKnob = new Region();
        hueKnob.setPrefSize(6, 18);
        hueKnob.setStyle("-fx-background-color: white; -fx-background-radius: 3; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 4, 0, 0, 1);");
        hueKnob.setMouseTransparent(true);
        hueKnob.setManaged(false);
        Pane hueBox = new Pane(hue, hueKnob);
        hue.prefWidthProperty().bind(hueBox.widthProperty());

        // Repaints the square from white to the pure current hue, then sets the knob at saturation
        // times width and (1 - brightness) times height. For example, with width 300, saturation
        // 0.5 and brightness 0.25 in a 120px square, the knob sits at x 150, y 90.
        Runnable place = () -> {
            square.setStyle("-fx-background-radius: 8; -fx-cursor: crosshair; "
                    + "-fx-background-color: linear-gradient(to right, white, "
                    + toHex(Color.hsb(hsv[0] * 360, 1, 1)) + ");");
            knob.setCenterX(hsv[1] * squareBox.getWidth());
            knob.setCenterY((1 - hsv[2]) * square.getHeight());
            // Subtracts 3, half of the hue knob's 6px width, to centre it on the hue position.
            hueKnob.relocate(hsv[0] * hueBox.getWidth() - 3, -3);
        };
        // Re-places the knobs whenever the box is resized, because their positions are in pixels.
        squareBox.widthProperty().addListener((observable, old, value) -> place.run());
        // Pushes the picked colour into the knob, the swatch and the hex field, then saves.
        // Passing null to commit avoids rebuilding the picker during a drag, which would replace
        // the node being dragged.
        Runnable apply = () -> {
            Color picked = Color.hsb(hsv[0] * 360, hsv[1], hsv[2]);
            knob.setFill(picked);
            swatches[selectedColor].setFill(picked);
            hex.setText(toHex(picked).toUpperCase(Locale.ROOT));
            place.run();
            // Clones the live colour list rather than the captured one, so earlier edits in the
            // same drag are kept.
            int[] next = style.colors().clone();
            next[selectedColor] = rgb(picked);
            commit(style.withColors(next), null);
        };
        EventHandler<MouseEvent> onSquare = event -> {
            // Both axes are clamped to 0..1, and Math.max(1, …) prevents division by zero before
            // the square has a size.
            hsv[1] = Math.max(0, Math.min(1, event.getX() / Math.max(1, square.getWidth())));
            hsv[2] = Math.max(0, Math.min(1, 1 - event.getY() / Math.max(1, square.getHeight())));
            apply.run();
        };
        square.setOnMousePressed(onSquare);
        square.setOnMouseDragged(onSquare);
        EventHandler<MouseEvent> onHue = event -> {
            // Hue is capped at 0.999, so the stored hue stays below a full 360 degrees and the
            // knob sits just inside the right end.
            hsv[0] = Math.max(0, Math.min(0.999, event.getX() / Math.max(1, hue.getWidth())));
            // On an almost grey or black colour, moving the hue alone would show no change, so
            // saturation and brightness under 0.05 are raised to 1.
            if (hsv[1] < 0.05) {
                hsv[1] = 1;
            }
            if (hsv[2] < 0.05) {
                hsv[2] = 1;
            }
            apply.run();
        };
        hue.setOnMousePressed(onHue);
        hue.setOnMouseDragged(onHue);
        hex.setOnAction(event -> {
            try {
                // Color.web parses the typed text. On IllegalArgumentException the field is reset
                // to the stored colour, and the picker state is left as it was.
                Color typed = Color.web(hex.getText().trim());
                hsv[0] = typed.getHue() / 360;
                hsv[1] = typed.getSaturation();
                hsv[2] = typed.getBrightness();
                apply.run();
            } catch (IllegalArgumentException ignored) {
                hex.setText(String.format(Locale.ROOT, "#%06X", style.colors()[selectedColor]));
            }
        });
        // Deferred until after layout, when the widths used by place are no longer zero.
        Platform.runLater(place);

        FlowPane palette = new FlowPane(8, 8);
        for (int color : PALETTE) {
            Circle dot = new Circle(10, fx(color));
            dot.setStroke(Color.rgb(255, 255, 255, 0.12));
            dot.setStyle("-fx-cursor: hand;");
            dot.setOnMouseClicked(event -> {
                Color picked = fx(color);
                hsv[0] = picked.getHue() / 360;
                hsv[1] = picked.getSaturation();
                hsv[2] = picked.getBrightness();
                apply.run();
            });
            palette.getChildren().add(dot);
        }
        // The hint depends on whether the current effect uses these colours; if it does not, the
        // colours are still kept for other effects.
        Label hint = new Label(style.effect().usesColors()
                ? "Click a colour to edit it, right-click to remove it."
                : style.effect().label + " makes its own colours - these are used by the other effects.");
        hint.getStyleClass().add("t-muted");
        hint.setWrapText(true);
        return new VBox(12, row, squareBox, hueBox, palette, hint);
    }

    private static String toHex(Color c) {
        return String.format(Locale.ROOT, "#%02x%02x%02x",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
    }

    private static Node motion(Runnable redraw) {
        // Slider from 1 to 40 starting at the stored speed. It is disabled for effects that are
        // not animated.
        Slider speed = new Slider(1, 40, style.speed());
        speed.setDisable(!style.effect().animated());
        // Speed is shown as the value divided by 10. For example, 25 reads as "2.5x".
        Label speedValue = valueLabel(String.format(Locale.ROOT, "%.1fx", style.speed() / 10.0));
        speed.valueProperty().addListener((observable, old, value) -> {
            int v = (int) Math.round(value.doubleValue());
            speedValue.setText(String.format(Locale.ROOT, "%.1fx", v / 10.0));
            // The value is rounded to an integer and saved only when it differs, so small slider
            // movements within one step do not trigger saves.
            if (v != style.speed()) {
                commit(style.withSpeed(v), null);
            }
        });

        // Spread runs from 1 to 9 in whole steps and is enabled only for effects that use spread.
        Slider spread = new Slider(1, 9, style.spread());
        spread.setMajorTickUnit(1);
        spread.setSnapToTicks(true);
        spread.setDisable(!style.effect().usesSpread());
        Label spreadValue = valueLabel(spreadName(style.spread()));
        spread.valueProperty().addListener((observable, old, value) -> {
            int v = (int) Math.round(value.doubleValue());
            spreadValue.setText(spreadName(v));
            if (v != style.spread()) {
                commit(style.withSpread(v), null);
            }
        });
        return new VBox(10,
                sliderRow("Speed", speed, speedValue),
                sliderRow("Spread", spread, spreadValue),
                chips(new String[]{"Reverse direction"}, new boolean[]{style.reverse()},
                        index -> commit(style.withFlags(style.bold(), style.italic(), style.underline(),
                                style.glow(), !style.reverse()), redraw)));
    }

    private static String spreadName(int spread) {
        // 5 maps to Normal, anything below to Tight and anything above to Wide. For example, 3
        // gives Tight.
        return spread == 5 ? "Normal" : spread < 5 ? "Tight" : "Wide";
    }

    private static Node sliderRow(String name, Slider slider, Label value) {
        Label label = new Label(name);
        label.getStyleClass().add("t-strong");
        label.setMinWidth(70);
        HBox.setHgrow(slider, Priority.ALWAYS);
        value.setMinWidth(64);
        HBox row = new HBox(12, label, slider, value);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static Label valueLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("t-muted");
        return label;
    }

    private static Node fonts(String name, Runnable redraw) {
        FlowPane grid = new FlowPane(8, 8);
        for (int i = 0; i < NameStyle.FONTS.length; i++) {
            final int font = i;
            // Previews each font with icon 0 so the typeface is compared on its own. Clicking
            // changes only the font.
            grid.getChildren().add(tile(new NamePreview(name, () -> style.withFont(font).withIcon(0),
                            15, 140).hoverOnly(), NameStyle.FONTS[i][0], style.font() == i,
                    () -> commit(style.withFont(font), redraw)));
        }
        return grid;
    }

    private static Node icons(Runnable redraw) {
        FlowPane grid = new FlowPane(6, 6);
        // Icon buttons are drawn in the first gradient colour, masked to 24 bits and formatted as
        // lower-case hex.
        int first = style.colors()[0];
        String color = String.format(Locale.ROOT, "#%06x", first & 0xFFFFFF);
        for (int i = 0; i < NameStyle.ICONS.length; i++) {
            final int icon = i;
            // Index 0 is labelled with a dash and drawn in the muted theme colour instead of the
            // first gradient colour.
            Button b = new Button(i == 0 ? "–" : NameStyle.ICONS[i]);
            b.getStyleClass().add("ghost-button");
            b.setMinSize(38, 38);
            // The current icon gets the accent border and background added to its inline style.
            b.setStyle("-fx-font-size: 16px; -fx-text-fill: " + (i == 0 ? "-velo-text-3" : color) + ";"
                    + (style.icon() == i ? " -fx-border-color: -velo-accent; -fx-border-radius: 8; "
                    + "-fx-background-color: -velo-accent-soft;" : ""));
            b.setOnAction(event -> commit(style.withIcon(icon), redraw));
            grid.getChildren().add(b);
        }
        return grid;
    }

    private static Node chips(String[] labels, boolean[] on, IntConsumer toggle) {
        FlowPane row = new FlowPane(8, 8);
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            // Each chip's on state is shown both by a filled or hollow dot in the text and by the
            // active style class.
            Button chip = new Button((on[i] ? "● " : "○ ") + labels[i]);
            chip.getStyleClass().setAll("button", "segmented-button");
            if (on[i]) {
                chip.getStyleClass().add("segmented-button-active");
            }
            chip.setStyle("-fx-padding: 7 14 7 12;");
            // The toggle receives only the chip's index, so the caller works out the new flags
            // from the current style.
            chip.setOnAction(event -> toggle.accept(index));
            row.getChildren().add(chip);
        }
        return row;
    }

    private static Node tile(Node preview, String caption, boolean selected, Runnable onClick) {
        VBox tile = new VBox(4, preview);
        // A null caption leaves just the preview, as the effect tiles do; other captions are shown
        // in upper case.
        if (caption != null) {
            tile.getChildren().add(small(caption.toUpperCase(Locale.ROOT)));
        }
        tile.setPadding(new Insets(8, 10, 8, 10));
        tile.setPrefWidth(160);
        tile.setStyle("-fx-background-radius: 10; -fx-border-radius: 10; -fx-cursor: hand; "
                + (selected
                ? "-fx-background-color: -velo-accent-soft; -fx-border-color: -velo-accent;"
                : "-fx-background-color: -velo-surface-2; -fx-border-color: -velo-hairline;"));
        // The whole tile is clickable, not just its preview.
        tile.setOnMouseClicked(event -> onClick.run());
        return tile;
    }

    private static Node section(String title, Node content) {
        // Section titles are upper-cased with the ROOT locale, so the result does not depend on
        // the user's language settings.
        return new VBox(10, small(title.toUpperCase(Locale.ROOT)), content);
    }

    private static Label small(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: -velo-text-3; -fx-font-family: 'Geist'; -fx-font-weight: bold; -fx-font-size: 10px;");
        return label;
    }
}
