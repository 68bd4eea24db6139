/*
 * Downloads a player's skin picture in two ways: for the signed-in player from their own profile
 * using the access token, and for any player from the session server's public profile. Both read
 * the profile with AuthHttp.json, pick one skin entry and then fetch its picture with
 * AuthHttp.bytes. A non-2xx answer to either request therefore throws IOException.
 */
package net.bravovan.launcher.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static net.bravovan.launcher.auth.AuthHttp.str;

/** Players' skins from the game's services: the PNG and whether it has slim arms. */
public final class SkinFetcher {
	public record SkinData(byte[] pngBytes, boolean slim) {}

	private SkinFetcher() {}

	/** The signed-in player's active skin, from their profile; null when they wear none. */
	public static SkinData fetch(MinecraftSession session) throws IOException {
		JsonObject profile = AuthHttp.json(AuthHttp.get(AccountAuth.profileUrl() + "/minecraft/profile")
			.header("Authorization", "Bearer " + session.minecraftAccessToken()).build());
		if (!profile.has("skins")) return null;
		for (JsonElement e : profile.getAsJsonArray("skins")) {
			JsonObject skin = e.getAsJsonObject();
			// The first ACTIVE skin wins, and its variant is compared ignoring case.
			if (str(skin, "state").equals("ACTIVE")) {
				return new SkinData(AuthHttp.bytes(AuthHttp.get(str(skin, "url")).build()), str(skin, "variant").equalsIgnoreCase("SLIM"));
			}
		}
		return null;
	}

	/**
	 * Any player's skin by uuid (with or without dashes), from the textures property the session
	 * server ({@code velo.sessionServer}) gives; null when the player is unknown or wears none.
	 */
	public static SkinData ofPlayer(String uuid) throws IOException {
		// The velo.sessionServer system property, when set, replaces the default session server.
		JsonObject profile = AuthHttp.json(AuthHttp.get(System.getProperty("velo.sessionServer", "https://sessionserver.mojang.com")
			+ "/session/minecraft/profile/" + uuid.replace("-", "")).build());
		if (!profile.has("properties")) return null;
		for (JsonElement e : profile.getAsJsonArray("properties")) {
			JsonObject property = e.getAsJsonObject();
			if (!str(property, "name").equals("textures")) continue;
			// The property value is Base64 of a JSON document, and only its "textures" object is
			// used. Only the first "textures" property is ever looked at, because every path below
			// returns.
			JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder().decode(str(property, "value")),
				StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures");
			JsonObject skin = textures == null ? null : textures.getAsJsonObject("SKIN");
			if (skin == null) return null;
			boolean slim = skin.has("metadata") && str(skin.getAsJsonObject("metadata"), "model").equals("slim");
			return new SkinData(AuthHttp.bytes(AuthHttp.get(str(skin, "url")).build()), slim);
		}
		return null;
	}
}
