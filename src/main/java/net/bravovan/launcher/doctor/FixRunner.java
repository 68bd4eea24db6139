/*
 * Applies a list of doctor fixes to one instance and reports which fixes fully succeeded. run
 * walks every action of every fix in order and reports progress as a fraction of all actions. It
 * passes each action to apply, which dispatches by action type to file renames and moves,
 * options.txt and iris.properties edits, launcher or instance settings, or Modrinth installs and
 * updates. The Instance value is threaded through the run, so an action that changes instance
 * settings hands its new record to every later action. install and update pick a version through
 * fitting or newest, then hand it to download, which fetches the jar, records it as an asset and
 * backs up any jar it replaces.
 */
package net.bravovan.launcher.doctor;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.InstalledAsset;
import net.bravovan.launcher.data.InstalledAssetStore;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.Downloader;
import net.bravovan.launcher.launch.GameVersion;
import net.bravovan.launcher.launch.GraphicsApi;
import net.bravovan.launcher.launch.LoaderVersions;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * Applies each Fix's actions in order and records which fixes succeeded. Removals and disables are
 * reversible: removed jars move into the instance's {@code backups/} folder, disables rename to
 * {@code .disabled}. A failing action marks its fix as not applied; the remaining actions still run.
 */
final class FixRunner {

    private FixRunner() {}

    /**
     * applied holds, in input order, only the fixes whose every action succeeded; failures holds
     * one "label: message" entry per failed action, so one fix can contribute several entries.
     */
    record Result(List<Diagnosis.Fix> applied, List<String> failures) {}

    static Result run(Instance instance, List<Diagnosis.Fix> fixes, BiConsumer<String, Double> progress) {
        List<Diagnosis.Fix> applied = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        // Progress advances per action, not per fix. Math.max(1, total) below avoids dividing by
        // zero when there are no actions. With two fixes of 3 and 1 actions, the fourth action
        // reports 3/4 = 0.75.
        int total = fixes.stream().mapToInt(f -> f.actions().size()).sum();
        int done = 0;
        // A SetMemory action returns a changed record, and later actions of the same or following
        // fixes see it; a failing action leaves current unchanged.
        Instance current = instance;
        for (Diagnosis.Fix fix : fixes) {
            boolean ok = true;
            for (Diagnosis.Action action : fix.actions()) {
                progress.accept(fix.label() + "...", (double) done / Math.max(1, total));
                // Exceptions are caught per action, so a failure marks its fix as not applied
                // without stopping the remaining actions or fixes.
                try {
                    current = apply(current, action);
                } catch (Exception e) {
                    ok = false;
                    failures.add(fix.label() + ": " + e.getMessage());
                    LauncherLog.info("Doctor: " + fix.label() + " failed: " + e);
                }
                // Failed actions also count as done, so the progress fraction keeps advancing.
                done++;
            }
            if (ok) {
                applied.add(fix);
            }
        }
        // The final report is always 1.0, even when every action failed.
        progress.accept("Done", 1.0);
        return new Result(applied, failures);
    }

