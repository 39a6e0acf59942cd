/*
 * Keeps the local ticket store and watches active tickets for expiry. One instance, holding the
 * application context, wraps DatabaseAdapter queries by ticket state, adds tickets with duplicate
 * checks and activates them. Activation and expiry each queue a Purchase with TicketUploader,
 * built from the summary, ticket code, a third argument of 0 or 1, and the activation or end time
 * shifted by the configured time zone. Listeners receive onSyncRequested through a Handler after
 * store changes, and registering one starts expiryChecker, which marks expired active tickets
 * CONSUMED and reposts itself while any remain. onClockSync reports active tickets whose window
 * conflicts with the clock before sync but not after.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.migration.TimeFormat;
import se.tormevik.stadsbiljetten.model.Purchase;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TimeInterval;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;

/**
 * Handles local storage of tickets, e.g. interfacing
 * the database.
*/
public class TicketHandler {

    /**
     * Debug logging needs both AppConfig.debug and AppConfig.logEnabled.
     */
    private static final boolean DEBUG = (AppConfig.debug && AppConfig.logEnabled);

    private final Context context;
    private final ServerCommunicator mSender;
    private ExpiryHandler handler = null;
    /**
     * Runs on the Handler's thread; scheduleExpiryCheck posts it only when at least one listener
     * exists.
     */
    private final Runnable notifyListeners = new Runnable() {
        @Override public void run() {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onSyncRequested();
            }
        }
    };
    final Runnable expiryChecker = new Runnable() {
        /**
         * Checks for any currently active tickets that have expired and if so notifies
         * all listeners (additionally informing the server about the expired ticket).
         */
        @Override
        public void run() {
            // Activated tickets are judged by their validity end, others by their end time, both
            // against server UTC time rather than the device clock.
            ArrayList<Ticket> activeTickets = getActiveTickets();
            if (activeTickets.size() > 0) {
                // Keeps the delay of the last unexpired ticket seen; if every ticket has expired
                // it stays 0 and the check is posted again at once, and that run finds no ACTIVE
                // tickets and stops.
                long nextCheck = 0;
                for (int i = 0; i < activeTickets.size(); i++) {
                    Ticket ticket = activeTickets.get(i);

                    long diff;

                    if (ticket.isActivated()) {
                        long currentUtc = AppConfig.getInstance().getTicketStore(context).getServerUtcTime();
                        diff = ticket.getValidityEnd() - currentUtc;
                    } else {
                        long currentMillis = AppConfig.getInstance().getTicketStore(context).getServerUtcTime();
                        diff = ticket.getEndTimeMillis() - currentMillis;
                    }

                    if (diff <= 0) {

                        long end = ticket.getEndTimeMillis();
                        // The Purchase takes the end time shifted into the configured time zone,
                        // with 1 as its third argument where activation uses 0.
                        end = TimeFormat.applyZoneOffset(end, AppConfig.getInstance().getTimeZone());

                        Purchase purchase = new Purchase(ticket.getSummary(),
                                ticket.getTicketCode(),
                                1,
                                end
                        );
                        TicketUploader.getInstance(context).addTicket(purchase);
                        database().setTicketState(ticket.getTicketId(), Ticket.TicketStatus.CONSUMED);
                        scheduleExpiryCheck();
                    }
                    else {
                        nextCheck = diff;
                    }
                }
                // The loop ends only when no ACTIVE tickets remain; addListener and activateTicket
                // start it again.
                schedule(this, nextCheck);
            }
        }
    };
    private List<Ticket> mPendingTickets = null;
    private final ArrayList<SyncRequestListener> listeners = new ArrayList<SyncRequestListener>();
    private static TicketHandler instance = null;

    /**
     * Return the shared TicketHandler instance
     * @return TicketHandler
     */
    public static TicketHandler getInstance(Context context) {
        // Only the application context is kept, so the shared instance does not hold on to an
        // activity.
        if (instance == null)
            instance = new TicketHandler(context.getApplicationContext());
        return instance;

    }
    private TicketHandler(Context context) {
        this.context = context.getApplicationContext();
        mSender = ServerCommunicator.getInstance();
    }


    /**
     * Removes in place each ticket whose window [activation time, end time] does not contain ms;
     * both ends count as inside.
     */
    private void filterOutsideWindow(long ms, List<Ticket> tickets) {
        Iterator<Ticket> iter = tickets.iterator();
        Ticket cur;
        while (iter.hasNext()){
            cur = iter.next();
            if (ms < cur.getActivationTime() || ms > cur.getEndTimeMillis())
                iter.remove();
        }
    }

    private void schedule(Runnable r, long millis) {
        // Handler() with no Looper binds to the Looper of the thread that first calls schedule, so
        // all later posts run on that thread.
        if (handler == null)
            handler = new ExpiryHandler(TicketHandler.this);
        // A delay of zero or less posts the Runnable to run as soon as possible.
        if (millis > 0)
            handler.postDelayed(r, millis);
        else
            handler.post(r);
    }

    private static class ExpiryHandler extends Handler {

        private final WeakReference<TicketHandler> ref;
        public ExpiryHandler(TicketHandler ticketHandler) {
            ref = new WeakReference<TicketHandler>(ticketHandler);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runnables posted through schedule are run by Handler.dispatchMessage and never reach
            // this method; the weak reference keeps the Handler from holding TicketHandler alive.
            TicketHandler reff = ref.get();
            if (reff != null) {
            }
            super.handleMessage(msg);

        }

    }

    /**
     * Helper method to get easy access to the database adapter
     * @return the DatabaseAdapter instance
     */
    private DatabaseAdapter database() {
        return DatabaseAdapter.getInstance(context);
    }
    private boolean hasTicket(Ticket ticket) {
        Ticket stored = database().getTicket(ticket.getTicketCode());
        return stored != null;
    }
    private ArrayList<Ticket> queryActive() {
        return database().getTicketsByStateSorted(Ticket.TicketStatus.ACTIVE);

    }
    /**
     * Reads DatabaseAdapter.getActiveTickets rather than a state query.
     */
    private ArrayList<Ticket> queryAll() {
        return database().getActiveTickets();
    }
    private ArrayList<Ticket> queryInactive() {
        return database().getTicketsByState(Ticket.TicketStatus.INACTIVE);
    }
    private ArrayList<Ticket> queryConsumed() {
        return database().getTicketsByStateSorted(Ticket.TicketStatus.CONSUMED);
    }
    /**
     * Posts only the listener notification, not expiryChecker; with no listeners it does nothing.
     */
    private void scheduleExpiryCheck() {
        if (listeners.size() > 0)
            schedule(notifyListeners, 0);
    }

    public void notifySyncRequested() {
        scheduleExpiryCheck();
    }

    public void removeTicket(long ticketId) {
        database().deleteTicket(ticketId);
        scheduleExpiryCheck();
    }
    /**
     * old is the clock before sync and now the clock after it; a ticket is reported only when old
     * lies over two minutes outside its window and now lies inside it. Example: activation
     * 1,200,000, old 1,000,000, now 1,250,000 within the window: 1,120,000 < 1,200,000, so it is
     * flagged earlier and survives the filter.
     */
    public void onClockSync(long now, long old) {
        List<Ticket> tickets = TicketHandler.getInstance(context).getActiveTickets();

        List<Ticket> offendingEarlier = new ArrayList<>();
        List<Ticket> offendingLater = new ArrayList<>();

        // Two minutes of tolerance around the ticket's validity window
        for (Ticket t : tickets) {
            if (old + 120000L < t.getActivationTime())
                offendingEarlier.add(t);
            else if (old - 120000L > t.getEndTimeMillis())
                offendingLater.add(t);
        }

        filterOutsideWindow(now, offendingEarlier);
        filterOutsideWindow(now, offendingLater);

        if (offendingEarlier.size() > 0 || offendingLater.size() > 0) {
            String appId = PreferenceStore.getAppId(context);

            String guid = PreferenceStore.getGuid(context);

            // One keystore stream is opened and passed to every alarm request in both loops.
            InputStream in = context.getResources().openRawResource(R.raw.keystore);
            for (Ticket t : offendingEarlier) {
                mSender.requestLogAlarm(appId, guid, t.getSummary(), "Time at clock sync is earlier than the active ticket's activation time", in, new NoOpCallback());
            }

            for (Ticket t : offendingLater) {
                mSender.requestLogAlarm(appId, guid, t.getSummary(), "Time at clock sync is later than the active ticket's time of expiration", in, new NoOpCallback());
            }
        }
    }

    public void setTicketState(long ticketId, Ticket.TicketStatus status) {
        database().setTicketState(ticketId, status);
    }
    public void removeTicketByUuid(String uuid) {
        database().deleteTicketByKey(uuid);
        scheduleExpiryCheck();

    }

    /**
     * mPendingTickets holds the list only for the length of this synchronized call and is reset to
     * null afterwards.
     */
    public synchronized void setTickets(List<Ticket> tickets) {
        mPendingTickets = tickets;

        if (mPendingTickets != null) {
            try {
                // If adding throws, the TICKETS_ADDED broadcast is skipped and the error printed
                // only in debug.
                addNewTickets(mPendingTickets);
                Intent intent = new Intent("se.tormevik.stadsbiljetten.TICKETS_ADDED");
                context.sendBroadcast(intent);
            } catch (Exception e) {
                if (AppConfig.debug)
                    e.printStackTrace();
            }

            mPendingTickets = null;
        }
    }

    private static class NoOpCallback implements ResponseListener {

        @Override
        public void onError(KeyValueHolder response) {
            //do nothing
        }

        @Override
        public void onSuccess(Object response, Object extra) {
            //Do nothing
        }

        @Override
        public void onCancel() {
            //Do nothing
        }

    }

    /**
     * Add a listener that is notified when the ticket state changes.
     * @param r The listener to be notified.
     */
    public void addListener(SyncRequestListener r) {
        try {
            listeners.add(r);
            // Each registration posts an expiry check at once, whatever listeners already exist.
            schedule(expiryChecker, 0);
        } catch (ClassCastException e) {
            throw new ClassCastException(r.toString() + " must implement OnTicketStateChange");
        }
    }


    /**
     * Removes a listener from the state list.
     * @param r The listener which is currently
     * registered.
     */
    public void removeListener(SyncRequestListener r) {
        // indexOf matches by equals, so only the first equal listener is removed.
        int pos = listeners.indexOf(r);
        if (pos >= 0) {
            listeners.remove(pos);
        }
    }
    public ArrayList<Ticket> getAllTickets() {
        // Returns a new list, so callers can change it without touching the query's result.
        ArrayList<Ticket> v = new ArrayList<Ticket>();
        ArrayList<Ticket> tickets = queryAll();
        v.clear();
        v.addAll(tickets);
        return v;

    }
    public ArrayList<Ticket> getActiveTickets() {
        ArrayList<Ticket> v = new ArrayList<Ticket>();
        ArrayList<Ticket> tickets = queryActive();
        v.clear();
        v.addAll(tickets);
        return v;
    }
    public ArrayList<Ticket> getInactiveTickets() {
        ArrayList<Ticket> v = new ArrayList<Ticket>();
        ArrayList<Ticket> tickets = queryInactive();
        v.clear();
        v.addAll(tickets);
        return v;
    }
    public ArrayList<Ticket> getConsumedTickets() {
        ArrayList<Ticket> v = new ArrayList<Ticket>();
        ArrayList<Ticket> tickets = queryConsumed();
        v.clear();
        v.addAll(tickets);
        return v;
    }
    /**
     * Deletes every consumed ticket, then notifies listeners once; with none consumed nothing
     * happens.
     */
    public void removeConsumedTickets() {
        ArrayList<Ticket> consumedTickets = getConsumedTickets();
        if(consumedTickets.size()!=0){
            for(Ticket ticket :consumedTickets)
                database().deleteTicket(ticket.getTicketId());
            scheduleExpiryCheck();
        }
    }
    public TimeInterval getTicketValidity(Ticket ticket) {
        // Computed from server UTC time, like the expiry checks.
        return ticket.computeValidityPeriod(AppConfig.getInstance().getTicketStore(context).getServerUtcTime());
    }
    public void addNewTickets(List<Ticket> tickets) {
        // Duplicates are found by Ticket.equals against all stored tickets; new ones are added
        // with force set, skipping the ticket-code lookup.
        List<Ticket> existingTickets = database().getTickets();
        int N = tickets.size();
        for (int i = 0; i < N; i++) {
            Ticket ticket = tickets.get(i);
            if (!existingTickets.contains(ticket))
                addTicket(ticket, true);
        }
    }

    public boolean activateTicket(Ticket ticket) {
        boolean success=false;
        long templateValidity = TicketExpiryScheduler.getInstance(context).getValidityLimit();
        // Expiry is judged against server UTC time and the scheduler's validity limit; an expired
        // ticket is not activated and false is returned.
        boolean isExpired = ticket.isExpired(AppConfig.getInstance().getTicketStore(context).getServerUtcTime(), templateValidity);

        if (!isExpired) {
            // After activation, listeners are notified, the expiry loop is started and a Purchase
            // with third argument 0 and the zone-shifted activation time is queued for upload.
            ticket.activate(DatabaseAdapter.getInstance(context), context);
            scheduleExpiryCheck();
            schedule(expiryChecker, 0);

            long start = ticket.getActivationTime();
            start = TimeFormat.applyZoneOffset(start, AppConfig.getInstance().getTimeZone());

            Purchase purchase = new Purchase(ticket.getSummary(),
                    ticket.getTicketCode(),
                    0,
                    start
            );

            TicketUploader.getInstance(context).addTicket(purchase);


            success=true;
        } else {
            if (DEBUG)
                Log.d("TicketHandler", "NO TEMPLATE EXISTS");
        }
        return success;
    }
    /**
     * Add a ticket to the store (If it does not exists already or force is true).
     * @param ticket The ticket to add
     * @param force If set to true, the ticket is added without any checks.
     * @return True if the ticket was added and false otherwise (e.g. it was an already existing ticket).
     */
    public boolean addTicket(Ticket ticket, boolean force) {
        boolean added = true;
        // With force false, a stored ticket with the same ticket code blocks the insert; force
        // skips that lookup.
        if (!force && hasTicket(ticket)) {
            if (DEBUG)
                Log.d("TicketHandler", "Not adding duplicate ticket - id: " + ticket.getSummary()+" UUID: "+ticket.getTicketCode());
            added = false;
        } else {
            database().addTicket(ticket);
        }
        return added;
    }

}
