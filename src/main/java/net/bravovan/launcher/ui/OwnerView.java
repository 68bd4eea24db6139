/*
 * Builds a JavaFX owner panel over one admin catalogue fetched from StoreApi. A secondary nav
 * picks one of six tabs, KPI tiles count items by status and live bundles, and the content area
 * shows the chosen tab. The selected tab, cosmetic filter, search text and bundle being edited
 * live in static fields, so they survive each rebuild. Nav buttons, filter chips and bundle
 * actions set a field and then call the caller's rebuild runnable, while the search box filters
 * rows that already exist. Every server call goes through run, which executes it on a virtual
 * thread and hands back the result or the StoreError message on the FX thread.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.bravovan.launcher.social.StoreApi;

/**
 * The owner panel: release cosmetics into the store or keep them in testing,
 * set prices and end dates, and manage collections, bundles, players, partner
 * servers and reports. The server hands over the whole catalogue, testing
 * items included, not just what the store lists.
 */
public final class OwnerView {

  /**
   * Declaration order sets the order of the nav buttons, because fillNav walks Tab.values().
   */
  private enum Tab { COSMETICS, BUNDLES, COLLECTIONS, PLAYERS, PARTNERS, REPORTS }

  /** The selected tab. */
  private static Tab tab = Tab.COSMETICS;
  /**
   * Either "all" or one of the three status strings. It is kept across rebuilds, so the same chip
   * stays selected after a re-render.
   */
  private static String filter = "all";
  /**
   * Written by the search box's listener and read again when the tab is rebuilt, so a typed query
   * survives a rebuild.
   */
  private static String query = "";
  /** Bundle being created (items only) or edited (has an id). */
  private static JsonObject editing;

  private OwnerView() {}

  /** Open the bundles tab, optionally straight into a fresh bundle. */
  public static void showBundlesTab(boolean newBundle) {
    // This only sets state and renders nothing, so the caller must build or rebuild the panel
    // afterwards for the change to show.
    tab = Tab.BUNDLES;
    editing = null;
    if (newBundle) {
      // A fresh bundle has no id, which bundleEditor reads as new. Active starts true and the item
      // list empty, the same setup the New bundle button uses.
      editing = new JsonObject();
      editing.addProperty("active", true);
      editing.add("items", new JsonArray());
    }
  }

  /** Build the owner panel. {@code rebuild} re-renders after a change. */
  public static Node build(Runnable rebuild) {
    Label overline = new Label("OWNER");
    overline.getStyleClass().add("t-overline");
    Label heading = new Label("Owner panel");
    heading.getStyleClass().add("t-title");
    Label intro = new Label(
        "Release cosmetics, build bundles, run drops and look after players.");
    intro.getStyleClass().add("t-muted");
    VBox header = new VBox(4, overline, heading, intro);

    HBox kpis = new HBox(12);

    VBox nav = new VBox(2);
    nav.setMinWidth(200);
    nav.setPrefWidth(210);
    VBox content = new VBox(14);
    HBox.setHgrow(content, Priority.ALWAYS);
    // A placeholder until the catalogue arrives. Both the success and the error callback replace
    // it.
    content.getChildren().add(Skeleton.list(5));

    // Draws the nav at once, with no counts because data is null, so the tabs can be used while
    // the fetch runs. It is drawn again with counts once data arrives.
    fillNav(nav, null, rebuild);
    // The single fetch for the whole panel. The KPIs and every tab read this one catalogue object,
    // and the callbacks run on the FX thread through run.
    run(StoreApi::adminCosmetics, data -> {
      fillNav(nav, data, rebuild);
      List<JsonObject> items = items(data);
      // Items with no status count as testing, because status() falls back to it.
      long released = items.stream().filter(i -> status(i).equals("released")).count();
      long testing = items.stream().filter(i -> status(i).equals("testing")).count();
      long hidden = items.stream().filter(i -> status(i).equals("hidden")).count();
      // A bundle counts as live only when its active flag is present and true. The end date is not
      // checked here, unlike on the bundle cards.
      long bundlesLive = bundles(data).stream()
          .filter(b -> b.has("active") && b.get("active").getAsBoolean()).count();
      kpis.getChildren().setAll(
          kpi("Released", released, "#3DDC97"),
          kpi("Testing", testing, "#5AA9FF"),
          kpi("Hidden", hidden, "#A9A9B3"),
          kpi("Bundles live", bundlesLive, "#F7C04A"));
      content.getChildren().setAll(switch (tab) {
        case COSMETICS -> cosmetics(data, rebuild);
        case BUNDLES -> bundlesTab(data, rebuild);
        case COLLECTIONS -> collections(data, rebuild);
        // Players reuses the fetched catalogue. Partners and reports take nothing from it.
        case PLAYERS -> OwnerPlayers.build(data);
        case PARTNERS -> OwnerPartners.build();
        case REPORTS -> OwnerReports.build();
      });
    }, error -> {
      // On failure only the content area changes. The nav keeps its version without counts, and
      // the KPI row stays empty.
      Label e = new Label(error);
      e.getStyleClass().add("t-muted");
      e.setWrapText(true);
      content.getChildren().setAll(e);
    });

    HBox columns = new HBox(28, nav, content);
    VBox root = new VBox(20, header, kpis, columns);
    root.setPadding(new Insets(4, 24, 24, 4));

    ScrollPane scroll = new ScrollPane(root);
    scroll.setFitToWidth(true);
    scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    scroll.getStyleClass().add("scroll-pane");
    VBox page = new VBox(scroll);
    page.getStyleClass().add("page");
    VBox.setVgrow(scroll, Priority.ALWAYS);
    VBox.setVgrow(page, Priority.ALWAYS);
    return page;
  }

