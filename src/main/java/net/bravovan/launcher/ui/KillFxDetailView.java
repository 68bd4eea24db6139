/*
 * Builds the kill-effect product page by wiring KillFxCatalog and StoreApi into ItemPage.build,
 * with an animated kill-effect card as the stage and a replay button, volume slider and colour row
 * as extras. The current effect settings sit in a one-slot array that the colour row replaces, so
 * the running card's settings supplier picks up a new colour without rebuilding. Sound plays only
 * when the replay button arms a flag that the card's callback consumes once. Host supplies the
 * back navigation and, optionally, the coins page.
 */
package net.bravovan.launcher.ui;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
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
import net.bravovan.launcher.data.KillFxCatalog;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;

/**
 * The kill-effect page: the animated stage on the left and the replay button,
 * volume, colour and buy card on the right.
 */
public final class KillFxDetailView {
    private KillFxDetailView() {}

    public static Node build(Host host, KillFxCatalog.KillFxType type) {
        // The one-slot array lets the colour callback swap the settings that the card's supplier
        // lambda reads.
        AuraEffects.Settings[] settings = {KillFxCatalog.settings(type.id())};
        // The sound plays only on a replay asked for with the button, not on its own.
        boolean[] auditions = {false};

        StackPane stage = CosmeticUi.stage(420, 480);
        stage.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        // The last argument is run by the card; it clears the flag before playing, so one press of
        // the replay button gives at most one sound.
        Node card = AuraFx.killFxCard(type.kind(), () -> settings[0], 420, 480, () -> {
            if (auditions[0]) {
                auditions[0] = false;
                KillFxSound.play(type.id());
            }
        });
        stage.getChildren().add(card);

        // This price is used both for the Purchase and for choosing the rarity badge.
        int price = StoreApi.price(type.itemId(), type.price());
        // Unequipping is done by equipping null, and "equipped" means the catalog's equipped id
        // equals this effect's id.
        ItemPage.Purchase purchase = new ItemPage.Purchase(
                type.itemId(), price,
                () -> KillFxCatalog.owns(type.id()),
                () -> type.id().equals(KillFxCatalog.equipped()),
                () -> KillFxCatalog.equip(type.id()),
                () -> KillFxCatalog.equip(null),
                () -> {
                    // Returns null on success or the StoreError message, the contract ItemPage's
                    // buy path expects.
                    try {
                        StoreApi.buy(type.itemId());
                        return null;
                    } catch (StoreApi.StoreError e) {
                        return e.getMessage();
                    }
                },
                "kill effect",
                type.inStore());

        VBox extras = new VBox(8);
        Button hear = new Button("Play with sound");
        hear.getStyleClass().add("secondary-button");
        // Any playing sound is stopped, the flag is armed, then the animation restarts, so the
        // sound plays on the replay rather than on its own.
        hear.setOnAction(e -> {
            KillFxSound.stop();
            auditions[0] = true;
            AuraFx.restartKillFx(card);
        });
        // The colour row's callback replaces settings[0], which the running card reads.
        extras.getChildren().addAll(hear, volume(), colours(type, s -> settings[0] = s));

        return ItemPage.build(
                host::goBack,
                host::openCoins,
                stage,
                null,
                "Plays where your kills fall in game",
                type.accent(),
                "Kill Effects",
                StoreTiles.Rarity.of(type.itemId(), price),
                type.name(),
                type.description(),
                List.of("Custom particles and its own sound",
                        "Your colour",
                        "Plays on your kills (Kill Effects module in game)"),
                extras,
                purchase);
    }

    /** A slider for the sound's loudness, saved when it is let go. */
    static Node volume() {
        Label label = new Label();
        label.getStyleClass().add("page-subtitle");
        // The range runs from 0 to 1.5, so the label can show up to 150%.
        Slider slider = new Slider(0, 1.5, KillFxCatalog.volume());
        slider.setMaxWidth(Double.MAX_VALUE);
        // The value is shown as a rounded percentage, for example 0.75 gives "Volume  75%".
        Runnable show = () -> label.setText("Volume  " + Math.round(slider.getValue() * 100) + "%");
        show.run();
        slider.valueProperty().addListener((obs, was, now) -> show.run());
        // The volume is saved only when a drag finishes (valueChanging turns false), not on every
        // intermediate value.
        slider.valueChangingProperty().addListener((obs, was, now) -> {
            if (!now) KillFxCatalog.setVolume((float) slider.getValue());
        });
        // Also save on a plain click, not only when a drag ends.
        slider.setOnMouseReleased(e -> KillFxCatalog.setVolume((float) slider.getValue()));
        return new VBox(4, label, slider);
    }

