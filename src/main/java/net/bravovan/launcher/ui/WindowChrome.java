package net.bravovan.launcher.ui;

import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.robot.Robot;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public final class WindowChrome {

    private static final double EDGE = 6.0;

    private final Stage stage;
    private final ReadOnlyBooleanWrapper maximized = new ReadOnlyBooleanWrapper(false);

    private Rectangle2D restoreBounds;

    private double grabX, grabY;
    private boolean moving;
    private Cursor resizing;
    private double startX, startY, startW, startH, startScreenX, startScreenY;

    // Moves and resizes are coalesced into one application per frame: each event only
    // records the latest pose, and the applier writes it to the stage on the next pulse.
    private Robot pointer;
    private double[] pending;
    private final AnimationTimer applier = new AnimationTimer() {
        @Override
        public void handle(long now) {
            if (pending != null) {
                apply(pending[0], pending[1], pending[2], pending[3]);
                pending = null;
            }
        }
    };

    private static final double DRAG_THRESHOLD = 5;
    private double pressX, pressY;
    private boolean armed;
    /** Window bounds at mouse-down — the shape a drag-to-top restores to. */
    private Rectangle2D dragStartBounds;

    private static final List<Cursor> EDGE_CURSORS = List.of(
            Cursor.N_RESIZE, Cursor.S_RESIZE, Cursor.E_RESIZE, Cursor.W_RESIZE,
            Cursor.NE_RESIZE, Cursor.NW_RESIZE, Cursor.SE_RESIZE, Cursor.SW_RESIZE);

    /** True while a maximize or restore glide is running. */
    private boolean animating;

    private WindowChrome(Stage stage) {
        this.stage = stage;
    }

    public static WindowChrome install(Stage stage) {
        stage.initStyle(StageStyle.UNDECORATED);
        return new WindowChrome(stage);
    }

    // --- state --------------------------------------------------------------

    public ReadOnlyBooleanProperty maximizedProperty() {
        return maximized.getReadOnlyProperty();
    }

    public boolean isMaximized() {
        return maximized.get();
    }

    public Rectangle2D windowedBounds() {
        // While maximized the stage holds the screen rect; report the bounds to restore to.
        return maximized.get() && restoreBounds != null
                ? restoreBounds
                : new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
    }

    // --- pointer & application ----------------------------------------------

    /** The OS pointer position in screen pixels, read through a Robot; falls back to the
     *  event's screen coordinates when the Robot is unavailable. */
    private double pointerX(MouseEvent e) {
        try {
            // The Robot is created lazily. If creation throws, pointer stays null and every call
            // tries again before falling back.
            if (pointer == null) {
                pointer = new Robot();
            }
            return pointer.getMouseX();
        } catch (RuntimeException noDesktopAccess) {
            // Event screen coordinates are the fallback when no Robot can be created or read.
            return e.getScreenX();
        }
    }

    private double pointerY(MouseEvent e) {
        try {
            if (pointer == null) {
                pointer = new Robot();
            }
            return pointer.getMouseY();
        } catch (RuntimeException noDesktopAccess) {
            return e.getScreenY();
        }
    }

    /** Records the pose the next frame should apply; later events supersede it. */
    private void request(double x, double y, double w, double h) {
        // A fresh array each time; the applier reads whatever is latest and then clears it.
        pending = new double[]{x, y, w, h};
        applier.start();
    }

    /**
     * Applies position and size rounded to whole pixels. Each value is compared separately so
     * only what actually changed is written to the stage.
     */
    private void apply(double x, double y, double w, double h) {
        // Whole-pixel values make the equality checks below meaningful, so unchanged sides cost no
        // stage write.
        x = Math.round(x);
        y = Math.round(y);
        w = Math.round(w);
        h = Math.round(h);
        if (x != stage.getX()) {
            stage.setX(x);
        }
        if (y != stage.getY()) {
            stage.setY(y);
        }
        if (w != stage.getWidth()) {
            stage.setWidth(w);
        }
        if (h != stage.getHeight()) {
            stage.setHeight(h);
        }
    }

    // --- drag -----------------------------------------------------------------

    /** Dragging {@code area} moves the window; double-clicking toggles maximize. */
    public void dragWith(Node area) {
        area.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // Presses during a resize, on a control, or mid-animation never arm a move.
            if (e.getButton() != MouseButton.PRIMARY || resizing != null || isControl(e) || animating) {
                return;
            }
            // Arm, don't move: movement starts once the drag crosses the threshold below.
            armed = true;
            moving = false;
            pressX = pointerX(e);
            pressY = pointerY(e);
            // Pointer offset from the window origin, kept for the whole move.
            grabX = pressX - stage.getX();
            grabY = pressY - stage.getY();
            dragStartBounds = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        });
        area.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (!armed) {
                return;
            }
            double mx = pointerX(e);
            double my = pointerY(e);
            if (!moving) {
                // Distance from the press point in screen pixels. A move of (3, 4) is exactly 5
                // and starts the drag; anything shorter is ignored.
                if (Math.hypot(mx - pressX, my - pressY) < DRAG_THRESHOLD) {
                    return;
                }
                moving = true;
                // When the native move takes over, disarm so this handler ignores the rest of the
                // drag.
                if (!maximized.get() && NativeWindowDrag.move(stage, mx, my)) {
                    armed = false;
                    moving = false;
                    return; // the OS owns the drag now
                }
                if (maximized.get()) {
                    // Restore first so the window follows the cursor from where it was grabbed.
                    double ratio = grabX / stage.getWidth();
                    Rectangle2D back = restoreBounds != null
                            ? restoreBounds : new Rectangle2D(stage.getX(), stage.getY(), 1200, 760);
                    maximized.set(false);
                    grabX = back.getWidth() * ratio;
                    // Cap the vertical offset at 40 px so the pointer stays within the top strip
                    // of the restored window.
                    grabY = Math.min(grabY, 40);
                    // A later drag-to-top re-maximizes back to this windowed shape, not to the
                    // screen rect the drag started from.
                    dragStartBounds = back;
                    // Place the restored window under the pointer.
                    request(mx - grabX, my - grabY, back.getWidth(), back.getHeight());
                    // This first restored pose is the whole step. Later drag events go through the
                    // normal move below, because moving is now true.
                    return;
                }
            }
            // Keep the window's top inside the visual bounds of the screen under the pointer.
            double minY = screenFor(mx, my).getVisualBounds().getMinY();
            // Only the top is clamped, so the window can still be dragged past the other edges.
            request(mx - grabX, Math.max(minY, my - grabY), stage.getWidth(), stage.getHeight());
        });
        area.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            if (moving && !maximized.get()) {
                // Releasing at the top edge maximizes with the same animation as the button.
                double my = pointerY(e);
                Rectangle2D visual = screenFor(pointerX(e), my).getVisualBounds();
                // Within 2 px of the top of the visual bounds counts as released at the top edge.
                if (my <= visual.getMinY() + 2) {
                    maximize(dragStartBounds);
                }
            }
            armed = false;
            moving = false;
        });
        area.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
                    && e.isStillSincePress() && !isControl(e)) {
                toggleMaximize();
            }
        });
    }

    // --- resize ---------------------------------------------------------------

    /**
     * Resizes the window from its edges and corners. Filters run on the scene so the title
     * bar and page never see a press that started a resize.
     */
    public void resizeWith(Scene scene) {
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            if (maximized.get() || animating) {
                return;
            }
            Cursor c = edgeCursor(e.getSceneX(), e.getSceneY(), scene);
            if (c != null) {
                scene.setCursor(c);
            } else if (isEdgeCursor(scene.getCursor())) {
                scene.setCursor(Cursor.DEFAULT);
            }
        });
        // Leaving the scene resets an edge cursor that nothing else would reset.
        scene.addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, e -> {
            // Leave the cursor alone while a resize is in progress, because the pointer often
            // leaves the scene mid-resize.
            if (resizing == null && isEdgeCursor(scene.getCursor())) {
                scene.setCursor(Cursor.DEFAULT);
            }
        });
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (maximized.get() || animating || e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            Cursor c = edgeCursor(e.getSceneX(), e.getSceneY(), scene);
            if (c == null) {
                return;
            }
            // Prefer a native OS edge resize; otherwise drive the stage by hand.
            if (NativeWindowDrag.resize(stage, c, e.getScreenX(), e.getScreenY())) {
                // Consuming in the filter keeps the press away from the drag handlers, so the
                // title bar never arms on an edge press.
                e.consume();
                return;
            }
            resizing = c;
            startX = stage.getX();
            startY = stage.getY();
            startW = stage.getWidth();
            startH = stage.getHeight();
            startScreenX = pointerX(e);
            startScreenY = pointerY(e);
            e.consume();
        });
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (resizing == null) {
                return;
            }
            // The pointer-absolute delta keeps this correct when the gesture moves the window.
            double dx = pointerX(e) - startScreenX;
            double dy = pointerY(e) - startScreenY;
            // Never resize below 400×300, even when the stage's own minimum is lower.
            double minW = Math.max(stage.getMinWidth(), 400);
            double minH = Math.max(stage.getMinHeight(), 300);
            boolean west = resizing == Cursor.W_RESIZE || resizing == Cursor.NW_RESIZE || resizing == Cursor.SW_RESIZE;
            boolean east = resizing == Cursor.E_RESIZE || resizing == Cursor.NE_RESIZE || resizing == Cursor.SE_RESIZE;
            boolean north = resizing == Cursor.N_RESIZE || resizing == Cursor.NW_RESIZE || resizing == Cursor.NE_RESIZE;
            boolean south = resizing == Cursor.S_RESIZE || resizing == Cursor.SW_RESIZE || resizing == Cursor.SE_RESIZE;

            // Every drag recomputes from the press snapshot, never from the current stage, so the
            // request lag does not accumulate.
            double x = startX, y = startY, w = startW, h = startH;
            if (east) {
                w = Math.max(minW, startW + dx);
            }
            if (south) {
                h = Math.max(minH, startH + dy);
            }
            if (west) {
                w = Math.max(minW, startW - dx);
                // Example: startX 100, startW 800, dx 500 gives a width of 300, clamped to 400, so
                // x becomes 500 and the right edge stays at 900.
                x = startX + startW - w;       // keep the right edge fixed
            }
            if (north) {
                h = Math.max(minH, startH - dy);
                // Keep the bottom edge fixed, as the west case does for the right edge.
                y = startY + startH - h;
            }
            // Applied on the next frame; later drags supersede it.
            request(x, y, w, h);
            e.consume();
        });
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (resizing != null) {
                // Consume the release too, so the drag handlers do not treat the end of a resize
                // as the end of a move.
                resizing = null;
                e.consume();
            }
        });
    }

    private static boolean isEdgeCursor(Cursor cursor) {
        return cursor != null && EDGE_CURSORS.contains(cursor);
    }

    private static Cursor edgeCursor(double x, double y, Scene scene) {
        double w = scene.getWidth(), h = scene.getHeight();
        // Corners are tested before single edges so that a 6 px square in each corner gives a
        // diagonal cursor.
        boolean left = x < EDGE, right = x > w - EDGE, top = y < EDGE, bottom = y > h - EDGE;
        if (top && left) return Cursor.NW_RESIZE;
        if (top && right) return Cursor.NE_RESIZE;
        if (bottom && left) return Cursor.SW_RESIZE;
        if (bottom && right) return Cursor.SE_RESIZE;
        if (left) return Cursor.W_RESIZE;
        if (right) return Cursor.E_RESIZE;
        if (top) return Cursor.N_RESIZE;
        if (bottom) return Cursor.S_RESIZE;
        return null;
    }

    // --- maximize -------------------------------------------------------------

    public void toggleMaximize() {
        if (animating) {
            return; // a maximize click mid-glide must not restore the window underneath it
        }
        if (maximized.get()) restore(); else maximize();
    }

    /**
     * Maximizes to the visual bounds of the screen under the window's centre, remembering the
     * current bounds for restore.
     */
    public void maximize() {
        maximize(new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()));
    }

    private void maximize(Rectangle2D windowed) {
        if (maximized.get()) {
            return;
        }
        // Set before the flag flips, so windowedBounds() reports these bounds as soon as maximized
        // is true.
        restoreBounds = windowed;

        // The target screen is the one under the window's centre, using the window's current
        // position.
        Rectangle2D visual = screenFor(stage.getX() + stage.getWidth() / 2,
                stage.getY() + stage.getHeight() / 2).getVisualBounds();
        // The flag flips before the glide, so the glyph and tooltip listeners switch at the start
        // of the animation.
        maximized.set(true);
        animateTo(visual);
    }

    /** Animates the window back to its un-maximized bounds. */
    public void restore() {
        if (!maximized.get()) {
            return;
        }
        maximized.set(false);
        // With no remembered bounds the flag clears but the window stays where it is.
        if (restoreBounds != null) {
            animateTo(restoreBounds);
        }
    }

    /**
     * Glides the window to {@code target} over 180 ms, eased out. Any pending gesture pose is
     * dropped so it cannot pull the window away from the target mid-animation.
     */
    private void animateTo(Rectangle2D target) {
        double x0 = stage.getX(), y0 = stage.getY();
        double w0 = stage.getWidth(), h0 = stage.getHeight();
        // Clear the pending pose before animating, so a queued gesture pose cannot land on top of
        // the glide.
        pending = null;
        animating = true;
        long start = System.nanoTime();
        double duration = 180_000_000.0;
        new AnimationTimer() {
            @Override
            public void handle(long now) {
                // The 180 ms duration is in nanoseconds to match the pulse timestamps. t is
                // clamped to 1 so the last frame uses the full target.
                double t = Math.min(1, (now - start) / duration);
                double k = UiMotion.EASE_OUT.interpolate(0, 1, t);
                apply(x0 + (target.getMinX() - x0) * k,
                        y0 + (target.getMinY() - y0) * k,
                        w0 + (target.getWidth() - w0) * k,
                        h0 + (target.getHeight() - h0) * k);
                if (t >= 1) {
                    stop();
                    // animating clears only after the final frame, which keeps presses and toggles
                    // blocked for the whole glide.
                    animating = false;
                }
            }
        }.start();
    }

    /**
     * Applies the maximized bounds at once, with no glide, and keeps windowedBounds as the restore
     * target.
     */
    public void startMaximized(Rectangle2D windowedBounds) {
        restoreBounds = windowedBounds;
        // The screen is chosen by the centre of the windowed bounds, not the stage's current
        // position.
        Rectangle2D visual = screenFor(windowedBounds.getMinX() + windowedBounds.getWidth() / 2,
                windowedBounds.getMinY() + windowedBounds.getHeight() / 2).getVisualBounds();
        apply(visual.getMinX(), visual.getMinY(), visual.getWidth(), visual.getHeight());
        maximized.set(true);
    }

    // --- glyph buttons ----------------------------------------------------------

    public Node controls() {
        Button minimize = windowButton(minimizeGlyph(), "Minimize", false);
        minimize.setOnAction(e -> stage.setIconified(true));

        StackPane maxGlyph = new StackPane();
        Runnable paintMax = () -> maxGlyph.getChildren()
                .setAll(maximized.get() ? restoreGlyph() : maximizeGlyph());
        paintMax.run();
        maximized.addListener((obs, was, is) -> paintMax.run());

        Button max = windowButton(maxGlyph, "Maximize", false);
        // The tooltip always exists here because windowButton sets one.
        maximized.addListener((obs, was, is) -> max.getTooltip().setText(is ? "Restore" : "Maximize"));
        max.setOnAction(e -> toggleMaximize());

        // Close routes through the stage's close request, so its handlers can veto it.
        Button close = windowButton(closeGlyph(), "Close", true);
        close.setOnAction(e -> {
            WindowEvent request = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
            Event.fireEvent(stage, request);
            // Close only if no close-request handler consumed the event.
            if (!request.isConsumed()) stage.close();
        });

        HBox box = new HBox(2, minimize, max, close);
        box.setAlignment(Pos.CENTER);
        // Stops the button row from shrinking below its preferred width.
        box.setMinWidth(Region.USE_PREF_SIZE);
        return box;
    }

    private static Button windowButton(Node glyph, String tip, boolean danger) {
        Button b = new Button(null, glyph);
        // setAll replaces the default button classes with exactly these.
        b.getStyleClass().setAll("button", "window-button", "no-motion");
        if (danger) b.getStyleClass().add("window-button-close");
        b.setTooltip(new Tooltip(tip));
        // Not focus traversable, so clicking a window button leaves keyboard focus where it was.
        b.setFocusTraversable(false);
        return b;
    }

    private static Node minimizeGlyph() {
        Line line = new Line(0, 0, 10, 0);
        line.getStyleClass().add("window-glyph");
        return line;
    }

    private static Node maximizeGlyph() {
        Rectangle r = new Rectangle(10, 10);
        r.setArcWidth(3);
        r.setArcHeight(3);
        r.getStyleClass().add("window-glyph");
        return r;
    }

    private static Node restoreGlyph() {
        Rectangle back = new Rectangle(8, 8);
        back.setTranslateX(2);
        back.setTranslateY(-2);
        Rectangle front = new Rectangle(8, 8);
        front.setTranslateX(-1);
        front.setTranslateY(1);
        for (Rectangle r : new Rectangle[]{back, front}) {
            r.setArcWidth(3);
            r.setArcHeight(3);
            r.getStyleClass().add("window-glyph");
        }
        front.getStyleClass().add("window-glyph-front");
        return new StackPane(back, front);
    }

    private static Node closeGlyph() {
        Line a = new Line(0, 0, 10, 10);
        Line b = new Line(0, 10, 10, 0);
        a.getStyleClass().add("window-glyph");
        b.getStyleClass().add("window-glyph");
        return new StackPane(a, b);
    }

    // --- helpers ---------------------------------------------------------------

    /** True when the press landed on something interactive rather than empty chrome. */
    private static boolean isControl(MouseEvent e) {
        // Walk up from the picked node, so a press on a button's inner glyph still counts as a
        // control. A "no-drag" style class on any ancestor opts that area out.
        for (Node n = e.getPickResult().getIntersectedNode(); n != null; n = n.getParent()) {
            if (n instanceof ButtonBase || n instanceof TextInputControl
                    || n.getStyleClass().contains("no-drag")) {
                return true;
            }
        }
        return false;
    }

    private static Screen screenFor(double x, double y) {
        // A 1×1 rectangle at the point. When the point is on no screen, use the primary screen.
        ObservableList<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);
        return screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
    }
}
