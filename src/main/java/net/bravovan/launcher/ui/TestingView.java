/*
 * Builds the tester "Testing" page as a JavaFX node tree, plus two overlay popups added to a
 * caller-supplied StackPane. build() returns a scroll pane at once with a placeholder. load then
 * fetches the user's tester status, the builds and, for owners, an overview on a background
 * thread, and hands the results to render on the FX thread, which replaces the page's children.
 * Each result button posts an event through TesterApi and writes into a feedback JsonObject shared
 * by every row of that build card, so the state pill updates without a refetch. maybeShowWhatsNew
 * writes a marker file per version once notes are found, so that popup is not shown again for that
 * version.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.launch.TesterUpdate;
import net.bravovan.launcher.launch.UpdateService;
import net.bravovan.launcher.social.TesterApi;

/** "Testing" page: tester builds with per-item result buttons, and the owner's testers panel
 *  (per build: downloaded, launches, minutes, test items answered, broken).
 *  Non-testers see "not a tester yet". */
public final class TestingView {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private TestingView() {
    }

    /**
     * Returns the scroll pane right away. The inner VBox is what load and render fill later, so
     * the caller never waits on the network.
     */
    public static Node build() {
        VBox page = new VBox(18);
        page.getStyleClass().add("tester-page");
        page.setPadding(new Insets(26, 32, 32, 32));

        Label loading = new Label("Loading the tester builds...");
        loading.getStyleClass().add("t-muted");
        page.getChildren().add(loading);

        ScrollPane scroll = new ScrollPane(page);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("scroll-pane");
        // The loading label stays visible until render clears the page on the FX thread.
        load(page);
        return scroll;
    }

    /** Fetches me + builds (+ owner: overview) off the FX thread, then renders. */
    private static void load(VBox page) {
        // runAsync runs on the common ForkJoinPool, which keeps the TesterApi network calls off
        // the FX thread.
        CompletableFuture.runAsync(() -> {
            JsonObject me;
            JsonArray builds = new JsonArray();
            JsonObject overview = null;
            String problem = null;
            try {
                me = TesterApi.me();
                // Builds are fetched only for testers or owners. Anyone else gets an empty array,
                // but render returns at the "not a tester" notice before that array is used.
                boolean allowed = me.get("tester").getAsBoolean() || me.get("owner").getAsBoolean();
                if (allowed) {
                    builds = TesterApi.builds();
                    if (me.get("owner").getAsBoolean()) {
                        overview = TesterApi.overview();
                    }
                }
            } catch (TesterApi.TesterError e) {
                // A null me is the signal render uses to show the "Not connected" notice, with
                // this error message as its text.
                me = null;
                problem = e.getMessage();
            }
            // The lambda needs effectively final copies because me, builds, overview and problem
            // are reassigned above.
            JsonObject meF = me;
            JsonArray buildsF = builds;
            JsonObject overviewF = overview;
            String problemF = problem;
            // All scene-graph changes are made on the FX thread, so the render call is queued with
            // runLater.
            Platform.runLater(() -> render(page, meF, buildsF, overviewF, problemF));
        });
    }

