/*
 * Drives the purchase screen through Robolectric as a user would, against the test server. Each
 * test signs in through registered(), may set a device position with positionAt, and then calls
 * start(), which launches the app from its launcher intent and builds the TicketPurchaseActivity
 * that RegisterActivity asked for. The helpers find views by id, click them, pick rows in the city
 * chooser, read the manual purchase rows and confirm the latest dialog. Assertions compare the
 * screen's text with stored preferences and with the requests the server recorded. A position must
 * be set before start() or before the screen resumes for the screen to pick it up.
 */
package se.tormevik.stadsbiljetten;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.tormevik.stadsbiljetten.bimguide.GuidePagerActivity;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.fragment.ChangeCityFragment;
import se.tormevik.stadsbiljetten.fragment.ContactFragment;
import se.tormevik.stadsbiljetten.fragment.UserAgreementFragment;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.StopInfo;
import se.tormevik.stadsbiljetten.model.TravelRecord;
import se.tormevik.stadsbiljetten.parser.SettingsParser;
import se.tormevik.stadsbiljetten.settings.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The purchase screen: ticket types, city, weather, its shared chrome and a newer user agreement. */
public class TicketPurchaseTest extends AppTestCase {

    /**
     * Application context that the helpers use for system services and for PreferenceStore reads
     * and writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so RegisterActivity finds a registered app and forwards to the
     * purchase screen instead of asking for a number.
     */
    @Before
    public void registered() {
        signIn("0709876543");
    }

    /** Starts the app from its launcher; RegisterActivity opens the purchase screen of a registered app. */
    private ActivityController<TicketPurchaseActivity> start() throws Exception {
        // The launcher intent is the one the system would send on a home-screen tap, so
        // RegisterActivity starts as it does on a device.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, which is where
        // RegisterActivity decides to start the purchase screen.
        final Activity register = Robolectric.buildActivity(RegisterActivity.class, launcher).setup().get();
        // A one-element array, because the lambda can only capture effectively final locals; it
        // keeps the intent once it has been seen.
        final Intent[] purchase = new Intent[1];
        waitFor("the purchase screen to be opened", () -> {
            // getNextStartedActivity hands out each started intent only once, so other activities
            // are skipped and the purchase intent is kept in purchase[0] so that later polls
            // returning null don't lose it.
            Intent started = shadowOf(register).getNextStartedActivity();
            if (started != null && TicketPurchaseActivity.class.getName().equals(started.getComponent().getClassName())) {
                purchase[0] = started;
            }
            return purchase[0] != null;
        });
        // The real purchase screen is built from the very intent RegisterActivity made, so its
        // extras reach it.
        ActivityController<TicketPurchaseActivity> controller = Robolectric.buildActivity(TicketPurchaseActivity.class, purchase[0]).setup();
        final TicketPurchaseActivity activity = controller.get();
        // A non-empty city label means the ticket types and a city have been settled, by position
        // or by cache.
        waitFor("a city", () -> text(activity, R.id.textViewCity).length() > 0);
        // With no city to take, the chooser opens 250 ms after the ticket types.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    /** The device's network position is on, with this last known fix. */
    private void positionAt(double latitude, double longitude) {
        // Only the network provider is enabled and given a fix; the fix carries the current time
        // as its timestamp.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * Reads the text of a TextView in the activity; a missing id or a view of another type throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The fragment laid over the whole screen, or null when none is. The tests use null to mean
     * that no chooser, settings, contact or agreement page is showing.
     */
    private static Fragment overlay(TicketPurchaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Every click is followed by settle() so that the work the click posts has run before the test
     * reads the screen.
     */
    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Matches the row title exactly, including Swedish letters, clicks the first match and
     * settles. If no row's title matches, it throws an AssertionError naming the city, so a test
     * fails there rather than at a later assertion.
     */
    private static void chooseCity(Activity activity, String name) throws Exception {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.listView1);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.equals(title.getText().toString())) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no city " + name + " in the chooser");
    }

    /** Name and price of each row of the manual purchase page. */
    private static List<String> manualRows(Activity activity) {
        // Each row gives "type price", joined with one space, for example "Adult 32 kr", in the
        // order of the list's children.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.ticket_purchase_ticket_type_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            texts.add(((TextView) row.findViewById(R.id.ticket_purchase_ticket_type)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewPrice)).getText());
        }
        return texts;
    }

