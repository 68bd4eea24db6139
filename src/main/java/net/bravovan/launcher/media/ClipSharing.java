/*
 * Uploads a whole clip, or a part cut out with FFmpeg into a temp file, to the social backend and
 * reports the share link it answers. share does all the work on a virtual thread and posts status
 * text and the final result to the JavaFX thread; sharedUrl reads a link back from a clip's meta
 * object. For whole clips the link and its expiry go both into the .json beside the clip and into
 * the caller's meta object, so sharedUrl finds them later.
 */
package net.bravovan.launcher.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Consumer;

import javafx.application.Platform;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.velo.client.clips.core.ClipTools;

/**
 * Share links for clips: uploads a clip, or a part of it, to the backend,
 * which keeps it online for a while and answers its link.
 */
public final class ClipSharing {

    /** A shared clip's link and when it goes offline (epoch milliseconds, 0 if unknown). */
    public record Shared(String url, long expiresAt) {
    }

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private ClipSharing() {
    }

    /** The link stored in a clip's meta while it is still online, else null. */
    public static String sharedUrl(JsonObject meta) {
        if (meta == null || !meta.has("shareUrl") || meta.get("shareUrl").isJsonNull()) {
            return null;
        }
        // An expiry of 0, or no expiry field, means unknown, and the link is kept; an expiry at or
        // before now hides it.
        long expires = meta.has("shareExpires") ? meta.get("shareExpires").getAsLong() : 0;
        return expires > 0 && expires <= System.currentTimeMillis() ? null
                : meta.get("shareUrl").getAsString();
    }

    /**
     * Uploads the clip, only [from, to] seconds of it when {@code from} is 0 or
     * more. Progress goes to {@code status}; {@code done} gets the link, or
     * null when sharing failed. Both are called on the FX thread. The link of
     * a whole clip is kept in its meta file.
     */
    public static void share(Path file, JsonObject meta, double from, double to,
                             Consumer<String> status, Consumer<Shared> done) {
        // Everything below, the network call included, runs off the FX thread; UI callbacks are
        // only posted through Platform.runLater.
        Thread.ofVirtual().name("velo-clip-share").start(() -> {
            // Declared outside the try so the finally block can delete the temporary part.
            Path part = null;
            try {
                String base = LauncherSocial.baseUrl();
                String token = LauncherSocial.sessionToken();
                if (token == null) {
                    // Like every failure below, this ends in the catch, which shows the reason and
                    // gives done a null.
                    throw new IOException("sign in to share clips");
                }
                Path upload = file;
                // A negative from means the whole file; 0 or more cuts [from, to] seconds into a
                // temp .mp4, which is uploaded instead.
                if (from >= 0) {
                    Platform.runLater(() -> status.accept("Cutting the part to share..."));
                    Path ffmpeg = ClipTools.findFfmpeg(VeloPaths.root().resolve("tools").resolve("ffmpeg"));
                    if (ffmpeg == null) {
                        throw new IOException("FFmpeg is needed to share a part of a clip");
                    }
                    part = Files.createTempFile("velo-share", ".mp4");
                    ClipTools.trim(ffmpeg, file, part, from, to);
                    upload = part;
                }
                Platform.runLater(() -> status.accept("Uploading the clip..."));
                // The name sent is always the original file's name, URL-encoded, even when a
                // trimmed part is uploaded.
                String name = URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8);
                HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(
                                URI.create(base + "/v1/clips?name=" + name))
                        .timeout(Duration.ofMinutes(5))
                        .header("Authorization", "Bearer " + token)
                        .header("Content-Type", "video/mp4")
                        .POST(HttpRequest.BodyPublishers.ofFile(upload))
                        .build(), HttpResponse.BodyHandlers.ofString());
                // A body that isn't a JSON object becomes an empty one, so it fails the url check
                // below instead of throwing a parse error.
                JsonObject body = object(response.body());
                if (response.statusCode() / 100 != 2 || !body.has("url")) {
                    // The server's own error text is shown in preference to the bare status code.
                    throw new IOException(body.has("error") ? body.get("error").getAsString()
                            : "the server answered HTTP " + response.statusCode());
                }
                Shared shared = new Shared(body.get("url").getAsString(),
                        body.has("expiresAt") ? body.get("expiresAt").getAsLong() : 0);
                // Only whole clips have their link written to disk; a part's link is only handed
                // to done.
                if (from < 0) {
                    remember(file, meta, shared);
                }
                Platform.runLater(() -> {
                    if (from < 0 && meta != null) {
                        meta.addProperty("shareUrl", shared.url());
                        meta.addProperty("shareExpires", shared.expiresAt());
                    }
                    done.accept(shared);
                });
            } catch (Exception e) {
                LauncherLog.warn("Couldn't share " + file.getFileName(), e);
                // An exception without a message is shown by its class's simple name.
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                Platform.runLater(() -> {
                    status.accept("Couldn't share the clip: " + reason);
                    done.accept(null);
                });
            } finally {
                if (part != null) {
                    try {
                        Files.deleteIfExists(part);
                    } catch (IOException ignored) {
                        // A leftover in the temp folder is harmless.
                    }
                }
            }
        });
    }

    private static JsonObject object(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Writes the link into the clip's .json beside it. */
    private static void remember(Path file, JsonObject meta, Shared shared) throws IOException {
        // Strips a trailing .avi or .mp4, so clip.mp4 pairs with clip.json; any other extension
        // stays, giving for example clip.mkv.json.
        String base = file.getFileName().toString().replaceFirst("\\.(avi|mp4)$", "");
        // Works on a copy, so the caller's meta object is changed only later, on the FX thread; a
        // null meta writes a file holding just the two share fields.
        JsonObject copy = meta == null ? new JsonObject() : meta.deepCopy();
        copy.addProperty("shareUrl", shared.url());
        copy.addProperty("shareExpires", shared.expiresAt());
        Files.writeString(file.resolveSibling(base + ".json"), copy.toString(), StandardCharsets.UTF_8);
    }
}
