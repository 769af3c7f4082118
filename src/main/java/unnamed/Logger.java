/*
 * Writes debug and warning messages to the Android log under the single tag "openrec".
 */
package unnamed;

import android.util.Log;

public final class Logger {
    private static final String TAG = "openrec";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
