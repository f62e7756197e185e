/*
 * Lets the user pick a card recharge amount from labelled steps on a HoloCircleSeekBar and passes
 * it on to the card details screen. onCreateView builds the label list and hands it to the bar.
 * Each onValueSelected callback updates the shown amount and stores it in selectedAmount. Submit
 * sends that string under the "credit_card_information" key to the host's navigateTo, while back
 * and cancel pop the fragment back stack. Until the bar reports a value, the stored amount is "2",
 * which matches the "$2" text set at start.
 */
package app.recharge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.recharge.HoloCircleSeekBar;

import java.util.ArrayList;

import app.payment.OnRechargeSelectedListener;

/**
 * Screen for picking a card recharge amount on a circular seek bar. The chosen amount is handed on
 * through the host activity's OnRechargeSelectedListener.
 */
public class CreditCardAmountFragment extends Fragment implements OnClickListener, HoloCircleSeekBar.OnSeekListener {
    /**
     * Set in onAttach and used by onClick on submit, so a submit can only reach the host after the
     * fragment has been attached.
     */
    OnRechargeSelectedListener listener;
    private ViewGroup rootView = null;

    ImageButton backButton;
    TextView packageAmountText;
    private HoloCircleSeekBar seekBar;
    private int defaultAmount = 200;
    /**
     * Amount without its "$" prefix, e.g. the label "$15" is stored as "15"; it keeps "2" until
     * the seek bar first reports a value.
     */
    String selectedAmount = "2";
    /**
     * Labels in the order the seek bar receives them: the six steps from 5 to 30 first, then 0 and
     * 2.
     */
    private ArrayList<String> amountLabels = new ArrayList<>();
    private ArrayList<Integer> amountValues = new ArrayList<>();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnRechargeSelectedListener, or attaching fails with a
            // ClassCastException.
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
    public void onStartTracking() {

    }

    @Override
    public void onStopTracking() {

    }
    @Override
    public void onValueSelected(String count) {
        // count is one of the labels handed to the bar, such as "$15", so the text reads the
        // package_amount string followed by ": $15"; count must have at least one character or
        // substring(1) throws.
        packageAmountText.setText(getString(R.string.package_amount) + ": " + count);
        // Drop the leading "$" sign
        selectedAmount = count.substring(1);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached here; the fragment manager adds
        // the returned view itself.
        rootView =(ViewGroup) inflater
                .inflate(R.layout.fragment_credit_card_amount_selection, null);
        seekBar = (HoloCircleSeekBar) rootView.findViewById(R.id.sb_chart);
        seekBar.setMaxValue(defaultAmount);
        seekBar.setListener(this);
        // A view made again, back from the next screen, starts from empty lists.
        amountLabels.clear();
        amountValues.clear();
        amountLabels.add("$" + 5);
        amountLabels.add("$" + 10);
        amountLabels.add("$" + 15);
        amountLabels.add("$" + 20);
        amountLabels.add("$" + 25);
        amountLabels.add("$" + 30);

        amountLabels.add("$" + 0);
        amountLabels.add("$" + 2);

        amountValues.add(0);
        amountValues.add(2);
        amountValues.add(5);
        amountValues.add(10);
        amountValues.add(15);
        amountValues.add(20);
        amountValues.add(25);
        amountValues.add(30);
        seekBar.setItems(amountLabels);
        ImageButton submitButton = (ImageButton) rootView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        ImageButton cancelButton = (ImageButton) rootView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        packageAmountText = rootView.findViewById(R.id.tvPackageAmount);
        // The starting text agrees with the default selectedAmount of "2", so a submit without
        // touching the bar sends "2".
        packageAmountText.setText(getString(R.string.package_amount) + ": " + "$" + 2);
        backButton = rootView.findViewById(R.id.backImageButton);
        backButton.setOnClickListener(this);
        return rootView;
    }
    @Override
    public void onClick(View v) {
        // Back is matched by the stored button's id and cancel by its resource id; both pop one
        // entry from the activity's back stack.
        if(v.getId() == backButton.getId()){
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        else if (v.getId() == R.id.cancel_button) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        else if(v.getId() == R.id.submit_button)
            listener.navigateTo("credit_card_information",selectedAmount);

    }
}
