package se.tormevik.stadsbiljetten.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.service.BimService;

/**
 * Used by {@link se.tormevik.stadsbiljetten.timekeeping.ClockSyncScheduler} to delay retry syncs.
 */
public class ClockSyncRequestAlarmDelayer implements RequestDelayer {
	private static final boolean debug = AppConfig.loggingEnabled;
	
	private Context context;
	
	private PendingIntent pendingAlarm;
	
	/**
	 * Intent which is filled with information about the ongoing retry request and used to start {@link BimService}.
	 */
	private Intent syncIntent;
	
	private int requestId = -1;

	public ClockSyncRequestAlarmDelayer(Context context) {	
		this.context = context;

		// The explicit class makes the intent address BimService directly.
		syncIntent = new Intent("se.tormevik.stadsbiljetten.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync");
		syncIntent.setClass(this.context, BimService.class);
	}
	
	/**
	 * Cancel alarms set by {@link #scheduleSyncAfterDelay(int, long)}.
	 */
	@Override
	public void cancelPendingSync() {
		// Only the most recently set alarm is kept, so only that one is cancelled. Nothing happens
		// before any alarm was set.
		if (pendingAlarm != null) {
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				alarmManager.cancel(pendingAlarm);
			}
	
			if (debug) Log.d("ClockSyncRequestAlarmDelayer", "Removing pending alarms");
		}
	}
	
	/**
	 * 
	 * @param requestId An id which can be used to identify each request in each batch of syncs. Reset on a new batch of syncs.
	 * @param delay The desired time to delay the sync
	 */
	@Override
	public void scheduleSyncAfterDelay(int requestId, long delay) {
		if (debug) Log.d("ClockSyncRequestAlarmDelayer", "doSyncAfterDelay - id: " + requestId
				+ " delay (s): " + delay / 1000);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Without an alarm manager nothing is scheduled and no retry fires.
		if (alarmManager != null) {
			// requestId is also the PendingIntent request code: distinct ids give distinct alarms,
			// and FLAG_CANCEL_CURRENT replaces a pending one with the same id.
			syncIntent.putExtra("request_id", requestId);

			// Kept so that #cancelPendingSync() can cancel the alarm.
			pendingAlarm = PendingIntent.getService(context, requestId,
					syncIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

			// ELAPSED_REALTIME counts from boot, so changing the phone clock doesn't move the
			// alarm. It doesn't wake a sleeping device.
			int TRIGGER_TYPE = AlarmManager.ELAPSED_REALTIME;
			
		    alarmManager.set(TRIGGER_TYPE, SystemClock.elapsedRealtime()
	                  + delay, pendingAlarm);

		    if (debug) Log.d("ClockSyncRequestAlarmDelayer", "Alarm set");    
		} else if (debug) {
			Log.w("ClockSyncRequestAlarmDelayer", "Couldn't get alarm manager");
		}
	}
}
