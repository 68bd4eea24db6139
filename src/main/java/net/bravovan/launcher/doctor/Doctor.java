/*
 * Diagnoses a game instance by merging rule checks on a Snapshot with crash analysis, and keeps
 * per-instance memory of fixes tried, false alarms and the last working state. check and
 * afterCrash build issue lists and hand them to assemble, which drops false alarms, keeps one
 * issue per id, moves already-tried fixes aside and decides whether a crash counts as unsolved.
 * planAll and apply turn the diagnosis into fix runs and record each fix's result under a problem
 * key. onGameExit records a failure on a non-zero exit; after a later clean run it diffs the saved
 * pre-failure state against the current one and submits that change as a learned rule.
 * playingAnyway, apply and onGameExit each load DoctorMemory by instance id and save it before
 * returning.
 */
package net.bravovan.launcher.doctor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.GraphicsApi;
import net.bravovan.launcher.launch.MemoryPlanner;
import net.bravovan.launcher.ui.CrashReportDialog;

public final class Doctor {

    private static final Gson GSON = new Gson();

    /**
     * Once DoctorMemory.failures reports this many failures for a crash signature, assemble marks
     * the diagnosis unsolved even if a fixable issue exists.
     */
    private static final int GIVE_UP_AFTER = 2;

    private Doctor() {}

    /**
     * Runs without a crash signature, so every problem key becomes "issue:<id>" and the result is
     * never marked unsolved.
     */
    public static Diagnosis check(Instance inst) {
        Snapshot s = Snapshot.take(inst);
        DoctorMemory.Data mem = DoctorMemory.load(inst.id());
        return assemble(s, mem, ClashResolver.resolve(s, Rules.check(s)), null, null, List.of());
    }

    /**
     * Exit code 0 means the sudden-exit fallback below can never be added through this overload.
     */
    public static Diagnosis afterCrash(Instance inst, String crash, String log) {
        return afterCrash(inst, crash, log, 0);
    }

    public static Diagnosis afterCrash(Instance inst, String crash, String log, int exitCode) {
        Snapshot s = Snapshot.take(inst);
        DoctorMemory.Data mem = DoctorMemory.load(inst.id());
        CrashAnalyzer.Result ca = CrashAnalyzer.analyze(s, crash, log);
        // The crash report is preferred; the log is used only when there is no crash report.
        String trace = crash != null ? crash : log;

        // Issues from learned rules are placed ahead of the analyzer's own, which matters because
        // assemble keeps the first issue seen for each id.
        List<Diagnosis.Issue> crashIssues = new ArrayList<>(LearnedRules.match(s, ca.signature(), trace));
        crashIssues.addAll(ca.issues());

        // The generic sudden-exit issue is added only when nothing else matched, the exit code is
        // non-zero, and the errors-only view of the trace names no word ending in Exception or
        // Error; for example, exit code 1 with a NullPointerException in the errors gets no
        // sudden-exit issue.
        if (crashIssues.isEmpty() && exitCode != 0 && (trace == null
                || !CrashAnalyzer.errorsOnly(trace).matches("(?s).*\\b\\w+(Exception|Error)\\b.*"))) {
            crashIssues.add(suddenExit(s, exitCode));
        }

        // sudden-exit alone is a fallback, so the since-last-good guess may still be added beside
        // it; with any other issue found it is skipped.
        boolean onlyUnwritten = crashIssues.size() == 1
                && "sudden-exit".equals(crashIssues.get(0).id());
        // Needs a crash signature; sinceLastGood returns null when there is no recorded good state
        // or no newly enabled mods.
        if ((crashIssues.isEmpty() || onlyUnwritten) && ca.signature() != null) {
            Diagnosis.Issue since = sinceLastGood(s, mem);
            if (since != null) {
                crashIssues.add(since);
            }
        }
        // Static and crash issues go through ClashResolver separately, and assemble gives the
        // crash list priority.
        return assemble(s, mem, ClashResolver.resolve(s, Rules.check(s)), ca.signature(), ca.summary(), ClashResolver.resolve(s, crashIssues));
    }

