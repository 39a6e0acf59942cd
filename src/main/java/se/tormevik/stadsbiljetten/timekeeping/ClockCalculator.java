/*
 * Turns device elapsed realtime into a deduced time by subtracting a stored offset, and
 * deduceServerLocalTime further into local time using the time zone. updateOffsetFromReboot
 * rebuilds that offset after a reboot by moving the old deduced time forward by how far the phone
 * clock advanced, so calculateUptime continues across reboots. The offset is the only mutable
 * state.
 */
package se.tormevik.stadsbiljetten.timekeeping;

import android.annotation.SuppressLint;
import android.util.Log;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.TimeFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ClockCalculator {
	private static final boolean debug = AppConfig.loggingEnabled;
	private static final boolean verbose = debug && false;

	private TimeZone timeZone;

	/**
	 * Until set, calculateUptime returns the elapsed realtime itself, clamped at zero.
	 */
	private long offsetMillis = 0;

	public ClockCalculator(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public long getOffsetMillis() {
		return offsetMillis;
	}

	public void setOffsetMillis(long offsetMillis) {
		if (debug) Log.d("ClockCalculator", "updateVariables: " + offsetMillis);
		this.offsetMillis = offsetMillis;
	}

	public void updateOffsetFromReboot(
			long deviceElapsedRealtime,
			long utcNow,
			long utcBeforeReboot,
			long deviceElapsedRealtimeBeforeReboot,
			long offsetMillisBeforeReboot) {
		// The old offset set here is only for the log below; it is replaced by the recalculated
		// offset further down, so the result is the same with logging off.
		if (debug) {
			// Restore the offset from before the reboot to be able to log the local time prior to reboot
			setOffsetMillis(offsetMillisBeforeReboot);

			Log.d("ClockCalculator", "deduced local before reboot: "
					+ TimeFormat.formatTimestamp(deduceServerLocalTime(deviceElapsedRealtimeBeforeReboot)));

			Log.d("ClockCalculator", "phone clock before reboot: " + TimeFormat.formatUtcDateTime(utcBeforeReboot));
		}

		if (debug) {
			Log.d("ClockCalculator", "phone clock now: " + TimeFormat.formatUtcDateTime(utcNow));
			Log.d("ClockCalculator", "current uptime in minutes " + (((float) deviceElapsedRealtime) / 1000f / 60f));
		}

		if (debug) Log.d("ClockCalculator", "phone was off for " + ((((float) (utcNow - utcBeforeReboot)) / 1000f / 60f)) + " minutes");

		// New offset: current elapsed realtime minus the deduced time reached since the old offset.
		long offsetBeforeReboot = deviceElapsedRealtime - Math.max(0, utcNow - utcBeforeReboot + deviceElapsedRealtimeBeforeReboot - offsetMillisBeforeReboot);

		// Example: elapsed 5000 and offset -1000 before the reboot give a deduced 6000. If the
		// phone clock moved 2000 ms, that becomes 8000. With elapsed 300 now, the offset is 300 -
		// 8000 = -7700, and calculateUptime(300) returns 8000. A negative sum is clamped to 0, so
		// the offset then equals the current elapsed realtime.
		setOffsetMillis(offsetBeforeReboot);

		if (debug) Log.d("ClockCalculator", "deduced server local time after reboot: "
				+ TimeFormat.formatTimestamp(deduceServerLocalTime(deviceElapsedRealtime)));

	}

	long calculateUptime(long upTimeMillis) {
		// An elapsed time below the offset yields 0 rather than a negative value.
		return Math.max(0, upTimeMillis - offsetMillis);
	}

	/**
	 * Same as {@link #calculateUptime(long)}, shifted by the offset of the time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	long deduceServerLocalTime(long deviceElapsedRealtimeMillis) {
		long upTimeMillis = calculateUptime(deviceElapsedRealtimeMillis);
		// TimeZone.getOffset treats the value as epoch milliseconds and includes any daylight
		// saving shift in effect at that instant.
		long serverTimezoneRaw = timeZone.getOffset(upTimeMillis);
		long serverLocalTime = Math.max(0, upTimeMillis + serverTimezoneRaw);

		if (verbose) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

			Log.d("ClockCalculator", "Deducing server local time with deviceElapsedRealtimeMillis: " + deviceElapsedRealtimeMillis);
			Log.d("ClockCalculator", "deducedServerUtcTime: " + formatter.format(new Date(upTimeMillis)));
			Log.d("ClockCalculator", "Server timezone raw offset (h)? " + timeZone.getRawOffset() / (3600f * 1000f));
			Log.d("ClockCalculator", "local - utc (h)? " + (serverLocalTime-upTimeMillis) / (3600f * 1000f));
			Log.d("ClockCalculator", "Deduced local server time: " + formatter.format(new Date(serverLocalTime)));
		}

		return serverLocalTime;
	}
}
