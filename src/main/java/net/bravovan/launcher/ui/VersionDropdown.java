/*
 * Shows a version chip that, when clicked, opens a popover listing an asset's Modrinth versions
 * for the instance's Minecraft version. `open` shows skeleton placeholders first, fetches and
 * sorts on a virtual thread, then swaps in rows back on the JavaFX thread. `row` builds each entry
 * and `age` formats its publish date. `versionsFor` repeats the same fetch and sort synchronously,
 * but lets the IOException through.
 */
package net.bravovan.launcher.ui;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.util.Duration;

import net.bravovan.launcher.data.InstalledAsset;
import net.bravovan.launcher.data.InstalledAssetStore;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * Modrinth's version list for one asset and the instance's Minecraft version, newest
 * first, as a floating popover. Each row's notes are one hover away in a tooltip.
 */
final class VersionDropdown {

    private VersionDropdown() {}

    /** The chevron-topped chip showing the current version that opens the dropdown. */
    static Button chip(Instance instance, InstalledAssetStore.Kind kind, InstalledAsset asset,
                       Consumer<ModrinthClient.ProjectVersion> onPick) {
        Button chip = new Button("v" + asset.versionNumber());
        chip.setGraphic(Icons.icon("chevron-down", 12, Color.web("#A9A9B3"), 2.2));
        chip.setContentDisplay(ContentDisplay.RIGHT);
        chip.getStyleClass().add("version-chip");
        // Each click builds a fresh popover and starts a new fetch; nothing is cached between
        // openings.
        chip.setOnAction(e -> open(chip, instance, kind, asset, onPick));
        return chip;
    }

