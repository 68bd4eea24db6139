/*
 * Keeps one signed-in game session and its refresh token, loading them from a JSON file when
 * constructed and rewriting that file on every sign-in. startSignIn asks for a device code and
 * polls the token endpoint on a virtual thread, while fresh renews a session that is too short for
 * a game by using the refresh token. Both paths end in signedIn, which trades the access token
 * through Xbox user auth, XSTS and the game's login for a game token and profile, then saves the
 * account and notifies the listeners. signOut clears the memory and the file, and
 * VeloPaths.useAccount follows every change of account.
 */
package net.bravovan.launcher.auth;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;

import static net.bravovan.launcher.auth.AuthHttp.str;

/**
 * The signed-in account. A device code signs the player in with Microsoft; that token goes
 * through Xbox Live and XSTS to the game's services for the game's access token and profile.
 * The account (with its refresh token) is kept in a JSON file, so it survives restarts.
 * The hosts come from {@code velo.authUrl}, {@code velo.xboxUrl}, {@code velo.xstsUrl} and
 * {@code velo.profileUrl}.
 */
public final class AccountAuth {
	/** The launcher's app id at the sign-in service. */
	private static final String CLIENT_ID = System.getProperty("velo.clientId", "00000000-0000-0000-0000-000000000000");
	/**
	 * offline_access asks the sign-in service for a refresh token, which fresh needs later.
	 */
	private static final String SCOPE = "XboxLive.signin offline_access";
	private static final Gson GSON = new Gson();
	/**
	 * Created lazily by get, under the class lock.
	 */
	private static AccountAuth shared;

	private final Path file;
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Volatile so that session() can read it without the lock and still see changes made on other
	 * threads by signedIn or signOut.
	 */
	private volatile MinecraftSession session;
	private volatile String refreshToken;

	/** A started sign-in: show {@code code} to the player; {@code result} completes once they approve it. */
	public record SignIn(DeviceCodeInfo code, CompletableFuture<MinecraftSession> result) {}

	/**
	 * The component names become the JSON keys in account.json, so renaming one makes existing
	 * files load that value as null.
	 */
	private record Saved(String uuid, String name, String token, long expiresAt, String refreshToken) {}

	/** Reads the account kept in {@code file}, if any. */
	public AccountAuth(Path file) {
		this.file = file;
		try {
			if (Files.exists(file)) {
				// If the JSON can't be parsed, the resulting exception is caught below and logged.
				Saved saved = GSON.fromJson(Files.readString(file), Saved.class);
				session = new MinecraftSession(saved.uuid(), saved.name(), saved.token(), saved.expiresAt());
				refreshToken = saved.refreshToken();
				VeloPaths.useAccount(saved.uuid());
			}
		} catch (IOException | RuntimeException e) {
			LauncherLog.warn("Couldn't read the account", e);
		}
	}

	/** The launcher's account, kept in {@code account.json} under {@link VeloPaths#root()}. */
	public static synchronized AccountAuth get() {
		if (shared == null) shared = new AccountAuth(VeloPaths.root().resolve("account.json"));
		return shared;
	}

	static String profileUrl() {
		return System.getProperty("velo.profileUrl", "https://api.minecraftservices.com");
	}

	private static String tokenUrl() {
		return authUrl() + "/token";
	}

	private static String authUrl() {
		return System.getProperty("velo.authUrl", "https://login.microsoftonline.com/consumers/oauth2/v2.0");
	}

	/** The signed-in session, or null while signed out. */
	public MinecraftSession session() {
		return session;
	}

	/** Runs {@code listener} (on the thread that made the change) after each sign-in, refresh and sign-out. */
	public void onChange(Runnable listener) {
		listeners.add(listener);
	}

