/*
 * Builds the Profiles page inside one StackPane root whose children are swapped between the
 * profile list and one profile's detail view. build picks which to show first. showList reads
 * every profile from InstanceStore each time and rebuilds the whole list, so after each create,
 * join, save or delete the code calls host.profilesChanged and then showList to redraw from what
 * is stored. Each profile card holds a settings box that is built when unfolded; problem checks
 * the typed name and memory before save writes a new Instance, and the toast is shown on root only
 * after the list has been rebuilt.
 */
package net.bravovan.launcher.ui;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.GameVersion;

/**
 * The Profiles page: every profile with its game version, a card to create one, and per profile
 * its name, memory and Java arguments. Opening a profile shows its page in place of the list.
 */
public final class LibraryView {

    /** What the page needs from the launcher around it. */
    public interface Host {
        /** The window that owns the page's dialogs. */
        Stage stage();
        /** The layer that modals open over. */
        StackPane overlay();
        /** A profile was created, changed or deleted. */
        void profilesChanged();
    }

    /**
     * Supplies the stage that owns the dialogs and is told through profilesChanged after every
     * write to the store.
     */
    private final Host host;
    /**
     * The only node handed out by build; its children are replaced wholesale, so the node already
     * placed in the scene stays put while its content changes.
     */
    private final StackPane root = new StackPane();

    private LibraryView(Host host) {
        this.host = host;
    }

    /** The page, showing the profile {@code openId} when it exists, else the list. */
    public static Node build(Host host, String openId) {
        LibraryView view = new LibraryView(host);
        // A null id, or an id no stored profile has, falls back to the list.
        Instance open = openId == null ? null : find(openId);
        if (open != null) view.open(open);
        else view.showList();
        return view.root;
    }

    /** The stored profile with this id, or null. */
    static Instance find(String id) {
        // Loads the whole store on each call and compares ids exactly; if two profiles share an
        // id, the first in load order wins.
        return InstanceStore.loadAll().stream().filter(i -> i.id().equals(id)).findFirst().orElse(null);
    }

    /** A profile's icon on a rounded tile. */
    public static Node icon(Instance instance, double size) {
        // A profile without an icon is drawn with the "box" icon name.
        String name = instance.icon() == null ? "box" : instance.icon().name();
        StackPane tile = new StackPane(Icons.icon(name, size * 0.55, Color.web("#E4E4E8")));
        tile.getStyleClass().add("profile-icon");
        // The corner radius is a quarter of the size, so a 40 tile gets a radius of 10.0.
        tile.setStyle("-fx-background-color: -velo-surface-2; -fx-background-radius: " + size / 4 + ";");
        // Pinning both the minimum and the maximum keeps the tile square whatever room the parent
        // row offers.
        tile.setMinSize(size, size);
        tile.setMaxSize(size, size);
        return tile;
    }

    private void open(Instance instance) {
        // The detail view gets showList as its way back, so returning reloads the list from the
        // store instead of reusing the old one.
        root.getChildren().setAll(InstanceDetailView.build(host, instance, this::showList));
    }

    private void showList() {
        Label title = new Label("Profiles");
        title.getStyleClass().add("page-title");
        Label desc = new Label("Each profile has its own game version, mods, packs, worlds and settings.");
        desc.getStyleClass().add("t-muted");
        desc.setWrapText(true);

        // The create card always comes first; profile cards follow in the order the store returns
        // them.
        VBox list = new VBox(10, createCard());
        List<Instance> all = InstanceStore.loadAll();
        for (Instance instance : all) list.getChildren().add(card(instance));
        // With no stored profiles, the hint sits under the create card so the page is never just
        // the card.
        if (all.isEmpty()) {
            Label none = new Label("No profiles yet - create one above.");
            none.getStyleClass().add("t-muted");
            list.getChildren().add(none);
        }
        list.setPadding(new Insets(0, 8, 24, 0));

        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("scroll-pane");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox page = new VBox(12, title, desc, scroll);
        page.getStyleClass().add("page");
        page.setPadding(new Insets(24));
        root.getChildren().setAll(page);
        // Runs after the page is set on root, so every card, the create card included, is already
        // a child of list.
        UiMotion.stagger(list, 30);
    }

