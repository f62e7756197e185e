package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.res.Resources;

import com.ivitta_apps_limited.hya.R;

/**
 * The operator's settings, as they ship in res/values/operator.xml.
 */
public class StunInfo {
    public String operatorName;
    public String switchHost;
    public int switchPort;
    /** Whether the operator offers chat, which needs the user's presence on the switch. */
    public boolean IM;
    public int enableSocialBypass;
    /** Base addresses of the billing, profile and file servers, each ending in "/". */
    public String billingUrl;
    /** The operator's online recharge store page, and the referral server's base address. */
    public String rechargeStoreUrl;
    public String referralServerUrl;
    /** The extension that reaches the operator's support, and whether top-up is offered. */
    public String SUPPORT_EXTENSION;
    public boolean TOPUP;
    public String profileServerUrl;
    public String fileServerUrl;

    public StunInfo(Context context) {
        Resources resources = context.getResources();
        operatorName = resources.getString(R.string.operator_name);
        switchHost = resources.getString(R.string.sip_switch_host);
        switchPort = resources.getInteger(R.integer.sip_switch_port);
        IM = resources.getBoolean(R.bool.im_enabled);
        enableSocialBypass = resources.getInteger(R.integer.enable_social_bypass);
        billingUrl = resources.getString(R.string.billing_url);
        rechargeStoreUrl = resources.getString(R.string.recharge_store_url);
        referralServerUrl = resources.getString(R.string.referral_server_url);
        SUPPORT_EXTENSION = resources.getString(R.string.support_extension);
        TOPUP = resources.getBoolean(R.bool.topup_enabled);
        profileServerUrl = resources.getString(R.string.profile_server_url);
        fileServerUrl = resources.getString(R.string.file_server_url);
    }
}
