/*
 * An immutable message. A queued buffer carries its bytes and the count of them to use. The
 * two-argument form leaves size 0 and data null, which is all a load or a stop needs.
 */
package unnamed;

/**
 * A message on SoundPoolWorker's queue: 1 load, 2 queue a buffer, -2 stop.
 */
public final class SoundPoolMessage {
    public final int type;
    public final int sampleId;
    public final int size;
    public final byte[] data;

    public SoundPoolMessage(int type, int sampleId) {
        this(type, sampleId, 0, null);
    }

    public SoundPoolMessage(int type, int sampleId, int size, byte[] data) {
        this.type = type;
        this.sampleId = sampleId;
        this.size = size;
        this.data = data;
    }
}
