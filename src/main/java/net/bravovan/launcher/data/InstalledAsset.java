package net.bravovan.launcher.data;

/** A mod or pack file installed from the mod site, and the project version it came from. */
public record InstalledAsset(String projectId, String versionId, String filename, String title,
		String description, String iconUrl, String versionNumber, String projectType) {
}
