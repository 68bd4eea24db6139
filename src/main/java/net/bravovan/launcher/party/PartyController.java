/*
 * Connects party service events to launcher dialogs. Each party event, and each social event of
 * type state, runs check. check restores synced instances unless the user still follows an active
 * sync, shows pending invites, and asks once per sync timestamp whether to adopt the leader's
 * mods. Invite and launch events open their own dialogs, and dedup sets limit each invite and each
 * sync prompt to one showing per process. The launch callback gets an instance and an optional
 * server, and onChange runs after events and after finished syncs or restores.
 */
package net.bravovan.launcher.party;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.ui.DialogStyling;
import net.bravovan.launcher.ui.Heads;

/**
 * The launcher's party logic: incoming invites, leader-shared mod syncs (asked once per sync),
 * follow-the-leader launches and restoring synced mods when the sync is gone. Runs a "changed"
 * callback after party events.
 */
public final class PartyController {

    private final Stage stage;
    private final Supplier<Instance> currentProfile;
    private final BiConsumer<Instance, String> launch;
    /**
     * Keys of invites already shown, as party|from, so repeated events and state checks never
     * reopen the same invite.
     */
    private final Set<String> shownInvites = new HashSet<>();
    /**
     * Sync timestamps already asked about in this process; when add returns false, a second prompt
     * is suppressed.
     */
    private final Set<Long> answeredSyncs = new HashSet<>();
    /**
     * Set by the first check that finds a session token; restoreStale does nothing until then.
     */
    private boolean everLoaded;

    /**
     * A no-op until setOnChange replaces it, so events before that simply skip the callback.
     */
    private Runnable onChange = () -> {};

