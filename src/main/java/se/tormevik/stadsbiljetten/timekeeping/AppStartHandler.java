package se.tormevik.stadsbiljetten.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.tormevik.stadsbiljetten.config.AppConfig;

/**
 * Decides on app start whether the stored clock offset still holds and whether a server sync is
 * needed. All state goes through TimeStore.
 */
public class AppStartHandler {
	private static final boolean debug = AppConfig.loggingEnabled;

	private TimeStore state;
	private ClockCalculator calculator;

	public AppStartHandler(TimeStore state, ClockCalculator calculator) {
		this.state = state;
		this.calculator = calculator;
	}
	
	/**
	 * Handles an app start while the clock is still marked as trusted.
	 * With the time service enabled the clock is marked as untrusted and a sync is requested,
	 * otherwise the start is treated as a reboot.
	 *
	 * @return always true
	 */
	private boolean checkBootTampering() {
		// An already untrusted clock needs nothing more here. Either way the method returns true,
		// so reaching it always ends the decision chain.
		if (state.isClockCanBeTrusted()) {
			if (state.isTimeServiceEnabled()) {
				// We can't tell if the user has tampered with the clock, so consider it suspect and require a sync.
				state.setClockCanBeTrusted(false);
				state.setSyncNeeded(true);

				if (debug) {
					Log.d("AppStartHandler", "Clock might have been tampered with between " +
							"device boot and app start. Since boot code didn't run we can't trust the clock. " +
							"(Paranoid mode enabled)");
				}
			} else {
				// Treat this as a reboot
				if (debug) {
					Log.d("AppStartHandler", "App started when boot code or app " +
							"start code has not run. We don't care about clock tampering and treat this as a " +
							"reboot.");
				}

				if (debug) {
					Log.d("AppStartHandler", "App start handled - everything looks fine");
				}
			}
		}
		return true;
	}

