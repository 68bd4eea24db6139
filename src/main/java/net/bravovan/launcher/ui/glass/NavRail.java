/*
 * Builds the launcher's fixed-width left navigation column: a glass VBox of icon buttons, one
 * shared selection tile layered inside it, and a floating name label beside it. item creates each
 * button with its notification dot and registers both in id-keyed maps. setActive restyles and
 * recolours the icons, then moveSelection places the shared tile over the active button. Hover
 * handlers drive showTip and hideTip on the label, while setDot and setAccount update item state
 * from outside.
 */
package net.bravovan.launcher.ui.glass;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import net.bravovan.launcher.ui.Icons;
import net.bravovan.launcher.ui.UiImages;
import net.bravovan.launcher.ui.UiMotion;

/**
 * Left icon rail. The active item sits on a shared selection tile that
 * glides between items; hovering an item shows its name beside the rail.
 */
public final class NavRail extends Pane {

    /**
     * Fixed rail width; it is also the left edge for the hover label, which sits 10 px past it.
     */
    private static final double WIDTH = 72;
    /** Dark icon ink as packed RGB (0x1A0A10). */
    private static final double ICON_DARK = 0x1A0A10;
    /**
     * Stroke colour for inactive icons; setActive fades the active icon to a dark ink instead.
     */
    private static final Color ICON_LIGHT = Color.web("#F4EFEE");

    private final VBox bar = new VBox(6);
    /** The one tile that glides between items. */
    private final Region selection = new Region();
    /**
     * Floating name label. It is unmanaged and placed by showTip, so it can extend past the 72 px
     * rail.
     */
    private final Label tip = new Label();
    /**
     * Insertion-ordered map from id to button; setActive walks it and moveSelection looks up the
     * active id here. A repeated id replaces the earlier entry.
     */
    private final Map<String, Button> buttons = new LinkedHashMap<>();
    /**
     * Notification dots keyed by the same ids as the buttons, toggled by setDot.
     */
    private final Map<String, Region> dots = new LinkedHashMap<>();
    /** Holds the head shown in the account slot. */
    private final StackPane avatar = new StackPane();
    private final Button account = new Button();

    /**
     * Id of the current page. An empty string matches no button, so moveSelection fades the tile
     * out.
     */
    private String active = "";
    /**
     * The running tile glide, kept so the next move can stop it before starting another.
     */
    private Timeline selectionMove;
    /**
     * The current label entrance, stopped on each show or hide so entrances never overlap.
     */
    private ParallelTransition tipIn;

    /**
     * Callbacks for navigation and the account menu; the rail itself never switches pages.
     */
    public interface Host {
        void navigate(String page);
        void openAccountMenu(Node anchor);
    }

    public NavRail(Host host, boolean tester) {
        getStyleClass().add("nav-rail");
        setMinWidth(WIDTH);
        setPrefWidth(WIDTH);
        setMaxWidth(WIDTH);
        // Clicks on empty rail area fall through to the nodes beneath. A view order of -10 draws
        // the rail above its siblings, so the label overlays page content.
        setPickOnBounds(false);
        setViewOrder(-10);

        bar.getStyleClass().add("nav-bar");
        bar.setAlignment(Pos.TOP_CENTER);
        bar.setPadding(new Insets(18, 10, 14, 10));

        ImageView logo = new ImageView(UiImages.resource("/net/bravovan/launcher/images/logo.png", 40, 40));
        StackPane logoBox = new StackPane(logo);
        logoBox.setPadding(new Insets(0, 0, 14, 0));
        logoBox.setOnMouseClicked(e -> host.navigate("home"));
        logoBox.setStyle("-fx-cursor: hand;");
        bar.getChildren().add(logoBox);

        // The shared active highlight that actually moves.
        selection.getStyleClass().add("nav-selection");
        // Unmanaged, so the VBox reserves no slot for it and moveSelection sizes and places it by
        // hand. It is added before the items, so it renders beneath them.
        selection.setManaged(false);
        selection.setMouseTransparent(true);
        selection.setOpacity(0);
        bar.getChildren().add(selection);

        String[][] top = {
                {"home", "Home", "home"},
                {"library", "Profiles", "layers"},
                {"locker", "Locker", "hanger"},
                {"store", "Store", "store"},
                {"friends", "Friends", "friends"},
                {"servers", "Servers", "server"},
                {"news", "News", "news"},
                {"clips", "Clips", "clips"},
        };
        // Each row holds an id, a display name and an icon name.
        for (String[] t : top) {
            bar.getChildren().add(item(t[0], t[1], t[2], host));
        }
        // The Testing page appears only for testers, right after the main items.
        if (tester) {
            bar.getChildren().add(item("testing", "Testing", "bug", host));
        }
        // This spacer grows to push Customize, Settings and the account button to the bottom.
        Region mid = new Region();
        VBox.setVgrow(mid, Priority.ALWAYS);
        bar.getChildren().add(mid);
        bar.getChildren().add(item("customize", "Customize", "palette", host));
        bar.getChildren().add(item("settings", "Settings", "settings", host));

        avatar.setMinSize(32, 32);
        avatar.setMaxSize(32, 32);
        // Rounded clip with arc 16 on a 32 px square, applied to whatever head setAccount
        // installs.
        Rectangle clip = new Rectangle(32, 32);
        clip.setArcWidth(16);
        clip.setArcHeight(16);
        avatar.setClip(clip);
        account.setGraphic(avatar);
        account.getStyleClass().setAll("button", "nav-account");
        account.setOnAction(e -> host.openAccountMenu(account));
        hoverTip(account, "Account");
        VBox.setMargin(account, new Insets(6, 0, 0, 0));
        bar.getChildren().add(account);

        tip.getStyleClass().add("nav-tip");
        tip.setManaged(false);
        tip.setMouseTransparent(true);
        tip.setVisible(false);

        getChildren().addAll(bar, tip);

        // A height change moves the items, so the tile snaps to the new position without
        // animating.
        heightProperty().addListener((obs, old, n) -> moveSelection(false));
        Glass.install(bar, 24);
    }

