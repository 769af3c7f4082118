/*
 * Runs a play recording through a PlayerRecorderBase held by a fragment that removes itself when
 * recording ends. Static startRec, on the UI thread, adds this fragment under a fixed tag only
 * when none is present, after saving the recording type and resetting the edit model; onCreateView
 * then reads the arguments, picks the native or normal recorder and starts it. stopRec stops the
 * recorder and removes the fragment, and onPause triggers that stop. When the recorder reports an
 * invalid recording with restartIcon set, the listener stops with isEnableRecord false and starts
 * again in play-only mode with the same layout arguments.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.recorder.PlayerRecorderBase;
import jp.co.dalrizo.openrec.recorder.PlayingRecorderNative;
import jp.co.dalrizo.openrec.recorder.PlayingRecorderNormal;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;

/**
 * プレイ動画実機録画用のFragment.
 */
public class PlayingRecFragment extends Fragment {

    /**
     * Identifies the single instance in the activity's FragmentManager; startRec adds a fragment
     * only when none is found under it.
     */
    public static final String TAG_FRAGMENT_PLAYING_REC = "playing_rec";

    public static final String ARG_RECORDING_MODE = "recording_mode";
    public static final String ARG_CAMERA_VIEW_POSITION = "camera_view_position";
    public static final String ARG_NEED_RECORD_STATUS = "need_record_status";
    public static final String ARG_STATUS_VIEW_POSITION = "status_view_position";
    public static final String ARG_IS_NATIVE = "is_native";

    public static final int RECORDING_UNKNOWN = -1;

    /**
     * Any value other than the two below is treated as play-only, both by startRec when saving the
     * type and by getRecordingMode.
     */
    public static final int RECORDING_PLAY_ONLY = 0;
    public static final int RECORDING_PLAY_AND_FACECAM = 1;
    public static final int RECORDING_PLAY_AND_VOICE = 2;

    public static final int ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE = 23;

    /**
     * Created in onCreateView and null before it, which is why stopRec checks it.
     */
    private PlayerRecorderBase mPlayingRecorder = null;

