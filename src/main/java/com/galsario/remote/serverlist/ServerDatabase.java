/*
 * Persists per-server settings in a local SQLite database, with every row scoped to the account
 * string given to open. Four tables hold wake-on-LAN MAC entries, chosen resolution, touch mode
 * and manually added address/port pairs. Each save method looks up an existing row and updates it,
 * or inserts a new row if none matches. open must run before any other method, because every query
 * goes through the helper it creates. The nested helper builds the schema and, on upgrade, moves
 * rows out of the older single servers table into the four newer tables.
 */
package com.galsario.remote.serverlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsario.remote.bean.IPPortPairBean;
import com.galsario.remote.bean.WOLDataBean;
import com.galsario.remote.player.SessionEventHandler;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDatabase {
    protected static final String TABLE_SERVERS = "servers";
    protected static final String TABLE_CONTACTS = "contacts";

    protected static final String TABLE_MAC_ADDRESS = "macaddr";
    protected static final String TABLE_RESOLUTION = "resolution";
    protected static final String TABLE_TOUCH_MODE = "touchmode";
    protected static final String TABLE_ADDED_IP = "addedip";

    private static final String DATABASE_NAME = "remote2.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on an existing file; version 6 is the
     * schema that onCreate builds.
     */
    private static final int DB_VERSION = 6;

    private static final Logger logger = LoggerFactory.getLogger("ST-Main");
    /**
     * Static, so the account set by the latest open call applies to every instance and also to
     * onUpgrade, which stamps it into legacy rows; a null account is stored as an empty string.
     */
    private static String account = "";

    protected DatabaseHelper helper;

    /**
     * Always returns true. The database file is not opened here but on the first
     * getReadableDatabase or getWritableDatabase call, and that is also when onCreate or onUpgrade
     * runs.
     */
    public boolean open(Context context, String account) {
        ServerDatabase.account = account == null ? "" : account;

        helper = new DatabaseHelper(context);

        return true;
    }

    /**
     * Any exception from closing is swallowed, including one caused by a helper that was never
     * created because open was not called, so this also always returns true.
     */
    public boolean close() {
        try {
            helper.close();
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Wraps the value in single quotes with inner quotes doubled, so it can be concatenated into a
     * WHERE clause; null passes through as null.
     */
    private static String sqlEscape(String str) {
        return str == null ? null : DatabaseUtils.sqlEscapeString(str);
    }

    /**
     * Builds the hex digits used inside an X'...' blob literal, two uppercase digits per byte. A
     * negative byte prints its unsigned value, so {0x0A, (byte) 0xFF} gives 0AFF. If the loop
     * throws, as it does with a null array, the text NULL is appended instead.
     */
    private String toHex(byte[] mac) {
        StringBuffer hex = new StringBuffer();
        try {
            // loop through the bytes of the byte array MAC
            for (byte b : mac) {
                // format the number as a two-digit hexadecimal string
                // with a leading zero where needed
                hex.append(String.format("%02X", b));
            }
        } catch (Exception e) {
            hex.append("NULL");
        }

        return hex.toString();
    }

    /**
     * Returns every MAC entry for the current account and the given server UUID, lowest _id first,
     * one WOLDataBean per row. It returns null rather than an empty list when nothing matches, so
     * callers must check for null.
     */
    public List<WOLDataBean> getWolData(String uuid) {
        Cursor c = helper.getReadableDatabase().query(TABLE_MAC_ADDRESS, null,
                "STAccount="
                        + sqlEscape(account)
                        + " AND UUID=" + sqlEscape(uuid), null, null,
                null, "_id");
        if (c != null && c.moveToFirst()) {
            List<WOLDataBean> wolDataBeans = new ArrayList<WOLDataBean>();
            do {
                wolDataBeans.add(new WOLDataBean(c));
            } while (c.moveToNext());

            c.close();
            return wolDataBeans;
        } else if (c != null)
            c.close();
        return null;
    }

    /**
     * Upserts keyed on account, UUID and MAC: an existing row only has its Address and Port
     * replaced, otherwise a new row is inserted. Returns true when update changed at least one
     * row, or when insert returned a row id rather than -1.
     */
    public Boolean saveWolData(String uuid, byte[] macAddress, String address, int port) {
        SQLiteDatabase database = helper.getWritableDatabase();
        int _id = -1;

        // The MAC is matched as a blob literal built by toHex, because the column stores raw bytes
        // rather than text.
        Cursor c = database.query(TABLE_MAC_ADDRESS,
                null,
                "STAccount="
                        + sqlEscape(account)
                        + " AND UUID=" + sqlEscape(uuid)
                        + " AND MACAddress=X'" + toHex(macAddress)
                        + "'", null, null, null, "_id");

        if (c != null && c.moveToFirst()) {
            _id = c.getInt(c.getColumnIndex("_id"));
            c.close();

            ContentValues updateValues = new ContentValues();
            updateValues.put("Address", address);
            updateValues.put("Port", port);

            return database.update(TABLE_MAC_ADDRESS, updateValues, "_id=" + _id, null) > 0;
        } else {
            if (c != null)
                c.close();

            ContentValues editValues = new ContentValues();
            editValues.put("STAccount", account);
            editValues.put("UUID", uuid);
            editValues.put("MACAddress", macAddress);
            editValues.put("Address", address);
            editValues.put("Port", port);

            return database.insert(TABLE_MAC_ADDRESS, null, editValues) > -1;
        }
    }

    /**
     * Shared lookup for the resolution and touch-mode tables. It returns a cursor already moved to
     * the first (lowest _id) matching row, or null when no row matches. A non-null result is still
     * open and the caller must close it.
     */
    private Cursor queryByUuid(SQLiteDatabase database, String tableName, String uuid) {
        Cursor c = database.query(tableName,
                null,
                "STAccount="
                        + sqlEscape(account)
                        + " AND UUID=" + sqlEscape(uuid), null, null,
                null, "_id");
        if (c == null) {
            return c;
        }

        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        return c;
    }

    /**
     * Returns the Resolution of the first matching row, or null when this server has none stored.
     */
    public String getResolution(String uuid) {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor c = queryByUuid(database, TABLE_RESOLUTION, uuid);

        if (c == null) {
            return null;
        }

        String resolution = c.getString(c.getColumnIndex("Resolution"));
        c.close();
        return resolution;
    }


    /**
     * With no row for this account and UUID, a new row is inserted. Otherwise only the first row's
     * Resolution changes, so any later rows for the same UUID are left as they were.
     */
    public Boolean saveResolution(String uuid, String resolution) {
        SQLiteDatabase database = helper.getWritableDatabase();

        Cursor cursor = queryByUuid(database, TABLE_RESOLUTION, uuid);

        int _id = -1;
        if (null == cursor) { // insert
            ContentValues editValues = new ContentValues();
            editValues.put("STAccount", account);
            editValues.put("UUID", uuid);
            editValues.put("Resolution", resolution);

            return database.insert(TABLE_RESOLUTION, null, editValues) > -1;
        } else { // update
            _id = cursor.getInt(cursor.getColumnIndex("_id"));

            cursor.close();

            ContentValues updateValues = new ContentValues();
            updateValues.put("Resolution", resolution);
            return database.update(TABLE_RESOLUTION, updateValues, "_id=" + _id, null) > 0;
        }
    }

    /**
     * With no stored row this returns the ordinal of UNDEFINED_MODE, so callers compare against
     * that ordinal rather than against a sentinel such as -1.
     */
    public int getTouchMode(String uuid) {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor c = queryByUuid(database, TABLE_TOUCH_MODE, uuid);

        if (null == c) {
            return SessionEventHandler.TouchMode.UNDEFINED_MODE.ordinal();
        }

        int touchMode = c.getInt(c.getColumnIndex("TouchMode"));
        c.close();
        return touchMode;
    }

    public Boolean saveTouchMode(String uuid, int touchMode) {
        SQLiteDatabase database = helper.getWritableDatabase();

        Cursor cursor = queryByUuid(database, TABLE_TOUCH_MODE, uuid);

        int _id = -1;
        if (null == cursor) { // insert
            ContentValues editValues = new ContentValues();
            editValues.put("STAccount", account);
            editValues.put("UUID", uuid);
            editValues.put("TouchMode", touchMode);

            return database.insert(TABLE_TOUCH_MODE, null, editValues) > -1;
        } else { // update
            _id = cursor.getInt(cursor.getColumnIndex("_id"));

            cursor.close();

            ContentValues updateValues = new ContentValues();
            updateValues.put("TouchMode", touchMode);
            return database.update(TABLE_TOUCH_MODE, updateValues, "_id=" + _id, null) > 0;
        }
    }

    /**
     * Lists every manually added address/port pair for the current account in insertion order.
     * Like getWolData, it returns null instead of an empty list when there are none.
     */
    public List<IPPortPairBean> getAddedIps() {
        Cursor c = helper.getReadableDatabase().query(TABLE_ADDED_IP, null,
                "STAccount=" + sqlEscape(account), null, null, null, "_id");
        if (c != null && c.moveToFirst()) {
            List<IPPortPairBean> addedIps = new ArrayList<IPPortPairBean>();
            do {
                addedIps.add(new IPPortPairBean(c));
            } while (c.moveToNext());

            c.close();
            return addedIps;
        } else if (c != null)
            c.close();
        return null;
    }

    /**
     * Returns the _id of the first row for the current account that matches both address and port,
     * or -1 when there is none; addIp and removeIp treat -1 as absent.
     */
    private int findAddedIpId(SQLiteDatabase database, String address, int port) {
        Cursor c = database.query(TABLE_ADDED_IP,
                null,
                "STAccount="
                        + sqlEscape(account)
                        + " AND Address=" + sqlEscape(address)
                        + " AND Port=" + port, null, null, null, "_id");
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex("_id"));
            c.close();
            return id;
        }

        if (c != null) {
            c.close();
        }
        return -1;
    }

    /**
     * Adding a pair that is already present changes nothing and still returns true, so this method
     * never stores the same pair twice.
     */
    public Boolean addIp(String address, int port) {
        SQLiteDatabase database = helper.getWritableDatabase();

        int _id = findAddedIpId(database, address, port);

        if (_id == -1) { // insert
            ContentValues editValues = new ContentValues();
            editValues.put("STAccount", account);
            editValues.put("Address", address);
            editValues.put("Port", port);

            // insert yields a long row id or -1; the cast to int keeps -1 as -1 for the failure
            // check.
            return ((int) database.insert(TABLE_ADDED_IP, null, editValues)) > -1;
        }

        return true;
    }

    /**
     * Returns true whether or not a row was found and deleted, because the delete result is not
     * checked.
     */
    public Boolean removeIp(String address, int port) {
        SQLiteDatabase database = helper.getWritableDatabase();

        int _id = findAddedIpId(database, address, port);

        if (_id != -1) { // delete
            database.delete(TABLE_ADDED_IP, "_id=" + _id, null);
        }

        return true;
    }

    /**
     * Opening the helper runs onCreate for a new file, onUpgrade for an older stored version and
     * onDowngrade for a newer one.
     */
    protected static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DB_VERSION);
        }


        /**
         * Copies legacy rows into the new tables: servers with KindType 0 feed the MAC, resolution
         * and touch-mode tables, and those with KindType 1 feed the added-address table. Each
         * WHERE clause skips rows whose value is empty or is one the clause excludes. For example,
         * a row upgraded from version 4 has TouchMode 0 and so gets no touch-mode row. This must
         * run after onCreate has built the target tables and before servers is dropped.
         */
        private void migrateServers(SQLiteDatabase db) {
            final String migrateServerSql[] = {
                    "INSERT INTO " + TABLE_MAC_ADDRESS + " (STAccount, UUID, MACAddress, Address, Port) SELECT STAccount, UUID, MACAddress, Address, Port FROM " + TABLE_SERVERS + " WHERE KindType = 0 AND Address != '' AND MACAddress != '' AND MACAddress != X'000000000000'",
                    "INSERT INTO " + TABLE_RESOLUTION + " (STAccount, UUID, Resolution) SELECT STAccount, UUID, Resolution FROM " + TABLE_SERVERS + " WHERE KindType = 0 AND Resolution != '' AND Resolution != 'server_native'",
                    "INSERT INTO " + TABLE_TOUCH_MODE + " (STAccount, UUID, TouchMode) SELECT STAccount, UUID, TouchMode FROM " + TABLE_SERVERS + " WHERE KindType = 0 AND TouchMode != '0' AND TouchMode != '1'",
                    "INSERT INTO " + TABLE_ADDED_IP + " (STAccount, Address, Port) SELECT STAccount, Address, Port FROM " + TABLE_SERVERS + " WHERE KindType = 1 AND Address != '' AND Port != ''",
            };
            for (String sql : migrateServerSql) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The four tables are dropped before they are created, so calling this from onUpgrade
            // or onDowngrade empties any data they held; the legacy servers table is not touched
            // here.
            logger.trace("DatabaseHelper::onCreate ver:" + DB_VERSION);

            final String createTableSql[] = {
                    "DROP TABLE IF EXISTS " + TABLE_MAC_ADDRESS,
                    "DROP TABLE IF EXISTS " + TABLE_RESOLUTION,
                    "DROP TABLE IF EXISTS " + TABLE_TOUCH_MODE,
                    "DROP TABLE IF EXISTS " + TABLE_ADDED_IP,

                    "CREATE TABLE " + TABLE_MAC_ADDRESS + " (_id INTEGER PRIMARY KEY, STAccount TEXT, UUID TEXT, MACAddress BLOB, Address TEXT, Port INTEGER)",
                    "CREATE TABLE " + TABLE_RESOLUTION + " (_id INTEGER PRIMARY KEY, STAccount TEXT, UUID TEXT, Resolution TEXT)",
                    "CREATE TABLE " + TABLE_TOUCH_MODE + " (_id INTEGER PRIMARY KEY, STAccount TEXT, UUID TEXT, TouchMode INTEGER)",
                    "CREATE TABLE " + TABLE_ADDED_IP + " (_id INTEGER PRIMARY KEY, STAccount TEXT, Address TEXT, Port INTEGER)",
            };
            for (String sql : createTableSql) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.info("Update database from v" + oldVersion + " to v" + newVersion);

            // Cases 1 to 5 fall through, so each old version runs every later step in order. A
            // version-2 database, for instance, gets MACAddress and KindType, then STAccount, then
            // TouchMode, then the migration. Case 2 has no break either and continues into case 3.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN Address TEXT");
                // fall through
                case 2:
                    db.execSQL("ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN MACAddress BLOB");
                    db.execSQL("UPDATE " + TABLE_SERVERS + " SET KindType=0");
                    // KindType starts at 0 for every row and becomes 1 for rows with a non-empty
                    // Address; migrateServers later sends these two kinds to different tables.
                    db.execSQL("UPDATE " + TABLE_SERVERS + " SET KindType=1 where Address != ''");
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
                case 3:
                    // Legacy rows take the account from the latest open call, because the old
                    // table has no account column before this step.
                    String escapeAcc = sqlEscape(account);
                    db.execSQL("ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN STAccount TEXT");
                    db.execSQL("UPDATE " + TABLE_SERVERS + " SET STAccount=" + escapeAcc);
                case 4:
                    db.execSQL("ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN TouchMode INTEGER");
                    db.execSQL("UPDATE " + TABLE_SERVERS + " SET TouchMode=0");
                case 5:
                    // This is the final step for every listed version: build the new tables, copy
                    // the legacy rows over, then drop servers.
                    onCreate(db);
                    migrateServers(db);
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERS);

                    break;

                // Other versions: drop the old table and recreate all tables
                default:
                    // Any other old version has no migration path, so the legacy table is dropped
                    // and the schema is rebuilt empty.
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERS);
                    onCreate(db);
                    break;
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade keeps no data, because onCreate drops and recreates all four tables.
            onCreate(db);
        }
    }
}
