/*
 * Click handler for the video entry of a call-options dialog, holding the activity to start from,
 * the contact number and the dialog to close.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;

/**
 * Closes the call options and opens the video permission screen, which asks DialerService for the
 * video call to the contact once the microphone and camera are granted.
 */
final class VideoCallClickListener implements View.OnClickListener {
    private final SendMessageActivity activity;
    private final String number;
    private final Dialog dialog;

    VideoCallClickListener(SendMessageActivity activity, String number, Dialog dialog) {
        this.activity = activity;
        this.number = number;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The extra key must stay "number": VideoPermissionRequestActivity reads it and passes it
        // on as the startvideocall request.
        activity.startActivity(new Intent(activity, VideoPermissionRequestActivity.class).putExtra("number", number));
    }
}
