package net.bravovan.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Stand-in for a partner's game server: a TCP server on loopback that answers the game's
 * server-list ping (handshake, status request, ping) with its player count and a blank icon.
 * It takes no logins. Its address goes to {@code velo.partnerServer} for the backend stand-in.
 */
final class GameServer {
	/** Players the status answer reports. */
	static final int ONLINE = 7;

	private GameServer() {}

	static void install(StubServer s) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String icon = "data:image/png;base64," + Base64.getEncoder().encodeToString(blankPng());
		Thread.ofPlatform().daemon().name("stub-game-server").start(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread.ofVirtual().start(() -> answer(socket, icon));
				} catch (IOException e) {
					return;
				}
			}
		});
		s.prop("velo.partnerServer", "127.0.0.1:" + server.getLocalPort());
	}

	private static void answer(Socket socket, String icon) {
		try (socket) {
			socket.setSoTimeout(10_000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream handshake = packet(in);
			if (readVarInt(handshake) != 0x00) return;
			readVarInt(handshake); // protocol
			handshake.skipNBytes(readVarInt(handshake)); // address
			handshake.readUnsignedShort();
			if (readVarInt(handshake) != 1) return; // only the status state
			while (true) {
				DataInputStream request = packet(in);
				int id = readVarInt(request);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream b = new DataOutputStream(body);
				writeVarInt(b, id);
				if (id == 0x00) {
					// The reply never changes: it gives the same version name and protocol number
					// whatever protocol the handshake carried, a fixed 7 of 100 players and a
					// blank icon. A real server reports its own live player count.
					String json = "{\"version\":{\"name\":\"1.21.4\",\"protocol\":769},"
						+ "\"players\":{\"max\":100,\"online\":" + ONLINE + "},"
						+ "\"description\":{\"text\":\"A stand-in server\"},"
						+ "\"favicon\":\"" + icon + "\"}";
					byte[] text = json.getBytes(StandardCharsets.UTF_8);
					writeVarInt(b, text.length);
					b.write(text);
				} else if (id == 0x01) {
					b.writeLong(request.readLong());
				} else {
					return;
				}
				writeVarInt(out, body.size());
				body.writeTo(out);
				out.flush();
				if (id == 0x01) return; // the pong ends the exchange
			}
		} catch (IOException ignored) {
			// The client went away.
		}
	}

	/** A 64x64 fully transparent PNG, the icon's placeholder. */
	private static byte[] blankPng() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
		return png.toByteArray();
	}

	private static DataInputStream packet(DataInputStream in) throws IOException {
		byte[] body = new byte[readVarInt(in)];
		in.readFully(body);
		return new DataInputStream(new ByteArrayInputStream(body));
	}

	private static int readVarInt(InputStream in) throws IOException {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			int b = in.read();
			if (b < 0) throw new IOException("closed");
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
		throw new IOException("VarInt too long");
	}

	private static void writeVarInt(DataOutputStream out, int value) throws IOException {
		while ((value & ~0x7F) != 0) {
			out.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.writeByte(value);
	}
}
