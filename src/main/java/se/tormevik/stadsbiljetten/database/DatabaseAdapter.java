/*
 * Wraps the SQLCipher ticket database behind one shared instance and routes each call to a table
 * object that runs its SQL against the open handle. The constructor builds the seven table objects
 * and hands them to the shared DatabaseHelper, which creates or upgrades them. getInstance then
 * loads the native libraries and opens a writable database. Calls that insert, delete or change
 * tickets notify TicketsChangedListener objects held through weak references in a static list;
 * pattern, card and report calls do not notify. Callers can group several calls by pairing
 * beginTransaction, setTransactionSuccessful and endTransaction.
 */
package se.tormevik.stadsbiljetten.database;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database2.CardInfoTable;
import se.tormevik.stadsbiljetten.database2.DatabaseTable;
import se.tormevik.stadsbiljetten.database2.DistributedTicketFetchReportTable;
import se.tormevik.stadsbiljetten.database2.TicketFetchReportTable;
import se.tormevik.stadsbiljetten.database2.TicketPatternTable;
import se.tormevik.stadsbiljetten.database2.TicketStatusReportTable;
import se.tormevik.stadsbiljetten.database2.TicketTable;
import se.tormevik.stadsbiljetten.database2.ZoneTable;
import se.tormevik.stadsbiljetten.model.Purchase;
import se.tormevik.stadsbiljetten.model.ServiceMessage;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketSection;

public class DatabaseAdapter {

    /**
     * Logging runs only when both debug and logging are enabled in AppConfig.
     */
    private static final boolean DEBUG = AppConfig.debug && AppConfig.logEnabled;
    /**
     * Process-wide instance, created lazily by getInstance.
     */
    private static DatabaseAdapter instance = null;
    /**
     * Handle shared by every table call; it stays null until open() runs.
     */
    private SQLiteDatabase database;

    /**
     * Listeners are held weakly, so a registered object can be garbage collected without
     * unregistering. Cleared references are pruned later by removeDeadListeners.
     */
    private static List<WeakReference<TicketsChangedListener>> listeners = new ArrayList<>();
    /**
     * Set after the SQLCipher native libraries load, so later calls skip loading them.
     */
    private static boolean sLibsLoaded = false;

    private final Context context;
    private TicketTable ticketTable;
    private ZoneTable zoneTable;
	private TicketPatternTable patternTable;
	private CardInfoTable cardTable;
	private TicketStatusReportTable statusReportTable;
	private TicketFetchReportTable fetchReportTable;
	private DistributedTicketFetchReportTable distributedFetchReportTable;

    private DatabaseHelper databaseHelper;

    private DatabaseAdapter(Context context) {
        if(DEBUG)
            Log.d("DatabaseAdapter", "DatabaseAdapter()");
        this.context = context;
        ticketTable = new TicketTable();
        zoneTable = new ZoneTable();
		patternTable = new TicketPatternTable();
		cardTable = new CardInfoTable();
		statusReportTable = new TicketStatusReportTable();
		fetchReportTable = new TicketFetchReportTable();
		distributedFetchReportTable = new DistributedTicketFetchReportTable();
		// The order of this list is the order in which DatabaseHelper creates and upgrades the
		// tables.
		ArrayList<DatabaseTable> tables = new ArrayList<>();
		tables.add(ticketTable);
		tables.add(zoneTable);
		tables.add(patternTable);
		tables.add(cardTable);
		tables.add(statusReportTable);
		tables.add(fetchReportTable);
		tables.add(distributedFetchReportTable);
        // The name "bim_ticket" matches the file path that DatabaseHelper checks for and migrates.
        databaseHelper = DatabaseHelper.getInstance(context, "bim_ticket", tables);
    }

    /**
     * Creates the instance with the application context, so no Activity is retained. The database
     * is reopened whenever it is null or closed, so a handle closed elsewhere is reopened on the
     * next call.
     */
    public static DatabaseAdapter getInstance(Context context) {
        if(instance == null)
            instance = new DatabaseAdapter(context.getApplicationContext());
        if(instance.database == null || !instance.database.isOpen()) {
            instance.open();
        }
        return instance;
    }

