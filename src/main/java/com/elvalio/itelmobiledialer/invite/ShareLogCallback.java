package com.elvalio.itelmobiledialer.invite;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

final class ShareLogCallback implements FacebookCallback {
    final FacebookSharingActivity activity;

    @Override
    public final void onCancel() {

    }

    @Override
    public final void onError(FacebookException facebookexception) {
        FacebookSharingActivity.showToast(activity, (new StringBuilder()).append("Post Error: ").append(facebookexception.getMessage()).toString());
    }

    @Override
    public final void onSuccess(Object sharereobj) {
        Sharer.Result sharere = (Sharer.Result) sharereobj;
        System.out.println("bbbbbbaaaaaaaaaaaa");
        if(sharere.getPostId() != null)
        {
            System.out.println("aaaaaaaaaaaa");
        }

    }

    ShareLogCallback(FacebookSharingActivity facebooksharingactivity) {
        super();
        activity = facebooksharingactivity;
    }
}
