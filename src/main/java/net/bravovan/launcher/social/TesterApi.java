/*
 * Wraps the launcher's tester HTTP endpoints as static blocking calls that share one HttpClient.
 * Every call first goes through request, which reads the session token from LauncherSocial and
 * fails with status 401 before any network traffic when no token is set. JSON calls then go
 * through send, which turns non-2xx replies, I/O failures and interrupts into TesterError. The two
 * file downloads bypass send and stream the body to disk themselves. report returns the id that
 * attach needs, so a report must be submitted before files can be uploaded onto it.
 */
package net.bravovan.launcher.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Velo's private testers' API. Every request authenticates with the launcher's
 * network session token as a bearer token.
 */
public final class TesterApi {

    /**
     * The 10 second limit covers connecting only; each request sets its own total timeout, which
     * ranges from 15 seconds for small JSON calls to 20 minutes for download.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private TesterApi() {}

    public static final class TesterError extends Exception {
        /**
         * The HTTP status the server replied with, 401 when no session token is set, or 0 when the
         * server was never reached or the thread was interrupted.
         */
        public final int status;
        TesterError(int status, String message) { super(message); this.status = status; }
    }

    /**
     * The path is appended to the base URL as is, so callers must encode query values with enc
     * before passing them in.
     */
    private static HttpRequest.Builder request(String path, Duration timeout) throws TesterError {
        String token = LauncherSocial.sessionToken();
        if (token == null) throw new TesterError(401, "Sign in to the Velo Network first");
        return HttpRequest.newBuilder(URI.create(LauncherSocial.baseUrl() + path))
                .timeout(timeout)
                .header("Authorization", "Bearer " + token);
    }

    private static JsonObject send(HttpRequest request) throws TesterError {
        try {
            HttpResponse<String> response =
                    HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            JsonObject json;
            // A body that is empty, is not JSON, or is a JSON array falls back to an empty object,
            // so the status check below still runs, and a successful reply with an unusable body
            // returns {}.
            try { json = JsonParser.parseString(response.body()).getAsJsonObject(); }
            catch (RuntimeException e) { json = new JsonObject(); }
            // Integer division accepts 200 to 299 as success. For example, 404 / 100 is 4, so the
            // server's "error" text becomes the message when present, and "Server error 404" is
            // used otherwise.
            if (response.statusCode() / 100 != 2) {
                throw new TesterError(response.statusCode(),
                        json.has("error") ? json.get("error").getAsString()
                                          : "Server error " + response.statusCode());
            }
            return json;
        } catch (IOException e) {
            // Status 0 lets callers tell a network failure apart from an error reply sent by the
            // server.
            throw new TesterError(0, "Couldn't reach the Velo server");
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up the stack can still see the
            // cancellation after it has become a TesterError.
            Thread.currentThread().interrupt();
            throw new TesterError(0, "Interrupted");
        }
    }

    public static JsonObject me() throws TesterError {
        return send(request("/v1/tester/me", Duration.ofSeconds(15)).GET().build());
    }

    /** The {@code builds} array, or an empty one if absent. */
    public static JsonArray builds() throws TesterError {
        JsonObject json = send(
                request("/v1/tester/builds", Duration.ofSeconds(15)).GET().build());
        return json.has("builds") ? json.getAsJsonArray("builds") : new JsonArray();
    }

    /** Fetches the tester overview. */
    public static JsonObject overview() throws TesterError {
        return send(request("/v1/tester/overview", Duration.ofSeconds(20)).GET().build());
    }

    /**
     * Streams a version asset to {@code target} (.part → move), reporting
     * progress 0–1.
     */
    public static void download(String version, String name, long size, Path target,
                                Consumer<Double> progress)
            throws TesterError, IOException {
        // Both values are encoded so that spaces or '&' in a version or file name cannot split the
        // query.
        String path = "/v1/tester/file?version=" + enc(version) + "&name=" + enc(name);
        HttpResponse<InputStream> response;
        try {
            response = HTTP.send(
                    request(path, Duration.ofMinutes(20)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TesterError(0, "Interrupted");
        }
        // Unlike send, only exactly 200 counts as success here. The unread body is closed before
        // throwing so its connection is released.
        if (response.statusCode() != 200) {
            response.body().close();
            throw new TesterError(response.statusCode(),
                    "Download failed (" + response.statusCode() + ")");
        }
        Files.createDirectories(target.getParent());
        // Bytes go to a sibling file first, e.g. client.jar is written as client.jar.part, so the
        // target itself only changes once the whole stream has been copied.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        long done = 0;
        try (InputStream in = response.body();
             OutputStream out = Files.newOutputStream(part)) {
            byte[] buffer = new byte[65536];
            int n;
            // read blocks until data arrives and returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                // Progress is reported only when a positive expected size is given, and it is
                // capped at 1 in case more bytes arrive than size. For example, with size
                // 1,000,000, two full 65,536-byte reads report 0.131072.
                if (progress != null && size > 0) {
                    progress.accept(Math.min(1.0, (double) done / size));
                }
            }
        }
        // REPLACE_EXISTING lets a re-download overwrite an earlier copy of the file.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Fire-and-forget event; failures are ignored. */
    public static CompletableFuture<Void> event(JsonObject event) {
        // The request runs on the common pool rather than the caller's thread. Only TesterError is
        // swallowed, so any other exception completes the returned future exceptionally.
        return CompletableFuture.runAsync(() -> {
            try {
                send(request("/v1/tester/event", Duration.ofSeconds(15))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(event.toString()))
                        .build());
            } catch (TesterError ignored) {
                // Events are best-effort.
            }
        });
    }

    /** Submits a bug report; returns its id (for attachments). */
    public static String report(JsonObject report) throws TesterError {
        JsonObject json = send(request("/v1/tester/report", Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(report.toString()))
                .build());
        return json.get("id").getAsString();
    }

    /** Uploads a file onto a report. */
    public static void attach(String reportId, Path file) throws TesterError {
        try {
            String name = file.getFileName().toString();
            // ofFile streams the file from disk instead of loading it into memory. It throws
            // FileNotFoundException while the request is being built, which is caught below.
            send(request("/v1/tester/attachment?report=" + enc(reportId)
                            + "&name=" + enc(name), Duration.ofMinutes(15))
                    .header("Content-Type", "application/octet-stream")
                    .POST(HttpRequest.BodyPublishers.ofFile(file))
                    .build());
        } catch (FileNotFoundException e) {
            throw new TesterError(0, "File not found: " + file);
        }
    }

    /** Lists all reports. */
    public static JsonArray reports() throws TesterError {
        JsonObject json = send(request("/v1/tester/reports", Duration.ofSeconds(20))
                .GET().build());
        return json.has("reports") ? json.getAsJsonArray("reports") : new JsonArray();
    }

    /** This tester's own reports; {@code read} adds {@code ?read=1}. */
    public static JsonArray myReports(boolean read) throws TesterError {
        JsonObject json = send(request("/v1/tester/my-reports" + (read ? "?read=1" : ""),
                Duration.ofSeconds(20)).GET().build());
        return json.has("reports") ? json.getAsJsonArray("reports") : new JsonArray();
    }

    /** Open issue wall. */
    public static JsonArray openIssues() throws TesterError {
        JsonObject json = send(request("/v1/tester/issues", Duration.ofSeconds(20)).GET().build());
        return json.has("issues") ? json.getAsJsonArray("issues") : new JsonArray();
    }

    /** "Me too" on an issue for a version. */
    public static void meToo(String issue, String version) throws TesterError {
        // The POST has no body; the issue and version travel entirely in the query string.
        send(request("/v1/tester/issue/metoo?id=" + enc(issue) + "&version=" + enc(version),
                Duration.ofSeconds(20)).POST(HttpRequest.BodyPublishers.noBody()).build());
    }

    /** Posts a reply on a report. */
    public static void reply(String id, String text) throws TesterError {
        // The reply text goes in a JSON body rather than the query string, so Gson takes care of
        // escaping quotes and newlines.
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("text", text);
        send(request("/v1/tester/report/reply", Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build());
    }

    /** Sets a report's status. */
    public static void reportStatus(String id, String status) throws TesterError {
        send(request("/v1/tester/report/status?id=" + enc(id) + "&status=" + enc(status),
                Duration.ofSeconds(15)).POST(HttpRequest.BodyPublishers.noBody()).build());
    }

    /** Downloads a report attachment. */
    public static void reportFile(String id, String name, Path target)
            throws TesterError, IOException {
        HttpResponse<InputStream> response;
        try {
            response = HTTP.send(request("/v1/tester/report/file?id=" + enc(id)
                            + "&name=" + enc(name), Duration.ofMinutes(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TesterError(0, "Interrupted");
        }
        // Same status rule as download: anything other than 200 closes the body and fails.
        if (response.statusCode() != 200) {
            response.body().close();
            throw new TesterError(response.statusCode(),
                    "Download failed (" + response.statusCode() + ")");
        }
        Files.createDirectories(target.getParent());
        // Unlike download, this copies straight onto the target, with no .part staging and no
        // progress reporting.
        try (InputStream in = response.body()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Builds a minimal event object. */
    public static JsonObject eventOf(String kind, String version) {
        // The result is meant for event(); callers can add further properties before sending it.
        JsonObject e = new JsonObject();
        e.addProperty("kind", kind);
        e.addProperty("version", version);
        return e;
    }

    private static String enc(String s) {
        // This is form encoding, so spaces become '+', e.g. "1.2 beta" becomes "1.2+beta".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
