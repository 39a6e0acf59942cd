/*
 * Drives the settings screen under Robolectric: each test signs in, builds a TicketArchiveActivity
 * host, clicks its settings icon, then taps list rows by position and checks the Intent the host
 * started, the dialog shown or what PreferenceStore holds afterwards. The helpers share the host
 * field, which openSettings sets and the language test replaces, so openSettings must run before
 * tap, row or pinSwitch. returnToSettings cycles the host's lifecycle so the list is rebuilt from
 * changed preferences. Rows used: 0 phone, 1 email, 2 delete used tickets, 3 payment, 4 PIN, 5
 * language, 6 terms, 7 guide, 8 about, 9 travel planner.
 */
package se.tormevik.stadsbiljetten.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

import se.tormevik.stadsbiljetten.AboutActivity;
import se.tormevik.stadsbiljetten.AppTestCase;
import se.tormevik.stadsbiljetten.MaterialPreferencesActivity;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.RegisterActivity;
import se.tormevik.stadsbiljetten.SetEmailActivity;
import se.tormevik.stadsbiljetten.TicketArchiveActivity;
import se.tormevik.stadsbiljetten.TicketPurchaseActivity;
import se.tormevik.stadsbiljetten.TicketPurchaseCardAuthActivity;
import se.tormevik.stadsbiljetten.bimguide.GuidePagerActivity;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.service.TicketHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the tab bar opens it (hosted by the ticket archive), row by row.
 */
public class SettingsTest extends AppTestCase {

    /**
     * The number signIn registers; the about test expects it as the first detail row.
     */
    private static final String PHONE = "0701234567";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings; the language test rebinds it to each restarted archive.
     */
    private ActivityController<TicketArchiveActivity> host;

    @Before
    public void signInFirst() {
        // Runs before each test, so every test opens settings already signed in as PHONE.
        signIn(PHONE);
    }

    /** Opens settings from the tab bar of the ticket archive. */
    private void openSettings() throws Exception {
        // setup() takes the archive through create, start and resume before the tab bar icon is
        // clicked.
        host = Robolectric.buildActivity(TicketArchiveActivity.class).setup();
        settle();
        host.get().findViewById(R.id.imageViewSettings).performClick();
        settle();
        // Drops whatever the archive started while opening, so a test's first
        // getNextStartedActivity sees only what a row tap launched.
        shadowOf(host.get()).clearNextStartedActivities();
    }

    private ListView list() {
        return (ListView) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
    }

    private Intent tap(int row) throws Exception {
        ListView list = list();
        // The row view is built from the adapter and the position is passed as both position and
        // id, which is how ListView reaches its item click listener.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
        // Pops one started intent, or null when the tap started nothing, which the payment test
        // relies on.
        return shadowOf(host.get()).getNextStartedActivity();
    }

    /** Scrolls the list to a row and returns its view. */
    private View row(int position) {
        ListView list = list();
        // setSelection scrolls the row into view and idling the main looper lets the layout run.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts only visible children, so the position is offset by the first visible
        // one: position 9 with first visible 4 gives child 5.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private SwitchCompat pinSwitch() {
        // Row 4 carries the PIN switch.
        return (SwitchCompat) row(4).findViewById(R.id.settingsSwitch);
    }

    /** Back from a screen the settings opened: the host resumes and rebuilds the list. */
    private void returnToSettings() throws Exception {
        // This lifecycle sequence matches coming back from a launched screen; the resume rebuilds
        // the list so preference changes show.
        host.pause().stop().restart().start().resume();
        settle();
    }

