/*
 * Starts the JavaFX toolkit and renders preview frames to PNG files. For each aura id it renders
 * the full, back and front layers. Kill effects are rendered after that. Each effect is rendered
 * on the FX thread while the main thread waits on a latch, so only one effect is in progress at a
 * time. The first error stops the run and is rethrown from main.
 */
package net.bravovan.launcher.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import net.bravovan.launcher.data.KillFxCatalog;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;

/**
 * Renders every aura and kill effect to numbered PNG sequences, one directory
 * each.
 *
 * <pre>AuraPreviewExport &lt;outDir&gt; [size] [frames] [onlyIds]</pre>
 */
public final class AuraPreviewExport {

    private AuraPreviewExport() {}

    /**
     * Arguments fall back to "build/aura-previews", 360 pixels square and 96 frames; a non-numeric
     * size or frame count fails in parseInt before the toolkit starts.
     */
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args.length > 0 ? args[0] : "build/aura-previews");
        int size = args.length > 1 ? Integer.parseInt(args[1]) : 360;
        int frames = args.length > 2 ? Integer.parseInt(args[2]) : 96;
        int fps = 24;

        CountDownLatch started = new CountDownLatch(1);
        // The latch is released from the startup callback, so the runLater calls below only run
        // once the toolkit is ready.
        Platform.startup(started::countDown);
        started.await();

        String[] ids = { "orbit", "ember", "frost", "void", "storm", "matrix", "inferno",
                "bloom", "heartbeat", "aurora", "hologram", "festive", "seraph", "sakura",
                "galaxy", "crystal", "soul", "butterfly", "bass", "firework", "dragon",
                "ribbon", "raincloud", "koi", "blades", "lantern", "chrono", "pyjama",
                "lucky" };
        // The fourth argument is a comma-separated allow-list. The built-in order is kept, and
        // unknown names are dropped. For example, "koi,ember,nope" renders ember and then koi.
        if (args.length > 3) {
            List<String> only = List.of(args[3].split(","));
            ids = Arrays.stream(ids).filter(only::contains).toArray(String[]::new);
        }

        for (String id : ids) {
            CountDownLatch done = new CountDownLatch(1);
            // A one-slot array lets the FX-thread lambda hand its exception back to the main
            // thread.
            Exception[] failure = new Exception[1];
            Platform.runLater(() -> {
                try {
                    // Each layer (full, back, front) goes to its own folder.
                    String[] names = { id, id + "-back", id + "-front" };
                    for (int layer = 0; layer < 3; layer++) {
                        List<WritableImage> images = AuraFx.previewFrames(
                                AuraEffects.kind(id),
                                size, size, frames, fps, layer);
                        Path dir = Files.createDirectories(out.resolve(names[layer]));
                        for (int i = 0; i < images.size(); i++) {
                            // With %04d, frame 7 becomes 0007.png, so sorting by name matches
                            // frame order for up to 10000 frames.
                            ImageIO.write(SwingFXUtils.fromFXImage(images.get(i), null), "png",
                                    dir.resolve(String.format("%04d.png", i)).toFile());
                        }
                    }
                } catch (Exception e) {
                    failure[0] = e;
                } finally {
                    done.countDown();
                }
            });
            // Blocking here keeps the main thread from printing progress or starting the next id
            // before this one's files are written.
            done.await();
            if (failure[0] != null) {
                // The toolkit is shut down before the rethrow so the error ends the run.
                Platform.exit();
                throw failure[0];
            }
            System.out.println("aura " + id + ": " + frames + " frames");
        }
        // ...and kill effects, each into its own "killfx-" directory.
        List<String> killIds = KillFxCatalog.IDS;
        if (args.length > 3) {
            List<String> only = List.of(args[3].split(","));
            killIds = killIds.stream().filter(only::contains).toList();
        }
        for (String id : killIds) {
            CountDownLatch done = new CountDownLatch(1);
            Exception[] failure = new Exception[1];
            Platform.runLater(() -> {
                try {
                    // Kill effects take no frame count from the arguments; killFxFrames decides
                    // how many frames there are.
                    List<WritableImage> images = AuraFx.killFxFrames(
                            KillFxEffects.kind(id),
                            size, size, fps);
                    Path dir = Files.createDirectories(out.resolve("killfx-" + id));
                    for (int i = 0; i < images.size(); i++) {
                        ImageIO.write(SwingFXUtils.fromFXImage(images.get(i), null), "png",
                                dir.resolve(String.format("%04d.png", i)).toFile());
                    }
                } catch (Exception e) {
                    failure[0] = e;
                } finally {
                    done.countDown();
                }
            });
            done.await();
            if (failure[0] != null) {
                Platform.exit();
                throw failure[0];
            }
            System.out.println("kill effect " + id);
        }
        // Shuts down the JavaFX runtime that Platform.startup began once every export has
        // finished.
        Platform.exit();
    }
}
