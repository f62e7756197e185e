package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ivitta_apps_limited.hya.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks which of a contact's numbers to use. "ListOfNumbers" holds "PhoneList": the contact's name,
 * then its numbers. The picked number returns as "NumberPicked" with the request's "Action" as
 * "Return Action".
 */
public class ConfirmDialogue extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pick_number);
        Bundle numbers = getIntent().getBundleExtra("ListOfNumbers");
        List<String> phoneList = (ArrayList<String>) numbers.getSerializable("PhoneList");
        List<String> choices = phoneList.subList(1, phoneList.size());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, choices));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("Return Action", getIntent().getStringExtra("Action"))
                    .putExtra("NumberPicked", choices.get(position)));
            finish();
        });
        setContentView(list);
    }
}
