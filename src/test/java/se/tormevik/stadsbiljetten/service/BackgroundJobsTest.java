/*
 * Runs the app's background work as the system or the app would start it, and checks what reaches
 * the ticket server, the database and the preferences. broadcast() sends a system intent, runs the
 * main looper and returns the intent that BimBoot started BimService with. run() then starts
 * BimService with that intent and waits until it stops itself. buy() leaves a purchase pending,
 * syncedWithATicket() chains sign-in, boot, purchase and connectivity into one fetched ticket, and
 * requests() filters the server's log to this app's requests. The tests share the ticket server,
 * the singletons and the preferences that AppTestCase provides.
 */
package se.tormevik.stadsbiljetten.service;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import se.tormevik.stadsbiljetten.AppTestCase;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Purchase;
import se.tormevik.stadsbiljetten.model.Stop;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketSection;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background jobs, each started as the system or the app starts it, against the ticket server. */
public class BackgroundJobsTest extends AppTestCase {

    /**
     * The action of the sync alarm's intent; one test hands it to the service directly.
     */
    public static final String SYNC_ALARM = "se.tormevik.stadsbiljetten.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync";
    /**
     * The action of the alarm that handling the boot intent schedules; alarm() looks it up by this
     * string.
     */
    public static final String BOOT_ALARM = "se.tormevik.stadsbiljetten.time.boot_handled";

