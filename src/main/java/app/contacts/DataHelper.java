package app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class DataHelper {

    /**
     * These URIs are never opened as databases here. They only serve as keys for
     * ContentResolver.notifyChange, telling observers registered on the same URI that a table
     * family changed. Direct and group messages share messagesUri.
     */
    public static final Uri callLogUri = Uri
            .parse("sqlite://dialer.example/log");
    public static final Uri smsLogUri = Uri
            .parse("sqlite://dialer.example/sms_log");
    public static final Uri subscriberUri = Uri
            .parse("sqlite://dialer.example/subscriber");
    public static final Uri messagesUri = Uri
            .parse("sqlite://dialer.example/messages");
    public static final Uri topupLogUri = Uri
            .parse("sqlite://dialer.example/topuplog");
    public static final Uri mobileMoneyLogUri = Uri
            .parse("sqlite://dialer.example/mobilemoneylog");
    /**
     * Created lazily by getInstance and set back to null by close.
     */
    private static DataHelper instance = null;
    /**
     * Gives the connections that most reads and writes use. close() calls its close.
     */
    DialerDatabaseHelper dbHelper;
    /**
     * Used only by insertMessage to turn shared coordinates into an address line, in the default
     * locale.
     */
    Geocoder geocoder;
    private Context context;
    /**
     * Opened once in the constructor and used directly by the in-app purchase methods. close
     * closes them.
     */
    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;

    /**
     * Keeps the application context rather than the caller's, so the static singleton does not
     * retain an activity. Both connections are opened eagerly. resetPresenceOnStart runs last
     * because it needs dbHelper and context to be set already.
     */
    private DataHelper(Context context) {

        this.context = context.getApplicationContext();
        dbHelper = new DialerDatabaseHelper(this.context);
        readableDatabase = dbHelper.getReadableDatabase();
        writableDatabase = dbHelper.getWritableDatabase();
        geocoder = new Geocoder(this.context, Locale.getDefault());
        resetPresenceOnStart();
    }

    /**
     * The first call creates the instance, and later calls return it and ignore the argument.
     * After close the next call builds a new one.
     */
    public static DataHelper getInstance(Context mContext) {
        if (instance == null) {
            instance = new DataHelper(mContext);
        }
        return instance;
    }

    /**
     * Empties sms_log with one statement on its own connection, which finally closes even when the
     * delete throws. notifyChange follows the delete inside the try, so observers hear about it
     * only when the delete succeeded.
     */
    public final void clearSmsLog() {
        SQLiteDatabase database = null;
        try {

            database = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            database.execSQL("delete from sms_log");
            this.context.getContentResolver().notifyChange(smsLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Sets deliverystatus on every group_messages row whose callerid equals callId, and zero
     * matching rows is not an error. It notifies only messagesUri, whereas
     * updateGroupMessageStatus also notifies subscriberUri.
     */
    public final void updateGroupMessageDeliveryStatus(int deliveryStatus, String callId) {

        Log.v("fileTransfer", "updateGroupMessageDeliveryStatus");

        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", deliveryStatus);

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("group_messages", values,
                    "callerid=?", new String[]{callId});
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ids is a comma-separated list of log _id values, and each one is deleted with its own
     * statement. For example, "4,9,12" splits into three items and runs three deletes.
     * String.split drops trailing empty strings, so "4," gives one item. "" gives a single empty
     * item that matches nothing. A null ids throws before the try and reaches the caller.
     */
    public final void deleteCallLogs(String ids) {

        List<String> items = Arrays.asList(ids.split(","));
        SQLiteDatabase database = null;
        try {
            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            // No transaction wraps the loop. A delete that throws jumps to the catch, so later ids
            // are skipped and no notification is sent, while rows already removed stay removed.
            for (int i = 0; i < items.size(); i++) {
                database.delete("log",
                        "_id = ?", new String[]{items.get(i)});
            }
            this.context.getContentResolver().notifyChange(callLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Sets notification to 1 on every message of the group. getUnreadGroupCount and getUnreadCount
     * count only notification = 0, so these messages drop out of both.
     */
    public final void markGroupNotified(String groupId) {

        try {
            ContentValues values = new ContentValues();
            values.put("notification", (short) 1);

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("group_messages", values,
                    "groupid=?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(subscriberUri, null);
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes file messages whose content starts with '[file]:', whose deliverystatus is 404 and
     * whose messagetype is 1. 404 is the status written by markFileMessagesFailed and
     * markFileTransferFailed, so those calls feed this one.
     */
    public final void deleteFailedFiles() {
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.delete("messages",
                    "messagecontent like '[file]:%' and deliverystatus=404 and messagetype = 1",
                    null);
            Log.d("DataHelper", "all failed files while receiving");

            this.context.getContentResolver().notifyChange(subscriberUri, null);
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites groupname on every group_table row with this groupid. groupid is written too, but
     * with the value it is matched on, so it stays the same.
     */
    public final void updateGroupName(String groupId, String groupName) {

        SQLiteDatabase database = null;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("groupname", groupName);

            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            database.update("group_table", values,
                    "groupid = ?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Both number and callerid must match, so the other messages of the same number remain.
     */
    public final void deleteFailedFileEntry(String number, String callId) {
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.delete("messages",
                    "number=? and callerid = ?", new String[]{number, callId});
            Log.d("DataHelper", "Deleted file entry for failed file for callid:" + callId);

            this.context.getContentResolver().notifyChange(subscriberUri, null);
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Counterpart of updateGroupMessageDeliveryStatus for the messages table: it uses the same
     * callerid match and notifies only messagesUri.
     */
    public final void updateMessageDeliveryStatus(int deliveryStatus, String callId) {

        Log.v("fileTransfer", "updateMessageDeliveryStatus");

        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", deliveryStatus);

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("messages", values,
                    "callerid=?", new String[]{callId});
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * groupId is bound, but date is a long pasted into the SQL text. For example, date 1000 gives
     * "groupid = ? and date =1000". Every row of that group with exactly that date is removed.
     */
    public final void deleteGroupMessage(String groupId, long date) {

        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            database.delete("group_messages",
                    "groupid = ? and date =" + date, new String[]{groupId});
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Marks every direct message with this number as seen, whatever its messagetype. This removes
     * them from getUnreadMessageCount and getUnreadCount.
     */
    public final void markMessagesNotified(String number) {

        try {
            ContentValues values = new ContentValues();
            values.put("notification", (short) 1);

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("messages", values,
                    "number=?", new String[]{number});
            this.context.getContentResolver().notifyChange(subscriberUri, null);
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each comma-separated item is matched against groupid, so all messages of that group are
     * removed. For example, "g1,g2" empties both conversations. The group_table rows are left.
     */
    public final void deleteGroupMessages(String ids) {

        List<String> items = Arrays.asList(ids.split(","));
        SQLiteDatabase database = null;
        try {
            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            for (int i = 0; i < items.size(); i++) {
                database.delete("group_messages",
                        "groupid = ?", new String[]{items.get(i)});
            }
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * The row is found by transactionid, an int pasted into the SQL, and its status is rewritten.
     * transactionid is also put in values with the same number, so it keeps its value. A
     * transaction with no row is silently ignored.
     */
    public final void updateMobileMoneyStatus(int transactionId, int status) {

        try {
            ContentValues values = new ContentValues();
            values.put("transactionid", transactionId);
            values.put("status", status);

            dbHelper.getWritableDatabase().update("mobilemoneylog",
                    values, "transactionid=" + transactionId, null);
            this.context.getContentResolver().notifyChange(mobileMoneyLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each comma-separated item is compared with the number column, and every messages row holding
     * that number is deleted.
     */
    public final void deleteMessagesByNumber(String ids) {

        List<String> items = Arrays.asList(ids.split(","));
        SQLiteDatabase database = null;
        try {
            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            for (int i = 0; i < items.size(); i++) {
                database.delete("messages",
                        "number = ?", new String[]{items.get(i)});
            }
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Marks every file message, for all numbers, as 404 unless it is already 200. Rows whose
     * deliverystatus is NULL are left alone, because NULL != 200 is not true in SQL.
     * deleteFailedFiles can then remove the ones with messagetype 1.
     */
    public final void markFileMessagesFailed() {

        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", (short) 404);

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("messages", values,
                    "messagecontent like '[file]:%' and deliverystatus != 200", null);
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through the writableDatabase field, not dbHelper. Both token and product_id must match,
     * and no observer is notified.
     */
    public final void deleteInAppPurchase(String token, String productId) {
        try {
            writableDatabase.delete("inapp_purchase_table",
                    "token=? and product_id = ?", new String[]{token, productId});
            Log.d("DataHelper", "Deleted file entry for failed file for product id: " + productId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only updates. A number with no subscriber row changes nothing, so insertSubscriber must have
     * added it first. presencestate 4 is the value that resetPresenceOnStart and
     * resetSubscriberPresence give every row, and that getMergedSubscribers gives rows built in
     * memory.
     */
    public final void updatePresence(String number, int presenceState, String ppNote) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("presencestate", presenceState);
            values.put("presencenote", ppNote);

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("subscriber", values,
                    "number=?", new String[]{number});
            this.context.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same shape as deleteGroupMessage, but on the messages table: number is bound and date is
     * pasted in as a literal.
     */
    public final void deleteMessage(String number, long date) {
        SQLiteDatabase database = null;
        try {
            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);

            database.delete("messages",
                    "number = ? and date =" + date, new String[]{number});
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }

    }

    /**
     * Refreshes an existing subscriber row from the contacts lookups. _id becomes the contact id,
     * lookup_key becomes the lookup key, and subscriberimagehash becomes hash. The update count n
     * is only logged. A count of 0 means no subscriber has this number, and no row is inserted.
     */
    public final void updateSubscriber(String number, String hash) {

        SQLiteDatabase database = null;
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("_id",
                    ContactPhotoLoader.getContactId(this.context, number));
            values.put("lookup_key",
                    ContactPhotoLoader.getLookupKey(this.context, number));
            values.put("subscriberimagehash", hash);

            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);

            int n = database.update("subscriber", values,
                    "number = ?", new String[]{number});
            this.context.getContentResolver().notifyChange(subscriberUri, null);
            Log.i("Tlane", "subsciber updated " + number + " rows affected " + n);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Only ids whose row is a missed call (type 2, the value of the platform's OUTGOING_TYPE) are
     * deleted.
     * Other ids in the list are left.
     */
    public final void deleteMissedCallLogs(String ids) {

        List<String> items = Arrays.asList(ids.split(","));
        SQLiteDatabase database = null;
        try {
            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            for (int i = 0; i < items.size(); i++) {
                // OUTGOING_TYPE is a compile-time int constant, so it is pasted into the SQL while
                // the id stays bound.
                database.delete("log",
                        "_id = ? and type = "
                                + android.provider.CallLog.Calls.OUTGOING_TYPE,
                        new String[]{items.get(i)});
            }
            this.context.getContentResolver().notifyChange(callLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Same pattern as updateMobileMoneyStatus, applied to topuplog and keyed by topupid.
     */
    public final void updateTopupStatus(int topupid, int status) {

        try {
            ContentValues values = new ContentValues();
            values.put("topupid", topupid);
            values.put("status", status);

            dbHelper.getWritableDatabase().update("topuplog",
                    values, "topupid=" + topupid, null);
            this.context.getContentResolver().notifyChange(topupLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every sms_log row for one number on a connection of its own.
     */
    public final void deleteSmsLogByNumber(String number) {
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            database.delete("sms_log",
                    "number = ?", new String[]{number});
            this.context.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * The items are compared with the number column, not _id. So "a,b" clears the whole SMS
     * history of a and of b. deleteSmsLogsById is the variant that matches _id.
     */
    public final void deleteSmsLogs(String ids) {

        List<String> items = Arrays.asList(ids.split(","));
        SQLiteDatabase database = null;
        try {
            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            for (int i = 0; i < items.size(); i++) {
                database.delete("sms_log",
                        "number = ?", new String[]{items.get(i)});
            }
            this.context.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Deletes single sms_log rows by _id, with one statement per comma-separated item.
     */
    public final void deleteSmsLogsById(String ids) {

        List<String> items = Arrays.asList(ids.split(","));
        SQLiteDatabase database = null;
        try {
            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            for (int i = 0; i < items.size(); i++) {
                database.delete("sms_log",
                        "_id = ?", new String[]{items.get(i)});
            }
            this.context.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Removes the subscriber row for number. Each getAllSubscribers call runs the full subscriber
     * query and logs its count, once before and once after the delete. The counts themselves are
     * discarded.
     */
    public final void deleteSubscriber(String number) {
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            getAllSubscribers().getCount();
            database.delete("subscriber",
                    "number = ?", new String[]{number});
            getAllSubscribers().getCount();
            this.context.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the newest limit rows of log, newest first, and the caller owns the cursor. limit
     * becomes the LIMIT text: 0 gives no rows, and in SQLite a negative value removes the limit.
     * "1=1" selects every row. An error yields null.
     */
    public final Cursor getCallLogs(int limit) {
        SQLiteDatabase database;
        Cursor cursor = null;
        try {
            database = dbHelper.getWritableDatabase();
            cursor = database.query("log", new String[]
                            {"_id", "number", "type", "date", "duration"}, "1=1", null,
                    null, null, "date desc", limit + "");

            // getCount makes the cursor run its query now, so the work happens here rather than on
            // the caller's first read.
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Builds the conversation list with UNION. The first part gives one row per number from
     * messages, with null as groupid, and the second gives one row per groupid from
     * group_messages. So a null groupid marks a direct conversation. Each row carries Max(_id) and
     * Max(date) of its conversation, and the combined list is ordered by that date, newest first.
     */
    public final Cursor getRecentConversations() {
        Cursor cursor = null;
        SQLiteDatabase writeDB;

        try {
            writeDB = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "SELECT Max(_id) as _id, null as groupid, number, messagecontent, " +
                            "messagetype, deliverystatus,  " + "Max(date) as date FROM " +
                            "messages GROUP BY number HAVING messages.date = max(messages.date) UNION " +
                            "SELECT Max(_id) as _id, groupid, number, messagecontent, " +
                            "messagetype, deliverystatus, Max(date) as date FROM " +
                            "group_messages GROUP BY groupid HAVING group_messages.date = " +
                            "max(group_messages.date) ORDER BY date DESC";
            cursor = writeDB.rawQuery(MY_QUERY, null);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Adds two counts. The first counts direct messages with messagetype 1 and notification 0. The
     * second counts group messages with any messagetype other than 0 and notification 0. UNION ALL
     * keeps both rows even when the counts are equal, whereas plain UNION would collapse 3 and 3
     * into one row and lose one of them. For example, 2 direct and 5 group unread give 7. An error
     * returns 0.
     */
    public final int getUnreadCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "select count(notification) as cnt from messages where messagetype =1" +
                            " and notification =0 UNION ALL " +
                            "select count(notification) as cnt from group_messages" +
                            " where messagetype <>0 and notification =0";
            cursor = database.rawQuery(MY_QUERY, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex("cnt"));
                    cursor.moveToNext();
                    count += cursor.getInt(cursor.getColumnIndex("cnt"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns subscribers for the given numbers, sorted by presencestate then name, followed by
     * one row built in memory for each number with no subscriber row. Each built row uses 1001 for
     * s_id and for _id, an empty name and note, the number itself as lookup_key, and presencestate
     * 4. Any error, including a null numbers array, returns null.
     */
    public final MergeCursor getMergedSubscribers(String[] numbers) {
        MergeCursor merged;
        Cursor cursor;
        MatrixCursor matrixCursor;

        try {
            ArrayList<String> tempNumbers = new ArrayList<String>();
            String[] args = new String[numbers.length];
            StringBuilder builder = new StringBuilder();

            // Writes one ? per number, so three numbers give "(?, ?, ?)". The numbers are
            // therefore bound rather than pasted, and args is filled in the same order.
            builder.append("(");
            for (int i = 0; i < numbers.length; i++) {
                tempNumbers.add(numbers[i]);
                args[i] = String.valueOf(numbers[i]);
                if (i == 0) {
                    builder.append("?");
                } else {
                    builder.append(", ");
                    builder.append("?");
                }
            }

            builder.append(")");
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            cursor = database
                    .rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from " +
                            "subscriber WHERE number IN " + builder.toString() +
                            " ORDER BY presencestate ASC, name ASC", args);
            matrixCursor = new MatrixCursor(new String[]{"s_id", "_id",
                    "number", "name",
                    "lookup_key", "presencestate",
                    "presencenote"});
            if (cursor != null) {
                // Crosses off each number the query returned, so what remains in tempNumbers has
                // no subscriber row. remove drops only the first occurrence, so a number passed
                // twice but stored once still gets one built row.
                if (cursor.moveToFirst()) {
                    do {
                        String tempNum = cursor.getString(cursor
                                .getColumnIndex("number"));
                        if (tempNumbers.contains(tempNum)) {
                            tempNumbers.remove(tempNum);
                        }
                    } while (cursor.moveToNext());
                }

                for (String number : tempNumbers) {
                    matrixCursor.addRow(new Object[]{Integer.valueOf(1001), Integer.valueOf(1001), number,
                            "", number, Integer.valueOf(4), ""});
                }
                // Database rows come first and built rows after. Unmatched numbers therefore
                // always follow matched ones, whatever their presence or name.
                merged = new MergeCursor(new Cursor[]{cursor, matrixCursor});

            } else {
                for (String number : tempNumbers) {
                    matrixCursor.addRow(new Object[]{Integer.valueOf(1001), Integer.valueOf(1001), number,
                            "", number, Integer.valueOf(4), ""});
                }
                merged = new MergeCursor(new Cursor[]{matrixCursor});
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        merged.getCount();
        return merged;
    }

    /**
     * Group-only form of the getRecentConversations query: one row per groupid, newest date first,
     * without deliverystatus.
     */
    public final Cursor getLatestGroupMessages() {
        Cursor cursor = null;
        SQLiteDatabase writeDB;

        try {
            writeDB = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "SELECT Max(_id) as _id, groupid, number, messagecontent, " + "messagetype, " +
                            "Max(date) as date FROM group_messages GROUP BY groupid HAVING " +
                            "group_messages.date = max(group_messages.date) ORDER BY date DESC";
            cursor = writeDB.rawQuery(MY_QUERY, null);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * groupNumber is compared with groupid. The method counts messages with notification 0 and a
     * messagetype other than 0, and markGroupNotified sets notification to 1.
     */
    public final int getUnreadGroupCount(String groupNumber) {
        Cursor cursor = null;
        int groupCount = 0;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "select count(notification) as cnt from group_messages where groupid=?" +
                            " and messagetype <>0 and notification =0";
            cursor = database.rawQuery(MY_QUERY, new String[]{String.valueOf(groupNumber)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    groupCount = cursor.getInt(cursor.getColumnIndex("cnt"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupCount;
    }

    /**
     * Takes the count newest messages of the group by date, then re-sorts that window by received
     * ascending for display. For example, with count 50 and 80 stored messages, the 30 oldest by
     * date are left out. count is pasted into the SQL, and a negative count removes the limit.
     */
    public final Cursor getGroupMessages(int count, String groupId) {
        Cursor cursor = null;
        SQLiteDatabase writeDB;
        try {
            writeDB = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "select * from (select * from group_messages where groupid=?" +
                            " order by date desc limit " +
                            count + ") " + "as t order by received asc";
            cursor = writeDB.rawQuery(MY_QUERY, new String[]{String.valueOf(groupId)});
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns groupname from the first group_table row for groupId, or null when there is no row
     * or the query fails.
     */
    public final String getGroupName(String groupId) {
        String name = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "SELECT groupname FROM group_table where groupid = ?";
            cursor = database.rawQuery(MY_QUERY, new String[]{String.valueOf(groupId)});
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            cursor.moveToFirst();
            if (count > 0) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return name;
    }

    /**
     * The number column of a group row holds the members joined by ';', so "111;222;333" gives
     * three entries. Only the first row is read. The result is null when the group has no row,
     * when the stored value is null, or on any error.
     */
    public final String[] getGroupMembers(String groupId) {
        Cursor cursor = null;
        String[] members;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "SELECT number FROM group_table where groupid = ?";
            cursor = database.rawQuery(MY_QUERY, new String[]{String.valueOf(groupId)});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                members = cursor.getString(0).split(";");
                return members;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads through the writableDatabase field, like the other in-app purchase methods, and the
     * caller closes the returned cursor.
     */
    public final Cursor getInAppPurchases() {
        Cursor cursor = null;
        try {
            final String MY_QUERY =
                    "SELECT  * FROM inapp_purchase_table";
            cursor = writableDatabase.rawQuery(MY_QUERY, null);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Finds direct conversations whose number or any message text contains mask, one row per
     * number. They are ordered by Min(date), the earliest matching message, newest first. mask is
     * bound, but a % or _ inside it still acts as a LIKE wildcard, and LIKE ignores ASCII case.
     */
    public final Cursor searchMessages(String mask) {
        Cursor cursor = null;
        SQLiteDatabase writeDB;
        try {
            writeDB = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "SELECT Max(_id) as _id, number, messagecontent, messagetype, Min(date) as date FROM " +
                            "messages where messages.number like ? OR " +
                            "messages.messagecontent like ? " +
                            "GROUP BY number ORDER BY date DESC";
            cursor = writeDB.rawQuery(MY_QUERY, new String[]{"%" + mask + "%", "%" + mask + "%"});
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The limit travels inside orderBy ("date desc limit 1"), which the query builder appends
     * after ORDER BY, so at most one row returns. There is no catch, so a query error reaches the
     * caller while finally still closes the cursor. An empty log gives "", not null.
     */
    public final String getLastCallNumber() {
        Cursor cursor = null;

        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            cursor = database.query("log", new String[]
                            {"number"}, null, null, null, null,
                    "date desc limit 1");
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    String number = cursor.getString(0);
                    return number;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Sets member to 0 on the group's rows without deleting them. groupExists therefore still
     * returns true, and getGroupMemberCount returns 0.
     */
    public final void clearGroupMembership(String groupId) {
        SQLiteDatabase database = null;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("member", 0);
            database = this.context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            database.update("group_table", values,
                    "groupid = ?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Single-number part of getUnreadCount: messages with messagetype 1 and notification 0.
     */
    public final int getUnreadMessageCount(String number) {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "select count(notification) as cnt from messages where number=?" +
                            " and messagetype =1 and notification =0";
            cursor = database.rawQuery(MY_QUERY, new String[]{String.valueOf(number)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex("cnt"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Any group_table row with this groupid counts as a match. A null id is searched as the text
     * "null", and errors give false.
     */
    public final boolean groupExists(String id) {
        Cursor cursor = null;
        boolean found = false;
        try {
            cursor = dbHelper.getWritableDatabase()
                    .query("group_table", new String[]
                                    {"groupid"},
                            "groupid = ?", new String[]{String.valueOf(id)}, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                found = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    public final Cursor getLatestMessages(int count, String id) {
        Cursor cursor = null;
        SQLiteDatabase writeDB;
        try {
            writeDB = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "select * from (select * from messages where number=? order by " +
                            "date desc limit " + count + ") " + "as t order by received asc";
            cursor = writeDB.rawQuery(MY_QUERY, new String[]{String.valueOf(id)});
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * A record counts as present when callerid, number and messagecontent all match
     * record.callerId, record.number and record.messageContent. String.valueOf turns a null field into
     * the text "null", so such a field only matches rows holding that text. Only the messages
     * table is searched. A query error is logged and reported as false.
     */
    public final boolean messageExists(MessageRecord record) {
        Cursor cursor = null;
        boolean found = false;
        try {
            cursor = dbHelper.getWritableDatabase()
                    .query("messages", new String[]
                                    {"_id"},
                            "callerid = ? and number = ? and messagecontent = ?",
                            new String[]{String.valueOf(record.callerId), String.valueOf(record.number),
                                    String.valueOf(record.messageContent)}, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                found = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Same as getCallLogs, but keeps only rows whose type equals CallLog.Calls.OUTGOING_TYPE.
     * deleteMissedCallLogs and clearMissedCallLogs use the same filter.
     */
    public final Cursor getMissedCallLogs(int limit) {
        SQLiteDatabase database;
        Cursor cursor = null;
        try {
            database = dbHelper.getWritableDatabase();
            cursor = database.query("log", new String[]
                            {"_id", "number", "type", "date", "duration"}, "type = "
                            + android.provider.CallLog.Calls.OUTGOING_TYPE, null,
                    null, null, "date desc", limit + "");

            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * True when any subscriber row has exactly this lookup_key. A null key is searched as "null",
     * and errors give false.
     */
    public final boolean subscriberExistsByLookupKey(String lookupKey) {
        Cursor cursor = null;
        boolean found = false;
        try {
            cursor = dbHelper.getWritableDatabase()
                    .query("subscriber", new String[]{"_id"},
                            "lookup_key = ?", new String[]{String.valueOf(lookupKey)},
                            null, null, null);

            int count = cursor.getCount();
            if (count > 0) {
                found = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Returns every mobilemoneylog row, newest date first, with no limit.
     */
    public final Cursor getMobileMoneyLogs() {
        SQLiteDatabase database;
        Cursor cursor = null;
        try {
            database = dbHelper.getWritableDatabase();
            cursor = database.query("mobilemoneylog", new String[]
                            {"_id", "transactionid", "number", "amount", "status", "date"}, null, null,
                    null, null, "date desc");

            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Exact number match. insertSubscriber relies on it so that the same number is not inserted
     * twice.
     */
    public final boolean subscriberExists(String number) {
        Cursor cursor = null;
        boolean found = false;
        try {
            cursor = dbHelper.getWritableDatabase()
                    .query("subscriber", new String[]{"_id"},
                            "number = ?", new String[]{String.valueOf(number)}, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                found = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Collects transactionid from rows with status 2 or 3. The array is sized from getCount, so it
     * is empty when nothing matches. It is null only when the query throws before the array is
     * allocated.
     */
    public final String[] getPendingMobileMoneyIds() {
        Cursor cursor = null;
        String[] ids = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery(
                    "SELECT transactionid from mobilemoneylog WHERE status=2 or status=3", null);
            int i = 0;
            int count = cursor.getCount();
            ids = new String[count];
            if (cursor.moveToFirst()) {
                do {
                    ids[i++] = cursor.getString(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Empty input returns false at once. Otherwise a subscriber matches when its lookup_key equals
     * the contact lookup key for number and one number ends with the other. For example, stored
     * "+15551234" and given "5551234" match through number like '%5551234'. The reverse case
     * matches through '+15551234' like '%' || '5551234'. A null lookup key is searched as "null".
     */
    public final boolean isSubscriberMatch(String number) {
        Cursor cursor = null;
        boolean found = false;
        if (number.length() == 0) {
            return false;
        }
        String tempId = ContactPhotoLoader.getLookupKey(context, number);
        try {
            cursor = dbHelper.getWritableDatabase()
                    .query("subscriber", new String[]{"_id"},
                            "lookup_key = ? and (number like ? OR ? like '%' || number)",
                            new String[]{String.valueOf(tempId), "%" + number, number},
                            null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                found = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Same as getPendingMobileMoneyIds, but reads topupid from topuplog.
     */
    public final String[] getPendingTopupIds() {
        Cursor cursor = null;
        String[] ids = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery(
                    "SELECT topupid from topuplog WHERE status=2 or status=3", null);
            int i = 0;
            int count = cursor.getCount();
            ids = new String[count];
            if (cursor.moveToFirst()) {
                do {
                    ids[i++] = cursor.getString(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Returns the creator column of the group's first row, or 1 when the group has no row. 0 is
     * returned only if the query throws.
     */
    public final int getGroupCreator(String groupNumber) {
        Cursor cursor = null;
        int creator = 0;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "SELECT creator FROM group_table where groupid = ?";
            cursor = database.rawQuery(MY_QUERY, new String[]{String.valueOf(groupNumber)});
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            cursor.moveToFirst();
            if (count == 0) {
                creator = 1;
            } else {
                creator = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return creator;

    }


    /**
     * Returns 0 both when the number has no subscriber row and when the query fails, so 0 cannot
     * be told apart from a stored 0. hasPresenceState reports whether the row exists.
     */
    public final int getPresenceState(String number) {
        Cursor cursor = null;
        int presenceState = 0;
        try {
            final String MY_QUERY =
                    "select presencestate from subscriber where number=?";
            cursor = dbHelper.getReadableDatabase().rawQuery(MY_QUERY, new String[]{String.valueOf(number)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    presenceState = cursor.getInt(cursor
                            .getColumnIndex("presencestate"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return presenceState;
    }

    /**
     * Returns the member column of the group's first row, or 0 when there is no row. insertGroup
     * sets that column to 1, updateGroup sets it to joined, and clearGroupMembership sets it to 0.
     */
    public final int getGroupMemberCount(String groupNumber) {
        Cursor cursor = null;
        int memberCount = 0;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            final String MY_QUERY = "SELECT member FROM group_table where groupid = ?";
            cursor = database.rawQuery(MY_QUERY, new String[]{String.valueOf(groupNumber)});
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            cursor.moveToFirst();
            if (count != 0) {
                memberCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return memberCount;
    }

    /**
     * Returns one number's SMS history, oldest first, read on a connection opened by name for this
     * call.
     */
    public final Cursor getSmsLogByNumber(String number) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            cursor = database.query("sms_log", new String[]
                            {"_id", "number", "date", "type", "content"}, "number=?",
                    new String[]{number}, null, null, "date asc");
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return cursor;
    }

    /**
     * Walks every subscriber and rewrites _id, name and lookup_key from the contacts lookups for
     * its number. A number without a contact name gets the name "". Each row has its own try, so
     * one failing update does not stop the rest, and both notifications go out once per row.
     */
    public final void refreshSubscribers() {
        Cursor cursor = getAllSubscribers();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String number = cursor.getString(cursor
                        .getColumnIndex("number"));
                String name = cursor
                        .getString(cursor
                                .getColumnIndex("name"));
                String tempName = ContactPhotoLoader.getContactName(this.context, number);
                if (name != null) {
                    name.equalsIgnoreCase(tempName);
                }
                try {
                    ContentValues values = new ContentValues();
                    values.put("_id",
                            ContactPhotoLoader.getContactId(this.context, number));
                    String n = ContactPhotoLoader.getContactName(this.context, number);
                    if (n == null) {
                        n = "";
                    }
                    values.put("name", n);
                    values.put("lookup_key",
                            ContactPhotoLoader.getLookupKey(this.context, number));
                    dbHelper.getWritableDatabase().update(
                            "subscriber",
                            values,
                            "number=?",
                            new String[]{number});
                    this.context.getContentResolver().notifyChange(
                            subscriberUri, null);
                    this.context.getContentResolver().notifyChange(messagesUri,
                            null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Groups by number, so the result has one row per number, newest date first, with at most
     * limit rows. SQLite picks which row's content and date represent each number.
     */
    public final Cursor getSmsLogs(int limit) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            cursor = database.query("sms_log", new String[]
                            {"_id", "number", "date", "type", "content"}, null, null,
                    "number", null, "date desc", "" + limit);

            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return cursor;
    }

    /**
     * Closes Readable and Writable database
     */
    public final void close() {

        if (readableDatabase != null && readableDatabase.isOpen()) {
            readableDatabase.close();
        }
        if (writableDatabase != null && writableDatabase.isOpen()) {
            writableDatabase.close();
        }
        // dbHelper.close() is called even after the field checks found both connections already
        // closed.
        this.dbHelper.close();
        // Drops the singleton so the next getInstance call builds a new one.
        instance = null;
    }

    /**
     * Orders by presencestate ascending first and by case-insensitive name second, so every
     * state-0 subscriber comes before any state-4 one. Each call logs the row count at error
     * level.
     */
    public final Cursor getAllSubscribers() {
        Cursor cursor = null;
        try {
            cursor = dbHelper
                    .getReadableDatabase()
                    .rawQuery(
                            "SELECT _id,  number, name, lookup_key,  presencestate, presencenote, " +
                                    "subscriberimagehash from subscriber ORDER BY presencestate ASC, " +
                                    "name COLLATE NOCASE ASC", null);
            Log.e("All subscriber count", "" + cursor.getCount());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.getCount();
            }
        }
        return cursor;
    }

    /**
     * Inserts a contact's call log into call log table
     */
    public final void insertCallLog(ContactRecord contactRecord) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", contactRecord.number);
            values.put("type", contactRecord.type);
            values.put("date", contactRecord.date);
            values.put("duration", contactRecord.duration);
            // insert returns -1 instead of throwing on a constraint failure. A rejected row is
            // therefore skipped without an exception, and observers are still notified.
            dbHelper.getWritableDatabase().insert("log",
                    null, values);
            this.context.getContentResolver().notifyChange(callLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Column 1 is number, and _id is selected but not used. On error the list holds whatever was
     * added so far; it is never null.
     */
    public final ArrayList<String> getSubscriberNumbers() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().rawQuery(
                    "SELECT _id, number from subscriber", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * An empty groupName becomes "Group", while a null one throws before the try. replace inserts
     * the row, or, if it conflicts on a unique key, deletes the old row and inserts this one. The
     * group is stored with member 1 and the given creator.
     */
    public final void insertGroup(int creator, String groupId, String groupName, String number) {
        if (groupName.length() == 0) {
            groupName = "Group";
        }
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("groupid", groupId);
            values.put("groupname", groupName);
            values.put("creator", creator);
            values.put("member", 1);
            dbHelper.getWritableDatabase().replace("group_table", null,
                    values);
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
            Log.i("datahelper", "group added " + groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Overwrites the number column, the ';'-joined list that getGroupMembers splits, on every row
     * of the group.
     */
    public final void setGroupNumber(String id, String number) {
        SQLiteDatabase database = null;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", id);
            values.put("number", number);
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            database.update("group_table", values,
                    "groupid = ?", new String[]{id});
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Returns subscribers whose number is not among numbers, sorted as in getMergedSubscribers,
     * with the placeholder list built the same way. A null array or any error gives null.
     */
    public final Cursor getSubscribersExcluding(String[] numbers) {
        Cursor cursor = null;
        try {
            String[] args = new String[numbers.length];
            StringBuilder builder = new StringBuilder();

            builder.append("(");
            for (int i = 0; i < numbers.length; i++) {
                args[i] = String.valueOf(numbers[i]);
                if (i == 0) {
                    builder.append("?");
                } else {
                    builder.append(", ");
                    builder.append("?");
                }
            }
            builder.append(")");

            cursor = dbHelper.getReadableDatabase().rawQuery(
                    "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber" +
                            " WHERE number NOT IN " +
                            builder.toString() + " ORDER BY presencestate ASC, name ASC", args);
            if (cursor != null) {
                cursor.getCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The duplicate check is messageExists, which searches the messages table. received is the
     * local insert time used for display order.
     */
    public final void insertGroupMessage(MessageRecord record) {
        if (messageExists(record)) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("number", record.number);
            Log.e("KEY_NUMBER", record.number + "");
            values.put("date", record.date);
            values.put("notification", record.notification);
            values.put("messagecontent",
                    record.messageContent);
            values.put("messagetype", record.messageType);
            values.put("groupid", record.groupId);
            Log.e("KEY_GROUP_ID", record.groupId + "");
            values.put("callerid", record.callerId);
            values.put("deliverystatus", record.deliveryStatus);
            values.put("received", System.currentTimeMillis());
            // replace means a conflict on a unique key swaps out the old row instead of failing.
            // The result n is the new row id, or -1 on failure, and is only logged.
            long n = dbHelper.getWritableDatabase().replace(
                    "group_messages", null, values);
            Log.d("message inserted", "" + n);
            this.context.getContentResolver().notifyChange(messagesUri, null);
            this.context.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the stored subscriber number that pairs with number under the same rule as
     * isSubscriberMatch, or number itself when nothing matches. Empty input is not rejected here,
     * so '%' matches every stored number that has the lookup key.
     */
    public final String findMatchingNumber(String number) {
        Cursor cursor = null;
        String name = null;
        String tempId = ContactPhotoLoader.getLookupKey(context, number);
        try {
            cursor = dbHelper.getWritableDatabase()
                    .query("subscriber", new String[]
                                    {"_id", "number"},
                            "lookup_key = ? and (number like ? OR ? like '%' || number)",
                            new String[]{String.valueOf(tempId), "%" + number, String.valueOf(number)},
                            null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name != null) {
            return name;
        } else {
            return number;
        }
    }

    /**
     * Writes amount, token and product_id through the writableDatabase field, and observers of
     * callLogUri are notified. The finally log line runs whether or not the insert worked.
     */
    public final void insertInAppPurchase(DraftMessage message) {
        try {
            ContentValues values = new ContentValues();
            values.put("amount", message.amount);
            values.put("token", message.token);
            values.put("product_id", message.productId);
            writableDatabase.insert("inapp_purchase_table", null, values);
            this.context.getContentResolver().notifyChange(callLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e("pvale", "entry created!");
        }

    }

    /**
     * Returns the stored image hash for number, or null when there is no row, the column is null,
     * or the query fails.
     */
    public final String getSubscriberImageHash(String number) {
        Cursor cursor = null;
        String hash = null;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            cursor =
                    database.query("subscriber", new String[]
                            {"subscriberimagehash"}, "number=?",
                            new String[]{number}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    hash = cursor.getString(cursor
                            .getColumnIndex("subscriberimagehash"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Stores one direct message, or nothing when messageExists already finds it.
     */
    public final void insertMessage(MessageRecord record) {
        if (messageExists(record)) {
            return;
        }

        try {

            ContentValues values = new ContentValues();

            // Only content wrapped as location:{{...}} is rewritten, and all other text is stored
            // unchanged. A null messageContent throws here, reaches the outer catch, and nothing
            // is stored.
            if (record.messageContent.startsWith("location:{{") && record.messageContent.endsWith("}}")) {

                // replace removes every "}}", not only the trailing one. For example,
                // "location:{{23.5,90.25}}" becomes "23.5,90.25" and splits into two parts. Any
                // further comma-separated part, such as an earlier address, is dropped and rebuilt
                // below.
                String add = record.messageContent.replace("location:{{", "");
                add = add.replace("}}", "");
                String[] pairs = add.split(",");
                double longitude = 0.0;
                double latitude = 0.0;

                try {
                    if (pairs.length >= 2) {
                        // If parsing fails, both coordinates stay 0.0 and the geocoder is still
                        // asked about that point.
                        latitude = Double.parseDouble(pairs[0].trim());
                        longitude = Double.parseDouble(pairs[1].trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A latitude outside -90..90 or a longitude outside -180..180 makes
                    // getFromLocation throw IllegalArgumentException, not IOException. That
                    // exception reaches the outer catch, so the message is not stored.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses.size() > 0) {
                        String streetAddress = addresses.get(0).getAddressLine(0);
                        String city = addresses.get(0).getLocality();
                        String nameStreet = addresses.get(0).getSubLocality();
                        String subCity = addresses.get(0).getSubAdminArea();
                        String state = addresses.get(0).getAdminArea();
                        String country = addresses.get(0).getCountryName();
                        // The address is the street line, then the first non-null of sublocality,
                        // locality, subadmin area and admin area, then the country. For example,
                        // street "12 Main Rd", no sublocality, locality "Town" and country "Land"
                        // give "12 Main Rd, Town, Land".
                        StringBuilder formatedAddress = new StringBuilder();
                        if (streetAddress != null) {
                            formatedAddress.append(streetAddress);
                            if (nameStreet != null) {
                                formatedAddress.append(", ");
                                formatedAddress.append(nameStreet);
                            } else if (city != null) {
                                formatedAddress.append(", ");
                                formatedAddress.append(city);
                            } else if (subCity != null) {
                                formatedAddress.append(", ");
                                formatedAddress.append(subCity);
                            } else if (state != null) {
                                formatedAddress.append(", ");
                                formatedAddress.append(state);
                            }
                            if (country != null) {
                                formatedAddress.append(", ");
                                formatedAddress.append(country);
                            }
                            // The coordinates stay first, so the stored text keeps the
                            // location:{{lat,lon,address}} shape that the prefix check above
                            // expects.
                            StringBuilder location = new StringBuilder();
                            location.append("location:{{");
                            location.append(latitude);
                            location.append(",");
                            location.append(longitude);
                            location.append(",");
                            location.append(formatedAddress.toString());
                            location.append("}}");
                            values.put("messagecontent", location.toString());
                        } else {
                            // No street line to show: the location is kept as it came.
                            values.put("messagecontent", record.messageContent);
                        }
                    } else {
                        values.put("messagecontent", record.messageContent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    values.put("messagecontent", record.messageContent);
                }
            } else {
                values.put("messagecontent", record.messageContent);
            }
            values.put("number", record.number);
            values.put("date", record.date);
            values.put("notification", record.notification);
            values.put("multimediacontent", record.multimediaContent);
            values.put("messagetype", record.messageType);
            values.put("callerid", record.callerId);
            values.put("deliverystatus", record.deliveryStatus);
            // The local storing time, which getLatestMessages uses to order its window.
            values.put("received", System.currentTimeMillis());
            long n = dbHelper.getWritableDatabase().replace("messages", null, values);
            Log.d("message inserted", "" + n);
            this.context.getContentResolver().notifyChange(messagesUri, null);
            this.context.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when a subscriber row exists for number and 0 otherwise or on error. The
     * presencestate value itself is never read.
     */
    public final int hasPresenceState(String number) {
        Cursor cursor = null;
        try {
            final String MY_QUERY =
                    "select presencestate from subscriber where number=?";
            cursor = dbHelper.getReadableDatabase().rawQuery(MY_QUERY, new String[]{String.valueOf(number)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    return 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Plain insert with no duplicate check. Later status changes go through
     * updateMobileMoneyStatus by transactionid.
     */
    public final void insertMobileMoneyLog(MobileMoneyLog entry) {
        try {
            ContentValues values = new ContentValues();
            values.put("transactionid", entry.transactionId);
            values.put("number", entry.number);
            values.put("amount", entry.amount);
            values.put("date", entry.date);
            values.put("status", entry.status);
            dbHelper.getWritableDatabase().insert("mobilemoneylog", null, values);
            this.context.getContentResolver().notifyChange(mobileMoneyLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every topuplog row, newest date first, with no limit.
     */
    public final Cursor getTopupLogs() {
        SQLiteDatabase database;
        Cursor cursor = null;
        try {
            database = dbHelper.getWritableDatabase();
            cursor = database.query("topuplog", new String[]
                            {"_id", "topupid", "number", "amount", "status", "date"}, null, null,
                    null, null, "date desc");

            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Plain insert into sms_log with no duplicate check.
     */
    public final void insertSmsLog(ContactEntry entry) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", entry.number);
            values.put("date", entry.date);
            values.put("type", entry.type);
            values.put("content", entry.content);
            dbHelper.getWritableDatabase().insert("sms_log", null,
                    values);
            this.context.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no try, so a query failure reaches the caller. Any row at all in
     * inapp_purchase_table gives true.
     */
    public final boolean hasInAppPurchases() {
        final String MY_QUERY =
                "SELECT  * FROM inapp_purchase_table";
        Cursor cursor = writableDatabase.rawQuery(MY_QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Adds number only when it is not yet a subscriber and the contacts lookup finds a name for
     * it. Numbers without a name are logged and skipped. presencenote starts as a single space,
     * and presencestate is not set here.
     */
    public final void insertSubscriber(String number) {
        if (subscriberExists(number)) {
            return;
        }
        try {
            String name = ContactPhotoLoader.getContactName(this.context, number);
            if (name != null) {
                ContentValues values = new ContentValues();
                values.put("number", number);
                values.put("_id", ContactPhotoLoader.getContactId(this.context, number));
                values.put("name", name);
                values.put("presencenote", " ");
                values.put("lookup_key",
                        ContactPhotoLoader.getLookupKey(context, number));
                dbHelper.getWritableDatabase().insert(
                        "subscriber", null, values);
                this.context.getContentResolver().notifyChange(subscriberUri,
                        null);
                Log.i("datahelper", "subsciber added " + number);
            } else {
                Log.i("datahelper", "subsciber not added " + number);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless SIPProvider's IM flag is set. It runs from the constructor, so
     * SIPProvider.getStunInfo() is reached on first DataHelper creation. Names and ids are
     * refreshed from contacts first, then every subscriber is set to presence 4 until
     * updatePresence reports otherwise.
     */
    public final void resetPresenceOnStart() {
        if(!SIPProvider.getStunInfo().IM) return;
        Log.i("database", "hello there");
        refreshSubscribers();

        try {
            ContentValues values = new ContentValues();
            values.put("presencestate", 4);
            // The condition "1=1" matches every row, so i is the number of subscribers reset.
            int i = dbHelper.getWritableDatabase().update("subscriber", values,
                    "1=1", null);
            Log.i("database", "hello there" + i);

            this.context.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a group message from "system" with messagetype 2 and notification 1, so it is stored
     * as already seen and stays out of the unread counts, which look for notification 0. It goes
     * through insertGroupMessage and its messageExists check. Fields not set here keep what a new
     * MessageRecord holds.
     */
    public final void insertSystemMessage(String callerId, String groupId, String messageContent) {
        MessageRecord record = new MessageRecord();
        record.number = "system";
        record.groupId = groupId;
        record.messageType = 2;
        record.date = System.currentTimeMillis();
        record.messageContent = messageContent;
        record.callerId = callerId;
        record.notification = 1;
        this.insertGroupMessage(record);


    }

    /**
     * Does the same reset to presence 4 as resetPresenceOnStart, behind the same IM flag, but
     * skips refreshSubscribers.
     */
    public final void resetSubscriberPresence() {
        if(!SIPProvider.getStunInfo().IM) return;
        Log.i("database", "resetSubscriber_v2");
        try {
            ContentValues values = new ContentValues();
            values.put("presencestate", 4);
            int i = dbHelper.getWritableDatabase().update("subscriber", values,
                    "1=1", null);
            Log.i("database", "resetSubscriber_v2 n =" + i);
            this.context.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain insert of the entry's topupId, number, amount, date and status. Status changes later
     * go through updateTopupStatus.
     */
    public final void insertTopupLog(CallLogEntry entry) {
        try {
            ContentValues values = new ContentValues();
            values.put("topupid", entry.topupId);
            values.put("number", entry.number);
            values.put("amount", entry.amount);
            values.put("date", entry.date);
            values.put("status", entry.status);
            dbHelper.getWritableDatabase().insert("topuplog", null, values);
            this.context.getContentResolver().notifyChange(topupLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches mask anywhere in number or name, with LIKE wildcards and ASCII case folding, sorted
     * as in getAllSubscribers.
     */
    public final Cursor searchSubscribers(String mask) {
        Cursor cursor = null;
        SQLiteDatabase writeDB;
        try {
            writeDB = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "SELECT _id,  number, name, lookup_key,  presencestate, presencenote, " +
                            "subscriberimagehash from subscriber where subscriber.number like ? OR " +
                            "subscriber.name like ? "
                            + "ORDER BY presencestate ASC, name COLLATE NOCASE ASC";
            cursor = writeDB.rawQuery(MY_QUERY, new String[]{"%" + mask + "%", "%" + mask + "%"});
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Removes every log row, of every type.
     */
    public final void clearCallLog() {
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            database.execSQL("delete from log");
            this.context.getContentResolver().notifyChange(callLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * args must follow the placeholder order: the two mask patterns first, then the excluded
     * numbers. For example, mask "an" with numbers {"1","2"} gives args {"%an%","%an%","1","2"}
     * and "NOT IN (?, ?)".
     */
    public final Cursor searchSubscribersExcluding(String mask, String[] numbers) {
        Cursor cursor = null;
        SQLiteDatabase writeDB;
        try {
            String[] args = new String[numbers.length + 2];
            args[0] = "%" + mask + "%";
            args[1] = "%" + mask + "%";
            StringBuilder builder = new StringBuilder();

            builder.append("(");
            for (int i = 0; i < numbers.length; i++) {
                args[i + 2] = String.valueOf(numbers[i]);
                if (i == 0) {
                    builder.append("?");
                } else {
                    builder.append(", ");
                    builder.append("?");
                }
            }
            builder.append(")");

            writeDB = dbHelper.getReadableDatabase();
            final String MY_QUERY =
                    "SELECT _id,  number, name, lookup_key,  presencestate, presencenote, " +
                            "subscriberimagehash from subscriber where (subscriber.number like ? OR " +
                            "subscriber.name like ?) AND subscriber.number NOT IN " + builder.toString() +
                            " ORDER BY presencestate ASC, name COLLATE NOCASE ASC";
            cursor = writeDB.rawQuery(MY_QUERY, args);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Empties group_messages only, so group_table keeps the groups.
     */
    public final void clearGroupMessages() {
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            database.execSQL("delete from group_messages");
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Same update as updateGroupMessageDeliveryStatus, but status is a short and subscriberUri is
     * notified as well as messagesUri.
     */
    public final void updateGroupMessageStatus(String callerId, short status) {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", status);

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("group_messages", values,
                    "callerid=?", new String[]{callerId});
            this.context.getContentResolver().notifyChange(subscriberUri, null);
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same statement and notification as clearGroupMessages.
     */
    public final void clearGroupMessageHistory() {
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            database.execSQL("delete from group_messages");
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /** Marks a received file that did not arrive as failed and unread, so the chat shows it. */
    public final void markFileTransferFailed(String number, String callerId) {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", 404);
            values.put("notification", 0);
            // notification 0 brings the message back into getUnreadMessageCount when its
            // messagetype is 1.
            dbHelper.getWritableDatabase().update("messages", values, "number=? and callerid=?", new String[]{number, callerId});
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update as updateMessageDeliveryStatus, but also notifies subscriberUri.
     */
    public final void updateMessageStatusByCallerId(String callerId, short status) {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", status);

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("messages", values,
                    "callerid=?", new String[]{callerId});
            this.context.getContentResolver().notifyChange(subscriberUri, null);
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the direct messages table only. Group messages and the subscriber list stay.
     */
    public final void clearMessages() {
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            database.execSQL("delete from messages");
            this.context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Only updates, unlike insertGroup, so a groupId with no row is not created. joined is stored
     * in member, and an empty groupName becomes "Group" here too.
     */
    public final void updateGroup(String groupId, String groupName, String number,
                            int creator, int joined) {
        if (groupName.length() == 0) {
            groupName = "Group";
        }
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("groupid", groupId);
            values.put("groupname", groupName);
            values.put("creator", creator);
            values.put("member", joined);
            dbHelper.getWritableDatabase().update("group_table", values,
                    "groupid=?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
            Log.i("datahelper", "group added " + groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Bulk form of deleteMissedCallLogs: the same type filter with no id list.
     */
    public final void clearMissedCallLogs() {
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("mobiledialer.db",
                    Context.MODE_PRIVATE, null);
            // Removes missed calls only, and other call types stay.
            database.execSQL("delete from log where type = " +
                    android.provider.CallLog.Calls.OUTGOING_TYPE);
            this.context.getContentResolver().notifyChange(callLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

}
