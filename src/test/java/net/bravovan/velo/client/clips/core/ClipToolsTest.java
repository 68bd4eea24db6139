/*
 * Writes a shell script named ffmpeg that exits with 1 into a temp folder, then expects
 * ClipTools.findFfmpeg, given that folder, to pass over it and still return some other FFmpeg.
 */
package net.bravovan.velo.client.clips.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClipToolsTest {

    @Test
    void findSkipsAnFfmpegThatDoesNotRun(@TempDir Path dir) throws Exception {
        Path fake = dir.resolve("ffmpeg");
        Files.writeString(fake, "#!/bin/sh\nexit 1\n");
        assertTrue(fake.toFile().setExecutable(true));
        Path found = ClipTools.findFfmpeg(dir);
        assertTrue(found != null && !found.equals(fake), String.valueOf(found));
    }
}
