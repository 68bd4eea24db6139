/*
 * Checks how AccountAuth keeps a sign-in in an account file and renews it. A session survives a
 * new AccountAuth built on the same file. A revoked account is signed out both in memory and on
 * disk. A 503 outage leaves the session in place. Each test cuts the token lifetime to 60 seconds
 * so that fresh() has to renew it; reset puts back the 86,400-second lifetime and clears the
 * outage after every test.
 */
package net.bravovan.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravovan.launcher.Connectivity;
import net.bravovan.launcher.Stand;
import net.bravovan.stubs.Accounts;

class AccountAuthTest {
	@TempDir
	Path dir;

	@BeforeEach
	void stub() throws Exception {
		Stand.stub();
	}

	@AfterEach
	void reset() {
		Accounts.down(0);
		Accounts.tokenSeconds(86_400);
	}

	/**
	 * The device-code sign-in must show a non-empty user code. Its result is awaited for at most
	 * 20 seconds.
	 */
	private MinecraftSession signIn(AccountAuth auth) throws Exception {
		AccountAuth.SignIn signIn = auth.startSignIn();
		assertFalse(signIn.code().userCode().isEmpty());
		return signIn.result().get(20, TimeUnit.SECONDS);
	}

	@Test
	void keptAcrossRestartAndRefreshed() throws Exception {
		Accounts.tokenSeconds(60);
		MinecraftSession first = signIn(new AccountAuth(dir.resolve("account.json")));

		AccountAuth restarted = new AccountAuth(dir.resolve("account.json"));
		assertEquals(first, restarted.session());
		MinecraftSession fresh = restarted.fresh();
		assertEquals(Accounts.PLAYER, fresh.uuid());
		assertNotEquals(first.minecraftAccessToken(), fresh.minecraftAccessToken());
	}

	@Test
	void refusedRefreshSignsOut() throws Exception {
		Accounts.tokenSeconds(60);
		AccountAuth auth = new AccountAuth(dir.resolve("account.json"));
		signIn(auth);
		Accounts.revoke(Accounts.PLAYER);

		IOException error = assertThrows(IOException.class, auth::fresh);
		// The refused refresh must count as a dead account. The session must then be gone both
		// from this AccountAuth and from the file, since a new instance built on it finds none.
		assertTrue(Connectivity.accountDead(error), error.getMessage());
		assertNull(auth.session());
		assertNull(new AccountAuth(dir.resolve("account.json")).session());
	}

	@Test
	void serviceOutageKeepsAccount() throws Exception {
		Accounts.tokenSeconds(60);
		AccountAuth auth = new AccountAuth(dir.resolve("account.json"));
		MinecraftSession session = signIn(auth);
		Accounts.down(503);

		IOException error = assertThrows(IOException.class, auth::fresh);
		// A 503 must be treated as passing: keepAccount is true, accountDead is false, and the
		// same session stays.
		assertTrue(Connectivity.keepAccount(error), error.getMessage());
		assertFalse(Connectivity.accountDead(error));
		assertEquals(session, auth.session());
	}
}
