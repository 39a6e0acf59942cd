/*
 * Keeps purchase transaction ids in the database and acknowledges them to the server. getInstance
 * returns a new object on each call, holding only the given context, so instances share no state
 * beyond the database itself.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.Context;

import java.util.ArrayList;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;

public class TransactionIdManager {

    private Context context;

    private TransactionIdManager(Context ctx) {
        this.context = ctx;
    }

    public static TransactionIdManager getInstance(Context ctx) {
        return new TransactionIdManager(ctx);
    }

    private DatabaseAdapter getDbHelper() {
        return DatabaseAdapter.getInstance(context);
    }

    /**
     * Asks the server to acknowledge the id; on success the id passed back in the callback is
     * deleted from the database, while an error or a thrown exception leaves it stored.
     */
    private void requestAcknowledgement(final String transactionId) {
        try {
            String devId = PreferenceStore.getAppId(context);
            String guid = PreferenceStore.getGuid(context);
            ServerCommunicator.getInstance().requestCardBalance(devId, guid, transactionId,
                new ResponseListener() {
                    @Override
                    public void onError(KeyValueHolder response) {
                    }

                    @Override
                    public void onSuccess(Object id, Object extra) {
                        removeTransactionId((String) id);
                    }

                    @Override
                    public void onCancel() { }
            }, context.getResources().openRawResource(R.raw.keystore));
        }
        catch (Exception e) {
            if ( AppConfig.debug ) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<String> getTransactionIds() {
        return getDbHelper().getTransactionIds();
    }

    public void addTransactionId(String transactionId) {
        getDbHelper().insertTransactionId(transactionId);
    }

    /**
     * Deletes the id at once without contacting the server.
     */
    public void removeTransactionId(String transactionId) {
        getDbHelper().deleteTransactionId(transactionId);
    }

    /**
     * Called after an order's tickets are saved; until the server answers, the id stays in the
     * list that processPending reads.
     */
    public void acknowledgeTransaction(String transactionId) {
        requestAcknowledgement(transactionId);
    }
}
