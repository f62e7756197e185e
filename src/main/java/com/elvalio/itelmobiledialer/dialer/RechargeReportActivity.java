/*
 * Shows the recharge history and the package history for the saved account. onCreate reads
 * historyType from the intent (0 when absent) and the credentials from preferences, then binds two
 * adapters to the records and packages lists. If any network is connected, it starts
 * RechargeHistoryTask and, one second later, PackageHistoryTask on their own threads, handing each
 * task its list and this activity as callback. The tasks report through onRequestStatus, which
 * does all of its UI work through handler posts.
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
import com.elvalio.itelmobiledialer.util.ListUtil;

import java.util.ArrayList;
import java.util.Collections;

import app.report.PackageHistoryTask;
import app.report.PackageReportAdapter;
import app.report.PackageReportItem;
import app.report.RechargeHistoryTask;
import app.report.RechargeReportCallback;
import app.report.RechargeShareReportAdapter;
import app.report.ReportItem;

public class RechargeReportActivity extends Activity implements
		View.OnClickListener, RechargeReportCallback {
	private SharedPreferences prefs = null;
	private String username;
	private String password;
	ArrayList<ReportItem> records = new ArrayList<ReportItem>();
	ArrayList<PackageReportItem> packages = new ArrayList<PackageReportItem>();
	RechargeShareReportAdapter recordAdapter;
	PackageReportAdapter packageAdapter;
	ListView recordList;
	ListView packageList;
	LinearLayout noDataLayout;
	Handler handler = new Handler();
	public final static int defaultType = 0;
	int historyType = 0;

	/**
	 * Status 1 and 2 show a timeout toast, 3 only logs and 4 refreshes both lists; any other value
	 * does nothing. The Runnables run on the thread that created handler, which is the one that
	 * built the activity.
	 */
	@Override
	public void onRequestStatus(int status) {
		switch (status) {
		case 1:
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					Toast.makeText(RechargeReportActivity.this,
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
					Toast.makeText(RechargeReportActivity.this,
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
					packageAdapter.notifyDataSetChanged();
					// The no-data layout shows only when both lists are empty. Each section's
					// title shows, and its list height is adjusted, only when that section has
					// rows.
					if (records.size() == 0 && packages.size() == 0) {
						noDataLayout.setVisibility(View.VISIBLE);

					}
					if (records.size() != 0) {
						findViewById(R.id.titleRechargeText).setVisibility(
								View.VISIBLE);
						ListUtil.adjustHeight(recordList);

					}
					if (packages.size() != 0) {
						findViewById(R.id.titlepackageText).setVisibility(
								View.VISIBLE);
						ListUtil.adjustHeight(packageList);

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
		// historyType keeps the value of defaultType, 0, when the extra is missing, and it goes
		// unchanged to both tasks.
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

		recordAdapter = new RechargeShareReportAdapter(this, getLayoutInflater(),
				records);
		packageAdapter = new PackageReportAdapter(this, getLayoutInflater(), packages);
		recordList = (ListView) findViewById(android.R.id.list);
		packageList = (ListView) findViewById(R.id.listPkg);
		boolean isInternetConnected = false;

		// Any network entry in the CONNECTED state counts, and the loop stops at the first one.
		// With no manager or no entries the flag stays false and only the toast is shown.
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

			// The task gets the same records list the adapter shows, so rows it adds appear after
			// the status-4 refresh.
			Thread t1 = new Thread(new RechargeHistoryTask(this, handler,
					historyType, username, password, records,this));
			t1.start();
			
			// Blocks onCreate for one second, so the package task starts about a second after the
			// recharge task.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Thread t2 = new Thread(new PackageHistoryTask(this, handler,
					historyType, username, password, packages,this));
			t2.start();

		} else {

			Toast.makeText(this, "No active internet connection",
					Toast.LENGTH_SHORT).show();

		}
		// A ReportItem instance, and below a PackageReportItem instance, serves as the comparator.
		Collections.sort(records, new ReportItem());
		Collections.sort(packages, new PackageReportItem());
		recordList.setAdapter(recordAdapter);
		packageList.setAdapter(packageAdapter);

		View v = findViewById(R.id.home);

		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				backToHome();

			}

		});
	}

	/**
	 * Refreshes both lists each time the screen comes back, picking up rows added while it was in
	 * the background.
	 */
	@Override
	protected final void onResume() {
		super.onResume();

		recordAdapter.notifyDataSetChanged();
		packageAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(final View v) {

		// Only R.id.back is handled. The delete button registered in onCreate has a different id
		// and falls through.
		switch (v.getId()) {

		case R.id.back:

			onBackPressed();

			break;

		}

	}

	/**
	 * Opens RootActivity with the switch_to_home extra and finishes, so this screen is not left
	 * beneath it.
	 */
	private void backToHome() {
		Intent i = new Intent(RechargeReportActivity.this, RootActivity.class);
		i.putExtra("switch_to_home", "switch_to_home");
		RechargeReportActivity.this.startActivity(i);
		RechargeReportActivity.this.finish();

	}

}
