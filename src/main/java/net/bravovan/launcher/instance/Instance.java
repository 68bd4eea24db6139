/*
 * Holds one profile as it is stored in instance.json. withSettings() returns a copy that keeps the
 * id, name, version, icon and creation time and replaces only the memory and JVM argument fields.
 */
package net.bravovan.launcher.instance;

/**
 * A game profile: its own game folder, Minecraft version and launch settings.
 * Null memory values leave the choice to the memory planner; extraJvmArgs is null or
 * space-separated arguments.
 */
public record Instance(String id, String name, String mcVersion, InstanceIcon icon, long createdAtEpochMillis,
                       Integer ramMinMb, Integer ramMaxMb, String extraJvmArgs) {

    /** The same profile with other memory and JVM argument settings. */
    public Instance withSettings(Integer ramMinMb, Integer ramMaxMb, String extraJvmArgs) {
        return new Instance(id, name, mcVersion, icon, createdAtEpochMillis, ramMinMb, ramMaxMb, extraJvmArgs);
    }
}
