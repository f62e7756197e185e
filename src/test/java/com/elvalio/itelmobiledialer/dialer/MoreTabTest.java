/*
 * Opens the more tab, which RootActivity shows in display mode 4 as MorePageActivity_old once
 * TabHosting has started it. Each entry is clicked in turn, and the test reads which activity it
 * started. Other tests build the screens those entries open directly: the top-up log, the SMS
 * history, about, support, the FAQ and the referral screen. The top-up and SMS screens are checked
 * against rows put in through DataHelper. SIPProvider.registered is static state that one test
 * sets, so teardown clears it along with destroying the activities and closing the shared
 * database.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.promotions.FragPack;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.contacts.CallLogEntry;
import app.contacts.ContactEntry;
import app.contacts.DataHelper;

/** The more tab and the screens its entries open. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds controllers built by TabHosting, so closeDatabase can destroy their activities.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeDatabase() {
        screens.forEach(screen -> screen.pause().stop().destroy());
        // Cleared so a test that set registration does not leave it set for the next test.
        SIPProvider.registered = false;
        DataHelper.getInstance(app).close();
    }

    private MorePageActivity_old openMoreTab() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class,
                new Intent().putExtra("RootActivityDisplayMode", 4)).setup().get();
        TabHosting.host(root, screens);
        return (MorePageActivity_old) root.getCurrentActivity();
    }

    /**
     * Returns the class name of the activity the click started, or null when the click started
     * none from this activity.
     */
    private static String opens(MorePageActivity_old more, int entry) {
        more.findViewById(entry).performClick();
        Intent started = shadowOf(more).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void eachEntryOpensItsScreenAndHomeLeavesTheTabs() {
        MorePageActivity_old more = openMoreTab();
        assertEquals(FragPack.class.getName(), opens(more, R.id.packages));
        assertEquals(RechargeShareCreditActivity.class.getName(), opens(more, R.id.balanceTransfer));
        assertEquals(SMSHistoryFragmentActivity.class.getName(), opens(more, R.id.sms));
        assertEquals(SupportCenterActivity.class.getName(), opens(more, R.id.support));
        assertEquals(FAQActivity.class.getName(), opens(more, R.id.faq));
        assertEquals(AboutActivity.class.getName(), opens(more, R.id.about));
        // The referral entry starts no activity from the tab's own activity.
        assertEquals(null, opens(more, R.id.referral));

        more.findViewById(R.id.home).performClick();
        // The home button starts HomeActivity through the parent, which TabHosting set to the
        // RootActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(more.getParent()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTopUpLogOpensOnlyWhenRegisteredAndListsTheLog() {
        MorePageActivity_old more = openMoreTab();
        // While unregistered, the top-up entry starts nothing and only shows the not-registered
        // toast.
        assertEquals(null, opens(more, R.id.topup));
        assertEquals(app.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());

        SIPProvider.registered = true;
        assertEquals(TopUpLogReportActivity.class.getName(), opens(more, R.id.topup));

        CallLogEntry topUp = new CallLogEntry();
        topUp.topupId = 17;
        topUp.amount = "5.00";
        topUp.date = System.currentTimeMillis();
        topUp.status = 1;
        topUp.number = "5551234";
        DataHelper.getInstance(app).insertTopupLog(topUp);
        TopUpLogReportActivity log = Robolectric.buildActivity(TopUpLogReportActivity.class).setup().get();
        ListView list = log.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // The row text is the number, two spaces, then the amount.
        assertEquals("5551234  5.00", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void theSmsHistoryListsTheSmsLog() {
        ContactEntry sms = new ContactEntry();
        sms.number = "5559876";
        sms.date = System.currentTimeMillis();
        sms.content = "see you";
        // The history screen is built after the insert, so its list shows this one row.
        DataHelper.getInstance(app).insertSmsLog(sms);
        SMSHistoryFragmentActivity history = Robolectric.buildActivity(SMSHistoryFragmentActivity.class).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("see you", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void theSupportCallAsksForTheSupportExtension() {
        List<String> calls = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calls.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter(DialerService.GUI_INTENT));
        // The receiver is registered before the activity exists, so the support call's broadcast
        // is caught.
        SupportCenterActivity support = Robolectric.buildActivity(SupportCenterActivity.class).setup().get();
        support.findViewById(R.id.support_call).performClick();
        // Runs the queued local broadcast, so the receiver gets it before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SIPProvider.getStunInfo().SUPPORT_EXTENSION), calls);
    }

    @Test
    public void theFaqExpandsToItsAnswers() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ExpandableListView questions = faq.findViewById(R.id.elv_faq);
        assertEquals(5, questions.getExpandableListAdapter().getGroupCount());
        // expandGroup returns true only when the group was collapsed before, so the last of the
        // five questions starts closed.
        assertTrue(questions.expandGroup(4));
        assertTrue(((String) questions.getExpandableListAdapter().getChild(4, 0)).startsWith("You can use it to talk"));
    }

    @Test
    public void theEmailInviteCarriesTheText() {
        // A device's app is signed; the build here is not.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
        // The fake signature is in place before setup, so it is there when ReferralActivity
        // starts.
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        referral.findViewById(R.id.share_by_mail).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        // The mail intent is carried inside the chooser intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Call and chat with me for free on Mobile Dialer.",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        referral.findViewById(R.id.share_by_sms).performClick();
        // The SMS share opens InviteFriendsActivity.
        assertEquals(InviteFriendsActivity.class.getName(), shadowOf(referral).getNextStartedActivity().getComponent().getClassName());
    }
}
