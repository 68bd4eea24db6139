/*
 * Builds the bodywear detail page: a 3D skin preview, an ItemPage purchase panel and, where the
 * item allows them, colour and placement controls. build marks the item as the catalog preview for
 * its slot and clears it when the stage is removed from its scene. The purchase callbacks read and
 * change ownership and the equipped item through WearCatalog, and buy through StoreApi. The colour
 * and placement controls write straight into WearCatalog, and placement also moves the model
 * through Wear3D while a slider moves; slider and cell are the small widgets behind them.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.WearCatalog;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.velo.client.cosmetics.wear.WearTint;

/**
 * Bodywear detail page: a 3D stage with the player's skin wearing the item, next to the
 * purchase/equip panel.
 */
public final class WearDetailView {

    private WearDetailView() {}

    public interface Host {
        MinecraftSession session();
        void goBack();
        default void openCoins() {}
    }

    public static Node build(Host host, WearCatalog.WearType type) {
        WearCatalog.setPreview(type.slot(), type.id());

        StackPane stage = CosmeticUi.stage(420, 480);
        stage.getStyleClass().add("showcase-stage");
        stage.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        // Drop the preview when the page leaves the scene.
        stage.sceneProperty().addListener((obs, was, now) -> {
            if (now == null) WearCatalog.clearPreview();
        });
        CosmeticUi.skin(host.session(), skin -> {
            // Back-slot items are shown from behind; everything else from the front.
            double yaw = "back".equals(type.slot()) ? 160 : 25;
            // With no skin, or if the viewer comes back null, the stage keeps whatever
            // CosmeticUi.stage put in it.
            Node viewer = skin == null ? null : PlayerSkin3DView.createViewer(
                    skin.pngBytes(), skin.slim(), null, true, yaw, true);
            if (viewer != null) stage.getChildren().setAll(viewer);
        });

        // The same resolved price feeds both the purchase panel and the rarity shown on the page,
        // so the two never disagree.
        int price = StoreApi.price(type.itemId(), type.price());
        ItemPage.Purchase purchase = new ItemPage.Purchase(
                type.itemId(), price,
                () -> WearCatalog.owns(type.id()),
                () -> type.id().equals(WearCatalog.equipped(type.slot())),
                () -> WearCatalog.equip(type.slot(), type.id()),
                () -> WearCatalog.equip(type.slot(), null),
                () -> {
                    // The buy callback reports its outcome as text: null means the purchase went
                    // through, otherwise the StoreError message is returned for display.
                    try {
                        StoreApi.buy(type.itemId());
                        return null;
                    } catch (StoreApi.StoreError e) {
                        return e.getMessage();
                    }
                },
                "bodywear", type.inStore());

        // The wear options box: colour and placement, only where they apply to this item.
        VBox extra = new VBox(8);
        if (type.tintable()) extra.getChildren().add(colour(type));
        if (WearCatalog.adjustable(type.slot())) extra.getChildren().add(placement(type));

        // indexOf gives -1 for a slot missing from SLOTS; Math.max turns that into 0, so an
        // unknown slot is labelled with the first slot name instead of throwing.
        String slotName = WearCatalog.SLOT_NAMES.get(Math.max(0, WearCatalog.SLOTS.indexOf(type.slot())));
        return ItemPage.build(
                host::goBack, host::openCoins, stage, null, "Drag to turn it",
                type.accent(), "Bodywear · " + slotName, StoreTiles.Rarity.of(type.itemId(), price),
                type.name(), type.description(),
                List.of("One per slot - wear a hat, glasses, a chain, a watch, shoes and a backpack at once",
                        type.tintable() ? "Recolour it to any colour" : "Modelled in full 3D",
                        "Seen by every Velo Client player"),
                extra, purchase);
    }

