package net.bravovan.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Stand-in for the arcade's co-op relay: a TCP server on loopback. A party leader sends
 * {@code ARCADE HOST <token>} and keeps that control link; a member sends
 * {@code ARCADE JOIN <token>}, the relay asks the host to dial back with
 * {@code OPEN <stream> <uuid> <name>}, and on {@code ARCADE DATA <token> <stream>} it answers
 * the member OK and pipes the two sockets together.
 */
public final class ArcadeRelay {
	/**
	 * Who holds a session token: {uuid, name, party id}, or null when the token is unknown.
	 * The backend stand-in, which keeps sessions and parties, sets this.
	 */
	public static volatile Function<String, String[]> sessions = token -> null;

	private record Waiting(String party, Socket guest) {}

	/** Party id to its host's control link. */
	private static final Map<String, Socket> HOSTS = new ConcurrentHashMap<>();
	/** Stream id to the member waiting for the host to dial back. */
	private static final Map<String, Waiting> WAITING = new ConcurrentHashMap<>();
	private static final AtomicInteger STREAMS = new AtomicInteger();

	private ArcadeRelay() {}

	static void install(StubServer s) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread.ofPlatform().daemon().name("stub-arcade-relay").start(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread.ofVirtual().start(() -> serve(socket));
				} catch (IOException e) {
					return;
				}
			}
		});
		s.prop("velo.arcadeRelay", "127.0.0.1");
		s.prop("velo.arcadeRelayPort", String.valueOf(server.getLocalPort()));
	}

	private static void serve(Socket socket) {
		boolean handedOver = false;
		try {
			String[] words = String.valueOf(readLine(socket.getInputStream())).split(" ");
			String[] who = words.length >= 3 && words[0].equals("ARCADE") ? sessions.apply(words[2]) : null;
			if (who == null) {
				write(socket, "ERR bad token\n");
				return;
			}
			switch (words[1]) {
				case "HOST" -> {
					HOSTS.put(who[2], socket);
					write(socket, "OK\n");
					// The control link only carries PINGs from the host until it closes.
					while (readLine(socket.getInputStream()) != null) { }
					HOSTS.remove(who[2], socket);
				}
				case "JOIN" -> {
					Socket host = HOSTS.get(who[2]);
					if (host == null) {
						write(socket, "ERR no host\n");
						return;
					}
					String stream = "s" + STREAMS.incrementAndGet();
					WAITING.put(stream, new Waiting(who[2], socket));
					write(host, "OPEN " + stream + " " + who[0] + " " + who[1] + "\n");
					handedOver = true;
				}
				case "DATA" -> {
					Waiting waiting = words.length >= 4 ? WAITING.remove(words[3]) : null;
					if (waiting == null || !waiting.party().equals(who[2])) return;
					Socket guest = waiting.guest();
					try (guest) {
						write(guest, "OK\n");
						Thread.ofVirtual().start(() -> pipe(guest, socket));
						pipe(socket, guest);
					}
				}
				default -> write(socket, "ERR unknown command\n");
			}
		} catch (IOException ignored) {
			// The link closed.
		} finally {
			if (!handedOver) close(socket);
		}
	}

	/** Copies one way until either side closes, then closes both. */
	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		}
		close(from);
		close(to);
	}

	/** One line, read a byte at a time so nothing after it is taken from the socket. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') sb.append((char) c);
		return c == -1 && sb.isEmpty() ? null : sb.toString().trim();
	}

	private static void write(Socket socket, String line) throws IOException {
		synchronized (socket) {
			OutputStream out = socket.getOutputStream();
			out.write(line.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
