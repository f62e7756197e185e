/*
 * Redeems a recharge card with a card number and PIN. The stored username and password are read
 * from the "MobileDialer" preferences when the fragment is created. On submit, the card number and
 * then the PIN are checked after trimming, and a short toast names the first field left empty.
 * When both are filled, the billing URL, stored credentials, card number and PIN go to a new
 * RechargeHelper's startCardRecharge, and both fields are cleared. Back pops one back stack entry,
 * while the home view calls the activity's onBackPressed().
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeHelper;
import com.elvalio.itelmobiledialer.util.AppUtil;

public class RechargeCardFragment extends Fragment implements View.OnClickListener {

    ImageButton backButton;
    protected ImageButton submitButton;
    Toast toast;

    LayoutInflater inflater;

    OnRechargeSelectedListener listener;

    private ViewGroup root = null;
    private SharedPreferences preferences;
    private String username, password;
    EditText cardNumberField, pinField;
    /**
     * A field initializer, so it runs when the fragment object is constructed:
     * SIPProvider.getStunInfo() must return a value with a non-null billingUrl at that moment, or
     * construction throws. The trimmed base has a fixed path ending in "?" appended to it.
     */
    private String billingUrl = SIPProvider.getStunInfo().billingUrl.trim() + "api/addFundAPI.jsp?";

    public RechargeCardFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Attaching to a host that does not implement OnRechargeSelectedListener always
            // throws, with a message naming the activity.
            listener = (OnRechargeSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys give empty strings. These are passed as they are to startCardRecharge, with
        // no check here.
        preferences = this.requireActivity().getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The root is kept so the validation toasts can look up
        // toast_layout_root.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_recharge_card, null);

        submitButton = (ImageButton) root.findViewById(R.id.submit_button);

        submitButton.setOnClickListener(this);

        backButton = (ImageButton) root.findViewById(R.id.backImageButton);

        backButton.setOnClickListener(this);
        cardNumberField = (EditText) root.findViewById(R.id.edCardNumber);
        pinField = (EditText) root.findViewById(R.id.edCPinNumber);

        this.inflater = inflater;
        // Unlike backButton, which pops the fragment back stack directly, this defers to the
        // activity's own back handling.
        root.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RechargeCardFragment.this.requireActivity().onBackPressed();
            }
        });

        return root;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == submitButton.getId()) {
            // Trimmed, so a card number of only spaces counts as empty.
            int length = cardNumberField.getText().toString().trim().length();
            if (length == 0) {
                View layout = inflater.inflate(R.layout.recharge_confirmation,
                        (ViewGroup) root.findViewById(R.id.toast_layout_root));

                layout.findViewById(R.id.imageViewToastIcon).setVisibility(View.GONE);
                TextView tv = (TextView) layout.findViewById(R.id.textViewToastText);
                tv.setText("Please complete the Card Number field");

                toast = new Toast(requireActivity());

                toast.setView(layout);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, AppUtil.dpToPx(requireActivity(), 80.0F));
                toast.setDuration(Toast.LENGTH_SHORT);

                toast.show();
                // Returning here means only one toast appears per click, and the card-number
                // message takes priority over the PIN message.
                return;
            } else if (pinField.getText().toString().trim().length() == 0) {
                View layout = inflater.inflate(R.layout.recharge_confirmation,
                        (ViewGroup) root.findViewById(R.id.toast_layout_root));

                layout.findViewById(R.id.imageViewToastIcon).setVisibility(View.GONE);
                TextView tv = (TextView) layout.findViewById(R.id.textViewToastText);
                tv.setText("Please complete the Pin Number field");

                toast = new Toast(requireActivity());

                toast.setView(layout);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, AppUtil.dpToPx(requireActivity(), 80.0F));
                toast.setDuration(Toast.LENGTH_SHORT);

                toast.show();
                return;
            } else {
                String cardNumber = cardNumberField.getText().toString().trim();
                String pinNumber = pinField.getText().toString().trim();
                // A new helper is made for each submit, bound to the current activity.
                RechargeHelper cardRecharge = new RechargeHelper(requireActivity());
                cardRecharge.startCardRecharge(billingUrl, username, password, cardNumber, pinNumber);
                // The fields are cleared as soon as startCardRecharge returns, without waiting for
                // any outcome here.
                cardNumberField.setText("");
                pinField.setText("");
            }
        }

        // This check is reached only when submit did not return early, that is, after a successful
        // submit or for a click on backButton.
        if (view.getId() == backButton.getId()) {
            this.requireActivity().getSupportFragmentManager().popBackStack();
        }

    }


}
