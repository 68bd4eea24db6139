package net.bravovan.launcher;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Is the network up? One cheap TCP connect to a few well-known hosts; the result is cached and
 * updated by failing and succeeding requests, and a listener list fires on up/down transitions.
 * While offline, one TCP connect every 15 s checks whether the network is back.
 */
public final class Connectivity {
	/** "host:port,host:port", from {@code velo.probes} where set. */
	private static final String[][] PROBES = Arrays.stream(System.getProperty("velo.probes",
		"api.modrinth.com:443,sessionserver.mojang.com:443,api.launcher-backend.example:443").split(","))
		.map(probe -> probe.split(":")).toArray(String[][]::new);
	/**
	 * Copy-on-write lets listeners register while set() is iterating over them.
	 */
	private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
	private static volatile boolean offline;
	private static volatile Thread watcher;

	private Connectivity() {}

	public static boolean offline() {
		return offline;
	}

	public static void onChange(Runnable listener) {
		LISTENERS.add(listener);
	}

	/** A request failed at the network layer -> known offline now (also arms the reconnect watcher). */
	public static void reportFailure(Throwable error) {
		if (isNetwork(error)) set(true);
	}

	/** A request succeeded -> known online now. */
	public static void reportSuccess() {
		set(false);
	}

	/** One probe now; true when any host is reachable. */
	public static boolean checkNow() {
		for (String[] probe : PROBES) {
			try (Socket socket = new Socket()) {
				// Three seconds per host, so with every host down this takes about 9 s plus name
				// lookups before reporting offline.
				socket.connect(new InetSocketAddress(probe[0], Integer.parseInt(probe[1])), 3_000);
				set(false);
				return true;
			} catch (IOException | RuntimeException ignored) {}
		}
		set(true);
		return false;
	}

	/** The throwable chain carries a socket-level failure (plain or JDK HttpClient timeouts). */
	public static boolean isNetwork(Throwable error) {
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (t instanceof UnknownHostException || t instanceof ConnectException || t instanceof NoRouteToHostException
				|| t instanceof SocketTimeoutException || t instanceof HttpTimeoutException
				|| t instanceof HttpConnectTimeoutException || t instanceof UnresolvedAddressException) {
				return true;
			}
			String message = t.getMessage();
			if (message != null && (message.startsWith("Network error talking to") || message.contains("Connection reset")
				|| message.contains("Network is unreachable"))) return true;
			// Stops at a throwable that names itself as its cause, so the walk ends instead of
			// looping.
			if (t.getCause() == t) return false;
		}
		return false;
	}

	/**
	 * The refresh token itself was rejected (invalid grant, interaction or consent required) --
	 * there is nothing to retry and the player has to re-auth. Does NOT match 429/5xx answers.
	 */
	public static boolean accountDead(Throwable error) {
		// The rejection text and one of the three grant errors must appear in the same message.
		for (Throwable t = error; t != null && t.getCause() != t; t = t.getCause()) {
			String m = t.getMessage();
			if (m != null && m.contains("Refresh token rejected")
				&& (m.contains("invalid_grant") || m.contains("interaction_required") || m.contains("consent_required"))) return true;
		}
		return false;
	}

	/** A failed refresh we should be patient about: transport down, or a 429/5xx from auth. */
	public static boolean keepAccount(Throwable error) {
		if (isNetwork(error)) return true;
		for (Throwable t = error; t != null && t.getCause() != t; t = t.getCause()) {
			// matches() needs the whole message, and (?s) lets it span lines: "HTTP 503 from ..."
			// and "HTTP 429 from ..." match, "HTTP 401 from ..." does not.
			if (t.getMessage() != null && t.getMessage().matches("(?s)HTTP (5\\d\\d|429) from .*")) return true;
		}
		return false;
	}

	private static void set(boolean nowOffline) {
		// Only real transitions log, arm the watcher and notify; repeated reports are no-ops.
		if (offline == nowOffline) return;
		offline = nowOffline;
		LauncherLog.info(nowOffline ? "Connectivity: offline" : "Connectivity: back online");
		// The watcher is armed before listeners run, so a throwing listener cannot stop it.
		if (nowOffline) startWatcher();
		LISTENERS.forEach(listener -> {
			try {
				listener.run();
			} catch (RuntimeException error) {
				LauncherLog.info("Connectivity listener: " + error);
			}
		});
	}

	private static synchronized void startWatcher() {
		// At most one live watcher; a finished one is replaced on the next offline transition.
		if (watcher != null && watcher.isAlive()) return;
		watcher = Thread.ofVirtual().name("velo-connectivity").start(() -> {
			// Exits as soon as any probe or request sets online again.
			while (offline) {
				try {
					Thread.sleep(15_000);
				} catch (InterruptedException interrupted) {
					return;
				}
				checkNow();
			}
		});
	}
}
