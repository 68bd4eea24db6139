/*
 * Stores and asks for the player's choice between Velo-styled and vanilla Minecraft screens, kept
 * in velo-screens.json under the Velo config folder. Every entry point goes through read(), which
 * loads the whole JSON object, so save and markChosen rewrite the file with other keys kept.
 * askOnce shows a non-modal dialog built around the two cards from cards(). Clicking a card saves
 * at once, while closing the dialog any other way only records that the question was answered. The
 * "chosen" flag is what stops askOnce from asking again.
 */
package net.bravovan.launcher.ui;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;

/**
 * The "Velo menus vs Minecraft menus" picker. Writes the module's own config:
 * {@code velo-screens.json} flipped to all-on or all-off, with {@code chosen: true}.
 */
public final class ScreenStyleChoice {

    /**
     * The screen toggles that save sets together, all to the same value. Only "servers" is read
     * back, by cards, to decide which card looks selected.
     */
    private static final String[] KEYS = {
            "advancements", "controls", "statistics", "resourcePacks",
            "title", "pause", "servers", "worlds", "dialogs" };

    private ScreenStyleChoice() {}

    private static Path file() {
        return VeloPaths.config().resolve("velo-screens.json");
    }

    /**
     * A missing file, an unreadable file, bad JSON or JSON that is not an object all give an empty
     * object. Callers then see no choice and default toggles, and a later save writes a fresh file
     * without the old content.
     */
    private static JsonObject read() {
        try {
            if (Files.exists(file())) return JsonParser.parseString(
                    Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ignored) {
        }
        return new JsonObject();
    }

    public static boolean chosen() {
        JsonObject o = read();
        // An absent key counts as not chosen, so with no file, or an unreadable one, askOnce shows
        // the picker.
        return o.has("chosen") && o.get("chosen").getAsBoolean();
    }

    /** Flip every Velo screen on/off and mark the choice made. */
    public static void save(boolean velo) {
        // Read first so that keys other than the toggles and chosen survive the rewrite.
        JsonObject o = read();
        for (String key : KEYS) o.addProperty(key, velo);
        o.addProperty("chosen", true);
        try {
            Files.createDirectories(file().getParent());
            // Writing to a sibling temp file and moving it over with ATOMIC_MOVE means a reader
            // never sees a half-written file; both paths share one folder.
            Path tmp = file().resolveSibling("velo-screens.json.tmp");
            Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(o),
                    StandardCharsets.UTF_8);
            Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Failures are logged, not thrown, so a card click never breaks the UI; the card
            // highlight then follows whatever the file still says.
            LauncherLog.info("Couldn't save the menu style: " + e.getMessage());
        }
    }

    /** Just record that the picker was answered, without touching the screen toggles. */
    private static void markChosen() {
        // Keeps whatever toggles are stored; the file is written in place and any error is dropped
        // silently.
        JsonObject o = read();
        o.addProperty("chosen", true);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), new GsonBuilder().setPrettyPrinting().create().toJson(o),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /** The picker's two cards. */
    public static Node cards(Consumer<Boolean> onPick) {
        // A missing "servers" key counts as Velo on, so with no file the Velo card starts
        // selected.
        boolean current = !read().has("servers") || read().get("servers").getAsBoolean();
        HBox row = new HBox(14);
        Node velo = card(true, "Velo menus", "Glass cards, partner servers, favourites", current);
        Node vanilla = card(false, "Minecraft menus", "The screens you know from vanilla", !current);
        // A one-slot array lets the click handlers refer to refresh before it is built. Clicks can
        // only come after refresh[0] is assigned below.
        Runnable[] refresh = new Runnable[1];
        velo.setOnMouseClicked(e -> { save(true); onPick.accept(true); refresh[0].run(); });
        vanilla.setOnMouseClicked(e -> { save(false); onPick.accept(false); refresh[0].run(); });
        // Re-reads the file rather than trusting the click, so the highlight shows what was
        // actually stored.
        refresh[0] = () -> {
            boolean v = read().get("servers").getAsBoolean();
            mark(velo, v);
            mark(vanilla, !v);
        };
        row.getChildren().addAll(velo, vanilla);
        return row;
    }

    private static Node card(boolean velo, String title, String text, boolean selected) {
        // The image is requested at the same 280 by 151 size it is shown at, and clipped below to
        // a rectangle with 16-pixel arcs for rounded corners.
        ImageView picture = new ImageView(UiImages.resource(
                "/net/bravovan/launcher/images/screens-" + (velo ? "velo" : "vanilla") + ".jpg",
                280, 151));
        picture.setFitWidth(280);
        picture.setFitHeight(151);
        Rectangle clip = new Rectangle(280, 151);
        clip.setArcWidth(16);
        clip.setArcHeight(16);
        picture.setClip(clip);

        Label name = new Label(title);
        name.getStyleClass().add("t-strong");
        Label sub = new Label(text);
        sub.getStyleClass().add("t-muted");
        sub.setWrapText(true);

        VBox box = new VBox(8, picture, name, sub);
        box.setPadding(new Insets(10));
        // 300 is the 280-pixel picture plus 10 pixels of padding on each side.
        box.setMaxWidth(300);
        box.setStyle("-fx-cursor: hand;");
        mark(box, selected);
        return box;
    }

    private static void mark(Node card, boolean selected) {
        // Replaces the whole inline style, so the hand cursor is repeated here; the selected card
        // gets a brighter fill and the accent border, the other a faint border.
        card.setStyle("-fx-cursor: hand; -fx-background-radius: 14; -fx-border-radius: 14;"
                + " -fx-border-width: 2; -fx-background-color: rgba(255,255,255,"
                + (selected ? "0.07" : "0.03") + ");"
                + " -fx-border-color: " + (selected ? "-velo-accent" : "rgba(255,255,255,0.08)") + ";");
    }

    /** Offered only once: nothing is asked again after the choice is recorded. */
    public static void askOnce(Window owner) {
        // Nothing to show once a choice is on disk.
        if (chosen()) return;

        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Your Minecraft menus");
        DialogStyling.apply(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Label heading = new Label("New: Velo menus everywhere");
        heading.getStyleClass().add("error-dialog-title");
        Label sub = new Label("The server list, world selection and every screen around them now"
                + " come in Velo's look. Prefer Minecraft's own? Pick it here - you can switch"
                + " any time in the game (R-Shift > Settings > Velo screens).");
        sub.getStyleClass().add("t-muted");
        sub.setWrapText(true);
        sub.setMaxWidth(600);

        Button done = new Button("Done");
        done.getStyleClass().add("primary-button");
        done.setOnAction(e -> dialog.close());
        HBox actions = new HBox(done);
        actions.setAlignment(Pos.CENTER_RIGHT);

        // The pick handler is empty because each card click already saves; the dialog stays open
        // until Done or another close.
        VBox root = new VBox(14, heading, sub, cards(v -> {}), actions);
        dialog.getDialogPane().setContent(root);

        // Every close path (X, Escape, Done) counts as answered - it must never come back.
        dialog.addEventHandler(DialogEvent.DIALOG_HIDDEN, e -> { if (!chosen()) markChosen(); });
        // show() returns at once, so the caller is not blocked while the dialog is up.
        dialog.show();
    }
}
