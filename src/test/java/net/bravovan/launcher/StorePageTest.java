/*
 * Tests the store and coins pages and related launcher features against the StubServer's Store and
 * Accounts. Before each test the player is signed in, both seed accounts' store data are reset,
 * the wallet is fetched and the store is set back to its Featured tab. After each test every layer
 * above the page is removed and home is shown. Tests act as a user would, finding nodes by text,
 * prompt, id or style class, firing buttons or calling mouse handlers on the FX thread. They then
 * poll StoreApi or the Store stub for the effect. The helpers at the end send keys, find nested
 * nodes and measure scroll position.
 */
package net.bravovan.launcher;

import static net.bravovan.launcher.Stand.all;
import static net.bravovan.launcher.Stand.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.data.CapeLibrary;
import net.bravovan.launcher.data.EmoteCatalog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.launch.PlusAddons;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.launcher.ui.AdventCalendar;
import net.bravovan.launcher.ui.glass.EmoteWheel;
import net.bravovan.launcher.ui.StoreView;
import net.bravovan.stubs.Accounts;
import net.bravovan.stubs.Store;

/** The store and coins pages in the running launcher, against the store stand-in. */
class StorePageTest {
	private static LauncherApp app;
	private static Window stage;

	@BeforeEach
	void open() throws Exception {
		app = Stand.app();
		stage = app.window();
		Stand.signIn();
		// Both seed accounts are reset before every test, so the balance checks below start from
		// the same state each time, e.g. a +250 claim gives exactly 250.
		Store.fresh(Accounts.PLAYER);
		Store.fresh(Accounts.FRIEND);
		// Fetches the wallet after the reset, as the tests also do before they read balance or
		// ownership.
		StoreApi.wallet();
		Stand.fx(() -> {
			StoreView.showFeaturedTab();
			return null;
		});
	}

	@AfterEach
	void back() throws Exception {
		Stand.fx(() -> {
			StackPane layers = (StackPane) ((Stage) stage).getScene().getRoot();
			// The root StackPane's first child is the page and anything above it is a layer;
			// remove(1, size) drops every layer, e.g. with three children it removes indexes 1 and
			// 2, and with one child it removes nothing.
			layers.getChildren().remove(1, layers.getChildren().size());
			StoreView.showFeaturedTab();
			app.navigate("home");
			return null;
		});
	}

	@Test
	void browsesTheStoreAndOpensAnItemPageIn3D() throws Exception {
		show("store");
		find(Label.class, l -> "Daily picks".equals(l.getText()));
		find(Label.class, l -> "Bundles".equals(l.getText()));
		// Tabs are matched by text and the store-tab class together, so a same-named button that
		// isn't a tab can't be picked.
		fire(find(Button.class, b -> "Wings".equals(b.getText()) && b.getStyleClass().contains("store-tab")));
		click(tile("Dusk Wings"));
		Node item = find(Node.class, n -> "page-item".equals(n.getId()));
		// Waits for a SubScene inside the item page, the page's 3D view.
		find(SubScene.class, s -> within(s, item));
		assertTrue(texts(item).contains("Dusk Wings"));
	}

