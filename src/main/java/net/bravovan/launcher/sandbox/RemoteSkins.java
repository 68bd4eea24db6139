package net.bravovan.launcher.sandbox;

import java.io.IOException;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.auth.SkinFetcher;

/** Other players' skins and the signed-in player's name, for the arcade and the party lobby. */
public final class RemoteSkins {
    private RemoteSkins() {}

    /**
     * {@code {png, {slim ? 1 : 0}}} for the player's skin, or null when they have none or it
     * can't be fetched. Blocks: call it off the FX thread.
     */
    public static byte[][] fetch(String uuid) {
        try {
            SkinFetcher.SkinData skin = SkinFetcher.ofPlayer(uuid);
            return skin == null ? null : new byte[][]{skin.pngBytes(), {(byte) (skin.slim() ? 1 : 0)}};
        } catch (IOException | RuntimeException e) {
            LauncherLog.info("No skin for " + uuid + ": " + e);
            return null;
        }
    }

    /** The signed-in player's name, "Player" while signed out. Held in memory, cheap every frame. */
    public static String myName() {
        MinecraftSession session = AccountAuth.get().session();
        return session == null ? "Player" : session.username();
    }
}
