/*
 * Shows a Doctor diagnosis as a header (a ring, a headline, a subline and buttons) above a column
 * of issue cards, and runs the repairs the user picks. create builds the layout in a "Checking..."
 * state and then shows a diagnosis it is given, or scans for one on a virtual thread through the
 * diagnose supplier. show repaints the ring, the texts, the Fix all button and the cards. run
 * hands the chosen fixes to Doctor.apply off the FX thread and sends progress back with
 * Platform.runLater. When it finishes, it folds the worked cards away and shows the diagnosis that
 * results. The busy flag is shared by refresh and run, and while a repair runs it blocks both a
 * rescan and a second repair. section wraps the PROFILE mode in a scroller that polls the
 * profile's folders and rescans when they change.
 */
package net.bravovan.launcher.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.doctor.Diagnosis;
import net.bravovan.launcher.doctor.Doctor;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;

/**
 * The Doctor's findings, as cards. One class that renders the same report
 * per {@link Mode}: as the "Problems" section of the profile settings,
 * embedded in the crash screen, and as the pre-launch check. It keeps the
 * diagnosis it was shown.
 */
public final class DoctorPanel {

    /** The surfaces the report is shown on. */
    public enum Mode { PROFILE, CRASH, PRELAUNCH }

    /**
     * Callbacks to the embedder. All of them run on the FX thread: shown from show, report from
     * the banner's button, and fixed after the fold animation.
     */
    public interface Host {
        /** A repair ran. {@code all} when it was the "Fix all" path. */
        void fixed(boolean all);
        /** The user wants to report a culprit they can't fix. */
        void report(Diagnosis diagnosis);
        /** A fresh report has been put on screen. Optional. */
        default void shown(Diagnosis diagnosis) {}
    }

    private final Instance instance;
    private final Mode mode;
    private final Host host;
    /**
     * The scan that refresh runs; section passes Doctor.check for the instance.
     */
    private final Supplier<Diagnosis> diagnose;

    /**
     * Holds the header and then the cards; run puts its progress box at index 1, between the two.
     */
    private final VBox root = new VBox(14);
    private final VBox cards = new VBox(10);
    /**
     * Kept at 56 by 56 and refilled as a whole with setAll, first by showChecking and then by
     * paintRing.
     */
    private final StackPane ring = new StackPane();
    private final Label headline = new Label();
    private final Label subline = new Label();
    /**
     * Sits in headerButtons unless takeFixAllButton has detached it; show still sets its text and
     * visibility wherever it ends up.
     */
    private final Button fixAll = new Button();
    private final HBox headerButtons = new HBox(8);

    /**
     * The last diagnosis passed to show, and null until the first one arrives. fixAll and run read
     * it, and show compares it with the next one to decide whether to animate.
     */
    private Diagnosis current;
    /**
     * True only while a repair from run is in flight. refresh and run both return at once while it
     * is set.
     */
    private boolean busy;

    private DoctorPanel(Instance instance, Mode mode, Supplier<Diagnosis> diagnose, Host host) {
        this.instance = instance;
        this.mode = mode;
        this.diagnose = diagnose;
        this.host = host;
    }

    /** Builds the panel and kicks off a background scan. */
    public static DoctorPanel create(Instance instance, Mode mode,
                                     Supplier<Diagnosis> diagnose, Host host) {
        // layout leaves the checking spinner up; the result of the async refresh replaces it later
        // through show.
        DoctorPanel panel = new DoctorPanel(instance, mode, diagnose, host);
        panel.layout();
        panel.refresh();
        return panel;
    }

    /** Renders a diagnosis the caller already has, without re-scanning. */
    public static DoctorPanel create(Instance instance, Mode mode, Diagnosis ready,
                                     Supplier<Diagnosis> diagnose, Host host) {
        // show runs at once on the calling thread, so the checking state set by layout is replaced
        // before the panel is returned.
        DoctorPanel panel = new DoctorPanel(instance, mode, diagnose, host);
        panel.layout();
        panel.show(ready);
        return panel;
    }

