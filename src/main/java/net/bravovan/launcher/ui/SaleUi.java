/*
 * Turns the "sale" object of a catalog JsonObject into JavaFX nodes. sale() drops a sale whose
 * "until" time has passed, and every builder reads "percent", "name", "from", "until" and "id"
 * from what it returns. The banner is a pill-shaped strip whose countdown runs toward "from"
 * before the sale is live and toward "until" after. It is refreshed each second by a Timeline that
 * starts and stops as the strip enters or leaves a scene. maybePopup shows the pop-up once per
 * sale id, keeping the shown ids in a text file, and popup pushes a scrim-and-card layer onto the
 * given StackPane that removes itself after a fade.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.util.Duration;

import net.bravovan.launcher.data.VeloPaths;

/**
 * Holds only static builders and helpers, so it is never instantiated.
 */
public final class SaleUi {
    /**
     * Font prefixes that later style strings start with; each ends in a semicolon so further
     * declarations can be appended directly.
     */
    private static final String MONO = "-fx-font-family: 'Geist Mono';";
    private static final String DISPLAY = "-fx-font-family: 'Archivo SemiExpanded ExtraBold', " +
            "'Archivo SemiExpanded', 'Geist';";

    private SaleUi() {
    }

    /** The sale from the published catalog, unless it has already ended. */
    public static JsonObject sale(JsonObject catalog) {
        // Returns null when there is no catalog, no "sale" key, or a "sale" value that is not an
        // object, such as JSON null.
        if (catalog == null || !catalog.has("sale") || !catalog.get("sale").isJsonObject()) return null;
        JsonObject sale = catalog.getAsJsonObject("sale");
        long now = System.currentTimeMillis();
        // "until" is epoch milliseconds and the end is exclusive: at exactly that instant the sale
        // already counts as over.
        if (now >= sale.get("until").getAsLong()) return null;    // ended
        return sale;
    }

    /**
     * Live if the "active" flag is set or the clock has reached "from", so a sale with the flag
     * false still counts as live once its start time passes.
     */
    private static boolean active(JsonObject sale) {
        return sale.get("active").getAsBoolean() || System.currentTimeMillis() >= sale.get("from").getAsLong();
    }

    /** The sale when it is active and covers Velo Coins, otherwise null. */
    public static JsonObject liveCoins(JsonObject catalog) {
        JsonObject sale = sale(catalog);
        // Requires the "active" flag itself, not active(), and unlike what() it treats a missing
        // "coins" key as not covered.
        return sale != null && sale.get("active").getAsBoolean()
                && sale.has("coins") && sale.get("coins").getAsBoolean() ? sale : null;
    }

    /** A price with the line struck through. */
    public static Node struck(String text, double size) {
        Text was = new Text(text);
        // The size goes in as pixels; the gray fill and strike mark the old price in deal rows.
        was.setStyle("-fx-font-size: " + size + "px; -fx-fill: #8E8E98; -fx-strikethrough: true;");
        return was;
    }

    private static String what(JsonObject sale) {
        // A missing "coins" or "plus" key counts as included; any case without coins falls through
        // to the plus wording.
        boolean coins = !sale.has("coins") || sale.get("coins").getAsBoolean();
        boolean plus = !sale.has("plus") || sale.get("plus").getAsBoolean();
        return coins && plus ? "Velo Coins & Velo+" : coins ? "every coin pack" : "Velo+";
    }

    /** Format milliseconds left as "3d 04:12:09". */
    private static String clock(long millis) {
        // Negative time left clamps to zero; for example 273129000 ms gives s=273129, d=3, then 03
        // hours, 52 minutes, 09 seconds, so "3d 03:52:09".
        long s = Math.max(0, millis / 1000);
        long d = s / 86400;
        return (d > 0 ? d + "d " : "") + String.format(Locale.ROOT, "%02d:%02d:%02d",
                s / 3600 % 24, s / 60 % 60, s % 60);
    }

    /**
     * The launcher-home banner: a tinted glass strip with the sale name, the discount,
     * a live ticking clock, and a shimmer sweep. Clicking it opens the shop.
     */
    public static Node banner(JsonObject sale, Runnable open) {
        // Height 52 is at or above the 48 threshold, so this form always builds the full-size row.
        return banner(sale, open, 52);
    }

