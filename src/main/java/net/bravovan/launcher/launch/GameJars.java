/*
 * Finds the client mod jar for a game version, preferring the updater's fetched copy over the one
 * bundled on the class path. It also reads the bundled set's timestamp.
 */
package net.bravovan.launcher.launch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The mod jars per game version: the ones the updater fetched into {@code updates/gamejars},
 * else the ones bundled with this build ({@code /gamejars/<mc>.jar} on the class path, with
 * their upload time in {@code /gamejars/bundled-at.txt}).
 */
public final class GameJars {

    private GameJars() {}

    /** When the bundled jars were uploaded (epoch ms); 0 when this build bundles none. */
    public static long bundledAt() {
        try (InputStream in = GameJars.class.getResourceAsStream("/gamejars/bundled-at.txt")) {
            // A missing resource and text that isn't a plain number both give 0.
            return in == null ? 0 : Long.parseLong(new String(in.readAllBytes(), StandardCharsets.UTF_8).strip());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    /** The current jar for the key (a game version id), or null when there is none. */
    public static byte[] currentBytes(String key) throws IOException {
        Path fetched = UpdateService.gameJarsDir().resolve(key + ".jar");
        // A fetched jar always wins over the bundled one for the same key; neither present gives
        // null.
        if (Files.isRegularFile(fetched)) return Files.readAllBytes(fetched);
        try (InputStream in = GameJars.class.getResourceAsStream("/gamejars/" + key + ".jar")) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
