/*
 * Dialog button listener that, whatever button index it gets, cancels the held SslErrorHandler, so
 * the WebView abandons the request that raised the certificate error.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final SslErrorHandler handler;

    CancelClickListener(SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        handler.cancel();

    }
}
