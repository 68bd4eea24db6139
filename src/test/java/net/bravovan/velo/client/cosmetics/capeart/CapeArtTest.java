/*
 * Checks CapeArt on drawn images. A 128x64 image painted like a cloak texture is detected as a
 * cape and kept as it is by stillPng. A two-colour photo is not a cape and is converted onto the
 * 64x32 layout at a scale u. For animated GIFs, keeping a cape texture returns the original bytes,
 * while converting it builds new ones.
 */
package net.bravovan.velo.client.cosmetics.capeart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CapeArtTest {

    @Test
    void recognisesCloakTextureAndFitsPicture() throws Exception {
        // a real cloak texture: cloak and elytra boxes painted, the rest clear
        BufferedImage cloak = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = cloak.createGraphics();
        g.setColor(Color.BLUE);
        // The blue cloak box starts at (0, 2) and is 44 by 32. The white elytra box starts at x 44
        // and is 48 by 44, so everything right of x 92 stays clear.
        g.fillRect(0, 2, 44, 32);
        g.setColor(Color.WHITE);
        g.fillRect(44, 0, 48, 44);
        g.dispose();
        CapeArt.Picture texture = CapeArt.Picture.of(cloak);
        CapeArt.Detection found = CapeArt.detect(texture);
        assertTrue(found.isCape());
        // true asks for the texture to be kept as it is. The PNG bytes are decoded back so pixels
        // can be compared.
        BufferedImage kept = ImageIO.read(new ByteArrayInputStream(CapeArt.stillPng(texture, found,
                CapeArt.Options.defaults(found, texture), true)));
        // (10, 10) lies in the blue box and keeps its colour. (120, 60) lies outside both boxes
        // and stays fully clear, ARGB 0.
        assertEquals(cloak.getRGB(10, 10), kept.getRGB(10, 10));
        assertEquals(0, kept.getRGB(120, 60));

        // a picture, red on the left and yellow on the right, filled onto the cloak
        BufferedImage photo = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        g = photo.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 100, 100);
        g.setColor(Color.YELLOW);
        g.fillRect(100, 0, 100, 100);
        g.dispose();
        CapeArt.Picture picture = CapeArt.Picture.of(photo);
        CapeArt.Detection other = CapeArt.detect(picture);
        assertFalse(other.isCape());
        CapeArt.Options options = CapeArt.Options.defaults(other, picture);
        BufferedImage made = CapeArt.convert(picture, options).toImage();
        // The positions below are layout units times this scale, so (2, 8) is read at (2u, 8u).
        int u = options.scale();
        assertEquals(64 * u, made.getWidth());
        assertEquals(32 * u, made.getHeight());
        // outside: red left of the middle, yellow right of it; the elytra face too
        assertEquals(Color.RED.getRGB(), made.getRGB(2 * u, 8 * u));
        assertEquals(Color.YELLOW.getRGB(), made.getRGB(10 * u, 8 * u));
        assertEquals(Color.RED.getRGB(), made.getRGB(25 * u, 10 * u));
        // the inside gets the automatic background, the unused part stays clear
        assertEquals(0xFF000000 | CapeArt.autoBackground(picture), made.getRGB(16 * u, 8 * u));
        // (60, 30) is in the unused corner and must stay ARGB 0.
        assertEquals(0, made.getRGB(60 * u, 30 * u));
    }

    @Test
    void animatedCloakTextureKeptAsItIsStaysTheSameFile() throws Exception {
        // A 64x32 frame with a green block, 46 by 22, from the top left corner.
        BufferedImage cloak = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = cloak.createGraphics();
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 46, 22);
        g.dispose();
        CapeArt.Picture frame = CapeArt.Picture.of(cloak);
        CapeArt.Detection found = CapeArt.detect(frame);
        // Only the GIF89a header bytes. When kept, animatedGif must return this very array, which
        // assertSame checks by identity.
        byte[] original = {'G', 'I', 'F', '8', '9', 'a'};
        CapeArt.Options options = CapeArt.Options.defaults(found, frame);
        assertSame(original, CapeArt.animatedGif(original, List.of(frame, frame), List.of(100, 100),
                found, options, true));
        // converted instead, it is a new GIF
        assertFalse(java.util.Arrays.equals(original, CapeArt.animatedGif(original, List.of(frame, frame),
                List.of(100, 100), found, options, false)));
    }
}
