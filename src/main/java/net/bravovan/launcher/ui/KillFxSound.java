package net.bravovan.launcher.ui;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import net.bravovan.launcher.data.KillFxCatalog;

/**
 * Plays a kill-effect sound at the kill-effect volume setting.
 * <p>
 * Only one clip plays at a time, so selecting effects in quick succession
 * cuts the previous preview instead of stacking.
 */
final class KillFxSound {

    private static Clip playing;
    /** Bumped per play request so stale loads discard themselves. */
    private static int generation;

    private KillFxSound() {}

    /** Stops the currently playing preview, if any. Safe to call anytime. */
    static synchronized void stop() {
        // Bumping the counter also cancels a clip that is still loading on a background thread,
        // not only the one that is already playing.
        generation++;
        if (playing != null) {
            playing.close();
            playing = null;
        }
    }

    /**
     * Plays the bundled sound under {@code id} if present, at the stored
     * volume. Missing resources are silently skipped. Loading and opening
     * run on a background thread.
     */
    static void play(String id) {
        // The volume is read on the calling thread when playback is requested, so a setting
        // changed while the clip loads does not apply to this clip.
        float volume = KillFxCatalog.volume();
        int mine;
        synchronized (KillFxSound.class) {
            // Each request takes a new generation under the class lock. A later play() or stop()
            // bumps the counter, and any load still pending then sees a mismatch at the check
            // below and discards its clip.
            mine = ++generation;
        }
        Thread t = new Thread(() -> {
            try (InputStream in = KillFxSound.class.getResourceAsStream(
                    "/net/bravovan/launcher/killfx/" + id + ".wav")) {
                if (in == null) return;
                AudioInputStream stream = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
                Clip clip = AudioSystem.getClip();
                clip.open(stream);
                if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                    // Linear volume -> dB with an 80% ceiling, clamped to the control's range.
                    float db = volume <= 0.001f ? gain.getMinimum()
                            : (float) (20.0 * Math.log10(volume * 0.8));
                    // For example, volume 1.0 gives 20·log10(0.8), about -1.94 dB, and volume 0.5
                    // gives 20·log10(0.4), about -7.96 dB. The clamp keeps the result within the
                    // control's limits.
                    gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
                }
                synchronized (KillFxSound.class) {
                    // Superseded while loading → drop this clip instead of playing it.
                    if (mine != generation) {
                        clip.close();
                        return;
                    }
                    if (playing != null) playing.close();
                    playing = clip;
                }
                // Releases the line once playback ends, so clips that finish on their own do not
                // hold onto the audio device.
                clip.addLineListener(e -> {
                    if (e.getType() == LineEvent.Type.STOP) clip.close();
                });
                clip.start();
            } catch (Exception ignored) {
                // Unsupported codec, no audio device, bad file: play nothing.
            }
        }, "kill-effect-sound");
        // A daemon thread, so an unfinished load never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}
