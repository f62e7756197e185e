/*
 * Collects a payer's name, card number, CVV and expiry date for an amount taken from the fragment
 * arguments, and shows that amount with a " USD" suffix. A watcher rewrites the expiry field into
 * a MM/ prefix as the user types or deletes. On submit, if any field is empty a short custom toast
 * appears; otherwise an AsyncTask hides the keyboard, shows a non-cancellable dialog, builds the
 * success toast through showSuccessToast, and sleeps off the UI thread. It then shows that toast
 * and pops every back stack entry. The root, inflater, toast and dialog fields are set in
 * onCreateView and the task, and the click path reads them.
 */
package app.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.util.AppUtil;

/**
 * Card payment form. The amount comes from the bundle in onCreate, and the expiration field is
 * reformatted as the user types. Submitting only waits two seconds and then shows a success toast.
 */
public class CreditCardFragment extends Fragment implements View.OnClickListener  {

    ImageButton backButton, submitButton;
    protected EditText firstNameField, lastNameField, cardNumberField, cvvField, expirationField;
    protected TextView amountText;
    ProgressDialog progressDialog;
    Toast toast;
    OnRechargeSelectedListener listener;
    private ViewGroup root = null;

    String amount;
    /**
     * Expiry field lengths from the previous and the current afterTextChanged call; comparing them
     * tells a typed character from a deletion.
     */
    int previousLength, currentLength;
    LayoutInflater inflater;
    public CreditCardFragment() {
        previousLength = -1;
        currentLength = 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // If the host activity does not implement OnRechargeSelectedListener, the cast fails
            // and the rethrown exception names the activity, so attaching to such a host always
            // throws.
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

        // The fragment must be created with an arguments bundle; getArguments() returns null
        // otherwise, and the next lines would throw.
        Bundle bundle = getArguments();
        Log.d("Alex", bundle.getString(this.getString(R.string.selected_credit_amount)));
        amount = bundle.getString(this.getString(R.string.selected_credit_amount));
        Log.d("Alex", amount);

        // For example, a stored "10" is displayed as "10 USD".
        amount += " USD";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. The root is kept in a field because the toast builders later
        // look up toast_layout_root inside it.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_credit_card_information, null);

        amountText = (TextView) root.findViewById(R.id.tvSelectedAmount);
        backButton = (ImageButton) root.findViewById(R.id.backImageButton);

        cardNumberField = (EditText) root.findViewById(R.id.tvCardNumber);
        cvvField = (EditText) root.findViewById(R.id.tvCVV);
        expirationField = (EditText) root.findViewById(R.id.tvCardExpirationDate);
        firstNameField = (EditText) root.findViewById(R.id.tvFirstName);
        lastNameField = (EditText) root.findViewById(R.id.tvLastName);

        amountText.setText(amount);

        backButton.setOnClickListener(this);

        submitButton = (ImageButton) root.findViewById(R.id.submit_button);

        ImageButton cancel_button = (ImageButton) root.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel and the back button both pop one back stack entry.
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        submitButton.setOnClickListener(this);

        this.inflater = inflater;

        // Formats the expiration date as MM/ while the user types
        expirationField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Order matters: the old value must be saved before currentLength is overwritten,
                // or the growth test below cannot tell typing from deleting.
                previousLength = currentLength;
                currentLength = expirationField.getText().length();

                // The watcher detaches itself so its own setText calls below do not re-enter
                // afterTextChanged; it is re-attached at the end.
                expirationField.removeTextChangedListener(this);

                // A single character other than 0 or 1 cannot start a two-digit month, so it is
                // padded: typing "5" becomes "05/" with the cursor after the slash. currentLength
                // is set to 3 to match the rewritten text.
                if (currentLength == 1) {
                    if (!expirationField.getText().toString().contains("1") && !expirationField.getText().toString().contains("0")) {
                        expirationField.setText("0" + expirationField.getText() + "/");
                        expirationField.setSelection(3);
                        currentLength = 3;
                    }
                } else if (currentLength == 2) {
                    // Growth to two characters means a second month digit was typed, for example
                    // "0" then "07" becomes "07/".
                    if (previousLength < currentLength) {
                        // A month from "13" to "19" becomes "12"; "03" to "09" stay.
                        if (expirationField.getText().charAt(0) == '1' && expirationField.getText().charAt(1) > '2' && expirationField.getText().charAt(1) <= '9') {
                            expirationField.setText(expirationField.getText().charAt(0) + "2");
                        }
                        expirationField.setText(expirationField.getText() + "/");
                        expirationField.setSelection(3);
                    } else {
                        currentLength = 1;
                        expirationField.setText(expirationField.getText().subSequence(0, 1));
                        expirationField.setSelection(1);
                    }
                }

                // Re-attached here so the next user edit is formatted again.
                expirationField.addTextChangedListener(this);
            }
        });
        return  root;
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
    public void onClick(View view) {
        // Both ids are tested in turn; each button matches only its own branch.
        if (view.getId() == backButton.getId()) {
            this.requireActivity().getSupportFragmentManager().popBackStack();
        }

        if (view.getId() == submitButton.getId()) {

            // EditText.length() counts raw characters, so a field holding only spaces passes this
            // check.
            if (cardNumberField.length() == 0 || cvvField.length() == 0 || expirationField.length() == 0 || firstNameField.length() == 0 || lastNameField.length() == 0) {

                View layout = inflater.inflate(R.layout.recharge_confirmation,
                        (ViewGroup) root.findViewById(R.id.toast_layout_root));

                layout.findViewById(R.id.imageViewToastIcon).setVisibility(View.GONE);
                TextView tv = (TextView) layout.findViewById(R.id.textViewToastText);
                tv.setText("Please complete all the fields");

                toast = new Toast(requireActivity());

                toast.setView(layout);
                // Placed at bottom centre, raised by AppUtil.dpToPx of 80.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, AppUtil.dpToPx(requireActivity(), 80.0F));
                toast.setDuration(Toast.LENGTH_SHORT);

                toast.show();
            } else {

                // The anonymous task holds a reference to this fragment, and its callbacks run
                // requireActivity(), isAdded() and the fields above.
                AsyncTask<String, Void, String> execute = new AsyncTask<String, Void, String>() {

                    @Override
                    protected void onPreExecute() {


                        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        //Find the currently focused view
                        View view = requireActivity().getCurrentFocus();
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        // Each submit replaces the dialog field, so onDestroyView dismisses the
                        // most recent dialog.
                        progressDialog  = new ProgressDialog(requireActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Please wait for a moment");
                        progressDialog.show();

                        // The success toast is only built here and stored in the toast field; it
                        // is shown in onPostExecute.
                        showSuccessToast(CreditCardFragment.this,inflater);
                    }

                    @Override
                    protected String doInBackground(String... strings) {
                        try {
                            // The two-second sleep runs on the task's worker thread, so the UI
                            // stays responsive. An interrupt only prints the trace and ends the
                            // wait early.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The result is null and onPostExecute does not use it.
                        return null;
                    }
                    @Override
                    protected void onPostExecute(String feed) {
                        // Dismissed before the isAdded check so the dialog closes even when the
                        // fragment has left the screen.
                        progressDialog.dismiss();
                        // The screen may have been left during the wait.
                        if (!isAdded()) {
                            return;
                        }
                        toast.show();
                        // The count is read once, so popBackStack() is called exactly that many times.
                        int fragments = requireActivity().getSupportFragmentManager().getBackStackEntryCount();
                        // For example, with three entries the loop calls popBackStack() three
                        // times, unwinding back to the state before the first entry was added.
                        while (fragments > 0) {
                            fragments--;
                            requireActivity().getSupportFragmentManager().popBackStack();
                        }

                    }
                };

                execute.execute();
            }
        }
    }

    /**
     * Static, so it reaches the fragment's root and toast fields through the parameter. It leaves
     * a long, bottom-centred toast, raised by AppUtil.dpToPx of 30, in fragment.toast without
     * showing it. The inflater must be the one saved in onCreateView.
     */
    static void showSuccessToast(CreditCardFragment fragment, LayoutInflater inflater) {
        View layout = inflater.inflate(R.layout.recharge_confirmation,
                (ViewGroup) fragment.root.findViewById(R.id.toast_layout_root));

        TextView tv = (TextView) layout.findViewById(R.id.textViewToastText);
        tv.setText(R.string.recharge_has_been_sucessful);

        fragment.toast = new Toast(fragment.requireActivity());

        fragment.toast.setView(layout);
        fragment.toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, AppUtil.dpToPx(fragment.requireActivity(), 30.0F));
        fragment.toast.setDuration(Toast.LENGTH_LONG);
    }
}
