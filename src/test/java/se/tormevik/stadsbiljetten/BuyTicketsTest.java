/*
 * Drives the ticket purchase flow end to end under Robolectric against the in-process ticket
 * server. openPurchaseScreen gives a signed-in purchase screen with a city chosen, and the tests
 * choose tickets, confirm the purchase dialog, then pass either Klarna registration or the PIN
 * screen. Activities a screen starts are only recorded, so each one is built by hand from its
 * recorded intent and its result is handed back with returnResult, which keeps the order of steps
 * close to what a user does. Outcomes are read from PreferenceStore, TransactionIdManager,
 * TicketHandler and the server's recorded requests; the base class drops the app's singletons
 * after each test.
 */
package se.tormevik.stadsbiljetten;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.klarna.ondemand.RegistrationActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import se.tormevik.stadsbiljetten.confirmpurchase.TicketPurchaseConfirmActivity;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.database.DatabaseHelper;
import se.tormevik.stadsbiljetten.fragment.TicketPurchaseCountdownFragment;
import se.tormevik.stadsbiljetten.fragment.UserAgreementFragment;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.StopPosition;
import se.tormevik.stadsbiljetten.model.TicketOrder;
import se.tormevik.stadsbiljetten.service.TicketHandler;
import se.tormevik.stadsbiljetten.service.TransactionIdManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying tickets: payment, confirmation, pending purchases, PIN, receipts and e-mail. */
public class BuyTicketsTest extends AppTestCase {

    /**
     * Number that signIn registers as confirmed at the server; openPurchaseScreen and the receipt
     * and e-mail tests sign in with it.
     */
    private static final String PHONE = "0701234567";

