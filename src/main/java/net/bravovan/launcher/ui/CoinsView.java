/*
 * Builds the coins page: a balance label and a flow of coin-pack cards filled from the store on a
 * virtual thread, a shared message label, then the rewards strip and the referral section. Each
 * pack's button asks the store for a checkout address off the FX thread and opens it in the system
 * browser. refresh is only passed on to the two sub-sections.
 */
package net.bravovan.launcher.ui;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.social.StoreApi;

/** The coins page: the balance, the coin packs, the free coins of the day and the invites. */
public final class CoinsView {

    private CoinsView() {}

    /** @param refresh builds the page again (after a claim or a redeemed code). */
    public static Node build(Runnable refresh) {
        Label balance = new Label("Balance: ...");
        balance.setId("coins-balance");
        balance.getStyleClass().add("page-title");
        Label message = new Label();
        message.setId("coins-message");
        message.setWrapText(true);
        FlowPane packs = new FlowPane(12, 12);
        packs.setId("coin-packs");
        Thread.ofVirtual().start(() -> {
            try {
                // Both store calls run here, off the FX thread. A StoreError from either leaves
                // the placeholder balance and no packs, and shows the error text instead.
                StoreApi.wallet();
                JsonObject catalog = StoreApi.catalog();
                Platform.runLater(() -> {
                    balance.setText("Balance: " + StoreApi.balance() + " coins");
                    // A catalog without a currency gives an empty suffix, so a price shows as
                    // "4.99 " with a trailing space.
                    String currency = catalog.has("currency") ? catalog.get("currency").getAsString() : "";
                    for (JsonElement e : catalog.getAsJsonArray("coinPacks")) {
                        packs.getChildren().add(pack(e.getAsJsonObject(), currency, message));
                    }
                });
            } catch (StoreApi.StoreError e) {
                Platform.runLater(() -> message.setText(e.getMessage()));
            }
        });
        Node referral = ReferralView.build(refresh);
        // The referral section takes the page's spare height.
        VBox.setVgrow(referral, Priority.ALWAYS);
        VBox page = new VBox(14, balance, packs, message, RewardsStrip.build(refresh), referral);
        page.setId("coins-page");
        page.setPadding(new Insets(24, 32, 0, 32));
        return page;
    }

    /** One pack: its coins (and bonus), its price; buying opens the payment page. */
    private static Node pack(JsonObject pack, String currency, Label message) {
        // coins and price must be present; a missing bonus counts as 0. For example, 500 coins
        // with a bonus of 50 reads "500 coins + 50 bonus", and a bonus of 0 adds nothing.
        int coins = pack.get("coins").getAsInt();
        int bonus = pack.has("bonus") ? pack.get("bonus").getAsInt() : 0;
        // %.2f with Locale.ROOT always prints two decimals with a dot, so 4.5 shows as "4.50".
        Button buy = new Button(String.format(Locale.ROOT, "%.2f %s", pack.get("price").getAsDouble(), currency));
        Label amount = new Label(coins + " coins" + (bonus > 0 ? " + " + bonus + " bonus" : ""));
        buy.setOnAction(e -> {
            // The button stays disabled while the checkout request runs, and it is enabled again
            // whether the request succeeds or fails.
            buy.setDisable(true);
            message.setText("Opening the payment page...");
            Thread.ofVirtual().start(() -> {
                String text;
                try {
                    openUrl(StoreApi.coinsCheckout(coins).get("checkoutUrl").getAsString());
                    text = "Finish the payment in your browser - the coins arrive within a minute.";
                } catch (StoreApi.StoreError error) {
                    text = error.getMessage();
                }
                // text is assigned in two branches, so an effectively final copy is needed for the
                // lambda.
                String shown = text;
                Platform.runLater(() -> {
                    buy.setDisable(false);
                    message.setText(shown);
                });
            });
        });
        VBox card = new VBox(8, amount, buy);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(14));
        return card;
    }

    /** Opens the address in the system's browser. */
    public static void openUrl(String url) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // "win" is checked before "mac", and anything else uses xdg-open.
        List<String> command = os.contains("win") ? List.of("rundll32", "url.dll,FileProtocolHandler", url)
                : os.contains("mac") ? List.of("open", url) : List.of("xdg-open", url);
        try {
            // The process is started but not waited on. Only a failure to start it is seen, and
            // that is logged rather than thrown.
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            LauncherLog.warn("Couldn't open " + url, e);
        }
    }
}
