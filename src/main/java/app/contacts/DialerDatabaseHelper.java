/*
 * Opens the app's SQLite database and builds or migrates its tables. onCreate creates the tables
 * and, when the stored version is 0, runs onUpgrade from 0; onUpgrade walks one version step at a
 * time, adding columns with addColumn or rebuilding tables with recreateTable and
 * recreateTableWithDateColumn. Both rebuild methods rename the table to a name ending in _temp,
 * create the new layout under the old name, copy rows by matching column lists, then drop the temp
 * table. If a step fails after the rename, restoreTable puts the old table and its rows back under
 * the table's name. The types list must hold at least as many entries as names, matched by index.
 */
package app.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public final class DialerDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Target schema version that onCreate passes to onUpgrade; it matches the 6 given to the
     * superclass constructor.
     */
    private int version = 6;
    /**
     * Log tag for most messages here; the steps for versions 5 and 6 in onUpgrade log under a
     * different tag.
     */
    private String tag = "DataBaseOpenHelper";

    public DialerDatabaseHelper(Context context) {
        // SQLiteOpenHelper gets the file name and schema version 6, and calls onCreate for a new
        // file and onUpgrade when the stored version is lower.
        super(context, "mobiledialer.db", null, 6);
    }

    /**
     * Builds one ALTER TABLE ... ADD COLUMN statement; value is pasted after DEFAULT as raw SQL,
     * so a text default needs its own quotes, as the "''" passed for subscriber.name. For
     * ("sms_log", "type", "integer not null", "0") it runs ALTER TABLE sms_log ADD COLUMN type
     * integer not null DEFAULT 0;.
     */
    public final void addColumn(SQLiteDatabase db, String table, String column, String type, String value) {
        StringBuilder stringBuilder;
        try {
            stringBuilder = new StringBuilder();
            stringBuilder.append("ALTER TABLE ");
            stringBuilder.append(table);
            stringBuilder.append(" ADD COLUMN ");
            stringBuilder.append(column);
            stringBuilder.append(" ");
            stringBuilder.append(type);
            stringBuilder.append(" DEFAULT ");
            stringBuilder.append(value);
            stringBuilder.append(";");
            db.execSQL(stringBuilder.toString());
        } catch (SQLiteException ex) {
            Log.e(tag, ex.getMessage());
            ex.printStackTrace();
        }
    }

    // Rebuilds the table with the given columns, copying its rows over through a temporary table.
    public final void recreateTable(SQLiteDatabase db, String table, ArrayList<String> names,
                                    ArrayList<String> types) {
        String getSQL;
        String setSQL;
        String backUpTable;
        String renameSQL;
        String createSQL;
        int index;
        StringBuilder stringBuilder;
        boolean renamed = false;
        // The old table is parked under the table name plus _temp, for example log_temp, while the
        // new one takes the real name.
        backUpTable = table + "_temp";
        getSQL = "";
        setSQL = getSQL;
        // Builds two lists in one pass: getSQL holds full column definitions for CREATE TABLE,
        // setSQL only the names for both sides of INSERT ... SELECT. For names [_id, number] and
        // types [integer primary key autoincrement, text not null], getSQL becomes "_id integer
        // primary key autoincrement,number text not null" and setSQL "_id, number".
        for (index = 0; index < names.size(); ++index) {
            if (index != 0) {
                getSQL = getSQL + ",";
                setSQL = setSQL + ", ";
            }
            stringBuilder = new StringBuilder(getSQL);
            stringBuilder.append(names.get(index));
            stringBuilder.append(" ");
            stringBuilder.append(types.get(index));
            getSQL = stringBuilder.toString();
            stringBuilder = new StringBuilder(setSQL);
            stringBuilder.append(names.get(index));
            setSQL = stringBuilder.toString();
        }
        try {
            // table-name to temp-name
            renameSQL = "ALTER TABLE " + table + " RENAME TO " + backUpTable + ";";
            Log.i(tag, "recreateTable- SQl: " + renameSQL);
            db.execSQL(renameSQL);
            // Set only once the rename has succeeded, so a failure on the rename itself leaves
            // restoreTable nothing to undo.
            renamed = true;
            // creating table
            createSQL = "CREATE TABLE IF NOT EXISTS " + table + " (" + getSQL + ");";
            Log.i(tag, "recreateTable- SQl: " + createSQL);
            db.execSQL(createSQL);
            // insert data into table
            setSQL = "INSERT INTO " + table + "(" + setSQL + ") SELECT " + setSQL + " FROM " + backUpTable + ";";
            Log.i(tag, "recreateTable- SQl: " + setSQL);
            db.execSQL(setSQL);
        } catch (SQLiteException ex) {
            Log.e(tag, "Could not create or Open the database");
            // An exception thrown by restoreTable itself is not caught here; it leaves the method
            // after the finally block has run.
            restoreTable(db, table, backUpTable, renamed);
        } finally {
            // Runs whether or not the copy succeeded. After a failed copy the old table has its
            // name back, so there is no temp table, and the failed drop is only logged.
            try {
                // delete temp table
                stringBuilder = new StringBuilder();
                stringBuilder.append("DROP TABLE ");
                stringBuilder.append(backUpTable);
                stringBuilder.append(";");
                db.execSQL(stringBuilder.toString());
            } catch (Exception ex2) {
                Log.e(tag, ex2.getMessage());
            }
        }
    }

    // Like recreateTable, but the column at dateInd is named "date" in the new table.
    public final void recreateTableWithDateColumn(SQLiteDatabase db, String table,
                                                  ArrayList<String> names, ArrayList<String> types,
                                                  int dateInd) {
        String getSQL;
        String setSQL;
        int index;
        String selSQL;
        String backUpTable;
        StringBuilder stringBuilder;
        boolean renamed = false;
        backUpTable = table + "_temp";
        getSQL = "";
        setSQL = getSQL;
        selSQL = setSQL;
        // Three lists are built: getSQL and setSQL use "date" at dateInd, while selSQL keeps the
        // old name there, so that column's values move into a column named date. For names [_id,
        // number, type, time, duration] and dateInd 3, setSQL is "_id, number, type, date,
        // duration" and selSQL "_id, number, type, time, duration". A dateInd outside the list
        // renames nothing and acts like recreateTable.
        for (index = 0; index < names.size(); ++index) {
            if (index != 0) {
                getSQL = getSQL + ",";
                setSQL = setSQL + ", ";
                selSQL = selSQL + ", ";
            }
            if (index == dateInd) {
                stringBuilder = new StringBuilder(getSQL);
                stringBuilder.append("date");
                stringBuilder.append(" ");
                stringBuilder.append(types.get(index));
                getSQL = stringBuilder.toString();
                setSQL = setSQL + "date";
                stringBuilder = new StringBuilder(selSQL);
                stringBuilder.append(names.get(index));
                selSQL = stringBuilder.toString();
            } else {
                stringBuilder = new StringBuilder(getSQL);
                stringBuilder.append(names.get(index));
                stringBuilder.append(" ");
                stringBuilder.append(types.get(index));
                getSQL = stringBuilder.toString();
                stringBuilder = new StringBuilder(setSQL);
                stringBuilder.append(names.get(index));
                setSQL = stringBuilder.toString();
                stringBuilder = new StringBuilder(selSQL);
                stringBuilder.append(names.get(index));
                selSQL = stringBuilder.toString();
            }
        }
        try {
            db.execSQL("ALTER TABLE " + table + " RENAME TO " + backUpTable + ";");
            // As in recreateTable, restoreTable only acts when this flag shows the rename went
            // through.
            renamed = true;
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + getSQL + ");");
            // Target columns come from setSQL with the new date name, source columns from selSQL
            // with the old names, all read from the temp table.
            db.execSQL("INSERT INTO " + table + "(" + setSQL + ") SELECT " + selSQL + " FROM " + backUpTable + ";");
        } catch (SQLiteException ex) {
            Log.e(tag, "Could not create or Open the database");
            restoreTable(db, table, backUpTable, renamed);
        } finally {
            // As in recreateTable, the temp table is dropped, unless a failed copy gave it back
            // its name.
            try {
                stringBuilder = new StringBuilder();
                stringBuilder.append("DROP TABLE ");
                stringBuilder.append(backUpTable);
                stringBuilder.append(";");
                db.execSQL(stringBuilder.toString());
            } catch (Exception ex2) {
                Log.e(tag, ex2.getMessage());
            }
        }
    }

    /** After a failed copy, the old table and its rows take the table's name again. */
    private void restoreTable(SQLiteDatabase db, String table, String backUpTable, boolean renamed) {
        // Without the rename the original table still holds its name, so nothing is touched; with
        // it, any half-built new table is dropped first so the rename back does not clash.
        if (renamed) {
            db.execSQL("DROP TABLE IF EXISTS " + table + ";");
            db.execSQL("ALTER TABLE " + backUpTable + " RENAME TO " + table + ";");
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run over a database that already holds some of these
        // tables without raising an error.
        db.execSQL("create table if not exists log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)");
        db.execSQL("create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)");
        db.execSQL("create table if not exists subscriber(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
        db.execSQL("create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
        db.execSQL("create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
        db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
        db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
        db.execSQL("create table if not exists mobilemoneylog(_id integer primary key autoincrement, transactionid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
        // When the helper calls onCreate for a new file the stored version is still 0, so every
        // migration step from 0 up to version runs, which also adds the multimediacontent columns
        // and inapp_purchase_table that the statements above do not create.
        if (db.getVersion() == 0) {
            Log.i(tag, "onCreate user is using a very old version... he needs to upgrade to the latest version");
            onUpgrade(db, 0, version);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuilder stringBuilder;
        ArrayList<String> names;
        ArrayList<String> types;
        // This local loop counter hides the version field inside onUpgrade.
        int version;
        stringBuilder = new StringBuilder();
        stringBuilder.append("onUpgrade oldVersion: ");
        stringBuilder.append(oldVersion);
        stringBuilder.append(" newVersion: ");
        stringBuilder.append(newVersion);
        Log.i(tag, stringBuilder.toString());
        // Equal or lower new versions skip all steps.
        if (newVersion > oldVersion) {
            // Each pass applies the step that leads to version + 1, so 3 to 6 runs cases 4, 5 and
            // 6 in order; the step to version 1 lands in default and does nothing.
            for (version = oldVersion; version < newVersion; ++version) {
                switch (version + 1) {
                    case 2:
                        Log.i(tag, "migrating to version 2");
                        names = new ArrayList<String>();
                        types = new ArrayList<String>();
                        // for log table
                        names.add("_id");
                        types.add("integer primary key autoincrement");
                        names.add("number");
                        types.add("text not null");
                        names.add("type");
                        types.add("integer not null");
                        names.add("time");
                        types.add("integer not null");
                        names.add("duration");
                        types.add("integer not null");
                        // Rebuilds log with a column named time; the copy reads time from the old
                        // table, so if the old table lacks it the old rows are restored.
                        recreateTable(db, "log", names, types);
                        // for sms_log table
                        addColumn(db, "sms_log", "type", "integer not null", "0");
                        names.clear();
                        types.clear();
                        names.add("_id");
                        types.add("integer primary key autoincrement");
                        names.add("number");
                        types.add("text not null");
                        names.add("type");
                        types.add("integer not null");
                        names.add("time");
                        types.add("integer not null");
                        names.add("duration");
                        types.add("integer not null");
                        // Index 3 is time, so log's time values move into a new date column,
                        // matching the date column onCreate gives log.
                        recreateTableWithDateColumn(db, "log", names, types, 3);
                        names.clear();
                        types.clear();
                        names.add("_id");
                        types.add("integer primary key autoincrement");
                        names.add("number");
                        types.add("text not null");
                        names.add("time");
                        types.add("integer not null");
                        names.add("content");
                        types.add("text not null");
                        names.add("type");
                        types.add("integer not null");
                        // Index 2 is time here, so sms_log's time values move into date.
                        recreateTableWithDateColumn(db, "sms_log", names, types, 2);
                        // for topuplog
                        names.clear();
                        types.clear();
                        names.add("_id");
                        types.add("integer primary key autoincrement");
                        names.add("topupid");
                        types.add("integer not null");
                        names.add("number");
                        types.add("text not null");
                        names.add("amount");
                        types.add("text not null default 0");
                        names.add("status");
                        types.add("integer not null");
                        names.add("time");
                        types.add("integer not null");
                        // Index 5 is time, so topuplog's time values move into date.
                        recreateTableWithDateColumn(db, "topuplog", names, types, 5);
                        // A failure to drop contacts, for example when no such table exists, is
                        // only logged.
                        try {
                            db.execSQL("DROP TABLE contacts;");
                        } catch (SQLiteException ex) {
                            Log.e(tag, ex.getMessage());
                        }
                        break;
                    case 3:
                        Log.i(tag, "migrating to version 3");
                        // for subscriber
                        addColumn(db, "subscriber", "name", "text", "''");
                        // for messages
                        try {
                            // received is added with default 0 and then set from date, so old rows
                            // get their date as received time; the try keeps a failure, such as an
                            // existing column, from stopping the step.
                            db.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
                            db.execSQL("UPDATE messages SET received = date;");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        names = new ArrayList<String>();
                        types = new ArrayList<String>();
                        names.add("callerid");
                        types.add("text primary key");
                        names.add("_id");
                        types.add("integer default 100");
                        names.add("number");
                        types.add("text not null");
                        names.add("messagetype");
                        types.add("integer not null default 2");
                        names.add("deliverystatus");
                        types.add("integer not null default 1");
                        names.add("date");
                        types.add("integer not null");
                        names.add("messagecontent");
                        types.add("text not null");
                        names.add("notification");
                        types.add("integer");
                        names.add("received");
                        types.add("integer not null");
                        // Rebuilds messages with the listed layout, copying all nine columns from
                        // the old table.
                        recreateTable(db, "messages", names, types);
                        break;
                    case 4:
                        Log.i(tag, "migrating to version 4");
                        // creating group table
                        db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
                        // creating group_messages table
                        db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
                        // updating subscriber
                        db.execSQL("create table temp_sub(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
                        // Copies the six old subscriber columns into temp_sub; subscriberimagehash
                        // stays null for copied rows.
                        db.execSQL("INSERT INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber");
                        db.execSQL("DROP TABLE subscriber");
                        // temp_sub takes the subscriber name only after the old table is dropped,
                        // since the name must be free.
                        db.execSQL("ALTER TABLE temp_sub RENAME TO subscriber");
                        names = new ArrayList<String>();
                        types = new ArrayList<String>();
                        names.add("_id");
                        types.add("integer");
                        names.add("number");
                        types.add("text primary key not null");
                        names.add("name");
                        types.add("text");
                        names.add("lookup_key");
                        types.add("text not null");
                        names.add("presencestate");
                        types.add("integer not null default 4");
                        names.add("presencenote");
                        types.add("text");
                        names.add("subscriberimagehash");
                        types.add("text");
                        // Rebuilds subscriber once more in the same seven-column layout, copying
                        // all seven columns through the temp table.
                        recreateTable(db, "subscriber", names, types);
                        break;
                    case 5:
                        Log.i("jdoe", "migrating to version 7");
                        try {
                            // SQLite accepts ADD without COLUMN; a failure of either statement is
                            // ignored, and if the first fails the second is not tried.
                            db.execSQL("ALTER TABLE messages ADD multimediacontent TEXT");
                            db.execSQL("ALTER TABLE group_messages ADD multimediacontent TEXT");
                        } catch (Exception ex) {
                        }
                        break;
                    case 6:
                        Log.e("jdoe", "migrating to version 6");
                        // Creates the purchase table; the case has no break and flows into
                        // default, which only breaks.
                        db.execSQL("create table if not exists inapp_purchase_table(_id integer primary key autoincrement, amount text not null,  token text not null, product_id text not null)");

                    default:
                        break;

                }
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public final String getDatabaseName() {
        // Returns the name passed to the constructor, mobiledialer.db.
        return super.getDatabaseName();
    }
}