    private static void render(VBox page, JsonObject me, JsonArray builds,
                               JsonObject overview, String problem) {
        // Clears either the loading label or the previous render, since load is also called again
        // after an update check.
        page.getChildren().clear();
        // The hero is added in every branch, including the not-connected and non-tester cases,
        // where builds is empty.
        page.getChildren().add(hero(page, builds));

        // When me is null but no message was captured, the generic sign-in text is shown instead.
        if (me == null) {
            page.getChildren().add(notice("Not connected",
                    problem == null ? "Sign in and connect to the Velo Network to see the tester builds."
                                    : problem));
            return;
        }
        boolean tester = me.get("tester").getAsBoolean();
        boolean owner = me.get("owner").getAsBoolean();
        if (!tester && !owner) {
            page.getChildren().add(notice("You're not a tester (yet)",
                    "Tester builds are only for players with the Tester role on the Velo Discord. "
                            + "Got the role? Link your account with /link in Discord - it can take up to "
                            + "five minutes to show up here."));
            return;
        }

        // "mine" maps version strings to this user's per-build stats. If it is missing or not an
        // object, every build gets an empty stat.
        JsonObject mine = me.has("mine") && me.get("mine").isJsonObject()
                ? me.getAsJsonObject("mine") : new JsonObject();

        // overview is non-null only when load saw the owner flag. The owner panel is placed before
        // the builds so it still shows when there are none.
        if (owner && overview != null) {
            page.getChildren().add(testersCard(overview));
        }

        if (builds.isEmpty()) {
            page.getChildren().add(notice("No tester builds yet", "The first one shows up here "
                    + "as soon as it's uploaded."));
            return;
        }

        // Shows at most six builds. The counter is bumped inside the check: the sixth card leaves
        // shown at 6, and the seventh pass breaks on 6 >= 6. shown == 1 marks only the first
        // element as the newest, as hero also treats index 0 as newest.
        int shown = 0;
        for (JsonElement b : builds) {
            if (shown++ >= 6) break;
            JsonObject build = b.getAsJsonObject();
            String version = build.get("version").getAsString();
            // A version with no entry in mine gets an empty stat, so its card shows no answers and
            // no "Used in game" pills.
            JsonObject stat = mine.has(version) ? mine.getAsJsonObject(version) : new JsonObject();
            page.getChildren().add(buildCard(build, stat, shown == 1));
        }

        // Records that the tester page was seen on the running build.
        TesterApi.event(TesterApi.eventOf("seen", AppVersion.VERSION));
    }

    // === UI PARTS ===

    /** Page header with the running version and the update action. */
    private static Node hero(VBox page, JsonArray builds) {
        Label badge = new Label("TESTER");
        badge.getStyleClass().add("tester-badge");
        Label title = new Label("Testing");
        title.getStyleClass().add("page-title");
        HBox titleRow = new HBox(12, title, badge);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        Label sub = new Label("Everything in development lands here first. Try what's new, "
                + "tell us what works and what breaks.");
        sub.getStyleClass().add("page-subtitle");
        sub.setWrapText(true);

        Label current = new Label(AppVersion.VERSION);
        current.getStyleClass().add("tester-build-number");
        Label currentLabel = new Label("YOU'RE ON");
        currentLabel.getStyleClass().add("t-overline");
        VBox currentBox = new VBox(2, currentLabel, current);

        Label status = new Label();
        status.getStyleClass().add("settings-row-hint");
        status.setWrapText(true);
        // The bar is hidden and unmanaged, so it takes no layout space until a check starts.
        ProgressBar bar = new ProgressBar(0);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.setVisible(false);
        bar.setManaged(false);
        Button action = new Button("Check for updates");
        action.getStyleClass().add("primary-button");

        // Initial state from the newest build in the fetched list.
        String newest = builds.isEmpty() ? null
                : builds.get(0).getAsJsonObject().get("version").getAsString();
        // A build that is already downloaded takes priority over the list. For example, running
        // 1.2 with 1.3 listed and nothing ready gives "Update to 1.3". An empty list leaves the
        // status blank and the button reading "Check for updates".
        String ready = TesterUpdate.readyVersion();
        if (ready != null) {
            status.setText("Build " + ready + " is downloaded - restart to start it.");
            action.setText("Restart now");
        } else if (newest != null && UpdateService.compare(newest, AppVersion.VERSION) > 0) {
            status.setText("Build " + newest + " is out - get it now.");
            action.setText("Update to " + newest);
        } else if (newest != null) {
            status.setText("You have the newest tester build.");
        }

        // readyVersion is queried again at click time, so a build that finished downloading after
        // this hero was built restarts instead of starting another check.
        action.setOnAction(e -> {
            if (TesterUpdate.readyVersion() != null) {
                TesterUpdate.restartNow();
                return;
            }
            // Disabling the button blocks a second concurrent check while this one runs.
            action.setDisable(true);
            bar.setVisible(true);
            bar.setManaged(true);
            // check blocks on this background thread. Its text and progress callbacks are
            // marshalled onto the FX thread before they touch the label and bar.
            CompletableFuture.runAsync(() -> {
                TesterUpdate.Result r = TesterUpdate.check(
                        text -> Platform.runLater(() -> status.setText(text)),
                        p -> Platform.runLater(() -> bar.setProgress(p)));
                // Whatever the result, the button is re-enabled and the bar hidden again before
                // the status is set.
                Platform.runLater(() -> {
                    action.setDisable(false);
                    bar.setVisible(false);
                    bar.setManaged(false);
                    if (r.ready()) {
                        status.setText("Build " + TesterUpdate.readyVersion()
                                + " is ready - restart to start it.");
                        action.setText("Restart now");
                    } else if (r.problem() != null
                            && !"not-tester".equals(r.problem())) {
                        // A "not-tester" problem is not reported as a failure. It falls through to
                        // the newest-build message below.
                        status.setText("Update failed: " + r.problem());
                    } else {
                        status.setText("You have the newest tester build.");
                        // Reloading replaces the whole page, including this hero, with a fresh
                        // render from a new fetch.
                        load(page); // refresh the list
                    }
                });
            });
        });

        // The right column is capped at 360 wide. The gap region grows to push it to the card's
        // right edge.
        VBox right = new VBox(8, status, bar, action);
        right.setAlignment(Pos.CENTER_RIGHT);
        right.setMaxWidth(360);
        HBox.setHgrow(right, Priority.ALWAYS);

        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox card = new HBox(20, currentBox, gap, right);
        card.setAlignment(Pos.CENTER_LEFT);
        card.getStyleClass().addAll("settings-card", "tester-hero");

        VBox hero = new VBox(10, titleRow, sub, card);
        return hero;
    }

