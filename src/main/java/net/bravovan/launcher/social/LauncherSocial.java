package net.bravovan.launcher.social;

/**
 * The launcher's backend: the session of the signed-in account with it, friends and the party.
 */
public final class LauncherSocial {
    private static volatile String sessionToken;

    private LauncherSocial() {}

    /** The backend's address (from {@code velo.backend}), or null when there is none. */
    public static String baseUrl() {
        return System.getProperty("velo.backend", "https://api.launcher-backend.example");
    }

    /** The backend session of the signed-in account; null while signed out. */
    public static String sessionToken() {
        return sessionToken;
    }
}