    private static void type(Activity activity, String digits) {
        // Key ids are ordered by digit so digit - '0' picks the key; "1234" clicks keys 1, 2, 3,
        // 4, and any character outside '0' to '9' gives an index out of range and throws.
        int[] keys = {R.id.anti_theft_t9_key_0, R.id.anti_theft_t9_key_1, R.id.anti_theft_t9_key_2,
                R.id.anti_theft_t9_key_3, R.id.anti_theft_t9_key_4, R.id.anti_theft_t9_key_5,
                R.id.anti_theft_t9_key_6, R.id.anti_theft_t9_key_7, R.id.anti_theft_t9_key_8,
                R.id.anti_theft_t9_key_9};
        for (char digit : digits.toCharArray()) {
            activity.findViewById(keys[digit - '0']).performClick();
            // Idles a second after each press so the PIN screen handles each digit before the
            // next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static View dialogButton(int which) {
        // which is one of the Dialog.BUTTON_* constants; the latest dialog must be an AlertDialog
        // or the cast throws.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private static Ticket usedTicket() {
        HashMap<String, String> names = new HashMap<>();
        names.put("sv", "Vuxen");
        // The status is CONSUMED's ordinal, so the ticket counts among getConsumedTickets, which
        // the delete test checks.
        return new Ticket.TicketBuilder().withTicketCode("used").withSummary("used").withLocalizedNames(names)
                .withTicketGroup("25").withStatus(Ticket.TicketStatus.CONSUMED.ordinal()).build();
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        openSettings();

        Intent newPhone = tap(0);
        assertEquals(RegisterActivity.class.getName(), newPhone.getComponent().getClassName());
        assertEquals("se.tormevik.stadsbiljetten.register_new_phonenumber", newPhone.getAction());
        assertTrue(newPhone.getBooleanExtra("fromSettings", false));
        assertEquals(SetEmailActivity.class.getName(), tap(1).getComponent().getClassName());
        Intent terms = tap(6);
        assertEquals(RegisterActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("se.tormevik.stadsbiljetten.show_last_accepted_user_agreement", terms.getAction());
        assertTrue(terms.getBooleanExtra("fromSettings", false));
        assertEquals(GuidePagerActivity.class.getName(), tap(7).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), tap(8).getComponent().getClassName());
        // checkActivities is left off here, so the market URI is recorded even though nothing
        // resolves it.
        Intent store = tap(9);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=se.fskab.android.reseplaneraren", store.getDataString());
    }

    @Test
    public void travelPlannerFallsBackToTheWebStoreWithoutAStoreApp() throws Exception {
        openSettings();
        // With checkActivities on, starting an intent no activity resolves throws, so the market
        // URI fails and the row has to fall back to the https URI.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=se.fskab.android.reseplaneraren"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // The browser is registered for the web intent only, making it the one intent that can
        // start.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);

        assertEquals(web.getDataString(), tap(9).getDataString());
    }

    @Test
    public void deleteUsedTicketsAsksFirstThenRemovesThem() throws Exception {
        TicketHandler tickets = TicketHandler.getInstance(context);
        tickets.addTicket(usedTicket(), true);
        openSettings();

        tap(2);
        // Cancelling the confirmation must leave the one consumed ticket in place.
        dialogButton(Dialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, tickets.getConsumedTickets().size());

        tap(2);
        // Confirming closes the dialog and removes every consumed ticket, here the single one.
        dialogButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, tickets.getConsumedTickets().size());
    }

