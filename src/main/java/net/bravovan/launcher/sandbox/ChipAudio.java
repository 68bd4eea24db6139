/*
 * Synthesizes all of the game's audio in memory and mixes it on one daemon thread into a 16-bit
 * mono output line. Effects are built lazily by name from the sweep, noise, seq and mix
 * primitives, cached, and queued as voices that the mix loop advances and drops once they end.
 * Music is composed off-thread by compose from a Track recipe: the chord progression played twice
 * with pad, bass, arpeggio, melody and drums, then a wrapped echo, a lowpass and peak
 * normalization. Finished music reaches the mix loop through pendingMusic. play has no effect
 * until start has run; stop makes the mix thread fade out and exit.
 */
package net.bravovan.launcher.sandbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The adventure's sound - every note synthesized at runtime (square and
 * triangle waves, noise, rising/falling sweeps), nothing shipped as audio.
 * Music is a bar-by-bar loop of pads, bass, arpeggios, a melody and a drum
 * kit, composed on a background thread whenever the track changes.
 */
final class ChipAudio {

    /**
     * Sample rate in Hz, used by the output format and by every synthesizer to turn seconds into
     * sample counts and frequencies into per-sample phase steps, so all of them stay consistent if
     * it changes.
     */
    static final int RATE = 22050;

    /** Whether sound effects and music play. */
    volatile boolean sfxOn = true;
    /**
     * The mix loop reads this once per block; turning it off sets the music gain target to zero,
     * so the music fades rather than cuts, while its position keeps advancing.
     */
    volatile boolean musicOn = true;
    /** 0..1 loudness of the music and the SFX. */
    volatile float musicVolume = 0.35f;
    /**
     * Read for every output sample, so a change is heard within the current block.
     */
    volatile float sfxVolume = 0.5f;

    /**
     * One playing effect. data is the shared cached array and is only read. step is how far to
     * advance per output sample: pitch 2 plays an octave up and ends in half the time. pos is a
     * one-element array so the mix loop can move the position inside the immutable record.
     */
    private static record Voice(float[] data, double step, float gain, double[] pos) {}

    /**
     * Effects cache keyed by name. computeIfAbsent records nothing when the factory returns null,
     * so an unknown name is looked up again on each request.
     */
    private final Map<String, float[]> sounds = new HashMap<>();
    /**
     * Guarded by its own monitor rather than this object's lock: play adds, the mix loop advances
     * and removes, and stop clears.
     */
    private final List<Voice> voices = new ArrayList<>();

    /**
     * The mix thread that should still be live. Each loop compares itself with this every block,
     * so nulling or replacing it tells an older loop to fade out and finish.
     */
    private volatile Thread thread;
    /** The most recently started mix thread; a new one waits for it to finish. */
    private Thread last;
    /**
     * True between start and stop; play ignores requests while it is false.
     */
    private volatile boolean running;
    /**
     * The loop being mixed. musicPos wraps modulo its length, so it repeats endlessly.
     */
    private volatile float[] music;
    /**
     * Name of the latest requested track. Compose threads compare against it so that only the
     * newest request is handed over. stop resets it to empty, so a later request for the same name
     * composes again.
     */
    private volatile String track = "";
    /**
     * Only the mix loop touches these. Mix threads run one after another because each new one
     * joins the previous one.
     */
    private int musicPos;
    /**
     * Current music fade level, 0 to 1. It starts at 0, so the first track fades in.
     */
    private float musicGain;

    /** A freshly composed track, handed to the mix loop to fade in. */
    private volatile float[] pendingMusic;

    /**
     * Does nothing while already running. The new thread first joins the previous mix thread, so
     * after a quick stop and start the old loop finishes its fade and closes its line before the
     * new one opens. An interrupt during that wait makes the new thread exit without mixing.
     */
    synchronized void start() {
        // Also returns without starting anything when Arcade.TOUR is set.
        if (running || Arcade.TOUR) return;
        running = true;
        Thread prev = last;
        Thread t = new Thread(() -> {
            if (prev != null) {
                try { prev.join(); } catch (InterruptedException e) { return; }
            }
            mixLoop();
        }, "velo-arcade-audio");
        // A daemon thread, so audio never keeps the JVM alive.
        t.setDaemon(true);
        thread = t;
        last = t;
        t.start();
    }

    /**
     * Does not touch the line itself. Clearing running and thread makes the loop see live as false
     * on its next block, fade, drain and close. Music, any pending track and all voices are
     * dropped here.
     */
    synchronized void stop() {
        running = false;
        thread = null;
        music = null;
        pendingMusic = null;
        track = "";
        synchronized (voices) { voices.clear(); }
    }

    boolean running() { return running; }

