/*
 * Builds the wings item page, starting with a still preview that is replaced by the 3D wings
 * showcase if the skin callback delivers a skin. The motion chips and the viewer callback share
 * one-element arrays, so a motion chosen before or after loading reaches the viewer. Price,
 * ownership, equip and buy actions are passed to ItemPage along with the stage and chip bar.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.StoreOwnership;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.launcher.social.StoreApi;

/** The wings item page: a still preview, swapped for the animated 3D wings
 *  on the player's skin once it loads, plus motion chips. */
public final class WingDetailView {
    /**
     * openCoins defaults to doing nothing, so hosts without a coins screen need not implement it.
     */
    public interface Host {
        MinecraftSession session();
        void goBack();
        default void openCoins() {}
    }

    private WingDetailView() {}

    public static Node build(Host host, WingsCatalog.WingType type) {
        StackPane stage = new StackPane();
        stage.setMinSize(320, 380);
        ImageView still = new ImageView(UiImages.wingPreview(type.id()));
        still.setFitHeight(360);
        still.setPreserveRatio(true);
        stage.getChildren().add(still);

        // One-element arrays let the lambdas share mutable state; wings stays null until the
        // showcase callback supplies the viewer, so chip clicks before that only record the
        // motion.
        Wings3D[] wings = new Wings3D[1];
        Wings3D.Motion[] motion = {Wings3D.Motion.FLY};
        CosmeticUi.skin(host.session(), skin -> {
            // A null skin leaves the still image in place.
            Node viewer = skin == null ? null
                    : PlayerSkin3DView.createWingsShowcase(skin.pngBytes(), skin.slim(), w -> {
                // Applies the motion picked so far, so a chip chosen before loading still takes
                // effect.
                wings[0] = w.motion(motion[0]);
                w.show(type.id());
            });
            if (viewer != null) stage.getChildren().setAll(viewer);
        });

        HBox motions = new HBox(2);
        motions.getStyleClass().add("segment-bar");
        motions.setAlignment(Pos.CENTER);
        motions.setMaxWidth(Double.NEGATIVE_INFINITY);
        List<Button> chips = new ArrayList<>();
        for (Wings3D.Motion m : Wings3D.Motion.values()) {
            // Title-cases the enum name, e.g. FLY becomes "Fly".
            Button chip = new Button(m.name().charAt(0) + m.name().substring(1).toLowerCase(Locale.ROOT));
            chip.getStyleClass().setAll("button", "segmented-button");
            if (m == motion[0]) chip.getStyleClass().add("segmented-button-active");
            chip.setOnAction(e -> {
                motion[0] = m;
                // Clears the active style from every chip, then marks this one, so only one chip
                // stays highlighted.
                for (Button other : chips)
                    other.getStyleClass().remove("segmented-button-active");
                chip.getStyleClass().add("segmented-button-active");
                if (wings[0] != null) wings[0].motion(m);
            });
            chips.add(chip);
            motions.getChildren().add(chip);
        }

        // The catalog price is passed to StoreApi.price, and the result feeds both the rarity
        // badge and the purchase.
        int price = StoreApi.price(type.itemId(), type.price());
        // Gives "Wings" alone when the collection lookup is empty, otherwise "Wings  ·  " plus the
        // collection name.
        String crumb = "Wings" + WingsCatalog.collection(type.collection())
                .map(c -> "  ·  " + c.name()).orElse("");
        // Any style other than the three listed gets the feather text.
        String feel = switch (type.style()) {
            case "bat" -> "Leathery, snappy wingbeats";
            case "crystal" -> "Stiff, slow and heavy wingbeats";
            case "tentacle" -> "Writhing tentacles that curl and whip one by one";
            default -> "Soft, flowing feathers";
        };
        List<String> bullets = java.util.List.of(
                feel + ", animated with how you move",
                "Seen by every Velo Client player",
                "Size, height, spread and flap speed adjustable in-game");
        ItemPage.Purchase purchase = new ItemPage.Purchase(type.itemId(), price,
                () -> StoreOwnership.owns(type.itemId()),
                () -> type.id().equals(WingsCatalog.equipped()),
                () -> WingsCatalog.equip(type.id()),
                () -> WingsCatalog.equip(null),
                () -> {
                    // Returns null on a successful buy and the store error's message on failure.
                    try {
                        StoreApi.buy(type.itemId());
                        return null;
                    } catch (StoreApi.StoreError e) {
                        return e.getMessage();
                    }
                },
                "wings", type.inStore());
        // A null session means there is no skin to show, so the hint asks the player to sign in.
        return ItemPage.build(host::goBack, host::openCoins, stage, motions,
                host.session() == null ? "Sign in to see them on your own skin"
                        : "Drag to rotate  ·  scroll to zoom",
                type.accent(), crumb,
                StoreTiles.Rarity.of(type.itemId(), price), type.name(), type.description(),
                bullets, null, purchase);
    }
}
