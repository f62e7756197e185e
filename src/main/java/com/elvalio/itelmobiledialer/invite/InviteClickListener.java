/*
 * Click handler that starts the Facebook invite for its activity, logging in first when needed.
 */
package com.elvalio.itelmobiledialer.invite;

import android.view.View;

final class InviteClickListener implements View.OnClickListener
{
    final FacebookSharingActivity activity;

    InviteClickListener(FacebookSharingActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(View v)
    {
        FacebookSharingActivity.inviteOrLogin(activity);
    }
}
