/*
 * Confirm button handler for a package dialog. It asks the fragment's availableRequester to
 * subscribe the package at the stored list position, then dismisses the dialog; the subscribe call
 * is made before the dismiss.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.app.AlertDialog;
import android.view.View;

final class PackageConfirmClickListener implements android.view.View.OnClickListener
{
    final PackageFragment fragment;
    final int position;
    final AlertDialog dialog;

    @Override
    public void onClick(View view)
    {
        fragment.availableRequester.subscribePackageAsync(position);
        dialog.dismiss();
    }

    PackageConfirmClickListener(PackageFragment packageFragment, int i, AlertDialog alertDialog)
    {
        fragment = packageFragment;
        position = i;
        dialog = alertDialog;
    }
}
