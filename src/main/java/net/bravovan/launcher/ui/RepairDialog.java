/*
 * Runs a repair from a dialog that stays open until the user closes it. Both repair buttons start
 * the same flow, and they differ only in the flag passed to UpdateService.repair. A daemon worker
 * thread does the work, and status text and progress ticks are posted back to the FX thread
 * through Platform.runLater. If repair reports that the launcher was replaced, the app exits after
 * a short pause. Otherwise Close and "Open the log" return, and a failure also re-enables both
 * repair buttons so the user can try again.
 */
package net.bravovan.launcher.ui;

import javafx.scene.layout.VBox;

/**
 * Repairs a launcher installation: puts the current Velo mod back into every
 * profile, clears Fabric's cache and downloads the current mod build again;
 * "Repair everything" also reinstalls the launcher itself.
 */
public final class RepairDialog {

    private RepairDialog() {}

    /**
     * Blocks in showAndWait until the dialog is closed, so it must be called on the FX thread.
     */
    public static void show(javafx.stage.Stage owner) {
        var dialog = new javafx.scene.control.Dialog<Void>();
        dialog.initOwner(owner);
        dialog.setTitle("Repair Velo Client"); dialog.setHeaderText("Repair Velo Client");

        javafx.scene.control.Label summary = new javafx.scene.control.Label(
                "Puts the current Velo mod back into every profile, clears Fabric's cache "
              + "(it rebuilds itself on the next start) and downloads the current mod "
              + "build again. Your worlds, settings and other mods aren't touched.\n\n"
              + "\"Repair everything\" also reinstalls the launcher - it closes and "
              + "starts again by itself.");
        summary.setWrapText(true); summary.setPrefWidth(460);
        javafx.scene.control.Label status = new javafx.scene.control.Label();
        status.setWrapText(true);
        // The fine line under the progress bar - what it is doing now.
        javafx.scene.control.Label detail = new javafx.scene.control.Label();
        detail.getStyleClass().add("version-tag");
        javafx.scene.control.ProgressBar progress = new javafx.scene.control.ProgressBar();
        progress.setMaxWidth(Double.MAX_VALUE);
        // Hidden and unmanaged, so the VBox gives it no space until a repair starts.
        progress.setVisible(false); progress.setManaged(false);
        // "Open the log" only appears once a repair has finished or failed.
        javafx.scene.control.Button openLog = new javafx.scene.control.Button("Open the log");
        openLog.setVisible(false); openLog.setManaged(false);
        openLog.setOnAction(e -> {
            try {
                java.nio.file.Path dir = net.bravovan.launcher.launch.UpdateService.logFile().getParent();
                // Creating the folder first gives the file browser something to open even before
                // any log has been written.
                java.nio.file.Files.createDirectories(dir);
                // Chooses the desktop file browser from os.name: "win" gives explorer.exe, "mac"
                // gives open, and anything else gives xdg-open. For example, "Mac OS X" lowercased
                // contains "mac". If the process can't start, the catch shows the path as text
                // instead.
                String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
                new ProcessBuilder(os.contains("win") ? "explorer.exe" : os.contains("mac") ? "open" : "xdg-open", dir.toString()).start();
            } catch (Exception ex) { status.setText("The log is at " + net.bravovan.launcher.launch.UpdateService.logFile()); }
        });

        VBox body = new VBox(10, summary, progress, detail, status, openLog);
        body.setPadding(new javafx.geometry.Insets(4, 0, 0, 0));
        dialog.getDialogPane().setContent(body);

        javafx.scene.control.ButtonType repairMods = new javafx.scene.control.ButtonType(
                "Repair mods", javafx.scene.control.ButtonBar.ButtonData.OTHER);
        javafx.scene.control.ButtonType repairAll = new javafx.scene.control.ButtonType(
                "Repair everything", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        javafx.scene.control.ButtonType close = new javafx.scene.control.ButtonType(
                "Close", javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(repairMods, repairAll, close);
        net.bravovan.launcher.ui.DialogStyling.apply(dialog);

        // lookupButton only finds these nodes because the button types were added to the pane
        // above.
        javafx.scene.control.Button repairModsButton =
                (javafx.scene.control.Button) dialog.getDialogPane().lookupButton(repairMods);
        javafx.scene.control.Button repairAllButton =
                (javafx.scene.control.Button) dialog.getDialogPane().lookupButton(repairAll);
        javafx.scene.control.Button closeButton =
                (javafx.scene.control.Button) dialog.getDialogPane().lookupButton(close);

        // Both repair buttons trigger the same flow and only differ in whether
        // the launcher itself is reinstalled.
        for (javafx.scene.control.Button action : new javafx.scene.control.Button[] { repairModsButton, repairAllButton }) {
            // Captured once per loop pass, so the handler for repairAll passes true and the
            // handler for repairMods passes false.
            boolean selfUpdate = action == repairAllButton;
            // This is an event filter rather than onAction so that the event is consumed before
            // the dialog's own button handling can close the window.
            action.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
                event.consume(); // keeps the dialog open while repairing
                // All three are disabled so a second repair can't start and Close can't be used
                // while the worker runs.
                repairModsButton.setDisable(true); repairAllButton.setDisable(true); closeButton.setDisable(true);
                progress.setVisible(true); progress.setManaged(true); progress.setProgress(-1); // starts undetermined
                openLog.setVisible(false); openLog.setManaged(false); // hide it from a previous run
                Thread worker = new Thread(() -> {
                    try {
                        // Both callbacks are invoked on the worker thread, so each one wraps its
                        // UI change in runLater.
                        boolean launcherUpdated = net.bravovan.launcher.launch.UpdateService.repair(selfUpdate,
                                text -> javafx.application.Platform.runLater(() -> status.setText(text)),
                                t -> javafx.application.Platform.runLater(() -> {
                                    // Any negative fraction becomes -1, the ProgressBar's
                                    // indeterminate value. For example, 0.4 fills 40% of the bar,
                                    // and -0.5 shows the moving indeterminate bar.
                                    progress.setProgress(t.fraction() < 0 ? -1 : t.fraction());
                                    detail.setText(net.bravovan.launcher.ui.UpdateDialog.describe(t));
                                }));
                        if (launcherUpdated) {
                            // Launcher is being replaced - give the last status a
                            // moment before closing.
                            Thread.sleep(800);
                            javafx.application.Platform.runLater(() -> {
                                javafx.application.Platform.exit();
                                // System.exit ends the JVM even if other non-daemon threads are
                                // still alive after Platform.exit.
                                System.exit(0);
                            });
                        } else {
                            javafx.application.Platform.runLater(() -> {
                                // On success only Close is re-enabled, and both repair buttons
                                // stay disabled.
                                progress.setVisible(false); progress.setManaged(false); detail.setText("");
                                closeButton.setDisable(false);
                                openLog.setVisible(true); openLog.setManaged(true);
                            });
                        }
                    } catch (Exception e) {
                        net.bravovan.launcher.LauncherLog.warn("Repair failed", e);
                        javafx.application.Platform.runLater(() -> {
                            progress.setVisible(false); progress.setManaged(false);
                            status.setText("Repair failed: " + e.getMessage());
                            // After a failure all three buttons come back, so the same dialog can
                            // retry either repair.
                            repairModsButton.setDisable(false); repairAllButton.setDisable(false); closeButton.setDisable(false);
                            openLog.setVisible(true); openLog.setManaged(true);
                        });
                    }
                }, "velo-repair");
                // As a daemon, the worker does not keep the JVM alive on its own.
                worker.setDaemon(true);
                worker.start();
            });
        }
        dialog.showAndWait();
    }
}
