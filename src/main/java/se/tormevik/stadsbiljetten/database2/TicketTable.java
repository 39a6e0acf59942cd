/*
 * Stores tickets in the ticket_table of a SQLCipher database and rebuilds Ticket objects from its
 * rows. insertTicket flattens a Ticket into columns, the update and delete methods change rows by
 * _id or ticket_id, and every query method walks a cursor through readTicket, which also pulls the
 * ticket's zones from the ZoneTable passed in, keyed by the ticket's _id. Most columns hold fields
 * unrelated to their names, so insertTicket and readTicket must keep the same column-to-field
 * mapping. Status is stored as the TicketStatus ordinal, so reordering that enum changes what
 * existing rows mean.
 */
package se.tormevik.stadsbiljetten.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.Ticket.TicketBuilder;
import se.tormevik.stadsbiljetten.model.Ticket.TicketStatus;

public class TicketTable extends DatabaseTable {

    /**
     * Orderings for ticket queries; each constant yields a complete ORDER BY clause that is
     * appended after the table name or WHERE part of a raw query.
     */
    public enum SortOrder {
        DB_ROW_ASCENDING,
        DB_ROW_DESCENDING,
        ACTIVATION_TIME_DESCENDING;

        /**
         * The result always starts with "ORDER BY ", so callers only add a separating space before
         * it.
         */
        public String getOrderString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ORDER BY ");
            switch (this) {
                case DB_ROW_ASCENDING:
                    sb.append("_id ASC");
                    break;
                case DB_ROW_DESCENDING:
                    sb.append("_id DESC");
                    break;
                case ACTIVATION_TIME_DESCENDING:
                    sb.append("activation_time_stamp DESC");
                    break;
                default:
                    sb.append("_id ASC");
                    break;
            }
            return sb.toString();
        }
    }


    /**
     * Read once when the class loads; it gates all debug logging in this class.
     */
    private static final boolean logEnabled = AppConfig.logEnabled;

    /**
     * Drops the table with all its rows; rows in ticket_zon_table are not touched.
     */
    public static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS ticket_table");
    }

    /**
     * Newest inserted rows come first, since _id is autoincremented.
     */
    private Cursor queryAllTickets(SQLiteDatabase database) {
        return database.rawQuery("SELECT * FROM ticket_table " + SortOrder.DB_ROW_DESCENDING.getOrderString(), null);
    }

    /**
     * Builds one Ticket from the cursor's current row; the caller positions and closes the cursor.
     * Columns carry other fields than their names say, e.g. from_name holds the ticket name and
     * ticket_is_ferry the verified flag.
     */
    private Ticket readTicket(Cursor ticketCursor, ZoneTable zoneTable, SQLiteDatabase database) {
        TicketBuilder ticketBuilder = new TicketBuilder();
        int id = ticketCursor.getInt(ticketCursor.getColumnIndex("_id"));
        ticketBuilder.withTicketId(id)
                .withTicketName(ticketCursor.getString(ticketCursor.getColumnIndex("from_name")))
                .withDisplayName(ticketCursor.getString(ticketCursor.getColumnIndex("to_name")))
                .withSummary(ticketCursor.getString(ticketCursor.getColumnIndex("ticket_id")))
                .withTicketCode(ticketCursor.getString(ticketCursor.getColumnIndex("ticket_guid_id")))
                .withPurchaseTime(ticketCursor.getLong(ticketCursor.getColumnIndex("creation_time_stamp")))
				.withBarcode(ticketCursor.getString(ticketCursor.getColumnIndex("ticket_from_big_zone")))
				.withActivationCode(ticketCursor.getString(ticketCursor.getColumnIndex("ticket_to_big_zone")))
				.withVerified(ticketCursor.getInt(ticketCursor.getColumnIndex("ticket_is_ferry")) > 0);

        long ticketStartTime = ticketCursor.getLong(ticketCursor.getColumnIndex("activation_time_stamp"));
        long ticketEndTime = ticketCursor.getLong(ticketCursor.getColumnIndex("activation_end_time_stamp"));

        // Stored as "lang#value#lang#value..."; a single part is a plain Swedish name
        String typesList = ticketCursor.getString(ticketCursor.getColumnIndex("ticket_type"));
        Map<String, String> types = new HashMap<>();
        // For example, "sv#Vuxen#en#Adult" splits into four parts and yields {sv=Vuxen, en=Adult},
        // while a plain "Vuxen" splits into one part and is stored under "sv".
        String[] parts = typesList.split("#");
        if(parts.length==1){
            types.put("sv",typesList);
        } else {
            // Steps two parts at a time, taking each even index as a language key and the
            // following part as its value.
            for (int i = 0; i < parts.length; i++, i++) {
                String lang = parts[i];
                String value = parts[i + 1];
                types.put(lang, value);
            }
        }

        // The column holds milliseconds, and dividing by 60000 turns them back into minutes, so a
        // stored 1800000 becomes 30.
        ticketBuilder.withValidityMinutes(ticketCursor.getLong(ticketCursor.getColumnIndex("activation_valid_time_stamp")) / (60 * 1000))
                .withExpiryMinute(ticketCursor.getInt(ticketCursor.getColumnIndex("explicit_valid_time_end")))
                .withTicketGroup(ticketCursor.getString(ticketCursor.getColumnIndex("ticket_price")))

                .withLocalizedNames(types)
                .withPassengerCategory(ticketCursor.getInt(ticketCursor.getColumnIndex("ticket_type_icon_id")));

        // A TicketStatus ordinal, as written by insertTicket, updateStatus and updateActivation.
        int statusInt = ticketCursor.getInt(ticketCursor.getColumnIndex("ticket_status"));
        ticketBuilder.withStatus(statusInt);

        // A ticket gets a start-to-end validity only when an end stamp was stored and it is not
        // inactive; otherwise only its activation time is set. insertTicket and updateActivation
        // both write 0 as the end stamp, so rows they last wrote take the else branch.
        if (ticketEndTime > 0 && statusInt != TicketStatus.INACTIVE.ordinal()) {
            ticketBuilder.withValidity(ticketStartTime, ticketEndTime);
        } else {
            ticketBuilder.withActivationTime(ticketStartTime);
        }

        // Zones are linked by this row's _id, which matches the ticket_zone_id that ZoneTable
        // stores; an empty list adds no zones.
        List<String> zones = zoneTable.getZones(id, database);
        for (String zone : zones) {
            ticketBuilder.withZone(zone);
        }

        return ticketBuilder.build();
    }

    /**
     * Returns 0 when ticket is null, otherwise whatever database.insert returns for the new row.
     * Zones are not written here.
     */
    public long insertTicket(Ticket ticket, SQLiteDatabase database) {
        long rowId = 0;
        if (ticket != null) {
            ContentValues ticketContentValues = new ContentValues();
            ticketContentValues.put("from_name", ticket.getTicketName());
            ticketContentValues.put("to_name", ticket.getDisplayName());
            ticketContentValues.put("ticket_id", ticket.getSummary());
            ticketContentValues.put("ticket_guid_id", ticket.getTicketCode());
            ticketContentValues.put("creation_time_stamp", ticket.getPurchaseTime());
            ticketContentValues.put("activation_time_stamp", ticket.getActivationTime());
            // A new row never has an end stamp, so readTicket restores it with its activation time
            // only.
            ticketContentValues.put("activation_end_time_stamp", 0);
            // Minutes are stored as milliseconds, e.g. 30 becomes 1800000; the long literal keeps
            // the product in long arithmetic.
            ticketContentValues.put("activation_valid_time_stamp", ticket.getValidityMinutes() * (60 * 1000L));
            ticketContentValues.put("explicit_valid_time_end", ticket.getExpiryMinute());
            ticketContentValues.put("ticket_price", ticket.getTicketGroup());
            Map<String,String> types = ticket.getLocalizedNames();
            Set<String> keys =types.keySet();
            StringBuilder sb = new StringBuilder();
            // Each entry is appended as "#lang#value", and the leading '#' is cut off below,
            // giving the format readTicket splits; entry order follows the map's key iteration.
            for(String lang:keys){
                sb.append("#"+lang+"#"+types.get(lang));
            }
            ticketContentValues.put("ticket_type", sb.toString().substring(1));
            ticketContentValues.put("ticket_type_icon_id", ticket.getPassengerCategory());
            // Stored as the enum ordinal, which readTicket hands back to the builder as an int.
            ticketContentValues.put("ticket_status", ticket.getStatus().ordinal());
            ticketContentValues.put("ticket_from_big_zone", ticket.getBarcode());
            ticketContentValues.put("ticket_to_big_zone", ticket.getActivationCode());
            ticketContentValues.put("ticket_is_ferry", ticket.isVerified() ? 1 : 0);

            // Insert
            rowId = database.insert("ticket_table", null, ticketContentValues);
        }

        return rowId;

    }

    /**
     * Full current schema for fresh installs; it must contain every column that onUpgrade adds to
     * older databases.
     */
    @Override
    public String createTableSql() {
        return "CREATE TABLE ticket_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, from_name TEXT, to_name TEXT, ticket_id TEXT, ticket_guid_id TEXT, creation_time_stamp INTEGER, activation_time_stamp INTEGER, activation_end_time_stamp INTEGER, activation_valid_time_stamp INTEGER, explicit_valid_time_end INTEGER, ticket_price TEXT,ticket_type TEXT, ticket_type_icon_id INTEGER, ticket_status INTEGER, ticket_from_big_zone TEXT, ticket_to_big_zone TEXT, ticket_is_ferry INTEGER);";
    }

    /**
     * Returns every ticket newest first, or an empty list when the table has no rows; the cursor
     * is closed after reading.
     */
    public ArrayList<Ticket> getAllTickets(ZoneTable zoneTable, SQLiteDatabase database) {
        Cursor cursor = queryAllTickets(database);
        ArrayList<Ticket> tickets = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    tickets.add(readTicket(cursor, zoneTable, database));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return tickets;
    }

    /**
     * Same as the ordered variant, with the newest inserted rows first.
     */
    public ArrayList<Ticket> getTicketsByStatus(TicketStatus status, ZoneTable zoneTable, SQLiteDatabase database) {
        return getTicketsByStatusOrdered(status, zoneTable, SortOrder.DB_ROW_DESCENDING, database);
    }

    /**
     * The status is put into the SQL as its ordinal. Returns an empty list when no row matches.
     */
    public ArrayList<Ticket> getTicketsByStatusOrdered(TicketStatus status, ZoneTable zoneTable, SortOrder order, SQLiteDatabase database) {
        ArrayList<Ticket> tickets = null;
        if ("ticket_table" != null) {
            Cursor cursor = database.rawQuery("SELECT * FROM ticket_table WHERE ticket_status=" + status.ordinal() + " " + order.getOrderString(), null);
            tickets = new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        tickets.add(readTicket(cursor, zoneTable, database));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return tickets;
    }

    /**
     * When several rows share the code, the one with the highest _id, the most recently inserted,
     * is returned; null when none match.
     */
    public Ticket getTicketByGuid(String guid, ZoneTable zoneTable, SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM ticket_table WHERE ticket_guid_id=? ORDER BY _id DESC", new String[]{guid});
        Ticket ticket = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ticket = readTicket(cursor, zoneTable, database);
            }
            cursor.close();
        }
        if (logEnabled && ticket == null) {
            Log.d("TicketTable", "Ticket with guid " + guid + " not found in db");
        }

        return ticket;
    }

    /**
     * Each block runs for every version at or below its bound, so steps add up: a database at
     * version 1 receives all six new columns in order, one at version 5 only the last three.
     * Existing rows get -1 for explicit_valid_time_end and 0 for ticket_is_ferry, so they read
     * back as not verified.
     */
    @Override
    public void onUpgrade(int oldVersion, SQLiteDatabase database) {

        if (oldVersion <= 1) {
            database.execSQL("ALTER TABLE ticket_table ADD COLUMN creation_time_stamp;");
        }
        if (oldVersion <= 3) {
            database.execSQL("ALTER TABLE ticket_table ADD COLUMN ticket_type_icon_id;");
        }
        if (oldVersion <= 4) {
            database.execSQL("ALTER TABLE ticket_table ADD COLUMN explicit_valid_time_end INTEGER NOT NULL DEFAULT -1;");
        }
        if (oldVersion <= 6) {
            database.execSQL("ALTER TABLE ticket_table ADD COLUMN ticket_from_big_zone;");
            database.execSQL("ALTER TABLE ticket_table ADD COLUMN ticket_to_big_zone;");
            database.execSQL("ALTER TABLE ticket_table ADD COLUMN ticket_is_ferry INTEGER NOT NULL DEFAULT 0;");
        }
    }


    /**
     * Removes the row with this _id; its zone rows remain until ZoneTable.deleteZones is called
     * with the same id.
     */
    public void deleteTicket(long ticketDbId, SQLiteDatabase database) {
        if (logEnabled) {
            Log.d("TicketTable", "deleteTicket with row id: " + ticketDbId);
        }

        // Delete rows
        int deletedRows = database.delete("ticket_table", "_id=?", new String[]{String.valueOf(ticketDbId)});

        if (logEnabled) {
            Log.d("TicketTable", deletedRows + " rows deleted.");
        }
    }

    /**
     * Sets status and start time in one update and resets the end stamp to 0, so readTicket then
     * treats the ticket as activated at validityStart with no stored end.
     */
    public void updateActivation(long ticketDbId, TicketStatus status, long validityStart, SQLiteDatabase database) {
        StringBuilder where = new StringBuilder();
        where.append("_id");
        where.append("=");
        where.append(ticketDbId);

        ContentValues contentValues = new ContentValues();
        contentValues.put("ticket_status", status.ordinal());
        contentValues.put("activation_time_stamp", validityStart);
        contentValues.put("activation_end_time_stamp", 0);
        database.update("ticket_table", contentValues, where.toString(), null);
    }

    /**
     * Changes only the status; the stored times stay as they are.
     */
    public void updateStatus(long ticketDbId, TicketStatus status, SQLiteDatabase database) {
        StringBuilder where = new StringBuilder();
        where.append("_id");
        where.append("=");
        where.append(ticketDbId);

        ContentValues contentValues = new ContentValues();
        contentValues.put("ticket_status", status.ordinal());
        database.update("ticket_table", contentValues, where.toString(), null);
    }

    /**
     * Matches the ticket_id column, which insertTicket fills from getSummary(), and removes every
     * row with that value; zone rows are left in place.
     */
    public void deleteTicketByTicketId(String ticketId, SQLiteDatabase database) {
        if (logEnabled) {
            Log.d("TicketTable", "deleteTicket with ticket id: " + ticketId);
        }

        // Delete rows
        int deleterRows = database.delete("ticket_table", "ticket_id=?", new String[]{ticketId});

        if (logEnabled) {
            Log.d("TicketTable", deleterRows + " rows deleted.");
        }
    }
}
