/*
 * Keeps transaction IDs of ticket fetches that still need reporting, one per row. addReport
 * inserts one ID, getAllReports lists them newest first, and removeReport deletes every row
 * holding a given ID.
 */
package se.tormevik.stadsbiljetten.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.tormevik.stadsbiljetten.config.AppConfig;

public class TicketFetchReportTable extends DatabaseTable
{
	private static final boolean debug = AppConfig.logEnabled;

	/**
	 * @return Added row index
	 */
	public long addReport(String transactionId,SQLiteDatabase db)
	{
		// Stays 0 when transactionId is null and nothing is inserted; otherwise it holds the
		// insert result, a row id of at least 1 or -1 on failure. So 0 marks a skipped call.
		long rowIndex=0;

        if (debug) {
            Log.d("TicketFetchReportTable", "addReport: " + transactionId);
        }
        if(transactionId != null) {
            ContentValues cv = new ContentValues();
            cv.put("TRANSACTION_ID", transactionId);
            rowIndex = db.insert("fetched_tickets_repport_table", null, cv);
        }
        else
		{
			if (debug) {
				Log.d("TicketFetchReportTable", "attempting to add tickets fetched report with no transaction id");
			}
		}

		return rowIndex;
	}
	@Override
	public String createTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS fetched_tickets_repport_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"TRANSACTION_ID TEXT);";
	}

	public ArrayList<String> getAllReports(SQLiteDatabase db)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM fetched_tickets_repport_table ORDER BY _id DESC",null);
		ArrayList<String> transactionIds = new ArrayList<>();
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String transId = cursor.getString(cursor.getColumnIndex("TRANSACTION_ID"));
					transactionIds.add(transId);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return transactionIds;
	}

	@Override
	public void onUpgrade(int oldVersion, SQLiteDatabase db)
	{
	}

	public void removeReport(String transactionId,SQLiteDatabase db)
	{
		String whereClause = "TRANSACTION_ID=?";
		// String.valueOf turns a null id into the text "null", so a null argument matches only
		// rows literally holding that text.
		String[] whereArgs = {String.valueOf(transactionId)};
		// Every row with this ID is removed, including duplicates left by repeated addReport
		// calls.
		int count = db.delete("fetched_tickets_repport_table", whereClause, whereArgs);

		if(debug)Log.d("TicketFetchReportTable","Removed "+count+" ticket fetch reports");
	}
}
