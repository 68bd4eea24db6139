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

/**
 * Fetches files that must match a known SHA-1: a file already in place and intact is kept,
 * anything else is downloaded next to it and moved over it once it checks out.
 */
public final class Downloader {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    private Downloader() {}

    /**
     * Makes {@code dest} the file at {@code uri}. A null sha1 or a size below 1 is not checked.
     * Progress goes to {@code byteDeltas} as bytes added since the last call; a file that is
     * already intact counts whole.
     */
    public static void ensure(URI uri, Path dest, String sha1, long size, LongConsumer byteDeltas) throws IOException {
        if (intact(dest, sha1, size)) {
            byteDeltas.accept(Files.size(dest));
            return;
        }
        if (dest.getParent() != null) Files.createDirectories(dest.getParent());
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        HttpResponse<InputStream> response;
        try {
            response = CLIENT.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
        MessageDigest digest = sha1Digest();
        try (InputStream in = response.body()) {
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " from " + uri.getHost());
            try (OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    byteDeltas.accept(n);
                }
            }
        } catch (IOException e) {
            Files.deleteIfExists(part);
            throw e;
        }
        String got = HexFormat.of().formatHex(digest.digest());
        if (sha1 != null && !sha1.equalsIgnoreCase(got)) {
            Files.deleteIfExists(part);
            throw new IOException("Checksum mismatch for " + dest.getFileName() + ": expected " + sha1 + ", got " + got);
        }
        Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The file's SHA-1 as lowercase hex. */
    public static String sha1Of(Path file) throws IOException {
        MessageDigest digest = sha1Digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static boolean intact(Path file, String sha1, long size) throws IOException {
        if (!Files.isRegularFile(file)) return false;
        if (size > 0 && Files.size(file) != size) return false;
        return sha1 == null || sha1.equalsIgnoreCase(sha1Of(file));
    }

    private static MessageDigest sha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
