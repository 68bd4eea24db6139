package net.bravovan.launcher.ui;

import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.bravovan.launcher.AppVersion;

/**
 * The launcher chrome: the left navigation rail plus the search row beside it.
 */
public final class TopBar extends HBox {

    /** The launcher tabs: page id, label and icon name. */
    private static final String[][] PAGES = {
            {"home", "Home", "home"},
            {"library", "Library", "library"},
            {"servers", "Servers", "server"},
            {"locker", "Locker", "locker"},
            {"store", "Store", "store"},
            {"friends", "Friends", "friends"},
            {"clips", "Clips", "clips"},
            {"news", "News", "news"},
    };

    private final Map<String, Button> tabs = new LinkedHashMap<>();
    private final Label newsCount = new Label();
    private final Label friendsCount = new Label();
    private final Label friendsOnline = new Label();
    private final javafx.scene.layout.Region bellDot = new javafx.scene.layout.Region();
    private final Label coinsText = new Label();
    private final Label pillCoins = new Label();
    private final Label plusText = new Label();
    private final Button account = new Button();
    private final StackPane avatar = new StackPane();
    private final Label accountName = new Label();
    private final Label accountState = new Label();
    private final TextField search;

    private final VBox sidebar = new VBox(2);
    /** Selection pill that slides to whichever tab is active. */
    private final javafx.scene.layout.Region selection = new javafx.scene.layout.Region();
    private javafx.animation.Timeline selectionMove;
    /**
     * An empty id matches no tab, so the pill stays hidden until setActive names a real one.
     */
    private String activePage = "";
    private boolean compact;
    private javafx.scene.layout.Pane rail;
    /** How wide the rail is drawn — animated, independent of the sidebar's fixed width. */
    private final javafx.beans.property.DoubleProperty reveal =
            new javafx.beans.property.SimpleDoubleProperty(RAIL);
    private final javafx.scene.shape.Rectangle railClip = new javafx.scene.shape.Rectangle();
    private final javafx.scene.layout.Region railShadow = new javafx.scene.layout.Region();
    private javafx.animation.Timeline railMove;
    private final PauseTransition hoverDelay =
            new PauseTransition(javafx.util.Duration.millis(140));

    private Label brandLabel;
    private HBox strip;
    private javafx.scene.Node accountText;
    private javafx.scene.Node accountChevron;

    /** Callbacks the host window wires up. */
    public interface Host {
        void navigate(String page);
        void openAccountMenu(Node anchor);
        void openFriends();
        void openNotifications(Node anchor);
        void openCoins();
    }