    /** Switch to a track; unknown names get the default track. It is
     * composed on a background thread and handed to the mix loop, which
     * fades the old music out while the new one fades in. */
    void music(String name) {
        // A repeated call with the current name does nothing and starts no thread.
        if (name.equals(track)) return;
        track = name;
        // Composing renders a whole loop sample by sample, so it runs off the caller's thread.
        Thread t = new Thread(() -> {
            float[] made = compose(name);
            // If another track was requested while this one was being composed, the result is
            // thrown away, so only the newest request reaches the mix loop.
            if (name.equals(track)) pendingMusic = made;
        }, "velo-arcade-music");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Full volume at original speed.
     */
    void play(String name) { play(name, 1, 1); }

    /** One-shot sound effect - synthesized on first use, then shared. */
    void play(String name, float volume, double pitch) {
        // Requests made while effects are off or audio is stopped are dropped, not saved for
        // later.
        if (!sfxOn || !running) return;
        // The first request synthesizes the sound; later requests share the same array.
        float[] data = sounds.computeIfAbsent(name, ChipAudio::effect);
        if (data == null) return;
        synchronized (voices) {
            // At most 12 voices play at once. A further request is dropped rather than replacing
            // an older voice. Each voice starts at sample 0.
            if (voices.size() < 12) voices.add(new Voice(data, pitch, volume, new double[] {0}));
        }
    }

    // --- mixing ---

    private void mixLoop() {
        // Runs on the mix thread. It produces one block at a time until it is no longer live and
        // its fade reaches zero.
        SourceDataLine line = null;
        try {
            // 22050 Hz, 16-bit, mono, signed, little-endian, which matches how the samples are
            // packed into bytes below.
            AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
            line = AudioSystem.getSourceDataLine(format);
            // A 4096-byte buffer holds 2048 frames, about 93 ms, which bounds how far audio runs
            // ahead of events.
            line.open(format, 4096);
            line.start();
            // 512 samples per block, about 23 ms. write blocks while the line's buffer is full,
            // which paces this loop to real time.
            int block = 512;
            byte[] buffer = new byte[block * 2];
            // Master multiplier on the output. It stays 1 while live and only falls after stop or
            // replacement.
            float fade = 1f;
            boolean live = true;
            // The loop keeps running after stop until the fade has reached zero.
            while (live || fade > 0f) {
                // Becomes false after stop, or once a newer start has made a different thread
                // current.
                live = running && thread == Thread.currentThread();
                // Each block subtracts 512 / 5512.5 ≈ 0.093, so the fade reaches zero after 11
                // blocks, 5632 samples or about 0.26 s.
                if (!live) fade -= block / (RATE / 4f); // quick fade out on stop
                // Swap in a freshly composed track: the old bed fades out
                // first, then the new one fades back in.
                if (pendingMusic != null && (music == null || musicGain < 0.01f)) {
                    // The swap waits until no music is playing or the old music is below 0.01
                    // gain, so the switch is inaudible. Resetting musicPos starts the new track at
                    // its first bar.
                    music = pendingMusic;
                    pendingMusic = null;
                    musicPos = 0;
                }
                float[] m = music;
                // The target is zero while a new track is waiting, so the old one fades out first.
                // It is also zero when music is off, absent, or the loop is winding down.
                float target = musicOn && m != null && live && pendingMusic == null ? 1f : 0f;
                for (int i = 0; i < block; i++) {
                    float s = 0;
                    // One-pole smoothing toward the target. Falling from 1 to below 0.01 takes
                    // ln(100)/0.00012 ≈ 38400 samples, about 1.7 s, which is roughly how long a
                    // track change takes before the swap.
                    musicGain += (target - musicGain) * 0.00012f; // crossfade, never a click
                    if (m != null) {
                        // Music sits at 0.55 of its volume setting beneath the effects.
                        s += m[musicPos] * musicGain * 0.55f * musicVolume;
                        musicPos = (musicPos + 1) % m.length;
                    }
                    // iterate backwards: expiring voices remove themselves
                    synchronized (voices) {
                        // Walks backwards, so removing index v does not shift voices that have not
                        // been visited yet.
                        for (int v = voices.size() - 1; v >= 0; v--) {
                            Voice voice = voices.get(v);
                            // The position is truncated without interpolation. At pitch 0.5 each
                            // source sample is used twice; at pitch 2 every other sample is
                            // skipped.
                            int p = (int) voice.pos[0];
                            // A voice is removed on the first sample after its end and adds
                            // nothing to that sample.
                            if (p >= voice.data.length) {
                                voices.remove(v);
                            } else {
                                s += voice.data[p] * voice.gain * sfxVolume;
                                voice.pos[0] += voice.step;
                            }
                        }
                    }
                    // Clamping turns the fade's final negative value into silence, not an inverted
                    // signal.
                    s *= Math.max(0, Math.min(1, fade));
                    // tanh keeps any sum of music and up to twelve voices inside -1..1, with a 1.1
                    // drive.
                    s = (float) Math.tanh(s * 1.1); // soft clip
                    // 26000 is below 32767, so even tanh's limit fits in 16 bits. For example, s =
                    // 0.5 gives tanh(0.55) ≈ 0.5005 and x ≈ 13013.
                    int x = (int) (s * 26000);
                    // Low byte first, as the little-endian format requires; the cast keeps only
                    // the bottom 8 bits.
                    buffer[i * 2] = (byte) x;
                    buffer[i * 2 + 1] = (byte) (x >> 8);
                }
                line.write(buffer, 0, buffer.length);
            }
            // Lets the faded tail play out before the line closes.
            line.drain();
        } catch (Exception | LinkageError ignored) {
            // No audio device (or a headless JVM): play silently.
            // The adventure must run without sound.
        } finally {
            // The line is closed on every exit path, including the swallowed exceptions.
            if (line != null) line.close();
        }
    }

    // --- synthesis primitives ---

    private static float[] effect(String name) {
        // Maps each effect name to a recipe. Unknown names yield null, which play ignores.
        // Arguments read as sweep(seconds, start Hz, end Hz, duty, volume, triangle),
        // noise(seconds, brightness, volume) and seq(frequencies, seconds per note, duty, volume).
        // For example, "jump" is 0.11 s, 2425 samples, of square wave gliding from 260 to 600 Hz.
        return switch (name) {
            case "jump" -> sweep(0.11, 260, 600, 0.5, 0.32, false);
            case "land" -> noise(0.060, 0.08, 0.22);
            case "step" -> noise(0.035, 0.05, 0.10);
            // mix adds its parts, so a combined effect can peak above either part's volume; the
            // soft clip in the mixer absorbs that.
            case "dig" -> mix(noise(0.050, 0.18, 0.22), sweep(0.050, 150, 110, 0.5, 0.12, false));
            case "break" -> mix(noise(0.160, 0.25, 0.32), sweep(0.140, 220, 80, 0.5, 0.16, false));
            case "place" -> mix(sweep(0.07, 190, 120, 0.5, 0.24, true), noise(0.04, 0.1, 0.12));
            case "pickup" -> seq(new double[] {880, 1320}, 0.045, 0.25, 0.22);
            case "swing" -> noise(0.090, 0.5, 0.14);
            case "hit" -> mix(sweep(0.09, 320, 140, 0.5, 0.30, false), noise(0.060, 0.3, 0.20));
            case "hurt" -> sweep(0.22, 520, 170, 0.5, 0.32, false);
            case "mobdie" -> seq(new double[] {660, 440, 330, 220}, 0.045, 0.5, 0.26);
            case "craft" -> seq(new double[] {523, 659, 784, 1046}, 0.05, 0.25, 0.22);
            case "click" -> sweep(0.03, 1000, 900, 0.25, 0.14, false);
            case "open" -> sweep(0.08, 380, 620, 0.5, 0.18, true);
            case "close" -> sweep(0.08, 620, 380, 0.5, 0.18, true);
            case "death" -> sweep(0.70, 440, 70, 0.5, 0.32, false);
            case "hop" -> sweep(0.08, 150, 270, 0.5, 0.16, true);
            case "bat" -> sweep(0.03, 1800, 2500, 0.25, 0.06, false);
            case "eat" -> seq(new double[] {660, 990}, 0.04, 0.5, 0.24);
            case "turn" -> sweep(0.02, 700, 700, 0.25, 0.06, false);
            case "move" -> sweep(0.02, 520, 520, 0.25, 0.08, false);
            case "rotate" -> sweep(0.035, 700, 980, 0.25, 0.12, false);
            case "drop" -> mix(sweep(0.08, 240, 90, 0.5, 0.24, true), noise(0.05, 0.12, 0.16));
            case "clear" -> seq(new double[] {523, 659, 784, 1046, 1318}, 0.05, 0.25, 0.24);
            case "gameover" -> seq(new double[] {523, 466, 415, 349, 262}, 0.12, 0.5, 0.26);
            case "whoosh" -> noise(0.35, 0.6, 0.18);
            case "level" -> seq(new double[] {784, 988, 1175, 1568}, 0.07, 0.25, 0.22);
            case "bow" -> mix(sweep(0.06, 900, 300, 0.25, 0.14, false), noise(0.08, 0.6, 0.12));
            case "fire" -> mix(noise(0.22, 0.25, 0.26), sweep(0.18, 180, 90, 0.5, 0.10, true));
            case "orb" -> sweep(0.20, 420, 900, 0.5, 0.14, true);
            case "teleport" -> mix(sweep(0.25, 300, 1600, 0.25, 0.14, false), sweep(0.25, 1600, 300, 0.5, 0.08, true));
            case "crumble" -> noise(0.30, 0.15, 0.24);
            case "unseal" -> mix(seq(new double[] {196, 247, 294, 392}, 0.12, 0.5, 0.22), noise(0.50, 0.1, 0.20));
            case "roar" -> mix(sweep(0.90, 140, 60, 0.5, 0.34, false), noise(0.90, 0.12, 0.30));
            case "telegraph" -> sweep(0.25, 600, 1200, 0.125, 0.12, false);
            case "slam" -> mix(sweep(0.35, 110, 40, 0.5, 0.40, true), noise(0.30, 0.08, 0.38));
            case "volley" -> mix(noise(0.12, 0.7, 0.18), sweep(0.10, 700, 400, 0.25, 0.10, false));
            case "erupt" -> mix(noise(0.60, 0.3, 0.34), sweep(0.50, 90, 200, 0.5, 0.20, true));
            case "summon" -> seq(new double[] {330, 311, 294, 277}, 0.09, 0.5, 0.20);
            case "dive" -> sweep(0.30, 1200, 200, 0.5, 0.20, false);
            case "chest" -> seq(new double[] {523, 784, 1046, 1568}, 0.06, 0.25, 0.22);
            case "lever" -> mix(sweep(0.06, 300, 200, 0.5, 0.20, false), noise(0.04, 0.3, 0.14));
            case "rune" -> sweep(0.25, 660, 990, 0.5, 0.20, true);
            case "rune_wrong" -> seq(new double[] {300, 200}, 0.12, 0.5, 0.24);
            case "potion" -> mix(sweep(0.25, 300, 700, 0.5, 0.14, true), noise(0.20, 0.05, 0.08));
            case "equip" -> mix(noise(0.08, 0.5, 0.16), sweep(0.08, 500, 800, 0.25, 0.12, false));
            case "clank" -> mix(sweep(0.06, 1800, 1400, 0.25, 0.16, false), noise(0.05, 0.9, 0.10));
            case "shatter" -> mix(noise(0.30, 0.8, 0.26), seq(new double[] {1568, 1318, 1046}, 0.05, 0.25, 0.14));
            case "vent" -> noise(0.70, 0.35, 0.22);
            case "talk" -> seq(new double[] {392, 523, 440, 494, 392}, 0.035, 0.5, 0.12);
            case "trade" -> seq(new double[] {988, 1318}, 0.05, 0.25, 0.20);
            case "gate" -> mix(sweep(0.60, 200, 900, 0.5, 0.16, true), noise(0.60, 0.06, 0.12));
            case "victory" -> seq(new double[] {523, 659, 784, 1046, 784, 1046, 1318}, 0.11, 0.25, 0.24);
            default -> null;
        };
    }

    /**
     * Glides linearly from one frequency to the other. Phase is accumulated per sample, so the
     * changing frequency never causes a jump in the waveform. Triangle mode ignores duty. The
     * result is shaped by env.
     */
    private static float[] sweep(double seconds, double from, double to, double duty, double vol, boolean triangle) {
        int n = (int) (seconds * RATE);
        float[] out = new float[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double t = i / (double) n;
            double f = from + (to - from) * t;
            phase += f / RATE;
            // The fractional part gives the position within the current cycle.
            double p = phase % 1;
            // The triangle 4|p−0.5|−1 is 1 at p = 0 and −1 at p = 0.5. The square is high for the
            // first duty fraction of each cycle.
            double v = triangle ? (4 * Math.abs(p - 0.5) - 1) : (p < duty ? 1 : -1);
            out[i] = (float) (v * vol * env(t));
        }
        return out;
    }

    /**
     * Random samples passed through a one-pole lowpass. bright is the smoothing coefficient: 1
     * passes raw white noise, and small values leave a dull rumble.
     */
    private static float[] noise(double seconds, double bright, double vol) {
        int n = (int) (seconds * RATE);
        float[] out = new float[n];
        // Seeding with the sample count makes each recipe render identically every time. Any two
        // noise parts of equal length get the same random sequence.
        Random r = new Random(n);
        double y = 0;
        for (int i = 0; i < n; i++) {
            double t = i / (double) n;
            y += bright * ((r.nextDouble() * 2 - 1) - y);
            // The lowpass shrinks the amplitude, more so at low brightness. The fixed 2.2 scales
            // every brightness by the same factor.
            out[i] = (float) (y * vol * 2.2 * env(t));
        }
        return out;
    }

    /**
     * Plays each frequency for the same duration, back to back, as square waves. Phase restarts at
     * 0 for each note. For example, "pickup" is 2 × 992 samples, about 0.09 s.
     */
    private static float[] seq(double[] freqs, double each, double duty, double vol) {
        int per = (int) (each * RATE);
        float[] out = new float[per * freqs.length];
        for (int k = 0; k < freqs.length; k++) {
            double phase = 0;
            for (int i = 0; i < per; i++) {
                phase += freqs[k] / RATE;
                double p = phase % 1;
                double t = i / (double) per;
                // Each note starts at full level with no attack ramp and decays linearly to 30% by
                // its end.
                out[k * per + i] = (float) ((p < duty ? 1 : -1) * vol * (1 - t * 0.7));
            }
        }
        return out;
    }

    /**
     * Adds two sounds sample by sample. The result has the longer length, and the shorter one
     * counts as silence past its end.
     */
    private static float[] mix(float[] a, float[] b) {
        float[] out = new float[Math.max(a.length, b.length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = (i < a.length ? a[i] : 0) + (i < b.length ? b[i] : 0);
        }
        return out;
    }

    /** Quick attack, softening decay - keeps every blip punchy. */
    private static double env(double t) { return t < 0.04 ? t / 0.04 : Math.pow(1 - t, 1.6); }

    /**
     * MIDI note to Hz in equal temperament, with 69 as 440 Hz. For example, 72 gives 440·2^(3/12)
     * ≈ 523.25 Hz.
     */
    private static double freq(int midi) { return 440 * Math.pow(2, (midi - 69) / 12.0); }

    /**
     * Recipe for one music loop. chords holds one {root MIDI note, quality} pair per bar. seed
     * drives generated melodies. drums picks a kit, 0 being none. echo sets the wet amount. tune
     * is an authored melody or null. lowpass is the output filter coefficient.
     */
    private static record Track(int bpm, int[][] chords, long seed, String lead, boolean pad,
                                int drums, boolean arp, double echo, int bassStyle,
                                int[][] tune, double lowpass) {

        /**
         * Recipe without an authored tune, so the melody is generated, with a lowpass of 0.5.
         */
        Track(int bpm, int[][] chords, long seed, String lead, boolean pad,
              int drums, boolean arp, double echo, int bassStyle) {
            this(bpm, chords, seed, lead, pad, drums, arp, echo, bassStyle, null, 0.5);
        }
    }

    /** Chord-tone quality arpeggiates through these: 0 major, 1 minor,
     * 2 major 7th, 3 minor 7th, 4 dominant 7th. */
    private static int[] tones(int quality) {
        // Semitone offsets above the root. Any quality other than 1 to 4 falls back to the major
        // triad.
        return switch (quality) {
            case 1 -> new int[] {0, 3, 7};
            case 2 -> new int[] {0, 4, 7, 11};
            case 3 -> new int[] {0, 3, 7, 10};
            case 4 -> new int[] {0, 4, 7, 10};
            default -> new int[] {0, 4, 7};
        };
    }

    // --- authored melodies: one row per bar, as triples of
    //     (eighth position, MIDI note, length in eighths). ---

    /** World: a soft, even stepping line - singable. */
    private static final int[][] TUNE_WORLD = {
        {0,69,2, 2,72,2, 4,76,4},
        {0,72,3, 3,69,1, 4,67,4},          // descend
        {0,65,2, 2,69,2, 4,74,2, 6,72,2},
        {0,74,2, 2,72,2, 4,67,4},          // turn back
        {0,69,2, 2,72,2, 4,77,2, 6,76,2},  // go high, small sigh
        {0,74,4, 4,72,2, 6,69,2},
        {0,65,2, 2,67,2, 4,69,2, 6,74,2},
        {0,67,2, 2,69,2, 4,72,4}
    };

    /** Desert: arpeggios and little angular leaps. */
    private static final int[][] TUNE_DESERT = {
        {0,69,2, 2,74,2, 4,77,3, 7,76,1},
        {0,74,4, 4,72,2, 6,69,2},
        {0,67,2, 2,72,2, 4,76,2, 6,74,2},
        {0,70,2, 2,74,2, 4,77,2, 6,81,2},
        {0,73,3, 3,76,1, 4,81,4},
        {0,77,2, 2,76,1, 3,74,1, 4,72,2, 6,69,2}, // staccato scurry down
        {0,70,2, 2,74,2, 4,79,2, 6,77,2},
        {0,76,2, 2,73,2, 4,69,4}
    };

    /** Snake: short bouncing chirps - sounds playful. */
    private static final int[][] TUNE_SNAKE = {
        {0,76,1, 1,79,1, 2,76,1, 3,74,1, 4,72,2, 6,67,2},
        {0,74,2, 2,71,1, 3,74,1, 4,79,2, 6,74,2},
        {0,72,1, 1,76,1, 2,81,2, 4,79,1, 5,76,1, 6,72,2},
        {0,69,2, 2,72,2, 4,77,1, 5,76,1, 6,74,2},
        {0,76,1, 1,79,1, 2,76,1, 3,74,1, 4,72,2, 6,67,2},
        {0,74,2, 2,71,1, 3,74,1, 4,79,2, 6,74,2},
        {0,69,2, 2,72,2, 4,77,2, 6,81,2},
        {0,79,2, 2,77,1, 3,76,1, 4,74,4}
    };

    /** Blocks: leaps and runs - a playful little hummable tune. */
    private static final int[][] TUNE_BLOCKS = {
        {0,69,2, 2,72,1, 3,76,1, 4,81,2, 6,79,1, 7,76,1},
        {0,77,2, 2,76,1, 3,72,1, 4,69,4},
        {0,67,1, 1,72,1, 2,76,2, 4,79,2, 6,76,2},
        {0,74,3, 3,71,1, 4,67,4},
        {0,69,2, 2,72,1, 3,76,1, 4,81,2, 6,79,1, 7,76,1},
        {0,81,2, 2,79,1, 3,77,1, 4,76,2, 6,72,2},
        {0,76,2, 2,79,2, 4,83,2, 6,79,2},
        {0,71,2, 2,74,2, 4,79,4}
    };

    /**
     * Unknown names, including the empty string, get the default recipe, which uses TUNE_BLOCKS.
     * All three boss recipes use drum kit 5 and bass style 3.
     */
    private static Track track(String name) {
        return switch (name) {
            // Each row lists eight chords, one per bar; the trailing numbers fill the remaining
            // Track fields in order.
            case "world", "forest" -> new Track(76, new int[][] {
                    {41, 2}, {45, 3}, {46, 2}, {48, 0},
                    {41, 2}, {38, 3}, {46, 2}, {48, 4}}, 3, "flute", true, 1, false, 0.4, 2, TUNE_WORLD, 0.35);
            case "ash" -> new Track(76, new int[][] {
                    {38, 1}, {38, 1}, {36, 0}, {46, 2},
                    {45, 0}, {38, 3}, {43, 3}, {45, 4}}, 7, "pluck", true, 3, false, 0.4, 2, TUNE_DESERT, 0.38);
            case "snake" -> new Track(100, new int[][] {
                    {48, 0}, {43, 0}, {45, 3}, {41, 2},
                    {48, 0}, {43, 0}, {41, 2}, {43, 4}}, 5, "pluck", true, 3, true, 0.25, 0, TUNE_SNAKE, 0.45);
            case "frost" -> new Track(70, new int[][] {
                    {40, 1}, {48, 0}, {43, 0}, {50, 0},
                    {40, 1}, {48, 0}, {45, 1}, {47, 0}}, 11, "bell", true, 0, false, 0.45, 2);
            case "cave" -> new Track(62, new int[][] {
                    {45, 1}, {50, 1}, {45, 1}, {40, 0},
                    {45, 1}, {41, 0}, {38, 1}, {40, 0}}, 17, "bell", true, 0, false, 0.5, 2);
            case "dungeon", "crypt" -> new Track(78, new int[][] {
                    {45, 1}, {50, 1}, {40, 0}, {45, 1},
                    {41, 0}, {50, 1}, {40, 0}, {40, 0}}, 13, "organ", true, 2, false, 0.42, 2);
            case "foundry" -> new Track(104, new int[][] {
                    {40, 1}, {36, 0}, {38, 0}, {35, 0},
                    {40, 1}, {36, 0}, {43, 0}, {35, 0}}, 19, "pulse", false, 4, true, 0.25, 1);
            case "spire" -> new Track(84, new int[][] {
                    {45, 1}, {51, 0}, {50, 1}, {44, 0},
                    {45, 1}, {51, 0}, {41, 0}, {44, 0}}, 23, "bell", true, 2, true, 0.55, 2);
            case "boss0" -> new Track(152, new int[][] {
                    {45, 1}, {45, 1}, {41, 0}, {43, 0},
                    {45, 1}, {45, 1}, {46, 0}, {44, 0}}, 21, "pulse", true, 5, true, 0.2, 3);
            case "boss1" -> new Track(138, new int[][] {
                    {40, 1}, {40, 1}, {36, 0}, {38, 0},
                    {40, 1}, {43, 0}, {41, 0}, {39, 0}}, 27, "organ", true, 5, true, 0.22, 3);
            case "boss2" -> new Track(160, new int[][] {
                    {45, 1}, {51, 0}, {45, 1}, {51, 0},
                    {41, 0}, {47, 0}, {44, 0}, {44, 0}}, 33, "bell", true, 5, true, 0.30, 3);
            default -> new Track(108, new int[][] {
                    {45, 3}, {41, 2}, {48, 0}, {43, 0},
                    {45, 3}, {41, 2}, {48, 2}, {43, 0}}, 9, "bell", true, 3, true, 0.3, 0, TUNE_BLOCKS, 0.45);
        };
    }

    /**
     * Renders a whole loop into one array. Every part is added in place, bar by bar. The Random
     * and lastNote carry from bar to bar, so generated melodies depend on bars being processed in
     * order. The output is identical for the same name.
     */
    private static float[] compose(String name) {
        Track tr = track(name);
        // The beat length in seconds comes from the tempo.
        double beat = 60.0 / tr.bpm();
        double eighth = beat / 2;
        // Truncated once, and every bar starts at an exact multiple of it, so bars never drift.
        // For "world" at 76 bpm a bar is 69631 samples, and 16 bars give 1,114,096 samples, about
        // 50.5 s.
        int barSamples = (int) (beat * 4 * RATE);
        // The loop is twice the progression's length.
        int bars = tr.chords().length * 2; // the progression plays twice
        int total = barSamples * bars;
        float[] out = new float[total];
        // Seeded per track, so generated melodies are the same on every compose.
        Random r = new Random(tr.seed());
        int[] scale = {0, 2, 3, 5, 7, 8, 10};
        // The first generated note is drawn toward C5, MIDI 72.
        int lastNote = 72;
        // Names beginning with "boss" get a quieter pad, a louder arpeggio, a louder lead an
        // octave down, and no quiet opening bars.
        boolean boss = name.startsWith("boss");
        // One melody slot per chord index, so the second pass replays the first pass's notes. Each
        // entry is note × 10 + length in eighths, or −1 for a rest.
        int[][] melody = new int[tr.chords().length][];

        for (int bar = 0; bar < bars; bar++) {
            int[] chord = tr.chords()[bar % tr.chords().length];
            int root = chord[0];
            // Qualities 1 and 3 pick the minor pentatonic for generated melodies.
            boolean minor = chord[1] == 1 || chord[1] == 3;
            int[] tones = tones(chord[1]);
            int start = bar * barSamples;

            // pad - chord-stable: one voicing per bar
            if (tr.pad()) {
                // The chord is voiced an octave above the root, one pad per chord tone. For
                // example, root 41 with quality 2 gives MIDI notes 53, 57, 60 and 64.
                for (int t : tones) pad(out, start, barSamples, freq(root + 12 + t),
                        boss ? 0.035 : 0.045);
            }
            // bass
            int[] bassPattern = switch (tr.bassStyle()) {
                // Each pattern gives eight eighth notes as semitone offsets above the root (7 a
                // fifth, 12 an octave); −1 is a rest.
                case 1 -> new int[] {0, -1, 0, 0, -1, 0, 12, -1};
                case 2 -> new int[] {0, -1, -1, -1, 7, -1, -1, -1};
                case 3 -> new int[] {0, 0, 12, 0, 0, 12, 7, 0};
                default -> new int[] {0, -1, 0, 12, -1, 0, 7, -1};
            };
            for (int e = 0; e < 8; e++) {
                if (bassPattern[e] >= 0) {
                    // Style 2 holds notes for 3.6 eighths, ringing through the following rests.
                    // Other styles play 0.85 of an eighth, leaving a small gap.
                    int len = (int) (eighth * (tr.bassStyle() == 2 ? 3.6 : 0.85) * RATE);
                    // Duty 0.0 makes note render a triangle for the bass.
                    note(out, start + (int) (e * eighth * RATE), len,
                            freq(root + bassPattern[e]),
                            0.0, tr.bassStyle() == 2 ? 0.16 : 0.20);
                }
            }
            // arpeggio
            if (tr.arp()) {
                // Sixteen sixteenth-note steps per bar. Each step cycles through the chord tones
                // and alternates between two and three octaves above the root after every full
                // cycle. For a triad, steps 0–2 are +24, steps 3–5 are +36, and so on.
                for (int st = 0; st < 16; st++) {
                    int tone = tones[st % tones.length] + (st / tones.length % 2 == 0 ? 24 : 36);
                    // Tracks with an authored tune get a quieter triangle arpeggio; the others get
                    // a 12.5% pulse.
                    note(out, start + (int) (st * eighth / 2 * RATE), (int) (eighth / 2 * 0.6 * RATE),
                            freq(root + tone), tr.tune() != null ? 0.0 : 0.125,
                            boss ? 0.040 : (tr.tune() != null ? 0.018 : 0.024));
                }
            }
            // melody: a fixed map per track gives a recognizable tune that
            // repeats; tracks without one get a generated phrase per bar,
            // reused when the progression comes round again
            boolean repeat = bar >= tr.chords().length;
            // Bar 8 of an eight-chord progression maps back to slot 0.
            int index = bar % tr.chords().length;
            if (tr.tune() != null) {
                // If the tune had fewer rows than the progression has chords, it would wrap
                // around.
                int[] line = tr.tune()[index % tr.tune().length];
                int[] notes = new int[8];
                Arrays.fill(notes, -1);
                // Unpacks the (eighth, note, length) triples into the packed form; only complete
                // triples are read. For example, {0,69,2} stores 692 at eighth 0. Positions must
                // be 0–7 and lengths below 10 for the packing to decode.
                for (int q = 0; q + 2 < line.length; q += 3) {
                    notes[line[q]] = line[q + 1] * 10 + line[q + 2]; // midi note, length in eighths
                }
                melody[index] = notes;
            } else if (!repeat || melody[index] == null) {
                // Builds the pool of pentatonic notes over the root from MIDI 64 to 84 inclusive.
                int[] penta = minor ? new int[] {0, 3, 5, 7, 10} : new int[] {0, 2, 4, 7, 9};
                List<Integer> pool = new ArrayList<>();
                for (int oct = root - 36; oct <= 96; oct += 12) {
                    for (int pc : penta) {
                        int n = oct + pc;
                        if (n >= 64 && n <= 84) pool.add(n);
                    }
                }
                // Ascending order makes neighbouring indices neighbouring pitches, which the
                // one-step move below relies on.
                Collections.sort(pool);
                // A new rhythm is picked per bar. A zero marks an eighth with no onset; any other
                // value is the note length in eighths.
                int[] rhythm = RHYTHMS[r.nextInt(RHYTHMS.length)];
                int[] notes = new int[8];
                for (int e = 0; e < 8; e++) {
                    if (rhythm[e] == 0) { notes[e] = -1; continue; }
                    int candidate;
                    // On eighths 0 and 4, a random chord tone is folded by octaves to within 6
                    // semitones of the previous note. For example, root 45 with lastNote 72 rises
                    // 45 → 57 → 69 and stops there.
                    if (e % 4 == 0) {
                        candidate = root + tones[r.nextInt(tones.length)];
                        while (candidate < lastNote - 6) candidate += 12;
                        while (candidate > lastNote + 6) candidate -= 12;
                    } else {
                        // Finds the pool note nearest the previous one, the lower index on ties.
                        // It then moves −1, 0 or +1 places, clamped to the pool.
                        int near = 0;
                        for (int q = 0; q < pool.size(); q++) {
                            if (Math.abs(pool.get(q) - lastNote) < Math.abs(pool.get(near) - lastNote)) near = q;
                        }
                        int k = Math.max(0, Math.min(pool.size() - 1, near + r.nextInt(3) - 1));
                        candidate = pool.get(k);
                    }
                    // The chord-tone branch can land outside the pool's range, so every note is
                    // clamped to 64–84.
                    candidate = Math.max(64, Math.min(84, candidate));
                    lastNote = candidate;
                    notes[e] = candidate * 10 + rhythm[e];
                }
                melody[index] = notes;
            }
            // the first two bars of a generated melody stay quiet
            boolean quietStart = !boss && bar < 2 && tr.tune() == null;
            if (!quietStart) {
                int[] notes = melody[index];
                for (int e = 0; e < 8; e++) {
                    if (notes[e] >= 0) {
                        // For example, 692 decodes to MIDI 69 lasting two eighths.
                        int n = notes[e] / 10, len = notes[e] % 10;
                        // Each note sounds for 92% of its written length, which leaves a short gap
                        // before the next.
                        lead(out, tr.lead(), start + (int) (e * eighth * RATE),
                                (int) (eighth * len * 0.92 * RATE), freq(n + (boss ? -12 : 0)),
                                boss ? 0.07 : (tr.tune() != null ? 0.050 : 0.055));
                    }
                }
            }
            // drums
            for (int b = 0; b < 4; b++) {
                // Start sample of beat b within this bar.
                int at = start + (int) (b * beat * RATE);
                // Kit 0, used by the frost and cave recipes, plays no drums.
                switch (tr.drums()) {
                    case 1 -> { // light kit: one kick per bar, soft off-beat hats
                        if (b == 0) kick(out, at);
                        hat(out, at + (int) (eighth * RATE), 0.03, 0.025, 0.85);
                    }
                    case 2 -> { // heartbeat: kicks on beats one and three
                        if (b % 2 == 0) kick(out, at);
                        if (b == 3) hat(out, at, 0.18, 0.05, 0.20);
                    }
                    case 3 -> { // kick plus hats
                        if (b % 2 == 0) kick(out, at);
                        hat(out, at + (int) (eighth * RATE), 0.05, 0.05, 0.4);
                        hat(out, at + (int) (eighth * 1.5 * RATE), 0.03, 0.03, 0.6);
                    }
                    case 4 -> { // industrial: hammering off-beats
                        kick(out, at);
                        hat(out, at + (int) (eighth * RATE), 0.04, 0.06, 0.95);
                        if (b % 2 == 1) hat(out, at, 0.12, 0.09, 0.3);
                    }
                    case 5 -> { // boss: the heavy kit
                        kick(out, at);
                        if (b % 2 == 1) hat(out, at, 0.10, 0.11, 0.35);
                        hat(out, at + (int) (eighth * RATE), 0.025, 0.04, 0.9);
                        hat(out, at, 0.02, 0.03, 0.9);
                    }
                    default -> { }
                }
            }
        }

        // feedback echo, run twice over the loop so the tail wraps around
        int delay = (int) (eighth * 1.5 * RATE); // dotted eighth
        // The wet buffer starts as a copy, so echoes read before being overwritten still hold dry
        // sound.
        float[] wet = out.clone();
        double feedback = 0.38;
        // The second pass reads the buffer's end, already filled with echoes, when computing its
        // start, so the echo tail wraps into the loop's beginning and the seam stays seamless.
        // Each repeat is 0.38 of the one before: 1, 0.38, 0.144 and so on.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < total; i++) {
                // Adding total before the modulo keeps the index non-negative when i is less than
                // delay.
                wet[i] = (float) (out[i] + feedback * wet[(i - delay + total) % total]);
            }
        }
        // dry sound, wet spill, a lowpass per track, then full-song peak
        // normalization: linear gains only, so loops stay seamless
        float y = 0, peak = 0.001f;
        for (int i = 0; i < total; i++) {
            // The dry level drops by echo × 0.3, and only the echo itself (wet minus dry) is
            // added, scaled by echo. At echo 0.4 the dry level is 0.88.
            float mixed = (float) (out[i] * (1 - tr.echo() * 0.3) + (wet[i] - out[i]) * tr.echo());
            // A one-pole lowpass; smaller per-track coefficients give a darker sound.
            y += (float) tr.lowpass() * (mixed - y);
            out[i] = y;
            peak = Math.max(peak, Math.abs(y));
        }
        // Scales the whole loop so its peak is 0.72, one gain for every sample, which leaves the
        // loop point untouched.
        for (int i = 0; i < total; i++) out[i] = out[i] / peak * 0.72f;
        return out;
    }

