/*
 * The constructor initializes the default EGL display, picks an RGB888 config that supports GLES 2
 * and recording, and builds a context and a window surface from it. makeCurrent must run on the
 * drawing thread before drawing. For each frame, setPresentationTime then swapBuffers hands it
 * over. release undoes the setup in reverse order and also releases the encoder's Surface.
 */
package jp.co.dalrizo.openrec;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over a video encoder's input surface, with its own OpenGL ES 2 context:
 * what is drawn and swapped becomes the encoder's next frame.
 */
public class InputWindowSurface {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGLDisplay mDisplay;
    private final EGLContext mContext;
    private final EGLSurface mSurface;
    private final Surface mInputSurface;

    public InputWindowSurface(Surface inputSurface) {
        mInputSurface = inputSurface;
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("eglInitialize failed");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one matching config is requested. configs[0] is used for both the context and the
        // surface, so the two match.
        EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0);
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    /** The frame's time, in nanoseconds. */
    public void setPresentationTime(long nanoseconds) {
        // The time set applies to the frame that the next swapBuffers submits, so call this before
        // the swap.
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, nanoseconds);
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(mDisplay, mSurface);
    }

    public void release() {
        // Unbinding the context and surface from this thread first lets the destroy calls below
        // take effect at once.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        EGL14.eglDestroyContext(mDisplay, mContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(mDisplay);
        if (mInputSurface != null) {
            // The encoder's input Surface is released together with this object.
            mInputSurface.release();
        }
    }
}
