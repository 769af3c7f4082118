/*
 * Wraps an H.264 (video/avc) MediaCodec encoder fed through an input Surface and writes its output
 * into an Mp4Muxer. The constructor configures and starts the encoder from RecordingSettings and
 * tells the muxer how many tracks to expect, two when audio is enabled. drainEncoder() is called
 * repeatedly while recording to move encoded buffers into the muxer, and once with endOfStream
 * true to finish. The recording flag doubles as a guard, so a call made during a drain returns at
 * once.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.StatFs;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.dalrizo.openrec.Openrec;

public final class VideoEncoder
{
    public VideoEncoder(int width, int height, File outputFile) throws IOException {
        this.outputFile = outputFile;

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger("bitrate", RecordingSettings.bitRate);
        format.setInteger("frame-rate", RecordingSettings.frameRate);
        format.setInteger("i-frame-interval", RecordingSettings.iFrameInterval);

        Logger.debug("format: " + format);

        encoder = MediaCodec.createEncoderByType("video/avc");
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();

        muxer = new Mp4Muxer(outputFile.toString());
        if(RecordingSettings.audioEnabled) {
            muxer.expectedTrackCount = 2;
        }else{
            muxer.expectedTrackCount = 1;
        }
        // No muxer track exists yet; the index is set when the encoder reports its output format
        // in drainEncoder().
        trackIndex = -1;
    }

    // Fields
    public Mp4Muxer muxer;
    public MediaCodec encoder;
    public Surface inputSurface;
    public boolean recording = true;
    private int trackIndex;

    private File outputFile = null;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public final void drainEncoder(boolean endOfStream) {

        if(!recording) return;
        recording = false;

        final int TIMEOUT_USEC = 10000;

        Logger.debug("drainEncoder(" + endOfStream + ")");

        if(endOfStream) {
            Logger.debug("sending EOS to encoder");
            encoder.signalEndOfInputStream();
        }else{

            // On ordinary drains, stops recording once the output file reaches 0x40000000 bytes (1
            // GiB) or free external space, less four blocks, is at most 0x6400000 bytes (100 MiB);
            // e.g. 4096-byte blocks with 25604 available gives exactly 104857600 and triggers the
            // stop.
            long outputFileSize = outputFile.length();
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = stat.getBlockSize();
            long availableroom = (stat.getAvailableBlocks() - 4) * blockSize;

            if(outputFileSize >= 0x40000000L || availableroom <= 0x6400000L) {
                Openrec.stopRecording();
            }
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

        while(true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            // With no output ready, a normal drain returns so recording continues, while an
            // end-of-stream drain keeps polling until the final buffer arrives.
            if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {

                if(!endOfStream) {
                    break;
                }

                Logger.debug("no output available, spinning to await EOS");

            } else if(encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                encoderOutputBuffers = encoder.getOutputBuffers();

            } else if(encoderStatus ==  MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                MediaFormat newFormat = encoder.getOutputFormat();
                Logger.debug("encoder output format changed: " + newFormat);
                // The encoder reports its format before any data, which is when the track can be
                // added; the muxer starts only once allTracksAdded confirms every expected track.
                trackIndex = muxer.addTrack(newFormat);
                muxer.trackAdded();

                if(!muxer.allTracksAdded()) {
                    muxer.awaitTracks();
                }else{
                    muxer.start();
                }

            } else if(encoderStatus < 0) {

                Logger.warn("unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);

            } else {

                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                if(encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                // A codec-config buffer's data is already carried by the output format, so the
                // size is zeroed to skip writing while the buffer is still released.
                if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Logger.debug("ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }
                // The buffer is narrowed to its valid bytes, e.g. offset 0 and size 5000 give
                // position 0 and limit 5000, before being written under trackIndex.
                if(bufferInfo.size != 0) {

                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    Logger.debug("mBufferInfo.offset : " + bufferInfo.offset + " , mBufferInfo.size : " + bufferInfo.size + " , " + bufferInfo.presentationTimeUs);
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    Logger.debug("sent " + bufferInfo.size + " bytes to muxer, ts=" + bufferInfo.presentationTimeUs);
                }

                encoder.releaseOutputBuffer(encoderStatus, false);

                // Both expected and unexpected end of stream end the loop; checking after the
                // release still returns the final buffer to the codec.
                if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if(!endOfStream) {
                        Logger.warn("reached end of stream unexpectedly");
                    } else {
                        Logger.debug("end of stream reached");
                    }
                    break;
                }

            }
        }

        recording = true;
    }//drainEncoder

}
