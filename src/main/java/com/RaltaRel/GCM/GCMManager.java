/*
 * Construction starts GCM registration on a background thread when Play services are available.
 * AddNotification takes the next request code from a count kept in the "GCMManager" preferences.
 * CancelNotificaitons walks every code handed out, cancels each alarm, resets the count and clears
 * shown notifications. Everything uses the context given to the constructor.
 */
package com.RaltaRel.GCM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.RaltaRel.RaltaRelManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Push registration through Google Cloud Messaging, whose token goes to the game as
 * OnRegisterGCMCallback, and local notifications posted by AlarmBroadcastReceiver.
 */
public class GCMManager {
    private static final String UNITY_RECEIVER = "RaltaRelManager";
    /** AlarmMgr holds request codes 0 to 19; local notifications take theirs from 20 on. */
    private static final int FIRST_REQUEST_CODE = 20;
    /** How many request codes are handed out, kept across GCMManager objects and starts. */
    private static final String NOTIFICATION_COUNT = "notificationCount";

    private final Context mContext;

    public GCMManager(Activity activity, Context context, final String senderId) {
        mContext = context;
        // Without Play services, no registration is tried and no callback is sent. mContext is
        // already set, so local notifications still work.
        if (!((RaltaRelManager) activity).checkPlayServices()) {
            return;
        }
        // Registration talks to the network, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = GoogleCloudMessaging.getInstance(mContext).register(senderId);
                    UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnRegisterGCMCallback", token);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Shows message as a notification seconds from now. */
    public void AddNotification(int seconds, String message) {
        SharedPreferences notifications = notifications();
        int count = notifications.getInt(NOTIFICATION_COUNT, 0);
        // The count is stored before the alarm is set. For example, the first call after a reset
        // gets count 0 and code 20 and leaves 1 stored; the third call gets code 22.
        notifications.edit().putInt(NOTIFICATION_COUNT, count + 1).apply();
        int requestCode = FIRST_REQUEST_CODE + count;
        Intent intent = new Intent(mContext, AlarmBroadcastReceiver.class);
        // The request code is also the notification id, so separately scheduled notifications do
        // not replace one another.
        intent.putExtra("nType", requestCode);
        intent.putExtra("Title", mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString());
        intent.putExtra("Msg", message);
        // Each request code gives its own PendingIntent. Reusing a code would make
        // FLAG_UPDATE_CURRENT overwrite the earlier alarm's extras.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock time and wakes the device. The multiply is done in long, so
        // 3600 seconds gives 3,600,000 ms with no int overflow.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pending);
    }

    /** Cancels the notifications not yet shown and clears the ones shown. */
    public void CancelNotificaitons() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences notifications = notifications();
        int count = notifications.getInt(NOTIFICATION_COUNT, 0);
        for (int i = 0; i < count; i++) {
            // PendingIntent matching ignores extras, so a bare intent with the same component and
            // code finds the scheduled alarm.
            alarmManager.cancel(PendingIntent.getBroadcast(mContext, FIRST_REQUEST_CODE + i,
                    new Intent(mContext, AlarmBroadcastReceiver.class), 0));
        }
        // Removing the count makes the next AddNotification start at code 20 again.
        notifications.edit().remove(NOTIFICATION_COUNT).apply();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private SharedPreferences notifications() {
        return mContext.getSharedPreferences("GCMManager", Context.MODE_PRIVATE);
    }
}