    public Node node() {
        return root;
    }

    /**
     * The "Fix all" button, removed from the panel's header so the embedder
     * can place it elsewhere.
     */
    public Button takeFixAllButton() {
        // Removing a button that is no longer a child does nothing, so a second call hands back
        // the same button.
        headerButtons.getChildren().remove(fixAll);
        return fixAll;
    }

    /**
     * Returns null until the first diagnosis has been shown.
     */
    public Diagnosis diagnosis() {
        return current;
    }

    // --- layout ---

    private void layout() {
        root.getStyleClass().add("doctor");

        headline.getStyleClass().add("doctor-headline");
        subline.getStyleClass().add("doctor-subline");
        subline.setWrapText(true);
        VBox titles = new VBox(3, headline, subline);
        HBox.setHgrow(titles, Priority.ALWAYS);

        fixAll.getStyleClass().addAll("primary-button", "doctor-fix-all");
        fixAll.setGraphic(Icons.icon("zap", 14, Color.WHITE, 2.2));
        fixAll.setOnAction(e -> fixAll());
        headerButtons.setAlignment(Pos.CENTER_RIGHT);

        // Only PROFILE gets "Check again". It sits left of Fix all, which is always added last.
        if (mode == Mode.PROFILE) {
            Button recheck = new Button("Check again");
            recheck.setGraphic(Icons.icon("refresh", 13, Color.web("#E4E4E8"), 2.2));
            recheck.setOnAction(e -> refresh());
            headerButtons.getChildren().add(recheck);
        }
        headerButtons.getChildren().add(fixAll);

        // The min and max sizes pin the ring at 56, which holds the radius-22 arcs and their 4px
        // strokes.
        ring.setMinSize(56, 56);
        ring.setMaxSize(56, 56);
        HBox header = new HBox(16, ring, titles, headerButtons);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("doctor-header");

        root.getChildren().addAll(header, cards);
        // Hides Fix all until a result decides whether there is anything to fix.
        showChecking();
    }

    // --- scanning ---

    /** Runs the scan again, off the FX thread. */
    public void refresh() {
        // Skipped while a repair runs. Two overlapping scans are not blocked, and each result is
        // shown in the order they finish.
        if (busy) return;
        // The supplier runs on a new virtual thread. Its result returns through runLater because
        // show changes scene nodes.
        CompletableFuture.supplyAsync(diagnose, Executors.newVirtualThreadPerTaskExecutor())
                .whenComplete((d, error) -> Platform.runLater(() -> {
                    // A null result, from a supplier that threw or returned null, only changes the
                    // texts. The ring and cards keep what they had, and String.valueOf turns a
                    // null message into the text "null".
                    if (d != null) show(d);
                    else {
                        headline.setText("Couldn't check this profile");
                        subline.setText(error == null ? "" : String.valueOf(error.getMessage()));
                    }
                }));
    }

    private void showChecking() {
        headline.setText("Checking...");
        subline.setText("Mods, resource packs, shaders and settings");
        // A 100-degree open arc starting at the top (90 degrees) that turns a full 360 degrees
        // every 900ms until paintRing replaces the ring's children.
        Arc spinner = new Arc(0, 0, 22, 22, 90, 100);
        spinner.setType(ArcType.OPEN);
        spinner.setFill(null);
        spinner.setStroke(Color.web("#7dbbff"));
        spinner.setStrokeWidth(4);
        spinner.setStrokeLineCap(StrokeLineCap.ROUND);
        Circle track = track();
        ring.getChildren().setAll(track, spinner);
        RotateTransition spin = new RotateTransition(Duration.millis(900), spinner);
        spin.setByAngle(360);
        spin.setCycleCount(Animation.INDEFINITE);
        spin.setInterpolator(Interpolator.LINEAR);
        spin.play();
        // Unmanaged as well as invisible, so the hidden button takes no space in the header.
        fixAll.setVisible(false);
        fixAll.setManaged(false);
    }

