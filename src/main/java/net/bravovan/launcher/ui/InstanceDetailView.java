/*
 * Builds one profile's page as an object whose fields hold the current tab kind, its PackSelection
 * and the row box, so callbacks can rebuild parts in place. page lays out the header and tabs and
 * calls showTab. showTab makes a fresh PackSelection and list for the kind and fills it through
 * refreshRows, which joins the folder on disk with the recorded assets. Search, install and
 * version change run network and file work on a shared virtual-thread executor, then return to the
 * FX thread and check that the same tab is still shown before touching rows. downloadAndRecord is
 * the shared step that downloads a file and keeps its off state and asset record in step.
 */
package net.bravovan.launcher.ui;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.bravovan.launcher.data.InstalledAsset;
import net.bravovan.launcher.data.InstalledAssetStore;
import net.bravovan.launcher.doctor.Diagnosis;
import net.bravovan.launcher.doctor.Doctor;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.launch.Downloader;
import net.bravovan.launcher.launch.GameVersion;
import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * A profile's page: its game version (switching brings the mods along), Fabric Loader and
 * graphics API, and its mods, resource packs and shader packs - switched on and off, put on
 * another version, or found and installed from the mod site.
 */
public final class InstanceDetailView {
    private static final String DISABLED = ".disabled";
    /**
     * One static executor that starts a virtual thread per task, shared by every page.
     */
    private static final ExecutorService WORK = Executors.newVirtualThreadPerTaskExecutor();

    private final LibraryView.Host host;
    private final Runnable back;
    /**
     * Not final: migrated replaces it with the stored profile after a version move and rebuilds
     * the page.
     */
    private Instance instance;
    /**
     * The tab on screen. Background callbacks compare the kind they captured against it and drop
     * results for a tab that has since changed.
     */
    private InstalledAssetStore.Kind kind = InstalledAssetStore.Kind.MOD;
    /**
     * Replaced, together with rows, on every tab switch.
     */
    private PackSelection selection;

    private final StackPane root = new StackPane();
    private final StackPane body = new StackPane();
    private final VBox results = new VBox(4);
    private final VBox notes = new VBox();
    private final TextField query = new TextField();
    /**
     * Reassigned by showTab; refreshRows always fills the current box.
     */
    private VBox rows = new VBox(4);

    private InstanceDetailView(LibraryView.Host host, Instance instance, Runnable back) {
        this.host = host;
        this.instance = instance;
        this.back = back;
    }

    /**
     * Returns the root stack pane, which stays the same node when page runs again after a
     * migration.
     */
    static Node build(LibraryView.Host host, Instance instance, Runnable back) {
        InstanceDetailView view = new InstanceDetailView(host, instance, back);
        view.page();
        return view.root;
    }

