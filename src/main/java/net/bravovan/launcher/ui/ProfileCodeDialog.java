/*
 * Shows two dialogs for share codes. showShare asks ProfileShare for a code for one profile, and
 * showJoin fetches a shared profile by code, previews it, and installs it under a chosen name.
 * Each ProfileShare call runs on a new virtual-thread executor with checked exceptions rewrapped
 * as RuntimeException, and its result comes back through whenComplete and Platform.runLater so
 * every control change happens on the FX thread. A null result is treated as failure, and the
 * message of the wrapped cause is shown. In showJoin a successful look-up builds a card through
 * showPreview, whose Add button closes the dialog and hands the new Instance to onCreated.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.bravovan.launcher.data.ProfileShare;
import net.bravovan.launcher.instance.Instance;

/**
 * Share and join. {@link #showShare} turns a profile into a code your friends type in.
 * {@link #showJoin} is the other side: enter a code, see what's in it, and add it as a new
 * profile when you press Add.
 */
public final class ProfileCodeDialog {

    private ProfileCodeDialog() {
    }

    // Share.

    public static void showShare(Stage owner, Instance instance) {
        // show() is non-modal and returns at once; Close is the only dialog button, so results are
        // reported through the controls inside.
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Share profile");
        DialogStyling.apply(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Label title = new Label("Share \"" + instance.name() + "\"");
        title.getStyleClass().add("error-dialog-title");

        Label sub = new Label("Friends type the code in Library → Import → From a code and get the same mods, packs and shaders.");
        sub.getStyleClass().add("t-muted");
        sub.setWrapText(true);

        CheckBox settings = new CheckBox("Include my settings and keybinds");
        // Checked by default and read when Make is pressed; it is locked after a code is made so
        // it can no longer change.
        settings.setSelected(true);

        Button make = new Button("Make code");
        make.getStyleClass().add("primary-button");

        Label code = new Label();
        code.getStyleClass().add("share-code");
        code.setVisible(false);
        code.setManaged(false);

        Label note = new Label();
        note.getStyleClass().add("t-muted");
        note.setWrapText(true);

        Button copy = new Button("Copy");
        copy.setVisible(false);
        copy.setManaged(false);

        make.setOnAction(e -> {
            make.setDisable(true);
            make.setText("Making...");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ProfileShare.share(instance, settings.isSelected());
                } catch (Exception ex) {
                    // The original exception is kept as the cause; CompletableFuture hands
                    // whenComplete a CompletionException around this wrapper, which is why the
                    // handlers read error.getCause().getMessage().
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            }, Executors.newVirtualThreadPerTaskExecutor()).whenComplete((shared, error) -> Platform.runLater(() -> {
                // A null result means the call failed, so Make is restored for another try.
                if (shared == null) {
                    make.setDisable(false);
                    make.setText("Make code");
                    note.setText("Couldn't make a code: "
                            + (error.getCause() != null ? error.getCause().getMessage() : error.getMessage()));
                    return;
                }
                make.setVisible(false);
                make.setManaged(false);
                settings.setDisable(true);
                code.setText(shared.code());
                code.setVisible(true);
                code.setManaged(true);
                copy.setVisible(true);
                copy.setManaged(true);
                // The code is copied as soon as it appears, and the label says "Copied" only when
                // Clipboards.copy returns true; later clicks copy again and say "Copy failed" on
                // false.
                boolean copied = net.bravovan.launcher.ui.Clipboards.copy(shared.code());
                copy.setText(copied ? "Copied" : "Copy");
                copy.setOnAction(ev -> copy.setText(
                        net.bravovan.launcher.ui.Clipboards.copy(shared.code()) ? "Copied" : "Copy failed"));
                // With skipped 1 this reads "1 file isn't on Modrinth, so it's not in the code.
                // The code works for 180 days."; with 3 it reads "3 files aren't … they're …";
                // with 0 only the last sentence remains.
                note.setText((shared.skipped() > 0
                        ? shared.skipped() + (shared.skipped() == 1 ? " file isn't" : " files aren't")
                        + " on Modrinth, so " + (shared.skipped() == 1 ? "it's" : "they're")
                        + " not in the code. " : "")
                        + "The code works for 180 days.");
                // The little win: the code pops in.
                code.setScaleX(0.6);
                code.setScaleY(0.6);
                // Runs for 380 ms from the 0.6 scale set just above to full size, eased by
                // UiMotion.BACK_OUT.
                ScaleTransition pop = new ScaleTransition(Duration.millis(380), code);
                pop.setToX(1);
                pop.setToY(1);
                pop.setInterpolator(UiMotion.BACK_OUT);
                pop.play();
            }));
        });

        HBox codeRow = new HBox(12, code, copy);
        codeRow.setAlignment(Pos.CENTER_LEFT);

