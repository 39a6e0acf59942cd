/*
 * Passes card reads and deletions straight to DatabaseAdapter. Each call fetches the adapter again
 * from the stored context instead of using the one kept at construction; the shared instance keeps
 * whichever context first created it.
 */
package se.tormevik.stadsbiljetten.service;

import android.content.Context;

import java.util.ArrayList;

import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.model.ServiceMessage;

/**
 * Thin access to the DatabaseAdapter card storage.
 */
public class TicketRepository {

    private Context context;
    private DatabaseAdapter dbHelper   = null;
    private static TicketRepository instance = null;

    public TicketRepository(Context c) {
        this.context = c;
        dbHelper = DatabaseAdapter.getInstance(context);
    }

    public static TicketRepository getInstance(Context c) {
        if(instance == null)
            instance = new TicketRepository(c);
        return instance;
    }

    public ArrayList<ServiceMessage> getCards() {
        dbHelper = DatabaseAdapter.getInstance(context);
        return dbHelper.getCards();
    }

    /**
     * Deletes the card identified by the given pan hash; clearCards below removes all cards.
     */
    public void removeCard(String panHash) {
        dbHelper = DatabaseAdapter.getInstance(context);
        dbHelper.deleteCard(panHash);
    }

    public void clearCards() {
        dbHelper = DatabaseAdapter.getInstance(context);
        dbHelper.clearCards();
    }
}
