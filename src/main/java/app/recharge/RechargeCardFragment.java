/*
 * Collects a card number and PIN, checks that neither is blank, then runs a short background wait
 * before reporting success and leaving the screen. onCreateView wires the submit and back buttons
 * and keeps the inflater. onClick either shows an error toast for the first blank field or starts
 * an AsyncTask. That task shows a progress dialog, builds the success toast through
 * showSuccessToast, waits, then shows the toast and pops the back stack. progressDialog and toast
 * are shared between onClick, the task's callbacks and onDestroyView.
 */
package app.recharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

import app.payment.OnRechargeSelectedListener;

public class RechargeCardFragment extends Fragment implements View.OnClickListener {

	private ViewGroup rootView = null;
	OnRechargeSelectedListener listener;
	protected ImageButton submitButton;
	ImageButton backButton;
	EditText cardNumberField, pinNumberField;
	/**
	 * Holds whichever toast was built last: a validation message from onClick or the success toast
	 * from showSuccessToast, which onPostExecute shows.
	 */
	Toast toast;
	ProgressDialog progressDialog;
	/**
	 * Kept from onCreateView so onClick and the task can inflate toast layouts later.
	 */
	LayoutInflater inflater;

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement OnRechargeSelectedListener, or attaching fails with a
		// ClassCastException.
		try {
			listener = (OnRechargeSelectedListener) activity;
		} catch (ClassCastException e) {

			throw new ClassCastException(activity + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_recharge_card, null);
		submitButton = (ImageButton) rootView.findViewById(
				R.id.submit_button);
		submitButton.setOnClickListener(this);
		backButton = (ImageButton) rootView.findViewById(R.id.backImageButton);
		backButton.setOnClickListener(this);
		cardNumberField = (EditText) rootView.findViewById(R.id.edCardNumber);
		pinNumberField = (EditText) rootView.findViewById(R.id.edCPinNumber);
		this.inflater = inflater;
		return rootView;
	}

	/**
	 * Builds the success toast but does not show it; storing it in fragment.toast lets
	 * onPostExecute show it once the wait has finished.
	 */
	static void showSuccessToast(RechargeCardFragment fragment,
			LayoutInflater inflater) {
		View layout = inflater.inflate(R.layout.recharge_confirmation,
				(ViewGroup) fragment.rootView
						.findViewById(R.id.toast_layout_root));
		TextView textView = (TextView) layout
				.findViewById(R.id.textViewToastText);
		textView.setText(R.string.recharge_has_been_sucessful);
		fragment.toast = new Toast(fragment.requireActivity());
		fragment.toast.setView(layout);
		// Bottom-centre placement, lifted by the value AppUtil.dpToPx returns for 80.0f.
		fragment.toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0,
				AppUtil.dpToPx(fragment.requireActivity(), 80.0f));
		fragment.toast.setDuration(Toast.LENGTH_LONG);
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
		if (v.getId() == submitButton.getId()) {
			// Because of trim, a field holding only spaces such as "   " counts as blank and gets
			// the message toast instead of starting the task.
			if(cardNumberField.getText().toString().trim().length() == 0)
			{
				final View layout = inflater.inflate(R.layout.recharge_confirmation,
						(ViewGroup) rootView
								.findViewById(R.id.toast_layout_root));
				View imageViewIcon = layout
						.findViewById(R.id.imageViewToastIcon);
				// The icon is hidden so the shared confirmation layout shows a plain message.
				imageViewIcon.setVisibility(View.GONE);
				TextView textView = (TextView) layout
						.findViewById(R.id.textViewToastText);
				textView.setText("Please complete the Card Number field");
				toast = new Toast(requireActivity());
				toast.setView(layout);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0,
						AppUtil.dpToPx(requireActivity(), 80.0f));
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			// Reached only when the card number is filled in; each failed check returns early, so
			// only the first blank field is reported.
			if(pinNumberField.getText().toString().trim().length() == 0)
			{
				final View layout = inflater.inflate(R.layout.recharge_confirmation,
						(ViewGroup) rootView
								.findViewById(R.id.toast_layout_root));
				View imageViewIcon = layout
						.findViewById(R.id.imageViewToastIcon);
				imageViewIcon.setVisibility(View.GONE);
				TextView textView = (TextView) layout
						.findViewById(R.id.textViewToastText);
				textView.setText("Please complete the Pin Number field");
				toast = new Toast(requireActivity());
				toast.setView(layout);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0,
						AppUtil.dpToPx(requireActivity(), 80.0f));
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			
			new AsyncTask<String, Void, String>() {

				@Override
				protected final String doInBackground(String... params) {
					try {
						// Two-second pause on the worker thread; an interrupt only ends the wait
						// early, and the task still completes with a null result.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected final void onPostExecute(String result) {
					// Dismissed before the isAdded check so the dialog always closes when the wait
					// ends, even if the screen is gone; onDestroyView dismisses it as well.
					progressDialog.dismiss();
					// The screen may have been left during the wait.
					if (!isAdded()) {
						return;
					}
					// Shows the toast that onPreExecute built, then pops this fragment to return
					// to the previous screen.
					toast.show();
					requireActivity().getSupportFragmentManager().popBackStack();
				}

				@Override
				protected final void onPreExecute() {
					// Runs on the main thread before doInBackground: hides the keyboard, builds
					// the dialog and the success toast, then shows the dialog.
					InputMethodManager imm = (InputMethodManager) requireActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus()
							.getWindowToken(), 0);
					progressDialog = new ProgressDialog(requireActivity());
					// Not cancelable, so back cannot close it during the two-second wait.
					progressDialog.setCancelable(false);
					progressDialog.setMessage("Please wait for a moment");
					showSuccessToast(RechargeCardFragment.this, inflater);
					progressDialog.show();
				}
			}.execute();
			
		}
		if (v.getId() == backButton.getId())
			requireActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
