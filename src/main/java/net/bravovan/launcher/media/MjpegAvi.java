/*
 * Reads and writes AVI files whose video stream holds one JPEG per chunk. read loads the whole
 * file and passes each top-level RIFF part to walk, which recurses into LIST chunks and fills one
 * shared Header with the frame rate, the picture size and the video stream's number while it
 * collects that stream's frame chunks. write lays out a single RIFF part with one MJPG stream, the
 * frames and an idx1 index, sizing every chunk before any byte is written.
 */
package net.bravovan.launcher.media;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * AVI (RIFF) clips whose video stream is one JPEG per frame, as the in-game
 * clip recorder saves them.
 */
public final class MjpegAvi {

    /** A read clip: its JPEG frames in order, the frame rate and the picture size. */
    public record Clip(List<byte[]> frames, double fps, int width, int height, double seconds) {
    }

    private MjpegAvi() {
    }

    /** Reads every video frame of the clip; frames from later RIFF parts (large files) included. */
    public static Clip read(Path file) throws IOException {
        // Little-endian because RIFF sizes and header fields are stored that way; the whole file
        // is held in memory.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 12 || !"RIFF".equals(fourcc(b, 0)) || !"AVI ".equals(fourcc(b, 8))) {
            throw new IOException("Not an AVI file: " + file.getFileName());
        }
        Header h = new Header();
        List<byte[]> frames = new ArrayList<>();
        // Top level: "RIFF AVI " then, past 1 GB, "RIFF AVIX" parts.
        int at = 0;
        while (at + 12 <= b.limit()) {
            int size = b.getInt(at + 4);
            // The chunk's end after its 8-byte header, clamped to the end of the file for a
            // truncated part.
            int end = end(b, at + 8, size);
            if ("RIFF".equals(fourcc(b, at))) {
                walk(b, at + 12, end, h, frames);
            }
            // Chunks are padded to an even length, so an odd size skips one more byte.
            at = end + (size & 1);
        }
        if (h.width <= 0 || h.height <= 0) {
            throw new IOException("The AVI file has no video stream");
        }
        // Without a usable rate, 30 fps is assumed; seconds is frames / fps, so 900 frames at 30
        // fps give 30.0.
        double fps = h.fps > 0 ? h.fps : 30;
        return new Clip(frames, fps, h.width, h.height, frames.size() / fps);
    }

    /**
     * Filled in as walk meets the header chunks in file order, so later chunks may override
     * earlier values.
     */
    private static final class Header {
        double fps;
        int width;
        int height;
        /** The stream type of the strl list being read ("vids", "auds"). */
        String stream = "";
        /** The two-digit number of the first video stream, as in its "00dc" chunks. */
        String video;
        int streams;
    }

    private static void walk(ByteBuffer b, int at, int end, Header h, List<byte[]> frames) {
        while (at + 8 <= end) {
            String id = fourcc(b, at);
            int size = b.getInt(at + 4);
            int data = at + 8;
            int stop = end(b, data, size);
            switch (id) {
                case "LIST" -> {
                    // A new strl list starts a new stream, so the previous stream type is cleared;
                    // any other list, such as movi, is walked into past its 4-byte type.
                    if ("strl".equals(fourcc(b, data))) {
                        h.stream = "";
                        h.streams++;
                    }
                    walk(b, data + 4, stop, h, frames);
                }
                case "avih" -> {
                    int usPerFrame = b.getInt(data);
                    // The main header's rate is used only while no rate is set yet, and a video
                    // strh's rate / scale later overrides it; 33333 microseconds gives about
                    // 30.0003 fps.
                    if (usPerFrame > 0 && h.fps == 0) {
                        h.fps = 1_000_000.0 / usPerFrame;
                    }
                    h.width = b.getInt(data + 32);
                    h.height = b.getInt(data + 36);
                }
                case "strh" -> {
                    h.stream = fourcc(b, data);
                    if ("vids".equals(h.stream) && h.video == null) {
                        // Streams are numbered from 00 in strl order, so a video stream in the
                        // second strl gets 01, and its frames are 01dc chunks.
                        h.video = String.format(Locale.ROOT, "%02d", h.streams - 1);
                        int scale = b.getInt(data + 20);
                        int rate = b.getInt(data + 24);
                        // Scale 1000 and rate 30000 give 30 fps; zero fields leave the earlier
                        // rate in place.
                        if (scale > 0 && rate > 0) {
                            h.fps = (double) rate / scale;
                        }
                    }
                }
                case "strf" -> {
                    // BITMAPINFOHEADER: the stream's own size wins over the main header's.
                    if ("vids".equals(h.stream) && size >= 12) {
                        h.width = b.getInt(data + 4);
                        // A negative height marks a top-down bitmap, so only its magnitude is
                        // kept.
                        h.height = Math.abs(b.getInt(data + 8));
                    }
                }
                default -> {
                    // Frame chunks: "00dc" (compressed) or "00db"; empty ones repeat nothing
                    // and one cut short is dropped.
                    String stream = h.video == null ? "00" : h.video;
                    // Before any video strh has been read, stream 00 is assumed; chunks such as
                    // idx1 or JUNK fail the prefix test and are skipped.
                    if (size > 0 && stop - data == size && id.startsWith(stream)
                            && (id.endsWith("dc") || id.endsWith("db"))) {
                        byte[] frame = new byte[stop - data];
                        b.get(data, frame);
                        frames.add(frame);
                    }
                }
            }
            at = stop + (size & 1);
        }
    }

    private static int end(ByteBuffer b, int data, int size) {
        // The size is read as unsigned, so a field above 2^31 - 1 gives a far end that is clamped,
        // not a negative one.
        long end = (long) data + Integer.toUnsignedLong(size);
        if (end > b.limit()) {
            // A clip cut short by a crash keeps the frames that made it to disk.
            return b.limit();
        }
        return (int) end;
    }

    private static String fourcc(ByteBuffer b, int at) {
        if (at + 4 > b.limit()) {
            // An empty id matches no case or check, so a chunk header cut off at the end of the
            // file is passed over.
            return "";
        }
        byte[] id = new byte[4];
        b.get(at, id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    /** Writes the JPEG frames as an AVI 1.0 clip with an index. */
    public static void write(Path file, List<byte[]> frames, double fps, int width, int height)
            throws IOException {
        int n = frames.size();
        long movi = 4;
        int largest = 0;
        for (byte[] f : frames) {
            movi += 8 + f.length + (f.length & 1);
            largest = Math.max(largest, f.length);
        }
        // The hdrl content: 4 bytes for its type, the 56-byte avih chunk, and the strl list
        // holding strh (56) and strf (40), each with its 8-byte header, 192 bytes in all.
        int hdrl = 4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40));
        // For two frames of 1000 and 1001 bytes, movi is 4 + 1008 + 1010 = 2022, and the RIFF size
        // is 4 + 200 + 2030 + 40 = 2274.
        long riff = 4 + (8 + hdrl) + (8 + movi) + (8 + 16L * n);
        // RIFF sizes are 32-bit unsigned; the int casts below keep the same bit pattern for sizes
        // up to this limit.
        if (riff > 0xFFFF_FFFFL) {
            throw new IOException("The clip is too large for one AVI file");
        }
        // Paired with a scale of 1000 in strh, so 29.97 fps is stored as 29970 / 1000.
        int rate = (int) Math.round(fps * 1000);

        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file), 1 << 16)) {
            // Holds everything before the first frame: the RIFF header, the hdrl list and the movi
            // list's header, written at once.
            ByteBuffer h = ByteBuffer.allocate(12 + 8 + hdrl + 12).order(ByteOrder.LITTLE_ENDIAN);
            chunk(h, "RIFF", (int) riff).put(ascii("AVI "));
            chunk(h, "LIST", hdrl).put(ascii("hdrl"));
            chunk(h, "avih", 56)
                    .putInt((int) Math.round(1_000_000 / fps)) // microseconds per frame
                    .putInt((int) Math.round(largest * fps)) // max bytes per second
                    .putInt(0) // padding granularity
                    .putInt(0x10) // AVIF_HASINDEX
                    .putInt(n)
                    .putInt(0) // initial frames
                    .putInt(1) // streams
                    .putInt(largest)
                    .putInt(width)
                    .putInt(height)
                    .putInt(0).putInt(0).putInt(0).putInt(0);
            chunk(h, "LIST", 4 + (8 + 56) + (8 + 40)).put(ascii("strl"));
            chunk(h, "strh", 56)
                    .put(ascii("vids")).put(ascii("MJPG"))
                    .putInt(0) // flags
                    .putShort((short) 0).putShort((short) 0) // priority, language
                    .putInt(0) // initial frames
                    .putInt(1000) // scale
                    .putInt(rate) // rate: frames per second = rate / scale
                    .putInt(0) // start
                    .putInt(n) // length in frames
                    .putInt(largest)
                    .putInt(-1) // quality
                    .putInt(0) // sample size
                    .putShort((short) 0).putShort((short) 0)
                    .putShort((short) width).putShort((short) height);
            chunk(h, "strf", 40)
                    .putInt(40).putInt(width).putInt(height)
                    .putShort((short) 1).putShort((short) 24)
                    .put(ascii("MJPG"))
                    .putInt(width * height * 3)
                    .putInt(0).putInt(0).putInt(0).putInt(0);
            chunk(h, "LIST", (int) movi).put(ascii("movi"));
            out.write(h.array(), 0, h.position());

            // The index is filled in memory while the frames are written, then appended after the
            // movi list.
            ByteBuffer idx = ByteBuffer.allocate(8 + 16 * n).order(ByteOrder.LITTLE_ENDIAN);
            chunk(idx, "idx1", 16 * n);
            // Index offsets count from the "movi" tag.
            int offset = 4;
            // One 8-byte buffer is reused for every frame's chunk header, so it is cleared before
            // each use.
            ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            for (byte[] f : frames) {
                head.clear();
                out.write(chunk(head, "00dc", f.length).array());
                out.write(f);
                if ((f.length & 1) != 0) {
                    out.write(0);
                }
                // Each entry holds the chunk id, the key-frame flag 0x10, the offset from the movi
                // tag to the chunk header, and the data length without padding.
                idx.put(ascii("00dc")).putInt(0x10).putInt(offset).putInt(f.length);
                offset += 8 + f.length + (f.length & 1);
            }
            out.write(idx.array());
        }
    }

    private static ByteBuffer chunk(ByteBuffer b, String id, int size) {
        return b.put(ascii(id)).putInt(size);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
