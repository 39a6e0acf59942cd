/*
 * Stores ticket display patterns in template_table, each TicketSection as two colors, a rotation
 * direction and a start/end time. addPatterns binds each section into a reusable InsertHelper, and
 * getAllPatterns rebuilds sections in insertion order (_id ascending), using each row's _id as the
 * section's order. Patterns can be removed one by row id or all at once.
 */
package se.tormevik.stadsbiljetten.database2;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.model.TicketSection;
import se.tormevik.stadsbiljetten.model.TimeInterval;

public class TicketPatternTable extends DatabaseTable
{
	private static final boolean debug = AppConfig.logEnabled;

	@Override
	public String createTableSql()
	{
		String createQuery = "CREATE TABLE IF NOT EXISTS template_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"color1 INTEGER,color2 INTEGER, start_time INTEGER, end_time INTEGER,animation_direction INTEGER);";
		return createQuery;
	}

	@Override
	public void onUpgrade(int oldVersion, SQLiteDatabase db)
	{
	}

	public void deletePattern(long rowIndex,SQLiteDatabase db)
	{
		if(debug)
		{
			Log.d("TicketPatternTable","deletePattern with row id: "+rowIndex);
		}

		String whereClause = "_id=?";
		String[] whereArgs = {String.valueOf(rowIndex)};
		int count = db.delete("template_table", whereClause, whereArgs);

		if(debug)Log.d("TicketPatternTable","deletePattern: "+count+" patterns removed");
	}

	public void addPatterns(List<TicketSection> ticketSections,SQLiteDatabase db)
	{
		if(ticketSections == null || ticketSections.size() ==0) {
			if(debug)Log.d("TicketPatternTable","Empty list of ticket patterns in addPatterns call.");
			return;
		}

		if(debug)Log.d("TicketPatternTable","adding "+ticketSections.size()+" patterns");

		// One prepared insert reused for every section; the finally block closes it even when a
		// bind throws.
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "template_table");
		try
		{
			for(TicketSection ticketSection:ticketSections) {
				// Starts a fresh row so values bound for the previous section are not carried into
				// this one.
				ih.prepareForInsert();

				// colors are stored in the columns color1, color2, ...
				ArrayList<Integer> colors = ticketSection.getColors();
				// Colors map by position: index 0 to color1, index 1 to color2. The table defines
				// only these two color columns.
				for (int i = 0; i < colors.size(); i++) {
					ih.bind(ih.getColumnIndex("color" + (i + 1)), colors.get(i).intValue());
				}



				//rotation
				int rotationIndex = ih.getColumnIndex("animation_direction");
				// Rotation is stored as its enum ordinal and getAllPatterns passes the int back to
				// setRotation, so reordering that enum's constants changes what stored rows mean.
				ih.bind(rotationIndex, ticketSection.getRotation().ordinal());

				//period
				TimeInterval timeInterval = ticketSection.getPeriod();

				int startIndex = ih.getColumnIndex("start_time");
				// Start and end go into INTEGER columns and are read back with getLong.
				ih.bind(startIndex, timeInterval.getStart());

				int endIndex = ih.getColumnIndex("end_time");
				ih.bind(endIndex, timeInterval.getEnd());

				// No transaction is opened here, so each section is written on its own; an
				// exception stops the remaining sections but keeps those already inserted, and is
				// printed only when debug is on.
				ih.execute();
			}
		}
		catch (Exception ex)
		{
			if(debug)ex.printStackTrace();
		}
		finally {
			if(ih != null)
			{
				ih.close();
			}
		}
	}

	public void removeAllPatterns(SQLiteDatabase db)
	{
		if(debug)
		{
			Log.d("TicketPatternTable","removeAllPatterns");
		}

		// "1" is true for every row, so all patterns are deleted and the count covers them all.
		String whereClause = "1";
		String[] whereArgs = null;
		int count = db.delete("template_table", whereClause, whereArgs);

		if(debug)Log.d("TicketPatternTable","removeAllPatterns: "+count+" patterns removed");
	}

	public List<TicketSection> getAllPatterns(SQLiteDatabase db)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM template_table ORDER BY _id ASC",null);
		ArrayList<TicketSection> ticketSections = new ArrayList<>();
		if(cursor != null) 
		{
			if (cursor.moveToFirst())
			{
				do
				{
					TicketSection newSection = new TicketSection();
					ArrayList<Integer> colors = new ArrayList<>();
					colors.add(cursor.getInt(cursor.getColumnIndex("color1")));
					colors.add(cursor.getInt(cursor.getColumnIndex("color2")));
					// The row id becomes the section's order, so orders follow row ids rather than
					// list positions; after removeAllPatterns and a new batch, AUTOINCREMENT
					// continues and the first section might get order 7 instead of 1.
					int orderId = cursor.getInt(cursor.getColumnIndex("_id"));
					newSection.setOrder(orderId);
					newSection.setColors(colors);
					int rotationValue = cursor.getInt(cursor.getColumnIndex("animation_direction"));
					newSection.setRotation(rotationValue);
					long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
					long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
					newSection.setPeriod(new TimeInterval(startTime, endTime));
					ticketSections.add(newSection);

				} while (cursor.moveToNext());
			}

			cursor.close();
		}
		return ticketSections;
		
	}

}
