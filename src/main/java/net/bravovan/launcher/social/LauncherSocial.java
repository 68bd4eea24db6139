package net.bravovan.launcher.social;

import com.google.gson.JsonObject;

import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.MinecraftSession;

/**
 * The launcher's backend: the session of the signed-in account with it, friends and the party.
 */
public final class LauncherSocial {
    private static volatile String sessionToken;
    /** The party as the backend last sent it; null when in no party. */
    private static volatile JsonObject party;

    private LauncherSocial() {}

    /** The backend's address (from {@code velo.backend}), or null when there is none. */
    public static String baseUrl() {
        return System.getProperty("velo.backend", "https://api.launcher-backend.example");
    }

    /** The backend session of the signed-in account; null while signed out. */
    public static String sessionToken() {
        return sessionToken;
    }

    /** The signed-in account's uuid, or null while signed out. */
    public static String myUuid() {
        MinecraftSession session = AccountAuth.get().session();
        return session == null ? null : session.uuid();
    }

    public static JsonObject party() {
        return party;
    }

    public static boolean isPartyLeader() {
        JsonObject p = party;
        return p != null && p.has("leader") && p.get("leader").getAsString().equals(myUuid());
    }
}
