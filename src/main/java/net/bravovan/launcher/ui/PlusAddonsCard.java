/*
 * Builds a card that stays hidden until a background store check reports the "addons" entitlement,
 * then shows and changes the Addons state in one profile's mods folder. A single sync routine
 * reads PlusAddons.state and sets the status text and which of the three buttons are visible. Each
 * button handler changes the folder, either directly or through installNow on a virtual thread,
 * and then runs sync and the caller's onChange on the FX thread. Two one-element arrays share the
 * membership flag and the last install problem between the lambdas.
 */
package net.bravovan.launcher.ui;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.launch.PlusAddons;
import net.bravovan.launcher.social.StoreApi;

/**
 * Card for Plus members: shows whether this profile has the Addons, and lets the member add
 * them, switch them off or on, and remove them. Hidden entirely for non-members.
 */
final class PlusAddonsCard {

    private PlusAddonsCard() {
    }

    static Node build(Instance instance, Runnable onChange) {
        // Computed once; every state read, install, toggle and remove below targets this same
        // folder.
        Path modsDir = net.bravovan.launcher.instance.InstancePaths.modsDir(instance.id());

        Label badge = new Label("+");
        badge.setMinSize(48, 48);
        badge.setMaxSize(48, 48);
        badge.setAlignment(Pos.CENTER);
        badge.setStyle("-fx-background-color: linear-gradient(to bottom right, #ff4d4d, #c2182b); "
                + "-fx-background-radius: 12; -fx-text-fill: white; -fx-font-size: 28px; "
                + "-fx-font-weight: 900;");

        Label title = new Label("Addons");
        title.setStyle("-fx-font-weight: 800; -fx-font-size: 14px; -fx-text-fill: white;");

        HBox titleRow = new HBox(8, title);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        Label text = new Label("");
        text.getStyleClass().add("settings-row-hint");
        text.setWrapText(true);

        VBox info = new VBox(2, titleRow, text);
        HBox.setHgrow(info, Priority.ALWAYS);

        Button add = new Button();
        add.getStyleClass().add("primary-button");
        add.setVisible(false);
        add.setManaged(false);

        Button toggle = new Button();
        toggle.getStyleClass().add("ghost-button");
        toggle.setVisible(false);
        toggle.setManaged(false);

        Button remove = new Button("Remove");
        remove.getStyleClass().add("ghost-button");
        remove.setVisible(false);
        remove.setManaged(false);

        // One-element arrays let the lambdas below write this state, since captured locals must be
        // effectively final; member stays false until the store check succeeds.
        boolean[] member = {false};
        String[] lastProblem = {null};

        // Held in an array so the button handlers and the membership callback, all created after
        // this point, can call the same routine.
        Runnable[] sync = new Runnable[1];
        sync[0] = () -> {
            PlusAddons.State state = PlusAddons.state(modsDir);
            // Without membership sync changes nothing, which matches the card never being attached
            // to the holder for non-members.
            if (!member[0]) {
                return;
            }
            // ENABLED, DISABLED and MISMATCH count as present and show switch and remove;
            // NOT_INSTALLED shows only Add.
            boolean present = state != PlusAddons.State.NOT_INSTALLED;
            String line = switch (state) {
                case NOT_INSTALLED -> "Not in this profile - Addons are opt-in: add them with one click "
                        + "(then kept up to date automatically).";
                case ENABLED -> "In this profile and switched on.";
                case DISABLED -> "In this profile, switched off.";
                case MISMATCH -> "Waiting for Addons that fit this profile's Velo Client - they switch "
                        + "on by themselves once they're out.";
            };
            // The problem from the last add or switch-on attempt stays on a second line until a
            // later attempt returns null and clears it.
            text.setText(line + (lastProblem[0] == null ? "" : "\n" + lastProblem[0]));
            if (state == PlusAddons.State.MISMATCH) { // say which version we're waiting on
                // The version lookup runs off the FX thread, and its text replaces the line only
                // if it returns a pair and the folder is still in MISMATCH when it arrives, so a
                // late answer cannot overwrite a newer state.
                CompletableFuture.supplyAsync(
                        () -> PlusAddons.mismatch(modsDir),
                        Executors.newVirtualThreadPerTaskExecutor()).thenAccept(pair -> Platform.runLater(() -> {
                    if (pair != null && PlusAddons.state(modsDir) == PlusAddons.State.MISMATCH) {
                        text.setText("Waiting: the newest Addons are built for Velo Client " + pair[0]
                                + ", this profile has " + pair[1]
                                + ". They switch on by themselves once matching Addons are out.");
                    }
                }));
            }
            add.setText("Add to this profile");
            add.setVisible(!present);
            add.setManaged(!present);
            // ENABLED gives "Switch off", MISMATCH gives "Check again" and DISABLED gives "Switch
            // on"; the button is hidden for NOT_INSTALLED.
            toggle.setText(state == PlusAddons.State.ENABLED ? "Switch off"
                    : state == PlusAddons.State.MISMATCH ? "Check again" : "Switch on");
            toggle.setVisible(present);
            toggle.setManaged(present);
            remove.setVisible(present);
            remove.setManaged(present);
        };

        // Add locks itself while installNow runs for the profile's game version, and whenComplete
        // re-enables it whether the install returns or throws.
        add.setOnAction(e -> {
            add.setDisable(true);
            add.setText("Adding...");
            CompletableFuture.supplyAsync(
                    () -> PlusAddons.installNow(
                            modsDir, net.bravovan.launcher.launch.GameVersion.byId(instance.mcVersion())),
                    Executors.newVirtualThreadPerTaskExecutor()).whenComplete((problem, error) -> Platform.runLater(() -> {
                // A thrown error takes precedence; otherwise installNow's return value, null or a
                // message, becomes the shown problem.
                lastProblem[0] = error != null ? "Couldn't add the Addons: " + error.getMessage() : problem;
                add.setDisable(false);
                sync[0].run();
                onChange.run();
            }));
        });
        toggle.setOnAction(e -> {
            // The state is read again at click time rather than trusted from the label; only
            // ENABLED switches off here on the FX thread, while DISABLED and MISMATCH both go
            // through a full install.
            PlusAddons.State state = PlusAddons.state(modsDir);
            if (state == PlusAddons.State.ENABLED) {
                PlusAddons.setEnabled(modsDir, false);
                sync[0].run();
                onChange.run();
                return;
            }
            // Switching on (or checking again) installs the Addons for this profile's version.
            toggle.setDisable(true);
            toggle.setText("Switching on...");
            CompletableFuture.supplyAsync(
                    () -> PlusAddons.installNow(
                            modsDir, net.bravovan.launcher.launch.GameVersion.byId(instance.mcVersion())),
                    Executors.newVirtualThreadPerTaskExecutor()).whenComplete((problem, error) -> Platform.runLater(() -> {
                lastProblem[0] = error != null ? "Couldn't add the Addons: " + error.getMessage() : problem;
                // Only the disable flag is restored here; sync resets the label from the new
                // state.
                toggle.setDisable(false);
                sync[0].run();
                onChange.run();
            }));
        });
        remove.setOnAction(e -> {
            // Removal runs on the FX thread, and the refresh then shows only Add.
            PlusAddons.remove(modsDir);
            sync[0].run();
            onChange.run();
        });

        HBox actions = new HBox(8, add, toggle, remove);
        actions.setAlignment(Pos.CENTER_RIGHT);

        HBox top = new HBox(12, badge, info, actions);
        top.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(8, top);
        card.getStyleClass().add("mod-row");
        card.setPadding(new Insets(10, 12, 10, 12));
        card.setStyle("-fx-border-color: rgba(255,77,77,0.45); -fx-border-radius: 12; "
                + "-fx-background-radius: 12;");

        // Hidden until we know they're a member - non-members see no Addons card at all.
        StackPane holder = new StackPane();
        holder.setVisible(false);
        holder.setManaged(false);

        // Only a "addons" field that is present and true counts as membership; any exception, such
        // as the store being unreachable, counts as not a member and the card stays hidden.
        CompletableFuture.supplyAsync(() -> {
            try {
                var status = StoreApi.plusStatus();
                return status.has("addons") && status.get("addons").getAsBoolean();
            } catch (Exception e) {
                return false;
            }
        }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(isMember -> Platform.runLater(() -> {
            member[0] = isMember;
            if (isMember) {
                // The holder has already been returned to the caller, so the card appears in place
                // once this answer arrives.
                holder.getChildren().setAll(card);
                holder.setVisible(true);
                holder.setManaged(true);
                sync[0].run();
            }
        }));
        return holder;
    }
}
