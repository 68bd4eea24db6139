package net.bravovan.launcher.data;

/** A datapack version and its project's display details. */
public record DatapackAsset(
	String projectId,
	String versionId,
	String filename,
	String title,
	String description,
	String iconUrl,
	String versionNumber) {}