    /** The one-colour tint picker: named swatches plus a free picker. */
    static Node colour(WearCatalog.WearType type) {
        Label label = new Label("Colour");
        label.getStyleClass().add("t-heading");
        Label name = new Label();
        name.getStyleClass().add("stage-hint");

        FlowPane swatches = new FlowPane(6, 6);
        ColorPicker picker = new VeloColorPicker();
        picker.setPrefWidth(120);

        List<Region> cells = new ArrayList<>();
        // The selection ring is part of each cell's own style, so re-marking swaps the
        // border colour inside that style string.
        Runnable[] mark = new Runnable[1];
        // The ring follows the stored tint, not the clicked cell. Preset cells hold their rgb
        // value and the own-colours cell holds -1, and tint is boxed for Objects.equals, so
        // 0xFF8000 rings the matching preset and the label reads "#FF8000".
        mark[0] = () -> {
            int tint = WearTint.rgb(WearCatalog.color(type.id()));
            name.setText(tint < 0 ? "Its own colours"
                    : String.format("#%06X", tint));
            for (Region cell : cells) {
                boolean on = Objects.equals(cell.getUserData(), tint);
                cell.setStyle(cell.getStyle().replaceAll("-fx-border-color: [^;]*;",
                        "-fx-border-color: " + (on ? "white" : "transparent") + ";"));
            }
        };
        // Every change goes through set: the code is stored first, then the cells are re-marked
        // from what was stored.
        IntConsumer set = code -> {
            WearCatalog.setColor(type.id(), code);
            mark[0].run();
        };

        // First the neutral "leave it alone" swatch, then the presets.
        Region own = cell("linear-gradient(to bottom, #8c8c94 50%, #d9d9de 50%)",
                "Its own colours");
        own.setUserData(-1);
        // This cell stores tint code 0, while its user data of -1 is what it is matched against
        // when re-marking.
        own.setOnMouseClicked(e -> set.accept(0));
        cells.add(own);
        for (int i = 0; i < WearTint.PRESETS.length; i++) {
            int rgb = WearTint.PRESETS[i];
            // Presets are written as lowercase CSS hex, e.g. 0x3366CC becomes "#3366cc".
            Region c = cell(String.format("#%06x", rgb), WearTint.PRESET_NAMES[i]);
            c.setUserData(rgb);
            c.setOnMouseClicked(e -> set.accept(WearTint.ofRgb(rgb)));
            cells.add(c);
        }
        swatches.getChildren().addAll(cells);

        // Seed the picker from the current tint, if one is set.
        int current = WearTint.rgb(WearCatalog.color(type.id()));
        if (current >= 0) {
            // Unpacks the 24-bit value, e.g. 0xFF8000 gives red 255, green 128, blue 0.
            picker.setValue(Color.rgb(current >> 16 & 0xff, current >> 8 & 0xff, current & 0xff));
        }
        picker.setOnAction(e -> {
            Color c = picker.getValue();
            // Each channel from 0.0 to 1.0 is scaled to 0 to 255 and packed back, e.g. red 1.0 and
            // green 0.5 give 0xFF8000; the casts bind before the shifts.
            set.accept(WearTint.ofRgb(
                    (int) Math.round(c.getRed() * 255) << 16
                    | (int) Math.round(c.getGreen() * 255) << 8
                    | (int) Math.round(c.getBlue() * 255)));
        });

        // Run once the cells exist so the ring and label show the saved tint from the start.
        mark[0].run();

        Label note = new Label("Any colour from the picker works too. Saved for the game right away - you can pick it before buying.");
        note.getStyleClass().add("stage-hint");
        note.setWrapText(true);

        HBox head = new HBox(8, label, name); // baseline lines the small hint up with the heading
        head.setAlignment(Pos.BASELINE_LEFT);
        return new VBox(8, head, swatches, picker, note);
    }

    /**
     * The placement option: height on every slot, distance from the face where the slot allows
     * it. Moves the 3D model while the slider changes and saves once the drag settles.
     */
    static Node placement(WearCatalog.WearType type) {
        VBox box = new VBox(12);
        // The slider shows up as positive; the stored offset has the opposite sign.
        Slider height = slider("Height", -WearCatalog.offset(type.id()), box);
        // Slots without depth get no second slider, and live and save then pass 0 for depth.
        Slider depth = WearCatalog.depthAdjustable(type.slot())
                ? slider("Distance from face", WearCatalog.depth(type.id()), box) : null;

        // live only moves the model on each value change; nothing is stored until save runs.
        Runnable live = () -> Wear3D.nudge(type.id(),
                (int) -Math.round(height.getValue()),
                depth == null ? 0 : (int) Math.round(depth.getValue()));
        Runnable save = () -> WearCatalog.setPlacement(type.id(),
                (int) -Math.round(height.getValue()),
                depth == null ? 0 : (int) Math.round(depth.getValue()));

        // Saving happens when a drag ends, on mouse release and on key release, so one drag can
        // store the same placement more than once.
        for (Slider s : (depth == null ? List.of(height) : List.of(height, depth))) {
            s.valueProperty().addListener((obs, was, now) -> live.run());
            s.valueChangingProperty().addListener((obs, was, now) -> { if (!now) save.run(); });
            s.setOnMouseReleased(e -> save.run());
            s.setOnKeyReleased(e -> save.run());
        }
        return box;
    }

    /** A caption with its live pixel reading, above a slider snapped to 1/4 px steps. */
    private static Slider slider(String title, int value, VBox into) {
        Label label = new Label(title);
        label.getStyleClass().add("t-heading");
        Label shown = new Label();
        shown.getStyleClass().add("stage-hint");

        // Values are quarter pixels from -8 to 8, i.e. -2 to +2 px; a major tick of 4 with 3 minor
        // ticks puts a tick on every unit, so snapping keeps whole steps.
        Slider slider = new Slider(-8, 8, value);
        slider.setMajorTickUnit(4);
        slider.setMinorTickCount(3);
        slider.setSnapToTicks(true);
        slider.setBlockIncrement(1);
        slider.setMaxWidth(260);

        Runnable show = () -> {
            // Rounded before dividing, e.g. 6 shows "+1.5 px", -2 shows "-0.5 px" and 0 shows "As
            // made".
            double px = Math.round(slider.getValue()) / 4.0;
            shown.setText(px == 0 ? "As made"
                    : (px > 0 ? "+" : "") + px + " px");
        };
        show.run();
        slider.valueProperty().addListener((obs, was, now) -> show.run());

        HBox head = new HBox(8, label, shown);
        head.setAlignment(Pos.BASELINE_LEFT);
        // The slider is placed into the caller's box and returned so the caller can attach
        // listeners.
        into.getChildren().add(new VBox(6, head, slider));
        return slider;
    }

    /**
     * The style must keep the exact "-fx-border-color: ...;" entry, since the regex in colour
     * swaps only that entry to draw or hide the selection ring.
     */
    private static Region cell(String fill, String tip) {
        Region cell = new Region();
        cell.setMinSize(22, 22);
        cell.setMaxSize(22, 22);
        cell.setStyle("-fx-background-color: " + fill + "; -fx-background-radius: 6; "
                + "-fx-border-radius: 6; -fx-border-width: 2; -fx-cursor: hand; "
                + "-fx-border-color: transparent;");
        Tooltip.install(cell, new Tooltip(tip));
        return cell;
    }
}
