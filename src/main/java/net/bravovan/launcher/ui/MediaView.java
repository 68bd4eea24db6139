/*
 * Builds a JavaFX page that gathers clip and screenshot files from every instance's game directory
 * and shows them as a filtered grid of cards. The disk scan runs on a background pool, and the
 * sorted result is handed back through Platform.runLater into the items list that render()
 * filters. Clicking a card swaps the root pane's content for a viewer. AVI clips are decoded with
 * MjpegAvi and stepped by an AnimationTimer, with an in-memory frame trim that is saved as a new
 * AVI. MP4 clips go to ClipPlayerView, with ffmpeg trimming and share links, and screenshots get
 * previous and next navigation. stopPlayback runs before any viewer is replaced or closed, so the
 * running timer or player is released first.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.media.MjpegAvi;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.social.StoreApi;

/**
 * Page that gathers clips and screenshots across all instances in one
 * grid. Clicking opens a viewer: playback, seek and trim for clips (AVI
 * clips are JPEG frames played right here, MP4 clips use the full
 * player), keyboard navigation between siblings for screenshots.
 */
public final class MediaView {

    /**
     * Formats modification times in the system default zone, so epoch milliseconds show as local
     * wall-clock time on cards and in the screenshot counter.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault());
    // Background work (scanning, reading and saving clips), two tasks at a time.
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "velo-media");
        // Daemon threads do not block JVM exit, so a scan or save still in progress cannot keep
        // the launcher process alive after its window closes.
        t.setDaemon(true);
        return t;
    });

    /**
     * One gallery entry. thumbnail is the sidecar .jpg for clips and the file itself for
     * screenshots. modified is 0 when the timestamp can't be read, and meta is null without a
     * readable sidecar .json.
     */
    private record Item(Path file, boolean clip, long modified, Path thumbnail,
                        JsonObject meta, Instance profile) {
    }

    private final Stage owner;
    /**
     * The single container whose children are swapped between the gallery and a viewer with
     * setAll, so only one of them is attached at a time.
     */
    private final StackPane root = new StackPane();

    private final FlowPane grid = new FlowPane(14, 14);
    private final ToggleButton clipsTab = new ToggleButton("Clips");
    private final ToggleButton screenshotsTab = new ToggleButton("Screenshots");
    private final ComboBox<String> profileFilter = new ComboBox<>();
    private final Label hint = new Label();

    /**
     * Every scanned item from all instances, newest first. It is replaced as a whole by load, and
     * shown() applies the tab and profile filters on top of it.
     */
    private List<Item> items = List.of();
    /**
     * Kept so closeViewer can put the same gallery node back without rebuilding it or losing the
     * tab and filter selection.
     */
    private Node gallery;

    // Viewer playback state — stopped whenever we navigate away.
    private AnimationTimer playback;
    // Active MP4 viewer, if one is open.
    private ClipPlayerView proView;
    // Open clip state while the AVI viewer is up (for the trimmer).
    private MjpegAvi.Clip openClip;
    /**
     * Points at startPlayback's one-element position array, the fractional frame index the timer
     * advances. Set start and Set end read it from here.
     */
    private double[] playhead;
    /**
     * Inclusive {in, out} frame indices of the open AVI trim, or null when no trim is open. While
     * it is non-null, the timer loops playback inside this span.
     */
    private int[] trim;
    /**
     * Also serves as an identity token: each AVI viewer creates a fresh array, and the clip loader
     * compares against it to drop results for a viewer that is no longer current.
     */
    private Object[] trimControls; // {bar, setIn, setOut, trimButton}

    /**
     * Private because pages are created only through build, which also builds the gallery and
     * starts the first scan.
     */
    private MediaView(Stage owner) {
        this.owner = owner;
        // Stop playback when the page goes away for good (navigating to
        // another page detaches it from the scene).
        root.sceneProperty().addListener((obs, old, scene) -> {
            // A null scene means the root was detached, so the AVI timer or MP4 player is released
            // even if the viewer was never closed explicitly.
            if (scene == null) {
                stopPlayback();
            }
        });
    }

    public static Node build(Stage owner) {
        // Returns the root pane rather than the gallery box, so later viewer swaps inside it stay
        // visible to whoever placed the page.
        return new MediaView(owner).buildGallery();
    }

    // --- gallery -----------------------------------------------------------

    private Node buildGallery() {
        // Assembles the header, tabs, profile filter, hint and scrolling grid, then starts the
        // first load.
        Label title = new Label("Clips & Screenshots");
        title.getStyleClass().add("page-title");

        ToggleGroup group = new ToggleGroup();
        clipsTab.setToggleGroup(group);
        screenshotsTab.setToggleGroup(group);
        clipsTab.setSelected(true);
        clipsTab.getStyleClass().add("glass-button");
        screenshotsTab.getStyleClass().add("glass-button");
        group.selectedToggleProperty().addListener((obs, old, sel) -> {
            // A ToggleGroup lets the user deselect the active toggle by clicking it again.
            // Re-selecting the old one keeps exactly one tab on, and that re-selection fires this
            // listener again with a non-null value, which renders.
            if (sel == null) {
                old.setSelected(true);
            } else {
                render();
            }
        });

        // The first entry is a sentinel that shown() treats as no filter. The other entries are
        // instance names read once here, so instances created later show under All profiles but
        // can't be picked until the page is rebuilt.
        profileFilter.getItems().add("All profiles");
        for (Instance instance : InstanceStore.loadAll()) {
            profileFilter.getItems().add(instance.name());
        }
        profileFilter.setValue("All profiles");
        // A filter change only re-renders the cached items; it does not rescan the disk.
        profileFilter.valueProperty().addListener((obs, old, value) -> render());

        Button refresh = new Button("Refresh");
        refresh.getStyleClass().add("glass-button");
        // Refresh is the only gallery control that rescans the disk for new or removed files.
        refresh.setOnAction(e -> load());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox top = new HBox(10, title, spacer, clipsTab, screenshotsTab,
                profileFilter, refresh);
        top.setAlignment(Pos.CENTER_LEFT);

        hint.getStyleClass().add("settings-row-hint");
        hint.setWrapText(true);

        grid.setPadding(new Insets(4, 4, 16, 4));
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("scroll-pane");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox box = new VBox(12, top, hint, scroll);
        gallery = box;
        root.getChildren().setAll(box);

        // load returns at once; the grid shows skeleton placeholders until the background scan
        // posts its results.
        load();
        return root;
    }

