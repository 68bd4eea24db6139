package net.bravovan.launcher.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.bravovan.launcher.data.InstalledAssetStore;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;

/** Multi-select (click, shift-click for a range) with enable / disable / delete for the
 *  file rows on the instance page. */
final class PackSelection {

    /**
     * Appended to a file name to mark it disabled. Keys never carry it, and fileFor tries the
     * plain name before the suffixed one.
     */
    private static final String DISABLED = ".disabled";

    private final Stage owner;
    private final Instance instance;
    private final InstalledAssetStore.Kind kind;
    private final Path folder;
    private final String noun;     // plural shown in the bar, e.g. "mods"

    /**
     * A no-op until setRefresh, so actions taken before the page wires it up do not fail.
     */
    private Runnable refresh = () -> {};
    private boolean active;
    private boolean justEntered;   // pop the checkboxes in on the next decorate pass
    /**
     * Holds keys (file names without ".disabled"), kept in the order they were picked.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Only selectable rows, in decorate order. Shift-click ranges and "Select all" follow this
     * order.
     */
    private final Map<String, HBox> rows = new LinkedHashMap<>();
    /**
     * Anchor for shift-click ranges. It is updated on every toggle, ranged or not.
     */
    private String lastClicked;
    /**
     * Counts selectable rows decorated in this pass and drives the pop-in stagger.
     */
    private int decorated;

    private final HBox bar;
    private boolean barShown;
    private final Label count = new Label();
    private final Button toggleAll = new Button("Select all");
    private final Button enable = new Button("Enable");
    private final Button disable = new Button("Disable");
    private final Button delete = new Button("Delete");

    /** Select-mode toggle for the page; kept hidden because selection is always on. */
    final Button modeButton = new Button("Select");

    PackSelection(Stage owner, Instance instance, InstalledAssetStore.Kind kind, Path folder, String noun) {
        this.owner = owner;
        this.instance = instance;
        this.kind = kind;
        this.folder = folder;
        this.noun = noun;

        modeButton.setGraphic(Icons.icon("check", 14, Color.web("#E4E4E8"), 2.2));
        modeButton.setOnAction(e -> setActive(!active));

        count.getStyleClass().add("select-bar-count");
        toggleAll.getStyleClass().add("select-bar-link");
        toggleAll.setOnAction(e -> {
            // Clears only when every row is already selected, otherwise selects all. With no rows
            // and nothing selected, this clears, which changes nothing.
            if (selected.size() == rows.size()) selected.clear();
            else selected.addAll(rows.keySet());
            syncRows();
        });

        enable.setGraphic(Icons.icon("play", 13, Color.web("#7dd3a0"), 2.2));
        disable.setGraphic(Icons.icon("pause", 13, Color.web("#E4E4E8"), 2.2));
        delete.setGraphic(Icons.icon("trash", 13, Color.web("#ff8a8a"), 2.2));
        enable.getStyleClass().add("select-bar-button");
        disable.getStyleClass().add("select-bar-button");
        delete.getStyleClass().addAll("select-bar-button", "select-bar-danger");
        enable.setOnAction(e -> setEnabled(true));
        disable.setOnAction(e -> setEnabled(false));
        delete.setOnAction(e -> deleteSelected());

        Button close = new Button();
        close.setGraphic(Icons.icon("close", 14, Color.web("#A9A9B3"), 2.2));
        close.getStyleClass().addAll("icon-button", "icon-button-flat");
        close.setOnAction(e -> setActive(false));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        bar = new HBox(8, count, toggleAll, spacer, enable, disable, delete, close);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("select-bar");
        bar.setMaxWidth(640);
        bar.setMaxHeight(Region.USE_PREF_SIZE); // don't stretch vertically
        bar.setVisible(false);
        // Hidden and unmanaged, so the bar takes no layout space until showBar runs.
        bar.setManaged(false);
        /* always in select mode — button starts hidden, bar appears the instant
           anything's ticked and disappears again the moment the selection empties */
        active = true;
        modeButton.setVisible(false);
        modeButton.setManaged(false);
    }

    void setRefresh(Runnable refresh) { this.refresh = refresh; }

