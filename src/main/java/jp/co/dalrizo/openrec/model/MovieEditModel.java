/*
 * Stores the chosen recording type and the current recording's file name in a private
 * SharedPreferences file, and builds the recording's path under the app's external files folder. A
 * new instance makes a timestamped file name, which becomes current only once save is called.
 * getRecFile reads back whatever name was saved last.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import jp.co.dalrizo.openrec.ui.PlayingRecFragment;

/**
 * The play recording's state, kept in the app's preferences: the recording type the player
 * chose, and the file the recording is written to, in the app's recording folder.
 */
public class MovieEditModel {
    private static final String PREFS_NAME = "movie_edit";
    private static final String KEY_PLAYING_REC_TYPE = "playing_rec_type";
    private static final String KEY_REC_FILE_NAME = "rec_file_name";
    private static final String REC_DIR = "openrec";

    /** A new recording gets a file of its own. */
    private final String mRecFileName = "play_" + System.currentTimeMillis() + ".mp4";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void save(Context context) {
        // commit writes synchronously, so a getRecFile call made right after sees the new name.
        prefs(context).edit().putString(KEY_REC_FILE_NAME, mRecFileName).commit();
    }

    /** The folder the recordings are written to. */
    private static File getRecDir(Context context) {
        return new File(context.getExternalFilesDir(null), REC_DIR);
    }

    /** The file the current recording is written to. */
    public static File getRecFile(Context context) {
        // Falls back to play.mp4 when save has never run.
        return new File(getRecDir(context), prefs(context).getString(KEY_REC_FILE_NAME, "play.mp4"));
    }

    /** Deletes the recorded files. */
    public static void deleteRecFiles(Context context) {
        // listFiles returns null when the folder does not exist yet, and nothing is deleted then;
        // only the folder's direct entries are removed.
        File[] files = getRecDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void setPlayingRecType(Context context, int type) {
        prefs(context).edit().putInt(KEY_PLAYING_REC_TYPE, type).commit();
    }

    /** The chosen recording type; RECORDING_UNKNOWN where none is chosen. */
    public static int getPlayingRecType(Context context) {
        return prefs(context).getInt(KEY_PLAYING_REC_TYPE, PlayingRecFragment.RECORDING_UNKNOWN);
    }
}
