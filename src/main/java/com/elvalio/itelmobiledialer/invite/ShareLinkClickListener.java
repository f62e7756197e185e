package com.elvalio.itelmobiledialer.invite;

import android.net.Uri;
import android.view.View;

import com.facebook.share.model.ShareLinkContent;
import com.karumi.dexter.R;

final class ShareLinkClickListener implements View.OnClickListener
{
    final FacebookSharingActivity activity;

    ShareLinkClickListener(FacebookSharingActivity facebooksharingactivity)
    {
        super();
        activity = facebooksharingactivity;
    }

    public void onClick(View v)
    {
        activity.shareStarted = true;

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.b(Uri.parse(activity.branchLink));
        builder.i(Uri.parse("http://203.0.113.1/512X512.png"));
        builder.h(activity.getString(R.string.app_name));
        builder.g(activity.getString(com.ivitta_apps_limited.hya.R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)));
        ShareLinkContent content = builder.build();
        activity.shareButton.setShareContent(content);
    }
}