    private static Diagnosis assemble(Snapshot s, DoctorMemory.Data mem, List<Diagnosis.Issue> staticIssues,
                                      String crashSig, String crashSummary, List<Diagnosis.Issue> crashIssues) {
        // False alarms hide only static issues; crash issues are shown even if the user played
        // past them before.
        if (mem.falseAlarms != null && !mem.falseAlarms.isEmpty()) {
            staticIssues = staticIssues.stream()
                    .filter(i -> !mem.falseAlarms.contains(i.id()))
                    .toList();
        }
        // With putIfAbsent the first issue per id wins, and crash issues are inserted first, so a
        // crash issue shadows a static issue with the same id; the stable sort then orders by
        // severity ordinal, keeping insertion order among equal severities.
        Map<String, Diagnosis.Issue> byId = new LinkedHashMap<>();
        for (Diagnosis.Issue i : crashIssues) {
            // Crash issues are keyed by the crash signature unless isStatic says otherwise, so
            // fixes that failed for this crash are moved to the dead list.
            byId.putIfAbsent(i.id(), filterTried(i, DoctorMemory.failedFixes(mem, problemKey(i, crashSig))));
        }
        for (Diagnosis.Issue i : staticIssues) {
            byId.putIfAbsent(i.id(), filterTried(i, DoctorMemory.failedFixes(mem, problemKey(i, null))));
        }
        List<Diagnosis.Issue> issues = new ArrayList<>(byId.values());
        issues.sort(Comparator.comparingInt(i -> i.severity().ordinal()));

        boolean unsolved = false;
        if (crashSig != null) {
            // With no crash issues any fixable CRASH-severity issue counts; otherwise only a
            // fixable issue whose id matches a crash issue shows the crash has a usable fix.
            boolean fixLearnable = crashIssues.isEmpty()
                    ? issues.stream().anyMatch(i -> i.severity() == Diagnosis.Severity.CRASH && i.fixable())
                    : issues.stream().anyMatch(i -> crashIssues.stream().anyMatch(c -> c.id().equals(i.id())) && i.fixable());
            // Unsolved when no usable fix exists, when this signature has failed GIVE_UP_AFTER
            // times, or when a "culprit-velo" issue is present.
            unsolved = !fixLearnable
                    || DoctorMemory.failures(mem, crashSig) >= GIVE_UP_AFTER
                    || issues.stream().anyMatch(i -> i.id().equals("culprit-velo"));
        }
        return new Diagnosis(issues, crashSig, crashSummary, unsolved);
    }

    /**
     * For example, issue "oom" under signature S is keyed S, while an issue whose id is not in
     * isStatic's list is keyed "issue:<id>" whether or not there is a signature.
     */
    private static String problemKey(Diagnosis.Issue issue, String crashSig) {
        return crashSig == null || isStatic(issue) ? "issue:" + issue.id() : crashSig;
    }

    /**
     * Ids listed here come from the crash itself and return false; any other id is treated as
     * static. A new crash-derived id must be added here, otherwise its fixes are tracked under
     * "issue:<id>" and apply judges them by whether the issue still shows up.
     */
    private static boolean isStatic(Diagnosis.Issue issue) {
        String id = issue.id();
        return !(id.startsWith("culprit") || id.startsWith("learned:") || id.startsWith("missing-")
                || id.equals("oom") || id.equals("vulkan-crash") || id.equals("opengl-driver")
                || id.equals("shader-crash") || id.equals("packs-crash") || id.equals("since-last-good")
                || id.equals("sudden-exit") || id.equals("gpu-driver-crash") || id.equals("native-oom")
                || id.equals("fabric-cache") || id.equals("mod-file-gone") || id.equals("particle-mod")
                || id.equals("loose-libraries") || id.startsWith("tweaker-namespace:")
                || id.equals("heap-reserve") || id.equals("rrls-vulkan") || id.equals("oom-zgc")
                || id.equals("mixinextras-loader") || id.equals("narrator-crash") || id.equals("inotify-limit")
                || id.equals("app-control-blocked") || id.equals("invalid-pipeline") || id.equals("essential-files"));
    }

