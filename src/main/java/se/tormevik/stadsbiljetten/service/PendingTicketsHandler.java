/*
 * Resolves purchases whose tickets have not yet been received. processPending asks the server
 * about every stored transaction id, and each answer reaches a PendingTicketCallback bound to that
 * id. A ready order is saved in one database transaction: its tickets are added, its ticket
 * patterns replace the stored ones and those in the expiry scheduler, then the transaction is
 * acknowledged to the server and a TICKETS_ADDED broadcast is sent. An order in any status other
 * than waiting or ready has its id dropped.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketOrder;
import se.tormevik.stadsbiljetten.model.TicketSection;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;

public class PendingTicketsHandler {

    private Context context     = null;
    private static PendingTicketsHandler instance = null;
    
    private static final boolean debugEnabled = AppConfig.debug && AppConfig.logEnabled;

    private PendingTicketsHandler(Context c) {
        this.context = c;
    }

    /**
     * The instance keeps the context from the first call; contexts passed later are ignored.
     */
    public static PendingTicketsHandler getInstance(Context c) {
        if (instance == null)
            instance = new PendingTicketsHandler(c);
        return instance;
    }

    /**
     * One callback per transaction id, so each answer is matched to the id it was asked for.
     */
    private class PendingTicketCallback implements ResponseListener {

        private String transactionId;

        public PendingTicketCallback(String transactionId) {
            this.transactionId = transactionId;
        }

        private void savePaidTickets(TicketOrder mTicketOrder) {
            DatabaseAdapter dba = DatabaseAdapter.getInstance(PendingTicketsHandler.this.context);
            dba.beginTransaction();
            try {
                TicketHandler th = TicketHandler.getInstance(PendingTicketsHandler.this.context);
                ArrayList<Ticket> tickets = mTicketOrder.getTickets();
                for (int i = 0; i < tickets.size(); i++) {
                    th.addTicket(tickets.get(i), false);
                }
                TicketExpiryScheduler tes = TicketExpiryScheduler.getInstance(PendingTicketsHandler.this.context);
                ArrayList<TicketSection> products = mTicketOrder.getProducts();
                // Patterns are replaced only when the order carries products; an order with none
                // leaves the stored patterns and the scheduler untouched.
                if (products.size() > 0) {
                    tes.flush();
                    dba.clearPatterns();
                }
                if (products.size() > 0) {
                    tes.replaceTickets(products);
                    dba.savePatterns(products);
                }
                // The id is acknowledged only after every save step above succeeded; a throw
                // earlier skips the acknowledgement, so the id stays stored and is asked about
                // again on the next pass.
                dba.setTransactionSuccessful();
                TransactionIdManager.getInstance(PendingTicketsHandler.this.context).acknowledgeTransaction(transactionId);
                try {
                    Intent i = new Intent("se.tormevik.stadsbiljetten.TICKETS_ADDED");
                    PendingTicketsHandler.this.context.sendBroadcast(i);
                }
                catch (Exception e) {
                    if ( AppConfig.debug ) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Throwable t) {
               
                if ( AppConfig.debug ) {
                    t.printStackTrace();
                }

                // Save failures are reported to the server as a log alarm naming the transaction
                // id and the error message; the response is ignored.
                String message = "S | Kan inte spara biljett med transactionId " + transactionId
			    					+ " | PendingTicketsHandler, " + t.getMessage();
			    
			    final String deviceId = PreferenceStore.getAppId( context );
			    final String guid = PreferenceStore.getGuid( context );
			    InputStream cert = context.getResources().openRawResource( R.raw.keystore );
			    ServerCommunicator.getInstance().requestLogAlarm(
			    		deviceId,
			    		guid,
			    		"",
			    		message,
			    		cert, new ResponseListener.Empty() );
            }
            finally {
                // Runs on every path, closing the transaction begun above whether or not it was
                // marked successful.
                dba.endTransaction();
            }
        }

        @Override
        public void onError(KeyValueHolder response) {
            if( debugEnabled ) {
                Log.d("PendingTicketsHandler" , "Error response for GetPaidTicketsIfStatusOkAsync: " + response);
            }
        }

        @Override
        public void onSuccess(Object object, Object extra) {
            TicketOrder mTicketOrder = (TicketOrder) object;
            try {
                // Any other value, for example 1, removes the id so it is not asked about again;
                // exceptions from saving or removal are printed only in debug builds.
                int orderStatus = mTicketOrder.getQuantity();
                // 2: tickets are ready to be saved, 0: still waiting
                if (orderStatus == 2)
                    savePaidTickets(mTicketOrder);
                else if (orderStatus != 0)
                    TransactionIdManager.getInstance(PendingTicketsHandler.this.context).removeTransactionId(transactionId);
            }
            catch (Exception e) {
                if ( AppConfig.debug ) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancel(){}
    }

    private void fetchTicket(String transactionId) {

        String devId = PreferenceStore.getAppId(context);
        String language = PreferenceStore.getGuid(context);
        // Sends the app id, the stored GUID, the transaction id, a callback bound to that id and
        // the bundled keystore stream.
        ServerCommunicator.getInstance().requestCardCheck(devId, language, transactionId, new PendingTicketCallback(transactionId), context.getResources().openRawResource(R.raw.keystore));
    }

    /**
     * Synchronized so two callers do not run the loop at once; with no stored ids nothing is sent,
     * and each id gets its own server request.
     */
    public synchronized void processPending() {
        ArrayList<String> transactionIds = TransactionIdManager.getInstance(context).getTransactionIds();
        if (transactionIds != null && transactionIds.size() > 0)
            for (String id : transactionIds)
                fetchTicket(id);
    }
}
