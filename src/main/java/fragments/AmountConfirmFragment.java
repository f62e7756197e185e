/*
 * Shows a confirmation page, built in code, from the "packageName" and "amount" string arguments,
 * with buttons to go on to recharge or go back.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.recharge.RechargeSelectionFragmentActivity;
import com.ivitta_apps_limited.hya.R;

/**
 * Confirms the deal chosen on the chart: its name and the amount ("amount") to pay. Confirm goes
 * on to the recharge hub to pay it; cancel goes back to the chart.
 */
public class AmountConfirmFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments; requireArguments throws otherwise.
        Bundle args = requireArguments();
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundResource(R.color.bubble_he);
        TextView summary = new TextView(getContext());
        summary.setId(R.id.pkgConfirmText);
        // For example, packageName "Talk" with amount "5" shows "Talk: $5". A missing key appears
        // as "null".
        summary.setText(args.getString("packageName") + ": $" + args.getString("amount"));
        page.addView(summary);
        Button confirm = new Button(getContext());
        confirm.setText(R.string.confirm);
        // Opens the recharge hub as a new activity, and this fragment stays on the back stack
        // below it.
        confirm.setOnClickListener(v -> startActivity(new Intent(getContext(), RechargeSelectionFragmentActivity.class)));
        page.addView(confirm);
        Button cancel = new Button(getContext());
        cancel.setText(R.string.cancel);
        // Popping the back stack returns to whatever fragment was replaced to show this one.
        cancel.setOnClickListener(v -> getParentFragmentManager().popBackStack());
        page.addView(cancel);
        return page;
    }
}