    /**
     * Splits fixes by key into fresh and already-tried lists, keeping their order; returns the
     * issue unchanged when nothing was tried.
     */
    private static Diagnosis.Issue filterTried(Diagnosis.Issue issue, java.util.Set<String> tried) {
        if (tried.isEmpty()) return issue;
        List<Diagnosis.Fix> fresh = new ArrayList<>();
        List<Diagnosis.Fix> dead = new ArrayList<>();
        for (Diagnosis.Fix f : issue.fixes()) {
            (tried.contains(f.key()) ? dead : fresh).add(f);
        }
        return new Diagnosis.Issue(issue.id(), issue.severity(), issue.title(), issue.detail(), fresh, dead);
    }

    /**
     * Replaces the stored list with the CRASH-severity ids the user ignored; after a clean run
     * long enough to count, onGameExit turns them into false alarms.
     */
    public static void playingAnyway(Instance inst, Diagnosis d) {
        DoctorMemory.Data mem = DoctorMemory.load(inst.id());
        if (mem.playedAnyway == null) mem.playedAnyway = new ArrayList<>();
        mem.playedAnyway.clear();
        d.issues().stream().filter(i -> i.severity() == Diagnosis.Severity.CRASH)
                .forEach(i -> mem.playedAnyway.add(i.id()));
        DoctorMemory.save(inst.id(), mem);
    }

    public record Chosen(Diagnosis.Issue issue, Diagnosis.Fix fix) {}

    /**
     * Only fixable issues go to the Planner, with an empty set as its third argument. Each planned
     * fix is credited to the first issue that offers a fix with the same key.
     */
    public static List<Chosen> planAll(Instance inst, Diagnosis d) {
        Snapshot s = Snapshot.take(inst);
        List<Diagnosis.Issue> issues = d.issues().stream().filter(Diagnosis.Issue::fixable).toList();
        Planner.Plan plan = Planner.plan(s, issues, Set.of());
        List<Chosen> out = new ArrayList<>();
        for (Diagnosis.Fix fix : plan.fixes()) {
            // A planned fix that no issue offers gets an issue of its own with id
            // "follow-up:<key>" and CRASH severity, so every Chosen has an owner.
            Diagnosis.Issue owner = issues.stream()
                    .filter(i -> i.fixes().stream().anyMatch(f -> f.key().equals(fix.key())))
                    .findFirst()
                    .orElse(new Diagnosis.Issue("follow-up:" + fix.key(), Diagnosis.Severity.CRASH,
                            fix.label(), "", List.of(fix), List.of()));
            out.add(new Chosen(owner, fix));
        }
        return out;
    }

    public record Outcome(List<Diagnosis.Fix> applied, List<String> failures, Diagnosis after) {}