	@Test
	void buysGiftsAndWishlistsAndTooFewCoinsShowsTheStoresMessage() throws Exception {
		CapeLibrary.unequip();
		show("coins");
		fire(find(Button.class, b -> "Claim +250".equals(b.getText())));
		Stand.until(30, () -> StoreApi.balance() == 250);

		show("store");
		fire(find(Button.class, b -> "Cloaks".equals(b.getText()) && b.getStyleClass().contains("store-tab")));
		click(tile("Ember Cloak"));
		fire(find(Button.class, b -> "Gift".equals(b.getText())));
		TextField to = find(TextField.class, f -> "Friend's Minecraft name".equals(f.getPromptText()));
		Stand.fx(() -> {
			to.setText("Friend");
			return null;
		});
		fire(find(Button.class, b -> "Send gift".equals(b.getText())));
		// The gift takes the balance from 250 to 50, a cost of 200.
		Stand.until(30, () -> StoreApi.balance() == 50);
		fire(find(Button.class, b -> "Wishlist".equals(b.getText())));
		find(Button.class, b -> "On your wishlist".equals(b.getText()));

		// The gift's quest pays for the cloak itself.
		show("coins");
		fire(find(Button.class, b -> "Claim +150".equals(b.getText())));
		// 50 plus the 150 claim gives 200, exactly the price on the "Buy for 200" button, which
		// leaves the 0 asserted below.
		Stand.until(30, () -> StoreApi.balance() == 200);
		show("store");
		fire(find(Button.class, b -> "Cloaks".equals(b.getText()) && b.getStyleClass().contains("store-tab")));
		click(tile("Ember Cloak"));
		fire(find(Button.class, b -> "Buy for 200".equals(b.getText())));
		// Either label shows the purchase went through.
		find(Button.class, b -> "Equip cloak".equals(b.getText()) || "Take it off".equals(b.getText()));
		StoreApi.wallet();
		assertTrue(StoreApi.owns("cape_ember") && StoreApi.wishlisted("cape_ember"));
		assertEquals(0, StoreApi.balance());

		show("store");
		fire(find(Button.class, b -> "Bundles".equals(b.getText()) && b.getStyleClass().contains("store-tab")));
		click(find(Node.class, n -> n.getOnMouseClicked() != null && texts(n).contains("Starter Pack")));
		fire(find(Button.class, b -> "Buy bundle".equals(b.getText())));
		// The message carries the bundle's price, 2000, and the balance left, 0.
		find(Label.class, l -> "Not enough coins - it costs 2000, you have 0".equals(l.getText()));
		// Coming back from another page, the store shows the bundles, not the bundle left open.
		show("home");
		show("store");
		tile("Starter Pack");
		// Checks the whole window, so no leftover bundle page anywhere still offers "Buy bundle".
		assertFalse(Stand.fx(() -> texts(((Stage) stage).getScene().getRoot()).contains("Buy bundle")));
	}

	@Test
	void opensTheAdventCalendarClaimsAQuestRedeemsACodeAndPacksAnswerUnpaid() throws Exception {
		// An owner sees the calendar outside December too, as a preview.
		Store.markOwner(Accounts.PLAYER);
		show("store");
		fire(find(Button.class, b -> "advent-entry".equals(b.getId())));
		find(Label.class, l -> l.getText() != null && l.getText().startsWith("DECEMBER "));
		Stand.fx(() -> {
			// tourOpenToday is called directly, and the effect is read back from StoreApi.advent.
			AdventCalendar.tourOpenToday();
			return null;
		});
		Stand.until(30, () -> StoreApi.advent().get("openedToday").getAsBoolean());
		// Calls the after-each cleanup midway to clear the calendar layer and return home before
		// the coins part.
		back();

		// toggleWishlist flips each item; on the freshly reset account all three become
		// wishlisted.
		for (String id : List.of("aura_orbit", "aura_frost", "killfx_shatter")) StoreApi.toggleWishlist(id);
		StoreApi.wallet();
		// The balance is read after the wishlist changes, so the claim and the failed payment
		// below compare against it.
		int before = StoreApi.balance();
		show("coins");
		fire(find(Button.class, b -> "Claim +50".equals(b.getText())));
		Stand.until(30, () -> StoreApi.balance() == before + 50);

		TextField code = find(TextField.class, f -> "Code or friend's name".equals(f.getPromptText()));
		Stand.fx(() -> {
			// The code is "FRIEND-" plus the first four characters of Accounts.FRIEND in upper
			// case; Locale.ROOT keeps the case mapping the same on every machine.
			code.setText("FRIEND-" + Accounts.FRIEND.substring(0, 4).toUpperCase(java.util.Locale.ROOT));
			return null;
		});
		fire(find(Button.class, b -> "Redeem".equals(b.getText())));
		Stand.until(30, () -> StoreApi.referral().has("invitedBy"));

		fire(find(Button.class, b -> "3.99 EUR".equals(b.getText())));
		find(Label.class, l -> "coins-message".equals(l.getId()) && "Payments aren't available on this server".equals(l.getText()));
		// The balance is still the claimed total, so the unpaid purchase added no coins.
		assertEquals(before + 50, StoreApi.balance());
	}

