/*
 * Shows an available release in a modal dialog, then runs the update on a daemon worker thread
 * when Update is pressed: mod jars are installed first, then the launcher installer when the
 * release carries one. The worker reports progress only through Platform.runLater, updating the
 * shared status, detail and progress controls that the dialog built. A started installer ends the
 * app; any other outcome, including failure, re-enables the buttons so the dialog can be closed or
 * retried. describe turns one Transfer snapshot into the one-line text shown under the progress
 * bar.
 */
package net.bravovan.launcher.ui;

import java.nio.file.Path;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.launch.UpdateService;

public final class UpdateDialog {

    private UpdateDialog() {
    }

    public static void show(Stage owner, UpdateService.Release release) {
        // A null reason means the dialog is shown as an ordinary, optional update.
        show(owner, release, null);
    }

    /**
     * @param required why the update is required, or null: non-null shows the
     *                 dialog as a required update with that reason.
     */
    public static void show(Stage owner, UpdateService.Release release, String required) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        // The launcher path needs both a newer launcher version and an installer asset; without an
        // installer the dialog only offers the mod update.
        boolean launcher = release.launcherNewer() && release.installer() != null;
        dialog.setTitle("Update Velo Client");
        dialog.setHeaderText(launcher
                ? "Velo Client " + release.version() + " is available"
                : "New Velo Client mod build (" + release.version() + ")");
        // Catches a source-run launcher whose version is below the release even though
        // launcherNewer() is false; only the header changes, and the button and actions stay on
        // the mod path.
        if (!launcher && !release.launcherNewer() && !UpdateService.packaged()
                && UpdateService.compare(release.version(), AppVersion.VERSION) > 0) {
            // Unpackaged launcher older than the release: name the release
            // itself instead of a mod build.
            dialog.setHeaderText("Velo Client " + release.version() + " is out");
        }
        // Lists the mod asset keys without those ending in "-addons", so an add-on jar is not
        // named beside the mod it belongs to.
        Label summary = new Label(launcher
                ? "You have " + AppVersion.VERSION + ". Updating downloads the new launcher and mod, then restarts the launcher."
                : "Updated mod jars for " + String.join(", ", release.modAssets().keySet().stream()
                        .filter(k -> !k.endsWith("-addons")).toList())
                + ". They're used from your next game launch - no restart needed.");
        summary.setWrapText(true);
        if (required != null) {
            dialog.setHeaderText("Update required: Velo Client " + release.version());
            // A blank reason ends the first line with a period; a non-blank one is appended after
            // a dash, and the original summary follows on a new line.
            summary.setText("This update is needed to keep playing"
                    + (required.isBlank() ? "." : " - " + required) + "\n" + summary.getText());
        }

        TextArea notes = new TextArea(release.notes().isBlank() ? "No release notes." : release.notes());
        notes.setEditable(false);
        notes.setWrapText(true);
        notes.setPrefRowCount(14);
        notes.setPrefColumnCount(56);

        Label status = new Label();
        status.setWrapText(true);
        Label detail = new Label();
        detail.getStyleClass().add("version-tag");
        Button openLog = new Button("Open the update log");
        // Buttons and the progress bar are hidden and unmanaged together, so they take no layout
        // space until shown.
        openLog.setVisible(false);
        openLog.setManaged(false);
        openLog.setOnAction(e -> {
            try {
                // Opens the folder holding the update log
                Path dir = UpdateService.logFile().getParent();
                java.nio.file.Files.createDirectories(dir);
                // Picks the platform's folder opener from os.name; if starting it throws, the log
                // path is written into the status label instead.
                String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
                new ProcessBuilder(os.contains("win") ? "explorer.exe"
                        : os.contains("mac") ? "open" : "xdg-open", dir.toString()).start();
            } catch (Exception ex) {
                status.setText("The log is at " + UpdateService.logFile());
            }
        });
        VBox body;
        ProgressBar progress = new ProgressBar();
        progress.setMaxWidth(Double.MAX_VALUE);
        progress.setVisible(false);
        progress.setManaged(false);
        body = new VBox(10, summary, notes, progress, detail, status, openLog);
        body.setPadding(new Insets(4, 0, 0, 0));
        dialog.getDialogPane().setContent(body);

        ButtonType updateType = new ButtonType(launcher ? "Update & restart" : "Update", ButtonBar.ButtonData.OK_DONE);
        ButtonType laterType = new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(updateType, laterType);
        DialogStyling.apply(dialog);

        Button update = (Button) dialog.getDialogPane().lookupButton(updateType);
        Button later = (Button) dialog.getDialogPane().lookupButton(laterType);
        // Consume the click so the dialog stays open while the update runs.
        update.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
            // Consuming the ACTION event stops the OK_DONE button from closing the dialog, so it
            // stays open to show progress and results.
            event.consume();
            // Only the installer path is blocked by a running game; a mod-only update goes ahead.
            if (launcher && !RunningInstanceManager.running().isEmpty()) {
                status.setText("Close your running game first - the installer replaces files it may still use.");
                return;
            }
            update.setDisable(true);
            later.setDisable(true);
            progress.setVisible(true);
            progress.setManaged(true);
            openLog.setVisible(false);
            openLog.setManaged(false);

