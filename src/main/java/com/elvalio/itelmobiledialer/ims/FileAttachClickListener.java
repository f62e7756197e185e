package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Opens the attachment pager at the file import page. */
final class FileAttachClickListener implements View.OnClickListener {
    private final SendMessageActivity activity;

    FileAttachClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showOptionsPage(3);
    }
}