    /**
     * Chooses the lead timbre by name; any other name, such as "pulse", becomes a 25%-duty note.
     * Every voice stops at the end of the array.
     */
    private static void lead(float[] out, String voice, int at, int length, double f, double vol) {
        switch (voice) {
            case "flute" -> { // triangle with late vibrato and a soft fade
                double phase = 0;
                for (int i = 0; i < length && at + i < out.length; i++) {
                    double t = i / (double) RATE;
                    // Vibrato begins after 0.12 s: 5 Hz, ±0.4% in pitch.
                    double vib = t > 0.12 ? Math.sin(t * 2 * Math.PI * 5) * 0.004 : 0;
                    phase += f * (1 + vib) / RATE;
                    double p = phase % 1;
                    double tri = 4 * Math.abs(p - 0.5) - 1;
                    // A 50 ms attack, then a linear sag to 65% by the note's end.
                    double env = Math.min(1, t / 0.05) * (1 - 0.35 * i / length);
                    out[at + i] += (float) ((tri * 0.85 + Math.sin(phase * 2 * Math.PI) * 0.3)
                            * vol * env);
                }
            }
            case "bell" -> { // sine, octave, airy third partial; long decay
                // Rings for 1.6 times the given length, with its level falling by e every 1/3.2 ≈
                // 0.31 s. Phase comes straight from t, since the pitch is fixed. The 3.01 partial
                // is slightly off-harmonic.
                for (int i = 0; i < (int) (length * 1.6) && at + i < out.length; i++) {
                    double t = i / (double) RATE;
                    double env = Math.exp(-t * 3.2);
                    double v = Math.sin(2 * Math.PI * f * t)
                            + 0.45 * Math.sin(2 * Math.PI * f * 2 * t) * Math.exp(-t * 6)
                            + 0.25 * Math.sin(2 * Math.PI * f * 3.01 * t) * Math.exp(-t * 9);
                    out[at + i] += (float) (v * vol * 0.9 * env);
                }
            }
            case "pluck" -> { // vibrating-string: narrowing duty cycle, fast decay
                double phase = 0;
                for (int i = 0; i < length && at + i < out.length; i++) {
                    double t = i / (double) RATE;
                    phase += f / RATE;
                    double p = phase % 1;
                    // Duty narrows from 0.45 toward 0.25 as the note decays.
                    double duty = 0.25 + 0.2 * Math.exp(-t * 12);
                    double env = Math.exp(-t * 7);
                    out[at + i] += (float) ((p < duty ? 1 : -1) * vol * 0.8 * env);
                }
            }
            case "organ" -> { // harmonic sum on a short attack, then sustain
                for (int i = 0; i < length && at + i < out.length; i++) {
                    double t = i / (double) RATE;
                    // A 30 ms attack, falling to 80% by the end. The signum term adds a square
                    // wave an octave below.
                    double env = Math.min(1, t / 0.03) * (1 - 0.2 * i / length);
                    double v = Math.sin(2 * Math.PI * f * t)
                            + 0.5 * Math.sin(2 * Math.PI * f * 2 * t)
                            + 0.3 * Math.sin(2 * Math.PI * f * 4 * t)
                            + 0.15 * Math.signum(Math.sin(2 * Math.PI * f * 0.5 * t));
                    out[at + i] += (float) (v * vol * 0.55 * env);
                }
            }
            default -> note(out, at, length, f, 0.25, vol); // pulse lead
        }
    }

