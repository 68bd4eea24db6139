/*
 * Shows a blocking error alert. The title is repeated as the header, the hint follows the message
 * after a blank line, and non-blank details go into a read-only wrapping text area the user can
 * expand.
 */
package net.bravovan.launcher.ui;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

/** A modal error message, with optional details and a hint on what to do next. */
public final class ErrorDialog {
    private ErrorDialog() {}

    public static void show(Window owner, String title, String message, String details, String hint) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        if (owner != null) alert.initOwner(owner);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.setContentText(hint == null ? message : message + "\n\n" + hint);
        if (details != null && !details.isBlank()) {
            TextArea text = new TextArea(details);
            text.setEditable(false);
            text.setWrapText(true);
            alert.getDialogPane().setExpandableContent(text);
        }
        DialogStyling.apply(alert);
        // showAndWait blocks until the alert closes and must be called on the FX thread.
        alert.showAndWait();
    }
}
