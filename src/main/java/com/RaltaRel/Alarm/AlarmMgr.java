/*
 * Schedules one-shot local alarms that fire a broadcast to AlarmBroadcastReceiver, keyed by a
 * small integer type. Init must run before setAlarm, because each intent is built from the stored
 * activity's application context. Each type owns one slot of pendingIntent, so the cancel methods
 * can find the alarm set for that type.
 */
package com.RaltaRel.Alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.RaltaRel.GCM.AlarmBroadcastReceiver;

import java.util.Calendar;

public class AlarmMgr {

	private AlarmManager m_alarmManager;
	private final int MAX_ALARM = 20;
	/**
	 * Indexed by nType: a slot holds the last alarm scheduled for that type, or null once
	 * CancelAlarm clears it.
	 */
	private PendingIntent[] pendingIntent = new PendingIntent[MAX_ALARM];
	
	private Activity _mainActivity;
	public AlarmMgr()
	{
		
	}
	
    public void Init(Activity mainActivity)
    {
    	_mainActivity = mainActivity;
    }
    
    public void setAlarm(int nType, int nSec, String sMessage)
    {
    	if (nType < MAX_ALARM)
    	{
    		Intent intent = new Intent( _mainActivity.getApplicationContext() , AlarmBroadcastReceiver.class );
    		intent.putExtra("nType", nType);
            intent.putExtra("Title", "Finger Knights");
    		intent.putExtra("Msg", sMessage);
 	
    		// nType is also the request code, and FLAG_UPDATE_CURRENT is set, so setting a type
    		// again reuses its PendingIntent and replaces the earlier extras and trigger time
    		// instead of adding a second alarm.
    		pendingIntent[nType] = 
    				PendingIntent.getBroadcast(_mainActivity.getApplicationContext(), nType, intent, PendingIntent.FLAG_UPDATE_CURRENT );
    		
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The trigger time is now plus nSec seconds, so nSec 3600 fires one hour after the
            // call.
            calendar.add(Calendar.SECOND, nSec);
            
            m_alarmManager = (AlarmManager) _mainActivity.getApplicationContext().getSystemService(Activity.ALARM_SERVICE);
    		m_alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent[nType]);
    	}
    }
    
    public void CancelAlarm(int nType)
    {
    	if (nType < MAX_ALARM && null != pendingIntent[nType])
    	{
    		m_alarmManager.cancel(pendingIntent[nType]);
    		pendingIntent[nType] = null;
    	}
    }
    
    public void CancelAllAlarms()
    {
    	for (PendingIntent temp : pendingIntent)
    	{
    		if (null != temp)
    			m_alarmManager.cancel(temp);
    	}
    }
}
