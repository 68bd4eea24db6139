package net.bravovan.launcher.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bravovan.launcher.social.LauncherSocial;

/**
 * Wings catalog. Item metadata comes from the server catalog (/v1/cosmetics/catalog), cached on disk;
 * the mesh/texture/preview files are SHA-256 addressed and downloaded into a disk cache.
 * The built-in wings are the offline baseline. Wing item ids are "wings_<id>".
 * Per-wing settings (spread, flapSpeed, …) are saved in the account config.
 */
public final class WingsCatalog {

    private WingsCatalog() {}

    /**
     * Pretty printing applies to the saved settings file. Reading is unaffected.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    public static final String ROOT = "/net/bravovan/launcher/wings/";
    public static final String ITEM_PREFIX = "wings_";

    /** {@code inStore}/{@code availableUntil} mirror the server catalog entry. */
    public record WingType(String id, String name, String description, String style, float scale, float offsetY,
                           int price, String collection, String accent, boolean glow, boolean bundled,
                           boolean inStore, Long availableUntil, Map<String, String> files) {
        public String itemId() { return ITEM_PREFIX + id; }
    }

    public record Collection(String id, String name, String tag, String description) {}

    // ---- Bundled baseline -------------------------------------------------

    private static List<WingType> bundled;
    private static List<Collection> bundledCollections;
    // Live catalog; null until loaded from cache (sync) and/or network (refresh()).
    private static volatile JsonObject server;
    private static List<WingType> catalog;
    private static List<Collection> collections;

