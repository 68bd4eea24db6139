/*
 * Runs a profile's move to another game version as a modal with one card whose children each step
 * replaces: a version pick, then a Modrinth check of every installed mod and pack, then a review,
 * then the file work, then a summary. The show method builds the backdrop and card and starts
 * either at the pick or straight at the analysis when the popover already chose a target. The
 * analysis and the run each go to a virtual thread and come back to the FX thread through
 * Platform.runLater before touching any node. While either is in flight, a "busy" key in the
 * card's properties keeps a backdrop click from closing the modal. The analysis result, a Plan of
 * Items, is the only data handed from the check to the review and the run.
 */
package net.bravovan.launcher.ui;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.bravovan.launcher.data.InstalledAsset;
import net.bravovan.launcher.data.InstalledAssetStore;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.GameVersion;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * The version-migration flow: pick a target version, every mod/pack is
 * analysed against it (including the dependencies the new versions
 * bring), the result shows what works and what doesn't, then the
 * profile is either copied to the new version (recommended) or changed
 * in place. In-place downgrades back the worlds up first.
 */
final class VersionMigration {
    /**
     * Only static entry points; nothing is instantiated.
     */
    private VersionMigration() {}

    /** The migration modal, starting at the version pick. */
    static void show(StackPane overlayHost, Instance instance, Runnable onDone) {
        // A null preselect makes the modal open at the version pick.
        show(overlayHost, instance, onDone, null);
    }

    /** Same modal, but starting from a target chosen in the popover. */
    static void show(StackPane overlayHost, Instance instance, Runnable onDone, String preselect) {
        // This one card is the modal's body for every step; each step swaps its children with
        // setAll rather than building a new card.
        var card = new VBox(14);
        card.getStyleClass().addAll("glass-panel", "modal-card", "migrate-card");
        card.setMaxWidth(620);
        card.setPrefWidth(620);
        // The card is capped to the host's height so the buttons stay on
        // screen; long lists scroll inside it.
        card.setMaxHeight(640);
        // The binding wins over the fixed value above: a 600 px host gives a 540 px cap, while an
        // 800 px host is held at 640.
        card.maxHeightProperty().bind(javafx.beans.binding.Bindings.min(640, overlayHost.heightProperty().subtract(60)));

        var backdrop = new StackPane(card);
        backdrop.getStyleClass().add("modal-backdrop");
        // Fades the backdrop out over 160 ms and only removes it from the host once the fade ends;
        // Cancel, the error Close, Done and backdrop clicks all end here.
        Runnable close = () -> {
            var out = new javafx.animation.FadeTransition(javafx.util.Duration.millis(160), backdrop);
            out.setToValue(0);
            out.setOnFinished(e -> overlayHost.getChildren().remove(backdrop));
            out.play();
        };
        // The busy key is put by analyzeStep and runStep before their work starts and removed in
        // their completion handlers.
        backdrop.setOnMouseClicked(e -> {
            // An analysis or copy in flight keeps its modal up. Only the
            // dimmed background dismisses - clicks on the card must
            // never close it.
            if (e.getTarget() == backdrop
                    && !Boolean.TRUE.equals(card.getProperties().get("busy"))) close.run();
        });
        // Added as the host's last child, so it is drawn above whatever the host already shows.
        overlayHost.getChildren().add(backdrop);
        // The motion language's reveal, for the backdrop too.
        backdrop.setOpacity(0);
        // Fades from the zero opacity set above to full over 180 ms.
        var in = new javafx.animation.FadeTransition(javafx.util.Duration.millis(180), backdrop);
        in.setToValue(1);
        in.play();
        // Played right after the fade, so the card grows from 96% to full size while the backdrop
        // appears.
        var rise = new javafx.animation.ScaleTransition(javafx.util.Duration.millis(260), card);
        rise.setFromX(0.96);
        rise.setFromY(0.96);
        rise.setToX(1);
        rise.setToY(1);
        rise.setInterpolator(javafx.animation.Interpolator.SPLINE(0.16, 1, 0.3, 1));
        rise.play();

        // A target picked in the popover skips the pick step and goes straight to the analysis.
        if (preselect != null) analyzeStep(card, instance, preselect, close, onDone);
        else pickStep(card, instance, close, onDone);
    }

