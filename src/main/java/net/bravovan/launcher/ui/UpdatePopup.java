/*
 * Builds a modal "what's new" card and pushes it onto a caller-supplied StackPane. show() stacks a
 * scrim and a card inside one overlay: a cover band, an overline and version row, a title, an
 * optional trimmed summary, up to four heading bullets, and a footer that holds a status label and
 * the action buttons. It then plays an entrance animation and returns a Handle. The Handle's
 * status, busy and close methods act on that same label, the buttons and the overlay. highlights()
 * pulls bullet text out of the post's blocks, and postFor() finds a feed post by version, which
 * can serve as show's post argument.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * The "what's new" popup for a launcher update — a cover, title and short summary,
 * up to 4 bullets from the post's heading blocks, and a status line with the given actions.
 */
public final class UpdatePopup {

    /**
     * Only static members are used, so no instances are made.
     */
    private UpdatePopup() {}

    /** Callback-based view handle so the caller can drive the popup. */
    public interface Handle {
        /** Update the status line shown in the popup's footer. */
        void status(String text);
        /** Disable/enable the action buttons and the close button. */
        void busy(boolean busy);
        /** Fade the overlay out and remove it. */
        void close();
    }

    /** A footer button; {@code run} receives the handle to drive status/busy/close. */
    public record Action(String label, boolean primary, Consumer<Handle> run) {}

