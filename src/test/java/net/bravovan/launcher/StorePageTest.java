package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.social.StoreApi;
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
		Store.fresh(Accounts.PLAYER);
		Store.fresh(Accounts.FRIEND);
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
		fire(find(Button.class, b -> "Wings".equals(b.getText()) && b.getStyleClass().contains("store-tab")));
		click(tile("Dusk Wings"));
		Node item = find(Node.class, n -> "page-item".equals(n.getId()));
		find(SubScene.class, s -> within(s, item));
		assertTrue(texts(item).contains("Dusk Wings"));
	}

	@Test
	void buysGiftsAndWishlistsAndTooFewCoinsShowsTheStoresMessage() throws Exception {
		show("coins");
		fire(find(Button.class, b -> "Claim +250".equals(b.getText())));
		until(() -> StoreApi.balance() == 250);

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
		until(() -> StoreApi.balance() == 50);
		fire(find(Button.class, b -> "Wishlist".equals(b.getText())));
		find(Button.class, b -> "On your wishlist".equals(b.getText()));

		// The gift's quest pays for the cloak itself.
		show("coins");
		fire(find(Button.class, b -> "Claim +150".equals(b.getText())));
		until(() -> StoreApi.balance() == 200);
		show("store");
		fire(find(Button.class, b -> "Cloaks".equals(b.getText()) && b.getStyleClass().contains("store-tab")));
		click(tile("Ember Cloak"));
		fire(find(Button.class, b -> "Buy for 200".equals(b.getText())));
		find(Button.class, b -> "Equip cloak".equals(b.getText()) || "Take it off".equals(b.getText()));
		StoreApi.wallet();
		assertTrue(StoreApi.owns("cape_ember") && StoreApi.wishlisted("cape_ember"));
		assertEquals(0, StoreApi.balance());

		show("store");
		fire(find(Button.class, b -> "Bundles".equals(b.getText()) && b.getStyleClass().contains("store-tab")));
		click(find(Node.class, n -> n.getOnMouseClicked() != null && texts(n).contains("Starter Pack")));
		fire(find(Button.class, b -> "Buy bundle".equals(b.getText())));
		find(Label.class, l -> "Not enough coins - it costs 2000, you have 0".equals(l.getText()));
	}

	// ---- helpers -------------------------------------------------------------------------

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
			node.getOnMouseClicked().handle(null);
			return null;
		});
	}

	private static Node tile(String name) throws Exception {
		return find(Node.class, n -> n.getOnMouseClicked() != null && texts(n).contains(name));
	}

	private static boolean within(Node n, Node parent) {
		while (n != null && n != parent) n = n.getParent();
		return n == parent;
	}

	private static List<Node> all(Node node) {
		List<Node> out = new ArrayList<>(List.of(node));
		if (node instanceof ScrollPane s && s.getContent() != null) out.addAll(all(s.getContent()));
		if (node instanceof Parent p) for (Node child : p.getChildrenUnmodifiable()) out.addAll(all(child));
		return out;
	}

	static List<String> texts(Node node) {
		return all(node).stream().filter(n -> n instanceof Labeled).map(n -> ((Labeled) n).getText()).toList();
	}

	private static boolean ours(Window w) {
		while (w != null && w != stage) w = w instanceof PopupWindow p ? p.getOwnerWindow() : w instanceof Stage s ? s.getOwner() : null;
		return w == stage;
	}

	/** The first visible node of this type that passes, in the launcher's windows, waiting up to 30 s. */
	static <T extends Node> T find(Class<T> type, Predicate<T> test) throws Exception {
		List<T> found = new ArrayList<>();
		until(() -> Stand.fx(() -> {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing() || w.getScene() == null || !ours(w)) continue;
				for (Node n : all(w.getScene().getRoot())) {
					if (type.isInstance(n) && n.isVisible() && test.test(type.cast(n))) {
						found.add(type.cast(n));
						return true;
					}
				}
			}
			return false;
		}));
		return found.getFirst();
	}

	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (done.call()) return;
			Thread.sleep(100);
		}
		assertTrue(done.call(), "timed out");
	}
}
