/*
 * Builds a product page as a horizontal row: a rounded, clipped preview pane with an accent glow,
 * a back button and an optional footer, beside a scrollable column of facts that ends in a buy
 * card. The buy card reads ownership, equip state, balance and the welcome-gift flag through the
 * Purchase record and StoreApi. One shared refresh runnable redraws the price row and the action
 * button after each equip, unequip, purchase or gift. Purchases and gifts run on a virtual-thread
 * executor and return to the FX thread with Platform.runLater before touching any node, and the
 * gift form is inserted into the card in place by walking up from the gift button.
 */
package net.bravovan.launcher.ui;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;

import net.bravovan.launcher.social.StoreApi;

/**
 * The product page: the stage (a preview of the item) sits on the left and the
 * facts and the buy card on the right.
 */
public final class ItemPage {
    /**
     * Only static builders are offered, so the class is never instantiated.
     */
    private ItemPage() {}

    /**
     * Everything that differs between kinds of product, so the same buy card can
     * serve each of them.
     */
    public record Purchase(
            String itemId,
            int price,
            BooleanSupplier owned,
            BooleanSupplier equipped,
            Runnable equip,
            Runnable unequip,
            Supplier<String> buy,
            String noun,
            boolean giftable) {}

    /**
     * @param stage      the item preview
     * @param stageHint  a line under the stage explaining the interaction
     * @param bullets    the value, as short ticked facts
     * @param extra      whatever else belongs next to the buy button (volume, colours)
     */
    public static Node build(
            Runnable back,
            Runnable openCoins,
            Node stage,
            Node stageBottom,
            String stageHint,
            String accent,
            String crumb,
            StoreTiles.Rarity rarity,
            String name,
            String description,
            List<String> bullets,
            Node extra,
            Purchase purchase) {

        // The accent gets "38" appended as a hex alpha suffix, so it has to be a six-digit colour
        // such as "#FF5500", which becomes "#FF550038"; the same string also feeds Color.web for
        // the floor pool.
        StackPane stagePane = new StackPane();
        // A zero minimum width lets the stage shrink below its content's preferred width, so the
        // side column can keep its 380 px minimum when the window narrows.
        stagePane.setMinWidth(0);
        stagePane.setStyle("-fx-background-color: radial-gradient(center 50% 62%, radius 55%, "
                + accent + "38 0%, transparent 100%), derive(-velo-background, 3%);"
                + " -fx-background-radius: 20;");
        // The clip is bound to the pane's size so it follows every resize, and its 40 px arcs
        // match the 20 px background radius, so the stage and the floor pool never paint past the
        // rounded corners.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(40);
        clip.setArcHeight(40);
        clip.widthProperty().bind(stagePane.widthProperty());
        clip.heightProperty().bind(stagePane.heightProperty());
        stagePane.setClip(clip);

        // A bright floor pool under the stage.
        Ellipse floor = new Ellipse(170, 26);
        // The gradient is proportional and centred with radius 0.5, so it fades from 35% accent at
        // the middle to fully transparent at the ellipse's edge.
        floor.setFill(new RadialGradient(0, 0, 0.5, 0.5, 0.5, true,
                CycleMethod.NO_CYCLE,
                new Stop(0, Color.web(accent, 0.35)),
                new Stop(1, Color.web(accent, 0.0))));
        // The pool only decorates, so it must not catch clicks meant for the preview.
        floor.setMouseTransparent(true);
        StackPane.setAlignment(floor, Pos.BOTTOM_CENTER);
        // The 90 px bottom margin lifts the pool above the footer area.
        StackPane.setMargin(floor, new Insets(0, 0, 90, 0));
        // The floor is added before the stage so it is painted underneath the preview.
        stagePane.getChildren().addAll(floor, stage);

        // Added after the stage, so the back button is drawn on top of the preview and stays
        // clickable.
        Button back2 = new Button("Store");
        back2.setGraphic(Icons.icon("arrow-left", 15, Color.web("#E4E4E8"), 2.2));
        back2.getStyleClass().add("button-sm");
        back2.setStyle("-fx-background-color: rgba(11,11,14,0.6); -fx-background-radius: 999;"
                + " -fx-border-radius: 999;");
        back2.setOnAction(e -> back.run());
        StackPane.setAlignment(back2, Pos.TOP_LEFT);
        StackPane.setMargin(back2, new Insets(18));
        stagePane.getChildren().add(back2);

        // Clicks on the empty parts of the footer go through to the stage below it.
        VBox foot = new VBox(10);
        foot.setAlignment(Pos.CENTER);
        foot.setPickOnBounds(false);
        // Capping the footer at its preferred height stops the StackPane from stretching it over
        // the whole stage.
        foot.setMaxHeight(Region.USE_PREF_SIZE);
        // A null stageBottom or stageHint is skipped, so with both null the footer stays empty.
        if (stageBottom != null) foot.getChildren().add(stageBottom);
        if (stageHint != null) {
            Label hint = new Label(stageHint);
            hint.getStyleClass().add("t-muted");
            foot.getChildren().add(hint);
        }
        StackPane.setAlignment(foot, Pos.BOTTOM_CENTER);
        StackPane.setMargin(foot, new Insets(0, 0, 20, 0));
        stagePane.getChildren().add(foot);
        // The stage takes all the width the side column leaves over.
        HBox.setHgrow(stagePane, Priority.ALWAYS);

        Label breadcrumb = new Label(crumb);
        breadcrumb.getStyleClass().add("t-muted");
        breadcrumb.setStyle("-fx-font-size: 13px;");

        Label badge = new Label(rarity.label);
        badge.getStyleClass().add("badge");
        // The rarity colour with "26" appended becomes a faint tint of the same hue behind the
        // badge text.
        badge.setStyle("-fx-text-fill: " + rarity.color + "; -fx-background-color: " + rarity.color + "26;");

        Label title = new Label(name);
        title.getStyleClass().add("t-display");
        title.setStyle("-fx-font-size: 36px;");
        title.setWrapText(true);

        Label body = new Label(description);
        body.getStyleClass().add("t-body");
        body.setStyle("-fx-font-size: 14px;");
        body.setWrapText(true);

        VBox facts = new VBox(10, breadcrumb, badge, title, body);
        // A null or empty bullets list adds no list at all.
        if (bullets != null && !bullets.isEmpty()) {
            VBox list = new VBox(8);
            list.setPadding(new Insets(6, 0, 0, 0));
            for (String b : bullets) {
                Label row = new Label(b);
                row.getStyleClass().add("t-body");
                row.setWrapText(true);
                row.setGraphic(Icons.icon("check", 15, Color.web("#3DDC97"), 2.5));
                row.setGraphicTextGap(10);
                list.getChildren().add(row);
            }
            facts.getChildren().add(list);
        }
        if (extra != null) {
            VBox.setMargin(extra, new Insets(8, 0, 0, 0));
            facts.getChildren().add(extra);
        }

        // This growing spacer pushes the buy card to the bottom of the column whenever the facts
        // are shorter than the viewport; it depends on setFitToHeight(true) below.
        Region takeSpace = new Region();
        VBox.setVgrow(takeSpace, Priority.ALWAYS);
        facts.getChildren().addAll(takeSpace, purchaseCard(stagePane, openCoins, purchase));
        facts.setPadding(new Insets(4));

        // fitToWidth makes the wrapping labels wrap at the column's width, and no horizontal bar
        // is ever shown.
        ScrollPane side = new ScrollPane(facts);
        side.setFitToWidth(true);
        side.setFitToHeight(true);
        side.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        side.setMinWidth(380);
        side.setPrefWidth(440);
        side.setMaxWidth(460);

        HBox page = new HBox(28, stagePane, side);
        page.getStyleClass().add("page");
        // If the page is placed in a VBox, this lets it fill the remaining height.
        VBox.setVgrow(page, Priority.ALWAYS);
        return page;
    }

