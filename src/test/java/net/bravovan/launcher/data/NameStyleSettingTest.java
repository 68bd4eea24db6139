/*
 * Checks that a NameStyle survives encode and decode, and survives saving through NameStyleSetting
 * together with its enabled flag. It also checks that a stored style string that cannot be decoded
 * yields NameStyle.defaults() instead of an error.
 */
package net.bravovan.launcher.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.bravovan.velo.client.namestyle.NameStyle;

class NameStyleSettingTest {

	@Test
	void savedStyleComesBack() {
		NameStyle style = NameStyle.defaults().withEffect(NameStyle.Effect.WAVE)
				.withColors(new int[] {0x112233, 0xABCDEF, 0x000000}).withIcon(3).withFont(6)
				.withSpeed(25).withSpread(8).withFlags(false, true, true, true, true).withPlaces(true, false, true);
		assertEquals(style, NameStyle.decode(style.encode()));
		NameStyleSetting.save(style, true);
		assertEquals(style, NameStyleSetting.style());
		assertTrue(NameStyleSetting.enabled());
	}

	@Test
	void undecodableStyleGivesDefaults() throws Exception {
		Path file = VeloPaths.accountConfig("name-style.json");
		Files.createDirectories(file.getParent());
		// The account's name-style.json is written by hand with a style string that fails to
		// decode; style() must fall back to the defaults rather than throw.
		Files.writeString(file, "{\"enabled\":true,\"style\":\"1|WAVE|0|0|10|5|1|zzzzzz\"}");
		assertEquals(NameStyle.defaults(), NameStyleSetting.style());
	}
}
