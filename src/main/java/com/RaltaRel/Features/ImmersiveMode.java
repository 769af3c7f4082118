/*
 * Both public methods go through setSystemUiVisibility. It takes the running activity from
 * RaltaRelManager and posts the flag change to that activity's UI thread, so callers need not be
 * on it.
 */
package com.RaltaRel.Features;

import android.app.Activity;
import android.view.View;

import com.RaltaRel.RaltaRelManager;

/**
 * Full-screen immersive-sticky mode on the running activity's window, set on its UI thread.
 */
public final class ImmersiveMode {
    /**
     * The layout flags lay content out as if the bars were hidden, and the hide flags remove the
     * status and navigation bars. Sticky lets a swipe show the bars briefly without leaving the
     * mode.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void enableImmersiveMode() {
        setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    /** Enabled while the window has focus, cleared when it loses it. */
    public static void onWindowFocusChanged(boolean hasFocus) {
        setSystemUiVisibility(hasFocus ? IMMERSIVE_FLAGS : 0);
    }

    private static void setSystemUiVisibility(final int flags) {
        final Activity activity = RaltaRelManager.GetInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        });
    }
}
