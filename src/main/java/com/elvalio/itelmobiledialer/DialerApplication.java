package com.elvalio.itelmobiledialer;

import android.app.Application;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Loads the operator's settings when the process starts, before any screen or service reads
 * them through SIPProvider.getStunInfo().
 */
public class DialerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SIPProvider.loadSettings(this);
    }
}
