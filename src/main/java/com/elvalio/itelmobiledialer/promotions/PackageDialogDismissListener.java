/*
 * View click handler that dismisses the AlertDialog it was built with, whatever view was clicked.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.app.AlertDialog;
import android.view.View;

final class PackageDialogDismissListener implements android.view.View.OnClickListener
{
    final AlertDialog dialog;

    @Override
    public void onClick(View view)
    {
        dialog.dismiss();
    }

    PackageDialogDismissListener(AlertDialog alertDialog)
    {
        dialog = alertDialog;
    }
}
