package net.bravovan.launcher.data;

import java.nio.file.Path;

/** A cape with its bundle file and physics preset. */
public record CapeEntry(
	String id,
	String name,
	Path bundleFile,
	CapePhysicsPresetData physicsPreset,
	boolean animated) {}
