/*
 * Shows a blocking confirmation alert with Cancel and OK, styled by DialogStyling, and returns
 * true only when OK is chosen.
 */
package net.bravovan.launcher.ui;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/** A modal yes/no question. */
public final class Confirm {
    private Confirm() {}

    /** True when the player confirms; the owner may be null. */
    public static boolean ask(Stage owner, String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.CANCEL, ButtonType.OK);
        if (owner != null) alert.initOwner(owner);
        alert.setTitle(title);
        alert.setHeaderText(title);
        DialogStyling.apply(alert);
        // Cancel, or closing the dialog with no button, leaves the filter empty and so counts as
        // no.
        return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }
}
