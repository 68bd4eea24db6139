package net.bravovan.launcher.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.doctor.ModRequirements;
import net.bravovan.launcher.instance.InstancePaths;

/**
 * Which Fabric Loader a version's profile uses, and the builds available —
 * read live from Fabric Meta.
 */
public final class LoaderVersions {

    /**
     * The client is shared by all lookups. Connecting may take up to 15 s, and each request is
     * limited to 20 s at line 449.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).build();

    /** A build and whether Fabric Meta marks it stable. */
    public record Build(String version, boolean stable) {}

    /** The oldest loader version that is accepted or listed. */
    public static final String MINIMUM = "0.19.3";

    private LoaderVersions() {}

    /** The per-instance file holding a pinned loader version. */
    private static Path file(String instanceId) {
        return InstancePaths.dir(instanceId).resolve("fabric-loader.txt");
    }

    /**
     * The Fabric Loader a version's profile uses: the pinned choice when it is
     * valid and not older than {@link #MINIMUM}, otherwise the version's default.
     */
    public static String forInstance(String instanceId, GameVersion version) {
        try {
            Path f = file(instanceId);
            if (Files.exists(f)) {
                String v = Files.readString(f, StandardCharsets.UTF_8).strip();
                // A pin is used only if it looks like a version and is not below MINIMUM.
                // Otherwise the version default applies, and the file stays on disk.
                if (v.matches("[0-9][0-9A-Za-z.+\\-]*") && compare(v, MINIMUM) >= 0) return v;
            }
        } catch (IOException ignored) {}
        return version.fabricLoaderVersion();
    }

    /** Pins a loader for an instance; {@code null} or the default one clears the pin. */
    public static void set(String instanceId, GameVersion version, String loader) throws IOException {
        Path f = file(instanceId);
        // Pinning the default removes the file, so the profile follows later changes to the
        // version's default.
        if (loader == null || loader.equals(version.fabricLoaderVersion())) {
            Files.deleteIfExists(f);
            return;
        }
        Files.createDirectories(f.getParent());
        Files.writeString(f, loader, StandardCharsets.UTF_8);
    }

    /**
     * The loader launches will use: the chosen one, or — when nothing is pinned
     * and the instance's mods don't accept it — the first newer stable build
     * they accept, which then gets pinned. A failed lookup falls back to the
     * chosen loader.
     */
    public static String resolveFor(String instanceId, GameVersion version, Path modsDir) {
        String chosen = forInstance(instanceId, version);
        // Any pin file, even one that line 401 rejects, stops the automatic upgrade, and the
        // default is then returned as is.
        if (Files.exists(file(instanceId))
                || ModRequirements.acceptsLoader(modsDir, chosen)) {
            return chosen;
        }
        try {
            // Builds are tried in the order Fabric Meta lists them. The first stable, newer build
            // the mods accept is pinned.
            for (Build b : available(version.id())) {
                if (b.stable() && compare(b.version(), chosen) > 0
                        && ModRequirements.acceptsLoader(modsDir, b.version())) {
                    set(instanceId, version, b.version());
                    LauncherLog.info("A mod needs a newer Fabric Loader - this profile now uses " + b.version());
                    return b.version();
                }
            }
        } catch (IOException e) {
            LauncherLog.warn("Couldn't look up Fabric Loader builds", e);
        }
        return chosen;
    }

    /** The loader builds Fabric Meta lists for a Minecraft version, from {@link #MINIMUM} on. */
    public static List<Build> available(String mcVersion) throws IOException {
        String url = System.getProperty("velo.fabricMeta", "https://meta.fabricmc.net") + "/v2/versions/loader/" + mcVersion;
        // A known GameVersion replaces the default Fabric Meta URL with its own list URL.
        for (GameVersion v : GameVersion.values()) if (v.id().equals(mcVersion)) url = v.loaderListUrl();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20)).GET().build();
        try {
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 400) throw new IOException("HTTP " + response.statusCode() + " from Fabric Meta");
            List<Build> out = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(response.body()).getAsJsonArray()) {
                JsonObject loader = e.getAsJsonObject().getAsJsonObject("loader");
                String v = loader.get("version").getAsString();
                // Builds older than MINIMUM are never listed.
                if (compare(v, MINIMUM) >= 0)
                    out.add(new Build(v, loader.has("stable") && loader.get("stable").getAsBoolean()));
            }
            return out;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    /** Dot versions, compared NUMERICALLY per segment (0.19.3 < 0.19.10 < 0.20.0). */
    public static int compare(String a, String b) {
        // Build suffixes after + or - are ignored, and missing segments count as 0.
        // "0.19.3+build.1" equals "0.19.3", and "0.19" equals "0.19.0".
        String[] x = a.split("[+\\-]")[0].split("\\.");
        String[] y = b.split("[+\\-]")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        // Everything from the first non-digit is cut off. "3rc1" gives 3, and a segment with no
        // leading digit, such as "rc1", gives 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*", "")); }
        catch (NumberFormatException e) { return 0; }
    }
}