	/**
	 * Asks for a device code and polls for the player's approval in the background. Cancelling
	 * {@code result} stops the polling.
	 */
	public SignIn startSignIn() throws IOException {
		JsonObject o = AuthHttp.json(AuthHttp.form(authUrl() + "/devicecode", Map.of("client_id", CLIENT_ID, "scope", SCOPE)));
		// When the response has no interval, polling waits 5 seconds between requests.
		DeviceCodeInfo code = new DeviceCodeInfo(str(o, "device_code"), str(o, "user_code"), str(o, "verification_uri"),
			o.get("expires_in").getAsInt(), o.has("interval") ? o.get("interval").getAsInt() : 5, str(o, "message"));
		CompletableFuture<MinecraftSession> result = new CompletableFuture<>();
		// Polling runs on its own virtual thread so that startSignIn can return the code at once.
		// Any failure, including an interrupt, completes result exceptionally.
		Thread.ofVirtual().name("velo-sign-in").start(() -> {
			try {
				MinecraftSession s = poll(code, result);
				// A null result means result was already done, for example cancelled, so nothing
				// more is completed.
				if (s != null) result.complete(s);
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return new SignIn(code, result);
	}

	private MinecraftSession poll(DeviceCodeInfo code, CompletableFuture<?> result) throws IOException, InterruptedException {
		// The deadline comes from expires_in: with 900 seconds, end is now plus 900000 ms.
		long end = System.currentTimeMillis() + code.expiresInSeconds() * 1000L;
		// Clamped to at least one second, so an interval of zero or below can't make the loop
		// spin.
		int interval = Math.max(1, code.intervalSeconds());
		while (System.currentTimeMillis() < end) {
			Thread.sleep(interval * 1000L);
			// Checked after each sleep, so a cancellation made during the wait stops polling
			// before another request is sent.
			if (result.isDone()) return null;
			HttpResponse<byte[]> r = AuthHttp.send(AuthHttp.form(tokenUrl(), Map.of("client_id", CLIENT_ID,
				"grant_type", "urn:ietf:params:oauth:grant-type:device_code", "device_code", code.deviceCode())));
			JsonObject o = AuthHttp.parse(r.body());
			if (r.statusCode() == 200) return signedIn(o);
			String error = str(o, "error");
			// slow_down adds 5 seconds to every later wait, so 5 s becomes 10 s and then 15 s if
			// it repeats. authorization_pending simply waits again, and any other error ends the
			// sign-in.
			if (error.equals("slow_down")) {
				interval += 5;
			} else if (!error.equals("authorization_pending")) {
				throw new IOException(error.isEmpty() ? "HTTP " + r.statusCode() + " from " + r.uri() : "Sign-in failed: " + error);
			}
		}
		// Reached only once the deadline has passed without an approval or an error.
		throw new IOException("The sign-in code expired");
	}

	/**
	 * The session, renewed first when {@link MinecraftSession#tooShortForGame()}; null while signed
	 * out. A refused refresh token signs the account out and throws "Refresh token rejected: ...";
	 * a failing service throws "HTTP <status> from <url>" and keeps the account.
	 */
	public synchronized MinecraftSession fresh() throws IOException {
		MinecraftSession s = session;
		// There is nothing to renew when signed out or when the session still has enough time
		// left.
		if (s == null || !s.tooShortForGame()) return s;
		// The object lock keeps two callers from refreshing at once. A second caller waits, then
		// sees the new session and returns it without sending a request.
		HttpResponse<byte[]> r = AuthHttp.send(AuthHttp.form(tokenUrl(), Map.of("client_id", CLIENT_ID,
			"grant_type", "refresh_token", "refresh_token", refreshToken, "scope", SCOPE)));
		JsonObject o = AuthHttp.parse(r.body());
		String error = str(o, "error");
		// Only these three errors on a 400 mean the refresh token itself is no longer valid. Every
		// other failure throws but keeps the account, so a later call can try again.
		if (r.statusCode() == 400 && List.of("invalid_grant", "interaction_required", "consent_required").contains(error)) {
			signOut();
			throw new IOException("Refresh token rejected: " + error + " " + str(o, "error_description"));
		}
		if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + " from " + r.uri());
		return signedIn(o);
	}

	/** Forgets the account and its file. */
	public synchronized void signOut() {
		session = null;
		refreshToken = null;
		try {
			// A failed delete is only logged, because the in-memory account has already been
			// cleared and session() returns null either way.
			Files.deleteIfExists(file);
		} catch (IOException e) {
			LauncherLog.warn("Couldn't delete the account file", e);
		}
		VeloPaths.useAccount(null);
		fire();
	}

	/** Takes Microsoft's tokens through to the game's token and profile, and keeps the account. */
	private MinecraftSession signedIn(JsonObject tokens) throws IOException {
		// The network chain runs before the lock is taken. The file is written before the fields
		// change, so a write that fails throws and leaves the old session in place.
		MinecraftSession s = game(str(tokens, "access_token"));
		// A refresh response may omit a new refresh token, and then the current one is kept.
		String refresh = tokens.has("refresh_token") ? str(tokens, "refresh_token") : refreshToken;
		synchronized (this) {
			Files.createDirectories(file.getParent());
			Files.writeString(file, GSON.toJson(new Saved(s.uuid(), s.username(), s.minecraftAccessToken(),
				s.expiresAtMillis(), refresh)), StandardCharsets.UTF_8);
			session = s;
			refreshToken = refresh;
		}
		VeloPaths.useAccount(s.uuid());
		LauncherLog.info("Signed in as " + s.username());
		fire();
		return s;
	}

	private static MinecraftSession game(String microsoftToken) throws IOException {
		JsonObject xbl = AuthHttp.json(AuthHttp.post(System.getProperty("velo.xboxUrl", "https://user.auth.xboxlive.com")
			+ "/user/authenticate", Map.of("Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
			"RpsTicket", "d=" + microsoftToken), "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT")));
		JsonObject xsts = AuthHttp.json(AuthHttp.post(System.getProperty("velo.xstsUrl", "https://xsts.auth.xboxlive.com")
			+ "/xsts/authorize", Map.of("Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(str(xbl, "Token"))),
			"RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT")));
		// uhs is taken from the first xui claim and joined with the XSTS token to form the
		// identity token "XBL3.0 x=uhs;token".
		String uhs = str(xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject(), "uhs");
		// The time is taken before the login request, so the expiry errs early: an expires_in of
		// 86400 gives now plus 86400000 ms.
		long now = System.currentTimeMillis();
		JsonObject login = AuthHttp.json(AuthHttp.post(profileUrl() + "/authentication/login_with_xbox",
			Map.of("identityToken", "XBL3.0 x=" + uhs + ";" + str(xsts, "Token"))));
		String token = str(login, "access_token");
		JsonObject profile = AuthHttp.json(AuthHttp.get(profileUrl() + "/minecraft/profile")
			.header("Authorization", "Bearer " + token).build());
		return new MinecraftSession(str(profile, "id"), str(profile, "name"), token, now + login.get("expires_in").getAsLong() * 1000);
	}

	private void fire() {
		// Listeners run in the order they were added, on the caller's thread. One that throws is
		// logged and the rest still run, and the copy-on-write list lets listeners be added while
		// this loop runs.
		for (Runnable listener : listeners) {
			try {
				listener.run();
			} catch (RuntimeException e) {
				LauncherLog.warn("Account listener failed", e);
			}
		}
	}
}
