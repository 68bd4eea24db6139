/*
 * Builds the settings page as a scrolling column of SettingsUi cards, with each control seeded
 * from one LauncherSettings snapshot read at build time. Every listener writes through save, which
 * changes a single field of the settings as they are at that moment. The listeners are added only
 * after the starting values are set, so building the page writes nothing. The PC check card is
 * built once from the hidden titles and then shrinks as rows are shown again.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.ui.glass.BackdropPicker;

/**
 * The settings page: how the game starts, the party, the launcher's look, the PC check's hidden
 * warnings, and repair. Every change is saved at once.
 */
public final class SettingsView {

    private SettingsView() {}

    public static Node build(Stage owner, BackdropPicker.Host backdrop) {
        // This snapshot only supplies starting values and is never saved directly. Every edit goes
        // through save instead.
        LauncherSettings.Data s = LauncherSettings.get();

        VBox game = SettingsUi.card("Game");
        SettingsUi.row(game, "Instant Play", "Starts the game hidden in the background, so Play shows it at once.", null,
                toggle("instant-play", s.instantPlay, (d, on) -> d.instantPlay = on));
        ChoiceBox<String> memory = new ChoiceBox<>();
        memory.getItems().addAll("Automatic", "Fixed");
        memory.setId("setting-memory");
        // String.valueOf turns a null mode into "null". That value, like any value other than
        // "fixed", shows as Automatic.
        memory.setValue("fixed".equals(String.valueOf(s.memoryMode)) ? "Fixed" : "Automatic");
        // The range is 1024 to 32768 MB in 512 MB steps, starting at the saved fixed size. The
        // spinner is editable so a size can be typed.
        Spinner<Integer> megabytes = new Spinner<>(1024, 32768, s.fixedMemoryMb, 512);
        megabytes.setId("setting-memory-mb");
        megabytes.setEditable(true);
        megabytes.setPrefWidth(110);
        // The size only matters in Fixed mode, so it is greyed out in Automatic, both here and in
        // the listener below. Switching modes leaves the stored size as it is.
        megabytes.setDisable(memory.getValue().equals("Automatic"));
        memory.valueProperty().addListener((o, was, now) -> {
            megabytes.setDisable(now.equals("Automatic"));
            // The shown label maps back to the stored codes "fixed" and "auto".
            save(d -> d.memoryMode = now.equals("Fixed") ? "fixed" : "auto");
        });
        megabytes.valueProperty().addListener((o, was, now) -> save(d -> d.fixedMemoryMb = now));
        SettingsUi.row(game, "Memory", "Automatic plans it for each profile; a profile's own memory setting comes first.",
                null, memory, megabytes, new Label("MB"));
        ChoiceBox<LauncherSettings.GcMode> gc = new ChoiceBox<>();
        gc.getItems().addAll(LauncherSettings.GcMode.values());
        gc.setId("setting-gc");
        // A missing collector shows as G1. Nothing is stored until the choice actually changes.
        gc.setValue(s.gc == null ? LauncherSettings.GcMode.G1 : s.gc);
        gc.valueProperty().addListener((o, was, now) -> save(d -> d.gc = now));
        SettingsUi.row(game, "Garbage collector", "G1 suits most PCs. ZGC keeps the pauses short on PCs with plenty of memory.",
                null, gc);
        SettingsUi.row(game, "Driver shader cache", "Keeps the graphics driver's compiled shaders between starts.", null,
                toggle("shader-cache", s.driverShaderCache, (d, on) -> d.driverShaderCache = on));
        SettingsUi.row(game, "AI access", "Lets the in-game assistant see the game.", null,
                toggle("ai-access", s.aiAccess, (d, on) -> d.aiAccess = on));

        VBox party = SettingsUi.card("Party");
        SettingsUi.row(party, "Follow the leader", "When your party's leader plays, your game starts too.", null,
                toggle("party-follow", s.partyFollowLaunches, (d, on) -> d.partyFollowLaunches = on));
        SettingsUi.row(party, "Launch together", "When you lead a party, Play takes the members along.", null,
                toggle("party-together", s.partyLaunchTogether, (d, on) -> d.partyLaunchTogether = on));

        VBox look = SettingsUi.card("Look");
        SettingsUi.row(look, "Performance mode", "Leaves out the animated effects in the previews.", null,
                toggle("performance", s.performanceMode, (d, on) -> d.performanceMode = on));
        // The StackPane is a fixed holder, so the click handler can replace the picker inside it
        // without touching the card.
        StackPane picker = new StackPane(BackdropPicker.build(backdrop));
        // The picker marks the chosen tile when it's built, so it's built again after a click.
        picker.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> Platform.runLater(
                () -> picker.getChildren().setAll(BackdropPicker.build(backdrop))));
        look.getChildren().add(picker);

        VBox checks = SettingsUi.card("PC check");
        // Copied from the snapshot, so the rows built here stay put while Show again removes
        // titles from the saved list. A null list means no warnings are hidden.
        List<String> silenced = s.silencedChecks == null ? List.of() : new ArrayList<>(s.silencedChecks);
        for (String title : silenced) {
            Button again = new Button("Show again");
            SettingsUi.row(checks, title, "Hidden before a launch.", null, again);
            // SettingsUi.row appends the new row last, so getLast fetches it for the button to
            // remove later.
            Node row = checks.getChildren().getLast();
            again.setOnAction(e -> {
                save(d -> {
                    // The saved list can be null, as the snapshot check above allows, so it is
                    // checked first.
                    if (d.silencedChecks != null) d.silencedChecks.remove(title);
                });
                // Only this row leaves the card; the other hidden warnings stay listed.
                checks.getChildren().remove(row);
            });
        }
        if (silenced.isEmpty()) {
            Label none = new Label("No warnings are hidden.");
            none.getStyleClass().add("settings-row-hint");
            checks.getChildren().add(none);
        }

        VBox repair = SettingsUi.card("Repair");
        Button open = new Button("Repair...");
        open.setId("setting-repair");
        // The dialog gets the owner stage that was passed to build.
        open.setOnAction(e -> RepairDialog.show(owner));
        SettingsUi.row(repair, "Repair the launcher", "Puts the current mod back into every profile and downloads it again.",
                null, open);

        Label title = new Label("Settings");
        title.getStyleClass().add("page-title");
        VBox page = new VBox(16, title, game, party, look, checks, repair);
        page.setPadding(new Insets(24));
        ScrollPane scroll = new ScrollPane(page);
        // Fitting the page to the width, with no horizontal bar, lets long hints wrap instead of
        // scrolling sideways.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        return scroll;
    }

    /**
     * The id becomes "setting-" plus the given id, so toggle("performance", ...) gives
     * setting-performance and writes performanceMode on every later tick.
     */
    private static CheckBox toggle(String id, boolean on, BiConsumer<LauncherSettings.Data, Boolean> set) {
        CheckBox box = new CheckBox();
        box.setId("setting-" + id);
        box.setSelected(on);
        box.selectedProperty().addListener((o, was, now) -> save(d -> set.accept(d, now)));
        return box;
    }

    /**
     * Reads the settings again rather than reusing the page's snapshot, applies the one change,
     * and saves. Each edit therefore starts from what get returns at that moment.
     */
    private static void save(Consumer<LauncherSettings.Data> change) {
        LauncherSettings.Data data = LauncherSettings.get();
        change.accept(data);
        LauncherSettings.save(data);
    }
}
