/*
 * Turns GIF data into fully composed ARGB frames by replaying each part onto one persistent canvas
 * the size of the logical screen. Each frame's position, delay and disposal come from the JDK
 * reader's image metadata tree. After a frame is copied out, its disposal decides whether its area
 * is cleared, the earlier canvas is restored, or the canvas is kept for the next part. Any
 * unchecked failure inside the reader becomes an IIOException, and the reader is disposed in every
 * case.
 */
package net.bravovan.launcher.data;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/** Reads an animated GIF into whole frames, each composed the way a browser shows it. */
public final class GifFrames {

	/** One full frame and how long it stays up. */
	public record Frame(BufferedImage image, int delayMillis) {}

	/** The frames of a GIF, in order. */
	public record Decoded(List<Frame> frames) {}

	private GifFrames() {}

	/**
	 * Decodes up to {@code maxFrames} frames. Fails with an IOException when the data is no GIF
	 * or holds no frame at all.
	 */
	public static Decoded decode(InputStream in, int maxFrames) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
			reader.setInput(stream, false);
			List<Frame> frames = new ArrayList<>();
			BufferedImage canvas = null;
			// Reading past the last frame throws IndexOutOfBoundsException, which ends the loop;
			// maxFrames caps the work for long files.
			for (int i = 0; i < maxFrames; i++) {
				BufferedImage part;
				try {
					part = reader.read(i);
				} catch (IndexOutOfBoundsException end) {
					break;
				}
				IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i)
						.getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode place = child(root, "ImageDescriptor");
				IIOMetadataNode control = child(root, "GraphicControlExtension");
				int x = place == null ? 0 : Integer.parseInt(place.getAttribute("imageLeftPosition"));
				int y = place == null ? 0 : Integer.parseInt(place.getAttribute("imageTopPosition"));
				// The canvas is made once, from the first frame, and reused for every later frame.
				if (canvas == null) canvas = canvas(reader.getStreamMetadata(), part);
				String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
				// For restoreToPrevious the canvas is copied before drawing, so the next frame
				// starts from what was there before this one.
				BufferedImage before = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
				Graphics2D g = canvas.createGraphics();
				g.drawImage(part, x, y, null);
				g.dispose();
				// Like browsers, a delay under 20 ms plays at 100 ms.
				int delay = control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
				// A copy goes into the frame because the canvas keeps changing.
				frames.add(new Frame(copy(canvas), delay < 20 ? 100 : delay));
				if ("restoreToBackgroundColor".equals(disposal)) {
					Graphics2D clear = canvas.createGraphics();
					clear.setComposite(java.awt.AlphaComposite.Clear);
					// restoreToBackgroundColor makes only this frame's rectangle transparent, not
					// the whole canvas.
					clear.fillRect(x, y, part.getWidth(), part.getHeight());
					clear.dispose();
				} else if (before != null) {
					canvas = before;
				}
			}
			if (frames.isEmpty()) throw new IIOException("The GIF holds no frame");
			return new Decoded(frames);
		} catch (RuntimeException e) {
			// The JDK's reader throws unchecked exceptions on some broken files.
			throw new IIOException("Not a readable GIF", e);
		} finally {
			reader.dispose();
		}
	}

	/** A blank canvas of the GIF's screen size (the first frame's size when it has none). */
	private static BufferedImage canvas(IIOMetadata stream, BufferedImage first) {
		int w = first.getWidth(), h = first.getHeight();
		if (stream != null) {
			IIOMetadataNode screen = child((IIOMetadataNode) stream.getAsTree("javax_imageio_gif_stream_1.0"),
					"LogicalScreenDescriptor");
			if (screen != null) {
				// A zero screen size in the metadata is raised to 1 so the BufferedImage can be
				// made.
				w = Math.max(1, Integer.parseInt(screen.getAttribute("logicalScreenWidth")));
				h = Math.max(1, Integer.parseInt(screen.getAttribute("logicalScreenHeight")));
			}
		}
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	private static IIOMetadataNode child(IIOMetadataNode node, String name) {
		for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeName().equals(name)) return (IIOMetadataNode) c;
		}
		return null;
	}

	private static BufferedImage copy(BufferedImage image) {
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return copy;
	}
}
