/*
 * A started service that sets a one-shot alarm to broadcast to AlarmReceiver one minute after each
 * start and shows a toast. It cancels the pending alarm when destroyed, and a static field tells
 * whether an instance is running.
 */
package com.altetor.xumijie.service.other;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import com.altetor.xumijie.broadcast.AlarmReceiver;

public class AlarmService extends Service {
	
	private PendingIntent pendingIntent;
	/**
	 * Set on start and cleared on destroy. Volatile, so a read on any thread sees the latest
	 * write.
	 */
	private static volatile AlarmService alarmService = null;
	
	public static boolean isServiceRunning() {
		return alarmService != null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmService=null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		alarmService=this;
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Elapsed-realtime clock plus 60000 ms. With ELAPSED_REALTIME_WAKEUP, the alarm also fires
		// while the device sleeps and ignores wall-clock changes.
		long triggerAtTime = SystemClock.elapsedRealtime() + (1000 * 60);
		
		Intent pushIntent = new Intent(this, AlarmReceiver.class);
		pushIntent.setPackage(getPackageName());
		// The same intent and request code on every start give the same PendingIntent, so set
		// replaces the earlier alarm instead of adding one.
		pendingIntent = PendingIntent.getBroadcast(this, 0, pushIntent, 0);

		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
		Toast.makeText(this, "服务已开启", Toast.LENGTH_SHORT).show();
		return super.onStartCommand(intent, flags, startId);
	}

}