    public TopBar(Host host, TextField searchField) {
        getStyleClass().add("topbar");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(8);

        buildSidebar(host);

        this.search = searchField;
        search.getStyleClass().add("topbar-search-field");
        search.setPromptText("Search profiles, servers, mods, news");
        search.setPrefWidth(360);
        search.setMinWidth(160);

        Label kbd = new Label("Ctrl K");
        kbd.getStyleClass().add("kbd");
        kbd.setMouseTransparent(true);
        StackPane searchWell = new StackPane(search, kbd);
        StackPane.setAlignment(kbd, Pos.CENTER_RIGHT);
        StackPane.setMargin(kbd, new Insets(0, 10, 0, 0));
        Node searchIcon = Icons.icon("search", 15, Color.web("#8A8486"));
        StackPane.setAlignment(searchIcon, Pos.CENTER_LEFT);
        StackPane.setMargin(searchIcon, new Insets(0, 0, 0, 11));
        searchWell.getChildren().add(searchIcon);
        // The shortcut hint only shows while the field is unfocused and empty.
        search.focusedProperty().addListener((o, was, f) -> kbd.setVisible(!f && search.getText().isEmpty()));
        search.textProperty().addListener((o, was, t) -> kbd.setVisible(!search.isFocused() && t.isEmpty()));

        // The promo slot sits before the spacer; its share of the row is capped
        // so it never meets the icons that close the row.
        promoSlot.setAlignment(Pos.CENTER_LEFT);
        promoSlot.setMinWidth(0);
        HBox.setHgrow(promoSlot, Priority.SOMETIMES);
        promoSlot.setMaxWidth(760);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Region onlineDot = new Region();
        onlineDot.getStyleClass().add("status-square");
        friendsOnline.setGraphic(onlineDot);
        friendsOnline.setGraphicTextGap(8);
        friendsOnline.getStyleClass().add("topbar-friends");
        friendsOnline.setOnMouseClicked(e -> host.openFriends());
        friendsOnline.setVisible(false);
        friendsOnline.setManaged(false);

        Button bell = iconButton("bell", "Notifications", null);
        bell.setOnAction(e -> host.openNotifications(bell));
        bellDot.getStyleClass().add("bell-dot");
        bellDot.setMinSize(9, 9);
        bellDot.setMaxSize(9, 9);
        bellDot.setMouseTransparent(true);
        bellDot.setVisible(false);
        StackPane bellWrap = new StackPane(bell, bellDot);
        StackPane.setAlignment(bellDot, Pos.TOP_RIGHT);
        StackPane.setMargin(bellDot, new Insets(8, 9, 0, 0));
        // Capping the wrap at its preferred size keeps the StackPane from stretching the bell
        // across the row.
        bellWrap.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        ImageView coin = new ImageView(UiImages.resource("/net/bravovan/launcher/images/velo-coin.png", 22, 22));
        pillCoins.getStyleClass().add("coins-pill-text");
        StackPane plusMark = new StackPane(Icons.icon("plus", 11, Color.WHITE, 2.6));
        plusMark.getStyleClass().add("coins-pill-plus");
        HBox pillContent = new HBox(8, coin, pillCoins, plusMark);
        pillContent.setAlignment(Pos.CENTER_LEFT);
        Button coinsPill = new Button();
        coinsPill.setGraphic(pillContent);
        coinsPill.getStyleClass().setAll("button", "coins-pill", "glass");
        coinsPill.setOnAction(e -> host.openCoins());
        coinsPill.setTooltip(new Tooltip("Velo coins"));

        Button bug = iconButton("bug", "Report a problem (Ctrl+Shift+B)", null);
        // The window is looked up at click time, when the button is in a scene.
        bug.setOnAction(e -> BugReportDialog
                .show(bug.getScene().getWindow()));
        HBox icons = new HBox(2, bellWrap, bug);
        icons.setAlignment(Pos.CENTER);
        icons.getStyleClass().add("top-icons");

        getChildren().addAll(searchWell, promoSlot, spacer, friendsOnline, coinsPill, icons);

        // The search box stays hidden until openSearch, and folds away again
        // when it loses focus with nothing typed.
        searchBox = searchWell;
        searchBox.setVisible(false);
        searchBox.setManaged(false);
        search.focusedProperty().addListener((o, was, focused) -> {
            // The box folds only when the field is blank. Typed text keeps it open after focus
            // leaves.
            if (!focused && search.getText().isBlank()) {
                searchBox.setVisible(false);
                searchBox.setManaged(false);
            }
        });
    }

    private final HBox promoSlot = new HBox();
    private StackPane searchBox;

