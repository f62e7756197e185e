/*
 * Shows an email and password form whose login button is enabled only while both fields hold
 * non-blank text. Pressing login does not read either field. Instead, an AsyncTask hides the
 * keyboard, shows a non-cancellable dialog and builds the success toast. After a two-second
 * background sleep it shows that toast and pops every back stack entry. The root, inflater, toast
 * and dialog fields link onCreateView, onClick, the task and showSuccessToast.
 */
package app.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.util.AppUtil;

public class PayPalFragment extends Fragment implements View.OnClickListener  {

    ImageButton backButton;
    Button loginButton;
    ProgressDialog progressDialog;
    Toast toast;

    OnRechargeSelectedListener listener;

    private ViewGroup root = null;

    /**
     * Saved in onCreateView so the task can pass it to showSuccessToast.
     */
    LayoutInflater inflater;
    EditText emailField;
    EditText passwordField;

    public PayPalFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // The cast throws ClassCastException for a host that lacks OnRechargeSelectedListener,
            // and it is rethrown with the activity's name.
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

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in a field so showSuccessToast can find toast_layout_root within it.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_paypal_information, null);

        this.inflater = inflater;
        backButton = (ImageButton) root.findViewById(R.id.backImageButton);
        loginButton = (Button) root.findViewById(R.id.btn_login);

        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        emailField = (EditText) root.findViewById(R.id.et_email);
        passwordField = (EditText) root.findViewById(R.id.et_password);

        // The login button is enabled only while both fields are filled in
        emailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Trimmed lengths are compared, so "   " counts as empty. This watcher checks its
                // own text against the password field, and the twin watcher below does the
                // reverse, so editing either field re-evaluates both.
                if (s.toString().trim().length() > 0 && passwordField.getText().toString().trim().length() > 0) {
                    loginButton.setEnabled(true);
                }
                else
                {
                    loginButton.setEnabled(false);
                }
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Same rule from the password side: the button turns off as soon as either field
                // becomes blank.
                if (s.toString().trim().length() > 0 && emailField.getText().toString().trim().length() > 0) {
                    loginButton.setEnabled(true);
                }
                else
                {
                    loginButton.setEnabled(false);
                }
            }
        });
        // The watchers only fire on edits, so the button starts disabled to match two empty
        // fields.
        loginButton.setEnabled(false);
        return root;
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
        // Back pops a single entry; the login branch below is tested independently.
        if (view.getId() == backButton.getId()) {
            this.requireActivity().getSupportFragmentManager().popBackStack();
        }

        if(view.getId() == loginButton.getId())
        {
           AsyncTask<String, Void, String> execute = new AsyncTask<String, Void, String>() {

                @Override
                protected void onPreExecute() {

                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    //Find the currently focused view
                    View view = requireActivity().getCurrentFocus();
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // The dialog field is replaced on each login, so onDestroyView dismisses the
                    // latest dialog.
                    progressDialog  = new ProgressDialog(requireActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Please wait for a moment");
                    progressDialog.show();

                    // The toast is prepared here, while the fragment is attached, and shown only
                    // after the wait.
                    showSuccessToast(PayPalFragment.this,inflater);
                }

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        // The sleep runs on the worker thread; an interrupt prints the trace and
                        // shortens the wait.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(String feed) {
                    // The dialog is closed before the isAdded check, so it never outlives the
                    // task.
                    progressDialog.dismiss();
                    // The screen may have been left during the wait.
                    if (!isAdded()) {
                        return;
                    }
                    toast.show();
                    // The count is read once, so popBackStack() is called exactly that many times.
                    int fragments = requireActivity().getSupportFragmentManager().getBackStackEntryCount();
                    // For example, with two entries the loop issues two pops and returns to the
                    // screen beneath them.
                    while (fragments > 0) {
                        fragments--;
                        requireActivity().getSupportFragmentManager().popBackStack();
                    }

                }
            };
            execute.execute();
        }
    }

    /**
     * Builds a long toast in fragment.toast, at bottom centre and raised by AppUtil.dpToPx of 30,
     * but does not show it; the caller does that.
     */
    static void showSuccessToast(PayPalFragment fragment, LayoutInflater inflater) {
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