    /** The price or an owned mark, the balance, the one button that changes itself, and gift and wishlist. */
    private static Node purchaseCard(Node anyNode, Runnable openCoins, Purchase purchase) {
        HBox priceRow = new HBox();
        priceRow.setAlignment(Pos.CENTER_LEFT);
        Label balance = new Label();
        balance.getStyleClass().add("t-muted");
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);

        Button action = new Button();
        action.setMaxWidth(Double.MAX_VALUE);
        action.setMinHeight(50);
        Label status = new Label();
        status.getStyleClass().add("t-muted");
        status.setWrapText(true);

        // The single-slot array holds the refresh runnable shared by the action handler, the
        // purchase callback and the gift prompt.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            // A negative balance is treated as unknown: the balance text is left blank and no
            // top-up is offered.
            int coins = StoreApi.balance();
            boolean owns = purchase.owned().getAsBoolean();
            boolean wears = purchase.equipped().getAsBoolean();
            // Owned items show the green Owned pill; otherwise the price is shown next to the full
            // price from StoreApi.
            priceRow.getChildren().setAll(owns ? ownedPill() : StoreTiles.price(purchase.price(),
                    StoreApi.fullPrice(purchase.itemId()), 26), grow, balance);
            balance.setText(coins >= 0 ? "You have " + StoreTiles.format(coins) : "");

