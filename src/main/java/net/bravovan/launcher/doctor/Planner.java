package net.bravovan.launcher.doctor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chains {@link Diagnosis.Fix}es into a plan that actually WORKS.
 *
 * <p>Two things a one-size-per-issue list can't do:
 *
 * <ul>
 *   <li><b>Verify against the result.</b> Removing a mod can strand an optional
 *       dependant — that depends on the FINAL set, not on any single fix. This
 *       loop applies the chosen fixes, re-runs the rule set against the
 *       resulting state, and lets the consequences drive the next round.</li>
 *   <li><b>Terminate without lying.</b> When nothing changes any more, whatever
 *       is left broken is left broken — it is never reported as fixed.</li>
 * </ul>
 */
final class Planner {

    record Plan(List<Diagnosis.Fix> fixes, List<Diagnosis.Issue> unsolved) {}

    /**
     * A hard cap on simulate-and-recheck rounds, whatever happens.
     */
    private static final int MAX_ROUNDS = 6;

    private Planner() {}

    /**
     * @param issues the issues found for {@code start}
     * @param excluded fix keys that must not be picked
     */
    static Plan plan(Snapshot start, List<Diagnosis.Issue> issues, Set<String> excluded) {
        // Holds one action per target. The first fix to claim a target decides what later fixes
        // may do to it.
        Map<String, String> decided = new HashMap<>(); // action target → the action key run against it
        List<Diagnosis.Fix> chosen = new ArrayList<>();
        Set<String> seen = new HashSet<>(); // loop guard over (state fingerprint, fixes chosen)
        Snapshot state = start;
        List<Diagnosis.Issue> current = issues;
        Map<String, Diagnosis.Issue> unsolved = new LinkedHashMap<>();
        boolean examined = false; // whether the issues in current have been gone through

        for (int round = 0; round < MAX_ROUNDS; round++) {
            // Stops when the same simulated state comes back with no new fix added since.
            if (!seen.add(state.fingerprint() + "|" + chosen.size())) break;
            boolean progressed = false;

            for (Diagnosis.Issue issue : current) {
                if (!issue.fixable()) {
                    // Tips never count as unsolved.
                    if (issue.severity() != Diagnosis.Severity.TIP) unsolved.putIfAbsent(issue.id(), issue);
                    continue;
                }
                // Best fix first, but skip excluded ones and any that would
                // clash with what an earlier fix already decided on a target.
                Diagnosis.Fix pick = null;
                for (Diagnosis.Fix fix : issue.fixes()) {
                    if (excluded.contains(fix.key())) continue;
                    // Fixes are tried in listed order, and the first one compatible with earlier
                    // decisions is taken.
                    if (compatible(fix, decided)) { pick = fix; break; }
                }
                if (pick == null) {
                    unsolved.putIfAbsent(issue.id(), issue);
                    continue;
                }
                // A fix already in the plan is not added twice, and this does not count as
                // progress.
                if (alreadyChosen(pick, chosen)) continue;

                for (Diagnosis.Action a : pick.actions()) decided.put(a.target(), a.key());
                chosen.add(pick);
                // An issue that an earlier round left unsolved is cleared once a fix is picked for
                // it.
                unsolved.remove(issue.id());
                progressed = true;
            }

            examined = true;
            if (!progressed) break;
            // Always simulated from the original state with the full list, so no fix is applied
            // twice.
            state = simulate(start, chosen);
            // The new issue list replaces the old, so issues the plan has removed are not seen
            // again.
            var next = new ArrayList<Diagnosis.Issue>(Rules.check(state));
            current = next;
            examined = false;
        }
        // Issues still present in the final simulated state stay broken.
        if (!examined) {
            for (Diagnosis.Issue issue : current) {
                if (issue.severity() != Diagnosis.Severity.TIP) unsolved.putIfAbsent(issue.id(), issue);
            }
        }
        return new Plan(chosen, new ArrayList<>(unsolved.values()));
    }

    private static boolean compatible(Diagnosis.Fix fix, Map<String, String> decided) {
        for (Diagnosis.Action a : fix.actions()) {
            String before = decided.get(a.target());
            // The same action repeated on the same target is no conflict.
            if (before == null || before.equals(a.key())) continue;
            // Two different decisions on one target — except update+enable,
            // which is allowed as a pair.
            if (compatibleKinds(before, a.key())) continue;
            return false;
        }
        return true;
    }

