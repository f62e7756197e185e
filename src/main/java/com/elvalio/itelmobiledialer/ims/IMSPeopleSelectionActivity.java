package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.profile.ProfilePictureHelper;
import com.ivitta_apps_limited.hya.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.contacts.DataHelper;

/**
 * The chat's people picker: lists the subscribers with their pictures. With
 * SELECT_SINGLE_BUDDY a tap returns "selectednumber"; otherwise the checked numbers return as
 * "selectednumbers", with "groupname" where showgroupname asked for one. existingnumbers are left
 * out, or, with showonlygroupmembers, are the only ones shown.
 */
public class IMSPeopleSelectionActivity extends Activity {
    private static IMSPeopleSelectionActivity shown;

    private final ArrayList<String> numbers = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private ListView list;
    private BaseAdapter adapter;
    private boolean single;

    /** Shows a contact's new picture in the picker on screen. */
    public static void onProfileImageUpdated(String number) {
        IMSPeopleSelectionActivity picker = shown;
        if (picker != null) {
            picker.runOnUiThread(picker.adapter::notifyDataSetChanged);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_people_selection);
        Intent intent = getIntent();
        String[] existing = intent.getStringArrayExtra("existingnumbers");
        single = intent.getBooleanExtra("SELECT_SINGLE_BUDDY", false);
        findViewById(R.id.group_name).setVisibility(intent.getBooleanExtra("showgroupname", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.people_done).setVisibility(single ? View.GONE : View.VISIBLE);
        if (intent.getBooleanExtra("showonlygroupmembers", false)) {
            numbers.addAll(Arrays.asList(existing));
            names.addAll(numbers);
        } else {
            DataHelper store = DataHelper.getInstance(this);
            try (Cursor cursor = existing == null ? store.getAllSubscribers() : store.getSubscribersExcluding(existing)) {
                while (cursor != null && cursor.moveToNext()) {
                    numbers.add(cursor.getString(cursor.getColumnIndex("number")));
                    names.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            }
        }
        list = findViewById(R.id.people_list);
        list.setChoiceMode(single ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_MULTIPLE);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return numbers.size();
            }

            @Override
            public Object getItem(int position) {
                return numbers.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.ims_people_row, parent, false);
                }
                CheckedTextView name = row.findViewById(R.id.people_name);
                name.setText(names.get(position) + "\n" + numbers.get(position));
                name.setChecked(list.isItemChecked(position));
                Bitmap picture = ProfilePictureHelper.getProfileImageBitmap(96, 96, IMSPeopleSelectionActivity.this, numbers.get(position));
                ImageView image = row.findViewById(R.id.people_image);
                if (picture == null) {
                    image.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    image.setImageBitmap(picture);
                }
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (single) {
                setResult(RESULT_OK, new Intent().putExtra("selectednumber", numbers.get(position)));
                finish();
            } else {
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.people_done).setOnClickListener(v -> {
            ArrayList<String> selected = new ArrayList<>();
            for (int i = 0; i < numbers.size(); i++) {
                if (list.isItemChecked(i)) {
                    selected.add(numbers.get(i));
                }
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("selectednumbers", selected)
                    .putExtra("groupname", ((EditText) findViewById(R.id.group_name)).getText().toString()));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = this;
    }

    @Override
    protected void onPause() {
        shown = null;
        super.onPause();
    }
}
