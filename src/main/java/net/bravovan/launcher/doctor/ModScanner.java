package net.bravovan.launcher.doctor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/** Reads the jars in an instance's mods folder into structured info — id,
 *  version, dependency/breakage/provides/mixin lists, packaged class roots and
 *  Jar-in-Jar children. All of it comes from static file reads; nothing runs.
 *  Parsed results are cached by file size+mtime. */
final class ModScanner {

    /** Best-effort view of one mod artifact. For a Jar-in-Jar CHILD,
     *  {@code file} is its carrier jar; {@link #nested} holds the child
     *  metadata. */
    record ModInfo(Path file, boolean enabled, String id, String name, String version,
                   String environment, Map<String, JsonElement> depends,
                   Map<String, JsonElement> breaks, Map<String, JsonElement> conflicts,
                   Set<String> provides, Set<String> mixinConfigs, Set<String> packages,
                   List<ModInfo> nested, Problem problem) {

        String displayName() {
            // Fallback order: non-blank name, then id, then the file name.
            return name != null && !name.isBlank() ? name : (id != null ? id : file.getFileName().toString());
        }

        /** Every id this artifact answers to, including Jar-in-Jar children and
         *  {@code provides} aliases — dependencies are routinely declared
         *  against ids other than the top-level one. */
        Set<String> allIds() {
            Set<String> out = new LinkedHashSet<>();
            if (id != null) out.add(id);
            out.addAll(provides);
            for (ModInfo n : nested) out.addAll(n.allIds());
            return out;
        }
    }

    /** Why a jar couldn't be read as a normal Fabric mod — lets the doctor give
     *  a specific answer instead of treating it as broken. */
    enum Problem {
        NONE,           // normal fabric.mod.json found
        NOT_A_JAR,      // corrupt / empty / unreadable
        FORGE,          // META-INF/mods.toml — Forge, Fabric can't run it
        NEOFORGE,       // neoforge.mods.toml
        QUILT_ONLY,     // quilt.mod.json with no fabric.mod.json fallback
        NO_METADATA     // zip, but neither loader's metadata
    }

    /**
     * Keyed by path, so a renamed jar, such as one disabled, is a new entry. An entry is reused
     * only while size and mtime both match.
     */
    private record Cached(long size, long modified, ModInfo info) {}
    /**
     * Entries are never removed, even for files that have since been deleted.
     */
    private static final Map<Path, Cached> CACHE = new ConcurrentHashMap<>();
    private static final String DISABLED_SUFFIX = ".jar.disabled";

    private ModScanner() {}

