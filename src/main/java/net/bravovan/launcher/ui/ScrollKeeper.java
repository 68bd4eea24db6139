package net.bravovan.launcher.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import net.bravovan.launcher.ui.glass.Glass;

/**
 * Keeps a page's scroll position through a re-render. Pages that rebuild their whole content
 * would otherwise jump back to the top while the user is reading.
 *
 * Two layers:
 * <ul>
 *   <li>{@link #setAll} - for polled pages: snapshot the offset, render, restore.</li>
 *   <li>{@link #samePage} - for actions that navigate themselves: only when the previous and
 *       the new page are "the same page" (same type + heading) may the old offset be carried
 *       over; a new page always opens at the top.</li>
 * </ul>
 */
public final class ScrollKeeper {

    private ScrollKeeper() {}

    /**
     * Swap the parent's content keeping every ScrollPane's offset. The new content is rendered
     * AND run through the cosmetics ({@link Glass#applyNow}) first: with unapplied CSS a fresh
     * ScrollPane reports vmax = 0, and the restore would clamp the position to the top. If the
     * content changed meanwhile, {@link #follow} re-applies the offset when it settles.
     */
    public static void setAll(Pane parent, Node content) {
        // Offsets are taken before the swap, while the old panes still have their layout.
        List<Offset> saved = capture(parent);
        parent.getChildren().setAll(content);
        Glass.applyNow(content);
        restore(content, saved);
    }

    /**
     * Should the CURRENT scroll position be carried over when {@code next} replaces
     * {@code previous}? Only for the same page (class + first heading text): anything else
     * opens at the top.
     */
    public static boolean samePage(Node previous, Node next) {
        if (previous == null || next == null || previous.getClass() != next.getClass()) return false;
        String a = heading(previous);
        // With no heading on the previous page, two pages never count as the same.
        return a != null && a.equals(heading(next));
    }

    /** Snapshot all ScrollPanes under the root - for pages that don't swap their own content. */
    public static List<?> captureAll(Node root) {
        return capture(root);
    }

    /** Restore a {@link #captureAll} snapshot onto the (re-rendered) root. */
    public static void restoreAll(Node root, List<?> saved) {
        // The list must come from captureAll. Anything else fails when an element is read as an
        // Offset.
        restore(root, (List<Offset>) saved);
    }

    private static List<Offset> capture(Node root) {
        List<Offset> out = new ArrayList<>();
        for (ScrollPane sp : scrollPanes(root))
            out.add(new Offset(
                    pixels(sp.getVvalue(), sp.getVmin(), sp.getVmax(), extra(sp, true)),
                    pixels(sp.getHvalue(), sp.getHmin(), sp.getHmax(), extra(sp, false))));
        return out;
    }

    private static void restore(Node root, List<Offset> saved) {
        // Offsets under 1 px on both axes are already the top, which a new page shows anyway, so
        // no restore is queued.
        if (saved.isEmpty() || saved.stream().allMatch(o -> o.y() < 1 && o.x() < 1)) return;
        // Defer the restore to the next pass - a fresh ScrollPane isn't laid out yet, which
        // would clamp every offset to 0.
        Platform.runLater(() -> {
            List<ScrollPane> panes = scrollPanes(root);
            // Panes are matched by index in depth-first order. If the new content has fewer panes,
            // the extra offsets are dropped.
            for (int i = 0; i < Math.min(panes.size(), saved.size()); i++) {
                Offset o = saved.get(i);
                if (o.y() < 1 && o.x() < 1) continue;
                follow(panes.get(i), o);
            }
        });
    }

