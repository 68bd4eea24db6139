/*
 * Plays a clip file in an editor view through `VideoPlayer`. The constructor builds the picture
 * stage and control bar, then calls `open`. That ensures FFmpeg exists on one virtual thread,
 * opens the player on another, and installs it on the FX thread before starting an
 * `AnimationTimer`. Each tick copies a ready frame into the `WritableImage`, updates the clock and
 * play icon, and lays out the timeline. The trim range is kept here in seconds and only pushed to
 * the player with `setRange` when a handle is released or the trim is reset. `release` stops the
 * timer and frees the player, and it runs automatically when the view leaves its scene.
 */
package net.bravovan.launcher.ui;

import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.velo.client.clips.core.ClipTools;
import net.bravovan.velo.client.clips.core.VideoPlayer;

/**
 * The editor's player: a {@link VideoPlayer} and a paint timer that writes
 * each ready frame into a live {@link WritableImage}.
 * <p>
 * Controls: play/pause, a scrubbable timeline with draggable trim handles,
 * volume, mute, keyboard (Space, arrows, M). A trimmed clip plays only
 * inside the trim and renders as a bar over the track; trim changes are
 * reported to the listener set with {@link #onTrimChanged(Runnable)}.
 * </p>
 */
public final class ClipPlayerView extends VBox {
    private static final String ACCENT = "#E0262E";
    private final StackPane stage = new StackPane();
    private final ImageView picture = new ImageView();
    private final Label message = new Label("Loading clip...");
    private final Button play = new Button();
    private final Label time = new Label("0:00 / 0:00");
    private final Pane timeline = new Pane();
    private final Region track = new Region();
    private final Region kept = new Region();
    private final Region played = new Region();
    private final Circle head = new Circle(5, Color.WHITE);
    private final Region startHandle = handle();
    private final Region endHandle = handle();
    private final Label tip = new Label();
    private final Button mute = new Button();
    private final Slider volume = new Slider(0, 1, 0.8);

    /**
     * Written on the FX thread and read from handlers and the timer; it is null before the clip
     * opens and after release, so every user copies it into a local first.
     */
    private volatile VideoPlayer player;
    private WritableImage image;
    private AnimationTimer timer;
    private double trimFrom;
    /**
     * -1 means no end set yet; `trimTo()` falls back to the player's duration while this is not
     * positive.
     */
    private double trimTo = -1;
    private Runnable onTrimChanged = () -> {
    };
    /**
     * Lets a player that finishes opening after `release` be freed instead of installed.
     */
    private boolean released;
    /** What the play button currently shows, to repaint only on change. */
    private Boolean shownPlaying;

