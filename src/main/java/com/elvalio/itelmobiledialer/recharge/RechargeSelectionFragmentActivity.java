/*
 * Hosts the recharge flow in one fragment container, starting with the options screen. navigateTo,
 * the OnRechargeSelectedListener callback, swaps the container's fragment according to a title
 * string and passes the chosen amount to the payment-details screens. One
 * AppPurchaseAmountFragment instance is kept for the activity's life, so results delivered to the
 * activity can be forwarded to the same fragment that navigateTo shows.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ivitta_apps_limited.hya.R;

import app.payment.CreditCardFragment;
import app.payment.OnRechargeSelectedListener;
import app.payment.PayPalFragment;
import app.payment.RechargeCardFragment;
import app.payment.RechargeHistoryFragment;
import app.payment.RechargeOptionsFragment;
import app.payment.RechargeVoucherFragment;
import app.recharge.CreditCardAmountFragment;
import app.recharge.PaypalAmountFragment;

public class RechargeSelectionFragmentActivity extends FragmentActivity implements OnRechargeSelectedListener {

    /**
     * Created once per onCreate and reused by navigateTo, so the fragment shown for
     * APP_PURCHASE_AMOUNT_SELECTION is the same object that onActivityResult forwards results to.
     */
    AppPurchaseAmountFragment appPurchaseFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_selection_fragment);
        appPurchaseFragment = new AppPurchaseAmountFragment();
        // The first screen is added only when the inflated layout has the fragment container.
        if (findViewById(R.id.fragment_container) != null) {

            // After a recreation the fragment manager restores the fragments that were showing;
            // adding another options fragment here would stack a second one over them.
            if (savedInstanceState != null) {
                return;
            }

            RechargeOptionsFragment firstFragment = new RechargeOptionsFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Uses add with no back stack entry, so pressing Back on the options screen leaves the
            // activity rather than emptying the container.
            transaction.add(R.id.fragment_container, firstFragment);
            transaction.commit();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("InAppActivity", "" + resultCode);
        // Every result goes to the purchase-amount fragment, whatever its request code and whether
        // or not that fragment is currently showing.
        appPurchaseFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each branch is an independent exact, case-sensitive string match, so a title that matches
     * none of them changes nothing, and a null title throws NullPointerException. Every branch
     * replaces the container's fragment and adds the transaction to the back stack, so Back
     * returns to the previous screen. selectedAmount is read only by the credit_card_information
     * and PAYPAL_INFORMATION branches.
     */
    @Override
    public void navigateTo(String fragmentTitle, String selectedAmount) {

        if (fragmentTitle.equals("CREDITCARD_AMOUNT_SELECTION")) {

            CreditCardAmountFragment creditCardFragment = new CreditCardAmountFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, creditCardFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        // SMART_CARD, RECHARGE_CARD_OPTIONS and BALANCE_TRANSFER_OPTIONS all open a new
        // RechargeCardFragment.
        if (fragmentTitle.equals("SMART_CARD")) {

            RechargeCardFragment creditCardFragment = new RechargeCardFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, creditCardFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        if (fragmentTitle.equals("credit_card_information")) {
            // The amount travels in the fragment arguments under the key given by the
            // selected_credit_amount string resource; a null selectedAmount throws
            // NullPointerException at the toString calls.
            Bundle creditCardInfoFragmentBundle = new Bundle();
            Log.d("DevLog", selectedAmount.toString());
            creditCardInfoFragmentBundle.putString(getString(R.string.selected_credit_amount), selectedAmount.toString());

            Fragment creditCardFragment = new CreditCardFragment();
            creditCardFragment.setArguments(creditCardInfoFragmentBundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, creditCardFragment, null);
            transaction.addToBackStack(null);

            transaction.commit();
        }

        // Uses the same argument bundle and key as the credit card branch, but the destination is
        // PayPalFragment.
        if (fragmentTitle.equals("PAYPAL_INFORMATION")) {
            Bundle creditCardInfoFragmentBundle = new Bundle();
            Log.d("DevLog", selectedAmount.toString());
            creditCardInfoFragmentBundle.putString(getString(R.string.selected_credit_amount), selectedAmount.toString());

            Fragment creditCardFragment = new PayPalFragment();
            creditCardFragment.setArguments(creditCardInfoFragmentBundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, creditCardFragment, null);
            transaction.addToBackStack(null);

            transaction.commit();
        }

        if (fragmentTitle.equals("PAYPAL_AMOUNT_SELECTION")) {

            PaypalAmountFragment paypalAmountFragment = new PaypalAmountFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, paypalAmountFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        // Reuses the kept instance instead of building a new one, so results forwarded by
        // onActivityResult reach this screen.
        if (fragmentTitle.equals("APP_PURCHASE_AMOUNT_SELECTION")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, appPurchaseFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        if(fragmentTitle.equals("RECHARGE_HISTORY")) {
            RechargeHistoryFragment historyFragment = new RechargeHistoryFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, historyFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        if (fragmentTitle.equals("RECHARGE_CARD_OPTIONS")) {
            RechargeCardFragment cardFragment = new RechargeCardFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, cardFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        if (fragmentTitle.equals("RECHARGE_VOUCHER_OPTIONS")) {
            RechargeVoucherFragment cardFragment = new RechargeVoucherFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, cardFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        if (fragmentTitle.equals("BALANCE_TRANSFER_OPTIONS")) {
            RechargeCardFragment cardFragment = new RechargeCardFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, cardFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
