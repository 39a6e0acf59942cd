/*
 * Drives RegisterActivity through first start, user agreement, phone number, activation code,
 * number change and terms against the ticket server. The activity field holds the screen the
 * current step works on; launch and launchFromSettings set it, and click, enter and the dialog
 * helpers act on it or on the latest AlertDialog. Started activities are read one by one from the
 * application's queue through started, so an intent taken there is gone for later calls. Each step
 * runs the main looper through settle or waitFor before the next one, since the screens change
 * fragments and show dialogs asynchronously.
 */
package se.tormevik.stadsbiljetten;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.tormevik.stadsbiljetten.bimguide.GuidePagerActivity;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start and registration: guide, intro, user agreement, phone number, code, new number, terms. */
public class RegistrationTest extends AppTestCase {

    /**
     * JUnit makes a new instance for each test, so this is the running test's Application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Screen the helpers act on; it must be set by launch, launchFromSettings or a test before any
     * of them is used.
     */
    private RegisterActivity activity;

    // ---------------------------------------------------------------------------------------------
    // One test a job

    @Test
    public void firstStartShowsTheGuideOnceAndTheIntro() throws Exception {
        // Before anything runs, the stored app language is the default locale's language.
        assertEquals(Locale.getDefault().getLanguage(), PreferenceStore.getApplicationLanguage(context));
        launch();
        // The first launch starts the guide.
        Intent guide = started(GuidePagerActivity.class);
        assertNotNull(guide);
        GuidePagerActivity pages = Robolectric.buildActivity(GuidePagerActivity.class, guide).setup().get();
        Button close = pages.findViewById(R.id.guide_close_button);
        assertEquals(context.getString(R.string.guide_skip), close.getText().toString());
        ViewPager pager = pages.findViewById(R.id.guide_pager);
        // On the last page the skip button turns into the close button.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertEquals(context.getString(R.string.guide_close), close.getText().toString());
        close.performClick();
        assertTrue(pages.isFinishing());

        // After the guide, the intro screen with its panning image follows.
        waitFor("the intro screen", () -> activity.findViewById(R.id.panningImage) != null);
        assertTrue(activity.findViewById(R.id.panningImage).isShown());
        // Text the code leaves alone has the app's default font.
        assertEquals(TypefaceUtils.load(context.getAssets(), "fonts/bosisstdlight.otf"),
                ((TextView) activity.findViewById(R.id.register_activity_migration_progress_text)).getTypeface());
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());