    @Override
    protected void layoutChildren() {
        // The bar always fills the full rail height. The label only gets its preferred size here;
        // showTip sets its position.
        bar.resizeRelocate(0, 0, WIDTH, getHeight());
        tip.autosize();
    }

    /**
     * Returns the button itself, not its StackPane wrapper, or null for an unknown id.
     */
    public Node itemNode(String id) {
        return buttons.get(id);
    }

    /**
     * Wraps the button in a StackPane with a 9 px dot pinned to its top-right corner. A click
     * hides the label first, so it does not linger over the new page.
     */
    private Node item(String id, String name, String icon, Host host) {
        Button b = new Button();
        b.setGraphic(Icons.icon(icon, 22, ICON_LIGHT));
        b.getStyleClass().setAll("button", "nav-item", "no-motion");
        b.setOnAction(e -> {
            hideTip();
            host.navigate(id);
        });
        hoverTip(b, name);
        buttons.put(id, b);

        Region dot = new Region();
        dot.getStyleClass().add("nav-dot");
        dot.setMouseTransparent(true);
        dot.setVisible(false);
        dot.setMinSize(9, 9);
        dot.setMaxSize(9, 9);
        dots.put(id, dot);

        StackPane holder = new StackPane(b, dot);
        StackPane.setAlignment(dot, Pos.TOP_RIGHT);
        StackPane.setMargin(dot, new Insets(7, 7, 0, 0));
        // The holder keeps its preferred size, so the VBox centres it instead of stretching it to
        // the bar width.
        holder.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        return holder;
    }

    // ---------- Labels ----------

    private void hoverTip(Node node, String text) {
        node.setOnMouseEntered(e -> showTip(node, text));
        node.setOnMouseExited(e -> hideTip());
    }

    /**
     * Centres the label on the anchor by converting the anchor's bounds into rail coordinates. For
     * example, an anchor at minY 200 with height 44 and a label 24 tall gives y = 200 + (44 − 24)
     * / 2 = 210.
     */
    private void showTip(Node anchor, String text) {
        tip.setText(text);
        // CSS and autosize run before the height is read; otherwise the height would still reflect
        // the old text or unstyled size.
        tip.applyCss();
        tip.autosize();
        Bounds b = sceneToLocal(anchor.localToScene(anchor.getLayoutBounds()));
        tip.relocate(WIDTH + 10, b.getMinY() + (b.getHeight() - tip.getHeight()) / 2);
        if (tipIn != null) {
            tipIn.stop();
        }
        // The label restarts invisible and shifted 6 px left. After a 60 ms delay it fades in over
        // 120 ms while sliding to 0 over 160 ms.
        tip.setVisible(true);
        tip.setOpacity(0);
        tip.setTranslateX(-6);
        FadeTransition fade = new FadeTransition(Duration.millis(120), tip);
        fade.setToValue(1);
        TranslateTransition slide = new TranslateTransition(Duration.millis(160), tip);
        slide.setToX(0);
        slide.setInterpolator(UiMotion.EASE_OUT);
        tipIn = new ParallelTransition(fade, slide);
        tipIn.setDelay(Duration.millis(60));
        tipIn.play();
    }

