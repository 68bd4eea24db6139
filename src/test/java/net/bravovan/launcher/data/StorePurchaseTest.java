/*
 * Walks a signed-in player through the coin store: after Stand.stub() and Store.fresh() and a
 * finished sign-in, it checks an empty wallet, claims the login reward, buys one cape it can
 * afford and is refused one it can't. Balance, ownership and the cape library are checked after
 * every step, so the calls must run in this order.
 */
package net.bravovan.launcher.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.stubs.Accounts;
import net.bravovan.stubs.Store;

class StorePurchaseTest {
	@TempDir
	Path dir;

	@Test
	void loginRewardBuysACloak() throws Exception {
		Stand.stub();
		Store.fresh(Accounts.PLAYER);
		// Sign-in finishes asynchronously; its result is waited on for up to 30 seconds before
		// LauncherSocial is connected with it.
		LauncherSocial.connect(new AccountAuth(dir.resolve("account.json")).startSignIn().result().get(30, TimeUnit.SECONDS));
		WingsCatalog.refresh();
		StoreApi.wallet();
		assertEquals(0, CurrencyStore.balance());
		assertFalse(StoreOwnership.owns("cape_ember"));

		StoreApi.claimLogin();
		assertEquals(250, CurrencyStore.balance());
		// A null answer means the purchase went through: 250 coins less the cape's price leaves
		// the 50 checked next.
		assertNull(StorePurchase.buy(StoreCatalog.byId("cape_ember").orElseThrow()));
		assertEquals(50, CurrencyStore.balance());
		assertTrue(StoreOwnership.owns("cape_ember"));
		assertTrue(CapeLibrary.listAllBundles().stream().anyMatch(c -> "cape_ember".equals(CapeLibrary.sourceItemId(c))));

		// A refused purchase answers with the message text, and the balance and ownership checked
		// below stay unchanged.
		assertEquals("Not enough coins - it costs 1200, you have 50",
				StorePurchase.buy(StoreCatalog.byId("cape_tide").orElseThrow()));
		assertEquals(50, CurrencyStore.balance());
		assertFalse(StoreOwnership.owns("cape_tide"));
	}
}
