/*
 * Receives the result of the Facebook login that inviteOrLogin starts. On success it replays the
 * action stored in pendingAction and then closes the activity; on cancel or error it shows a short
 * toast and closes the activity as well.
 */
package com.elvalio.itelmobiledialer.invite;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

final class LoginCallback implements FacebookCallback<LoginResult> {
    final FacebookSharingActivity activity;

    @Override
    public final void onCancel() {
        FacebookSharingActivity.showToast(activity, "Cancelled.");
        activity.finish();
    }

    @Override
    public final void onError(FacebookException error) {
        FacebookSharingActivity.showToast(activity, "Login Error: " + error.getMessage());
        System.out.println(error.toString());
        activity.finish();
    }

    @Override
    public final void onSuccess(LoginResult loginResult) {
        //apply pending action...
        if (FacebookSharingActivity.pendingAction == 1) {
            FacebookSharingActivity.shareLink(activity);
        } else if (FacebookSharingActivity.pendingAction == 2) {
            FacebookSharingActivity.inviteOrLogin(activity);
        }

        activity.finish();
    }
    LoginCallback(FacebookSharingActivity activity) {
        super();
        this.activity = activity;
    }
}
