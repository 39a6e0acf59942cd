/*
 * Base for table helpers: subclasses supply CREATE SQL that createTable runs, plus per-version
 * upgrade steps.
 */
package se.tormevik.stadsbiljetten.database2;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class DatabaseTable
{
	protected abstract String createTableSql();

	public void createTable(SQLiteDatabase db)
	{
		db.execSQL(createTableSql());
	}

	abstract public void onUpgrade(int oldVersion, SQLiteDatabase db);
}
