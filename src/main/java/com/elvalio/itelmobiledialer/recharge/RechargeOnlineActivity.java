/*
 * Shows the recharge store page in a WebView: the activity configures the view, shows a progress
 * dialog, loads the store address from SIPProvider.getStunInfo(), and lets the user leave with the
 * back button. The nested RechargeWebViewClient keeps every link inside the view and dismisses the
 * progress dialog when a page finishes. On a certificate error, it asks the user and passes the
 * answer to the SslErrorHandler through ProceedClickListener or CancelClickListener. Cookies are
 * dropped whenever the activity pauses.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivitta_apps_limited.hya.R;

public class RechargeOnlineActivity extends Activity {

    private SharedPreferences pres;
    private ProgressDialog progressDialog;
    private WebView webView;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recharge_web_activity);

        String userName, password;
        // Private app preferences; missing keys read as empty strings.
        pres = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userName = pres.getString("username", "");
        password = pres.getString("password", "");

        TextView pageTitle = (TextView) findViewById(R.id.page_title);

        webView = (WebView) findViewById(R.id.webView1);

        // The client is set before the first load, so its callbacks cover that page too.
        webView.setWebViewClient(new RechargeWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Together with the wide viewport, this zooms the page out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        // Indeterminate and cancelable; dismissProgress removes it on the first finished page or
        // certificate error.
        progressDialog = ProgressDialog.show(RechargeOnlineActivity.this, "", "Loading..", true);
        progressDialog.setCancelable(true);

        webView.loadUrl(SIPProvider.getStunInfo().rechargeStoreUrl);

        findViewById(R.id.backImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Clears every WebView cookie of the app, not only the store's, each time the activity
        // pauses.
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute needs.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Nulling the field makes every call after the first do nothing, which matters because
     * onPageFinished runs for each page.
     */
    static void dismissProgress(RechargeOnlineActivity rechargeOnlineActivity) {
            if(rechargeOnlineActivity.progressDialog != null) {
                rechargeOnlineActivity.progressDialog.dismiss();
                rechargeOnlineActivity.progressDialog = null;
            }
        }

    final class RechargeWebViewClient extends WebViewClient {


        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError er) {
            er.toString();

            // The load waits on the handler until the user goes on or cancels in the dialog below.
            dismissProgress(RechargeOnlineActivity.this);

            AlertDialog.Builder builder = new AlertDialog.Builder(RechargeOnlineActivity.this);

            builder.setMessage(R.string.notification_error_ssl_cert_invalid);

            builder.setPositiveButton("continue", new ProceedClickListener(handler));
            builder.setNegativeButton("cancel", new CancelClickListener(handler));

            final AlertDialog dialog = builder.create();
            dialog.show();

        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            dismissProgress(RechargeOnlineActivity.this);
        }


        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
