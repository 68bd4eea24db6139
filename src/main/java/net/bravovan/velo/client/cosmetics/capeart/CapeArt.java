/*
 * Turns an uploaded picture, still or animated, into a cloak texture. Picture holds every image as
 * TYPE_INT_ARGB. detect checks the size and layout to tell whether the picture already is a
 * texture, and Options.defaults picks a fit and scale from that. stillPng and animatedGif then
 * either normalize the picture as it is or convert it, painting it onto the cloak and elytra faces
 * through place, and encode the result, animations through gif. resize and draw do all the
 * scaling.
 */
package net.bravovan.velo.client.cosmetics.capeart;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Cloak textures: tells a finished cloak texture from an ordinary picture, and paints a picture
 * (or each frame of a GIF) onto the cloak and the elytra.
 *
 * <p>A cloak texture is 64 x 32 units, in pixels any multiple (128 x 64 ... 2048 x 1024). The
 * cloak is a 10 x 16 x 1 box at (0, 0): its outside at (1, 1), its inside at (12, 1), the edges
 * around them. The elytra wing is a 10 x 20 x 2 box at (22, 0), its two faces at (24, 2) and
 * (36, 2). The texture outside the 46 x 22 corner holding both is unused.
 */
public final class CapeArt {

    /** Still cloaks go up to 2048 x 1024, animated ones up to 1024 x 512. */
    private static final int STILL_MAX = 2048;
    /**
     * Caps animated textures at 1024 x 512: animatedGif limits convert's scale to 1024 / 64 = 16
     * and passes this width to normalize.
     */
    private static final int ANIMATED_MAX = 1024;

    private CapeArt() {}

    /** A picture or one frame of a GIF, as ARGB pixels. Treated as read-only. */
    public static final class Picture {
        private final BufferedImage image;

        private Picture(BufferedImage image) {
            this.image = image;
        }

        public static Picture of(BufferedImage image) {
            // Other pixel types are redrawn into a new ARGB image. An ARGB image is wrapped as it
            // is, so the Picture shares it with the caller.
            return new Picture(image.getType() == BufferedImage.TYPE_INT_ARGB ? image : argb(image));
        }

        public BufferedImage toImage() {
            return image;
        }

        public int width() {
            return image.getWidth();
        }

        public int height() {
            return image.getHeight();
        }
    }

    /** What a picture was taken for, with the words the upload window shows. */
    public record Detection(boolean isCape, String title, String detail) {}

    /** How the picture goes onto the cloak. */
    public enum Fit {
        /** Cropped to cover the whole face. */
        FILL,
        /** Whole picture, background around it. */
        FIT,
        /** Squeezed to the face's shape. */
        STRETCH
    }

    /**
     * The converter's settings: zoom 1..4, pan -1..1 (-1 = left / top edge), background 0 for
     * automatic else ARGB, scale 1..32 (64 x 32 up to 2048 x 1024).
     */
    public record Options(Fit fit, double zoom, double panX, double panY, int background, int scale,
                          boolean pixelArt, boolean elytra, boolean artInside) {

        /** Fill, no zoom, automatic background, elytra painted, a scale that fits the picture. */
        public static Options defaults(Detection detection, Picture picture) {
            int scale = 1;
            // The smallest texture whose cloak is as tall as the picture, at most 1024 x 512.
            while (scale < 16 && 16 * scale < picture.height()) scale *= 2;
            // Cloak textures and small pictures are pixel art.
            boolean pixelArt = detection.isCape() || picture.width() <= 128 && picture.height() <= 128;
            // A 300 x 100 picture doubles the scale through 1, 2, 4 and 8, until 16 * 8 = 128
            // covers 100, which gives 512 x 256. pixelArt holds when the picture is detected as a
            // cloak or both sides are 128 or less.
            return new Options(Fit.FILL, 1, 0, 0, 0, scale, pixelArt, true, false);
        }

        /**
         * A copy that differs only in scale; animatedGif uses it to cap the scale.
         */
        public Options withScale(int scale) {
            return new Options(fit, zoom, panX, panY, background, scale, pixelArt, elytra, artInside);
        }
    }

