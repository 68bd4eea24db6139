/*
 * Builds a single JavaFX window for testers. A left navigation column switches the centre
 * StackPane between six pages. Each page is built afresh on every switch and filled in by a
 * background CompletableFuture that calls TesterApi and hands its JSON back to the FX thread
 * through Platform.runLater. The stage, the content pane and the navigation buttons are static and
 * shared, so open() creates at most one window and every page is placed into the same content
 * node. The test plan merges earlier answers from the server with an optional local preview file,
 * records works and skip as feedback events, and turns broken into a pre-filled report. Reports
 * gather text, attachments and the redacted tails of three logs before uploading, and the
 * owner-only results page is revealed once TesterApi.me() says so.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.QuickLaunchStore;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.UpdateService;
import net.bravovan.launcher.social.TesterApi;

/**
 * The tester window: test plan, bug/idea reports, the tester's own reports,
 * known issues, logs and (for the owner) results.
 *
 * Every page change, submission and button is written to the launcher log, so
 * a developer can see what a tester did before a problem lands as a report.
 */
public final class TesterWindow {

    /**
     * Formats report and comment times as day.month. hour:minute in the machine's own time zone.
     * The pattern has no year, so a time from another year reads the same as one from this year.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm").withZone(ZoneId.systemDefault());
    /** How much of a log file is exported/attached - the END, that is where a problem lives. */
    private static final long LOG_TAIL = 1_500_000L;

    /** The single tester window; opening it again just shows it. */
    private static Stage stage;
    /**
     * Inline theme style from the launcher, kept so the report dialog can give its own root the
     * same look. It is an empty string when open() was given null.
     */
    private static String themeStyle = "";
    /**
     * The one centre pane every page is swapped into. Because show() replaces its only child, a
     * page that finishes loading late still writes into its own detached VBox, not into the page
     * now on screen.
     */
    private static final StackPane content = new StackPane();
    /**
     * Filled by navButton() while nav() builds the column. show() and the owner check walk this
     * list and find a button by the page key stored in its user data.
     */
    private static final List<Button> navButtons = new ArrayList<>();
    /** Set from TesterApi.me(): only the owner sees the results page. */
    private static boolean owner;
    /** Logs refresh timer; stopped on every page change and when the window closes. */
    private static Timeline logTimer;

    /** Ids of test items the tester expanded by clicking them. */
    private static final java.util.Set<String> EXPANDED = new java.util.HashSet<>();
    /** The file types accepted as report attachments. */
    private static final java.util.Set<String> ATTACHABLE = java.util.Set.of("png", "jpg", "jpeg", "gif",
            "webp", "bmp", "mp4", "webm", "mov", "mkv", "txt", "log", "json", "zip", "csv", "md",
            "toml", "cfg", "properties");

    /**
     * Static members only; the class is never instantiated.
     */
    private TesterWindow() {}

    /**
     * Shows the single tester window, creating it on the first call; later calls only show it
     * again. style is the launcher's inline theme style.
     */
    public static void open(Stage launcher, String style) {
        // Stored before the early return, so a later call updates the style used by new report
        // dialogs even when the window already exists.
        themeStyle = style == null ? "" : style;
        // One window only: opening it again brings it forward.
        if (stage != null) { stage.show(); return; }

        // stage is never set back to null, so a closed window is kept and shown again by the next
        // open() or toFront().
        stage = new Stage();
        stage.setTitle("Velo Client Tester - Testing");
        // Copying the launcher's icons is best effort: a runtime failure leaves the window with
        // the default icon.
        try { stage.getIcons().addAll(launcher.getIcons()); } catch (RuntimeException ignored) {}

        BorderPane root = new BorderPane();
        root.setStyle(themeStyle);
        root.getStyleClass().add("tw-root");
        // nav() also fills navButtons, which show() relies on further down.
        root.setLeft(nav());
        content.setPadding(new Insets(22, 26, 22, 26));
        root.setCenter(content);

        // 1120 by 800 is the starting size; the minimums set below keep the window at 860 by 600
        // or larger.
        Scene scene = new Scene(root, 1120, 800);
        scene.getStylesheets().add(
                TesterWindow.class.getResource("/net/bravovan/launcher/launcher.css").toExternalForm());
        stage.setScene(scene);
        stage.setMinWidth(860);
        stage.setMinHeight(600);
        // Opens next to the launcher, never at negative coordinates.
        if (launcher.getX() > 40) {
            // Example: a launcher at (100, 50) places this window at (40, 90). A launcher at x 40
            // or less leaves placement to the platform.
            stage.setX(Math.max(0, launcher.getX() - 60));
            stage.setY(Math.max(0, launcher.getY() + 40));
        }
        // Closing the window also stops the log refresh timer, the same as leaving the Logs page
        // does.
        stage.setOnHidden(e -> stopLogs());
        stage.show();
        // Brings the launcher back in front after the new window has been shown.
        launcher.toFront();

        LauncherLog.info("[tester] Tester window opened");
        // -Dvelo.tourTesterPage jumps straight to a page.
        String tourPage = System.getProperty("velo.tourTesterPage");
        // A key from the property that matches no page falls through to show()'s default and opens
        // the plan.
        show(tourPage != null ? tourPage : "plan");
        // -Dvelo.tourTesterShot saves a snapshot of the window once nodes have laid out.
        String tourShot = System.getProperty("velo.tourTesterShot");
        if (tourShot != null) {
            // The 900 ms pause gives the first page time to lay out before the snapshot is taken;
            // a failed write is only logged.
            javafx.animation.PauseTransition later = new javafx.animation.PauseTransition(
                    javafx.util.Duration.millis(900));
            later.setOnFinished(e -> {
                try {
                    // Converts the scene snapshot to an AWT image and writes it as PNG to the path
                    // named by the property.
                    javax.imageio.ImageIO.write(javafx.embed.swing.SwingFXUtils.fromFXImage(
                            stage.getScene().snapshot(null), null), "png", java.nio.file.Path.of(tourShot).toFile());
                } catch (Exception ex) { LauncherLog.warn("[tester] tour shot failed", ex); }
            });
            later.play();
        }

        // Ask TesterApi who this is: the owner (and only the owner) gets the
        // results view. Failure just leaves them a tester for this session.
        CompletableFuture.runAsync(() -> {
            try {
                // Runs on a pool thread. Only the resulting boolean crosses to the FX thread,
                // where the field and the hidden button are changed.
                JsonObject me = TesterApi.me();
                // A reply without an owner field, or with owner false, counts as a tester.
                boolean isOwner = me.has("owner") && me.get("owner").getAsBoolean();
                Platform.runLater(() -> {
                    owner = isOwner;
                    // Makes the results entry visible and managed, undoing what nav() set. While
                    // unmanaged it took no space in the column.
                    if (isOwner) navButtons.stream().filter(b -> "results".equals(b.getUserData()))
                            .forEach(b -> { b.setVisible(true); b.setManaged(true); });
                });
            } catch (TesterApi.TesterError ignored) {
                // Keep the safe defaults: not the owner.
            }
        });
    }

    /** Focuses the tester window, if one is open. */
    public static void toFront() {
        // show() runs first so that a hidden but still existing window is brought back before it
        // is raised.
        if (stage != null) { stage.show(); stage.toFront(); }
    }

    // ---- Navigation ----

    private static Node nav() {
        // Four pixels between entries, with a preferred column width of 214 px.
        VBox nav = new VBox(4);
        nav.getStyleClass().add("tw-nav");
        nav.setPrefWidth(214);

        Label brand = new Label("Velo Tester");
        brand.getStyleClass().add("tw-brand");
        // Shows the running build's version under the brand label.
        Label version = new Label("BUILD " + AppVersion.VERSION);
        version.getStyleClass().add("tw-build");
        VBox head = new VBox(3, brand, version);
        head.setPadding(new Insets(2, 10, 18, 10));
        nav.getChildren().add(head);

        // Each key here must match a case in show(); the order of the arguments is the order on
        // screen.
        nav.getChildren().addAll(
                navButton("plan", "Test plan", "check"),
                navButton("report", "Report a bug / idea", "bug"),
                navButton("mine", "My reports", "message"),
                navButton("known", "Known issues", "list"),
                navButton("logs", "Logs", "terminal"),
                // Owner-only: shows the global results. Hidden until TesterApi.me() confirms ownership.
                navButton("results", "Results (owner)", "chart"));
        // The results entry starts hidden and unmanaged, so a tester never sees an empty gap for
        // it; open() reveals it for the owner.
        navButtons.stream().filter(b -> "results".equals(b.getUserData())).forEach(b -> {
            b.setVisible(false);
            b.setManaged(false);
        });
        return nav;
    }

    /**
     * Creates one navigation entry keyed by its page name in the user data, registers it in
     * navButtons and wires it to show(key).
     */
    private static Button navButton(String key, String text, String icon) {
        Button b = new Button(text);
        b.setUserData(key);
        b.setMaxWidth(Double.MAX_VALUE);
        b.setAlignment(Pos.CENTER_LEFT);
        // setAll drops the default classes and keeps only the base class plus the nav look, so
        // tw-nav-active is the only state class styleNav() toggles.
        b.getStyleClass().setAll("button", "tw-nav-item");
        try {
            // If the icon can't be made, the entry is left as a text-only button.
            b.setGraphic(Icons.icon(icon, 15, Color.web("#C9C2C4")));
            b.setGraphicTextGap(11);
        } catch (RuntimeException ignored) {}
        b.setOnAction(e -> show(key));
        navButtons.add(b);
        return b;
    }