    private Node createCard() {
        VBox card = SettingsUi.card("New profile");
        TextField name = new TextField();
        name.setPromptText("Name");
        name.setId("new-profile-name");
        ComboBox<String> version = new ComboBox<>();
        version.setId("new-profile-version");
        GameVersion[] versions = GameVersion.values();
        // Newest first, the newest picked.
        for (int i = versions.length - 1; i >= 0; i--) version.getItems().add(versions[i].id());
        // Selects the first item, which after the reversed fill is the last entry of
        // GameVersion.values(); with no versions nothing is selected and getValue returns null
        // when go runs.
        version.getSelectionModel().selectFirst();
        Button create = new Button("Create");
        create.setId("new-profile-create");
        create.getStyleClass().add("primary-button");
        // The mapped binding re-evaluates on each keystroke, so the button is disabled exactly
        // while the name is empty or only whitespace.
        create.disableProperty().bind(name.textProperty().map(String::isBlank));
        // Shared by the button and by Enter in the name field; Enter is not held back by the
        // disabled binding, which is why go checks for a blank name again.
        Runnable go = () -> {
            if (name.getText().isBlank()) return;
            // The name is stored stripped, so "  Survival " becomes "Survival", and every new
            // profile starts with the built-in "grass" icon.
            Instance created = InstanceStore.createNew(name.getText().strip(), version.getValue(),
                    InstanceIcon.builtin("grass"));
            host.profilesChanged();
            showList();
            Toasts.show(root, "Created " + created.name());
        };
        create.setOnAction(e -> go.run());
        name.setOnAction(e -> go.run());
        SettingsUi.row(card, "Name and game version", "Mods and packs are found for this version.", null,
                name, version, create);
        Button join = new Button("Enter a code");
        // The callback ignores the joined profile and simply redraws from the store, the same way
        // the other write paths do.
        join.setOnAction(e -> ProfileCodeDialog.showJoin(host.stage(), joined -> {
            host.profilesChanged();
            showList();
        }));
        SettingsUi.row(card, "From a friend's code", "Installs a profile a friend shared, with its mods.", null, join);
        return card;
    }

    /** A profile's card: the row that opens it, and its settings folded under it. */
    private Node card(Instance instance) {
        Label name = new Label(instance.name());
        name.getStyleClass().add("settings-row-label");
        Label meta = new Label("Minecraft " + instance.mcVersion());
        meta.getStyleClass().add("settings-row-hint");
        VBox text = new VBox(2, name, meta);
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);

        Button open = new Button("Open");
        open.getStyleClass().add("glass-button");
        open.setOnAction(e -> open(instance));
        Button edit = new Button("Settings");
        edit.getStyleClass().add("ghost-button");
        edit.setGraphic(Icons.icon("settings", 14, Color.web("#E4E4E8")));

        HBox row = new HBox(12, icon(instance, 40), text, grow, edit, open);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("profile-row");

