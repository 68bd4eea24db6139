/*
 * Builds a modal advent-calendar overlay inside the supplied StackPane from a Gson calendar
 * payload, lays the doors out in a seeded shuffle, and lets only the door in state "today" be
 * clicked open. Opening calls StoreApi.openAdvent on a background thread while the door swings in
 * perspective. Back on the JavaFX thread it swaps in the returned payload, tells the Host, and
 * plays a reveal: a 3D present (or a pixel-art 2D one where 3D scenes are unsupported) drops in,
 * bursts on a click, a timer or a tour call, and gives way to a reward card. The busy flag blocks
 * closing and re-opening while a claim or reveal is under way, and animations that must be stopped
 * on close are collected in running. All JSON reads go through bool and str, which turn missing or
 * JSON-null keys into false or an empty string.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AmbientLight;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.PerspectiveTransform;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Box;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

import net.bravovan.launcher.data.AuraCatalog;
import net.bravovan.launcher.data.KillFxCatalog;
import net.bravovan.launcher.data.PetsSetting;
import net.bravovan.launcher.data.StoreCatalog;
import net.bravovan.launcher.data.StoreItem;
import net.bravovan.launcher.data.WearCatalog;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.launcher.social.StoreApi;

/**
 * The December advent calendar. One door a day; today's door opens live and
 * reveals what's inside:
 *
 * <ul>
 *   <li>the doors sit in a fixed shuffled order, eight to a row</li>
 *   <li>today's door is the one waiting to be opened and it's the only one you can touch</li>
 *   <li>the door swings open in perspective</li>
 *   <li>the prize becomes a wrapped present you click open, then a card with a radial
 *       glow in the reward's colour behind it</li>
 * </ul>
 *
 * All state lives server-side in the api; this view only asks and shows.
 */
public final class AdventCalendar {

    /** Callbacks into the surrounding launcher. */
    public interface Host {
        /** Open the locker: the reward panel's "Open Locker" button jumps here. */
        void openLocker();
        /** Called after today's door has been claimed. */
        void rewardsChanged();
    }

    private static final String PIXEL = "-fx-font-family: 'Monocraft';";
    /**
     * Font-family fragment prepended to inline styles for the headline text, both the calendar
     * title and the prize name on the reward card.
     */
    private static final String DISPLAY = "-fx-font-family: 'Archivo SemiExpanded ExtraBold', 'Archivo SemiExpanded', 'Geist';";
    /**
     * Door face colours as packed ARGB ints. doorFront picks one by (num * 7) % 6, and since 7
     * leaves a remainder of 1 when divided by 6 this equals num % 6, so consecutive door numbers
     * walk through the list in order.
     */
    private static final int[] DOOR_COLORS = {-6545622, -14722499, -14602138, -8508838, -7707616, -14725282};

    /**
     * Host pane the overlay is added to and removed from; its width and height also drive the card
     * scaling in build.
     */
    private final StackPane layers;
    private final Host host;

    /**
     * Holds the scrim and the card; close() fades and removes this node, so everything the overlay
     * adds must sit under it.
     */
    private final StackPane root = new StackPane();
    /**
     * Fixed 860 by 590 panel. The reveal adds its stage straight onto this pane so it covers the
     * header, grid and footer together.
     */
    private final StackPane card = new StackPane();
    /**
     * Emptied and refilled by fillGrid whenever the calendar payload changes, so door nodes are
     * never reused across payloads.
     */
    private final GridPane grid = new GridPane();
    /**
     * Written by updateSubtitle and also overwritten with the error text when a claim fails.
     */
    private final Label subtitle = new Label();
    /**
     * Looping animations (the today sheen, the ray spin, the 3D idle turn) are registered here so
     * close() can stop them; animations that end on their own are not tracked.
     */
    private final List<Animation> running = new ArrayList<>();

    private RidgelineView backdrop;
    private Runnable onClosed;
    /**
     * Replaced by a successful reset or claim, so later reads of preview, today and openedToday
     * see the server's newest answer.
     */
    private JsonObject calendar; // latest calendar payload
    /**
     * Set while a claim or reveal is in progress; the scrim, close button and Escape key all
     * refuse to close while it is true, and openToday ignores repeat calls.
     */
    private boolean busy;

    /** The open scene, if there is one - so the in-app tour can drive it. */
    private static AdventCalendar last;

    /**
     * Assigned by door() for the cell in state "today", so it points at the newest grid after
     * every rebuild; stays null if the payload has no such day.
     */
    private Runnable tourDoor;
    /**
     * Set by reveal to the same guarded Runnable the gift click and auto timer use, so a tour call
     * after the gift is already open does nothing.
     */
    private Runnable tourGift;

    /**
     * Private: callers go through show, which fills in calendar and onClosed before the first
     * build.
     */
    private AdventCalendar(StackPane layers, Host host) {
        this.layers = layers;
        this.host = host;
    }

    /**
     * calendar must be set before build runs because build reads it at once for the header,
     * subtitle, grid and footer. Recording the view in last is what lets the tour methods reach
     * it.
     */
    public static void show(StackPane layers, JsonObject calendar, Host host, Runnable onClosed) {
        AdventCalendar view = new AdventCalendar(layers, host);
        view.onClosed = onClosed;
        view.calendar = calendar;
        last = view;
        view.build();
    }

    /** Tour only: drive the real open-today path, exactly as clicking today's door would. */
    public static void tourOpenToday() {
        // Does nothing when no calendar has been shown yet or the grid had no door in state
        // "today".
        if (last != null && last.tourDoor != null) last.tourDoor.run();
    }

    /** Tour only: open the gift the way its click would, rather than waiting out the auto timer. */
    public static void tourClickGift() {
        if (last != null && last.tourGift != null) last.tourGift.run();
    }

    /** True while the calendar is running and today's door hasn't been opened. */
    public static boolean wantsAttention(JsonObject calendar) {
        // A null payload counts as no attention needed; for example running true with openedToday
        // missing gives true, because bool reads a missing key as false.
        return calendar != null && bool(calendar, "running") && !bool(calendar, "openedToday");
    }