    private static void styleNav(Button b, boolean active) {
        // Removing first keeps the class from piling up when the same button is marked active
        // twice.
        b.getStyleClass().remove("tw-nav-active");
        if (active) b.getStyleClass().add("tw-nav-active");
    }

    // ---- Pages ----

    private static void show(String key) {
        // Every click is logged: a developer can see which page a tester was on.
        LauncherLog.info("[tester] page " + key);
        // Marks the button whose key equals the page and clears all others. A key with no matching
        // button leaves every entry unmarked.
        navButtons.forEach(b -> styleNav(b, key.equals(b.getUserData())));
        // Stops any log timer before the next page is built.
        stopLogs();
        // Every visit builds a fresh page node and so fetches its data again; nothing is cached
        // between visits.
        Node page = switch (key) {
            // A report sent from the navigation page moves the tester on to My reports.
            case "report" -> reportPage(null, null, () -> show("mine"));
            case "mine" -> minePage();
            case "known" -> knownPage();
            case "logs" -> logsPage();
            case "results" -> resultsPage();
            default -> planPage();
        };
        // setAll replaces the previous page. Pages still loading in the background keep filling
        // their own node, which is now off screen.
        content.getChildren().setAll(page);
    }

    private static Label title(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("tw-title");
        return l;
    }

    private static Label muted(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        // The colour comes from a theme variable set in the root's inline style, so muted labels
        // follow the launcher theme.
        l.setStyle("-fx-text-fill: -velo-text-2; -fx-font-size: 13px;");
        return l;
    }

    private static VBox card() {
        VBox c = new VBox(8);
        c.getStyleClass().add("tw-card");
        return c;
    }

    private static Button button(String text, boolean primary) {
        Button b = new Button(text);
        b.getStyleClass().add(primary ? "primary-button" : "ghost-button");
        return b;
    }

    private static ScrollPane scroll(Node node) {
        ScrollPane sp = new ScrollPane(node);
        sp.setFitToWidth(true);
        // Both the control and its inner viewport are made transparent so the window background
        // shows through.
        sp.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        return sp;
    }

    // ---- Test plan (interactive) ----

