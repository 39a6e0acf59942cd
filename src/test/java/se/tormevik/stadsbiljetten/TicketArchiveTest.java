package se.tormevik.stadsbiljetten;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.migration.TimeFormat;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.service.TicketExpiryScheduler;
import se.tormevik.stadsbiljetten.service.TicketHandler;
import se.tormevik.stadsbiljetten.settings.SettingsFragment;
import se.tormevik.stadsbiljetten.ticket.AztecImageView;
import se.tormevik.stadsbiljetten.ticket.DestinationTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ticket archive and the ticket screen, run against the ticket server stand-in: tickets the
 * server hands out to the phone number arrive with the ticket sync (ts78) when the archive opens.
 * Product ids of the stand-in: 1 adult, 2 child, 3 duo/family, all 75 minutes, city 1 Stockholm.
 */
public class TicketArchiveTest extends AppTestCase {

    /**
     * Both values are positions in the archive's fragment list. list() uses them for a single
     * page, and recreateViews uses them as the range subList(0, 2).
     */
    private static final int UNUSED = 0;
    private static final int USED = 1;

    /**
     * Synchronized because the handler runs on whichever thread crashed, not on the test thread.
     */
    private final List<Throwable> workerCrashes = Collections.synchronizedList(new ArrayList<Throwable>());
    private ActivityController<TicketArchiveActivity> archive;
    private Thread.UncaughtExceptionHandler defaultHandler;

