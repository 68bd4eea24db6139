package net.bravovan.launcher.ui;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.auth.SkinFetcher;
import net.bravovan.launcher.data.AuraCatalog;
import net.bravovan.launcher.data.CapeLibrary;
import net.bravovan.launcher.data.GifFrames;
import net.bravovan.launcher.data.StoreCatalog;
import net.bravovan.launcher.data.StoreItem;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;

/**
 * Builds the {@link PlayerSkin3DView} viewer dressed in the user's equipped cosmetics.
 *
 * <p>That means looking up the equipped cloak ({@link CapeLibrary#equippedCapeId}) along with
 * the equipped wings and aura, and passing them into the viewer.</p>
 */
public final class DressedPlayer {

    private DressedPlayer() {
    }

    /** The user's equipped cloak as animated frames (null = none equipped). */
    private static List<GifFrames.Frame> equippedCapeFrames() {
        try {
            // Any failure reading the equipped id or the cloak list ends as null, the same as "no
            // cloak", so callers always get to build a viewer.
            return CapeLibrary.equippedCapeId()
                    .flatMap(id -> CapeLibrary.listAll().stream().filter(c -> c.id().equals(id)).findFirst())
                    .map(CosmeticUi::viewerFrames)
                    .orElse(null);
        } catch (RuntimeException e) {
            LauncherLog.warn("Could not read the equipped cloak", e);
            return null;
        }
    }

    /**
     * Fetches the cloak off-thread and hands the finished viewer to {@code onReady} on the FX
     * thread.
     */
    public static void build(SkinFetcher.SkinData skin, boolean interactive, double yaw, java.util.function.Consumer<Node> onReady) {
        // exceptionally turns a failed fetch into null frames, so thenAccept still runs and
        // onReady is always called on the FX thread, possibly with null.
        java.util.concurrent.CompletableFuture
                .supplyAsync(DressedPlayer::equippedCapeFrames, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor())
                .exceptionally(e -> null)
                .thenAccept(frames -> Platform.runLater(() -> onReady.accept(create(skin, frames, interactive, yaw))));
    }

    /**
     * The viewer for {@code skin} with the given equipped cloak — falling back to the plain skin
     * when the dressed viewer cannot be built. {@code yaw0} is the viewer's starting angle.
     */
    public static Node create(SkinFetcher.SkinData skin, List<GifFrames.Frame> frames, boolean interactive, double yaw0) {
        // With no skin there is nothing to show; onReady then receives null.
        if (skin == null) return null;
        // An empty frame list counts as no cloak, the same as null.
        List<GifFrames.Frame> cape = (frames == null || frames.isEmpty()) ? null : frames;
        // The equipped wings and aura ride along too. An unknown wings id is treated as "none".
        String wings = null;
        String aura = null;
        try {
            wings = WingsCatalog.equipped();
            if (wings != null && WingsCatalog.byId(wings).isEmpty()) wings = null;
            aura = AuraCatalog.equipped();
        } catch (RuntimeException e) {
            LauncherLog.warn("Could not read the equipped cosmetics", e);
        }
        // wings is reassigned above, so the lambda needs this effectively final copy.
        final String equippedWings = wings;
        // Whether the player wears any cosmetic at all.
        boolean dressed = cape != null || wings != null || aura != null;
        try {
            Node viewer = PlayerSkin3DView.createViewer(skin.pngBytes(), skin.slim(), cape, interactive, yaw0, dressed,
                    equippedWings == null ? null : model -> {
                        Wings3D w = new Wings3D(model);
                        w.settings(WingsCatalog.settings(equippedWings));
                        w.show(equippedWings);
                    });
            // The aura is attached as an overlay on the viewer.
            if (viewer != null && aura != null) {
                // Effectively final copy for the supplier; the settings are read once here, not on
                // each supplier call.
                String activeAura = aura;
                AuraEffects.Settings auraSettings = AuraCatalog.settings(activeAura);
                AuraFx.attach(viewer, () -> new AuraFx.Shown(activeAura, auraSettings));
            }
            // A null dressed viewer falls through to the plain attempt below, as does an
            // exception.
            if (viewer != null) return viewer;
        } catch (RuntimeException e) {
            // Drop the cosmetics and keep the player.
            LauncherLog.warn("Could not render the 3D player with cosmetics - showing the plain skin", e);
        }
        // Plain attempt: no cloak, no wings, not dressed, no aura. If this also fails the result
        // is null.
        try {
            return PlayerSkin3DView.createViewer(skin.pngBytes(), skin.slim(), null, interactive, yaw0, false, null);
        } catch (RuntimeException e) {
            LauncherLog.warn("Could not render the 3D player", e);
            return null;
        }
    }

