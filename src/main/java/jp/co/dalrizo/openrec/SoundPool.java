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
 * is dropped (getSample gives null).
 */
public class SoundPool {
    private static final int STATE_READY = 2;

    private final SoundPoolWorker mWorker;
    private final Map<Integer, AudioSample> mSamples = new HashMap<>();
    private final List<AudioTrack> mTracks = new ArrayList<>();
    private int mNextSampleId = 1;

    public SoundPool(int maxStreams) {
        mWorker = new SoundPoolWorker(this, maxStreams);
    }

    /** Registers the sound at fd's offset and length and has it loaded; returns its sample id. */
    public synchronized int load(FileDescriptor fd, long offset, long length) {
        int sampleId = mNextSampleId++;
        mSamples.put(sampleId, new AudioSample(sampleId, fd, offset, length));
        mWorker.loadSample(sampleId);
        return sampleId;
    }

    public synchronized AudioSample getSample(int sampleId) {
        return mSamples.get(sampleId);
    }

    /** Plays a ready sample; false where there is none. */
    public synchronized boolean play(int sampleId) {
        AudioSample sample = mSamples.get(sampleId);
        if (sample == null || sample.getState() != STATE_READY) {
            return false;
        }
        mWorker.queueBuffer(sampleId, sample.getData(), sample.getSize());
        return true;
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
        if (sample == null) {
            return;
        }
        if (request.type == 1) {
            if (request.size == 0) {
                sample.markReady();
            } else {
                mSamples.remove(request.sampleId);
            }
        } else if (request.type == 2 && request.data != null) {
            int channels = sample.getNumChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sample.getSampleRate(), channels,
                    sample.getFormat(), request.size, AudioTrack.MODE_STATIC);
            track.write(request.data, 0, request.size);
            track.play();
            mTracks.add(track);
        }
    }
}