    /**
     * A titled card with wrapping body text, used for every empty or blocked state.
     */
    private static Node notice(String title, String text) {
        Label t = new Label(title);
        t.getStyleClass().add("settings-card-title");
        Label body = new Label(text);
        body.getStyleClass().add("settings-row-hint");
        body.setWrapText(true);
        VBox card = new VBox(8, t, body);
        card.getStyleClass().add("settings-card");
        return card;
    }

    /** One build card: notes + the test checklist with state buttons. */
    private static Node buildCard(JsonObject build, JsonObject stat, boolean newest) {
        String version = build.get("version").getAsString();
        JsonObject notes = build.has("notes") && build.get("notes").isJsonObject()
                ? build.getAsJsonObject("notes") : new JsonObject();

        Label versionLabel = new Label(version);
        versionLabel.getStyleClass().add("tester-version");
        HBox head = new HBox(10, versionLabel);
        head.setAlignment(Pos.CENTER_LEFT);
        // "You're on this" wins when the version matches the running one. "New" appears only on
        // the first card, and only if that build is newer. For example, running 1.2 with a first
        // card of 1.3 gives "New", while a later card of 1.4 gets no pill.
        if (version.equals(AppVersion.VERSION)) {
            head.getChildren().add(pill("You're on this", "tester-pill-current"));
        } else if (newest && UpdateService.compare(version, AppVersion.VERSION) > 0) {
            head.getChildren().add(pill("New", "tester-pill-new"));
        }
        if (notes.has("createdAt")) {
            // createdAt is read as epoch milliseconds and shown relative to now by ago.
            Label when = new Label(ago(notes.get("createdAt").getAsLong()));
            when.getStyleClass().add("t-muted");
            head.getChildren().add(when);
        }

        VBox card = new VBox(12, head);
        card.getStyleClass().addAll("settings-card", "tester-build");

        if (notes.has("title")) {
            Label t = new Label(notes.get("title").getAsString());
            t.getStyleClass().add("tester-build-title");
            t.setWrapText(true);
            card.getChildren().add(t);
        }
        if (notes.has("summary")) {
            Label s = new Label(notes.get("summary").getAsString());
            s.getStyleClass().add("settings-row-hint");
            s.setWrapText(true);
            card.getChildren().add(s);
        }
        // The section appears only when changes is a non-empty array.
        if (notes.has("changes") && notes.get("changes").isJsonArray()
                && !notes.getAsJsonArray("changes").isEmpty()) {
            card.getChildren().add(section("WHAT CHANGED"));
            VBox list = new VBox(5);
            for (JsonElement c : notes.getAsJsonArray("changes")) {
                Label dot = new Label("•");
                dot.getStyleClass().add("tester-dot");
                Label text = new Label(c.getAsString());
                text.setWrapText(true);
                text.getStyleClass().add("tester-change");
                HBox row = new HBox(8, dot, text);
                HBox.setHgrow(text, Priority.ALWAYS);
                list.getChildren().add(row);
            }
            card.getChildren().add(list);
        }
        if (notes.has("test") && notes.get("test").isJsonArray()
                && !notes.getAsJsonArray("test").isEmpty()) {
            JsonArray tests = notes.getAsJsonArray("test");
            // This feedback object is shared by every testRow of the card, and rows write into it
            // when a result is tapped. When it comes from stat, it is the same object held in me's
            // "mine".
            JsonObject feedback = stat.has("feedback") ? stat.getAsJsonObject("feedback")
                    : new JsonObject();
            // "Used in game" - modules this tester has used on this build.
            Set<String> used = new HashSet<>();
            if (stat.has("features")) {
                // features lists the module names this tester used on the build. Each one is
                // matched against an item's modules in testRow.
                stat.getAsJsonArray("features").forEach(f -> used.add(f.getAsString()));
            }
            // Counts test items whose id has a feedback entry, computed once when the card is
            // built. For example, three items with answers for two ids gives "2 / 3 DONE".
            long done = tests.asList().stream()
                    .filter(t -> feedback.has(t.getAsJsonObject().get("id").getAsString()))
                    .count();
            card.getChildren().add(section("WHAT TO TEST  ·  " + done + " / " + tests.size() + " DONE"));
            VBox items = new VBox(8);
            for (JsonElement t : tests) {
                items.getChildren().add(testRow(version, t.getAsJsonObject(), feedback, used));
            }
            card.getChildren().add(items);
        }
        return card;
    }

