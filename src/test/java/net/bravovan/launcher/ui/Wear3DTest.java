/*
 * Compares Wear3D.texture for the Shades wear with tint 0 against the texture tinted with the
 * first preset colour, pixel by pixel. One texel must change and its neighbour must not.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javafx.scene.image.Image;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.data.WearCatalog;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.velo.client.cosmetics.wear.WearTint;

class Wear3DTest {
    @Test
    void aPresetRecoloursTheTextureThroughItsMask() throws Exception {
        Stand.stub();
        WingsCatalog.refresh();
        // orElseThrow fails the test at once if the refreshed catalog has no Shades entry.
        WearCatalog.WearType shades = WearCatalog.all().stream().filter(w -> w.name().equals("Shades")).findFirst().orElseThrow();
        // The tint-0 texture is the baseline both pixel checks compare against.
        Image own = Stand.fx(() -> Wear3D.texture(shades, 0));
        Image tinted = Stand.fx(() -> Wear3D.texture(shades, WearTint.ofRgb(WearTint.PRESETS[0])));
        // the glass under the white mask takes the colour, the frame keeps its own
        assertNotEquals(own.getPixelReader().getArgb(0, 0), tinted.getPixelReader().getArgb(0, 0));
        assertEquals(own.getPixelReader().getArgb(1, 0), tinted.getPixelReader().getArgb(1, 0));
    }
}