  // ===== secondary nav =====

  private static void fillNav(VBox nav, JsonObject data, Runnable rebuild) {
    // Clearing first matters because this runs twice per build, once before the fetch and once
    // after it.
    nav.getChildren().clear();
    for (Tab t : Tab.values()) {
      String[] def = switch (t) {
        case COSMETICS -> new String[] { "Cosmetics", "wings" };
        case BUNDLES -> new String[] { "Bundles", "box" };
        case COLLECTIONS -> new String[] { "Collections", "grid" };
        case PLAYERS -> new String[] { "Players", "user" };
        case PARTNERS -> new String[] { "Partner servers", "globe" };
        case REPORTS -> new String[] { "Reports", "shield" };
      };
      // Only three tabs show a count. Cosmetics counts the raw items array, so every status is
      // included. The other tabs get an empty badge.
      String count = data == null ? "" : switch (t) {
        case COSMETICS -> String.valueOf(data.getAsJsonArray("items").size());
        case COLLECTIONS -> String.valueOf(data.getAsJsonArray("collections").size());
        case BUNDLES -> String.valueOf(bundles(data).size());
        default -> "";
      };

      Label tag = new Label(count);
      tag.getStyleClass().add("snav-count");
      Region spacer = new Region();
      HBox.setHgrow(spacer, Priority.ALWAYS);
      HBox row = new HBox(10,
          Icons.icon(def[1], 16, Color.web(t == tab ? "#FFFFFF" : "#A9A9B3")),
          new Label(def[0]), spacer, tag);
      row.setAlignment(Pos.CENTER_LEFT);
      ((Label) row.getChildren().get(1)).getStyleClass().add(t == tab ? "t-strong" : "t-muted");
      row.setMaxWidth(Double.MAX_VALUE);
      // Icon + label left, count badge right, all carried as the button's graphic.
      Button item = new Button(null, row);
      item.getStyleClass().setAll("button", "snav", "no-motion");
      if (t == tab) item.getStyleClass().add("snav-active");
      // Span the button's width so the count really lands at the right edge
      // (the row grows to match, the count gets pushed by the spacer).
      row.prefWidthProperty().bind(item.widthProperty().subtract(26));
      item.setMaxWidth(Double.MAX_VALUE);
      // Switching tabs only records the choice. The new tab appears when rebuild re-renders the
      // panel.
      item.setOnAction(e -> { tab = t; rebuild.run(); });
      nav.getChildren().add(item);
    }
  }

  /** A KPI tile: coloured dot + label, big number. */
  private static Node kpi(String label, long value, String color) {
    Label num = new Label(String.valueOf(value));
    num.getStyleClass().add("t-title-sm");
    Region dot = new Region();
    dot.setMinSize(8, 8);
    dot.setMaxSize(8, 8);
    // The colour is spliced into an inline style, so it must be a CSS colour string, such as the
    // hex values build passes.
    dot.setStyle("-fx-background-color: " + color + "; -fx-background-radius: 4;");
    Label l = new Label(label);
    l.getStyleClass().add("t-muted");
    HBox head = new HBox(8, dot, l);
    head.setAlignment(Pos.CENTER_LEFT);
    VBox k = new VBox(6, head, num);
    k.getStyleClass().add("card");
    k.setPadding(new Insets(14, 18, 14, 18));
    k.setMinWidth(150);
    // Each tile grows with the row so that the four tiles fill its width.
    HBox.setHgrow(k, Priority.ALWAYS);
    k.setMaxWidth(Double.MAX_VALUE);
    return k;
  }

  // ===== cosmetics =====

