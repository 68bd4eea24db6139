package net.bravovan.launcher;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.bravovan.launcher.data.VeloPaths;

/**
 * A second launcher process must not start.
 * Implementation: a lock file on the profile root (OS file lock released on crash) plus a tiny
 * loopback socket through which the second instance asks the first to come to the front.
 */
public final class SingleInstance {
	private static FileLock lock;
	private static ServerSocket server;
	/**
	 * No-op defaults, so requests arriving before handlers are registered are dropped.
	 */
	private static volatile Runnable onActivate = () -> {};
	private static volatile Consumer<String> onLaunch = id -> {};
	/**
	 * What this start asks for: show, or launch a pack id. A secondary launch hands it to the
	 * running instance; the first plays it once its window is up.
	 */
	public static volatile String message = "show";

	private SingleInstance() {}

	/** @return true when this process is the one and only launcher instance. */
	public static boolean acquire() {
		try {
			VeloPaths.ensureDirectories();
			Path lockFile = VeloPaths.root().resolve("launcher.lock");
			Path portFile = VeloPaths.root().resolve("launcher.port");
			FileChannel channel = new RandomAccessFile(lockFile.toFile(), "rw").getChannel();
			// Returns null when another process holds the lock. The channel stays open, so the
			// lock lasts as long as this process.
			lock = channel.tryLock();
			if (lock == null) {
				try {
					// If the first instance has not written its port yet, parsing or connecting
					// fails and the request is silently lost.
					int port = Integer.parseInt(Files.readString(portFile, StandardCharsets.UTF_8).strip());
					try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
						socket.getOutputStream().write((message + "\n").getBytes(StandardCharsets.UTF_8));
					}
				} catch (Exception ignored) {
					// The first instance is starting up / crashed mid-start: its absence is not an error.
				}
				return false;
			}
			// Port 0 picks a free port; loopback only, so other machines cannot reach it.
			server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
			Files.writeString(portFile, String.valueOf(server.getLocalPort()), StandardCharsets.UTF_8);
			Thread listener = new Thread(SingleInstance::listen, "velo-single-instance");
			listener.setDaemon(true);
			listener.start();
			return true;
		} catch (IOException | RuntimeException ignored) {
			// On any IO failure this process runs as if it were the only instance.
			return true; // Never block launches over this lock.
		}
	}

	private static void listen() {
		while (server != null && !server.isClosed()) {
			try (Socket socket = server.accept()) {
				byte[] buf = new byte[512];
				// A single read of up to 512 bytes; nothing read is treated as "show".
				int n = socket.getInputStream().read(buf);
				String line = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).strip() : "show";
				// "launch " is 7 characters: "launch abc" passes "abc"; any other line brings the
				// window forward.
				if (line.startsWith("launch ")) onLaunch.accept(line.substring(7).strip());
				else onActivate.run();
			} catch (IOException ignored) {
				// Accept fails once the server socket closes, which ends this thread.
				return;
			}
		}
	}

	public static void onActivate(Runnable action) {
		onActivate = action;
	}

	/** "launch <packId>" from a secondary instance. */
	public static void onLaunch(Consumer<String> action) {
		onLaunch = action;
	}
}
