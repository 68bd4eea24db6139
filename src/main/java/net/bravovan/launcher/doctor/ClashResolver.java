package net.bravovan.launcher.doctor;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.InstalledAsset;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.launch.Downloader;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * Turns a "breaks"/"conflicts" issue between two mods into concrete version
 * changes. Candidate versions are downloaded into a cache and read with the
 * same scanner that found the clash, so only versions whose metadata actually
 * fits the rest of the instance are offered.
 */
final class ClashResolver {

    // how many versions on each side of the installed one are downloaded and checked
    private static final int NEWER = 4;
    private static final int OLDER = 6;

    private ClashResolver() {}

    /**
     * Keyed by snapshot fingerprint and the ordered pair. Empty results are cached too, so a pair
     * with no fitting version is not downloaded again for the same snapshot. Failures are not
     * cached.
     */
    private static final Map<String, List<Diagnosis.Fix>> CACHE =
            new ConcurrentHashMap<>();

    static List<Diagnosis.Issue> resolve(Snapshot s, List<Diagnosis.Issue> issues) {
        List<Diagnosis.Issue> out = new ArrayList<>(issues.size());
        for (Diagnosis.Issue i : issues) out.add(resolve(s, i));
        return out;
    }

    private static Diagnosis.Issue resolve(Snapshot s, Diagnosis.Issue issue) {
        String[] parts = issue.id().split(":");
        // only "breaks:<a>:<b>" and "conflicts:<a>:<b>" issues
        if (parts.length != 3 || !(parts[0].equals("breaks") || parts[0].equals("conflicts")))
            return issue;
        ModScanner.ModInfo a = s.enabledById(parts[1]);
        ModScanner.ModInfo b = s.enabledById(parts[2]);
        // Both ids resolving to the same enabled mod is no clash between two mods.
        if (a == null || b == null || a == b) return issue;

        // either side may be the one that declares the clash
        ModScanner.ModInfo refuser = declares(a, b) ? a : (declares(b, a) ? b : null);
        // When both sides declare the clash, a is taken as the refuser.
        if (refuser == null) return issue;
        ModScanner.ModInfo refused = refuser == a ? b : a;

        List<Diagnosis.Fix> clash;
        try {
            String key = s.fingerprint() + "|" + refuser.id() + "|" + refused.id();
            clash = CACHE.get(key);
            if (clash == null) {
                clash = changes(s, refuser, refused);
                CACHE.put(key, clash);
            }
        } catch (IOException | RuntimeException e) {
            LauncherLog.warn("Doctor: couldn't look for versions of " + refuser.id()
                    + " and " + refused.id(), e);
            return issue;
        }
        if (clash.isEmpty()) return issue;

        List<Diagnosis.Fix> fixes = new ArrayList<>(clash);
        // existing update suggestions for either mod are replaced by the checked candidates
        for (Diagnosis.Fix f : issue.fixes()) {
            // A fix is dropped whole if any of its actions updates either mod, even when it also
            // carries other actions.
            boolean guess = f.actions().stream().anyMatch(m -> m instanceof Diagnosis.Action.Update u
                    && (u.modId().equals(refuser.id()) || u.modId().equals(refused.id())));
            if (!guess) fixes.add(f);
        }
        // clash is non-empty here, so its first fix's detail is used, which is the refused-mod
        // update when one was found.
        return new Diagnosis.Issue(issue.id(), issue.severity(), issue.title(),
                refuser.displayName() + " " + shown(refuser.version()) + " doesn't accept "
                + refused.displayName() + " " + shown(refused.version()) + ". "
                + clash.get(0).detail(),
                fixes, issue.tried());
    }

    /** Fixes that resolve the clash: a newer {@code refused}, a newer {@code refuser},
     *  or, when no newer {@code refuser} fits, an older one. */
    private static List<Diagnosis.Fix> changes(Snapshot s, ModScanner.ModInfo refuser,
                                     ModScanner.ModInfo refused) throws IOException {
        List<Diagnosis.Fix> out = new ArrayList<>();

        Candidate r = find(s, refused, true);
        if (r != null) out.add(fix("Update " + refused.displayName() + " to " + shown(r.mod.version()),
                r.mod.version(), refused, r,
                refused.displayName() + " " + shown(r.mod.version()) + " works with "
                        + refuser.displayName() + " " + shown(refuser.version()) + "."));

        Candidate u = find(s, refuser, true);
        if (u != null) out.add(fix("Update " + refuser.displayName() + " to " + shown(u.mod.version()),
                u.mod.version(), refuser, u,
                refuser.displayName() + " " + shown(u.mod.version()) + " works with "
                        + refused.displayName() + " " + shown(refused.version()) + "."));

        // A downgrade is offered only when no newer refuser fits, even if an update of the refused
        // mod was found.
        if (u == null) {
            Candidate d = find(s, refuser, false);
            if (d != null)
                out.add(fix("Downgrade " + refuser.displayName() + " to " + shown(d.mod.version()),
                        d.mod.version(), refuser, d,
                        (r == null ? "No newer " + refused.displayName() + " works with it yet - " : "")
                                + refuser.displayName() + " " + shown(d.mod.version())
                                + " works with " + refused.displayName() + "."));
        }
        return out;
    }

