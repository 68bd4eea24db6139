package net.bravovan.launcher.ui;

import javafx.collections.ListChangeListener;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.bravovan.launcher.LauncherLog;

/**
 * Detailed UI action logging for testers. Writes one line per interesting
 * UI action into the launcher log — clicks (naming the element by its
 * visible text), shortcut/Alt/function-key/Escape/Enter presses, text-field
 * focus changes and window open/close.
 *
 * <p>This is a global event filter on every scene, so it exists exactly
 * once: {@link #install()} latches on for the process and is never torn
 * down. Plain typing in text fields is not logged.
 */
public final class TesterLogging {
    /**
     * Set once by install and never cleared, so later calls return at once.
     */
    private static boolean installed;

    private TesterLogging() {
    }

    /** Begins watching all windows. Idempotent; records [tester] mode once. */
    public static void install() {
        if (installed) {
            return;
        }
        installed = true;
        LauncherLog.info("[tester] detailed action logging on");
        // Windows already open are wired without an "opened" line. Only windows added afterwards
        // are logged as opened.
        for (Window w : Window.getWindows()) {
            watch(w);
        }
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                for (Window w : change.getAddedSubList()) {
                    watch(w);
                    LauncherLog.info("[ui] window opened: " + describeWindow(w));
                }
                // A closed window keeps its marker. If it is shown again it is logged as opened
                // but not wired a second time.
                for (Window w : change.getRemoved()) {
                    LauncherLog.info("[ui] window closed: " + describeWindow(w));
                }
            }
        });
    }

    /** Latch guard: a window is wired exactly once, including later scenes. */
    private static void watch(Window w) {
        if (w.getProperties().containsKey("velo.testerLogging")) {
            return;
        }
        w.getProperties().put("velo.testerLogging", Boolean.TRUE);
        if (w.getScene() != null) {
            watch(w.getScene(), w);
        }
        // Replacement scenes get wired too. The per-scene marker keeps a scene that comes back
        // from being wired twice.
        w.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                watch(newScene, w);
            }
        });
    }

    /** Latch guard: a scene gets its tracking exactly once. */
    private static void watch(Scene scene, Window w) {
        if (scene.getProperties().containsKey("velo.testerLogging")) {
            return;
        }
        scene.getProperties().put("velo.testerLogging", Boolean.TRUE);
        // These are filters, not handlers, so they run in the capturing phase and see clicks and
        // keys even when a control consumes them. A double click reads e.g. "[click] Button 'Play'
        // (PRIMARY x2, window 'Settings')".
        scene.addEventFilter(MouseEvent.MOUSE_CLICKED, e ->
                LauncherLog.info("[click] " + describe(e.getTarget())
                        + " (" + e.getButton() + (e.getClickCount() > 1 ? " x" + e.getClickCount() : "")
                        + ", " + describeWindow(w) + ")"));
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Log only deliberate navigation keys — never individual
            // per-field keystrokes (shortcuts like Ctrl+S are fine too).
            if (e.isShortcutDown() || e.isAltDown()
                    || e.getCode().isFunctionKey()
                    || e.getCode() == KeyCode.ESCAPE
                    || (e.getCode() == KeyCode.ENTER && !(e.getTarget() instanceof TextInputControl))) {
                // "Ctrl+" is printed for the platform shortcut modifier, whichever key that is.
                LauncherLog.info("[key] " + (e.isShortcutDown() ? "Ctrl+" : "") + (e.isAltDown() ? "Alt+" : "")
                        + e.getCode() + " on " + describe(e.getTarget()));
            }
        });
        // Only gaining focus on a text input is logged. Focus moving to any other node is silent.
        scene.focusOwnerProperty().addListener((obs, oldFocus, focused) -> {
            if (focused instanceof TextInputControl) {
                LauncherLog.info("[focus] text field " + describe(focused));
            }
        });
    }

    /** Resolves a stray click target to its nearest meaningful ancestor. */
    static String describe(EventTarget target) {
        Node node = target instanceof Node ? (Node) target : null;
        StringBuilder path = new StringBuilder();
        int depth = 0;
        // Walks at most 8 nodes up. The first labeled, prompted or id-bearing node wins, so the
        // path holds a single entry.
        while (node != null && depth++ < 8) {
            String text = null;
            if (node instanceof Labeled l && l.getText() != null && !l.getText().isBlank()) {
                text = l.getText().strip();
            } else if (node instanceof TextInputControl t && t.getPromptText() != null) {
                // Field label/helper lives in the prompt — identify it so the
                // log distinguishes two fields of the same type.
                text = "field: " + t.getPromptText();
            }
            if (text != null) {
                // Text over 50 characters keeps its first 50 plus "...".
                text = text.length() > 50 ? text.substring(0, 50) + "..." : text;
                path.insert(0, node.getClass().getSimpleName() + " '" + text.replace('\n', ' ') + "'");
                break;
            }
            if (node.getId() != null) {
                path.insert(0, node.getClass().getSimpleName() + "#" + node.getId());
                break;
            }
            node = node.getParent();
        }
        if (path.isEmpty()) {
            // No labeled node found going up (e.g. clicking a tab's inner
            // StackPane) — name the literal hit target's simple class name
            // plus its first style class rather than surfacing its toString().
            Node n = target instanceof Node ? (Node) target : null;
            // A target that is not a Node, such as a Scene, falls back to its toString.
            path.append(n == null ? String.valueOf(target)
                    : n.getClass().getSimpleName()
                            + (n.getStyleClass().isEmpty() ? "" : "." + n.getStyleClass().get(0)));
        }
        return path.toString();
    }

    private static String describeWindow(Window w) {
        if (w instanceof Stage s && s.getTitle() != null && !s.getTitle().isBlank()) {
            return "window '" + s.getTitle() + "'";
        }
        // Non-Stage windows, and stages with a blank title, show only their class name.
        return w.getClass().getSimpleName();
    }
}