    public ClipPlayerView(Path clip) {
        super(10);
        picture.setPreserveRatio(true);
        picture.setSmooth(true);
        message.setStyle("-fx-text-fill: #9aa0b0;");
        stage.getChildren().addAll(picture, message);
        stage.setStyle("-fx-background-color: #07070a; -fx-background-radius: 12;");
        // The picture is fitted into the stage, never the other way round, so
        // the stage stays shrinkable.
        stage.setMinSize(0, 0);
        // The 8 px subtraction leaves a margin around the picture inside the rounded stage.
        picture.fitWidthProperty().bind(stage.widthProperty().subtract(8));
        picture.fitHeightProperty().bind(stage.heightProperty().subtract(8));
        stage.setOnMouseClicked(e -> toggle());
        stage.setCursor(Cursor.HAND);
        VBox.setVgrow(stage, Priority.ALWAYS);

        play.getStyleClass().add("primary-button");
        play.setGraphic(Icons.icon("pause", 14, Color.WHITE));
        play.setStyle("-fx-background-radius: 999; -fx-min-width: 34; -fx-min-height: 34; -fx-padding: 0;");
        play.setOnAction(e -> toggle());
        time.getStyleClass().add("t-mono");
        time.setMinWidth(Region.USE_PREF_SIZE);

        // The timeline: the whole clip is the track, the trim is drawn over
        // it, the playhead is a round knob, the range ends are draggable
        // handles and hovering shows the time you would land on.
        track.setStyle("-fx-background-color: #2a2a33; -fx-background-radius: 3;");
        kept.setStyle("-fx-background-color: #4a4a57; -fx-background-radius: 3;");
        played.setStyle("-fx-background-color: " + ACCENT + "; -fx-background-radius: 3;");
        tip.setStyle("-fx-background-color: #101014; -fx-text-fill: white; -fx-padding: 2 6;"
                + " -fx-background-radius: 5; -fx-font-size: 11;");
        tip.setVisible(false);
        tip.setManaged(false);
        // These bars are drawn by hand in `layoutTimeline` and ignore the mouse, so presses reach
        // the timeline or the handles.
        for (Region r : new Region[]{track, kept, played}) {
            r.setManaged(false);
            r.setMouseTransparent(true);
        }
        head.setManaged(false);
        head.setMouseTransparent(true);
        timeline.getChildren().addAll(track, kept, played, head, startHandle, endHandle, tip);
        timeline.setMinHeight(34);
        timeline.setPrefHeight(34);
        timeline.setCursor(Cursor.HAND);
        HBox.setHgrow(timeline, Priority.ALWAYS);
        timeline.widthProperty().addListener((obs, old, v) -> layoutTimeline());
        timeline.setOnMousePressed(e -> {
            VideoPlayer p = player;
            // Presses that start on a trim handle are left to `dragHandle`; anywhere else seeks to
            // the time under the pointer.
            if (p != null && e.getTarget() != startHandle && e.getTarget() != endHandle) {
                p.seek(at(e.getX()));
            }
        });
        timeline.setOnMouseDragged(e -> {
            VideoPlayer p = player;
            if (p != null && e.getTarget() != startHandle && e.getTarget() != endHandle) {
                p.seek(at(e.getX()));
            }
        });
        timeline.setOnMouseMoved(e -> showTip(e.getX(), clock(at(e.getX()))));
        timeline.setOnMouseExited(e -> tip.setVisible(false));
        dragHandle(startHandle, true);
        dragHandle(endHandle, false);

        mute.getStyleClass().add("ghost-button");
        mute.setGraphic(Icons.icon("volume", 16, Color.web("#E4E4E8")));
        mute.setTooltip(new Tooltip("Mute (M)"));
        mute.setOnAction(e -> setMuted(player != null && !player.muted()));
        volume.setPrefWidth(80);
        // Moving the volume slider also unmutes, so the new level is audible.
        volume.valueProperty().addListener((obs, old, v) -> {
            VideoPlayer p = player;
            if (p != null) {
                p.setMuted(false);
                p.setVolume(v.floatValue());
                updateMute();
            }
        });

        HBox controls = new HBox(12, play, time, timeline, mute, volume);
        controls.setAlignment(Pos.CENTER_LEFT);
        controls.getStyleClass().add("card");
        controls.setPadding(new Insets(6, 14, 6, 8));
        getChildren().addAll(stage, controls);

        setFocusTraversable(true);
        setOnKeyPressed(e -> {
            switch (e.getCode()) {
                case SPACE -> toggle();
                case LEFT -> seekBy(-5);
                case RIGHT -> seekBy(5);
                case M -> setMuted(player != null && !player.muted());
                default -> {
                    // Unhandled keys return before `consume`, so they still reach other handlers.
                    return;
                }
            }
            e.consume();
        });
        // Leaving the scene frees the player.
        sceneProperty().addListener((obs, was, now) -> {
            // Fires only when the view is removed from a scene it was in, not when first attached.
            if (now == null && was != null) release();
        });
        open(clip.toString());
    }

    private static Region handle() {
        Region r = new Region();
        r.setStyle("-fx-background-color: #E4E4E8; -fx-background-radius: 3;"
                + " -fx-border-color: #6a6a78; -fx-border-width: 0 0 0 0;");
        r.setPrefSize(8, 22);
        r.setMinSize(8, 22);
        r.setMaxSize(8, 22);
        r.setManaged(false);
        r.setCursor(Cursor.H_RESIZE);
        r.setOnMouseEntered(e -> r.setStyle(
                "-fx-background-color: white; -fx-background-radius: 3;"));
        r.setOnMouseExited(e -> r.setStyle(
                "-fx-background-color: #E4E4E8; -fx-background-radius: 3;"));
        return r;
    }

    public void onTrimChanged(Runnable listener) {
        this.onTrimChanged = listener;
    }

    public boolean trimmed() {
        VideoPlayer p = player;
        // 0.05 s of slack on each end counts near-full ranges as untrimmed. Example: duration 30
        // with 0–29.97 is not trimmed, but 0–29.9 is. The `trimTo > 0` test excludes the unset -1.
        return p != null && trimTo > 0 && (trimFrom > 0.05 || trimTo < p.duration() - 0.05);
    }

    public double trimFrom() {
        return trimFrom;
    }

    public double trimTo() {
        VideoPlayer p = player;
        return trimTo > 0 ? trimTo : (p == null ? 0 : p.duration());
    }

    public void resetTrim() {
        VideoPlayer p = player;
        if (p == null) {
            return;
        }
        trimFrom = 0;
        trimTo = p.duration();
        // The player's playable range is widened back to the whole clip so playback is no longer
        // confined.
        p.setRange(0, p.duration());
        layoutTimeline();
        onTrimChanged.run();
    }