    private static Instance apply(Instance instance, Diagnosis.Action action) throws IOException {
        // Pattern switch over the action types; cases that don't return fall through to return the
        // unchanged instance at the end.
        switch (action) {
            case Diagnosis.Action.Disable d -> setEnabled(d.file(), false);
            case Diagnosis.Action.Enable e -> setEnabled(e.file(), true);

            case Diagnosis.Action.Remove r -> {
                // existing finds the jar whether it is enabled or renamed to .disabled; when
                // neither exists, the removal silently does nothing.
                Path file = existing(r.file());
                if (file != null) {
                    // The backup folder takes the jar's parent folder name, so mods/a.jar ends up
                    // at backups/mods/a.jar; an earlier backup with the same name is replaced.
                    Path backups = InstancePaths.dir(instance.id()).resolve("backups")
                            .resolve(file.getParent().getFileName().toString());
                    Files.createDirectories(backups);
                    Files.move(file, backups.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // Depth 0 marks the requested mod; install caps how far its dependencies recurse from
            // here.
            case Diagnosis.Action.Install i ->
                    install(instance, i.project(), i.name(), i.requirement(), 0);

            case Diagnosis.Action.Update u -> update(instance, u);

            case Diagnosis.Action.SetGraphicsApi g -> GraphicsApi.write(instance.id(), g.value());

            case Diagnosis.Action.SetMemory m -> {
                // 0 clears the instance's own maximum
                Instance changed = m.maxMb() == 0
                        ? instance.withSettings(null, null, instance.extraJvmArgs())
                        : instance.withSettings(null, m.maxMb(), instance.extraJvmArgs());
                // The instance is saved before it is returned, so the stored instance and the
                // record threaded through run agree.
                InstanceStore.save(changed);
                return changed;
            }

            case Diagnosis.Action.UseG1 ignored -> {
                // The change is made on a copy of the launcher-wide settings and then saved, so it
                // affects every instance, not only this one.
                LauncherSettings.Data settings = LauncherSettings.copy(LauncherSettings.get());
                settings.gc = LauncherSettings.GcMode.G1;
                LauncherSettings.save(settings);
            }

            case Diagnosis.Action.DisableShaders ignored -> disableShaders(instance);
            case Diagnosis.Action.ClearFabricCache ignored -> clearFabricCache(instance);
            case Diagnosis.Action.ClearEssentialCache ignored ->
                    clearFolder(InstancePaths.gameDir(instance.id()).resolve("essential"));
            case Diagnosis.Action.LowerRenderDistance r -> lowerRenderDistance(instance, r.max());
            case Diagnosis.Action.SetOption o -> setOption(instance, o.option(), o.value());
            case Diagnosis.Action.SetLoader l -> {
                GameVersion game = GameVersion.byId(instance.mcVersion());
                // An unknown game version becomes an IOException, so run records the action as
                // failed.
                if (game == null) throw new IOException("unknown Minecraft version " + instance.mcVersion());
                LoaderVersions.set(instance.id(), game, l.version());
            }
        }
        return instance;
    }

    /** Deletes the game's {@code .fabric} cache folder. */
    private static void clearFabricCache(Instance instance) throws IOException {
        Path cache = InstancePaths.gameDir(instance.id()).resolve(".fabric");
        if (!Files.exists(cache)) return;
        try (Stream<Path> walk = Files.walk(cache)) {
            // Files.walk lists a folder before its contents, so reverse order deletes each file
            // before its folder, and the root folder goes last.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    private static void clearFolder(Path folder) throws IOException {
        // This is the same reverse-order deletion for any folder; a missing folder is left alone
        // without error.
        if (!Files.exists(folder)) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    /** The file as it exists now, enabled or disabled — disabling twice must not lose anything. */
    private static Path existing(Path file) {
        // When mods/a.jar is missing, mods/a.jar.disabled is checked; when mods/a.jar.disabled is
        // missing, mods/a.jar is checked. The result is null when neither exists.
        if (Files.exists(file)) return file;
        String name = file.getFileName().toString();
        Path disabled = name.endsWith(".disabled")
                ? file.resolveSibling(name.substring(0, name.length() - ".disabled".length()))
                : file.resolveSibling(name + ".disabled");
        return Files.exists(disabled) ? disabled : null;
    }

    private static void setEnabled(Path file, boolean enabled) throws IOException {
        // Enabling an enabled jar, or disabling a disabled one, leaves it as it is; a missing file
        // throws, so the fix counts as failed.
        Path now = existing(file);
        if (now == null) throw new IOException("the file is gone");
        String name = now.getFileName().toString();
        boolean disabled = name.endsWith(".disabled");
        if (enabled && disabled) {
            // Because of REPLACE_EXISTING, a jar that already exists under the target name is
            // overwritten by the renamed one.
            Files.move(now, now.resolveSibling(name.substring(0, name.length() - ".disabled".length())),
                    StandardCopyOption.REPLACE_EXISTING);
        } else if (!enabled && !disabled) {
            Files.move(now, now.resolveSibling(name + ".disabled"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Install a mod: resolve it on Modrinth, take the version that fits the instance, record it as
     *  an installed asset, and fetch its required dependencies a limited number of levels deep,
     *  skipping those already present. */
    private static void install(Instance instance, String project, String name, String requirement, int depth)
            throws IOException {
        // try the id or slug first; when it misses, search by the readable name
        Optional<ModrinthClient.Project> found = ModrinthClient.getProject(project);
        // A fallback search asks for up to five relevance-ordered hits for the instance's game
        // version. A hit is taken when its normalized title equals the name or its slug equals the
        // project; for example, "Foo Bar" and "foo-bar" both normalize to "foobar".
        if (found.isEmpty()) {
            List<ModrinthClient.SearchHit> hits =
                    ModrinthClient.search(name, "mod", instance.mcVersion(), "relevance", 0, 5).hits();
            String want = norm(name);
            for (ModrinthClient.SearchHit hit : hits) {
                if (norm(hit.title()).equals(want) || norm(hit.slug()).equals(norm(project))) {
                    found = ModrinthClient.getProject(hit.projectId());
                    break;
                }
            }
            // As a last resort, when no hit matched exactly, the top hit is taken if its
            // normalized title contains the wanted name.
            if (found.isEmpty() && !hits.isEmpty() && norm(hits.get(0).title()).contains(want)) {
                found = ModrinthClient.getProject(hits.get(0).projectId());
            }
        }
        if (found.isEmpty()) throw new IOException(name + " isn't on Modrinth");
        // fitting is tried first. newest is consulted only when fitting is empty, and its
        // IOException becomes empty, so the error thrown names the game version.
        String projectId = found.get().id();
        // the version the requirement demands when known; otherwise the newest that fits
        ModrinthClient.ProjectVersion version = fitting(projectId, instance.mcVersion(), requirement)
                .or(() -> { try { return newest(projectId, instance.mcVersion()); } catch (IOException e) { return Optional.empty(); } })
                .orElseThrow(() -> new IOException(name + " has no version for Minecraft " + instance.mcVersion() + " yet"));
        download(instance, version, null);

        // fetch its required dependencies (depth-capped), skipping mods already provided by the
        // instance or already recorded as installed
        if (depth < 2) {
            // This is taken after the download. Its provided map is looked up by each dependency
            // project's slug.
            Snapshot after = Snapshot.take(instance);
            Map<String, String> provided = after.provided();
            for (var dep : version.requiredDependencies()) {
                Optional<ModrinthClient.Project> depProject = ModrinthClient.getProject(dep.projectId());
                // A dependency is skipped when its project can't be found, its slug is already
                // provided, it is the one excluded project id, or an installed mod record already
                // has its project id. Installed records are reloaded for each dependency, so jars
                // recorded by earlier recursive installs count.
                if (depProject.isEmpty() || provided.containsKey(depProject.get().slug())
                        || "P7dR8mSH".equals(dep.projectId())    // Fabric API is never fetched here
                        || InstalledAssetStore.loadAll(instance.id(), InstalledAssetStore.Kind.MOD).stream()
                            .anyMatch(a -> a.projectId().equals(dep.projectId()))) continue;
                // Dependencies are installed without a requirement, so newest chooses their
                // version. Calls are only made from depth 0 and 1, so they reach at most two
                // levels below the requested mod.
                install(instance, dep.projectId(), depProject.get().title(), null, depth + 1);
            }
        }
    }

    private static void update(Instance instance, Diagnosis.Action.Update u) throws IOException {
        Path file = existing(u.file());
        // update works on whichever of the enabled or disabled names exists.
        if (file == null) throw new IOException("the file is gone");
        // find the project: the asset record first, the bytes as fallback
        String projectId = null;
        String currentVersion = null;
        // Asset records are looked up by the filename with ".disabled" removed, so a disabled jar
        // still finds its enabled-name record.
        var asset = InstalledAssetStore.asMap(InstalledAssetStore.loadAll(instance.id(),
                        InstalledAssetStore.Kind.MOD)).get(file.getFileName().toString().replace(".disabled", ""));
        if (asset != null) {
            projectId = asset.projectId();
            currentVersion = asset.versionId();
        } else {
            // Without a record, the jar's SHA-1 is looked up on Modrinth to learn its project and
            // current version.
            Optional<ModrinthClient.ProjectVersion> byHash = ModrinthClient.versionByFileSha1(Downloader.sha1Of(file));
            if (byHash.isPresent()) {
                projectId = byHash.get().projectId();
                currentVersion = byHash.get().id();
            }
        }
        // the demanded version when a requirement is given, otherwise the newest
        Optional<ModrinthClient.ProjectVersion> newest = projectId == null ? Optional.empty()
                : (u.requirement() != null ? fitting(projectId, instance.mcVersion(), u.requirement())
                        : newest(projectId, instance.mcVersion()));
        // A download happens only when a candidate exists and differs from the current version id.
        // Otherwise the jar is disabled if the action allows it, or the action fails. A
        // requirement that matches nothing leads to the same choice.
        if (newest.isPresent() && !newest.get().id().equals(currentVersion)) {
            download(instance, newest.get(), file);
        } else if (u.orElseDisable()) {
            setEnabled(file, false);
        } else {
            throw new IOException(projectId == null ? u.name() + " isn't on Modrinth"
                    : "no newer " + u.name() + " for Minecraft " + instance.mcVersion());
        }
    }

    /**
     * The comparable part of a Modrinth version number: a leading Minecraft version, a trailing
     * loader name and build metadata are dropped.
     */
    static String bare(String versionNumber) {
        // For example, "mc1.20.1-0.5.8+build.3" loses "mc1.20.1-" here, and the '+' cut leaves
        // "0.5.8". "1.20.1-2.3.4-fabric" loses "1.20.1-" because a digit follows, then loses
        // "-fabric" on the next line, leaving "2.3.4".
        String v = versionNumber.replaceFirst("^(?i)(mc\\d+\\.\\d+(\\.\\d+)?[-+_]|\\d+\\.\\d+(\\.\\d+)?[-_](?=\\d))", "");
        v = v.replaceFirst("(?i)[-+](fabric|quilt|forge|neoforge)$", ""); // loader-only suffix
        // The check plus > 0 keeps a string that starts with '+' whole.
        int plus = v.indexOf('+');                     // drop build metadata (+mc1.21 after version)
        return plus > 0 ? v.substring(0, plus) : v;
    }

    /**
     * The version a requirement asks for: a recorded {@code id:<versionId>}, an exact version
     * (`10.0.30`), or the newest version satisfying a range (`>=10.0`). Empty without a requirement.
     */
    private static Optional<ModrinthClient.ProjectVersion> fitting(
            String projectId, String mcVersion, String requirement) throws IOException {
        if (requirement == null) return Optional.empty();
        // An "id:" requirement fetches that exact version id directly, without filtering by game
        // version.
        if (requirement.startsWith("id:")) return ModrinthClient.getVersion(requirement.substring(3));
        // The exact form starts with a digit and holds no whitespace or range characters.
        // "10.0.30+mc1.21" is cut to "10.0.30" and compared with each bare version, or compared
        // whole with the raw number. The most recently published match wins.
        if (requirement.matches("[0-9][^\\s<>=~^*]*")) {
            String exact = requirement.contains("+") ? requirement.substring(0, requirement.indexOf('+')) : requirement;
            // an exact demand must equal the version, not merely appear inside it
            return ModrinthClient.versions(projectId, mcVersion, "mod").stream()
                    .filter(v -> bare(v.versionNumber()).equalsIgnoreCase(exact)
                            || v.versionNumber().equalsIgnoreCase(requirement))
                    .max(Comparator.comparing(ModrinthClient.ProjectVersion::datePublished));
        }
        // Range requirements are tested against the whole number, its tail after the last '-', and
        // the bare form, so "mc1.21-10.0.5" is also tried as "10.0.5". The newest match by publish
        // date wins.
        return ModrinthClient.versions(projectId, mcVersion, "mod").stream()
                .filter(v -> { // try the whole number, the part after the last '-', and the bare version
                    return VersionPredicate.matches(requirement, v.versionNumber())
                        || (v.versionNumber().contains("-") && VersionPredicate.matches(
                                requirement, v.versionNumber().substring(v.versionNumber().lastIndexOf('-') + 1)))
                        || VersionPredicate.matches(requirement, bare(v.versionNumber()));
                })
                .max(Comparator.comparing(ModrinthClient.ProjectVersion::datePublished));
    }

    /**
     * Versions with no type count as releases. When none pass the filter, the list is fetched
     * again with alphas allowed; a failure of that second fetch yields empty instead of throwing.
     */
    private static Optional<ModrinthClient.ProjectVersion> newest(String projectId, String mcVersion)
            throws IOException {
        // releases and betas first; any version when there are none of those
        return ModrinthClient.versions(projectId, mcVersion, "mod").stream()
                .filter(v -> v.versionType() == null || "release".equals(v.versionType())
                        || "beta".equals(v.versionType()))
                .max(Comparator.comparing(ModrinthClient.ProjectVersion::datePublished))
                .or(() -> {
                    try {
                        return ModrinthClient.versions(projectId, mcVersion, "mod").stream()
                                .max(Comparator.comparing(ModrinthClient.ProjectVersion::datePublished));
                    } catch (IOException e) {
                        return Optional.empty();
                    }
                });
    }

    private static void download(Instance instance, ModrinthClient.ProjectVersion version, Path replaces)
            throws IOException {
        // A version without a primary file fails the action before anything is written.
        ModrinthClient.VersionFile file = version.primaryFile().orElseThrow(() -> new IOException("the version has no file"));
        Path mods = InstancePaths.modsDir(instance.id());
        Files.createDirectories(mods);
        Path dest = mods.resolve(file.filename());
        // The expected SHA-1 and size are passed with the download; its progress callback is
        // ignored.
        Downloader.ensure(URI.create(file.url()), dest, file.sha1(), file.size(), n -> { });
        // The asset record is written only when the project lookup succeeds; otherwise the jar
        // stays downloaded but unrecorded.
        ModrinthClient.getProject(version.projectId()).ifPresent(project ->
                InstalledAssetStore.record(instance.id(), InstalledAssetStore.Kind.MOD,
                        new InstalledAsset(project.id(), version.id(), file.filename(), project.title(),
                                project.description(), project.iconUrl(), version.versionNumber(), "mod")));
        // The old jar is moved to backups/mods and its record forgotten only when its name differs
        // from the new file. When the names match, neither step runs.
        if (replaces != null && !replaces.getFileName().toString().equals(file.filename())) {
            Path backups = InstancePaths.dir(instance.id()).resolve("backups").resolve("mods");
            Files.createDirectories(backups);
            Files.move(replaces, backups.resolve(replaces.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            InstalledAssetStore.forget(instance.id(), InstalledAssetStore.Kind.MOD,
                    replaces.getFileName().toString().replace(".disabled", ""));
        }
    }

    /** Set — or add — a line in the game's options.txt (`key:value` form, as Minecraft writes it). */
    private static void setOption(Instance instance, String option, String value) throws IOException {
        // Every line starting with "key:" is rewritten, and the pair is appended when none
        // matched; setting gamma to 1.0 turns "gamma:0.5" into "gamma:1.0".
        Path options = InstancePaths.gameDir(instance.id()).resolve("options.txt");
        List<String> lines = Files.exists(options)
                ? new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8)) : new ArrayList<>();
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(option + ":")) {
                lines.set(i, option + ":" + value);
                found = true;
            }
        }
        if (!found) lines.add(option + ":" + value);
        Files.write(options, lines, StandardCharsets.UTF_8);
    }

    /** Cap the render and simulation distance in options.txt, and create the file when the game
     *  has never written one. */
    private static void lowerRenderDistance(Instance instance, int max) throws IOException {
        Path options = InstancePaths.gameDir(instance.id()).resolve("options.txt");
        // When the file is missing, it is written with the render distance at max and the
        // simulation distance capped at 8; max 12 gives renderDistance:12 and
        // simulationDistance:8.
        if (!Files.exists(options)) {
            Files.writeString(options,
                    "renderDistance:" + max + "\nsimulationDistance:" + Math.min(max, 8) + "\n",
                    StandardCharsets.UTF_8);
            return;
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8));
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            for (String key : new String[] { "renderDistance:", "simulationDistance:" }) {
                if (line.startsWith(key)) {
                    // found tracks only renderDistance, so in an existing file a missing
                    // simulationDistance line is not added.
                    found |= key.equals("renderDistance:");
                    // Values above max are lowered, and smaller ones are kept. With max 10,
                    // "renderDistance:16" becomes 10, "simulationDistance:6" stays, and an
                    // unparsable value becomes 10. Here simulationDistance is capped at max, not
                    // 8.
                    try {
                        int value = Integer.parseInt(line.substring(key.length()).strip());
                        if (value > max) lines.set(i, key + max);
                    } catch (NumberFormatException e) {
                        lines.set(i, key + max);
                    }
                }
            }
        }
        if (!found) lines.add("renderDistance:" + max);
        Files.write(options, lines, StandardCharsets.UTF_8);
    }

    /** Turn shaders off in config/iris.properties. */
    private static void disableShaders(Instance instance) throws IOException {
        Path props = InstancePaths.gameDir(instance.id()).resolve("config").resolve("iris.properties");
        Files.createDirectories(props.getParent());
        List<String> lines = Files.exists(props)
                ? new ArrayList<>(Files.readAllLines(props, StandardCharsets.UTF_8)) : new ArrayList<>();
        // Existing enableShaders lines are dropped and one false line is appended at the end, so
        // the key appears exactly once; other properties are kept.
        lines.removeIf(l -> l.startsWith("enableShaders="));
        lines.add("enableShaders=false");
        Files.write(props, lines, StandardCharsets.UTF_8);
    }

    private static String norm(String s) {
        // norm lowercases in the root locale and strips everything except ASCII letters and
        // digits; null becomes "".
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
