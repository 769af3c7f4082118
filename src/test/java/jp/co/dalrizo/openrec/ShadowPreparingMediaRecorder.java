/*
 * Runs Robolectric's own prepare first, then opens and at once closes the output path in "rw"
 * mode, which creates the file when it is absent and leaves an existing file's bytes as they are.
 */
package jp.co.dalrizo.openrec;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The device's recorder for the host: prepare() creates the output file, empty until the
 * recording writes it, or fails with the IOException of a file it can't create, which
 * Robolectric's recorder leaves undone.
 */
@Implements(MediaRecorder.class)
public class ShadowPreparingMediaRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        try {
            new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (IOException e) {
            // prepare() declares no checked exception, so rethrow throws the IOException unchanged
            // by casting it to an unchecked type through generic erasure.
            ShadowPreparingMediaRecorder.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