    /** The dock the page places — hidden until something is selected. */
    Node bar() { return bar; }

    boolean active() { return active; }

    /** Page-wide keys while selecting: Escape clears a non-empty selection (otherwise it
     *  passes through), Ctrl+A selects every row, Delete removes the selection. */
    void installKeys(Node root) {
        root.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (!active) return;
            // With nothing selected, Escape is left unconsumed so the page's own handlers still
            // get it.
            if (e.getCode() == KeyCode.ESCAPE && !selected.isEmpty()) {
                setActive(false);
                e.consume();
            } else if (e.getCode() == KeyCode.A && e.isShortcutDown()) {
                selected.addAll(rows.keySet());
                syncRows();
                e.consume();
            } else if (e.getCode() == KeyCode.DELETE && !selected.isEmpty()) {
                deleteSelected();
                e.consume();
            }
        });
    }

    void setActive(boolean on) {
        // Leaves active untouched, so this path never leaves select mode.
        if (!on) { selected.clear(); syncRows(); return; }   // turning off only clears the selection
        if (active == on) return;
        active = on;
        justEntered = on;
        selected.clear();
        /* the pill mirrors the mode; the bar only appears once something's ticked
           (see updateBar) */
        modeButton.getStyleClass().remove("select-mode-on");
        if (on) modeButton.getStyleClass().add("select-mode-on");
        showBar(on);
        refresh.run();                     // rows rebuild with checkboxes
    }

    /**
     * Must run before the page rebuilds its rows. Each row then goes through decorate, and endRows
     * closes the pass.
     */
    void beginRows() { rows.clear(); decorated = 0; }

    /** Called from the page's row builder once a file row exists. */
    void decorate(HBox row, Path file, boolean selectable) {
        if (!active) return;
        String key = key(file);
        if (!selectable) {
            /* rows that can't be selected still get a same-width gap in the check
               column so every row's content stays lined up */
            Region gap = new Region();
            gap.setMinWidth(22);
            row.getChildren().add(0, gap);
            return;
        }
        // Only selectable rows are recorded, so ranges, select-all and Ctrl+A skip the others.
        rows.put(key, row);

        CheckBox check = new CheckBox();
        check.getStyleClass().add("select-check");
        check.setSelected(selected.contains(key));
        // The checkbox toggles just its own key and never does a range, even with Shift held.
        check.setOnAction(e -> toggle(key, check.isSelected(), false));
        row.getChildren().add(0, check);
        row.setCursor(Cursor.HAND);
        /* clicks ANYWHERE on the row toggle, except on the row's own controls, which
           keep working on their own. shift = range. */
        row.setOnMouseClicked(e -> {
            // The walk stops at the row, so only controls inside the row count.
            if (e.getTarget() instanceof Node target && isControl(target, row)) return;
            toggle(key, !selected.contains(key), e.isShiftDown());
        });
        styleRow(row, selected.contains(key));

        /* first entry pops the checkboxes in with a stagger, capped so long lists
           don't animate their whole tail */
        if (justEntered && decorated < 30) {
            check.setScaleX(0);
            check.setScaleY(0);
            ScaleTransition pop = new ScaleTransition(Duration.millis(220), check);
            pop.setToX(1);
            pop.setToY(1);
            pop.setInterpolator(UiMotion.BACK_OUT);
            pop.setDelay(Duration.millis(decorated * 14L));
            pop.play();
        }
        // Non-selectable rows return early, so only checkbox rows count toward the cap.
        decorated++;
    }

    /** Every row has been decorated — prune selections that no longer exist. */
    void endRows() {
        justEntered = false;
        // Drops keys whose files vanished or whose rows became unselectable since the last
        // rebuild.
        selected.retainAll(rows.keySet());
        updateBar();
    }

    /** True when the click landed on one of the row's own buttons/combos — those keep
     *  their own behavior instead of toggling select. */
    private static boolean isControl(Node target, Node row) {
        for (Node n = target; n != null && n != row; n = n.getParent()) {
            if (n instanceof ButtonBase
                    || n instanceof ComboBoxBase) return true;
        }
        return false;
    }

    private void toggle(String key, boolean on, boolean range) {
        // A range applies only when the anchor is still among the current rows. It only adds,
        // ignoring on, and includes both ends: anchor at index 2, click at 5 adds 2, 3, 4 and 5.
        if (range && lastClicked != null && rows.containsKey(lastClicked)) {
            List<String> keys = new ArrayList<>(rows.keySet());
            int a = keys.indexOf(lastClicked), b = keys.indexOf(key);
            for (int i = Math.min(a, b); i <= Math.max(a, b); i++) selected.add(keys.get(i));
        } else if (on) {
            selected.add(key);
        } else {
            selected.remove(key);
        }
        lastClicked = key;
        syncRows();
    }

    private void syncRows() {
        rows.forEach((key, row) -> {
            boolean on = selected.contains(key);
            // decorate inserts the checkbox at index 0, so that is the only place looked at.
            if (!row.getChildren().isEmpty() && row.getChildren().get(0) instanceof CheckBox check) {
                check.setSelected(on);
            }
            styleRow(row, on);
        });
        updateBar();
    }

    private static void styleRow(HBox row, boolean on) {
        // Removed first so repeated calls never stack the same style class.
        row.getStyleClass().remove("mod-row-selected");
        if (on) row.getStyleClass().add("mod-row-selected");
    }

    private void updateBar() {
        int n = selected.size();
        /* "Pick <noun>" before anything is ticked, then the count; the label bumps
           whenever its text changes */
        String text = n == 0 ? "Pick " + noun : n + " selected";
        // Animates only on a real text change. Going from 3 to 4 bumps, re-syncing at 4 does not.
        if (!text.equals(count.getText())) {
            count.setText(text);
            ScaleTransition bump =
                    new ScaleTransition(Duration.millis(160), count);
            bump.setFromX(1.12);
            bump.setFromY(1.12);
            bump.setToX(1);
            bump.setToY(1);
            bump.play();
        }
        toggleAll.setText(n > 0 && n == rows.size() ? "Select none" : "Select all");
        // Slides only when moving between empty and non-empty, not on every count change.
        if ((n > 0) != barShown) {
            barShown = n > 0;
            showBar(barShown);       // dock slides up on the first pick, back down when emptied
        }
        enable.setDisable(n == 0);
        disable.setDisable(n == 0);
        delete.setDisable(n == 0);
    }

    /** The dock pattern — slide up from below + fade in, a drop that settles, never a
     *  pop. Hiding animates out first and unmanages on finish. */
    private void showBar(boolean show) {
        if (show) {
            bar.setVisible(true);
            bar.setManaged(true);
            bar.setOpacity(0);
            // Each show starts 60 px below and fully transparent, even if a hide animation was
            // mid-way.
            bar.setTranslateY(60);
        }
        FadeTransition fade = new FadeTransition(
                Duration.millis(show ? 220 : 160), bar);
        fade.setToValue(show ? 1 : 0);
        TranslateTransition slide = new TranslateTransition(
                Duration.millis(show ? 320 : 180), bar);
        slide.setToY(show ? 0 : 60);
        slide.setInterpolator(show
                ? Interpolator.SPLINE(0.16, 1, 0.3, 1)   // settle, not bounce
                : Interpolator.EASE_IN);
        ParallelTransition move = new ParallelTransition(fade, slide);
        // Checks barShown at finish, so a pick made during the hide animation keeps the bar
        // visible and managed.
        if (!show) move.setOnFinished(e -> { if (!barShown) { bar.setVisible(false); bar.setManaged(false); } });
        move.play();
    }

    /** Stable selection id — the filename without its ".disabled" suffix, so a row stays
     *  selected across the enable/disable rename. */
    private static String key(Path file) {
        String name = file.getFileName().toString();
        // Example: "a.jar.disabled" and "a.jar" both give the key "a.jar".
        return name.endsWith(DISABLED) ? name.substring(0, name.length() - DISABLED.length()) : name;
    }

    /**
     * The enabled name wins if both files exist. Returns null when neither does.
     */
    private Path fileFor(String key) {
        Path on = folder.resolve(key);
        if (Files.exists(on)) return on;
        Path off = folder.resolve(key + DISABLED);
        return Files.exists(off) ? off : null;
    }

    private void setEnabled(boolean on) {
        int changed = 0;
        for (String key : List.copyOf(selected)) {
            Path file = fileFor(key);
            if (file == null) continue;
            Path target = folder.resolve(on ? key : key + DISABLED);
            // Files already in the wanted state, and missing files, are skipped and not counted.
            if (file.equals(target)) continue;
            try {
                // Overwrites an existing file at the target name. A failed move is dropped
                // silently and not counted in the toast.
                Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
                changed++;
            } catch (Exception ignored) {
            }
        }
        /* fade the selected rows to their new state right away */
        for (String key : selected) {
            HBox row = rows.get(key);
            if (row != null) {
                FadeTransition fade = new FadeTransition(
                        Duration.millis(180), row);
                // Every selected row with a current row fades, including ones whose move failed or
                // was skipped. The rebuild then shows the real state.
                fade.setToValue(on ? 1.0 : 0.5);
                fade.play();
            }
        }
        Toasts.show(bar, (on ? "Enabled " : "Disabled ") + changed + " " + (changed == 1 ? singular() : noun));
        /* rebuild the rows shortly after, once the fade has had time to show */
        Timeline later = new Timeline(
                new KeyFrame(Duration.millis(200), e -> refresh.run()));
        later.play();
    }

    private void deleteSelected() {
        int n = selected.size();
        if (n == 0) return;
        if (!Confirm.ask(owner, "Delete " + n + " " + (n == 1 ? singular() : noun) + "?",
                "They're moved to this profile's backups folder, so you can bring them back if you need them.")) {
            return;
        }
        // The selection is copied because it can still change during the 260 ms collapse.
        List<String> keys = List.copyOf(selected);
        /* the rows slide out and collapse first, THEN the files move and the list rebuilds */
        List<Animation> out = new ArrayList<>();
        for (String key : keys) {
            HBox row = rows.get(key);
            if (row == null) continue;
            double height = row.getHeight();
            // Lets prefHeight shrink the row below its content's minimum. Without this it stops at
            // min height.
            row.setMinHeight(Region.USE_PREF_SIZE);     // let prefHeight drive the collapse
            Timeline collapse = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(row.opacityProperty(), row.getOpacity()),
                            new KeyValue(row.translateXProperty(), 0),
                            new KeyValue(row.prefHeightProperty(), height)),
                    new KeyFrame(Duration.millis(260),
                            new KeyValue(row.opacityProperty(), 0, Interpolator.EASE_IN),
                            new KeyValue(row.translateXProperty(), 40, Interpolator.EASE_IN),
                            new KeyValue(row.prefHeightProperty(), 0, Interpolator.EASE_IN)));
            out.add(collapse);
        }
        ParallelTransition all =
                new ParallelTransition(out.toArray(new Animation[0]));
        all.setOnFinished(done -> {
            // Example: files from the folder "mods" go to <instance dir>/backups/mods.
            Path backups = InstancePaths.dir(instance.id()).resolve("backups").resolve(folder.getFileName().toString());
            int deleted = 0;
            for (String key : keys) {
                Path file = fileFor(key);
                if (file == null) continue;
                try {
                    Files.createDirectories(backups);
                    /* moved to backups/ rather than deleted, so it's recoverable, and
                       dropped from the install index */
                    Files.move(file, backups.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    // Forgotten under the key, not the file name, so the index entry goes away
                    // whether the file was enabled or disabled.
                    InstalledAssetStore.forget(instance.id(), kind, key);
                    deleted++;
                } catch (Exception ignored) {
                }
            }
            // Cleared even when some moves failed. The rebuild then shows whatever files remain.
            selected.clear();
            Toasts.show(bar, "Deleted " + deleted + " " + (deleted == 1 ? singular() : noun) + " - kept in backups");
            refresh.run();
        });
        all.play();
    }

    private String singular() {
        // Strips one trailing "s": "mods" becomes "mod". Nouns without a trailing "s" stay as they
        // are.
        return noun.endsWith("s") ? noun.substring(0, noun.length() - 1) : noun;
    }
}
