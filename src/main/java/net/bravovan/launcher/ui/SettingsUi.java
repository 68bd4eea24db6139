package net.bravovan.launcher.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Settings cards: a titled card holding rows of a label, a hint and their controls. */
public final class SettingsUi {
    private SettingsUi() {}

    public static VBox card(String title) {
        Label heading = new Label(title);
        heading.getStyleClass().add("settings-card-title");
        VBox card = new VBox(10, heading);
        card.getStyleClass().add("settings-card");
        return card;
    }

    /** A row: label and hint on the left, the controls on the right; details show as a tooltip. */
    public static void row(VBox card, String label, String hint, String details, Node... controls) {
        Label name = new Label(label);
        name.getStyleClass().add("settings-row-label");
        if (details != null && !details.isBlank()) name.setTooltip(new Tooltip(details));
        VBox text = new VBox(2, name);
        if (hint != null && !hint.isBlank()) {
            Label h = new Label(hint);
            h.getStyleClass().add("settings-row-hint");
            h.setWrapText(true);
            text.getChildren().add(h);
        }
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox row = new HBox(12, text, grow);
        row.getChildren().addAll(controls);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("settings-row");
        card.getChildren().add(row);
    }
}
