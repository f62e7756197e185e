/*
 * Lets the user pick a country from a searchable list and shows its call rate, which is requested
 * by local broadcast instead of on a new screen. Names come from intent extras or CountryData,
 * with flags, codes and letter headers per row; search filters CountryData by name prefix and
 * installs a new adapter. A tap matches the name to a CountryData index, then sends that country's
 * dialing code on the dialer GUI action. The reply comes back with a rate_duration extra and is
 * written to the output view. One receiver handles that reply along with balance and registration
 * updates, from onCreate until onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryData;

import java.util.ArrayList;
import java.util.Locale;

public class RateCountrySelectionActivity extends Activity {

    private EditText countryNameEdit;
    private EditText rateEdit;
    private EditText searchEdit;
    private ListView countryList;
    private ImageView flagView;

    /**
     * Adapter built in onCreate for the unfiltered list; searches set their own adapters and leave
     * this field unchanged.
     */
    private CountryAdapter adapter;
    private String[] countryNames;
    /**
     * Filled only for intent-supplied names, with each flag looked up from the code at the same
     * index.
     */
    private int[] flagResIds;
    private String[] countryCodes;
    /**
     * Stays null until the first tap, and the receiver shows rate replies only after it is set.
     */
    String selectedCountry;
    /**
     * Shows the rate reply, or is blanked when the tapped country has an empty code.
     */
    private TextView outputView;
    /**
     * Created in onCreate, so it posts to that thread; the status setters need it before they run.
     */
    private Handler handler;
    /**
     * Dialing code of the last tapped country, which is the value sent as the rate request.
     */
    String selectedCountryCode;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String destActivity = data.getStringExtra("switch");
                if (destActivity.equals("recent")) {
                    ((RootActivity) this.getParent()).showRecentTab();
                } else if (destActivity.equals("contact")) {
                    ((RootActivity) this.getParent()).showContactsTab();
                } else if (destActivity.equals("dialpad")) {
                    ((RootActivity) this.getParent()).showDialpadTab();
                } else if (destActivity.equals("more")) {
                    ((RootActivity) this.getParent()).showMoreTab();
                }
            }
        }
    }

    /**
     * Finishes the activity when the clicked view is the back icon and ignores every other view.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageIconBack:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefsPrivate = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        setContentView(R.layout.rate_country_selection);
        SharedPreferences prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        prefs.getString("username", "");
        flagView = (ImageView) findViewById(R.id.flag);
        rateEdit = (EditText) findViewById(R.id.call_rate);
        countryNameEdit = (EditText) findViewById(R.id.country_name);
        searchEdit = (EditText) findViewById(R.id.country_search_edittext);
        countryList = (ListView) findViewById(R.id.country_list);
        outputView = (TextView) findViewById(R.id.output);
        // Read as parallel arrays, so name i pairs with code i.
        countryNames = getIntent().getStringArrayExtra("country_names");
        countryCodes = getIntent().getStringArrayExtra("country_codes");

        // A missing or empty names extra falls back to the CountryData tables, which are kept by
        // reference.
        if (countryNames == null || countryNames.length == 0) {
            adapter = new CountryAdapter(CountryData.countryNames, CountryData.flagResIds, CountryData.countryCodes);
        } else {
            // Each flag is looked up from its code, so countryCodes needs at least as many entries
            // as countryNames.
            flagResIds = new int[countryNames.length];
            for (int i = 0; i < countryNames.length; i++) {
                flagResIds[i] = CountryData.getFlagResId(countryCodes[i]);
            }
            adapter = new CountryAdapter(countryNames, flagResIds, countryCodes);
        }
        // The listener and watcher are attached once and stay in effect when searches swap the
        // adapter.
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new CountryClickListener());
        searchEdit.addTextChangedListener(new SearchWatcher());

        // ************** update status bar ***************

        handler = new Handler();

        // Starts from the last known balance and registration values; the receiver keeps them
        // current afterwards.
        String infoMessage = ITelMobileDialerGUI.balanceText;
        setInfoText(infoMessage);

        boolean regStatus = SIPProvider.registered;
        setRegistrationStatus(regStatus);

        // Registered after handler exists, so an early status update can post; it is removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // The back image button goes through the normal back handling.
        ImageButton back = (ImageButton) findViewById(R.id.imageIconBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {onBackPressed();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate, so neither rate replies nor status updates reach
        // a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Caches row views on each inflated row with setTag. showHeader is set again on every getView
     * call, so a reused row never shows a stale header.
     */
    private static final class ViewHolder {

        public TextView nameView;
        public ImageView flagView;
        public TextView codeView;
        boolean showHeader;
        TextView headerView;
        LinearLayout headerLayout;
    }

    /**
     * Serves three parallel arrays indexed by position: name, flag resource and dialing code.
     */
    private final class CountryAdapter extends BaseAdapter {
        private String[] names;
        private int[] flagIds;
        private String[] codes;

        /**
         * Copies search results into arrays. The loop length comes from the names list, so all
         * three lists need the same size.
         */
        public CountryAdapter(ArrayList<String> countryNames, ArrayList<Integer> flagResIds,
                              ArrayList<String> countryCodes) {
            names = new String[countryNames.size()];
            flagIds = new int[flagResIds.size()];
            codes = new String[countryCodes.size()];
            for (int i = 0; i < countryNames.size(); i++) {
                names[i] = countryNames.get(i);
                flagIds[i] = flagResIds.get(i);
                codes[i] = countryCodes.get(i);
            }
        }

        /**
         * Stores the arrays without copying them.
         */
        public CountryAdapter(String[] countryNames, int[] flagResIds, String[] countryCodes) {
            names = countryNames;
            flagIds = flagResIds;
            codes = countryCodes;
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            // The name returned here is what the click listener matches against CountryData.
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.country_list_rate_row_layout, null);
                holder = new ViewHolder();
                holder.nameView = ((TextView) convertView.findViewById(R.id.country_name_textview));
                holder.flagView = ((ImageView) convertView.findViewById(R.id.country_flag_imageview));
                holder.codeView = ((TextView) convertView.findViewById(R.id.country_code_textview));
                convertView.setTag(holder);
                holder.headerView = (TextView) convertView.findViewById(R.id.header);
                holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.head);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The first row always has a header. Later rows compare first characters with the row
            // above in English upper case, so Chad, Chile, Denmark get C, none, D. A non-letter
            // first character hides the header unless the previous name is empty.
            if (position == 0) {
                holder.showHeader = true;
            } else {
                // Only the neighbouring name is checked, so headers repeat if names are out of
                // order: Austria, Brazil, Argentina gives A, B, A.
                String previousCategory = names[position - 1];
                String currentCategory = names[position];

                if (!previousCategory.equalsIgnoreCase("")) {

                    if (!Character.isLetter(currentCategory.toUpperCase(Locale.ENGLISH).charAt(0))) {
                        holder.showHeader = false;
                    } else if ((currentCategory.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase
                            (previousCategory.toUpperCase(Locale.ENGLISH).substring(0, 1)))) {
                        holder.showHeader = false;
                    } else {
                        holder.showHeader = true;
                    }
                } else {
                    holder.showHeader = true;

                }
            }


            String name = names[position];
            holder.nameView.setText(names[position]);
            holder.flagView.setImageResource(flagIds[position]);
            // A stored code of 91 is displayed as +91.
            holder.codeView.setText("+" + codes[position]);
            if (holder.showHeader) {
                holder.headerLayout.setVisibility(View.VISIBLE);


                // Uses the first character upper-cased with the default locale, or # for a
                // non-letter.
                if (Character.isLetter(name.charAt(0))) {
                    holder.headerView.setText(name.substring(0, 1).toUpperCase());
                } else {
                    holder.headerView.setText("#");
                }

            } else {
                // GONE frees the header's space, so rows that share a letter sit directly under
                // one another.
                holder.headerLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Only onTextChanged acts; the other two callbacks are empty.
     */
    private final class SearchWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Case-insensitive prefix search over CountryData only. An empty query lists every entry.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The query length decides how many leading characters of each name are compared.
            int textLength = searchEdit.getText().length();
            ArrayList<String> searchedCountryNameArray = new ArrayList<String>();
            ArrayList<Integer> searchedFlagResIdArray = new ArrayList<Integer>();
            ArrayList<String> searchedCountryCodeArray = new ArrayList<String>();

            searchedCountryNameArray.clear();
            searchedFlagResIdArray.clear();
            searchedCountryCodeArray.clear();
            for (int i = 0; i < CountryData.countryNames.length; i++) {
                // A name shorter than the query cannot match, and skipping it also keeps
                // subSequence within bounds.
                if (textLength <= CountryData.countryNames[i].length()) {
                    // Matches only at the start of a name and ignores case: fra matches France but
                    // not Burkina Faso.
                    if (searchEdit.getText().toString().equalsIgnoreCase(
                            (String) CountryData.countryNames[i].subSequence(0, textLength))) {
                        searchedCountryNameArray.add(CountryData.countryNames[i]);
                        searchedFlagResIdArray.add(CountryData.flagResIds[i]);
                        searchedCountryCodeArray.add(CountryData.countryCodes[i]);
                    }
                }
            }
            // Each change installs a new adapter, and the adapter field keeps the full list.
            countryList.setAdapter(new CountryAdapter(searchedCountryNameArray, searchedFlagResIdArray,
                    searchedCountryCodeArray));
        }
    }

    /**
     * Created with the activity and handles both rate replies and status updates.
     */
    BroadcastReceiver receiver = new StatusReceiver();

    /**
     * Posts the text so the info view is updated on the handler's thread, looking the view up when
     * the post runs.
     */
    public void setInfoText(final String text) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(text);
            }
        });
    }

    public void setRegistrationStatus(final boolean status) {
        // Picks the active or inactive drawable first, so the posted runnable only applies it.
        final int resId = status ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.registration_status).setBackgroundResource(resId);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {



        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Matches the tapped name to a CountryData index, because a filtered or intent-built adapter
     * has different positions. It then requests the rate for that country's code.
     */
    final class CountryClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedCountry = (String) countryList.getAdapter().getItem(position);
            int selectedIndex = -1;
            // The name must be found among the CountryData entries. All later reads use
            // this index.
            for (int i = 0; i < CountryData.countryNames.length; i++) {
                if (CountryData.countryNames[i].equals(selectedCountry)) {
                    selectedIndex = i;
                    break;
                }
            }

            flagView.setImageResource(CountryData.flagResIds[selectedIndex]);
            // Kept in a field, so the code of the last tap stays available after this method
            // returns.
            selectedCountryCode = CountryData.countryCodes[selectedIndex];
            Log.e("Countrycode",":"+CountryData.countryCodes[selectedIndex]);
            // With an empty code no request is sent and the output is cleared instead, so an older
            // rate does not stay on screen.
            if(selectedCountryCode.length() == 0) {
                outputView.setText("");
            }else{
                // Sends the code, for example 44, as get_rate_duration on the dialer GUI action;
                // the answer arrives later through StatusReceiver.
                Intent dialerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                dialerIntent.putExtra("get_rate_duration", selectedCountryCode.toString());
                LocalBroadcastManager.getInstance(RateCountrySelectionActivity.this).sendBroadcast(dialerIntent);

            }
            // Reads the name back from CountryData by index, which gives the same string that
            // matched, then clears both edit fields.
            selectedCountry = CountryData.countryNames[selectedIndex];
            rateEdit.setText("");
            countryNameEdit.setText("");

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * One intent can carry a rate reply as well as status keys. The rate is handled first, then
     * the balance or registration update.
     */
    final class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.elvalio.dialer.dialpad_intent_filter".equals(intent.getAction())) {
                // A reply of undefined, in any case, is shown as Rate Not Available; any other
                // text is shown as received.
                String extra = intent.getStringExtra("rate_duration");
                if (extra != null) {
                    if (extra.equalsIgnoreCase("undefined")) {
                        extra = "Rate Not Available";
                    }
                    // The reply answers a tapped country, whether or not the list was searched.
                    if (selectedCountry != null) {
                        outputView.setText(extra);
                    }
                }
            }
            // A rate-only intent also reaches this point and ends with no status key matched; an
            // intent with no extras at all stops here.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            // Balance is checked first, so an intent carrying both keys updates only the info
            // text.
            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                setInfoText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                setRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            }
        }

    }
}
