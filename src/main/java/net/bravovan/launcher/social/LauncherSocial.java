package net.bravovan.launcher.social;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bravovan.launcher.Connectivity;

import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.MinecraftSession;

/**
 * The launcher's backend: the session of the signed-in account with it, friends and the party.
 */
public final class LauncherSocial {
    private static volatile String sessionToken;
    /** The party as the backend last sent it; null when in no party. */
    private static volatile JsonObject party;

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private LauncherSocial() {}

    /**
     * Opens the backend session for the signed-in account, proving who it is with the game's access
     * token; a null session closes it. Blocks: call it off the FX thread.
     */
    public static void connect(MinecraftSession session) throws IOException {
        if (session == null) {
            sessionToken = null;
            party = null;
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", session.minecraftAccessToken());
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + "/v1/session"))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        try {
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            Connectivity.reportSuccess();
            if (response.statusCode() / 100 != 2)
                throw new IOException("HTTP " + response.statusCode() + " from " + request.uri());
            sessionToken = JsonParser.parseString(response.body()).getAsJsonObject().get("token").getAsString();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (IOException e) {
            Connectivity.reportFailure(e);
            throw e;
        }
    }

    /** The backend's address (from {@code velo.backend}), or null when there is none. */
    public static String baseUrl() {
        return System.getProperty("velo.backend", "https://api.launcher-backend.example");
    }

    /** The backend session of the signed-in account; null while signed out. */
    public static String sessionToken() {
        return sessionToken;
    }

    /** The signed-in account's uuid, or null while signed out. */
    public static String myUuid() {
        MinecraftSession session = AccountAuth.get().session();
        return session == null ? null : session.uuid();
    }

    public static JsonObject party() {
        return party;
    }

    public static boolean isPartyLeader() {
        JsonObject p = party;
        return p != null && p.has("leader") && p.get("leader").getAsString().equals(myUuid());
    }
}
