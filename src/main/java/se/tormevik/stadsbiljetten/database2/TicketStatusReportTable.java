/*
 * Queues ticket status reports by storing Purchase objects field by field: title as ticket_id,
 * subtitle as ticket_guid_id, quantity as the report type and purchase time as the report time.
 * getAllReports rebuilds Purchase objects with the same mapping, newest first, and
 * removeAllReports empties the queue.
 */
package se.tormevik.stadsbiljetten.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.TimeFormat;
import se.tormevik.stadsbiljetten.model.Purchase;

public class TicketStatusReportTable extends DatabaseTable
{
	private static final boolean debug = AppConfig.logEnabled;

	public long addReport(Purchase report, SQLiteDatabase db)
	{
		// Returns 0 for a null report; otherwise it returns the insert result, a row id or -1 on
		// failure.
		long rowIndex = 0;
		if (report != null)
		{
			if (debug)
			{
				// These locals feed only the debug log line and do not affect what is stored.
				final int status = report.getQuantity();
				final String ticketId = report.getTitle();
				final String ticketUUID = report.getSubtitle();
				final long time_local = report.getPurchaseTime();

				Log.d("TicketStatusReportTable", "Adding report - status: " + status + " ticketId: " + ticketId + " ticketUUID: " + ticketUUID + " server local time: " + TimeFormat.formatUtcWithMillis(time_local));
			}
			ContentValues cv = new ContentValues();

			cv.put("ticket_id", report.getTitle());
			cv.put("ticket_guid_id", report.getSubtitle());
			// The quantity field carries the status code, boxed for ContentValues.
			cv.put("status_repport_type", Integer.valueOf(report.getQuantity()));
			cv.put("status_repport_time", Long.valueOf(report.getPurchaseTime()));
			rowIndex = db.insert("status_repport_table", null, cv);
		}
		else
		{
			if (debug)Log.d("TicketStatusReportTable","addReport, null report as parameter."); 
		}

		return rowIndex;
	}
	@Override
	public String createTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS status_repport_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"ticket_id TEXT,"+
				"ticket_guid_id TEXT,"+
				"status_repport_type INTEGER,"+
				"status_repport_time INTEGER);";
	}

	public ArrayList<Purchase> getAllReports(SQLiteDatabase db)
	{
		// Newest first, because _id is AUTOINCREMENT and sorted descending.
		Cursor cursor = db.rawQuery("SELECT * FROM status_repport_table ORDER BY _id DESC",null);

		ArrayList<Purchase> reports = new ArrayList<>();
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Purchase report = new Purchase();
					report.setTitle(cursor.getString(cursor.getColumnIndex("ticket_id")));
					report.setSubtitle(cursor.getString(cursor.getColumnIndex("ticket_guid_id")));
					// Mirrors the mapping in addReport, so a stored report reads back with every
					// field in its original place.
					report.setQuantity(cursor.getInt(cursor.getColumnIndex("status_repport_type")));
					report.setPurchaseTime(cursor.getLong(cursor.getColumnIndex("status_repport_time")));

					reports.add(report);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return reports;
	}

	@Override
	public void onUpgrade(int oldVersion, SQLiteDatabase db)
	{
	}

	public void removeAllReports(SQLiteDatabase db)
	{
		// "1" is true for every row, so all reports are deleted and their count is logged.
		String whereClause = "1";
		String[] whereArgs = null;
		int count = db.delete("status_repport_table", whereClause, whereArgs);

		if(debug)Log.d("TicketStatusReportTable","Removed "+count+" reports");
	}
}
