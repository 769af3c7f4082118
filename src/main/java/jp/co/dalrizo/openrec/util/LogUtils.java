/*
 * Logs a throwable at error level with its stack trace, writing a null message as "null".
 */
package jp.co.dalrizo.openrec.util;

import android.util.Log;

public final class LogUtils {
    public static void LOGE(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
