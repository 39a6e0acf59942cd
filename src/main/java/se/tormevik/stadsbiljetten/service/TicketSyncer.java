/*
 * Reports fetched tickets to the server, with a stored copy for retries. submitTickets first
 * records each ticket's summary and code in the database, then uploads the same pairs on a new
 * thread; a successful response deletes the acknowledged entries, and syncPending resends whatever
 * is still stored. The context is held weakly, so each step checks it and does nothing once it is
 * gone.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;

public class TicketSyncer {

    WeakReference<Context> contextRef;

    public TicketSyncer(Context c) {
        this.contextRef = new WeakReference<>(c);
    }

    /**
     * Runs the server request on a fresh thread each time; the context is checked again there
     * because it may have been collected in the meantime.
     */
    private void sendTickets(final List<String[]> tickets) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                if (contextRef.get() != null) {

                    String devId = PreferenceStore.getAppId(contextRef.get());
                    String guid = PreferenceStore.getGuid(contextRef.get());

                    ServerCommunicator.getInstance().requestRegisterDistributedTickets(devId, guid, tickets,
                            contextRef.get().getResources().openRawResource(R.raw.keystore), new UploadCallback());
                }
            }
        });
        t.start();
    }

    private void uploadTickets(List<Ticket> response) {
        List<String[]> tickets = toPayload(response);
        sendTickets(tickets);
    }

    /**
     * Builds {summary, ticket code} pairs in the same shape that storeTicketIds saves; null or
     * empty input gives an empty list.
     */
    private List<String[]> toPayload(List<Ticket> tickets) {
        List<String[]> payload = new ArrayList<>();
        if (tickets != null && tickets.size() > 0) {
            for (Ticket t : tickets) {
                payload.add(new String[] {t.getSummary(), t.getTicketCode()});
            }
        }
        return payload;
    }

    /**
     * Each entry is {summary, ticket code}, one per ticket, so a resend sends both again.
     */
    private void storeTicketIds(List<Ticket> tickets) {
        List<String[]> ticketIds = new ArrayList<>();
        for (Ticket t : tickets) {
            ticketIds.add(new String[] {t.getSummary(), t.getTicketCode()});
        }
        // Needs a live context; submitTickets checks this just before calling.
        DatabaseAdapter.getInstance(contextRef.get()).insertFetchedTicketReports(ticketIds);
    }

    public void syncPending() {
        if (contextRef.get() != null) {
            // Resends only when stored entries exist, so an empty store sends no request.
            List<String[]> tickets = DatabaseAdapter.getInstance(contextRef.get()).getFetchedTicketReports();
            if (tickets != null && tickets.size() > 0) {
                sendTickets(tickets);
            }
        }
    }

    public void submitTickets(final List<Ticket> response) {
        // Storing before uploading means a failed or lost upload still leaves the entries for
        // syncPending to retry.
        if (contextRef != null && contextRef.get() != null && response != null && response.size() != 0) {
            storeTicketIds(response);
            uploadTickets(response);
        }
    }

    private class UploadCallback implements ResponseListener {
        /**
         * An error leaves the stored entries in place for the next syncPending.
         */
        @Override
        public void onError(KeyValueHolder response) {
        }

        @Override
        public void onSuccess(Object object, Object extra) {
            // The callback object is the list of ticket ids the server acknowledged; exactly those
            // entries are deleted from storage.
            List<String> tickets = (List<String>) object;
            DatabaseAdapter.getInstance(contextRef.get()).deleteFetchedTicketReports(tickets);
        }

        @Override
        public void onCancel() { }
    }
}