    private static void selectTab(Activity activity, int index) throws Exception {
        // The tabs view holds a strip as its first child, with one child per tab; index 0 is the
        // quick purchase page and 1 the manual page in these tests.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(index).performClick();
        settle();
    }

    /**
     * The latest dialog ShadowDialog has kept, or null if none has been shown since the last
     * reset. The notice loops stop on null or on a dismissed dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        // The title of these dialogs is in the textViewSaveCard view, not in the AlertDialog's own
        // title.
        return ((TextView) dialog().findViewById(R.id.textViewSaveCard)).getText().toString();
    }

    private static void confirmDialog() throws Exception {
        // The positive button is what moves the notice chain on. The settle lets the next dialog,
        // if any, be shown before the loop checks again.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * With no position, start() leaves the chooser open. Choosing Malmö closes it, fills the quick
     * page's three prices and the manual page's three rows, and caches the server's ticket types.
     */
    @Test
    public void ticketTypesAndPricesOfTheChosenCity() throws Exception {
        TicketPurchaseActivity activity = start().get();
        // No position: the chooser asks for a city before the purchase pages show.
        assertTrue(overlay(activity) instanceof ChangeCityFragment);
        chooseCity(activity, "Malmö");

        assertNull(overlay(activity));
        assertEquals("Malmö", text(activity, R.id.textViewCity));
        assertEquals("Adult", text(activity, R.id.textViewAdult));
        assertEquals(Arrays.asList("32 kr", "19 kr", "64 kr"), Arrays.asList(text(activity, R.id.textViewAdultPrice),
                text(activity, R.id.textViewChildPrice), text(activity, R.id.textViewDuoFamilyPrice)));
        assertEquals(Arrays.asList("Adult 32 kr", "Child 19 kr", "Duo/Family 64 kr"), manualRows(activity));
        // The cache keeps the server's Swedish name "Duo/Familj", while the screen shows the
        // English label "Duo/Family".
        assertTrue(PreferenceStore.getTicketTypesCache(context).contains("Duo/Familj"));
    }

