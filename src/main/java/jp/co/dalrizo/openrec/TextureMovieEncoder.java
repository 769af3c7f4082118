/*
 * startRecording creates the encoder and a HandlerThread. Every later encoder step runs as work on
 * that thread: making the EGL surface, the repeating frame tick, and the final drain and release
 * in stopRecording, which blocks its caller until the thread quits. Camera frames arrive from
 * another thread through setCameraFrame and wait under mCameraFrameLock until prepareFrame
 * converts them to ARGB pixels. The static accessors take an encoder as an argument and expose its
 * fields to code outside the class.
 */
package jp.co.dalrizo.openrec;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.IOException;

import unnamed.EncoderFrameTask;
import unnamed.Mp4Muxer;
import unnamed.RecordingSettings;
import unnamed.VideoEncoder;

/**
 * Records the game's frames to an MP4 file. Its own thread renders a frame with EncoderFrameTask
 * into the video encoder's input surface RecordingSettings.frameRate times a second, and drains
 * the encoder into the muxer on MSG_DRAIN. With the face camera on, the latest camera frame is
 * handed to the renderer too.
 */
public class TextureMovieEncoder {
    /**
     * The handler drains the encoder with false on this code and ignores any other code.
     */
    public static final int MSG_DRAIN = 2;

    private VideoEncoder mVideoEncoder;
    private InputWindowSurface mInputWindowSurface;
    private HandlerThread mThread;
    private Handler mHandler;
    private volatile boolean mRecording = false;
    /**
     * While true, setCameraFrame drops incoming camera frames. It is volatile so the camera thread
     * sees changes made through setFrameBusy.
     */
    private volatile boolean mFrameBusy = false;
    private final EncoderFrameTask mFrameTask = new EncoderFrameTask(this);

    /**
     * Guards the pending frame, its size, option, mode and mFrameAvailable, which setCameraFrame
     * writes and prepareFrame reads and converts.
     */
    private final Object mCameraFrameLock = new Object();
    private volatile boolean mFaceCameraEnabled = false;
    private boolean mFaceCameraInitialized = false;
    private int mFaceCameraConfig;
    /**
     * True from a setCameraFrame until the prepareFrame that converts it. A newer frame arriving
     * in between replaces the pending one.
     */
    private boolean mFrameAvailable = false;
    private byte[] mPendingFrame;
    private int mPendingWidth;
    private int mPendingHeight;
    /**
     * Stays true after the first conversion, so the last camera image remains available when
     * frames stop.
     */
    private boolean mHasCameraFrame = false;
    private Bitmap mCameraBitmap;
    private int[] mCameraPixels;
    private int mCameraFrameWidth;
    private int mCameraFrameHeight;
    private int mCameraFrameOption;
    private int mCameraFrameMode;

    private final Runnable mFrameTick = new Runnable() {
        @Override
        public void run() {
            if (!mRecording) {
                return;
            }
            // The next tick is posted before the frame is made, so drawing time does not add to
            // the interval while it stays under the delay. With frameRate 30, integer division
            // gives 33 ms, about 30.3 frames a second.
            mHandler.postDelayed(this, 1000 / RecordingSettings.frameRate);
            mFrameTask.run();
        }
    };