    private void buildSidebar(Host host) {
        sidebar.getStyleClass().add("sidebar-rail");
        sidebar.setMinWidth(OPEN);
        sidebar.setPrefWidth(OPEN);
        sidebar.setMaxWidth(OPEN);

        // Brand: the mark and the VELO word beside it.
        ImageView mark = new ImageView(UiImages.resource("/net/bravovan/launcher/images/logo.png", 28, 28));
        Label brand = new Label("VELO");
        brand.getStyleClass().add("sidebar-brand");
        brandLabel = brand;
        HBox brandRow = new HBox(10, mark, brand);
        brandRow.setAlignment(Pos.CENTER_LEFT);
        brandRow.setPadding(new Insets(2, 10, 20, 10));
        brandRow.setOnMouseClicked(e -> host.navigate("home"));
        brandRow.setStyle("-fx-cursor: hand;");
        sidebar.getChildren().add(brandRow);

        // The pill sits behind the rows and is laid out by hand.
        selection.getStyleClass().add("sidebar-selection");
        // Unmanaged, so the VBox neither lays out the pill nor reserves space for it.
        // moveSelection sizes and places it by hand.
        selection.setManaged(false);
        selection.setMouseTransparent(true);
        selection.setOpacity(0);
        sidebar.getChildren().add(selection);
        // Any resize of the sidebar moves the rows, so the pill is put back without animation.
        sidebar.heightProperty().addListener((o, a, b) -> moveSelection(false));
        sidebar.widthProperty().addListener((o, a, b) -> moveSelection(false));

        for (String[] page : PAGES) {
            // Each lambda captures its own page array, so every row navigates to its own id.
            Button row = navRow(page[1], page[2], () -> host.navigate(page[0]));
            if (page[0].equals("news")) {
                attachCount(row, newsCount);
            } else if (page[0].equals("friends")) {
                attachCount(row, friendsCount);
            }
            tabs.put(page[0], row);
            sidebar.getChildren().add(row);
        }
        // The testing tab only exists in development builds.
        if (AppVersion.DEV) {
            Button testingRow = navRow("Testing", "bug", () -> host.navigate("testing"));
            testingRow.getStyleClass().add("sidebar-testing");
            tabs.put("testing", testingRow);
            sidebar.getChildren().add(testingRow);
        }

        Region divider = new Region();
        divider.getStyleClass().add("sidebar-divider");
        VBox.setMargin(divider, new Insets(8, 10, 8, 10));
        sidebar.getChildren().add(divider);
        Button custom = navRow("Customize", "palette", () -> host.navigate("customize"));
        tabs.put("customize", custom);
        sidebar.getChildren().add(custom);
        Button settings = navRow("Settings", "settings", () -> host.navigate("settings"));
        tabs.put("settings", settings);
        sidebar.getChildren().add(settings);

        Region push = new Region();
        VBox.setVgrow(push, Priority.ALWAYS);
        sidebar.getChildren().add(push);

        // The balance strip: VELO+ state and the coin balance.
        Label plusHead = new Label("VELO+");
        plusHead.getStyleClass().addAll("t-overline", "sidebar-plus-label");
        plusText.getStyleClass().add("sidebar-strip-value");
        VBox plusCell = new VBox(5, plusHead, plusText);
        plusCell.getStyleClass().add("sidebar-strip-cell");
        plusCell.setOnMouseClicked(e -> host.navigate("store"));

        Label coinsHead = new Label("COINS");
        coinsHead.getStyleClass().add("t-overline");
        coinsText.getStyleClass().addAll("sidebar-strip-value", "sidebar-coins");
        VBox coinsCell = new VBox(5, coinsHead, coinsText);
        coinsCell.getStyleClass().add("sidebar-strip-cell");
        coinsCell.setOnMouseClicked(e -> host.openCoins());

        HBox.setHgrow(plusCell, Priority.ALWAYS);
        HBox.setHgrow(coinsCell, Priority.ALWAYS);
        plusCell.setMaxWidth(Double.MAX_VALUE);
        coinsCell.setMaxWidth(Double.MAX_VALUE);
        Region stripRule = new Region();
        stripRule.getStyleClass().add("sidebar-strip-line");
        strip = new HBox(plusCell, stripRule, coinsCell);
        strip.getStyleClass().add("sidebar-strip");
        VBox.setMargin(strip, new Insets(10, 0, 8, 0));
        sidebar.getChildren().add(strip);
        // -1 shows the dash, as setCoins does for any negative balance.
        setCoins(-1); // the neutral dash until the balance arrives

        // The account button: photo, name, quiet presence line, switch caret.
        avatar.setMinSize(32, 32);
        avatar.setMaxSize(32, 32);
        javafx.scene.shape.Rectangle photoClip = new javafx.scene.shape.Rectangle(32, 32);
        photoClip.setArcWidth(14);
        photoClip.setArcHeight(14);
        avatar.setClip(photoClip);
        accountName.getStyleClass().add("t-strong");
        accountName.setMaxWidth(118);
        Region presenceSquare = new Region();
        presenceSquare.getStyleClass().add("status-square");
        presenceSquare.setScaleX(0.75);
        presenceSquare.setScaleY(0.75);
        accountState.setGraphic(presenceSquare);
        accountState.setGraphicTextGap(6);
        accountState.getStyleClass().add("t-muted");
        accountState.setStyle("-fx-font-size: 11px;");
        accountState.setText("Online");
        VBox who = new VBox(3, accountName, accountState);
        HBox.setHgrow(who, Priority.ALWAYS);
        Node caret = Icons.icon("chevrons-updown", 15, Color.web("#8A8486"));
        accountText = who;
        accountChevron = caret;
        HBox accountRow = new HBox(10, avatar, who, caret);
        accountRow.setAlignment(Pos.CENTER_LEFT);
        account.setGraphic(accountRow);
        account.getStyleClass().setAll("button", "sidebar-account");
        account.setMaxWidth(Double.MAX_VALUE);
        account.setTooltip(new Tooltip("Switch account"));
        account.setOnAction(e -> host.openAccountMenu(account));
        sidebar.getChildren().add(account);
    }

