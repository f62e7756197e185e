/*
 * Collects card number, expiry, CVV and names for a card recharge, then shows a wait and a success
 * message. onCreate reads the chosen amount from the arguments under the selected_credit_amount
 * string key and adds " USD" for display. onCreateView wires the buttons and a TextWatcher that
 * shapes the expiry field into "MM/". Submit checks that all five fields are non-empty; if so, an
 * AsyncTask shows a non-cancelable dialog, builds the success toast, waits two seconds in the
 * background, then shows the toast and pops every back stack entry. If any field is empty, a toast
 * asks the user to complete them.
 */
package app.recharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.util.AppUtil;

import app.payment.OnRechargeSelectedListener;

public class CreditCardInformationFragment extends Fragment implements OnClickListener{
    OnRechargeSelectedListener listener;
    private ViewGroup rootView = null;
    protected TextView selectedAmountText;
    protected EditText cardNumberField;
    protected EditText expiryField;
    protected EditText cvvField;
    protected EditText firstNameField;
    protected EditText lastNameField;
    String selectedAmount;
    ImageButton backButton, submitButton;
    /**
     * Shared by the submit task, which creates and dismisses it, and by onDestroyView, which
     * dismisses it if a wait outlives the view.
     */
    ProgressDialog progressDialog;
    /**
     * Holds whichever toast was built last: the success toast from showSuccessToast or the
     * "complete all the fields" toast from an empty-field submit. onPostExecute shows the one set
     * in the same task's onPreExecute.
     */
    Toast successToast;
    /**
     * Inflater saved in onCreateView so onClick and showSuccessToast can inflate toast layouts
     * later.
     */
    LayoutInflater layoutInflater;
    /**
     * Lengths of the expiry text at the previous and the latest afterTextChanged; comparing them
     * tells a typed character from a deletion.
     */
    int previousLength = -1;
    int currentLength = 0;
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
        // Arguments must be set before this fragment is created; with no bundle, getString on null
        // throws a NullPointerException.
        Bundle bundle = getArguments();
        Log.d("Alex", bundle.getString(getString(R.string.selected_credit_amount)));

        selectedAmount = bundle.getString(getString(R.string.selected_credit_amount));
        Log.d("Alex", selectedAmount);
        // E.g. an amount of "15" from the previous screen becomes "15 USD", the text shown in
        // selectedAmountText.
        selectedAmount = selectedAmount+" USD";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =(ViewGroup) inflater
                .inflate(R.layout.fragment_credit_card_information, null);
        selectedAmountText = rootView.findViewById(R.id.tvSelectedAmount);

