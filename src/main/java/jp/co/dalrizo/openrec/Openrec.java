/*
 * recordingStarted keeps the recording activity in a volatile static. stopRecording takes it out
 * and passes it to PlayingRecFragment.stopRec.
 */
package jp.co.dalrizo.openrec;

import android.app.Activity;

import jp.co.dalrizo.openrec.ui.PlayingRecFragment;

/**
 * The running play recording, which the encoder can end.
 */
public final class Openrec {
    private static volatile Activity sRecordingActivity;

    /** A play recording runs in this activity. */
    public static void recordingStarted(Activity activity) {
        sRecordingActivity = activity;
    }

    /** Ends the running play recording, keeping its file, as PlayingRecFragment.stopRec(activity) does; from any thread. */
    public static void stopRecording() {
        Activity activity = sRecordingActivity;
        // Cleared before stopRec is called, so a later call finds null and does nothing.
        sRecordingActivity = null;
        if (activity != null) {
            PlayingRecFragment.stopRec(activity);
        }
    }
}
