/*
 * Handles a tap on a call-log row: outside selection mode it switches the parent activity to the
 * dialer and fills in the number, and in selection mode it toggles the row's check box instead.
 */
package app.calllog;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;

final class DialNumberClickListener implements android.view.View.OnClickListener
{
    final MissedCallLogFragment.CallLogAdapter adapter;
    final String number;
    final MissedCallLogFragment.ViewHolder holder;
    final MissedCallLogFragment.ViewHolder selectedHolder;

    @Override
    public void onClick(View view)
    {
        if(!adapter.outer.inSelectionMode)
        {
            // Calls logged as "unknown" (compared ignoring case) are sent to the dialer using the
            // row's displayed name text rather than the number string.
            if(number.equalsIgnoreCase("unknown"))
            {
                String name = holder.nameText.getText().toString();
                // The parent activity must be a RootActivity, and the current activity after
                // switchToDialer must be an ITelMobileDialerGUI, or these casts throw.
                RootActivity parent = (RootActivity) adapter.outer.getActivity().getParent();
                parent.switchToDialer();
                ((ITelMobileDialerGUI) parent.getCurrentActivity()).setDialNumber(name);
            } else
            {
                RootActivity parent = (RootActivity) adapter.outer.getActivity().getParent();
                parent.switchToDialer();
                ((ITelMobileDialerGUI) parent.getCurrentActivity()).setDialNumber(number);
            }
        } else
        {
            selectedHolder.checkBox.toggle();
        }
    }

    DialNumberClickListener(MissedCallLogFragment.CallLogAdapter adapter, String number, MissedCallLogFragment.ViewHolder holder, MissedCallLogFragment.ViewHolder selectedHolder)
    {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
        this.selectedHolder = selectedHolder;
    }
}
