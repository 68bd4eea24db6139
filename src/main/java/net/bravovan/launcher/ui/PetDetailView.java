package net.bravovan.launcher.ui;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.PetsSetting;
import net.bravovan.launcher.social.StoreApi;

/** Pet detail page — the spritesheet plays large on the stage; the page layout and
 *  purchase flow come from ItemPage, this class only supplies the content. */
public final class PetDetailView {

    public interface Host {
        MinecraftSession session();
        void goBack();

        /** Opens where coins can be bought. Default no-op for hosts without a shop. */
        default void openCoins() {}
    }

    /**
     * Static builder only; never instantiated.
     */
    private PetDetailView() {}

    public static Node build(Host host, PetsSetting.StorePet pet) {
        // ── the stage: dark, with the sheet playing on it (nothing else competes for the eye)
        StackPane stage = CosmeticUi.stage(420, 480);
        stage.getChildren().add(new PetSheetView(pet, 400, true));

        // ── the one decision (buy / equip / unequip)
        String id = pet.pet().id();
        // The same value drives both the purchase and the rarity tier shown below.
        int price = StoreApi.price(pet.itemId(), pet.price());
        // The owned/equipped checks are suppliers that read PetsSetting on every call, so they
        // reflect a purchase or an equip made on this page.
        ItemPage.Purchase purchase = new ItemPage.Purchase(
                pet.itemId(), price,
                () -> PetsSetting.owns(id),
                () -> id.equals(PetsSetting.equipped()),
                () -> PetsSetting.equip(id),
                () -> PetsSetting.equip(null),
                () -> {
                    // Returns null on success or the store's message on a StoreError. Any other
                    // exception propagates.
                    try {
                        StoreApi.buy(pet.itemId());
                        return null;
                    } catch (StoreApi.StoreError error) {
                        return error.getMessage();
                    }
                }, "pet", pet.inStore());

        return ItemPage.build(host::goBack, host::openCoins,
                stage, null,
                "Follows you in every game", pet.pet().accent(), "Pets",
                StoreTiles.Rarity.of(pet.itemId(), price),
                pet.pet().name(), pet.description(),
                List.of(
                        "Walks and flies with you, does tricks when you stand still",
                        "Rides on your shoulder, celebrates your kills",
                        "Every Velo player around you sees it"),
                null,
                purchase);
    }
}
