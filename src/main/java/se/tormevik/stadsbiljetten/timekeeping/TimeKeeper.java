/*
 * Keeps a server-aligned clock built from the monotonic elapsed realtime plus a stored offset, and
 * guards it against running backwards. create wires the persistence, offset calculator, boot and
 * app-start handlers and the sync scheduler, restoring the saved offset first; start2 must then be
 * called to link the boot handler and register this object for sync results. Reads go through
 * deduceServerUtc or deduceServerLocalTime, which compare each result with a floor of the minimum
 * allowed UTC. A successful sync replaces the offset and floor and marks the clock trusted.
 * Offset, floor, trust and sync-needed flags live in TimeStore, so they survive restarts.
 */
package se.tormevik.stadsbiljetten.timekeeping;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.util.TimeZone;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.migration.TimeFormat;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.service.TicketHandler;

public class TimeKeeper implements ClockSyncScheduler.ScheduleListener {
    private static final boolean debugMode = AppConfig.loggingEnabled;
    /**
     * Always false, so verbose logging is off whatever debugMode holds.
     */
    private static final boolean verboseLog = false && debugMode;

    private final BootEventHandler clockSync;
    private final ClockCalculator clockOffset;
    private final TimeStore timeStore;
    private final ClockSyncScheduler clockSyncer;
    private final AppStartHandler bootState;
    private final TicketHandler syncNotifier;
    private static Context appContext;
    /**
     * Last deduced UTC held in memory and used as the floor; 0 means not yet loaded from
     * TimeStore.
     */
    private long cachedUtc;
    /**
     * Value last written to persistent storage by updateMinAllowedTime; it starts at 0, so the
     * first update with a real timestamp persists.
     */
    private long minAllowedUtc;

    TimeKeeper(TimeStore timeStore, BootEventHandler clockSync,
               ClockCalculator clockOffset, ClockSyncScheduler clockSyncer,
               AppStartHandler bootState, TicketHandler syncNotifier) {
        this.clockSync = clockSync;
        this.clockOffset = clockOffset;
        this.timeStore = timeStore;
        this.clockSyncer = clockSyncer;
        this.bootState = bootState;
        this.syncNotifier = syncNotifier;
    }

    public static TimeKeeper create(Context context, TimeZone timezone) {
        TimeStore timeStore = new TimeStore(context.getApplicationContext());
        BootEventHandler clockSync = new BootEventHandler();
        ClockCalculator clockOffset = new ClockCalculator(timezone);
        // Restored before anything is built on the calculator, so the first deduced times use the
        // last persisted offset.
        clockOffset.setOffsetMillis(timeStore.getStoredOffset());
        AppStartHandler bootState = new AppStartHandler(timeStore, clockOffset);
        ClockSyncDispatcher doClockSync = new ClockSyncDispatcher(ServerCommunicator.getInstance(), PreferenceStore.getAppId(context), PreferenceStore.getGuid(context), timeStore);
        NetworkChecker networkChecker = new NetworkChecker(context.getApplicationContext());
        ClockSyncRequestAlarmDelayer delayer = new ClockSyncRequestAlarmDelayer(context.getApplicationContext());
        ClockSyncScheduler clockSyncer = new ClockSyncScheduler(doClockSync, networkChecker, delayer);
        appContext = context.getApplicationContext();

        TicketHandler syncNotifier = TicketHandler.getInstance(context);

        return new TimeKeeper(timeStore, clockSync, clockOffset, clockSyncer, bootState, syncNotifier);
    }

    private void updateMinAllowedTime(long newUtc, boolean change) {
        if (verboseLog) {
            Log.d("TimeKeeper", "Update " + "min allowed deduced UTC time in memory: " + TimeFormat.formatUtcDateTime(newUtc));
        }
        // Writes only when forced or when time has moved more than 5 minutes (300,000 ms) past the
        // last stored value: with 1,000,000 stored, 1,200,000 stays in memory and 1,400,000 is
        // written. A forced write may lower the stored value.
        if (change || (newUtc - minAllowedUtc) > 5*60*1000) {
            if (verboseLog) {
                Log.d("TimeKeeper", "Storing minimum allowed server UTC time persistently: " + TimeFormat.formatUtcDateTime(newUtc));
            }
            minAllowedUtc = newUtc;
            timeStore.setMinAllowedUtc(minAllowedUtc);
        }
        // The in-memory floor always follows newUtc, so it can run up to 5 minutes ahead of what
        // is persisted.
        cachedUtc = newUtc;
    }