    /** One test item: title, how-to, used-in-game pill, optional comment, result buttons. */
    private static Node testRow(String version, JsonObject item, JsonObject feedback, Set<String> used) {
        String id = item.get("id").getAsString();
        // An item with no title shows its id instead.
        Label title = new Label(item.has("title") ? item.get("title").getAsString() : id);
        title.getStyleClass().add("tester-item-title");
        title.setWrapText(true);
        HBox titleRow = new HBox(8, title);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        if (item.has("modules") && item.get("modules").isJsonArray()) {
            // The pill appears if any one of the item's modules is in the used set.
            boolean touched = item.getAsJsonArray("modules").asList().stream()
                    .anyMatch(m -> used.contains(m.getAsString()));
            if (touched) {
                titleRow.getChildren().add(pill("Used in game", "tester-pill-used"));
            }
        }

        // Answered state (works/broken/skip) + optional free-text comment. The result
        // can be changed by tapping again. A pill shows the current state.
        Label state = new Label();
        // Reads the shared feedback object on every run, so it reflects clicks. It strips the
        // previous state class before adding the new one. Any state other than works or broken is
        // shown as Skipped.
        Runnable showState = () -> {
            JsonObject f = feedback.has(id) ? feedback.getAsJsonObject(id) : null;
            String s = f == null ? null : f.get("state").getAsString();
            state.getStyleClass().removeAll("tester-pill-works", "tester-pill-broken",
                    "tester-pill-skip");
            state.getStyleClass().add("tester-pill");
            if (s == null) {
                state.setText("Not tested");
                state.getStyleClass().add("tester-pill-skip");
            } else {
                state.setText("works".equals(s) ? "Works" : "broken".equals(s) ? "Broken" : "Skipped");
                state.getStyleClass().add("works".equals(s) ? "tester-pill-works"
                        : "broken".equals(s) ? "tester-pill-broken" : "tester-pill-skip");
            }
        };
        // The first run sets the pill from the answer loaded with the page.
        showState.run();
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        titleRow.getChildren().addAll(gap, state);

        VBox box = new VBox(6, titleRow);
        if (item.has("how")) {
            Label how = new Label(item.get("how").getAsString());
            how.getStyleClass().add("settings-row-hint");
            how.setWrapText(true);
            box.getChildren().add(how);
        }

        TextField comment = new TextField();
        comment.setPromptText("What happened? (optional)");
        JsonObject existing = feedback.has(id) ? feedback.getAsJsonObject(id) : null;
        // A JSON null comment is skipped because getAsString on a JsonNull throws. Only a real
        // string prefills the field.
        if (existing != null && existing.has("comment") && !existing.get("comment").isJsonNull()) {
            comment.setText(existing.get("comment").getAsString());
        }
        HBox.setHgrow(comment, Priority.ALWAYS);

        Button works = new Button("Works");
        works.getStyleClass().addAll("ghost-button", "tester-works");
        Button broken = new Button("Broken");
        broken.getStyleClass().addAll("ghost-button", "tester-broken");
        Button skip = new Button("Skip");
        skip.getStyleClass().add("ghost-button");
        // Each button's value is picked by reference identity, and each value is captured by its
        // own handler.
        for (Button b : new Button[]{works, broken, skip}) {
            String value = b == works ? "works" : b == broken ? "broken" : "skip";
            b.setOnAction(e -> {
                // Sends the result and updates the local state right away.
                JsonObject ev = TesterApi.eventOf("feedback", version);
                ev.addProperty("item", id);
                ev.addProperty("state", value);
                // Blank comments are left out of the event. Others are sent with surrounding
                // whitespace stripped.
                if (!comment.getText().isBlank()) {
                    ev.addProperty("comment", comment.getText().strip());
                }
                TesterApi.event(ev);
                // The new local entry replaces any earlier answer for this id and holds only the
                // state, not the comment. showState then reads it back.
                JsonObject local = new JsonObject();
                local.addProperty("state", value);
                feedback.add(id, local);
                showState.run();
            });
        }
        HBox actions = new HBox(8, comment, works, broken, skip);
        actions.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().add(actions);
        box.getStyleClass().add("tester-item");
        return box;
    }

