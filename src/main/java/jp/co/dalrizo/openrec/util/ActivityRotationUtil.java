/*
 * Stores an activity's display rotation in private shared preferences and reads it back, so code
 * running later, after the display may have turned, can use the rotation saved earlier.
 */
package jp.co.dalrizo.openrec.util;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the display rotation an activity had when a recording was set up.
 */
public final class ActivityRotationUtil {
    private static final String PREFS_NAME = "activity_rotation";
    private static final String KEY_ROTATION = "rotation";

    public static void saveRotationInfo(Activity activity) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_ROTATION, currentRotation(activity)).commit();
    }

    /** The kept rotation, or the current one when none was kept. */
    public static int getRotation(Activity activity) {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_ROTATION, currentRotation(activity));
    }

    private static int currentRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }
}
