/*
 * Picks camera2 output sizes by area, comparing them with MovieRec2Fragment.CompareSizesByArea.
 */
package jp.co.dalrizo.openrec.recorder;

import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.dalrizo.openrec.ui.MovieRec2Fragment;

/**
 * Size choices for recording through camera2.
 */
public final class PlayingRecordCamera2View {

    /** The size MediaRecorder records in: the smallest the camera offers, as the old API's path takes. */
    public static Size chooseVideoSize(Size[] choices) {
        // An empty choices array makes Collections.min throw NoSuchElementException.
        return Collections.min(Arrays.asList(choices), new MovieRec2Fragment.CompareSizesByArea());
    }

    /**
     * The smallest choice that covers width x height with aspectRatio's proportions, else the
     * first choice.
     */
    public static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            // The aspect test cross-multiplies in long so that it stays exact: for aspect 16 x 9
            // and option 1920 x 1080, 1080 * 16 and 1920 * 9 are both 17280, and with width 1280
            // and height 720 the option qualifies.
            if ((long) option.getHeight() * aspectRatio.getWidth() == (long) option.getWidth() * aspectRatio.getHeight()
                    && option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }
        if (bigEnough.isEmpty()) {
            // When nothing matches, the first choice is returned, whatever its ratio or size.
            return choices[0];
        }
        return Collections.min(bigEnough, new MovieRec2Fragment.CompareSizesByArea());
    }
}
