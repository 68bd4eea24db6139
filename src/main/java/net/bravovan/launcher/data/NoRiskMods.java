package net.bravovan.launcher.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.launch.Downloader;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * Reads the folder memory of NoRisk Client.
 *
 * NoRisk keeps every downloaded mod in {@code <root>/meta/mod_cache/} and decides per profile which of
 * those jars load via {@code app.db} ({@code profiles.selected_norisk_pack_id} + sparse
 * {@code profile_disabled_norisk_mods} exceptions). {@code norisk_modpacks.json} maps
 * {@code packs[<id>].mods[<modId>].compatibility[<mcVersion>][<loader>]} to the exact cache filename.
 */
final class NoRiskMods {
    /**
     * Pack used when jars() has no profile marker and so no profile row to name a pack.
     */
    private static final String DEFAULT_PACK = "norisk-prod";

    private NoRiskMods() {}

    /** A NoRisk profile row from {@code meta/app.db}, with its folder under the root. */
    record Profile(String id, String name, Path dir, String mcVersion, String loader, String pack) {}

    /**
     * Prefix of the mods dir name that ties it to one app.db profile, e.g. ".velo-norisk-abc" for
     * profile id "abc".
     */
    static final String MARKER = ".velo-norisk-";

    /** The marker mods dir keyed to this profile's id, inside the profile's own mods folder. */
    static Path sourceModsDir(Profile profile) {
        return profile.dir().resolve("mods").resolve(MARKER + profile.id());
    }

    /** Every profile NoRisk saved in {@code meta/app.db} whose folder exists under the root. */
    static List<Profile> profiles(Path root) {
        List<Profile> out = new ArrayList<>();
        try {
            SqliteReader db = new SqliteReader(root.resolve("meta").resolve("app.db"));
            for (Map<String, Object> row : db.table("profiles")) {
                String path = str(row.get("path"));
                if (path == null || str(row.get("id")) == null) {
                    continue;
                }
                Path dir = root.resolve("profiles").resolve(path).normalize();
                // Rows whose path climbs out of the root with ".." are skipped, as are folders
                // that no longer exist.
                if (!dir.startsWith(root) || !Files.isDirectory(dir)) {
                    continue;
                }
                out.add(new Profile(str(row.get("id")), str(row.get("name")), dir,
                        str(row.get("game_version")), str(row.get("loader")), str(row.get("selected_norisk_pack_id"))));
            }
        } catch (IOException | RuntimeException | StackOverflowError | OutOfMemoryError e) {
            LauncherLog.info("NoRisk app.db unreadable (" + e + ") - importing by folder");
        }
        return out;
    }

    private static String str(Object o) {
        // Non-strings and blank strings both count as absent.
        return o instanceof String s && !s.isBlank() ? s : null;
    }

    /** The root holding this mods dir ({@code meta/mod_cache} + {@code norisk_modpacks.json}), or null. */
    static Path rootOf(Path modsDir) {
        Path p = modsDir == null ? null : modsDir.toAbsolutePath().normalize();
        // Checks the mods dir itself and up to five parents, e.g.
        // <root>/profiles/x/mods/.velo-norisk-abc finds <root> at i = 4.
        for (int i = 0; p != null && i < 6; i++, p = p.getParent()) {
            if (Files.isDirectory(p.resolve("meta").resolve("mod_cache"))
                    && Files.isRegularFile(p.resolve("norisk_modpacks.json"))) {
                return p;
            }
        }
        return null;
    }

    /** The mod jars this NoRisk install's profile actually loads (deduplicated), or empty. */
    static List<Path> jars(Path modsDir) {
        Path root = rootOf(modsDir);
        if (root == null) {
            return List.of();
        }
        // A path with no file name gives "", which never matches the marker.
        String marker = modsDir.getFileName() == null ? "" : modsDir.getFileName().toString();
        if (marker.startsWith(MARKER)) {
            String id = marker.substring(MARKER.length());
            // A marker whose id names no profile in app.db gives an empty list, not the fallback
            // scan.
            for (Profile p : profiles(root)) {
                if (p.id().equals(id)) {
                    return profileJars(root, p);
                }
            }
            return List.of();
        }
        // Without a profile marker: the profile's custom_mods, subfolders of the mods dir, the default
        // pack's cached mods and the jar names found in app.db.
        Path cache = root.resolve("meta").resolve("mod_cache");
        // The profile folder is taken to be the mods dir's parent.
        Path profile = modsDir.toAbsolutePath().normalize().getParent();
        Set<Path> out = new LinkedHashSet<>();
        for (Path dir : List.of(profile.resolve("custom_mods"))) {
            out.addAll(plainJars(dir));
        }
        // A missing or unreadable mods dir only drops the subfolder jars.
        try (Stream<Path> subs = Files.list(modsDir)) {
            subs.filter(Files::isDirectory).forEach(d -> out.addAll(plainJars(d)));
        } catch (IOException | RuntimeException ignored) {}
        // the last launched MC version from optionsNRC.json picks which pack files are used
        String mc = lastPlayedVersion(profile);
        out.addAll(packJars(root, cache, mc));
        out.addAll(addedJars(root, cache));
        // drop NoRisk's client core (nrc-*)
        List<Path> list = new ArrayList<>();
        for (Path jar : out) {
            String file = jar.getFileName().toString().toLowerCase(Locale.ROOT);
            if (!file.startsWith("nrc-")) {
                list.add(jar);
            }
        }
        return list;
    }