    private static synchronized void loadBundled() {
        // This runs once per process. A missing resource gives an empty list, and a parse failure
        // keeps the entries read before it.
        if (bundled != null) return;
        List<Collection> cs = new ArrayList<>();
        try (InputStream in = WingsCatalog.class.getResourceAsStream(ROOT + "collections.json")) {
            if (in != null) for (JsonElement el : GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonArray.class)) {
                JsonObject o = el.getAsJsonObject();
                cs.add(new Collection(o.get("id").getAsString(), o.get("name").getAsString(), str(o, "tag", "COLLECTION"), str(o, "description", "")));
            }
        } catch (Exception ignored) {}
        List<WingType> out = new ArrayList<>();
        try (InputStream in = WingsCatalog.class.getResourceAsStream(ROOT + "wings.json")) {
            if (in != null) for (JsonElement el : GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonArray.class)) {
                JsonObject o = el.getAsJsonObject();
                // Bundled defaults are price 2500, glow false and inStore true, and there is no
                // file map because the media ship on the classpath.
                out.add(new WingType(o.get("id").getAsString(), o.get("name").getAsString(),
                        str(o, "description", ""), str(o, "style", "feathered"),
                        o.has("scale") ? o.get("scale").getAsFloat() : 0.9f,
                        o.has("offsetY") ? o.get("offsetY").getAsFloat() : 0f,
                        o.has("price") ? o.get("price").getAsInt() : 2500,
                        str(o, "collection", ""), str(o, "accent", "#ff4d4d"), false, true, true, null, Map.of()));
            }
        } catch (Exception ignored) {}
        bundled = List.copyOf(out);
        bundledCollections = List.copyOf(cs);
        // Seed from the on-disk server cache so we have it offline / pre-refresh().
        try {
            Path cached = cacheDir().resolve("launcher-catalog.json");
            // A cache that can't be read or parsed is ignored, and server stays null until
            // refresh() succeeds.
            if (Files.exists(cached)) server = JsonParser.parseString(Files.readString(cached, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ignored) {}
    }

    /**
     * Fetches the server catalog (and caches it). Returns true when the catalog changed since the last
     * load — update screens only when it did. Also pre-downloads the wing media. Blocking: call off the EDT.
     */
    public static boolean refresh() {
        loadBundled();
        String base = LauncherSocial.baseUrl();
        // With no base URL there is nothing to fetch, so the cached or bundled catalog stays in
        // use.
        if (base == null) return false;
        try {
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + "/v1/cosmetics/catalog"))
                    .timeout(Duration.ofSeconds(20)).GET();
            String token = LauncherSocial.sessionToken();
            if (token != null) req.header("Authorization", "Bearer " + token);
            HttpResponse<String> response = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) return false;
            JsonObject fresh = JsonParser.parseString(response.body()).getAsJsonObject();
            // This compares parsed JSON trees, so whitespace-only differences don't count. With no
            // cache loaded, server is null, so the first fetch always reports a change.
            boolean changed = !fresh.equals(server);
            Files.createDirectories(cacheDir());
            // The cache is written before the in-memory swap. A failed write throws here, so
            // refresh returns false and the previous catalog stays in use.
            Files.writeString(cacheDir().resolve("launcher-catalog.json"), response.body(), StandardCharsets.UTF_8);
            // Clearing catalog under the same lock as build() means the next all() rebuilds from
            // the new server object and never returns a list built from the old one.
            synchronized (WingsCatalog.class) { server = fresh; catalog = null; }     // rebuild lazily
            // pre-download the server-added wings' textures/meshes (bundled ones are already on the classpath)
            for (WingType w : all()) if (!w.bundled()) w.files().values().forEach(WingsCatalog::file);
            // pre-download the capes' card (or else gif) media.
            for (var cape : serverItems("cape")) {
                // A cape's card image is preferred, and the gif is fetched only when there is no
                // card.
                JsonObject fs = cape.has("files") ? cape.getAsJsonObject("files") : null;
                if (fs != null && fs.has("card")) file(fs.get("card").getAsString());
                else if (fs != null && fs.has("gif")) file(fs.get("gif").getAsString()); // card absent, use the gif
            }
            return changed;
        } catch (Exception e) { return false; }
    }

    private static synchronized void build() {
        loadBundled();
        if (catalog != null) return;
        Map<String, WingType> byId = new LinkedHashMap<>();
        JsonObject s = server;
        // With no server catalog, bundled wings keep inStore = true from loadBundled. Once one is
        // loaded, they are off sale unless a server entry below replaces them.
        for (WingType w : bundled) byId.put(w.id(), s == null ? w
                : // with a server catalog, bundled wings are off sale unless the server lists them
                new WingType(w.id(), w.name(), w.description(), w.style(), w.scale(), w.offsetY(), w.price(), w.collection(), w.accent(), w.glow(), true, false, null, w.files()));

        List<Collection> cs = new ArrayList<>(bundledCollections);
        if (s != null) {
            for (JsonElement el : s.getAsJsonArray("items")) {
                JsonObject o = el.getAsJsonObject();
                if (!"wings".equals(str(o, "type", ""))) continue;
                String itemId = o.get("id").getAsString();
                if (!itemId.startsWith(ITEM_PREFIX)) continue;
                // For example, "wings_x" becomes id "x", the same form itemId() rebuilds.
                String id = itemId.substring(ITEM_PREFIX.length());
                // A server entry with a bundled id replaces the bundled wing but keeps bundled =
                // true. Missing style, scale, offsetY and accent fall back to the bundled values,
                // but collection and glow do not.
                WingType base = byId.get(id);
                boolean isBundled = base != null && base.bundled();
                Map<String, String> files = new LinkedHashMap<>();
                var fobj = o.has("files") && o.get("files").isJsonObject() ? o.getAsJsonObject("files") : null;
                if (fobj != null) fobj.entrySet().forEach(e -> files.put(e.getKey(), e.getValue().getAsString()));
                byId.put(id, new WingType(id, str(o, "name", id), str(o, "description", ""),
                        str(o, "style", base != null ? base.style() : "feathered"),
                        has(o, "scale") ? o.get("scale").getAsFloat() : base != null ? base.scale() : 0.9f,
                        has(o, "offsetY") ? o.get("offsetY").getAsFloat() : base != null ? base.offsetY() : 0f,
                        has(o, "price") && o.get("price").getAsInt() > 0 ? o.get("price").getAsInt() : base != null ? base.price() : 0,
                        str(o, "collection", ""), str(o, "accent", base != null ? base.accent() : "#ff4d4d"),
                        has(o, "glow") && o.get("glow").getAsBoolean(), isBundled,
                        has(o, "inStore") && o.get("inStore").getAsBoolean(),
                        has(o, "availableUntil") ? o.get("availableUntil").getAsLong() : null,
                        Map.copyOf(files)));
            }
            // The server's collections replace the bundled ones only when the array is present and
            // non-empty. Otherwise the bundled list stays.
            if (s.has("collections") && s.getAsJsonArray("collections").size() > 0) {
                cs = new ArrayList<>();
                for (JsonElement el : s.getAsJsonArray("collections")) {
                    JsonObject o = el.getAsJsonObject();
                    cs.add(new Collection(o.get("id").getAsString(), o.get("name").getAsString(),
                            str(o, "tag", "COLLECTION"), str(o, "description", "")));
                }
            }
        }
        List<String> order = cs.stream().map(Collection::id).toList();
        List<WingType> out = new ArrayList<>(byId.values());
        // Known collections sort in the order of the collection list, and any other collection
        // sorts after all of them, with name as the tie-break. With order [a, b], a wing in "c"
        // gets key 2 and follows every "b" wing.
        out.sort(Comparator.comparingInt((WingType w) -> order.contains(w.collection()) ? order.indexOf(w.collection()) : order.size()).thenComparing(WingType::name));
        catalog = List.copyOf(out);
        collections = List.copyOf(cs);
    }

    /** True once a server/cached catalog is loaded. */
    public static boolean serverLoaded() { loadBundled(); return server != null; }

    /**
     * The server catalog's items of a given type ("cape", "wings", …). Empty until a catalog has loaded.
     */
    public static List<JsonObject> serverItems(String type) {
        loadBundled();
        JsonObject s = server;
        List<JsonObject> out = new ArrayList<>();
        if (s != null) for (JsonElement el : s.getAsJsonArray("items"))
            if (type.equals(str(el.getAsJsonObject(), "type", ""))) out.add(el.getAsJsonObject());
        return out;
    }

    public static synchronized List<WingType> all() { build(); return catalog; }

    /** The wings on sale in the store (hides un-listed owned wings). */
    public static List<WingType> forSale() { return all().stream().filter(WingType::inStore).toList(); }

    /** Collections that have at least one on-sale wing (so an all-hidden collection isn't shown empty). */
    public static synchronized List<Collection> collections() {
        build();
        List<WingType> sale = forSale();
        return collections.stream().filter(c -> sale.stream().anyMatch(w -> w.collection().equals(c.id()))).toList();
    }

    // ---- Featured / collections ------------------------------------------

    /** The collection to feature (the server's pick if it's on sale, else the top on-sale one), or empty. */
    public static Optional<Collection> featured() {
        JsonObject s = server;
        // The server's pick counts only if collections() keeps it, that is, if it has an on-sale
        // wing. Otherwise the first on-sale collection in catalog order is used.
        String pick = s != null ? str(s, "featured", null) : null;
        List<Collection> on = collections();
        return on.stream().filter(c -> c.id().equals(pick)).findFirst()
                .or(() -> on.stream().findFirst());
    }

    public static synchronized Optional<Collection> collection(String id) {
        build();
        return collections.stream().filter(c -> c.id().equals(id)).findFirst();
    }

    /** The on-sale wings of a collection. */
    public static List<WingType> inCollection(String collectionId) {
        return forSale().stream().filter(w -> w.collection().equals(collectionId)).toList();
    }

    public static Optional<WingType> byId(String id) {
        return all().stream().filter(w -> w.id().equals(id)).findFirst();
    }

    // ---- SHA-addressed file cache (mesh / textures) -----------------------

    private static Path cacheDir() { return VeloPaths.root().resolve("cache").resolve("cosmetics"); }

    /**
     * A SHA-256-addressed media file, downloaded once and kept on disk; a download is only stored
     * when its digest matches the requested SHA, so a present file is reused as is.
     */
    public static Path file(String sha) {
        // Only 64 lowercase hex characters are accepted, so an uppercase digest returns null. This
        // also keeps the value safe to use as a file name and URL segment.
        if (sha == null || !sha.matches("[0-9a-f]{64}")) return null;
        Path cached = cacheDir().resolve("files").resolve(sha);
        // Only digest-checked blobs are ever moved into this directory, so existence alone means
        // the file is complete.
        if (Files.exists(cached)) return cached;
        String base = LauncherSocial.baseUrl();
        if (base == null) return null;
        try {
            HttpResponse<byte[]> res = HTTP.send(
                    HttpRequest.newBuilder(URI.create(base + "/v1/cosmetics/file/" + sha))
                            .timeout(Duration.ofSeconds(60)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            byte[] data = res.body();
            if (res.statusCode() != 200) return null;
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
            if (!digest.equals(sha)) return null;                    // never cache a blob that doesn't match its SHA
            Files.createDirectories(cached.getParent());
            // The temp file is created in the target directory so ATOMIC_MOVE stays on one
            // filesystem, and a reader never sees a partly written file. When two downloads of the
            // same SHA race, REPLACE_EXISTING lets the second one overwrite identical bytes.
            Path tmp = Files.createTempFile(cached.getParent(), "dl", ".tmp");
            Files.write(tmp, data);
            Files.move(tmp, cached, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return cached;
        } catch (Exception e) { return null; }
    }

    /** Resource stream by relative path (&lt;id&gt;.png, &lt;id&gt;_preview.png, &lt;id&gt;.vmesh),
     *  resolving server wings' files from the content-addressed cache. Bundled resources win when present. */
    public static InputStream open(String path) {
        // A classpath resource under ROOT always wins over the download cache.
        InputStream packed = WingsCatalog.class.getResourceAsStream(ROOT + path);
        if (packed != null) return packed;
        // Only the file name is used for the lookup, and the directory part of the path is
        // ignored.
        String filename = path.substring(path.lastIndexOf('/') + 1);
        final String id;
        final String role;
        if (filename.endsWith(".vmesh")) { id = filename.substring(0, filename.length() - ".vmesh".length()); role = "mesh"; }
        else if (filename.endsWith("_preview.png")) { id = filename.substring(0, filename.length() - "_preview.png".length()); role = "preview"; }
        else if (filename.endsWith(".png")) { id = filename.substring(0, filename.length() - ".png".length()); role = "texture"; }
        else return null;
        WingType wing = byId(id).orElse(null);
        // The role names must match the keys of the server's files map. A missing key gives
        // file(null), which returns null.
        Path file = wing == null ? null : file(wing.files().get(role));
        try {
            // The whole file is read into memory, so the returned stream holds no open file
            // handle.
            return file == null ? null : new ByteArrayInputStream(Files.readAllBytes(file));
        } catch (Exception e) {
            return null;
        }
    }

    /** Tiny transparent placeholder served if a SHA file hasn't downloaded yet (so callers never NPE). */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYGBgAAAABQABpfZFQAAAAABJRU5ErkJggg==");

    /** SHA-addressed file as a stream, or the placeholder if it isn't available. */
    public static InputStream openFile(String sha) {
        Path f = file(sha);
        try { return f == null ? new ByteArrayInputStream(PLACEHOLDER_PNG) : new ByteArrayInputStream(Files.readAllBytes(f)); }
        catch (Exception e) { return new ByteArrayInputStream(PLACEHOLDER_PNG); }
    }

    /** Preview image from a wing id (bundled → packed, server → SHA), or the placeholder. */
    public static InputStream openPreview(String id) {
        InputStream r = open("textures/" + id + "_preview.png");
        return r != null ? r : new ByteArrayInputStream(PLACEHOLDER_PNG);
    }

    // ---- Per-install equipped wings + per-wing render settings ------------

    /** Per-wing effect settings. */
    public record Settings(float scale, float offsetY, float offsetZ, float spread, float flapSpeed, float flapStrength, int color) {
        /**
         * These values must match the fallbacks in settings(). setSettings drops an entry equal to
         * DEFAULT, so the config stores only non-default settings.
         */
        public static final Settings DEFAULT = new Settings(1, 0, 0, 6, 1, 1, 0);
        public Settings withColor(int rgb) { return new Settings(scale, offsetY, offsetZ, spread, flapSpeed, flapStrength, rgb); }
    }

    private static Path configFile() { return VeloPaths.accountConfig("cosmetics-wings.json"); }

    private static JsonObject read() {
        // A config that can't be read or parsed reads as an empty object, so the next save
        // replaces it.
        try { return Files.exists(configFile())
                ? JsonParser.parseString(Files.readString(configFile(), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        } catch (Exception e) { return new JsonObject(); }
    }

    private static void write(JsonObject o) {
        // Unlike read(), this throws, so callers learn that a save failed.
        try { VeloPaths.ensureDirectories(); Files.writeString(configFile(), GSON.toJson(o), StandardCharsets.UTF_8); }
        catch (Exception e) { throw new RuntimeException("Couldn't save the wings settings", e); }
    }

    /** The equipped wing-type id, or null if none. */
    public static String equipped() {
        JsonObject o = read();
        return o.has("wingsId") && !o.get("wingsId").isJsonNull() ? o.get("wingsId").getAsString() : null;
    }

    public static void equip(String id) {
        JsonObject o = read();
        // A null id is stored as JSON null, which equipped() reads the same as an absent key.
        if (id == null) o.add("wingsId", JsonNull.INSTANCE); else o.addProperty("wingsId", id);
        // If write throws, the listeners are not run. When it succeeds they run on the caller's
        // thread.
        write(o); SETTINGS_LISTENERS.forEach(Runnable::run);
    }

    /** The saved settings for a wing type (defaults if none). */
    public static Settings settings(String id) {
        JsonObject o = read();
        if (o.has("perWing") && o.get("perWing").isJsonObject() && o.getAsJsonObject("perWing").has(id)) {
            JsonObject s = o.getAsJsonObject("perWing").getAsJsonObject(id);
            // Color is read through a float, so RGB values up to 0xFFFFFF (16777215, below 2^24)
            // come back exactly.
            return new Settings(f(s, "scale", 1), f(s, "offsetY", 0), f(s, "offsetZ", 0), f(s, "spread", 6), f(s, "flapSpeed", 1), f(s, "flapStrength", 1), (int) f(s, "color", 0));
        }
        return Settings.DEFAULT;
    }

    /** Fired whenever the equipped wing changes OR its settings are saved. */
    public static final List<Runnable> SETTINGS_LISTENERS = new CopyOnWriteArrayList<>();

    public static void setSettings(String id, Settings settings) {
        JsonObject o = read();
        JsonObject per = o.has("perWing") && o.get("perWing").isJsonObject() ? o.getAsJsonObject("perWing") : new JsonObject();
        // Passing null or DEFAULT removes the stored entry, and later reads return DEFAULT.
        if (settings == null || settings.equals(Settings.DEFAULT)) per.remove(id); else per.add(id, GSON.toJsonTree(settings));
        o.add("perWing", per); write(o); SETTINGS_LISTENERS.forEach(Runnable::run);
    }

    private static float f(JsonObject o, String k, float d) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsFloat() : d; }
    private static boolean has(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull(); }
    private static String str(JsonObject o, String k, String d) { return has(o, k) ? o.get(k).getAsString() : d; }
}