    private static boolean compatibleKinds(String a, String b) {
        // The pair is accepted in either order.
        return a.startsWith("update:") && b.startsWith("enable:")
                || a.startsWith("enable:") && b.startsWith("update:");
    }

    private static boolean alreadyChosen(Diagnosis.Fix fix, List<Diagnosis.Fix> chosen) {
        for (Diagnosis.Fix c : chosen) if (c.key().equals(fix.key())) return true;
        return false;
    }

    /** Apply the given fixes to a copy of the real state WITHOUT touching disk —
     *  good enough for the rule set to see the consequences. */
    static Snapshot simulate(Snapshot s, List<Diagnosis.Fix> fixes) {
        // A later action on the same file overrides an earlier one.
        Map<Path, Boolean> enabledOverride = new HashMap<>();
        Set<Path> removed = new HashSet<>();
        Set<Path> updated = new HashSet<>(); // existing file replaced in place
        List<ModScanner.ModInfo> installed = new ArrayList<>();
        String api = s.graphicsApi();
        Integer ram = s.ramMaxMb();
        String loader = s.loaderVersion();

        for (Diagnosis.Fix fix : fixes) {
            for (Diagnosis.Action a : fix.actions()) {
                switch (a) {
                    case Diagnosis.Action.Disable d -> enabledOverride.put(d.file(), false);
                    case Diagnosis.Action.Enable e -> enabledOverride.put(e.file(), true);
                    case Diagnosis.Action.Remove r -> removed.add(r.file());
                    case Diagnosis.Action.Update u -> updated.add(u.file());
                    case Diagnosis.Action.Install i -> installed.add(new ModScanner.ModInfo(
                            Path.of("(install) " + i.project()), true, i.providesId(), i.name(),
                            "*", null, Map.of(), Map.of(), Map.of(), java.util.Set.of(), java.util.Set.of(),
                            java.util.Set.of(), List.of(), ModScanner.Problem.NONE));
                    case Diagnosis.Action.SetGraphicsApi g -> api = g.value();
                    // A value of 0 clears the memory cap.
                    case Diagnosis.Action.SetMemory m -> ram = m.maxMb() == 0 ? null : m.maxMb();
                    case Diagnosis.Action.DisableShaders ds -> { /* not simulated */ }
                    case Diagnosis.Action.UseG1 g1 -> { /* not simulated */ }
                    case Diagnosis.Action.LowerRenderDistance lr -> { /* not simulated */ }
                    case Diagnosis.Action.ClearFabricCache fc -> { /* not simulated */ }
                    case Diagnosis.Action.ClearEssentialCache ec -> { /* not simulated */ }
                    case Diagnosis.Action.SetOption so -> { /* not simulated */ }
                    // A null version keeps the current loader.
                    case Diagnosis.Action.SetLoader l -> loader = l.version() == null ? loader : l.version();
                }
            }
        }

        List<ModScanner.ModInfo> mods = new ArrayList<>();
        for (ModScanner.ModInfo m : s.mods()) {
            // Removal wins over any enable or disable of the same file.
            if (removed.contains(m.file())) continue;
            boolean on = enabledOverride.getOrDefault(m.file(), m.enabled());
            if (updated.contains(m.file())) {
                // The updated jar's version and declarations are unknown:
                // it matches any version and declares nothing.
                mods.add(new ModScanner.ModInfo(m.file(), on, m.id(), m.name(), "*", m.environment(),
                        Map.of(), Map.of(), Map.of(), m.provides(), m.mixinConfigs(), m.packages(), m.nested(), m.problem()));
            } else {
                // Unchanged mods keep their original record.
                mods.add(on == m.enabled() ? m : new ModScanner.ModInfo(m.file(), on, m.id(), m.name(), m.version(), m.environment(),
                        m.depends(), m.breaks(), m.conflicts(), m.provides(), m.mixinConfigs(), m.packages(), m.nested(), m.problem()));
            }
        }
        mods.addAll(installed);

        List<Snapshot.Pack> packs = new ArrayList<>();
        for (Snapshot.Pack p : s.packs()) {
            boolean on = enabledOverride.getOrDefault(p.file(), p.enabled());
            if (removed.contains(p.file())) continue;
            // A pack switched off no longer counts as broken. Switching a pack on keeps its broken
            // flag.
            packs.add(new Snapshot.Pack(p.file(), on, on && p.broken(), p.name()));
        }
        return new Snapshot(s.instance(), mods, packs, s.shaders(), api, ram, s.javaMajor(), loader, s.modAssets());
    }
}
