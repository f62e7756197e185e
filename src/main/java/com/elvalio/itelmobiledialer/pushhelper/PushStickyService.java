/*
 * Keeps a background service coming back: onStartCommand and onDestroy both call
 * scheduleRestartAlarm, which sets a wakeup alarm five seconds ahead, and onTaskRemoved sets one
 * thirty seconds ahead. Each alarm fires a PendingIntent for this same service with request code
 * 1001, so a later alarm replaces a pending earlier one instead of adding to it. The
 * "MobileDialer" preferences hold the shared state: the wall-clock time of the last scheduled
 * restart and a flag written when the task is removed.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class PushStickyService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.google.android.c2dm.intent.RECEIVE");
		filter.addAction("com.google.android.c2dm.intent.REGISTRATION");

		Log.e("push", " on create  called");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		Log.e("push", " on trim memory  called");
		
	}
	
	@Override
	public void onDestroy() {
		Log.e("push", " on destroy command  called");
		// A restart is queued each time the service is destroyed, subject to the time check in
		// scheduleRestartAlarm.
		scheduleRestartAlarm();
		super.onDestroy();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
			super.onTaskRemoved(rootIntent);
			Log.e("push", " on task removed  called");
			
			SharedPreferences sharedPref = getSharedPreferences("MobileDialer",0);	
			SharedPreferences.Editor prefsPrivateEditor = sharedPref.edit();
			prefsPrivateEditor.putInt("key_protected_apps_flag", 100);
			prefsPrivateEditor.commit();
			
			Intent newIntent = new Intent(getApplicationContext(), PushStickyService.class);
			PendingIntent operation;
			operation = PendingIntent.getService(getApplicationContext(), 1001, newIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			
			AlarmManager alarmManager=(AlarmManager) this.getSystemService(ALARM_SERVICE);
	    	// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the restart fires
	    	// after 30 s even with the screen off or the wall clock changed.
	    	alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30 * 1000L, operation);

	}
	
	private void scheduleRestartAlarm() 
    {
        long nowtime=System.currentTimeMillis();
        // With no stored time the default equals nowtime, so the check below passes and the first
        // call schedules a restart.
        long oldtime = this.getSharedPreferences("MobileDialer",0).getLong("key_alarm_time", nowtime);	
         
        if((oldtime<=nowtime))
    	{
    		// Schedule a restart of this service.
			Intent newIntent = new Intent(getApplicationContext(), PushStickyService.class);
			PendingIntent operation;
			operation = PendingIntent.getService(getApplicationContext(), 1001, newIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager=(AlarmManager) this.getSystemService(ALARM_SERVICE);
			// The trigger time is an elapsed time since boot: five seconds from now.
	    	alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 1000L, operation);
	    	
	    	 // commit writes synchronously, so the next call to this method already sees the new
	    	 // time.
	    	 this.getSharedPreferences("MobileDialer",0).edit().putLong("key_alarm_time", nowtime).commit();
    	}
    	else
    	{
    		// Reached when the stored time is later than System.currentTimeMillis(), for example
    		// after the clock was set back.
    		Log.e("alarm", " time not expired yet");
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		scheduleRestartAlarm();
		
		// START_STICKY asks the system to recreate the service after killing it and call
		// onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}
}
