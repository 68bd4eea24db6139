package net.bravovan.launcher.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.social.StoreApi;

/**
 * Install, sync and switching of the Velo Client Addons mod jar for the
 * selected Minecraft version. The server decides whether the account has
 * access and which jar belongs to which Minecraft version.
 *
 * Switching is rename-based: velo-addons-*.jar.disabled and
 * velo-addons-*.jar.mismatch are ignored by Fabric.
 */
public final class PlusAddons {
    private PlusAddons() {}

    public enum State { NOT_INSTALLED, ENABLED, DISABLED, MISMATCH }

    /**
     * An enabled jar outranks any parked or disabled one, and a parked one outranks a disabled
     * one. A folder that can't be listed counts as NOT_INSTALLED.
     */
    public static State state(Path modsDir) {
        try (Stream<Path> s = Files.list(modsDir)) {
            List<Path> jars = s.filter(PlusAddons::isAddonsJar).toList();
            if (jars.isEmpty()) return State.NOT_INSTALLED;
            // One plain .jar is enough for ENABLED, even with .disabled or .mismatch copies next
            // to it.
            if (jars.stream().anyMatch(p -> p.getFileName().toString().endsWith(".jar"))) return State.ENABLED;
            return jars.stream().anyMatch(p -> p.getFileName().toString().endsWith(".mismatch"))
                    ? State.MISMATCH : State.DISABLED;
        } catch (IOException e) { return State.NOT_INSTALLED; }
    }

    /**
     * Explicit install: switches any installed Addons jar on, then syncs - which
     * also fetches the proof token - and parks a jar that doesn't fit the
     * installed client. Returns a human failure message, or null once
     * everything is in place.
     */
    public static String installNow(Path modsDir, GameVersion version) {
        // A profile that never ran has no mods folder yet; one that can't be made fails the sync.
        try { Files.createDirectories(modsDir); } catch (IOException ignored) {}
        // This runs before sync so that sync doesn't see an all-.disabled folder. Otherwise sync
        // would write the new jar under a .disabled name. .mismatch jars are left alone here.
        setEnabled(modsDir, true);
        // Bypass sync()'s "already installed" gate - the user just asked for this profile.
        String problem = sync(modsDir, version, true);
        // This must run after sync, which may just have written a jar pinned to another client
        // version. It also un-parks jars that fit again.
        disableMismatched(modsDir);
        // Covers a null result that still leaves no Addons jar of any kind in the folder.
        if (problem == null && state(modsDir) == State.NOT_INSTALLED)
            problem = "The Addons didn't arrive - try again in a minute.";
        if (problem != null) LauncherLog.info("Velo+ Addons not added to " + modsDir + ": " + problem);
        return problem;
    }

    /** A parked (.mismatch) Addons jar's required client version vs the profile's
     * own velo-client version, as [addonsNeeds, clientHas] - or null when either
     * can't be found or read. */
    public static String[] mismatch(Path modsDir) {
        // Both searches below work on this one listing.
        try (Stream<Path> s = Files.list(modsDir)) {
            List<Path> jars = s.toList();
            String client = jars.stream()
                    .filter(p -> { String n = p.getFileName().toString();
                        return n.startsWith("velo-client-") && n.endsWith(".jar"); })
                    .map(PlusAddons::modVersion).filter(Objects::nonNull).findFirst().orElse(null);
            String needs = jars.stream()
                    .filter(p -> p.getFileName().toString().endsWith(".mismatch"))
                    .map(PlusAddons::requiredClientVersion).filter(Objects::nonNull).findFirst().orElse(null);
            // The order is [needs, client]. A missing client mod, or a parked jar without a
            // readable pin, gives null.
            return (client != null && needs != null) ? new String[] {needs, client} : null;
        } catch (IOException e) { return null; }
    }