    @Test
    public void backFromTheFirstChooserLeavesTheScreenWithoutPrices() throws Exception {
        // Backing out of the chooser before any city has been chosen finishes the screen instead
        // of leaving it without prices.
        TicketPurchaseActivity activity = start().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cityOfTheNearestStop() throws Exception {
        // 31.4 km from Uppsala and 31.8 km from Stockholm: the nearer stop within the same kilometre.
        positionAt(59.5970, 17.8510);
        // The position resolves to a city, so no chooser is laid over the screen.
        TicketPurchaseActivity activity = start().get();
        assertNull(overlay(activity));
        assertEquals("Uppsala", text(activity, R.id.textViewCity));
        assertEquals("31 kr", text(activity, R.id.textViewAdultPrice));
    }

    @Test
    public void cityFollowsTheDeviceWhenTheScreenComesBack() throws Exception {
        positionAt(57.70, 11.97);
        ActivityController<TicketPurchaseActivity> controller = start();
        assertEquals("Göteborg", text(controller.get(), R.id.textViewCity));
        controller.pause();
        positionAt(55.61, 13.00);
        controller.resume();
        settle();
        assertEquals("Malmö", text(controller.get(), R.id.textViewCity));
        assertEquals("32 kr", text(controller.get(), R.id.textViewAdultPrice));
    }

    @Test
    public void chooserTakesACityOrTheDevicePosition() throws Exception {
        positionAt(57.70, 11.97);
        TicketPurchaseActivity activity = start().get();
        click(activity, R.id.button);
        // The chooser's toolbar holds an ImageButton as its navigation control; clicking each
        // ImageButton child closes the chooser without a choice.
        Toolbar toolbar = (Toolbar) overlay(activity).getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle();
        assertNull(overlay(activity));

        // Tab 1 is the manual page. Choosing Linköping there also moves the quick page to 29 kr,
        // as checked after going back to tab 0.
        selectTab(activity, 1);
        click(activity, R.id.button);
        chooseCity(activity, "Linköping");
        assertEquals("Linköping", text(activity, R.id.textViewCity));
        assertEquals(Arrays.asList("Adult 29 kr", "Child 17 kr", "Duo/Family 58 kr"), manualRows(activity));
        selectTab(activity, 0);
        assertEquals("29 kr", text(activity, R.id.textViewAdultPrice));

        click(activity, R.id.button);
        // myPositionLayout takes the city from the device's fix (Göteborg here), not from the last
        // chosen one.
        click(activity, R.id.myPositionLayout);
        assertNull(overlay(activity));
        assertEquals("Göteborg", text(activity, R.id.textViewCity));
        assertEquals("33 kr", text(activity, R.id.textViewAdultPrice));
    }

    @Test
    public void cachedTypesAndCityStayWhenTheServerTagsAreUnchanged() throws Exception {
        positionAt(57.70, 11.97);
        ActivityController<TicketPurchaseActivity> first = start();
        click(first.get(), R.id.button);
        chooseCity(first.get(), "Örebro");
        first.pause().stop().destroy();
        // Counts the td22 requests so far, so that get(before) is the request made by the second
        // start.
        final int before = server.getRequests("td22").size();

        TicketPurchaseActivity activity = start().get();
        waitFor("the ticket types", () -> server.getRequests("td22").size() > before);
        settle();
        String request = server.getRequests("td22").get(before);
        assertTrue(request, request.contains(" p0=" + PreferenceStore.getTicketTypesCacheTag(context) + " p1="
                + PreferenceStore.getInfoCacheTag(context) + " "));
        // p0 must not be empty: a stored tag whose types are cached is sent, not dropped.
        assertFalse(request.contains(" p0= "));
        assertEquals("Örebro", text(activity, R.id.textViewCity));
        assertEquals("30 kr", text(activity, R.id.textViewAdultPrice));
        click(activity, R.id.button);
        chooseCity(activity, "Jönköping");
        assertEquals("28 kr", text(activity, R.id.textViewAdultPrice));
    }

    @Test
    public void aStoredTagWithoutCachedTypesIsDroppedAndAskedAgain() throws Exception {
        positionAt(57.70, 11.97);
        start().pause().stop().destroy();
        PreferenceStore.setTicketTypesCache(context, "");
        int before = server.getRequests("td22").size();

        TicketPurchaseActivity activity = start().get();
        List<String> requests = server.getRequests("td22");
        assertEquals(before + 2, requests.size());
        assertTrue(requests.get(before + 1).contains(" p0= "));
        assertEquals("Göteborg", text(activity, R.id.textViewCity));
        assertEquals("33 kr", text(activity, R.id.textViewAdultPrice));
    }

    @Test
    public void weatherOfTheCityRefreshedEveryHalfHour() throws Exception {
        positionAt(57.70, 11.97);
        final TicketPurchaseActivity activity = start().get();
        waitFor("the weather", () -> text(activity, R.id.textViewWeather).length() > 0);
        List<String> requests = server.getRequests("wi90");
        assertTrue(requests.get(requests.size() - 1).startsWith("wi90 c=2 "));
        StopInfo weather = new Gson().fromJson(PreferenceStore.getWeatherCache(context), StopInfo.class);
        assertEquals(weather.getStopCode() + "\u00B0", text(activity, R.id.textViewWeather));
        // getIdentifier returns 0 when no drawable has that name, which the next assertion reports
        // with the name itself.
        int named = context.getResources().getIdentifier(weather.getStopName().replace('-', '_'), "drawable", context.getPackageName());
        assertTrue(weather.getStopName(), named != 0);
        ImageView icon = (ImageView) activity.findViewById(R.id.imageViewWeatherIcon);
        assertEquals(named, shadowOf(icon.getDrawable()).getCreatedFromResId());

        final int before = requests.size();
        // Thirty minutes of main-looper time must bring at least one wi90 request more than those
        // made at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        waitFor("the weather refresh", () -> server.getRequests("wi90").size() > before);
    }

    @Test
    public void tabBarButtons() throws Exception {
        positionAt(57.70, 11.97);
        TicketPurchaseActivity activity = start().get();
        assertTrue(activity.findViewById(R.id.tabbar_ticket_purchase).isActivated());

        click(activity, R.id.imageViewSettings);
        assertTrue(overlay(activity) instanceof SettingsFragment);
        activity.onBackPressed();
        settle();
        assertNull(overlay(activity));

        click(activity, R.id.imageViewContact);
        assertTrue(overlay(activity) instanceof ContactFragment);
        activity.onBackPressed();
        settle();

        click(activity, R.id.tabbar_ticket_archive);
        Intent archive = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TicketArchiveActivity.class.getName(), archive.getComponent().getClassName());
    }

