/*
 * Replaces Robolectric's MediaCodec shadow with one whose signalEndOfInputStream actually ends the
 * stream, so an encoder fed through its input surface can reach end of stream and let its muxer
 * finish the file.
 */
package jp.co.dalrizo.openrec;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The device's encoder for the host: fed by its input surface, it ends its stream when told to,
 * which Robolectric's codec leaves undone.
 */
@Implements(MediaCodec.class)
public class ShadowEndingMediaCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected void signalEndOfInputStream() {
        // An empty buffer flagged as end of stream lets the output side see the end; a timeout of
        // -1 waits for a free input buffer with no time limit.
        codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