	@Test
	void plusAnswersUnpaidAndItsPartsStayLocked() throws Exception {
		// The customize page's link opens the store on its Velo+ page.
		show("customize");
		fire(find(Button.class, b -> "Get Velo+".equals(b.getText())));
		Button subscribe = find(Button.class, b -> "Subscribe to Velo+".equals(b.getText()));
		find(Label.class, l -> "Subscriptions aren't open on this server yet.".equals(l.getText()));
		assertTrue(Stand.fx(subscribe::isDisabled));
		assertFalse(StoreApi.isPlusCached());

		// A profile's Addons card shows only to an account with access.
		Instance profile = InstanceStore.createNew("Addons " + java.util.UUID.randomUUID(), "1.21.1", InstanceIcon.builtin("grass"));
		Node page = profilePage(profile);
		// The check is for absence, which a find can't wait for, so the sleep gives a card that
		// loads late time to show before the assertion.
		Thread.sleep(1000);
		assertFalse(Stand.fx(() -> texts(page).contains("Addons")));
	}

	@Test
	void aPaidAccountAddsTheAddonsToAProfile() throws Exception {
		// Deleting the file first means its presence at the end can only come from this test's
		// add.
		Files.deleteIfExists(VeloPaths.config().resolve("velo-plus.json"));
		Store.setPaid(Accounts.PLAYER);
		// The finally block resets the account even when an assertion fails, so later tests don't
		// run as a paid account.
		try {
			Instance profile = InstanceStore.createNew("Addons " + java.util.UUID.randomUUID(), "1.21.1", InstanceIcon.builtin("grass"));
			profilePage(profile);
			fire(find(Button.class, b -> "Add to this profile".equals(b.getText())));
			find(Label.class, l -> "In this profile and switched on.".equals(l.getText()));
			assertEquals(PlusAddons.State.ENABLED, PlusAddons.state(InstancePaths.modsDir(profile.id())));
			assertTrue(Files.exists(VeloPaths.config().resolve("velo-plus.json")));
		} finally {
			Store.fresh(Accounts.PLAYER);
			StoreApi.wallet();
		}
	}

	@Test
	void aSaleShowsItsBannerOnHomeAndItsPopUpOnce() throws Exception {
		// With this file gone the sale counts as unseen, so its pop-up opens.
		Files.deleteIfExists(VeloPaths.config().resolve("sales-seen.txt"));
		StackPane layers = (StackPane) ((Stage) stage).getScene().getRoot();
		Stand.fx(() -> {
			// Clearing the layers first leaves the sale pop-up as the only layer, which the size
			// checks below rely on.
			layers.getChildren().remove(1, layers.getChildren().size());
			return null;
		});
		show("home");
		Node strip = find(Node.class, n -> n.getStyleClass().contains("sale-strip"));
		assertTrue(texts(strip).containsAll(List.of("SPRING SALE", "20% OFF")));
		find(Label.class, l -> "SPRING SALE  ·  LIVE NOW".equals(l.getText()));
		fire(find(Button.class, b -> "Maybe later".equals(b.getText())));
		// One layer left means the pop-up has closed.
		Stand.until(30, () -> layers.getChildren().size() == 1);

		// Seen once: home again has the banner alone, and the banner opens the store.
		show("home");
		// Excluding the first strip makes find wait for the strip built by this second visit.
		Node again = find(Node.class, n -> n.getStyleClass().contains("sale-strip") && n != strip);
		// Still a single layer: the pop-up didn't open a second time.
		assertEquals(1, (int) Stand.fx(() -> layers.getChildren().size()));
		fire(find(Button.class, b -> "Get the deal".equals(b.getText()) && within(b, again)));
		find(Label.class, l -> "Daily picks".equals(l.getText()));
	}

