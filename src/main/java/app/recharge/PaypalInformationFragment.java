/*
 * Shows an email and password form for a PayPal recharge, keeps the login button disabled until
 * both fields hold text, and on login runs a timed wait before a success message. onCreateView
 * wires the back and login buttons and two TextWatchers that toggle the button, which starts
 * disabled. Login starts an AsyncTask that hides the keyboard, shows a non-cancelable
 * ProgressDialog and builds the success toast, then sleeps two seconds on a background thread.
 * After the wait it shows the toast and pops each back stack entry. It reads no arguments and
 * shows no amount.
 */
package app.recharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.util.AppUtil;

import app.payment.OnRechargeSelectedListener;

public class PaypalInformationFragment extends Fragment implements OnClickListener{
    OnRechargeSelectedListener listener;

    private ViewGroup rootView = null;

    ImageButton backButton;
    /**
     * Its enabled state is set only by the two TextWatchers and by the initial disable in
     * onCreateView.
     */
    Button loginButton;

    EditText emailField, passwordField;

    /**
     * Shared by the login task, which creates and dismisses it, and by onDestroyView, which
     * dismisses it when the view goes away mid-wait.
     */
    ProgressDialog progressDialog;
    Toast successToast;
    /**
     * Saved in onCreateView so that showSuccessToast can inflate the toast layout after the view
     * exists.
     */
    LayoutInflater layoutInflater;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnRechargeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =(ViewGroup) inflater
                .inflate(R.layout.fragment_paypal_information, null);
        layoutInflater = inflater;
        backButton = (ImageButton) rootView.findViewById(R.id.backImageButton);
        loginButton = (Button) rootView.findViewById(R.id.btn_login);

        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        emailField = rootView.findViewById(R.id.et_email);
        passwordField = rootView.findViewById(R.id.et_password);

        // The login button is enabled only while both fields are filled in
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The email is trimmed, so an email of only spaces counts as empty and keeps the
                // button disabled.
                if (editable.toString().trim().length() > 0 && passwordField.getText().toString().trim().length() > 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The password is checked untrimmed, so a password of only spaces together with a
                // non-blank email enables the button.
                if (editable.toString().length() > 0 && emailField.getText().toString().trim().length() > 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });
        // Disabled at start because the watchers run only on later text changes.
        loginButton.setEnabled(false);

        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A wait still running loses its screen: its dialog goes with the view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
         // Back pops one entry from the activity's back stack.
         if (v.getId() == backButton.getId()) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        // No field check is made here; the button's enabled state, set by the watchers, is the
        // only gate, since a disabled button receives no clicks.
        if (v.getId() == loginButton.getId()) {
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
                        progressDialog = new ProgressDialog(requireActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Please wait for a moment");
                        progressDialog.show();
                        // Built before the wait, while rootView and the activity are available;
                        // the toast is shown in onPostExecute.
                        showSuccessToast(PaypalInformationFragment.this, layoutInflater);

                    }

                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            // The background step only sleeps for 2000 ms and returns null; the
                            // email and password are not read.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // Closed before the isAdded check, so the dialog goes away even if the
                        // fragment has been removed.
                        progressDialog.dismiss();
                        // The screen may have been left during the wait.
                        if (!isAdded()) {
                            return;
                        }
                        successToast.show();
                        // The count is read once and popBackStack is called that many times; the
                        // pops are queued asynchronously, so with 2 entries both are popped.
                        int stackHeight = requireActivity().getSupportFragmentManager().getBackStackEntryCount();
                        while (stackHeight > 0) {
                            stackHeight--;
                            requireActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                }.execute();
        }
    }

    // Builds the success toast; it is shown once the request has finished
    static void showSuccessToast(PaypalInformationFragment creditCardInformationFragment, LayoutInflater layoutInflater) {
        // Sets the given fragment's successToast without showing it, and needs rootView from
        // onCreateView and an attached activity for requireActivity.
        View layout = layoutInflater.inflate(
                R.layout.recharge_confirmation,
                (ViewGroup)creditCardInformationFragment.rootView.findViewById(R.id.toast_layout_root));
        ((TextView) layout.findViewById(R.id.textViewToastText))
                .setText(R.string.recharge_has_been_sucessful);
        creditCardInformationFragment.successToast = new Toast(creditCardInformationFragment.requireActivity());
        creditCardInformationFragment.successToast.setView(layout);
        creditCardInformationFragment.successToast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, AppUtil.dpToPx(creditCardInformationFragment.requireActivity(), 80));
        // A long duration, shown after the wait ends in onPostExecute.
        creditCardInformationFragment.successToast.setDuration(Toast.LENGTH_LONG);
    }
}
