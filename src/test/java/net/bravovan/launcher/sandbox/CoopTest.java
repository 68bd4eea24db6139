/*
 * Tests the Coop link that carries JSON messages between a party's host and its members through
 * the relay. The class-wide setup teaches the relay three tokens, each mapped to a uuid, a name
 * and a party. Each test opens a host, joins members with Coop.join, sends with send, and collects
 * arrivals with the await helper, which polls drain. Messages the relay adds itself have a type
 * starting with an underscore, such as _join and _leave. Relayed messages carry a _from field
 * naming the sender. Each test closes its links in a finally block, members before the host.
 */
package net.bravovan.launcher.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.bravovan.launcher.Stand;
import net.bravovan.stubs.ArcadeRelay;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoopTest {

    @BeforeAll
    static void relay() throws Exception {
        // The stand-ins first: Coop reads the relay's address when it loads.
        Stand.stub();
        // Each token maps to {uuid, name, party}. The leader and the member share party-1, while
        // the loner is alone in party-2, so no host ever opens there.
        Map<String, String[]> sessions = Map.of(
                "leader-token", new String[]{"leader-uuid", "Leader", "party-1"},
                "member-token", new String[]{"member-uuid", "Member", "party-1"},
                "loner-token", new String[]{"loner-uuid", "Loner", "party-2"});
        var others = ArcadeRelay.sessions;
        // The previous lookup is kept as the fallback for every other token, so sessions set up
        // elsewhere still resolve after this one is installed.
        ArcadeRelay.sessions = token -> sessions.containsKey(token) ? sessions.get(token) : others.apply(token);
    }

    @Test
    void memberJoinsTheLeaderAndTheyTalk() throws Exception {
        // The host opens before anyone joins, because joining a party with no host is refused, as
        // the third test shows.
        Coop host = Coop.host("leader-token");
        Coop guest = Coop.join("member-token");
        try {
            JsonObject hello = new JsonObject();
            hello.addProperty("t", "hello");
            guest.send(hello);
            // await answers every message drained so far. The relay's _join therefore sits at
            // index 0, and the hello that ended the wait is last.
            List<JsonObject> atHost = await(host, m -> m.get("t").getAsString().equals("hello"));
            assertEquals("_join", atHost.get(0).get("t").getAsString());
            assertEquals("Member", atHost.get(0).get("name").getAsString());
            assertEquals("member-uuid", atHost.getLast().get("_from").getAsString());

            JsonObject set = new JsonObject();
            set.addProperty("t", "set");
            set.addProperty("x", 12);
            set.addProperty("id", Items.PLANKS);
            host.send(set);
            JsonObject atGuest = await(guest, m -> m.get("t").getAsString().equals("set")).getLast();
            assertEquals(Items.PLANKS, atGuest.get("id").getAsInt());
            // Messages from the host reach a guest with _from set to "host" rather than a uuid.
            assertEquals("host", atGuest.get("_from").getAsString());
        } finally {
            guest.close();
            host.close();
        }
    }

    @Test
    void aMemberWhoConnectsAgainStaysInTheGame() throws Exception {
        Coop host = Coop.host("leader-token");
        Coop first = Coop.join("member-token");
        Coop again = null;
        try {
            // Waiting for the first link's join makes the second connection a reconnect by a
            // member already in the game.
            await(host, m -> m.get("t").getAsString().equals("_join"));
            again = Coop.join("member-token");
            JsonObject hello = new JsonObject();
            hello.addProperty("t", "hello");
            again.send(hello);
            List<JsonObject> seen = await(host, m -> m.get("t").getAsString().equals("hello"));
            // The extra half second, followed by a final drain, lets any leave or join that comes
            // after the hello still show up in the check.
            Thread.sleep(500);
            seen.addAll(host.drain());
            // The old link's leave comes before the new join, so the member ends up in the game.
            assertEquals(List.of("_leave", "_join"), seen.stream().map(m -> m.get("t").getAsString())
                    .filter(t -> t.startsWith("_")).toList());
        } finally {
            // again stays null if anything before the second join threw, so it is closed only when
            // it was opened.
            if (again != null) again.close();
            first.close();
            host.close();
        }
    }

    @Test
    void joiningAPartyWithNoHostIsRefused() {
        // loner-token belongs to party-2, which has no host, so join throws an IOException whose
        // message is exactly "no host".
        IOException refused = assertThrows(IOException.class, () -> Coop.join("loner-token"));
        assertEquals("no host", refused.getMessage());
    }

    /** Drains messages until one matches, for up to five seconds. */
    private static List<JsonObject> await(Coop coop, Predicate<JsonObject> last) throws InterruptedException {
        List<JsonObject> seen = new ArrayList<>();
        // 100 rounds with a 50 ms sleep between them make the five seconds. Messages from every
        // round accumulate, so callers see earlier messages as well.
        for (int i = 0; i < 100; i++) {
            seen.addAll(coop.drain());
            if (seen.stream().anyMatch(last)) return seen;
            Thread.sleep(50);
        }
        // The failure message lists everything that did arrive, which helps tell a late message
        // from a wrong one.
        throw new AssertionError("no message came: " + seen);
    }
}
