/*
 * Runs the news page in one StackPane root whose content is swapped between the feed (buildList)
 * and a single post (open). Every backend call goes through run, which calls on a virtual thread
 * and hands the result back with Platform.runLater, so all node changes happen on the FX thread.
 * The unread count leaves through unreadChanged, taken from the feed's "unread" field and from the
 * reply to markPostRead. The grid and hint fields are reused: each return to the feed clears and
 * refills them.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.social.NewsApi;

/**
 * The news page: the feed as cards, newest first; a card opens the post and marks it read.
 * Also the helper that runs backend calls off the FX thread for the news and report views.
 */
public final class NewsView {

    /**
     * Month names are always English, whatever the system locale; the time zone is applied in
     * date.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

    private final StackPane root = new StackPane();
    private final FlowPane grid = new FlowPane(14, 14);
    private final Label hint = new Label();
    /**
     * Called on the FX thread with the unread count whenever the feed or a read mark reports it.
     */
    private final IntConsumer unreadChanged;

    /** A backend call for {@link #run}. */
    @FunctionalInterface
    public interface Call<T> {
        T call() throws NewsApi.NewsError;
    }

    private NewsView(IntConsumer unreadChanged) {
        this.unreadChanged = unreadChanged;
    }

    /** The news page; {@code unreadChanged} gets the unread count whenever it is known anew. */
    public static Node build(IntConsumer unreadChanged) {
        return new NewsView(unreadChanged).buildList();
    }

    /** Runs the call off the FX thread and hands its result to {@code ok} on it; errors are logged. */
    public static <T> void run(Call<T> call, Consumer<T> ok) {
        run(call, ok, error -> LauncherLog.info("News: " + error));
    }

    /** As above; a failure's message goes to {@code err} on the FX thread. */
    public static <T> void run(Call<T> call, Consumer<T> ok, Consumer<String> err) {
        // Each call gets its own virtual thread, named "velo-news".
        Thread.ofVirtual().name("velo-news").start(() -> {
            try {
                T result = call.call();
                Platform.runLater(() -> ok.accept(result));
            } catch (NewsApi.NewsError | RuntimeException e) {
                // Some exceptions carry no message; their toString is shown instead so err never
                // receives null.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                Platform.runLater(() -> err.accept(message));
            }
        });
    }

    // --- the feed ----------------------------------------------------------

    private Node buildList() {
        Label title = new Label("News");
        title.getStyleClass().add("page-title");
        hint.getStyleClass().add("settings-row-hint");
        hint.setWrapText(true);

        grid.setPadding(new Insets(4, 4, 16, 4));
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox box = new VBox(12, title, hint, scroll);
        box.setPadding(new Insets(24));
        root.getChildren().setAll(box);

        hint.setText("Loading...");
        // Six placeholder cards fill the grid until the feed answers; both the success and failure
        // paths clear them.
        grid.getChildren().setAll(Skeleton.grid(6, 300, 250));
        run(NewsApi::feed, feed -> {
            grid.getChildren().clear();
            int count = 0;
            // A missing or non-array "posts" leaves count at 0 and shows "No news yet."
            if (feed.has("posts") && feed.get("posts").isJsonArray()) {
                for (JsonElement e : feed.getAsJsonArray("posts")) {
                    // Entries that are not objects are skipped and not counted.
                    if (e.isJsonObject()) {
                        grid.getChildren().add(card(e.getAsJsonObject()));
                        count++;
                    }
                }
            }
            hint.setText(count == 0 ? "No news yet." : "");
            if (feed.has("unread")) unreadChanged.accept(feed.get("unread").getAsInt());
        }, error -> {
            grid.getChildren().clear();
            hint.setText("Couldn't load the news: " + error);
        });
        return root;
    }

