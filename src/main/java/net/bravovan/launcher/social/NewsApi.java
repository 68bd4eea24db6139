package net.bravovan.launcher.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The backend's news and reports: the news feed with its read state, bug reports, and the
 * team's questions about them. Calls block; the news page runs them through NewsView.run.
 */
public final class NewsApi {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private NewsApi() {}

    /** Failure of a news or report call; the message is fit to show. */
    public static final class NewsError extends Exception {
        NewsError(String message) { super(message); }
    }

    /**
     * The feed: {@code posts} (newest first; each with id, category, title, summary, cover,
     * accent, date, version for update posts, blocks and read) and {@code unread}, the count of
     * posts the signed-in account hasn't opened. Signed out, nothing counts as unread.
     */
    public static JsonObject feed() throws NewsError {
        return send(request("/v1/news", false).GET().build());
    }

    /** Marks a post read for the signed-in account; returns the unread count left. */
    public static int markPostRead(String postId) throws NewsError {
        JsonObject json = send(request("/v1/news/" + enc(postId) + "/read", true)
                .POST(HttpRequest.BodyPublishers.noBody()).build());
        return json.has("unread") ? json.get("unread").getAsInt() : 0;
    }

    /** Sends a bug report; returns its id. */
    public static String sendReport(JsonObject report) throws NewsError {
        JsonObject json = send(request("/v1/reports", true)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(report.toString())).build());
        if (!json.has("id")) throw new NewsError("The server didn't take the report");
        return json.get("id").getAsString();
    }

    /** The signed-in account's reports, newest first: id, title, status, createdAt. */
    public static JsonArray myReports() throws NewsError {
        return array(send(request("/v1/reports/mine", true).GET().build()), "reports");
    }

    /** Report threads where the team asked something: id, title, unread and thread (from, name, text). */
    public static JsonArray reportQuestions() throws NewsError {
        return array(send(request("/v1/reports/questions", true).GET().build()), "questions");
    }

    public static void markReportRead(String reportId) throws NewsError {
        send(request("/v1/reports/" + enc(reportId) + "/read", true)
                .POST(HttpRequest.BodyPublishers.noBody()).build());
    }

    /** Answers the team on a report; returns every thread, as {@link #reportQuestions} does. */
    public static JsonArray replyToReport(String reportId, String text) throws NewsError {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        return array(send(request("/v1/reports/" + enc(reportId) + "/reply", true)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()), "questions");
    }

    private static final String SIGN_IN = "Sign in to the Velo Network first";

    /** A request to the backend; with {@code signedIn} it fails before any traffic while signed out. */
    private static HttpRequest.Builder request(String path, boolean signedIn) throws NewsError {
        String base = LauncherSocial.baseUrl();
        String token = LauncherSocial.sessionToken();
        if (token == null && signedIn) throw new NewsError(SIGN_IN);
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(20));
        return token == null ? builder : builder.header("Authorization", "Bearer " + token);
    }

    /** Any 2xx is success; a body that isn't an object reads as {}. A 401 means the session is gone. */
    private static JsonObject send(HttpRequest request) throws NewsError {
        try {
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            JsonObject json;
            try {
                json = JsonParser.parseString(response.body()).getAsJsonObject();
            } catch (RuntimeException e) {
                json = new JsonObject();
            }
            if (response.statusCode() == 401) throw new NewsError(SIGN_IN);
            if (response.statusCode() / 100 != 2) {
                throw new NewsError(json.has("error") ? json.get("error").getAsString()
                        : "Server error " + response.statusCode());
            }
            return json;
        } catch (IOException e) {
            throw new NewsError("Couldn't reach the Velo server");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NewsError("Interrupted");
        }
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
