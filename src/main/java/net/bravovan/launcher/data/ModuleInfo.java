/*
 * One module entry of the manifest, as ManifestReader's Gson parse fills it.
 */
package net.bravovan.launcher.data;

public record ModuleInfo(
    String id,
    String displayName,
    String description,
    String category,
    String safetyTag,
    boolean defaultEnabled) {
}