            java.util.function.Consumer<UpdateService.Transfer> track = t ->
                    javafx.application.Platform.runLater(() -> {
                        // A negative fraction means an unknown total and is mapped to -1, which
                        // puts the ProgressBar into its indeterminate animation.
                        progress.setProgress(t.fraction() < 0 ? -1 : t.fraction());
                        detail.setText(describe(t));
                    });
            Thread worker = new Thread(() -> {
                try {
                    // Mod jars are installed before the installer runs, so a restart after the
                    // installer already has the new mods in place.
                    if (!release.modAssets().isEmpty()) {
                        UpdateService.installModUpdatesTracked(release,
                                text -> javafx.application.Platform.runLater(() -> status.setText(text)),
                                track);
                    }
                    if (launcher) {
                        boolean started = UpdateService.runInstallerTracked(release,
                                text -> javafx.application.Platform.runLater(() -> status.setText(text)),
                                track);
                        // When the installer did not start, control falls through to the normal
                        // completion message below instead of exiting.
                        if (started) {
                            String os = System.getProperty("os.name", "").toLowerCase();
                            boolean windows = os.contains("win");
                            boolean mac = os.contains("mac") || os.contains("darwin");
                            javafx.application.Platform.runLater(() -> status.setText(windows
                                    ? "Installing - Velo Client closes and starts again by itself when it's done."
                                    : mac
                                    ? "Drag Velo Client Launcher into Applications (replace the old one) - Velo Client closes."
                                    : "Installed - restarting Velo Client..."));
                            // Only on systems that are neither Windows nor macOS does the launcher
                            // restart itself; on the other two the installer or the user takes
                            // over.
                            if (!windows && !mac) {
                                UpdateService.relaunch();
                            }
                            // The pause lets the final status text render before the JavaFX
                            // platform and the JVM are shut down.
                            Thread.sleep(800);
                            javafx.application.Platform.runLater(() -> {
                                javafx.application.Platform.exit();
                                System.exit(0);
                            });
                            return;
                        }
                    }
                    javafx.application.Platform.runLater(() -> {
                        progress.setVisible(false);
                        progress.setManaged(false);
                        // Checked in order: handed to a package installer, launcher update with no
                        // installer, source-run launcher, then plain success.
                        status.setText(launcher && UpdateService.handedToPackageApp
                                ? "Opened the update in your package installer - install it there, then start Velo again."
                                : launcher
                                ? "Mod updated. This system has no launcher installer - get it from " + release.pageUrl()
                                : !UpdateService.packaged()
                                ? "Mods updated. This launcher runs from the source folder - update it with git pull."
                                : "Done - your next game launch uses the new build.");
                        // The launcher keeps running here, so let the user
                        // close the dialog.
                        later.setText("Close");
                        later.setDisable(false);
                    });
                } catch (Exception e) {
                    // The worker catches every Exception, so a failure re-enables both buttons;
                    // pressing Update again restarts the whole sequence, which the status text
                    // says resumes the download.
                    net.bravovan.launcher.LauncherLog.warn("Update failed", e);
                    javafx.application.Platform.runLater(() -> {
                        progress.setVisible(false);
                        progress.setManaged(false);
                        detail.setText("");
                        status.setText("Update failed: " + e.getMessage()
                                + "\nPressing Update again continues where the download stopped.");
                        openLog.setVisible(true);
                        openLog.setManaged(true);
                        update.setText("Try again");
                        update.setDisable(false);
                        later.setDisable(false);
                    });
                }
            }, "velo-updater");
            worker.setDaemon(true);
            worker.start();
        });

        dialog.showAndWait();
    }

    /** "2.9 / 26.9 MB  ·  6.1 MB/s  ·  about 3 min left". */
    public static String describe(UpdateService.Transfer t) {
        StringBuilder sb = new StringBuilder();
        // Sizes are divided by 1,048,576, so the "MB" figures are mebibytes, formatted with
        // Locale.ROOT so the decimal point is always a dot.
        sb.append(String.format(Locale.ROOT, "%.1f", t.done() / 1_048_576.0));
        if (t.total() > 0) {
            sb.append(String.format(Locale.ROOT, " / %.1f", t.total() / 1_048_576.0));
        }
        sb.append(" MB");
        // Speed and time left are appended only once a positive rate exists, and time left also
        // needs a known total.
        if (t.bytesPerSecond() > 0) {
            sb.append(String.format(Locale.ROOT, "  ·  %.1f MB/s", t.bytesPerSecond() / 1_048_576.0));
            if (t.total() > 0) {
                // Remaining bytes divided by the current rate, rounded up; with 24 MiB left at 1
                // MiB/s this gives 24, shown as "about 24 s left".
                long left = (long) Math.ceil((t.total() - t.done()) / t.bytesPerSecond());
                // From 90 seconds on, the value is shown as whole minutes rounded to the nearest
                // minute: 150 s gives (150+30)/60 = 3 min, and 89 s stays "89 s".
                sb.append("  ·  about ").append(left >= 90
                        ? (left + 30) / 60 + " min" : left + " s").append(" left");
            }
        }
        // The attempt number appears only on retries, so a first attempt shows no "try" part.
        if (t.attempt() > 1) {
            sb.append("  ·  try ").append(t.attempt());
        }
        return sb.toString();
    }
}
