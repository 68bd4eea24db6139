/*
 * Holds the launcher's fixed version string and a tester flag that the velo.dev system property
 * switches on when it is set to true.
 */
package net.bravovan.launcher;

/** The launcher's own version, compared numerically part by part with release tags. */
public final class AppVersion {
	public static final String VERSION = "1.0.0";
	/** Tester builds: the testing page and tester tools. */
	public static final boolean DEV = Boolean.getBoolean("velo.dev");

	private AppVersion() {}
}