    /**
     * The faint 8% white circle drawn under both the spinner and the result arc.
     */
    private static Circle track() {
        Circle track = new Circle(22);
        track.setFill(null);
        track.setStroke(Color.web("#ffffff", 0.08));
        track.setStrokeWidth(4);
        return track;
    }

    /** Renders a diagnosis, animating the cards in when the findings changed. */
    private void show(Diagnosis d) {
        // Keeps the previous diagnosis so sameIssues can decide below whether to animate.
        Diagnosis before = current;
        current = d;
        host.shown(d);

        // TIP issues never count as problems. For example, two tips and one PROBLEM give one
        // serious issue.
        List<Diagnosis.Issue> serious = d.issues().stream()
                .filter(i -> i.severity() != Diagnosis.Severity.TIP).toList();
        long fixable = serious.stream().filter(Diagnosis.Issue::fixable).count();
        // A diagnosis that holds only tips counts as healthy, but any need for a report makes it
        // unhealthy.
        boolean healthy = serious.isEmpty() && !d.needsReport();

        // A failing ring must never stop the cards below from being shown.
        try {
            paintRing(healthy, serious.size());
        } catch (RuntimeException e) {
            LauncherLog.warn("Doctor ring failed", e);
        }

        // The crash headline follows the serious count: 0 gives "We couldn't find the cause", 1
        // gives "Found what crashed it", and 3 gives "Found 3 problems".
        if (mode == Mode.CRASH) {
            headline.setText(serious.isEmpty()
                    ? "We couldn't find the cause"
                    : serious.size() == 1
                    ? "Found what crashed it"
                    : "Found " + serious.size() + " problems");
            subline.setText(d.crashSummary() != null ? d.crashSummary() : "");
        } else if (healthy) {
            headline.setText("No problems found");
            // When healthy, every issue left is a TIP, so the count here is the number of tips; 1
            // gives "1 tip below".
            long tips = d.issues().size();
            subline.setText(tips == 0
                    ? "Everything here fits together."
                    : tips + (tips == 1 ? " tip" : " tips") + " below - nothing that breaks the game.");
        } else {
            // An unhealthy result whose only cause is needsReport reaches this branch with a count
            // of 0, so it reads "0 problems found".
            headline.setText(serious.size() == 1 ? "1 problem found" : serious.size() + " problems found");
            subline.setText(mode == Mode.PRELAUNCH
                    ? "These would stop the game from starting or crash it."
                    : "Fix them here - the game would crash with them.");
        }

        // In PROFILE the label is always "Fix all". Elsewhere it reads "Fix & play" when exactly
        // one serious issue is fixable and "Fix all & play" otherwise. Tips with fixes never count
        // toward it.
        fixAll.setText(mode == Mode.PROFILE
                ? "Fix all"
                : (fixable == 1 ? "Fix & play" : "Fix all & play"));
        fixAll.setVisible(fixable > 0);
        fixAll.setManaged(fixable > 0);
        // Undoes the disable that run sets while a repair is working.
        fixAll.setDisable(false);

        List<Node> nodes = new ArrayList<>();
        // The report banner comes first, then one card per issue in the diagnosis's order, tips
        // included.
        if (d.needsReport()) nodes.add(reportBanner(d));
        for (Diagnosis.Issue issue : d.issues()) nodes.add(card(issue));

        // Animate only when the findings actually changed - a recheck that
        // finds nothing new must not flash every card again.
        cards.getChildren().setAll(nodes);
        // The first show always animates. Only the first ten nodes fade and slide in, each 40ms
        // after the one before, so the tenth starts at 360ms; any later nodes appear at once.
        if (before == null || !sameIssues(before, d)) {
            for (int i = 0; i < nodes.size() && i < 10; i++) {
                Node n = nodes.get(i);
                n.setOpacity(0);
                FadeTransition fade = new FadeTransition(Duration.millis(220), n);
                fade.setToValue(1);
                TranslateTransition slide = new TranslateTransition(Duration.millis(320), n);
                slide.setFromY(10);
                slide.setToY(0);
                slide.setInterpolator(Interpolator.SPLINE(0.16, 1, 0.3, 1));
                ParallelTransition in = new ParallelTransition(fade, slide);
                in.setDelay(Duration.millis(40L * i));
                in.play();
            }
        }
    }

