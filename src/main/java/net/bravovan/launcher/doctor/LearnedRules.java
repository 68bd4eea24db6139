/*
 * Holds one process-wide array of crowd-approved crash rules, read lazily from memory, then from
 * an on-disk JSON cache, and refreshed from the backend on a virtual thread at most once per
 * six-hour window. match tests every rule against a crash, first by exact signature and then by a
 * regex search of the crash text. It turns a hit rule's published actions into local actions
 * through toAction, and drops any rule whose actions don't apply to this instance. submit posts
 * candidate fixes off-thread with the session's bearer token. The two volatile statics are shared
 * between callers and the background refresh.
 */
package net.bravovan.launcher.doctor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.social.LauncherSocial;

/**
 * The crowd-learned rule runtime.
 *
 * Approved rules are fetched from the backend, cached on disk and matched
 * against a crash by signature or pattern. Candidate fixes are posted back to
 * the backend for review.
 */
final class LearnedRules {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the minimum gap between backend fetches.
     */
    private static final long REFRESH_MS = 6 * 60 * 60 * 1000L;
    /**
     * Volatile so an array swapped in by the background refresh is seen by later readers; null
     * means nothing has been loaded yet.
     */
    private static volatile JsonArray rules;
    /**
     * Epoch millis of the last fetch attempt or of the cache file's modification; 0 makes the next
     * rules() call start a refresh.
     */
    private static volatile long fetchedAt;

    private LearnedRules() {}

    private static Path cacheFile() {
        return VeloPaths.root().resolve("cache").resolve("doctor-rules.json");
    }

    /** Load (memory → disk) and refresh in the background. Never blocks on the net. */
    static JsonArray rules() {
        // Read the volatile once so this call works on, and returns, one consistent array even if
        // a refresh replaces it meanwhile.
        JsonArray now = rules;
        if (now == null) {
            try {
                Path file = cacheFile();
                now = Files.exists(file)
                        ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()
                        : new JsonArray();
                // Using the cache file's mtime as the fetch time means a recent cache doesn't
                // trigger a fetch at startup.
                fetchedAt = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0;
            } catch (Exception e) {
                // An unreadable or non-array cache yields an empty rule set rather than an error;
                // fetchedAt keeps its old value.
                now = new JsonArray();
            }
            rules = now;
        }
        if (System.currentTimeMillis() - fetchedAt > REFRESH_MS) {
            // Stamped before the thread starts, so calls inside the window don't start more
            // refreshes, and a failed fetch is not retried for another six hours.
            fetchedAt = System.currentTimeMillis();
            Thread.ofVirtual().start(LearnedRules::refresh);
        }
        // This is the array as it was before any refresh; new rules show up on a later call.
        return now;
    }

