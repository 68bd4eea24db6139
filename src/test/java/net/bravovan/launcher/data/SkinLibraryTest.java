/*
 * Exercises SkinLibrary together with the skin service reached after Stand.stub(). It copies
 * another player's skin, adds a PNG, equips a skin to the signed-in account and deletes skins
 * again. The skin that is worn is read back with SkinFetcher, so each test checks what the account
 * actually wears, not just the library's own record. One sign-in, made in signIn, is shared by all
 * tests.
 */
package net.bravovan.launcher.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.auth.SkinFetcher;
import net.bravovan.stubs.Accounts;

class SkinLibraryTest {
	private static MinecraftSession me;

	@BeforeAll
	static void signIn() throws Exception {
		Stand.stub();
		// A session kept from an earlier run is unknown to this run's stand-in.
		AccountAuth.get().signOut();
		// Signing out first makes startSignIn carry out a new sign-in; the session's token and
		// uuid are then used for every equip.
		me = AccountAuth.get().startSignIn().result().get(20, TimeUnit.SECONDS);
	}

	@Test
	void aPlayersSkinIsKeptWornThroughTheSkinServiceAndDeleted() throws Exception {
		// The skin is named after the player as the service returns the name, so the lookup
		// "friend" gives "Friend". The slim flag is kept and the PNG bytes are stored unchanged.
		SkinLibrary.Skin copied = SkinLibrary.addFromPlayer("friend");
		SkinFetcher.SkinData friends = SkinFetcher.ofPlayer(Accounts.FRIEND);
		assertEquals("Friend", copied.name());
		assertTrue(copied.slim());
		assertArrayEquals(friends.pngBytes(), Files.readAllBytes(copied.file()));
		assertTrue(SkinLibrary.all().contains(copied));

		AtomicInteger changed = new AtomicInteger();
		Runnable listener = changed::incrementAndGet;
		SkinLibrary.LISTENERS.add(listener);
		try {
			// Equipping uploads the skin with the given token and uuid and sets equippedId.
			// findSame then matches the worn skin by its PNG bytes.
			SkinLibrary.equip(copied, me.minecraftAccessToken(), me.uuid());
			SkinFetcher.SkinData worn = SkinFetcher.fetch(me);
			assertArrayEquals(friends.pngBytes(), worn.pngBytes());
			assertTrue(worn.slim());
			assertEquals(copied.id(), SkinLibrary.equippedId());
			assertEquals(copied, SkinLibrary.findSame(worn.pngBytes()));

			SkinLibrary.delete(copied);
			assertFalse(SkinLibrary.all().contains(copied));
			assertNull(SkinLibrary.equippedId());
			// The listener fired once for the equip and once for deleting the worn skin.
			assertEquals(2, changed.get());
		} finally {
			SkinLibrary.LISTENERS.remove(listener);
		}
	}

	@Test
	void aPngIsKeptAndWornWithClassicArms() throws Exception {
		byte[] png = png(64, 64, 0xFF336699);
		// false asks for classic arms, which is read back as slim being false.
		SkinLibrary.Skin added = SkinLibrary.addPng("Blue", png, false);
		SkinLibrary.equip(added, me.minecraftAccessToken(), me.uuid());
		SkinFetcher.SkinData worn = SkinFetcher.fetch(me);
		assertArrayEquals(png, worn.pngBytes());
		assertFalse(worn.slim());
		SkinLibrary.delete(added);
		assertNull(SkinLibrary.findSame(png));
	}

	@Test
	void refusesUnknownPlayersPicturesThatArentSkinsAndExpiredSignIns() throws Exception {
		IOException unknown = assertThrows(IOException.class, () -> SkinLibrary.addFromPlayer("Nobody"));
		assertEquals("There's no player called Nobody", unknown.getMessage());
		// A 300×200 image and bytes that are not a PNG are both refused, while the 64×32 image
		// below is accepted.
		assertThrows(IOException.class, () -> SkinLibrary.addPng("Photo", png(300, 200, 0xFF000000), false));
		assertThrows(IOException.class, () -> SkinLibrary.addPng("Text", "hello".getBytes(), false));

		SkinLibrary.Skin added = SkinLibrary.addPng("Old layout", png(64, 32, 0xFF00AA00), false);
		String worn = SkinLibrary.equippedId();
		try {
			// The token "expired" is refused when the skin is uploaded. The message shown must
			// match, and the equipped id must stay as it was.
			IOException expired = assertThrows(IOException.class, () -> SkinLibrary.equip(added, "expired", me.uuid()));
			assertEquals("Your sign-in has expired - sign in again", expired.getMessage());
			assertEquals(worn, SkinLibrary.equippedId());
		} finally {
			SkinLibrary.delete(added);
		}
	}

	private static byte[] png(int w, int h, int argb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// Every pixel is set to the same ARGB colour.
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
