/*
 * Robolectric tests of the game's Android host activity. Each test builds the activity through
 * setup, then calls its public methods as game scripts would. The game's side is read from
 * standard output: launch swaps System.out for a buffer, and sent drains the main looper before
 * reading and clearing that buffer. Each assertion therefore sees only the messages sent since the
 * last read. Play services, alarms, notifications, dialogs, wake locks and intent senders come
 * from Robolectric shadows, and owned purchases are recorded through
 * InAppBillingService.recordPurchase.
 */
package com.RaltaRel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.RaltaRel.AdvertiseID.AdvertisingIdClientInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RaltaRelManagerTest {
    /**
     * Collects everything printed during a test; the autoflush set in launch makes each println
     * land here at once.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private RaltaRelManager game;

    @Before
    public void launch() {
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
        // setup drives the activity through create, start and resume, so the start-up toast and
        // messages already exist when a test body begins.
        game = Robolectric.buildActivity(RaltaRelManager.class).setup().get();
    }

    @After
    public void restore() {
        // Without this, tests run later in the same JVM would print into a buffer that no one
        // reads.
        System.setOut(stdout);
    }

    /** What UnitySendMessage carried to the game since the last call. */
    private String sent() {
        // Posted main-thread work runs first, so messages the activity sends through its handler
        // are included.
        ShadowLooper.idleMainLooper();
        String lines = out.toString();
        out.reset();
        return lines;
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        // Marks Play services as installed, which switches the GCM and advertising-id tests from
        // the refused path to the working one.
        gms.packageName = "com.google.android.gms";
        shadowOf(game.getPackageManager()).installPackage(gms);
    }

    @Test
    public void startReportsTheRefusedAntiCheatLicenceAsHackToast() {
        // The toast comes from setup in launch; only its prefix, with the code and InitFail, is
        // checked.
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("A cheat tool was detected.\ne0010001\n InitFail"));
        // The OnResume message from setup is still in the buffer, because nothing has read it yet.
        assertTrue(sent().contains("RaltaRelManager.OnResume()"));
    }

    @Test
    public void deviceIdIsNamedAfterAndroidIdAndKeptAcrossStarts() {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        game.GetDeviceID();
        // The expected id is the name-based UUID of the Android id's UTF-8 bytes, computed the
        // same way here instead of being written out.
        String expected = UUID.nameUUIDFromBytes("a1b2c3".getBytes(StandardCharsets.UTF_8)).toString();
        assertTrue(sent().contains("OnGetAndroidNewInfo(35|" + expected + ")"));

        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        // A new activity, run with a different ANDROID_ID, still reports the first id, so the id
        // is stored on first use and not recomputed.
        Robolectric.buildActivity(RaltaRelManager.class).setup().get().GetDeviceID();
        assertTrue(sent().contains("|" + expected + ")"));
    }

    @Test
    public void immersiveModeFollowsWindowFocus() {
        View decor = game.getWindow().getDecorView();
        // Idling first lets any posted UI work run before the flags are read.
        ShadowLooper.idleMainLooper();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        game.onWindowFocusChanged(false);
        ShadowLooper.idleMainLooper();
        // Losing focus clears every flag, not only the immersive one.
        assertEquals(0, decor.getSystemUiVisibility());
        game.CloseIAB();
        ShadowLooper.idleMainLooper();
        // CloseIAB brings fullscreen back, which the FULLSCREEN bit shows.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void wakeModeKeepsTheScreenOnUntilDisabledOrTheGameEnds() {
        game.EnableWakeupMode(true);
        // The latest wake lock is the one that EnableWakeupMode(true) just created.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        game.EnableWakeupMode(false);
        assertFalse(lock.isHeld());

        // A second activity keeps its lock held, so that destroying the activity can be seen to
        // release it.
        ActivityController<RaltaRelManager> controller = Robolectric.buildActivity(RaltaRelManager.class).setup();
        controller.get().EnableWakeupMode(true);
        lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    private void press(int button) {
        ShadowLooper.idleMainLooper();
        // Idling lets a posted dialog appear; the latest dialog is the one just requested.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void popupsSendThePressedButton() {
        game.ShowMessage("Hi", "Welcome", "OK");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sent().contains("OnMessageCallback(ok)"));
        game.ShowDialog("Quit", "Really?", "Yes", "No");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sent().contains("OnDialogCallback(no)"));
        game.ShowRatePopup("Rate", "Like it?", "Yes", "Later", "No", "market://details?id=x");
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(sent().contains("OnRatePopupCallback(later)"));
        // Answering Later opens nothing; only Yes starts the store link, as the next popup shows.
        assertNull(shadowOf(game).getNextStartedActivity());

        game.ShowRatePopup("Rate", "Like it?", "Yes", "Later", "No", "market://details?id=x");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sent().contains("OnRatePopupCallback(yes)"));
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=x", opened.getDataString());
    }

    @Test
    public void alarmFiresItsNotificationAndCancelRemovesIt() throws Exception {
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        game.InitAlarm(game);
        game.SetAlarm(3, 60, "Stamina is full");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The delay is in seconds: the trigger falls near now plus 60000 ms, with 2000 ms allowed
        // for the time the test takes to run.
        assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 2000);

        // Sending the alarm's PendingIntent fires it by hand, and idling runs its delivery, which
        // posts notification id 3.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(notifications).getNotification(3);
        assertEquals("Stamina is full", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification reopens the game activity.
        assertEquals(RaltaRelManager.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        game.SetAlarm(3, 60, "Boss has appeared");
        // Setting id 3 again changes its text, so the fired notification shows the latest message.
        // peek leaves the alarm scheduled, which gives CancelAlarm one to remove.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("Boss has appeared", shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TEXT));

        game.CancelAlarm(3);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void gcmNeedsPlayServicesThenSendsTokenAndKeepsClearOfAlarmSlots() throws Exception {
        game.RegisterGCM("42");
        // Without Play services a dialog is shown and no token is sent; the sleep gives background
        // work time to answer if it were going to.
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        Thread.sleep(200);
        assertFalse(sent().contains("OnRegisterGCMCallback"));

        installPlayServices();
        game.RegisterGCM("42");
        Thread.sleep(200);
        // Only the prefix is checked: the package name followed by a colon.
        assertTrue(sent().contains("OnRegisterGCMCallback(jp.co.dalrizo.openrec:"));

        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        game.AddNotification(30, "Come back");
        game.RegisterGCM("42"); // the game's next start
        game.AddNotification(60, "Come back now");
        // Both reminders stay scheduled across the restart, and the earliest one uses request code
        // 20.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(20, shadowOf(alarm.operation).getRequestCode());
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing that reminder shows exactly one notification.
        assertEquals(1, shadowOf(notifications).size());

        game.RegisterGCM("42");
        game.CancelNotifications();
        // After yet another start, CancelNotifications still clears both the scheduled reminders
        // and the shown notifications.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void advertisingIdNeedsPlayServicesAndAWorkerThread() throws Exception {
        game.GetGoogleAdvertiseID(game);
        Thread.sleep(200);
        assertFalse(sent().contains("OnAdvertiseIDCallback"));

        installPlayServices();
        game.GetGoogleAdvertiseID(game);
        Thread.sleep(200);
        String first = sent();
        assertTrue(first.contains("OnAdvertiseIDCallback("));
        game.GetGoogleAdvertiseID(game);
        Thread.sleep(200);
        // A repeat request prints exactly the same output as the first.
        assertEquals(first, sent());
        try {
            // A direct call on the main thread throws IllegalStateException, so
            // GetGoogleAdvertiseID has to fetch the id on a worker thread.
            AdvertisingIdClientInfo.getAdvertisingIdInfo(game);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // The signature is SHA1withRSA over the data's UTF-8 bytes, encoded as Base64 without line
        // breaks, matching the key given to InitPurchase.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void purchaseReportedOnlyWhenItsSignatureVerifies() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key goes in as Base64 of its X.509 encoding.
        game.InitPurchase("gem", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), true);
        assertTrue(sent().contains("OnInitPurchaseCallback(OK)"));

        game.BuyItem("gem", "p");
        // The purchase starts an IntentSender request, and its request code routes the result back
        // to the activity.
        int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
        String data = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
        Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(keys, data));
        shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_OK, paid);
        // The callback carries the status, the product and the raw purchase JSON, followed by
        // fields that are not checked.
        assertTrue(sent().contains("OnBuyItemCallback(OK|gem|" + data + "|"));

        game.BuyItem("gem", "p");
        // The token changes after signing, so the signature no longer matches the data and the
        // purchase fails with the reason signature.
        paid.putExtra("INAPP_PURCHASE_DATA", data.replace("t1", "t2"));
        shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_OK, paid);
        assertTrue(sent().contains("OnBuyItemCallback(FAIL|gem|signature)"));
    }

    @Test
    public void inventoryListsVerifiedItemsAndConsumeRemovesThem() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String gem = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
        String gold = "{\"productId\":\"gold\",\"purchaseToken\":\"t2\"}";
        String other = "{\"productId\":\"other\",\"purchaseToken\":\"t3\"}";
        InAppBillingService.recordPurchase(game, "gem", gem, sign(keys, gem));
        // gold carries the signature of gem's data, so it fails verification; other is not among
        // the products passed to InitPurchase.
        InAppBillingService.recordPurchase(game, "gold", gold, sign(keys, gem));
        InAppBillingService.recordPurchase(game, "other", other, sign(keys, other));
        game.InitPurchase("gem,gold", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), false);

        game.QueryInventory();
        // Only gem is listed: gold fails verification and other was not requested.
        assertTrue(sent().contains("OnQueryInventoryCallback(gem)"));
        game.BuyItem("gem", "p");
        // Buying gem before it is consumed fails with code 7, and consuming it a second time fails
        // with code 8.
        assertTrue(sent().contains("OnBuyItemCallback(FAIL|gem|7)"));
        game.Consume("gem");
        assertTrue(sent().contains("OnConsumeCallback(OK|gem)"));
        game.Consume("gem");
        assertTrue(sent().contains("OnConsumeCallback(FAIL|gem|8)"));
        game.Consume("gold");
        game.BuyItem("gold", "p");
        String answers = sent();
        // gold fails both ways: consuming it reports the signature, and buying it fails with code
        // 7.
        assertTrue(answers.contains("OnConsumeCallback(FAIL|gold|signature)") && answers.contains("OnBuyItemCallback(FAIL|gold|7)"));
    }
}
