package net.bravovan.launcher.social;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.application.Platform;

import net.bravovan.launcher.Connectivity;

import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.MinecraftSession;

/**
 * The launcher's backend: the session of the signed-in account with it, friends and the party.
 * While a session is open, a background poll of {@code /v1/social/events} keeps the friends,
 * the party and the invites cached and hands the backend's events to the listeners, on the FX
 * thread.
 */
public final class LauncherSocial {
    private static volatile String sessionToken;
    /** The party as the backend last sent it; null when in no party. */
    private static volatile JsonObject party;
    private static volatile State state;
    private static volatile List<JsonObject> invites = List.of();
    private static volatile String status = "";

    private static final long POLL_MILLIS = 1500;
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final List<Consumer<PartyEvent>> PARTY_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PartyEvent>> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * The friends list: every friend with whether they are online and what they are doing; and the
     * players asking to be friends (uuid and username).
     */
    public static final class State {
        public List<Friend> friends;
        public List<Friend> requests;
    }

    public static final class Friend {
        public String uuid;
        public String username;
        public boolean online;
        /** What an online friend is doing; null when offline. */
        public Activity activity;
    }

    /**
     * {@code kind} is "launcher", "menu", "singleplayer", "server" (detail: the address) or
     * something else described by its detail.
     */
    public static final class Activity {
        public String kind;
        public String detail;
    }

    /**
     * A backend event: party_invite (an invite), party_launch {leaderName, server},
     * party (the party changed), web_code {code, staff}, message {from, fromName, text}; and
     * "state" (friends, party or invites changed) for {@link #addListener}.
     */
    public record PartyEvent(String type, JsonObject data) {}

    private LauncherSocial() {}

    /**
     * Opens the backend session for the signed-in account, proving who it is with the game's access
     * token; a null session closes it. Blocks: call it off the FX thread.
     */
    public static void connect(MinecraftSession session) throws IOException {
        if (session == null) {
            sessionToken = null;
            status = "";
            apply(null, List.of());
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", session.minecraftAccessToken());
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + "/v1/session"))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            Connectivity.reportSuccess();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (IOException e) {
            Connectivity.reportFailure(e);
            status = noAnswer(e);
            throw e;
        }
        if (response.statusCode() / 100 != 2) {
            status = error(response);
            throw new IOException("HTTP " + response.statusCode() + " from " + request.uri());
        }
        sessionToken = JsonParser.parseString(response.body()).getAsJsonObject().get("token").getAsString();
        String token = sessionToken;
        poll();
        // The party screens, which had no session to show, show the party now.
        for (Consumer<PartyEvent> l : PARTY_LISTENERS) Platform.runLater(() -> l.accept(new PartyEvent("party", party)));
        Thread.ofVirtual().name("social-poll").start(() -> {
            // Ends once the session is closed or replaced by another one.
            while (token.equals(sessionToken)) {
                try {
                    Thread.sleep(POLL_MILLIS);
                    poll();
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    /** The backend's address: {@code velo.backend} where set, else the public one. */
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

    /** Why there is no connection to the backend, or "". */
    public static String status() {
        return status;
    }

    /** The party tour is showing ({@code velo.tourParty}): party screens show its made-up party. */
    public static boolean isDemo() {
        return System.getProperty("velo.tourParty") != null;
    }

    /** The friends as last polled; null while signed out. */
    public static State snapshot() {
        return state;
    }

    public static JsonObject party() {
        return party;
    }

    public static boolean isPartyLeader() {
        JsonObject p = party;
        return p != null && p.has("leader") && p.get("leader").getAsString().equals(myUuid());
    }

    /** Open invites: {party, from, fromName, leaderName, members}. */
    public static List<JsonObject> partyInvites() {
        return invites;
    }

    // Every action completes with null when done, else with the message why not; the cached
    // state is fresh by then.

    /** Starts a party led by this account. */
    public static CompletableFuture<String> partyCreate() {
        return post("/v1/party/create", new JsonObject());
    }

    /** Invites a friend; starts a party first when in none. */
    public static CompletableFuture<String> partyInvite(String uuid) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        return post("/v1/party/invite", body);
    }

    public static CompletableFuture<String> partyRespond(String partyId, boolean accept) {
        JsonObject body = new JsonObject();
        body.addProperty("party", partyId);
        body.addProperty("accept", accept);
        return post("/v1/party/respond", body);
    }

    public static CompletableFuture<String> partyLeave() {
        return post("/v1/party/leave", new JsonObject());
    }

    /** The leader removes a member or cancels an invite. */
    public static CompletableFuture<String> partyKick(String uuid) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        return post("/v1/party/kick", body);
    }

    /** The leader hands the lead to a member. */
    public static CompletableFuture<String> partyTransfer(String uuid) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        return post("/v1/party/transfer", body);
    }

    public static CompletableFuture<String> partyChat(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        return post("/v1/party/chat", body);
    }

    /** The leader shares a mod list ({@code PartyModSync.buildSync}); null stops sharing. */
    public static CompletableFuture<String> partySync(JsonObject sync) {
        JsonObject body = new JsonObject();
        body.add("sync", sync == null ? JsonNull.INSTANCE : sync);
        return post("/v1/party/sync", body);
    }

    /** The leader is launching: the members are asked to follow (to the server, when not null). */
    public static CompletableFuture<String> partyLaunch(String server) {
        JsonObject body = new JsonObject();
        body.addProperty("server", server);
        return post("/v1/party/launch", body);
    }

    /** Asks the player with this name to be friends. */
    public static CompletableFuture<String> addFriend(String name) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        return post("/v1/social/request", body);
    }