    /** The mod jars one NoRisk profile loads: its pack's mods, its own added mods and its folders. */
    static List<Path> profileJars(Path root, Profile p) {
        return profileJars(root, p, null);
    }

    /**
     * As {@link #profileJars(Path, Profile)}; Modrinth version ids of pack mods found nowhere locally are
     * added to {@code missing} when it is not null.
     */
    static List<Path> profileJars(Path root, Profile p, List<String> missing) {
        Path cache = root.resolve("meta").resolve("mod_cache");
        Set<Path> out = new LinkedHashSet<>();
        // Mod ids this profile has switched off in its pack.
        Set<String> disabled = new HashSet<>();
        List<Map<String, Object>> own = List.of();
        try {
            SqliteReader db = new SqliteReader(root.resolve("meta").resolve("app.db"));
            for (Map<String, Object> row : db.table("profile_disabled_norisk_mods")) {
                // A null pack matches rows of any pack, and a null game_version matches every MC
                // version.
                if (p.id().equals(row.get("profile_id"))
                        && (p.pack() == null || p.pack().equals(row.get("pack_id")))
                        && (row.get("game_version") == null || row.get("game_version").equals(p.mcVersion()))) {
                    disabled.add(String.valueOf(row.get("mod_id")));
                }
            }
            // The whole table is read here and filtered by profile below; on failure no user-added
            // mods are resolved.
            own = db.table("profile_mods");
        } catch (IOException | RuntimeException ignored) {}
        if (p.pack() != null) {
            // Profiles with no loader are treated as fabric.
            out.addAll(packJars(root, cache, p.pack(), p.mcVersion(), p.loader() == null ? "fabric" : p.loader(), disabled, missing));
        }
        // user-added mods: enabled rows resolve by file name in the cache, custom_mods or mods
        for (Map<String, Object> row : own) {
            // SQLite integers arrive as Long, so only an explicit 0 disables a row; a missing
            // enabled value counts as on.
            if (!p.id().equals(row.get("profile_id")) || Long.valueOf(0).equals(row.get("enabled"))) {
                continue;
            }
            String file = str(row.get("file_name_override")) != null ? str(row.get("file_name_override")) : str(row.get("file_name"));
            // Names with path separators are skipped so a row can only name a file directly inside
            // the three folders below.
            if (file == null || file.contains("/") || file.contains("\\")) {
                continue;
            }
            // The first existing candidate wins, cache first.
            for (Path candidate : List.of(
                    cache.resolve(file),
                    p.dir().resolve("custom_mods").resolve(file),
                    p.dir().resolve("mods").resolve(file))) {
                if (Files.isRegularFile(candidate)) {
                    out.add(candidate);
                    break;
                }
            }
        }
        out.addAll(plainJars(p.dir().resolve("custom_mods")));
        out.addAll(plainJars(p.dir().resolve("mods")));
        List<Path> list = new ArrayList<>();
        for (Path jar : out) {
            if (!jar.getFileName().toString().toLowerCase(Locale.ROOT).startsWith("nrc-")) {
                list.add(jar);
            }
        }
        return list;
    }

    private static Path fetchedDir() {
        return VeloPaths.root().resolve("cache").resolve("norisk-import");
    }

    /** The number of mods, counting those that still have to be fetched from Modrinth. */
    static int count(Path modsDir) {
        Profile p = profileOf(modsDir);
        if (p == null) {
            return jars(modsDir).size();
        }
        List<String> missing = new ArrayList<>();
        // Counts mods still to fetch too, e.g. 40 local jars + 3 missing versions gives 43.
        return profileJars(rootOf(modsDir), p, missing).size() + missing.size();
    }

