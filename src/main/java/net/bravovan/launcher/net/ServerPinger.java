/*
 * Runs the game's server-list status exchange over a plain TCP socket. It writes a handshake and a
 * status request as length-prefixed packets, reads the JSON status answer, then sends a ping and
 * checks the echoed pong before returning the player count and favicon. send() frames every packet
 * and packet() reads each one whole, with VarInts encoding both the lengths and the packet ids.
 * Bad content of any kind surfaces as IOException, so callers handle a single failure type.
 */
package net.bravovan.launcher.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The game's server-list ping: a handshake into the status state, a status request answered
 * with JSON (players, description, favicon), then a ping the server echoes back.
 */
public final class ServerPinger {
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 5000;
    /** Protocol number sent in the handshake; servers answer the status whatever it is. */
    private static final int PROTOCOL = 769;

    /** What the status answer says: the players online and the icon as base64 PNG, or null. */
    public record PingResult(int onlinePlayers, String faviconPngBase64) {}

    private ServerPinger() {}

    /** Pings {@code host:port}; throws when the server is unreachable or answers garbage. */
    public static PingResult ping(String host, int port) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            // Each blocking read fails after five seconds instead of hanging on a server that
            // connects but never answers.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            // Turns off Nagle's algorithm so the small packets leave at once, instead of waiting
            // to be merged.
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            // Handshake (id 0): protocol, address, port, next state 1 = status.
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(handshake);
            writeVarInt(h, 0x00);
            writeVarInt(h, PROTOCOL);
            // The host is sent as a VarInt byte count followed by its UTF-8 bytes.
            byte[] name = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(h, name.length);
            h.write(name);
            // writeShort sends the low 16 bits big-endian, so ports up to 65535 go out as unsigned
            // values.
            h.writeShort(port);
            writeVarInt(h, 1);
            send(out, handshake.toByteArray());
            // Status request (id 0, empty).
            send(out, new byte[]{0x00});

            DataInputStream status = packet(in);
            if (readVarInt(status) != 0x00) throw new IOException("not a status answer");
            // The JSON is a VarInt-length string inside the packet. A negative length throws
            // NegativeArraySizeException, which is caught below, and a length past the packet's
            // end makes readFully hit end of stream.
            byte[] json = new byte[readVarInt(status)];
            status.readFully(json);
            JsonObject answer = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();

            // Ping (id 1) with a payload the server echoes in its pong.
            long payload = System.nanoTime();
            ByteArrayOutputStream ping = new ByteArrayOutputStream();
            DataOutputStream p = new DataOutputStream(ping);
            writeVarInt(p, 0x01);
            p.writeLong(payload);
            send(out, ping.toByteArray());
            DataInputStream pong = packet(in);
            if (readVarInt(pong) != 0x01 || pong.readLong() != payload) throw new IOException("bad pong");

            // A missing or non-object "players", or a missing "online", counts as 0; a non-numeric
            // online value throws here and becomes IOException below.
            int online = answer.has("players") && answer.get("players").isJsonObject()
                    && answer.getAsJsonObject("players").has("online")
                    ? answer.getAsJsonObject("players").get("online").getAsInt() : 0;
            String favicon = null;
            if (answer.has("favicon") && answer.get("favicon").isJsonPrimitive()) {
                favicon = answer.get("favicon").getAsString();
                // "data:image/png;base64,<data>" - only the data part is kept.
                int comma = favicon.indexOf(',');
                // A favicon without the "data:" prefix or without a comma is returned unchanged.
                if (favicon.startsWith("data:") && comma >= 0) favicon = favicon.substring(comma + 1);
            }
            return new PingResult(online, favicon);
        } catch (RuntimeException e) {
            // Malformed JSON, fields of the wrong type or a negative length.
            throw new IOException("bad status answer: " + e.getMessage(), e);
        }
    }

    /** Writes one packet: its length as a VarInt, then the body. */
    private static void send(OutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        // The length prefix counts only the body, so a one-byte body {0x00} goes out as 0x01 0x00.
        writeVarInt(new DataOutputStream(framed), body.length);
        framed.write(body);
        out.write(framed.toByteArray());
        out.flush();
    }

    /** Reads one whole packet and returns its body. */
    private static DataInputStream packet(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        // Rejects zero, which could not hold a packet id, and anything over 1 << 21 = 2097152
        // bytes, before allocating the buffer.
        if (length <= 0 || length > 1 << 21) throw new IOException("bad packet length " + length);
        byte[] body = new byte[length];
        in.readFully(body);
        // Later reads come from memory, so they never block on the socket, and reading past the
        // body raises EOFException.
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Seven bits per byte, lowest first, with the high bit set while more bytes follow. The
        // unsigned shift lets negative values end after five bytes. Example: 300 is written as
        // 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        // Reads at most five bytes, the most a 32-bit value needs; a fifth byte that still has its
        // continuation bit set ends in the exception below.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new IOException("connection closed");
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }
}