    private void load() {
        // Shows the loading hint and eight skeleton tiles while the scan runs, so the old grid is
        // not left on screen looking current.
        hint.setText("Loading...");
        grid.getChildren().setAll(Skeleton.grid(8, 232, 190));
        LOADER.execute(() -> {
            List<Item> found = new ArrayList<>();
            // Reloads the instance list on the worker thread, so every instance on disk is scanned
            // at this moment, including ones missing from the filter box.
            for (Instance instance : InstanceStore.loadAll()) {
                var game = InstancePaths.gameDir(instance.id());
                found.addAll(scan(game.resolve("velo-clips"), true, instance));
                found.addAll(scan(game.resolve("screenshots"), false, instance));
            }
            // Newest first across all instances and both kinds. List.sort is stable, so items with
            // equal times keep their scan order.
            found.sort(Comparator.comparingLong(Item::modified).reversed());
            // items is replaced on the FX thread. If two refreshes overlap, the one that finishes
            // last decides what is shown.
            Platform.runLater(() -> {
                items = found;
                render();
            });
        });
    }

    /**
     * Lists one directory non-recursively. A missing directory, or any listing failure, yields an
     * empty list instead of an error.
     */
    private static List<Item> scan(Path dir, boolean clip, Instance profile) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files
                    .filter(p -> {
                        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        // && binds tighter than ||, so every .avi is accepted and .mp4 only when
                        // the name does not end in .tmp.mp4. For example a.tmp.mp4 is skipped and
                        // a.mp4 kept. The name is lowercased first, so upper-case extensions match
                        // too.
                        return clip ? n.endsWith(".avi") || n.endsWith(".mp4") && !n.endsWith(".tmp.mp4")
                                : n.endsWith(".png") || n.endsWith(".jpg");
                    })
                    .map(p -> {
                        // Stays 0 if the timestamp read fails, which sorts the file after
                        // everything dated.
                        long modified = 0;
                        try {
                            modified = Files.getLastModifiedTime(p).toMillis();
                        } catch (Exception ignored) {
                        }
                        // Clips share their name with a sidecar .jpg
                        // thumbnail and .json meta.
                        Path thumb = p;
                        JsonObject meta = null;
                        if (clip) {
                            // Strips a trailing .avi or .mp4 to find the sidecars, so fight-1.avi
                            // pairs with fight-1.jpg and fight-1.json.
                            String base = p.getFileName().toString().replaceFirst("\\.(avi|mp4)$", "");
                            thumb = p.resolveSibling(base + ".jpg");
                            try {
                                Path json = p.resolveSibling(base + ".json");
                                if (Files.exists(json)) {
                                    // A sidecar that fails to read or parse, or isn't a JSON
                                    // object, leaves meta null, and the tile then falls back to
                                    // the generic clip label.
                                    meta = JsonParser.parseString(
                                            Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        return new Item(p, clip, modified, thumb, meta, profile);
                    })
                    .toList();
        } catch (Exception e) {
            // An error while listing drops the whole directory, not just the file that failed.
            return List.of();
        }
    }

    private List<Item> shown() {
        // Filters the cached items by the active tab and the chosen profile name. A null filter
        // value behaves like All profiles.
        boolean clips = clipsTab.isSelected();
        String profile = profileFilter.getValue();
        return items.stream()
                .filter(i -> i.clip() == clips)
                .filter(i -> profile == null || profile.equals("All profiles")
                        || i.profile().name().equals(profile))
                .toList();
    }

    private void render() {
        List<Item> list = shown();
        // The grid is rebuilt from scratch on every render, so cards never carry state from an
        // earlier filter.
        grid.getChildren().clear();
        if (list.isEmpty()) {
            hint.setText(clipsTab.isSelected()
                    ? "No clips yet. Turn on the Clips module in-game (R-Shift > Quality of Life) "
                    + "and press F8 to save the last 30 seconds, or let Fight Recap save your won "
                    + "fights automatically."
                    : "No screenshots yet - press F2 in-game.");
            return;
        }
        // With three clips the hint reads "3 clips - click one to open it."
        hint.setText(list.size() + (clipsTab.isSelected() ? " clips" : " screenshots")
                + " - click one to open it.");
        for (Item item : list) {
            grid.getChildren().add(tile(item));
        }
    }

    /**
     * Builds one 232 by 130 card: thumbnail with a loading skeleton underneath, play badge and
     * length for clips, then name and date with profile.
     */
    private Node tile(Item item) {
        ImageView thumb = new ImageView();
        thumb.setFitWidth(232);
        thumb.setFitHeight(130);
        // Stretches the image to fill the fixed frame exactly instead of letterboxing it.
        thumb.setPreserveRatio(false);
        thumb.setSmooth(true);
        if (Files.exists(item.thumbnail())) {
            // Decodes at twice the display size for sharp output on high-density screens. The last
            // flag loads in the background, so the skeleton beneath stays visible until the image
            // is ready.
            thumb.setImage(new Image(item.thumbnail().toUri().toString(),
                    464, 260, true, true, true));
        }
        StackPane frame = new StackPane(Skeleton.under(thumb, 232, 130, 8), thumb);
        frame.setStyle("-fx-background-color: rgba(0,0,0,0.25); -fx-background-radius: 8;");
        frame.setMinSize(232, 130);
        frame.setMaxSize(232, 130);
        // An arc of 16 equals twice the 8px background radius, so the clip's corners match the
        // frame's rounded background.
        Rectangle clip = new Rectangle(232, 130);
        clip.setArcWidth(16);
        clip.setArcHeight(16);
        frame.setClip(clip);
        if (item.clip()) {
            Label play = new Label("▶");
            play.setStyle("-fx-text-fill: white; -fx-font-size: 20; -fx-background-color: "
                    + "rgba(0,0,0,0.55); -fx-background-radius: 30; -fx-padding: 6 12 6 14;");
            // Rounds the recorded length, so 29.6 seconds shows as "30s". Without meta or a
            // seconds field the badge just says clip.
            Label length = new Label(item.meta() != null && item.meta().has("seconds")
                    ? Math.round(item.meta().get("seconds").getAsDouble()) + "s" : "clip");
            length.setStyle("-fx-text-fill: white; -fx-background-color: rgba(0,0,0,0.7); "
                    + "-fx-background-radius: 4; -fx-padding: 1 5;");
            StackPane.setAlignment(length, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(length, new Insets(6));
            frame.getChildren().addAll(play, length);
        }

        Label name = new Label(label(item));
        name.getStyleClass().add("news-card-title");
        name.setMaxWidth(232);
        Label meta = new Label(WHEN.format(Instant.ofEpochMilli(item.modified()))
                + "  ·  " + item.profile().name());
        meta.getStyleClass().add("news-card-date");
        meta.setMaxWidth(232);

        VBox card = new VBox(6, frame, name, meta);
        card.getStyleClass().add("report-row");
        card.setPadding(new Insets(8));
        card.setOnMouseClicked(e -> openViewer(item));
        card.setStyle("-fx-cursor: hand;");
        return card;
    }

    /**
     * Picks a card and viewer title by priority: fight recap first, then server, then the file
     * name without its extension. A WON recap against opponent X gives "Won vs X".
     */
    private static String label(Item item) {
        if (item.clip() && item.meta() != null && item.meta().has("recap")) {
            JsonObject recap = item.meta().getAsJsonObject("recap");
            String outcome = str(recap, "outcome");
            return (outcome.equals("WON") ? "Won vs " : outcome.equals("LOST") ? "Lost vs " : "Fight vs ")
                    + str(recap, "opponent");
        }
        if (item.clip() && item.meta() != null && item.meta().has("server")) {
            return "Clip on " + item.meta().get("server").getAsString();
        }
        String name = item.file().getFileName().toString();
        // The scan filter only admits names with an extension, so lastIndexOf finds a dot and
        // clip.avi becomes clip.
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static String str(JsonObject o, String key) {
        // Missing keys and explicit JSON nulls both read as an empty string, so the label and
        // recap code never see null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    // --- viewer ------------------------------------------------------------

    private void openViewer(Item item) {
        // Runs first because previous and next re-enter this method while a viewer is already up,
        // and the old timer or player must stop before the new one starts.
        stopPlayback();
        // MP4 clips get the full player instead of the MJPEG/AVI frame loop.
        if (item.clip() && item.file().getFileName().toString().endsWith(".mp4")) {
            openProViewer(item);
            return;
        }
        // Clears state left by the previous AVI viewer, so the key handler and timer can't act on
        // an old clip's trim.
        trim = null;
        openClip = null;
        trimControls = null;
        // A snapshot of the list as filtered when the viewer opens. Previous and next walk this
        // list even if the gallery is rescanned meanwhile.
        List<Item> siblings = shown();
        Button back = BackButton.create(null, null);
        back.setOnAction(e -> closeViewer());
        Label title = new Label(label(item));
        title.getStyleClass().add("page-title");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button folder = new Button("Open folder");
        folder.getStyleClass().add("glass-button");
        folder.setOnAction(e -> openFolder(item.file().getParent()));
        Button export = new Button(item.clip() ? "Export clip" : "Save as...");
        export.getStyleClass().add("glass-button");
        export.setOnAction(e -> export(item));
        Button delete = new Button("Delete");
        delete.getStyleClass().add("danger-ghost-button");
        delete.setOnAction(e -> {
            // Asks for confirmation, then deletes the file and its sidecars, returns to the
            // gallery and rescans so the card disappears.
            if (Confirm.ask(owner, "Delete " + (item.clip() ? "clip" : "screenshot") + "?",
                    "This can't be undone.")) {
                delete(item);
                closeViewer();
                load();
            }
        });
        HBox top = new HBox(10, back, title, spacer, folder, export);
        top.setAlignment(Pos.CENTER_LEFT);

        ImageView view = new ImageView();
        view.setPreserveRatio(true);
        view.setSmooth(true);
        StackPane stage = new StackPane(view);
        stage.setStyle("-fx-background-color: #0b0b0f; -fx-background-radius: 10;");
        // Without this, StackPane's min size follows the image's pixel
        // size and the window can't be shrunk below a full screenshot.
        stage.setMinSize(0, 0);
        // Leave a small margin so the image never sits flush against the
        // edge of its frame.
        view.fitWidthProperty().bind(stage.widthProperty().subtract(8));
        view.fitHeightProperty().bind(stage.heightProperty().subtract(8));
        VBox.setVgrow(stage, Priority.ALWAYS);
        HBox.setHgrow(stage, Priority.ALWAYS);

        HBox controls = new HBox(10);
        controls.setAlignment(Pos.CENTER_LEFT);
        // Screenshots and clips without a recap use the image area directly; a recap swaps in a
        // split with the stats panel.
        Node body = stage;

        if (item.clip()) {
            // Overlaid on the black stage until the background decode finishes, or replaced by an
            // error message if it fails.
            Label loading = new Label("Loading clip...");
            loading.setStyle("-fx-text-fill: #9aa0b0;");
            stage.getChildren().add(loading);

            // Starts labelled Pause because startPlayback begins in the playing state.
            Button play = new Button("Pause");
            play.getStyleClass().add("primary-button");
            Slider seek = new Slider(0, 1, 0);
            // Highlights the kept span over the seek bar while a trim is open.
            Region kept = new Region();
            kept.setStyle("-fx-background-color: -velo-accent-soft; "
                    + "-fx-border-color: -velo-accent; -fx-border-width: 0 2 0 2; "
                    + "-fx-background-radius: 4; -fx-border-radius: 4;");
            // Unmanaged, so the Pane never lays it out. paintTrim positions it by hand, and adding
            // it before the slider draws it underneath.
            kept.setManaged(false);
            kept.setVisible(false);
            javafx.scene.layout.Pane seekBox = new javafx.scene.layout.Pane(kept, seek);
            seek.prefWidthProperty().bind(seekBox.widthProperty());
            seekBox.setMinHeight(24);
            seekBox.setPrefHeight(24);
            HBox.setHgrow(seekBox, Priority.ALWAYS);
            Label time = new Label("0.0s");
            time.getStyleClass().add("settings-row-hint");
            Button trimButton = new Button("Trim", Icons.icon("scissors", 14, Color.WHITE));
            trimButton.getStyleClass().add("glass-button");
            // Stays disabled until the clip has been decoded and openClip is set.
            trimButton.setDisable(true);

            controls.getChildren().addAll(play, seekBox, time, trimButton, delete);

            // Trim bar: start/end marks + save-as-copy.
            Label range = new Label();
            range.getStyleClass().add("t-mono");
            Button setIn = new Button("Set start");
            setIn.getStyleClass().add("ghost-button");
            Button setOut = new Button("Set end");
            setOut.getStyleClass().add("ghost-button");
            Button saveCopy = new Button("Save as new clip");
            saveCopy.getStyleClass().add("primary-button");
            Button cancelTrim = new Button("Cancel");
            cancelTrim.getStyleClass().add("ghost-button");
            Label trimHint = new Label("Play or drag to a spot, then set start and end. Keys: I / O.");
            trimHint.getStyleClass().add("t-muted");
            Region trimGap = new Region();
            HBox.setHgrow(trimGap, Priority.ALWAYS);
            HBox trimBar = new HBox(10, Icons.icon("scissors", 16, Color.web("#E4E4E8")),
                    setIn, setOut, range, trimHint, trimGap, cancelTrim, saveCopy);
            trimBar.setAlignment(Pos.CENTER_LEFT);
            trimBar.getStyleClass().add("card");
            trimBar.setPadding(new Insets(10, 14, 10, 14));
            trimBar.setVisible(false);
            trimBar.setManaged(false);

            // Maps frame indices to pixels as x = width * frame / last. For 300 frames (last 299)
            // on a 598px bar with trim {0, 149}, the highlight starts at 0 and is about 298px
            // wide. At 30 fps the text reads "0.0s - 5.0s  (5.0s)", the length counting both ends
            // inclusive.
            Runnable paintTrim = () -> {
                if (trim == null || openClip == null) {
                    kept.setVisible(false);
                    return;
                }
                // The floor of 1 avoids dividing by zero for a single-frame clip.
                int last = Math.max(1, openClip.frames().size() - 1);
                double w = seekBox.getWidth();
                kept.setVisible(true);
                kept.resizeRelocate(w * trim[0] / last, 2,
                        Math.max(4, w * (trim[1] - trim[0]) / last), 20);
                range.setText(String.format(Locale.ROOT, "%.1fs - %.1fs  (%.1fs)",
                        trim[0] / openClip.fps(), trim[1] / openClip.fps(),
                        (trim[1] - trim[0] + 1) / openClip.fps()));
            };
            // The highlight uses absolute pixels, so it is recomputed whenever the bar is resized.
            seekBox.widthProperty().addListener((o, old, nw) -> paintTrim.run());
            // Closes the trim mode: clears the range, hides the bar, and re-enables Trim only when
            // a clip is loaded.
            Runnable endTrim = () -> {
                trim = null;
                trimBar.setVisible(false);
                trimBar.setManaged(false);
                trimButton.setDisable(openClip == null);
                paintTrim.run();
            };
            trimButton.setOnAction(e -> {
                if (openClip == null) {
                    return;
                }
                // A new trim starts as the whole clip, from frame 0 to the last frame.
                trim = new int[]{0, openClip.frames().size() - 1};
                trimBar.setVisible(true);
                trimBar.setManaged(true);
                trimButton.setDisable(true);
                paintTrim.run();
            });
            setIn.setOnAction(e -> {
                if (trim != null) {
                    // Keeps the start at least one frame before the end. With the end at 100 and
                    // the playhead at 120, the start becomes 99. playhead is set whenever trim
                    // exists, because Trim works only after startPlayback has stored it.
                    trim[0] = Math.min((int) Math.round(playhead[0]), trim[1] - 1);
                    paintTrim.run();
                }
            });
            setOut.setOnAction(e -> {
                if (trim != null) {
                    // Keeps the end at least one frame after the start, so the saved copy always
                    // has at least two frames.
                    trim[1] = Math.max((int) Math.round(playhead[0]), trim[0] + 1);
                    paintTrim.run();
                }
            });
            cancelTrim.setOnAction(e -> endTrim.run());
            saveCopy.setOnAction(e -> {
                // Copies the range and clip before handing them to the worker, so cancelling or
                // closing the viewer mid-save doesn't change what gets written.
                int[] keep = trim.clone();
                MjpegAvi.Clip clip = openClip;
                saveCopy.setDisable(true);
                LOADER.execute(() -> {
                    try {
                        Path saved = saveTrimmed(item, clip, keep[0], keep[1]);
                        Platform.runLater(() -> {
                            saveCopy.setDisable(false);
                            endTrim.run();
                            Toasts.show(saveCopy, "Saved " + saved.getFileName());
                            // Rescans so the new clip appears in the gallery once the viewer is
                            // closed.
                            load();
                        });
                    } catch (Exception ex) {
                        LauncherLog.warn("Couldn't save the trimmed clip", ex);
                        Platform.runLater(() -> {
                            saveCopy.setDisable(false);
                            Toasts.show(saveCopy, "Couldn't save: " + ex.getMessage());
                        });
                    }
                });
            });
            trimControls = new Object[]{trimBar, setIn, setOut, trimButton};
            // Captured as a local so the loader callback can check by identity whether this viewer
            // is still the current one.
            Object[] opened = trimControls;

            LOADER.execute(() -> {
                try {
                    // Decodes the whole clip off the FX thread; the frames are then held in memory
                    // for playback and trimming.
                    MjpegAvi.Clip clip = MjpegAvi.read(item.file());
                    Platform.runLater(() -> {
                        // The viewer may have been closed or replaced while the clip was read.
                        if (trimControls != opened || stage.getScene() == null) {
                            return;
                        }
                        stage.getChildren().remove(loading);
                        // startPlayback stores openClip and playhead. For a clip with no frames it
                        // returns early, openClip stays null and the enabled Trim button does
                        // nothing.
                        startPlayback(clip, view, play, seek, time, stage);
                        ((Button) opened[3]).setDisable(false);
                    });
                } catch (Exception ex) {
                    // On failure the loading label shows the message and Trim stays disabled.
                    Platform.runLater(() ->
                            loading.setText("Couldn't open this clip: " + ex.getMessage()));
                }
            });
            // Clips saved with fight recap data show the stats panel to the right of the video.
            if (item.meta() != null && item.meta().has("recap")) {
                HBox split = new HBox(14, stage, recapPanel(item.meta().getAsJsonObject("recap")));
                VBox.setVgrow(split, Priority.ALWAYS);
                body = split;
            }
        } else {
            // Loads in the background, so large screenshots don't block the viewer from appearing.
            view.setImage(new Image(item.file().toUri().toString(), true));
            Button previous = new Button("← Previous");
            previous.getStyleClass().add("glass-button");
            Button next = new Button("Next →");
            next.getStyleClass().add("glass-button");
            // floorMod wraps around both ends: with 5 siblings, Previous from index 0 goes to 4
            // and Next from 4 goes to 0.
            int index = siblings.indexOf(item);
            previous.setOnAction(e -> openViewer(siblings.get(
                    Math.floorMod(index - 1, siblings.size()))));
            next.setOnAction(e -> openViewer(siblings.get(
                    Math.floorMod(index + 1, siblings.size()))));
            Button copy = new Button("Copy image");
            copy.getStyleClass().add("glass-button");
            copy.setOnAction(e -> {
                ClipboardContent content = new ClipboardContent();
                // This Image is built without background loading, so the full file is decoded
                // before the clipboard is set.
                content.putImage(new Image(item.file().toUri().toString()));
                Clipboard.getSystemClipboard().setContent(content);
                copy.setText("Copied");
            });
            // Shows a 1-based position, so the first of five screenshots reads "1 / 5".
            Label counter = new Label((index + 1) + " / " + siblings.size()
                    + "  ·  " + WHEN.format(Instant.ofEpochMilli(item.modified())));
            counter.getStyleClass().add("settings-row-hint");
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            controls.getChildren().addAll(previous, next, counter, gap, copy, delete);
        }

        VBox viewer = new VBox(12, top, body, controls);
        // Only the AVI path creates trimControls, so the trim bar is attached for AVI clips and
        // never for screenshots.
        if (item.clip() && trimControls != null) {
            viewer.getChildren().add((Node) trimControls[0]);
        }
        // Makes the viewer focusable so the requestFocus below lets it receive the keyboard
        // shortcuts.
        viewer.setFocusTraversable(true);
        viewer.setOnKeyPressed(e -> {
            if (item.clip() && trim != null && (e.getCode() == KeyCode.I || e.getCode() == KeyCode.O)) {
                ((Button) trimControls[e.getCode() == KeyCode.I ? 1 : 2]).fire();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                closeViewer();
            } else if (!item.clip() && (e.getCode() == KeyCode.LEFT || e.getCode() == KeyCode.RIGHT)) {
                int index = siblings.indexOf(item);
                // Arrow keys wrap with floorMod exactly like the Previous and Next buttons.
                openViewer(siblings.get(Math.floorMod(
                        index + (e.getCode() == KeyCode.LEFT ? -1 : 1), siblings.size())));
            }
        });
        root.getChildren().setAll(viewer);
        viewer.requestFocus();
    }

    /** The saved Fight Recap stats next to the player. */
    private Node recapPanel(JsonObject recap) {
        // The outcome string picks both the headline and its colour. Anything other than WON or
        // LOST shows as a neutral "Fight".
        String outcome = str(recap, "outcome");
        Label headline = new Label(outcome.equals("WON") ? "Victory"
                : outcome.equals("LOST") ? "Defeat" : "Fight");
        headline.setStyle("-fx-font-size: 18; -fx-font-weight: bold; -fx-text-fill: "
                + (outcome.equals("WON") ? "#6FE39A" : outcome.equals("LOST") ? "#FF5555" : "#FFC53D")
                + ";");
        Label opponent = new Label("vs " + str(recap, "opponent"));
        opponent.getStyleClass().add("settings-row-hint");
        VBox panel = new VBox(6, headline, opponent);
        panel.getStyleClass().add("settings-card");
        panel.setPrefWidth(220);
        panel.setMinWidth(220);

        // Accuracy is dealt divided by attacks as a capped, rounded percentage, so 18 hits from 24
        // attacks shows 75%, and zero attacks shows "-". Damage values are halved into hearts (13
        // becomes "6.5 ❤"), and 12340 ms shows as "12.3s".
        int dealt = num(recap, "hitsDealt");
        int attacks = num(recap, "attacks");
        String[][] rows = {
                {"Duration", String.format(Locale.ROOT, "%.1fs", dbl(recap, "durationMillis") / 1000)},
                {"Hits dealt", String.valueOf(dealt)},
                {"Hits taken", String.valueOf(num(recap, "hitsTaken"))},
                {"Best combo", String.valueOf(num(recap, "bestCombo"))},
                {"Crits", String.valueOf(num(recap, "crits"))},
                {"Accuracy", attacks <= 0 ? "-" : Math.min(100, Math.round(dealt * 100f / attacks)) + "%"},
                {"Avg reach", dbl(recap, "averageReach") <= 0 ? "-"
                        : String.format(Locale.ROOT, "%.2f", dbl(recap, "averageReach"))},
                {"Max reach", dbl(recap, "maxReach") <= 0 ? "-"
                        : String.format(Locale.ROOT, "%.2f", dbl(recap, "maxReach"))},
                {"Damage dealt", String.format(Locale.ROOT, "%.1f ❤", dbl(recap, "damageDealt") / 2)},
                {"Damage taken", String.format(Locale.ROOT, "%.1f ❤", dbl(recap, "damageTaken") / 2)}
        };
        for (String[] row : rows) {
            Label key = new Label(row[0]);
            key.getStyleClass().add("settings-row-hint");
            Label value = new Label(row[1]);
            value.getStyleClass().add("settings-row-label");
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            panel.getChildren().add(new HBox(8, key, gap, value));
        }
        return panel;
    }

    private static int num(JsonObject o, String key) {
        // A missing key reads as 0, so absent stats show as zero rather than failing the panel.
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static double dbl(JsonObject o, String key) {
        // A missing key reads as 0, which the reach rows show as "-".
        return o.has(key) ? o.get(key).getAsDouble() : 0;
    }

    private void startPlayback(MjpegAvi.Clip clip, ImageView view, Button play,
                               Slider seek, Label time, StackPane stage) {
        // With no frames nothing is scheduled; the stage stays empty because the loading label was
        // already removed.
        if (clip.frames().isEmpty()) {
            return;
        }
        int last = clip.frames().size() - 1;
        // One-element arrays let the lambdas and the timer below share and change these values.
        double[] position = {0};
        openClip = clip;
        playhead = position;
        boolean[] playing = {true};
        boolean[] dragging = {false};
        // -1 matches no frame index, which forces the first tick to decode frame 0.
        int[] shown = {-1};

        play.setOnAction(e -> {
            // Pressing Play after the clip has stopped on its last frame restarts it from the
            // beginning.
            if (!playing[0] && position[0] >= last) {
                position[0] = 0;
            }
            playing[0] = !playing[0];
            play.setText(playing[0] ? "Pause" : "Play");
        });
        // Clicking the video toggles play and pause through the button, so its label stays in
        // sync.
        stage.setOnMouseClicked(e -> play.fire());
        seek.valueChangingProperty().addListener((obs, old, now) -> dragging[0] = now);
        // Seeking applies only during a user drag or press, so the timer's own setValue calls
        // don't feed back into the position. A value of 0.5 with last 299 puts the playhead at
        // 149.5, shown as frame 150.
        seek.valueProperty().addListener((obs, old, now) -> {
            if (dragging[0] || seek.isPressed()) {
                position[0] = now.doubleValue() * last;
            }
        });

        playback = new AnimationTimer() {
            private long lastNanos;

            @Override
            public void handle(long now) {
                // The first tick only records the time. Later ticks advance by elapsed seconds
                // times fps, so 16.7 ms at 30 fps adds about half a frame.
                if (lastNanos != 0 && playing[0] && !dragging[0]) {
                    position[0] += (now - lastNanos) / 1_000_000_000.0 * clip.fps();
                    // While a trim is open, playback stays inside the
                    // kept span: past the OUT it jumps back to IN, so
                    // what you preview is what gets saved.
                    if (trim != null && (position[0] > trim[1] || position[0] < trim[0])) {
                        position[0] = trim[0];
                    } else if (position[0] >= last) {
                        // Stops at the last frame and pauses instead of running past the end.
                        position[0] = last;
                        playing[0] = false;
                        play.setText("Play");
                    }
                }
                lastNanos = now;
                // Rounds to the nearest frame and decodes JPEG bytes only when that index changes,
                // so a paused clip isn't decoded every frame.
                int index = (int) Math.round(position[0]);
                if (index != shown[0]) {
                    shown[0] = index;
                    view.setImage(new Image(
                            new ByteArrayInputStream(clip.frames().get(index))));
                }
                // Leaves the slider alone while the user holds it, so the timer doesn't pull the
                // thumb away from the drag.
                if (!dragging[0] && !seek.isPressed()) {
                    seek.setValue(last == 0 ? 0 : position[0] / last);
                }
                time.setText(String.format(Locale.ROOT, "%.1f / %.1fs",
                        position[0] / clip.fps(), clip.seconds()));
            }
        };
        playback.start();
    }

    /** Writes the trimmed frames next to the original as a new clip. */
    private static Path saveTrimmed(Item item, MjpegAvi.Clip clip, int from, int to)
            throws java.io.IOException {
        // Picks the first free name: for a.avi that is a-trim.avi, then a-trim2.avi, a-trim3.avi
        // and so on. from and to are inclusive, hence subList(from, to + 1).
        String base = item.file().getFileName().toString().replaceFirst("\\.avi$", "");
        Path target = item.file().resolveSibling(base + "-trim.avi");
        int n = 2;
        while (Files.exists(target)) {
            target = item.file().resolveSibling(base + "-trim" + n++ + ".avi");
        }
        MjpegAvi.write(target, new ArrayList<>(clip.frames().subList(from, to + 1)),
                clip.fps(), clip.width(), clip.height());
        // Companion files: thumbnail = the trimmed first frame, meta = copy.
        String newBase = target.getFileName().toString().replaceFirst("\\.avi$", "");
        // The new thumbnail is the raw JPEG bytes of the first kept frame, so no re-encoding is
        // needed.
        Files.write(target.resolveSibling(newBase + ".jpg"), clip.frames().get(from));
        Path meta = item.file().resolveSibling(base + ".json");
        // The sidecar meta is copied unchanged when the source has one, so the trimmed clip keeps
        // the same card label and recap panel.
        if (Files.exists(meta)) {
            Files.copy(meta, target.resolveSibling(newBase + ".json"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /**
     * Can be called repeatedly: it stops and clears whichever of the AVI timer or the MP4 player
     * is active.
     */
    private void stopPlayback() {
        if (playback != null) {
            playback.stop();
            playback = null;
        }
        if (proView != null) {
            proView.release();
            proView = null;
        }
    }

    /** Full player for MP4 clips, with timeline trim, sharing and export. */
    private void openProViewer(Item item) {
        // Builds the MP4 viewer. It registers the player in proView, so stopPlayback and
        // closeViewer release it the same way they stop the AVI timer.
        Button back = BackButton.create(null, null);
        back.setOnAction(e -> closeViewer());
        Label title = new Label(label(item));
        title.getStyleClass().add("page-title");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        ClipPlayerView player = new ClipPlayerView(item.file());
        proView = player;
        Label status = new Label("Space play/pause · ←/→ 5 s · M mute · drag the timeline's ends to trim");
        status.getStyleClass().add("t-muted");
        // Trim lives in the player's own timeline (IN/OUT handles).
        Button saveTrim = new Button("Save trimmed", Icons.icon("scissors", 14, Color.WHITE));
        saveTrim.getStyleClass().add("primary-button");
        saveTrim.setVisible(false);
        saveTrim.setManaged(false);
        Button resetTrim = new Button("Reset");
        resetTrim.getStyleClass().add("ghost-button");
        resetTrim.setVisible(false);
        resetTrim.setManaged(false);
        resetTrim.setOnAction(e -> player.resetTrim());

        // Read once when the viewer opens, so the Share button's mode doesn't change until the
        // viewer is opened again.
        boolean plus = StoreApi.isPlusCached();
        Button share = new Button(plus ? "Share" : "Share · Velo+",
                Icons.icon("share", 14, Color.WHITE));
        share.getStyleClass().add(plus ? "primary-button" : "glass-button");
        Button export = new Button("Export", Icons.icon("download", 14, Color.web("#E4E4E8")));
        export.getStyleClass().add("glass-button");
        export.setOnAction(e -> export(item));
        Button folder = new Button("Folder", Icons.icon("folder", 14, Color.web("#E4E4E8")));
        folder.getStyleClass().add("glass-button");
        folder.setOnAction(e -> openFolder(item.file().getParent()));
        Button delete = new Button("Delete", Icons.icon("trash", 14, Color.web("#FF8A8A")));
        delete.getStyleClass().add("danger-ghost-button");
        delete.setOnAction(e -> {
            if (Confirm.ask(owner, "Delete clip?", "This can't be undone.")) {
                delete(item);
                closeViewer();
                load();
            }
        });
        HBox top = new HBox(10, back, title, spacer, resetTrim, saveTrim, share, export, folder, delete);
        top.setAlignment(Pos.CENTER_LEFT);

        // Share panel: link (copy) + send to a friend. A link already
        // stored in the clip's meta is shown right away.
        VBox sharePanel = new VBox(8);
        sharePanel.getStyleClass().add("card");
        sharePanel.setPadding(new Insets(12, 14, 12, 14));
        sharePanel.setVisible(false);
        sharePanel.setManaged(false);
        String[] lastUrl = {null};
        // Rebuilds the share panel contents on every call with setAll, so showing a new link
        // replaces the old row instead of adding a second one.
        java.util.function.BiConsumer<String, Long> showLink = (url, expires) -> {
            lastUrl[0] = url;
            TextField link = new TextField(url);
            link.setEditable(false);
            HBox.setHgrow(link, Priority.ALWAYS);
            Button copy = new Button("Copy link", Icons.icon("copy", 14, Color.WHITE));
            copy.getStyleClass().add("primary-button");
            copy.setOnAction(e -> {
                ClipboardContent content = new ClipboardContent();
                content.putString(url);
                Clipboard.getSystemClipboard().setContent(content);
                Toasts.show(copy, "Link copied");
            });
            ComboBox<LauncherSocial.Friend> friend = new ComboBox<>();
            // The social snapshot or its friend list can be null, which leaves the box empty with
            // a hint. Otherwise online friends sort first, then by case-insensitive username.
            LauncherSocial.State social = LauncherSocial.snapshot();
            if (social != null && social.friends != null) {
                friend.getItems().setAll(social.friends.stream()
                        .sorted(java.util.Comparator.comparing((LauncherSocial.Friend f) -> !f.online)
                                .thenComparing(f -> f.username.toLowerCase(Locale.ROOT)))
                        .toList());
            }
            friend.setPromptText(friend.getItems().isEmpty() ? "Add friends to send it to them"
                    : "Send to a friend...");
            friend.setConverter(new javafx.util.StringConverter<>() {
                @Override
                public String toString(LauncherSocial.Friend f) {
                    return f == null ? "" : (f.online ? "● " : "") + f.username;
                }

                @Override
                public LauncherSocial.Friend fromString(String s) {
                    // Returns null because the box is not editable, so typed text is never turned
                    // back into a friend.
                    return null;
                }
            });
            Button send = new Button("Send", Icons.icon("send", 14, Color.web("#E4E4E8")));
            send.getStyleClass().add("glass-button");
            // Send stays disabled until a friend is chosen, so to is never null when the handler
            // runs.
            send.disableProperty().bind(friend.valueProperty().isNull());
            send.setOnAction(e -> {
                LauncherSocial.Friend to = friend.getValue();
                // The future completes with an error string or null. The toast is posted with
                // runLater because completion may happen off the FX thread.
                net.bravovan.launcher.social.LauncherSocial
                        .sendMessage(to.uuid, "Check out my clip: " + url)
                        .thenAccept(err -> Platform.runLater(() -> Toasts.show(send,
                                err == null ? "Sent to " + to.username
                                        : "Couldn't send: " + err)));
            });
            // A positive expiry shows its local date; a null or non-positive one falls back to the
            // general 60-day note.
            Label note = new Label(expires != null && expires > 0
                    ? "Online until " + java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy",
                    java.util.Locale.ENGLISH).withZone(java.time.ZoneId.systemDefault())
                    .format(java.time.Instant.ofEpochMilli(expires))
                    + " - shared clips are deleted after 60 days"
                    : "Shared clips stay online for 60 days, then they're deleted");
            note.getStyleClass().add("t-muted");
            HBox row = new HBox(10, Icons.icon("link", 16, Color.web("#A9A9B3")), link, copy, friend, send);
            row.setAlignment(Pos.CENTER_LEFT);
            sharePanel.getChildren().setAll(row, note);
            sharePanel.setVisible(true);
            sharePanel.setManaged(true);
        };
        // A link saved in the clip's meta is shown at once, before any share request.
        String known = net.bravovan.launcher.media.ClipSharing.sharedUrl(item.meta());
        if (known != null) {
            showLink.accept(known, item.meta().has("shareExpires")
                    ? item.meta().get("shareExpires").getAsLong() : null);
        }
        share.setOnAction(e -> {
            if (!plus) {
                status.setText("Share links are part of Velo+ - get it in the Store. "
                        + "Shared clips stay online for 60 days.");
                return;
            }
            // A trimmed clip shares only the chosen part.
            boolean trimmed = player.trimmed();
            // Cached links don't know about a trim - re-share instead.
            if (!trimmed && known != null) {
                showLink.accept(known, item.meta().has("shareExpires")
                        ? item.meta().get("shareExpires").getAsLong() : null);
                return;
            }
            // Disabled until the share callback reports back, so a second upload can't start
            // meanwhile. A range of -1 and -1 means the whole clip is shared.
            share.setDisable(true);
            net.bravovan.launcher.media.ClipSharing.share(item.file(), item.meta(),
                    trimmed ? player.trimFrom() : -1, trimmed ? player.trimTo() : -1,
                    status::setText, shared -> {
                        share.setDisable(false);
                        if (shared != null) {
                            ClipboardContent content = new ClipboardContent();
                            content.putString(shared.url());
                            Clipboard.getSystemClipboard().setContent(content);
                            status.setText("Link copied: " + shared.url());
                            showLink.accept(shared.url(), shared.expiresAt());
                        }
                    });
        });

        // Timeline trim: the player owns IN/OUT handles; buttons here
        // follow them (visible only with a real selection).
        player.onTrimChanged(() -> {
            // Follows the player's IN and OUT handles: the trim buttons appear only with a real
            // selection, and the Share label switches to "Share part".
            boolean trimmed = player.trimmed();
            for (Button b : new Button[]{saveTrim, resetTrim}) {
                b.setVisible(trimmed);
                b.setManaged(trimmed);
            }
            share.setText(!plus ? "Share · Velo+" : trimmed ? "Share part" : "Share");
        });
        saveTrim.setOnAction(e -> {
            java.nio.file.Path ffmpeg = ClipPlayerView.ffmpeg();
            // Without an ffmpeg binary the save does nothing.
            if (ffmpeg == null) {
                return;
            }
            double from = player.trimFrom();
            double to = player.trimTo();
            saveTrim.setDisable(true);
            status.setText("Saving the trimmed part...");
            LOADER.execute(() -> {
                String result;
                try {
                    String base = item.file().getFileName().toString().replaceFirst("\\.mp4$", "");
                    // The epoch-seconds suffix gives each save a new name, so fight.mp4 becomes
                    // fight-trim-<seconds>.mp4 with matching .jpg and .json.
                    String name = base + "-trim-" + (System.currentTimeMillis() / 1000);
                    java.nio.file.Path out = item.file().resolveSibling(name + ".mp4");
                    net.bravovan.velo.client.clips.core.ClipTools.trim(ffmpeg, item.file(), out, from, to);
                    // Fresh thumbnail at ~2/3 of the trim range.
                    net.bravovan.velo.client.clips.core.ClipTools.thumbnail(ffmpeg, out,
                            (to - from) * 2.0 / 3.0, out.resolveSibling(name + ".jpg"));
                    // Works on a deep copy so the open item's meta stays intact. The share fields
                    // are dropped because the old link points at the full clip, and seconds
                    // becomes the trimmed length, for example 30 - 12.5 = 17.5.
                    JsonObject meta = item.meta() == null ? new JsonObject() : item.meta().deepCopy();
                    meta.remove("shareUrl");
                    meta.remove("shareExpires");
                    meta.addProperty("seconds", to - from);
                    meta.addProperty("trimmedFrom", item.file().getFileName().toString());
                    Files.writeString(out.resolveSibling(name + ".json"), meta.toString(),
                            StandardCharsets.UTF_8);
                    result = "Saved the trimmed clip (" + Math.round(to - from) + " s)";
                } catch (Exception ex) {
                    net.bravovan.launcher.LauncherLog.warn("Couldn't trim the clip", ex);
                    result = "Couldn't trim: " + ex.getMessage();
                }
                // result is assigned in both branches, so it isn't effectively final; this final
                // copy is what the runLater lambda captures.
                String message = result;
                Platform.runLater(() -> {
                    saveTrim.setDisable(false);
                    status.setText(message);
                    Toasts.show(saveTrim, message);
                    load();
                });
            });
        });

        Node body = player;
        VBox.setVgrow(player, Priority.ALWAYS);
        if (item.meta() != null && item.meta().has("recap")) {
            HBox.setHgrow(player, Priority.ALWAYS);
            body = new HBox(14, player, recapPanel(item.meta().getAsJsonObject("recap")));
            VBox.setVgrow(body, Priority.ALWAYS);
        }
        VBox viewer = new VBox(12, top, sharePanel, body, status);
        // Only Escape is handled here; focus goes to the player below so its own shortcuts receive
        // the other keys.
        viewer.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                closeViewer();
            }
        });
        root.getChildren().setAll(viewer);
        player.requestFocus();
    }

    private void closeViewer() {
        // Stops playback before swapping back, so the detached viewer can't keep a timer or
        // decoder running.
        stopPlayback();
        root.getChildren().setAll(gallery);
    }

    private void export(Item item) {
        FileChooser chooser = new FileChooser();
        // The save dialog starts in the user's home directory with the original file name.
        chooser.setInitialFileName(item.file().getFileName().toString());
        chooser.setInitialDirectory(
                java.nio.file.Path.of(System.getProperty("user.home")).toFile());
        File target = chooser.showSaveDialog(owner);
        // A cancelled dialog returns null and nothing is copied.
        if (target == null) {
            return;
        }
        try {
            // Overwrites an existing target. Failures are logged and shown in an error dialog
            // instead of being thrown.
            Files.copy(item.file(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LauncherLog.warn("Export failed", e);
            ErrorDialog.show(owner, "Export failed", e.getMessage(), null, null);
        }
    }

    private static void delete(Item item) {
        try {
            // If any delete throws, the catch logs it and the remaining sidecars are left in
            // place.
            Files.deleteIfExists(item.file());
            if (item.clip()) {
                // A clip is a bundle: video + thumbnail (.jpg) + meta (.json).
                String base = item.file().getFileName().toString().replaceFirst("\\.(avi|mp4)$", "");
                Files.deleteIfExists(item.file().resolveSibling(base + ".jpg"));
                Files.deleteIfExists(item.file().resolveSibling(base + ".json"));
            }
        } catch (Exception e) {
            LauncherLog.warn("Couldn't delete " + item.file(), e);
        }
    }

    private static void openFolder(java.nio.file.Path folder) {
        try {
            // Creates the folder first so the file manager is given a path that exists.
            Files.createDirectories(folder);
            // Picks the opener by OS name: explorer on Windows, open on macOS, xdg-open otherwise.
            // A launch failure is only logged.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                new ProcessBuilder("explorer", folder.toString()).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", folder.toString()).start();
            } else {
                new ProcessBuilder("xdg-open", folder.toString()).start();
            }
        } catch (Exception e) {
            LauncherLog.warn("Couldn't open " + folder, e);
        }
    }
}