    /**
     * Builds the scene top to bottom, adds it to layers, then plays the entrance. The calendar
     * field must already be set.
     */
    private void build() {
        // Full-size dark layer behind the card; clicking it closes the overlay, which is why it is
        // kept separate from the card.
        Region scrim = new Region();
        scrim.setStyle("-fx-background-color: rgba(3,5,14,0.80);");
        // Closing is refused while busy so the overlay cannot vanish halfway through a claim or a
        // reveal.
        scrim.setOnMouseClicked(e -> {
            if (!busy) close();
        });

        // ── the card ──
        card.setMaxSize(860, 590);
        card.setPrefSize(860, 590);
        card.setMinSize(0, 0);
        // Rounded clip bound to the card's size; arc 26 is twice the border radius 13, so the
        // clipped corners follow the drawn border.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(26);
        clip.setArcHeight(26);
        clip.widthProperty().bind(card.widthProperty());
        clip.heightProperty().bind(card.heightProperty());
        card.setClip(clip);
        card.setStyle("-fx-background-color: #070B1E;"
                + "-fx-border-color: rgba(255,214,120,0.28);"
                + "-fx-border-width: 1; -fx-border-radius: 13;");

        // A winter ridgeline behind a shade, so it never fights the doors.
        RidgelineView backdrop = new RidgelineView();
        backdrop.setWinter(true);
        // Mouse-transparent so clicks land on the doors beneath rather than on the gradient shade.
        Region shade = new Region();
        shade.setMouseTransparent(true);
        shade.setStyle("-fx-background-color: linear-gradient(to bottom,"
                + " rgba(5,8,22,0.55) 0%, rgba(5,8,22,0.78) 30%,"
                + " rgba(5,8,22,0.62) 72%, rgba(5,8,22,0.25) 100%);");
        this.backdrop = backdrop;

        // ── header ──
        Label over = new Label("DECEMBER " + (calendar.has("year") ? calendar.get("year").getAsInt() : 2026)
                + (bool(calendar, "preview") ? "  ·  OWNER PREVIEW" : ""));
        // Header year falls back to a fixed value when the payload has no "year"; the preview
        // suffix comes from the same preview flag used in the footer.
        over.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: 12px;-fx-text-fill: #FFD27A;");

        Label title = new Label("Advent Calendar");
        title.setStyle(DISPLAY + "-fx-font-size: 34px;-fx-text-fill: #FFFFFF;-fx-font-weight: 800;");
        title.setEffect(new DropShadow(BlurType.ONE_PASS_BOX, Color.rgb(0, 0, 0, 0.6), 0, 0, 3, 3));
        subtitle.setStyle("-fx-font-size: 14px;-fx-text-fill: #C9D3F2;");
        // Must run after calendar is set; it fills the subtitle text before the header is first
        // shown.
        updateSubtitle();

        VBox head = new VBox(4, over, title, subtitle);

        Button x = new Button();
        x.setGraphic(Icons.icon("close", 15, Color.web("#F4EFEE"), 2.2));
        x.getStyleClass().addAll("icon-button", "update-close");
        x.setOnAction(e -> {
            if (!busy) close();
        });
        Region push = new Region();
        HBox.setHgrow(push, Priority.ALWAYS);
        HBox top = new HBox(head, push, x);
        top.setAlignment(Pos.TOP_LEFT);

        // ── the grid ──
        grid.setHgap(12);
        grid.setVgap(14);
        grid.setAlignment(Pos.CENTER);
        // Passing true plays the staggered drop-in; later rebuilds pass false so doors reappear in
        // place.
        fillGrid(true);

        // ── footer hint ──
        Label foot = new Label(bool(calendar, "preview")
                ? "Test calendar - nothing is granted. Doors close again with Reset."
                : "One door a day until Christmas Eve. Open every door for a bonus behind the last one.");
        // The footer text depends on the preview flag read at build time; a reset keeps that text
        // because it only rebuilds the grid.
        foot.setStyle("-fx-font-size: 12px;-fx-text-fill: #8E9AC4;");
        HBox footer = new HBox(10, foot);
        footer.setAlignment(Pos.CENTER_LEFT);

        // Preview payloads get a reset control that asks the server to close the test doors again.
        if (bool(calendar, "preview")) {
            Region footPush = new Region();
            HBox.setHgrow(footPush, Priority.ALWAYS);
            Button reset = new Button("Reset test doors");
            reset.getStyleClass().add("ghost-button");
            // The reset call runs off the JavaFX thread; any exception becomes null, so a failed
            // reset leaves the current payload and grid untouched.
            reset.setOnAction(e -> CompletableFuture.supplyAsync(() -> {
                        try {
                            return StoreApi.resetAdvent();
                        } catch (Exception ex) {
                            return null;
                        }
                    })
                    .thenAccept(fresh -> Platform.runLater(() -> {
                        if (fresh != null) {
                            this.calendar = fresh;
                            updateSubtitle();
                            // Redraws without the drop-in animation, reading the fresh payload
                            // just stored in calendar.
                            fillGrid(false);
                        }
                    })));
            footer.getChildren().addAll(footPush, reset);
        }

        VBox content = new VBox(22, top, grid, footer);
        content.setPadding(new Insets(28, 32, 24, 34));
        // Lets the grid take the spare height between the header and the footer.
        VBox.setVgrow(grid, Priority.ALWAYS);

        card.getChildren().addAll(backdrop, shade, content);

        // Scale the whole card to fit the window, never below half size.
        ChangeListener<Number> fit = (o, a, b) -> {
            // Scale is the smaller of the two fit ratios after a 40 px margin, capped at 1. A 700
            // by 500 host gives min(660/860, 460/590) = min(0.767, 0.780) = 0.767; a 400 by 300
            // host gives 0.419, which the next lines raise to the 0.5 floor.
            double s = Math.min(1.0, Math.min((layers.getWidth() - 40) / 860.0, (layers.getHeight() - 40) / 590.0));
            card.setScaleX(Math.max(0.5, s));
            card.setScaleY(Math.max(0.5, s));
        };
        layers.widthProperty().addListener(fit);
        layers.heightProperty().addListener(fit);
        // Runs once by hand so the card is scaled for the current host size before any resize
        // event arrives.
        fit.changed(null, null, null);

        root.getChildren().addAll(scrim, card);
        // Escape closes just like the scrim and close button, with the same busy guard.
        root.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE && !busy) close();
        });
        layers.getChildren().add(root);
        // Focus must be on root or its key handler never sees the Escape key.
        root.requestFocus();

        // Entrance: scrim fades in while the card fades in and drops 26 px into place, all three
        // in parallel.
        scrim.setOpacity(0);
        FadeTransition in = new FadeTransition(Duration.millis(260), scrim);
        in.setToValue(1);
        card.setOpacity(0);
        card.setTranslateY(-26);
        FadeTransition cardIn = new FadeTransition(Duration.millis(360), card);
        cardIn.setToValue(1);
        TranslateTransition drop = new TranslateTransition(Duration.millis(520), card);
        drop.setToY(0);
        drop.setInterpolator(UiMotion.BACK_OUT_SOFT);
        new ParallelTransition(in, cardIn, drop).play();
    }

    private void updateSubtitle() {
        // A missing "today" reads as 0, which the subtraction below turns into 24 days remaining.
        int today = calendar.has("today") ? calendar.get("today").getAsInt() : 0;
        boolean opened = bool(calendar, "openedToday");
        // Days left until door 24. For today = 20 and not opened: "Door 20 is ready. 4 days until
        // Christmas Eve."; today = 23 gives the singular "1 day"; today = 24 gives days = 0 and
        // the Christmas Eve line. Once opened, days of 0 or below show "Merry Christmas!".
        int days = 24 - today;
        subtitle.setText(opened
                ? (days > 0 ? "Door " + today + " is open. The next one waits for you tomorrow." : "Merry Christmas!")
                : "Door " + today + " is ready. "
                        + (days == 0 ? "It's Christmas Eve!" : days + (days == 1 ? " day" : " days") + " until Christmas Eve."));
    }

    /** Lay out the doors in a fixed shuffled order, eight to a row. */
    private void fillGrid(boolean animate) {
        // Old doors are discarded outright, so their handlers and per-door sheen animations are
        // replaced by the new ones.
        grid.getChildren().clear();

        List<JsonObject> days = new ArrayList<>();
        // With no "days" array the grid simply stays empty.
        if (calendar.has("days")) for (JsonElement e : calendar.getAsJsonArray("days")) days.add(e.getAsJsonObject());

        // The same seed every time, so the doors keep their places.
        List<JsonObject> order = new ArrayList<>(days);
        // A Random seeded with a constant yields the same permutation for the same list length, so
        // doors keep their cells across rebuilds and sessions as long as the server sends the days
        // in the same order.
        Collections.shuffle(order, new Random(24));

        // Eight columns per row: position i = 10 lands in column 2, row 1; with 24 days that fills
        // three full rows.
        for (int i = 0; i < order.size(); i++) {
            JsonObject day = order.get(i);
            StackPane door = door(day);
            grid.add(door, i % 8, i / 8);
            if (animate) {
                // Drop in, staggered door by door.
                door.setOpacity(0);
                door.setTranslateY(-18);
                FadeTransition f = new FadeTransition(Duration.millis(260), door);
                f.setToValue(1);
                TranslateTransition t = new TranslateTransition(Duration.millis(420), door);
                t.setToY(0);
                t.setInterpolator(UiMotion.BACK_OUT);
                ParallelTransition p = new ParallelTransition(f, t);
                // Each door starts 28 ms after the previous one: the first waits 180 ms, the 24th
                // (i = 23) waits 180 + 23 × 28 = 824 ms.
                p.setDelay(Duration.millis(180 + i * 28));
                p.play();
            }
        }
    }

    /**
     * Builds one grid cell: a fixed 84 by 96 holder with the prize panel at the back and the
     * painted front on top, then wires behaviour by state.
     */
    private StackPane door(JsonObject day) {
        int num = day.get("day").getAsInt();
        // Days without a "state" are treated as locked, so the switch below always has a value.
        String state = day.has("state") ? day.get("state").getAsString() : "locked";
        double dw = 84;
        double dh = 96;

        StackPane holder = new StackPane();
        holder.setMinSize(dw, dh);
        holder.setPrefSize(dw, dh);
        holder.setMaxSize(dw, dh);

        // what's behind the door: the prize (or nothing, for an empty frame)
        StackPane inside = new StackPane();
        inside.setStyle("-fx-background-color: linear-gradient(to bottom, #04060F, #0E1430);"
                + "-fx-border-color: #2A3260;-fx-border-width: 2;");
        // Only opened days that carry a reward show art behind the door; other states keep the
        // empty dark frame.
        if ("opened".equals(state) && day.has("reward")) {
            JsonObject reward = day.getAsJsonObject("reward");
            Node art = rewardArt(reward, 46);
            Label name = new Label(shortName(reward));
            name.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: 9px;-fx-text-fill: #E9EDFF;");
            name.setMaxWidth(dw - 10);
            VBox in = new VBox(4, art, name);
            in.setAlignment(Pos.CENTER);
            // The left padding roughly matches the sliver, about 10 px, that a fully swung door
            // still covers at its hinge (see swing), keeping the art clear of it.
            in.setPadding(new Insets(0, 0, 0, 10));
            inside.getChildren().add(in);
            Tooltip.install(holder, new Tooltip("Door " + num + ": " + reward.get("name").getAsString()));
        }

        // The front is added after the inside so it is drawn over it until swing pulls it aside.
        Pane front = doorFront(num, state, dw, dh);
        holder.getChildren().addAll(inside, front);

        switch (state) {
            case "opened" -> {
                // Already-opened doors are drawn fully swung with no animation, and the front
                // stops taking mouse input.
                swing(front, dw, dh, 1.0);
                front.setMouseTransparent(true);
            }
            case "today" -> {
                // Only the "today" state gets hover lift and a click handler; every other state
                // gets at most a tooltip.
                holder.setCursor(Cursor.HAND);
                holder.setOnMouseEntered(e -> lift(holder, true));
                holder.setOnMouseExited(e -> lift(holder, false));
                holder.setOnMouseClicked(e -> openToday(holder, front, dw, dh));
                // The tour hook calls the same method as the click, so it goes through the same
                // busy guard.
                tourDoor = () -> openToday(holder, front, dw, dh);
                // When the payload says today is already opened the click handler is removed,
                // leaving the door inert but still lifting on hover.
                if (bool(calendar, "openedToday")) holder.setOnMouseClicked(null);
            }
            case "missed" -> Tooltip.install(holder, new Tooltip("Door " + num + " stayed closed"));
            default -> Tooltip.install(holder, new Tooltip("Opens on December " + num));
        }
        return holder;
    }

    /**
     * Paints a door face: bevelled colour block, garland, number, ornament, handle, plus
     * state-specific decoration.
     */
    private Pane doorFront(int num, String state, double dw, double dh) {
        boolean today = "today".equals(state);
        boolean missed = "missed".equals(state);
        // Colour index example: door 5 gives (5 × 7) % 6 = 35 % 6 = 5, the last entry; door 6
        // gives 42 % 6 = 0, the first.
        int base = DOOR_COLORS[(num * 7) % DOOR_COLORS.length];

        Pane front = new Pane();
        front.setMinSize(dw, dh);
        front.setPrefSize(dw, dh);
        front.setMaxSize(dw, dh);
        // The face: a heavy pixel bevel.
        String fill = hex(base);
        // Two shades derived from the base colour through ChristmasScene.mix feed the rim and the
        // top highlight of the bevel.
        String dark = hex(ChristmasScene.mix(0xFF000000, base, 0.62));
        String light = hex(ChristmasScene.mix(base, 0xFFFFFFFF, 0.18));
        // Three stacked backgrounds: the dark shade at inset 0, the plain fill at inset 3, the
        // gradient at inset 7, leaving a 3 px dark rim and a 4 px flat band around the face.
        front.setStyle("-fx-background-color: " + dark + ", " + fill + ", "
                + "linear-gradient(to bottom, " + light + ", " + fill + ");"
                + "-fx-background-insets: 0, 3, 7;");

        // Garland along the top edge.
        front.getChildren().add(pixelArt(new String[] {
                "WWWWWWWWWWWWWWWWWWWWWWWWWWWW",
                "WWWWWWWWWWWWWWWWWWWWWWWWWWWW",
                "wWWWW.WWWWWWw.WWWWWW.wWWWWWw",
                ".wWw...wWWw....wWw....wWWw..",
                "..w.....ww......w......ww..."
        }, 3, 0, 0));

        // The garland drawn above is 28 cells wide at 3 px per cell, which is 84 px, exactly the
        // door width dw.
        Label num2 = new Label(String.valueOf(num));
        num2.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: 30px;-fx-font-weight: bold;"
                + "-fx-text-fill: " + (missed ? "#8E93A8" : today ? "#FFE6A0" : "#FFFFFF") + ";");
        num2.setEffect(new DropShadow(BlurType.ONE_PASS_BOX, Color.rgb(0, 0, 0, 0.55), 0, 0, 3, 3));
        num2.setMinWidth(dw);
        num2.setAlignment(Pos.CENTER);
        // Number label spans the full door width and is centred, 28 px from the top.
        num2.setLayoutY(28);
        front.getChildren().add(num2);

        // A tiny ornament hanging below the number.
        String[][] ornaments = {
            new String[] {"..y..", ".yYy.", "yYYYy", ".yYy.", "..y.."},
            new String[] {".g.g.", "ggggg", ".grg.", "..r.."},
            new String[] {"..b..", ".bWb.", "bWbWb", ".bWb.", "..b.."},
            new String[] {".rr.", "rWWr", "rrrr", ".rr."}
        };
        // Ornaments cycle by num % 4, so doors 1, 5, 9 and so on share one design.
        ImageView orn = pixelArt(ornaments[num % ornaments.length], 3, 0, 0);
        // Centres the ornament: a 5-cell design at 3 px is 15 px wide, giving round((84 − 15) / 2)
        // = round(34.5) = 35; a 4-cell design is 12 px wide, giving 36.
        orn.setLayoutX(Math.round((dw - orn.getImage().getWidth()) / 2));
        orn.setLayoutY(70);
        front.getChildren().add(orn);

        // The handle.
        Rectangle knob = new Rectangle(dw - 14, dh / 2 + 2, 4, 4);
        // The handle sits at x = dw − 14 = 70 and y = dh / 2 + 2 = 50, on the edge opposite the
        // hinge used by swing.
        knob.setFill(Color.web("#E8C060"));
        front.getChildren().add(knob);

        // Pulse decoration only while today's door is still shut; once openedToday is true the
        // today door looks plain.
        if (today && !bool(calendar, "openedToday")) {
            // The pulse: a gold edge plus a slow sweep of light across the face.
            front.setStyle(front.getStyle() + "-fx-border-color: #FFD24A;-fx-border-width: 3;");
            // The sheen starts just off the left edge at x = −40, tilted 14 degrees.
            Rectangle sheen = new Rectangle(-40, 0, 26, dh);
            sheen.setFill(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                    new Stop(0, Color.TRANSPARENT), new Stop(0.5, Color.rgb(255, 245, 210, 0.35)),
                    new Stop(1, Color.TRANSPARENT)));
            sheen.setRotate(14);
            sheen.setMouseTransparent(true);
            Rectangle sheenClip = new Rectangle(dw, dh);
            // Clipping the front to its own rectangle keeps the sheen from being painted outside
            // the door while it sweeps.
            front.setClip(sheenClip);
            front.getChildren().add(sheen);
            // Each pass moves the sheen from translate 0 to dw + 60 = 144 px over 900 ms, then
            // rests 1.8 s, so one full cycle takes 2.7 s.
            TranslateTransition sweep = new TranslateTransition(Duration.millis(900), sheen);
            sweep.setFromX(0);
            sweep.setToX(dw + 60);
            sweep.setInterpolator(Interpolator.EASE_BOTH);
            PauseTransition rest = new PauseTransition(Duration.millis(1800));
            SequentialTransition loop = new SequentialTransition(sweep, rest);
            loop.setCycleCount(Animation.INDEFINITE);
            loop.play();
            // The loop runs forever, so it is tracked and stopped in close().
            running.add(loop);

            Label open = new Label("OPEN");
            open.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: 9px;-fx-text-fill: #FFE6A0;");
            open.setMinWidth(dw);
            open.setAlignment(Pos.CENTER);
            open.setLayoutY(17);
            front.getChildren().add(open);
        } else if (missed) {
            // Missed doors are half transparent with a label; every remaining state other than
            // today is drawn at 0.92 opacity.
            front.setOpacity(0.5);
            Label gone = new Label("MISSED");
            gone.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: 9px;-fx-text-fill: #C9CEE0;");
            gone.setMinWidth(dw);
            gone.setAlignment(Pos.CENTER);
            gone.setLayoutY(17);
            front.getChildren().add(gone);
        } else if (!today) {
            front.setOpacity(0.92);
        }
        return front;
    }

    /**
     * Scales the whole cell to 106% on hover and back to 100% on exit, over 160 ms.
     */
    private static void lift(Node door, boolean hover) {
        ScaleTransition t = new ScaleTransition(Duration.millis(160), door);
        t.setToX(hover ? 1.06 : 1.0);
        t.setToY(hover ? 1.06 : 1.0);
        t.play();
    }

    /** A door hinged on its left edge, swung open {@code amount} of the way. */
    private static void swing(Pane front, double dw, double dh, double amount) {
        // The left edge stays put and the right edge moves in, growing taller, by the sine of the
        // angle. At amount 1 the angle is 83°: the right edge lands at 84 × cos 83° ≈ 10.2 px and
        // reaches about 16.7 px beyond the top and bottom. At 0.5 (41.5°) it is at about 62.9 px
        // with about 11.1 px overhang.
        double angle = Math.toRadians(amount * 83);
        PerspectiveTransform p = new PerspectiveTransform();
        double inset = Math.sin(angle) * dw * 0.20;
        p.setUlx(0);
        p.setUly(0);
        p.setLlx(0);
        p.setLly(dh);
        p.setUrx(dw * Math.cos(angle));
        p.setUry(-inset);
        p.setLrx(dw * Math.cos(angle));
        p.setLry(dh + inset);
        ColorAdjust dim = new ColorAdjust();
        // Darkens the door as it opens, down to brightness −0.45 at amount 1, and feeds that into
        // the perspective effect.
        dim.setBrightness(-0.45 * amount);
        p.setInput(dim);
        // At 0 or below the effect is removed entirely, so a shut door shows neither distortion
        // nor dimming.
        front.setEffect(amount <= 0 ? null : p);
    }

    /**
     * Claims today's door. The network call and the swing animation start together, and the result
     * is handled only after the swing finishes.
     */
    private void openToday(StackPane holder, Pane front, double dw, double dh) {
        // Guards against a second click or tour call while a claim is in progress.
        if (busy) return;
        busy = true;
        // Removing the handler stops repeat clicks; the failure path installs a new one.
        holder.setOnMouseClicked(null);
        UiSounds.tab();

        // Runs on the common pool so the JavaFX thread keeps animating while the server answers.
        CompletableFuture<JsonObject> claim = CompletableFuture.supplyAsync(() -> {
            try {
                return StoreApi.openAdvent();
            } catch (StoreApi.StoreError e) {
                // The checked StoreError is wrapped so it can leave the lambda; rootMessage later
                // unwraps it for the subtitle.
                throw new RuntimeException(e.getMessage(), e);
            }
        });

        // The swing plays while the claim is in flight; the reveal waits for both.
        DoubleProperty open = new SimpleDoubleProperty(0);
        // The swing is driven through a plain double property because the perspective corners must
        // be recomputed from the angle on every frame.
        open.addListener((o, a, b) -> swing(front, dw, dh, b.doubleValue()));
        Timeline swingOpen = new Timeline(new KeyFrame(
                Duration.millis(620), new KeyValue(open, 1, UiMotion.EASE_OUT)));
        // The reveal depends on both the finished swing and the finished claim: whenComplete runs
        // straight away if the claim has already settled, otherwise when it does.
        swingOpen.setOnFinished(e -> {
            // The completion may arrive on a pool thread, so all scene changes are pushed to the
            // JavaFX thread.
            claim.whenComplete((result, err) -> Platform.runLater(() -> {
                // An exception, a null result and a result without "reward" are all treated as
                // failure.
                if (err != null || result == null || !result.has("reward")) {
                    busy = false;
                    // close it again and let them have another go
                    Timeline shut = new Timeline(new KeyFrame(
                            Duration.millis(380), new KeyValue(open, 0, Interpolator.EASE_IN)));
                    // Animates the same property back to 0, which makes swing remove the effect
                    // and show the door shut again.
                    shut.play();
                    holder.setOnMouseClicked(ev -> openToday(holder, front, dw, dh));
                    // With no exception (null or reward-less result) a generic message is shown;
                    // otherwise the innermost cause's message.
                    String why = err == null ? "Couldn't open the door" : rootMessage(err);
                    subtitle.setText(why);
                    return;
                }
                // The new payload is kept so the grid rebuilt after the reveal shows this door as
                // opened; the host is told before the reveal starts.
                this.calendar = result;
                host.rewardsChanged();
                reveal(result.getAsJsonObject("reward"));
            }));
        });
        swingOpen.play();
    }

    /**
     * Walks the cause chain to the deepest cause, stopping if a throwable names itself as its
     * cause, and uses its message or a generic one when that is null.
     */
    private static String rootMessage(Throwable err) {
        Throwable t = err;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t.getMessage() == null ? "Couldn't open the door" : t.getMessage();
    }

    // ── the reveal ────────────────────────────────────────────────────

    private void reveal(JsonObject reward) {
        // Builds an overlay stage over the card, drops a present into it, and swaps the present
        // for the reward card once it is opened.
        Color glow = rewardColor(reward);

        // A stage laid over the whole card: light, then the gift, then the prize.
        StackPane stage = new StackPane();
        // Mostly opaque backing so the grid underneath is muted during the reveal.
        stage.setStyle("-fx-background-color: rgba(4,6,16,0.90);");
        stage.setOpacity(0);
        // Added last to the card, so it covers the backdrop, shade and content until the Awesome
        // button removes it.
        card.getChildren().add(stage);
        FadeTransition stageIn = new FadeTransition(Duration.millis(260), stage);
        stageIn.setToValue(1);
        stageIn.play();

        Region spotlight = new Region();
        spotlight.setMouseTransparent(true);
        // Radial glow centred slightly above the middle (0.5, 0.46) with proportional radius 0.5,
        // fading from the reward colour to transparent.
        spotlight.setBackground(new Background(new BackgroundFill(new RadialGradient(
                0, 0, 0.5, 0.46, 0.5, true, CycleMethod.NO_CYCLE,
                new Stop(0, glow.deriveColor(0, 1, 1, 0.42)),
                new Stop(0.45, glow.deriveColor(0, 1, 0.6, 0.12)),
                new Stop(1, Color.TRANSPARENT)), null, null)));
        // Starts dim; the burst raises it to full opacity together with the rays.
        spotlight.setOpacity(0.35);

        Group rays = rays(glow);
        rays.setOpacity(0);
        // Rays turn once every 28 seconds forever and are registered in running so close() stops
        // them.
        RotateTransition spin = new RotateTransition(Duration.seconds(28), rays);
        spin.setByAngle(360);
        spin.setInterpolator(Interpolator.LINEAR);
        spin.setCycleCount(Animation.INDEFINITE);
        spin.play();
        running.add(spin);

        StackPane raysHolder = new StackPane(rays);
        raysHolder.setMouseTransparent(true);
        // Lifted to sit behind the present, which is itself raised 20 px.
        raysHolder.setTranslateY(-26);

        Pane particles = new Pane();
        particles.setMouseTransparent(true);

        // Small white circle that the burst scales up and fades out as the opening flash.
        Circle flash = new Circle(12, Color.WHITE);
        flash.setOpacity(0);
        flash.setMouseTransparent(true);
        flash.setTranslateY(-20);

        Label hint = new Label("CLICK THE PRESENT");
        hint.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: 12px;-fx-text-fill: #FFD27A;");
        hint.setOpacity(0);
        StackPane.setAlignment(hint, Pos.BOTTOM_CENTER);
        StackPane.setMargin(hint, new Insets(0, 0, 70, 0));

        // The 3D present needs scene 3D support; otherwise the pixel-art version stands in with
        // the same interface.
        Present present = Platform.isSupported(ConditionalFeature.SCENE3D)
                ? new Present3D() : new Present2D();
        Node gift = present.node();
        gift.setCursor(Cursor.HAND);

        // Children are painted in this order, so the gift and flash sit above the glow, rays and
        // confetti layer.
        stage.getChildren().addAll(spotlight, raysHolder, particles, gift, flash, hint);

        // The hint fades in only once the present has landed.
        present.drop(() -> {
            FadeTransition t = new FadeTransition(Duration.millis(400), hint);
            t.setToValue(1);
            t.play();
        });

        // Single-element array so the lambda can flip it; this guard makes the click, the
        // seven-second timer and the tour call open the present at most once.
        boolean[] opened = {false};
        Runnable open = () -> {
            if (opened[0]) return;
            opened[0] = true;
            hint.setVisible(false);
            // Everything below runs when the present reports it has opened.
            present.burst(() -> {
                // the flash, then light pours out and the prize resolves
                flash.setOpacity(1);
                ScaleTransition grow = new ScaleTransition(Duration.millis(520), flash);
                // Scaling the 12 px flash radius by 42 gives a circle about 504 px across, enough
                // to wash over the stage while it fades.
                grow.setToX(42);
                grow.setToY(42);
                FadeTransition fadeFlash = new FadeTransition(Duration.millis(620), flash);
                fadeFlash.setToValue(0);
                new ParallelTransition(grow, fadeFlash).play();

                FadeTransition raysIn = new FadeTransition(Duration.millis(700), rays);
                raysIn.setToValue(1);
                raysIn.play();
                FadeTransition lightUp = new FadeTransition(Duration.millis(700), spotlight);
                lightUp.setToValue(1);
                lightUp.play();

                // Confetti starts from the middle of the stage, 20 px up, using the stage size at
                // the moment of the burst.
                confetti(particles, stage.getWidth() / 2, stage.getHeight() / 2 - 20);

                // the gift makes way for the prize
                stage.getChildren().remove(gift);
                present.dispose();
                Node panel = rewardPanel(reward, stage);
                stage.getChildren().add(panel);
                panel.setOpacity(0);
                panel.setTranslateY(40);
                panel.setScaleX(0.86);
                panel.setScaleY(0.86);
                FadeTransition fade = new FadeTransition(Duration.millis(420), panel);
                fade.setToValue(1);
                TranslateTransition rise = new TranslateTransition(Duration.millis(620), panel);
                rise.setToY(0);
                rise.setInterpolator(UiMotion.BACK_OUT_SOFT);
                ScaleTransition pop = new ScaleTransition(Duration.millis(620), panel);
                pop.setToX(1);
                pop.setToY(1);
                pop.setInterpolator(UiMotion.BACK_OUT);
                ParallelTransition up = new ParallelTransition(fade, rise, pop);
                // The card waits 140 ms so it rises just after the flash begins.
                up.setDelay(Duration.millis(140));
                up.play();
            });
        };
        gift.setOnMouseClicked(e -> open.run());
        tourGift = open;

        // The present opens by itself after a few seconds.
        PauseTransition auto = new PauseTransition(Duration.seconds(7));
        // If nobody clicks, the present opens itself after 7 seconds; the timer is not cancelled
        // by a click, the guard above just makes its call a no-op.
        auto.setOnFinished(e -> open.run());
        auto.play();
    }

    /**
     * Builds the prize card: headline label, large art, name, amount line, optional notes, and the
     * buttons that end the reveal.
     */
    private Node rewardPanel(JsonObject reward, StackPane stage) {
        String type = str(reward, "type");
        // Missing amount counts as 1 and missing day as 0, so the labels below always have a
        // number.
        int amount = reward.has("amount") ? reward.get("amount").getAsInt() : 1;
        int day = reward.has("day") ? reward.get("day").getAsInt() : 0;
        Color glow = rewardColor(reward);

        // For example day 7 of a wings reward gives "DOOR 7  ·  WINGS".
        Label over = new Label(("DOOR " + day + "  ·  " + kindLabel(reward)).toUpperCase());
        over.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: 12px;-fx-text-fill: "
                + web(glow.deriveColor(0, 0.7, 1.4, 1.0)) + ";");

        // Fixed 230 by 210 plate so art of any type occupies the same space on the card.
        StackPane plate = new StackPane(rewardArt(reward, 168));
        plate.setMinSize(230, 210);
        plate.setPrefSize(230, 210);
        plate.setMaxSize(230, 210);

        Label name = new Label(str(reward, "name"));
        name.setStyle(DISPLAY + "-fx-font-size: 32px;-fx-text-fill: white;-fx-font-weight: 800;");
        name.setEffect(new DropShadow(BlurType.GAUSSIAN, glow.deriveColor(0, 1, 1, 0.55), 22, 0.2, 0, 0));

        // Coins and the subscription type show a signed amount; any other type, items included,
        // shows the permanent-item line.
        String amountText = switch (type) {
            case "coins" -> "+" + StoreTiles.format(amount) + " COINS";
            case "plus" -> "+" + amount + (amount == 1 ? " DAY" : " DAYS") + " OF VELO+";
            default -> "×1  ·  YOURS FOREVER";
        };
        Label amountLabel = new Label(amountText);
        amountLabel.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: 15px;-fx-text-fill: #FFE6A0;");

        VBox info = new VBox(8, over, plate, name, amountLabel);
        info.setAlignment(Pos.CENTER);

        // Notes stack under the amount in this order: the already-owned substitution, the mystery
        // note, the full-calendar bonus, and the preview notice.
        if (reward.has("instead")) {
            Label instead = new Label("You already own " + str(reward, "instead") + " - so it's coins instead.");
            instead.setStyle("-fx-font-size: 13px;-fx-text-fill: #AEB8DE;");
            info.getChildren().add(instead);
        }
        if (bool(reward, "mystery")) {
            Label mystery = new Label("Mystery door - everyone gets a different amount.");
            mystery.setStyle("-fx-font-size: 13px;-fx-text-fill: #AEB8DE;");
            info.getChildren().add(mystery);
        }
        if (reward.has("bonus")) {
            JsonObject bonus = reward.getAsJsonObject("bonus");
            Label perfect = new Label("PERFECT CALENDAR!  +  " + str(bonus, "name"));
            perfect.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: 13px;-fx-text-fill: #7DFFB4;");
            info.getChildren().add(perfect);
        }
        if (bool(calendar, "preview")) {
            Label preview = new Label("Owner preview - nothing was granted.");
            preview.setStyle("-fx-font-size: 12px;-fx-text-fill: #8E9AC4;");
            info.getChildren().add(preview);
        }

        // Ends the reveal: fades the stage out, then removes it, clears busy, and rebuilds the
        // grid from the payload stored by openToday.
        Button done = new Button("Awesome!");
        done.getStyleClass().addAll("primary-button", "button-lg");
        done.setOnAction(e -> {
            FadeTransition out = new FadeTransition(Duration.millis(240), stage);
            out.setToValue(0);
            // busy is cleared only after the stage is gone, so the calendar cannot be closed while
            // the fade is still playing.
            out.setOnFinished(f -> {
                card.getChildren().remove(stage);
                busy = false;
                updateSubtitle();
                fillGrid(false);
            });
            out.play();
        });

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER);
        // Only real item rewards offer a jump to the locker; preview grants nothing, so it gets
        // just the Awesome button.
        if ("item".equals(type) && !bool(calendar, "preview")) {
            Button locker = new Button("Open Locker");
            locker.getStyleClass().add("button-lg");
            // Clears busy, closes the calendar, then hands control to the host's locker.
            locker.setOnAction(e -> {
                busy = false;
                close();
                host.openLocker();
            });
            buttons.getChildren().add(locker);
        }
        buttons.getChildren().add(done);

        VBox panel = new VBox(18, info, buttons);
        panel.setAlignment(Pos.CENTER);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the StackPane centres the panel at
        // its preferred size instead of stretching it over the stage.
        panel.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        return panel;
    }

    /** Radial rays behind the prize. Drawn in the reward's colour, faint at the edges. */
    private static Group rays(Color glow) {
        // Sixteen rays spaced 22.5° apart. Each half-width is (π / 16) × 0.55 ≈ 0.108 rad, so a
        // ray is about 12.4° wide with about 10.1° of dark gap between neighbours.
        Group group = new Group();
        int count = 16;
        double length = 520;
        for (int i = 0; i < count; i++) {
            double a = (Math.PI * 2 * i) / count;
            double spread = (Math.PI / count) * 0.55;
            Polygon ray = new Polygon(
                    0, 0,
                    Math.cos(a - spread) * length, Math.sin(a - spread) * length,
                    Math.cos(a + spread) * length, Math.sin(a + spread) * length);
            // Absolute (non-proportional) gradient centred at the shared origin with radius 520,
            // the ray length, so each ray fades out towards its tip.
            ray.setFill(new RadialGradient(0, 0, 0, 0, length, false, CycleMethod.NO_CYCLE,
                    new Stop(0, glow.deriveColor(0, 0.8, 1.3, 0.34)),
                    new Stop(1, Color.TRANSPARENT)));
            group.getChildren().add(ray);
        }
        return group;
    }

    /** Chunky confetti burst: pixel particles, snapped to a 3px grid. */
    private void confetti(Pane layer, double cx, double cy) {
        // Unseeded generator, so each burst scatters differently.
        SplittableRandom rng = new SplittableRandom();
        Color[] palette = {
            Color.web("#FF4A4A"), Color.web("#46F08A"), Color.web("#FFD24A"),
            Color.web("#55B8FF"), Color.WHITE, Color.web("#FF7AD9")
        };
        List<double[]> state = new ArrayList<>();
        List<Rectangle> bits = new ArrayList<>();
        // Ninety particles. Each has a state array whose first four slots are x, y, x-velocity and
        // y-velocity, matched by index with the bits list.
        for (int i = 0; i < 90; i++) {
            // About 30% of bits are 6 px; the rest are 3 or 4 px, since nextInt(2) returns 0 or 1.
            double size = rng.nextDouble() < 0.3 ? 6 : 3 + rng.nextInt(2);
            Rectangle bit = new Rectangle(size, size, palette[rng.nextInt(palette.length)]);
            double angle = rng.nextDouble() * Math.PI * 2;
            // Speed is 180 to 600 px per second in a random direction, with 160 px/s subtracted
            // from the vertical part so the burst leans upward.
            double speed = 180 + rng.nextDouble() * 420;
            state.add(new double[] {cx, cy, Math.cos(angle) * speed, Math.sin(angle) * speed - 160,
                rng.nextDouble() * 360, 0});
            bits.add(bit);
            layer.getChildren().add(bit);
        }
        long start = System.nanoTime();
        // Holds the previous frame's time so each frame measures its own step.
        final long[] last = {start};
        Timeline physics = new Timeline();
        physics.getKeyFrames().add(new KeyFrame(Duration.millis(16), e -> {
            long now = System.nanoTime();
            // The step is capped at 0.05 s so a stalled frame cannot fling particles a long way in
            // one jump.
            double dt = Math.min(0.05, (now - last[0]) / 1e9);
            last[0] = now;
            // Age since the burst started, in seconds, drives the fade and the removal.
            double age = (now - start) / 1e9;
            for (int i = 0; i < bits.size(); i++) {
                double[] s = state.get(i);
                // Velocity loses 1.5% per frame on both axes, and the vertical one gains 420 × dt
                // of downward speed each frame.
                s[2] *= 0.985; // air drag
                s[3] = s[3] * 0.985 + 420 * dt; // gravity, eased with drag
                s[0] += s[2] * dt;
                s[1] += s[3] * dt;
                Rectangle bit = bits.get(i);
                // Positions snap to a 3 px grid: x = 100.4 becomes round(33.47) × 3 = 99.
                bit.setX(Math.round(s[0] / 3) * 3L);
                bit.setY(Math.round(s[1] / 3) * 3L);
                // Opacity falls linearly with age: 0.5 at 1.3 s and 0 from 2.6 s.
                bit.setOpacity(Math.max(0, 1 - age / 2.6));
            }
            // After 2.7 s the bits are removed from the layer.
            if (age > 2.7) layer.getChildren().removeAll(bits);
        }));
        // 170 frames of 16 ms is 2.72 s, just long enough to pass the 2.7 s removal point.
        physics.setCycleCount(170);
        physics.play();
    }

    // ── prize art ─────────────────────────────────────────────────────

    /** Art for a reward: store cosmetics get their store art, coins and Velo+ a pixel
     * drawing, anything else an icon. Also used small on opened doors. */
    static Node rewardArt(JsonObject reward, double s) {
        // Chooses art by reward type; also used at size 46 on opened doors and 168 on the reward
        // card.
        String type = str(reward, "type");
        if ("coins".equals(type)) {
            // Pixel size scales with s but never drops below 2: s = 46 gives round(2.875) = 3, a
            // 48 px coin; s = 168 gives round(10.5) = 11, a 176 px coin.
            int p = Math.max(2, (int) Math.round(s / 16));
            String[] coin = {
                ".....oooooo.....",
                "...ooYYYYYYoo...",
                "..oYYyyyyyyYYo..",
                ".oYyyYYYYYYyyYo.",
                ".oYyYYyyyyYYyYo.",
                "oYyYYy.oo.yYYyYo",
                "oYyYy..YY..yYyYo",
                "oYyYy..YY..yYyYo",
                "oYyYy..YY..yYyYo",
                "oYyYYy.YY.yYYyYo",
                ".oYyYYyyyyYYyYo.",
                ".oYyyYYYYYYyyYo.",
                "..oYYyyyyyyYYo..",
                "...ooYYYYYYoo...",
                ".....oooooo....."
            };
            return pixelArt(coin, p, 0, 0);
        }
        if ("plus".equals(type)) {
            // Same scheme with s / 18: s = 46 gives 3 and s = 168 gives round(9.33) = 9.
            int p = Math.max(2, (int) Math.round(s / 18));
            String[] crown = {
                "..y.....y.....y..",
                ".yYy...yYy...yYy.",
                ".yYYy.yYYYy.yYYy.",
                ".yYYYyYYYYYyYYYy.",
                ".yYYYYYYrYYYYYYy.",
                ".yYYYYYrRrYYYYYy.",
                ".yYYYYYYrYYYYYYy.",
                ".yyyyyyyyyyyyyyy.",
                ".oooooooooooooooo"
            };
            ImageView c = pixelArt(crown, p, 0, 0);
            Label badge = new Label("VELO+");
            // Badge font is s / 6 with a 9 px floor: 46 gives round(7.67) = 8, raised to 9; 168
            // gives 28.
            badge.setStyle("-fx-font-family: 'Monocraft';-fx-font-size: " + Math.max(9, Math.round(s / 6))
                    + "px;-fx-font-weight: bold;-fx-text-fill: #FFD24A;");
            VBox v = new VBox(s / 14, c, badge);
            v.setAlignment(Pos.CENTER);
            return v;
        }
        // Item rewards are matched by id against the catalog for their itemType; when no entry
        // matches, the switch arm ends without returning and the glyph below is used.
        String id = str(reward, "id");
        String itemType = str(reward, "itemType");
        // A RuntimeException from a catalog lookup or an art builder also falls back to the glyph
        // instead of breaking the door or the reveal.
        try {
            switch (itemType) {
                case "cape" -> {
                    Optional<StoreItem> item = StoreCatalog.byId(id);
                    if (item.isPresent()) return StoreTiles.capeArt(item.get(), null, s);
                }
                case "wings" -> {
                    for (WingsCatalog.WingType w : WingsCatalog.all())
                        if (w.itemId().equals(id)) return StoreTiles.wingsArt(w, s);
                }
                case "aura" -> {
                    for (AuraCatalog.AuraType a : AuraCatalog.all())
                        if (a.itemId().equals(id)) return StoreTiles.auraArt(a, s, s);
                }
                case "killfx" -> {
                    for (KillFxCatalog.KillFxType k : KillFxCatalog.all())
                        if (k.itemId().equals(id)) return StoreTiles.killFxArt(k, s, s);
                }
                case "wear" -> {
                    for (WearCatalog.WearType w : WearCatalog.all())
                        if (w.itemId().equals(id)) return StoreTiles.wearArt(w, s);
                }
                case "pet" -> {
                    for (PetsSetting.StorePet p : PetsSetting.storePets())
                        if (p.itemId().equals(id)) {
                            return new PetSheetView(p, s, true);
                        }
                }
                default -> {
                    /* a plain glyph below */
                }
            }
        } catch (RuntimeException ex) {
            // fall through to the glyph
        }
        // Fallback glyph by item type; unknown or empty types, "emote" among them, get the gift
        // icon.
        String kind = switch (itemType) {
            case "cape" -> "cape";
            case "wings" -> "wings";
            case "aura" -> "aura";
            case "killfx" -> "skull";
            case "wear" -> "hat";
            case "pet" -> "heart";
            default -> "gift";
        };
        // The glyph is 62% of the requested size and drawn in a lighter, less saturated version of
        // the reward colour.
        return Icons.icon(kind, s * 0.62, rewardColor(reward).deriveColor(0, 0.8, 1.4, 1.0), 1.6);
    }

    /**
     * An "accent" string wins when Color.web can parse it; a malformed value throws and falls back
     * to the fixed colour for the reward type, blue for items.
     */
    private static Color rewardColor(JsonObject reward) {
        String type = str(reward, "type");
        if (reward.has("accent")) {
            try {
                return Color.web(reward.get("accent").getAsString());
            } catch (RuntimeException ex) {
                // fall through to the plain colour
            }
        }
        return switch (type) {
            case "coins" -> Color.web("#FFC83A");
            case "plus" -> Color.web("#FF5A5F");
            default -> Color.web("#7AB8FF");
        };
    }

    /**
     * Text for the card headline; unknown item types read as "Cosmetic".
     */
    private static String kindLabel(JsonObject reward) {
        return switch (str(reward, "type")) {
            case "coins" -> bool(reward, "mystery") ? "Mystery coins" : "Coins";
            case "plus" -> "Velo+";
            default -> switch (str(reward, "itemType")) {
                case "cape" -> "Cloak";
                case "wings" -> "Wings";
                case "aura" -> "Aura";
                case "killfx" -> "Kill effect";
                case "wear" -> "Bodywear";
                case "pet" -> "Pet";
                case "emote" -> "Emote";
                default -> "Cosmetic";
            };
        };
    }

    /**
     * Short caption for opened doors: coins show "+amount", the subscription type "amountD" plus
     * its suffix, and names longer than 11 characters are cut to 10 plus a dot, so a 14-character
     * name becomes 11 characters.
     */
    private static String shortName(JsonObject reward) {
        return switch (str(reward, "type")) {
            case "coins" -> "+" + reward.get("amount").getAsInt();
            case "plus" -> reward.get("amount").getAsInt() + "D VELO+";
            default -> {
                String n = str(reward, "name");
                yield n.length() > 11 ? n.substring(0, 10) + "." : n;
            }
        };
    }

    // ── pixel art ─────────────────────────────────────────────────────

    private static final Map<Character, Integer> PALETTE = Map.ofEntries(
            Map.entry('W', 0xFFF4F7FF), Map.entry('w', 0xFFC6D2F0),
            Map.entry('y', 0xFFE8A82A), Map.entry('Y', 0xFFFFD84A),
            Map.entry('o', 0xFF9A6418), Map.entry('r', 0xFFC8202E),
            Map.entry('R', 0xFFE0303E), Map.entry('g', 0xFF2F9A5A),
            Map.entry('b', 0xFF55B8FF));

    /** Render a small pixel-art grid at an integer scale, hard edges, no smoothing. */
    static ImageView pixelArt(String[] rows, int p, double x, double y) {
        // Image width comes from the longest row, so shorter rows are padded with transparent
        // pixels on the right.
        int w = 0;
        for (String r : rows) w = Math.max(w, r.length());
        // Each cell becomes a p by p block: a 5 by 5 design at p = 3 gives a 15 by 15 image.
        WritableImage img = new WritableImage(w * p, rows.length * p);
        PixelWriter px = img.getPixelWriter();
        // One scanline buffer is reused for every row and cleared to 0, fully transparent ARGB,
        // before each.
        int[] line = new int[w * p];
        for (int row = 0; row < rows.length; row++) {
            Arrays.fill(line, 0);
            String cells = rows[row];
            for (int cx = 0; cx < cells.length(); cx++) {
                // Characters missing from PALETTE, such as '.', leave their cells transparent.
                Integer color = PALETTE.get(cells.charAt(cx));
                if (color != null) {
                    Arrays.fill(line, cx * p, cx * p + p, color);
                }
            }
            // The finished scanline is written p times to make each cell p pixels tall.
            for (int dy = 0; dy < p; dy++) {
                px.setPixels(0, row * p + dy, line.length, 1,
                        PixelFormat.getIntArgbInstance(), line, 0, line.length);
            }
        }
        ImageView view = new ImageView(img);
        // Smoothing off keeps hard pixel edges when the view is scaled.
        view.setSmooth(false);
        view.setLayoutX(x);
        view.setLayoutY(y);
        return view;
    }

    /**
     * Stops every tracked loop first, then fades the whole overlay before taking it out of layers.
     */
    private void close() {
        for (Animation a : running) a.stop();
        running.clear();
        FadeTransition out = new FadeTransition(Duration.millis(220), root);
        out.setToValue(0);
        // Removal, clearing the card and the onClosed callback all wait until the fade has
        // finished.
        out.setOnFinished(e -> {
            layers.getChildren().remove(root);
            card.getChildren().clear();
            if (onClosed != null) onClosed.run();
        });
        out.play();
    }

    /**
     * False for a null object, a missing key or a JSON null; only a present value is converted.
     */
    private static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    /**
     * Empty string for a null object, missing key or JSON null, which sends the type switches in
     * this class to their default branches.
     */
    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * Drops the alpha byte and formats RGB as six hex digits: 0xFF112233 becomes "#112233".
     */
    private static String hex(int argb) {
        return String.format("#%06X", argb & 0xFFFFFF);
    }

    /**
     * Converts each 0–1 channel to 0–255 by rounding and formats it as #RRGGBB for inline styles.
     */
    private static String web(Color c) {
        return String.format("#%02X%02X%02X", Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255),
                Math.round(c.getBlue() * 255));
    }

    // ── the present (3d, with a 2d pixel fallback when 3d isn't supported) ──

    private interface Present {
        /**
         * The node reveal places on the stage and wires the click to.
         */
        Node node();

        /**
         * Plays the entrance and calls landed once the present has settled.
         */
        void drop(Runnable landed);

        /**
         * Plays the opening and calls opened at the moment the prize should appear.
         */
        void burst(Runnable opened);

        /**
         * Called after the node leaves the stage, to stop anything still running.
         */
        void dispose();
    }

    /**
     * Inner rather than static because its idle turn is added to the calendar's running list.
     */
    private final class Present3D implements Present {
        private final SubScene scene;
        private final Group gift = new Group();
        private final Group lid = new Group();
        /**
         * Three rotations animated separately: spinY for the idle turn, tiltZ for the shake, lidX
         * for the lid flipping back.
         */
        private final Rotate spinY = new Rotate(0, Rotate.Y_AXIS);
        private final Rotate tiltZ = new Rotate(0, Rotate.Z_AXIS);
        private final Rotate lidX = new Rotate(0, Rotate.X_AXIS);
        /**
         * Built in the constructor but only started once the drop lands.
         */
        private final Timeline idle;

        Present3D() {
            PhongMaterial paper = material(Color.web("#C8202E"));
            PhongMaterial paperLight = material(Color.web("#E0303E"));
            PhongMaterial ribbon = material(Color.web("#F2C24A"));

            // Body is 1.6 wide and 1.3 tall; the ribbons are a hair larger (1.62, 1.32) so they
            // show on the surface.
            Box body = new Box(1.6, 1.3, 1.6);
            body.setMaterial(paper);
            Box ribbonA = new Box(0.30, 1.32, 1.62);
            ribbonA.setMaterial(ribbon);
            Box ribbonB = new Box(1.62, 1.32, 0.30);
            ribbonB.setMaterial(ribbon);

            // Lid parts are a little wider than the body so it overhangs like a real box lid.
            Box lidBox = new Box(1.76, 0.34, 1.76);
            lidBox.setMaterial(paperLight);
            Box lidA = new Box(0.32, 0.36, 1.78);
            lidA.setMaterial(ribbon);
            Box lidB = new Box(1.78, 0.36, 0.32);
            lidB.setMaterial(ribbon);
            // the bow, as flat wings over the crossed ribbon
            Box bowLeft = new Box(0.56, 0.30, 0.20);
            bowLeft.setMaterial(ribbon);
            bowLeft.setTranslateX(-0.26);
            bowLeft.setTranslateY(-0.30);
            bowLeft.setRotate(-32);
            Box bowRight = new Box(0.56, 0.30, 0.20);
            bowRight.setMaterial(ribbon);
            bowRight.setTranslateX(0.26);
            bowRight.setTranslateY(-0.30);
            bowRight.setRotate(32);
            Box knot = new Box(0.22, 0.22, 0.24);
            knot.setMaterial(material(Color.web("#D9A633")));
            knot.setTranslateY(-0.26);
            lid.getChildren().addAll(lidBox, lidA, lidB, bowLeft, bowRight, knot);
            // The body's half height 0.65 plus the lid's half height 0.17 is 0.82, so this puts
            // the lid resting on top (negative Y is up).
            lid.setTranslateY(-0.82);
            // the tilt the lid gets when it pops off
            lid.getTransforms().add(lidX);

            gift.getChildren().addAll(body, ribbonA, ribbonB, lid);
            // tiltZ is listed before spinY, so the spin is applied to the model first and the
            // wobble stays about the fixed Z axis however far the box has turned.
            gift.getTransforms().addAll(tiltZ, spinY);

            // Warm key light from the upper left front, cool rim light from behind on the right,
            // over a soft ambient fill.
            AmbientLight ambient = new AmbientLight(Color.rgb(120, 120, 140));
            PointLight key = new PointLight(Color.rgb(255, 240, 220));
            key.setTranslateX(-3);
            key.setTranslateY(-4);
            key.setTranslateZ(-5);
            PointLight rim = new PointLight(Color.rgb(90, 140, 255));
            rim.setTranslateX(4);
            rim.setTranslateY(-1);
            rim.setTranslateZ(3);

            Group world = new Group(gift, ambient, key, rim);
            // A fixed-eye camera with near and far clips that suit a scene only a few units
            // across.
            PerspectiveCamera camera = new PerspectiveCamera(true);
            camera.setFieldOfView(32);
            camera.setNearClip(0.1);
            camera.setFarClip(100);
            // The camera tilts 22 degrees about X and then backs off 7.4 units, so the box is seen
            // from slightly above.
            camera.getTransforms().addAll(new Rotate(-22, Rotate.X_AXIS), new Translate(0, 0, -7.4));

            // Depth buffer on and balanced antialiasing, in a fixed 320 by 320 view.
            scene = new SubScene(world, 320, 320, true, SceneAntialiasing.BALANCED);
            // Transparent fill lets the spotlight and rays show through around the box.
            scene.setFill(Color.TRANSPARENT);
            scene.setCamera(camera);
            scene.setTranslateY(-20);

            // a slow idle turn once it has landed
            spinY.setAngle(-28);
            // Runs from −28 to 332 degrees, one full turn in 9 seconds; because −28 and 332 are
            // the same angle, the loop restarts without a jump.
            idle = new Timeline(new KeyFrame(Duration.seconds(9),
                    new KeyValue(spinY.angleProperty(), 332, Interpolator.LINEAR)));
            idle.setCycleCount(Animation.INDEFINITE);
        }

        /**
         * Shared setup for all box materials: a faint white highlight with moderate shininess.
         */
        private static PhongMaterial material(Color c) {
            PhongMaterial m = new PhongMaterial(c);
            m.setSpecularColor(Color.rgb(255, 255, 255, 0.35));
            m.setSpecularPower(18);
            return m;
        }

        @Override
        public Node node() {
            return scene;
        }

        @Override
        public void drop(Runnable landed) {
            // Starts 5 units above the resting point.
            gift.setTranslateY(-5);
            // Falls in 560 ms, holds its scale until impact, squashes to 0.82 tall and 1.1 wide by
            // 660 ms, then springs back to 1 by 900 ms.
            Timeline fall = new Timeline(
                    new KeyFrame(Duration.millis(560),
                            new KeyValue(gift.translateYProperty(), 0, Interpolator.SPLINE(0.55, 0.0, 0.9, 0.6))),
                    new KeyFrame(Duration.millis(560),
                            new KeyValue(gift.scaleYProperty(), 1)),
                    new KeyFrame(Duration.millis(660),
                            new KeyValue(gift.scaleYProperty(), 0.82, Interpolator.EASE_OUT),
                            new KeyValue(gift.scaleXProperty(), 1.1, Interpolator.EASE_OUT),
                            new KeyValue(gift.scaleZProperty(), 1.1, Interpolator.EASE_OUT)),
                    new KeyFrame(Duration.millis(900),
                            new KeyValue(gift.scaleYProperty(), 1, UiMotion.BACK_OUT),
                            new KeyValue(gift.scaleXProperty(), 1, UiMotion.BACK_OUT),
                            new KeyValue(gift.scaleZProperty(), 1, UiMotion.BACK_OUT)));
            // Only once it has landed does the idle turn begin and the caller get told.
            fall.setOnFinished(e -> {
                idle.play();
                running.add(idle);
                landed.run();
            });
            fall.play();
        }

        @Override
        public void burst(Runnable opened) {
            // Paused rather than stopped so the box stays at its current angle while it shakes.
            idle.pause();
            Timeline shake = new Timeline();
            double t = 0;
            // Nine wobbles, each 9 ms shorter than the last: steps of 120, 111, … 48 ms end at 756
            // ms. Angles alternate sign and grow by 1.6 degrees, from +5 to +17.8.
            for (int i = 0; i < 9; i++) {
                double step = 120 - i * 9; // wobbles, getting faster
                t += step;
                double angle = (i % 2 == 0 ? 1 : -1) * (5.0 + i * 1.6);
                shake.getKeyFrames().add(new KeyFrame(Duration.millis(t),
                        new KeyValue(tiltZ.angleProperty(), angle, Interpolator.EASE_BOTH)));
            }
            // 70 ms later the tilt returns to 0 and the box swells to 112%, which ends the shake
            // at 826 ms.
            t += 70;
            shake.getKeyFrames().addAll(
                    new KeyFrame(Duration.millis(t), new KeyValue(tiltZ.angleProperty(), 0)),
                    new KeyFrame(Duration.millis(t),
                            new KeyValue(gift.scaleXProperty(), 1.12),
                            new KeyValue(gift.scaleYProperty(), 1.12),
                            new KeyValue(gift.scaleZProperty(), 1.12)));

            // the lid flies up and back, and the box collapses in on itself
            Timeline pop = new Timeline(
                    new KeyFrame(Duration.millis(520),
                            new KeyValue(lid.translateYProperty(), -4.6, Interpolator.SPLINE(0.1, 0.7, 0.3, 1.0)),
                            new KeyValue(lidX.angleProperty(), -70, Interpolator.EASE_OUT),
                            new KeyValue(lid.translateZProperty(), 1.4, Interpolator.EASE_OUT)),
                    new KeyFrame(Duration.millis(460),
                            new KeyValue(gift.translateYProperty(), 0.2)),
                    new KeyFrame(Duration.millis(700),
                            new KeyValue(gift.translateYProperty(), 2.6, Interpolator.EASE_IN),
                            new KeyValue(gift.scaleXProperty(), 0.2, Interpolator.EASE_IN),
                            new KeyValue(gift.scaleYProperty(), 0.2, Interpolator.EASE_IN),
                            new KeyValue(gift.scaleZProperty(), 0.2, Interpolator.EASE_IN)));

            // The opened callback fires 180 ms into the pop, while the box is still shrinking, so
            // the flash covers the last of it.
            PauseTransition beat = new PauseTransition(Duration.millis(180));
            beat.setOnFinished(e -> opened.run());
            // Shake first, then the pop and the beat in parallel.
            SequentialTransition all = new SequentialTransition(shake,
                    new ParallelTransition(pop, beat));
            all.play();
        }

        @Override
        public void dispose() {
            // Stops the idle turn, which close() would also stop through running.
            idle.stop();
        }
    }

    /** Pixel-art fallback: a wrapped box that wobbles and pops open. */
    private static final class Present2D implements Present {
        /**
         * Wrapper that carries the drop and wobble transforms, so lid and box can move separately
         * inside it.
         */
        private final StackPane holder = new StackPane();
        private final ImageView box;
        /**
         * Lid strip, 14 cells wide at 12 px, 168 px across and 48 px tall.
         */
        private final ImageView lid = pixelArt(new String[] {
            "....yy..yy....",
            ".....yyyy.....",
            "RRRRRRyyRRRRRR",
            "RRRRRRyyRRRRRR"
        }, 12, 0, 0);

        Present2D() {
            // Box, 14 cells by 7 at 12 px, 168 by 84 px, stacked directly under the lid with no
            // gap.
            box = pixelArt(new String[] {
                ".rrrrryyrrrrr.",
                ".rrrrryyrrrrr.",
                ".rrrrryyrrrrr.",
                ".yyyyyyyyyyyy.",
                ".rrrrryyrrrrr.",
                ".rrrrryyrrrrr.",
                ".rrrrryyrrrrr."
            }, 12, 0, 0);
            VBox stack = new VBox(0, lid, box);
            stack.setAlignment(Pos.CENTER);
            // USE_PREF_SIZE for the stack and holder keeps the present at its own size instead of
            // filling the stage.
            stack.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            holder.getChildren().add(stack);
            holder.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        }

        @Override
        public Node node() {
            return holder;
        }

        @Override
        public void drop(Runnable landed) {
            // Starts 400 px above and settles with a soft overshoot over 620 ms.
            holder.setTranslateY(-400);
            TranslateTransition fall = new TranslateTransition(Duration.millis(620), holder);
            fall.setToY(0);
            fall.setInterpolator(UiMotion.BACK_OUT_SOFT);
            fall.setOnFinished(e -> landed.run());
            fall.play();
        }

        @Override
        public void burst(Runnable opened) {
            // Rocks between −7 and +7 degrees; 8 cycles of 90 ms with auto-reverse take 720 ms
            // before the lid goes.
            RotateTransition wobble = new RotateTransition(Duration.millis(90), holder);
            wobble.setFromAngle(-7);
            wobble.setToAngle(7);
            wobble.setAutoReverse(true);
            wobble.setCycleCount(8);
            // The lid rises 260 px while the box fades, both over 420 ms; opened fires only after
            // both finish.
            TranslateTransition lidUp = new TranslateTransition(Duration.millis(420), lid);
            lidUp.setByY(-260);
            FadeTransition boxOut = new FadeTransition(Duration.millis(420), box);
            boxOut.setToValue(0);
            SequentialTransition all = new SequentialTransition(wobble, new ParallelTransition(lidUp, boxOut));
            all.setOnFinished(e -> opened.run());
            all.play();
        }

        /**
         * Nothing to stop: the 2D present has no looping animation.
         */
        @Override
        public void dispose() {}
    }
}
