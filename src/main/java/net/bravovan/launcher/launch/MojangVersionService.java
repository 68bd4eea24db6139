/*
 * Fetches a URL with one shared HTTP client and parses the body as a JSON object, turning every
 * failure into an IOException so callers handle one exception type.
 */
package net.bravovan.launcher.launch;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/** Reads the game's metadata (version manifest, version files, runtime index) as JSON. */
public final class MojangVersionService {

    /**
     * Shared by all requests: 15 seconds to connect, and redirects are followed except from HTTPS
     * to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private MojangVersionService() {}

    /** The JSON object at {@code url}; an HTTP error or a body that isn't an object throws. */
    public static JsonObject getJson(String url) throws IOException {
        try {
            HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // Only 200 is accepted; any other status, including other 2xx codes, throws.
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " from " + url);
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while reading " + url, e);
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Unreadable answer from " + url, e);
        }
    }
}
