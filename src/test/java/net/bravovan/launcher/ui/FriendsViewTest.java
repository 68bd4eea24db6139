/*
 * Exercises the friends page and the home friends card against the social backend. Each test signs
 * in through Friends.signIn, changes backend state with Friends.call, and reads the UI as the list
 * of label texts that texts collects. Several tests point the velo.backend property at a loopback
 * address where nothing answers, to bring up the offline messages. Those tests restore the
 * property, the session and the current page in finally, because later tests read the same
 * property and backend state.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import net.bravovan.launcher.LauncherApp;
import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.auth.SkinFetcher;
import net.bravovan.launcher.social.Friends;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.ui.glass.HomePanels;
import net.bravovan.stubs.Accounts;

class FriendsViewTest {

    @Test
    void friendsPageAndHomeCardShowWhoIsOnlineAndWhatTheyPlay() throws Exception {
        Friends.signIn();
        JsonObject presence = new JsonObject();
        presence.addProperty("kind", "server");
        presence.addProperty("detail", "localhost:25565");
        Friends.call("/v1/social/presence", presence);
        // Friends.await holds until the polled snapshot shows Accounts.FRIEND online with the
        // presence just sent. Reading the page earlier could still show the friend offline.
        Friends.await(() -> LauncherSocial.snapshot().friends.stream()
                .anyMatch(f -> f.uuid.equals(Accounts.FRIEND) && f.online));

        // The page counts online friends and shows the server address taken from the presence
        // detail.
        List<String> page = Stand.fx(() -> texts(FriendsView.build(null)));
        assertTrue(page.contains("1 online"), page.toString());
        assertTrue(page.contains("Friend"), page.toString());
        assertTrue(page.contains("Playing on localhost:25565"), page.toString());

        List<String> joined = new ArrayList<>();
        List<String> card = Stand.fx(() -> {
            // The join handler records each address it receives. Firing every Join button
            // therefore proves the card passes the friend's server address on.
            Node node = HomePanels.friends(joined::add, () -> {});
            Stand.all(node).stream().filter(n -> n instanceof Button b && "Join".equals(b.getText()))
                    .forEach(n -> ((Button) n).fire());
            return texts(node);
        });
        // The card writes the online count in capitals, unlike the page's "1 online".
        assertTrue(card.contains("1 ONLINE"), card.toString());
        assertTrue(card.contains("Playing on localhost:25565"), card.toString());
        assertEquals(List.of("localhost:25565"), joined);
    }

    @Test
    void aFriendIsRemovedAskedForByNameAndAccepted() throws Exception {
        LauncherApp app = Stand.app();
        Friends.signIn();
        Node list = Stand.fx(() -> {
            app.navigate("friends");
            // The list is looked up by id inside the friends page, so the waits below watch the
            // live node as it refreshes.
            return Stand.all(((Stage) app.window()).getScene().lookup("#page-friends")).stream()
                    .filter(n -> "friends-list".equals(n.getId())).findFirst().orElseThrow();
        });
        try {
            // Each step waits on the list's labels, because a removal or an accept goes through
            // the backend before the list redraws.
            Screen.waitFor(() -> texts(list).contains("Friend"));
            Stand.fx(() -> { button(list, "Remove").fire(); return null; });
            Screen.waitFor(() -> texts(list).contains("No friends yet."));

            TextField name = Screen.find(TextField.class, f -> "Add a friend: username".equals(f.getPromptText()));
            // Each pair is a name typed into the field and the label expected back: an unknown
            // name gives an error, a known one a confirmation.
            for (String[] asked : new String[][] {{"Nobody", "No player is called Nobody"},
                    {"friend", "Friend request sent to friend"}}) {
                Stand.fx(() -> { name.setText(asked[0]); name.fireEvent(new ActionEvent()); return null; });
                Screen.text(Label.class, asked[1]);
            }
            // The backend's pending events are expected to list a request from Builder first.
            assertEquals("Builder", Friends.call("/v1/social/events", null).getAsJsonArray("requests")
                    .get(0).getAsJsonObject().get("username").getAsString());

            // A request from Builder is sent through the backend so the list shows it with an
            // Accept button.
            Friends.call("/v1/social/request", object("name", "Builder"));
            Screen.waitFor(() -> texts(list).contains("Wants to be your friend"));
            Stand.fx(() -> { button(list, "Accept").fire(); return null; });
            Screen.waitFor(() -> texts(list).contains("Friend") && !texts(list).contains("Wants to be your friend"));
        } finally {
            // Cleanup restores the starting social state whatever failed. It sends Builder's
            // request, accepts Accounts.FRIEND again, declines the request addressed with
            // Accounts.PLAYER's uuid, and finally returns the app to home.
            Friends.call("/v1/social/request", object("name", "Builder"));
            LauncherSocial.respondFriend(Accounts.FRIEND, true).get();
            JsonObject decline = object("uuid", Accounts.PLAYER);
            decline.addProperty("accept", false);
            Friends.call("/v1/social/respond", decline);
            Stand.fx(() -> { app.navigate("home"); return null; });
        }
    }

    @Test
    void aHeadShowsTheFaceOfThePlayersSkin() throws Exception {
        Friends.signIn();
        Node page = Stand.fx(() -> FriendsView.build(null));
        Rectangle face = Screen.waitFor(() -> Stand.all(page).stream()
                .filter(n -> n instanceof Rectangle r && r.getFill() instanceof ImagePattern)
                .map(Rectangle.class::cast).findFirst().orElse(null));
        // The expected colour is the skin's pixel (8, 8), read from the same PNG bytes fetched for
        // the friend.
        int skin = ImageIO.read(new ByteArrayInputStream(SkinFetcher.ofPlayer(Accounts.FRIEND).pngBytes())).getRGB(8, 8);
        // The head drawn: its face's skin pixels (1, 1) and (6, 6), where the rest of the skin's front has none.
        PixelReader head = Stand.fx(() -> face.snapshot(null, null).getPixelReader());
        // For a rectangle 32 pixels wide, the samples land at 32 × 1.5 / 8 = 6 and 32 × 6.5 / 8 =
        // 26, the middles of face cells 1 and 6 of 8.
        for (double at : new double[] {1.5 / 8, 6.5 / 8})
            assertEquals(skin, head.getArgb((int) (face.getWidth() * at), (int) (face.getHeight() * at)));
    }

    @Test
    void offlineTheFriendsPageSaysTheServerDidNotAnswer() throws Exception {
        LauncherApp app = Stand.app();
        Friends.signIn();
        MinecraftSession session = AccountAuth.get().session();
        String backend = LauncherSocial.baseUrl();
        // Disconnecting first makes the next connect start with no session, so its failure is what
        // sets the offline state.
        LauncherSocial.connect(null);
        // Nothing is expected to listen on port 1 of loopback. The connect therefore fails with an
        // IOException rather than an HTTP error.
        System.setProperty("velo.backend", "http://127.0.0.1:1");
        try {
            assertThrows(IOException.class, () -> LauncherSocial.connect(session));
            List<String> page = Stand.fx(() -> {
                app.navigate("friends");
                return texts(((Stage) app.window()).getScene().lookup("#page-friends"));
            });
            assertTrue(page.contains("Sign in and connect to the Velo server to use parties. The server didn't answer."),
                    page.toString());
        } finally {
            // The property must be restored before reconnecting; otherwise the reconnect would
            // fail against the dead address too.
            System.setProperty("velo.backend", backend);
            LauncherSocial.connect(session);
            Stand.fx(() -> { app.navigate("home"); return null; });
        }
    }

    @Test
    void aPollTheServerDoesNotAnswerShowsWhyInPlaceOfTheFriends() throws Exception {
        LauncherApp app = Stand.app();
        Friends.signIn();
        String backend = LauncherSocial.baseUrl();
        Stand.fx(() -> { app.navigate("friends"); return null; });
        Node list = Stand.find(Node.class, n -> "friends-list".equals(n.getId()));
        try {
            Screen.waitFor(() -> texts(list).contains("Friend"));
            // Changing the property while the page is open makes the next poll fail. The list then
            // holds a single label with the reason instead of the friends.
            System.setProperty("velo.backend", "http://127.0.0.1:1");
            Screen.waitFor(() -> texts(list).equals(List.of("The server didn't answer.")));
        } finally {
            System.setProperty("velo.backend", backend);
            // Waiting for the friends to return keeps the next test from starting on the error
            // view.
            Screen.waitFor(() -> texts(list).contains("Friend"));
            Stand.fx(() -> { app.navigate("home"); return null; });
        }
    }

    @Test
    void signedInWhileTheServerDoesNotAnswerTheFriendsComeOnceItAnswers() throws Exception {
        LauncherApp app = Stand.app();
        Friends.signIn();
        String backend = LauncherSocial.baseUrl();
        System.setProperty("velo.backend", "http://127.0.0.1:1");
        try {
            // Signing out and in while the backend is down leaves the account signed in but no
            // social session open. Waiting for a non-empty status ensures the failed attempt has
            // been recorded.
            AccountAuth.get().signOut();
            AccountAuth.get().startSignIn().result().get(20, TimeUnit.SECONDS);
            Stand.until(20, () -> !LauncherSocial.status().isEmpty());
            List<String> home = Stand.fx(() -> {
                app.navigate("home");
                return texts(((Stage) app.window()).getScene().lookup("#page-home"));
            });
            // The account itself is signed in, so home must report the unanswered server rather
            // than ask the player to sign in.
            assertFalse(home.contains("Sign in to see your friends."), home.toString());
            assertTrue(home.stream().anyMatch(t -> t != null && t.startsWith("The server didn't answer")), home.toString());
            Stand.fx(() -> { app.navigate("friends"); return null; });
        } finally {
            System.setProperty("velo.backend", backend);
        }
        // Back online, the launcher opens the backend session and the page fills, its party column too.
        Node page = Stand.fx(() -> ((Stage) app.window()).getScene().lookup("#page-friends"));
        // Up to 60 seconds are allowed for the launcher to retry on its own and fill the page,
        // including the party column.
        Stand.until(60, () -> texts(page).contains("Friend")
                && texts(page).stream().noneMatch(t -> t != null && t.startsWith("Sign in and connect")));
        // A launcher presence is posted so a friend is online again, which makes the home card's
        // count checkable after recovery.
        Friends.call("/v1/social/presence", object("kind", "launcher"));
        Friends.await(() -> LauncherSocial.snapshot().friends.stream().anyMatch(f -> f.online));
        List<String> home = Stand.fx(() -> {
            app.navigate("home");
            return texts(((Stage) app.window()).getScene().lookup("#page-home"));
        });
        assertTrue(home.contains("1 ONLINE"), home.toString());
    }

    @Test
    void aKeptAccountWhoseGameTokenRanOutIsRefusedThenTheLauncherRenewsItForTheBackend() throws Exception {
        Stand.app();
        Friends.signIn();
        String backend = LauncherSocial.baseUrl(), auth = System.getProperty("velo.authUrl");
        System.setProperty("velo.backend", "http://127.0.0.1:1");
        try {
            // Tokens lasting 2 seconds make the kept session expire within the 20-second wait
            // below.
            Accounts.tokenSeconds(2);
            AccountAuth.get().signOut();
            AccountAuth.get().startSignIn().result().get(20, TimeUnit.SECONDS);
            // A 2 s token is always too short, so each renewal asks for another: a sign-in service that
            // doesn't answer ends that before the next renewal spends its refresh token.
            System.setProperty("velo.authUrl", "http://127.0.0.1:1");
            // Stand.until hands back the lambda's value. The lambda returns the kept session once
            // its expiresAtMillis lies in the past, and null keeps the wait going.
            MinecraftSession expired = Stand.until(20, () -> {
                MinecraftSession kept = AccountAuth.get().session();
                return kept.expiresAtMillis() < System.currentTimeMillis() ? kept : null;
            });
            // The sign-in service and a normal token length are restored before connecting, so the
            // launcher's later renewal can succeed.
            System.setProperty("velo.authUrl", auth);
            Accounts.tokenSeconds(86_400);
            // With the backend down the connect fails. Once the backend answers, the expired token
            // is refused, and that refusal must not be reported as an unanswered server.
            assertThrows(IOException.class, () -> LauncherSocial.connect(expired));
            System.setProperty("velo.backend", backend);
            // The backend answers again (the launcher hears it) and refuses the token that ran out.
            assertThrows(IOException.class, () -> LauncherSocial.connect(expired));
            assertFalse(LauncherSocial.status().contains("didn't answer"), LauncherSocial.status());
        } finally {
            System.setProperty("velo.authUrl", auth);
            Accounts.tokenSeconds(86_400);
            System.setProperty("velo.backend", backend);
        }
        // With everything restored, the launcher is expected to renew on its own: a backend token
        // appears and the game session is no longer too short.
        Stand.until(60, () -> LauncherSocial.sessionToken() != null && !AccountAuth.get().session().tooShortForGame());
    }

    private static Button button(Node node, String text) {
        // Returns the first Button under the node whose text is exactly the given text;
        // orElseThrow fails the test when no such button is shown.
        return (Button) Stand.all(node).stream().filter(n -> n instanceof Button b && text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static List<String> texts(Node node) {
        // Collects the texts of Label nodes only, in the order Stand.all yields them. Buttons are
        // not Labels, so their texts are left out.
        return Stand.all(node).stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).toList();
    }
}