    public PartyController(Stage stage, Supplier<Instance> currentProfile,
                           BiConsumer<Instance, String> launch) {
        this.stage = stage;
        this.currentProfile = currentProfile;
        this.launch = launch;
        // Listeners are registered in the constructor. Party events go to onEvent, while of the
        // other social events only type state reruns check.
        LauncherSocial.addPartyListener(this::onEvent);
        LauncherSocial.addListener(e -> {
            if (e.type().equals("state")) check();
        });
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    // ---- live events ----

    private void onEvent(LauncherSocial.PartyEvent event) {
        switch (event.type()) {
            case "party_invite" -> showInvite(event.data());
            case "party_launch" -> followLaunch(event.data());
            default -> { }
        }
        // Every party event, including unknown types, rechecks state and runs the change callback.
        // check may list the same invite again, but shownInvites stops a second dialog.
        check();
        onChange.run();
    }

    // ---- state sync ----

    private void check() {
        // Without a session token nothing runs and everLoaded stays false.
        if (LauncherSocial.sessionToken() == null) return;
        everLoaded = true;
        JsonObject party = LauncherSocial.party();
        // sync is null when there is no party, no sync key, or a sync value that isn't an object.
        JsonObject sync = party != null && party.has("sync") && party.get("sync").isJsonObject()
                ? party.getAsJsonObject("sync") : null;
        boolean leader = LauncherSocial.isPartyLeader();

        // Put synced mods back unless we're still following an active sync.
        for (Instance synced : PartyModSync.syncedInstances()) {
            if (sync != null && !leader) continue; // we're still the follower of this sync
            if (WorldRelaunch.isTemporary(synced)) continue; // a world join's mods, not the party's
            // A leader's own synced instances are restored too, since only a non-leader with an
            // active sync skips. The reason depends on whether the whole party is gone or only its
            // sync.
            restore(synced, party == null ? "You left the party" : "The leader stopped sharing their mods");
        }

        // Incoming invites.
        for (JsonObject invite : LauncherSocial.partyInvites()) showInvite(invite);

        // Leader-shared mods: asked once per sync per launcher session.
        if (sync != null && !leader) {
            // A sync without setAt counts as time 0.
            long setAt = sync.has("setAt") ? sync.get("setAt").getAsLong() : 0L;
            Instance profile = currentProfile.get();
            // Asks only when the current profile hasn't applied this exact setAt.
            // answeredSyncs.add comes last, so a timestamp isn't used up when no profile is
            // selected or the sync is already applied.
            if (profile != null && PartyModSync.appliedSyncTime(profile) != setAt && answeredSyncs.add(setAt)) {
                askToSync(profile, sync, leaderName(party));
            }
        }
    }

    /**
     * Finds the member whose uuid equals the leader field; falls back to "The leader" when none
     * matches.
     */
    private static String leaderName(JsonObject party) {
        String leader = party.get("leader").getAsString();
        for (var el : party.getAsJsonArray("members")) {
            JsonObject m = el.getAsJsonObject();
            if (leader.equals(m.get("uuid").getAsString())) return m.get("name").getAsString();
        }
        return "The leader";
    }

    // ---- dialogs ----

    private void showInvite(JsonObject invite) {
        // The same party from a different sender counts as a new invite.
        String id = invite.get("party").getAsString() + "|" + invite.get("from").getAsString();
        if (!shownInvites.add(id)) return; // once per process
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Party invite");
        String from = invite.get("fromName").getAsString();
        Label title = new Label(from + " invited you to a party");
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        Label sub = new Label(invite.get("leaderName").getAsString() + "'s party · "
                + invite.get("members").getAsInt() + " in it\n"
                + "Chat together, play with the leader's mods and launch at the same time.");
        sub.setWrapText(true);
        sub.setStyle("-fx-opacity: 0.75;");
        HBox content = new HBox(16, Heads.head(invite.get("from").getAsString(), from, 56),
                new VBox(6, title, sub));
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPrefWidth(440);
        dialog.getDialogPane().setContent(content);
        ButtonType join = new ButtonType("Join party", ButtonBar.ButtonData.OK_DONE);
        ButtonType later = new ButtonType("Decline", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(join, later);
        DialogStyling.apply(dialog);
        // showAndWait blocks until the user chooses; Join sends true and Decline sends false.
        dialog.showAndWait().ifPresent(choice ->
                LauncherSocial.partyRespond(invite.get("party").getAsString(), choice == join));
    }

    private void askToSync(Instance profile, JsonObject sync, String leaderName) {
        // Counts the sync's mods, 0 when the array is absent, and falls back to the profile's
        // version when the sync names none.
        int mods = sync.has("mods") ? sync.getAsJsonArray("mods").size() : 0;
        String version = sync.has("mcVersion") ? sync.get("mcVersion").getAsString() : profile.mcVersion();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Use the leader's mods?");
        dialog.setHeaderText(leaderName + " wants everyone on their mods");
        Label text = new Label("Switch \"" + profile.name() + "\" to " + leaderName + "'s "
                + mods + " mods (Minecraft " + version + ") for this party?\n\n"
                + "Your own mods are kept safe and come back automatically when the party ends "
                + "or the leader stops sharing.");
        text.setWrapText(true);
        text.setMaxWidth(440);
        ProgressBar progress = new ProgressBar();
        progress.setMaxWidth(Double.MAX_VALUE);
        progress.setVisible(false);
        Label status = new Label();
        status.setWrapText(true);
        dialog.getDialogPane().setContent(new VBox(10, text, progress, status));
        ButtonType yes = new ButtonType("Switch my mods", ButtonBar.ButtonData.OK_DONE);
        ButtonType no = new ButtonType("Keep mine", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(yes, no);
        DialogStyling.apply(dialog);

        // The swap runs in the background: keep the dialog open, show progress, and hand control
        // back when it's done (or say why it didn't work).
        Node yesButton = dialog.getDialogPane().lookupButton(yes);
        Node noButton = dialog.getDialogPane().lookupButton(no);
        // Consuming the click keeps the dialog open while the swap runs, and disabling both
        // buttons stops a second apply or a close midway.
        yesButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            yesButton.setDisable(true);
            noButton.setDisable(true);
            progress.setVisible(true);
            // Runs on the common pool and posts status text to the FX thread. Checked exceptions
            // are wrapped so that whenComplete receives them as error.
            CompletableFuture.supplyAsync(() -> {
                try {
                    return PartyModSync.apply(profile, sync, leaderName,
                            s -> Platform.runLater(() -> status.setText(s)));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).whenComplete((applied, error) -> Platform.runLater(() -> {
                progress.setVisible(false);
                // After a failure only the cancel button is re-enabled, so the user can close but
                // not retry from this dialog.
                if (error != null) {
                    LauncherLog.warn("Party sync failed", error);
                    status.setText("Couldn't switch: " + error.getMessage());
                    noButton.setDisable(false);
                    return;
                }
                status.setText(applied.missing().isEmpty()
                        ? "Done - " + applied.installed() + " mods installed."
                        : "Installed " + applied.installed() + " mods. Not on Modrinth "
                                + "(ask " + leaderName + " for these): "
                                + String.join(", ", applied.missing()));
                noButton.setDisable(false);
                ((Button) noButton).setText("Close");
                onChange.run();
            }));
        });
        // Uses show rather than showAndWait, so check returns while the dialog stays open.
        dialog.show();
    }

    /**
     * Runs off the FX thread. onChange is posted back to it only after a successful restore, and
     * failures are only logged.
     */
    private void restore(Instance instance, String reason) {
        CompletableFuture.runAsync(() -> {
            try {
                PartyModSync.restore(instance, s -> {});
                LauncherLog.info("Party sync ended (" + reason + ") - restored mods of " + instance.name());
                Platform.runLater(onChange);
            } catch (Exception e) {
                LauncherLog.warn("Couldn't restore party-synced mods of " + instance.name(), e);
            }
        });
    }

    /** Re-runs the party check, but only once a check has already run with a session. */
    public void restoreStale() {
        if (!everLoaded) return;
        check();
    }

    // ---- follow the leader's launches ----

    private void followLaunch(JsonObject data) {
        // The event is ignored unless follow-launches is enabled in settings and a profile is
        // selected.
        if (!LauncherSettings.get().partyFollowLaunches) return;
        Instance profile = currentProfile.get();
        if (profile == null) return;
        String leader = data.has("leaderName") ? data.get("leaderName").getAsString() : "The leader";
        String server = data.has("server") ? data.get("server").getAsString() : "";

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Launch together");
        dialog.setHeaderText(leader + " is launching" + (server.isBlank() ? "" : " - joining " + server));
        Label countdown = new Label();
        dialog.getDialogPane().setContent(countdown);
        ButtonType go = new ButtonType("Launch now", ButtonBar.ButtonData.OK_DONE);
        ButtonType skip = new ButtonType("Not this time", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(go, skip);
        DialogStyling.apply(dialog);

        // A one-element array lets the timer lambda change the count. Starting at 8 with one tick
        // per second for 8 cycles, the text goes 8s, 7s, … 0s, and the eighth tick closes the
        // dialog with go.
        int[] seconds = {8};
        countdown.setText("Launching \"" + profile.name() + "\" in " + seconds[0] + "s...");
        Timeline timer = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            seconds[0]--;
            countdown.setText("Launching \"" + profile.name() + "\" in " + seconds[0] + "s...");
            if (seconds[0] <= 0) {
                dialog.setResult(go); // showAndWait below returns this like a click
                dialog.close();
            }
        }));
        timer.setCycleCount(8);
        timer.play();
        // go, from the button or the countdown, launches; Not this time, or no result, doesn't.
        dialog.showAndWait().ifPresent(choice -> {
            timer.stop();
            if (choice == go) {
                // Reloads the profile by id to pick up changes since it was selected, keeping the
                // old object if it no longer exists.
                Instance fresh = InstanceStore.loadAll().stream()
                        .filter(i -> i.id().equals(profile.id())).findFirst().orElse(profile);
                // A blank server becomes null, which launches without joining.
                launch.accept(fresh, server.isBlank() ? null : server);
            }
        });
        // Stops the timer on every path, including when showAndWait returns no result.
        timer.stop();
    }
}
