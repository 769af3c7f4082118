/*
 * Drives a play recording. startRec lets the subclass set up its views and its camera or voice
 * source, then starts a TextureMovieEncoder writing to MovieEditModel's file; stopRec undoes this
 * in reverse order. Subclasses supply setViews, removeFrames and invalidRecordingNotify, and use
 * the helpers here to build a camera preview frame and a red rec dot and to place them by position
 * code. setViews may fill mCamera and mVoiceRecorder, the capture methods own mEncoder, and
 * stopRec releases the camera.
 */
package jp.co.dalrizo.openrec.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.TextureMovieEncoder;
import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.widget.CameraPreview;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * Records the game's play to MovieEditModel's recording file, with the views a recorder shows
 * over the game. Position codes put a view in a screen corner: 0 top left, 1 top right, 2 bottom
 * left, 3 bottom right; inside the system bars unless the activity is immersive.
 */
public abstract class PlayerRecorderBase {
    private static final String TAG = PlayerRecorderBase.class.getSimpleName();
    public static final int POSITION_TOP_LEFT = 0;
    public static final int POSITION_TOP_RIGHT = 1;
    public static final int POSITION_BOTTOM_LEFT = 2;
    public static final int POSITION_BOTTOM_RIGHT = 3;
    private static final int REC_ICON_SIZE_DP = 16;

    protected final Context mContext;
    /**
     * Bound to the main looper so that subclasses can hand callbacks from camera threads to the UI
     * thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected PlayerRecorderListener mListener;
    protected boolean mOnImmersive = false;
    protected VoiceRecorder mVoiceRecorder = null;
    protected CameraPreview mCameraPreview = null;
    protected Camera mCamera = null;
    protected TextureMovieEncoder mEncoder = null;
    private View mRecIcon = null;

    public interface PlayerRecorderListener {
        /**
         * invalidRecordingNotify reports that the chosen mode cannot run; initEnd is called after
         * startRec has started the capture.
         */
        void invalidRecordingNotify(boolean restartIcon);

