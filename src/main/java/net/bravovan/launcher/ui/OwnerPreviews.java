package net.bravovan.launcher.ui;

import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;

/**
 * Previews for store items. Wings use the picture the store hosts, capes show the front face cropped
 * from the first frame of their GIF; auras and kill effects are rendered onto an image.
 */
final class OwnerPreviews {

    private OwnerPreviews() {}

    // True while the FX queue is being worked through.
    private static boolean fxDraining;

    /**
     * Both the add and the flag check run inside runLater, so the queue and flag are touched only
     * on the FX thread and need no lock. A task queued during a drain waits its turn; otherwise
     * the drain starts at once.
     */
    private static void onFxThreadSoon(Runnable task) {
        Platform.runLater(() -> {
            FX_QUEUE.add(task);
            if (!fxDraining) { fxDraining = true; drainFx(); }
        });
    }

    /**
     * Runs one task, then waits 30 ms before the next. When the queue is empty the flag is
     * cleared, so the next queued task restarts the drain.
     */
    private static void drainFx() {
        Runnable next = FX_QUEUE.poll();
        if (next == null) { fxDraining = false; return; }
        next.run();
        // Short pause before the next snapshot.
        PauseTransition gap = new PauseTransition(Duration.millis(30));
        gap.setOnFinished(e -> drainFx());
        gap.play();
    }

    /** A load-on-demand thumbnail for a catalog item, sized to {@code w}x{@code h}. */
    static StackPane thumb(JsonObject item, double w, double h) {
        String id = item.has("id") ? item.get("id").getAsString() : "";
        boolean cape = id.startsWith("cape_");
        ImageView view = new ImageView();
        view.setPreserveRatio(true);
        view.setSmooth(true);
        // The cape face is 10 wide by 16 tall, so its width is about 0.62 of its height; for h=100
        // the view is 62 wide by 92 tall.
        view.setFitWidth(cape ? h * 0.62 : w - 8);   // show the cape's drawn face, not the whole sheet
        view.setFitHeight(h - 8);
        StackPane pane = new StackPane(view);
        pane.setMinSize(w, h); pane.setPrefSize(w, h); pane.setMaxSize(w, h);
        String acc = item.has("accent") && !item.get("accent").isJsonNull() ? item.get("accent").getAsString() : "#ff4d4d";
        // Appending "66" gives the accent an alpha byte, which works only when the accent is a
        // six-digit #rrggbb colour.
        pane.setStyle("-fx-background-radius: 10; -fx-background-color: "
                + "radial-gradient(center 50% 60%, radius 70%, " + acc + "66 0%, #16161d00 100%), #17171d;");
        load(item, id, w, h, view::setImage);
        return pane;
    }

    /** A thumbnail for an item known only by its id. */
    static StackPane placeholder(String id, double w, double h) {
        JsonObject item = new JsonObject(); item.addProperty("id", id);
        return thumb(item, w, h);
    }

    // ---- loading ----