    /**
     * Keep the captured offset on the pane through late growth: content that grows after the
     * restore (images, list items) changes the range while the page is already visible - so
     * re-apply whenever the content's bounds change. Own scrolling stops the follow: the
     * user's wish always wins.
     */
    private static void follow(ScrollPane sp, Offset o) {
        Runnable apply = () -> {
            double ey = extra(sp, true), ex = extra(sp, false);
            // The stored value is in pixels, not a ratio, so growing content keeps the same spot
            // on screen. Example: 400 px saved, new range 1000 px gives 0.4. If the content shrank
            // to 300 px, the ratio clamps to 1, the bottom.
            if (ey > 0) sp.setVvalue(sp.getVmin() + Math.min(1, o.y() / ey) * (sp.getVmax() - sp.getVmin()));
            if (ex > 0) sp.setHvalue(sp.getHmin() + Math.min(1, o.x() / ex) * (sp.getHmax() - sp.getHmin()));
        };
        // First pass synchronously: a deferred first pass flickers a visible jump to the top.
        sp.applyCss();
        // Layout runs here so that extra() sees the real viewport and content size before the
        // first apply.
        sp.layout();
        apply.run();
        Node content = sp.getContent();
        if (content == null) return;
        ChangeListener<Bounds> grow = (obs, old, now) -> apply.run();
        content.layoutBoundsProperty().addListener(grow);
        // Three end conditions: own scrolling (wheel), own click, or 2.5 s - keeping the offset
        // is only for the first moments, it must never drag the page back later.
        Runnable[] stop = new Runnable[1];
        EventHandler<ScrollEvent> onScroll = e -> stop[0].run();
        EventHandler<MouseEvent> onPress = e -> stop[0].run();
        // Stop can run more than once (scroll, press and timeout). Removing a listener or filter
        // that is already gone has no effect.
        stop[0] = () -> {
            content.layoutBoundsProperty().removeListener(grow);
            sp.removeEventFilter(ScrollEvent.SCROLL, onScroll);
            sp.removeEventFilter(MouseEvent.MOUSE_PRESSED, onPress);
        };
        // These are event filters, so stop runs before the pane handles the user's own scroll or
        // press.
        sp.addEventFilter(ScrollEvent.SCROLL, onScroll);
        sp.addEventFilter(MouseEvent.MOUSE_PRESSED, onPress);
        PauseTransition timeout = new PauseTransition(Duration.millis(2500));
        timeout.setOnFinished(e -> stop[0].run());
        timeout.play();
    }

    /** How many pixels can scroll in this pane (content minus viewport). */
    private static double extra(ScrollPane sp, boolean vertical) {
        Node content = sp.getContent();
        if (content == null || sp.getViewportBounds() == null) return 0;
        Bounds cb = content.getLayoutBounds();
        return vertical
                ? Math.max(0, cb.getHeight() - sp.getViewportBounds().getHeight())
                : Math.max(0, cb.getWidth() - sp.getViewportBounds().getWidth());
    }

    private static double pixels(double ratio, double min, double max, double extra) {
        // Example: value 0.5 in 0..1 with 800 px of extra gives 400 px. An empty range gives 0.
        return max <= min ? 0 : (ratio - min) / (max - min) * extra;
    }

    private static List<ScrollPane> scrollPanes(Node root) {
        List<ScrollPane> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(Node node, List<ScrollPane> out) {
        if (node instanceof ScrollPane sp) {
            out.add(sp);
            // Nested panes (wide tables inside a ScrollPane) are collected too, so they keep
            // their own offset.
            if (sp.getContent() != null) collect(sp.getContent(), out);
        } else if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) collect(child, out);
        }
    }

    /** First non-empty Label text in breadth-first order - enough to tell two pages apart. */
    private static String heading(Node root) {
        ArrayDeque<Node> queue = new ArrayDeque<>();
        queue.add(root);
        int visited = 0;
        // The 400-node cap bounds the search on large pages. Past it, or with no labelled text,
        // the result is null.
        while (!queue.isEmpty() && visited++ < 400) {
            Node node = queue.poll();
            if (node instanceof Label label && label.getText() != null && !label.getText().isBlank())
                return label.getText();
            if (node instanceof ScrollPane sp && sp.getContent() != null) queue.add(sp.getContent());
            else if (node instanceof Parent parent) queue.addAll(parent.getChildrenUnmodifiable());
        }
        return null;
    }

    private record Offset(double y, double x) {}
}
