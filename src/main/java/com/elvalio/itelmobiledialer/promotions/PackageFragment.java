/*
 * Shows two lists of calling bundles, the ones offered for purchase and the ones already held, and
 * handles buying them through two SubscriptionManager requesters. Each requester is built with the
 * saved username and password and is handed one of the two static lists. onCreateView wires the
 * views and both adapters, starts a refresh, and posts a fetch half a second later on a
 * main-thread handler. Results come back as integer codes through onStatusReceived, which moves UI
 * work onto that handler. From there it refreshes data, reloads the lists or shows a dialog. A
 * row's radio button checks the balance before confirming or subscribing, and tapping a row opens
 * a details screen whose result returns through onActivityResult under request code 200.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.PackageCallback;
import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.BundlePackageDetailsDialogue;
import com.elvalio.itelmobiledialer.extra.PackageConfirmActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeSelectionFragmentActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.ArrayList;

public class PackageFragment extends Fragment implements PackageCallback
{
    private View rootView;
    /**
     * Lazily created by getInstance and kept for the life of the process, so every caller of
     * getInstance shares this one fragment object.
     */
    private static PackageFragment instance = null;
    private SubscriptionManager subscribedRequester;
    /**
     * Read by both purchase paths to choose between the activation confirmation dialog and the
     * other subscribe route.
     */
    boolean alreadySubscribed = false;
    /**
     * Static, so these two lists outlive any one fragment instance. The requesters receive them in
     * onCreateView, and isSubscribed scans availablePackages.
     */
    static ArrayList<PackageSelectionInfo> subscribedPackages = new ArrayList<>();
    static ArrayList <PackageSelectionInfo> availablePackages = new ArrayList<>();
    private AvailablePackageAdapter availableAdapter;
    SubscribedPackageAdapter subscribedAdapter;
    private RecyclerView availableList, subscribedList;
    /**
     * Starts fetch 1 on the subscribed requester. onCreateView posts it 500 ms after the view is
     * built, so it runs after the immediate refresh has been started.
     */
    Runnable loadRunnable = new Runnable() { public void run() { subscribedRequester.new FetchTask().execute(1); }};
    private Handler handler;
    /**
     * Filled in when a row is tapped, e.g. "Saver pack". It is read back into the success message
     * when status 31 arrives.
     */
    String pendingPackageName = "";
    TextView packageDetailsText;
    TextView packagePriceText;
    TextView packageRatesText;
    TextView validityText;
    TextView packageNamePriceText;
    /**
     * Display form of the account currency, worked out in onCreateView. The list rows do not use
     * it; they derive their own symbol on each bind.
     */
    String currency;
    RadioButton radioButton;
    TextView notSubscribedPlaceholder;
    TextView availableMinutesText;
    TextView unsubscribeText;
    LinearLayout bundleBackgroundLayout;
    SubscriptionManager availableRequester;
    private String username;
    private String password;
    PackageSelectionInfo selectedPackage;
    private SharedPreferences preferences;

    /**
     * Held in a field so the Recharge and Cancel listeners, built inside showLowBalanceDialog, can
     * dismiss the same dialog.
     */
    Dialog confirmDialog;

    /**
     * Returns the fragment held in the static field and creates it only on the first call. Later
     * calls return that same object, even after its view has been destroyed.
     */
    public static PackageFragment getInstance()
    {
        if (instance == null) {
            instance = new PackageFragment();
        }
        return instance;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_package, container, false);
        // Bound to the main looper, so the runnables that onStatusReceived posts touch views on
        // the UI thread.
        handler = new Handler(Looper.getMainLooper());
        preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        currency = SIPProvider.currency;
        // A null or empty currency falls back to "USD".
        if (currency == null || currency.length() <= 0) {
            currency = "USD";
        }
        // Only the exact lowercase codes are mapped. "usd" becomes "$" and "eur" becomes "€". Any
        // other value stays as it is, including the "USD" fallback above.
        if ("usd".equals(currency)) {
            currency = "$";
        } else if ("eur".equals(currency)) {
            currency = "\u20ac";
        }
        // Missing credentials come back as empty strings rather than null, and both requesters are
        // built with these values.
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");
        packageDetailsText = (TextView) rootView.findViewById(R.id.package_details);
        packagePriceText = (TextView) rootView.findViewById(R.id.package_price);
        packageNamePriceText = (TextView) rootView.findViewById(R.id.package_name_price);
        packageRatesText =  (TextView) rootView.findViewById(R.id.package_rates);
        validityText = (TextView) rootView.findViewById(R.id.Package_validity_amount);
        radioButton = (RadioButton) rootView.findViewById(R.id.package_radio_button);
        notSubscribedPlaceholder = (TextView) rootView.findViewById(R.id.not_subscribed_place_holder);
        availableMinutesText = (TextView) rootView.findViewById(R.id.available_mins);
        unsubscribeText = (TextView) rootView.findViewById(R.id.subscribed_package_unsubscribe);
        bundleBackgroundLayout = (LinearLayout) rootView.findViewById(R.id.bundle_background);

        // The screen opens in the not-subscribed state: the current-package card, the minutes text
        // and the unsubscribe text are hidden, and the placeholder is shown.
        bundleBackgroundLayout.setVisibility(View.GONE);
        notSubscribedPlaceholder.setVisibility(View.VISIBLE);
        availableMinutesText.setVisibility(View.GONE);
        unsubscribeText.setVisibility(View.GONE);
        availableList = (RecyclerView) rootView.findViewById(R.id.available_package_list);
        // Vertical and not reversed, so row 0 sits at the top. Each list gets its own manager
        // because a LayoutManager can belong to only one RecyclerView.
        RecyclerView.LayoutManager availableLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        availableList.setLayoutManager(availableLayoutManager);

        // The adapter starts with a null list, so getItemCount returns 0 and nothing is drawn
        // until setPackages is called.
        availableAdapter = new AvailablePackageAdapter();
        availableList.setAdapter(availableAdapter);
        subscribedList = (RecyclerView) rootView.findViewById(R.id.subscribed_package_list);
        RecyclerView.LayoutManager subscribedLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        subscribedList.setLayoutManager(subscribedLayoutManager);

        subscribedAdapter = new SubscribedPackageAdapter();
        subscribedList.setAdapter(subscribedAdapter);
        subscribedList.setVisibility(View.VISIBLE);

        // Both requesters share the credentials and this callback but hold different lists. Only
        // availableRequester is used later for refresh, subscribe and the fetches in
        // requestPackages and requestSubscribedPackages.
        availableRequester = new SubscriptionManager(getActivity(), username, password, availablePackages, this);
        subscribedRequester = new SubscriptionManager(getActivity(), username, password, subscribedPackages, this);
        // The refresh starts at once, while the subscribed fetch waits in loadRunnable for 500 ms
        // on the handler.
        availableRequester.refreshSubscribedPackages();
        handler.postDelayed(loadRunnable, 500);

        // Taps on the unsubscribe text are swallowed by a listener that does nothing.
        unsubscribeText.setOnClickListener(new EmptyClickListener());

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        // Opens RootActivity with the switch_to_home extra set, then finishes the host activity so
        // it is not left on the back stack.
        rootView.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RootActivity.class);
                intent.putExtra("switch_to_home", "switch_to_home");
                startActivity(intent);
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 200 matches the startActivityForResult call made when a row is tapped. Only
        // a RESULT_OK reply carrying package_id_to_activate leads to a subscribe or the
        // low-balance dialog.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null && data.hasExtra("package_id_to_activate")) {
                double currentBalance = 0;
                double packagePrice = 0;

                // Both values are parsed inside a single try, and a parse failure leaves the value
                // at 0 without stopping the method.
                try {
                    currentBalance = Double.parseDouble(SIPProvider.currentBalance);
                    packagePrice = Double.parseDouble(data.getStringExtra("package_value_to_activate"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A balance of "10.00" with a price of "4.99" gives 10.0 >= 4.99, so the subscribe
                // request goes out. A balance of "3" opens the low-balance dialog instead. Equal
                // values pass.
                if (currentBalance >= packagePrice) {
                    if (!alreadySubscribed) {
                        // Reads the id as an int extra, with -1 as the fallback when it cannot be
                        // read.
                        availableRequester.subscribePackageAsync(data.getIntExtra("package_id_to_activate", -1));
                    } else {
                        availableRequester.subscribePackageAsync(data.getIntExtra("package_id_to_activate", -1));
                    }
                } else {
                    showLowBalanceDialog();
                }

            } else if (data != null && data.getExtras() != null && data.hasExtra("package_id_to_unsubscribe")) {
            }
        }

    }

    /**
     * Handles status codes from the requesters. Each case that touches views or starts new work
     * posts a runnable to the main-thread handler and does not run it in the caller's thread.
     * Codes 3, 6 and 33 only log, and they run directly. Codes not listed are ignored.
     */
    public void onStatusReceived(int code) {
        switch (code) {
            // Code 31 refreshes, opens PackageConfirmActivity, fetches 4 and 2 through
            // requestPackages and redraws the subscribed list. If pendingPackageName is "Saver
            // pack", the message reads "You have successfully subscribed to a Saver pack".
            case 31:
                handler.post(new Runnable() { public void run() {
                    // The screen may have been left before the answer came.
                    if (!isAdded()) {
                        return;
                    }
                    // Clears showProgress on both requesters before starting the follow-up refresh
                    // and fetches.
                    availableRequester.showProgress = false;
                    availableRequester.refreshSubscribedPackages();
                    Intent intent = new Intent(getActivity(), PackageConfirmActivity.class);
                    intent.putExtra("confirm_text", "You have successfully subscribed to a " + pendingPackageName);
                    startActivity(intent);
                    subscribedRequester.showProgress = false;
                    requestPackages(PackageFragment.this);
                    if (subscribedAdapter != null) {
                        subscribedAdapter.notifyDataSetChanged();
                    }
                }});
                break;
            // Code 21 shows subscribedPackages in the available adapter only when that list is not
            // empty. It then asks for fetch 5, which requestSubscribedPackages skips while
            // SubscriptionManager.pendingRefresh is set.
            case 21:
                handler.post(new Runnable() { public void run() {
                    if (subscribedPackages.size() > 0) {
                        availableAdapter.setPackages(subscribedPackages);
                    }
                    requestSubscribedPackages(PackageFragment.this);
                }});
                break;
            // Code 41 posts to reloadLists, which posts again, so SubscribedPackageUpdater runs on
            // a later turn of the main looper than this one.
            case 41:
                handler.post(new Runnable() { public void run() {
                    reloadLists(PackageFragment.this);
                }});
                break;
            case 3:
                Log.e("PackageActvity", "Validation Failure");
                break;
            case 6:
                Log.e("PackageActvity", "Second Parse Receive Failure");
                break;
            // The isAdded check comes first because Fragment.getString throws on a fragment that
            // is not attached.
            case 4:
                handler.post(new Runnable() { public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    showAlertDialog(getString(R.string.package_timeout));
                }});
                break;
            case 33:
                Log.e("PackageActvity", "Subscription Failure");
                break;
            // Code 51 only starts another refresh, on the UI thread.
            case 51:
                handler.post(new Runnable() { public void run() {
                    availableRequester.refreshSubscribedPackages();
                }});
                break;
            default:
                break;
        }
    }
    /** Fades the current-package card in as it appears. */
    void showStartAnimation() {
        // Resetting alpha to 0 first means a repeated call restarts the 300 ms fade from fully
        // transparent, rather than continuing from the current alpha.
        bundleBackgroundLayout.setAlpha(0f);
        bundleBackgroundLayout.animate().alpha(1f).setDuration(300).start();
    }

    /**
     * Returns quietly when the fragment has no activity. Any exception from building or showing
     * the dialog is printed and swallowed. The single OK button has no listener, so it only closes
     * the dialog.
     */
    private void showAlertDialog(String msg) {
        try {
            if (getActivity() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msg);
            builder.setNeutralButton(android.R.string.ok, null);
            Log.d("RateFragment", "Showing alert dialog: " + msg);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a custom dialog from layout_confirmation_dialog. Its window background is made
     * transparent so only the layout's own drawing shows. The OK button is relabelled "Recharge"
     * and opens RechargeSelectionFragmentActivity before dismissing; Cancel only dismisses. This
     * method calls getActivity() without a null check, so the fragment must be attached.
     */
    public void showLowBalanceDialog()
    {
        confirmDialog = new Dialog(getActivity());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.layout_confirmation_dialog);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        confirmDialog.show();
        confirmDialog.setCancelable(true);
        // The buttons and message are looked up on the dialog after setContentView, which is what
        // makes them findable there.
        TextView confirmationMessage = (TextView) confirmDialog.findViewById(R.id.confirmation_message);
        confirmationMessage.setText(R.string.low_balance_bundle_purchase);
        Button btnOk = (Button) confirmDialog.findViewById(R.id.buttonOK);
        btnOk.setText("Recharge");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RechargeSelectionFragmentActivity.class);
                startActivity(i);
                confirmDialog.dismiss();
            }
        });
        final Button btnCancel = (Button) confirmDialog.findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Takes the second line of data, strips every non-digit and parses what is left. For example,
     * "Plan\nLeft: 120 min" gives "Left: 120 min", then "120", then 120. Null data, text with no
     * second line, a line without digits, or a digit run too long for an int all return 0.
     */
    static int parseMinutes(PackageFragment parent, String data) {
        int minutes = 0;
        if (data != null) {
            try {
                // split drops trailing empty strings, so "Plan\n" yields one element and index 1
                // throws. The outer catch turns that into a result of 0.
                String line = data.split("\n")[1];
                try {
                    minutes = Integer.parseInt(line.trim().replaceAll("\\D", ""));
                    System.out.println("min = " + minutes);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return minutes;
    }
    /**
     * Posts SubscribedPackageUpdater to the main-thread handler, so the update runs on a later
     * looper turn even when this is called from that thread.
     */
    static void reloadLists(PackageFragment parent) {
        parent.handler.post(new SubscribedPackageUpdater(parent));
    }

    /**
     * Sends fetch 5 on availableRequester only while SubscriptionManager.pendingRefresh is false.
     * Otherwise the request is dropped, and nothing here retries it.
     */
    static void requestSubscribedPackages(PackageFragment parent) {
        if (!SubscriptionManager.pendingRefresh) {
            Log.i("morgan", "Sending subscribedPackageList request with saved nonce");
            parent.availableRequester.new FetchTask().execute(new Integer[]{5});
        }
    }

    /**
     * Sends one fetch with the codes 4 and 2 on availableRequester, with no pendingRefresh check.
     */
    static void requestPackages(PackageFragment parent) {
        parent.availableRequester.new FetchTask().execute(new Integer[]{4, 2});
    }
    /**
     * Holder for the single type-10 row that the adapter shows when its list is empty.
     */
    public final class AvailableEmptyHolder extends RecyclerView.ViewHolder
    {
        public TextView emptyText;
        public AvailableEmptyHolder(View v)
        {
            super(v);
            emptyText = v.findViewById(R.id.empty_description);
        }
    }
    /**
     * An inner, non-static class, so bind can read availableAdapter and call fragment methods such
     * as showLowBalanceDialog and startActivityForResult.
     */
    public final class AvailablePackageHolder extends RecyclerView.ViewHolder
    {
            private TextView detailsText;
            private TextView validityText;
            private TextView ratesText;
            private TextView priceText;
            private RadioButton radioButton;
            private LinearLayout backgroundLayout;
            private RelativeLayout detailsContainer;
            private LinearLayout detailsLayout;
            private ImageView iconImage;
            private LinearLayout leftImageLayout;
               private TextView namePriceText ;

        public AvailablePackageHolder(View v)
        {
            super(v);
            detailsText = (TextView) v.findViewById(R.id.package_details);
            validityText =  (TextView) v.findViewById(R.id.Package_validity_amount);
            ratesText = (TextView) v.findViewById(R.id.package_rates);
            priceText = (TextView) v.findViewById(R.id.package_price);
            radioButton = (RadioButton) v.findViewById(R.id.package_radio_button);
            backgroundLayout = (LinearLayout) v.findViewById(R.id.bundle_background);
            namePriceText = (TextView) v.findViewById(R.id.package_name_price);
            detailsLayout = (LinearLayout) v.findViewById(R.id.pkgDetailsLayout);
            leftImageLayout = (LinearLayout) v.findViewById(R.id.leftImageLayout);
            detailsContainer = (RelativeLayout) v.findViewById(R.id.relativeLayoutPackageDetails);
            iconImage = (ImageView) v.findViewById(R.id.imageView2);
        }

        /**
         * Fills one package row from availableAdapter.packages, so position must be below that
         * list's size, which holds for type-60 rows. Any exception ends the binding early and is
         * printed. Views not yet set then keep the values from the row this holder showed before.
         */
        public void bind(int position)
        {
            try {
                PackageSelectionInfo bundle;
                bundle = availableAdapter.packages.get(position);
                // A value from 0 to 9 that is sent with the details intent; position 13 gives 3.
                int randomColor = position % 10;
                int num = position % 3;
                validityText.setTextColor(getResources().getColor(R.color.white)); // You can use any other color you want
                priceText.setTextColor(getResources().getColor(R.color.white));
                ratesText.setTextColor(getResources().getColor(R.color.white));
                // Runs before the next line, so backgroundLayout's drawable from setBackgroundIcon
                // is replaced by a transparent colour, while the other views keep their drawables.
                setBackgroundIcon(detailsLayout, detailsText, namePriceText, leftImageLayout, backgroundLayout, detailsContainer, iconImage, bundle.packageName);
                backgroundLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // Colon-separated fields: index 0 is the display name, and indexes 1 and 2 are
                // passed to the details screen when present. "Saver:300:0.05" gives the title
                // "Saver". A name with no colon gives a single element, and the optional extras
                // are left out.
                String[] pkgInfo = bundle.packageName.split(":");
                System.out.println("pkgInfoLength = " + pkgInfo.length);
                System.out.println("bundle.getPackageName = " + bundle.packageName);
                System.out.println("bundle.deactivationTime " + bundle.deactivationTime);

                System.out.println("Printing package information.............");
                for (int j = 0; j < pkgInfo.length; j++) {
                    System.out.println("casey58 pkg details = " + j + " " + pkgInfo[j]);
                }
                detailsText.setText(pkgInfo[0]);

                // For example, packageMinutes 300 is shown as "300 min". The days text below
                // follows the same pattern with validityPeriod.
                validityText.setText(bundle.packageMinutes + " min");
                // The currency must be non-null here. A null throws, and the outer catch stops binding this
                // row with the later fields left from the previous use of the holder.
                String cs = SIPProvider.currency;
                String currencySymbol = cs;
                // Both comparisons lowercase first, so "USD", "Usd" and "usd" all give "$", and
                // "EUR" gives "€". Any other code stays as it is, so "GBP" with a value of "4.99"
                // shows "GBP4.99".
                if ("usd".equals(cs.toLowerCase())) {
                    currencySymbol = "$";
                } else if ("eur".equals(SIPProvider.currency.toLowerCase())) {
                    currencySymbol = "\u20ac";
                }

                System.out.println("currencySymbol = " + currencySymbol);
                // The symbol and value are joined with no space, e.g. "$" and "4.99" give "$4.99".
                // The same text fills both price views.
                priceText.setText(currencySymbol + bundle.totalValue);
                namePriceText.setText(currencySymbol + bundle.totalValue);

                ratesText.setText(bundle.validityPeriod + " days");
                if (bundle.deactivationTime != null) {
                    System.out.println("bundle.getDeactivationTime " + bundle.deactivationTime);
                }

                // Unchecked on every bind because holders are reused. The click handler also
                // unchecks it, so the radio button never stays selected.
                radioButton.setChecked(false);
                // A new listener is set on each bind and captures this row's bundle and pkgInfo,
                // so a reused holder never acts on the package it showed earlier.
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            radioButton.setChecked(false);
                            double currentBalance = 0;
                            double packagePrice = 0;

                            try {
                                currentBalance = Double.parseDouble(SIPProvider.currentBalance);
                                Log.i("morgan", "[chk2] SIPProvider.currentBalance = " + SIPProvider.currentBalance);
                                packagePrice = Double.parseDouble(bundle.totalValue);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Checked before the balance. A match on packageId in the static
                            // availablePackages list opens the already-subscribed dialog and stops
                            // here.
                            if (isSubscribed(bundle.packageId)){
                                showAlreadySubscribedDialog(PackageFragment.this);
                                return;
                            }
                            // With enough balance and alreadySubscribed false, the activation
                            // confirmation opens. With enough balance and alreadySubscribed true,
                            // the branch below runs. Otherwise the low-balance dialog opens.
                            if (currentBalance >= packagePrice) {
                                if (!alreadySubscribed) {
                                    showActivateConfirmation(PackageFragment.this, Integer.parseInt(bundle.packageId), pkgInfo[0]);
                                } else {
                                    try {
                                        if (getActivity() != null) {
                                            // Continue hands the parsed id to
                                            // PackageSelectListener, and Cancel only closes the
                                            // dialog. A non-numeric packageId throws here and is
                                            // caught just below.
                                            String msg = "You are already subscribed to a bundle. Purchasing this one will add this to subscribed list. Do you want to continue?";
                                            int packageID = Integer.parseInt(bundle.packageId);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setMessage(msg);
                                            builder.setNegativeButton(android.R.string.cancel, null);
                                            builder.setPositiveButton(R.string.continue_button, new PackageSelectListener(PackageFragment.this, packageID));
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    availableRequester.subscribePackageAsync(Integer.parseInt(bundle.packageId));
                                }
                            } else {
                                showLowBalanceDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Tapping the card opens the details screen for result 200. It also records
                // pendingPackageName, which the success message on status 31 uses.
                backgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (isSubscribed(bundle.packageId)){
                                showAlreadySubscribedDialog(PackageFragment.this);
                                return;
                            }
                            Intent alertintent = new Intent(getActivity(), BundlePackageDetailsDialogue.class);
                            alertintent.putExtra("packageName", pkgInfo[0]);
                            // The name gets " pack" appended, so "Saver" becomes "Saver pack".
                            pendingPackageName = pkgInfo[0] + " pack";
                            if(pkgInfo.length > 1) {
                                alertintent.putExtra("minutesAvailable", pkgInfo[1]);
                            }
                            alertintent.putExtra("packagePrice", bundle.totalValue);
                            if(pkgInfo.length > 2) {
                                alertintent.putExtra("ratePerMinute", pkgInfo[2]);
                            }
                            // deactivationTime is put in the intent as is and may be null.
                            // isSubscribed is always sent as 0 from this list.
                            alertintent.putExtra("expiryDate", bundle.deactivationTime);
                            alertintent.putExtra("packageID", Integer.parseInt(bundle.packageId));
                            alertintent.putExtra("randomColor", randomColor);
                            alertintent.putExtra("isSubscribed", 0);
                            // The reply is handled in onActivityResult, which acts only on request
                            // code 200 with RESULT_OK.
                            startActivityForResult(alertintent, 200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }
        }
    }
    /**
     * Row model: a null list gives 0 rows, and an empty list gives one type-10 row. A list of n
     * packages gives n type-60 rows plus a type-30 footer at index n. With 3 packages there are 4
     * rows: 0 to 2 are packages and 3 is the footer.
     */
    public final class AvailablePackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<PackageSelectionInfo> packages = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.e("Package", "ViewType: " + viewType);

            RecyclerView.ViewHolder viewHolder;
            // Type 10 builds the empty holder and 30 the footer. Every other value, in practice
            // 60, builds a package row.
            if(viewType == 10){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                viewHolder = new AvailableEmptyHolder(v);
            }else if(viewType == 30){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_package_information, parent, false);
                viewHolder = new AvailableInfoHolder(v);
            }else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_package, parent, false);
                viewHolder = new AvailablePackageHolder(v);

            }
            return viewHolder;
        }

        /**
         * Keeps the caller's list reference rather than a copy. Changes made to that list later
         * appear only after another notify call. Status 21 passes subscribedPackages in here.
         */
        public void setPackages(ArrayList<PackageSelectionInfo> packages) {
            try {
                this.packages = packages;
                notifyDataSetChanged();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        /**
         * Must stay consistent with getItemCount: the footer type applies only at position
         * packages.size(), which exists only when the list is not empty.
         */
        public int getItemViewType(int position) {
            if(packages == null || packages.size() == 0){
                return 10;
            }else{
                // the extra last row is the information footer
                if(position == packages.size()){
                    return 30;
                }
                return 60;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try{
                if (holder instanceof AvailablePackageHolder){
                    AvailablePackageHolder packageHolder = (AvailablePackageHolder) holder;
                    packageHolder.bind(position);
                }else if (holder instanceof AvailableEmptyHolder){
                    AvailableEmptyHolder emptyHolder = (AvailableEmptyHolder) holder;
                    emptyHolder.emptyText.setText(R.string.no_package_data_available);
                }else if (holder instanceof AvailableInfoHolder){
                    AvailableInfoHolder infoHolder = (AvailableInfoHolder) holder;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Null means nothing loaded yet and gives no rows at all. This differs from an empty
            // list, which gives one empty-description row.
            if(packages == null){
                return 0;
            }else{
                if(packages.size() == 0){
                    return 1;
                }else{
                    return packages.size() + 1;
                }
            }
        }
    }

    public final class SubscribedEmptyHolder extends RecyclerView.ViewHolder
    {
        public TextView emptyText;
        public SubscribedEmptyHolder(View v)
        {
            super(v);
            emptyText = v.findViewById(R.id.empty_description);
        }
    }
    /**
     * Same layout and view ids as the offered-package row, plus a remaining-minutes section.
     * Tapping the card is not handled here.
     */
    public final class SubscribedPackageHolder extends RecyclerView.ViewHolder
    {

        private TextView detailsText;
        private TextView validityText;
        private TextView ratesText;
        private TextView priceText;
        private RadioButton radioButton;
        private LinearLayout backgroundLayout;
        private RelativeLayout detailsContainer;
        private LinearLayout detailsLayout;
        private ImageView iconImage;
        private LinearLayout leftImageLayout;
        private LinearLayout remainingMinutesLayout;
        private TextView namePriceText ;
        private TextView remainingMinutesText;

        public SubscribedPackageHolder(View v)
        {
            super(v);
            detailsText = (TextView) v.findViewById(R.id.package_details);
            validityText =  (TextView) v.findViewById(R.id.Package_validity_amount);
            ratesText = (TextView) v.findViewById(R.id.package_rates);
            priceText = (TextView) v.findViewById(R.id.package_price);
            radioButton = (RadioButton) v.findViewById(R.id.package_radio_button);
            backgroundLayout = (LinearLayout) v.findViewById(R.id.bundle_background);
            namePriceText = (TextView) v.findViewById(R.id.package_name_price);
            detailsLayout = (LinearLayout) v.findViewById(R.id.pkgDetailsLayout);
            leftImageLayout = (LinearLayout) v.findViewById(R.id.leftImageLayout);
            detailsContainer = (RelativeLayout) v.findViewById(R.id.relativeLayoutPackageDetails);
            iconImage = (ImageView) v.findViewById(R.id.imageView2);
            remainingMinutesLayout = (LinearLayout) v.findViewById(R.id.remainingMinutesDetailsLayout);
            remainingMinutesText = (TextView) v.findViewById(R.id.remaining_minutes);
        }

        /**
         * Binds from subscribedAdapter.packages and differs from the offered-list bind in two
         * ways. The minutes shown come from unusedMinutes, and the remaining-minutes section is
         * made visible. The same catch-all applies: an exception stops binding and leaves later
         * views with the holder's earlier values.
         */
        public void bind(int position)
        {
            try {
                PackageSelectionInfo bundle;
                bundle = subscribedAdapter.packages.get(position);
                int randomColor = position % 10;
                int num = position % 3;
                validityText.setTextColor(getResources().getColor(R.color.white)); // You can use any other color you want
                priceText.setTextColor(getResources().getColor(R.color.white));
                ratesText.setTextColor(getResources().getColor(R.color.white));
                setBackgroundIcon(detailsLayout, detailsText, namePriceText, leftImageLayout, backgroundLayout, detailsContainer, iconImage, bundle.packageName);
                backgroundLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                String[] pkgInfo = bundle.packageName.split(":");
                System.out.println("pkgInfoLength = " + pkgInfo.length);
                System.out.println("bundle.getPackageName = " + bundle.packageName);
                System.out.println("bundle.deactivationTime " + bundle.deactivationTime);

                System.out.println("Printing package information.............");
                for (int j = 0; j < pkgInfo.length; j++) {
                    System.out.println("casey58 pkg details = " + j + " " + pkgInfo[j]);
                }
                detailsText.setText(pkgInfo[0]);

                // For example, unusedMinutes 45 gives "45 min", shown both here and in the
                // remaining-minutes text.
                validityText.setText(bundle.unusedMinutes + " min");
                // The same currency rules as the offered list apply: case-insensitive "usd" and
                // "eur" are mapped, and any other code is shown as it is.
                String cs = SIPProvider.currency;
                String currencySymbol = cs;
                if ("usd".equals(cs.toLowerCase())) {
                    currencySymbol = "$";
                } else if ("eur".equals(SIPProvider.currency.toLowerCase())) {
                    currencySymbol = "\u20ac";
                }

                System.out.println("currencySymbol = " + currencySymbol);
                priceText.setText(currencySymbol + bundle.totalValue);
                namePriceText.setText(currencySymbol + bundle.totalValue);

                ratesText.setText(bundle.validityPeriod + " days");
                if (bundle.deactivationTime != null) {
                    System.out.println("bundle.getDeactivationTime " + bundle.deactivationTime);
                }

                radioButton.setChecked(false);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            radioButton.setChecked(false);
                            double currentBalance = 0;
                            double packagePrice = 0;

                            try {
                                currentBalance = Double.parseDouble(SIPProvider.currentBalance);
                                Log.i("morgan", "[chk2] SIPProvider.currentBalance = " + SIPProvider.currentBalance);
                                packagePrice = Double.parseDouble(bundle.totalValue);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (isSubscribed(bundle.packageId)){
                                showAlreadySubscribedDialog(PackageFragment.this);
                                return;
                            }
                            // Unlike the offered list, the alreadySubscribed branch here
                            // subscribes directly with no dialog.
                            if (currentBalance >= packagePrice) {
                                if (!alreadySubscribed) {
                                    showActivateConfirmation(PackageFragment.this, Integer.parseInt(bundle.packageId), pkgInfo[0]);
                                } else {
                                    availableRequester.subscribePackageAsync(Integer.parseInt(bundle.packageId));
                                }
                            } else {
                                showLowBalanceDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Set on every bind. This holder type only ever shows subscribed rows, so the
                // section never needs hiding again.
                remainingMinutesLayout.setVisibility(View.VISIBLE);
                remainingMinutesText.setText(bundle.unusedMinutes + " min");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * A linear scan of the static availablePackages list, comparing package ids as strings with
     * equals and stopping at the first match. An empty list returns false. With ids "7" and "12",
     * a query of "12" returns true at index 1. A null packageId throws when equals is called on
     * it.
     */
    static boolean isSubscribed(String packageId)
    {
        System.out.println("received package id = " + packageId);
        boolean subscribed = false;
        PackageSelectionInfo pkgInfo;
        for (int i = 0; i < availablePackages.size(); i++) {
            pkgInfo = availablePackages.get(i);
            Log.e("PackageFragment", "found package id = " + pkgInfo.packageId);
            if(packageId.equals(pkgInfo.packageId)) {
                subscribed = true;
                break;
            }
        }
        return subscribed;
    }

    /**
     * The footer row of the offered list; it holds no views and binds nothing.
     */
    public final class AvailableInfoHolder extends RecyclerView.ViewHolder
    {
        public AvailableInfoHolder(View v)
        {
            super(v);

        }
    }
    /**
     * Mirrors AvailablePackageAdapter: the same view types and the same row counts, with a null
     * list giving 0 rows, an empty list 1 row, and n packages n plus 1 rows.
     */
    public final class SubscribedPackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<PackageSelectionInfo> packages = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.e("jordan", "ViewType: " + viewType);

            RecyclerView.ViewHolder viewHolder;
            if(viewType == 10){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                viewHolder = new SubscribedEmptyHolder(v);
            }else if(viewType == 30){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_package_information, parent, false);
                viewHolder = new SubscribedInfoHolder(v);
            }else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_package, parent, false);
                viewHolder = new SubscribedPackageHolder(v);

            }
            return viewHolder;
        }

        /**
         * Stores the reference and redraws the whole list. Changes made later to the same list
         * object need another notify call to show.
         */
        public void setPackages(ArrayList<PackageSelectionInfo> packages) {
            try {
                Log.e("jordan", "loadData ");
                this.packages = packages;
                notifyDataSetChanged();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        /**
         * Position packages.size() is the footer, e.g. position 2 of a two-package list. Smaller
         * positions are package rows.
         */
        public int getItemViewType(int position) {
            if(packages == null || packages.size() == 0){
                return 10;
            }else{
                // the extra last row is the information footer
                if(position == packages.size()){
                    return 30;
                }
                return 60;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try{
                if (holder instanceof SubscribedPackageHolder){
                    SubscribedPackageHolder packageHolder = (SubscribedPackageHolder) holder;
                    packageHolder.bind(position);
                }else if (holder instanceof SubscribedEmptyHolder){
                    SubscribedEmptyHolder emptyHolder = (SubscribedEmptyHolder) holder;
                    emptyHolder.emptyText.setText(R.string.no_package_data_available);
                }else if (holder instanceof SubscribedInfoHolder){
                    SubscribedInfoHolder infoHolder = (SubscribedInfoHolder) holder;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Returns one more row than there are packages, for the footer, and a single row for an
         * empty list.
         */
        @Override
        public int getItemCount() {
            if(packages == null){
                return 0;
            }else{
                if(packages.size() == 0){
                    return 1;
                }else{
                    return packages.size() + 1;
                }
            }
        }
    }
    public final class SubscribedInfoHolder extends RecyclerView.ViewHolder
    {
        public SubscribedInfoHolder(View v)
        {
            super(v);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Static, so it takes the fragment as a parameter. It returns quietly when the fragment is not
     * attached, and any exception is printed and swallowed. The OK button only closes the dialog.
     */
    static void showAlreadySubscribedDialog(PackageFragment parent)
    {
        try {
            if (parent.getActivity() == null) {
                return;
            }
            String msg = "You cannot purchase this bundle because you are already subscribed to it.";
            AlertDialog.Builder builder = new AlertDialog.Builder(parent.getActivity());
            builder.setMessage(msg);
            builder.setNeutralButton(R.string.ok_button, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the activation confirmation with the package name as its body. The fragment must be
     * attached, because getActivity() is used without a check. The dialog is created before the
     * listeners, so both PackageConfirmClickListener and PackageDialogDismissListener can be given
     * it.
     */
    static void showActivateConfirmation(PackageFragment parent, int packageID, String msg)
    {
        AlertDialog.Builder confirmation = new AlertDialog.Builder(parent.getActivity());
        View confirmView = parent.getActivity().getLayoutInflater().inflate(R.layout.activity_bundle_selection_dialog, null);
        confirmation.setView(confirmView);
        TextView title = confirmView.findViewById(R.id.dialog_title);
        title.setText(R.string.activate_bundle_confirmation);
        TextView content = confirmView.findViewById(R.id.dialog_content);
        content.setText(msg);
        AlertDialog dialog = confirmation.create();
        // Taps outside the dialog do not close it, so it closes through its two buttons or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
        Button ok = confirmView.findViewById(R.id.ok_button);
        ok.setOnClickListener(new PackageConfirmClickListener(parent, packageID, dialog));
        Button cancel = confirmView.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new PackageDialogDismissListener(dialog));
        dialog.show();

    }

    /**
     * The package name decides the style. If it contains "globe" in any case, e.g. "Globe
     * Saver:300", the six views get background 2 and the globe icon. Any other name, including
     * null, gets background 1 and icon 1. Both branches set all seven views, so a reused holder
     * never keeps the other style.
     */
    public static void setBackgroundIcon(
            LinearLayout detailsLayout,
            TextView detailsText,
            TextView namePriceText,
            LinearLayout leftImageLayout,
            LinearLayout backgroundLayout,
            RelativeLayout detailsContainer,
            ImageView iconImage,
            String packageName
    ) {
        Log.d("morgan-test", "SetBackgroundIcon packageName " + packageName);
        if (packageName != null && packageName.toLowerCase().contains("globe")) {
            detailsText.setBackgroundResource(R.drawable.package_details_background_2);
            namePriceText.setBackgroundResource(R.drawable.package_details_background_2);
            leftImageLayout.setBackgroundResource(R.drawable.package_details_background_2);
            detailsLayout.setBackgroundResource(R.drawable.package_details_background_2);
            backgroundLayout.setBackgroundResource(R.drawable.package_details_background_2);
            detailsContainer.setBackgroundResource(R.drawable.package_details_background_2);
            iconImage.setBackgroundResource(R.drawable.package_icon_globe);

        } else {
            detailsText.setBackgroundResource(R.drawable.package_details_background_1);
            namePriceText.setBackgroundResource(R.drawable.package_details_background_1);
            leftImageLayout.setBackgroundResource(R.drawable.package_details_background_1);
            detailsLayout.setBackgroundResource(R.drawable.package_details_background_1);
            backgroundLayout.setBackgroundResource(R.drawable.package_details_background_1);
            detailsContainer.setBackgroundResource(R.drawable.package_details_background_1);
            iconImage.setBackgroundResource(R.drawable.package_icon_1);

        }
    }

}
