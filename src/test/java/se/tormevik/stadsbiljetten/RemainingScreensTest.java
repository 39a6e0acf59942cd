/*
 * Robolectric tests for three screens: the contact fragment opened from the ticket archive, the
 * saved card list, and the dialog activity started by intent. The card list reads rows that the
 * tests insert directly into the app's database table. Small helpers read a TextView by id from a
 * view or from the latest dialog, and fetch an AlertDialog button. Each test clicks a view, calls
 * settle(), then asserts on what the screen shows, on the intents started and on the stored
 * preferences and cards.
 */
package se.tormevik.stadsbiljetten;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.database.DatabaseHelper;
import se.tormevik.stadsbiljetten.fragment.ContactFragment;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact screen, the saved payment cards and the dialog shown from outside an activity.
 */
public class RemainingScreensTest extends AppTestCase {

    /**
     * The application context is the same one the app's preferences, database singletons and
     * string resources use, so what a test writes here is what the screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * ShadowDialog.getLatestDialog() returns only the most recently shown dialog. Call this after
     * the click that opens the dialog and after settle(), or it reads an older dialog.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * `which` is one of the Dialog.BUTTON_* constants; the cast fails if the latest dialog is not
     * an AlertDialog.
     */
    private static View dialogButton(int which) {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    @Test
    public void contactShowsTheUserAndDialsCustomerService() throws Exception {
        signIn("0701234567");
        TicketArchiveActivity host = Robolectric.buildActivity(TicketArchiveActivity.class).setup().get();
        settle();
        host.findViewById(R.id.imageViewContact).performClick();
        settle();
        // The contact screen is found as the fragment that now fills android.R.id.content of the
        // archive.
        View contact = host.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();

        assertEquals("0701234567", text(contact, R.id.numberDetail));
        // The id line shows the app id stored in PreferenceStore, not anything typed by the user.
        assertEquals(PreferenceStore.getAppId(context), text(contact, R.id.idDetail));
        contact.findViewById(R.id.call_button).performClick();
        // getNextStartedActivity() takes the intent the call button queued; the button starts the
        // dialer with ACTION_DIAL and a tel: URI rather than placing a call.
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + context.getString(R.string.contact_screen_call_number), dial.getDataString());

        contact.findViewById(R.id.closeButton).performClick();
        settle();
        // After closing, whatever holds android.R.id.content, even nothing, must not be the
        // contact fragment.
        assertFalse(host.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ContactFragment);
    }

    /** Saves a card as a row of the app's own database; nothing in the app stores one. */
    private void saveCard(String hash, String number, String type, String validTo, String name) {
        DatabaseAdapter.getInstance(context);
        ContentValues card = new ContentValues();
        card.put("pan_hash", hash);
        card.put("masked_credit_card_nr", number);
        card.put("credit_card_type", type);
        card.put("credit_card_valid_date", validTo);
        card.put("credit_card_name", name);
        // The column names must match card_info_table exactly. The insert's result is not checked,
        // so only the list assertions show that the row arrived.
        DatabaseHelper.getInstance(context, "bim_ticket", null).getWritableDatabase(DatabaseHelper.KEY)
                .insert("card_info_table", null, card);
    }

    private ListView openCards() throws Exception {
        CardListActivity cards = Robolectric.buildActivity(CardListActivity.class).setup().get();
        settle();
        return (ListView) cards.findViewById(android.R.id.list);
    }

    /**
     * `row` indexes the list's visible children, and `answer` is Dialog.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE in the confirmation the remove icon opens.
     */
    private void remove(ListView list, int row, int answer) throws Exception {
        list.getChildAt(row).findViewById(R.id.imageViewRemoveCard).performClick();
        settle();
        dialogButton(answer).performClick();
        settle();
    }

    @Test
    public void savedCardsAreListedAndOneIsDeleted() throws Exception {
        saveCard("hash-visa", "************5678", "Visa", "1227", "Jobbkort");
        saveCard("hash-mc", "************2222", "MasterCard", "0326", "Privat");
        ListView list = openCards();

        // Rows come out newest first: "Privat", saved second, is child 0. Its "************2222"
        // is shown as "**** **** **** 2222", and "0326" is shown as "03/26".
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        assertEquals("Privat", text(newest, R.id.textViewCardName));
        assertEquals("**** **** **** 2222", text(newest, R.id.textViewCardNumber));
        assertEquals("03/26", text(newest, R.id.textViewCardId));

        newest.findViewById(R.id.imageViewRemoveCard).performClick();
        settle();
        // The delete question shows the card's name in textViewSaveCard.
        assertEquals("Privat", dialogText(R.id.textViewSaveCard));
        dialogButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(1, list.getCount());
        assertEquals("Jobbkort", text(list.getChildAt(0), R.id.textViewCardName));
        assertEquals(1, DatabaseAdapter.getInstance(context).getCards().size());
        // A stored card's getBodyText() returns the pan hash, so "hash-visa" proves the remaining
        // row is the first card saved.
        assertEquals("hash-visa", DatabaseAdapter.getInstance(context).getCards().get(0).getBodyText());
    }

    @Test
    public void deletingTheLastCardResetsThePinAndNoKeepsIt() throws Exception {
        // A pin is set first, so that deleting the last card can be seen to clear it.
        PreferenceStore.setPinCode(context, "1234");
        saveCard("hash-visa", "************5678", "Visa", "1227", "Jobbkort");
        ListView list = openCards();

        // Answering No keeps both the card and the pin.
        remove(list, 0, Dialog.BUTTON_NEGATIVE);
        assertEquals(1, DatabaseAdapter.getInstance(context).getCards().size());
        assertTrue(PreferenceStore.isPinCodeSet(context));

        // Answering Yes to the only card removes it and also clears the pin.
        remove(list, 0, Dialog.BUTTON_POSITIVE);
        assertEquals(0, DatabaseAdapter.getInstance(context).getCards().size());
        assertFalse(PreferenceStore.isPinCodeSet(context));
        // The empty-list view is a sibling of the list, so it is looked up through the list's
        // parent.
        assertTrue(((View) list.getParent()).findViewById(R.id.card_list_empty_list).isShown());
    }

    /** The intent RegisterActivity sends when the database libraries can't load. */
    private BimGlobalDialogActivity showGlobalDialog() throws Exception {
        Intent intent = new Intent(context, BimGlobalDialogActivity.class);
        // The action string and the "title" and "message" extras are what the activity reads to
        // build its dialog.
        intent.setAction("BimGlobalDialogActivity.ACTION_SHOW_DIALOG");
        intent.putExtra("title", context.getString(R.string.error_dialog_reinstall_title));
        intent.putExtra("message", context.getString(R.string.error_dialog_reinstall_body));
        BimGlobalDialogActivity activity = Robolectric.buildActivity(BimGlobalDialogActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void globalDialogShowsTheMessageAndEndsWithIt() throws Exception {
        BimGlobalDialogActivity activity = showGlobalDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The title lands in textViewSaveCard and the body in textViewSaveCard2.
        assertEquals(context.getString(R.string.error_dialog_reinstall_title), dialogText(R.id.textViewSaveCard));
        assertEquals(context.getString(R.string.error_dialog_reinstall_body), dialogText(R.id.textViewSaveCard2));
        dialogButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());

        // A second instance checks that cancelling the dialog, as the back key does, finishes the
        // activity just as the positive button does.
        activity = showGlobalDialog();
        ShadowDialog.getLatestDialog().cancel();
        settle();
        assertTrue(activity.isFinishing());
    }
}
