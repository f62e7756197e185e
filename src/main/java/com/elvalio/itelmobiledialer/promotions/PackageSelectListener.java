/*
 * Dialog button handler that subscribes the package at the stored position through the fragment's
 * availableRequester. Unlike PackageConfirmClickListener, it ignores the button index and does not
 * dismiss the dialog itself.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.content.DialogInterface;

final class PackageSelectListener implements DialogInterface.OnClickListener {
    final PackageFragment fragment;
    final int position;

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.fragment.availableRequester.subscribePackageAsync(this.position);
    }

    PackageSelectListener(PackageFragment packageFragment, int i) {
        this.fragment = packageFragment;
        this.position = i;
    }
}
