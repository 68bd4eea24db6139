/*
 * Plays a clip with two FFmpeg processes on virtual threads, one turning out raw BGRA frames and
 * one 16-bit stereo PCM, and times them against a clock made of base plus the time since
 * startedAt. Every jump bumps generation, kills the video process, empties the ready queue and
 * starts a new decoder; a decoder whose number is outdated quits, and frame() throws its leftover
 * frames away. Sound has its own soundGeneration, bumped on every stop, so pause, play and jump
 * restart it separately. Playback state changes only under the object's lock, while volume, mute,
 * error and released are volatile, so they can be read without it.
 */
package net.bravovan.velo.client.clips.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays a video file through FFmpeg: one process decodes the picture into raw
 * frames, a second one the sound, which goes to the default audio output
 * (none on a machine without one: the clip then plays silently).
 * <p>
 * The caller polls {@link #frame()} on every paint and hands each frame back
 * with {@link #recycle(Frame)} once drawn. Playback follows the wall clock
 * and loops inside the range set with {@link #setRange(double, double)}.
 * </p>
 */
public final class VideoPlayer {

    /** Byte order of the frames' pixels. */
    public enum Pixels {
        /** Blue, green, red, alpha: one byte each, alpha always opaque. */
        BGRA
    }

    /** One decoded picture, {@code width * height * 4} bytes. */
    public static final class Frame {
        public final int width;
        public final int height;
        public final byte[] data;
        /**
         * The frame's place on the clip's timeline in seconds, taken from the seek point and the
         * count of frames decoded since it.
         */
        private final double time;
        /**
         * The player's generation when the frame was decoded; frame() drops any frame whose number
         * no longer matches.
         */
        private final int generation;

        private Frame(int width, int height, byte[] data, double time, int generation) {
            this.width = width;
            this.height = height;
            this.data = data;
            this.time = time;
            this.generation = generation;
        }
    }

    /**
     * Read from FFmpeg's description of the input: "Duration: 00:01:05.40" gives 65.4 s.
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /**
     * The first match on the video stream's line gives the picture size, as in 1920x1080.
     */
    private static final Pattern SIZE = Pattern.compile("\\b(\\d{2,5})x(\\d{2,5})\\b");
    /**
     * Takes the first rate on the video line, whether it is written as e.g. "59.94 fps" or "30
     * tbr".
     */
    private static final Pattern RATE = Pattern.compile("(\\d+(?:\\.\\d+)?) (?:fps|tbr)");
    /**
     * FFmpeg's sound output is always requested at this rate, so it matches the line's
     * AudioFormat.
     */
    private static final int SAMPLE_RATE = 44100;

    private final Path ffmpeg;
    private final String source;
    private final int width;
    private final int height;
    private final double duration;
    private final double fps;
    private final boolean hasSound;
    /** Decoded frames waiting for their time; a few only, so decoding stays just ahead. */
    private final ArrayBlockingQueue<Frame> ready = new ArrayBlockingQueue<>(4);
    /** Frame buffers given back, reused by the decoder. */
    private final ConcurrentLinkedQueue<byte[]> spare = new ConcurrentLinkedQueue<>();
    /** The sound output, or null to play silently. */
    private final SourceDataLine line;

    // Playback state, guarded by this.
    private boolean playing;
    /** The position when the clock last stopped or jumped. */
    private double base;
    /**
     * The System.nanoTime value from when the clock last started; clock() adds the time elapsed
     * since then to base.
     */
    private long startedAt;
    /** Set from a jump until the first frame of it arrives: the clock holds still meanwhile. */
    private boolean waiting;
    /**
     * The loop range in seconds; rangeTo starts at the duration, which is 0 when the duration
     * couldn't be read.
     */
    private double rangeFrom;
    private double rangeTo;
    /** Bumped by every jump; older decoders and frames are stale. */
    private int generation;
    /**
     * Bumped by every stopSound; a sound thread holding an older number stops writing.
     */
    private int soundGeneration;
    /**
     * The running decoder processes, killed on a jump, a stop or a release.
     */
    private Process video;
    private Process sound;

    private volatile float volume = 1;
    private volatile boolean muted;
    private volatile String error;
    private volatile boolean released;

    private VideoPlayer(Path ffmpeg, String source, int width, int height, double duration,
                        double fps, boolean hasSound) {
        this.ffmpeg = ffmpeg;
        this.source = source;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.fps = fps;
        this.hasSound = hasSound;
        this.rangeTo = duration;
        // hasSound comes from the probe, so a clip without an audio stream never opens a line.
        this.line = hasSound ? openLine() : null;
    }

    /**
     * Opens a clip, paused at its start. Pictures wider than {@code maxWidth}
     * are scaled down to it.
     */
    public static VideoPlayer open(Path ffmpeg, String source, int maxWidth, Pixels pixels)
            throws IOException {
        // This lets open take findFfmpeg's null result directly and report it as an IOException.
        if (ffmpeg == null) {
            throw new IOException("FFmpeg isn't available");
        }
        // FFmpeg with an input and no output describes the input and stops.
        Process probe = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-nostdin", "-i", source)
                .redirectErrorStream(true).start();
        String info = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String videoLine = null;
        boolean sound = false;
        for (String l : info.split("\\R")) {
            // Only the first video stream's line is kept; an audio stream anywhere in the output
            // sets sound.
            if (l.contains("Stream #") && l.contains("Video:") && videoLine == null) {
                videoLine = l.substring(l.indexOf("Video:"));
            }
            sound |= l.contains("Stream #") && l.contains("Audio:");
        }
        Matcher size = videoLine == null ? null : SIZE.matcher(videoLine);
        if (size == null || !size.find()) {
            // An input FFmpeg can't open ends in the reason, e.g. "No such file or directory".
            String text = info.strip();
            // If FFmpeg printed an input header but gave no usable video line, the file has no
            // video; otherwise its last line is taken as the reason.
            throw new IOException(info.contains("Input #") || text.isEmpty() ? "No video in this file"
                    : text.substring(text.lastIndexOf('\n') + 1));
        }
        int w = Integer.parseInt(size.group(1));
        int h = Integer.parseInt(size.group(2));
        Matcher rate = RATE.matcher(videoLine);
        // With no rate found, or one outside 1 to 240, 30 frames a second is assumed.
        double fps = rate.find() ? Double.parseDouble(rate.group(1)) : 30;
        if (fps < 1 || fps > 240) {
            fps = 30;
        }
        Matcher d = DURATION.matcher(info);
        // A duration that can't be read stays 0, which turns off looping in tick.
        double duration = d.find() ? Integer.parseInt(d.group(1)) * 3600
                + Integer.parseInt(d.group(2)) * 60 + Double.parseDouble(d.group(3)) : 0;
        // Scaled to fit, both sides even as the scaler wants them.
        int outW = Math.min(w, Math.max(2, maxWidth)) & ~1;
        int outH = Math.max(2, (int) Math.round((double) h * outW / w)) & ~1;
        VideoPlayer player = new VideoPlayer(ffmpeg, source, outW, outH, duration, fps, sound);
        // jump expects the caller to hold the lock, like every private clock and decoder method;
        // here it starts the first decoder, so a frame at 0 is already on its way.
        synchronized (player) {
            player.jump(0);
        }
        return player;
    }

    private static SourceDataLine openLine() {
        try {
            AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            // A fifth of a second of buffer keeps pauses and jumps quick.
            line.open(format, SAMPLE_RATE * 4 / 5);
            line.start();
            return line;
        } catch (Exception e) {
            // No audio output here: the clip plays without sound.
            return null;
        }
    }

    /** The next frame due for display, or null when the shown one is still current. */
    public Frame frame() {
        Frame out = null;
        synchronized (this) {
            if (released) {
                return null;
            }
            // tick runs first, so a clock that has passed the range end jumps back and the loop
            // drops the outdated frames.
            tick();
            for (Frame f; (f = ready.peek()) != null; ) {
                // Frames from before the latest jump are thrown out and their buffers returned.
                if (f.generation != generation) {
                    ready.poll();
                    recycle(f);
                    continue;
                }
                if (waiting) {
                    // The first picture after a jump starts the clock.
                    waiting = false;
                    startedAt = System.nanoTime();
                }
                // Frames whose time has come; all but the newest are skipped.
                if (f.time > clock() + 0.5 / fps) {
                    break;
                }
                ready.poll();
                // When several frames are due only the newest is returned, and the older ones go
                // back to spare without being drawn.
                if (out != null) {
                    recycle(out);
                }
                out = f;
            }
        }
        return out;
    }

    /** Hands a drawn frame's buffer back for reuse. */
    public void recycle(Frame frame) {
        // Only buffers of this player's frame size are kept, and after release none are.
        if (frame != null && !released && frame.data.length == width * height * 4) {
            spare.offer(frame.data);
        }
    }

    public double duration() {
        return duration;
    }

    /** The playback position in seconds. */
    public synchronized double position() {
        tick();
        // Clamped to [0, duration], so a clock that has run past the end still reads as the
        // duration.
        return Math.max(0, Math.min(clock(), duration));
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public synchronized void play() {
        if (playing || released) {
            return;
        }
        // Pressing play at or past the range end starts again from the range start.
        if (base >= rangeTo) {
            jump(rangeFrom);
        }
        playing = true;
        // The clock goes on from base; if a jump is still waiting for its first frame, clock()
        // keeps returning base until that frame arrives.
        startedAt = System.nanoTime();
        startSound(base);
    }

    public synchronized void pause() {
        if (!playing) {
            return;
        }
        // The clock's current value is saved into base before playing is cleared, because a paused
        // clock() returns base.
        base = clock();
        playing = false;
        stopSound();
    }

    public synchronized void toggle() {
        if (playing) {
            pause();
        } else {
            play();
        }
    }

    public synchronized boolean playing() {
        return playing;
    }

    /** Jumps to a second of the clip, kept inside the range. */
    public synchronized void seek(double seconds) {
        if (!released) {
            // A seek outside [rangeFrom, rangeTo] lands on the nearer edge.
            jump(Math.max(rangeFrom, Math.min(rangeTo, seconds)));
        }
    }

    /** Plays only [from, to] from now on, looping at its end. */
    public synchronized void setRange(double from, double to) {
        // Both ends are clamped into [0, duration], and rangeTo is never below rangeFrom: with
        // duration 10, setRange(8, 3) gives [8, 8].
        rangeFrom = Math.max(0, Math.min(from, duration));
        rangeTo = Math.max(rangeFrom, Math.min(to, duration));
        double now = clock();
        // Only a position outside the new range causes a jump; inside it, playback carries on
        // undisturbed.
        if (!released && (now < rangeFrom || now > rangeTo)) {
            jump(rangeFrom);
        }
    }

    /** The sound volume, 0 to 1. */
    public void setVolume(float volume) {
        // The sound thread reads this once per 4096-byte block, so a change is heard from the next
        // block on.
        this.volume = Math.max(0, Math.min(1, volume));
    }

    public float volume() {
        return volume;
    }

    public boolean muted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** Why the clip stopped playing, or null. */
    public String error() {
        return error;
    }

    /** Stops both decoders and frees the sound output. */
    public void release() {
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            playing = false;
            // The bump makes any running decoder see itself as stale and end its loop.
            generation++;
            stopSound();
            if (video != null) {
                video.destroyForcibly();
            }
            ready.clear();
            spare.clear();
        }
        if (line != null) {
            line.close();
        }
    }

    // --- clock and decoders (callers hold the lock) --------------------------------------------

    private double clock() {
        // A paused clock, or one waiting for the first frame after a jump, holds at base.
        if (!playing || waiting) {
            return base;
        }
        return base + (System.nanoTime() - startedAt) / 1e9;
    }

    /** Loops back to the range start once playback passes its end. */
    private void tick() {
        // With duration 0 the clip never loops, since rangeTo would be 0 and every clock value
        // would pass it at once.
        if (playing && !waiting && duration > 0 && clock() >= rangeTo) {
            jump(rangeFrom);
        }
    }

    /** Moves the clock to {@code at} and restarts decoding there. */
    private void jump(double at) {
        // gen is captured before the thread starts, so the decoder can tell whether a later jump
        // has replaced it.
        int gen = ++generation;
        base = at;
        startedAt = System.nanoTime();
        waiting = true;
        if (video != null) {
            video.destroyForcibly();
            video = null;
        }
        for (Frame f; (f = ready.poll()) != null; ) {
            recycle(f);
        }
        // The decoder runs on its own virtual thread and takes the lock only briefly, to check its
        // generation and store its process.
        Thread.ofVirtual().name("velo-clip-video").start(() -> decode(gen, at));
        // While paused, sound stays stopped; the next play starts it from base.
        if (playing) {
            startSound(at);
        }
    }

    private void decode(int gen, double at) {
        Process p;
        CompletableFuture<String> problems = new CompletableFuture<>();
        synchronized (this) {
            // A later jump already replaced this one.
            if (gen != generation || released) {
                return;
            }
            try {
                // The fps filter makes the output rate match the fps used for the frames'
                // timestamps, and scale makes each frame the size that recycle accepts.
                p = start(problems, "-ss", ClipTools.seconds(at), "-i", source, "-an", "-sn",
                        "-vf", "fps=" + fps + ",scale=" + width + ":" + height,
                        "-pix_fmt", "bgra", "-f", "rawvideo", "-");
            } catch (IOException e) {
                error = "Couldn't start FFmpeg: " + e.getMessage();
                return;
            }
            video = p;
        }
        int size = width * height * 4;
        long count = 0;
        try (InputStream in = p.getInputStream()) {
            while (true) {
                byte[] buffer = spare.poll();
                if (buffer == null) {
                    buffer = new byte[size];
                }
                // A short read means the stream has ended or the process was killed by a jump;
                // that partial buffer is dropped.
                if (in.readNBytes(buffer, 0, size) < size) {
                    break;
                }
                // At a seek point of 2.0 s and 30 fps, the fourth frame (count 3) is stamped 2.0 +
                // 3 / 30 = 2.1 s.
                Frame f = new Frame(width, height, buffer, at + count++ / fps, gen);
                // offer waits at most 100 ms at a time, so a decoder blocked on the full queue of
                // four notices a jump or release within that time.
                while (!ready.offer(f, 100, TimeUnit.MILLISECONDS)) {
                    if (stale(gen)) {
                        return;
                    }
                }
                if (stale(gen)) {
                    return;
                }
            }
            // An error is reported only when FFmpeg exits non-zero before producing any frame; the
            // last line of its error output, awaited for up to 2 s, becomes the message.
            String failed = p.waitFor() != 0 && count == 0 ? last(problems) : null;
            synchronized (this) {
                if (gen == generation && !released) {
                    if (failed != null) {
                        error = "Couldn't play this clip: " + failed;
                    }
                    // Past the last picture the clock runs on to the range end.
                    if (waiting) {
                        waiting = false;
                        startedAt = System.nanoTime();
                    }
                }
            }
        } catch (IOException e) {
            // A stream broken by a jump's destroyForcibly also ends up here, so the error is
            // recorded only for the current generation.
            if (!stale(gen)) {
                error = "Couldn't play this clip: " + e.getMessage();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            p.destroyForcibly();
        }
    }

    private synchronized boolean stale(int gen) {
        return gen != generation || released;
    }

    private void startSound(double at) {
        stopSound();
        if (line == null || released) {
            return;
        }
        // The number is read after stopSound's bump, so this thread's writes pass the check only
        // until the next stop.
        int gen = soundGeneration;
        Thread.ofVirtual().name("velo-clip-sound").start(() -> sound(gen, at));
    }

    private void stopSound() {
        soundGeneration++;
        if (sound != null) {
            sound.destroyForcibly();
            sound = null;
        }
        if (line != null) {
            // Drops what is queued and frees a writer blocked on the full buffer.
            line.flush();
        }
    }

    private void sound(int gen, double at) {
        Process p;
        synchronized (this) {
            if (gen != soundGeneration || released) {
                return;
            }
            try {
                // Raw signed 16-bit little-endian stereo at 44100 Hz, the same format the line was
                // opened with.
                p = start(new CompletableFuture<>(), "-ss", ClipTools.seconds(at), "-i", source, "-vn", "-sn",
                        "-f", "s16le", "-acodec", "pcm_s16le", "-ac", "2", "-ar", String.valueOf(SAMPLE_RATE), "-");
            } catch (IOException e) {
                return;
            }
            sound = p;
        }
        byte[] buffer = new byte[4096];
        try (InputStream in = p.getInputStream()) {
            int n;
            while ((n = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                float gain = muted ? 0 : volume;
                for (int i = 0; i + 1 < n; i += 2) {
                    // Each little-endian sample is rebuilt from its two bytes, scaled by the gain
                    // and written back: at gain 0.5, 1000 becomes 500, and with the gain at most 1
                    // it stays within 16 bits.
                    int sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
                    sample = Math.round(sample * gain);
                    buffer[i] = (byte) sample;
                    buffer[i + 1] = (byte) (sample >> 8);
                }
                // The check runs under the lock before each write, so after a pause or jump the
                // old stream stops reaching the line.
                synchronized (this) {
                    if (gen != soundGeneration || released) {
                        return;
                    }
                }
                // n - n % 4 writes whole stereo sample pairs only; write blocks while the line's
                // buffer is full, which paces the loop to playback.
                line.write(buffer, 0, n - n % 4);
            }
        } catch (IOException e) {
            // The sound process was stopped by a pause or a jump.
        } finally {
            p.destroyForcibly();
        }
    }

    /** Starts FFmpeg; its error output completes {@code problems} when it ends. */
    private Process start(CompletableFuture<String> problems, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(ffmpeg.toString(), "-hide_banner",
                "-loglevel", "error", "-nostdin"));
        command.addAll(List.of(args));
        // stdout carries the decoded data, while stderr is read to the end on its own thread so
        // its pipe never fills.
        Process p = new ProcessBuilder(command).start();
        Thread.ofVirtual().start(() -> {
            try (InputStream err = p.getErrorStream()) {
                problems.complete(new String(err.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                problems.complete("");
            }
        });
        return p;
    }

    private static String last(CompletableFuture<String> problems) {
        String text;
        try {
            text = problems.get(2, TimeUnit.SECONDS).strip();
        } catch (Exception e) {
            text = "";
        }
        // Only the last line of the error output is kept; no output, or no answer within 2 s,
        // gives "FFmpeg stopped".
        return text.isEmpty() ? "FFmpeg stopped" : text.substring(text.lastIndexOf('\n') + 1);
    }
}
