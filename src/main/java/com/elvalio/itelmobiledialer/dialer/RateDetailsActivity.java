/*
 * Shows the call rates for one country. onCreate reads the saved username and the country name
 * from the launching intent, builds the rate query URL and starts RateFetchTask. The task shows a
 * wait dialog, reads the HTTP body on a worker thread, then on the UI thread splits it into
 * comma-separated records of code, name and rate. It fills three parallel lists, which RateAdapter
 * copies into arrays for the ListView. Balance and registration changes arrive through a local
 * broadcast receiver registered in onCreate and removed in onDestroy, and both reach the views
 * through handler posts.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RateDetailsActivity extends Activity {
	/**
	 * Built once, when the class is first loaded, from SIPProvider's billing URL. The username and
	 * country query values are appended for each screen in onCreate.
	 */
	static final String checkRateUrl = SIPProvider.getStunInfo().billingUrl.trim() + "api/checkRate.jsp?username=";
    public String requestUrl = "";

    private String username = "";
    private ListView ratesList;
    private TextView emptyListView = null;
    /**
     * Filled together in onPostExecute, one entry per rate record, so index i in each of the three
     * lists belongs to the same row.
     */
    ArrayList<String> countryNames = new ArrayList<String>();
    ArrayList<String> countryCodes = new ArrayList<String>();
    ArrayList<String> callRates = new ArrayList<String>();
    /**
     * An intent carrying the balance key updates the balance text. Otherwise, one carrying the
     * registration key updates the status icon. Extras with neither key, or no extras at all, are
     * ignored.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        public final void onReceive(Context anonymousContext, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
                    showBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
                    showRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            }
        }
    };
    TextView countryNameView;

    private ProgressDialog progressDialog;
    private Handler handler;

    /**
     * Only the back icon is handled; any other view id does nothing.
     */
    public void onClick(View view)
    {
        if (view.getId() == R.id.imageIconBack)
            finish();
    }

    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_details_activity_new_update);
        // Mode 0 is Context.MODE_PRIVATE.
        username = ((Activity)this).getSharedPreferences("MobileDialer", 0).getString("username", "");
        // Must be created before the next two calls, because showBalance and
        // showRegistrationStatus post to it; calling them earlier throws a NullPointerException.
        handler = new Handler();
        showBalance(ITelMobileDialerGUI.balanceText);
        showRegistrationStatus(SIPProvider.registered);


        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        emptyListView = (TextView)findViewById(R.id.emptyListText);
        emptyListView.setVisibility(View.GONE);
        ratesList = ((ListView)findViewById(R.id.rates_list));

        Intent currentIntent = getIntent();
        String countryName = currentIntent.getStringExtra("countryName");
        countryNameView = (TextView)findViewById(R.id.country_name);
        countryNameView.setText(countryName);
        // Names longer than 24 characters drop to text size 18 so they fit. A missing countryName
        // extra makes length() throw, which is caught here so the screen still opens.
        try {
            if(countryName.length() > 24)
            {
                countryNameView.setTextSize(18);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both values are encoded whole, so "Bosnia & Herzegovina" stays one country.
        final String encodedCountryName = Uri.encode(countryName);

        // Example: username user1 and country "Bosnia & Herzegovina" give
        // ...checkRate.jsp?username=user1&country=Bosnia%20%26%20Herzegovina, because Uri.encode
        // turns a space into %20 and & into %26.
        requestUrl = checkRateUrl + Uri.encode(username) + "&country=" + encodedCountryName;
        System.out.println(requestUrl);
        // One fetch per onCreate, so a recreated activity fetches again into fresh lists.
        new RateFetchTask().execute();
    }

    @Override
    protected final void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // A fetch still running loses its wait dialog with the screen.
        hideProgress(this);
        super.onDestroy();
    }

    public final void showBalance(final String text)
    {
        handler.post(new Runnable() {
            public final void run()
            {
                ((TextView)RateDetailsActivity.this.findViewById(R.id.info)).setText(text);
            }
        });
    }

    public final void showRegistrationStatus(boolean isRegistered)
    {
        handler.post(new Runnable() {
            final int icon = isRegistered ? R.drawable.active : R.drawable.inactive;

            public final void run()
            {
                ((ImageView)RateDetailsActivity.this.findViewById(R.id.registration_status)).setBackgroundResource(icon);
            }
        });
    }

    /**
     * Cancelable lets the back key dismiss the dialog while the fetch keeps running. The field
     * still holds the dialog, so hideProgress dismisses it again later without harm.
     */
    static void showProgress(RateDetailsActivity activity) {
        activity.progressDialog = ProgressDialog.show(activity, "", "Waiting for rates", true);
        activity.progressDialog.setCancelable(true);
    }

    /**
     * The null check and reset make repeated calls harmless, since both onPostExecute and
     * onDestroy call this.
     */
    static void hideProgress(RateDetailsActivity activity) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    final class RateFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        protected final void onPreExecute()
        {
            showProgress(RateDetailsActivity.this);
        }

        /**
         * Reads the whole body and joins lines with no separator, so line breaks in the response
         * vanish before the split on </br>. Any exception, such as a bad URL, a failed connect or
         * an error status thrown by getInputStream, makes this return null.
         */
        @Override
        protected final String doInBackground(Void[] params)
        {
            try{
                if(requestUrl != null) {
                    URL url = new URL(requestUrl);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            Log.i("RateDetailsActivity", "line ="+ line);
                            sb.append(line);
                        }
                        reader.close();
                        return sb.toString();
                    } finally {
                        // Runs on both the return path and the exception path.
                        connection.disconnect();
                    }
                }

            } catch (Exception ex) {
                Log.v("ERROR at doInBackground", ex.getMessage(), ex);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(String response)
        {
            hideProgress(RateDetailsActivity.this);
            // A null from a failed fetch and an empty body both end in the empty-list text.
            if(response != null && response.length() != 0) {
                Log.i("RateDetailsActivity", "response = "+ response);
                // Example: "1,Canada,0.01</br>44,UK,0.02</br>" gives two records, because split
                // drops trailing empty strings. Each record then splits on commas into code, name
                // and rate, and any fields after the third are ignored.
                String[] rates = response.split("</br>");
                // A record with fewer than three comma fields throws before it adds anything and
                // ends the loop. Rows added before it are kept, and the empty-list text is still
                // made visible.
                try{
                    for( String str : rates ){
                        Log.i("RateDetailsActivity", "str = "+ str);
                        String[] temp = str.split(",");
                        // The rate is read first, so a short record throws before any list grows,
                        // and the three lists stay the same length.
                        callRates.add(temp[2]);
                        countryNames.add(temp[1]);
                        countryCodes.add(temp[0]);
                    }
                } catch (Exception ex){
                    System.out.println("xcption At response processing " + ex.toString());
                    emptyListView.setVisibility(View.VISIBLE);
                }

                if(callRates.size() == 0)
                    emptyListView.setVisibility(View.VISIBLE);
                else
                    ratesList.setAdapter(new RateAdapter(countryNames, countryCodes, callRates));
            } else emptyListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the lists into arrays when it is built, so later changes to the lists do not reach
     * it. The loop runs over the size of countries and relies on the three lists being equal in
     * length.
     */
    private final class RateAdapter extends BaseAdapter {

        private String[] countries;
        private String[] codes;
        private String[] rate;

        public RateAdapter(ArrayList<String> countries, ArrayList<String> codes, ArrayList<String> rate)
        {
            this.countries = new String[countries.size()];
            this.codes = new String[codes.size()];
            this.rate = new String[rate.size()];
            for(int i=0;i<countries.size();i++){
                this.countries[i] = countries.get(i);
                this.codes[i] = codes.get(i);
                this.rate[i] = rate.get(i);
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            RateViewHolder holder;
            // A recycled row reuses the holder stored in its tag, which skips three findViewById
            // lookups for each bind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.rate_country_row_smart, null);
                holder = new RateViewHolder();
                holder.countryNameView = (TextView)convertView.findViewById(R.id.country_name);
                holder.countryCodeView = (TextView)convertView.findViewById(R.id.country_code);
                holder.callRateView = (TextView)convertView.findViewById(R.id.call_rate);
                convertView.setTag(holder);
            } else {
                holder = (RateViewHolder)convertView.getTag();
            }

            String country = countries[position];
            holder.countryNameView.setText(country);

            String code = codes[position];
            holder.countryCodeView.setText(code);

            String rate = this.rate[position];
            holder.callRateView.setText(rate);
            return convertView;
        }

        @Override
        public final int getCount()
        {
            // One row per country entry.
            return countries.length;
        }

        @Override
        public final Object getItem(int position)
        {
            return countries[position];
        }

        @Override
        public final long getItemId(int position)
        {
            // The position doubles as the id, so ids are not stable if the arrays change.
            return position;
        }
    }

    /**
     * Caches the three text views of one inflated row.
     */
    private static final class RateViewHolder {
        public TextView countryNameView;
        public TextView countryCodeView;
        public TextView callRateView;
    }
}
