/*
 * Keeps two fragments in a list that backs the pager, and sends the delete button to whichever
 * page is current.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ivitta_apps_limited.hya.R;

import java.util.ArrayList;

import app.calllog.CallLogFragment;
import app.calllog.MissedCallLogFragment;
import app.calllog.FragmentListPagerAdapter;

/**
 * The recent-calls tab: pages all calls and the missed calls. Its delete button turns the
 * selection mode of the page shown on and off.
 */
public class CallLogActivity extends FragmentActivity {
    private final ArrayList<Fragment> pages = new ArrayList<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        // The order sets the page indices, 0 for all calls and 1 for missed calls, and the click
        // handler relies on it.
        pages.add(new CallLogFragment());
        pages.add(new MissedCallLogFragment());
        pager = findViewById(R.id.call_log_pager);
        pager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), pages));
        findViewById(R.id.delete_call_log).setOnClickListener(v -> {
            // The pager's current index maps directly into pages, because the adapter was given
            // this same list.
            Fragment page = pages.get(pager.getCurrentItem());
            // Any page that is not a CallLogFragment is cast to MissedCallLogFragment, so a third
            // kind of page would fail here.
            if (page instanceof CallLogFragment) {
                ((CallLogFragment) page).toggleSelectionMode();
            } else {
                ((MissedCallLogFragment) page).toggleSelectionMode();
            }
        });
    }
}