    private void hideTip() {
        if (tipIn != null) {
            tipIn.stop();
        }
        // Hides at once with no fade-out. Stopping tipIn first ends any pending delayed entrance.
        tip.setVisible(false);
    }

    // ---------- Selection ----------

    public void setActive(String page) {
        // A null page becomes empty, so no button matches and the tile fades out.
        active = page == null ? "" : page;
        buttons.forEach((id, b) -> {
            boolean on = id.equals(active);
            // The previous active state is read before the class is reset; it decides whether this
            // button is changing.
            boolean was = b.getStyleClass().contains("nav-item-active");
            b.getStyleClass().remove("nav-item-active");
            if (on) {
                b.getStyleClass().add("nav-item-active");
            }
            // The icon in CSS repaints instantly; ours has to morph, so
            // walk to its shape and ease the stroke between the two inks.
            javafx.scene.Node icon = b.getGraphic();
            javafx.scene.shape.SVGPath ink = Icons.pathOf(icon);
            if (ink != null) {
                Color dark = Color.web("#1A0A10");
                // Animates only on a real state change while the rail is in a scene; otherwise the
                // stroke is set directly. Becoming active holds the light ink for 150 ms, then
                // darkens by 280 ms. Deactivating returns to light within 110 ms.
                if (on != was && getScene() != null) {
                    Timeline recolour = on
                            ? new Timeline(
                                    new KeyFrame(Duration.ZERO, new KeyValue(ink.strokeProperty(), ICON_LIGHT)),
                                    new KeyFrame(Duration.millis(150), new KeyValue(ink.strokeProperty(), ICON_LIGHT)),
                                    new KeyFrame(Duration.millis(280), new KeyValue(ink.strokeProperty(), dark)))
                            : new Timeline(
                                    new KeyFrame(Duration.ZERO, new KeyValue(ink.strokeProperty(), dark)),
                                    new KeyFrame(Duration.millis(110), new KeyValue(ink.strokeProperty(), ICON_LIGHT)));
                    recolour.play();
                } else {
                    ink.setStroke(on ? dark : ICON_LIGHT);
                }
            }
            // Inactive items are dimmed to 0.72 opacity.
            b.setOpacity(on ? 1 : 0.72);
        });
        moveSelection(true);
        // First selection often lands before layout — catch up next pulse
        // instead of presenting the frame with the tile at y=0.
        if (getScene() == null || bar.getHeight() == 0) {
            Platform.runLater(() -> moveSelection(false));
        }
    }

    /**
     * Places the tile over the active button in bar coordinates. If there is no active button, or
     * it has no height or parent yet, the tile fades out instead.
     */
    private void moveSelection(boolean animate) {
        Button b = buttons.get(active);
        if (selectionMove != null) {
            selectionMove.stop();
        }
        if (b == null || b.getHeight() <= 0 || b.getParent() == null) {
            fade(0);
            return;
        }
        Bounds layout = bar.sceneToLocal(b.localToScene(b.getLayoutBounds()));
        selection.resize(layout.getWidth(), layout.getHeight());
        selection.setLayoutX(layout.getMinX());
        // Jumps instead of gliding when animation is off or the tile is effectively hidden, so its
        // first appearance does not travel from y=0.
        if (!animate || selection.getOpacity() < 0.01) {
            selection.setLayoutY(layout.getMinY());
            fade(1);
            return;
        }
        // Travel with a hair of stretch so the glide reads as motion.
        double dist = Math.abs(layout.getMinY() - selection.getLayoutY());
        selectionMove = new Timeline(
                new KeyFrame(Duration.millis(130),
                        new KeyValue(selection.scaleYProperty(),
                                1 + Math.min(0.2, dist / 700), UiMotion.EASE_OUT)),
                new KeyFrame(Duration.millis(320),
                        new KeyValue(selection.layoutYProperty(), layout.getMinY(), UiMotion.BACK_OUT_SOFT),
                        new KeyValue(selection.scaleYProperty(), 1, Interpolator.EASE_OUT)));
        selectionMove.play();
        fade(1);
    }

    /**
     * Fades the tile from its current opacity to the target over 160 ms.
     */
    private void fade(double to) {
        FadeTransition f = new FadeTransition(Duration.millis(160), selection);
        f.setToValue(to);
        f.play();
    }

    // ---------- State ----------

    public void setDot(String page, boolean show) {
        // Unknown page ids are ignored.
        Region dot = dots.get(page);
        if (dot != null) {
            dot.setVisible(show);
        }
    }

    public void setAccount(Node head) {
        // Replaces the current head; the avatar's 32 px size and rounded clip apply to the new
        // one.
        avatar.getChildren().setAll(head);
    }
}
