/*
 * Builds a header chip showing an instance's Fabric Loader version and, on click, a popover
 * listing loader builds and Fabric API versions. chip reads the saved loader through
 * LoaderVersions.forInstance and keeps its value label under "velo.value" so a later pick can
 * update the text in place. open shows the popup at once with skeleton placeholders, then fetches
 * Fabric API versions from Modrinth and loader builds from LoaderVersions on virtual threads,
 * replacing each placeholder on the FX thread. Picking a build saves it with LoaderVersions.set
 * and runs the changed callback; picking an API version downloads its jar into the instance's mods
 * directory in place of existing fabric-api jars.
 */
package net.bravovan.launcher.ui;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.launch.GameVersion;
import net.bravovan.launcher.launch.LoaderVersions;

/** The Fabric Loader version picker - a header chip that opens a list of loader builds and Fabric API versions. */
final class LoaderPicker {

    private LoaderPicker() {}

    /** The dropdown chip for the loader version, with the same look as the game version picker. */
    static Label chip(Instance instance, Runnable changed) {
        // The version is resolved once here and captured by the click handler, so every popup
        // opened from this chip uses the game version read at creation.
        GameVersion version = GameVersion.byId(instance.mcVersion());
        Label kind = new Label("FABRIC");
        kind.getStyleClass().add("chip-kind");
        Label loader = new Label(LoaderVersions.forInstance(instance.id(), version));
        loader.getStyleClass().add("chip-value");
        HBox graphic = new HBox(6, kind, loader,
                Icons.icon("chevron-down", 12, javafx.scene.paint.Color.WHITE, 2.4));
        graphic.setAlignment(Pos.CENTER_LEFT);
        Label chip = new Label();
        chip.setGraphic(graphic);
        chip.getStyleClass().add("header-chip");
        // The value label is stored on the chip so a loader row's click handler can change the
        // shown version without rebuilding the chip.
        chip.getProperties().put("velo.value", loader);
        javafx.scene.control.Tooltip.install(chip,
                new javafx.scene.control.Tooltip("Fabric Loader for this profile - click to pick another build"));
        chip.setOnMouseClicked(e -> open(chip, instance, version, changed));
        return chip;
    }

