/*
 * Stores saved payment-card rows (hash, masked number, type, validity date, hash creation date,
 * selection flag and name) in card_info_table. Each read maps a row onto a ServiceMessage by
 * reusing that object's general-purpose fields. Every method takes an open database from the
 * caller, and the class keeps no state besides the debug flag. Reads walk rows newest first, in
 * descending _id order.
 */
package se.tormevik.stadsbiljetten.database2;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.model.ServiceMessage;

public class CardInfoTable extends DatabaseTable
{
	private static final boolean debug = AppConfig.logEnabled;

	@Override
	public String createTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS card_info_table (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"pan_hash TEXT," +
				"masked_credit_card_nr TEXT," +
				"credit_card_type TEXT," +
				"credit_card_valid_date TEXT," +
				"pan_hash_created_date TEXT," +
				"credit_card_selected INTEGER, " +
				"credit_card_name TEXT);";
	}

	public ArrayList<ServiceMessage> getAllCards(SQLiteDatabase db)
	{
		// _id is AUTOINCREMENT, so sorting it descending lists the most recently inserted card
		// first.
		Cursor cursor = db.rawQuery("SELECT * FROM card_info_table ORDER BY _id DESC",null);

		ArrayList<ServiceMessage> messages = new ArrayList<>();
		if(cursor != null)
		{
			if (cursor.moveToFirst()) {
				do{
					ServiceMessage msg = new ServiceMessage();
					// Mapping used by both readers: pan_hash to body text, masked number to
					// footer, card type to link, valid date to button label, hash creation date to
					// extra and card name to title.
					msg.setBodyText(cursor.getString(cursor.getColumnIndex("pan_hash")));
					msg.setFooter(cursor.getString(cursor.getColumnIndex("masked_credit_card_nr")));
					msg.setLink(cursor.getString(cursor.getColumnIndex("credit_card_type")));
					msg.setButtonLabel(cursor.getString(cursor.getColumnIndex("credit_card_valid_date")));
					msg.setExtra(cursor.getString(cursor.getColumnIndex("pan_hash_created_date")));

					// The selection flag is an INTEGER column, and any value above zero reads as
					// selected; it travels in the dismissible field.
					msg.setDismissible(cursor.getInt(cursor.getColumnIndex("credit_card_selected")) > 0 ? true:false);

					msg.setTitle(cursor.getString(cursor.getColumnIndex("credit_card_name")));
					messages.add(msg);

				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return messages;
	}

	@Override
	public void onUpgrade(int oldVersion, SQLiteDatabase db)
	{
	}

	public void deleteCard(String hash,SQLiteDatabase db)
	{
		String whereClause = "pan_hash=?";
		String[] whereArgs = {hash};
		// Every row with this hash is removed, so duplicates go together; an unknown hash removes
		// 0 rows.
		int removedCount = db.delete("card_info_table", whereClause, whereArgs);
		if(debug)Log.d("CardInfoTable","Nr of credit cards removed: "+removedCount);
	}

	/**
	 * Scans all rows newest first and replaces msg at each selected row, so if several are flagged
	 * the last one visited (lowest _id, the oldest) wins. Returns null for an empty table or when
	 * no row is flagged.
	 */
	public ServiceMessage getSelectedCard(SQLiteDatabase db)
	{
		ServiceMessage msg = null;
		Cursor cursor = db.rawQuery("SELECT * FROM card_info_table ORDER BY _id DESC",null);
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int isChecked = cursor.getInt(cursor.getColumnIndex("credit_card_selected"));
					boolean selected = isChecked > 0 ? true : false;
					if(selected)
					{
						msg = new ServiceMessage();
						msg.setBodyText(cursor.getString(cursor.getColumnIndex("pan_hash")));
						msg.setFooter(cursor.getString(cursor.getColumnIndex("masked_credit_card_nr")));
						msg.setLink(cursor.getString(cursor.getColumnIndex("credit_card_type")));
						msg.setButtonLabel(cursor.getString(cursor.getColumnIndex("credit_card_valid_date")));
						msg.setExtra(cursor.getString(cursor.getColumnIndex("pan_hash_created_date")));
						msg.setDismissible(selected);
						msg.setTitle(cursor.getString(cursor.getColumnIndex("credit_card_name")));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return msg;
	}

	public void deleteAllCards(SQLiteDatabase db)
	{
		// "1" is true for every row, so all cards are deleted and their count is returned for the
		// log.
		String whereClause = "1";
		String[] whereArgs = null;
		int removedCount = db.delete("card_info_table", whereClause, whereArgs);
		if(debug)Log.d("CardInfoTable","Nr of credit cards removed: "+removedCount);
	}

}
