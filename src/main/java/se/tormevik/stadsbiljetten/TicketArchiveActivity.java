/*
 * Shows the ticket archive: a horizontal strip of active-ticket cards with countdown clocks, above
 * a two-tab pager of ticket lists. onResume rebuilds the strip and starts pending-ticket
 * processing and sync once per activity instance. It also registers a database listener and a
 * TICKETS_ADDED receiver and posts an immediate data update; onPause removes the listener and the
 * receiver. List callbacks reach activateTicket through ActivityHandler. Its ActivationCallback
 * stores the returned sections in a database transaction on a worker thread, then activates the
 * ticket and opens it on the UI thread. The isPaused flag is shared with the countdown timer
 * threads and stops them.
 */
package se.tormevik.stadsbiljetten;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import se.tormevik.stadsbiljetten.adapters.TabPagerAdapter;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.database.TicketsChangedListener;
import se.tormevik.stadsbiljetten.fragment.ActiveTicketView;
import se.tormevik.stadsbiljetten.fragment.TicketListFragment;
import se.tormevik.stadsbiljetten.fragment.TicketListInactiveFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimSingleButtonDialogFragment;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.migration.TimeFormat;
import se.tormevik.stadsbiljetten.model.Itinerary;
import se.tormevik.stadsbiljetten.model.StopPosition;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketSection;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.service.BimTicketSyncHandler;
import se.tormevik.stadsbiljetten.service.PendingTicketsHandler;
import se.tormevik.stadsbiljetten.service.TicketExpiryScheduler;
import se.tormevik.stadsbiljetten.service.TicketHandler;
import se.tormevik.stadsbiljetten.ticket.PagerViewTicketValidTimerView;
import se.tormevik.stadsbiljetten.ticket.TimerCallback;
import se.cytatia.location.util.DensityUtil;
import se.cytatia.resourceutil.TypefaceUtil;

/**
 *
 * Shows archive.
 *
 */
