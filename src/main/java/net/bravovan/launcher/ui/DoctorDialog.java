/*
 * Runs a blocking pre-launch dialog that decides whether an instance may start. A DoctorPanel in
 * prelaunch mode shows the supplied diagnosis and can re-run Doctor.check. Its Host callbacks
 * close the dialog with true once no crash-level issue remains, or open a bug report. After the
 * dialog closes, a launch that still has crash issues is passed to Doctor.playingAnyway.
 */
package net.bravovan.launcher.ui;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

import net.bravovan.launcher.doctor.Diagnosis;
import net.bravovan.launcher.doctor.Doctor;
import net.bravovan.launcher.instance.Instance;

/**
 * A modal wrapper around the pre-launch {@link DoctorPanel} with a single “Play anyway” override.
 */
public final class DoctorDialog {
    private DoctorDialog() {
    }

    /**
     * Shows the dialog seeded with {@code diagnosis}, a diagnosis the caller already computed.
     * Returns whether the user chose to play anyway (or everything was fixed).
     */
    public static boolean confirmLaunch(
            final Stage owner,
            final Instance instance,
            final Diagnosis diagnosis
    ) {
        final Dialog<Boolean> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Velo Doctor");
        DialogStyling.apply(dialog);
        final ButtonType play = new ButtonType("Play anyway", ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, play);

        // One-element arrays let the anonymous Host and the lambdas write to these locals, and
        // panel[0] is read only when a callback runs.
        final boolean[] start = {false};
        final DoctorPanel[] panel = new DoctorPanel[1];
        panel[0] = DoctorPanel.create(
            instance,
            DoctorPanel.Mode.PRELAUNCH,
            diagnosis,
            () -> Doctor.check(instance),
            new DoctorPanel.Host() {
                @Override
                public void fixed(final boolean all) {
                    // A null diagnosis counts as crash-free, so the dialog closes with true; the
                    // all flag is not consulted.
                    final Diagnosis now = panel[0].diagnosis();
                    final boolean stillCrashes = now != null && now.issues().stream()
                        .anyMatch(i -> i.severity() == Diagnosis.Severity.CRASH);
                    if (!stillCrashes) {
                        start[0] = true;
                        dialog.setResult(true);
                        dialog.close();
                    }
                }

                @Override
                public void report(final Diagnosis d) {
                    BugReportDialog.show(owner, "Doctor couldn't fix: " + instance.name(),
                        null, Doctor.reportData(instance, d));
                }
            }
        );
        panel[0].node().setStyle("-fx-pref-width: 620;");
        dialog.getDialogPane().setContent(panel[0].node());
        // Cancel returns true only when a fix has already set start[0].
        dialog.setResultConverter(b -> b == play || start[0]);

        // An empty result falls back to start[0].
        final boolean go = dialog.showAndWait().orElse(start[0]);
        final Diagnosis left = panel[0].diagnosis();
        if (go && left != null && left.issues().stream()
                .anyMatch(i -> i.severity() == Diagnosis.Severity.CRASH)) {
            Doctor.playingAnyway(instance, left); // launching despite crash-level issues
        }
        return go;
    }
}
