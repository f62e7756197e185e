/*
 * Runs once per process at startup, before any activity or service is created.
 */
package com.elvalio.itelmobiledialer;

import android.app.Application;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContextProvider;

/**
 * Sets the app's context for AppContextProvider and loads the operator's settings when the
 * process starts, before any screen or service reads them through SIPProvider.getStunInfo().
 */
public class DialerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextProvider.getInstance().setContext(this);
        // The context is registered before the settings load, so both are in place before onCreate
        // returns.
        SIPProvider.loadSettings(this);
    }
}