    /** Accepts or declines the player's friend request. */
    public static CompletableFuture<String> respondFriend(String uuid, boolean accept) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("accept", accept);
        return post("/v1/social/respond", body);
    }

    public static CompletableFuture<String> removeFriend(String uuid) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        return post("/v1/social/remove", body);
    }

    /** A direct message to a friend. */
    public static CompletableFuture<String> sendMessage(String uuid, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("to", uuid);
        body.addProperty("text", text);
        return post("/v1/social/message", body);
    }

    /** Party events (types starting with "party"); called on the FX thread. */
    public static void addPartyListener(Consumer<PartyEvent> listener) {
        PARTY_LISTENERS.add(listener);
    }

    public static void removePartyListener(Consumer<PartyEvent> listener) {
        PARTY_LISTENERS.remove(listener);
    }

    /** Every event, and "state" when friends, party or invites change; called on the FX thread. */
    public static void addListener(Consumer<PartyEvent> listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(Consumer<PartyEvent> listener) {
        LISTENERS.remove(listener);
    }

    private static CompletableFuture<String> post(String path, JsonObject body) {
        String token = sessionToken;
        if (token == null) return CompletableFuture.completedFuture("Sign in first");
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> response = HTTP.send(request(path, token)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() / 100 != 2) return error(response);
                poll();
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "Interrupted";
            } catch (IOException e) {
                Connectivity.reportFailure(e);
                return "The server didn't answer";
            }
        }, Thread::startVirtualThread); // not the common pool, which the art renders can fill
    }

    /** Fetches the state and the queued events; a failure keeps the last state. A new status is a "state" event. */
    private static synchronized void poll() {
        String token = sessionToken;
        if (token == null) return;
        String was = status;
        try {
            HttpResponse<String> response = HTTP.send(request("/v1/social/events", token).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                status = error(response);
                return;
            }
            status = "";
            JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
            // Signed out or switched account while the answer was on its way.
            if (!token.equals(sessionToken)) return;
            List<PartyEvent> events = new ArrayList<>();
            for (JsonElement e : body.getAsJsonArray("events")) {
                JsonObject event = e.getAsJsonObject();
                events.add(new PartyEvent(event.get("type").getAsString(),
                        event.has("data") && event.get("data").isJsonObject() ? event.getAsJsonObject("data") : null));
            }
            apply(body, events);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            status = noAnswer(e);
        } finally {
            if (!status.equals(was))
                for (Consumer<PartyEvent> l : LISTENERS) Platform.runLater(() -> l.accept(new PartyEvent("state", null)));
        }
    }

    /** Caches a polled state (null: signed out) and tells the listeners what changed. */
    private static synchronized void apply(JsonObject body, List<PartyEvent> events) {
        JsonObject newParty = body != null && body.has("party") && body.get("party").isJsonObject() ? body.getAsJsonObject("party") : null;
        State newState = body == null ? null : GSON.fromJson(body, State.class);
        List<JsonObject> newInvites = new ArrayList<>();
        if (body != null) for (JsonElement e : body.getAsJsonArray("invites")) newInvites.add(e.getAsJsonObject());
        boolean partyChanged = !String.valueOf(newParty).equals(String.valueOf(party));
        boolean changed = partyChanged || !GSON.toJson(newState).equals(GSON.toJson(state))
                || !newInvites.equals(invites);
        party = newParty;
        state = newState;
        invites = List.copyOf(newInvites);
        List<PartyEvent> all = new ArrayList<>(events);
        if (partyChanged) all.add(new PartyEvent("party", newParty));
        if (changed) all.add(new PartyEvent("state", null));
        for (PartyEvent event : all) {
            if (event.type().startsWith("party")) {
                for (Consumer<PartyEvent> l : PARTY_LISTENERS) Platform.runLater(() -> l.accept(event));
            }
            for (Consumer<PartyEvent> l : LISTENERS) Platform.runLater(() -> l.accept(event));
        }
    }

    private static HttpRequest.Builder request(String path, String token) {
        return HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + token);
    }

    /** Why the backend didn't answer; a refused connection has no message of its own. */
    private static String noAnswer(IOException e) {
        return "The server didn't answer" + (e.getMessage() == null ? "." : " (" + e.getMessage() + ").");
    }

    /** The backend's {error} message, else the status code. */
    private static String error(HttpResponse<String> response) {
        try {
            JsonObject o = JsonParser.parseString(response.body()).getAsJsonObject();
            if (o.has("error")) return o.get("error").getAsString();
        } catch (RuntimeException ignored) {
            // not JSON
        }
        return "The server answered HTTP " + response.statusCode();
    }
}
