/*
 * Shows a list of SMS log rows from DataHelper, one per row with the number and date on the first
 * line and the message content on the second. The cursor is handed straight to a
 * SimpleCursorAdapter, and an empty-view placeholder appears when it has no rows.
 */
package com.elvalio.itelmobiledialer.sms;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ivitta_apps_limited.hya.R;

import app.contacts.DataHelper;

/** The SMS log: the newest message with each number, with its date. */
public class SMSHistoryFragmentActivity extends FragmentActivity {
    /**
     * Passed to getSmsLogs as its limit.
     */
    static final int LIMIT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.sms_history);
        Cursor log = DataHelper.getInstance(this).getSmsLogs(LIMIT);
        // CursorAdapter needs an "_id" column in the cursor; flags 0 turns off automatic
        // requerying.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, log,
                new String[] {"number", "content"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        // Only text1 is bound by hand; returning false for text2 lets the adapter put the
        // "content" column there itself.
        adapter.setViewBinder((view, cursor, column) -> {
            if (view.getId() == android.R.id.text1) {
                ((TextView) view).setText(cursor.getString(cursor.getColumnIndexOrThrow("number")) + "  "
                        + DateFormat.format("yyyy-MM-dd HH:mm", cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
                return true;
            }
            return false;
        });
        ListView list = findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
    }
}
