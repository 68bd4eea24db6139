package net.bravovan.velo.client.clips.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravovan.launcher.Stand;

class ClipToolsTest {

    @Test
    void trimKeepsTheRangeAndThumbnailTakesItsFrame(@TempDir Path dir) throws Exception {
        Path ffmpeg = VideoPlayerTest.ffmpeg();
        Path out = dir.resolve("clip-trim.mp4");
        ClipTools.trim(ffmpeg, VideoPlayerTest.redThenBlue(dir), out, 1.5, 2.5);
        assertFalse(Files.exists(dir.resolve("clip-trim.tmp.mp4")));
        VideoPlayer p = VideoPlayer.open(ffmpeg, out.toString(), 320, VideoPlayer.Pixels.BGRA);
        assertEquals(1.0, p.duration(), 0.1);
        p.release();

        // 0.8 s into the cut is 2.3 s of the original: blue.
        Path jpg = dir.resolve("clip-trim.jpg");
        ClipTools.thumbnail(ffmpeg, out, 0.8, jpg);
        BufferedImage image = ImageIO.read(jpg.toFile());
        assertEquals(320, image.getWidth());
        int rgb = image.getRGB(160, 120);
        assertTrue((rgb & 0xFF) > 200 && (rgb >> 16 & 0xFF) < 60, Integer.toHexString(rgb));

        assertThrows(IOException.class, () -> ClipTools.thumbnail(ffmpeg, out, 30, jpg));
    }

    @Test
    void findSkipsAnFfmpegThatDoesNotRun(@TempDir Path dir) throws Exception {
        Path fake = dir.resolve("ffmpeg");
        Files.writeString(fake, "#!/bin/sh\nexit 1\n");
        assertTrue(fake.toFile().setExecutable(true));
        Path found = ClipTools.findFfmpeg(dir);
        assertTrue(found != null && !found.equals(fake), String.valueOf(found));
    }

    @Test
    void downloadFailsClearlyWithNoServer(@TempDir Path dir) throws Exception {
        Stand.stub();
        IOException e = assertThrows(IOException.class, () -> ClipTools.downloadFfmpeg(dir));
        assertTrue(e.getMessage().startsWith("FFmpeg isn't available from http://127.0.0.1:"), e.getMessage());
        assertFalse(Files.exists(dir.resolve("ffmpeg")));
    }
}
