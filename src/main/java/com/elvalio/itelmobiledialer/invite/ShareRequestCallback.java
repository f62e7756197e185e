package com.elvalio.itelmobiledialer.invite;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

final class ShareRequestCallback implements FacebookCallback {
    final FacebookSharingActivity activity;

    @Override
    public final void onCancel() {

    }

    @Override
    public final void onError(FacebookException facebookexception) {
        FacebookSharingActivity.showToast(activity, (new StringBuilder()).append("Post Error: ").append(facebookexception.getMessage()).toString());
    }

    @Override
    public final void onSuccess(Object shareResp) {

        p1.a_2 shareResp1 = (p1.a_2)shareResp;
        System.out.println("bbbbbbaaaaaaaaaaaa");
        if(shareResp1.a() != null)
        {
            System.out.println("aaaaaaaaaaaa");
            FacebookSharingActivity.ReferralRequestTask temp = activity.new ReferralRequestTask();

            temp.execute(new String[]{"FB:Share;;"});
        }

    }

    ShareRequestCallback(FacebookSharingActivity facebooksharingactivity) {
        super();
        activity = facebooksharingactivity;
    }
}
