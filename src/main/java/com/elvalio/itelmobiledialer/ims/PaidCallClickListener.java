package com.elvalio.itelmobiledialer.ims;

import android.app.Dialog;

/** Closes the call options and asks DialerService for a paid call to the contact's number. */
final class PaidCallClickListener extends FreeCallClickListener {
    PaidCallClickListener(SendMessageActivity activity, String number, Dialog dialog) {
        super(activity, number, dialog, "startcall");
    }
}
