/*
 * End-to-end party tests between the launcher's player and a friend acting through the backend
 * with Friends. They cover invites from the home card, two-way chat in the PartyChat card, handing
 * over leadership, leaving, kicks, party events arriving on the FX thread, and sharing the launch
 * and modpack sync. UI nodes are built and fired inside Stand.fx, while backend state is polled
 * with Friends.await because updates arrive asynchronously. Every test begins with Friends.signIn
 * so no party carries over. LauncherSocial futures answer null on success or an error message
 * string, as the asserts show.
 */
package net.bravovan.launcher.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.ui.glass.HomePanels;
import net.bravovan.launcher.ui.glass.PartyChat;
import net.bravovan.stubs.Accounts;

class PartyTest {

    @Test
    void leaderInvitesChatsHandsOverAndLeaves() throws Exception {
        Friends.signIn();
        Friends.call("/v1/social/events", null);
        Friends.await(() -> LauncherSocial.snapshot().friends.getFirst().online);
        // Creating the party makes the player its leader; null means success.
        assertNull(LauncherSocial.partyCreate().get());
        assertTrue(LauncherSocial.isPartyLeader());

        // Invited from the home card, accepted by the friend.
        Stand.fx(() -> {
            // Stand.all walks the card's nodes. The invite button is found by its tooltip starting
            // "Invite Friend" and fired.
            for (Node n : Stand.all(HomePanels.friends(a -> {}, () -> {})))
                if (n instanceof Button b && b.getTooltip() != null && b.getTooltip().getText().startsWith("Invite Friend")) b.fire();
            return null;
        });
        // Until the friend answers, the invite sits in the party's "invited" list.
        Friends.await(() -> LauncherSocial.party().getAsJsonArray("invited").size() == 1);
        JsonObject invite = Friends.call("/v1/social/events", null).getAsJsonArray("invites").get(0).getAsJsonObject();
        // The friend sees the player named "Builder".
        assertEquals("Builder", invite.get("fromName").getAsString());
        Friends.call("/v1/party/respond", object("party", invite.get("party").getAsString(), "accept", true));
        Friends.await(() -> LauncherSocial.party().getAsJsonArray("members").size() == 2);

        // Chat both ways through the home page's chat card.
        Node chat = Stand.fx(() -> {
            Node card = PartyChat.create();
            new Scene(new StackPane(card));
            TextField input = (TextField) Stand.all(card).stream().filter(n -> n instanceof TextField).findFirst().orElseThrow();
            input.setText("ready?");
            // Firing the field's action event sends its text, the way pressing Enter would.
            input.fireEvent(new javafx.event.ActionEvent());
            return card;
        });
        // Checked from the friend's side, through the chat in the party that the friend reads.
        Friends.await(() -> chatTexts(friendParty()).contains("ready?"));
        Friends.call("/v1/party/chat", object("text", "go!"));
        Friends.await(() -> fx(() -> labels(chat).contains("go!")));
        // The card's header counts members after a middle dot.
        assertTrue(fx(() -> labels(chat).contains("Party chat \u00b7 2")));
        // Past the 40 lines the card keeps, a new line still shows.
        for (int i = 0; i < 40; i++) Friends.call("/v1/party/chat", object("text", "line " + i));
        Friends.await(() -> fx(() -> labels(chat).contains("line 39")));
        Friends.call("/v1/party/chat", object("text", "line 40"));
        Friends.await(() -> fx(() -> labels(chat).contains("line 40")));

        // Handed over, the old leader is a member.
        assertNull(LauncherSocial.partyTransfer(Accounts.FRIEND).get());
        assertFalse(LauncherSocial.isPartyLeader());

        Stand.fx(() -> {
            // Fires the card's Leave button.
            Stand.all(chat).stream().filter(n -> n instanceof Button b && "Leave".equals(b.getText()))
                    .forEach(n -> ((Button) n).fire());
            return null;
        });
        // Leaving clears the player's party and hides the chat card.
        Friends.await(() -> LauncherSocial.party() == null && !fx(chat::isVisible));
        JsonObject left = friendParty();
        // The friend keeps the party as its leader and only member.
        assertEquals(Accounts.FRIEND, left.get("leader").getAsString());
        assertEquals(1, left.getAsJsonArray("members").size());
    }

