/*
 * Scales a TextureView's content so that a preview keeps its aspect and covers the whole view,
 * cropped evenly around the centre. updateMatrix uses the display rotation to decide whether the
 * preview's sides swap. Both updateMatrix and subclasses then call fitContent, which builds the
 * transform and sets it.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

/**
 * A TextureView that shows a camera preview filling the view, cropped, without distortion.
 */
public class PreviewTextureView extends TextureView {

    public PreviewTextureView(Context context) {
        super(context);
    }

    /**
     * Fits a camera2 preview of this size, given in the sensor's landscape orientation, into the
     * view. With the display upright the preview stands turned, so its sides swap.
     */
    public void updateMatrix(int previewWidth, int previewHeight) {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // With the display at ROTATION_0, a 1920x1080 preview is fitted as 1080x1920.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            fitContent(previewHeight, previewWidth);
        } else {
            fitContent(previewWidth, previewHeight);
        }
    }

    /**
     * The texture is stretched to the view; this scales it back to the content's aspect, so
     * that it covers the view around its centre.
     */
    protected void fitContent(int contentWidth, int contentHeight) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before layout the view measures 0x0; returning here avoids dividing by zero and leaves
        // the matrix for a call made after layout.
        if (viewWidth == 0 || viewHeight == 0 || contentWidth == 0 || contentHeight == 0) {
            return;
        }
        // The larger ratio makes the content cover both sides. For a 1000x1000 view and 720x1280
        // content, the ratios are 1.389 and 0.781, so scale is 1.389.
        float scale = Math.max((float) viewWidth / contentWidth, (float) viewHeight / contentHeight);
        Matrix matrix = new Matrix();
        // Because the view already stretches the texture to its own size, the factors are relative
        // to that stretch. With the numbers above, x is 720*1.389/1000 = 1.0 and y is
        // 1280*1.389/1000 ≈ 1.78, so the height overflows and is cropped evenly above and below.
        matrix.setScale(contentWidth * scale / viewWidth, contentHeight * scale / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        setTransform(matrix);
    }
}