    public static Outcome apply(Instance inst, Diagnosis before, List<Chosen> chosen,
                                BiConsumer<String, Double> progress) {
        FixRunner.Result r = FixRunner.run(inst, chosen.stream().map(Chosen::fix).toList(), progress);
        // The instance is reloaded from the store so settings changed by the fixes are seen; if it
        // is no longer listed, the passed instance is used.
        Instance fresh = InstanceStore.loadAll().stream()
                .filter(i -> i.id().equals(inst.id())).findFirst().orElse(inst);
        DoctorMemory.Data mem = DoctorMemory.load(inst.id());
        // This check runs before memory is updated and serves only to see which static issues
        // remain; the check in the return runs after the save and so reflects the newly tried
        // fixes.
        Diagnosis after = check(fresh);

        for (Chosen c : chosen) {
            String pkey = problemKey(c.issue(), before.crashSignature());
            // A fix that the runner did not apply is still recorded, and its problem is settled as
            // failed at once.
            if (!r.applied().contains(c.fix())) {
                DoctorMemory.recordApplied(mem, pkey, c.fix());
                DoctorMemory.settle(mem, pkey, "failed");
                continue;
            }
            DoctorMemory.recordApplied(mem, pkey, c.fix());
            // Only "issue:" keys are judged here, by whether the same issue id still appears; keys
            // that are crash signatures are not settled here, and onGameExit settles them by
            // signature after the next run.
            if (pkey.startsWith("issue:")) {
                boolean stillThere = after.issues().stream()
                        .anyMatch(i -> i.id().equals(c.issue().id()));
                DoctorMemory.settle(mem, pkey, stillThere ? "failed" : "helped");
            }
        }
        DoctorMemory.save(inst.id(), mem);
        return new Outcome(r.applied(), r.failures(), check(fresh));
    }

    public static void onGameExit(Instance inst, int exitCode, long ranMillis,
                                  boolean stoppedByUser, String crash, String log) {
        // A game closed by the user says nothing about its health, so memory is left untouched.
        if (stoppedByUser) return;
        Snapshot s = Snapshot.take(inst);
        DoctorMemory.Data mem = DoctorMemory.load(inst.id());

        if (exitCode == 0) {
            // A clean exit under 30 seconds is ignored entirely and nothing is saved.
            if (ranMillis < 30_000) return;

            DoctorMemory.Failure prev = mem.lastFailure;
            if (prev != null) {
                // If an attempt for the previous failure is still "pending", the recovery is
                // credited to the doctor's fix and nothing is learned; otherwise the user's own
                // changes since the failure are diffed.
                boolean doctorFixed = mem.attempts.stream()
                        .anyMatch(a -> a.problem.equals(prev.signature) && "pending".equals(a.outcome));
                if (!doctorFixed && prev.before != null) {
                    JsonArray fix = diff(prev.before, DoctorMemory.state(s));
                    if (!fix.isEmpty()) {
                        JsonObject learned = new JsonObject();
                        learned.addProperty("signature", prev.signature);
                        learned.addProperty("summary", prev.summary);
                        learned.addProperty("minecraft", inst.mcVersion());
                        learned.addProperty("excerpt", prev.excerpt);
                        learned.add("diff", fix);
                        JsonArray tried = new JsonArray();
                        mem.attempts.stream().filter(a -> a.problem.equals(prev.signature))
                                .forEach(a -> tried.add(a.label + " (" + a.outcome + ")"));
                        learned.add("tried", tried);
                        mem.lastLearned = learned;
                        LearnedRules.submit(learned);
                    }
                }
            }

            // The clean run becomes the new last good state and clears the pending failure, so the
            // next crash can compare against it in sinceLastGood.
            DoctorMemory.settle(mem, null, "helped");
            mem.lastFailure = null;
            mem.lastGood = DoctorMemory.state(s);

            // Issues the user chose to play past did not stop this clean run, so they become false
            // alarms that assemble hides from later static checks.
            if (mem.playedAnyway != null && !mem.playedAnyway.isEmpty()) {
                if (mem.falseAlarms == null) mem.falseAlarms = new java.util.LinkedHashSet<>();
                mem.falseAlarms.addAll(mem.playedAnyway);
                mem.playedAnyway.clear();
            }
        } else {
            String trace = crash != null ? crash : log;
            // Without any trace the signature falls back to the exit code, for example "exit:1".
            String sig = trace == null ? "exit:" + exitCode : CrashAnalyzer.signature(trace);
            DoctorMemory.settle(mem, sig, "failed");
            DoctorMemory.settle(mem, null, "helped");
            if (mem.playedAnyway != null) mem.playedAnyway.clear();

            DoctorMemory.Failure f = new DoctorMemory.Failure();
            f.signature = sig;
            f.summary = CrashReportDialog.causeOf(crash, log);
            f.before = DoctorMemory.state(s);
            // The state before the failure and at most 6000 characters of the trace are kept for
            // learning after a later clean run.
            f.excerpt = trace == null ? null : trace.substring(0, Math.min(trace.length(), 6000));
            mem.lastFailure = f;
        }
        DoctorMemory.save(inst.id(), mem);
    }