    /** An exception on one of the app's plain threads ends the app on a phone. */
    @Before
    public void recordWorkerCrashes() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes are collected instead of ending the run; closeArchive restores the previous
        // handler and asserts that none were recorded.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> workerCrashes.add(e));
    }

    @After
    public void closeArchive() {
        if (archive != null) {
            // Only the controller stored in `archive` is paused. The pause runs before the handler
            // is restored, so a crash it causes is still recorded.
            archive.pause();
        }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        assertEquals(Collections.emptyList(), workerCrashes);
    }

    @Test
    public void archiveListsTheTicketsTheSyncBrings() throws Exception {
        // The intent is built before taking the server's lock; only building the archive and its
        // first load happen while the lock is held.
        Intent intent = archiveIntent("0702000001", 1, 2);
        // The server answers under its lock: held here, the sync's answer comes after the lists
        // are built, as over a slower network, and the first load is empty.
        synchronized (server) {
            archive = Robolectric.buildActivity(TicketArchiveActivity.class, intent).setup();
            settle();
            assertEquals(0, list(archive.get(), UNUSED).getAdapter().getCount());
        }
        // Leaving the synchronized block lets the server answer, so the sync now delivers the two
        // tickets.
        TicketArchiveActivity activity = archive.get();

        waitForRows(activity, UNUSED, 2);
        View row = list(activity, UNUSED).getChildAt(0);
        // Product 2 (child) is handed out after product 1 but appears as row 0, with price 26 and
        // the school-youth icon.
        assertEquals("Child", text(row, R.id.ticket_list_row_type));
        assertEquals("26", text(row, R.id.ticket_list_row_ticket_price));
        ImageView icon = (ImageView) row.findViewById(R.id.ticket_list_row_type_ticket_icon);
        assertEquals(R.drawable.travel_type_skolungdom_black, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The views are rebuilt on the same fragments; the list must still show 2 rows rather than
        // falling back to an empty first load.
        recreateViews(activity);
        assertEquals(2, list(activity, UNUSED).getAdapter().getCount());
        // The server acknowledged taking them (f34), so nothing is left to resend.
        waitFor("the acknowledgement", () -> DatabaseAdapter.getInstance(activity).getFetchedTicketReports().isEmpty());
    }

    @Test
    public void syncRemovesTicketsTheServerNoLongerCountsAsThisPhones() throws Exception {
        TicketArchiveActivity first = openArchive("0702000007", 1);
        waitForRows(first, UNUSED, 1);
        waitFor("the acknowledgement", () -> DatabaseAdapter.getInstance(first).getFetchedTicketReports().isEmpty());
        // The first archive is destroyed before the number registers again, so only the second
        // archive's sync is observed.
        archive.pause().stop().destroy();

        // Registered anew, the number no longer holds the ticket the old registration took.
        TicketArchiveActivity second = openArchive("0702000007");
        waitForRows(second, UNUSED, 0);
        // Besides the empty list, the handler's inactive tickets are checked, so the ticket was
        // removed from storage and not just hidden.
        assertEquals(0, TicketHandler.getInstance(second).getInactiveTickets().size());
    }

    @Test
    public void activatedTicketOpensAndCountsDownOnItsCard() throws Exception {
        TicketArchiveActivity activity = openArchive("0702000002", 1);
        waitForRows(activity, UNUSED, 1);
        Intent shown = activateFirstTicket(activity);
        assertEquals(activity.getString(R.string.start_ticket_activity_active_ticket_action_intent), shown.getAction());
        // The activation intent carries the active-ticket action and JustActivatedTicket=true,
        // which the ticket screen receives.
        assertTrue(shown.getBooleanExtra("JustActivatedTicket", false));

        // Pausing and resuming makes the archive show the newly active ticket as a card in the
        // horizontal strip.
        archive.pause().resume();
        LinearLayout cards = (LinearLayout) activity.findViewById(R.id.horizontalScrollViewLinearLayout);
        assertEquals(1, cards.getChildCount());
        assertEquals("Stockholm", text(cards, R.id.cityTextView));
        assertEquals("Adult", text(cards, R.id.ticketTypeTextView));
        // A 75-minute ticket shows about 01:14:5x right after activation; the "5" prefix allows
        // for seconds 50 to 59 having passed.
        waitFor("the countdown", () -> text(cards, R.id.validTimeTextView).startsWith("01:14:5"));
        // idleFor moves the looper clock 10 minutes, so the countdown should read 01:04:5x.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitFor("ten minutes less", () -> text(cards, R.id.validTimeTextView).startsWith("01:04:5"));
    }

    @Test
    public void activationQuestionTurnedWithTheScreenCanBeDeclined() throws Exception {
        TicketArchiveActivity activity = openArchive("0702000008", 1);
        waitForRows(activity, UNUSED, 1);
        list(activity, UNUSED).getChildAt(0).findViewById(R.id.ticket_list_row_show_ticket_button).performClick();
        settle();
        // recreate() stands in for turning the screen. The question survives as a dialog fragment
        // tagged "fire Tickets" and is looked up on the new activity.
        archive.recreate();
        settle();
        DialogFragment question = (DialogFragment) archive.get().getSupportFragmentManager().findFragmentByTag("fire Tickets");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // After No, the dialog fragment is gone and no ticket became active.
        assertNull(archive.get().getSupportFragmentManager().findFragmentByTag("fire Tickets"));
        assertEquals(0, TicketHandler.getInstance(archive.get()).getActiveTickets().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ticketScreenShowsTheJustActivatedTicketFromItsBackAndRunsThePatternOnTheFront() throws Exception {
        TicketArchiveActivity activity = openArchive("0702000003", 3);
        waitForRows(activity, UNUSED, 1);
        Intent shown = activateFirstTicket(activity);
        Ticket ticket = TicketHandler.getInstance(activity).getActiveTickets().get(0);

        // The ticket screen is built from the exact intent the archive started.
        ActivityController<TicketActivity> ticketScreen = Robolectric.buildActivity(TicketActivity.class, shown).setup();
        TicketActivity ticketActivity = ticketScreen.get();
        settle();
        View page = ticketActivity.getSupportFragmentManager().getFragments().get(0).getView();
        ViewAnimator faces = (ViewAnimator) page.findViewById(R.id.viewFlipper);
        View pattern = page.findViewById(R.id.ticket_front_ticket_template_animation_view);
        // A just-activated ticket opens on face 1, its back. The back shows getSummary() as the id
        // and a zone list of 3 entries.
        assertEquals(1, faces.getDisplayedChild());
        assertEquals(ticket.getSummary(), text(page, R.id.ticket_back_ticket_id));
        assertEquals(3, ((ListView) page.findViewById(R.id.ticket_back_zon_list)).getAdapter().getCount());
        // Two consecutive frames are identical, so the pattern on the front does not animate while
        // the back is shown.
        assertTrue(frame(pattern).sameAs(frame(pattern)));

        doubleTap(faces.getChildAt(1));
        // The 700 ms idle lets the flip to the front finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, faces.getDisplayedChild());
        // On the front, consecutive frames differ, so the pattern animates.
        assertFalse(frame(pattern).sameAs(frame(pattern)));
        assertEquals("DUO/FAMILJ", text(page, R.id.ticket_front_ticket_type_ticket_type));
        assertEquals("1/1", text(page, R.id.ticket_front_ticket_type_ticket_item_number));
        assertEquals("78 KR", text(page, R.id.ticket_front_ticket_type_ticket_price));
        assertEquals("STOCKHOLM (A)", text(page, R.id.ticket_front_ticket_from_txt));
        assertEquals("STOCKHOLM (C)", text(page, R.id.ticket_front_ticket_to_txt));
        assertEquals(TimeFormat.formatLocalDateTime(ticket.getActivationTime()),
                text(page, R.id.ticket_front_ticket_from_valid_time));
        // The valid-to time is activation plus 75 × 60000 ms = 4,500,000 ms, formatted the same
        // way as the valid-from time.
        assertEquals(TimeFormat.formatLocalDateTime(ticket.getActivationTime() + 75 * 60000L),
                text(page, R.id.ticket_front_ticket_to_valid_time));
        doubleTap(faces.getChildAt(0));
        assertEquals(1, faces.getDisplayedChild());

        // Closed, the screen's clock is refreshed no more.
        String time = text(page, R.id.ticket_front_ticket_animation_curent_time);
        ticketScreen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(time, text(page, R.id.ticket_front_ticket_animation_curent_time));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ticketShowsACodeSetAfterLayoutAndAViaWiderThanItsPlace() {
        AztecImageView code = new AztecImageView(RuntimeEnvironment.getApplication(), null);
        // The view is laid out 100×100 before the image is set, to show that an image arriving
        // after layout still covers the centre pixel.
        code.layout(0, 0, 100, 100);
        Bitmap black = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        code.setImageBitmap(black);
        assertEquals(Color.BLACK, frame(code).getPixel(50, 50));

        DestinationTextView to = new DestinationTextView(RuntimeEnvironment.getApplication());
        to.setDestinations("Stockholm", "A");
        // At 10 pixels wide, the destination name does not fit and only " (A)" remains.
        to.layout(0, 0, 10, 20);
        assertEquals(" (A)", to.getText().toString());
    }

    @Test
    public void usedTicketsAreDeletedByLongPressAndFromSettings() throws Exception {
        TicketArchiveActivity activity = openArchive("0702000004", 1, 2);
        waitForRows(activity, UNUSED, 2);
        activateFirstTicket(activity);
        waitForRows(activity, UNUSED, 1);
        // The unused list must drop to 1 row between the two activations, so the second tap hits
        // the remaining ticket.
        activateFirstTicket(activity);
        archive.pause().resume();

        // Past their 75 minutes both tickets are used: they leave the cards for the used list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(76));
        waitForRows(activity, USED, 2);
        recreateViews(activity);
        assertEquals(2, list(activity, USED).getAdapter().getCount());
        LinearLayout cards = (LinearLayout) activity.findViewById(R.id.horizontalScrollViewLinearLayout);
        waitFor("the cards to go", () -> cards.getChildCount() == 0);
        assertTrue(activity.findViewById(R.id.textViewNoActiveTickets).isShown());

        ListView used = list(activity, USED);
        // The long-click listener is called directly for row 0, because Robolectric does not turn
        // a press into a long click here.
        used.getOnItemLongClickListener().onItemLongClick(used, used.getChildAt(0), 0, 0);
        // Deleting a used ticket asks its question under the same "fire Tickets" tag as
        // activation.
        confirm(activity, "fire Tickets");
        waitForRows(activity, USED, 1);

        activity.findViewById(R.id.imageViewSettings).performClick();
        settle();
        ListView settings = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        // The settings list is searched by title for the delete-all-used item; getChildAt(i)
        // assumes every item is laid out.
        for (int i = 0; i < settings.getCount(); i++) {
            SettingsFragment.ListItem item = (SettingsFragment.ListItem) settings.getItemAtPosition(i);
            if (item.getTitle().equals(activity.getString(R.string.preference_delete_all_used_tickets))) {
                settings.performItemClick(settings.getChildAt(i), i, i);
            }
        }
        // The delete-all question is a dialog fragment shown with the empty tag.
        confirm(activity, "");
        waitForRows(activity, USED, 0);
        assertEquals(0, TicketHandler.getInstance(activity).getConsumedTickets().size());
    }

    @Test
    public void activationWithNoStoredPatternFetchesThePatterns() throws Exception {
        TicketArchiveActivity activity = openArchive("0702000005", 1);
        waitForRows(activity, UNUSED, 1);
        dropPatterns(activity);

        // The local check fails, so ac43 brings the patterns and the ticket is activated then.
        Intent shown = activateFirstTicket(activity);
        assertEquals(activity.getString(R.string.start_ticket_activity_active_ticket_action_intent), shown.getAction());
        assertEquals(1, TicketHandler.getInstance(activity).getActiveTickets().size());
        // After ac43 answers, 8 patterns are stored.
        assertEquals(8, DatabaseAdapter.getInstance(activity).getPatterns().size());
    }

    @Test
    public void eachActiveTicketWithoutPatternIsReportedToTheServer() throws Exception {
        TicketArchiveActivity activity = openArchive("0702000006", 2, 1);
        waitForRows(activity, UNUSED, 2);
        activateFirstTicket(activity);
        waitForRows(activity, UNUSED, 1);
        Intent shown = activateFirstTicket(activity);
        // The patterns are dropped after both activations, so the ticket screen opens with active
        // tickets that have no pattern.
        dropPatterns(activity);

        Robolectric.buildActivity(TicketActivity.class, shown).setup();
        // One lw81 request is awaited per active ticket, each containing p3=<summary> and p4=<the
        // white-ticket message>.
        for (Ticket ticket : TicketHandler.getInstance(activity).getActiveTickets()) {
            waitFor("the log alarm of " + ticket.getSummary(), () -> server.getRequests("lw81").stream().anyMatch(request -> request.contains(
                    "p3=" + ticket.getSummary() + " p4=" + activity.getString(R.string.white_ticket_pattern_detected_message))));
        }
    }

    /**
     * Signs in, has the server hand out the products to the phone number and opens the archive as
     * the app's ticketarchive action does (archiveIntent), with the clock synced.
     */
    private TicketArchiveActivity openArchive(String phone, int... products) throws Exception {
        // Stored in `archive` so that closeArchive pauses it and tests can drive its lifecycle.
        archive = Robolectric.buildActivity(TicketArchiveActivity.class, archiveIntent(phone, products)).setup();
        // Polls until the ticket store reports a trusted clock, after which activation times can
        // be relied on.
        waitFor("the clock sync", () -> AppConfig.getInstance().getTicketStore(archive.get()).isClockTrusted());
        return archive.get();
    }

    private static Intent archiveIntent(String phone, int... products) throws Exception {
        signIn(phone);
        for (int product : products) {
            // Each product is handed out with a count of 1, in the order given, so
            // openArchive("…", 1, 2) yields an adult and a child ticket.
            server.handOutTicket(phone, product, 1);
        }
        Activity start = Robolectric.buildActivity(RegisterActivity.class,
                new Intent("se.tormevik.stadsbiljetten.ticketarchive.START")).setup().get();
        // RegisterActivity, started with the START action, forwards to the archive. The intent it
        // launches is captured and returned to build the archive.
        return waitForStart(start, TicketArchiveActivity.class);
    }

    /** Taps the first unused ticket's button and says yes; returns the intent that shows it. */
    private Intent activateFirstTicket(TicketArchiveActivity activity) throws Exception {
        list(activity, UNUSED).getChildAt(0).findViewById(R.id.ticket_list_row_show_ticket_button).performClick();
        confirm(activity, "fire Tickets");
        return waitForStart(activity, TicketActivity.class);
    }

    /** Takes the lists' views down and builds them again on the same fragments, as a back stack does. */
    private static void recreateViews(TicketArchiveActivity activity) throws Exception {
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The fragment range is copied first, so the loop does not iterate a view of the manager's
        // list while the commits change it.
        for (Fragment page : new ArrayList<>(fragments.getFragments().subList(UNUSED, USED + 1))) {
            // commitNow runs each detach and attach at once; the detach destroys the page's view,
            // and the attach builds it again on the same fragment.
            fragments.beginTransaction().detach(page).commitNow();
            fragments.beginTransaction().attach(page).commitNow();
        }
        settle();
    }

    private static void dropPatterns(Activity activity) {
        TicketExpiryScheduler.getInstance(activity).flush();
        DatabaseAdapter.getInstance(activity).clearPatterns();
    }

    private static Intent waitForStart(Activity activity, Class<? extends Activity> type) throws Exception {
        // A one-element array, because the lambda can only capture an effectively final local.
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            // Drains the started-intent queue until a matching intent is found or the queue is
            // empty. Non-matching intents are consumed and lost, and waitFor retries the drain on
            // its next poll.
            for (Intent next; started[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started[0] = next.getComponent().getClassName().equals(type.getName()) ? next : null;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static ListView list(TicketArchiveActivity activity, int page) {
        // This relies on the fragment order: UNUSED is fragment 0 and USED is fragment 1.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(page);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** The unused list shows a reload a second after it; the clock is moved on while waiting. */
    private static void waitForRows(TicketArchiveActivity activity, int page, int rows) throws Exception {
        waitFor(rows + " rows", () -> {
            // Each poll moves the looper 100 ms, so the reload that comes a second later is
            // reached after about ten polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Both counts must match, so the rows have been laid out as well as loaded.
            return list(activity, page).getAdapter().getCount() == rows && list(activity, page).getChildCount() == rows;
        });
    }

    private static void confirm(TicketArchiveActivity activity, String tag) throws Exception {
        settle();
        // The dialog fragment is found by its tag, and its positive button is clicked.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void doubleTap(View view) throws Exception {
        long time = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each with a down and then an up 50 ms later at (5, 5), make up
        // the double tap.
        for (long tap : new long[] {time, time + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        settle();
    }

    /** The view drawn once, as the screen draws its next frame. */
    private static Bitmap frame(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out;
        // createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