    private static Diagnosis.Fix fix(String title, String version, ModScanner.ModInfo swapped,
                           Candidate c, String reason) {
        // pinned to the exact Modrinth version id that was checked
        return new Diagnosis.Fix(title, reason,
                List.of(new Diagnosis.Action.Update(swapped.file(), swapped.displayName(), swapped.id(), false,
                        "id:" + c.versionId)));
    }

    private record Candidate(String versionId, ModScanner.ModInfo mod) {}

    /** The nearest version newer (or older) than the installed file that fits the instance,
     *  or null. */
    private static Candidate find(Snapshot s, ModScanner.ModInfo inst, boolean newer) throws IOException {
        String installedSha1 = Downloader.sha1Of(inst.file());
        InstalledAsset asset = s.assetOf(inst.file());
        // Without an asset record the project is found by the installed file's hash; no project
        // means no candidate.
        String project = asset != null
                ? asset.projectId()
                : ModrinthClient.versionByFileSha1(installedSha1).map(ModrinthClient.ProjectVersion::projectId).orElse(null);
        if (project == null) return null;

        List<ModrinthClient.ProjectVersion> all = new ArrayList<>(
                ModrinthClient.versions(project, s.instance().mcVersion(), "mod"));
        // Dates are compared as strings, which follows time for Modrinth's uniformly formatted
        // ISO-8601 timestamps.
        all.sort(Comparator.comparing(ModrinthClient.ProjectVersion::datePublished).reversed());

        // publish date of the installed file: matched by hash in the list, else asked of Modrinth
        String published = all.stream()
                .filter(v -> v.primaryFile().map(f -> installedSha1.equalsIgnoreCase(f.sha1())).orElse(false))
                .map(ModrinthClient.ProjectVersion::datePublished)
                .findFirst()
                .or(() -> ModrinthClient.versionByFileSha1(installedSha1).map(ModrinthClient.ProjectVersion::datePublished))
                .orElse(null);
        if (published == null) return null;

        // Both sides keep the newest-first order, so newer candidates start at the latest release
        // while older ones start just below the installed file. Equal dates, including the
        // installed file's own, fall on neither side.
        List<ModrinthClient.ProjectVersion> side = new ArrayList<>(all.stream()
                .filter(v -> newer ? v.datePublished().compareTo(published) > 0
                                   : v.datePublished().compareTo(published) < 0)
                .toList());

        int probe = newer ? NEWER : OLDER;
        // At most 4 downloads when looking newer and 6 when looking older; the first version that
        // fits wins.
        for (int i = 0; i < side.size() && i < probe; i++) {
            ModrinthClient.ProjectVersion v = side.get(i);
            ModScanner.ModInfo m = read(v);
            if (m != null && fits(s, m, inst)) return new Candidate(v.id(), m);
        }
        return null;
    }

    /** Downloads one version into the doctor's own cache and reads it back.
     *  Null unless it holds exactly one mod that scanned without problems. */
    private static ModScanner.ModInfo read(ModrinthClient.ProjectVersion v) throws IOException {
        ModrinthClient.VersionFile f = v.primaryFile().orElse(null);
        if (f == null || f.sha1() == null) return null;
        // One directory per sha1, so repeated lookups of the same version reuse the downloaded
        // file.
        Path dir = VeloPaths.root().resolve("cache").resolve("doctor-versions").resolve(f.sha1());
        // the download is checked against the version's sha1
        Downloader.ensure(URI.create(f.url()), dir.resolve(f.filename()), f.sha1(), f.size(),
                p -> {});
        List<ModScanner.ModInfo> found = ModScanner.scan(dir);
        // Files holding several mods, none, or one with a scan problem give no candidate.
        return found.size() == 1 && found.get(0).problem() == ModScanner.Problem.NONE
                ? found.get(0) : null;
    }

    /** Whether {@code candidate} can replace {@code instead} without a clash or an
     *  unmet dependency against the other enabled mods. */
    static boolean fits(Snapshot s, ModScanner.ModInfo candidate, ModScanner.ModInfo instead) {
        if (!candidate.id().equals(instead.id())) return false;

        JsonElement mc = candidate.depends().get("minecraft");
        // No "minecraft" entry means no constraint on the game version.
        if (mc != null && !VersionPredicate.matches(mc, s.instance().mcVersion())) return false;

        for (ModScanner.ModInfo other : s.enabledMods()) {
            // The mod being replaced is skipped, as is any mod without an id.
            if (other == instead || other.id() == null) continue;
            if (declares(candidate, other) || declares(other, candidate)) return false;
            // dependencies are checked in both directions
            JsonElement would = other.depends().get(candidate.id());
            if (would != null && !VersionPredicate.matches(would, candidate.version())) return false;
            JsonElement needs = candidate.depends().get(other.id());
            if (needs != null && !VersionPredicate.matches(needs, other.version())) return false;
        }
        return true;
    }

    private static boolean declares(ModScanner.ModInfo a, ModScanner.ModInfo b) {
        // A side with no version is never covered by a range.
        return covers(a.breaks().get(b.id()), b.version())
                || covers(a.conflicts().get(b.id()), b.version());
    }

    private static boolean covers(JsonElement range, String version) {
        return range != null && version != null && VersionPredicate.matches(range, version);
    }

    /** Display only: drops the build metadata after '+'. */
    private static String shown(String v) {
        // Only a '+' after the first character cuts: "1.4.2+mc1.20.1" shows as "1.4.2", and null
        // stays null.
        int i = v == null ? -1 : v.indexOf('+');
        return i > 0 ? v.substring(0, i) : v;
    }
}