    public static Node banner(JsonObject sale, Runnable open, double height) {
        // Decided once at build time: the labels and the timestamp the clock counts toward stay
        // fixed, so a pre-sale strip shows zeros after "from" passes until it is rebuilt.
        boolean live = active(sale);
        // For example, height 40 gives the slim layout: 30 px button, 12 px button text, 13 px
        // name, 10 px spacing and 14 px left padding.
        boolean slim = height < 48;   // short strips get the condensed row
        int percent = sale.get("percent").getAsInt();

        Label name = new Label(sale.get("name").getAsString().toUpperCase(Locale.ROOT));
        name.setStyle(DISPLAY + "-fx-font-size: 15px; -fx-text-fill: white;");
        // USE_PREF_SIZE as the minimum stops the row from shrinking the name into an ellipsis.
        name.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        Label off = new Label(percent + "% OFF");
        // The -velo-* values are CSS looked-up colors, so they resolve only if a stylesheet on the
        // scene defines them.
        off.setStyle(DISPLAY + "-fx-font-size: 12px; -fx-text-fill: -velo-on-accent; "
                + "-fx-background-color: -velo-accent;"
                + "-fx-background-radius: 999; -fx-padding: 4 10 4 10;");
        off.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        // startsLabel is used only before the sale is live, giving text such as "starts tomorrow
        // on every coin pack".
        Label text = new Label(live
                ? "on " + what(sale)
                : "starts " + startsLabel(sale.get("from").getAsLong()) + " on " + what(sale));
        text.setStyle("-fx-text-fill: rgba(255,255,255,0.72); -fx-font-size: 13px;");
        // Minimum width zero plus ALWAYS grow makes this label the one part of the row that
        // absorbs both extra and missing width.
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);
        text.setMaxWidth(Double.MAX_VALUE);

        // Countdown as four mono segments that tick in place.
        HBox clock = new HBox(4);
        clock.setAlignment(Pos.CENTER);
        // Keep the clock whole even if the row squeezes.
        clock.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        // parts holds only the value labels, days to seconds, for updateClock to rewrite; the days
        // tile is child 0 of clock.
        Label[] parts = new Label[4];
        String[] units = {"D", "H", "M", "S"};
        for (int i = 0; i < 4; i++) {
            Label value = new Label("00");
            value.setStyle(MONO + "-fx-font-size: 13px; -fx-text-fill: white;");
            Label unit = new Label(units[i]);
            unit.setStyle(MONO + "-fx-font-size: 9px; -fx-text-fill: rgba(255,255,255,0.5);");
            HBox tile = new HBox(2, value, unit);
            tile.setAlignment(Pos.BASELINE_CENTER);
            tile.setStyle("-fx-background-color: rgba(255,255,255,0.08); -fx-background-radius: 999;"
                    + " -fx-padding: 6 9 2 9;");
            parts[i] = value;
            clock.getChildren().add(tile);
        }
        // Recomputed from absolute time on every tick.
        Runnable updateClock = () -> {
            long now = System.currentTimeMillis();
            // For example, 90061000 ms left gives s=90061 and values 1, 1, 1, 1; days are not
            // taken modulo, so 100 or more days prints three digits.
            long s = Math.max(0, (live ? sale.get("until").getAsLong()
                    : sale.get("from").getAsLong()) - now) / 1000;
            long[] v = {s / 86400, s / 3600 % 24, s / 60 % 60, s % 60};
            for (int i = 0; i < 4; i++) parts[i].setText(String.format(Locale.ROOT, "%02d", v[i]));
            // Unmanaging as well as hiding removes the tile from layout, so no empty slot or
            // spacing remains.
            clock.getChildren().get(0).setVisible(v[0] > 0);   // no days tile when zero
            clock.getChildren().get(0).setManaged(v[0] > 0);
        };
        // Run once now so the first frame shows real values instead of "00" until the first
        // one-second keyframe fires.
        updateClock.run();