        backButton = rootView.findViewById(R.id.backImageButton);
        cardNumberField = rootView.findViewById(R.id.tvCardNumber);
        cvvField = rootView.findViewById(R.id.tvCVV);
        expiryField = rootView.findViewById(R.id.tvCardExpirationDate);
        firstNameField = rootView.findViewById(R.id.tvFirstName);
        lastNameField = rootView.findViewById(R.id.tvLastName);
        // onCreate has already run by now, so selectedAmount holds the amount with " USD" added.
        selectedAmountText.setText(selectedAmount);
        backButton.setOnClickListener(this);
        submitButton = rootView.findViewById(R.id.submit_button);
        ImageButton cancelButton = (ImageButton) rootView.findViewById(R.id.cancel_button);
        // Cancel pops one back stack entry, as back does.
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
        submitButton.setOnClickListener(this);
        layoutInflater = inflater;
        // Formats the expiration month as "MM/" while the user types
        expiryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The old current length becomes the previous one before the new length is read.
                previousLength = currentLength;
                currentLength = expiryField.getText().length();
                // The listener is removed while setText runs so that these edits do not call this
                // method again; it is added back at the end.
                expiryField.removeTextChangedListener(this);
                // A single digit other than 0 or 1 cannot start a two-digit month, so it is
                // padded: typing "3" gives "03/" with the cursor after the slash. currentLength is
                // set to 3 so the next call compares against the padded text.
                if(currentLength == 1){
                    if(!(expiryField.getText().toString().contains("1") || expiryField.getText().toString().contains("0"))) {
                        expiryField.setText("0" + expiryField.getText() + "/");
                        expiryField.setSelection(3);
                        currentLength = 3;
                    }
                }
                else if(currentLength == 2){
                    // Growth to two characters means a second digit was typed: "0" then "7" gives
                    // "07/", and "1" then "5" gives "12/" because of the clamp below.
                    if(previousLength < currentLength) {
                        if(expiryField.getText().charAt(0) == '1' &&
                                expiryField.getText().charAt(1) > '2' &&
                                ( expiryField.getText().charAt(1) <= '9'))
                            expiryField.setText(expiryField.getText().charAt(0) + "2");
                        // getText already holds the clamped month here, so the slash goes after
                        // "12".
                        expiryField.setText(expiryField.getText() +"/");
                        expiryField.setSelection(3);
                    }
                    else{
                        // Shrinking to two characters means the slash was deleted, e.g. "12/"
                        // becomes "12". The field is cut to "1" so the backspace also removes the
                        // month's second digit, and currentLength is set to match.
                        currentLength = 1;
                        expiryField.setText(expiryField.getText().subSequence(0,1));
                        expiryField.setSelection(1);
                    }
                }
                expiryField.addTextChangedListener(this);
            }
        });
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
        if (v.getId() == submitButton.getId()) {

            // EditText.length counts characters, so any text counts as filled, spaces included;
            // the values are not checked for format.
            if(cardNumberField.length() != 0 && cvvField.length() != 0 && expiryField.length() != 0 && firstNameField.length() != 0 && lastNameField.length() != 0) {
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard from the window of the view that currently has
                        // focus.
                        imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
                        progressDialog = new ProgressDialog(requireActivity());
                        // Not cancelable, so the user cannot close the dialog; it is dismissed in
                        // onPostExecute or onDestroyView.
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Please wait for a moment");
                        progressDialog.show();
                        // The toast is built here, while rootView exists and the activity is
                        // attached, and shown only after the wait.
                        showSuccessToast(CreditCardInformationFragment.this, layoutInflater);

                    }

                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            // The background step only sleeps for 2000 ms and returns null; none
                            // of the entered fields are read.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // Dismissal comes before the isAdded check, so the dialog closes even when
                        // the fragment has left its activity.
                        progressDialog.dismiss();
                        // The screen may have been left during the wait.
                        if (!isAdded()) {
                            return;
                        }
                        successToast.show();
                        // The entry count is read once and popBackStack is called that many times.
                        // Since popBackStack is asynchronous, the count is not changed by the
                        // pops: with 3 entries, three pops are queued, which empties the stack.
                        int stackHeight = requireActivity().getSupportFragmentManager().getBackStackEntryCount();
                        while (stackHeight > 0) {
                            stackHeight--;
                            requireActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                }.execute();
            }
            else{
                View layout = layoutInflater.inflate(
                        R.layout.recharge_confirmation,
                        (ViewGroup) rootView.findViewById(R.id.toast_layout_root));
                // This toast reuses the confirmation layout but hides its icon and shows only the
                // prompt text.
                layout.findViewById(R.id.imageViewToastIcon).setVisibility(View.GONE);
                ((TextView) layout.findViewById(R.id.textViewToastText))
                        .setText("Please complete all the fields");
                successToast = new Toast(requireActivity());
                successToast.setView(layout);
                // Placed at the bottom centre, with a y offset given by AppUtil.dpToPx for 80.
                successToast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, AppUtil.dpToPx(requireActivity(), 80));
                successToast.setDuration(Toast.LENGTH_SHORT);
                successToast.show();
            }
        }
    }

    // Builds the success toast; it is shown once the request has finished
    static void showSuccessToast(CreditCardInformationFragment creditCardInformationFragment, LayoutInflater layoutInflater) {
        // Writes the fragment's successToast field, so it needs rootView from onCreateView and an
        // attached activity for requireActivity; the toast is not shown here.
        View layout = layoutInflater.inflate(
                R.layout.recharge_confirmation,
                (ViewGroup)creditCardInformationFragment.rootView.findViewById(R.id.toast_layout_root));
        ((TextView) layout.findViewById(R.id.textViewToastText))
                .setText(R.string.recharge_has_been_sucessful);
        creditCardInformationFragment.successToast = new Toast(creditCardInformationFragment.requireActivity());
        creditCardInformationFragment.successToast.setView(layout);
        creditCardInformationFragment.successToast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, AppUtil.dpToPx(creditCardInformationFragment.requireActivity(), 80));
        // The success toast uses the long duration, while the empty-field toast uses the short
        // one.
        creditCardInformationFragment.successToast.setDuration(Toast.LENGTH_LONG);
    }
}
