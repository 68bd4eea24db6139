/*
 * Holds a signed-in player's profile and game token, and judges whether the token will outlast a
 * game.
 */
package net.bravovan.launcher.auth;

/**
 * A signed-in player: the game's profile (uuid without dashes, name) and the game's access token,
 * which runs out at {@code expiresAtMillis}.
 */
public record MinecraftSession(String uuid, String username, String minecraftAccessToken, long expiresAtMillis) {
	/** A game started now should be able to keep its token this long. */
	private static final long GAME_MILLIS = 4 * 3600_000L;

	/** True when the token runs out within four hours: renew it before starting a game. */
	public boolean tooShortForGame() {
		// For example, with 3 h left, 10,800,000 < 14,400,000 gives true; an already expired token
		// also gives true.
		return expiresAtMillis - System.currentTimeMillis() < GAME_MILLIS;
	}
}
