/*
 * Derives every launcher path from the user's home folder on each call. Nothing is cached except
 * the signed-in account, which the per-account paths read.
 */
package net.bravovan.launcher.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the launcher keeps its files. {@code root()} holds the lock, caches, profiles and updates;
 * {@code config()} is shared with the in-game mod; {@code sharedRoot()} holds what every profile
 * shares (Java runtimes, game libraries and assets).
 */
public final class VeloPaths {
	/**
	 * Volatile, so a sign-in on one thread is seen by readers on other threads.
	 */
	private static volatile String account;

	private VeloPaths() {}

	public static Path root() {
		return Path.of(System.getProperty("user.home"), ".velo-launcher");
	}

	public static Path logs() {
		return root().resolve("logs");
	}

	public static Path config() {
		return root().resolve("config");
	}

	public static Path sharedRoot() {
		return root().resolve("shared");
	}

	public static Path manifestFile() {
		return config().resolve("modules.json");
	}

	/** The signed-in account's uuid, or null while signed out. */
	public static String account() {
		return account;
	}

	public static void useAccount(String uuid) {
		account = uuid;
	}

	/** A per-account settings file; signed out, the shared one. */
	public static Path accountConfig(String name) {
		// The account is read once into a local, so a sign-out between the test and the use can't
		// yield a null segment. For example, account u1 gives config/accounts/u1/name.
		String a = account;
		return a == null ? config().resolve(name) : config().resolve("accounts").resolve(a).resolve(name);
	}

	public static void ensureDirectories() throws IOException {
		Files.createDirectories(logs());
		Files.createDirectories(config());
		Files.createDirectories(sharedRoot());
		// The parent of any per-account file is the account's folder; the name "x" serves only to
		// reach it.
		if (account != null) Files.createDirectories(accountConfig("x").getParent());
	}
}
