package net.bravovan.velo.client.clips.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravovan.launcher.Stand;

class ClipToolsTest {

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
