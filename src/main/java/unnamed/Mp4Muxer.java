/*
 * Lets encoder threads share one MediaMuxer. Each side adds its format with addTrack and counts
 * itself with trackAdded, and the side that then sees allTracksAdded calls start. start wakes
 * every side blocked in awaitTracks, so samples are written only once the muxer runs. All methods
 * lock the same monitor, so the counters and mStarted change together.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An MP4 muxer shared by the video and the audio encoder: it starts once every expected track
 * is added, and stops once every track's side has ended.
 */
public class Mp4Muxer {
    /**
     * Both allTracksAdded and stop compare against this, so it must be set before the first track
     * is counted and must not change afterwards.
     */
    public int expectedTrackCount = 1;

    private final MediaMuxer mMuxer;
    private int mTracksAdded = 0;
    private int mTracksEnded = 0;
    private boolean mStarted = false;

    public Mp4Muxer(String path) throws IOException {
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Returns the muxer's index for the track, which that side later passes to writeSampleData;
     * counting the track is left to trackAdded.
     */
    public synchronized int addTrack(MediaFormat format) {
        return mMuxer.addTrack(format);
    }

    public synchronized void trackAdded() {
        mTracksAdded++;
    }

    public synchronized boolean allTracksAdded() {
        return mTracksAdded >= expectedTrackCount;
    }

    /** Blocks until the last track's side starts the muxer. */
    public synchronized void awaitTracks() {
        // A loop, not a single wait, survives spurious wakeups. An interrupt sets the flag again
        // and returns while mStarted may still be false.
        while (!mStarted) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void start() {
        mMuxer.start();
        // mStarted is set only after the muxer has started, so a woken waiter never finds it
        // unstarted.
        mStarted = true;
        notifyAll();
    }

    public synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        mMuxer.writeSampleData(trackIndex, data, info);
    }

    /** A track's side has ended; the last one stops the muxer, finishing the file, and releases it. */
    public synchronized void stop() {
        // With expectedTrackCount 2, the first stop raises the count to 1 and returns; the second
        // raises it to 2 and finishes the file.
        if (++mTracksEnded < expectedTrackCount) {
            return;
        }
        try {
            // MediaMuxer.stop throws if the muxer never started, so in that case only release
            // runs.
            if (mStarted) {
                mMuxer.stop();
            }
        } finally {
            mMuxer.release();
        }
    }
}
