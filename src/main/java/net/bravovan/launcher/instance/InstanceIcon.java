/*
 * Wraps a built-in icon name; builtin() is a plain constructor call.
 */
package net.bravovan.launcher.instance;

/** A profile's icon: one of the launcher's built-in icons, by name. */
public record InstanceIcon(String name) {

    public static InstanceIcon builtin(String name) {
        return new InstanceIcon(name);
    }
}
