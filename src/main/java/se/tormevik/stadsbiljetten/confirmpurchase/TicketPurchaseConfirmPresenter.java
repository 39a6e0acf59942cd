/*
 * Decides what the purchase confirmation screen shows from the intent extras given to it. A
 * TicketOrder with quantity 2 counts as successful: its tickets and section patterns are stored on
 * a background thread inside one database transaction, and the badge count grows. Back on the main
 * thread the success view, receipt state and first-purchase flags are updated, and a quick
 * purchase also activates the first inactive ticket. Any other order shows the completed-purchase
 * state and drops the current transaction id. Results from the receipt screen come back through
 * handleReceiptResult.
 */
package se.tormevik.stadsbiljetten.confirmpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.migration.FacebookEvents;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.Transaction;
import se.tormevik.stadsbiljetten.model.TicketOrder;
import se.tormevik.stadsbiljetten.model.TicketSection;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.service.TicketExpiryScheduler;
import se.tormevik.stadsbiljetten.service.TicketHandler;
import se.tormevik.stadsbiljetten.service.TransactionIdManager;
import se.tormevik.stadsbiljetten.config.AppConfig;

public class TicketPurchaseConfirmPresenter {

    private final TicketPurchaseConfirmView view;
    private Context context;

    /**
     * The view is cast to Context, so it must be an Android Context such as the activity; any
     * other implementation throws ClassCastException.
     */
    public TicketPurchaseConfirmPresenter(TicketPurchaseConfirmView view) {
        context = (Context)view;
        this.view = view;
    }

    /**
     * An empty email leaves the receipt button visible and marks the transaction unused. Otherwise
     * the user is told where the receipt went and the transaction is marked used. Either way the
     * transaction is saved to preferences.
     */
    private void notifyReceiptResult(String eMail, Transaction tmpTicket) {
        if (TextUtils.isEmpty(eMail)) {
            view.showReceiptButton();
            tmpTicket.setUsed(false);
        } else {
            view.showMessage(context.getString(R.string.ticket_purchase_confirm_receipt_sent_to_str) + " " + eMail);
            view.hideReceiptButton();
            tmpTicket.setUsed(true);
        }

        PreferenceStore.saveTransaction(context, tmpTicket);
    }

