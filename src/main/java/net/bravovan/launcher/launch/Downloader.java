/*
 * Fetches single files over HTTP into their final place, checking their SHA-1. ensure keeps a file
 * that already matches. Otherwise it streams the response into a .part sibling while hashing it,
 * and moves the part over the destination only after the hash matches, so a failed or damaged
 * download never sits under the real name. One HttpClient serves every call, including the many
 * parallel ones the game launch makes.
 */
package net.bravovan.launcher.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.LongConsumer;

/** Downloads files into place, each checked against its SHA-1. */
public final class Downloader {

    /**
     * Connections time out after 15 seconds and redirects are followed, except from HTTPS to HTTP;
     * each request also has its own 5-minute timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Downloader() {}

    /**
     * Makes {@code dest} hold the file at {@code uri}: a file already there that matches
     * {@code sha1} (or, without a hash, {@code size}) is kept, anything else is downloaded again.
     * {@code byteDeltas} gets the bytes each step added. A download that doesn't match its SHA-1
     * is thrown away and fails.
     */
    public static void ensure(URI uri, Path dest, String sha1, long size, LongConsumer byteDeltas) throws IOException {
        // With a hash, only a matching file is kept. Without one, the size must match, and a size
        // of 0 or less keeps any existing file.
        if (Files.isRegularFile(dest) && (sha1 != null ? sha1.equalsIgnoreCase(sha1Of(dest))
                : size <= 0 || Files.size(dest) == size)) {
            // Kept files still report their whole size, so a caller's progress total still reaches
            // its end.
            byteDeltas.accept(Files.size(dest));
            return;
        }
        Files.createDirectories(dest.toAbsolutePath().getParent());
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        MessageDigest digest = sha1();
        try {
            HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofMinutes(5)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body()) {
                // Any status but 200 fails; the enclosing try closes the body either way, and the
                // catch below removes any part.
                if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " from " + uri);
                try (OutputStream out = Files.newOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        digest.update(buf, 0, n);
                        out.write(buf, 0, n);
                        byteDeltas.accept(n);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Files.deleteIfExists(part);
            throw new IOException("Download interrupted: " + uri, e);
        } catch (IOException e) {
            Files.deleteIfExists(part);
            throw e;
        }
        String got = HexFormat.of().formatHex(digest.digest());
        // Without an expected hash the download is accepted as it came.
        if (sha1 != null && !sha1.equalsIgnoreCase(got)) {
            Files.deleteIfExists(part);
            throw new IOException("The download of " + dest.getFileName() + " is damaged: its SHA-1 is "
                    + got + ", expected " + sha1.toLowerCase(java.util.Locale.ROOT) + " (" + uri + ")");
        }
        // REPLACE_EXISTING lets the fresh file take the place of a stale one that failed the check
        // above.
        Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The file's SHA-1, lowercase hex. */
    public static String sha1Of(Path file) throws IOException {
        MessageDigest digest = sha1();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