    private void page() {
        Label name = new Label(instance.name());
        name.getStyleClass().add("page-title");
        Button version = new Button(instance.mcVersion());
        version.setId("profile-version");
        version.getStyleClass().add("header-chip");
        version.setGraphic(Icons.icon("chevron-down", 12, Color.WHITE, 2.4));
        version.setContentDisplay(ContentDisplay.RIGHT);
        version.setTooltip(new Tooltip("Move this profile to another Minecraft version - its mods come along"));
        // migrated runs once the popover finishes a move.
        version.setOnAction(e -> VersionMigration.popover(version, host.overlay(), instance, this::migrated));

        HBox header = new HBox(12, BackButton.create("Profiles", back), LibraryView.icon(instance, 40), name, version);
        header.setAlignment(Pos.CENTER_LEFT);
        // The loader picker only knows the versions the launcher supports.
        if (GameVersion.byId(instance.mcVersion()) != null) header.getChildren().add(LoaderPicker.chip(instance, null));
        Node graphics = GraphicsApiToggle.build(instance);
        if (graphics != null) header.getChildren().add(graphics);
        Button share = new Button("Share");
        share.setOnAction(e -> ProfileCodeDialog.showShare(host.stage(), instance));
        header.getChildren().add(share);

        HBox tabs = new HBox();
        tabs.getStyleClass().add("segment-bar");
        tabs.setMaxWidth(Region.USE_PREF_SIZE);
        for (InstalledAssetStore.Kind k : InstalledAssetStore.Kind.values()) {
            Button tab = new Button(switch (k) {
                case MOD -> "Mods";
                case RESOURCE_PACK -> "Resource packs";
                case SHADER_PACK -> "Shader packs";
            });
            tab.setId("tab-" + k.name());
            tab.getStyleClass().setAll("button", "segmented-button");
            if (k == kind) tab.getStyleClass().add("segmented-button-active");
            // Switching back from Problems shows the search row again, since Problems hides it.
            tab.setOnAction(e -> {
                for (Node t : tabs.getChildren()) t.getStyleClass().remove("segmented-button-active");
                tab.getStyleClass().add("segmented-button-active");
                // query's parent is the search row HBox built further down; the handler only runs
                // on a click, when that row already exists.
                query.getParent().setVisible(true);
                query.getParent().setManaged(true);
                showTab(k);
            });
            tabs.getChildren().add(tab);
        }
        // The doctor's findings for this profile, with their fixes.
        Button problems = new Button("Problems");
        problems.setId("tab-problems");
        problems.getStyleClass().setAll("button", "segmented-button");
        problems.setOnAction(e -> {
            for (Node t : tabs.getChildren()) t.getStyleClass().remove("segmented-button-active");
            problems.getStyleClass().add("segmented-button-active");
            query.getParent().setVisible(false);
            query.getParent().setManaged(false);
            // body now holds only the doctor section until an asset tab calls showTab again.
            results.getChildren().clear();
            body.getChildren().setAll(DoctorPanel.section(instance, new DoctorPanel.Host() {
                @Override
                public void fixed(boolean all) {
                    // A fix may change the profile, so the host is told profiles changed.
                    host.profilesChanged();
                }

                @Override
                public void report(Diagnosis d) {
                    BugReportDialog.show(host.stage(), "Doctor couldn't fix: " + instance.name(), null,
                            Doctor.reportData(instance, d));
                }
            }));
        });
        tabs.getChildren().add(problems);

        query.setId("mod-search");
        Button find = new Button("Search");
        find.getStyleClass().add("glass-button");
        find.setOnAction(e -> search());
        query.setOnAction(e -> search());
        HBox.setHgrow(query, Priority.ALWAYS);
        HBox searchRow = new HBox(8, query, find);
        searchRow.setAlignment(Pos.CENTER_LEFT);
        results.setId("mod-results");

        VBox.setVgrow(body, Priority.ALWAYS);
        // The add-ons card's callback redraws the current tab through showTab(kind).
        VBox page = new VBox(14, header, PlusAddonsCard.build(instance, () -> showTab(kind)), tabs, searchRow, results, body);
        page.getStyleClass().add("page");
        page.setPadding(new Insets(24));
        root.getChildren().setAll(page);
        // Opens on the stored kind: MOD at first, or the last asset tab when a migration rebuilds
        // the page.
        showTab(kind);
    }

    private void showTab(InstalledAssetStore.Kind k) {
        // Resets search results, the query and notes, so a changelog card from another tab does
        // not linger.
        kind = k;
        results.getChildren().clear();
        notes.getChildren().clear();
        query.clear();
        query.setPromptText("Find " + noun(k) + " on the mod site");

        // A new PackSelection for each visit, bound to this kind's folder, with refreshRows as its
        // refresh hook.
        selection = new PackSelection(host.stage(), instance, k, folder(instance, k), noun(k));
        selection.setRefresh(this::refreshRows);
        rows = new VBox(4);
        rows.setId("pack-rows");
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("scroll-pane");
        VBox.setVgrow(scroll, Priority.ALWAYS);
        VBox list = new VBox(10, notes, scroll);
        Node bar = selection.bar();
        StackPane tab = new StackPane(list, bar);
        StackPane.setAlignment(bar, Pos.BOTTOM_CENTER);
        // The tab's keys leave with the tab.
        selection.installKeys(tab);
        body.getChildren().setAll(tab);
        refreshRows();
    }

