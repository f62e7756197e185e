package com.elvalio.itelmobiledialer.ims;

import android.app.Dialog;
import android.view.View;

/** Closes the call options. */
final class CallOptionsCancelListener implements View.OnClickListener {
    private final Dialog dialog;

    CallOptionsCancelListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
