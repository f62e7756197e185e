/*
 * Click handler that does nothing when its view is clicked.
 */
package com.elvalio.itelmobiledialer.invite;

import android.view.View;

final class GmailClickListener implements View.OnClickListener
{
    @Override
    public void onClick(View v)
    {
    }
}
