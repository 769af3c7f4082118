/*
 * Runs when an alarm aimed at this receiver fires, such as one set by GCMManager. It builds the
 * notification from the intent's extras and uses a channel on Android 8.0 and later. It posts the
 * notification under the id the intent carries, so alarms with different ids show separately.
 */
package com.RaltaRel.GCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.RaltaRel.RaltaRelManager;

/**
 * Posts the notification of a fired alarm: the intent's "Title" and "Msg" under the id "nType".
 * Tapping it opens the game.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "alarms";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this runs on every alarm. The
            // channel is named after the app's label.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent game = new Intent(context, RaltaRelManager.class);
        // SINGLE_TOP reuses the game activity when it is already on top instead of stacking
        // another one.
        game.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("Title"))
                .setContentText(intent.getStringExtra("Msg"))
                .setContentIntent(PendingIntent.getActivity(context, 0, game, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        // A notification already showing with the same id is replaced. An intent with no nType
        // uses 0.
        manager.notify(intent.getIntExtra("nType", 0), builder.build());
    }
}
