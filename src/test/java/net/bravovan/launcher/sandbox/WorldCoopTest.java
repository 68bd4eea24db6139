/*
 * Runs two WorldGame instances in one JVM, a party leader and a member, and checks that co-op
 * gives them one shared world. Friends first builds a two-person party through the backend.
 * playUntil then steps both games on the FX thread, and every call into the member's game goes
 * through asMember, which swaps the launcher's signed-in session and social token to the member's
 * for the length of that call. Blocks placed by each side are polled for in the other's world. The
 * finally block disposes both games and restores the leader's sign-in and social connection for
 * the tests that follow.
 */
package net.bravovan.launcher.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javafx.scene.input.MouseButton;
import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.social.Friends;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.stubs.Accounts;
import net.bravovan.stubs.Backend;
import org.junit.jupiter.api.Test;

class WorldCoopTest {

    /** The member's own backend session and account, for the member's game. */
    private static final String MEMBER_TOKEN = Backend.open(new Backend.Account(Accounts.FRIEND, "Friend"));
    /**
     * Built directly rather than through a sign-in; it lives in AccountAuth only while asMember
     * runs.
     */
    private static final MinecraftSession MEMBER = new MinecraftSession(Accounts.FRIEND, "Friend", "-", Long.MAX_VALUE);

    /**
     * Runs the call as the member. WorldGame asks the launcher's one signed-in account and backend
     * session who plays, so the member's game in this JVM borrows them for its turn.
     */
    private static <T> T asMember(Callable<T> call) throws Exception {
        // Reflection opens the private instance field AccountAuth.session and the static field
        // LauncherSocial.sessionToken, which together say who is playing.
        Field session = AccountAuth.class.getDeclaredField("session");
        Field token = LauncherSocial.class.getDeclaredField("sessionToken");
        session.setAccessible(true);
        token.setAccessible(true);
        // sessionToken is static, so it is read and written with null as the target.
        Object mySession = session.get(AccountAuth.get()), myToken = token.get(null);
        session.set(AccountAuth.get(), MEMBER);
        token.set(null, MEMBER_TOKEN);
        try {
            return call.call();
        } finally {
            // Restoring in finally means a failing call never leaves the member signed in for the
            // leader's next frame or for later tests.
            session.set(AccountAuth.get(), mySession);
            token.set(null, myToken);
        }
    }

    /** Plays both games a frame at a time until the condition holds, for up to ten seconds. */
    private static void playUntil(WorldGame leader, WorldGame member, Callable<Boolean> done) throws Exception {
        // 500 rounds with a 20 ms sleep make about ten seconds, plus the time the frames
        // themselves take.
        for (int i = 0; i < 500; i++) {
            // Both updates and the check run in one FX call, so the condition sees the state left
            // by exactly this frame.
            boolean now = Stand.fx(() -> {
                leader.update(1 / 60.0);
                // With member null only the leader is stepped, which is how the first wait lets
                // the leader start hosting alone.
                if (member != null) asMember(() -> { member.update(1 / 60.0); return null; });
                return done.call();
            });
            if (now) return;
            Thread.sleep(20);
        }
        throw new AssertionError("it didn't happen in time");
    }

    @Test
    void theLeaderHostsAMemberJoinsAndTheySeeEachOthersBlocks() throws Exception {
        Friends.signIn();
        // The player invites the friend; null means the launcher accepted the request.
        assertNull(LauncherSocial.partyInvite(Accounts.FRIEND).get());
        // As the friend, reads the pending invites and accepts the first one.
        JsonObject invite = Friends.call("/v1/social/events", null).getAsJsonArray("invites").get(0).getAsJsonObject();
        JsonObject accept = new JsonObject();
        accept.addProperty("party", invite.get("party").getAsString());
        accept.addProperty("accept", true);
        Friends.call("/v1/party/respond", accept);
        // Waits until the player's own view of the party lists both members, so the games start
        // with the party already formed.
        Friends.await(() -> LauncherSocial.party() != null && LauncherSocial.party().getAsJsonArray("members").size() == 2);

        WorldGame leader = Stand.fx(() -> new WorldGame(WorldGameTest.arcade()));
        WorldGame member = Stand.fx(() -> new WorldGame(WorldGameTest.arcade()));
        try {
            // The member's game is stepped only after the leader reports that it is hosting.
            playUntil(leader, null, () -> leader.coopStatus().equals("Hosting for your party"));
            // The member joins through the relay and takes on the leader's world.
            playUntil(leader, member, () -> member.coopStatus().equals("In the party leader's world")
                    && leader.inParty());
            // Equal seeds show that the member generated the leader's world rather than its own.
            assertEquals(leader.world.seed, member.world.seed);

            // A block the leader places shows in the member's world, and the other way round.
            int[] byLeader = Stand.fx(() -> place(leader, -2, Items.PLANKS));
            playUntil(leader, member, () -> member.world.get(byLeader[0], byLeader[1]) == Items.PLANKS);
            // place runs inside asMember because selecting, giving and clicking all act on the
            // member's game.
            int[] byMember = Stand.fx(() -> asMember(() -> place(member, 2, Items.BRICK)));
            playUntil(leader, member, () -> leader.world.get(byMember[0], byMember[1]) == Items.BRICK);
        } finally {
            Stand.fx(() -> {
                leader.dispose();
                member.dispose();
                return null;
            });
            // signIn also takes both players out of the party, so the next test starts clean.
            Friends.signIn();
            // The launcher's social poll stops when it sees another session; a new session restarts it.
            LauncherSocial.connect(AccountAuth.get().session());
        }
    }

    /**
     * Places a block of {@code id} on the ground {@code dx} tiles from the player, or nearer to
     * the player where a tree already stands there in this world (further out may be out of reach);
     * returns where.
     */
    private static int[] place(WorldGame g, int dx, int id) {
        // Starts dx columns from the player's column. The loop below steps back toward the player
        // while the tile above the ground is taken. For example, with px 10.4 and dx -2 the search
        // tries column 8, then 9, then 10.
        int x = (int) Math.floor(g.px) + dx;
        while (g.world.get(x, g.world.surface(x) - 1) != 0) x -= Integer.signum(dx);
        // surface(x) - 1 is the row just above the ground, which is where the block goes.
        int y = g.world.surface(x) - 1;
        // The item is given first so the hotbar has a slot to select.
        g.give(id, 1);
        g.select(WorldGameTest.slotOf(g, id));
        WorldGameTest.click(g, MouseButton.SECONDARY, x, y);
        // Fails at once if the click did not place the block, rather than leaving the co-op wait
        // to time out.
        assertEquals(id, g.world.get(x, y));
        return new int[]{x, y};
    }
}
