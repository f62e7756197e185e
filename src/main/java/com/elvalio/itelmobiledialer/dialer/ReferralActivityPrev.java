/*
 * Shows the user's referral link, built from the referral server address in the SIP provider's
 * STUN info plus the stored username, with a back button and a click handler that only shows a
 * toast.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivitta_apps_limited.hya.R;

public class ReferralActivityPrev extends Activity {

	SharedPreferences prefs;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_referral_prev);
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		TextView referralTextView = (TextView) findViewById(R.id.referral_link);
		// The link is the referral server's referral page followed by the stored username, and an
		// absent username gives the bare page.
		referralTextView.setText(String.format("%s%s",
				SIPProvider.getStunInfo().referralServerUrl + "referral/",
				prefs.getString("username", "")));
	}

	/**
	 * Public with a single View parameter, which is the shape a layout's onClick attribute
	 * requires; it shows a short under-construction toast for whichever view calls it.
	 */
	public void onClick(View v) {
		Toast.makeText(getApplicationContext(), R.string.under_construction,
				Toast.LENGTH_SHORT).show();
	}
}
