/*
 * Shows the payment history for the saved account. onCreate reads historyType from the intent and
 * the credentials from preferences, then binds one adapter to records. If any network is
 * connected, it starts RechargeHistoryNewTask on its own thread with that list and this activity
 * as callback. The task reports back through onRequestStatus.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ivitta_apps_limited.hya.R;

import java.util.ArrayList;
import java.util.Collections;

import app.report.PaymentReportAdapter;
import app.report.PaymentReportItem;
import app.report.RechargeHistoryNewTask;
import app.report.RechargeReportNewCallback;

public class RechargeReportActivityNew extends Activity implements
		View.OnClickListener, RechargeReportNewCallback {
	private SharedPreferences prefs = null;
	private String username;
	private String password;
	ArrayList<PaymentReportItem> records = new ArrayList<PaymentReportItem>();
	PaymentReportAdapter recordAdapter;
	ListView recordList;
	LinearLayout noDataLayout;
	Handler handler = new Handler();
	public final static int defaultType = 0;
	int historyType = 0;

	/**
	 * Status 1 and 2 show a timeout toast through handler, 3 only logs, and 4 refreshes the list
	 * and shows the no-data layout when it has no rows. Other values do nothing.
	 */
	@Override
	public void onRequestStatus(int status) {
		switch (status) {
		case 1:
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					Toast.makeText(RechargeReportActivityNew.this,
							"Timeout.Please try again later", Toast.LENGTH_SHORT)
							.show();
				}
			});

			Log.d("http", "First request failed");
			break;
		case 2:
			Log.d("http", "Second Request failed");
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					Toast.makeText(RechargeReportActivityNew.this,
							"Timeout.Please try again later", Toast.LENGTH_SHORT)
							.show();
				}
			});
			break;
		case 3:
			Log.d("http", "Parse Failure");
			break;
		case 4:
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					recordAdapter.notifyDataSetChanged();
					if (records.size() == 0) {
						noDataLayout.setVisibility(View.VISIBLE);

					}
					
					
				}

			});
			break;
		}

	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_report_main);
		TextView text = (TextView) findViewById(R.id.titleText);
		Bundle bundle = getIntent().getExtras();
		ImageButton delete=(ImageButton)findViewById(R.id.deleteImageButton);
		delete.setOnClickListener(this);
		// Without the extra, historyType stays 0, the value of defaultType.
		if (null != bundle && bundle.containsKey("historyType")) {
			historyType = bundle.getInt("historyType");

		}
		Log.e("jdoe", "listType = " + historyType);
		noDataLayout = (LinearLayout) findViewById(R.id.noDataAvailable);
		noDataLayout.setVisibility(View.GONE);

		prefs = getApplicationContext().getSharedPreferences("MobileDialer",
				Context.MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");

		recordAdapter = new PaymentReportAdapter(this, getLayoutInflater(),
				records);
		recordList = (ListView) findViewById(android.R.id.list);
		boolean isInternetConnected = false;

		// The first network entry found in the CONNECTED state sets the flag. If there is none, a
		// toast is shown and no task starts.
		ConnectivityManager connectivityMngr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityMngr != null) {
			NetworkInfo[] netInfo = connectivityMngr.getAllNetworkInfo();

			if (netInfo != null) {
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						isInternetConnected = true;
						break;
					}
				}
			}
		}
		if (isInternetConnected) {

			// The task fills the same list the adapter displays, running on its own thread.
			Thread t1 = new Thread(new RechargeHistoryNewTask(this, handler,
					historyType, username, password, records, this));
			t1.start();

		} else {

			Toast.makeText(this, "No active internet connection",
					Toast.LENGTH_SHORT).show();

		}
		// A PaymentReportItem instance serves as the comparator.
		Collections.sort(records, new PaymentReportItem());
		recordList.setAdapter(recordAdapter);

		View v = findViewById(R.id.home);

		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				backToHome();

			}

		});
	}

	/**
	 * Refreshes the list whenever the screen returns, so rows added in the background show.
	 */
	@Override
	protected final void onResume() {
		super.onResume();

		recordAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {

		case R.id.back:

			onBackPressed();

			break;

		}

	}

	/**
	 * Returns to RootActivity with the switch_to_home extra and closes this screen.
	 */
	private void backToHome() {
		Intent i = new Intent(RechargeReportActivityNew.this,
				RootActivity.class);
		i.putExtra("switch_to_home", "switch_to_home");
		RechargeReportActivityNew.this.startActivity(i);
		RechargeReportActivityNew.this.finish();

	}
}