    /**
     * Adds a listener only if no existing reference holds the same object, compared by identity.
     * Adding the same listener twice therefore leaves one entry. Cleared references are pruned
     * afterwards.
     */
    public static void addListener(TicketsChangedListener tcl) {
        boolean registered = false;
        if(listeners != null)
            for (WeakReference<TicketsChangedListener> l : listeners)
                registered |= l.get() == tcl;
        if(listeners != null && !registered)
            listeners.add(new WeakReference<>(tcl));
        removeDeadListeners();
    }

    /**
     * Removes the first entry that refers to tcl, compared by identity. The loop breaks right
     * after the removal, so iteration does not continue over the modified list.
     */
    public static void removeListener(TicketsChangedListener tcl) {
        if(listeners != null && listeners.size() > 0) {
            for (WeakReference<TicketsChangedListener> l : listeners) {
                if (l.get() == tcl) {
                    listeners.remove(l);
                    break;
                }
            }
        }
    }

    /**
     * Loads the native code once per process. Any Throwable makes it return false and leaves
     * sLibsLoaded false, so the next call tries again.
     */
    public static boolean loadLibs(Context context) {
        if(!sLibsLoaded) {
            try {
                SQLiteDatabase.loadLibs(context);
                sLibsLoaded = true;
            } catch (Throwable e) {
                if (DEBUG) {
                    Log.e("DatabaseAdapter", "Unable to load libs " + e.getMessage());
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    private void open() {
        if(DEBUG) Log.d("DatabaseAdapter", "open()");
        // The libraries have to be loaded before the helper can open the encrypted file.
        loadLibs(context);
        // Opens or creates the file with DatabaseHelper.KEY; the helper runs onCreate or onUpgrade
        // as needed.
        database = databaseHelper.getWritableDatabase(DatabaseHelper.KEY);
    }

    /**
     * Calls onTicketsChanged synchronously on the caller's thread for each live listener. Cleared
     * references are only noted during the pass and pruned afterwards, because removing them while
     * iterating the list would throw ConcurrentModificationException.
     */
    private static void notifyTicketsChanged() {
        if(listeners != null && listeners.size() > 0) {
            boolean shouldRemoveDeadEntries = false;
            for (WeakReference<TicketsChangedListener> item : listeners) {
                TicketsChangedListener listener = item.get();
                if(listener != null)
                    listener.onTicketsChanged();
                else
                    shouldRemoveDeadEntries = true;
            }
            if (shouldRemoveDeadEntries)
                removeDeadListeners();
            if(DEBUG)
                Log.d("DatabaseAdapter", "notifyTicketsChanged");
        }
    }

    /**
     * Collects cleared references first and then drops them with a single removeAll, so the list
     * is not modified during iteration.
     */
    private static void removeDeadListeners() {
        if(listeners != null && listeners.size() > 0) {
            List<WeakReference<TicketsChangedListener>> deadEntries = new ArrayList<>();
            for (WeakReference<TicketsChangedListener> listener : listeners)
                if(listener.get() == null)
                    deadEntries.add(listener);
            if(deadEntries.size() > 0) {
                if(DEBUG)
                    Log.d("DatabaseAdapter", "Removing " + deadEntries.size() + " dead ticketsChanged listeners");
                listeners.removeAll(deadEntries);
            }
        }
    }

    public long addStatusReport(Purchase purchase) {
        return statusReportTable.addReport(purchase, database);
    }
    /**
     * The ticket row goes in first because its returned id keys the zone rows. The two inserts are
     * not grouped in a transaction here; callers wanting them atomic can wrap the call with
     * beginTransaction.
     */
    public long addTicket(Ticket ticket) {
        long id = ticketTable.insertTicket(ticket, database);
        ArrayList<String> zonesToAdd = ticket.getZoneNames();
        zoneTable.insertZones(id, zonesToAdd, database);
        notifyTicketsChanged();
        return id;
    }

    /**
     * The zone table is passed along so that each returned ticket comes back with its zones filled
     * in.
     */
    public ArrayList<Ticket> getTickets() {
        return ticketTable.getAllTickets(zoneTable, database);
    }

    public ArrayList<Ticket> getTicketsByState(Ticket.TicketStatus status) {
        return ticketTable.getTicketsByStatus(status, zoneTable, database);
    }

    public Ticket getTicket(String ticketTag) {
        return ticketTable.getTicketByGuid(ticketTag, zoneTable, database);
    }

    /**
     * Deletes the ticket row and then its zone rows by the same id, then notifies listeners.
     */
    public void deleteTicket(long id) {
        ticketTable.deleteTicket(id, database);
        zoneTable.deleteZones(id, database);
        notifyTicketsChanged();
    }

    public void setTicketState(long id, Ticket.TicketStatus state) {
        ticketTable.updateStatus(id, state, database);
        notifyTicketsChanged();
    }

    /**
     * ataMs is the activation time in milliseconds, stored together with the new status.
     */
    public void setTicketStateAndTime(long id, Ticket.TicketStatus ticketStatus, long ataMs) {
        ticketTable.updateActivation(id, ticketStatus, ataMs, database);
        notifyTicketsChanged();
    }

	public void savePatterns(List<TicketSection> patterns) {
		patternTable.addPatterns(patterns, database);
	}

    /**
     * Active tickets come back newest activation first.
     */
    public ArrayList<Ticket> getActiveTickets() {
        return ticketTable.getTicketsByStatusOrdered(Ticket.TicketStatus.ACTIVE, zoneTable, TicketTable.SortOrder.ACTIVATION_TIME_DESCENDING, database);
    }

    public ArrayList<Ticket> getTicketsByStateSorted(Ticket.TicketStatus status) {
        return ticketTable.getTicketsByStatusOrdered(status, zoneTable, TicketTable.SortOrder.ACTIVATION_TIME_DESCENDING, database);
    }

	public void deletePattern(long order) {
		 patternTable.deletePattern(order, database);
	}

    /**
     * Deletes by ticket key rather than row id; unlike deleteTicket, this method makes no
     * zoneTable call.
     */
    public void deleteTicketByKey(String bimTicketKey) {
        ticketTable.deleteTicketByTicketId(bimTicketKey, database);
        notifyTicketsChanged();
    }

	/**
	 * Each String[] is one fetched-ticket report and is passed unchanged to the distributed report
	 * table.
	 */
	public void insertFetchedTicketReports(List<String[]> tickets) {
		distributedFetchReportTable.addReports(tickets, database);
	}

	public void clearPatterns() {
		patternTable.removeAllPatterns(database);
	}

	public void deleteCard(String panHash) {
		cardTable.deleteCard(panHash, database);
	}
	public void deleteFetchedTicketReports(List<String> ticketIds) {
		distributedFetchReportTable.removeReports(ticketIds, database);
	}

	public long insertTransactionId(String transactionId) {
		return fetchReportTable.addReport(transactionId, database);
	}

	public List<TicketSection> getPatterns() {
		return patternTable.getAllPatterns(database);
	}

	public ArrayList<ServiceMessage> getCards() {
		return cardTable.getAllCards(database);
	}

	public void deleteTransactionId(String transactionId) {
		fetchReportTable.removeReport(transactionId, database);
	}

	/**
	 * Returns the row the card table reports as selected, as a ServiceMessage.
	 */
	public ServiceMessage getCounter() {
		return cardTable.getSelectedCard(database);
	}

	public void clearCards() {
		cardTable.deleteAllCards(database);
	}

	public ArrayList<Purchase> getStatusReports() {
		return statusReportTable.getAllReports(database);
	}

	public void clearStatusReports() {
		statusReportTable.removeAllReports(database);
	}

	public ArrayList<String> getTransactionIds() {
		return fetchReportTable.getAllReports(database);
	}

	public List<String[]> getFetchedTicketReports() {
		return distributedFetchReportTable.getFetchedTickets(database);
	}

	/**
	 * Goes straight to the shared handle. Each beginTransaction needs a matching endTransaction,
	 * and the changes commit only if setTransactionSuccessful was called in between.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}
}