  private static Node cosmetics(JsonObject data, Runnable rebuild) {
    // The list starts with an empty entry meaning no collection. The featured picker and every
    // row's collection picker share it.
    List<String> collectionIds = collectionIds(data);

    HBox tabs = new HBox(6);
    tabs.setAlignment(Pos.CENTER_LEFT);
    for (String f : List.of("all", "testing", "released", "hidden")) {
      // The All chip counts the raw array and the others filter by status. Items with an unknown
      // status therefore make All larger than the sum of the three.
      long n = f.equals("all") ? data.getAsJsonArray("items").size()
          : items(data).stream().filter(i -> status(i).equals(f)).count();
      // The label is the capitalised filter name plus its count. For example, "testing" with 3
      // items gives "Testing  3".
      Button b = new Button(f.substring(0, 1).toUpperCase(Locale.ROOT) + f.substring(1)
          + "  " + n);
      b.getStyleClass().setAll("button", "fchip", "no-motion");
      if (f.equals(filter)) b.getStyleClass().add("fchip-active");
      // A chip change needs a rebuild because rows are only created for the current filter.
      // Search, by contrast, works on rows that already exist.
      b.setOnAction(e -> { filter = f; rebuild.run(); });
      tabs.getChildren().add(b);
    }

    TextField search = new TextField(query);
    search.setPromptText("Search name or id");
    search.setPrefWidth(220);

    // The store opens on one featured collection instead of its newest.
    ComboBox<String> featured = new ComboBox<>();
    featured.getItems().addAll(collectionIds);
    // An empty value matches the leading "" entry, meaning no featured collection, which the
    // Newest prompt describes.
    featured.setValue(str(data, "featured", ""));
    featured.setPromptText("Newest");
    Label featuredResult = hint("");
    Button feature = new Button("Feature");
    feature.getStyleClass().add("ghost-button");
    // The result of adminFeatured is not used. An empty JsonObject is returned only to fit the
    // Call shape that run expects, and an error message lands in featuredResult.
    feature.setOnAction(e -> run(
        () -> { StoreApi.adminFeatured(featured.getValue()); return new JsonObject(); },
        ignored -> Toasts.show(feature, "Store now features "
            + (featured.getValue() == null || featured.getValue().isBlank()
                ? "the newest collection" : featured.getValue())),
        featuredResult::setText));

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    HBox featuredRow = new HBox(8, fieldLabel("FEATURED"), featured, feature, featuredResult);
    featuredRow.setAlignment(Pos.CENTER_LEFT);
    HBox toolbar = new HBox(12, search, tabs, spacer, featuredRow);
    toolbar.setAlignment(Pos.CENTER_LEFT);

    VBox list = new VBox(8);
    // Testing first so the pipeline is always in view, then released, then
    // the rest. Within a state the items go by name.
    List<JsonObject> all = items(data);
    all.sort(Comparator
        .<JsonObject>comparingInt(i -> switch (status(i)) {
          case "testing" -> 0;
          case "released" -> 1;
          default -> 2;
        })
        .thenComparing(i -> str(i, "name", "")));
    // One row per item, with its haystack, filtered in place by the search box
    // so a keystroke does not rebuild (and re-fetch) anything.
    List<Node> rows = new ArrayList<>();
    List<String> keys = new ArrayList<>();
    for (JsonObject it : all) {
      // The status filter is applied while rows are built, so filtered-out items get no row at
      // all. rows and keys stay index-aligned for applySearch.
      if (!filter.equals("all") && !status(it).equals(filter)) continue;
      rows.add(itemRow(it, collectionIds));
      // The haystack is the name and the id joined by a space and lowercased. For example, name
      // "Ice Wings" with id "ice_wings" gives "ice wings ice_wings".
      keys.add((str(it, "name", "") + " " + it.get("id").getAsString()).toLowerCase(Locale.ROOT));
    }
    list.getChildren().setAll(rows);
    Runnable applySearch = () -> {
      // This reads the static field rather than the text box, so the call below also applies a
      // query carried over from before the rebuild.
      String q = query.strip().toLowerCase(Locale.ROOT);
      for (int i = 0; i < rows.size(); i++) {
        boolean hit = q.isEmpty() || keys.get(i).contains(q);
        rows.get(i).setVisible(hit);
        // Rows that are not managed also drop out of layout, so hidden rows leave no gaps in the
        // list.
        rows.get(i).setManaged(hit);
      }
    };
    search.textProperty().addListener((obs, oldText, newText) -> {
      query = newText;
      applySearch.run();
    });
    // Applies the carried-over query once, because the listener only fires on later edits.
    applySearch.run();

    Label hint = hint("Released = in the store (inside its window). Testing = " +
        "only you hand it out, and everyone sees it on whoever has it. " +
        "Hidden = out of the store, but owners keep it.");

    return new VBox(14, toolbar, hint, list);
  }

  private static Node itemRow(JsonObject item, List<String> collectionIds) {
    // Every item must carry an id and a price. The name falls back to the id.
    String id = item.get("id").getAsString();

    StackPane art = OwnerPreviews.thumb(item, 96, 72);

    Label name = new Label(str(item, "name", id));
    name.getStyleClass().add("t-strong");
    Label idLabel = new Label(id);
    idLabel.getStyleClass().add("t-mono");
    // The status pill sits at index 1 of nameRow. The save callback swaps it at that index, so
    // this order has to stay.
    HBox nameRow = new HBox(8, name, statusPill(status(item)));
    nameRow.setAlignment(Pos.CENTER_LEFT);
    VBox info = new VBox(3, nameRow, idLabel);
    info.setMinWidth(210);
    info.setPrefWidth(230);

    // The pipeline in one control: hidden (out of the store) -> testing (handed
    // out by hand) -> released (in the store, inside its window).
    ComboBox<String> status = new ComboBox<>();
    status.getItems().addAll("released", "testing", "hidden");
    status.setValue(status(item));
    status.setPrefWidth(120);

    TextField price = new TextField(String.valueOf(item.get("price").getAsInt()));
    price.setPrefWidth(84);
    price.setPromptText("Price");

    // Empty means forever: an item can leave the store on its own.
    DatePicker until = new DatePicker();
    until.setPromptText("No end");
    until.setPrefWidth(140);
    if (item.has("availableUntil") && !item.get("availableUntil").isJsonNull()) {
      // availableUntil is an exclusive UTC cutoff in epoch milliseconds. Stepping back 1 ms lands
      // on the last day that is still included, so a cutoff at midnight UTC shows the day before
      // it. Save adds that day back, so an untouched date is sent unchanged.
      until.setValue(Instant.ofEpochMilli(item.get("availableUntil").getAsLong() - 1)
          .atZone(ZoneId.of("UTC")).toLocalDate());
    }
    Button clear = new Button(null, Icons.icon("close", 12, Color.web("#A9A9B3")));
    clear.getStyleClass().add("icon-button-flat");
    // Clearing the picker is what makes save send the clear flag. The clear button is shown only
    // while a date is set.
    clear.setOnAction(e -> until.setValue(null));
    clear.visibleProperty().bind(until.valueProperty().isNotNull());

    // The collection is a property the item carries, not a second list to
    // keep in sync: move it here and it is moved.
    ComboBox<String> collection = new ComboBox<>();
    collection.getItems().addAll(collectionIds);
    collection.setValue(str(item, "collection", ""));
    collection.setPrefWidth(140);
    // Only the closed button uses this cell. The empty choice reads as None there, while the open
    // dropdown keeps the default cells.
    collection.setButtonCell(new ListCell<>() {
      @Override protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        setText(empty || value == null || value.isEmpty() ? "None" : value);
      }
    });