    /**
     * post may be null, which gives a short 120px cover, launcherTitle as the title,
     * launcherFallbackSummary as the summary and no bullets. The overlay is added to layers, so
     * when layers is in a live scene this must run on the JavaFX application thread.
     */
    public static Handle show(StackPane layers, JsonObject post, String overline, String versionLine,
                              String launcherTitle, String launcherFallbackSummary,
                              String initialStatus, List<Action> actions) {
        Region scrim = new Region();
        scrim.getStyleClass().add("update-scrim");

        VBox card = new VBox();
        card.getStyleClass().add("update-card");
        // A max height of NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the enclosing StackPane
        // centres the card at its natural height instead of stretching it.
        card.setMaxSize(760, Double.NEGATIVE_INFINITY);
        card.setPrefWidth(760);

        // ---- cover band: tall with a post, short without one ----
        String accent = post == null ? null : NewsUi.str(post, "accent");
        StackPane top = NewsUi.cover(post == null ? "" : NewsUi.str(post, "cover"), accent, null, 0);
        // Setting min, pref and max to the same value pins the band at exactly 280px with a post
        // or 120px without one.
        top.setMinHeight(post == null ? 120 : 280);
        top.setPrefHeight(post == null ? 120 : 280);
        top.setMaxHeight(post == null ? 120 : 280);

        Region topFade = new Region();
        topFade.getStyleClass().add("update-cover-fade");
        topFade.setMouseTransparent(true);

        Button xBtn = new Button();
        xBtn.setGraphic(Icons.icon("close", 15, Color.web("#F4EFEE"), 2.2));
        xBtn.getStyleClass().addAll("icon-button", "update-close");
        StackPane.setAlignment(xBtn, Pos.TOP_RIGHT);
        StackPane.setMargin(xBtn, new javafx.geometry.Insets(12));

        // `top` is reassigned to a wrapper that layers the cover, the fade and the close button;
        // the wrapper is what goes into the card.
        top = new StackPane(top, topFade, xBtn);
        Rectangle coverClip = new Rectangle();
        coverClip.widthProperty().bind(top.widthProperty());
        // The clip is 20px taller than the band, so its 32px arcs round only the top corners and
        // the bottom ones fall outside the visible area.
        coverClip.heightProperty().bind(top.heightProperty().add(20));
        coverClip.setArcWidth(32);
        coverClip.setArcHeight(32);
        top.setClip(coverClip);

        // ---- content: version line + title + short summary ----
        Label overline0 = new Label(overline);
        overline0.getStyleClass().add("update-overline");
        Label verline = new Label(versionLine);
        verline.getStyleClass().add("update-versions");
        HBox overRow = new HBox(12, overline0, verline);
        overRow.setAlignment(Pos.CENTER_LEFT);

        // The post title is used only when it is non-blank; otherwise launcherTitle is used.
        String title = post != null && !NewsUi.str(post, "title").isBlank()
                ? NewsUi.str(post, "title") : launcherTitle;
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("update-title");
        titleLabel.setWrapText(true);

        VBox content = new VBox(18);
        content.setPadding(new javafx.geometry.Insets(6, 32, 26, 32));
        content.getChildren().add(new VBox(10, overRow, titleLabel));

        String summary = post != null ? NewsUi.str(post, "summary") : launcherFallbackSummary;
        if (summary != null && !summary.isBlank()) {
            // Summaries longer than 260 characters are cut to 257 and "..." is appended, so a
            // 300-character summary shows as exactly 260.
            if (summary.length() > 260) summary = summary.substring(0, 257) + "...";
            Label sum = new Label(summary);
            sum.getStyleClass().add("update-summary");
            sum.setWrapText(true);
            content.getChildren().add(sum);
        }

        // ---- up to 4 heading blocks (from an updates post) as a 2-col bullet grid ----
        List<String> points = highlights(post);
        if (!points.isEmpty()) {
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            javafx.scene.layout.ColumnConstraints half = new javafx.scene.layout.ColumnConstraints();
            half.setPercentWidth(50);
            // Both columns share one 50% constraint object, so the two bullet columns are always
            // equal width.
            grid.getColumnConstraints().addAll(half, half);
            for (int i = 0; i < points.size(); i++) {
                StackPane check = new StackPane(Icons.icon("check", 14, Color.web("#FF6B6F"), 2.4));
                check.getStyleClass().add("update-point-icon");
                Label pt = new Label(points.get(i));
                pt.getStyleClass().add("update-point-text");
                pt.setWrapText(true);
                HBox point = new HBox(12, check, pt);
                point.setAlignment(Pos.CENTER_LEFT);
                point.getStyleClass().add("update-point");
                point.setMaxWidth(Double.MAX_VALUE);
                // The index fills rows left to right: 0→(col 0,row 0), 1→(1,0), 2→(0,1), 3→(1,1).
                grid.add(point, i % 2, i / 2);
            }
            content.getChildren().add(grid);
        }

        // ---- status line + action buttons ----
        Region statusSquare = new Region();
        statusSquare.getStyleClass().add("status-square");
        Label status = new Label(initialStatus);
        status.getStyleClass().add("update-status");
        status.setGraphic(statusSquare);
        status.setGraphicTextGap(9);
        status.setWrapText(true);
        // The status label grows to take the free width, which pushes the action buttons appended
        // after it to the right edge.
        HBox.setHgrow(status, Priority.ALWAYS);
        status.setMaxWidth(Double.MAX_VALUE);

        HBox footer = new HBox(10, status);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.getStyleClass().add("update-footer");
        content.getChildren().add(footer);

        card.getChildren().addAll(top, content);

        StackPane overlay = new StackPane(scrim, card);
        overlay.getStyleClass().add("update-overlay");
        StackPane.setAlignment(card, Pos.CENTER);

        List<Button> actionButtons = new ArrayList<>();
        // The action and close lambdas read handleHolder[0] when clicked, by which time it is
        // always set.
        Handle[] handleHolder = new Handle[1];
        handleHolder[0] = new Handle() {
            @Override public void status(String text) { status.setText(text); }
            // Disables or enables every action button and the close button together, so one
            // handler can lock the popup during long work.
            @Override public void busy(boolean busy) {
                actionButtons.forEach(b -> b.setDisable(busy));
                xBtn.setDisable(busy);
            }
            @Override public void close() {
                // The overlay leaves the layers only after the 160ms fade finishes.
                FadeTransition out = new FadeTransition(Duration.millis(160), overlay);
                out.setToValue(0);
                out.setOnFinished(e -> layers.getChildren().remove(overlay));
                out.play();
            }
        };

        for (Action action : actions) {
            Button button = new Button(action.label());
            button.getStyleClass().add(action.primary() ? "primary-button" : "ghost-button");
            // Keeps button labels from being truncated when a long status text competes for footer
            // width.
            button.setMinWidth(Region.USE_PREF_SIZE);
            // Each action gets the same handle, so it can update the status, lock the buttons or
            // close the popup.
            button.setOnAction(e -> action.run().accept(handleHolder[0]));
            actionButtons.add(button);
            footer.getChildren().add(button);
        }

        xBtn.setOnAction(e -> handleHolder[0].close());

        layers.getChildren().add(overlay);
        // The overlay starts transparent and the card slightly shrunk; the 200ms fade and the
        // 320ms zoom back to scale 1 run in parallel.
        overlay.setOpacity(0);
        card.setScaleX(0.96);
        card.setScaleY(0.96);
        FadeTransition fade = new FadeTransition(Duration.millis(200), overlay);
        fade.setToValue(1);
        ScaleTransition zoom = new ScaleTransition(Duration.millis(320), card);
        zoom.setToX(1);
        zoom.setToY(1);
        zoom.setInterpolator(UiMotion.BACK_OUT_SOFT);
        new ParallelTransition(fade, zoom).play();
        UiSounds.tab();

        return handleHolder[0];
    }

    /** The bullet list comes from an updates post's heading blocks, up to 4. */
    private static List<String> highlights(JsonObject post) {
        List<String> out = new ArrayList<>();
        if (post == null || !post.has("blocks") || !post.get("blocks").isJsonArray()) return out;
        for (JsonElement entry : post.getAsJsonArray("blocks")) {
            if (!entry.isJsonObject()) continue;
            JsonObject block = entry.getAsJsonObject();
            if ("heading".equals(NewsUi.str(block, "type")) && !NewsUi.str(block, "text").isBlank()) {
                out.add(NewsUi.str(block, "text"));
                if (out.size() == 4) break;
            }
        }
        return out;
    }

    /** Find an updates-feed post whose {@code version} matches, or null. */
    public static JsonObject postFor(JsonObject updatesFeed, String version) {
        if (updatesFeed == null || version == null || !updatesFeed.has("posts")
                || !updatesFeed.get("posts").isJsonArray()) return null;
        for (JsonElement entry : updatesFeed.getAsJsonArray("posts")) {
            if (!entry.isJsonObject()) continue;
            JsonObject post = entry.getAsJsonObject();
            if (version.equals(NewsUi.str(post, "version"))) return post;
        }
        return null;
    }
}