        void initEnd();
    }

    public PlayerRecorderBase(Context context) {
        mContext = context;
    }

    /**
     * Shows the recorder's views and, where they could be set up, starts the capture.
     */
    public void startRec(Activity activity, int recordingMode, int cameraViewPosition, boolean needRecStatus,
                         int recStatusViewPosition, PlayerRecorderListener listener) {
        mListener = listener;
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Either immersive flag counts; otherwise getTopPosition subtracts the status bar height.
        mOnImmersive = (flags & (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) != 0;
        // When setViews returns false, nothing is started and initEnd is not called;
        // PlayingRecorderNative reports through invalidRecordingNotify before it returns false.
        if (setViews(activity, recordingMode, cameraViewPosition, needRecStatus, recStatusViewPosition)) {
            Openrec.recordingStarted(activity);
            startCaptureInternal();
            if (mListener != null) {
                mListener.initEnd();
            }
        }
    }

    /**
     * Stops the capture and removes the views; where the recording is not enabled, its file is
     * deleted.
     */
    public void stopRec(Activity activity, boolean isEnableRecord) {
        // The encoder is stopped and cleared first, so a late camera frame finds mEncoder null;
        // removeFrames then stops the preview before the camera is released.
        stopRecInternal();
        removeFrames(activity);
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        if (!isEnableRecord) {
            // The file is the one named by MovieEditModel's saved name, the same file
            // startCaptureInternal wrote to.
            MovieEditModel.getRecFile(activity).delete();
        }
    }

    protected abstract boolean setViews(Activity context, int recordingMode, int cameraViewPosition,
                                        boolean needRecStatus, int recStatusViewPosition);

    protected abstract void removeFrames(Activity context);

    protected abstract void invalidRecordingNotify();

    /** Starts encoding into the recording file, with the voice where it is recorded. */
    protected void startCaptureInternal() {
        File file = MovieEditModel.getRecFile(mContext);
        file.getParentFile().mkdirs();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        try {
            // The voice recorder is prepared before the encoder is made, so
            // RecordingSettings.audioEnabled is already set when the encoder's muxer is created.
            if (mVoiceRecorder != null) {
                mVoiceRecorder.prepare();
            }
            mEncoder = new TextureMovieEncoder();
            mEncoder.startRecording(file, dm.widthPixels, dm.heightPixels);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, e);
            mEncoder = null;
            return;
        }
        if (mVoiceRecorder != null) {
            // Started after startRecording, so the muxer it gets belongs to the running encoder.
            mVoiceRecorder.start(mEncoder.getMuxer());
        }
        setIconVisible(View.VISIBLE);
    }

    /** Ends the encoding, which finishes the recording file. */
    protected void stopRecInternal() {
        // The dot is hidden first, so it shows only while an encoder is running.
        setIconVisible(View.INVISIBLE);
        if (mEncoder != null) {
            mEncoder.stopRecording();
            mEncoder = null;
        }
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
        }
    }

    /** The side of the square camera preview: a quarter of the screen's short side. */
    protected int getCameraPreviewSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // For a 1080 x 1920 screen the side is 1080 / 4 = 270 pixels; integer division drops any
        // remainder.
        return Math.min(dm.widthPixels, dm.heightPixels) / 4;
    }

    protected int getRecIconSize(Context context) {
        // 16 dp in pixels, truncated: at density 2.625 that is 42.
        return (int) (context.getResources().getDisplayMetrics().density * REC_ICON_SIZE_DP);
    }

    /** The top margin that puts a view of this size at the position. */
    protected int getTopPosition(Context context, int position, int size, boolean onImmersive) {
        if (position == POSITION_TOP_LEFT || position == POSITION_TOP_RIGHT) {
            return 0;
        }
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (!onImmersive) {
            // Example: heightPixels 1920, a 63-pixel status bar and size 270 give 1920 - 63 - 270
            // = 1587; in immersive mode the result is 1650.
            height -= systemBarHeight(context, "status_bar_height");
        }
        return height - size;
    }

    protected int getPreviewLeftPosition(Context context, int position, int size, boolean onImmersive) {
        return getLeftPosition(context, position, size);
    }

    protected int getRecIconLeftPosition(Context context, int position, int size, boolean onImmersive) {
        return getLeftPosition(context, position, size);
    }

    private static int getLeftPosition(Context context, int position, int size) {
        if (position == POSITION_TOP_LEFT || position == POSITION_BOTTOM_LEFT) {
            return 0;
        }
        // Right positions end at the screen's right edge: width 1080 and size 270 give 810.
        return context.getResources().getDisplayMetrics().widthPixels - size;
    }

    private static int systemBarHeight(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // taken as 0.
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }

    /**
     * A frame holding the front camera's live preview, moved by listener.
     *
     * @throws Camera.CameraException where the front camera can't be opened
     */
    protected View createCameraPreviewFrame(Context context, OnTouchListener listener) throws Exception {
        // The context must be an Activity, because the front camera's orientation is read from its
        // window.
        mCamera = Camera.getFrontCamera((Activity) context);
        // A camera that fails while recording ends the preview's part of it.
        mCamera.getCamera().setErrorCallback(new android.hardware.Camera.ErrorCallback() {
            @Override
            public void onError(int error, android.hardware.Camera camera) {
                invalidRecordingNotify();
            }
        });
        final CameraPreview preview = new CameraPreview(context, mCamera);
        // The matrix is updated once the preview's SurfaceTexture is ready, not at construction.
        preview.setOnSurfaceTexturePreparedListener(new CameraPreview.OnSurfaceTexturePreparedListener() {
            @Override
            public void onSurfaceTexturePreparedListener() {
                preview.updateTextureMatrix();
            }
        });
        int size = getCameraPreviewSize(context);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(preview, new FrameLayout.LayoutParams(size, size));
        // The listener sits on the frame rather than on the preview, so touches anywhere on the
        // square reach it.
        frame.setOnTouchListener(listener);
        mCameraPreview = preview;
        return frame;
    }

    /** The rec mark, a red dot, shown while the capture runs. */
    protected View createRecIconFrame(Context context, int size) {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(Color.RED);
        dot.setIntrinsicWidth(size);
        dot.setIntrinsicHeight(size);
        View icon = new View(context);
        icon.setBackground(dot);
        // Starts hidden; startCaptureInternal shows it only after the encoder has started.
        icon.setVisibility(View.INVISIBLE);
        mRecIcon = icon;
        return icon;
    }

    protected void setIconVisible(int visibility) {
        if (mRecIcon != null) {
            mRecIcon.setVisibility(visibility);
        }
    }
}