    public static void saveBootTimes(Context context) {
        // Records the current wall and elapsed clocks and sets the handled flag to true, without
        // needing an instance.
        TimeStore.saveTimes(context, System.currentTimeMillis(), SystemClock.elapsedRealtime(), true);
    }

    private long loadCachedUtc() {
        if (cachedUtc == 0) {
            cachedUtc = timeStore.getStoredUtc();
        }
        return cachedUtc;
    }

    private void saveLastKnownTimes() {
        if (bootState.isClockTrusted()) {
            timeStore.setBootElapsedRealtime(SystemClock.elapsedRealtime());
            timeStore.setBootWallTime(System.currentTimeMillis());
        } else if (debugMode) {
            Log.d("TimeKeeper", "Not updating last known time values since boot hasn't been handled.");
        }
    }

    public long deduceServerUtc(long elapsedRealtime) {
        long newUtc = clockOffset.calculateUptime(elapsedRealtime);

        if (verboseLog) {
            Log.d("TimeKeeper", "deduceServerUtcTime - UTC = " + TimeFormat.formatUtcDateTime(newUtc));
        }

        // loadCachedUtc reads the persisted floor on first use, while the in-memory one is still
        // 0.
        if (newUtc < loadCachedUtc()) {
            if (debugMode) {
                Log.d("TimeKeeper", "Utc time has gone backwards, now: " + TimeFormat.formatUtcDateTime(newUtc) + " last: " + TimeFormat.formatUtcDateTime(loadCachedUtc()));
                Log.d("TimeKeeper", "Setting clockCanBeTrusted = false and syncNeeded = true and correcting clock");
            }

            // Rebases the offset the same way onSyncSuccess derives it, elapsed realtime minus a
            // UTC value, here the persisted floor. It then marks the clock untrusted and requests
            // a sync, which syncIfNeeded will start for a registered user.
            long newOffset = elapsedRealtime - timeStore.getStoredUtc();
            clockOffset.setOffsetMillis(newOffset);
            timeStore.setClockOffset(newOffset);
            cachedUtc = timeStore.getStoredUtc();
            timeStore.setClockCanBeTrusted(false);
            timeStore.setSyncNeeded(true);

            newUtc = clockOffset.calculateUptime(elapsedRealtime);
        } else {
            // cachedUtc moves forward on this path; a correction lowers it to the persisted value.
            updateMinAllowedTime(newUtc, false);
        }
        return newUtc;
    }

    public void start2() {
        clockSync.setDependencies(clockOffset, timeStore);
        clockSyncer.setListener(this);
    }

    @Override
    public void onRetryScheduled(int attempt, long timeUntilNextAttempt) {
        if (debugMode) {
            Log.d("TimeKeeper", "onClockSyncFailed - attempt: " + attempt + " timeUntilNextAttempt: " + timeUntilNextAttempt);
        }
    }

    public void handleSyncResponse(int responseStatus, InputStream inputStream) {
        clockSyncer.onScheduledSync(responseStatus, inputStream);
    }

    @Override
    public void onSyncSuccess(long serverUtcTime, long rtAtSavedUpdate) {
        if (debugMode) {
            Log.d("TimeKeeper", "onClockSyncSuccess");
        }

        // Read before the offset changes so the notifier receives both the old and the new time;
        // this read can itself trigger the backwards correction.
        long oldUtc = getServerUtcTime();
        clockOffset.setOffsetMillis(rtAtSavedUpdate - serverUtcTime);

        timeStore.setClockOffset(rtAtSavedUpdate-serverUtcTime);
        timeStore.setServerSyncTime(serverUtcTime);
        timeStore.setSyncNeeded(false);
        timeStore.setClockCanBeTrusted(true);

        // Forced, so the floor becomes the server time even if it is earlier than the previous
        // floor.
        updateMinAllowedTime(serverUtcTime, true);

        syncNotifier.onClockSync(serverUtcTime, oldUtc);
    }