    /** Owner-only panel: per tester and build - downloaded, launches, minutes, items, broken. */
    private static Node testersCard(JsonObject overview) {
        Label title = new Label("Testers");
        title.getStyleClass().add("settings-card-title");
        Label hint = new Label("Per build: downloaded, launched, minutes played, test items "
                + "answered, broken reports. Only you see this.");
        hint.getStyleClass().add("settings-row-hint");
        hint.setWrapText(true);
        VBox card = new VBox(10, title, hint);
        card.getStyleClass().addAll("settings-card", "tester-owner");

        // Missing keys default to empty arrays, so a sparse overview still renders the card.
        JsonArray builds = overview.has("builds") ? overview.getAsJsonArray("builds") : new JsonArray();
        JsonArray testers = overview.has("testers") ? overview.getAsJsonArray("testers") : new JsonArray();
        // With no testers, only a hint is shown and the build loop is skipped.
        if (testers.isEmpty()) {
            Label none = new Label("Nobody yet - give someone the Tester role on Discord "
                    + "(they need to /link their account).");
            none.getStyleClass().add("t-muted");
            none.setWrapText(true);
            card.getChildren().add(none);
            return card;
        }
        for (JsonElement t : testers) {
            JsonObject tester = t.getAsJsonObject();
            String name = tester.get("name").getAsString();
            JsonObject per = tester.has("builds") ? tester.getAsJsonObject("builds") : new JsonObject();
            Node head = Heads.head(tester.get("uuid").getAsString(), name, 28);
            Label nameLabel = new Label(name);
            nameLabel.getStyleClass().add("t-strong");

            // The last activity of this tester (across all builds) - a stale tester stands out.
            long last = 0;
            // Takes the latest lastSeen across all of this tester's builds, with 0 meaning none.
            // For example, values 1000 and 5000 give 5000, which is shown through ago.
            for (Map.Entry<String, JsonElement> e : per.entrySet()) {
                JsonObject s = e.getValue().getAsJsonObject();
                last = Math.max(last, s.has("lastSeen") ? s.get("lastSeen").getAsLong() : 0L); // 0 = never
            }
            Label lastLabel = new Label(last == 0 ? "never active" : "active " + ago(last));
            // A tester who was never active is styled with the broken pill class so they stand
            // out.
            lastLabel.getStyleClass().add(last == 0 ? "tester-pill-broken" : "t-muted");
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            HBox row = new HBox(10, head, nameLabel, gap, lastLabel);
            row.setAlignment(Pos.CENTER_LEFT);

            FlowPane stats = new FlowPane(8, 6);
            int shown = 0;
            for (JsonElement b : builds) {
                // Only the first three overview builds get a chip per tester. Any later build is
                // not shown.
                if (shown++ >= 3) break; // only the first three builds
                JsonObject build = b.getAsJsonObject();
                String version = build.get("version").getAsString();
                int items = 0;
                JsonObject notes = build.has("notes") && build.get("notes").isJsonObject()
                        ? build.getAsJsonObject("notes") : new JsonObject();
                // items is the length of the build's test array, or 0 when the notes have none.
                if (notes.has("test")) items = notes.getAsJsonArray("test").size();
                stats.getChildren().add(statChip(version,
                        per.has(version) ? per.getAsJsonObject(version) : null, items));
            }
            VBox entry = new VBox(6, row, stats);
            entry.getStyleClass().add("tester-owner-row");
            card.getChildren().add(entry);
        }
        return card;
    }