    /** Where FFmpeg is found under the tools folder, or null. */
    public static Path ffmpeg() {
        // Looks under the `tools/ffmpeg` folder of the Velo root, the same folder `ensureFfmpeg`
        // downloads into.
        return ClipTools.findFfmpeg(VeloPaths.root().resolve("tools").resolve("ffmpeg"));
    }

    /** Downloads FFmpeg when absent, then reports the result on the FX thread. */
    public static void ensureFfmpeg(Consumer<String> done) {
        Thread.ofVirtual().name("velo-ffmpeg").start(() -> {
            String problem = null;
            // Downloads only when FFmpeg is missing, and checks again afterwards so a binary that
            // can't run is reported.
            if (ffmpeg() == null) {
                try {
                    ClipTools.downloadFfmpeg(VeloPaths.root().resolve("tools").resolve("ffmpeg"));
                    if (ffmpeg() == null) {
                        problem = "The downloaded FFmpeg doesn't run on this PC";
                    }
                } catch (Exception e) {
                    LauncherLog.warn("Couldn't download FFmpeg", e);
                    problem = "Couldn't download FFmpeg: " + e.getMessage();
                }
            }
            // An effectively final copy is needed for the lambda posted to the FX thread; null
            // means FFmpeg is ready.
            String result = problem;
            Platform.runLater(() -> done.accept(result));
        });
    }

