package net.bravovan.launcher.ui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.AuraCatalog;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;

/**
 * The detail page for one aura: the shared store surface (showcase, glass
 * card, buy/equip) with aura-specific settings - size, speed, density and
 * colour - and a live full-model preview.
 *
 * <p>The showcase drives an {@link AuraFx.Shown} built from the settings the
 * panel is editing, so the preview follows every change.
 */
public final class AuraDetailView {

    /** What the detail page needs from the page around it. */
    public interface Host {
        MinecraftSession session();
        void goBack();

        /** Opens the coin-packs view. Does nothing unless overridden. */
        default void openCoins() { }
    }

    private AuraDetailView() {}

    /**
     * The full-model preview card for an aura, whose settings are supplied
     * live: the flat card as the base, replaced by a 3D skin preview once the
     * player's skin has loaded.
     */
    static Node stage(MinecraftSession session, AuraEffects.Kind kind,
                      Supplier<AuraFx.Shown> shown,
                      double w, double h) {
        StackPane stage = CosmeticUi.stage(w, h);
        stage.getStyleClass().add("showcase-stage");
        // Until a skin is available, the glass card shows the aura on its own.
        stage.getChildren().add(AuraFx.card(kind, () -> shown.get().settings(), w - 20, h - 20));
        CosmeticUi.skin(session, skin -> {
            Node viewer = skin == null ? null
                    : PlayerSkin3DView.createShowcase(skin.pngBytes(), skin.slim(), null);
            // With no skin, or a viewer that cannot be built, the flat card stays as the preview.
            if (viewer == null) return;
            AuraFx.attach(viewer, shown);
            // setAll replaces the flat card, so only the 3D viewer remains on the stage.
            stage.getChildren().setAll(viewer);
        });
        return stage;
    }

    /** The aura's own page, for the store window. */
    public static Node build(Host host, AuraCatalog.AuraType type) {
        // What the player is dialling in. Everything below listens to this.
        AuraEffects.Settings[] current =
                { AuraCatalog.settings(type.id()) };
        // The supplier reads current[0] on every call, so each change pushed in by the settings
        // panel reaches the preview without rebuilding the stage.
        Node stage = stage(host.session(), type.kind(), () -> new AuraFx.Shown(type.id(), current[0]),
                420, 480);
        // The stage classes and the background and border are cleared so the preview sits directly
        // on the item page.
        if (stage instanceof Region r) {
            r.getStyleClass().removeAll("cape-stage", "showcase-stage");
            r.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        }

        // This one price is both charged by the purchase and used to pick the rarity shown.
        int price = StoreApi.price(type.itemId(), type.price());
        ItemPage.Purchase purchase = new ItemPage.Purchase(type.itemId(), price,
                () -> AuraCatalog.owns(type.id()),
                () -> type.id().equals(AuraCatalog.equipped()),
                () -> AuraCatalog.equip(type.id()),
                () -> AuraCatalog.equip(null),
                () -> {
                    // The buy action returns null on success and the store's error message on
                    // failure.
                    try { StoreApi.buy(type.itemId()); return null; }
                    catch (StoreApi.StoreError e) { return e.getMessage(); }
                }, "aura", type.inStore());

        // The panel keeps its own settings; each edit is copied into current[0] so the preview
        // follows.
        Node settings = settingsPanel(type.id(), type.kind(), s -> current[0] = s);

        // Without a session there is no skin to rotate, so the hint asks the player to sign in.
        return ItemPage.build(host::goBack, host::openCoins, stage, null,
                host.session() == null ? "Sign in to see it on your own skin" : "Drag to rotate  \u00b7  scroll to zoom",
                type.accent(), "Auras", StoreTiles.Rarity.of(type.itemId(), price),
                type.name(), type.description(),
                List.of("Seen by every Velo Client player", "Your colour, size, speed and density"),
                settings, purchase);
    }

