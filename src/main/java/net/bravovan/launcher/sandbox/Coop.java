package net.bravovan.launcher.sandbox;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Co-op transport for the arcade over a TCP relay ({@code ARCADE HOST|JOIN <token>} /
 * {@code OPEN} / {@code DATA}): one control socket (host only), one data socket per peer.
 * Messages are newline-delimited JSON.
 */
final class Coop {

    /**
     * Relay address and port can be overridden with system properties.
     */
    static final String RELAY_HOST = System.getProperty("velo.arcadeRelay", "api.relay.example");
    static final int RELAY_PORT = Integer.getInteger("velo.arcadeRelayPort", 25600);

    private final boolean host;
    private final String token;
    private volatile boolean alive = true;
    private Socket control;
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<JsonObject> inbox = new ConcurrentLinkedQueue<>();

    private static final class Peer {
        final String id;
        final String name;
        final Socket socket;
        final OutputStream out;
        final AtomicBoolean gone = new AtomicBoolean();

        Peer(String id, String name, Socket socket) throws IOException {
            this.id = id;
            this.name = name;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }
    }

    private Coop(boolean host, String token) {
        this.host = host;
        this.token = token;
    }

    boolean isHost() {
        return host;
    }

    boolean alive() {
        return alive;
    }

    int peerCount() {
        return peers.size();
    }

    static Coop host(String token) throws IOException {
        Coop coop = new Coop(true, token);
        Socket socket = open();
        write(socket.getOutputStream(), "ARCADE HOST " + token + "\n");
        String answer = readLine(socket.getInputStream());
        if (answer == null || !answer.startsWith("OK")) {
            socket.close();
            throw new IOException(answer == null ? "relay closed" : answer);
        }
        // The 12 s read timeout from open() only covers the handshake. The control socket can sit
        // idle between OPENs, so reads must block indefinitely.
        socket.setSoTimeout(0);
        coop.control = socket;
        Thread.ofVirtual().name("velo-arcade-host").start(() -> coop.controlLoop(socket));
        // A PING every 25 s keeps the idle control link busy. Any failed write tears down the
        // whole session.
        Thread.ofVirtual().name("velo-arcade-ping").start(() -> {
            while (coop.alive) {
                try {
                    Thread.sleep(25_000);
                    synchronized (socket) {
                        write(socket.getOutputStream(), "PING\n");
                    }
                } catch (Exception e) {
                    coop.close();
                }
            }
        });
        return coop;
    }

    static Coop join(String token) throws IOException {
        Coop coop = new Coop(false, token);
        Socket socket = open();
        write(socket.getOutputStream(), "ARCADE JOIN " + token + "\n");
        String answer = readLine(socket.getInputStream());
        if (answer == null || !answer.startsWith("OK")) {
            socket.close();
            throw new IOException(answer == null ? "relay closed" : answer.replace("ERR ", ""));
        }
        socket.setSoTimeout(0);
        // A guest has exactly one peer, stored under "host", so everything it receives carries
        // _from "host".
        Peer peer = new Peer("host", "host", socket);
        coop.peers.put("host", peer);
        Thread.ofVirtual().name("velo-arcade-guest").start(() -> coop.readLoop(peer));
        return coop;
    }

    private static Socket open() throws IOException {
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        // Connect gives up after 6 s. The handshake reply must arrive within 12 s.
        socket.connect(new InetSocketAddress(RELAY_HOST, RELAY_PORT), 6000);
        socket.setSoTimeout(12_000);
        return socket;
    }

