/*
 * The pool and its SoundPoolWorker talk both ways. load, play and unload pass sample ids to the
 * worker, and the worker reports back through postRequest, which marks loads ready or drops them
 * and turns play buffers into AudioTrack objects. Sample and track state is changed under this
 * object's lock, so the two sides' changes apply one at a time.
 */
package jp.co.dalrizo.openrec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AudioSample;
import unnamed.SoundPoolRequest;
import unnamed.SoundPoolWorker;

/**
 * Short sounds decoded in memory and played on request. A worker thread loads and queues them;
 * a sample is ready to play once getSample(id).getState() is 2, and a sample that failed to load
 * is dropped (getSample gives null). At most maxStreams played tracks are held; a new play
 * releases the oldest.
 */
public class SoundPool {
    private static final int STATE_READY = 2;

    private final SoundPoolWorker mWorker;
    private final Map<Integer, AudioSample> mSamples = new HashMap<>();
    private final List<AudioTrack> mTracks = new ArrayList<>();
    private final int mMaxStreams;
    /**
     * Ids start at 1 so that load can use 0 to mean failure.
     */
    private int mNextSampleId = 1;

    public SoundPool(int maxStreams) {
        mMaxStreams = maxStreams;
        mWorker = new SoundPoolWorker(this, maxStreams);
    }

    /**
     * Registers the sound at fd's offset and length and has it loaded; returns its sample id, or
     * 0 where the worker's queue is full.
     */
    public synchronized int load(FileDescriptor fd, long offset, long length) {
        int sampleId = mNextSampleId++;
        mSamples.put(sampleId, new AudioSample(sampleId, fd, offset, length));
        if (!mWorker.loadSample(sampleId)) {
            // A refused load removes its entry, but the id is still used up. For example, with 1
            // and 2 loaded, a refused load consumes 3 and returns 0, and the next load gets 4.
            mSamples.remove(sampleId);
            return 0;
        }
        return sampleId;
    }

    public synchronized AudioSample getSample(int sampleId) {
        return mSamples.get(sampleId);
    }

    /** Plays a ready sample; false where there is none or the worker's queue is full. */
    public synchronized boolean play(int sampleId) {
        AudioSample sample = mSamples.get(sampleId);
        // A sample that is still loading, or one dropped after a failed load, cannot be played.
        if (sample == null || sample.getState() != STATE_READY) {
            return false;
        }
        // This only queues the decoded data. The track is made in postRequest when a type 2
        // request with data comes in.
        return mWorker.queueBuffer(sampleId, sample.getData(), sample.getSize());
    }

    /** Drops the sample and its requests still waiting. */
    public synchronized void unload(int sampleId) {
        mWorker.removeSample(sampleId);
        mSamples.remove(sampleId);
    }

    public void release() {
        mWorker.stop();
        synchronized (this) {
            for (AudioTrack track : mTracks) {
                track.release();
            }
            mTracks.clear();
            mSamples.clear();
        }
    }

    /** The worker's results: a load that ended, or a buffer to play. */
    public synchronized void postRequest(SoundPoolRequest request) {
        AudioSample sample = mSamples.get(request.sampleId);
        // Results for samples that were unloaded or dropped are ignored.
        if (sample == null) {
            return;
        }
        if (request.type == 1) {
            // Type 1 ends a load. A size of 0 marks the sample ready, and any other size drops it,
            // so getSample then gives null.
            if (request.size == 0) {
                sample.markReady();
            } else {
                mSamples.remove(request.sampleId);
            }
        } else if (request.type == 2 && request.data != null) {
            // With maxStreams 4 and four tracks held, the oldest one, at index 0, is stopped and
            // released before the fifth is made.
            if (mTracks.size() == mMaxStreams) {
                AudioTrack oldest = mTracks.remove(0);
                oldest.stop();
                oldest.release();
            }
            int channels = sample.getNumChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            // MODE_STATIC takes the whole clip up front, so the buffer is sized to the request and
            // filled before play. One channel plays as mono, and any other count plays as stereo.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sample.getSampleRate(), channels,
                    sample.getFormat(), request.size, AudioTrack.MODE_STATIC);
            track.write(request.data, 0, request.size);
            track.play();
            mTracks.add(track);
        }
    }
}
