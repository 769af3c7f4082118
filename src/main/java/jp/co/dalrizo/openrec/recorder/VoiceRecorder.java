/*
 * Captures mono 16-bit microphone PCM at 44.1 kHz, encodes it to AAC-LC at 64 kbps and writes it
 * into a shared Mp4Muxer from a worker thread. Callers must run prepare, then start with the
 * muxer, then stop; prepare sets RecordingSettings.audioEnabled and stop clears it. Once started,
 * the worker owns the microphone, the codec and the muxer, and when it finishes it releases the
 * first two and stops the muxer.
 */
package jp.co.dalrizo.openrec.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.dalrizo.openrec.util.LogUtils;
import unnamed.Mp4Muxer;
import unnamed.RecordingSettings;

/**
 * Records the player's voice: the microphone into an AAC encoder, on its own thread, into the
 * recording's muxer as its second track.
 */
public class VoiceRecorder implements Runnable {
    private static final String TAG = VoiceRecorder.class.getSimpleName();
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /**
     * The wait for a codec buffer, in microseconds: 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;

    private AudioRecord mAudioRecord;
    private MediaCodec mCodec;
    private Mp4Muxer mMuxer;
    private Thread mThread;
    /**
     * Written by start and stop on the caller's thread and read by the worker, which is why it is
     * volatile.
     */
    private volatile boolean mRecording = false;

    /** Sets up the microphone and the encoder; the muxer made after this waits for the audio track. */
    public void prepare() throws IOException {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        RecordingSettings.audioEnabled = true;
    }

    public void start(Mp4Muxer muxer) {
        mMuxer = muxer;
        mCodec.start();
        mAudioRecord.startRecording();
        mRecording = true;
        // The codec and microphone are started before the thread, so its first dequeue finds them
        // running.
        mThread = new Thread(this, "VoiceRecorder");
        mThread.start();
    }

    /** Ends the audio stream and waits until it is written. */
    public void stop() {
        mRecording = false;
        if (mThread != null) {
            try {
                // Waits until the worker has queued end of stream, drained the codec and stopped
                // the muxer.
                mThread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that the caller still sees it.
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        RecordingSettings.audioEnabled = false;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 2048 bytes hold 1024 mono 16-bit samples, about 23 ms at 44100 Hz.
        byte[] pcm = new byte[2048];
        int trackIndex = -1;
        boolean inputEnded = false;
        try {
            while (true) {
                if (!inputEnded) {
                    int index = mCodec.dequeueInputBuffer(TIMEOUT_USEC);
                    if (index >= 0) {
                        // A stop is noticed only when an input buffer is free; that buffer then
                        // carries the end-of-stream flag with no data.
                        inputEnded = !mRecording;
                        ByteBuffer input = mCodec.getInputBuffer(index);
                        input.clear();
                        // The codec's input buffer may be smaller than pcm.
                        int read = inputEnded ? 0 : Math.max(mAudioRecord.read(pcm, 0, Math.min(pcm.length, input.remaining())), 0);
                        input.put(pcm, 0, read);
                        // A negative read result is queued as 0 bytes; queueInputBuffer takes its
                        // timestamp in microseconds.
                        mCodec.queueInputBuffer(index, 0, read, RecordingSettings.toPresentationTime(System.nanoTime()) / 1000,
                                inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int status = mCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                // The codec reports its format before any encoded data, and the track is added
                // then; the last track to be added starts the muxer, and otherwise this thread
                // calls awaitTracks before it writes anything.
                if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    trackIndex = mMuxer.addTrack(mCodec.getOutputFormat());
                    mMuxer.trackAdded();
                    if (mMuxer.allTracksAdded()) {
                        mMuxer.start();
                    } else {
                        mMuxer.awaitTracks();
                    }
                } else if (status >= 0) {
                    // Codec config data is skipped because the output format added as the track
                    // already carries it; empty buffers, such as the final one, are not written.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size != 0) {
                        ByteBuffer encoded = mCodec.getOutputBuffer(status);
                        encoded.position(info.offset);
                        encoded.limit(info.offset + info.size);
                        mMuxer.writeSampleData(trackIndex, encoded, info);
                    }
                    mCodec.releaseOutputBuffer(status, false);
                    // Apart from a RuntimeException, only the end-of-stream buffer ends the loop,
                    // and it is released first.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            LogUtils.LOGE(TAG, e);
        } finally {
            // Runs whether the loop ended normally or by a RuntimeException, so the microphone and
            // codec are released and the muxer is stopped in both cases.
            mAudioRecord.stop();
            mAudioRecord.release();
            mCodec.stop();
            mCodec.release();
            mMuxer.stop();
        }
    }
}
