package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.extra.SignInActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivitta_apps_limited.hya.R;

/**
 * The dialpad tab: digit keys, the number field, the balance and the registration state. The call
 * itself is started by DialerService.
 */
public class ITelMobileDialerGUI extends Activity {
    /** The balance text the switch last gave, for the screens that show it. */
    public static String balanceText = "";
    /** True until the user has signed in. */
    public static boolean firstLaunch = true;

    private EditText numberField;
    private TextView infoText;
    private ImageView registrationImage;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                infoText.setText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                showRegistration(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialpad);
        numberField = findViewById(R.id.dial_number);
        infoText = findViewById(R.id.info);
        registrationImage = findViewById(R.id.registration_image);
        infoText.setText(balanceText);
        showRegistration(SIPProvider.registered);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        firstLaunch = getSharedPreferences("MobileDialer", MODE_PRIVATE).getBoolean("first_launch", true);
        if (firstLaunch) {
            startActivity(new Intent(this, SignInActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    private void showRegistration(boolean registered) {
        registrationImage.setBackgroundResource(registered ? R.drawable.active : R.drawable.inactive);
    }

    /** The digit keys carry their digit as their tag. */
    public void onClick(View view) {
        int id = view.getId();
        String number = numberField.getText().toString();
        if (id == R.id.btn_call) {
            dial(number);
        } else if (id == R.id.btn_delete) {
            if (number.length() > 0) {
                setDialNumber(number.substring(0, number.length() - 1));
            }
        } else if (view.getTag() != null) {
            setDialNumber(number + view.getTag());
        }
    }

    public void setDialNumber(String number) {
        numberField.setText(number);
        numberField.setSelection(number.length());
    }

    /** Shows the number and asks DialerService to call it. */
    public void dial(String number) {
        setDialNumber(number);
        if (number.length() > 0) {
            Intent intent = new Intent(DialerService.GUI_INTENT);
            intent.putExtra("startcall", number);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
