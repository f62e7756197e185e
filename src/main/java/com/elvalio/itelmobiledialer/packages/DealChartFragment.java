/*
 * Lets the user pick a talk-time package on a circular dial and pass the matching dollar amount to
 * a confirmation screen. onCreateView wires up the HoloCircleSeekBar, its dial labels and the
 * buttons. Each dial change arrives in onBarValueChanged, which maps the minute value to an amount
 * and keeps it in selectedAmount. Confirm shows a wait dialog and posts a FinishProgressTask on
 * the handler. A second later that task dismisses the dialog and adds AmountConfirmFragment, which
 * carries the amount in this fragment's arguments.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ivitta_apps_limited.hya.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import fragments.AmountConfirmFragment;

public class DealChartFragment extends Fragment implements HoloCircleSeekBar.ValueChangeListener {
    private HoloCircleSeekBar seekBar;
    private TextView talkTimeView;
    private TextView validDateView;
    private TextView amountView;
    /**
     * Minute range of the dial. It is pushed to the bar in onCreateView and divided by 8 to size
     * the eight amount sectors, 25 minutes each.
     */
    private int maxValue = 200;
    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * Seven days in milliseconds (7 × 24 × 3600 × 1000), added to the current time to get the
     * validity date.
     */
    private long validityMillis = 604800000;
    private Bundle fragmentArgs;
    private ArrayList<String> amountLabels = new ArrayList<>();
    private ArrayList<Integer> amountValues = new ArrayList<>();
    /**
     * Dollar amount sent to the confirmation screen. It starts at 2, the amount for the lowest
     * sector, and keeps that until the dial reports a change.
     */
    private int selectedAmount = 2;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_minutes_deal_chart, viewGroup, false);
        seekBar = (HoloCircleSeekBar) view.findViewById(R.id.sb_chart);
        // Overrides any max set in the layout attributes, so the bar's values line up with the
        // 25-minute sectors used in onBarValueChanged.
        seekBar.setMax(maxValue);
        seekBar.setListener(this);
        talkTimeView = (TextView) view.findViewById(R.id.tv_talktime);
        validDateView = (TextView) view.findViewById(R.id.tv_valid_date);
        amountView = (TextView) view.findViewById(R.id.tv_amount);

        ImageButton confirm = (ImageButton) view.findViewById(R.id.btn_confrim);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Each tap shows the dialog and schedules its own FinishProgressTask.
                showProgress(DealChartFragment.this);
            }
        });
        ImageButton cancel = (ImageButton) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The bar draws these by index clockwise from 3 o'clock in 45° steps, so index 6 sits at
        // the top (value 0) and index 7 at the first step. Each label then names the amount that
        // onBarValueChanged picks for the sector starting at that position, e.g. index 0 at 3
        // o'clock is value 50, which maps to $5.
        amountLabels.add("$5");
        amountLabels.add("$10");
        amountLabels.add("$15");
        amountLabels.add("$20");
        amountLabels.add("$25");
        amountLabels.add("$30");
        amountLabels.add("0");
        amountLabels.add("$2");

        // onBarValueChanged reads this list by sector. Index 1 covers 0–49 minutes, and each index
        // j from 2 to 7 covers 25·j to 25·j+24. Index 0 is never read.
        amountValues.add(0);
        amountValues.add(2);
        amountValues.add(5);
        amountValues.add(10);
        amountValues.add(15);
        amountValues.add(20);
        amountValues.add(25);
        amountValues.add(30);

        // The bar keeps this list itself and draws its first eight entries, so it must be filled
        // before the first draw.
        seekBar.setLabels(amountLabels);

        ImageButton backButton = (ImageButton) view.findViewById(R.id.backImageButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Kept so showAmountConfirmation can add the amount to it. It must be non-null by then,
        // because putString is called on it directly.
        fragmentArgs = getArguments();
        long validDate = System.currentTimeMillis() + validityMillis;
        String date = new SimpleDateFormat("dd-MM-yyyy").format(validDate);
        validDateView.setText(getString(R.string.pkg_mins_remaining) + " " + date);

        // The no-argument Handler binds to the looper of the thread running onCreateView, so the
        // delayed task runs on that same thread and can touch views and fragments.
        handler = new Handler();
        return view;
    }

    @Override
    public final void onBarValueChanged(HoloCircleSeekBar seekBar) {
        talkTimeView.setText("Talk time:" + seekBar.getValue() + " min");
        // Worked example: num is 200 / 8 = 25. A value of 60 fails 60 < 50 at j = 1 and passes 60
        // < 75 at j = 2, so it maps to amountValues.get(2) = 5.
        int num = maxValue / 8;
        int i = Integer.valueOf(seekBar.getValue());
        if (i < num) {
            amountView.setText("Select Amount: $" + amountValues.get(1));
            selectedAmount = 2;
        } else {
            // At j = 7 the bound is 200, so a value of exactly 200 matches no j, and the previous
            // text and selectedAmount stay as they were.
            for (int j = 1; j < 8; j++) {
                if (i < num * (j + 1)) {
                    amountView.setText("Select Amount: $" + amountValues.get(j));
                    selectedAmount = amountValues.get(j);
                    return;
                }
            }
        }
    }

    static void showProgress(DealChartFragment dealChartFragment) {
        String msg = dealChartFragment.getString(R.string.please_wait);
        // Only a newly created dialog gets the coloured window background. A replacement dialog
        // shown in the else branch does not.
        if (dealChartFragment.progressDialog == null) {
            dealChartFragment.progressDialog = ProgressDialog.show(dealChartFragment.requireActivity(), "", msg, true);
            dealChartFragment.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(dealChartFragment.getResources().getColor(R.color.referral_link_text_color)));
        } else {
            if (dealChartFragment.progressDialog != null) {
                dealChartFragment.progressDialog.dismiss();
                dealChartFragment.progressDialog = null;
            }
            dealChartFragment.progressDialog = ProgressDialog.show(dealChartFragment.requireActivity(), "", msg, true);
        }
        // One second later the task dismisses the dialog and opens the confirmation screen on the
        // handler's thread.
        dealChartFragment.handler.postDelayed(new FinishProgressTask(dealChartFragment), 1000);
    }

    static void dismissProgress(DealChartFragment dealChartFragment) {
        if (dealChartFragment.progressDialog != null) {
            dealChartFragment.progressDialog.dismiss();
            dealChartFragment.progressDialog = null;
        }
    }

    static void showAmountConfirmation(DealChartFragment dealChartFragment) {
        FragmentTransaction supportFragment = dealChartFragment.requireActivity().getSupportFragmentManager().beginTransaction();
        AmountConfirmFragment amountConfirmFragment = new AmountConfirmFragment();
        // Stored as a string such as "5". The bundle is the one this fragment received, so the
        // same object stays attached to this fragment too.
        dealChartFragment.fragmentArgs.putString("amount", dealChartFragment.selectedAmount + "");
        amountConfirmFragment.setArguments(dealChartFragment.fragmentArgs);
        // add plus hide keeps this fragment and its dial state alive under the new one. With
        // addToBackStack, Back pops the confirmation and shows this fragment again.
        supportFragment.add(R.id.fl_container, amountConfirmFragment);
        supportFragment.hide(dealChartFragment);
        supportFragment.addToBackStack(null);
        supportFragment.commit();
    }
}
