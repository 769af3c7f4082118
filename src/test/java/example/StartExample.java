/*
 * Sets up a device with Play services, storage, an account and a mobile operator, launches the
 * host activity, then calls its methods in the order a game's start-up would. The calls cover ids,
 * push registration, alarms, billing with a store screen, a dialog and a short play recording.
 * Results are printed rather than asserted. ShadowEndingMediaCodec lets the recording's encoder
 * end its stream so that the file can be finished.
 */
package example;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import android.os.Environment;

import com.RaltaRel.RaltaRelManager;

import jp.co.dalrizo.openrec.ShadowEndingMediaCodec;
import jp.co.dalrizo.openrec.model.MovieEditModel;
import jp.co.dalrizo.openrec.ui.PlayingRecFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android launches RaltaRelManager as the launcher would, then this plays the game
 * scripts' part with a few calls a game makes at start. Each UnitySendMessage line shows what the
 * game received. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEndingMediaCodec.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The device: Google Play services installed.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Without this package, GCM registration and the advertising id send nothing, as the tests
        // show.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // Free storage for recordings.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        // A Google account and a mobile operator.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Example Mobile");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Passing the launcher intent makes getIntent match a real launch.
        ActivityController<RaltaRelManager> controller = Robolectric.buildActivity(RaltaRelManager.class, launch).setup();
        // The activity's immersive flags follow window focus.
        controller.windowFocusChanged(true);
        RaltaRelManager game = controller.get();
        // The start-up toast is printed, not checked.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // The game's scripts.
        game.GetDeviceID();
        game.GetTelephoneProvider();
        game.GetXignCookie("seed");
        game.GetGoogleID();
        game.RegisterGCM("123456789");
        game.GetGoogleAdvertiseID(game);
        // GCM and the advertising id answer from background threads; the sleep lets their messages
        // reach the output before the script goes on.
        Thread.sleep(500);

        game.InitAlarm(game);
        game.SetAlarm(1, 60, "Your stamina is full");
        game.AddNotification(120, "Come back and play");
        // Cancels the reminder just added, along with any shown notifications.
        game.CancelNotifications();

        game.InitPurchase("gem_pack,gold_pack", "", true);
        game.QueryInventory();
        game.Consume("gem_pack");
        game.BuyItem("gem_pack", "payload");
        // The host runs the store's purchase screen and hands its result back to the game.
        purchaseFlow(game);

        game.ShowDialog("Welcome", "Play the tutorial?", "Yes", "No");
        ShadowLooper.idleMainLooper();
        // Presses Yes; the next idle delivers the dialog's callback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The game records a few frames of its play.
        PlayingRecFragment.startRec(game, PlayingRecFragment.RECORDING_PLAY_ONLY, 0, true, 1, false);
        // Ten steps of 34 ms of main-looper time, about 30 frames a second, each with 20 ms of
        // real time for the encoder threads.
        for (int frame = 0; frame < 10; frame++) {
            ShadowLooper.idleMainLooper(34, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        PlayingRecFragment.stopRec(game);
        // Idling lets the finishing work run before the recording file is looked for.
        ShadowLooper.idleMainLooper();
        File recording = MovieEditModel.getRecFile(game);
        System.out.println("Play recording " + recording + (recording.exists() ? " kept" : " missing"));

        // Tearing down runs the pause, stop and destroy handlers of the activity.
        controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static void purchaseFlow(RaltaRelManager game) throws Exception {
        // The shadow recorded the startIntentSenderForResult call; send fires its intent, which
        // starts the store screen activity.
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        request.send();
        Intent screen = shadowOf(game).getNextStartedActivity();
        // The screen class is loaded by name from the started intent, so whichever activity the
        // intent names is built and run.
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(screen.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(screenClass, screen).setup().get();
        // The screen's result code and intent go back under the original request code, as Android
        // does when such a screen finishes.
        shadowOf(game).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }
}
