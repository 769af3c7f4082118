/*
 * Decodes a compressed audio resource, read from a file descriptor range, into one 16-bit PCM byte
 * array and records its rate, channel count, frame layout and duration. load() opens a
 * MediaExtractor on the stored descriptor, offset and length and checks the audio format. It then
 * hands the extractor to decodeAll(), which runs a MediaCodec decoder to end of stream and joins
 * every output buffer. Only a successful load() publishes the data and derived fields and sets the
 * state to 3, so the getters return field defaults until then.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *
 * Represents a decoded audio sample
 *
 */

public class AudioSample {
    public static final String TAG = AudioSample.class.getSimpleName();

    private int mSize = 0;        // resource size
    private volatile int mRefCount = 0;            // reference count
    private int mSampleID = 0;        // the ID passed in when created
    private int mSampleRate;  // sample rate of decoded resource
    private int mState = 1;
    private int mNumChannels = 2;
    private int mFormat = AudioFormat.ENCODING_PCM_16BIT;
    private FileDescriptor mFd = null;
    private long mOffset = 0;
    private long mLength = 0;
    private String mUrl = null;
    /**
     * Microseconds each dequeue in decodeAll() waits for an input or output buffer; a short wait
     * keeps the loop alternating between feeding input and collecting output.
     */
    private long mDequeueTimeoutUs = 100;
    private byte[] mData = null;            // playback data

    public AudioSample(int sampleID, FileDescriptor fd, long offset, long length) {
        mSampleID = sampleID;
        mFd = fd;
        mOffset = offset;
        mLength = length;
    }

    @Override
    protected void finalize() {
    }


    public final int getSampleID() {
        return mSampleID;
    }

    public final int getNumChannels() { return mNumChannels; }

    public final int getSampleRate() { return mSampleRate; }

    public final int getFormat() { return mFormat; }

    public final int getSize() { return mSize; }

    public final int getState() { return mState; }

    public final byte[] getData() { return mData; }

    private int mFrameCount;
    private int mFrameSize;
    private long mTime;

    public final int getFrameCount() {
        return mFrameCount;
    }

    public final int getFrameSize() {
        return mFrameSize;
    }

    /**
     * Returns 0 on success and -1 in four cases: no audio track, a rate above 48000 Hz, a channel
     * count other than 1 or 2, or a decode with no output. Every failure leaves the fields as they
     * were. The extractor is released on each path.
     */
    public final int load() {

        int result = -1;
        byte[] decodedSamples = null;
        int audioTrack = -1;

        MediaExtractor extractor = openExtractor(mFd, mOffset, mLength);
        int numTracks = extractor.getTrackCount();
        // select every audio track, remembering the last one found
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                extractor.selectTrack(i);
                audioTrack = i;
            }
        }
        if (audioTrack == -1) {
            extractor.release();
            return result;
        }

        // getSampleTrackIndex names the track of the next sample among those selected, so with
        // several audio tracks the format comes from whichever the extractor reads first, not
        // necessarily audioTrack.
        final MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        if (sampleRate > 48000) {
            extractor.release();
            return result;
        }
        if (numChannels <= 0 || numChannels > 2) {
            extractor.release();
            return result;
        }
        decodedSamples = decodeAll(extractor);
        extractor.release();
        if (decodedSamples == null) {
            return result;
        }

        // Save the decoded data
        mData = decodedSamples;
        mSize = decodedSamples.length;
        mSampleRate = sampleRate;
        mNumChannels = numChannels;
        mFormat = AudioFormat.ENCODING_PCM_16BIT;
        // Two bytes per 16-bit sample times the channels; e.g. stereo at 44100 Hz with 176400
        // bytes gives frame size 4, 44100 frames and mTime 1,000,000,000, the duration in
        // nanoseconds.
        mFrameSize = numChannels * 2;
        mFrameCount = mSize / mFrameSize;
        mTime = (long)(((double)mFrameCount/sampleRate)*1000000000.0);
        mState = 3;
        result = 0;
        return result;
    }

    public final void markReady() {
        mState = 2;
    }

    private static MediaExtractor openExtractor(FileDescriptor fd, long offset, long length) {
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(fd, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return extractor;
    }

    /**
     * Uses the decoder the platform creates for the track's MIME type, giving it one extractor
     * sample per free input buffer and appending each output buffer to the result; returns null if
     * no output buffer arrived before end of stream.
     */
    private byte[] decodeAll(MediaExtractor extractor) {

        byte[] decodedSamples = null;

        MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodec codec;
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            // rethrown without wrapping, as load() declares no exceptions
            throw AudioSample.<RuntimeException>sneakyThrow(e);
        }
        codec.configure(format, null, null, 0);
        codec.start();

        ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        // start decode loop
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        final long kTimeOutUs = mDequeueTimeoutUs;
        boolean sawInputEOS = false;
        byte[] previousSamples;

        // Each pass offers at most one input sample and takes at most one output buffer, so input
        // and output advance together until the codec flags end of stream.
        while (true) {
            // handle input
            if (!sawInputEOS) {
                int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
                if (inputBufIndex >= 0) {
                    // fill inputBuffers[inputBufIndex] with valid data
                    ByteBuffer inputBuffer = codecInputBuffers[inputBufIndex];
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    if (sampleSize < 0) {
                        codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    } else {
                        long presentationTimeUs = extractor.getSampleTime();
                        codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                        // Past the last sample, the next read gives -1 and queues the end of stream.
                        extractor.advance();
                    }
                }
            }

            // handle output
            int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, kTimeOutUs);
            byte[] data = null;
            if (outputBufIndex >= 0) {
                ByteBuffer outputBuffer = codecOutputBuffers[outputBufIndex];
                data = new byte[bufferInfo.size];
                outputBuffer.get(data);

                if (decodedSamples == null) {
                    // The first chunk becomes the result; each later chunk grows it into a new
                    // array of both lengths, e.g. 4096 held plus 2048 new bytes gives 6144 bytes
                    // with the new data starting at index 4096.
                    decodedSamples = data.clone();
                } else {
                    previousSamples = decodedSamples;
                    decodedSamples = new byte[previousSamples.length + data.length];
                    System.arraycopy(previousSamples, 0, decodedSamples, 0, previousSamples.length);
                    System.arraycopy(data, 0, decodedSamples, previousSamples.length, data.length);
                }

                outputBuffer.clear();
                // Releasing returns the buffer to the codec for refilling; keeping it would leave
                // the codec short of output buffers.
                codec.releaseOutputBuffer(outputBufIndex, true);
            }
            else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // After this notice the array fetched before the loop no longer matches the codec,
                // so later indices must be looked up in the new one.
                codecOutputBuffers = codec.getOutputBuffers();
            }
            // Stop once the codec has handed out the end of stream, after all its output
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }
        codec.stop();
        codec.release();

        return decodedSamples;
    }

    public String toString() {
        return "Sample [mSize=" + mSize + ", mRefCount=" + mRefCount + ", mSampleID=" + mSampleID
                + ", mSampleRate=" + mSampleRate + ", mState=" + mState + ", mNumChannels="
                + mNumChannels + ", mFormat=" + mFormat + ", mFd=" + mFd + ", mOffset=" + mOffset
                + ", mLength=" + mLength + ", mUrl=" + mUrl + ", mData="
                + mData + ", mFrameCount=" + mFrameCount + ", mFrameSize=" + mFrameSize + ", mTime="
                + mTime + "]";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
