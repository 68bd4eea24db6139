/*
 * Checks that the home page draws the signed-in player and a party friend as 3D viewers, each
 * textured from the skin PNG the launcher fetches. The player must also wear the equipped cloak,
 * wings and aura. The test imports and equips a single-colour cape, the first wings and the orbit
 * aura, then invites the friend from the launcher and accepts as the friend through Friends.call.
 * It then shows home again and inspects the models, comparing colours texel by texel through
 * wears(). The finally block unequips everything, leaves the party on both sides and navigates
 * home again.
 */
package net.bravovan.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SubScene;
import javafx.scene.canvas.Canvas;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.SkinFetcher;
import net.bravovan.launcher.data.AuraCatalog;
import net.bravovan.launcher.data.CapeEntry;
import net.bravovan.launcher.data.CapeLibrary;
import net.bravovan.launcher.data.CapePhysicsPresetData;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.launcher.social.Friends;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.ui.CosmeticUi;
import net.bravovan.stubs.Accounts;

/** The home page: the signed-in player in 3D, dressed in what they equipped, with the party beside them. */
class HomePlayerTest {
	/**
	 * Every texel of the imported cloak is painted this colour, so any cloak texel sampled must
	 * equal it.
	 */
	private static final int CLOAK = 0xFF2060C0;

	@Test
	void showsTheSignedInPlayerDressedWithThePartyBeside() throws Exception {
		LauncherApp app = Stand.app();
		Friends.signIn();
		BufferedImage cloak = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
		// Fills a 64 by 32 image with one colour, so the cloak check passes whichever texel it
		// samples.
		for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) cloak.setRGB(x, y, CLOAK);
		CapeEntry cape = CapeLibrary.importTexture("Blue", cloak, CapePhysicsPresetData.defaults());
		CapeLibrary.equip(cape.id());
		WingsCatalog.refresh();
		WingsCatalog.equip(WingsCatalog.all().getFirst().id());
		AuraCatalog.equip("orbit");
		// The invite's future must complete with null; the friend then reads the invite as the
		// first entry in its events and accepts it by party id.
		assertNull(LauncherSocial.partyInvite(Accounts.FRIEND).get());
		JsonObject invite = Friends.call("/v1/social/events", null).getAsJsonArray("invites").get(0).getAsJsonObject();
		JsonObject accept = new JsonObject();
		accept.addProperty("party", invite.get("party").getAsString());
		accept.addProperty("accept", true);
		Friends.call("/v1/party/respond", accept);
		// Waits for both members so that home is shown with the whole party.
		Friends.await(() -> LauncherSocial.party().getAsJsonArray("members").size() == 2);
		byte[] skin = SkinFetcher.fetch(AccountAuth.get().session()).pngBytes();
		byte[] friendSkin = SkinFetcher.ofPlayer(Accounts.FRIEND).pngBytes();
		try {
			Stand.fx(() -> {
				CosmeticUi.forgetSkin();
				app.navigate("home");
				return null;
			});
			Parent home = Stand.fx(() -> (Parent) ((Stage) app.window()).getScene().lookup("#page-home"));
			// Waits until exactly two viewers are on the page, returning null otherwise so the
			// wait continues.
			List<Parent> viewers = Stand.until(20, () -> {
				List<Parent> found = viewers(home);
				return found.size() == 2 ? found : null;
			});
			Parent me = Stand.fx(() -> viewers(home.lookup("#home-player")).getFirst());
			// The viewer under #home-player is the player's, and the other of the two is taken as
			// the friend's.
			Parent friend = viewers.get(viewers.get(0) == me ? 1 : 0);
			Stand.fx(() -> {
				Group model = model(me);
				// Texel (8, 8) of each skin is compared, read from the same PNG the launcher
				// fetched.
				assertTrue(wears(model, skin, 8, 8), "the player's skin");
				// The cape is sampled at texel (6, 9) against the flat cloak colour.
				assertTrue(wears((Parent) model.lookup("#player-cape"), CLOAK, 6, 9), "the cloak");
				assertFalse(((Group) model.lookup("#player-wings")).getChildren().isEmpty(), "the wings");
				// The aura shows as a Canvas directly among the player viewer's children.
				assertTrue(me.getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof Canvas), "the aura");
				assertTrue(wears(model(friend), friendSkin, 8, 8), "the friend's skin");
				return null;
			});
		} finally {
			CapeLibrary.delete(cape);
			WingsCatalog.equip(null);
			AuraCatalog.equip(null);
			// Leaves the party from both the launcher's side and the friend's, so later tests
			// start outside a party.
			LauncherSocial.partyLeave().get();
			Friends.call("/v1/party/leave", new JsonObject());
			Stand.fx(() -> {
				app.navigate("home");
				return null;
			});
		}
	}

	/** Every 3D player under the node. */
	private static List<Parent> viewers(Node node) {
		List<Parent> out = new ArrayList<>();
		// A node counts as a viewer when its properties hold a SubScene under velo.subScene; the
		// recursion stops there and does not search inside a viewer.
		if (node.getProperties().get("velo.subScene") instanceof SubScene) out.add((Parent) node);
		else if (node instanceof Parent p) p.getChildrenUnmodifiable().forEach(c -> out.addAll(viewers(c)));
		return out;
	}

	private static Group model(Parent viewer) {
		// Reads the model from the root of the SubScene stored on the viewer.
		return (Group) ((SubScene) viewer.getProperties().get("velo.subScene")).getRoot().lookup("#player-model");
	}

	/** Whether a box under the node carries the skin pixel (x, y) of the PNG in its texture. */
	private static boolean wears(Parent node, byte[] png, int x, int y) throws Exception {
		// Decodes the PNG, reads its pixel at (x, y), and checks the textures for that ARGB value.
		return wears(node, ImageIO.read(new ByteArrayInputStream(png)).getRGB(x, y), x, y);
	}

	/** Whether a box under the node has a texture (64 texels wide) with this colour at texel (x, y). */
	private static boolean wears(Parent node, int argb, int x, int y) {
		for (Node n : node.lookupAll("MeshView")) {
			if (((MeshView) n).getMaterial() instanceof PhongMaterial m && m.getDiffuseMap() != null) {
				// k scales skin texels to texture pixels: a texture 128 wide gives k = 2, so texel
				// (8, 8) is read at pixel (16, 16).
				double k = m.getDiffuseMap().getWidth() / 64;
				if (m.getDiffuseMap().getPixelReader().getArgb((int) (x * k), (int) (y * k)) == argb) return true;
			}
		}
		// False when no mesh under the node has a diffuse map with that colour at that spot.
		return false;
	}
}