    Label result = hint("");
    Button save = new Button("Save");
    save.getStyleClass().addAll("primary-button", "button-sm");
    save.setMinWidth(Region.USE_PREF_SIZE);
    save.setOnAction(e -> {
      JsonObject body = new JsonObject();
      body.addProperty("id", id);
      body.addProperty("status", status.getValue());
      // The price is checked before anything is sent. A value that is not a number stops the save
      // with a message and makes no request.
      try {
        body.addProperty("price", Integer.parseInt(price.getText().trim()));
      } catch (NumberFormatException ex) {
        result.setText("Price: a whole number");
        return;
      }
      // A null pick becomes "", so the body always carries the collection key.
      body.addProperty("collection", collection.getValue() == null ? "" : collection.getValue());
      // No date picked clears the end date, so that is sent as a flag.
      LocalDate last = until.getValue();
      boolean clearUntil = last == null;
      if (!clearUntil) {
        // The picked day is its last one in the store: available up to and
        // including it, so the server-side cutoff is the start of the next.
        long cutoff = last.plusDays(1).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli();
        body.addProperty("availableUntil", cutoff);
      }
      // On success only the pill is replaced, using the status the server returns rather than the
      // selected one. The KPIs, chip counts and fetched catalogue keep their old values until a
      // rebuild.
      run(() -> StoreApi.adminUpdateCosmetic(body, clearUntil), updated -> {
        result.setText("");
        nameRow.getChildren().set(1, statusPill(updated.get("status").getAsString()));
        Toasts.show(save, "Saved " + str(item, "name", id));
      }, result::setText);
    });

    HBox untilRow = new HBox(2, until, clear);
    untilRow.setAlignment(Pos.CENTER_LEFT);

    // The Save button gets a blank field label so that it lines up at the bottom with the labelled
    // fields.
    FlowPane controls = new FlowPane(10, 8,
        labeled("STATUS", status), labeled("PRICE", price), labeled("LAST DAY", untilRow),
        labeled("COLLECTION", collection), new VBox(5, fieldLabel(" "), save), result);
    controls.setAlignment(Pos.BOTTOM_LEFT);
    HBox.setHgrow(controls, Priority.ALWAYS);