    private Button navRow(String label, String icon, Runnable action) {
        Button row = new Button(label);
        row.setGraphic(Icons.icon(icon, 18, Color.web("#A9A2A3")));
        row.setGraphicTextGap(12);
        row.getStyleClass().setAll("button", "sidebar-nav", "no-motion");
        row.setMaxWidth(Double.MAX_VALUE);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setOnAction(e -> action.run());
        return row;
    }

    private static void attachCount(Button row, Label count) {
        // Rebuild the row as icon + label + count so the count has somewhere to hang.
        Node graphic = row.getGraphic();
        count.getStyleClass().add("sidebar-count");
        count.setVisible(false);
        count.setManaged(false);
        Region push = new Region();
        HBox.setHgrow(push, Priority.ALWAYS);
        Label label = new Label(row.getText());
        label.getStyleClass().add("sidebar-nav-text");
        HBox content = new HBox(12, graphic, label, push, count);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setMaxWidth(Double.MAX_VALUE);
        // The content is kept 24px narrower than the row, so the push region pins the count to the
        // row's right side.
        content.prefWidthProperty().bind(row.widthProperty().subtract(24));
        // Null text is how setCompact recognises a row that carries a count.
        row.setText(null);
        row.setGraphic(content);
    }

    private Button iconButton(String icon, String tooltip, Runnable action) {
        Button b = new Button();
        b.setGraphic(Icons.icon(icon, 19, Color.web("#C9C2C3")));
        b.getStyleClass().setAll("button", "icon-button", "icon-button-flat");
        b.setTooltip(new Tooltip(tooltip));
        if (action != null) {
            b.setOnAction(e -> action.run());
        }
        return b;
    }

    private static final double RAIL = 72;
    private static final double OPEN = 220;

    /**
     * Switches the sidebar between the icon rail and the full list.
     */
    public void setCompact(boolean value) {
        // Repeat calls return early, so the tooltips and bindings are not rebuilt.
        if (compact == value) {
            return;
        }
        compact = value;
        double width = value ? RAIL : OPEN;
        sidebar.setMinWidth(width);
        sidebar.setPrefWidth(width);
        sidebar.setMaxWidth(width);
        brandLabel.setVisible(!value);
        brandLabel.setManaged(!value);
        strip.setVisible(!value);
        strip.setManaged(!value);
        accountText.setVisible(!value);
        accountText.setManaged(!value);
        accountChevron.setVisible(!value);
        accountChevron.setManaged(!value);
        tabs.forEach((id, row) -> {
            Node g = row.getGraphic();
            // Only rows rebuilt by attachCount have an HBox graphic and null text, so this branch
            // covers exactly the news and friends tabs.
            if (g instanceof HBox content && row.getText() == null) {
                // A tab carrying a count: icon + label + count. The rail keeps the
                // icon and drops the rest; it centres because the label is gone.
                for (Node child : content.getChildren()) {
                    // The first child is the icon, which stays on the rail; everything after it
                    // (label, push, count) is hidden and unmanaged while compact.
                    if (child != content.getChildren().getFirst()) {
                        // An empty count label stays invisible even when opening; the open branch
                        // below decides the counts' final visibility anyway.
                        child.setVisible(!value && !(child instanceof Label l
                                && l.getStyleClass().contains("sidebar-count")
                                && l.getText().isEmpty()));
                        child.setManaged(!value);
                    }
                }
                content.setAlignment(value ? Pos.CENTER : Pos.CENTER_LEFT);
                row.setAlignment(value ? Pos.CENTER : Pos.CENTER_LEFT);
                // On the rail the content sizes to its icon; the open list binds
                // it to the row width again.
                content.prefWidthProperty().unbind();
                if (!value) {
                    content.prefWidthProperty().bind(row.widthProperty().subtract(24));
                    // Counts with nothing to show stay hidden.
                    for (Node child : content.getChildren()) {
                        if (child instanceof Label l && l.getStyleClass().contains("sidebar-count")) {
                            // The "shown" flag comes from setNewsCount and setFriendsCount, which
                            // keep it even while compact hides the count. This lets a count that
                            // arrived on the rail appear when the list opens.
                            boolean any = !l.getText().isEmpty() && !"0".equals(l.getText())
                                    && l.getProperties().get("shown") == Boolean.TRUE;
                            l.setVisible(any);
                            l.setManaged(any);
                        }
                    }
                } else {
                    // -1 is Region.USE_COMPUTED_SIZE, so the content shrinks to its icon.
                    content.setPrefWidth(-1);
                }
            } else {
                row.setContentDisplay(value ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.LEFT);
                row.setAlignment(value ? Pos.CENTER : Pos.CENTER_LEFT);
            }
            // Counted rows have null text, so their tooltip word comes from the tab id, e.g.
            // "news" becomes "News".
            String word = row.getText() != null ? row.getText()
                    : id.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + id.substring(1);
            row.setTooltip(value ? new Tooltip(word) : null);
        });
        // One style hook for the compact state.
        sidebar.pseudoClassStateChanged(javafx.css.PseudoClass.getPseudoClass("compact"), value);
        // Widths changed: put the selection behind its tab again.
        Platform.runLater(() -> moveSelection(false));
    }