public class TicketArchiveActivity extends TabbedActivity implements
    TicketSelectionListener, TicketsChangedListener {

    /**
     * Gates stack traces and debug logging in this class.
     */
    public static final boolean DEBUG = AppConfig.debug && AppConfig.logEnabled;

    private static final String TAG = "TicketArchiveActivity";

    private ViewPager pager;

    private TabPagerAdapter pagerAdapter;

    /**
     * Created during field initialisation, so it is bound to the thread that builds the activity,
     * and its messages run there.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Fragment for the first tab, built in onCreate and placed first in the fragments list.
     */
    private TicketListInactiveFragment activeTicketsFragment;

    /**
     * msg.what code that makes the handler call activateTicket with arg1 as the position and obj
     * as the ticket.
     */
    private final static int UPDATE_TICKET_STATE = 273;

    /**
     * msg.what code that makes the handler request a sync. Senders remove pending copies first, so
     * at most one is queued.
     */
    private final static int UPDATE_TICKET_DATA = 274;

    private TicketListFragment consumedTicketsFragment;

    private IntentFilter ticketsAddedFilter;

    private TicketsAddedReceiver ticketsAddedReceiver;

    /**
     * The list order is the tab order and must match the title order in setupTabs.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private View progressLayout = null;

    /**
     * Read from the showArrow intent extra. The toolbar home action goes back only when it is
     * true.
     */
    private boolean showArrow;

    /**
     * Looked up again on every reloadTickets and also read by updateLayoutHeight and the card
     * callbacks.
     */
    private LinearLayout ticketsLayout;

    /**
     * Read by the countdown TimerTasks on their timer threads. The first tick that sees it true
     * cancels that timer for good.
     */
    private boolean isPaused;

    private boolean ticketSelected;

    /**
     * Makes processPending and sync run on the first onResume only, not on every return to the
     * screen.
     */
    private boolean syncStarted;

    /**
     * Holds the activity weakly, so delayed messages still in the queue do not keep a destroyed
     * activity alive.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<TicketArchiveActivity> activityRef;

        public ActivityHandler(TicketArchiveActivity activity) {
            activityRef = new WeakReference<TicketArchiveActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final TicketArchiveActivity activity = activityRef.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (activity != null) {
                switch (msg.what) {

                case UPDATE_TICKET_STATE:
                    activity.activateTicket(msg.arg1, (Ticket)msg.obj);
                    break;

                case UPDATE_TICKET_DATA:
                    activity.updateTicketData();
                    break;
                }

                super.handleMessage(msg);
            }
        }
    }

    /**
     * Carries the ticket and its list position from the request to the response, so the callback
     * can activate that ticket and open the same position.
     */
    private class ActivationCallback implements
            ResponseListener {

        private Ticket ticket;

        private int ticketPos;

        public ActivationCallback(Ticket ticket,
                int ticketPos) {
            this.ticket = ticket;
            this.ticketPos = ticketPos;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onSuccess(final Object response, final Object extra) {
            // Database work runs on a new thread, off the UI thread that activateTicket uses.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatabaseAdapter adapter =
                    DatabaseAdapter.getInstance(TicketArchiveActivity.this);
                    // Clearing and saving patterns form one transaction. If anything throws,
                    // setTransactionSuccessful is skipped before endTransaction.
                    adapter.beginTransaction();

                    try {
                        ArrayList<TicketSection> sections = ((Itinerary)response).segments;
                        TicketExpiryScheduler tes = TicketExpiryScheduler.
                                getInstance(TicketArchiveActivity.this);

                        // The scheduler is flushed and the stored patterns are cleared only when
                        // the response has sections, so an empty response leaves the existing
                        // patterns in place.
                        if (sections.size() > 0) {
                            tes.flush();
                            adapter.clearPatterns();
                        }

                        if (sections != null && sections.size() > 0) {
                            tes.replaceTickets(sections);
                            // Save the available templates persistant internal.
                            adapter.savePatterns(sections);
                        }

                        adapter.setTransactionSuccessful();

                    } catch (Throwable e) {
                        if (AppConfig.debug) {
                            e.printStackTrace();
                        }
                    } finally {
                        // Runs on success and after an exception, so progress is always hidden and
                        // the ticket is always tried.
                        finishActivation();
                        adapter.endTransaction();
                    }

                }
            }).start();
        }

        @Override
        public void onError(final KeyValueHolder response) {

            // The error callback may arrive off the UI thread, so the view and dialog work is
            // posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressVisible(false);
                    showInfoDialog(R.string.ticket_list_active_no_valid_template_dialog_title_str,
                            R.string.ticket_list_active_no_valid_template_dialog_boody_str);
                }
            });

            updateTicketState(false, this.ticket);
        }

        /**
         * Posts to the UI thread. If TicketHandler activates the ticket, its detail opens with
         * justActivated true. Otherwise the no-valid-template dialog is shown.
         */
        protected void finishActivation(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressVisible(false);

                    boolean ticketStatus = TicketHandler.getInstance(
                            TicketArchiveActivity.this).activateTicket(ticket);

                    if (ticketStatus) {

                        setItemChecked(ticketPos, true);
                        return;
                    }

                    updateTicketState(true, ticket);

                    showInfoDialog(R.string.ticket_list_active_no_valid_template_dialog_title_str,
                            R.string.ticket_list_active_no_valid_template_dialog_boody_str);

                }
            });
        }
    }

    /**
     * Get the current time used to compute the ticket's remaining validity.
     */
    private Long getTicketTimeMillis(Ticket ticket) {
        // A ticket that is not activated is measured against server UTC time, and an activated one
        // against server local time, both from the ticket store.
        return !ticket.isActivated() ?
            AppConfig.getInstance().getTicketStore(this).getServerUtcTime() :
                AppConfig.getInstance().getTicketStore(this).getServerLocalTime();
    }


    /**
     * Runs its first tick at once and then about every 1000 ms with fixed delay. Each tick posts a
     * UI refresh that restarts the clock with the remaining time for the current moment. The first
     * tick that finds the ticket consumed or isPaused set cancels the task and its timer thread,
     * and it never resumes; reloadTickets starts fresh timers instead.
     */
    private Timer startCountdown(final Ticket ticket,
            final PagerViewTicketValidTimerView timerView, final TextView timeText) {

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (ticket.getStatus() != Ticket.TicketStatus.CONSUMED &&
                        !isPaused) {
                    TicketArchiveActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Long nowMillis = getTicketTimeMillis(ticket);
                            timeText.setText(timerView.getTimeText());
                            timerView.start(ticket.getDurationMillis(), ticket.getRemainingMillis(nowMillis));
                            timerView.invalidate();
                        }
                    });
                } else {
                    // Cancelling only the task would leave the Timer thread alive, so both are
                    // cancelled.
                    this.cancel();
                    timer.cancel();
                }
            }
        }, 0, 1000);

        return timer;
    }

    private void updateTicketState(boolean newState, final Ticket ticket) {
    }

    /**
     * Calls activate ticket when status is confirmed.
     * @param ticketPos position in list
     * @param ticket the ticket to activate
     */
    private void activateTicket(int ticketPos, Ticket ticket) {
        // Progress is shown before the request. The activation response later hides it through
        // ActivationCallback.
        try {
            setProgressVisible(true);

            if (ticket != null) {
                String applicationId = PreferenceStore.getAppId(this);
                String guid = PreferenceStore.getGuid(this);

                // The activation timestamp is always server UTC time, whatever the ticket state.
                long millis = AppConfig.getInstance().getTicketStore(this).getServerUtcTime();

                ServerCommunicator.getInstance().requestActivation(
                        applicationId,
                        guid,
                        ticket.getSummary(),
                        ticket.getTicketCode(),
                        millis,
                        new ActivationCallback(ticket, ticketPos),
                        getResources().openRawResource(R.raw.keystore));
            }
        } catch (Exception e) {
            // Failures are swallowed here, and the stack trace is printed only when DEBUG is true.
            if (TicketArchiveActivity.DEBUG) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Open active ticket details.
     * @param currentTicketPos position in list
     */
    private void openActiveTicket(int currentTicketPos, boolean justActivated) {
        // The position is an index into TicketHandler's active ticket list, as set in the card
        // tags. JustActivatedTicket tells the detail screen whether this opening follows an
        // activation.
        Intent intent = new Intent(this, TicketActivity.class);
        intent.setAction(getString(R.string.start_ticket_activity_active_ticket_action_intent));

        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), currentTicketPos);
        bundle.putBoolean("JustActivatedTicket", justActivated);
        intent.putExtras(bundle);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }

    private void applyEmptyTextFont() {
        TextView txt = (TextView)findViewById(
                R.id.textViewNoActiveTickets);

        Typeface defaultTypeface = TypefaceUtil.
                getDefaultTypeface(this);
        txt.setTypeface(defaultTypeface);
    }

    /**
     * On KITKAT and newer, the mocked status bar view is shown, otherwise it is removed from
     * layout. The strip is then sized to 187 dp when it holds cards and 100 dp when it is empty,
     * converted through DensityUtil.dpToPx.
     */
    private void updateLayoutHeight(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            findViewById(R.id.mockedStatusbar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mockedStatusbar).setVisibility(View.GONE);
        }



        int height = 0;
        if(ticketsLayout.getChildCount() != 0){
            height = getActiveTicketHeight();
        } else {
            // 100 is default.
            height = (int) DensityUtil.dpToPx(100.0f, this);
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.activeTicketsView);
        // Assumes the active tickets view sits in a RelativeLayout, since the params are cast to
        // that type.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.height = height;
        layout.setLayoutParams(params);

    }

    /**
     * Open consumed ticket details.
     * @param currentTicketPos position in list
     */
    private void openConsumedTicket(int currentTicketPos) {
        Intent intent = new Intent(this, TicketActivity.class);
        intent.setAction(getString(R.string.start_ticket_activity_consumed_ticket_action_intent));

        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), currentTicketPos);
        intent.putExtras(bundle);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }

    private int getActiveTicketHeight(){
        return (int) DensityUtil.dpToPx(187.0f, this);
    }

    /**
     * Pairs with unregisterTicketsReceiver in onPause, so the receiver is registered only while
     * the activity is resumed.
     */
    private void registerTicketsReceiver() {
        if (ticketsAddedReceiver == null) {
            ticketsAddedReceiver = new TicketsAddedReceiver();
        }

        registerReceiver(ticketsAddedReceiver, ticketsAddedFilter);
    }

    private void unregisterTicketsReceiver() {
        // The null check lets this be called when nothing is registered, and clearing the field
        // makes the next registration create a new receiver.
        if (ticketsAddedReceiver != null) {
            unregisterReceiver(ticketsAddedReceiver);
            ticketsAddedReceiver = null;
        }
    }

    /**
     * Reconstruct the layout with purchased and activate active
     * tickets.
     */
    private void reloadTickets(){
        // Set first so that countdowns from the previous build cancel on their next tick. It is
        // set back to false only when there are active tickets to count down.
        isPaused = true;
        ticketsLayout = (LinearLayout)findViewById(R.id.horizontalScrollViewLinearLayout);

        if (ticketsLayout.getChildCount() > 0) {
            ticketsLayout.removeAllViews();
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(
                R.id.horizontalScrollView);

        ArrayList<Ticket> activeTickets = TicketHandler.getInstance(TicketArchiveActivity.this).getActiveTickets();

        // With no active tickets, the strip is hidden, the empty text is shown and the height is
        // set at once, since no post is scheduled on this path.
        if(activeTickets.size() == 0){
            findViewById(R.id.horizontalScrollView).setVisibility(View.GONE);
            findViewById(R.id.textViewNoActiveTickets).setVisibility(View.VISIBLE);
            updateLayoutHeight();
        } else {
            findViewById(R.id.horizontalScrollView).setVisibility(View.VISIBLE);
            findViewById(R.id.textViewNoActiveTickets).setVisibility(View.GONE);
            isPaused = false;

            for (int i = 0; i < activeTickets.size(); i++){
                final Ticket ticket = activeTickets.get(i);
                // Consumed tickets get no card, but the loop index still counts them.
                if(ticket.getStatus() == Ticket.TicketStatus.CONSUMED){
                    continue;
                }

                final ActiveTicketView mTicketView = new ActiveTicketView(this, ticket);
                // The tag is the index in the full active list, not the card's child index, so it
                // stays aligned with the list that TicketActivity receives.
                mTicketView.setTag(i);

                mTicketView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentItem = (Integer)v.getTag();
                        openActiveTicket(currentItem, false);
                    }
                });

                final PagerViewTicketValidTimerView circle = (PagerViewTicketValidTimerView)mTicketView.
                        findViewById(R.id.ticket_remaining_circle_clock_archive);
                // When the clock calls onTick, this card is removed. Once the last card is gone,
                // the strip is hidden and the empty text is shown.
                circle.setCallbackListener(new TimerCallback() {
                    @Override
                    public void onTick() {
                        ticketsLayout.removeView(mTicketView);

                        if (ticketsLayout.getChildCount() == 0) {
                            findViewById(R.id.horizontalScrollView).setVisibility(View.GONE);
                            findViewById(R.id.textViewNoActiveTickets).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onExpired() {
                    }
                });

                // Start the estimation on when the ticket will be expired.
                Long currentTimeMillis = getTicketTimeMillis(ticket);
                // The clock is started once here so it is drawn before the timer's first refresh
                // runs.
                circle.start(ticket.getDurationMillis(), ticket.getRemainingMillis(currentTimeMillis));
                circle.invalidate();

                final TextView timeText = (TextView)mTicketView.findViewById(R.id.validTimeTextView);
                final TextView cityText = (TextView)mTicketView.findViewById(R.id.cityTextView);
                cityText.setText(ticket.getDisplayName());

                startCountdown(ticket, circle, timeText);

                ticketsLayout.addView(mTicketView);
            }

            // Posted so it runs after the new cards are laid out. The strip scrolls back to the
            // start after a 500 ms delay over 500 ms, and then the height is updated.
            ticketsLayout.post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator anim = ObjectAnimator.ofInt(scrollView,
                            "scrollX", 0);
                    anim.setStartDelay(500);
                    anim.setDuration(500);
                    anim.start();

                    updateLayoutHeight();
                }
            });
        }
    }

    private void setupTabs() {

        FragmentManager fm = getSupportFragmentManager();

        // Title order must match the fragments list, which onCreate fills with the first-tab
        // fragment and then the second-tab fragment.
        String[] titles = new String[] {
            getString(R.string.archive_screen_2_tab_title),
            getString(R.string.archive_screen_3_tab_title)
        };

        pagerAdapter = new TabPagerAdapter(
                titles,
                fm,
                fragments);

        pager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        Typeface defaultTypeface = TypefaceUtil.getDefaultTypeface(this);
        tabs.setTypeface(defaultTypeface, Typeface.NORMAL);
        // The tab strip gets the text size as pixels, so 18 dp is converted first.
        tabs.setTextSize((int)DensityUtil.dpToPx(18.0f, this));
        tabs.setAllCaps(false);
        tabs.setTextColor(Color.WHITE);
        tabs.setIndicatorColor(getResources().getColor(R.color.st_green));
        tabs.setIndicatorHeight(5);
        tabs.setViewPager(pager);

        // Switching tabs debounces a sync: any pending update is dropped and a new one is queued
        // 10 s later. For example, switches at 0 s and 4 s give one update at 14 s.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                handler.removeMessages(UPDATE_TICKET_DATA);
                handler.sendEmptyMessageDelayed(UPDATE_TICKET_DATA, 10000);
            }

        });

        loadCityImage();

    }

    /**
     * The cached city JSON is parsed and the bitmap loaded on a background thread, then the result
     * is posted to the UI thread for the image view. If no StopPosition is parsed, id 0 is passed.
     */
    private void loadCityImage(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String perferedCity = PreferenceStore.getSelectedCityCache(
                        TicketArchiveActivity.this);

                Gson gson = new Gson();
                StopPosition stopPosition = gson.fromJson(perferedCity, StopPosition.class);

                // No cached city yet: city 0 has no image, so the bitmap is null.
                final Bitmap cityBitmap = TicketResources.getCityBitmap(TicketArchiveActivity.this,
                        stopPosition == null ? 0 : stopPosition.getStopId());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView imageView = (ImageView)findViewById(R.id.imageViewCityImage);
                        imageView.setImageBitmap(cityBitmap);
                    }
                });
            }
        }).start();
    }

    @Override
    public void setContentPosition(int contentPosition) {

    }

    @Override
    public void onResultCode(int resultCode) {
    }

    @Override
    public void setTicketCounts(int firstVisibleItem,
            int visibleItemCount,
            int totalItemCount) {
    }

    /**
     * Create new handler message and send it to the new handler class.
     */
    @Override
    public void setTravelType(int ticketPos, Ticket ticket) {
        // Does not activate directly. It queues UPDATE_TICKET_STATE so activateTicket runs through
        // the handler on its thread.
        Message message = new Message();
        message.what = UPDATE_TICKET_STATE;
        message.arg1 = ticketPos;
        message.obj = ticket;

        handler.sendMessage(message);
    }

    @Override
    public void setItemChecked(int currentTicketPos, boolean justActivated) {
        ticketSelected = true;
        openActiveTicket(currentTicketPos, justActivated);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // INVISIBLE keeps the progress layout's space, so hiding it does not shift the layout.
        if (progressLayout != null) {
            if (visible) {
                progressLayout.setVisibility(View.VISIBLE);
            } else {
                progressLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setButtonEnabled(boolean enabled, Button button) {

    }

    @Override
    public void onTicketsChanged() {
        // Drops any queued update, including the 10 s one from a tab switch, and requests a sync
        // at once.
        this.handler.removeMessages(UPDATE_TICKET_DATA);
        this.handler.sendEmptyMessage(UPDATE_TICKET_DATA);
    }

    private class TicketsAddedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (DEBUG) {
                Log.d(TAG, "TicketsAddedReceiver::onReceive " + intent);
            }

            // Only the TICKETS_ADDED action triggers a refresh. A null intent or other actions are
            // ignored.
            if (intent != null && "se.tormevik.stadsbiljetten.TICKETS_ADDED".equals(intent.getAction())) {
                onTicketsChanged();
            }
        }
    }

    private void updateTicketData() {
        TicketHandler.getInstance(this).notifySyncRequested();
    }

    @Override
    public void onConsumedTicketClicked(int currentTicketPos) {
        openConsumedTicket(currentTicketPos);
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped first. With none left, the activity finishes and
        // reports a result.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            finishWithResult();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ticketsAddedFilter = new IntentFilter("se.tormevik.stadsbiljetten.TICKETS_ADDED");

        if(AppConfig.loggingEnabled){
            Log.d(TAG,
                    "Time of last successful clock sync - server local time: " +
                    TimeFormat.formatLocalDateTime(PreferenceStore.getLastSynchTimeSample(getApplicationContext())));
        }

        setContentView(R.layout.ticket_archive_activity_main);

        progressLayout = findViewById(R.id.ticket_archive_progressBarLayout);

        Intent intent = getIntent();

        intent.getAction();

        showArrow = intent.getBooleanExtra("showArrow", false);

        // Get the view pager.
        pager = (ViewPager) findViewById(R.id.pager);
        // A limit of 2 keeps both tab fragments alive while the other tab is shown.
        pager.setOffscreenPageLimit(2);

        activeTicketsFragment =
                TicketListInactiveFragment.newInstance(Ticket.statusForOrdinal(1));
        consumedTicketsFragment =
                TicketListFragment.newInstance(Ticket.statusForOrdinal(2));

        fragments.add(activeTicketsFragment);
        fragments.add(consumedTicketsFragment);

        setupTabs();

        // Opening the archive sets the badge item count to 0.
        PreferenceStore.setNbrOfBadgeItems(this, 0);

        setupTabBar(2);

        applyEmptyTextFont();

    }

    @Override
    protected void onDestroy() {
        isPaused = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        int id = item.getItemId();

        // The home action is consumed even when showArrow is false, but then it does nothing.
        if (id == android.R.id.home) {
            // Triggered by the back button in the actionbar.
            if (showArrow) {
                onBackPressed();
            }
            ret = true;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the running countdown timers on their next tick.
        isPaused = true;
        DatabaseAdapter.removeListener(this);
        unregisterTicketsReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        setupTabBar(2);

        AppConfig.getInstance().getTicketStore(this).loadKeystore(this);

        // When both the active and the inactive lists are empty, the strip is rebuilt here as well
        // as after the sync request below.
        boolean noTickets = (TicketHandler.getInstance(this).getActiveTickets().size() == 0 &&
                TicketHandler.getInstance(this).getInactiveTickets().size() == 0);

        if(noTickets){
            reloadTickets();
        }

        if (!syncStarted) {
            PendingTicketsHandler.getInstance(this).processPending();
            BimTicketSyncHandler.getInstance(this).sync();
            syncStarted = true;
        }

        DatabaseAdapter.addListener(this);
        // The sync request replaces any pending one and is sent at once on every resume.
        handler.removeMessages(UPDATE_TICKET_DATA);
        handler.sendEmptyMessage(UPDATE_TICKET_DATA);
        reloadTickets();
        registerTicketsReceiver();
    }

    private void finishWithResult() {
        Intent result = new Intent();
        result.setAction("finish");
        // The caller receives RESULT_OK with the action "finish".
        setResult(RESULT_OK, result);
        finish();
        // Zero animation ids turn off the exit transition.
        overridePendingTransition(0, 0);
    }

    private void showInfoDialog(int titleId, int messageId) {
        final BimSingleButtonDialogFragment dialog = BimSingleButtonDialogFragment.newInstance(
                titleId, messageId, R.string.dialog_ok_label);
        // Both buttons only dismiss the dialog.
        dialog.setListener(new BimDialogListener() {
            @Override
            public void onPositive() {
                dialog.dismiss();
            }
            @Override
            public void onNegative() {
                dialog.dismiss();
            }
            @Override
            public void onDismiss() {
            }
        });
        dialog.show(getSupportFragmentManager(), "fire Tickets");
    }

}
