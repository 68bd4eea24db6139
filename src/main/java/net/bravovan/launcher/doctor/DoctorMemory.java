package net.bravovan.launcher.doctor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bravovan.launcher.instance.InstancePaths;

/**
 * The Doctor's ledger for one instance ({@code doctor.json}): every applied fix with its outcome,
 * the state the instance was last good in, the last failure, and the "played anyway" picks.
 * It lets the doctor skip fixes that already failed for a problem.
 */
final class DoctorMemory {

    private DoctorMemory() {}

    static final class Attempt {
        String problem;
        String fixKey;
        String label;
        long at;
        String outcome = "pending";
    }

    static final class State {
        long at;
        String fingerprint;
        List<Map<String, Object>> mods = new ArrayList<>();
        String graphics;
        Integer ramMaxMb;
    }

    static final class Failure {
        String signature;
        String summary;
        State before;
        String excerpt;
        boolean reported;
    }

    static final class Data {
        List<Attempt> attempts = new ArrayList<>();
        State lastGood;
        Failure lastFailure;
        JsonObject lastLearned;
        List<String> playedAnyway = new ArrayList<>();   // problem ids the user wanted anyway
        Set<String> falseAlarms = new LinkedHashSet<>(); // problems the user said aren't problems
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path file(String instanceId) {
        return InstancePaths.dir(instanceId).resolve("doctor.json");
    }

    /**
     * Load and save are synchronized on the class, so within this process a load never runs
     * alongside a save.
     */
    static synchronized Data load(String instanceId) {
        try {
            Path path = file(instanceId);
            if (Files.exists(path)) {
                // A blank file parses to null and falls through to a fresh Data; any read or parse
                // error also ends in a fresh Data.
                Data data = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Data.class);
                if (data != null) {
                    // An explicit null for attempts is replaced so every caller can iterate it
                    // without checks.
                    if (data.attempts == null) data.attempts = new ArrayList<>();
                    return data;
                }
            }
        } catch (Exception ignored) {
            // a corrupt memory must never take the doctor down with it
        }
        return new Data();
    }

    static synchronized void save(String instanceId, Data data) {
        try {
            // Only the newest 200 attempts are kept, e.g. 230 become entries 30 to 229; the
            // sublist is copied so no view of the old list is stored.
            if (data.attempts.size() > 200) {
                data.attempts = new ArrayList<>(data.attempts.subList(data.attempts.size() - 200, data.attempts.size()));
            }
            Path file = file(instanceId);
            Files.createDirectories(file.getParent());
            // Writing a temp file and then moving it over the real one means an interrupted save
            // leaves the previous doctor.json whole.
            Path tmp = file.resolveSibling("doctor.json.tmp");
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            // saving is best effort
        }
    }

    /** Fix keys already tried for a problem that failed. */
    static Set<String> failedFixes(Data data, String problem) {
        Set<String> out = new HashSet<>();
        for (Attempt attempt : data.attempts) {
            // Only outcome "failed" counts; pending and other outcomes never block a fix. Stored
            // attempts must have a non-null problem.
            if (attempt.problem.equals(problem) && "failed".equals(attempt.outcome)) {
                out.add(attempt.fixKey);
            }
        }
        return out;
    }

    /** How often a fix for a problem already failed. */
    static long failures(Data data, String problem) {
        return data.attempts.stream()
                .filter(a -> a.problem.equals(problem) && "failed".equals(a.outcome)).count();
    }

    static void recordApplied(Data data, String problem, Diagnosis.Fix fix) {
        Attempt attempt = new Attempt();
        attempt.problem = problem;
        attempt.fixKey = fix.key();
        attempt.label = fix.label();
        attempt.at = System.currentTimeMillis();
        data.attempts.add(attempt);
    }

    /** Gives every pending attempt for the problem (or for all problems when it is null) the outcome. */
    static void settle(Data data, String problem, String outcome) {
        for (Attempt attempt : data.attempts) {
            // Only attempts still pending change, so a settled outcome is never overwritten.
            if ("pending".equals(attempt.outcome) && (problem == null || attempt.problem.equals(problem))) {
                attempt.outcome = outcome;
            }
        }
    }

    static boolean hasPending(Data data) {
        return data.attempts.stream().anyMatch(a -> "pending".equals(a.outcome));
    }

    static State state(Snapshot s) {
        State state = new State();
        state.at = System.currentTimeMillis();
        state.fingerprint = s.fingerprint();
        state.mods = s.modList();
        state.graphics = s.graphicsApi();
        state.ramMaxMb = s.ramMaxMb();
        return state;
    }
}
