package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;

/**
 * The home header's search box: filters the supplied profile and server
 * entries in a popup under the field. Highlighting follows the arrows,
 * Enter chooses, Esc leaves. The caller supplies the entries; this class
 * owns only the box and the popup.
 */
public final class HomeSearch {
    private static final int MAX_ROWS = 9;

    private HomeSearch() {
    }

    /**
     * Candidates are read fresh on every keystroke and focus, so the list
     * tracks whatever the caller currently supplies.
     */
    public static TextField create(Supplier<List<Entry>> entries) {
        TextField field = new TextField();
        field.setPromptText("Search profiles & servers...");
        field.setPrefWidth(250);
        field.setMinWidth(150);

        Popup popup = new Popup();
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
        VBox list = new VBox(2);
        list.setPadding(new Insets(6));
        list.setStyle("-fx-background-color: #17171d; -fx-background-radius: 10;"
                + " -fx-border-color: rgba(255,255,255,0.14); -fx-border-radius: 10;");
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Transparent, so the dark fill stays on the list box itself and no
        // frame shows around it.
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        popup.getContent().add(scroll);

        int[] selected = {0};
        // These are arrays so the listeners can replace them. shown holds exactly the rows drawn
        // last, and the arrow keys and Enter index into it.
        List<Entry>[] shown = new List[]{List.of()};

        Runnable refresh = () -> {
            // The query and the haystack in matches are both lowercased with Locale.ROOT, so the
            // comparison is the same in every locale. An empty query lists every entry.
            String query = field.getText().strip().toLowerCase(Locale.ROOT);
            List<Entry> matches = new ArrayList<>();
            for (Entry e : entries.get())
                if (query.isEmpty() || matches(e, query)) matches.add(e);
            shown[0] = matches;
            // Keeps the highlight inside the new list. For example, selected 5 with 3 matches
            // becomes 2. With no matches it becomes 0.
            selected[0] = Math.min(selected[0], Math.max(0, matches.size() - 1));
            list.getChildren().clear();
            // With no matches a hint label is drawn, but shown stays empty, so Enter and the
            // arrows do nothing.
            if (matches.isEmpty()) {
                Label none = new Label("Nothing matches \"" + field.getText().strip() + "\"");
                none.getStyleClass().add("settings-row-hint");
                none.setPadding(new Insets(6, 10, 6, 10));
                list.getChildren().add(none);
            }
            for (int i = 0; i < matches.size(); i++) {
                // Clears the field, then hides the popup that clearing's refresh shows, before the
                // entry's own action runs.
                list.getChildren().add(row(matches.get(i), i == selected[0], () -> {
                    field.clear();
                    popup.hide();
                }, field, popup));
            }
            // Size the box to what's shown, but never taller than MAX_ROWS:
            // the rest waits in the popup's own scroll area.
            double rows = Math.max(1, Math.min(MAX_ROWS, matches.size()));
            // Each row is 46 px, plus 12 for the list's 6 px padding top and bottom. For example,
            // 3 matches give 150, 20 matches give 9 × 46 + 12 = 426, and none gives 58 for the
            // hint.
            scroll.setPrefViewportHeight(rows * 46 + 12);
            scroll.setPrefViewportWidth(Math.max(280, field.getWidth()));
            // The popup opens only once, 4 px below the field. localToScreen can return null, and
            // then nothing is shown.
            if (!popup.isShowing() && field.getScene() != null) {
                Bounds bounds = field.localToScreen(field.getBoundsInLocal());
                if (bounds != null) popup.show(field, bounds.getMinX(), bounds.getMaxY() + 4);
            }
        };

        field.focusedProperty().addListener((obs, were, focused) -> {
            // runLater defers the refresh until this focus change has finished being handled.
            if (focused) Platform.runLater(refresh);
        });
        field.setOnMouseClicked(e -> {
            if (!popup.isShowing()) refresh.run();   // clicking an already focused field reopens the list
        });
        field.textProperty().addListener((obs, old, now) -> {
            // Any edit moves the highlight back to the first match.
            selected[0] = 0;
            refresh.run();
        });
        field.setOnKeyPressed(e -> {
            KeyCode code = e.getCode();
            if (code == KeyCode.DOWN || code == KeyCode.UP) {
                if (!popup.isShowing()) {
                    refresh.run();
                } else if (!shown[0].isEmpty()) {
                    // floorMod wraps around. UP from row 0 of 5 goes to row 4, and DOWN from row 4
                    // goes back to 0.
                    selected[0] = Math.floorMod(selected[0] + (code == KeyCode.DOWN ? 1 : -1), shown[0].size());
                    refresh.run();
                    // Nine or fewer matches need no scrolling. Otherwise the position follows the
                    // highlight: row 10 of 20 gives 10/19 ≈ 0.53.
                    double fraction = shown[0].size() <= MAX_ROWS ? 0
                            : (double) selected[0] / (shown[0].size() - 1);
                    scroll.setVvalue(fraction);
                }
                // Consumed so the TextField doesn't also act on the key, for example by moving the
                // caret.
                e.consume();
            } else if (code == KeyCode.ENTER) {
                if (!shown[0].isEmpty()) {
                    // The entry is read before field.clear(), because clearing fires the text
                    // listener, which rebuilds shown, resets selected and shows the popup, so the
                    // popup is hidden after it.
                    Entry entry = shown[0].get(selected[0]);
                    field.clear();
                    popup.hide();
                    entry.choose().run();
                }
                e.consume();
            } else if (code == KeyCode.ESCAPE) {
                popup.hide();
                e.consume();
            }
        });
        return field;
    }