    /**
     * The version-switch popover: no modal - a grid of every version as a
     * VELO art tile, newest first, current one marked and not clickable.
     * Picking a tile marks it and enables the switch button at the
     * popover's bottom.
     */
    static void popover(javafx.scene.Node anchor, StackPane overlayHost, Instance instance, Runnable onDone) {
        var title = new Label("Switch version");
        title.getStyleClass().add("panel-title");
        var note = new Label("MODS COME ALONG");
        note.getStyleClass().add("home-card-note");
        var heading = new HBox(title,
                new javafx.scene.layout.Region(), note);
        // The empty Region between title and note is a spacer that takes all spare width, pushing
        // the note to the right edge.
        javafx.scene.layout.HBox.setHgrow(heading.getChildren().get(1), Priority.ALWAYS);
        heading.setAlignment(Pos.BASELINE_LEFT);

        // Two columns, filled left to right and then down by the loop below.
        var grid = new javafx.scene.layout.GridPane();
        grid.setHgap(6);
        grid.setVgap(6);

        var text = new Label("");
        text.getStyleClass().add("t-muted");
        text.setWrapText(true);
        javafx.scene.layout.HBox.setHgrow(text, Priority.ALWAYS);
        var go = new Button("Switch");
        go.getStyleClass().add("white-pill");
        // Stays disabled until a tile is clicked; the pref-size minimum keeps the growing text
        // label from squeezing it.
        go.setDisable(true);
        go.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        // Selection state shared by the tile handlers and the switch button.
        final String[] picked = { null };
        // Every tile, so a click can hide the ring of whichever tile was picked before.
        java.util.List<StackPane> tiles = new java.util.ArrayList<>();

        // The loop walks the values backwards, so the last constant, which the badge code treats
        // as the newest, fills the first cell.
        var all = GameVersion.values();
        // Counts placed tiles apart from i; tile n goes to column n % 2 and row n / 2, so the
        // sixth tile (n = 5) lands at column 1, row 2.
        int n = 0;
        for (int i = all.length - 1; i >= 0; i--) {
            final var version = all[i];
            // The profile's version is matched by id string; its tile is shown but gets no click
            // handler.
            boolean current = version.id().equals(instance.mcVersion());

            var art = new javafx.scene.image.ImageView();
            art.setFitWidth(196);
            art.setFitHeight(74);
            art.setPreserveRatio(false);
            // Worked crop: a 392×200 image gives h = 392 × 74 / 196 = 148, so the viewport starts
            // at y = 26 and keeps the middle 148 rows; an image already flatter than the tile gets
            // no viewport and is stretched, since the ratio is not kept.
            VersionArt.load(version.id(), image -> {
                art.setImage(image);
                // Covering crop: keep the tile's ratio, cut vertically to fit.
                double h = image.getWidth() * 74 / 196;
                if (h < image.getHeight()) {
                    art.setViewport(new javafx.geometry.Rectangle2D(0,
                            (image.getHeight() - h) / 2, image.getWidth(), h));
                }
            });

            var shade = new javafx.scene.layout.Region();
            shade.getStyleClass().add("version-tile-shade");
            var name = new Label(version.id());
            name.getStyleClass().add("version-tile-name");
            // One badge says why this version is worth noticing; the
            // second line says what it means for the player.
            String badge = current ? "CURRENT"
                    : i == all.length - 1 ? "NEWEST"
                    : version.id().startsWith("1.8") ? "PVP"
                    : version.id().startsWith("1.9") ? "LEGACY"
                    : version.id().equals("1.21.1") ? "LTS" : null;
            // Only 1.8 and 1.9 ids get the legacy line; every other non-current tile says its mods
            // are checked first.
            var sub = new Label(current ? "You are here"
                    : version.id().startsWith("1.8") || version.id().startsWith("1.9")
                            ? "Velo legacy mod" : "Mods are checked first");
            sub.getStyleClass().add("version-tile-sub");
            var words = new VBox(1, name, sub);
            words.setAlignment(Pos.BOTTOM_LEFT);
            words.setPadding(new Insets(8, 10, 8, 10));

            // Stacked back to front: art, then the shade, then the text; the tag and the ring
            // added below sit above these.
            var tile = new StackPane(art, shade, words);
            if (badge != null) {
                var tag = new Label(badge);
                // The newest tile gets its own tag style, the current tile another, and every
                // other badge the red-named one.
                tag.getStyleClass().addAll("version-tile-tag",
                        badge.equals("NEWEST") ? "version-tile-tag-new"
                        : current ? "version-tile-tag-cur" : "version-tile-tag-red");
                StackPane.setAlignment(tag, Pos.TOP_RIGHT);
                StackPane.setMargin(tag, new Insets(7));
                tile.getChildren().add(tag);
            }
            tile.getStyleClass().addAll("version-tile", "no-motion",
                    current ? "version-tile-current" : "version-tile-pick");
            // The selection ring, drawn over the tile without moving it:
            // the grid stays perfectly aligned while you hunt.
            var ring = new javafx.scene.layout.Region();
            ring.getStyleClass().add("version-tile-ring");
            ring.setMouseTransparent(true);
            ring.setVisible(false);
            tile.getChildren().add(ring);
            // Stored on the tile so another tile's click handler can reach it through the tiles
            // list.
            tile.getProperties().put("ring", ring);
            // Fixed at the art's 196×74 so every grid cell is the same size and the clip below
            // covers the tile exactly.
            tile.setMinSize(196, 74);
            tile.setMaxSize(196, 74);
            var clip = new javafx.scene.shape.Rectangle(196, 74);
            clip.setArcWidth(28);
            clip.setArcHeight(28);
            tile.setClip(clip);

            // The current version has no handler, so it can never be picked.
            if (!current) {
                tile.setOnMouseClicked(e -> {
                    picked[0] = version.id();
                    // Hides every ring, this tile's included, and then shows this one, so one ring
                    // is visible at a time.
                    tiles.forEach(t -> ((javafx.scene.Node)
                            t.getProperties().get("ring")).setVisible(false));
                    ring.setVisible(true);
                    go.setDisable(false);
                    go.setText("Switch to " + version.id());
                    // The footer text tells the player what the chosen version will mean, using
                    // the same 1.8/1.9 test as the tile's second line.
                    text.setText(version.id().startsWith("1.8") || version.id().startsWith("1.9")
                            ? "A new " + version.id() + " profile on the Velo legacy mod"
                            : "Your mods are checked first");
                });
            }
            tiles.add(tile);
            grid.add(tile, n % 2, n / 2);
            n++;
        }

        var foot = new javafx.scene.layout.HBox(10, go, text);
        foot.setAlignment(Pos.CENTER_LEFT);
        foot.getStyleClass().add("version-pop-foot");

        var content = new VBox(12, heading, grid, foot);
        // The returned handle is kept so the switch button can hide the popover.
        var popup = Popover.show(anchor, content, Popover.Side.BELOW_LEFT, 430);

        // The null check covers a press with nothing picked; the popover is hidden before the
        // modal opens so the two never show together.
        go.setOnAction(e -> {
            if (picked[0] == null) return;
            popup.hide();
            show(overlayHost, instance, onDone, picked[0]);
        });
    }

