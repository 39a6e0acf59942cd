package se.tormevik.stadsbiljetten.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.tormevik.stadsbiljetten.config.AppConfig;

public class BootEventHandler {
	private static final boolean debug = AppConfig.loggingEnabled;
	
	private TimeStore state;
	private ClockCalculator calculator;

	/**
	 * Runs at the end of every boot handling that gets past the early return, so each such boot
	 * ends with a sync requested.
	 */
	private void resetSyncState() {
		state.setShutdownHandled(false);
		state.scheduleBootAlarm();
		
		long bootElapsedRealtime = SystemClock.elapsedRealtime(); 
		state.setBootElapsedRealtime(bootElapsedRealtime);
		
		if (debug) Log.d("BootEventHandler", "Setting sync needed in case we've incorrectly dealt with reboot");
		state.setSyncNeeded(true);
	}

	/**
	 * Handles a device boot: deduces the clock offset from the state stored before the reboot
	 * and decides whether the clock can still be trusted.
	 */
	public void handleBoot2() {
		if (debug) {
			Log.d("BootEventHandler", "------ Handling boot ------" +
					"\nbootHandled: " + state.isBootAlarmScheduled() +
					"\nshutdownHandled: " + state.isBootHandled() +
					"\nsyncNeeded: " + state.isSyncNeeded() +
					"\nclockCanBeTrusted: " + state.isClockCanBeTrusted());
		}

		// The alarm is already scheduled, so start code ran first. Returning leaves its offset and
		// flags untouched.
		if (state.isBootAlarmScheduled()) {
			if (debug) {
				Log.d("BootEventHandler", "The app was started before boot event was run so we should just stop here.");
				Log.d("BootEventHandler", "----- Boot handling done ----");
			}
			return;
		}

		// The checks below are exclusive: the first that applies sets handled and the rest are
		// skipped.
		boolean handled = false;

		// Deduce the clock offset from the state stored before the reboot.
		calculator.updateOffsetFromReboot(
				SystemClock.elapsedRealtime(),
				System.currentTimeMillis(),
				state.getStoredBootTime(),
				state.getStoredElapsedRealtime(),
				state.getStoredOffset());
		
		state.setClockOffset(calculator.getOffsetMillis());

		// We can't trust the clock if it wasn't trusted before the device lost power.
		if (!state.isClockCanBeTrusted()) {
			handled = true;
			state.setSyncNeeded(true);

			if (debug) Log.d("BootEventHandler", "Clock couldn't be trusted before the device lost power " +
					"so we need to sync");
		}

		// If the shutdown code was never run, we cannot trust our clock.
		if (!handled && !state.isBootHandled()) {
			handled = true;

			state.setClockCanBeTrusted(false);

			state.setSyncNeeded(true);

			if (debug) Log.d("BootEventHandler", "Shutdown code never ran, cant trust clock and sync is needed.");
		}

		// Check for time going backwards, using the recalculated offset.
		if (!handled) {
			handled = true;

			long elapsedRealtime = SystemClock.elapsedRealtime();
			if (calculator.calculateUptime(elapsedRealtime) < state.getStoredUtc()) {
				if (debug) Log.d("BootEventHandler", "Clock can't be trusted at end of boot handling.");

				// Try to fix the time.
				long offset = SystemClock.elapsedRealtime() - state.getStoredUtc();
				// Pins the deduced time to the stored UTC time, as on app start.
				calculator.setOffsetMillis(offset);
				state.setClockOffset(offset);

				state.setClockCanBeTrusted(false);
				state.setSyncNeeded(true);
			} else {
				if (debug) Log.d("BootEventHandler", "Boot handled - everything looks fine");
			}
		}

		if (!handled && debug) Log.w("BootEventHandler", "Reached end of handleBoot() without a decision being reached");

		// Runs whatever the checks decided.
		resetSyncState();

		if (debug) {
			Log.d("BootEventHandler", "----- Boot handling done ----");
		}
	}

	/**
	 * Set late and interdependent values.
	 */
	public void setDependencies(ClockCalculator calculator, TimeStore state) {
		// Must be called before handleBoot2, since both fields are null until then.
		this.calculator = calculator;
		this.state = state;
	}
}
