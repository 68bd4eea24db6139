package net.bravovan.launcher.launch;

/** Coarse-grained progress reporting for the install/launch pipeline (threads!). */
public interface LaunchProgressListener {
    /** A new phase started, e.g. "Downloading 42/310". */
    void onPhase(String phase);

    /** 0.0..1.0 within the current phase. */
    void onProgress(double fraction);

    /** Byte-level counters for the current phase (optional). */
    default void onBytes(long done, long total) {}
}
