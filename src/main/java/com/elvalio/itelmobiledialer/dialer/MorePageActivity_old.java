/*
 * Menu screen run as a child inside a RootActivity, which it reaches through getParent. onClick
 * sends each entry id to its screen. Top-up goes ahead only when the SIP provider is registered
 * and the STUN info allows it, and it asks the parent to prepare first. Both the home control and
 * the back key send the parent home. stunInfo is loaded in onCreate, so a top-up click must come
 * after it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.promotions.FragPack;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;

public class MorePageActivity_old extends Activity
{

    private StunInfo stunInfo;

    /**
     * Static helper used by the home listener; the cast requires the parent to be a RootActivity.
     */
    static void refreshParentRoot(MorePageActivity_old morePageActivity_old) {
        ((RootActivity) morePageActivity_old.getParent()).goHome();
    }

    public void onClick(View v) {
        int id = v.getId();
        // virtual number and referral entries do nothing
        if (id == R.id.myVirtualNumber || id == R.id.referral) {
            return;
        }
        if (id == R.id.packages) {
            startActivity(new Intent(this, FragPack.class));
        } else if (id == R.id.topup) {
            // Registration is checked before the stunInfo flag, and each failure shows its own
            // long toast (duration 1 is Toast.LENGTH_LONG).
            if (SIPProvider.registered) {
                if (stunInfo.TOPUP) {
                    boolean active = RootActivity.isActive;
                    ((RootActivity) getParent()).prepareTopUp();
                    // Opens only after the parent's prepareTopUp call above.
                    startActivity(new Intent(this, TopUpLogReportActivity.class));
                    return;
                }
                Toast.makeText(this, R.string.topup_not_available, 1).show();
                return;
            }
            Toast.makeText(this, R.string.dialer_not_registered, 1).show();
        } else if (id == R.id.balanceTransfer) {
            startActivity(new Intent(this, RechargeShareCreditActivity.class));
        } else if (id == R.id.sms) {
            startActivity(new Intent(this, SMSHistoryFragmentActivity.class));
        } else if (id == R.id.support) {
            startActivity(new Intent(this, SupportCenterActivity.class));
        } else if (id == R.id.faq) {
            startActivity(new Intent(this, FAQActivity.class));
        } else if (id == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
    }

    @Override
    public final void onCreate(Bundle be) {
        super.onCreate(be);

        setContentView(R.layout.morepage_layout_without_grid);
        stunInfo = SIPProvider.getStunInfo();

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshParentRoot(MorePageActivity_old.this);
            }
        });
    }



    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled; every other key is reported as not handled.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        ((RootActivity) getParent()).goHome();
        return true;
    }
}