	@Test
	void theStoreGivesTheCommunityLinkCode() throws Exception {
		show("store");
		fire(find(Button.class, b -> "Copy link code".equals(b.getText()) && !b.isDisabled()));
		find(Label.class, l -> "Copied! Paste it in the Discord link channel (valid 10 min).".equals(l.getText()));
		// The clipboard is read on the FX thread; the code must be exactly six digits.
		assertTrue(Stand.fx(() -> Clipboard.getSystemClipboard().getString()).matches("\\d{6}"));
	}

	@Test
	void theStoreKeepsItsPlaceWhenATabRebuildsIt() throws Exception {
		show("store");
		find(Label.class, l -> "Bundles".equals(l.getText()));
		// Takes the first pane whose vertical bar isn't turned off as the store's main scroller.
		ScrollPane scroll = find(ScrollPane.class, s -> s.getVbarPolicy() != ScrollPane.ScrollBarPolicy.NEVER);
		Stand.until(30, () -> {
			// The value is set again on each poll, because offset depends on laid-out heights and
			// stays small until the content is taller than the viewport.
			scroll.setVvalue(0.5);
			return offset(scroll) > 100;
		});
		fire(find(Button.class, b -> "Featured".equals(b.getText()) && b.getStyleClass().contains("store-tab")));
		// s != scroll forces the rebuilt pane, whose offset must also pass 100 pixels.
		ScrollPane rebuilt = find(ScrollPane.class, s -> s != scroll && s.getVbarPolicy() != ScrollPane.ScrollBarPolicy.NEVER);
		Stand.until(30, () -> offset(rebuilt) > 100);
	}

	@Test
	void theOwnerPanelGrantsCoinsAndAnItemAndEditsACosmetic() throws Exception {
		Store.markOwner(Accounts.PLAYER);
		StoreApi.wallet();
		show("store");
		fire(find(Button.class, b -> b.getTooltip() != null && "Owner panel".equals(b.getTooltip().getText())));
		Node nova = find(Node.class, n -> n.getStyleClass().contains("card") && texts(n).contains("cape_nova"));
		TextField price = find(TextField.class, f -> "Price".equals(f.getPromptText()) && within(f, nova));
		Stand.fx(() -> {
			price.setText("1700");
			return null;
		});
		fire(find(Button.class, b -> "Save".equals(b.getText()) && within(b, nova)));
		// Polls the owner listing until cape_nova reads back with price 1700.
		Stand.until(30, () -> StreamSupport.stream(StoreApi.adminCosmetics().getAsJsonArray("items").spliterator(), false)
				.map(e -> e.getAsJsonObject()).anyMatch(o -> "cape_nova".equals(o.get("id").getAsString()) && o.get("price").getAsInt() == 1700));

		fire(find(Button.class, b -> texts(b).contains("Players")));
		TextField name = find(TextField.class, f -> "Player name or UUID".equals(f.getPromptText()));
		Stand.fx(() -> {
			name.setText("Friend");
			return null;
		});
		fire(find(Button.class, b -> "Look up".equals(b.getText())));
		fire(find(Button.class, b -> "+500".equals(b.getText())));
		// After the reset the looked-up account starts at 0, so one +500 gives exactly 500.
		Stand.until(30, () -> StoreApi.adminLookup("Friend").get("balance").getAsInt() == 500);
		// The player's card is drawn again with the new balance.
		find(Label.class, l -> "500".equals(l.getText()));
		// The raw ComboBox.class makes the found node an unchecked ComboBox<String>.
		@SuppressWarnings("unchecked")
		ComboBox<String> give = find(ComboBox.class, c -> "Give a cosmetic...".equals(c.getPromptText()));
		Stand.fx(() -> {
			give.setValue("aura_orbit");
			return null;
		});
		fire(find(Button.class, b -> "Give".equals(b.getText())));
		Stand.until(30, () -> StoreApi.adminLookup("Friend").getAsJsonArray("owned").toString().contains("aura_orbit"));
	}