    /**
     * Wraps the sidebar in a fixed-width rail. At rest it is a plain icon rail
     * that holds its space; on hover the full list opens over the content and
     * folds back when the cursor leaves.
     */
    public javafx.scene.layout.Pane rail() {
        if (rail != null) {
            return rail;
        }
        // The rail keeps its 72px at rest. The full list opens OVER the content,
        // so the logo and the core icons never move.
        railShadow.getStyleClass().add("sidebar-shadow");
        railShadow.setManaged(false);
        railShadow.setMouseTransparent(true);
        railShadow.setOpacity(0);
        // The sidebar is clipped; widening the clip reveals it from the left.
        sidebar.setManaged(false);
        sidebar.setClip(railClip);
        rail = new javafx.scene.layout.Pane(railShadow, sidebar);
        rail.setMinWidth(RAIL);
        rail.setPrefWidth(RAIL);
        rail.setMaxWidth(RAIL);
        // A lower view order draws on top, so the open list covers its neighbours instead of
        // pushing them aside.
        rail.setViewOrder(-10); // the open list draws above the content it lands on
        // Only the rail's children take mouse events; empty space inside its bounds does not block
        // what lies beneath.
        rail.setPickOnBounds(false);

        // compact starts false while the sidebar is 220 wide, so this call really switches to the
        // rail and is not a no-op.
        setCompact(true);
        Runnable place = () -> {
            double h = rail.getHeight();
            // The sidebar is always laid out at its logical width. Only the clip, driven by
            // reveal, decides how much of it shows.
            double w = compact ? RAIL : OPEN;
            sidebar.resizeRelocate(0, 0, w, h);
            railClip.setWidth(reveal.get());
            railClip.setHeight(h);
            railShadow.resizeRelocate(0, 0, reveal.get(), h);
        };
        // Height changes re-place everything; width changes during the sweep go through the reveal
        // listener below.
        rail.heightProperty().addListener((o, a, b) -> place.run());
        reveal.addListener((o, a, b) -> {
            railClip.setWidth(b.doubleValue());
            railShadow.resize(b.doubleValue(), rail.getHeight());
            // The shadow fades in linearly across the sweep from RAIL to OPEN. For
            // example, a reveal of 146 gives opacity 0.5, and anything at or below 72 gives 0.
            railShadow.setOpacity(Math.max(0, Math.min(1, (b.doubleValue() - RAIL) / (OPEN - RAIL))));
        });

        hoverDelay.setOnFinished(e -> expand());
        // The launcher tour can ask for the sidebar to open on its own.
        if (System.getProperty("velo.tourSidebarOpen") != null
                && System.getProperty("velo.launcherTour") != null) {
            PauseTransition later = new PauseTransition(javafx.util.Duration.seconds(2));
            later.setOnFinished(e -> expand());
            later.play();
        }
        // The list opens only after the pointer rests on it for 140ms; leaving earlier stops the
        // timer.
        sidebar.setOnMouseEntered(e -> hoverDelay.playFromStart());
        sidebar.setOnMouseExited(e -> {
            hoverDelay.stop();
            // The list stays open while the account button reports hover.
            if (!account.isHover()) {
                collapse();
            }
        });
        return rail;
    }

