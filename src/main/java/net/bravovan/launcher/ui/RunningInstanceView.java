/*
 * Builds the JavaFX page shown while a game instance runs. The page has a header card with title,
 * status, uptime and stats, and a Logs/Mods switch over a body pane. The log viewer tails a file
 * that is looked up on demand, polling every 700 ms on a virtual thread and parsing complete new
 * lines into Line records. Those records are appended on the FX thread to a list shown through a
 * FilteredList and ListView. Warning and error counts live in a shared int array that the tailer
 * increments and the header's one-second clock displays. Both timelines pause while their node is
 * out of the scene and resume when it returns, and the Mods tab is built only on its first click.
 */
package net.bravovan.launcher.ui;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.InstalledAsset;
import net.bravovan.launcher.data.InstalledAssetStore;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.theme.LauncherTheme;

/**
 * Static-only helper with a private constructor: build assembles the whole page, and the public
 * logViewer overload gives the log panel on its own.
 */
public final class RunningInstanceView {

    // "[HH:mm:ss] [Thread/LEVEL]: message"
    private static final Pattern LINE = Pattern.compile(
            "^\\[(\\d\\d:\\d\\d:\\d\\d)(?:\\.\\d+)?\\] \\[([^\\]]*?)/(\\w+)\\]:? ?(.*)$");

    // Lines the launcher itself writes: "[21:34:02] [WARN] [tail] message" --
    // note the missing "/" between level and thread that the game's own log
    // format has.
    private static final Pattern LAUNCHER_LINE = Pattern.compile(
            "^\\[(\\d\\d:\\d\\d:\\d\\d)(?:\\.\\d+)?\\] \\[(INFO|WARN|WARNING|ERROR|FATAL|DEBUG|TRACE)\\] (?:\\[([^\\]]{1,24})\\] )?(.*)$");

    /**
     * Cap on retained lines: after an append that overshoots, the oldest lines are dropped from
     * the front, so 20,150 lines lose their first 150.
     */
    private static final int MAX_LINES = 20_000;

    /**
     * One parsed log line. Continuation lines have an empty time and an empty thread, and that
     * pair of empties is how the counter and the cell tell them apart from header lines.
     */
    private record Line(String time, String thread, String level, String message) {
        /**
         * Exact match on upper-case "WARN" only, so parse must normalise "WARNING" and the
         * localized warning prefix to this value.
         */
        boolean warn() { return level.equals("WARN"); }
        /**
         * FATAL is treated like ERROR for counting, for the Errors filter and for styling.
         */
        boolean error() { return level.equals("ERROR") || level.equals("FATAL"); }
    }

    private RunningInstanceView() {}

    /**
     * onStopped runs as soon as the stop is requested, not when the process has exited; exit is
     * detected later by the clock's tick. The returned VBox owns that clock.
     */
    public static Node build(RunningInstanceManager.RunningInstance running, LauncherTheme theme,
                             Runnable onBack, Runnable onStopped) {
        VBox root = new VBox(14);
        root.getStyleClass().add("run-page");

        // lines and counts are shared with the log viewer's tailer, which fills them, and with the
        // tick below, which shows the counts.
        ObservableList<Line> lines = FXCollections.observableArrayList();
        // Held in an array so lambdas can mutate it; both writers run on the FX thread (the tailer
        // via Platform.runLater, the tick via a Timeline).
        int[] counts = new int[2]; // [0] = warnings, [1] = errors

        // ===== Header card =====
        VBox head = new VBox(14);
        head.getStyleClass().addAll("card", "run-head");

        HBox top = new HBox(14);
        top.setAlignment(Pos.CENTER_LEFT);
        Button back = BackButton.create(null, null);
        back.setOnAction(e -> onBack.run());

        VBox titles = new VBox(4);
        Label title = new Label(running.instance().name());
        title.getStyleClass().add("run-title");
        HBox status = new HBox(8);
        status.setAlignment(Pos.CENTER_LEFT);
        Region dot = new Region();
        dot.getStyleClass().add("run-dot");
        Label state = new Label("Running");
        state.getStyleClass().add("run-state");
        // Start time is formatted once, in the system zone, as hours and minutes.
        String startedAt = DateTimeFormatter.ofPattern("HH:mm")
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(running.startedAtEpochMillis()));
        Label uptime = new Label();
        uptime.getStyleClass().add("run-sub");
        status.getChildren().addAll(dot, state, uptime);
        titles.getChildren().addAll(title, status);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button stop = new Button("Stop game");
        stop.setGraphic(Icons.icon("stop", 13, Color.web("#ff6b6b")));
        stop.getStyleClass().add("run-stop");
        // Moves the header to a "Stopping" state; the tick later turns it to "Closed" once isAlive
        // reports false, adding run-dot-off alongside the stopping class.
        stop.setOnAction(e -> {
            running.stop();
            stop.setDisable(true);
            stop.setText("Stopping...");
            state.setText("Stopping");
            dot.getStyleClass().add("run-dot-stopping");
            onStopped.run();
        });

