/*
 * Shows SystemHealth findings in modal dialogs, one row per finding with a dot colored by level.
 * build() creates the shared dialog with its title, header and a VBox of rows. confirmLaunch adds
 * "Play anyway" and "Cancel" buttons plus an opt-out checkbox, then blocks until the dialog
 * closes. showAll counts only WARN findings for its header and offers just a Close button.
 */
package net.bravovan.launcher.ui;

import java.util.List;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import net.bravovan.launcher.launch.SystemHealth;

/**
 * Modal presenters for {@link SystemHealth} findings. Two modes: the pre-launch gate (with an
 * opt-out checkbox) and the full list.
 */
public final class SystemCheckDialog {
    private SystemCheckDialog() {}

    /**
     * @return {@code true} if the user wants to play anyway.
     */
    public static boolean confirmLaunch(Stage owner, List<SystemHealth.Finding> warnings) {
        // confirmLaunch later casts the dialog's content to a VBox to append the checkbox, which
        // relies on build() setting a VBox as the content.
        Dialog<ButtonType> dialog = build(owner, "Before you play",
                "The system check found something that may freeze or crash the game:", warnings);
        ButtonType play = new ButtonType("Play anyway", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(play, cancel);

        // Silencing only takes effect when the user chooses to play anyway.
        CheckBox silence = new CheckBox("Don't warn me about this again");
        ((javafx.scene.layout.VBox) dialog.getDialogPane().getContent()).getChildren().add(silence);

        DialogStyling.apply(dialog);
        // showAndWait blocks until the dialog closes. Cancel, or closing the window, gives
        // something other than play, so the method returns false.
        boolean go = dialog.showAndWait().filter(b -> b == play).isPresent();
        // The whole list of warnings shown is silenced together, and only when the user both ticks
        // the box and plays.
        if (go && silence.isSelected()) SystemHealth.silence(warnings);
        return go;
    }

    public static void showAll(Stage owner, List<SystemHealth.Finding> findings) {
        // Only WARN findings are counted, so OK and INFO rows never count as problems. One problem
        // reads "1 thing needs attention:", and three read "3 things need attention:".
        long problems = findings.stream().filter(f -> f.level() == SystemHealth.Level.WARN).count();
        Dialog<ButtonType> dialog = build(owner, "System check",
                problems == 0 ? "Everything looks good for playing." :
                        problems + (problems == 1 ? " thing needs" : " things need") + " attention:",
                findings);
        dialog.getDialogPane().getButtonTypes().add(new ButtonType("Close", ButtonBar.ButtonData.OK_DONE));
        DialogStyling.apply(dialog);
        dialog.showAndWait();
    }

    private static Dialog<ButtonType> build(Stage owner, String title, String header,
                                            List<SystemHealth.Finding> findings) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        javafx.scene.layout.VBox list = new javafx.scene.layout.VBox(10);
        list.setPadding(new javafx.geometry.Insets(4, 0, 0, 0));
        list.setPrefWidth(480);
        for (SystemHealth.Finding f : findings) {
            // The switch covers every level. Each level gets its own fixed dot color.
            Color dot = switch (f.level()) {
                case OK -> Color.web("#6FE39A");
                case INFO -> Color.web("#7FB2FF");
                case WARN -> Color.web("#FFC53D");
            };
            Circle marker = new Circle(5, dot);
            Label title2 = new Label(f.title());
            title2.getStyleClass().add("settings-row-label");
            Label detail = new Label(f.detail());
            detail.getStyleClass().add("settings-row-hint");
            detail.setWrapText(true);
            javafx.scene.layout.VBox text = new javafx.scene.layout.VBox(2, title2, detail);
            // A min width of 0 lets the text column shrink to fit, so long details wrap inside the
            // 480px list instead of widening the dialog.
            text.setMinWidth(0);
            javafx.scene.layout.HBox.setHgrow(text, javafx.scene.layout.Priority.ALWAYS);
            javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(10, marker, text);
            row.setAlignment(javafx.geometry.Pos.TOP_LEFT);
            // The 5px top margin moves the dot down to line up with the title line rather than the
            // top edge of the row.
            javafx.scene.layout.HBox.setMargin(marker, new javafx.geometry.Insets(5, 0, 0, 0));
            list.getChildren().add(row);
        }
        // min height follows the preferred height so wrapped rows keep their space
        list.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
        dialog.getDialogPane().setContent(list);
        return dialog;
    }
}