    /** The elements that fade in and out as the rail opens and folds. */
    private javafx.scene.Node[] fadeables() {
        return java.util.stream.Stream.of(brandLabel, strip, accountText, accountChevron)
                .filter(java.util.Objects::nonNull).toArray(javafx.scene.Node[]::new);
    }

    /** Opens the list; does nothing once it is already open. */
    private void expand() {
        // The 1px tolerance absorbs the eased end value. A list caught mid-fold still has compact
        // false and a smaller reveal, so it is opened again.
        if (rail == null || (!compact && reveal.get() >= OPEN - 1)) {
            return;
        }
        // setCompact(false) shows the labels at full opacity, so they are zeroed here and faded in
        // by animateReveal.
        setCompact(false);
        for (javafx.scene.Node n : fadeables()) {
            n.setOpacity(0);
        }
        // The sidebar jumps to full width at once; the clip still hides everything past the
        // current reveal.
        sidebar.resizeRelocate(0, 0, OPEN, rail.getHeight());
        animateReveal(OPEN, null);
    }

    /**
     * Folds the list back to the icon rail, running the opening sweep in reverse.
     */
    public void collapse() {
        hoverDelay.stop();
        // During the fold animation compact is still false, so a repeated call restarts the fold
        // rather than returning.
        if (rail == null || compact) {
            return;
        }
        // setCompact(true) waits until the sweep ends, so the labels and rows keep their full
        // layout while the clip closes over them.
        animateReveal(RAIL, () -> {
            setCompact(true);
            sidebar.resizeRelocate(0, 0, RAIL, rail.getHeight());
            for (javafx.scene.Node n : fadeables()) {
                n.setOpacity(1); // setCompact hid them; the next open fades them IN
            }
        });
    }

