/*
 * Exercises the 3D player viewer. Picture and GIF cloaks that are equipped appear on a dressed
 * player, old 64x32 skins get their left limbs from their right ones, images that are not skins
 * and the velo.no3d property give no viewer, and a cloak thumbnail is cropped to the cloak's
 * outside. The helpers build PNG skins, framed pictures and GIFs in memory. They read colours back
 * by looking up meshes in the viewer's SubScene and taking their diffuse maps, which has to be
 * done on the FX thread.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SubScene;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.SkinFetcher;
import net.bravovan.launcher.data.CapeEntry;
import net.bravovan.launcher.data.CapeLibrary;
import net.bravovan.launcher.data.CapePhysicsPresetData;
import net.bravovan.launcher.data.GifFrames;
import net.bravovan.velo.client.cosmetics.capeart.CapeArt;

class PlayerSkin3DViewTest {

    @Test
    void thePictureOrGifCloakEquippedShowsOnThePlayer() throws Exception {
        // a photo and an animated GIF made into cloaks the way the upload window does
        CapeArt.Picture photo = CapeArt.Picture.of(picture(300, 200, Color.ORANGE));
        // The photo goes through detection, then conversion to a still PNG with default options,
        // and is then imported as a library entry.
        CapeArt.Detection seen = CapeArt.detect(photo);
        CapeEntry still = CapeLibrary.importTexture("Sunset", ImageIO.read(new ByteArrayInputStream(
                CapeArt.stillPng(photo, seen, CapeArt.Options.defaults(seen, photo), false))), CapePhysicsPresetData.defaults());
        byte[] file = gif(picture(120, 80, Color.RED), picture(120, 80, Color.GREEN));
        List<CapeArt.Picture> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        // Frames and delays are added in step, so index i of each list describes the same GIF
        // frame.
        for (GifFrames.Frame f : GifFrames.decode(new ByteArrayInputStream(file), 10).frames()) {
            frames.add(CapeArt.Picture.of(f.image()));
            delays.add(f.delayMillis());
        }
        CapeArt.Detection gifSeen = CapeArt.detect(frames.getFirst());
        CapeEntry moving = CapeLibrary.importAnimatedGif("Flag", new ByteArrayInputStream(CapeArt.animatedGif(file, frames,
                delays, gifSeen, CapeArt.Options.defaults(gifSeen, frames.getFirst()), false)), CapePhysicsPresetData.defaults(), null);
        SkinFetcher.SkinData skin = new SkinFetcher.SkinData(skin(64, 0xFF805030), false);
        try {
            // The GIF is checked first: red is its first frame, and green is only its second.
            CapeLibrary.equip(moving.id());
            assertTrue(isRed(cloakColour(dressed(skin))), "the GIF's first frame");
            CapeLibrary.equip(still.id());
            assertTrue(isOrange(cloakColour(dressed(skin))), "the picture");
        } finally {
            CapeLibrary.delete(still);
            CapeLibrary.delete(moving);
        }
    }

    @Test
    void oldSkinsBorrowTheirLeftLimbsAndOtherPicturesMakeNoPlayer() throws Exception {
        byte[] old = skin(32, 0xFF000000);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(old));
        // Only this one pixel is green. It sits at offset (1, 1) inside the right leg's front,
        // which starts at (4, 20).
        image.setRGB(5, 21, 0xFF00FF00); // the right leg's front
        Node viewer = Stand.fx(() -> PlayerSkin3DView.createViewer(png(image), false, null, false, 0, false));
        // the left leg's front sits at (20, 52) in the 64x64 layout
        assertEquals(0xFF00FF00, Stand.fx(() -> texture(viewer).getPixelReader().getArgb(21 * 8, 53 * 8)));
        // A 300x200 picture does not have a skin's shape, so no viewer is made for it.
        assertNull(Stand.fx(() -> PlayerSkin3DView.createViewer(png(picture(300, 200, Color.RED)), false, null, false, 0, false)));
    }

    @Test
    void safeGraphicsModeShowsNoPlayer() throws Exception {
        // The property is set only inside the try and cleared in finally, so later viewers are not
        // affected. The last assertion shows that the same call gives a viewer once the property
        // is gone.
        System.setProperty("velo.no3d", "true");
        try {
            assertNull(Stand.fx(() -> PlayerSkin3DView.createIdleViewer(skin(64, 0xFF805030), false, null, null)));
        } finally {
            System.clearProperty("velo.no3d");
        }
        assertNotNull(Stand.fx(() -> PlayerSkin3DView.createIdleViewer(skin(64, 0xFF805030), false, null, null)));
    }

    @Test
    void aCloakThumbnailIsItsOutsideFitted() throws Exception {
        // This is an all-blue 128x64 cloak with a red 20x32 block at (2, 2). The block's ratio is
        // 20:32, so fitting it to the 80-pixel height makes it 50 wide. Centred in 100, it covers
        // x from 25 to 75, which makes (5, 40) transparent while (50, 0) and (50, 40) are red.
        BufferedImage cloak = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 128; x++) cloak.setRGB(x, y, 0xFF0000FF);
        for (int y = 2; y < 34; y++) for (int x = 2; x < 22; x++) cloak.setRGB(x, y, 0xFFFF0000);
        Image thumb = Stand.fx(() -> PlayerSkin3DView.capeThumbnail(cloak, 100, 80));
        assertEquals(0xFFFF0000, thumb.getPixelReader().getArgb(50, 40));
        assertEquals(0xFFFF0000, thumb.getPixelReader().getArgb(50, 0));
        assertEquals(0, thumb.getPixelReader().getArgb(5, 40) >>> 24);
    }

    /** The player dressed in what is equipped, as the home page builds it. */
    private static Node dressed(SkinFetcher.SkinData skin) throws Exception {
        CompletableFuture<Node> built = new CompletableFuture<>();
        Stand.fx(() -> {
            // The build finishes through the callback, so the future only completes once the
            // viewer is ready, and get waits up to 20 s for it.
            DressedPlayer.build(skin, true, 20, built::complete);
            return null;
        });
        return built.get(20, TimeUnit.SECONDS);
    }

    /** The colour in the middle of the cloak's outside. */
    private static int cloakColour(Node viewer) throws Exception {
        return Stand.fx(() -> {
            Parent cape = (Parent) root(viewer).lookup("#player-cape");
            Image texture = ((PhongMaterial) ((MeshView) cape.lookup("MeshView")).getMaterial()).getDiffuseMap();
            // The point (6, 9) is given in a 64-wide layout and scaled to the texture. For
            // example, a 128-wide texture gives k = 2, so the pixel read is (12, 18).
            double k = texture.getWidth() / 64;
            return texture.getPixelReader().getArgb((int) (6 * k), (int) (9 * k));
        });
    }

    private static Parent root(Node viewer) {
        // The viewer keeps its SubScene in its properties under velo.subScene. Without that entry
        // the cast gives null and getRoot throws.
        return ((SubScene) viewer.getProperties().get("velo.subScene")).getRoot();
    }

    private static Image texture(Node viewer) {
        return ((PhongMaterial) ((MeshView) root(viewer).lookup("MeshView")).getMaterial()).getDiffuseMap();
    }

    private static boolean isRed(int argb) {
        // Red here means a red channel above 200 and a green channel below 60. The blue channel is
        // not checked.
        return (argb >> 16 & 0xFF) > 200 && (argb >> 8 & 0xFF) < 60;
    }

    private static boolean isOrange(int argb) {
        // AWT's ORANGE passes this test, but red fails it because its green channel is too low.
        return (argb >> 16 & 0xFF) > 200 && (argb >> 8 & 0xFF) > 150 && (argb & 0xFF) < 60;
    }

    /** A skin of one colour, 64 wide and this high. */
    private static byte[] skin(int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(64, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, argb);
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A picture of one colour with a dark frame around it. */
    private static BufferedImage picture(int w, int h, Color color) {
        // The image is RGB with no alpha, and the 2-pixel dark grey border comes from drawing the
        // colour inset by 2 on each side.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, w, h);
        g.setColor(color);
        g.fillRect(2, 2, w - 4, h - 4);
        g.dispose();
        return image;
    }

    private static byte[] gif(BufferedImage... frames) throws IOException {
        // The first GIF writer is used with null metadata, so no frame delays are set here.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (BufferedImage frame : frames) writer.writeToSequence(new IIOImage(frame, null, null), null);
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }
}
