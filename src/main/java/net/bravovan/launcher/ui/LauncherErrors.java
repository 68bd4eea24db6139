/*
 * Turns uncaught throwables into a small card inside the window and, on request, a report window
 * that posts a JSON payload. install stores the root pane and chains a default handler that calls
 * offer. offer filters repeats by signature and hands showCard to the FX thread. The card's report
 * button opens showReportDialog, whose send button builds the payload on the FX thread, posts it
 * from a daemon thread and reports back through Platform.runLater. The static layers and SHOWN are
 * shared by every thread, and cards can appear only after install has set layers.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.social.NewsApi;

/**
 * Last-resort error handling for the launcher itself.
 *
 * <ul>
 * <li><b>Uncaught exceptions</b> - render as a small dismissable card in the bottom-right of the
 *     window. Each distinct error (by class + top frame) shows at most once per session.</li>
 * <li><b>Report dialog</b> - {@link #showReportDialog} gives the user a "send a report" path,
 *     either from the card or for a failed startup.</li>
 * </ul>
 *
 * The report posts <code>kind: "bug"</code>, <code>source: "launcher"</code>, plus the tail of
 * <code>logs/launcher.log</code> when the user consents - with the same secret redaction the
 * bug-report dialog uses.
 */
public final class LauncherErrors {
    /**
     * Root pane set by install: cards are added to and removed from its children, and its scene's
     * window becomes the owner of the report dialog opened from a card.
     */
    private static StackPane layers;
    // Throwable signatures already shown as cards this session - an error storm in one loop
    // shouldn't stack identical cards.
    private static final Set<String> SHOWN = ConcurrentHashMap.newKeySet();

    private LauncherErrors() {}

