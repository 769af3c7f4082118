/*
 * Builds a transparent full-screen FrameLayout over the activity's content, holding an optional
 * draggable camera preview and an optional recording mark, and removes it again. setViews first
 * tears down any earlier overlay through removeFrames, places each child by setting top and left
 * margins from base-class helpers, and stores mRootFrame and attaches the root only after every
 * child has been added. MovingListener drags the preview by rewriting those same margins.
 * invalidRecordingNotify posts work to mHandler that hides the preview and restarts capture, then
 * tells mListener whether recording must be restarted.
 */
package jp.co.dalrizo.openrec.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;

import jp.co.dalrizo.openrec.ui.PlayingRecFragment;

/**
 * Normal Viewタイプの録画クラス
 *
 * <p/>
 * 通常のビューに録画マークとカメラプレビューをオーバレイ描画し、
 * そのプレビューを動かすことが出来る
 */
public class PlayingRecorderNormal extends PlayerRecorderBase {
    /**
     * プレビュー/マークなどのルートになるView
     */
    protected FrameLayout mRootFrame = null;

    /**
     * コンストラクタ。
     *
     * @see jp.co.dalrizo.openrec.recorder.PlayerRecorderBase#PlayerRecorderBase
     */
    public PlayingRecorderNormal(Context context) {
        super(context);
    }

    /**
     * プレビューやマークなどをオーバレイ表示する
     *
     * {@inheritDoc}
     */
    @Override
    protected boolean setViews(Activity context, int recordingMode, int cameraViewPosition, boolean needRecStatus, int recStatusViewPosition) {
        // Calling setViews again replaces the earlier overlay instead of stacking a second one on
        // the content view.
        if (mRootFrame != null) {
            removeFrames(context);
        }

        // 作成
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        // In face-cam mode, a preview that can't be built aborts setup: the method returns false
        // before the root is stored or attached, so nothing is added to the screen.
        if (recordingMode == PlayingRecFragment.RECORDING_PLAY_AND_FACECAM) {
            try {
                // プレビュー
                setPreview(context, root, cameraViewPosition);
            } catch (Exception e) {
                // プレビューが表示出来なかった場合はエラー
                invalidRecordingNotify();
                return false;
            }

        } else if (recordingMode == PlayingRecFragment.RECORDING_PLAY_AND_VOICE) {
            // Voice mode adds no preview view; it only creates the VoiceRecorder.
            mVoiceRecorder = new VoiceRecorder();
        }

        if (needRecStatus) {
            // 録画マーク
            setRecIcon(context, root, recStatusViewPosition);
        }

        // mRootFrame is set only on the success path, so removeFrames and invalidRecordingNotify
        // see null after a failed setup.
        mRootFrame = root;
        context.addContentView(root, rootParams);
        return true;
    }

    // プレビューのViewを設置
    private void setPreview(Context context, FrameLayout root, int position) throws Exception {
        int cameraSize = getCameraPreviewSize(context);
        FrameLayout.LayoutParams cameraParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // The child is WRAP_CONTENT inside a FrameLayout, so these margins alone fix its position
        // from the top-left; MovingListener later edits the same fields.
        cameraParams.topMargin = getTopPosition(context, position, cameraSize, mOnImmersive);
        cameraParams.leftMargin = getPreviewLeftPosition(context, position, cameraSize, mOnImmersive);
        MovingListener onTouchListener = new MovingListener(context);
        View previewView = createCameraPreviewFrame(context, onTouchListener);
        root.addView(previewView, cameraParams);
    }

    // 録画マークのViewを設置
    private void setRecIcon(Context context, FrameLayout root, int position) {
        int iconSize = getRecIconSize(context);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        iconParams.topMargin = getTopPosition(context, position, iconSize, mOnImmersive);
        iconParams.leftMargin = getRecIconLeftPosition(context, position, iconSize, mOnImmersive);
        View rec_icon = createRecIconFrame(context, iconSize);
        root.addView(rec_icon, iconParams);
    }

