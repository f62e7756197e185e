/*
 * Shows a fixed FAQ in an expandable list. onCreate fills an ordered list of five questions and a
 * map from each question string to a one-element list holding its answer, then hands both to
 * FaqExpandableListAdapter. The questions must be added before the map is filled, because its keys
 * are read back with questions.get(i). The back control defers to onBackPressed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.util.FaqExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FAQActivity extends Activity {


    /**
     * Sets the group order of the list; each entry is also a key in answers.
     */
    private ArrayList<String> questions = new ArrayList<>();
    /**
     * Keyed by exact question text, so two identical questions would share one entry and the later
     * put would win.
     */
    private HashMap<String, ArrayList<String>> answers = new HashMap<>();
    private ExpandableListView exListView;

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_faq);

        questions.add("What we can do with this application?");
        questions.add("Is it possible to make Outbound Call to any GSM number?");
        questions.add("All Contact will be auto loaded with IM App?");
        questions.add("Can I Top UP in my balance from Here?");
        questions.add("Can I use it for Free?");


        ArrayList<String> answer1 = new ArrayList<>();
        answer1.add("Well, you can make call, instant messing, transfer file, share location to you other friends who are using same application.");
        ArrayList<String> answer2 = new ArrayList<>();
        answer2.add("Right now you are enjoying a demo tour of this service. When you integrate white label application within your service (IP call gateway) then you can make outbound GSM call seamlessly. ");
        ArrayList<String> answer3 = new ArrayList<>();
        answer3.add("Your phone contact will be automatically synchronized in this application.");
        ArrayList<String> answer4 = new ArrayList<>();
        answer4.add("Sorry. You can\u2019t top up now. Actually we keep all payment Gateway interface here just for demonstration. Once you bring any payment gateway for your white label application, we can make it functional so that your end user can top up their balance.");
        ArrayList<String> answer5 = new ArrayList<>();
        answer5.add("You can use it to talk and Message as much as you want for free. You can also make call any of your friends number who are using the application.");


        // The question at index i pairs with answer i+1, so reordering the adds above changes
        // which answer each question gets.
        answers.put(questions.get(0), answer1);
        answers.put(questions.get(1), answer2);
        answers.put(questions.get(2), answer3);
        answers.put(questions.get(3), answer4);
        answers.put(questions.get(4), answer5);

        exListView = findViewById(R.id.elv_faq);

        FaqExpandableListAdapter adapter = new FaqExpandableListAdapter(this, questions, answers);
        exListView.setAdapter(adapter);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAQActivity.this.onBackPressed();
            }
        });

    }

}
