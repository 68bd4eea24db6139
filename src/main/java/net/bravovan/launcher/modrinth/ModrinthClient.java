/*
 * Wraps the Modrinth v2 HTTP API as static calls that build a path, send it through one shared
 * HttpClient and decode the JSON body with one Gson set up for snake_case keys. Every public call
 * goes through request() for the base URL, timeout and User-Agent, and through send(), which
 * reports reachability to Connectivity and turns a 404 into a null body. Callers map that null to
 * an empty Optional, list or map, so "not found" never throws. Other HTTP errors and network
 * failures throw IOException, except in the Optional lookups, which swallow them through
 * quietly().
 */
package net.bravovan.launcher.modrinth;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.Connectivity;

/**
 * The mod site's v2 JSON API: search, projects, versions and lookups by file hash.
 * The base URL comes from {@code velo.modrinthApi}.
 */
public final class ModrinthClient {

    /**
     * Shared by every request; this sets only the connect limit, and request() sets the timeout
     * for the whole exchange.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Maps record components such as iconUrl, projectId and datePublished to the keys icon_url,
     * project_id and date_published; keys missing from the JSON leave the component null, or false
     * or 0 for primitives.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public record Project(String id, String slug, String title, String description, String iconUrl) {}

    public record SearchHit(String projectId, String slug, String title) {}

    public record SearchResult(List<SearchHit> hits) {}

    public record VersionFile(Map<String, String> hashes, String url, String filename, boolean primary, long size) {
        /**
         * Null when the file has no hash map or the map has no "sha1" entry.
         */
        public String sha1() { return hashes == null ? null : hashes.get("sha1"); }
    }

    public record Dep(String projectId, String versionId, String dependencyType) {}

    public record ProjectVersion(String id, String projectId, String versionNumber, String versionType,
                                 String datePublished, String changelog, List<String> gameVersions,
                                 List<String> loaders, List<VersionFile> files, List<Dep> dependencies) {

        /** The file marked primary, else the first one. */
        public Optional<VersionFile> primaryFile() {
            // When several files are flagged primary, the first in the list order the API sent
            // wins; with no files at all the result is empty.
            return files.stream().filter(VersionFile::primary).findFirst().or(() -> files.stream().findFirst());
        }

        public List<Dep> requiredDependencies() {
            // Keeps only dependencies whose type is exactly the string "required"; any other type
            // is dropped.
            return dependencies.stream().filter(d -> "required".equals(d.dependencyType())).toList();
        }
    }

    private ModrinthClient() {}

    /** Projects of a type (mod, resourcepack, shader) for a game version; {@code index} is the sort order. */
    public static SearchResult search(String query, String projectType, String mcVersion, String index,
                                      int offset, int limit) throws IOException {
        // Each filter becomes its own one-element inner list, so with both given the facets value
        // is [["project_type:mod"],["versions:1.21"]] before URL encoding, and with neither it is
        // [].
        List<List<String>> facets = new ArrayList<>();
        if (projectType != null) facets.add(List.of("project_type:" + projectType));
        if (mcVersion != null) facets.add(List.of("versions:" + mcVersion));
        // On a 404 the body is null, and Gson's fromJson returns null for a null string, so this
        // method can return null rather than an empty result.
        return GSON.fromJson(get("/search?query=" + enc(query) + "&facets=" + enc(GSON.toJson(facets))
                + "&index=" + enc(index) + "&offset=" + offset + "&limit=" + limit), SearchResult.class);
    }

    /** A project by id or slug; empty when unknown or unreachable. */
    public static Optional<Project> getProject(String idOrSlug) {
        return quietly("/project/" + enc(idOrSlug), Project.class);
    }

    public static Optional<ProjectVersion> getVersion(String id) {
        // As with getProject, a 404, an HTTP error or a network failure all give empty instead of
        // an exception.
        return quietly("/version/" + enc(id), ProjectVersion.class);
    }

    /** The version a file belongs to, found by the file's SHA-1. */
    public static Optional<ProjectVersion> versionByFileSha1(String sha1) {
        // The hash goes in the path, and the algorithm parameter tells the API which kind of hash
        // it is.
        return quietly("/version_file/" + enc(sha1) + "?algorithm=sha1", ProjectVersion.class);
    }

    /** A project's versions for a game version, any loader. Empty for an unknown project. */
    public static List<ProjectVersion> versions(String idOrSlug, String mcVersion) throws IOException {
        // Null type and loader mean no loader filter is sent.
        return versions(idOrSlug, mcVersion, null, null);
    }

    /** A project's versions for a game version; mods are Fabric builds, shaders Iris ones. */
    public static List<ProjectVersion> versions(String idOrSlug, String mcVersion, String projectType)
            throws IOException {
        // Only "mod" and "shader" imply a loader; any other type, such as resourcepack, gets no
        // loader filter.
        String loader = "mod".equals(projectType) ? "fabric" : "shader".equals(projectType) ? "iris" : null;
        return versions(idOrSlug, mcVersion, projectType, loader);
    }

    /** A project's versions for a game version and loader (either may be null), newest first. */
    public static List<ProjectVersion> versions(String idOrSlug, String mcVersion, String projectType, String loader)
            throws IOException {
        String query = "";
        // Each filter is sent as an encoded one-element JSON array with a leading '&'.
        if (mcVersion != null) query += "&game_versions=" + enc(GSON.toJson(List.of(mcVersion)));
        if (loader != null) query += "&loaders=" + enc(GSON.toJson(List.of(loader)));
        // The first '&' becomes '?': with only a game version, "&game_versions=..." turns into
        // "?game_versions=..."; with both filters the loaders part keeps its '&'; with neither,
        // the path ends at /version with no query.
        String body = get("/project/" + enc(idOrSlug) + "/version" + query.replaceFirst("^&", "?"));
        // A 404 for an unknown project gives an empty list instead of an exception.
        return body == null ? List.of() : GSON.fromJson(body, new TypeToken<List<ProjectVersion>>() {}.getType());
    }

    /** The versions owning these files, keyed by SHA-1; unknown files are left out. */
    public static Map<String, ProjectVersion> versionsByFileSha1(Collection<String> sha1s) throws IOException {
        JsonObject body = new JsonObject();
        // The hashes go as a JSON array, and the algorithm field says how to read them.
        body.add("hashes", GSON.toJsonTree(sha1s));
        body.addProperty("algorithm", "sha1");
        // The answer is a JSON object from each known hash to its version, so hashes the API does
        // not know get no key.
        return byHash(post("/version_files", body));
    }

    /** For each file, the newest version of its project for the loader and game version, keyed by SHA-1. */
    public static Map<String, ProjectVersion> latestForFiles(Collection<String> sha1s, String loader, String mcVersion)
            throws IOException {
        JsonObject body = new JsonObject();
        body.add("hashes", GSON.toJsonTree(sha1s));
        body.addProperty("algorithm", "sha1");
        // The single-element lists limit the update check to this one loader and game version.
        body.add("loaders", GSON.toJsonTree(List.of(loader)));
        body.add("game_versions", GSON.toJsonTree(List.of(mcVersion)));
        return byHash(post("/version_files/update", body));
    }

    /** Many projects by id or slug in one call; unknown ones are left out. */
    public static List<Project> projects(Collection<String> idsOrSlugs) throws IOException {
        // All ids go in one request as a single encoded JSON array, for example ["abc","def"].
        String body = get("/projects?ids=" + enc(GSON.toJson(idsOrSlugs)));
        return body == null ? List.of() : GSON.fromJson(body, new TypeToken<List<Project>>() {}.getType());
    }

    private static Map<String, ProjectVersion> byHash(String body) {
        // A null body from a 404 becomes an immutable empty map.
        return body == null ? Map.of() : GSON.fromJson(body, new TypeToken<Map<String, ProjectVersion>>() {}.getType());
    }

    private static <T> Optional<T> quietly(String path, Class<T> type) {
        try {
            // A null body from a 404 parses to null and becomes empty through ofNullable. Catching
            // RuntimeException also turns malformed JSON into empty, so this never throws.
            return Optional.ofNullable(GSON.fromJson(get(path), type));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    private static String get(String path) throws IOException {
        return send(request(path).GET().build());
    }

    private static String post(String path, JsonObject body) throws IOException {
        return send(request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    private static HttpRequest.Builder request(String path) {
        // The property is read on every request, so a change takes effect on the next call;
        // without it the public endpoint is used.
        String base = System.getProperty("velo.modrinthApi", "https://api.modrinth.com/v2");
        // This 20-second limit covers the whole exchange, on top of the client's 15-second connect
        // limit.
        return HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(20))
                .header("User-Agent", "BravoVanLauncher/" + AppVersion.VERSION);
    }

    /** The body; null for a 404. Network failures and successes go to {@link Connectivity}. */
    private static String send(HttpRequest request) throws IOException {
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // Only transport failures count against connectivity, and the same exception is
            // rethrown to the caller.
            Connectivity.reportFailure(e);
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees it, then wraps the
            // interrupt as IOException so callers handle a single exception type.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
        // Any HTTP answer, even an error status, proves the server was reached.
        Connectivity.reportSuccess();
        // The 404 check must come before the >= 400 rule, or a missing item would throw instead of
        // reading as empty.
        if (response.statusCode() == 404) return null;
        if (response.statusCode() >= 400) throw new IOException("HTTP " + response.statusCode() + " from Modrinth");
        return response.body();
    }

    private static String enc(String s) {
        // A null argument is sent as an empty parameter value.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
