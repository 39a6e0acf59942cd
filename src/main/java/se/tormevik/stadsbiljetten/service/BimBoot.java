/*
 * Receives system broadcasts and forwards them to BimService as start requests carrying the same
 * action. A shutdown broadcast is the one exception: it saves boot times through TimeKeeper and
 * starts nothing, since the device is going down. Boot, time, time zone, connectivity and any
 * other action, including a missing one, end in a service start.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.timekeeping.TimeKeeper;

public class BimBoot extends BroadcastReceiver {

	final String TAG = "BimBoot";
	private static final boolean debugEnabled = AppConfig.debug && AppConfig.logEnabled;
	@Override
	public void onReceive(Context context, Intent incomingIntent) {
		if( debugEnabled ) {
			Log.d(TAG , "onReceive");
		}
		
		// Cleared only by the shutdown branch; every other path, including a null action, reaches
		// the service start below.
		boolean performStartService = true;
		String action = incomingIntent.getAction();
		if(action != null) {
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			  if( debugEnabled ) {
		      Log.d(TAG , "ACTION_BOOT_COMPLETED");
		    }
			} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
				if( debugEnabled ) {
					Log.d(TAG, "ACTION_SHUTDOWN");
				}
				TimeKeeper.saveBootTimes( context );
				performStartService = false;
			} else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				if( debugEnabled ) {
					Log.d(TAG, "ACTION_TIMEZONE_CHANGED");
				}
			} else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
				if( debugEnabled ) {
					Log.d(TAG, "ACTION_TIME_CHANGED");
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if( debugEnabled ) {
					Log.d(TAG, " CONNECTIVITY_ACTION");
				}
			} else {
				if( debugEnabled ) {
					Log.d(TAG, "ACTION: " + action);
				}
			}
		}
		
		if(performStartService) {
			Intent serviceIntent = new Intent(context, BimService.class);
			// The received action is copied unchanged, possibly null, so BimService branches on
			// the same value.
			serviceIntent.setAction(action);
			context.startService(serviceIntent);
		}
	}
}
