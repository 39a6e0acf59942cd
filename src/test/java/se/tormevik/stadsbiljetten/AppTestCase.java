package se.tormevik.stadsbiljetten;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.service.TimeTicker;
import ticketserver.TicketServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app runs under Robolectric against the ticket server stand-in,
 * started once in this JVM before the first Application is created. The app keeps its
 * singletons in static fields, which outlive Robolectric's per-test Application; they are
 * dropped after each test so that every test starts like a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final TicketServer server = TicketServer.startInProcess();

    private static final String REQUESTS = "se.tormevik.stadsbiljetten.network.request.";

    private static final String[][] SINGLETONS = {
            {"se.tormevik.stadsbiljetten.config.AppConfig", "instance"},
            {"se.tormevik.stadsbiljetten.config.AppConfig", "appTag"},
            {"se.tormevik.stadsbiljetten.database.DatabaseAdapter", "instance"},
            {"se.tormevik.stadsbiljetten.database.DatabaseHelper", "instance"},
            {"se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator", "instance"},
            {"se.tormevik.stadsbiljetten.service.TicketRepository", "instance"},
            {"se.tormevik.stadsbiljetten.service.TicketExpiryScheduler", "instance"},
            {"se.tormevik.stadsbiljetten.service.TimeTicker", "instance"},
            {"se.tormevik.stadsbiljetten.service.TicketUploader", "instance"},
            {"se.tormevik.stadsbiljetten.service.BimTicketSyncHandler", "instance"},
            {"se.tormevik.stadsbiljetten.service.TicketHandler", "instance"},
            {"se.tormevik.stadsbiljetten.service.PendingTicketsHandler", "instance"},
            {"se.tormevik.stadsbiljetten.TabbedActivity", "basket"},
            {"se.tormevik.stadsbiljetten.fragment.TicketPurchaseFragment", "lastPaymentResult"},
            {"se.tormevik.stadsbiljetten.timekeeping.TimeKeeper", "appContext"},
            {"se.cytatia.location.LocationStatus", "locationManager"},
    };

    /**
     * Robolectric creates the first Application of the JVM before this class starts the server,
     * so that one read no API URL setting: point the app at the server here.
     */
    @Before
    public void pointAtServer() {
        AppConfig.getInstance().setApiUrl(server.getApiUrl());
    }

    @After
    public void dropSingletons() throws Exception {
        // The one-second ticker's thread would go on ticking this test's screens in the next test.
        Field instance = TimeTicker.class.getDeclaredField("instance");
        Field executor = TimeTicker.class.getDeclaredField("executor");
        instance.setAccessible(true);
        executor.setAccessible(true);
        if (instance.get(null) != null && executor.get(instance.get(null)) != null) {
            ((ExecutorService) executor.get(instance.get(null))).shutdownNow();
        }
        // A request still being answered would reach the next test's app through new singletons.
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(REQUESTS))) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Leaves the app as a confirmed registration of this phone number leaves it, with the
     * current user agreement accepted: the state the first-start jobs end in.
     */
    protected static void signIn(String phone) {
        Context context = RuntimeEnvironment.getApplication();
        String[] registration = server.registerConfirmed(phone);
        PreferenceStore.setAppId(context, registration[0]);
        PreferenceStore.setGuid(context, registration[1]);
        PreferenceStore.setKlarnaApiKey(context, registration[2]);
        PreferenceStore.setRegisterPhoneNumber(context, phone);
        PreferenceStore.setApplicationRegisteredAndConfirmed(context, true);
        PreferenceStore.setInitRegisterPhoneInitiated(context, true);
        PreferenceStore.setUserAgreementAccepted(context, true);
        PreferenceStore.setUserAgreementAcceptedVersion(context, server.getAgreementVersion());
        AppConfig.appTag = registration[0];
    }

    /** Runs the main looper, and lets background requests finish, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while, for work that leaves nothing to wait for. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
