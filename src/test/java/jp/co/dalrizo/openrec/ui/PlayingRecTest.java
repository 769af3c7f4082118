package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.dalrizo.openrec.ShadowEndingMediaCodec;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.widget.CameraPreview;
import unnamed.RecordingSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests PlayingRecFragment's recording flows under Robolectric with ShadowEndingMediaCodec. Before
 * each test, external storage is given ample free space through ShadowStatFs, and a fresh activity
 * is set up. play() advances the main looper 34 ms per frame and sleeps 20 ms of real time, so the
 * encoding threads run alongside. framesEncoded counts "drainEncoder(false)" lines logged under
 * the tag "openrec". The fragment is found by its tag, and its mode is read from its arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEndingMediaCodec.class)
public class PlayingRecTest {

    private Activity activity;

    @Before
    public void device() {
        // External storage reports 1000000 blocks with 500000 free and 500000 available;
        // storageRunningShort lowers this to 100.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        activity = Robolectric.setupActivity(Activity.class);
    }

    private static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Lets the game run for a number of frames, the host's clock moving with it. */
    private static void play(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            // 34 ms of looper time per frame, which is about 29 frames a second.
            ShadowLooper.idleMainLooper(34, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Frames the encoder has drained so far. */
    private static long framesEncoded() {
        return ShadowLog.getLogsForTag("openrec").stream().filter(log -> log.msg.equals("drainEncoder(false)")).count();
    }

    private PlayingRecFragment recording() {
        return (PlayingRecFragment) activity.getFragmentManager().findFragmentByTag(PlayingRecFragment.TAG_FRAGMENT_PLAYING_REC);
    }

    private boolean recordingPlayOnly() {
        PlayingRecFragment fragment = recording();
        // Gives false when no recording fragment is attached.
        return fragment != null && fragment.getArguments().getInt(PlayingRecFragment.ARG_RECORDING_MODE) == PlayingRecFragment.RECORDING_PLAY_ONLY;
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test(timeout = 20000)
    public void normalRecorderShowsMovablePreviewAndRecMarkAndKeepsTheFile() throws Exception {
        addFrontCamera();
        PlayingRecFragment.startRec(activity, PlayingRecFragment.RECORDING_PLAY_AND_FACECAM, 0, true, 3, false);
        ShadowLooper.idleMainLooper();
        // The overlay is content's first child; its first child is the preview frame and its
        // second the rec mark.
        ViewGroup overlay = (ViewGroup) content().getChildAt(0);
        FrameLayout previewFrame = (FrameLayout) overlay.getChildAt(0);
        assertTrue(previewFrame.getChildAt(0) instanceof CameraPreview);
        View recMark = overlay.getChildAt(1);
        assertEquals(View.VISIBLE, recMark.getVisibility());
        FrameLayout.LayoutParams mark = (FrameLayout.LayoutParams) recMark.getLayoutParams();
        // The rec mark sits flush with the right edge: its left margin plus its background's width
        // equals content's width.
        assertEquals(content().getWidth() - mark.leftMargin, recMark.getBackground().getIntrinsicWidth());

        // Dragging the preview far right and down stops it 2 dp inside the overlay.
        long now = SystemClock.uptimeMillis();
        // A drag from (10, 10) to (5000, 5000), far past the overlay, so both margins hit their
        // clamp.
        previewFrame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        previewFrame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5000, 5000, 0));
        FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) previewFrame.getLayoutParams();
        // 2 dp converted to pixels.
        int margin = (int) (activity.getResources().getDisplayMetrics().density * 2);
        assertEquals(overlay.getWidth() - margin - previewFrame.getWidth(), moved.leftMargin);
        assertEquals(overlay.getHeight() - margin - previewFrame.getHeight(), moved.topMargin);

        play(5);
        // At least 4 of the 5 frames have been drained.
        assertTrue(framesEncoded() >= 4);
        File file = MovieEditModel.getRecFile(activity);
        PlayingRecFragment.stopRec(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(file.exists());
        // Stopping removes the overlay and the fragment.
        assertNull(overlay.getParent());
        assertNull(recording());
    }

    @Test(timeout = 20000)
    public void nativeVoiceRecordingShowsNothingKeepsTheVoiceAndStopWithoutKeepingDropsTheFile() throws Exception {
        // Every read is filled with 'V', so the recorded voice can be recognized in the output
        // file.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 'V');
                return sizeInBytes;
            }
        });
        PlayingRecFragment.startRec(activity, PlayingRecFragment.RECORDING_PLAY_AND_VOICE, 0, true, 1, true);
        ShadowLooper.idleMainLooper();
        // Voice mode adds no view to content.
        assertEquals(0, content().getChildCount());
        assertTrue(RecordingSettings.audioEnabled);
        play(3);
        File kept = MovieEditModel.getRecFile(activity);
        long start = System.nanoTime();
        recording().stopRec(activity, true);
        // A stop that keeps the file must return within 5 s.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        assertFalse(RecordingSettings.audioEnabled);
        // ISO-8859-1 maps each byte to exactly one char, so a run of 'V' bytes can be searched for
        // as text.
        assertTrue(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.ISO_8859_1).contains("VVVVVVVVVVVVVVVV"));

        // Lets the first recording's stop finish before the second one starts.
        ShadowLooper.idleMainLooper();
        PlayingRecFragment.startRec(activity, PlayingRecFragment.RECORDING_PLAY_AND_VOICE, 0, true, 1, true);
        ShadowLooper.idleMainLooper();
        play(3);
        File file = MovieEditModel.getRecFile(activity);
        assertTrue(file.exists());
        recording().stopRec(activity, false);
        ShadowLooper.idleMainLooper();
        // Stopping without keeping deletes the file.
        assertFalse(file.exists());
    }

    @Test(timeout = 20000)
    public void faceCameraWithoutFrontCameraCarriesOnAsPlayOnly() throws Exception {
        // The fallback is checked for both values of isNative.
        for (boolean isNative : new boolean[]{false, true}) {
            PlayingRecFragment.startRec(activity, PlayingRecFragment.RECORDING_PLAY_AND_FACECAM, 0, false, 0, isNative);
            // Gives the fragment up to 50 frames to switch itself to play-only.
            for (int i = 0; i < 50 && !recordingPlayOnly(); i++) {
                play(1);
            }
            assertTrue(recordingPlayOnly());
            // The saved recording type is changed to play-only too.
            assertEquals(PlayingRecFragment.RECORDING_PLAY_ONLY, MovieEditModel.getPlayingRecType(activity));
            long before = framesEncoded();
            play(3);
            // Encoding carries on after the switch.
            assertTrue(framesEncoded() > before);
            PlayingRecFragment.stopRec(activity);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test(timeout = 20000)
    public void storageRunningShortEndsTheRecordingKeepingItsFile() throws Exception {
        // Only 100 blocks free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 100, 100);
        PlayingRecFragment.startRec(activity, PlayingRecFragment.RECORDING_PLAY_ONLY, 0, false, 0, false);
        ShadowLooper.idleMainLooper();
        // The fragment is expected to end on its own within 50 frames.
        for (int i = 0; i < 50 && recording() != null; i++) {
            play(1);
        }
        assertNull(recording());
        assertTrue(MovieEditModel.getRecFile(activity).exists());
    }

    @Test
    public void typeDialogSavesTheChoiceAndClearForgetsIt() {
        final boolean[] dismissed = {false};
        PlayingRecFragment.showPlayingRecView(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed[0] = true;
            }
        });
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at position 2 saves RECORDING_PLAY_AND_VOICE and dismisses the dialog.
        dialog.getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(PlayingRecFragment.RECORDING_PLAY_AND_VOICE, MovieEditModel.getPlayingRecType(activity));
        assertTrue(dismissed[0]);
        PlayingRecFragment.clearRecordingType(activity);
        // clearRecordingType resets the saved type to RECORDING_UNKNOWN.
        assertEquals(PlayingRecFragment.RECORDING_UNKNOWN, MovieEditModel.getPlayingRecType(activity));
    }
}