        // The card starts with only the header row, so a child count of 1 means the settings are
        // folded.
        VBox card = new VBox(10, row);
        // The settings are made when first opened, then fold in and out.
        edit.setOnAction(e -> {
            // Folding removes the settings node, so unfolding builds a fresh one from the Instance
            // captured when this card was made and drops any unsaved typing.
            if (card.getChildren().size() == 1) card.getChildren().add(settings(instance));
            else card.getChildren().remove(1);
        });
        card.getStyleClass().add("glass-card");
        // Each card gets its own node id built from the profile id.
        card.setId("profile-" + instance.id());
        return card;
    }

    /** Name, memory and Java arguments, saved together; and delete. */
    private Node settings(Instance instance) {
        VBox box = new VBox(8);
        TextField name = new TextField(instance.name());
        name.setId("profile-name");
        // A null memory value is shown as an empty field so the "Automatic" prompt appears; saving
        // it empty keeps it null.
        TextField min = new TextField(instance.ramMinMb() == null ? "" : instance.ramMinMb().toString());
        min.setId("profile-ram-min");
        min.setPromptText("Automatic");
        min.setPrefColumnCount(6);
        TextField max = new TextField(instance.ramMaxMb() == null ? "" : instance.ramMaxMb().toString());
        max.setId("profile-ram-max");
        max.setPromptText("Automatic");
        max.setPrefColumnCount(6);
        TextField args = new TextField(instance.extraJvmArgs() == null ? "" : instance.extraJvmArgs());
        args.setId("profile-jvm-args");
        args.setPromptText("None");
        args.setPrefColumnCount(22);
        SettingsUi.row(box, "Name", null, null, name);
        SettingsUi.row(box, "Memory", "Least and most, in MB. Empty lets the launcher choose.", null,
                min, new Label("to"), max);
        SettingsUi.row(box, "Java arguments", "Added to the game's start command, separated by spaces.", null, args);

        Label error = new Label();
        error.getStyleClass().add("settings-row-hint");
        error.setId("profile-error");
        error.setWrapText(true);
        Button save = new Button("Save");
        save.setId("profile-save");
        save.getStyleClass().add("primary-button");
        save.setOnAction(e -> {
            // Validation runs before any parsing, so mb below only ever sees text that problem has
            // accepted.
            String problem = problem(name.getText(), min.getText(), max.getText());
            if (problem != null) {
                error.setText(problem);
                return;
            }
            String extra = args.getText().strip();
            // Copies every field of the original and then lets withSettings replace memory and
            // Java arguments; only the name comes from the form, while game version, icon and
            // creation time are kept.
            Instance changed = new Instance(instance.id(), name.getText().strip(), instance.mcVersion(),
                    instance.icon(), instance.createdAtEpochMillis(), instance.ramMinMb(), instance.ramMaxMb(),
                    instance.extraJvmArgs())
                    .withSettings(mb(min.getText()), mb(max.getText()), extra.isEmpty() ? null : extra);
            InstanceStore.save(changed);
            host.profilesChanged();
            showList();
            Toasts.show(root, "Saved " + changed.name());
        });
        Button delete = new Button("Delete");
        delete.setId("profile-delete");
        delete.getStyleClass().add("danger-ghost-button");
        delete.setOnAction(e -> {
            // When the dialog returns false nothing is deleted and the page stays as it is.
            if (!Confirm.ask(host.stage(), "Delete " + instance.name() + "?",
                    "Its worlds, mods, packs and settings are removed from this PC.")) return;
            InstanceStore.delete(instance);
            host.profilesChanged();
            showList();
            Toasts.show(root, "Deleted " + instance.name());
        });
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox buttons = new HBox(8, error, grow, delete, save);
        buttons.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().add(buttons);
        return box;
    }

    /** Why these settings can't be saved, or null when they can. */
    static String problem(String name, String min, String max) {
        // The name is checked first, so a blank name is reported even when the memory values are
        // also bad.
        if (name.isBlank()) return "The profile needs a name.";
        // Each memory field is checked on its own; a blank field means automatic and is skipped.
        for (String mb : new String[] {min, max}) {
            if (mb.isBlank()) continue;
            // At most seven digits keeps parseInt from overflowing; for example " 1024 " passes
            // after stripping, while "256", "1.5" and "-600" are rejected.
            if (!mb.strip().matches("\\d{1,7}") || Integer.parseInt(mb.strip()) < 512)
                return "Memory is a whole number of MB, at least 512.";
        }
        // Compared only when both are given: 4096 to 2048 is rejected, while 2048 with an empty
        // maximum passes.
        if (!min.isBlank() && !max.isBlank() && mb(min) > mb(max))
            return "The least memory can't be more than the most.";
        return null;
    }

    private static Integer mb(String text) {
        // Blank means automatic and becomes null; any other text is parsed as it is, so callers
        // must have passed problem first, or Integer.valueOf throws NumberFormatException.
        return text.isBlank() ? null : Integer.valueOf(text.strip());
    }
}