    private PlayerRecorderBase.PlayerRecorderListener mPlayerRecorderListener = new PlayerRecorderBase.PlayerRecorderListener() {
        @Override
        public void invalidRecordingNotify(boolean restartIcon) {
            // 録画処理リトライのため、録画開始に必要な引数を準備
            Bundle args = getArguments();
            // The layout arguments are read before stopRec removes this fragment, then a new
            // play-only recording starts with them, so a face-cam or voice mode is not kept on
            // restart. The new thread only calls startRec, which posts its work to the UI thread.
            if (restartIcon) {
                final int cameraViewPosition = args.getInt(ARG_CAMERA_VIEW_POSITION);
                final boolean needRecordStatus = args.getBoolean(ARG_NEED_RECORD_STATUS);
                final int statusViewPosition = args.getInt(ARG_STATUS_VIEW_POSITION);
                final boolean isNative = args.getBoolean(ARG_IS_NATIVE);

                final Activity activity = getActivity();
                stopRec(activity, false);

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        startRec(activity, RECORDING_PLAY_ONLY, cameraViewPosition, needRecordStatus, statusViewPosition, isNative);
                    }
                };
                thread.start();
            }
        }

        // Nothing is done when the recorder finishes initialising.
        @Override
        public void initEnd() {

        }
    };

    public static void clearRecordingType(Context c) {
        RecDialogFragment.clearRecordingType(c);
    }

    /**
     * Saves a newly constructed model and deletes the recording files; startRec calls this before
     * adding each new fragment.
     */
    private static void initMovieEditModel(Context context) {
        MovieEditModel movieEditModel = new MovieEditModel();
        movieEditModel.save(context);
        MovieEditModel.deleteRecFiles(context);
    }

    /**
     * Rotation info is saved before the dialog is shown, as startRec does before recording.
     */
    public static void showPlayingRecView(Activity activity, DialogInterface.OnDismissListener listener) {
        ActivityRotationUtil.saveRotationInfo(activity);
        RecDialogFragment.show(activity, listener);
    }

    /**
     * PlayingRecの開始処理
     *
     * @param activity PlayingRecFragmentを保持するActivity
     * @param recMode 録画モード
     * @param cameraViewPosition カメラViewの配置座標
     * @param needRecordStatus 録画ステータス表示の要否
     * @param statusViewPosition statusViewの配置座標
     * @param isNative PlayingRecorderNativeを使うかどうか
     */
    public static void startRec(final Activity activity, final int recMode, final int cameraViewPosition, final boolean needRecordStatus, final int statusViewPosition, final boolean isNative) {
        // Saved on the calling thread, before the fragment work is posted.
        ActivityRotationUtil.saveRotationInfo(activity);

        // Fragment transactions run on the UI thread, so callers may use any thread, as the
        // restart thread in the listener does.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Fragment recFragment = activity.getFragmentManager().findFragmentByTag(TAG_FRAGMENT_PLAYING_REC);
                // When a fragment already exists the call does nothing, so its mode and arguments
                // are not replaced.
                if (recFragment == null) {
                    // Fragment作成
                    switch (recMode) {
                        case RECORDING_PLAY_AND_FACECAM:
                            MovieEditModel.setPlayingRecType(activity, RECORDING_PLAY_AND_FACECAM);

                            break;
                        case RECORDING_PLAY_AND_VOICE:
                            MovieEditModel.setPlayingRecType(activity, RECORDING_PLAY_AND_VOICE);

                            break;
                        default:
                            MovieEditModel.setPlayingRecType(activity, RECORDING_PLAY_ONLY);

                            break;
                    }

                    Bundle args = new Bundle();
                    args.putInt(ARG_RECORDING_MODE, recMode);
                    args.putInt(ARG_CAMERA_VIEW_POSITION, cameraViewPosition);
                    args.putBoolean(ARG_NEED_RECORD_STATUS, needRecordStatus);
                    args.putInt(ARG_STATUS_VIEW_POSITION, statusViewPosition);
                    args.putBoolean(ARG_IS_NATIVE, isNative);

                    // Runs before the commit, so the reset is done before onCreateView starts the
                    // recorder.
                    PlayingRecFragment.initMovieEditModel(activity);

                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    PlayingRecFragment newRecFragment = new PlayingRecFragment();
                    newRecFragment.setArguments(args);
                    // Added with no container, so the view from onCreateView is not placed in any
                    // layout.
                    ft.add(newRecFragment, TAG_FRAGMENT_PLAYING_REC);

                    // async処理
                    ft.commit();
                }
            }
        });
    }

    @Deprecated
    public static void startRec(final Activity activity, final boolean needFaceCamera, final int cameraViewPosition, final boolean needRecordStatus, final int statusViewPosition) {
        // true maps to face-cam and false to play-only; this form always uses the normal recorder.
        startRec(activity, needFaceCamera ? RECORDING_PLAY_AND_FACECAM : RECORDING_PLAY_ONLY, cameraViewPosition, needRecordStatus, statusViewPosition, false);
    }

    /**
     * PlayingRecの停止処理
     * @param activity PlayingRecFragmentを保持するActivity
     */
    public static void stopRec(final Activity activity) {
        // Posted to the UI thread; nothing happens when no PlayingRecFragment is under the tag.
        // Passes isEnableRecord true, unlike the listener and dialog paths, which pass false.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Fragment fragment = activity.getFragmentManager().findFragmentByTag(TAG_FRAGMENT_PLAYING_REC);
                if (fragment instanceof PlayingRecFragment) {
                    ((PlayingRecFragment)fragment).stopRec(activity, true);
                }
            }
        });
    }

    /**
     * isEnableRecord goes to the recorder unchanged; the fragment is removed even when no recorder
     * was created.
     */
    public void stopRec(Activity activity, boolean isEnableRecord) {
        if (mPlayingRecorder != null) {
            mPlayingRecorder.stopRec(activity, isEnableRecord);
        }

        // 一連の処理が完了したらfragment自体も削除
        // alertなどフラグメントの完了処理が走るイベントの場合はcommitAllowingStateLoss
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are set by startRec; the layout values are handed to the recorder as they are.
        Bundle args = getArguments();

        int recordingMode = getRecordingMode(args);
        int cameraViewPosition = args.getInt(ARG_CAMERA_VIEW_POSITION);
        boolean needRecordStatus = args.getBoolean(ARG_NEED_RECORD_STATUS);
        int statusViewPosition = args.getInt(ARG_STATUS_VIEW_POSITION);
        boolean isNative = args.getBoolean(ARG_IS_NATIVE);

        final Activity activity = getActivity();
        
        if (isNative) {
            mPlayingRecorder = new PlayingRecorderNative(activity);
        } else {
            mPlayingRecorder = new PlayingRecorderNormal(activity);
        }

        // Recording starts as soon as the view is created, and this fragment's listener receives
        // the recorder's callbacks.
        mPlayingRecorder.startRec(activity, recordingMode, cameraViewPosition, needRecordStatus, statusViewPosition, mPlayerRecorderListener);

        // 透明のviewを返す
        View view = new View(getActivity());
        view.setBackgroundResource(android.R.color.transparent);
        return view;
    }

    /**
     * Maps the stored mode to one of the three known values, play-only for anything else, e.g.
     * RECORDING_UNKNOWN (-1).
     */
    private int getRecordingMode(Bundle args) {
        int recordingMode;
        int argRecMode = args.getInt(ARG_RECORDING_MODE);
        switch (argRecMode) {
            case RECORDING_PLAY_AND_FACECAM:
                recordingMode = RECORDING_PLAY_AND_FACECAM;
                break;
            case RECORDING_PLAY_AND_VOICE:
                recordingMode = RECORDING_PLAY_AND_VOICE;
                break;
            default:
                recordingMode = RECORDING_PLAY_ONLY;
                break;
        }
        return recordingMode;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen ends the recording through the static path, which posts the stop and
        // passes isEnableRecord true.
        stopRec(getActivity());
    }

    /**
     * 録画Fileの生成に失敗した時にユーザに通知するダイアログを表示
     */
    private void invalidRecordingNotifyDialog() {
        // Any dialog already shown under "alert_dialog" is removed in the same transaction, and
        // the transaction is added to the back stack.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        String text = getString(R.string.edit_video_rec_invalid_start);
        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(text, ALERT_DIALOG_TYPE_CANT_SAVED_INVALID_FILE, R.layout.fragment_alert_dialog_singlebutton, true, true);
        // Either button stops the recording with isEnableRecord false and removes this fragment.
        newFragment.setListener(new AlertDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveClick(int alertDialogType) {
                stopRec(getActivity(), false);
            }

            @Override
            public void onNegativeClick(int alertDialogType) {
                stopRec(getActivity(), false);
            }
        });
        newFragment.show(ft, "alert_dialog");
    }
}