    /** All words must match somewhere: "spawn 2" narrows, it doesn't OR. */
    private static boolean matches(Entry entry, String query) {
        String haystack = (entry.title() + " " + entry.subtitle() + " " + entry.keywords())
                .toLowerCase(Locale.ROOT);
        // The query arrives stripped and non-empty, so the split yields no empty words.
        for (String word : query.split("\\s+"))
            if (!haystack.contains(word)) return false;
        return true;
    }

    private static HBox row(Entry entry, boolean active, Runnable afterChoose,
                            TextField field, Popup popup) {
        StackPane badge = new StackPane();
        badge.setMinSize(32, 32);
        badge.setPrefSize(32, 32);
        badge.setMaxSize(32, 32);
        // Both the supplier and its result may be null. The badge then stays an empty 32×32 box.
        if (entry.icon() != null) {
            Node icon = entry.icon().get();
            if (icon != null) badge.getChildren().add(icon);
        }
        Rectangle clip = new Rectangle(32, 32);
        clip.setArcWidth(10);
        clip.setArcHeight(10);
        badge.setClip(clip);

        Label title = new Label(entry.title());
        title.setStyle("-fx-font-weight: 700; -fx-text-fill: white;");
        Label subtitle = new Label(entry.subtitle());
        subtitle.getStyleClass().add("settings-row-hint");
        VBox text = new VBox(1, title, subtitle);

        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox row = new HBox(10, badge, text, grow);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 10, 6, 8));
        // On mouse exit the row goes back to this base colour, so the keyboard highlight survives
        // hovering.
        String base = active ? "rgba(255,255,255,0.12)" : "transparent";
        row.setStyle("-fx-background-radius: 8; -fx-background-color: " + base + ";");
        row.setOnMouseEntered(e -> row.setStyle(
                "-fx-background-radius: 8; -fx-background-color: rgba(255,255,255,0.16);"));
        row.setOnMouseExited(e -> row.setStyle(
                "-fx-background-radius: 8; -fx-background-color: " + base + ";"));
        row.setOnMouseClicked(e -> {
            afterChoose.run();
            entry.choose().run();
        });
        return row;
    }

    /**
     * @param keywords extra search terms: they match but aren't drawn, so a
     *                 search can find more than the row displays.
     * @param icon     lazy, so rows only build their icon when shown.
     */
    public record Entry(String title, String subtitle, boolean server,
                        String keywords, Runnable choose, Supplier<Node> icon) {
    }
}
