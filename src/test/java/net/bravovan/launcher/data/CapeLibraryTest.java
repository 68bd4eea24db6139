/*
 * Covers importing capes into CapeLibrary from a still picture and from an animated GIF. Both are
 * first run through CapeArt's detection and conversion. The test then equips, replaces the GIF and
 * deletes, and a second test checks that a malformed GIF is refused. The library lives on disk and
 * is shared by both tests, so emptyLibrary deletes every bundle and unequips before each one.
 * Equip changes are counted by a listener added to EQUIP_LISTENERS, which is removed in finally so
 * it cannot count events from other tests.
 */
package net.bravovan.launcher.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bravovan.velo.client.cosmetics.capeart.CapeArt;

class CapeLibraryTest {

	@BeforeEach
	void emptyLibrary() throws IOException {
		for (CapeEntry cape : CapeLibrary.listAllBundles()) CapeLibrary.delete(cape);
		CapeLibrary.unequip();
	}

	@Test
	void pictureAndGifBecomeCloaks() throws Exception {
		// a still picture, as the upload window prepares it
		CapeArt.Picture photo = CapeArt.Picture.of(picture(300, 200, Color.ORANGE));
		CapeArt.Detection seen = CapeArt.detect(photo);
		// stillPng takes the picture, its detection and the default options for that detection.
		// The PNG it returns is read back into an image for importTexture.
		byte[] png = CapeArt.stillPng(photo, seen, CapeArt.Options.defaults(seen, photo), false);
		CapeEntry still = CapeLibrary.importTexture("Sunset",
				ImageIO.read(new ByteArrayInputStream(png)), CapePhysicsPresetData.defaults());

		// an animated GIF: decoded, converted frame by frame, imported
		byte[] file = gif(picture(120, 80, Color.RED), picture(120, 80, Color.GREEN), picture(120, 80, Color.BLUE));
		List<CapeArt.Picture> frames = new ArrayList<>();
		List<Integer> delays = new ArrayList<>();
		// Each decoded frame's image and its delay are kept at the same index, so animatedGif
		// receives matching lists.
		for (GifFrames.Frame f : GifFrames.decode(new ByteArrayInputStream(file), 1024).frames()) {
			frames.add(CapeArt.Picture.of(f.image()));
			delays.add(f.delayMillis());
		}
		CapeArt.Detection gifSeen = CapeArt.detect(frames.get(0));
		// animatedGif is given the original GIF bytes alongside the converted frames and delays.
		byte[] cloakGif = CapeArt.animatedGif(file, frames, delays, gifSeen,
				CapeArt.Options.defaults(gifSeen, frames.get(0)), false);
		CapeEntry moving = CapeLibrary.importAnimatedGif("Flag", new ByteArrayInputStream(cloakGif),
				new CapePhysicsPresetData(0.2f, 2, 0.5f, 1, 8), null);

		assertEquals(List.of(still, moving), CapeLibrary.listAll());
		assertFalse(still.animated());
		assertTrue(moving.animated());
		assertEquals(8, moving.physicsPreset().segments());
		List<GifFrames.Frame> stored = framesOf(moving);
		assertEquals(3, stored.size());
		BufferedImage first = stored.get(0).image();
		// Each stored frame must be twice as wide as it is tall. u is the width over 64, so a
		// 128-wide frame gives u = 2 and samples the point (12, 18).
		assertEquals(2 * first.getHeight(), first.getWidth());
		int u = first.getWidth() / 64;
		// each frame keeps its colour on the cloak's outside
		assertTrue(reddish(first.getRGB(6 * u, 9 * u)));
		assertFalse(reddish(stored.get(1).image().getRGB(6 * u, 9 * u)));

		AtomicInteger fired = new AtomicInteger();
		Runnable listener = fired::incrementAndGet;
		CapeLibrary.EQUIP_LISTENERS.add(listener);
		try {
			// Equipping fires the listeners once. Deleting the equipped cape below unequips it and
			// fires them again, which makes 2.
			CapeLibrary.equip(moving.id());
			assertEquals(Optional.of(moving.id()), CapeLibrary.equippedCapeId());
			assertEquals(1, fired.get());

			String sha = CapeLibrary.gifSha(moving);
			// Replacing the GIF with a two-frame one changes its hash and frame count but keeps
			// the cape's place in the list.
			CapeLibrary.replaceGif(moving, new ByteArrayInputStream(gif(picture(64, 32, Color.CYAN), picture(64, 32, Color.PINK))));
			assertNotEquals(sha, CapeLibrary.gifSha(moving));
			assertEquals(2, framesOf(moving).size());
			assertEquals(List.of(still, moving), CapeLibrary.listAll());

			CapeLibrary.delete(moving);
			assertEquals(List.of(still), CapeLibrary.listAll());
			assertEquals(Optional.empty(), CapeLibrary.equippedCapeId());
			assertEquals(2, fired.get());
		} finally {
			CapeLibrary.EQUIP_LISTENERS.remove(listener);
		}
	}

	@Test
	void brokenGifIsRefused() {
		// Both the decode and the import must fail, and the failed import must leave no bundle
		// behind.
		byte[] broken = "GIF89a not really".getBytes();
		assertThrows(IOException.class, () -> GifFrames.decode(new ByteArrayInputStream(broken), 10));
		assertThrows(IOException.class, () -> CapeLibrary.importAnimatedGif("Bad",
				new ByteArrayInputStream(broken), CapePhysicsPresetData.defaults(), "cape_bad"));
		assertEquals(List.of(), CapeLibrary.listAllBundles());
	}

	private static List<GifFrames.Frame> framesOf(CapeEntry cape) throws IOException {
		try (InputStream in = Files.newInputStream(cape.bundleFile())) {
			return GifFrames.decode(in, 1024).frames();
		}
	}

	private static boolean reddish(int argb) {
		// True when the red channel is above 200 and the green below 60; blue is not looked at.
		return (argb >> 16 & 0xFF) > 200 && (argb >> 8 & 0xFF) < 60;
	}

	/** A picture of one colour with a dark frame around it. */
	private static BufferedImage picture(int w, int h, Color color) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, w, h);
		g.setColor(color);
		// Leaves a 2-pixel dark border on each side, so a 300×200 picture has a 296×196 coloured
		// centre.
		g.fillRect(2, 2, w - 4, h - 4);
		g.dispose();
		return image;
	}

	private static byte[] gif(BufferedImage... frames) throws IOException {
		// Uses the first GIF writer ImageIO offers. Each image becomes one frame with null
		// metadata, so frame timing is left to the writer.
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
