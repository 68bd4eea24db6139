/*
 * Resolves where the shared game files live under the shared root's gamedata directory;
 * clientJar("1.21.1") is gamedata/versions/1.21.1/1.21.1.jar.
 */
package net.bravovan.launcher.launch;

import java.nio.file.Path;

import net.bravovan.launcher.data.VeloPaths;

/** The game files every profile shares: client jars and libraries, under {@code gamedata/}. */
public final class GameDataPaths {

    private GameDataPaths() {}

    public static Path root() {
        return VeloPaths.sharedRoot().resolve("gamedata");
    }

    /** The client jar of a Minecraft version. */
    public static Path clientJar(String mcVersion) {
        return root().resolve("versions").resolve(mcVersion).resolve(mcVersion + ".jar");
    }

    public static Path libraries() {
        return root().resolve("libraries");
    }
}
