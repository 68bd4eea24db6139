package net.bravovan.launcher.data;

import java.util.List;
import java.util.Map;

/** A profile: its name, the server address patterns it claims, safe mode and per-module on-states. */
public record ProfileData(String name, List<String> addressPatterns, boolean safeMode, Map<String, Boolean> moduleStates) {}