    @Test
    public void paymentSettingsOpenWithTheKlarnaTokenAndAreGreyedWithoutOne() throws Exception {
        openSettings();
        TextView title = (TextView) row(3).findViewById(R.id.prefs_title);
        // Without a user token the payment row's title is grey and tapping it starts nothing.
        assertEquals(Color.GRAY, title.getCurrentTextColor());
        assertNull(tap(3));

        PreferenceStore.setKlarnaUserToken(context, "user-token-1");
        // Storing a token and cycling the host rebuilds the row as enabled.
        returnToSettings();
        title = (TextView) row(3).findViewById(R.id.prefs_title);
        assertTrue(title.getCurrentTextColor() != Color.GRAY);
        Intent payment = tap(3);
        assertEquals(MaterialPreferencesActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("user-token-1", payment.getStringExtra("userToken"));
        // The payment screen built from that intent stays open, so it accepts the token it was
        // handed.
        assertFalse(Robolectric.buildActivity(MaterialPreferencesActivity.class, payment).setup().get().isFinishing());
    }

    @Test
    public void pinSwitchSetsAPinAndTurnsItOffWithIt() throws Exception {
        openSettings();
        assertFalse(pinSwitch().isChecked());

        // Checking the switch doesn't toggle it directly but starts the card auth screen marked as
        // opened from settings.
        pinSwitch().performClick();
        Intent auth = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(TicketPurchaseCardAuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(auth.getBooleanExtra("openedFromSettings", false));
        Activity pin = Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class, auth).setup().get();
        type(pin, "1234");
        // The first entry sets the PIN and the second confirms it; only then does the screen
        // finish and store it.
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals("1234", PreferenceStore.getPinCode(context));
        returnToSettings();
        assertTrue(pinSwitch().isChecked());

        // With a PIN set, the switch asks for it once; the right entry finishes the screen and
        // clears the PIN.
        pinSwitch().performClick();
        pin = Robolectric.buildActivity(TicketPurchaseCardAuthActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup().get();
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        assertFalse(PreferenceStore.isPinCodeSet(context));
        returnToSettings();
        assertFalse(pinSwitch().isChecked());
    }

    @Test
    public void chosenLanguageIsStoredAndShowsInSettingsAndThePurchaseScreen() throws Exception {
        openSettings();
        // Dialog row, language code, the settings' title and the purchase screen's city button.
        String[][] languages = {{"1", "en", "Settings", "Choose city"}, {"2", "de", "Einstellungen", "Stadt wählen"},
                {"0", "sv", "Inställningar", "Välj stad"}};
        // Each round picks a language in the dialog, then checks the stored code, the restarted
        // archive's title and a new purchase screen; the last round returns to Swedish.
        for (String[] language : languages) {
            tap(5);
            ListView dialog = null;
            // The last round's purchase screen may show its notices over it meanwhile.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                // Keeps the last dialog that is showing and holds the list view, skipping
                // dismissed dialogs from earlier rounds.
                dialog = shown.isShowing() && shown.findViewById(R.id.dialogListView) != null
                        ? (ListView) shown.findViewById(R.id.dialogListView) : dialog;
            }
            assertEquals(3, dialog.getCount());
            int choice = Integer.parseInt(language[0]);
            // The dialog's row index is the choice from the table: 1 for English, 2 for German, 0
            // for Swedish.
            dialog.performItemClick(dialog.getChildAt(choice), choice, choice);
            settle();

            assertEquals(language[1], PreferenceStore.getApplicationLanguage(context));
            // Choosing a language finishes the host and restarts the archive with a flag that
            // reopens settings.
            assertTrue(host.get().isFinishing());
            Intent restart = shadowOf(host.get()).getNextStartedActivity();
            assertEquals(TicketArchiveActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(restart.getBooleanExtra("opensettingsonlanguagechange", false));
            // The restarted archive replaces the host so its rebuilt toolbar shows the new
            // language.
            host = Robolectric.buildActivity(TicketArchiveActivity.class, restart).setup();
            settle();
            Toolbar toolbar = (Toolbar) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content)
                    .getView().findViewById(R.id.toolbar);
            assertEquals(language[2], toolbar.getTitle().toString());
            // A fresh purchase screen picks up the stored language for its city button.
            Activity purchase = Robolectric.buildActivity(TicketPurchaseActivity.class).setup().get();
            assertEquals(language[3], ((TextView) purchase.findViewById(R.id.button)).getText().toString());
        }
    }

    @Test
    public void aboutShowsTheRegistrationAndLinksToTheWeatherSource() throws Exception {
        // Stores a registration time before opening, so the about screen has one to show and the
        // test can compare it.
        PreferenceStore.storeRegistredTimestamp(context);
        openSettings();
        Activity about = Robolectric.buildActivity(AboutActivity.class, tap(8)).setup().get();

        LinearLayout rows = (LinearLayout) about.findViewById(R.id.listView1);
        // Details are read at the even child indexes 0, 2, 4 and 6, and the weather row is child
        // 8.
        assertEquals(PHONE, detail(rows, 0));
        assertEquals(PreferenceStore.getRegistredTimestamp(context), detail(rows, 2));
        assertEquals(PreferenceStore.getAppId(context), detail(rows, 4));
        assertEquals("2.1.3", detail(rows, 6));
        View weather = rows.getChildAt(8);
        TextView info = (TextView) weather.findViewById(R.id.prefs_info);
        // The weather row alone shows its info line, which must be visible.
        assertTrue(info.isShown());
        assertEquals(about.getString(R.string.about_go_to_yr_detail), info.getText().toString());
        weather.performClick();
        // Clicking the weather row starts a view of the weather source's web page.
        assertEquals("http://www.yr.no/", shadowOf(about).getNextStartedActivity().getDataString());
    }

    private static String detail(LinearLayout rows, int index) {
        // Reads the prefs_detail text of the child at index; a child without that view throws.
        return ((TextView) rows.getChildAt(index).findViewById(R.id.prefs_detail)).getText().toString();
    }
}