        // A second launch must start no guide, so it is shown only once.
        launch();
        assertNull(started(GuidePagerActivity.class));
    }

    @Test
    public void acceptingTheAgreementPageStoresItsVersion() throws Exception {
        launch();
        readAgreement();
        // Only the part before the first '&' is compared, since the rest of the query is not
        // checked here.
        assertEquals(server.getApiUrl() + "Agreement.aspx?id=" + server.getAgreementVersion(),
                agreementUrl().substring(0, agreementUrl().indexOf('&')));
        click(R.id.web_view_fragment_accept_button);
        waitFor("the phone number screen", () -> activity.findViewById(R.id.register_fragment_number_input) != null);
        assertTrue(PreferenceStore.isUserAgreementAccepted(context));
        assertEquals(server.getAgreementVersion(), PreferenceStore.getUserAgreementAcceptedVersion(context));
    }

    @Test
    public void registeringAPhoneNumberOpensTheMainScreen() throws Exception {
        launch();
        // The positive button leads on to the phone number screen; the negative one, as
        // readAgreement uses, opens the agreement page.
        click(R.id.register_init_fragment_ok_button);
        dialogButton(Dialog.BUTTON_POSITIVE);
        waitFor("the phone number screen", () -> activity.findViewById(R.id.register_fragment_number_input) != null);
        enter("0701234567");
        waitForCodeScreen("0701234567");
        assertEquals("0701234567", PreferenceStore.getRegisterPhoneNumber(context));
        // Registration stores the GUID and Klarna key the server returned.
        assertTrue(PreferenceStore.getGuid(context).length() > 5);
        assertFalse(PreferenceStore.getKlarnaApiKey(context).isEmpty());
        // The app tag is set to the app id the server gave.
        assertEquals(PreferenceStore.getAppId(context), AppConfig.appTag);

        // The code the server issued for the number confirms it and finishes registration.
        enter(server.getActivationCode("0701234567"));
        waitFor("the main screen", () -> activity.isFinishing());
        assertNotNull(started(TicketPurchaseActivity.class));
        assertTrue(server.isConfirmed("0701234567"));
        assertTrue(PreferenceStore.isApplicationRegisteredAndConfirmed(context));
        assertTrue(PreferenceStore.getInitRegisterPhoneInitiated(context));
    }

    @Test
    public void changingThePhoneNumberKeepsTheAppId() throws Exception {
        signIn("0701111111");
        String appId = PreferenceStore.getAppId(context);
        launchFromSettings("se.tormevik.stadsbiljetten.register_new_phonenumber");
        waitFor("the phone number screen", () -> activity.findViewById(R.id.register_fragment_number_input) != null);
        enter("0702222222");
        waitForCodeScreen("0702222222");
        // A new number keeps the app tag set from the original registration.
        assertEquals(appId, AppConfig.appTag);

        enter(server.getActivationCode("0702222222"));
        waitFor("the main screen", () -> activity.isFinishing());
        // The main screen is told a new number was registered, and the register screen finishes
        // with RESULT_OK.
        assertTrue(started(TicketPurchaseActivity.class).getBooleanExtra("registeredNewNumber", false));
        assertEquals(RegisterActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(server.isConfirmed("0702222222"));
        assertEquals("0702222222", PreferenceStore.getRegisterPhoneNumber(context));
        assertEquals(appId, PreferenceStore.getAppId(context));
        assertEquals(appId, AppConfig.appTag);
    }

    @Test
    public void settingsShowTheLastAcceptedTerms() throws Exception {
        signIn("0703333333");
        launchFromSettings("se.tormevik.stadsbiljetten.show_last_accepted_user_agreement");
        waitFor("the agreement page", () -> activity.findViewById(R.id.web_view_fragment_webview) != null);
        assertTrue(agreementUrl().startsWith(server.getApiUrl() + "Agreement.aspx?id=" + server.getAgreementVersion() + "&"));
        assertFalse(activity.findViewById(R.id.web_view_fragment_buttons).isShown());
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // Rules and error paths

    @Test
    public void theNumberAndTheCodeAreRefusedWhereTheyAreChecked() throws Exception {
        // With registration marked as started, launch goes straight to the phone number screen.
        PreferenceStore.setInitRegisterPhoneInitiated(context, true);
        launch();
        waitFor("the phone number screen", () -> activity.findViewById(R.id.register_fragment_number_input) != null);
        EditText input = activity.findViewById(R.id.register_fragment_number_input);
        // The proceed button stays disabled while the field is empty, so only the keyboard's done
        // action reaches the empty-number check.
        assertFalse(activity.findViewById(R.id.register_fragment_proceed_button).isEnabled());
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals(context.getString(R.string.register_screen_dialog_phone_empty_title_str), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // This number passes the local checks and is refused by the server.
        enter("12ab");
        waitFor("the server's refusal", () -> "Felaktigt mobilnummer".equals(dialogTitle()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        enter("0704444444");
        waitForCodeScreen("0704444444");

        // A code of three digits is refused locally, without waiting for the server.
        enter("123");
        assertEquals(context.getString(R.string.register_screen_dialog_code_error_title_str), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        String code = server.getActivationCode("0704444444");
        // Sends a four-digit code that differs from the real one, so the server refuses it.
        enter(code.equals("1111") ? "2222" : "1111");
        waitFor("the server's refusal", () -> "Fel kod".equals(dialogTitle()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(PreferenceStore.isApplicationRegisteredAndConfirmed(context));

        // Back on the code screen goes back to the number, which can then be sent again.
        activity.onBackPressed();
        settle();
        assertEquals("0704444444", input.getText().toString());
        assertEquals(context.getString(R.string.register_screen_register_number_button_str),
                ((Button) activity.findViewById(R.id.register_fragment_proceed_button)).getText().toString());
    }

    @Test
    public void theEmptyNumberNoticeTurnedWithTheScreenCanBeClosed() throws Exception {
        // Starts on the phone number screen, with the controller kept so the screen can be
        // recreated.
        PreferenceStore.setInitRegisterPhoneInitiated(context, true);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, launcher).setup();
        activity = controller.get();
        waitFor("the phone number screen", () -> activity.findViewById(R.id.register_fragment_number_input) != null);
        ((EditText) activity.findViewById(R.id.register_fragment_number_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        // Turned, the notice comes back without the screen that showed it.
        controller.recreate();
        settle();
        assertEquals(context.getString(R.string.register_screen_dialog_phone_empty_title_str), dialogTitle());
        dialogButton(Dialog.BUTTON_POSITIVE);
        assertNull(dialogTitle());
    }

    @Test
    public void aRefusedNewNumberLeavesTheRegisteredOne() throws Exception {
        signIn("0705555555");
        launchFromSettings("se.tormevik.stadsbiljetten.register_new_phonenumber");
        waitFor("the phone number screen", () -> activity.findViewById(R.id.register_fragment_number_input) != null);
        // The server refuses this number; the field is cleared and the registered number and
        // confirmation stay.
        enter("070");
        waitFor("the server's refusal", () -> "Felaktigt mobilnummer".equals(dialogTitle()));
        assertEquals("", ((EditText) activity.findViewById(R.id.register_fragment_number_input)).getText().toString());
        assertEquals("0705555555", PreferenceStore.getRegisterPhoneNumber(context));
        assertTrue(PreferenceStore.isApplicationRegisteredAndConfirmed(context));
    }

    @Test
    public void declineOrBackOnTheAgreementPagesGoBack() throws Exception {
        launch();
        readAgreement();
        // Declining returns to the intro and leaves the agreement unaccepted.
        click(R.id.web_view_fragment_decline_button);
        waitFor("the intro screen", () -> activity.findViewById(R.id.register_init_fragment_ok_button) != null);
        assertFalse(PreferenceStore.isUserAgreementAccepted(context));

        // Back from the phone number shows the page again, to be accepted again.
        readAgreement();
        click(R.id.web_view_fragment_accept_button);
        waitFor("the phone number screen", () -> activity.findViewById(R.id.register_fragment_number_input) != null);
        // Back from the phone number screen shows the agreement again and clears its acceptance
        // until it is accepted again.
        activity.onBackPressed();
        settle();
        assertFalse(PreferenceStore.isUserAgreementAccepted(context));
        click(R.id.web_view_fragment_accept_button);
        waitFor("the phone number screen", () -> activity.findViewById(R.id.register_fragment_number_input) != null);
        assertTrue(PreferenceStore.isUserAgreementAccepted(context));
    }

    @Test
    public void anAgreementVersionRefusedByTheServerLeadsBackToTheIntro() throws Exception {
        // An app id and GUID the server does not know make the agreement request fail with a
        // refusal dialog.
        PreferenceStore.setAppId(context, "999999");
        PreferenceStore.setGuid(context, "forgotten-by-the-server");
        launch();
        click(R.id.register_init_fragment_ok_button);
        dialogButton(Dialog.BUTTON_NEGATIVE);
        waitFor("the server's refusal", () -> "Okänd app".equals(dialogTitle()));
        // After the refusal the intro is shown and the agreement page is not.
        assertNotNull(activity.findViewById(R.id.register_init_fragment_ok_button));
        assertNull(activity.findViewById(R.id.web_view_fragment_webview));
    }

    @Test
    public void anOldDatabaseIsMigratedBeforeTheIntro() throws Exception {
        // Creates a plain SQLite file at the app's database path before launch, so the app finds a
        // database that is not yet migrated.
        context.getDatabasePath("bim_ticket").getParentFile().mkdirs();
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("bim_ticket"), null).close();
        assertFalse(PreferenceStore.isMigratedToSqlcipher3(context));
        launch();
        waitFor("the intro screen", () -> activity.findViewById(R.id.register_init_fragment_ok_button) != null);
        assertFalse(activity.findViewById(R.id.register_activity_migration_progress_text).isShown());
        // The migration runs before the intro appears, hides its progress text and sets the flag.
        assertTrue(PreferenceStore.isMigratedToSqlcipher3(context));
    }

    // ---------------------------------------------------------------------------------------------

    private void launch() {
        // The intent the launcher sends, as a first start from the home screen.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(RegisterActivity.class, launcher).setup().get();
    }

    /** The intent Settings sends for its row. */
    private void launchFromSettings(String action) {
        // Settings opens this screen with an action naming the row and the fromSettings extra.
        Intent intent = new Intent(context, RegisterActivity.class).setAction(action).putExtra("fromSettings", true);
        activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static Intent started(Class<?> activityClass) {
        Intent intent;
        // Drains the application's queue of started intents until one for this class; earlier ones
        // are consumed, and null means none was queued.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    private void click(int id) throws Exception {
        // Waits for the view because fragment changes land asynchronously; runs the looper after
        // the click.
        waitFor("view " + id, () -> activity.findViewById(id) != null);
        activity.findViewById(id).performClick();
        settle();
    }

    private void readAgreement() throws Exception {
        // The negative button of the intro's dialog opens the agreement page.
        click(R.id.register_init_fragment_ok_button);
        dialogButton(Dialog.BUTTON_NEGATIVE);
        waitFor("the agreement page", () -> activity.findViewById(R.id.web_view_fragment_webview) != null);
    }

    private String agreementUrl() {
        // The URL the shadow of the page's WebView last loaded.
        return shadowOf((WebView) activity.findViewById(R.id.web_view_fragment_webview)).getLastLoadedUrl();
    }

    private void enter(String text) throws Exception {
        ((EditText) activity.findViewById(R.id.register_fragment_number_input)).setText(text);
        click(R.id.register_fragment_proceed_button);
    }

    private void waitForCodeScreen(String phone) throws Exception {
        // The code screen names the number at the end of its text, after a space.
        waitFor("the code screen", () -> ((TextView) activity.findViewById(R.id.register_main_content1))
                .getText().toString().endsWith(" " + phone));
    }

    private static void dialogButton(int which) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        settle();
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog exists or the latest one is not showing; the title is read from the
        // dialog's custom layout.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.textViewSaveCard)).getText().toString();
    }
}
