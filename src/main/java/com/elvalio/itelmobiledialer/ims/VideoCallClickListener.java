package com.elvalio.itelmobiledialer.ims;

import android.app.Dialog;

/** Closes the call options and asks DialerService for a video call to the contact (startvideocall). */
final class VideoCallClickListener extends FreeCallClickListener {
    VideoCallClickListener(SendMessageActivity activity, String number, Dialog dialog) {
        super(activity, number, dialog, "startvideocall");
    }
}