        top.getChildren().addAll(back, titles, spacer, stop);

        // Stats: server / mc version / started / warnings / errors.
        HBox stats = new HBox(10);
        // A null server address means singleplayer, which also switches the caption from SERVER to
        // PLAYING.
        String target = running.serverAddress() != null ? running.serverAddress() : "Singleplayer";
        Label warnValue = new Label("0");
        Label errorValue = new Label("0");
        stats.getChildren().addAll(
                stat("server", running.serverAddress() != null ? "SERVER" : "PLAYING", new Label(target), null),
                stat("layers", "MINECRAFT", new Label(running.instance().mcVersion() + " · Fabric"), null),
                stat("clock", "STARTED", new Label(startedAt), null),
                stat("warning", "WARNINGS", warnValue, "run-stat-warn"),
                stat("warning", "ERRORS", errorValue, "run-stat-error"));
        head.getChildren().addAll(top, stats);

        // Tick uptime and watch for the process exiting on its own.
        Runnable tick = () -> {
            // Math.max keeps the value at zero if the clock reads earlier than the start. Worked
            // cases: 3725 s gives "for 1 h 2 min", 125 s gives "for 2 min 5 s", 42 s gives "for 42
            // s".
            long secs = Math.max(0, (System.currentTimeMillis() - running.startedAtEpochMillis()) / 1000);
            uptime.setText("for " + (secs >= 3600
                    ? (secs / 3600) + " h " + ((secs % 3600) / 60) + " min"
                    : secs >= 60 ? (secs / 60) + " min " + (secs % 60) + " s" : secs + " s"));
            // Checking for "Closed" makes the switch happen once, so the style class is not added
            // again every second.
            if (!running.isAlive() && !state.getText().equals("Closed")) {
                state.setText("Closed");
                dot.getStyleClass().add("run-dot-off");
                stop.setDisable(true);
                stop.setText("Closed");
            }
            // Counts reach the header only here, so they can lag the log by up to a second.
            warnValue.setText(String.valueOf(counts[0]));
            errorValue.setText(String.valueOf(counts[1]));
        };
        // Runs once right away so uptime and counts are not blank until the first clock tick.
        tick.run();

        // ===== Segmented control: Logs | Mods =====
        HBox seg = new HBox(4);
        seg.getStyleClass().add("run-seg");
        // USE_PREF_SIZE keeps the segmented bar as wide as its buttons instead of stretching
        // across the page.
        seg.setMaxWidth(Region.USE_PREF_SIZE);
        Button logsTab = new Button("Logs");
        Button modsTab = new Button("Mods");
        for (Button b : List.of(logsTab, modsTab)) b.getStyleClass().addAll("segmented-button", "run-seg-button");
        seg.getChildren().addAll(logsTab, modsTab);

        StackPane body = new StackPane();
        VBox.setVgrow(body, Priority.ALWAYS);

