/*
 * Base activity for the tabbed screens. It gives callers a styled toolbar, a bottom tab bar whose
 * buttons act on an integer tab code, and settings and contact screens that slide over the whole
 * content area on the back stack. onCreate makes the status bar translucent on API 19 and up, and
 * reopens settings when the intent asks for it. showNotices reads the shared static basket and
 * chains its currently valid travel records into dialogs that open one after another; onPause
 * dismisses any that are showing. The layout must hold the toolbar, mocked status bar and tab bar
 * views before setupToolbar or setupTabBar runs.
 */
package se.tormevik.stadsbiljetten;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import se.tormevik.stadsbiljetten.fragment.ContactFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;
import se.tormevik.stadsbiljetten.model.Basket;
import se.tormevik.stadsbiljetten.model.TravelRecord;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.settings.SettingsFragment;
import se.cytatia.resourceutil.TypefaceUtil;
import se.cytatia.location.util.DensityUtil;

public class TabbedActivity extends TicketArchiveLauncherActivity {
    /**
     * Static, so one basket is shared by every instance of this activity and its subclasses;
     * showNotices does nothing while it is null or holds no travel records.
     */
    protected static Basket basket;
    protected boolean settingsOpened;
    /**
     * Dialogs built by showNotices, in display order. Each call appends its chain after the
     * earlier ones, and a dialog's listener finds the next dialog from its chain's first index.
     */
    private ArrayList<BimErrorDialogFragment> dialogs = new ArrayList<>();

