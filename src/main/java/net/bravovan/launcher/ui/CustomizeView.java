/*
 * Builds the launcher's Customize page. Its controls edit two JSON stores and redraw a 480x270
 * sketch of the chosen screen after each change. The stores are the per-screen sections of
 * screens.json (title, pause, loading, lists, menu) and the separate glass.json. page() loads the
 * store, builds the tab bar and the two-column layout, then refresh() fills the settings column
 * for the static current tab and redraw() paints the matching draw method onto the shared canvas.
 * Controls write straight into the loaded JsonObjects; screens.json is written by the 220 ms
 * debounced saveLater or at once by a reset, and glass.json by saveGlass on a click or slider
 * release. Both stores are static, read once per process and written through a temporary file
 * moved into place.
 */
package net.bravovan.launcher.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.AnimationTimer;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;

/**
 * Customize: how the game's title screen, pause menu, loading screen, server lists and glass
 * menus look.
 *
 * The preview is a drawing, not the game: each screen is rebuilt from simple shapes on a fixed
 * 480x270 canvas that is scaled to fit its box. The settings column beside it scrolls on its own.
 */
public final class CustomizeView {

    /** The preview is drawn on this fixed canvas, then scaled to fit its box. */
    private static final double GW = 480;
    /**
     * Height of the preview canvas. With GW it gives the 16:9 ratio that the width listener in
     * page() keeps: a 720-wide box scales by 1.5 and is pinned to 405 tall.
     */
    private static final double GH = 270;

    /** The fonts you can pick; each is embedded. */
    private static final String[] FONTS = {
            "Archivo", "Sora", "Inter", "Poppins", "Space Grotesk", "Mono", "Audiowide", "Minecraft"
    };
    /** Font names as stored in screens.json, to their embedded files. */
    private static final java.util.Map<String, String> FONT_FILES = java.util.Map.of(
            "Archivo", "ArchivoSemiExpanded-ExtraBold",
            "Sora", "Sora-Bold",
            "Inter", "Inter-SemiBold",
            "Poppins", "Poppins-Regular",
            "Space Grotesk", "SpaceGrotesk-Bold",
            "Mono", "JetBrainsMono-Medium",
            "Audiowide", "Audiowide-Regular",
            "Minecraft", "Monocraft-Bold");
    /** Font names taken to the toolkit, by their file name. */
    private static final java.util.Map<String, String> FONT_NAMES = new java.util.HashMap<>();

    /** Pretty-printed so the settings file stays readable by hand. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The whole screens.json tree, shared by every page instance and filled once by load(). It is
     * null until then, and section() reads it without a check, so page() and migrateAtStart() call
     * load() before anything else touches it.
     */
    private static JsonObject screens;

    /**
     * Background pictures, cached for the page's life. The key includes the file's
     * modification time, so editing the file still shows at once.
     */
    private final Map<String, Image> pictures = new HashMap<>();

    // The canvas the preview is drawn on. It is fixed at 480x270, so everything inside is in
    // game pixels and does not reflow, whatever the box is; it is then scaled to fill the box.
    private final StackPane previewHolder = new StackPane();

    /** The part being dragged, if any. */
    private String dragPart;

    /** The preview column and the settings column, swapped out whole for the theme editor. */
    private HBox editorBody;
    /**
     * The drawing surface every draw method adds to. redraw() clears it first, so each drawing
     * starts empty, and in the draws that begin with background() the backdrop is the first child.
     */
    private final Pane canvas = new Pane();

    /** The settings column, rebuilt for the current tab. */
    private final VBox settings = new VBox(10);
    /**
     * Static, so the open tab survives rebuilding the page. page() resets it to "title" unless it
     * is one of the five tab-bar ids, and refresh() and redraw() both branch on its value.
     */
    private static String tab = "title";

    /** Where a drag began, and the part's stored offset at that moment. */
    private double dragStartX;
    /**
     * Together with dragStartX, the press point in canvas coordinates, taken through sceneToLocal
     * so it is in game pixels whatever the preview's scale is.
     */
    private double dragStartY;
    /**
     * A copy of the part's stored offset, as fractions of GW and GH, at the moment of the press.
     * The drag adds the pointer's pixel delta to it, so a second drag continues from where the
     * first one ended.
     */
    private float[] dragStart;


    /** Accent swatches for the glass menus, as ARGB. */
    private static final int[] GLASS_SWATCHES = {
            0xFFFFFFFF, 0xFFE5373E, 0xFFFF8A3D, 0xFFFFC93D,
            0xFF4CD07D, 0xFF3DD6D0, 0xFF4C9AFF, 0xFF7C6BFF,
            0xFFC266FF, 0xFFFF5FA8
    };
    /**
     * Tooltip names for GLASS_SWATCHES, looked up by the same index, so both arrays must keep the
     * same length and order.
     */
    private static final String[] GLASS_NAMES = {
            "White", "Red", "Orange", "Yellow",
            "Green", "Teal", "Blue", "Indigo", "Purple", "Pink"
    };

    /** The settings of the "Menus" tab, read from glass.json. */
    private static JsonObject glass;

    /**
     * Each page instance gets its own debounced saver. When the 220 ms pause runs out without
     * another playFromStart, save() writes the whole screens.json tree once.
     */
    private CustomizeView(Host host) {
        this.host = host;
        saveLater.setOnFinished(e -> save());
    }

    /** Builds the Customize page for the given host. */
    public static Node build(Host host) {
        // Each call makes a fresh instance with its own canvas, controls and saver. screens, glass
        // and tab stay static, so they carry over from one build to the next.
        return new CustomizeView(host).page();
    }

    /**
     * Order matters here: load() must fill screens before any section() call made while the
     * settings are built.
     */
    private Node page() {
        // Reads screens.json only on the first build in the process. Later builds reuse the tree
        // already in memory, including edits whose debounced save has not run yet.
        load();

        Label title = new Label("Customize");
        title.getStyleClass().add("page-title");
        Label badge = new Label("VELO+");
        badge.getStyleClass().add("t-overline");
        badge.setStyle("-fx-background-color: -velo-accent; -fx-text-fill: -velo-on-accent;"
                + " -fx-padding: 3 8 3 8; -fx-background-radius: 6;");
        HBox header = new HBox(12, title, badge);
        header.setAlignment(Pos.CENTER_LEFT);

        Label desc = new Label("Backgrounds, colours and fonts for your title screen, "
                + "pause menu, loading screen and the glass menus. Saved on this PC - the "
                + "game shows changes right away, even while it runs.");
        desc.getStyleClass().add("t-muted");
        desc.setWrapText(true);

        HBox tabs = new HBox();
        tabs.getStyleClass().add("segment-bar");
        tabs.setMaxWidth(Region.USE_PREF_SIZE);
        // A remembered tab that no longer exists must not open an empty screen.
        if (!java.util.List.of("title", "pause", "loading", "glass", "lists").contains(tab)) tab = "title";
        // Each pair is an id and a label. The id is what tab holds and what refresh() and redraw()
        // switch on. A press moves the active style class from every sibling to the pressed
        // button, then calls refresh() to rebuild the settings column and the preview.
        for (String[] t : new String[][]{
                {"title", "Title screen"}, {"pause", "Pause menu"},
                {"loading", "Loading screen"}, {"lists", "Server list"}, {"glass", "Menus"}}) {
            Button b = new Button(t[1]);
            b.getStyleClass().setAll("button", "segmented-button");
            if (t[0].equals(tab)) b.getStyleClass().add("segmented-button-active");
            b.setOnAction(e -> {
                tab = t[0];
                for (var c : tabs.getChildren()) c.getStyleClass().remove("segmented-button-active");
                b.getStyleClass().add("segmented-button-active");
                refresh();
            });
            tabs.getChildren().add(b);
        }

        VBox top = new VBox(8, header, desc);
        // Without Velo+ nothing on the page is disabled. A notice strip whose button calls
        // host.openPlus() is added above the tab bar, and the controls still write and save as
        // usual.
        if (!host.plus()) {
            Label hint = new Label("Customize is part of Velo+. Try everything here - the game uses your look once you're a member.");
            hint.setWrapText(true);
            hint.getStyleClass().add("t-strong");
            Button unlock = new Button("Get Velo+");
            unlock.getStyleClass().add("primary-button");
            unlock.setOnAction(e -> host.openPlus());
            HBox strip = new HBox(14, Icons.icon("lock", 16, Color.web("#E4E4E8")), hint, unlock);
            HBox.setHgrow(hint, Priority.ALWAYS);
            strip.setAlignment(Pos.CENTER_LEFT);
            strip.setStyle("-fx-background-color: -velo-surface; -fx-background-radius: 12;"
                    + " -fx-border-color: -velo-hairline; -fx-border-radius: 12; -fx-padding: 12 16 12 16;");
            top.getChildren().add(strip);
        }
        top.getChildren().add(tabs);

        // The preview is drawn on the fixed 480x270 canvas, scaled to fit the box.
        canvas.setPrefSize(GW, GH);
        // Min, pref and max are all pinned to the canvas size, so no parent layout can resize it.
        // Only the Scale transform changes how large it appears.
        canvas.setMinSize(GW, GH);
        canvas.setMaxSize(GW, GH);
        // The clip stops shapes that reach past the edges from drawing outside the 480x270 area.
        // One such shape is a menu window sliding in from 90 px away.
        Rectangle clip = new Rectangle(GW, GH);
        canvas.setClip(clip);
        // The canvas is an absolutely-sized node, so it does not grow to the window size -
        // scale it, not the layout, to fit the box. The canvas is at 0,0 in its container, so
        // scaling about the origin makes it exactly fill the box, with no slack to centre out.
        Scale scale = new Scale(1, 1, 0, 0);
        // The Scale starts at 1 and is changed only by the width listener below, which sets both
        // axes to the same factor.
        canvas.getTransforms().add(scale);
        // Wrapping the canvas in a Group makes layout use the canvas's transformed bounds. The
        // holder therefore sees the scaled size, not 480x270.
        Group scaledCanvas = new Group(canvas);
        previewHolder.getChildren().add(scaledCanvas);
        // Top-left, so the scaled canvas starts at the holder's origin.
        previewHolder.setAlignment(Pos.TOP_LEFT);
        // The 240 px minimum width keeps the scale factor at 0.5 or more whenever the layout
        // honours minimum sizes.
        previewHolder.setMinSize(240, 135);
        previewHolder.setStyle("-fx-background-color: #000; -fx-background-radius: 14;");
        // A rounded clip bound to the holder's size. Its corners stay 12 px round (an arc of 24)
        // as the box resizes.
        Rectangle holderClip = new Rectangle();
        holderClip.setArcWidth(24);
        holderClip.setArcHeight(24);
        holderClip.widthProperty().bind(previewHolder.widthProperty());
        holderClip.heightProperty().bind(previewHolder.heightProperty());
        previewHolder.setClip(holderClip);
        // Scale the canvas to fit the box and keep the box the canvas's ratio, so there is no
        // bare band below - the preview sizes to its content and the column holds it up.
        previewHolder.widthProperty().addListener((o, a, n) -> {
            // k is the one factor for both axes. For a 720-wide holder k is 1.5, so the canvas
            // draws at 720x405.
            double k = n.doubleValue() / GW;
            scale.setX(k);
            scale.setY(k);
            double h = GH * k;
            // Pref, min and max height are all set to GH times k, here 405. The holder then stays
            // exactly 16:9 and leaves no empty band under the preview.
            previewHolder.setPrefHeight(h);
            previewHolder.setMinHeight(h);
            previewHolder.setMaxHeight(h);
        });

        Label hint = new Label();
        hint.getStyleClass().add("t-muted");
        hint.setStyle("-fx-font-size: 12px;");
        hint.setWrapText(true);
        // tab is a plain static field, not an observable one. The binding therefore lists the
        // settings column's children as a dependency; refresh() replaces them on every tab change,
        // and that makes the hint recompute.
        hint.textProperty().bind(Bindings.createStringBinding(() -> switch (tab) {
            case "title" -> "The title screen as it looks in the game. Other mods' buttons join the bar in the middle.";
            case "pause" -> "Press Esc in a world to see it. The game around the menu stays sharp.";
            case "loading" -> "Shown when the game starts and when resource packs reload.";
            case "menu" -> "The Velo menu and every Velo window. Click the preview to play the animation again.";
            case "lists" -> "Multiplayer and Singleplayer: the server list and your worlds. Applies the next time you open them.";
            case "glass" -> "Every glass menu in the game: R-Shift, Locker, Store, the emote wheel and the HUD's glass style. Applies while you play.";
            default -> "";
        }, previewHolder.widthProperty(), settings.getChildren()));
        VBox previewCol = new VBox(10, previewHolder, hint);
        HBox.setHgrow(previewCol, Priority.ALWAYS);
        previewCol.setMinWidth(260);

        // The real settings screen's column: cards, fluent rows, styled sliders - not a
        // hand-made set of boxes.
        ScrollPane scroll = new ScrollPane(settings);
        // The settings column scrolls on its own while the preview stays put. Fit-to-width with no
        // horizontal bar makes the cards wrap to the column instead of widening it.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("edge-to-edge");
        scroll.setPrefWidth(380);
        scroll.setMinWidth(320);
        scroll.setMaxWidth(400);
        settings.setPadding(new Insets(0, 8, 24, 0));
        // Kept in a field because refresh() takes it out of bodyHolder for the theme editor and
        // puts it back for every other tab.
        editorBody = new HBox(24, previewCol, scroll);

        // bodyHolder takes all the page's spare height, so both columns reach the bottom of the
        // page.
        VBox.setVgrow(bodyHolder, Priority.ALWAYS);
        VBox p = new VBox(18, top, bodyHolder);
        p.getStyleClass().add("page");
        // The first refresh() fills bodyHolder and draws the preview; before it runs, the page
        // body is empty.
        refresh();
        return p;
    }

    /** What the page needs from the launcher around it. */
    public interface Host {
        /**
         * Owner window for the file choosers opened by the picture and Home background buttons.
         */
        Window window();
        /**
         * Decides only whether the membership notice is shown above the tabs.
         */
        boolean plus();
        /**
         * Called by the notice's button.
         */
        void openPlus();
        /** The theme editor, shown for the "theme" tab. */
        Node themeEditor();
        /** The launcher's current accent, used in the menu previews. */
        Color accent();
    }

