/*
 * Puts a camera's preview on a TextureView that listens to its own surface texture. When the
 * texture appears, the view points the camera at it, starts the preview and then tells the
 * listener. setCamera and setOnSurfaceTexturePreparedListener each check isAvailable, so a camera
 * or listener that is set after the texture exists is still served at once. updateTextureMatrix
 * runs again on every resize and passes the preview size, with its sides turned if needed, to
 * fitContent.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.io.IOException;

import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * Shows the camera's preview once the surface texture is ready, then tells its listener.
 */
public class CameraPreview extends PreviewTextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = CameraPreview.class.getSimpleName();

    /**
     * Replaced by setCamera; startPreview and updateTextureMatrix always read the current one.
     */
    private Camera mCamera;
    private OnSurfaceTexturePreparedListener mListener;

    public interface OnSurfaceTexturePreparedListener {
        void onSurfaceTexturePreparedListener();
    }

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        setSurfaceTextureListener(this);
    }

    /** Takes a reopened camera; its preview starts at once where the texture is ready. */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (isAvailable()) {
            startPreview(getSurfaceTexture());
        }
    }

    /** Where the texture is already prepared, the listener is told at once. */
    public void setOnSurfaceTexturePreparedListener(OnSurfaceTexturePreparedListener listener) {
        mListener = listener;
        if (isAvailable()) {
            // Without this call, a listener set after onSurfaceTextureAvailable has already fired
            // would never be told.
            listener.onSurfaceTexturePreparedListener();
        }
    }

    /** Fits the preview, turned as the camera shows it, into the view. */
    public void updateTextureMatrix() {
        android.hardware.Camera.Size size = mCamera.getCamera().getParameters().getPreviewSize();
        // Orientation 0 or 180 keeps the preview's sides, while 90 or 270 swaps them: a 1280x720
        // preview at orientation 90 is fitted as 720x1280.
        if (mCamera.getOrientation() % 180 == 0) {
            fitContent(size.width, size.height);
        } else {
            fitContent(size.height, size.width);
        }
    }

    private void startPreview(SurfaceTexture surface) {
        try {
            mCamera.getCamera().setPreviewTexture(surface);
            mCamera.getCamera().startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startPreview(surface);
        if (mListener != null) {
            mListener.onSurfaceTexturePreparedListener();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTextureMatrix();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
