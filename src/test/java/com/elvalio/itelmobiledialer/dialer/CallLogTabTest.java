/*
 * Puts calls into the DataHelper database and checks how the call log tab shows them and acts on
 * them. One test hosts the tab in RootActivity in display mode 0 through TabHosting; the other
 * builds CallLogActivity on its own. Both wait for the list loader before touching rows, because
 * the list fills after setup returns. Every activity controller goes into screens, and teardown
 * destroys those activities before closing the shared DataHelper instance, so each test starts
 * with the database closed.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ContactRecord;
import app.contacts.DataHelper;

@RunWith(RobolectricTestRunner.class)
public class CallLogTabTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the tests and by TabHosting.host, and emptied of live activities only in
     * closeDatabase.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeDatabase() {
        // The activities are torn down first and the database handle after them, in that order.
        screens.forEach(screen -> screen.pause().stop().destroy());
        DataHelper.getInstance(context).close();
    }

    /**
     * Inserts one call with a fixed 65-second duration; type is narrowed to short, which the small
     * values used here survive.
     */
    private void insertCall(String number, int type, long date) {
        ContactRecord record = new ContactRecord();
        record.number = number;
        record.type = (short) type;
        record.date = date;
        record.duration = 65;
        DataHelper.getInstance(context).insertCallLog(record);
    }

    /** Waits for the first page's loader to fill the list, and returns the list. */
    private static ListView loadedList(View page, int rows) throws InterruptedException {
        ListView list = page.findViewById(R.id.list_call_logs);
        // waitFor polls until the loader has delivered; the assertEquals after it fails with both
        // counts if the list never reached the expected size.
        waitFor(() -> list.getCount() == rows);
        assertEquals(rows, list.getCount());
        return list;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, and idling the main looper then
        // runs any work posted while the row was bound.
        View row = list.getAdapter().getView(position, null, list);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    @Test
    public void aCallShowsInTheRecentTabAndItsTapFillsTheDialpad() throws Exception {
        // With first_launch off, the dialpad opens no first-run screens.
        context.getSharedPreferences("MobileDialer", 0).edit().putBoolean("first_launch", false).commit();
        insertCall("5551234", 1, System.currentTimeMillis());
        RootActivity root = Robolectric.buildActivity(RootActivity.class,
                new Intent().putExtra("RootActivityDisplayMode", 0)).setup().get();
        // Starts the current tab's child activity, which Robolectric alone would only record.
        TabHosting.host(root, screens);
        CallLogActivity recent = (CallLogActivity) root.getCurrentActivity();

        ListView list = loadedList(recent.findViewById(R.id.call_log_pager), 1);
        View row = row(list, 0);
        assertEquals("5551234", ((android.widget.TextView) row.findViewById(R.id.pcl_name)).getText().toString());
        // Tapping the row's log_item switches to the dialpad tab; TabHosting's listener starts
        // that tab's activity, so getCurrentActivity then returns the dialpad.
        row.findViewById(R.id.log_item).performClick();

        assertEquals("dialpad", root.getTabHost().getCurrentTabTag());
        EditText number = root.getCurrentActivity().findViewById(R.id.dial_number);
        assertEquals("5551234", number.getText().toString());
    }

    @Test
    public void selectionDeleteRemovesTheCheckedRowsOnly() throws Exception {
        // Dates one second apart give the rows a fixed order, with 200 in the middle whichever way
        // the list is sorted.
        long now = System.currentTimeMillis();
        insertCall("100", 0, now);
        insertCall("200", 1, now - 1000);
        insertCall("300", 2, now - 2000);
        ActivityController<CallLogActivity> controller = Robolectric.buildActivity(CallLogActivity.class).setup();
        screens.add(controller);
        CallLogActivity recent = controller.get();
        ListView list = loadedList(recent.findViewById(R.id.call_log_pager), 3);

        // Turns on selection mode so each row's item_select checkbox can be ticked; take_action
        // then deletes the ticked rows.
        recent.findViewById(R.id.delete_call_log).performClick();
        ((CheckBox) row(list, 0).findViewById(R.id.item_select)).setChecked(true);
        ((CheckBox) row(list, 2).findViewById(R.id.item_select)).setChecked(true);
        recent.findViewById(R.id.take_action).performClick();

        // Only the unticked middle row, 200, may be left; try-with-resources closes the cursor.
        try (Cursor left = DataHelper.getInstance(context).getCallLogs(50)) {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals("200", left.getString(left.getColumnIndex("number")));
        }
    }
}
