/*
 * Hosts the Unity player activity and gives Unity script methods that reach Android services:
 * alarms, billing, push notifications, popups, device and account info, and the Xigncode client.
 * Replies go back through UnityPlayer.UnitySendMessage to the "RaltaRelManager" object, with one
 * method name per callback. onCreate stores the static instance and starts Xigncode, and the
 * lifecycle hooks pass pause, resume and low-memory events on to Unity and Xigncode. The helper
 * managers are created only by InitAlarm, InitPurchase and RegisterGCM, so InitAlarm and
 * InitPurchase must run before the alarm and purchase calls.
 */
package com.RaltaRel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.Toast;

import com.RaltaRel.AdvertiseID.AdvertisingIdClientInfo;
import com.RaltaRel.Alarm.AlarmMgr;
import com.RaltaRel.Billing.Core.BillingManager;
import com.RaltaRel.Features.ImmersiveMode;
import com.RaltaRel.Features.PopupManager;
import com.RaltaRel.GCM.GCMManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

public class RaltaRelManager extends UnityPlayerNativeActivity implements XigncodeClientSystem.Callback
{
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String UNITY_RECEIVER = "RaltaRelManager";

	private static final String TAG = RaltaRelManager.class.getSimpleName();
	/**
	 * Set in onCreate so static callers such as GetInstance reach the running activity.
	 */
	private static RaltaRelManager _instance = null;
	private static BillingManager _billingMgr = null;
	private static GCMManager _gcmMgr = null;
	/**
	 * Set true in onCreate, then follows window focus, so it reads false while another window
	 * holds focus.
	 */
	public static boolean bAppRunned = false;

	String eventName ;
	int eventValue ;
	String MacA;
	String deviceid;
	String localtime;

	/**
	 * Xigncode callback, also called by onCreate when init fails. The text comes from the string
	 * resource named hack_detected, and the code is printed as eight hex digits, so 0x1F shows as
	 * 0000001f. runOnUiThread keeps the toast on the UI thread, whatever thread calls this.
	 */
	@Override
	public void OnHackDetected(final int hackCode, final String proof)
	{
		Resources res = getResources();
		String ref_hack_detected = res.getString(res.getIdentifier("hack_detected", "string", this.getPackageName()));

		final String message = String.format("%s\n%08x\n%s", ref_hack_detected, hackCode, proof);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void OnLog(String logData)
	{
	}

	/**
	 * Ignores the data and returns 0.
	 */
	@Override
	public int SendPacket(byte[] data)
	{
		return 0;
	}

	// Debugable Check
	boolean debugenable = true;

	final String appmaADID = "604";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Replaces the field's default with the manifest's debuggable flag, so every Log call in
		// this class runs only in debuggable builds.
		debugenable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		_instance = this;
		bAppRunned = true;
		EnableImmersiveMode();
		if (debugenable)
			Log.i("RaltaRel", "Start!!");

		// XIGNCODE 3
		{
	        // A non-zero return goes to OnHackDetected with the return code as hackCode, so an
	        // init failure shows the same toast as a detection.
	        int nRet=XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE_KEY", "", this);
	        if(nRet!=0)
	        {
	        	OnHackDetected(nRet, " InitFail");
	        }
		}
	}

	public static RaltaRelManager GetInstance()
	{
		return _instance;
	}

