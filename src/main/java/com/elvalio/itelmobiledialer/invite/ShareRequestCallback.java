/*
 * Handles post results from the activity's share button: a cancel is ignored and an error shows a
 * toast with its message.
 */
package com.elvalio.itelmobiledialer.invite;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

final class ShareRequestCallback implements FacebookCallback<Sharer.Result> {
    final FacebookSharingActivity activity;

    @Override
    public final void onCancel() {

    }

    @Override
    public final void onError(FacebookException error) {
        FacebookSharingActivity.showToast(activity, "Post Error: " + error.getMessage());
    }

    @Override
    public final void onSuccess(Sharer.Result result) {

        System.out.println("bbbbbbaaaaaaaaaaaa");
        if(result.getPostId() != null)
        {
            System.out.println("aaaaaaaaaaaa");
            FacebookSharingActivity.ReferralRequestTask temp = activity.new ReferralRequestTask();

            // Runs only when a post id came back. The task is created through the activity
            // instance, so it shares that activity's stage, password and nonce; "FB:Share;;"
            // splits into the contact "FB:Share" and an empty referrer.
            temp.execute(new String[]{"FB:Share;;"});
        }

    }

    ShareRequestCallback(FacebookSharingActivity activity) {
        super();
        this.activity = activity;
    }
}
