/*
 * Computes each profile's folders from VeloPaths.root() and the profile id. The mods, packs, saves
 * and logs folders all sit inside the game directory. Nothing is created here.
 */
package net.bravovan.launcher.instance;

import java.nio.file.Path;

import net.bravovan.launcher.data.VeloPaths;

/**
 * Where a profile keeps its files: {@code instances/<id>/} holds the launcher's records for it,
 * and its {@code minecraft/} folder is the game directory.
 */
public final class InstancePaths {

    private InstancePaths() {}

    public static Path root() {
        return VeloPaths.root().resolve("instances");
    }

    public static Path dir(String id) {
        // The id is used as the folder name as given; profiles made by InstanceStore.createNew()
        // get a random UUID.
        return root().resolve(id);
    }

    public static Path gameDir(String id) {
        return dir(id).resolve("minecraft");
    }

    public static Path modsDir(String id) {
        return gameDir(id).resolve("mods");
    }

    public static Path resourcePacksDir(String id) {
        return gameDir(id).resolve("resourcepacks");
    }

    public static Path shaderPacksDir(String id) {
        return gameDir(id).resolve("shaderpacks");
    }

    public static Path savesDir(String id) {
        return gameDir(id).resolve("saves");
    }

    public static Path logsDir(String id) {
        return gameDir(id).resolve("logs");
    }

    /** A custom icon picture, when the profile has one. */
    public static Path iconFile(String id) {
        // Sits beside instance.json, outside the game directory.
        return dir(id).resolve("icon.png");
    }
}