    private static void open(Label chip, Instance instance, GameVersion version, Runnable changed) {
        VBox list = new VBox(2);
        // Four skeleton rows stand in until the build list arrives; they are cleared before the
        // real rows or the error label are added.
        list.getChildren().add(Skeleton.list(4));
        Label heading = new Label("Fabric Loader for Minecraft " + instance.mcVersion());
        heading.getStyleClass().add("version-menu-header");
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setMaxHeight(320);
        scroll.getStyleClass().add("scroll-pane");
        Label hint = new Label("Applies on the next start. Velo is tested with " + version.fabricLoaderVersion() + ".");
        hint.getStyleClass().add("t-muted");
        hint.setWrapText(true);
        Label apiHeading = new Label("FABRIC API");
        apiHeading.getStyleClass().add("version-menu-header");
        VBox apiList = new VBox(2);
        apiList.getChildren().add(Skeleton.list(2));
        VBox content = new VBox(6, heading, scroll, hint, apiHeading, apiList);
        // The popup handle is kept so row click handlers can close it.
        javafx.stage.Popup popup = Popover.show(chip, content, Popover.Side.BELOW_LEFT, 320);
        /* Fabric API versions are listed in the same popup, below the loader builds */
        java.nio.file.Path modsDir = net.bravovan.launcher.instance.InstancePaths.modsDir(instance.id());
        // Read once, before the fetch starts, and shared by every API row to mark the installed
        // one.
        String installedApi = installedFabricApi(modsDir);
        // Any failure becomes null so the UI can tell an unreachable Modrinth (null) from an empty
        // result list.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return net.bravovan.launcher.modrinth.ModrinthClient
                        .versions("fabric-api", instance.mcVersion(), "mod");
            } catch (Exception ex) {
                return null;
            }
        }, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor()).thenAccept(apis -> {
            // thenAccept runs on the executor's thread, so all node changes are moved to the FX
            // thread.
            javafx.application.Platform.runLater(() -> {
                apiList.getChildren().clear();
                if (apis == null || apis.isEmpty()) {
                    Label none = new Label(apis == null ? "Couldn't reach Modrinth"
                            : "No Fabric API for " + instance.mcVersion());
                    none.getStyleClass().add("t-muted");
                    apiList.getChildren().add(none);
                    return;
                }
                // At most five versions are listed, and only the first row gets the Newest tag.
                for (int i = 0; i < Math.min(5, apis.size()); i++) {
                    net.bravovan.launcher.modrinth.ModrinthClient.ProjectVersion v = apis.get(i);
                    String num = v.versionNumber();
                    // Each string must start with the other's part before the first '+', e.g.
                    // installed "0.92.2+1.20.1" and num "0.92.2+1.20.1" both yield prefix "0.92.2"
                    // and match; a string without '+' is compared whole.
                    boolean active = installedApi != null
                            && num.startsWith(installedApi.split("\\+")[0]) && installedApi.startsWith(num.split("\\+")[0]);
                    Label apiLabel = new Label(num);
                    apiLabel.getStyleClass().add("version-menu-number");
                    HBox.setHgrow(apiLabel, Priority.ALWAYS);
                    apiLabel.setMaxWidth(Double.MAX_VALUE);
                    HBox apiRow = new HBox(8, apiLabel);
                    apiRow.setAlignment(Pos.CENTER_LEFT);
                    apiRow.getStyleClass().add("version-menu-row");
                    if (i == 0) apiRow.getChildren().add(tag("Newest", "version-tag-newest"));
                    if (active) {
                        apiRow.getStyleClass().add("version-menu-row-current");
                        apiRow.getChildren().add(net.bravovan.launcher.ui.Icons.icon("check",
                                16, javafx.scene.paint.Color.web("#7dd3a0"), 2.4));
                    }
                    apiRow.setOnMouseClicked(e -> {
                        // Clicking the installed version does nothing and leaves the popup open.
                        if (active) return;
                        popup.hide();
                        net.bravovan.launcher.ui.Toasts.show(chip, "Getting Fabric API " + num + "...");
                        // The download and file moves run off the FX thread; toasts from here are
                        // posted back with runLater.
                        Thread.ofVirtual().start(() -> {
                            try {
                                var file = v.primaryFile().orElseThrow();
                                // The temporary name starts with ".velo-download-" and ends in
                                // ".part", so neither the cleanup filter below nor
                                // installedFabricApi treats it as an installed jar.
                                java.nio.file.Path tmp = modsDir.resolve(".velo-download-" + file.filename() + ".part");
                                java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
                                        .followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
                                var resp = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(file.url())).build(),
                                        java.net.http.HttpResponse.BodyHandlers.ofFile(tmp));
                                // A non-2xx status removes the partial file and throws, so the
                                // failure toast shows "HTTP" and the code.
                                if (resp.statusCode() / 100 != 2) {
                                    java.nio.file.Files.deleteIfExists(tmp);
                                    throw new java.io.IOException("HTTP " + resp.statusCode());
                                }
                                // Every existing fabric-api-*.jar is deleted before the move,
                                // leaving only the new one in the mods directory.
                                try (var files = java.nio.file.Files.list(modsDir)) {
                                    for (java.nio.file.Path old : files
                                            .filter(f -> f.getFileName().toString().startsWith("fabric-api-")
                                                    && f.getFileName().toString().endsWith(".jar")).toList()) {
                                        java.nio.file.Files.deleteIfExists(old);
                                    }
                                }
                                // REPLACE_EXISTING lets the move succeed when a file with the same
                                // name is still present.
                                java.nio.file.Files.move(tmp, modsDir.resolve(file.filename()),
                                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                javafx.application.Platform.runLater(() ->
                                        net.bravovan.launcher.ui.Toasts.show(chip,
                                                "Fabric API " + num + " - used from the next start"));
                            } catch (Exception ex) {
                                javafx.application.Platform.runLater(() ->
                                        net.bravovan.launcher.ui.Toasts.show(chip,
                                                "Couldn't change Fabric API: " + ex.getMessage()));
                            }
                        });
                    });
                    apiList.getChildren().add(apiRow);
                }
            });
        });
        // The saved loader is read when the popup opens and compared against each build to mark
        // the current one.
        String active = LoaderVersions.forInstance(instance.id(), version);
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return LoaderVersions.available(instance.mcVersion());
            } catch (Exception ex) {
                return null;
            }
        }, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor()).thenAccept(builds ->
                javafx.application.Platform.runLater(() -> {
                    list.getChildren().clear();
                    if (builds == null || builds.isEmpty()) {
                        Label none = new Label(builds == null ? "Couldn't reach Fabric - try again" : "No loader builds found");
                        none.getStyleClass().add("t-muted");
                        list.getChildren().add(none);
                        return;
                    }
                    // At most 40 builds are shown, taken in the order LoaderVersions.available
                    // returns them.
                    java.util.List<LoaderVersions.Build> shown = builds.stream().limit(40).toList();
                    for (int i = 0; i < shown.size(); i++) {
                        LoaderVersions.Build build = shown.get(i);
                        boolean current = build.version().equals(active);
                        Node row = row(build, current, build.version().equals(version.fabricLoaderVersion()));
                        row.setOnMouseClicked(e -> {
                            popup.hide();
                            // Unlike the API rows, the popup closes even when the current build is
                            // clicked.
                            if (current) return;
                            try {
                                // If saving throws, the chip label, toast and callback below are
                                // skipped and only the failure toast appears.
                                LoaderVersions.set(instance.id(), version, build.version());
                                Object raw = chip.getProperties().get("velo.value");
                                if (raw instanceof Label value) value.setText(build.version());
                                Toasts.show(chip, "Fabric Loader " + build.version() + " - used from the next start");
                                // The callback is optional; null means nobody else is told about
                                // the change.
                                if (changed != null) changed.run();
                            } catch (Exception ex) {
                                Toasts.show(chip, "Couldn't change the loader: " + ex.getMessage());
                            }
                        });
                        list.getChildren().add(row);
                        // Only the first 12 rows fade and rise in, each delayed by i * 22 ms, so
                        // row 11 starts at 242 ms and ends by 462 ms; later rows appear at once.
                        if (i < 12) {
                            row.setOpacity(0);
                            FadeTransition fade = new FadeTransition(Duration.millis(180), row);
                            fade.setToValue(1);
                            TranslateTransition rise = new TranslateTransition(Duration.millis(220), row);
                            rise.setFromY(6);
                            rise.setToY(0);
                            rise.setInterpolator(net.bravovan.launcher.ui.UiMotion.EASE_OUT);
                            ParallelTransition in = new ParallelTransition(fade, rise);
                            in.setDelay(Duration.millis(i * 22L));
                            in.play();
                        }
                    }
                }));
    }

    /**
     * The number label grows to fill the row, pushing the Beta/Recommended tags and the trailing
     * slot to the right edge.
     */
    private static Node row(LoaderVersions.Build build, boolean current, boolean recommended) {
        Label number = new Label(build.version());
        number.getStyleClass().add("version-menu-number");
        HBox.setHgrow(number, Priority.ALWAYS);
        number.setMaxWidth(Double.MAX_VALUE);
        HBox row = new HBox(8, number);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("version-menu-row");
        if (current) row.getStyleClass().add("version-menu-row-current");
        if (!build.stable()) row.getChildren().add(tag("Beta", "version-tag-beta"));
        if (recommended) row.getChildren().add(tag("Recommended", "version-tag-newest"));
        // An empty 16-wide region takes the check icon's place on non-current rows so the tags
        // line up across rows.
        Region slot = new Region();
        slot.setMinWidth(16);
        row.getChildren().add(current
                ? Icons.icon("check", 16, javafx.scene.paint.Color.web("#7dd3a0"), 2.4) : slot);
        return row;
    }

    private static Label tag(String text, String style) {
        Label tag = new Label(text);
        tag.getStyleClass().addAll("version-tag-pill", style);
        return tag;
    }

    /**
     * Returns the text between "fabric-api-" and ".jar" of the first matching file Files.list
     * yields, or null when none matches or the directory can't be listed.
     */
    private static String installedFabricApi(java.nio.file.Path modsDir) {
        try (var entries = java.nio.file.Files.list(modsDir)) {
            return entries.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith("fabric-api-") && n.endsWith(".jar"))
                    .map(n -> n.substring("fabric-api-".length(), n.length() - 4))
                    .findFirst().orElse(null);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