    /**
     * Compares by position only ids, fix counts and needsReport. A change in titles, details or
     * severity alone renders without the animation.
     */
    private static boolean sameIssues(Diagnosis a, Diagnosis b) {
        if (a.issues().size() != b.issues().size() || a.needsReport() != b.needsReport()) return false;
        for (int i = 0; i < a.issues().size(); i++) {
            if (!a.issues().get(i).id().equals(b.issues().get(i).id())
                    || a.issues().get(i).fixes().size() != b.issues().get(i).fixes().size()) return false;
        }
        return true;
    }

    /**
     * The header ring draws itself in. Green full circle for clean, red with
     * the count for problems.
     */
    private void paintRing(boolean healthy, int problems) {
        // Green for a healthy result and red otherwise; paintRing gives the same color to the arc
        // and the check icon.
        Color color = healthy ? Color.web("#7dd3a0") : Color.web("#ff7a7a");

        // Starts at the top with zero length. The timeline grows it to -360 over 650ms, and the
        // negative length draws the circle clockwise.
        Arc arc = new Arc(0, 0, 22, 22, 90, 0);
        arc.setType(ArcType.OPEN);
        arc.setFill(null);
        arc.setStroke(color);
        arc.setStrokeWidth(4);
        arc.setStrokeLineCap(StrokeLineCap.ROUND);

        // The count is clamped to at least 1, so a result that only needs a report shows 1 and not
        // 0.
        Node center = healthy
                ? Icons.icon("check", 22, color, 3)
                : label(String.valueOf(Math.max(problems, 1)), "doctor-ring-count");

        StackPane glow = new StackPane();
        glow.getStyleClass().add(healthy ? "doctor-ring-ok" : "doctor-ring-bad");
        glow.setMaxSize(48, 48);

        // The glow sits beneath the track. setAll also drops the checking spinner.
        ring.getChildren().setAll(glow, track(), arc, center);

        new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(arc.lengthProperty(), 0)),
                new KeyFrame(Duration.millis(650), new KeyValue(arc.lengthProperty(), -360,
                        Interpolator.SPLINE(0.16, 1, 0.3, 1)))
        ).play();

        // The centre grows from 40% to full size after 180ms and overshoots a little through the
        // BACK_OUT curve.
        center.setScaleX(0.4);
        center.setScaleY(0.4);
        ScaleTransition pop = new ScaleTransition(Duration.millis(380), center);
        pop.setToX(1);
        pop.setToY(1);
        pop.setInterpolator(UiMotion.BACK_OUT);
        pop.setDelay(Duration.millis(180));
        pop.play();
    }

    // --- cards ---

    private Node reportBanner(Diagnosis d) {
        Label title = label("We can't fix this one automatically", "doctor-card-title");
        // The wording depends on whether any issue has the id "culprit-velo".
        Label text = label(d.issues().stream().anyMatch(i -> i.id().equals("culprit-velo"))
                        ? "It's a bug in Velo Client. Send the report - it has everything we need to fix it."
                        : "Send us the report and we'll look at it. If you fix it yourself "
                        + "in the meantime, the Doctor remembers what worked.",
                "doctor-card-detail");
        text.setWrapText(true);
        Button send = new Button("Send bug report");
        send.getStyleClass().add("primary-button");
        send.setGraphic(Icons.icon("bug", 14, Color.WHITE, 2.2));
        // Passes the diagnosis this banner was built for, which need not be the current one later.
        send.setOnAction(e -> host.report(d));
        VBox body = new VBox(4, title, text);
        HBox.setHgrow(body, Priority.ALWAYS);
        HBox banner = new HBox(14, Icons.icon("bug", 22, Color.web("#ffb36b"), 2.2), body, send);
        banner.setAlignment(Pos.CENTER_LEFT);
        banner.getStyleClass().addAll("doctor-card", "doctor-report");
        return banner;
    }

    private Node card(Diagnosis.Issue issue) {
        // These style classes are also how fixAll tells tip cards from cards it should fold.
        String sev = switch (issue.severity()) {
            case CRASH -> "doctor-crash";
            case PROBLEM -> "doctor-problem";
            case TIP -> "doctor-tip";
        };

        // Tips get an info icon in blue. CRASH gets a red warning icon and PROBLEM an amber one.
        Node icon = Icons.icon(issue.severity() == Diagnosis.Severity.TIP ? "info" : "warning", 18,
                Color.web(issue.severity() == Diagnosis.Severity.CRASH ? "#ff7a7a"
                        : issue.severity() == Diagnosis.Severity.PROBLEM ? "#f7c04a" : "#7dbbff"), 2.2);

        Label title = label(issue.title(), "doctor-card-title");
        title.setWrapText(true);
        Label detail = label(issue.detail(), "doctor-card-detail");
        detail.setWrapText(true);
        VBox body = new VBox(5, title, detail);

        // One toggle pill per fix. Each pill carries its Fix as user data, so the Fix button can
        // read the choice straight from the group.
        ToggleGroup options = new ToggleGroup();
        if (!issue.fixes().isEmpty()) {
            FlowPane pills = new FlowPane(6, 6);
            for (int i = 0; i < issue.fixes().size(); i++) {
                Diagnosis.Fix fix = issue.fixes().get(i);
                ToggleButton pill = new ToggleButton(fix.label());
                pill.setUserData(fix);
                pill.setToggleGroup(options);
                pill.getStyleClass().setAll("button", "doctor-option");
                if (fix.detail() != null) pill.setTooltip(new Tooltip(fix.detail()));
                // The first fix in the list is preselected and tagged "Recommended", so the list's
                // order is its ranking.
                if (i == 0) {
                    pill.setSelected(true);
                    Label rec = label("Recommended", "doctor-recommended");
                    pill.setGraphic(rec);
                    pill.setContentDisplay(ContentDisplay.RIGHT);
                }
                pills.getChildren().add(pill);
            }
            // A ToggleGroup happily deselects to nothing; always keep one picked.
            options.selectedToggleProperty().addListener((o, was, now) -> {
                // Clicking the selected pill would leave nothing picked. Selecting the old pill
                // again keeps getSelectedToggle non-null for the Fix button's handler.
                if (now == null && was != null) was.setSelected(true);
            });
            body.getChildren().add(pills);
        }

        // Fixes already tried are listed under the pills as plain labels.
        for (Diagnosis.Fix tried : issue.tried()) {
            Label t = label("Tried \"" + tried.label() + "\" - didn't help", "doctor-tried");
            body.getChildren().add(t);
        }
        HBox.setHgrow(body, Priority.ALWAYS);
        // A zero minimum width lets the body shrink and wrap its text instead of widening the
        // card.
        body.setMinWidth(0);

        HBox card = new HBox(12, icon, body);
        card.setAlignment(Pos.TOP_LEFT);
        card.getStyleClass().addAll("doctor-card", sev);

        if (!issue.fixes().isEmpty()) {
            Button fixButton = new Button("Fix");
            fixButton.getStyleClass().add("doctor-fix");
            fixButton.setOnAction(e -> {
                // The cast relies on the listener above keeping exactly one pill selected.
                Diagnosis.Fix fix = (Diagnosis.Fix) options.getSelectedToggle().getUserData();
                fixOne(card, issue, fix);
            });
            // PROFILE puts Fix at the card's right edge; other modes append it to the pill row.
            // The pill row is child 2 of the body because the title and detail come first and the
            // pills are added before the tried labels.
            if (mode == Mode.PROFILE) {
                card.getChildren().add(fixButton);
            } else {
                Node pills = body.getChildren().get(2);
                if (pills instanceof FlowPane f) f.getChildren().add(fixButton);
            }
        }
        return card;
    }

    // --- repairs ---

    private void fixOne(HBox card, Diagnosis.Issue issue, Diagnosis.Fix fix) {
        // A plan of one: only this card shows progress and folds, and the host hears fixed(false).
        run(List.of(new Doctor.Chosen(issue, fix)), List.of(card), false);
    }

    private void fixAll() {
        if (current == null) return;
        // Doctor.planAll chooses the fixes for the whole current diagnosis. An empty plan means
        // nothing runs.
        List<Doctor.Chosen> plan = Doctor.planAll(instance, current);
        if (plan.isEmpty()) return;
        List<HBox> touched = new ArrayList<>();
        // The cards to fold are chosen by style class, not from the plan: every card except tips
        // and the report banner.
        for (Node n : cards.getChildren()) {
            if (n instanceof HBox card && !card.getStyleClass().contains("doctor-tip")
                    && !card.getStyleClass().contains("doctor-report")) touched.add(card);
        }
        run(plan, touched, true);
    }

    private void run(List<Doctor.Chosen> chosen, List<HBox> working, boolean all) {
        // A repair asked for while another runs is dropped, not queued.
        if (busy) return;
        busy = true;
        // Captures the diagnosis that the repair starts from and that Doctor.apply receives.
        Diagnosis diagnosis = current;
        fixAll.setDisable(true);

        ProgressBar bar = new ProgressBar(0);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.getStyleClass().add("doctor-progress");
        Label step = label("Fixing...", "doctor-subline");
        VBox progress = new VBox(6, step, bar);
        // Index 1 puts the progress box between the header and the cards.
        root.getChildren().add(1, progress);
        for (HBox card : working) {
            card.getStyleClass().add("doctor-working");
            card.setDisable(true);
        }

        // Doctor.apply reports steps as text and a fraction, and each update moves to the FX
        // thread before the label and bar change.
        CompletableFuture
                .supplyAsync(() -> Doctor.apply(instance, diagnosis, chosen,
                        (text, fraction) -> Platform.runLater(() -> {
                            step.setText(text);
                            bar.setProgress(fraction);
                        })), Executors.newVirtualThreadPerTaskExecutor())
                .whenComplete((outcome, error) -> Platform.runLater(() -> {
                    busy = false;
                    root.getChildren().remove(progress);
                    // A null outcome means apply threw. The cards and Fix all are enabled again
                    // and a red toast shows, but there is no rescan.
                    if (outcome == null) {
                        for (HBox finished : working) {
                            finished.getStyleClass().remove("doctor-working");
                            finished.setDisable(false);
                        }
                        fixAll.setDisable(false);
                        Toasts.show(root, "warning", "#ff9a9a", "Fixing failed: "
                                + (error == null ? "unknown error" : error.getMessage()));
                        return;
                    }
                    if (!outcome.failures().isEmpty()) {
                        // Partial failures are joined with a middle dot into one amber toast, and
                        // the successful part still folds.
                        Toasts.show(root, "warning", "#f7c04a", String.join(" \u00b7 ", outcome.failures()));
                    }
                    List<Animation> folds = new ArrayList<>();
                    for (HBox c : working) folds.add(fold(c));
                    // Every worked card folds at the same time.
                    ParallelTransition folding = new ParallelTransition(folds.toArray(new Animation[0]));
                    folding.setOnFinished(e -> {
                        // CRASH keeps its report and leaves the folded cards collapsed. The other
                        // modes render the diagnosis that apply returned.
                        if (mode != Mode.CRASH) show(outcome.after());
                        // Only tell the host when a fix was actually applied.
                        if (!outcome.applied().isEmpty()) host.fixed(all);
                    });
                    folding.play();
                }));
    }

    /** Ticks a finished card and folds it away so the rest move up. */
    private static Animation fold(HBox card) {
        StackPane tick = new StackPane(Icons.icon("check", 18, Color.web("#7dd3a0"), 3));
        tick.getStyleClass().add("doctor-tick");
        card.getChildren().add(tick);
        tick.setScaleX(0);
        tick.setScaleY(0);
        ScaleTransition pop = new ScaleTransition(Duration.millis(260), tick);
        pop.setToX(1);
        pop.setToY(1);
        pop.setInterpolator(UiMotion.BACK_OUT);

        // The height is measured before the collapse begins. A NEGATIVE_INFINITY minimum is
        // JavaFX's use-preferred-size value, so the minimum follows the shrinking preferred
        // height.
        double height = card.getHeight();
        card.setMinHeight(Double.NEGATIVE_INFINITY);
        // The card holds still for 280ms while the 260ms tick pops in, then eases to zero height
        // and zero opacity over the next 280ms.
        Timeline collapse = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(card.prefHeightProperty(), height),
                        new KeyValue(card.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(280),
                        new KeyValue(card.prefHeightProperty(), height),
                        new KeyValue(card.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(560),
                        new KeyValue(card.prefHeightProperty(), 0, Interpolator.EASE_IN),
                        new KeyValue(card.opacityProperty(), 0, Interpolator.EASE_IN)));
        return new ParallelTransition(pop, collapse);
    }

    private static Label label(String text, String style) {
        Label l = new Label(text);
        l.getStyleClass().add(style);
        return l;
    }

    // --- embedding ----------------------------------------------------------

    /**
     * The PROFILE report as a settings section: its own scroller, and it
     * rescans on its own when the profile's mods, resource packs, shader packs
     * or options.txt change underneath, while the section is in a scene.
     */
    public static Node section(Instance instance, Host host) {
        // The section always scans with Doctor.check for this instance.
        DoctorPanel panel = create(instance, Mode.PROFILE, () -> Doctor.check(instance), host);
        ScrollPane scroll = new ScrollPane(panel.node());
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("scroll-pane");
        panel.root.setPadding(new Insets(14, 6, 18, 4));

        // A one-element array, so the timer lambda can replace the stamp.
        long[] stamp = {folderStamp(instance)};
        // Checks every 1.2s. The stamp is updated before refresh, so a change that arrives during
        // a repair, when refresh is skipped, does not set it off again.
        Timeline watch = new Timeline(new KeyFrame(Duration.millis(1200), e -> {
            long now = folderStamp(instance);
            if (now != stamp[0]) {
                stamp[0] = now;
                panel.refresh();
            }
        }));
        watch.setCycleCount(Animation.INDEFINITE);
        // Polling runs only while the section is attached to a scene and stops when it is removed.
        scroll.sceneProperty().addListener((o, was, scene) -> {
            if (scene == null) watch.stop();
            else watch.play();
        });
        return scroll;
    }

    /** changes whenever a mod, pack or the options file does - cheap enough to poll. */
    static long folderStamp(Instance instance) {
        // A rolling hash, starting at 17 and multiplying by 31, over each entry's name and
        // modified time in the three folders, then options.txt's modified time. Long arithmetic
        // wraps on overflow, so only equality between stamps matters.
        long h = 17;
        for (Path dir : new Path[] {
                InstancePaths.modsDir(instance.id()),
                InstancePaths.resourcePacksDir(instance.id()),
                InstancePaths.shaderPacksDir(instance.id())}) {
            // try-with-resources closes the directory stream. A missing or unreadable folder
            // throws, and the catch skips it.
            try (var files = Files.list(dir)) {
                // Only direct entries count; changes deeper inside a subfolder that leave the
                // entry's own time alone are not seen.
                for (Path p : files.toList()) {
                    h = h * 31 + p.getFileName().hashCode();
                    h = h * 31 + Files.getLastModifiedTime(p).toMillis();
                }
            } catch (Exception ignored) {
                // a folder that can't be listed just adds nothing to the stamp
            }
        }
        // options.txt sits in the instance's game directory, not in any of the three pack folders.
        Path options = InstancePaths.gameDir(instance.id()).resolve("options.txt");
        try {
            h = h * 31 + Files.getLastModifiedTime(options).toMillis();
        } catch (Exception ignored) {
            // no options file yet - nothing to add
        }
        return h;
    }
}
