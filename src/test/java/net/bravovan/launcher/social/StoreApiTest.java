/*
 * Checks the store client against the backend. The slow sign-in runs once and is shared by every
 * test. Each test starts from reset player and friend accounts, a connected social session and a
 * loaded wallet. The tests cover a wishlist toggle surviving a reload, the errors and fallbacks
 * when signed out or when nothing listens, and a saved referral code being redeemed after sign-in.
 */
package net.bravovan.launcher.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.stubs.Accounts;
import net.bravovan.stubs.Store;

class StoreApiTest {
	private static MinecraftSession session;

	@BeforeAll
	static void signIn(@TempDir Path dir) throws Exception {
		Stand.stub();
		// The session is static so sign-in happens once for the class. The future is bounded to 30
		// seconds, so a stuck flow fails the class instead of hanging it.
		session = new AccountAuth(dir.resolve("account.json")).startSignIn().result().get(30, TimeUnit.SECONDS);
	}

	@BeforeEach
	void freshAccount() throws Exception {
		Store.fresh(Accounts.PLAYER);
		Store.fresh(Accounts.FRIEND);
		LauncherSocial.connect(session);
		// Loading the wallet here means every test begins with state already read from the
		// backend.
		StoreApi.wallet();
	}

	@Test
	void wishlistTurnedOffReachesTheBackend() throws Exception {
		// The first toggle turns the wish on. Reloading the wallet between steps makes the second
		// toggle and the final check read the backend's state, not only local state.
		StoreApi.toggleWishlist("aura_orbit");
		StoreApi.wallet();
		assertFalse(StoreApi.toggleWishlist("aura_orbit"));
		StoreApi.wallet();
		assertFalse(StoreApi.wishlisted("aura_orbit"));
	}

	@Test
	void signedOutAndUnreachable() throws Exception {
		LauncherSocial.connect(null);
		// Signed out, the call fails with status 401, the balance reads -1 and the client reports
		// itself not connected.
		assertEquals(401, assertThrows(StoreApi.StoreError.class, StoreApi::wallet).status);
		assertEquals(-1, StoreApi.balance());
		assertFalse(StoreApi.connected());

		LauncherSocial.connect(session);
		String backend = System.getProperty("velo.backend");
		int port;
		// Binding port 0 lets the system pick a free loopback port. Closing the socket at once
		// leaves a port nothing listens on, and that refused connection is expected to be reported
		// as status 0.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		System.setProperty("velo.backend", "http://127.0.0.1:" + port + "/backend");
		try {
			assertEquals(0, assertThrows(StoreApi.StoreError.class, StoreApi::rewards).status);
		} finally {
			// The property is restored in finally so later tests reach the backend again even if
			// the assertion fails.
			System.setProperty("velo.backend", backend);
		}
	}

	@Test
	void savedReferralCodeIsRedeemedOnceSignedIn() throws Exception {
		// The code is saved before the wallet load, which is where it is expected to be redeemed.
		// Afterwards the referral names the inviter and can no longer be redeemed.
		StoreApi.savePendingReferral("FRIEND-8E7D");
		StoreApi.wallet();
		assertEquals("Friend", StoreApi.referral().getAsJsonObject("invitedBy").get("username").getAsString());
		assertFalse(StoreApi.referral().get("canRedeem").getAsBoolean());
	}
}
