/*
 * Tests Downloader.ensure with one version file, looked up through ModrinthClient once for the
 * whole class: a good download with progress, repair of a damaged copy, a checksum that doesn't
 * match, and a URL that doesn't exist. Every test gets its own fresh folder.
 */
package net.bravovan.launcher.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.modrinth.ModrinthClient;

class DownloaderTest {
    private static ModrinthClient.VersionFile file;

    @BeforeAll
    static void stub() throws Exception {
        Stand.stub();
        file = ModrinthClient.getVersion("LaNt1000").orElseThrow().primaryFile().orElseThrow();
    }

    private static Path dest() throws IOException {
        // The mods folder inside the new temp folder doesn't exist yet, so ensure has to create
        // it.
        return Files.createTempDirectory(Path.of(System.getProperty("user.home")), "dl").resolve("mods").resolve(file.filename());
    }

    @Test
    void damagedFileIsFetchedAgainAndProgressAddsUpToItsSize() throws Exception {
        Path dest = dest();
        AtomicLong bytes = new AtomicLong();
        // The progress callback receives byte counts, so their sum must equal the file's size.
        Downloader.ensure(URI.create(file.url()), dest, file.sha1(), file.size(), bytes::addAndGet);
        assertEquals(file.size(), bytes.get());
        assertEquals(file.sha1(), Downloader.sha1Of(dest));

        Files.writeString(dest, "damaged");
        // The file exists but its hash is wrong, so ensure downloads it again instead of keeping
        // it.
        Downloader.ensure(URI.create(file.url()), dest, file.sha1(), file.size(), n -> {});
        assertEquals(file.sha1(), Downloader.sha1Of(dest));
    }

    @Test
    void wrongChecksumLeavesNothingBehind() throws Exception {
        Path dest = dest();
        IOException e = assertThrows(IOException.class, () ->
                Downloader.ensure(URI.create(file.url()), dest, "0".repeat(40), file.size(), n -> {}));
        assertTrue(e.getMessage().contains("is damaged"), e.getMessage());
        // Listing the parent also shows that ensure created the folder but left no partial or
        // temporary file in it.
        try (var left = Files.list(dest.getParent())) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void missingFileIsAnError() throws Exception {
        Path dest = dest();
        assertThrows(IOException.class, () ->
                Downloader.ensure(URI.create(file.url() + "-gone"), dest, null, 0, n -> {}));
        assertFalse(Files.exists(dest));
    }
}
