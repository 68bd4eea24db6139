package net.bravovan.stubs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the backend's clip sharing ({@code /backend/v1/clips}): an upload is kept in
 * memory under the start of its SHA-256 and served back at the link it answers, for 60 days.
 * It also points the FFmpeg download at loopback, where none is served: tests use the system's
 * FFmpeg and a missing one never reaches out.
 */
final class ClipStore {
	static final long KEEP_MILLIS = 60L * 24 * 3600 * 1000;

	private record Clip(byte[] bytes, long expiresAt) {}

	private static final Map<String, Clip> CLIPS = new ConcurrentHashMap<>();

	private ClipStore() {}

	static void install(StubServer s) {
		String prefix = "/backend/v1/clips";
		s.route(prefix, ex -> {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod()) && path.equals(prefix)) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
					StubServer.send(ex, 401, Map.of("error", "sign in to share clips"));
					return;
				}
				byte[] bytes = ex.getRequestBody().readAllBytes();
				if (bytes.length == 0) {
					StubServer.send(ex, 400, Map.of("error", "the upload is empty"));
					return;
				}
				String id = HexFormat.of().formatHex(sha256(bytes)).substring(0, 16);
				Clip clip = new Clip(bytes, System.currentTimeMillis() + KEEP_MILLIS);
				CLIPS.put(id, clip);
				StubServer.send(ex, 200, Map.of("id", id, "url", s.base + prefix + "/" + id,
						"expiresAt", clip.expiresAt()));
				return;
			}
			Clip clip = path.startsWith(prefix + "/") ? CLIPS.get(path.substring(prefix.length() + 1)) : null;
			if (!"GET".equals(ex.getRequestMethod()) || clip == null
					|| clip.expiresAt() < System.currentTimeMillis()) {
				StubServer.send(ex, 404, Map.of("error", "no such clip"));
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "video/mp4");
			StubServer.send(ex, 200, clip.bytes());
		});
		s.prop("velo.ffmpegUrl", s.base + "/tools/ffmpeg.zip");
	}

	private static byte[] sha256(byte[] bytes) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
