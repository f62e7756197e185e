/*
 * Shows the splash screen while the dialer starts. onCreate registers a local receiver for
 * splash_intent, then starts DialerService and a DialerInitializer. The first splash_intent
 * broadcast carrying an operator_name extra opens HomeActivity and finishes the splash, with
 * homeNavigationPending guarding that step so it runs at most once per splash. onResume asks for a
 * SIP provider restart through a local broadcast, and onDestroy unregisters the receiver and stops
 * the initializer.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.service.DialerInitializer;
import com.elvalio.itelmobiledialer.service.DialerService;

public class SplashActivity extends Activity {
    private DialerInitializer dialerInitializer = null;

    /**
     * This is static, so it outlives any one instance. Each splash sets it in onCreate and clears
     * it when it navigates, so every splash goes on to HomeActivity once.
     */
    public static boolean homeNavigationPending = true;

    BroadcastReceiver operatorReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            // Broadcasts without extras or without operator_name are ignored, so the splash stays
            // up until an operator name arrives.
            if (b == null) {
                return;
            }
            if (!b.containsKey("operator_name")) {
                return;
            }
            if (homeNavigationPending) {
                homeNavigationPending = false;

                Intent intentGoTo = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intentGoTo);
                finish();
            }
        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash);
        homeNavigationPending = true;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the service and initializer start, so a splash_intent they send right
        // away is not missed.
        broadcastManager.registerReceiver(operatorReceiver, new IntentFilter("splash_intent"));

        Intent serv = new Intent(SplashActivity.this, DialerService.class);
        startService(serv);

        DialerInitializer initializer = new DialerInitializer(this);
        initializer.start();
        this.dialerInitializer = initializer;
    }

    @Override
    protected final void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(operatorReceiver);

        // Null only if onCreate never reached the initializer's creation; the check keeps
        // onDestroy from failing in that case.
        DialerInitializer initializer = this.dialerInitializer;
        if (initializer != null) {
            initializer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected final void onResume() {
        super.onResume();

        synchronized (this) {
            // Sent on every resume, including the first one right after onCreate; the extra's
            // value is an empty string.
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("restart_sip_provider", "");
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