        Label endsIn = new Label(live ? "ENDS IN" : "STARTS IN");
        endsIn.setStyle(MONO + "-fx-font-size: 10px; -fx-text-fill: rgba(255,255,255,0.5);");
        endsIn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        Button go = new Button(live ? "Get the deal" : "See the deals");
        go.getStyleClass().add("primary-button");
        go.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);    // never truncate to fit
        // The button handles its own click; the row handler below ignores clicks aimed at the
        // button, so open runs once.
        go.setOnAction(e -> open.run());

        HBox row = new HBox(12, name, off, text, endsIn, clock, go);
        row.setAlignment(Pos.CENTER_LEFT);
        double buttonHeight = slim ? 30 : 36;
        // Side gap equal to the gap above and below the button.
        double gap = (height - buttonHeight) / 2 - 1;   // the border sits outside the padding
        go.setMinHeight(buttonHeight); go.setPrefHeight(buttonHeight); go.setMaxHeight(buttonHeight);
        go.setStyle("-fx-background-radius: 999; -fx-border-radius: 999; -fx-background-insets: 0;"
                + " -fx-padding: 0 15 0 15;" + (slim ? " -fx-font-size: 12px;" : ""));
        row.setPadding(new Insets(gap, gap, gap, slim ? 14 : 18));
        // Pinning min and max to the same height fixes the strip's height regardless of content.
        row.setMinHeight(height); row.setMaxHeight(height);
        if (slim) {
            // Overwrites the name style set above, so it must come after it.
            name.setStyle(DISPLAY + "-fx-font-size: 13px; -fx-text-fill: white;");
            row.setSpacing(10);
        }
        // Minimum zero so the text gives way when narrow, while the clock and button keep their size.
        row.setMinWidth(0);
        row.setStyle("-fx-background-color: linear-gradient(to right, rgba(0,0,0,0.55),"
                + " rgba(0,0,0,0.25) 60%, transparent),"
                + " radial-gradient(center 100% 50%, radius 70%, -velo-accent-soft, transparent),"
                + " -velo-glass-tint;"
                + " -fx-background-radius: 999; -fx-border-color: -velo-accent-line;"
                + " -fx-border-radius: 999; -fx-border-width: 1;");
        row.getStyleClass().add("sale-strip");

        // Shimmer sweep.
        Region sweep = new Region();
        sweep.setMouseTransparent(true);
        // Unmanaged means the StackPane neither positions nor sizes the sweep, which is why it is
        // sized by hand below; mouse transparency lets clicks reach the row.
        sweep.setManaged(false);
        sweep.setStyle("-fx-background-color: linear-gradient(to right, transparent, "
                + "rgba(255,255,255,0.10), transparent);");
        StackPane strip = new StackPane(row, sweep);
        strip.setMinWidth(0);
        // Pill-shaped clip over the whole strip.
        strip.setMaxHeight(height);
        Rectangle clip = new Rectangle();
        // An arc equal to the height makes both ends full semicircles.
        clip.setArcWidth(height); clip.setArcHeight(height);
        clip.widthProperty().bind(strip.widthProperty());
        clip.heightProperty().bind(strip.heightProperty());
        strip.setClip(clip);

        sweep.resize(140, height);
        // -200 is further left than the 140 px sweep is wide, so it stays hidden until the first
        // sweep.
        sweep.setTranslateX(-200);
        TranslateTransition move = new TranslateTransition(Duration.seconds(1.6), sweep);
        move.setFromX(-200);
        // Ending at width plus 60 carries the sweep past the right edge, and the binding keeps
        // this true when the strip is resized.
        move.toXProperty().bind(strip.widthProperty().add(60));

        Timeline loop = new Timeline(new KeyFrame(Duration.seconds(1), e -> updateClock.run()));
        loop.setCycleCount(Timeline.INDEFINITE);
        // Only the shimmer is gated; the ticking clock stays live.
        Timeline sweepLoop = new Timeline(new KeyFrame(Duration.seconds(6), e -> move.playFromStart()));
        sweepLoop.setCycleCount(Timeline.INDEFINITE);
        RenderGate.gate(sweepLoop);
        // The strip is new, so the timelines first start when it is added to a scene; stopping
        // them on removal keeps a discarded banner from ticking on.
        strip.sceneProperty().addListener((o, oldScene, scene) -> {
            if (scene == null) {
                loop.stop();
                sweepLoop.stop();
                move.stop();
            } else {
                loop.play();
                sweepLoop.play();
            }
        });

        strip.setCursor(Cursor.HAND);
        // Clicks on the row itself or on one of its labels open the shop.
        row.setOnMouseClicked(e -> {
            // A click on the button or on a clock tile's HBox does not match this test, so it does
            // not trigger open a second time here.
            if (e.getTarget() == row || e.getTarget() instanceof Label) {
                open.run();
            }
        });
        return strip;
    }

    /**
     * Calls active() on every tick, so unlike the banner the pop-up switches from "IN ..." to
     * "ENDS IN ..." once "from" passes.
     */
    private static String countdownText(JsonObject sale) {
        long now = System.currentTimeMillis();
        return active(sale)
                ? "ENDS IN " + clock(sale.get("until").getAsLong() - now)
                : "IN " + clock(sale.get("from").getAsLong() - now);
    }

    private static String startsLabel(long from) {
        java.time.LocalDate day = java.time.Instant.ofEpochMilli(from)
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        // Compares calendar dates in the system zone, not 24-hour spans: at 23:00 a start at 01:00
        // the next day reads "tomorrow", and any past date reads "today".
        long days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), day);
        // Two or more days ahead shows only the English weekday name, so a start eight days out
        // looks like one a day away from that weekday.
        return days <= 0 ? "today"
                : days == 1 ? "tomorrow" : day.getDayOfWeek().getDisplayName(
                java.time.format.TextStyle.FULL, Locale.ENGLISH);
    }

    // --- the once-per-sale pop ----------------------------------------------------

    private static java.nio.file.Path seenFile() {
        // One sale id per line, located in the directory VeloPaths.config() returns.
        return VeloPaths.config().resolve("sales-seen.txt");
    }

    private static boolean seen(String id) {
        try {
            // contains() needs a whole line equal to the id; a file that does not exist yet means
            // nothing has been seen.
            return java.nio.file.Files.exists(seenFile())
                    && java.nio.file.Files.readAllLines(seenFile()).contains(id);
        } catch (Exception e) {
            return true;   // a broken record never turns into a nag every launch
        }
    }

    private static void markSeen(String id) {
        try {
            // CREATE with APPEND starts the file on first use and adds to it afterwards; a
            // failure, such as a missing parent directory, is swallowed.
            java.nio.file.Files.writeString(seenFile(), id + "\n",
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (Exception e) {
            // worst case the pop shows again next launch
        }
    }

    /**
     * Shows the once-per-sale pop-up when an active sale hasn't been seen yet and no other
     * layer is on top.
     *
     * @return whether a pop-up was shown
     */
    public static boolean maybePopup(StackPane layers, JsonObject catalog,
                                     Runnable openCoins, Runnable openPlus) {
        JsonObject sale = sale(catalog);
        // Needs the "active" flag itself, not active(), and more than one child on layers means
        // another layer already covers the base, so the pop-up waits.
        if (sale == null || !sale.get("active").getAsBoolean() || layers.getChildren().size() > 1) return false;
        String id = sale.get("id").getAsString();
        // Without the tour property, an unseen id is recorded before the pop-up is built, so an
        // error while building still keeps it from showing again.
        if (!seen(id) && (System.getProperty("velo.launcherTour") == null
                || Boolean.getBoolean("velo.tourSale"))) {
            // Under velo.launcherTour the pop only shows with velo.tourSale and is not marked seen.
            if (System.getProperty("velo.launcherTour") == null) markSeen(id);
            popup(layers, catalog, sale, openCoins, openPlus);
            return true;
        }
        return false;
    }

    /**
     * The pop-up: a scrim over a centered card with the discount in display type, the deals,
     * and a dismissal — "Maybe later" and the scrim click both close it.
     */
    static void popup(StackPane layers, JsonObject catalog, JsonObject sale,
                      Runnable openCoins, Runnable openPlus) {
        // root stacks the full-size scrim under the card and becomes the single layer that close
        // removes.
        StackPane root = new StackPane();
        Region scrim = new Region();
        scrim.setStyle("-fx-background-color: rgba(0,0,0,0.78);");

        int percent = sale.get("percent").getAsInt();
        Label kicker = new Label(sale.get("name").getAsString().toUpperCase(Locale.ROOT) + "  ·  LIVE NOW");
        kicker.setStyle(MONO + "-fx-font-size: 12px; -fx-text-fill: -velo-accent-text; "
                + "-fx-padding: 6 9 6 9; -fx-border-color: -velo-accent; -fx-border-radius: 6;");

        Label num = new Label(percent + "%");
        num.setStyle(DISPLAY + "-fx-font-size: 104px; -fx-text-fill: linear-gradient(to bottom, "
                + "#FFFFFF 35%, derive(-velo-accent-text, 30%) 80%, -velo-accent 100%);");
        Label off = new Label("OFF");
        off.setStyle(DISPLAY + "-fx-font-size: 44px; -fx-text-fill: -velo-accent;");
        num.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        off.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        HBox big = new HBox(12, num, off);
        big.setAlignment(Pos.BOTTOM_LEFT);

        Label sub = new Label(percent + "% off " + what(sale) + " - the biggest deal Velo runs this year."
                + " Ends when the countdown runs out.");
        sub.setWrapText(true);
        sub.setStyle("-fx-text-fill: #C9C9D1; -fx-font-size: 15px;");

        // Live countdown under the headline.
        Label countdown = new Label(countdownText(sale));
        countdown.setStyle(MONO + "-fx-font-size: 13px; -fx-text-fill: white;");

        VBox left = new VBox(10, kicker, big, sub, countdown);
        left.setPrefWidth(420);
        left.setMinWidth(380);

        VBox deals = new VBox(10);
        // Defaults to EUR; codes other than EUR and USD are shown as the code itself, for example
        // "12.00 GBP".
        String currency = catalog.has("currency") ? catalog.get("currency").getAsString() : "EUR";
        String symbol = currency.equals("EUR") ? "€" : currency.equals("USD") ? "$" : currency;
        // Surface the most expensive coin pack as the headline deal.
        Runnable[] close = new Runnable[1];
        JsonArray packs = catalog.has("coinPacks") ? catalog.getAsJsonArray("coinPacks") : new JsonArray();
        JsonObject biggest = null;
        // Keeps the highest price, and on ties the first pack seen; an empty or missing array
        // leaves biggest null and no coin deal is shown.
        for (JsonElement e : packs) {
            JsonObject p = e.getAsJsonObject();
            if (biggest == null || p.get("price").getAsDouble() > biggest.get("price").getAsDouble()) {
                biggest = p;
            }
        }
        if (biggest != null && biggest.has("fullPrice") && !biggest.get("fullPrice").isJsonNull()) {
            // Bonus is added to the base count: 5000 coins plus a 1000 bonus shows "6,000", with
            // commas as grouping under Locale.ROOT.
            int coins = biggest.get("coins").getAsInt() + biggest.get("bonus").getAsInt();
            deals.getChildren().add(deal("sparkles", String.format(Locale.ROOT, "%,d Velo Coins", coins),
                    biggest.get("fullPrice").getAsDouble(), biggest.get("price").getAsDouble(), symbol,
                    () -> { close[0].run(); openCoins.run(); }));
        }
        JsonObject plus = catalog.has("plus") && catalog.get("plus").isJsonObject()
                ? catalog.getAsJsonObject("plus") : null;
        // Like the coin deal, the plus row appears only when a non-null "fullPrice" exists to
        // strike through.
        if (plus != null && plus.has("fullPrice") && !plus.get("fullPrice").isJsonNull()) {
            deals.getChildren().add(deal("crown", "Velo+ · your first month",
                    plus.get("fullPrice").getAsDouble(), plus.get("price").getAsDouble(), symbol,
                    () -> { close[0].run(); openPlus.run(); }));
        }
        Button later = new Button("Maybe later");
        later.getStyleClass().add("ghost-button");
        Button shop = new Button("Get the deal");
        shop.getStyleClass().addAll("primary-button", "button-lg");
        HBox buttons = new HBox(10, later, shop);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        deals.getChildren().add(buttons);
        deals.setAlignment(Pos.CENTER);
        deals.setPrefWidth(330);

        HBox body = new HBox(34, left, deals);
        body.setAlignment(Pos.CENTER_LEFT);
        body.setPadding(new Insets(34, 36, 32, 38));

        StackPane card = new StackPane(body);
        // Capping the maximum at the preferred size keeps the StackPane from stretching the card,
        // so it stays centered at its natural size.
        card.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);   // hug the content tightly
        card.setStyle("-fx-background-color: radial-gradient(center 90% 0%, radius 80%, "
                + "-velo-accent-line, transparent), -velo-glass-tint;"
                + " -fx-background-radius: 22; -fx-border-color: rgba(224,38,46,0.45);"
                + " -fx-border-radius: 22; -fx-border-width: 1;");
        Rectangle clip = new Rectangle();
        // An arc of 44 is twice the 22 px background and border radius, so the clip follows the
        // rounded border.
        clip.setArcWidth(44); clip.setArcHeight(44);
        clip.widthProperty().bind(card.widthProperty());
        clip.heightProperty().bind(card.heightProperty());
        card.setClip(clip);

        root.getChildren().addAll(scrim, card);
        // Added last, the layer sits above every existing child of layers.
        layers.getChildren().add(root);

        // Live countdown.
        Timeline tick = new Timeline(new KeyFrame(Duration.seconds(1),
                e -> countdown.setText(countdownText(sale))));
        tick.setCycleCount(Timeline.INDEFINITE);
        tick.play();
        // Closing stops the countdown, fades root out over 200 ms and removes it only after the
        // fade, so the fade stays visible.
        close[0] = () -> {
            tick.stop();
            FadeTransition out = new FadeTransition(Duration.millis(200), root);
            out.setToValue(0);
            out.setOnFinished(e -> layers.getChildren().remove(root));
            out.play();
        };

        later.setOnAction(e -> close[0].run());
        scrim.setOnMouseClicked(e -> close[0].run());
        // The main button always opens the coin shop, whatever the sale covers.
        shop.setOnAction(e -> { close[0].run(); openCoins.run(); });

        // The card starts transparent and 24 px low; the 240 ms fade and the 460 ms rise then play
        // together.
        root.setOpacity(0);
        card.setTranslateY(24);
        FadeTransition in = new FadeTransition(Duration.millis(240), root);
        in.setToValue(1);
        TranslateTransition rise = new TranslateTransition(Duration.millis(460), card);
        rise.setToY(0);
        rise.setInterpolator(UiMotion.BACK_OUT_SOFT);   // entrance overshoot
        new ParallelTransition(in, rise).play();
    }

    /**
     * Builds one clickable deal row, with both prices as "%.2f" plus the symbol under Locale.ROOT,
     * for example "19.99 €" struck beside "9.99 €".
     */
    private static Node deal(String icon, String name, double full, double now, String symbol,
                             Runnable open) {
        Label title = new Label(name);
        title.setStyle("-fx-text-fill: white; -fx-font-family: 'Geist SemiBold'; -fx-font-size: 14px;");
        Node was = struck(String.format(Locale.ROOT, "%.2f %s", full, symbol), 12);
        Label price = new Label(String.format(Locale.ROOT, "%.2f %s", now, symbol));
        price.setStyle(DISPLAY + "-fx-font-size: 20px; -fx-text-fill: white;");
        VBox text = new VBox(2, title, new HBox(8, was, price));
        ((HBox) text.getChildren().get(1)).setAlignment(Pos.BASELINE_LEFT);

        // The icon color depends only on the icon name: "sparkles" gets gold and any other name
        // gets red.
        HBox row = new HBox(12, Icons.icon(icon, 22, Color.web(icon.equals("sparkles") ? "#F7C04A" : "#FF6B6F")), text);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(12, 14, 12, 14));
        row.setStyle("-fx-background-color: rgba(255,255,255,0.04); -fx-background-radius: 12;"
                + " -fx-border-color: rgba(255,255,255,0.1); -fx-border-radius: 12;");
        row.setCursor(Cursor.HAND);
        // A click anywhere on the row runs the callback, which in popup closes the pop-up and then
        // opens the matching shop.
        row.setOnMouseClicked(e -> open.run());
        return row;
    }
}