    HBox row = new HBox(16, art, info, controls);
    row.setAlignment(Pos.CENTER_LEFT);
    row.getStyleClass().add("card");
    row.setPadding(new Insets(12, 16, 12, 12));
    return row;
  }

  /**
   * The state is capitalised for display. Unknown states fall back to the grey badge, the same as
   * hidden.
   */
  private static Label statusPill(String state) {
    Label p = new Label(state.substring(0, 1).toUpperCase(Locale.ROOT) + state.substring(1));
    p.getStyleClass().addAll("badge", switch (state) {
      case "released" -> "badge-green";
      case "testing" -> "badge-blue";
      default -> "badge-grey";
    });
    return p;
  }

  // ===== bundles =====

  private static Node bundlesTab(JsonObject data, Runnable rebuild) {
    List<JsonObject> all = bundles(data);

    Button create = new Button("New bundle", Icons.icon("plus", 14, Color.WHITE));
    create.getStyleClass().add("primary-button");
    // Same fresh-bundle setup as showBundlesTab(true). Replacing editing drops any unsaved changes
    // in an editor that is already open.
    create.setOnAction(e -> {
      editing = new JsonObject();
      editing.addProperty("active", true);
      editing.add("items", new JsonArray());
      rebuild.run();
    });

    // With no bundles, the intro explains the store's fallback offer instead of the bundle rules.
    Label intro = hint(all.isEmpty()
        ? "No bundles of your own yet, so the store offers every collection as a bundle at 20% off. Your first bundle replaces that."
        : "Only items that are released and in their window are sold. A player "
            + "who owns part of a bundle pays the bundle's rate for the rest.");
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    HBox top = new HBox(12, intro, spacer, create);
    top.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(intro, Priority.SOMETIMES);

    VBox content = new VBox(14, top);
    if (editing != null) content.getChildren().add(bundleEditor(data, editing, rebuild));

    FlowPane grid = new FlowPane(12, 12);
    for (JsonObject bundle : all) {
      // The bundle open in the editor is left out of the grid so it does not appear twice. A new
      // bundle yields "", which matches no bundle that has an id.
      if (editing != null && str(editing, "id", "").equals(str(bundle, "id", null))) continue;
      grid.getChildren().add(bundleCard(data, bundle, rebuild));
    }
    // The grid is added only when it holds cards, so an empty tab shows just the intro and the
    // editor.
    if (!grid.getChildren().isEmpty()) content.getChildren().add(grid);
    return content;
  }

  /** One bundle as a store card: what is in it, what it costs, whether it is live. */
  private static Node bundleCard(JsonObject data, JsonObject bundle, Runnable rebuild) {
    JsonArray ids = bundle.getAsJsonArray("items");

    // Previews of up to four items, overlapped: bundles keep growing, the card
    // must not.
    HBox thumbs = new HBox(-18);
    // separate sums the catalogue prices of the bundle's items that can be found. Ids missing from
    // the catalogue add nothing and get no thumbnail.
    int separate = 0;
    int shown = 0;
    for (JsonElement e : ids) {
      JsonObject item = item(data, e.getAsString());
      if (item == null) continue;
      separate += item.get("price").getAsInt();
      // shown counts every item found, so only the first four get a preview while the loop keeps
      // summing prices.
      if (shown++ < 4) thumbs.getChildren().add(OwnerPreviews.thumb(item, 64, 52));
    }
    int price = bundle.get("price").getAsInt();
    boolean active = bundle.has("active") && bundle.get("active").getAsBoolean();
    Long until = bundle.has("availableUntil") && !bundle.get("availableUntil").isJsonNull()
        ? bundle.get("availableUntil").getAsLong() : null;
    // An end time at or before now takes precedence over the active flag, so the badge reads Ended
    // even for an active bundle.
    boolean expired = until != null && until <= System.currentTimeMillis();

    Label name = new Label(str(bundle, "name", bundle.get("id").getAsString()));
    name.getStyleClass().add("t-heading");
    Label live = new Label(expired ? "Ended" : active ? "Live" : "Off");
    live.getStyleClass().addAll("badge", expired ? "badge-grey" : active ? "badge-green" : "badge-grey");
    HBox title = new HBox(8, name, live);
    title.setAlignment(Pos.CENTER_LEFT);

    // Same price treatment as the store card, so the saving reads the same here
    // as it does to a player.
    Label meta = hint(ids.size() + " items"
        + (until != null ? "  ·  until " + lastDay(until) : ""));
    // The struck-through separate price is passed only when the bundle is cheaper. Otherwise null
    // leaves just the bundle price.
    HBox priceRow = new HBox(8, StoreTiles.price(price,
        separate > price ? separate : null, 15));
    priceRow.setAlignment(Pos.CENTER_LEFT);
    if (separate > price) {
      // Rounded to the nearest whole percent. For example, separate 1000 with price 800 gives
      // "save 20%", and separate 300 with price 250 gives 16.67, shown as 17.
      long percent = Math.round(100.0 * (separate - price) / separate);
      Label saved = new Label("save " + percent + "%");
      saved.getStyleClass().addAll("badge", "badge-green");
      priceRow.getChildren().add(saved);
    }

    Button edit = new Button("Edit", Icons.icon("edit", 13, Color.WHITE));
    edit.getStyleClass().addAll("ghost-button", "button-sm");
    // The editor gets a deep copy, so edits never touch the bundle in the fetched catalogue, and
    // Cancel only has to drop the copy.
    edit.setOnAction(e -> { editing = bundle.deepCopy(); rebuild.run(); });
    Button toggle = new Button(active ? "Turn off" : "Turn on");
    toggle.getStyleClass().addAll("ghost-button", "button-sm");
    toggle.setOnAction(e -> {
      // The whole bundle is sent back with only active flipped, through the same adminBundle call
      // the editor's save uses. The active value is the one captured when the card was built.
      JsonObject body = bundle.deepCopy();
      body.addProperty("active", !active);
      run(() -> StoreApi.adminBundle(body), ignored -> rebuild.run(), msg -> Toasts.show(toggle, msg));
    });
    HBox actions = new HBox(8, edit, toggle);

    VBox card = new VBox(10, thumbs, title, meta, priceRow, actions);
    card.getStyleClass().add("card");
    card.setPadding(new Insets(16));
    card.setPrefWidth(300);
    return card;
  }

  private static Node bundleEditor(JsonObject data, JsonObject bundle, Runnable rebuild) {
    // A bundle without an id is new, and only then can the id be typed. Save and delete both send
    // this id.
    boolean isNew = !bundle.has("id");

    Label title = new Label(isNew ? "New bundle" : "Edit " + str(bundle, "name", ""));
    title.getStyleClass().add("t-heading");

    TextField id = new TextField(str(bundle, "id", ""));
    id.setPromptText("e.g. starter_pack");
    id.setEditable(isNew);
    id.setPrefWidth(170);
    TextField name = new TextField(str(bundle, "name", ""));
    name.setPromptText("e.g. Starter Pack");
    HBox.setHgrow(name, Priority.ALWAYS);
    TextField price = new TextField(bundle.has("price") ? String.valueOf(bundle.get("price").getAsInt()) : "");
    price.setPromptText("Coins");
    price.setPrefWidth(110);

    TextArea description = new TextArea(str(bundle, "description", ""));
    description.setPromptText("One line for the store card");
    description.setPrefRowCount(2);
    description.setWrapText(true);

    CheckBox active = new CheckBox("Live in the store");
    // A missing active flag means live, matching the default given to a new bundle.
    active.setSelected(!bundle.has("active") || bundle.get("active").getAsBoolean());
    DatePicker until = new DatePicker();
    until.setPromptText("No end");
    until.setPrefWidth(150);
    // Same exclusive-cutoff conversion as on the cosmetic rows: the day shown is the last one
    // included.
    if (bundle.has("availableUntil") && !bundle.get("availableUntil").isJsonNull()) {
      until.setValue(Instant.ofEpochMilli(bundle.get("availableUntil").getAsLong() - 1)
          .atZone(ZoneId.of("UTC")).toLocalDate());
    }

    // Items picked by clicking previews: the bundle is made of pictures people
    // recognise, not of strings.
    Set<String> chosen = new LinkedHashSet<>();
    // The LinkedHashSet keeps the existing item order followed by the clicking order, and it
    // cannot hold an id twice. Save sends the items in this order.
    if (bundle.has("items")) bundle.getAsJsonArray("items").forEach(e -> chosen.add(e.getAsString()));

    Label summary = new Label();
    summary.getStyleClass().add("t-muted");
    Button suggest = new Button("Use 20% off");
    suggest.getStyleClass().addAll("ghost-button", "button-sm");

    // Recomputes the line under the picker from chosen and the price field. It runs on every tile
    // click, on every price keystroke and once at the end of setup.
    Runnable updateSummary = () -> {
      // Ids not found in the catalogue add nothing to the separate total but still count toward
      // the item number shown.
      int separate = chosen.stream().map(i -> item(data, i)).filter(Objects::nonNull)
          .mapToInt(i -> i.get("price").getAsInt()).sum();
      String text = chosen.size() + (chosen.size() == 1 ? " item" : " items")
          + "  ·  " + StoreTiles.format(separate) + " separately";
      try {
        int p = Integer.parseInt(price.getText().trim());
        if (separate > 0) {
          // Same rounding as the bundle card. For example, 1000 separately at a price of 750 gives
          // "save 25%". A price above the separate total gives a negative percent and the "costs
          // more" text.
          long percent = Math.round(100.0 * (separate - p) / separate);
          text += "  ·  " + (percent > 0 ? "save " + percent + "%"
              : percent < 0 ? "costs more than separately" : "no saving");
        }
      } catch (NumberFormatException ignored) {
        // While it is being typed.
      }
      summary.setText(text);
      // The separate total is parked on the suggest button so its handler can read the latest
      // value.
      suggest.setUserData(separate);
    };
    suggest.setOnAction(e -> {
      int separate = suggest.getUserData() instanceof Integer s ? s : 0;
      // Takes 80% of the separate total, rounded to the nearest 10 with a floor of 10. For
      // example, 1000 gives 800, 125 gives 100, and 5 gives 0, which is raised to 10. Setting the
      // text fires the price listener, so the summary updates as well.
      if (separate > 0) price.setText(String.valueOf(Math.max(10, Math.round(separate * 0.8 / 10) * 10)));
    });
    price.textProperty().addListener((obs, o, n) -> updateSummary.run());

    FlowPane picker = new FlowPane(10, 10);
    List<JsonObject> all = items(data);
    // Released items come first, because false sorts before true, and then items go by name.
    // Unreleased items can still be chosen and show their status under the price.
    all.sort(Comparator
        .comparing((JsonObject i) -> !status(i).equals("released"))
        .thenComparing(i -> str(i, "name", "")));
    for (JsonObject item : all) {
      String itemId = item.get("id").getAsString();
      Label itemName = new Label(str(item, "name", itemId));
      itemName.getStyleClass().add("t-strong");
      itemName.setMaxWidth(120);
      Label sub = new Label(StoreTiles.format(item.get("price").getAsInt())
          + (status(item).equals("released") ? "" : "  ·  " + status(item)));
      sub.getStyleClass().add("t-muted");

      // A checkmark on top of the preview while the item is chosen.
      StackPane mark = new StackPane(Icons.icon("check", 12, Color.WHITE, 2.4));
      mark.setMinSize(20, 20);
      mark.setMaxSize(20, 20);
      mark.setStyle("-fx-background-color: -velo-accent; -fx-background-radius: 10;");
      StackPane thumb = new StackPane(OwnerPreviews.thumb(item, 120, 74), mark);
      StackPane.setAlignment(mark, Pos.TOP_RIGHT);
      StackPane.setMargin(mark, new Insets(6));

      VBox tile = new VBox(6, thumb, itemName, sub);
      tile.getStyleClass().addAll("card-2", "card-hover");
      tile.setPadding(new Insets(8));
      tile.setPrefWidth(136);
      // Syncs the checkmark and the selected style with chosen. Removing the class before adding
      // it stops copies from piling up over repeated clicks.
      Runnable paint = () -> {
        boolean on = chosen.contains(itemId);
        mark.setVisible(on);
        tile.getStyleClass().remove("card-selected");
        if (on) tile.getStyleClass().add("card-selected");
      };
      tile.setOnMouseClicked(e -> {
        // remove returns false when the id was absent, so a single click toggles membership either
        // way.
        if (!chosen.remove(itemId)) chosen.add(itemId);
        paint.run();
        updateSummary.run();
      });
      paint.run();
      picker.getChildren().add(tile);
    }
    // Fills the summary once, because the price listener only fires on later edits.
    updateSummary.run();

    Label result = hint("");
    Button save = new Button(isNew ? "Create bundle" : "Save bundle");
    save.getStyleClass().add("primary-button");
    save.setOnAction(e -> {
      JsonObject body = new JsonObject();
      // The id is trimmed and lowercased, so " Starter_Pack " is sent as "starter_pack".
      body.addProperty("id", id.getText().trim().toLowerCase(Locale.ROOT));
      body.addProperty("name", name.getText().trim());
      body.addProperty("description", description.getText().trim());
      try {
        body.addProperty("price", Integer.parseInt(price.getText().trim()));
      } catch (NumberFormatException ex) {
        result.setText("Price: a whole number");
        return;
      }
      JsonArray arr = new JsonArray();
      chosen.forEach(arr::add);
      body.add("items", arr);
      body.addProperty("active", active.isSelected());
      // When no day is picked, availableUntil is left out of the body. A picked day becomes the
      // next day's UTC midnight, as for cosmetics.
      if (until.getValue() != null) {
        body.addProperty("availableUntil", until.getValue().plusDays(1)
            .atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli());
      }
      // The editor closes and the panel rebuilds only on success. On failure the editor stays open
      // and shows the message in result.
      run(() -> StoreApi.adminBundle(body), ignored -> { editing = null; rebuild.run(); }, result::setText);
    });
    Button cancel = new Button("Cancel");
    cancel.getStyleClass().add("ghost-button");
    cancel.setOnAction(e -> { editing = null; rebuild.run(); });

    HBox actions = new HBox(8, save, cancel);
    actions.setAlignment(Pos.CENTER_LEFT);
    if (!isNew) {
      Button delete = new Button("Delete");
      delete.getStyleClass().add("danger-button");
      // Deletes by the id the bundle came with. The id field is read-only for existing bundles, so
      // the two always agree.
      delete.setOnAction(e -> run(() -> StoreApi.adminDeleteBundle(bundle.get("id").getAsString()),
          ignored -> { editing = null; rebuild.run(); }, result::setText));
      Region gap = new Region();
      HBox.setHgrow(gap, Priority.ALWAYS);
      actions.getChildren().addAll(gap, delete);
    }
    // Index 2 puts the result label just after Save and Cancel, ahead of the gap and Delete when
    // those are present.
    actions.getChildren().add(2, result);

    HBox idNameRow = new HBox(10, labeled("ID", id), labeled("NAME", name), labeled("PRICE", price));
    HBox.setHgrow(idNameRow.getChildren().get(1), Priority.ALWAYS);
    HBox tail = new HBox(16, labeled("LAST DAY", until), new VBox(5, fieldLabel(" "), active));
    tail.setAlignment(Pos.BOTTOM_LEFT);
    HBox priceRow = new HBox(10, summary, suggest);
    priceRow.setAlignment(Pos.CENTER_LEFT);

    VBox card = new VBox(14, title, idNameRow, labeled("DESCRIPTION", description),
        tail, fieldLabel("ITEMS"), picker, priceRow, actions);
    card.getStyleClass().add("card");
    card.setStyle("-fx-border-color: -velo-accent-line;");
    card.setPadding(new Insets(18));
    return card;
  }

  /**
   * Turns an exclusive cutoff into its last included UTC day, using the same 1 ms step back as the
   * pickers. The day is returned as an ISO year-month-day string.
   */
  private static String lastDay(long availableUntilMs) {
    return Instant.ofEpochMilli(availableUntilMs - 1)
        .atZone(ZoneId.of("UTC")).toLocalDate().toString();
  }

  // ===== collections =====

  private static Node collections(JsonObject data, Runnable rebuild) {
    VBox list = new VBox(10);
    // Each collection's count scans every item and compares its collection property with the id.
    // Items that point at an unknown collection are counted nowhere.
    for (JsonElement e : data.getAsJsonArray("collections")) {
      JsonObject c = e.getAsJsonObject();
      long count = items(data).stream()
          .filter(i -> str(i, "collection", "").equals(str(c, "id", ""))).count();
      list.getChildren().add(collectionCard(c, count, rebuild));
    }
    // An empty object renders as the blank New collection form at the end of the list.
    list.getChildren().add(collectionCard(new JsonObject(), 0, rebuild));
    return list;
  }

  private static Node collectionCard(JsonObject c, long items, Runnable rebuild) {
    boolean isNew = !c.has("id");

    TextField id = new TextField(str(c, "id", ""));
    id.setPromptText("e.g. winter");
    id.setEditable(isNew);
    id.setPrefWidth(140);
    TextField name = new TextField(str(c, "name", ""));
    name.setPromptText("e.g. Winterfrost");
    TextField tag = new TextField(str(c, "tag", ""));
    tag.setPromptText("e.g. CHRISTMAS COLLECTION");
    tag.setPrefWidth(220);
    TextArea description = new TextArea(str(c, "description", ""));
    description.setPromptText("Shown on the store banner");
    description.setPrefRowCount(2);
    description.setWrapText(true);

    Label result = hint("");
    Button save = new Button(isNew ? "Create collection" : "Save");
    save.getStyleClass().addAll("primary-button", "button-sm");
    save.setOnAction(e -> {
      JsonObject body = new JsonObject();
      body.addProperty("id", id.getText().trim().toLowerCase(Locale.ROOT));
      body.addProperty("name", name.getText().trim());
      body.addProperty("tag", tag.getText().trim());
      body.addProperty("description", description.getText().trim());
      // Creating rebuilds, so the new collection shows as a card and a fresh blank form replaces
      // the filled one. Saving an existing collection only shows a toast, leaving its title and
      // count as built.
      run(() -> StoreApi.adminCollection(body), ignored -> {
        if (isNew) rebuild.run();
        else Toasts.show(save, "Saved " + name.getText().trim());
      }, result::setText);
    });

    Label title = new Label(isNew ? "New collection" : str(c, "name", ""));
    title.getStyleClass().add("t-heading");
    HBox head = new HBox(10, title);
    head.setAlignment(Pos.CENTER_LEFT);
    if (!isNew) {
      Label count = new Label(items + (items == 1 ? " item" : " items"));
      count.getStyleClass().addAll("badge", "badge-grey");
      head.getChildren().add(count);
    }

    HBox row = new HBox(10, labeled("ID", id), labeled("NAME", name), labeled("TAG", tag));
    HBox.setHgrow(row.getChildren().get(1), Priority.ALWAYS);
    HBox actions = new HBox(8, save, result);
    actions.setAlignment(Pos.CENTER_LEFT);

    VBox card = new VBox(12, head, row, labeled("DESCRIPTION", description), actions);
    card.getStyleClass().add("card");
    if (isNew) card.setStyle("-fx-border-style: segments(6, 5); -fx-border-color: -velo-hairline-2;");
    card.setPadding(new Insets(16, 18, 16, 18));
    return card;
  }

  // ===== data helpers =====

  private static List<String> collectionIds(JsonObject data) {
    List<String> ids = new ArrayList<>();
    // The leading empty id means no collection, and both kinds of picker rely on it being present.
    ids.add("");
    data.getAsJsonArray("collections").forEach(c ->
        ids.add(c.getAsJsonObject().get("id").getAsString()));
    return ids;
  }

  private static List<JsonObject> items(JsonObject data) {
    // Returns a fresh list on each call, so callers can sort it without reordering the catalogue's
    // own array.
    List<JsonObject> out = new ArrayList<>();
    data.getAsJsonArray("items").forEach(e -> out.add(e.getAsJsonObject()));
    return out;
  }

  /**
   * A linear scan by id that returns null when the id is absent. Callers skip the null.
   */
  private static JsonObject item(JsonObject data, String id) {
    for (JsonElement e : data.getAsJsonArray("items")) {
      if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
    }
    return null;
  }

  private static List<JsonObject> bundles(JsonObject data) {
    List<JsonObject> out = new ArrayList<>();
    // Returns an empty list for null data or for a bundles key that is missing or not an array.
    if (data != null && data.has("bundles") && data.get("bundles").isJsonArray()) {
      data.getAsJsonArray("bundles").forEach(e -> out.add(e.getAsJsonObject()));
    }
    return out;
  }

  private static String status(JsonObject item) {
    // Items with no status are treated as testing everywhere the panel reads status.
    return str(item, "status", "testing");
  }

  /**
   * A missing key and a JSON null both give the fallback. Any other value goes through
   * getAsString.
   */
  private static String str(JsonObject o, String key, String fallback) {
    return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
  }

  private static Label hint(String text) {
    Label l = new Label(text);
    l.getStyleClass().add("t-muted");
    l.setWrapText(true);
    return l;
  }

  private static Label fieldLabel(String text) {
    Label l = new Label(text);
    l.getStyleClass().add("field-label");
    return l;
  }

  private static Node labeled(String text, Node field) {
    return new VBox(5, fieldLabel(text), field);
  }

  private static void run(Call call, Consumer<JsonObject> onOk,
                          Consumer<String> onError) {
    // Each call gets its own virtual thread. A StoreError is caught and returned as the value, so
    // both outcomes pass through one thenAccept, which moves to the FX thread before any control
    // is touched. Only StoreError is caught: an unchecked exception completes the future
    // exceptionally, and then neither callback runs.
    CompletableFuture.supplyAsync(() -> {
      try {
        return call.run();
      } catch (StoreApi.StoreError e) {
        // The cast to Object lets the lambda's result type cover both the JsonObject and the
        // error.
        return (Object) e;
      }
    }, Executors.newVirtualThreadPerTaskExecutor())
        .thenAccept(result -> Platform.runLater(() -> {
          // Any result that is not a StoreError is taken to be the JsonObject the call returned.
          if (result instanceof StoreApi.StoreError err) onError.accept(err.getMessage());
          else onOk.accept((JsonObject) result);
        }));
  }

  /**
   * Lets callers pass StoreApi calls that throw the checked StoreError, which a plain Supplier
   * cannot do.
   */
  @FunctionalInterface
  private interface Call {
    JsonObject run() throws StoreApi.StoreError;
  }
}
