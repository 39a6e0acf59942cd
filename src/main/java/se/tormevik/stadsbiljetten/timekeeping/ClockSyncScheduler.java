package se.tormevik.stadsbiljetten.timekeeping;

import android.util.Log;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controls the retry schedule of clock syncs and stops it when offline.
 */
public class ClockSyncScheduler implements ClockSyncDispatcher.SyncListener {
    private static final boolean debug = AppConfig.loggingEnabled;

    /**
     * Delays in milliseconds before each retry.
     */
    private static final long[] retryDelays = {0, 0, 30 * 1000, 30 * 1000, 300 * 1000, 300 * 1000};

    /**
     * Listener for sync attempts.
     */
    public interface ScheduleListener {
        /**
         * Called once a sync succeeds.
         */
        void onSyncSuccess(long startTime, long endTime);

        /**
         *
         * @param nextAttempt The attempt that will follow after the one that just failed, counting from and including 1.
         * @param delay The delay of the retry, or -1 if none was scheduled
         */
        void onRetryScheduled(int nextAttempt, long delay);
    }

    /**
     * Set while a schedule is ongoing.
     */
    private AtomicBoolean scheduleOngoing = new AtomicBoolean(false);

    private ClockSyncDispatcher dispatcher;

    private ScheduleListener listener;

    /**
     * Used to determine whether a connection is available before scheduling a sync.
     */
    private NetworkChecker connectivity;

    /**
     * Index of the delay which will be used to delay the next request.
     */
    private int attempt = 0;

    /**
     * Platform code that delays the retries of {@link #scheduleRetry()}.
     */
    private RequestDelayer delayer;

    public ClockSyncScheduler(ClockSyncDispatcher dispatcher, NetworkChecker connectivity, RequestDelayer delayer) {
        this.dispatcher = dispatcher;
        // Becomes the dispatcher's only listener, replacing any set earlier.
        this.dispatcher.setListener(this);
        this.connectivity = connectivity;
        this.delayer = delayer;
    }

    /**
     * Reset the schedule to its first attempt.
     */
    private void resetSchedule() {
        delayer.cancelPendingSync();
        attempt = 0;

        if (debug) Log.d("ClockSyncScheduler", "Resetting schedule");
    }

    /**
     * Schedule a retry with the delay matching the index or stop if we've reached the end of schedule.
     *
     * This is a stateful function!
     */
    private void scheduleRetry() {
        long retryDelay =  -1;
        // After the first failure this.attempt is 0: delay 0 is scheduled with id 0, the index
        // becomes 1 and the listener gets (1, 0). Indices 0 to 5 allow six retries after the
        // initial request; index 6 stops.
        int attempt = this.attempt + 1;

        // Out of retries: nothing is scheduled and the schedule ends.
        if (this.attempt >= retryDelays.length) {
            if (debug) Log.d("ClockSyncScheduler", "handleClockSyncError - not scheduling new sync, we've used up all attempts");
            scheduleOngoing.set(false);
        } else {
            retryDelay = retryDelays[this.attempt];

            // Connectivity is checked only before retries, not before the first request of
            // startSchedule.
            if (!connectivity.isOnline()) {
                if (debug) Log.d("ClockSyncScheduler", "onClockSyncError - stopping schedule since we're offline");

                // Mark the schedule as used up.
                this.attempt = retryDelays.length;
                retryDelay = -1;

                // With the index at the end, later failures also stop until resetSchedule or a
                // success resets it.
                scheduleOngoing.set(false);
            } else {
                // The index doubles as the request id, so each retry gets its own pending alarm.
                delayer.scheduleSyncAfterDelay(this.attempt, retryDelay);
                this.attempt++;
            }
        }

        if (listener != null) listener.onRetryScheduled(attempt, retryDelay);
    }

    /**
     * Dispatcher has dispatched a request without getting a response within the allowed time range.
     */
    @Override
    public void onSyncTooLong() {
        if (debug) Log.d("ClockSyncScheduler", "onClockSyncTookTooLong");
        // Too slow answers and errors share the same retry schedule.
        scheduleRetry();
    }

    /**
     * Execute a previously created scheduled sync without affecting the schedule history.
     *
     */
    public void onScheduledSync(int requestId, InputStream os) {
        if (debug) Log.d("ClockSyncScheduler", "onScheduledSync request: " + requestId);
        // The schedule index is left alone, so a failure of this request continues with the next
        // delay.
        dispatcher.startSync(os);
    }

    /**
     * The sync has finished and the data is ready to be evaluated.
     */
    @Override
    public void onSyncSuccess(long startTime, long endTime) {
        // The listener is told before the index is reset.
        if (listener != null) listener.onSyncSuccess(startTime, endTime);
        attempt = 0;	// Reset delayed requests attempt.
        scheduleOngoing.set(false);
    }

    /**
     * Start a new sync process.
     */
    public void startSchedule(InputStream os) {
        if (dispatcher != null) {
            // Cancels any pending retry and restarts at the first delay, even while a schedule is
            // ongoing.
            resetSchedule();

            if (!scheduleOngoing.getAndSet(true)) {
                if (debug) Log.d("ClockSyncScheduler", "Scheduling new sync");
            } else {
                if (debug) Log.d("ClockSyncScheduler", "Scheduling new sync - interrupting ongoing schedule.");
            }
            dispatcher.startSync(os);
        }
    }

    /**
     * Clock synchronization failed for some reason.
     */
    @Override
    public void onSyncError(KeyValueHolder state) {
        if (debug) Log.d("ClockSyncScheduler", "onClockSyncError " + state.getKey());
        scheduleRetry();
    }

    /**
     * Set listener for scheduling states.
     */
    public void setListener(ScheduleListener listener) {
        this.listener = listener;
    }
}