	@Test
	void theOwnerEditsThePartnerServersAndBansAReportedPlayer() throws Exception {
		Store.markOwner(Accounts.PLAYER);
		StoreApi.wallet();
		// The partner list is captured first and written back in the finally below.
		JsonArray partners = StoreApi.partners().getAsJsonArray("partners");
		String note = "Spammed the party chat " + java.util.UUID.randomUUID();
		// The random UUID in the note makes the report card match only this report.
		StoreApi.reportPlayer(Accounts.FRIEND, "spam", note, "party", false);
		show("store");
		fire(find(Button.class, b -> b.getTooltip() != null && "Owner panel".equals(b.getTooltip().getText())));
		try {
			fire(find(Button.class, b -> b.getStyleClass().contains("snav") && texts(b).contains("Partner servers")));
			find(TextField.class, f -> "Sky Isles".equals(f.getText()));
			fire(find(Button.class, b -> "Add partner server".equals(b.getText())));
			TextField name = find(TextField.class, f -> "Name".equals(f.getPromptText()) && f.getText().isEmpty());
			TextField address = find(TextField.class, f -> "play.example.net".equals(f.getPromptText()) && f.getText().isEmpty());
			Stand.fx(() -> {
				name.setText("Cloud Harbor");
				address.setText("harbor.example.net");
				return null;
			});
			fire(find(Button.class, b -> "Save".equals(b.getText())));
			// The count is the old size plus one, e.g. two partners before gives "Saved - 3
			// partner servers in Discover".
			find(Label.class, l -> ("Saved - " + (partners.size() + 1) + " partner servers in Discover").equals(l.getText()));
			// The added server is read at the old size's index, so it has to be appended at the
			// end.
			JsonObject added = StoreApi.partners().getAsJsonArray("partners").get(partners.size()).getAsJsonObject();
			assertEquals("Cloud Harbor harbor.example.net", added.get("name").getAsString() + " " + added.get("address").getAsString());

			fire(find(Button.class, b -> b.getStyleClass().contains("snav") && texts(b).contains("Reports")));
			Node card = find(Node.class, n -> n.getStyleClass().contains("settings-card") && texts(n).contains("\u201c" + note + "\u201d"));
			assertTrue(texts(card).contains("Builder  reported  Friend"));
			fire(find(Button.class, b -> "Ban 7 days".equals(b.getText()) && within(b, card)));
			// Reads the reports from the Store stub directly, checking the resolved state, the ban
			// flag and seven days together.
			Stand.until(30, () -> Store.reports().stream().anyMatch(r -> r.has("reason") && note.equals(r.get("reason").getAsString())
					&& "resolved".equals(r.get("state").getAsString()) && r.get("banned").getAsBoolean() && r.get("banDays").getAsInt() == 7));
			// The list is loaded again without it.
			Stand.until(30, () -> !card.isVisible() || card.getScene() == null);
		} finally {
			// Writes the captured partner list back, whether the test passed or failed.
			StoreApi.saveAdminPartners(partners);
			// The panel opens on its first tab again.
			fire(find(Button.class, b -> b.getStyleClass().contains("snav") && texts(b).contains("Cosmetics")));
		}
	}