    /**
     * プレビューをムービング（タッチイベントを補足する）リスナ
     */
    private static class MovingListener implements OnTouchListener {
        /**
         * Last raw pointer position in screen coordinates, so a delta isn't skewed by the view
         * moving under the finger.
         */
        private int mOldX = 0;
        private int mOldY = 0;
        private int mMargin = 0;

        public MovingListener(Context context) {
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Keeps a 2 dp gap from the parent's edges, in pixels; for example, density 3.0 gives
            // 6 px.
            mMargin = (int) (dm.density * 2.0f);
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            int action = e.getAction();
            int x = (int) e.getRawX();
            int y = (int) e.getRawY();

            switch (action) {
                case MotionEvent.ACTION_MOVE: {
                    View parent = (View) v.getParent();

                    // 移動可能範囲
                    int top_limit = parent.getPaddingTop() + mMargin;
                    int left_limit = parent.getPaddingLeft() + mMargin;
                    int bottom_limit = parent.getHeight() - parent.getPaddingBottom() - mMargin;
                    int right_limit = parent.getWidth() - parent.getPaddingRight() - mMargin;

                    // 移動するViewの大きさ
                    int width = v.getWidth();
                    int height = v.getHeight();

                    ViewGroup.MarginLayoutParams params = (MarginLayoutParams) v.getLayoutParams();
                    // 右方向への移動
                    int left = params.leftMargin + (x - mOldX);
                    if (left < left_limit) {
                        // 左端に到達
                        left = left_limit;
                    } else if (left + width >= right_limit) {
                        // 右端に到達
                        left = right_limit - width;
                    }

                    // 下方向への移動
                    int top = params.topMargin + (y - mOldY);
                    if (top < top_limit) {
                        // 上端に到達
                        top = top_limit;
                    } else if (top + height >= bottom_limit) {
                        // 下端に到達
                        top = bottom_limit - height;
                    }

                    params.leftMargin = left;
                    params.topMargin = top;

                    mOldX = x;
                    mOldY = y;
                    // The margins were changed in place, so the parent must lay out again for the
                    // move to show.
                    parent.requestLayout();

                    break;
                }
                // DOWN, UP and the like only reset the reference point, so the first MOVE of a new
                // drag doesn't jump by the distance covered since the last drag.
                default: {
                    // 移動以外のイベントでは基準点を更新
                    mOldX = x;
                    mOldY = y;
                    break;
                }
            }
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }
    }

    @Override
    protected void removeFrames(Activity context) {
        if (mRootFrame != null) {
            // Clearing mRootFrame afterwards makes a second call a no-op.
            ViewGroup parent = (ViewGroup) mRootFrame.getParent();
            parent.removeView(mRootFrame);
            mRootFrame = null;
        }
    }

    /**
     * プレビューへのビデオRecが停止した場合には、そのViewを消す　
     */
    @Override
    protected void invalidRecordingNotify() {
        // Runs on mHandler's thread. restart_recording ends up false only when an overlay with a
        // preview existed and capture could fall back to running without it.
        final Runnable invalidRecRunnable = new Runnable() {
            @Override
            public void run() {
                boolean restart_recording = true;
                if (mRootFrame != null && mCameraPreview != null) {
                    // Stops recording, hides the preview's container, drops the preview reference,
                    // shows the recording mark, and then starts capture again.
                    stopRecInternal();

                    ((View) mCameraPreview.getParent()).setVisibility(View.INVISIBLE);
                    mCameraPreview = null;
                    setIconVisible(View.VISIBLE);
                    restart_recording = false;

                    startCaptureInternal();
                }
                if (mListener != null) {
                    mListener.invalidRecordingNotify(restart_recording);
                }
            }
        };
        mHandler.post(invalidRecRunnable);
    }
}
