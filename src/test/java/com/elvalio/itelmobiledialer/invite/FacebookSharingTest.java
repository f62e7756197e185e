/*
 * Checks that a Facebook share posted from FacebookSharingActivity confirms alice's invite on a
 * local BillingServer exactly once. The test signs alice in through shared preferences and the
 * static credentials of ReferralActivity, and points SIPProvider's referral URL at the server
 * before the screen is built. The screen's branchLink is checked, and
 * ShareRequestCallback.onSuccess is then called directly. A result with a post id confirms the
 * invite; one without a post id confirms nothing more.
 */
package com.elvalio.itelmobiledialer.invite;

import static org.junit.Assert.assertEquals;
import static testsupport.Waiting.waitFor;

import android.app.Application;

import com.elvalio.itelmobiledialer.dialer.ReferralActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.facebook.share.Sharer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billingserver.BillingServer;
import sipswitch.SipSwitch;

/** Facebook sharing confirms the shared invite with the referral stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSharingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SipSwitch accounts;
    private BillingServer server;

    @After
    public void stop() {
        server.close();
        accounts.close();
    }

    @Test
    public void aPostedShareConfirmsTheInvite() throws Exception {
        accounts = new SipSwitch(0);
        accounts.addAccount("alice", "secret", "10.00", "USD");
        // The billing server checks alice against the switch's accounts.
        server = new BillingServer(0, accounts);
        // Must be set before the screen is built, since its branchLink is made from this URL.
        SIPProvider.loadSettings(app).referralServerUrl = server.url();
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", "secret").commit();
        ReferralActivity.savedUsername = "alice";
        ReferralActivity.savedPassword = "secret";

        FacebookSharingActivity sharing = Robolectric.buildActivity(FacebookSharingActivity.class).setup().get();
        // The link is the referral URL plus "referral/" and the user name.
        assertEquals(server.url() + "referral/alice", sharing.branchLink);
        new ShareRequestCallback(sharing).onSuccess(new Sharer.Result("post-1"));
        waitFor(() -> server.confirmedInvites("alice") == 1);

        // A result with no post id must confirm nothing: after the pause the count is still 1.
        new ShareRequestCallback(sharing).onSuccess(new Sharer.Result(null));
        Thread.sleep(300);
        waitFor(() -> server.confirmedInvites("alice") == 1);
    }
}