    public void syncIfNeeded(final InputStream keystore) {
        if (debugMode) {
            Log.d("TimeKeeper", "doSyncIfNeeded");
        }
        boolean startSync = false;

        // Checks run in order: unregistered users never sync; after that, a pending sync flag, an
        // untrusted clock, or 24 hours or more since the last sync sample each start one.
        if (!timeStore.isUserRegistered()) {
            if (debugMode) {
                Log.d("TimeKeeper", "Not syncing since user isn't registered");
            }
        } else if (timeStore.isSyncNeeded()) {
            startSync = true;
        } else if (!timeStore.isClockCanBeTrusted()) {
            timeStore.setSyncNeeded(true);
            startSync = true;
            if (debugMode) {
                Log.w("TimeKeeper", "Inconsistent flag state in doSyncIfNeeded(). Both syncNeeded and clockCanBeTrusted is false.");
            }
        } else if (System.currentTimeMillis() - timeStore.getLastSyncTime() >= timeStore.getSyncIntervalMs()) {
            if (debugMode) {
                Log.d("TimeKeeper", "Minimum time since last sync has elapsed so forcing sync.");
            }
            startSync = true;
            timeStore.setSyncNeeded(true);
        }

        if (startSync) {
            // The schedule runs on a new thread that receives the keystore stream, so this method
            // returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    clockSyncer.startSchedule(keystore);
                }
            }).start();
        }
    }

    /**
     * Same floor check as deduceServerUtc, judged on UTC, but returns the calculator's
     * server-local time, recomputed after a correction.
     */
    public long deduceServerLocalTime(long rtNow) {
        long newUtc = clockOffset.calculateUptime(rtNow);

        if (verboseLog) {
            Log.d("TimeKeeper", "deduceServerLocalTime - UTC = " + TimeFormat.formatUtcDateTime(newUtc));
        }

        long serverLocalTime = clockOffset.deduceServerLocalTime(rtNow);

        if (newUtc < loadCachedUtc()) {
            if (debugMode) {
                Log.d("TimeKeeper", "Local time has gone backwards, correcting clock and setting clockCanBeTrusted = false and syncNeeded = true");
            }
            long offset = rtNow - timeStore.getStoredUtc();
            clockOffset.setOffsetMillis(offset);
            timeStore.setClockOffset(offset);
            cachedUtc = timeStore.getStoredUtc();
            timeStore.setClockCanBeTrusted(false);
            timeStore.setSyncNeeded(true);
            serverLocalTime = clockOffset.deduceServerLocalTime(rtNow);
        } else {
            updateMinAllowedTime(newUtc, false);
        }
        return serverLocalTime;
    }

    public void onBootComplete() {
        // After the boot handler runs, the floor is forced to the current deduced time, even if
        // lower, and the boot wall and elapsed times are recorded again.
        clockSync.handleBoot2();
        long uptime = clockOffset.calculateUptime(SystemClock.elapsedRealtime());
        updateMinAllowedTime(uptime, true);
        timeStore.setBootWallTime(System.currentTimeMillis());
        timeStore.setBootElapsedRealtime(SystemClock.elapsedRealtime());
    }

    public void loadKeystore(Context context) {
        // Syncing, and opening the raw keystore resource, happen only when the app-start handler
        // reports the clock as trusted.
        if (bootState.isClockTrusted()) {
            syncIfNeeded(context.getResources().openRawResource(R.raw.keystore));
        }
    }

    public void refreshBootTimes() {
        // Same sequence as onBootComplete, but driven by the app-start handler.
        bootState.handleAppStart();

        long minTime = clockOffset.calculateUptime(SystemClock.elapsedRealtime());
        updateMinAllowedTime(minTime, true);
        timeStore.setBootWallTime(System.currentTimeMillis());
        timeStore.setBootElapsedRealtime(SystemClock.elapsedRealtime());
    }

    public long getServerLocalTime() {
        return deduceServerLocalTime(SystemClock.elapsedRealtime());
    }

    public long getServerUtcTime() {
        return deduceServerUtc(SystemClock.elapsedRealtime());
    }

    public boolean isClockTrusted() {
        return timeStore.isClockCanBeTrusted();
    }

    public void checkBootHandled() {
        saveLastKnownTimes();
    }
}
