/*
 * Finds the first front-facing camera, opens it with its preview turned to match the activity's
 * current rotation, and wraps it together with its index and the orientation used. Callers reach
 * the underlying camera through getCamera for previews and callbacks, and must call release when
 * they are done with it. getMinimumVideoRecSize reads the camera's parameters again on every call.
 */
package jp.co.dalrizo.openrec.hardware;

import android.app.Activity;
import android.view.Surface;

import java.util.List;

/**
 * The front camera, over android.hardware.Camera, turned to the activity's display.
 */
public class Camera {
    /**
     * Owned by this wrapper from open until release; no method here reopens it.
     */
    private final android.hardware.Camera mCamera;
    private final int mCameraIndex;
    /**
     * The value given to setDisplayOrientation, always in the range 0 to 359 because of the
     * formula in getFrontCamera.
     */
    private final int mOrientation;

    public static class CameraException extends Exception {
        public CameraException(Throwable cause) {
            super(cause);
        }

        public CameraException(String message) {
            super(message);
        }
    }

    private Camera(android.hardware.Camera camera, int cameraIndex, int orientation) {
        mCamera = camera;
        mCameraIndex = cameraIndex;
        mOrientation = orientation;
    }

    /**
     * Opens the front camera, its preview turned to the activity's display.
     *
     * @throws CameraException where there is no front camera or it won't open
     */
    public static Camera getFrontCamera(Activity activity) throws CameraException {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        // Only the first front-facing camera is tried: if opening it fails, the method throws
        // without looking at later cameras.
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
            android.hardware.Camera.getCameraInfo(i, info);
            if (info.facing != android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                continue;
            }
            // ROTATION_0 leaves degrees at 0. Example: for a sensor at 270 with the display at 90,
            // (270 + 90) % 360 is 0 and the result is 360 % 360 = 0; with the display at 0, the
            // result is 360 - 270 = 90.
            int degrees = 0;
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            // The front camera's image is mirrored, so its display orientation turns the other way.
            int orientation = (360 - (info.orientation + degrees) % 360) % 360;
            try {
                android.hardware.Camera camera = android.hardware.Camera.open(i);
                camera.setDisplayOrientation(orientation);
                return new Camera(camera, i, orientation);
            } catch (RuntimeException e) {
                throw new CameraException(e);
            }
        }
        throw new CameraException("no front camera");
    }

    public android.hardware.Camera getCamera() {
        return mCamera;
    }

    public int getCameraIndex() {
        return mCameraIndex;
    }

    /** The display orientation of the preview, in degrees. */
    public int getOrientation() {
        return mOrientation;
    }

    /** The smallest size the camera records video in; preview sizes where it lists no video sizes. */
    public android.hardware.Camera.Size getMinimumVideoRecSize() {
        android.hardware.Camera.Parameters parameters = mCamera.getParameters();
        List<android.hardware.Camera.Size> sizes = parameters.getSupportedVideoSizes();
        if (sizes == null || sizes.isEmpty()) {
            sizes = parameters.getSupportedPreviewSizes();
        }
        android.hardware.Camera.Size minimum = sizes.get(0);
        for (android.hardware.Camera.Size size : sizes) {
            // Areas are compared as long so that large sizes cannot overflow int; on equal areas
            // the earlier entry is kept.
            if ((long) size.width * size.height < (long) minimum.width * minimum.height) {
                minimum = size;
            }
        }
        return minimum;
    }

    public void unlock() {
        mCamera.unlock();
    }

    public void release() {
        mCamera.release();
    }
}
