package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Returns the package to activate, its id and price, to the package list. */
final class ActivateClickListener implements View.OnClickListener {
    private final BundlePackageDetailsDialogue dialogue;

    ActivateClickListener(BundlePackageDetailsDialogue dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public void onClick(View view) {
        dialogue.setResult(Activity.RESULT_OK, new Intent().putExtra("package_id_to_activate", dialogue.packageId)
                .putExtra("package_value_to_activate", dialogue.packagePrice));
        dialogue.finish();
    }
}