    /**
     * Clears the first-purchase flag for the given flow. A missing flag counts as true, and the
     * check skips the write once the flag is already false.
     */
    private void markFirstPurchase(boolean isQuickPurchase) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Will be treated as first flow purchase if we don't know differently
        if (isQuickPurchase) {
            if (settings.getBoolean("firstQuickPurchaseFlag", true)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("firstQuickPurchaseFlag", false);
                editor.apply();
            }
        } else {
            // Advanced purchase
            if (settings.getBoolean("firstAdvancedPurchaseFlag", true)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("firstAdvancedPurchaseFlag", false);
                editor.apply();
            }
        }
    }

    private void saveTicketsAsync(final TicketOrder order, final String email, final boolean isQuickPurchase) {
        new AsyncTask< Void, Void, Transaction >() {
            @Override protected Transaction doInBackground(Void... params) {
                Transaction tmpTicket;
                DatabaseAdapter db = DatabaseAdapter.getInstance(context);
                // Database writes are committed only if setTransactionSuccessful is reached; the
                // finally block ends the transaction either way, rolling back after a failure.
                db.beginTransaction();

                try {
                    TicketHandler.getInstance(context.getApplicationContext()).setTickets(order.getTickets());
                    TicketExpiryScheduler expiryScheduler = TicketExpiryScheduler.getInstance(context.getApplicationContext());

                    ArrayList<TicketSection> sections = order.getProducts();

                    // Old expiry schedules and patterns are cleared only when the order has
                    // sections, so an order with none keeps the existing ones.
                    if (sections.size() > 0) {
                        expiryScheduler.flush();
                        db.clearPatterns();
                    }

                    // Runs after the flush and clear above, so the new sections replace the old
                    // ones rather than adding to them.
                    if (sections.size() > 0) {
                        expiryScheduler.replaceTickets(sections);
                        db.savePatterns(sections);
                    }

                    // Inside the try, so after a failure the current transaction id stays stored
                    // and the order is not acknowledged.
                    PreferenceStore.resetCurrentPaymentTransactionId(context);
                    db.setTransactionSuccessful();

                    TransactionIdManager.getInstance(context).acknowledgeTransaction(order.getOrderId());
                } catch (Throwable t) {
                    if (AppConfig.debug) {
                        t.printStackTrace();
                    }
                    String data = "S " + AppConfig.getLibraryVersion() + " | Kan inte spara biljett med transactionId " +
                            order.getOrderId() + " | TicketPurchaseConfirmFragment, " + t.getMessage();

                    String appId = PreferenceStore.getAppId(context);
                    String regId = PreferenceStore.getGuid(context);
                    InputStream keystore = context.getResources().openRawResource(R.raw.keystore);

                    ServerCommunicator.getInstance().requestLogAlarm(
                            appId,
                            regId,
                            "",
                            data,
                            keystore,
                            new ResponseListener.Empty()
                    );
                } finally {
                    db.endTransaction();
                }

                String eMail = PreferenceStore.getEmail(context);

                // The third argument is true when an email is stored.
                tmpTicket = new Transaction(order.getOrderId(), System.currentTimeMillis(), eMail.length() > 0, order.getTickets());
                int nbBadgeItems = PreferenceStore.getNbrOfBadgeItems(context);
                // The badge grows by the entry count: a stored 1 plus a 3-entry transaction gives
                // 4.
                nbBadgeItems += tmpTicket.getEntries().size();
                PreferenceStore.setNbrOfBadgeItems(context, nbBadgeItems);
                PreferenceStore.setOneKronaCampaignSearchFlag(context, false);
                return tmpTicket;
            }

            // Runs on the main thread, which is why the view is only touched here and not in
            // doInBackground.
            @Override protected void onPostExecute(Transaction tmpTicket) {
                super.onPostExecute(tmpTicket);
                FacebookEvents.logPurchase(context);

                view.showSuccess(order.getReference(),
                        order.getCustomerName());

                // The receipt state is decided by the email from the intent, not the stored one.
                notifyReceiptResult(email, tmpTicket);

                markFirstPurchase(isQuickPurchase);
                if (isQuickPurchase) {
                    activateTickets();
                }
            }
        }.execute();
    }

    /**
     * Activates the first inactive ticket. If there is none, or activation fails, an error message
     * is shown instead of opening a ticket.
     */
    private void activateTickets() {
        TicketHandler ticketHandler = TicketHandler.getInstance(context);

        ArrayList< Ticket > tickets = ticketHandler.getInactiveTickets();

        if (tickets.size() == 0 || !ticketHandler.activateTicket(tickets.get(0))) {
            view.showMessage(context.getString(R.string.ticket_purchase_info_activation_error));
        } else {
            view.openActiveTicket(999666, true);
        }
    }


    public void onReceiptRequested() {
        view.sendReceipt();
    }

    /**
     * Only request code 10, the one sendReceipt uses, is handled. RESULT_OK with a non-empty
     * extraEmail reports the address and hides the button. RESULT_OK without one, or result code
     * -5, shows the button again. Any other result changes nothing.
     */
    public void handleReceiptResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case 10: {

                if (resultCode == Activity.RESULT_OK) {
                    String eMail = "";
                    if (data != null) {
                        eMail = data.getStringExtra("extraEmail");
                    }

                    if (TextUtils.isEmpty(eMail)) {
                        view.showReceiptButton();
                    } else {
                        view.showMessage(context.getString(R.string.ticket_purchase_confirm_receipt_sent_to_str) + " " + eMail);
                        view.hideReceiptButton();
                    }
                } else if (resultCode == -5) {
                    view.showReceiptButton();
                }
            }
            break;
            default:
        }
    }

    public void processIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // Without extras, or without a TicketOrder, nothing happens and the progress indicator is
        // left as it is.
        if (extras != null) {
            view.setProgressVisible(false);

            boolean isQuickPurchase = extras.getBoolean("isQuickPurchase");
            String email = extras.getString("email_prepare_payment");
            TicketOrder order = (TicketOrder)extras.getSerializable("paymentStatus");

            if (order != null) {


                // OK response
                if (order.getQuantity() == 2) {
                    // Store the tickets in the database in the background
                    saveTicketsAsync(order, email, isQuickPurchase);
                } else {
                    // Failed purchase
                    view.showCompletedPurchase(order.getReference(),
                            order.getCustomerName());

                    // The id must be read before the reset on the next line; swapping them would
                    // remove the reset value instead of the real id.
                    TransactionIdManager.getInstance(context).removeTransactionId(PreferenceStore.getCurrentPaymentTransactionId(context));
                    PreferenceStore.resetCurrentPaymentTransactionId(context);
                }
            }
        }
    }

}
