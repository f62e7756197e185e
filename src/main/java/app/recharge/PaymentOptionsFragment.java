/*
 * Shows the payment-option screen and hands each choice to the host activity. onAttach keeps the
 * activity as the OnRechargeSelectedListener. onCreateView inflates the layout and makes this
 * fragment the click handler for the four option rows and the back button. onClick maps the
 * clicked view's id to a navigation key for listener.navigateTo, so onAttach must have run before
 * any click arrives.
 */
package app.recharge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;

import app.payment.OnRechargeSelectedListener;

public class PaymentOptionsFragment extends Fragment implements View.OnClickListener {

	private ViewGroup rootView = null;
	/**
	 * Set only in onAttach; onClick uses it with no null check.
	 */
	OnRechargeSelectedListener listener;
	 ImageButton backButton;


	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnRechargeSelectedListener, or attaching fails with a
		// ClassCastException.
		try {
			listener = (OnRechargeSelectedListener) activity;
		} catch (ClassCastException e) {

			throw new ClassCastException(activity + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the XML root's layout parameters are not resolved against
		// container; the fragment framework attaches the returned view itself.
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_payment_options, null);
		RelativeLayout rlCreditCard = (RelativeLayout) rootView.findViewById(R.id.rlCreditCard);
		
		rlCreditCard.setOnClickListener(this);
		RelativeLayout rl_RechargeCard = (RelativeLayout) rootView.findViewById(R.id.rl_recharge_card);
		rl_RechargeCard.setOnClickListener(this);
		RelativeLayout rlPaypal = (RelativeLayout) rootView.findViewById(R.id.rlPaypal);
		 rlPaypal.setOnClickListener(this);
		RelativeLayout rlRechargeHistory = (RelativeLayout) rootView.findViewById(R.id.rlRechargeHistory);
		rlRechargeHistory.setOnClickListener(this);
		backButton = (ImageButton) rootView.findViewById(R.id.backImageButton);
		backButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// These keys must match the ones the host's navigateTo handles; no extra data is passed
		// (null).
		if(v.getId() == R.id.rlCreditCard)
			listener.navigateTo("CREDITCARD_AMOUNT_SELECTION", null);
		
		if(v.getId() == R.id.rlPaypal)
			listener.navigateTo("PAYPAL_AMOUNT_SELECTION", null);
		
		if(v.getId() == R.id.rl_recharge_card)
			listener.navigateTo("RECHARGE_CARD_OPTIONS", null);
		
		if(v.getId() == R.id.rlRechargeHistory)
			listener.navigateTo("RECHARGE_HISTORY", null);
		// Back goes through the activity's onBackPressed instead of popping the fragment manager
		// directly, as the other recharge screens do.
		if (v.getId() == backButton.getId())
			requireActivity().onBackPressed();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
