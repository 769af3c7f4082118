/*
 * Renders and submits one video frame to the encoder's input window surface while recording,
 * working through static accessors on the encoder. A run marks the encoder's frame busy and
 * prepares the frame. It posts a drain message to the encoder's handler, makes the input surface
 * current and may feed a square camera crop to native code. It then either stamps and swaps the
 * surface buffers or backs off. Any exception skips the rest of the frame, and the busy flag set
 * here is cleared in every case.
 */
package unnamed;

import android.graphics.Bitmap;

import jp.co.dalrizo.openrec.NativeInterface;
import jp.co.dalrizo.openrec.TextureMovieEncoder;

public final class EncoderFrameTask implements Runnable {
    public EncoderFrameTask(TextureMovieEncoder encoder) {
        this.encoder = encoder;
    }
    final TextureMovieEncoder encoder;

    public final void run() {
        if (TextureMovieEncoder.getInputWindowSurface(this.encoder) == null) {
            return;
        }

        if (this.encoder.isRecording()) {
            TextureMovieEncoder.setFrameBusy(this.encoder, true);

            try {
                // Waits 2 ms once if no frame is ready, then prepares the frame whether or not one
                // arrived.
                if (!TextureMovieEncoder.hasFrameAvailable(this.encoder))
                {
                    Thread.sleep(2);
                }

                TextureMovieEncoder.prepareFrame(this.encoder);

                TextureMovieEncoder.getHandler(this.encoder).sendMessage(TextureMovieEncoder.getHandler(this.encoder).obtainMessage(TextureMovieEncoder.MSG_DRAIN));

                // The swap below and any drawing on this thread then target the encoder's input
                // surface.
                TextureMovieEncoder.getInputWindowSurface(this.encoder).makeCurrent();

                if (TextureMovieEncoder.isFaceCameraEnabled(this.encoder) == true) {
                    // Initialize the face camera once
                    if (TextureMovieEncoder.isFaceCameraInitialized(this.encoder) == false){
                        NativeInterface.InitFaceCamera(TextureMovieEncoder.getFaceCameraConfig(this.encoder));
                        TextureMovieEncoder.setFaceCameraInitialized(this.encoder, true);
                    }

                    // Pass a centered square crop of the camera frame to native code
                    if (TextureMovieEncoder.hasCameraFrame(this.encoder) == true) {
                        TextureMovieEncoder.getCameraBitmap(this.encoder).setPixels(TextureMovieEncoder.getCameraPixels(this.encoder), 0, TextureMovieEncoder.getCameraFrameWidth(this.encoder), 0, 0, TextureMovieEncoder.getCameraFrameWidth(this.encoder), TextureMovieEncoder.getCameraFrameHeight(this.encoder));
                        // Landscape case: the square's side is the height and its left edge is
                        // (width-height)/2, e.g. 1280x720 gives a 720x720 square starting at x =
                        // 280.
                        if (TextureMovieEncoder.getCameraBitmap(this.encoder).getWidth() > TextureMovieEncoder.getCameraBitmap(this.encoder).getHeight()) {
                            NativeInterface.UpdateCameraFrame(Bitmap.createBitmap(TextureMovieEncoder.getCameraBitmap(this.encoder), (TextureMovieEncoder.getCameraBitmap(this.encoder).getWidth() - TextureMovieEncoder.getCameraBitmap(this.encoder).getHeight()) / 2, 0, TextureMovieEncoder.getCameraBitmap(this.encoder).getHeight(), TextureMovieEncoder.getCameraBitmap(this.encoder).getHeight()), TextureMovieEncoder.getCameraFrameOption(this.encoder), TextureMovieEncoder.getCameraFrameMode(this.encoder));
                        } else {
                            // Portrait case: the square is centred vertically, at y = (height-width)/2.
                            NativeInterface.UpdateCameraFrame(Bitmap.createBitmap(TextureMovieEncoder.getCameraBitmap(this.encoder), 0, (TextureMovieEncoder.getCameraBitmap(this.encoder).getHeight() - TextureMovieEncoder.getCameraBitmap(this.encoder).getWidth()) / 2, TextureMovieEncoder.getCameraBitmap(this.encoder).getWidth(), TextureMovieEncoder.getCameraBitmap(this.encoder).getWidth()), TextureMovieEncoder.getCameraFrameOption(this.encoder), TextureMovieEncoder.getCameraFrameMode(this.encoder));
                        }
                    }
                }

                // True stamps the frame with the current nanoTime converted by RecordingSettings
                // and swaps it to the encoder; false requests a garbage collection and pauses 10
                // ms without swapping.
                if (NativeInterface.FboToDisp()) {
                    long nano = System.nanoTime();
                    TextureMovieEncoder.getInputWindowSurface(this.encoder).setPresentationTime(RecordingSettings.toPresentationTime(nano));
                    TextureMovieEncoder.getInputWindowSurface(this.encoder).swapBuffers();
                } else {
                    System.gc();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                    }
                }
            } catch (Exception e) {
                // the frame is dropped
            } finally {
                TextureMovieEncoder.setFrameBusy(this.encoder, false);
            }

        }
    }
}
