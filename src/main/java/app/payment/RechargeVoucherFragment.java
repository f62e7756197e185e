/*
 * Lets the user enter a recharge voucher number and submits it, with the stored account
 * credentials, through RechargeHelper. The billing endpoint is built once in the constructor, the
 * username and password are loaded from shared preferences in onCreate, and onCreateView wires the
 * submit and back buttons to onClick. On submit, an empty field shows a custom toast and stops.
 * Otherwise the trimmed number is passed to RechargeHelper.startCardRecharge and the field is
 * cleared.
 */
package app.payment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.RechargeHelper;

public class RechargeVoucherFragment extends Fragment implements OnClickListener {
    OnRechargeSelectedListener listener;
    protected ImageButton submitButton;
    ImageButton backButton;
    Toast toast;
    EditText cardNumberInput;
    LayoutInflater layoutInflater;
    private String addFundUrl;
    private SharedPreferences preferences;
    private ViewGroup rootView = null;
    private String username;
    private String password;

    public RechargeVoucherFragment() {
        // Built once per instance at construction time: the billing base URL is trimmed and the
        // add-fund path ending in '?' is appended. No separator is added, so the base must already
        // end with one, and billingUrl must be available before this fragment is created.
        this.addFundUrl = SIPProvider.getStunInfo().billingUrl.trim() + "api/addFundAPI.jsp?";
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (OnRechargeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE. Missing keys fall back to empty strings, and the values
        // are read only here, so a credential change after onCreate is not seen by this instance.
        this.preferences = this.requireActivity().getApplicationContext().getSharedPreferences("MobileDialer", 0);
        this.username = this.preferences.getString("username", "");
        this.password = this.preferences.getString("password", "");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_recharge_voucher, null);
        this.submitButton = (ImageButton) this.rootView.findViewById(R.id.submit_button);
        this.submitButton.setOnClickListener(this);
        this.backButton = (ImageButton) this.rootView.findViewById(R.id.backImageButton);
        this.backButton.setOnClickListener(this);
        this.cardNumberInput = (EditText) this.rootView.findViewById(R.id.edCreditVoucherNumber);
        // Kept so onClick can inflate the toast view.
        this.layoutInflater = inflater;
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
        if (v.getId() == this.submitButton.getId()) {
            // Whitespace-only input counts as empty, because the text is trimmed before the length
            // check.
            if (this.cardNumberInput.getText().toString().trim().length() == 0) {
                // The toast uses a custom view with the icon hidden and only the message shown. It
                // sits at the bottom centre, raised by 80 dp converted to pixels for the current
                // screen.
                View layout = this.layoutInflater.inflate(R.layout.recharge_confirmation, (ViewGroup) this.rootView.findViewById(R.id.toast_layout_root));
                layout.findViewById(R.id.imageViewToastIcon).setVisibility(View.GONE);
                ((TextView) layout.findViewById(R.id.textViewToastText)).setText("Please complete the Card Number field");
                this.toast = new Toast(this.requireActivity());
                this.toast.setView(layout);
                this.toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, AppUtil.dpToPx(this.requireActivity(), 80.0f));
                this.toast.setDuration(Toast.LENGTH_SHORT);
                this.toast.show();
                // Returning here skips the back-button check, which cannot match the submit button
                // anyway.
                return;
            } else {
                String voucherNumber = this.cardNumberInput.getText().toString().trim();
                // Only the voucher's length is logged, not the number itself.
                Log.e("cardNumber", "length " + voucherNumber.length());
                RechargeHelper helper = new RechargeHelper(this.requireActivity());
                // Starts the recharge with the endpoint, the stored credentials, the voucher and
                // an empty final argument. The field is cleared as soon as this call returns.
                helper.startCardRecharge(this.addFundUrl, this.username, this.password, voucherNumber, "");
                this.cardNumberInput.setText("");
            }
        }
        if (v.getId() == this.backButton.getId()) {
            // Back pops this fragment off the activity's back stack, while the home view goes
            // through onBackPressed.
            this.requireActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
