/*
 * Drives the camera recording fragments, MovieRecFragment on the old Camera API and
 * MovieRec2Fragment on camera2, under Robolectric with ShadowPreparingMediaRecorder, so an output
 * file exists once prepare has run. The shadow recorder writes no media, so the test writes each
 * segment itself with writeMp4 at the path RecFragmentBase.getFilePath gives. It then checks
 * through seconds() that stopping joined the segments into one MP4 whose length is their sum.
 * Cameras are added through ShadowCamera or the CameraManager shadow, and camera2 work is run by
 * idling the CameraBackground looper and then the main looper.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.MemoryDataSourceImpl;

import jp.co.dalrizo.openrec.ShadowPreparingMediaRecorder;
import jp.co.dalrizo.openrec.recorder.PlayingRecordCamera2View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPreparingMediaRecorder.class)
public class CameraRecordingTest {

    /** What the device's recorder writes: an MP4 of AAC frames of 1024 samples at 44.1 kHz. */
    static void writeMp4(String path, int frames) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        // The ADTS frame length counts the 7-byte header plus the 16-byte payload, 23 in all.
        int length = 7 + 16;
        for (int i = 0; i < frames; i++) {
            // The 13-bit frame length is split across three header bytes: its top 2 bits, then its
            // middle 8 bits, then its low 3 bits shifted into the top of the next byte.
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (length >> 11)),
                    (byte) ((length >> 3) & 0xFF), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            // A payload of 16 zero bytes per frame.
            adts.write(new byte[16]);
        }
        Movie movie = new Movie();
        // AACTrackImpl parses the ADTS stream from memory, and DefaultMp4Builder wraps that track
        // in an MP4 container.
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(ByteBuffer.wrap(adts.toByteArray()))));
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    static double seconds(String path) throws Exception {
        Track track = MovieCreator.build(path).getTracks().get(0);
        // The duration is in the track's timescale units, so dividing by the timescale gives
        // seconds: for example, 43 frames * 1024 / 44100 ≈ 0.998 s.
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }

    private static Activity activityWith(Fragment fragment) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // commitNow attaches the fragment synchronously, and idling the main looper then runs the
        // work it posted.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The fragment's preview, its texture made by the host. */
    private static TextureView showPreview(RecFragmentBase fragment) {
        // The preview is the first child of rec_wrapper_layout. Setting a texture on it stands in
        // for the one the platform would create.
        TextureView preview = (TextureView) ((ViewGroup) fragment.getView().findViewById(jp.co.dalrizo.openrec.R.id.rec_wrapper_layout)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        return preview;
    }

    /** Runs what the camera2 fragment's background thread, then the main thread, have queued. */
    private static void idleCameraThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only live CameraBackground threads are idled, since a looper whose thread has ended
            // has nothing left to run.
            if (looper.getThread().getName().equals("CameraBackground") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Stops with nothing recorded; records, pauses, resumes and stops; records, pauses and stops;
     * the device writing each segment. Then deletes.
     */
    private static void recordSegmentsAndStop(RecFragmentBase fragment, String path) throws Exception {
        File first = new File(RecFragmentBase.getFilePath(path, 0));
        File second = new File(RecFragmentBase.getFilePath(path, 1));
        // Stopping before any recording still reports true and produces no output file.
        assertTrue(fragment.stopRecPre());
        fragment.stopRec();
        fragment.stopRecPost();
        assertFalse(new File(path).exists());

        assertTrue(fragment.startRec());
        // The first segment, index 0, is 43 frames long.
        writeMp4(first.getPath(), 43);
        fragment.pauseRec();
        assertTrue(fragment.resumeRec());
        writeMp4(second.getPath(), 86);
        assertTrue(fragment.stopRecPre());
        fragment.stopRec();
        // 43 + 86 = 129 frames * 1024 / 44100 ≈ 2.995 s, which shows that stopRec joined both
        // segments and deleted the segment files.
        assertEquals(129 * 1024 / 44100.0, seconds(path), 0.001);
        assertFalse(first.exists() || second.exists());
        fragment.stopRecPost();

        assertTrue(fragment.startRec());
        writeMp4(first.getPath(), 43);
        fragment.pauseRec();
        assertTrue(fragment.stopRecPre());
        fragment.stopRec();
        // Only the first segment counts, 43 frames ≈ 0.998 s, since the earlier second-segment
        // file was already deleted and is not joined again.
        assertEquals(43 * 1024 / 44100.0, seconds(path), 0.001);
        assertFalse(first.exists() || second.exists());
        fragment.stopRecPost();
        // deleteRec removes the joined output itself.
        fragment.deleteRec();
        assertFalse(new File(path).exists());
    }

    @Test
    public void movieRecFragmentRecordsSegmentsIntoOneMp4() throws Exception {
        addFrontCamera();
        // A separate activity is set up only to get a files directory for the output path.
        String path = new File(Robolectric.setupActivity(Activity.class).getFilesDir(), "movie.mp4").getPath();
        MovieRecFragment fragment = MovieRecFragment.newInstance(Gravity.RIGHT | Gravity.BOTTOM, path);
        activityWith(fragment);
        assertTrue(fragment.isInitializedCamera());
        // The gravity passed to newInstance ends up in the fragment view's FrameLayout parameters.
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) fragment.getView().getLayoutParams()).gravity);
        recordSegmentsAndStop(fragment, path);
    }

    @Test
    public void withoutFrontCameraEachFragmentShowsInvalidStartAndStillEndsInit() {
        // No camera has been added in this test, so the fragment's open attempt fails.
        MovieRec2Fragment camera2 = MovieRec2Fragment.newInstance(Gravity.TOP, "/sdcard/movie.mp4");
        // The camera2 fragment only tries its camera once its preview texture is available, which
        // endsInitWithoutCamera triggers.
        assertTrue(endsInitWithoutCamera(camera2));
        assertNotNull(camera2.getFragmentManager().findFragmentByTag("alert_dialog"));

        MovieRecFragment fragment = MovieRecFragment.newInstance(Gravity.TOP, "/sdcard/movie.mp4");
        assertTrue(endsInitWithoutCamera(fragment));
        Activity activity = fragment.getActivity();
        AlertDialogFragment dialog = (AlertDialogFragment) activity.getFragmentManager().findFragmentByTag("alert_dialog");
        assertEquals("Recording could not be started.", ((TextView) dialog.getView().findViewById(jp.co.dalrizo.openrec.R.id.alert_dialog_text)).getText().toString());
        // The positive button dismisses the dialog, and the fragment is gone once the main looper
        // has run.
        dialog.getView().findViewById(jp.co.dalrizo.openrec.R.id.alert_dialog_positive_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("alert_dialog"));
        // The camera is free by the time the fragment resumes; it has still no preview to show.
        addFrontCamera();
        fragment.onResume();
        // The camera now exists, but the fragment still does not report itself initialized.
        assertFalse(fragment.isInitializedCamera());
    }

    @Test
    public void movieRecFragmentStartsAPendingRecordingOnceWithALiveCamera() throws Exception {
        addFrontCamera();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // The device refuses both tries to record while the output's folder is missing.
        File folder = new File(controller.get().getFilesDir(), "later");
        MovieRecFragment fragment = MovieRecFragment.newInstance(Gravity.TOP, new File(folder, "movie.mp4").getPath());
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        showPreview(fragment);
        // Fails while the output folder is missing, and succeeds once it exists.
        assertFalse(fragment.startRec());
        folder.mkdir();
        assertTrue(fragment.startRec());
        // A pause and resume cycle in the middle of a recording.
        controller.pause().resume();
        MediaRecorder recorder = fragment.mRecorder;
        // The recorder's camera has not been released by the pause and resume.
        assertFalse(shadowOf(((ShadowMediaRecorder) Shadow.extract(recorder)).getCamera()).isReleased());
        controller.pause().resume();
        // A second cycle keeps the same recorder instance rather than making a new one.
        assertSame(recorder, fragment.mRecorder);
    }

    private static boolean endsInitWithoutCamera(RecFragmentBase fragment) {
        // A one-element array, so that the anonymous callback can set it.
        final boolean[] ended = {false};
        fragment.setInitCallback(new RecFragmentBase.InitCallback() {
            @Override
            public void initEnd() {
                ended[0] = true;
            }
        });
        activityWith(fragment);
        if (fragment instanceof MovieRec2Fragment) {
            TextureView preview = showPreview(fragment);
            // The listener is fired by hand to signal that the preview's texture is available.
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 270, 270);
            ShadowLooper.idleMainLooper();
        }
        // True only when initEnd ran and the camera did not become initialized.
        return ended[0] && !fragment.isInitializedCamera();
    }

    @Test
    public void camera2SizesAreTheSmallestThatServe() {
        Size[] sizes = {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)};
        // With these sizes, chooseVideoSize returns the smallest one, 320x240.
        assertEquals(new Size(320, 240), PlayingRecordCamera2View.chooseVideoSize(sizes));
        // Of the two 4:3 sizes, 320x240 is smaller than 400x300, so 640x480 is the smallest 4:3
        // size that covers it.
        assertEquals(new Size(640, 480), PlayingRecordCamera2View.chooseOptimalSize(sizes, 400, 300, new Size(4, 3)));
        // 1920x1080 and 1280x720 are 16:9 and at least 1000x300; the smaller of the two wins.
        assertEquals(new Size(1280, 720), PlayingRecordCamera2View.chooseOptimalSize(sizes, 1000, 300, new Size(16, 9)));
        // No 4:3 size is 2000 wide, and the result is then 1920x1080, the first and largest size
        // listed.
        assertEquals(new Size(1920, 1080), PlayingRecordCamera2View.chooseOptimalSize(sizes, 2000, 300, new Size(4, 3)));
    }

    private static void addFrontCamera2(Activity activity) {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The characteristics the camera2 fragment reads: a front lens, sensor orientation 270,
        // and an output map with only 640x480 and 320x240.
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        // Registers the camera under id "1" with the activity's CameraManager shadow.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("1", front);
    }

    @Test
    public void movieRec2FragmentRecordsSegmentsIntoOneMp4() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        addFrontCamera2(activity);
        String path = new File(activity.getFilesDir(), "movie2.mp4").getPath();
        MovieRec2Fragment fragment = MovieRec2Fragment.newInstance(Gravity.LEFT, path);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TextureView preview = showPreview(fragment);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 270, 270);
        // Runs the camera open and session setup queued on CameraBackground, then what they posted
        // back to the main thread.
        idleCameraThreads();
        assertTrue(fragment.isInitializedCamera());
        recordSegmentsAndStop(fragment, path);
    }

    @Test(timeout = 10000)
    public void movieRec2FragmentPausedWhileItsCameraOpensOrFailsToRecordLetsGoOfItsLock() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        addFrontCamera2(controller.get());
        // The device refuses the recorder while the output's folder is missing.
        String path = new File(controller.get().getFilesDir(), "later/movie2.mp4").getPath();
        MovieRec2Fragment fragment = MovieRec2Fragment.newInstance(Gravity.LEFT, path);
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TextureView preview = showPreview(fragment);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 270, 270);
        // pause must return within 5 s, well inside the test's 10 s timeout.
        long start = System.nanoTime();
        controller.pause();
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        // The semaphore is private, so it is read by reflection. One available permit means pause
        // let go of the lock.
        Field lock = MovieRec2Fragment.class.getDeclaredField("mCameraOpenCloseLock");
        lock.setAccessible(true);
        assertEquals(1, ((Semaphore) lock.get(fragment)).availablePermits());
    }
}
