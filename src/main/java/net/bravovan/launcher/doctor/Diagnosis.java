/*
 * Holds what the doctor finds as records. A Diagnosis carries its issues, a crash signature and
 * summary, and a report flag. Each Issue lists the fixes it can offer and the fixes already tried,
 * and each Fix is a list of Actions. Each Action in the sealed set gives a key() naming the move
 * and a target() naming what the move touches. Fix.key() joins its actions' keys, so two fixes
 * with the same actions match even when their labels differ.
 */
package net.bravovan.launcher.doctor;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The issues found, each carrying the fixes that can be offered for it.
 */
public record Diagnosis(
        List<Issue> issues,
        String crashSignature,
        String crashSummary,
        boolean needsReport) {

    /**
     * Only TIP changes behaviour here, since Issue.fixable() leaves it out.
     */
    public enum Severity {
        CRASH,
        PROBLEM,
        TIP
    }

    /** @param fixes remedies that can be offered for this issue.
     * @param tried  remedies already tried for it. */
    public record Issue(String id, Severity severity, String title, String detail,
                        List<Fix> fixes, List<Fix> tried) {
        /** Tips never count as fixable, even when they carry a remedy. */
        public boolean fixable() { return !fixes.isEmpty() && severity != Severity.TIP; }
    }

    public record Fix(String label, String detail, List<Action> actions) {
        /** Identifies the remedy by its actions, not by its wording. */
        public String key() {
            // Sorting makes the key ignore action order: Update "update:sodium" plus Disable
            // "disable:x.jar" gives "disable:x.jar+update:sodium" in either order, and a repeated
            // action appears twice.
            return actions.stream().map(Action::key).sorted().collect(Collectors.joining("+"));
        }
    }

    /** One mechanical step of a fix. */
    public sealed interface Action permits Action.Disable, Action.Enable, Action.Remove, Action.Install,
            Action.Update, Action.SetGraphicsApi, Action.SetMemory, Action.LowerRenderDistance,
            Action.SetOption, Action.SetLoader, Action.ClearFabricCache, Action.ClearEssentialCache,
            Action.UseG1, Action.DisableShaders {

        /** Identifies the move itself. */
        public String key();

        /** What the move touches. */
        public String target();

        // the file is what is acted on; the name is what the person is told
        public record Disable(Path file, String name) implements Action {
            /**
             * replace strips ".disabled" wherever it occurs, so "a.jar" and "a.jar.disabled" both
             * key as "disable:a.jar".
             */
            @Override public String key() { return "disable:" + file.getFileName().toString().replace(".disabled", ""); }
            @Override public String target() { return "file:" + file.getFileName().toString().replace(".disabled", ""); }
        }
        public record Enable(Path file, String name) implements Action {
            @Override public String key() { return "enable:" + file.getFileName().toString().replace(".disabled", ""); }
            @Override public String target() { return "file:" + file.getFileName().toString().replace(".disabled", ""); }
        }
        public record Remove(Path file, String name) implements Action {
            /**
             * The key keeps any ".disabled" suffix, so removing "a.jar" and removing
             * "a.jar.disabled" are different moves, while the target strips it and both touch
             * "file:a.jar".
             */
            @Override public String key() { return "remove:" + file.getFileName(); }
            @Override public String target() { return "file:" + file.getFileName().toString().replace(".disabled", ""); }
        }
        public record Install(String project, String name, String providesId,
                              String requirement) implements Action {
            /**
             * Leaves requirement null.
             */
            public Install(String project, String name, String providesId) { this(project, name, providesId, null); }
            @Override public String key() { return "install:" + project; }
            /**
             * The target uses providesId rather than project, so installs from two projects that
             * provide the same id touch the same target.
             */
            @Override public String target() { return "install:" + providesId; }
        }
        public record Update(Path file, String name, String modId, boolean orElseDisable,
                             String requirement) implements Action {
            /**
             * Leaves requirement null, which key() treats as a plain update.
             */
            public Update(Path file, String name, String modId, boolean orElseDisable) {
                this(file, name, modId, orElseDisable, null);
            }
            @Override public String key() {
                // an update pinned to an exact version id keys apart from a plain update
                return requirement != null && requirement.startsWith("id:")
                        ? "update:" + modId + ":" + requirement : "update:" + modId;
            }
            /**
             * Shares the "file:" form with Disable, Enable and Remove, so every file action on one
             * jar targets the same string.
             */
            @Override public String target() { return "file:" + file.getFileName().toString().replace(".disabled", ""); }
        }
        public record SetGraphicsApi(String value) implements Action {
            @Override public String key() { return "graphics:" + value; }
            @Override public String target() { return "graphics"; }
        }
        public record SetMemory(int maxMb) implements Action {
            /**
             * Different sizes key apart but share the target "memory"; LowerRenderDistance works
             * the same way.
             */
            @Override public String key() { return "memory:" + maxMb; }
            @Override public String target() { return "memory"; }
        }
        public record LowerRenderDistance(int max) implements Action {
            @Override public String key() { return "render-distance:" + max; }
            @Override public String target() { return "render-distance"; }
        }
        public record SetOption(String option, String value) implements Action {
            /**
             * The key includes the value, but the target names only the option, so two values for
             * one option collide on the target.
             */
            @Override public String key() { return "option:" + option + "=" + value; }
            @Override public String target() { return "option:" + option; }
        }
        public record SetLoader(String version) implements Action {
            @Override public String key() { return "loader:" + version; }
            @Override public String target() { return "loader"; }
        }
        /**
         * These records have no fields, so their key and target are constants and any two
         * instances match.
         */
        public record ClearFabricCache() implements Action {
            @Override public String key() { return "fabric-cache:clear"; }
            @Override public String target() { return "fabric-cache"; }
        }
        public record ClearEssentialCache() implements Action {
            @Override public String key() { return "essential-cache:clear"; }
            @Override public String target() { return "essential-cache"; }
        }
        public record UseG1() implements Action {
            @Override public String key() { return "gc:g1"; }
            @Override public String target() { return "gc"; }
        }
        public record DisableShaders() implements Action {
            @Override public String key() { return "shaders:off"; }
            @Override public String target() { return "shaders"; }
        }
    }
}
