/*
 * Maps time-keeping values to PreferenceStore entries and manages a marker alarm for boot
 * handling. Several names differ from the entries they touch, so the pairs matter: setClockOffset
 * and getStoredOffset share the RtUtc entry, setMinAllowedUtc and getStoredUtc the minimum allowed
 * server UTC, setLastElapsedRealtime and getStoredSyncRequestTime the last sync duration, and
 * saveTimes, setShutdownHandled and isBootHandled the shutdown-handled flag.
 */
package se.tormevik.stadsbiljetten.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.service.BimService;

public class TimeStore {
    /**
     * Used for every preference and alarm call; TimeKeeper.create passes the application context.
     */
    Context context;

    public TimeStore(Context context) {
        this.context = context;
    }

    public static void saveTimes(Context context, long bootWallTimeMs, long bootElapsedRealtimeMs, boolean isClockTrusted) {
        PreferenceStore.setStTimestamp(context, bootWallTimeMs);
        PreferenceStore.setRtTimestamp(context, bootElapsedRealtimeMs);
        PreferenceStore.setShutdownHandled(context, isClockTrusted);
    }

    public long getStoredOffset() {
        return PreferenceStore.getRtUtc(context);
    }

    public long getStoredUtc() {
        return PreferenceStore.getMinimumAllowedServerUtcTime(context);
    }

    public long getStoredSyncRequestTime() {
        return PreferenceStore.getLastSynchDuration(context);
    }

    public boolean isUserRegistered() {
        return PreferenceStore.isApplicationRegisteredAndConfirmed(context);
    }

    public boolean isTimeServiceEnabled() {
        return true;
    }

    public void scheduleBootAlarm() {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent i = new Intent("se.tormevik.stadsbiljetten.time.boot_handled");
            i.setClass(context, BimService.class);
            // Elapsed realtime never reaches Long.MAX_VALUE, so the alarm stays registered without
            // firing, and FLAG_CANCEL_CURRENT replaces any earlier one. Alarms are cleared when
            // the device reboots.
            am.set(AlarmManager.ELAPSED_REALTIME, Long.MAX_VALUE, PendingIntent.getService(context, 9, i, PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    public long getLastSyncTime() {
        return PreferenceStore.getLastSynchTimeSample(context);
    }

    public long getSyncIntervalMs() {
        // 24 hours in milliseconds (86,400,000).
        return 86400000;
    }

    public boolean isBootAlarmScheduled() {
        Intent i = new Intent("se.tormevik.stadsbiljetten.time.boot_handled");
        i.setClass(context, BimService.class);

        // FLAG_NO_CREATE only looks up an existing PendingIntent matching the same action, target
        // class and request code 9 as scheduleBootAlarm.
        return PendingIntent.getService(context, 9, i, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void setServerSyncTime(long serverUtcTime) {

        // Stores the server UTC of a successful sync as the last sync sample that syncIfNeeded
        // compares with the wall clock.
        PreferenceStore.setLastSynchTimeSample(context, serverUtcTime);
    }

    public boolean isSyncNeeded() {
        return PreferenceStore.isClockSynchNeeded(context);
    }

    public void setBootWallTime(long value) {
        PreferenceStore.setStTimestamp(context, value);
    }

    public void setBootElapsedRealtime(long value) {
        PreferenceStore.setRtTimestamp(context, value);
    }

    public void setLastElapsedRealtime(long value) {
        PreferenceStore.setLastSynchDuration(context, value);
    }

    public void setClockOffset(long offset) {
        PreferenceStore.setRtUtc(context, offset);
    }

    public void setSyncNeeded(boolean syncNeeded) {
        PreferenceStore.setClockSynchNeeded(context, syncNeeded);
    }

    public long getStoredElapsedRealtime() {
        return PreferenceStore.getRtTimestamp(context);
    }

    public long getStoredBootTime() {
        return PreferenceStore.getStTimestamp(context);
    }

    public void setMinAllowedUtc(long value) {
        PreferenceStore.setMinimumAllowedServerUtcTime(context, value);
    }

    public boolean isClockCanBeTrusted() {
        return PreferenceStore.isClockTrusted(context);
    }

    public void setClockCanBeTrusted(boolean trusted) {
        PreferenceStore.setClockTrusted(context, trusted);
    }

    public boolean isBootHandled() {
        return PreferenceStore.isShutdownHandled(context);
    }

    public void setShutdownHandled(boolean handled) {
        PreferenceStore.setShutdownHandled(context, handled);
    }
}
