package unnamed;

import android.util.Log;

import java.util.HashMap;
import java.util.Vector;

import jp.co.dalrizo.openrec.SoundPool;

/**
 *
 * A worker that performs long-running actions
 * (e.g., sound loading) for SoundPool on its own thread.
 */

public final class SoundPoolWorker implements Runnable {
    /**
     * Static, so every worker shares one cap; each constructor call overwrites it, and the last
     * worker created sets the limit for all of them.
     */
    private static int SOUND_MAX_ACTIVE = 5;
    private Object stateLock = new Object();    // Protects running and soundPoolQueue
    private Object flagLock = new Object();        // Protects finished
    private boolean running = false;
    private boolean finished = false;
    private SoundPool soundPool;
    private Vector<SoundPoolMessage> soundPoolQueue;
    private HashMap<Integer, SoundPoolMessage> indexMap;

    public SoundPoolWorker(SoundPool pool, int maxActiveSound) {
        soundPool = pool;
        SOUND_MAX_ACTIVE = maxActiveSound;
        soundPoolQueue = new Vector<>(SOUND_MAX_ACTIVE);
        indexMap = new HashMap<>(SOUND_MAX_ACTIVE);
        // Both flags are set before the thread starts, so the first isRunning() check in run()
        // sees true.
        setFinished(false);
        setRunning(true);
        Thread thread = new Thread(this, "SoundPoolThread");
        thread.start();
    }

    private void setRunning(boolean value) {
        synchronized (stateLock) {
            running = value;
        }
    }

    private boolean isRunning() {
        synchronized (stateLock) {
            return running;
        }
    }

    private int queueSize() {
        synchronized (stateLock) {
            return soundPoolQueue.size();
        }
    }

    private void setFinished(boolean value) {
        synchronized (flagLock) {
            finished = value;
        }
    }

    private boolean isFinished() {
        synchronized (flagLock) {
            return finished;
        }
    }

    /**
     * Notifies the sound worker to stop and waits until it does.
     */
    public final void stop() {
        setRunning(false);
        // Busy-waits in 1 ms steps until run() leaves its loop and sets finished.
        while (!isFinished()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {}
        }
        soundPoolQueue.clear();
        indexMap.clear();
        soundPoolQueue.add(new SoundPoolMessage(-2, 0));
    }

    /**
     * Refuses the message when the worker is stopped or the queue already holds
     * SOUND_MAX_ACTIVE entries; with a cap of 5, a sixth pending message is discarded.
     * @return whether the message was queued
     */
    private boolean enqueue(SoundPoolMessage message, int sampleID) {
        // reject the message if the queue is full
        if ((queueSize() < SOUND_MAX_ACTIVE) && isRunning()) {
            // enqueue the message
            synchronized (stateLock) {
                soundPoolQueue.add(message);
                // -1000 marks a message that is not tied to a sample
                if (sampleID != -1000) {
                    // Keeps the message itself, which removeSample finds wherever earlier
                    // removals have moved it in the queue.
                    indexMap.put(sampleID, message);
                }
            }
            return true;
        }
        return false;
    }

    public final void run() {
        // Polls the queue, sleeping 1 ms when it is empty.
        while (isRunning()) {
            boolean processMessage = queueSize() > 0;
            if (processMessage) {
                SoundPoolMessage message;
                synchronized (stateLock) {
                    // removeSample may have taken the last message since the size check.
                    if (soundPoolQueue.isEmpty()) {
                        continue;
                    }
                    message = soundPoolQueue.get(0);
                    soundPoolQueue.remove(0);
                }

                // message types: 1 = load, 2 = queue request, -2 = stop
                switch (message.type) {
                    case 2:
                        soundPool.postRequest(new SoundPoolRequest(2, message.sampleId, message.size, message.data));
                        break;
                    case 1:
                        int sampleID = message.sampleId;
                        AudioSample sample = soundPool.getSample(sampleID);
                        int sampleSize;
                        if (sample != null) {
                            // load() returns 0 on success and -1 on failure, so the posted size is
                            // -1 for both a failed load and a missing sample.
                            sampleSize = sample.load();
                        } else {
                            sampleSize = -1;
                        }
                        soundPool.postRequest(new SoundPoolRequest(1, sampleID, sampleSize));
                        break;
                    case -2:
                        Log.d("SoundPoolThread", "goodbye");
                        setRunning(false);
                        break;
                    default:
                        break;
                }

            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
        // This is the only place finished becomes true, which is what stop() waits for.
        setFinished(true);
    }

    public final void queueAction(int sampleID, int action) {
        SoundPoolMessage message = new SoundPoolMessage(2, sampleID, action, null);
        // Tagged -1000, so the message is not indexed and removeSample() cannot find it.
        enqueue(message, -1000);
    }

    public final boolean loadSample(int sampleID) {
        SoundPoolMessage message = new SoundPoolMessage(1, sampleID);
        return enqueue(message, sampleID);
    }

    public final boolean queueBuffer(int sampleID, byte[] buffer, int size) {
        SoundPoolMessage message = new SoundPoolMessage(
                2, sampleID, size, buffer);
        return enqueue(message, sampleID);
    }

    public final void removeSample(int sampleId) {
        try {
            // An unknown id, or a message the worker has already taken, leaves the queue as it is.
            synchronized (stateLock) {
                soundPoolQueue.remove(indexMap.get(sampleId));
                indexMap.remove(sampleId);
            }
        }
        catch (Exception e) {
            // ignored
        }
    }
}