    @Test
    public void noticesAndMiniGuideShowOnce() throws Exception {
        positionAt(57.70, 11.97);
        ActivityController<TicketPurchaseActivity> first = start();
        List<String> titles = new ArrayList<>();
        while (dialog() != null && dialog().isShowing()) {
            titles.add(dialogTitle());
            confirmDialog();
        }
        assertEquals(Arrays.asList("Välkommen", "Duo/Familj"), titles);
        Intent guide = shadowOf(first.get()).getNextStartedActivity();
        // Skips the other started activities until the guide's intent; getNextStartedActivity
        // hands each one out once.
        while (!GuidePagerActivity.class.getName().equals(guide.getComponent().getClassName())) {
            guide = shadowOf(first.get()).getNextStartedActivity();
        }
        assertTrue(guide.getBooleanExtra("showMiniGuide", false));
        // Opening the guide itself is part of showing it once, before the first screen is
        // destroyed.
        Robolectric.buildActivity(GuidePagerActivity.class, guide).setup();
        first.pause().stop().destroy();
        // Clears the latest dialog, so dialog() returns null unless the second start shows a new
        // one.
        ShadowDialog.reset();

        TicketPurchaseActivity again = start().get();
        settle();
        assertNull(dialog());
        for (Intent started; (started = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertFalse(started.getBooleanExtra("showMiniGuide", false));
        }
    }

    @Test
    public void noticesShownAgainAfterAnUnfinishedChainFollowEachOther() throws Exception {
        positionAt(57.70, 11.97);
        ActivityController<TicketPurchaseActivity> controller = start();
        assertEquals("Välkommen", dialogTitle());
        // Leaving the screen closes the unfinished chain; the next info answer brings one notice more.
        controller.pause().resume();
        // A notice valid from a minute ago to an hour ahead is added to the shared static basket,
        // as an info answer would add it.
        TravelRecord notice = new TravelRecord();
        notice.setName("Sommartider");
        notice.setDescription("Bussarna går glesare i juli.");
        notice.setStartTime(System.currentTimeMillis() - 60000);
        notice.setEndTime(System.currentTimeMillis() + 3600000);
        TabbedActivity.basket.getTravelRecords().add(notice);
        // showNotices starts the chain over from the unfinished welcome notice, so all three
        // notices are shown in order.
        controller.get().showNotices();
        settle();
        List<String> titles = new ArrayList<>();
        while (dialog() != null && dialog().isShowing()) {
            titles.add(dialogTitle());
            confirmDialog();
        }
        assertEquals(Arrays.asList("Välkommen", "Duo/Familj", "Sommartider"), titles);
    }

    @Test
    public void tagsOfASectionThatFailsToParseAreNotKept() throws Exception {
        // As a started screen leaves it: the parser reads and stores the tags in the app's preferences.
        AppConfig.getInstance().setAppContext(context);
        PreferenceStore.setTicketTypesCacheTag(context, "tt1");
        PreferenceStore.setInfoCacheTag(context, "in1");
        // The character that the answer uses to separate its fields.
        char rs = (char) 30;
        // New ticket types cut off after the product count.
        assertNotNull(parseSettings("0" + rs + "tt2" + rs + "1" + rs));
        assertEquals("tt1", PreferenceStore.getTicketTypesCacheTag(context));
        // Unchanged ticket types, new notices with a start time that is no number.
        assertNotNull(parseSettings("0" + rs + "tt1" + rs + "in2" + rs + "1" + rs + "1" + rs + "Välkommen" + rs
                + "Text" + rs + "snart" + rs + "0" + rs + "F" + rs));
        assertEquals("in1", PreferenceStore.getInfoCacheTag(context));
    }

    /**
     * Encoding the answer as UTF-8 keeps Swedish letters such as those in "Välkommen" intact for
     * the parser.
     */
    private static Object parseSettings(String answer) throws Exception {
        return new SettingsParser().parse(new ByteArrayInputStream(answer.getBytes("UTF-8")));
    }

    /** The accepted agreement is older than the server's: a quick purchase shows the newer one over the screen. */
    private UserAgreementFragment openNewerAgreement(TicketPurchaseActivity activity) throws Exception {
        PreferenceStore.setUserAgreementAcceptedVersion(context, 0);
        while (dialog() != null && dialog().isShowing()) {
            confirmDialog();
        }
        click(activity, R.id.button1);
        confirmDialog();
        // The notice arrives after a server answer, so the test waits for its title instead of
        // reading it at once.
        waitFor("the new agreement notice", () -> "Nya användarvillkor".equals(dialogTitle()));
        confirmDialog();
        UserAgreementFragment agreement = (UserAgreementFragment) overlay(activity);
        WebView page = (WebView) agreement.getView().findViewById(R.id.web_view_fragment_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL joins the API URL, the server's agreement version, the app version and the
        // language code.
        assertEquals(server.getApiUrl() + "Agreement.aspx?id=" + server.getAgreementVersion() + "&v=2.1.3&l=en", url);
        // Robolectric's WebView loads nothing: the page reports itself loaded as a device's would.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        return agreement;
    }

    @Test
    public void newerAgreementAccepted() throws Exception {
        positionAt(57.70, 11.97);
        TicketPurchaseActivity activity = start().get();
        UserAgreementFragment agreement = openNewerAgreement(activity);
        // Until the accept button is pressed, the newer agreement counts as not accepted.
        assertFalse(PreferenceStore.isUserAgreementAccepted(context));
        agreement.getView().findViewById(R.id.web_view_fragment_accept_button).performClick();
        settle();
        assertNull(overlay(activity));
        assertTrue(PreferenceStore.isUserAgreementAccepted(context));
        assertEquals(server.getAgreementVersion(), PreferenceStore.getUserAgreementAcceptedVersion(context));
    }

    @Test
    public void declinedAgreementLeavesAScreenThatBackCloses() throws Exception {
        positionAt(57.70, 11.97);
        TicketPurchaseActivity activity = start().get();
        UserAgreementFragment agreement = openNewerAgreement(activity);
        agreement.getView().findViewById(R.id.web_view_fragment_decline_button).performClick();
        settle();
        assertNull(overlay(activity));
        assertFalse(PreferenceStore.isUserAgreementAccepted(context));
        assertEquals(0, PreferenceStore.getUserAgreementAcceptedVersion(context));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementPageThatFailsToLoadClosesTheScreen() throws Exception {
        positionAt(57.70, 11.97);
        TicketPurchaseActivity activity = start().get();
        WebView page = (WebView) openNewerAgreement(activity).getView().findViewById(R.id.web_view_fragment_webview);
        // The error is reported for the URL last loaded, as the WebView would report it on a
        // device.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "no connection", shadowOf(page).getLastLoadedUrl());
        settle();
        confirmDialog();
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceStore.isUserAgreementAccepted(context));
    }
}