    /**
     * The plan for THIS build: one card per checklist item with three answers
     * (works / broken / skip), a progress bar, and the chance to report a bug
     * the moment something is broken. A local tester-plan-preview.json
     * overrides the published plan so an unreleased build's plan can be seen.
     */
    private static Node planPage() {
        // The page starts with only the loading text and is filled in when the background call
        // completes.
        VBox page = new VBox(14);
        page.getChildren().addAll(title("Test plan"), muted("Loading this build's test plan..."));
        // me() and builds() are called one after the other off the FX thread, and the rendering
        // runs back on it.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject me = TesterApi.me();
                JsonArray builds = TesterApi.builds();
                Platform.runLater(() -> renderPlan(page, me, builds));
            } catch (TesterApi.TesterError e) {
                // No server access: a local preview plan can still be worked off.
                java.nio.file.Path preview = VeloPaths.root().resolve("tester-plan-preview.json");
                // The file check runs on the pool thread; only the boolean is passed into the FX
                // lambda.
                boolean hasPreview = Files.isRegularFile(preview);
                Platform.runLater(() -> {
                    // With an empty me and empty builds, renderPlan has only the preview file to
                    // draw from, and answers() returns no earlier answers.
                    if (hasPreview) renderPlan(page, new JsonObject(), new JsonArray());
                    else page.getChildren().setAll(title("Test plan"),
                            muted("Couldn't load the test plan: " + e.getMessage()));
                });
            }
        });
        return scroll(page);
    }

    private static void renderPlan(VBox page, JsonObject me, JsonArray builds) {
        // Clears the loading text; everything below is added in order.
        page.getChildren().setAll(title("Test plan"));

        // The build to test: exactly this launcher's version if published yet,
        // otherwise the first one listed.
        JsonObject build = null;
        // Example: builds listed as 2.1.4, 2.1.3, 2.1.2 with this launcher at 2.1.3. The loop
        // first takes 2.1.4 as a fallback, then 2.1.3 replaces it and the loop stops. With no
        // exact match the first entry stays.
        for (JsonElement b : builds) {
            JsonObject o = b.getAsJsonObject();
            if (build == null || o.get("version").getAsString().equals(AppVersion.VERSION)) {
                build = o;
                if (o.get("version").getAsString().equals(AppVersion.VERSION)) break;
            }
        }
        // The preview is read even when the server answered, so a readable preview file replaces
        // whichever build was chosen.
        java.nio.file.Path preview = VeloPaths.root().resolve("tester-plan-preview.json");
        if (Files.isRegularFile(preview)) {
            try {
                // The file holds the notes object itself. Its own version field, or next when that
                // is absent, becomes the version used for answers and feedback events.
                JsonObject notes = JsonParser.parseString(Files.readString(preview)).getAsJsonObject();
                JsonObject fake = new JsonObject();
                fake.addProperty("version", notes.has("version") ? notes.get("version").getAsString() : "next");
                fake.add("notes", notes);
                build = fake;
                Label tag = new Label("PREVIEW - from " + preview.getFileName() + " on this PC only");
                tag.getStyleClass().add("tw-next");
                page.getChildren().add(tag);
            } catch (Exception e) {
                // A file that can't be read or parsed is only logged, and the build chosen from
                // the server stays.
                LauncherLog.warn("[tester] plan preview unreadable: " + e.getMessage(), null);
            }
        }
        // No builds at all, or a build without notes, ends the page with a message and no progress
        // card.
        if (build == null || !build.has("notes")) {
            page.getChildren().add(muted("No test plan for this build yet."));
            return;
        }

        String version = build.get("version").getAsString();
        JsonObject notes = build.getAsJsonObject("notes");
        // Earlier answers for this version and its release line, keyed by item id.
        JsonObject feedback = answers(me, version);
        if (notes.has("title")) {
            Label headline = new Label(notes.get("title").getAsString());
            headline.getStyleClass().add("tw-headline");
            page.getChildren().add(headline);
        }

        // A plan with no test array still shows the progress card, reading 0 of 0 with an empty
        // bar.
        JsonArray items = notes.has("test") ? notes.getAsJsonArray("test") : new JsonArray();
        // The progress bar: works/broken/skipped.
        VBox progressCard = card();
        progressCard.getStyleClass().add("tw-progress-card");
        Label progress = new Label();
        progress.getStyleClass().add("tw-progress-text");
        Label counts = new Label();
        counts.getStyleClass().add("tw-progress-counts");
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox progressHead = new HBox(10, progress, grow, counts);
        progressHead.setAlignment(Pos.CENTER_LEFT);
        // The track is a StackPane holding a single left-aligned fill region whose width is bound
        // in redraw.
        StackPane track = new StackPane();
        track.getStyleClass().add("tw-track");
        Region fill = new Region();
        fill.getStyleClass().add("tw-track-fill");
        StackPane.setAlignment(fill, Pos.CENTER_LEFT);
        track.getChildren().add(fill);
        progressCard.getChildren().addAll(progressHead, track);
        page.getChildren().add(progressCard);

        VBox list = new VBox(10);
        page.getChildren().add(list);

        // states runs parallel to items by index. Each slot holds works, broken, skip or null, and
        // both answer() and the broken callback write into it.
        List<String> states = new ArrayList<>(); // null = not answered yet
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            String id = item.get("id").getAsString();
            // Only the state field of a stored answer is read here.
            states.add(feedback.has(id) ? feedback.getAsJsonObject(id).get("state").getAsString() : null);
        }
        // Answered items fold away so the page stays short; the first
        // unanswered item stays open and is highlighted as "up next".
        // "Change" re-opens an answered item for the session.
        java.util.Set<Integer> reopened = new java.util.HashSet<>();
        // A one-element array lets the lambda pass a reference to itself to each card, which calls
        // it after every answer, expand or Change click.
        Runnable[] redraw = new Runnable[1];
        // Rebuilds every card and the counters from states each time; nothing is patched in place.
        redraw[0] = () -> {
            list.getChildren().clear();
            // current ends as the index of the first unanswered item, or -1 when every item is
            // answered.
            int done = 0, works = 0, broken = 0, skipped = 0, current = -1;
            for (int i = 0; i < items.size(); i++) {
                String s = states.get(i);
                // Any answered item counts as done. An answer outside the three known states
                // counts toward done but toward none of the three totals.
                if (s != null) { done++; works += s.equals("works") ? 1 : 0;
                    broken += s.equals("broken") ? 1 : 0; skipped += s.equals("skip") ? 1 : 0; }
                else if (current < 0) current = i;
            }
            // The thank-you suffix appears only when every item is answered and the plan is not
            // empty.
            progress.setText(done + " of " + items.size() + " checked"
                    + (current < 0 && !items.isEmpty() ? " - all done, thank you!" : ""));
            counts.setText(works + " work  ·  " + broken + " broken  ·  " + skipped + " skipped");
            // Example: 3 of 8 done gives 0.375, so the fill is bound to 37.5 percent of the
            // track's width.
            double share = items.isEmpty() ? 0 : (double) done / items.size();
            // Binding both min and max width pins the fill at that share; each bind replaces the
            // binding left by the previous redraw.
            fill.maxWidthProperty().bind(track.widthProperty().multiply(share));
            fill.minWidthProperty().bind(track.widthProperty().multiply(share));
            // A header with its done count wherever the `group` changes.
            String lastGroup = null;
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                String group = item.has("group") ? item.get("group").getAsString() : null;
                // A header is emitted when the group differs from the previous grouped item's. An
                // item with no group emits none and leaves lastGroup unchanged.
                if (group != null && !group.equals(lastGroup)) {
                    int inGroup = 0, doneInGroup = 0;
                    // The count scans the whole plan, so items of one group that aren't adjacent
                    // are counted together. Example: groups A, A, B, A give headers A, B, A, and
                    // each A header shows its done count out of 3.
                    for (int k = 0; k < items.size(); k++) {
                        JsonObject other = items.get(k).getAsJsonObject();
                        if (other.has("group") && other.get("group").getAsString().equals(group)) {
                            inGroup++; doneInGroup += states.get(k) != null ? 1 : 0;
                        }
                    }
                    Label g = new Label(group.toUpperCase(java.util.Locale.ROOT));
                    g.getStyleClass().add("tw-group");
                    Label gc = new Label(doneInGroup + " / " + inGroup);
                    gc.getStyleClass().add("tw-group-count");
                    HBox gh = new HBox(10, g, gc);
                    gh.setAlignment(Pos.CENTER_LEFT);
                    // The first header sits 2 px below the top of the list; later headers get 14
                    // px above them to set the groups apart.
                    gh.setPadding(new Insets(list.getChildren().isEmpty() ? 2 : 14, 0, 0, 2));
                    list.getChildren().add(gh);
                    lastGroup = group;
                }
                // i == current marks the single card shown as next up.
                list.getChildren().add(testCard(version, item, i, states, i == current, reopened, redraw[0]));
            }
        };
        redraw[0].run();
    }

    /** The tester's answers for this build, merged with those of earlier builds of the same release. */
    private static JsonObject answers(JsonObject me, String version) {
        // Returns an empty object when me carries no mine object, as in the offline preview case.
        JsonObject all = new JsonObject();
        if (!me.has("mine") || !me.get("mine").isJsonObject()) return all;
        // The release prefix keeps the trailing dot: version 1.4.7 gives release 1.4. A version
        // without a dot keeps the whole string as its release, so no key can pass the digit check
        // below and nothing is merged.
        int dot = version.lastIndexOf('.');
        String release = dot > 0 ? version.substring(0, dot + 1) : version;
        // Merge answers of this build and the earlier builds of its release line,
        // oldest build first, so the newest answer for an item wins.
        java.util.TreeMap<Integer, JsonObject> builds = new java.util.TreeMap<>();
        // Example for version 1.4.7: keys 1.4.5 and 1.4.7 are kept, 1.4.9 is newer and skipped,
        // and 1.5.2 and 1.4.beta fail the prefix or digit check.
        for (Map.Entry<String, JsonElement> entry : me.getAsJsonObject("mine").entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(release) || !key.substring(release.length()).matches("\\d{1,4}")) continue;
            int number = Integer.parseInt(key.substring(release.length()));
            JsonObject stat = entry.getValue().getAsJsonObject();
            // The exact version is kept whenever it passed the digit check; any other key is kept
            // only when its number is below this build's number. buildNumber gives 0 for a
            // non-numeric tail, and then no earlier build is kept.
            if (key.compareTo(version) != 0 && (dot <= 0 || number >= buildNumber(version, release))) continue;
            // A build stat without a feedback object adds nothing.
            if (stat.has("feedback") && stat.get("feedback").isJsonObject())
                builds.put(number, stat.getAsJsonObject("feedback"));
        }
        // The TreeMap iterates in ascending build number, so a later build's answer for the same
        // item id overwrites an earlier one.
        for (JsonObject feedback : builds.values()) feedback.entrySet().forEach(e -> all.add(e.getKey(), e.getValue()));
        return all;
    }

    /**
     * Returns the numeric tail after the release prefix. It returns 0 when the tail is absent, not
     * all digits, or longer than four digits.
     */
    private static int buildNumber(String version, String release) {
        String number = version.startsWith(release) ? version.substring(release.length()) : "";
        return number.matches("\\d{1,4}") ? Integer.parseInt(number) : 0;
    }

    /** One numbered test: status chip, the instruction, and the three answers. */
    private static Node testCard(String version, JsonObject item, int index, List<String> states,
                                 boolean current, java.util.Set<Integer> reopened, Runnable redraw) {
        VBox c = card();
        c.getStyleClass().add("tw-test");
        String id = item.get("id").getAsString();
        String titleText = item.has("title") ? item.get("title").getAsString() : id;
        String state = states.get(index);
        // open means the answer buttons may be shown: the item is unanswered or was reopened
        // through Change.
        boolean open = state == null || reopened.contains(index); // unanswered items are always open
        // Among open cards, only the current one, reopened ones and ids clicked earlier show their
        // body. EXPANDED is static and keyed by id, so a click is remembered across redraws and
        // page visits for as long as the process runs.
        boolean expanded = open && (current || reopened.contains(index) || EXPANDED.contains(id));
        // Open items other than the current one stay collapsed; one click expands them.
        if (open && !expanded) {
            c.getStyleClass().add("tw-test-closed");
            // A click records the id and redraws, so the next card built for this item is
            // expanded.
            c.setOnMouseClicked(e -> { EXPANDED.add(id); redraw.run(); });
        }
        if (current) c.getStyleClass().add("tw-test-current");
        // Answered cards that weren't reopened get the done look and show only their head row.
        if (!open) c.getStyleClass().add("tw-test-done");

        Label number = new Label(String.valueOf(index + 1));
        number.getStyleClass().add("tw-number");
        // Adds tw-number-works, tw-number-broken or tw-number-skip to colour the number badge.
        if (state != null) number.getStyleClass().add("tw-number-" + state);
        Label t = new Label(titleText);
        t.getStyleClass().add("tw-test-title");
        HBox head = new HBox(12, number, t);
        head.setAlignment(Pos.CENTER_LEFT);
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        head.getChildren().add(grow);
        if (state != null) {
            // Any state other than works or broken shows as SKIPPED.
            Label chip = new Label(state.equals("works") ? "WORKS" : state.equals("broken") ? "BROKEN" : "SKIPPED");
            chip.getStyleClass().addAll("tw-state", "tw-state-" + state);
            head.getChildren().add(chip);
            if (!open) { // answered and folded: one click to change it
                Button change = new Button("Change");
                change.getStyleClass().setAll("button", "tw-link");
                // The reopened set is shared with renderPlan, so a reopened card stays open until
                // an answer is given or the plan page is rebuilt.
                change.setOnAction(e -> { reopened.add(index); redraw.run(); });
                head.getChildren().add(change);
            }
        } else if (current) {
            Label next = new Label("NEXT UP");
            next.getStyleClass().add("tw-next");
            head.getChildren().add(next);
        }
        c.getChildren().add(head);
        // Collapsed cards stop after the head row.
        if (!expanded) return c;

        VBox body = new VBox(10);
        body.setPadding(new Insets(0, 0, 0, 40));
        if (item.has("how")) {
            Label how = new Label(item.get("how").getAsString());
            how.setWrapText(true);
            how.getStyleClass().add("tw-how");
            body.getChildren().add(how);
        }
        Button works = new Button("Works");
        works.getStyleClass().setAll("button", "tw-answer", "tw-answer-works");
        Button broken = new Button("Broken");
        broken.getStyleClass().setAll("button", "tw-answer", "tw-answer-broken");
        Button skip = new Button("Skip");
        skip.getStyleClass().setAll("button", "tw-answer", "tw-answer-skip");
        // Answering clears the reopened mark first, so the card folds away on the redraw that
        // answer() triggers.
        works.setOnAction(e -> { reopened.remove(index); answer(version, id, titleText, "works", index, states, redraw); });
        skip.setOnAction(e -> { reopened.remove(index); answer(version, id, titleText, "skip", index, states, redraw); });
        // Broken opens the report form pre-filled for this item; the answer is
        // only recorded once the report actually went out.
        broken.setOnAction(e -> {
            // Nothing is sent at this point. Unlike works and skip, no feedback event is made
            // here; the server hears of the failure only through the report, which carries type
            // broken and this item id.
            LauncherLog.info("[tester] test item " + id + ": broken - report opened");
            // The state turns broken, and the card folds, only once the dialog's report has gone
            // out. Closing the dialog without sending leaves the item as it was.
            openReportDialog(id, titleText, () -> {
                reopened.remove(index);
                states.set(index, "broken");
                redraw.run();
            });
        });
        HBox buttons = new HBox(8, works, broken, skip);
        buttons.setAlignment(Pos.CENTER_LEFT);
        body.getChildren().add(buttons);
        c.getChildren().add(body);
        return c;
    }

    private static void answer(String version, String id, String title, String state, int index,
                               List<String> states, Runnable redraw) {
        // Logs the answer, sends it as a feedback event tagged with the plan's version and the
        // item id, then records it locally and redraws.
        LauncherLog.info("[tester] test item " + id + " (" + title + "): " + state);
        JsonObject e = TesterApi.eventOf("feedback", version);
        e.addProperty("item", id);
        e.addProperty("state", state);
        TesterApi.event(e);
        // The local state changes right after the event is handed over, without waiting on any
        // reply.
        states.set(index, state);
        redraw.run();
    }

    /** The report form in its own little window - from a broken test item. */
    private static void openReportDialog(String item, String itemTitle, Runnable onSent) {
        // Each call makes a new dialog, window-modal to the tester window, so the plan can't be
        // clicked while the dialog is open.
        Stage dialog = new Stage();
        dialog.initOwner(stage);
        dialog.initModality(javafx.stage.Modality.WINDOW_MODAL);
        dialog.setTitle("Report: " + itemTitle);
        StackPane root = new StackPane();
        root.setStyle(themeStyle);
        root.setPadding(new Insets(20, 22, 20, 22));
        // The dialog closes before onSent runs, so the plan redraws with the dialog already gone.
        root.getChildren().add(reportPage(item, itemTitle, () -> { dialog.close(); if (onSent != null) onSent.run(); }));
        // The dialog is a separate scene, so it needs its own copy of the stylesheet and the
        // inline theme style.
        Scene scene = new Scene(root, 640, 600);
        scene.getStylesheets().add(
                TesterWindow.class.getResource("/net/bravovan/launcher/launcher.css").toExternalForm());
        dialog.setScene(scene);
        dialog.show();
    }

    // ---- Report a bug / idea ----

    /** Area choices shown in the report form. */
    private static final List<String> AREAS = List.of("Launcher", "Game", "Title Screen", "HUD & Modules",
            "Cosmetics", "Velo+", "Performance", "Clips & Rewind", "Friends & Party", "Store",
            "Velo World", "Installer & Updates");

    /**
     * The report form: a title, a free description (or at least one
     * attachment), screenshot paste + file attach, and automatic log
     * attachment. For a broken test item the title starts pre-filled.
     */
    private static Node reportPage(String item, String itemTitle, Runnable onSent) {
        // A null item means the general form opened from navigation; a non-null item means a
        // broken test item opened from the plan.
        VBox page = new VBox(12);
        page.getChildren().add(title(item == null ? "Report a bug or an idea" : "What's broken?"));
        if (item != null) page.getChildren().add(muted(itemTitle));

        // A one-element array so the toggle handlers can change the type that is sent later. A
        // form for a test item is fixed to broken and shows no toggle.
        final String[] type = { item == null ? "bug" : "broken" };
        if (item == null) {
            Button bug = button("Bug", true);
            Button idea = button("Suggestion", false);
            // Each toggle swaps the primary and ghost classes so the chosen type looks selected.
            bug.setOnAction(e -> { type[0] = "bug"; bug.getStyleClass().setAll("button", "primary-button"); idea.getStyleClass().setAll("button", "ghost-button"); });
            idea.setOnAction(e -> { type[0] = "suggestion"; idea.getStyleClass().setAll("button", "primary-button"); bug.getStyleClass().setAll("button", "ghost-button"); });
            page.getChildren().add(new HBox(8, bug, idea));
        }

        // Area and title share the top row; screenshots / files / logs drop below it.
        javafx.scene.control.ComboBox<String> area = new javafx.scene.control.ComboBox<>(FXCollections.observableArrayList(AREAS));
        // The area is optional; with none chosen, the report leaves the field out.
        area.setPromptText("Where? (optional)");
        area.setPrefWidth(230);
        // For a test item, the title starts as the item title followed by doesn't work.
        javafx.scene.control.TextField titleField = new javafx.scene.control.TextField(
                item == null ? "" : itemTitle + " doesn't work");
        titleField.setPromptText("Short title");
        javafx.scene.control.TextArea text = new javafx.scene.control.TextArea();
        text.setPromptText("What happened? What did you expect? How can we make it happen again?");
        text.setWrapText(true);
        text.setPrefRowCount(8);
        VBox.setVgrow(text, Priority.ALWAYS);

        // Attachments: file picker, paste button, drag & drop onto the form.
        List<java.nio.file.Path> files = new ArrayList<>();
        // files is the one attachment list shared by browse, the clip picker, paste and drop; the
        // chips mirror it.
        javafx.scene.layout.FlowPane chips = new javafx.scene.layout.FlowPane(6, 6);
        Runnable[] redrawChips = new Runnable[1];
        // Redraws from a copy so that a chip's remove handler can change files without disturbing
        // the loop.
        redrawChips[0] = () -> {
            chips.getChildren().clear();
            for (java.nio.file.Path f : List.copyOf(files)) {
                // Each chip shows name, size and a cross; clicking it removes that path and
                // redraws.
                Button chip = new Button(f.getFileName() + "   " + size(f) + "   ✕");
                chip.getStyleClass().setAll("button", "tw-file-chip");
                chip.setOnAction(e -> { files.remove(f); redrawChips[0].run(); });
                chips.getChildren().add(chip);
            }
        };
        Button add = button("Browse files...", false);
        add.setOnAction(e -> {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("Screenshots, clips or log files");
            // The first filter offers every extension in ATTACHABLE; the other two are narrower
            // groupings of the same set.
            chooser.getExtensionFilters().addAll(
                    new javafx.stage.FileChooser.ExtensionFilter("Pictures, videos, logs and text",
                            ATTACHABLE.stream().map(x -> "*." + x).toList()),
                    new javafx.stage.FileChooser.ExtensionFilter("Pictures and videos",
                            "*.png", "*.jpg", "*.jpeg", "*.gif", "*.webp", "*.mp4", "*.webm", "*.mov", "*.mkv"),
                    new javafx.stage.FileChooser.ExtensionFilter("Logs and text",
                            "*.txt", "*.log", "*.json", "*.csv", "*.md", "*.toml", "*.cfg", "*.properties", "*.zip"));
            java.util.List<java.io.File> picked = chooser.showOpenMultipleDialog(page.getScene().getWindow());
            if (picked != null) {
                // Picked files beyond ten in the list are dropped without a message. The log line
                // still counts every picked file, whether added or not.
                for (java.io.File f : picked) if (files.size() < 10) files.add(f.toPath());
                LauncherLog.info("[tester] report: " + picked.size() + " file(s) added");
                redrawChips[0].run();
            }
        });
        Button paste = button("Paste screenshot", false);
        paste.setOnAction(e -> {
            // pasteImage returns null when the clipboard holds no image or writing failed, and
            // then nothing changes.
            java.nio.file.Path pasted = pasteImage();
            if (pasted != null) { files.add(pasted); redrawChips[0].run(); }
        });

        // status serves as the hint, the validation message and the upload progress.
        Label status = new Label("Logs are attached automatically");
        status.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 12px;");
        status.setWrapText(true);
        Button send = button("Send report", true);
        send.setOnAction(e -> {
            // A report needs a description or at least one attachment; a blank title on its own is
            // allowed.
            if (text.getText().isBlank() && files.isEmpty()) {
                status.setText("Write a few words (or add a screenshot) first.");
                return;
            }
            // The button stays disabled until the upload ends, whether it succeeds or fails, which
            // keeps a second click from sending twice.
            send.setDisable(true);
            status.setText("Sending...");
            JsonObject report = new JsonObject();
            // Every report is tagged with this launcher's build, not the plan version, and with
            // the OS name, version and architecture. Absent system properties give empty parts.
            report.addProperty("version", AppVersion.VERSION);
            report.addProperty("type", type[0]);
            if (item != null) report.addProperty("item", item);
            report.addProperty("title", titleField.getText().strip());
            report.addProperty("text", text.getText().strip());
            report.addProperty("os", System.getProperty("os.name", "") + " "
                    + System.getProperty("os.version", "") + " (" + System.getProperty("os.arch", "") + ")");
            if (area.getValue() != null) report.addProperty("area", area.getValue());
            // The game version of the last launched instance; the field is left out when it can't
            // be found.
            String minecraft = lastMinecraft();
            if (minecraft != null) report.addProperty("minecraft", minecraft);
            // A snapshot of the attachments at send time, so changes to the list during the upload
            // don't change what is uploaded.
            java.util.List<java.nio.file.Path> attachments = List.copyOf(files);
            LauncherLog.info("[tester] sending " + type[0] + " report"
                    + (item != null ? " for " + item : "") + " with " + attachments.size() + " file(s)");
            CompletableFuture.runAsync(() -> {
                try {
                    // Logs are read off the UI thread - they can be megabytes.
                    report.addProperty("launcherLog", BugReportDialog.redactSecrets(tail(launcherLog())));
                    // Each tail is at most LOG_TAIL bytes and goes through
                    // BugReportDialog.redactSecrets before it is put into the report. A log that
                    // isn't found is tailed as an empty string.
                    report.addProperty("gameLog", BugReportDialog.redactSecrets(tail(gameLog())));
                    report.addProperty("updateLog", BugReportDialog.redactSecrets(tail(UpdateService.logFile())));
                    // The report has to be created first, because its returned id is what each
                    // attachment is uploaded against.
                    String id = TesterApi.report(report);
                    int n = 0;
                    for (java.nio.file.Path f : attachments) {
                        n++;
                        // k is an effectively final copy of the counter for the runLater lambda.
                        // Example: three files show 1 of 3, 2 of 3, then 3 of 3.
                        int k = n;
                        Platform.runLater(() -> status.setText("Uploading file " + k + " of " + attachments.size() + "..."));
                        TesterApi.attach(id, f);
                    }
                    LauncherLog.info("[tester] report " + id + " sent");
                    // On success the description and attachments are cleared, but the title and
                    // area are kept. onSent then moves on: to My reports from the navigation page,
                    // or by closing the dialog.
                    Platform.runLater(() -> {
                        status.setText("Sent - thank you! (report " + id + ")");
                        text.clear();
                        files.clear();
                        redrawChips[0].run();
                        send.setDisable(false);
                        if (onSent != null) onSent.run();
                    });
                } catch (TesterApi.TesterError ex) {
                    // Any TesterError, from the report or from one of the uploads, stops the loop.
                    // The form keeps its text and files and the button is enabled again.
                    LauncherLog.warn("[tester] report failed: " + ex.getMessage(), null);
                    Platform.runLater(() -> {
                        status.setText("Couldn't send it: " + ex.getMessage());
                        send.setDisable(false);
                    });
                }
            });
        });

        // Clip picker, opened in the newest instance's velo-clips folder.
        Button clips = button("Add a Velo clip...", false);
        // Starts in clipsFolder() when one exists, otherwise in the chooser's default folder; the
        // same ten-file limit applies.
        clips.setOnAction(e -> {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("Your Velo clips");
            java.nio.file.Path dir = clipsFolder();
            if (dir != null) chooser.setInitialDirectory(dir.toFile());
            chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(
                    "Clips and screenshots", "*.mp4", "*.webm", "*.png", "*.jpg"));
            java.util.List<java.io.File> picked = chooser.showOpenMultipleDialog(page.getScene().getWindow());
            if (picked != null) {
                for (java.io.File f : picked) if (files.size() < 10) files.add(f.toPath());
                redrawChips[0].run();
            }
        });

        // The drop area: drag files anywhere over the form.
        Label dropTitle = new Label("Drop screenshots, clips or logs");
        dropTitle.getStyleClass().add("tw-drop-title");
        // The second drop line takes no space until a drop rejects something.
        Label dropSub = new Label("");
        dropSub.setManaged(false);
        dropSub.getStyleClass().add("tw-drop-sub");
        HBox fileButtons = new HBox(8, add, clips, paste);
        fileButtons.setAlignment(Pos.CENTER);
        VBox drop = new VBox(6, dropTitle, dropSub, fileButtons, chips);
        drop.setAlignment(Pos.CENTER);
        drop.getStyleClass().add("tw-drop");
        chips.setAlignment(Pos.CENTER);

        // Accepts an allowed file type up to a cap; rejects everything else.
        java.util.function.Consumer<List<java.io.File>> takeFiles = dropped -> {
            // skipped counts only rejected files. A file dropped over the ten-file cap, or one
            // already in the list, is passed over without being counted.
            int skipped = 0;
            for (java.io.File f : dropped) {
                String name = f.getName().toLowerCase(java.util.Locale.ROOT);
                int dot = name.lastIndexOf('.');
                // A file is allowed when it is a regular file with a base name before its last
                // dot, an extension in ATTACHABLE, and a size of at most 200 MiB. Example:
                // report.LOG passes as log after lowercasing, a name of just .png fails because
                // the dot is at index 0, and a 250 MB video fails on size.
                boolean ok = f.isFile() && dot > 0 && ATTACHABLE.contains(name.substring(dot + 1))
                        && f.length() <= 200L * 1024 * 1024;
                if (ok && files.size() < 10 && !files.contains(f.toPath())) files.add(f.toPath());
                else if (!ok) skipped++;
            }
            LauncherLog.info("[tester] report: " + dropped.size() + " file(s) dropped"
                    + (skipped > 0 ? ", " + skipped + " not allowed" : ""));
            redrawChips[0].run();
            if (skipped > 0) {
                // Once shown, the message stays visible for the life of this form.
                dropSub.setManaged(true);
                dropSub.setText(skipped + (skipped == 1 ? " file wasn't added" : " files weren't added")
                        + " (type not allowed or over 200 MB)");
            }
        };
        // The whole page is the drop target. Files are accepted as a copy, and the hover class is
        // added only once.
        page.setOnDragOver(e -> {
            if (e.getDragboard().hasFiles()) {
                e.acceptTransferModes(javafx.scene.input.TransferMode.COPY);
                if (!drop.getStyleClass().contains("tw-drop-hover")) drop.getStyleClass().add("tw-drop-hover");
            }
            e.consume();
        });
        page.setOnDragExited(e -> drop.getStyleClass().remove("tw-drop-hover"));
        // setDropCompleted reports whether the dragboard carried files, even if every one of them
        // was rejected.
        page.setOnDragDropped(e -> {
            boolean ok = e.getDragboard().hasFiles();
            if (ok) takeFiles.accept(e.getDragboard().getFiles());
            drop.getStyleClass().remove("tw-drop-hover");
            e.setDropCompleted(ok);
            e.consume();
        });

        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox bottom = new HBox(10, status, grow, send);
        HBox.setHgrow(status, Priority.SOMETIMES);
        bottom.setAlignment(Pos.CENTER_LEFT);
        // The title field and area share the first row, followed by the description, the drop
        // area, and the status row with the send button.
        page.getChildren().addAll(new HBox(8, titleField, area), text, drop, bottom);
        HBox.setHgrow(titleField, Priority.ALWAYS);
        return page;
    }

    /** The newest instance's velo-clips folder, for the clip picker. */
    private static java.nio.file.Path clipsFolder() {
        // Checks each entry in the instances folder, keeps those with a velo-clips directory and
        // picks the one whose folder was modified last. Any failure, such as having no instances
        // folder, returns null.
        try (java.util.stream.Stream<java.nio.file.Path> dirs =
                     Files.list(VeloPaths.root().resolve("instances"))) {
            return dirs.map(d -> d.resolve("velo-clips"))
                    .filter(java.nio.file.Files::isDirectory)
                    .max(java.util.Comparator.comparingLong(d -> d.toFile().lastModified()))
                    .orElse(null);
        } catch (Exception e) { return null; }
    }

    /** The Minecraft version of the last-launched instance - for the report's field. */
    private static String lastMinecraft() {
        // Finds the quick-launch entry with the newest launch time, then the instance with that
        // id, and returns its game version. Returns null when there are no entries, when no
        // instance has that id, or when loading throws.
        try {
            QuickLaunchStore.Entry last = QuickLaunchStore.loadAll().stream()
                    .max(java.util.Comparator.comparingLong(QuickLaunchStore.Entry::lastLaunchedEpochMillis))
                    .orElse(null);
            if (last == null) return null;
            return InstanceStore.loadAll().stream().filter(i -> i.id().equals(last.instanceId()))
                    .map(net.bravovan.launcher.instance.Instance::mcVersion).findFirst().orElse(null);
        } catch (Exception e) { return null; }
    }

    // ---- Known issues ----

    /** The open issues, searchable and filterable in place. */
    private static Node knownPage() {
        // Fetches open issues in the background. renderKnown then replaces the loading text with
        // the list, or an error message replaces it.
        VBox page = new VBox(12);
        page.getChildren().addAll(title("Known issues"), muted("Loading..."));
        CompletableFuture.runAsync(() -> {
            try {
                JsonArray issues = TesterApi.openIssues();
                Platform.runLater(() -> renderKnown(page, issues));
            } catch (TesterApi.TesterError e) {
                Platform.runLater(() -> page.getChildren().setAll(
                        title("Known issues"), muted("Couldn't load: " + e.getMessage())));
            }
        });
        return scroll(page);
    }

    private static void renderKnown(VBox page, JsonArray issues) {
        // The count under the title is the full number returned; the filter row shows how many of
        // those match.
        page.getChildren().setAll(title("Known issues"), muted(issues.size() + " open"));
        javafx.scene.control.TextField search = new javafx.scene.control.TextField();
        search.setPromptText("Search known issues...");
        search.getStyleClass().add("tw-search");
        HBox filters = new HBox(6);
        filters.setAlignment(Pos.CENTER_LEFT);
        // The selected filter lives in a one-element array that the buttons change and draw reads.
        String[] filter = {"All"};
        VBox list = new VBox(8);
        Runnable[] draw = new Runnable[1];
        for (String f : List.of("All", "Bugs", "Crashes", "Suggestions", "In progress")) {
            Button b = new Button(f);
            b.getStyleClass().setAll("button", "tw-filter");
            if (f.equals("All")) b.getStyleClass().add("tw-filter-on");
            // A filter click clears tw-filter-on from every node in the row, including the spacer
            // and count label, then marks the clicked button and redraws.
            b.setOnAction(e -> { filter[0] = f; filters.getChildren().forEach(n -> n.getStyleClass().remove("tw-filter-on"));
                b.getStyleClass().add("tw-filter-on"); draw[0].run(); });
            filters.getChildren().add(b);
        }
        Label count = new Label();
        count.getStyleClass().add("tw-group-count");
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        filters.getChildren().addAll(grow, count);
        // Rebuilds the list from all issues on every search keystroke or filter click.
        draw[0] = () -> {
            list.getChildren().clear();
            // The query is stripped and lowercased; an empty query matches every issue the filter
            // keeps.
            String q = search.getText() == null ? "" : search.getText().strip().toLowerCase(java.util.Locale.ROOT);
            int shown = 0;
            for (JsonElement el : issues) {
                JsonObject i = el.getAsJsonObject();
                String type = str(i, "type"), state = str(i, "state");
                // Bugs means any type other than Crash, Suggestion or Feature Request, so an issue
                // with no type counts as a bug. In progress also covers the Confirmed and Testing
                // states.
                boolean match = switch (filter[0]) {
                    case "Crashes" -> type.equals("Crash");
                    case "In progress" -> state.equals("In Progress") || state.equals("Confirmed") || state.equals("Testing");
                    case "Bugs" -> !type.equals("Crash") && !type.equals("Suggestion") && !type.equals("Feature Request");
                    case "Suggestions" -> type.equals("Suggestion") || type.equals("Feature Request");
                    default -> true;
                };
                if (!match) continue;
                // The search looks at summary, id and area joined by spaces, compared in
                // lowercase.
                if (!q.isEmpty() && !(str(i, "summary") + " " + str(i, "id") + " " + str(i, "area"))
                        .toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
                // Every match is counted, only the first 300 get a row.
                if (shown++ < 300) list.getChildren().add(knownRow(i));
            }
            // Example: 450 matches give 300 rows and a count of 450 shown.
            count.setText(shown + " shown");
            // Shown when the filter and search together match nothing.
            if (shown == 0) list.getChildren().add(muted("Nothing matches."));
        };
        search.textProperty().addListener((o, a, b) -> draw[0].run());
        page.getChildren().addAll(search, filters, list);
        draw[0].run();
    }

    /**
     * Returns an empty string for a missing key or a JSON null, so callers can compare and
     * concatenate without null checks.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** One row: id, summary, chips, and the "me too" button. */
    private static Node knownRow(JsonObject i) {
        String type = str(i, "type"), state = str(i, "state");
        Label id = new Label(str(i, "id"));
        id.getStyleClass().add("tw-known-id");
        Label summary = new Label(str(i, "summary"));
        summary.getStyleClass().add("tw-known-title");
        summary.setWrapText(true);
        Label typeChip = new Label(type.toUpperCase(java.util.Locale.ROOT));
        // The type becomes a CSS class: lowercased, with each run of non-letters replaced by a
        // hyphen. Example: Feature Request gives tw-type-feature-request.
        typeChip.getStyleClass().addAll("tw-type", "tw-type-" + type.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z]+", "-"));
        Label stateChip = new Label(state.toUpperCase(java.util.Locale.ROOT));
        // Appending 22 to the six-digit colour makes an eight-digit hex with alpha, so the chip
        // background is a faint tint of its text colour. Example: In Progress gives #F2C14E22.
        stateChip.setStyle("-fx-text-fill: " + stateColour(state) + "; -fx-background-color: " + stateColour(state) + "22;");
        stateChip.getStyleClass().add("tw-state");
        HBox chips = new HBox(6, typeChip, stateChip);
        chips.setAlignment(Pos.CENTER_LEFT);
        if (!str(i, "area").isEmpty()) {
            Label area = new Label(str(i, "area"));
            area.getStyleClass().add("tw-area");
            chips.getChildren().add(area);
        }
        // The occurrence chip appears only from two upward; a missing count is treated as 0.
        int occurrences = i.has("occurrences") ? i.get("occurrences").getAsInt() : 0;
        if (occurrences > 1) {
            Label occ = new Label(occurrences + "x");
            occ.getStyleClass().add("tw-area");
            chips.getChildren().add(occ);
        }
        VBox text = new VBox(5, new HBox(10, id, summary), chips);
        ((HBox) text.getChildren().get(0)).setAlignment(Pos.BASELINE_LEFT);
        HBox.setHgrow(text, Priority.ALWAYS);

        Button meToo = new Button("I have this too");
        meToo.getStyleClass().setAll("button", "tw-answer", "tw-answer-skip");
        // Keeps the button from shrinking below its text when the summary is long.
        meToo.setMinWidth(Region.USE_PREF_SIZE);
        meToo.setOnAction(e -> {
            // Disabled while sending. It stays disabled after success and is enabled again only on
            // failure, so the tester can retry.
            meToo.setDisable(true);
            meToo.setText("Sending...");
            CompletableFuture.runAsync(() -> {
                try {
                    // Sends the issue id together with this launcher's build.
                    TesterApi.meToo(str(i, "id"), AppVersion.VERSION);
                    LauncherLog.info("[tester] me too on " + str(i, "id"));
                    Platform.runLater(() -> meToo.setText("Thanks - noted"));
                } catch (TesterApi.TesterError ex) {
                    Platform.runLater(() -> { meToo.setText("Couldn't send"); meToo.setDisable(false); });
                }
            });
        });
        HBox row = new HBox(14, text, meToo);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().addAll("tw-card", "tw-known");
        return row;
    }

    // ---- My reports ----

    private static Node minePage() {
        VBox page = new VBox(14);
        page.getChildren().addAll(title("My reports"), muted("Loading..."));
        loadMine(page);
        return scroll(page);
    }

    /**
     * Fetches the tester's reports off the FX thread and redraws the given page. It is used for
     * the first load, for Refresh, and after a reply.
     */
    private static void loadMine(VBox page) {
        CompletableFuture.runAsync(() -> {
            try {
                JsonArray list = TesterApi.myReports(true);
                Platform.runLater(() -> renderMine(page, list));
            } catch (TesterApi.TesterError e) {
                Platform.runLater(() -> page.getChildren().setAll(
                        title("My reports"), muted("Couldn't load: " + e.getMessage())));
            }
        });
    }

    private static void renderMine(VBox page, JsonArray list) {
        // Refresh runs the same load into the same page node.
        Button refresh = button("Refresh", false);
        refresh.setOnAction(e -> loadMine(page));
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox head = new HBox(10, title("My reports"), grow, refresh);
        head.setAlignment(Pos.CENTER_LEFT);
        // Replaces the loading text, or an earlier list, with the header row.
        page.getChildren().setAll(head);
        if (list.isEmpty()) {
            VBox empty = card();
            empty.getChildren().add(muted("Nothing reported yet"));
            page.getChildren().add(empty);
            return;
        }
        for (JsonElement el : list) {
            // Each card gets a reload that refetches the whole list, which it runs after a reply
            // is sent.
            page.getChildren().add(mineCard(el.getAsJsonObject(), () -> loadMine(page)));
        }
    }

    /**
     * Colour per report state, shared by issue rows and report cards. Fixed and Verified share
     * green; states without a case, including Can't Reproduce, Duplicate and Won't Fix, get the
     * default grey.
     */
    private static String stateColour(String state) {
        return switch (state) {
            case "New" -> "#9AA4B2";
            case "Confirmed" -> "#7FB2FF";
            case "In Progress" -> "#F2C14E";
            case "Testing" -> "#B38CFF";
            case "Needs Info" -> "#FF9F5A";
            case "Fixed", "Verified" -> "#4CD07D";
            case "Sending" -> "#9AA4B2";
            default -> "#8A8A95";
        };
    }

    /**
     * A one-line explanation per state. An unlisted state gets an empty hint, which still adds an
     * empty label to the card.
     */
    private static String stateHint(String state) {
        return switch (state) {
            case "Sending" -> "Still uploading to the team's tracker.";
            case "New" -> "Waiting for the team to look at it.";
            case "Confirmed" -> "The team can see it too - it's on the list.";
            case "In Progress" -> "Someone is working on it right now.";
            case "Needs Info" -> "The team needs more from you - see the comments and reply below.";
            case "Testing" -> "Done - please check it in the newest tester build and tell us if it works.";
            case "Fixed" -> "Fixed.";
            case "Verified" -> "Fixed and checked.";
            case "Can't Reproduce" -> "The team couldn't make it happen - more details or a video help.";
            case "Duplicate" -> "Someone reported the same thing already.";
            case "Won't Fix" -> "Not something we'll change.";
            default -> "";
        };
    }

    /** One report the tester sent: status, comments, and a reply box. */
    private static Node mineCard(JsonObject r, Runnable reload) {
        VBox c = card();
        // A report with no state is shown as New. A missing or null issue leaves the id label
        // empty.
        String state = r.has("state") ? r.get("state").getAsString() : "New";
        String issue = r.has("issue") && !r.get("issue").isJsonNull() ? r.get("issue").getAsString() : null;
        // Status chip (colour by state) + the tracker issue id + when it was sent.
        Label stateChip = new Label(state.toUpperCase(java.util.Locale.ROOT));
        stateChip.setStyle("-fx-text-fill: " + stateColour(state)
                + "; -fx-font-size: 10px; -fx-font-weight: bold; -fx-padding: 2 8; -fx-background-color: "
                + stateColour(state) + "22; -fx-background-radius: 6;");
        Label id = new Label(issue != null ? issue : "");
        id.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 11px; -fx-font-family: 'Geist Mono';");
        // at is epoch milliseconds. Both at and version are read without a presence check.
        Label when = new Label(TIME.format(Instant.ofEpochMilli(r.get("at").getAsLong()))
                + "  ·  build " + r.get("version").getAsString());
        when.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 11px;");
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox top = new HBox(8, stateChip, id, grow, when);
        top.setAlignment(Pos.CENTER_LEFT);

        // A missing, null or blank title shows as (no title).
        Label t = new Label(r.has("title") && !r.get("title").isJsonNull() && !r.get("title").getAsString().isBlank()
                ? r.get("title").getAsString() : "(no title)");
        t.setWrapText(true);
        t.setStyle("-fx-text-fill: -velo-text; -fx-font-size: 14px; -fx-font-weight: bold;");
        Label hint = muted(stateHint(state));
        c.getChildren().addAll(top, t, hint);
        if (r.has("unread") && r.get("unread").getAsBoolean()) {
            Label news = new Label("NEW ANSWER");
            news.setStyle("-fx-text-fill: -velo-on-accent; -fx-background-color: -velo-accent; -fx-background-radius: 6; -fx-padding: 2 8; -fx-font-size: 10px; -fx-font-weight: bold;");
            // Inserted at index 1, between the top row and the title.
            c.getChildren().add(1, news);
        }

        // The thread: team comments and my replies as bubbles.
        VBox thread = new VBox(6);
        if (r.has("comments")) {
            for (JsonElement el : r.getAsJsonArray("comments")) {
                JsonObject m = el.getAsJsonObject();
                // Comments flagged as from the tester are labelled You, filled with the accent
                // colour and aligned right; others show their author and sit on the left.
                boolean mine = m.has("tester") && m.get("tester").getAsBoolean();
                Label who = new Label((mine ? "You" : m.get("author").getAsString())
                        + "  ·  " + TIME.format(Instant.ofEpochMilli(m.get("at").getAsLong())));
                who.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 10.5px;");
                Label body = new Label(m.get("text").getAsString());
                body.setWrapText(true);
                body.setMaxWidth(560);
                body.setStyle("-fx-text-fill: " + (mine ? "-velo-on-accent" : "-velo-text")
                        + "; -fx-font-size: 12.5px; -fx-padding: 8 11; -fx-background-radius: 10; -fx-background-color: "
                        + (mine ? "-velo-accent" : "rgba(255,255,255,0.07)") + ";");
                VBox bubble = new VBox(3, who, body);
                bubble.setAlignment(mine ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
                thread.getChildren().add(bubble);
            }
        }
        // The thread box is added only when there is at least one comment.
        if (!thread.getChildren().isEmpty()) c.getChildren().add(thread);

        // The reply box - "Needs Info" reports are answered here.
        javafx.scene.control.TextField reply = new javafx.scene.control.TextField();
        // The prompt asks for an answer when the team needs info; otherwise it invites more
        // details.
        reply.setPromptText(state.equals("Needs Info") ? "Answer the team..." : "Add something (more details, it happened again...)");
        HBox.setHgrow(reply, Priority.ALWAYS);
        Button send = button("Reply", true);
        Label status = new Label();
        status.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 11px;");
        // Shared by the Reply button and Enter in the field; blank text does nothing.
        Runnable doSend = () -> {
            String text = reply.getText().strip();
            if (text.isEmpty()) return;
            send.setDisable(true);
            status.setText("Sending...");
            CompletableFuture.runAsync(() -> {
                try {
                    TesterApi.reply(r.get("id").getAsString(), text);
                    LauncherLog.info("[tester] replied on report " + r.get("id").getAsString());
                    // Success reloads the whole list, which rebuilds this card with the new
                    // comment, so the field and button aren't reset here.
                    Platform.runLater(reload);
                } catch (TesterApi.TesterError ex) {
                    // Failure keeps the typed reply and enables the button again.
                    Platform.runLater(() -> { status.setText("Couldn't send: " + ex.getMessage()); send.setDisable(false); });
                }
            });
        };
        send.setOnAction(e -> doSend.run());
        reply.setOnAction(e -> doSend.run());
        HBox replyRow = new HBox(8, reply, send);
        replyRow.setAlignment(Pos.CENTER_LEFT);
        // Only the number of files is shown. Example: 1 gives 1 file attached, and 0 gives 0 files
        // attached.
        int files = r.has("files") ? r.getAsJsonArray("files").size() : 0;
        Label attached = new Label(files + (files == 1 ? " file attached" : " files attached") + " (screenshots, videos, logs)");
        attached.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 11px;");
        c.getChildren().addAll(replyRow, status, attached);
        return c;
    }

    /**
     * Writes the clipboard image, if there is one, to a new PNG file in the system temp folder and
     * returns its path.
     */
    private static java.nio.file.Path pasteImage() {
        try {
            javafx.scene.image.Image image = javafx.scene.input.Clipboard.getSystemClipboard().getImage();
            if (image == null) return null;
            java.nio.file.Path file = Files.createTempFile("velo-screenshot-", ".png");
            javax.imageio.ImageIO.write(javafx.embed.swing.SwingFXUtils.fromFXImage(image, null),
                    "png", file.toFile());
            LauncherLog.info("[tester] report: screenshot pasted (" + (int) image.getWidth()
                    + "x" + (int) image.getHeight() + ")");
            return file;
        } catch (Exception | LinkageError e) {
            // LinkageError is caught as well, so a class that fails to load during the image
            // conversion ends as a logged warning and a null result. Only an Exception is passed
            // to the log as the cause.
            LauncherLog.warn("[tester] paste failed", e instanceof Exception ex ? ex : null);
            return null;
        }
    }

    /**
     * Example: 3,500,000 bytes show as 3.3 MB and 5,000 bytes as 4 KB. Exactly 1,048,576 bytes is
     * not above the limit and shows as 1024 KB. An unreadable file gives an empty string.
     */
    private static String size(java.nio.file.Path f) {
        try {
            long b = Files.size(f);
            return b > 1 << 20 ? String.format(java.util.Locale.ROOT, "%.1f MB", b / 1_048_576.0) : (b >> 10) + " KB";
        } catch (IOException e) { return ""; }
    }

    private static java.nio.file.Path launcherLog() {
        return VeloPaths.logs().resolve("launcher.log");
    }

    /** The newest game log across all instances (where a game crash lands). */
    private static java.nio.file.Path gameLog() {
        // Keeps the latest.log with the newest modification time across all instances, or null
        // when none exists. An exception ends the search but keeps the best log found so far.
        java.nio.file.Path best = null;
        long bestTime = 0;
        try {
            for (var instance : InstanceStore.loadAll()) {
                java.nio.file.Path log = InstancePaths.logsDir(instance.id()).resolve("latest.log");
                if (Files.isRegularFile(log)) {
                    long t = Files.getLastModifiedTime(log).toMillis();
                    if (t > bestTime) { bestTime = t; best = log; }
                }
            }
        } catch (Exception ignored) {}
        return best;
    }

    /** The tail of a file as text - the END is where the problem lives. */
    static String tail(java.nio.file.Path file) {
        // Returns an empty string for a null path or a path that isn't a regular file.
        if (file == null || !Files.isRegularFile(file)) return "";
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            long len = raf.length();
            // Example: a 4,000,000-byte log gives a start of 2,500,000, reads the last 1,500,000
            // bytes and prefixes the cut marker. A 900,000-byte file is read whole, with no
            // marker.
            long from = Math.max(0, len - LOG_TAIL);
            // The int cast holds because the length read is at most LOG_TAIL.
            byte[] bytes = new byte[(int) (len - from)];
            raf.seek(from);
            raf.readFully(bytes);
            // Starting mid-file can split a line or a multi-byte character. The String constructor
            // replaces broken UTF-8 bytes instead of failing.
            return (from > 0 ? "[... earlier lines cut ...]\n" : "")
                    + new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error becomes text in the result rather than an exception, so it ends up in
            // the report or export.
            return "(couldn't read " + file + ": " + e.getMessage() + ")";
        }
    }

    // ---- Logs ----

    /**
     * The Logs tab: the shared log viewer following the launcher, game or
     * updater log, plus an export of the selected log's redacted tail.
     */
    private static Node logsPage() {
        VBox page = new VBox(12);
        page.getChildren().add(title("Logs"));

        // Which log the viewer follows; the launcher log by default.
        final String[] which = {"launcher"};
        // Resolved on every call, so it follows the tab chosen at that moment. The game choice
        // looks up the newest game log each time and may yield null.
        java.util.function.Supplier<java.nio.file.Path> file = () -> switch (which[0]) {
            case "update" -> UpdateService.logFile();
            case "game" -> gameLog();
            default -> launcherLog();
        };
        Button launcher = new Button("Launcher");
        Button game = new Button("Game");
        Button update = new Button("Updater");
        List<Button> tabs = List.of(launcher, game, update);
        HBox seg = new HBox(4);
        seg.getStyleClass().add("run-seg");
        seg.setMaxWidth(Region.USE_PREF_SIZE);
        for (Button b : tabs) {
            b.getStyleClass().addAll("segmented-button", "run-seg-button");
            b.setOnAction(e -> {
                // Switching tabs changes only which and the button classes; the viewer reaches the
                // file through the supplier.
                which[0] = b == game ? "game" : b == update ? "update" : "launcher";
                tabs.forEach(x -> x.getStyleClass().remove("segmented-button-active"));
                b.getStyleClass().add("segmented-button-active");
                LauncherLog.info("[tester] logs: " + which[0]);
            });
        }
        launcher.getStyleClass().add("segmented-button-active");
        seg.getChildren().addAll(tabs);
        Button export = button("Export...", false);
        export.setOnAction(e -> {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            // Example name: velo-game- followed by the build and .log, when the game tab is
            // selected.
            chooser.setInitialFileName("velo-" + which[0] + "-" + AppVersion.VERSION + ".log");
            java.io.File target = chooser.showSaveDialog(page.getScene().getWindow());
            if (target == null) return;
            try {
                // Writes the redacted tail of the selected log, at most LOG_TAIL bytes. With no
                // log found, the tail is an empty string; a write failure is only logged.
                Files.writeString(target.toPath(),
                        BugReportDialog.redactSecrets(tail(file.get())), StandardCharsets.UTF_8);
                LauncherLog.info("[tester] logs exported to " + target);
            } catch (IOException ex) { LauncherLog.warn("[tester] export failed", ex); }
        });
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        export.getStyleClass().setAll("button", "log-action");
        HBox bar = new HBox(8, seg, grow, export);
        bar.setAlignment(Pos.CENTER_LEFT);

        // The shared log viewer, reading whichever file is selected.
        Node viewer = RunningInstanceView.logViewer(file);
        // The viewer receives the supplier, not a fixed path, and grows to fill the page height.
        VBox.setVgrow(viewer, Priority.ALWAYS);

        page.getChildren().addAll(bar, viewer);
        return page;
    }

    /** Stops the refresh timer (leaving the Logs tab). */
    private static void stopLogs() {
        // Calling it again does nothing, since the field is cleared after the timer stops.
        if (logTimer != null) { logTimer.stop(); logTimer = null; }
    }

    // ---- Results (owner only) ----

    /**
     * The owner's results board: per-tester numbers for each build, and every
     * report as a card with its files, status buttons the owner can set, and
     * a link to its YouTrack issue if it has one.
     */
    private static Node resultsPage() {
        VBox page = new VBox(14);
        page.getChildren().addAll(title("Results"), muted("Loading every tester's reports..."));
        CompletableFuture.runAsync(() -> {
            // Both calls must succeed; a failure in either shows the error instead of the board.
            try {
                JsonArray reports = TesterApi.reports();
                JsonObject overview = TesterApi.overview();
                Platform.runLater(() -> renderResults(page, reports, overview));
            } catch (TesterApi.TesterError e) {
                Platform.runLater(() -> page.getChildren().setAll(
                        title("Results"), muted("Couldn't load: " + e.getMessage())));
            }
        });
        return scroll(page);
    }

    private static void renderResults(VBox page, JsonArray reports, JsonObject overview) {
        page.getChildren().setAll(title("Results"));
        // Overview card: one compact line per tester.
        VBox testers = card();
        Label th = new Label("Testers");
        th.setStyle("-fx-text-fill: -velo-text; -fx-font-size: 15px; -fx-font-weight: bold;");
        testers.getChildren().add(th);
        if (overview.has("testers")) {
            for (JsonElement t : overview.getAsJsonArray("testers")) {
                JsonObject o = t.getAsJsonObject();
                // Example line: a tester with one build, 5 starts, 42.6 minutes and answers works,
                // broken, skip, works reads as the name, then the build key: 5 starts, 43 min, 2 ✓
                // 1 ✗ 1 skipped.
                StringBuilder line = new StringBuilder(o.get("name").getAsString());
                if (o.has("builds") && o.get("builds").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> b : o.getAsJsonObject("builds").entrySet()) {
                        JsonObject st = b.getValue().getAsJsonObject();
                        int works = 0, broken = 0, skip = 0;
                        if (st.has("feedback")) for (var f : st.getAsJsonObject("feedback").entrySet()) {
                            // Any state other than works or broken is counted as skipped.
                            String s = f.getValue().getAsJsonObject().get("state").getAsString();
                            if (s.equals("works")) works++;
                            else if (s.equals("broken")) broken++;
                            else skip++;
                        }
                        line.append("   ·   ").append(b.getKey()).append(": ")
                                .append(st.has("launches") ? st.get("launches").getAsInt() : 0).append(" starts, ")
                                .append(Math.round(st.has("minutes") ? st.get("minutes").getAsDouble() : 0)).append(" min, ")
                                .append(works).append(" ✓ ").append(broken).append(" ✗ ").append(skip).append(" skipped");
                    }
                }
                testers.getChildren().add(muted(line.toString()));
            }
        }
        page.getChildren().add(testers);

        // The testers card stays on the page even when there are no reports.
        if (reports.isEmpty()) { page.getChildren().add(muted("No reports yet.")); return; }
        for (JsonElement r : reports) page.getChildren().add(reportCard(r.getAsJsonObject()));
    }

    private static Node reportCard(JsonObject r) {
        VBox c = card();
        String id = r.get("id").getAsString();
        // Defaults: a report with no type is a bug, and one with no status is open.
        String type = r.has("type") ? r.get("type").getAsString() : "bug";
        String status = r.has("status") ? r.get("status").getAsString() : "open";
        Label chip = new Label(type.toUpperCase(java.util.Locale.ROOT)
                + (r.has("item") && !r.get("item").isJsonNull() ? " · " + r.get("item").getAsString() : ""));
        // Suggestions are blue; bugs, broken items and any other type are red.
        String colour = type.equals("suggestion") ? "#7FB2FF" : "#FF6B73";
        chip.setStyle("-fx-text-fill: " + colour + "; -fx-font-size: 10px; -fx-font-weight: bold;");
        Label meta = new Label(r.get("name").getAsString() + "  ·  " + r.get("version").getAsString()
                + "  ·  " + TIME.format(Instant.ofEpochMilli(r.get("at").getAsLong()))
                + "  ·  " + status);
        meta.setStyle("-fx-text-fill: -velo-text-3; -fx-font-size: 11px;");
        Label t = new Label(r.has("title") ? r.get("title").getAsString() : "");
        t.setWrapText(true);
        t.setStyle("-fx-text-fill: -velo-text; -fx-font-size: 14px; -fx-font-weight: bold;");
        c.getChildren().addAll(chip, t, meta);
        if (r.has("text") && !r.get("text").getAsString().isBlank()) c.getChildren().add(muted(r.get("text").getAsString()));

        // Files: one button each; downloads the file and opens it.
        javafx.scene.layout.FlowPane files = new javafx.scene.layout.FlowPane(6, 6);
        if (r.has("files")) for (JsonElement f : r.getAsJsonArray("files")) {
            String name = f.getAsString();
            Button b = button(name, false);
            // Each file button opens a save dialog for that file of this report.
            b.setOnAction(e -> download(id, name));
            files.getChildren().add(b);
        }
        c.getChildren().add(files);

        // Owner actions: status change + the YouTrack link.
        HBox actions = new HBox(8);
        for (String s : List.of("open", "fixed", "wontfix")) {
            // The labels read Open, Fixed and Won't fix, and the button matching the current
            // status is the primary one.
            Button b = button(s.equals("wontfix") ? "Won't fix" : s.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + s.substring(1), s.equals(status));
            b.setOnAction(e -> CompletableFuture.runAsync(() -> {
                // On success the whole results page is rebuilt and refetched so the new status
                // shows. A failure is only logged and the page stays as it was.
                try { TesterApi.reportStatus(id, s); LauncherLog.info("[tester] report " + id + " -> " + s); Platform.runLater(() -> show("results")); }
                catch (TesterApi.TesterError ex) { LauncherLog.warn("[tester] status change failed: " + ex.getMessage(), null); }
            }));
            actions.getChildren().add(b);
        }
        if (r.has("youtrack") && !r.get("youtrack").isJsonNull()) {
            String issue = r.get("youtrack").getAsString();
            Button open = button("Open " + issue + " in YouTrack", false);
            // Opens the linked issue in the external tracker through CoinsView.openUrl.
            open.setOnAction(e -> CoinsView.openUrl("https://tracker.example/issue/" + issue));
            actions.getChildren().add(open);
        }
        c.getChildren().add(actions);
        return c;
    }

    /**
     * Asks where to save, offering id-name as the default; cancelling simply returns. The download
     * and the opening run off the FX thread, the saved file is opened with the desktop's default
     * app, and any failure is only logged.
     */
    private static void download(String id, String name) {
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setInitialFileName(id + "-" + name);
        java.io.File target = chooser.showSaveDialog(stage);
        if (target == null) return;
        CompletableFuture.runAsync(() -> {
            try {
                TesterApi.reportFile(id, name, target.toPath());
                LauncherLog.info("[tester] downloaded " + name + " of report " + id);
                java.awt.Desktop.getDesktop().open(target);
            } catch (Exception e) { LauncherLog.warn("[tester] download failed: " + e.getMessage(), null); }
        });
    }

}
