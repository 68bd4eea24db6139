package net.bravovan.launcher.ui;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.EmoteCatalog;
import net.bravovan.launcher.social.StoreApi;

/**
 * An emote's detail page — the shared {@link ItemPage} chrome around its own stage.
 *
 * <p>{@link EmoteFigureFx} shows the emote on a canvas; once the user's skin is in hand, a
 * {@link PlayerSkin3DView#createEmoteViewer} animates the user's own skin through the same
 * frames and replaces it.</p>
 */
public final class EmoteDetailView {

    /** What the page needs from its host. */
    public interface Host {
        MinecraftSession session();

        /** Back to the previous page. */
        void goBack();

        /** Opens the coins view; does nothing by default. */
        default void openCoins() {
        }
    }

    private EmoteDetailView() {
    }

    /**
     * The stage — the player's own skin playing {@code type} — for anywhere an emote is
     * previewed as moving rather than as art.
     */
    static javafx.scene.Node stage(MinecraftSession session, EmoteCatalog.EmoteType type,
                                   double w, double h) {
        StackPane stage = CosmeticUi.stage(w, h);
        stage.getStyleClass().add("showcase-stage");
        // The canvas figure is the instant answer; the 3D view replaces it once the skin
        // is in hand.
        stage.getChildren().add(EmoteFigureFx.create(type, w - 40, h - 40));

        // The holder lets the load callback swap the animation. The viewer reads it through the
        // supplier, so it picks up the loaded one.
        final EmoteCatalog.Animation[] animation = {EmoteCatalog.ready(type)};
        EmoteCatalog.load(type, a -> animation[0] = a);
        CosmeticUi.skin(session, skin -> {
            javafx.scene.Node viewer = skin == null ? null
                    : PlayerSkin3DView.createEmoteViewer(skin.pngBytes(), skin.slim(), () -> animation[0]);
            // With no skin or no viewer the canvas figure stays. setAll replaces the figure rather
            // than stacking on it.
            if (viewer != null) Platform.runLater(() -> stage.getChildren().setAll(viewer));
        });
        return stage;
    }

    public static Node build(Host host, EmoteCatalog.EmoteType type) {
        Node stage = stage(host.session(), type, 420, 480);
        // Drop the stage's card styling so it sits transparently in the page.
        if (stage instanceof Region region) {
            // Removes showcase-stage, which stage() added, along with cape-stage.
            region.getStyleClass().removeAll("cape-stage", "showcase-stage");
            region.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        }

        int price = StoreApi.price(type.itemId(), type.price());
        ItemPage.Purchase purchase = new ItemPage.Purchase(type.itemId(), price,
                () -> EmoteCatalog.owns(type.id()),
                () -> EmoteCatalog.slotOf(type.id()) >= 0,
                () -> EmoteCatalog.placeOnWheel(type.id()),
                () -> {
                    // A negative slot means the emote is not on the wheel, so nothing is cleared.
                    int slot = EmoteCatalog.slotOf(type.id());
                    if (slot >= 0) EmoteCatalog.setSlot(slot, null);
                },
                () -> {
                    try {
                        StoreApi.buy(type.itemId());
                        // Put the bought emote on the wheel straight away.
                        EmoteCatalog.placeOnWheel(type.id());
                        // null means success; on failure the store error's message is returned
                        // instead.
                        return null;
                    } catch (StoreApi.StoreError e) {
                        return e.getMessage();
                    }
                },
                "emote", type.inStore());

        return ItemPage.build(host::goBack, host::openCoins, stage, null,
                host.session() == null
                        ? "Sign in to see it on your own skin"
                        : "Drag to rotate  \u00b7  scroll to zoom",
                type.accent(), "Emotes", StoreTiles.Rarity.of(type.itemId(), price),
                type.name(), type.description(),
                List.of("Hold B in game for your emote wheel",
                        "Its own particles and sounds",
                        "Seen by every Velo Client player"),
                null, purchase);
    }
}
