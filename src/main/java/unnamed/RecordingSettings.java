/*
 * Holds the encoder settings and the recording's time origin as static values for the whole
 * process; start moves the origin so that presentation times count from zero.
 */
package unnamed;

/**
 * Settings of the play recording.
 */
public final class RecordingSettings {
    public static int bitRate = 2000000;
    public static int frameRate = 30;
    /** Seconds between key frames. */
    public static int iFrameInterval = 1;
    /** On while the voice recorder records, so the muxer waits for its audio track too. */
    public static volatile boolean audioEnabled = false;

    /**
     * Volatile, so an encoder thread sees the origin that start wrote on another thread. If start
     * runs at 5_000_000_000 ns, a frame at 5_033_000_000 ns gets 33_000_000 ns.
     */
    private static volatile long startNanoTime = System.nanoTime();

    /** Marks the recording's start, time 0 of its presentation times. */
    public static void start() {
        startNanoTime = System.nanoTime();
    }

    /** The encoder's presentation time, in nanoseconds from the recording's start. */
    public static long toPresentationTime(long nanoTime) {
        return nanoTime - startNanoTime;
    }
}
