/*
 * Presents the menu of recharge methods and routes each choice to one of two places. Some choices
 * start a separate activity; others go to the host activity through
 * OnRechargeSelectedListener.navigateTo, with a screen key and a null second argument.
 * onCreateView registers this fragment as click handler for the seven option rows and the back
 * button, and the home view triggers the activity's back handling. onAttach must have succeeded
 * before onClick runs, since the navigateTo branches use the listener it stores.
 */
package app.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.dialer.RechargeReportActivityNew;
import com.elvalio.itelmobiledialer.recharge.BalanceTransferActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeOnlineActivity;

public class RechargeOptionsFragment extends Fragment implements OnClickListener {
    OnRechargeSelectedListener listener;
    ImageButton backButton;
    private ViewGroup rootView = null;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnRechargeSelectedListener; otherwise attaching fails with
            // ClassCastException and the caught exception is not kept as the cause.
            this.listener = (OnRechargeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_recharge_options, null);
        ((RelativeLayout) this.rootView.findViewById(R.id.rlCreditCard)).setOnClickListener(this);
        ((RelativeLayout) this.rootView.findViewById(R.id.rl_recharge_card)).setOnClickListener(this);
        ((RelativeLayout) this.rootView.findViewById(R.id.rl_app_purchase)).setOnClickListener(this);
        ((RelativeLayout) this.rootView.findViewById(R.id.rl_app_voucher)).setOnClickListener(this);
        ((RelativeLayout) this.rootView.findViewById(R.id.rl_app_balance_transfer)).setOnClickListener(this);
        ((RelativeLayout) this.rootView.findViewById(R.id.rlPaypal)).setOnClickListener(this);
        ((RelativeLayout) this.rootView.findViewById(R.id.rlRechargeHistory)).setOnClickListener(this);
        this.backButton = (ImageButton) this.rootView.findViewById(R.id.backImageButton);
        this.backButton.setOnClickListener(this);
        this.rootView.findViewById(R.id.home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().onBackPressed();
            }
        });
        return this.rootView;
    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs rather than an else chain, so each click is tested against
        // every id in turn. The option rows use distinct resource ids, and the back button check
        // runs last.
        if (v.getId() == R.id.rlCreditCard) {
            startActivity(new Intent(requireActivity(), RechargeOnlineActivity.class));
        }
        if (v.getId() == R.id.rlPaypal) {
            // These string keys are passed unchanged to the host, which decides which screen each
            // one names.
            this.listener.navigateTo("PAYPAL_AMOUNT_SELECTION", null);
        }
        if (v.getId() == R.id.rl_app_purchase) {
            this.listener.navigateTo("APP_PURCHASE_AMOUNT_SELECTION", null);
        }
        if (v.getId() == R.id.rl_recharge_card) {
            this.listener.navigateTo("RECHARGE_CARD_OPTIONS", null);
        }
        if (v.getId() == R.id.rl_app_voucher) {
            this.listener.navigateTo("RECHARGE_VOUCHER_OPTIONS", null);
        }
        if (v.getId() == R.id.rl_app_balance_transfer) {
            startActivity(new Intent(requireActivity(), BalanceTransferActivity.class));
        }
        if (v.getId() == R.id.rlRechargeHistory) {
            // Recharge history opens an activity here, not RechargeHistoryFragment.
            startActivity(new Intent(requireActivity(), RechargeReportActivityNew.class));
        }
        if (v.getId() == this.backButton.getId()) {
            // Back here goes through onBackPressed, while the voucher and history screens pop the
            // fragment back stack directly.
            this.requireActivity().onBackPressed();
        }
    }
}
