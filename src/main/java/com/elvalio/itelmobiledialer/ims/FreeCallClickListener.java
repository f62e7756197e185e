package com.elvalio.itelmobiledialer.ims;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Closes the call options and asks DialerService to call the contact (startcall), free between
 * subscribers.
 */
class FreeCallClickListener implements View.OnClickListener {
    private final SendMessageActivity activity;
    private final String number;
    private final Dialog dialog;
    private final String request;

    FreeCallClickListener(SendMessageActivity activity, String number, Dialog dialog) {
        this(activity, number, dialog, "startcall");
    }

    FreeCallClickListener(SendMessageActivity activity, String number, Dialog dialog, String request) {
        this.activity = activity;
        this.number = number;
        this.dialog = dialog;
        this.request = request;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DialerService.GUI_INTENT).putExtra(request, number));
    }
}
