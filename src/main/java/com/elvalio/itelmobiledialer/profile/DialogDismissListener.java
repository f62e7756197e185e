/*
 * Dialog button handler that dismisses the dialog it was clicked in, whatever the button index.
 */
package com.elvalio.itelmobiledialer.profile;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    DialogDismissListener()
    {
    }
}