    private Node card(JsonObject post) {
        StackPane cover = NewsUi.cover(NewsUi.str(post, "cover"), NewsUi.str(post, "accent"),
                NewsUi.str(post, "category"), 150);
        // 276 is the 300 card width less 12 of padding on each side, and 150 matches the band
        // height passed to cover, so the clip rounds exactly the band's corners.
        Rectangle clip = new Rectangle(276, 150);
        clip.setArcWidth(16);
        clip.setArcHeight(16);
        cover.setClip(clip);

        Label name = new Label(NewsUi.str(post, "title"));
        name.getStyleClass().add("news-card-title");
        name.setWrapText(true);
        Label date = new Label(date(post));
        date.getStyleClass().add("news-card-date");
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox meta = new HBox(8, date, grow);
        meta.setAlignment(Pos.CENTER_LEFT);
        // A post without a "read" field counts as unread and gets the NEW mark.
        if (!read(post)) {
            Label fresh = new Label("NEW");
            fresh.getStyleClass().add("news-card-new");
            fresh.setStyle("-fx-text-fill: -velo-on-accent; -fx-background-color: -velo-accent;"
                    + " -fx-background-radius: 6; -fx-padding: 1 7; -fx-font-size: 10px; -fx-font-weight: bold;");
            meta.getChildren().add(fresh);
        }
        Label summary = new Label(NewsUi.str(post, "summary"));
        summary.getStyleClass().add("t-muted");
        summary.setWrapText(true);
        // Caps the summary at 54 pixels so long summaries do not stretch the card.
        summary.setMaxHeight(54);

        VBox card = new VBox(8, cover, name, meta, summary);
        card.getStyleClass().add("news-card");
        card.setPadding(new Insets(12));
        card.setPrefWidth(300);
        card.setMaxWidth(300);
        card.setStyle("-fx-cursor: hand;");
        card.setOnMouseClicked(e -> open(post));
        return card;
    }

    // --- one post ----------------------------------------------------------

    private void open(JsonObject post) {
        // Only unread posts are reported; on success the in-memory post is marked read and the new
        // count passed on, while a failure is only logged by the two-argument run.
        if (!read(post)) {
            String id = NewsUi.str(post, "id");
            run(() -> NewsApi.markPostRead(id), unread -> {
                post.addProperty("read", true);
                unreadChanged.accept(unread);
            });
        }
        StackPane cover = NewsUi.cover(NewsUi.str(post, "cover"), NewsUi.str(post, "accent"),
                NewsUi.str(post, "category"), 240);
        Label title = new Label(NewsUi.str(post, "title"));
        title.getStyleClass().add("page-title");
        title.setWrapText(true);
        Label date = new Label(date(post));
        date.getStyleClass().add("t-muted");

        VBox body = new VBox(10);
        String summary = NewsUi.str(post, "summary");
        // The summary leads the body in the "t-strong" style, ahead of the blocks.
        if (!summary.isBlank()) body.getChildren().add(paragraph(summary, "t-strong"));
        if (post.has("blocks") && post.get("blocks").isJsonArray()) {
            for (JsonElement e : post.getAsJsonArray("blocks")) {
                if (!e.isJsonObject()) continue;
                JsonObject block = e.getAsJsonObject();
                String text = NewsUi.str(block, "text");
                // Blocks with blank text are dropped, headings included.
                if (text.isBlank()) continue;
                Label line = paragraph(text, null);
                // Headings stand out; every other block reads as a paragraph.
                if ("heading".equals(NewsUi.str(block, "type"))) {
                    line.setStyle("-fx-font-size: 17px; -fx-font-weight: bold;");
                    VBox.setMargin(line, new Insets(8, 0, 0, 0));
                }
                body.getChildren().add(line);
            }
        }
        body.setMaxWidth(760);

        VBox article = new VBox(14, BackButton.create("News", this::back), cover, title, date, body);
        article.setPadding(new Insets(24));
        // 808 is the 760 body width plus 24 of padding on each side.
        article.setMaxWidth(808);
        ScrollPane scroll = new ScrollPane(article);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setId("news-post");
        root.getChildren().setAll(scroll);
    }

    /** Back to the feed, loaded again so read posts lose their NEW mark. */
    private void back() {
        // Rebuilds the whole feed and fetches it again from the backend, replacing the post view
        // in root.
        buildList();
    }

    private static Label paragraph(String text, String style) {
        Label label = new Label(text);
        label.setWrapText(true);
        if (style != null) label.getStyleClass().add(style);
        return label;
    }

    private static boolean read(JsonObject post) {
        return post.has("read") && post.get("read").getAsBoolean();
    }

    private static String date(JsonObject post) {
        // A missing date or a value of 0 shows as an empty label instead of the epoch start.
        long millis = post.has("date") ? post.get("date").getAsLong() : 0L;
        return millis == 0L ? "" : WHEN.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}