    /** Sweeps the clip edge to {@code to}, fading the labels across the same pass. */
    private void animateReveal(double to, Runnable done) {
        // A stopped Timeline does not fire onFinished. An interrupted fold therefore never reaches
        // setCompact(true); expand takes over from there.
        if (railMove != null) {
            railMove.stop();
        }
        java.util.List<javafx.animation.KeyValue> vs = new java.util.ArrayList<>();
        vs.add(new javafx.animation.KeyValue(reveal, to, net.bravovan.launcher.ui.UiMotion.EASE_OUT));
        // The text fades once, across the whole pass.
        for (javafx.scene.Node n : fadeables()) {
            vs.add(new javafx.animation.KeyValue(n.opacityProperty(),
                    to > RAIL ? 1.0 : 0.0, net.bravovan.launcher.ui.UiMotion.EASE_OUT));
        }
        railMove = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(
                        javafx.util.Duration.millis(to > RAIL ? 260 : 200),
                        vs.toArray(new javafx.animation.KeyValue[0])));
        if (done != null) {
            railMove.setOnFinished(e -> done.run());
        }
        railMove.play();
    }

    public VBox sidebar() {
        return sidebar;
    }

    public TextField searchField() {
        return search;
    }

    /** Marks the active tab and slides the selection pill to it. */
    public void setActive(String page) {
        // A null page is stored as "". No tab has that id, so the pill fades out.
        activePage = page == null ? "" : page;
        tabs.forEach((id, row) -> {
            row.getStyleClass().remove("sidebar-nav-active");
            if (id.equals(activePage)) {
                row.getStyleClass().add("sidebar-nav-active");
            }
        });
        // This first attempt works once the rows are sized. Before layout it falls through to the
        // zero-height branch.
        moveSelection(true);
        if (sidebar.getScene() == null || sidebar.getHeight() == 0) {
            // Not laid out yet, so the rows have no size to put the pill on —
            // size it once the first pulse has measured the sidebar.
            Platform.runLater(() -> moveSelection(false));
        }
    }

    /** Puts the selection pill behind the active tab, sliding it there when asked. */
    private void moveSelection(boolean animate) {
        Button target = tabs.get(activePage);
        if (selectionMove != null) {
            selectionMove.stop();
        }
        if (target == null || target.getHeight() <= 0) {
            // With no target the pill fades out. A target not yet sized keeps its current opacity
            // until a later call places it.
            fadeSelection(target == null ? 0 : selection.getOpacity());
            return;
        }
        javafx.geometry.Bounds b = target.getBoundsInParent();
        selection.resize(b.getWidth(), b.getHeight());
        selection.setLayoutX(b.getMinX());
        // A pill that is invisible jumps straight to the tab instead of sliding from a stale
        // position.
        if (!animate || selection.getOpacity() < 0.01) {
            selection.setLayoutY(b.getMinY());
            fadeSelection(1);
            return;
        }
        // Stretch a little with the distance travelled, then settle on the tab.
        double distance = Math.abs(b.getMinY() - selection.layoutYProperty().get());
        selectionMove = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(140),
                        new javafx.animation.KeyValue(selection.scaleYProperty(),
                                1 + Math.min(0.18, distance / 900), UiMotion.EASE_OUT)),
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(320),
                        new javafx.animation.KeyValue(selection.layoutYProperty(),
                                b.getMinY(), UiMotion.BACK_OUT_SOFT),
                        new javafx.animation.KeyValue(selection.scaleYProperty(),
                                1, UiMotion.EASE_OUT)));
        selectionMove.play();
        fadeSelection(1);
    }

    private void fadeSelection(double to) {
        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(
                javafx.util.Duration.millis(160), selection);
        fade.setToValue(to);
        fade.play();
    }

    public void setNewsCount(int count) {
        // Only a non-zero count shows, and never on the collapsed rail.
        String text = count > 9 ? "9+" : String.valueOf(count);
        newsCount.setText(text);
        boolean show = count > 0 && !compact;
        // This is recorded regardless of compact so that setCompact(false) can bring the count
        // back.
        newsCount.getProperties().put("shown", count > 0);
        newsCount.setVisible(show);
        newsCount.setManaged(show);
    }

    public void setFriendsCount(int count) {
        String text = count > 9 ? "9+" : String.valueOf(count);
        friendsCount.setText(text);
        boolean show = count > 0 && !compact;
        friendsCount.getProperties().put("shown", count > 0);
        friendsCount.setVisible(show);
        friendsCount.setManaged(show);
    }

    public void setFriendsOnline(int count) {
        // The top bar keeps the online count hidden.
        friendsOnline.setVisible(false);
        friendsOnline.setManaged(false);
    }

    public void setNotificationDot(boolean on) {
        bellDot.setVisible(on);
    }

    public void setCoins(int balance) {
        // Any negative balance shows an en dash. Otherwise US grouping is used, e.g. 12345 becomes
        // "12,345", in both the strip and the pill.
        String text = balance >= 0
                ? NumberFormat.getIntegerInstance(Locale.US).format(balance) : "–";
        coinsText.setText(text);
        pillCoins.setText(text);
    }

    public void setPlus(boolean active) {
        plusText.setText(active ? "Active" : "Get it");
        plusText.getStyleClass().remove("sidebar-strip-muted");
        if (!active) {
            plusText.getStyleClass().add("sidebar-strip-muted");
        }
    }

    public void setAccount(String name, Node head) {
        accountName.setText(name);
        avatar.getChildren().setAll(head);
        // The exact name "Sign in" marks the signed-out state. Any other name counts as signed in.
        boolean signedIn = !"Sign in".equals(name);
        accountState.setText(signedIn ? "Online" : "Not signed in");
        // The graphic is the presence square set up in buildSidebar.
        accountState.getGraphic().setVisible(signedIn);
    }

    /** Puts the promo module in the bar's open space, or takes it back out. */
    public void setPromo(Node promo) {
        // A null promo empties the slot, which makes hasPromo return false.
        if (promo == null) {
            promoSlot.getChildren().clear();
            return;
        }
        HBox.setHgrow(promo, Priority.ALWAYS);
        promoSlot.getChildren().setAll(promo);
    }

    public boolean hasPromo() {
        return !promoSlot.getChildren().isEmpty();
    }

    /** Shows the hidden search box and focuses its field. */
    public void openSearch() {
        searchBox.setVisible(true);
        searchBox.setManaged(true);
        search.requestFocus();
    }
}