    /** Lists the tab's folder again, with the mod site's record of each file where there is one. */
    private void refreshRows() {
        // kind is captured once, so the folder, the record map and the lookups all use the same
        // tab.
        InstalledAssetStore.Kind k = kind;
        // Records are fetched per refresh; a file with no record gets a row without a title from
        // the mod site and without a version chip.
        Map<String, InstalledAsset> known = InstalledAssetStore.asMap(InstalledAssetStore.loadAll(instance.id(), k));
        List<Path> files;
        // try-with-resources closes the directory stream. A missing or unreadable folder gives an
        // empty list and the "No ... yet" line, and files are sorted by their name without
        // ".disabled", ignoring case.
        try (Stream<Path> all = Files.list(folder(instance, k))) {
            // Hidden files and unfinished downloads aren't the player's; mods are files, packs
            // may be folders.
            files = all.filter(p -> !p.getFileName().toString().startsWith(".")
                            && !p.getFileName().toString().endsWith(".part")
                            && (k != InstalledAssetStore.Kind.MOD || Files.isRegularFile(p)))
                    .sorted(Comparator.comparing((Path p) -> key(p.getFileName().toString()).toLowerCase(Locale.ROOT)))
                    .toList();
        } catch (IOException e) {
            files = List.of();
        }
        // Every refresh decorates each row between beginRows and endRows, in that order.
        selection.beginRows();
        rows.getChildren().clear();
        for (Path file : files) {
            // The lookup goes through key, so "sodium.jar.disabled" finds the record stored under
            // "sodium.jar".
            HBox row = row(file, known.get(key(file.getFileName().toString())));
            selection.decorate(row, file, true);
            rows.getChildren().add(row);
        }
        selection.endRows();
        if (files.isEmpty()) {
            Label none = new Label("No " + noun(k) + " yet - find some on the mod site above.");
            none.getStyleClass().add("t-muted");
            rows.getChildren().add(none);
        }
    }

    private HBox row(Path file, InstalledAsset asset) {
        String fileName = file.getFileName().toString();
        // A ".disabled" suffix marks a switched-off file: the row says Off and is drawn at half
        // opacity.
        boolean off = fileName.endsWith(DISABLED);
        Label title = new Label(asset != null ? asset.title() : key(fileName));
        title.getStyleClass().add("settings-row-label");
        Label sub = new Label(off ? "Off  ·  " + key(fileName) : key(fileName));
        sub.getStyleClass().add("settings-row-hint");
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox row = new HBox(10, new VBox(2, title, sub), grow);
        // Only recorded files get a version chip, since picking a version needs the asset's
        // project.
        if (asset != null)
            row.getChildren().add(VersionDropdown.chip(instance, kind, asset, v -> changeVersion(asset, v)));
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("mod-row");
        if (off) row.setOpacity(0.5);
        return row;
    }

    /** Swaps an installed file for another version of it, then shows what changed. */
    private void changeVersion(InstalledAsset asset, ModrinthClient.ProjectVersion target) {
        // kind and instance are captured before the background work, so the file lands in the
        // profile and folder that started the change.
        InstalledAssetStore.Kind k = kind;
        Instance on = instance;
        Toasts.show(root, "download", "#7dbbff", "Getting " + asset.title() + " " + target.versionNumber() + "...");
        WORK.execute(() -> {
            try {
                // The old file name is passed so the previous file is removed and a switched-off
                // one stays off; progress is ignored here.
                downloadAndRecord(on, k, folder(on, k), target, asset.filename(), p -> {});
                Platform.runLater(() -> {
                    // Rows and notes are touched only if the player is still on the same tab; the
                    // toast shows either way.
                    if (kind == k) {
                        refreshRows();
                        notes.getChildren().setAll(changelog(asset, target, k));
                    }
                    Toasts.show(root, asset.title() + " is on " + target.versionNumber());
                });
            } catch (IOException ex) {
                Platform.runLater(() -> Toasts.show(root, "warning", "#ff9a9a",
                        "Couldn't change " + asset.title() + ": " + ex.getMessage()));
            }
        });
    }

