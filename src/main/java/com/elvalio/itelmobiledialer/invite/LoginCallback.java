package com.elvalio.itelmobiledialer.invite;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

final class LoginCallback implements FacebookCallback {
    final FacebookSharingActivity activity;

    @Override
    public final void onCancel() {
        FacebookSharingActivity.showToast(activity, "Cancelled.");
        activity.finish();
    }

    @Override
    public final void onError(FacebookException facebookexception) {
        FacebookSharingActivity.showToast(activity, (new StringBuilder()).append("Login Error: ").append(facebookexception.getMessage()).toString());
        System.out.println(facebookexception.toString());
        activity.finish();
    }

    @Override
    public final void onSuccess(Object obj) {
        LoginResult loginresult = (LoginResult)obj;

        //apply pending action...
        if (FacebookSharingActivity.pendingAction == 1) {
            FacebookSharingActivity.shareLink(activity);
        } else if (FacebookSharingActivity.pendingAction == 2) {
            FacebookSharingActivity.inviteOrLogin(activity);
        }

        activity.finish();
    }
    LoginCallback(FacebookSharingActivity facebooksharingactivity) {
        super();
        activity = facebooksharingactivity;
    }
}
