/*
 * Shared helpers for the cosmetic pages: a per-account skin cache with a queue of callers waiting
 * on one fetch, small preview widgets, and two cloak caches. Cloak frames are decoded off the FX
 * thread through later, kept in a size-limited map guarded by its own lock, and handed back on the
 * FX thread. cardPicture turns those frames into thumbnails kept in CARDS, and showCard displays
 * them, playing animated ones on hover. The skin fields and CARDS have no locks, so skin,
 * forgetSkin and cardPicture belong on the FX thread.
 */
package net.bravovan.launcher.ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.auth.SkinFetcher;
import net.bravovan.launcher.data.CapeEntry;
import net.bravovan.launcher.data.GifFrames;
import net.bravovan.launcher.data.StoreCatalog;
import net.bravovan.launcher.data.StoreItem;

/**
 * What the cosmetic pages share: the signed-in player's skin (fetched once), the preview stage,
 * the spinner and coin, and cloak pictures - the frames for the 3D player and the cards made from
 * them.
 */
public final class CosmeticUi {
    /** The most frames read from one cloak GIF. */
    private static final int MAX_FRAMES = 240;
    private static final String COIN = "/net/bravovan/launcher/images/velo-coin.png";

    /** The skin of the account {@link #skinOf} names; touched on the FX thread only. */
    private static String skinOf;
    /**
     * Null while a fetch is running and after one has failed.
     */
    private static SkinFetcher.SkinData skin;
    /**
     * Non-null exactly while a fetch for skinOf is running. Callers for the same account join this
     * list instead of starting a second fetch.
     */
    private static List<Consumer<SkinFetcher.SkinData>> waiting;
    /** Card pictures per cache key and version. */
    private static final Map<String, List<Image>> CARDS = new HashMap<>();
    /** Decoded cloaks, the last few, keyed by what they came from. */
    private static final Map<String, List<GifFrames.Frame>> FRAMES = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<GifFrames.Frame>> eldest) {
            // With access order set, this check keeps the eight most recently used decodes, and a
            // ninth put evicts the one read least recently.
            return size() > 8;
        }
    };

    private CosmeticUi() {}

    /**
     * Hands the player's skin to {@code done} on the FX thread; null when signed out or the
     * skin can't be fetched. The skin is fetched once per account until {@link #forgetSkin}.
     */
    public static void skin(MinecraftSession session, Consumer<SkinFetcher.SkinData> done) {
        // A null session answers at once on the caller's thread, with no fetch.
        if (session == null) {
            done.accept(null);
            return;
        }
        // A finished fetch for this account is answered at once from the cache.
        if (session.uuid().equals(skinOf) && waiting == null) {
            done.accept(skin);
            return;
        }
        // A fetch for this account is already running, so this caller waits for its result.
        if (session.uuid().equals(skinOf)) {
            waiting.add(done);
            return;
        }
        // A new account takes over the cache, and its queue starts with this caller.
        skinOf = session.uuid();
        skin = null;
        List<Consumer<SkinFetcher.SkinData>> queue = new ArrayList<>(List.of(done));
        waiting = queue;
        Thread.ofVirtual().start(() -> {
            SkinFetcher.SkinData data;
            try {
                data = SkinFetcher.fetch(session);
            } catch (IOException | RuntimeException e) {
                LauncherLog.warn("Couldn't fetch the skin", e);
                data = null;
            }
            SkinFetcher.SkinData fetched = data;
            Platform.runLater(() -> {
                // Unless a newer request (another account, or a forgotten skin) owns the cache now.
                if (waiting == queue) {
                    waiting = null;
                    skin = fetched;
                    // A failed fetch is tried again next time.
                    if (fetched == null) skinOf = null;
                }
                // Every queued caller gets the result, even when a newer request has taken over
                // the cache, so no callback is dropped.
                queue.forEach(c -> c.accept(fetched));
            });
        });
    }

    /** Drops the cached skin, so the next {@link #skin} call fetches it again. */
    public static void forgetSkin() {
        skinOf = null;
        skin = null;
        // Clearing waiting makes a running fetch find waiting != queue, so its result is not
        // cached, though its callers are still answered.
        waiting = null;
    }

    /** The box a preview stands in. */
    public static StackPane stage(double w, double h) {
        StackPane stage = new StackPane();
        stage.getStyleClass().add("cape-stage");
        stage.setPrefSize(w, h);
        // A minimum of 0 lets the parent shrink the stage below its preferred size.
        stage.setMinSize(0, 0);
        return stage;
    }

    public static Node spinner(double size) {
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(size, size);
        spinner.setMaxSize(size, size);
        // Clicks pass through the spinner to whatever lies beneath it.
        spinner.setMouseTransparent(true);
        return spinner;
    }

    public static Node coinImage(double size) {
        // The image is loaded at twice the shown size and then fitted down to size.
        ImageView coin = new ImageView(UiImages.resource(COIN, size * 2, size * 2));
        coin.setFitWidth(size);
        coin.setFitHeight(size);
        coin.setSmooth(true);
        return coin;
    }

    /** Changes whenever the cloak's picture on disk changes. */
    public static String version(CapeEntry cape) {
        try {
            // The version is the modified time in milliseconds and the size in bytes, joined by a
            // dash. Any read failure gives "missing", so all unreadable files share one version.
            return Files.getLastModifiedTime(cape.bundleFile()).toMillis() + "-" + Files.size(cape.bundleFile());
        } catch (IOException e) {
            return "missing";
        }
    }

    /**
     * Fills {@code holder} with a cloak's card picture, {@code size} pixels high, rendered at
     * w x h from the frames {@code frameLoader} delivers. An animated card plays while the mouse
     * is over {@code hoverTarget}. Pictures are kept per key and version.
     */
    public static void cardPicture(StackPane holder, Node hoverTarget, String cacheKey, String version, double w, double h,
                                   double size, Consumer<Consumer<List<GifFrames.Frame>>> frameLoader, boolean animated) {
        // The size is part of the key, so one cloak shown at two sizes is cached twice. For
        // example, w 64 and h 96 add "@64.0x96.0".
        String key = cacheKey + "@" + version + "@" + w + "x" + h;
        List<Image> cached = CARDS.get(key);
        if (cached != null) {
            showCard(holder, hoverTarget, cached, size, animated);
            return;
        }
        frameLoader.accept(frames -> {
            // Null or empty frames clear the holder and cache nothing, so the next call tries
            // again.
            if (frames == null || frames.isEmpty()) {
                holder.getChildren().clear();
                return;
            }
            List<Image> pictures = new ArrayList<>();
            // A still card renders only the first frame, giving a list of one picture.
            for (GifFrames.Frame f : animated ? frames : frames.subList(0, 1)) {
                pictures.add(PlayerSkin3DView.capeThumbnail(f.image(), w, h));
            }
            CARDS.put(key, pictures);
            showCard(holder, hoverTarget, pictures, size, animated);
        });
    }

    private static void showCard(StackPane holder, Node hoverTarget, List<Image> pictures, double size, boolean animated) {
        ImageView view = new ImageView(pictures.getFirst());
        view.setFitHeight(size);
        view.setFitWidth(size);
        view.setPreserveRatio(true);
        // With smoothing off, scaling keeps hard pixel edges.
        view.setSmooth(false);
        holder.getChildren().setAll(view);
        // Still cards and single pictures get no timeline, so they never change.
        if (!animated || pictures.size() < 2) return;
        // A one-slot array holds the index, because the lambdas cannot assign a local variable.
        int[] at = {0};
        // Each picture is shown for a fixed 100 ms, so 10 per second, and the sequence wraps back
        // to 0 after the last one.
        Timeline play = new Timeline(new KeyFrame(Duration.millis(100), e -> {
            at[0] = (at[0] + 1) % pictures.size();
            view.setImage(pictures.get(at[0]));
        }));
        play.setCycleCount(Timeline.INDEFINITE);
        hoverTarget.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> play.play());
        // Leaving the target stops playback and resets the card to its first picture, so it always
        // rests on frame 0.
        hoverTarget.addEventHandler(MouseEvent.MOUSE_EXITED, e -> {
            play.stop();
            at[0] = 0;
            view.setImage(pictures.getFirst());
        });
    }

    /** The frames for a library cloak's card, on the FX thread. */
    public static void framesAsync(CapeEntry cape, Consumer<List<GifFrames.Frame>> done) {
        viewerFramesAsync(cape, done);
    }

    /** The frames for a store cloak's card, on the FX thread. */
    public static void framesAsync(StoreItem item, Consumer<List<GifFrames.Frame>> done) {
        viewerFramesAsync(item, done);
    }

    /** A library cloak as the 3D player wears it (one frame for a still cloak); null when unreadable. Blocks. */
    public static List<GifFrames.Frame> viewerFrames(CapeEntry cape) {
        // The key includes the file's version, so a changed file is decoded again.
        return cached("lib:" + cape.id() + "@" + version(cape), () -> {
            if (!cape.bundleFile().toString().endsWith(".gif")) {
                // A non-GIF file is read by ImageIO as a single frame. If ImageIO can't read it,
                // the image is null and cached treats the cloak as unreadable.
                return List.of(new GifFrames.Frame(ImageIO.read(cape.bundleFile().toFile()), 0));
            }
            try (InputStream in = Files.newInputStream(cape.bundleFile())) {
                // Decoding stops at MAX_FRAMES frames.
                return GifFrames.decode(in, MAX_FRAMES).frames();
            }
        });
    }

    public static void viewerFramesAsync(CapeEntry cape, Consumer<List<GifFrames.Frame>> done) {
        later(() -> viewerFrames(cape), done);
    }

    /** A store cloak's frames, from its GIF; null when it can't be had. */
    public static void viewerFramesAsync(StoreItem item, Consumer<List<GifFrames.Frame>> done) {
        // The key includes gifSha, so new GIF content gets a new cache entry.
        later(() -> cached("store:" + item.id() + "@" + item.gifSha(), () -> {
            try (InputStream in = StoreCatalog.openGif(item)) {
                // A missing stream becomes an IOException, so cached logs it and returns null.
                if (in == null) throw new IOException("The cloak's GIF isn't available");
                return GifFrames.decode(in, MAX_FRAMES).frames();
            }
        }), done);
    }

    private static List<GifFrames.Frame> cached(String key, Callable<List<GifFrames.Frame>> read) {
        // Reading an access-ordered map reorders it, so even the lookup holds the lock. The lock
        // is not held during decoding, so two threads may decode the same key, and the later put
        // wins.
        synchronized (FRAMES) {
            List<GifFrames.Frame> frames = FRAMES.get(key);
            if (frames != null) return frames;
        }
        try {
            List<GifFrames.Frame> frames = read.call();
            // Null, empty, or a null first image counts as unreadable, returns null and is not
            // cached.
            if (frames == null || frames.isEmpty() || frames.getFirst().image() == null) return null;
            synchronized (FRAMES) {
                FRAMES.put(key, frames);
            }
            return frames;
        } catch (Exception e) {
            LauncherLog.warn("Couldn't read the cloak " + key, e);
            return null;
        }
    }

    private static void later(java.util.function.Supplier<List<GifFrames.Frame>> read, Consumer<List<GifFrames.Frame>> done) {
        // read runs on a virtual thread, and done always runs on the FX thread, with null too.
        Thread.ofVirtual().start(() -> {
            List<GifFrames.Frame> frames = read.get();
            Platform.runLater(() -> done.accept(frames));
        });
    }
}