    @Test
    void memberAcceptsAnInviteAndIsRemovedByTheLeader() throws Exception {
        Friends.signIn();
        // A CopyOnWriteArrayList because the FX thread adds events while the test thread reads
        // them.
        List<LauncherSocial.PartyEvent> onFx = new CopyOnWriteArrayList<>();
        Consumer<LauncherSocial.PartyEvent> listener = e -> {
            // Only events delivered on the FX thread are recorded, so each wait also proves the
            // thread they arrive on.
            if (Platform.isFxApplicationThread()) onFx.add(e);
        };
        Stand.fx(() -> {
            LauncherSocial.addPartyListener(listener);
            return null;
        });
        try {
            // The friend invites the player by uuid, which should reach the listener as a
            // party_invite event.
            Friends.call("/v1/party/invite", object("uuid", Accounts.PLAYER));
            Friends.await(() -> onFx.stream().anyMatch(e -> e.type().equals("party_invite")));
            JsonObject invite = LauncherSocial.partyInvites().getFirst();
            assertEquals("Friend", invite.get("leaderName").getAsString());

            // Accepting puts the player in the friend's party and clears the player's pending
            // invites.
            assertNull(LauncherSocial.partyRespond(invite.get("party").getAsString(), true).get());
            assertEquals(Accounts.FRIEND, LauncherSocial.party().get("leader").getAsString());
            assertTrue(LauncherSocial.partyInvites().isEmpty());
            // A member trying to kick answers this error string instead of null.
            assertEquals("Only the party leader can do that", LauncherSocial.partyKick(Accounts.FRIEND).get());

            Friends.call("/v1/party/kick", object("uuid", Accounts.PLAYER));
            Friends.await(() -> LauncherSocial.party() == null);
            // The final event is a "party" event with null data, which is what the player's
            // removal ends with.
            Friends.await(() -> onFx.getLast().type().equals("party") && onFx.getLast().data() == null);
        } finally {
            LauncherSocial.removePartyListener(listener);
            // A launcher window open in this test run shows the invite too; it was answered here.
            Stand.fx(() -> {
                // The window list is copied because closing a stage changes the live list.
                for (javafx.stage.Window w : List.copyOf(javafx.stage.Window.getWindows()))
                    if (w instanceof javafx.stage.Stage s && "Party invite".equals(s.getTitle())) s.close();
                return null;
            });
        }
    }

    @Test
    void leadersLaunchAsksMembersToFollowWithTheLeadersMods() throws Exception {
        Friends.signIn();
        assertNull(LauncherSocial.partyInvite(Accounts.FRIEND).get());
        JsonObject invite = Friends.call("/v1/social/events", null).getAsJsonArray("invites").get(0).getAsJsonObject();
        Friends.call("/v1/party/respond", object("party", invite.get("party").getAsString(), "accept", true));

        // Sync carries the profile name, the game version and an empty mods array.
        JsonObject sync = object("profile", "Lantern pack", "mcVersion", "1.21.4");
        sync.add("mods", new JsonArray());
        assertNull(LauncherSocial.partySync(sync).get());
        assertNull(LauncherSocial.partyLaunch("localhost:25565").get());

        JsonObject atFriend = Friends.call("/v1/social/events", null);
        // Picks the first party_launch from the friend's events and reads its data object.
        JsonObject launch = atFriend.getAsJsonArray("events").asList().stream().map(e -> e.getAsJsonObject())
                .filter(e -> e.get("type").getAsString().equals("party_launch")).findFirst().orElseThrow()
                .getAsJsonObject("data");
        assertEquals("Builder", launch.get("leaderName").getAsString());
        assertEquals("localhost:25565", launch.get("server").getAsString());
        JsonObject shared = atFriend.getAsJsonObject("party").getAsJsonObject("sync");
        assertEquals("Lantern pack", shared.get("profile").getAsString());
        // setAt is filled in when the sync is stored, so it must be positive.
        assertTrue(shared.get("setAt").getAsLong() > 0);
    }

    private static JsonObject friendParty() {
        try {
            // Checked exceptions are wrapped so this can be used inside the BooleanSupplier given
            // to Friends.await.
            return Friends.call("/v1/social/events", null).getAsJsonObject("party");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> chatTexts(JsonObject party) {
        return party.getAsJsonArray("chat").asList().stream().map(l -> l.getAsJsonObject().get("text").getAsString()).toList();
    }

    /**
     * Takes alternating keys and values. Boolean values stay booleans and every other value is
     * cast to String, so another type throws ClassCastException and an odd count runs past the
     * array.
     */
    private static JsonObject object(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof Boolean b) o.addProperty((String) keysAndValues[i], b);
            else o.addProperty((String) keysAndValues[i], (String) v);
        }
        return o;
    }

    /**
     * Wraps Stand.fx for the same reason as friendParty: the checks run inside lambdas that cannot
     * throw.
     */
    private static boolean fx(java.util.concurrent.Callable<Boolean> check) {
        try {
            return Stand.fx(check);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> labels(Node node) {
        // Answers the text of every Label under the node, in walk order.
        return Stand.all(node).stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).toList();
    }
}
