/*
 * Checks ServerProfiles.check, which compares a mods folder against the rules a known server sets
 * and returns null when there is nothing to report. The mod jars are built in memory as zips
 * holding only a fabric.mod.json with an id and a name. The server's address is read from the
 * velo.partnerServer property after Stand.stub().
 */
package net.bravovan.launcher.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravovan.launcher.Stand;

class ServerProfilesTest {

	@Test
	void forbiddenModsCountOnlyWhileOnAndMissingRecommendationsAreListed(@TempDir Path mods) throws Exception {
		Stand.stub();
		String server = System.getProperty("velo.partnerServer");
		Files.write(mods.resolve("fc.jar"), jar("freecam-fabric", "Freecam Fabric"));
		ServerProfiles.Check check = ServerProfiles.check(server, mods);
		assertNotNull(check);
		assertEquals("Sky Isles", check.profile().name());
		// Each Hit pairs the mod's name from its jar, the label of the rule it breaks and the
		// file's path.
		assertEquals(List.of(new ServerProfiles.Hit("Freecam Fabric", "Freecam", mods.resolve("fc.jar"))), check.forbidden());
		assertEquals(List.of("Sodium"), check.missing().stream().map(ServerProfiles.Rule::label).toList());

		// Turned off and with the recommended mod in, the profile keeps to the rules.
		Files.move(mods.resolve("fc.jar"), mods.resolve("fc.jar.disabled"));
		Files.write(mods.resolve("sodium.jar"), jar("sodium", "Sodium"));
		assertNull(ServerProfiles.check(server, mods));
		// A server that sets no rules has nothing to check.
		Files.write(mods.resolve("fc.jar"), jar("freecam", "Freecam"));
		assertNull(ServerProfiles.check("127.0.0.1:1", mods));
	}

	@Test
	void aHiddenServerIsNotChecked(@TempDir Path mods) throws Exception {
		Stand.stub();
		Path hidden = VeloPaths.config().resolve("server-rules-hidden.json");
		try {
			// The hidden list is kept in server-rules-hidden.json, which is deleted afterwards so
			// other tests see the server checked again.
			ServerProfiles.hide("isles");
			assertNull(ServerProfiles.check(System.getProperty("velo.partnerServer"), mods));
		} finally {
			Files.deleteIfExists(hidden);
		}
	}

	private static byte[] jar(String id, String name) throws Exception {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(jar)) {
			zip.putNextEntry(new ZipEntry("fabric.mod.json"));
			zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		return jar.toByteArray();
	}
}
