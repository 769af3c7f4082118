/*
 * Shows the front camera in a small square overlay and records it, with microphone audio, to an
 * MP4 file through MediaRecorder. onCreateView opens the camera, sizes and places the root view,
 * and adds a CameraPreview; on failure it shows the alert dialog, reports to the init callback and
 * returns no view. onPause releases the camera and onResume reopens it, installs a process-wide
 * handler that releases it on a crash, and sets a surface-prepared listener that replays a start
 * deferred while no camera was held. startRecInternal records at the camera's minimum video size
 * and on any failure retries at the high-quality profile size; if the retry also fails the camera
 * is released and CameraException is thrown.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.ui.widget.CameraPreview;

/**
 * フロントカメラのプレビューを表示して録画するFragment
 */
public class MovieRecFragment extends RecFragment {
    private static final String TAG = MovieRecFragment.class.getSimpleName();
    /**
     * Held from onCreateView or onResume until onPause; null means no camera, which makes
     * startRecInternal defer the start instead of recording.
     */
    private Camera mCamera;
    /**
     * Stays null when the camera failed in onCreateView, which makes onResume do nothing.
     */
    private CameraPreview mPreview = null;
    /**
     * Set when a start is requested while no camera is held; the surface-prepared listener
     * installed in onResume replays the start once with mPendingFilePath.
     */
    private boolean mPendingStart = false;
    /**
     * Output path for the deferred start; read only while mPendingStart is set.
     */
    private String mPendingFilePath;
    /**
     * Receives initEnd at the end of onCreateView on both the success and the failure path; only
     * the failure path clears it.
     */
    private InitCallback mInitCallback = null;

    /**
     * Must be set before onCreateView runs for the first initEnd to reach this callback.
     */
    @Override
    public void setInitCallback(InitCallback callback) {
        mInitCallback = callback;
    }

    /** ファクトリメソッド
     * @param gravity FrameLayoutで使用可能なGravityの値
     * @param filePath 動画の保存先パス
     */
    public static MovieRecFragment newInstance(int gravity, String filePath) {
        // Only the gravity is read back in this class, in onCreateView; the output path is stored
        // under the shared key for the base class.
        MovieRecFragment f = new MovieRecFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_GRAVITY, gravity);
        args.putString(PARAM_OUTPUT_PATH, filePath);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used when there are no arguments or no gravity entry, placing the view at the top left.
        int gravity = DEFAULT_GRAVITY;
        Bundle args = getArguments();
        if (args != null) {
            gravity = args.getInt(PARAM_GRAVITY, DEFAULT_GRAVITY);
        }

        // プレビューを表示するためのレイアウトを読み込む
        View rootView = inflater.inflate(R.layout.fragment_rec, container, false);
        FrameLayout wrapperLayout = (FrameLayout) rootView.findViewById(R.id.rec_wrapper_layout);
        // These are the params the container generated for the inflated view because a non-null
        // root was passed to inflate, so the container must be a FrameLayout.
        FrameLayout.LayoutParams params
                = (FrameLayout.LayoutParams) rootView.getLayoutParams();

        // 画面の短辺の1/4の正方形にする
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 1080x1920 portrait screen the short side is the width and the square is 270x270;
        // for 1920x1080 landscape the height is used and the result is the same.
        if (dm.widthPixels <= dm.heightPixels) {
            params.height = dm.widthPixels / 4;
            params.width = dm.widthPixels / 4;
        } else {
            params.height = dm.heightPixels / 4;
            params.width = dm.heightPixels / 4;
        }

        // 指定された位置に配置
        params.gravity = gravity;

        try {
            mCamera = jp.co.dalrizo.openrec.hardware.Camera.getFrontCamera(getActivity());
        } catch (jp.co.dalrizo.openrec.hardware.Camera.CameraException e) {
            e.printStackTrace();
            // The failed call assigned nothing, so this releases only a camera still held in the
            // field from before.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }

            // The order is: mark not initialised, show the alert, report initEnd once and drop the
            // callback; returning null leaves the fragment with no view.
            setInitializedCamera(false);
            invalidRecordingNotify();
            if (mInitCallback != null) {
                mInitCallback.initEnd();
            }
            mInitCallback = null;
            return null;
        }

        setInitializedCamera(true);
        // プレビューのインスタンスを生成
        mPreview = new CameraPreview(getActivity(), mCamera);
        // レイアウトにプレビューを追加
        wrapperLayout.addView(mPreview);

