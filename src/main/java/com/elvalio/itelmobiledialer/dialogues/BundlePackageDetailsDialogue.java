/*
 * Shows one bundle package's details in a dialog-like window with a transparent background, filled
 * from the launching intent's extras. The expiry date and remaining minutes rows are hidden when
 * their extra is null or empty. A subscribed package shows its selected marker and, when its
 * auto-renew status is 1 or 2, a cancel button. The activate, cancel and close buttons each get a
 * listener object that is handed this activity.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;

public class BundlePackageDetailsDialogue extends Activity
{
	/**
	 * These fields hold the intent extras copied in onCreate; absent int extras default to 0.
	 */
	String packageName, packagePrice;
	int packageId;
	int subscribed;
	private TextView packageTitleView, remainingMinutesView, packagePriceView, ratePerMinuteView, expireDateView, packageInfoView;
	private Button activateButton, cancelButton;
	private RelativeLayout remainingMinutesLayout, expireDateLayout;
	private String ratePerMinute, expiryDate;
	private String minutesAvailable, availableMinutesText;

	private ImageView closeButton;

	private int autoRenewStatus;

	@Override
	public final void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_package_bundle_details);
		// A transparent window background lets the screen underneath show around the layout, so
		// the activity looks like a dialog.
		getWindow().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
		packageName=getIntent().getStringExtra("packageName");
		minutesAvailable=getIntent().getStringExtra("minutesAvailable");
		packagePrice=getIntent().getStringExtra("packagePrice");		
		ratePerMinute=getIntent().getStringExtra("ratePerMinute");
		expiryDate=getIntent().getStringExtra("expiryDate");
		String packageInfo = getIntent().getStringExtra("packageInfo");
		packageId=getIntent().getIntExtra("packageID", 0);
		getIntent().getIntExtra("randomColor", -1);
		autoRenewStatus=getIntent().getIntExtra("auto_renew_status", 0);
		subscribed=getIntent().getIntExtra("isSubscribed",0);
		availableMinutesText=getIntent().getStringExtra("get_avaiable_mins");

		closeButton=(ImageView)findViewById(R.id.packageDialogCrossButton);
		packageTitleView=(TextView)findViewById(R.id.package_bundle_title);
		remainingMinutesView =(TextView)findViewById(R.id.remaining_minutes);
		packagePriceView=(TextView)findViewById(R.id.package_price);
		ratePerMinuteView =(TextView)findViewById(R.id.rate_per_minute);
		expireDateView=(TextView)findViewById(R.id.expire_date);
		packageInfoView=(TextView)findViewById(R.id.package_bundle_info);
		LinearLayout mainWindow=(LinearLayout)findViewById(R.id.main_window);
		remainingMinutesLayout=(RelativeLayout)findViewById(R.id.remaining_minutes_layout);
		expireDateLayout=(RelativeLayout)findViewById(R.id.expire_date_layout);
		activateButton=(Button)findViewById(R.id.buttonActivate);
		cancelButton=(Button)findViewById(R.id.buttonCancel);

		if(expiryDate==null ||expiryDate.length()==0)
		{
			expireDateLayout.setVisibility(View.GONE);
		}
		else {
			expireDateView.setText(expiryDate);
		}

		if(minutesAvailable==null ||minutesAvailable.length() ==0)
		{
			remainingMinutesLayout.setVisibility(View.GONE);
		}
		else {
			remainingMinutesView.setText(minutesAvailable);
		}

		if (packageInfo != null) {
			packageInfoView.setText(packageInfo);
		}
		// Runs after the packageInfo text is set, so for a subscribed package a non-empty
		// available-minutes text replaces it, limited to three lines.
		if(subscribed==1){
			if(availableMinutesText!=null && availableMinutesText.length()>0){
				packageInfoView.setText(availableMinutesText);
				packageInfoView.setMaxLines(3);
			}
		}
		

		// String concatenation means name Gold and price 5 give "Gold $5"; a missing extra appears
		// as the word null.
		packageTitleView.setText(packageName+" " + "$" + packagePrice);

		ratePerMinuteView.setText(ratePerMinute);

		packagePriceView.setText("$" + packagePrice);

		// When the package is not subscribed, the cancel button keeps whatever visibility the
		// layout gives it.
		if(subscribed ==0){

			findViewById(R.id.package_selected).setVisibility(View.GONE);
		}
		else {    //Set Cancel Button

			// Statuses 1 and 2 both show the cancel button; any other value, including the default
			// 0, hides it.
			if(autoRenewStatus== 2)
			{
				cancelButton.setVisibility(View.VISIBLE);
			}
			else if(autoRenewStatus== 1)
			{
				cancelButton.setVisibility(View.VISIBLE);
			}
			else {
				cancelButton.setVisibility(View.GONE);
			}
		}

		activateButton.setOnClickListener(new ActivateClickListener(BundlePackageDetailsDialogue.this));
		cancelButton.setOnClickListener(new CancelClickListener(BundlePackageDetailsDialogue.this));
		closeButton.setOnClickListener(new CloseClickListener(BundlePackageDetailsDialogue.this));
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}
}