    private static void load(JsonObject item, String id, double w, double h, Consumer<Image> sink) {
        // The cache is in access order, so even get reorders it; every access takes the lock.
        Image cached; synchronized (CACHE) { cached = CACHE.get(id); }
        if (cached != null) { sink.accept(cached); return; }

        // Authored styles: render the effect onto an image.
        if (id.startsWith("aura_")) {
            AuraEffects.Kind k = AuraEffects.kind(id.substring("aura_".length()));
            // The snapshot has to run on the FX thread. An unknown kind returns with no image and
            // nothing cached, leaving the thumbnail empty.
            if (k != null) onFxThreadSoon(() -> { Image img = AuraFx.snapshot(k, w, h); remember(id, img); sink.accept(img); });
            return;
        }
        if (id.startsWith("killfx_")) {
            KillFxEffects.Kind k = KillFxEffects.kind(id.substring("killfx_".length()));
            if (k != null) onFxThreadSoon(() -> { Image img = AuraFx.killFxSnapshot(k, AuraEffects.Settings.DEFAULT, w, h); remember(id, img); sink.accept(img); });
            return;
        }

        // Wings/capes: the sha of the file to fetch the real preview from.
        JsonObject files = item.has("files") && item.get("files").isJsonObject() ? item.getAsJsonObject("files") : null;
        String sha = null;
        if (files != null) {
            // Capes are cropped from their GIF; other items use the hosted preview file.
            String key = id.startsWith("cape_") ? "gif" : "preview";
            if (files.has(key) && !files.get(key).isJsonNull()) sha = files.get(key).getAsString();
        }
        if (sha == null) {
            // No store file: fall back to the bundled wing's preview.
            Optional<WingsCatalog.WingType> local =
                    WingsCatalog.all().stream().filter(t -> t.itemId().equals(id)).findFirst();
            // With no bundled match the thumbnail stays empty. A failed or missing preview is not
            // cached, so a later thumbnail tries again.
            local.ifPresent(wt -> CompletableFuture
                    .supplyAsync(() -> { try (InputStream in = WingsCatalog.openPreview(wt.id())) {
                        return in == null ? null : new Image(in, (w - 8) * 2, (h - 8) * 2, true, true);
                    } catch (Exception e) { return null; } }, DECODER)
                    .thenAccept(img -> { if (img != null) Platform.runLater(() -> { remember(id, img); sink.accept(img); }); }));
            return;
        }
        String s = sha; boolean cape = id.startsWith("cape_");
        // Decoding runs on the decoder threads. Caching and handing the image to the view happen
        // on the FX thread, and a null result is dropped.
        CompletableFuture
                .supplyAsync(() -> cape ? capeFace(s, h) : wingsPicture(s, w, h), DECODER)
                .thenAccept(img -> { if (img != null) Platform.runLater(() -> { remember(id, img); sink.accept(img); }); });
    }

    private static void remember(String id, Image img) { synchronized (CACHE) { CACHE.put(id, img); } }

    /** A wings sheet is one pose -- show it as the picture the user uploaded, nothing more. */
    private static Image wingsPicture(String sha, double w, double h) {
        try (InputStream in = WingsCatalog.openFile(sha)) {
            // Decoded at twice the shown size for a sharp result.
            return new Image(in, w * 2, h * 2, true, true);
        } catch (Exception e) { return null; }
    }

    /** Crops the front face out of a cape GIF's first frame. */
    private static Image capeFace(String sha, double h) {
        try (InputStream in = WingsCatalog.openFile(sha);
             ImageInputStream ciis = ImageIO.createImageInputStream(in)) {
            // If no GIF reader is installed, next() throws and the catch returns null. Any read or
            // crop failure does the same.
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ciis, true);
            BufferedImage frame = reader.read(0);
            reader.dispose();
            // The front face is the box at x=1,y=1, 10px wide and 16 tall, on a 64px-wide sheet.
            int scale = Math.max(1, frame.getWidth() / 64);
            BufferedImage face = frame.getSubimage(1 * scale, 1 * scale, 10 * scale, 16 * scale);
            // A whole-number zoom keeps the pixel art even. For h=100 and a 32-tall face, 200/32 =
            // 6.25 rounds to 6, giving a 120x192 image.
            int z = Math.max(1, (int) Math.round((h * 2) / face.getHeight())); // integer zoom
            BufferedImage scaled = new BufferedImage(face.getWidth() * z, face.getHeight() * z, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(face, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            g.dispose();
            return SwingFXUtils.toFXImage(scaled, null);
        } catch (Exception e) { return null; }
    }

    // ---- cache (LRU, bounded) + decoder threads ----

    private static final int MAX_CACHED = 96;
    /**
     * Access order plus removeEldestEntry makes this an LRU cache. After a put grows it past 96
     * entries, the least recently used entry is dropped.
     */
    private static final Map<String, Image> CACHE = new LinkedHashMap<String, Image>(128, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) { return size() > MAX_CACHED; }
    };
    /**
     * Two daemon threads at low priority, so decoding never keeps the JVM alive and yields to the
     * UI.
     */
    private static final ExecutorService DECODER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "velo-owner-previews"); t.setDaemon(true); t.setPriority(2); return t;
    });
    /** Authored-FX snapshots run one by one on the FX thread, with a short pause between items. */
    private static final ArrayDeque<Runnable> FX_QUEUE = new ArrayDeque<>();

}