    private void open(String source) {
        if (ffmpeg() == null) {
            message.setText("Getting FFmpeg for the player (once)...");
        }
        ensureFfmpeg(problem -> {
            if (problem != null) {
                message.setText(problem);
                return;
            }
            Thread.ofVirtual().name("velo-clip-open").start(() -> {
                try {
                    // BGRA here must match the pixel format `startTimer` uses when writing frames
                    // into the image.
                    VideoPlayer opened = VideoPlayer.open(ffmpeg(), source, 1600,
                            VideoPlayer.Pixels.BGRA);
                    Platform.runLater(() -> {
                        // The view was released while this clip was opening, so the new player is
                        // freed at once.
                        if (released) {
                            opened.release();
                            return;
                        }
                        player = opened;
                        // A fresh clip starts with the full duration as its range, which
                        // `trimmed()` reports as untrimmed.
                        trimTo = opened.duration();
                        // The image is sized once from the player's frame size and reused for
                        // every frame.
                        image = new WritableImage(opened.width(), opened.height());
                        picture.setImage(image);
                        opened.setVolume((float) volume.getValue());
                        opened.play();
                        startTimer();
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> message.setText(
                            "Couldn't open this clip: " + e.getMessage()));
                }
            });
        });
    }

    private void startTimer() {
        timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                VideoPlayer p = player;
                if (p == null) {
                    return;
                }
                // `frame()` may return null when no new frame is ready; the image then keeps
                // showing the last one.
                VideoPlayer.Frame frame = p.frame();
                if (frame != null) {
                    message.setVisible(false);
                    // BGRA frames go into the live image pixel for pixel; the
                    // buffer then goes back to the player.
                    image.getPixelWriter().setPixels(0, 0, frame.width, frame.height,
                            PixelFormat.getByteBgraPreInstance(), frame.data, 0, frame.width * 4);
                    // The buffer is handed back only after its pixels are copied.
                    p.recycle(frame);
                }
                if (p.error() != null) {
                    message.setVisible(true);
                    message.setText(p.error());
                }
                time.setText(clock(p.position()) + " / " + clock(p.duration()));
                // Repaint the play button only when playback changes state.
                if (shownPlaying == null || shownPlaying != p.playing()) {
                    shownPlaying = p.playing();
                    play.setGraphic(Icons.icon(p.playing() ? "pause" : "play", 14, Color.WHITE));
                }
                layoutTimeline();
            }
        };
        timer.start();
    }

    private void layoutTimeline() {
        double w = timeline.getWidth();
        double h = timeline.getHeight();
        double cy = h / 2;
        VideoPlayer p = player;
        double duration = p == null ? 0 : p.duration();
        track.resizeRelocate(0, cy - 3, w, 6);
        // Before a duration is known, the whole track shows as kept, nothing as played, and the
        // handles sit at both ends.
        if (duration <= 0) {
            kept.resizeRelocate(0, cy - 3, w, 6);
            played.resizeRelocate(0, cy - 3, 0, 6);
            startHandle.resizeRelocate(-4, cy - 11, 8, 22);
            endHandle.resizeRelocate(w - 4, cy - 11, 8, 22);
            return;
        }
        // Example: width 400, duration 20, trim 5–15, position 10 gives `from` 100, `to` 300 and
        // `at` 200, so the kept bar spans 100–300 and the played bar 100–200.
        double from = w * trimFrom / duration;
        double to = w * trimTo() / duration;
        double at = w * Math.min(1, p.position() / duration);
        // A 2 px minimum keeps the kept bar visible even for a very short range.
        kept.resizeRelocate(from, cy - 3, Math.max(2, to - from), 6);
        // The played bar is clipped to the trim, so it stays empty while the position is before
        // `trimFrom`.
        played.resizeRelocate(from, cy - 3, Math.max(0, Math.min(at, to) - from), 6);
        head.setCenterX(at);
        head.setCenterY(cy);
        // The 8 px wide handles are shifted by 4 px so they centre on the range ends.
        startHandle.resizeRelocate(from - 4, cy - 11, 8, 22);
        endHandle.resizeRelocate(to - 4, cy - 11, 8, 22);
    }

    private void dragHandle(Region handle, boolean start) {
        handle.setOnMousePressed(e -> {
            VideoPlayer p = player;
            if (p != null) {
                // Pausing while dragging stops the playhead moving under the handle; consuming
                // keeps the timeline from seeking.
                p.pause();
            }
            e.consume();
        });
        handle.setOnMouseDragged(e -> {
            VideoPlayer p = player;
            if (p == null) {
                return;
            }
            // The pointer is converted to timeline coordinates because `at` measures against the
            // timeline's width.
            double x = handle.localToParent(e.getX(), e.getY()).getX();
            double t = at(x);
            if (start) {
                // The range is kept at least 0.5 s long. Example: with an end of 10, dragging the
                // start to 9.8 stops it at 9.5; the end is likewise held between start + 0.5 and
                // the duration.
                trimFrom = Math.max(0, Math.min(trimTo() - 0.5, t));
            } else {
                trimTo = Math.min(p.duration(), Math.max(trimFrom + 0.5, t));
            }
            showTip(x, (start ? "Start " : "End ") + clock(start ? trimFrom : trimTo())
                    + "  ·  " + clock(trimTo() - trimFrom));
            layoutTimeline();
            e.consume();
        });
        handle.setOnMouseReleased(e -> {
            VideoPlayer p = player;
            if (p != null) {
                // The player only learns the new range on release, not while dragging.
                p.setRange(trimFrom, trimTo());
                // A moved start jumps to the new start. A moved end jumps one second before it,
                // but not before the start, so the cut point can be heard.
                p.seek(start ? trimFrom : Math.max(trimFrom, trimTo() - 1));
            }
            tip.setVisible(false);
            onTrimChanged.run();
            e.consume();
        });
    }

    private void showTip(double x, String text) {
        tip.setText(text);
        tip.setVisible(true);
        tip.autosize();
        // The tip is centred on x, clamped inside the timeline's width and placed 18 px above it.
        tip.relocate(Math.max(0, Math.min(timeline.getWidth() - tip.getWidth(), x - tip.getWidth() / 2)), -18);
    }

    private double at(double x) {
        VideoPlayer p = player;
        // The minimum width of 1 avoids dividing by zero before layout. Example: width 400, x 100,
        // duration 20 gives 5 s; x outside the bar clamps to 0 or the duration.
        double w = Math.max(1, timeline.getWidth());
        return p == null ? 0 : Math.max(0, Math.min(1, x / w)) * p.duration();
    }

    private void toggle() {
        VideoPlayer p = player;
        if (p != null) {
            p.toggle();
        }
        // Taking focus after a click lets the Space, arrow and M keys work next.
        requestFocus();
    }

    private void seekBy(double seconds) {
        VideoPlayer p = player;
        if (p != null) {
            p.seek(p.position() + seconds);
        }
    }

    private void setMuted(boolean muted) {
        VideoPlayer p = player;
        if (p != null) {
            p.setMuted(muted);
            updateMute();
        }
    }

    private void updateMute() {
        VideoPlayer p = player;
        // A volume at or below 0.001 counts as off for the icon even when not muted.
        boolean off = p == null || p.muted() || p.volume() <= 0.001f;
        mute.setGraphic(Icons.icon(off ? "volume-off" : "volume", 16, Color.web("#E4E4E8")));
    }

    private static String clock(double seconds) {
        // Example: 125.7 s shows as "2:05" and negatives as "0:00"; minutes don't roll into hours,
        // so 3700 s shows "61:40".
        int s = (int) Math.floor(Math.max(0, seconds));
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Stops the timer and frees the player. Safe to call more than once; a
     * clip that is still opening sees {@code released} and is freed when it
     * arrives.
     */
    public void release() {
        // Setting the flag first means a player still opening is freed when it arrives.
        released = true;
        if (timer != null) {
            timer.stop();
        }
        VideoPlayer p = player;
        // The field is cleared before releasing so the timer and handlers see null rather than a
        // freed player.
        player = null;
        if (p != null) {
            p.release();
        }
    }
}
