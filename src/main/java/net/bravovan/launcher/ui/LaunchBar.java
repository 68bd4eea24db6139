package net.bravovan.launcher.ui;

import java.util.Locale;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import net.bravovan.launcher.ui.glass.FlowCard;

/**
 * The persistent bar: active-profile switcher on the left (click to choose which profile
 * Play launches) and the Play action on the right, which swaps to a progress card during
 * launch. Play collapses into a split button when a profile can play into servers -
 * the main half launches the profile as-is, the chevron opens the "Play into" menu.
 */
public final class LaunchBar extends HBox {

    /** The current play target, as shown in the switcher and on the main Play button. */
    public record Target(Node icon, String name, String meta, String playLabel, boolean canPlayMenu) {}

    /** Actions the bar delegates to its owner. */
    public interface Host {
        void openProfileSwitcher(Node anchor);
        void openProfileOptions();
        void play(Button button, ProgressBar progress, Label status);
        void openPlayMenu(Node anchor);
        /** Stops the running game and launches it again. */
        default void relaunch() {}
    }

    private final StackPane iconBox = new StackPane();
    private final Label name = new Label();
    private final Label meta = new Label();

    private final Label social = new Label();
    private final Label modsLine = new Label();
    private final HBox socialBox = new HBox(10);
    private final Label statusText = new Label();
    private final Button play = new Button();
    private final Button chevron = new Button();
    private final HBox playSplit;

    /** Play area that swaps the button for the progress card during launch. */
    private final StackPane playArea;
    private final StackPane progressView;
    private final Region progressFill = new Region();
    private final Label progressLabel = new Label();
    private final ProgressBar progress = new ProgressBar(0);
    private final Label status = new Label();
    private final HBox runningBox = new HBox(10);
    private final Label runningText = new Label();
    private final Button stopButton = new Button("Stop");
    private final Button relaunchButton = new Button("Relaunch");
    /** Status line, hidden while empty. */
    private final HBox statusBox;
    private Button switcherButton;
    private Button optionsButton;
    private final Label playTitle = new Label();
    private final Label playSub = new Label();
    private boolean homeMode;
    private Timeline runningTimer;
    private long runningSince;
    private Runnable stopAction;
    private Runnable killAction;
    /** True once Stop was requested and a kill action exists: the button now force-kills. */
    private boolean killMode;

