/*
 * Records front-camera video with the camera2 API, showing it in a small square TextureView placed
 * by the "gravity" argument. onResume starts a background HandlerThread and opens the camera once
 * the texture exists. openCamera takes a one-permit semaphore that a device state callback
 * releases, then picks the sizes. startPreview prepares a MediaRecorder and a capture session that
 * feeds both the preview surface and the recorder surface. Once the session is configured, a
 * repeating request starts, the init callback fires, and recording begins if it was already
 * requested. Stopping or pausing releases the recorder and calls startPreview again to build a new
 * one. Failures go through failedRecording.
 */
package jp.co.dalrizo.openrec.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.recorder.PlayingRecordCamera2View;
import jp.co.dalrizo.openrec.ui.widget.PreviewTextureView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * Implements Android5.0 camera api.
 */
@TargetApi(21)
public class MovieRec2Fragment extends RecFragmentBase {
    private static final String TAG = MovieRec2Fragment.class.getName();

    private CameraDevice mCameraDevice;
    private PreviewTextureView mPreview;
    private CameraCaptureSession mPreviewSession;
    private CaptureRequest.Builder mPreviewBuilder;

    /**
     * Recording requested. updatePreview starts the recorder when this is true, so a session that
     * finishes configuring after a start request still begins recording.
     */
    private boolean mIsRecordingVideo;
    private MediaRecorder mRecorder;

    private Size mPreviewSize;
    private Size mVideoSize;

    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    /**
     * Maps Surface.ROTATION_* keys to orientation-hint degrees; rebuilt on each openCamera from
     * the sensor orientation.
     */
    private SparseIntArray mOrientations = new SparseIntArray();