    /** The chord bed: slow-swelling sines, slightly detuned for width. */
    private static void pad(float[] out, int at, int length, double f, double vol) {
        // Two oscillators detuned by ±0.3%. At 220 Hz they sit at 220.66 and 219.34 Hz and beat
        // about 1.3 times a second. The level swells over the first 30% of the length and fades
        // over the last 25%.
        double p1 = 0, p2 = 0;
        for (int i = 0; i < length && at + i < out.length; i++) {
            double t = i / (double) length;
            p1 += f * 1.003 / RATE;
            p2 += f * 0.997 / RATE;
            double s1 = Math.sin(p1 * 2 * Math.PI)
                    + 0.33 * Math.sin(p1 * 4 * Math.PI)
                    + 0.15 * Math.sin(p1 * 6 * Math.PI);
            double s2 = Math.sin(p2 * 2 * Math.PI)
                    + 0.33 * Math.sin(p2 * 4 * Math.PI);
            double env = Math.min(1, t / 0.3) * Math.min(1, (1 - t) / 0.25);
            out[at + i] += (float) ((s1 + s2) * 0.5 * vol * env);
        }
    }

    /** Hand-built eighth-note rhythms (bars of 8, note lengths in eighths). */
    private static final int[][] RHYTHMS = {
        {2, 0, 1, 1, 2, 0, 2, 0},
        {1, 1, 2, 0, 1, 1, 2, 0},
        {3, 0, 0, 1, 2, 0, 1, 1},
        {2, 0, 2, 0, 1, 1, 1, 1},
        {4, 0, 0, 0, 2, 0, 1, 1},
        {1, 0, 1, 1, 0, 1, 2, 0}
    };

