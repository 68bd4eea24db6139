/*
 * Turns a crashed run into a dialog on the JavaFX thread. attach stores the owner window and the
 * relaunch callback in static fields, and show queues open, which builds the window from causeOf's
 * one-line cause, a DoctorPanel for the diagnosis and a bug-report button. The panel's host
 * callbacks close the dialog and relaunch after a full fix, send reports, and record which
 * diagnosis is on screen, so the separate report button sends that same one. causeOf tries fixed
 * phrases and patterns in a set order, then falls back to the last exception line and then the
 * report's Description line.
 */
package net.bravovan.launcher.ui;

import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import net.bravovan.launcher.doctor.Diagnosis;
import net.bravovan.launcher.doctor.Doctor;
import net.bravovan.launcher.instance.Instance;

/**
 * Shown after the game crashed: the cause in one line, the doctor's diagnosis with its fixes,
 * and a bug report. {@link #causeOf} holds the rules for that one line.
 */
public final class CrashReportDialog {

    /**
     * Matches a loader line naming a mod and the dependency it lacks. Group 2 holds the
     * dependency's quoted name when one is given; otherwise only the id in group 3 matches. For
     * "requires any version of fabric-api, which is missing!", group 2 is null and group 3 is
     * "fabric-api".
     */
    private static final Pattern MISSING = Pattern.compile(
            "- Mod '(.+?)' \\([a-z0-9_\\-]+\\) \\S+ requires .+? of (?:mod )?(?:'(.+?)' \\()?([a-z0-9_\\-]+)\\)?, which is missing!");
    private static final Pattern CLASH = Pattern.compile(
            "- Mod '(.+?)' \\([a-z0-9_\\-]+\\) \\S+ is incompatible with .+? of mod '(.+?)'");
    /**
     * Multiline, so each whole line is tested: an optional "Caused by: ", dotted package parts,
     * then a simple name ending in Exception, Error or Throwable (group 1), then an optional
     * message after the colon (group 2). "Caused by: java.io.IOException: disk full" gives
     * IOException and "disk full".
     */
    private static final Pattern EXCEPTION = Pattern.compile(
            "(?m)^(?:Caused by: )?(?:[\\w$]+\\.)*([\\w$]+(?:Exception|Error|Throwable))(?::\\s?(.*))?$");
    private static final Pattern DESCRIPTION = Pattern.compile("(?m)^Description: (.+)$");

    /**
     * Static, so one owner and one relaunch callback serve every crash dialog; both are read on
     * the FX thread when a dialog opens or acts.
     */
    private static Stage owner;
    private static BiConsumer<Instance, String> play;

    private CrashReportDialog() {}

    /** The window the dialog opens over, and how "Fix all & play" plays the profile again. */
    public static void attach(Stage stage, BiConsumer<Instance, String> launch) {
        owner = stage;
        play = launch;
    }

    /** Opens the dialog for a crashed run, on the FX thread; without {@link #attach} it does nothing. */
    public static void show(Instance instance, String crash, String log, int exitCode, Diagnosis diagnosis) {
        // Deferred with runLater so show can be called from any thread; the owner check also runs
        // on the FX thread, after the queued work.
        Platform.runLater(() -> {
            if (owner != null) open(instance, crash, log, exitCode, diagnosis);
        });
    }