    /**
     * JUnit makes a new instance for each test, so this is the Application Robolectric created for
     * the running test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chosenTicketsArePaidAfterKlarnaRegistrationAndTheCountdown() throws Exception {
        TicketPurchaseActivity screen = openPurchaseScreen();
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        // Two clicks on the first row and one on the second choose three tickets, which the order
        // below must carry as three tickets.
        ViewGroup rows = screen.findViewById(R.id.ticket_purchase_ticket_type_list);
        rows.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        rows.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        rows.getChildAt(1).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        screen.findViewById(R.id.ticket_purchase_buy_button).performClick();
        // No Klarna token is stored yet, so confirming the dialog leads to Klarna registration
        // instead of the PIN screen.
        positive(screen);

        Intent registration = waitForStarted(screen, MaterialRegistrationActivity.class);
        // Must come before the registration activity is built on the next line, so that it
        // finishes with this token as its result.
        RegistrationActivity.setNextResultToken("klarna-user-1");
        returnResult(screen, registration, Robolectric.buildActivity(MaterialRegistrationActivity.class, registration).setup().get());
        // Moves the main looper's clock on so work the purchase screen posts with a delay runs
        // before waiting for the countdown.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        waitFor("the countdown", () -> screen.findViewById(R.id.countdown_textView) != null);

        // The countdown ends by starting the confirm screen, which carries the paid order under
        // "paymentStatus".
        TicketOrder order = (TicketOrder) waitForStarted(screen, TicketPurchaseConfirmActivity.class).getSerializableExtra("paymentStatus");
        assertEquals(2, order.getQuantity());
        assertEquals(3, order.getTickets().size());
        // The order is paid at the server but not yet confirmed, so its id is still first among
        // the pending transaction ids.
        assertTrue(server.getPaidTransactionIds().contains(order.getOrderId()));
        assertEquals(order.getOrderId(), TransactionIdManager.getInstance(context).getTransactionIds().get(0));
    }

    @Test
    public void aQuickPurchaseLeavesTheChosenTicketsPricedAsShown() throws Exception {
        TicketPurchaseActivity screen = openPurchaseScreen();
        ViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        ViewGroup rows = screen.findViewById(R.id.ticket_purchase_ticket_type_list);
        rows.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        rows.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        // Back on the quick page, a purchase is made with button2 while the first row's count of
        // two is still set on the other page.
        pager.setCurrentItem(0);
        payWithPin(screen, R.id.button2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // After the quick purchase, one ticket on the second row is added; the button must show
        // the total for what is chosen now, 26.
        pager.setCurrentItem(1);
        rows.getChildAt(1).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        assertEquals(context.getString(R.string.ticket_purchase_buy_ticket_label) + " (26 " + context.getString(R.string.swedish_curency) + ")",
                ((TextView) screen.findViewById(R.id.ticket_purchase_buy_button)).getText().toString());
        payWithPin(screen, R.id.ticket_purchase_buy_button);
        // The last pw56 request the server recorded is the one from the purchase just made.
        String request = server.getRequests("pw56").get(server.getRequests("pw56").size() - 1);
        // The request text is the assertion message, so a failure shows what was actually sent.
        assertTrue(request, request.contains(" p4=26 ") && request.contains(" c=1 p4=0 p4=1 p4=0 "));
    }

    @Test
    public void klarnaRegistrationLeftUnpaidStopsThePurchase() throws Exception {
        TicketPurchaseActivity screen = openPurchaseScreen();
        // No Klarna token is primed, so the registration activity set up below finishes without
        // one and the purchase must stop there.
        screen.findViewById(R.id.button1).performClick();
        positive(screen);
        Intent registration = waitForStarted(screen, MaterialRegistrationActivity.class);
        returnResult(screen, registration, Robolectric.buildActivity(MaterialRegistrationActivity.class, registration).setup().get());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        settle();
        // The token stays the empty string, no countdown is shown and no transaction id is kept.
        assertEquals("", PreferenceStore.getKlarnaUserToken(context));
        assertNull(screen.findViewById(R.id.countdown_textView));
        assertTrue(TransactionIdManager.getInstance(context).getTransactionIds().isEmpty());
    }

    @Test
    public void cancellingTheCountdownBuysNothing() throws Exception {
        TicketPurchaseActivity screen = openPurchaseScreen();
        // A stored Klarna token skips registration, so the countdown appears straight after the
        // dialog.
        PreferenceStore.setKlarnaUserToken(context, "klarna-user-1");
        screen.findViewById(R.id.button1).performClick();
        positive(screen);
        waitFor("the countdown", () -> screen.findViewById(R.id.countdown_cancel_button) != null);
        screen.findViewById(R.id.countdown_cancel_button).performClick();
        // Sleeps in wall time and then runs the looper twice, so anything left over from the
        // cancelled countdown would have run before the checks.
        Thread.sleep(4500);
        settle();
        settle();
        // No countdown fragment may remain after the cancel.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof TicketPurchaseCountdownFragment);
        }
        assertTrue(TransactionIdManager.getInstance(context).getTransactionIds().isEmpty());
    }

    @Test
    public void aPaymentPageThatCannotBeReachedShowsAnErrorAndLeavingBeforeItsAnswerIsSafe() throws Exception {
        // The user leaves the card page while its probe still waits for the answer, an error status.
        try (ServerSocket page = new ServerSocket(0)) {
            page.setSoTimeout(15000);
            ActivityController<TicketPurchasePSPActivity> left = Robolectric.buildActivity(TicketPurchasePSPActivity.class, new Intent()
                    .putExtra(context.getString(R.string.bundle_psp_url_key), "http://127.0.0.1:" + page.getLocalPort() + "/")).setup();
            try (Socket probe = page.accept()) {
                // Reads the probe's request, then destroys the activity before any answer is
                // written, so the 404 reaches an activity that is gone.
                probe.getInputStream().read(new byte[4096]);
                left.pause().stop().destroy();
                probe.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
            // Gives the late answer time to arrive and be handled; the test would fail here if
            // handling it on a destroyed activity threw.
            Thread.sleep(300);
            settle();
        }

        // Nothing answers at the page's address.
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes at the end of this block, leaving a port that refuses connections.
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        final FragmentActivity psp = Robolectric.buildActivity(TicketPurchasePSPActivity.class, new Intent()
                .putExtra(context.getString(R.string.bundle_psp_url_key), closed)).setup().get();
        // The refused connection must end in a shown error dialog; confirming it finishes the
        // activity.
        waitFor("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        positive(psp);
        assertTrue(psp.isFinishing());
    }

    @Test
    public void aNumberTheServerDoesNotKnowIsRegisteredAgain() throws Exception {
        final TicketPurchaseActivity screen = openPurchaseScreen();
        // signIn registered PHONE, so this other number is unknown to the server and its ra51
        // answer shows the "unregistered" dialog.
        PreferenceStore.setRegisterPhoneNumber(context, "0709999999");
        screen.findViewById(R.id.button1).performClick();
        positive(screen);
        waitFor("the ra51 answer", () -> screen.getSupportFragmentManager().findFragmentByTag("unregistered") != null);
        positive(screen);
        // Confirming that dialog starts registration with the new-number action.
        assertEquals("se.tormevik.stadsbiljetten.register_new_phonenumber", waitForStarted(screen, RegisterActivity.class).getAction());
    }

    @Test
    public void aNewUserAgreementIsShownBeforeBuying() throws Exception {
        final TicketPurchaseActivity screen = openPurchaseScreen();
        // Version 0 differs from the server's agreement version, so the up58 answer shows the
        // "newagreement" dialog before buying.
        PreferenceStore.setUserAgreementAcceptedVersion(context, 0);
        screen.findViewById(R.id.button1).performClick();
        positive(screen);
        waitFor("the up58 answer", () -> screen.getSupportFragmentManager().findFragmentByTag("newagreement") != null);
        positive(screen);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("UserAgreementFragment") instanceof UserAgreementFragment);
        // Opening the agreement clears the accepted flag until the user accepts again.
        assertFalse(PreferenceStore.isUserAgreementAccepted(context));
    }

    @Test
    public void confirmSavesTheTicketsAcknowledgesAndActivatesTheFirst() throws Exception {
        // button1 buys one adult ticket on the quick page with the stored token and PIN.
        Intent paid = payWithPin(openPurchaseScreen(), R.id.button1);
        String orderId = ((TicketOrder) paid.getSerializableExtra("paymentStatus")).getOrderId();
        TicketPurchaseConfirmActivity confirm = Robolectric.buildActivity(TicketPurchaseConfirmActivity.class, paid).setup().get();
        // The confirm screen saves the tickets and opens the ticket screen with the first one just
        // activated.
        assertTrue(waitForStarted(confirm, TicketActivity.class).getBooleanExtra("JustActivatedTicket", false));
        assertEquals(1, TicketHandler.getInstance(context).getActiveTickets().size());
        // The f33 acknowledgement removes the order from the pending transaction ids.
        waitFor("f33", () -> TransactionIdManager.getInstance(context).getTransactionIds().isEmpty());
        // After acknowledgement the current payment transaction id is back to "0".
        assertEquals("0", PreferenceStore.getCurrentPaymentTransactionId(context));
        assertEquals("1", ((TextView) confirm.findViewById(R.id.textViewBadge)).getText().toString());
        assertEquals(orderId, PreferenceStore.getTransactions(context).get(0).getTitle());
        assertTrue(confirm.findViewById(R.id.ticket_purchase_send_receipt).isShown());
    }

    @Test
    public void pendingPurchasesAreFetchedWhenThePurchaseScreenOpens() throws Exception {
        // The paid order's confirm screen is never built, so its id stays pending.
        payWithPin(openPurchaseScreen(), R.id.button1);
        // An extra pending id is added next to the unconfirmed paid one.
        TransactionIdManager.getInstance(context).addTransactionId("799999");
        openPurchaseScreen();
        // Opening the purchase screen again runs qc59 and f33 until no pending id is left.
        waitFor("qc59 and f33", () -> TransactionIdManager.getInstance(context).getTransactionIds().isEmpty());
        // The tickets of the paid but unconfirmed order arrive as one inactive ticket.
        assertEquals(1, TicketHandler.getInstance(context).getInactiveTickets().size());
    }

    @Test
    public void pinIsSetOnlyWhenTypedTwiceAlikeAndSettingsTurnItOff() throws Exception {
        // Opened from settings, the PIN screen sets a PIN, or turns one off when a PIN is already
        // set.
        Intent fromSettings = new Intent(context, TicketPurchaseCardAuthActivity.class).putExtra("openedFromSettings", true);
        final FragmentActivity auth = Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class, fromSettings).setup().get();
        typePin(auth, "1234");
        waitFor("the repeat panel", () -> auth.findViewById(R.id.card_aut_layout_repeat).isShown());
        // A different repeat is refused with a dialog; confirming it returns to the first panel
        // and no PIN is stored.
        typePin(auth, "4321");
        positive(auth);
        waitFor("the first panel", () -> auth.findViewById(R.id.card_aut_layout).isShown());
        assertFalse(PreferenceStore.isPinCodeSet(context));

        typePin(auth, "1234");
        waitFor("the repeat panel", () -> auth.findViewById(R.id.card_aut_layout_repeat).isShown());
        // Two equal entries store the PIN and finish with RESULT_OK.
        typePin(auth, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("1234", PreferenceStore.getPinCode(context));

        // A new screen from settings, with the PIN now set, turns it off when it is typed.
        typePin(Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class, fromSettings).setup().get(), "1234");
        assertFalse(PreferenceStore.isPinCodeSet(context));
    }

    @Test
    public void threeMissesResetThePinAndEmptyTheSavedCards() throws Exception {
        PreferenceStore.setPinCode(context, "1234");
        // Creates the adapter before the raw insert below, so the card row goes into the same
        // database that getCards reads later.
        DatabaseAdapter.getInstance(context);
        ContentValues card = new ContentValues();
        card.put("pan_hash", "hash-1");
        // Inserts one saved card directly with the helper's key, so exactly one card is listed
        // before the misses.
        DatabaseHelper.getInstance(context, "bim_ticket", null).getWritableDatabase(DatabaseHelper.KEY)
                .insert("card_info_table", null, card);
        FragmentActivity auth = Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class).setup().get();
        typePin(auth, "1111");
        positive(auth);
        typePin(auth, "2222");
        positive(auth);
        // Each miss, with its dialog confirmed, counts one retry; two misses leave 2 and the card
        // still saved.
        assertEquals(2, PreferenceStore.getPinCodeRetries(context));
        assertEquals(1, DatabaseAdapter.getInstance(context).getCards().size());
        // The third miss clears the PIN, deletes every saved card and sets the retries back to 0.
        typePin(auth, "3333");
        assertFalse(PreferenceStore.isPinCodeSet(context));
        assertEquals(0, DatabaseAdapter.getInstance(context).getCards().size());
        assertEquals(0, PreferenceStore.getPinCodeRetries(context));
        positive(auth);
        // Confirming the dialog after the third miss closes the PIN screen.
        assertTrue(auth.isFinishing());
    }

    @Test
    public void receiptIsSentFromTheConfirmScreen() throws Exception {
        Intent paid = payWithPin(openPurchaseScreen(), R.id.button1);
        TicketPurchaseConfirmActivity confirm = Robolectric.buildActivity(TicketPurchaseConfirmActivity.class, paid).setup().get();
        final View button = confirm.findViewById(R.id.ticket_purchase_send_receipt);
        // The receipt button can be shown only after the confirm screen has finished its work, so
        // the test waits for it.
        waitFor("the receipt button", button::isShown);
        button.performClick();

        Intent send = waitForStarted(confirm, SendReceiptActivity.class);
        final Activity receipt = Robolectric.buildActivity(SendReceiptActivity.class, send).setup().get();
        ((EditText) receipt.findViewById(R.id.set_email_input)).setText("anna@example.se");
        receipt.findViewById(R.id.send_email_button).performClick();
        // A successful tr63 request finishes the receipt screen with the address as its result and
        // stores it.
        waitFor("tr63", receipt::isFinishing);
        assertEquals("anna@example.se", shadowOf(receipt).getResultIntent().getStringExtra("extraEmail"));
        assertEquals("anna@example.se", PreferenceStore.getEmail(context));
        // Handing that result back to the confirm screen hides its receipt button.
        returnResult(confirm, send, receipt);
        assertFalse(button.isShown());
    }

    @Test
    public void receiptNeedsAValidAddressAndAPaidPurchase() throws Exception {
        signIn(PHONE);
        // The transaction id is not a purchase the server has paid, so a valid address is still
        // refused.
        Intent send = new Intent(context, SendReceiptActivity.class).putExtra("transaction_id", "799999");
        final FragmentActivity receipt = Robolectric.buildActivity(SendReceiptActivity.class, send).setup().get();
        EditText input = receipt.findViewById(R.id.set_email_input);
        // With an empty field only a local toast appears; nothing is sent.
        receipt.findViewById(R.id.send_email_button).performClick();
        assertEquals(context.getString(R.string.preference_change_email_summary_no_email), ShadowToast.getTextOfLatestToast());
        // An address without a dot in its domain is refused locally too, so no server error dialog
        // may follow.
        input.setText("anna@example");
        receipt.findViewById(R.id.send_email_button).performClick();
        assertEquals(context.getString(R.string.set_email_email_not_valid), ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(receipt.getSupportFragmentManager().findFragmentByTag("server error"));

        input.setText("anna@example.se");
        receipt.findViewById(R.id.send_email_button).performClick();
        // Only a valid address reaches the server, whose refusal shows the "server error" dialog.
        waitFor("the refusal", () -> receipt.getSupportFragmentManager().findFragmentByTag("server error") != null);
        positive(receipt);
        // Confirming that dialog finishes with result code -5 and stores no address.
        assertEquals(-5, shadowOf(receipt).getResultCode());
        assertEquals("", PreferenceStore.getEmail(context));
    }

    @Test
    public void emailIsSetForReceiptsAndPurchasesAreListedWithTheirDetail() throws Exception {
        signIn(PHONE);
        // On a device the screen opens in touch mode, and the field gets its focus from the tap.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        SetEmailActivity settings = Robolectric.buildActivity(SetEmailActivity.class).setup().get();
        EditText input = settings.findViewById(R.id.set_email_input);
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        long time = SystemClock.uptimeMillis();
        // A down and up pair at the same point is the tap that focuses the field and shows the
        // next action in the toolbar.
        input.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        input.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(toolbar.getMenu().findItem(R.id.ic_register_next).isVisible());
        input.setText("anna@example.se");
        // Running the next action saves the typed address; the switch below is the receipt
        // setting.
        toolbar.getMenu().performIdentifierAction(R.id.ic_register_next, 0);
        settings.findViewById(R.id.sendReceiptSwitch).performClick();
        assertEquals("anna@example.se", PreferenceStore.getEmail(context));

        Intent paid = payWithPin(openPurchaseScreen(), R.id.button1);
        // The stored address goes along with the purchase to the confirm screen's intent.
        assertEquals("anna@example.se", paid.getStringExtra("email_prepare_payment"));
        String orderId = ((TicketOrder) paid.getSerializableExtra("paymentStatus")).getOrderId();
        Robolectric.buildActivity(TicketPurchaseConfirmActivity.class, paid).setup();
        waitFor("the saved transaction", () -> PreferenceStore.getTransactions(context).size() == 1);
        // The saved transaction is marked used once the confirm screen has run.
        assertTrue(PreferenceStore.getTransactions(context).get(0).isUsed());

        // A new settings screen lists the saved purchase; tapping its row opens the detail titled
        // with the order id.
        final SetEmailActivity history = Robolectric.buildActivity(SetEmailActivity.class).setup().get();
        ViewGroup rows = history.findViewById(R.id.listViewTransactions);
        assertEquals(context.getString(R.string.set_email_list_item_title, 1, 39), ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        rows.getChildAt(0).performClick();
        waitFor("the detail", () -> history.findViewById(R.id.detail_fragment_title) != null);
        assertEquals("Order " + orderId, ((TextView) history.findViewById(R.id.detail_fragment_title)).getText().toString());
    }

    /**
     * The purchase screen of a signed-in app that has Stockholm chosen (as the city chooser leaves
     * it) and has shown its mini guide.
     */
    private TicketPurchaseActivity openPurchaseScreen() throws Exception {
        // Signs in only when no GUID is stored, so a second call in one test keeps the
        // registration and preferences already set.
        if (PreferenceStore.getGuid(context).isEmpty()) {
            signIn(PHONE);
        }
        // Stores the city as JSON in the cache with the own-position option off, as choosing a
        // city does.
        StopPosition city = new StopPosition();
        city.setStopId(1);
        city.setStopName("Stockholm");
        PreferenceStore.setMyPosition(context, false);
        PreferenceStore.setSelectedCityCache(context, new Gson().toJson(city));
        // Marks the mini guide shown so it does not cover the purchase pages.
        PreferenceStore.markMiniGuideShown(context);
        final TicketPurchaseActivity screen = Robolectric.buildActivity(TicketPurchaseActivity.class, new Intent()).setup().get();
        // The pages are built after the screen is set up, so the test waits until button1 exists.
        waitFor("the purchase pages", () -> screen.findViewById(R.id.button1) != null);
        return screen;
    }

