/*
 * Keeps a queue of distributed-ticket fetches waiting to be reported, one {ticket_id,
 * ticket_guid_id} pair per row. addReports inserts a batch and removeReports deletes by ticket_id,
 * each inside a single transaction, while getFetchedTickets returns the pairs newest first.
 * onUpgrade creates the table for databases at version 5 or older, using the same statement that
 * createTableSql returns.
 */
package se.tormevik.stadsbiljetten.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.tormevik.stadsbiljetten.config.AppConfig;

public class DistributedTicketFetchReportTable extends DatabaseTable
{
	private static final boolean debug = AppConfig.logEnabled;

	@Override
	public String createTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS fetched_distributed_tickets_to_report_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"ticket_id TEXT, ticket_guid_id TEXT);";
	}

	public List<String[]> getFetchedTickets(SQLiteDatabase db)
	{
		List<String[]> tickets = new ArrayList<>();
		// Newest first, because _id is AUTOINCREMENT and sorted descending.
		Cursor cursor = db.rawQuery("SELECT * FROM fetched_distributed_tickets_to_report_table ORDER BY _id DESC",null);
		if(cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						// Same element order that addReports reads, so the returned list can be
						// fed back unchanged.
						String[] ids = { cursor.getString(cursor.getColumnIndex("ticket_id")), cursor.getString(cursor.getColumnIndex("ticket_guid_id"))};
						tickets.add(ids);
					} while (cursor.moveToNext());
				}

			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return tickets;
	}

	@Override
	public void onUpgrade(int oldVersion, SQLiteDatabase db)
	{
		if(oldVersion <= 5) // databases from version 5 or older lack this table
		{
			String qry = "CREATE TABLE IF NOT EXISTS fetched_distributed_tickets_to_report_table (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"ticket_id TEXT, ticket_guid_id TEXT);";
			db.execSQL(qry);
		}
	}

	/**
	 * Each entry is {ticket_id, ticket_guid_id}. Null or empty input returns before any
	 * transaction is opened.
	 */
	public void addReports(List<String[]> ticketUUIDs, SQLiteDatabase db)
	{
		if(ticketUUIDs == null || ticketUUIDs.size() == 0) {
			if(debug)Log.d("DistributedTicketFetchReportTable","addReports called with empty list");
			return;
		}

		// index counts only inserts that returned a row id; a failed insert (-1) is logged and
		// skipped without aborting the batch, so the other rows still commit.
		int index = 0;
		try {
			db.beginTransaction();
			for (String[] ids: ticketUUIDs) {
				// Each entry needs at least two elements; a shorter array throws at ids[1], and
				// the finally block then ends the transaction without marking it successful, which
				// undoes the earlier inserts of this batch.
				String uuid = ids[0];
				ContentValues cv = new ContentValues();
				cv.put("ticket_id", uuid);
				cv.put("ticket_guid_id", ids[1]);
				long id = db.insert("fetched_distributed_tickets_to_report_table", null, cv);
				if (id == -1L) {
                    if (debug) {
                        Log.d("DistributedTicketFetchReportTable", "Unable to insert " + uuid + " in fetchedDistributedTicketsToReportTable");
                    }
				}
				else
				{
					index ++;
                    if (debug) {
                        Log.d("DistributedTicketFetchReportTable", "Added " + uuid + " to fetchedDistributedTicketsToReportTable");
                    }
				}
			}
			// Reached only when the loop finished without an exception; without this call
			// endTransaction rolls everything back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if(debug)	Log.d("DistributedTicketFetchReportTable","Added "+index+" tickets to fetchedDistributedTicketsToReportTable");
		}
	}

	public void removeReports(List<String> ticketUUIDs, SQLiteDatabase db)
	{
		if(ticketUUIDs == null || ticketUUIDs.size() == 0) {
			if(debug)Log.d("DistributedTicketFetchReportTable","removeFetchedDistributedTicketToReport called with empty list");
			return;
		}
		// count sums deletions across all ids, e.g. two ids matching one row each plus one unknown
		// id gives 2. Rows match on ticket_id only, and the guid is ignored.
		int count = 0;
		try {
			db.beginTransaction();
			for (String uuid : ticketUUIDs)
			{
				String whereClause = "ticket_id=?";
				String[] whereArgs = {uuid};
				count += db.delete("fetched_distributed_tickets_to_report_table",whereClause,whereArgs);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
            if (debug) {
                Log.d("DistributedTicketFetchReportTable", count + " fetched distributed ticket reports where removed");
            }
		}
	}

}
