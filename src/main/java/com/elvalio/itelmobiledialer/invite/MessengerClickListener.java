/*
 * Click handler that has its activity send the link as text to one messaging app, or open that
 * app's store page, and then close.
 */
package com.elvalio.itelmobiledialer.invite;

import android.view.View;

final class MessengerClickListener implements View.OnClickListener
{
    final FacebookSharingActivity activity;

    MessengerClickListener(FacebookSharingActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(View v)
    {
        FacebookSharingActivity.shareViaMessenger(activity);
    }
}
