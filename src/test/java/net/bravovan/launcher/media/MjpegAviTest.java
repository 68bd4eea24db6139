/*
 * Writes three JPEG frames into an AVI with MjpegAvi, reads the file back to check each frame's
 * bytes and the stored size, rate and length, then has FFmpeg decode it to show that a standard
 * tool accepts the file.
 */
package net.bravovan.launcher.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravovan.velo.client.clips.core.ClipTools;

class MjpegAviTest {

    private static byte[] jpeg(Color color) throws Exception {
        // A solid 64x48 image encoded as JPEG, the same size the clip is declared with.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Runs FFmpeg and answers its output. */
    private static String ffmpeg(String... args) throws Exception {
        // FFmpeg is found through ClipTools, searching from target; -y lets it overwrite without
        // asking.
        List<String> command = new ArrayList<>(List.of(ClipTools.findFfmpeg(Path.of("target")).toString(), "-hide_banner", "-y"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // stderr is merged into stdout and read to the end before waiting, since FFmpeg reports on
        // stderr and a full pipe could stall it.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void writtenClipReadsBackAndFfmpegPlaysIt(@TempDir Path dir) throws Exception {
        byte[] odd = jpeg(Color.BLUE);
        // ORing the length with 1 makes it odd: an even length grows by one zero byte, an odd one
        // stays the same.
        odd = java.util.Arrays.copyOf(odd, odd.length | 1); // an odd-sized chunk needs padding
        List<byte[]> frames = List.of(jpeg(Color.RED), odd, jpeg(Color.GREEN));
        Path avi = dir.resolve("clip.avi");
        MjpegAvi.write(avi, frames, 20, 64, 48);

        MjpegAvi.Clip clip = MjpegAvi.read(avi);
        assertEquals(3, clip.frames().size());
        for (int i = 0; i < 3; i++) {
            // Each frame must come back byte for byte, so the pad byte after the odd chunk must
            // not become part of its data.
            assertArrayEquals(frames.get(i), clip.frames().get(i));
        }
        assertEquals(20, clip.fps(), 1e-9);
        assertEquals(64, clip.width());
        assertEquals(48, clip.height());
        // Three frames at 20 fps last 3 / 20 = 0.15 seconds.
        assertEquals(0.15, clip.seconds(), 1e-9);

        String out = ffmpeg("-i", avi.toString(), "-f", "null", "-");
        assertTrue(out.contains("Video: mjpeg") && out.contains("64x48") && out.contains("20 fps"), out);
        // The progress line must report exactly three frames; the word boundary stops a count such
        // as 30 from matching.
        assertTrue(out.matches("(?s).*frame=\\s*3\\b.*"), out);
    }
}