        // Built eagerly so tailing starts at once; the same node is reattached on every tab
        // switch, keeping its lines, filter and scroll state.
        Node logs = logViewer(running::logFile, lines, counts);
        // Single-slot array lets the handler build the mods list on first click and reuse it, so
        // it shows the mods folder as it was then.
        Node[] mods = { null };
        Runnable showLogs = () -> {
            logsTab.getStyleClass().add("segmented-button-active");
            modsTab.getStyleClass().remove("segmented-button-active");
            body.getChildren().setAll(logs);
        };
        logsTab.setOnAction(e -> showLogs.run());
        modsTab.setOnAction(e -> {
            modsTab.getStyleClass().add("segmented-button-active");
            logsTab.getStyleClass().remove("segmented-button-active");
            if (mods[0] == null) mods[0] = buildMods(running.instance());
            body.getChildren().setAll(mods[0]);
            UiMotion.enter(mods[0]);
        });
        showLogs.run();

        root.getChildren().addAll(head, seg, body);

        // Clock drives uptime + exit detection; it stops while the view is
        // out of the scene graph.
        Timeline clock = new Timeline(new KeyFrame(Duration.seconds(1), e -> tick.run()));
        clock.setCycleCount(Animation.INDEFINITE);
        clock.play();
        // Same pause/resume rule as the log timeline: detaching the page stops the clock,
        // reattaching restarts it.
        root.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) clock.stop(); else clock.play();
        });
        return root;
    }

    /**
     * Builds one caption-plus-value tile. The value label is passed in so the caller keeps a
     * handle to update it, and extraClass may be null.
     */
    private static Node stat(String icon, String label, Label value, String extraClass) {
        VBox box = new VBox(3);
        box.getStyleClass().add("run-stat");
        if (extraClass != null) box.getStyleClass().add(extraClass);
        HBox cap = new HBox(6);
        cap.setAlignment(Pos.CENTER_LEFT);
        Label l = new Label(label);
        l.getStyleClass().add("run-stat-label");
        cap.getChildren().addAll(Icons.icon(icon, 11, Color.web("#8e8890")), l);
        value.getStyleClass().add("run-stat-value");
        value.setMaxWidth(260);
        box.getChildren().addAll(cap, value);
        HBox.setHgrow(box, Priority.SOMETIMES);
        return box;
    }

    // =======================================================================
    // Log viewer
    // =======================================================================

    public static Node logViewer(Supplier<Path> file) {
        // Standalone use gets its own empty line list and counters; the counters are still updated
        // but nothing here displays them.
        return logViewer(file, FXCollections.observableArrayList(), new int[2]);
    }

    /**
     * The source supplier is queried on every poll, so a change of file path resets the view to
     * the new file.
     */
    private static Node logViewer(Supplier<Path> source, ObservableList<Line> lines, int[] counts) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("card", "log-card");

        // Toolbar: search + level chips + follow + actions.
        HBox bar = new HBox(8);
        bar.setAlignment(Pos.CENTER_LEFT);
        TextField search = new TextField();
        search.setPromptText("Search the log");
        search.getStyleClass().add("log-search");
        HBox.setHgrow(search, Priority.ALWAYS);
        search.setMaxWidth(360);

        ToggleButton all = chip("All"), warns = chip("Warnings"), errors = chip("Errors");
        ToggleGroup level = new ToggleGroup();
        for (ToggleButton b : List.of(all, warns, errors)) b.setToggleGroup(level);
        all.setSelected(true);
        // A ToggleGroup lets the selected toggle be clicked off, which leaves no selection;
        // reselecting the old one fires this listener again with a non-null value.
        level.selectedToggleProperty().addListener((obs, o, n) -> {
            if (n == null) o.setSelected(true); // never allow "no level"
        });
        ToggleButton follow = chip("Follow");
        follow.setSelected(true);

        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        Button copy = new Button("Copy");
        copy.setGraphic(Icons.icon("copy", 13, Color.web("#d8d4d6")));
        copy.getStyleClass().add("log-action");
        Button folder = new Button("Open folder");
        folder.setGraphic(Icons.icon("folder", 13, Color.web("#d8d4d6")));
        folder.getStyleClass().add("log-action");
        bar.getChildren().addAll(search, all, warns, errors, follow, gap, copy, folder);

        // Starts with a pass-all predicate that refilter replaces.
        FilteredList<Line> shown = new FilteredList<>(lines, l -> true);
        ListView<Line> list = new ListView<>(shown);
        list.getStyleClass().add("log-list");
        list.setCellFactory(v -> new LogCell());
        // A fixed cell height keeps the ListView's scroll math exact.
        list.setFixedCellSize(20);
        list.setFocusTraversable(false);
        VBox.setVgrow(list, Priority.ALWAYS);
        Label empty = new Label("Waiting for the game's first lines...");
        empty.getStyleClass().add("log-empty");
        list.setPlaceholder(empty);

        // The Warnings chip keeps warn and error lines, Errors keeps only ERROR/FATAL, and the
        // query matches message or thread case-insensitively (so "render" finds thread "Render
        // thread"). Continuation lines inherit their level and thus stay with their stack trace
        // under each filter. A new predicate makes the FilteredList re-test every line.
        Runnable refilter = () -> {
            String q = search.getText() == null ? "" : search.getText().trim().toLowerCase(Locale.ROOT);
            boolean w = warns.isSelected(), er = errors.isSelected();
            shown.setPredicate(l -> (!w || l.warn() || l.error()) && (!er || l.error())
                    && (q.isEmpty() || l.message().toLowerCase(Locale.ROOT).contains(q)
                    || l.thread().toLowerCase(Locale.ROOT).contains(q)));
            if (follow.isSelected() && !shown.isEmpty()) list.scrollTo(shown.size() - 1);
        };
        search.textProperty().addListener((obs, o, n) -> refilter.run());
        level.selectedToggleProperty().addListener((obs, o, n) -> refilter.run());
        follow.selectedProperty().addListener((obs, o, n) -> {
            if (n && !shown.isEmpty()) list.scrollTo(shown.size() - 1);
        });

        // Copies only the lines currently shown. Lines with a time are rewritten in the game's
        // "[time] [thread/LEVEL]: " form, launcher lines included, while lines without a time are
        // copied as their message only. The toast says "Log copied" only when no line is filtered
        // out.
        copy.setOnAction(e -> {
            StringBuilder sb = new StringBuilder();
            for (Line l : shown) {
                sb.append(l.time().isEmpty() ? "" : "[" + l.time() + "] [" + l.thread() + "/" + l.level() + "]: ")
                        .append(l.message()).append('\n');
            }
            ClipboardContent content = new ClipboardContent();
            content.putString(sb.toString());
            Clipboard.getSystemClipboard().setContent(content);
            Toasts.show(copy, "check", "#5ad17a",
                    shown.size() == lines.size() ? "Log copied" : shown.size() + " lines copied");
        });
        folder.setOnAction(e -> {
            // Opens the folder holding the current log file; nothing happens while there is no
            // file or it has no parent.
            Path f = source.get();
            if (f != null && f.getParent() != null) openFolder(f.getParent());
        });

        // ===== Tailing =====
        long[] offset = { 0 };
        // Text after the last newline of the previous read, waiting for the rest of its line.
        String[] carry = { "" }; // trailing partial line from the last read
        Path[] currentFile = { null };
        // Level given to lines that match no format; per viewer, and not reset when the file
        // changes.
        String[] lastLevel = { "INFO" }; // continuation lines (stack traces) inherit
        // Set on the FX thread before the worker starts and cleared only in its runLater, so at
        // most one read runs at a time and the tail state above is touched by one worker at a
        // time.
        boolean[] busy = { false };

        Runnable poll = () -> {
            if (busy[0]) return;
            busy[0] = true;
            Thread.ofVirtual().start(() -> {
                List<Line> fresh = new ArrayList<>();
                boolean[] restart = { false };
                try {
                    Path file = source.get();
                    // Objects.equals treats null as a value, so switching to or from no file also
                    // counts as a restart, which clears the shown lines.
                    if (!Objects.equals(file, currentFile[0])) {
                        // Different log file: start over from byte 0.
                        currentFile[0] = file;
                        offset[0] = 0;
                        carry[0] = "";
                        restart[0] = true;
                    }
                    if (file != null && Files.exists(file)) {
                        long size = Files.size(file);
                        // A file smaller than what was already read is read again from its start.
                        if (size < offset[0]) offset[0] = 0; // file was truncated
                        if (size > offset[0]) {
                            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                                // Cap a single read to the last ~4 MB of the file.
                                long from = Math.max(offset[0], size - 4_000_000);
                                // When more than 4,000,000 new bytes exist, only the last
                                // 4,000,000 are read: with offset 0 and a size of 10,000,000,
                                // reading starts at 6,000,000 and earlier bytes are never shown.
                                // The buffer length is therefore at most 4,000,000 and fits an
                                // int.
                                raf.seek(from);
                                byte[] buf = new byte[(int) (size - from)];
                                raf.readFully(buf);
                                // The offset moves to the size read, so the next poll only sees
                                // bytes appended after this one.
                                offset[0] = size;
                                String text = carry[0] + new String(buf, StandardCharsets.UTF_8);
                                int end = text.lastIndexOf('\n');
                                // Only text up to the last '\n' is parsed. For "a\nb\nhal", lines
                                // "a" and "b" are parsed and "hal" is kept; with no newline at
                                // all, the whole text is kept.
                                carry[0] = end < 0 ? text : text.substring(end + 1);
                                if (end >= 0) {
                                    // The pattern accepts both LF and CRLF line ends.
                                    for (String raw : text.substring(0, end).split("\r?\n")) {
                                        fresh.add(parse(raw, lastLevel));
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException ignored) {}

                // Reached even after an IOException, so busy is always cleared and polling goes
                // on; all list and counter changes happen here on the FX thread.
                Platform.runLater(() -> {
                    busy[0] = false;
                    // Clears old content and counts before lines from the new file are added.
                    if (restart[0]) {
                        lines.clear();
                        counts[0] = 0;
                        counts[1] = 0;
                    }
                    if (fresh.isEmpty()) return;
                    for (Line l : fresh) {
                        // Continuation lines are not counted, so a 30-line stack trace under one
                        // ERROR adds one error. "java" lines have a thread and are counted.
                        if (l.time().isEmpty() && l.thread().isEmpty()) continue; // continuation/stack line
                        if (l.warn()) counts[0]++;
                        else if (l.error()) counts[1]++;
                    }
                    lines.addAll(fresh);
                    // Range removal trims the oldest lines in one change to keep at most
                    // MAX_LINES.
                    if (lines.size() > MAX_LINES) lines.remove(0, lines.size() - MAX_LINES);
                    if (follow.isSelected() && !shown.isEmpty()) list.scrollTo(shown.size() - 1);
                });
            });
        };
        // First read happens immediately instead of after 700 ms.
        poll.run();
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(700), e -> poll.run()));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        card.sceneProperty().addListener((obs, o, n) -> {
            if (n == null) timeline.stop(); else timeline.play();
        });
        // Scrolling up disengages "follow" so new lines don't yank the view.
        list.addEventFilter(ScrollEvent.SCROLL, e -> {
            // Positive deltaY means scrolling up. Scrolling back down does not turn Follow on
            // again; the chip must be pressed.
            if (e.getDeltaY() > 0) follow.setSelected(false);
        });

        card.getChildren().addAll(bar, list);
        return card;
    }

    /**
     * Tries the game format, then the launcher format, then a bare level prefix, and updates
     * lastLevel whenever a level is found. For example "[12:00:01] [Render thread/warn]: x" gives
     * time 12:00:01, thread "Render thread", level WARN and message x.
     */
    private static Line parse(String raw, String[] lastLevel) {
        Matcher m = LINE.matcher(raw);
        if (m.matches()) {
            // Upper-casing lets lowercase levels match warn() and error().
            String lvl = m.group(3).toUpperCase(Locale.ROOT);
            lastLevel[0] = lvl;
            return new Line(m.group(1), m.group(2), lvl, m.group(4));
        }
        // The launcher's own lines.
        Matcher l = LAUNCHER_LINE.matcher(raw);
        if (l.matches()) {
            // Only WARNING is renamed; DEBUG or TRACE stay as they are and count as neither
            // warning nor error. A missing tag gives the thread "launcher".
            String lvl = l.group(2).equals("WARNING") ? "WARN" : l.group(2);
            lastLevel[0] = lvl;
            return new Line(l.group(1), l.group(3) == null ? "launcher" : l.group(3), lvl, l.group(4));
        }
        // Recognize a bare "WARNING: ..." / "SEVERE: ..." prefix; anything else is
        // treated as a continuation of the last known level.
        int colon = raw.indexOf(':');
        // The colon must fall at index 4 to 15, so only a short leading word is checked, and only
        // the four listed words count. For "WARNING: x" the colon is at 7, giving WARN with
        // message "x".
        if (colon > 3 && colon < 16) {
            String head = raw.substring(0, colon);
            String lvl = switch (head) {
                case "SEVERE", "SCHWERWIEGEND" -> "ERROR";
                case "WARNING", "WARNUNG" -> "WARN";
                default -> null;
            };
            if (lvl != null) {
                lastLevel[0] = lvl;
                // Empty time but thread "java", so the line counts as a header for counting and
                // styling.
                return new Line("", "java", lvl, raw.substring(colon + 1).trim());
            }
        }
        // Unrecognised text keeps its raw form, with empty time and thread, and the level of the
        // last recognised line.
        return new Line("", "", lastLevel[0], raw);
    }

    /**
     * Plain unselected toggle with the chip style; the caller does the grouping.
     */
    private static ToggleButton chip(String text) {
        ToggleButton b = new ToggleButton(text);
        b.getStyleClass().add("log-chip");
        return b;
    }

    /**
     * ListView recycles cells, so each cell keeps one row of four labels and updateItem resets
     * every text and style class on each call.
     */
    private static final class LogCell extends ListCell<Line> {
        private final Label time = new Label();
        private final Label thread = new Label();
        private final Label level = new Label();
        private final Label message = new Label();
        private final HBox row = new HBox(10, time, thread, level, message);

        LogCell() {
            getStyleClass().add("log-cell");
            time.getStyleClass().add("log-time");
            thread.getStyleClass().add("log-thread");
            // Fixed-width time and thread columns.
            time.setMinWidth(58);
            time.setPrefWidth(58);
            thread.setMinWidth(104);
            thread.setPrefWidth(104);
            thread.setMaxWidth(104);
            // Long thread names are cut off without an ellipsis at the fixed 104 px column.
            thread.setTextOverrun(OverrunStyle.CLIP);
            // The level tag never shrinks below its text.
            level.setMinWidth(Region.USE_PREF_SIZE);
            // Let long messages shrink instead of widening the row.
            message.setMinWidth(0);
            row.setAlignment(Pos.CENTER_LEFT);
            // Keep the cell from sizing itself to its text.
            setPrefWidth(0);
        }

        @Override
        protected void updateItem(Line l, boolean empty) {
            super.updateItem(l, empty);
            // A recycled cell may still carry the previous item's marker classes.
            getStyleClass().removeAll("log-cell-warn", "log-cell-error");
            if (empty || l == null) { setGraphic(null); return; }
            // A line with only a thread (the "java" prefix lines) still counts as a header and
            // shows an empty time column.
            boolean head = !l.time().isEmpty() || !l.thread().isEmpty();
            time.setText(head ? l.time() : "");
            thread.setText(head ? l.thread() : "");
            // INFO is never tagged, and continuation lines get no tag even though they inherit a
            // level; their message colour still follows that level.
            boolean tag = head && !l.level().equals("INFO");
            level.setText(tag ? l.level() : "");
            // The level tag only takes space when there is one to show.
            level.setVisible(tag);
            level.setManaged(tag);
            // setAll replaces every class, so the base "label" class is added back along with the
            // per-level class such as "log-level-warn".
            level.getStyleClass().setAll("label", "log-level", "log-level-" + l.level().toLowerCase(Locale.ROOT));
            message.setText(l.message());
            message.getStyleClass().setAll("label", "log-msg",
                    l.error() ? "log-msg-error" : l.warn() ? "log-msg-warn" : "log-msg-info");
            // Warnings and errors also mark the whole cell.
            if (head && l.error()) getStyleClass().add("log-cell-error");
            else if (head && l.warn()) getStyleClass().add("log-cell-warn");
            setGraphic(row);
        }
    }

    // =======================================================================
    // Mods tab
    // =======================================================================

    private static Node buildMods(Instance instance) {
        VBox list = new VBox(6);
        list.setPadding(new Insets(2));

        // Only mods recorded by the asset store are listed, and only when their file sits in the
        // mods folder without a ".disabled" suffix; other files in that folder are not shown.
        List<InstalledAsset> mods = InstalledAssetStore.loadAll(instance.id(), InstalledAssetStore.Kind.MOD);
        Set<String> enabled;
        try (Stream<Path> s = Files.list(InstancePaths.modsDir(instance.id()))) {
            enabled = s.map(p -> p.getFileName().toString())
                    .filter(name -> !name.endsWith(".disabled"))
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            // A missing or unreadable mods folder gives an empty set, so the empty-state label
            // appears.
            enabled = Set.of();
        }
        // Effectively final copy for use inside the filter lambda.
        final Set<String> active = enabled;

        List<InstalledAsset> shown = mods.stream()
                .filter(m -> active.contains(m.filename()))
                .sorted(Comparator.comparing(m -> m.title().toLowerCase(Locale.ROOT)))
                .toList();

        // Singular wording only for exactly one mod.
        Label head = new Label(shown.size() == 1 ? "1 mod active" : shown.size() + " mods active");
        head.getStyleClass().add("run-mods-head");
        list.getChildren().add(head);

        if (shown.isEmpty()) {
            Label empty = new Label("No mods from the browser are active in this profile.");
            empty.getStyleClass().add("log-empty");
            list.getChildren().add(empty);
        }
        for (InstalledAsset mod : shown) {
            HBox row = new HBox(12);
            row.getStyleClass().add("run-mod-row");
            row.setAlignment(Pos.CENTER_LEFT);
            VBox text = new VBox(2);
            Label name = new Label(mod.title());
            name.getStyleClass().add("run-mod-name");
            // A null description shows as an empty label.
            Label desc = new Label(mod.description() == null ? "" : mod.description());
            desc.getStyleClass().add("run-mod-desc");
            desc.setMaxWidth(700);
            text.getChildren().addAll(name, desc);
            HBox.setHgrow(text, Priority.ALWAYS);
            Label version = new Label(mod.versionNumber());
            version.getStyleClass().add("run-mod-version");
            row.getChildren().addAll(text, version);
            list.getChildren().add(row);
        }

        // fitToWidth lets the rows stretch to the card's width.
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().addAll("card", "log-card", "run-mods");
        return scroll;
    }

    // =======================================================================

    private static void openFolder(Path folder) {
        try {
            // The OS name picks the opener: explorer on Windows, open on macOS, xdg-open
            // otherwise.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) new ProcessBuilder("explorer", folder.toString()).start();
            else if (os.contains("mac")) new ProcessBuilder("open", folder.toString()).start();
            else new ProcessBuilder("xdg-open", folder.toString()).start();
        } catch (Exception e) {
            // A failure to start the opener is logged rather than thrown; the opener's exit status
            // is not checked.
            LauncherLog.warn("Couldn't open " + folder, e);
        }
    }
}
