/*
 * Tests SoundPool under Robolectric by giving it real WAV files whose PCM is also registered with
 * ShadowMediaExtractor, so the pool's decoding path finds a raw-audio track, while notASound gives
 * a descriptor with no track at all. loaded() polls getSample until the sample is ready or
 * dropped. holdWorker and workerWaiting freeze the pool's worker thread, named SoundPoolThread, on
 * the pool's monitor while the test holds it, so later requests queue in a known order.
 * ShadowAudioTrack listeners observe what playback writes, and one test swaps in a decoder shadow
 * that lags.
 */
package jp.co.dalrizo.openrec;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import unnamed.AudioSample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundPoolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A sound file made for the run: a WAV of frames 16-bit frames. */
    private FileDescriptor wav(String name, int rate, int channels, int frames) throws Exception {
        // Two bytes per 16-bit sample per channel: beep's 2205 mono frames give 4410 bytes, and
        // chime's 4410 stereo frames give 17640.
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0; i < pcm.length; i++) {
            // A repeating non-silent pattern, wrapping modulo 256 by the byte cast.
            pcm[i] = (byte) (i * 7);
        }
        // A 44-byte little-endian WAV header: the RIFF size is 36 plus the data length, the fmt
        // chunk is 16 bytes with format 1, the byte rate is rate*channels*2 (176400 for chime),
        // and the block align is channels*2.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
        // load() receives this descriptor, and the DataSource below is keyed on the same
        // descriptor with offset 0 and the file's full length.
        FileDescriptor fd = new FileInputStream(file).getFD();
        // The device's extractor reads the WAV as this PCM track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(fd, 0L, file.length()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels), pcm);
        return fd;
    }

    private FileDescriptor notASound() throws Exception {
        File file = folder.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a sound".getBytes());
        }
        return new FileInputStream(file).getFD();
    }

    /** Waits until the sample is ready (true) or was dropped as failed (false). */
    private static boolean loaded(SoundPool pool, int sampleId) throws InterruptedException {
        // 500 tries at 10 ms each give up after about 5 s.
        for (int i = 0; i < 500; i++) {
            AudioSample sample = pool.getSample(sampleId);
            // A null sample means the pool dropped the id after a failed load. State 2 is the
            // ready state the loop waits for.
            if (sample == null || sample.getState() == 2) {
                return sample != null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("sample " + sampleId + " neither loaded nor failed");
    }

    @Test(timeout = 20000)
    public void loadsSoundsDropsWhatIsNoneAndPlaysTheReadyOnes() throws Exception {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        SoundPool pool = new SoundPool(5);
        // Each length is the header plus the data: 44 + 4410 = 4454 for beep, 44 + 17640 = 17684
        // for chime, and the 11 bytes of "not a sound" for notes.
        int beep = pool.load(wav("beep.wav", 22050, 1, 2205), 0, 44 + 4410);
        int chime = pool.load(wav("chime.wav", 44100, 2, 4410), 0, 44 + 17640);
        int notes = pool.load(notASound(), 0, 11);

        assertTrue(loaded(pool, beep));
        assertTrue(loaded(pool, chime));
        // The text file has no track for the extractor, so its load fails and getSample then gives
        // null.
        assertFalse(loaded(pool, notes));
        AudioSample chimeSample = pool.getSample(chime);
        assertEquals(44100, chimeSample.getSampleRate());
        assertEquals(2, chimeSample.getNumChannels());
        assertEquals(4410, chimeSample.getFrameCount());
        assertEquals(2205, pool.getSample(beep).getFrameCount());

        // An id dropped after a failed load cannot be played.
        assertFalse(pool.play(notes));
        assertTrue(pool.play(chime));
        // Waits up to about 5 s for all of chime's 17640 PCM bytes to reach the AudioTrack
        // listener.
        for (int i = 0; i < 500 && played.size() < 17640; i++) {
            Thread.sleep(10);
        }
        // Exactly the decoded size arrives: nothing is padded, repeated or lost on the way to the
        // track.
        assertEquals(17640, played.size());

        pool.unload(chime);
        // Once unloaded, the id is no longer playable.
        assertFalse(pool.play(chime));
        pool.release();
    }

    /** The device's decoder: like a real one, it hands out each output a call later. */
    @Implements(MediaCodec.class)
    public static class ShadowLaggingMediaCodec extends ShadowMediaCodec {
        /**
         * Flips on every call, so calls 1, 3, 5 and so on return INFO_TRY_AGAIN_LATER and only
         * calls 2, 4, 6 reach the base shadow's real dequeue.
         */
        private boolean lagged;

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            lagged = !lagged;
            return lagged ? MediaCodec.INFO_TRY_AGAIN_LATER : super.native_dequeueOutputBuffer(info, timeoutUs);
        }
    }

    @Test(timeout = 20000)
    @Config(shadows = ShadowLaggingMediaCodec.class)
    public void aLaggingDecoderStillGivesTheWholeSound() throws Exception {
        SoundPool pool = new SoundPool(5);
        // 124 = 44 header bytes + 80 mono frames * 2 bytes.
        int beep = pool.load(wav("beep.wav", 8000, 1, 80), 0, 124);
        assertTrue(loaded(pool, beep));
        // All 80 frames arrive even though every other dequeue reported no output.
        assertEquals(80, pool.getSample(beep).getFrameCount());
        pool.release();
    }

    @Test(timeout = 20000)
    public void unloadRemovesThatSoundsRequestAfterEarlierOnesLeftTheQueue() throws Exception {
        SoundPool pool = new SoundPool(5);
        FileDescriptor a = wav("a.wav", 8000, 1, 80);
        FileDescriptor b = wav("b.wav", 8000, 1, 80);
        FileDescriptor c = wav("c.wav", 8000, 1, 80);
        int first;
        int second;
        int third;
        // While the test holds the pool's monitor, the worker, once busy with holdWorker's load,
        // blocks, and these loads and unloads only queue.
        synchronized (pool) {
            holdWorker(pool);
            first = pool.load(a, 0, 124);
            second = pool.load(b, 0, 124);
            third = pool.load(c, 0, 124);
            // Unloading first and second while their requests are still queued must remove exactly
            // those requests, so third is still loaded afterwards.
            pool.unload(first);
            pool.unload(second);
        }
        assertTrue(loaded(pool, third));
        assertNull(pool.getSample(second));
        pool.release();
    }

    @Test(timeout = 20000)
    public void loadAndPlayTheWorkerRefusesAreReportedRefused() throws Exception {
        // Loads b before holding the worker, so that b is ready to be played from the queue.
        SoundPool pool = new SoundPool(2);
        int b = pool.load(wav("b.wav", 8000, 1, 80), 0, 124);
        assertTrue(loaded(pool, b));
        FileDescriptor a = wav("a.wav", 8000, 1, 80);
        FileDescriptor c = wav("c.wav", 8000, 1, 80);
        int first;
        synchronized (pool) {
            holdWorker(pool);
            // With the worker held, the queue of this pool of 2 accepts the load of a and the play
            // of b, then refuses the next load, which returns 0, and the next play, which returns
            // false.
            first = pool.load(a, 0, 124);
            assertTrue(pool.play(b));
            assertEquals(0, pool.load(c, 0, 124));
            assertFalse(pool.play(b));
        }
        // 0 is a refusal, not a sample id.
        assertNull(pool.getSample(0));
        // The accepted load of a still completes after the monitor is let go.
        assertTrue(loaded(pool, first));
        pool.release();
    }

    @Test(timeout = 20000)
    public void playsHoldAtMostMaxStreamsTracks() throws Exception {
        // Copy-on-write because the listener adds from playback threads while the test thread
        // reads.
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        SoundPool pool = new SoundPool(2);
        int beep = pool.load(wav("beep.wav", 8000, 1, 80), 0, 124);
        assertTrue(loaded(pool, beep));
        for (int i = 0; i < 4; i++) {
            assertTrue(pool.play(beep));
            // Waits for a write from this play before starting the next, so the tracks arrive in
            // play order.
            while (tracks.size() <= i) {
                Thread.sleep(5);
            }
        }
        // After four plays in a pool of 2, the second play's track has been released to
        // uninitialized while the third play's track is still initialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(1).getState());
        assertEquals(AudioTrack.STATE_INITIALIZED, tracks.get(2).getState());
        pool.release();
    }

    /** The worker takes a load and then waits for the pool, held by the caller, so the next requests queue up. */
    private void holdWorker(SoundPool pool) throws Exception {
        // The worker picks up this failing load, then blocks trying to enter the pool's monitor,
        // which the caller holds.
        pool.load(notASound(), 0, 11);
        while (!workerWaiting()) {
            Thread.sleep(5);
        }
    }

    private static boolean workerWaiting() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // BLOCKED is the state of a thread waiting to enter a monitor, which is how the held
            // worker shows up.
            if (thread.getName().equals("SoundPoolThread") && thread.getState() == Thread.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }
}