    /**
     * Runs from onCreate and only acts on API 19 and up: it clears the content view's padding and
     * asks the window for a translucent status bar, so content can extend beneath it.
     */
    private void setupTranslucentStatusBar(){
        //to make the app translucent in the statusbar for >= kitkat
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AnalyticsUtil.setViewScreen(false);

            getWindow().getDecorView().findViewById(android.R.id.content).setPadding(0,0,0,0);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            int actionBarHeight = getActionBarHeight();
            int statusBarHeight = getStatusBarHeight();

            final View spaceView = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) DensityUtil.dpToPx(22, this));

            // Set the layout parameters on the spacer view
            spaceView.setLayoutParams(params);
            // Replaces the 22dp height just set with the pixel sum of both bars, e.g. a 56px
            // action bar plus a 24px status bar gives 80px; either part is 0 when it cannot be
            // found.
            spaceView.getLayoutParams().height = (actionBarHeight + statusBarHeight);
            spaceView.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Reaches the toolbar's private title TextView by reflection on its field name.
     * getDeclaredField looks only at the runtime class itself, so a Toolbar subclass would not
     * find the field. When the field is absent or inaccessible, the exception is swallowed and the
     * title keeps its default typeface.
     */
    public void setToolbarTypeface(Toolbar toolbar) {
        try {
            Class<?> toolbarClass = toolbar.getClass();
            Field titleTextViewField = toolbarClass.getDeclaredField("mTitleTextView");
            titleTextViewField.setAccessible(true);
            TextView titleTextView = (TextView) titleTextViewField.get(toolbar);
            titleTextView.setTypeface(TypefaceUtil.getToolbarTypeface(this));
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Replaces the whole content area with a new settings fragment and passes isInAb under the
     * "hideAB" argument. The back stack entry lets back, or the toolbar's up arrow, return to the
     * previous screen with the reverse slide.
     */
    protected void showSettingsFragment(boolean isInAb) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("hideAB", isInAb);
        settingsFragment.setArguments(arguments);

        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top,
                R.anim.slide_out_bottom);
        transaction.replace(android.R.id.content, settingsFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Must run after the content view is set, since it looks up R.id.toolbar and
     * R.id.mockedStatusbar. It installs the toolbar as the support action bar with an up arrow and
     * returns it.
     */
    protected Toolbar setupToolbar(final int titleId) {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(titleId));
        setToolbarTypeface(toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setVisibility(View.VISIBLE);

        // Going through onBackPressed means an open settings or contact fragment is popped from
        // the back stack before the activity itself finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Matches the API 19 check in setupTranslucentStatusBar; only there does content sit under
        // the translucent status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            findViewById(R.id.mockedStatusbar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mockedStatusbar).setVisibility(View.GONE);
        }

        return toolbar;
    }

    /**
     * Codes 1 and 3 mark the purchase button active, and 2 marks the archive button; any other
     * value leaves both inactive. The handlers below read the same code, so the purchase button
     * does nothing on 1 and the archive button does nothing on 2.
     */
    protected void setupTabBar(final int tab) {
        // Setup the tab bar
        View tabBar = findViewById(R.id.tabBar);
        TextView textViewTicketPurchase = (TextView) tabBar.findViewById(R.id.tabbar_ticket_purchase);
        textViewTicketPurchase.setTypeface(TypefaceUtil.getBoldTypeface(this));
        TextView textViewTicketArchive = (TextView)tabBar.findViewById(R.id.tabbar_ticket_archive);
        textViewTicketArchive.setTypeface(TypefaceUtil.getBoldTypeface(this));
        tabBar.setBackgroundResource(R.color.st_white);

        // Mark the tab button for the screen we are on as active
        tabBar.findViewById(R.id.tabbar_ticket_purchase).setActivated(tab == 1 || tab == 3);
        tabBar.findViewById(R.id.tabbar_ticket_archive).setActivated(tab == 2);

        tabBar.findViewById(R.id.tabbar_ticket_purchase).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 2 finishes this activity and code 3 goes back. overridePendingTransition(0,
                // 0) turns the switch animation off.
                if (tab == 2) {
                    finish();
                    overridePendingTransition(0, 0);
                } else if (tab == 3){
                    onBackPressed();
                    overridePendingTransition(0, 0);
                }
            }
        });

        tabBar.findViewById(R.id.tabbar_ticket_archive).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tab == 1) {
                    openTicketArchive();
                    overridePendingTransition(0, 0);
                } else if(tab == 3){
                    openTicketArchive();
                    overridePendingTransition(0, 0);
                }
            }
        });

        tabBar.findViewById(R.id.imageViewSettings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only code 3 sets settingsOpened and passes true as the "hideAB" argument.
                if(tab == 3){
                    settingsOpened = true;
                    showSettingsFragment(true);
                } else {
                    showSettingsFragment(false);
                }

            }
        });
        tabBar.findViewById(R.id.imageViewContact).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactFragment();
            }
        });
    }

    protected void showNotices(){
        if(basket != null && basket.getTravelRecords() != null && basket.getTravelRecords().size() != 0){

            Date prevDate = PreferenceStore.getLastViewedInfoMsgTimestamp(this);
            Date nowDate = new Date();
            long duration  = nowDate.getTime() - prevDate.getTime();
            // Integer division counts whole hours: 30 hours since the stamp gives 30 and passes,
            // while 23 hours 59 minutes gives 23 and skips. A duration of zero or less, meaning
            // the stamp is at or after now, also passes.
            if(duration / (60 * 60 * 1000) >= 24 || duration <= 0) {
                // Records whose start-to-end window does not contain now are removed in place from
                // the list the basket returned. The loop walks backwards so a removal does not
                // shift indices still to visit; a time exactly at start or end is kept.
                ArrayList<TravelRecord> travelRecords = basket.getTravelRecords();
                for(int i = travelRecords.size()-1; i>= 0; i--){
                    TravelRecord travelRecord = travelRecords.get(i);
                    Date now = new Date();
                    Date afterDate = new Date(travelRecord.getStartTime());
                    Date beforeDate = new Date(travelRecord.getEndTime());
                    if(now.before(afterDate) || now.after(beforeDate)){
                        travelRecords.remove(i);
                    }
                }

                // Marks where this call's dialogs begin in the shared list, so each listener finds
                // its successor even when earlier calls left dialogs there. E.g. with two dialogs
                // from a previous call and three records now, the new ones sit at 2, 3 and 4, and
                // the first one's positive button shows index 2 + 0 + 1 = 3.
                final int firstIndex = dialogs.size();
                for (int i = 0; i < travelRecords.size(); i++) {
                    final int index = i;
                    TravelRecord travelRecord = travelRecords.get(i);
                    final int lastIndex = travelRecords.size() - 1;
                    BimErrorDialogFragment alert = BimErrorDialogFragment.newInstance(travelRecord.getName(), travelRecord.getDescription(), (i != lastIndex) ? R.string.dialog_default_next : R.string.dialog_default_ok);
                    alert.setListener(new BimDialogListener() {

                        @Override
                        public void onPositive() {
                            // Only accepting the last dialog stores the timestamp. A chain closed
                            // earlier leaves the stamp unchanged, so the notices qualify again on
                            // the next call.
                            if(index != lastIndex)
                                dialogs.get(firstIndex + index + 1).show(getSupportFragmentManager(), "");
                            else
                                PreferenceStore.storeLastViewedInfoMsgTimestamp(TabbedActivity.this);
                        }

                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    dialogs.add(alert);

                    // Only the first dialog is shown now; each later one opens from its
                    // predecessor's positive button. With no valid records nothing is shown or
                    // stored.
                    if (i == 0)
                        alert.show(getSupportFragmentManager(), "");
                }
            }
        }
    }

    /**
     * Converts the theme's actionBarSize attribute to pixels for this display; it returns 0 when
     * the theme does not define it.
     */
    protected int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * getIdentifier returns 0 when no platform dimension has that name, and the height then stays
     * 0.
     */
    protected int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    protected void showContactFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ContactFragment contactFragment = ContactFragment.newInstance();
        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom);
        transaction.replace(android.R.id.content, contactFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTranslucentStatusBar();
        // Restarted by a language change in settings: settings opens again.
        if (getIntent().getBooleanExtra("opensettingsonlanguagechange", false)) {
            showSettingsFragment(false);
        }
    }

    /**
     * Dismisses each dialog that reports being shown. The list is not cleared, so it holds every
     * dialog built by showNotices so far.
     */
    @Override
    public void onPause(){
        super.onPause();
        for(BimErrorDialogFragment dialog : dialogs){
            if(dialog.isShown())
                dialog.dismiss();
        }
    }
}