    public LaunchBar(Host host) {
        getStyleClass().add("launchbar");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(16);

        // Active profile switcher: icon, name/players meta, chevron.
        iconBox.setMinSize(44, 44);
        iconBox.setMaxSize(44, 44);
        // The 44x44 clip with 20px arcs rounds the corners of whatever icon is placed in the box.
        Rectangle clip = new Rectangle(44, 44);
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        iconBox.setClip(clip);
        name.getStyleClass().add("profile-switcher-name");
        meta.getStyleClass().add("profile-switcher-meta");
        // Keep the labels at their preferred width so they are never squeezed.
        name.setMinWidth(Region.USE_PREF_SIZE);
        meta.setMinWidth(Region.USE_PREF_SIZE);
        VBox switcherText = new VBox(3, name, meta);
        switcherText.setAlignment(Pos.CENTER_LEFT);
        HBox switcherContent = new HBox(12, iconBox, switcherText,
                Icons.icon("chevrons-updown", 16, Color.web("#8A8A95")));
        switcherContent.setAlignment(Pos.CENTER_LEFT);

        // The whole card is the click target: no separate arrow button.
        Button switcher = new Button();
        switcher.setGraphic(switcherContent);
        switcher.getStyleClass().setAll("button", "profile-switcher");
        switcher.setTooltip(new Tooltip("Switch profile"));
        switcher.setOnAction(e -> host.openProfileSwitcher(switcher));
        switcher.setMinWidth(Region.USE_PREF_SIZE);
        this.switcherButton = switcher;

        Region divider = new Region();
        divider.getStyleClass().add("hairline-v");
        // Fixed 30px hairline height.
        divider.setMinHeight(30);
        divider.setMaxHeight(30);

        // Compact social line: optional overlapping head stack plus text.
        social.getStyleClass().add("t-body");
        social.setStyle("-fx-font-size: 13px;");
        socialBox.setAlignment(Pos.CENTER_LEFT);
        socialBox.getChildren().add(social);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Status line with a dot, shown only while it has text.
        Region dot = new Region();
        dot.getStyleClass().add("status-square");
        statusText.getStyleClass().add("t-muted");
        statusText.setMinWidth(Region.USE_PREF_SIZE);
        statusBox = new HBox(8, dot, statusText);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        // Binding managed to visible means an empty status takes no space in the bar, rather than
        // leaving a gap.
        statusBox.visibleProperty().bind(statusText.textProperty().isNotEmpty());
        statusBox.managedProperty().bind(statusBox.visibleProperty());

        // Running indicator with a stop button, shown while any game runs.
        Region runDot = new Region();
        runDot.getStyleClass().add("status-square");
        runningText.getStyleClass().add("t-strong");
        stopButton.getStyleClass().setAll("button", "button-sm", "danger-button");
        // The first press runs the stop action and, if a kill action exists, switches into kill
        // mode. The next press then force-kills. With no stop action, pressing does nothing and
        // the button stays on Stop.
        stopButton.setOnAction(e -> {
            if (killMode) {
                if (killAction != null) killAction.run();
                return;
            }
            if (stopAction == null) return;
            stopAction.run();
            showKill();
        });
        runningBox.getStyleClass().add("running-box");
        runningBox.setAlignment(Pos.CENTER_LEFT);

        // Relaunch: close the running game, then launch again.
        relaunchButton.getStyleClass().setAll("button", "button-sm", "ghost-button");
        relaunchButton.setGraphic(Icons.icon("refresh", 13, Color.web("#E4E4E8")));
        relaunchButton.setMinWidth(Region.USE_PREF_SIZE);
        relaunchButton.setTooltip(new Tooltip("Close the game properly and start it again - "
                + "after changing mods or settings"));
        relaunchButton.setOnAction(e -> host.relaunch());
        // Pin the buttons and the running label at their preferred width so a
        // squeeze can't shrink them.
        stopButton.setMinWidth(Region.USE_PREF_SIZE);
        runningText.setMinWidth(Region.USE_PREF_SIZE);
        runningBox.getChildren().addAll(runDot, runningText, relaunchButton, stopButton);
        runningBox.setVisible(false);
        runningBox.setManaged(false);

        // Launch-options button: opens mods, resource packs, worlds, settings.
        // Carries a summary line of what the profile loads.
        StackPane optionsIcon = new StackPane(Icons.icon("box", 17, Color.web("#F4EFEE")));
        optionsIcon.getStyleClass().add("launch-mods-icon");
        Label optionsTitle = new Label("Mods & packs");
        optionsTitle.getStyleClass().add("launch-mods-title");
        modsLine.getStyleClass().add("launch-mods-line");
        VBox optionsText = new VBox(4, optionsTitle, modsLine);
        optionsText.setAlignment(Pos.CENTER_LEFT);
        HBox optionsContent = new HBox(12, optionsIcon, optionsText,
                Icons.icon("chevron-right", 14, Color.web("#8A8486"), 2.2));
        optionsContent.setAlignment(Pos.CENTER_LEFT);
        // Card composition like the profile switcher.
        Button options = new Button();
        options.setGraphic(optionsContent);
        options.getStyleClass().setAll("button", "launch-mods");
        options.setMinWidth(Region.USE_PREF_SIZE);
        options.setTooltip(new Tooltip("This profile's mods, resource packs, worlds and settings"));
        options.setOnAction(e -> host.openProfileOptions());
        this.optionsButton = options;

        // Play split button: main action + "Play into" chevron.
        play.getStyleClass().setAll("button", "play-button");
        play.setGraphic(Icons.icon("play", 16, Color.WHITE));
        play.setGraphicTextGap(12);
        // At least 148px wide, otherwise following the label's preferred width.
        play.minWidthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.max(148, play.prefWidth(-1)), play.textProperty(), play.fontProperty()));
        play.setOnAction(e -> host.play(play, progress, status));
        chevron.getStyleClass().setAll("button", "play-chevron");
        chevron.setGraphic(Icons.icon("chevron-up", 15, Color.WHITE, 2.4));
        chevron.setTooltip(new Tooltip("Play into a server directly"));
        chevron.setOnAction(e -> host.openPlayMenu(chevron));
        playSplit = new HBox(play, chevron);
        playSplit.setAlignment(Pos.CENTER);

        // Launch progress: a filling bar over the track, clipped to a rounded
        // pill, with the label on top.
        Region track = new Region();
        track.getStyleClass().add("play-progress-track");
        progressFill.getStyleClass().add("play-progress-fill");
        progressFill.setMaxWidth(0);
        StackPane.setAlignment(progressFill, Pos.CENTER_LEFT);
        progressLabel.getStyleClass().add("play-progress-label");
        status.getStyleClass().add("play-progress-sub");
        status.setMaxWidth(230);
        // Centered label block: phase + live detail.
        VBox progressText = new VBox(1, progressLabel, status);
        progressText.setAlignment(Pos.CENTER);
        progressView = new StackPane(track, progressFill, progressText);
        // homeCard() raises this for the taller Home bar.
        progressView.setMinHeight(50);
        Rectangle progressClip = new Rectangle();
        progressClip.setArcWidth(24);
        progressClip.setArcHeight(24);
        progressClip.widthProperty().bind(progressView.widthProperty());
        progressClip.heightProperty().bind(progressView.heightProperty());
        progressView.setClip(progressClip);
        progressView.setVisible(false);
        // Fill width = container width × progress fraction.
        progressFill.maxWidthProperty().bind(
                progressView.widthProperty().multiply(progress.progressProperty()));
        // The preferred width follows the max so the StackPane sizes the fill to the fraction,
        // rather than to the Region's own preferred width.
        progressFill.prefWidthProperty().bind(progressFill.maxWidthProperty());
        progressLabel.setText("PREPARING");
        // Hidden until a launch shows it, so that setVisible(true) swaps the card in.
        progress.setVisible(false);
        // The progress bar's visibility drives the swap: visible -> card active.
        progress.visibleProperty().addListener((obs, was, now) -> {
            progressView.setVisible(now);
            playSplit.setVisible(!now);
        });

        // The progress card swaps content in place within the play area.
        playArea = new StackPane(playSplit, progressView);
        playArea.setMinWidth(192);
        divider.visibleProperty().bind(social.textProperty().isNotEmpty());
        divider.managedProperty().bind(divider.visibleProperty());
        socialBox.visibleProperty().bind(social.textProperty().isNotEmpty());
        socialBox.managedProperty().bind(socialBox.visibleProperty());
        // Order matters: the spacer pushes the status, running box, options and play area to the
        // right edge.
        getChildren().addAll(switcher, divider, socialBox, spacer, statusBox, runningBox, options, playArea);
    }

    public Button playButton() { return play; }

    public ProgressBar progress() { return progress; }

    public Label statusLabel() { return status; }

    /** Margin around the play area. */
    public void setPlayInsets(Insets insets) {
        HBox.setMargin(playArea, insets);
    }

    /** Sets the play sub line, hidden while empty. */
    public void setPlaySub(String text) {
        playSub.setText(text == null ? "" : text);
        playSub.setVisible(text != null && !text.isEmpty());
        playSub.setManaged(playSub.isVisible());
    }

    /**
     * Home view: moves the switcher, the options button and the play area out
     * of the bar into a flow card - profile row above, Play below. Later calls
     * rebuild the card around the same nodes.
     */
    public VBox homeCard(Node below) {
        // The first call reparents the nodes and restyles them for Home. After that, homeMode
        // stays true and only the card is rebuilt.
        if (homeMode) return rebuildHomeCard(below);
        homeMode = true;
        // The three nodes are taken out of the bar so that each lives only in the home card.
        getChildren().removeAll(switcherButton, optionsButton, playArea);
        switcherButton.getStyleClass().setAll("button", "home-switcher");
        optionsButton.getStyleClass().setAll("button", "home-mods");
        switcherButton.setMaxWidth(Double.MAX_VALUE);
        switcherButton.setMaxHeight(Double.MAX_VALUE);
        // In the card a long profile name is cut short rather than widen the card past the window.
        name.setMinWidth(0);
        switcherButton.setMinWidth(Region.USE_COMPUTED_SIZE);
        optionsButton.setMaxHeight(Double.MAX_VALUE);
        HBox.setHgrow(switcherButton, Priority.ALWAYS);
        HBox profileRow = new HBox(switcherButton, optionsButton);
        profileRow.getStyleClass().add("home-profile-row");
        profileRow.setFillHeight(true);
        playTitle.getStyleClass().add("home-play-title");
        // Play icon + label composed as one; no split chevron on the home view.
        HBox playContent = new HBox(12, Icons.icon("play", 24, Color.WHITE), playTitle);
        playContent.setAlignment(Pos.CENTER);
        play.setGraphic(playContent);
        // The label now lives in playTitle inside the graphic. setTarget() keeps the button text
        // null while in home mode.
        play.setText(null);
        // The binding must be removed first, because JavaFX refuses to set a value on a bound
        // property.
        play.minWidthProperty().unbind();
        play.setMinWidth(0);
        play.setMaxWidth(Double.MAX_VALUE);
        play.getStyleClass().setAll("button", "home-play");
        // This drops the chevron from the split, so Home never offers the "Play into" half.
        playSplit.getChildren().setAll(play);
        HBox.setHgrow(play, Priority.ALWAYS);
        playSplit.setMaxWidth(Double.MAX_VALUE);
        playArea.setMinWidth(0);
        playArea.setMaxWidth(Double.MAX_VALUE);
        // The progress card keeps the home play button's height.
        progressView.setMinHeight(76);

        return flow(profileRow, below);
    }

    private VBox flow(HBox profileRow, Node below) {
        FlowCard card = new FlowCard(below, profileRow, playArea);
        VBox holder = new VBox(card);
        holder.getStyleClass().add("home-play-card");
        return holder;
    }

    /**
     * Only Pane parents are detached here. The nodes are then placed into a new row and card, and
     * the styling set by homeCard() is kept.
     */
    private VBox rebuildHomeCard(Node below) {
        // Detach the bar nodes from their current parents.
        if (switcherButton.getParent() instanceof Pane p) {
            p.getChildren().remove(switcherButton);
        }
        if (optionsButton.getParent() instanceof Pane p) {
            p.getChildren().remove(optionsButton);
        }
        if (playArea.getParent() instanceof Pane p) {
            p.getChildren().remove(playArea);
        }
        HBox profileRow2 = new HBox(switcherButton, optionsButton);
        profileRow2.getStyleClass().add("home-profile-row");
        return flow(profileRow2, below);
    }

    /** True while the progress card replaces the play button. */
    public BooleanProperty preparingProperty() { return progressView.visibleProperty(); }

    public void setTarget(Target t) {
        // A null icon is replaced by an empty Region, so the previous profile's icon never
        // lingers.
        iconBox.getChildren().setAll(t.icon() == null ? new Region() : t.icon());
        name.setText(t.name());
        meta.setText(t.meta());
        if (homeMode) {
            // Home shows the play label capitalized in the big title.
            String v = t.playLabel().toLowerCase(Locale.ROOT);
            playTitle.setText(v.isEmpty() ? "" : Character.toUpperCase(v.charAt(0)) + v.substring(1));
            play.setText(null);
        } else {
            play.setText(t.playLabel());
        }
        // The chevron appears only when the target supports the play menu and the bar is not in
        // home mode.
        boolean split = t.canPlayMenu() && !homeMode;
        chevron.setVisible(split);
        chevron.setManaged(split);
        // Removing the class before the conditional add ensures at most one copy of
        // "play-button-solo" ever exists.
        play.getStyleClass().remove("play-button-solo");
        if (!split) play.getStyleClass().add("play-button-solo");
    }

    /** Social line: optional overlapping head stack + text. */
    public void setSocialLine(String text, Node... heads) {
        // Clearing first stops heads from earlier calls from piling up. The text label is re-added
        // last so it always follows the heads.
        socialBox.getChildren().setAll();
        if (heads.length > 0) {
            // The negative spacing overlaps neighbouring heads by 6px.
            HBox stack = new HBox(-6);
            stack.getChildren().addAll(heads);
            stack.setAlignment(Pos.CENTER_LEFT);
            // Cap the stack and the heads at their preferred height.
            stack.setMaxHeight(Region.USE_PREF_SIZE);
            for (Node head : heads) {
                if (head instanceof Region r) r.setMaxHeight(Region.USE_PREF_SIZE);
            }
            socialBox.getChildren().add(stack);
        }
        social.setText(text == null ? "" : text);
        socialBox.getChildren().add(social);
    }

    /** Mods & packs button summary line, hidden while empty. */
    public void setModsLine(String text) {
        modsLine.setText(text == null ? "" : text);
        modsLine.setVisible(text != null && !text.isEmpty());
        modsLine.setManaged(modsLine.isVisible());
    }

    public void setStatus(String text) {
        statusText.setText(text);
    }

    /** Disables the Relaunch and Stop buttons while the running game is restarting. */
    public void setRelaunching(boolean on) {
        relaunchButton.setDisable(on);
        stopButton.setDisable(on);
        relaunchButton.setText(on ? "Closing..." : "Relaunch");
    }

    private void showKill() {
        // Kill mode is entered only when a kill action exists. Otherwise the button keeps offering
        // Stop.
        killMode = killAction != null;
        if (killMode) {
            stopButton.setText("Kill");
            stopButton.setTooltip(new Tooltip("Still running after Stop? End the game "
                    + "process right away (unsaved progress is lost)."));
        }
    }

    /** Shows the running indicator since {@code since} (or hides it when null). */
    public void setRunning(Long since, Runnable stop) {
        setRunning(since, stop, null, false);
    }

    /** Shows the running indicator; for a {@code stopped} game the button offers the kill. */
    public void setRunning(Long since, Runnable stop, Runnable kill, boolean stopped) {
        // Every call first resets the button to its plain Stop state. Only then does `stopped`
        // switch it to Kill.
        this.stopAction = stop;
        this.killAction = kill;
        this.killMode = false;
        stopButton.setText("Stop");
        stopButton.setTooltip(null);
        if (stopped) showKill();
        // A new running state also ends any "Closing..." relaunch state.
        setRelaunching(false);
        boolean on = since != null;
        runningBox.setVisible(on);
        runningBox.setManaged(on);
        // The old timer is stopped before deciding anything else, so at most one timer ticks.
        // Hiding the indicator also stops the clock.
        if (runningTimer != null) runningTimer.stop();
        if (!on) return;
        this.runningSince = since;
        Runnable tick = () -> {
            // The value is clamped to zero so a start time in the future never shows a negative
            // duration. For example, 125 s shows "Running  02:05" and 3725 s shows "Running
            // 1:02:05". Hours appear only from 3600 s onward.
            long s = Math.max(0, (System.currentTimeMillis() - runningSince) / 1000);
            runningText.setText("Running  "
                + (s >= 3600 ? (s / 3600) + ":" : "")
                + String.format("%02d:%02d", (s % 3600) / 60, s % 60));
        };
        // Running the tick once immediately fills in the text without waiting a second for the
        // first frame.
        tick.run();
        runningTimer = new Timeline(new KeyFrame(Duration.seconds(1), e -> tick.run()));
        runningTimer.setCycleCount(Timeline.INDEFINITE);
        runningTimer.play();
    }
}
