/*
 * On click, marks a share as started so the activity closes when it next resumes. It then loads
 * the button with fresh link content: the activity's link, the shared image, the app name as
 * title, and sms_content with "name" replaced by the app name.
 */
package com.elvalio.itelmobiledialer.invite;

import android.net.Uri;
import android.view.View;

import com.facebook.share.model.ShareLinkContent;
import com.ivitta_apps_limited.hya.R;

final class ShareLinkClickListener implements View.OnClickListener
{
    final FacebookSharingActivity activity;

    ShareLinkClickListener(FacebookSharingActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.shareStarted = true;

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentUrl(Uri.parse(activity.branchLink));
        builder.setImageUrl(Uri.parse(FacebookSharingActivity.shareImageUrl()));
        builder.setContentTitle(activity.getString(R.string.app_name));
        builder.setContentDescription(activity.getString(com.ivitta_apps_limited.hya.R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)));
        ShareLinkContent content = builder.build();
        // Only replaces the content the button will share.
        activity.shareButton.setShareContent(content);
    }
}
