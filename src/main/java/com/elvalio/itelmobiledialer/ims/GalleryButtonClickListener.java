package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Opens the attachment pager at the gallery page. */
final class GalleryButtonClickListener implements View.OnClickListener {
    private final SendMessageActivity activity;

    GalleryButtonClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showOptionsPage(2);
    }
}
