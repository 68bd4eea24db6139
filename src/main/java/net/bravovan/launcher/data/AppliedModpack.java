package net.bravovan.launcher.data;

/** A modpack that has been applied, with its version and display details. */
public record AppliedModpack(String projectId, String versionId, String title,
	String versionNumber, String iconUrl) {}
