/*
 * Records without overlay views. In the face camera mode it opens the front camera, feeds each
 * preview frame to the running encoder and, once capture starts, tells the encoder where to draw
 * it. In the voice mode it only creates a VoiceRecorder for the base class to start, and other
 * modes need no setup. Failures reach the listener on the main thread as a request to restart.
 */
package jp.co.dalrizo.openrec.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;

import jp.co.dalrizo.openrec.TextureMovieEncoder;
import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.ui.PlayingRecFragment;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * The recorder with no views over the game: in the face camera mode the front camera's preview
 * frames go to the encoder, whose renderer draws them into the video at the camera's position.
 */
public class PlayingRecorderNative extends PlayerRecorderBase {
    private static final String TAG = PlayingRecorderNative.class.getSimpleName();
    /** A texture the camera's preview is sent to, since the camera runs only with one. */
    private static final int PREVIEW_TEXTURE_NAME = 10;

    /**
     * Kept from setViews until startCaptureInternal passes it to the encoder.
     */
    private int mCameraViewPosition;

    public PlayingRecorderNative(Context context) {
        super(context);
    }

    @Override
    protected boolean setViews(Activity context, int recordingMode, int cameraViewPosition, boolean needRecStatus, int recStatusViewPosition) {
        if (recordingMode == PlayingRecFragment.RECORDING_PLAY_AND_FACECAM) {
            mCameraViewPosition = cameraViewPosition;
            try {
                mCamera = Camera.getFrontCamera(context);
                // Read once here and reused for every frame.
                final android.hardware.Camera.Size size = mCamera.getCamera().getParameters().getPreviewSize();
                mCamera.getCamera().setPreviewCallback(new android.hardware.Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
                        // mEncoder is read once, so the null check and the call use the same
                        // encoder even if stopRecInternal clears the field in between.
                        TextureMovieEncoder encoder = mEncoder;
                        if (encoder != null) {
                            // The front camera's frames are mirrored.
                            encoder.setCameraFrame(data, size.width, size.height, mCamera.getOrientation(), 1);
                        }
                    }
                });
                mCamera.getCamera().setPreviewTexture(new SurfaceTexture(PREVIEW_TEXTURE_NAME));
                mCamera.getCamera().startPreview();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
                // A camera opened before the failure is released here, so a failed attempt leaves
                // no camera open.
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                invalidRecordingNotify();
                // False makes startRec skip both the capture and initEnd.
                return false;
            }
        } else if (recordingMode == PlayingRecFragment.RECORDING_PLAY_AND_VOICE) {
            mVoiceRecorder = new VoiceRecorder();
        }
        return true;
    }

    @Override
    protected void startCaptureInternal() {
        super.startCaptureInternal();
        // Runs only when the camera opened and the encoder started; otherwise the video is
        // recorded without the face camera.
        if (mCamera != null && mEncoder != null) {
            mEncoder.enableFaceCamera(mCameraViewPosition);
        }
    }

    /** Stops the camera's preview; the base releases the camera. */
    @Override
    protected void removeFrames(Activity context) {
        if (mCamera != null) {
            // The callback is cleared before the preview stops, so no further frame reaches the
            // encoder.
            mCamera.getCamera().setPreviewCallback(null);
            mCamera.getCamera().stopPreview();
        }
    }

    /** The face camera failed: the recording is restarted as play only. */
    @Override
    protected void invalidRecordingNotify() {
        // Posted to the main looper, so the listener runs after the current call returns, even
        // when this is called from setViews or from a camera error callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.invalidRecordingNotify(true);
                }
            }
        });
    }
}
