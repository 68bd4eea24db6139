/*
 * Checks that a name tag built with a saved pulsing red-and-blue name style changes over time and
 * draws in those colours. The style is saved, the tag is built on the FX thread and laid over the
 * launcher window, and then snapshots of the name are compared until one differs.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.data.NameStyleSetting;
import net.bravovan.velo.client.namestyle.NameStyle;

class NameTagTest {
    @Test
    void theTagDrawsTheStyleInItsColoursOverTime() throws Exception {
        // The style is saved before the tag is built, and the assertions below expect the tag to
        // draw in these two colours.
        NameStyleSetting.save(NameStyle.defaults().withEffect(NameStyle.Effect.PULSE)
                .withColors(new int[] {0xFF2020, 0x2020FF}), true);
        javafx.scene.layout.HBox tag = (javafx.scene.layout.HBox) Stand.fx(() -> NameTag.create("Builder", true));
        Runnable close = Screen.onLauncher(new StackPane(tag));
        try {
            // Child 1 of the tag's HBox is taken to be the name, so this cast fails if the tag's
            // children are reordered.
            NamePreview name = (NamePreview) tag.getChildren().get(1);
            Thread.sleep(200);
            int[] first = Stand.fx(() -> pixels(name));
            int[] later = Screen.waitFor(() -> {
                int[] now = pixels(name);
                // Returning null keeps waitFor polling until a snapshot differs from the first
                // one, or until it gives up after 20 s.
                return Arrays.equals(now, first) ? null : now;
            });
            assertFalse(Arrays.equals(first, later));
            // the letters are in the style's red or blue, not the plain tag's white
            assertTrue(Arrays.stream(first).anyMatch(p -> Math.abs((p >> 16 & 0xFF) - (p & 0xFF)) > 80));
        } finally {
            close.run();
        }
    }

    private static int[] pixels(Node node) {
        // A snapshot must be taken on the FX thread, so pixels is only called through Stand.fx or
        // waitFor.
        WritableImage shot = node.snapshot(null, null);
        int w = (int) shot.getWidth(), h = (int) shot.getHeight();
        int[] out = new int[w * h];
        shot.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), out, 0, w);
        return out;
    }
}