    private static Node statChip(String version, JsonObject s, int items) {
        Label v = new Label(version);
        v.getStyleClass().add("t-mono");
        String text;
        String style;
        // && binds tighter than ||, so the chip reads "not downloaded" when s is null, or when
        // there is no nonzero downloadedAt and no nonzero launches. For example, downloadedAt 0
        // with launches 2 still shows the stats.
        if (s == null || (!s.has("downloadedAt") || s.get("downloadedAt").getAsLong() == 0)
                && !(s.has("launches") && s.get("launches").getAsInt() != 0)) {
            text = "not downloaded";
            style = "tester-chip-none";
        } else {
            int launches = s.has("launches") ? s.get("launches").getAsInt() : 0;
            // Minutes may be fractional and are rounded, so 9.6 becomes 10.
            long minutes = Math.round(s.has("minutes") ? s.get("minutes").getAsDouble() : 0);
            JsonObject fb = s.has("feedback") ? s.getAsJsonObject("feedback") : new JsonObject();
            // Counts feedback entries whose state is "broken". The chip adds that count only when
            // it is above zero.
            long broken = fb.entrySet().stream()
                    .filter(e -> "broken".equals(e.getValue().getAsJsonObject().get("state").getAsString()))
                    .count();
            text = "↓  " + launches + " launches  ·  " + minutes + " min  ·  "
                    + fb.size() + "/" + items + " tested"
                    + (broken > 0 ? "  ·  " + broken + " broken" : "");
            // A chip counts as good only with at least 10 minutes and at least one answer. For
            // example, 12 minutes with no answers stays "some".
            style = minutes >= 10 && fb.size() > 0 ? "tester-chip-good" : "tester-chip-some";
        }
        Label t = new Label(text);
        HBox chip = new HBox(8, v, t);
        chip.setAlignment(Pos.CENTER_LEFT);
        chip.getStyleClass().addAll("tester-chip", style);
        return chip;
    }

    private static Label section(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("t-overline");
        return l;
    }

    private static Label pill(String text, String style) {
        Label l = new Label(text);
        l.getStyleClass().addAll("tester-pill", style);
        return l;
    }

    static String ago(long millis) {
        // Under 2 minutes gives "just now", and a future timestamp does too, since its negative
        // minutes fall below 2. 90 minutes gives "1 h ago", and 36 hours gives "1 day ago".
        Duration d = Duration.between(Instant.ofEpochMilli(millis), Instant.now());
        if (d.toMinutes() < 2) return "just now";
        if (d.toHours() < 1) return d.toMinutes() + " min ago";
        if (d.toDays() < 1) return d.toHours() + " h ago";
        return d.toDays() + (d.toDays() == 1 ? " day ago" : " days ago");
    }

    // === WHAT'S NEW POPUP ===

    /** Shows the notes of the running build to a tester once per version; a marker file in the
     *  config directory records that the popup was shown. */
    public static void maybeShowWhatsNew(StackPane layers, Runnable openTesting) {
        String version = AppVersion.VERSION;
        // The marker name includes the running version, so each new version shows its popup once.
        // The check runs on the calling thread.
        Path marker = VeloPaths.config().resolve("tester-seen-" + version);
        if (Files.exists(marker)) return; // already seen
        CompletableFuture.runAsync(() -> {
            JsonObject notes = null;
            try {
                // If several builds match this version, the last one that has notes wins.
                for (JsonElement b : TesterApi.builds()) {
                    JsonObject build = b.getAsJsonObject();
                    if (build.get("version").getAsString().equals(version)
                            && build.has("notes")) {
                        notes = build.getAsJsonObject("notes");
                    }
                }
            } catch (TesterApi.TesterError ignored) {
                // On an API error, no marker is written, so a later call tries again.
                return; // no popup, nothing is marked
            }
            // A version with no notes also leaves no marker and stays eligible for later calls.
            if (notes == null) return;
            JsonObject n = notes;
            Platform.runLater(() -> {
                try {
                    // The marker is written before the popup is shown. A write failure is ignored:
                    // the popup still appears, but it can appear again on a later call.
                    Files.createDirectories(marker.getParent());
                    Files.writeString(marker, "1");
                } catch (IOException ignored) {
                }
                showWhatsNew(layers, version, n, openTesting);
            });
        });
    }

