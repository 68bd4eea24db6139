/*
 * Builds a modal import card on a host StackPane, fills it with the sources that a background scan
 * finds, and turns each ticked source into a new profile. Detection runs on a virtual thread, and
 * its results are put into the list on the FX thread. The picks map links each check box to its
 * source and decides whether Import is enabled. Import locks the controls and then, on another
 * virtual thread, creates one profile per chosen source and imports into it. Text and progress are
 * sent back through Platform.runLater, and at the end Cancel becomes Done.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.bravovan.launcher.data.ClientImport;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.GameVersion;

/**
 * Bringing profiles over from other launchers, layered onto a host StackPane: lists what
 * {@link ClientImport#detect()} finds on this PC, and makes one new profile for each source the
 * player ticks, with its mods, settings, servers, configs and packs.
 */
public final class ClientImportView {

    private ClientImportView() {}

    /** A client's mark: its initials on a tile tinted from its name (no other launcher's art ships). */
    public static Node brandLogo(String client, double size) {
        StringBuilder initials = new StringBuilder();
        // The name is split on runs of anything that is not a letter or digit, and the first
        // character of at most two words is kept, so "Prism / MultiMC" gives "PM". A leading
        // separator yields an empty first word, which the isEmpty check skips.
        for (String word : client.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty() && initials.length() < 2) initials.append(word.charAt(0));
        }
        Label text = new Label(initials.toString().toUpperCase(Locale.ROOT));
        // The text is 36% of the tile, so a 34 px tile gets round(12.24) = 12 px.
        text.setStyle("-fx-font-size: " + Math.round(size * 0.36) + "px; -fx-font-weight: bold;");
        text.setTextFill(Color.WHITE);
        // floorMod in the fill below keeps the hue within 0..359 even when hashCode is negative.
        StackPane tile = new StackPane(text);
        tile.getStyleClass().add("client-logo");
        // The same client always gets the same hue.
        tile.setBackground(new Background(new BackgroundFill(
                Color.hsb(Math.floorMod(client.hashCode(), 360), 0.45, 0.55), new CornerRadii(size / 4), null)));
        // Pinning the minimum and maximum to size stops layouts from stretching or squeezing the
        // tile.
        tile.setMinSize(size, size);
        tile.setMaxSize(size, size);
        return tile;
    }

    /** Opens the import over {@code layers}; {@code closed} runs when the player closes it. */
    public static void show(StackPane layers, Runnable closed) {
        Label over = new Label("BRING YOUR STUFF");
        over.getStyleClass().add("t-overline");
        Label title = new Label("Profiles from other launchers");
        title.getStyleClass().add("t-title");
        Label sub = new Label("Each one you tick becomes a profile here, with its mods, keybinds, servers, configs and packs."
                + " Nothing in the other launcher changes.");
        sub.getStyleClass().add("t-muted");
        sub.setWrapText(true);

        Label looking = new Label("Looking for other launchers...");
        looking.getStyleClass().add("t-muted");
        // The list starts with only the looking label, and the detection callback clears it before
        // adding rows.
        VBox list = new VBox(8, looking);
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        CheckBox worlds = new CheckBox("Copy worlds too (this can take a while)");
        Label status = new Label();
        status.getStyleClass().add("t-muted");
        ProgressBar progress = new ProgressBar(0);
        progress.setMaxWidth(Double.MAX_VALUE);
        // The bar stays hidden until Import is pressed.
        progress.setVisible(false);

        Button close = new Button("Cancel");
        close.getStyleClass().add("ghost-button");
        Button start = new Button("Import");
        start.getStyleClass().add("primary-button");
        // Import stays disabled until at least one source is ticked; each check box's listener
        // recomputes this.
        start.setDisable(true);
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox footer = new HBox(10, worlds, grow, close, start);
        footer.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(6, over, title, sub, scroll, status, progress, footer);
        VBox.setMargin(scroll, new Insets(16, 0, 8, 0));
        card.getStyleClass().add("card");
        card.setPadding(new Insets(30, 34, 26, 34));
        card.setStyle("-fx-background-color: -velo-surface; -fx-background-radius: 20; -fx-border-radius: 20;"
                + " -fx-border-color: -velo-hairline-2;");
        // The fixed maximum keeps the card centred inside the scrim instead of filling the host.
        card.setMaxSize(760, 540);
        card.setPrefSize(760, 540);

        StackPane scrim = new StackPane(card);
        scrim.getStyleClass().add("modal-scrim");
        scrim.setId("client-import");
        scrim.setPadding(new Insets(24));
        // The scrim goes on top of the host's existing children, and closing removes only this
        // node.
        layers.getChildren().add(scrim);

        // This handler also serves as Done after an import, because the button is only relabelled.
        close.setOnAction(e -> {
            layers.getChildren().remove(scrim);
            closed.run();
        });

        // Insertion order makes the import run in the same order as the list shows. The map is
        // only written and read on the FX thread.
        Map<CheckBox, ClientImport.Source> picks = new LinkedHashMap<>();
        // detect() may scan the disk, so it runs off the FX thread and only the UI update is
        // posted back.
        Thread.ofVirtual().start(() -> {
            List<ClientImport.Source> sources = ClientImport.detect();
            Platform.runLater(() -> {
                list.getChildren().clear();
                // When nothing is found, the looking label is reused with new text and the button
                // reads Close.
                if (sources.isEmpty()) {
                    looking.setText("No other launcher's profiles were found on this PC.");
                    list.getChildren().add(looking);
                    close.setText("Close");
                }
                for (ClientImport.Source source : sources) {
                    CheckBox pick = new CheckBox(source.name());
                    pick.getStyleClass().add("t-strong");
                    pick.selectedProperty().addListener((o, a, b) ->
                            start.setDisable(picks.keySet().stream().noneMatch(CheckBox::isSelected)));
                    picks.put(pick, source);
                    Label detail = new Label(describe(source));
                    detail.getStyleClass().add("t-muted");
                    HBox row = new HBox(12, brandLogo(source.client(), 34), new VBox(2, pick, detail));
                    row.setAlignment(Pos.CENTER_LEFT);
                    row.setPadding(new Insets(8, 10, 8, 10));
                    list.getChildren().add(row);
                }
            });
        });

        start.setOnAction(e -> {
            List<ClientImport.Source> chosen = new ArrayList<>();
            // Every box is disabled, ticked or not, so the choice can't change while the import
            // runs.
            picks.forEach((pick, source) -> {
                if (pick.isSelected()) chosen.add(source);
                pick.setDisable(true);
            });
            // The first six flags are always true; only the last follows the worlds box.
            ClientImport.Options options = new ClientImport.Options(true, true, true, true, true, true,
                    worlds.isSelected());
            start.setDisable(true);
            close.setDisable(true);
            worlds.setDisable(true);
            progress.setVisible(true);
            Thread.ofVirtual().start(() -> {
                List<String> done = new ArrayList<>();
                for (int i = 0; i < chosen.size(); i++) {
                    ClientImport.Source source = chosen.get(i);
                    String version = versionFor(source);
                    Instance profile = InstanceStore.createNew(source.name(), version, InstanceIcon.builtin("grass"));
                    // A copy of i is needed because the progress lambda can only capture an
                    // effectively final value.
                    int at = i;
                    String summary = ClientImport.importInto(source, options, profile.id(), version,
                            text -> Platform.runLater(() -> status.setText(source.name() + ": " + text)),
                            f -> Platform.runLater(() -> progress.setProgress((at + f) / chosen.size())));
                    // done is filled only on this worker thread and is read only by the final
                    // runLater, which is posted after the loop.
                    done.add(source.name() + ": " + summary);
                }
                Platform.runLater(() -> {
                    // The final status shows one "name: summary" line per source, replacing the
                    // last progress message.
                    status.setText(String.join("\n", done));
                    status.setWrapText(true);
                    progress.setVisible(false);
                    close.setText("Done");
                    close.setDisable(false);
                });
            });
        });
    }

    /** The source's version when profiles can use it, else the newest one (its mods are fetched for it). */
    private static String versionFor(ClientImport.Source source) {
        // A null mcVersion skips the lookup. Both that case and byId giving null fall back to the
        // last entry of GameVersion.values().
        GameVersion own = source.mcVersion() == null ? null : GameVersion.byId(source.mcVersion());
        GameVersion[] all = GameVersion.values();
        return (own != null ? own : all[all.length - 1]).id();
    }

    /** "Prism / MultiMC · Minecraft 1.21.1 · 3 mods · 2 resource packs · keybinds · servers". */
    private static String describe(ClientImport.Source source) {
        // The client name always comes first, and zero counts and false flags are left out. For
        // example, Prism with 1.21.1, 3 mods and servers gives "Prism  ·  Minecraft 1.21.1  ·  3
        // mods  ·  servers".
        List<String> parts = new ArrayList<>();
        parts.add(source.client());
        if (source.mcVersion() != null) parts.add("Minecraft " + source.mcVersion());
        if (source.modCount() > 0) parts.add(source.modCount() + " mods");
        if (source.resourcePackCount() > 0) parts.add(source.resourcePackCount() + " resource packs");
        if (source.shaderPackCount() > 0) parts.add(source.shaderPackCount() + " shader packs");
        if (source.hasOptions()) parts.add("keybinds");
        if (source.hasServers()) parts.add("servers");
        return String.join("  ·  ", parts);
    }
}
