package net.bravovan.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the launcher's outside servers, all on loopback: one HTTP server with a path
 * prefix per service, plus the raw TCP servers (game server ping, arcade relay). It is not the
 * real service: each part answers the calls the launcher makes, from data it keeps in memory.
 * The launcher finds it through the {@code velo.*} system properties that {@link #props()} lists.
 */
public final class StubServer {
	static final Gson GSON = new Gson();

	public final HttpServer http;
	public final String base;
	private final Map<String, String> props = new LinkedHashMap<>();
	private ServerSocket probe;
	private Thread probeThread;

	private StubServer(int httpPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-http");
			t.setDaemon(true);
			return t;
		}));
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Starts every stand-in; port 0 picks a free port. */
	public static StubServer start(int httpPort) throws IOException {
		StubServer s = new StubServer(httpPort);
		// The connectivity probes knock on a port of their own instead of the public hosts.
		s.probes(true);
		s.prop("velo.probes", "127.0.0.1:" + s.probe.getLocalPort());
		// Each stand-in registers its contexts and the velo.* properties that point at it.
		FabricMeta.install(s);
		ModSite.install(s);
		Accounts.install(s);
		GameServer.install(s);
		ArcadeRelay.install(s);
		Backend.install(s);
		Social.install(s);
		ClipStore.install(s);
		News.install(s);
		GameMeta.install(s);
		Store.install(s);
		ServerRules.install(s);
		Releases.install(s);
		Tester.install(s);
		DoctorRules.install(s);
		s.http.start();
		return s;
	}

	/** Opens or closes the port the connectivity probes connect to (the network up or down). */
	public synchronized void probes(boolean up) throws IOException {
		if (!up) {
			probe.close();
			try {
				probeThread.join(5_000);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return;
		}
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		// The old listener's port is freed once its accept thread has let go of it.
		for (int tries = 0; ; tries++) {
			try {
				socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), probe == null ? 0 : probe.getLocalPort()));
				break;
			} catch (IOException busy) {
				if (tries == 50) throw busy;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}
		probe = socket;
		// Accept wakes up often, so a close takes effect at once instead of when a thread leaves accept.
		socket.setSoTimeout(100);
		probeThread = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					socket.accept().close();
				} catch (java.net.SocketTimeoutException again) {
					// look at isClosed() again
				} catch (IOException closed) {
					return;
				}
			}
		}, "stub-probes");
		probeThread.setDaemon(true);
		probeThread.start();
	}

	/** The velo.* system properties that point the launcher at this stand-in. */
	public Map<String, String> props() { return props; }

	void prop(String key, String value) { props.put(key, value); }

	void route(String prefix, HttpHandler handler) {
		http.createContext(prefix, ex -> {
			try (ex) {
				handler.handle(ex);
			} catch (RuntimeException e) {
				send(ex, 500, "{\"error\":\"" + e + "\"}");
			}
		});
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static JsonElement json(HttpExchange ex) throws IOException {
		String b = body(ex);
		return b.isBlank() ? new com.google.gson.JsonObject() : JsonParser.parseString(b);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> out = new LinkedHashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) return out;
		for (String part : q.split("&")) {
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return out;
	}

	static void send(HttpExchange ex, int status, Object json) throws IOException {
		byte[] b = (json instanceof String s ? s : GSON.toJson(json)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, status, b);
	}

	static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		s.props().forEach((k, v) -> System.out.println("-D" + k + "=" + v));
		Thread.currentThread().join();
	}
}