    /** Buys with this button (button1: an adult ticket on the quick page) with a stored Klarna token and PIN; returns the confirm screen's intent. */
    private Intent payWithPin(TicketPurchaseActivity screen, int buyButton) throws Exception {
        // A stored token skips Klarna registration and a stored PIN sends the purchase to the PIN
        // screen.
        PreferenceStore.setKlarnaUserToken(context, "klarna-user-2");
        PreferenceStore.setPinCode(context, "1234");
        screen.findViewById(buyButton).performClick();
        positive(screen);
        Intent auth = waitForStarted(screen, TicketPurchaseCardAuthActivity.class);
        Activity pin = Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class, auth).setup().get();
        typePin(pin, "1234");
        // Typing the right PIN finishes the PIN screen; its result goes back to the purchase
        // screen, which then starts the confirm screen.
        returnResult(screen, auth, pin);
        return waitForStarted(screen, TicketPurchaseConfirmActivity.class);
    }

    private static void typePin(Activity auth, String pin) throws Exception {
        int[] keys = {R.id.anti_theft_t9_key_0, R.id.anti_theft_t9_key_1, R.id.anti_theft_t9_key_2, R.id.anti_theft_t9_key_3,
                R.id.anti_theft_t9_key_4, R.id.anti_theft_t9_key_5, R.id.anti_theft_t9_key_6, R.id.anti_theft_t9_key_7,
                R.id.anti_theft_t9_key_8, R.id.anti_theft_t9_key_9};
        // Each character indexes the key table by its digit value: "1234" clicks keys[1], keys[2],
        // keys[3], keys[4]; a non-digit would fall outside the table.
        for (char digit : pin.toCharArray()) {
            auth.findViewById(keys[digit - '0']).performClick();
        }
        // Runs the looper so the screen reacts to the last key before the caller checks it.
        settle();
    }

    /** Hands the result a finished activity set back to the activity that started it. */
    private static void returnResult(Activity caller, Intent request, Activity finished) {
        // Uses the result code and intent the finished activity set, as the system would deliver
        // them.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Confirms the dialog on top, as the user does with its positive button. */
    private static void positive(FragmentActivity activity) throws Exception {
        // Runs the looper first so a dialog posted by the last click is showing.
        settle();
        DialogFragment top = null;
        // Keeps the last showing dialog fragment in the manager's list as the top one; with none
        // showing, top stays null and the click below throws, failing the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                top = (DialogFragment) fragment;
            }
        }
        ((AlertDialog) top.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper again so the work the button starts has run when this returns.
        settle();
    }

    /** The next activity the given one starts that is of this class; earlier ones are skipped. */
    private static Intent waitForStarted(final Activity activity, final Class<?> started) throws Exception {
        // One-element array because the lambda cannot assign a local variable of this method.
        final Intent[] found = new Intent[1];
        waitFor(started.getSimpleName(), () -> {
            // Each call takes the next recorded intent off the activity's queue, so intents of
            // other classes are consumed and lost.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(started.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