    /**
     * Single permit, held from openCamera until a device state callback fires, and by closeCamera
     * during teardown.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    private boolean mInitializedCamera = false;

    /**
     * Fires at most once: sendInitEnd clears it after calling it.
     */
    private InitCallback mInitCallback = null;

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {

        }

    };

    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        /**
         * カメラオープン完了時のコールバック
         */
        @Override
        public void onOpened(CameraDevice camera) {
            // Marks the camera initialized before the preview session is even requested, because
            // startPreview only starts an asynchronous session setup.
            setInitializedCamera(true);
            mCameraDevice = camera;
            startPreview();

            // カメラ操作を可能にする
            // これを呼ぶことで他のタスクが動作する
            mCameraOpenCloseLock.release();
            if (null != mPreview) {
                // テクスチャサイズや縦横のズレを補正
                configureTransform();
            }
        }

        /**
         * カメラ切断時のコールバック
         */
        @Override
        public void onDisconnected(CameraDevice camera) {
            // Disconnect and error are handled the same way: return the permit, close the device,
            // and forget it. The error code isn't used.
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
        }

        /**
         * カメラエラー時のコールバック
         */
        @Override
        public void onError(CameraDevice camera, int error) {
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
        }
    };

    public static MovieRec2Fragment newInstance(int gravity, String filepath) {
        MovieRec2Fragment fragment = new MovieRec2Fragment();
        Bundle args = new Bundle();
        args.putInt("gravity", gravity);
        args.putString("output_path", filepath);
        // record_number counts recording segments; pauseRec increments it.
        args.putInt("record_number", 0);
        fragment.setArguments(args);
        return fragment;
    }

    public MovieRec2Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int gravity = Gravity.TOP | Gravity.LEFT;
        if (getArguments() != null) {
            gravity = getArguments().getInt("gravity", Gravity.TOP | Gravity.LEFT);
        }

        View rootView = inflater.inflate(R.layout.fragment_rec, container, false);

        // initialize preview texture
        FrameLayout wrapper_layout = (FrameLayout) rootView.findViewById(R.id.rec_wrapper_layout);
        // The cast expects the container to generate FrameLayout params for the inflated root.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootView.getLayoutParams();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm.widthPixels <= dm.heightPixels) {
            // The view is square, a quarter of the shorter screen side; for example, a 1080x1920
            // display gives 270x270.
            params.height = (dm.widthPixels / 4);
            params.width = (dm.widthPixels / 4);
        } else {
            params.height = (dm.heightPixels / 4);
            params.width = (dm.heightPixels / 4);
        }
        params.gravity = gravity;

        mPreview = new PreviewTextureView(getActivity());
        wrapper_layout.addView(mPreview);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background thread must exist before openCamera, because its handler receives the
        // camera and session callbacks.
        startBackgroundThread();
        // When resuming with a texture that still exists, no availability callback will come, so
        // the camera is opened directly.
        if (mPreview.isAvailable()) {
            openCamera(mPreview.getWidth(), mPreview.getHeight());
        } else {
            mPreview.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // closeCamera runs before the thread stops because it may block until onOpened arrives on
        // that thread.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets already queued messages run; join then waits for the thread to end. If
        // interrupted, the fields keep their old values.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    /**
     * フロントカメラのIDを返す
     * 無ければnull
     */
    private String getFrontFacingCameraId(CameraManager manager) throws CameraAccessException {
        // Returns the first front-facing id in list order.
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == CameraCharacteristics.LENS_FACING_FRONT)
                return cameraId;
        }
        return null;
    }

    /**
     * カメラオープン
     * フロントカメラ
     */
    private void openCamera(int width, int height) {
        Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2.5 s for a previous open or close to finish; on timeout it fails
            // without holding the permit.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                failedRecording();
            } else {
                String cameraId = getFrontFacingCameraId(manager);
                if (cameraId == null) {
                    // Thrown after the permit was taken; the catch below gives it back.
                    throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "no front camera");
                }

                mOrientations = new SparseIntArray();

                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                // Example: sensor orientation 270 gives ROTATION_0 270, ROTATION_90 0,
                // ROTATION_180 90 and ROTATION_270 180.
                mOrientations.append(Surface.ROTATION_0, (orientation) % 360);
                mOrientations.append(Surface.ROTATION_90, (orientation + 90) % 360);
                mOrientations.append(Surface.ROTATION_180, (orientation + 180) % 360);
                mOrientations.append(Surface.ROTATION_270, (orientation + 270) % 360);

                StreamConfigurationMap map = characteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // The video size comes from MediaRecorder-capable outputs; the preview size comes
                // from SurfaceTexture outputs, fitted to the view size and the chosen video size.
                mVideoSize = PlayingRecordCamera2View.chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
                // ここでPreviewの大きさも決めてしまう
                mPreviewSize = PlayingRecordCamera2View.chooseOptimalSize(
                        map.getOutputSizes(SurfaceTexture.class),
                        width, height, mVideoSize);

                // Runs only after mPreviewSize is set, which configureTransform needs.
                configureTransform();
                // The state callbacks arrive on the background thread, so a closeCamera on this
                // thread can wait for them.
                manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
            }
        } catch (CameraAccessException e) {
            LogUtils.LOGE(TAG, e);
            // Thrown only after the permit was acquired above.
            mCameraOpenCloseLock.release();
            failedRecording();
        } catch (InterruptedException e) {
            LogUtils.LOGE(TAG, e);
            failedRecording();
        }
    }

    private void closeCamera() {
        try {
            // Blocks until any open in progress reports back through mStateCallback.
            mCameraOpenCloseLock.acquire();
        } catch (InterruptedException e) {
            LogUtils.LOGE(TAG, e);
        } finally {
            // After the wait, so that an open it waited for doesn't leave the flag set.
            setInitializedCamera(false);
            if (null != mRecorder) {
                mRecorder.release();
                mRecorder = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            // Returning the permit lets a later openCamera proceed.
            mCameraOpenCloseLock.release();
        }
    }

    private void startPreview() {
        // Does nothing until the device, an available texture and the preview size all exist.
        if (null == mCameraDevice || !mPreview.isAvailable() || null == mPreviewSize) {
            return;
        }
        try {
            // レコーダーも準備する
            setUpMediaRecorder();
            SurfaceTexture texture = mPreview.getSurfaceTexture();
            assert texture != null;

            // The texture's buffers are set to the chosen camera preview size; configureTransform
            // scales them to the view.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            List<Surface> surfaces = new ArrayList<>();

            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);
            mPreviewBuilder.addTarget(previewSurface);

            Surface recorderSurface = mRecorder.getSurface();
            surfaces.add(recorderSurface);
            mPreviewBuilder.addTarget(recorderSurface);

            // Start a capture session
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    mPreviewSession = cameraCaptureSession;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    failedRecording();
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogUtils.LOGE(TAG, e);
            failedRecording();
        } catch (IOException e) {
            LogUtils.LOGE(TAG, e);
            failedRecording();
        }
    }

    private void updatePreview() {
        if (null == mCameraDevice) {
            return;
        }
        try {
            // Auto 3A with continuous autofocus.
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            HandlerThread thread = new HandlerThread("CameraPreview");
            thread.start();
            // No capture callback is set; frames flow continuously into both the preview and the
            // recorder surface.
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);

            // Reports a successful init only after the repeating request is in place.
            sendInitEnd(false);
            if (mIsRecordingVideo) {
                startRecordingVideo();
            }
        } catch (CameraAccessException e) {
            LogUtils.LOGE(TAG, e);
            failedRecording();
        }
    }

    /**
     * Posts to the UI thread. Because the callback is cleared after use, only the first success or
     * failure is reported, and only then does a failure also call invalidRecordingNotify.
     */
    private void sendInitEnd(final boolean isFailed) {
        if (mInitCallback != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mInitCallback.initEnd();
                        mInitCallback = null;
                        if (isFailed) {
                            invalidRecordingNotify();
                        }
                    }
                });
            }
        }
    }

    /**
     * レコーダセットアップ
     */
    private void setUpMediaRecorder() throws IOException {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }
        // MediaRecorder needs its sources set before setOutputFormat, the encoders after it, and
        // prepare last.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        mRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
        mRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(getFilePath());
        mRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
        mRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
        mRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        int rotation = ActivityRotationUtil.getRotation(activity);
        // The looked-up rotation is expected to be a Surface.ROTATION_* value; any other key makes
        // SparseIntArray return 0. Example: sensor 270 at ROTATION_90 gives a hint of 0.
        int orientation = mOrientations.get(rotation);
        mRecorder.setOrientationHint(orientation);
        mRecorder.prepare();
    }

    /**
     * ビデオ録画開始
     */
    private boolean startRecordingVideo() {
        boolean ret = true;
        // Set even when there is no recorder yet, so updatePreview starts recording once the
        // session is ready.
        mIsRecordingVideo = true;
        if (null != mRecorder) {
            try {
                mRecorder.start();
            } catch (IllegalStateException e) {
                LogUtils.LOGE(TAG, e);
                failedRecording();
                ret = false;
            }
        }
        return ret;
    }

    /**
     * ビデオ録画停止
     */
    private void stopRecordingVideo() {
        mIsRecordingVideo = false;
        if (null != mRecorder) {
            // The recorder is rebuilt by the next startPreview.
            stopAndRelease(mRecorder);
            mRecorder = null;
        }
    }

    @Override
    public boolean isInitializedCamera() {
        return mInitializedCamera;
    }
    @Override
    protected void setInitializedCamera(boolean isInitializedCamera) {
        mInitializedCamera = isInitializedCamera;
    }

    @Override
    public void setInitCallback(InitCallback initCallback) {
        mInitCallback = initCallback;
    }

    @Override
    public boolean startRec() {
        return startRecordingVideo();
    }

    /**
     * レコーダストップの前準備。
     * レコーダーを停止して開放する
     *
     * @return true=>成功、false=>失敗
     */
    @Override
    public boolean stopRecPre() {
        // レコーダーストップ
        stopRecordingVideo();
        return true;
    }

    /**
     * ビデオ停止
     */
    @Override
    public void stopRec() {
        joinSegments();
    }

    @Override
    public void stopRecPost() {
        // Builds a fresh recorder and session, since stopRecPre released the old recorder.
        startPreview();
    }

    /**
     * ビデオ一時停止
     */
    @Override
    public void pauseRec() {
        stopRecordingVideo();
        Bundle args = getArguments();
        // Incremented before startPreview, whose setUpMediaRecorder reads getFilePath for the new
        // recorder.
        int recordNumber = args.getInt("record_number", 0) + 1;
        args.putInt("record_number", recordNumber);
        startPreview();
    }


    @Override
    public boolean resumeRec() {
        return startRecordingVideo();
    }

    /**
     * 録画ファイル削除処理
     */
    @Override
    public void deleteRec() {
        deleteSegments();
    }

    ///////////////////////////////////////////////////////////////
    // privateメソッド
    ///////////////////////////////////////////////////////////////

    /**
     * カメラの取得に失敗した場合の処理
     */
    private void failedRecording() {
        // Releases the recorder and device and reports a failed init; it doesn't touch the
        // open/close semaphore.
        setInitializedCamera(false);
        if (null != mRecorder) {
            mRecorder.release();
            mRecorder = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        sendInitEnd(true);
    }

    //////////////////////////////////////////////
    // テクスチャービューの撮影角度、アス比を補正
    //////////////////////////////////////////////
    private void configureTransform() {
        Activity activity = getActivity();
        if (null == mPreview || null == mPreviewSize || null == activity) {
            return;
        }

        mPreview.updateMatrix(mPreviewSize.getWidth(), mPreviewSize.getHeight());
    }

    /**
     * Sizeを面積で比較するComparator実装クラス
     */
    public static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // The areas are multiplied as long so that large sizes can't overflow int; signum
            // reduces the difference to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

    }

}