    private final Host host;

    /** The body: the editor, or - when the "Theme" tab is open - the theme editor. */
    private final StackPane bodyHolder = new StackPane();

    /** Throttled save: a burst of changes is written once. */
    private final javafx.animation.PauseTransition saveLater =
            new javafx.animation.PauseTransition(javafx.util.Duration.millis(220));

    /** Rebuild the tab's settings and the preview from the current state. */
    private void refresh() {
        // Stopped first, so a running menu animation never keeps stepping a window that the redraw
        // below removes. drawMenu starts it again when the menu tab is drawn.
        menuAnim.stop();
        if (tab.equals("theme")) {
            // The theme editor brings its own layout and scrolling; host it as-is.
            bodyHolder.getChildren().setAll(host.themeEditor());
            return;
        }
        // Puts the editor columns back in case the theme editor was showing before.
        bodyHolder.getChildren().setAll(editorBody);
        // setAll drops the previous tab's controls and their listeners. The new controls read
        // their starting values from the JSON as it is now, so earlier edits show.
        settings.getChildren().setAll(switch (tab) {
            case "menu" -> menuSettings();
            case "glass" -> glassSettings();
            case "pause" -> pauseSettings();
            case "loading" -> loadingSettings();
            case "lists" -> listsSettings();
            case "launcher" -> launcherSettings();
            default -> titleSettings();
        });
        redraw();
    }

    /**
     * Repaints only the canvas and leaves the settings controls alone. Every draw method reads the
     * JSON directly, so whatever the controls have written so far shows in the picture.
     */
    private void redraw() {
        canvas.getChildren().clear();
        switch (tab) {
            case "title" -> drawTitle();
            case "pause" -> drawPause();
            case "loading" -> drawLoading();
            case "menu" -> drawMenu();
            case "glass" -> drawGlass();
            case "lists" -> drawLists();
            case "launcher" -> drawLauncher();
            case "theme" -> { }
            default -> drawTitle();
        }
    }

    /** Save (throttled), and draw the preview now so the value moving under the hand shows. */
    private void changed() {
        // Used by sliders, pickers, text fields and toggles, which must not be rebuilt in the
        // middle of a drag or while typing. Discrete choices call refresh() instead, because their
        // active styling and dependent rows change with the value.
        redraw();
        // playFromStart restarts the 220 ms wait. A slider dragged for a second therefore writes
        // screens.json once, about 220 ms after its last tick.
        saveLater.playFromStart();
    }

    // ---- Each tab: build settings, then a drawing of that surface ----

    private static java.nio.file.Path glassFile() {
        // glass.json sits in the config folder beside screens.json. Unlike file(), this path does
        // not follow the velo.screenLook override.
        return net.bravovan.launcher.data.VeloPaths.config().resolve("glass.json");
    }