    /**
     * Warms the equipped wings and fetches the cloak off-thread, then hands the idle viewer to
     * {@code onReady} on the FX thread.
     */
    public static void buildIdle(SkinFetcher.SkinData skin, java.util.function.Consumer<Node> onReady) {
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> {
                    try {
                        // Only an id the catalogue still carries gets warmed.
                        String wings = WingsCatalog.equipped();
                        // Passes null when no wings are equipped or the id is unknown, so only a
                        // catalogue id is warmed.
                        Wings3D.warm(wings != null && WingsCatalog.byId(wings).isPresent() ? wings : null);
                    } catch (RuntimeException ignored) {
                        // Warming is optional; the viewer is built either way.
                    }
                    // Runs after warming on the same virtual thread, so the viewer is built after
                    // the wings are warm.
                    return equippedCapeFrames();
                }, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor())
                .exceptionally(e -> null)
                .thenAccept(frames -> Platform.runLater(() -> onReady.accept(createIdle(skin, frames))));
    }

    /** An idle viewer for another player, dressed in the given cape, wings and aura ids. */
    public static void buildOther(SkinFetcher.SkinData skin, String capeId, String wingsId, String auraId,
                                  java.util.function.Consumer<Node> onReady) {
        // Only an id we recognise is honoured.
        final String wings = wingsId != null && WingsCatalog.byId(wingsId).isPresent() ? wingsId : null;
        final String aura = auraId != null && AuraCatalog.byId(auraId).isPresent() ? auraId : null;
        // An unknown cape id is treated as no cape.
        final StoreItem item = capeId == null ? null : StoreCatalog.byId(capeId).orElse(null);
        // Warming runs off the FX thread; exceptionally swallows any failure so the viewer is
        // still built.
        java.util.concurrent.CompletableFuture.runAsync(() -> { if (wings != null) Wings3D.warm(wings); },
                        java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor())
                .exceptionally(e -> null)
                .thenRun(() -> Platform.runLater(() -> {
                    if (item == null) {
                        onReady.accept(createOther(skin, null, wings, aura));
                    } else {
                        // The frames arrive through a callback, so onReady is called later here
                        // than on the no-cape path.
                        CosmeticUi.viewerFramesAsync(item, frames -> onReady.accept(createOther(skin, frames, wings, aura)));
                    }
                }));
    }

    private static Node createOther(SkinFetcher.SkinData skin, List<GifFrames.Frame> frames,
                                    String wings, String aura) {
        if (skin == null) return null;
        try {
            Node viewer = PlayerSkin3DView.createIdleViewer(skin.pngBytes(), skin.slim(),
                    (frames == null || frames.isEmpty()) ? null : frames,
                    wings == null ? null : model -> {
                        Wings3D w = new Wings3D(model);
                        // Another player's wings use default settings, not the local user's saved
                        // ones.
                        w.settings(WingsCatalog.Settings.DEFAULT);
                        w.show(wings);
                    });
            // Another player's aura shows at its default settings.
            if (viewer != null && aura != null) {
                AuraFx.attach(viewer, () -> new AuraFx.Shown(aura, AuraEffects.Settings.DEFAULT));
            }
            return viewer;
        } catch (RuntimeException e) {
            LauncherLog.warn("Could not render a party member's look - showing the plain player", e);
            // This plain fallback is outside any try, so an exception here reaches the caller.
            return PlayerSkin3DView.createIdleViewer(skin.pngBytes(), skin.slim(), null, null);
        }
    }

    private static Node createIdle(SkinFetcher.SkinData skin, List<GifFrames.Frame> frames) {
        if (skin == null) return null;
        List<GifFrames.Frame> cape = (frames == null || frames.isEmpty()) ? null : frames;
        String wings = null;
        String aura = null;
        try {
            wings = WingsCatalog.equipped();
            // A wings id we do not carry is no wings at all.
            if (wings != null && WingsCatalog.byId(wings).isEmpty()) wings = null;
            aura = AuraCatalog.equipped();
        } catch (RuntimeException e) {
            LauncherLog.warn("Could not read the equipped cosmetics", e);
        }
        // Building the viewer may throw; fall back to the regular viewer then.
        try {
            // Effectively final copy for the lambda, since wings may be reassigned above.
            final String equippedWings = wings;
            Node viewer = PlayerSkin3DView.createIdleViewer(skin.pngBytes(), skin.slim(), cape,
                    equippedWings == null ? null : model -> {
                        Wings3D w = new Wings3D(model);
                        w.settings(WingsCatalog.settings(equippedWings));
                        w.show(equippedWings);
                    });
            // Laid over the viewer, as in create().
            if (viewer != null && aura != null) {
                String activeAura = aura;
                AuraEffects.Settings auraSettings = AuraCatalog.settings(activeAura);
                AuraFx.attach(viewer, () -> new AuraFx.Shown(activeAura, auraSettings));
            }
            return viewer;
        } catch (RuntimeException e) {
            LauncherLog.warn("Could not render the idle player - showing the plain one", e);
            // Falls back to the interactive viewer at yaw 20, which drops to the plain skin if
            // needed.
            return create(skin, frames, true, 20);
        }
    }
}