    private void controlLoop(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String line;
            while (alive && (line = readLine(in)) != null) {
                // A limit of 4 keeps spaces inside the trailing name: OPEN <stream> <uuid> [name].
                // Without a name the uuid stands in.
                String[] parts = line.split(" ", 4);
                if (parts[0].equals("OPEN") && parts.length >= 3) {
                    String stream = parts[1];
                    String uuid = parts[2];
                    String name = parts.length > 3 ? parts[3] : uuid;
                    // Each join runs on its own thread, which also becomes that peer's reader, so
                    // the control loop never blocks on a dial.
                    Thread.ofVirtual().start(() -> accept(stream, uuid, name));
                }
            }
        } catch (IOException ignored) {
        }
        // Losing the control link ends the whole host session, not just one peer.
        close();
    }

    /** The host's side of a join: dial a data socket back through the relay. */
    private void accept(String stream, String uuid, String name) {
        try {
            Socket data = open();
            // No reply is awaited on the data socket; every line read afterwards is treated as
            // peer JSON.
            write(data.getOutputStream(), "ARCADE DATA " + token + " " + stream + "\n");
            data.setSoTimeout(0);
            // A repeated uuid replaces the earlier connection; exactly one _leave for that uuid is
            // queued before the new _join.
            Peer old = peers.remove(uuid);
            if (old != null) {
                left(old);
                closeQuietly(old.socket);
            }
            Peer peer = new Peer(uuid, name, data);
            peers.put(uuid, peer);
            JsonObject joined = new JsonObject();
            joined.addProperty("t", "_join");
            joined.addProperty("_from", uuid);
            joined.addProperty("name", name);
            // Queued before the reader starts, so _join always precedes that peer's own messages.
            inbox.add(joined);
            readLoop(peer);
        } catch (IOException ignored) {
        }
    }

    private void readLoop(Peer peer) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(peer.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while (alive && (line = readBounded(reader, 2_000_000)) != null) {
                // Lines are cut off just past the limit, so an oversized line arrives longer than
                // the limit and is skipped here.
                if (line.length() > 2_000_000) {
                    continue; // giant line: drop the line, keep the link
                }
                try {
                    JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
                    // Overwrites any _from the peer sent, so the sender field always reflects the
                    // socket it came from.
                    msg.addProperty("_from", peer.id);
                    inbox.add(msg);
                } catch (Exception ignored) {
                    // One bad message does not kill the link.
                }
            }
        } catch (IOException ignored) {
            // Peer link died.
        }
        // A conditional remove, so a newer peer that reused this id through a rejoin stays
        // registered.
        peers.remove(peer.id, peer);
        closeQuietly(peer.socket);
        // Every reader exit queues _leave, whether from EOF, an error, drop() or close(), unless
        // a rejoin already queued it.
        left(peer);
        if (!host) {
            // The guest only ever has one peer (the host): its loss is the link's death.
            alive = false;
        }
    }

    /** Queues the peer's _leave, once however many times it is called. */
    private void left(Peer peer) {
        if (peer.gone.compareAndSet(false, true)) {
            JsonObject left = new JsonObject();
            left.addProperty("t", "_leave");
            left.addProperty("_from", peer.id);
            inbox.add(left);
        }
    }

    /** Send to every peer (host) / the host (guest). */
    void send(JsonObject msg) {
        // Gson's toString is compact single-line JSON, so the newline is a safe delimiter. Encoded
        // once and shared by all peers.
        byte[] bytes = (msg + "\n").getBytes(StandardCharsets.UTF_8);
        for (Peer peer : peers.values()) {
            deliver(peer, bytes);
        }
    }

    /** Send to one peer. */
    void sendTo(String peerId, JsonObject msg) {
        Peer peer = peers.get(peerId);
        if (peer != null) {
            deliver(peer, (msg + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Send to every peer except the given one. */
    void sendExcept(String peerId, JsonObject msg) {
        byte[] bytes = (msg + "\n").getBytes(StandardCharsets.UTF_8);
        for (Peer peer : peers.values()) {
            if (!peer.id.equals(peerId)) {
                deliver(peer, bytes);
            }
        }
    }

    private void deliver(Peer peer, byte[] bytes) {
        try {
            // Locking on the peer keeps two concurrent sends from interleaving their bytes on one
            // socket.
            synchronized (peer) {
                peer.out.write(bytes);
                peer.out.flush();
            }
        } catch (IOException e) {
            // The peer stays in the map here; removal and the _leave message come from its reader
            // when the read fails.
            closeQuietly(peer.socket); // its reader loop handles the departure
        }
    }

    /** Forcibly drop a peer: closes its socket so the reader loop emits {@code _leave}. */
    void drop(String peerId) {
        Peer peer = peers.remove(peerId);
        if (peer != null) {
            closeQuietly(peer.socket);
        }
    }

    /** Takes all pending messages. */
    List<JsonObject> drain() {
        // Messages come back in arrival order across all peers. The list is empty when nothing is
        // pending.
        List<JsonObject> out = new ArrayList<>();
        JsonObject msg;
        while ((msg = inbox.poll()) != null) {
            out.add(msg);
        }
        return out;
    }

    void close() {
        // Cleared first so the loops stop instead of treating the socket errors below as data.
        alive = false;
        closeQuietly(control);
        for (Peer peer : peers.values()) {
            closeQuietly(peer.socket);
        }
        peers.clear();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads one byte at a time with no buffering, so nothing past the newline is consumed. The
     * guest's socket is handed on to a BufferedReader afterwards. Each byte is widened to a char,
     * not decoded as UTF-8.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                // trim() drops a trailing \r.
                return sb.toString().trim();
            }
            // Lines longer than 513 characters fail the handshake.
            if (sb.length() > 512) {
                throw new IOException("line too long");
            }
            sb.append((char) c);
        }
        // At end of stream a partial line is returned untrimmed; with nothing read the result is
        // null.
        return sb.isEmpty() ? null : sb.toString();
    }

    private static String readBounded(BufferedReader reader, int limit) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n') {
                int end = sb.length();
                if (end > 0 && sb.charAt(end - 1) == '\r') {
                    sb.setLength(end - 1);
                }
                return sb.toString();
            }
            if (sb.length() <= limit) {
                sb.append((char) c);
            }
        }
        return sb.isEmpty() ? null : sb.toString();
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