	@Test
	void theEmoteWheelPlaysAnOwnedEmoteOnHome() throws Exception {
		Store.markOwner(Accounts.PLAYER);
		// Grants emote_wave to the player so it can be placed on the wheel and played.
		StoreApi.adminItem(Accounts.PLAYER, "emote_wave", true);
		StoreApi.wallet();
		EmoteCatalog.placeOnWheel("wave");
		show("home");
		Node home = find(Node.class, n -> "home-player".equals(n.getId()));
		Node me = find(Node.class, n -> n.getProperties().get("velo.emote") != null && within(n, home));
		List<Object> played = new ArrayList<>();
		Stand.fx(() -> {
			@SuppressWarnings("unchecked")
			Consumer<Object> play = (Consumer<Object>) me.getProperties().get("velo.emote");
			// Wraps the node's stored emote consumer so each call is recorded and then passed on
			// to the original one.
			me.getProperties().put("velo.emote", (Consumer<Object>) a -> {
				played.add(a);
				play.accept(a);
			});
			// Pressing the key in the same FX task as the wrap means the wheel opens only after
			// the recorder is in place.
			key(KeyEvent.KEY_PRESSED);
			return null;
		});
		Node slice = find(Node.class, n -> n.getStyleClass().contains("emote-wheel-seg") && n.getOnMouseClicked() != null);
		Stand.fx(() -> {
			// The handler is called with a null event, so it must not read the event; the release
			// then has to play exactly one emote and close the wheel.
			slice.getOnMouseEntered().handle(null);
			key(KeyEvent.KEY_RELEASED);
			return null;
		});
		Stand.until(30, () -> played.size() == 1);
		assertFalse(EmoteWheel.isOpen());
	}

	// ---- helpers -------------------------------------------------------------------------

	/** B on the window, as the keyboard sends it. */
	private static void key(javafx.event.EventType<KeyEvent> type) {
		// Sends the event to the focused node, or to the root when nothing has focus.
		Scene scene = ((Stage) stage).getScene();
		Event.fireEvent(scene.getFocusOwner() != null ? scene.getFocusOwner() : scene.getRoot(),
				new KeyEvent(type, "", "", KeyCode.B, false, false, false, false));
	}

	/** The profile's page, opened as the switcher's "options" does. */
	private static Node profilePage(Instance profile) throws Exception {
		show("home");
		fire(find(Button.class, b -> b.getStyleClass().contains("home-switcher")));
		fire(find(Button.class, b -> (profile.name() + "  ·  " + profile.mcVersion()).equals(b.getText())));
		Stand.fx(() -> {
			// Opens the options of the profile just chosen in the switcher.
			app.openProfileOptions();
			return null;
		});
		// Waits for the library page showing this profile's name.
		return find(Node.class, n -> "page-library".equals(n.getId()) && texts(n).contains(profile.name()));
	}

	private static void show(String page) throws Exception {
		Stand.fx(() -> {
			app.navigate(page);
			return null;
		});
	}

	private static void fire(Button button) throws Exception {
		Stand.fx(() -> {
			button.fire();
			return null;
		});
	}

	/** A store tile's click (tiles take the mouse, not an action). */
	private static void click(Node node) throws Exception {
		Stand.fx(() -> {
			// The handler is called with a null event, so tile handlers must not read it.
			node.getOnMouseClicked().handle(null);
			return null;
		});
	}

	private static Node tile(String name) throws Exception {
		// Searches depth first from each window's root, so an outer container with its own click
		// handler and the same text would be found before the tile.
		return find(Node.class, n -> n.getOnMouseClicked() != null && texts(n).contains(name));
	}

	/** How far down the pane shows its content, in pixels. */
	private static double offset(ScrollPane scroll) {
		// vvalue times the height that can scroll, e.g. 0.5 × (1400 − 600) = 400 pixels.
		return scroll.getVvalue() * (scroll.getContent().getLayoutBounds().getHeight() - scroll.getViewportBounds().getHeight());
	}

	private static boolean within(Node n, Node parent) {
		while (n != null && n != parent) n = n.getParent();
		// The node itself also counts as within.
		return n == parent;
	}

	static List<String> texts(Node node) {
		// Uses Labeled, so button texts count as well as label texts, unlike ServersTest's
		// Label-only helper.
		return all(node).stream().filter(n -> n instanceof Labeled).map(n -> ((Labeled) n).getText()).toList();
	}
}