    /**
     * Duty 0 renders a triangle, anything else a pulse of that width. There is a 4 ms attack,
     * about 88 samples, and vibrato from 0.15 s onward. The triangle sags linearly to 60%; the
     * pulse decays to zero.
     */
    private static void note(float[] out, int at, int length, double f, double duty, double vol) {
        double phase = 0;
        for (int i = 0; i < length && at + i < out.length; i++) {
            phase += f / RATE;
            double p = phase % 1;
            double t = i / (double) length;
            double vib = i > RATE * 0.15 ? Math.sin((i / (double) RATE) * 2 * Math.PI * 5.5) * 0.003 : 0;
            // Vibrato can be negative, so adding 1 before the modulo keeps the phase in 0..1.
            p = (p + vib + 1) % 1;
            double v = duty == 0 ? (4 * Math.abs(p - 0.5) - 1) : (p < duty ? 1 : -1); // duty 0 = triangle
            double env = Math.min(1, i / (RATE * 0.004)) * (duty == 0 ? (1 - t * 0.4) : Math.pow(1 - t, 0.8));
            out[at + i] += (float) (v * vol * env);
        }
    }

    /**
     * 0.13 s, 2866 samples, of sine gliding from 125 Hz down to 45 Hz, fading linearly to silence.
     */
    private static void kick(float[] out, int at) {
        int n = (int) (0.13 * RATE);
        double phase = 0;
        for (int i = 0; i < n && at + i < out.length; i++) {
            double t = i / (double) n;
            phase += (125 - 80 * t) / RATE;
            out[at + i] += (float) (Math.sin(phase * 2 * Math.PI) * 0.32 * (1 - t));
        }
    }

    /**
     * Seeding with the start position makes each hit sound the same on every compose. Subtracting
     * the smoothed part, scaled by 1 − bright, lowers the low end, and lower bright values remove
     * more of it. Each hit fades linearly over its length.
     */
    private static void hat(float[] out, int at, double seconds, double vol, double bright) {
        int n = (int) (seconds * RATE);
        Random r = new Random(at);
        double y = 0;
        for (int i = 0; i < n && at + i < out.length; i++) {
            double t = i / (double) n;
            double x = r.nextDouble() * 2 - 1;
            y += bright * (x - y);
            out[at + i] += (float) ((x - y * (1 - bright)) * vol * (1 - t));
        }
    }
}