    /**
     * Downloads the profile's Modrinth pack mods that are missing locally, by exact version id, into the
     * import cache. Failures are only logged.
     */
    static void fetchMissing(Path modsDir, Consumer<String> progress) {
        Profile p = profileOf(modsDir);
        if (p == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        // Only the missing list is wanted here; the jar list is discarded.
        profileJars(rootOf(modsDir), p, missing);
        int i = 0;
        for (String versionId : missing) {
            i++;
            // Shows 1-based progress, e.g. "3 / 7".
            progress.accept("Fetching NoRisk's mods from Modrinth " + i + " / " + missing.size());
            try {
                ModrinthClient.ProjectVersion version = ModrinthClient.getVersion(versionId).orElse(null);
                ModrinthClient.VersionFile file = version == null ? null : version.primaryFile().orElse(null);
                if (file == null) {
                    continue;
                }
                // One folder per version id; packJars later picks up the first jar in it.
                Path dir = fetchedDir().resolve(versionId);
                Files.createDirectories(dir);
                // getFileName keeps only the last part of the server's name, so the file lands
                // inside dir; a blank name becomes "<versionId>.jar".
                String name = Path.of(file.filename() == null || file.filename().isBlank()
                        ? versionId + ".jar" : file.filename()).getFileName().toString();
                Downloader.ensure(URI.create(file.url()), dir.resolve(name), file.sha1(), file.size(), b -> {});
            } catch (IOException | RuntimeException e) {
                LauncherLog.info("NoRisk import: couldn't fetch Modrinth version " + versionId + ": " + e.getMessage());
            }
        }
    }

    /** The profile a {@code .velo-norisk-<id>} mods dir belongs to, or null. */
    private static Profile profileOf(Path modsDir) {
        Path root = rootOf(modsDir);
        String marker = modsDir == null || modsDir.getFileName() == null ? "" : modsDir.getFileName().toString();
        if (root == null || !marker.startsWith(MARKER)) {
            return null;
        }
        String id = marker.substring(MARKER.length());
        return profiles(root).stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Only direct children ending in .jar, any case; sorted so results come in a stable order.
     */
    private static List<Path> plainJars(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar") && Files.isRegularFile(p))
                    .sorted().toList();
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /** The MC version NoRisk last launched this profile at, from its {@code optionsNRC.json}, or null. */
    static String lastPlayedVersion(Path profile) {
        try {
            Path file = profile.resolve("optionsNRC.json");
            if (!Files.isRegularFile(file)) {
                return null;
            }
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject meta = json.has("_meta") ? json.getAsJsonObject("_meta") : null;
            // A file without _meta.lastLaunchedVersion, or not JSON, gives null.
            if (meta == null || !meta.has("lastLaunchedVersion")) {
                return null;
            }
            return meta.get("lastLaunchedVersion").getAsString();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static List<Path> packJars(Path root, Path cache, String mc) {
        // Default pack, fabric, nothing disabled, no missing list.
        return packJars(root, cache, DEFAULT_PACK, mc, "fabric", Set.of());
    }

    private static List<Path> packJars(Path root, Path cache, String packId, String mc, String loader, Set<String> disabled) {
        return packJars(root, cache, packId, mc, loader, disabled, null);
    }

    private static List<Path> packJars(Path root, Path cache, String packId, String mc, String loader, Set<String> disabled, List<String> missing) {
        JsonObject packs;
        try {
            String manifest = Files.readString(root.resolve("norisk_modpacks.json"), StandardCharsets.UTF_8);
            packs = JsonParser.parseString(manifest).getAsJsonObject().getAsJsonObject("packs");
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
        if (packs == null || !packs.has(packId)) {
            return List.of();
        }
        // Walk `inheritsFrom` upward with a `seen` guard: mods from every distinct ancestor (the child's
        // own entry wins a duplicate), `excludeMods` unioned, a cycle ends the walk.
        Map<String, JsonObject> mods = new LinkedHashMap<>();
        Set<String> excluded = new HashSet<>();
        Set<String> seen = new HashSet<>();
        JsonElement parent = null;
        // seen.add is false on a repeat, so A -> B -> A stops after B; an absent or non-string
        // inheritsFrom ends the walk.
        for (String id = packId; id != null && seen.add(id) && packs.has(id);
                id = parent != null && parent.isJsonPrimitive() ? parent.getAsString() : null) {
            JsonObject pack = packs.getAsJsonObject(id);
            if (pack.has("excludeMods") && pack.get("excludeMods").isJsonArray()) {
                pack.getAsJsonArray("excludeMods").forEach(e -> excluded.add(e.getAsString()));
            }
            if (pack.has("mods") && pack.get("mods").isJsonArray()) {
                for (JsonElement e : pack.getAsJsonArray("mods")) {
                    JsonObject mod = e.getAsJsonObject();
                    // The child is visited first, so putIfAbsent keeps its entry over an
                    // ancestor's.
                    mods.putIfAbsent(mod.get("id").getAsString(), mod);
                }
            }
            parent = pack.get("inheritsFrom");
        }
        List<Path> out = new ArrayList<>();
        for (var entry : mods.entrySet()) {
            if (excluded.contains(entry.getKey()) || disabled.contains(entry.getKey()) || entry.getKey().startsWith("nrc-")) {
                continue; // excluded/disabled for this profile, or NoRisk's client core
            }
            JsonObject compat = entry.getValue().has("compatibility")
                    ? entry.getValue().getAsJsonObject("compatibility") : null;
            if (compat == null) {
                continue;
            }
            Path found = null;
            // Prefer the exact MC version; without it, try every version the mod lists for this loader.
            List<String> versions = new ArrayList<>();
            // When the exact MC version is listed only it is tried; otherwise every listed
            // version, in manifest order.
            if (mc != null && compat.has(mc)) {
                versions.add(mc);
            }
            if (found == null && (mc == null || !compat.has(mc))) {
                versions.addAll(compat.keySet());
            }
            for (String v : versions) {
                JsonObject loaders = compat.getAsJsonObject(v);
                JsonObject fabric = loaders != null && loaders.has(loader) ? loaders.getAsJsonObject(loader) : null;
                if (fabric == null) {
                    continue;
                }
                // An explicit filename wins; else the name is "<modId>-<identifier>.jar", e.g.
                // "sodium-abc123.jar".
                String file = fabric.has("filename") && fabric.get("filename").isJsonPrimitive()
                        ? fabric.get("filename").getAsString()
                        : (fabric.has("identifier") && fabric.get("identifier").isJsonPrimitive()
                        ? entry.getKey() + "-" + fabric.get("identifier").getAsString() + ".jar" : null);
                if (file != null && Files.isRegularFile(cache.resolve(file))) {
                    found = cache.resolve(file);
                    break;
                }
                String ident = fabric.has("identifier") && fabric.get("identifier").isJsonPrimitive()
                        ? fabric.get("identifier").getAsString() : null;
                // Identifiers under 6 characters are not used for the suffix search below.
                if (ident == null || ident.length() < 6) {
                    continue;
                }
                // Takes the first jar whose name ends "-<identifier>.jar", in directory listing
                // order.
                try (Stream<Path> s = Files.list(cache)) {
                    found = s.filter(path -> path.getFileName().toString().endsWith("-" + ident + ".jar"))
                            .findFirst().orElse(null);
                } catch (IOException ignored) {}
                if (found != null) {
                    break;
                }
            }
            if (found != null) {
                out.add(found);
            } else {
                // Not in the cache: a Modrinth mod comes from an earlier fetch, or its exact version id
                // is reported as missing.
                JsonObject src = entry.getValue().getAsJsonObject("source");
                // The fetch fallback only applies to the exact MC version; a Modrinth identifier
                // there is used as the version id.
                JsonObject loaders = mc != null && compat.has(mc) ? compat.getAsJsonObject(mc) : null;
                JsonObject target = loaders != null && loaders.has(loader) ? loaders.getAsJsonObject(loader) : null;
                if (src != null && "modrinth".equals(str(src.get("type") == null ? null : src.get("type").getAsString()))
                        && target != null && target.has("identifier") && target.get("identifier").isJsonPrimitive()) {
                    String versionId = target.get("identifier").getAsString();
                    Path fetched = plainJars(fetchedDir().resolve(versionId)).stream().findFirst().orElse(null);
                    if (fetched != null) {
                        out.add(fetched);
                    } else if (missing != null) {
                        missing.add(versionId);
                    }
                }
            }
        }
        return out;
    }

    // a mod jar file name built of mod-id-safe characters
    private static final Pattern JAR_NAME = Pattern.compile("[A-Za-z0-9_.+\\-]{3,200}\\.jar");

    /** Jar names found in app.db (and its WAL) that exist in the cache. */
    private static List<Path> addedJars(Path root, Path cache) {
        Set<String> names = new LinkedHashSet<>();
        // The WAL file can hold rows SQLite has not yet copied into app.db.
        for (String file : List.of("app.db", "app.db-wal")) {
            Path db = root.resolve("meta").resolve(file);
            try {
                // files of 256 MiB or more are skipped
                if (!Files.isRegularFile(db) || Files.size(db) >= 256L << 20) {
                    continue;
                }
                // ISO-8859-1 maps every byte to one char, so the binary database decodes without
                // errors and ASCII names survive.
                String text = new String(Files.readAllBytes(db), StandardCharsets.ISO_8859_1);
                Matcher m = JAR_NAME.matcher(text);
                while (m.find()) {
                    names.add(m.group());
                }
            } catch (IOException | RuntimeException ignored) {}
        }
        List<Path> out = new ArrayList<>();
        for (String name : names) {
            Path jar = cache.resolve(name);
            // Names are only kept when a file of that name is in the cache.
            if (!name.toLowerCase(Locale.ROOT).startsWith("nrc-") && Files.isRegularFile(jar)) {
                out.add(jar);
            }
        }
        return out;
    }

}
