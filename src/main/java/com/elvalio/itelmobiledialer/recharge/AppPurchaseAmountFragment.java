/*
 * Shows one button per credit amount and buys the matching product through BillingStore. A
 * purchase the store returns a token for is saved as a DraftMessage in DataHelper's purchase
 * table, and then every stored purchase is sent to the billing server through RechargeHelper.
 * Saving first means a purchase that fails to send is sent again when DialerService sees a
 * registration and finds stored purchases.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.RechargeHelper;
import com.ivitta_apps_limited.hya.R;

import app.contacts.DataHelper;
import app.contacts.DraftMessage;
import billingstore.BillingStore;

/**
 * Buys credit through the app store's in-app billing: one button an amount. A purchase the store
 * took is kept in DataHelper's purchase table until the billing server has credited it.
 */
public class AppPurchaseAmountFragment extends Fragment {
    /**
     * Each amount is both the button label, shown after a dollar sign, and the end of the product
     * id.
     */
    static final String[] AMOUNTS = {"5", "10", "20"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        for (String amount : AMOUNTS) {
            Button button = new Button(getContext());
            button.setText("$" + amount);
            // Each lambda holds its own loop value, so each button buys its own amount.
            button.setOnClickListener(v -> buy(amount));
            page.addView(button);
        }
        return page;
    }

    private void buy(String amount) {
        // The amount "10" becomes the product id "credit_10".
        String productId = "credit_" + amount;
        String token = BillingStore.purchase(productId);
        // A null token means the store took no payment; nothing is stored or sent.
        if (token == null) {
            Toast.makeText(getContext(), R.string.purchase_not_paid, Toast.LENGTH_SHORT).show();
            return;
        }
        DraftMessage purchase = new DraftMessage();
        purchase.amount = amount;
        purchase.token = token;
        purchase.productId = productId;
        // The purchase is written before it is sent, so it is not lost if sending fails or the app
        // stops.
        DataHelper.getInstance(requireContext()).insertInAppPurchase(purchase);
        RechargeHelper.sendStoredInAppPurchases(requireContext());
    }
}
