package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Returns the package whose auto-renew to cancel to the package list. */
final class CancelClickListener implements View.OnClickListener {
    private final BundlePackageDetailsDialogue dialogue;

    CancelClickListener(BundlePackageDetailsDialogue dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public void onClick(View view) {
        dialogue.setResult(Activity.RESULT_OK, new Intent().putExtra("package_id_to_unsubscribe", dialogue.packageId));
        dialogue.finish();
    }
}