	/**
	 * Activity onActivityResult handling
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing manager gets first claim on results. Default handling runs only when no
		// manager exists or it does not take the request.
		if (_billingMgr == null || !_billingMgr.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnPause", "");
		XigncodeClient.getInstance().onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnResume", "");
		XigncodeClient.getInstance().onResume();

	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnMemoryWarning", "");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (_billingMgr != null) {
			_billingMgr.dispose();
		}
		// The field is static, so a later instance of this activity has no billing until
		// InitPurchase runs again.
		_billingMgr = null;

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Releases the wake lock if EnableWakeupMode(true) acquired one.
		EnableWakeupMode(false);

		// XIGNCODE 3
		{
			XigncodeClient.getInstance().cleanup();
		}

	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// When our app gains focus, we want to enable immersive mode.
		// When it loses focus, we want to disable it.
		ImmersiveMode.onWindowFocusChanged(hasFocus);
		
		// Unity-side code can read this to tell whether the game window has focus.
		bAppRunned = hasFocus;
		if (debugenable)
			Log.d(TAG, "onWindowFocusChanged" + hasFocus );
	}
	
	
    /**
     * Returns true only when Play Services are available. A recoverable error shows the resolution
     * dialog with request code 9000, whose result arrives in onActivityResult. An unrecoverable
     * one finishes the activity. Both cases return false.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
            	if (debugenable)
            	{
            		Log.i("AndroidNative", "This device is not supported.");
            	}
                finish();
            }
            return false;
        }
        return true;
    }

    
	private AlarmMgr _alarmMgr = null;
	private PowerManager.WakeLock wakeLock = null;
	
	
	/**
	 * Holds at most one wake lock. Repeated true calls do nothing while one is held, and false
	 * releases it and clears the field so a later true can acquire a new one.
	 */
	public void EnableWakeupMode(boolean bWakeUp)
	{
		if (true == bWakeUp)
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (null == wakeLock)
			{
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, TAG);
				wakeLock.acquire();
			}
		}
		else
		{
			if (null != wakeLock)
			{
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
	
    public void InitAlarm(Activity mainActivity)
    {
    	if (debugenable)
			Log.i("RaltaRel", "Enter InitAlarm");
    	
    	_alarmMgr = new AlarmMgr();
    	_alarmMgr.Init(mainActivity);
    	
    	if (debugenable)
			Log.i("RaltaRel", "InitAlarm Done");
    }
    
    /**
     * _alarmMgr starts null and is set only by InitAlarm, which must run first.
     */
    public void SetAlarm(int nType, int nSec, String sMessage)
    {
    	_alarmMgr.setAlarm(nType, nSec, sMessage);
    	
    	if (debugenable)
			Log.i("RaltaRel", "SetAlarm");
    }
    
    public void CancelAlarm(int nType)
    {
    	_alarmMgr.CancelAlarm(nType);
    	if (debugenable)
			Log.i("RaltaRel", "CancelAlarm");
    }
    
    public void CancelAllAlarms()
    {
    	_alarmMgr.CancelAllAlarms();
    	if (debugenable)
			Log.i("RaltaRel", "CancelAllAlarms");
    }
    
    /**
     * Does nothing until RegisterGCM has created _gcmMgr.
     */
    public void AddNotification(int time, String message)
    {
    	if (null != _gcmMgr)
    		_gcmMgr.AddNotification(time, message);
    }
    
    /////// for GCM & Local Push
    public void CancelNotifications()
    {
    	if (null != _gcmMgr)
    		_gcmMgr.CancelNotificaitons();
    }
    
    public void InitPurchase(String itemLists, String base64EncodedPublicKey, boolean isDebug)
	{
    	_billingMgr = new BillingManager(this);
    	
    	ArrayList<String> itemIDs = new ArrayList<String>();
    	// split keeps spaces and drops trailing empty items: "gem_10, gem_50," gives "gem_10" and
    	// " gem_50".
    	String[] result = itemLists.split(",");
    	for (String id : result)
    	{
    		itemIDs.add(id);
    	}
    	
    	if (debugenable)
			Log.i("RaltaRel", itemLists);
    	
		_billingMgr.InitPurchase(itemIDs, base64EncodedPublicKey, debugenable );
	}

	/**
	 * Uses the manager created by InitPurchase, which must run first.
	 */
	public void BuyItem(String SKU, String developerPayload)
	{
		_billingMgr.BuyItem(SKU, developerPayload);
	}
	
	public void QueryInventory() {
		_billingMgr.QueryInventory();
    }

	public void Consume(String SKU) {
		_billingMgr.Consume(SKU);
	}
	
	public void EnableImmersiveMode()
	{
		ImmersiveMode.enableImmersiveMode();
	}


    public void RegisterGCM( String senderId)
    {
    	_gcmMgr = new GCMManager(this, getApplicationContext(), senderId );
    }

	public void ShowToastNotification(String text, String duration)
	{
		Context context = getApplicationContext();
		// duration is a numeric string parsed as the Toast length: "0" is LENGTH_SHORT and "1" is
		// LENGTH_LONG. A non-numeric string throws NumberFormatException.
		Toast toast = Toast.makeText(context, text, Integer.parseInt(duration));
		toast.show();
	}

	// Get a Provider
	public void GetTelephoneProvider()
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replies "WiFi" when the Wi-Fi network is connected. Otherwise it replies with the
		// telephony operator name, which can be empty when there is no operator.
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (mWifi.isConnected())
		{
			UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnProviderCallback", "WiFi");
		}
		else
		{
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();
			
			UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnProviderCallback", carrierName);
		}
	}


	// Get XignCookie
	public void GetXignCookie(String seed)
	{
        // Passes the seed to Xigncode's getCookie2 and forwards the result to OnXigncodeCookie.
        String _xign_cookie = XigncodeClient.getInstance().getCookie2(seed);
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnXigncodeCookie", _xign_cookie);
	}

	public void GetGoogleID()
	{
		// Sends the first Google-type account whose name matches the email pattern. If none match,
		// it sends an empty string, so Unity still gets a reply.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnGoogleIDCallback", account.name);
				return;

			}
		}
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnGoogleIDCallback", "");
		
	}


	public void GetGoogleAdvertiseID(final Activity context)
	{

    	// The lookup runs on a new thread. If it throws, the stack trace is printed and Unity gets
    	// no OnAdvertiseIDCallback.
    	Thread t = new Thread ( new Runnable() {
    	      public void run() {
  	      	try {

  				AdvertisingIdClientInfo.AdInfo adInfo = AdvertisingIdClientInfo.getAdvertisingIdInfo(context);
  				String _adInfo = adInfo.getId();

  				UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnAdvertiseIDCallback", _adInfo);
  				
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
    	      }});
    	t.start();
	}

	public void ShowMessage(String title, String msg, String ok_button)
	{
		PopupManager.ShowMessage(title, msg, ok_button);
	}

	public void ShowDialog(String title, String msg, String yes_button, String no_button)
	{
		PopupManager.ShowDialog(title, msg, yes_button, no_button);
	}

	public void ShowRatePopup(String title, String msg, String yes_button, String later_button, String no_button, String url)
	{
		PopupManager.ShowRateDialog(title, msg, yes_button, later_button, no_button, url);
	}

	public void ExitMessage(String msg, int duration)
	{
		// Double-press exit: the first call shows msg and starts a timer that sets the flag. A
		// second call before the timer finishes ends the process. The window is duration*900 ms,
		// so duration 2 gives 1800 ms.
		if(!FFCountTimer.isBackButtonTwiceClicked){
			Toast.makeText(this, msg, duration).show();
			FFCountTimer ffTim = new FFCountTimer((duration * 900), duration);
			ffTim.start();

		} else {
			System.exit(0);
		}
	}

	public void CloseIAB(){
		// Reuses the focus-gained path to apply immersive mode again.
		ImmersiveMode.onWindowFocusChanged(true);
	}

	/////////////////////////////////////////////////////////////////
	public void GetDeviceID(){


		// 1. Device ID 가져오기

		// OSVersion : SDK VERSION
		String androidOS = Build.VERSION.RELEASE ;
		int nSdkVer = Build.VERSION.SDK_INT  ;
		String nSdkVerS = Integer.toString(nSdkVer);

		// Check Android ID
		DeviceUuid duid = new DeviceUuid(this);
		// DeviceUuid builds the identifier from this activity's context.
		UUID id = duid.getDeviceUuid();
		String str = id.toString();

		if(debugenable)
		{
			Log.i("Android Version : ", nSdkVerS ) ;
			Log.i("Android Device ID : ", str ) ;
		}


		// Joins the SDK level and UUID with a pipe, so API level 23 gives "23|" followed by the
		// UUID text.
		String payload = nSdkVerS + "|" + str ;
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnGetAndroidNewInfo", payload);
	}

}