    /** Switch an installed Addons jar between velo-addons-*.jar and the
     * .jar.disabled state that Fabric doesn't load. */
    public static void setEnabled(Path modsDir, boolean enabled) {
        try (Stream<Path> s = Files.list(modsDir)) {
            // The names are collected before any rename, so the directory stream is never read
            // while files move.
            for (Path jar : s.filter(PlusAddons::isAddonsJar).toList()) {
                String name = jar.getFileName().toString();
                // Switching on only strips .disabled, e.g. velo-addons-1.21.1.jar.disabled becomes
                // velo-addons-1.21.1.jar. Parked .mismatch jars stay parked.
                if (enabled && name.endsWith(".disabled")) {
                    Files.move(jar, jar.resolveSibling(name.substring(0, name.length() - ".disabled".length())),
                            StandardCopyOption.REPLACE_EXISTING);
                } else if (!enabled && name.endsWith(".jar")) {
                    Files.move(jar, jar.resolveSibling(name + ".disabled"), StandardCopyOption.REPLACE_EXISTING);
                } else if (!enabled && name.endsWith(".jar.mismatch")) {
                    // Switched off is switched off: a mismatch-parked jar gets
                    // the .disabled extension of an ordinary off-switch.
                    Files.move(jar, jar.resolveSibling(
                            name.substring(0, name.length() - ".mismatch".length()) + ".disabled"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) { LauncherLog.warn("Couldn't switch the Velo Client Addons", e); }
    }

    /** Deletes every Addons jar in the folder, whatever its state. */
    public static void remove(Path modsDir) {
        try (Stream<Path> s = Files.list(modsDir)) {
            // The list is taken before deleting, for the same reason as in setEnabled.
            for (Path jar : s.filter(PlusAddons::isAddonsJar).toList())
                Files.deleteIfExists(jar);
        } catch (IOException e) { LauncherLog.warn("Couldn't remove the Velo Client Addons", e); }
    }

    /**
     * Background sync: keep an installed Addons jar current when the account
     * has access, and disable it when it doesn't.
     */
    static void sync(Path modsDir, GameVersion version) { sync(modsDir, version, false); }

    /**
     * @param install  true = the user explicitly asked: install even when no
     *                 Addons jar is on this profile yet.
     * @return null once everything is in place, otherwise a human failure
     *         message.
     */
    private static String sync(Path modsDir, GameVersion version, boolean install) {
        boolean plus, addons;
        try {
            JsonObject status = StoreApi.plusStatus();
            // A missing "plus" field throws here and is reported like an unreachable server. A
            // missing "addons" field counts as no access.
            plus = status.get("plus").getAsBoolean();
            addons = status.has("addons") && status.get("addons").getAsBoolean();
        } catch (Exception e) {
            // Offline: keep everything as is.
            return "Couldn't reach the Velo server (" + e.getMessage() + ") - check that you're online and signed in.";
        }
        // Fetch the Velo+ proof token whenever the account is Velo+ or has Addons
        // access, so velo-plus.json exists even before the first install.
        if (plus || addons) {
            // A failed token fetch is only logged; the jar sync below still runs.
            try {
                JsonObject out = new JsonObject();
                out.addProperty("token", StoreApi.plusToken().get("token").getAsString());
                Files.createDirectories(VeloPaths.config());
                Files.writeString(VeloPaths.config().resolve("velo-plus.json"),
                        out.toString(), StandardCharsets.UTF_8);
            } catch (Exception e) { LauncherLog.warn("Couldn't fetch the Velo+ proof", e); }
        }

        try (Stream<Path> s = Files.list(modsDir)) {
            List<Path> installed = s.filter(PlusAddons::isAddonsJar).toList();
            // Without access only plain .jar files are renamed; .disabled and .mismatch files
            // already don't load. The message is returned even when nothing was installed, so
            // installNow can show it.
            if (!addons) {
                // No access: never leave previously-installed mods active.
                for (Path jar : installed) {
                    String name = jar.getFileName().toString();
                    if (name.endsWith(".jar")) {
                        Files.move(jar, jar.resolveSibling(name + ".disabled"),
                                StandardCopyOption.REPLACE_EXISTING);
                        LauncherLog.info("No access - disabled " + name);
                    }
                }
                return "Not available for this account.";
            }
            // Auto-sync only touches profiles that already have the Addons;
            // an explicit install (install=true) may add it to any profile.
            if (installed.isEmpty() && !install) return null;

            // Versions the server doesn't list are left untouched.
            JsonObject entry = null;
            // The version id must match "mc" exactly. If the server lists a version twice, the
            // last entry wins.
            for (JsonElement e : StoreApi.plusAddons().getAsJsonArray("addons"))
                if (e.getAsJsonObject().get("mc").getAsString().equals(version.id()))
                    entry = e.getAsJsonObject();
            if (entry == null)
                return "No Addons are published for Minecraft " + version.id() + " yet.";
            // Keep the user's enabled/disabled switch across version updates.
            boolean wasDisabled = !installed.isEmpty() && installed.stream()
                    .allMatch(p -> p.getFileName().toString().endsWith(".disabled"));
            // For version id "1.21.1" this is velo-addons-1.21.1.jar, or
            // velo-addons-1.21.1.jar.disabled when every installed jar was switched off.
            Path dest = modsDir.resolve("velo-addons-" + version.id() + ".jar" + (wasDisabled ? ".disabled" : ""));
            // sha256() yields lowercase hex and the comparison is case-sensitive.
            String sha = entry.get("sha256").getAsString();
            // This only skips when the single jar already has the exact target name, including its
            // on/off suffix, and the right bytes. A second jar or another name forces a rewrite.
            if (installed.size() == 1 && installed.get(0).equals(dest)
                    && sha.equals(sha256(Files.readAllBytes(dest))))
                return null; // already current

            // Already current but parked as .mismatch: keep it as is, no re-download.
            if (installed.size() == 1 && installed.get(0).getFileName().toString().endsWith(".mismatch")
                    && sha.equals(sha256(Files.readAllBytes(installed.get(0)))))
                return null;

            // Don't overwrite a local build that pairs with the client mod on disk.
            if (keepLocalBuild(installed, entry)) return null;
            // The download and checksum check happen before any old jar is deleted. A failed
            // download therefore throws to the catch below with the existing install untouched.
            byte[] jar = cachedOrDownload(version.id(), sha);

            // Remove every other addons jar first so no two versions are installed at once.
            for (Path old : installed) {
                // A jar that can't be deleted stays. The next sync then sees two jars,
                // keepLocalBuild refuses them, and the install is rewritten.
                try { Files.delete(old); }
                catch (IOException e) { LauncherLog.warn("Couldn't remove old addons jar " + old.getFileName(), e); }
            }
            // TRUNCATE_EXISTING covers a dest file whose delete just failed.
            Files.write(dest, jar, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            LauncherLog.info("Installed Velo Client Addons for " + version.id());
            return null;
        } catch (Exception e) {
            LauncherLog.warn("Couldn't sync the Velo Client Addons in " + modsDir, e);
            return "Couldn't install the Addons: " + e.getMessage();
        }
    }

    /**
     * True when a single enabled Addons jar pins exactly the installed client
     * version and that client version isn't the one the server publishes -
     * i.e. a locally built pair that must not be replaced by the server jar.
     */
    private static boolean keepLocalBuild(List<Path> installed, JsonObject entry) {
        if (installed.size() != 1) return false; // 0 = fresh install, 2+ = broken -> self-heal
        if (!installed.get(0).getFileName().toString().endsWith(".jar")) return false; // a disabled or parked jar still gets updated
        // The client version is read from the same folder the Addons jar sits in.
        String client = clientVersion(installed.get(0).getParent());
        String needs = requiredClientVersion(installed.get(0));
        if (client == null || needs == null || !needs.equals(client)) return false;
        // A client matching the server's published version (exactly or as "<version>+...") is not a local build.
        String listed = entry.has("version") ? entry.get("version").getAsString() : null;
        // Listed "2.3.7" with client "2.3.7" or "2.3.7+local" is the server's pairing and gets
        // replaced. Client "2.3.8" pinned by the jar is kept. With no listed version, a matching
        // pair is always kept.
        return listed == null
                || (!client.startsWith(listed + "+") && !client.equals(listed));
    }

    /** Version of the first velo-client-*.jar in the same folder, or null. */
    private static String clientVersion(Path modsDir) {
        // The first matching name in listing order wins, and its version is returned even when
        // null.
        try (Stream<Path> s = Files.list(modsDir)) {
            for (Path p : s.toList()) {
                String name = p.getFileName().toString();
                if (name.startsWith("velo-client-") && name.endsWith(".jar")) return modVersion(p);
            }
        } catch (IOException e) { /* no client mod here */ }
        return null;
    }

    /**
     * If an installed velo-addons jar was built against a different velo-client
     * than the one on disk, Fabric refuses to start the game. Park such a jar
     * under a `.mismatch` name Fabric ignores, and un-park parked jars that fit
     * the installed client again.
     */
    static void disableMismatched(Path modsDir) {
        try (Stream<Path> s = Files.list(modsDir)) {
            List<Path> all = s.toList();
            String client = null;
            // If several client jars are present, the last one listed wins.
            for (Path p : all) {
                String name = p.getFileName().toString();
                if (name.startsWith("velo-client-") && name.endsWith(".jar"))
                    client = modVersion(p);
            }
            if (client == null) return; // no client mod installed -> nothing to lock against
            for (Path jar : all) {
                String name = jar.getFileName().toString();
                if (!isAddonsJar(jar)) continue;
                String needs = requiredClientVersion(jar);
                // A jar with NO version dependency can't mismatch - leave it.
                boolean compatible = needs == null || needs.equals(client);
                // Only plain .jar files get parked. A .disabled jar keeps the user's off switch.
                if (compatible || !name.endsWith(".jar")) continue;
                // For example, velo-addons-1.21.1.jar becomes velo-addons-1.21.1.jar.mismatch.
                Files.move(jar, jar.resolveSibling(name + ".mismatch"), StandardCopyOption.REPLACE_EXISTING);
                LauncherLog.info("Switched off " + name + ": it needs Velo Client "
                        + needs + ", this profile has " + client);
            }
            // Reverse: a parked jar whose required client version is installed
            // again (or that pins none) is switched back on.
            for (Path jar : all) {
                String name = jar.getFileName().toString();
                if (!name.startsWith("velo-addons-") || !name.endsWith(".jar.mismatch")) continue;
                String needs = requiredClientVersion(jar);
                if (needs != null && !needs.equals(client)) continue;
                Files.move(jar, jar.resolveSibling(name.substring(0, name.length() - ".mismatch".length())),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LauncherLog.warn("Couldn't check the Addons version in " + modsDir, e);
        }
    }

    /**
     * A missing fabric.mod.json, an unreadable zip, bad JSON or a non-object root all give null.
     * Callers treat null as "unknown".
     */
    private static JsonObject modJson(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry)) {
                return JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) { return null; }
    }

    /** The mod's own version from its fabric.mod.json, or null. */
    static String modVersion(Path jar) {
        JsonObject json = modJson(jar);
        return json != null && json.has("version") ? json.get("version").getAsString() : null;
    }

    /**
     * velo-client version pinned by this jar's fabric.mod.json "depends", or null
     * if it carries no version lock. The pin is shaped like "=2.3.7" - the `=`
     * and any whitespace are stripped so the value compares cleanly against a
     * fabric.mod.json "version" like "2.3.7".
     */
    private static String requiredClientVersion(Path jar) {
        JsonObject json = modJson(jar);
        if (json == null || !json.has("depends")) return null;
        JsonObject depends = json.getAsJsonObject("depends");
        if (!depends.has("velo-client")) return null;
        var dep = depends.get("velo-client");
        // A dependency value is either a bare string or an array of version
        // predicates. Take the first either way.
        String value = dep.isJsonArray() ? dep.getAsJsonArray().get(0).getAsString()
                : dep.getAsString();
        // Strip leading "=" and whitespace.
        value = value.replaceAll("^[=\\s]+", "").strip();
        // Only pin when what remains is a concrete version, not a range predicate.
        if (!value.matches("[0-9][0-9A-Za-z.+\\-]*")) return null;
        // "=2.3.7" and "= 2.3.7" pin 2.3.7. ">=2.3.0" and "*" fail the pattern and count as no
        // pin.
        return value;
    }

    /** Download-once cache keyed by version + checksum. */
    private static byte[] cachedOrDownload(String mc, String sha) throws Exception {
        // The cache is keyed by Minecraft id and checksum, e.g. cache/addons/1.21.1-<sha>.jar, so
        // a republished jar with new bytes gets its own file.
        Path cache = VeloPaths.root().resolve("cache")
                .resolve("addons").resolve(mc + "-" + sha + ".jar");
        if (Files.exists(cache)) {
            byte[] cached = Files.readAllBytes(cache);
            if (sha.equals(sha256(cached))) return cached;
        }
        byte[] jar = StoreApi.plusAddonJar(mc);
        // The checksum is checked before caching, so a mismatched download is never written to the
        // cache or the mods folder.
        if (!sha.equals(sha256(jar))) throw new IOException("The downloaded Addons jar doesn't match its checksum");
        Files.createDirectories(cache.getParent());
        Files.write(cache, jar);
        return jar;
    }

    /**
     * This is 64 lowercase hex characters.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Only these three suffixes count. Any other velo-addons-* file is ignored by every method
     * here.
     */
    private static boolean isAddonsJar(Path p) {
        String n = p.getFileName().toString();
        return n.startsWith("velo-addons-") && (n.endsWith(".jar") || n.endsWith(".jar.disabled")
                || n.endsWith(".jar.mismatch"));
    }
}
