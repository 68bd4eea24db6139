package net.bravovan.launcher.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.launch.Downloader;
import net.bravovan.launcher.launch.ForeignClientJars;
import net.bravovan.launcher.launch.GameDataPaths;
import net.bravovan.launcher.launch.InstantPlay;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * Finds mods, settings and servers in whatever Minecraft clients are already
 * installed on the machine, and can bring some or all of it into a Velo
 * instance. Nothing is imported automatically: the caller always picks a
 * source and which parts it wants, and nothing is copied until then.
 */
public final class ClientImport {

    /** A client found on disk. {@code null} file locations when it isn't there. */
    public record Source(String client, String name, Path gameDir, Path modsDir,
                         String mcVersion, String loader,
                         Path resourcePacksDir, Path shaderPacksDir) {
        public boolean hasOptions() { return gameDir != null && Files.isRegularFile(gameDir.resolve("options.txt")); }
        public boolean hasServers() { return gameDir != null && Files.isRegularFile(gameDir.resolve("servers.dat")); }
        /** Mod jars found in this source's mods folder (its dependencies/ folder included). */
        public int modCount() {
            // The hidden NoRisk folders are counted by NoRiskMods, not by listing jars.
            return cachedCount("mods:" + modsDir, () ->
                    modsDir != null && modsDir.getFileName() != null
                            && modsDir.getFileName().toString().startsWith(".velo-norisk-")
                    ? NoRiskMods.count(modsDir) : modJars(modsDir).size());
        }
        public int resourcePackCount() { return cachedCount("packs:" + resourcePacksDir, () -> packCount(resourcePacksDir, "pack.mcmeta")); }
        public int shaderPackCount() { return cachedCount("shaders:" + shaderPacksDir, () -> packCount(shaderPacksDir, "shaders")); }
        /** Worlds of this game dir — Lunar Client keeps one shared set, so the lookup steps out. */
        public int worldCount() { return cachedCount("worlds:" + gameDir, this::countWorlds); }

        private int countWorlds() {
            Path saves = savesDir();
            if (saves == null || !Files.isDirectory(saves)) return 0;
            try (Stream<Path> s = Files.list(saves)) {
                // Only folders with a level.dat count as worlds.
                return (int) s.filter(p -> Files.isRegularFile(p.resolve("level.dat"))).count();
            } catch (IOException e) { return 0; }
        }
        public boolean hasConfig() { Path c = configDir(); return c != null && Files.isDirectory(c); }

        /** Lunar Client keeps worlds and configs once, not per profile. */
        public Path savesDir() { return shared("saves"); }
        public Path configDir() { return shared("config"); }

        /**
         * Lunar profiles often have empty saves/config folders. The lookup climbs to the
         * .lunarclient folder and uses the .minecraft next to it; for example,
         * ~/.lunarclient/profiles/lunar/1.21 gives ~/.minecraft/saves.
         */
        private Path shared(String name) {
            if (gameDir == null) return null;
            Path own = gameDir.resolve(name);
            if (hasEntries(own)) return own;
            for (Path p = gameDir; p != null; p = p.getParent()) {
                if (p.getFileName() != null && p.getFileName().toString().equals(".lunarclient")
                        && p.getParent() != null) {
                    Path common = p.getParent().resolve(".minecraft").resolve(name);
                    if (hasEntries(common)) return common;
                }
            }
            // When neither folder has entries, the profile's own path is returned anyway, so
            // callers still get a non-null path whenever gameDir is set.
            return own;
        }

        private static boolean hasEntries(Path dir) {
            if (!Files.isDirectory(dir)) return false;
            // An empty folder is treated the same as a missing one.
            try (Stream<Path> s = Files.list(dir)) { return s.findAny().isPresent(); }
            catch (IOException e) { return false; }
        }

        /** A source is worth offering if it carries anything at all. */
        public boolean useful() {
            // Worlds and configs alone don't make a source worth listing.
            return hasOptions() || hasServers() || modCount() > 0
                    || resourcePackCount() > 0 || shaderPackCount() > 0;
        }
    }

    /** What the caller wants copied; mods go through Modrinth matching. */
    public record Options(boolean settings, boolean servers, boolean mods, boolean configs,
                          boolean resourcePacks, boolean shaderPacks, boolean worlds) {}

    /**
     * The clients Velo looks for, in display order. "Other launchers" is for
     * folders that look like a game but weren't recognised.
     */
    public static final List<String> CLIENTS = List.of(
            "Minecraft Launcher", "Lunar Client", "OneClient", "Dawn Client",
            "NoRisk Client", "Modrinth App", "Prism / MultiMC", "CurseForge",
            "LabyMod", "ATLauncher", "GDLauncher", "FTB App", "Technic", "Other launchers");

    private ClientImport() {}

    // ---- discovery -------------------------------------------------------

    /** Every source found on this machine that has usable data, in scan order. */
    public static List<Source> detect() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path home = Path.of(System.getProperty("user.home"));
        boolean windows = os.contains("win");
        boolean mac = os.contains("mac");

        List<Source> out = new ArrayList<>();
        // Bases to scan for client data. Every scanner below is bounded,
        // never a free recursive walk. Flatpak launchers live in their own
        // sandbox directory.
        List<Path[]> bases = new ArrayList<>(); // {base, xdgData, xdgConfig}
        if (windows) {
            Path appData = env("APPDATA", home.resolve("AppData/Roaming"));
            Path local = env("LOCALAPPDATA", home.resolve("AppData/Local"));
            // On Windows the home folder base uses Roaming for both data and config. The second
            // base scans Roaming itself, with Local as data and config.
            bases.add(new Path[]{home, appData, appData});
            bases.add(new Path[]{appData, local, local});
        } else if (mac) {
            Path support = home.resolve("Library/Application Support");
            bases.add(new Path[]{home, support, support});
            // Most launchers on macOS keep their data in Application Support.
            bases.add(new Path[]{support, support, home.resolve("Library/Preferences")});
        } else {
            Path data = System.getenv("XDG_DATA_HOME") != null
                    ? Path.of(System.getenv("XDG_DATA_HOME")) : home.resolve(".local/share");
            Path config = System.getenv("XDG_CONFIG_HOME") != null
                    ? Path.of(System.getenv("XDG_CONFIG_HOME")) : home.resolve(".config");
            bases.add(new Path[]{home, data, config});
            // Flatpak apps keep their whole world in a sandbox directory.
            for (Path sandbox : subdirs(home.resolve(".var/app"), 1)) {
                bases.add(new Path[]{sandbox, sandbox.resolve("data"), sandbox.resolve("config")});
            }
        }

