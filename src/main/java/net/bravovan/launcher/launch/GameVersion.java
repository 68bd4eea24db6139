/*
 * Lists the supported game versions, each with the Fabric Loader build it uses by default and
 * whether its loader list comes from Ornithe's meta server. loaderListUrl picks the server and API
 * path from that flag, and byId maps a stored id back to a constant.
 */
package net.bravovan.launcher.launch;

/**
 * The Minecraft versions profiles can use, oldest first. The oldest run Fabric Loader through
 * Ornithe; their loader list comes from Ornithe's meta server.
 */
public enum GameVersion {
    V1_8_9("1.8.9", "0.19.5", true),
    V1_9_4("1.9.4", "0.19.5", true),
    V1_21_1("1.21.1", "0.19.5", false),
    V1_21_10("1.21.10", "0.19.5", false),
    V1_21_11("1.21.11", "0.19.5", false),
    V26_1("26.1", "0.19.5", false),
    V26_2("26.2", "0.19.5", false),
    V26_3("26.3", "0.19.5", false);

    private final String id;
    private final String fabricLoaderVersion;
    /**
     * Decides both the meta host and the path layout in loaderListUrl: v3 fabric-loader paths for
     * Ornithe, v2 loader paths otherwise.
     */
    private final boolean ornithe;

    GameVersion(String id, String fabricLoaderVersion, boolean ornithe) {
        this.id = id;
        this.fabricLoaderVersion = fabricLoaderVersion;
        this.ornithe = ornithe;
    }

    public String id() {
        return id;
    }

    /** The loader a profile uses unless it pins another one. */
    public String fabricLoaderVersion() {
        return fabricLoaderVersion;
    }

    public boolean ornithe() {
        return ornithe;
    }

    /** Where the loader builds for this version are listed. */
    public String loaderListUrl() {
        // The velo.ornitheMeta or velo.fabricMeta system property can replace the host; for V1_8_9
        // the result ends in /v3/versions/fabric-loader/1.8.9.
        return ornithe
                ? System.getProperty("velo.ornitheMeta", "https://meta.ornithemc.net") + "/v3/versions/fabric-loader/" + id
                : System.getProperty("velo.fabricMeta", "https://meta.fabricmc.net") + "/v2/versions/loader/" + id;
    }

    /** The version with this id, or null when the launcher doesn't support it. */
    public static GameVersion byId(String id) {
        // The match is exact and case-sensitive, so a null id matches nothing and returns null
        // rather than throwing.
        for (GameVersion v : values()) if (v.id.equals(id)) return v;
        return null;
    }
}
