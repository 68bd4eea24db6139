/*
 * Shows the "void" wing with colour 121 in flying motion on a moved and scaled Group, and puts
 * that group on a launcher screen. It then waits for a bone mesh under two transforms, for its
 * half's Affine to change over time, and for the mesh's diffuse colour to equal WingRigs.tint for
 * that wing.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.transform.Affine;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.velo.client.cosmetics.wings.WingRigs;

class Wings3DTest {
    @Test
    void aCatalogWingIsRiggedFlapsAndTakesItsColour() throws Exception {
        Stand.stub();
        WingsCatalog.refresh();
        Group root = new Group();
        // Places the model at (100, 100) and scales it 50 times along x and y.
        root.setTranslateX(100);
        root.setTranslateY(100);
        root.setScaleX(50);
        root.setScaleY(50);
        Stand.fx(() -> {
            new Wings3D(root).settings(WingsCatalog.Settings.DEFAULT.withColor(121)).motion(Wings3D.Motion.FLY).show("void");
            return null;
        });
        // The Runnable returned here is run in finally to take the screen away again.
        Runnable close = Screen.onLauncher(new Group(root));
        try {
            // a bone piece hangs under its half's transform and its bone's own
            MeshView piece = Screen.waitFor(() -> ((Group) root.getChildren().get(0)).getChildren().stream()
                    .filter(v -> v.getTransforms().size() == 2 && !v.getTransforms().get(1).isIdentity())
                    .map(MeshView.class::cast).findFirst().orElse(null));
            // the half flaps
            Affine half = (Affine) piece.getTransforms().get(0);
            // The transform's text is read on the FX thread as a snapshot. Any later difference
            // shows the flapping has changed it.
            String before = Stand.fx(half::toString);
            Screen.waitFor(() -> !half.toString().equals(before));
            int rgb = WingRigs.tint("void", 121, 0);
            // Unpacks the 0xRRGGBB int; for example, 0x336699 gives red 0x33, green 0x66 and blue
            // 0x99.
            Color tint = Color.rgb(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
            Screen.waitFor(() -> tint.equals(((PhongMaterial) piece.getMaterial()).getDiffuseColor()));
            // The tint must not be plain white, so the colour check shows the setting taking
            // effect.
            assertNotEquals(Color.WHITE, tint);
        } finally {
            close.run();
        }
    }
}