        VBox root = new VBox(12, title, sub, settings, make, codeRow, note);
        root.setPadding(new Insets(6));
        root.setPrefWidth(460);
        dialog.getDialogPane().setContent(root);
        dialog.show();
    }

    // Join.

    public static void showJoin(Stage owner, Consumer<Instance> onCreated) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Add a profile from a code");
        DialogStyling.apply(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Label title = new Label("Add a profile from a code");
        title.getStyleClass().add("error-dialog-title");

        TextField field = new TextField();
        field.setPromptText("VELO-7XK2Q9");
        field.getStyleClass().add("share-code-field");
        Button look = new Button("Look up");
        look.getStyleClass().add("primary-button");
        HBox row = new HBox(8, field, look);
        HBox.setHgrow(field, javafx.scene.layout.Priority.ALWAYS);

        VBox preview = new VBox(6);
        Label status = new Label();
        status.getStyleClass().add("t-muted");
        status.setWrapText(true);

        VBox root = new VBox(12, title, row, preview, status);
        root.setPadding(new Insets(6));
        root.setPrefWidth(480);

        // Each look-up first clears the old preview, then passes the field text as typed to
        // ProfileShare.fetch on a worker thread.
        look.setOnAction(e -> {
            look.setDisable(true);
            status.setText("Looking it up...");
            preview.getChildren().clear();
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ProfileShare.fetch(field.getText());
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            }, Executors.newVirtualThreadPerTaskExecutor()).whenComplete((shared, error) -> Platform.runLater(() -> {
                look.setDisable(false);
                if (shared == null) {
                    // A failed look-up shows the fetch error message without any prefix.
                    status.setText(error.getCause() != null ? error.getCause().getMessage() : error.getMessage());
                    return;
                }
                status.setText("");
                // A successful look-up replaces any earlier preview card, so only the newest
                // card's Add button exists.
                showPreview(owner, dialog, preview, status, shared, onCreated);
            }));
        });
        // Enter in the field runs the same look-up; fire does nothing while Look up is disabled,
        // so Enter cannot start a second request.
        field.setOnAction(e -> look.fire());

        dialog.getDialogPane().setContent(root);
        dialog.show();
        // Focus is requested after show so the code can be typed at once.
        field.requestFocus();
    }

    /**
     * Reads "name" and "minecraft" as required strings and treats "mods", "resourcepacks",
     * "shaders", "options" and "by" as optional, then builds a card whose Add button installs the
     * profile with live progress.
     */
    private static void showPreview(Stage owner, Dialog<Void> dialog, VBox preview, Label status,
                                    JsonObject shared, Consumer<Instance> onCreated) {
        int mods = size(shared, "mods");
        int packs = size(shared, "resourcepacks");
        int shaders = size(shared, "shaders");
        Label name = new Label(shared.get("name").getAsString());
        name.getStyleClass().add("share-preview-name");
        // With 12 mods, no packs, 2 shaders and options present this reads "Minecraft X · 12 mods,
        // 2 shaders · with settings"; the mod count is always shown, even at 0.
        Label meta = new Label("Minecraft " + shared.get("minecraft").getAsString()
                + "  ·  " + mods + " mods"
                + (packs > 0 ? ", " + packs + " packs" : "")
                + (shaders > 0 ? ", " + shaders + " shaders" : "")
                + (shared.has("options") ? "  ·  with settings" : "")
                + (shared.has("by") ? "  ·  by " + shared.get("by").getAsString() : ""));
        meta.getStyleClass().add("t-muted");

        TextField newName = new TextField(shared.get("name").getAsString());
        Button add = new Button("Add profile");
        add.getStyleClass().add("primary-button");
        ProgressBar bar = new ProgressBar(0);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.setVisible(false);
        bar.setManaged(false);

        HBox actions = new HBox(8, newName, add);
        HBox.setHgrow(newName, javafx.scene.layout.Priority.ALWAYS);

        VBox card = new VBox(6, name, meta, actions, bar);
        card.getStyleClass().add("share-preview");
        preview.getChildren().setAll(card);
        net.bravovan.launcher.ui.UiMotion.enter(card);

        add.setOnAction(e -> {
            add.setDisable(true);
            newName.setDisable(true);
            bar.setVisible(true);
            bar.setManaged(true);
            // A blank name falls back to the shared name; otherwise surrounding spaces are
            // stripped, so "  My pack " becomes "My pack".
            String chosen = newName.getText().isBlank() ? shared.get("name").getAsString() : newName.getText().strip();
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Progress reports are posted to the FX thread, where each one sets the status
                    // text and the bar fraction.
                    return ProfileShare.install(shared, chosen, (msg, frac) -> Platform.runLater(() -> {
                        status.setText(msg);
                        bar.setProgress(frac);
                    }));
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            }, Executors.newVirtualThreadPerTaskExecutor()).whenComplete((instance, error) -> Platform.runLater(() -> {
                // Only Add is re-enabled; the name field stays locked, so a retry uses the same
                // name.
                if (instance == null) {
                    add.setDisable(false);
                    status.setText("Couldn't add it: "
                            + (error.getCause() != null ? error.getCause().getMessage() : error.getMessage()));
                    return;
                }
                // The dialog closes first, then a toast appears on the owner window's root, and
                // only then does the caller receive the new instance.
                dialog.close();
                net.bravovan.launcher.ui.Toasts.show(owner.getScene().getRoot(),
                        "check", "#7dd3a0", "\"" + instance.name() + "\" added");
                onCreated.accept(instance);
            }));
        });
    }

    /**
     * A missing key or a non-array value counts as 0, so "mods": {} gives 0 rather than failing.
     */
    private static int size(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key).size() : 0;
    }
}
