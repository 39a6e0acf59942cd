// Stand-in for SQLCipher's DatabaseUtils (net.sqlcipher): SQLCipher is served, but its native
// libraries are Android-only and don't load under Robolectric. InsertHelper collects the bound
// values and inserts them through the stand-in SQLiteDatabase, which hands on to
// android.database.sqlite. The passphrase is NOT applied: the database file is not encrypted.
package net.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static class InsertHelper {

        private final SQLiteDatabase db;
        private final String tableName;
        private ArrayList<String> columns;
        private final ContentValues values = new ContentValues();

        public InsertHelper(SQLiteDatabase db, String tableName) {
            this.db = db;
            this.tableName = tableName;
        }

        /**
         * Returns the 1-based index of the column, to pass to bind.
         */
        public int getColumnIndex(String key) {
            if (columns == null) {
                columns = new ArrayList<String>();
                Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
                try {
                    while (cursor.moveToNext()) {
                        columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    }
                } finally {
                    cursor.close();
                }
            }
            int index = columns.indexOf(key);
            if (index < 0) {
                throw new IllegalArgumentException("column '" + key + "' is invalid");
            }
            return index + 1;
        }

        public void prepareForInsert() {
            values.clear();
        }

        public void bind(int index, int value) {
            values.put(columns.get(index - 1), value);
        }

        public void bind(int index, long value) {
            values.put(columns.get(index - 1), value);
        }

        /**
         * Returns the row id of the new row, or -1 when the insert fails.
         */
        public long execute() {
            return db.insert(tableName, null, values);
        }

        public void close() {
            columns = null;
            values.clear();
        }
    }
}
