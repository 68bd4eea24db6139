/*
 * Supplies the skins screen with background work and a kept skin's pictures. run hands a task to a
 * virtual thread and delivers either its result or a short error message back on the FX thread.
 * viewer and front both read the skin's file through pngBytes, then pass the bytes and the slim
 * flag on to the 3D viewer or the flat renderer, giving null when the file can't be read.
 */
package net.bravovan.launcher.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.SkinLibrary;

/** The locker's skins: background work with its answer on the FX thread, and a kept skin's pictures. */
public final class SkinsSection {

    private SkinsSection() {}

    /** Runs {@code task} off the FX thread; its result or its error message comes back on it. */
    public static <T> void run(Callable<T> task, Consumer<T> onDone, Consumer<String> onError) {
        Thread.ofVirtual().start(() -> {
            try {
                T result = task.call();
                Platform.runLater(() -> onDone.accept(result));
            } catch (Exception e) {
                LauncherLog.warn("Skin task failed", e);
                // A null or blank message is replaced by the exception's simple class name, so
                // onError always gets some text.
                String message = e.getMessage() == null || e.getMessage().isBlank() ? e.getClass().getSimpleName() : e.getMessage();
                Platform.runLater(() -> onError.accept(message));
            }
        });
    }

    /** The kept skin on the 3D player, turned a little; null when it can't be shown. */
    public static Node viewer(SkinLibrary.Skin skin) {
        byte[] png = pngBytes(skin);
        return png == null ? null : PlayerSkin3DView.createViewer(png, skin.slim(), null, true, 25, false);
    }

    /** The skin's PNG, or null when it can't be read. */
    public static byte[] pngBytes(SkinLibrary.Skin skin) {
        try {
            return Files.readAllBytes(skin.file());
        } catch (IOException e) {
            // Any read failure becomes null, so callers check for null instead of catching.
            return null;
        }
    }

    /** The skin seen flat from the front, 48 x 96; null when it can't be read. */
    public static Image front(SkinLibrary.Skin skin) {
        byte[] png = pngBytes(skin);
        return png == null ? null : FlatSkin.render(png, skin.slim(), false, 3);
    }
}