    /**
     * Size, speed, density and colour, plus the rainbow preset. Colour
     * choices are saved at once; a slider drag is saved once when it ends.
     */
    static Node settingsPanel(String id, AuraEffects.Kind kind, Consumer<AuraEffects.Settings> live) {
        // Read again from the catalog; this copy is what the panel saves.
        AuraEffects.Settings[] current = { AuraCatalog.settings(id) };
        VBox box = new VBox(6);
        Label title = new Label("How you wear it");
        title.getStyleClass().add("t-heading");
        box.getChildren().add(title);

        // Each row holds a label, a minimum and a maximum. The row index picks the field (0 size,
        // 1 speed, 2 density), so the order must match the ternaries below.
        Object[][] rows = {
                { "Size", 0.5, 1.6 }, { "Speed", 0.25, 2.5 }, { "Density", 0.25, 2.0 }
        };
        for (int i = 0; i < rows.length; i++) {
            final int field = i;
            double get = field == 0 ? current[0].size()
                    : field == 1 ? current[0].speed() : current[0].density();
            Slider slider = new Slider((double) rows[i][1], (double) rows[i][2], get);
            slider.setMaxWidth(Double.MAX_VALUE);
            Label value = new Label();
            value.getStyleClass().add("page-subtitle");
            // Shown as a percentage of the stored factor, e.g. a speed of 1.25 reads "Speed
            // 125%".
            Runnable refresh = () -> value.setText(rows[field][0] + "  "
                    + Math.round(slider.getValue() * 100) + "%");
            refresh.run();
            // Every value change replaces only this row's field, keeps the others and the colour,
            // and updates the preview without saving.
            slider.valueProperty().addListener((obs, o, n) -> {
                refresh.run();
                AuraEffects.Settings s = current[0];
                float v = n.floatValue();
                current[0] = new AuraEffects.Settings(field == 0 ? v : s.size(),
                        field == 1 ? v : s.speed(), field == 2 ? v : s.density(), s.color());
                live.accept(current[0]);
            });
            // Save once per gesture, not once per pixel the drag passes over.
            slider.valueChangingProperty().addListener((obs, was, now) -> {
                if (!now) AuraCatalog.setSettings(id, current[0]);
            });
            // Mouse release saves too, so a change that never passes through valueChanging is
            // still stored; a drag may save twice with the same settings.
            slider.setOnMouseReleased(e -> AuraCatalog.setSettings(id, current[0]));
            box.getChildren().addAll(value, slider);
        }

        Label colour = new Label("Colour");
        colour.getStyleClass().add("page-subtitle");
        HBox swatches = new HBox(6);
        // Cell index equals the stored colour index: 0 is the aura's own colours, 1 to RAINBOW - 1
        // are PALETTE[i - 1], and RAINBOW is the gradient.
        Region[] cells = new Region[AuraEffects.RAINBOW + 1];
        Runnable mark = () -> {
            for (int i = 0; i < cells.length; i++) {
                // The old border rule is stripped before the new one is appended, so repeated
                // marking does not grow the style string.
                cells[i].setStyle(cells[i].getStyle().replaceAll(
                        "-fx-border-color: [^;]*;", "")
                        + "-fx-border-color: " + (i == current[0].color() ? "white" : "transparent") + ";");
            }
        };
        for (int i = 0; i <= AuraEffects.RAINBOW; i++) {
            final int index = i;
            Region cell = new Region();
            cell.setMinSize(22, 22);
            cell.setMaxSize(22, 22);
            // Cell 0 previews the kind's accent under the default settings.
            String fill = i == AuraEffects.RAINBOW
                    ? "linear-gradient(to right, #ff4d4d, #ffd84d, #3ff0ff, #a65cff)"
                    : String.format("#%06x", i == 0
                    ? AuraEffects.accent(kind, AuraEffects.Settings.DEFAULT)
                    : AuraEffects.PALETTE[i - 1]);
            cell.setStyle("-fx-background-color: " + fill + "; -fx-background-radius: 6;"
                    + " -fx-border-radius: 6; -fx-border-width: 2; -fx-cursor: hand;");
            Tooltip.install(cell, new Tooltip(i == 0 ? "Its own colours"
                    : i == AuraEffects.RAINBOW ? "Rainbow" : AuraEffects.PALETTE_NAMES[i - 1]));
            // A swatch click updates the preview, saves at once and moves the white border.
            cell.setOnMouseClicked(e -> {
                AuraEffects.Settings s = current[0];
                current[0] = new AuraEffects.Settings(s.size(), s.speed(), s.density(), index);
                live.accept(current[0]);
                AuraCatalog.setSettings(id, current[0]);
                mark.run();
            });
            cells[i] = cell;
            swatches.getChildren().add(cell);
        }
        // A picker for any other colour; picking one leaves every swatch unmarked.
        ColorPicker picker = new VeloColorPicker();
        picker.getStyleClass().add("button");
        picker.setPrefWidth(110);
        picker.setTooltip(new Tooltip("Any colour"));
        int startColour = current[0].color();
        // A custom colour keeps its RGB in the low 24 bits, e.g. 0x3FF0FF gives red 63, green 240,
        // blue 255; otherwise the picker keeps its own starting value.
        if (AuraEffects.isCustom(startColour)) {
            int rgb = startColour & 0xFFFFFF;
            picker.setValue(Color.rgb((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
        }
        picker.setOnAction(e -> {
            Color c = picker.getValue();
            // Each 0-1 component is scaled to 0-255 and packed, e.g. red 1.0, green 0.5, blue 0
            // gives 0xFF8000.
            int rgb = (int) Math.round(c.getRed() * 255) << 16
                    | (int) Math.round(c.getGreen() * 255) << 8
                    | (int) Math.round(c.getBlue() * 255);
            AuraEffects.Settings s = current[0];
            current[0] = new AuraEffects.Settings(s.size(), s.speed(), s.density(), AuraEffects.custom(rgb));
            live.accept(current[0]);
            AuraCatalog.setSettings(id, current[0]);
            mark.run();
        });
        swatches.getChildren().add(picker);
        swatches.setAlignment(Pos.CENTER_LEFT);
        // Marks the saved colour once before the panel is shown.
        mark.run();
        Label hint = new Label("Changes show in the game right away - other Velo players see your colour too.");
        hint.getStyleClass().add("stage-hint");
        hint.setWrapText(true);
        box.getChildren().addAll(colour, swatches, hint);
        return box;
    }
}
