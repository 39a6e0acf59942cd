/*
 * Keeps the zone names of each ticket in ticket_zon_table, one row per zone, linked to a ticket
 * through ticket_zone_id, which holds the ticket's _id in ticket_table. Zones are inserted as a
 * list, read back in insertion order by TicketTable.readTicket, and deleted together by ticket row
 * id.
 */
package se.tormevik.stadsbiljetten.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.tormevik.stadsbiljetten.config.AppConfig;

public class ZoneTable extends DatabaseTable {
    private static final boolean logEnabled = AppConfig.logEnabled;

    @Override
    public String createTableSql() {
        return "CREATE TABLE ticket_zon_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_zone_id INTEGER, ticket_zone TEXT);";
    }

    @Override
    public void createTable(SQLiteDatabase database) {

        // Same statement as createTableSql; the two must be kept identical.
        String createTicketZoneTable = "CREATE TABLE ticket_zon_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_zone_id INTEGER, ticket_zone TEXT);";

        database.execSQL(createTicketZoneTable);
    }

    /**
     * Upgrades leave this table unchanged.
     */
    @Override
    public void onUpgrade(int oldVersion, SQLiteDatabase database) {

    }

    /**
     * One ContentValues is reused; both keys are overwritten before each insert, so every row gets
     * the current zone and ticket id. An empty list inserts nothing.
     */
    public void insertZones(long ticketId, ArrayList<String> zones, SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();
        for (String zone : zones) {
            contentValues.put("ticket_zone_id", ticketId);
            contentValues.put("ticket_zone", zone);
            database.insert("ticket_zon_table", null, contentValues);
        }
    }

    public void deleteZones(long ticketDbId, SQLiteDatabase database) {
        if (logEnabled) {
            Log.d("ZoneTable", "deleteTicketZones with ticket row id: " + ticketDbId);
        }

        int nbrOfElementsRemoved = database.delete("ticket_zon_table", "ticket_zone_id=?", new String[]{String.valueOf(ticketDbId)});

        if (logEnabled) {
            Log.d("ZoneTable", "nbrOfElementsRemoved: " + nbrOfElementsRemoved);
        }
    }

    /**
     * Ordering by _id returns zones in the order insertZones wrote them; the result is an empty
     * list, never null, when no rows match.
     */
    public List<String> getZones(int ticketId, SQLiteDatabase database) {
        List<String> zones = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM ticket_zon_table WHERE ticket_zone_id=" + ticketId + " ORDER BY _id ASC", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Get zones
                    zones.add(cursor.getString(cursor.getColumnIndex("ticket_zone")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (logEnabled && zones.size() == 0) {
            Log.d("ZoneTable", "No zones found for ticket with _id: " + ticketId);
        }
        return zones;
    }
}
