/*
 * Checks ModrinthClient against the API served in tests: search filtered by game version, a
 * project's versions, identifying a jar by its SHA-1 and finding a newer build, empty answers for
 * unknown ids, and going offline. The last test points velo.modrinthApi at a closed port, then
 * restores it and makes one good request, so the offline flag is cleared again for later tests.
 */
package net.bravovan.launcher.modrinth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Connectivity;
import net.bravovan.launcher.Stand;

class ModrinthClientTest {

    @BeforeAll
    static void stub() throws Exception {
        Stand.stub();
    }

    @Test
    void searchesAndListsVersionsForGameVersionAndLoader() throws Exception {
        var hits = ModrinthClient.search("lantern", "mod", "1.21.1", "relevance", 0, 5).hits();
        assertEquals("lantern", hits.get(0).slug());
        assertEquals(1, hits.size(), "Quick Map mentions lanterns but has no 1.21.1 build");

        List<ModrinthClient.ProjectVersion> versions = ModrinthClient.versions(hits.get(0).projectId(), "1.21.1", "mod");
        // Both versions for 1.21.1 are listed, newest first, and the newer one's first required
        // dependency is named by project id.
        assertEquals(List.of("1.1.0-beta", "1.0.0"), versions.stream().map(ModrinthClient.ProjectVersion::versionNumber).toList());
        assertEquals("P7dR8mSH", versions.get(0).requiredDependencies().get(0).projectId());
    }

    @Test
    void identifiesInstalledFileAndFindsNewestForOtherGameVersion() throws Exception {
        var file = ModrinthClient.versions("lantern", "1.21.1", "mod").getLast().primaryFile().orElseThrow();
        // The jar is fetched directly and hashed here, so the lookup below starts from a real
        // file's SHA-1.
        byte[] jar = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(file.url())).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(jar));
        assertEquals(file.sha1(), sha1);

        ModrinthClient.ProjectVersion installed = ModrinthClient.versionByFileSha1(sha1).orElseThrow();
        assertEquals("1.0.0", installed.versionNumber());
        assertEquals(installed.projectId(), ModrinthClient.getProject("lantern").orElseThrow().id());
        // latestForFiles maps each given hash to the newest version for that loader and game
        // version: here 2.0.0 for 1.21.4, while the installed file is 1.0.0.
        var newest = ModrinthClient.latestForFiles(List.of(sha1), "fabric", "1.21.4").get(sha1);
        assertEquals("2.0.0", newest.versionNumber());
    }

    @Test
    void unknownProjectAndFileAreEmpty() throws Exception {
        assertEquals(Optional.empty(), ModrinthClient.getProject("no-such-mod"));
        assertEquals(Optional.empty(), ModrinthClient.versionByFileSha1("0".repeat(40)));
        assertEquals(List.of(), ModrinthClient.versions("no-such-mod", "1.21.1", "mod"));
    }

    @Test
    void networkDownThrowsAndReportsOffline() throws Exception {
        int port;
        // Binding to port 0 takes a free loopback port, and closing the socket leaves nothing
        // listening there, so connecting to it is refused.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        String api = System.getProperty("velo.modrinthApi");
        System.setProperty("velo.modrinthApi", "http://127.0.0.1:" + port + "/v2");
        try {
            assertThrows(IOException.class, () -> ModrinthClient.versions("lantern", "1.21.1", "mod"));
            assertTrue(Connectivity.offline());
        } finally {
            System.setProperty("velo.modrinthApi", api);
            // This request succeeds against the restored API, and that is what sets
            // Connectivity.offline() back to false.
            ModrinthClient.getProject("lantern");
        }
        assertFalse(Connectivity.offline());
    }
}
