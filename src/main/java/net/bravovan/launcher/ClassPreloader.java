/*
 * Reads the launcher's class names from the jar it runs from, putting UI and LauncherApp classes
 * first. A daemon thread then loads each class without initializing it and logs how many loaded
 * and how long it took; velo.noPreload skips all of it.
 */
package net.bravovan.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

/** Loads the launcher's own classes on a background thread, UI classes first, so first use is faster. */
final class ClassPreloader {
	private ClassPreloader() {}

	static void start() {
		if (System.getProperty("velo.noPreload") != null) return;
		Thread thread = new Thread(ClassPreloader::run, "velo-preload");
		// Daemon, so an unfinished preload never holds the JVM open at exit.
		thread.setDaemon(true);
		thread.start();
	}

	private static void run() {
		long started = System.nanoTime();
		List<String> names = classNames();
		ClassLoader loader = ClassPreloader.class.getClassLoader();
		int loaded = 0;
		for (String name : names) {
			try {
				// Passing false loads classes without running static initializers, so no side
				// effects fire here.
				Class.forName(name, false, loader);
				loaded++;
			} catch (Throwable ignored) {
				// Optional or unused classes are not launcher-critical.
			}
		}
		LauncherLog.info("Preloaded " + loaded + " classes in " + ((System.nanoTime() - started) / 1_000_000) + " ms");
	}

	private static List<String> classNames() {
		List<String> first = new ArrayList<>();
		List<String> rest = new ArrayList<>();
		try {
			Path jar = Path.of(ClassPreloader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// Run from a class directory instead of a jar, the location isn't a regular file, so
			// nothing is preloaded.
			if (!Files.isRegularFile(jar)) return first;
			try (JarFile file = new JarFile(jar.toFile())) {
				file.stream().forEach(entry -> {
					String path = entry.getName();
					if (!path.endsWith(".class") || !path.startsWith("net/bravovan/launcher/") || path.contains("module-info")) return;
					// Drops the six-character ".class" suffix: net/bravovan/launcher/Foo.class
					// becomes net.bravovan.launcher.Foo.
					String name = path.substring(0, path.length() - 6).replace('/', '.');
					// The prefix match also puts nested classes such as LauncherApp$1 first.
					if (name.startsWith("net.bravovan.launcher.ui.") || name.startsWith("net.bravovan.launcher.LauncherApp")) first.add(name);
					else rest.add(name);
				});
			}
		} catch (Exception | LinkageError ignored) {
			// Returns only the names gathered before the failure, without the rest list.
			return first;
		}
		first.addAll(rest);
		return first;
	}
}
