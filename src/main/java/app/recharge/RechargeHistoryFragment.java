/*
 * Lists recharge history entries generated in memory from the current time, grouped under date
 * headers. onCreateView formats the current time to minute precision and builds six HistoryEntry
 * objects stepping back in 10,000,000 ms steps. It hands them to HistoryAdapter, which shows each
 * entry's info, sender, date and time. HistoryEntry is a plain holder read through static
 * accessors. The back button pops the fragment stack; clicks on list items go to
 * HistoryItemClickListener.
 */
package app.recharge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ivitta_apps_limited.hya.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.payment.OnRechargeSelectedListener;

public class RechargeHistoryFragment extends Fragment implements View.OnClickListener {

	private ViewGroup rootView = null;
	OnRechargeSelectedListener listener;
	ImageButton backButton;

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnRechargeSelectedListener) activity;
		} catch (ClassCastException e) {

			throw new ClassCastException(activity + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_recharge_history, null);
		backButton = (ImageButton) rootView.findViewById(R.id.backImageButton);
		backButton.setOnClickListener(this);
		ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
		DateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.US);
		String resultdate;
		Date date = new Date();
		try {
			// Formatting and then parsing drops seconds and milliseconds, e.g. 14:37:52.123
			// becomes 14:37:00.000, so later subtractions start from a whole minute.
			date = sdfInput.parse(sdfInput.format(new Date()));
			resultdate = sdfInput.format(date);
		} catch (ParseException e) {
			resultdate = "";
			e.printStackTrace();
		}
		// Each pass adds one entry at the current resultdate, steps date back 10,000,000 ms (2 h
		// 46 min 40 s) and adds a second entry there. The next pass reuses that time, so the six
		// times are t, t-10M, t-10M, t-20M, t-20M, t-30M.
		for (int i = 1; i <= 3; i++) {
			HistoryEntry entry = new HistoryEntry();
			// Arguments follow populate's order of rechargeBy, info, date, time. The formatted
			// string is split at its single space into "yyyy-MM-dd" and "HH:mm".
			HistoryEntry.populate(entry, "Recharge By: 88000000001", "Balance Transferred 100.0 USD", resultdate
					.substring(0, resultdate.indexOf(' ')), resultdate
							.substring(resultdate.indexOf(' ') + 1));
			entries.add(entry);
			HistoryEntry entry2 = new HistoryEntry();
			date = new Date(date.getTime() - 10000000L);
			resultdate = sdfInput.format(date);
			HistoryEntry.populate(entry2, "Recharge By: 8800000000002", "Balance Transferred 15.0 USD", resultdate.substring(0,
					resultdate.indexOf(' ')), resultdate
					.substring(resultdate.indexOf(' ') + 1));
			entries.add(entry2);
		}
		ListView historyListView = (ListView) rootView
				.findViewById(R.id.listViewRechargeHistory);
		historyListView.setAdapter(new HistoryAdapter(requireActivity(),
				entries));
		historyListView
				.setOnItemClickListener(new HistoryItemClickListener());
		return rootView;
	}

	/**
	 * Renders the shared entries list. Header visibility depends on each row's neighbour, so the
	 * list order built in onCreateView matters.
	 */
	final class HistoryAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<HistoryEntry> items;

		public HistoryAdapter(FragmentActivity activity, ArrayList<HistoryEntry> entries) {
			items = entries;
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// The position doubles as the id, so ids are only stable while the list is unchanged.
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so every visibility
			// set below starts from the layout's defaults.
			View view = inflater.inflate(
					R.layout.recharge_history_row_item, null);
			
			View headerTopLine = view.findViewById(R.id.header_line);
			TextView info = (TextView) view
					.findViewById(R.id.rechargeInfo);
			TextView rechargeby = (TextView) view
					.findViewById(R.id.rechargeBy);
			TextView date = (TextView) view
					.findViewById(R.id.rechargeDate);

			TextView time = (TextView) view
					.findViewById(R.id.rechargeTime);

			TextView headerDate = (TextView) view
					.findViewById(R.id.date_header);
			info.setText(HistoryEntry.getInfo(items.get(position)));
			time.setText(HistoryEntry.getTime(items.get(position)));
			date.setText(HistoryEntry.getDate(items.get(position)));
			rechargeby.setText(HistoryEntry.getRechargeBy(items
					.get(position)));
			headerDate.setText(HistoryEntry.getDate(items.get(position)));
			// The first row is always labelled Today. A later row hides its date header when its
			// date equals the previous row's date, ignoring case. For example, if t is 01:00, the
			// row at t-10M falls on the previous day and keeps its header, showing that date.
			if (position == 0) {
				headerDate.setText("Today");
				headerTopLine.setVisibility(View.VISIBLE);
			} else {
				if (HistoryEntry.getDate(items.get(position - 1))
						.equalsIgnoreCase(
								HistoryEntry.getDate(items.get(position))))
					headerDate.setVisibility(View.GONE);
				headerTopLine.setVisibility(View.GONE);
			}
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == backButton.getId()) {
			requireActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Fields start as empty strings, so the getters return "" for an entry that populate has never
	 * filled.
	 */
	static final class HistoryEntry {

		private String info = "";
		private String time = "";
		private String date = "";
		private String rechargeBy = "";

		/**
		 * Takes rechargeBy first and time last, which differs from the field declaration order;
		 * callers must pass the arguments in this order.
		 */
		static void populate(HistoryEntry entry, String rechargeBy, String info, String date,
				String time) {
			entry.info = info;
			entry.date = date;
			entry.time = time;
			entry.rechargeBy = rechargeBy;
		}

		static String getInfo(HistoryEntry entry) {
			return entry.info;
		}

		static String getTime(HistoryEntry entry) {
			return entry.time;
		}

		static String getDate(HistoryEntry entry) {
			return entry.date;
		}
		
		static String getRechargeBy(HistoryEntry entry) {
			return entry.rechargeBy;
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
