package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

/** Closes the details without a choice. */
final class CloseClickListener implements View.OnClickListener {
    private final BundlePackageDetailsDialogue dialogue;

    CloseClickListener(BundlePackageDetailsDialogue dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public void onClick(View view) {
        dialogue.finish();
    }
}