    /** Installs the default UncaughtExceptionHandler, keeping any previous one in the chain. */
    public static void install(StackPane rootLayers) {
        layers = rootLayers;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // The earlier handler runs first, so whatever it does happens before the card is
            // queued; the card is offered afterwards in every case where that handler returns
            // normally.
            if (previous != null) previous.uncaughtException(thread, error);
            offer(error);
        });
    }

    /** Shows {@code error} as a dismissable card (deduplicated per session). Safe from any thread. */
    public static void offer(Throwable error) {
        String key = signature(error);
        // Set.add returns false for a signature already present, so repeats return here. The key
        // is recorded before the null check, so an error offered before install stays silent for
        // the rest of the session.
        if (!SHOWN.add(key) || layers == null) return;
        // showCard changes the scene graph, so it is moved onto the FX application thread
        // whichever thread threw.
        Platform.runLater(() -> showCard(error));
    }

    private static String signature(Throwable error) {
        StackTraceElement[] stack = error.getStackTrace();
        return error.getClass().getName() + (stack.length > 0 ? "@" + stack[0] : "");
    }

    // --- The in-window card -----------------------------------------------

    private static void showCard(Throwable error) {
        Label title = new Label("Something went wrong");
        title.getStyleClass().add("t-strong");
        Label sub = new Label("The launcher hit an error. Sending a report helps us fix it.");
        sub.getStyleClass().add("t-muted");
        sub.setWrapText(true);

        Button report = new Button("Send bug report");
        report.getStyleClass().addAll("primary-button", "button-sm");
        Button dismiss = new Button("Dismiss");
        dismiss.getStyleClass().addAll("ghost-button", "button-sm");
        HBox actions = new HBox(8, report, dismiss);

        StackPane badge = new StackPane(Icons.icon("bug", 18, Color.web("#FF7A7E")));
        badge.setMinSize(36, 36);
        badge.setMaxSize(36, 36);
        badge.setStyle("-fx-background-color: rgba(255,90,95,0.14); -fx-background-radius: 10;");

        VBox text = new VBox(4, title, sub, actions);
        VBox.setMargin(actions, new Insets(6, 0, 0, 0));
        HBox card = new HBox(12, badge, text);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(14, 16, 14, 14));
        card.setMaxSize(380, Region.USE_PREF_SIZE);
        card.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.5), 24, 0.2, 0, 8);");

        StackPane.setAlignment(card, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(card, new Insets(0, 24, 110, 0));
        layers.getChildren().add(card);

        // Dismissing removes only the card; the signature stays in SHOWN, so this error will not
        // show another card this session.
        dismiss.setOnAction(event -> layers.getChildren().remove(card));
        report.setOnAction(event -> {
            layers.getChildren().remove(card);
            // The owner is null while the pane has no scene. startup is false here, so closing
            // this dialog never exits the application.
            showReportDialog(layers.getScene() == null ? null : (Stage) layers.getScene().getWindow(), error, false);
        });
    }

    // --- The report dialog --------------------------------------------------

    /** A "send a report" window; with {@code startup} set, closing it quits the application. */
    public static void showReportDialog(Stage owner, Throwable error, boolean startup) {
        Stage stage = new Stage();
        // With no owner, as during a failed startup, the dialog is an independent top-level
        // window.
        if (owner != null) stage.initOwner(owner);
        stage.setTitle("Send a bug report");

        Label heading = new Label(startup ? "Velo Launcher couldn't start" : "Send a bug report");
        heading.getStyleClass().add("t-title-sm");
        Label blurb = new Label(startup
                ? "Something broke while it was opening. Send us a report and we'll fix it."
                : "Tell us what you were doing - the error details are attached.");
        blurb.getStyleClass().add("t-muted");
        blurb.setWrapText(true);

        TextArea userText = new TextArea();
        userText.setPromptText("What were you doing? (optional)");
        userText.setPrefRowCount(3);
        userText.setWrapText(true);

        CheckBox includeLogs = new CheckBox("Include the launcher log");
        includeLogs.setSelected(true);

        // The same text is sent as the payload's "crash" field, so the user sees exactly what is
        // attached.
        TextArea details = new TextArea(stackTrace(error));
        details.setEditable(false);
        details.setPrefRowCount(6);
        details.setStyle("-fx-font-family: 'Geist Mono Medium'; -fx-font-size: 11px;");

        Label status = new Label();
        status.getStyleClass().add("t-muted");
        status.setWrapText(true);

        Button send = new Button("Send report");
        send.getStyleClass().add("primary-button");
        Button openLogs = new Button("Open logs folder");
        openLogs.getStyleClass().add("ghost-button");
        openLogs.setOnAction(event -> openFolder(VeloPaths.logs()));
        Button close = new Button(startup ? "Quit" : "Close");
        close.getStyleClass().add("ghost-button");
        close.setOnAction(event -> {
            stage.close();
            if (startup) Platform.exit();
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox buttons = new HBox(8, openLogs, spacer, close, send);

        send.setOnAction(event -> {
            // Disabling the button blocks duplicate submissions while a request is in flight. It
            // is re-enabled only on failure, so after success it stays disabled and reads "Sent".
            send.setDisable(true);
            status.setText("Sending...");
            // The payload is built here on the FX thread, which reads the text area, the checkbox
            // and the log file before the worker thread starts.
            JsonObject payload = report(error, userText.getText().trim(), includeLogs.isSelected(), startup);
            Thread thread = new Thread(() -> {
                try {
                    // The network call runs off the FX thread so the window stays responsive; the
                    // returned id is shown to the user as the report number.
                    String id = NewsApi.sendReport(payload);
                    Platform.runLater(() -> {
                        status.setText("Thanks! Your report (#" + id + ") reached the Velo team.");
                        send.setText("Sent");
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        send.setDisable(false);
                        status.setText("Couldn't send it: " + e.getMessage());
                    });
                }
            }, "velo-bug-report");
            // As a daemon thread, a pending upload does not keep the JVM alive once the
            // application exits.
            thread.setDaemon(true);
            thread.start();
        });

        VBox root = new VBox(12, heading, blurb, userText, includeLogs,
                new Label("Error details"), details, status, buttons);
        root.setPadding(new Insets(22));
        root.getStyleClass().add("root");
        root.setStyle("-fx-background-color: #121216;");

        Scene scene = new Scene(root, 560, startup ? 520 : 500);
        try {
            // If the stylesheet resource is absent, getResource returns null and toExternalForm
            // throws a NullPointerException. The catch swallows it, so the dialog still opens,
            // only unstyled.
            scene.getStylesheets().add(LauncherErrors.class.getResource("/net/bravovan/launcher/launcher.css").toExternalForm());
        } catch (RuntimeException ignored) {
        }
        stage.setScene(scene);
        stage.show();
    }

    private static JsonObject report(Throwable error, String userText, boolean logs, boolean startup) {
        JsonObject payload = new JsonObject();
        payload.addProperty("kind", "bug");
        payload.addProperty("source", "launcher");
        payload.addProperty("title", (startup ? "Launcher didn't start: " : "Launcher error: ")
                + error.getClass().getSimpleName() + (error.getMessage() == null ? "" : " - " + error.getMessage()));
        payload.addProperty("message", userText);
        JsonObject system = new JsonObject();
        system.addProperty("version", AppVersion.VERSION);
        system.addProperty("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        system.addProperty("java", System.getProperty("java.version"));
        payload.add("system", system);
        payload.addProperty("crash", stackTrace(error));
        // The log is attached only with consent. The last 400 lines go through
        // BugReportDialog.redactSecrets, and so does the placeholder returned when the file cannot
        // be read.
        if (logs) payload.addProperty("log", BugReportDialog.redactSecrets(logTail(400)));
        return payload;
    }

    private static String stackTrace(Throwable error) {
        StringWriter out = new StringWriter();
        // printStackTrace also writes the cause chain and suppressed exceptions, so the text
        // covers the whole chain.
        error.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    private static String logTail(int lines) {
        try {
            Path log = VeloPaths.logs().resolve("launcher.log");
            List<String> all = Files.readAllLines(log, StandardCharsets.UTF_8);
            int from = Math.max(0, all.size() - lines);
            return String.join("\n", all.subList(from, all.size()));
        } catch (Exception e) {
            // Any read failure, including a missing file, becomes a placeholder string so the
            // report can still be sent.
            return "(log unreadable: " + e + ")";
        }
    }

    private static void openFolder(Path folder) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // Chooses the file opener by a substring of the lowercased os.name: "win" gives
            // explorer, "mac" gives open, and anything else gives xdg-open.
            ProcessBuilder builder = os.contains("win")
                    ? new ProcessBuilder("explorer", folder.toString())
                    : os.contains("mac")
                    ? new ProcessBuilder("open", folder.toString())
                    : new ProcessBuilder("xdg-open", folder.toString());
            // The process is started without waiting and its exit status is never checked; only a
            // failure to launch reaches the warning log.
            builder.start();
        } catch (Exception e) {
            LauncherLog.warn("Couldn't open " + folder, e);
        }
    }
}
