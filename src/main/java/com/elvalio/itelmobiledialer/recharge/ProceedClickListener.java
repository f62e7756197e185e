/*
 * Dialog button listener that, whatever button index it gets, tells the held SslErrorHandler to
 * proceed, so the WebView goes on loading despite the certificate error.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class ProceedClickListener implements DialogInterface.OnClickListener {
    final SslErrorHandler handler;

    ProceedClickListener(SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        handler.proceed();

    }
}
