/*
 * Keeps one MediaRecorder per segment: startRec and resumeRec both ask the subclass to record into
 * the current getFilePath, and pauseRec releases the recorder and advances PARAM_RECORD_NUMBER in
 * the fragment's arguments. Stopping runs in three steps: stopRecPre releases the recorder,
 * stopRec joins the segments, and stopRecPost does nothing. Both pausing and stopping go through
 * releaseRecorder, so mRecorder is the only state the steps share.
 */
package jp.co.dalrizo.openrec.ui;

import android.media.MediaRecorder;

import jp.co.dalrizo.openrec.hardware.Camera;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * Records with a MediaRecorder in segments: each start or resume records into the current
 * segment file, each pause closes it and moves on to the next, and stop joins them.
 */
public abstract class RecFragment extends RecFragmentBase {
    private static final String TAG = RecFragment.class.getSimpleName();

    /**
     * Null whenever no segment is recording; releaseRecorder clears it after each release.
     */
    protected MediaRecorder mRecorder;
    private boolean mInitializedCamera = false;

    /**
     * Starts recording into outputPath.
     */
    protected abstract void startRecInternal(String outputPath) throws Camera.CameraException;

    @Override
    public boolean startRec() {
        return startSegment();
    }

    @Override
    public boolean resumeRec() {
        return startSegment();
    }

    /**
     * Any CameraException is logged and turned into false, so callers of a start or a resume get a
     * result instead of an exception.
     */
    private boolean startSegment() {
        try {
            startRecInternal(getFilePath());
            return true;
        } catch (Camera.CameraException e) {
            LogUtils.LOGE(TAG, e);
            return false;
        }
    }

    @Override
    public void pauseRec() {
        releaseRecorder();
        // The number counts from 0 when it is absent: the first pause stores 1, the second stores
        // 2.
        getArguments().putInt(PARAM_RECORD_NUMBER, getArguments().getInt(PARAM_RECORD_NUMBER, 0) + 1);
    }

    @Override
    public boolean stopRecPre() {
        releaseRecorder();
        return true;
    }

    @Override
    public void stopRec() {
        joinSegments();
    }

    /** The camera's preview runs on through a recording, so there is nothing to restart. */
    @Override
    public void stopRecPost() {
    }

    @Override
    public void deleteRec() {
        deleteSegments();
    }

    /**
     * The null check and the clearing make a second call do nothing, so stopRecPre after a
     * pauseRec does not release the same recorder twice.
     */
    private void releaseRecorder() {
        if (mRecorder != null) {
            stopAndRelease(mRecorder);
            mRecorder = null;
        }
    }

    @Override
    protected void setInitializedCamera(boolean value) {
        mInitializedCamera = value;
    }

    @Override
    public boolean isInitializedCamera() {
        return mInitializedCamera;
    }
}