    private Node changelog(InstalledAsset from, ModrinthClient.ProjectVersion to, InstalledAssetStore.Kind k) {
        // Reads title, old version, arrow and new version, e.g. "Sodium   v0.5.3  →  v0.5.8".
        Label heading = new Label(from.title() + "   v" + from.versionNumber() + "  →  v" + to.versionNumber());
        heading.getStyleClass().add("settings-card-title");
        Button close = new Button();
        close.setGraphic(Icons.icon("close", 14, Color.web("#A9A9B3"), 2.2));
        close.getStyleClass().addAll("icon-button", "icon-button-flat");
        close.setOnAction(e -> notes.getChildren().clear());
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox top = new HBox(8, heading, grow, close);
        top.setAlignment(Pos.CENTER_LEFT);
        VBox card = new VBox(8, top, ChangelogView.between(from.projectId(), instance.mcVersion(),
                k.modrinthProjectType(), from.versionId(), to));
        card.getStyleClass().add("glass-card");
        card.setId("version-notes");
        return card;
    }

    /** The mod site's projects of the tab's kind for this profile's version. */
    private void search() {
        // kind is captured so results that arrive after a tab switch are dropped at the check
        // below.
        InstalledAssetStore.Kind k = kind;
        String q = query.getText().strip();
        results.getChildren().setAll(Skeleton.list(3));
        CompletableFuture.supplyAsync(() -> {
            try {
                return ModrinthClient.search(q, k.modrinthProjectType(), instance.mcVersion(), "relevance", 0, 8).hits();
            } catch (IOException e) {
                // An IOException becomes null so the reply can tell a failed request from an empty
                // result.
                return null;
            }
        }, WORK).thenAccept(hits -> Platform.runLater(() -> {
            if (kind != k) return;
            results.getChildren().clear();
            if (hits == null || hits.isEmpty()) {
                Label none = new Label(hits == null ? "Couldn't reach the mod site - try again"
                        : "Nothing found for Minecraft " + instance.mcVersion());
                none.getStyleClass().add("t-muted");
                results.getChildren().add(none);
                return;
            }
            // Installed project ids are read when results arrive, so a hit already recorded for
            // this kind shows a disabled "Installed" button.
            Set<String> have = InstalledAssetStore.loadAll(instance.id(), k).stream()
                    .map(InstalledAsset::projectId).collect(Collectors.toSet());
            for (ModrinthClient.SearchHit hit : hits) results.getChildren().add(hit(hit, k, have.contains(hit.projectId())));
        }));
    }

    private Node hit(ModrinthClient.SearchHit hit, InstalledAssetStore.Kind k, boolean installed) {
        Label title = new Label(hit.title());
        title.getStyleClass().add("settings-row-label");
        Button install = new Button(installed ? "Installed" : "Install");
        install.getStyleClass().add("primary-button");
        install.setDisable(installed);
        install.setOnAction(e -> install(hit, k, install));
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox row = new HBox(10, title, grow, install);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("mod-row");
        return row;
    }

    /** Installs the newest version made for this profile's game version. */
    private void install(ModrinthClient.SearchHit hit, InstalledAssetStore.Kind k, Button button) {
        Instance on = instance;
        button.setDisable(true);
        button.setText("Installing...");
        WORK.execute(() -> {
            try {
                // The first entry of versionsFor is installed. An empty list is turned into an
                // IOException so it reaches the same failure path as a download error.
                List<ModrinthClient.ProjectVersion> versions = VersionDropdown.versionsFor(hit.projectId(), on.mcVersion(), k);
                if (versions.isEmpty()) throw new IOException("no version for Minecraft " + on.mcVersion());
                downloadAndRecord(on, k, folder(on, k), versions.get(0), null,
                        p -> Platform.runLater(() -> button.setText(Math.round(p * 100) + "%")));
                Platform.runLater(() -> {
                    button.setText("Installed");
                    // The button says Installed whatever tab is shown; rows refresh only if the
                    // same tab is still on screen.
                    if (kind == k) refreshRows();
                    Toasts.show(root, "Installed " + hit.title());
                });
            } catch (IOException ex) {
                Platform.runLater(() -> {
                    button.setText("Install");
                    button.setDisable(false);
                    Toasts.show(root, "warning", "#ff9a9a", "Couldn't install " + hit.title() + ": " + ex.getMessage());
                });
            }
        });
    }

    /** After a move to another version: the profile as stored now. */
    private void migrated() {
        // Profiles are reloaded first so find sees the moved profile. If it is gone, the page goes
        // back instead of drawing it.
        host.profilesChanged();
        Instance now = LibraryView.find(instance.id());
        if (now == null) {
            back.run();
            return;
        }
        instance = now;
        // page rebuilds everything into the same root and keeps the current kind.
        page();
    }