    /** The colour swatches, a picker for any other colour, and a note on when the game sees it. */
    static Node colours(KillFxCatalog.KillFxType type, Consumer<AuraEffects.Settings> live) {
        VBox box = new VBox(6);
        Label head = new Label("Colour");
        head.getStyleClass().add("t-heading");
        HBox row = new HBox(6);
        // Indices 0 to RAINBOW inclusive, hence RAINBOW + 1 slots.
        Region[] swatches = new Region[AuraEffects.RAINBOW + 1];
        // Holds the stored colour value, which is either a swatch index or a value made by
        // AuraEffects.custom.
        int[] index = {KillFxCatalog.color(type.id())};
        Runnable show = () -> {
            for (int i = 0; i < swatches.length; i++) {
                // Any earlier border-color is stripped before a new one is appended, so styles do
                // not pile up; the white border marks the selected swatch.
                swatches[i].setStyle(swatches[i].getStyle().replaceAll("-fx-border-color: [^;]*;", "")
                        + "-fx-border-color: " + (i == index[0] ? "white" : "transparent") + ";");
            }
        };
        for (int i = 0; i <= AuraEffects.RAINBOW; i++) {
            final int pick = i;
            Region swatch = new Region();
            swatch.setMinSize(22, 22);
            swatch.setMaxSize(22, 22);
            // 0 is the effect's own colours, the last one is rainbow and the rest
            // come from the shared palette.
            String fill = i == AuraEffects.RAINBOW
                    ? "linear-gradient(to right, #ff4d4d, #ffd84d, #3ff0ff, #a65cff)"
                    : String.format("#%06x", i == 0
                    ? KillFxEffects.accent(type.kind(), AuraEffects.Settings.DEFAULT)
                    : AuraEffects.PALETTE[i - 1]);
            swatch.setStyle("-fx-background-color: " + fill
                    + "; -fx-background-radius: 6; -fx-border-radius: 6; -fx-border-width: 2; -fx-cursor: hand;");
            Tooltip.install(swatch, new Tooltip(i == 0 ? "Its own colours" : i == AuraEffects.RAINBOW
                    ? "Rainbow" : AuraEffects.PALETTE_NAMES[i - 1]));
            // A click saves the index, pushes the fresh settings to the live card and redraws the
            // borders.
            swatch.setOnMouseClicked(e -> {
                index[0] = pick;
                KillFxCatalog.setColor(type.id(), pick);
                live.accept(KillFxCatalog.settings(type.id()));
                show.run();
            });
            swatches[i] = swatch;
            row.getChildren().add(swatch);
        }
        ColorPicker pick = new VeloColorPicker();
        pick.getStyleClass().add("button");
        pick.setPrefWidth(110);
        pick.setTooltip(new Tooltip("Any colour"));
        // For a custom value the low 24 bits are read as RGB, for example 0xFF8800 gives rgb(255,
        // 136, 0).
        if (AuraEffects.isCustom(index[0])) {
            int rgb = index[0] & 0xFFFFFF;
            pick.setValue(Color.rgb((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
        }
        pick.setOnAction(e -> {
            Color c = pick.getValue();
            // Packs the 0 to 1 channels into 0xRRGGBB; red 1.0, green 0.5 and blue 0 give 255, 128
            // (127.5 rounded up) and 0, so 0xFF8000.
            int value = (int) Math.round(c.getRed() * 255) << 16
                    | (int) Math.round(c.getGreen() * 255) << 8
                    | (int) Math.round(c.getBlue() * 255);
            // The packed RGB is wrapped by AuraEffects.custom into the form that is stored and
            // compared.
            index[0] = AuraEffects.custom(value);
            KillFxCatalog.setColor(type.id(), index[0]);
            live.accept(KillFxCatalog.settings(type.id()));
            show.run();
        });
        row.getChildren().add(pick);
        row.setAlignment(Pos.CENTER_LEFT);
        // show reads every slot of swatches, so it can only run once the loop has filled the
        // array.
        show.run();
        Label note = new Label("Saved for the game - it picks it up the next time it starts.");
        note.getStyleClass().add("stage-hint");
        note.setWrapText(true);
        box.getChildren().addAll(head, row, note);
        return box;
    }

    /**
     * Lets the page go back and open the coins page; openCoins does nothing unless overridden.
     */
    public interface Host {
        MinecraftSession session();

        void goBack();

        default void openCoins() {}
    }
}