    /** Starts recording frames of width x height into outputFile. */
    public void startRecording(File outputFile, int width, int height) throws IOException {
        mVideoEncoder = new VideoEncoder(width, height, outputFile);
        RecordingSettings.start();
        mThread = new HandlerThread("TextureMovieEncoder");
        mThread.start();
        // Bound to the new thread's looper, so handleMessage and every posted Runnable run on that
        // thread one at a time, in order.
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DRAIN) {
                    mVideoEncoder.drainEncoder(false);
                }
            }
        };
        // Set before the first post, so the first tick does not return at once.
        mRecording = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The EGL context belongs to the thread that renders the frames.
                mInputWindowSurface = new InputWindowSurface(mVideoEncoder.inputSurface);
                // Starts the tick chain right after the surface exists, so the first frame has a
                // place to go.
                mFrameTick.run();
            }
        });
    }

    /** The muxer the recording is written with, for a second track. */
    public Mp4Muxer getMuxer() {
        return mVideoEncoder.muxer;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /** Ends the recording and waits until its file is finished. */
    public void stopRecording() {
        // Cleared first, so any tick that runs before the stop runnable ends the chain instead of
        // posting another.
        mRecording = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removes a tick that is already queued. Since the thread runs one item at a time,
                // no frame task runs after this point.
                mHandler.removeCallbacks(mFrameTick);
                mVideoEncoder.drainEncoder(true);
                mVideoEncoder.muxer.stop();
                mVideoEncoder.encoder.stop();
                mVideoEncoder.encoder.release();
                if (mInputWindowSurface != null) {
                    mInputWindowSurface.release();
                }
                // quit lets the thread end once this runnable returns, which the join below waits
                // for.
                mThread.quit();
            }
        });
        try {
            mThread.join();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the flag is set again for the caller. The
            // encoder thread may still be finishing the file.
            Thread.currentThread().interrupt();
        }
    }

    /** Draws the face camera into the video; config is where the face goes. */
    public void enableFaceCamera(int config) {
        mFaceCameraConfig = config;
        // The config is written before the volatile flag, so a reader that checks
        // isFaceCameraEnabled first also sees this config.
        mFaceCameraEnabled = true;
    }

    /**
     * The face camera's latest preview frame, NV21, turned by option degrees, mirrored where mode
     * is 1. A frame that comes while a video frame is being made is dropped.
     */
    public void setCameraFrame(byte[] nv21, int width, int height, int option, int mode) {
        // Checked outside the lock. A frame that passes just before busy turns true is still
        // taken.
        if (mFrameBusy) {
            return;
        }
        synchronized (mCameraFrameLock) {
            mPendingFrame = nv21;
            mPendingWidth = width;
            mPendingHeight = height;
            mCameraFrameOption = option;
            mCameraFrameMode = mode;
            mFrameAvailable = true;
        }
    }

    public static InputWindowSurface getInputWindowSurface(TextureMovieEncoder encoder) {
        // Null until the first runnable on the encoder thread has made the surface.
        return encoder.mInputWindowSurface;
    }

    public static void setFrameBusy(TextureMovieEncoder encoder, boolean busy) {
        encoder.mFrameBusy = busy;
    }

    public static boolean hasFrameAvailable(TextureMovieEncoder encoder) {
        synchronized (encoder.mCameraFrameLock) {
            return encoder.mFrameAvailable;
        }
    }

    /** Turns the pending camera frame into the camera pixels. */
    public static void prepareFrame(TextureMovieEncoder encoder) {
        synchronized (encoder.mCameraFrameLock) {
            if (!encoder.mFrameAvailable) {
                return;
            }
            int width = encoder.mPendingWidth;
            int height = encoder.mPendingHeight;
            // The bitmap and pixel array are reallocated only when the size changes. For example,
            // 640x480 frames reuse one 307200-int array until a 1280x720 frame comes.
            if (encoder.mCameraBitmap == null || width != encoder.mCameraFrameWidth || height != encoder.mCameraFrameHeight) {
                encoder.mCameraBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                encoder.mCameraPixels = new int[width * height];
                encoder.mCameraFrameWidth = width;
                encoder.mCameraFrameHeight = height;
            }
            // Done under the lock, so the camera thread cannot swap mPendingFrame during the
            // conversion.
            nv21ToArgb(encoder.mPendingFrame, width, height, encoder.mCameraPixels);
            encoder.mHasCameraFrame = true;
            // Cleared after conversion, so the same pending frame is not converted twice.
            encoder.mFrameAvailable = false;
        }
    }

    public static Handler getHandler(TextureMovieEncoder encoder) {
        return encoder.mHandler;
    }

    public static boolean isFaceCameraEnabled(TextureMovieEncoder encoder) {
        return encoder.mFaceCameraEnabled;
    }

    public static boolean isFaceCameraInitialized(TextureMovieEncoder encoder) {
        return encoder.mFaceCameraInitialized;
    }

    public static void setFaceCameraInitialized(TextureMovieEncoder encoder, boolean initialized) {
        encoder.mFaceCameraInitialized = initialized;
    }

    public static int getFaceCameraConfig(TextureMovieEncoder encoder) {
        return encoder.mFaceCameraConfig;
    }

    public static boolean hasCameraFrame(TextureMovieEncoder encoder) {
        return encoder.mHasCameraFrame;
    }

    public static Bitmap getCameraBitmap(TextureMovieEncoder encoder) {
        return encoder.mCameraBitmap;
    }

    public static int[] getCameraPixels(TextureMovieEncoder encoder) {
        return encoder.mCameraPixels;
    }

    public static int getCameraFrameWidth(TextureMovieEncoder encoder) {
        return encoder.mCameraFrameWidth;
    }

    public static int getCameraFrameHeight(TextureMovieEncoder encoder) {
        return encoder.mCameraFrameHeight;
    }

    public static int getCameraFrameOption(TextureMovieEncoder encoder) {
        return encoder.mCameraFrameOption;
    }

    public static int getCameraFrameMode(TextureMovieEncoder encoder) {
        return encoder.mCameraFrameMode;
    }

    /** NV21 (a full-size Y plane, then interleaved V and U at half size) to ARGB. */
    private static void nv21ToArgb(byte[] nv21, int width, int height, int[] argb) {
        // The chroma bytes follow the width*height Y bytes, so the input must hold at least
        // width*height*3/2 bytes: 460800 for 640x480.
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two image rows and holds width bytes. For example, rows 4 and
            // 5 both start reading at frameSize + 2*width.
            int uv = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0);
                // V and U are read only on even columns, so each pair colors two neighbouring
                // pixels.
                if ((i & 1) == 0) {
                    v = (nv21[uv++] & 0xff) - 128;
                    u = (nv21[uv++] & 0xff) - 128;
                }
                int y1192 = 1192 * y;
                // Each channel is clamped to 18 bits, 0 to 262143, and its top 8 bits become the
                // output byte.
                int r = Math.min(Math.max(y1192 + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(y1192 - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(y1192 + 2066 * u, 0), 262143);
                // r<<6 moves bits 10..17 to 16..23, g>>2 moves them to 8..15 and b>>10 moves them
                // to 0..7, with alpha fixed at 0xff. For example, Y=16 with U=V=128 gives
                // 0xff000000. Y=235 with U=V=128 gives 261048 per channel, which is byte 254,
                // giving 0xfffefefe.
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }
}