            // All three button styles are cleared first so exactly one is present after each
            // refresh.
            action.getStyleClass().removeAll("primary-button", "buy-button", "glass-button");
            // The branches are checked in order: equipped, owned, welcome gift, short of coins,
            // then plain buy. For example, with a price of 800, a balance of 500, no welcome gift
            // and a non-null openCoins, the label reads "Get 300 more coins".
            if (wears) {
                // A noun ending in "s" gives "Take them off", otherwise "Take it off"; "kill
                // effect" gives "it".
                action.setText("Take " + (purchase.noun().endsWith("s") ? "them" : "it") + " off");
                action.getStyleClass().add("glass-button");
            } else if (owns) {
                action.setText("Equip " + purchase.noun());
                action.getStyleClass().add("primary-button");
            } else if (StoreApi.welcomeGift()) {
                action.setText("Claim free - welcome gift");
                action.getStyleClass().add("buy-button");
            } else if (coins >= 0 && coins < purchase.price() && openCoins != null) {
                action.setText("Get " + StoreTiles.format(purchase.price() - coins) + " more coins");
                action.getStyleClass().add("buy-button");
            } else {
                action.setText("Buy for " + StoreTiles.format(purchase.price()));
                action.getStyleClass().add("buy-button");
            }
        };
        // Run once so the card is filled before it is first shown.
        refresh[0].run();

        // The handler re-reads state instead of trusting the button label and follows the same
        // order as refresh; a pending welcome gift falls through to the buy path.
        action.setOnAction(e -> {
            int coins = StoreApi.balance();
            if (purchase.equipped().getAsBoolean()) {
                purchase.unequip().run();
                status.setText("Taken off.");
                refresh[0].run();
                return;
            }
            if (purchase.owned().getAsBoolean()) {
                purchase.equip().run();
                // The first letter of the noun is capitalised, so the noun must be non-empty.
                Toasts.show(action, purchase.noun().substring(0, 1).toUpperCase()
                        + purchase.noun().substring(1) + " equipped - shows in your next game");
                status.setText("");
                refresh[0].run();
                return;
            }
            // This is the same condition as the "Get … more coins" label, so that click opens the
            // coins page instead of buying.
            if (!StoreApi.welcomeGift() && coins >= 0 && coins < purchase.price() && openCoins != null) {
                openCoins.run();
                return;
            }
            // The button stays disabled until the result arrives, so repeated clicks cannot start
            // a second purchase.
            action.setDisable(true);
            status.setText("Buying...");
            // The buy supplier returns null on success or an error message to show; it runs on a
            // new virtual-thread executor, created for each click.
            CompletableFuture
                    .supplyAsync(purchase.buy(), Executors.newVirtualThreadPerTaskExecutor())
                    .thenAccept(error -> Platform.runLater(() -> {
                        action.setDisable(false);
                        if (error == null) {
                            // A successful purchase is equipped straight away, matching the toast.
                            purchase.equip().run();
                            status.setText("");
                            Toasts.show(action, "It's yours - added to your Locker and equipped");
                        } else {
                            status.setText(error);
                        }
                        // Refresh after success or failure so the button and balance show the new
                        // state.
                        refresh[0].run();
                    }));
        });

        Button gift = new Button("Gift");
        gift.setGraphic(Icons.icon("gift", 15, Color.web("#E4E4E8")));
        gift.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(gift, Priority.ALWAYS);
        // Items that are not giftable keep the Gift button disabled.
        gift.setDisable(!purchase.giftable());
        // refresh is passed along so a sent gift redraws the balance.
        gift.setOnAction(e -> giftPrompt(gift, purchase, status, refresh[0]));

        Button wishlist = new Button();
        wishlist.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(wishlist, Priority.ALWAYS);
        // The label and heart colour are read from StoreApi each time, not stored in the button.
        Runnable wishLabel = () -> {
            boolean on = StoreApi.wishlisted(purchase.itemId());
            wishlist.setText(on ? "On your wishlist" : "Wishlist");
            wishlist.setGraphic(Icons.icon("heart", 15, Color.web(on ? "#FF7A7E" : "#E4E4E8")));
        };
        wishLabel.run();
        wishlist.setOnAction(e -> {
            // toggleWishlist returns the new state, and the toast is shown only when the item was
            // added.
            boolean on = StoreApi.toggleWishlist(purchase.itemId());
            wishLabel.run();
            if (on) Toasts.show(wishlist, "heart", "#FF7A7E", "Added to your wishlist");
        });

        HBox secondary = new HBox(10, gift, wishlist);
        // giftPrompt depends on this layout: the gift button sits in the secondary HBox, which
        // sits directly in this card VBox.
        VBox card = new VBox(14, priceRow, action, secondary, status);
        card.getStyleClass().add("card-2");
        card.setPadding(new Insets(20));
        return card;
    }

    private static Node ownedPill() {
        Label pill = new Label("Owned");
        pill.getStyleClass().addAll("pill", "pill-green");
        pill.setStyle("-fx-font-size: 15px; -fx-padding: 7 14 7 12;");
        pill.setGraphic(Icons.icon("check", 15, Color.web("#3DDC97"), 2.6));
        return pill;
    }

    /**
     * Shows a name field, a send button and a cost note inside the card and sends the gift in the
     * background, then refreshes the card on success.
     */
    private static void giftPrompt(Button gift, Purchase purchase, Label status, Runnable refresh) {
        // Opens a name field in the card right under the gift button instead of a modal.
        if (!(gift.getParent() instanceof HBox secondary) || !(secondary.getParent() instanceof VBox card)) {
            // If the gift button is not in the expected HBox-inside-VBox layout, no form is
            // opened.
            return;
        }
        // Both form nodes carry the id "gift-form", so while either is present a second click adds
        // nothing.
        if (card.getChildren().stream().anyMatch(n -> "gift-form".equals(n.getId()))) return;

        TextField to = new TextField();
        to.setPromptText("Friend's Minecraft name");
        HBox.setHgrow(to, Priority.ALWAYS);
        Button send = new Button("Send gift");
        send.getStyleClass().add("buy-button");
        Button cancel = new Button();
        cancel.setGraphic(Icons.icon("close", 14, Color.web("#A9A9B3")));
        cancel.getStyleClass().addAll("ghost-button", "icon-button");
        HBox row = new HBox(8, to, send, cancel);
        row.setId("gift-form");
        row.setAlignment(Pos.CENTER_LEFT);
        Label note = new Label("Costs " + StoreTiles.format(purchase.price())
                + " coins. They get it straight away, with a message from you.");
        note.getStyleClass().add("t-muted");
        note.setWrapText(true);
        note.setId("gift-form");
        // The form goes right after the Gift/Wishlist row, above the status label.
        int at = card.getChildren().indexOf(secondary) + 1;
        card.getChildren().addAll(at, List.of(row, note));
        to.requestFocus();

        // Cancel removes both inserted nodes, leaving the card as it was.
        cancel.setOnAction(e -> card.getChildren().removeAll(row, note));
        Runnable doSend = () -> {
            String who = to.getText().strip();
            // A name that is blank after stripping is ignored without any message.
            if (who.isEmpty()) return;
            send.setDisable(true);
            status.setText("Sending...");
            CompletableFuture.supplyAsync(() -> {
                try {
                    // A StoreError becomes the message shown in the status label; returning null
                    // means success.
                    StoreApi.gift(purchase.itemId(), who, null);
                    return null;
                } catch (StoreApi.StoreError ex) {
                    return ex.getMessage();
                }
            }, Executors.newVirtualThreadPerTaskExecutor())
                    .thenAccept(error -> Platform.runLater(() -> {
                        send.setDisable(false);
                        if (error == null) {
                            // On success the form is removed and the shared status is cleared.
                            card.getChildren().removeAll(row, note);
                            status.setText("");
                            Toasts.show(gift, "gift", "#F7C04A", "Gift sent to " + who);
                            refresh.run();
                        } else {
                            status.setText(error);
                        }
                    }));
        };
        send.setOnAction(e -> doSend.run());
        // Pressing Enter in the name field sends the gift, just like the button.
        to.setOnAction(e -> doSend.run());
    }
}