    /** Whether the picture already is a cloak texture. */
    public static Detection detect(Picture picture) {
        int w = picture.width(), h = picture.height();
        // A texture is twice as wide as tall, with a width that is a multiple of 64. u = w / 64 is
        // the number of pixels per unit, so 128 x 64 gives u = 2. The size alone isn't enough, and
        // hasCapeLayout must pass too.
        if (w == 2 * h && w % 64 == 0) {
            if (hasCapeLayout(picture.image, w / 64)) {
                return new Detection(true, "This is already a cloak texture",
                        "It has the cloak layout (" + w + " x " + h + "), so it's used exactly as it is.");
            }
            return new Detection(false, "A picture",
                    "It has a cloak texture's size but not its layout, so it's painted onto the cloak.");
        }
        return new Detection(false, "A picture",
                "A " + w + " x " + h + " picture, not a cloak texture, so it's painted onto the cloak.");
    }

    /**
     * The cloak's outside is filled, and the unused part of the texture is either transparent or
     * one plain colour.
     */
    private static boolean hasCapeLayout(BufferedImage image, int u) {
        // First test: the outside face, 10 x 16 units from (1, 1), holds 160 u² pixels, and at
        // least 90% of them need an alpha of 128 or more.
        int opaque = 0;
        for (int y = u; y < 17 * u; y++) {
            for (int x = u; x < 11 * u; x++) {
                if (image.getRGB(x, y) >>> 24 >= 128) opaque++;
            }
        }
        if (opaque < 0.9 * 160 * u * u) return false;
        // The bottom-right pixel lies in the unused area and sets the plain colour that the rest
        // is compared with.
        int first = image.getRGB(63 * u, 31 * u);
        int unused = 0, clear = 0, plain = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // the cloak and elytra boxes lie within 46 x 22
                if (x < 46 * u && y < 22 * u) continue;
                int argb = image.getRGB(x, y);
                unused++;
                if (argb >>> 24 < 16) clear++;
                if (near(argb, first)) plain++;
            }
        }
        // For u = 1 the unused area is 64 * 32 - 46 * 22 = 1036 pixels. At least 985 of them must
        // then be nearly transparent (alpha under 16), or at least 985 near the reference colour.
        return clear >= 0.95 * unused || plain >= 0.95 * unused;
    }

    private static boolean near(int a, int b) {
        // Every byte, alpha included, must be within 8 of the other's; one channel off by 9 fails
        // the test.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((a >>> shift & 0xFF) - (b >>> shift & 0xFF)) > 8) return false;
        }
        return true;
    }

    /** A picture used as it is, as a still cloak texture (up to 2048 x 1024). */
    public static Picture normalize(Picture picture, Detection detection) {
        return normalize(picture, detection, STILL_MAX);
    }

    /**
     * A picture used as it is, as a cloak texture at most {@code maxWidth} wide (a multiple of
     * 64). A texture of cloak size is only scaled down when too big; any other picture sits in
     * the top left corner of the smallest texture that holds it.
     */
    public static Picture normalize(Picture picture, Detection detection, int maxWidth) {
        int w = picture.width(), h = picture.height();
        // A cloak-sized picture keeps its pixels. When it is too wide it shrinks to maxWidth x
        // maxWidth / 2, with nearest neighbour when the width is an exact multiple of maxWidth, so
        // 4096 x 2048 at 2048 keeps hard pixel edges.
        if (w == 2 * h && w % 64 == 0) {
            if (w <= maxWidth) return picture;
            return Picture.of(resize(picture.image, maxWidth, maxWidth / 2, w % maxWidth == 0));
        }
        int size = 64;
        while (size < maxWidth && (size < w || size / 2 < h)) size *= 2;
        // Falls below 1 only when the cap was reached: 4096 x 500 with a cap of 2048 gives
        // min(0.5, 2.048), so the art shrinks to 2048 x 250.
        double shrink = Math.min(1, Math.min((double) size / w, (double) size / 2 / h));
        BufferedImage art = shrink < 1
                ? resize(picture.image, Math.max(1, (int) (w * shrink)), Math.max(1, (int) (h * shrink)), false)
                : picture.image;
        // The art sits in the top-left corner, and the rest of the texture stays transparent.
        BufferedImage texture = new BufferedImage(size, size / 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = texture.createGraphics();
        g.drawImage(art, 0, 0, null);
        g.dispose();
        return Picture.of(texture);
    }

    /** Paints a picture onto a cloak texture of the options' scale. */
    public static Picture convert(Picture picture, Options o) {
        // A scale outside 1..32 is clamped, so the texture runs from 64 x 32 up to 2048 x 1024.
        int u = Math.clamp(o.scale(), 1, 32);
        BufferedImage texture = new BufferedImage(64 * u, 32 * u, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = texture.createGraphics();
        // Background 0 means automatic, made fully opaque. Any other value is taken as ARGB with
        // its own alpha.
        g.setColor(new Color(o.background() == 0 ? 0xFF000000 | autoBackground(picture) : o.background(), true));
        // the cloak box: top and bottom edges, then sides, outside and inside
        g.fillRect(u, 0, 20 * u, u);
        g.fillRect(0, u, 22 * u, 16 * u);
        // the elytra box
        g.fillRect(24 * u, 0, 20 * u, 2 * u);
        g.fillRect(22 * u, 2 * u, 24 * u, 20 * u);
        // Faces are painted after the fill, so transparent parts of the art show the background.
        // The outside face is always painted; the inside and elytra faces only when the options
        // ask for them.
        place(g, picture.image, u, u, 10 * u, 16 * u, o);
        if (o.artInside()) place(g, picture.image, 12 * u, u, 10 * u, 16 * u, o);
        if (o.elytra()) {
            place(g, picture.image, 24 * u, 2 * u, 10 * u, 20 * u, o);
            place(g, picture.image, 36 * u, 2 * u, 10 * u, 20 * u, o);
        }
        g.dispose();
        return Picture.of(texture);
    }

    /** Draws the art into one face of the texture, by the options' fit, zoom and pan. */
    private static void place(Graphics2D g, BufferedImage art, int x, int y, int w, int h, Options o) {
        // FILL takes the larger ratio, so the art covers the face and the clip crops the rest. FIT
        // takes the smaller, so all of the art shows, and STRETCH keeps both. Example: 100 x 100
        // art on a 10 x 16 face gives 0.1 and 0.16, so FILL draws 16 x 16 and FIT 10 x 10.
        double sx = (double) w / art.getWidth(), sy = (double) h / art.getHeight();
        switch (o.fit()) {
            case FILL -> sx = sy = Math.max(sx, sy);
            case FIT -> sx = sy = Math.min(sx, sy);
            case STRETCH -> { }
        }
        double zoom = Math.clamp(o.zoom(), 1, 4);
        int dw = Math.max(1, (int) Math.round(art.getWidth() * sx * zoom));
        int dh = Math.max(1, (int) Math.round(art.getHeight() * sy * zoom));
        // Pan -1 puts the art's left (top) edge on the face's, 1 its right (bottom) edge.
        int dx = x + (int) Math.round((w - dw) / 2.0 * (1 + Math.clamp(o.panX(), -1, 1)));
        // In the FILL example above, dw = 16 on a face 10 wide gives dx = x - 3 at pan 0, x at pan
        // -1 and x - 6 at pan 1; dy works the same way.
        int dy = y + (int) Math.round((h - dh) / 2.0 * (1 + Math.clamp(o.panY(), -1, 1)));
        // Draws on a copy of the context, so the clip and hints stay within this face and never
        // reach the caller's Graphics2D.
        Graphics2D face = (Graphics2D) g.create();
        face.clipRect(x, y, w, h);
        face.setComposite(AlphaComposite.SrcOver);
        // Pixel art is scaled during drawing with nearest neighbour, which keeps hard edges. Other
        // art is shrunk in advance in halving steps and then drawn at its exact size.
        BufferedImage src = o.pixelArt() ? art : resize(art, dw, dh, false);
        face.setRenderingHint(RenderingHints.KEY_INTERPOLATION, o.pixelArt()
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        face.drawImage(src, dx, dy, dw, dh, null);
        face.dispose();
    }

    /** The RGB average of the picture's opaque border pixels (of all its opaque pixels if none). */
    public static int autoBackground(Picture picture) {
        BufferedImage image = picture.image;
        int w = image.getWidth(), h = image.getHeight();
        long[] sum = new long[4];
        // Counts the top and bottom rows, then the side columns without their corners, which the
        // rows already counted. Only pixels with alpha 128 or more count.
        for (int x = 0; x < w; x++) {
            add(sum, image.getRGB(x, 0));
            add(sum, image.getRGB(x, h - 1));
        }
        for (int y = 1; y < h - 1; y++) {
            add(sum, image.getRGB(0, y));
            add(sum, image.getRGB(w - 1, y));
        }
        if (sum[3] == 0) {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) add(sum, image.getRGB(x, y));
        }
        // With no opaque pixel at all the result is 0, which becomes black once convert adds full
        // alpha.
        if (sum[3] == 0) return 0;
        // Integer division rounds each channel's average down.
        return (int) (sum[0] / sum[3]) << 16 | (int) (sum[1] / sum[3]) << 8 | (int) (sum[2] / sum[3]);
    }

    /**
     * sum holds the red, green and blue totals and the count of pixels taken.
     */
    private static void add(long[] sum, int argb) {
        if (argb >>> 24 < 128) return;
        sum[0] += argb >> 16 & 0xFF;
        sum[1] += argb >> 8 & 0xFF;
        sum[2] += argb & 0xFF;
        sum[3]++;
    }

    /** The still cloak as PNG bytes: the picture as it is, or painted onto a cloak. */
    public static byte[] stillPng(Picture picture, Detection detection, Options o, boolean asIs) throws IOException {
        // asIs keeps the picture as a texture up to 2048 wide; otherwise it is painted at the
        // options' scale.
        Picture texture = asIs ? normalize(picture, detection) : convert(picture, o);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(texture.image, "png", out);
        return out.toByteArray();
    }

    /**
     * The animated cloak as GIF bytes, looping. A GIF that already is a small enough cloak
     * texture and is used as it is comes back unchanged.
     */
    public static byte[] animatedGif(byte[] originalGif, List<Picture> frames, List<Integer> delaysMs,
                                     Detection detection, Options o, boolean asIs) throws IOException {
        // The original bytes come back only when the GIF is used as it is, was detected as a
        // texture and was given, and the first frame is at most 1024 wide. Only the first frame's
        // width is checked.
        if (asIs && detection.isCape() && originalGif != null && frames.get(0).width() <= ANIMATED_MAX) {
            return originalGif;
        }
        // Caps the scale at 16, which is 1024 x 512.
        Options capped = o.withScale(Math.min(o.scale(), ANIMATED_MAX / 64));
        List<BufferedImage> textures = new ArrayList<>();
        for (Picture frame : frames) {
            textures.add((asIs ? normalize(frame, detection, ANIMATED_MAX) : convert(frame, capped)).image);
        }
        return gif(textures, delaysMs);
    }

    private static byte[] gif(List<BufferedImage> images, List<Integer> delaysMs) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < images.size(); i++) {
                BufferedImage image = images.get(i);
                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                // Frames without a delay get 100 ms. GIF delays are in hundredths of a second,
                // rounded, with 2 as the least: 33 ms gives 3, and 10 ms gives 2.
                int delay = i < delaysMs.size() ? delaysMs.get(i) : 100;
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                // Each frame's area is cleared to the background before the next frame is drawn,
                // so transparent parts don't keep the previous frame.
                control.setAttribute("disposalMethod", "restoreToBackgroundColor");
                control.setAttribute("delayTime", Integer.toString(Math.max(2, Math.round(delay / 10f))));
                if (i == 0) {
                    // loop forever
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    // In the NETSCAPE block, byte 1 marks the loop sub-block and the two zero
                    // bytes are a loop count of 0, which means forever.
                    loop.setUserObject(new byte[] {1, 0, 0});
                    child(root, "ApplicationExtensions").appendChild(loop);
                }
                // The edited tree is written back before the frame goes out, so both extensions
                // take effect.
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, meta), param);
            }
            writer.endWriteSequence();
        } finally {
            // dispose runs even when writing fails, after try-with-resources has already closed
            // the stream.
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** The named child, added when missing. */
    private static IIOMetadataNode child(IIOMetadataNode node, String name) {
        // Returns the first child with that name. When there is none, a new one is appended, so
        // callers can always set attributes on the result.
        for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) return (IIOMetadataNode) c;
        }
        IIOMetadataNode added = new IIOMetadataNode(name);
        node.appendChild(added);
        return added;
    }

    /** Scales an image; smooth scaling halves in steps so big shrinks keep every pixel's say. */
    private static BufferedImage resize(BufferedImage image, int w, int h, boolean blocky) {
        BufferedImage src = image;
        if (!blocky) {
            // Halves while both halves still reach the target: 1000 x 500 to 100 x 50 goes 500 x
            // 250, 250 x 125 and 125 x 62, then one bilinear draw to 100 x 50.
            while (src.getWidth() / 2 >= w && src.getHeight() / 2 >= h) {
                src = draw(src, src.getWidth() / 2, src.getHeight() / 2, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
        }
        // When the size already matches, the source itself is returned, which may be the caller's
        // own image.
        if (src.getWidth() == w && src.getHeight() == h) return src;
        return draw(src, w, h, blocky ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /**
     * Always returns a new ARGB image, with the source scaled onto it by the given interpolation.
     */
    private static BufferedImage draw(BufferedImage image, int w, int h, Object interpolation) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static BufferedImage argb(BufferedImage image) {
        // Redraws at the same size, so nearest neighbour copies the pixels one to one into ARGB.
        return draw(image, image.getWidth(), image.getHeight(), RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }
}
