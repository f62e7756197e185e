/*
 * Shows a recharge history screen built from six sample entries generated around the current time,
 * grouped under date headers. onCreateView inflates the layout and wires the back and delete
 * buttons to this fragment's onClick and the home view to the activity's back handling. It then
 * builds the entries and hands them to HistoryAdapter. HistoryAdapter renders each RechargeItem as
 * a row and decides per row whether to show a date header by comparing its date with the previous
 * entry's. The host activity must implement OnRechargeSelectedListener, which onAttach checks
 * before any view is created.
 */
package app.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ivitta_apps_limited.hya.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RechargeHistoryFragment extends Fragment implements OnClickListener {
    OnRechargeSelectedListener listener;
    ImageButton backButton;
    ImageButton deleteButton;
    private ViewGroup rootView = null;

    /**
     * Holder for one history row. All four fields start as empty strings, are set together through
     * the static setValues helper, and are read through static getters that take the item as an
     * argument.
     */
    static final class RechargeItem {
        private String amount = "";
        private String time = "";
        private String date = "";
        private String title = "";

        RechargeItem() {
        }

        static void setValues(RechargeItem item, String tempTitle, String tempAmount, String tempDate, String tempTime) {
            item.amount = tempAmount;
            item.date = tempDate;
            item.time = tempTime;
            item.title = tempTitle;
        }

        static String getAmount(RechargeItem item) {
            return item.amount;
        }

        static String getTime(RechargeItem item) {
            return item.time;
        }

        static String getDate(RechargeItem item) {
            return item.date;
        }

        static String getTitle(RechargeItem item) {
            return item.title;
        }
    }

    /**
     * Adapts a list of RechargeItem to ListView rows. The list passed in is kept by reference, not
     * copied, so changes to it affect the adapter's count and rows.
     */
    final class HistoryAdapter extends BaseAdapter {
        private ArrayList<RechargeItem> items;
        private LayoutInflater inflater;

        /**
         * Takes a raw ArrayList that is expected to hold only RechargeItem; any other element
         * fails with ClassCastException when getView casts it.
         */
        public HistoryAdapter(FragmentActivity fragmentActivity, ArrayList items) {
            this.items = items;
            this.inflater = LayoutInflater.from(fragmentActivity);
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The row id is just the position, so an item's id changes if the list order changes.
            return (long) position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so visibility changes made for one row never
            // carry over to another, and the branches below only need to hide views.
            View view = this.inflater.inflate(R.layout.recharge_history_row_item, null);
            View header_line = view.findViewById(R.id.header_line);
            TextView rechargeHistory = (TextView) view.findViewById(R.id.rechargeInfo);
            TextView receiverNumber = (TextView) view.findViewById(R.id.rechargeBy);
            TextView rechargeDate = (TextView) view.findViewById(R.id.rechargeDate);
            TextView rechargeTime = (TextView) view.findViewById(R.id.rechargeTime);
            TextView rechargeDateTitle = (TextView) view.findViewById(R.id.date_header);
            rechargeHistory.setText(RechargeItem.getAmount((RechargeItem) this.items.get(position)));
            rechargeTime.setText(RechargeItem.getTime((RechargeItem) this.items.get(position)));
            rechargeDate.setText(RechargeItem.getDate((RechargeItem) this.items.get(position)));
            receiverNumber.setText(RechargeItem.getTitle((RechargeItem) this.items.get(position)));
            // The header text defaults to the row's date; the branches below override or hide it.
            rechargeDateTitle.setText(RechargeItem.getDate((RechargeItem) this.items.get(position)));
            // The first row is always labelled Today and shows the divider line, whatever its
            // date. For dates A, A, B the rows show: Today with line, no header, then header B
            // without line.
            if (position == 0) {
                rechargeDateTitle.setText("Today");
                header_line.setVisibility(View.VISIBLE);
            } else if (RechargeItem.getDate((RechargeItem) this.items.get(position - 1)).equalsIgnoreCase(RechargeItem.getDate((RechargeItem) this.items.get(position)))) {
                // Same day as the previous row: hide the date header
                rechargeDateTitle.setVisibility(View.GONE);
                header_line.setVisibility(View.GONE);
            } else {
                // A new day starts here: the header keeps the date text set above, but the divider
                // line stays hidden because only the first row shows it.
                header_line.setVisibility(View.GONE);
            }
            return view;
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with ClassCastException if the host does not implement
            // OnRechargeSelectedListener; the caught exception is not attached as the cause.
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
        RechargeItem temp;
        this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_recharge_history, null);
        this.backButton = (ImageButton) this.rootView.findViewById(R.id.backImageButton);
        this.backButton.setOnClickListener(this);
        this.deleteButton = (ImageButton) this.rootView.findViewById(R.id.deleteImageButton);
        this.deleteButton.setOnClickListener(this);
        ArrayList<RechargeItem> items2 = new ArrayList();
        Date currentDate = new Date();
        String date = "";
        // Minute precision with a single space between the date and time parts. The substring
        // calls below split on that space, so a value ending in 14:30 gives the dd/MM/yyyy part as
        // the date and 14:30 as the time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        try {
            // Formatting and then parsing drops seconds and milliseconds, so currentDate starts on
            // a whole minute.
            currentDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
            date = simpleDateFormat.format(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Sample entries; each second entry moves the timestamp further back
        for (int i = 1; i <= 3; i++) {
            // Each pass adds two items: the first reuses the timestamp left by the previous pass,
            // and the second moves it back 10,000,000 ms (2 h 46 min 40 s). Over three passes the
            // six items sit at t, t−Δ, t−Δ, t−2Δ, t−2Δ, t−3Δ; starting from 14:30, the second item
            // reads 11:43.
            temp = new RechargeItem();
            RechargeItem.setValues(temp, "Recharge By +15550100001", "Amount 100.0 USD", date.substring(0, date.indexOf(' ')), date.substring(date.indexOf(' ') + 1));
            items2.add(temp);
            temp = new RechargeItem();
            currentDate = new Date(currentDate.getTime() - 10000000);
            date = simpleDateFormat.format(currentDate);
            RechargeItem.setValues(temp, "Recharge By +15550100002", "Amount 15.0 USD", date.substring(0, date.indexOf(' ')), date.substring(date.indexOf(' ') + 1));
            items2.add(temp);
        }
        ListView listViewRechargeHistory = (ListView) this.rootView.findViewById(R.id.listViewRechargeHistory);
        // requireActivity cannot fail here, because onCreateView runs only after onAttach.
        listViewRechargeHistory.setAdapter(new HistoryAdapter(this.requireActivity(), items2));
        listViewRechargeHistory.setOnItemClickListener(new NoOpItemClickListener());
        // The home view goes through the activity's back handling, while the back button pops the
        // fragment back stack directly in onClick.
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
        // Buttons are matched by view id, so the fields set in onCreateView must be assigned
        // before any click arrives.
        if (v.getId() == this.backButton.getId()) {
            this.requireActivity().getSupportFragmentManager().popBackStack();
        } else if (v.getId() == this.deleteButton.getId()) {
            // The delete button has no action
        }
    }
}
