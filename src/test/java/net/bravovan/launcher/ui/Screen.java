/*
 * A test helper. It opens a themed 1200x800 window that acts as LibraryView.Host, and then finds,
 * clicks and confirms what the UI shows. Every UI step runs on the FX thread through Stand.fx.
 * find and text poll through waitFor, which searches the showing windows breadth-first and also
 * looks into ScrollPane content. changes counts the calls to profilesChanged so tests can assert
 * on it.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.theme.LauncherTheme;
import net.bravovan.launcher.theme.ThemeTokens;

/** Test support: a window holding a page, and finding and clicking what it shows. */
final class Screen implements LibraryView.Host {
    final Stage stage = new Stage();
    final StackPane root = new StackPane();
    int changes;

    /** Opens a window with the page the builder makes for this host. */
    static Screen show(Function<LibraryView.Host, Node> page) throws Exception {
        return Stand.fx(() -> {
            Screen screen = new Screen();
            // The theme style and the stylesheet are applied before the page is added. getResource
            // gives null if the CSS is not on the classpath, and the call then fails.
            screen.root.setStyle(ThemeTokens.style(LauncherTheme.DEFAULT));
            Scene scene = new Scene(screen.root, 1200, 800);
            scene.getStylesheets().add(Screen.class.getResource("/net/bravovan/launcher/launcher.css").toExternalForm());
            screen.stage.setScene(scene);
            screen.stage.show();
            // The page is built after the stage is shown, so the page's builder receives a host
            // whose stage is already on screen.
            screen.root.getChildren().add(page.apply(screen));
            return screen;
        });
    }

    void close() throws Exception {
        Stand.fx(() -> {
            // The windows are copied to an array first, because hiding a window removes it from
            // the list being walked.
            for (Window w : Window.getWindows().toArray(new Window[0])) w.hide();
            return null;
        });
    }

    @Override
    public Stage stage() {
        return stage;
    }

    @Override
    public StackPane overlay() {
        return root;
    }

    @Override
    public void profilesChanged() {
        // The count only grows, so tests compare it with a value they read earlier.
        changes++;
    }

    /** Waits up to 20 s for the first node of this type that passes, in any open window. */
    static <T extends Node> T find(Class<T> type, Predicate<T> test) throws Exception {
        return waitFor(() -> first(type, test));
    }

    /** The Labeled (label, button...) of this type showing exactly this text. */
    static <T extends Labeled> T text(Class<T> type, String text) throws Exception {
        return find(type, n -> text.equals(n.getText()));
    }

    /** Waits up to 20 s for the call to give something other than null or false, on the FX thread. */
    static <T> T waitFor(Callable<T> call) throws Exception {
        // The value is checked before the deadline, so an attempt made just after 20 s can still
        // succeed.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            T value = Stand.fx(call);
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(50);
        }
    }

    static void click(Node node) throws Exception {
        Stand.fx(() -> {
            // A primary click at (1, 1) is fired straight at the node, with no hit test, so the
            // node does not need to be under the pointer.
            Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
            return null;
        });
    }

    /**
     * Shows the node on top of the launcher's window, which keeps the focus and counts as in use,
     * so animations gated on it run; returns what takes the node away again.
     */
    static Runnable onLauncher(Node node) throws Exception {
        Stage main = (Stage) Stand.app().window();
        StackPane layers = (StackPane) main.getScene().getRoot();
        Stand.fx(() -> {
            layers.getChildren().add(node);
            main.requestFocus();
            Event.fireEvent(layers, new MouseEvent(MouseEvent.MOUSE_MOVED, 1, 1, 1, 1, MouseButton.NONE, 0,
                    false, false, false, false, false, false, false, false, false, false, null));
            return null;
        });
        // Removal is queued with runLater, so the returned runnable does not wait for the node to
        // leave.
        return () -> Platform.runLater(() -> layers.getChildren().remove(node));
    }

    /** Answers the next confirmation with OK. */
    static void confirmNext() {
        // If no dialog is open yet, the task queues itself again with no limit. It only clicks OK
        // in the first DialogPane window it finds.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                for (Window w : Window.getWindows()) {
                    if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane) {
                        ((javafx.scene.control.Button) pane.lookupButton(ButtonType.OK)).fire();
                        return;
                    }
                }
                Platform.runLater(this);
            }
        });
    }

    private static <T extends Node> T first(Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing() || w.getScene() == null) continue;
            Deque<Node> todo = new ArrayDeque<>();
            todo.add(w.getScene().getRoot());
            while (!todo.isEmpty()) {
                Node n = todo.poll();
                // An invisible node is never returned, but its children are still queued and
                // searched.
                if (type.isInstance(n) && n.isVisible() && test.test(type.cast(n))) return type.cast(n);
                // A ScrollPane's content is queued on its own, so it is searched even though the
                // content is not among the pane's direct children.
                if (n instanceof ScrollPane s && s.getContent() != null) todo.add(s.getContent());
                if (n instanceof Parent p) todo.addAll(p.getChildrenUnmodifiable());
            }
        }
        return null;
    }
}