    /**
     * Lists the diagnosis findings as "SEVERITY: title" and up to the last 20 attempts; with 25
     * attempts the first 5 are skipped.
     */
    public static com.google.gson.JsonObject reportData(Instance inst, Diagnosis d) {
        DoctorMemory.Data mem = DoctorMemory.load(inst.id());
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        if (d != null) {
            out.addProperty("signature", d.crashSignature());
            JsonArray found = new JsonArray();
            d.issues().forEach(i -> found.add(i.severity() + ": " + i.title()));
            out.add("found", found);
        }
        JsonArray attempts = new JsonArray();
        mem.attempts.stream().skip(Math.max(0, mem.attempts.size() - 20))
                .forEach(a -> attempts.add(a.label + " -> " + a.outcome + " (" + a.problem + ")"));
        out.add("attempts", attempts);
        if (mem.lastLearned != null) out.add("learned", mem.lastLearned);
        return out;
    }

    /**
     * Builds the fallback issue for a non-zero exit with no recognised error. Fixes inserted at
     * index 0 move ahead of earlier ones, so the final order is Ixeris, render distance, graphics
     * API, automatic memory, with only the ones whose conditions hold present.
     */
    private static Diagnosis.Issue suddenExit(Snapshot s, int exitCode) {
        List<Diagnosis.Fix> fixes = new ArrayList<>();

        if (GraphicsApi.supported(s.instance().mcVersion())) {
            // Any current value other than "opengl", null included, suggests OpenGL.
            String other = "opengl".equals(s.graphicsApi()) ? "vulkan" : "opengl";
            fixes.add(new Diagnosis.Fix("Switch to " + (other.equals("opengl") ? "OpenGL" : "Vulkan"),
                    "The other graphics API often avoids a driver problem",
                    List.of(new Diagnosis.Action.SetGraphicsApi(other))));
        }

        long sysMb = MemoryPlanner.totalSystemMb();
        int rd = MemoryPlanner.readRenderDistance(net.bravovan.launcher.instance.InstancePaths.gameDir(s.instance().id()));
        // exit code Windows uses when it ends a process that stopped responding
        boolean hang = exitCode == 0xCFFFFFFF;
        // A total of zero or less is treated as unknown rather than low. For example, 8192 MB is
        // low, so the safe distance is 8, and a render distance of 12 gets a fix lowering it to 8.
        boolean lowRam = sysMb > 0 && sysMb < 10_000;
        int safe = lowRam ? 8 : 12;
        if (rd > safe && (hang || lowRam)) {
            fixes.add(0, new Diagnosis.Fix("Lower the render distance to " + safe,
                    "From " + rd + " chunks - far less memory and work",
                    List.of(new Diagnosis.Action.LowerRenderDistance(safe))));
        }

        if (hang) {
            for (ModScanner.ModInfo m : s.enabledMods()) {
                if ("ixeris".equals(m.id())) {
                    fixes.add(0, new Diagnosis.Fix("Turn Ixeris off",
                            "It can freeze the window while the game starts",
                            List.of(new Diagnosis.Action.Disable(m.file(), m.displayName()))));
                    break;
                }
            }
        }

        // Offered only when a fixed maximum is set; SetMemory(0) stands for automatic, matching
        // diff, which writes a null maximum as "0".
        if (s.ramMaxMb() != null && (hang || lowRam)) {
            fixes.add(new Diagnosis.Fix("Use automatic memory",
                    "A fixed amount can be too much or too little for your PC",
                    List.of(new Diagnosis.Action.SetMemory(0))));
        }

        String body;
        if (hang) {
            // Math.round(8192 / 1024.0) gives 8, so an 8192 MB machine is reported as 8 GB.
            body = "Windows closed it because it stopped responding (exit code " + exitCode + ")."
                    + (lowRam
                        ? " Your PC has " + Math.round(sysMb / 1024.0) + " GB of RAM, which runs full quickly"
                            + " - close the browser and other programs while playing."
                        : " That's usually a full memory or the graphics driver.");
        } else if (exitCode == 0xC0000409) {
            body = "A program part inside the game stopped it on purpose (exit code " + exitCode
                    + ", 0xC0000409). Almost always the graphics driver or an overlay"
                    + " (Discord, MSI Afterburner / RivaTuner, Overwolf) - update the driver"
                    + " from the NVIDIA / AMD / Intel website and turn overlays off.";
        } else if (exitCode == 0xC0000005) {
            body = "Something inside the game read memory it wasn't allowed to (exit code " + exitCode
                    + ", 0xC0000005) - nearly always the graphics driver."
                    + " Update it from the NVIDIA / AMD / Intel website.";
        } else {
            body = "No crash report (exit code " + exitCode
                    + "). That's almost always the graphics driver or memory - update the graphics"
                    + " driver (NVIDIA / AMD / Intel website); lowering the render distance helps too.";
        }
        return new Diagnosis.Issue("sudden-exit", Diagnosis.Severity.CRASH,
                "Minecraft closed without an error", body, fixes, List.of());
    }

