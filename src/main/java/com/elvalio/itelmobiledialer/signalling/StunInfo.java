package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.ivitta_apps_limited.hya.R;

/**
 * The operator's settings, as they ship in res/values/operator.xml.
 */
public class StunInfo {
    public String operatorName;

    public StunInfo(Context context) {
        operatorName = context.getString(R.string.operator_name);
    }
}
