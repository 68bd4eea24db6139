/*
 * Checks that RemoteSkins.fetch answers a skin image plus a second byte array for a known player's
 * uuid, and null for a player it does not know.
 */
package net.bravovan.launcher.sandbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;
import net.bravovan.stubs.Accounts;

class RemoteSkinsTest {
    @Test
    void fetchesAnotherPlayersSkinByUuid() throws Exception {
        Stand.stub();
        // The regex regroups the undashed id as 8-4-4-4-12 characters joined by dashes, which is
        // the form UUID.fromString parses.
        String dashed = UUID.fromString(Accounts.FRIEND.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")).toString();

        byte[][] skin = RemoteSkins.fetch(dashed);
        // skin[0] holds image bytes that decode to a 64 px wide picture; skin[1] must be exactly
        // the single byte 1.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(skin[0])).getWidth());
        assertArrayEquals(new byte[]{1}, skin[1]);

        // A fresh random uuid matches no account, so fetch answers null.
        assertNull(RemoteSkins.fetch(UUID.randomUUID().toString()));
    }
}
