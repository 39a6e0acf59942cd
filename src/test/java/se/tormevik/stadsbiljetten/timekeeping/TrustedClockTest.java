package se.tormevik.stadsbiljetten.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import se.tormevik.stadsbiljetten.AppTestCase;
import se.tormevik.stadsbiljetten.RegisterActivity;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.service.BimService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.tormevik.stadsbiljetten.service.BackgroundJobsTest.BOOT_ALARM;
import static se.tormevik.stadsbiljetten.service.BackgroundJobsTest.SYNC_ALARM;
import static se.tormevik.stadsbiljetten.service.BackgroundJobsTest.alarm;
import static se.tormevik.stadsbiljetten.service.BackgroundJobsTest.broadcast;
import static se.tormevik.stadsbiljetten.service.BackgroundJobsTest.online;
import static se.tormevik.stadsbiljetten.service.BackgroundJobsTest.requests;
import static se.tormevik.stadsbiljetten.service.BackgroundJobsTest.run;
import static se.tormevik.stadsbiljetten.service.BackgroundJobsTest.startedService;

/** Clock sync with the server, its retries by alarm, and the decisions on trusting the clock. */
public class TrustedClockTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aSlowRoundTripIsRetriedByAnAlarmThatBringsRequestIdZeroToTheService() throws Exception {
        signIn("0701000011");
        online(true);
        run(broadcast(Intent.ACTION_BOOT_COMPLETED));
        synchronized (server) {
            // The server holds the clock sync while six seconds pass on the phone.
            run(broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor("the clock sync at the server", TrustedClockTest::serverIsHeld);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        }
        waitFor("a retry alarm", () -> alarm(SYNC_ALARM) != null);
        ScheduledAlarm retry = alarm(SYNC_ALARM);
        assertEquals(SystemClock.elapsedRealtime(), retry.getTriggerAtMs());
        assertEquals(0, shadowOf(retry.operation).getSavedIntent().getIntExtra("request_id", -1));
        assertFalse(PreferenceStore.isClockTrusted(app));

        fire(retry);
        waitFor("the retried sync", this::synced);
        // The retry tells the server of the slow round trip and that it was the second try.
        assertEquals(1, requests("cs42", "p2=2", "p3=6000").size());
        // The clock reads the server's time from the answer on.
        assertEquals(SystemClock.elapsedRealtime() - PreferenceStore.getLastSynchTimeSample(app), PreferenceStore.getRtUtc(app));
    }

    @Test
    public void refusedSyncsAreRetriedAfter0_0_30_30_300_300SecondsAndStopWhenSpentOrOffline() throws Exception {
        signIn("0701000012");
        // A registration the server has dropped: it refuses the clock sync.
        PreferenceStore.setGuid(app, "dropped");
        online(true);
        run(broadcast(Intent.ACTION_BOOT_COMPLETED));
        run(broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
        long[] delays = {0, 0, 30000, 30000, 300000, 300000};
        for (int i = 0; i < delays.length; i++) {
            final int requestId = i;
            waitFor("retry " + i, () -> alarm(SYNC_ALARM) != null
                    && shadowOf(alarm(SYNC_ALARM).operation).getSavedIntent().getIntExtra("request_id", -1) == requestId);
            assertEquals(SystemClock.elapsedRealtime() + delays[i], alarm(SYNC_ALARM).getTriggerAtMs());
            ShadowSystemClock.advanceBy(Duration.ofMillis(delays[i]));
            fire(alarm(SYNC_ALARM));
        }
        waitFor("the seventh sync", () -> requests("cs42").size() == 7);
        settle();
        assertNull(alarm(SYNC_ALARM));

        // A new schedule, and the phone goes offline after its first try.
        run(broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the first retry", () -> alarm(SYNC_ALARM) != null);
        online(false);
        fire(alarm(SYNC_ALARM));
        waitFor("the sync tried offline", () -> requests("cs42").size() == 9);
        settle();
        assertNull(alarm(SYNC_ALARM));
        assertFalse(PreferenceStore.isClockTrusted(app));
    }

    @Test
    public void bootAndAppStartDecideWhetherTheClockIsTrusted() throws Exception {
        // The first start comes before the registration; the sync after it sends the new app id.
        Robolectric.buildActivity(RegisterActivity.class).create();
        assertNotNull(alarm(BOOT_ALARM));
        signIn("0701000013");
        online(true);
        sync();
        assertEquals(1, requests("cs42").size());

        // An app start in the same boot keeps the trust.
        Robolectric.buildActivity(RegisterActivity.class).create();
        assertTrue(PreferenceStore.isClockTrusted(app));
        assertFalse(PreferenceStore.isClockSynchNeeded(app));

        // A reboot after a clean shutdown keeps it, and the clock goes on from where it was.
        TimeKeeper clock = AppConfig.getInstance().getTicketStore(app);
        long before = clock.getServerUtcTime();
        assertNull(broadcast(Intent.ACTION_SHUTDOWN));
        reboot();
        run(broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(PreferenceStore.isClockTrusted(app));
        assertEquals(before, clock.getServerUtcTime(), 5000);
        assertNotNull(alarm(BOOT_ALARM));
        sync();

        // A reboot whose shutdown the app never saw doesn't.
        reboot();
        run(broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(PreferenceStore.isClockTrusted(app));
        sync();

        // Nor does an app start after a reboot whose boot completed the app never got.
        reboot();
        Robolectric.buildActivity(RegisterActivity.class).create();
        assertFalse(PreferenceStore.isClockTrusted(app));
        assertTrue(PreferenceStore.isClockSynchNeeded(app));
        assertNotNull(alarm(BOOT_ALARM));
    }

    @Test
    public void aClockThatStepsBackRestartsFromTheSavedTimeAndGoesOn() throws Exception {
        signIn("0701000014");
        online(true);
        run(broadcast(Intent.ACTION_BOOT_COMPLETED));
        sync();
        TimeKeeper clock = AppConfig.getInstance().getTicketStore(app);
        long saved = PreferenceStore.getMinimumAllowedServerUtcTime(app);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        clock.getServerUtcTime();

        // A local reading a minute back restarts the clock from the saved time, and it goes on
        // from there.
        clock.deduceServerLocalTime(SystemClock.elapsedRealtime() - 60000);
        assertFalse(PreferenceStore.isClockTrusted(app));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertEquals(saved + 70000, clock.getServerUtcTime());
    }

    private void sync() throws Exception {
        run(broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the synced clock", this::synced);
    }

    /** The last step of a sync is to keep the server's time as the least the clock may show. */
    private boolean synced() {
        return PreferenceStore.isClockTrusted(app) && !PreferenceStore.isClockSynchNeeded(app)
                && PreferenceStore.getMinimumAllowedServerUtcTime(app) == PreferenceStore.getLastSynchTimeSample(app);
    }

    /** A restart of the phone drops the app's alarms and pending intents. */
    private void reboot() {
        PendingIntent boot = PendingIntent.getService(app, 9, new Intent(BOOT_ALARM).setClass(app, BimService.class), PendingIntent.FLAG_NO_CREATE);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(boot);
        boot.cancel();
    }

    /** The alarm goes off: its intent starts BimService. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        run(startedService());
    }

    private static boolean serverIsHeld() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ticketserver") && thread.getState() == Thread.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }
}