    private static void showWhatsNew(StackPane layers, String version, JsonObject notes,
                                     Runnable openTesting) {
        // dim is a full overlay added on top of layers, and closing the popup removes it.
        StackPane dim = new StackPane();
        dim.getStyleClass().add("tester-dim");

        Label badge = new Label("TESTER BUILD " + version);
        badge.getStyleClass().add("tester-badge");
        Label title = new Label(notes.has("title")
                ? notes.get("title").getAsString() : "What's new");
        title.getStyleClass().add("tester-popup-title");
        title.setWrapText(true);

        VBox body = new VBox(6);
        if (notes.has("changes")) {
            int n = 0;
            for (JsonElement c : notes.getAsJsonArray("changes")) {
                // Lists at most eight changes. The counter reaches 8 after the eighth change, and
                // the next pass breaks.
                if (n++ >= 8) break; // the details live on the Testing page
                Label l = new Label("•  " + c.getAsString());
                l.setWrapText(true);
                l.getStyleClass().add("tester-change");
                body.getChildren().add(l);
            }
        }
        int tests = notes.has("test") ? notes.getAsJsonArray("test").size() : 0;
        // With no test items, the line is empty and the button reads "Open Testing" instead of
        // "Start testing".
        Label testLine = new Label(tests == 0 ? ""
                : tests + (tests == 1 ? " thing" : " things") + " to test in this build.");
        testLine.getStyleClass().add("t-strong");

        Button open = new Button(tests == 0 ? "Open Testing" : "Start testing");
        open.getStyleClass().add("primary-button");
        Button later = new Button("Later");
        later.getStyleClass().add("ghost-button");
        HBox buttons = new HBox(10, later, open);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox card = new VBox(14, badge, title, body, testLine, buttons);
        card.getStyleClass().add("tester-popup");
        card.setMaxWidth(520);
        // USE_PREF_SIZE keeps the card from stretching to fill the dim StackPane's height.
        card.setMaxHeight(Region.USE_PREF_SIZE);
        dim.getChildren().add(card);

        Runnable close = () -> layers.getChildren().remove(dim);
        // Later just closes; the details stay one click away on the Testing page.
        later.setOnAction(e -> close.run());
        // The popup is removed before openTesting runs.
        open.setOnAction(e -> { close.run(); openTesting.run(); });
        layers.getChildren().add(dim);
    }

    // === AUTO-UPDATE POPUP (tester-only builds) ===

    /** Popup telling the tester that a newer build is downloaded and ready to restart into. */
    public static void showUpdateReady(StackPane layers, String version, JsonObject build) {
        // A null version shows nothing.
        if (version == null) return;
        // With no build or no notes object, the title is just the version.
        JsonObject notes = build != null && build.has("notes") && build.get("notes").isJsonObject()
                ? build.getAsJsonObject("notes") : new JsonObject();

        StackPane dim = new StackPane();
        dim.getStyleClass().add("tester-dim");

        Label badge = new Label("NEW TESTER BUILD");
        badge.getStyleClass().add("tester-badge");
        Label title = new Label(version
                + (notes.has("title") ? "  ·  " + notes.get("title").getAsString() : ""));
        title.getStyleClass().add("tester-popup-title");
        title.setWrapText(true);
        Label text = new Label("It's downloaded. Restart to start it - the launcher "
                + "closes and opens again by itself.");
        text.getStyleClass().add("settings-row-hint");
        text.setWrapText(true);

        Button restart = new Button("Restart now");
        restart.getStyleClass().add("primary-button");
        Button later = new Button("Later");
        later.getStyleClass().add("ghost-button");
        HBox buttons = new HBox(10, later, restart);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox card = new VBox(14, badge, title, text, buttons);
        card.getStyleClass().add("tester-popup");
        card.setMaxWidth(480);
        card.setMaxHeight(Region.USE_PREF_SIZE);
        dim.getChildren().add(card);

        // Later only closes the popup.
        later.setOnAction(e -> layers.getChildren().remove(dim));
        // Restart does not remove the popup itself; it only calls TesterUpdate.restartNow.
        restart.setOnAction(e -> TesterUpdate.restartNow());
        layers.getChildren().add(dim);
    }
}