    @Test
    public void bootReceiverHandsSystemActionsToTheServiceAndSavesBootTimesAtShutdown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String action : new String[] {Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED, ConnectivityManager.CONNECTIVITY_ACTION}) {
            assertEquals(action, broadcast(action).getAction());
        }
        run(broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarm(BOOT_ALARM));
        assertTrue(PreferenceStore.isClockSynchNeeded(app));
        assertFalse(PreferenceStore.isShutdownHandled(app));

        // Moves the clocks five minutes past boot, so the timestamps stored at shutdown are told
        // apart from those of boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertNull(broadcast(Intent.ACTION_SHUTDOWN));
        assertTrue(PreferenceStore.isShutdownHandled(app));
        assertEquals(SystemClock.elapsedRealtime(), PreferenceStore.getRtTimestamp(app));
        // The stored wall clock may differ by up to 5000 ms, as it is read inside the receiver.
        assertEquals(System.currentTimeMillis(), PreferenceStore.getStTimestamp(app), 5000);
    }

    @Test
    public void connectivityFetchesPendingPurchasesThenUploadsStatusReportsThenSyncsTheClock() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        signIn("0701000002");
        online(true);
        run(broadcast(Intent.ACTION_BOOT_COMPLETED));
        String paid = buy("klarna-token");
        buy("");
        // A status report that an earlier upload didn't get through.
        String earlier = server.handOutTicket("0701000002", 2, 1);
        // A status report stored directly in the database, as one whose upload failed would be
        // left.
        DatabaseAdapter.getInstance(app).addStatusReport(new Purchase(earlier, "guid", 0, 1000));

        run(broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the purchase fetched and both transactions done", () ->
                TicketHandler.getInstance(app).getInactiveTickets().size() == 1
                        && TransactionIdManager.getInstance(app).getTransactionIds().isEmpty());
        // The f33 request for the paid transaction goes out exactly once.
        assertEquals(1, requests("f33", "p2=" + paid).size());
        // After the fetch, the expiry scheduler holds 8 tickets.
        assertEquals(8, TicketExpiryScheduler.getInstance(app).getTickets().size());
        waitFor("the status report sent", () -> DatabaseAdapter.getInstance(app).getStatusReports().isEmpty());
        // The earlier report goes out as an s14 request with p4=0, and the database is then empty
        // of reports.
        assertEquals(1, requests("s14", "p2=" + earlier, "p4=0").size());
        waitFor("the clock synced", () -> PreferenceStore.isClockTrusted(app));
        assertFalse(PreferenceStore.isClockSynchNeeded(app));
    }

    @Test
    public void activationAndExpiryAreReportedToTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final Ticket ticket = syncedWithATicket("0701000003");
        assertTrue(TicketHandler.getInstance(app).activateTicket(ticket));
        waitFor("the activation report", () -> requests("s14", "p2=" + ticket.getSummary(), "p4=0").size() == 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(76));
        waitFor("the expiry report", () -> requests("s14", "p2=" + ticket.getSummary(), "p4=1").size() == 1);
        assertEquals(1, TicketHandler.getInstance(app).getConsumedTickets().size());
        assertTrue(TicketHandler.getInstance(app).getActiveTickets().isEmpty());
    }

    @Test
    public void patternListenersAreToldOnceTheLastPatternHasEnded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        syncedWithATicket("0701000021");
        final List<TicketSection> told = new ArrayList<>();
        TicketExpiryScheduler.getInstance(app).addListener(told::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(told.get(0));

        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(told.get(told.size() - 1));
        // The server's acknowledgement of the fetched ticket comes last.
        waitFor("the acknowledgement", () -> DatabaseAdapter.getInstance(app).getFetchedTicketReports().isEmpty());
    }

    @Test
    public void clockSyncReportsAnActiveTicketThatTheOldClockHadAlreadySeenExpire() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Ticket ticket = syncedWithATicket("0701000004");
        TicketHandler.getInstance(app).activateTicket(ticket);
        waitFor("the activation report", () -> !requests("s14").isEmpty());
        // create() alone is used, and onStartCommand is called by hand below, so nothing else
        // delivers the intent.
        ServiceController<BimService> service = Robolectric.buildService(BimService.class).create();

        // The phone's clock runs 80 minutes ahead of the server when a sync alarm brings its intent
        // to the service. The main thread doesn't run until the report is in, as in a process where
        // no ticket screen checks for expiry.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(80));
        service.get().onStartCommand(new Intent(SYNC_ALARM).setClass(app, BimService.class).putExtra("request_id", 0), 0, 1);
        // Polls with Thread.sleep instead of waitFor, keeping the main looper still as the comment
        // above requires. It gives up after 15 seconds of wall time and leaves the failure to the
        // assertions.
        long end = System.currentTimeMillis() + 15000;
        while (requests("lw81").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        List<String> reports = requests("lw81", "p3=" + ticket.getSummary());
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).contains("later than the active ticket's time of expiration"));
    }

    @Test
    public void storageHasSevenTablesAtVersion7AndEncryptsPreferences() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseAdapter.getInstance(app);
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("bim_ticket").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(7, file.getVersion());
        // android_metadata and sqlite_sequence are created by Android and SQLite themselves, so
        // they are left out of the count.
        Cursor tables = file.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        assertEquals(7, tables.getCount());
        tables.close();

        // Removing a card in the card list deletes that card.
        file.execSQL("INSERT INTO card_info_table (pan_hash, credit_card_selected) VALUES ('hash1', 1), ('hash2', 0)");
        TicketRepository.getInstance(app).removeCard("hash1");
        assertEquals(1, TicketRepository.getInstance(app).getCards().size());
        assertEquals("hash2", TicketRepository.getInstance(app).getCards().get(0).getBodyText());
        file.close();

        PreferenceStore.setRegisterPhoneNumber(app, "0701000005");
        assertEquals("0701000005", PreferenceStore.getRegisterPhoneNumber(app));
        String key = app.getString(R.string.pref_key_application_register_phone_number_key);
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString(key, "");
        assertTrue(stored.matches("[0-9A-F]{32}"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, "0701000005").commit();
        assertEquals("", PreferenceStore.getRegisterPhoneNumber(app));
    }

    @Test
    public void theServiceMigratesAVersion5DatabaseWhichThenUpgradesKeepingItsTickets() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Builds a version-5 database by hand, with a ticket and a zone table and one inactive
        // ticket.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bim_ticket"), null);
        old.execSQL("CREATE TABLE ticket_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, from_name TEXT, to_name TEXT, ticket_id TEXT, ticket_guid_id TEXT, creation_time_stamp INTEGER, activation_time_stamp INTEGER, activation_end_time_stamp INTEGER, activation_valid_time_stamp INTEGER, explicit_valid_time_end INTEGER, ticket_price TEXT, ticket_type TEXT, ticket_type_icon_id INTEGER, ticket_status INTEGER)");
        old.execSQL("CREATE TABLE ticket_zon_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_zone_id INTEGER, ticket_zone TEXT)");
        old.execSQL("INSERT INTO ticket_table (ticket_id, ticket_guid_id, activation_valid_time_stamp, explicit_valid_time_end, ticket_type, ticket_status) VALUES ('100001', 'code', 4500000, -1, 'sv#Vuxen#en#Adult', 1)");
        old.setVersion(5);
        old.close();

        // The time-changed intent is enough to start BimService, which migrates the file and marks
        // the migration done.
        run(broadcast(Intent.ACTION_TIME_CHANGED));
        assertTrue(PreferenceStore.isMigratedToSqlcipher3(app));
        Ticket ticket = TicketHandler.getInstance(app).getInactiveTickets().get(0);
        assertEquals("100001", ticket.getSummary());
        // ticket_type "sv#Vuxen#en#Adult" holds one name per language, so asking for "en" gives
        // "Adult".
        assertEquals("Adult", ticket.getLocalizedName("en"));
        // 4500000 in activation_valid_time_stamp is milliseconds: 4500000 / 60000 gives 75
        // minutes.
        assertEquals(75, ticket.getValidityMinutes());
        assertFalse(ticket.isVerified());
        // Fetched-ticket reports can still be stored and read back after the migration, with the
        // code in the second field.
        DatabaseAdapter.getInstance(app).insertFetchedTicketReports(java.util.Collections.singletonList(new String[] {"100001", "code"}));
        assertEquals("code", DatabaseAdapter.getInstance(app).getFetchedTicketReports().get(0)[1]);
    }

    @Test
    public void theRequestQueueGoesOnPastRequestsWithoutListenerAndCancelledOnes() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        signIn("0701000006");
        final String appId = PreferenceStore.getAppId(app);
        final String guid = PreferenceStore.getGuid(app);
        final ServerCommunicator sender = ServerCommunicator.getInstance();
        // A request nobody listens to, from the main thread and from a plain thread, lets the next one go.
        sender.requestUserAuth(appId, guid, null, app.getResources().openRawResource(R.raw.keystore));
        answer(l -> sender.requestUserAuth(appId, guid, l, app.getResources().openRawResource(R.raw.keystore)));
        onPlainThread(() -> sender.requestUserAuth(appId, guid, null, app.getResources().openRawResource(R.raw.keystore)));
        answer(l -> sender.requestUserAuth(appId, guid, l, app.getResources().openRawResource(R.raw.keystore)));
        assertEquals(4, requests("ua93", "p1=" + guid).size());

        // A request in flight that a flush cancels still tells its listener, from either thread, and
        // the one sent after the flush goes out once, though the flushed one finishes while the new
        // one's listener still takes its time over the answer.
        final AtomicInteger told = new AtomicInteger();
        final ResponseListener counting = new ResponseListener() {
            @Override public void onError(KeyValueHolder error) { told.incrementAndGet(); }
            // The answer is held for 500 ms, so the flushed request finishes while the listener of
            // the request sent after the flush is still busy.
            @Override public void onSuccess(Object data, Object extra) { LockSupport.parkNanos(500000000L); told.incrementAndGet(); }
            @Override public void onCancel() { told.incrementAndGet(); }
        };
        // This request's p1 is "flushed", not guid, so the count of 6 at the end does not include
        // it.
        sender.requestUserAuth(appId, "flushed", counting, app.getResources().openRawResource(R.raw.keystore));
        sender.flush();
        waitFor("the flushed request's listener", () -> told.get() == 1);
        // From a plain thread: a request, a flush and another request. Both reach the server,
        // which makes 4 + 2 = 6. The counting listener is told three times in all: by the first
        // flushed request, by the second flushed one and by the last one.
        onPlainThread(() -> {
            sender.requestUserAuth(appId, guid, counting, app.getResources().openRawResource(R.raw.keystore));
            sender.flush();
            sender.requestUserAuth(appId, guid, counting, app.getResources().openRawResource(R.raw.keystore));
        });
        waitFor("both listeners", () -> told.get() >= 3);
        settle();
        assertEquals(6, requests("ua93", "p1=" + guid).size());
        assertEquals(3, told.get());
    }

    /**
     * Joins the thread so that its requests are queued before the test goes on.
     */
    private static void onPlainThread(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    /**
     * Signs in, boots, buys one adult ticket and lets a connectivity change fetch it and sync the
     * clock; returns the ticket.
     */
    static Ticket syncedWithATicket(String phone) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        signIn(phone);
        online(true);
        run(broadcast(Intent.ACTION_BOOT_COMPLETED));
        buy("klarna-token");
        run(broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the ticket and the synced clock", () ->
                TicketHandler.getInstance(app).getInactiveTickets().size() == 1 && PreferenceStore.isClockTrusted(app));
        return TicketHandler.getInstance(app).getInactiveTickets().get(0);
    }

    /**
     * A connected Wi-Fi network when online, otherwise no active network at all.
     */
    public static void online(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Sends a system broadcast; returns the intent that BimBoot started BimService with, or null. */
    public static Intent broadcast(String action) {
        // Idling the main looper lets the receiver run before the started services are read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return startedService();
    }

    /**
     * Drains the started-service queue up to the first BimService intent. Intents for other
     * services before it are consumed, and it returns null when none is found.
     */
    public static Intent startedService() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (new ComponentName(RuntimeEnvironment.getApplication(), BimService.class).equals(started.getComponent())) {
                return started;
            }
        }
        return null;
    }

    /** Runs BimService with the intent, as the system does, until it has stopped itself. */
    public static void run(Intent intent) throws Exception {
        // create() and then startCommand(0, 1), as the system starts a service. The service counts
        // as done only once it has called stopSelf.
        final BimService service = Robolectric.buildService(BimService.class, intent).create().startCommand(0, 1).get();
        waitFor("BimService to finish " + intent.getAction(), () -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the action, or null.
     */
    public static ScheduledAlarm alarm(String action) {
        Context app = RuntimeEnvironment.getApplication();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** This app's requests named m, as the server got them, that hold each of the parts. */
    public static List<String> requests(String m, String... parts) {
        List<String> found = new ArrayList<>();
        for (String request : server.getRequests(m)) {
            boolean all = (request + " ").contains(" p0=" + PreferenceStore.getAppId(RuntimeEnvironment.getApplication()) + " ");
            for (String part : parts) {
                all &= (request + " ").contains(" " + part + " ");
            }
            if (all) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * A purchase as the purchase screen makes it (pw56, then bt16 paying with the Klarna token; an
     * empty token is declined), left pending: its transaction id is stored, its tickets not fetched.
     */
    static String buy(String token) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String appId = PreferenceStore.getAppId(app);
        final String guid = PreferenceStore.getGuid(app);
        final String transaction = ((Stop) answer(l -> ServerCommunicator.getInstance().requestRegistration(appId, guid, "", "39",
                new String[] {"1", "0", "0"}, "" + PreferenceStore.getUserAgreementAcceptedVersion(app), token, "1", "0",
                app.getResources().openRawResource(R.raw.keystore), l))).getName();
        answer(l -> ServerCommunicator.getInstance().requestTicketDetails(guid, token, "{}", "", transaction,
                app.getResources().openRawResource(R.raw.keystore), l));
        TransactionIdManager.getInstance(app).addTransactionId(transaction);
        return transaction;
    }

    /**
     * Stores the answer or the error and waits until one is set. onCancel sets nothing, so a
     * cancelled request leaves the wait without an answer.
     */
    private static Object answer(Consumer<ResponseListener> request) throws Exception {
        final AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new ResponseListener() {
            @Override public void onError(KeyValueHolder error) { answer.set(error); }
            @Override public void onSuccess(Object data, Object extra) { answer.set(data); }
            @Override public void onCancel() { }
        });
        waitFor("the server's answer", () -> answer.get() != null);
        return answer.get();
    }
}
