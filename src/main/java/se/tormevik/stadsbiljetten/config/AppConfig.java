/*
 * Holds process-wide settings in a lazily created singleton: the app context, the API URL, a cache
 * timeout and the Stockholm time zone. It also builds and starts one TimeKeeper the first time one
 * is requested. Static members give the library version, the OS build string and a cleaned device
 * model, and need no instance.
 */
package se.tormevik.stadsbiljetten.config;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.TimeZone;

import se.tormevik.stadsbiljetten.timekeeping.TimeKeeper;

public class AppConfig {

	public static String appTag;

	public static boolean debug;

	/**
	 * Copied from debug once, when the class is initialised, so later assignments to debug do not
	 * change this constant.
	 */
	public static final boolean logEnabled = debug;

	public static final boolean traceEnabled = debug && logEnabled;

	public static final boolean printStackEnabled = debug && logEnabled;

	public static boolean loggingEnabled =  debug;

	private static AppConfig instance = null;

	protected String apiUrl;

	/**
	 * Four hours: 3,600,000 ms per hour times 4 gives 14,400,000 ms.
	 */
	protected long cacheTimeoutMillis = DateUtils.HOUR_IN_MILLIS * 4L;

	public static final String osVersion = Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")";

	private static TimeZone timeZone;

	/**
	 * TimeZone.getTimeZone returns GMT for an unknown ID rather than null, so comparing the ID is
	 * how a missing zone is detected. The exception is never thrown; it only carries the message
	 * for the debug stack trace.
	 */
	protected AppConfig() {
		timeZone = TimeZone.getTimeZone("Europe/Stockholm");

		if (!timeZone.getID().equals("Europe/Stockholm")) {
			Log.w("me", "t2");
			IllegalArgumentException e = new IllegalArgumentException("Europe/Stockholm time zone not found on device: " + getDeviceModel() + " " + osVersion + " lib: " + AppConfig.getLibraryVersion());
			if (AppConfig.debug) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps only the part before the first hyphen, so "2.1.3-beta" would give "2.1.3". The current
	 * literal has no hyphen and is returned unchanged.
	 */
	public static String getLibraryVersion() {
		String ver = "2.1.3";
		if (ver.contains("-")) {
			ver = ver.split("-")[0];
		}

		return ver;
	}

	private Context appContext;

	/**
	 * Angle brackets are removed from the combined brand and model string.
	 */
	public static final String getDeviceModel() {
		return (Build.BRAND + " " + Build.MODEL).replaceAll("<", "").replaceAll(">", "");
	}

	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public Context getAppContext() {
		return appContext;
	}

	/**
	 * Keeps the application context rather than the one passed in. A failure, such as a null
	 * context, is printed and leaves the previous value in place.
	 */
	public void setAppContext(Context context) {
		try {
			appContext = context.getApplicationContext();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private TimeKeeper ticketStore;



	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	/**
	 * Stores the app context and returns the time keeper, creating and starting it on first use.
	 * @param context
	 * @return
	 */
	public TimeKeeper getTicketStore(Context context) {
		setAppContext(context);
		// Creation and start2 run once per instance. Later calls with other contexts update the
		// stored context but reuse the same TimeKeeper.
		if (ticketStore == null)  {
			ticketStore = TimeKeeper.create(context, getTimeZone());
			ticketStore.start2();
		}

		return ticketStore;
	}



	public String getApiUrl() {
		return apiUrl;
	}

	public long getCacheTimeoutMillis() {
		return cacheTimeoutMillis;
	}

	public TimeZone getTimeZone() {
		if (timeZone == null)
			timeZone = TimeZone.getTimeZone("Europe/Stockholm");
		return timeZone;
	}
}
