/*
 * Uploads stored ticket status reports to the server and acts as its own response listener. Each
 * upload sends the whole stored list held in pending; success clears every status report in the
 * database, while an error leaves them for the next sync.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.model.Purchase;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;

public class TicketUploader implements ResponseListener {

    private DatabaseAdapter dbHelper = null;
    private static TicketUploader instance = null;
    private Context context;
    private ArrayList<Purchase> pending;

    public TicketUploader(Context c) {
        this.context = c;
        dbHelper = DatabaseAdapter.getInstance(context);
    }

    /**
     * Keeps the context of the first caller for every later use.
     */
    public static TicketUploader getInstance(Context c) {
        if( instance == null ) {
            instance = new TicketUploader(c);
        }
        return instance;
    }

    private void uploadPending() {

        String devId = PreferenceStore.getAppId(context);
        String guid = PreferenceStore.getGuid(context);
        InputStream cert = context.getResources().openRawResource(R.raw.keystore);
        ServerCommunicator.getInstance().requestRegisterTicketStatus(
                devId,
                guid,
                pending,
                cert,
                this);
    }

    @Override
    public void onError(KeyValueHolder t) {

    }

    @Override
    public void onSuccess(Object object, Object extra) {
        dbHelper.clearStatusReports();
    }

    @Override
    public void onCancel() { }

    /**
     * Saves the report first, then reloads the full stored list, so this upload also carries any
     * earlier reports still waiting.
     */
    public void addTicket(Purchase p) {
        dbHelper.addStatusReport(p);
        pending = dbHelper.getStatusReports();
        // A null reload is replaced by an empty list, which is still sent.
        if (pending == null)
            pending = new ArrayList<Purchase>();
        uploadPending();
    }

    /**
     * Called by BimService when connectivity returns; nothing is sent when no reports are stored.
     */
    public synchronized void sync() {
        pending = dbHelper.getStatusReports();
        if (pending != null && pending.size() > 0)
            uploadPending();
    }
}