    /** Fetch the approved-rule set from the backend and cache it. */
    static void refresh() {
        String base = LauncherSocial.baseUrl();
        // Without a backend URL nothing is fetched and the cached rules stay in use.
        if (base == null) return;
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v1/doctor/rules"))
                    .timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // A non-200 reply leaves memory and disk unchanged; a body without an object holding a
            // "rules" array throws, and the exception is logged below.
            if (r.statusCode() == 200) {
                JsonArray fresh = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("rules");
                // Memory is updated before the disk write, so a failed write still leaves the new
                // rules in use for this run.
                rules = fresh;
                Files.createDirectories(cacheFile().getParent());
                Files.writeString(cacheFile(), fresh.toString(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LauncherLog.info("Doctor rules: " + e);
        }
    }

    /** Run every approved rule against this instance, signature first, regex second. */
    static java.util.List<Diagnosis.Issue> match(Snapshot s, String signature, String text) {
        java.util.List<Diagnosis.Issue> out = new java.util.ArrayList<>();
        if (text == null && signature == null) return out;
        for (JsonElement element : rules()) {
            JsonObject rule = element.getAsJsonObject();
            // A rule without a signature gives null from str, which never equals a non-null
            // signature.
            boolean hit = signature != null && signature.equals(str(rule, "signature"));
            String pattern = str(rule, "pattern");
            if (!hit && pattern != null && !pattern.isBlank() && text != null) {
                // find() succeeds on a match anywhere in the text, not only on the whole text;
                // each pattern is compiled again on every call.
                try { hit = java.util.regex.Pattern.compile(pattern).matcher(text).find(); }
                catch (RuntimeException ex) { /* a bad crowd pattern must not break the eval */ }
            }
            if (!hit) continue;
            List<Diagnosis.Action> actions = new java.util.ArrayList<>();
            for (JsonElement actionJson : rule.has("actions") ? rule.getAsJsonArray("actions") : new JsonArray()) {
                Diagnosis.Action action = toAction(s, actionJson.getAsJsonObject());
                if (action != null) actions.add(action);
            }
            // A rule that hits but has no action applicable here produces no issue.
            if (actions.isEmpty()) continue;
            String title = str(rule, "title");
            out.add(new Diagnosis.Issue("learned:" + str(rule, "id"), Diagnosis.Severity.CRASH,
                    title != null ? title : "A known crash",
                    str(rule, "detail") != null ? str(rule, "detail")
                            : "Other players had this crash - this is what fixed it for them.",
                    List.of(new Diagnosis.Fix(str(rule, "fixLabel") != null ? str(rule, "fixLabel")
                            : "Apply the known fix", "Approved by the Velo team", actions)), List.of()));
        }
        return out;
    }

    /** Map one published action onto a local {@link Diagnosis.Action}, resolving
     *  the mod against this instance's own files — a fix for a mod that isn't
     *  here does nothing, instead of breaking something. */
    private static Diagnosis.Action toAction(Snapshot s, JsonObject json) {
        String op = str(json, "op");
        String mod = str(json, "mod");
        // The display name falls back to the mod id; only the install case uses it.
        String name = str(json, "name") != null ? str(json, "name") : mod;
        if (op == null) return null;
        switch (op) {
            case "disable", "remove", "update" -> {
                // Only a mod that is enabled in this snapshot under that id can be disabled,
                // removed or updated.
                ModScanner.ModInfo found = mod == null ? null : s.enabledById(mod);
                if (found == null) return null;
                return op.equals("disable")
                        ? new Diagnosis.Action.Disable(found.file(), found.displayName())
                        : op.equals("remove")
                        ? new Diagnosis.Action.Remove(found.file(), found.displayName())
                        : new Diagnosis.Action.Update(found.file(), found.displayName(), mod, true);
            }
            case "enable" -> {
                List<ModScanner.ModInfo> off = mod == null ? List.of() : s.disabledProviders(mod);
                // Of several disabled providers, the first one returned is enabled.
                return off.isEmpty() ? null : new Diagnosis.Action.Enable(off.get(0).file(), off.get(0).displayName());
            }
            case "install" -> {
                String project = str(json, "project") != null ? str(json, "project") : mod;
                // && binds tighter than ||, so this is null when there is no project, or when the
                // mod id is already enabled here, e.g. mod "sodium" that is present and on.
                return project == null || mod != null && s.enabledById(mod) != null ? null
                        : new Diagnosis.Action.Install(project, name, mod != null ? mod : project);
            }
            case "graphics" -> {
                return str(json, "value") == null ? null
                        : new Diagnosis.Action.SetGraphicsApi(str(json, "value"));
            }
            case "memory" -> {
                // A missing value makes parseInt throw NumberFormatException, which is caught
                // here.
                try { return new Diagnosis.Action.SetMemory(Integer.parseInt(str(json, "value"))); }
                catch (RuntimeException e) { return null; }
            }
            case "loader" -> {
                return str(json, "value") == null ? null
                        : new Diagnosis.Action.SetLoader(str(json, "value"));
            }
            case "option" -> {
                String v = str(json, "value");
                int eq = v == null ? -1 : v.indexOf('=');
                // "renderDistance=8" gives key renderDistance and value 8; "=8" has eq 0 and is
                // rejected, as is any key with characters outside letters, digits, underscore and
                // dot.
                return eq <= 0 || !v.substring(0, eq).matches("[A-Za-z0-9_.]+") ? null
                        : new Diagnosis.Action.SetOption(v.substring(0, eq), v.substring(eq + 1));
            }
            case "shaders-off" -> { return new Diagnosis.Action.DisableShaders(); }
            case "render-distance" -> {
                // Clamped to at least 2, so a published value of 1 becomes 2.
                try { return new Diagnosis.Action.LowerRenderDistance(Math.max(2, Integer.parseInt(str(json, "value")))); }
                catch (RuntimeException e) { return null; }
            }
            default -> { return null; }
        }
    }

    /** Submit a candidate fix to the backend for review, in the background;
     *  the client does no approval of its own. */
    static void submit(JsonObject candidate) {
        String base = LauncherSocial.baseUrl();
        String token = LauncherSocial.sessionToken();
        // Both a backend URL and a signed-in session token are needed, or the candidate is
        // silently not sent.
        if (base == null || token == null) return;
        Thread.ofVirtual().start(() -> {
            try {
                // The response body is discarded and its status is not checked; only a thrown
                // exception is logged.
                HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v1/doctor/learned"))
                        .timeout(Duration.ofSeconds(15))
                        .header("Authorization", "Bearer " + token)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(candidate.toString())).build(),
                        HttpResponse.BodyHandlers.discarding());
            } catch (Exception e) {
                LauncherLog.info("Doctor learned fix not sent: " + e);
            }
        });
    }

    private static String str(JsonObject json, String key) {
        // Objects and arrays give null; a JSON number comes back as its text, e.g. 4096 becomes
        // "4096", which the memory case then parses.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }
}
