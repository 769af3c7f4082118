/*
 * Base class for recording fragments: declares the start, pause, resume, stop and delete steps and
 * the camera-initialisation flag, and supplies helpers for segmented recordings. Segments share
 * one output path from the arguments, each named with "-N" inserted before the dot, where N runs
 * from 0 to the stored record number. joinSegments merges them into the output path, or renames a
 * lone segment, and resets the count; deleteSegments removes segments and output; stopAndRelease
 * ends a MediaRecorder.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Gravity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.MovieParser;

public abstract class RecFragmentBase extends Fragment {
    private static final String TAG = RecFragmentBase.class.getSimpleName();

    /**
     * getFilePath, joinSegments and deleteSegments read these two entries by their literal
     * strings, which must stay equal to these keys.
     */
    protected static final String PARAM_OUTPUT_PATH = "output_path";
    protected static final String PARAM_RECORD_NUMBER = "record_number";
    protected static final String PARAM_GRAVITY = "gravity";
    protected static final int DEFAULT_GRAVITY = Gravity.LEFT | Gravity.TOP;
    protected static final int ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE_MOVIEREC = 24;
    /**
     * Recorder settings used by MovieRecFragment: 22050 Hz sampling, 65536 bit/s audio, 30 frames
     * per second and 512000 bit/s video.
     */
    protected static final int AUDIO_SAMPLING_RATE = 22050;
    protected static final int AUDIO_BIT_RATE = 65536;
    public static final int VIDEO_FRAME_RATE = 30;
    public static final int VIDEO_BIT_RATE = 512000;

    /**
     * 録画開始処理
     * @return 録画開始処理に失敗した場合はfalse、それ以外はtrue
     */
    public abstract boolean startRec();

    /**
     * 録画一時停止処理
     */
    public abstract void pauseRec();

    /**
     * 録画再開処理
     * @return 録画再開処理に失敗した場合はfalse、それ以外はtrue
     */
    public abstract boolean resumeRec();

    /**
     * 録画停止処理
     */
    public abstract void stopRec();

    /**
     * 録画停止処理直前処理
     */
    public abstract boolean stopRecPre();

    /**
     * 録画停止直後の追加処理
     */
    public abstract void stopRecPost();

    /**
     * 録画データの削除処理
     */
    public abstract void deleteRec();

    public abstract void setInitCallback(InitCallback callback);

    /**
     * カメラの初期化に成功したかどうかを設定する
     */
    protected abstract void setInitializedCamera(boolean value);

    public abstract boolean isInitializedCamera();

    /**
     * MovieRecFragment calls initEnd once its camera setup ends, whether the camera opened or not.
     */
    public interface InitCallback {
        public void initEnd();
    }

    /**
     * A dialog already shown under "alert_dialog" is removed in the same transaction, so at most
     * one is shown; the transaction joins the back stack.
     */
    protected void invalidRecordingNotify() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        String text = getString(R.string.edit_video_rec_invalid_start);
        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(text, ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE_MOVIEREC, R.layout.fragment_alert_dialog_singlebutton, true, true);
        newFragment.show(ft, "alert_dialog");
    }

    /**
     * Inserts "-count" before each dot of the file name; for example "/sd/rec.mp4" with count 2
     * gives "/sd/rec-2.mp4", and "a.b.mp4" gives "a-2.b-2.mp4".
     */
    protected static String getFilePath(String path, int count) {
        String outputFilePath;
        // With a slash after the first character only the name is changed, so dots in directory
        // names stay; otherwise the whole string is treated as the name, e.g. "/rec.mp4" becomes
        // "/rec-2.mp4".
        if (path.lastIndexOf("/") > 0) {
            File file = new File(path);
            String parent = file.getParent();
            String name = file.getName();

            outputFilePath = parent + "/" + name.replace(".", "-" + count + ".");
        } else {
            outputFilePath = path.replace(".", "-" + count + ".");
        }

        return outputFilePath;
    }

    /**
     * Drops the "-0" before each dot of the file name only, so "/sd/2016-01/a-0.mp4" becomes
     * "/sd/2016-01/a.mp4". This undoes getFilePath with count 0.
     */
    protected static void renameToOrigin(String path) {
        String inputFilePath = path;

        File inputFile = new File(inputFilePath);
        File outputFile = new File(inputFile.getParentFile(), inputFile.getName().replace("-0.", "."));
        inputFile.renameTo(outputFile);
    }

    /**
     * 録画パスの取得
     */
    protected String getFilePath() {
        // Path of the segment currently being recorded.
        String fileName = getArguments().getString("output_path", "");
        int recordNumber = getArguments().getInt("record_number", 0);
        return getFilePath(fileName, recordNumber);
    }

    /**
     * Joins the recorded segments into the output path.
     */
    protected void joinSegments() {
        Bundle args = getArguments();
        String fileName = getFilePath();
        int recordNumber = args.getInt("record_number", 0);

        // The count is reset before the files are checked, so the next recording starts again at
        // segment 0.
        args.putInt("record_number", 0);
        // The current segment is left out, and its file deleted, when that file was never written:
        // missing, or empty as a recorder's prepare leaves it. A count below 0 means there is no
        // segment and no output is produced.
        File current = new File(fileName);
        // Example: record_number 2 with an empty segment 2 leaves a count of 1, and segments 0 and
        // 1 are concatenated.
        if (current.length() == 0) {
            current.delete();
            --recordNumber;
        }

        if (recordNumber >= 0) {

            fileName = args.getString("output_path", "");

            // A single segment is renamed back to the output path instead of being concatenated.
            if (recordNumber == 0) {
                renameToOrigin(getFilePath(fileName, 0));
            } else {
                List<String> inputFiles = new ArrayList<>();

                // Inclusive bound: a count of n gives n + 1 segments, 0 to n.
                for (int i = 0; i <= recordNumber; ++i) {
                    inputFiles.add(getFilePath(fileName, i));
                }

                MovieParser.concat(inputFiles, fileName);

                // Segments are deleted only after concat returns.
                for (String file : inputFiles) {
                    new File(file).delete();
                }
            }
        }
    }

    /**
     * 分割ファイルと出力ファイルを削除する
     */
    protected void deleteSegments() {
        Bundle args = getArguments();
        String fileName = args.getString("output_path", "");
        int recordNumber = args.getInt("record_number", 0);

        // Deletes segments 0 to record_number inclusive, then the output path; the count is not
        // reset here.
        for (int i = 0; i < recordNumber + 1; i++) {
            File file = new File(getFilePath(fileName, i));
            file.delete();
        }
        File origFile = new File(fileName);
        origFile.delete();
    }

    /**
     * Stops the recorder and releases it.
     */
    protected static void stopAndRelease(MediaRecorder recorder) {
        // The recorder is released afterwards, so callers must not use it again.
        try {
            // stop throws when no valid data was recorded. The recorder is released either way.
            recorder.stop();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        } finally {
            recorder.reset();
            recorder.release();
        }
    }
}