        if (mInitCallback != null) {
            mInitCallback.initEnd();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a preview the camera failed in onCreateView, and there is nothing to show it in.
        if (mPreview == null) {
            return;
        }
        // onPause released and nulled the camera, so after a pause it is reopened and handed to
        // the existing preview.
        if (mCamera == null) {
            try {
                mCamera = Camera.getFrontCamera(getActivity());
                mPreview.setCamera(mCamera);
            } catch (Camera.CameraException e) {
                e.printStackTrace();
                // Returning here skips the crash handler and the listener, so a deferred start is
                // not replayed on this resume.
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                return;
            }
        }
        // The wrapper captures the handler current at its creation and calls it after releasing
        // the camera, so a crash on any thread frees the camera first. Each onResume wraps the
        // then-current handler again.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    private final Thread.UncaughtExceptionHandler
                            sDefaultHandler
                            = Thread.getDefaultUncaughtExceptionHandler();

                    @Override
                    public void uncaughtException(
                            Thread thread, Throwable ex) {
                        if (mCamera != null) {
                            mCamera.release();
                            mCamera = null;
                        }
                        sDefaultHandler.uncaughtException(thread, ex);
                    }
                });
        // Runs when the preview's surface is ready: it refreshes the texture matrix and starts a
        // recording that startRecInternal deferred for lack of a camera.
        mPreview.setOnSurfaceTexturePreparedListener(new CameraPreview.OnSurfaceTexturePreparedListener() {
            @Override
            public void onSurfaceTexturePreparedListener() {
                final Activity activity = getActivity();
                // The fragment may have lost its preview or activity before the surface became
                // ready.
                if (mPreview == null || activity == null) {
                    return;
                }
                mPreview.updateTextureMatrix();
                try {
                    if (mPendingStart) {
                        // Replayed once; a later prepared surface starts nothing again.
                        mPendingStart = false;
                        startRecInternal(mPendingFilePath);
                    }
                } catch (Camera.CameraException e) {
                    // The override declares no checked exception, so a start failure is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Releasing here lets other code open the camera while this fragment is paused; onResume
        // reopens it.
        super.onPause();

        // Activity.onPause() 呼び出しでカメラを開放
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void startRecInternal(String outputPath) throws Camera.CameraException {
        if (mCamera == null) {
            // カメラの準備ができていない場合は録画開始を保留する
            mPendingStart = true;
            // A later deferred request overwrites the stored path, so only the last one is
            // replayed.
            mPendingFilePath = outputPath;
            return;
        }

        try {
            // Unlocking lets MediaRecorder take over the camera passed to setCamera; the retry
            // path does not unlock again and relies on this call.
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            // カメラを設定
            mRecorder.setCamera(mCamera.getCamera());
            // マイクからの音声の入力可
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // MediaRecorder needs the sources set before setOutputFormat, and the encoders, output
            // file, frame rate and video size after it, all before prepare.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // オーディオ設定
            mRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
            mRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // .mp4
            // .mp4の場合H264, AAC推奨
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 出力ファイル名
            mRecorder.setOutputFile(outputPath);
            mRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            mRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            // カメラの向きに合わせて録画ファイルを回転させる
            int orientation = (360 - mCamera.getOrientation()) % 360;
            mRecorder.setOrientationHint(orientation);
            // 録画可能な最低サイズでの録画
            final android.hardware.Camera.Size size = mCamera.getMinimumVideoRecSize();
            mRecorder.setVideoSize(size.width, size.height);
            // 準備
            mRecorder.prepare();
            // 録画開始
            mRecorder.start();
        } catch (Exception e) {
            // stop can throw when recording never started; reset and release run regardless, and
            // the field is cleared before the retry creates a new recorder.
            if (mRecorder != null) {
                try {
                    mRecorder.stop();
                } catch (RuntimeException e2) {
                    e2.printStackTrace();
                } finally {
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }
            }

            // The retry uses the same camera and path; its CameraException propagates to this
            // method's caller.
            startRecInternalRetry(outputPath);
        }
    }

    /**
     * Repeats the setup of startRecInternal with this camera's CamcorderProfile QUALITY_HIGH frame
     * size instead of the minimum size. On failure it releases both recorder and camera, so the
     * next startRecInternal is deferred until a camera is opened again.
     */
    protected void startRecInternalRetry(String outputPath) throws Camera.CameraException {
        try {
            mRecorder = new MediaRecorder();
            // カメラを設定
            mRecorder.setCamera(mCamera.getCamera());
            // マイクからの音声の入力可
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // オーディオ設定
            mRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
            mRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // .mp4
            // .mp4の場合H264, AAC推奨
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 出力ファイル名
            mRecorder.setOutputFile(outputPath);
            mRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            mRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            // カメラの向きに合わせて録画ファイルを回転させる
            int orientation = (360 - mCamera.getOrientation()) % 360;
            mRecorder.setOrientationHint(orientation);
            // CamcorderProfile(QUALITY_HIGH)のサイズでの録画
            CamcorderProfile profile = CamcorderProfile.get(mCamera.getCameraIndex(), CamcorderProfile.QUALITY_HIGH);
            mRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            // 準備
            mRecorder.prepare();
            // 録画開始
            mRecorder.start();
        } catch (Exception e) {
            if (mRecorder != null) {
                try {
                    mRecorder.stop();
                } catch (RuntimeException e2) {
                    e2.printStackTrace();
                } finally {
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }
            }
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            // String.valueOf turns a null message into the text "null" before logging.
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw new Camera.CameraException(e);
        }
    }
}