    private static void open(Instance instance, String crash, String log, int exitCode, Diagnosis diagnosis) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(instance.name() + " crashed");
        DialogStyling.apply(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // Computed once and shared by the label and both report paths, so a report carries the
        // cause the player saw. When it is null, the label falls back to the exit code, e.g. "The
        // game closed with exit code 1."
        String cause = causeOf(crash, log);
        Label heading = new Label(instance.name() + " crashed");
        heading.getStyleClass().add("error-dialog-title");
        Label why = new Label(cause != null ? cause : "The game closed with exit code " + exitCode + ".");
        why.setId("crash-cause");
        why.setWrapText(true);

        // One-element array so the lambdas below can replace it. It starts as the diagnosis passed
        // in, and the panel's shown callback swaps in whatever the panel displays later, for
        // example after the supplier runs Doctor.afterCrash again. The Send button then reports
        // what is on screen.
        Diagnosis[] shown = {diagnosis};
        DoctorPanel panel = DoctorPanel.create(instance, DoctorPanel.Mode.CRASH, diagnosis,
                () -> Doctor.afterCrash(instance, crash, log, exitCode), new DoctorPanel.Host() {
                    @Override
                    public void fixed(boolean all) {
                        // "Fix all & play" plays again; a single fix leaves the rest on screen.
                        if (!all) return;
                        dialog.close();
                        // The dialog closes before the relaunch, so no dialog about the old run
                        // stays open over the new one.
                        play.accept(instance, null);
                    }

                    @Override
                    public void report(Diagnosis d) {
                        CrashReportDialog.report(instance, cause, exitCode, d);
                    }

                    @Override
                    public void shown(Diagnosis d) {
                        shown[0] = d;
                    }
                });
        Button send = new Button("Send a bug report");
        send.setGraphic(Icons.icon("bug", 14, Color.WHITE, 2.2));
        send.setOnAction(e -> report(instance, cause, exitCode, shown[0]));

        VBox content = new VBox(12, heading, why, panel.node(), send);
        content.setPrefWidth(620);
        dialog.getDialogPane().setContent(content);
        dialog.show();
    }

    /**
     * Sends area, exit code and, only when known, the cause as context, together with the doctor's
     * report data for the given diagnosis, to BugReportDialog over the same owner window.
     */
    private static void report(Instance instance, String cause, int exitCode, Diagnosis d) {
        JsonObject context = new JsonObject();
        context.addProperty("area", "game-crash");
        context.addProperty("exitCode", exitCode);
        if (cause != null) context.addProperty("cause", cause);
        BugReportDialog.show(owner, "The game crashed: " + instance.name(), context, Doctor.reportData(instance, d));
    }

    /**
     * What crashed the game, in one line: a known cause in plain words, else the root exception
     * with its message, else the report's description. Null when the texts say nothing.
     */
    public static String causeOf(String crashReport, String log) {
        try {
            // The crash report wins when both texts exist; the log is read only when no crash
            // report was given.
            String text = crashReport != null ? crashReport : log;
            if (text == null || text.isBlank()) return null;
            // Order matters: memory and JVM startup phrases are checked before the patterns and
            // the exception scan, or an OutOfMemoryError would come out as a raw exception name.
            if (text.contains("java.lang.OutOfMemoryError") || text.contains("There is insufficient memory for the Java Runtime")) {
                return "Minecraft ran out of memory";
            }
            if (text.contains("Could not reserve enough space for") || text.contains("Invalid maximum heap size")) {
                return "Java couldn't reserve the memory set for the game";
            }
            Matcher missing = MISSING.matcher(text);
            if (missing.find()) {
                return missing.group(1) + " needs " + (missing.group(2) != null ? missing.group(2) : missing.group(3))
                        + ", which isn't installed";
            }
            Matcher clash = CLASH.matcher(text);
            if (clash.find()) return clash.group(1) + " doesn't work with " + clash.group(2);
            if (text.contains("has been compiled by a more recent version of the Java Runtime")) {
                return "A mod needs a newer Java than this Minecraft runs on";
            }
            // The last "Caused by:" is the root cause.
            Matcher exception = EXCEPTION.matcher(text);
            String root = null;
            // Keeps only the last match. In a chain of "RuntimeException: boom" followed by
            // "Caused by: java.io.IOException: disk full", the result is "IOException: disk full".
            // An empty or missing message leaves just the class name.
            while (exception.find()) {
                String message = exception.group(2) == null ? "" : exception.group(2).strip();
                root = message.isEmpty() ? exception.group(1) : exception.group(1) + ": " + message;
            }
            // Capped at 200 characters plus "..." so a long message still fits the one-line label.
            if (root != null) return root.length() > 200 ? root.substring(0, 200) + "..." : root;
            Matcher description = DESCRIPTION.matcher(text);
            return description.find() ? description.group(1).strip() : null;
        } catch (RuntimeException e) {
            // Any runtime failure while matching gives null, which the dialog shows as the
            // exit-code line.
            return null;
        }
    }
}
