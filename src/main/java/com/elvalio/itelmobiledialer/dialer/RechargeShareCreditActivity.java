/*
 * Collects a pin, an amount and a password and passes them, together with the add-fund URL and the
 * saved username, to RechargeHelper.startBalanceTransfer. Input is checked on confirm before
 * anything is sent.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeHelper;

public class RechargeShareCreditActivity extends Activity implements
        View.OnClickListener {
    private String username;
    /**
     * Read from SIPProvider's billing URL each time an instance is created, then extended with the
     * add-fund path.
     */
    private String addFundUrl = SIPProvider.getStunInfo().billingUrl.trim() + "api/addFundAPI.jsp?";
    EditText pinInput;
    EditText amountInput;
    EditText passwordInput;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_share_credit_layout);
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("MobileDialer",
                        Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        pinInput = (EditText) findViewById(R.id.pin);
        amountInput = (EditText) findViewById(R.id.amount);
        passwordInput = (EditText) findViewById(R.id.pass);

        View v = findViewById(R.id.back);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Confirm validates and sends, and backBtn leaves the screen; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                final String pin = pinInput.getText().toString();
                final String amount = amountInput.getText().toString();
                final String pass = passwordInput.getText().toString();
                // Any empty field stops here first. Next, only the exact text "0" is rejected as
                // an amount, so "0.0" or "00" would reach the helper.
                if (pin.length() == 0 || amount.length() == 0
                        || pass.length() == 0) {
                    Toast.makeText(RechargeShareCreditActivity.this,
                            "Please fill out all the information needed",
                            Toast.LENGTH_SHORT).show();
                } else if (amount.equalsIgnoreCase("0")) {
                    Toast.makeText(RechargeShareCreditActivity.this,
                            "Amount must be greater than 0",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // A new helper is built for each confirm, and what it does with the transfer
                    // happens inside RechargeHelper.
                    new RechargeHelper(this).startBalanceTransfer(
                            addFundUrl, username, pass,
                            pin, amount);
                }
                break;
            case R.id.backBtn:
                onBackPressed();
                break;
        }
    }

}