    /**
     * Shows every version but the profile's own as a clickable tile, newest first, each tagged
     * Upgrade or Downgrade by its position in the version list; a click starts the analysis for
     * that version.
     */
    private static void pickStep(VBox card, Instance instance, Runnable close, Runnable onDone) {
        var title = heading("Change Minecraft version");
        var sub = muted("Move \"" + instance.name() + "\" with its mods, packs and settings. "
                + "You'll see what works before anything changes.");

        // One tile per other version, newest first, with its direction
        // as a small pill.
        var targets = new javafx.scene.layout.FlowPane(10, 10);
        // Is -1 when the profile's version is not in the list, which makes every tile an Upgrade
        // since each i is at least 0.
        var currentIndex = indexOf(instance.mcVersion());
        var all = GameVersion.values();
        for (int i = all.length - 1; i >= 0; i--) {
            var version = all[i];
            if (version.id().equals(instance.mcVersion())) continue;
            // Direction comes only from list position: with the current version at index 3, index
            // 5 is an Upgrade and index 1 a Downgrade.
            boolean up = i > currentIndex;
            var tile = new VBox(4);
            tile.getStyleClass().add("migrate-target");
            var kind = new Label(up ? "Upgrade" : "Downgrade");
            kind.getStyleClass().addAll("migrate-target-kind",
                    up ? "migrate-up" : "migrate-down");
            tile.getChildren().add(VersionArt.tile(version.id(), false, 200));
            tile.getChildren().addAll(kind);
            // Only the last entry in the list gets the Newest pill.
            if (i == all.length - 1) {
                var newest = new Label("Newest");
                newest.getStyleClass().addAll("version-tag-pill", "version-tag-newest");
                tile.getChildren().add(newest);
            }
            // version is declared inside the loop, so each handler captures its own tile's id.
            tile.setOnMouseClicked(e -> analyzeStep(card, instance, version.id(), close, onDone));
            targets.getChildren().add(tile);
        }

        var cancel = new Button("Cancel");
        cancel.setOnAction(e -> close.run());
        // Fit to width with no horizontal bar, so the flow pane wraps its tiles to the card's
        // width and only scrolls vertically.
        var scroll = new javafx.scene.control.ScrollPane(targets);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("migrate-scroll");
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        javafx.scene.layout.VBox.setVgrow(scroll, Priority.ALWAYS);
        // Replaces whatever the card showed before, which is how Back from the review returns
        // here.
        card.getChildren().setAll(title, sub, scroll, buttons(cancel));
        UiMotion.stagger(targets, 8);
    }

