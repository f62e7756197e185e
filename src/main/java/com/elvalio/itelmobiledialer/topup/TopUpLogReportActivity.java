/*
 * Lists top-up log rows from DataHelper, with number and amount on the first line and a
 * status-and-date line built from the topup_status string on the second. A custom view binder
 * fills both lines, so the adapter's column mapping only chooses which views get bound.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;

import app.contacts.DataHelper;

/** The top-up log: each top-up's number and amount, with its status and date. */
public class TopUpLogReportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.topup_log);
        Cursor log = DataHelper.getInstance(this).getTopupLogs();
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, log,
                new String[] {"number", "date"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder((view, cursor, column) -> {
            // Every view other than text1, which here means text2, takes the else branch.
            if (view.getId() == android.R.id.text1) {
                ((TextView) view).setText(cursor.getString(cursor.getColumnIndexOrThrow("number")) + "  "
                        + cursor.getString(cursor.getColumnIndexOrThrow("amount")));
            } else {
                ((TextView) view).setText(getString(R.string.topup_status, cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                        DateFormat.format("yyyy-MM-dd HH:mm", cursor.getLong(cursor.getColumnIndexOrThrow("date")))));
            }
            // Always true, so the adapter never binds a raw column itself.
            return true;
        });
        ListView list = findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
    }
}
