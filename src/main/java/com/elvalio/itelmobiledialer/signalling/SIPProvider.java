package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

/**
 * The SIP side of the dialer. It holds the operator's settings that DialerInitializer loads.
 */
public class SIPProvider {
    private static StunInfo stunInfo;

    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    public static synchronized StunInfo loadSettings(Context context) {
        if (stunInfo == null) {
            stunInfo = new StunInfo(context.getApplicationContext());
        }
        return stunInfo;
    }
}