    private static void open(Button chip, Instance instance, InstalledAssetStore.Kind kind,
                             InstalledAsset asset, Consumer<ModrinthClient.ProjectVersion> onPick) {
        // The skeleton placeholder sits in `list` until the fetch finishes, and is then cleared by
        // the callback.
        VBox list = new VBox(2);
        list.getChildren().add(Skeleton.list(4));

        Label header = new Label("Versions for Minecraft " + instance.mcVersion());
        header.getStyleClass().add("version-menu-header");

        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setMaxHeight(320);
        scroll.getStyleClass().add("scroll-pane");

        VBox content = new VBox(6, header, scroll);
        Popup popup = Popover.show(chip, content, Popover.Side.BELOW_RIGHT, 320);

        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        // Sorting uses the reversed natural order of `datePublished` values, so
                        // the first element gets the "Newest" tag.
                        return ModrinthClient.versions(asset.projectId(), instance.mcVersion(),
                                kind.modrinthProjectType()).stream()
                                .sorted(Comparator.comparing(ModrinthClient.ProjectVersion::datePublished).reversed())
                                .toList();
                    } catch (Exception ex) {
                        // Any failure becomes null rather than an empty list, so the callback can
                        // tell "couldn't reach" apart from "no versions".
                        return null;
                    }
                }, Executors.newVirtualThreadPerTaskExecutor())
                .thenAccept(versions -> Platform.runLater(() -> {
                    // Runs via `Platform.runLater` because the scene graph may only be changed on
                    // the JavaFX thread; this also removes the skeleton.
                    list.getChildren().clear();
                    if (versions == null || versions.isEmpty()) {
                        Label none = new Label(versions == null
                                ? "Couldn't reach Modrinth - try again"
                                : "No versions for Minecraft " + instance.mcVersion());
                        none.getStyleClass().add("t-muted");
                        list.getChildren().add(none);
                        return;
                    }
                    for (int i = 0; i < versions.size(); i++) {
                        ModrinthClient.ProjectVersion v = versions.get(i);
                        // The installed version is matched by Modrinth version id, not by version
                        // number.
                        boolean current = v.id().equals(asset.versionId());
                        Node row = row(v, current, i == 0);
                        // Every click closes the popover, but picking the already-installed
                        // version does not call `onPick`.
                        row.setOnMouseClicked(e -> {
                            popup.hide();
                            if (!current) onPick.accept(v);
                        });
                        list.getChildren().add(row);
                        // staggered fade-up entrance for the first 12 rows
                        if (i < 12) {
                            // Opacity is zeroed before the delayed animation starts so rows don't
                            // flash in first; rows from index 12 on appear with no animation.
                            row.setOpacity(0);
                            FadeTransition fade = new FadeTransition(Duration.millis(180), row);
                            fade.setToValue(1);
                            TranslateTransition slide =
                                    new TranslateTransition(Duration.millis(220), row);
                            slide.setFromY(6);
                            slide.setToY(0);
                            slide.setInterpolator(UiMotion.EASE_OUT);
                            ParallelTransition in = new ParallelTransition(fade, slide);
                            // The delay grows by 22 ms per row, e.g. row 0 starts at once and row
                            // 11 starts after 242 ms.
                            in.setDelay(Duration.millis(i * 22L));
                            in.play();
                        }
                    }
                }));
    }

    private static Node row(ModrinthClient.ProjectVersion v, boolean current, boolean newest) {
        Label num = new Label(v.versionNumber());
        num.getStyleClass().add("version-menu-number");
        Label text = new Label(age(v.datePublished()));
        text.getStyleClass().add("t-muted");
        VBox left = new VBox(1, num, text);
        // The version/age column takes all spare width, pushing the tags and the check slot to the
        // right edge.
        HBox.setHgrow(left, Priority.ALWAYS);

        HBox row = new HBox(8, left);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("version-menu-row");
        if (current) row.getStyleClass().add("version-menu-row-current");

        // channel marker (release stays unmarked)
        String type = v.versionType() == null ? "release" : v.versionType();
        // A null type counts as release; "beta" gets the Beta label and any other non-release type
        // is shown as Alpha, both with the beta pill style.
        if (!"release".equals(type))
            row.getChildren().add(tag(type.equals("beta") ? "Beta" : "Alpha", "version-tag-beta"));
        if (newest)
            row.getChildren().add(tag("Newest", "version-tag-newest"));

        // current row gets a checkmark, the others an equally wide spacer
        Region check = new Region();
        // A 16-wide empty region matches the 16-size check icon, so tags line up whether or not a
        // row is current.
        check.setMinWidth(16);
        row.getChildren().add(current
                ? Icons.icon("check", 16, Color.web("#7dd3a0"), 2.4) : check);

        String notes = ChangelogView.preview(v.changelog(), 420);
        // The tooltip is installed only when the changelog preview is non-empty, so rows without
        // notes show no hover.
        if (!notes.isEmpty()) {
            Tooltip tip = new Tooltip(notes);
            tip.setWrapText(true);
            tip.setMaxWidth(380);
            tip.setShowDelay(Duration.millis(250));
            Tooltip.install(row, tip);
        }
        return row;
    }

    private static Label tag(String text, String style) {
        Label lbl = new Label(text);
        lbl.getStyleClass().addAll("version-tag-pill", style);
        return lbl;
    }

    /** "3 months ago" style from an ISO timestamp. */
    static String age(String iso) {
        try {
            // A timestamp in the future gives zero or negative days, which falls into "today".
            long days = ChronoUnit.DAYS.between(Instant.parse(iso), Instant.now());
            if (days <= 0) return "today";
            if (days == 1) return "yesterday";
            if (days < 30) return days + " days ago";
            // Months are whole 30-day blocks, e.g. 45 days gives 45/30 = 1 ("1 month ago") and 364
            // days gives "12 months ago".
            if (days < 365) return (days / 30) + (days / 30 == 1 ? " month ago" : " months ago");
            // Years are whole 365-day blocks, e.g. 400 days gives "1 year ago".
            return (days / 365) + (days / 365 == 1 ? " year ago" : " years ago");
        } catch (Exception e) {
            // An unparsable or null timestamp yields an empty string, so the row just shows no
            // age.
            return "";
        }
    }

    static List<ModrinthClient.ProjectVersion> versionsFor(String projectId, String mcVersion,
                                                           InstalledAssetStore.Kind kind) throws IOException {
        // Same ordering as the popover fetch, but network errors reach the caller as IOException
        // instead of becoming null.
        return ModrinthClient.versions(projectId, mcVersion, kind.modrinthProjectType()).stream()
                .sorted(Comparator.comparing(ModrinthClient.ProjectVersion::datePublished).reversed())
                .toList();
    }
}