    /**
     * Shows a progress bar and skeleton, runs analyze off the FX thread, then opens the review, or
     * shows the error with a Back button.
     */
    private static void analyzeStep(VBox card, Instance instance,
            String target, Runnable close, Runnable onDone) {
        var title = heading(instance.mcVersion() + "  →  " + target);
        var status = muted("Checking every mod and pack on Modrinth...");
        var progress = new ProgressBar(0);
        progress.setMaxWidth(Double.MAX_VALUE);
        progress.getStyleClass().add("migrate-progress");
        // A skeleton while the per-mod Modrinth checks run.
        card.getChildren().setAll(title, status, progress, net.bravovan.launcher.ui.Skeleton.list(5));
        // Set before the work starts so a backdrop click cannot close the modal while the checks
        // run.
        card.getProperties().put("busy", true);

        // Each progress fraction from the worker is passed to the FX thread, since the bar may
        // only be changed there.
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> analyze(instance, target,
                        fraction -> Platform.runLater(() -> progress.setProgress(fraction))),
                        java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor())
                .whenComplete((plan, error) -> Platform.runLater(() -> {
                    card.getProperties().remove("busy");
                    // analyze itself always returns a Plan, so a null plan here means the task
                    // threw.
                    if (plan == null) {
                        status.setText("Couldn't check the mods ("
                                + (error == null ? "unknown error" : error.getMessage()) + ").");
                        var back = new Button("Back");
                        back.setOnAction(e -> pickStep(card, instance, close, onDone));
                        card.getChildren().setAll(title, status, buttons(back));
                        return;
                    }
                    reviewStep(card, instance, plan, close, onDone);
                }));
    }

    /**
     * Builds a Plan in three stages: list the files in the mods, resource pack and shader pack
     * folders, look up a target-version release for each on Modrinth in parallel, then add
     * required dependencies of the moving mods that the plan does not already hold. Items come out
     * in folder order, then by sorted path within each folder.
     */
    private static Plan analyze(Instance instance, String target, java.util.function.DoubleConsumer progress) {
        // Every installed asset: its file plus the recorded Modrinth
        // identity behind it, if any. Files without a record can't be
        // checked.
        var items = new java.util.ArrayList<Item>();
        // A LinkedHashMap keeps the mods, resource packs, shader packs order through forEach.
        Map<InstalledAssetStore.Kind, Path> folders = new LinkedHashMap<>();
        folders.put(InstalledAssetStore.Kind.MOD, InstancePaths.modsDir(instance.id()));
        folders.put(InstalledAssetStore.Kind.RESOURCE_PACK,
                InstancePaths.resourcePacksDir(instance.id()));
        folders.put(InstalledAssetStore.Kind.SHADER_PACK,
                InstancePaths.shaderPacksDir(instance.id()));

        // One task per asset: the version lookups for every asset go out
        // together instead of one by one.
        var todo = new java.util.ArrayList<Object[]>();
        // Records for this kind are looked up by each file's enabled name, so a disabled file
        // still finds its record.
        folders.forEach((kind, folder) -> {
            var known = InstalledAssetStore.asMap(
                    InstalledAssetStore.loadAll(instance.id(), kind));
            // A folder that cannot be listed adds no items for its kind.
            try (var files = java.nio.file.Files.list(folder)) {
                // Regular files for every kind; directories only for packs, which may sit
                // unpacked, and never for mods.
                for (Path file : files.filter(p -> java.nio.file.Files.isRegularFile(p)
                        || kind != InstalledAssetStore.Kind.MOD && java.nio.file.Files.isDirectory(p))
                        .sorted().toList()) {
                    String name = file.getFileName().toString();
                    // "x.jar.disabled" becomes "x.jar"; a name without the suffix is kept as is.
                    String enabled = name.endsWith(".disabled") ? name.substring(0,
                            name.length() - ".disabled".length()) : name;
                    // Velo's own mods never migrate.
                    if (kind == InstalledAssetStore.Kind.MOD
                            && (enabled.startsWith("velo-client-")
                                || enabled.startsWith("fabric-api-")
                                || enabled.startsWith("velo-addons-"))) continue;
                    // Slot order is kind, file, record or null, disabled flag; the casts in the
                    // task below read the same positions.
                    todo.add(new Object[] { kind, file, known.get(enabled),
                            name.endsWith(".disabled") });
                }
            } catch (java.io.IOException ignored) {}
        });

        // Shared by all tasks; finished tasks, failed ones included, each count once toward
        // progress.
        var done = new java.util.concurrent.atomic.AtomicInteger();
        var futures = new java.util.ArrayList<java.util.concurrent.CompletableFuture<Item>>();
        // At most six Modrinth requests at a time.
        var limit = new java.util.concurrent.Semaphore(6);
        for (Object[] t : todo) {
            // Each asset's lookup runs on its own virtual thread; the semaphore alone bounds how
            // many reach Modrinth at once.
            futures.add(java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                var kind = (InstalledAssetStore.Kind) t[0];
                Path file = (Path) t[1];
                var asset = (InstalledAsset) t[2];
                boolean disabled = (boolean) t[3];
                try {
                    limit.acquire();
                    // No record means no project to look up, so the item is unchecked and stays.
                    if (asset == null) {
                        // Unknown to the record: can't be checked.
                        return new Item(kind, file, null, disabled, null, false);
                    }
                    // The first version returned is taken as the move target; an empty list leaves
                    // target null but checked true, which the review lists as not available yet.
                    var versions = VersionDropdown.versionsFor(asset.projectId(), target, kind);
                    return new Item(kind, file, asset, disabled,
                            versions.isEmpty() ? null : versions.get(0), true);
                } catch (Exception checkFailed) {
                    return new Item(kind, file, asset, disabled, null, false);
                } finally {
                    limit.release();
                    // Reports after every task, so 3 of 12 done gives 0.25; Math.max keeps the
                    // divisor at least 1.
                    progress.accept(done.incrementAndGet() / (double) Math.max(1, todo.size()));
                }
            }, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor()));
        }
        // Joined in submission order, so items keep the sorted listing order whatever order the
        // lookups finish in.
        for (var f : futures) items.add(f.join());

        // Dependencies the new versions require that aren't already
        // part of the plan.
        Set<String> planned = new java.util.HashSet<>();
        // Seeding with the moving projects keeps a dependency that is already moving from being
        // added again.
        for (Item item : items) if (item.moves()) planned.add(item.target().projectId());
        var extra = new java.util.ArrayList<ModrinthClient.ProjectVersion>();
        for (Item item : items) {
            // Only moving mods bring dependencies; kept items and packs add none.
            if (!item.moves() || item.kind() != InstalledAssetStore.Kind.MOD) continue;
            for (var dep : item.target().requiredDependencies()) {
                // add returns false for an id already seen, so a dependency shared by several mods
                // is looked up once.
                if (dep.projectId() == null || !planned.add(dep.projectId())) continue;
                if ("P7dR8mSH".equals(dep.projectId())) continue; // Fabric API
                try {
                    // A dependency with no release for the target, or whose lookup fails, is left
                    // out of the plan.
                    var versions = VersionDropdown.versionsFor(dep.projectId(), target, InstalledAssetStore.Kind.MOD);
                    if (!versions.isEmpty()) extra.add(versions.get(0));
                } catch (Exception ignored) {}
            }
        }
        return new Plan(target, items, extra);
    }

    /**
     * Sorts the plan's items into groups for display, and offers copy or in-place with an optional
     * world copy before runStep.
     */
    private static void reviewStep(VBox card, Instance instance, Plan plan,
            Runnable close, Runnable onDone) {
        // By list position: with the profile at index 4 and the target at index 0 this is a
        // downgrade.
        boolean downgrade = indexOf(plan.targetVersion()) < indexOf(instance.mcVersion());
        var moving = plan.items().stream().filter(Item::moves).toList();
        // The four filters put each item in exactly one group: moving items first, then any pack
        // that stays, then a staying mod by whether its lookup ran.
        var missing = plan.items().stream().filter(i -> !i.moves() && i.checked() && !i.pack()).toList();
        var unchecked = plan.items().stream().filter(i -> !i.moves() && !i.checked() && !i.pack()).toList();
        var packsAsIs = plan.items().stream().filter(i -> !i.moves() && i.pack()).toList();
        long mods = plan.items().stream().filter(i -> i.kind() == InstalledAssetStore.Kind.MOD).count();
        long modsMoving = moving.stream().filter(i -> i.kind() == InstalledAssetStore.Kind.MOD).count();

        var title = heading(instance.mcVersion() + "  →  " + plan.targetVersion());
        // For 12 mods, 9 moving and 2 extra dependencies this reads "9 of 12 mods are available
        // for <target>, plus 2 new dependencies they need."
        var summary = muted(mods == 0
                ? "No mods to move - packs and settings come along."
                : modsMoving + " of " + mods + " mods are available for " + plan.targetVersion()
                + (plan.extraDependencies().isEmpty() ? ""
                        : ", plus " + plan.extraDependencies().size() + " new dependencies they need") + ".");

        var groups = new VBox(14);
        if (!missing.isEmpty())
            groups.getChildren().add(group("Not available for " + plan.targetVersion() + " yet",
                    "migrate-missing", "warning", "#f7c04a", missing,
                    i -> i.kind() == InstalledAssetStore.Kind.MOD ? "kept, disabled" : "kept as is"));
        if (!unchecked.isEmpty())
            groups.getChildren().add(group("Can't be checked (not on Modrinth)",
                    "migrate-unknown", "info", "#A9A9B3", unchecked,
                    i -> i.kind() == InstalledAssetStore.Kind.MOD ? "kept, disabled" : "kept as is"));
        if (!packsAsIs.isEmpty())
            groups.getChildren().add(group("Coming along as they are",
                    "migrate-ok", "check", "#7dd3a0", packsAsIs,
                    i -> "pack works on " + plan.targetVersion()));
        if (!moving.isEmpty())
            groups.getChildren().add(group("Moving",
                    "migrate-ok", "check", "#7dd3a0", moving,
                    i -> (i.asset() == null ? "" : "v" + i.asset().versionNumber() + "  →  ")
                            + "v" + i.target().versionNumber()));

        var scroll = new javafx.scene.control.ScrollPane(groups);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("scroll-pane");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // The group makes the two choices exclusive; copy starts selected.
        var mode = new javafx.scene.control.ToggleGroup();
        var copy = new javafx.scene.control.RadioButton(
                "Make a copy for " + plan.targetVersion() + " (recommended - this profile stays as it is)");
        var inPlace = new javafx.scene.control.RadioButton("Change this profile");
        copy.setToggleGroup(mode);
        inPlace.setToggleGroup(mode);
        copy.setSelected(true);
        // Copying worlds is asked in both directions; changing in place
        // disables the question.
        var worlds = new javafx.scene.control.CheckBox(downgrade
                ? "Copy worlds too (opening a world in an older version can break it - the originals stay safe)"
                : "Copy worlds too");
        worlds.setWrapText(true);
        // Bound, so choosing in-place greys out the world question and choosing copy again
        // restores it.
        worlds.disableProperty().bind(inPlace.selectedProperty());
        // On an upgrade the note is empty; visible and managed are both bound, so while hidden it
        // also takes no layout space.
        var worldNote = muted(downgrade
                ? "Changing this profile backs its worlds up first - an older version can break newer worlds." : "");
        worldNote.visibleProperty().bind(inPlace.selectedProperty());
        worldNote.managedProperty().bind(inPlace.selectedProperty());
        var options = new VBox(8, copy, worlds, inPlace, worldNote);
        options.getStyleClass().add("migrate-options");

        var back = new Button("Back");
        back.setOnAction(e -> pickStep(card, instance, close, onDone));
        var go = new Button((downgrade ? "Downgrade to " : "Move to ") + plan.targetVersion());
        go.getStyleClass().add("primary-button");
        // The radio and check box states are read when the button is pressed, not when the review
        // is built.
        go.setOnAction(e -> runStep(card, instance, plan, copy.isSelected(), worlds.isSelected(),
                close, onDone));

        card.getChildren().setAll(title, summary, scroll, options, buttons(back, go));
        UiMotion.stagger(groups, 6);
    }

    /**
     * One titled block per group: a heading with the item count and a coloured icon, then one row
     * per item with its kind, its title and the text the note function gives it.
     */
    private static javafx.scene.Node group(String heading, String style, String icon,
            String color, java.util.List<Item> items, java.util.function.Function<Item, String> note) {
        var head = new Label(heading + "  ·  " + items.size());
        head.setGraphic(Icons.icon(icon, 14, javafx.scene.paint.Color.web(color), 2.2));
        head.getStyleClass().add("migrate-group-title");
        var rows = new VBox(2);
        for (Item item : items) {
            var name = new Label(item.title());
            name.getStyleClass().add("migrate-row-name");
            // The switch covers all three kinds, so it compiles as an expression with no default
            // case.
            var kind = new Label(switch (item.kind()) {
                case MOD -> "Mod";
                case RESOURCE_PACK -> "Pack";
                case SHADER_PACK -> "Shader";
            });
            kind.getStyleClass().add("migrate-row-kind");
            var spacer = new javafx.scene.layout.Region();
            javafx.scene.layout.HBox.setHgrow(spacer, Priority.ALWAYS);
            var right = new Label(note.apply(item));
            right.getStyleClass().add("migrate-row-note");
            var row = new javafx.scene.layout.HBox(8, kind, name, spacer, right);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("migrate-row");
            rows.getChildren().add(row);
        }
        var box = new VBox(6, head, rows);
        box.getStyleClass().addAll("migrate-group", style);
        return box;
    }

    /**
     * Mirrors analyzeStep for the file work: busy flag, execute on a virtual thread with status
     * and progress passed to the FX thread, then the summary or an error with Close.
     */
    private static void runStep(VBox card, Instance instance, Plan plan, boolean copy,
            boolean copyWorlds, Runnable close, Runnable onDone) {
        var title = heading((copy ? "Making your " : "Moving to ") + plan.targetVersion()
                + (copy ? " copy" : ""));
        var status = muted("Starting...");
        var progress = new ProgressBar(0);
        progress.setMaxWidth(Double.MAX_VALUE);
        progress.getStyleClass().add("migrate-progress");
        card.getChildren().setAll(title, status, progress);
        card.getProperties().put("busy", true);

        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> {
                    try {
                        // execute throws IOException, which a Supplier cannot, so it is rethrown
                        // as UncheckedIOException and arrives as the error below.
                        return execute(instance, plan, copy, copyWorlds, (s, p) -> Platform.runLater(() -> {
                            status.setText(s);
                            progress.setProgress(p);
                        }));
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                }, java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor())
                .whenComplete((result, error) -> Platform.runLater(() -> {
                    card.getProperties().remove("busy");
                    if (error != null) {
                        status.setText("Something went wrong: " + error.getMessage()
                                + (copy ? " - your original profile is untouched." : ""));
                        var ok = new Button("Close");
                        ok.setOnAction(e -> close.run());
                        card.getChildren().setAll(title, status, buttons(ok));
                        return;
                    }
                    doneStep(card, result, plan, close, onDone);
                }));
    }

    /** Runs on a worker thread: filesystem work plus progress callbacks. */
    private static Instance execute(Instance source, Plan plan, boolean copy, boolean copyWorlds,
            java.util.function.BiConsumer<String, Double> status) throws java.io.IOException {
        // Copy mode creates and saves a new profile and copies config, the four settings files,
        // the icon and optionally the saves; in-place mode keeps the same id with the new version.
        // Both then move or keep each item, download extra dependencies, and report progress
        // through status.
        Instance target;
        if (copy) {
            status.accept("Creating the profile...", .02);
            target = InstanceStore.createNew(
                    source.name() + " (" + plan.targetVersion() + ")",
                    plan.targetVersion(), source.icon());
            // withSettings returns a new Instance, so the result is reassigned before saving.
            target = target.withSettings(source.ramMinMb(), source.ramMaxMb(), source.extraJvmArgs());
            InstanceStore.save(target);

            Path from = InstancePaths.gameDir(source.id());
            Path to = InstancePaths.gameDir(target.id());
            // Settings and servers always carry over.
            status.accept("Copying settings, servers and keybinds...", .05);
            copyTree(from.resolve("config"), to.resolve("config"));
            // copyFile skips any of these that do not exist in the source.
            for (String file : new String[] { "options.txt", "servers.dat",
                    "optionsof.txt", "optionsshaders.txt" }) {
                copyFile(from.resolve(file), to.resolve(file));
            }
            if (copyWorlds) {
                status.accept("Copying worlds...", .08);
                copyTree(InstancePaths.savesDir(source.id()), InstancePaths.savesDir(target.id()));
            }
            Path icon = InstancePaths.iconFile(source.id());
            copyFile(icon, InstancePaths.iconFile(target.id()));
        } else {
            // Same id and folders as the source; this record is only saved after all file work, at
            // the end of the in-place path.
            target = new Instance(source.id(), source.name(), plan.targetVersion(),
                    source.icon(), source.createdAtEpochMillis(),
                    source.ramMinMb(), source.ramMaxMb(), source.extraJvmArgs());
            // In-place downgrades back the worlds up first.
            if (indexOf(plan.targetVersion()) < indexOf(source.mcVersion())) {
                // The backup goes under the profile's backups folder as saves-<old
                // version>-<current millis>, so repeated downgrades never overwrite one another.
                status.accept("Backing up worlds...", .05);
                copyTree(InstancePaths.savesDir(source.id()),
                        InstancePaths.dir(source.id()).resolve("backups")
                                .resolve("saves-" + source.mcVersion() + "-"
                                        + System.currentTimeMillis()));
            }
        }

        // Move compatible files, carry the rest.
        var items = plan.items();
        // Progress maps into 0.1–0.98: with 20 steps, step 5 reports 0.1 + 0.88 × 5 / 20 = 0.32;
        // "Done" then sets 1.0.
        int total = items.size() + plan.extraDependencies().size(), done = 0;
        for (Item item : items) {
            done++;
            // For in-place runs this is the same folder the item already sits in.
            Path targetFolder = folderOf(target, item.kind());
            java.nio.file.Files.createDirectories(targetFolder);
            String fileName = item.file().getFileName().toString();
            String enabledName = fileName.endsWith(".disabled")
                    ? fileName.substring(0, fileName.length() - ".disabled".length()) : fileName;
            status.accept((item.moves() ? "Downloading " : "Keeping ") + item.title() + "...",
                    .1 + .88 * done / Math.max(1, total));

            if (item.moves()) {
                // Copy passes null; in-place passes the file's enabled name to downloadAndRecord.
                String oldName = copy ? null : enabledName;
                if (!copy && item.disabled()) // back to its enabled name before the download
                    java.nio.file.Files.move(item.file(),
                            item.file().resolveSibling(enabledName),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                InstanceDetailView.downloadAndRecord(target, item.kind(), targetFolder, item.target(),
                        oldName, f -> {});
                // A mod that was disabled before is disabled again after its download, found by
                // the new version's primary file name; no primary file means nothing is renamed.
                if (item.disabled())
                    item.target().primaryFile().ifPresent(f ->
                            disable(targetFolder.resolve(f.filename())));
                continue;
            }

            // Kept as-is.
            if (item.kind() == InstalledAssetStore.Kind.MOD) {
                // Mods stay out of play until they work again.
                Path off = targetFolder.resolve(enabledName + ".disabled");
                // Copy writes x.jar.disabled into the new folder; in-place renames an enabled
                // file; an in-place file already named x.jar.disabled is already at off and is
                // left alone.
                if (copy) java.nio.file.Files.copy(item.file(), off,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                else if (!item.disabled()) java.nio.file.Files.move(item.file(), off,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // The record is written under the target id, so a later check can still find the
                // kept mod.
                if (item.asset() != null)
                    InstalledAssetStore.record(target.id(), item.kind(), item.asset());
                continue;
            }
            // Packs: kept as they are, works as before.
            if (copy) {
                // Unpacked packs are directories and need copyTree; Files.copy would copy only the
                // empty directory.
                if (java.nio.file.Files.isDirectory(item.file()))
                    copyTree(item.file(), targetFolder.resolve(fileName));
                else java.nio.file.Files.copy(item.file(), targetFolder.resolve(fileName),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                if (item.asset() != null)
                    InstalledAssetStore.record(target.id(), item.kind(), item.asset());
            }
        }
        // Dependencies the new versions need
        for (var dep : plan.extraDependencies()) {
            done++;
            status.accept("Adding a dependency...", .1 + .88 * done / Math.max(1, total));
            // Dependencies always go in enabled and have no previous file to replace.
            InstanceDetailView.downloadAndRecord(target, InstalledAssetStore.Kind.MOD,
                    InstancePaths.modsDir(target.id()), dep, null, f -> {});
        }
        // Only in-place runs need this: analyze never lists these files, so a copy never has them
        // in its mods folder.
        if (!copy) {
            // Velo's own mods for the old version are removed.
            try (var files = java.nio.file.Files.list(InstancePaths.modsDir(target.id()))) {
                for (Path file : files.filter(p -> {
                    var n = p.getFileName().toString();
                    return n.startsWith("velo-client-") || n.startsWith("fabric-api-")
                            || n.startsWith("velo-addons-");
                }).toList()) java.nio.file.Files.deleteIfExists(file);
            }
            // Saving last stores the new version on the same id.
            InstanceStore.save(target);
        }
        status.accept("Done", 1.0);
        return target;
    }

    /**
     * Shows a check badge that pops from zero scale with a back-out curve while the text rises 12
     * px, both in one parallel transition, plus a count of mods left disabled.
     */
    private static void doneStep(VBox card, Instance result, Plan plan,
            Runnable close, Runnable onDone) {
        var badge = new javafx.scene.layout.StackPane(
                Icons.icon("check", 34, javafx.scene.paint.Color.web("#7dd3a0"), 3));
        badge.getStyleClass().add("migrate-done-badge");
        badge.setScaleX(0);
        badge.setScaleY(0);
        var pop = new javafx.animation.ScaleTransition(javafx.util.Duration.millis(420), badge);
        pop.setToX(1);
        pop.setToY(1);
        pop.setInterpolator(UiMotion.BACK_OUT);

        var title = heading("\"" + result.name() + "\" is on " + plan.targetVersion());
        // Every mod that did not move was left disabled by execute, in both modes, so this count
        // is the disabled total.
        long off = plan.items().stream().filter(i -> !i.moves()
                && i.kind() == InstalledAssetStore.Kind.MOD).count();
        // One kept mod reads "1 mod is disabled until it's updated"; two read "2 mods are disabled
        // until they're updated".
        var note = muted(off == 0
                ? "Everything came along."
                : off + (off == 1 ? " mod is" : " mods are")
                        + " disabled until " + (off == 1 ? "it's" : "they're")
                        + " updated - you'll find them in the Mods list.");
        var center = new VBox(12, badge, title, note);
        center.setAlignment(Pos.CENTER);
        center.setPadding(new Insets(16, 0, 8, 0));

        var ok = new Button("Done");
        ok.getStyleClass().add("primary-button");
        ok.setOnAction(e -> {
            // The modal closes first, then the caller's refresh runs.
            close.run();
            onDone.run();
        });
        card.getChildren().setAll(center, buttons(ok));
        var rise = new javafx.animation.TranslateTransition(javafx.util.Duration.millis(360), center);
        rise.setFromY(12);
        rise.setToY(0);
        rise.setInterpolator(UiMotion.EASE_OUT);
        new javafx.animation.ParallelTransition(pop, rise).play();
    }

    private static Path folderOf(Instance instance, InstalledAssetStore.Kind kind) {
        return switch (kind) {
            case MOD -> InstancePaths.modsDir(instance.id());
            case RESOURCE_PACK -> InstancePaths.resourcePacksDir(instance.id());
            case SHADER_PACK -> InstancePaths.shaderPacksDir(instance.id());
        };
    }

    /**
     * Appends ".disabled" to the name, replacing any file already there; a missing file is skipped
     * and a failed rename leaves the file under its name.
     */
    private static void disable(Path file) {
        try {
            if (java.nio.file.Files.exists(file)) java.nio.file.Files.move(file,
                    file.resolveSibling(file.getFileName() + ".disabled"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException ignored) {}
    }

    /**
     * Position in GameVersion.values(), which the direction and downgrade checks compare; an
     * unknown id gives -1.
     */
    private static int indexOf(String version) {
        var all = GameVersion.values();
        for (int i = 0; i < all.length; i++) if (all[i].id().equals(version)) return i;
        return -1;
    }

    /**
     * A missing or non-regular source is skipped without error; otherwise the target's parent
     * folders are created and any existing file is overwritten.
     */
    private static void copyFile(Path from, Path to) throws java.io.IOException {
        if (java.nio.file.Files.isRegularFile(from)) {
            java.nio.file.Files.createDirectories(to.getParent());
            java.nio.file.Files.copy(from, to,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies only regular files, so empty subfolders are not recreated; a missing source copies
     * nothing.
     */
    private static void copyTree(Path from, Path to) throws java.io.IOException {
        if (!java.nio.file.Files.isDirectory(from)) return;
        try (var files = java.nio.file.Files.walk(from)) {
            for (Path file : files.filter(java.nio.file.Files::isRegularFile).toList()) {
                // Re-roots each file: from/World/region/r.0.0.mca lands at
                // to/World/region/r.0.0.mca.
                Path dest = to.resolve(from.relativize(file).toString());
                java.nio.file.Files.createDirectories(dest.getParent());
                java.nio.file.Files.copy(file, dest,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** One analysed file. {@code target} null = kept. */
    private record Item(InstalledAssetStore.Kind kind, Path file, InstalledAsset asset,
            boolean disabled, ModrinthClient.ProjectVersion target, boolean checked) {
        /**
         * Without a record the title is the file name with every ".disabled" removed.
         */
        String title() { return asset != null ? asset.title()
                : file.getFileName().toString().replace(".disabled", ""); }
        /**
         * A null target means the item stays; checked tells an empty lookup from one that never
         * ran or failed.
         */
        boolean moves() { return target != null; }
        boolean pack() { return kind != InstalledAssetStore.Kind.MOD; }
    }

    /**
     * targetVersion, the analysed files, and extra dependencies to download that no installed file
     * covers.
     */
    private record Plan(String targetVersion, java.util.List<Item> items,
            java.util.List<ModrinthClient.ProjectVersion> extraDependencies) {}

    private static Label heading(String text) {
        var label = new Label(text);
        label.getStyleClass().add("migrate-title");
        label.setWrapText(true);
        return label;
    }

    private static Label muted(String text) {
        var label = new Label(text);
        label.getStyleClass().add("t-muted");
        label.setWrapText(true);
        return label;
    }

    /**
     * The growing spacer comes first, pushing the given buttons to the right in the order passed.
     */
    private static javafx.scene.layout.HBox buttons(javafx.scene.control.Button... buttons) {
        var spacer = new javafx.scene.layout.Region();
        javafx.scene.layout.HBox.setHgrow(spacer, Priority.ALWAYS);
        var row = new javafx.scene.layout.HBox(8, spacer);
        row.getChildren().addAll(buttons);
        row.setAlignment(Pos.CENTER_RIGHT);
        return row;
    }
}
