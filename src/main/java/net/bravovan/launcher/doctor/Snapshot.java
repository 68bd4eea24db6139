package net.bravovan.launcher.doctor;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import net.bravovan.launcher.data.InstalledAsset;
import net.bravovan.launcher.data.InstalledAssetStore;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.launch.GameVersion;
import net.bravovan.launcher.launch.GraphicsApi;
import net.bravovan.launcher.launch.LoaderVersions;
import net.bravovan.launcher.launch.MemoryPlanner;

/**
 * The state of an instance that the checks look at: mods, resource packs, shader packs and the
 * relevant launch settings.
 *
 * <p>{@code provided()} lists every id the instance satisfies for dependency resolution;
 * {@code fingerprint()} is a short hash identifying the current set of mods, packs, shaders and
 * settings.
 */
record Snapshot(
    Instance instance,
    List<ModScanner.ModInfo> mods,
    List<Pack> packs,
    List<Path> shaders,
    String graphicsApi,
    Integer ramMaxMb,
    int javaMajor,
    String loaderVersion,
    Map<String, InstalledAsset> modAssets
) {

  /**
   * The name has ".disabled" removed. Broken is only ever true for enabled packs.
   */
  record Pack(Path file, boolean enabled, boolean broken, String name) {}

  static Snapshot take(Instance instance) {
    List<ModScanner.ModInfo> mods = ModScanner.scan(InstancePaths.modsDir(instance.id()));

    List<Pack> packs = new java.util.ArrayList<>();
    try (var s = Files.list(InstancePaths.resourcePacksDir(instance.id()))) {
      // Entries are sorted so the fingerprint does not depend on the order the directory is listed
      // in. If a folder is missing or unreadable, its list stays empty.
      for (Path p : s.sorted().toList()) {
        String n = p.getFileName().toString();
        boolean enabled = !n.endsWith(".disabled");
        // Only enabled packs are opened to check for damage, so a disabled pack is never reported
        // as broken.
        packs.add(new Pack(p, enabled, enabled && brokenPack(p), n.replace(".disabled", "")));
      }
    } catch (Exception ignored) {
    }

    List<Path> shaders = new java.util.ArrayList<>();
    try (var s = Files.list(InstancePaths.shaderPacksDir(instance.id()))) {
      // Disabled shader packs and .txt files are not counted as shader packs.
      s.filter(p -> !p.getFileName().toString().endsWith(".disabled")
              && !p.getFileName().toString().endsWith(".txt"))
          .sorted().forEach(shaders::add);
    } catch (Exception ignored) {
    }

    var gv = GameVersion.byId(instance.mcVersion());
    // Falls back to a fixed loader version when the game version is not known.
    String loader = gv == null ? "0.19.5" : LoaderVersions.forInstance(instance.id(), gv);

    Map<String, InstalledAsset> assets = InstalledAssetStore.asMap(
        InstalledAssetStore.loadAll(instance.id(), InstalledAssetStore.Kind.MOD));

    String api = GraphicsApi.supported(instance.mcVersion())
        ? GraphicsApi.effective(instance.id(), instance.mcVersion()) : "opengl";
    // An unset RAM value and the legacy default both become null, so they produce the same
    // fingerprint.
    Integer ram = instance.ramMaxMb() == null || MemoryPlanner.isLegacyDefault(instance)
        ? null : instance.ramMaxMb();

    return new Snapshot(instance, mods, packs, shaders, api, ram, javaFor(instance.mcVersion()),
        loader, assets);
  }

  /**
   * A null version also gets 25.
   */
  static int javaFor(String mcVersion) {
    // Required Java major version: 21 for "1.x" versions, 25 for everything else.
    return mcVersion != null && mcVersion.startsWith("1.") ? 21 : 25;
  }

  private static boolean brokenPack(Path file) {
    // A folder pack needs pack.mcmeta. Files that are neither folders nor .zip are never treated
    // as broken.
    if (Files.isDirectory(file)) return !Files.exists(file.resolve("pack.mcmeta"));
    if (!file.getFileName().toString().endsWith(".zip")) return false;
    try (var zf = new java.util.zip.ZipFile(file.toFile())) {
      var e = zf.getEntry("pack.mcmeta");
      if (e == null) return true;
      try (InputStream in = zf.getInputStream(e)) {
        var o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
            .getAsJsonObject();
        return !o.has("pack");
      }
    } catch (Exception ex) {
      // A pack that cannot be opened or parsed, or whose JSON is not an object, counts as broken.
      return true;
    }
  }

  /** Enabled mods that were read without problems. */
  List<ModScanner.ModInfo> enabledMods() {
    return mods.stream().filter(m -> m.enabled() && m.problem() == ModScanner.Problem.NONE).toList();
  }

  /**
   * Every id this instance satisfies, mapped to the highest version available: the built-in
   * runtime ids, the jars nested in the loader, and the enabled mods with their provided ids and
   * nested jars.
   */
  Map<String, String> provided() {
    Map<String, String> out = new java.util.HashMap<>();
    out.put("minecraft", instance.mcVersion());
    out.put("java", String.valueOf(javaMajor));
    // The loader is registered under both ids so requirements spelled either way resolve.
    out.put("fabricloader", loaderVersion);
    out.put("fabric-loader", loaderVersion);
    ModScanner.ModInfo loaderJar = loaderJar();
    if (loaderJar != null && loaderJar.problem() == ModScanner.Problem.NONE) {
      for (ModScanner.ModInfo n : loaderJar.nested()) addProvided(out, n, n.version());
    } else {
      // Without a readable loader jar, mixinextras is assumed with version "*", which satisfies
      // every requirement.
      out.put("mixinextras", "*");
    }
    // Mods are added after the loader's nested jars, and merge keeps the higher version of any id.
    for (ModScanner.ModInfo m : enabledMods()) addProvided(out, m, m.version());
    return out;
  }

  private static void addProvided(Map<String, String> out, ModScanner.ModInfo mod, String parentVer) {
    // A nested jar with no version inherits its parent's. With neither, the version is "0".
    String ver = mod.version() != null ? mod.version() : parentVer;
    if (mod.id() != null) {
      out.merge(mod.id(), ver == null ? "0" : ver,
          (a, b) -> "*".equals(a) || "*".equals(b) ? "*"
              : (VersionPredicate.compare(a, b) >= 0 ? a : b));
    }
    // Provided ids never overwrite an existing entry and are not compared by version.
    for (String p : mod.provides()) out.putIfAbsent(p, ver == null ? "0" : ver);
    for (ModScanner.ModInfo n : mod.nested()) addProvided(out, n, ver);
  }

  private ModScanner.ModInfo loaderJar() {
    var jar = VeloPaths.sharedRoot().resolve("gamedata").resolve("libraries")
        .resolve("net/fabricmc/fabric-loader").resolve(loaderVersion)
        .resolve("fabric-loader-" + loaderVersion + ".jar");
    return Files.exists(jar) ? ModScanner.readJar(jar) : null;
  }

  /** Installed but disabled mods that would provide {@code id}. */
  List<ModScanner.ModInfo> disabledProviders(String id) {
    return mods.stream()
        .filter(m -> !m.enabled() && m.problem() == ModScanner.Problem.NONE)
        .filter(m -> m.allIds().contains(id))
        .toList();
  }

  /** The enabled mod whose id is {@code id} or which provides it, or null. */
  ModScanner.ModInfo enabledById(String id) {
    for (ModScanner.ModInfo m : enabledMods()) {
      if (id.equals(m.id()) || m.provides().contains(id)) return m;
    }
    return null;
  }

  InstalledAsset assetOf(Path file) {
    // Keyed by file name without ".disabled", so toggling a mod keeps its install record.
    return modAssets.get(file.getFileName().toString().replace(".disabled", ""));
  }

  /**
   * Short hash of the Minecraft version, graphics API, RAM setting, mod files with their versions,
   * resource packs and shader packs.
   */
  String fingerprint() {
    // A null RAM setting is appended as "null". Disabled mods and packs still count, and their
    // ".disabled" file names make a toggle change the hash.
    StringBuilder sb = new StringBuilder(instance.mcVersion()).append('|').append(graphicsApi)
        .append('|').append(ramMaxMb);
    for (ModScanner.ModInfo m : mods) {
      sb.append('|').append(m.file().getFileName()).append(':').append(m.version());
    }
    for (Pack p : packs) sb.append('|').append(p.file().getFileName());
    for (Path p : shaders) sb.append('|').append(p.getFileName());
    return hash(sb.toString());
  }

  List<Map<String, Object>> modList() {
    List<Map<String, Object>> out = new java.util.ArrayList<>();
    for (ModScanner.ModInfo m : mods) {
      Map<String, Object> e = new java.util.LinkedHashMap<>();
      e.put("file", m.file().getFileName().toString().replace(".disabled", ""));
      e.put("id", m.id());
      e.put("name", m.displayName());
      e.put("version", m.version());
      e.put("enabled", m.enabled());
      // The project comes from the install record only; without one it is left out.
      InstalledAsset asset = assetOf(m.file());
      if (asset != null) e.put("project", asset.projectId());
      out.add(e);
    }
    return out;
  }

  static String hash(String s) {
    try {
      var md = MessageDigest.getInstance("SHA-1");
      // The first 16 hex characters (64 bits) of the SHA-1 digest.
      return java.util.HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8)))
          .substring(0, 16);
    } catch (Exception e) {
      // Falls back to String.hashCode, which gives at most 8 hex characters.
      return Integer.toHexString(s.hashCode());
    }
  }
}
