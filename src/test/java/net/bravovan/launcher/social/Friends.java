/*
 * Test helper holding two backend identities: the launcher's signed-in seed player, driven through
 * LauncherSocial, and the seed friend, whose token is opened once per class load and used for raw
 * HTTP calls. signIn puts both into a known state with no party, call talks to the backend as the
 * friend, and await polls a condition.
 */
package net.bravovan.launcher.social;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.stubs.Accounts;
import net.bravovan.stubs.Backend;

/** Test support: the signed-in seed player, and the seed friend acting through the backend. */
public final class Friends {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Opened once when the class loads, so every test in a run acts as the same friend session.
     */
    private static final String TOKEN = Backend.open(new Backend.Account(Accounts.FRIEND, "Friend"));

    private Friends() {}

    /** Signs the seed player in, opens their backend session, and takes both out of any party. */
    public static void signIn() throws Exception {
        Stand.stub();
        // A kept account may come from an earlier run's stand-in, which is gone.
        if (LauncherSocial.sessionToken() == null) {
            AccountAuth.get().signOut();
            LauncherSocial.connect(AccountAuth.get().startSignIn().result().get(20, TimeUnit.SECONDS));
        }
        // The player leaves through the launcher and the friend through the backend, so each test
        // starts with neither in a party.
        LauncherSocial.partyLeave().get();
        call("/v1/party/leave", new JsonObject());
    }

    /** A backend call as the friend: GET without a body, else POST; answers the JSON. */
    public static JsonObject call(String path, JsonObject body) throws Exception {
        // The builder defaults to GET and switches to POST only when a body is given. A reply that
        // is not a JSON object makes getAsJsonObject throw.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(LauncherSocial.baseUrl() + path))
                .header("Authorization", "Bearer " + TOKEN);
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        return JsonParser.parseString(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body())
                .getAsJsonObject();
    }

    /** Waits up to five seconds for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 50 ms apart. The condition is checked once more after the loop, so a
        // change during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("it didn't happen in time");
    }
}