    /** Read once, on first use. */
    private static JsonObject glass() {
        // Read lazily and kept for the rest of the process. A missing file gives an empty object,
        // and so does a file that cannot be read or parsed, or whose root is not an object. Every
        // glass setting then falls back to its default.
        if (glass == null) {
            try {
                glass = java.nio.file.Files.exists(glassFile())
                        ? JsonParser.parseString(java.nio.file.Files.readString(glassFile(),
                        java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception e) {
                glass = new JsonObject();
            }
        }
        return glass;
    }

    /** Written to a temporary file and moved into place, so a reader never finds it
     *  half-written. */
    private static void saveGlass() {
        // Nothing has been read yet, so there is nothing to write.
        if (glass == null) return;
        try {
            java.nio.file.Files.createDirectories(glassFile().getParent());
            // The temporary file is in the same folder, so the move below is a rename inside one
            // directory.
            java.nio.file.Path tmp = glassFile().resolveSibling("glass.json.tmp");
            // Written compact with toString(), not pretty-printed through GSON as screens.json is.
            java.nio.file.Files.writeString(tmp, glass.toString(),
                    java.nio.charset.StandardCharsets.UTF_8);
            try {
                // ATOMIC_MOVE throws an IOException on file systems that cannot do it atomically,
                // and the plain replacing move below is used then.
                java.nio.file.Files.move(tmp, glassFile(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                java.nio.file.Files.move(tmp, glassFile(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // A failed write is only logged. The in-memory object is kept, so the next save writes
            // it again in full.
            LauncherLog.warn("Couldn't save the in-game look", e);
        }
    }

    /**
     * A missing key gives the fallback. So does a value that getAsInt cannot convert, caught as a
     * RuntimeException.
     */
    private static int glassNum(String key, int fallback) {
        JsonObject j = glass();
        try {
            return j.has(key) ? j.get(key).getAsInt() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Unlike the screens.json tabs, these controls write glass.json directly, on a swatch click or
     * when a slider lets go, and not through saveLater.
     */
    private List<Node> glassSettings() {
        JsonObject g = glass();

        VBox colour = SettingsUi.card("Accent");
        FlowPane dots = new FlowPane(8, 8);
        // OR-ing in 0xFF000000 forces the alpha byte on. A stored colour saved without alpha then
        // still equals its swatch, since every entry in GLASS_SWATCHES has that byte set.
        int current = glassNum("accent", 0xFFFFFFFF) | 0xFF000000;
        for (int i = 0; i < GLASS_SWATCHES.length; i++) {
            int argb = GLASS_SWATCHES[i];
            // The shifts pick the red, green and blue bytes out of the ARGB int. Alpha is left
            // out, so the dot is opaque.
            Circle dot = new Circle(13, Color.rgb(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF));
            // The current choice gets a 2.5 px solid white ring, every other swatch a faint 1 px
            // ring.
            dot.setStroke(argb == current ? Color.WHITE : Color.rgb(255, 255, 255, 0.18));
            dot.setStrokeWidth(argb == current ? 2.5 : 1);
            StackPane dotBox = new StackPane(dot);
            dotBox.setCursor(Cursor.HAND);
            javafx.scene.control.Tooltip.install(dotBox,
                    new javafx.scene.control.Tooltip(GLASS_NAMES[i]));
            // A click stores the ARGB int, saves at once and rebuilds the tab, so the ring moves
            // to the new swatch.
            dotBox.setOnMouseClicked(e -> {
                g.addProperty("accent", argb);
                saveGlass();
                refresh();
            });
            dots.getChildren().add(dotBox);
        }
        colour.getChildren().add(dots);

        VBox look = SettingsUi.card("Glass");
        // All three sliders store 0 to 100. drawGlass turns Darkness into the pane's tint alpha,
        // Blur into a blur radius and Corners into a corner radius.
        row(look, "Darkness", "How much of the game shows through", null,
                glassSlider(g, "glass", 55, "Clear", "Dark"));
        row(look, "Blur", "Behind every glass panel", null,
                glassSlider(g, "blur", 70, "Sharp", "Soft"));
        row(look, "Corners", null, null, glassSlider(g, "corners", 60, "Square", "Round"));

        Button reset = new Button("Back to default");
        reset.getStyleClass().add("ghost-button");
        // Replacing the whole object drops every key, so the accent and all three sliders fall
        // back to their defaults. refresh() is needed because the controls built earlier still
        // hold the old object in g.
        reset.setOnAction(e -> {
            glass = new JsonObject();
            saveGlass();
            refresh();
        });
        row(look, "Reset", null, null, reset);

        return List.of(colour, look);
    }

    private Node glassSlider(JsonObject g, String key, int fallback, String left, String right) {
        // The slider opens on the stored value, or the fallback when none is stored. Each tick
        // writes the rounded value into g and repaints, while the file is written only when the
        // gesture ends.
        Slider s = new Slider(0, 100, glassNum(key, fallback));
        s.setPrefWidth(120);
        s.valueProperty().addListener((o, a, n) -> {
            g.addProperty(key, (int) Math.round(n.doubleValue()));
            redraw();
        });
        // Written when the drag lets go, not on every tick.
        s.valueChangingProperty().addListener((o, was, now) -> {
            // valueChanging drops to false when a thumb drag ends, so a whole drag costs one
            // write.
            if (!now) saveGlass();
        });
        // Also saves on mouse release. Writing the same object a second time leaves the same file
        // content.
        s.setOnMouseReleased(e -> saveGlass());
        Label l1 = new Label(left);
        l1.getStyleClass().add("t-muted");
        l1.setStyle("-fx-font-size: 11px;");
        Label l2 = new Label(right);
        l2.getStyleClass().add("t-muted");
        l2.setStyle("-fx-font-size: 11px;");
        HBox h = new HBox(6, l1, s, l2);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    /** A miniature glass menu over the Velo backdrop, drawn from the glass settings. */
    private void drawGlass() {
        // The Velo panorama drawn unblurred; the card below blurs its own copy of it.
        background(null, 0, "velo");

        int accent = glassNum("accent", 0xFFFFFFFF) | 0xFF000000;
        Color ac = Color.rgb(accent >> 16 & 0xFF, accent >> 8 & 0xFF, accent & 0xFF);
        // With the defaults, Darkness 55 gives a tint alpha of 0.25 + 0.55 x 0.65 = 0.6075. Blur
        // 70 gives a blur radius of 2 + 0.7 x 30 = 23, and Corners 60 gives a radius of 4 + 0.6 x
        // 18 = 14.8 px.
        double dark = glassNum("glass", 55) / 100.0;
        double blur = glassNum("blur", 70) / 100.0;
        double radius = 4 + glassNum("corners", 60) / 100.0 * 18;

        // The card is inset 40 px on the left and right and 34 px at the top and bottom of the
        // 480x270 canvas.
        double x = 40;
        double y = 34;
        double w = 400;
        double h = 202;

        // The card shows a blurred snapshot of the backdrop behind it, clipped to its shape.
        SnapshotParameters snap = new SnapshotParameters();
        snap.setFill(Color.BLACK);
        // The last child is the backdrop that background() has just added. It is snapshotted
        // before anything else is drawn, so the blurred copy holds only the scene and not the
        // card. An empty canvas gives a null image.
        Node source = canvas.getChildren().isEmpty() ? null : canvas.getChildren().getLast();
        // The snapshot renders the node's pixels at canvas size. The black fill covers any
        // transparent areas.
        Image shot = source == null ? null : source.snapshot(snap, null);
        ImageView backdrop = new ImageView(shot);
        // Fitted back to the full canvas, so the blurred copy lines up with the sharp scene under
        // it. The clip then shows only the card's area.
        backdrop.setFitWidth(GW);
        backdrop.setFitHeight(GH);
        backdrop.setEffect(new javafx.scene.effect.GaussianBlur(2 + blur * 30));
        Rectangle mask = new Rectangle(x, y, w, h);
        // Arc sizes are diameters, hence radius x 2, matching the tinted pane drawn next.
        mask.setArcWidth(radius * 2);
        mask.setArcHeight(radius * 2);
        backdrop.setClip(mask);
        canvas.getChildren().add(backdrop);

        // The pane's tint follows the Darkness slider, with a hairline edge.
        Rectangle pane = round(x, y, w, h, radius * 2, Color.rgb(12, 12, 16, 0.25 + dark * 0.65),
                Color.rgb(255, 255, 255, 0.14));
        canvas.getChildren().add(pane);

        // The category rail.
        String[] cats = {"All", "HUD", "PvP", "Visual", "Performance", "Cosmetics"};
        for (int i = 0; i < cats.length; i++) {
            // Only the second entry is drawn as selected, so the accent fill shows on the rail.
            boolean selected = i == 1;
            // Rows are 26 px apart. The chip's arc is capped at 20, the chip's height, so large
            // corners still give a pill shape.
            Rectangle chip = round(x + 10, y + 14 + i * 26, 92, 20, Math.min(20, radius * 1.4),
                    selected ? ac : Color.TRANSPARENT, null);
            canvas.getChildren().add(chip);
            Text t = new Text(x + 22, y + 14 + i * 26 + 14, cats[i]);
            t.setFont(Font.font("Inter", FontWeight.SEMI_BOLD, 10));
            // Contrast against the fill, not the theme: a white accent needs dark text.
            boolean lightFill = ac.getBrightness() > 0.75 && ac.getSaturation() < 0.3;
            t.setFill(selected ? (lightFill ? Color.web("#111") : Color.WHITE)
                    : Color.rgb(255, 255, 255, 0.70));
            canvas.getChildren().add(t);
        }

        // The cards on the right: icon, name line, toggle.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The three columns share the 272 px to the right of the rail. Each column step is
                // 272 / 3 = 90.67 px, and each card is 8 px narrower at 82.67 px, which leaves the
                // gap.
                double cx = x + 116 + j * ((w - 128) / 3);
                double cy = y + 14 + i * 58;
                double cw = (w - 128) / 3 - 8;
                canvas.getChildren().add(round(cx, cy, cw, 50, radius * 1.4,
                        Color.rgb(255, 255, 255, 0.06 + (1 - dark) * 0.04),
                        Color.rgb(255, 255, 255, 0.10)));
                canvas.getChildren().add(round(cx + 8, cy + 8, 18, 18, Math.min(18, radius),
                        Color.rgb(255, 255, 255, 0.12), null));
                canvas.getChildren().add(round(cx + 8, cy + 32, cw * 0.55, 6, 6,
                        Color.rgb(255, 255, 255, 0.35), null));
                // A toggle is on where row plus column is even: a checkerboard of five on and four
                // off.
                boolean on = (i + j) % 2 == 0;
                canvas.getChildren().add(round(cx + cw - 30, cy + 9, 22, 12, 12,
                        on ? ac : Color.rgb(255, 255, 255, 0.18), null));
            }
        }
    }

    private List<Node> titleSettings() {
        // section() creates the title object when it is missing, so every control below has an
        // object to write into.
        JsonObject t = section("title");

        VBox bg = SettingsUi.card("Background");
        row(bg, "Background", null, null, segmented(t, "background", new String[][]{
                {"velo", "Velo scene"}, {"image", "Your picture"}, {"vanilla", "Minecraft"}}, "velo"));
        // The picture and blur rows exist only in image mode. Picking a mode goes through
        // segmented(), which calls refresh(), and that makes these rows appear or go.
        if (str(t, "background", "velo").equals("image")) {
            row(bg, "Picture or GIF", "PNG, JPG or animated GIF",
                    "Covers the whole screen - cropped evenly, never stretched. GIFs play in the game too.",
                    pictureButtons("title"));
            row(bg, "Blur", null, null, slider(t, "blur", 0, 100, 0, "%"));
        }
        row(bg, "Darken", null, null, slider(t, "dim", 0, 100, 0, "%"));

        VBox colours = SettingsUi.card("Colours");
        row(colours, "Accent", "Play button, highlights, hover edges", null,
                swatches(t, "accent", "#E0262E"));
        row(colours, "Text", "Button words and the logo", null,
                swatches(t, "color", "#FFFFFF"));

        VBox font = SettingsUi.card("Font");
        row(font, "Button font", null, null, fontChips(t, "font", "Archivo"));

        return List.of(bg, colours, font, resetCard("title"));
    }

    /**
     * Ten quick swatches and a picker for any other colour. Picking the default's swatch
     * removes the key, so the default is used.
     */
    private static final String[] SWATCHES = {
            "#FFFFFF", "#E0262E", "#FF8A3D", "#FFC93D", "#4CD07D",
            "#3DD6D0", "#4C9AFF", "#7C6BFF", "#C266FF", "#FF5FA8"};

    /**
     * current is empty when the key is unset. The swatch equal to the default is then the one
     * ringed, compared case-insensitively.
     */
    private Node swatches(JsonObject t, String key, String theme) {
        String current = str(t, key, "");
        FlowPane dots = new FlowPane(7, 7);
        for (String hex : SWATCHES) {
            Circle dot = new Circle(11, Color.web(hex));
            boolean on = current.isEmpty() ? hex.equalsIgnoreCase(theme) : hex.equalsIgnoreCase(current);
            dot.setStroke(on ? Color.WHITE : Color.rgb(255, 255, 255, 0.18));
            dot.setStrokeWidth(on ? 2.5 : 1);
            StackPane cell = new StackPane(dot);
            cell.setCursor(Cursor.HAND);
            cell.setOnMouseClicked(e -> {
                // Picking the default's swatch removes the key instead of storing the same value.
                // refresh() follows, so the ring moves at once, while saving goes through the
                // debounced saver.
                if (hex.equalsIgnoreCase(theme)) t.remove(key); else t.addProperty(key, hex);
                saveLater.playFromStart();
                refresh();
            });
            dots.getChildren().add(cell);
        }
        // The picker opens on the stored colour, or on the default when the key is unset.
        ColorPicker picker = new VeloColorPicker(Color.web(current.isEmpty() ? theme : current));
        picker.getStyleClass().add("button");
        picker.setPrefWidth(96);
        // A picker change stores hex without alpha and only repaints. The swatch rings catch up at
        // the next refresh.
        picker.valueProperty().addListener((o, a, n) -> { t.addProperty(key, hex(n)); changed(); });
        dots.getChildren().add(picker);
        return dots;
    }

    /**
     * The stored value is the FONTS entry itself. The "Archivo" entry is labelled "Velo", and its
     * chip is drawn in Inter rather than Archivo.
     */
    private Node fontChips(JsonObject t, String key, String fallback) {
        FlowPane chips = new FlowPane(6, 6);
        String current = str(t, key, fallback);
        for (String f : FONTS) {
            Button b = new Button(f.equals("Archivo") ? "Velo" : f);
            b.getStyleClass().setAll("button", "segmented-button");
            b.setFont(fontNamed(f.equals("Archivo") ? "Inter" : f, 12.5));
            b.setStyle("-fx-padding: 6 11 6 11; -fx-background-radius: 9;"
                    + " -fx-border-color: -velo-hairline; -fx-border-radius: 9;");
            if (f.equals(current)) b.getStyleClass().add("segmented-button-active");
            b.setOnAction(e -> {
                t.addProperty(key, f);
                saveLater.playFromStart();
                refresh();
            });
            chips.getChildren().add(b);
        }
        return chips;
    }

    // ---- Menus: the look and the motion of every Velo window, with a live preview ----

    private static final String[][] MENU_STYLES = {
            {"velo", "Velo", "Warm, calm, almost solid"},
            {"glass", "Glass", "See-through with a sheen"},
            {"minimal", "Minimal", "Flat and quiet"},
            {"glow", "Glow", "A soft halo in your accent"},
            {"neon", "Neon", "Bright edges on black"},
            {"solid", "Solid", "Your theme colour, deep shadow"},
    };

    /**
     * Every control here writes into the "menu" section. The Opening and Closing lists replay the
     * animation when changed, and the other controls repaint or rebuild.
     */
    private List<Node> menuSettings() {
        JsonObject m = section("menu");

        VBox style = SettingsUi.card("Style");
        TilePane cards = new TilePane(8, 8);
        cards.setPrefColumns(2);
        cards.setPadding(new Insets(4, 0, 8, 0));
        String current = str(m, "style", "velo");
        // Each style becomes a clickable tile. The stored style, or "velo" when unset, is drawn
        // with the active border.
        for (String[] s : MENU_STYLES) cards.getChildren().add(styleCard(m, s, s[0].equals(current)));
        style.getChildren().add(cards);

        VBox motion = SettingsUi.card("Animation");
        var open = choice(m, "open", "spring", new String[][]{
                {"spring", "Spring (Velo)"}, {"fade", "Fade"}, {"zoom", "Zoom"}, {"pop", "Pop"},
                {"slide-up", "Slide up"}, {"slide-down", "Slide down"}, {"slide-left", "From the right"},
                {"slide-right", "From the left"}, {"drop", "Drop and bounce"}, {"unfold", "Unfold"},
                {"none", "None"}});
        row(motion, "Opening", null, null, open);
        var close = choice(m, "close", "spring", new String[][]{
                {"spring", "Spring (Velo)"}, {"fade", "Fade"}, {"zoom", "Shrink"}, {"slide-up", "Slide up"},
                {"slide-down", "Slide down"}, {"slide-left", "To the left"}, {"slide-right", "To the right"},
                {"fold", "Fold"}, {"none", "None"}});
        row(motion, "Closing", null, null, close);
        row(motion, "Switching pages", null, null, segmented(m, "pages", new String[][]{
                {"slide", "Slide"}, {"fade", "Fade"}, {"none", "Instant"}}, "slide"));
        // Stored as a factor, where 100 % is 1.0. stepMenu divides each duration by it, so 200 %
        // halves every animation.
        row(motion, "Speed", "Slower ... faster", null, sliderF(m, "speed", 50, 200, 100));

        VBox shape = SettingsUi.card("Window");
        row(shape, "See-through", null, null, slider(m, "clear", 0, 100, 0, "%"));
        row(shape, "Corners", null, null, slider(m, "radius", 0, 20, 10, " px"));
        row(shape, "Darken the game", null, null, slider(m, "dim", 0, 100, 44, "%"));

        return List.of(style, motion, shape, resetCard("menu"));
    }

    /** One pickable style: a tile that is the window drawn in that style, over a patch of
     *  the world. Drawn by the same code as the preview, so the tile cannot drift from it. */
    private Node styleCard(JsonObject m, String[] opt, boolean active) {
        // A throwaway object holding only the style is passed to drawWindow. The tile therefore
        // shows the style with its default corners and no see-through, whatever the user has set.
        Pane tile = new Pane();
        tile.setPrefSize(150, 70);
        tile.setMinSize(150, 70);
        JsonObject preview = new JsonObject();
        preview.addProperty("style", opt[0]);
        // A patch of grass behind the window, because there has to be a world behind glass.
        tile.getChildren().add(rect(0, 0, 150, 70, new javafx.scene.paint.LinearGradient(
                0, 0, 1, 1, true, javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, Color.web("#2B3A2C")),
                new javafx.scene.paint.Stop(1, Color.web("#1A2230")))));
        Group win = new Group();
        // A scale of 0.42 shrinks fonts, radii and shadows to fit the 118x52 window inside the
        // 150x70 tile.
        drawWindow(win, preview, 16, 10, 118, 52, 0.42);
        tile.getChildren().add(win);
        Rectangle clip = new Rectangle(150, 70);
        clip.setArcWidth(16); clip.setArcHeight(16);
        tile.setClip(clip);

        Label l = new Label(opt[1]);
        l.getStyleClass().add("t-strong");
        Label hint = new Label(opt[2]);
        hint.getStyleClass().add("t-muted");
        hint.setStyle("-fx-font-size: 11px;");
        hint.setWrapText(true);

        VBox tileBox = new VBox(6, tile, l, hint);
        tileBox.setPadding(new Insets(6));
        // The tile's 150 px plus 6 px of padding on each side.
        tileBox.setPrefWidth(150 + 12);
        tileBox.setCursor(Cursor.HAND);
        tileBox.setStyle("-fx-background-radius: 12; -fx-border-radius: 12;"
                + " -fx-border-width: 1.5;"
                + " -fx-background-color: " + (active ? "-velo-surface-3" : "-velo-surface") + ";"
                + " -fx-border-color: " + (active ? "-velo-accent" : "-velo-hairline") + ";");
        // A click stores the style and rebuilds the column, which redraws every tile so the active
        // border moves.
        tileBox.setOnMouseClicked(e -> {
            m.addProperty("style", opt[0]);
            saveLater.playFromStart();
            refresh();
        });
        return tileBox;
    }

    /**
     * The list shows labels but stores ids, and ids maps each label back to its id. When the
     * stored id matches no option, no value is selected.
     */
    private ComboBox<String> choice(JsonObject m, String key, String fallback, String[][] options) {
        ComboBox<String> c = new ComboBox<>();
        java.util.Map<String, String> ids = new java.util.HashMap<>();
        String current = str(m, key, fallback);
        for (String[] o : options) {
            c.getItems().add(o[1]);
            ids.put(o[1], o[0]);
            if (o[0].equals(current)) c.setValue(o[1]);
        }
        c.setPrefWidth(200);
        c.valueProperty().addListener((o, a, n) -> {
            m.addProperty(key, ids.get(n));
            saveLater.playFromStart();
            // The Closing list plays the close animation, so a new close choice is seen at once;
            // stepMenu then runs the opening after it. Any other key plays the opening.
            playMenu(key.equals("close"));
        });
        return c;
    }

    /**
     * The window group built by drawMenu. It is null until the menu tab is drawn, which playMenu
     * checks before starting.
     */
    private Group menuWindow;
    /**
     * A full-canvas black layer. drawMenu sets its opacity from the stored dim, and stepMenu then
     * scales it with the window's progress.
     */
    private javafx.scene.shape.Rectangle menuDim;
    /**
     * System.nanoTime() at the start of the animation. After a close it is set 250 ms into the
     * future to delay the opening.
     */
    private long menuStart;
    private boolean menuClosing;
    /**
     * Calls stepMenu once per frame while started. refresh() stops it, and stepMenu stops it when
     * an opening completes.
     */
    private final AnimationTimer menuAnim = new AnimationTimer() {
        @Override public void handle(long now) { stepMenu(now); }
    };

    private void drawMenu() {
        JsonObject m = section("menu");
        background(null, 0, "velo");
        // Starts at the stored strength, 44 % by default.
        menuDim = rect(0, 0, GW, GH, Color.BLACK);
        menuDim.setOpacity(num(m, "dim", 44) / 100.0);
        canvas.getChildren().add(menuDim);
        menuWindow = new Group();
        // Centred: a 360 px wide window from x = 60 to x = 420, placed 30 px from the top.
        drawWindow(menuWindow, m, GW / 2.0 - 180, 30, 360, 210, 1);
        canvas.getChildren().add(menuWindow);
        // You can watch the opening again without touching the dropdowns.
        canvas.setOnMouseClicked(e -> playMenu(false));
        // The click handler installed just above stays on the shared canvas after a tab change.
        // The tab check in playMenu makes such clicks do nothing on other tabs.
        playMenu(false);
    }

    /**
     * Play the opening (or, first, the closing) animation. Both are here so either can be
     * seen change as you pick it - the close plays out and the open follows.
     */
    private void playMenu(boolean closing) {
        // Does nothing until drawMenu has built a window, and nothing while another tab is open.
        if (menuWindow == null || !tab.equals("menu")) return;
        menuClosing = closing;
        menuStart = System.nanoTime();
        menuAnim.start();
    }

    private static final double MENU_MS = 170;

    /**
     * Turns the time since menuStart into a progress t from 0 to 1 and eases it. It then sets
     * opacity, scale and offset on the window and scales the dim's opacity to match.
     */
    private void stepMenu(long now) {
        JsonObject m = section("menu");
        String k = str(m, menuClosing ? "close" : "open", "spring");
        float speed = fnum(m, "speed", 1);
        // Durations in ms before speed: closing takes 260 for fold, 170 for spring and 200
        // otherwise; opening takes 620 for drop, 460 for pop, 420 for spring and 360 otherwise. At
        // speed 2 a spring opening takes 210 ms.
        double dur = (menuClosing ? (k.equals("fold") ? 260 : k.equals("spring") ? MENU_MS : 200)
                : k.equals("drop") ? 620 : k.equals("pop") ? 460 : k.equals("spring") ? 420 : 360) / speed;

        // "none" jumps straight to the end. Before menuStart, as in the gap after a close, t is
        // negative.
        double t = k.equals("none") ? 1 : Math.min(1, (now - menuStart) / (dur * 1_000_000.0));
        boolean done = t >= 1;
        // For opening, e eases out from 0 to 1 and is already 0.875 at t = 0.5. For closing, e
        // falls from 1 to 0 and is still 0.875 at t = 0.5, so most of the fall happens late.
        double e = menuClosing ? 1 - t * t * t : 1 - Math.pow(1 - t, 3); // closing accelerates
        // Drops and slides reach full opacity sooner, at e = 1 / 1.6 = 0.625, so the window is
        // solid while it is still moving.
        double alpha = !k.equals("drop") && !k.startsWith("slide") ? e : Math.min(1, e * 1.6);
        double sx = 1, sy = 1, tx = 0, ty = 0;
        // off is the share of the distance still to go. sign flips for closing, so a slide keeps
        // its direction: a slide-up window enters from below and leaves upwards.
        double off = 1 - e;
        double sign = menuClosing ? -1 : 1;
        switch (k) {
            case "spring" -> {
                // Closing shrinks the window by up to 5 % and lifts it by up to 4 px, both
                // following t cubed.
                if (menuClosing) { sx = sy = 1 - 0.05 * t * t * t; ty = -4 * t * t * t; }
                else {
                    // Overshoot past 1.0 and settle.
                    double c1 = 1.4, c3 = c1 + 1;
                    // With c1 = 1.4 the curve is 0 at t = 0 and 1 at t = 1, and overshoots between
                    // them. At t = 0.5 it is 1 - 2.4 x 0.125 + 1.4 x 0.25 = 1.05, so the scale
                    // there is 0.9 + 0.105 = 1.005.
                    double bounce = 1 + c3 * Math.pow(t - 1, 3) + c1 * Math.pow(t - 1, 2);
                    sx = sy = 0.9 + 0.1 * bounce;
                    // The spring fades in over the first 1/1.6 of its run, rising from 16 px below
                    // as it does.
                    alpha = 1 - Math.pow(1 - Math.min(1, t * 1.6), 3);
                    ty = (1 - alpha) * 16;
                }
            }
            case "zoom" -> sx = sy = 0.82 + 0.18 * e;
            case "pop" -> {
                // A stronger overshoot than the spring.
                double c1 = 2.382212, c3 = c1 + 1;
                // At t = 0.5 this gives 1 - 3.382212 x 0.125 + 2.382212 x 0.25, about 1.173. The
                // scale there is 0.6 + 0.4 x 1.173, about 1.069.
                double bounce = 1 + c3 * Math.pow(t - 1, 3) + c1 * Math.pow(t - 1, 2);
                sx = sy = 0.6 + 0.4 * bounce;
            }
            case "slide-up" -> ty = off * 60 * sign;
            case "slide-down" -> ty = -off * 60 * sign;
            case "slide-left" -> tx = off * 90 * sign;
            case "slide-right" -> tx = -off * 90 * sign;
            // Starts 0.7 x 270 = 189 px above its place and falls into it along bounce().
            case "drop" -> ty = -(1 - bounce(t)) * GH * 0.7;
            // Fold and unfold scale only the height, about the window's centre. The 0.02 floor
            // keeps the scale from reaching zero.
            case "unfold", "fold" -> sy = Math.max(0.02, e);
            default -> {}
        }
        // Clamped at 0 because e and alpha go negative while t is negative.
        menuWindow.setOpacity(Math.max(0, alpha));
        menuWindow.setScaleX(sx);
        menuWindow.setScaleY(sy);
        menuWindow.setTranslateX(tx);
        menuWindow.setTranslateY(ty);
        // The dim fades in and out with the window.
        menuDim.setOpacity(num(m, "dim", 44) / 100.0
                * Math.max(0, Math.min(1, e)));

            // When a close finishes, the opening is scheduled 250 ms later by moving menuStart
            // forward. During that gap t is negative and the window stays invisible. When an
            // opening finishes, the timer stops.
            if (done) {
                if (menuClosing) { menuClosing = false; menuStart = now + 250_000_000L; }
                else menuAnim.stop();
            }
    }

    /** The four-segment bounce-out curve the bounce motions follow. */
    private static double bounce(double t) {
        // Four parabolas joined at t = 1/2.75, 2/2.75 and 2.5/2.75, each meeting 1 at its join.
        // For example, t = 0.2 falls in the first and gives 7.5625 x 0.04 = 0.3025, and t = 1
        // gives exactly 1.
        double n1 = 7.5625, d1 = 2.75;
        if (t < 1 / d1) return n1 * t * t;
        // The assignment inside the expression shifts t before it is used a second time. The
        // segment is therefore n1 x (t - 1.5/2.75)^2 + 0.75.
        if (t < 2 / d1) return n1 * (t -= 1.5 / d1) * t + 0.75;
        if (t < 2.5 / d1) return n1 * (t -= 2.25 / d1) * t + 0.9375;
        return n1 * (t -= 2.625 / d1) * t + 0.984375;
    }

    /** One window, drawn from the settings: style, see-through, corner radius, at scale s. */
    private void drawWindow(Group g, JsonObject m, double x, double y, double w, double h, double s) {
        // Draws into g, not the canvas, so the same code makes the large preview and every style
        // tile. Every length is multiplied by s.
        String style = str(m, "style", "velo");
        Color ac = host.accent();
        // -1 means no radius is stored, and the style's default is used: 6 for minimal, 10 for the
        // others.
        int rSetting = num(m, "radius", -1);
        // Doubled because arc sizes are diameters. The default 10 at s = 0.42 gives an arc of 8.4.
        double radius = (rSetting >= 0 ? rSetting
                : switch (style) { case "minimal" -> 6; default -> 10; }) * 2 * s;
        double clear = num(m, "clear", 0) / 100.0;

        Color fill = switch (style) {
            case "glass" -> Color.web("#181620");
            case "solid" -> Color.web("#1C1A22");
            case "neon" -> Color.web("#07060A");
            case "glow" -> Color.web("#0C0A0A").interpolate(ac, 0.05);
            default -> Color.web("#0C0A0A");
        };
        // Glass starts partly see-through and Solid fully opaque, before the user's see-through
        // setting applies. At 100 % see-through the alpha is cut to a quarter: Glass drops from
        // about 0.659 to about 0.165.
        double alpha = (switch (style) { case "glass" -> 168 / 255.0; case "solid" -> 1.0; default -> 247 / 255.0; })
                * (1 - clear * 0.75);
        Rectangle body = new Rectangle(x, y, w, h);
        body.setArcWidth(radius);
        body.setArcHeight(radius);
        body.setFill(fill.deriveColor(0, 1, 1, alpha));
        body.setStroke(switch (style) {
            case "glass" -> Color.rgb(255, 255, 255, 0.22);
            case "glow" -> ac.deriveColor(0, 1, 1, 0.56);
            case "neon" -> ac.interpolate(Color.WHITE, 0.25);
            case "minimal" -> Color.rgb(255, 255, 255, 0.05);
            default -> Color.rgb(255, 255, 255, 0.09);
        });
        body.setStrokeWidth(style.equals("neon") ? 1.4 : 0.8);
        body.setEffect(switch (style) {
            case "glow" -> new javafx.scene.effect.DropShadow(26 * s, ac.deriveColor(0, 1, 1, 0.5));
            case "neon" -> new javafx.scene.effect.DropShadow(30 * s, ac.deriveColor(0, 1, 1, 0.75));
            case "solid" -> new javafx.scene.effect.DropShadow(24 * s, 0, 8 * s, Color.rgb(0, 0, 0, 0.7));
            case "minimal" -> null;
            default -> new javafx.scene.effect.DropShadow(18 * s, 0, 5 * s, Color.rgb(0, 0, 0, 0.55));
        });
        g.getChildren().add(body);

        // The header band: a sheen for Glass, an accent rise for Glow/Neon.
        double headH = 22 * s;
        if (style.equals("glass")) {
            Rectangle sheen = rect(x + 1, y + 1, w - 2, Math.min(h, 60 * s), new javafx.scene.paint.LinearGradient(
                    0, 0, 0, 1, true, javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, Color.rgb(255, 255, 255, 0.08)),
                    new javafx.scene.paint.Stop(1, Color.TRANSPARENT)));
            sheen.setArcWidth(radius);
            sheen.setArcHeight(radius);
            g.getChildren().add(sheen);
        } else if (style.equals("glow") || style.equals("neon")) {
            Rectangle head = rect(x + 1, y + 1, w - 2, headH, new javafx.scene.paint.LinearGradient(
                    0, 0, 0, 1, true, javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, ac.deriveColor(0, 1, 1, style.equals("neon") ? 0.19 : 0.11)),
                    new javafx.scene.paint.Stop(1, Color.TRANSPARENT)));
            head.setArcWidth(radius);
            head.setArcHeight(radius);
            g.getChildren().add(head);
        }
        // A hairline under the header on every style except Minimal; Neon draws it in the accent.
        if (!style.equals("minimal")) {
            g.getChildren().add(rect(x + 1, y + headH, w - 2, 0.6,
                    style.equals("neon") ? ac.deriveColor(0, 1, 1, 0.5) : Color.rgb(255, 255, 255, 0.07)));
        }

        Text t = text("Modules", fontNamed("Inter", 8 * s), Color.web("#EDE6E6"));
        t.setX(x + 30 * s);
        t.setY(y + 14 * s);
        g.getChildren().add(t);

        // The left rail: six dots 16 px apart, the first in the accent as if selected.
        for (int i = 0; i < 6; i++)  {
            Color dot = i == 0 ? ac.deriveColor(0, 1, 1, 0.85) : Color.rgb(255, 255, 255, 0.10);
            g.getChildren().add(round(x + 8 * s, y + headH + 8 * s + i * 16 * s, 12 * s, 12 * s, 6 * s, dot, null));
        }
        // A grid of module cards: a name line and a toggle on each.
        double cx = x + 28 * s;
        double cy = y + headH + 8 * s;
        // Three columns across what is left after the 28 px rail, an 8 px right margin and 12 px
        // of gaps. For the 360x210 preview this gives cw = 312 / 3 = 104 and ch = min(46, 82) =
        // 46.
        double cw = (w - 28 * s - 8 * s - 12 * s) / 3, ch = Math.min(46 * s, (h - headH - 16 * s - 8 * s) / 2);
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                double px = cx + col * (cw + 6 * s), py = cy + row * (ch + 6 * s);
                Color card = style.equals("minimal") ? Color.rgb(255, 255, 255, 0.03)
                        : Color.rgb(255, 255, 255, style.equals("glass") ? 0.07 : 0.045);
                g.getChildren().add(round(px, py, cw, ch, 10 * s, card,
                        style.equals("neon") ? ac.deriveColor(0, 1, 1, 0.25) : null));
                g.getChildren().add(round(px + 6 * s, py + ch - 12 * s, cw * 0.5, 4 * s, 3 * s, Color.rgb(255, 255, 255, 0.25), null));
                boolean on = (row + col) % 2 == 0;
                g.getChildren().add(round(px + cw - 20 * s, py + 6 * s, 14 * s, 8 * s, 8 * s,
                        on ? ac : Color.web("#3A3A42"), null));
            }
        }
    }

    // ---- Pause: the dim over the game, the blur, the colours ----

    private List<Node> pauseSettings() {
        // Darken, tint and blur change how the game shows behind the pause menu; the accent and
        // text colours change the menu's own parts.
        JsonObject p = section("pause");

        VBox look = SettingsUi.card("Over the game");
        // Stored in percent up to 200. drawPause turns it into a factor on the tint's alpha.
        row(look, "Darken", "100 % is Velo's default", null, slider(p, "dim", 0, 200, 100, "%"));
        row(look, "Tint", "The colour the game fades to", null, swatches(p, "tint", "#08080B"));
        // 0 removes the setting, so the default blur is used; 1-10 sets a strength.
        Slider sm = new Slider(0, 10, Math.max(0, num(p, "blur", -1)));
        sm.setMajorTickUnit(1);
        sm.setSnapToTicks(true);
        sm.setPrefWidth(130);
        // Both the slider's starting position and this label treat the unset value -1 as 0, shown
        // as "Default".
        Label smVal = new Label(num(p, "blur", -1) <= 0 ? "Default" : String.valueOf(num(p, "blur", -1)));
        smVal.setMinWidth(54);
        sm.valueProperty().addListener((o, a, n) -> {
            int v = (int) Math.round(n.doubleValue());
            // 0 removes the key, so drawPause falls back to its default blur of 50. Stored values
            // 1 to 10 are drawn as blurs of 10 to 100.
            if (v <= 0) p.remove("blur"); else p.addProperty("blur", v);
            smVal.setText(v <= 0 ? "Default" : String.valueOf(v));
            changed();
        });
        row(look, "Blur strength", "Behind the glass panels", null, new HBox(8, sm, smVal));

        VBox colours = SettingsUi.card("Colours");
        row(colours, "Accent", "Back to Game and highlights", null,
                swatches(p, "accent", "#E0262E"));
        row(colours, "Text", null, null, swatches(p, "color", "#E4E4E8"));

        return List.of(look, colours, resetCard("pause"));
    }

    // ---- Loading: the backdrop, the logo, the line under it, the bar ----

    private List<Node> loadingSettings() {
        // Background mode, logo, caption and progress bar for the loading screen, all stored in
        // the "loading" section.
        JsonObject l = section("loading");

        VBox bg = SettingsUi.card("Background");
        row(bg, "Background", null, null, segmented(l, "background", new String[][]{
                {"velo", "Velo"}, {"image", "Your picture"}, {"color", "Colour"}}, "velo"));
        // The picture and blur rows, or the colour picker, depend on the mode. Switching mode
        // rebuilds the column through refresh().
        String mode = str(l, "background", "velo");
        if (mode.equals("image")) {
            row(bg, "Picture", "PNG or JPG (a GIF shows its first frame)", null, pictureButtons("loading"));
            row(bg, "Blur", null, null, slider(l, "blur", 0, 100, 40, "%"));
        } else if (mode.equals("color")) {
            row(bg, "Colour", null, null, colorPicker(l, "color", "#0B0B10"));
        }
        row(bg, "Darken", null, null, slider(l, "dim", 0, 100, 25, "%"));

        VBox logo = SettingsUi.card("Logo and words");
        row(logo, "Logo", null, null, toggle(l, "logo", true));
        row(logo, "Logo size", null, null, sliderF(l, "logoSize", 50, 200, 100));
        TextField caption = new TextField(str(l, "caption", ""));
        caption.setPromptText("Your own words (optional)");
        caption.setPrefWidth(200);
        caption.textProperty().addListener((o, a, n) -> {
            // The stored caption is cut to its first 80 characters, while the field keeps showing
            // everything typed.
            l.addProperty("caption", n.length() > 80 ? n.substring(0, 80) : n);
            changed();
        });
        row(logo, "Line under the logo", null, null, caption);
        // For this key fontBox falls back to Inter.
        row(logo, "Font", null, null, fontBox(l, "captionFont"));
        row(logo, "Size", null, null, sliderF(l, "captionSize", 50, 300, 100));
        row(logo, "Colour", null, null, colorPicker(l, "captionColor", "#FFFFFF"));

        VBox barCard = SettingsUi.card("Progress bar");
        row(barCard, "Style", null, null, segmented(l, "bar", new String[][]{
                {"line", "Line"}, {"thick", "Thick"}, {"hidden", "Hidden"}}, "line"));
        row(barCard, "Colour", null, null, colorPicker(l, "barColor", "#FFFFFF"));

        return List.of(bg, logo, barCard, resetCard("loading"));
    }

    // ---- Multiplayer and Singleplayer lists ----

    private List<Node> listsSettings() {
        // Background, card look and entry motion for the server and world lists, all stored in the
        // "lists" section.
        JsonObject l = section("lists");

        VBox bg = SettingsUi.card("Background");
        row(bg, "Background", null, null, segmented(l, "background", new String[][]{
                {"velo", "Velo"}, {"game", "Minecraft's"}, {"image", "Your picture"}}, "velo"));
        if (str(l, "background", "velo").equals("image")) {
            row(bg, "Picture", "PNG, JPG or GIF", null, pictureButtons("lists"));
            row(bg, "Blur", null, null, slider(l, "blur", 0, 100, 0, "%"));
        }
        row(bg, "Darken", null, null, slider(l, "dim", 0, 100, 0, "%"));

        VBox cards = SettingsUi.card("Cards");
        row(cards, "Style", null, null, segmented(l, "cards", new String[][]{
                {"glass", "Glass"}, {"solid", "Solid"}, {"outline", "Outline"}, {"minimal", "Minimal"}}, "glass"));
        row(cards, "See-through", null, null, slider(l, "clear", 0, 100, 0, "%"));
        // Stored as 0 to 16. drawLists draws an arc 2.2 times as large.
        row(cards, "Corners", null, null, slider(l, "radius", 0, 16, 9, ""));
        row(cards, "Accent", "Selection and partner stripe", null, colorPicker(l, "accent", "#E5484D"));

        VBox motion = SettingsUi.card("Opening");
        row(motion, "Cards come in", null, null, segmented(l, "enter", new String[][]{
                {"rise", "Rise"}, {"slide", "Slide"}, {"fade", "Grow"}, {"none", "At once"}}, "rise"));

        return List.of(bg, cards, motion, resetCard("lists"));
    }

    // ---- Home: one picture behind Home's big card, cropped to fill it, never stretched ----

    private List<Node> launcherSettings() {
        // Home's background is kept by HomeBackground, not in screens.json. This card only calls
        // it and rebuilds.
        VBox card = SettingsUi.card("Home background");
        Label hint = new Label("Your own picture or animated GIF behind the big card on Home. "
                + "It always covers the whole card - cropped evenly, never stretched. "
                + "PNG, JPG or GIF up to 40 MB.");
        hint.getStyleClass().add("settings-row-hint");
        hint.setWrapText(true);

        // null when no picture is set. It decides the button text and whether the reset button is
        // shown and takes space.
        var current = net.bravovan.launcher.data.HomeBackground.file();
        Button pick = new Button(current == null ? "Choose image or GIF" : "Change");
        pick.getStyleClass().add("primary-button");
        pick.setGraphic(Icons.icon("image", 15, Color.web("#E4E4E8")));
        pick.setOnAction(e -> {
            javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
            fc.setTitle("Home background");
            fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Images and GIFs",
                    "*.png", "*.jpg", "*.jpeg", "*.gif", "*.webp", "*.bmp"));
            java.io.File file = fc.showOpenDialog(host.window());
            // Cancelling the chooser gives null and changes nothing.
            if (file == null) return;
            // If HomeBackground.set throws, its message is shown as a toast and the page is left
            // as it was.
            try {
                net.bravovan.launcher.data.HomeBackground.set(file.toPath());
                net.bravovan.launcher.ui.Toasts.show(pick, "Home background set");
                refresh();
            } catch (Exception ex) {
                net.bravovan.launcher.ui.Toasts.show(pick, ex.getMessage());
            }
        });

        Button reset = new Button("Use Ridgeline");
        reset.getStyleClass().add("ghost-button");
        reset.setVisible(current != null);
        // Unmanaged as well as invisible, so a hidden button leaves no gap in the row.
        reset.setManaged(current != null);
        reset.setOnAction(e -> {
            // Any exception from clearing is discarded. refresh() then redraws from whatever
            // HomeBackground.file() reports.
            try { net.bravovan.launcher.data.HomeBackground.clear(); } catch (Exception ex) {}
            refresh();
        });

        HBox row = new HBox(8, pick, reset);
        row.setAlignment(Pos.CENTER_LEFT);
        VBox content = new VBox(12, hint, row);
        content.setPadding(new Insets(6, 0, 10, 0));
        card.getChildren().add(content);
        return List.of(card);
    }

    /**
     * Replacing the section with an empty object makes every control of that screen fall back to
     * its default. The file is written at once, not debounced. refresh() then rebuilds the
     * controls, which still hold the old object.
     */
    private Node resetCard(String which) {
        Button reset = new Button("Reset this screen");
        reset.getStyleClass().add("ghost-button");
        reset.setOnAction(e -> {
            screens.add(which, new JsonObject());
            save();
            refresh();
        });
        HBox r = new HBox(reset);
        r.setAlignment(Pos.CENTER_RIGHT);
        return r;
    }

    /**
     * A settings row. Wide controls (segment bars, sliders, lists, text fields, swatches) go
     * on their own line under the label; the rest use the standard row.
     */
    private static void row(VBox card, String label, String hint, String details, Node... controls) {
        // A row is wide when any control is a segment bar, an HBox holding a Slider, a ComboBox, a
        // TextField or a FlowPane. colorPicker's HBox holds no Slider, so it stays in the standard
        // row; a plain CheckBox or Button does too.
        boolean wide = false;
        for (Node c : controls) {
            if (c.getStyleClass().contains("segment-bar")
                    || c instanceof HBox h && h.getChildren().stream().anyMatch(n -> n instanceof Slider)
                    || c instanceof ComboBox || c instanceof TextField || c instanceof FlowPane) {
                wide = true;
            }
        }
        if (!wide) {
            SettingsUi.row(card, label, hint, details, controls);
            return;
        }
        Label name = new Label(label);
        name.getStyleClass().add("settings-row-label");
        VBox box = new VBox(6, name);
        // A null or blank hint adds no line.
        if (hint != null && !hint.isBlank()) {
            Label h = new Label(hint);
            h.getStyleClass().add("settings-row-hint");
            h.setWrapText(true);
            box.getChildren().add(h);
        }
        HBox line = new HBox(8, controls);
        line.setAlignment(Pos.CENTER_LEFT);
        // Sliders get the whole width of their own line.
        for (Node c : controls) {
            if (c instanceof HBox h) {
                for (Node n : h.getChildren()) {
                    // Both the slider and its HBox must be set to grow; otherwise the HBox holds
                    // the slider at its preferred width.
                    if (n instanceof Slider slider) {
                        slider.setPrefWidth(220);
                        HBox.setHgrow(slider, Priority.ALWAYS);
                        HBox.setHgrow(h, Priority.ALWAYS);
                    }
                }
            }
        }
        box.getChildren().add(line);
        box.getStyleClass().add("settings-row");
        // details becomes a wrapping tooltip over the whole row, at most 360 px wide. In the
        // standard row SettingsUi.row handles it instead.
        if (details != null) {
            Tooltip tip = new Tooltip(details);
            tip.setWrapText(true);
            tip.setMaxWidth(360);
            Tooltip.install(box, tip);
        }
        card.getChildren().add(box);
    }

    /**
     * Each button stores its option's id, and the stored id, or the fallback, is styled active. A
     * click saves through saveLater and calls refresh(). That both restyles the bar and adds or
     * removes the rows that depend on the choice.
     */
    private Node segmented(JsonObject o, String key, String[][] options, String fallback) {
        HBox bar = new HBox();
        bar.getStyleClass().add("segment-bar");
        String current = str(o, key, fallback);
        for (String[] option : options) {
            Button b = new Button(option[1]);
            b.getStyleClass().setAll("button", "segmented-button");
            b.setStyle("-fx-padding: 5 9 5 9; -fx-font-size: 12px;");
            if (option[0].equals(current)) b.getStyleClass().add("segmented-button-active");
            b.setOnAction(e -> {
                o.addProperty(key, option[0]);
                saveLater.playFromStart();
                refresh();
            });
            bar.getChildren().add(b);
        }
        return bar;
    }

    /**
     * Stores whole numbers. The value is rounded on every tick, so the label and the JSON move in
     * steps of 1 while the thumb moves smoothly.
     */
    private Node slider(JsonObject o, String key, int min, int max, int fallback, String unit) {
        Slider slider = new Slider(min, max, num(o, key, fallback));
        slider.setPrefWidth(130);
        Label value = new Label(num(o, key, fallback) + unit);
        value.setMinWidth(44);
        slider.valueProperty().addListener((obs, a, n) -> {
            int v = (int) Math.round(n.doubleValue());
            o.addProperty(key, v);
            value.setText(v + unit);
            changed();
        });
        return new HBox(8, slider, value);
    }

    /** A percentage slider for a stored factor (1.0 = 100 %), in steps of 5. */
    private Node sliderF(JsonObject o, String key, int min, int max, int fallback) {
        // The stored factor is turned back into a percent: 1.25 becomes 125.
        int current = Math.round(fnum(o, key, fallback / 100f) * 100f);
        Slider slider = new Slider(min, max, current);
        slider.setPrefWidth(130);
        Label value = new Label(current + "%");
        value.setMinWidth(44);
        slider.valueProperty().addListener((obs, a, n) -> {
            // Rounded to the nearest 5 before storing. A raw 123 gives round(24.6) x 5 = 125,
            // stored as 1.25.
            int v = (int) Math.round(n.doubleValue() / 5.0) * 5;
            o.addProperty(key, v / 100f);
            value.setText(v + "%");
            changed();
        });
        return new HBox(8, slider, value);
    }

    /**
     * Stores a JSON boolean and repaints, without rebuilding.
     */
    private Node toggle(JsonObject o, String key, boolean fallback) {
        CheckBox box = new CheckBox();
        box.setSelected(bool(o, key, fallback));
        box.selectedProperty().addListener((obs, a, n) -> {
            o.addProperty(key, n);
            changed();
        });
        return box;
    }

    /** A colour picker with a "Default" button that removes the key again. */
    private Node colorPicker(JsonObject o, String key, String fallback) {
        // An empty current means the key is unset. The picker then opens on the fallback, and the
        // Default button starts hidden and takes no space.
        String current = str(o, key, "");
        ColorPicker picker = new VeloColorPicker(Color.web(current.isEmpty() ? fallback : current));
        picker.getStyleClass().add("button");
        picker.setPrefWidth(120);
        Button reset = new Button("Default");
        reset.getStyleClass().add("ghost-button");
        reset.setVisible(!current.isEmpty());
        reset.setManaged(!current.isEmpty());
        picker.valueProperty().addListener((obs, a, n) -> {
            // Any pick stores hex without alpha and shows Default, since there is now a value to
            // remove.
            o.addProperty(key, hex(n));
            reset.setVisible(true);
            reset.setManaged(true);
            changed();
        });
        reset.setOnAction(e -> {
            // Removing the key brings back the fallback. refresh() rebuilds the column, so the
            // picker shows the fallback and Default hides again.
            o.remove(key);
            saveLater.playFromStart();
            refresh();
        });
        return new HBox(6, picker, reset);
    }

    private Node fontBox(JsonObject o, String key) {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().addAll(FONTS);
        // Only the captionFont key falls back to Inter; any other key falls back to Archivo.
        String fallback = key.equals("captionFont") ? "Inter" : "Archivo";
        box.setValue(str(o, key, fallback));
        box.setPrefWidth(160);
        box.valueProperty().addListener((obs, a, n) -> {
            o.addProperty(key, n);
            changed();
        });
        return box;
    }

    /**
     * Copies the chosen file into the pictures folder under the slot's name, then rebuilds. The
     * preview and the button's text then pick up the new file.
     */
    private Node pictureButtons(String slot) {
        // null when the slot has no picture in any accepted type, which labels the button
        // "Choose...".
        Path current = picture(slot);
        Button pick = new Button(current == null ? "Choose..." : "Change");
        pick.getStyleClass().add("primary-button");
        pick.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Background picture");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pictures and GIFs",
                    "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"));
            File file = chooser.showOpenDialog(host.window());
            if (file == null) return;
            try {
                setPicture(slot, file.toPath());
                pictures.remove(slot);
                refresh();
            } catch (IOException ex) {
                // setPicture reports a refused type, a file over 40 MB or a failed copy as an
                // IOException, and its message is shown as a toast.
                Toasts.show(pick, ex.getMessage());
            }
        });
        return pick;
    }

    // ---- Preview drawing ----

    /**
     * The title screen: logo, wordmark, the continue button, Singleplayer and Multiplayer,
     * the command bar, Options and Quit, the icon ring and the profile card.
     */
    private void drawTitle() {
        // Reads the title section and draws the backdrop, optional dim and shading first, then the
        // column of buttons from the top down. y is advanced past each row.
        JsonObject t = section("title");
        String bgMode = str(t, "background", "velo");
        // Vanilla mode passes a blur of 0; the other modes pass the stored blur. In image mode
        // with no picture stored, background() is given null and draws the built-in panorama.
        background(bgMode.equals("image") ? picture("title") : null,
                bgMode.equals("vanilla") ? 0 : num(t, "blur", 0), bgMode);
        // dim runs from 0 to 100 and maps to an alpha of dim x 2.4 / 255, so 100 gives 240/255,
        // about 0.94.
        if (num(t, "dim", 0) > 0) {
            canvas.getChildren().add(rect(0, 0, GW, GH, Color.rgb(0, 0, 0, num(t, "dim", 0) * 2.4 / 255)));
        }
        // The centre shade at full strength. background's vanilla gradient gets only the top and
        // bottom washes.
        shade("center", 1, bgMode.equals("vanilla"));

        Color ac = color(t, "accent", Color.web("#E0262E"));
        Color text = color(t, "color", Color.WHITE);
        // The "Archivo" choice is previewed in Inter, as on its font chip.
        String face = str(t, "font", "Archivo").equals("Archivo") ? "Inter" : str(t, "font", "Archivo");
        // Contrast against the fill, not the theme: a white accent needs dark text on it.
        boolean lightFill = ac.getBrightness() > 0.85 && ac.getSaturation() < 0.2;
        // The threshold is stricter than the glass preview's: brightness above 0.85 and saturation
        // below 0.2.
        Color onAccent = lightFill ? Color.web("#141416") : Color.WHITE;

        double w = 269;      // the column is a fixed fraction of the screen, not the window
        // cx = (480 - 269) / 2 = 105.5. Each half-width button is (269 - 5) / 2 = 132 px wide.
        double cx = (GW - w) / 2;
        double gap = 5;
        double half = (w - gap) / 2;
        double y = 35;

        // The logo with the wordmark under it.
        ImageView logo = new ImageView(net.bravovan.launcher.ui.UiImages.resource(
                "/net/bravovan/launcher/images/logo.png", 44, 44));
        // Loaded at twice the size it is drawn at.
        logo.setFitWidth(22);
        logo.setFitHeight(22);
        logo.setX((GW - 22) / 2);
        logo.setY(y);
        Text brand = text("VELO", fontNamed("Archivo", 13), text);
        // Centred by measuring the text in the same font it is drawn with.
        brand.setX((GW - measure("VELO", brand.getFont())) / 2);
        brand.setY(y + 22 + 6 + 10);
        canvas.getChildren().addAll(logo, brand);
        // 48 covers the 22 px logo, the wordmark and the gap below, so y is now the top of the
        // featured button.
        y += 48;

        // The featured button: play glyph, CONTINUE + server, Play.
        canvas.getChildren().add(round(cx, y, w, 26, 20,
                Color.web("#0C0B0F", 0.77), Color.rgb(255, 255, 255, 0.15)));
        canvas.getChildren().add(round(cx + 4, y + 4, 18, 18, 7, ac.deriveColor(0, 1, 1, 0.3), null));
        Text cont = text("CONTINUE", fontNamed("Mono", 4.8), Color.web("#9A96A0"));
        cont.setX(cx + 29);
        cont.setY(y + 10.5);
        Text server = text("LuckySMP", fontNamed(face, 7.5), Color.web("#EDE6E6"));
        server.setX(cx + 29);
        server.setY(y + 19.5);
        double playW = 46;
        canvas.getChildren().addAll(cont, server,
                round(cx + w - 4 - playW, y + 4, playW, 18, 12, ac, null));
        Text play = text("\u25B6  Play", fontNamed(face, 7.5), onAccent);
        // Centred inside the 46 px Play pill by its measured width.
        play.setX(cx + w - 4 - playW + (playW - measure("\u25B6  Play", play.getFont())) / 2);
        play.setY(y + 15.5);
        canvas.getChildren().add(play);
        y += 26 + 7;

        // Singleplayer and Multiplayer side by side.
        for (int i = 0; i < 2; i++) {
            // Singleplayer starts at the left edge and Multiplayer at cx + w - half, so the 5 px
            // gap falls between them.
            double bx = i == 0 ? cx : cx + w - half;
            canvas.getChildren().add(round(bx, y, half, 23, 18,
                    Color.rgb(255, 255, 255, 0.18), Color.rgb(255, 255, 255, 0.25)));
            Text t2 = text(i == 0 ? "Singleplayer" : "Multiplayer", fontNamed(face, 8), text);
            t2.setX(bx + 24);
            t2.setY(y + 14.8);
            canvas.getChildren().add(round(bx + 9, y + 7.5, 9, 9, 9, Color.TRANSPARENT, text.deriveColor(0, 1, 1, 0.9)));
            Text chev = text("\u203A", fontNamed("Inter", 9), text.deriveColor(0, 1, 1, 0.6));
            chev.setX(bx + half - 12);
            chev.setY(y + 15);
            canvas.getChildren().addAll(t2, chev);
        }
        y += 23 + 5;

        // The secondary pages in one command bar.
        canvas.getChildren().add(round(cx, y, w, 20, 18, Color.rgb(255, 255, 255, 0.11), Color.rgb(255, 255, 255, 0.17)));
        String[] bar = {"Realms", "Mods", "Rewind", "Store", "Discover"};
        // Five equal slots of (269 - 4) / 5 = 53 px each. Every label, plus 12 px for its ring, is
        // centred in its slot.
        double barW = (w - 4) / bar.length;
        for (int i = 0; i < bar.length; i++) {
            Text t2 = text(bar[i], fontNamed(face, 6.8), text.deriveColor(0, 1, 0.92, 1));
            double tw = measure(bar[i], t2.getFont()) + (12);
            double bx = cx + 2 + i * barW + (barW - tw) / 2;
            // a small ring stands in for the per-page glyph
            canvas.getChildren().add(round(bx, y + 6, 7, 7, 3, Color.TRANSPARENT, text.deriveColor(0, 1, 1, 0.75)));
            t2.setX(bx + 12);
            t2.setY(y + 12.8);
            canvas.getChildren().add(t2);
        }
        y += 20 + 5;

        // The second row: Options and Quit only.
        for (int i = 0; i < 2; i++) {
            double bx = i == 0 ? cx : cx + w - half;
            canvas.getChildren().add(round(bx, y, half, 21, 18,
                    Color.rgb(255, 255, 255, 0.11), Color.rgb(255, 255, 255, 0.17)));
            String name = i == 0 ? "Options" : "Quit Game";
            Text t2 = text(name, fontNamed(face, 7.8), text);
            // Centred, then nudged a little to the right.
            t2.setX(bx + (half - measure(name, t2.getFont())) / 2 + (6));
            t2.setY(y + 13.6);
            canvas.getChildren().add(t2);
        }
        y += 21 + 7;

        // The icon ring: three round buttons.
        for (int i = 0; i < 3; i++) {
            // Three 8 px circles at x = 219, 240 and 261, the middle one on the canvas's centre
            // line.
            double bx = 219 + i * 21;
            canvas.getChildren().add(new Circle(bx, y + 8, 8, Color.rgb(255, 255, 255, 0.11)));
        }

        // The profile card bottom-left: head, name and friends online.
        canvas.getChildren().add(round(10, 230, 96, 24, (16), Color.web("#0C0B0F", 0.72), Color.rgb(255, 255, 255, 0.15)));
        canvas.getChildren().add(round(15, 235, 14, 14, 3, Color.web("#7A5A44"), null));
        Text you = text("You", fontNamed(face, 6.5), text);
        you.setX(34);
        you.setY(240.5);
        Text online = text("3 friends online", fontNamed("Inter", 5.4), Color.web("#B8F0D2"));
        online.setX(34);
        online.setY(248.5);
        // The version line, right-aligned at the bottom.
        Text versions = text("MINECRAFT 1.21.11 \u00B7 VELO 1.6.0", fontNamed("Mono", 4.6), Color.rgb(255, 255, 255, 0.60));
        // Right-aligned to x = 474, 6 px from the right edge, by its measured width.
        versions.setX(474 - measure("MINECRAFT 1.21.11 \u00B7 VELO 1.6.0", versions.getFont()));
        versions.setY(256);
        canvas.getChildren().addAll(you, online, versions);
    }

    /** X for a part of the given width on its side: centred on the canvas, right-aligned to
     *  uiRight, or at the margin. */
    private static double alignX(String align, double w, double margin, double uiRight) {
        // For example, a 100 px part centred on the canvas starts at (480 - 100) / 2 = 190.
        return switch (align) {
            case "center" -> (GW - w) / 2;
            case "right" -> uiRight - w;
            default -> margin;
        };
    }

    /**
     * Make a drawn part movable: a dashed outline appears on hover, a drag moves it and
     * stores the offset, and a double-click puts it back.
     */
    private void place(Group part, String id, double x, double y, double w, double h, JsonObject t) {
        // The stored offset is read as fractions of the canvas: (0.05, 0) places the part 24 px to
        // the right of x.
        float[] d = moved(t, id);
        part.setLayoutX(x + d[0] * GW);
        part.setLayoutY(y + d[1] * GH);
        // Inserted first so it always renders behind what it outlines.
        Rectangle box = new Rectangle(-3, -3, w + 6, h + 6);
        box.setArcWidth(10);
        box.setArcHeight(10);
        // A whisper of fill so the whole outlined area catches the drag - a stroked rectangle
        // only answers on its edge, and the grab has to be findable without hunting.
        box.setFill(Color.rgb(255, 255, 255, 0.001));
        box.setStroke(Color.TRANSPARENT);
        box.getStrokeDashArray().addAll(3.0, 3.0);
        part.getChildren().add(0, box);
        part.setCursor(Cursor.MOVE);
        part.setOnMouseEntered(e -> box.setStroke(Color.rgb(255, 255, 255, 0.55)));
        // While a drag is running the outline stays, even when the pointer slips off the part.
        part.setOnMouseExited(e -> { if (dragPart == null) box.setStroke(Color.TRANSPARENT); });

        // Drag. The delta is taken from where the press happened, so the part moves with the
        // hand instead of snapping under it, and is added to the offset stored at the press.
        // Offsets under 4 pixels snap back to the start.
        part.setOnMousePressed(e -> {
            // sceneToLocal undoes the preview's Scale, so the press point is in canvas pixels.
            Point2D c = canvas.sceneToLocal(e.getSceneX(), e.getSceneY());
            dragPart = id;
            dragStartX = c.getX();
            dragStartY = c.getY();
            dragStart = d.clone();
            // Consumed, so the press does not also reach the canvas's own click handling.
            e.consume();
        });
        part.setOnMouseDragged(e -> {
            // Ignores drag events from a drag that began on another part.
            if (!id.equals(dragPart)) return;
            Point2D c = canvas.sceneToLocal(e.getSceneX(), e.getSceneY());
            // Example: a start offset of 0.05 (24 px) and a pointer moved 10 px right give mx =
            // 34. A total under 4 px on either axis snaps that axis back to 0.
            double mx = dragStart[0] * GW + (c.getX() - dragStartX);
            double my = dragStart[1] * GH + (c.getY() - dragStartY);
            if (Math.abs(mx) < 4) mx = 0;
            if (Math.abs(my) < 4) my = 0;
            part.setLayoutX(x + mx);
            part.setLayoutY(y + my);
            e.consume();
        });
        part.setOnMouseReleased(e -> {
            if (!id.equals(dragPart)) return;
            dragPart = null;
            // The final position is stored as a fraction of the canvas: 34 / 480 is about 0.0708,
            // which setMoved rounds to 0.071.
            setMoved(t, id, (float) ((part.getLayoutX() - x) / GW), (float) ((part.getLayoutY() - y) / GH));
            changed();
        });
        part.setOnMouseClicked(e -> {
            // Only a double-click resets the part, and it does so by storing (0, 0), which removes
            // the entry.
            if (e.getClickCount() != 2) return;
            setMoved(t, id, 0, 0);
            changed();
        });
        canvas.getChildren().add(part);

    }

    /**
     * The pause menu: Back to Game first, then the menu rows, Disconnect at the bottom, and
     * status cards on the other side.
     */
    private void drawPause() {
        // Draws the backdrop, the side tint, the menu column and the optional cards, in that
        // order, from the pause section.
        JsonObject p = section("pause");
        int smPause = num(p, "blur", -1);
        // No stored blur (-1) gives 50; a stored 1 to 10 gives 10 to 100. background() turns that
        // into a radius of blur / 100 x 24, so the default 50 gives 12.
        background(null, smPause < 0 ? 50 : smPause * 10, "velo");

        boolean right = str(p, "align", "left").equals("right");
        double dimK = num(p, "dim", 100) / 100.0;
        Color glass = color(p, "tint", Color.web("#08080B"));
        // hi and lo are the tint's alphas at the panel's outer and inner edges. At Darken 100
        // (dimK 1) they are about 0.82 and 0.35. Above 100, lo grows with dimK squared, so at 200
        // both reach the cap of 1.
        double hi = Math.min(1, 208 / 255.0 * dimK), lo = Math.min(1, 89 / 255.0 * dimK * Math.max(1, dimK));
        double panel = 264;
        Stop[] fade = {new Stop(0, glass.deriveColor(0, 1, 1, right ? lo : hi)),
                new Stop(1, glass.deriveColor(0, 1, 1, right ? hi : lo))};
        // The gradient panel spans 264 px on the menu's side, and the rest of the canvas gets the
        // flat lo tint.
        Rectangle grad = rect(right ? GW - panel : 0, 0, panel, GH, null);
        grad.setFill(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, fade));
        canvas.getChildren().addAll(grad,
                rect(right ? 0 : panel, 0, GW - panel, GH, glass.deriveColor(0, 1, 1, lo)));

        // With these constants margin is 24 and top is 19. leftW is 150, because 130 is below its
        // lower bound.
        double margin = clamp(Math.round(24.0), 12, 48);
        double top = clamp(Math.round(18.9), 8, 48);
        double leftW = clamp(Math.round(129.6), 150, 200);
        // The menu column's left edge, on whichever side align picks.
        double x = right ? GW - margin - leftW : margin;
        Color ac = color(p, "accent", Color.web("#E0262E"));
        Color textC = color(p, "color", Color.web("#E4E4E8"));

        // The logo with "Paused" beside it.
        ImageView mark = new ImageView(net.bravovan.launcher.ui.UiImages.resource(
                "/net/bravovan/launcher/images/logo.png", 36, 36));
        mark.setFitWidth(18);
        mark.setFitHeight(18);
        mark.setX(x);
        mark.setY(top);
        Text task = text("Paused", fontNamed("Archivo", 17), Color.web("#EDE6E6"));
        task.setX(x + 24);
        task.setY(top + 15);
        canvas.getChildren().addAll(mark, task);

        double y = top + 24;

        // Back to Game, in the accent.
        canvas.getChildren().add(round(x, y, leftW, 24, 14, ac, null));
        Text t = text("Back to Game", fontNamed("Inter", 7.5), Color.WHITE);
        t.setX(x + 25);
        t.setY(y + 15);
        canvas.getChildren().add(t);
        y += 32;

        String[] labels = {"Velo menu", "Advancements", "Statistics", "Store", "Options...", "Mods", "Friends",
                "Report a bug"};
                // One rounded panel of plain rows.
        double stackH = 8 + labels.length * 16;
        // A stored "solid" or "clear" changes the backing; any other value draws the default
        // backing.
        switch (str(p, "panel", "glass")) {
            case "solid" -> canvas.getChildren().add(round(x, y, leftW, stackH, 18,
                    Color.web("#0E0C10", 0.96), Color.rgb(255, 255, 255, 0.09)));
            case "clear" -> { /* nothing behind the rows: the title screen feeling */ }
            default -> canvas.getChildren().add(round(x, y, leftW, stackH, 18,
                    Color.web("#0C0A0A", 0.77), Color.rgb(255, 255, 255, 0.09)));
        }
        double pad = 8, row = 16;
        // Rows start half the padding down and step 16 px, so the eight rows fill the 8 + 8 x 16 =
        // 136 px panel.
        double bodyY = y + pad / 2;
        for (String label : labels) {
            canvas.getChildren().add(round(x + pad, bodyY + 2, 12, 12, 6, Color.rgb(255, 255, 255, 0.06), null));
            Text b = text(label, fontNamed("Inter", 7.5), textC);
            b.setX(x + pad + 12 + (6));
            b.setY(bodyY + 11);
            canvas.getChildren().add(b);
            bodyY += row;
        }

        // Disconnect pinned to the bottom, in red.
        double leaveH = 20;
        // Pinned to the bottom with the same 19 px inset as the top.
        double leaveY = GH - top - leaveH;
        canvas.getChildren().add(round(x, leaveY, leftW, leaveH, 14, Color.TRANSPARENT, Color.web("#FF5A5F", 0.35)));
        Text leave = text("Disconnect", fontNamed("Inter", 7.5), Color.web("#FF7A7E"));
        leave.setX(x + (leftW - measure("Disconnect", leave.getFont())) / 2);
        leave.setY(leaveY + 13);
        canvas.getChildren().add(leave);

        // The box on the other side: server card, status row, then the module rows.
        if (bool(p, "cards", true)) {
            // 124.8 rounds to 125, below the lower bound, so the box is 160 px wide.
            double boxW = clamp(Math.round(124.8), 160, 210);
            double bx = right ? margin : GW - margin - boxW;
            canvas.getChildren().add(round(bx, top, boxW, 64, 18, Color.web("#0C0A0A", 0.77), Color
                    .rgb(255, 255, 255, 0.09)));
            Text server = text("Hypixel Network", fontNamed("Inter", 7.5), Color.web("#EDE6E6"));
            server.setX(bx + 10);
            server.setY(top + 16);
            Text status = text("32 ms \u00B7 12:04 \u00B7 240 FPS", fontNamed("Mono", 5.5), Color.web("#8E8384"));
            status.setX(bx + 10);
            status.setY(top + 28);
            canvas.getChildren().addAll(server, status);
            canvas.getChildren().add(round(bx, top + 72, boxW, 90, 18, Color.web("#0C0A0A", 0.77), Color.rgb(255, 255, 255, .09)));
            for (int i = 0; i < 4; i++) {
                Text module = text(new String[] { "Fullbright", "Zoom", "Toggle Sprint", "Keystrokes" }[i], fontNamed("Inter", 7), Color.web("#B3A8A9"));
                module.setX(bx + 10);
                module.setY(top + 90 + i * 18);
                canvas.getChildren().add(module);
                // Every other toggle, starting with the first, is drawn on in the accent.
                canvas.getChildren().add(round(bx + boxW - 26, top + 83 + i * 18, 16, 9, 9, i % 2 == 0 ? ac : Color.web("#3A3A42"), null));
            }
        }
    }

    /**
     * The loading screen, centred: the logo on the middle line, the line under it, the bar
     * under that.
     */
    private void drawLoading() {
        JsonObject l = section("loading");
        String mode = str(l, "background", "velo");
        // Image mode with no stored picture falls through to the Velo backdrop in the last branch.
        if (mode.equals("color")) {
            canvas.getChildren().add(rect(0, 0, GW, GH, color(l, "color", Color.web("#0B0B10"))));
        } else if (mode.equals("image") && picture("loading") != null) {
            background(picture("loading"), num(l, "blur", 40), "image");
        } else {
            // The Velo backdrop, fully blurred (100, a radius of 24) under a fixed 0.25 black
            // layer.
            background(null, 100, "velo");
            canvas.getChildren().add(rect(0, 0, GW, GH, Color.rgb(0, 0, 0, 0.25)));
        }

        int dim = num(l, "dim", 25);
        // The Velo background above already carries the default 25 % darkening; only
        // darkness beyond that is added.
        double baseDim = mode.equals("velo") ? Math.max(0, dim - 25) : dim;
        // dim x 2.4 / 255 gives the alpha. In Velo mode Darken 40 adds 15 x 2.4 / 255, about 0.14,
        // on top of the fixed layer, and the default 25 adds nothing.
        if (baseDim > 0) canvas.getChildren().add(rect(0, 0, GW, GH, Color.rgb(0, 0, 0, baseDim * 2.4 / 255)));

                // The logo, then the caption, then the bar, stacked around the middle.
        boolean withLogo = bool(l, "logo", true);
        // clamp(54, 40, 110) is 54, so the logo is 54 px times the stored logoSize factor, or 0
        // when the logo is off.
        double size = withLogo ? clamp(54, 40, 110) * fnum(l, "logoSize", 1f) : 0;
        // The stack sits a little above the middle: with a 54 px logo, midY = 135 - 18 = 117.
        double midY = withLogo ? GH / 2.0 - size / 3.0 : GH / 2.0;
        if (withLogo) {
            ImageView veloSign = new ImageView(net.bravovan.launcher.ui.UiImages.resource(
                    "/net/bravovan/launcher/images/logo.png", 220, 220));
            veloSign.setFitWidth(size);
            veloSign.setFitHeight(size);
            veloSign.setX(GW / 2.0 - size / 2);
            veloSign.setY(midY - size / 2);
            canvas.getChildren().add(veloSign);
        }
        // Always 120.
        double barW = clamp(120, 120, 220);
        // The bar's top sits 18 px under the logo: 117 + 27 + 18 = 162 for the default logo.
        double barY = midY + size / 2 + (18);
        String caption = str(l, "caption", "").strip();
        if (!caption.isEmpty()) {
            double fs = 12 * fnum(l, "captionSize", 1f);
            Text cap = text(caption, fontNamed(str(l, "captionFont", "Inter"), fs),
                    color(l, "captionColor", Color.WHITE));
            cap.setX(GW / 2.0 - measure(caption, cap.getFont()) / 2);
            cap.setY(midY + size / 2 + (8) + fs);
            canvas.getChildren().add(cap);
            // A caption pushes the bar down below itself. At size 12 the caption's baseline is 117
            // + 27 + 8 + 12 = 164, and the bar moves to 152 + 16.8 + 8 = 176.8.
            barY = Math.max(barY, midY + size / 2 + (8) + fs * 1.4 + 8);
        }
        String barStyle = str(l, "bar", "line");
        if (!barStyle.equals("hidden")) {
            // Thick is 4 px and Line is 2 px. A faint full-width track is drawn, then a fill
            // across 62 % of it to stand for progress.
            double bh = barStyle.equals("thick") ? 4 : 2;
            Color ac = color(l, "barColor", Color.WHITE);
            canvas.getChildren().add(rect(GW / 2.0 - barW / 2, barY, barW, bh, ac.deriveColor(0, 1, 1, .19)));
            canvas.getChildren().add(rect(GW / 2.0 - barW / 2, barY, barW * 0.62, bh, ac));
        }
    }

    /** Home: the chosen picture inside the card, or a note that none is chosen. */
    private void drawLauncher() {
        // Asks HomeBackground for the current picture on every draw. The image is loaded without
        // background loading at up to twice the canvas size, so the draw waits for it.
        java.nio.file.Path home = net.bravovan.launcher.data.HomeBackground.file();
        canvas.getChildren().add(rect(0, 0, GW, GH, Color.web("#0C0909")));
        if (home != null) {
            Image image = new Image(home.toUri().toString(), GW * 2, GH * 2, true, true, false);
            // Inset 24 px on every side and cropped to fill the inner 432x222 box.
            ImageView img = cover(image, 24, 24, GW - 48, GH - 48);
            canvas.getChildren().add(img);
        }
        Text note = text(home == null ? "Velo's Ridgeline (no picture chosen)" : "Your Home background",
                fontNamed("Inter", 9), Color.web("#EDE6E6"));
        note.setX(36);
        note.setY(GH - 40);
        canvas.getChildren().add(note);
    }

    /**
     * The server list: section headers and server rows in the chosen card style - glass,
     * solid, outline or minimal.
     */
    private void drawLists() {
        // Draws the backdrop with its fixed and optional darkening, then the page header, then
        // header rows and server cards stacked downwards.
        JsonObject p = section("lists");
        String mode = str(p, "background", "velo");
        // Image mode with no stored picture falls to the last branch, the Velo backdrop.
        if (mode.equals("image") && picture("lists") != null) background(picture("lists"), num(p, "blur", 0), "image");
        else if (mode.equals("game")) {
            background(null, 0, "vanilla");
            canvas.getChildren().add(rect(0, 0, GW, GH, Color.rgb(0, 0, 0, 0.35)));
        }
        else {
            background(null, 0, "velo");
            canvas.getChildren().add(rect(0, 0, GW, GH, Color.rgb(0, 0, 0, 0.35)));
        }
        int dim = num(p, "dim", 0);
        // dim maps to alpha as dim / 100, so 40 gives 0.4.
        if (dim > 0) canvas.getChildren().add(rect(0, 0, GW, GH, Color.rgb(0, 0, 0, dim / 100.0)));

        Color accent = color(p, "accent", Color.web("#E5484D"));
        String style = str(p, "cards", "glass");
        double clear = num(p, "clear", 0) / 100.0;
        // The stored 0 to 16 radius becomes an arc 2.2 times as large: the default 9 gives 19.8.
        double radius = num(p, "radius", 9) * 2.2;

        // The header the real screen has.
        Text head = text("Play Multiplayer", fontNamed("Inter", 13), Color.web("#EDE6E6"));
        head.setX((GW - measure("Play Multiplayer", head.getFont())) / 2);
        head.setY(30);
        canvas.getChildren().add(head);

        // w = min(420, 470) = 420, so the list is centred at x = 30.
        double w = Math.min(420, GW - 10), x = (GW - w) / 2, y = 52;
        String[][] rows = {
            {"DISCOVER"},
            {"LuckySMP", "Lucky Block Survival SMP", "67/5000", "p"},
            {"FAVOURITES"},
            {"My SMP", "A Minecraft Server", "4/20", ""},
            {"ALL SERVERS"},
            {"Hypixel", "Hypixel Network", "38211/200000", ""},
        };
        for (String[] s : rows) {
            // Rows with one element are section headers, with a rule that starts 90 px in. The
            // others carry a name, a description, a player count and a partner flag.
            if (s.length == 1) {
                Text h = text(s[0], fontNamed("Inter", 9), Color.web("#B3A8A9"));
                h.setX(x + 4);
                h.setY(y + 13);
                canvas.getChildren().addAll(h, rect(x + 90, y + 9, w - 90, 0.8, Color.rgb(255, 255, 255, 0.10)));
                y += 22;
                continue;
            }
            double h = 46;
            // See-through scales the fill alpha of the solid, minimal and glass styles. The
            // outline style has no fill to scale.
            double fill = 1 - clear;
            switch (style) {
                case "solid" -> canvas.getChildren().add(round(x, y, w, h, radius, Color.web("#16161B", 0.96 * fill), null));
                case "outline" -> canvas.getChildren().add(round(x, y, w, h, radius, Color.TRANSPARENT, Color.rgb(255, 255, 255, 0.28)));
                case "minimal" -> canvas.getChildren().add(round(x, y, w, h, radius, Color.rgb(0, 0, 0, 0.25 * fill), null));
                default -> canvas.getChildren().add(round(x, y, w, h, radius, Color.web("#141418", 0.65 * fill),
                        Color.rgb(255, 255, 255, 0.16)));
            }
            if (s[3].equals("p")) { // Velo mod partner stripe + selection border
                canvas.getChildren().add(rect(x + 1, y + 9, 2, h - 18, accent));
                Rectangle border = round(x, y, w, h, radius, Color.TRANSPARENT, accent);
                canvas.getChildren().add(border);
            }
            // Measured and drawn in the same embedded face, so the right-aligned player count
            // lands where it is measured.
            canvas.getChildren().add(round(x + 7, y + 7, 32, 32, 8, Color.web("#2A2A33"), null)); // server icon
            Text name = text(s[0], fontNamed("Inter", 10.5), Color.web("#EDE6E6"));
            name.setX(x + 48);
            name.setY(y + 18);
            Text motd = text(s[1], fontNamed("Inter", 9), Color.web("#8E8E96"));
            motd.setX(x + 48);
            motd.setY(y + 33);
            Text ping = text(s[2], fontNamed("Inter", 9), Color.web("#8E8E96"));
            ping.setX(x + w - 24 - measure(s[2], fontNamed("Inter", 9)));
            ping.setY(y + 18);
            canvas.getChildren().addAll(name, motd, ping);
            // Cards are 46 px tall with 6 px between them; headers take 22 px.
            y += h + 6;
        }
    }

    /**
     * Draws the backdrop for a screen: the given picture, the built-in panorama when picture is
     * null, or a sky-to-grass gradient in vanilla mode.
     */
    private void background(Path picture, int blur, String mode) {
        Image img;
        // Pictures are cached per page under their path plus modification time, loaded at up to
        // twice the canvas size with smoothing and without background loading.
        if (picture != null) {
            // The file's modification time in the key, because the overwritten file keeps its
            // path - without it, a changed picture stays hidden behind yesterday's.
            img = pictures.computeIfAbsent(picture.toString() + picture.toFile().lastModified(),
                    k -> new Image(picture.toUri().toString(), GW * 2, GH * 2, true, true, false));
        } else {
            // The built-in panorama is read from resources once per page, under the fixed key
            // "$pano".
            img = pictures.computeIfAbsent("$pano", k -> new Image(
                    CustomizeView.class.getResourceAsStream(
                            "/net/bravovan/launcher/images/customize/title_pano.jpg")));
        }
        // In vanilla mode img and blur are not used; the image is still fetched or cached above.
        if (mode.equals("vanilla")) {
            // Minecraft's own background: a plain sky-to-grass gradient stands in.
            canvas.getChildren().add(rect(0, 0, GW, GH,
                    new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                            new Stop(0, Color.web("#6F9BD1")), new Stop(1, Color.web("#3E5A3A")))));
            return;
        }
        ImageView view = cover(img, 0, 0, GW, GH);
        // blur from 0 to 100 maps to a Gaussian radius from 0 to 24, so 40 gives 9.6.
        if (blur > 0) view.setEffect(new javafx.scene.effect.GaussianBlur(blur / 100.0 * 24));
        canvas.getChildren().add(view);
    }

    /** Draw an image at {@code x,y,w,h} cropped to fill that box, never squashed into it.
     *  The source rectangle is taken from the middle of the image. */
    private static ImageView cover(Image img, double x, double y, double w, double h) {
        ImageView view = new ImageView(img);
        // Clamped to 1, so an image that failed to load, with a size of 0, does not lead to a
        // division by zero.
        double iw = Math.max(1, img.getWidth()), ih = Math.max(1, img.getHeight());
        // The larger of the two ratios makes the image cover the box on both axes. A 1000x1000
        // image into 480x270 gives max(0.48, 0.27) = 0.48.
        double scale = Math.max(w / iw, h / ih);
        // The source area is the box measured in image pixels: 1000 x 562.5 in that example. It is
        // taken from y = 218.75, so equal strips are cut from the top and the bottom.
        double srcW = w / scale, srcH = h / scale;
        view.setViewport(new Rectangle2D((iw - srcW) / 2, (ih - srcH) / 2, srcW, srcH));
        view.setFitWidth(w);
        view.setFitHeight(h);
        view.setX(x);
        view.setY(y);
        view.setSmooth(true);
        return view;
    }

    // ---- Drawing primitives ----

    // Top and bottom washes, then a side shade behind the menu column (not on Minecraft's
    // background).
    private void shade(String align, double dim, boolean vanilla) {
        // The top wash covers the first 48 px, fading from 0.33 black. The bottom wash covers the
        // last 120 px, deepening to 0.67.
        canvas.getChildren().add(rect(0, 0, GW, 48, new LinearGradient(0, 0, 0, 1, true,
                CycleMethod.NO_CYCLE, new Stop(0, Color.rgb(0, 0, 0, .33)), new Stop(1, Color.TRANSPARENT))));
        canvas.getChildren().add(rect(0, 150, GW, 120, new LinearGradient(0, 0, 0, 1, true,
                CycleMethod.NO_CYCLE, new Stop(0, Color.TRANSPARENT), new Stop(1, Color.rgb(0, 0, 0, .67)))));
        // dim scales the side shade. At 0 or below, or on the vanilla background, only the two
        // washes are drawn.
        if (vanilla || dim <= 0) return;
        // At dim 1 the shade colour's alpha is 216/255, about 0.85.
        Color c = Color.web("#0C0909", 216 / 255.0 * dim);
        Color clear = Color.web("#0C0909", 0);
        switch (align) {
            case "right" -> canvas.getChildren().add(rect(0, 0, GW, GH, new LinearGradient(0, 0, 1, 0, true,
                    CycleMethod.NO_CYCLE, new Stop(.42, clear), new Stop(.78, c), new Stop(1, c))));
            // Center darkens a band behind the middle column: clear outside 16 % and 84 % of the
            // width, and at 80 % strength from 32 % to 68 %.
            case "center" -> canvas.getChildren().add(rect(0, 0, GW, GH, new LinearGradient(0, 0, 1, 0, true,
                    CycleMethod.NO_CYCLE, new Stop(.16, clear), new Stop(.32, c.deriveColor(0, 1, 1, .8)),
                    new Stop(.68, c.deriveColor(0, 1, 1, .8)), new Stop(.84, clear))));
            // Any other value shades the left side: full from 0 to 22 % of the width, clear from
            // 58 % on.
            default -> canvas.getChildren().add(rect(0, 0, GW, GH, new LinearGradient(0, 0, 1, 0, true,
                    CycleMethod.NO_CYCLE, new Stop(0, c), new Stop(.22, c), new Stop(.58, clear))));
        }
    }

    /**
     * A plain rectangle with any Paint, used for gradients and flat layers.
     */
    private static Rectangle rect(double x, double y, double w, double h, Paint fill) {
        Rectangle r = new Rectangle(x, y, w, h);
        r.setFill(fill);
        return r;
    }

    /**
     * r is both the arc width and the arc height, so it is the corner's diameter. A stroke, when
     * given, is 0.8 px; a null stroke draws no edge.
     */
    private static Rectangle round(double x, double y, double w, double h, double r, Color fill, Color stroke) {
        Rectangle rect = new Rectangle(x, y, w, h);
        rect.setArcWidth(r);
        rect.setArcHeight(r);
        rect.setFill(fill);
        if (stroke != null) {
            rect.setStroke(stroke);
            rect.setStrokeWidth(.8);
        }
        return rect;
    }

    private static Text text(String s, Font font, Color fill) {
        Text t = new Text(s);
        t.setFont(font);
        t.setFill(fill);
        return t;
    }

    /**
     * The width of the string in that font, from a throwaway Text node; used to centre or
     * right-align labels.
     */
    private static double measure(String s, Font font) {
        Text t = new Text(s);
        t.setFont(font);
        return t.getLayoutBounds().getWidth();
    }

    /**
     * Unknown names use the Inter-SemiBold file. FONT_NAMES caches the family name each file
     * registers, so each file is read at most once per process. A missing resource or a failed
     * load caches "System" instead.
     */
    private static Font fontNamed(String name, double size) {
        // Load each embedded face once; fall back to System if it cannot be read.
        String file = FONT_FILES.getOrDefault(name, "Inter-SemiBold");
        String family = FONT_NAMES.computeIfAbsent(file, f -> {
            try (InputStream in = CustomizeView.class
                    .getResourceAsStream("/net/bravovan/launcher/fonts/" + f + ".ttf")) {
                // Loading at size 12 only registers the face. Its name is kept, and new Font asks
                // for that name at the size needed.
                Font loaded = in == null ? null : Font.loadFont(in, 12);
                return loaded == null ? "System" : loaded.getName();
            } catch (IOException e) {
                return "System";
            }
        });
        return new Font(family, size);
    }

        /**
         * For example, clamp(130, 150, 200) is 150 and clamp(54, 40, 110) is 54.
         */
        private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // ---- Store ----

    /**
     * Optional override for the settings file, from the {@code velo.screenLook} system
     * property. When set, pictures are kept beside it too and startup migration is skipped.
     */
    private static final String TOUR_FILE = System.getProperty("velo.screenLook");

    /** The settings file: the override if set, otherwise screens.json in the config folder. */
    private static Path file() {
        // The system property is read once, when the class loads, so changing it later has no
        // effect.
        return TOUR_FILE != null ? Path.of(TOUR_FILE) : VeloPaths.config().resolve("screens.json");
    }

    /** Folder the scene pictures are read from and picked into: the backgrounds folder, or
     *  beside the override file when one is set. */
    private static Path pictureDir() {
        // With the override, pictures live in the folder holding the override file, resolved to an
        // absolute path first.
        return TOUR_FILE != null
                ? Path.of(TOUR_FILE).toAbsolutePath().getParent()
                : net.bravovan.launcher.data.VeloPaths.root().resolve("backgrounds");
    }

    /** Open on this tab the next time the page is built. */
    public static void tourTab(String which) { tab = which; }

    /** Extensions the scenes accept, in lookup order. */
    private static final String[] TYPES = {"png", "jpg", "jpeg", "gif", "bmp"};

    /**
     * Returns the first file named after the slot, in TYPES order: with both title.png and
     * title.jpg present, title.png wins. Returns null when none exists.
     */
    public static Path picture(String which) {
        for (String ext : TYPES) {
            Path p = pictureDir().resolve(which + "." + ext);
            if (Files.isRegularFile(p)) return p;
        }
        return null;
    }

    /** Copy a picture into the pictures folder, under the scene's own name. */
    private static void setPicture(String which, Path source) throws IOException {
        // Lower-cased with the root locale, so the extension check ignores case.
        String name = source.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        // A name without a dot gives an empty extension, which the check below rejects.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        if (!java.util.Arrays.asList(TYPES).contains(ext))
            throw new IOException("Pick a PNG, JPG or GIF");
        // 40 MB here is 40 x 1024 x 1024 = 41,943,040 bytes.
        if (Files.size(source) > 40L * 1024 * 1024)
            throw new IOException("That file is over 40 MB");
        Files.createDirectories(pictureDir());
        // One background per scene: switching formats must not leave two behind.
        for (String e : TYPES) Files.deleteIfExists(pictureDir().resolve(which + "." + e));
        // A .jpeg is stored as .jpg, so picture() finds it under the jpg entry.
        Files.copy(source, pictureDir().resolve(which + "." + (ext.equals("jpeg") ? "jpg" : ext)),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Bring an existing settings file to the current format at startup, and write it back
     * only if that changed anything. Skipped when the settings file is overridden.
     */
    public static void migrateAtStart() {
        // Meant to run at startup, before any page is built, so the cleaned-up file is what the
        // game reads.
        try {
            // Nothing to migrate when the settings file is overridden or does not exist.
            if (TOUR_FILE != null || !Files.exists(file())) return;
            String before = Files.readString(file(), StandardCharsets.UTF_8);
            // load() applies the format changes in memory: it sets the version and drops the keys
            // no longer offered.
            load();
            String after = GSON.toJson(screens);
            // Compared as parsed JSON trees, so differences in spacing alone do not cause a write.
            if (!JsonParser.parseString(before).equals(JsonParser.parseString(after))) {
                save();
                LauncherLog.info("Customize settings brought up to the current format");
            }
        } catch (Exception e) {
            // Any failure, including unparseable text in before, is logged and the file is left
            // untouched.
            LauncherLog.warn("Couldn't migrate the Customize settings", e);
        }
    }

    /**
     * Reads screens.json once per process. A missing file starts empty, and an unreadable or
     * non-object file is replaced by an empty object in memory.
     */
    private static void load() {
        if (screens != null) return;
        try {
            screens = Files.exists(file())
                    ? JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
        } catch (Exception e) {
            screens = new JsonObject();
        }

        // The file's format version.
        screens.addProperty("version", 1);

        // Options this version no longer offers are dropped.
        JsonObject title = section("title");
        // section() creates title and pause when they are absent, so both exist after loading even
        // if the file had neither.
        for (String dead : List.of("align", "moved", "scale", "buttons", "hoverColor",
                "shadow", "glow", "brand", "jump", "footer", "store", "scrim")) title.remove(dead);
        JsonObject pause = section("pause");
        for (String dead : List.of("align", "panel", "cards")) pause.remove(dead);
        // Removed entirely, so the menu settings start from their defaults after each load.
        screens.remove("menu");
    }

    /**
     * Writes the whole tree pretty-printed to a temporary file and moves it over screens.json.
     * Where an atomic move is not supported it falls back to a plain replacing move. Failures are
     * only logged.
     */
    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            // The temporary file is a sibling, so the move stays inside one folder.
            Path tmp = file().resolveSibling("screens.json.tmp");
            Files.writeString(tmp, GSON.toJson(screens), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LauncherLog.warn("Couldn't save the Customize settings", e);
        }
    }

    /**
     * A missing section, or one that is not an object, is replaced by a new empty object stored in
     * screens. Writes to the returned object are therefore saved with the tree.
     */
    private static JsonObject section(String name) {
        JsonElement el = screens.get(name);
        if (el == null || !el.isJsonObject()) {
            el = new JsonObject();
            screens.add(name, el);
        }
        return el.getAsJsonObject();
    }

    // A part's stored offset, as a fraction of the screen; none if missing or unreadable.
    private static float[] moved(JsonObject title, String part) {
        // A missing "moved" object, a missing part, a short array or a non-number all throw, and
        // each gives (0, 0).
        try {
            JsonArray a = title.getAsJsonObject("moved").getAsJsonArray(part);
            return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat()};
        } catch (Exception e) {
            return new float[]{0, 0};
        }
    }

    private static void setMoved(JsonObject title, String part, float dx, float dy) {
        // A "moved" value that is not an object is replaced by a new one.
        JsonObject moved = title.has("moved") && title.get("moved").isJsonObject()
                ? title.getAsJsonObject("moved") : new JsonObject();
        // Back to where it was drawn is not a move, so it is not stored as one.
        if (dx == 0 && dy == 0) {
            moved.remove(part);
        } else {
            JsonArray a = new JsonArray();
            // Rounded to three decimals, so 0.0708 is stored as 0.071.
            a.add(Math.round(dx * 1000) / 1000f);
            a.add(Math.round(dy * 1000) / 1000f);
            moved.add(part, a);
        }
        title.add("moved", moved);
    }

    // ---- Store reads: a missing or unreadable value gives the fallback. ----

    private static String str(JsonObject o, String key, String fallback) {
        // Any exception from the conversion, such as for an object value, gives the fallback.
        try { return o.has(key) ? o.get(key).getAsString() : fallback; } catch (Exception e) { return fallback; }
    }

    /**
     * A missing key, or a value that getAsInt cannot convert, gives the fallback.
     */
    private static int num(JsonObject o, String key, int fallback) {
        try { return o.has(key) ? o.get(key).getAsInt() : fallback; } catch (Exception e) { return fallback; }
    }

    private static float fnum(JsonObject o, String key, float fallback) {
        try { return o.has(key) ? o.get(key).getAsFloat() : fallback; } catch (Exception e) { return fallback; }
    }

    /**
     * A missing key, or a value that getAsBoolean cannot convert, gives the fallback.
     */
    private static boolean bool(JsonObject o, String key, boolean fallback) {
        try { return o.has(key) ? o.get(key).getAsBoolean() : fallback; } catch (Exception e) { return fallback; }
    }

    private static Color color(JsonObject o, String key, Color fallback) {
        // An empty or missing value gives the fallback without parsing, and a string that
        // Color.web rejects gives it too.
        String raw = str(o, key, "");
        try { return raw.isEmpty() ? fallback : Color.web(raw); } catch (Exception e) { return fallback; }
    }

    private static String hex(Color c) {
        // Each channel is scaled from 0..1 to 0..255 and rounded, and alpha is dropped: a red of
        // 0.5 becomes 128, written as 80.
        return String.format(java.util.Locale.ROOT, "#%02X%02X%02X",
                Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
    }

}
