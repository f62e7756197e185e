/*
 * Runs DataHelper against Robolectric's SQLite, with the contact book faked by FakeContacts before
 * each test and the shared store closed after it. The tests check the version 6 schema with a call
 * log round trip, that a failed upgrade from version 1 keeps the old rows, and that a location
 * message is stored unchanged. They also cover the unread count across direct and group messages,
 * suffix matching of subscriber numbers, and leaving excluded numbers out of a search.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import testsupport.FakeContacts;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DataHelper store;

    @Before
    public void open() {
        // Two contacts whose numbers, 5551234 and 5559876, are the ones the tests later insert as
        // subscribers and message senders.
        FakeContacts.install(new Object[] {7L, "Alice", "lk-alice", "5551234", false},
                new Object[] {8L, "Bob", "lk-bob", "5559876", false});
        // The After method closes this store; the upgrade test relies on getInstance after close
        // opening the database again.
        store = DataHelper.getInstance(context);
    }

    @After
    public void close() {
        store.close();
    }

    @Test
    public void createsTheVersion6SchemaAndReadsBackACallLog() {
        SQLiteDatabase db = store.dbHelper.getReadableDatabase();
        assertEquals(6, db.getVersion());
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every schema object, and the type filter keeps only tables;
        // containsAll lets any extra tables pass.
        try (Cursor cursor = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        assertTrue(tables.containsAll(List.of("log", "sms_log", "subscriber", "messages", "group_messages",
                "group_table", "topuplog", "mobilemoneylog", "inapp_purchase_table")));

        ContactRecord call = new ContactRecord();
        call.number = "5551234";
        call.type = 2;
        call.date = 1_700_000_000_000L;
        call.duration = 42;
        store.insertCallLog(call);
        // The type-2 row inserted above must come back first, so number, date and duration are
        // read from moveToFirst and compared with what was inserted.
        try (Cursor cursor = store.getMissedCallLogs(50)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("5551234", cursor.getString(cursor.getColumnIndex("number")));
            assertEquals(1_700_000_000_000L, cursor.getLong(cursor.getColumnIndex("date")));
            assertEquals(42, cursor.getInt(cursor.getColumnIndex("duration")));
        }
    }

    /** A version 1 call log without the duration column cannot be copied into the new table. */
    @Test
    public void anUpgradeWhoseCopyFailsKeepsTheOldRows() {
        // A version 1 table is built by hand: the current log is dropped and recreated with a time
        // column and no duration, one row is added, and user_version is set to 1, so the next open
        // upgrades from 1.
        SQLiteDatabase old = store.dbHelper.getWritableDatabase();
        old.execSQL("drop table log");
        old.execSQL("create table log(_id integer primary key autoincrement, number text not null, type integer not null, time integer not null)");
        old.execSQL("insert into log(number, type, time) values('5551234', 1, 1000)");
        old.setVersion(1);
        // Closing and reopening through getInstance makes the helper find version 1 and run its
        // upgrade; the old row must still be readable afterwards.
        store.close();
        store = DataHelper.getInstance(context);
        try (Cursor cursor = store.dbHelper.getReadableDatabase().rawQuery("select number from log", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("5551234", cursor.getString(0));
        }
    }

    /** A location whose address has no first line is stored as it came. */
    @Test
    public void aLocationMessageWithoutAStreetLineKeepsItsContent() {
        Address address = new Address(Locale.UK);
        address.setLocality("London");
        shadowOf(store.geocoder).setFromLocation(List.of(address));
        MessageRecord record = new MessageRecord();
        record.number = "5551234";
        // The content must come back exactly as given, braces and coordinates included.
        record.messageContent = "location:{{51.5,-0.12}}";
        record.callerId = "call-1";
        record.date = 1_700_000_000_000L;
        store.insertMessage(record);
        try (Cursor cursor = store.dbHelper.getReadableDatabase().rawQuery("select messagecontent from messages where callerid='call-1'", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("location:{{51.5,-0.12}}", cursor.getString(0));
        }
    }

    @Test
    public void theUnreadCountAddsEqualDirectAndGroupCounts() {
        // Three direct and three group messages, all of messageType 1, with distinct callerIds and
        // dates 0 to 2; the expected count is 3 + 3 = 6.
        for (int i = 0; i < 3; i++) {
            MessageRecord direct = new MessageRecord();
            direct.number = "5551234";
            direct.messageType = 1;
            direct.messageContent = "hello " + i;
            direct.callerId = "call-" + i;
            direct.date = i;
            store.insertMessage(direct);
            MessageRecord group = new MessageRecord();
            group.number = "5551234";
            group.groupId = "group-1";
            group.messageType = 1;
            group.messageContent = "hi " + i;
            group.callerId = "group-call-" + i;
            group.date = i;
            store.insertGroupMessage(group);
        }
        assertEquals(6, store.getUnreadCount());
    }

    @Test
    public void aNumberMatchesASubscriberWhoseNumberItEndsWith() {
        // The subscriber is stored without the +1 prefix, while the reinstalled contact carries
        // +15551234; the match holds because +15551234 ends with 5551234, and findMatchingNumber
        // returns the stored form.
        store.insertSubscriber("5551234");
        FakeContacts.install(new Object[] {7L, "Alice", "lk-alice", "+15551234", false});
        assertTrue(store.isSubscriberMatch("+15551234"));
        assertEquals("5551234", store.findMatchingNumber("+15551234"));
    }

    @Test
    public void searchExcludingLeavesOutExcludedNumbersMatchedByNumber() {
        // Both numbers contain 555, so only the exclusion list keeps 5551234 out of the result.
        store.insertSubscriber("5551234");
        store.insertSubscriber("5559876");
        try (Cursor cursor = store.searchSubscribersExcluding("555", new String[] {"5551234"})) {
            List<String> numbers = new ArrayList<>();
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(cursor.getColumnIndex("number")));
            }
            assertEquals(List.of("5559876"), numbers);
        }
    }
}