    /**
     * Downloads a version's primary file into {@code folder} and records where it came from.
     * {@code oldName} (with or without ".disabled") is the file it replaces, or null; a replaced
     * file that was switched off leaves the new one off. Progress goes to {@code progress} from 0
     * to 1.
     */
    static void downloadAndRecord(Instance instance, InstalledAssetStore.Kind kind, Path folder,
                                  ModrinthClient.ProjectVersion version, String oldName,
                                  Consumer<Double> progress) throws IOException {
        // A version without a primary file fails before anything on disk changes.
        ModrinthClient.VersionFile file = version.primaryFile()
                .orElseThrow(() -> new IOException("Version " + version.versionNumber() + " has no file"));
        Files.createDirectories(folder);
        // Either spelling of the old name reduces to the plain name, so the check below can test
        // both files.
        String old = oldName == null ? null : key(oldName);
        // Off means the plain file is missing but its ".disabled" twin exists. This is checked
        // before the download, because the new file may share the old name and would then make the
        // plain file exist.
        boolean wasOff = old != null && !Files.exists(folder.resolve(old)) && Files.exists(folder.resolve(old + DISABLED));
        // An array so the progress lambda can add to it. Fractions are clamped at 1 and skipped
        // when the size is 0 or less; with size 2000, after deltas of 500 and 700 progress is 0.6.
        long[] done = {0};
        Downloader.ensure(URI.create(file.url()), folder.resolve(file.filename()), file.sha1(), file.size(), delta -> {
            done[0] += delta;
            if (file.size() > 0) progress.accept(Math.min(1.0, done[0] / (double) file.size()));
        });

        // The old record is read before forget removes it, so its title, description and icon can
        // fill in when the project lookup finds nothing.
        InstalledAsset before = old == null ? null
                : InstalledAssetStore.asMap(InstalledAssetStore.loadAll(instance.id(), kind)).get(old);
        // When the new file has the same name as the old one, nothing is deleted or forgotten,
        // because the download already wrote to that path.
        if (old != null && !old.equals(file.filename())) {
            Files.deleteIfExists(folder.resolve(old));
            Files.deleteIfExists(folder.resolve(old + DISABLED));
            InstalledAssetStore.forget(instance.id(), kind, old);
        }
        // REPLACE_EXISTING overwrites a leftover ".disabled" file of the same name.
        if (wasOff) Files.move(folder.resolve(file.filename()), folder.resolve(file.filename() + DISABLED),
                StandardCopyOption.REPLACE_EXISTING);

        // Project details come from the mod site first, then from the old record; failing both,
        // the file name becomes the title.
        ModrinthClient.Project project = ModrinthClient.getProject(version.projectId()).orElse(null);
        // The recorded file name is the plain one even when the file on disk now ends in
        // ".disabled".
        InstalledAssetStore.record(instance.id(), kind, new InstalledAsset(version.projectId(), version.id(),
                file.filename(),
                project != null ? project.title() : before != null ? before.title() : file.filename(),
                project != null ? project.description() : before != null ? before.description() : null,
                project != null ? project.iconUrl() : before != null ? before.iconUrl() : null,
                version.versionNumber(), kind.modrinthProjectType()));
    }

    /**
     * Each kind maps to its own folder for the profile, taken from InstancePaths.
     */
    private static Path folder(Instance instance, InstalledAssetStore.Kind kind) {
        return switch (kind) {
            case MOD -> InstancePaths.modsDir(instance.id());
            case RESOURCE_PACK -> InstancePaths.resourcePacksDir(instance.id());
            case SHADER_PACK -> InstancePaths.shaderPacksDir(instance.id());
        };
    }

    private static String noun(InstalledAssetStore.Kind kind) {
        return switch (kind) {
            case MOD -> "mods";
            case RESOURCE_PACK -> "resource packs";
            case SHADER_PACK -> "shader packs";
        };
    }

    /** A file's name without ".disabled". */
    private static String key(String fileName) {
        // "pack.zip.disabled" gives "pack.zip"; any other name comes back unchanged.
        return fileName.endsWith(DISABLED) ? fileName.substring(0, fileName.length() - DISABLED.length()) : fileName;
    }
}
