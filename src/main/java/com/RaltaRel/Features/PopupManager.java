/*
 * All three public methods go through show, which builds an AlertDialog on the running activity's
 * UI thread and gives every button the same listener. The listener maps the pressed button to an
 * answer string and sends it to the game object under the callback name it was given. The buttons
 * shown depend on which of later and no are null.
 */
package com.RaltaRel.Features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.RaltaRel.RaltaRelManager;
import com.unity3d.player.UnityPlayer;

/**
 * Pop-ups for the game. The button pressed goes back to the game: OnMessageCallback("ok"),
 * OnDialogCallback("yes" or "no"), OnRatePopupCallback("yes", "later" or "no").
 */
public final class PopupManager {
    private static final String UNITY_RECEIVER = "RaltaRelManager";

    public static void ShowMessage(String title, String msg, String ok) {
        show("OnMessageCallback", title, msg, ok, null, null, null);
    }

    public static void ShowDialog(String title, String msg, String yes, String no) {
        show("OnDialogCallback", title, msg, yes, null, no, null);
    }

    /** Yes also opens url. */
    public static void ShowRateDialog(String title, String msg, String yes, String later, String no, String url) {
        show("OnRatePopupCallback", title, msg, yes, later, no, url);
    }

    private static void show(final String callback, final String title, final String msg, final String yes,
                             final String later, final String no, final String url) {
        final Activity activity = RaltaRelManager.GetInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String answer;
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // A dialog with only a positive button answers "ok", and any other
                            // dialog answers "yes". For example, ShowDialog passes no, so its
                            // positive button gives "yes".
                            answer = (later == null && no == null) ? "ok" : "yes";
                            if (url != null) {
                                // Only the rate dialog passes a url, so only its positive button
                                // opens a link, through the activity that handles ACTION_VIEW.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                            answer = "later";
                        } else {
                            answer = "no";
                        }
                        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, callback, answer);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(yes, listener);
                // The positive button is always added; a null label leaves the neutral or negative
                // button off.
                if (later != null) {
                    builder.setNeutralButton(later, listener);
                }
                if (no != null) {
                    builder.setNegativeButton(no, listener);
                }
                builder.show();
            }
        });
    }
}
