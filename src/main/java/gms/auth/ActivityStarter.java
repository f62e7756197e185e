/*
 * Wraps an activity and an intent as a dialog redirect; when triggered, it launches the intent
 * from that activity for a result, or does nothing if the intent is null.
 */
package gms.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.internal.DialogRedirect;

final class ActivityStarter extends DialogRedirect {
    private final Intent intent;
    private final Activity activity;
    private final int requestCode;

    @Override
    public final void redirect() {
        if (this.intent != null) {
            this.activity.startActivityForResult(this.intent, this.requestCode);
        }
    }

    ActivityStarter(Activity activity, Intent intent) {
        super();
        this.intent = intent;
        this.activity = activity;
        // Fixed request code, so the result reaches the activity's onActivityResult with code 2.
        this.requestCode = 2;
    }
}