	private boolean isClockUntrusted() {
		if(!state.isClockCanBeTrusted()) {
			if (debug) Log.d("AppStartHandler", "The clock can't be trusted.");
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the deduced time is below the stored UTC time. The clock is then marked
	 * untrusted and a sync is requested.
	 */
	private boolean handleBackwardsClock() {
		long elapsedRealtime = SystemClock.elapsedRealtime();
		if (calculator.calculateUptime(elapsedRealtime) < state.getStoredUtc()) {
			if (debug) Log.d("AppStartHandler", "Clock has gone backwards so we can't trust it");

			// Try to fix the time.
			long offset = SystemClock.elapsedRealtime() - state.getStoredUtc();
			// Pins the deduced time to the stored UTC time. Elapsed realtime 5,000 and stored UTC
			// 1,000,000 give offset -995,000, and 5,000 + 995,000 = 1,000,000.
			calculator.setOffsetMillis(offset);
			state.setClockOffset(offset);

			state.setClockCanBeTrusted(false);
			state.setSyncNeeded(true);

			return true;
		}
		return false;
	}

	/**
	 * Recalculates the clock offset from the values stored before the reboot and stores it.
	 */
	private void updateClockAfterReboot() {
		if (debug) Log.d("AppStartHandler", "Updating clock variables after reboot");

		long elapsedRealtime = SystemClock.elapsedRealtime();

		calculator.updateOffsetFromReboot(
				elapsedRealtime,
				System.currentTimeMillis(),
				state.getStoredBootTime(),
				state.getStoredElapsedRealtime(),
				state.getStoredOffset());

		state.setClockOffset(calculator.getOffsetMillis());
	}

	/**
	 * @return true if boot has been handled and shutdown has not, i.e. boot or app start code has already run
	 */
	private boolean isBootAlreadyHandled() {
		// Both flags set counts as inconsistent instead, see hasInconsistentFlags.
		if (state.isBootAlarmScheduled() && !state.isBootHandled()) {
			if (debug) Log.d("AppStartHandler", "Boot code or app start code has already run.");
			return true;
		}
		return false;
	}

	private boolean repairInconsistentFlags() {
		if (hasInconsistentFlags()) {
			state.setClockCanBeTrusted(false);
			state.setSyncNeeded(true);
			return true;
		}
		return false;
	}

	/**
	 * Checks the stored clock state on app start and updates it, requesting a sync where the clock can't be trusted.
	 */
	public void handleAppStart() {
		if (debug) {
			Log.d("AppStartHandler", "------ App start handling ------" +
					"\nbootHandled: " + state.isBootAlarmScheduled() +
					"\nshutdownHandled: " + state.isBootHandled() +
					"\nsyncNeeded: " + state.isSyncNeeded() +
					"\nclockCanBeTrusted: " + state.isClockCanBeTrusted());
		}

		boolean decisionMade = false;
		// Inconsistent flags are checked first. In that case bootAlreadyHandled stays false, so
		// the offset is still recalculated and the boot alarm rescheduled below.
		decisionMade |= repairInconsistentFlags();

		boolean bootAlreadyHandled = false;
		if (!decisionMade) {
			bootAlreadyHandled = isBootAlreadyHandled();
			decisionMade |= bootAlreadyHandled;
		}

		if (!bootAlreadyHandled) {
			// Only on the first handling since boot. Otherwise the stored offset is left as is.
			updateClockAfterReboot();
		}

		// Short-circuits, so isClockUntrusted is only consulted while no decision has been made.
		if (decisionMade || isClockUntrusted())
			decisionMade = true;

		// Evaluated outside the condition so the backwards check and its offset repair run on
		// every app start, even after an earlier decision.
		boolean backwardsClock = handleBackwardsClock();
		if (decisionMade || backwardsClock)
			decisionMade = true;

		// checkBootTampering runs only when no earlier check decided.
		if (decisionMade || checkBootTampering())
			decisionMade = true;

		if (!bootAlreadyHandled) {
			// A sync is requested after every first start since boot, even when the clock was
			// judged fine.
			state.scheduleBootAlarm();
			state.setShutdownHandled(false);

			if (debug) Log.d("AppStartHandler", "Setting sync needed in case we've incorrectly dealt with reboot");
			state.setSyncNeeded(true);
		}

		// Stored on every start, not only after a reboot.
		state.setBootElapsedRealtime(SystemClock.elapsedRealtime());

		if (!decisionMade && debug) Log.w("AppStartHandler", "Reached end of handleAppStart() without a decision being reached");

		if (debug) {
			Log.d("AppStartHandler", "---- App start handling done ----");
		}
	}

	/**
	 * Checks whether the stored flags contradict each other.
	 *
	 * @return true if the flags are inconsistent
	 */
	public boolean hasInconsistentFlags() {
		// Two contradictions are checked: isBootAlarmScheduled together with isBootHandled, and an
		// untrusted clock with no sync pending.
		if (state.isBootAlarmScheduled() && state.isBootHandled()) {
			if (debug) Log.d("AppStartHandler", "Inconsistent flags: bootHandled && shutdownHandled");
		} else if (!state.isClockCanBeTrusted() && !state.isSyncNeeded()) {
			if (debug) Log.d("AppStartHandler", "Inconsistent flags: !clockCanBeTrusted && !syncNeeded");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Check if the clock can be trusted, without changing any state.
	 *
	 * Requires boot to be handled, shutdown not to be handled and the elapsed realtime
	 * not to be lower than the stored one.
	 *
	 * @return true if the clock can be trusted
	 */
	public boolean isClockTrusted() {
		// Elapsed realtime restarts from zero at boot, so a value below the stored one means the
		// device has rebooted since it was stored.
		boolean rebooted = SystemClock.elapsedRealtime() < state.getStoredElapsedRealtime();
		return state.isBootAlarmScheduled() && !state.isBootHandled() && !rebooted;
	}
}