        List<Path> documents = documentsDirs(home);
        for (Path[] base : bases) {
            Path b = base[0], data = base[1], config = base[2];
            String where = b.toString().contains("/.var/app/") ? " (Flatpak)" : "";
            // Inside a Flatpak sandbox, the app id names the client that owns its .minecraft.
            // Everywhere else this stays the vanilla launcher.
            String sandboxClient = b.getFileName().toString().toLowerCase(Locale.ROOT).contains("lunar")
                    ? "Lunar Client"
                    : b.getFileName().toString().toLowerCase(Locale.ROOT).matches(".*(dawn|feather).*")
                    ? "Dawn Client" : "Minecraft Launcher";
            // The vanilla launcher's .minecraft, directly under this base.
            probe(".minecraft", () -> {
                // Some launchers name it ".minecraft", some just "minecraft".
                for (Path dotMinecraft : distinct(b.resolve(".minecraft"), b.resolve("minecraft"),
                        mac ? b.resolve("minecraft") : null)) {
                    if (!Files.isDirectory(dotMinecraft)) continue;
                    // A plain "minecraft" folder only counts on macOS or
                    // when it holds launcher profiles.
                    if (!dotMinecraft.getFileName().toString().equals("minecraft")
                            || mac
                            || Files.isRegularFile(dotMinecraft.resolve("launcher_profiles.json"))) {
                        addVersioned(out, sandboxClient,
                                (sandboxClient.equals("Minecraft Launcher") ? "" : sandboxClient.split(" ")[0] + " ")
                                + ".minecraft" + where,
                                dotMinecraft, dotMinecraft.resolve("mods"), null);
                        // Version folders with mods or options of their own
                        // become their own entries.
                        for (Path version : subdirs(dotMinecraft.resolve("versions"), 1)) {
                            // Version folders without mods or options of their own would only
                            // duplicate the main entry.
                            if (!Files.isDirectory(version.resolve("mods"))
                                    && !Files.isRegularFile(version.resolve("options.txt"))) {
                                continue;
                            }
                            addVersioned(out, "Other launchers",
                                    version.getFileName() + " (.minecraft/versions)" + where,
                                    version, version.resolve("mods"), versionFromName(version.getFileName().toString()));
                        }
                        // LabyMod keeps one folder per Minecraft version;
                        // each becomes its own entry.
                        for (Path version : subdirs(dotMinecraft.resolve("labymod-neo/fabric"), 1)) {
                            add(out, "LabyMod", "LabyMod " + version.getFileName() + where,
                                    dotMinecraft, version.resolve("mods"), versionFromName(version.getFileName().toString()), "fabric", null, null);
                        }
                    }
                }
            });
            // Lunar, Dawn and their offline mods take options, servers and worlds from this base's
            // .minecraft when there is one.
            Path gameForClients = Files.isDirectory(b.resolve(".minecraft"))
                    ? b.resolve(".minecraft") : null;
            // Lunar Client: mods folders within three levels of profiles/,
            // each becomes its own entry, plus the offline multiver mods.
            probe("Lunar Client", () -> {
                Path lunar = b.resolve(".lunarclient");
                for (Path mods : dirsNamed(lunar.resolve("profiles"), "mods", 3)) {
                    Path profile = mods.getParent();
                    // The relative profile path becomes the label, with Windows separators turned
                    // into slashes. For example, profiles/lunar/1.21 gives "Lunar 1.21".
                    String label = "Lunar " + lunar.resolve("profiles").relativize(profile)
                            .toString().replace('\\', '/').replace("lunar/", "");
                    addVersioned(out, "Lunar Client", label + where,
                            gameForClients != null ? gameForClients : profile, mods, null,
                            profile.resolve("resourcepacks"), profile.resolve("shaders"));
                }
                for (Path dir : subdirs(lunar.resolve("offline/multiver/mods"), 1)) {
                    add(out, "Lunar Client", "Lunar mods " + dir.getFileName() + where,
                            gameForClients, dir, versionFromName(dir.getFileName().toString()), "fabric", null, null);
                }
            });
            // Dawn Client and Feather sit under .dawn / .feather (or the
            // launcher's name in the data dir): a shared user-mods/ folder
            // and per-profile mods under profiles/.
            probe("Dawn Client", () -> {
                for (Path dawn : distinct(
                        b.resolve(".dawn"), data.resolve("dawn"), data.resolve(".dawn"), data.resolve("Dawn"),
                        data.resolve("gg.dawn.Launcher"), b.resolve(".feather"), data.resolve("feather"),
                        data.resolve(".feather"))) {
                    for (Path dir : subdirs(dawn.resolve("user-mods"), 1)) {
                        add(out, "Dawn Client", "Dawn " + dir.getFileName() + where,
                                gameForClients, dir, versionFromName(dir.getFileName().toString()), "fabric", null, null);
                    }
                    for (Path mods : dirsNamed(dawn.resolve("profiles"), "mods", 3)) {
                        Path profile = mods.getParent();
                        addVersioned(out, "Dawn Client",
                                "Dawn " + dawn.resolve("profiles").relativize(profile)
                                        .toString().replace('\\', '/') + where,
                                Files.isRegularFile(profile.resolve("options.txt"))
                                        ? profile : (gameForClients != null ? gameForClients : profile), mods, null,
                                profile.resolve("resourcepacks"), profile.resolve("shaderpacks"));
                    }
                }
            });
            // NoRisk Client: profiles come from meta/app.db through
            // NoRiskMods; without it, folders that look like game dirs.
            probe("NoRisk Client", () -> {
                for (Path norisk : distinct(b.resolve(".norisk"), data.resolve("norisk"),
                        data.resolve("NoRiskClient"), data.resolve("noriskclient"),
                        data.resolve("noriskclientv3"), data.resolve("gg.norisk.app"),
                        b.resolve(".noriskclient"))) {
                    // Without meta/app.db, or when it lists no profiles, the bounded walk below
                    // finds folders that look like game folders.
                    List<NoRiskMods.Profile> profiles = Files.isRegularFile(
                            norisk.resolve("meta").resolve("app.db"))
                            ? NoRiskMods.profiles(norisk) : List.of();
                    for (NoRiskMods.Profile profile : profiles) {
                        add(out, "NoRisk Client", "NoRisk " + profile.name() + where,
                                profile.dir(), NoRiskMods.sourceModsDir(profile),
                                profile.mcVersion(), profile.loader(), null, null);
                    }
                    if (profiles.isEmpty()) {
                        for (Path dir : gameDirsBelow(norisk, 5)) {
                            add(out, "NoRisk Client", "NoRisk " + dir.getFileName() + where,
                                    dir, dir.resolve("mods"), NoRiskMods.lastPlayedVersion(dir), null, null, null);
                        }
                    }
                }
            });
            // Modrinth App: each profile is a game dir directly, version
            // and loader in profile.json's top-level metadata.
            probe("Modrinth App", () -> {
                for (Path app : distinct(data.resolve("ModrinthApp"),
                        data.resolve("com.modrinth.theseus"), b.resolve("ModrinthApp"))) {
                    for (Path dir : subdirs(app.resolve("profiles"), 1)) {
                        add(out, "Modrinth App", dir.getFileName() + where, dir, dir.resolve("mods"),
                                modrinthVersion(dir), modrinthLoader(dir), null, null);
                    }
                }
            });
            // OneClient keeps everything under the one Polyfrost root.
            probe("OneClient", () -> {
                Path oneClient = data.resolve("Polyfrost").resolve("OneClient");
                if (Files.isDirectory(oneClient.resolve("clusters"))) {
                    Path shared = oneClient.resolve(".minecraft"); // shared game folder, when present
                    for (Path cluster : subdirs(oneClient.resolve("clusters"), 1)) {
                        // Clusters without jars aren't listed.
                        if (modJars(cluster.resolve("mods")).isEmpty()) continue;
                        // Cluster folders are named "<mc-version> <loader>".
                        String label = cluster.getFileName().toString();
                        // The version is the first space-separated word. For example, "1.21.1
                        // Fabric" gives 1.21.1. Any name containing "forge" is tagged forge;
                        // everything else is tagged fabric.
                        String version = label.split(" ")[0];
                        String loader = label.toLowerCase(Locale.ROOT).contains("forge") ? "forge" : "fabric";
                        // When OneClient's shared .minecraft exists, every cluster takes its
                        // options and worlds from there.
                        add(out, "OneClient", label + where, Files.isDirectory(shared) ? shared : cluster, cluster.resolve("mods"), version, loader,
                                cluster.resolve("resourcepacks"), cluster.resolve("shaderpacks"));
                    }
                }
            });
            // Prism / MultiMC / PolyMC forks: instances/<name>/, with the
            // name in instance.cfg and version data in mmc-pack.json.
            probe("Prism / MultiMC", () -> {
                for (Path prism : distinct(data.resolve("PrismLauncher"), data.resolve("PolyMC"),
                        data.resolve("multimc"), data.resolve("MultiMC"), b.resolve("PrismLauncher"),
                        b.resolve("MultiMC"), b.resolve(".local/share/multimc"))) {
                    for (Path dir : subdirs(prism.resolve("instances"), 1)) {
                        // Forks differ on whether the instance's game folder is ".minecraft" or
                        // "minecraft".
                        Path game = Files.isDirectory(dir.resolve(".minecraft"))
                                ? dir.resolve(".minecraft") : dir.resolve("minecraft");
                        String[] info = prismInfo(dir);  // [mcVersion, loader]
                        add(out, "Prism / MultiMC", instanceName(dir) + where, game, game.resolve("mods"),
                                info[0], info[1], null, null);
                    }
                }
            });
            // ATLauncher: instances/<pack>/ are the game folders.
            probe("ATLauncher", () -> {
                for (Path at : distinct(data.resolve("ATLauncher"), b.resolve("ATLauncher"),
                        b.resolve(".atlauncher"))) {
                    for (Path dir : subdirs(at.resolve("instances"), 1)) {
                        add(out, "ATLauncher", dir.getFileName() + where, dir, dir.resolve("mods"));
                    }
                }
            });
            // GDLauncher: data/instances/<name>/ (game folder in its
            // instance/ subfolder when there is one) and instances/<name>/.
            probe("GDLauncher", () -> {
                for (Path gd : distinct(data.resolve("gdlauncher_carbon"), config.resolve("gdlauncher_carbon"),
                        data.resolve("gdlauncher_next"), config.resolve("gdlauncher_next"),
                        b.resolve("gdlauncher_next"))) {
                    for (Path dir : subdirs(gd.resolve("data/instances"), 1)) {
                        Path game = Files.isDirectory(dir.resolve("instance")) ? dir.resolve("instance") : dir;
                        add(out, "GDLauncher", dir.getFileName() + where, game, game.resolve("mods"));
                    }
                    for (Path dir : subdirs(gd.resolve("instances"), 1)) {
                        add(out, "GDLauncher", dir.getFileName() + where, dir, dir.resolve("mods"));
                    }
                }
            });
            // FTB App: instances/<name>/.
            probe("FTB App", () -> {
                for (Path ftb : distinct(b.resolve(".ftba"), data.resolve(".ftba"), data.resolve("ftba"))) {
                    for (Path dir : subdirs(ftb.resolve("instances"), 1)) {
                        add(out, "FTB App", instanceName(dir) + where, dir, dir.resolve("mods"));
                    }
                }
            });
            // Technic: modpacks/<name>/.
            probe("Technic", () -> {
                for (Path dir : subdirs(b.resolve(".technic/modpacks"), 1)) {
                    add(out, "Technic", dir.getFileName() + where, dir, dir.resolve("mods"));
                }
            });
        }
        // CurseForge: instances/<name>/ game folders, looked for in the
        // home and Documents folders and, on Windows, at the top of every
        // drive. Each keeps a minecraftinstance.json saying what it is.
        List<Path> curseRoots = new ArrayList<>();
        curseRoots.add(home.resolve("curseforge/minecraft/Instances"));
        for (Path docs : documents) curseRoots.add(docs.resolve("curseforge/minecraft/Instances"));
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            for (Path root : java.nio.file.FileSystems.getDefault().getRootDirectories()) {
                // Each drive gets at most 1.5 s before it is left out of the CurseForge roots.
                if (!answersQuickly(root)) {
                    // A drive that doesn't answer (a half-ejected USB stick,
                    // a network path that went away) is skipped, not waited on.
                    LauncherLog.info("Client import: skipped drive " + root + " (didn't answer within 1.5 s)");
                    continue;
                }
                curseRoots.add(root.resolve("curseforge/minecraft/Instances"));
                curseRoots.add(root.resolve("Games/curseforge/minecraft/Instances"));
            }
        }
        probe("CurseForge", () -> {
            // Duplicate roots, such as Documents found through two routes, are scanned once.
            for (Path cf : distinct(curseRoots.toArray(Path[]::new))) {
                for (Path dir : subdirs(cf, 1)) {
                    String[] info = curseInfo(dir); // [mcVersion, loader]
                    // CurseForge is scanned outside the base loop, so its labels carry no Flatpak
                    // tag.
                    add(out, "CurseForge", dir.getFileName().toString(), dir, dir.resolve("mods"), info[0], info[1], null, null);
                }
            }
        });
        // Warm up the lazy counts (mods / packs / worlds) on virtual threads
        // so the import dialog shows them already computed.
        long warm = System.nanoTime();
        // The counts land in the shared cache, so the dialog's later calls return at once.
        try (var pool = java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor()) {
            List<java.util.concurrent.Future<?>> jobs = new ArrayList<>();
            for (Source source : out) {
                jobs.add(pool.submit(() -> {
                    source.modCount();
                    source.resourcePackCount();
                    source.shaderPackCount();
                    source.worldCount();
                }));
            }
            for (var job : jobs) {
                // Each job is waited on for 10 s, starting from when its turn comes. A job that
                // times out is cancelled, and its counts are taken later when the dialog asks.
                try { job.get(10, java.util.concurrent.TimeUnit.SECONDS); }
                catch (Exception | Error e) { job.cancel(true); }  // slow counts show lazily later
            }
        }
        LauncherLog.info("Client import: found " + out.size() + " sources, counted in "
                + (System.nanoTime() - warm) / 1_000_000 + " ms");
        return out;
    }

    /** One installed mod: its jar, a readable name and (when matched) its Modrinth page. */
    public record ModInfo(Path jar, String name, String title, String iconUrl) {}

    /** Probe body that may throw; {@link #probe} only warns. */
    private interface Probe { void run() throws Exception; }

    /** The mods behind a source — read from the jars, no Modrinth involved. */
    public static List<ModInfo> listMods(Source source) {
        List<ModInfo> out = new ArrayList<>();
        for (Path jar : modJars(source.modsDir())) {
            String name = null;
            try {
                // fabric.mod.json's "name" is a display title ("Entity
                // Culling", not the mod id "entityculling"); jars without it
                // fall back to the file name below.
                JsonObject json = fabricJson(jar);
                if (json != null && json.has("name")) name = json.get("name").getAsString();
            } catch (RuntimeException ignored) {}
            out.add(new ModInfo(jar,
                    name != null ? name : jar.getFileName().toString().replaceFirst("\\.jar$", ""), null, null));
        }
        return out;
    }

    /**
     * Match jars against Modrinth in bulk: by file SHA-1 first, then by id
     * candidates read from the jar metadata. Best-effort: offline or failing
     * yields an empty map.
     */
    public static Map<Path, ModrinthClient.Project> identify(List<Path> jars) {
        Map<Path, ModrinthClient.Project> out = new java.util.HashMap<>();
        try {
            // One file unreadable (locked by its game, sharing violation,
            // gone) must not abort identification of every other mod.
            Map<Path, String> sha1 = new java.util.HashMap<>();
            for (Path jar : jars) {
                try {
                    // A jar that can't be hashed still gets the id-candidate pass below.
                    sha1.put(jar, Downloader.sha1Of(jar));
                } catch (IOException | RuntimeException e) {
                    // Without a hash the jar still gets its id-candidate pass.
                }
            }
            Map<String, ModrinthClient.ProjectVersion> owner = ModrinthClient.versionsByFileSha1(sha1.values());
            Map<Path, String> projectOf = new java.util.HashMap<>();
            java.util.Set<String> slugs = new java.util.LinkedHashSet<>();
            for (Path jar : jars) {
                var v = sha1.containsKey(jar) ? owner.get(sha1.get(jar)) : null;
                if (v != null) { projectOf.put(jar, v.projectId()); continue; }
                slugs.addAll(slugCandidates(jar, fabricModId(jar)));
            }
            // Bulk project calls of up to 200 ids/slugs instead of one per
            // candidate; results are keyed by both id and slug.
            java.util.Set<String> wanted = new java.util.LinkedHashSet<>(projectOf.values());
            wanted.addAll(slugs);
            Map<String, ModrinthClient.Project> byKey = new java.util.HashMap<>();
            List<String> all = new ArrayList<>(wanted);
            // Up to 200 keys per call; for example, 450 keys make three calls of 200, 200 and 50.
            for (int i = 0; i < all.size(); i += 200) {
                for (ModrinthClient.Project p : ModrinthClient.projects(all.subList(i, Math.min(all.size(), i + 200)))) {
                    // Stored under both id and slug, so the hash path (ids) and the candidate path
                    // (slugs) both find the project.
                    byKey.put(p.id(), p);
                    if (p.slug() != null) byKey.put(p.slug(), p);
                }
            }
            for (Path jar : jars) {
                ModrinthClient.Project project = projectOf.containsKey(jar) ? byKey.get(projectOf.get(jar)) : null;
                if (project == null) {
                    // Candidates come back in the same order, so the first one Modrinth knows
                    // wins.
                    for (String slug : slugCandidates(jar, fabricModId(jar))) {
                        project = byKey.get(slug);
                        if (project != null) break;
                    }
                }
                if (project != null) out.put(jar, project);
            }
            LauncherLog.info("Client import: Modrinth knows " + out.size() + " of " + jars.size() + " mods");
        } catch (IOException | RuntimeException e) {
            // Informational only (the mod rows render fine without page
            // links), but still worth a line so "why are no mods linked?"
            // has an answer in the log.
            LauncherLog.info("Client import: Modrinth lookup for the mod list failed (" + e.getMessage() + ")");
        }
        return out;
    }

    // ---- import ----------------------------------------------------------

    /** Runs one source detector, isolating its failure so a single misbehaving launcher can't blank the whole list. */
    private static void probe(String client, Probe probe) {
        long start = System.nanoTime();
        try { probe.run(); }
        catch (Exception | StackOverflowError | OutOfMemoryError | LinkageError e) {
            // A broken probing rule must not blank the whole list — but the
            // client vanishing from the dialog needs to be traceable too.
            LauncherLog.warn("Client import: looking for " + client + " failed - skipped",
                    e instanceof Exception x ? x : new RuntimeException(e));
        }
        // A slow probe is a diagnosis even when it succeeded.
        long ms = (System.nanoTime() - start) / 1_000_000;
        // The timing is taken whether or not the probe failed.
        if (ms > 500) LauncherLog.info("Client import: " + client + " took " + ms + " ms");
    }

    /**
     * Whether checking this path even exists returns within 1.5 s — a hung
     * external drive or network share can stall one stat for a long time,
     * and detection must never block the user on it.
     */
    private static boolean answersQuickly(Path root) {
        java.util.concurrent.CompletableFuture<Boolean> task = java.util.concurrent.CompletableFuture.supplyAsync(
                () -> Files.isDirectory(root), java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor());
        // Once the wait times out, detection moves on; the stalled check is left behind on its own
        // thread.
        try { return task.get(1500, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (Exception e) { task.cancel(true); return false; }
    }

    // ---- helpers ---------------------------------------------------------

    private static final java.util.concurrent.ConcurrentHashMap<String, Integer> COUNTS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Memoised expensive count — each walks or opens directories. A count that fails is taken as 0. */
    private static int cachedCount(String key, java.util.function.IntSupplier count) {
        // The key combines the kind of count with the folder, so sources sharing a folder share
        // one count. Nothing in this class clears the cache, so a count stays as first taken for
        // the rest of the run.
        Integer cached = COUNTS.get(key);
        if (cached != null) return cached;
        int n;
        // A failed count is cached as 0 and is not retried.
        try { n = count.getAsInt(); } catch (RuntimeException | StackOverflowError ignored) { n = 0; }
        COUNTS.put(key, n);
        return n;
    }

    private static Path env(String name, Path fallback) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : Path.of(value);
    }

    /** Real Documents folders worth scanning (Linux names them by locale). */
    private static List<Path> documentsDirs(Path home) {
        List<Path> out = new ArrayList<>();
        out.add(home.resolve("Documents"));
        Path userDirs = home.resolve(".config/user-dirs.dirs");
        try {
            if (Files.isRegularFile(userDirs)) {
                for (String line : Files.readAllLines(userDirs, StandardCharsets.UTF_8)) {
                    if (line.startsWith("XDG_DOCUMENTS_DIR=")) {
                        // Quotes are removed and $HOME is replaced. For example,
                        // XDG_DOCUMENTS_DIR="$HOME/Dokumente" gives <home>/Dokumente.
                        String v = line.substring(line.indexOf('=') + 1)
                                .replace("\"", "").replace("$HOME", home.toString());
                        out.add(Path.of(v));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Keep the defaults.
        }
        // Windows: the user profile's Documents.
        String profile = System.getenv("USERPROFILE");
        // Duplicates with the default Documents folder are removed later by distinct.
        if (profile != null) out.add(Path.of(profile, "Documents"));
        return out;
    }

    private static List<Path> distinct(Path... paths) {
        List<Path> out = new ArrayList<>();
        // Nulls are dropped and first-seen order is kept. Paths count as equal only when spelled
        // identically.
        for (Path p : paths) if (p != null && !out.contains(p)) out.add(p);
        return out;
    }

    private static void add(List<Source> out, String client, String name, Path gameDir, Path modsDir) {
        add(out, client, name, gameDir, modsDir, null, null, null, null);
    }

    /**
     * Like {@link #add}, but mod subfolders whose names carry a Minecraft
     * version and hold jars become their own entries ("name · folder"). The
     * root mods folder gets an entry only when it holds jars itself or there
     * are no such subfolders.
     */
    private static void addVersioned(List<Source> out, String client, String name, Path gameDir, Path modsDir, String version) {
        addVersioned(out, client, name, gameDir, modsDir, version, null, null);
    }

    private static void addVersioned(List<Source> out, String client, String name, Path gameDir, Path modsDir, String version,
                                     Path packs, Path shaders) {
        List<Path> versioned = new ArrayList<>();
        for (Path sub : subdirs(modsDir, 1)) {
            String f = sub.getFileName().toString();
            // A subfolder needs both a version in its name and jars of its own. For example,
            // mods/1.21.4 qualifies, while mods/old does not.
            if (versionFromName(f) != null && !modJars(sub).isEmpty()) versioned.add(sub);
        }
        // The root folder stays its own entry when it holds jars itself, or when there is nothing
        // else to list.
        if (versioned.isEmpty() || !modJars(modsDir).isEmpty()) {
            add(out, client, name, gameDir, modsDir, version, null, packs, shaders);
        }
        for (Path sub : versioned) {
            String f = sub.getFileName().toString();
            // "neoforge-..." doesn't start with "forge", so the forge check can't swallow NeoForge
            // folders. A plain "1.21.4" folder becomes fabric.
            String loader = f.toLowerCase(Locale.ROOT).startsWith("forge") ? "forge"
                    : f.toLowerCase(Locale.ROOT).startsWith("neoforge") ? "neoforge" : "fabric";
            add(out, client, name + "  ·  " + f, gameDir, sub, versionFromName(f), loader, packs, shaders);
        }
    }

    private static void add(List<Source> out, String client, String name, Path gameDir, Path modsDir,
                            String version, String loader, Path packs, Path shaders) {
        // Only sources whose game folder or mods folder exists on disk.
        if ((gameDir == null || !Files.isDirectory(gameDir)) && (modsDir == null || !Files.isDirectory(modsDir))) return;
        // Dedupe by real path per client: different launcher folders can
        // point at one mods folder (symlinks).
        Path mods = real(modsDir);
        for (Source s : out) {
            // The dedupe applies within one client only. Two clients pointing at the same mods
            // folder each keep their entry.
            if (s.modsDir() != null && mods != null
                    && real(s.modsDir()).equals(mods) && s.client().equals(client)) {
                return;
            }
        }
        // Fall back to the game folder's own packs when the given folder
        // has none.
        if ((packs == null || packCount(packs, "pack.mcmeta") == 0) && gameDir != null) packs = gameDir.resolve("resourcepacks");
        if ((shaders == null || packCount(shaders, "shaders") == 0) && gameDir != null) shaders = gameDir.resolve("shaderpacks");
        String guessed = version != null ? version : versionFromMods(modsDir);
        // Without a known loader, ask the mods themselves which loader they
        // were built for.
        String guessedLoader = loader != null ? loader : loaderFromMods(modsDir);
        Source source = new Source(client, name, gameDir, modsDir, guessed, guessedLoader, packs, shaders);
        // useful() runs the counts and fills the cache, so sources with nothing in them never
        // reach the list.
        if (source.useful()) out.add(source);
    }

    /** Stable identity for dedupe: symlinked folders compare by target. */
    private static Path real(Path path) {
        if (path == null) return null;
        // toRealPath fails for paths that don't exist. Those compare by their normalized absolute
        // form instead.
        try { return path.toRealPath(); }
        catch (IOException e) { return path.toAbsolutePath().normalize(); }
    }

    private static List<Path> subdirs(Path dir, int depth) {
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir, depth)) {
            // Only folders at exactly depth levels down are kept, sorted so the list comes out in
            // the same order every time.
            return s.filter(p -> !p.equals(dir) && Files.isDirectory(p))
                    .filter(p -> dir.relativize(p).getNameCount() == depth)
                    .sorted().toList();
        } catch (IOException | RuntimeException e) { return List.of(); }
    }

    /** Directories named {@code name} within {@code maxDepth} levels of {@code dir}. */
    private static List<Path> dirsNamed(Path dir, String name, int maxDepth) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir, maxDepth)) {
            // Any depth up to maxDepth counts, including the starting folder itself if it has that
            // name.
            return s.filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().equals(name))
                    .sorted().toList();
        } catch (IOException | RuntimeException e) { return List.of(); }
    }

    /** Folders that look like game directories, found by walking down to {@code depth}. */
    private static List<Path> gameDirsBelow(Path dir, int depth) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir, depth)) {
            return s.filter(Files::isDirectory)
                    .filter(p -> Files.isRegularFile(p.resolve("options.txt"))
                            || (Files.isDirectory(p.resolve("mods")) && Files.isDirectory(p.resolve("config"))))
                    .sorted().toList();
        } catch (IOException | RuntimeException e) { return List.of(); }
    }

    /** Minecraft version, when a folder name carries one ("NoRisk-1.21.11"). */
    private static final Pattern MC_VERSION =
            Pattern.compile("(?<![0-9.])(1\\.\\d{1,2}(?:\\.\\d{1,2})?|2\\d\\.\\d{1,2}(?:\\.\\d{1,2})?)(?![0-9])");

    private static String versionFromName(String name) {
        Matcher m = MC_VERSION.matcher(name);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Minecraft version guessed from the jars themselves: fabric-api's file
     * name carries it after the '+'; otherwise the versions mods embed in
     * their jar names are voted on.
     */
    private static final Pattern FABRIC_API_VERSION =
            Pattern.compile("fabric-api-[^+]+\\+([0-9][0-9a-z.\\-]*)\\.jar", Pattern.CASE_INSENSITIVE);

    private static String versionFromMods(Path modsDir) {
        List<Path> jars = modJars(modsDir);
        java.util.Map<String, Integer> votes = new java.util.LinkedHashMap<>();
        for (Path jar : jars) {
            String file = jar.getFileName().toString();
            Matcher api = FABRIC_API_VERSION.matcher(file);
            // A fabric-api jar decides right away, without any vote. For example,
            // fabric-api-0.100.1+1.21.jar gives 1.21.
            if (api.matches()) return api.group(1);
            Matcher m = MC_VERSION.matcher(file.replaceAll("(?i)\\.jar$", ""));
            // A file name that repeats a version still votes for it only once.
            java.util.Set<String> seen = new java.util.HashSet<>();
            while (m.find()) if (seen.add(m.group(1))) votes.merge(m.group(1), 1, Integer::sum);
        }
        // The insertion-ordered map follows the sorted jar order, so the result is the same on
        // every run.
        return votes.entrySet().stream().max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey).orElse(null);
    }

    /** Loader guessed from the mods' metadata files, by majority: fabric, forge, neoforge or quilt. */
    private static String loaderFromMods(Path modsDir) {
        int fabric = 0, forge = 0, neo = 0, quilt = 0;
        for (Path jar : modJars(modsDir)) {
            try (var zip = new java.util.zip.ZipFile(jar.toFile())) {
                // Each jar counts once, checked in this order, so a jar carrying both
                // fabric.mod.json and quilt.mod.json counts as fabric.
                if (zip.getEntry("fabric.mod.json") != null) fabric++;
                else if (zip.getEntry("quilt.mod.json") != null) quilt++;
                else if (zip.getEntry("META-INF/neoforge.mods.toml") != null) neo++;
                else if (zip.getEntry("META-INF/mods.toml") != null) forge++;
            } catch (IOException | RuntimeException ignored) {}
        }
        int best = Math.max(Math.max(fabric, forge), Math.max(neo, quilt));
        if (best == 0) return null;
        // Ties go to fabric, then neoforge, then forge, then quilt.
        return best == fabric ? "fabric" : best == neo ? "neoforge"
                : best == forge ? "forge" : "quilt";
    }

    /** [mcVersion, loader] from a PolyMC/Prism/MultiMC instance's mmc-pack.json; entries are null when unreadable. */
    private static String[] prismInfo(Path instanceDir) {
        String[] out = {null, null};
        Path pack = instanceDir.resolve("mmc-pack.json");
        try {
            if (Files.isRegularFile(pack)) {
                JsonArray components = JsonParser.parseString(Files.readString(pack))
                        .getAsJsonObject().getAsJsonArray("components");
                for (JsonElement c : components) {
                    JsonObject o = c.getAsJsonObject();
                    String uid = o.has("uid") ? o.get("uid").getAsString() : "";
                    switch (uid) {
                        case "net.minecraft" -> out[0] = o.has("version") ? o.get("version").getAsString() : null;
                        case "net.fabricmc.fabric-loader" -> out[1] = "fabric";
                        case "org.quiltmc.quilt-loader" -> out[1] = "quilt";
                        case "net.minecraftforge" -> out[1] = "forge";
                        case "net.neoforged" -> out[1] = "neoforge";
                        default -> {}
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {}
        return out;
    }

    /** The display name a launcher gave an instance (instance.cfg or instance.json; otherwise the folder name). */
    private static String instanceName(Path instanceDir) {
        for (String file : List.of("instance.cfg", "instance.json")) {
            Path cfg = instanceDir.resolve(file);
            try {
                if (Files.isRegularFile(cfg)) {
                    String text = Files.readString(cfg);
                    if (file.endsWith(".json")) {
                        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                        if (json.has("name")) return json.get("name").getAsString();
                    } else {
                        for (String line : text.split("\\R")) {
                            if (line.startsWith("name=")) return line.substring(5).strip();
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {}
        }
        return instanceDir.getFileName().toString();
    }

    /** [mcVersion, loader] from a CurseForge instance's minecraftinstance.json; both null when unreadable. */
    private static String[] curseInfo(Path instanceDir) {
        String[] out = {null, null};
        try {
            Path file = instanceDir.resolve("minecraftinstance.json");
            if (Files.isRegularFile(file)) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (json.has("gameVersion") && !json.get("gameVersion").isJsonNull()) {
                    out[0] = json.get("gameVersion").getAsString();
                }
                if (json.has("baseModLoader") && json.get("baseModLoader").isJsonObject()) {
                    String name = json.getAsJsonObject("baseModLoader").get("name").getAsString()
                            .toLowerCase(Locale.ROOT);
                    out[1] = name.startsWith("neoforge") ? "neoforge" : name.startsWith("forge") ? "forge"
                            : name.startsWith("quilt") ? "quilt" : name.startsWith("fabric") ? "fabric" : null;
                }
            }
        } catch (IOException | RuntimeException ignored) {}
        return out;
    }

    /** Minecraft version from a Modrinth App profile ({@code profile.json} metadata.{@code game_version}); null when unreadable. */
    private static String modrinthVersion(Path profile) {
        try {
            Path file = profile.resolve("profile.json");
            if (!Files.isRegularFile(file)) return null;
            JsonObject meta = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                    .getAsJsonObject("metadata");
            if (meta == null || !meta.has("game_version")) return null;
            return meta.get("game_version").getAsString();
        } catch (IOException | RuntimeException ignored) { return null; }
    }

    /** Mod loader from a Modrinth App profile ({@code profile.json} metadata.{@code loader}); null when unreadable. */
    private static String modrinthLoader(Path profile) {
        try {
            Path file = profile.resolve("profile.json");
            if (!Files.isRegularFile(file)) return null;
            JsonObject meta = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                    .getAsJsonObject("metadata");
            if (meta == null || !meta.has("loader")) return null;
            return meta.get("loader").getAsString().toLowerCase(Locale.ROOT);
        } catch (IOException | RuntimeException ignored) { return null; }
    }

    /**
     * Library jars bundled with mods rather than mods of their own:
     * hash-suffixed jars in a dependencies/ folder, MixinExtras and the
     * Fabric API modules.
     */
    static boolean bundledLibrary(Path jar, String modId) {
        String name = jar.getFileName().toString().toLowerCase(Locale.ROOT);
        Path parent = jar.getParent();
        // Renamed library jars in 'dependencies' folders carry a 15-16 hex
        // digit hash as the last name segment.
        boolean inDependencies = parent != null && parent.getFileName() != null
                && parent.getFileName().toString().equals("dependencies");
        // Only inside a dependencies/ folder does a trailing 15-16 hex digit segment mark a
        // renamed library.
        if (inDependencies && name.matches(".*-[0-9a-f]{15,16}\\.jar")) return true;
        if (modId == null) return false;
        // Matches Fabric API module ids such as fabric-networking-api-v1 or fabric-api-base.
        return modId.equals("mixinextras") || modId.matches("fabric-[a-z0-9-]+-(v\\d+|base)")
                || modId.equals("fabric-api-lookup-api-v1");
    }

    /** Jars that are pieces of another client (OneConfig, Polyfrost's mods), not mods to bring along. */
    static boolean otherClientsOwnMod(String modId) {
        if (modId == null) return false;
        String id = modId.toLowerCase(Locale.ROOT);
        return id.startsWith("oneconfig") || id.startsWith("polyplus")
                || id.startsWith("polydium") || id.startsWith("oneclient");
    }

    static List<Path> modJars(Path dir) {
        // NoRisk's hidden mods folders list their jars through NoRiskMods.
        if (dir != null && dir.getFileName() != null
                && dir.getFileName().toString().startsWith(".velo-norisk-"))
            return NoRiskMods.jars(dir);
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        List<Path> out = new ArrayList<>();
        // A dependencies/ folder next to the jars counts too.
        for (Path folder : List.of(dir, dir.resolve("dependencies"))) {
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> s = Files.list(folder)) {
                s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")
                        && Files.isRegularFile(p))
                        .sorted().forEach(out::add);
            } catch (IOException ignored) {}
        }
        // Plus whatever NoRiskMods knows belongs to this folder.
        for (Path jar : NoRiskMods.jars(dir)) if (!out.contains(jar)) out.add(jar);
        return out;
    }

    private static int packCount(Path dir, String marker) {
        if (dir == null || !Files.isDirectory(dir)) return 0;
        try (Stream<Path> s = Files.list(dir)) {
            // Any .zip counts, whatever it holds. Folders count only when they contain the marker
            // entry.
            return (int) s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")
                    || (Files.isDirectory(p) && Files.exists(p.resolve(marker)))).count();
        } catch (IOException e) { return 0; }
    }

    /**
     * Copy the selected parts into the instance. Mods not made for
     * {@code mcVersion} are replaced by their Fabric build from Modrinth
     * where one exists. Returns a one-line summary.
     */
    public static String importInto(Source source, Options options, String instanceId, String mcVersion,
                                    java.util.function.Consumer<String> progress) {
        return importInto(source, options, instanceId, mcVersion, progress, f -> {});
    }

    /** @param fraction 0..1 progress; mod downloads report from worker threads. */
    public static String importInto(Source source, Options options, String instanceId,
                                    String mcVersion,
                                    java.util.function.Consumer<String> progress,
                                    java.util.function.DoubleConsumer fraction) {
        Path game = InstancePaths.gameDir(instanceId);
        List<String> done = new ArrayList<>();
        // Weighted parts (files count for more) so the bar moves steadily
        // instead of jumping a tenth per step.
        int parts = (options.settings() && source.hasOptions() ? 1 : 0)
                + (options.servers() && source.hasServers() ? 1 : 0)
                + (options.mods() && source.modCount() > 0 ? 3 : 0)
                + (options.configs() && source.hasConfig() ? 1 : 0)
                + (options.resourcePacks() && source.resourcePackCount() > 0 ? 1 : 0)
                + (options.shaderPacks() && source.shaderPackCount() > 0 ? 1 : 0)
                + (options.worlds() && source.worldCount() > 0 ? 3 : 0);
        // An array, so the progress lambda sees base change as each part finishes.
        double[] base = {0};
        double total = Math.max(1, parts);
        // This reads base as it stands, so base must only move past a part after that part
        // finishes. For example, with settings done and mods half done: (1 + 3 * 0.5) / 7 ≈ 0.36.
        java.util.function.BiConsumer<Integer, Double> part = (weight, f) -> {
            fraction.accept(Math.min(1.0, (base[0] + weight * Math.max(0.0, Math.min(1.0, f))) / total));
        };
        try {
            Files.createDirectories(game);
            if (options.settings() && source.hasOptions()) {
                progress.accept("Keybinds & settings...");
                mergeOptions(source.gameDir().resolve("options.txt"), game.resolve("options.txt"));
                done.add("keybinds & settings");
                base[0]++; fraction.accept(base[0] / total);
            }
            if (options.servers() && source.hasServers()) {
                Path target = game.resolve("servers.dat");
                // The existing list is backed up before it is replaced, and a second import
                // overwrites that backup.
                if (Files.exists(target)) { // the whole server list rides on this file
                    Files.copy(target, game.resolve("servers.dat.before-import"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                // The server list is replaced whole, not merged.
                Files.copy(source.gameDir().resolve("servers.dat"), target, StandardCopyOption.REPLACE_EXISTING);
                done.add("server list");
                base[0]++; fraction.accept(base[0] / total);
            }
            if (options.mods() && source.modCount() > 0) {
                // Let go of InstantPlay's hold on this instance before its
                // mods change.
                InstantPlay.release(instanceId);
                int[] imported = importMods(source.modsDir(), InstancePaths.modsDir(instanceId), mcVersion, progress, f -> part.accept(3, f));
                base[0] += 3;
                done.add(imported[0] + " mods"
                        + (imported[1] > 0 ? " (" + imported[1] + " skipped - no Fabric build for " + mcVersion + ")" : ""));
            }
            if (options.configs() && source.hasConfig()) {
                progress.accept("Mod configs...");
                // Configs that already exist in the instance are kept.
                copyTree(source.configDir(), game.resolve("config"), false, f -> part.accept(1, f));
                done.add("mod configs");
                base[0]++;
            }
            if (options.resourcePacks() && source.resourcePackCount() > 0) {
                progress.accept("Resource packs...");
                copyTree(source.resourcePacksDir(), InstancePaths.resourcePacksDir(instanceId), false, f -> part.accept(1, f));
                // The numbers in the summary are the cached counts, not the number of files
                // actually copied.
                done.add(source.resourcePackCount() + " resource packs");
                base[0]++;
            }
            if (options.shaderPacks() && source.shaderPackCount() > 0) {
                progress.accept("Shader packs...");
                copyTree(source.shaderPacksDir(), InstancePaths.shaderPacksDir(instanceId), false, f -> part.accept(1, f));
                done.add(source.shaderPackCount() + " shader packs");
                base[0]++;
            }
            if (options.worlds() && source.worldCount() > 0) {
                progress.accept("Worlds (this can take a while)...");
                copyTree(source.savesDir(), InstancePaths.savesDir(instanceId), false, f -> {
                    part.accept(3, f);
                    progress.accept("Worlds  ·  " + Math.round(f * 100) + "%");
                });
                done.add(source.worldCount() + " worlds");
                base[0] += 3;
            }
        } catch (IOException | RuntimeException e) {
            LauncherLog.warn("Import from " + source.name() + " failed part-way", e);
            done.add("stopped: " + e.getMessage());
        }
        // Runs after a failure too, so the bar always ends full.
        fraction.accept(1);
        return done.isEmpty() ? "Nothing to import" : "Imported " + String.join(", ", done) + ".";
    }

    /**
     * Merge another game's options.txt into ours: their settings win,
     * ours stay for keys they don't have. Ours is kept as
     * options.txt.before-import.
     */
    private static void mergeOptions(Path source, Path target) throws IOException {
        Map<String, String> merged = new LinkedHashMap<>();
        // Ours is read first and backed up. Theirs is read on top, so their values win, our key
        // order is kept, and their new keys go at the end.
        if (Files.exists(target)) {
            readOptions(target, merged);
            Files.copy(target, target.resolveSibling("options.txt.before-import"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        readOptions(source, merged); // theirs override ours
        StringBuilder out = new StringBuilder();
        // Every line is written back as key:value, so lines that had no key are gone.
        merged.forEach((k, v) -> out.append(k).append(':').append(v).append('\n'));
        Files.writeString(target, out.toString(), StandardCharsets.UTF_8);
    }

    private static void readOptions(Path file, Map<String, String> into) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            // Split on the first colon, so values may contain colons. Lines with no key before a
            // colon are ignored.
            if (colon > 0) into.put(line.substring(0, colon), line.substring(colon + 1));
        }
    }

    /**
     * Brings the source's mods into {@code to} for {@code mcVersion}: jars
     * already made for it are copied, the rest are fetched as Fabric builds
     * from Modrinth. Returns {imported, skipped}.
     */
    private static int[] importMods(Path from, Path to, String mcVersion, Consumer<String> progress,
                                    DoubleConsumer fraction) throws IOException {
        Files.createDirectories(to);
        // NoRiskMods gets its turn before modJars is read, so anything it fetches is part of the
        // jar list below.
        NoRiskMods.fetchMissing(from, progress);
        List<Path> jars = modJars(from);
        Set<String> projects = ConcurrentHashMap.newKeySet();
        // Mod ids the instance already has.
        Set<String> present = new HashSet<>();
        // Ids come from fabric.mod.json only. Instance jars without one don't block anything.
        try (Stream<Path> s = Files.list(to)) {
            for (Path jar : s.filter(p -> p.getFileName().toString().endsWith(".jar")).toList()) {
                String id = fabricModId(jar);
                if (id != null) present.add(id);
            }
        }
        int imported = 0, skipped = 0;
        progress.accept("Looking up " + jars.size() + " mods on Modrinth...");
        fraction.accept(0.05);
        Lookup lookup = bulkLookup(jars, mcVersion);
        fraction.accept(0.15);
        List<Path> fetch = new ArrayList<>();
        Map<Path, String> ids = new HashMap<>();
        for (Path jar : jars) {
            String name = jar.getFileName().toString().toLowerCase(Locale.ROOT);
            // Client jars themselves never come along.
            if (name.startsWith("velo-client") || name.startsWith("velo-addons") || name.startsWith("fabric-api")
                    || name.contains("lunar") || name.contains("feather") || name.contains("dawn-")
                    || name.contains("norisk") || name.startsWith("nrc-") || ForeignClientJars.isForeignClient(jar)) {
                continue;
            }
            String modId = fabricModId(jar);
            ids.put(jar, modId);
            // Mods the instance already has are passed over without counting them as skipped.
            if (modId != null && present.contains(modId)) continue;
            // Bundled libraries and other clients' parts count as skipped, so they show up in the
            // summary's skipped number.
            if (bundledLibrary(jar, modId) || otherClientsOwnMod(modId)) {
                skipped++;
                continue;
            }
            // Only jars with a fabric.mod.json id can be copied directly. Jars without one can
            // only arrive as a Modrinth build.
            if (modId != null && madeFor(jar, mcVersion, lookup)) {
                String hash = lookup.sha1().get(jar);
                ModrinthClient.ProjectVersion owner = hash == null ? null : lookup.owner().get(hash);
                // The owning project is recorded so a different jar of the same project in the
                // fetch list gets FOUND_ALREADY and isn't downloaded as well.
                if (owner != null) projects.add(owner.projectId());
                try {
                    // A jar with the same file name in the instance is overwritten.
                    Files.copy(jar, to.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    present.add(modId);
                    imported++;
                } catch (IOException e) {
                    skipped++;
                    LauncherLog.info("Import: couldn't copy " + jar.getFileName() + ": " + e.getMessage());
                }
                continue;
            }
            fetch.add(jar);
        }
        // Per jar: the downloaded Path, FOUND_ALREADY, or Boolean.FALSE.
        Map<Path, Object> fetched = new ConcurrentHashMap<>();
        AtomicInteger finished = new AtomicInteger();
        Semaphore slots = new Semaphore(6); // at most six lookups/downloads at once
        // Closing the executor at the end of this block waits for every submitted task. That is
        // why fetched is complete when the loop below reads it.
        try (ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor()) {
            for (Path jar : fetch) {
                pool.submit(() -> {
                    // Virtual threads are unbounded, so the six permits are what limit how many
                    // Modrinth calls and downloads run at once. acquireUninterruptibly means a
                    // task never gives up while it waits for a permit.
                    slots.acquireUninterruptibly();
                    try {
                        Path got = fetchForVersion(jar, ids.get(jar), mcVersion, projects, lookup);
                        // ConcurrentHashMap rejects null values, so "no build" is stored as
                        // Boolean.FALSE. Every finished jar ends up holding a Path, the
                        // FOUND_ALREADY marker, or FALSE.
                        fetched.put(jar, got == null ? Boolean.FALSE : got);
                    } catch (IOException | RuntimeException e) {
                        LauncherLog.info("Modrinth lookup failed for " + jar.getFileName() + ": " + e.getMessage());
                        fetched.put(jar, Boolean.FALSE);
                    } finally {
                        slots.release();
                        // The count goes up in finally, so it reaches fetch.size() even when jars
                        // fail. The bar moves from 0.15 to 0.95; for example, 5 of 10 done gives
                        // 0.15 + 0.8 * 5 / 10 = 0.55.
                        int n = finished.incrementAndGet();
                        progress.accept("Mods " + n + " / " + fetch.size() + "  ·  " + jar.getFileName());
                        fraction.accept(0.15 + 0.8 * n / Math.max(1, fetch.size()));
                    }
                });
            }
        }
        // This runs on the calling thread after the pool has closed, so present and the counters
        // need no locking here.
        for (Path jar : fetch) {
            Object got = fetched.get(jar);
            String modId = ids.get(jar);
            // Reference comparison: only the shared marker that fetchForVersion hands back matches
            // here, never a Path it downloaded, so this skip is only for jars whose project
            // another jar claimed first.
            if (got == FOUND_ALREADY) continue; // another jar already brought this project
            try {
                if (got instanceof Path path) {
                    String id = fabricModId(path);
                    // present.add returns false when the mod id is already in the instance. A
                    // second jar whose build carries the same id is then dropped instead of copied
                    // twice.
                    if (id != null && !present.add(id)) continue;
                    Files.copy(path, to.resolve(path.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                    imported++;
                    continue;
                }
                // No Modrinth build: keep the original when it claims to run on this version.
                if (modId != null && runsOn(jar, mcVersion)) {
                    Files.copy(jar, to.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    present.add(modId);
                    imported++;
                    continue;
                }
                skipped++;
                LauncherLog.info("Import: no Fabric build of " + jar.getFileName() + " for " + mcVersion);
            } catch (IOException e) {
                skipped++;
                LauncherLog.info("Import: couldn't copy " + jar.getFileName() + ": " + e.getMessage());
            }
        }
        fraction.accept(1.0);
        return new int[]{imported, skipped};
    }

    /** Marks a jar whose Modrinth project another jar already fetched. */
    private static final Path FOUND_ALREADY = Path.of("");

    /** Bulk Modrinth answers for one import; empty maps when the lookup failed. */
    private record Lookup(Map<Path, String> sha1, Map<String, ModrinthClient.ProjectVersion> latest,
                          Map<String, ModrinthClient.ProjectVersion> owner, Map<String, String> slugToId) {}

    private static Lookup bulkLookup(List<Path> jars, String mcVersion) {
        Map<Path, String> sha1 = new HashMap<>();
        for (Path jar : jars) {
            try {
                sha1.put(jar, Downloader.sha1Of(jar));
            } catch (IOException | RuntimeException ignored) {}
        }
        // The empty defaults carry meaning: fetchForVersion reads an empty map as "the bulk lookup
        // failed".
        Map<String, ModrinthClient.ProjectVersion> latest = Map.of();
        Map<String, ModrinthClient.ProjectVersion> owner = Map.of();
        Map<String, String> slugToId = new HashMap<>();
        try {
            // Both bulk calls share one try. If the first one throws, owner also stays empty, and
            // fetchForVersion then falls back to one call per jar.
            latest = ModrinthClient.latestForFiles(sha1.values(), "fabric", mcVersion);
            owner = ModrinthClient.versionsByFileSha1(sha1.values());
            // Jars Modrinth doesn't know by hash are looked up by id candidates.
            Set<String> slugs = new LinkedHashSet<>();
            for (Path jar : jars) {
                String hash = sha1.get(jar);
                // Only jars the hash lookup missed spend id-candidate requests.
                if (hash != null && owner.containsKey(hash)) continue;
                slugs.addAll(slugCandidates(jar, fabricModId(jar)));
            }
            for (ModrinthClient.Project project : ModrinthClient.projects(slugs)) {
                if (project.slug() != null) slugToId.put(project.slug(), project.id());
                // Ids are mapped to themselves so that a candidate which already is a project id
                // resolves too.
                slugToId.put(project.id(), project.id());
            }
        } catch (IOException | RuntimeException e) {
            LauncherLog.info("Modrinth bulk lookup failed, looking mods up one by one: " + e.getMessage());
        }
        return new Lookup(sha1, latest, owner, slugToId);
    }

    /**
     * The Fabric build of this jar's Modrinth project for {@code mcVersion},
     * downloaded into the library cache; {@link #FOUND_ALREADY} when another
     * jar claimed the project first, null when there is none.
     */
    private static Path fetchForVersion(Path jar, String fabricId, String mcVersion, Set<String> projects,
                                        Lookup lookup) throws IOException {
        String hash = lookup.sha1().get(jar);
        // latest holds Fabric builds for mcVersion keyed by file hash. When it has one, the
        // download needs no per-project query.
        ModrinthClient.ProjectVersion direct = hash == null ? null : lookup.latest().get(hash);
        String projectId = direct != null ? direct.projectId()
                : hash != null && lookup.owner().containsKey(hash) ? lookup.owner().get(hash).projectId() : null;
        if (projectId == null) {
            for (String slug : slugCandidates(jar, fabricId)) {
                String id = lookup.slugToId().get(slug);
                // An empty map means the bulk lookup failed: ask one by one.
                if (id == null && lookup.slugToId().isEmpty()) {
                    id = ModrinthClient.getProject(slug).map(ModrinthClient.Project::id).orElse(null);
                }
                if (id != null) {
                    projectId = id;
                    break;
                }
            }
        }
        // The single-hash lookup runs only when the bulk owner map is empty, so one failed bulk
        // call costs one request per jar instead of losing the jar.
        if (projectId == null && hash != null && lookup.owner().isEmpty()) {
            projectId = ModrinthClient.versionByFileSha1(hash).map(ModrinthClient.ProjectVersion::projectId).orElse(null);
        }
        if (projectId == null) return null;
        // projects is shared by every worker thread and already holds the projects of jars copied
        // directly. The first jar to add a project id downloads it, and any later jar of the same
        // project gets FOUND_ALREADY.
        if (!projects.add(projectId)) return FOUND_ALREADY;
        // The direct build is used only when it lists mcVersion. Otherwise the first listed
        // version that has both mcVersion and the fabric loader is taken.
        Optional<ModrinthClient.ProjectVersion> build = direct != null && direct.gameVersions() != null
                && direct.gameVersions().contains(mcVersion) ? Optional.of(direct)
                : ModrinthClient.versions(projectId, mcVersion).stream()
                        .filter(v -> v.gameVersions() != null && v.gameVersions().contains(mcVersion))
                        .filter(v -> v.loaders() != null && v.loaders().contains("fabric")).findFirst();
        if (build.isEmpty()) return null;
        ModrinthClient.VersionFile file = build.get().primaryFile().orElse(null);
        // The filename becomes a path segment under the cache folder. Names containing a slash, or
        // not ending in .jar, are refused.
        if (file == null || file.filename() == null || file.filename().contains("/")
                || !file.filename().endsWith(".jar")) {
            return null;
        }
        // Cached as libraries/modrinth/<projectId>/<filename>, so builds are shared across imports
        // and instances.
        Path cached = GameDataPaths.libraries().resolve("modrinth").resolve(projectId).resolve(file.filename());
        // The expected SHA-1 and size from Modrinth are passed along with the download.
        Downloader.ensure(URI.create(file.url()), cached, file.sha1(), file.size(), b -> {});
        return cached;
    }

    /** Up to four Modrinth id/slug guesses from the jar's Fabric, Forge/NeoForge and Quilt metadata. */
    private static List<String> slugCandidates(Path jar, String fabricId) {
        List<String> out = new ArrayList<>();
        if (fabricId != null) out.add(fabricId);
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (String toml : List.of("META-INF/neoforge.mods.toml", "META-INF/mods.toml")) {
                ZipEntry entry = zip.getEntry(toml);
                if (entry == null) continue;
                try (InputStream in = zip.getInputStream(entry)) {
                    // Dependency blocks in mods.toml also contain modId lines, which is why
                    // minecraft, forge and neoforge are filtered out below.
                    Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"")
                            .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) {
                        String id = m.group(1);
                        if (!id.equals("minecraft") && !id.equals("forge") && !id.equals("neoforge")
                                && !out.contains(id)) {
                            out.add(id);
                        }
                    }
                }
            }
            ZipEntry quilt = zip.getEntry("quilt.mod.json");
            if (quilt != null) {
                try (InputStream in = zip.getInputStream(quilt)) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    String id = json.getAsJsonObject("quilt_loader").get("id").getAsString();
                    if (!out.contains(id)) out.add(id);
                }
            }
        } catch (IOException | RuntimeException ignored) {}
        // Slugs use dashes where mod ids often use underscores.
        for (String id : List.copyOf(out)) {
            // Slugs use dashes where mod ids often use underscores. For example, "entity_culling"
            // also gets "entity-culling".
            if (id.contains("_") && !out.contains(id.replace('_', '-'))) out.add(id.replace('_', '-'));
        }
        // Order is Fabric id, TOML ids, Quilt id, then dashed variants, so the dashed variants are
        // the first to fall outside the cap of four.
        return out.size() > 4 ? out.subList(0, 4) : out;
    }

    /** The jar's fabric.mod.json, or null when it has none or can't be read. */
    private static JsonObject fabricJson(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry)) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) { return null; }
    }

    private static String fabricModId(Path jar) {
        JsonObject json = fabricJson(jar);
        return json != null && json.has("id") ? json.get("id").getAsString() : null;
    }

    /** Whether the jar was built for {@code mcVersion}: Modrinth's record of the file wins, else its declared range. */
    private static boolean madeFor(Path jar, String mcVersion, Lookup lookup) {
        String hash = lookup.sha1().get(jar);
        ModrinthClient.ProjectVersion owner = hash == null ? null : lookup.owner().get(hash);
        // When Modrinth knows the file, its game-version list decides, even when it says no. The
        // jar's own range is only read for files Modrinth doesn't know.
        if (owner != null && owner.gameVersions() != null) return owner.gameVersions().contains(mcVersion);
        JsonObject json = fabricJson(jar);
        // Unlike runsOn, a jar with no "minecraft" dependency is not taken as made for this
        // version here. It goes through the Modrinth fetch first.
        return json != null && json.has("depends") && json.getAsJsonObject("depends").has("minecraft")
                && runsOn(jar, mcVersion);
    }

    /** Loose check of fabric.mod.json's "minecraft" dependency; jars without one are assumed to run. */
    private static boolean runsOn(Path jar, String mcVersion) {
        JsonObject json = fabricJson(jar);
        if (json == null || !json.has("depends") || !json.getAsJsonObject("depends").has("minecraft")) return true;
        // The dependency may be a string or an array; toString then stripping brackets and quotes
        // flattens either one. For example, ["1.21", ">=1.20"] becomes 1.21,>=1.20.
        String range = json.getAsJsonObject("depends").get("minecraft").toString().replaceAll("[\\[\\]\"]", "");
        // Any wildcard in the range counts as running on every version.
        if (range.contains("*")) return true;
        // Space-separated bounds are checked one by one. For example, ">=1.20 <1.22" gives 1.20
        // and 1.22, and a match on either one is enough.
        for (String part : range.split("[,\\s]+")) {
            // Comparison operators are stripped, not evaluated. For example, ">=1.21" gives 1.21,
            // which matches 1.21 and 1.21.4 (by the prefix "1.21."), and "1.21.x" also gives 1.21.
            String v = part.replaceAll("^[~^>=<]+", "").replace(".x", "");
            if (!v.isEmpty() && (mcVersion.equals(v) || mcVersion.startsWith(v + ".")
                    || (v.startsWith(mcVersion) && part.startsWith("~")))) {
                return true;
            }
        }
        return false;
    }

    private static void copyTree(Path from, Path to, boolean overwrite) throws IOException {
        copyTree(from, to, overwrite, f -> {});
    }

    /** Copies every readable file under {@code from}; unreadable or locked files are skipped and logged. */
    private static void copyTree(Path from, Path to, boolean overwrite, DoubleConsumer fraction) throws IOException {
        if (!Files.isDirectory(from)) return;
        List<Path> files = new ArrayList<>();
        long[] totalBytes = {0};
        // Unreadable entries are logged and skipped instead of ending the walk.
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) {
                    files.add(file);
                    totalBytes[0] += attrs.size();
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                LauncherLog.info("Import: skipped unreadable " + file + " (" + e.getMessage() + ")");
                return FileVisitResult.CONTINUE;
            }
        });
        long copied = 0;
        int skipped = 0;
        long lastReport = 0;
        for (Path file : files) {
            // Resolved as a string, so paths relative to the source are rebuilt under the target
            // folder.
            Path dest = to.resolve(from.relativize(file).toString());
            long size = 0;
            try {
                size = Files.size(file);
                // Without overwrite, files the target already has are left alone but still count
                // toward progress.
                if (overwrite || !Files.exists(dest)) {
                    Files.createDirectories(dest.getParent());
                    Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException | RuntimeException e) {
                skipped++;
                LauncherLog.info("Import: couldn't copy " + file + " (" + e.getMessage() + ")");
            }
            // Skipped and failed files still move the bar, by their size or by 0.
            copied += size;
            // Report every 4 MiB, and at the end.
            if (copied - lastReport > 4L * 1024 * 1024 || copied == totalBytes[0]) {
                lastReport = copied;
                fraction.accept(totalBytes[0] == 0 ? 1.0 : (double) copied / totalBytes[0]);
            }
        }
        // Sent even if file sizes changed during the copy and the total was never matched exactly.
        fraction.accept(1.0);
        if (skipped > 0) {
            LauncherLog.info("Import: " + skipped + " file(s) from " + from
                    + " couldn't be copied (in use or no permission)");
        }
    }
}
