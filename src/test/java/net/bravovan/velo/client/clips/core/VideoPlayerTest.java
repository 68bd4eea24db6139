/*
 * Makes a test clip with FFmpeg and plays it through VideoPlayer, scaled to 160 pixels wide in
 * BGRA. The tests check the size and duration, frame colours, seeking, the clock while paused, a
 * loop range, and the error for a missing file. next polls frame() so that slow decoding does not
 * fail a test.
 */
package net.bravovan.velo.client.clips.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoPlayerTest {

    static Path ffmpeg() {
        // The folder passed in is target. Every test here needs a working FFmpeg and fails with a
        // plain message without one.
        Path ffmpeg = ClipTools.findFfmpeg(Path.of("target"));
        assertNotNull(ffmpeg, "ffmpeg is installed");
        return ffmpeg;
    }

    /** Runs FFmpeg on the arguments and fails on an error. */
    static void ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(ffmpeg().toString(), "-hide_banner",
                "-loglevel", "error", "-y"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall FFmpeg. The text becomes
        // the failure message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /** A 3 s MP4 with sound: red for 2 s, then blue. */
    static Path redThenBlue(Path dir) throws Exception {
        Path mp4 = dir.resolve("clip.mp4");
        // Red for 2 s and blue for 1 s at 25 fps are joined into one 3 s video, and a 3 s 440 Hz
        // tone is mapped as its audio. yuv420p sets the output pixel format.
        ffmpeg("-f", "lavfi", "-i", "color=red:s=320x240:r=25:d=2",
                "-f", "lavfi", "-i", "color=blue:s=320x240:r=25:d=1",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-filter_complex", "[0:v][1:v]concat=n=2:v=1:a=0[v]", "-map", "[v]", "-map", "2:a",
                "-pix_fmt", "yuv420p", mp4.toString());
        return mp4;
    }

    private static VideoPlayer.Frame next(VideoPlayer p) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, because a null frame means none is ready yet. On
        // timeout the player's error goes into the message.
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until) {
            VideoPlayer.Frame f = p.frame();
            if (f != null) {
                return f;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no frame; error " + p.error());
    }

    @Test
    void playsScaledFramesAndSeeks(@TempDir Path dir) throws Exception {
        VideoPlayer p = VideoPlayer.open(ffmpeg(), redThenBlue(dir).toString(), 160, VideoPlayer.Pixels.BGRA);
        try {
            // Scaling 320x240 to width 160 keeps the 4:3 shape, so the height must be 120.
            assertEquals(160, p.width());
            assertEquals(120, p.height());
            assertEquals(3, p.duration(), 0.1);
            p.play();
            VideoPlayer.Frame f = next(p);
            // Four bytes per pixel: 160 × 120 × 4 = 76800.
            assertEquals(160 * 120 * 4, f.data.length);
            // BGRA: red at the start.
            assertTrue((f.data[2] & 0xFF) > 200 && (f.data[0] & 0xFF) < 60);
            // An alpha of 0xFF reads as -1 in a signed Java byte, so the frame is opaque.
            assertEquals(-1, f.data[3]);
            p.recycle(f);

            p.pause();
            // 2.4 s lies in the blue second, which starts at 2 s.
            p.seek(2.4);
            assertEquals(2.4, p.position(), 0.001);
            f = next(p);
            assertTrue((f.data[0] & 0xFF) > 200 && (f.data[2] & 0xFF) < 60, "blue after the seek");
            p.recycle(f);
            assertEquals(2.4, p.position(), 0.001, "paused: the clock holds");

            p.play();
            Thread.sleep(300);
            // Playing for 300 ms from 2.4 would reach about 2.7, so 2.5 leaves room for a slow
            // start.
            assertTrue(p.position() > 2.5);
            assertNull(p.error());
        } finally {
            p.release();
        }
    }

    @Test
    void loopsInsideTheRange(@TempDir Path dir) throws Exception {
        VideoPlayer p = VideoPlayer.open(ffmpeg(), redThenBlue(dir).toString(), 160, VideoPlayer.Pixels.BGRA);
        try {
            // Both ends of the range lie in the red part of the clip.
            p.setRange(0.5, 1.0);
            p.seek(2.5);
            // The seek to 2.5 lies past the range's end, so the position must be held at 1.0.
            assertEquals(1.0, p.position(), 0.001, "a seek stays inside the range");
            p.play();
            next(p);
            // Playing for 700 ms is longer than the 0.5 s range, so the position must have wrapped
            // back into it at least once.
            Thread.sleep(700);
            double at = p.position();
            assertTrue(at >= 0.5 && at < 1.0, "looped back: " + at);
        } finally {
            p.release();
        }
    }

    @Test
    void aMissingFileFailsWithTheReason(@TempDir Path dir) {
        IOException e = assertThrows(IOException.class, () -> VideoPlayer.open(ffmpeg(),
                dir.resolve("gone.mp4").toString(), 160, VideoPlayer.Pixels.BGRA));
        // The IOException must carry the "No such file" reason, not just a general failure.
        assertTrue(e.getMessage().contains("No such file"), e.getMessage());
    }
}
