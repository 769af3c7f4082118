/*
 * An immutable result. A load result uses the three-argument form, which sets data to null and
 * keeps the status in size; a buffer to play also carries its bytes.
 */
package unnamed;

/**
 * A result SoundPoolWorker hands to its SoundPool: a load result (type 1; size 0 loaded, -1
 * failed) or a buffer to play (type 2).
 */
public final class SoundPoolRequest {
    public final int type;
    public final int sampleId;
    public final int size;
    public final byte[] data;

    public SoundPoolRequest(int type, int sampleId, int size, byte[] data) {
        this.type = type;
        this.sampleId = sampleId;
        this.size = size;
        this.data = data;
    }

    public SoundPoolRequest(int type, int sampleId, int size) {
        this(type, sampleId, size, null);
    }
}