    /** Scan every {@code *.jar} and {@code *.jar.disabled} in the mods folder. */
    static List<ModInfo> scan(Path modsDir) {
        List<ModInfo> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(modsDir)) {
            // Sorted so scans return mods in a stable order.
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                String name = file.getFileName().toString();
                // "x.jar.disabled" does not end with ".jar", so the final suffix alone decides
                // enabled.
                boolean enabled = name.endsWith(".jar");
                if (!enabled && !name.endsWith(DISABLED_SUFFIX)) continue;
                out.add(read(file, enabled));
            }
        } catch (IOException ignored) {}
        return out;
    }

    /** Read a single jar on disk, wherever it lives, as an enabled mod. An
     *  unreadable file comes back with {@link Problem#NOT_A_JAR}. */
    static ModInfo readJar(Path file) {
        return read(file, true);
    }

    private static ModInfo read(Path file, boolean enabled) {
        try {
            long size = Files.size(file), modified = Files.getLastModifiedTime(file).toMillis();
            Cached cached = CACHE.get(file);
            if (cached != null && cached.size == size && cached.modified == modified
                    && cached.info.enabled() == enabled) return cached.info;
            ModInfo info;
            try (InputStream in = Files.newInputStream(file)) {
                info = parse(file, enabled, in, 0);
            }
            CACHE.put(file, new Cached(size, modified, info));
            return info;
        } catch (IOException e) {
            // An I/O failure is not cached, so the next read tries the file again.
            return broken(file, enabled, Problem.NOT_A_JAR);
        }
    }

    private static ModInfo broken(Path file, boolean enabled, Problem problem) {
        return new ModInfo(file, enabled, null, null, null, null,
                Map.of(), Map.of(), Map.of(), Set.of(), Set.of(), Set.of(), List.of(), problem);
    }

    /** Streams the zip once, keeping only metadata files in memory: the entry
     *  list tells us which class roots exist without keeping the class bytes.
     *  Nested jars are parsed recursively from their in-memory bytes
     *  (metadata-only, so still no classes retained). */
    private static ModInfo parse(Path file, boolean enabled, InputStream raw, int depth) throws IOException {
        Map<String, byte[]> wanted = new HashMap<>();
        Set<String> packages = new LinkedHashSet<>();
        boolean anyEntry = false, forge = false, neoforge = false, quilt = false;

        try (ZipInputStream zip = new ZipInputStream(raw)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                anyEntry = true;
                String name = entry.getName();
                if (name.equals("fabric.mod.json")) {
                    // readAllBytes reads only the current entry, not the rest of the zip.
                    wanted.put(name, zip.readAllBytes());
                } else if (name.equals("META-INF/mods.toml")) {
                    forge = true;
                } else if (name.equals("META-INF/neoforge.mods.toml")) {
                    neoforge = true;
                } else if (name.equals("quilt.mod.json")) {
                    quilt = true;
                } else if (name.startsWith("META-INF/jars/") && name.endsWith(".jar") && depth < 3) {
                    wanted.put(name, zip.readAllBytes());
                } else if (name.endsWith(".class") && depth == 0) {
                    int last = name.lastIndexOf('/');
                    if (last > 0) {
                        // Keeps at most the first three path segments:
                        // "com/example/mod/client/Foo.class" gives "com.example.mod". Classes at
                        // the zip root have no '/' and are skipped.
                        String pkg = String.join(".", Arrays.copyOf(
                                name.substring(0, last).split("/"),
                                Math.min(name.substring(0, last).split("/").length, 3)));
                        packages.add(pkg);
                    }
                }
            }
        } catch (ZipException e) {
            return broken(file, enabled, Problem.NOT_A_JAR);
        }

        // A stream with no entries, such as an empty file, ends without a ZipException, so it is
        // caught here.
        if (!anyEntry) return broken(file, enabled, Problem.NOT_A_JAR);

        byte[] fmj = wanted.get("fabric.mod.json");
        if (fmj == null) {
            // Checked only after fabric.mod.json is absent, so a jar that also ships Fabric
            // metadata is read as Fabric. NeoForge wins over Forge, and Forge wins over Quilt.
            return broken(file, enabled, neoforge ? Problem.NEOFORGE : forge ? Problem.FORGE
                    : quilt ? Problem.QUILT_ONLY : Problem.NO_METADATA);
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(new String(fmj, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            // Malformed JSON, or JSON that is not an object, is reported as missing metadata.
            return broken(file, enabled, Problem.NO_METADATA);
        }

        List<ModInfo> nested = new ArrayList<>();
        if (json.has("jars") && json.get("jars").isJsonArray()) {
            for (JsonElement jar : json.getAsJsonArray("jars")) {
                if (!jar.isJsonObject() || !jar.getAsJsonObject().has("file")) continue;
                // The declared path must equal a zip entry name exactly, and only entries under
                // META-INF/jars/ were kept.
                byte[] bytes = wanted.get(jar.getAsJsonObject().get("file").getAsString());
                if (bytes == null) continue;
                // The child carries the outer jar's path and enabled flag.
                ModInfo child = parse(file, enabled, new java.io.ByteArrayInputStream(bytes), depth + 1);
                // Children without an id, including unreadable ones, are dropped.
                if (child.id() != null) nested.add(child);
            }
        }

        Set<String> mixins = new LinkedHashSet<>();
        if (json.has("mixins") && json.get("mixins").isJsonArray()) {
            for (JsonElement m : json.getAsJsonArray("mixins")) {
                // Entries may be a plain config name or an object carrying a "config" field.
                if (m.isJsonPrimitive()) mixins.add(m.getAsString());
                else if (m.isJsonObject() && m.getAsJsonObject().has("config"))
                    mixins.add(m.getAsJsonObject().get("config").getAsString());
            }
        }

        Set<String> provides = new LinkedHashSet<>();
        if (json.has("provides") && json.get("provides").isJsonArray())
            json.getAsJsonArray("provides").forEach(p -> provides.add(p.getAsString()));

        return new ModInfo(file, enabled, str(json, "id"), str(json, "name"), str(json, "version"),
                str(json, "environment"), map(json, "depends"), map(json, "breaks"), map(json, "conflicts"),
                provides, mixins, packages, nested, Problem.NONE);
    }

    private static String str(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }

    private static Map<String, JsonElement> map(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonObject()) return Map.of();
        Map<String, JsonElement> out = new HashMap<>();
        json.getAsJsonObject(key).entrySet().forEach(e -> out.put(e.getKey(), e.getValue()));
        return out;
    }
}
