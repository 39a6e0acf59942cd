/*
 * Sends the current device time once a second to registered listeners from a single-thread
 * scheduled executor. Adding a listener while no executor exists creates one and starts ticking at
 * once; removing the last listener shuts it down and clears the field, so the next addition starts
 * a fresh executor. Ticks run on the executor's thread, not the caller's.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import se.tormevik.stadsbiljetten.config.AppConfig;

public class TimeTicker {

	private static String TAG = "TimeTicker";
	private static final boolean DEBUG = (AppConfig.debug && false);
	private static TimeTicker instance = null;
	
	private ArrayList<TimeUpdateListener> listeners = new ArrayList<TimeUpdateListener>();
	ScheduledThreadPoolExecutor executor = null;
	
	private TimeTicker(Context ctx) {			
	}
	
	public static TimeTicker getInstance(Context context) {
		if (instance == null)
			instance = new TimeTicker(context);
		return instance;
	}
	
	/**
	 * Routes each tick of the executor to the currently registered listeners
	 * with the current time.
	 */
	private class TickTask extends TimerTask {
		@Override
		public void run() {
			if (DEBUG)
				Log.d(TAG, "tick for # listeners: " + listeners.size());
			for (int i = 0; i < listeners.size(); i++)
				listeners.get(i).onTimeUpdated(System.currentTimeMillis());
		}
	}
	
	public synchronized void addListener(TimeUpdateListener t) {
		try {
			listeners.add(t);	
		} catch (ClassCastException e) {
			throw new ClassCastException(t.toString() + " must implement TimeUpdateListener");
		}
		if (executor == null) {
			executor = new ScheduledThreadPoolExecutor(1);
			executor.scheduleAtFixedRate(new TickTask(), 0, 1000, TimeUnit.MILLISECONDS);
		}
	}
	public synchronized void removeListener(TimeUpdateListener t) {
		int pos = listeners.indexOf(t);
		if (pos >= 0)
			listeners.remove(pos);
		if (listeners != null && listeners.size() == 0) {
			// shutdown stops further periodic ticks; nulling the field lets addListener create a
			// new executor later.
			if (executor != null)
				executor.shutdown();
			executor = null;
		}
	}
}
