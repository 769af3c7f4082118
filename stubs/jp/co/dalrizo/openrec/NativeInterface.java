// Stand-in for the native renderer library, which can't be had here. It draws no game frame and no
// face camera: FboToDisp fills the current surface with a solid colour and reports a drawn frame.
// InitFaceCamera takes the face's position code; UpdateCameraFrame a square frame, its rotation in
// degrees, and whether it is mirrored (1).
package jp.co.dalrizo.openrec;

import android.graphics.Bitmap;
import android.opengl.GLES20;

public class NativeInterface {
    public static void InitFaceCamera(int config) {
    }

    public static void UpdateCameraFrame(Bitmap frame, int option, int mode) {
    }

    public static boolean FboToDisp() {
        GLES20.glClearColor(0.13f, 0.59f, 0.95f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        return true;
    }
}
