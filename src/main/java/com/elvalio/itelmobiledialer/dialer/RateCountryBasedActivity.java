/*
 * Shows a searchable list of countries with flag, dialing code and alphabetical section headers,
 * and opens RateDetailsActivity for the country the user taps. The list comes from the
 * country_names and country_codes intent extras when the names extra is present and non-empty,
 * otherwise from the CountryData tables. Typing in the search box installs a new adapter filtered
 * from CountryData by name prefix. A tap is matched back to a CountryData index by name. The
 * opened screen's result can ask the parent RootActivity to switch tabs. A status bar shows
 * balance text and SIP registration state, set in onCreate and then refreshed by local broadcasts
 * through a Handler.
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

public class RateCountryBasedActivity extends Activity {

    private EditText countryNameEdit;
    private EditText rateEdit;
    private EditText searchEdit;
    private ListView countryList;
    private ImageView flagView;

    /**
     * Adapter built in onCreate for the unfiltered list; searches set their own adapters on the
     * list and leave this field unchanged.
     */
    private CountryAdapter adapter;
    private String[] countryNames;
    /**
     * Filled only when names come from the intent, with one flag per name looked up from the code
     * at the same index.
     */
    private int[] flagResIds;
    private String[] countryCodes;
    /**
     * Name of the last tapped country, read from CountryData by its index.
     */
    String selectedCountry;

    /**
     * Created in onCreate, so it posts to the thread that ran onCreate; setInfoText and
     * setRegistrationStatus need it to exist before they are called.
     */
    private Handler handler;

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
     * Closes the screen when the clicked view is the back icon; clicks on other views do nothing.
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

        setContentView(R.layout.rate_details_activity);
        SharedPreferences prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        prefs.getString("username", "");
        flagView = (ImageView) findViewById(R.id.flag);
        rateEdit = (EditText) findViewById(R.id.call_rate);
        countryNameEdit = (EditText) findViewById(R.id.country_name);
        searchEdit = (EditText) findViewById(R.id.country_search_edittext);
        countryList = (ListView) findViewById(R.id.country_list);

        // Both extras are read as parallel arrays, so name i pairs with code i.
        countryNames = getIntent().getStringArrayExtra("country_names");
        countryCodes = getIntent().getStringArrayExtra("country_codes");

        // A missing or empty names extra falls back to the full CountryData tables, which the
        // adapter keeps by reference without copying.
        if (countryNames == null || countryNames.length == 0) {
            adapter = new CountryAdapter(CountryData.countryNames, CountryData.flagResIds, CountryData.countryCodes);
        } else {
            // Flags are not passed in the intent, so each one is looked up from its code;
            // countryCodes needs at least as many entries as countryNames.
            flagResIds = new int[countryNames.length];
            for (int i = 0; i < countryNames.length; i++) {
                flagResIds[i] = CountryData.getFlagResId(countryCodes[i]);
            }
            adapter = new CountryAdapter(countryNames, flagResIds, countryCodes);
        }
        // The click listener and search watcher are attached once; later searches replace only the
        // adapter, so both stay in effect.
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new CountryClickListener());
        searchEdit.addTextChangedListener(new SearchWatcher());

        // ************** update status bar ***************

        handler = new Handler();

        // The status bar starts from the last known balance and registration values, and the
        // receiver registered below keeps it current.
        String infoMessage = ITelMobileDialerGUI.balanceText;
        setInfoText(infoMessage);

        boolean regStatus = SIPProvider.registered;
        setRegistrationStatus(regStatus);

        // Registered after handler is set, so an update that arrives at once can still post; it is
        // removed again in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, so no broadcast reaches this activity after it
        // is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Holds a row's views on the inflated row through setTag, so a recycled row skips
     * findViewById. showHeader is set again on every getView call, so a recycled row never keeps
     * the header state of its old position.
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
     * Backs the list with three parallel arrays indexed by position: name, flag resource and
     * dialing code.
     */
    private final class CountryAdapter extends BaseAdapter {
        private String[] names;
        private int[] flagIds;
        private String[] codes;

        /**
         * Copies the search results into arrays. The loop is bounded by the names list alone, so
         * the flag and code lists need to be the same length.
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
         * Keeps the given arrays as they are, with no copy, so later changes to them show in the
         * list.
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
            // Returns the country name, which the click listener casts to String and looks up in
            // CountryData.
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
                convertView = getLayoutInflater().inflate(R.layout.rate_country_list_row_layout, null);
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

            // The first row always gets a header. Other rows compare the first characters of their
            // own name and the previous name, both upper-cased in English. Albania, Algeria,
            // Bahamas get headers A, none, B. A name that starts with a non-letter gets no header,
            // unless it is first or follows an empty name.
            if (position == 0) {
                holder.showHeader = true;
            } else {
                // Headers follow the adapter's order, so they group rows only as far as names are
                // sorted: Austria, Brazil, Argentina would show A, B, A.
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
            // The plus sign is added only for display; a code of 44 shows as +44.
            holder.codeView.setText("+" + codes[position]);
            if (holder.showHeader) {
                holder.headerLayout.setVisibility(View.VISIBLE);


                // The header text is the name's first character upper-cased with the default
                // locale, or # when that character is not a letter.
                if (Character.isLetter(name.charAt(0))) {
                    holder.headerView.setText(name.substring(0, 1).toUpperCase());
                } else {
                    holder.headerView.setText("#");
                }

            } else {
                // GONE also removes the header's space, so rows that share a letter sit directly
                // under one another.
                holder.headerLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Filters on each text change; the before and after callbacks do nothing.
     */
    private final class SearchWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The query length sets how long a prefix of each name is compared.
            int textLength = searchEdit.getText().length();
            ArrayList<String> searchedCountryNameArray = new ArrayList<String>();
            ArrayList<Integer> searchedFlagResIdArray = new ArrayList<Integer>();
            ArrayList<String> searchedCountryCodeArray = new ArrayList<String>();

            searchedCountryNameArray.clear();
            searchedFlagResIdArray.clear();
            searchedCountryCodeArray.clear();
            // Only the CountryData entries are searched.
            for (int i = 0; i < CountryData.countryNames.length; i++) {
                // Names shorter than the query are skipped, so subSequence never runs past the
                // end. An empty query matches all entries, because subSequence(0, 0) is "".
                if (textLength <= CountryData.countryNames[i].length()) {
                    // Compares the query with a prefix of the same length, ignoring case: ger
                    // matches Germany but not Algeria, because only the start of a name is
                    // checked.
                    if (searchEdit.getText().toString().equalsIgnoreCase(
                            (String) CountryData.countryNames[i].subSequence(0, textLength))) {
                        Log.d("RateCountryActivity", i + "");
                        searchedCountryNameArray.add(CountryData.countryNames[i]);
                        searchedFlagResIdArray.add(CountryData.flagResIds[i]);
                        searchedCountryCodeArray.add(CountryData.countryCodes[i]);
                    }
                }
            }
            // A new adapter replaces the shown one on every keystroke, while the adapter field
            // still holds the unfiltered list.
            countryList.setAdapter(new CountryAdapter(searchedCountryNameArray, searchedFlagResIdArray,
                    searchedCountryCodeArray));
        }
    }

    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new StatusReceiver();

    /**
     * Posts through handler, so callers on any thread update the info view on the handler's
     * thread; the view is looked up only when the post runs.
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
        // The drawable is chosen before posting, so the runnable only applies it: true gives the
        // active image and false the inactive one.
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
     * Matches the tapped row to a CountryData index by name, because the shown adapter may be
     * filtered or built from intent extras, so its positions need not match the table's.
     */
    final class CountryClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedCountry = (String) countryList.getAdapter().getItem(position);
            int selectedIndex = -1;
            // The name must appear in the CountryData entries. The flag and name below
            // come from that table by this index.
            for (int i = 0; i < CountryData.countryNames.length; i++) {
                if (CountryData.countryNames[i].equals(selectedCountry)) {
                    selectedIndex = i;
                    break;
                }
            }

            // Shows the tapped country's flag and clears both edit fields before moving on.
            flagView.setImageResource(CountryData.flagResIds[selectedIndex]);
            String selectedCountryCode = CountryData.countryCodes[selectedIndex];
            selectedCountry = CountryData.countryNames[selectedIndex];
            rateEdit.setText("");
            countryNameEdit.setText("");

            // RateDetailsActivity receives only the country name, and request code 1 sends its
            // result to onActivityResult.
            Intent selectedCountryDetails = new Intent(getApplicationContext(),RateDetailsActivity.class);
            selectedCountryDetails.putExtra("countryName",selectedCountry);
            startActivityForResult(selectedCountryDetails, 1);


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles local broadcasts on the dialpad filter and ignores intents without extras. If both
     * status keys are present, only the balance is applied.
     */
    final class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                setInfoText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                setRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            }
        }

    }
}