    /**
     * Finds mods enabled now that were absent or disabled in the last good state, matched by file
     * name only, so an updated file under a new name counts as new. Files with the three listed
     * prefixes are never suggested.
     */
    private static Diagnosis.Issue sinceLastGood(Snapshot s, DoctorMemory.Data mem) {
        if (mem.lastGood == null) return null;
        Map<String, Boolean> was = new HashMap<>();
        for (Map<String, Object> m : mem.lastGood.mods) {
            was.put(String.valueOf(m.get("file")), Boolean.TRUE.equals(m.get("enabled")));
        }
        List<Diagnosis.Action> off = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ModScanner.ModInfo m : s.enabledMods()) {
            String file = m.file().getFileName().toString();
            if (Boolean.TRUE.equals(was.get(file))
                    || file.startsWith("velo-client-") || file.startsWith("fabric-api-") || file.startsWith("velo-addons-")) {
                continue;
            }
            off.add(new Diagnosis.Action.Disable(m.file(), m.displayName()));
            names.add(m.displayName());
        }
        if (off.isEmpty()) return null;
        // One mod is named in the title, otherwise the count is shown; the detail names at most
        // four, so six new mods read as four names followed by "and more".
        return new Diagnosis.Issue("since-last-good", Diagnosis.Severity.CRASH,
                "It crashed after you added " + (names.size() == 1 ? names.get(0) : names.size() + " mods"),
                "We couldn't pin it on one mod, but it worked before " + String.join(", ", names.subList(0, Math.min(4, names.size())))
                        + (names.size() > 4 ? " and more" : "") + " came in.",
                List.of(new Diagnosis.Fix("Turn " + (names.size() == 1 ? names.get(0) : "those " + names.size() + " mods") + " off",
                        "Turn them back on one by one to find the bad one", off)),
                List.of());
    }

    /**
     * Compares two states by mod file name. A vanished file whose id reappears afterwards is an
     * "update" noted as "old -> new"; otherwise it is a "remove", but only if it had been enabled.
     * A new file is an "install" only when enabled and its id was not present before, so an
     * update's new file is not reported twice.
     */
    static JsonArray diff(DoctorMemory.State before, DoctorMemory.State after) {
        JsonArray out = new JsonArray();
        Map<String, Map<String, Object>> a = byFile(before.mods);
        Map<String, Map<String, Object>> b = byFile(after.mods);
        Map<String, Map<String, Object>> aById = byId(before.mods);
        for (var e : a.entrySet()) {
            Map<String, Object> was = e.getValue();
            Map<String, Object> now = b.get(e.getKey());
            boolean wasOn = Boolean.TRUE.equals(was.get("enabled"));
            if (now == null) {
                Map<String, Object> replacement = byId(after.mods).get(String.valueOf(was.get("id")));
                if (replacement != null && was.get("id") != null) {
                    out.add(op("update", was, Objects.toString(was.get("version")) + " -> " + replacement.get("version")));
                } else if (wasOn) out.add(op("remove", was, null));
                continue;
            }
            if (wasOn && !Boolean.TRUE.equals(now.get("enabled"))) out.add(op("disable", was, null));
            else if (!wasOn && Boolean.TRUE.equals(now.get("enabled"))) out.add(op("enable", was, null));
        }
        for (var e : b.entrySet()) {
            Map<String, Object> now = e.getValue();
            if (!a.containsKey(e.getKey())
                    && (now.get("id") == null || !aById.containsKey(String.valueOf(now.get("id"))))
                    && Boolean.TRUE.equals(now.get("enabled"))) {
                out.add(op("install", now, null));
            }
        }
        // A graphics change is reported only when the new value is set; a memory change to null is
        // written as "0".
        if (!Objects.equals(before.graphics, after.graphics) && after.graphics != null) {
            JsonObject g = new JsonObject();
            g.addProperty("op", "graphics");
            g.addProperty("value", after.graphics);
            out.add(g);
        }
        if (!Objects.equals(before.ramMaxMb, after.ramMaxMb)) {
            JsonObject m = new JsonObject();
            m.addProperty("op", "memory");
            m.addProperty("value", after.ramMaxMb == null ? "0" : String.valueOf(after.ramMaxMb));
            out.add(m);
        }
        return out;
    }

    /**
     * "name" is always written; a missing name comes out as the text "null" through
     * String.valueOf.
     */
    private static JsonObject op(String op, Map<String, Object> mod, String note) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        if (mod.get("id") != null) o.addProperty("mod", String.valueOf(mod.get("id")));
        o.addProperty("name", String.valueOf(mod.get("name")));
        if (mod.get("project") != null) o.addProperty("project", String.valueOf(mod.get("project")));
        if (note != null) o.addProperty("note", note);
        return o;
    }

    /**
     * Later entries with the same file name replace earlier ones; a null list gives an empty map.
     */
    private static Map<String, Map<String, Object>> byFile(List<Map<String, Object>> mods) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (mods != null) for (var m : mods) out.put(String.valueOf(m.get("file")), m);
        return out;
    }

    /**
     * Mods without an id are left out, so they can never be matched as updates.
     */
    private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> mods) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (mods != null) for (var m : mods) if (m.get("id") != null) out.put(String.valueOf(m.get("id")), m);
        return out;
    }

    /**
     * Collects the mod files touched by Disable, Enable, Remove and Update actions; other action
     * types contribute no path.
     */
    public static List<Path> files(Diagnosis.Fix fix) {
        List<Path> out = new ArrayList<>();
        for (Diagnosis.Action a : fix.actions()) {
            switch (a) {
                case Diagnosis.Action.Disable d -> out.add(d.file());
                case Diagnosis.Action.Enable e -> out.add(e.file());
                case Diagnosis.Action.Remove r -> out.add(r.file());
                case Diagnosis.Action.Update u -> out.add(u.file());
                default -> {}
            }
        }
        return out;
    }

    /**
     * Serialises with the single shared Gson instance.
     */
    static String json(Object o) { return GSON.toJson(o); }
}
